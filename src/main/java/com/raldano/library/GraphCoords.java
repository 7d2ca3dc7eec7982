/*
 * Edits the plotting bounds and the fullscreen and background options for Graph, then starts Graph
 * with the function names and modes it was given. All values go through the "Graphs" preferences,
 * which Graph reads in onCreate and rewrites in onPause. draw checks the four bounds before
 * anything is saved.
 */
package com.raldano.library;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class GraphCoords extends Activity {
	EditText XminM, XmaxM, YminM, YmaxM;
	String funcname, funcname2, funcname3;
	PantStatus status;
	int modelo;
	int angle;
	boolean MCPLmode;
	CheckBox fullScreen,backgroundcolor;
	SharedPreferences setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.graph_coords);
        setting=getSharedPreferences("Graphs",MODE_PRIVATE);

     	XminM=findViewById(R.id.Xmin);
        XmaxM=findViewById(R.id.Xmax);
        YminM=findViewById(R.id.Ymin);
        YmaxM=findViewById(R.id.Ymax);
        fullScreen=findViewById(R.id.fullscreen);
        backgroundcolor=findViewById(R.id.backcolor);
    	
        Bundle bundle = getIntent().getExtras();
        funcname=bundle.getString("funcname");
        funcname2=bundle.getString("funcname2");
        funcname3=bundle.getString("funcname3");
        // These extras are only passed on, unchanged, to Graph in draw.
        modelo=bundle.getInt("model");
        MCPLmode=bundle.getBoolean("MCPLmode");
        angle=bundle.getInt("radian");

        // Bounds are shown with notation 1 and 2 decimals.
        status=new PantStatus(null,this,0,false);
        status.notation=1;
        status.decimals=2;
        status.standard=false;
    }
    
    @Override
    protected void onResume() {
        // The fields are reloaded in onResume, not onCreate. That way, bounds that Graph saved in
        // onPause appear when the user comes back here.
        super.onResume();
        String X1=setting.getString("x1", "0");
      	String X2=setting.getString("x2", "0");
      	String Y1=setting.getString("y1", "0");
  		String Y2=setting.getString("y2", "0");
     	boolean full=setting.getBoolean("fullscr", false);
     	boolean backcolor=setting.getBoolean("backcolor", false);
        
  		
 		XminM.setText(status.notation(X1));
        XmaxM.setText(status.notation(X2));
        YminM.setText(status.notation(Y1));
        YmaxM.setText(status.notation(Y2));
        fullScreen.setChecked(full);
        backgroundcolor.setChecked(backcolor);
    }
    	  
    public void draw(View v){
    SharedPreferences.Editor editor = setting.edit();
     	String X1=XminM.getText().toString();
    	String X2=XmaxM.getText().toString();
     	String Y1=YminM.getText().toString();
  		String Y2=YmaxM.getText().toString();
  		double x1,x2,y1,y2;
  		
  		try {
  		// An empty field counts as 0. Text that Double.valueOf cannot parse throws, shows a toast
  		// and returns before anything is saved.
  		if (X1.length()==0) x1=0;
   		else x1=Double.valueOf(X1);
  		if (X2.length()==0) x2=0;
   		else x2=Double.valueOf(X2);
  		if (Y1.length()==0) y1=0;
   		else y1=Double.valueOf(Y1);
   		if (Y2.length()==0) y2=0;
    		else y2=Double.valueOf(Y2);
    	} catch (Exception e){
    		Toast.makeText(this,"Invalid Range Value",Toast.LENGTH_LONG).show();
    		return;
    	}
    		
  	    // Each bound must be within ±1E300, and each maximum must be strictly greater than its
  	    // minimum. For example, x1=5 with x2=5 is rejected, and so is x1=5 with x2=2.
  	    if (Math.abs(x1)>1E300||Math.abs(x2)>1E300||x2<=x1||Math.abs(y1)>1E300||Math.abs(y2)>1E300||y2<=y1)
			Toast.makeText(this,"Invalid Range Values",Toast.LENGTH_LONG).show();
		else {     
  	       editor.putString("x1", Double.toString(x1));
  	       editor.putString("x2", Double.toString(x2));
  	       editor.putString("y1", Double.toString(y1));
  	       editor.putString("y2", Double.toString(y2));
  	       // The checkbox states are saved only together with a valid range.
  	       editor.putBoolean("fullscr", fullScreen.isChecked());
  	       editor.putBoolean("backcolor", backgroundcolor.isChecked());
  	       editor.commit();
  	       // Graph reads the bounds from the preferences, not from the extras, so they are
  	       // committed before it starts.
  	       Intent in = new Intent(this,Graph.class);
		   in.putExtra("funcname", funcname);
		   in.putExtra("funcname2", funcname2);
		   in.putExtra("funcname3", funcname3);
		   in.putExtra("model", modelo);
		   in.putExtra("radian", angle);
		   in.putExtra("MCPLmode", MCPLmode);
		   startActivity(in);
		}
	   }
    }
