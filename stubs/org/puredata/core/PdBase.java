// Stand-in for libpd's PdBase: the messages the app sends to the Pure Data engine are written to
// the log (tag "PdBase") instead; no audio engine runs here.
package org.puredata.core;

import android.util.Log;

import org.puredata.android.utils.PdUiDispatcher;

import java.io.File;
import java.io.IOException;

public final class PdBase {
    private static final String TAG = "PdBase";
    private static int lastHandle = 0;

    private PdBase() {
    }

    public static void setReceiver(PdUiDispatcher receiver) {
    }

    public static void addToSearchPath(String path) {
    }

    /** Returns a handle for the patch; throws IOException when the file is not there. */
    public static int openPatch(String path) throws IOException {
        if (!new File(path).isFile()) {
            throw new IOException("patch not found: " + path);
        }
        Log.d(TAG, "openPatch " + path);
        return ++lastHandle;
    }

    public static void sendBang(String recv) {
        Log.d(TAG, recv + ": bang");
    }

    public static void sendFloat(String recv, float x) {
        Log.d(TAG, recv + ": " + x);
    }

    public static void release() {
    }
}
