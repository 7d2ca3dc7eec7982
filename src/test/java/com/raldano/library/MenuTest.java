/*
 * Covers the main menu. Help entries open the guide at anchors, settings restart the screen, and a
 * backup can be restored while a bad file is refused. Extraction writes the guide and samples,
 * quitting works with and without a prompt, and programs move once from an old external folder.
 */
package com.raldano.library;

import static com.raldano.library.MainScreenTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;

import com.raldano.model50.Config3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void helpEntriesOpenTheGuideAtTheirAnchors() {
		Ui ui=Ui.start();
		// welcome is true on a first start and false once the help pages were shown; pausing
		// writes it to the Status preferences.
		assertTrue(ui.calc().welcome);
		String[] urls={"Guide-MC50.html","Guide-MC50.html#index2","Guide-MC50.html#whatsnew"};
		for(int i=0; i<3; i++) {
			ui.keys("MENU:help"+(i+1));
			assertTrue(ui.top() instanceof Guide);
			assertEquals("file:///android_asset/"+urls[i],shadowOf((WebView) ui.top().findViewById(R.id.webView1)).getLastLoadedUrl());
			ui.keys("BACK");
		}
		assertFalse(ui.calc().welcome);
		ui.screens.get(0).pause();
		assertFalse(ui.calc().getSharedPreferences("Status",0).getBoolean("welcome",true));
	}

	@Test
	public void settingsTakeEffectOnTheRestartedScreen() {
		Ui ui=Ui.start();
		MCalc before=ui.calc();
		ui.keys("MENU:settings");
		assertTrue(ui.top() instanceof Config3);
		ui.keys("Black_screen BACK");
		// Leaving settings yields a new MCalc instance whose display text uses the cyan colour
		// chosen by Black_screen.
		assertTrue(ui.calc()!=before);
		assertEquals(ContextCompat.getColor(before,R.color.letrascyan),ui.calc().pantalla.getCurrentTextColor());
	}

	@Test
	public void backupThenRestore() {
		Ui ui=Ui.start().keys("5 » r ENTER 2 * x » @ d b ENTER x + 1 » f ( x ) ENTER 3 » k # ENTER MENU:backups Backup");
		// The second Backup is cancelled, so Restore brings back r=5, f(x)=x+1 and k#=3, giving
		// 5+2+3 = 10. @db = 2·x with x=4 gives 8. q was only set after the backup, so it ends up
		// undefined.
		ui.keys("7 » r ENTER 9 » q ENTER x » f ( x ) ENTER MENU:backups Backup Cancel MENU:backups Restore OK");
		assertEquals("BACKUP RESTORED",ShadowToast.getTextOfLatestToast());
		ui.keys("r + f ( 1 ) + k # ENTER");
		assertEquals("10",last(ui));
		ui.keys("4 » x ENTER @ d b ENTER");
		assertEquals("8",last(ui));
		ui.keys("q ENTER");
		assertEquals("ERROR: Undefined variable",last(ui));
	}

	@Test
	public void fileWithAWrongTagIsRefused() throws Exception {
		Ui ui=Ui.start().keys("5 » r ENTER");
		// Writes tag and value strings in DataOutputStream UTF form. The second tag is not one
		// that restore accepts, and r must still read 5 afterwards.
		DataOutputStream dos=new DataOutputStream(new FileOutputStream(new File(ui.calc().getExternalFilesDir(null),"RaldaNo.mcb")));
		dos.writeUTF("VRRa");
		dos.writeUTF("1");
		dos.writeUTF("XXXb");
		dos.writeUTF("2");
		dos.close();
		ui.keys("MENU:backups Restore OK");
		assertEquals("ERROR: INVALID FILE",ShadowToast.getTextOfLatestToast());
		ui.keys("AC r ENTER");
		assertEquals("5",last(ui));
	}

	@Test
	public void extractWritesTheGuideAndTheSamples() {
		Ui ui=Ui.start().keys("MENU:extract User's_Guide MENU:extract Sample_Programs");
		File dir=ui.calc().getExternalFilesDir(null);
		assertTrue(new File(dir,"Guide-MC50.html").length()>1000);
		assertEquals(15,new File(dir,"Programs/Samples").list().length);
		ui.keys("PRGM Programs BACK [Sample_Programs] fact 5 ENTER");
		assertEquals("120",last(ui));
	}

	@Test
	public void quitWithAndWithoutConfirmation() {
		Ui ui=Ui.start();
		// Under the default Config a back press finishes at once. With confirmpoff true, quitting
		// waits for OK, after which no screen remains.
		ui.calc().onBackPressed();
		assertTrue(ui.calc().isFinishing());
		RuntimeEnvironment.getApplication().getSharedPreferences("Config",Context.MODE_PRIVATE).edit().putBoolean("confirmpoff",true).commit();
		ui=Ui.start().keys("MENU:quit");
		assertFalse(ui.calc().isFinishing());
		ui.keys("OK");
		assertTrue(ui.screens.isEmpty());
	}

	@Test
	public void oldProgramsAreMovedOnce() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File old=new File(Environment.getExternalStorageDirectory(),"RaldaNo/Programs");
		old.mkdirs();
		new FileOutputStream(new File(old,"old.pgm")).close();
		Ui ui=Ui.start();
		// One file is placed in the old folder with write permission granted. The first start
		// moves it and reports 1 file; the second finds nothing and shows no toast.
		assertEquals("1 files moved to the new location!",ShadowToast.getTextOfLatestToast());
		assertTrue(new File(ui.calc().getExternalFilesDir(null),"Programs/old.pgm").exists());
		assertFalse(new File(old,"old.pgm").exists());
		ShadowToast.reset();
		Ui.start();
		assertFalse(ShadowToast.showedToast("1 files moved to the new location!"));
		old.delete();
		old.getParentFile().delete();
		// The old folder is replaced by a plain file, and a start must still complete.
		new FileOutputStream(old.getParentFile()).close();
		assertTrue(Ui.start().calc()!=null);
	}
}
