/*
 * Temporarily sets variable x in a VarFuncList to a given value and remembers its earlier value;
 * restorex puts that value back, or erases x if it did not exist.
 */
package com.raldano.library;

public class virtualx {
	
	private VarFuncList listaV;
	private String xvalue;
	private boolean xvar;
	private String numero;
	
	public virtualx(VarFuncList lista, String numero) {
		listaV = lista;
		this.numero = numero;
		if (listaV.searchVar("x")) {
			xvalue = listaV.valueVar();
			xvar = true;
		} else {
			xvalue = "";
			xvar = false;
		}
		// overflow is raised only for this add, so x is stored even when the list is full.
		listaV.overflow=true;
		listaV.addVar("x", numero);
		listaV.overflow=false;
	}
	
	public void restorex() {
		if (xvar) {
			listaV.addVar("x", xvalue);
		} else {
			listaV.eraseVar("x");
		}
	}
}
