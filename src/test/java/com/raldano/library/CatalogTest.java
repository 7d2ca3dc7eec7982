/*
 * Drives the calculator's pick lists (variables, history, functions, constants, units, symbols)
 * through Ui key sequences and checks what each pick writes into the entry line or the display.
 * Each test starts a fresh Ui, and the deletion test destroys the first screen before starting
 * again, so stored state must persist.
 */
package com.raldano.library;

import static com.raldano.library.MainScreenTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	@Test
	public void variablePickReachesTheEntryLine() {
		Ui ui=Ui.start().keys("5 » r ENTER VARS r");
		assertTrue(ui.top() instanceof MCalc);
		assertEquals("r",ui.entry());
	}

	@Test
	public void historyPickInsertsTheValue() {
		Ui ui=Ui.start().keys("1 / 4 ENTER 2 + 3 ENTER HIST 0.25");
		assertEquals("0.25",ui.entry());
	}

	@Test
	public void editAnswerPutsTheDefinitionInTheEntryLine() {
		Ui ui=Ui.start().keys("x + 1 » f ( x ) ENTER FUNC [User_Functions] LONG:f MENU:Edit");
		assertEquals("x+1»f(x)",ui.entry());
		ui.keys("AC 2 * 4 » k # ENTER CONST [User_Constants] LONG:k# MENU:Edit");
		assertEquals("2*4»k#",ui.entry());
	}

	@Test
	public void unitConversionPick() {
		// The pick builds "1500_m►_km", and ENTER evaluates it as 1500/1000 = 1.5.
		Ui ui=Ui.start().keys("1 5 0 0 UNITS [Length] _m _km");
		assertEquals("1500_m►_km",ui.entry());
		ui.keys("ENTER");
		assertEquals("1.5",last(ui));
	}

	@Test
	public void deletedVariableStaysDeleted() {
		Ui ui=Ui.start().keys("5 » r ENTER VARS LONG:r MENU:Delete Delete BACK BACK");
		// Destroying the first screen before a new start means the deletion must have been saved,
		// not just held in memory.
		ui.screens.get(0).pause().stop().destroy();
		Ui again=Ui.start().keys("r ENTER");
		assertEquals("ERROR: Undefined variable",last(again));
	}

	@Test
	public void functionPicksGetAParenthesisAndCatReopensThere() {
		Ui ui=Ui.start().keys("FUNC [Trigonometric] cos");
		assertEquals("cos(",ui.entry());
		ui.keys("AC CAT");
		assertTrue(ui.screenText().contains("[Trigonometric]"));
	}

	@Test
	public void pickersInsertTheirSymbols() {
		// showalpha is set to 0 in the Config preferences before the start, and with that setting
		// ALPHA shows the Latin Alphabet picker checked below.
		RuntimeEnvironment.getApplication().getSharedPreferences("Config",0).edit().putInt("showalpha",0).commit();
		Ui ui=Ui.start().keys("αβγ α SYM < CONV ►bin ALPHA");
		assertTrue(ui.screenText().contains("Latin Alphabet"));
		ui.keys("q");
		assertEquals("α<►binq",ui.entry());
	}
}
