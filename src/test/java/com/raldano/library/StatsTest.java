/*
 * Enters statistics data through the STAT menu and checks the computed summaries, their use as
 * variables in expressions, settings being refused while data entry is open, and data surviving a
 * restart.
 */
package com.raldano.library;

import static com.raldano.library.MainScreenTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldano.model50.Config3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	@Test
	public void oneVariableStatistics() {
		Ui ui=Ui.start().keys("STAT Data_X 2 ENTER 4 ENTER 4 ENTER 4 ENTER 5 ENTER 5 ENTER 7 ENTER 9 ENTER AC STAT Statistics_X");
		// The values 2,4,4,4,5,5,7,9 sum to 40, so the mean is 5; the squared deviations total 32,
		// and 32/8 = 4 gives a population deviation of 2, so 5+2 = 7.
		assertTrue(ui.display().contains("x8 = 9\nnstat = 8\nmeanx = 5\npsdvx = 2\n"));
		ui.keys("m e a n x + p s d v x ENTER");
		assertEquals("7",last(ui));
	}

	@Test
	public void pairsOnALine() {
		Ui ui=Ui.start().keys("STAT Data_X,Y 1 ENTER 3 ENTER 2 ENTER 5 ENTER 3 ENTER 7 ENTER AC STAT Statistics_X,Y");
		// The pairs (1,3), (2,5) and (3,7) lie on y = 1 + 2x, so rca = 1, rcb = 2 and 1 + 2*10 =
		// 21.
		assertTrue(ui.display().endsWith("rca = 1\nrcb = 2\ncorr = 1"));
		ui.keys("r c a + r c b * 1 0 ENTER");
		assertEquals("21",last(ui));
	}

	@Test
	public void settingsRefusedDuringEntry() {
		Ui ui=Ui.start().keys("STAT Data_X 3 ENTER MENU:settings");
		assertTrue(ui.top() instanceof MCalc);
		ui.keys("AC MENU:settings");
		assertTrue(ui.top() instanceof Config3);
	}

	@Test
	public void dataPersistsUntilCleared() {
		Ui ui=Ui.start().keys("STAT Data_X 3 ENTER 5 ENTER AC");
		ui.screens.get(0).pause().stop().destroy();
		ui=Ui.start().keys("STAT Statistics_X");
		assertTrue(ui.display().contains("meanx = 4"));
		ui.keys("STAT Clear_data OK STAT Statistics_X");
		assertEquals("ERROR: Not enough data",last(ui));
	}
}
