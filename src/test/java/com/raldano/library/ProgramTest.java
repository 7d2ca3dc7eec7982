/*
 * Runs user programs, either typed on the keys or written by helpers. write() saves lines through
 * MCalc.SaveProgram on a fresh Ui. run() saves with progmode 2, starts the program with ejecuta,
 * then settles. Tests check output, local scopes, error lines, loop control, program functions,
 * Input, SetKey and R/S. They also check the line editor and the direct results of loadProgram,
 * locals and Condtest.
 */
package com.raldano.library;

import static com.raldano.library.MainScreenTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

	/**
	 * Saves with the fourth argument fixed at 0; the encoding checks below pass 1 or 0 themselves.
	 */
	static Ui write(String name,int progmode,String... lines) {
		Ui ui=Ui.start();
		MCalc.SaveProgram(ui.calc(),name,new ArrayList<String>(Arrays.asList(lines)),0,progmode);
		return ui;
	}

	static Ui run(String name,String... lines) {
		Ui ui=write(name,2,lines);
		ui.calc().ejecuta(name,null);
		ui.settle();
		return ui;
	}

	@Test
	public void programWrittenOnTheKeysRunsAndIsListed() {
		Ui ui=Ui.start().keys("PRGM New_program TYPE:sq OK CMD Prompt \" n \" , n ENTER CMD For i , 1 , n ENTER CMD Disp i ^ 2 ENTER CMD Endfor ENTER PRGM");
		ui.keys("R/S 3 ENTER");
		// Prompt reads n = 3, and the For loop shows 1, 4 and 9, the squares of 1 to 3.
		assertTrue(ui.display().matches("(?s)n \\?\\n +3\\n +1\\n +4\\n +9"));
		ui.keys("PRGM Programs");
		assertTrue(ui.screenText().contains(" sq"));
		ui.keys("sq");
		assertTrue(ui.display().endsWith("n ?"));
	}

	@Test
	public void subprogramsHaveTheirOwnLocals() {
		Ui ui=run("subs","Program subs()","Local a","5>>a","twice()","Disp a","Disp b","Return",
			"Program twice()","Local a","7>>a","a*2>>b","Return");
		// twice declares its own Local a = 7, so subs still shows 5. b is not local and keeps 7·2
		// = 14.
		assertEquals("5",ui.display().split("\n")[0].trim());
		assertEquals("14",last(ui));
	}

	@Test
	public void errorsNameTheUsersLine() {
		Ui ui=run("bad","Disp 1","If 1 Then","Disp 2","Endw");
		assertTrue(ui.display().endsWith("ERROR: Unbalanced If, For, While or Repeat\nbad 4: Endw"));
		ui=run("bad2","For i,1,2","Disp i","Endfor","Disp q");
		assertTrue(ui.display().endsWith("ERROR: Undefined variable\nbad2 4: Disp q"));
	}

	@Test
	public void loopInsideRepeatGoesToTheUntilTest() {
		// Loop jumps to the Until test, which is true, so Repeat ends after one pass with i = 1.
		Ui ui=run("rl","0>>i","Repeat","i+1>>i","If i<5","Loop","Until 1","Disp i");
		assertEquals("1",last(ui));
	}

	@Test
	public void programFunctionInAnExpression() {
		Ui ui=write("cube",1,"Local y","x^3>>y","Return y+1");
		// With progmode 1, cube is a function: (2³+1)·2 = 18. vec stores 4 in v[2] and returns 8.
		ui.keys("c u b e ( 2 ) * 2 ENTER");
		assertEquals("18",last(ui));
		MCalc.SaveProgram(ui.calc(),"vec",new ArrayList<String>(Arrays.asList("Local v[3]","x>>v[2]","Return v[2]*2")),0,1);
		ui.keys("v e c ( 4 ) ENTER");
		assertEquals("8",last(ui));
	}

	@Test
	public void inputWaitsForAnEntry() {
		Ui ui=run("twice","Input a","Disp a*2");
		assertEquals("a ?",last(ui));
		ui.keys("ENTER");
		// An empty ENTER keeps the prompt. 21 then gives 42, and a still reads 21 afterwards.
		assertEquals("a ?",last(ui));
		ui.keys("2 1 ENTER");
		assertEquals("42",last(ui));
		ui.keys("a ENTER");
		assertEquals("21",last(ui));
	}

	@Test
	public void setKeyBindsASubprogram() {
		Ui ui=run("keys","SetKey 1,hello","Program _start()","Disp \"set\"","Return","Program hello()","Disp \"hi\"","Return");
		// _start runs first and shows set, and Key1 runs hello. Key2, set while the entry held 42,
		// types 42 back.
		assertEquals("set",last(ui));
		ui.keys("KEYS Use_a_key Key1");
		assertEquals("hi",last(ui));
		ui.keys("4 2 KEYS Set_a_key Key2 KEYS Use_a_key Key2");
		assertEquals("42",ui.entry());
	}

	@Test
	public void runStopBreaksALoopAndPauseWaits() {
		Ui ui=write("loop",2,"Pause \"go\"","While 1","Endw");
		ui.calc().ejecuta("loop",null);
		ui.settle();
		assertEquals("go",last(ui));
		// After the first R/S the endless While keeps the task RUNNING; the second R/S, with a
		// longer wait, breaks it.
		ui.wait=300;
		ui.keys("R/S");
		assertEquals(android.os.AsyncTask.Status.RUNNING,ui.calc().program.getStatus());
		ui.wait=10000;
		ui.keys("R/S");
		assertEquals("BREAK",last(ui));
	}

	@Test
	public void lineEditorAndCatalogEdit() {
		Ui ui=Ui.start().keys("PRGM New_program TYPE:abc OK 1 ENTER 2 ENTER 3 ENTER CAT MENU:Selmode LONG:01:1 MENU:CutP LONG:02:3 MENU:PasteP BACK");
		assertEquals("Program: abc\n 01:2\n 02:3\n 03:1\n>04:",ui.display());
		ui.keys("PRGM PRGM Programs LONG:abc MENU:Edit");
		assertTrue(ui.status().contains("EDIT LINE   1 OF   3"));
		assertEquals("2",ui.entry());
	}

	@Test
	public void programFileRules() {
		// With 751 null lines, loadProgram returns 1 and sets error[1], and ejecuta refuses to run
		// the program. A missing name returns −1.
		Ui ui=write("big",2,new String[751]);
		ArrayList<String> lines=new ArrayList<String>();
		boolean[] error=new boolean[2];
		assertEquals(-1,MCalc.loadProgram("none",lines,ui.calc(),error,2));
		assertEquals(1,MCalc.loadProgram("big",lines,ui.calc(),error,2));
		assertTrue(error[1]);
		ui.calc().ejecuta("big",null);
		assertEquals("ERROR: Program too long or unreadable",last(ui));
		// A line saved with fourth argument 1 loads back as the asserted ASCII text; after a save
		// with 0, loading in mode 1 returns 0.
		MCalc.SaveProgram(ui.calc(),"enc",new ArrayList<String>(Arrays.asList("2\u22121\u00CA3\u00BBa")),1,1);
		lines.clear();
		assertEquals(1,MCalc.loadProgram("enc",lines,ui.calc(),error,1));
		assertEquals("2-1E3>>a",lines.get(0));
		MCalc.SaveProgram(ui.calc(),"enc",new ArrayList<String>(Arrays.asList("\u03C0\u00BBa")),0,1);
		assertEquals(0,MCalc.loadProgram("enc",lines,ui.calc(),error,1));
		ListLocals l=new ListLocals();
		// A valid list returns ' ', and each of the other three cases returns its own code.
		assertEquals(' ',MCalc.locals("a, b,v[3]",l));
		assertEquals('\u03B4',MCalc.locals("b",l));
		assertEquals('\u03B5',MCalc.locals("w[1]",l));
		assertEquals('V',MCalc.locals("2x",l));
		assertEquals('1',MCalc.Condtest("?N1.0",null));
		assertEquals('0',MCalc.Condtest("0",null));
		assertEquals('r',MCalc.Condtest("0.5",null));
	}
}
