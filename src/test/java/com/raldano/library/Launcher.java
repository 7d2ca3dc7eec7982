/*
 * Runs the calculator as a test with keys from a system property. The top window is then redrawn
 * at its own size and written out as a PNG. If the keys close the calculator, only a message is
 * printed.
 */
package com.raldano.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts Calculator under Robolectric, presses the keys of the
 * property "keys" as Ui.press reads them, prints the screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers="w400dp-h780dp-xhdpi")
public class Launcher {
	@Test
	public void run() throws Exception {
		Ui ui=Ui.start();
		ui.keys(System.getProperty("keys",""));
		// An empty screen list means the keys closed the calculator, so there is no window to
		// capture.
		if(ui.screens.isEmpty()) {
			System.out.println("\nThe calculator has closed.");
			return;
		}
		System.out.println("\n"+ui.screenText());
		View v=ui.top().getWindow().getDecorView();
		// EXACTLY specs at the current size keep the bitmap matching the screen, and
		// jumpDrawablesToCurrentState skips pending drawable transitions before drawing.
		v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(),View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(v.getHeight(),View.MeasureSpec.EXACTLY));
		v.layout(0,0,v.getWidth(),v.getHeight());
		v.jumpDrawablesToCurrentState();
		Bitmap b=Bitmap.createBitmap(v.getWidth(),v.getHeight(),Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream out=new FileOutputStream("target/screen.png");
		b.compress(Bitmap.CompressFormat.PNG,100,out);
		out.close();
		System.out.println("Screenshot: target/screen.png");
	}
}
