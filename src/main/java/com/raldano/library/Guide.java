/*
 * Opens the local HTML guide in a WebView, in Spanish or English by device language, at the start,
 * the index2 anchor or the whatsnew anchor as picked by the option extra. The back key walks the
 * page history before closing the screen.
 */
package com.raldano.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.util.Locale;

public class Guide extends Activity {
  int option;
  WebView contenido;
  URLUtil util;
  String lastUrl;
  int Y, X;
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        
       	getActionBar().setDisplayHomeAsUpEnabled(true);
       	Bundle bundle = getIntent().getExtras();
        option=bundle.getInt("option");

		contenido = findViewById(R.id.webView1);

    	String lan=Locale.getDefault().getLanguage();
		// An option other than 1, 2 or 3 loads no page.
		if (option==1){
       		if (lan.equals("es"))
       			contenido.loadUrl("file:///android_asset/Guia-MC50.html");
           	else 
           		contenido.loadUrl("file:///android_asset/Guide-MC50.html");
       	} else if (option==2){
       		if (lan.equals("es"))
        		contenido.loadUrl("file:///android_asset/Guia-MC50.html#index2");
           	else 
           		contenido.loadUrl("file:///android_asset/Guide-MC50.html#index2");
       	} else if (option==3){
       		if (lan.equals("es"))
           		contenido.loadUrl("file:///android_asset/Guia-MC50.html#whatsnew");
           	else 
           		contenido.loadUrl("file:///android_asset/Guide-MC50.html#whatsnew");
       	}
    }

    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
    	   // Only the home button is handled. true is returned for every item.
    	   switch (item.getItemId()) {
    	   case android.R.id.home:
    		   finish();
    	   }
    	   return true;
    }
    
    @Override
	public void onBackPressed() {
	 	// The back key goes back within the WebView history first, and only closes the activity
	 	// when no earlier page is left.
	 	if (contenido.canGoBack())
	        contenido.goBack();
	 	else 
	 		finish();
	 }
}
