/*
 * Watches the battery level and plays an alarm sound when the reported level reaches a percentage
 * the user chose. A battery-change receiver, registered in onStart, updates the level text and
 * progress bar. It starts the shared MediaPlayer mMp when the level equals mLevel. mMp is built
 * from the URI stored under "myringtone" in the activity's preferences, or from the default alarm
 * sound, and is rebuilt in onResume and after a new level is picked. Dialogs let the user pick the
 * level, choose a system alarm sound with a preview player, or choose any audio file.
 */
package com.cyvavan.batterylevel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity implements NumberPicker.OnValueChangeListener {
	private MediaPlayer mMp;
	Ringtone mRingtone;
	private Uri mUri;
	private MediaPlayer mpRing;
	private BroadcastReceiver mReceiver;
	private TextView mBatteryLevelText;
	private static TextView mAlarmLevelText;
	private ProgressBar mBatteryLevelProgress;
	/**
	 * mCurrentLevel holds the last reported battery percentage and is the lowest value the level
	 * picker offers, while mLevel is the alarm threshold.
	 */
	private static Integer mLevel, mCurrentLevel;
	boolean submitSuccess = false;
	static Dialog dialog;
	SharedPreferences formStore;
	ArrayAdapter<RingtoneObject> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.mainToolbar)));
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setIcon(R.drawable.ic_logo);

		mBatteryLevelText = findViewById(R.id.textView);
		mBatteryLevelProgress = findViewById(R.id.progressBar);
		mReceiver = new BatteryBroadcastReceiver();
		mAlarmLevelText = findViewById(R.id.textView1);
		Button addLevelBtn = findViewById(R.id.button11);
		addLevelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				levelsPicker();
			}
		});
		formStore = getPreferences(Context.MODE_PRIVATE);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("LevelValue", mLevel);
	}

	// Restore the chosen alarm level
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mLevel = savedInstanceState.getInt("LevelValue");
		mAlarmLevelText.setText(mLevel + "%");
	}

	@Override
	public void onResume() {
		super.onResume();
		stopPlaying(); // make sure there is only one instance of music
					   // playing
		String ringstr = formStore.getString("myringtone", "");
		if (!ringstr.equals("")) {
			mMp = MediaPlayer.create(this, Uri.parse(ringstr));
		} else {
			Uri alert = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM);  // get default alarm sound
			mMp = MediaPlayer.create(this, alert);
		}

	}

	@Override
	protected void onStart() {
		// Registering for battery changes delivers the current sticky broadcast at once, so the
		// level text fills in without waiting for the next change.
		this.registerReceiver(this.mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Each start resets the threshold to 100. When the activity is recreated,
		// onRestoreInstanceState runs after onStart and puts back the saved value.
		mLevel = 100;
		mAlarmLevelText.setText(mLevel + "%");
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(mReceiver);
		stopPlaying();
		stopRinging();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (mReceiver != null) {
			if (mReceiver.isOrderedBroadcast()) this.unregisterReceiver(mReceiver);
		}
		stopPlaying();
		stopRinging();
		finish();
		System.exit(0);
	}

	private void stopPlaying() {
		if (mMp != null) {
			mMp.stop();
			mMp.release();
			mMp = null;
		}
	}

	private void stopRinging() {
		if (mpRing != null) {
			mpRing.stop();
			mpRing.release();
			mpRing = null;
		}
	}

	/**
	 * Request code 1 ties this file picker to the check in onActivityResult.
	 */
	public void doResetRingtone(View view) {
		stopPlaying();

		Intent intent = new Intent();
		intent.setType("audio/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		startActivityForResult(intent, 1);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					if (data.getData() != null) {

						Uri uri = data.getData();

						// Clears every stored preference before writing, so the chosen file
						// replaces any earlier choice and is loaded by onResume the next time the
						// activity resumes.
						formStore.edit().clear().commit();
						SharedPreferences.Editor editor = formStore.edit();
						editor.putString("myringtone", uri.toString());
						editor.commit();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	public void doStop(View view) {
		if (mReceiver != null) {
			if (mReceiver.isOrderedBroadcast()) this.unregisterReceiver(mReceiver);
		}
		stopPlaying();
		stopRinging();
		finish();
		System.exit(0);

	}

	/**
	 * Rebuilds mMp the same way as onResume, so the player is ready before the receiver compares
	 * the new threshold.
	 */
	private void resetMediaPlayer() {
		stopPlaying();
		String ringstr = formStore.getString("myringtone", "");
		if (!ringstr.equals("")) {
			mMp = MediaPlayer.create(this, Uri.parse(ringstr));
		} else {
			Uri alert = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM);
			mMp = MediaPlayer.create(this, alert);
		}

	}

	public void batteryHelp(View view) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Save Battery Help");
		// The dialog cannot be cancelled, so only the OK button closes it, and its empty listener
		// just lets the default dismissal happen.
		dialogBuilder.setCancelable(false);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_help, null);
		dialogBuilder.setView(dialogView);

		TextView textview = dialogView.findViewById(R.id.textHelp);
		textview.setMovementMethod(new ScrollingMovementMethod());
		ImageView logoView = dialogView.findViewById(R.id.logo);

		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		Dialog dialog = dialogBuilder.create();
		dialog.show();
	}

	private Uri[] getRingtonesUri() {
		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(RingtoneManager.TYPE_ALARM);
		Cursor cursor = manager.getCursor();
		int rowCount = cursor.getCount();
		// Returns null when no alarm sounds are available.
		if (rowCount == 0 && !cursor.moveToFirst()) {
			return null;
		}

		Uri[] uriArray = new Uri[rowCount];

		// The cursor starts before the first row, and each moveToNext advances one row. The row
		// position indexes both the array slot and manager.getRingtoneUri.
		while (!cursor.isAfterLast() && cursor.moveToNext()) {
			int currentPosition = cursor.getPosition();
			uriArray[currentPosition] = manager.getRingtoneUri(currentPosition);



		}
		cursor.close();
		return uriArray;

	}

	public void pickRingtone(View view) {

		stopPlaying();
		final RingtoneManager manager = new RingtoneManager(this);
		manager.setType(RingtoneManager.TYPE_ALARM);
		Cursor cursor = manager.getCursor();
		int rowCount = cursor.getCount();
		// alarms and alarmsStrings are parallel arrays filled in cursor order, so a dialog item
		// index picks the same entry in both.
		final RingtoneObject[] alarms = new RingtoneObject[rowCount];
		String[] alarmsStrings = new String[rowCount];
		int i = 0;

		while (!cursor.isAfterLast() && cursor.moveToNext()) {

			alarms[i] = new RingtoneObject(manager.getRingtone(i).getTitle(this), manager.getRingtoneUri(i));

			alarmsStrings[i] = manager.getRingtone(i).getTitle(this);
			i++;

		}
		cursor.close();

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Alarms Picker");

		// Item 1 is shown as checked, so it is the choice until another item is tapped.
		int index = 1;
		// With fewer than two alarm sounds no URI is preselected, and OK saves nothing until an
		// item is tapped.
		mUri = index < rowCount ? alarms[index].uri : null;

		// Plays the selected alarm sound as a preview
		DialogInterface.OnClickListener itemClickListener =
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Stops the previous preview before starting a new one, so at most one
						// preview player mpRing is playing.
						stopRinging();
						mUri = alarms[which].uri;
						mpRing = MediaPlayer.create(MainActivity.this, mUri);
						mpRing.start();

					}
				};


		dialogBuilder.setSingleChoiceItems(alarmsStrings, index, itemClickListener);
		dialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						stopRinging();
						if (mUri == null) return;
						// Uses the checked URI as the alarm player and saves it for
						// onResume.
						mMp = MediaPlayer.create(MainActivity.this, mUri);

						SharedPreferences.Editor editor = formStore.edit();
						editor.putString("myringtone", mUri.toString());
						editor.commit();

					}
				});
		dialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						stopRinging();
					}
				});

		AlertDialog alertDialog = dialogBuilder.create();

		alertDialog.show();

	}

	public void levelsPicker() {
		stopPlaying();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Level Picker");


		View dialogView = getLayoutInflater().inflate(R.layout.dialog, null);
		dialogBuilder.setView(dialogView);
		final NumberPicker np = dialogView.findViewById(R.id.numberPicker1);

		np.setMaxValue(100);
		// The lower bound is the last reported battery level. For example, at 42% the picker
		// offers 42 to 100.
		np.setMinValue(mCurrentLevel);
		np.setWrapSelectorWheel(false);
		np.setOnValueChangedListener(this);

		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAlarmLevelText.setText(np.getValue() + "%");
				mLevel = np.getValue();
				resetMediaPlayer();
				try {

					// Unregistering and then registering again makes the system redeliver the
					// sticky battery broadcast, so the new threshold is checked at once against
					// the current level. The catch handles the IllegalArgumentException that
					// unregisterReceiver throws for a receiver that is not registered.
					if (mReceiver != null) {
						unregisterReceiver(mReceiver);
					}
					if (mReceiver != null)
						registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});

		dialogBuilder.setNegativeButton("Cancel", null);

		Dialog dialog = dialogBuilder.create();
		dialog.show();
	}

	void playRingTone(String ringtoneTitle) {
		RingtoneManager manager = new RingtoneManager(getApplicationContext());
		manager.setType(RingtoneManager.TYPE_RINGTONE);
		// Keeps an earlier Ringtone playing when later ones are fetched, so every title that
		// matches plays.
		manager.setStopPreviousRingtone(false);
		Cursor cursor = manager.getCursor();
		int count = cursor.getCount();
		for (int i = 0; i < count; i++) {
			Ringtone ringtone = manager.getRingtone(i);
			if (ringtone != null) {
				Log.d("ringtoneTitle ", ringtone.getTitle(getApplicationContext()));
				// The match ignores case, so "beep" matches a sound titled "Beep".
				if (ringtoneTitle.equalsIgnoreCase(ringtone.getTitle(getApplicationContext()))) {
					ringtone.play();
				}
			}
		}
	}

	@Override
	public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
	}

	private class BatteryBroadcastReceiver extends BroadcastReceiver {
		private static final String BATTERY_LEVEL = "level";

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.hasExtra(BATTERY_LEVEL)) {
					// The default 0 would apply only if the extra were missing, which hasExtra has
					// already ruled out.
					Integer level = intent.getIntExtra(BATTERY_LEVEL, 0);
					if (level != null) {
						mCurrentLevel = level;
						mBatteryLevelText.setText(getString(R.string.battery_level) + " " + level + "%");
						mBatteryLevelProgress.setProgress(level);
						// The alarm fires only when the reported level equals the threshold. For
						// example, a threshold of 80 plays when a broadcast reports exactly 80.
						if (level == mLevel) {
							// mMp is null after stopPlaying in levelsPicker or pickRingtone, so it
							// is rebuilt before starting. The isPlaying check keeps repeated
							// broadcasts at the same level from restarting the sound.
							if (mMp == null) resetMediaPlayer();
							if (!mMp.isPlaying()) mMp.start();
						}
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		}
	}

	private static final class RingtoneObject {

		private String name;
		private Uri uri;

		public RingtoneObject(String name, Uri uri) {
			this.name = name;
			this.uri = uri;
		}

		@Override
		public String toString() {
			// An ArrayAdapter shows items through toString, so a null name is shown as an empty
			// item.
			return name == null ? "" : name;
		}

	}




}
