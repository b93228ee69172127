/*
 * Main screen of the delayed-feedback app. It ties three seek bars to delay, pitch and stream
 * volume, saves each change through Settings and asks DAFService to refresh. It drives the
 * start/stop and record/play/stop buttons by sending commands to the service. A static
 * ServiceConnector is created and bound in onResume, then unbound and cleared in onPause, and each
 * button handler first checks that it and its service are present. Service state changes arrive as
 * state-changed broadcasts while the activity is resumed. Microphone permission requests carry a
 * PermissionType ordinal, so onRequestPermissionsResult knows whether to go on starting audio or
 * recording.
 */
package co.peldenex.dafprofessional;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import co.peldenex.DAFProFree.R;
import io.fabric.sdk.android.Fabric;

public class DAFActivity
extends AppCompatActivity {
	private final SeekBar.OnSeekBarChangeListener delaySeekBarListener = new ScaledSeekListener(this);
	private final SeekBar.OnSeekBarChangeListener pitchSeekBarListener = new ProgressSeekListener(this);
	private final SeekBar.OnSeekBarChangeListener volumeSeekBarListener = new StreamVolumeListener(this);
	Button startStopButton;
	STButton recordStartButton;
	STButton recordPlayButton;
	STButton recordStopButton;
	/**
	 * Guards the register/unregister pair, because unregistering a receiver that is not registered
	 * throws IllegalArgumentException.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Created while the activity is built on the main thread, so state broadcasts registered with
	 * this handler are delivered on that thread, where the views may be touched.
	 */
	private final Handler handler = new Handler();
	private final BroadcastReceiver stateReceiver = new StateReceiver(this);
	/**
	 * Static, so it is shared by every instance of this activity. Null means no connection has
	 * been made since the last onPause, and every handler treats a non-null connector whose
	 * service is null the same way.
	 */
	private static ServiceConnector serviceConnection = null;
	private Settings settings;
	private TextView delayText;
	private TextView pitchText;
	private TextView volumeText;
	private SeekBar volumeSeekBar;

	/**
	 * Updates the label, persists the value, then sends the refresh command, so the command goes
	 * out only after the new pitch is saved.
	 */
	private void applyPitch(final int p) {
		Log.d("DAFPro", "Pitch = " + p);
		updatePitchLabel(p);
		settings.pitch = p;
		settings.save();
		DAFService.updateSettings(this);
	}

	/**
	 * Maps progress 0..20 onto pitch -10..10, matching the setMax(20) and +10 offset in bindViews;
	 * for example, progress 13 gives pitch 3 and progress 0 gives -10.
	 */
	final void onPitchProgressChanged(final int progress) {
		applyPitch(progress - 10);
	}

	private void updatePitchLabel(final int p) {
		// Chooses a label by sign: pitch 3 uses SeekBar_Pitch_Up, -4 uses SeekBar_Pitch_Down with
		// the negative number as its argument, and 0 uses SeekBar_Pitch_No_Change with no
		// argument.
		if (p > 0)
		{
			pitchText.setText(this.getString(R.string.SeekBar_Pitch_Up, p));
		}
		else if (p < 0) {
			pitchText.setText(this.getString(R.string.SeekBar_Pitch_Down, p));
		}
		else
		{
			pitchText.setText(this.getString(R.string.SeekBar_Pitch_No_Change));
		}
	}

	/**
	 * Takes the delay value itself, not the bar progress, and follows the same label, save,
	 * refresh order as applyPitch.
	 */
	final void applyDelay(final int d) {
		updateDelayLabel(d);
		settings.delay = d;
		settings.save();
		DAFService.updateSettings(this);
		Log.d("DAFPro", "Delay = " + d);
	}

	private void updateDelayLabel(final int d) {
		delayText.setText(this.getString(R.string.SeekBar_Delay, d));
	}

	/**
	 * Only changes the label and logs; it does not touch the seek bar or the audio stream.
	 */
	final void updateVolumeLabel(final int v) {
		volumeText.setText(this.getString(R.string.SeekBar_Volume, v));
		Log.d("DAFPro", "Volume = " + v);
	}

	/**
	 * Needs settings already loaded, since every label and bar position is read from it; onCreate
	 * calls this right after settings.load.
	 */
	private void bindViews() {
		startStopButton = findViewById(R.id.buttonStartStop);
		delayText = findViewById(R.id.textDelay);
		updateDelayLabel(settings.delay);
		final SeekBar delaySeekBar = findViewById(R.id.DelaySeekBar);
		// The delay bar holds delay divided by ten, so positions 0..30 span delays 0..300. Integer
		// division drops the remainder: a saved delay of 255 shows at position 25.
		delaySeekBar.setMax(30);
		delaySeekBar.setProgress(settings.delay / 10);
		// The listener is attached after setProgress, so restoring the saved position does not
		// fire a change and save it again.
		delaySeekBar.setOnSeekBarChangeListener(delaySeekBarListener);
		// Pitch Seek bar min is -10 max is 10
		pitchText = findViewById(R.id.textPitch);
		updatePitchLabel(settings.pitch);
		final SeekBar pitchSeekBar = findViewById(R.id.PitchSeekBar);
		pitchSeekBar.setMax(20);
		// Offset by 10 because SeekBar progress cannot go below 0, so pitch -10 sits at position 0
		// and pitch 0 at position 10.
		pitchSeekBar.setProgress(settings.pitch + 10);
		pitchSeekBar.setOnSeekBarChangeListener(pitchSeekBarListener);
		volumeText = findViewById(R.id.textVolume);
		volumeSeekBar = findViewById(R.id.VolumeSeekBar);
		// Unlike the other two bars, this listener is attached before initVolumeSeekBar sets the
		// progress, so that setProgress call can reach it.
		volumeSeekBar.setOnSeekBarChangeListener(volumeSeekBarListener);
		initVolumeSeekBar();
		recordStartButton = findViewById(R.id.ButtonRecordStart);
		recordPlayButton = findViewById(R.id.ButtonRecordPlay);
		recordStopButton = findViewById(R.id.ButtonRecordStop);
	}

	private void initVolumeSeekBar() {
		// Stream 6 is the Bluetooth SCO stream
		final int streamInUse;
		// The stream is chosen once, since initVolumeSeekBar is only called from bindViews; the
		// bar keeps showing the stream picked when the views were bound.
		if (BluetoothHelper.isBluetoothOn())
		{
			streamInUse = 6;
		}
		else
		{
			streamInUse = AudioManager.STREAM_MUSIC;
		}
		final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		final int v = am.getStreamVolume(streamInUse);
		updateVolumeLabel(v);
		volumeSeekBar.setProgress(v);
		volumeSeekBar.setMax(am.getStreamMaxVolume(streamInUse));
	}

	/**
	 * Sets the button text and background from isAudioRunning. When not connected it only logs and
	 * leaves the button as it was.
	 */
	final void updateStartStopButton() {
		if ((serviceConnection != null) && (serviceConnection.service != null)) {
			if (serviceConnection.service.isAudioRunning()) {
				startStopButton.setText(R.string.stop);
				startStopButton.setBackgroundResource(R.drawable.button_shape_stop);
			} else {
				startStopButton.setText(R.string.start);
				startStopButton.setBackgroundResource(R.drawable.button_shape_start);
			}
		} else {
			Crashlytics.log("DAFPro : setStartStopButtonState service not running");
			Log.i("DAFPro", "setStartStopButtonState service not running");
		}
	}

	/**
	 * Only the first call after onPause does anything: it sends the start-service command, then
	 * creates and binds a new connector. Later calls only log until onPause clears the field.
	 */
	private void connectToService() {
		if (serviceConnection == null) {
			Crashlytics.log("connectToService");
			Log.i("DAFPro", "connectToService");
			DAFService.requestServiceStart(this);
			serviceConnection = new ServiceConnector();
			serviceConnection.bind(this);
		} else {
			Crashlytics.log("connectToService : already connected");
			Log.i("DAFPro", "connectToService : already connected");
		}
	}

	private void startRecordingAudio()
	{
		// Returns quietly when not connected and leaves the record buttons unchanged.
		if ((serviceConnection == null) || (serviceConnection.service == null)) {
			return;
		}
		// Audio is started first if needed, and the start-recording command is sent after it.
		// Nothing more happens if a recording is already in progress.
		if (!serviceConnection.service.isAudioRunning()) {
			DAFService.startAudio(DAFActivity.this, true);
		}
		if (!serviceConnection.service.isRecording()) {
			// Only the stop button stays visible while recording; buttonRecordStop_OnClick brings
			// back the other two.
			recordStartButton.setVisibility(View.GONE);
			recordPlayButton.setVisibility(View.GONE);
			recordStopButton.setVisibility(View.VISIBLE);
			DAFService.startRecording(DAFActivity.this);
		}
	}

	private void showHelp() {
		Crashlytics.log("showHelp");
		Log.i("DAFPro", "showHelp");
		startActivity(new Intent(getApplicationContext(), DAFHelpActivity.class));

	}

	private void showReading() {
		Crashlytics.log("showReading");
		Log.i("DAFPro", "showReading");
		startActivity(new Intent(getApplicationContext(), DAFReadingActivity.class));

	}

	/**
	 * Starts audio if needed, then playback, with the same button swap as recording. The guard
	 * checks isRecording, so playback is not started while a recording runs.
	 */
	public void buttonRecordPlay_OnClick(View v) {
		Crashlytics.log("buttonRecordPlay_OnClick");
		Log.i("DAFPro", "buttonRecordPlay_OnClick");
		if ((serviceConnection == null) || (serviceConnection.service == null)) {
			return;
		}
		if (!serviceConnection.service.isAudioRunning()) {
			DAFService.startAudio(DAFActivity.this, true);
		}
		if (!serviceConnection.service.isRecording()) {
			recordStartButton.setVisibility(View.GONE);
			recordPlayButton.setVisibility(View.GONE);
			recordStopButton.setVisibility(View.VISIBLE);
			DAFService.startPlayback(DAFActivity.this);
		}
	}

	public void buttonRecordStart_OnClick(View v) {
		Crashlytics.log("buttonRecordStart_OnClick");
		Log.i("DAFPro", "buttonRecordStart_OnClick");
		if ((serviceConnection == null) || (serviceConnection.service == null)) {
			return;
		}
		// Runtime permission checks exist only from Build.VERSION_CODES.M; below that,
		// RECORD_AUDIO is granted at install and recording starts at once. If the permission is
		// not yet granted, recording resumes in onRequestPermissionsResult under the
		// RECORD_MICROPHONE code.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (this.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.RECORD_AUDIO}, PermissionType.RECORD_MICROPHONE.ordinal());
			} else {
				startRecordingAudio();
			}
		}
		else {
			startRecordingAudio();
		}
	}

	public void buttonRecordStop_OnClick(View v) {
		Crashlytics.log("buttonRecordStop_OnClick");
		Log.i("DAFPro", "buttonRecordStop_OnClick");
		if ((serviceConnection == null) || (serviceConnection.service == null)) {
			Crashlytics.log("buttonRecordStop_OnClick : No service");
			Log.e("DAFPro", "buttonRecordStop_OnClick : No service");
			return;
		}
		// Stops whichever is active, with recording taking priority. If neither is active, no
		// command is sent, but the buttons are still reset below.
		if (serviceConnection.service.isRecording()) {
			DAFService.stopRecording(DAFActivity.this);

		} else if (serviceConnection.service.isPlaying()) {
			DAFService.stopPlayback(DAFActivity.this);
		}

		recordStartButton.setVisibility(View.VISIBLE);
		recordPlayButton.setVisibility(View.VISIBLE);
		recordStopButton.setVisibility(View.GONE);
	}

	// The Settings activity
	void showSettings() {
		Crashlytics.log("showSettings");
		Log.i("DAFPro", "showSettings");
		startActivity(new Intent(getApplicationContext(), DAFPreferencesActivity.class));
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialises Fabric only once per process; DAFService makes the same check, so whichever
		// starts first sets it up.
		if (!Fabric.isInitialized()) {
			Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
		}
		Crashlytics.log("onCreate");
		Crashlytics.log("onCreate");
		Log.i("DAFPro", "onCreate");
		setContentView(R.layout.activity_daf);
		// Settings must exist and be loaded before bindViews, which reads delay and pitch from it.
		settings = new Settings(this);
		settings.load();
		final Tracker tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
		if (tracker != null) {
			tracker.setScreenName("DAF");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		bindViews();
	}

	// Setup the menu
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.action_bar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		Crashlytics.log("onDestroy");
		Log.i("DAFPro", "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_settings:
				showSettings();
				break;
			case R.id.action_help:
				showHelp();
				break;
			case R.id.action_reading:
				showReading();
				break;
			default:
				break;
		}
		// Returns true for every item, including ids not matched above.
		return true;
	}

	@Override
	protected void onPause() {
		Crashlytics.log("onPause");
		Log.i("DAFPro", "onPause");
		super.onPause();
		// The receiver and connection are dropped on every pause, so state broadcasts and service
		// calls are handled only while resumed; onResume rebuilds both.
		if (receiverRegistered) {
			unregisterReceiver(stateReceiver);
			receiverRegistered = false;
		}
		if (serviceConnection != null) {
			serviceConnection.unbind(this);
			// Clearing the static field lets the next connectToService create and bind a fresh
			// connector.
			serviceConnection = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {

		// Request codes are PermissionType ordinals: DAF_MICROPHONE comes from
		// startStopButton_OnClick and starts audio, and RECORD_MICROPHONE comes from
		// buttonRecordStart_OnClick and starts recording. An empty grantResults, as when the
		// request is cancelled, counts as denied.
		if (requestCode == PermissionType.DAF_MICROPHONE.ordinal()) {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.i("DAFPro", "DAF_MICROPHONE granted");
				DAFService.startAudio(DAFActivity.this, true);
			}
			else {
				Log.i("DAFPro", "DAF_MICROPHONE denied");
			}
		}
		if (requestCode == PermissionType.RECORD_MICROPHONE.ordinal()) {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.i("DAFPro", "RECORD_MICROPHONE granted");
				startRecordingAudio();
			}
			else {
				Log.i("DAFPro", "RECORD_MICROPHONE denied");
			}
		}
	}

	@Override
	protected void onRestart() {
		Crashlytics.log("onRestart");
		Log.i("DAFPro", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Crashlytics.log("onResume");
		Log.i("DAFPro", "onResume");
		settings.load();
		super.onResume();
		settings.load();
		// Builds a default Configuration only to log it; nothing else reads it.
		final Configuration testConfig = new Configuration();
		testConfig.setToDefaults();
		Log.i("Config", testConfig.toString());
		connectToService();
		if (!receiverRegistered) {
			final IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("co.peldenex.dafprocommon.dafservice.action.statechanged");
			// registerReceiver returns a matching sticky intent or null. The button is refreshed
			// here only in the non-null case; otherwise it waits for the next state broadcast.
			if (registerReceiver(stateReceiver, iFilter, null, handler) != null) {
				updateStartStopButton();
			}
			receiverRegistered = true;
		}
	}

	@Override
	protected void onStop() {
		Crashlytics.log("onStop");
		Log.i("DAFPro", "onStop");
		// Settings are written on every stop, on top of the saves made on each slider change.
		settings.save();
		super.onStop();
	}

	/**
	 * Toggles audio. connectToService runs first in case there is no connector; if the service is
	 * still unavailable, the click is reported as an exception and ignored.
	 */
	public void startStopButton_OnClick(final View v) {
		Crashlytics.log("startStopButton_OnClick");
		Log.i("DAFPro", "startStopButton_OnClick");
		connectToService();
		if ((serviceConnection == null) || (serviceConnection.service == null)) {
			Log.e("DAFPro", "DAF service not running");
			Crashlytics.logException(new Exception("DAF service not running"));
			return;
		}
		if (serviceConnection.service.isAudioRunning()) {
			DAFService.stopAudio(DAFActivity.this);
		} else {
			// Same permission pattern as recording; a later grant under DAF_MICROPHONE starts
			// audio from onRequestPermissionsResult.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (this.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
						!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.RECORD_AUDIO}, PermissionType.DAF_MICROPHONE.ordinal());
				} else {
					DAFService.startAudio(DAFActivity.this, true);
				}
			}
			else {
				DAFService.startAudio(DAFActivity.this, true);
			}

		}
	}
}
