/*
 * Checks a list of program lines and rewrites it in place. Block forms (if/else/endif, while/endw,
 * for/endfor, repeat/until, exit, loop, prompt and promvar) become flat if not(...), Goto and lbl
 * lines with generated sysNNN labels, and each goto then gets a line number. TestAndGo runs four
 * passes in a fixed order and stops at the first one that returns anything but a space. That char
 * is the result, and lcounter holds the offending line index. The passes share source, sourceLines
 * (built by preCompile, extended by LblTable) and the subprogram tables, so preCompile must run
 * before LblTable.
 */
package com.raldano.library;

import java.util.ArrayList;
import java.util.Locale;

public class Compile {

	/**
	 * source is the caller's own list, not a copy, so every rewrite below is visible to the
	 * caller; sbrname holds each declared program name in lower case, in declaration order.
	 */
	public ArrayList<String> source, sbrname;
	/**
	 * sourceLines runs parallel to source and gives, for each current line, the index of the input
	 * line it came from; every insertion into source adds a matching entry at the same index.
	 * sbraddress[k] is the index of the line after the k-th program header.
	 */
	public ArrayList<Integer> sourceLines, sbraddress;
	/**
	 * ifchecks and StructuredCheck report input indices here; preCompile and LblTable report
	 * indices into the rewritten source, which sourceLines maps back.
	 */
	public int lcounter = 0;
	/**
	 * Index of the inserted _start() line, set by LblTable; stays 0 when there is none.
	 */
	public int linestart = 0;
	private String nameProg;
	
	public Compile (ArrayList<String> sourceP, String nameP) {
		nameProg = nameP;
		source = sourceP;
	}
	
	public char TestAndGo() {
		char error = ' ';

		// Chequeamos if
		if (error == ' ')
			error = ifchecks();

		// Chequeamos uso de Lbl/Goto
		if (error == ' ')
			error = StructuredCheck();

		// Primer precompilador
		if (error == ' ')
			error = preCompile();

		// Segundo precompilador
		if (error == ' ')
			error = LblTable();

		return error;
	}
	
	char ifchecks() {
		String exp1;
		lcounter = 0;
		// Stops one short of the end because each check reads the following line; a one-line if on
		// the last line is not examined.
		for (int i = 0; i < source.size() - 1; i++) {
			exp1 = source.get(i).toLowerCase(Locale.US).trim();

			// Chequeamos incongruencias con ifs expresados en una sola línea
			if ( exp1.startsWith("if ") && !
					exp1.endsWith(" then") ) {
				exp1 = source.get(i + 1).toLowerCase(Locale.US).trim();
				if ( exp1.startsWith("if ") || exp1.equals("else")
						|| exp1.equals("endif") || exp1.startsWith("while ")
						|| exp1.equals("endw") || exp1.startsWith("for ")
						|| exp1.equals("endfor") || exp1.equals("repeat")
						|| exp1.startsWith("until ") || exp1.startsWith("prompt ")
						|| exp1.startsWith("promvar ") || exp1.startsWith("program ")) {

					lcounter = i;
					return '\u03ba';
				}
			}
		}

		return ' ';
	}

	char StructuredCheck() {
		String expresion1;

		lcounter = 0;
		for (int i = 0; i < source.size(); i++) {
			expresion1 = source.get(i).toLowerCase(Locale.US).trim();

			// Chequeamos utilización no estructurada de GoTo o Lbl
			if ( expresion1.startsWith("lbl ") ||
					expresion1.startsWith("goto ") ) {

				lcounter = i;
				return '\u03bb';
			}
		}
		return ' ';

	}


	char preCompile() {
		String syslabel;
		int line, slc;
		String[] forp;

		// Este método procesa los if/endif, while/wend, for/endfor, repeat/until
		// mediante bifurcaciones condicionales y martillo pilón.
		
		lcounter = 0;
		// slc only grows, so each sysNNN label is handed out once per run.
		slc = 0;

		// One entry per open block of its kind: labelsif holds where the current branch ends,
		// labelsw/labelsf/labelsr the exit labels, gotosw/gotosf the loop tops, gotosr the repeat
		// start, gotosf2/gotosr2 the targets of loop, and incfor the pending step lines.
		ArrayList<String> labelsif 	  = new ArrayList<String>();

		ArrayList<String> labelsw   = new ArrayList<String>();
		ArrayList<String> gotosw    = new ArrayList<String>();

		ArrayList<String> labelsf   = new ArrayList<String>();
		ArrayList<String> gotosf    = new ArrayList<String>();
		ArrayList<String> gotosf2   = new ArrayList<String>();
		ArrayList<String> incfor    = new ArrayList<String>();

		ArrayList<String> gotosr    = new ArrayList<String>();
		ArrayList<String> gotosr2   = new ArrayList<String>();
		ArrayList<String> labelsr   = new ArrayList<String>();

		// lastloop holds only loops, for exit and loop; laststructure holds every open block and
		// is checked when matching a closer.
		ArrayList<String> lastloop = new ArrayList<String>();
		ArrayList<String> laststructure = new ArrayList<String>();
		String expresion1, expresion, expresion2, exp1, exp2;

		sourceLines = new ArrayList<Integer>();
		
		// sourceLines ahora mismo es un array con números de línea iguales al
		// índice del array. Más adelante, como se añaden y borran líneas,
		// los números de línea de source y sourceLines perderán el
		// paralelismo.
		//
		// En sourceLines[i] se guarda el número de línea del programa asociado
		// a la sentencia i-ésima
		for (int i = 0; i < source.size(); i++) {
			sourceLines.add(i);
		}
		
		// local and setkey are accepted only in the run of lines before the first other statement,
		// skipping empty lines and lines starting with a quote; a program header reopens local but
		// not setkey.
		boolean locallowed = true;
		boolean subprograms = false;
		boolean setallowed = true;

		for (line = 0; line < source.size(); line++) {
			expresion1 = source.get(line).trim();
			expresion = expresion1.toLowerCase(Locale.US);

			if (expresion.startsWith("local ") && !locallowed) {				
				lcounter = line;
				return '\u03b7';
			}
			if (!expresion1.equals("") &&
					!expresion1.startsWith("\"") &&
					!expresion.startsWith("local ") &&
					!expresion.startsWith("setkey "))
				locallowed = false;

			if (expresion.startsWith("setkey ") && !setallowed) {
				lcounter = line;
				return '\u03b7';
			}
			if (!expresion1.equals("") &&
					!expresion1.startsWith("\"") &&
					!expresion.startsWith("setkey ") &&
					!expresion.startsWith("local "))
				setallowed = false;

			// prompt "Age",a becomes disp "Age ?" and _inp$ a, and promvar also adds disp a. The
			// split is at the last comma, so the text may contain commas, and the original case is
			// kept. An empty text takes the variable name, so prompt "",n gives disp "n ?".
			if (expresion.startsWith("prompt ") ||
					expresion.startsWith("promvar ")) {
				// Si nos encontramos con instrucciones tipo prompt:
				if (expresion.startsWith("prompt "))
					expresion2 = expresion1.substring(7).trim();
				else
					expresion2 = expresion1.substring(8).trim();

				if (expresion2.lastIndexOf(",") == -1) {
					lcounter = line;
					return '\u03bc';
				}
				exp1 = expresion2.substring(0, expresion2.lastIndexOf(",")).trim();
				if ( !exp1.startsWith("\"") || !exp1.endsWith("\"") || exp1.length() <= 1) {
					lcounter = line;
					return '\u03bc';
				}
				exp1 = exp1.substring(0, exp1.length() -1) + " ?\"";
				exp2 = expresion2.substring(expresion2.lastIndexOf(",") + 1).trim();

				if (exp2.equals("")) {
					lcounter = line;
					return '\u03bc';
				}
				if (exp1.equals("\" ?\""))
					exp1 = "\"" + exp2 + exp1.substring(1);

				// Hacemos un disp
				source.set(line, "disp " + exp1);
				// Hacemos un _inp$
				source.add(line + 1, "_inp$ " + exp2);
				// The added lines copy the prompt's source line number so later errors point at
				// it.
				sourceLines.add(line + 1, sourceLines.get(line));
				// Y si es un promvar, ponemos un extra disp
				if (expresion.startsWith("promvar ")) {
					source.add(line + 2, "disp " + exp2);
					sourceLines.add(line + 2, sourceLines.get(line));
				}
				// Fin del if expresion.startsWith("prompt ") ...
			} else if (expresion.startsWith("if ") && expresion.endsWith(" then")) {
				// Procesamos un if
				expresion2 = expresion.substring(3, expresion.length() - 5);			

				source.set(line, "if not(" + expresion2 + ")");
				slc++;
				syslabel = this.newSysLabel(slc);
				source.add(line + 1, "Goto " + syslabel);
				sourceLines.add(line + 1, sourceLines.get(line));
				labelsif.add(syslabel);
				laststructure.add("i");

			} else if (expresion.equals("else")) {
				if (laststructure.size() <= 0) {
					lcounter = line;
					return '\u03bd';
				}

				if (!laststructure.get(laststructure.size() - 1).equals("i")) {
					lcounter = line;
					return '\u03bd';
				}

				// The pending if label moves onto the else line. A Goto to a fresh label is
				// inserted before it so the then-branch skips the else-branch. The insert shifts
				// the else line to line+1, which the loop visits next as an inert lbl line.
				source.set(line, "lbl " + labelsif.get(labelsif.size() - 1));
				labelsif.remove(labelsif.size() - 1);

				slc++;
				syslabel = this.newSysLabel(slc);
				source.add(line, "Goto " + syslabel);
				sourceLines.add(line, sourceLines.get(line));
				labelsif.add(syslabel);
				// Marking the block e makes a second else fail while endif still accepts it.
				laststructure.set(laststructure.size() - 1, "e");

			} else if (expresion.equals("endif")) {
				if (laststructure.size() <= 0) {
					lcounter = line;
					return '\u03bd';
				}

				if (!laststructure.get(laststructure.size() - 1).equals("i") &&
						!laststructure.get(laststructure.size() - 1).equals("e")) {
					lcounter = line;
					return '\u03bd';
				}

				source.set(line, "lbl " + labelsif.get(labelsif.size() - 1));
				labelsif.remove(labelsif.size() - 1);
				laststructure.remove(laststructure.size() - 1);

			} else if (expresion.startsWith("while ")) {
				// Procesamos un bucle con While

				expresion2 = expresion.substring(6);

				// while c yields lbl top, if not(c), Goto exit; in a program's first block the
				// exit is sys001 and the top sys002. The next line visited is the rewritten test,
				// which starts with if but lacks then, so no branch matches it.
				source.set(line, "if not(" + expresion2 + ")");
				slc++;
				syslabel = this.newSysLabel(slc);
				source.add(line + 1, "Goto " + syslabel);
				sourceLines.add(line + 1, sourceLines.get(line));
				labelsw.add(syslabel);
				slc++;
				syslabel = this.newSysLabel(slc);
				source.add(line, "lbl " + syslabel);
				sourceLines.add(line, sourceLines.get(line));
				gotosw.add(syslabel);
				lastloop.add("w");
				laststructure.add("w");

			} else if (expresion.startsWith("for ")) {
				// Procesamos un bucle con For

				expresion2 = expresion.substring(4);
				// El for es: var,valor inicial,valor final[,paso]

				forp = splitForParts(expresion2);
				// Condición de entrada
				source.set(line, "if not((" + forp[2] + "−" + forp[0] + ")*sgn(" + forp[3] + ")>=0)");

				slc++;
				syslabel = this.newSysLabel(slc);
				source.add(line + 1, "Goto " + syslabel);
				sourceLines.add(line + 1, sourceLines.get(line));
				labelsf.add(syslabel);
				slc++;
				syslabel = this.newSysLabel(slc);
				source.add(line, "lbl " + syslabel);
				sourceLines.add(line, sourceLines.get(line));
				gotosf.add(syslabel);
				// The step line is built now and kept until endfor emits it.
				incfor.add(forp[0] + "+" + forp[3] + "»" + forp[0]);
				slc++;
				syslabel = this.newSysLabel(slc);
				gotosf2.add(syslabel);
				source.add(line, forp[1] + "»" + forp[0]);
				sourceLines.add(line, sourceLines.get(line));
				lastloop.add("f");
				laststructure.add("f");

			} else if (expresion.equals("exit")) {
				if (lastloop.size() <= 0) {
					lcounter = line;
					return '\u03b3';
				}

				// exit jumps to the exit label of the innermost open loop, past any open if
				// blocks, since lastloop holds only loops.
				if (lastloop.get(lastloop.size() - 1).equals("w")) {
					source.set(line, "goto " + labelsw.get(labelsw.size() - 1));
				} else if (lastloop.get(lastloop.size() - 1).equals("f")) {
					source.set(line, "goto " + labelsf.get(labelsf.size() - 1));
				} else {
					source.set(line, "goto " + labelsr.get(labelsr.size() - 1));
				}

			} else if (expresion.equals("loop")) {
				if (lastloop.size() <= 0) {
					lcounter = line;
					return '\u03b3';
				}

				// loop goes to where the next iteration is decided: a while's top test, a for's
				// step line, or a repeat's until test.
				if (lastloop.get(lastloop.size() - 1).equals("w")) {
					source.set(line, "goto " + gotosw.get(gotosw.size() - 1));
				} else if (lastloop.get(lastloop.size() - 1).equals("f")) { // for
					source.set(line, "goto " + gotosf2.get(gotosf2.size() - 1));
				} else { // repeat: to the until test
					source.set(line, "goto " + gotosr2.get(gotosr2.size() - 1));
				}

			} else if (expresion.equals("endw")) {
				if (laststructure.size() <= 0) {
					lcounter = line;
					return '\u03bd';
				}

				if (!laststructure.get(laststructure.size() - 1).equals("w")) {
					lcounter = line;
					return '\u03bd';
				}

				// Cerramos while
				source.set(line, "lbl " + labelsw.get(labelsw.size() - 1));
				labelsw.remove(labelsw.size() - 1);		

				source.add(line, "Goto " + gotosw.get(gotosw.size() - 1));
				sourceLines.add(line, sourceLines.get(line));
				gotosw.remove(gotosw.size() - 1);

				lastloop.remove(lastloop.size() - 1);
				laststructure.remove(laststructure.size() - 1);

			} else if (expresion.equals("endfor")) {
				if (laststructure.size() <= 0) {
					lcounter = line;
					return '\u03bd';
				}

				if (!laststructure.get(laststructure.size() - 1).equals("f")) {
					lcounter = line;
					return '\u03bd';
				}

				// Cerramos for
				source.set(line, "lbl " + labelsf.get(labelsf.size() - 1));
				labelsf.remove(labelsf.size() - 1);

				source.add(line, "Goto " + gotosf.get(gotosf.size() - 1));
				sourceLines.add(line, sourceLines.get(line));
				gotosf.remove(gotosf.size() - 1);
				source.add(line, incfor.get(incfor.size() - 1));
				sourceLines.add(line, sourceLines.get(line));
				incfor.remove(incfor.size() - 1);
				source.add(line, "lbl " + gotosf2.get(gotosf2.size() - 1));
				sourceLines.add(line, sourceLines.get(line));
				gotosf2.remove(gotosf2.size() - 1);

				lastloop.remove(lastloop.size() - 1);
				laststructure.remove(laststructure.size() - 1);

			} else if (expresion.equals("repeat")) {
				// Procesamos un bucle Repeat

				// Apertura de repeat
				slc++;
				syslabel = this.newSysLabel(slc);
				// The repeat line itself becomes the start label; the exit and continue labels are
				// only reserved here and are emitted by until.
				source.set(line, "lbl " + syslabel);
				gotosr.add(syslabel);

				slc++;
				syslabel = this.newSysLabel(slc);
				labelsr.add(syslabel);
				slc++;
				gotosr2.add(this.newSysLabel(slc));
				lastloop.add("r");
				laststructure.add("r");

			} else if (expresion.startsWith("until ")) {

				if (laststructure.size() <= 0) {
					lcounter = line;
					return '\u03bd';
				}

				if (!laststructure.get(laststructure.size() - 1).equals("r")) {
					lcounter = line;
					return '\u03bd';
				}

				// Cerramos Repeat
				expresion2 = expresion.substring(6);
				// Jumps back to the start while the condition is false; exit lands on the label
				// added after it, and loop on the label added before the test.
				source.set(line, "if not(" + expresion2 + ")");
				source.add(line + 1, "goto " + gotosr.get(gotosr.size() - 1));
				sourceLines.add(line + 1, sourceLines.get(line));
				gotosr.remove(gotosr.size() - 1);
				source.add(line + 2, "lbl " + labelsr.get(labelsr.size() - 1));
				sourceLines.add(line + 2, sourceLines.get(line));
				labelsr.remove(labelsr.size() - 1);
				source.add(line, "lbl " + gotosr2.get(gotosr2.size() - 1));
				sourceLines.add(line, sourceLines.get(line));
				gotosr2.remove(gotosr2.size() - 1);
				lastloop.remove(lastloop.size() - 1);
				laststructure.remove(laststructure.size() - 1);

			} else if (expresion.startsWith("program ")) {
				// A program header may not appear inside an open block.
				if (laststructure.size() > 0) {
					lcounter = line;
					return '\u03bd';
				}
				subprograms = true;
				locallowed = true;
			}
		}

		if (laststructure.size() > 0) {
			// Once the loop ends, line equals source.size(), so the error points at the last line.
			lcounter = line - 1;
			return '\u03bd';
		}

		// With subprograms, a closing return is appended unless the last line already is one; it
		// borrows the last line's source number.
		if (subprograms) {
			if (!source.get(source.size() - 1).trim().toLowerCase(Locale.US).equals("return")) {
				source.add("return");
				sourceLines.add(sourceLines.get(sourceLines.size() - 1));
			}
		}

		return ' ';
	}
	
	/**
	 * Splits at the first three commas into variable, start, end and step, with step defaulting to
	 * 1 and missing parts left empty; text after a fourth comma stays in the step. i,1,10 gives
	 * {i,1,10,1}, and a bare i gives {i,"","",1}.
	 */
	String[] splitForParts (String expresion) {
		String[] parts = {"","","","1"};
		int pos;

		for (int i = 0; i <= 2; i++) {
			pos = expresion.indexOf(",");
			if (pos == -1) {
				parts[i] = expresion.trim();
				return parts;
			}
			parts[i] = expresion.substring(0, pos).trim();

			expresion = expresion.substring(pos + 1);	
		}
		parts[3] = expresion.trim(); 
		return parts;
	}


	/**
	 * Pads to at least three digits: 7 gives sys007 and 1234 gives sys1234.
	 */
	String newSysLabel (int c) {
		String digits = String.valueOf(c);

		for (int i = digits.length(); i < 3; i++)
			digits = "0" + digits;
		return "sys" + digits;
	}
	
	
	char LblTable() {
		int line, pos;
		String name, expresion1;
		ArrayList<String> lblsymbol = new ArrayList<String>();
		ArrayList<Integer> lbladdress = new ArrayList<Integer>();

		// Both flags stay true only while the lines before the first header are empty, quoted, or
		// local (for nameProgAllowed) or local/setkey (for startAllowed). Both go false after any
		// header, so the main program or _start can only be the first subprogram.
		boolean nameProgAllowed = true;
		boolean startAllowed = true;
		lcounter = 0;

		// Hacemos un barrido por las referencias a etiquetas Lbl, para
		// anotar su nombre y su dirección de memoria
		//
		// Ahora también vemos las posiciones donde se declaran subprogramas
		sbraddress = new ArrayList<Integer>();
		sbrname = new ArrayList<String>();

		for (line = 0; line < source.size() ; line ++) {
			expresion1 = source.get(line).toLowerCase(Locale.US).trim();

			if (sbrname.size() == 0 && !expresion1.equals("") &&
					!expresion1.startsWith("\"") && !expresion1.startsWith("program ")) {
				if (!expresion1.startsWith("local "))
					nameProgAllowed = false;
				if (!expresion1.startsWith("setkey ") && !expresion1.startsWith("local "))
					startAllowed = false;
			}

			// Labels are stored lower-cased with their index. The only insertion below happens
			// before the first header, where no lbl can precede it, so recorded indices stay
			// valid.
			if (expresion1.startsWith("lbl ")) {
				name = expresion1.substring(4);
				lblsymbol.add(name);
				lbladdress.add(line);
			} else if (expresion1.startsWith("program ")) {
				name = expresion1.substring(8).trim();

				// The header must end in (), and the rest must pass Evaluador.validName or be
				// _start, and must not repeat an earlier name.
				if (!name.endsWith("()")) {
					lcounter = line;
					return 'Q';
				}
				name = name.substring(0, name.length() - 2);

				if (!Evaluador.validName(name) && !name.equalsIgnoreCase("_start")) {
					lcounter = line;
					return 'Q';
				}
				if (sbrname.indexOf(name) != -1) { // Subrutina repetida
					lcounter = line;
					return 'Q';		    		
				}

				if (name.equalsIgnoreCase(nameProg) && !nameProgAllowed) {
					lcounter = line;
					return 'Q';
				}
				if (name.equalsIgnoreCase("_start") && !startAllowed) {
					lcounter = line;
					return 'Q';
				}

				// An entry line is inserted before the header, and line is advanced so it points
				// at the header again; the body address stored is the line after it.
				if (name.equalsIgnoreCase(nameProg)) { // mainprog
					// Añadimos un Program ProgName() en el punto de entrada
					source.add(line, nameProg + "()");
					sourceLines.add(line, sourceLines.get(line));
					line++;
				} else if (name.equalsIgnoreCase("_start")) {
					// Añadimos un Program _start() en el punto de entrada
					linestart = line;
					source.add(line, "_start()");
					sourceLines.add(line, sourceLines.get(line));
					line++;
				}

				sbrname.add(name);
				sbraddress.add(line + 1);
				nameProgAllowed = false;
				startAllowed = false;
			}
		}

		// Traducimos las Goto

		for (line = 0; line < source.size(); line++) {
			expresion1 = source.get(line).toLowerCase(Locale.US).trim();

			// Each goto now names a line, the index just after its lbl, so lbl sys003 at index 5
			// gives goto 6. An unknown name fails with its line in lcounter.
			if (expresion1.startsWith("goto ")) {
				name = expresion1.substring(5);
				pos = lblsymbol.indexOf(name);
				if (pos == -1) {
					lcounter = line;
					return 't';
				}
				source.set(line, "goto " + (lbladdress.get(pos) + 1));
			}
		}
		return ' ';
	}
	

}
