/*
 * Checks the matrix editor and the MATRIX menu operations through keys. matrices() fills the 2×2 A
 * = [4 7; 2 6] and the 2×1 B = [1; 2]. The tests read results as elements inside ordinary
 * expressions.
 */
package com.raldano.library;

import static com.raldano.library.MainScreenTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatrixTest {

	static Ui matrices() {
		return Ui.start().keys("MATRIX Matrix_A Edit 2 , 2 ENTER 4 ENTER 7 ENTER 2 ENTER 6 ENTER MATRIX Matrix_B Edit 2 , 1 ENTER 1 ENTER 2 ENTER");
	}

	@Test
	public void enteredMatrixIsUsedInExpressions() {
		Ui ui=matrices().keys("det ( a ) ENTER");
		// det A = 4·6 − 7·2 = 10, nrows(b)·10+ncols(b) = 21, and mod(10,7)+a[1,2] = 3+7 = 10.
		assertEquals("10",last(ui));
		assertTrue(ui.display().contains("a[2,1] = 2"));
		ui.keys("n r o w s ( b ) * 1 0 + n c o l s ( b ) ENTER");
		assertEquals("21",last(ui));
		ui.keys("m o d ( 1 0 , a [ 1 , 2 ] ) + a [ 1 , m o d ( 5 , 3 ) ] ENTER");
		assertEquals("10",last(ui));
	}

	@Test
	public void matrixOperations() {
		Ui ui=matrices().keys("MATRIX Matrix_C C=A×B c [ 2 , 1 ] ENTER");
		assertEquals("14",last(ui));
		// A⁻¹ = [6 −7; −2 4]/10, so c[1,2] = −0.7. X = A⁻¹B = [−0.8; 0.6], which sums to −0.2.
		ui.keys("MATRIX Matrix_C C=A⁻¹ c [ 1 , 2 ] ENTER");
		assertEquals("-0.7",last(ui));
		ui.keys("MATRIX Matrix_X A·X=B x [ 1 , 1 ] + x [ 2 , 1 ] ENTER");
		assertEquals("-0.2",last(ui));
		ui.keys("3 MATRIX Matrix_C C=k·A c [ 2 , 2 ] ENTER");
		assertEquals("18",last(ui));
		ui.keys("MATRIX Matrix_A Edit 1 , 1 ENTER 4 ENTER MATRIX Matrix_C C=A⁻¹ c [ 1 , 1 ] ENTER");
		assertEquals("0.25",last(ui));
	}

	@Test
	public void vectorCrossProduct() {
		Ui ui=Ui.start().keys("MATRIX Vector_U Edit 3 ENTER 1 ENTER 2 ENTER 3 ENTER MATRIX Vector_V Edit ENTER 4 ENTER 5 ENTER 6 ENTER");
		ui.keys("MATRIX Vector_W W=U×V w [ 1 ] * 1 0 0 + w [ 2 ] * 1 0 + w [ 3 ] ENTER");
		// U×V = (2·6−3·5, 3·4−1·6, 1·5−2·4) = (−3, 6, −3), read as −300+60−3 = −243; u·v = 4+10+18
		// = 32.
		assertEquals("-243",last(ui));
		ui.keys("d o t p ( u , v ) ENTER");
		assertEquals("32",last(ui));
	}

	@Test
	public void sizeMismatchAndSingularMatrixChangeNothing() {
		Ui ui=matrices().keys("MATRIX Matrix_C C=A×B MATRIX Matrix_C C=A+B");
		assertEquals("ERROR: Sizes do not match",last(ui));
		ui.keys("n c o l s ( c ) ENTER");
		// C keeps the single column it got from A×B, so the failed A+B changed nothing. The new A
		// = [1 2; 2 4] has determinant 0.
		assertEquals("1",last(ui));
		ui.keys("MATRIX Matrix_A Edit ENTER 1 ENTER 2 ENTER 2 ENTER 4 ENTER MATRIX Matrix_C C=A⁻¹");
		assertEquals("ERROR: Determinant is zero",last(ui));
		ui.keys("MATRIX Vector_U Edit 1 0 ENTER");
		assertEquals("ERROR: Invalid dimensions",last(ui));
	}
}
