// Stand-in for libpd's AudioParameters: suggests the common sample rate, 44100 Hz.
package org.puredata.android.io;

public final class AudioParameters {
    private AudioParameters() {
    }

    public static int suggestSampleRate() {
        return 44100;
    }
}
