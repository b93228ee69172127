package co.peldenex.dafprofessional;

/**
 * Sent as the serializable "state" extra of the statechanged broadcast.
 */
public enum DAFService$State {
    SERVICE_STARTED,
    STARTED, STOPPED,
    RECORDING_STARTED,
    RECORDING_STOPPED,
    PLAYBACK_STARTED,
    PLAYBACK_STOPPED
}
