/*
 * Stand-in of the video service's audio device (a device): no sound is carried here.
 */
package com.opentok.android;

public class BaseAudioDevice {
    public void onPause() {
    }

    public void onResume() {
    }
}
