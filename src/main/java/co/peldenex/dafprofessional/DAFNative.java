/*
 * Declares two native audio routines; the DAFProLib native library is loaded when this class is
 * first initialised.
 */
package co.peldenex.dafprofessional;

@SuppressWarnings("JniMissingFunction")
class DAFNative {

	static {
		System.loadLibrary("DAFProLib");
	}

	public static native short calculateVolume(short[] buffer, int offset, int numSamples, int numChannels);
	public static native short processAudio(short[] inputData, short[] outputData, int length, int offset, int size, int pitch, int volumeBoost, int gateThreshold);

}
