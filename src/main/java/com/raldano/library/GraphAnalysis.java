/*
 * Shows up to four zeros or extrema sent by Graph, labelled xr1..xr4 or xm1..xm4 under a Spanish
 * or English title. save can store them in the "Analysis" preferences. The zeros extra selects the
 * labels, the title and the count key that save writes.
 */
package com.raldano.library;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class GraphAnalysis  extends Activity{
	double values[];
	String var;
	PantStatus status;
	boolean zeros;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
       	super.onCreate(savedInstanceState);
       	setContentView(R.layout.graph_analysis);
 	  
       	String lang= Locale.getDefault().getLanguage();

       	Bundle bundle = getIntent().getExtras();
       	values=bundle.getDoubleArray("values");
       	zeros=bundle.getBoolean("zeros");
       	TextView title=findViewById(R.id.texto1);
       	
        TextView xr1=findViewById(R.id.Xr1);
        TextView xr2=findViewById(R.id.Xr2);
        TextView xr3=findViewById(R.id.Xr3);
        TextView xr4=findViewById(R.id.Xr4);
        
        if (zeros){
          	if (lang.equals("es"))
        		title.setText("Raices (Ceros)");
           	else
           		title.setText("Zeros (Roots)");
        	// var is both the label prefix and the key prefix that save uses.
        	var="xr";
        } else {
          	if (lang.equals("es"))
        		title.setText("Maximos y Minimos");
           	else
           		title.setText("Maxima and Minima");
        	var="xm";
        }
        

        status=new PantStatus(null,this,0,false);
        status.notation=1;
        status.decimals=-1;

        // Only as many fields as there are values are filled. The others keep their layout text,
        // so an empty result shows no values.
        if (values.length>=1) 
        	xr1.setText(var+"1: "+status.notation(Double.toString(values[0])));
        if (values.length>=2) 
        	xr2.setText(var+"2: "+status.notation(Double.toString(values[1])));
        if (values.length>=3) 
        	xr3.setText(var+"3: "+status.notation(Double.toString(values[2])));
        if (values.length>=4) 
        	xr4.setText(var+"4: "+status.notation(Double.toString(values[3])));
    } 
	
	/**
	 * Writes the count under "nroots" or "nminmax", then each value as text under keys such as xr1
	 * and xr2. For example, two zeros give nroots=2, xr1 and xr2. The activity then closes.
	 */
	public void save(View v){
	 	  SharedPreferences setting=getSharedPreferences("Analysis",MODE_PRIVATE);
	      SharedPreferences.Editor editor = setting.edit();
	 	  
	      if (zeros)
	    	  editor.putInt("nroots", values.length);
	      else 
	    	  editor.putInt("nminmax", values.length);
         
	      if (values.length>=1)
	    	  editor.putString(var+"1", Double.toString(values[0]));
	      if (values.length>=2)
	    	  editor.putString(var+"2", Double.toString(values[1]));
	      if (values.length>=3)
	    	  editor.putString(var+"3", Double.toString(values[2]));
	      if (values.length>=4)
	    	  editor.putString(var+"4", Double.toString(values[3]));
	      editor.commit();
	      finish();
	   }
}
