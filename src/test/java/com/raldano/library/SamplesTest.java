/*
 * Compiles each listed sample program from the app's assets and checks that the compiler reports a
 * blank character.
 */
package com.raldano.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public class SamplesTest {

	@Test
	public void everySampleCompiles() throws Exception {
		String[] names={"cfrc","cint","frac","fact","game","gauss","angle","prf","prg","quad","sum","sort","pvirr","bases","table"};
		for(String n:names) {
			ArrayList<String> lines=new ArrayList<String>(Files.readAllLines(new File("src/main/assets/"+n+".pgm").toPath(),StandardCharsets.UTF_8));
			// The sample name is the assertion message, so a failing compile names its file.
			assertEquals(n,' ',new Compile(lines,n).TestAndGo());
		}
	}
}
