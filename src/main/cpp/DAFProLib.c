/*
 * DAFProLib: the native audio processing behind co.peldenex.dafprofessional.DAFNative.
 * Samples are 16-bit mono. processAudio works on a ring buffer: the chunk of `size` samples
 * starting at `offset` wraps at `length`, and its output is written at the same offsets.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

static jshort mean_volume(const jshort *ring, jint length, jint offset, jint size)
{
    long long sum = 0;
    for (jint i = 0; i < size; i++) {
        sum += abs(ring[(offset + i) % length]);
    }
    long long mean = size > 0 ? sum / size : 0;
    return (jshort) (mean > 32767 ? 32767 : mean);
}

/* Reads the chunk at a fractional position, treating the chunk as a loop. */
static double chunk_sample(const jshort *ring, jint length, jint offset, jint size, double position)
{
    position = fmod(position, size);
    if (position < 0) {
        position += size;
    }
    jint first = (jint) position;
    jint second = (first + 1) % size;
    double fraction = position - first;
    return ring[(offset + first) % length] * (1.0 - fraction)
            + ring[(offset + second) % length] * fraction;
}

/*
 * Pitch shift by `ratio` that keeps the chunk's length: two read heads run through the chunk at
 * `ratio` times the normal speed, half a chunk apart, each faded in and out so that their jumps
 * back stay silent.
 */
static double shifted_sample(const jshort *ring, jint length, jint offset, jint size, jint i, double ratio)
{
    double lag = fmod(i * (1.0 - ratio), size);
    if (lag < 0) {
        lag += size;
    }
    double fade = fabs(2.0 * lag / size - 1.0);
    return chunk_sample(ring, length, offset, size, i - lag) * (1.0 - fade)
            + chunk_sample(ring, length, offset, size, i - lag - size / 2.0) * fade;
}

JNIEXPORT jshort JNICALL
Java_co_peldenex_dafprofessional_DAFNative_calculateVolume(JNIEnv *env, jclass cls,
        jshortArray buffer, jint offset, jint numSamples, jint numChannels)
{
    jint count = numSamples * numChannels;
    jshort *samples = malloc(sizeof(jshort) * (count > 0 ? count : 1));
    (*env)->GetShortArrayRegion(env, buffer, offset, count, samples);
    jshort volume = (*env)->ExceptionCheck(env) ? 0 : mean_volume(samples, count, 0, count);
    free(samples);
    return volume;
}

JNIEXPORT jshort JNICALL
Java_co_peldenex_dafprofessional_DAFNative_processAudio(JNIEnv *env, jclass cls,
        jshortArray inputData, jshortArray outputData, jint length, jint offset, jint size,
        jint pitch, jint volumeBoost, jint gateThreshold)
{
    jshort *input = (*env)->GetShortArrayElements(env, inputData, NULL);
    jshort *output = (*env)->GetShortArrayElements(env, outputData, NULL);
    jshort volume = mean_volume(input, length, offset, size);
    int gated = gateThreshold >= 0 && volume < gateThreshold;
    double ratio = pow(2.0, pitch / 12.0);

    for (jint i = 0; i < size; i++) {
        double sample = 0;
        if (!gated) {
            sample = pitch == 0 ? input[(offset + i) % length]
                    : shifted_sample(input, length, offset, size, i, ratio);
            sample *= volumeBoost;
        }
        output[(offset + i) % length] = (jshort) (sample > 32767 ? 32767 : sample < -32768 ? -32768 : sample);
    }

    (*env)->ReleaseShortArrayElements(env, inputData, input, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, outputData, output, 0);
    return volume;
}
