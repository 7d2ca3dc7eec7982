/*
 * Keeps a calculator's display state, shows it as a one-line status bar in a TextView, and formats
 * result strings for display. Each setter stores a flag, refreshes its fixed-width label and calls
 * showStatus. showStatus joins the labels and colors the CAPS and ALPHA indicators when they are
 * locked. notation turns a number string, optionally tagged ?N, ?F or ?C, into display text. It
 * uses notation, decimals, mode and base, plus the one-call flags dms, tmpbase and allowbase,
 * which its main path resets before returning.
 */
package com.raldano.library;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.apache.commons.math3.complex.Complex;

@SuppressWarnings("ALL")
public class PantStatus {

	private TextView pantstatus;
	/**
	 * Fixed-width labels: showStatus places its spans at fixed character positions, so statusR
	 * must stay 4 characters, statusa 5 and statusb 6.
	 */
	private String statusa;
	private String statusb;
	private String statusBase;
	private String statusAngle;
	private String statusNotation;
	private String statusFix;
	private String statusMode;
	public String statusR;
	public String statusE;
	private String nline;
	private String totlines;

	public boolean shift;
	/**
	 * alpha and caps use 0 for off and 2 for locked; only the locked state is highlighted by
	 * showStatus.
	 */
	public int alpha;
	public int caps;
	public int angle;
	public int notation;
	/**
	 * -1 means no fixed decimal count; 0 or more selects FIX with that many digits.
	 */
	public int decimals;
	public int mode;
 	private ForegroundColorSpan capsForeground;
	private BackgroundColorSpan capsBackground;
	private ForegroundColorSpan alphaForeground;
	private BackgroundColorSpan alphaBackground;
	public boolean standard;
	/**
	 * dms, tmpbase and allowbase affect only the next notation call, whose main path sets them
	 * back to false, 10 and true.
	 */
	public boolean dms;
	public int base;
	public int tmpbase;
	public boolean allowbase;
	public boolean edit;

	@SuppressWarnings("deprecation")
	public PantStatus(TextView pant, Context cont, int color, boolean bscreen) {

		pantstatus = pant;
		statusa = "     ";
		statusb = "      ";
		statusBase = "    ";
		statusAngle = "DEG ";
		statusNotation = "    ";
		statusFix = "      ";
		statusMode = "     ";
		statusR = "    ";
		shift = false;
		alpha = 0;
		caps = 0;
		angle = 0;
		notation = 1;
		decimals = -1;
		mode = 0;
		// color picks one of four highlight backgrounds (1, 2, 3 or anything else) and bscreen
		// picks one of two resources for each; CAPS and ALPHA share the same color.
		if (color == 1) {
			if(bscreen) {
				capsBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.letrasverde));
				alphaBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.letrasverde));
			}
			else {
				capsBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.verdereal));
				alphaBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.verdereal));
			}
		} else if (color == 2) {
			if(bscreen) {
				capsBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.letrasrojo));
				alphaBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.letrasrojo));
			}
			else {
				capsBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.rojotexto));
				alphaBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.rojotexto));
			}
		} else if (color == 3) {
			if(bscreen) {
				capsBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.naranja2));
				alphaBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.naranja2));
			}
			else {
				capsBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.cafe));
				alphaBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.cafe));
			}
		} else {
			if(bscreen) {
				capsBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.letrascyan));
				alphaBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.letrascyan));
			}
			else {
				capsBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.texto));
				alphaBackground = new BackgroundColorSpan(ContextCompat.getColor(cont,R.color.texto));
			}
		}
		// Highlighted indicator text uses the same fondo color in every scheme.
		capsForeground = new ForegroundColorSpan(ContextCompat.getColor(cont,R.color.fondo));
		alphaForeground = new ForegroundColorSpan(ContextCompat.getColor(cont,R.color.fondo));
		standard = true;
		dms = false;
		base = 10;
		tmpbase = 10;
		allowbase = true;
		edit = false;
	}

	public void setAngle(int anglem) {

		angle = anglem;
		// Values other than 0, 1 and 2 store angle but keep the previous label.
		if (angle == 0)
			statusAngle = "DEG ";
		else if (angle == 1)
			statusAngle = "RAD ";
		else if (angle == 2)
			statusAngle = "GRA ";
		showStatus();
	}

	public void setAlpha(int flag) {

		alpha = flag;
		// Clearing ALPHA also clears CAPS, so CAPS is not left on without ALPHA.
		if (alpha == 0)caps = 0;
		showStatus();
	}

	public void setShift(boolean flag) {
		shift = flag;
		showStatus();
	}

	public void setNotation(int not) {

		notation = not;
		// Values above 3 wrap to 1, so a caller that cycles by incrementing goes 1, 2, 3, 1; zero
		// or negative values are stored as given with a blank label.
		if(notation > 3) notation = 1;
		if(notation == 1)
			statusNotation = "    ";
		else if (notation == 2)
			statusNotation = "SCI ";
		else if (notation == 3)
			statusNotation = "ENG ";
		else
			statusNotation = "    ";
		showStatus();
	}

	public void setEdit(boolean emode) {
		edit = emode;
		showStatus();
	}

	public void setbase(int bas){

		base = bas;
		// Bases other than 2, 8, 10 and 16 change base but keep the old label.
		if(base == 2)
			statusBase = "BIN ";
		else if(base == 8)
			statusBase = "OCT ";
		else if(base == 16)
			statusBase = "HEX ";
		else if(base == 10)
			statusBase = "    ";
		showStatus();
	}

	public void setMode(int mod) {
		mode = mod;
		if(mode == 0)
			statusMode = "REAL ";
		else if (mode == 1)
			statusMode = "     ";
		else if (mode == 2)
			statusMode = "FRA  ";
		else if (mode == 3)
			statusMode = "FRA2 ";
		else if (mode == 4)
			statusMode = "CPX  ";
		else if (mode == 5)
			statusMode = "CPX2 ";
		showStatus();
	}

	public void setFixMode(int dec) {
		decimals = dec;
		// -1 blanks the label; for example, 4 gives "FIX 4 ".
		if (decimals == -1)
			statusFix = "      ";
		else
			statusFix = "FIX " + dec+" ";
		showStatus();
	}

	public void setCaps(int flag) {
		caps = flag;
		// Locking CAPS (2) also locks ALPHA; plain CAPS (1) turns ALPHA on at level 1 only when it
		// is off, so an existing lock stays.
		if(caps == 2)alpha = 2;
		if(caps == 1 && alpha == 0)alpha = 1;
		showStatus();
	}

	public void setRPN(int RPN,boolean PL) {
		// RPN == 1 takes precedence over PL.
		if(RPN == 1)
			statusR = "RPN ";
		else if(PL)
			statusR = "MPL ";
		else
			statusR = "    ";
		showStatus();
	}

	public void setEncoding(int encode){
		// Setting the encoding switches showStatus to the edit layout, which starts with statusE.
		edit = true;
		if(encode == 1)
			statusE = "ASCII ";
		else
			statusE = "UTF-8 ";
		showStatus();
	}

	public void setEditSize(int nl, int totl){
		edit = true;

		// Right-aligns to three characters: 7 gives "  7" and 42 gives " 42"; 100 and above are
		// not padded and widen the line.
		if (nl<10) nline = "  " + nl;
		else if (nl<100) nline = " " + nl;
		else nline = "" + nl;

		if (totl<10) totlines = "  " + totl;
		else if (totl<100) totlines = " " + totl;
		else totlines = "" + totl;

		showStatus();
	}

	public void showStatus() {
		int offset;
		// While SHIFT is on, SHIFT takes the ALPHA slot and CAPS is hidden, and the shift checks
		// below skip the highlights.
		if (shift) {
			statusa = "     ";
			statusb = "SHIFT ";
		} else {
			if (caps > 0)
				statusa = "CAPS ";
			else
				statusa = "     ";

			if (alpha > 0)
				statusb = "ALPHA ";
			else
				statusb = "      ";
		}

		if (edit) {
			// statusE ("ASCII " or "UTF-8 ") is 6 characters against statusR's 4, hence the offset
			// of 2 for the spans.
			pantstatus.setText(statusE + statusa + statusb + " EDIT LINE " + nline + " OF " + totlines + "  ", TextView.BufferType.SPANNABLE);
			offset = 2;
		}
		else {
			pantstatus.setText(statusR + statusa + statusb + statusAngle + statusMode + statusNotation + statusFix + statusBase, TextView.BufferType.SPANNABLE);
			offset = 0;
		}

		// The cast holds because setText was given BufferType.SPANNABLE; setText replaces the
		// text, so the spans are applied again on every call.
		Spannable sText = (Spannable) pantstatus.getText();

		// Highlight locked CAPS / ALPHA indicators
		if (caps == 2 && !shift) {
			// Positions 4 to 9 cover "CAPS " right after the 4-character statusR, and 9 to 14
			// cover "ALPHA" in statusb; in edit mode both move 2 places past statusE.
			sText.setSpan(capsBackground, 4 + offset, 9 + offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sText.setSpan(capsForeground, 4 + offset, 9 + offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (alpha == 2 && !shift) {
			sText.setSpan(alphaBackground, 9 + offset, 14 + offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sText.setSpan(alphaForeground, 9 + offset, 14 + offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public String notationDec(String number) {
		// Turns off the base override for one call so the parts of a complex result stay decimal;
		// notation sets allowbase back to true at its end.
		allowbase = false;
		return notation(number);
	}

	public String notation(String number) {

		int realnot;
		double valor;
		DecimalFormat df;
		String number2;

		// Strips the ?N tag and formats the rest as a plain number.
		if (number.startsWith("?N")) {
			number = number.substring(2);
		} else if (number.startsWith("?F")) {
			// The fraction modes keep fraction text unless a DMS display was requested; fraction1
			// and fraction2 get the string from the F onward and serve as numerator and
			// denominator.
			if ((mode == 2 || mode == 3) && !dms) {
				tmpbase = 10;
				allowbase = true;
				double frac1 = Evaluador.fraction1(number.substring(1));
				double frac2 = Evaluador.fraction2(number.substring(1));
				if (Math.abs(frac1) > Math.abs(frac2) && mode == 3) {
					int ip = (int) Math.floor(Math.abs(frac1) / Math.abs(frac2));
					ip = ip * (int) (Math.signum(frac1) / Math.signum(frac2));
					int fp = (int) (frac1 % frac2);
					if (fp > 0)
						number2 = String.valueOf(ip) + "+" + String.valueOf(fp) + "/" + String.valueOf((int) frac2);
					else
						number2 = String.valueOf(ip) + "\u2212" + String.valueOf(-fp) + "/" + String.valueOf((int) frac2);
					return number2;
				}
				// Otherwise the text after ?F is returned as it is.
				return number.substring(2);
			} else {
				double frac1 = Evaluador.fraction1(number.substring(1));
				double frac2 = Evaluador.fraction2(number.substring(1));
				// Outside the fraction modes the quotient is formatted like any decimal below; for
				// example, 1 and 4 give 0.25.
				number = String.valueOf(frac1 / frac2);
			}
		} else if (number.startsWith("?C")) {
			if (mode == 4 || mode == 5) {
				dms = false;
				tmpbase = 10;
				double real = Evaluador.complex1(number.substring(1));
				double imaginary = Evaluador.complex2(number.substring(1));
				if (mode == 4) {
					if (real == 0)
						number2 = notationDec(String.valueOf(imaginary)) + "\u012B";
					else if (imaginary > 0)
						number2 = notationDec(String.valueOf(real)) + "+" + notationDec(String.valueOf(imaginary)) + "\u012B";
					else
						number2 = notationDec(String.valueOf(real)) + "\u2212" + notationDec(String.valueOf(-imaginary)) + "\u012B";
					return number2;
				} else {
					// Mode 5 shows polar form using the Commons Math modulus abs() and argument
					// getArgument() in radians; for example, 3 and 4 give a modulus of 5.
					Complex cvalue = new Complex(real, imaginary);
					String val1 = String.valueOf(cvalue.abs());
					String val2 = String.valueOf(cvalue.getArgument());
					number2 = notationDec(val1) + "\u0117" + "^(" + notationDec(val2) + "\u012B)";
					return number2;
				}
			} else {
				dms = false;
				return "Non Real Value";
			}
		}

		// "NaN" is matched as text before parsing.
		if(number.equals("NaN"))
			number2 = "Undefined Value";
		else {

			realnot = notation;
			valor = Double.valueOf(number);
			DecimalFormatSymbols sym = new DecimalFormatSymbols();
			sym.setDecimalSeparator('.');
			String dec;
			// -1 allows up to 13 optional decimals, 0 allows none, and n forces exactly n; for
			// example, 3 gives ".000".
			if (decimals == -1)
				dec = ".#############";
			else if (decimals == 0)
				dec = "";
			else {
				dec = ".";
				for (int i = 1; i <= decimals; i++)
					dec += "0";
			}

			// Plain notation switches to scientific for large or tiny values. With standard set,
			// this happens at 1E10 and above or below 1E-6, zero excluded; otherwise at 1000000
			// and above or below 0.001.
			if (realnot == 1) {
				if (standard) {
					if (Math.abs(valor) >= 1E10 || (Math.abs(valor) < 1E-6 && valor != 0))
						realnot = 2;
				} else if (Math.abs(valor) >= 1000000 || (Math.abs(valor) < 0.001 && valor != 0))
					realnot = 2;
			}
			// DMS display applies only to magnitudes between 1E-6 and 100000, or to zero; other
			// values keep the chosen notation.
			if (dms && ((Math.abs(valor) < 100000 && Math.abs(valor) > 1E-6) || valor == 0))
				realnot = 6;

			// Base output needs a whole number in int range and sets realnot to base+100. For
			// example, 255 in base 16 gives "0xff", and -1 gives the two's-complement
			// "0xffffffff". tmpbase applies even when allowbase is off.
			if (allowbase && base != 10 && isInteger(valor))
				realnot = base + 100;
			if (tmpbase != 10 && isInteger(valor))
				realnot = tmpbase + 100;

			switch (realnot) {
				case 1:
					df = new DecimalFormat("#" + dec, sym);
					number2 = df.format(valor);
					break;
				case 2:
					df = new DecimalFormat("#.#############E0", sym);
					number2 = df.format(valor);
					break;
				case 3:
					// The engineering pattern keeps the exponent a multiple of 3; for example,
					// 12345 gives 12.345E3.
					df = new DecimalFormat("##0.#############E0", sym);
					number2 = df.format(valor);
					break;
				case 6:
					df = new DecimalFormat("#.#####", sym);
					number2 = calDms(valor, df);
					break;
				case 102:
					int valbase = (int) valor;
					number2 = "0b" + Integer.toBinaryString(valbase);
					break;
				case 108:
					valbase = (int) valor;
					number2 = "0o" + Integer.toOctalString(valbase);
					break;
				case 116:
					valbase = (int) valor;
					number2 = "0x" + Integer.toHexString(valbase);
					break;
				// Any other realnot, such as one from a base other than 2, 8 or 16, returns the
				// input text unchanged.
				default:
					number2 = number;
					break;
			}

			// With fixed decimals, the scientific mantissa is reformatted with the same decimal
			// pattern; for example, 2 decimals turn 1.5E3 into 1.50E3.
			if ((realnot == 2 || realnot == 3) && decimals > -1 && number2.indexOf("E") != -1) {
				String mantissa = number2.substring(0, number2.indexOf("E"));
				String exponent = number2.substring(number2.indexOf("E"));
				valor = Double.valueOf(mantissa);
				df = new DecimalFormat("#" + dec, sym);
				number2 = df.format(valor);
				number2 = number2 + exponent;
			}
			if (standard) {
				int eindex = number2.indexOf("E");
				if (eindex != -1)
					number2 = number2.substring(0, eindex) + "\u00CA" + number2.substring(eindex + 1);
			}
		}
		// Resets the one-call flags so the next number uses the lasting settings.
		dms = false;
		tmpbase = 10;
		allowbase = true;

		return number2;
	}

	private boolean isInteger(double valor) {
		// The range check makes the (int) casts in the base cases exact.
		return (Math.floor(Math.abs(valor)) == Math.abs(valor) && valor <= Integer.MAX_VALUE && valor >= Integer.MIN_VALUE);
	}

	@SuppressWarnings("ConstantConditions")
	String calDms(double valor, DecimalFormat df) {

		int deg;
		int min;

		// Truncates toward zero so the degrees keep the sign: -12.5 gives deg -12 and 30 minutes.
		if(valor >= 0)
			deg = (int)Math.floor(valor);
		else
			deg = (int)Math.ceil(valor);
		double minutes = Math.abs(valor-deg);
		minutes*=60;
		// Rounding the minutes to df's precision before splitting them keeps 29.9999999 from
		// showing as 29' 60". Parsing the result back needs df to use '.' as separator, as
		// notation's formatter does.
		minutes = Double.valueOf(df.format(minutes));
		// Minutes that round up to 60 carry into the degrees: 12.99999999 gives 13º0'0".
		if (minutes >= 60) {
			minutes -= 60;
			deg += (valor < 0) ? -1 : 1;
		}
		min = (int)Math.floor(minutes);
		double sec = minutes-min;
		sec*=60;

		// A negative value between -1 and 0 has deg == 0, so the sign is added explicitly
		if(valor < 0 && deg == 0)
			return "-" + Integer.toString(deg) + "\u00ba" + Integer.toString(min) + "'" + df.format(sec) + "\"";
		else
			return Integer.toString(deg) + "\u00ba" + Integer.toString(min) + "'" + df.format(sec) + "\"";
	}

}
