/*
 * Drives the app under Robolectric by turning string tokens into clicks, long-presses, menu picks
 * and typed text, while keeping its own stack of activity controllers in step with the app. start
 * builds the Calculator activity, and keys splits a string and hands each token to press. press
 * tries the showing popup menu and dialog first, then the top screen's views, and finally the
 * calculator keypad. Nearly every action ends in settle, which drains the main looper, waits on
 * the calculator's program task, and pushes started activities and pops finishing ones. The other
 * readers report what the newest calculator or the top screen shows.
 */
package com.raldano.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldano.model50.Calculator;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

/**
 * Test helper that uses the app as a person does: it presses keys by their labels, picks items in
 * the showing dialog, popup menu or catalog list, and follows the screens the app starts and
 * finishes, pausing and resuming the screen below as Android does.
 */
public class Ui {
	/**
	 * Activity stack with the bottom screen first; the last element is the screen top and press
	 * act on, and settle adds and removes entries as activities start and finish.
	 */
	public final ArrayList<ActivityController<? extends Activity>> screens=new ArrayList<ActivityController<? extends Activity>>();
	/** How long settle waits for a running program, in milliseconds. */
	public int wait=10000;

	public static Ui start() {
		Ui ui=new Ui();
		ui.screens.add(Robolectric.buildActivity(Calculator.class).setup());
		ui.settle();
		return ui;
	}

	public Activity top() {
		return screens.get(screens.size()-1).get();
	}

	/**
	 * The calculator screen: the newest one when Settings restarted it.
	 */
	public MCalc calc() {
		// Walks from the top down, so the most recently pushed MCalc is returned when more than
		// one is stacked; with none it returns null, and display, entry and status then fail with
		// a NullPointerException.
		for(int i=screens.size()-1; i>=0; i--) if(screens.get(i).get() instanceof MCalc) return (MCalc) screens.get(i).get();
		return null;
	}

	public String display() {
		return calc().pantalla.getText().toString();
	}

	public String entry() {
		return calc().pantalla2.getText().toString().trim();
	}

	public String status() {
		return calc().pantalla3.getText().toString();
	}

	/**
	 * Runs posted work and waits for a running program, then starts or closes screens until
	 * nothing changes.
	 */
	public void settle() {
		// At most 20 rounds run, because each round may start or finish screens whose setup posts
		// more work; the loop ends when a round changes nothing, or silently after the twentieth
		// round.
		for(int n=0; n<20; n++) {
			// Polls in 5 ms steps, so wait/5 steps give roughly wait milliseconds (2000 polls for
			// the default 10000); the looper is idled on each step so that work the task posts to
			// the main thread runs.
			for(int t=0; t<wait/5; t++) {
				shadowOf(Looper.getMainLooper()).idle();
				MCalc c=calc();
				// Stops waiting as soon as there is no calculator or its program task is not
				// running, so an ordinary key press costs one idle per round.
				if(c==null || c.program.getStatus()!=AsyncTask.Status.RUNNING) break;
				try {
					Thread.sleep(5);
				} catch(InterruptedException e) {}
			}
			boolean changed=false;
			for(int i=0; i<screens.size(); i++) {
				// The next started intent is consumed when read, so each intent is pushed once;
				// intents without a component are skipped.
				Intent next=shadowOf(screens.get(i).get()).getNextStartedActivity();
				if(next!=null && next.getComponent()!=null) {
					ActivityController<? extends Activity> below=screens.get(screens.size()-1);
					// Pauses the current top before the new screen is set up, as Android does; a
					// top that is already finishing is left for the removal pass below.
					if(!below.get().isFinishing()) below.pause();
					try {
						@SuppressWarnings("unchecked")
						Class<? extends Activity> cls=(Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
						// The intent is handed to the controller, so the new activity receives its
						// extras.
						screens.add(Robolectric.buildActivity(cls,next).setup());
					} catch(ClassNotFoundException e) {
						throw new RuntimeException(e);
					}
					changed=true;
				}
			}
			// Walks downward, so removing an entry does not shift the indexes still to be visited.
			for(int i=screens.size()-1; i>=0; i--) {
				ActivityController<? extends Activity> c=screens.get(i);
				if(c.get().isFinishing()) {
					boolean wasTop=(i==screens.size()-1);
					// Only the top screen is resumed and so needs pausing; lower screens were
					// already paused when they were covered.
					if(wasTop) c.pause();
					c.stop().destroy();
					screens.remove(i);
					if(wasTop && !screens.isEmpty()) screens.get(screens.size()-1).resume();
					changed=true;
				}
			}
			if(!changed) return;
		}
	}

	/**
	 * Space-separated tokens, each pressed by press.
	 */
	public Ui keys(String tokens) {
		// Runs of whitespace separate tokens, and the string is trimmed first so no empty leading
		// token reaches press.
		for(String t:tokens.trim().split("\\s+")) if(!t.isEmpty()) press(t);
		return this;
	}

	/**
	 * A token is, in this order: an item or button of the showing dialog or popup menu; BACK;
	 * MENU:id (an options menu item); TYPE:text (into the dialog's field); id=text (into a field
	 * of the screen); a row of the catalog list (LONG:row long-presses it); a button of the
	 * screen by its text; on the calculator a key by its label or text, a SHIFT key by its shift
	 * label or text, a letter through ALPHA, LONG:key, or else each character as a key.
	 */
	public void press(String t) {
		Activity top=top();
		Dialog d=ShadowDialog.getLatestDialog();
		PopupMenu p=ShadowPopupMenu.getLatestPopupMenu();
		if(p!=null && shadowOf(p).isShowing()) {
			for(int i=0; i<p.getMenu().size(); i++) {
				MenuItem item=p.getMenu().getItem(i);
				// Popup titles match by prefix, with spaces dropped from the title and underscores
				// from the token: Clear_data becomes Cleardata and matches any title that begins
				// Clear data.
				if(item.getTitle().toString().replace(" ","").startsWith(t.replace("_",""))) {
					// Dismissed first, so the popup no longer counts as showing for the tokens
					// that follow.
					p.dismiss();
					shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(item);
					settle();
					return;
				}
			}
		}
		if(d!=null && d.isShowing()) {
			// Typing goes into the first EditText found depth-first in the dialog, with
			// underscores turned into spaces, and no settle follows.
			if(t.startsWith("TYPE:")) {
				((EditText) find(d.getWindow().getDecorView(),EditText.class)).setText(t.substring(5).replace("_"," "));
				return;
			}
			if(d instanceof AlertDialog) {
				// Only list-style dialogs have items; other AlertDialogs report no list view and
				// go straight to the buttons.
				CharSequence[] items=((AlertDialog) d).getListView()==null ? null : shadowOf((AlertDialog) d).getItems();
				for(int i=0; items!=null && i<items.length; i++) {
					// Items need an exact match under the same normalizing, unlike popup titles,
					// which match by prefix.
					if(items[i].toString().replace(" ","").equals(t.replace("_",""))) {
						shadowOf((AlertDialog) d).clickOnItem(i);
						settle();
						return;
					}
				}
				for(int b:new int[]{AlertDialog.BUTTON_POSITIVE,AlertDialog.BUTTON_NEGATIVE,AlertDialog.BUTTON_NEUTRAL}) {
					// Button text is compared ignoring case, so OK, ok and Ok all press a button
					// whose text is OK.
					if(((AlertDialog) d).getButton(b)!=null && ((AlertDialog) d).getButton(b).getText().toString().equalsIgnoreCase(t)) {
						((AlertDialog) d).getButton(b).performClick();
						settle();
						return;
					}
				}
			}
		}
		// BACK is checked only after the dialog, so a dialog button whose text reads Back takes
		// the token first.
		if(t.equals("BACK")) {
			top.onBackPressed();
			settle();
			return;
		}
		if(t.startsWith("MENU:")) {
			// The part after MENU: is a resource id name looked up in the app's package; an
			// unknown name gives id 0.
			shadowOf(top).clickMenuItem(top.getResources().getIdentifier(t.substring(5),"id",top.getPackageName()));
			settle();
			return;
		}
		// Needs at least one character before the first =, so a token such as = falls through to
		// the later rules.
		if(t.contains("=") && t.indexOf("=")>0) {
			int id=top.getResources().getIdentifier(t.substring(0,t.indexOf("=")),"id",top.getPackageName());
			// Only a known id naming an EditText or a Spinner takes the token; any other id=text
			// token is handled by the later rules like ordinary text.
			if(id!=0 && top.findViewById(id) instanceof EditText) {
				((EditText) top.findViewById(id)).setText(t.substring(t.indexOf("=")+1));
				return;
			}
			if(id!=0 && top.findViewById(id) instanceof Spinner) {
				Spinner sp=top.findViewById(id);
				// Selects the entry whose text equals the value exactly; with no match the
				// selection stays unchanged.
				for(int i=0; i<sp.getCount(); i++) if(sp.getItemAtPosition(i).toString().equals(t.substring(t.indexOf("=")+1))) sp.setSelection(i);
				settle();
				return;
			}
		}
		// On screens other than the calculator, list rows are tried first, then clickable texts;
		// if neither matches, the token is an error.
		if(!(top instanceof MCalc)) {
			boolean largo=t.startsWith("LONG:");
			String row=largo ? t.substring(5) : t;
			ListView lv=(ListView) find(top.getWindow().getDecorView(),ListView.class);
			if(lv!=null) {
				Adapter a=lv.getAdapter();
				for(int i=0; i<a.getCount(); i++) {
					Object o=a.getItem(i);
					String text=(o instanceof ListViewItemDTO) ? ((ListViewItemDTO) o).getItemText() : String.valueOf(o);
					// Rows compare by their first line only, matching either that whole line with
					// underscores read as spaces or its first word, so both Data_X and Data pick a
					// row whose first line is Data X.
					String first=text.trim().split("\n")[0].trim();
					if(first.equals(row.replace("_"," ")) || first.split("\\s+")[0].equals(row)) {
						// A long press calls the listener directly with a null view and the
						// position as id, while a short press goes through performItemClick with a
						// freshly built row view.
						if(largo) lv.getOnItemLongClickListener().onItemLongClick(lv,null,i,i);
						else lv.performItemClick(a.getView(i,null,lv),i,i);
						settle();
						return;
					}
				}
			}
			// Only clickable non-editable texts or check boxes match, by exact text after
			// underscores are turned into spaces.
			View b=findText(top.getWindow().getDecorView(),t.replace("_"," "));
			if(b!=null) {
				b.performClick();
				settle();
				return;
			}
			throw new IllegalArgumentException("nothing to press for "+t+" on "+top.getClass().getSimpleName());
		}
		MCalc c=(MCalc) top;
		if(t.startsWith("LONG:")) {
			// LONG: needs a known key, because an unknown one gives index -1 and the array access
			// throws.
			c.teclas[key(MCalc.KEYTEXT,MCalc.LABEL,t.substring(5))].performLongClick();
		}
		else if(key(MCalc.KEYTEXT,MCalc.LABEL,t)>=0) click(c,key(MCalc.KEYTEXT,MCalc.LABEL,t));
		else if(key(MCalc.SHIFTTEXT,MCalc.SHIFTLABEL,t)>=0) {
			// The normal tables are searched first, so a token present in both presses the
			// unshifted key; a shift-only key is reached by pressing key 0 and then the key.
			click(c,0);
			click(c,key(MCalc.SHIFTTEXT,MCalc.SHIFTLABEL,t));
		}
		else if(t.equals("SPACE")) {
			// Key 1 is pressed first only while status.alpha is 0; once alpha is nonzero, the key
			// is pressed directly.
			if(c.status.alpha==0) click(c,1);
			click(c,37);
		}
		else if(t.length()==1 && MCalc.LETRAS.indexOf(t.charAt(0))>=10) {
			// LETRAS doubles as the key map here: a single character at index 10 or beyond counts
			// as a letter, and its index is the key number pressed.
			if(c.status.alpha==0) click(c,1);
			click(c,MCalc.LETRAS.indexOf(t.charAt(0)));
		}
		else if(t.length()>1) {
			// A multi-character token matching no key is pressed one character at a time, so 123
			// becomes 1, 2, 3; each of those settles, so the method returns without settling
			// again.
			for(char ch:t.toCharArray()) press(String.valueOf(ch));
			return;
		}
		else throw new IllegalArgumentException("no key "+t);
		settle();
	}

	static int key(String[] texts,String[] labels,String t) {
		// Checks the first 40 entries of both tables and returns the lowest matching index; an
		// empty text never matches, while labels must match exactly.
		for(int i=0; i<40; i++) if((!texts[i].isEmpty() && texts[i].equals(t)) || labels[i].equals(t)) return i;
		return -1;
	}

	void click(MCalc c,int k) {
		// Every key press settles, so a SHIFT or ALPHA prefix is fully handled before the next key
		// is pressed.
		c.teclas[k].performClick();
		settle();
	}

	static View find(View v,Class<?> cls) {
		// Searches depth-first and returns the first view of the class in child order, or null.
		if(cls.isInstance(v)) return v;
		if(v instanceof ViewGroup) {
			for(int i=0; i<((ViewGroup) v).getChildCount(); i++) {
				View r=find(((ViewGroup) v).getChildAt(i),cls);
				if(r!=null) return r;
			}
		}
		return null;
	}

	static View findText(View v,String t) {
		// EditText is excluded so typed content never matches as a button, while check boxes count
		// even when they are not clickable.
		if(v instanceof TextView && !(v instanceof EditText) && (v.isClickable() || v instanceof CheckBox) && ((TextView) v).getText().toString().equals(t)) return v;
		if(v instanceof ViewGroup) {
			for(int i=0; i<((ViewGroup) v).getChildCount(); i++) {
				View r=findText(((ViewGroup) v).getChildAt(i),t);
				if(r!=null) return r;
			}
		}
		return null;
	}

	/**
	 * What the screen shows as text: the status line, display and entry line of the calculator,
	 * or every text of another screen, and the showing dialog.
	 */
	public String screenText() {
		StringBuilder s=new StringBuilder();
		Activity top=top();
		if(top instanceof MCalc) {
			s.append("[status] ").append(status()).append('\n');
			s.append("[display]\n").append(display()).append('\n');
			s.append("[entry] ").append(entry()).append('\n');
		}
		else texts(top.getWindow().getDecorView(),s);
		// The dialog and popup sections are added only while showing, because the latest ones
		// Robolectric keeps may already be dismissed.
		Dialog d=ShadowDialog.getLatestDialog();
		if(d!=null && d.isShowing() && d instanceof AlertDialog) {
			s.append("[dialog] ").append(shadowOf((AlertDialog) d).getTitle()).append('\n');
			CharSequence m=shadowOf((AlertDialog) d).getMessage();
			if(m!=null) s.append(m).append('\n');
			CharSequence[] items=((AlertDialog) d).getListView()==null ? null : shadowOf((AlertDialog) d).getItems();
			if(items!=null) for(CharSequence i:items) s.append("  ").append(i).append('\n');
		}
		PopupMenu p=ShadowPopupMenu.getLatestPopupMenu();
		if(p!=null && shadowOf(p).isShowing()) {
			s.append("[menu]\n");
			for(int i=0; i<p.getMenu().size(); i++) s.append("  ").append(p.getMenu().getItem(i).getTitle()).append('\n');
		}
		return s.toString();
	}

	static void texts(View v,StringBuilder s) {
		// A list view is written from its adapter rows, with newlines shown as |, and its children
		// are not visited; otherwise visible non-empty texts are written and view groups are
		// walked.
		if(v instanceof ListView) {
			Adapter a=((ListView) v).getAdapter();
			for(int i=0; a!=null && i<a.getCount(); i++) {
				Object o=a.getItem(i);
				s.append("  ").append(((o instanceof ListViewItemDTO) ? ((ListViewItemDTO) o).getItemText() : String.valueOf(o)).replace("\n"," | ")).append('\n');
			}
		}
		else if(v instanceof TextView && v.getVisibility()==View.VISIBLE && ((TextView) v).getText().length()>0) s.append(((TextView) v).getText()).append('\n');
		else if(v instanceof ViewGroup) for(int i=0; i<((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i),s);
	}
}
