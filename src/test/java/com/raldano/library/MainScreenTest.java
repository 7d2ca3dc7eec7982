/*
 * Exercises the main algebraic screen by keys: evaluation, variables, functions, derivatives and
 * sexagesimal input, errors, history after a restart, store-name rules, one-shot result formats
 * and entry-line editing. last() is shared by the other test classes.
 */
package com.raldano.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Splits the display on newlines and returns the last line trimmed, which is where each test
	 * expects the newest result or error.
	 */
	static String last(Ui ui) {
		String[] l=ui.display().split("\n");
		return l[l.length-1].trim();
	}

	@Test
	public void computesOnTheKeys() {
		Ui ui=Ui.start().keys("2 + 3 * 4 ENTER");
		assertEquals("14",last(ui));
		assertEquals("",ui.entry());
	}

	@Test
	public void storesAndUsesAVariable() {
		Ui ui=Ui.start().keys("5 » r ENTER r * 2 ENTER");
		assertEquals("10",last(ui));
	}

	@Test
	public void definesAndCallsAFunction() {
		Ui ui=Ui.start().keys("x ^ 2 + 1 » f ( x ) ENTER f ( 3 ) ENTER");
		assertEquals("10",last(ui));
	}

	@Test
	public void quoteKeyTypesDerivativesAndSexagesimals() {
		Ui ui=Ui.start().keys("x ^ 2 + 1 » f ( x ) ENTER f ' ( 3 ) ENTER");
		// The derivative of x²+1 at 3 is 2·3 = 6, compared as a number within 1e-6 rather than as
		// text.
		assertEquals(6,Double.parseDouble(last(ui)),1e-6);
		ui.keys("1 2 ' 3 0 ' 3 6 ENTER");
		// 12'30'36 reads as 12 + 30/60 + 36/3600 = 12.51, and a minutes field of 75 is refused
		// below.
		assertEquals("12.51",last(ui));
		ui.keys("AC 1 0 ' 7 5 ENTER");
		assertEquals("ERROR: Invalid number",last(ui));
	}

	@Test
	public void showsTheErrorAndKeepsTheEntry() {
		Ui ui=Ui.start().keys("2 + ENTER");
		assertEquals("ERROR: Syntax error",last(ui));
		assertEquals("2+",ui.entry());
	}

	@Test
	public void historySurvivesARestart() {
		Ui ui=Ui.start().keys("7 * 6 ENTER 1 + 1 ENTER");
		ui.screens.get(0).pause().stop().destroy();
		Ui again=Ui.start();
		assertTrue(again.display().contains("7*6"));
		// ans is the newest result (1+1 = 2) and ans(2) the one before it (7·6 = 42), so the sum
		// after the restart is 44.
		again.keys("ans ( 2 ) + ans ENTER");
		assertEquals("44",last(again));
	}

	@Test
	public void storeRulesRefuseBadTargets() {
		Ui ui=Ui.start();
		ui.keys("1 » l n ENTER");
		assertEquals("ERROR: Name of a built-in function",last(ui));
		ui.keys("AC 2 * x » @ a r e a ENTER 3 » a r e a ENTER");
		assertEquals("ERROR: A formula has this name",last(ui));
		ui.keys("AC 4 » x ENTER @ a r e a ENTER");
		assertEquals("8",last(ui));
		ui.keys("2 * 3 » k # ENTER k # + 1 ENTER");
		assertEquals("7",last(ui));
		ui.keys("9 » a [ 1 , 1 ] ENTER a [ 1 , 1 ] + 1 ENTER");
		assertEquals("10",last(ui));
		ui.keys("1 » 2 a ENTER");
		assertEquals("ERROR: Invalid name",last(ui));
	}

	@Test
	public void resultFormatsAreOneShot() {
		Ui ui=Ui.start().keys("2 5 5 CONV ►hex ENTER");
		assertEquals("0xff",last(ui));
		ui.keys("1 2 . 5 CONV ►dms ENTER");
		assertEquals("12º30'0\"",last(ui));
		ui.keys("1 2 . 9 9 9 9 9 9 9 9 CONV ►dms ENTER");
		// 12.99999999 rounds up to 13º0'0", and the plain 255 that follows shows the hex format
		// did not carry over.
		assertEquals("13º0'0\"",last(ui));
		ui.keys("2 5 5 ENTER");
		assertEquals("255",last(ui));
	}

	@Test
	public void entryLineEditing() {
		Ui ui=Ui.start().keys("1 2 3 ◄ ◄ DEL 9 HOME 4 END 5");
		// From 123, two ◄ put the cursor after the 1 and DEL removes it. 9 then gives 923, 4 at
		// HOME and 5 at END give 49235.
		assertEquals("49235",ui.entry());
		ui.keys("ALPHA ALPHA a b ALPHA 1 SHIFT ALPHA c d");
		assertEquals("49235ab1Cd",ui.entry());
	}
}
