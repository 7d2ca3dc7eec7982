/*
 * Checks that MODE, DRG and decimal settings change how results are shown and read. They and the
 * RPN stack must persist across a destroyed and restarted screen. The RPN stack commands, MPL
 * input and the entry edit menu are tested too.
 */
package com.raldano.library;

import static com.raldano.library.MainScreenTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {

	@Test
	public void modeChangesShowInResults() {
		Ui ui=Ui.start().keys("MODE Format FRA 1 / 3 ENTER");
		assertEquals("1/3",last(ui));
		ui.keys("MODE Format CPX 3 ī ENTER");
		assertEquals("3ī",last(ui));
		ui.keys("MODE Format REAL MODE Base HEX 2 5 5 ENTER");
		assertEquals("0xff",last(ui));
		ui.keys("MODE Base DEC sin 9 0 ) ENTER");
		assertEquals("1",last(ui));
		// DRG moves from degrees to RAD, so sin 90 is now taken in radians: 0.8939966636006.
		ui.keys("DRG sin 9 0 ) ENTER");
		assertEquals("0.8939966636006",last(ui));
		assertTrue(ui.status().contains("RAD"));
	}

	@Test
	public void modesSurviveARestart() {
		Ui ui=Ui.start().keys("MODE Format FRA2 DRG DRG MODE Decimals FIX3");
		ui.screens.get(0).pause().stop().destroy();
		Ui again=Ui.start();
		assertTrue(again.status().contains("GRA FRA2") && again.status().contains("FIX 3"));
		again.keys("7 / 2 ENTER 2 / 3 + 0 . 1 ENTER");
		// FRA2 shows 7/2 as the mixed 3+1/2, and 2/3+0.1 = 0.7666… prints as .767 under FIX3.
		assertTrue(again.display().contains("3+1/2"));
		assertEquals(".767",last(again));
	}

	@Test
	public void rpnComputesOnTheStack() {
		Ui ui=Ui.start().keys("MODE Input_mode RPN 3 ENTER 4 +");
		assertEquals("1:                              7",ui.display());
		ui.keys("1 0 ENTER 2 ^ ENTER STACK Swap STACK Drop √");
		assertEquals("2:                              7\n1:                             10",ui.display());
		// The stack now holds 7 and √100 = 10. + gives 17, and LastArg pushes its operands 7 and
		// 10 back.
		ui.keys("+ STACK LastArg");
		assertTrue(ui.display().matches("3: +17\n2: +7\n1: +10"));
		ui.keys("STACK Drop STACK Drop STACK Drop STACK Drop");
		// Four drops on three levels fail on the fourth.
		assertEquals("ERROR: Too few stack levels",last(ui));
	}

	@Test
	public void rpnStackSurvivesARestartApartFromTheHistory() {
		Ui ui=Ui.start().keys("2 + 2 ENTER MODE Input_mode RPN 5 ENTER 6 ENTER");
		ui.screens.get(0).pause().stop().destroy();
		Ui again=Ui.start();
		assertTrue(again.status().startsWith("RPN"));
		// Levels 5 and 6 return after the restart, and the algebraic history with 2+2 is still
		// there when switching back.
		assertEquals("2:                              5\n1:                              6",again.display());
		again.keys("MODE Input_mode Algebraic");
		assertEquals("2+2",again.display().split("\n")[0]);
	}

	@Test
	public void mplTakesTheAsciiMinus() {
		Ui ui=Ui.start().keys("5 - 3 ENTER");
		assertTrue(last(ui).startsWith("ERROR"));
		ui.keys("AC MODE Input_mode MPL 5 - 3 ENTER");
		assertEquals("2",last(ui));
		assertTrue(ui.status().startsWith("MPL"));
	}

	@Test
	public void entryEditMenu() {
		Ui ui=Ui.start().keys("1 2 3 4 HOME EDIT Select ► ► EDIT Cut");
		assertEquals("34",ui.entry());
		ui.keys("END EDIT Paste EDIT Paste");
		// Select ►► on 1234 marks 12 and Cut leaves 34. Two pastes give 341212, Undo removes one,
		// and Copy, AC and Paste restore 3412.
		assertEquals("341212",ui.entry());
		ui.keys("EDIT Undo");
		assertEquals("3412",ui.entry());
		ui.keys("EDIT Copy AC EDIT Paste");
		assertEquals("3412",ui.entry());
	}
}
