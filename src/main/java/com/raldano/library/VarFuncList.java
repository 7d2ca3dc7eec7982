/*
 * Stores calculator variables and user functions as two parallel lists of names and values with
 * matching indices. The first nvars entries are the built-ins ans, mem and ssize, which are never
 * saved; functions have values starting with F and names starting with @. loadVars and saveVars
 * keep the user entries in the private files Lista and Value. searchVar must run before valueVar,
 * which reads the index left in indexV.
 */
package com.raldano.library;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class VarFuncList {
	
	private ArrayList<String> listaVar;
	private ArrayList<String> valueVar;
	public int indexV;
	/**
	 * overflow lets addVar go past the 200-entry limit; replace decides whether addVar overwrites
	 * an existing value.
	 */
	public boolean overflow;
	public boolean replace;
	/**
	 * Number of built-in entries at the front of both lists; user entries start at this index.
	 */
	public int nvars;
	public boolean lastReplaced;
	private Context context;
	private ArrayList<String> systemVars;
	
	public VarFuncList(Context cont) {
		overflow=false;
		replace=true;
		context = cont;
		indexV = -1;
		listaVar = new ArrayList<String>();
		valueVar = new ArrayList<String>();
		listaVar.add("ans");
		valueVar.add("0");
		listaVar.add("mem");
		valueVar.add("0");
		listaVar.add("ssize");
		valueVar.add("0");
		nvars = listaVar.size();
		sysVars();
	}

	void sysVars() {
		systemVars=new ArrayList<String>();
		systemVars.add("xr1");
		systemVars.add("xr2");
		systemVars.add("xr3");
		systemVars.add("xr4");
		systemVars.add("xm1");
		systemVars.add("xm2");
		systemVars.add("xm3");
		systemVars.add("xm4");
		systemVars.add("nstat");
		systemVars.add("meanx");
		systemVars.add("psdvx");
		systemVars.add("ssdvx");
		systemVars.add("sumx");
		systemVars.add("sumx2");
		systemVars.add("meany");
		systemVars.add("psdvy");
		systemVars.add("ssdvy");
		systemVars.add("sumy");
		systemVars.add("sumy2");
		systemVars.add("rca");
		systemVars.add("rcb");
		systemVars.add("corr");
	}

	public int size() {
		return listaVar.size() - nvars;
	}
	
	public void loadVars() throws IOException {

        String var;
        String value;
        ArrayList<String> values = new ArrayList<String>();
        ArrayList<String> listas = new ArrayList<String>();

        FileInputStream fis = context.openFileInput("Lista");

        DataInputStream dis = new DataInputStream(fis);

        // Read entries until the end of the file is reached
        try {
            while(true) {
                // readUTF throws at end of file (EOFException is an IOException), which ends the
                // loop and closes the streams.
                var = dis.readUTF();
                listas.add(var);
            }
        }catch (IOException e) {
            dis.close();
            fis.close();
        }

        fis = context.openFileInput("Value");

        dis = new DataInputStream(fis);

        try {
            while(true) {
                var = dis.readUTF();
                values.add(var);
            }
        } catch (IOException e) {
            dis.close();
            fis.close();
        }

        // Values and names are paired by position, so both files must list entries in the same
        // order, as saveVars writes them.
        for (int i = 0; i < values.size(); i++) {
            value = values.get(i);
            String lista = listas.get(i);

            if(value.startsWith("F")){
                valueVar.add(value);
                // Function names are stored lower case with a leading @; for example, a name "Sq"
                // with an F value becomes "@sq".
                if (lista.startsWith("@"))
                    listaVar.add(lista);
                else
                    listaVar.add("@" + lista.toLowerCase(Locale.US));
            } else {
                // Plain variables are kept only if the name is already lower case and is not the
                // built-in mem; for example, "X" is dropped.
                if(lista.toLowerCase(Locale.US).equals(lista) && !lista.equals("mem")) {
                    valueVar.add(value);
                    listaVar.add(lista);
                }
            }
        }

        // Rename duplicated function names
        int counter=0;
        String name;
        for (int i = 0; i < listaVar.size(); i++) {
            name = listaVar.get(i);
            if(name.startsWith("@")){
                // indexOf finds the first occurrence, so each later copy of an @ name is renamed:
                // of two "@f" entries, the second becomes "@sys001".
                if(listaVar.indexOf(name)<i){
                    counter++;
                    listaVar.set(i, "@sys00"+counter);
                }
            }
        }
	}
	
	public ArrayList<String> varList(boolean udf) {
		ArrayList<String> subl = new ArrayList<String>();
		String name;
		if (udf) {
			// User entries from nvars onward, except names listed in systemVars.
			for (int i = nvars; i < listaVar.size(); i++) {
				name = listaVar.get(i);
				if(systemVars.indexOf(name)==-1)subl.add(listaVar.get(i));
			}
		}else{
			// Indices from 3 up to nvars, which skips ans, mem and ssize.
			for (int i = 3; i < nvars; i++) {
				subl.add(listaVar.get(i));
			}
		}
		return subl;
	}
	
	public ArrayList<String> sysVarList() {
		ArrayList<String> subl = new ArrayList<String>();
		String name;
			for (int i = nvars; i < listaVar.size(); i++) {
				name = listaVar.get(i);
				if(systemVars.indexOf(name)!=-1)subl.add(listaVar.get(i));
			}
		return subl;
	}
	
	public boolean isSystemVar(String name) {
		return systemVars.indexOf(name)!=-1;
	}
	
	public void eraseAll(boolean value, boolean system) {
		String name;
		for (int i = nvars; i < listaVar.size(); i++) {
            // value true selects plain variables and false selects functions; system selects names
            // in systemVars, or else all the others. i-- keeps the loop on the entry that moved
            // into the removed slot.
            if ((valueVar.get(i).startsWith("F") && !value) || (!valueVar.get(i).startsWith("F") && value)){
				name = listaVar.get(i);
				if ((system && systemVars.indexOf(name)!=-1) || (!system && systemVars.indexOf(name)==-1)) {
					listaVar.remove(i);
					valueVar.remove(i);
					i--;
				}
			}
		}
	}
	
	public void eraseVar(String nvar) {
		int index = listaVar.indexOf(nvar);
		if (index!=-1) {
			listaVar.remove(index);
			valueVar.remove(index);
		}
	}
	
	public boolean addVar(String nvar, String valor) {
		boolean result=false;
        int index = listaVar.indexOf(nvar);
        if(index==-1){
            // New names are accepted only while there are fewer than 200 user entries, unless
            // overflow is set; otherwise the method returns false.
            if(listaVar.size()<(nvars+200) || overflow){
                listaVar.add(nvar);
                valueVar.add(valor);
                lastReplaced = false;
                result=true;
            }
        }else{
            // An existing name counts as success and sets lastReplaced even when replace is off
            // and the old value stays.
            if(replace)valueVar.set(index, valor);
            lastReplaced = true;
            result=true;
        }
        return result;
    }
	
	public boolean searchVar(String nvar) {
		indexV=listaVar.indexOf(nvar);
		return indexV!=-1;
	}
	
	public String valueVar() {
		// Returns "0" when the last searchVar found nothing.
		if (indexV==-1)
			return "0";
		else
			return valueVar.get(indexV);
	}

	public void saveVars() throws IOException {

        FileOutputStream fos = context.openFileOutput("Lista", Context.MODE_PRIVATE);

        DataOutputStream dos = new DataOutputStream(fos);

        String var;

        // Only user entries are written; MODE_PRIVATE replaces the earlier file contents.
        for(int i=nvars;i<listaVar.size() ;i++) {
            var = listaVar.get(i);
            dos.writeUTF(var);
        }

        dos.close();
        fos.close();

        fos = context.openFileOutput("Value", Context.MODE_PRIVATE);

        dos = new DataOutputStream(fos);

        for(int i = nvars;i<valueVar.size() ;i++) {
            var = valueVar.get(i);
            dos.writeUTF(var);
        }
        dos.close();
        fos.close();

	}

	public void backup(DataOutputStream dos) throws IOException {
		String var;
		for(int i=nvars;i<listaVar.size() ;i++) {
			// Writes name and value pairs, tagging each name with a 3-character FRM or VRR prefix
			// depending on whether the value starts with F.
			if (valueVar.get(i).startsWith("F")) {
				var = "FRM" + listaVar.get(i);
			} else {
				var = "VRR" + listaVar.get(i);
			}
			dos.writeUTF(var);
			var = valueVar.get(i);
			dos.writeUTF(var);
		}
	}

	public void restore(String entry, String value) {
		// Drops the 3-character tag written by backup; the entry is appended without checking for
		// an existing name.
		listaVar.add(entry.substring(3));
		valueVar.add(value);
	}

}
