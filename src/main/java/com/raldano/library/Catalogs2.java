/*
 * Runs a full-screen catalog activity for browsing and picking calculator items. These are
 * variables, formulas, functions, constants, history or RPN stack entries, programs, matrix and
 * vector elements, measurement units and symbol lists. The current view is defined by a set of
 * mode fields (filter, sysdata, folder, units, history, progs, proglist, funlist, matlist,
 * veclist, matrices, special, alphak). Taps, back presses and menu items change those fields and
 * then call loadVars. loadVars picks the title and the contents of variables, then builds either a
 * plain list (loadItems) or a checkbox list (loadCheckedItems), formatting each row through
 * itemShow. Every exit goes through ExitCatalog, which writes the chosen action to the "Catalogs"
 * preferences, saves any changed lists and finishes.
 */
package com.raldano.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Catalogs2 extends Activity {
	
	/**
	 * Model number passed in by the caller; the value 50 adds the program entries to the root
	 * list, the extra symbols to the conditional list and user function programs to the functions
	 * list.
	 */
	public int modelo;
	/**
	 * View flags, read by loadVars, itemShow and copy_paste in a fixed order of precedence, so
	 * more than one can be true and the first match decides the view.
	 */
	boolean funlist,matlist,veclist,proglist,keyassign,recallstatus,sysdata,progs,progedit;
	boolean bscreen,lowb,RPNactive,MCPLmode,matrices,updateF,updateV,okProgs;
	/**
	 * filter is 10 for the root folder list, 1 to 4 for variables, formulas, functions and
	 * constants, and 0 for the other views. folder 0 is the system folder menu. units steps 1
	 * (categories), 2 (source unit) and 3 (target unit). history 2 lists valorexpr and 1 lists
	 * valorexpr2.
	 */
	int history,progmode,folder,edititem,firstitem,filter,RPNmode,alphak,special,datastatus,CharSetmode,asciiset,units;
	/**
	 * anchopant is the wrap width used by SplitLines. checkcount counts checked rows. firstline
	 * and lastline bound the checked program-line range, with -1 meaning none. peditor counts
	 * editor loads so that checkbox mode starts only from the second one.
	 */
	int ancho,anchopant,dh,dispheight,dispwidth,withmenu,colorback,colorscrtext,checkcount,firstline=-1,lastline=-1,peditor=0;
	float texts,bh;
	ListViewItemCheckboxBaseAdapter listViewDataAdapter;
	/**
	 * Checkbox rows, kept index-aligned with variables so a checked row at position i always
	 * refers to variables.get(i).
	 */
	List<ListViewItemDTO> initItemList;
    /**
     * variables is the list on screen. In history views it is the same object as valorexpr or
     * valorexpr2, not a copy, while listaexpr supplies the expression shown under each value at
     * the same index.
     */
    ArrayList<String> variables,listaexpr,valorexpr,valorexpr2,nvars,mcounter;
    /**
     * Program lines held for paste; only the copy and cut menu actions replace it, so it survives
     * navigation and list rebuilds.
     */
    ArrayList<String> clipboard=new ArrayList<String>();
	String category,uconv1,uconv2,matname,progname,varcont;
	TextView top, bottom;
	public TextView pantalla3;
	SharedPreferences settingconfig;
	Vibrator vib;
	boolean checkmode=false;
	ListView lv1;
	TextView lv1title;
	Context context;
	public FuncList listaF;
    RelativeLayout calc;
	ListMatrix listaMat;
	PantStatus status;
	ListVector listaVec;
    public VarFuncList listaV;
    TextView titulo;
    /**
     * Button labels picked once in onCreate from the device language and reused by every dialog.
     */
    public String msgpos,msgneg,msgdelete,msgedit,msgrcl,msgview,lang;
    String[] itemlist;
    /**
     * Upper bound on history entries when an RPN stack level is pushed again in copy_paste.
     */
    final int hsize=30;

    //****************************************************************************************************************
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context=getApplicationContext();
        // Display preferences are read before the layout is inflated because every colour and
        // background choice below depends on them.
        settingconfig=getSharedPreferences("Config",Context.MODE_PRIVATE);
        colorback=settingconfig.getInt("colorback",1);
		colorscrtext=settingconfig.getInt("colorscrtxt",0);
		lowb=settingconfig.getBoolean("lowb",false);
		bscreen=settingconfig.getBoolean("bscreen",false);
        
        setContentView(R.layout.catalogsn);
		
		// The language code also drives dialogo, which picks the Spanish or the English title and
		// message for each dialog.
		lang=Locale.getDefault().getLanguage();
		if(lang.equals("es")) {
			msgpos="Aceptar"; msgneg="Cancelar"; msgdelete="Borrar"; msgedit="Editar"; msgrcl="Valor"; msgview="Ver";
		}
		else {
			msgpos="OK"; msgneg="Cancel"; msgdelete="Delete"; msgedit="Edit"; msgrcl="Value"; msgview="View";
		}

        lv1=findViewById(R.id.Pantalist);
        lv1title = findViewById(R.id.CatalogHeading);
		// Title colour follows colorscrtext values 1 to 3 with a dark-screen variant. For any
		// other value the colour changes only on a dark screen. With neither lowb nor bscreen set,
		// the background keeps its layout default.
		if(colorscrtext==1) {
			if(bscreen) lv1title.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.letrasverde));
			else lv1title.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.verdereal));
		}
		else if(colorscrtext==2) {
			if(bscreen) lv1title.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.letrasrojo));
			else lv1title.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.rojotexto));
		}
		else if(colorscrtext==3) {
			if(bscreen) lv1title.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.naranja2));
			else lv1title.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.cafe));
		}
		else {
			if(bscreen) lv1title.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.letrascyan));
		}
		if(lowb && !bscreen) lv1title.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.fondo3));
		else if(!lowb && bscreen) lv1title.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.negroclaro));
		else if(lowb && bscreen) lv1title.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.negro));

        calc=findViewById(R.id.Calculadora);
		// colorback 0 to 2 selects one of three backgrounds; any other value leaves the drawable
		// from the layout.
		if(colorback==0) calc.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.estilo1));
		if(colorback==1) calc.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.estilo2));
		else if(colorback==2) calc.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.estilo3));
        
        top=findViewById(R.id.Top);
        bottom=findViewById(R.id.Bottom);
        titulo=findViewById(R.id.Master);
        pantalla3=findViewById(R.id.Pantalla3);
		if(colorscrtext==1) {
			if(bscreen) pantalla3.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.letrasverde));
			else pantalla3.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.verdereal));
		}
		else if(colorscrtext==2) {
			if(bscreen) pantalla3.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.letrasrojo));
			else pantalla3.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.rojotexto));
		}
		else if(colorscrtext==3) {
			if(bscreen) pantalla3.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.naranja2));
			else pantalla3.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.cafe));
		}
		else {
			if(bscreen) pantalla3.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.letrascyan));
		}
		if(lowb && !bscreen) pantalla3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.fondo3));
		else if(!lowb && bscreen) pantalla3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.negroclaro));
		else if(lowb && bscreen) pantalla3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.negro));
		
		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); 
        
        // Every setting below comes from the launching intent's extras. Per Bundle rules, a
        // missing int key reads as 0 and a missing boolean as false, so for example an absent
        // "filter" opens a non-filtered view.
        Bundle bundle=getIntent().getExtras();
        
		ancho= bundle.getInt("ancho");
		modelo=bundle.getInt("model");
		RPNmode=bundle.getInt("RPNmode");
		RPNactive=bundle.getBoolean("RPNactive");
		CharSetmode=bundle.getInt("CharSetmode");
		MCPLmode=bundle.getBoolean("MCPLmode");
		filter=bundle.getInt("filter");
		history=bundle.getInt("history");
		units=bundle.getInt("units");
		sysdata=bundle.getBoolean("sysdata");
		alphak=bundle.getInt("alphak");
		special=bundle.getInt("special");
		proglist=bundle.getBoolean("proglist");
		progname=bundle.getString("progname");
		progedit=bundle.getBoolean("progedit");
		progs=bundle.getBoolean("progs");
		// Matrix, vector and function-line views always start closed; they can only be reached by
		// navigating inside the catalog.
		matrices=false;
		matlist=false;
		veclist=false;
		funlist=false;
		recallstatus=bundle.getBoolean("recallstatus");
		keyassign=bundle.getBoolean("keyassign");
		datastatus=bundle.getInt("datastatus");
		progmode=bundle.getInt("progmode");
		
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Symbol pickers (alphabets and the special lists) hide the action bar. Other views show
        // an up arrow, which onOptionsItemSelected handles as android.R.id.home.
        if(alphak>=1 || special==1 || special==2 || special==3 ) getActionBar().hide();
        else getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Load failures are swallowed, leaving each list as its constructor built it, so the
        // catalog still opens.
        listaF=new FuncList(getApplicationContext());
        try {
			listaF.loadFuncs();
		} catch (IOException e) {}
        listaV=new VarFuncList(getApplicationContext());
        try {
			listaV.loadVars();
		} catch (IOException e) {}
        
        listaexpr=new ArrayList<String>();
        valorexpr=new ArrayList<String>();
        valorexpr2=new ArrayList<String>();
        
        try {
			// Fills three parallel lists. Every removal or append in this class touches all three
			// at the same index, which keeps each value paired with its expression.
			MCalc.LoadListaExpr(getApplicationContext(),listaexpr,valorexpr,valorexpr2,RPNmode);
		} catch (IOException e) {}
        
        status=new PantStatus(pantalla3,getApplicationContext(),colorscrtext,bscreen);
        status.setNotation(bundle.getInt("notation"));
        status.setMode(bundle.getInt("mode"));
        // The status line shows RPN mode 0 whenever RPN is not active, whatever RPNmode holds.
        if(RPNactive) status.setRPN(RPNmode,MCPLmode);
        else status.setRPN(0,MCPLmode);
        status.setbase(bundle.getInt("base"));
        status.setFixMode(bundle.getInt("decimals"));
        status.setAngle(bundle.getInt("angle"));
        listaF.setAngle(status.angle);
		// In the program editor the list opens scrolled so the edited line sits seven rows below
		// the top. For example, edititem 20 gives firstitem 13, applied later through
		// setSelection.
		if(proglist) {
			 status.setEdit(true);
			 status.setEncoding(CharSetmode);
			 edititem=bundle.getInt("edititem");
			 firstitem=edititem-7;
		}
        
        // Needs calc, titulo, top, bottom, pantalla3 and lv1title already looked up, and sets
        // anchopant before loadVars wraps any text.
        setCalcSize();

        nvars=new ArrayList<String>();
        mcounter=new ArrayList<String>();
        
        // Builds the first view from the mode fields read above.
        loadVars();
        
        // Runs after loadVars, so an editor view opened from the temp program file has already
        // read it before the file is removed. ProgDelete with sysdata false targets the same
        // Programs folder that getTempFile uses.
        File Fil=getTempFile(context,progmode);
        if (Fil.exists()) ProgDelete(context,"@temp",false,progmode);
        
        // Both save flags start clear; only delete actions set them, and ExitCatalog writes lists
        // back only when they are set.
        updateV=false;
        updateF=false;
    }
	
	//****************************************************************************************************************
	//***  getTempFile  **********************************************************************************************
	
	public static File getTempFile(Context cont,int progmode) {
		// Builds the temp file path under the app's external files directory in the Programs
		// folder: progmode 2 gives "@temp.pgm", any other value gives "@temp.fun".
		File ruta_sd=cont.getExternalFilesDir(null);
		File f=new File(ruta_sd.toString()+File.separator+"Programs");
		File Fil=null;
		if(progmode==2) Fil=new File(f.toString()+File.separator+"@temp.pgm");
		else Fil=new File(f.toString()+File.separator+"@temp.fun");
		return Fil;
	}
	
	//****************************************************************************************************************
	//***  onBackPressed  *********************************************************************************************
    
    @Override
    public void onBackPressed() {
    	// Each press climbs one level, testing the cases in order. For example, Trigonometric
    	// (filter 3, sysdata, folder 1) goes to the functions folder menu (folder 0), and from
    	// there to the root list (filter 10). User functions (sysdata false) go to the system
    	// folder menu first.
    	if((filter==3 || filter==4) && !sysdata && !funlist) {
    		sysdata=true;
    		loadVars();
    	}
    	else if((filter==3 || filter==4) && sysdata && folder>0) {
    		folder=0;
    		loadVars();
    	}
    	else if((filter>0 || units==1 || progs || matrices) && filter!=10 && !funlist) {
    		filter=10;
    		sysdata=false;
    		units=0;
    		progs=false;
    		matrices=false;
    		loadVars();
    	}
    	else if(units>1) {
    		units=1;
    		loadVars();
    	}
    	else if(proglist && !progedit) {
    		progs=true;
    		proglist=false;
    		loadVars();
    	}
    	else if(funlist) {
    		funlist=false;
    		loadVars();
    	}
    	else if(proglist && progedit) {
    		String variable=String.valueOf(edititem-1);
			ExitCatalog(3,0,variable);
    	}
    	else if(matlist || veclist) {
    		matrices=true;
    		matlist=false;
    		veclist=false;
    		loadVars();
    	}
    	else {
    		// super.onBackPressed already finishes; ExitCatalog still runs afterwards to write the
    		// empty result and save changed lists.
    		super.onBackPressed();
			ExitCatalog(0,0,"");
    	}
    }
    
    //****************************************************************************************************************
    //***  istabletSize  **********************************************************************************************
    
    boolean istabletSize(){
    	// Also refreshes the dispheight and dispwidth fields. A height-to-width ratio below 1.5
    	// counts as tablet-shaped: 1024x768 gives 1.33 and returns true, while 1920x1080 gives
    	// 1.78 and returns false.
    	dispheight = getResources().getDisplayMetrics().heightPixels;
		dispwidth = getResources().getDisplayMetrics().widthPixels;
		float rel = (float) dispheight / (float) dispwidth;
		return (rel<1.5);
	}
    
    //****************************************************************************************************************
    //***  setCalcSize  ***********************************************************************************************
    
    void setCalcSize(){
		// The width from the caller becomes the wrap width for SplitLines.
		anchopant=ancho;
		dispheight = getResources().getDisplayMetrics().heightPixels;
		dispwidth = getResources().getDisplayMetrics().widthPixels;
		int anchocalc = dispwidth;
        ViewGroup.LayoutParams params = calc.getLayoutParams();
        params.width=anchocalc; 
        calc.setLayoutParams(params);
        
        bh=params.height/8.0F;
        texts=bh*0.3F;
        dh=(int)(anchocalc*0.6/9.5);

        lv1title.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(dh*0.8));

        params = titulo.getLayoutParams();
        params.height=(int)(dh*0.9);
		titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(dh*0.9*0.8));
    	titulo.setText(" RaldaNo MC"+modelo);
		// Title bar colour follows the same colorback values as the background drawable in
		// onCreate.
		if(colorback==0) titulo.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.negro));
		if(colorback==1) titulo.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.negroclaro));
		else if(colorback==2) titulo.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.gris));
        
        titulo.setLayoutParams(params);
        
        params = bottom.getLayoutParams();
        params.height=(int)(dh*0.6);
        bottom.setLayoutParams(params);
        
        params = top.getLayoutParams();
        params.height=(int)(dh*0.3);
        top.setLayoutParams(params);
        
        params = pantalla3.getLayoutParams();
        params.height=(int)(dh*0.7);
		pantalla3.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(dh*0.7*0.8));
        pantalla3.setLayoutParams(params);
    }
    
  //****************************************************************************************************************
  //***  mensaje  ***************************************************************************************************
    
    public void mensaje(String texto) {
    	// Long toast used for editor paste errors.
    	Toast toast = Toast.makeText(this,texto,Toast.LENGTH_LONG);
		toast.show();
    }
    
//****************************************************************************************************************
//***  ExitCatalog  ***********************************************************************************************
    
    void ExitCatalog(int edit,int enter,String item){
    	// Results go to the "Catalogs" preferences for the caller to read. Pairs used in this
    	// class are: edit 0 with enter 0, 1, 2, 4 or 5; edit 1 with a name; edit 2 with an
    	// expression; edit 3 with a line index; and edit 4 or 5 with a program name. commit writes
    	// synchronously, so values are stored before finish.
    	SharedPreferences setting=getSharedPreferences("Catalogs",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=setting.edit();
		editor.putBoolean("updateF",updateF);
		editor.putBoolean("updateV",updateV);
		editor.putInt("edit",edit);
		editor.putInt("enter",enter);
		editor.putString("item",item);
		editor.putInt("filter",filter);
		editor.putBoolean("sysdata",sysdata);
        editor.commit();
		
		// A failed save only shows a toast; the activity still finishes, so unsaved changes are
		// lost.
		if(updateF) try {
			listaF.saveFuncs();
		} catch (IOException e1) {
			Toast.makeText(this,"An ERROR occured saving functions",Toast.LENGTH_LONG).show();
		}
		if(updateV) try {
			listaV.saveVars();
		} catch (IOException e1) {
			Toast.makeText(this,"An ERROR occured saving variables",Toast.LENGTH_LONG).show();
		}
		// History lists are written back whenever a history view was opened, since taps and
		// deletes change them without setting a flag. The root menu item zeroes history, so the
		// extra that opened the catalog is read as well.
		if(history>0 || getIntent().getIntExtra("history",0)>0) try {
			MCalc.SaveListaExpr(getApplicationContext(),listaexpr,valorexpr,valorexpr2,RPNmode);
		} catch (IOException e) {
			Toast.makeText(this,"An ERROR occured saving entries",Toast.LENGTH_LONG).show();
		}
		
        finish();
    }
    
    //****************************************************************************************************************
	//***  loadVars  **************************************************************************************************
	
	void loadVars(){
		// Selection mode and the menu kind reset on every rebuild, so any navigation drops checked
		// rows. Only the views below that set checkmode open with checkboxes.
		checkmode=false;
		withmenu=0;
    	if (filter==10) lv1title.setText("Select a Folder");
    	else if (filter==1 && !sysdata) {
			lv1title.setText("User Variables");
			withmenu=1;
			checkmode=true;
		}
    	else if (filter==1 && sysdata) {
			lv1title.setText("System Variables");
			withmenu=1;
			checkmode=true;
		}
    	else if (filter==2 && !sysdata) {
			lv1title.setText("User Formulas");
			withmenu=1;
			checkmode=true;
		}
    	else if (filter==2 && sysdata) lv1title.setText("Built-in Formulas");
    	else if (filter==3 && !sysdata && !funlist) {
			lv1title.setText("User Functions");
			withmenu=1;
			checkmode=true;
		}
    	else if (filter==3 && sysdata && folder==0) lv1title.setText("Functions");
    	else if (filter==3 && sysdata && folder==1) lv1title.setText("Trigonometric Functions");
    	else if (filter==3 && sysdata && folder==2) lv1title.setText("Logarithms");
    	else if (filter==3 && sysdata && folder==3) lv1title.setText("Hyperbolic Functions");
    	else if (filter==3 && sysdata && folder==4) lv1title.setText("Probability");
    	else if (filter==3 && sysdata && folder==5) lv1title.setText("Complex Numbers");
    	else if (filter==3 && sysdata && folder==6) lv1title.setText("Matrices & Vectors");
    	else if (filter==3 && sysdata && folder==7) lv1title.setText("Numbers");
    	else if (filter==3 && sysdata && folder==8) lv1title.setText("Other Functions");
    	else if (filter==4 && !sysdata) {
			lv1title.setText("User Constants");
			withmenu=1;
			checkmode=true;
		}
    	else if (filter==4 && sysdata && folder==0) lv1title.setText("Constants");
    	else if (filter==4 && sysdata && folder==1) lv1title.setText("Universal Constants");
    	else if (filter==4 && sysdata && folder==2) lv1title.setText("Electromagnetic Constants");
    	else if (filter==4 && sysdata && folder==3) lv1title.setText("Atomic & Nuclear Constants");
    	else if (filter==4 && sysdata && folder==4) lv1title.setText("Phisico-chemical Constants");
	    else if (history>0) {
	    	withmenu=1;
			checkmode=true;
			if(RPNmode==0) {
				lv1title.setText("History Area");
				getActionBar().setTitle("History Area");
			}
			else {
				lv1title.setText("RPN Stack");
				getActionBar().setTitle("RPN Stack");
			}
		}
    	else if (proglist) {
			if(progmode==1 && progedit) lv1title.setText("Function: "+progname);
			else lv1title.setText("Program: "+progname);
			// The first editor load shows plain rows; later loads, such as after a cut or paste,
			// reopen with checkboxes.
			if(progedit) {
				getActionBar().setTitle("Program Lines Editor");
				peditor++;
				withmenu=2;
				if(peditor>1) checkmode=true;
			}
		}
    	else if (funlist) lv1title.setText("Function: "+progname);
    	else if (progs && !sysdata) {
			lv1title.setText("User Programs");
			withmenu=1;
			checkmode=true;
		}
    	else if (progs && sysdata) {
			lv1title.setText("Sample Programs");
			withmenu=1;
			checkmode=true;
		}
	    else if (matlist) lv1title.setText("Matrix: "+matname);
	    else if (veclist) lv1title.setText("Vector: "+matname);
	    else if (matrices) lv1title.setText("Matrices & Vectors");
	    else if (special==1) lv1title.setText("Conversion Operator");
	    else if (special==2) lv1title.setText("Conditional Tests & Others");
	    else if (special==3) lv1title.setText("Program Commands");
	    else if (alphak==1) lv1title.setText("Greek Alphabet");
	    else if (alphak==2) lv1title.setText("Latin Alphabet");
	    else if (units==1) lv1title.setText("Measurement Units");
	    else if (units==2) lv1title.setText("Convert from");
	    else if (units==3) lv1title.setText("Convert from "+uconv1.trim()+" to ");
	    
    	// Root entries are in a fixed order because copy_paste maps positions to views: 0
    	// functions, 1 units, 2 constants, 3 user variables, 4 system variables, 5 formulas, 6
    	// matrices, and 7 and 8 programs for model 50 only.
    	if(filter==10) {
    		variables=new ArrayList<String>();
    		variables.add("[Functions]");
    		variables.add("[Measurement Units]");
    		variables.add("[Constants]");
    		variables.add("[User Variables]");
    		variables.add("[System Variables]");
    		variables.add("[User Formulas]");
    		variables.add("[Matrices & Vectors]");
			if(modelo==50)
    		{
    			variables.add("[User Programs]");
    			variables.add("[Sample Programs]");
    		}
    	}
    	else {
	    	// varList(true) returns both variables and formulas for filter 1 and 2; the filtering
	    	// pass below separates them by value prefix.
	    	if(filter==1 && sysdata) variables=listaV.sysVarList();
	    	else if((filter==1 || filter==2) && !sysdata) variables=listaV.varList(true);
	    	else if(filter==2 && sysdata) variables=listaV.varList(false);
	    	else if((filter==3 || filter==4) && !sysdata && !funlist) variables=listaF.funList(true, 0);
			else if(filter==3 && sysdata && folder>0) variables=listaF.funList(false,folder);
			else if(filter==3 && sysdata && folder==0) variables = new ArrayList<String>();
	    	else if(filter==4 && sysdata && folder>0) variables=listaF.funList(false,folder);
			else if(filter==4 && sysdata && folder==0) variables = new ArrayList<String>();
	    	else if(history==2) variables = valorexpr;
	    	else if(history==1) variables = valorexpr2;
	    	else if(proglist) {
	        	// The editor row count is handed to the status line so it can show the edited
	        	// position.
	        	variables = loadPro(2);  //2=pgm, 1=fun 
				if(progedit) status.setEditSize(edititem,variables.size());
			}
			else if(funlist) variables = loadPro(1);
	    	else if(progs) variables = listprogs(true);
	    	else if(matlist) variables = loadMat();
	    	else if(veclist) variables = loadVec();
	    	else if (matrices) {
	    		variables=new ArrayList<String>();
		    		variables.add("[A]");
		    		variables.add("[B]");
		    		variables.add("[C]");
		    		variables.add("[X]");
		    		variables.add("[U]");
		    		variables.add("[V]");
		    		variables.add("[W]");
	    	}
	    	else if(special==1) {
		    	variables=new ArrayList<String>();
		    		variables.add("\u25BA");
		    		variables.add("\u25BAdms");
		    		variables.add("\u25BAdec");
		    		variables.add("\u25BAbin");
		    		variables.add("\u25BAoct");
		    		variables.add("\u25BAhex");
		    	}
	    	else if(special==2) {
		    	variables=new ArrayList<String>();
		    		// Placeholder for a space character, which copy_paste swaps back to " " on
		    		// selection.
		    		variables.add("<<space>>");
		    		variables.add("<");
		    		variables.add(">");
		    		variables.add("=");
		    		variables.add("<>");
		    		variables.add("<=");
		    		variables.add(">=");
		    		variables.add("&");
		    		variables.add("|");
		    		variables.add("_");
		    		variables.add("@");
		    		variables.add("#");
			    if(modelo==50) {
		    		variables.add("\"");
		    		variables.add(":");
		    	    variables.add(";");
		    	    variables.add("?");
		    	    variables.add("$");
		    	    variables.add("%");
		    	}
		    }
	    	else if(special==3) {
		    	variables=new ArrayList<String>();
		    	// Program-only commands are added just for progmode 2. With progmode 1 the list
		    	// runs Local, If, then, Else and onward, without SetKey, Program, the screen and
		    	// input commands, or Stop.
		    	if(progmode==2) {
		    		variables.add("SetKey ");
		    		variables.add("Program ");
		    	}
		    		variables.add("Local ");
		    	if(progmode==2) {
		    		variables.add("ClrScr");
		    		variables.add("Disp ");
		    		variables.add("Pause ");
		    		variables.add("Input ");
		    		variables.add("Prompt ");
		    		variables.add("PromVar ");
		    	}
		    		variables.add("If ");
		    		variables.add(" then");
		    		variables.add("Else");
		    		variables.add("Endif");
		    		variables.add("For ");
		    		variables.add("Endfor");
		    		variables.add("While ");
		    		variables.add("Endw");
		    		variables.add("Repeat");
		    		variables.add("Until ");
		    		variables.add("Exit");
		    		variables.add("Loop");
		    	if(progmode==2) variables.add("Stop");
		    		variables.add("Return ");
		    }
	    	else if(alphak==1) {
	    		variables=new ArrayList<String>();     
	    		variables.add("\u03B1");
	    		variables.add("\u03B2");
	    		variables.add("\u03B3");
	    		variables.add("\u03B4");
	    		variables.add("\u03B5");
	    		variables.add("\u03B6");
	    		variables.add("\u03B7");
	    		variables.add("\u03B8");
	    		variables.add("\u03BB");
	    		variables.add("\u03BC");
	    		variables.add("\u03BE");
	    		variables.add("\u03C2");
	    		variables.add("\u03C6");
	    		variables.add("\u03C8");
	    		variables.add("\u03C9");
	    	}    		
	    	else if(alphak==2) {
	    		variables=new ArrayList<String>();
	    		variables.add("a");
	    		variables.add("b");
	    		variables.add("c");
	    		variables.add("d");
	    		variables.add("e");
	    		variables.add("f");
	    		variables.add("g");
	    		variables.add("h");
	    		variables.add("i");
	    		variables.add("j");
	    		variables.add("k");
	    		variables.add("l");
	    		variables.add("m");
	    		variables.add("n");
	    		variables.add("o");
	    		variables.add("p");
	    		variables.add("q");
	    		variables.add("r");
	    		variables.add("s");
	    		variables.add("t");
	    		variables.add("u");
	    		variables.add("v");
	    		variables.add("w");
	    		variables.add("x");
	    		variables.add("y");
	    		variables.add("z");
	    	}
	    	else if(units==1) variables = listaF.CategoriesList();
	    	else if(units>1) variables = listaF.UnitList(category);  
    	}
		// Removes rows that belong to the sibling filter: a variable value starting with "F" is a
		// formula, and a function formula starting with "!" is a constant. The i-- after each
		// removal keeps the next row from being skipped.
		if((filter>0) && !funlist) {
			if(filter==1 || filter==2) {
				for(int i=0; i<variables.size();i++) {
					String variable=variables.get(i);
					listaV.searchVar(variable);
					if(((!listaV.valueVar().startsWith("F")) && filter==2) || (listaV.valueVar().startsWith("F") && filter==1)) {
						variables.remove(variable);
						i--;
					}
				}
			}
			else if(filter==3 || filter==4) {
				for(int i=0; i<variables.size();i++) {
					String variable=variables.get(i);
					listaF.searchFun(variable,sysdata);
					if((listaF.valueFunFormula().startsWith("!") && filter==3) || (!listaF.valueFunFormula().startsWith("!") && filter==4)) {
						variables.remove(variable);
						i--;
					}
				}
			}
		}

		// añade programas user definidos
		if(filter==3 && !sysdata && !funlist && modelo==50) {
			ArrayList<String> udffuns=listprogs(false);
			for(int i=0; i<udffuns.size(); i++) if(variables.indexOf(udffuns.get(i).toLowerCase(Locale.US))==-1) variables.add(udffuns.get(i)+"?");
		}
		
		// Only name lists are sorted. Symbol lists, history, program lines, matrices and the root
		// keep their order because positions carry meaning elsewhere.
		if(alphak==0 && special==0 && history==0 && !proglist && !funlist && !matlist && !veclist && !matrices && filter!=10) Collections.sort(variables);
		
		// Folder entries are appended after sorting to an empty folder-0 list, so position 0
		// always opens the user list and positions 1 onward equal folder numbers; for example,
		// "[Logarithms]" at position 2 opens folder 2.
		if(sysdata && !funlist) {
			if(filter==3 && folder==0) {
				variables.add("[User Functions]");
				variables.add("[Trigonometric]");
				variables.add("[Logarithms]");
				variables.add("[Hyperbolic]");
				variables.add("[Probability]");
				variables.add("[Complex Numbers]");
				variables.add("[Matrices & Vectors]");
				variables.add("[Numbers]");
				variables.add("[Other Functions]");
			}
			else if(filter==4 && folder==0) {
				variables.add("[User Constants]");
				variables.add("[Universal]");
				variables.add("[Electromagnetic]");
				variables.add("[Atomic & Nuclear]");
				variables.add("[Phisico-chemical]");
			}
		}

		if(checkmode) loadCheckedItems();
		else loadItems();
	}

	//****************************************************************************************************************
	//****************************************************************************************************************

 void loadItems() {
     // Forces the options menu to be rebuilt with the menu kind chosen by loadVars.
     invalidateOptionsMenu();

     // Row texts are built after variables is final; itemShow reads the same mode fields that
     // chose the list.
     itemlist = new String[variables.size()];
     for(int j=0; j<itemlist.length; j++) itemlist[j] = itemShow(j);
	 GraphTable.CustomListAdapter adapter;
	 // The layout is picked from the four lowb/bscreen combinations times four text colours, with
	 // colorscrtext values other than 1 to 3 using the blue layouts.
	 if(lowb && !bscreen) {
		 if(colorscrtext==1) adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_green_2, itemlist);
		 else if(colorscrtext==2) adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_red_2, itemlist);
		 else if(colorscrtext==3) adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_black_2, itemlist);
		 else adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_blue_2, itemlist);
	 }
	 else if(!lowb && bscreen) {
		 if(colorscrtext==1) adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_green_3, itemlist);
		 else if(colorscrtext==2) adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_red_3, itemlist);
		 else if(colorscrtext==3) adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_black_3, itemlist);
		 else adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_blue_3, itemlist);
	 }
	 else if(lowb && bscreen) {
		 if(colorscrtext==1) adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_green_4, itemlist);
		 else if(colorscrtext==2) adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_red_4, itemlist);
		 else if(colorscrtext==3) adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_black_4, itemlist);
		 else adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_blue_4, itemlist);
	 }
	 else {
		 if(colorscrtext==1) adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_green, itemlist);
		 else if(colorscrtext==2) adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_red, itemlist);
		 else if(colorscrtext==3) adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_black, itemlist);
		 else adapter = new GraphTable.CustomListAdapter(this, R.layout.my_list_item_blue, itemlist);
	 }
     lv1.setAdapter(adapter);
     lv1.setLongClickable(true);
     lv1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.fondo2));
     lv1.setSelector(R.drawable.list_selector1);
	 if(lowb && !bscreen) {
		 lv1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.fondo3));
		 lv1.setSelector(R.drawable.list_selector2);
	 }
	 else if(!lowb && bscreen) {
		 lv1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.negroclaro));
		 lv1.setSelector(R.drawable.list_selector3);
	 }
	 else if(lowb && bscreen) {
		 lv1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.negro));
		 lv1.setSelector(R.drawable.list_selector4);
	 }
     // History lists fill from the bottom so the newest entries stay in view.
     if(history>0) lv1.setStackFromBottom(true);
     // In the editor, scrolls to firstitem as set in onCreate or before a rebuild.
     if(proglist && progedit) lv1.setSelection(firstitem);

     lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView <?> parent, final View v, int posicion, long id) {
             copy_paste(posicion);
         }
     });

     // In plain mode a long press only vibrates, and returning true stops a click from following
     // it.
     lv1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
         @SuppressLint("NewApi")
         @Override
         public boolean onItemLongClick(AdapterView <?> parent, View v, int posicion, long id) {
             if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) vib.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
             else vib.vibrate(50);
             return true;
         }
     });
 }
 
//****************************************************************************************************************
//***  DelAll  ****************************************************************************************************
    
    void DelAll(final int button){
		// Button codes 1, 2, 3, 4 and 7 pick the warning text, and the same code picks the erase
		// call on confirm. Any other code shows an empty red message and confirming does nothing.
		CharSequence message="";
		CharSequence mensaje="";
		
		switch(button) {
			case 1:
				message="Delete ALL Variables ?";
				mensaje="Borra TODAS las Variables ?";
				break;
			case 2:
				message="Delete ALL Formulas ?";
				mensaje="Borra TODAS las Formulas ?";
				break;
			case 3:
				message="Delete ALL Functions ?";
				mensaje="Borra TODAS las Funciones ?";
				break;
			case 4:
				message="Delete ALL Constants ?";
				mensaje="Borra TODAS las Constantes ?";
				break;
			case 7:
				message="Delete ALL System Variables ?";
				mensaje="Borra TODAS las Variables de Sistema ?";
				break;
		}
		// Wraps the text in red font markup that MCalc.fromHtml turns into styled text.
		message="<font color='#FF0000'>"+message+"</font>";
		mensaje="<font color='#FF0000'>"+mensaje+"</font>";
		
        AlertDialog.Builder dialogo=dialogo("RaldaNo MC"+modelo,"RaldaNo MC"+modelo,MCalc.fromHtml(message.toString()),MCalc.fromHtml(mensaje.toString()));

		dialogo.setNegativeButton(msgneg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {    }
        });
        
        dialogo.setPositiveButton(msgpos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				switch(button) {
					case 1:
						// Each confirmed erase rebuilds the list and sets the matching save flag,
						// so ExitCatalog writes the list back.
						listaV.eraseAll(true,false);
						loadVars();
						updateV=true;
						break;
					case 2:
						listaV.eraseAll(false,false);
						loadVars();
						updateV=true;
						break;
					case 3:
						listaF.eraseAll(false); // false = fun, true = const
						loadVars();
						updateF=true;
						break;
					case 4:
						listaF.eraseAll(true);
						loadVars();
						updateF=true;
						break;
					case 7:
						listaV.eraseAll(true,true);
						loadVars();
						updateV=true;
						break;
				}
            }
        });
        
        dialogo.show();
}
    
//****************************************************************************************************************
//***  copy_paste  ************************************************************************************************
     
	void copy_paste(int posicion){
    	
    	// Root positions switch to the view listed in loadVars. Each branch clears the other mode
    	// fields so only one view is active, and positions 7 and 8 are ignored unless the model is
    	// 50.
    	if(filter==10) {
    		if(posicion==5) {
    			filter=2;
    			sysdata=false;
        		units=0;
        		progs=false;
        		matrices=false;
    			loadVars();
    		}
    		else if(posicion==3) {
    			filter=1;
    			sysdata=false;
        		units=0;
        		progs=false;
        		matrices=false;
    			loadVars();
    		}
    		else if(posicion==4) {
    			filter=1;
    			sysdata=true;
        		units=0;
        		progs=false;
        		matrices=false;
    			loadVars();
    		}
    		else if(posicion==0) {
    			filter=3;
    			sysdata=true;
        		units=0;
        		progs=false;
        		matrices=false;
    			loadVars();
    		}
    		else if(posicion==2) {
    			filter=4;
    			sysdata=true;
        		units=0;
        		progs=false;
        		matrices=false;
    			loadVars();
    		}
    		else if(posicion==1) {
    			filter=0;
    			sysdata=false;
        		units=1;
        		progs=false;
        		matrices=false;
    			loadVars();
    		}
			else if(posicion==6) {
				filter=0;
				sysdata=false;
				units=0;
				progs=false;
				matrices=true;
				loadVars();
			}
			else if(posicion==7 && modelo==50) {
				filter=0;
				sysdata=false;
				units=0;
				progs=true;
				matrices=false;
				loadVars();
			}
			else if(posicion==8 && modelo==50) {
				filter=0;
				sysdata=true;
				units=0;
				progs=true;
				matrices=false;
				loadVars();
			}
    		return;
    	}
    	
    	if(filter>0) {
    		// In a system folder menu, position 0 opens the user list and other positions open
    		// that folder. Any other filtered tap exits with enter 1 and the name without its "?"
    		// tag.
    		if((filter==3 || filter==4) && posicion==0 && sysdata && folder==0) {
    			sysdata=false;
				loadVars();
    		}
			else if((filter==3 || filter==4) && posicion>0 && sysdata && folder==0) {
				folder=posicion;
				loadVars();
			}
    		else {
    			String variable=variables.get(posicion);
    			if(variable.endsWith("?")) variable=variable.substring(0,variable.length()-1);
        		ExitCatalog(0,1,variable);
    		}
    		return;
    	}
		
    	// In the editor, tapping a line exits with edit 3 and the tapped index.
    	if(proglist && progedit) {
    		String variable=String.valueOf(posicion);
			ExitCatalog(3,0,variable);		
    	}
    	else if((special<1 && alphak<1)) {
    		if(progs) {
    			String variable=variables.get(posicion);
    			// Sample programs are reported with an "s:" prefix so the caller can tell them
    			// from user programs.
    			if(sysdata) variable="s:"+variable;
				ExitCatalog(0,5,variable);
    		}
    		else if(matlist) {
				// loadMat dropped the first element, so row i of the list is element i+1 of
				// listaMat. Matrix A at row 2, column 3 exits as "a[2,3]".
				int row=listaMat.row(posicion+1); 
				int col=listaMat.col(posicion+1);
				String variable=(matname.toLowerCase(Locale.US))+"["+String.valueOf(row)+","+String.valueOf(col)+"]";
				ExitCatalog(0,1,variable);
			}
    		else if(veclist) {
				// Vector positions are 1-based in the result, so the second element of U exits as
				// "u[2]".
				String variable=(matname.toLowerCase(Locale.US))+"["+String.valueOf(posicion+1)+"]";
				ExitCatalog(0,1,variable);
			}
    		else if(matrices) {
				MatView(variables.get(posicion));
			}
    		else if(history>0) {
    			// In algebraic mode the exit reports the count from the bottom: with 5 entries,
    			// position 3 gives "2". In RPN mode the entry is pushed again onto all three
    			// lists, and the oldest entry is dropped once there are more than hsize (30 to 31,
    			// then back to 30).
    			if(RPNmode==0  || !RPNactive) ExitCatalog(0,2,String.valueOf(variables.size()-posicion));
    			else {
    				listaexpr.add(listaexpr.get(posicion));
    				valorexpr.add(valorexpr.get(posicion));
    				valorexpr2.add(valorexpr2.get(posicion));
    				if(listaexpr.size()>hsize) {
    					listaexpr.remove(0);
    					valorexpr.remove(0);
	    				valorexpr2.remove(0);
    				}
    				loadVars();
    			}
    		}
    		else if(units==1) {
    			// The first two characters of a category row are its code, later passed to
    			// UnitList.
    			category=variables.get(posicion).substring(0,2);
    			units++;
    			loadVars();
    		}
    		else if(units==2) {
    			uconv2="";
    			// The first six characters of a unit row are its padded code; uconv2 is cleared so
    			// an earlier target cannot carry over.
    			uconv1=variables.get(posicion).substring(0,6);
    			units++;
    			loadVars();
    		}
    		else if(units==3) {
    			// A "*" at index 7 marks a row with no conversion target, so the exit sends only
    			// the source. Otherwise both trimmed codes are joined by the arrow: source "ab"
    			// and target "cd" give "ab►cd".
    			if(variables.get(posicion).substring(7,8).equals("*")) uconv2="";
    			else uconv2=variables.get(posicion).substring(0,6);
    			String uconv=uconv1.trim();
    			if(!uconv2.isEmpty()) uconv=uconv+"\u25BA"+uconv2.trim();
    			ExitCatalog(0,4,uconv);
    		}
    	}
    	else {
			// Symbol pickers exit with enter 1 and the chosen symbol.
			String variable=variables.get(posicion);
			if(special==2 && variable.equals("<<space>>")) variable=" "; // sustituye <<space>> por espacio
			ExitCatalog(0,1,variable);
    	}
 
    }
    
    //**************************************************************************************************************
  	//***  Edit_Del  *********************************************************************************************

     void Edit_Del(int posicion){
			CharSequence message = "";
			CharSequence mensaje = "";

			String name = "";
			int indice = 0;
			// Filtered views act on the row name, while history acts on the row index shared by
			// the three history lists.
			if(filter>=1 && filter<=4) name = variables.get(posicion);
			else if(history>0) indice = posicion;
			final String name1=name;
			final int indice1 = indice;

			if(filter == 1) {
				message = "Variable " + name;
				mensaje = message;
			}
			else if(filter == 2) {
				message = "Formula " + name;
				mensaje = message;
			}
			else if(filter == 3) {
				message = "Function " + name;
				mensaje = "Funcion " + name;
			}
			else if(filter == 4) {
				message = "Constant " + name;
				mensaje = "Constante " + name;
			}
			else if(history>0) {
				if(RPNmode==0) {
					// Entries are numbered from the bottom, matching the count copy_paste reports.
					message = "Entry number "+String.valueOf(variables.size()-posicion)+" :\n";
					mensaje = "Entrada numero "+String.valueOf(variables.size()-posicion)+" :\n";
				}
				else {
					message = "Level number "+String.valueOf(variables.size()-posicion)+" :\n";
					mensaje = "Nivel numero "+String.valueOf(variables.size()-posicion)+" :\n";
				}
			}

			AlertDialog.Builder dialogo = dialogo("RaldaNo MC" + modelo, "RaldaNo MC" + modelo, message, mensaje);

			// Edit is offered only outside system variables, outside recall and key-assign modes,
			// when datastatus is negative and in algebraic mode.
			if(!(filter==1 && sysdata) && !recallstatus && !keyassign && datastatus<0 && RPNmode==0)
				dialogo.setNegativeButton(msgedit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(filter>0) ExitCatalog(1,0,name1);
						else if(history>0 && RPNmode==0) ExitCatalog(2,0,listaexpr.get(indice1));
					}
				});

			dialogo.setPositiveButton(msgdelete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(filter==1 || filter==2) {
						listaV.eraseVar(name1);
						updateV=true;
					}
					else if(filter==3 || filter==4) {
						listaF.eraseFun(name1,sysdata);
						updateF=true;
					}
					else if(history>0) {
						// Removing the same index from all three lists keeps values and
						// expressions paired.
						listaexpr.remove(indice1);
						valorexpr.remove(indice1);
						valorexpr2.remove(indice1);
					}
					loadVars();
				}
			});

			dialogo.setNeutralButton(msgneg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	}
			});

			dialogo.show();
		}
    
		//****************************************************************************************************************
		//***  copy_paste_Unit  ************************************************************************************************
		
		void copy_paste_Unit(int posicion){

			// Uses the padded six-character unit code, trimmed for display and for the enter 4
			// result.
			final String name=variables.get(posicion).substring(0,6);
			CharSequence message="Copy/Paste Unit:  "+name.trim()+"  ?";
			CharSequence mensaje="Copiar/Pegar Unidad:  "+name.trim()+"  ?";

			AlertDialog.Builder dialogo=dialogo("RaldaNo MC"+modelo,"RaldaNo MC"+modelo,message,mensaje);

			dialogo.setNegativeButton(msgneg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {    }
			});

			dialogo.setPositiveButton(msgpos, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ExitCatalog(0,4,name.trim());
				}
			});

			dialogo.show();
		}

    //****************************************************************************************************************
	//***  itemShow  *********************************************************************************************
	
    String itemShow(int j){
    	// Row formatting follows the same precedence as loadVars, so each row is drawn by the
    	// formatter matching the list that was loaded.
    	String item="";
    	
    	if(filter==10)item=rootShow(j);
        else if(filter>0 && !funlist) item=varShowII(j);
        else if(history>0) item=histShowII(j);
        else if(proglist || funlist) item=progShow(j);
        else if((special<1 && alphak<1)) { 
        	if(progs) item=twolineShow(j);
        	else if(matlist) item=matShow(j);
        	else if(veclist) item=vecShow(j);
        	else if(matrices) item=matlistShow(j);
        	else if(units>0) item=unitsShowII(j);
        }
        else item=onelineShow(j);      
    	return item;
	}
    
    //****************************************************************************************************************
	//***  matShow  **********************************************************************************************
		
    String matShow(int i){
		// Element i of the shown list is element i+1 in listaMat, because loadMat dropped the
		// first element of its clone.
		int row=listaMat.row(i+1); 
		int col=listaMat.col(i+1);
		String item = " row: "+String.valueOf(row)+" col: "+String.valueOf(col);
		item += "\n"+status.notation(variables.get(i));
		return item;
	}
    
    //****************************************************************************************************************
	//***  vecShow  **********************************************************************************************
		
    String vecShow(int i){
		String coor=" ";
		// Only the first three positions get a coordinate letter. Position 3 shows " coordinate 4:
		// " with a blank letter.
		if(i==0) coor="x";
		else if(i==1) coor="y";
		else if(i==2) coor="z";
		String item = " coordinate "+String.valueOf(i+1)+": "+coor;	
		item += "\n"+status.notation(variables.get(i));
		return item;
	}
    
    //****************************************************************************************************************
	//***  matlistShow  **********************************************************************************************
		
    String matlistShow(int i){
		return variables.get(i)+"\n";
	}
    
    //****************************************************************************************************************
 	//***  onelineShow  **********************************************************************************************
     
     String onelineShow(int i){
     	return " "+variables.get(i);
 	}
     
     //****************************************************************************************************************
 	//***  twolineShow  **********************************************************************************************
      
      String twolineShow(int i){
      	return " "+variables.get(i)+"\n";
  	}
      
    //****************************************************************************************************************
 	//***  progShow  *********************************************************************************************
		
    String progShow(int i){
    	int k=i+1;
    	String progline;
    	// Line numbers below 10 are zero-padded, so index 4 shows "05:" and index 11 shows "12:".
    	if (k<10) progline="0"+(k)+":"+variables.get(i);
    	else progline=""+(k)+":"+variables.get(i);
		
    	return SplitLines(progline);
    }
    
    //****************************************************************************************************************
 	//***  histShowII  *******************************************************************************************
 
      String histShowII(int i){
      	String pantallaC="";
      	varcont="";
      	String variable;
      	// The first line is the value (formatted through status.notation for history 2, raw for
      	// history 1); the second is the wrapped expression from listaexpr at the same index.
      	// varcont is overwritten on each call.
      	if(history==2) variable=status.notation(variables.get(i));
      	else variable=variables.get(i);
      	pantallaC+=variable+"\n";
	      varcont=listaexpr.get(i);
      	varcont=SplitLines(varcont);
  		return pantallaC+varcont;
      }
    
    //****************************************************************************************************************
	//***  rootShow  ***************************************************************************************************
		
	String rootShow(int i){
		return variables.get(i)+"\n";
	}
	
	//****************************************************************************************************************
	//***  varShowII  **************************************************************************************************
		
	String varShowII(int i){
		// Folder-menu rows are plain names with no lookup.
		if(sysdata && filter==3 && folder==0) return variables.get(i)+"\n";
		else if(sysdata && filter==4 && folder==0) return variables.get(i)+"\n";
		else {
			varcont="";
			boolean isprog=false;
			String variable=variables.get(i);
			if(variable.endsWith("?")) {
				isprog=true;
				variable=variable.substring(0,variable.length()-1);
			}
			
	    	// Program rows skip the function lookup, since their name is a file, not a stored
	    	// function.
	    	if(filter==1 || filter==2) listaV.searchVar(variable);
	    	else if(!isprog) listaF.searchFun(variable,sysdata);
	    	
	    	// Names are padded to six columns so values and descriptions line up, for example "pi"
	    	// becomes "pi    ".
	    	int j=variable.length();
	    	while(j<6) {
				variable+=" ";
				j++;
			}
			
			if(filter==1 || filter==2) {
				// Formula values carry a leading "F", and constant formulas a leading "!"; both
				// markers are stripped for display. System functions show their description but no
				// formula.
				if(listaV.valueVar().startsWith("F")) varcont=listaV.valueVar().substring(1);
				else varcont=status.notation(listaV.valueVar());
			}
			else if(!isprog) {
				if(listaF.valueFunFormula().startsWith("!")) {
					if(sysdata) variable+=listaF.valueDescription();
					varcont=listaF.valueFunFormula().substring(1);
				}
				else {
					if(sysdata) variable+=listaF.valueDescription();
					if(filter==3 && sysdata) varcont="";
					else varcont=listaF.valueFunFormula();
				}
			}
			else varcont="Program";
			
			varcont=SplitLines(varcont);

			return " "+variable+"\n"+varcont;
		}
	}
	
	//****************************************************************************************************************
	//***  unitsShowII  ************************************************************************************************************
	
	String unitsShowII(int i){

		String variable;
		String pantallaC="";
		varcont="";
		
		// Category rows drop their two-character code and are shown in brackets.
		if(units==1) variable="["+variables.get(i).substring(2)+"]";
		else variable=variables.get(i);
		pantallaC+=variable+"\n";
		if(units==1) varcont="";
		else if(units==2) {
			// Because loadVars sets the title before rows are built, the "Convert from" title uses
			// uconv1 as set by the tap. These assignments then leave the last row's codes in
			// uconv1 or uconv2 until the next tap sets them again.
			uconv1=variable.substring(0,6);
			varcont="";
		}
		else {
			uconv2=variable.substring(0,6);
			varcont="";
		}
		return pantallaC+varcont;
	}
    
    //*********************************************************************************
    //***  SplitLines  ****************************************************************
      
     String SplitLines(String str) {
    	 int anchop2;
    	 
    	 // Checkbox rows wrap four characters earlier than plain rows.
    	 if(checkmode) anchop2=anchopant-4;
    	 else anchop2=anchopant;
       	// Produces at most three lines, and the third keeps any overflow. With width 20, a
       	// 45-character text splits 20, 20 and 5; a 70-character text splits 20, 20 and 30.
       	if(str.length()>anchop2) {
       		String line1=str.substring(0,anchop2)+"\n";
       		String rest=str.substring(anchop2);
       		if(rest.length()>anchop2) {
       			String line2,line3;
       			line2=rest.substring(0,anchop2)+"\n";
       			line3=rest.substring(anchop2);
       			str=line1+line2+line3;
       		}
       		else str=line1+rest;
       	}
      	return str;
      }
     
//****************************************************************************************************************
//***  listprogs  *************************************************************************************************
    
    ArrayList<String> listprogs(final boolean progs) {
    	
    	File f;
    	File ruta_sd=getExternalFilesDir(null);
    	
		// User programs live in Programs and samples in Programs/Samples. mkdirs makes sure the
		// folder exists before it is listed.
		if(!sysdata) f=new File(ruta_sd.toString()+File.separator+"Programs");
    	else f=new File(ruta_sd.toString()+File.separator+"Programs"+File.separator+"Samples");
    	
		f.mkdirs();

    	String[] files=f.list(
    			new FilenameFilter() {
    				@Override
    				public boolean accept(File path, String name) {
    					// The parameter shadows the field: true lists .pgm files and false lists
    					// .fun files, matching extensions case-insensitively.
    					if(progs) return name.toLowerCase(Locale.US).endsWith(".pgm"); 
    					else return name.toLowerCase(Locale.US).endsWith(".fun");
    				}
    			}
        	);
    	
		ArrayList<String> files2 = new ArrayList<String>();
		// The name is cut at its first dot, so "my.test.pgm" becomes "my".
		for(int i=0; i<files.length; i++) files2.add(files[i].substring(0,files[i].indexOf(".")));
    	return files2;
    	
	}
  	
  	//****************************************************************************************************************
    //***  loadPro  ***************************************************************************************************
	
	ArrayList<String> loadPro(int progmode2) {
		ArrayList<String> progline = new ArrayList<String>();
		boolean[] error = new boolean[2]; 
		// The editor always loads the temp program with the activity's progmode. Otherwise the
		// named program is loaded with the requested mode, and its return value is kept in
		// asciiset.
		if(progedit) MCalc.loadProgram("@temp",progline,getApplicationContext(),error,progmode);
		else {
			asciiset=MCalc.loadProgram(progname, progline, getApplicationContext(), error,progmode2);
			// Runs after loadVars set the title, so an ascii result overrides that title with an
			// "(ascii)" suffix.
			if(asciiset==1)	{
				if(progmode2==1) lv1title.setText("Function: "+progname+"  (ascii)");
				else lv1title.setText("Program: "+progname+"  (ascii)");
			}
		}
		return progline;
	}

//****************************************************************************************************************
//***  loadMat  ***************************************************************************************************
	
	@SuppressWarnings("unchecked")
	ArrayList<String> loadMat() {
		String filename="";
		ArrayList<String> mat;
		// Maps the letter to its storage name. The list is cloned so that dropping its first
		// element leaves listaMat intact for the row and column lookups in matShow and copy_paste.
		if(matname.equals("A")) filename="MatrixA";
		else if(matname.equals("B")) filename="MatrixB";
		else if(matname.equals("C")) filename="MatrixC";
		else if(matname.equals("X")) filename="MatrixX";
		listaMat=new ListMatrix(getApplicationContext());
		try {
			listaMat.loadMat(filename);
		} catch (IOException e) {}
		mat =(ArrayList<String>) listaMat.valueMat.clone();
		mat.remove(0);
		return mat;
	}

//****************************************************************************************************************
//***  loadVec  ***************************************************************************************************
	
	@SuppressWarnings("unchecked")
	ArrayList<String> loadVec() {
		String filename="";
		ArrayList<String> vec;
		// Same cloning as loadMat: the first element is dropped from the copy only.
		if(matname.equals("U")) filename="VectorU";
		else if(matname.equals("V")) filename="VectorV";
		else if(matname.equals("W")) filename="VectorW";
		listaVec=new ListVector(getApplicationContext());
		try {
			listaVec.loadVec(filename);
		} catch (IOException e) {}
		vec =(ArrayList<String>) listaVec.valueVec.clone();
		vec.remove(0);
		return vec;
	}
    
  //****************************************************************************************************************
 	//***  dialogo  ***************************************************************************************************
      
 	public AlertDialog.Builder dialogo(String title,String titulo,CharSequence message,CharSequence mensaje){
 		
 		// Dialogs use the device default light dialog theme. Both language texts are passed in so
 		// each caller supplies its own translation.
 		ContextThemeWrapper theme = new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault_Light_Dialog);
 		AlertDialog.Builder dialogo= new AlertDialog.Builder(theme);
 		 
 		if(lang.equals("es")) {
 			dialogo.setTitle(titulo);
 			dialogo.setMessage(mensaje);
 		}
 		else {
 			dialogo.setTitle(title);
 			dialogo.setMessage(message);
 		}
          
          // Not cancelable, so only a button closes the dialog.
          dialogo.setCancelable(false);
          return dialogo;
      }
    
  //****************************************************************************************************************
  //***  View_Del  **************************************************************************************************
      
     void View_Del(int posicion, final int progmode){
    	 String name=variables.get(posicion);
    	 // Strips the "?" tag from user function program names before viewing or deleting.
    	 if(name.endsWith("?")) name=name.substring(0,name.length()-1); // para quitar el ? de PRGMname?
		 final String name1=name;
		final CharSequence message = "Program " + name;

		CharSequence mensaje = "Programa " + name;

		AlertDialog.Builder dialogo = dialogo("RaldaNo MC" + modelo, "RaldaNo MC" + modelo, message, mensaje);

		dialogo.setNegativeButton(msgview, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ProgView(name1,progmode);
			}
		});

		dialogo.setPositiveButton(msgdelete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The folder is chosen by sysdata, so a sample program is deleted from Samples.
				ProgDelete(context, name1,sysdata,progmode);
				loadVars();
			}
		});

		dialogo.setNeutralButton(msgneg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	}
		});

		dialogo.show();
	}
     
   //****************************************************************************************************************
  	//***  ProgView  *************************************************************************************************
       
      void ProgView(final String name,int progmode){
		  // Switches to the line listing of a program (mode 2) or a function file (other modes).
		  // Sample names get the "s:" prefix that loadPro passes on to the loader.
		  progs=false;
		  if(progmode==2) proglist=true;
		  else funlist=true;
		 
		  progedit=false;
		  if(sysdata) progname="s:"+name;
    	  else progname=name;
    	  loadVars();
      }
    
   //****************************************************************************************************************
  	//***  ProgDelete  ***********************************************************************************************
       
      static void ProgDelete(Context cont, String name,boolean sysdata,int progmode){
    	// Static so onCreate can clear the temp file. It builds the same paths as listprogs and
    	// ignores whether the delete succeeded.
    	File f;
    	File ruta_sd=cont.getExternalFilesDir(null);
    	if(!sysdata) f=new File(ruta_sd.toString()+File.separator+"Programs");
    	else f=new File(ruta_sd.toString()+File.separator+"Programs"+File.separator+"Samples");
    	File Fil=null;
    	if(progmode==2) Fil = new File(f.toString()+File.separator+name+".pgm");
    	else Fil = new File(f.toString()+File.separator+name+".fun");
    	
    	Fil.delete(); 
    }
      
  	//****************************************************************************************************************
    //***  MatView  *************************************************************************************************** 
    
      void MatView(String name){
    	  matrices=false;
    	  // Takes the letter at index 1 of a bracketed name; U, V and W open a vector view and any
    	  // other letter opens a matrix view.
    	  matname=name.substring(1,2);
    	  if(matname.equals("U") || matname.equals("V") || matname.equals("W")) veclist=true;
    	  else matlist=true;
    	  loadVars();
      }
      
    //<----##################################### Seleccion Múltiple #####################################--->

      void loadCheckedItems(){
          invalidateOptionsMenu();

          itemlist = new String[variables.size()];
          for(int j=0; j<itemlist.length; j++) itemlist[j] = itemShow(j);

          // One unchecked DTO per row, so checkcount and the line range are reset to match.
          initItemList = this.getInitViewItemDtoList(itemlist);

          listViewDataAdapter = new ListViewItemCheckboxBaseAdapter(getApplicationContext(),initItemList,colorscrtext,lowb,bscreen);
          listViewDataAdapter.notifyDataSetChanged();
          lv1.setAdapter(listViewDataAdapter);
          lv1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.fondo2));
          lv1.setSelector(R.drawable.list_selector1);
          if(lowb && !bscreen) {
              lv1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.fondo3));
              lv1.setSelector(R.drawable.list_selector2);
          }
          else if(!lowb && bscreen) {
              lv1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.negroclaro));
              lv1.setSelector(R.drawable.list_selector3);
          }
          else if(lowb && bscreen) {
              lv1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.negro));
              lv1.setSelector(R.drawable.list_selector4);
          }
          // Set explicitly both ways, so leaving history also stops bottom stacking.
          lv1.setStackFromBottom(history>0);
          if(proglist && progedit) lv1.setSelection(firstitem);

          checkcount=0;
          firstline=-1;
          lastline=-1;

          lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView <?> adapterView, View view, int itemIndex, long l) {
                  copy_paste(itemIndex);
              }
          });

          lv1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
              @SuppressLint("NewApi")
              @Override
              public boolean onItemLongClick(AdapterView <?> adapterView, View view, int itemIndex, long id) {
                  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) vib.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                  else vib.vibrate(50);

                  // In the editor a long press extends or shrinks a contiguous line range;
                  // elsewhere it toggles a single row.
                  if(proglist && progedit) checkunchecklines(adapterView, view, itemIndex);
                  else checkuncheck(itemIndex);

                  return true;
              }
          });
      }

    void checkunchecklines(AdapterView <?> adapterView, View view, int itemIndex) {
        int i;
	      // The range [firstline, lastline] changes by toggling only rows entering or leaving it.
	      // No range: tapping 5 gives [5,5]. From [5,9]: tapping 5 gives [5,5], 9 gives [9,9], 3
	      // gives [3,9], 12 gives [5,12], and 7 gives [5,7].
	      if(firstline==-1 && lastline==-1) {
	          firstline=itemIndex;
	          lastline=itemIndex;
              checkuncheck(itemIndex);
          }
          else if(firstline!=lastline) {
	          if(itemIndex==firstline) {
                  for(i=firstline+1; i<=lastline; i++) checkuncheck(i);
	              lastline=itemIndex;
              }
	          else if(itemIndex==lastline) {
                  for(i=firstline; i<=lastline-1; i++) checkuncheck(i);
                  firstline=itemIndex;
              }
	          else if(itemIndex<firstline) {
                  for(i=itemIndex; i<=firstline-1; i++) checkuncheck(i);
                  firstline=itemIndex;
              }
	          else if(itemIndex>lastline) {
                  for(i=lastline+1; i<=itemIndex; i++) checkuncheck(i);
                  lastline=itemIndex;
              }
	          else {
                  for(i=itemIndex+1; i<=lastline; i++) checkuncheck(i);
                  lastline=itemIndex;
              }
          }
          else {
              // A single checked row: tapping it clears everything, a later row extends down (5
              // then 8 gives [5,8]), and an earlier row extends up (5 then 2 gives [2,5]).
              if(itemIndex==firstline) {
                  firstline=-1;
                  lastline=-1;
                  checkuncheck(itemIndex);
              }
              else if(itemIndex>firstline) {
                  lastline=itemIndex;
                  for(i=firstline+1; i<=lastline; i++) checkuncheck(i);
              }
              else {
                  firstline=itemIndex;
                  for(i=firstline; i<=lastline-1; i++) checkuncheck(i);
              }
          }
    }

    void checkuncheck(int itemIndex) {
      ListViewItemDTO itemDto = initItemList.get(itemIndex);
      if(itemDto.isChecked()){
          itemDto.setChecked(false);
          checkcount--;
      }
      else {
          itemDto.setChecked(true);
          checkcount++;

          String name=variables.get(itemIndex);
          // okProgs reflects the most recently checked row, whether it is a user function program
          // or any program. Unchecking leaves it unchanged.
          okProgs=(filter==3 && !sysdata && name.endsWith("?")) || progs;
      }
      listViewDataAdapter.notifyDataSetChanged();
    }

      private List<ListViewItemDTO> getInitViewItemDtoList(String[] itemTextArr){
          List<ListViewItemDTO> ret = new ArrayList<ListViewItemDTO>();
          for(String itemText : itemTextArr) {
              ListViewItemDTO dto = new ListViewItemDTO();
              dto.setChecked(false);
              dto.setItemText(itemText);

              ret.add(dto);
          }
          return ret;
      }

      @Override
      public boolean onCreateOptionsMenu(Menu menu) {
    	  // The menu resource follows withmenu as set by loadVars.
    	  if(withmenu==1) getMenuInflater().inflate(R.menu.catalog1, menu);
    	  else if(withmenu==2) getMenuInflater().inflate(R.menu.catalog2, menu);
    	  else getMenuInflater().inflate(R.menu.catalog0, menu);
          return true;
      }

      @Override
      public boolean onPrepareOptionsMenu(Menu menu) {
			  // Items are addressed by position in the menu resources, so reordering a resource
			  // changes which item each rule affects. Item 0 mirrors checkmode.
			  if(withmenu>0) menu.getItem(0).setChecked(checkmode);
			  if(withmenu==1) {
                  if((history>0 && RPNmode==1) || (filter==1 && sysdata)) menu.getItem(1).setVisible(false);
                  // Position 1 needs exactly one checked row plus the same conditions Edit_Del
                  // uses for editing; in RPN mode the checked row must be a program.
                  menu.getItem(1).setEnabled(checkmode && checkcount==1 && !(filter==1 && sysdata) && !recallstatus && !keyassign && datastatus<0 && (RPNmode==0 || (RPNmode==1 && okProgs)));
                  menu.getItem(2).setVisible(filter==3 && !sysdata || progs);
                  menu.getItem(2).setEnabled((filter==3 && !sysdata || progs) && checkmode && checkcount==1 && okProgs);
                  menu.getItem(3).setEnabled(checkmode && checkcount!=0);
                  menu.getItem(4).setEnabled(checkmode);
                  menu.getItem(5).setEnabled(checkmode);
				  if(history>0) {
					  menu.getItem(6).setVisible(false);
					  menu.getItem(6).setEnabled(false);
					  menu.getItem(7).setVisible(false);
					  menu.getItem(7).setEnabled(false);
				  }
			  }
			  else if(withmenu==2) {
                  // Editor positions 1, 2 and 4 need at least one checked line. Position 3 needs
                  // exactly one checked line and a non-empty clipboard.
                  menu.getItem(1).setEnabled(checkmode && checkcount!=0);
                  menu.getItem(2).setEnabled(checkmode && checkcount!=0);
                  menu.getItem(3).setEnabled(checkmode && checkcount==1 && clipboard.size()>0);
                  menu.getItem(4).setEnabled(checkmode && checkcount!=0);
                  menu.getItem(5).setEnabled(checkmode);
                  menu.getItem(6).setEnabled(checkmode);
			  }
          else if(filter==10) {
				  menu.getItem(0).setVisible(false);
				  menu.getItem(0).setEnabled(false);
              menu.getItem(1).setVisible(false);
              menu.getItem(1).setEnabled(false);
          }

          return true;
      }

      @Override
      public boolean onOptionsItemSelected(final MenuItem item) {

          if(item.getItemId()==android.R.id.home) {
        	  // Up during the target-unit step exits with the source unit only; in the editor it
        	  // reports edit 3, as the back key does.
        	  if(units==3) ExitCatalog(0,4,uconv1.trim());
              else if(proglist && progedit) {				
            		String variable=String.valueOf(edititem-1);
					ExitCatalog(3,0,variable);
            	}
        	  else {
        		  ExitCatalog(0,0,"");
        	  }
          }

          if(item.getItemId()==R.id.rootcatlg) {
	    		// Clears every view mode, not just the filter, so the root list shows regardless
	    		// of how the catalog was opened.
	    		filter=10;
	    		sysdata=false;
        		units=0;
        		progs=false;
        		matrices=false;
				  history=0;
				  special=0;
				  proglist=false;
				  alphak=0;
				  funlist=false;
				  matlist=false;
				  veclist=false;
    		folder=0;
    		loadVars();
	    }

          if(item.getItemId()==R.id.upcatlg) onBackPressed();

          if(item.getItemId()==R.id.Selmode) {
              checkmode = !checkmode;
              // Records the scroll position so an editor rebuild reopens at the same rows.
              firstitem=lv1.getFirstVisiblePosition();
              if(checkmode) loadCheckedItems();
              else loadItems();
          }

          else if(item.getItemId()==R.id.Edit) {
              // Acts on the first checked row only. User function programs keep their "?" tag and
              // exit with edit 4, programs with edit 5 (samples prefixed "s:"), filtered items
              // with edit 1, and algebraic history with edit 2 and the expression.
              int i,size=initItemList.size();
              for(i=0; i<size; i++) {
                  ListViewItemDTO itemDto = initItemList.get(i);
                  if(itemDto.isChecked()) {
                      String name=variables.get(i);
                      if(name.endsWith("?")) {
						  ExitCatalog(4,0,name);
						  return true;
                      }
			  		  else if(progs) {
						  if(sysdata) name="s:" + name;
                      	  ExitCatalog(5,0,name);
						  return true;
			  		  }
                      else if(filter>0) {
						  ExitCatalog(1,0,name);
						  return true;
                      }
                      else if(history>0 && RPNmode==0) {
                          ExitCatalog(2,0,listaexpr.get(i));
                      }
                      return true;
                  }
              }
          }

          else if(item.getItemId()==R.id.View) {
              String name;
              int i,size=initItemList.size();
              for(i=0; i<size; i++) {
                  ListViewItemDTO itemDto = initItemList.get(i);
                  if(itemDto.isChecked()) {
                      name=variables.get(i);
			  		  // Programs open as program listings; user function programs lose their "?"
			  		  // and open as function listings.
			  		  if(progs) ProgView(name,2);
                      if(filter==3 && !sysdata && name.endsWith("?")) {
                          name=name.substring(0,name.length()-1); // quitar ? de PRGMname?
                          ProgView(name,1);
                      }
                      return true;
                  }
              }
          }

          else if(item.getItemId()==R.id.Delete && history>0) {
              firstitem=lv1.getFirstVisiblePosition();
              int j,size=initItemList.size();
              // Removes checked history rows from all three lists and the DTO list. Stepping j
              // back and refreshing size keeps the scan aligned: with rows 1 and 2 checked,
              // removing row 1 moves the old row 2 to index 1, which is then checked again.
              for(j=0; j<size; j++) {
                  ListViewItemDTO itemDto = initItemList.get(j);
                  if(itemDto.isChecked()) {
                      listaexpr.remove(j);
                      valorexpr.remove(j);
                      valorexpr2.remove(j);
                      initItemList.remove(j);
                      j--;
                      size=initItemList.size();
                  }
              }
              loadVars();
              return true;
          }
          else if(item.getItemId()==R.id.Delete && history==0) {
              AlertDialog.Builder dialogo=dialogo("RaldaNo MC"+modelo,"RaldaNo MC"+modelo,"Delete all selected items ?","Borra todos los items seleccionados ?");
              dialogo.setNegativeButton(msgneg, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {    }
              });
              dialogo.setPositiveButton(msgdelete, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      firstitem=lv1.getFirstVisiblePosition();
                      String name="";
                      int j,size=initItemList.size();
                      for(j=0; j<size; j++) {
                          ListViewItemDTO itemDto = initItemList.get(j);
                          if(itemDto.isChecked()) {
                              // The name is read only for filtered views and programs; editor
                              // lines are removed by index instead.
                              if((filter>=1 && filter<=4) || progs) name=variables.get(j);
                              if(filter==1 || filter==2) {
                                  listaV.eraseVar(name);
                                  updateV=true;
                              }
                              else if(filter==3 || filter==4) {
                                  if(name.endsWith("?")) {
                                      name=name.substring(0,name.length()-1); // quitar ? de PRGMname?
                                      ProgDelete(context,name,sysdata,1);
                                  }
                                  else {
                                      listaF.eraseFun(name,sysdata);
                                      updateF=true;
                                  }
                              }
                              else if(progs) ProgDelete(context,name,sysdata,2);
                              else if(proglist && progedit) {
                                  variables.remove(j);
                                  if(j<edititem-1) edititem--;
                                  initItemList.remove(j);
                                  j--;
                                  size=initItemList.size();
                              }
                          }
                      }
                      // Editor changes are written to the temp program before the rebuild, which
                      // reloads the list from that file.
                      if(proglist && progedit) MCalc.SaveProgram(getApplicationContext(),"@temp",variables,CharSetmode,progmode);
                      loadVars();
                  }
              });
              dialogo.show();
          }

          else if(item.getItemId()==R.id.Selall) {
              int i,size=initItemList.size();
              for(i=0; i<size; i++) {
                  ListViewItemDTO itemDto = initItemList.get(i);
                  itemDto.setChecked(true);
              }
              checkcount=size;
              // Selecting all also sets the editor range to the whole list so later long presses
              // start from it.
              firstline=0;
              lastline=size-1;
              listViewDataAdapter.notifyDataSetChanged();
              return true;
          }

          else if(item.getItemId()==R.id.Unselall) {
              int i,size=initItemList.size();
              for(i=0; i<size; i++) {
                  ListViewItemDTO itemDto = initItemList.get(i);
                  itemDto.setChecked(false);
              }
              checkcount=0;
              firstline=-1;
              lastline=-1;
              listViewDataAdapter.notifyDataSetChanged();
              return true;
          }

          else if(item.getItemId()==R.id.CopyP) {
              // Copies the checked lines in list order into a new clipboard and unchecks them.
              clipboard=new ArrayList<String>();
              int j,size=initItemList.size();
              for(j=0; j<size; j++) {
                  ListViewItemDTO itemDto = initItemList.get(j);
                  if(itemDto.isChecked()) {
					  clipboard.add(variables.get(j));
					  itemDto.setChecked(false);
                  }
              }
			  checkcount=0;
			  firstline=-1;
              lastline=-1;
              listViewDataAdapter.notifyDataSetChanged();
              return true;
          }

          else if(item.getItemId()==R.id.PasteP) {
              if(checkcount!=1) mensaje("ERROR: One single program line must be selected");
              else if(clipboard.size()==0) mensaje("ERROR: No program lines to paste");
              else {
                // The combined line count is capped at 750. Lines are inserted after the checked
                // line in reverse: clipboard [a,b,c] at index 4 puts c at 5, then b at 5, then a
                // at 5, giving a, b, c at 5, 6 and 7. Each insert above the edited line raises
                // edititem.
                if(variables.size()+clipboard.size()<=750) {
                  firstitem=lv1.getFirstVisiblePosition();
                  int i,size=initItemList.size();
                  for(i=0; i<size; i++) {
                    ListViewItemDTO itemDto = initItemList.get(i);
                    if(itemDto.isChecked()) {
                      itemDto.setChecked(false);
                      for(int k=clipboard.size()-1 ;k >=0; k--) {
                        variables.add(i+1, clipboard.get(k));
                        if(i<edititem-1) edititem++;
					  }
                      break;
                    }
                  }
                  MCalc.SaveProgram(getApplicationContext(),"@temp",variables,CharSetmode,progmode);
                  loadVars();
                  return true;
                }
                else mensaje("ERROR: "+getResources().getString(R.string.ErrorMsgy));
              }
          }

          else if(item.getItemId()==R.id.CutP) {
              // Cut copies the checked lines like copy, removes them with the same index
              // correction as delete, then saves the temp program and rebuilds.
              firstitem=lv1.getFirstVisiblePosition();
              clipboard=new ArrayList<String>();
              int j,size=initItemList.size();
              for(j=0; j<size; j++) {
                  ListViewItemDTO itemDto = initItemList.get(j);
                  if(itemDto.isChecked()) {
                      clipboard.add(variables.get(j));
                      variables.remove(j);
                      if(j<edititem-1) edititem--;
                      initItemList.remove(j);
                      j--;
                      size=initItemList.size();
                  }
              }
              MCalc.SaveProgram(getApplicationContext(),"@temp",variables,CharSetmode,progmode);
              loadVars();
              return true;
          }

    	  return true;
      }

      //##########################################################################################

}
