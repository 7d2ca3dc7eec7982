/*
 * Evaluates one calculator expression: the scanner turns the text into a flat list of tagged
 * tokens (N number, F fraction, C complex, O operator), and the list is then reduced in passes,
 * one per precedence level. Names are resolved against local, variable, function, unit and
 * constant lists. Parenthesised subexpressions, formulas, units, user functions and program lines
 * are evaluated by fresh nested instances that share those lists. Evalue, Evalue2 or Evalue3 sets
 * the mode before scanning starts, and each returns a value string or an error code made of a
 * letter and a position. A program used as a function is compiled, then run line by line with its
 * argument in local x.
 */
package com.raldano.library;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.math3.complex.Complex;

/**
 * Holds the scan state of a single expression. nodos and pointer are set only by the constructor,
 * so a second Evalue call on the same instance would add to the tokens already built; nested text
 * is always given to a new instance.
 */
public class Evaluador {

	// Evaluates expressions and subexpressions

	String resultado;
	/**
	 * Lines of a program loaded in AnalizaNumero, then replaced by the compiled lines before
	 * RunFunction walks them with pcounter.
	 */
	private ArrayList<String> source;
	/**
	 * Error character of the running program, where a space means none; RunFunction stops on
	 * anything else.
	 */
	char pgmerror;	
	/**
	 * Most lines RunFunction may step through in one program call before it stops with error l.
	 */
	final int TopSteps = 10000;
	/**
	 * Lines stepped so far, reset to zero before each program call and compared with TopSteps.
	 */
	int scounter;

	/**
	 * Holds the result of Compile.TestAndGo, and after the run the value of pgmerror; a space
	 * means success.
	 */
	public char errorcode;	
	public ArrayList<Integer> sourceLines;    
	/**
	 * Index into source of the line RunFunction runs next; goto sets it directly.
	 */
	public int pcounter;
	public int lcounter;
	
	/**
	 * Text being scanned; error positions refer to indexes in this string.
	 */
	private String expresion;					
	/**
	 * Scan position in expresion. Code that reads an operand leaves it just past that operand,
	 * where the next operator is expected.
	 */
	private int pointer; 

	/**
	 * Nesting depth of formulas, formulated constants and units. Each expansion raises it and
	 * nothing lowers it, so every expansion made by this instance counts toward the limit of 25,
	 * on top of the depth inherited from the caller; past the limit the result is L0.
	 */
	private int forlevels;
	/**
	 * Matching depth counter for user-defined function calls, checked in udfValue against 25, with
	 * error R0.
	 */
	private int funlevels;	
	/**
	 * True after Evalue: results are plain double strings, fractions are divided out and complex
	 * values become NaN. False after Evalue2 or Evalue3: operands stay tagged and results come
	 * back behind a ? prefix.
	 */
	private boolean realmode;
	/**
	 * When true, an unknown variable with a valid name counts as 0 instead of failing.
	 */
	private boolean formula;
	/**
	 * vecmode and matmode are set when a vector or matrix name is recognised, so that the [ right
	 * after it is accepted as an index list; the [ branch in AnalizaNumero clears the flag.
	 * Without a flag a [ is a C error.
	 */
	private boolean vecmode;
	private boolean matmode;
	/**
	 * Whether an unknown function name may run a stored program; EvaluaStep and validaStore pass
	 * false, so a line inside a running program cannot call another program this way.
	 */
	private boolean runFun;
	

	/**
	 * Tokens in source order, each a tag letter followed by a payload, for example N3.0, F1.0/3.0,
	 * C0.0,1.0 or O and an operator symbol. Binary minus is stored as the U+2212 sign and unary
	 * minus as ASCII -, which keeps the two apart in the passes.
	 */
	private ArrayList<String> nodos;
	/**
	 * Index where the current operand begins; AnalizaNumero, number and subexpr read from here,
	 * and subexpr adds it to nested error positions.
	 */
	private int start;

	/**
	 * Names of referenced variables, shared with the caller and with nested instances; a name is
	 * added only if it is not already present.
	 */
	private ArrayList<String> nvars; 		
	/**
	 * Markers added only while main is true: x for a use of variable x, form for a formula, udf
	 * for a user function.
	 */
	private ArrayList<String> mcount;
	private Context context;
	private VarFuncList listaV; 
	private FuncList listaF; 
	/**
	 * listaLoc and listaLoc2 are the local lists given by the caller; listaLoc2 is searched first,
	 * for scalars and for vectors.
	 */
	private ListLocals listaLoc;
	private ListLocals listaLoc2;
	/**
	 * Locals of the program this instance is running, with the argument in x; EvaluaStep hands
	 * both lists to each nested evaluator as its local lists.
	 */
	ListLocals listaL;
	ListLocals listaL2;
	/**
	 * Program-language syntax: an ASCII - after an operand is binary minus, and e or E inside a
	 * number marks the exponent.
	 */
	private boolean MCPL;
	/**
	 * Gates the mcount markers. subexpr passes it on, EvaluaStep passes true, and formula, unit,
	 * constant and function bodies are evaluated with false.
	 */
	private boolean main;
	/**
	 * Set only by Evalue3: a vector or matrix element reached during the scan is written with
	 * assign2mat instead of being read.
	 */
	private boolean assignarray;
	private String assign2mat;

	/**
	 * Stores the expression and the shared lists; the mode flags and nvars are left to Evalue,
	 * Evalue2 or Evalue3, one of which must be called before any scanning.
	 */
	public Evaluador(String expres, VarFuncList listaVar, FuncList listaFun, boolean form, int fornivel, int funnivel, Context cont, ListLocals listaLocal, ListLocals listaLocal2,
			boolean eMCPL, boolean runfun) {
		// Expression, variable list, function list, formula mode,
		// formula calling level, function calling level, context,
		// local lists, MCPL mode, programs callable as functions

		context = cont;
		expresion = expres;
		pointer = 0; 
		start = 0; 
		nodos = new ArrayList<String>();
		listaV = listaVar;
		listaF = listaFun;
		formula = form;
		forlevels = fornivel;
		funlevels = funnivel;
		runFun = runfun;
		matmode = false;
		vecmode = false;
		listaLoc = listaLocal;
		listaLoc2 = listaLocal2;
		MCPL = eMCPL;

	}

	/**
	 * Real mode returns a plain number string such as 2.5, NaN or Infinity, or an error code. vars
	 * and mcounter are kept by reference and filled during the evaluation.
	 */
	public String Evalue(ArrayList<String> vars, ArrayList<String> mcounter, boolean mn) {
		// Real mode activation
		realmode = true;
		assignarray = false;
		nvars = vars;
		mcount = mcounter;
		main = mn;
		return Evalua();

	}	

	private String unaryOperator() {

		// Reads an optional leading minus sign, a number or token and an
		// optional postfix factorial.
		//
		// -3^2 -> -9
		// But (-3)^2 -> 9

		String res;

		// Spaces that run to the end of the text mean no operand follows, so error C at the last
		// index.
		while (expresion.charAt(pointer) == ' ') { // Waste spaces
			if (pointer == expresion.length() - 1) {
				res = "C" + String.valueOf(pointer);  // No data to process
				return res;
			}
			pointer++;
		}

		start = pointer;

		// A leading ASCII - becomes its own O- token. The power pass runs before the unary minus
		// pass, so the power binds tighter than the sign.
		if (expresion.charAt(pointer) == '-') {
			if (pointer == expresion.length() - 1) {
				res = "C" + String.valueOf(pointer); // no data to process
				return res;
			} else {
				start = pointer + 1;
				pointer = start;
				nodos.add("O" + "-");
			}
		}

		// Mode 1 reads one operand. A value is any result that does not start with a letter, plus
		// Infinity and NaN; any other result is an error code.
		res = AnalizaNumero(1, 0);

		if (!(Character.isLetter(res.charAt(0))) || res.equals("Infinity") || res.equals("NaN")) {

			// Symbolic results arrive tagged behind a ?, so ?F1/2 becomes the token F1/2; plain
			// numbers get the N tag.
			if (res.startsWith("?")) {
				nodos.add(res.substring(1));
			} else {
				nodos.add("N" + res);
			}

			if ((pointer < expresion.length())) {

				// A ! right after the operand is consumed here and becomes its own token for the
				// factorial pass.
				if (expresion.charAt(pointer) == '!') {
					pointer++;

					nodos.add("O" + "!");
				}

			}

			// An empty string tells Evalua that an operand was read.
			res = "";

		}

		return res;

	}

	/**
	 * Builds the token list, then reduces it in this order: polar, factorial, power and n-th root,
	 * unary minus, multiply and divide, add and subtract, relationals, AND, OR. Each pass loops
	 * while its operator is still present and replaces one operand, operator, operand group with
	 * one result token.
	 */
	private String Evalua() {

		// complex mathematical expression -> loop thru it in search of
		// number-operator-number
		int pos1;
		int pos2;
		int index = 0;
		int index2;
		int pos3;
		int pos4;
		int pos5;
		int pos6;
		int maxpos;
		String operador;
		String node1;
		String node2;
		String operador2;
		String nodeo2;
		String node1n2;
		boolean impmult = false;
		String res = "";

		// The first operand is read before the loop so that each round reads one operator and then
		// one operand, which keeps operands and operators alternating in nodos.
		res = unaryOperator();

		if (res.equals("")) {

			while (pointer < expresion.length()) {

				impmult = false;

				if (expresion.charAt(pointer) == ' ') {
					pointer++;
					continue;
				}

				// Each operator character becomes an O token; the operand after it is read at the
				// bottom of the loop.
				if (expresion.charAt(pointer) == '+') {
					nodos.add("O" + "+");
				} else if (!MCPL && expresion.charAt(pointer) == '\u2212') { // minus
					nodos.add("O" + "\u2212");

				} else if (MCPL && (expresion.charAt(pointer) == '\u2212' || expresion.charAt(pointer) == '-')) {
					nodos.add("O" + "\u2212");

				} else if (expresion.charAt(pointer) == '*') {

					nodos.add("O" + "*");
				}  else if (expresion.charAt(pointer) == '/') {

					nodos.add("O" + "/");

				} else if (expresion.charAt(pointer) == '^') {

					nodos.add("O" + "^");

				} else if (expresion.charAt(pointer) == '\u207f') { // superscript n

					// The superscript n must be followed by the radical sign, as in 3ⁿ√8, with the
					// root order on its left; setting start past the radical below skips it.
					if (pointer == expresion.length() - 1) {
						res = "O" + String.valueOf(pointer);
						return res; // nothing after the operator
					}

					pointer++;
					if (expresion.charAt(pointer) == '\u221a') { // radical sign

						nodos.add("O" + "\u207f");
					}

					else {
						res = "O" + String.valueOf(pointer);
						return res; // invalid
					}

				} else if (expresion.charAt(pointer) == '\u2039') { // single angle quote

					nodos.add("O" + "\u2039");

				} else if (expresion.charAt(pointer) == '=') {

					nodos.add("O" + "=");

				} else if (expresion.charAt(pointer) == '<') {

					// Two-character relationals are stored as single letters: <= as L, <> as N and
					// >= as G. pointer moves onto the second character, so the step below skips
					// both.
					if (pointer < expresion.length() - 1) {

						if (expresion.charAt(pointer + 1) == '=') {
							pointer = pointer + 1;

							nodos.add("O" + "L");

						} else if (expresion.charAt(pointer + 1) == '>') {
							pointer = pointer + 1;

							nodos.add("O" + "N");

						} else {

							nodos.add("O" + "<");

						}

					} else {

						nodos.add("O" + "<");
					}

				} else if (expresion.charAt(pointer) == '>') {

					if (pointer < expresion.length() - 1) {

						if (expresion.charAt(pointer + 1) == '=') {
							pointer = pointer + 1;

							nodos.add("O" + "G");

						} else {

							nodos.add("O" + ">");
						}

					} else {

						nodos.add("O" + ">");
					}

				} else if (expresion.charAt(pointer) == '&') {

					nodos.add("O" + "&");

				} else if (expresion.charAt(pointer) == '|') {

					nodos.add("O" + "|");

				} else { // any other symbol is treated as multiplication (ex.
					// parenthesis alone without number or function)

					impmult = true;

					// Nothing is consumed here. The unknown character starts the next operand, so
					// 2π, 2x or 2(3) multiply, and impmult keeps pointer in place below.
					nodos.add("O" + "*");

				}

				if (!impmult) {

					// An operator at the last character has no right operand, so error C at its
					// index.
					if (pointer == expresion.length() - 1) {
						res = "C" + String.valueOf(pointer); // nothing more to process
						return res;
					}

					start = pointer + 1;
					pointer = start;
				} else {
					start = pointer;
				}

				// A non-empty result is an error code and is returned unchanged, and the tokens
				// built so far are dropped.
				res = unaryOperator();

				if (!res.equals("")) {

					return res;
				}

			}

			// Apply operators to found numbers respecting operators precedence
			// First the polar operator (single angle quote)

			if (nodos.size() == 1) {

				// A single token needs no passes. In real mode a complex token reads as NaN and a
				// fraction is divided out; in symbolic mode simplyfy reduces it and a ? marks it.
				if (!realmode) {
					res = "?" + simplyfy(nodos.get(0));
				} else {

					if (nodos.get(0).startsWith("C")) {
						res = "NaN";
					} else if (nodos.get(0).startsWith("F")) {
						res = String.valueOf(fraction1(nodos.get(0)) / fraction2(nodos.get(0)));
					} else {
						res = nodos.get(0).substring(1);
					}
				}

				return res;

			}

			while (nodos.size() > 1) {

				// Polar operator, leftmost first. A unary minus on the angle is folded first
				// because the unary pass comes later: in 2‹-30, N30 becomes N-30.0 before the pair
				// is combined.
				pos1 = nodos.indexOf("O" + "\u2039");
				if (pos1 == -1)
					break;

				index = pos1;

				operador = nodos.get(index).substring(1);

				node1 = nodos.get(index - 1);

				node2 = nodos.get(index + 1);

				if (node2.equals("O-")) {
					index2 = index + 1;
					operador2 = nodos.get(index2).substring(1);
					node1n2 = nodos.get(index2 + 1);
					nodeo2 = "N0";

					if (realmode) {
						nodeo2 = operar1(node1n2, nodeo2, operador2);
					} else {
						nodeo2 = operar2(node1n2, nodeo2, operador2);
					}

					nodos.set(index2, nodeo2);
					nodos.remove(index2 + 1);
					node2 = nodos.get(index + 1);
				}

				if (realmode) {
					res = operar1(node1, node2, operador);
				} else {
					res = operar2(node1, node2, operador);
				}

				// The result replaces the left operand, and two removals at the same index delete
				// the operator and the right operand, so the list shrinks by two.
				nodos.set(index - 1, res);

				nodos.remove(index);

				nodos.remove(index);

			}

			// Then factorial

			while (nodos.size() > 1) {

				// Factorial is postfix: only the left operand is used, N0 fills the unused slot,
				// and one token is removed.
				pos1 = nodos.indexOf("O" + "!");
				if (pos1 == -1)
					break;

				index = pos1;

				operador = nodos.get(index).substring(1);

				node1 = nodos.get(index - 1);

				node2 = "N0";

				if (realmode) {
					res = operar1(node1, node2, operador);
				} else {
					res = operar2(node1, node2, operador);
				}

				nodos.set(index - 1, res);

				nodos.remove(index);

			}

			// Then power and n-root

			while (nodos.size() > 1) {

				// The rightmost power or root is taken first, so exponents group to the right:
				// 2^3^2 is 2^9, giving 512.
				pos1 = nodos.lastIndexOf("O" + "^");
				pos2 = nodos.lastIndexOf("O" + "\u207f");

				if ((pos1 == -1) && (pos2 == -1)) {
					break;

				} else if ((pos1 == -1) && (pos2 != -1)) {
					index = pos2;
				} else if ((pos1 != -1) && (pos2 == -1)) {
					index = pos1;
				} else if ((pos1 != -1) && (pos2 != -1)) {
					if (pos1 < pos2) {
						index = pos2;
					} else {
						index = pos1;
					}
				}

				operador = nodos.get(index).substring(1);

				node1 = nodos.get(index - 1);

				node2 = nodos.get(index + 1);

				// The same sign folding as in the polar pass, so in 2^-1 the exponent is -1.
				if (node2.equals("O-")) {
					index2 = index + 1;
					operador2 = nodos.get(index2).substring(1);
					node1n2 = nodos.get(index2 + 1);
					nodeo2 = "N0";

					if (realmode) {
						nodeo2 = operar1(node1n2, nodeo2, operador2);
					} else {
						nodeo2 = operar2(node1n2, nodeo2, operador2);
					}

					nodos.set(index2, nodeo2);
					nodos.remove(index2 + 1);
					node2 = nodos.get(index + 1);
				}

				if (realmode) {
					res = operar1(node1, node2, operador);
				} else {
					res = operar2(node1, node2, operador);
				}

				nodos.set(index - 1, res);

				nodos.remove(index);

				nodos.remove(index);
			}

			// Then unitary minus

			while (nodos.size() > 1) {

				// Remaining unary minus signs, leftmost first. The operand lies to the right, so
				// the result replaces the O- token itself.
				pos1 = nodos.indexOf("O" + "-");
				if (pos1 == -1)
					break;

				index = pos1;
				operador = nodos.get(index).substring(1);
				node1 = nodos.get(index + 1);

				node2 = "N0";

				if (realmode) {
					res = operar1(node1, node2, operador);
				} else {
					res = operar2(node1, node2, operador);
				}

				nodos.set(index, res);

				nodos.remove(index + 1);
			}

			// Then multiplications and divisions

			while (nodos.size() > 1) {

				// Multiply and divide share a level and the leftmost goes first: 8/2*2 is (8/2)*2
				// = 8.
				pos1 = nodos.indexOf("O" + "*");
				pos2 = nodos.indexOf("O" + "/");

				if ((pos1 == -1) && (pos2 == -1)) {
					break;

				} else if ((pos1 == -1) && (pos2 != -1)) {
					index = pos2;
				} else if ((pos1 != -1) && (pos2 == -1)) {
					index = pos1;
				} else if ((pos1 != -1) && (pos2 != -1)) {
					if (pos1 < pos2) {
						index = pos1;
					} else {
						index = pos2;
					}
				}

				operador = nodos.get(index).substring(1);

				node1 = nodos.get(index - 1);

				node2 = nodos.get(index + 1);

				if (realmode) {
					res = operar1(node1, node2, operador);
				} else {
					res = operar2(node1, node2, operador);
				}

				nodos.set(index - 1, res);

				nodos.remove(index);

				nodos.remove(index);
			}

			// Then the sums

			while (nodos.size() > 1) {

				// Add and subtract, leftmost first: 5 − 2 + 1 gives 4.
				pos1 = nodos.indexOf("O+");
				pos2 = nodos.indexOf("O\u2212");

				if ((pos1 == -1) && (pos2 == -1)) {
					break;

				} else if ((pos1 == -1) && (pos2 != -1)) {
					index = pos2;
				} else if ((pos1 != -1) && (pos2 == -1)) {
					index = pos1;
				} else if ((pos1 != -1) && (pos2 != -1)) {
					if (pos1 < pos2) {
						index = pos1;
					} else {
						index = pos2;
					}
				}

				operador = nodos.get(index).substring(1);

				node1 = nodos.get(index - 1);

				node2 = nodos.get(index + 1);

				if (realmode) {
					res = operar1(node1, node2, operador);
				} else {
					res = operar2(node1, node2, operador);
				}

				nodos.set(index - 1, res);

				nodos.remove(index);

				nodos.remove(index);
			}

		
			// Then relationals

			while (nodos.size() > 1) {

				// Among the six relationals the rightmost is taken first, so 1<2=1 computes 2=1 as
				// 0 and then 1<0 as 0. They always go through operar1, so in symbolic mode a
				// comparison gives a plain 1 or 0.
				pos1 = nodos.lastIndexOf("O" + "=");
				pos2 = nodos.lastIndexOf("O" + "<");
				pos3 = nodos.lastIndexOf("O" + ">");
				pos4 = nodos.lastIndexOf("O" + "L"); // <=
				pos5 = nodos.lastIndexOf("O" + "G"); // >=
				pos6 = nodos.lastIndexOf("O" + "N"); // <>

				maxpos = Math.max(Math.max(pos1, pos2), pos3);
				maxpos = Math.max(maxpos, pos4);
				maxpos = Math.max(maxpos, pos5);
				maxpos = Math.max(maxpos, pos6);

				if (maxpos == -1) {
					break;
				}

				index = maxpos;

				operador = nodos.get(index).substring(1);

				node1 = nodos.get(index - 1);

				node2 = nodos.get(index + 1);

				res = operar1(node1, node2, operador);

				nodos.set(index - 1, res);

				nodos.remove(index);

				nodos.remove(index);
		
			}
			
			// Then logical AND

			while (nodos.size() > 1) {

				// AND and OR also go through operar1 and take only 0 or 1 operands; all AND
				// operators are reduced before any OR, which gives AND the higher precedence.
				pos1 = nodos.indexOf("O" + "&");

				if (pos1 == -1) {
					break;
				}

				index = pos1;

				operador = nodos.get(index).substring(1);

				node1 = nodos.get(index - 1);

				node2 = nodos.get(index + 1);

				res = operar1(node1, node2, operador);

				nodos.set(index - 1, res);

				nodos.remove(index);

				nodos.remove(index);
		
			}
			
			// and finally logical OR

			while (nodos.size() > 1) {

				pos1 = nodos.indexOf("O" + "|");

				if (pos1 == -1) {
					break;
				}

				index = pos1;

				operador = nodos.get(index).substring(1);

				node1 = nodos.get(index - 1);

				node2 = nodos.get(index + 1);

				res = operar1(node1, node2, operador);

				nodos.set(index - 1, res);

				nodos.remove(index);

				nodos.remove(index);
		
			}
			
			// Finished

			if (!realmode) {
				// Symbolic results keep the ? prefix so that unaryOperator, conv2real and
				// conv2complex know the payload is still tagged.
				res = "?" + simplyfy(nodos.get(0));
			} else {
				res = nodos.get(0).substring(1);
			}

			return res;
		}

		return res;

	}

	private String operar1(String node1, String node2, String operador) {
		// node1, node2 are substrings like "Nxxxx", "Fxxxx/yyyy" or "Cr,i";
		// operador is a single operator symbol. Complex operands give NaN.

		double valor1; // numeric values
		double valor2;
		double frac1; // numerator
		double frac2; // denominator
		String result;
		char type1;
		char type2;

		// Fractions are divided out to a double and complex operands become NaN, so any complex
		// value makes a real-mode result NaN.
		type1 = node1.charAt(0);
		type2 = node2.charAt(0);

		// *********** Numeric mode calculation
		if (type1 == 'F') {
			frac1 = fraction1(node1);
			frac2 = fraction2(node1);
			valor1 = frac1 / frac2;

		} else if (type1 == 'C') {
			valor1 = Double.NaN;
		} else {
			valor1 = Double.valueOf(node1.substring(1));
		}

		if (type2 == 'F') {
			frac1 = fraction1(node2);
			frac2 = fraction2(node2);
			valor2 = frac1 / frac2;

		} else if (type2 == 'C') {
			valor2 = Double.NaN;
		} else {
			valor2 = Double.valueOf(node2.substring(1));
		}

		// Operate
		if (operador.equals("^")) {
			// 0^0 is given as NaN here, while Math.pow would return 1.
			if (valor1 == 0 && valor2 == 0) {
				valor1 = Double.NaN;
			} else {
				valor1 = Math.pow(valor1, valor2);
			}

		} else if (operador.equals("\u207f")) {
			// For the n-th root the left operand is the index and the right one the radicand: 3ⁿ√8
			// is pow(8, 1/3) = 2.
			valor1 = Math.pow(valor2, 1 / valor1);

		} else if (operador.equals("*")) {
			valor1 = valor1 * valor2;

		} else if (operador.equals("/")) {
			valor1 = valor1 / valor2;

		} else if (operador.equals("+")) {
			valor1 = valor1 + valor2;

		} else if (operador.equals("\u2212")) {
			valor1 = valor1 - valor2;

		} else if (operador.equals("\u2039")) {
			valor1 = Double.NaN;

		} else if (operador.equals("=")) {
			// Comparisons are exact double comparisons that give 1 or 0.
			if (valor1 == valor2) {
				valor1 = 1;
			} else {
				valor1 = 0;
			}

		} else if (operador.equals("<")) {
			if (valor1 < valor2) {
				valor1 = 1;
			} else {
				valor1 = 0;
			}

		} else if (operador.equals(">")) {
			if (valor1 > valor2) {
				valor1 = 1;
			} else {
				valor1 = 0;
			}

		} else if (operador.equals("L")) {
			if (valor1 <= valor2) {
				valor1 = 1;
			} else {
				valor1 = 0;
			}

		} else if (operador.equals("G")) {
			if (valor1 >= valor2) {
				valor1 = 1;
			} else {
				valor1 = 0;
			}

		} else if (operador.equals("N")) {
			if (valor1 != valor2) {
				valor1 = 1;
			} else {
				valor1 = 0;
			}

		} else if (operador.equals("&")) {
			// Logical operands must be exactly 0 or 1, otherwise NaN: 1&1 is 1, 2&1 is NaN. OR
			// adds and caps 2 at 1.
			if ((valor1 != 1 && valor1 != 0) || (valor2 != 1 && valor2 != 0)) {
				valor1 =  Double.NaN;
			} else {
				valor1 = valor1 * valor2;
			}

		
		} else if (operador.equals("|")) {
			if ((valor1 != 1 && valor1 != 0) || (valor2 != 1 && valor2 != 0)) {
				valor1 =  Double.NaN;
			} else {
					valor1 = valor1 + valor2;
					if (valor1 == 2) {
						valor1 = 1;
					}
				}
			
		} else if (operador.equals("-")) {
			// Unary minus and factorial use only valor1; FuncList.factorial returns a string that
			// is parsed back into a double.
			valor1 = -valor1;

		} else if (operador.equals("!")) {
			valor1 = Double.valueOf(FuncList.factorial(valor1));

		} 

		// The result always carries the N tag, which is why the relational and logical passes can
		// call operar1 in symbolic mode too.
		result = "N" + String.valueOf(valor1);

		return result;
	}

	/**
	 * Reads the token at start and leaves pointer after it. Mode 1 expects one operand and mode 2
	 * a comma pair; specialarg is passed on to subexpr to keep some arguments unevaluated.
	 */
	private String AnalizaNumero(int mode, int specialarg) { 
		// Returns the value or an error code (letter followed by position)

		char caracter;
		String res = "";

		caracter = expresion.charAt(start);

		if (caracter == '\u03c0') { // greek pi
			pointer++; // just one character
			res = String.valueOf(Math.PI);
			return res;
		} else if (caracter == '\u0117') { // Euler's e
			pointer++;
			res = String.valueOf(Math.E);
			return res;
		} else if (caracter == '\u012b') { // imaginary unit
			pointer++;
			// Symbolic mode returns the imaginary unit pre-tagged as ?C0,1; real mode has no
			// complex numbers, so NaN.
			if (!realmode) {
				res = "?C0,1";
			} else {
				res = "NaN";
			}
			return res;
		
			// **** Variables, formulas, functions, constants, units, programs and arrays

		} else if (((Character.isLetter(caracter) && (caracter != '\u207f')) || caracter == '\u221a') || (caracter == '_') || caracter == '@') {
			String nombre;
			String classlabel;

			if (caracter != '\u221a') {  // not sqrt

				nombre = "";
				classlabel = "V";
				pointer = start;

				while (pointer <= expresion.length() - 1) { // scan over symbol (function name or variable)

					caracter = expresion.charAt(pointer);

					// A name may hold letters, digits, spaces, @, _, # and ►. π, ė, ī and
					// superscript n end it although they are letters, so rπ reads r and then π.
					if ((!(Character.isLetterOrDigit(caracter)) && caracter != ' ' && caracter != '@' && caracter != '_'
							&& caracter != '#' && caracter != '\u25BA') || (caracter == '\u207f') || (caracter == '\u03c0') || (caracter == '\u0117') || (caracter == '\u012b')) {
						// The character that ends the name sets its class: [ for an array, ( for a
						// function, a quote for a derivative; any other ends it as V, or as C if
						// it held #.
						if (!((caracter == '\'') || (caracter == '(') || (caracter == '['))) {

							break;
						} else {

							// *** Array, function with arguments in parenthesis or derivative

							if (caracter == '[') {
								classlabel = "M";
							} else if (caracter == '(') {
								classlabel = "F";
							} else {
								pointer++; // skip the single quote
								classlabel = "D"; // derivative
							}
							break;
						}

					}

					nombre = nombre + caracter;

					// A # anywhere in the name marks a constant, unless a ( after it makes it a
					// function call.
					if (caracter == '#') {
						classlabel = "C";
					}

					pointer++;

				}

			} else { // means it is square root

				nombre = Character.toString(caracter);
				pointer = start + 1;
				classlabel = "F";
			}

			// Spaces gathered inside the name are trimmed, so sin (x) finds sin.
			nombre = nombre.trim();

			// ** Variable or formula activation

			if (classlabel == "V") { 
				// is not function nor constant

				if (Character.isLetter(nombre.charAt(0))) {

					// Variables are matched in lower case, and local lists are searched before the
					// global variable list.
					String namevar = nombre.toLowerCase(Locale.US);

					if (listaLoc2.searchLocal(namevar)) {
						res = listaLoc2.valueLocal();
						return res;
					}

					if (listaLoc.searchLocal(namevar)) {
						res = listaLoc.valueLocal();
						return res;
					} 

					if (listaV.searchVar(namevar)) { 
						// Found a variable

						res = varValue(namevar);
						return res;

					} else { // Not a known variable

						// An unknown name is still recorded in nvars, so the caller learns each
						// name the expression uses.
						if (nvars.indexOf(namevar) == -1) {
							nvars.add(namevar);
						}

						if (main && namevar.equals("x")) {
							mcount.add("x");
						}

						// In formula mode a valid unknown name counts as 0 and an invalid one
						// gives V; outside formula mode any unknown name gives N.
						if (formula) {
							if (validName(namevar)) {
								return "0";
							}
							res = "V" + String.valueOf(pointer); // invalid variable name
							return res;

						} else {
							res = "N" + String.valueOf(pointer);  // unknown variable
							return res;
						}
					}

				} else { // not a letter

					// Units start with _. A name holding ► converts between two units, and
					// unitValues divides the first value by the second.
					if ((nombre.startsWith("_"))) {
						if (listaF.searchUnits(nombre)) {
							if (nombre.contains("\u25BA")) {
								res = unitValues();
							} else {
								res = unitValue(1);
							}

						} else {
							res = "M" + String.valueOf(pointer); // no unit found
						}
						return res;
					} else { // formula name
						// The only other start that reaches here is @, a formula name, looked up
						// in the variable list with its @.
						if (listaV.searchVar(nombre.toLowerCase(Locale.US))) {
							res = formulaValue(); // call formula
						} else {
							res = "f" + String.valueOf(pointer); // no formula found
						}
						return res;
					}

				} // end of is_not_letter

			} // end of is_V

			else if (classlabel == "C") { // it's a constant

				// A name with # is searched as a constant and expanded by consValue; not found
				// gives c.
				if (listaF.searchFun(nombre, false)) { // Yes it is a known constant

					res = consValue();

				} else { // not a constant

					res = "c" + String.valueOf(pointer);  //Error
				}

				return res;

			} // End of is_Constant

			else if ((classlabel == "F") || (classlabel == "D")) {   
				// should be a function or formula or program

				if (listaF.searchFun(nombre, true)) { // Yes it is a known function/formula
					res = funValue(classlabel, nombre);
					return res;

				} else { // not a function

					// An unknown function name runs a stored program only when runFun is set and
					// MCalc.checkProgram finds it; otherwise error n.
					if (MCalc.checkProgram(context, nombre, 1) && runFun) { // check if pgm exists	

						// It's a defined program

						source = new ArrayList<String>();
						boolean error[] = new boolean[2];

						if (MCalc.loadProgram(nombre, source, context, error, 1) >= 0) {

							pcounter = 0;
							scounter = 0;

							// error[1] set by loadProgram aborts with code ι at the current
							// position.
							if (error[1]) {
								res = "\u03B9" + String.valueOf(pointer);
								return res;
							}

							// A program call needs an argument after its name; at the end of the
							// text the code is A.
							if (pointer == expresion.length()) {
								res = "A" + String.valueOf(pointer);
								return res;
							}

							start = pointer;

							// Obtain and recursive calculate the argument of program 

							res = AnalizaNumero(1, 0); 

							// The argument is evaluated before compiling; if it is an error code,
							// that code is returned and the program does not run.
							if (!(Character.isLetter(res.charAt(0))) || res.equals("Infinity") || res.equals("NaN")) {

								Compile compila = new Compile(source, nombre);

								// The compiled lines replace the loaded ones before RunFunction
								// walks them, and a compile error gives T.
								errorcode = compila.TestAndGo(); // source is verified

								source = compila.source; // modified with labels location
								sourceLines = compila.sourceLines;
								lcounter = compila.lcounter;

								if (errorcode != ' ') {
									res = "T" + String.valueOf(pointer);
									return res;  
								}

								// Pass a LOCAL variable = function_argument ("X")
								
								listaL = new ListLocals();
								listaL2 = new ListLocals();
								// A fresh local pair holds only x, set to the argument; both lists
								// are replaced again after the run, so no program local outlives
								// the call.
								listaL.newLocal("x");
								listaL.setLocal("x", res);
								
								// Run program
						
								pgmerror = ' ';
								// RunFunction returns the value of the program's return line, or
								// NaN if it ends without one; a run error is reported as Y.
								res = RunFunction();

								errorcode = pgmerror;
								
								// Clear locals
								
								listaL = new ListLocals();
								listaL2 = new ListLocals();

								if (errorcode != ' ') {
									res = "Y" + String.valueOf(pointer);
									return res;
								}

							} 
							return res;	
							
							
						} else { // no such program
							res = "S" + String.valueOf(pointer);
							return res;
						}
						

					} else { // neither function or nor program
						res = "n" + String.valueOf(pointer);  //  Error
						return res;
					}

				}		
			} // end of isFunction - isProgram

			
			
			// Special case of M[...] -> vector or matrix

			else if (classlabel == "M") {
				
				
				 // substitute a local vector
				
				if (listaLoc2.searchVector(nombre)) {
					// Local vectors are checked before the fixed global names, listaLoc2 first.
					vecmode = true;
					res = vecValueLocal(nombre,listaLoc2);	
				} else if (listaLoc.searchVector(nombre)) {
					vecmode = true;
					res = vecValueLocal(nombre,listaLoc);	
				} 
				
				else if (!nombre.equalsIgnoreCase("a") && !nombre.equalsIgnoreCase("b") && !nombre.equalsIgnoreCase("c") && !nombre.equalsIgnoreCase("x")) {
					// Only a, b, c and x index matrices and only u, v and w index vectors, in
					// either case; any other name before [ gives m.
					if (!nombre.equalsIgnoreCase("u") && !nombre.equalsIgnoreCase("v") && !nombre.equalsIgnoreCase("w")) {
						// not a vector nor a matrix
						res = "m" + String.valueOf(pointer);
						return res;	
					} else { // is vector
						vecmode = true;
						res = vecValue(nombre);						
					}
				} else { // is matrix
						// The flag lets the [ that follows pass the check below when matValue or
						// vecValue reads the indexes.
						matmode = true;
						res = matValue(nombre);
					}
				
				return res;

			}

		}

		// *** No function, no variable, no constant
		// Detects if there is a number or expression between parenthesis

		if (Character.isDigit(caracter) || caracter == '.' || caracter == '(' || caracter == '[') {

			// ( starts a grouped expression, and its value, or its error with an adjusted
			// position, is returned directly.
			if (caracter == '(') {

				res = subexpr(mode, specialarg, false);
				return res;

			} else if (caracter == '[' && matmode) {

				// The flag is cleared as its [ is consumed, so a later bare [ is an error again.
				matmode = false;

				res = subexpr(mode, specialarg, true);

			} else if (caracter == '[' && vecmode) {

				vecmode = false;

				res = subexpr(mode, specialarg, true);

			} else if (caracter == '[' && (!matmode && !vecmode)) {

				// A [ not right after a vector or matrix name is a C error.
				res = "C" + String.valueOf(pointer);	
				return res;
			
			} else {

				// Anything starting with a digit or a point is read as a literal by number.
				res = number(); // read digits
			}

		} else {

			res = "C" + String.valueOf(pointer); // unknown token

		}
		
		
		return res;

	}

	/**
	 * Must follow a successful listaV.searchVar for namevar, as in AnalizaNumero; valueVar takes
	 * no name. A value starting with F holds a formula and is refused here as V, since formulas
	 * are expanded only by formulaValue.
	 */
	String varValue(String namevar) {
		
		String valuevar = listaV.valueVar();
		String s;

		if (valuevar.startsWith("F")) {   // Avoids formulas

			s = "V" + String.valueOf(pointer);

		} else {
			s = listaV.valueVar();

			if (nvars.indexOf(namevar) == -1) {
				nvars.add(namevar);
			}

			if (main && namevar.equals("x")) {
				mcount.add("x");
			}

		}

		return s;

	}

	/**
	 * The text after the F tag is evaluated by a nested instance in this instance's mode, sharing
	 * all lists. A nested error keeps its letter but takes this instance's pointer, because its
	 * position refers to the formula text.
	 */
	String formulaValue() {
		String valuevar = listaV.valueVar();
		String s;

		if (valuevar.startsWith("F")) {

			if (main) {
				mcount.add("form");
			}

			forlevels++;

			// Past a depth of 25 the chain stops with L0, which ends a formula that refers to
			// itself.
			if (forlevels > 25) {
				s = "L0";
			} else {
				Evaluador evalua = new Evaluador(valuevar.substring(1), listaV, listaF, formula, forlevels, funlevels, context, listaLoc, listaLoc2, MCPL, runFun);
				
				if (!realmode) {
					s = evalua.Evalue2(nvars, mcount, false);
				} else {
					s = evalua.Evalue(nvars, mcount, false);
				}

				if ((Character.isLetter(s.charAt(0))) && !s.equals("Infinity") && !s.equals("NaN")) {
					s = s.substring(0, 1) + String.valueOf(pointer);
				}

			}

		} else {

			s = "V" + String.valueOf(pointer); 

		}

		return s;

	}

	/**
	 * Reads the entry found by the searchFun call in AnalizaNumero. A value starting with ! marks
	 * a formulated constant: its text from valueFun, after its first five characters, is evaluated
	 * like a formula. Any other constant value gives c.
	 */
	String consValue() {
		
		String s;
		String valuecons = listaF.valueFunFormula();

		if (valuecons.startsWith("!")) {
				String formulacons = listaF.valueFun("0", "0", listaF.indexF, true);
				forlevels++;

				if (forlevels > 25) {
					s = "L0";
				} else {
					Evaluador evalua = new Evaluador(formulacons.substring(5), listaV, listaF, formula, forlevels, funlevels, context, listaLoc, listaLoc2, MCPL, runFun);
					// Action
					if (!realmode) {
						s = evalua.Evalue2(nvars, mcount, false);
					} else {
						s = evalua.Evalue(nvars, mcount, false);
					}

					if ((Character.isLetter(s.charAt(0))) && !s.equals("Infinity") && !s.equals("NaN")) {
						s = s.substring(0, 1) + String.valueOf(pointer);
					}
				}
		} else {

			s = "c" + String.valueOf(pointer); // not a formulated constant

		}

		return s;

	}

	/**
	 * Evaluates the text listaF.valueUnit gives for part n (1 or 2 from unitValues) in real mode,
	 * whatever this instance's mode, with the same depth limit as formulas.
	 */
	String unitValue(int n) {
		String s;
		
		String unit = listaF.valueUnit(n);
		forlevels++;

		if (forlevels > 25) {
			s = "L0";
		} else {
			Evaluador evalua = new Evaluador(unit, listaV, listaF, formula, forlevels, funlevels, context, listaLoc, listaLoc2, MCPL, runFun);
			unit = evalua.Evalue(nvars, mcount, false);

			if ((Character.isLetter(unit.charAt(0))) && !unit.equals("Infinity") && !unit.equals("NaN")) {
				s = unit.substring(0, 1) + String.valueOf(pointer);
			} else {
				s = unit;
			}

		}
		return s;
	}

	String unitValues() { // two units joined by "►": first value divided by second

		String val1;
		String val2;
		double result;
		
		val1 = unitValue(1);
		// An error from either unit keeps its letter and takes this position; with unit values
		// 1000 and 1 the result is 1000.0.
		if ((Character.isLetter(val1.charAt(0))) && !val1.equals("Infinity") && !val1.equals("NaN")) {
			return val1.substring(0, 1) + String.valueOf(pointer);
		}

		val2 = unitValue(2);
		if ((Character.isLetter(val2.charAt(0))) && !val2.equals("Infinity") && !val2.equals("NaN")) {
			return val2.substring(0, 1) + String.valueOf(pointer);
		}

		result = Double.valueOf(val1) / Double.valueOf(val2);

		return String.valueOf(result);
	}

	String funValue(String classlabel, String nombre) {
		String numero;

		// Evaluates the argument(s) of a built-in or user defined function
		// and returns the function value or an error code

		if (listaF.valueFunFormula().startsWith("!")) { // Formulated constant found

			// A formulated constant written with an argument is not expanded, so error n.
			numero = "n" + String.valueOf(pointer); // Error: not expanded
			return numero;

		} else {

			if (pointer == expresion.length()) { // no argument
				numero = "A" + String.valueOf(pointer);
				return numero;
			}

			// indexF is saved before the argument is read, because evaluating the argument can run
			// further listaF lookups that move it.
			int indF = listaF.indexF;

			start = pointer;
			boolean dos = listaF.valueFunFormula().equals("2");

			// ********* Functions with only 1 argument

			if (!dos) {

				// det, norm, nrows and ncols take an array name: specialarg 1 makes subexpr return
				// the text unevaluated, so det(a) passes a, and the letter check below is skipped
				// for them.
				if (nombre.toLowerCase(Locale.US).equals("det") || nombre.toLowerCase(Locale.US).equals("norm") || nombre.toLowerCase(Locale.US)
						.equals("nrows") || nombre.toLowerCase(Locale.US).equals("ncols")) { // array argument
					numero = AnalizaNumero(1, 1);
				} else {
					numero = AnalizaNumero(1, 0);
				}

				if (!(nombre.toLowerCase(Locale.US).equals("det")) && !(nombre.toLowerCase(Locale.US).equals("norm")) && !(nombre.toLowerCase(Locale.US)
						.equals("nrows")) && !(nombre.toLowerCase(Locale.US).equals("ncols")) && ((Character.isLetter(numero.charAt(0))) && !numero.equals("Infinity") && !numero.equals("NaN"))) { // Not
					// solved argument
					return numero;
				}

				// The valueFun result is returned as it is unless it starts with ?UDF; then
				// udfValue evaluates the text after those four characters with the argument.
				String valor = listaF.valueFun(numero, "0", indF, realmode);

				if (valor.startsWith("?UDF")) { // user defined function

					numero = udfValue(valor, numero, classlabel, indF);
				} else {
					numero = valor;
				}

			} else { // 2 argument functions

				// Two-argument functions need parentheses; otherwise error a at this position.
				if (expresion.charAt(start) == '(') { // Parenthesis surrounding argument

					// TCNV and DOTP keep some arguments unevaluated

					if (nombre.toLowerCase(Locale.US).equals("tcnv")) {
						// specialarg 2 evaluates only the first argument of tcnv and specialarg 3
						// neither argument of dotp, so raw text reaches valueFun.
						numero = AnalizaNumero(2, 2);
					} else if (nombre.toLowerCase(Locale.US).equals("dotp")) {
						numero = AnalizaNumero(2, 3);
					} else {
						numero = AnalizaNumero(2, 0);
					}

					// arguments come back separated by ";"

					int pos = numero.indexOf(";");

					// The pair comes back as first;second. With no ; the result is an error code
					// from subexpr and is returned as it is.
					if (pos != -1) {

						String numero1 = numero.substring(0, pos);
						String numero2 = numero.substring(pos + 1);

						// If first argument is an error return it.
						// Not for DOTP where arguments are not evaluated

						if (!nombre.toLowerCase(Locale.US).equals("dotp") && (Character.isLetter(numero1.charAt(0))) && !numero1.equals("Infinity") && !numero1
								.equals("NaN")) {
							numero = numero1;
						} else if (!nombre.toLowerCase(Locale.US).equals("tcnv") && !nombre.toLowerCase(Locale.US).equals("dotp") && (Character
																																																												.isLetter(numero2.charAt(0))) && !numero2.equals("Infinity") && !numero2
								.equals("NaN")) {
						// If second one is an error return it
							numero = numero2;
						} else {

							numero = listaF.valueFun(numero1, numero2, indF, realmode);
						}

					}
				} // end of if (expresion.charAt(start) == '(') {
				else {
					numero = "a" + String.valueOf(pointer);
					return numero;
				}

			} // end of if (!dos)

		} // end of choice formula

		return numero;
	}

	/**
	 * The argument is bound through virtualx, the body is evaluated by a nested instance, and
	 * restorex runs right after, before any result check. A derivative call (class D) always
	 * evaluates in real mode and then hands the value to derivative.
	 */
	String udfValue(String valor, String numero, String classlabel, int indF) {
		String s;

		if (main) {
			mcount.add("udf");
		}

		funlevels++;

		// More than 25 nested user-function calls give R0.
		if (funlevels > 25) {
			s = "R0";
		} else {

			virtualx varx = new virtualx(listaV, numero);

			Evaluador evalua = new Evaluador(valor.substring(4), listaV, listaF, formula, forlevels, funlevels, context, listaLoc, listaLoc2, MCPL, runFun);
			String valuedef;

			if (realmode || (classlabel == "D")) {
				valuedef = evalua.Evalue(nvars, mcount, false);
			} else {
				valuedef = evalua.Evalue2(nvars, mcount, false);
			}

			varx.restorex();

			if ((Character.isLetter(valuedef.charAt(0))) && !valuedef.equals("Infinity") && !valuedef.equals("NaN")) {
				s = valuedef.substring(0, 1) + String.valueOf(pointer);
			} else if (classlabel == "D") {
				s = derivative(valuedef, conv2real(numero), indF);
			} else {
				s = valuedef;
			}
		}

		return s;
	}

	String derivative(String valuedef, double x, int indF) {

		// Forward difference derivative with a step relative to the argument

		double etha = Math.sqrt(2.2e-16);
		// h is sqrt(2.2e-16), about 1.48e-8, times x, or times 1e-5 when |x| is 1e-5 or less; for
		// x = 2, h is about 2.97e-8. A negative x gives a negative h.
		double h;
		if (Math.abs(x) > 1e-5) {
			h = etha * x;
		} else {
			h = etha * 1e-5;
		}
		String x1 = String.valueOf(x + h);

		// Evaluate function at [x+h]

		String valuedef2 = listaF.valueFun(x1, "0", indF, true);

		// The body is fetched again from valueFun at x+h and evaluated in real mode with virtualx
		// bound to x+h.
		virtualx varx = new virtualx(listaV, x1);

		Evaluador evalua = new Evaluador(valuedef2.substring(4), listaV, listaF, formula, forlevels, funlevels, context, listaLoc, listaLoc2, MCPL, runFun);
		valuedef2 = evalua.Evalue(nvars, mcount, false);

		varx.restorex();

		// The difference quotient (f(x+h) − f(x)) / h; both values must be plain numbers here.
		return String.valueOf((Double.valueOf(valuedef2) - Double.valueOf(valuedef)) / h);

	}

	/**
	 * The index list must follow the name; AnalizaNumero sees [ with vecmode set and evaluates its
	 * contents through subexpr.
	 */
	String vecValue(String nombre) { 
		// Vector element read or assignment

		String numero;
		String valorVec;

		if (pointer == expresion.length()) {
			numero = "A" + String.valueOf(pointer); // no arguments!
			return numero;
		}

		start = pointer;

		numero = AnalizaNumero(1, 0);

		if ((!(Character.isLetter(numero.charAt(0))) || numero.equals("Infinity") || numero.equals("NaN"))) {

			// Under Evalue3 the element is written with assign2mat (flag false); otherwise it is
			// read. An error letter from valueVec gets this position added.
			if (assignarray) {
				valorVec = listaF.valueVec(numero, nombre, realmode, false, assign2mat);

			} else {
				valorVec = listaF.valueVec(numero, nombre, realmode, true, "0");
			}

			if ((Character.isLetter(valorVec.charAt(0))) && !valorVec.equals("Infinity") && !valorVec.equals("NaN")) {
				numero = valorVec + String.valueOf(pointer);
			} else {
				numero = valorVec;
			}

		}

		return numero;
	}

	/**
	 * Same as vecValue, but the element is in the given local list and is read or written through
	 * setgetVector; the parameter hides the field of the same name.
	 */
	String vecValueLocal(String nombre,ListLocals listaLoc) { 
		// Local vector element read or assignment

		String numero;
		String valorVec;

		if (pointer == expresion.length()) {
			numero = "A" + String.valueOf(pointer); // no arguments!
			return numero;
		}

		start = pointer;

		numero = AnalizaNumero(1, 0);

		if ((!(Character.isLetter(numero.charAt(0))) || numero.equals("Infinity") || numero.equals("NaN"))) {

			if (assignarray) {
				valorVec = listaLoc.setgetVector(numero, nombre, realmode, false, assign2mat);

			} else {
				valorVec = listaLoc.setgetVector(numero, nombre, realmode, true, "0");
			}

			if ((Character.isLetter(valorVec.charAt(0))) && !valorVec.equals("Infinity") && !valorVec.equals("NaN")) {
				numero = valorVec + String.valueOf(pointer);
			} else {
				numero = valorVec;
			}

		}

		return numero;
	}
	
	String matValue(String nombre) {
		// Matrix element read or assignment; both indexes are evaluated by subexpr

		String numero;
		String valorMat;
		String numero1;
		String numero2;
		int pos;

		if (pointer == expresion.length()) {
			numero = "A" + String.valueOf(pointer); // No arguments!
			return numero;
		}

		start = pointer;

		// Mode 2 makes subexpr split the bracket at its comma and return row;column. An index
		// error is returned before the store is touched, the first index checked first.
		numero = AnalizaNumero(2,0);

		pos = numero.indexOf(";");

		if (pos != -1) {

			numero1 = numero.substring(0, pos);
			numero2 = numero.substring(pos+1);

			if ((Character.isLetter(numero1.charAt(0))) && !numero1.equals("Infinity") && !numero1.equals("NaN")) {
				return numero1;
			} else if ((Character.isLetter(numero2.charAt(0))) && !numero2.equals("Infinity") && !numero2.equals("NaN")) {
				return numero2;
			} else {
				if (assignarray) {
					valorMat = listaF.valueMat(numero1,numero2,nombre, realmode, false, assign2mat);
				} else {
					valorMat = listaF.valueMat(numero1,numero2,nombre, realmode, true, "0");
				}

				if ((Character.isLetter(valorMat.charAt(0))) && !valorMat.equals("Infinity") && !valorMat.equals("NaN")) {
					return valorMat + String.valueOf(pointer);
				} else {
					return valorMat;
				}
			}
		}

		return numero;
	}

	/**
	 * start must be on the opening bracket; matrix chooses square brackets as the kind to match.
	 * Returns a value, an a;b pair, raw text or an error code whose position refers to expresion,
	 * and leaves pointer after the closing bracket.
	 */
	String subexpr(int mode, int specialarg, boolean matrix) {
		String numero;
		int pos;
		int levels;
		int others;
		String subexprsource;

		// Detects if there is a well formed expression into a f(), m[] or [ ]

		levels = 1;
		others = 0; // depth of the other bracket kind, whose commas do not split
		pos = -1;
		subexprsource = "";
		pointer = start + 1; //inside parenthesis

		while (pointer <= expresion.length() - 1) {

			char caracter;

			caracter = expresion.charAt(pointer);

			// The other bracket kind is counted so that its commas do not split: in (a[1,2],3)
			// only the last comma does.
			if (caracter == (matrix ? '(' : '[')) {
				others++;
			} else if (caracter == (matrix ? ')' : ']')) {
				others--;
			}

			// Matrix mode
			if ((caracter == ')' && !matrix) || (caracter == ']' && matrix)) {
				levels--; // closing

			} else if ((caracter == '(' && !matrix) || (caracter == '[' && matrix)) {
				levels++; // opening

			} else if ((caracter == ',') && (levels == 1) && (others == 0) && mode == 2) {

				// Every comma at level 1 outside the other bracket kind overwrites pos, so the
				// last one splits the arguments: "(1,2,3)" gives "1,2" and "3". pos is an index
				// into subexprsource: for "(2,3)" at start 0 the comma is at 2, so pos = 1.
				pos = pointer - start - 1; // indicates beginning of second arguments inside subexprsource

			}

			// Stops on the bracket that closes the one at start; that bracket is not copied.
			if (levels <= 0) {
				break; // exits, we have the full source 
			}

			subexprsource += caracter;
			pointer++;
		}

		// With no matching bracket the error is i for [ or B for (, at the opening bracket.
		if (levels > 0) {
			if (matrix) {
				subexprsource = "i" + String.valueOf(start);
			} else {
				subexprsource = "B" + String.valueOf(start);
			}
		}

		else { // Closed subexpression

			// Only spaces inside gives P.
			if (subexprsource.trim().length() == 0) {
				subexprsource = "P" + String.valueOf(pointer);

			} else { 
				// Evaluate the found subexpression

				pointer++;

				// pointer has already moved past the closing bracket, so the caller resumes after
				// it.
				if (mode == 1) {

					// In mode 1 any specialarg other than 0 leaves subexprsource as the raw inner
					// text.
					if (specialarg == 0) {

						Evaluador evalua = new Evaluador(subexprsource, listaV, listaF, formula, forlevels, funlevels, context, listaLoc, listaLoc2, MCPL, runFun);

						if (!realmode) {
							numero = evalua.Evalue2(nvars, mcount, main);
						} else {
							numero = evalua.Evalue(nvars, mcount, main);
						}

						if ((Character.isLetter(numero.charAt(0))) && !numero.equals("Infinity") && !numero.equals("NaN")) {
							// Nested positions count from the inner text, so start + 1 shifts them
							// back: with formula mode off, in 5*(1+q) the bracket is at 2 and the
							// nested N3 for unknown q becomes N6, the closing bracket.
							subexprsource = numero.substring(0, 1) + String.valueOf(start + 1 + Integer.parseInt(numero.substring(1)));
						} else {
							subexprsource = numero;
						}

					}

				} else { // Two arguments separated by comma; specialarg decides which ones are evaluated

					if (pos != -1) { // Has comma

						String subexprsource1 = subexprsource.substring(0, pos); // first argument
						String subexprsource2 = subexprsource.substring(pos + 1); // second argument

						// Empty argument
						if (subexprsource1.equals("") || subexprsource2.equals("")) {
							// An empty side of the comma gives K for brackets and b for
							// parentheses.
							if (matrix) {
								subexprsource = "K" + String.valueOf(pointer);
							} else {
								subexprsource = "b" + String.valueOf(pointer);
							}
							return subexprsource;
						}

						String numero1;
						String numero2;

						// specialarg below 3 evaluates the first argument and below 2 the second:
						// 0 both, 2 only the first, 3 neither.
						if (specialarg < 3) {
							Evaluador evalua = new Evaluador(subexprsource1, listaV, listaF, formula, forlevels, funlevels, context, listaLoc, listaLoc2, MCPL, runFun);

							if (!realmode) {
								numero1 = evalua.Evalue2(nvars, mcount, main);
							} else {
								numero1 = evalua.Evalue(nvars, mcount, main);
							}
							if ((Character.isLetter(numero1.charAt(0))) && !numero1.equals("Infinity") && !numero1.equals("NaN")) {
								subexprsource = numero1.substring(0, 1) + String.valueOf(start + 1 + Integer.parseInt(numero1.substring(1)));
								return subexprsource;
							}
						} else {
							numero1 = subexprsource1;
						}

						if (specialarg < 2) {

							Evaluador evalua = new Evaluador(subexprsource2, listaV, listaF, formula, forlevels, funlevels, context, listaLoc, listaLoc2, MCPL, runFun);

							if (!realmode) {
								numero2 = evalua.Evalue2(nvars, mcount, main);
							} else {
								numero2 = evalua.Evalue(nvars, mcount, main);
							}
							if ((Character.isLetter(numero2.charAt(0))) && !numero2.equals("Infinity") && !numero2.equals("NaN")) { // + 2 skips the parenthesis and the comma
								// The second argument begins at start + 2 + the length of the
								// first, past the bracket and the comma.
								subexprsource = numero2.substring(0, 1) + String.valueOf(start + 2 + subexprsource1.length() + Integer
																																																.parseInt(numero2.substring(1)));
								return subexprsource;
								}
						} else {
							numero2 = subexprsource2;
						}

						// Evaluated values may be plain or ? tagged, and raw arguments are joined
						// as written.
						subexprsource = numero1 + ";" + numero2;

					} // end of pos != -1
					else {
						// A two-argument read with no top-level comma fails with K or b.
						if (matrix) {
							subexprsource = "K" + String.valueOf(pointer);
						} else {
							subexprsource = "b" + String.valueOf(pointer);
						}
					}
				} // end of mode=1

			} // end of subexpresion > 0

		}

		return subexprsource; // can be number or unresolvable
	}

	String number() { // Reads a decimal, sexagesimal, hex, binary or octal number

		char caracter;
		boolean punto;
		boolean exp;
		String numero;
		int comi;

		punto = false;
		exp = false;
		comi = 0;
		numero = "";
		boolean hexa=false;
		boolean bin=false;
		boolean octal=false;

		// Spaces are kept during the scan and rejected at the end if any remain inside the trimmed
		// text, so 1 2 is invalid but a trailing space is not.
		pointer = start;

		while (pointer <= expresion.length() - 1) {

			caracter = expresion.charAt(pointer);

			// In MCPL mode E and e are exponents; both they and Ê are mapped to the
			// exponent symbol ê.
			if (MCPL && (caracter == 'E' || caracter == 'e')) {
				caracter = '\u00ea';
			}

			if (caracter == '\u00ca') {
				caracter = '\u00ea'; // single exponent symbol

			}

			// Decimal digits are taken unless binary or octal was chosen; in hexadecimal they
			// still pass here.
			if (!bin && !octal && Character.isDigit(caracter)) {
				numero += caracter;
			} else if ((caracter == ' ')) { // checked later
				numero += caracter;
			} else if (bin && (caracter == '1' || caracter == '0')) {
				// In binary only 0 and 1 are kept; any other digit, letter, point, exponent, - or
				// quote is invalid I.
				numero += caracter;
			} else if (bin && (Character.isDigit(caracter) || Character.isLetter(caracter) || caracter == '.' || caracter == '\u00ea' || caracter ==
			'-' || caracter == '\'')) {
				return "I" + String.valueOf(pointer); // invalid
			} else if (octal && (caracter == '1' || caracter == '0' || caracter ==  '2' || caracter == '3'
					|| caracter == '4' || caracter == '5' || caracter == '6' || caracter == '7')) {
				numero += caracter;
			} else if (octal && (Character.isDigit(caracter) || Character.isLetter(caracter) || caracter == '.' || caracter == '\u00ea' || caracter ==
			'-' || caracter == '\'')) {
				return "I" + String.valueOf(pointer); // invalid
			} else if (hexa && (caracter == 'a' || caracter == 'b' || caracter == 'c' || caracter == 'd' ||
					caracter == 'e' || caracter == 'f')) {
				// Hexadecimal letters must be lower case; an upper case letter falls to the
				// invalid branch below.
				numero += caracter;
			} else if (hexa && (Character.isLetter(caracter) || caracter == '.' || caracter == '\u00ea' || caracter ==
					'-' || caracter == '\'')) {
				return "I" + String.valueOf(pointer); // invalid
			} else if (numero.equals("0") && caracter == 'x') {
				// A 0 followed by x, b or o switches base and drops the 0: 0x1f reads 1f in base
				// 16, which is 31.
				hexa = true;		
				numero = "";
			} else if (numero.equals("0") && caracter == 'b') {
				bin = true;
				numero = "";
			} else if (numero.equals("0") && caracter == 'o') {
				octal = true;
				numero = "";
			} else if ((caracter == '.') && (punto)) {
				return "I" + String.valueOf(pointer); // invalid
			} else if ((caracter == '\u00ea') && (!exp) && (comi == 0)) {
				// One exponent sign is allowed and is turned into E for Double parsing; none may
				// follow a quote mark.
				numero = numero + "E";
				exp = true;
			} else if ((caracter == '\u00ea') && (exp || comi > 0)) {
				return "I" + String.valueOf(pointer); // invalid
			} else if ((caracter == '.') && (!punto) && (exp)) {
				return "I" + String.valueOf(pointer); // invalid
			} else if ((caracter == '.') && (!punto)) {
				numero += caracter;
				punto = true;
			} else if ((caracter == '-') && (pointer == start)) { // the begin of
				// number
				numero += caracter;
			} else if ((caracter == '-') && (pointer != start) && (numero.endsWith("E"))) { // negative
				// exponent
				numero += caracter;
			} else if (!MCPL && (caracter == '-') && (pointer != start) && (!numero.endsWith("E"))) { // not
				// a
				// minus
				// sign
				return "I" + String.valueOf(pointer); // invalid
			} else if ((caracter == '\'') && (comi >= 2 || exp || punto || numero.endsWith("'"))) {
				// At most two quotes, no two in a row, and none after a point or exponent: 12'30
				// or 12'30'15.
				return "I" + String.valueOf(pointer); // invalid
			} else if ((caracter == '\'') && (comi < 2) && (!exp) && (!punto) && (!numero.endsWith("'"))) {
				comi++;
				numero = numero + caracter;
			} else {
				// The scan stops at any other character, which in MCPL includes a - that is
				// neither first nor after E, so Evalua reads it as binary minus; outside MCPL such
				// a - was rejected as invalid above.
				break;
			}
			pointer++;
		}

		if (    numero.equals(". ")
				|| numero.equals(".")
				|| numero.equals("-")
				|| numero.equals("-.")
				|| (numero.equals("") && (hexa || bin || octal))
				|| numero.trim().contains(" ")
				|| numero.endsWith("'")
				|| numero.endsWith("E")
				|| numero.endsWith("E-")
				|| numero.startsWith(".E")
				|| numero.startsWith("-.E")) {

			return "I" + String.valueOf(pointer); // invalid
		}

		numero = decnumber(numero.trim(), comi, hexa, bin, octal);

		return numero;
	}

	/**
	 * Converts the checked text: base-prefixed numbers become a signed 32-bit value, and numbers
	 * with quote marks become units plus minutes and seconds.
	 */
	String decnumber(String numero, int comi, boolean hexa, boolean bin, boolean octal) {
		String s;

		if (hexa || bin || octal) {
			long hexbin = 0;
			try {
				if (hexa) {
					hexbin = Long.valueOf(numero,16);
				} else {
					if (bin)
						hexbin = Long.valueOf(numero,2);
					else
						hexbin = Long.valueOf(numero,8);
				}
				
				
				// Values of 2^32 or more give s; 2^31 up to 2^32−1 wrap to negative, so 0xffffffff
				// gives -1 and 0x80000000 gives -2147483648.
				if (hexbin >= 4294967296L) { // greater than uInt32 
					return   "s" + String.valueOf(pointer);
				}

				if (hexbin > Integer.MAX_VALUE) { // greater than INT32 
					hexbin = hexbin-4294967296L;
				}
				
			} catch (NumberFormatException e) {
				// Digits that Long cannot parse, for example a value too large for a long, give t.
				return   "t" + String.valueOf(pointer);					
			}
					
			 // returns N-number
			return String.valueOf(hexbin);	
		} else {

			if (comi == 0) { // decimals

				s = numero;

			} else if (comi == 1) { // sexagesimal -> xxx'yy

				// One quote: 12'30 is 12 + 30/60 = 12.5; minutes of 60 or more are invalid.
				int p = numero.indexOf("'");

				double v1 = Double.valueOf(numero.substring(0, p)); // integer part
				double v2 = Double.valueOf(numero.substring(p + 1)) / 60; // minutes
				if (v2 >= 1) {
					return   "I" + String.valueOf(pointer); 
				}
				s = String.valueOf(v1 + v2); // complete number

			} else {
				// sexagesimal ddd'mm'ss -> (dd+mm/60+ss/3600) value

				int p = numero.indexOf("'");

				// Two quotes: 10'30'36 is 10 + 30/60 + 36/3600 = 10.51; minutes or seconds of 60
				// or more are invalid.
				double v1 = Double.valueOf(numero.substring(0, p)); // integer part
				String doss = numero.substring(p + 1);
				p = doss.indexOf("'");

				double v2 = Double.valueOf(doss.substring(0,p)) / 60;
				double v3 = Double.valueOf(doss.substring(p + 1)) / 3600;
				if (v2 >= 1 || v3 >= 1.0 / 60) {
					return   "I" + String.valueOf(pointer);
				}

				s = String.valueOf(v1 + v2 + v3);
			}

			return s;

		}
	}

	// *************** utilities ****************
	public static boolean validName(String asignacion) {

		// Up to 5 letters or digits, starting with a letter
		
		String varname = "";
		char caracter;

		// Empty or longer than five characters is rejected: x1 passes, abcdef fails.
		if (asignacion.equals("") || asignacion.length() > 5) {

			return false;
		}

		caracter = asignacion.charAt(0);

		if (!Character.isLetter(caracter)) {

			return false;
			
		}
			 
		for (int i = 0; i <= asignacion.length() - 1; i++) {

			caracter = asignacion.charAt(i);

			  varname = varname + caracter;

			if (!(Character.isLetterOrDigit(caracter))) {
				return false;
			}
			
		}

		// Avoid confusion with number interpretation of alphanumeric strings
		
		if (varname.contains("\u03C0") || varname.contains("\u0117") || varname.contains("\u012B") || varname.contains("\u00CA")
				|| varname.contains("\u207F") || varname.toLowerCase(Locale.US).equals("ans") || varname.toLowerCase(Locale.US).equals("ssize")) {

			// Names holding the π, ė, ī, Ê or superscript n signs are refused, as are ans and
			// ssize in any case.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Symbolic mode: results carry a ? before a tagged value such as ?F1/2, ?N3.0 or ?C0.0,1.0,
	 * which conv2real and conv2complex decode.
	 */
	public String Evalue2(ArrayList<String> vars,ArrayList<String> mcounter, boolean mn) {
		// Symbolic mode activation

		realmode = false;
		assignarray = false;
		nvars = vars;
		mcount = mcounter;
		main = mn;
		return Evalua();

	}

	/**
	 * Evaluates an array element target such as u[2] and writes assignvalue into that element
	 * instead of reading it; runs in symbolic mode.
	 */
	public String Evalue3(ArrayList<String> vars,ArrayList<String> mcounter, boolean mn, String assignvalue) {

		// Mode for assigning arrays
		
		assign2mat = assignvalue;
		realmode = false;
		assignarray = true;
		nvars = vars;
		mcount = mcounter;
		main = mn;
		return Evalua();

	}
	
	
	/**
	 * Symbolic arithmetic on tagged operands. Fractions stay exact while the integers involved
	 * pass frok, otherwise the result is a decimal N, and any C operand goes to operar3. Example:
	 * 1/3+1/6 builds F1.0/3.0 and F1.0/6.0 and adds them to F9.0/18.0, which simplyfy divides by
	 * FuncList.gcd.
	 */
	private String operar2(String node1, String node2, String operador) {
		double valor1 = 0;
		double valor2 = 0;
		double frac11 = 0;
		double frac12 = 0;
		double frac21 = 0;
		double frac22 = 0;

		double x, y;
		int angle;
		String result = "";
		char type1;
		char type2;
		boolean frok1 = true;
		boolean frok2 = true;
		Complex cvalor;


		angle = listaF.angle; // Angle mode 0 degrees, 2 grads, otherwise radians
		type1 = node1.charAt(0);
		type2 = node2.charAt(0);

		if (type1 != 'C' && type2 != 'C') {

			// N operands are tested with frok; fractions are split into numerator and denominator.
			if (type1 == 'N') {
				valor1 = Double.valueOf(node1.substring(1));
				frok1 = frok(valor1);
			} else {
				frac11 = fraction1(node1);
				frac12 = fraction2(node1);
			}

			if (type2 == 'N') {
				valor2 = Double.valueOf(node2.substring(1));
				frok2 = frok(valor2);
			} else {

				frac21 = fraction1(node2);
				frac22 = fraction2(node2);
			}

			// Operate
			if (operador.equals("*")) {

				if (type1 == 'N' && type2 == 'N') {

					result = String.valueOf(valor1 * valor2);
					result = "N" + result;

				} else if (type1 == 'F' && type2 == 'N' && frok2) {

					result = String.valueOf(frac11 * valor2) + "/" + String.valueOf(frac12);
					result = "F" + result;

				} else if ((type1 == 'F') && (type2 == 'N') && (!frok2)) {

					result = String.valueOf(((frac11 * valor2) / frac12));
					result = "N" + result;

				} else if (type1 == 'N' && type2 == 'F' && frok1) {

					result = String.valueOf(valor1 * frac21) + "/" + String.valueOf(frac22);
					result = "F" + result;

				} else if (type1 == 'N' && type2 == 'F' && !frok1) {

					result = String.valueOf((valor1 * frac21) / frac22);
					result = "N" + result;

				} else if (type1 == 'F' && type2 == 'F') {

					result = String.valueOf(frac11 * frac21) + "/" + String.valueOf(frac12 * frac22);
					result = "F" + result;

				}

			} else if (operador.equals("/")) {

				if (type1 == 'N' && type2 == 'N') {

					// Dividing two integers builds a fraction even when the divisor is 0: 1/0
					// gives F1.0/0.0, which simplyfy turns into NInfinity.
					if (frok1 && frok2) {

						result = String.valueOf(valor1) + "/" + String.valueOf(valor2);
						result = "F" + result;

					} else {

						result = String.valueOf(valor1 / valor2);
						result = "N" + result;

					}

				} else if (type1 == 'F' && type2 == 'N' && frok2) {

					result = String.valueOf(frac11) + "/" + String.valueOf(frac12 * valor2);
					result = "F" + result;

				} else if ((type1 == 'F') && (type2 == 'N') && (!frok2)) {

					result = String.valueOf((frac11 / (frac12 * valor2)));
					result = "N" + result;

				} else if (type1 == 'N' && type2 == 'F' && frok1) {

					result = String.valueOf(valor1 * frac22) + "/" + String.valueOf(frac21);
					result = "F" + result;

				} else if (type1 == 'N' && type2 == 'F' && !frok1) {

					result = String.valueOf((valor1 * frac22) / frac21);
					result = "N" + result;

				} else if (type1 == 'F' && type2 == 'F') {

					result = String.valueOf(frac11 * frac22) + "/" + String.valueOf(frac12 * frac21);
					result = "F" + result;

				}

			} else if (operador.equals("-")) {

				if (type1 == 'N') {
					result = String.valueOf(-valor1);
					result = "N" + result;

				} else if (type1 == 'F') {

					result = String.valueOf(-frac11) + "/" + String.valueOf(frac12);
					result = "F" + result;

				}
			} else if (operador.equals("!")) {

				if (type1 == 'N') {
					result = FuncList.factorial(valor1);				
					result = "N" + result;
				} else if (type1 == 'F') {
					result = FuncList.factorial(frac11/frac12);				
					result = "N" + result;	
				}

			} else if (operador.equals("+")) {

				if (type1 == 'N' && type2 == 'N') {

					result = String.valueOf(valor1 + valor2);
					result = "N" + result;

				} else if (type1 == 'F' && type2 == 'N' && frok2) {

					result = String.valueOf(frac11 + valor2 * frac12) + "/" + String.valueOf(frac12);
					result = "F" + result;

				} else if (type1 == 'F' && type2 == 'N' && !frok2) {

					result = String.valueOf(((frac11 + valor2 * frac12) / frac12));
					result = "N" + result;

				} else if (type1 == 'N' && type2 == 'F' && frok1) {

					result = String.valueOf(valor1 * frac22 + frac21) + "/" + String.valueOf(frac22);
					result = "F" + result;

				} else if (type1 == 'N' && type2 == 'F' && !frok1) {

					result = String.valueOf(((valor1 * frac22 + frac21) / frac22));
					result = "N" + result;

				} else if (type1 == 'F' && type2 == 'F') {

					result = String.valueOf(frac11 * frac22 + frac21 * frac12) + "/" + String.valueOf(frac12 * frac22);
					result = "F" + result;

				}

			} else if (operador.equals("\u2212")) {

				if (type1 == 'N' && type2 == 'N') {

					result = String.valueOf(valor1 - valor2);
					result = "N" + result;

				} else if (type1 == 'F' && type2 == 'N' && frok2) {

					result = String.valueOf(frac11 - valor2 * frac12) + "/" + String.valueOf(frac12);
					result = "F" + result;

				} else if (type1 == 'F' && type2 == 'N' && !frok2) {

					result = String.valueOf(((frac11 - valor2 * frac12) / frac12));
					result = "N" + result;

				} else if (type1 == 'N' && type2 == 'F' && frok1) {

					result = String.valueOf(valor1 * frac22 - frac21) + "/" + String.valueOf(frac22);
					result = "F" + result;

				} else if (type1 == 'N' && type2 == 'F' && !frok1) {

					result = String.valueOf(((valor1 * frac22 - frac21) / frac22));
					result = "N" + result;

				} else if (type1 == 'F' && type2 == 'F') {

					result = String.valueOf(frac11 * frac22 - frac21 * frac12) + "/" + String.valueOf(frac12 * frac22);
					result = "F" + result;

				}

			} else if (operador.equals("^")) {

				if (type1 == 'N' && type2 == 'N') {

					// 0^0 gives NaN. An integer to zero or to a negative integer power becomes 1
					// over a positive power: 2^-2 is F1/4.0. A negative base with a non-integer
					// exponent uses the complex power.
					if (valor1 == 0 && valor2 == 0) {
						result = "NNaN";

					} else if (!(valor2 > 0) && frok2 && frok1) {

						result = "1/" + String.valueOf(Math.pow(valor1, -valor2));
						result = "F" + result;

					} else if (!frok2 && valor1 < 0) {

						result = Complex2String(cpow(valor1, valor2));

					} else {
						result = String.valueOf(Math.pow(valor1, valor2));
						result = "N" + result;
					}
				} else if (type1 == 'F' && type2 == 'N' && frok2) {

					// A fraction to an integer power raises both parts, and a negative power swaps
					// them: (2/3)^-2 is 9/4.
					if (valor2 > 0) {
						result = String.valueOf(Math.pow(frac11, valor2)) + "/" + String.valueOf(Math.pow(frac12, valor2));
					} else {
						result = String.valueOf(Math.pow(frac12, -valor2)) + "/" + String.valueOf(Math.pow(frac11, -valor2));
					}

					result = "F" + result;

				} else if ((type1 == 'F') && (type2 == 'N') && !frok2) {

					if ((frac11 / frac12) < 0) {
						result = Complex2String(cpow((frac11 / frac12), valor2));
					} else {
						result = String.valueOf(Math.pow((frac11 / frac12), valor2));
						result = "N" + result;
					}

				} else if (type1 == 'N' && type2 == 'F') {

					// A negative base with a fractional exponent, as in (-4)^(1/2), is computed as
					// a complex power.
					if (valor1 < 0) {
						result = Complex2String(cpow(valor1, (frac21 / frac22)));
					} else {
						result = String.valueOf(Math.pow(valor1, (frac21 / frac22)));
						result = "N" + result;
					}

				} else if (type1 == 'F' && type2 == 'F') {

					if ((frac11 / frac12) < 0) {
						result = Complex2String(cpow((frac11 / frac12), (frac21 / frac22)));
					} else {
						result = String.valueOf(Math.pow((frac11 / frac12), (frac21 / frac22)));
						result = "N" + result;
					}
				}

			} else if (operador.equals("\u207f")) {

				if (type1 == 'N' && type2 == 'N') {
					// Index -1 on an integer radicand gives its reciprocal as a fraction; a
					// negative radicand uses the complex power.
					if (valor1 == -1 && frok2) {
						result = "1/" + String.valueOf(valor2);
						result = "F" + result;

					} else if (valor2 < 0) {

						result = Complex2String(cpow(valor2, (1 / valor1)));

					} else {
						result = String.valueOf(Math.pow(valor2, 1 / valor1));
						result = "N" + result;
					}

				} else if (type1 == 'F' && type2 == 'N') {

					// A fractional index p/q gives the exponent q/p; index -1/q with an integer
					// radicand gives 1 over the radicand to the power q.
					if (frac11 == -1 && frok2) {
						result = "1/" + String.valueOf(Math.pow(valor2, frac12));
						result = "F" + result;

					}

					else if (valor2 < 0) {

						result = Complex2String(cpow(valor2, (frac12 / frac11)));
					} else {
						result = String.valueOf(Math.pow(valor2, (frac12 / frac11)));
						result = "N" + result;
					}

				} else if (type1 == 'N' && type2 == 'F') {

					// Index 1 returns the fraction itself and -1 its reciprocal; other indexes
					// give a decimal or complex power.
					if (valor1 == 1) { // root 1 of a fraction is itself

						result = String.valueOf(frac21) + "/" + String.valueOf(frac22);
						result = "F" + result;

					} else if (valor1 == -1) { // inverse

						result = String.valueOf(frac22) + "/" + String.valueOf(frac21);
						result = "F" + result;

					} else

						if ((frac21 / frac22) < 0) {
							result = Complex2String(cpow((frac21 / frac22), (1 / valor1)));
						} else {
							result = String.valueOf(Math.pow((frac21 / frac22), (1 / valor1)));
							result = "N" + result;
						}

				} else if (type1 == 'F' && type2 == 'F') {

					// Index 1/q raises both parts of the radicand to the power q, and -1/q also
					// swaps them: index 1/2 on 4/9 gives 16/81.
					if (frac11 == 1) {
						result = String.valueOf(Math.pow(frac21, frac12)) + "/" + String.valueOf(Math.pow(frac22, frac12));
						result = "F" + result;

					} else if (frac11 == -1) {
						result = String.valueOf(Math.pow(frac22, frac12)) + "/" + String.valueOf(Math.pow(frac21, frac12));
						result = "F" + result;

					} else

						if ((frac21 / frac22) < 0) {
							result = Complex2String(cpow((frac21 / frac22), (frac12 / frac11)));
						} else {
							result = String.valueOf(Math.pow((frac21 / frac22), (frac12 / frac11)));
							result = "N" + result;
						}

				}
			} else if (operador.equals("\u2039")) {

				// Polar form magnitude‹angle: the angle is read in the angle mode of listaF, and
				// components below 1e-13 become 0, so 2‹90 in degrees gives C0.0,2.0.
				if (type1 == 'F') {
					valor1 = frac11 / frac12;
				}

				if (type2 == 'F') {
					valor2 = frac21 / frac22;
				}

				if (angle == 0) // degrees
				{
					x = valor1 * Math.cos((Math.PI * valor2) / 180);
				} else if (angle == 2) // grads

				{
					x = valor1 * Math.cos((Math.PI * valor2) / 200);
				} else { // radians
					x = valor1 * Math.cos(valor2);
				}

				if (Math.abs(x) < 1.0E-13)
					x = 0;

				if (angle == 0) // degrees
				{
					y = valor1 * Math.sin((Math.PI * valor2) / 180);
				} else if (angle == 2) // grads

				{
					y = valor1 * Math.sin((Math.PI * valor2) / 200);
				} else {
					y = valor1 * Math.sin(valor2); // radians
				}

				if (Math.abs(y) < 1.0E-13)
					y = 0;

				cvalor = new Complex(x, y);
				result = Complex2String(cvalor);
			}
		} // end not 'C' found
		else { // at least one complex operand

			result = operar3(node1, node2, operador);

		}

		return result;
	}

	/**
	 * Complex power from Apache Commons Math, used when a real base is negative.
	 */
	private Complex cpow(double valor1, double valor2) {
		Complex cvalor1 = new Complex(valor1);
		Complex cvalor2 = new Complex(valor2);
		return cvalor1.pow(cvalor2);

	}

	private String operar3(String node1, String node2, String operador) {

		// node1, node2 are substrings like "Nxxxx", "Fxxxx/yyyy" or "Cr,i"

		Complex valor1 = new Complex(0, 0); // numeric values
		Complex valor2 = new Complex(0, 0);
		double frac1; // numerator
		double frac2; // denominator

		String result;
		char type1;
		char type2;
		double real;
		double imaginary;

		// Fractions and reals are promoted to Complex so that each operator works on two Complex
		// values.
		type1 = node1.charAt(0);
		type2 = node2.charAt(0);

		// ****************Complex Numbers calculation
		// ********************************************
		if (type1 == 'F') {
			frac1 = fraction1(node1);
			frac2 = fraction2(node1);
			valor1 = new Complex(frac1 / frac2);
		} else if (type1 == 'N') {
			valor1 = new Complex(Double.valueOf(node1.substring(1)));
		} else {
			real = complex1(node1);
			imaginary = complex2(node1);
			valor1 = new Complex(real, imaginary);

		}

		if (type2 == 'F') {
			frac1 = fraction1(node2);
			frac2 = fraction2(node2);
			valor2 = new Complex(frac1 / frac2);
		} else if (type2 == 'N') {
			valor2 = new Complex(Double.valueOf(node2.substring(1)));
		} else {
			real = complex1(node2);
			imaginary = complex2(node2);
			valor2 = new Complex(real, imaginary);

		}

		// Operate
		if (operador.equals("^")) {
			valor1 = valor1.pow(valor2);

		} else if (operador.equals("\u207f")) {
			// n-th root as the radicand to the reciprocal of the index, as in operar1.
			valor1 = valor2.pow(valor1.reciprocal());

		} else if (operador.equals("*")) {
			valor1 = valor1.multiply(valor2);

		} else if (operador.equals("/")) {
			valor1 = valor1.divide(valor2);

		} else if (operador.equals("+")) {
			valor1 = valor1.add(valor2);

		} else if (operador.equals("\u2212")) {
			valor1 = valor1.subtract(valor2);

		} else if (operador.equals("-")) {
			valor1 = valor1.multiply(-1);

		} else if (operador.equals("!")) {
			// Factorial and polar form are not defined for complex operands, so NaN.
			valor1 = new Complex(Double.NaN);

		} else if (operador.equals("\u2039")) {
			valor1 = new Complex(Double.NaN);

		}
		result = Complex2String(valor1);

		return result;
	}

	/**
	 * NaN and infinite values become N tokens, a zero imaginary part gives a real N token, and
	 * anything else becomes C followed by real,imaginary.
	 */
	static String Complex2String(Complex valor1) {
		String result;

		if (valor1.isNaN()) {
			result = "NNaN";

		} else if (valor1.isInfinite()) {
			result = "NInfinity";

		} else {

			double real = valor1.getReal();
			double imaginary = valor1.getImaginary();

			if (imaginary == 0) {
				result = "N" + String.valueOf(real);
			} else {
				result = "C" + String.valueOf(real) + "," + String.valueOf(imaginary);
			}
		}

		return result;

	}

	private boolean frok(double valor) {
		// Checks if a real number can be part of a fraction (integer under 32 bits)
		boolean res;

		// 3.0 passes; 2.5 and 3e9 fail, so such values never become fraction parts.
		if (Math.floor(Math.abs(valor)) == Math.abs(valor) && Math.abs(valor) < Integer.MAX_VALUE) {
			res = true;
		} else {
			res = false;
		}

		return res;

	}

	/**
	 * Decodes a ? tagged symbolic result or a plain number string into a double; a complex result
	 * decodes as NaN.
	 */
	static Double conv2real(String res) {
		double result;
		double frac1;
		double frac2;

		if (res.startsWith("?N")) {

			result = Double.valueOf(res.substring(2));

		} else if (res.startsWith("?F")) {
			frac1 = fraction1(res.substring(1));
			frac2 = fraction2(res.substring(1));
			result = frac1 / frac2;

		} else if (res.startsWith("?C")) {

			result = Double.NaN;
		} else {
			result = Double.valueOf(res);
		}

		return result;

	}

	/**
	 * Decodes the same forms into a Complex, keeping the imaginary part.
	 */
	static Complex conv2complex(String res) {
		Complex result;
		double frac1;
		double frac2;
		double real;
		double imaginary;

		if (res.startsWith("?F")) {
			frac1 = fraction1(res.substring(1));
			frac2 = fraction2(res.substring(1));
			result = new Complex(frac1 / frac2);

		} else if (res.startsWith("?N")) {
			result = new Complex(Double.valueOf(res.substring(2)));

		} else if (res.startsWith("?C")) {
			real = complex1(res.substring(1));
			imaginary = complex2(res.substring(1));
			result = new Complex(real, imaginary);
		} else {
			result = new Complex(Double.valueOf(res));
		}
		return result;

	}

	/**
	 * Numerator of a tag-led num/den string: F3.0/4.0 gives 3.0, and fraction2 gives the
	 * denominator 4.0.
	 */
	static double fraction1(String node) {
		int pos = node.indexOf("/");
		return Double.valueOf(node.substring(1, pos));
	}

	static double fraction2(String node) {
		int pos = node.indexOf("/");
		return Double.valueOf(node.substring(pos + 1));
	}

	/**
	 * Real part of a tag-led real,imaginary string; complex2 gives the part after the comma.
	 */
	static double complex1(String node) {
		int pos = node.indexOf(",");
		return Double.valueOf(node.substring(1, pos));
	}

	static double complex2(String node) {
		int pos = node.indexOf(",");
		return Double.valueOf(node.substring(pos + 1));
	}

	/**
	 * Puts a final symbolic token into its returned form; other tags pass through.
	 */
	private String simplyfy(String res) {

		int gcd, f1, f2;
		double frac1, frac2;

		if (res.startsWith("F")) {

			frac1 = fraction1(res);
			frac2 = fraction2(res);

			// Parts above Integer.MAX_VALUE do not fit the int arithmetic below, so the value
			// becomes a decimal.
			if (Math.abs(frac1) > Integer.MAX_VALUE || Math.abs(frac2) > Integer.MAX_VALUE) {
				res = "N" + String.valueOf(frac1 / frac2);

			} else {

				// Zero cases come first: 0/0 is NaN, 0/x is 0, and x/0 is Infinity or -Infinity by
				// the sign of x.
				if (frac1 == 0 && frac2 == 0) {
					res = "NNaN";
				} else if (frac1 == 0) {
					res = "N0";
				} else if (frac2 == 0 && frac1 > 0) {
					res = "NInfinity";

				} else if (frac2 == 0 && frac1 < 0) {
					res = "N-Infinity";

				} else {
					// Both parts are divided by FuncList.gcd of their magnitudes, then a negative
					// denominator passes its sign to the numerator, so a reduced 3/-2 becomes
					// F-3/2; a denominator of 1 gives an N token.
					gcd = FuncList.gcd(Math.abs(frac1), Math.abs(frac2));
					f1 = (int) frac1 / gcd;
					f2 = (int) frac2 / gcd;

					if (f2 < 0) {
						f1 = -f1;
						f2 = -f2;
					}

					if (f2 == 1) {
						res = "N" + String.valueOf(f1);
					} else {
						res = "F" + String.valueOf(f1) + "/" + String.valueOf(f2);
					}

				}
			}

		} else if (res.startsWith("C")) {
			// correct non-exact results
			double real = complex1(res);
			double imaginary = complex2(res);

			// Parts below 1e-14 are set to 0, and a complex result whose imaginary part becomes 0
			// is returned as an N token.
			if (Math.abs(imaginary) < 1e-14) {
				imaginary = 0;
			}

			if (Math.abs(real) < 1e-14) {
				real = 0;
			}

			if (imaginary == 0) {
				res = "N" + String.valueOf(real);
			} else {
				res = "C" + String.valueOf(real) + "," + String.valueOf(imaginary);
			}
		}

		return res;
	}

	String RunFunction() {

		// Run program as a function, one line per step

		String expresion;
		String expresion1;
		String expresion2;
		String valorfun = "NaN";


		// source holds the compiled program, and pcounter and scounter were reset in AnalizaNumero
		// just before this call.
		while (pcounter < source.size()) {

			if (scounter == TopSteps) { // step limit
				pgmerror = 'l';
				break;
			}

			expresion = source.get(pcounter);
			expresion = expresion.trim();
			expresion1 = expresion.toLowerCase(Locale.US);

			// Label lines, empty lines and lines starting with a quote are skipped but still count
			// as steps.
			if (expresion1.startsWith("lbl ") || expresion1.equals("") || expresion1.startsWith("\"")) {
				pcounter++;
				scounter++;
				continue;
			}

			// A line with » or >> is an assignment: EvaluaStep evaluates the left side and stores
			// it into the target on the right.
			if (expresion1.contains("\u00bb") || expresion1.contains(">>")) {
				// Storages and edition

				pgmerror = EvaluaStep(expresion1);

			} else if (expresion1.startsWith("local ")) {
				// The rest of a local line goes to MCalc.locals with listaL; validaStore accepts
				// only names listaL knows, so a name must be set up there before it is assigned.
				expresion2 = expresion1.substring(6);

				pgmerror = MCalc.locals(expresion2, listaL);

			} else if (expresion1.startsWith("if ")) {

				expresion1 = expresion1.substring(3);

				pgmerror = EvaluaStep(expresion1);

				if (pgmerror != ' ') {
					break; // exits
				}

				PantStatus status = new PantStatus(null, context, 0, false);
				// Condtest reads resultado, the value EvaluaStep just left: 1 runs the next line,
				// 0 skips one line, anything else stops with r.
				char res = MCalc.Condtest(resultado, status);  // virtual status without screen

				if (res == '1') {

					pcounter++;
					scounter++;
					continue;

				} else if (res == '0') {
					pcounter = pcounter + 2;
					scounter++;
					continue;

				} else { // not determinable conditional
					pgmerror = 'r';
					break;

				}

			} else if (expresion1.startsWith("goto ")) {
				expresion2 = expresion1.substring(5);
				expresion2 = expresion2.trim();
				// The target is parsed as a line index into the compiled source.
				pcounter = Integer.valueOf(expresion2);
				continue;

			} else if (expresion1.startsWith("return ")) {

				expresion2 = expresion1.substring(7);

				// The value of the return expression is resultado as EvaluaStep leaves it, and it
				// is returned at once.
				pgmerror = EvaluaStep(expresion2);

				valorfun = resultado;

				return valorfun;

			} else {
				// Any other statement stops the program with C.
				pgmerror = 'C'; // unknown command
				break;
			}

			if (pgmerror != ' ') {
				break;
			}

			pcounter++;
			scounter++;

		}

		// Ending without a return, or stopping on an error, gives NaN; the caller tells the two
		// apart by pgmerror.
		return valorfun;
	}

	/**
	 * Evaluates one program line as a nested top-level evaluation in MCPL syntax, with this
	 * program's locals, formula mode off, depths reset to 0 and program calls disabled. The value
	 * goes to resultado, and an assignment then stores it through validaStore. Returns a space or
	 * an error letter.
	 */
	char EvaluaStep(String expr) {

		char error = ' ';
		int cursor2;
		boolean asigna;
		boolean array;
		String var;
		String s;
		Evaluador evalua;
		// Act as a conventional caller except can access to user functions

		ArrayList<String> mcount = new ArrayList<String>();

		s = expr.trim(); 

		// Let's test if it's an assignment issue. Separate data from var name
		// before assign

		int assignwidth;
		// >> is looked for first, then the single » sign; assignwidth is the marker length, so the
		// target starts right after it.
		cursor2 = s.indexOf(">>");
		if (cursor2 == -1) {
			cursor2 = s.indexOf("\u00bb");
			assignwidth = 1;
		} else {
			assignwidth = 2;
		}

		// A marker at index 0 leaves nothing to evaluate, so error E.
		if (cursor2 == 0) {
			error = 'E'; // expression should have something before ">>"
		}

		else {

			if (cursor2 == -1) { // means no string for assignment
				asigna = false;
				array = false;
				evalua = new Evaluador(s, listaV, listaF, false, 0, 0, context, listaL, listaL2, true, false);
			} else {
				asigna = true;
				array = false;
				var = s.substring(cursor2 + assignwidth);

				// A target ending in ] is an array element, and the value is then computed in real
				// mode whatever this instance's mode.
				if (var.trim().endsWith("]")) { 
					array = true;
				}

				evalua = new Evaluador(s.substring(0, cursor2), listaV, listaF, false, 0, 0, context, listaL, listaL2, true, false);

			}

			// nvars is the list passed to this instance's Evalue call, so clearing it also empties
			// the caller's list; mcount here is the local list declared above.
			nvars.clear();
			mcount.clear();

			// Real evaluation

			if (realmode || array) {
				resultado = evalua.Evalue(nvars,mcount, true);
			} else {
				resultado = evalua.Evalue2(nvars,mcount, true);
			}

			// Error treatment

			if ((Character.isLetter(resultado.charAt(0)) && !resultado.equals("Infinity") && !resultado.equals("NaN"))) {
				Integer.parseInt(resultado.substring(1));
				// Only the error letter is kept; the position is dropped because it refers to the
				// line text.
				error = resultado.charAt(0);
			}

			else { // no errors

				if (asigna) {

					// The target is trimmed before it is checked, and true selects MCPL mode for
					// an array target.
					var = s.substring(cursor2 + assignwidth).trim();
					error = validaStore(var, false, false, false, array, true); // MCPL mode

				}

			}
		}

		return error;
	}

	/**
	 * Checks in this order: array element, name syntax, clash with a function, clash with a
	 * constant, clash with a formula, then the local declaration. The first failed check returns
	 * its letter, and a space means no check failed.
	 */
	char validaStore(String varname, boolean formula, boolean func, boolean cons, boolean array, boolean MCPLmode) {
		// Validates the target name and stores the result
		
		Evaluador evalua;
		String res;
		
		// An array target is evaluated by Evalue3 with resultado as the value to write, so u[2]
		// sets that element; the returned string only reports errors.
		if  (array && !formula && varname.endsWith("]")) {

			evalua = new Evaluador(varname, listaV, listaF, false, 0, 0, context, listaL, listaL2, MCPLmode, false);
	
			nvars.clear();
			mcount.clear();
			res = evalua.Evalue3(nvars, mcount,true, resultado);

			if ((Character.isLetter(res.charAt(0)) && !res.equals("Infinity") && !res.equals("NaN"))) {
				return res.charAt(0);
			} else {
				return ' ';
			}
		}

		else if  (!validName(varname)) { 
			return 'V';
		}

		if (func) {
	
			listaF.searchFun(varname,true);

			// An indexF inside 0 and nfunctions after the search means a function owns the name,
			// so error F.
			if (listaF.indexF < listaF.nfunctions && listaF.indexF >= 0) {
				return 'F';
			}

		}

		if (cons) {


			// Constants are kept with a trailing #, so the name is searched with it; a match gives
			// e.
			listaF.searchFun(varname+"#",true);

			if (listaF.indexF < listaF.nfunctions && listaF.indexF >= 0) {
				return 'e';
			}

		}

		
		if (formula && !func && !cons) {

			// Cannot overwrite a declared formula

			listaV.searchVar("@"+varname.toLowerCase(Locale.US));

			// A formula is looked up under @ and the name, and an existing one cannot be replaced,
			// so error g.
			if (listaV.indexV < listaV.nvars && listaV.indexV >= 0) {	
				return 'g';
			}		

		}

		if (!formula) {
			// Outside formula mode only a declared local can take a value: an undeclared name
			// gives β, otherwise resultado is stored in it.
			if (!listaL.searchLocal(varname.toLowerCase(Locale.US))) {
				return '\u03B2';
			} else {
			 	listaL.setLocal(varname.toLowerCase(Locale.US),resultado);  // store into the local variable
			
			}
		}

		return ' ';

	}
	
	
}
