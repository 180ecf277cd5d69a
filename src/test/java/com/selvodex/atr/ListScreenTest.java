/*
 * Exercises the file list screen on a working folder holding a.wav (1 s), b.wav (2 s) and a
 * subfolder sub with c.wav, plus the settings screen. The helpers find a row by name in the static
 * AtrActivity.mFiles, click or long-click it, and answer the dialog that follows through
 * ShadowAlertDialog. Each step idles the looper 300 ms so the list reloads before the next lookup.
 * Assertions check both the files on disk and the rows the list shows, with the folder first and
 * then the files by name.
 */
package com.selvodex.atr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;

/** The list screen's jobs on a folder of recordings, and the settings screen. */
public class ListScreenTest extends AppTest {
	AtrActivity a;
	ListView list;

	@Before
	public void setUp() throws Exception {
		// 16000 samples at 8000 Hz make b.wav two seconds and 44 + 32000 = 32044 bytes; a.wav
		// holds one second, 16044 bytes.
		wav(new File(dir, "b.wav"), 8000, 1, tone(8000, 1000, 8000, 16000));
		wav(new File(dir, "a.wav"), 8000, 1, tone(8000, 1000, 8000, 8000));
		new File(dir, "sub").mkdir();
		wav(new File(dir, "sub/c.wav"), 8000, 1, tone(8000, 1000, 8000, 8000));
		a = Robolectric.buildActivity(AtrActivity.class).setup().get();
		list = (ListView) a.findViewById(R.id.filelist);
		idle(300);
	}

	/**
	 * Names in display order; in search results they are paths below the working folder.
	 */
	String[] rows() {
		String[] r = new String[AtrActivity.mFiles.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = AtrActivity.mFiles.get(i).name;
		return r;
	}

	/**
	 * Clicks the named row through the adapter's own row view, as a tap would.
	 */
	void click(String name) {
		int i = java.util.Arrays.asList(rows()).indexOf(name);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle(300);
	}

	/**
	 * Long-clicks the named row and picks a menu entry by position, so a reordered menu changes
	 * what every caller does.
	 */
	void menuOf(String name, int item) {
		int i = java.util.Arrays.asList(rows()).indexOf(name);
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle(300);
	}

	/** Types text into the latest dialog's edit field and presses OK. */
	static void answer(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		find(d.getWindow().getDecorView(), EditText.class).setText(text);
		tap(d.getButton(DialogInterface.BUTTON_POSITIVE));
		idle(300);
	}

	/**
	 * Depth-first search for the first view of the given type under v, or null if there is none.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	/**
	 * Confirms the latest dialog and lets the list reload.
	 */
	static void ok() {
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		idle(300);
	}

	@Test
	public void listsTheFolderWithSizesAndTimes() {
		assertArrayEquals(new String[] { "sub", "a.wav", "b.wav" }, rows());
		// Row 2 is b.wav: 16000 samples at 8000 Hz show as 00:00:02, and 32044 bytes / 1024 = 31.3
		// shows as 31KB.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("00:00:02", ((android.widget.TextView) row.findViewById(R.id.fl_time)).getText().toString());
		assertEquals("31KB", ((android.widget.TextView) row.findViewById(R.id.fl_size)).getText().toString());
	}

	@Test
	public void browsesIntoASubfolderAndBack() {
		click("sub");
		// Inside a subfolder a .. row leads back up, and the title is the path below the working
		// folder.
		assertArrayEquals(new String[] { "..", "c.wav" }, rows());
		assertEquals("/sub", a.getActionBar().getTitle());
		click("..");
		assertArrayEquals(new String[] { "sub", "a.wav", "b.wav" }, rows());
		// a volume key leaves the list open, and Back ends it
		for (int code : new int[] { KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_BACK }) {
			// The check runs before each key, so the activity must still be open after the volume
			// key and only Back finishes it.
			assertFalse(a.isFinishing());
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		assertTrue(a.isFinishing());
	}

	@Test
	public void makesANewFolder() {
		// Menu item 1 asks for the new folder's name.
		shadowOf(a).clickMenuItem(1);
		answer("new");
		assertTrue(new File(dir, "new").isDirectory());
		assertTrue(java.util.Arrays.asList(rows()).contains("new"));
	}

	@Test
	public void renamesAFileKeepingItsExtension() throws Exception {
		// Entry 2 renames: the typed name gets the old .wav extension, and the list re-sorts,
		// placing renamed.wav after b.wav.
		menuOf("a.wav", 2);
		answer("renamed");
		assertTrue(new File(dir, "renamed.wav").isFile());
		assertArrayEquals(new String[] { "sub", "b.wav", "renamed.wav" }, rows());
		// with memo.wav to memo(99).wav taken the rename is refused and overwrites none
		for (int i = 0; i < 100; i++)
			wav(new File(dir, i == 0 ? "memo.wav" : "memo(" + i + ").wav"), 8000, 1, new short[i]);
		// memo(99).wav holds 99 samples, 44 + 2 * 99 = 242 bytes; that unchanged length shows
		// b.wav was not written over it.
		menuOf("b.wav", 2);
		answer("memo");
		assertTrue(new File(dir, "b.wav").isFile());
		assertEquals(44 + 2 * 99, new File(dir, "memo(99).wav").length());
	}

	@Test
	public void deletesAFileAndAFolder() {
		// Entry 4 of a file's menu deletes it after a confirm.
		menuOf("a.wav", 4);
		ok();
		assertFalse(new File(dir, "a.wav").exists());
		// The folder is emptied on disk first; entry 3 of its own menu then removes it.
		new File(dir, "sub/c.wav").delete();
		int i = java.util.Arrays.asList(rows()).indexOf("sub");
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		ok();
		assertArrayEquals(new String[] { "b.wav" }, rows());
	}

	@Test
	public void movesAFileIntoAFolder() {
		// Entry 3 starts a move: the list is then browsed to the target, and the move button drops
		// the file there.
		menuOf("a.wav", 3);
		click("sub");
		tap(a.findViewById(R.id.move_button_move));
		idle(300);
		assertTrue(new File(dir, "sub/a.wav").isFile());
		assertArrayEquals(new String[] { "..", "a.wav", "c.wav" }, rows());
	}

	@Test
	public void multiSelectDeletesTheChosenFiles() {
		// Menu item 2 starts selection, so the two clicks pick a.wav and b.wav for the delete
		// button.
		shadowOf(a).clickMenuItem(2);
		click("a.wav");
		click("b.wav");
		tap(a.findViewById(R.id.select_button_delete));
		ok();
		assertFalse(new File(dir, "a.wav").exists());
		assertFalse(new File(dir, "b.wav").exists());
		assertArrayEquals(new String[] { "sub" }, rows());
	}

	@Test
	public void searchFindsFilesInSubfolders() {
		// Menu item 3 asks for a search term; the upper-case C still matches c.wav, found one
		// folder down and listed by its relative path.
		shadowOf(a).clickMenuItem(3);
		answer("C");
		assertArrayEquals(new String[] { "sub/c.wav" }, rows());
		assertEquals("Search \"C\"", a.getActionBar().getTitle());
	}

	@Test
	public void sortBySizeThenFlipsDirection() {
		// Menu item 4 opens the sort choices; picking entry 3 twice stores 0x83 and orders by
		// size, b.wav (32044 bytes) ahead of a.wav (16044), with the folder still first.
		shadowOf(a).clickMenuItem(4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(0x83, pref.getInt("PREF_SORT_OPTION", 0));
		assertArrayEquals(new String[] { "sub", "b.wav", "a.wav" }, rows());
	}

	@Test
	public void settingsChangesAreStoredAndReadBack() throws Exception {
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		Method click = Preference.class.getDeclaredMethod("onClick");
		click.setAccessible(true);
		// Stores the checkbox's new state, read back below as false.
		click.invoke(p.findPreference("PREF_AUTO_SAVE"));
		ListPreference bg = (ListPreference) p.findPreference("PREF_BACKGROUND_IMG");
		// The change listener must accept the value; setValue then stores it, so the summary names
		// the chosen background.
		assertTrue(bg.getOnPreferenceChangeListener().onPreferenceChange(bg, "5"));
		bg.setValue("5");
		assertEquals("Current : Silver", bg.getSummary().toString());

		// The shake sensitivity goes through its SeekBar dialog.
		Preference shake = p.findPreference("PREF_SHAKE_SENSITIVITY");
		Method show = android.preference.DialogPreference.class.getDeclaredMethod("showDialog", android.os.Bundle.class);
		show.setAccessible(true);
		show.invoke(shake, (Object) null);
		AlertDialog d = (AlertDialog) ((android.preference.DialogPreference) shake).getDialog();
		// SeekBar progress 8 shows in the summary, and is stored, as 9, one above the progress.
		find(d.getWindow().getDecorView(), SeekBar.class).setProgress(8);
		tap(d.getButton(DialogInterface.BUTTON_POSITIVE));
		idle(100);
		assertEquals("Current : 9", shake.getSummary().toString());

		// Each static is first set away from its stored value, so the asserts pass only if
		// GetPreference really reads them again.
		S.gValidPreference = false;
		S.gAutoSave = true;
		S.gBackground = 0;
		S.gShakeSensitivity = 0;
		S.GetPreference(app);
		assertFalse(S.gAutoSave);
		assertEquals(5, S.gBackground);
		assertEquals(9, S.gShakeSensitivity);

		// a crash after a second load is passed on once to the handler from before the loads
		Throwable crash = new RuntimeException("crash");
		Throwable[] passed = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
		reload();
		reload();
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(crash, passed[0]);
	}

	@Test
	public void aboutAndWorkingPathDialogs() throws Exception {
		// Menu item 6 opens the about dialog, titled with the app name.
		shadowOf(a).clickMenuItem(6);
		assertEquals(app.getString(R.string.app_name),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// The working path picker browses into "sub", and OK makes it the root.
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference path = p.findPreference("PREF_WORKING_PATH");
		Method show = android.preference.DialogPreference.class.getDeclaredMethod("showDialog", android.os.Bundle.class);
		show.setAccessible(true);
		show.invoke(path, (Object) null);
		AlertDialog d = (AlertDialog) ((android.preference.DialogPreference) path).getDialog();
		// The picker opens at the current working folder, titled with its path, and lists its
		// subfolders as rows starting with a slash.
		assertEquals(dir.getPath(), shadowOf(d).getTitle().toString());
		ListView rows = d.getListView();
		int i = 0;
		while (!"/sub".equals(rows.getAdapter().getItem(i)))
			i++;
		tap(rows.getAdapter().getView(i, null, rows));
		tap(d.getButton(DialogInterface.BUTTON_POSITIVE));
		idle(100);
		// OK makes the browsed folder both the root path in S and the preference's summary.
		assertEquals(new File(dir, "sub").getPath(), S.gOrgPath);
		assertEquals(S.gOrgPath, path.getSummary().toString());
	}

	@Test
	public void everySettingsScreenOpens() throws Exception {
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		Method click = Preference.class.getDeclaredMethod("onClick");
		click.setAccessible(true);
		// Each PreferenceScreen child of the root must open as a dialog when clicked; each is
		// closed again, and there must be more than three.
		PreferenceScreen root = p.getPreferenceScreen();
		int screens = 0;
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			if (root.getPreference(i) instanceof PreferenceScreen) {
				PreferenceScreen s = (PreferenceScreen) root.getPreference(i);
				click.invoke(s);
				assertTrue(s.getDialog().isShowing());
				s.getDialog().dismiss();
				screens++;
			}
		}
		assertTrue(screens > 3);
	}
}
