/*
 * Keeps the calculator's table of named functions and computes the built-in ones. Parallel lists
 * hold each entry's name, stored value, category and description: built-in functions and '#'
 * constants come first, and user entries are appended from nfunctions on. A caller finds a name
 * with searchFun, which stores its position in indexF, and passes that position to valueFun.
 * valueFun's switch computes a built-in at that position, or for a later position returns the
 * stored expression with the argument put in. Matrices, vectors and the answer history arrive by
 * reference through loadMatrix, loadVector and loadHist, and searchUnits leaves indexU and indexU2
 * for valueUnit and the temperature case. User entries are stored with saveFuncs/loadFuncs in two
 * private files, or with backup/restore as prefixed pairs.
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

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.primes.Primes;
import org.apache.commons.math3.util.Precision;

public class FuncList {

	/**
	 * Names in lookup order: positions 0-44 are the built-in functions, and each one's position is
	 * its case number in valueFun. Positions 45-65 are the '#' constants, and everything from
	 * nfunctions on is user-defined. addFun and loadFuncs store names lowercased to match
	 * searchFun's lowercased query.
	 */
	private ArrayList<String> listaFun;
	/**
	 * Parallel to listaFun. Built-ins hold "2" exactly where their valueFun case reads a second
	 * argument, and "0" elsewhere. Constants hold an expression after a leading "!", and user
	 * functions hold an expression in which each "?" stands for the argument (see Formula).
	 */
	private ArrayList<String> valueFun;
	/**
	 * One category number per built-in and constant position, with none for user entries. The
	 * function and constant sections reuse the same numbers, so funList(false, 1) returns sin,
	 * cos, tan, asin, acos and atan together with c#, g#, h# and hr#.
	 */
	private ArrayList<Integer> categoryFun;
	
	/**
	 * Unit codes, each starting with an underscore, parallel to valueConv.
	 */
	private ArrayList<String> listaConv;
	/**
	 * Each entry is a two-digit category code, then the unit's size as a number or as an
	 * expression in other unit codes, then ':' and the display text. Code "99" marks the
	 * temperature units.
	 */
	private ArrayList<String> valueConv;
	
	/**
	 * Two-digit code followed by the category name, e.g. "04Time"; unit lookups compare only those
	 * two digits.
	 */
	private ArrayList<String> categories;
	/**
	 * Descriptions for the built-in and constant positions only; the entries for √ and ans are
	 * empty.
	 */
	private ArrayList<String> descrFun;
	
	/**
	 * Position found by the last searchFun, or -1; valueFunFormula and valueDescription read it.
	 */
	public int indexF;
	/**
	 * Source unit's position in listaConv, set by every searchUnits call, or -1 when not found.
	 */
	public int indexU;
	/**
	 * Target unit's position; searchUnits only updates it when the query contains '►', so after a
	 * one-unit search it still holds an earlier value.
	 */
	public int indexU2;
	/**
	 * Angle mode for the trig and polar cases: 0 degrees (×π/180), 2 grads (×π/200), and any other
	 * value radians. The complex checks treat 1 as radians.
	 */
	public int angle;
	/**
	 * Count of built-ins plus constants, fixed in the constructor; user entries start at this
	 * position.
	 */
	public int nfunctions;
	/**
	 * When true, addFun appends new names even past 100 user entries.
	 */
	public boolean overflow=false;
	/**
	 * Set by a successful addFun: true if it overwrote an existing entry, false if it appended
	 * one.
	 */
	public boolean lastReplaced;
	
	private Context context;
	
	/**
	 * Answer history read by ans; it starts empty and is replaced by the caller's list in
	 * loadHist.
	 */
	private ArrayList<String> valuesH;
	
	/**
	 * Matrices addressed by the names a, b, c and x. They are null until loadMatrix runs, so det,
	 * nrows, ncols and valueMat need that call first.
	 */
	private ListMatrix listaMatA,listaMatB, listaMatC,listaMatX;
	
	/**
	 * Vectors addressed as u, v and w; null until loadVector runs.
	 */
	private ListVector vectorU, vectorV, vectorW;

	/**
	 * Fills the parallel lists position by position, so the add order of categoryFun, descrFun and
	 * valueFun must follow listaFun exactly. Inserting a name among the built-ins would shift
	 * every later position, and with it the case numbers in valueFun.
	 */
	public FuncList(Context cont){
		
		context=cont;
		
		indexF=-1;
		listaFun=new ArrayList<String>();
		categoryFun=new ArrayList<Integer>();
		descrFun=new ArrayList<String>();
		valueFun=new ArrayList<String>();
		listaFun.add("det");
		listaFun.add("sin");
		listaFun.add("cos");
		listaFun.add("tan");
		listaFun.add("ln");
		listaFun.add("log10");
		listaFun.add("asin");
		listaFun.add("acos");
		listaFun.add("atan");
		listaFun.add("\u221A"); //√
		listaFun.add("tcnv");
		listaFun.add("sinh");
		listaFun.add("cosh");
		listaFun.add("tanh");
		listaFun.add("round");
		listaFun.add("asinh");
		listaFun.add("acosh");
		listaFun.add("atanh");
		listaFun.add("abs");
		listaFun.add("int"); 
		listaFun.add("frac"); 
		listaFun.add("npr");
		listaFun.add("ncr");
		listaFun.add("mod");
		listaFun.add("gcd");
		listaFun.add("lcm");
		listaFun.add("log");
		listaFun.add("ans");
		listaFun.add("angle"); 
		listaFun.add("imag"); 
		listaFun.add("real");
		listaFun.add("p2rx");
		listaFun.add("p2ry");
		listaFun.add("conj");
		listaFun.add("prime");
		listaFun.add("rand"); 
		listaFun.add("not");
		listaFun.add("norm");
		listaFun.add("dotp");
		listaFun.add("nrows");
		listaFun.add("ncols");
		listaFun.add("sgn"); 
		listaFun.add("sqrt");
		listaFun.add("exp"); 
		listaFun.add("undef"); 

		// Categories and descriptions, in the same order as the names above.
		categoryFun.add(6);
		descrFun.add("Determinant");
		categoryFun.add(1);
		descrFun.add("Sine");
		categoryFun.add(1);
		descrFun.add("Cosine");
		categoryFun.add(1);
		descrFun.add("Tangent");
		categoryFun.add(2);
		descrFun.add("Natural logarithm");
		categoryFun.add(2);
		descrFun.add("Logarithm base 10");
		categoryFun.add(1);
		descrFun.add("ArcSine");
		categoryFun.add(1);
		descrFun.add("ArcCosine");
		categoryFun.add(1);
		descrFun.add("ArcTangent");
		// √ gets category 0 and no description; its case (9) computes the same square root as sqrt
		// (case 42).
		categoryFun.add(0);
		descrFun.add("");
		categoryFun.add(8);
		descrFun.add("Temperature convert");
		categoryFun.add(3);
		descrFun.add("Hyperbolic sine");
		categoryFun.add(3);
		descrFun.add("Hyperbolic cosine");
		categoryFun.add(3);
		descrFun.add("Hyperbolic tangent");
		categoryFun.add(7);
		descrFun.add("Round");
		categoryFun.add(3);
		descrFun.add("Inverse hyp. sine");
		categoryFun.add(3);
		descrFun.add("Inverse hyp. cosine");
		categoryFun.add(3);
		descrFun.add("Inverse hyp. tangent");
		categoryFun.add(5);
		descrFun.add("Absolute value");
		categoryFun.add(7);
		descrFun.add("Integer part");
		categoryFun.add(7);
		descrFun.add("Fractional part"); 
		categoryFun.add(4);
		descrFun.add("Permutations");
		categoryFun.add(4);
		descrFun.add("Combinations"); 
		categoryFun.add(7);
		descrFun.add("Modulus");
		categoryFun.add(7);
		descrFun.add("Greatest c. divisor");
		categoryFun.add(7);
		descrFun.add("Least c. multiple"); 
		categoryFun.add(2);
		descrFun.add("Logarithm");
		categoryFun.add(0);
		descrFun.add("");
		categoryFun.add(5); 
		descrFun.add("Angle");
		categoryFun.add(5); 
		descrFun.add("Imaginary part");
		categoryFun.add(5); 
		descrFun.add("Real part");
		// p2rx and p2ry share one description.
		categoryFun.add(5); 
		descrFun.add("Polar to Rectangular"); 
		categoryFun.add(5); 
		descrFun.add("Polar to Rectangular"); 
		
		categoryFun.add(5); 
		descrFun.add("Conjugate");
		categoryFun.add(7); 
		descrFun.add("Test prime");
		categoryFun.add(4);
		descrFun.add("Random number"); 
		categoryFun.add(8); 
		descrFun.add("Logical negation");
		categoryFun.add(6); 
		descrFun.add("Norm (length)");
		categoryFun.add(6); 
		descrFun.add("Dot(scalar) product");
		categoryFun.add(6); 
		descrFun.add("Number of rows");
		categoryFun.add(6); 
		descrFun.add("Number of columns");
		categoryFun.add(7); 
		descrFun.add("Signum (sign)");
		categoryFun.add(8); 
		descrFun.add("Square root");
		categoryFun.add(2); 
		descrFun.add("Exponential");
		
		categoryFun.add(7); 
		descrFun.add("Test undefined value");
	 
		// Constants; the trailing '#' keeps them apart from function names, and their values below
		// refer to each other by these names.
		listaFun.add("c#");
		listaFun.add("g#");
		listaFun.add("h#");
		listaFun.add("hr#");
		listaFun.add("\u03BC0#"); //μ
		listaFun.add("\u03B50#"); //ε
		listaFun.add("z0#");
		listaFun.add("ke#");
		listaFun.add("e#");
		listaFun.add("me#");
		listaFun.add("re#");
		listaFun.add("\u03B1#"); //α
		listaFun.add("ri#");
		listaFun.add("a0#");
		listaFun.add("eh#");
		listaFun.add("mp#");
		listaFun.add("mu#");
		listaFun.add("na#");
		listaFun.add("r#");
		listaFun.add("kb#");
		listaFun.add("f#"); //Faraday constant
		
		// The constants use category numbers 1-4 for their own grouping.
		categoryFun.add(1); 
		descrFun.add("Speed of light");
		categoryFun.add(1); 
		descrFun.add("Gravitational cons."); 
		categoryFun.add(1); 
		descrFun.add("Planck cons."); 
		categoryFun.add(1); 
		descrFun.add("Reduced Planck cons."); 
		categoryFun.add(2); 
		descrFun.add("Vacuum permeability");
		categoryFun.add(2); 
		descrFun.add("Vacuum permittivity");
		categoryFun.add(2); 
		descrFun.add("Impedance of vacuum");
		categoryFun.add(2); 
		descrFun.add("Coulomb's cons.");
		categoryFun.add(2); 
		descrFun.add("Elementary charge");
		categoryFun.add(3); 
		descrFun.add("Electron mass");
		categoryFun.add(3); 
		descrFun.add("Electron radius");
		categoryFun.add(3); 
		descrFun.add("Fine structure");
		categoryFun.add(3); 
		descrFun.add("Rydberg cons.");
		categoryFun.add(3); 
		descrFun.add("Bohr radius");
		categoryFun.add(3); 
		descrFun.add("Hartree energy");
		categoryFun.add(3); 
		descrFun.add("Proton mass");
		categoryFun.add(4); 
		descrFun.add("Atomic mass");
		categoryFun.add(4); 
		descrFun.add("Avogadro's number");
		categoryFun.add(4); 
		descrFun.add("Ideal gas cons."); 
		categoryFun.add(4); 
		descrFun.add("Boltzmann cons."); 
		categoryFun.add(4); 
		descrFun.add("Faraday cons."); 
		
		// One entry per built-in. "2" sits at positions 10, 14, 21-26, 31, 32 and 38, the cases
		// that read value2.
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("2");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("2");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("2");
		valueFun.add("2"); 
		valueFun.add("2");
		valueFun.add("2");
		valueFun.add("2");
		valueFun.add("2");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0"); 
		valueFun.add("0");
		valueFun.add("2");
		valueFun.add("2"); 
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("2");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		valueFun.add("0");
		
		valueFun.add("!299792458");
		valueFun.add("!6.6738480Ê-11");
		valueFun.add("!6.6260695729Ê-34");
		valueFun.add("!h#/(2\u03C0)");
		valueFun.add("!4\u03C0*1Ê-7");
		valueFun.add("!1/(\u03BC0#*c#^2)"); //Vacuum permitivity
		valueFun.add("!\u03BC0#*c#");//Impedance of vacuum
		valueFun.add("!1/(4\u03C0*\u03B50#)");//Coulomb's cons.
		valueFun.add("!1.60217656535Ê-19");//e#
		valueFun.add("!9.1093829140Ê-31");
		valueFun.add("!e#^2/(4\u03C0*\u03B50#*me#*c#^2)");
		valueFun.add("!\u03BC0#*e#^2*c#/(2h#)");//Fine structure
		valueFun.add("!\u03B1#^2*me#*c#/(2h#)");
		valueFun.add("!\u03B1#/(4\u03C0*ri#)");
		valueFun.add("!2ri#*h#*c#");
		valueFun.add("!1.67262177774Ê-27"); //kg 
		valueFun.add("!1.66053892173Ê-27"); //kg 
		valueFun.add("!6.0221412927Ê23"); 
		valueFun.add("!8.314462175");
		valueFun.add("!r#/na#");//kb
		valueFun.add("!na#*e#");
		
		// Set before any user entries are loaded, so it marks where the built-in section ends.
		nfunctions=listaFun.size();
		angle=0;
		
		valuesH=new ArrayList<String>();
		initConversions();
	}
	
	/**
	 * Returns the internal list itself, so changes made by a caller alter the table.
	 */
	ArrayList<String> CategoriesList(){
		
		return categories;
	}
	 
	/**
	 * Builds display lines for one two-character category code such as "01": the unit code padded
	 * with spaces to seven characters, then the text after the first ':'. For example, "_m" with
	 * "011:* meter" gives "_m" plus five spaces plus "* meter".
	 */
	ArrayList<String> UnitList(String category){
		
		ArrayList<String> subl=new ArrayList<String>();
		String descr;
		String code;
		int pos;
		
		for (int i=0;i<valueConv.size();i++){
			if (category.equals(valueConv.get(i).substring(0,2))){
				pos=valueConv.get(i).indexOf(":");
				descr=valueConv.get(i).substring(pos+1);
				code=listaConv.get(i);
				// Codes of seven characters or more are left unpadded.
				for (int j=code.length();j<7;j++) {
					code=code+" ";
				}
				subl.add(code+descr);
			}
		}
		
		return subl;
	}
	
	/**
	 * Accepts one unit code, or two joined by '►', after lowercasing. A pair counts as found only
	 * when both codes exist and share a category code. "_c►_f" is true (both "99"), while "_m►_s"
	 * is false (01 against 04).
	 */
	boolean searchUnits(String nunit){
		
		String nunit1,nunit2="";
		String s=nunit.toLowerCase(Locale.US);
		int pos;
		int num=1;
		boolean bfound;
		
		if (s.contains("\u25BA")) { //►
			num=2;
			pos=s.indexOf("\u25BA");
			nunit1=s.substring(0,pos);
			nunit2=s.substring(pos+1);
		}
		else nunit1=s;
		
		indexU=listaConv.indexOf(nunit1);
		
		if (num==1) bfound= (indexU!=-1);
		else {
			indexU2=listaConv.indexOf(nunit2);
			
			// Only the two-digit prefixes are compared; the sizes are not consulted here.
			if  ((indexU!=-1)&&(indexU2!=-1)) bfound=(valueConv.get(indexU).substring(0,2).equals(valueConv.get(indexU2).substring(0,2)));
		    else bfound=false;
		}
		return bfound;
	}
	
	/**
	 * Number of user entries, i.e. everything past the built-ins and constants.
	 */
	public int size(){
		
		return listaFun.size()-nfunctions;
	}
	
	/**
	 * Keeps the caller's list itself, so entries the caller adds later are visible to ans.
	 */
	public void loadHist(ArrayList<String> values){
		
		valuesH=values;
	}
	
	public void loadMatrix(ListMatrix matA,ListMatrix matB,ListMatrix matC,ListMatrix matX){
		
		listaMatA=matA;
		listaMatB=matB;
		listaMatC=matC;
		listaMatX=matX;
		
	}
	
	public void loadVector(ListVector vecU,ListVector vecV,ListVector vecW){
		
		vectorU=vecU;
		vectorV=vecV;
		vectorW=vecW;
	}
	
	/**
	 * Appends user names from "ListaF", then their values from "ValueF". Each loop ends normally
	 * when readUTF throws at end of file, and the streams are closed in that handler. saveFuncs
	 * writes both files in the same order, so the positions pair up again. A missing file makes
	 * openFileInput throw FileNotFoundException outside the try, straight to the caller. If only
	 * "ValueF" is missing, the names have already been appended.
	 */
	public void loadFuncs() throws IOException{
		
		DataInputStream dis;
		FileInputStream fis;
		String var;
		
		fis=context.openFileInput("ListaF");
		dis= new DataInputStream(fis);
		try{
			for (;;){
				var=dis.readUTF();
				// Lowercased so that searchFun, which lowercases its query, finds them.
				listaFun.add(var.toLowerCase(Locale.US));
			}
			
		} catch (IOException e){
			dis.close();
			fis.close(); 
		}
		
		fis=context.openFileInput("ValueF");
		dis=new DataInputStream(fis);
		try{
			for (;;){
				var=dis.readUTF();
				valueFun.add(var);
			}
			
		} catch (IOException e){
			dis.close();
			fis.close(); 
		}
	}
	
	public void setAngle(int anglemode){
		
		angle=anglemode;
	}
	
	/**
	 * With udf true, returns the names of all user entries, functions and constants alike.
	 * Otherwise it returns the built-in and constant names whose category equals the argument;
	 * category 0 yields √ and ans.
	 */
	public ArrayList<String> funList(boolean udf, int category){
		
		ArrayList<String> subl=new ArrayList<String>();
		
		if (udf) {
			for (int i=nfunctions;i<listaFun.size();i++){
				subl.add(listaFun.get(i));
			}
			
			return subl;
		}
		for (int i=0;i<nfunctions;i++) {
			
			if (category==categoryFun.get(i)) subl.add(listaFun.get(i));
		}
		return subl;
	}
	
	/**
	 * system true removes the first match, otherwise the last. loadFuncs and restore append
	 * without a duplicate check, so the last match is the later entry. nfunc is compared as given,
	 * without lowercasing. Removing a position below nfunctions would move the built-ins out of
	 * step with valueFun's cases and categoryFun.
	 */
	public void eraseFun(String nfunc,boolean system){
		
		int index;
		
		if (system) index=listaFun.indexOf(nfunc);
		else index=listaFun.lastIndexOf(nfunc);
		
		if (index!=-1){
			listaFun.remove(index);
			valueFun.remove(index);
		}
		
	}
	
	/**
	 * Removes user entries of one kind: constants (value starting with "!") when Kons is true,
	 * functions otherwise.
	 */
	public void eraseAll(boolean Kons){
		
		for (int i=nfunctions;i<listaFun.size();i++){
			if (((!valueFun.get(i).startsWith("!")))&&(!Kons)||((valueFun.get(i).startsWith("!"))&&Kons)){
				listaFun.remove(i);
				valueFun.remove(i);
				// After a removal the next entry moves into position i; stepping back makes the
				// loop test it, otherwise the entry right after each removed one would be skipped.
				i--;
			}
		}
	}
	
	/**
	 * If the lowercased name already exists anywhere in the list, its value is overwritten, at a
	 * built-in position too. Otherwise the entry is appended while there are fewer than 100 user
	 * entries, or at any count once overflow is set. Returns false only when the limit blocks an
	 * append: with 100 user entries a new name fails, but an existing one is still replaced.
	 */
	public boolean addFun(String nfunc,String expresion){
		
		boolean bdone=false;
       int index;
       String s=nfunc.toLowerCase(Locale.US);
		
		index=listaFun.indexOf(s);
		if (index==-1){
			if ((listaFun.size()<(nfunctions+100))||overflow){
				listaFun.add(s);
				valueFun.add(expresion);
				lastReplaced=false;
				bdone=true;
			}
		} else {
			valueFun.set(index, expresion);
			lastReplaced=true;
			bdone=true;
		}
		
		return bdone;
	}
	
	/**
	 * Lowercases the name and stores the match in indexF: the first match when system is true, the
	 * last otherwise. Returns whether a match was found.
	 */
	public boolean searchFun(String nfunc, boolean system){
		
		String s=nfunc.toLowerCase(Locale.US);
		
		if (system) indexF=listaFun.indexOf(s);
		else indexF=listaFun.lastIndexOf(s);
		
		return (indexF!=-1);
	}
	
	/**
	 * Computes the entry at position index on its argument strings. realmode selects
	 * Evaluador.conv2real or conv2complex for parsing and the real or complex branch of each case.
	 * Real results come back as plain number text, complex results from Complex2String carry a
	 * leading "?", and failed domain or type checks give "NaN". Positions past the built-ins give
	 * "?UDF" followed by the stored expression.
	 */
	public String valueFun(String value, String value2, int index,boolean realmode){
		
		String s="NaN"; 
		String u1; 
		String u2;
		Complex cvalue=new Complex(0,0);
		Complex cvalue2=new Complex(0,0);
		double dvalue=0; 
		double dvalue2=0;
		double trigvalue;
		double rpart;
		Complex trigvalue2;
		ListMatrix listaMat;
		ListVector vector, vector2;
		int num,ind;
		
		// Positions 0 and 37-40 take a matrix or vector name as value, and positions 10 and 38
		// take a unit string or vector name as value2, so those arguments are not parsed as
		// numbers.
		if (realmode){
			if ((index!=0)&&(index!=37)&&(index!=38)&&(index!=39)&&(index!=40)) dvalue=Evaluador.conv2real(value);
			if ((index!=10)&&(index!=38)) dvalue2=Evaluador.conv2real(value2);
		} else{
			if ((index!=0)&&(index!=37)&&(index!=38)&&(index!=39)&&(index!=40)) cvalue=Evaluador.conv2complex(value);
			if ((index!=10)&&(index!=38)) cvalue2=Evaluador.conv2complex(value2);
		}
		
		switch (index){
		// -1 is what searchFun leaves in indexF when nothing matched.
		case -1:
			s="0";
			break;
		// det accepts only a, b and c, and only a square matrix.
		case 0: //det()
			if (value.equalsIgnoreCase("a")) listaMat=listaMatA;
			else if (value.equalsIgnoreCase("b")) listaMat=listaMatB;
			else if (value.equalsIgnoreCase("c")) listaMat=listaMatC;
			else {
				s="NaN";
				break;
			} 
			
			if (listaMat.nCols()!=listaMat.nRows()) {
				s="NaN";
				break;
			}
			Matrix Mat=new Matrix(context);
			s=String.valueOf(Mat.determinant(listaMat)); 
			break;
		// Results whose magnitude is below 1e-15 become "0". In degree mode sin(180) computes
		// Math.sin(π), about 1.22e-16, and so shows 0.
		case 1: //sin  
			if (realmode){
				if (angle==0) trigvalue=Math.sin(Math.PI*dvalue/180.0);
				else if (angle==2) trigvalue=Math.sin(Math.PI*dvalue/200.0);
				else trigvalue=Math.sin(dvalue);
				if (Math.abs(trigvalue)<1e-15) s="0";
				else s=String.valueOf(trigvalue);
			}else{
				// A complex argument is only allowed in radians; a non-zero imaginary part in
				// degree or grad mode gives NaN.
				if ((angle!=1)&&cvalue.getImaginary()!=0){
					s="NaN";
					break;
				}
				if (angle==0) trigvalue2=cvalue.multiply(Math.PI/180.0).sin();
				else if (angle==2) trigvalue2=cvalue.multiply(Math.PI/200.0).sin();
				else trigvalue2=cvalue.sin();
				if ((trigvalue2.getImaginary()==0)&&(Math.abs(trigvalue2.getReal())<1e-15)) s="0";
				else s="?"+Evaluador.Complex2String(trigvalue2);
			}
			break;
		case 2: //cos
			if (realmode){
				if (angle==0) trigvalue=Math.cos(Math.PI*dvalue/180.0);
				else if (angle==2) trigvalue=Math.cos(Math.PI*dvalue/200.0);
				else trigvalue=Math.cos(dvalue);
				if (Math.abs(trigvalue)<1e-15) s="0";
				else s=String.valueOf(trigvalue);
			}else{
				if ((angle!=1)&&cvalue.getImaginary()!=0){
					s="NaN";
					break;
				}
				if (angle==0) trigvalue2=cvalue.multiply(Math.PI/180.0).cos();
				else if (angle==2) trigvalue2=cvalue.multiply(Math.PI/200.0).cos();
				else trigvalue2=cvalue.cos();
				if ((trigvalue2.getImaginary()==0)&&(Math.abs(trigvalue2.getReal())<1e-15)) s="0";
				else s="?"+Evaluador.Complex2String(trigvalue2);
			}
			break;
		case 3: //tan
			if (realmode){
				if (angle==0) trigvalue=Math.tan(Math.PI*dvalue/180.0);
				else if (angle==2) trigvalue=Math.tan(Math.PI*dvalue/200.0);
				else trigvalue=Math.tan(dvalue);
				if (Math.abs(trigvalue)<1e-15) s="0";
				else s=String.valueOf(trigvalue);
			} else {
				if ((angle!=1)&&cvalue.getImaginary()!=0){
					s="NaN";
					break;
				}
				if (angle==0) trigvalue2=cvalue.multiply(Math.PI/180.0).tan();
				else if (angle==2) trigvalue2=cvalue.multiply(Math.PI/200.0).tan();
				else trigvalue2=cvalue.tan();
				if ((trigvalue2.getImaginary()==0)&&(Math.abs(trigvalue2.getReal())<1e-15)) s="0";
				else s="?"+Evaluador.Complex2String(trigvalue2);
			}
			break;
		// In complex mode a non-negative real argument takes the real logarithm, so the result has
		// no "?" prefix; ln(0) gives -Infinity.
		case 4:  //ln
			if (realmode) 	s=String.valueOf(Math.log(dvalue));
			else{
				if ((cvalue.getImaginary()==0.0)&&(cvalue.getReal()>=0)) s=String.valueOf(Math.log(cvalue.getReal()));
				else s="?"+Evaluador.Complex2String(cvalue.log());
			}
			break;
		// The complex form divides log(z) by log(10).
		case 5: //log10
			if (realmode) s=String.valueOf(Math.log10(dvalue));
			else s="?"+Evaluador.Complex2String((cvalue.log()).divide(Complex.valueOf(10).log()));
			break;
		// The complex branch drops an imaginary part below 1e-14 before the mode check. asin of a
		// real number in [-1, 1] therefore still works in degree mode, while asin(2) stays complex
		// there and gives NaN.
		case 6: //asin
			if (realmode) {
				if (angle==0) s=String.valueOf(180*Math.asin(dvalue)/Math.PI);
				else if (angle==2) s=String.valueOf(200*Math.asin(dvalue)/Math.PI);
				else s=String.valueOf(Math.asin(dvalue));
			}else{
				cvalue=cvalue.asin();
				if (Math.abs(cvalue.getImaginary())<1e-14) cvalue=new Complex(cvalue.getReal());
				if ((angle!=1)&&cvalue.getImaginary()!=0){
					s="NaN";
					break;
				}
				if (angle==0) cvalue=cvalue.multiply(180.0/Math.PI);
				else if (angle==2) cvalue=cvalue.multiply(200.0/Math.PI);
				s="?"+Evaluador.Complex2String(cvalue);
			}
			 break;
		case 7: //acos
			if (realmode) {
				if (angle==0) s=String.valueOf(180*Math.acos(dvalue)/Math.PI);
				else if (angle==2) s=String.valueOf(200*Math.acos(dvalue)/Math.PI);
				else s=String.valueOf(Math.acos(dvalue));
			} else {
				cvalue=cvalue.acos();
				if (Math.abs(cvalue.getImaginary())<1e-14) cvalue=new Complex(cvalue.getReal());
				if ((angle!=1)&&cvalue.getImaginary()!=0){
					s="NaN";
					break;
				}
				if (angle==0) cvalue=cvalue.multiply(180.0/Math.PI);
				else if (angle==2) cvalue=cvalue.multiply(200.0/Math.PI);
				s="?"+Evaluador.Complex2String(cvalue);
			}
			break;
		case 8: //atan
			if (realmode) {
				if (angle==0) s=String.valueOf(180*Math.atan(dvalue)/Math.PI);
				else if (angle==2) s=String.valueOf(200*Math.atan(dvalue)/Math.PI);
				else s=String.valueOf(Math.atan(dvalue));
			}else{
				cvalue=cvalue.atan();
				if (Math.abs(cvalue.getImaginary())<1e-14) cvalue=new Complex(cvalue.getReal());
				if ((angle!=1)&&cvalue.getImaginary()!=0){
					s="NaN";
					break;
				}
				if (angle==0) cvalue=cvalue.multiply(180.0/Math.PI);
				else if (angle==2) cvalue=cvalue.multiply(200.0/Math.PI);
				s="?"+Evaluador.Complex2String(cvalue);
			}  
			break; 
		case 9: //sqrt
			if (realmode) s=String.valueOf(Math.sqrt(dvalue));
			else s="?"+Evaluador.Complex2String((cvalue.sqrt()));
			break;  
		// value is the number and value2 the unit text. Non-temperature units, and text that
		// searchUnits cannot match, return the number unchanged. Temperatures pass through Kelvin:
		// 100 with "_c►_f" becomes 373.15 K, then (373.15−273.15)×1.8+32 = 212.
		case 10: //tcnv
			if ((!realmode)&&(cvalue.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (!realmode) dvalue=cvalue.getReal();
			if (searchUnits(value2)) {
				if (!(valueConv.get(indexU).substring(0,2).equals("99"))) s=String.valueOf(dvalue);
				else {
					u1=listaConv.get(indexU);
					// Without '►' the target is Kelvin.
					if (value2.contains("\u25BA")) u2=listaConv.get(indexU2); //►
					else u2="_k";
					// Rankine goes to Kelvin by dividing by 1.8 and comes back by multiplying.
					if (u1.equals("_c")) dvalue+=273.15;
					else if (u1.equals("_f")) dvalue=(dvalue-32.0)/1.8+273.15;
					else if (u1.equals("_r")) dvalue=dvalue/1.8;
					if (u2.equals("_c")) dvalue-=273.15;
					else if (u2.equals("_f")) dvalue=(dvalue-273.15)*1.8+32.0;
					else if (u2.equals("_r")) dvalue=dvalue*1.8;
					s=String.valueOf(dvalue);
				}
			}else s=String.valueOf(dvalue);
			break; 
		case 11: //sinh 
			if (realmode) s=String.valueOf(Math.sinh(dvalue));
			else s="?"+Evaluador.Complex2String(cvalue.sinh());
			break;
		case 12: //cosh 
			if (realmode) s=String.valueOf(Math.cosh(dvalue));
			else s="?"+Evaluador.Complex2String(cvalue.cosh());
			break;
		case 13: //tanh
			if (realmode) s=String.valueOf(Math.tanh(dvalue));
			else s="?"+Evaluador.Complex2String(cvalue.tanh());
			break; 
		// value2 is the number of decimals: an integer of magnitude at most 14, passed to
		// Precision.round. round(3.14159, 2) gives 3.14, and negative counts round to tens,
		// hundreds and so on. The complex branch rounds the real and imaginary parts separately.
		case 14: //round
			if ((!realmode)&&(cvalue2.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (realmode){
				if ((Math.floor(dvalue2)!=dvalue2)||(Math.abs(dvalue2)>14)) {
					s="NaN";
					break;
				}
				num=(int)Math.floor(dvalue2); 
				s=String.valueOf(Precision.round(dvalue, num));
			} else {
				trigvalue=cvalue.getImaginary();
				rpart=cvalue.getReal();
				dvalue2=cvalue2.getReal();
				if ((Math.floor(dvalue2)!=dvalue2)||(Math.abs(dvalue2)>14)) {
					s="NaN";
					break;
				}
				num=(int)Math.floor(dvalue2);
				trigvalue=Precision.round(trigvalue, num);
				rpart=Precision.round(rpart, num);
				cvalue=new Complex(rpart,trigvalue);
				s="?"+Evaluador.Complex2String(cvalue);
			}
			break;
		// Real form ln(x+√(1+x²)); in complex mode a non-negative real argument uses the same real
		// formula.
		case 15: //asinh
			if (realmode) s=String.valueOf(Math.log(dvalue+Math.sqrt(1.0+Math.pow(dvalue, 2))));
			else{
				if ((cvalue.getImaginary()==0.0)&&(cvalue.getReal()>=0)) s=String.valueOf(Math.log(cvalue.getReal()+Math.sqrt(1.0+Math.pow(cvalue.getReal(), 2))));
				else {
					trigvalue2=cvalue.pow(2).add(1.0).sqrt();
					cvalue=(cvalue.add(trigvalue2)).log(); 
					s="?"+Evaluador.Complex2String(cvalue);
				}
			}
			break;
		// In real mode ln(x+√(x²−1)) is NaN for every x below 1. The complex form uses
		// √(z+1)·√(z−1) rather than √(z²−1).
		case 16: //acosh 
			if (realmode) s=String.valueOf(Math.log(Math.sqrt(Math.pow(dvalue, 2)-1.0)+dvalue));
			else{
				Complex trigvalue3=cvalue.add(1.0).sqrt();
				Complex trigvalue4=cvalue.subtract(1.0).sqrt();
				cvalue=(trigvalue3.multiply(trigvalue4).add(cvalue)).log();
				s="?"+Evaluador.Complex2String(cvalue);
			}
			break;
		// 0.5·ln((1+x)/(1−x)): x = 1 gives Infinity and |x| > 1 gives NaN in real mode.
		case 17: //atanh 
			if (realmode) s=String.valueOf(0.5*Math.log((1.0+dvalue)/(1.0-dvalue)));
			else{
				Complex trigvalue3=cvalue.add(1.0);
				Complex trigvalue4=Complex.valueOf(1.0).subtract(cvalue);
				
				cvalue=(trigvalue3.divide(trigvalue4)).log().multiply(0.5);
				s="?"+Evaluador.Complex2String(cvalue);
			} 
			break;
		// The complex modulus is returned as a plain number, without "?".
		case 18: //abs 
			if (realmode) s=String.valueOf(Math.abs(dvalue));
			else s=String.valueOf(cvalue.abs());
			break;
		// Truncates toward zero through intpart: int(-2.7) is -2, and frac(-2.7) is about -0.7.
		case 19: //int 
			if ((!realmode)&&(cvalue.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (!realmode) dvalue=cvalue.getReal();
			s=String.valueOf(intpart(dvalue));
			break;
		case 20: //frac 
			if ((!realmode)&&(cvalue.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (!realmode) dvalue=cvalue.getReal();
			s=String.valueOf(dvalue-intpart(dvalue));
			break;
		// checkparameter1 requires non-negative integers with k ≤ n; npr(5,2) multiplies 5·4 = 20.
		case 21: //npr
			if ((!realmode)&&(cvalue.getImaginary()!=0)||(cvalue2.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (!realmode){
				dvalue=cvalue.getReal();
				dvalue2=cvalue2.getReal();
			}
			if (checkparameter1(dvalue,dvalue2).equals("NaN")) s="NaN";
			else s=String.valueOf(permutation(dvalue,dvalue2));
			 break;
		// Same checks as npr; ncr(5,2) gives 10 through combination.
		case 22: //ncr
			if ((!realmode)&&(cvalue.getImaginary()!=0)||(cvalue2.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (!realmode){
				dvalue=cvalue.getReal();
				dvalue2=cvalue2.getReal();
			}
			if (checkparameter1(dvalue,dvalue2).equals("NaN")) s="NaN";
			else s=String.valueOf(combination(dvalue, dvalue2));
			 break;
		// Java's % keeps the sign of the first argument: mod(-7,3) gives -1.0, and a zero divisor
		// gives NaN.
		case 23: //mod
			if ((!realmode)&&(cvalue.getImaginary()!=0)||(cvalue2.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (!realmode){
				dvalue=cvalue.getReal();
				dvalue2=cvalue2.getReal();
			}
			s=String.valueOf(dvalue%dvalue2);
			break;
		// Signs are dropped first. checkparameter2 turns a zero into NaN and any non-integer into
		// the answer 1; gcd(12,18) is 6.
		case 24: //gcd 
			if ((!realmode)&&(cvalue.getImaginary()!=0)||(cvalue2.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (!realmode){
				dvalue=cvalue.getReal();
				dvalue2=cvalue2.getReal();
			}
			dvalue=Math.abs(dvalue);
			dvalue2=Math.abs(dvalue2);
			if (checkparameter2(dvalue,dvalue2).equals("NaN")) s="NaN";
			else{
				if (checkparameter2(dvalue,dvalue2).equals("1")) s="1";
				else s=String.valueOf(gcd(dvalue,dvalue2));
			}
			break;
		// The product divided by the gcd, e.g. lcm(4,6) = 24/2 = 12; for non-integers it is the
		// product itself.
		case 25: //lcm
			if ((!realmode)&&(cvalue.getImaginary()!=0)||(cvalue2.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (!realmode){
				dvalue=cvalue.getReal();
				dvalue2=cvalue2.getReal();
			}
			dvalue=Math.abs(dvalue);
			dvalue2=Math.abs(dvalue2);
			if (checkparameter2(dvalue,dvalue2).equals("NaN")) s="NaN";
			else{
				if (checkparameter2(dvalue,dvalue2).equals("1")) s=String.valueOf(dvalue*dvalue2);
				else s=String.valueOf(dvalue*dvalue2/gcd(dvalue,dvalue2));
			}
			break;
		// value is the number and value2 the base: log(8,2) is ln 8 / ln 2.
		case 26: //log with n base
			if (realmode) s=String.valueOf(Math.log(dvalue)/Math.log(dvalue2));
			else s="?"+Evaluador.Complex2String(cvalue.log().divide(cvalue2.log()));
			break;
		// Counts back from the end of the history, ignoring sign and fraction. With five entries
		// ans(1) reads position 4, the latest, while ans(0) and ans(6) fall outside and give NaN.
		case 27: //ans -1=last answer
			if ((!realmode)&&(cvalue.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (!realmode) dvalue=cvalue.getReal();
			num=(int)Math.floor(Math.abs(dvalue)); 
			ind=valuesH.size()-num; 
			if ((ind<(valuesH.size()))&&(ind>=0)) s=valuesH.get(ind);
			else s="NaN";
			break;
		// Argument of the number in the current angle mode; in real mode a negative number gives
		// 180 in degrees.
		case 28:
			if (realmode) cvalue=new Complex(dvalue);
			dvalue=cvalue.getArgument();
			if (angle==0) dvalue=(180.0*dvalue)/Math.PI;
			else if (angle==2) dvalue=(200.0*dvalue)/Math.PI;
			s=String.valueOf(dvalue);
			break; 
		case 29:
			if (realmode) cvalue=new Complex(dvalue);
			s=String.valueOf(cvalue.getImaginary());
			break; 
		case 30:
			if (realmode) cvalue=new Complex(dvalue);
			s=String.valueOf(cvalue.getReal());
			break; 
		// value is the radius and value2 the angle: p2rx(2,60) in degrees is 2·cos 60°, about 1.
		// Results under 1e-13 become "0".
		case 31:
			if ((!realmode)&&((cvalue.getImaginary()!=0)||(cvalue2.getImaginary()!=0))){
				s="NaN";
				break;
			}
			if (!realmode){
				dvalue=cvalue.getReal();
				dvalue2=cvalue2.getReal();
			}
			if (angle==0) trigvalue=dvalue*Math.cos(Math.PI*dvalue2/180.0);
			else if (angle==2) trigvalue=dvalue*Math.cos(Math.PI*dvalue2/200.0);
			else trigvalue=dvalue*Math.cos(dvalue2);
			if (Math.abs(trigvalue)<1e-13) s="0";
			else s=String.valueOf(trigvalue);
			break;
		// Same as p2rx but with the sine, giving the y coordinate.
		case 32:
			if ((!realmode)&&(cvalue.getImaginary()!=0)||(cvalue2.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (!realmode){
				dvalue=cvalue.getReal();
				dvalue2=cvalue2.getReal();
			}
			if (angle==0) trigvalue=dvalue*Math.sin(Math.PI*dvalue2/180.0);
			else if (angle==2) trigvalue=dvalue*Math.sin(Math.PI*dvalue2/200.0);
			else trigvalue=dvalue*Math.sin(dvalue2);
			if (Math.abs(trigvalue)<1e-13) s="0";
			else  s=String.valueOf(trigvalue);
			break;
		// Returns the "?" form even in real mode.
		case 33: 
			if (realmode) cvalue=new Complex(dvalue);
			cvalue=cvalue.conjugate();
			s="?"+Evaluador.Complex2String(cvalue);
			break;
		// Accepts integers from 0 to Integer.MAX_VALUE; the answer is "1" or "0".
		case 34: //test prime
			if ((!realmode)&&(cvalue.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (!realmode) dvalue=cvalue.getReal();
			if ((dvalue<0)||(Math.floor(dvalue)!=dvalue)||(dvalue>Integer.MAX_VALUE)||(Double.isNaN(dvalue))){
				s="NaN";
				break;
			}
			num=(int)dvalue;
			if (Primes.isPrime(num)) s="1";
			else s="0";
			break;
		 // Uniform in [0, x), since Math.random lies in [0, 1); x must lie between 0 and
		 // Integer.MAX_VALUE.
		 case 35: //rand
			if ((!realmode)&&(cvalue.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (!realmode) dvalue=cvalue.getReal();
			if ((dvalue<0)||(dvalue>Integer.MAX_VALUE)||(Double.isNaN(dvalue))){
				s="NaN";
				break;
			}
			s=String.valueOf(Math.random()*dvalue);
			break;
		// Only 0 and 1 are accepted; the result is 1 minus the argument.
		case 36: //not
			if ((!realmode)&&(cvalue.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (!realmode) dvalue=cvalue.getReal();
			if ((dvalue!=0)&&(dvalue!=1)) s="NaN";
			else s=String.valueOf(1-dvalue);
			break;
		 // Vectors are chosen by the names u, v and w, as in dotp.
		 case 37: //norm
			if (value.equalsIgnoreCase("u")) vector=vectorU;
			else if (value.equalsIgnoreCase("v")) vector=vectorV;
			else if (value.equalsIgnoreCase("w")) vector=vectorW;
			else {
				s="NaN";
				break;  
			}
			s=String.valueOf(vector.norm());
			break;
		 case 38: //dotp
			if (value.equalsIgnoreCase("u")) vector=vectorU;
			else if (value.equalsIgnoreCase("v")) vector=vectorV;
			else if (value.equalsIgnoreCase("w")) vector=vectorW;
			else {
				s="NaN";
				break;  
			}
			if (value2.equalsIgnoreCase("u")) vector2=vectorU;
			else if (value2.equalsIgnoreCase("v")) vector2=vectorV;
			else if (value2.equalsIgnoreCase("w")) vector2=vectorW;
			else {
				s="NaN";
				break;  
			}
			s=String.valueOf(vector.dotP(vector2));
			break;
		 // nrows and ncols also accept x, which det does not.
		 case 39: //nrows
			 if (value.equalsIgnoreCase("a")) listaMat=listaMatA;
				else if (value.equalsIgnoreCase("b")) listaMat=listaMatB;
				else if (value.equalsIgnoreCase("c")) listaMat=listaMatC;
				else if (value.equalsIgnoreCase("x")) listaMat=listaMatX;
				else {
					s="NaN";
					break;
				} 
			s=String.valueOf(listaMat.nRows());
			break;
		 case 40: //ncols
				if (value.equalsIgnoreCase("a")) listaMat=listaMatA;
				else if (value.equalsIgnoreCase("b")) listaMat=listaMatB;
				else if (value.equalsIgnoreCase("c")) listaMat=listaMatC;
				else if (value.equalsIgnoreCase("x")) listaMat=listaMatX;
				else {
					s="NaN";
					break;
				} 
			s=String.valueOf(listaMat.nCols());
			break;
		 // Gives -1.0, 0.0 or 1.0 as text.
		 case 41: //sgn
			if ((!realmode)&&(cvalue.getImaginary()!=0)){
				s="NaN";
				break;
			}
			if (!realmode) dvalue=cvalue.getReal();
			s=String.valueOf(Math.signum(dvalue));
			break;
		 case 42: //sqrt
			if (realmode) s=String.valueOf(Math.sqrt(dvalue)); 
			else s="?"+Evaluador.Complex2String((cvalue.sqrt()));
			break;
		 case 43: //exp
			if (realmode)  s=String.valueOf(Math.exp(dvalue));
			else s="?"+Evaluador.Complex2String(cvalue.exp());
			break; 
		 // "1" only for a NaN value; in complex mode a non-zero imaginary part counts as defined.
		 case 44: //undef
			 if (realmode){
				 if (Double.isNaN(dvalue)) s="1";
				 else s="0";
			 } else{
				 if (cvalue.getImaginary()!=0.0) s="0";
				 else {
					 if (Double.isNaN(cvalue.getReal())) s="1";
					 else s="0";
				 }
			 }
			break; //end of basic functions
	
		 // Every position from 45 on lands here: the stored value is returned with each '?'
		 // replaced by the argument.
		 default: s="?UDF"+Formula(valueFun.get(index), String.valueOf(dvalue)); //UDFs
		}
		
		return s;
	}
	
	public String valueMat(String value, String value2, String name, boolean realmode, boolean readmode, String asignvalue){
		String s;
		ListMatrix listaMat;
		Complex cvalue=new Complex(0,0);
		Complex cvalue2=new Complex(0,0);
		double dvalue=0,dvalue2=0;
		int row,col;
		
		if (realmode){
			dvalue=Evaluador.conv2real(value);
			dvalue2=Evaluador.conv2real(value2);
		} else{
			cvalue=Evaluador.conv2complex(value);
			cvalue2=Evaluador.conv2complex(value2);	
		}
		
		if (name.equalsIgnoreCase("a")) listaMat=listaMatA;
		else if (name.equalsIgnoreCase("b")) listaMat=listaMatB;
		else if (name.equalsIgnoreCase("c")) listaMat=listaMatC;
		else if (name.equalsIgnoreCase("x")) listaMat=listaMatX;
		else return "NaN";
		
		if ((!realmode)&&((cvalue.getImaginary()!=0)||(cvalue2.getImaginary()!=0))){
			return "\u03BE";
		}
		if (!realmode){
			dvalue=cvalue.getReal();
			dvalue2=cvalue2.getReal();	
		}
		
		if ((dvalue<1)||(dvalue2<1)||(Math.floor(dvalue)!=dvalue)||(Math.floor(dvalue2)!=dvalue2)) return "\u03BE";
		
		row=(int) dvalue;
		col=(int) dvalue2;
		
		// Row 3 of a 2×2 matrix, for example, is rejected here.
		if ((row>listaMat.nRows())||(col>listaMat.nCols())) return "\u03BE";
		
		if (readmode) {
			s=listaMat.valueItem(listaMat.index(row, col));
		} else {
			listaMat.setItem(listaMat.index(row, col), asignvalue);
			s="0";
		}
		
		return s;
	}
	
	/**
	 * Same pattern as valueMat for vectors u, v and w with a single coordinate. The accepted range
	 * is 1 ≤ coor < SizeVec().
	 */
	public String valueVec(String value, String name, boolean realmode, boolean readmode, String asignvalue){
		String s;
		ListVector vector;
		Complex cvalue=new Complex(0,0);
		double dvalue=0;
		int coor;
		
		if (realmode){
			dvalue=Evaluador.conv2real(value);
		} else{
			cvalue=Evaluador.conv2complex(value);
		
		}
		
		if (name.equalsIgnoreCase("u")) vector=vectorU;
		else if (name.equalsIgnoreCase("v")) vector=vectorV;
		else if (name.equalsIgnoreCase("w")) vector=vectorW;
		else return "NaN";
		
		if ((!realmode)&&(cvalue.getImaginary()!=0)){
			return "\u03BE";
		}
		if (!realmode){
			dvalue=cvalue.getReal();
		}
		
		if ((dvalue<1)||(Math.floor(dvalue)!=dvalue)) return "\u03BE";
		coor=(int) dvalue;
		
		if (coor>=vector.SizeVec()) return "\u03BE";
		
		if (readmode) {
			s=vector.valueItem(coor);
		} else {
			vector.setItem(coor, asignvalue);
			s="0";
		}
		
		return s;
	}
	
	/**
	 * Size text of the source unit (u == 1) or of the target unit (any other u): the part between
	 * the category code and ':'. For "_ft", stored as "0112_in:foot", it returns "12_in". It
	 * relies on searchUnits having set indexU, and for the target on a two-unit search.
	 */
	String valueUnit(int u){
		String content;
		int pos;
		
		if (u==1) content=valueConv.get(indexU).substring(2);
		else content=valueConv.get(indexU2).substring(2);
		
		pos=content.indexOf(":");
		content=content.substring(0,pos);
		
		return content;
	}
	
	/**
	 * Returns "NaN" for a negative, non-integer or too large argument, or when v2 > v1, and a
	 * single space otherwise; callers only compare the result with "NaN".
	 */
	String checkparameter1(double v1,double v2){
		
		if (v1<0) return "NaN";
		if (Math.floor(v1)!=v1) return "NaN";
		if (v2<0) return "NaN";
		if (Math.floor(v2)!=v2) return "NaN";
		if (v2>v1) return "NaN";
		if (v1>Integer.MAX_VALUE || v2>Integer.MAX_VALUE) return "NaN";
		return " ";
	}
	
	/**
	 * "NaN" for a zero argument or one beyond Integer.MAX_VALUE, "1" for a non-integer, and a
	 * space otherwise. The non-integer test comes first, so a non-integer above Integer.MAX_VALUE
	 * still gives "1".
	 */
	String checkparameter2(double v1,double v2){
		
		if ((v1==0)||(v2==0)) return "NaN";
		if (Math.floor(v1)!=v1) return "1";
		if (Math.floor(v2)!=v2) return "1";
		if (v1>Integer.MAX_VALUE || v2>Integer.MAX_VALUE) return "NaN";
		return " ";
	}
	
	/**
	 * Euclid's algorithm on the values truncated to int: gcd(12,18) gives remainders 6 then 0, so
	 * the result is 6. Both arguments must be non-zero, since a zero b makes a%b throw
	 * ArithmeticException; the callers here check this through checkparameter2.
	 */
	static int gcd(double v1,double v2)
	{	int a=(int)Math.max(v1, v2);
		int b=(int)Math.min(v1, v2);
		int c=a%b;
		
		while (c!=0){
			a=b;
			b=c;
			c=a%b;
		}
		return b;
	}
	
	/**
	 * NaN for negative or non-integer input. Above 170 the product exceeds the double range, so
	 * "Infinity" is returned directly. An input of 0 gives 1, because the loop in permutation does
	 * not run.
	 */
	static String factorial(double dvalue){
		
		String s;
		double factorial;
		
		if ((dvalue<0)||(Math.floor(dvalue)!=dvalue)) s="NaN";
		else{
			if (dvalue>170) s="Infinity";
			else{
				factorial=permutation(dvalue, dvalue);
				s=String.valueOf(factorial);
			}
		}
		
		return s;
	}
	
	/**
	 * n·(n−1)·…·(n−k+1), stopping once the product reaches infinity.
	 */
	static double permutation(double n, double k){
	
			double p=1;
			for (double i=n; i>n-k; i=i-1){
				p=p*i;
				if (Double.POSITIVE_INFINITY==p) break;
				}
			
			return p;
	}
	
	/**
	 * Multiplies by the next factor of n and divides by the next count, so after step r the value
	 * is C(n, r). ncr(5,2) gives 5/1 = 5, then 5·4/2 = 10, which keeps the intermediate values
	 * below n!/(n−k)!.
	 */
	double combination(double n, double k){
		
		double c=1;
		 double r=1;
		for (double i=n; i>n-k; i=i-1){
			c=(c*i)/r;
			r++;
			if (Double.POSITIVE_INFINITY==c) break;
			}
		
		return c;
	} 
	
	/**
	 * Truncation toward zero, so negative values move up: -2.7 gives -2.
	 */
	double intpart(double dvalue){
		
		double ipart;
		
		if (dvalue<0){
			ipart=-Math.floor(-dvalue);
		}
		else{
			ipart=Math.floor(dvalue);
		}
		return ipart;
	}
	
	/**
	 * indexF must come from a successful searchFun, since -1 would throw.
	 */
	public String valueFunFormula(){ 
		 
		return valueFun.get(indexF);
		
	}
	
	/**
	 * descrFun has entries only below nfunctions, so indexF must point at a built-in or constant.
	 */
	public String valueDescription(){
		
		return descrFun.get(indexF);
	}
	
	/**
	 * Rebuilds the unit tables; the order here sets listaConv positions and the order of
	 * UnitList's lines.
	 */
	void initConversions(){
		
		listaConv=new ArrayList<String>();
		valueConv=new ArrayList<String>();
		categories=new ArrayList<String>();
		
		categories.add("01Length");
		categories.add("02Area");
		categories.add("03Volume");
		categories.add("04Time");
		categories.add("05Velocity");
		categories.add("06Acceleration");
		categories.add("07Mass");
		categories.add("08Density");
		categories.add("09Force");
		categories.add("10Pressure");
		categories.add("11Energy");
		categories.add("12Power");
		
		categories.add("99Temperature");
		
		listaConv.add("_fm");
		valueConv.add("011Ê-15:fermi");
		listaConv.add("_ang");
		valueConv.add("011Ê-10:angstrom");
		listaConv.add("_\u03BC"); //μ
		valueConv.add("011Ê-6:micron");
		listaConv.add("_mm");
		valueConv.add("010.001:milimeter");
		listaConv.add("_cm");
		valueConv.add("010.01:centimeter");
		listaConv.add("_m");
		valueConv.add("011:* meter");
		listaConv.add("_km");
		valueConv.add("011000:kilometer");
		listaConv.add("_au");
		valueConv.add("01149597870700:astronomical unit");
		listaConv.add("_pc");
		// Sizes may refer to other codes of the same table, as parsec does with _au and mile with
		// _rod.
		valueConv.add("01206264.80624548_au:parsec"); //asec
		listaConv.add("_ltyr");
		valueConv.add("019.4607304725808Ê15:light year");
		listaConv.add("_mil");
		valueConv.add("012.54Ê-5:1/1000 inch");
		listaConv.add("_in");
		valueConv.add("010.0254:inch");
		listaConv.add("_ft");
		valueConv.add("0112_in:foot");
		listaConv.add("_yd");
		valueConv.add("013_ft:yard");
		listaConv.add("_fath");
		valueConv.add("012_yd:fathom");
		listaConv.add("_rod");
		valueConv.add("015.5_yd:rod");
		listaConv.add("_mi");
		valueConv.add("01320_rod:mile");
		listaConv.add("_nmi");
		valueConv.add("011852:nautical mile");
		
		listaConv.add("_mm2");
		valueConv.add("02_mm^2:square milimeter");
		listaConv.add("_cm2");
		valueConv.add("02_cm^2:square centimeter");
		listaConv.add("_m2");
		valueConv.add("02_m^2:* square meter");
		listaConv.add("_ha");
		valueConv.add("0210000_m^2:hectare");
		listaConv.add("_km2");
		valueConv.add("02_km^2:square kilometer");
		listaConv.add("_in2");
		valueConv.add("02_in^2:square inch");
		listaConv.add("_ft2");
		valueConv.add("02_ft^2:square foot");
		listaConv.add("_yd2");
		valueConv.add("02_yd^2:square yard");
		listaConv.add("_mi2");
		valueConv.add("02_mi^2:square mile");
		listaConv.add("_acre");
		valueConv.add("024840_yd^2:acre");
		
		listaConv.add("_cc");
		valueConv.add("03_cm^3:cubic centimeter");
		listaConv.add("_ml");
		valueConv.add("03_cm^3:milliliter");
		listaConv.add("_l");
		valueConv.add("031000_ml:liter");
		listaConv.add("_m3");
		valueConv.add("03_m^3:* cubic meter");
		listaConv.add("_in3");
		valueConv.add("03_in^3:cubic inch");
		listaConv.add("_ft3");
		valueConv.add("03_ft^3:cubic foot");
		listaConv.add("_yd3");
		valueConv.add("03_yd^3:cubic yard");
		listaConv.add("_floz");
		valueConv.add("0329.5735295625_ml:fluid ounce");
		listaConv.add("_pt");
		valueConv.add("0316_floz:pint");
		listaConv.add("_qt");
		valueConv.add("032_pt:quart");
		listaConv.add("_galus");
		valueConv.add("034_qt:gallon");
		listaConv.add("_flouk");
		valueConv.add("0328.4130625_ml:fluid ounce UK");
		listaConv.add("_galuk");
		valueConv.add("03160_flouk:gallon Uk");
		
		listaConv.add("_ns");
		valueConv.add("041Ê-9:nanosecond");
		listaConv.add("_\u03BCs");
		valueConv.add("041Ê-6:microsecond");
		listaConv.add("_ms");
		valueConv.add("041Ê-3:millisecond");
		listaConv.add("_s");
		valueConv.add("041:* second");
		listaConv.add("_min");
		valueConv.add("0460_s:minute");
		listaConv.add("_hr");
		valueConv.add("0460_min:hour");
		listaConv.add("_day");
		valueConv.add("0424_hr:day");
		listaConv.add("_week");
		valueConv.add("047_day:week");
		listaConv.add("_yr");
		valueConv.add("04365.25_day:year");
		
		listaConv.add("_fps");
		valueConv.add("05_ft/_s:feet per second");
		listaConv.add("_fpm");
		valueConv.add("05_ft/_min:feet per minute");
		listaConv.add("_fph");
		valueConv.add("05_ft/_hr:feet per hour");
		listaConv.add("_mtps");
		valueConv.add("05_m/_s:* meters per second");
		listaConv.add("_mtpm");
		valueConv.add("05_m/_min:meters per minute");
		listaConv.add("_mtph");
		valueConv.add("05_m/_hr:meters per hour");
		listaConv.add("_kps");
		valueConv.add("05_km/_s:kilometers/second");
		listaConv.add("_kpm");
		valueConv.add("05_km/_min:kilometers/minute");
		listaConv.add("_kph");
		valueConv.add("05_km/_hr:kilometers/hour");
		listaConv.add("_mps");
		valueConv.add("05_mi/_s:miles per second");
		listaConv.add("_mpm");
		valueConv.add("05_mi/_min:miles per minute");
		listaConv.add("_mph");
		valueConv.add("05_mi/_hr:miles per hour");
		listaConv.add("_knot");
		valueConv.add("05_nmi/_hr:knots");
		
		listaConv.add("_gal");
		valueConv.add("06_cm/_s^2:gal (cm/sec sq.)");
		listaConv.add("_fps2");
		valueConv.add("06_ft/_s^2:feet/second squared");
		listaConv.add("_fpm2");
		valueConv.add("06_ft/_min^2:feet/minute squared");
		listaConv.add("_fph2");
		valueConv.add("06_ft/_hr^2:feet/hour squared");
		listaConv.add("_mtps2");
		valueConv.add("06_m/_s^2:* meters/second sq.");
		listaConv.add("_mtpm2");
		valueConv.add("06_m/_min^2:meters/minute sq.");
		listaConv.add("_mtph2");
		valueConv.add("06_m/_hr^2:meters/hour sq.");
		
		listaConv.add("_amu");
		valueConv.add("071.660539040Ê-27:atomic mass unit");
		listaConv.add("_mg");
		valueConv.add("071Ê-6:milligram");
		listaConv.add("_gm");
		valueConv.add("070.001:gram");
		listaConv.add("_kg");
		valueConv.add("071:* kilogram");
		listaConv.add("_oz");
		valueConv.add("070.028349523125:ounce");
		listaConv.add("_lb");
		valueConv.add("0716_oz:pound");
		listaConv.add("_slug");
		valueConv.add("07_lbf*_s^2/_ft:slug");
		listaConv.add("_ton");
		valueConv.add("072000_lb:ton");
		listaConv.add("_tonuk");
		valueConv.add("072240_lb:long ton");
		listaConv.add("_mton");
		valueConv.add("071000_kg:metric ton");
		
		listaConv.add("_kgpm3");
		valueConv.add("08_kg/_m3:* Kg per cubic meter");
		listaConv.add("_kgpl");
		valueConv.add("08_kg/_l:Kg per liter");
		listaConv.add("_gmpcc");
		valueConv.add("08_gm/_cc:grams per cubic cm");
		listaConv.add("_mtpm3");
		valueConv.add("08_mton/_m3:m. tons/cubic meter");
		listaConv.add("_ozpi3");
		valueConv.add("08_oz/_in3:ounces/cubic inch");
		listaConv.add("_ozpfz");
		valueConv.add("08_oz/_floz:ounces/fluid ounce");
		listaConv.add("_lbpi3");
		valueConv.add("08_lb/_in3:pounds/cubic inch");
		listaConv.add("_lbpf3");
		valueConv.add("08_lb/_ft3:pounds/cubic foot");
		listaConv.add("_lbpy3");
		valueConv.add("08_lb/_yd3:pounds/cubic yard");
		listaConv.add("_lbpgl");
		valueConv.add("08_lb/_galus:pounds/gallon (us)");
		
		listaConv.add("_dyne");
		valueConv.add("09_gm*_cm/_s^2:dyne");
		listaConv.add("_kgf");
		valueConv.add("09_kg*9.80665*_m/_s^2:kilogram force");
		listaConv.add("_lbf");
		valueConv.add("09_lb*9.80665*_m/_s^2:pound force");
		listaConv.add("_n");
		valueConv.add("09_kg*_m/_s^2:* newton");
		listaConv.add("_tonf");
		valueConv.add("09_ton*9.80665*_m/_s^2:ton force");
		listaConv.add("_pdl");
		valueConv.add("09_lb*_ft/_s^2:poundal");
		
		listaConv.add("_pa");
		valueConv.add("10_n/_m2:* pascal");
		listaConv.add("_bar");
		valueConv.add("10100000:bar");
		listaConv.add("_atm");
		valueConv.add("10101325:atmosphere");
		listaConv.add("_torr");
		valueConv.add("10_atm/760:mm of mercury");
		listaConv.add("_mmhg");
		valueConv.add("10133.322387415:mm of mercury");
		listaConv.add("_psi");
		valueConv.add("10_lbf/_in2:pounds/square inch");
		listaConv.add("_mmh2o");
		valueConv.add("101Ê-4_kgf/_cm2:mm of water");
		
		listaConv.add("_btu");
		valueConv.add("111055.05585262:british thermal unit");
		listaConv.add("_cal");
		valueConv.add("114.1868:calorie");
		listaConv.add("_erg");
		valueConv.add("11_dyne*_cm:erg");
		listaConv.add("_ev");
		valueConv.add("111.602176565Ê-19:electron Volt");
		listaConv.add("_ftlb");
		valueConv.add("11_lbf*_ft:foot-pound");
		listaConv.add("_j");
		valueConv.add("11_n*_m:* joule");
		listaConv.add("_kcal");
		valueConv.add("111000_cal:kilocalorie");
		listaConv.add("_kwh");
		valueConv.add("11_kw*_hr:kilowatt-hour");
		
		listaConv.add("_w");
		valueConv.add("12_j/_s:* watt");
		listaConv.add("_cps");
		valueConv.add("12_cal/_s:calories/second");
		listaConv.add("_kw");
		valueConv.add("121000_w:Kilowatt");
		listaConv.add("_mhp");
		valueConv.add("1275_kgf*_m/_s:metric horsepower");
		listaConv.add("_hp");
		valueConv.add("12550_lbf*_ft/_s:horsepower");
		
		// Temperatures: case 10 converts these with offsets and never reads their size part.
		listaConv.add("_c");
		valueConv.add("991:Celsius");
		listaConv.add("_f");
		valueConv.add("991:Fahrenheit");
		listaConv.add("_k");
		valueConv.add("991:* Kelvin");
		listaConv.add("_r");
		valueConv.add("991:Rankine");
		
	}
	
	/**
	 * Each 'E' in the number's text becomes 'Ê', the exponent marker the stored values use, then
	 * each '?' in the expression becomes the number in brackets. Expression "?^2+1" with 1.5E-7
	 * gives "(1.5Ê-7)^2+1". The inserted text contains no '?', so the loop ends.
	 */
	private String Formula(String expresion,String valor){
		String exp;
		int p;
		
		p=valor.indexOf("E");
		while (p!=-1){
			valor=valor.substring(0, p)+"Ê"+valor.substring(p+1);
			p=valor.indexOf("E");
		}
		
		exp=expresion;
		p=exp.indexOf("?");
		
		while (p!=-1){
			exp=exp.substring(0, p)+"("+valor+")"+exp.substring(p+1);
			p=exp.indexOf("?");
		}
		return exp;
	}
	
	/**
	 * Overwrites ListaF with the user names and ValueF with their values, in list order, which
	 * loadFuncs relies on to pair them up again. Nothing below nfunctions is written.
	 */
	public void saveFuncs() throws IOException{
		DataOutputStream dos;
		FileOutputStream fos;
		String var;
		
		fos=context.openFileOutput("ListaF",Context.MODE_PRIVATE);
		dos= new DataOutputStream(fos);
		
		for (int i=nfunctions;i<listaFun.size();i++){
		  var=listaFun.get(i);
		  dos.writeUTF(var);
		}
		dos.close();
		fos.close();
		fos=context.openFileOutput("ValueF",Context.MODE_PRIVATE);
		dos= new DataOutputStream(fos);
		
		for (int i=nfunctions;i<valueFun.size();i++){
		  var=valueFun.get(i);
		  dos.writeUTF(var);
		}
		dos.close();
		fos.close();
	}
	
	/**
	 * Writes each user entry as two UTF strings. First comes the name with a three-letter prefix,
	 * "CNR" for constants (value starting with "!") and "FN1" for functions, then the value.
	 */
	public void backup(DataOutputStream dos) throws IOException{
		 
		String entry,value;
				
			for (int i=nfunctions;i<listaFun.size();i++){
				
			  if (valueFun.get(i).startsWith("!")){
				  entry="CNR"+listaFun.get(i);
			  } else{
			      entry="FN1"+listaFun.get(i);
			  }
			  dos.writeUTF(entry);
			  value=valueFun.get(i);
			  dos.writeUTF(value);
			}	
	}
	
	/**
	 * Drops the three-letter prefix and appends the pair; unlike addFun, there is no lowercasing,
	 * no duplicate check and no limit.
	 */
	public void restore(String entry, String value) {
		
		listaFun.add(entry.substring(3));
		valueFun.add(value);
	}
}
