/*
 * Checks the graphing screens. plot() defines f(x)=x²−4 and a constant, then draws f on a −5..5
 * square window. The tests open its zeros, extrema and table menus, enter a refused range and
 * inspect the rendered curve.
 */
package com.raldano.library;

import static com.raldano.library.MainScreenTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {

	static Ui plot() {
		return Ui.start().keys("x ^ 2 − 4 » f ( x ) ENTER 2 » k # ENTER GRAPH f OK Xmin=-5 Xmax=5 Ymin=-5 Ymax=5 Draw");
	}

	@Test
	public void zerosComeBackAsSystemVariables() {
		Ui ui=plot().keys("MENU:zeros Save BACK BACK");
		assertTrue(ui.top() instanceof MCalc);
		// f(x)=x²−4 has zeros −2 and 2, which read back as xr1 and xr2 after Save, while the
		// Analysis preferences stay empty.
		ui.keys("x r 1 ENTER");
		assertEquals("-2",last(ui));
		ui.keys("x r 2 ENTER");
		assertEquals("2",last(ui));
		assertTrue(ui.calc().getSharedPreferences("Analysis",0).getAll().isEmpty());
		ui.keys("VARS BACK [System_Variables]");
		assertTrue(ui.screenText().contains(" xr1"));
	}

	@Test
	public void errorsAreNoExtrema() {
		// x+q uses the undefined q, so every evaluation fails, and nothing may be listed between
		// the heading and Save.
		Ui ui=Ui.start().keys("x + q » g ( x ) ENTER GRAPH g OK Xmin=-5 Xmax=5 Ymin=-5 Ymax=5 Draw MENU:extrema");
		assertTrue(ui.screenText().startsWith("Maxima and Minima\nSave"));
	}

	@Test
	public void tableRows() {
		Ui ui=plot().keys("MENU:table");
		String t=ui.screenText();
		assertTrue(t.contains("y=f(x)"));
		// The first row is x=−5, where f gives 25−4 = 21.
		assertTrue(t.contains("\n  -5.0000       21.0000\n"));
		assertTrue(t.split("\n").length>300);
	}

	@Test
	public void invalidRangeIsRefused() {
		Ui ui=Ui.start().keys("x » g ( x ) ENTER GRAPH g OK Xmin=3 Xmax=1 Draw");
		assertEquals("Invalid Range Values",ShadowToast.getTextOfLatestToast());
		assertTrue(ui.top() instanceof GraphCoords);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void curveIsDrawnWhereTheFunctionIsDefined() {
		View v=Ui.start().keys("√ ( x ) − 1 » g ( x ) ENTER GRAPH g OK Xmin=-5 Xmax=5 Ymin=-3 Ymax=3 Draw").top().getWindow().getDecorView();
		Bitmap b=Bitmap.createBitmap(v.getWidth(),v.getHeight(),Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// √(x)−1 exists only for x ≥ 0, the right half of the −5..5 window. The test takes that
		// half less two columns and counts pixels whose blue exceeds red by more than 100.
		int w=b.getWidth()/2-2;
		int[] right=new int[w*b.getHeight()];
		b.getPixels(right,0,w,b.getWidth()-w,0,w,b.getHeight());
		int blue=0;
		for(int c: right) if(Color.blue(c)-Color.red(c)>100) blue++;
		assertTrue(blue>100);
	}
}
