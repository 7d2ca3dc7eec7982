/*
 * Calculator screen for model 50, built on the shared calculator activity. On every start it sets
 * the model number, then moves old program files from shared storage into the app's own folder.
 * The options menu handler sends each item to one place: the guide, the settings screen, a rating
 * prompt, backup and restore of RaldaNo.mcb, or copying bundled assets out to storage. Restore
 * always passes through a confirmation dialog before restore() runs. Opening settings finishes
 * this activity, and the settings screen starts a fresh one when the user backs out.
 */
package com.raldano.model50;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;

import com.raldano.library.Guide;
import com.raldano.library.MCalc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Calculator extends MCalc
{	
	@Override protected void onCreate(Bundle savedInstanceState) 
	{
		// modelo is assigned before super.onCreate, so anything that reads it during the
		// superclass start-up already sees 50.
		modelo = 50;
		super.onCreate(savedInstanceState);
		// This runs on every creation, including the one started when the settings screen closes;
		// files already moved are gone from the old folder, so later runs find less to do.
		moveFiles();
	}//onCreate
	
	/**
	 * Dispatches the chosen menu item by id; an id that matches no branch does nothing.
	 */
	@Override public void menu(MenuItem item) 
	{	
		int opcion = item.getItemId();
		
		if(opcion == R.id.help1)
		{
			// help1 and help2 clear welcome before opening the guide, while help3 does not; only
			// help2 passes lasturl as true.
			welcome = false;
			Intent i = new Intent(this,Guide.class);
			i.putExtra("option", 1);
			i.putExtra("lasturl", false);
			startActivity(i);
		}
		else if(opcion == R.id.help2)
		{
			welcome = false;
			Intent i = new Intent(this,Guide.class);
			i.putExtra("option", 2);
			i.putExtra("lasturl", true);
			startActivity(i);
		}
		else if(opcion == R.id.help3)
		{
			Intent i = new Intent(this, Guide.class);			
			i.putExtra("option", 3);
			i.putExtra("lasturl", false);			
			startActivity(i);
		}
		else if(opcion == R.id.settings)
		{
			// Because && binds tighter than ||, settings are blocked when formode is 11, or when
			// formode is 10 and datastatus is above zero; in those cases the item does nothing.
			if(formode==10 && datastatus > 0 || formode==11) {}
			else
			{		
				Intent i = new Intent(this,Config3.class);
				startActivity(i);
				// The running program task is cancelled and this activity finished, because
				// Config3 starts a new Calculator when it closes; modelo is 50 after onCreate, so
				// the test turns on the task status.
				if(modelo==50 && program.getStatus() == AsyncTask.Status.RUNNING) 
					program.cancel(true);	
				finish();
			}
		}
		else if(opcion == R.id.rate)
		{		
			String Mensaje1 = ("Le gusta esta aplicacion ?\n\n");
			Mensaje1+=("Su apoyo para continuar mejorandola es importante.\n");
			Mensaje1+=("Su calificacion con 5 estrellas seria muy apreciada.\n\n");
			Mensaje1+=("Desea calificar la aplicacion ?");							
			
			String Mensaje2 = ("Do you like this app ?\n\n");												
			Mensaje2+=("Your support to continue improving it, is important.\n");
			Mensaje2+=("Your rating with 5 stars would be very appreciated.\n\n");
			Mensaje2+=("Do you want to rate the app ?");
			
			AlertDialog.Builder dialogo = dialogo("RaldaNo MC50","RaldaNo MC50",Mensaje2,Mensaje1);
			// The empty listener still closes the dialog, as AlertDialog buttons dismiss it by
			// default.
			dialogo.setNegativeButton(msgneg, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
		
				}                   
			});
			dialogo.setPositiveButton(msgpos, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.raldano.model50")));
				}                	
			});
			dialogo.show();	
		}
		else if(opcion == R.id.backups)
		{
			String[] itemsEn = {"Backup","Restore"};
			String[] itemsEs = {"Copia","Restaurar"};			
			final String[] items;
			if(lang.equals("es")) items=itemsEs;
			else items=itemsEn;
			AlertDialog.Builder dialogo = dialogo2("Backups","Copias");
			// -1 leaves no item preselected; a tap acts at once, where index 0 backs up and any
			// other index restores, and then the dialog is cancelled.
			dialogo.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					if(which==0) Backups();
					else Restores();
					dialog.cancel();
				}
            });
			dialogo.show();
		}
		else if(opcion == R.id.extract)
		{
			String[] itemsEn = {"User's Guide","Sample Programs"};
			String[] itemsEs = {"Guia de Usuario","Programas de Muestra"};			
			final String[] items;
			if(lang.equals("es")) items=itemsEs;
			else items=itemsEn;
			
			AlertDialog.Builder dialogo = dialogo2("Extract","Extraer");
			dialogo.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					if(which==0)
					{
						// The guide asset is chosen by language and written to the top of the
						// external files folder.
						if(lang.equals("es"))
						{	
							extract("Guia-MC50.html",true);
							mensaje("LA GUIA HA SIDO GUARDADA");								
						}
						else
						{
							extract("Guide-MC50.html",true);
							mensaje("THE GUIDE HAS BEEN SAVED");
						}
					}
					else 
					{
						// Fifteen sample programs go to Programs/Samples; a file that fails shows
						// its own error, but the remaining calls still run and the success message
						// still appears.
						extract("cfrc.pgm",false);
						extract("cint.pgm",false);
						extract("frac.pgm",false);
						extract("fact.pgm",false);
						extract("game.pgm",false);
						extract("gauss.pgm",false);
						extract("angle.pgm",false);
						extract("prf.pgm",false);
						extract("prg.pgm",false);
						extract("quad.pgm",false);
						extract("sum.pgm",false);
						extract("sort.pgm",false);
						extract("pvirr.pgm",false);
						extract("bases.pgm",false);
						extract("table.pgm",false);
						if(lang.equals("es"))
							mensaje("PROGRAMAS HAN SIDO GUARDADOS");
						else
							mensaje("PROGRAMS HAVE BEEN SAVED");
					}
					dialog.cancel();
				}
            });
			dialogo.show();
		}
		else if(opcion == R.id.quit)
		{
			quit(false);
		}
	}//menu	

	/**
	 * An existing RaldaNo.mcb goes through backupconfirm first. If there is none, backup runs
	 * with no prompt.
	 */
	void Backups()
	{
		final File dir = getExternalFilesDir(null);		
		File inFile = new File(dir.toString()+File.separator+"RaldaNo.mcb");			
		if(inFile.exists()) backupconfirm();	
		else backup();			
	}//Backups
	
	/**
	 * Restore reads only RaldaNo.mcb in the app's external files folder. If the file is
	 * missing, the user gets a message and nothing else happens.
	 */
	void Restores()
	{
		File dir = getExternalFilesDir(null);
		File inFile = new File(dir.toString()+File.separator+"RaldaNo.mcb");			
		if(!inFile.exists())
		{
			if(lang.equals("es"))
				mensaje("ERROR: el archivo \"RaldaNo.mcb\" no fue encontrado");
			else
				mensaje("ERROR: the file \"RaldaNo.mcb\" was not found");			
		}
		else restoreconfirm();	
	}//Restores

	/**
	 * Asks for confirmation with an HTML warning; only the positive button goes on to
	 * restoreProceed, while the negative one just closes the dialog.
	 */
	void restoreconfirm()
	{
		String Mensaje1 = ("<font color='#FF0000'>ADVERTENCIA:</font> <br><br>");
		Mensaje1+=("TODAS las formulas, variables, funciones y constantes de ");
		Mensaje1+=("usuario seran borradas automaticamente y reemplazadas.<br><br>");
		Mensaje1+=("Desea restaurar la copia de respaldo ?");								
					
		String Mensaje2 = ("<font color='#FF0000'>WARNING:</font> <br><br>");
		Mensaje2+=("ALL the user formulas, variables, functions and constants ");
		Mensaje2+=("will be automatically deleted and replaced.<br><br>");	

		// English title and text come before the Spanish ones, the same order the rate dialog
		// uses.
		AlertDialog.Builder dialogo = dialogo("Restore Backup","Restaura Copia",
			fromHtml(Mensaje2+"Do you want to restore the backup ?"),
			fromHtml(Mensaje1));
		dialogo.setNegativeButton(msgneg, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {	     
     		}                   
		});
		dialogo.setPositiveButton(msgpos, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which){
			restoreProceed();	     									  									
		}    	
		});
		dialogo.show();																	   
	}//restoreconfirm	
	
	void restoreProceed()
	{
		try
		{
			// When restore() returns false the file was rejected, and that error text is shown in
			// English only; an IOException gets its own message.
			if(restore())
			{
				if(lang.equals("es"))
					mensaje("COPIA DE RESPALDO RESTAURADA");
				else
					mensaje("BACKUP RESTORED");
			}
			else mensaje("ERROR: INVALID FILE");
		}
		catch(IOException e)
		{
			mensaje("An ERROR occurred while restoring backup");
		}
	}//restoreProceed

	/**
	 * Copies the asset of the same name to storage: root true writes straight into the external
	 * files folder, false into Programs/Samples below it. An existing file is overwritten, since
	 * FileOutputStream truncates it.
	 */
	void extract(String name,boolean root)
	{
		File dir = getExternalFilesDir(null);
		if(!root) dir = new File(dir.toString()+File.separator+"Programs"+File.separator+"Samples");		
	    // mkdirs creates Programs/Samples when it is missing; for the root folder it does nothing
	    // if the folder already exists.
	    dir.mkdirs();
	    
		try 
		{
			File file = new File(dir.toString()+File.separator+name);
			FileOutputStream fos = new FileOutputStream(file);			
			DataOutputStream dos = new DataOutputStream(fos);
			InputStream fin = getAssets().open(name);
			int size = 0;
			byte[] buffer = new byte[10000];
			while ((size = fin.read(buffer)) !=-1) dos.write(buffer,0,size);
			fin.close();
			dos.close();	
		}
		catch(IOException e)
		{
			mensaje("An ERROR occurred while extracting file: "+name);
		}		
	}//extract
	
	/**
	 * Moves .pgm and .fun files from RaldaNo/Programs on shared storage into the app's own
	 * Programs folder. Without WRITE_EXTERNAL_STORAGE nothing happens, and the next onCreate tries
	 * again.
	 */
	void moveFiles()
	{  
	  String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
	  int res = ContextCompat.checkSelfPermission(this, permission);
	  if(res == PackageManager.PERMISSION_GRANTED)
	  {
	    int fcount = 0;
	    File dir = Environment.getExternalStorageDirectory();
	    File oldDir = new File(dir.toString()+File.separator+"RaldaNo"+File.separator+"Programs");
	    // The folder is created before listing so list() has a directory to read. If it still
	    // cannot be read, list() gives null and nothing is moved.
	    oldDir.mkdirs();

	    String[] programs = oldDir.list(new FilenameFilter()
	        {
	          public boolean accept(File dir,String name)
	          {
	              // Both extensions match whatever their case, so PROG.PGM passes too; Locale.US
	              // keeps the lowercasing independent of the device language.
	              return (name.toLowerCase(Locale.US).endsWith(".pgm") || name.toLowerCase(Locale.US).endsWith(".fun"));
	          }
	        }
	    );

	    // Each file that moveFile reports as moved is counted; with three candidates, one of which
	    // already exists in the new folder, fcount ends at 2 and the message reads "2 files moved
	    // to the new location!".
	    for(int i = 0; programs != null && i < programs.length; i++)
	    {
	      if(moveFile(programs[i]))
	        ++fcount;
	    }

	    if(fcount > 0)
	      mensaje(fcount + " files moved to the new location!");
	  }
	}//moveFiles
	
	/**
	 * Copies one file from RaldaNo/Programs into Programs under the app folder, then deletes the
	 * source only when the copy succeeded. When the target name is already taken it returns false
	 * without copying, so an existing file is never overwritten and the old one stays where it is.
	 */
	boolean moveFile(String name)
	{
	  boolean ok = true;
	  File dir = Environment.getExternalStorageDirectory();
	  File appDir = getExternalFilesDir(null);
	  File oldDir = new File(dir.toString()+File.separator+"RaldaNo"+File.separator+"Programs");
	  File newDir = new File(appDir.toString()+File.separator+"Programs");
	  newDir.mkdirs();
	  
	  File infile = new File(oldDir.toString()+File.separator+name);
	  File outfile = new File(newDir.toString()+File.separator+name);
	  if(outfile.exists())
		ok = false;
	  else
	  {
        try
	    {
          FileInputStream fis = new FileInputStream(infile);
          DataInputStream in = new DataInputStream(fis);
          FileOutputStream fos = new FileOutputStream(outfile);
          DataOutputStream out = new DataOutputStream(fos);
           
          int size = 0;
          byte[] buffer = new byte[10000];
        
          try
          {
            while((size = in.read(buffer)) != -1) out.write(buffer,0,size);
              in.close();
              out.close();
              fis.close();
              fos.close();		
          }
          catch(IOException e)
          {
            mensaje("An ERROR occurred while moving file: " + name);
            ok = false;
            // The partial copy is closed and removed, so a later start can try again.
            try { in.close(); out.close(); } catch(IOException e2) {}
            outfile.delete();
          }
      	}
	    catch(FileNotFoundException e)
	    {
      	    // This is reached when either file cannot be opened; nothing was copied, so the source
      	    // is kept.
      	    mensaje("An ERROR occurred while opening file: " + name);
      	    ok = false;
		}

	    // The source is deleted only after a full copy; any failure leaves it in place for the
	    // next start.
	    if(ok)
		  infile.delete();
	  }
	    
      return ok;
	}//moveFile
	
}//class Calculator

//EOF
