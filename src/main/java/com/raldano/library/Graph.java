/*
 * Plots up to three named functions in a DrawView and, from the options menu, builds a value table
 * or finds zeros or extrema of one chosen function, handing the results to GraphTable or
 * GraphAnalysis. The view bounds and display options come from the "Graphs" preferences, and
 * onPause writes the bounds back. The zero and extremum search walks the x samples held in
 * drawView.xval. It looks for sign changes and refines each one by bisection. loadVars must run
 * before any evalFunc call, because evalFunc uses the lists and the c1 flag that loadVars sets.
 */
package com.raldano.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;

public class Graph extends Activity {
		DrawView drawView;
		/**
		 * Names of the non-empty functions, in the order funcname, funcname2, funcname3. flist2
		 * holds the same names as an array, for the chooser dialog and for the direct calls on
		 * index 0.
		 */
		ArrayList<String> flist = new ArrayList<String>();
		String[] flist2;
		/**
		 * fname2 is the function that findRoots, loadVars and evalFunc work on. rootsMain sets it.
		 */
		String fname2,funcname,funcname2,funcname3;
		/**
		 * zeros chooses the zero search (true) or the extremum search (false). It is set just
		 * before each rootsMain call.
		 */
		boolean MCPLmode,zeros, c1=false;
		FuncList listaF;
		VarFuncList listaV;
		ListLocals listaL;
		ListLocals listaL2;
		SharedPreferences setting;
		/**
		 * Tolerance under which a value counts as zero, both for a sample and for stopping the
		 * bisection.
		 */
		final double delta=1e-14;
		/**
		 * Tells the chooser dialog which action to run on the picked name: 1 for a table, 2 for
		 * zeros, 3 for extrema.
		 */
		int opcion;
		int angle;
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {	
    	
    	// The theme is chosen before super.onCreate so that it applies to the window being
    	// created.
    	setting=getSharedPreferences("Graphs",MODE_PRIVATE);
    	boolean fullscr=setting.getBoolean("fullscr", false);
    	boolean blackbg=setting.getBoolean("backcolor", false);
    	
    	if (fullscr){
    		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
    			setTheme(android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
           	else
           		setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
    	} else {
    		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
    			setTheme(android.R.style.Theme_Material_Light);
           	else
           		setTheme(android.R.style.Theme_Holo_Light);
    	}    		
   		super.onCreate(savedInstanceState);
   		
   		if (!fullscr)
   			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	Bundle bundle = getIntent().getExtras();
    	funcname=bundle.getString("funcname");
    	funcname2=bundle.getString("funcname2");
    	funcname3=bundle.getString("funcname3");
    	MCPLmode=bundle.getBoolean("MCPLmode");
    	angle=bundle.getInt("radian");

       	// The bounds are stored as text. GraphCoords writes them after checking them, and onPause
       	// writes the bounds the view shows at that moment.
       	double x1=Double.valueOf(setting.getString("x1", "0"));
   		double x2=Double.valueOf(setting.getString("x2", "0"));
   		double y1=Double.valueOf(setting.getString("y1", "0"));
   		double y2=Double.valueOf(setting.getString("y2", "0"));

   		drawView = new DrawView(this,funcname,funcname2,funcname3,x1,x2,y1,y2,angle,blackbg,MCPLmode);
    	if (blackbg)
    		drawView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.negroreal)); 
    	else
    		drawView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.blanco)); 
        drawView.compute(0);
        setContentView(drawView);        
        
        // A name given as "" marks an unused slot. equals is called on each name, so all three
        // extras must be present.
        if (!funcname.equals("")) flist.add(funcname);
        if (!funcname2.equals("")) flist.add(funcname2);
        if (!funcname3.equals("")) flist.add(funcname3);
        
        flist2= new String[flist.size()];
        for (int i=0;i<flist.size();i++)
        	flist2[i]=flist.get(i);
 	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.graph, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// With more than one function, the action is stored in opcion and the user picks a
    	// function in selectFun. With only one, the action runs on flist2[0] directly.
    	if (item.getItemId()==R.id.table)
    		if (flist.size()>1){
    			opcion=1;
    			selectFun();
    		} else
    			table(flist2[0]);
    	else 
    		if (item.getItemId()==R.id.zeros)
        		if (flist.size()>1){
    				opcion=2;
        			selectFun();
        		} else {
        			zeros=true;
        			rootsMain(flist2[0]);
        		}
        	else 
        		if (item.getItemId()==R.id.extrema)
        		if (flist.size()>1){
        			opcion=3;
	   				selectFun();        			
        		} else {
        			zeros=false;
        			rootsMain(flist2[0]);
        		}
     	return true;
    }

    /**
     * Shows flist2 as a single-choice list. The listener reads opcion when a name is tapped, so
     * opcion must be set before this is called.
     */
    void selectFun(){
  	   
   	   AlertDialog.Builder dialogo=dialogo2("Select a function");
   	   dialogo.setSingleChoiceItems(flist2, -1, new DialogInterface.OnClickListener() {
   		   public void onClick(DialogInterface dialog, int which) {
   				if (opcion==1)
   					table(flist2[which]);
   				else if (opcion==2){
   					zeros=true;
   					rootsMain(flist2[which]);
   				} else if (opcion==3){
   					zeros=false;
   					rootsMain(flist2[which]);
   				}
					// The dialog is closed after the chosen action has started its activity.
					dialog.cancel(); 
          	    }
   	   });
   	   dialogo.show();
      }
    
    /**
     * Builds one text row per x sample: the x value, padded, then the value of fname at the same
     * sample index j from drawView. GraphTable receives the rows as the "valores" extra.
     */
    void table(String fname){
 	   Intent i = new Intent(this, GraphTable.class);
 	   
       PantStatus status=new PantStatus(null,this,0,false);
       status.notation=1;
       status.decimals=4;
       status.standard=false;

       String[] rows=new String[drawView.xval.size()];
       for (int j=0;j<rows.length;j++){
    	   rows[j]=status.notation(drawView.xval.get(j).toString());
           // Pads the x text to 14 characters so the y values line up. For example, an x text
           // "1.5" of 3 characters gets 11 spaces, and y starts in column 15. Longer x text gets
           // no padding.
           for (int k=rows[j].length();k<14;k++)
          	 rows[j]=rows[j]+" ";
           rows[j]=rows[j]+status.notation(drawView.fvalue(fname,j).toString());
       }
       
       i.putExtra("valores", rows);
       i.putExtra("fname", fname);
       startActivity(i);	      
     }
      
      
	 /**************** The following methods search for zeros and extrema  ********************************************************/

	 void rootsMain(String fname){ 
		  fname2=fname;
	 	  Intent i = new Intent(this, GraphAnalysis.class);
		  // findRoots returns at most four values, which matches the four slots in GraphAnalysis.
		  ArrayList<Double> roots=findRoots();
		  double[] roots2=new double[roots.size()];
		  for (int j=0;j<roots.size();j++)
			  roots2[j]=roots.get(j);
		  i.putExtra("values", roots2);
		  i.putExtra("zeros", zeros);
		  startActivity(i);	        	     
      }

	 /**
	  * Scans neighbouring samples. A sample whose value is within delta of zero is taken as a
	  * root, and a sign change between two samples is narrowed by binarySearchRoots. Zeros use
	  * drawView's sampled values; extrema use evalFunc at each sample x.
	  */
	 ArrayList<Double> findRoots(){
		ArrayList<Double> roots=new ArrayList<Double>();
	    double y1,y2,root; 
	    loadVars();
		 if (zeros)
    		 y1=drawView.fvalue(fname2,0);    				    	
    	 else
    		 y1=evalFunc(drawView.xval.get(0));
	     // The first sample is checked on its own, since the loop below only tests the right end
	     // of each pair.
	     if (!Double.isNaN(y1) && Math.abs(y1)<delta) {
	    	   roots.add(drawView.xval.get(0));
	    	   y1=0;
	     }
		 for (int j=1;j<drawView.xval.size();j++){
	    	   if (zeros)
	    		   y2=drawView.fvalue(fname2,j);
	    	   else
	    		   y2=evalFunc(drawView.xval.get(j));
	    	   // If either end is NaN, the pair is skipped. y1 still moves on, so the next pair
	    	   // starts from this sample.
	    	   if (Double.isNaN(y1)||Double.isNaN(y2)){
	    		   y1=y2;
	    		   continue;
	    	   }
	    	   // A sample counted as a root is set to 0, so it has signum 0. The product test on the
	    	   // next pair is then 0, so the same root is not also found by bisection.
	    	   if (Math.abs(y2)<delta) {
	    		   roots.add(drawView.xval.get(j));
	    		   y2=0;
	    	   } else if (Math.signum(y1)*Math.signum(y2)<0){
	    		  root=binarySearchRoots(drawView.xval.get(j-1),drawView.xval.get(j));
			      if (!Double.isNaN(root)) roots.add(root);
	    	   }
   			   y1=y2;
	    	   // The search stops as soon as four roots are collected.
	    	   if (roots.size()==4) return roots;
	       }
		   return roots;
	}
	    
	/**
	 * An IOException leaves the lists as far as they loaded. c1 tells whether fname2's formula
	 * starts with "!", and evalFunc then passes fname2 without an argument.
	 */
	void loadVars(){
 	   listaF=new FuncList(this);
	   try{listaF.loadFuncs();
	   }catch(IOException e){}
	   listaF.setAngle(angle);
	   listaV=new VarFuncList(this);
	   try{listaV.loadVars();
	   }catch(IOException e){}
       listaF.searchFun(fname2,false);
       c1=listaF.valueFunFormula().startsWith("!");
	   listaL= new ListLocals();
	   listaL2= new ListLocals();
	}
	
	/**
	 * Bisection on [x1,x2]. It keeps the right end's value in y2 and moves whichever end keeps the
	 * sign change. For example, with f(x)=x-1.5 on [0,2]: y2=0.5 and f(1)=-0.5, so the signs
	 * differ and x1 becomes 1; then f(1.5)=0 and 1.5 is returned. A NaN at any midpoint ends the
	 * search with NaN.
	 */
	double binarySearchRoots(double x1,double x2){
	   	   int count=1;	
	   	   double y2=evalFunc(x2);
		   double xm=(x1+x2)/2; 
	       double y1=evalFunc(xm);
	       if (Double.isNaN(y1)) return y1;
	       
	       // count runs from 1 to 149, so the loop halves the interval at most 149 times. After
	       // that it returns the last midpoint even if it is not within delta.
	       while (Math.abs(y1)>=delta && (count++)<150){
	    	   // The midpoint and the right end have opposite signs, so the root lies in [xm,x2].
	    	   if (Math.signum(y1)*Math.signum(y2)<0){
	    		   x1=xm;	    		   
	    	   } else {
	    		   x2=xm;	   
	    		   y2=y1;
	    	   }  
	    	   xm=(x1+x2)/2;
		       y1=evalFunc(xm);
	    	   if (Double.isNaN(y1)) return y1;
	       }
     
		   return xm;
	}
	
	/**
	 * Evaluates fname2 at x by building the expression text and running Evaluador over it. A
	 * result that does not parse as a double becomes NaN.
	 */
	double evalFunc(double x){
		 ArrayList<String> nvars=new ArrayList<String>();
		 ArrayList<String> mcounter=new ArrayList<String>();
		 String arg=String.valueOf(x);
		 // Double.toString gives scientific notation such as 1.0E-5 for small or large values. The
		 // E is swapped for Ê in the argument text.
		 int p=arg.indexOf("E");
		 if (p!=-1) {
			 arg=arg.substring(0, p)+"Ê"+arg.substring(p+1); 
		 }
		 String graphexpr=fname2;
		 // For x=2, this gives fname2 + "(2.0)" in zero mode and fname2 + "'(2.0)" in extremum
		 // mode.
		 if (!c1){
			 if(zeros)
				 graphexpr=graphexpr+"("+arg+")";
			 else 
				 graphexpr=graphexpr+"'("+arg+")";
		 }				 
	   	 Evaluador evalua = new Evaluador(graphexpr,listaV,listaF,false,0,0,this,listaL,listaL2,MCPLmode,false);
	   	 nvars.clear();mcounter.clear();
	   	 String resultado=evalua.Evalue(nvars, mcounter, true);
	   	 // A result that is not a number (an error) counts as undefined, as NaN does.
	   	 double y=Double.NaN;
	   	 try {
	   		 y=Double.valueOf(resultado);
	   	 }catch (NumberFormatException e){
	        }
         return y;
	}
	
    /**
     * Saves the view's current bounds, so the next Graph start and the GraphCoords fields both
     * show them.
     */
    @Override
    protected void onPause() {
        super.onPause();

		SharedPreferences.Editor editor = setting.edit();
		editor.putString("x1", Double.toString(drawView.x1));
		editor.putString("x2", Double.toString(drawView.x2));
		editor.putString("y1", Double.toString(drawView.y1));
		editor.putString("y2", Double.toString(drawView.y2));
		editor.commit();
    }
    
    /**
     * Returns an untitled-content dialog builder with the device-default light dialog theme and
     * the given title. The caller adds the items.
     */
    public AlertDialog.Builder dialogo2(String title){

		ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
       	AlertDialog.Builder dialogo = new AlertDialog.Builder(context);
       	dialogo.setTitle(title);
       	return dialogo;
     }
    
 }
