// Stand-in for libpd's PdAudio: only tracks whether audio is running (between startAudio and
// stopAudio or release); no audio is recorded or played here.
package org.puredata.android.io;

import android.content.Context;

public final class PdAudio {
    private static boolean running = false;

    private PdAudio() {
    }

    public static void initAudio(int sampleRate, int inChannels, int outChannels,
                                 int ticksPerBuffer, boolean restart) {
    }

    public static void startAudio(Context context) {
        running = true;
    }

    public static void stopAudio() {
        running = false;
    }

    public static boolean isRunning() {
        return running;
    }

    public static void release() {
        running = false;
    }
}
