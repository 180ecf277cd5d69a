/*
 * Starts the recorder's main activity under Robolectric with native graphics, pointed at a working
 * folder through shared preferences. It then prints the action bar title, each file-list row and
 * the record button label, and renders the whole window into a PNG. Permissions and preferences
 * are set before the activity is built, so they are in place when its setup runs.
 */
package com.selvodex.atr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: AtrActivity under Robolectric on the folder -Dfolder names. Prints what the list
 * screen shows and saves it as -Dpng (default atr.png). Left out of the default test run; asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String folder = new File(System.getProperty("folder", ".")).getAbsolutePath();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_WORKING_PATH", folder)
				.putString("PREF_SHOW_ADV", "1.0").commit();
		Robolectric.buildService(AudioService.class).create();
		AtrActivity a = Robolectric.buildActivity(AtrActivity.class).setup().get();
		// Runs main-looper tasks posted during setup, including delayed ones due within 600 ms,
		// before the screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		System.out.println("title: " + a.getActionBar().getTitle());
		ListView list = (ListView) a.findViewById(R.id.filelist);
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Each row is built from the adapter with no recycled view, so every item is printed,
			// not only those the ListView has on screen.
			View v = ad.getView(i, null, list);
			System.out.println("row: " + text(v, R.id.fl_name) + " | " + text(v, R.id.fl_size) + " | "
					+ text(v, R.id.fl_time) + " | " + text(v, R.id.fl_date));
		}
		System.out.println("button: " + ((Button) a.findViewById(R.id.recording_button_go)).getText());

		View root = a.getWindow().getDecorView();
		// Uses the decor view's size after setup() laid it out; a zero width or height makes
		// createBitmap throw.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File png = new File(System.getProperty("png", "atr.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);
	}

	/**
	 * Fails if the row has no view with this id or if that view is not a TextView.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
