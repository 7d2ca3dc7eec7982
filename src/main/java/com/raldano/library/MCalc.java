/*
 * Runs the calculator screen. Each key press goes through tecla, which either inserts text into
 * the entry line or runs an action. ENTER sends the entry to calcula, which evaluates it with
 * Evaluador and pushes the result onto the history or, in RPN, onto the stack. Variables,
 * functions, history, matrices, vectors and statistics data are kept in files: onResume loads them
 * with cargaListas, and the paths that open Catalogs2 or GraphCoords save them first, so both
 * screens see the same data. formode picks what ENTER means (0 plain, 10 data form, 11 matrix
 * form, 12 program editor), and programs run on a Programa task that stops for Input and Pause
 * until R/S or ENTER.
 */
package com.raldano.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Main calculator screen: the keyboard, the entry line, the display and the status line. It
 * evaluates entries with Evaluador, keeps the history or RPN stack, runs and edits programs, enters
 * matrices and statistics data, and opens the catalog and graph screens. The other screens answer
 * through SharedPreferences, read here in onResume.
 */
public class MCalc extends Activity {

	/**
	 * Model number, shown in the title and passed as "model" to Catalogs2 and GraphCoords.
	 */
	public int modelo;
	public boolean welcome;
	/**
	 * formode is 0 for plain entry, 10 for the statistics data form, 11 for the matrix form and 12
	 * for the program editor. datastatus is 1 while x values are entered, 2 for x,y pairs and -1
	 * otherwise.
	 */
	public int formode,datastatus=-1;
	/**
	 * Starts as a Programa that has never run, so getStatus() can be checked before the first
	 * program. arranca makes a new task for each run because an AsyncTask can be executed only
	 * once.
	 */
	public AsyncTask<Void,String,String> program=new Programa();
	/**
	 * lang selects the Spanish or English texts; msgpos and msgneg are the dialog button labels in
	 * that language.
	 */
	public String lang,msgpos,msgneg;

	// Keys in layout order, row by row. A key either inserts a text (KEYTEXT, SHIFTTEXT) or runs an
	// action chosen by its index in tecla. LETRAS holds the ALPHA letter of each key, '~' for none.
	static final int[] KEYS={R.id.botona,R.id.buttonb,R.id.buttonc,R.id.buttond,R.id.buttone,
		R.id.boton,R.id.button2,R.id.button3,R.id.button4,R.id.button5,
		R.id.button6,R.id.button7,R.id.button8,R.id.button9,R.id.button10,
		R.id.button11,R.id.button12,R.id.button13,R.id.button14,R.id.button15,
		R.id.button16,R.id.button17,R.id.button18,R.id.button19,R.id.button20,
		R.id.button21,R.id.button22,R.id.button23,R.id.button24,R.id.button25,
		R.id.button26,R.id.button27,R.id.button28,R.id.button29,R.id.button30,
		R.id.button31,R.id.button32,R.id.button33,R.id.button34,R.id.button35};
	/**
	 * Primary label of each key, printed full size below the small SHIFT line.
	 */
	static final String[] LABEL={"SHIFT","ALPHA","MODE","\u25C4","\u25BA",
		"CAT","HIST","PRGM","R/S","DEL",
		"sin","cos","tan","ln","log",
		"\u221A","^","\u03C0","x","\u00BB",
		"7","8","9","(",")",
		"4","5","6","\u00D7","\u00F7",
		"1","2","3","+","\u2212",
		"0",".","\u00CA","AC","ENTER"};
	/**
	 * Text inserted by each unshifted key. It can differ from the label: log inserts "log10(" and
	 * × inserts "*".
	 */
	static final String[] KEYTEXT={"","","","","",
		"","","","","",
		"sin(","cos(","tan(","ln(","log10(",
		"\u221A","^","\u03C0","x","\u00BB",
		"7","8","9","(",")",
		"4","5","6","*","/",
		"1","2","3","+","\u2212",
		"0",".","\u00CA","",""};
	/**
	 * Small upper label of each key, showing its SHIFT function.
	 */
	static final String[] SHIFTLABEL={"","CAPS","DRG","HOME","END",
		"VARS","STACK","CMD","KEYS","CLR",
		"asin","acos","atan","\u0117^x","10^x",
		"\u207F\u221A","x\u00B2","\u012B","\u2039",",",
		"FUNC","CONST","UNITS","[","]",
		"MATRIX","STAT","GRAPH","!","EDIT",
		"\u03B1\u03B2\u03B3","SYM","CONV","=","\u00B1",
		"#","@","_","ans","'"};
	/**
	 * Text inserted by each shifted key. An empty entry sends the key to the switch in tecla as
	 * k+100.
	 */
	static final String[] SHIFTTEXT={"","","","","",
		"","","","","",
		"asin(","acos(","atan(","\u0117^","10^",
		"\u207F\u221A","^2","\u012B","\u2039",",",
		"","","","[","]",
		"","","","!","",
		"","","","=","-",
		"#","@","_","ans","'"};
	/**
	 * Indices 10 to 35 hold a to z, so the sin key types a and the 0 key types z. Indices 36 to 38
	 * (., Ê and AC) type a quote, a space and a colon.
	 */
	static final String LETRAS="~~~~~~~~~~abcdefghijklmnopqrstuvwxyz\" :~";
	// Key groups, one background colour each: SHIFT, ALPHA, menus and cursor, functions and
	// operators, digits, DEL and AC, ENTER.
	static final String GRUPO="0122222225333333333344433444334443344456";
	/**
	 * Indexed by the GRUPO digit of a key and chosen by teclado: 0 gives CLASICO, any other value
	 * MODERNO. For example, ENTER has group 6 and gets the last drawable.
	 */
	static final int[] CLASICO={R.drawable.boton_y,R.drawable.boton_cyan,R.drawable.boton_b,R.drawable.boton_n,R.drawable.boton_g,R.drawable.boton_r,R.drawable.boton_v};
	static final int[] MODERNO={R.drawable.new_y,R.drawable.new_cyan,R.drawable.new_blue,R.drawable.new_n,R.drawable.new_g,R.drawable.new_red,R.drawable.new_v};
	// In RPN these keys work on the stack: on two levels, or on level 1.
	static final String RPN2="+ \u2212 * / ^ \u207F\u221A \u2039";
	/**
	 * The tokens in RPN1 and RPN2 are separated by spaces, and pulsa matches a whole token only.
	 */
	static final String RPN1="sin( cos( tan( ln( log10( asin( acos( atan( \u221A \u0117^ 10^ ^2 !";
	/**
	 * The order sets formato in calcula: 0 dms, 1 dec, 2 bin, 3 oct, 4 hex.
	 */
	static final String[] CONVS={"\u25BAdms","\u25BAdec","\u25BAbin","\u25BAoct","\u25BAhex"};
	/**
	 * Indices 0 to 3 are matrices A, B, C and X; 4 to 6 are vectors U, V and W. MATNAMES lists the
	 * same letters in the same order.
	 */
	static final String[] MATFILES={"MatrixA","MatrixB","MatrixC","MatrixX","VectorU","VectorV","VectorW"};
	static final String MATNAMES="ABCXUVW";
	/**
	 * Maximum number of history entries or stack levels that apila keeps.
	 */
	final int hsize=30;

	/**
	 * pantalla is the history or stack display, pantalla2 the entry line and pantalla3 the status
	 * line that PantStatus draws.
	 */
	TextView pantalla,pantalla2,pantalla3,titulo,top,bottom;
	ScrollView scroll;
	RelativeLayout calc;
	/**
	 * Indexed like KEYS. Each button also carries its index as its tag.
	 */
	Button[] teclas=new Button[KEYS.length];
	/**
	 * Last key pressed; muestraMenu anchors its popup there.
	 */
	View ultima;
	PantStatus status;
	SharedPreferences settingconfig,estado;
	Vibrator vib;
	SoundManager sonido;
	int idsonido;
	/**
	 * Read from "Config". ksize 0 to 2 picks the key text factor; efecto 1 plays a sound and 2
	 * vibrates.
	 */
	int ksize,efecto,colorback,coloralpha,color2nd,showalpha,teclado,colorscrtext;
	boolean lowb,bscreen,scrollres,longp2k,confirmclr,confirmpoff;
	/**
	 * Set by setCalcSize: ancho is the display width in characters, dh the header row unit and bh
	 * the key height, all in pixels except ancho.
	 */
	int ancho,dh,bh,dispwidth,dispheight;

	public FuncList listaF;
	public VarFuncList listaV;
	/**
	 * Three parallel lists, one index per entry: the typed expression, the raw value and the text
	 * shown for it.
	 */
	ArrayList<String> listaexpr,valorexpr,valorexpr2;
	/**
	 * The expression, value and shown text of each stack level the last rpn consumed, lowest level
	 * first.
	 */
	ArrayList<String> lastarg=new ArrayList<String>();
	ListMatrix[] matrices=new ListMatrix[4];
	ListVector[] vectores=new ListVector[3];
	/**
	 * datax holds x values; dataxy holds x and y values alternating, so pair i sits at 2i and
	 * 2i+1.
	 */
	ArrayList<String> datax,dataxy;
	/**
	 * Display lines; muestraPantalla joins them with newlines.
	 */
	ArrayList<String> lineas;
	/**
	 * inputm is 0 for algebraic, 1 for RPN and 2 for MPL. RPNmode and MCPLmode are derived from it
	 * wherever it changes.
	 */
	int inputm,RPNmode;
	/**
	 * Set when the history catalog opens, so onResume rebuilds the display.
	 */
	boolean MCPLmode,histview;

	/**
	 * The entry text, the one-level undo copy and the clipboard that Copy, Cut and Paste use.
	 */
	String entrada="",undo="",clipboard="";
	/**
	 * cursor is an index into entrada from 0 to its length; selini is the selection anchor, -1
	 * when nothing is selected.
	 */
	int cursor,undocursor,selini=-1;

	// Program editor
	String progname;
	/**
	 * progmode is 2 for a program (.pgm) and 1 for a program function (.fun). CharSetmode is 1 for
	 * a file with ASCII bytes only, 0 otherwise. editline is 0-based.
	 */
	int progmode=2,CharSetmode,editline;
	ArrayList<String> proglines;
	// Forms: the matrix or vector being entered and its item (0 = dimensions)
	String matedit;
	/**
	 * keymode is 1 after KSelect and 2 after KSet. keyset is the user key waiting for a catalog
	 * pick, or -1.
	 */
	int matitem,keymode,keyset=-1;

	// Program runner: compiled lines, the user's lines, subprograms and the call frames. espera is
	// 1 while an Input waits for its entry and 2 while a Pause waits.
	ArrayList<String> fuente,original;
	/**
	 * fuentelineas maps each compiled line to its line in the user's text. sbraddress gives the
	 * compiled start of the subprogram named at the same index of sbrname.
	 */
	ArrayList<Integer> fuentelineas,sbraddress;
	ArrayList<String> sbrname;
	/**
	 * One locals frame and one return address per active call, pushed and popped together. The
	 * bottom return address is -1.
	 */
	ArrayList<ListLocals> marcos=new ArrayList<ListLocals>();
	ArrayList<Integer> retornos=new ArrayList<Integer>();
	/**
	 * pc is the index of the next compiled line to run.
	 */
	int pc,espera;
	/**
	 * The evaluator's own error code, saved when an evaluation inside a program fails.
	 */
	char errorinterno;
	/**
	 * corriendo is the running program, lastprog the one R/S runs again, and varinput the target
	 * of the Input that is waiting.
	 */
	String corriendo,lastprog,varinput;

	//****************************************************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every setting is read with the default Config3 uses.
		settingconfig=getSharedPreferences("Config",Context.MODE_PRIVATE);
		// Settings are read only here, so a change made elsewhere shows once this screen is
		// created again.
		teclado=settingconfig.getInt("teclas",0);
		efecto=settingconfig.getInt("efecto",0);
		ksize=settingconfig.getInt("ksize",1);
		scrollres=settingconfig.getBoolean("scrollres",false);
		longp2k=settingconfig.getBoolean("longp2k",true);
		confirmclr=settingconfig.getBoolean("confirmclr",true);
		confirmpoff=settingconfig.getBoolean("confirmpoff",false);
		lowb=settingconfig.getBoolean("lowb",false);
		bscreen=settingconfig.getBoolean("bscreen",false);
		colorback=settingconfig.getInt("colorback",1);
		coloralpha=settingconfig.getInt("coloralpha",1);
		color2nd=settingconfig.getInt("color2nd",0);
		showalpha=settingconfig.getInt("showalpha",1);
		colorscrtext=settingconfig.getInt("colorscrtxt",0);
		estado=getSharedPreferences("Status",Context.MODE_PRIVATE);

		setContentView(R.layout.calculator);

		lang=Locale.getDefault().getLanguage();
		if(lang.equals("es")) {
			msgpos="Aceptar"; msgneg="Cancelar";
		}
		else {
			msgpos="OK"; msgneg="Cancel";
		}

		calc=findViewById(R.id.Calculadora);
		// colorback 0 to 2 picks one of three backgrounds; any other value leaves the layout's
		// background.
		if(colorback==0) calc.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.estilo1));
		else if(colorback==1) calc.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.estilo2));
		else if(colorback==2) calc.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.estilo3));
		top=findViewById(R.id.Top);
		bottom=findViewById(R.id.Bottom);
		titulo=findViewById(R.id.Master);
		scroll=findViewById(R.id.ScrollViewP);
		pantalla=findViewById(R.id.Pantalla);
		pantalla2=findViewById(R.id.Pantalla2);
		pantalla3=findViewById(R.id.Pantalla3);
		// The three text views are coloured before PantStatus takes pantalla3.
		colorea(pantalla3);
		colorea(pantalla2);
		colorea(pantalla);
		fondo(scroll);

		// The mode, notation, decimals, base and angle saved by guardaTodo in "Status" are
		// restored here.
		status=new PantStatus(pantalla3,getApplicationContext(),colorscrtext,bscreen);
		inputm=estado.getInt("inputm",0);
		// inputm 1 turns RPN on and 2 turns MPL on; 0 leaves both off.
		RPNmode=(inputm==1)?1:0;
		MCPLmode=(inputm==2);
		status.setMode(estado.getInt("mode",0));
		status.setNotation(estado.getInt("notation",1));
		status.setFixMode(estado.getInt("decimals",-1));
		status.setbase(estado.getInt("base",10));
		status.setAngle(estado.getInt("angle",0));
		status.setRPN(RPNmode,MCPLmode);
		lastprog=estado.getString("lastprog",null);

		// vibra uses vib when efecto is 2. The click sound is loaded only when efecto is 1.
		vib=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if(efecto==1) {
			sonido=new SoundManager(getApplicationContext());
			idsonido=sonido.load(R.raw.button_down);
		}

		// Must run before the key loop, because bh sizes every key.
		setCalcSize();

		for(int k=0; k<KEYS.length; k++) {
			Button b=findViewById(KEYS[k]);
			teclas[k]=b;
			// The tag holds the index, which the click listeners pass to tecla.
			b.setTag(k);
			b.setAllCaps(false);
			b.setMinWidth(0);
			b.setMinHeight(0);
			b.setMinimumWidth(0);
			b.setMinimumHeight(0);
			b.setPadding(0,0,0,0);
			b.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.blanco));
			// Turns the key's GRUPO digit into an index into the drawable arrays.
			int g=GRUPO.charAt(k)-'0';
			b.setBackground(ContextCompat.getDrawable(getApplicationContext(),teclado==0 ? CLASICO[g] : MODERNO[g]));
			b.setText(rotulo(k));
			// bh 108 gives 108×0.33 = 35.6 px at ksize 1, and 30.3 px at ksize 0.
			b.setTextSize(TypedValue.COMPLEX_UNIT_PX,bh*0.33f*new float[]{0.85f,1f,1.15f}[ksize]);
			ViewGroup.LayoutParams params=b.getLayoutParams();
			params.height=bh;
			b.setLayoutParams(params);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Remembered so a popup menu opens at the key that asked for it.
					ultima=v;
					tecla((Integer) v.getTag(),false);
				}
			});
			b.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// With longp2k a long press gives the SHIFT function of the key at once.
					if(!longp2k) return false;
					ultima=v;
					tecla((Integer) v.getTag(),true);
					return true;
				}
			});
		}

		// welcome stays true until the user's guide has been opened once.
		welcome=estado.getBoolean("welcome",true);
		if(welcome) {
			if(lang.equals("es")) mensaje("Menu \u25B8 Help \u25B8 User's Guide: la guia de usuario");
			else mensaje("Menu \u25B8 Help \u25B8 User's Guide shows how to use the calculator");
		}
		// Draws the empty entry with its cursor. The lists are loaded in onResume, which Android
		// runs after onCreate.
		muestraEntrada();
	}

	//****************************************************************************************************************
	//***  onResume / onPause  ****************************************************************************************

	@Override
	protected void onResume() {
		super.onResume();
		// The lists were saved when this screen paused; another screen may have changed them.
		cargaListas();
		// Must follow cargaListas because it writes into the listaV just loaded.
		analisis();
		// The program editor keeps its listing. Otherwise the display is rebuilt on first start,
		// after the history catalog, or in RPN, where the stack may have changed.
		if(formode!=12 && (lineas==null || histview || RPNmode==1)) construyePantalla();
		histview=false;
		// Runs after the lists are loaded, since a catalog answer can read valorexpr or insert
		// text.
		respuestaCatalogo();
		muestraEntrada();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on pause puts everything in storage before another screen reads it.
		guardaTodo();
	}

	void guardaTodo() {
		// A program being edited is written to its file, but the editor stays open.
		if(formode==12) grabaPrograma();
		guardaListas();
		SharedPreferences.Editor editor=estado.edit();
		editor.putInt("inputm",inputm);
		editor.putInt("mode",status.mode);
		editor.putInt("notation",status.notation);
		editor.putInt("decimals",status.decimals);
		editor.putInt("base",status.base);
		editor.putInt("angle",status.angle);
		editor.putBoolean("welcome",welcome);
		editor.putString("lastprog",lastprog);
		// commit writes synchronously, so the state is on disk before the screen goes away.
		editor.commit();
	}

	@Override
	public void onBackPressed() {
		// Back works like power off: quit(false) asks first when confirmpoff is on.
		quit(false);
	}

	//****************************************************************************************************************
	//***  setCalcSize  ***********************************************************************************************

	void setCalcSize() {
		// On a 1080×1920 screen: dh = (int)(1080×0.6/9.5) = 68, bh = (int)(1920×0.45/8) = 108,
		// ancho = (int)(1080/(68×0.48)) = 33.
		dispheight=getResources().getDisplayMetrics().heightPixels;
		dispwidth=getResources().getDisplayMetrics().widthPixels;
		// The same units as Catalogs2: dh for the header rows, and the display text at dh*0.8 in
		// a monospace font, about 0.6 of its size wide, so ancho characters fit in a row.
		dh=(int)(dispwidth*0.6/9.5);
		bh=(int)(dispheight*0.45/8);
		ancho=(int)(dispwidth/(dh*0.8*0.6));

		ViewGroup.LayoutParams params=titulo.getLayoutParams();
		params.height=(int)(dh*0.9);
		titulo.setLayoutParams(params);
		titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(dh*0.9*0.8));
		titulo.setText(" RaldaNo MC"+modelo);
		if(colorback==0) titulo.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.negro));
		if(colorback==1) titulo.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.negroclaro));
		else if(colorback==2) titulo.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.gris));

		// The bottom band is 0.6 dh high and the top band 0.3 dh.
		params=bottom.getLayoutParams();
		params.height=(int)(dh*0.6);
		bottom.setLayoutParams(params);
		params=top.getLayoutParams();
		params.height=(int)(dh*0.3);
		top.setLayoutParams(params);
		params=pantalla3.getLayoutParams();
		params.height=(int)(dh*0.7);
		pantalla3.setLayoutParams(params);
		pantalla3.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(dh*0.7*0.8));
		// The display text is dh×0.8, the size that ancho assumes.
		pantalla.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(dh*0.8));
		pantalla2.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(dh*0.8));
	}

	/**
	 * Screen text and background colours, as Catalogs2 colours its title and status line.
	 */
	void colorea(TextView t) {
		// colorscrtext 1 gives green, 2 red and 3 orange or brown, each with a lighter shade when
		// bscreen is on. Otherwise only bscreen changes the colour, to cyan.
		if(colorscrtext==1) {
			if(bscreen) t.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.letrasverde));
			else t.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.verdereal));
		}
		else if(colorscrtext==2) {
			if(bscreen) t.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.letrasrojo));
			else t.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.rojotexto));
		}
		else if(colorscrtext==3) {
			if(bscreen) t.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.naranja2));
			else t.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.cafe));
		}
		else {
			if(bscreen) t.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.letrascyan));
		}
		fondo(t);
	}

	void fondo(View v) {
		// lowb and bscreen choose one of three backgrounds; with both off the view keeps its own.
		if(lowb && !bscreen) v.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.fondo3));
		else if(!lowb && bscreen) v.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.negroclaro));
		else if(lowb && bscreen) v.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.negro));
	}

	/**
	 * Key text: the SHIFT label in the color2nd colour and, with showalpha Full, the letter in the
	 * coloralpha colour, both small above the primary label.
	 */
	CharSequence rotulo(int k) {
		// Indexed by color2nd and coloralpha, each 0 to 3.
		int[] colores2={R.color.amarrillo,R.color.letrascyan,R.color.letrasverde,R.color.letrasrojo};
		int[] coloresa={R.color.blanco,R.color.letrascyan,R.color.letrasverde,R.color.letrasrojo};
		SpannableStringBuilder s=new SpannableStringBuilder();
		s.append(SHIFTLABEL[k]);
		s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),colores2[color2nd])),0,s.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		char letra=LETRAS.charAt(k);
		// Only showalpha 2 prints the ALPHA letter, and only on keys that have one.
		if(showalpha==2 && letra!='~') {
			int p=s.length();
			// A space letter is shown as ␣ so it stays visible.
			s.append(" ").append(letra==' ' ? "\u2423" : String.valueOf(letra));
			s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),coloresa[coloralpha])),p,s.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// The 0.7 size covers only the upper line: the newline and primary label are appended
		// afterwards, outside the span.
		s.setSpan(new RelativeSizeSpan(0.7f),0,s.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.append("\n").append(LABEL[k]);
		return s;
	}

	//****************************************************************************************************************
	//***  tecla  *****************************************************************************************************

	/**
	 * One key press. status.shift (or a long press) picks the SHIFT function; with ALPHA on, a key with a
	 * letter types it.
	 */
	void tecla(int k,boolean largo) {
		// The feedback comes first, so even a key ignored during a program run is heard or felt.
		if(efecto==1 && sonido!=null) sonido.play(idsonido);
		else if(efecto==2) vibra();

		// A running program takes only R/S, which breaks it.
		if(program.getStatus()==AsyncTask.Status.RUNNING) {
			if(k==8) {
				// Cancelling ends doInBackground at its next loop check, and onCancelled then
				// shows BREAK.
				program.cancel(true);
			}
			return;
		}
		// SHIFT only toggles the flag and returns, so the shift waits for the next key.
		if(k==0) {
			status.setShift(!status.shift);
			return;
		}
		// A pending shift is used up by this key, whatever the key does.
		boolean shift=status.shift || largo;
		if(status.shift) status.setShift(false);

		char letra=LETRAS.charAt(k);
		// With ALPHA on, a key with a letter types it instead of its function; a shifted key never
		// types a letter.
		if(!shift && status.alpha>0 && letra!='~') {
			String t=String.valueOf(letra);
			if(status.caps>0) t=t.toUpperCase(Locale.US);
			inserta(t);
			// One-shot ALPHA and CAPS end after a letter; locked ones stay.
			if(status.caps==1) status.setCaps(0);
			if(status.alpha==1) status.setAlpha(0);
			return;
		}

		// Keys with text are inserted or, in RPN, applied to the stack. Only keys with empty text
		// reach the switch below.
		String texto=shift ? SHIFTTEXT[k] : KEYTEXT[k];
		if(!texto.isEmpty()) {
			pulsa(texto);
			return;
		}

		// Shifted keys add 100 to their index: shift on DEL (9) gives 109, CLR.
		switch(shift ? k+100 : k) {
			case 1: // ALPHA
				// With showalpha 0 the keys show no letters, so ALPHA opens the letter catalog
				// instead.
				if(showalpha==0) {
					Intent i=catalogo();
					i.putExtra("alphak",2);
					abreCatalogo(i);
				}
				else if(status.alpha==0) status.setAlpha(1);
				else if(status.alpha==1) status.setAlpha(2);
				else status.setAlpha(0);
				break;
			case 101: // CAPS
				if(status.caps==0) status.setCaps(1);
				else if(status.caps==1) status.setCaps(2);
				else status.setAlpha(0);
				break;
			case 2: muestraMenu(R.menu.mode50); break;
			case 102: // DRG
				// The angle cycles 0, 1, 2, 0, and listaF gets the same angle so its functions
				// evaluate with it.
				status.setAngle((status.angle+1)%3);
				listaF.setAngle(status.angle);
				break;
			case 3: mueveCursor(cursor-1); break;
			case 4: mueveCursor(cursor+1); break;
			case 103: mueveCursor(0); break;
			case 104: mueveCursor(entrada.length()); break;
			case 5: // CAT
				if(formode==12) {
					// The edited line is put back and the whole program saved as @temp.
					// respuestaCatalogo reloads @temp when the catalog answers with edit 3.
					proglines.set(editline,entrada);
					SaveProgram(this,"@temp",proglines,CharSetmode,progmode);
					Intent i=catalogo();
					i.putExtra("proglist",true);
					i.putExtra("progedit",true);
					i.putExtra("progname",progname);
					i.putExtra("edititem",editline+1);
					abreCatalogo(i);
				}
				else {
					// CAT opens the catalog where it was left.
					SharedPreferences s=getSharedPreferences("Catalogs",Context.MODE_PRIVATE);
					// A saved filter of 0 opens filter 10, and sysdata stays off in that case.
					int filter=s.getInt("filter",10);
					Intent i=catalogo();
					i.putExtra("filter",filter==0 ? 10 : filter);
					i.putExtra("sysdata",filter!=0 && s.getBoolean("sysdata",false));
					abreCatalogo(i);
				}
				break;
			case 105: abreCatalogo(catalogo("filter",1)); break;
			case 6: // HIST
				// Makes onResume rebuild the display after the history catalog closes.
				histview=true;
				abreCatalogo(catalogo("history",2));
				break;
			case 106: muestraMenu(R.menu.stack); break;
			case 7: // PRGM
				if(formode==12) guardaPrograma();
				else menuProgramas();
				break;
			case 107: abreCatalogo(catalogo("special",3)); break;
			case 8: // R/S
				// R/S resumes a waiting program, or else runs lastprog again; with neither it
				// shows error 6.
				if(espera>0) continuaPrograma();
				else if(lastprog!=null) ejecuta(lastprog,null);
				else muestraError('6');
				break;
			case 108: muestraMenu(R.menu.ckeys); break;
			case 9: // DEL
				// With a selection, DEL cuts it without copying it; otherwise it removes the
				// character before the cursor and does nothing at position 0.
				if(selini>=0) corta(false,true);
				else if(cursor>0) {
					guardaUndo();
					entrada=entrada.substring(0,cursor-1)+entrada.substring(cursor);
					cursor--;
					muestraEntrada();
				}
				break;
			case 109: // CLR
				// confirmclr asks before clearing the whole history or stack.
				if(confirmclr) {
					AlertDialog.Builder dialogo=dialogo("RaldaNo MC"+modelo,"RaldaNo MC"+modelo,"Clear the display and the history ?","Borra la pantalla y el historial ?");
					dialogo.setNegativeButton(msgneg,null);
					dialogo.setPositiveButton(msgpos,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							borraTodo();
						}
					});
					dialogo.show();
				}
				else borraTodo();
				break;
			case 120: abreCatalogo(catalogo("filter",3)); break;
			case 121: abreCatalogo(catalogo("filter",4)); break;
			case 122: abreCatalogo(catalogo("units",1)); break;
			case 125: muestraMenu(R.menu.matrix); break;
			case 126: muestraMenu(R.menu.stats); break;
			case 127: grafica(); break;
			case 129: muestraMenu(R.menu.edit); break;
			case 130: abreCatalogo(catalogo("alphak",1)); break;
			case 131: abreCatalogo(catalogo("special",2)); break;
			case 132: abreCatalogo(catalogo("special",1)); break;
			case 38: // AC
				// AC can be undone. It also ends a data or matrix form through terminaForma, which
				// saves what was entered.
				guardaUndo();
				entrada="";
				cursor=0;
				selini=-1;
				if(formode==10 || formode==11) terminaForma();
				muestraEntrada();
				break;
			case 39: enter(); break;
		}
	}

	@SuppressLint("NewApi")
	void vibra() {
		// A 50 ms pulse. API 26 and later take a VibrationEffect; older versions use the long
		// overload.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) vib.vibrate(VibrationEffect.createOneShot(50,VibrationEffect.DEFAULT_AMPLITUDE));
		else vib.vibrate(50);
	}

	/**
	 * A text key. In RPN operators and functions work on the stack instead, after pushing the
	 * entry when it holds a value; an unfinished entry takes the text.
	 */
	void pulsa(String texto) {
		// The spaces make the match whole-token. "√" finds no " √ " in RPN2, whose token is "ⁿ√",
		// so it takes one level from RPN1.
		int niveles=(" "+RPN2+" ").contains(" "+texto+" ") ? 2 : (" "+RPN1+" ").contains(" "+texto+" ") ? 1 : 0;
		// Stack operations apply only in RPN, outside forms and the editor, and while no program
		// waits for input.
		if(RPNmode==1 && niveles>0 && formode==0 && espera==0) {
			if(entrada.trim().isEmpty()) {
				rpn(texto,niveles);
				return;
			}
			// A test evaluation in real mode: if the entry holds a value, calcula pushes it first
			// and the operator then works on the stack.
			if(!esError(evalua(entrada.trim(),true,new ListLocals(),MCPLmode,false))) {
				calcula();
				rpn(texto,niveles);
				return;
			}
		}
		// An entry that does not evaluate, such as an open "sin(", just takes the text.
		inserta(texto);
	}

	//****************************************************************************************************************
	//***  Entry line  ************************************************************************************************

	void guardaUndo() {
		// Only one undo level: each edit overwrites the previous copy.
		undo=entrada;
		undocursor=cursor;
	}

	void inserta(String t) {
		guardaUndo();
		selini=-1;
		// The text goes in at the cursor, and the cursor moves past it.
		entrada=entrada.substring(0,cursor)+t+entrada.substring(cursor);
		cursor+=t.length();
		muestraEntrada();
	}

	void mueveCursor(int c) {
		// Clamped to 0..length: pressing ◄ at 0 keeps the cursor at 0.
		cursor=Math.max(0,Math.min(c,entrada.length()));
		muestraEntrada();
	}

	/**
	 * The entry line with the cursor shown as a block, and the selection marked.
	 */
	void muestraEntrada() {
		// The trailing space gives a cursor at the end a character to highlight.
		SpannableString s=new SpannableString(entrada+" ");
		int color=pantalla2.getCurrentTextColor();
		// The selection runs between selini and cursor, in either order, on a grey background.
		if(selini>=0 && selini!=cursor) s.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(),R.color.gris)),Math.min(selini,cursor),Math.max(selini,cursor),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The cursor is drawn inverted: background in the text colour, the character in the fondo
		// colour.
		s.setSpan(new BackgroundColorSpan(color),cursor,cursor+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),R.color.fondo)),cursor,cursor+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		pantalla2.setText(s);
	}

	/**
	 * Copies the selection, or the whole entry when nothing is selected, and removes it when cut.
	 */
	void corta(boolean copia,boolean borra) {
		// With no selection, a and b cover the whole entry, so Copy and Cut act on all of it.
		int a=0,b=entrada.length();
		if(selini>=0) {
			a=Math.min(selini,cursor);
			b=Math.max(selini,cursor);
		}
		if(copia) clipboard=entrada.substring(a,b);
		if(borra) {
			guardaUndo();
			entrada=entrada.substring(0,a)+entrada.substring(b);
			cursor=a;
		}
		selini=-1;
		muestraEntrada();
	}

	//****************************************************************************************************************
	//***  Display  ***************************************************************************************************

	String derecha(String s) {
		return derecha(s,ancho);
	}

	String derecha(String s,int ancho) {
		StringBuilder b=new StringBuilder();
		// Pads on the left to ancho characters: ancho 10 and "42" give eight spaces, then 42. A
		// longer string comes back unchanged.
		for(int i=s.length(); i<ancho; i++) b.append(' ');
		return b.append(s).toString();
	}

	void muestraPantalla() {
		StringBuilder t=new StringBuilder();
		for(String l:lineas) {
			if(t.length()>0) t.append('\n');
			t.append(l);
		}
		pantalla.setText(t);
		// Posted so the scroll runs after the new text is laid out; only when scrollres is set.
		if(scrollres) scroll.post(new Runnable() {
			@Override
			public void run() {
				scroll.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * The history, or in RPN the stack with level 1 (the newest) at the bottom.
	 */
	void construyePantalla() {
		lineas=new ArrayList<String>();
		int n=valorexpr.size();
		for(int i=0; i<n; i++) {
			// Levels count down from n: with 3 values the oldest line is "3:" and the newest "1:".
			String nivel=(n-i)+":";
			// In RPN the value is re-formatted with the present notation on every rebuild, so a
			// format change shows on the whole stack.
			if(RPNmode==1) lineas.add(nivel+derecha(status.notation(valorexpr.get(i)),ancho-nivel.length()));
			else {
				// In algebraic mode the text saved when the entry was calculated is shown, so old
				// results keep their format.
				lineas.add(listaexpr.get(i));
				lineas.add(derecha(valorexpr2.get(i)));
			}
		}
		muestraPantalla();
	}

	void borraTodo() {
		listaexpr.clear();
		valorexpr.clear();
		valorexpr2.clear();
		// ssize holds the stack depth in RPN, so it goes back to 0.
		if(RPNmode==1) listaV.addVar("ssize","0");
		construyePantalla();
	}

	void muestraError(char c) {
		// Error lines are added below the history and stay until the display is rebuilt.
		lineas.add("ERROR: "+errorMsg(c));
		muestraPantalla();
	}

	/**
	 * The message of an error char: ErrorMsg plus the char, Greek α to ξ as Ga to Gn. A char with
	 * no message is shown as it is.
	 */
	String errorMsg(char c) {
		String name=String.valueOf(c);
		// Greek errors map to letters: δ, three after α, is looked up as ErrorMsgGd.
		if(c>='\u03B1' && c<='\u03BE') name="G"+(char)('a'+c-'\u03B1');
		try {
			// The string id is found by reflection on R.string, as the field named ErrorMsg plus
			// the code.
			return getString(R.string.class.getField("ErrorMsg"+name).getInt(null));
		} catch(Exception e) {
			// A code with no string resource, for which the lookup throws, is shown as "code" and
			// its char.
			return "code "+c;
		}
	}

	static boolean esError(String res) {
		// Evaluator errors are one letter code, Greek included. Values start with a digit, a sign
		// or "?", and Infinity and NaN count as values.
		return Character.isLetter(res.charAt(0)) && !res.equals("Infinity") && !res.equals("NaN");
	}

	/**
	 * A value as text that can be typed back: a fraction or a complex value in parentheses.
	 */
	static String texto(String valor) {
		// A fraction value "?F…" becomes "(num/den)" and a complex one "(re+imī)", with − before a
		// negative imaginary part.
		if(valor.startsWith("?F")) return "("+numero(Evaluador.fraction1(valor.substring(1)))+"/"+numero(Evaluador.fraction2(valor.substring(1)))+")";
		if(valor.startsWith("?C")) {
			double im=Evaluador.complex2(valor.substring(1));
			return "("+numero(Evaluador.complex1(valor.substring(1)))+(im<0 ? "\u2212"+numero(-im) : "+"+numero(im))+"\u012B)";
		}
		// A "?N" prefix is dropped and the rest read as a real.
		if(valor.startsWith("?N")) valor=valor.substring(2);
		return numero(Double.valueOf(valor));
	}

	static String numero(double d) {
		String s;
		// Whole values under 1e15 print without ".0" (5.0 gives "5"); others use Java's form with
		// E written as Ê, so 1e20 gives "1.0Ê20".
		if(d==Math.rint(d) && Math.abs(d)<1e15) s=String.valueOf((long) d);
		else s=String.valueOf(d);
		return s.replace("E","\u00CA");
	}

	//****************************************************************************************************************
	//***  Evaluation  ************************************************************************************************

	Evaluador ultimo;

	/**
	 * real picks Evalue, otherwise Evalue2. loc holds the locals of a running program.
	 */
	String evalua(String expr,boolean real,ListLocals loc,boolean mcpl,boolean form) {
		// A new Evaluador for each call, kept in ultimo so callers can read its errorcode after a
		// failure.
		ultimo=new Evaluador(expr,listaV,listaF,form,0,0,this,loc,new ListLocals(),mcpl,true);
		if(real) return ultimo.Evalue(new ArrayList<String>(),new ArrayList<String>(),true);
		return ultimo.Evalue2(new ArrayList<String>(),new ArrayList<String>(),true);
	}

	void enter() {
		// ENTER goes first to a waiting program, then to the editor or a form, and only then to
		// calculation.
		if(espera>0) continuaPrograma();
		else if(formode==12) siguienteLinea();
		else if(formode==11) elementoMatriz();
		else if(formode==10 && datastatus>0) datoEstadistico();
		else if(entrada.trim().isEmpty()) {
			// In RPN an empty ENTER duplicates level 1.
			if(RPNmode==1 && valorexpr.size()>0) {
				// apila copies the top level, so the 30-entry cap holds for duplicates too.
				int n=valorexpr.size()-1;
				apila(listaexpr.get(n),valorexpr.get(n),valorexpr2.get(n));
			}
		}
		else calcula();
	}

	/**
	 * Evaluates the entry line: a trailing ►dms, ►dec, ►bin, ►oct or ►hex sets the result format,
	 * and "expr»target" stores the value or defines a formula, function or constant.
	 */
	void calcula() {
		String expr=entrada.trim();
		int formato=-1;
		// Each suffix is checked in turn: "255►hex" gives formato 4 and expr "255".
		for(int i=0; i<CONVS.length; i++) {
			if(expr.endsWith(CONVS[i])) {
				formato=i;
				expr=expr.substring(0,expr.length()-CONVS[i].length()).trim();
			}
		}
		String destino=null;
		// ">>" is looked for first, so it is the one used when both forms appear. "2+3»a" splits
		// into expr "2+3" and destino "a".
		int p=expr.indexOf(">>"),w=2;
		if(p==-1) {
			p=expr.indexOf("\u00BB");
			w=1;
		}
		if(p!=-1) {
			destino=expr.substring(p+w).trim();
			expr=expr.substring(0,p).trim();
			// An arrow with nothing before it, as in "»a", is error E.
			if(expr.isEmpty()) {
				muestraError('E');
				return;
			}
		}
		if(expr.isEmpty()) return;
		// "@name", "name#" and "name(x)" are definitions, which define handles without evaluating
		// a value here.
		if(destino!=null && (destino.startsWith("@") || destino.endsWith("#") || destino.endsWith(")"))) {
			define(expr,destino);
			return;
		}

		// A target ending in "]" is an element. It forces real evaluation, and Evalue3 stores the
		// value into that element.
		boolean matriz=destino!=null && destino.endsWith("]");
		String res=evalua(expr,status.mode==0 || matriz,new ListLocals(),MCPLmode,false);
		if(esError(res)) {
			lineas.add(entrada.trim());
			muestraErrorEval(res.charAt(0));
			return;
		}
		char error=' ';
		if(matriz) {
			String r=new Evaluador(destino,listaV,listaF,false,0,0,this,new ListLocals(),new ListLocals(),MCPLmode,true).Evalue3(new ArrayList<String>(),new ArrayList<String>(),true,res);
			if(esError(r)) error=r.charAt(0);
		}
		else if(destino!=null) error=guardaVariable(destino,res,null);
		if(error!=' ') {
			lineas.add(entrada.trim());
			muestraError(error);
			return;
		}

		// dms and tmpbase change only how this result is shown, not the stored value.
		if(formato==0) status.dms=true;
		else if(formato>=2) status.tmpbase=(formato==2) ? 2 : (formato==3) ? 8 : 16;
		// ►dec uses notationDec; every other case uses the current notation.
		String shown=(formato==1) ? status.notationDec(res) : status.notation(res);
		// Each successful result becomes ans.
		listaV.addVar("ans",res);
		apila(entrada.trim(),res,shown);
		ponEntrada("");
		muestraEntrada();
	}

	void muestraErrorEval(char c) {
		// Y and T come from program functions, whose own error is the one shown.
		if((c=='Y' || c=='T') && ultimo.errorcode!=' ' && ultimo.errorcode!=0) c=ultimo.errorcode;
		muestraError(c);
	}

	/**
	 * The store rules: a valid name that is no built-in function and no formula. In a program a
	 * declared local takes the value instead.
	 */
	char guardaVariable(String nombre,String valor,ListLocals loc) {
		String name=nombre.toLowerCase(Locale.US);
		// A declared local wins over every global rule and needs no name check.
		if(loc!=null && loc.searchLocal(name)) {
			loc.setLocal(name,valor);
			return ' ';
		}
		// Checked in order: valid name, then not a built-in function (a match at an index below
		// nfunctions), then not a formula "@name", then room in listaV.
		if(!Evaluador.validName(nombre)) return 'V';
		if(listaF.searchFun(name,true) && listaF.indexF<listaF.nfunctions) return 'F';
		if(listaV.searchVar("@"+name)) return 'g';
		if(!listaV.addVar(name,valor)) return 'X';
		return ' ';
	}

	/**
	 * "expr»@name" stores a formula, "expr»name(x)" a user function and "expr»name#" a user
	 * constant, each checked first by evaluating it in formula mode.
	 */
	void define(String expr,String destino) {
		String name=destino;
		char error=' ';
		// "@g" gives g, "k#" gives k and "f(x)" gives f. Another parenthesised target such as
		// "f(y)" is error G.
		if(destino.startsWith("@")) name=destino.substring(1);
		else if(destino.endsWith("#")) name=destino.substring(0,destino.length()-1);
		else if(destino.endsWith("(x)")) name=destino.substring(0,destino.length()-3).trim();
		else error='G';
		if(error==' ' && !Evaluador.validName(name)) error='V';
		name=name.toLowerCase(Locale.US);
		if(error==' ') {
			// The body is first evaluated in formula mode; any error stops the definition.
			String res=evalua(expr,true,new ListLocals(),MCPLmode,true);
			if(esError(res)) error=res.charAt(0);
		}
		if(error==' ') {
			if(destino.startsWith("@")) {
				// A formula is stored as variable "@name" with "F" before its text, which
				// respuestaCatalogo strips again when it edits one.
				if(!listaV.addVar("@"+name,"F"+expr)) error='X';
			}
			else if(destino.endsWith("#")) {
				// A constant is stored as function "name#" with "!" before its body; grafica
				// leaves such entries out.
				if(listaF.searchFun(name+"#",true) && listaF.indexF<listaF.nfunctions) error='e';
				else if(!listaF.addFun(name+"#","!"+expr)) error='X';
			}
			else if(listaF.searchFun(name,true) && listaF.indexF<listaF.nfunctions) error='F';
			else if(!listaF.addFun(name,expr)) error='X';
		}
		// The entry goes to the display in both outcomes, followed by Done or the error.
		lineas.add(entrada.trim());
		if(error!=' ') {
			muestraError(error);
			return;
		}
		lineas.add(derecha("Done"));
		muestraPantalla();
		ponEntrada("");
		muestraEntrada();
	}

	/**
	 * Adds a result to the history, or pushes it on the RPN stack; 30 entries at most.
	 */
	void apila(String expr,String valor,String shown) {
		listaexpr.add(expr);
		valorexpr.add(valor);
		valorexpr2.add(shown);
		// Over 30 entries, the oldest (index 0) is dropped from all three lists together.
		if(listaexpr.size()>hsize) {
			listaexpr.remove(0);
			valorexpr.remove(0);
			valorexpr2.remove(0);
		}
		// In RPN every level number shifts, so the whole display is rebuilt; in algebraic mode the
		// two new lines are appended.
		if(RPNmode==1) {
			listaV.addVar("ssize",String.valueOf(valorexpr.size()));
			construyePantalla();
		}
		else {
			lineas.add(expr);
			lineas.add(derecha(shown));
			muestraPantalla();
		}
	}

	//****************************************************************************************************************
	//***  RPN  *******************************************************************************************************

	/**
	 * Applies an operator to levels 2 (y) and 1 (x), or a function to level 1, and pushes the
	 * result. The levels go to the evaluator as the locals y and x, so their exact values are kept.
	 */
	void rpn(String op,int niveles) {
		int n=valorexpr.size();
		// Too few stack levels give error 1 and leave the stack as it was.
		if(n<niveles) {
			muestraError('1');
			return;
		}
		ListLocals loc=new ListLocals();
		loc.newLocal("x");
		// Level 1 is x and level 2 is y. They go in as locals, so fractions and complex values
		// keep their exact form.
		loc.setLocal("x",valorexpr.get(n-1));
		String expr;
		if(niveles==2) {
			loc.newLocal("y");
			loc.setLocal("y",valorexpr.get(n-2));
			// "+" gives "(y)+(x)"; "sin(" gives "sin(x)"; "^2" and "!" go after, as "(x)^2"; the
			// rest go before, as "√(x)".
			expr="(y)"+op+"(x)";
		}
		else if(op.endsWith("(")) expr=op+"x)";
		else if(op.equals("^2") || op.equals("!")) expr="(x)"+op;
		else expr=op+"(x)";
		// The evaluation runs before any level is removed, so a failed operation leaves the stack
		// intact.
		String res=evalua(expr,status.mode==0,loc,MCPLmode,false);
		if(esError(res)) {
			muestraErrorEval(res.charAt(0));
			return;
		}
		// The history text uses the shown values: levels 3 and 4 with "+" give "(3)+(4)".
		String texto=expr.replace("x",valorexpr2.get(n-1));
		if(niveles==2) texto=texto.replace("y",valorexpr2.get(n-2));
		// Keeps the consumed levels so LastArg can push them back in their old order.
		lastarg=new ArrayList<String>();
		for(int i=n-niveles; i<n; i++) {
			lastarg.add(listaexpr.get(i));
			lastarg.add(valorexpr.get(i));
			lastarg.add(valorexpr2.get(i));
		}
		// Removing from the top down keeps the lower indices valid.
		for(int i=0; i<niveles; i++) quita(n-1-i);
		listaV.addVar("ans",res);
		apila(texto,res,status.notation(res));
	}

	void quita(int i) {
		listaexpr.remove(i);
		valorexpr.remove(i);
		valorexpr2.remove(i);
	}

	void cambiaEntrada(int modo) {
		// The lists are saved under the old RPNmode first, since each mode has its own history
		// file; cargaHistoria then loads the file for the new mode.
		guardaListas();
		inputm=modo;
		RPNmode=(modo==1) ? 1 : 0;
		MCPLmode=(modo==2);
		status.setRPN(RPNmode,MCPLmode);
		cargaHistoria();
		construyePantalla();
	}

	//****************************************************************************************************************
	//***  Menus  *****************************************************************************************************

	void muestraMenu(int menu) {
		// The popup anchors at the last key pressed, or at the entry line if no key has been
		// pressed.
		PopupMenu p=new PopupMenu(this,ultima==null ? pantalla2 : ultima);
		p.getMenuInflater().inflate(menu,p.getMenu());
		// User-key titles read "Key 3  prog: sub()" for a bound subprogram, or "Key 3  text" for
		// inserted text.
		if(menu==R.menu.ckeys2) {
			for(int i=0; i<10; i++) {
				String prog=estado.getString("uprog"+i,"");
				String t=estado.getString("ukey"+i,"");
				if(!prog.isEmpty()) t=prog+": "+t+"()";
				p.getMenu().getItem(i).setTitle("Key "+i+"  "+t);
			}
		}
		p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				opcion(item.getItemId());
				return true;
			}
		});
		p.show();
	}

	void opcion(int id) {
		int mat=-1;
		int[] matids={R.id.MatrixA,R.id.MatrixB,R.id.MatrixC,R.id.MatrixX,R.id.VectorU,R.id.VectorV,R.id.VectorW};
		int[] keyids={R.id.Key0,R.id.Key1,R.id.Key2,R.id.Key3,R.id.Key4,R.id.Key5,R.id.Key6,R.id.Key7,R.id.Key8,R.id.Key9};
		// Matrix items map to indices 0 to 6, in MATFILES order.
		for(int i=0; i<matids.length; i++) if(id==matids[i]) mat=i;
		// A user-key item acts at once; none of the following branches match its id.
		for(int i=0; i<keyids.length; i++) if(id==keyids[i]) teclaUsuario(i);
		if(mat>=0) menuMatriz(mat);
		else if(id==R.id.inputm) eligeModo(0,"Input mode","Modo de entrada",new String[]{"Algebraic","RPN","MPL"},inputm);
		else if(id==R.id.format) eligeModo(1,"Format","Formato",new String[]{"REAL","Standard","FRA","FRA2","CPX","CPX2"},status.mode);
		else if(id==R.id.notation) eligeModo(2,"Notation","Notacion",new String[]{"Auto","SCI","ENG"},status.notation-1);
		else if(id==R.id.decimals) {
			String[] d=new String[11];
			d[0]="Free";
			for(int i=0; i<10; i++) d[i+1]="FIX "+i;
			// decimals runs from -1 (Free) to 9, so the list index is one higher: FIX 2 is item 3.
			eligeModo(3,"Decimals","Decimales",d,status.decimals+1);
		}
		else if(id==R.id.base) eligeModo(4,"Base","Base",new String[]{"DEC","BIN","OCT","HEX"},status.base==2 ? 1 : status.base==8 ? 2 : status.base==16 ? 3 : 0);
		else if(id==R.id.programs) menuProgramas();
		else if(id==R.id.LastArg) {
			// Pushes the triples saved by the last rpn.
			for(int i=0; i<lastarg.size(); i+=3) apila(lastarg.get(i),lastarg.get(i+1),lastarg.get(i+2));
		}
		else if(id==R.id.Drop || id==R.id.Swap) {
			int n=valorexpr.size();
			if(n<(id==R.id.Drop ? 1 : 2)) muestraError('1');
			else {
				if(id==R.id.Swap) {
					// Swap moves level 1 below level 2 in all three lists.
					listaexpr.add(n-2,listaexpr.remove(n-1));
					valorexpr.add(n-2,valorexpr.remove(n-1));
					valorexpr2.add(n-2,valorexpr2.remove(n-1));
				}
				else quita(n-1);
				listaV.addVar("ssize",String.valueOf(valorexpr.size()));
				construyePantalla();
			}
		}
		else if(id==R.id.Select) {
			// Select toggles: it sets the anchor at the cursor, or clears a selection already
			// started.
			selini=(selini>=0) ? -1 : cursor;
			muestraEntrada();
		}
		else if(id==R.id.Copy) corta(true,false);
		else if(id==R.id.Cut) corta(true,true);
		else if(id==R.id.Paste) inserta(clipboard);
		else if(id==R.id.Undo) {
			// The entry and undo copy trade places, so a second Undo redoes.
			String e=entrada;
			int c=cursor;
			entrada=undo;
			cursor=undocursor;
			undo=e;
			undocursor=c;
			selini=-1;
			muestraEntrada();
		}
		else if(id==R.id.KSelect || id==R.id.KSet) {
			keymode=(id==R.id.KSelect) ? 1 : 2;
			muestraMenu(R.menu.ckeys2);
		}
		else if(id==R.id.Clear) {
			if(confirmclr) {
				AlertDialog.Builder dialogo=dialogo("RaldaNo MC"+modelo,"RaldaNo MC"+modelo,"Clear the statistics data ?","Borra los datos estadisticos ?");
				dialogo.setNegativeButton(msgneg,null);
				dialogo.setPositiveButton(msgpos,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						borraDatos();
					}
				});
				dialogo.show();
			}
			else borraDatos();
		}
		else if(id==R.id.DataX || id==R.id.DataY) {
			formode=10;
			datastatus=(id==R.id.DataX) ? 1 : 2;
			lineas.add(preguntaDato());
			muestraPantalla();
		}
		else if(id==R.id.Calculate1 || id==R.id.Calculate2) estadisticas(id==R.id.Calculate2);
	}

	void eligeModo(final int cual,String title,String titulo,String[] items,int actual) {
		AlertDialog.Builder dialogo=dialogo2(title,titulo);
		dialogo.setSingleChoiceItems(items,actual,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				if(cual==0) cambiaEntrada(which);
				else if(cual==1) status.setMode(which);
				else if(cual==2) status.setNotation(which+1);
				else if(cual==3) status.setFixMode(which-1);
				else status.setbase(new int[]{10,2,8,16}[which]);
				// Only the RPN display re-formats old values, so only it is rebuilt.
				if(RPNmode==1) construyePantalla();
				dialog.cancel();
			}
		});
		dialogo.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main50,menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		menu(item);
		return true;
	}

	/**
	 * The options menu items; Calculator handles them.
	 */
	public void menu(MenuItem item) {
	}

	//****************************************************************************************************************
	//***  Catalogs  **************************************************************************************************

	/**
	 * A Catalogs2 intent with every extra it reads, set from the present state.
	 */
	Intent catalogo() {
		// Every extra Catalogs2 reads is given a value here; callers then override the one that
		// picks the view.
		Intent i=new Intent(this,Catalogs2.class);
		i.putExtra("ancho",ancho);
		i.putExtra("model",modelo);
		i.putExtra("RPNmode",RPNmode);
		i.putExtra("RPNactive",RPNmode==1);
		i.putExtra("CharSetmode",CharSetmode);
		i.putExtra("MCPLmode",MCPLmode);
		i.putExtra("filter",0);
		i.putExtra("history",0);
		i.putExtra("units",0);
		i.putExtra("sysdata",false);
		i.putExtra("alphak",0);
		i.putExtra("special",0);
		i.putExtra("proglist",false);
		i.putExtra("progname",progname);
		i.putExtra("progedit",false);
		i.putExtra("progs",false);
		i.putExtra("recallstatus",false);
		// True while a KSet waits for a catalog pick for its key.
		i.putExtra("keyassign",keyset>=0);
		i.putExtra("datastatus",formode==10 ? datastatus : -1);
		i.putExtra("progmode",progmode);
		i.putExtra("notation",status.notation);
		i.putExtra("mode",status.mode);
		i.putExtra("base",status.base);
		i.putExtra("decimals",status.decimals);
		i.putExtra("angle",status.angle);
		i.putExtra("edititem",editline+1);
		return i;
	}

	Intent catalogo(String extra,int valor) {
		Intent i=catalogo();
		i.putExtra(extra,valor);
		// Filter 3 (FUNC) and 4 (CONST) also turn on sysdata.
		if(extra.equals("filter") && (valor==3 || valor==4)) i.putExtra("sysdata",true);
		return i;
	}

	void abreCatalogo(Intent i) {
		// Catalogs2 works from storage, and onResume reloads from it, so the lists are saved
		// before it opens.
		guardaListas();
		startActivity(i);
	}

	/**
	 * Acts on what Catalogs2 left in the "Catalogs" preferences, then clears it.
	 */
	void respuestaCatalogo() {
		SharedPreferences setting=getSharedPreferences("Catalogs",Context.MODE_PRIVATE);
		int edit=setting.getInt("edit",0);
		int enter=setting.getInt("enter",0);
		String item=setting.getString("item","");
		int filter=setting.getInt("filter",0);
		// edit and enter are reset so each answer is handled once; item and filter stay as they
		// were.
		setting.edit().putInt("edit",0).putInt("enter",0).commit();
		// keyset is taken and cleared at once, so only this answer can go to the waiting key.
		int key=keyset;
		keyset=-1;
		if(edit==0 && enter==1) {
			// A pick from FUNC (filter 3) gets "(" so the call can be typed at once.
			if(filter==3) item=item+"(";
			if(key>=0) {
				estado.edit().putString("ukey"+key,item).putString("uprog"+key,"").commit();
			}
			else inserta(item);
		}
		else if(edit==0 && enter==2) {
			// item is a history level counted from the newest: 1 gives the last entry.
			int n=valorexpr.size()-Integer.parseInt(item);
			if(n>=0 && n<valorexpr.size()) inserta(texto(valorexpr.get(n)));
		}
		else if(edit==0 && enter==4) inserta(item);
		else if(edit==0 && enter==5) ejecuta(item,null);
		else if(edit==1) {
			String valor;
			if(item.startsWith("@")) {
				listaV.searchVar(item);
				// Strips the "F" from a formula and rebuilds "expr»@name" in the entry for
				// editing.
				valor=listaV.valueVar().substring(1)+"\u00BB"+item;
			}
			else if(item.endsWith("#")) {
				listaF.searchFun(item,false);
				valor=listaF.valueFunFormula().substring(1)+"\u00BB"+item;
			}
			else if(listaV.searchVar(item)) valor=texto(listaV.valueVar())+"\u00BB"+item;
			else {
				listaF.searchFun(item,false);
				// A user function is rebuilt as "body»name(x)".
				valor=listaF.valueFunFormula()+"\u00BB"+item+"(x)";
			}
			ponEntrada(valor);
		}
		else if(edit==2) ponEntrada(item);
		else if(edit==3 && formode==12) {
			// The @temp file the CAT key wrote may have been changed by the catalog; it is
			// reloaded and deleted.
			File temp=Catalogs2.getTempFile(this,progmode);
			if(temp.exists()) {
				proglines=new ArrayList<String>();
				loadProgram("@temp",proglines,this,new boolean[2],progmode);
				temp.delete();
				if(proglines.isEmpty()) proglines.add("");
			}
			// The chosen line number is clamped to the program's lines.
			editline=Math.max(0,Math.min(Integer.parseInt(item),proglines.size()-1));
			muestraLinea();
		}
		else if(edit==4) edita(item.substring(0,item.length()-1),1);
		else if(edit==5) edita(item,2);
	}

	void ponEntrada(String t) {
		// Only the text and cursor change; callers redraw with muestraEntrada when needed.
		guardaUndo();
		entrada=t;
		cursor=t.length();
		selini=-1;
	}

	/**
	 * Zeros or extrema that GraphAnalysis saved become xr1..xr4 or xm1..xm4.
	 */
	void analisis() {
		SharedPreferences setting=getSharedPreferences("Analysis",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=setting.edit();
		String[][] claves={{"nroots","xr"},{"nminmax","xm"}};
		for(String[] c:claves) {
			// A missing count means nothing new from GraphAnalysis.
			int n=setting.getInt(c[0],-1);
			if(n<0) continue;
			listaV.overflow=true;
			for(int i=1; i<=4; i++) {
				// With count 2, xr1 and xr2 are set and xr3 and xr4 erased. The keys are removed
				// so the next resume does not apply them again.
				if(i<=n) listaV.addVar(c[1]+i,setting.getString(c[1]+i,"NaN"));
				else listaV.eraseVar(c[1]+i);
				editor.remove(c[1]+i);
			}
			listaV.overflow=false;
			editor.remove(c[0]);
		}
		editor.commit();
	}

	void grafica() {
		final ArrayList<String> funciones=new ArrayList<String>();
		for(String f:listaF.funList(true,0)) {
			listaF.searchFun(f,false);
			// Constants, stored with "!", are left out of the plot list.
			if(!listaF.valueFunFormula().startsWith("!")) funciones.add(f);
		}
		if(funciones.isEmpty()) {
			muestraError('n');
			return;
		}
		final boolean[] elegidas=new boolean[funciones.size()];
		AlertDialog.Builder dialogo=dialogo2("Functions to plot (1 to 3)","Funciones a graficar (1 a 3)");
		dialogo.setMultiChoiceItems(funciones.toArray(new String[0]),elegidas,new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which,boolean isChecked) {
				elegidas[which]=isChecked;
			}
		});
		dialogo.setNegativeButton(msgneg,null);
		dialogo.setPositiveButton(msgpos,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				ArrayList<String> f=new ArrayList<String>();
				for(int i=0; i<elegidas.length; i++) if(elegidas[i]) f.add(funciones.get(i));
				// The dialog gives no limit, so the count is checked here.
				if(f.isEmpty() || f.size()>3) {
					mensaje(lang.equals("es") ? "Elija de 1 a 3 funciones" : "Choose 1 to 3 functions");
					return;
				}
				while(f.size()<3) f.add("");
				Intent i=new Intent(MCalc.this,GraphCoords.class);
				i.putExtra("funcname",f.get(0));
				i.putExtra("funcname2",f.get(1));
				i.putExtra("funcname3",f.get(2));
				i.putExtra("model",modelo);
				i.putExtra("MCPLmode",MCPLmode);
				i.putExtra("radian",status.angle);
				guardaListas();
				startActivity(i);
			}
		});
		dialogo.show();
	}

	//****************************************************************************************************************
	//***  Lists  *****************************************************************************************************

	void cargaListas() {
		listaV=new VarFuncList(getApplicationContext());
		// A file that cannot be read, as on a first start, leaves that list empty.
		try {
			listaV.loadVars();
		} catch(IOException e) {}
		listaF=new FuncList(getApplicationContext());
		try {
			listaF.loadFuncs();
		} catch(IOException e) {}
		listaF.setAngle(status.angle);
		cargaHistoria();
		for(int i=0; i<4; i++) {
			matrices[i]=new ListMatrix(getApplicationContext());
			try {
				matrices[i].loadMat(MATFILES[i]);
			} catch(IOException e) {}
			// An empty matrix is created as 1×1 and an empty vector with NewVector(3), so each has
			// a size to show and edit.
			if(matrices[i].SizeMat()==0) matrices[i].NewMatnxm(1,1);
		}
		for(int i=0; i<3; i++) {
			vectores[i]=new ListVector(getApplicationContext());
			try {
				vectores[i].loadVec(MATFILES[i+4]);
			} catch(IOException e) {}
			if(vectores[i].SizeVec()==0) vectores[i].NewVector(3);
		}
		// listaF gets the same matrix and vector objects, so evaluations see the edits made here.
		listaF.loadMatrix(matrices[0],matrices[1],matrices[2],matrices[3]);
		listaF.loadVector(vectores[0],vectores[1],vectores[2]);
		datax=new ArrayList<String>();
		dataxy=new ArrayList<String>();
		try {
			cargaLista(getApplicationContext(),"StatX",datax);
			cargaLista(getApplicationContext(),"StatXY",dataxy);
		} catch(IOException e) {}
	}

	/**
	 * The history or stack of the input mode, with ans the last value.
	 */
	void cargaHistoria() {
		listaexpr=new ArrayList<String>();
		valorexpr=new ArrayList<String>();
		valorexpr2=new ArrayList<String>();
		try {
			// History0 holds the algebraic history and History1 the RPN stack.
			LoadListaExpr(getApplicationContext(),listaexpr,valorexpr,valorexpr2,RPNmode);
		} catch(IOException e) {}
		// listaF gets the history values before ans is set to the newest one.
		listaF.loadHist(valorexpr);
		if(valorexpr.size()>0) listaV.addVar("ans",valorexpr.get(valorexpr.size()-1));
		if(RPNmode==1) listaV.addVar("ssize",String.valueOf(valorexpr.size()));
	}

	void guardaListas() {
		// The first failing write stops the rest and shows a toast.
		try {
			listaV.saveVars();
			listaF.saveFuncs();
			SaveListaExpr(getApplicationContext(),listaexpr,valorexpr,valorexpr2,RPNmode);
			for(int i=0; i<4; i++) matrices[i].saveMat(MATFILES[i]);
			for(int i=0; i<3; i++) vectores[i].saveVec(MATFILES[i+4]);
			guardaLista(getApplicationContext(),"StatX",datax);
			guardaLista(getApplicationContext(),"StatXY",dataxy);
		} catch(IOException e) {
			mensaje("An ERROR occured saving the lists");
		}
	}

	static void cargaLista(Context cont,String file,ArrayList<String> lista) throws IOException {
		// Reads writeUTF strings until end of file, and closes the stream in the EOFException
		// handler.
		DataInputStream dis=new DataInputStream(cont.openFileInput(file));
		try {
			while(true) lista.add(dis.readUTF());
		} catch(EOFException e) {
			dis.close();
		}
	}

	static void guardaLista(Context cont,String file,ArrayList<String> lista) throws IOException {
		// Overwrites the file with one writeUTF string per entry.
		DataOutputStream dos=new DataOutputStream(cont.openFileOutput(file,Context.MODE_PRIVATE));
		for(String s:lista) dos.writeUTF(s);
		dos.close();
	}

	/**
	 * One set of history lists per RPNmode: 0 the algebraic history, 1 the RPN stack. They are
	 * kept in one file, an expression, its value and its shown text for each entry.
	 */
	public static void LoadListaExpr(Context cont,ArrayList<String> listaexpr,ArrayList<String> valorexpr,ArrayList<String> valorexpr2,int RPNmode) throws IOException {
		ArrayList<String> lista=new ArrayList<String>();
		cargaLista(cont,"History"+RPNmode,lista);
		// The file holds triples; with 7 strings, 2 entries load and the lone seventh is skipped.
		for(int i=0; i+2<lista.size(); i+=3) {
			listaexpr.add(lista.get(i));
			valorexpr.add(lista.get(i+1));
			valorexpr2.add(lista.get(i+2));
		}
	}

	public static void SaveListaExpr(Context cont,ArrayList<String> listaexpr,ArrayList<String> valorexpr,ArrayList<String> valorexpr2,int RPNmode) throws IOException {
		ArrayList<String> lista=new ArrayList<String>();
		for(int i=0; i<listaexpr.size(); i++) {
			lista.add(listaexpr.get(i));
			lista.add(valorexpr.get(i));
			lista.add(valorexpr2.get(i));
		}
		// Writes each entry as expression, value and shown text, the order LoadListaExpr reads.
		guardaLista(cont,"History"+RPNmode,lista);
	}

	//****************************************************************************************************************
	//***  Program files  *********************************************************************************************

	/**
	 * Programs/NAME.pgm (progmode 2) or NAME.fun; a name "s:NAME" is a sample in Programs/Samples.
	 */
	static File archivo(Context cont,String name,int progmode) {
		File dir=new File(cont.getExternalFilesDir(null),"Programs");
		// "s:demo" gives Programs/Samples/demo.pgm under the app's external files directory.
		if(name.startsWith("s:")) {
			dir=new File(dir,"Samples");
			name=name.substring(2);
		}
		return new File(dir,name+(progmode==2 ? ".pgm" : ".fun"));
	}

	public static boolean checkProgram(Context cont,String name,int progmode) {
		return archivo(cont,name,progmode).exists();
	}

	/**
	 * Adds the lines of a program to lines. Returns -1 when the file is missing, 1 when it holds
	 * ASCII bytes only and 0 for UTF-8. error[1] says not to run it: over 750 lines or unreadable
	 * (error[0]).
	 */
	public static int loadProgram(String name,ArrayList<String> lines,Context cont,boolean[] error,int progmode) {
		File f=archivo(cont,name,progmode);
		if(!f.exists()) return -1;
		int ascii=1;
		try {
			byte[] b=new byte[(int) f.length()];
			DataInputStream dis=new DataInputStream(new FileInputStream(f));
			dis.readFully(b);
			dis.close();
			// Any byte of 0x80 or more is negative as a Java byte, which marks the file UTF-8.
			for(byte c:b) if(c<0) ascii=0;
			// The split keeps empty lines: "a\n\nb" gives a, an empty line and b.
			String[] t=new String(b,"UTF-8").split("\r?\n",-1);
			// Only an empty piece after the last newline is dropped, so "a\nb\n" loads two lines.
			for(int i=0; i<t.length; i++) if(i<t.length-1 || !t[i].isEmpty()) lines.add(t[i]);
		} catch(IOException e) {
			error[0]=true;
		}
		// 750 lines is the limit that siguienteLinea enforces too.
		error[1]=error[0] || lines.size()>750;
		return ascii;
	}

	/**
	 * Writes one line per text line in UTF-8. CharSetmode 1 spells », − and Ê as >>, - and E,
	 * which programs read in MCPL mode, so the file stays ASCII.
	 */
	public static boolean SaveProgram(Context cont,String name,ArrayList<String> lines,int CharSetmode,int progmode) {
		File f=archivo(cont,name,progmode);
		// Creates Programs, or Programs/Samples, when missing.
		f.getParentFile().mkdirs();
		try {
			FileOutputStream fos=new FileOutputStream(f);
			for(String l:lines) {
				if(CharSetmode==1) l=l.replace("\u00BB",">>").replace("\u2212","-").replace("\u00CA","E");
				fos.write((l+"\n").getBytes("UTF-8"));
			}
			fos.close();
			return true;
		} catch(IOException e) {
			return false;
		}
	}

	/**
	 * Declares "a,b,v[3]": locals and vectors of 2 to 50 elements. Returns ' ' or the first error:
	 * V a bad name, δ declared twice, ε a bad size, ζ no room.
	 */
	public static char locals(String decl,ListLocals l) {
		for(String d:decl.split(",")) {
			String name=d.trim();
			char error=' ';
			int p=name.indexOf("[");
			// "v[3]" declares vector v with size text "3"; newVector parses the size and gives the
			// error.
			if(p!=-1 && name.endsWith("]")) {
				if(!Evaluador.validName(name.substring(0,p).trim())) return 'V';
				error=l.newVector(name.substring(0,p).trim(),name.substring(p+1,name.length()-1).trim());
			}
			else if(!Evaluador.validName(name)) return 'V';
			else if(!l.newLocal(name)) error='\u03B4';
			// The first error ends the loop, and the names before it stay declared.
			if(error!=' ') return error;
		}
		return ' ';
	}

	/**
	 * '1' when the condition value is 1, '0' when it is 0, else 'r'.
	 */
	public static char Condtest(String resultado,PantStatus status) {
		double v;
		try {
			// A value that conv2real rejects is error r.
			v=Evaluador.conv2real(resultado);
		} catch(NumberFormatException e) {
			return 'r';
		}
		// Only exactly 1 or 0 count, so 0.5 gives r.
		if(v==1) return '1';
		if(v==0) return '0';
		return 'r';
	}

	//****************************************************************************************************************
	//***  Program editor  ********************************************************************************************

	void menuProgramas() {
		String[] items;
		if(lang.equals("es")) items=new String[]{"Nuevo programa","Nueva funcion","Programas"};
		else items=new String[]{"New program","New function","Programs"};
		AlertDialog.Builder dialogo=dialogo2("Programs","Programas");
		dialogo.setItems(items,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				// Item 2 opens the program list; item 0 starts a program (progmode 2) and item 1 a
				// function (1).
				if(which==2) {
					Intent i=catalogo();
					i.putExtra("progs",true);
					abreCatalogo(i);
				}
				else pideNombre(which==0 ? 2 : 1);
			}
		});
		dialogo.show();
	}

	void pideNombre(final int pmode) {
		final EditText nombre=new EditText(this);
		nombre.setSingleLine(true);
		AlertDialog.Builder dialogo=dialogo2(pmode==2 ? "Program name" : "Function name",pmode==2 ? "Nombre del programa" : "Nombre de la funcion");
		dialogo.setView(nombre);
		dialogo.setNegativeButton(msgneg,null);
		dialogo.setPositiveButton(msgpos,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				String n=nombre.getText().toString().trim();
				// A name that is not valid is error 3, and no editor opens.
				if(Evaluador.validName(n)) edita(n,pmode);
				else muestraError('3');
			}
		});
		dialogo.show();
	}

	/**
	 * Opens a program (progmode 2) or program function (1) in the editor, a new one if missing.
	 * The editor keeps the encoding of the file it read.
	 */
	void edita(String name,int pmode) {
		proglines=new ArrayList<String>();
		boolean[] error=new boolean[2];
		// A missing file (-1) counts as UTF-8 (0).
		CharSetmode=Math.max(0,loadProgram(name,proglines,this,error,pmode));
		// An empty program gets one empty line, so editline 0 is valid.
		if(proglines.isEmpty()) proglines.add("");
		progname=name;
		progmode=pmode;
		// ENTER now moves to the next line, and PRGM saves the program.
		formode=12;
		editline=0;
		status.setEncoding(CharSetmode);
		muestraLinea();
	}

	/**
	 * The line being edited goes to the entry line; the display lists the program.
	 */
	void muestraLinea() {
		status.setEditSize(editline+1,proglines.size());
		lineas=new ArrayList<String>();
		lineas.add((progmode==2 ? "Program: " : "Function: ")+progname);
		// Lines are numbered from 01; ">" marks the one in the entry line.
		for(int i=0; i<proglines.size(); i++) lineas.add((i==editline ? ">" : " ")+(i<9 ? "0" : "")+(i+1)+":"+proglines.get(i));
		muestraPantalla();
		ponEntrada(proglines.get(editline));
		muestraEntrada();
	}

	void siguienteLinea() {
		// The entry is stored back into the current line before moving on.
		proglines.set(editline,entrada);
		if(editline==proglines.size()-1) {
			// At 750 lines no new line is added, and the editor stays on the last one.
			if(proglines.size()>=750) {
				mensaje("ERROR: "+errorMsg('y'));
				return;
			}
			proglines.add("");
		}
		editline++;
		muestraLinea();
	}

	/**
	 * Saves the program being edited, without trailing empty lines.
	 */
	boolean grabaPrograma() {
		proglines.set(editline,entrada);
		// The trailing blank lines are trimmed from a copy, so the file loses them but the open
		// editor keeps them; at least one line stays.
		ArrayList<String> lines=new ArrayList<String>(proglines);
		while(lines.size()>1 && lines.get(lines.size()-1).trim().isEmpty()) lines.remove(lines.size()-1);
		return SaveProgram(this,progname,lines,CharSetmode,progmode);
	}

	void guardaPrograma() {
		// Only a program, not a function, becomes the one R/S runs.
		if(progmode==2) lastprog=progname;
		if(grabaPrograma()) mensaje((progmode==2 ? "PROGRAM " : "FUNCTION ")+progname+" SAVED");
		else mensaje("An ERROR occurred while saving "+progname);
		// Leaving the editor brings back the history display.
		formode=0;
		status.setEdit(false);
		ponEntrada("");
		construyePantalla();
		muestraEntrada();
	}

	//****************************************************************************************************************
	//***  Program runner  ********************************************************************************************

	/**
	 * Loads and compiles a program and runs it from the start, or from subprogram sub.
	 */
	void ejecuta(String name,String sub) {
		ArrayList<String> lines=new ArrayList<String>();
		boolean[] error=new boolean[2];
		// Only .pgm programs run. A missing file is S; an unreadable or over-750-line one is ι.
		if(loadProgram(name,lines,this,error,2)<0) {
			muestraError('S');
			return;
		}
		if(error[1]) {
			muestraError('\u03B9');
			return;
		}
		// The user's lines, kept so errors can quote the line that failed.
		original=new ArrayList<String>(lines);
		// Sample programs compile under their name without the "s:" prefix.
		Compile compila=new Compile(lines,name.startsWith("s:") ? name.substring(2) : name);
		char e=compila.TestAndGo();
		// Set before the compile check, so R/S can run a failing program again.
		corriendo=name;
		lastprog=name;
		if(e!=' ') {
			// lcounter is mapped to a line of the user's text when sourceLines covers it.
			int l=compila.lcounter;
			if(compila.sourceLines!=null && l<compila.sourceLines.size()) l=compila.sourceLines.get(l);
			errorPrograma(e,l);
			return;
		}
		fuente=compila.source;
		fuentelineas=compila.sourceLines;
		sbrname=compila.sbrname;
		sbraddress=compila.sbraddress;
		marcos=new ArrayList<ListLocals>();
		retornos=new ArrayList<Integer>();
		// The bottom frame returns to -1, which vuelve reads as the end of the program.
		marcos.add(new ListLocals());
		retornos.add(-1);
		pc=0;
		// A subprogram start lets a user key run one part of a program.
		if(sub!=null) {
			int i=sbrname.indexOf(sub);
			if(i==-1) {
				muestraError('S');
				return;
			}
			pc=sbraddress.get(i);
		}
		arranca();
	}

	void arranca() {
		// Cleared before the new task, so the next Input or Pause sets it again.
		espera=0;
		program=new Programa();
		program.execute();
	}

	void errorPrograma(char e,int linea) {
		lineas.add("ERROR: "+errorMsg(e));
		// Shows "prog 3: x»y" under the message when the line is known.
		if(linea>=0 && linea<original.size()) lineas.add(corriendo+" "+(linea+1)+": "+original.get(linea).trim());
		muestraPantalla();
	}

	/**
	 * R/S or ENTER after an Input stores the entry; after a Pause it just goes on.
	 */
	void continuaPrograma() {
		if(espera==1) {
			// An empty entry leaves the program waiting.
			if(entrada.trim().isEmpty()) return;
			// The entry is evaluated with the current frame's locals in MPL mode, and in real mode
			// for REAL or an element target.
			String res=evalua(entrada.trim(),status.mode==0 || varinput.endsWith("]"),marcos.get(marcos.size()-1),true,false);
			if(esError(res)) {
				muestraErrorEval(res.charAt(0));
				return;
			}
			// The answer is echoed right-aligned under the prompt.
			lineas.add(derecha(entrada.trim()));
			char e=guarda(varinput,res,marcos.get(marcos.size()-1));
			if(e!=' ') {
				// pc already points past the Input, so pc-1 names the Input line.
				errorPrograma(e,fuentelineas.get(pc-1));
				espera=0;
				return;
			}
			ponEntrada("");
			muestraEntrada();
		}
		// A Pause resumes at once; an Input resumes after storing its value.
		arranca();
	}

	/**
	 * Ends the present call: back to the caller, or the end of the program (true).
	 */
	boolean vuelve() {
		int r=retornos.remove(retornos.size()-1);
		marcos.remove(marcos.size()-1);
		// The -1 of the bottom frame ends the program; otherwise execution goes on at the line
		// after the call.
		if(r<0 || marcos.isEmpty()) return true;
		pc=r;
		return false;
	}

	/**
	 * Runs the compiled lines from pc until the end, an Input or Pause (result "?") or an error
	 * ("E" and the error char). Output goes to the display through publishProgress; no argument
	 * clears it.
	 */
	class Programa extends AsyncTask<Void,String,String> {

		@Override
		protected String doInBackground(Void... params) {
			// Checked once per line, so a cancel takes effect between lines.
			while(!isCancelled()) {
				// Running past the last line ends without error.
				if(pc>=fuente.size()) return "";
				String linea=fuente.get(pc).trim();
				String l=linea.toLowerCase(Locale.US);
				// Evaluations use the locals of the innermost call.
				ListLocals loc=marcos.get(marcos.size()-1);
				char e=' ';
				errorinterno=' ';
				// Empty lines, lbl lines and lines starting with a quote are skipped.
				if(l.isEmpty() || l.startsWith("lbl ") || l.startsWith("\"")) {
					pc++;
					continue;
				}
				if(l.startsWith("goto ")) {
					// goto holds a compiled line index.
					pc=Integer.parseInt(l.substring(5).trim());
					continue;
				}
				if(l.startsWith("program ")) {
					// A subprogram header reached in sequence ends the call.
					if(vuelve()) return "";
					continue;
				}
				if(l.startsWith("if ")) {
					// A true condition runs the next line and a false one skips it: pc moves by 1
					// or 2.
					String res=evalua(linea.substring(3),status.mode==0,loc,true,false);
					if(esError(res)) return error(res);
					char c=Condtest(res,status);
					if(c=='r') return "Er";
					pc+=(c=='1') ? 1 : 2;
					continue;
				}
				if(l.equals("return") || l.startsWith("return ")) {
					// A value after return is evaluated, and an error in it ends the run.
					if(l.length()>7) {
						String res=evalua(linea.substring(7),status.mode==0,loc,true,false);
						if(esError(res)) return error(res);
					}
					if(vuelve()) return "";
					continue;
				}
				// stop ends the whole program, even inside a call.
				if(l.equals("stop")) return "";
				// "name()" naming a subprogram pushes a fresh frame with return pc+1 and jumps to
				// its start.
				if(l.endsWith("()") && sbrname.indexOf(l.substring(0,l.length()-2).trim())!=-1) {
					marcos.add(new ListLocals());
					retornos.add(pc+1);
					pc=sbraddress.get(sbrname.indexOf(l.substring(0,l.length()-2).trim()));
					continue;
				}
				if(l.startsWith("local ")) e=locals(l.substring(6),loc);
				else if(l.startsWith("setkey ")) e=setkey(l.substring(7));
				else if(l.equals("clrscr")) publishProgress();
				else if(l.startsWith("disp ") || l.startsWith("pause ") || l.equals("pause")) {
					// "disp " and "pause" are both five characters long: "pause" leaves "", and
					// "pause 3" leaves "3".
					String d=linea.substring(5).trim();
					// A quoted text is shown without its quotes; a missing closing quote keeps the
					// rest.
					if(d.startsWith("\"")) publishProgress(d.substring(1,d.endsWith("\"") && d.length()>1 ? d.length()-1 : d.length()));
					else if(!d.isEmpty()) {
						String res=evalua(d,status.mode==0,loc,true,false);
						if(esError(res)) return error(res);
						publishProgress(derecha(status.notation(res)));
					}
					// pc moves on first, so R/S resumes after the Pause.
					if(l.startsWith("pause")) {
						pc++;
						espera=2;
						return "?";
					}
				}
				else if(l.startsWith("_inp$ ") || l.startsWith("input ")) {
					// "input " and "_inp$ " are both six characters long. Only input shows a
					// prompt, such as "n ?".
					varinput=l.substring(6).trim();
					if(l.startsWith("input ")) publishProgress(varinput+" ?");
					pc++;
					espera=1;
					return "?";
				}
				else if(l.contains("\u00BB") || l.contains(">>")) e=asigna(linea,loc);
				else e='C';
				// pc stays on the failing line, which onPostExecute reports.
				if(e!=' ') return "E"+e;
				pc++;
			}
			return "";
		}

		String error(String res) {
			// Keeps the evaluator's own code for the Y and T errors.
			errorinterno=ultimo.errorcode;
			return "E"+res.charAt(0);
		}

		@Override
		protected void onProgressUpdate(String... texto) {
			// publishProgress with no text clears the display, as clrscr asks.
			if(texto.length==0) lineas.clear();
			else lineas.add(texto[0]);
			muestraPantalla();
		}

		@Override
		protected void onPostExecute(String res) {
			// "" and "?" need nothing more; "Er" from an if shows error r.
			if(res.startsWith("E")) {
				char e=res.charAt(1);
				// As in muestraErrorEval, the evaluator's own code replaces Y or T.
				if((e=='Y' || e=='T') && errorinterno!=' ' && errorinterno!=0) e=errorinterno;
				errorPrograma(e,fuentelineas.get(pc));
			}
		}

		@Override
		protected void onCancelled(String res) {
			// Clearing espera makes R/S run lastprog again, not resume the broken run.
			espera=0;
			lineas.add("BREAK");
			muestraPantalla();
		}
	}

	/**
	 * "expr»target" in a program: a declared local, an array element or a global variable.
	 */
	char asigna(String linea,ListLocals loc) {
		int p=linea.indexOf(">>"),w=2;
		if(p==-1) {
			p=linea.indexOf("\u00BB");
			w=1;
		}
		// Nothing before the arrow is error E.
		if(p==0) return 'E';
		String destino=linea.substring(p+w).trim();
		// Elements need real values, so an element target forces real evaluation.
		String res=evalua(linea.substring(0,p),status.mode==0 || destino.endsWith("]"),loc,true,false);
		if(esError(res)) {
			errorinterno=ultimo.errorcode;
			return res.charAt(0);
		}
		return guarda(destino,res,loc);
	}

	/**
	 * Stores a program value into an array element, given a real value, or a variable.
	 */
	char guarda(String destino,String res,ListLocals loc) {
		// Evalue3 evaluates the element reference with the program's locals and stores res there.
		if(destino.endsWith("]")) {
			String r=new Evaluador(destino,listaV,listaF,false,0,0,this,loc,new ListLocals(),true,true).Evalue3(new ArrayList<String>(),new ArrayList<String>(),true,res);
			return esError(r) ? r.charAt(0) : ' ';
		}
		return guardaVariable(destino,res,loc);
	}

	/**
	 * "SetKey n,name" binds user key n (0 to 9) to subprogram name of the running program.
	 */
	char setkey(String arg) {
		// "SetKey 3,sub" comes in as "3,sub", already lower case. Without a comma it is error C.
		int p=arg.indexOf(",");
		if(p==-1) return 'C';
		String sub=arg.substring(p+1).trim();
		int n;
		try {
			n=Integer.parseInt(arg.substring(0,p).trim());
		} catch(NumberFormatException e) {
			return '7';
		}
		// Non-numbers and keys outside 0 to 9 are error 7; an unknown subprogram is S.
		if(n<0 || n>9) return '7';
		if(sbrname.indexOf(sub)==-1) return 'S';
		// The binding lasts beyond the run; KSelect later calls ejecuta(corriendo, sub).
		estado.edit().putString("ukey"+n,sub).putString("uprog"+n,corriendo).commit();
		return ' ';
	}

	/**
	 * A user key: KSelect runs the subprogram bound to it or inserts its text; KSet stores the
	 * entry text in it or, with an empty entry, the next catalog pick.
	 */
	void teclaUsuario(int n) {
		// KSelect: a bound subprogram runs; otherwise the stored text is inserted, or error u
		// shows when the key is empty.
		if(keymode==1) {
			String prog=estado.getString("uprog"+n,"");
			String t=estado.getString("ukey"+n,"");
			if(!prog.isEmpty()) ejecuta(prog,t);
			else if(!t.isEmpty()) inserta(t);
			else muestraError('u');
		}
		else if(!entrada.isEmpty()) {
			// KSet with an entry stores its text and clears the program part of the binding.
			estado.edit().putString("ukey"+n,entrada).putString("uprog"+n,"").commit();
			ponEntrada("");
			muestraEntrada();
		}
		else {
			// KSet with an empty entry waits for a catalog pick; respuestaCatalogo stores it.
			keyset=n;
			abreCatalogo(catalogo("filter",10));
		}
	}

	//****************************************************************************************************************
	//***  Matrices and vectors  **************************************************************************************

	void menuMatriz(final int m) {
		// m indexes MATNAMES, so 0 gives A and 6 gives W.
		final String name=MATNAMES.substring(m,m+1);
		// Item 0 is always Edit; the item index after it is the op number operaMatriz takes.
		ArrayList<String> ops=new ArrayList<String>();
		ops.add(lang.equals("es") ? "Editar" : "Edit");
		if(name.equals("C")) {
			ops.add("C=A+B");
			ops.add("C=A\u2212B");
			ops.add("C=A\u00D7B");
			ops.add("C=k\u00B7A");
			ops.add("C=A\u1D40");
			ops.add("C=A\u207B\u00B9");
		}
		else if(name.equals("X")) ops.add("A\u00B7X=B");
		else if(name.equals("W")) {
			ops.add("W=U+V");
			ops.add("W=U\u2212V");
			ops.add("W=U\u00D7V");
			ops.add("W=k\u00B7U");
		}
		final String[] items=ops.toArray(new String[0]);
		AlertDialog.Builder dialogo=dialogo2((m<4 ? "Matrix " : "Vector ")+name,(m<4 ? "Matriz " : "Vector ")+name);
		dialogo.setItems(items,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				if(which==0) {
					matedit=name;
					matitem=0;
					formode=11;
					// A vector shows SizeVec()-1 as its dimension; elementoMatriz treats SizeVec
					// as one more than the dimension.
					lineas.add(name+(m<4 ? " rows,cols "+matrices[m].nRows()+","+matrices[m].nCols() : " dimension "+(vectores[m-4].SizeVec()-1))+" ?");
					muestraPantalla();
				}
				else {
					// On success the lists are saved, so the result is kept.
					char e=operaMatriz(name,which);
					lineas.add(items[which]);
					if(e!=' ') muestraError(e);
					else {
						lineas.add(derecha("Done"));
						guardaListas();
						muestraPantalla();
						muestraEntrada();
					}
				}
			}
		});
		dialogo.show();
	}

	/**
	 * The operations for C, X and W. A size error or a zero determinant changes nothing.
	 */
	char operaMatriz(String name,int op) {
		ListMatrix a=matrices[0],b=matrices[1];
		Matrix mat=new Matrix(getApplicationContext());
		ListMatrix r;
		if(name.equals("W")) {
			ListVector u=vectores[0],v=vectores[1];
			ListVector w;
			// SizeVec 4 means a 3-vector, so only two 3-vectors can be crossed.
			if(op<=2 && u.SizeVec()!=v.SizeVec()) return 'Z';
			if(op==3 && (u.SizeVec()!=4 || v.SizeVec()!=4)) return 'Z';
			if(op==1) w=u.add(v);
			else if(op==2) w=u.sub(v);
			else if(op==3) w=u.cross(v);
			else {
				// k·U takes k from the entry line: an empty entry is error H, and the entry is
				// cleared once k is used.
				if(entrada.trim().isEmpty()) return 'H';
				String k=evalua(entrada.trim(),true,new ListLocals(),MCPLmode,false);
				if(esError(k)) return k.charAt(0);
				w=u.mult(Double.valueOf(k));
				ponEntrada("");
			}
			// W keeps its object; only its contents are replaced, so listaF sees the result.
			vectores[2].valueVec.clear();
			vectores[2].valueVec.addAll(w.valueVec);
			return ' ';
		}
		if(name.equals("X")) {
			int n=a.nRows();
			// A must be square and B must have as many rows; only B's first column is used.
			if(n!=a.nCols() || b.nRows()!=n) return 'Z';
			if(mat.determinant(a)==0) return 'd';
			ListMatrix col=new ListMatrix(getApplicationContext());
			col.NewMatnxm(n,1);
			for(int i=1; i<=n; i++) col.setItem(i,b.valueItem(b.index(i,1)));
			double[] x=mat.solve(a,col);
			matrices[3].NewMatnxm(n,1);
			// X becomes an n×1 column holding the solution.
			for(int i=0; i<n; i++) matrices[3].setItem(i+1,String.valueOf(x[i]));
			return ' ';
		}
		// Sums need equal shapes, and the product needs A's columns to equal B's rows.
		if(op<=2 && (a.nRows()!=b.nRows() || a.nCols()!=b.nCols())) return 'Z';
		if(op==3 && a.nCols()!=b.nRows()) return 'Z';
		if(op==1) r=a.add(b);
		else if(op==2) r=a.sub(b);
		else if(op==3) r=mat.multiply(a,b);
		else if(op==4) {
			if(entrada.trim().isEmpty()) return 'H';
			String k=evalua(entrada.trim(),true,new ListLocals(),MCPLmode,false);
			if(esError(k)) return k.charAt(0);
			r=a.multiply(Double.valueOf(k));
			ponEntrada("");
		}
		else if(op==5) r=mat.transpose(a);
		else {
			if(a.nRows()!=a.nCols()) return 'Z';
			if(mat.determinant(a)==0) return 'd';
			r=mat.inverse(a);
		}
		// C keeps its object, as W does, and receives the result's contents.
		matrices[2].valueMat.clear();
		matrices[2].valueMat.addAll(r.valueMat);
		return ' ';
	}

	/**
	 * ENTER in the matrix form: first the dimensions, then one element a line; an empty entry
	 * keeps the element.
	 */
	void elementoMatriz() {
		int m=MATNAMES.indexOf(matedit);
		String t=entrada.trim();
		if(matitem==0) {
			String l=lineas.get(lineas.size()-1);
			// An empty entry keeps the current size: "A rows,cols 2,3 ?" yields "2,3", the text
			// between the last space and " ?".
			if(t.isEmpty()) t=l.substring(l.lastIndexOf(' ',l.length()-3)+1,l.length()-2);
			String[] d=t.split(",");
			int r,c=1;
			try {
				// A missing column part throws and, like a number that does not parse, gives r 0
				// and error D.
				r=Integer.parseInt(d[0].trim());
				if(m<4) c=Integer.parseInt(d[1].trim());
			} catch(RuntimeException e) {
				r=0;
			}
			// Matrices are 1 to 9 rows and columns, and vectors 3 to 9 long.
			if((m<4 && (d.length!=2 || r<1 || r>9 || c<1 || c>9)) || (m>=4 && (d.length!=1 || r<3 || r>9))) {
				muestraError('D');
				return;
			}
			// Only a changed size resets the elements, so the same size edits the present values.
			if(m<4 && (r!=matrices[m].nRows() || c!=matrices[m].nCols())) matrices[m].NewMatnxm(r,c);
			if(m>=4 && r!=vectores[m-4].SizeVec()-1) vectores[m-4].NewVector(r);
			lineas.set(lineas.size()-1,matedit+(m<4 ? " rows,cols = " : " dimension = ")+t);
		}
		else {
			// An empty entry keeps the element's value and moves on.
			if(!t.isEmpty()) {
				String res=evalua(t,true,new ListLocals(),MCPLmode,false);
				if(esError(res)) {
					muestraErrorEval(res.charAt(0));
					return;
				}
				if(m<4) matrices[m].setItem(matitem,res);
				else vectores[m-4].setItem(matitem,res);
			}
			// The prompt line becomes "a[1,2] = value".
			lineas.set(lineas.size()-1,nombreElemento(m)+" = "+status.notation(m<4 ? matrices[m].valueItem(matitem) : vectores[m-4].valueItem(matitem)));
		}
		matitem++;
		// Items run from 1 to SizeMat()-1, or SizeVec()-1 for a vector, then the form ends.
		if(matitem>(m<4 ? matrices[m].SizeMat() : vectores[m-4].SizeVec())-1) {
			terminaForma();
			lineas.add(derecha("Done"));
		}
		else lineas.add(nombreElemento(m)+" ?");
		muestraPantalla();
		ponEntrada("");
		muestraEntrada();
	}

	String nombreElemento(int m) {
		// Vectors use one index, as u[2]; matrices use row and column, as a[1,2].
		if(m>=4) return matedit.toLowerCase(Locale.US)+"["+matitem+"]";
		return matedit.toLowerCase(Locale.US)+"["+matrices[m].row(matitem)+","+matrices[m].col(matitem)+"]";
	}

	/**
	 * Ends a data or matrix form, which AC does too, and saves what was entered.
	 */
	void terminaForma() {
		if(formode==10 || (formode==11 && matitem>0)) {
			// A pending "?" prompt is removed. At the dimension prompt of a matrix form (matitem
			// 0) the prompt stays.
			if(lineas.size()>0 && lineas.get(lineas.size()-1).endsWith("?")) lineas.remove(lineas.size()-1);
			muestraPantalla();
		}
		formode=0;
		datastatus=-1;
		// Saved so entered data is kept even when the form ends early.
		guardaListas();
	}

	//****************************************************************************************************************
	//***  Statistics  ************************************************************************************************

	/**
	 * DataX adds x values (datastatus 1), DataY x,y pairs (datastatus 2), one value an ENTER.
	 */
	String preguntaDato() {
		if(datastatus==1) return "x"+(datax.size()+1)+" ?";
		// Pairs alternate x and y: with three values stored, the next prompt is "y2 ?".
		return (dataxy.size()%2==0 ? "x" : "y")+(dataxy.size()/2+1)+" ?";
	}

	void datoEstadistico() {
		String t=entrada.trim();
		if(t.isEmpty()) return;
		String res=evalua(t,true,new ListLocals(),MCPLmode,false);
		if(esError(res)) {
			muestraErrorEval(res.charAt(0));
			return;
		}
		// Asked before the value is added, so the prompt names the item just entered.
		String p=preguntaDato();
		// The trailing " ?" is cut, giving "x4 = value".
		lineas.set(lineas.size()-1,p.substring(0,p.length()-2)+" = "+status.notation(res));
		if(datastatus==1) datax.add(res);
		else dataxy.add(res);
		lineas.add(preguntaDato());
		muestraPantalla();
		ponEntrada("");
		muestraEntrada();
	}

	void borraDatos() {
		datax.clear();
		dataxy.clear();
		// Saved at once, so the cleared data stays cleared.
		guardaListas();
	}

	/**
	 * Calculate1 works on the x data, Calculate2 on the x,y pairs and adds the least-squares line
	 * y = rca + rcb·x and the correlation.
	 */
	void estadisticas(boolean pares) {
		// An odd x without its y is left out. One value or two pairs is the minimum, else error W.
		int n=pares ? dataxy.size()/2 : datax.size();
		if(n<(pares ? 2 : 1)) {
			muestraError('W');
			return;
		}
		double sx=0,sx2=0,sy=0,sy2=0,sxy=0;
		for(int i=0; i<n; i++) {
			double x=Double.valueOf(pares ? dataxy.get(2*i) : datax.get(i));
			double y=pares ? Double.valueOf(dataxy.get(2*i+1)) : 0;
			sx+=x;
			sx2+=x*x;
			sy+=y;
			sy2+=y*y;
			sxy+=x*y;
		}
		double mx=sx/n,my=sy/n;
		// cx is n times the x variance. For x = 2, 4, 6: sx2 = 56 and n·mx² = 48, so cx = 8.
		double cx=sx2-n*mx*mx,cy=sy2-n*my*my,cxy=sxy-n*mx*my;
		ArrayList<String> nombres=new ArrayList<String>();
		ArrayList<Double> valores=new ArrayList<Double>();
		String[] n1={"nstat","meanx","psdvx","ssdvx","sumx","sumx2"};
		// Continuing: psdvx = √(8/3) ≈ 1.633 and ssdvx = √(8/2) = 2. With one value, ssdvx is 0/0,
		// which is NaN.
		double[] v1={n,mx,Math.sqrt(cx/n),Math.sqrt(cx/(n-1)),sx,sx2};
		for(int i=0; i<n1.length; i++) {
			nombres.add(n1[i]);
			valores.add(v1[i]);
		}
		if(pares) {
			String[] n2={"meany","psdvy","ssdvy","sumy","sumy2","rca","rcb","corr"};
			// Pairs (1,2) and (2,4) give cx = 0.5 and cxy = 1, so rcb = 2, rca = 3−2×1.5 = 0 and
			// corr = 1/√(0.5×2) = 1.
			double rcb=cxy/cx;
			double[] v2={my,Math.sqrt(cy/n),Math.sqrt(cy/(n-1)),sy,sy2,my-rcb*mx,rcb,cxy/Math.sqrt(cx*cy)};
			for(int i=0; i<n2.length; i++) {
				nombres.add(n2[i]);
				valores.add(v2[i]);
			}
		}
		// The results are stored as variables too, with listaV.overflow raised only around these
		// writes, as analisis does.
		listaV.overflow=true;
		for(int i=0; i<nombres.size(); i++) {
			String v=String.valueOf(valores.get(i));
			listaV.addVar(nombres.get(i),v);
			lineas.add(nombres.get(i)+" = "+status.notation(v));
		}
		listaV.overflow=false;
		muestraPantalla();
	}

	//****************************************************************************************************************
	//***  Dialogs  ***************************************************************************************************

	public AlertDialog.Builder dialogo(String title,String titulo,CharSequence message,CharSequence mensaje) {
		// Dialogs cannot be dismissed by back or an outside touch, so every path ends in one of
		// the buttons.
		ContextThemeWrapper theme=new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault_Light_Dialog);
		AlertDialog.Builder dialogo=new AlertDialog.Builder(theme);
		// Spanish texts are used when the device language is Spanish, English otherwise.
		if(lang.equals("es")) {
			dialogo.setTitle(titulo);
			dialogo.setMessage(mensaje);
		}
		else {
			dialogo.setTitle(title);
			dialogo.setMessage(message);
		}
		dialogo.setCancelable(false);
		return dialogo;
	}

	public AlertDialog.Builder dialogo2(String title,String titulo) {
		ContextThemeWrapper theme=new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault_Light_Dialog);
		AlertDialog.Builder dialogo=new AlertDialog.Builder(theme);
		// Unlike dialogo, this builder stays cancelable.
		dialogo.setTitle(lang.equals("es") ? titulo : title);
		return dialogo;
	}

	public void mensaje(String texto) {
		Toast toast=Toast.makeText(this,texto,Toast.LENGTH_LONG);
		toast.show();
	}

	@SuppressWarnings("deprecation")
	public static CharSequence fromHtml(String html) {
		// API 24 and later take the flags overload; older versions use the one-argument form.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) return Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
		return Html.fromHtml(html);
	}

	/**
	 * Saves everything and closes; with confirmpoff it asks first, unless now is true.
	 */
	public void quit(boolean now) {
		if(confirmpoff && !now) {
			AlertDialog.Builder dialogo=dialogo("Power off ?","Apagar ?",null,null);
			dialogo.setView(getLayoutInflater().inflate(R.layout.dialog_off,null));
			dialogo.setNegativeButton(msgneg,null);
			dialogo.setPositiveButton(msgpos,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					quit(true);
				}
			});
			dialogo.show();
			return;
		}
		// A running program is cancelled before everything is saved and the screen closes.
		if(program.getStatus()==AsyncTask.Status.RUNNING) program.cancel(true);
		guardaTodo();
		finish();
	}

	//****************************************************************************************************************
	//***  Backups  ***************************************************************************************************

	static final String[] TAGS={"VRR","FRM","FN1","CNR"};

	public void backupconfirm() {
		// Asks before backup overwrites an existing RaldaNo.mcb.
		AlertDialog.Builder dialogo=dialogo("Backups","Copias","The backup \"RaldaNo.mcb\" exists. Overwrite it ?","La copia \"RaldaNo.mcb\" existe. Reemplazarla ?");
		dialogo.setNegativeButton(msgneg,null);
		dialogo.setPositiveButton(msgpos,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				backup();
			}
		});
		dialogo.show();
	}

	/**
	 * RaldaNo.mcb: the variables and formulas, then the functions and constants, as tagged name
	 * and value pairs.
	 */
	public void backup() {
		// Written to the app's external files directory, which restore reads from.
		File f=new File(getExternalFilesDir(null),"RaldaNo.mcb");
		try {
			DataOutputStream dos=new DataOutputStream(new FileOutputStream(f));
			listaV.backup(dos);
			listaF.backup(dos);
			dos.close();
			if(lang.equals("es")) mensaje("COPIA DE RESPALDO GUARDADA");
			else mensaje("BACKUP SAVED");
		} catch(IOException e) {
			mensaje("An ERROR occurred while saving backup");
		}
	}

	/**
	 * False, with nothing erased, for an empty file, an odd count or an unknown tag. Otherwise the
	 * user entries are replaced by the backup and saved.
	 */
	public boolean restore() throws IOException {
		ArrayList<String> datos=new ArrayList<String>();
		DataInputStream dis=new DataInputStream(new FileInputStream(new File(getExternalFilesDir(null),"RaldaNo.mcb")));
		try {
			while(true) datos.add(dis.readUTF());
		} catch(EOFException e) {
			dis.close();
		}
		// Every check runs before anything is erased, so a bad file leaves the data as it was.
		if(datos.isEmpty() || datos.size()%2!=0) return false;
		for(int i=0; i<datos.size(); i+=2) {
			boolean ok=false;
			// Each even index must hold a name starting with one of the four TAGS.
			for(String t:TAGS) if(datos.get(i).startsWith(t)) ok=true;
			if(!ok) return false;
		}
		// Both listaV groups for both flag values, and both listaF groups, are emptied before
		// loading.
		listaV.eraseAll(true,false);
		listaV.eraseAll(true,true);
		listaV.eraseAll(false,false);
		listaV.eraseAll(false,true);
		listaF.eraseAll(false);
		listaF.eraseAll(true);
		// VRR and FRM pairs go to listaV and the rest to listaF; the result is then saved.
		for(int i=0; i<datos.size(); i+=2) {
			if(datos.get(i).startsWith("VRR") || datos.get(i).startsWith("FRM")) listaV.restore(datos.get(i),datos.get(i+1));
			else listaF.restore(datos.get(i),datos.get(i+1));
		}
		guardaListas();
		return true;
	}
}
