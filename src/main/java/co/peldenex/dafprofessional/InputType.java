/*
 * Audio routes the recorder can capture from. AudioPlayer uses them to pick the stream type and
 * the boost factor.
 */
package co.peldenex.dafprofessional;

public enum InputType {
  PHONE_MIC,
  WIRED_HEADPHONES,
  BLUETOOTH
}
