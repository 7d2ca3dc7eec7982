/*
 * Settings screen that loads the calculator's look and behaviour options from the "Config" shared
 * preferences into seven spinners and seven checkboxes, then writes them back when the user
 * leaves. Spinner positions are stored as plain ints, so each saved value is an index into the
 * item list built here, and the order of those lists must not change. Listeners keep some choices
 * consistent while editing: dropdown1 and dropdown5 cannot hold the same non-zero position, and
 * lowB is tied to the background spinner while bScreen is checked. Leaving by back or the home
 * arrow saves everything and starts the Calculator activity again.
 */
package com.raldano.model50;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.Locale;

public class Config3 extends Activity
{
	CheckBox lowB,bScreen,sClassic,scrollRes,longP2k,confirmClr,confirmPoff;
	Spinner dropdown1,dropdown2,dropdown3,dropdown4,dropdown5,dropdown6,dropdown7;
	int kSize,efecto,colorback,coloralpha,color2nd,showalpha,teclado,colorscrtext;
	/**
	 * These hold the values read from preferences before they are copied into the widgets; saving
	 * reads the widgets, not these fields.
	 */
	boolean lowb,bscreen,scrollres,longp2k,confirmclr,confirmpoff;
	SharedPreferences settingconfig;	
    
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config3);         
        // Spanish labels are used only for "es", and any other language gets English. The labels
        // differ but the positions match, so stored values stay valid across languages.
        String lang = Locale.getDefault().getLanguage();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        String [] items;
        dropdown1 = findViewById(R.id.spinner1);
        if(lang.equals("es"))
        	items = new String[]{"Blanco","Cian","Verde","Rosado"};
        else
        	items = new String[]{"White","Cyan","Green","Pink"};
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_dropdown_item,items);
        dropdown1.setAdapter(adapter1);
        dropdown1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
    	    public void onItemSelected(AdapterView<?> dropd,View vista,int pos,long id)
    	    {
    	        // Picking a non-zero colour here that dropdown5 already holds resets dropdown5 to
    	        // 0; for example, choosing Cyan (1) while dropdown5 is on Cyan moves dropdown5 to
    	        // Yellow. Position 0 is exempt because it names White here and Yellow there.
    	        if(dropdown5.getSelectedItemPosition() == pos && pos > 0)
    	        	dropdown5.setSelection(0);
    	    }
    	    public void onNothingSelected(AdapterView<?> dropd){}
        });
        
        dropdown2 = findViewById(R.id.spinner2);
        if(lang.equals("es"))
        	items = new String[]{"Peque\u00F1o","Mediano","Grande"};
        else
        	items = new String[]{"Small","Medium","Large"};
         ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
             android.R.layout.simple_spinner_dropdown_item,items);
         dropdown2.setAdapter(adapter2);        
                 
        dropdown3 = findViewById(R.id.spinner3);
        if(lang.equals("es"))
        	items = new String[]{"Ninguno","Sonido","Vibra"};
        else
        	items = new String[]{"None","Sound","Vibrate"};
        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
             android.R.layout.simple_spinner_dropdown_item,items);
        dropdown3.setAdapter(adapter3);     
                 
        dropdown4 = findViewById(R.id.spinner4);
        if(lang.equals("es"))
        	items = new String[]{"Negro","Oscuro","Gris"};
        else
        	items = new String[]{"Black","Dark","Gray"};
        ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_dropdown_item,items);
        dropdown4.setAdapter(adapter4);
        dropdown4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
    	    public void onItemSelected(AdapterView<?> dropd,View vista,int pos,long id)
    	    {
    	        // With bScreen checked, choosing Black (0) unchecks lowB and choosing Dark (1)
    	        // checks it; Gray (2), or an unchecked bScreen, leaves lowB alone.
    	        if(dropdown4.getSelectedItemPosition() == 0 && bScreen.isChecked() && lowB.isChecked()) 
    	        	lowB.setChecked(false);
    	
    	        if(dropdown4.getSelectedItemPosition() == 1 && bScreen.isChecked() && !lowB.isChecked()) 
    	        	lowB.setChecked(true);
    	    }
    	    public void onNothingSelected(AdapterView<?> dropd){}
        });

        dropdown5 = findViewById(R.id.spinner5);
        if(lang.equals("es"))
        	items = new String[]{"Amarillo","Cian","Verde","Rosado"};
        else
        	items = new String[]{"Yellow","Cyan","Green","Pink"};
        ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_dropdown_item,items);
        dropdown5.setAdapter(adapter5);
        dropdown5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
    	    public void onItemSelected(AdapterView<?> dropd,View vista,int pos,long id)
    	    {
    	        // This mirrors the dropdown1 rule: a matching non-zero position there is reset to
    	        // White.
    	        if(dropdown1.getSelectedItemPosition() == pos && pos > 0)
    	        	dropdown1.setSelection(0);
    	    }
    	    public void onNothingSelected(AdapterView<?> dropd){}
        });
         
        dropdown6 = findViewById(R.id.spinner6);
        if(lang.equals("es"))
        	items = new String[]{"Facil","Basico","Completo"};
        else
        	items = new String[]{"Easy","Basic","Full"};
        ArrayAdapter<String> adapter6 = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_dropdown_item,items);
        dropdown6.setAdapter(adapter6);
        
        dropdown7 = findViewById(R.id.spinner7);
        if(lang.equals("es"))
        	items = new String[]{"Azul-Cian","Verde","Rojo-Rosado","Cafe"};
        else
        	items = new String[]{"Blue-Cyan","Green","Red-Pink","Brown"};
        ArrayAdapter<String> adapter7 = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_dropdown_item,items);
        dropdown7.setAdapter(adapter7);

        // Defaults apply when a key is missing, for example ksize 1 (Medium), colorback 1 (Dark),
        // coloralpha 1 (Cyan) and showalpha 1 (Basic).
        settingconfig = getSharedPreferences("Config",MODE_PRIVATE);
        // A teclado of 0 means the classic layout and is the only value that checks sClassic; any
        // other stored value leaves it unchecked and is saved back as 1.
        teclado = settingconfig.getInt("teclas",0);
	
        efecto = settingconfig.getInt("efecto",0);
        dropdown3.setSelection(efecto);
	
        kSize = settingconfig.getInt("ksize",1);
        dropdown2.setSelection(kSize);
	
        scrollres = settingconfig.getBoolean("scrollres",false);
        longp2k = settingconfig.getBoolean("longp2k",true);
        confirmclr = settingconfig.getBoolean("confirmclr",true);
        confirmpoff = settingconfig.getBoolean("confirmpoff",false);
        lowb = settingconfig.getBoolean("lowb",false);
        bscreen = settingconfig.getBoolean("bscreen",false);
	
        colorback = settingconfig.getInt("colorback",1);
        dropdown4.setSelection(colorback);
	
        coloralpha = settingconfig.getInt("coloralpha",1);
        dropdown1.setSelection(coloralpha);
	
        color2nd = settingconfig.getInt("color2nd",0);
        dropdown5.setSelection(color2nd);
	
        showalpha = settingconfig.getInt("showalpha",1);
        dropdown6.setSelection(showalpha);
	
        // The key is "colorscrtxt", and onBackPressed writes it under that same name.
        colorscrtext = settingconfig.getInt("colorscrtxt",0);
        dropdown7.setSelection(colorscrtext);
	
        lowB = findViewById(R.id.lowb);
        bScreen = findViewById(R.id.bscreen);
        sClassic = findViewById(R.id.classic);
        scrollRes = findViewById(R.id.autoscroll);
        longP2k = findViewById(R.id.seck);
        confirmClr = findViewById(R.id.confpurge);
        confirmPoff = findViewById(R.id.confpoff);
	    
        if(teclado == 0) sClassic.setChecked(true); 
        longP2k.setChecked(longp2k);
        scrollRes.setChecked(scrollres);
        confirmClr.setChecked(confirmclr);
        confirmPoff.setChecked(confirmpoff);
        bScreen.setChecked(bscreen);
        lowB.setChecked(lowb);
	
        // While bScreen is checked, ticking lowB moves the background from Black to Dark and
        // unticking it moves Dark back to Black; Gray is never changed.
        lowB.setOnClickListener(new View.OnClickListener()
        {
	        public void onClick(View v)
	        {
	            if(bScreen.isChecked())
	            {
	                if(lowB.isChecked())
	                { 
	                    if(dropdown4.getSelectedItemPosition() == 0)
	                        dropdown4.setSelection(1);
	                }
	                else if(dropdown4.getSelectedItemPosition() == 1)
	                    dropdown4.setSelection(0);
	            }
	        }
        });
        
        // Same rule as the lowB listener, applied when bScreen is ticked; unticking bScreen
        // changes nothing.
        bScreen.setOnClickListener(new View.OnClickListener()
        {
	        public void onClick(View v)
	        {
	            if(bScreen.isChecked())
	            {
	                if(lowB.isChecked())
	                { 
	                    if(dropdown4.getSelectedItemPosition() == 0)
	                        dropdown4.setSelection(1);
	                }
	                else if(dropdown4.getSelectedItemPosition() == 1)
	                    dropdown4.setSelection(0);
	            }
	        }
        });              
    }//onCreate 
          
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Every menu item is reported as handled, but only the home arrow acts, by running the
        // same save path as the back key.
        if(id == android.R.id.home) onBackPressed();    	
        return true;
    }
    
    @Override public void onBackPressed()
    {
    	// super.onBackPressed finishes the activity first; the widgets can still be read
    	// afterwards, so saving and restarting the Calculator follow it.
    	super.onBackPressed();
        SharedPreferences.Editor editor = settingconfig.edit();
        if(sClassic.isChecked()) editor.putInt("teclas",0);
        else editor.putInt("teclas",1);
        editor.putInt("showalpha",dropdown6.getSelectedItemPosition());
        editor.putInt("ksize",(dropdown2.getSelectedItemPosition()));
        editor.putInt("efecto",dropdown3.getSelectedItemPosition());
        editor.putInt("coloralpha",dropdown1.getSelectedItemPosition());
        editor.putInt("color2nd",dropdown5.getSelectedItemPosition());
        editor.putBoolean("scrollres",scrollRes.isChecked());
        editor.putBoolean("longp2k",longP2k.isChecked());
        editor.putBoolean("confirmclr",confirmClr.isChecked());
        editor.putBoolean("confirmpoff",confirmPoff.isChecked());
        editor.putInt("colorback",dropdown4.getSelectedItemPosition());
        editor.putInt("colorscrtxt",dropdown7.getSelectedItemPosition());
        editor.putBoolean("lowb",lowB.isChecked());
        editor.putBoolean("bscreen",bScreen.isChecked());
        // commit writes synchronously, so the values are stored before the Calculator is started
        // below.
        editor.commit();
	    
        // A new Calculator is started because opening settings finished the old one.
        Intent i = new Intent(this,Calculator.class);
        startActivity(i);
    }    
}//class Config3

//EOF
