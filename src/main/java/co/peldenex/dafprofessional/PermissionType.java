/*
 * Names the two things a microphone permission can be requested for, starting feedback or starting
 * a recording.
 */
package co.peldenex.dafprofessional;

/**
 * Permission request codes are these ordinals, so the result callback knows what to start.
 */
enum PermissionType {
    DAF_MICROPHONE,
    RECORD_MICROPHONE
}
