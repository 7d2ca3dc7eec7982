/*
 * Shows the x and y rows built by Graph.table as a list under a heading naming the function. The
 * "colorscrtxt" value in the "Config" preferences picks both the heading colour and the row
 * layout. The text size of the heading and of every row comes from the same fraction of the screen
 * width.
 */
package com.raldano.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class GraphTable extends Activity {
	String[] values;
	ListView lv1;
	SharedPreferences settingconfig;
	int colorscrtext;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
       	super.onCreate(savedInstanceState);
       	settingconfig=getSharedPreferences("Config",MODE_PRIVATE);
    	// 1, 2 and 3 select verdereal, rojotexto and cafe for the heading. Any other value keeps
    	// the layout's colour.
    	colorscrtext=settingconfig.getInt("colorscrtxt", 0);
       	setContentView(R.layout.graph_table);
       	  
       	int dispwidth = getResources().getDisplayMetrics().widthPixels;
  	  	int anchocalc=dispwidth;
  	  	// For a screen 1080 pixels wide: 1080*0.6/9.5 = 68.2, truncated to 68, so text is set to
  	  	// 0.8*68 = 54.4 pixels.
  	  	int dh= (int) ((anchocalc*0.6)/9.5);
  	  	
       	TextView title=findViewById(R.id.TableHeading);
  	  	title.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(dh*0.8));
        if (colorscrtext==1)
        	title.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.verdereal));
        else if (colorscrtext==2)
        	title.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.rojotexto));
        else if (colorscrtext==3)
        	title.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.cafe));
        
        Bundle bundle = getIntent().getExtras();
        values=bundle.getStringArray("valores");
        String fname=bundle.getString("fname");
     	// The spacing in the heading lines up with the x column, which Graph pads to 14
     	// characters.
     	title.setText("  x"+"             y="+fname+"(x)");
	  
        CustomListAdapter adapter;
        lv1=findViewById(R.id.GraphTable);
        // The same setting picks the row layout. Any value other than 1, 2 or 3 uses the blue
        // layout.
        if (colorscrtext==1)
          	adapter=new CustomListAdapter(this,R.layout.my_list_item_green,values);
        else if (colorscrtext==2)
          	adapter=new CustomListAdapter(this,R.layout.my_list_item_red,values); 	
        else if (colorscrtext==3)
          	adapter=new CustomListAdapter(this,R.layout.my_list_item_black,values);   	
        else
          	adapter=new CustomListAdapter(this,R.layout.my_list_item_blue,values);
        
        lv1.setAdapter(adapter);
    } 

	 /**
	  * Array adapter that applies the screen-width text size to each row's tabletext view.
	  */
	 public static class CustomListAdapter extends ArrayAdapter<String> {
		 private Context mContext;
		 int dh;
		
	     public CustomListAdapter(Context context, int textViewResourceId,
	            String[] list) {
	         super(context, textViewResourceId, list);
	         mContext=context;
	         int dispwidth = mContext.getResources().getDisplayMetrics().widthPixels;
	   	  	 int anchocalc=dispwidth;
	   	  	 // Same formula as in GraphTable.onCreate, so row text matches the heading size.
	   	  	 dh= (int) ((anchocalc*0.6)/9.5);
	       }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	            // Get the Item from ListView
	        View view = super.getView(position, convertView, parent);

	         // Initialize a TextView for ListView each Item
	         TextView tv = view.findViewById(R.id.tabletext);
	         // The size is set on every call, so recycled row views get it too.
	         tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(0.8*dh));
	         return view;
	     }
	 }

}
