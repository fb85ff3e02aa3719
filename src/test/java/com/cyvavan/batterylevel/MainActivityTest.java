/*
 * These Robolectric tests drive MainActivity through its views and dialogs. setUp installs a fake
 * media provider serving three tones, gives ShadowMediaPlayer media info for every tone URI,
 * records each MediaPlayer as it is created, sends a battery level of 57, and only then builds the
 * activity. The tests then send battery broadcasts through battery(), click views found by their
 * label text, work the dialogs through ShadowAlertDialog, and use player() and playing() to check
 * which sound is running. expectExit catches System.exit so that the test JVM keeps running.
 */
package com.cyvavan.batterylevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * This is the sound the tests expect to hear when no tone has been stored in the preferences.
	 */
	static final Uri DEFAULT_ALARM = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
	static final String[] TITLES = {"Beep", "Chime", "Dong"};
	/**
	 * expectExit resets this to null before each check, so a status left over from an earlier test
	 * cannot satisfy its assertion.
	 */
	static Integer exitStatus;
	/**
	 * The create listener fills this list in creation order, and player() relies on that order to
	 * return the newest match.
	 */
	final List<MediaPlayer> players = new ArrayList<>();
	ActivityController<MainActivity> controller;
	MainActivity a;

	/** Test stand-in for the device's media store: the three tones, ids 1 to 3, as alarms and as ringtones. */
	public static class TestMediaStore extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The columns come from the caller's projection. For example, a query on .../media/2
			// with {_id, title} returns the single row {2, "Chime"}.
			MatrixCursor cursor = new MatrixCursor(columns);
			String id = uri.getLastPathSegment();
			// Only paths under /internal/ produce rows, so an external URI gets an empty cursor.
			for (int i = 1; i <= TITLES.length && uri.getPath().startsWith("/internal/"); i++) {
				// A last segment of "media" selects all three rows. A number selects only that id,
				// and anything else matches nothing.
				if (!id.equals("media") && !id.equals("" + i)) continue;
				Object[] row = new Object[columns.length];
				// The "_id" column gets the 1-based index, and every other column gets the tone's
				// title.
				for (int c = 0; c < columns.length; c++) row[c] = columns[c].equals("_id") ? i : TITLES[i - 1];
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static Uri tone(int id) {
		return Uri.parse("content://media/internal/audio/media/" + id);
	}

	static void battery(int level) {
		// The broadcast is sticky, so a receiver registered later still gets the last level. The
		// idle call delivers the broadcast to receivers that are already registered.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
		ShadowLooper.idleMainLooper();
	}

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(TestMediaStore.class, "media");
		for (Uri uri : new Uri[] {DEFAULT_ALARM, tone(1), tone(2), tone(3)})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The listener is set before the activity is built, so players created during its startup
		// are also recorded.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// This runs before the activity exists, and every test takes 57 as the starting level.
		battery(57);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		a = controller.get();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void click(int label) {
		ArrayList<View> found = new ArrayList<>();
		// Views are matched by their label text, and only the first match is clicked. The idle
		// call then runs any work the click posted.
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(label), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The last player made for the uri. */
	MediaPlayer player(Uri uri) {
		MediaPlayer last = null;
		for (MediaPlayer p : players)
			if (DataSource.toDataSource(a, uri).equals(shadowOf(p).getDataSource())) last = p;
		return last;
	}

	boolean playing(Uri uri) {
		return shadowOf(player(uri)).getState() == ShadowMediaPlayer.State.STARTED;
	}

	NumberPicker pickLevel(int level, int button) {
		click(R.string.set_level);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Level Picker", shadowOf(dialog).getTitle().toString());
		NumberPicker picker = dialog.findViewById(R.id.numberPicker1);
		// 80 lies inside the picker's range of 57 to 100 that the tests expect.
		picker.setValue(level);
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return picker;
	}

	void expectExit(Runnable stop) {
		exitStatus = null;
		// checkPermission allows everything else, so only exit is intercepted. Throwing there
		// records the status without ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission permission) {}
			@Override public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit");
			}
		});
		try {
			stop.run();
		} catch (RuntimeException expected) {
		} finally {
			// Clearing the manager keeps the interception from reaching later tests.
			System.setSecurityManager(null);
		}
		assertEquals(Integer.valueOf(0), exitStatus);
		assertTrue(a.isFinishing());
	}

	@Test
	public void startShowsBatteryLevelAndFollowsBroadcasts() {
		// The 57 comes from the broadcast in setUp, and the target label starts at 100%.
		assertEquals("Battery level 57%", text(R.id.textView));
		assertEquals(57, ((ProgressBar) a.findViewById(R.id.progressBar)).getProgress());
		assertEquals("100%", text(R.id.textView1));
		assertTrue(a.getSupportActionBar().isShowing());
		battery(30);
		assertEquals("Battery level 30%", text(R.id.textView));
		assertEquals(30, ((ProgressBar) a.findViewById(R.id.progressBar)).getProgress());
	}

	@Test
	public void levelPickerSpansCurrentLevelTo100AndOnlyOkSetsTheLevel() {
		// Cancelling still opens the dialog, so its range can be read, but the target must stay at
		// 100%.
		NumberPicker picker = pickLevel(80, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(57, picker.getMinValue());
		assertEquals(100, picker.getMaxValue());
		assertEquals("100%", text(R.id.textView1));
		pickLevel(80, AlertDialog.BUTTON_POSITIVE);
		assertEquals("80%", text(R.id.textView1));
	}

	@Test
	public void alarmPlaysDefaultToneOnceAtTheChosenLevel() {
		pickLevel(80, AlertDialog.BUTTON_POSITIVE);
		// A cancelled second pick must leave the target at 80.
		pickLevel(90, AlertDialog.BUTTON_NEGATIVE);
		// 79 is below the target, so nothing plays. At 80 the default alarm starts, because no
		// tone has been stored.
		battery(79);
		assertFalse(playing(DEFAULT_ALARM));
		battery(80);
		assertTrue(playing(DEFAULT_ALARM));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		battery(80);
		assertTrue(playing(DEFAULT_ALARM));
		// After one second another broadcast at 80 arrives. A position of at least 1000 shows the
		// same player kept running, since a new player would start at 0.
		assertTrue(player(DEFAULT_ALARM).getCurrentPosition() >= 1000);
	}

	@Test
	public void pickedAlarmToneIsPreviewedStoredAndPlayed() {
		click(R.string.pick_tone);
		// Pressing OK without touching the list stores tone 2.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(tone(2).toString(), a.getPreferences(Context.MODE_PRIVATE).getString("myringtone", null));
		click(R.string.pick_tone);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alarms Picker", shadowOf(dialog).getTitle().toString());
		ListView list = dialog.getListView();
		List<Object> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(list.getAdapter().getItem(i));
		assertEquals(Arrays.asList(TITLES), titles);
		// Index 2 is "Dong", id 3, and clicking it previews that tone at once.
		shadowOf(list).performItemClick(2);
		assertTrue(playing(tone(3)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(tone(3).toString(), a.getPreferences(Context.MODE_PRIVATE).getString("myringtone", null));
		// The stored tone must survive a pause and resume. Level 100 then reaches the default
		// target and plays it.
		controller.pause().resume();
		battery(100);
		assertTrue(playing(tone(3)));
	}

	@Test
	public void chosenAudioFileIsStoredAndACancelledPickKeepsIt() {
		click(R.string.choose_file);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("audio/*", pick.getType());
		Uri song = Uri.parse("content://media/external/audio/media/9");
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));
		// A cancelled result after a successful one must not overwrite the stored song.
		shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals(song.toString(), a.getPreferences(Context.MODE_PRIVATE).getString("myringtone", null));
	}

	@Test
	public void helpShowsTextAndLogo() {
		click(R.string.help);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save Battery Help", shadowOf(dialog).getTitle().toString());
		assertEquals(a.getString(R.string.help_text), ((TextView) dialog.findViewById(R.id.textHelp)).getText().toString());
		assertNotNull(((ImageView) dialog.findViewById(R.id.logo)).getDrawable());
	}

	@Test
	public void stopButtonReleasesBothPlayersAndEndsTheProcess() {
		click(R.string.pick_tone);
		// Previewing tone 1 creates a second player, so stop must release both of them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		expectExit(() -> click(R.string.stop));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(tone(1))).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(DEFAULT_ALARM)).getState());
	}

	@Test
	public void backKeyReleasesTheAlarmAndEndsTheProcess() {
		expectExit(a::onBackPressed);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(DEFAULT_ALARM)).getState());
	}

	@Test
	public void chosenLevelSurvivesRecreation() {
		pickLevel(80, AlertDialog.BUTTON_POSITIVE);
		a = controller.recreate().get();
		assertEquals("80%", text(R.id.textView1));
		// Exactly one battery receiver must remain after recreation, which means the old
		// activity's receiver is gone.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
	}

	@Test
	public void playRingTonePlaysEachMatchIgnoringCase() {
		a.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// "cHiMe" matches "Chime" only when case is ignored, so of the three tones only tone 2 may
		// be playing.
		a.playRingTone("cHiMe");
		assertTrue(playing(tone(2)));
		assertFalse(playing(tone(1)));
		assertFalse(playing(tone(3)));
	}
}
