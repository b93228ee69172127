/*
 * Runs the audio engine outside the activity. Static helpers wrap each ServiceCommand in an intent
 * under the "command" extra and send it with startService, and onStartCommand dispatches it. The
 * AudioThread field is the only record of whether audio is running: starting creates and starts
 * one, and stopping shuts it down and clears the field. Recording, playback and settings refreshes
 * are passed on only while an engine exists. State changes go out as state-changed broadcasts, and
 * headset and Bluetooth headset receivers live from onCreate to onDestroy.
 */
package co.peldenex.dafprofessional;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

public class DAFService
extends Service {
	private AudioThread audioEngine;
	public short gain = 0;
	public boolean recording = false;
	public boolean playing = false;
	/**
	 * The same binder is returned from every onBind call.
	 */
	private final IBinder binder = new ServiceBinder(this);
	public boolean wiredHeadsetConnected = false;
	public boolean bluetoothConnected = false;
	private HeadsetReceiver headSetBroadcastReceiver;
	private BluetoothReceiver bluetoothBroadcastReceiver;

	public enum State {
		SERVICE_STARTED,
		STARTED, STOPPED,
		RECORDING_STARTED,
		RECORDING_STOPPED,
		PLAYBACK_STARTED,
		PLAYBACK_STOPPED
	}

	public static void requestServiceStart(final Context context) {
		Log.d("DAFService", "startDAFService");
		sendCommand(context, ServiceCommand.START_SERVICE);
	}

	/**
	 * The intent carries only an action, so it is an implicit, non-sticky broadcast that only
	 * receivers registered at send time get.
	 */
	public static void broadcastState(final Context context, final State state) {
		final Intent broadcastIntent = new Intent("co.peldenex.dafprocommon.dafservice.action.statechanged");
		broadcastIntent.putExtra("state", state);
		context.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts the state for a connected service; with no service nothing is sent.
	 */
	static void setState(final DAFService service, final State state) {
		if (service != null) {
			broadcastState(service, state);
		}
	}

	private static void sendCommand(final Context context, final ServiceCommand command) {
		final Intent intent = new Intent(context, DAFService.class);
		intent.putExtra("command", command);
		context.startService(intent);
	}

	/**
	 * Unlike sendCommand, also puts the isdemo flag next to the command.
	 */
	public static void startAudio(final Context context, final boolean isDemo) {
		Log.d("DAFService", "startDAF - Demo : " + isDemo);
		final Intent intent = new Intent(context, DAFService.class);
		intent.putExtra("command", ServiceCommand.START_AUDIO);
		intent.putExtra("isdemo", isDemo);
		context.startService(intent);
	}

	private void startAudioEngine(final Intent intent) {
		Crashlytics.log("DAFService : " + "startDAF");
		Log.i("DAFService", "startDAF");
		// A start while an engine exists creates no second thread.
		if (!isAudioRunning()) {
			try {
				intent.getBooleanExtra("isdemo", false);
				// If the constructor throws, audioEngine stays null and isAudioRunning keeps
				// reporting false.
				audioEngine = new AudioThread(this);
				audioEngine.start();
			} catch (final Exception exception) {
				Crashlytics.logException(exception);
				Log.e("DAFService", exception.toString());
			}
		} else {
			Crashlytics.log("DAFService : Audio already started");
			Log.e("DAFService", "Audio already started");

		}
		// Sent after both branches, including after a caught exception.
		broadcastState(this, State.STARTED);
	}

	public static void stopAudio(final Context context) {
		Log.d("DAFService", "stopDAF");
		sendCommand(context, ServiceCommand.STOP_AUDIO);
	}

	public static void restartAudio(final Context context) {
		Log.d("DAFService", "stopDAF");
		sendCommand(context, ServiceCommand.RESTART_AUDIO);
	}

	private void stopAudioEngine() {
		Crashlytics.log("DAFService : " + "stopDAF");
		Log.i("DAFService", "stopDAF");
		// When running, the field is cleared right after shutdown returns; STOPPED is broadcast
		// here only on the already-stopped path.
		if (isAudioRunning()) {
			audioEngine.shutdown();
			audioEngine = null;
		} else {
			Crashlytics.log("DAFService : Audio already stopped");
			Log.e("DAFService", "Audio already stopped");
			broadcastState(this, State.STOPPED);
		}
	}

	public static void startRecording(final Context context) {
		Log.d("DAFService", "startRecording");
		sendCommand(context, ServiceCommand.START_RECORDING);
	}

	public static void stopRecording(final Context context) {
		Log.d("DAFService", "stopRecording");
		sendCommand(context, ServiceCommand.STOP_RECORDING);
	}

	public static void startPlayback(final Context context) {
		Log.d("DAFService", "startPlayback");
		sendCommand(context, ServiceCommand.START_PLAYBACK);
	}

	public static void stopPlayback(final Context context) {
		Log.d("DAFService", "stopPlayback");
		sendCommand(context, ServiceCommand.STOP_PLAYBACK);
	}

	public static void updateSettings(final Context context) {
		Log.d("DAFService", "updateSettings");
		sendCommand(context, ServiceCommand.REFRESH_SETTINGS);
	}

	public static void demoTimeout(final Context context) {
		Log.d("DAFService", "demoTimedout");
		sendCommand(context, ServiceCommand.DEMO_TIMEOUT);
	}

	/**
	 * Running means only that an AudioThread object is held; isRecording and isPlaying are false
	 * without one.
	 */
	public boolean isAudioRunning() {
		return (audioEngine != null);
	}

	public boolean isRecording() {
		return ((audioEngine != null) && (audioEngine.isRecording()));
	}

	public boolean isPlaying() {
		return ((audioEngine != null) && (audioEngine.isPlaying()));
	}

	@Override
	public IBinder onBind(final Intent intent) {
		Crashlytics.log("DAFService : " + "onBind");
		Log.i("DAFService", "onBind");
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (!Fabric.isInitialized()) {
			Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
		}
		Crashlytics.log("DAFService : " + "onCreate");
		Log.i("DAFService", "onCreate");
		// Both receivers are registered once per service instance and unregistered in onDestroy.
		headSetBroadcastReceiver = new HeadsetReceiver(this);
		registerReceiver(headSetBroadcastReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		bluetoothBroadcastReceiver = new BluetoothReceiver(this);
		final IntentFilter bluetoothFilter = new IntentFilter("android.bluetooth.headset.action.STATE_CHANGED");
		bluetoothFilter.addAction("android.bluetooth.headset.action.FORCE_ON");
		bluetoothFilter.addAction("android.bluetooth.headset.action.FORCE_OFF");
		registerReceiver(bluetoothBroadcastReceiver, bluetoothFilter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(headSetBroadcastReceiver);
		unregisterReceiver(bluetoothBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		ServiceCommand command = ServiceCommand.START_SERVICE;
		// A null intent falls back to START_SERVICE, which no case handles, so nothing happens
		// beyond the service staying started.
		if (intent != null) {
			command  = (ServiceCommand)intent.getSerializableExtra("command");
			Log.i("DAFService", "onStartCommand " + command);
			Crashlytics.log("onStartCommand - " + command);
		}
		else
		{
			Log.i("DAFService", "onStartCommand restarted");
			Crashlytics.log("onStartCommand restarted");
		}
		switch (command) {
			case START_AUDIO:
				startAudioEngine(intent);
				break;
			case STOP_AUDIO:
				stopAudioEngine();
				break;
			// Stops, then starts, passing the restart intent to startAudioEngine as its start
			// intent.
			case RESTART_AUDIO:
				stopAudioEngine();
				startAudioEngine(intent);
				break;
			case START_RECORDING:
				// Engine commands are dropped when no engine exists.
				if (isAudioRunning()) {
					audioEngine.startRecording();
				}
				break;
			case STOP_RECORDING:
				if (isAudioRunning()) {
					audioEngine.stopRecording();
				}
				break;
			case START_PLAYBACK:
				if (isAudioRunning()) {
					audioEngine.startPlayback();
				}
				break;
			case STOP_PLAYBACK:
				if (isAudioRunning()) {
					audioEngine.stopPlayback();
				}
				break;
			case REFRESH_SETTINGS:
				if (isAudioRunning()) {
					// A settings refresh is handed to the running engine through startIo.
					audioEngine.startIo();
				}
				break;
			case DEMO_TIMEOUT:
				// Shows a toast on the application context, then stops audio the same way as
				// STOP_AUDIO.
				Toast.makeText(getApplicationContext(), "Stopping demo, please restart or consider purchasing.", Toast.LENGTH_LONG).show();
				stopAudioEngine();
				break;
			default:
				break;
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until another start intent arrives.
		return Service.START_NOT_STICKY;
	}
}
