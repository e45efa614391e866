// Stand-in for libpd's IoUtils: extractZipResource unpacks a zip (the app's patch) into a folder
// with java.util.zip.
package org.puredata.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class IoUtils {
    private IoUtils() {
    }

    /** Unpacks every entry under destination; existing files are replaced only if overwrite. */
    public static void extractZipResource(InputStream in, File destination, boolean overwrite)
            throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else if (overwrite || !file.exists()) {
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int n;
                        while ((n = zin.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            zin.close();
        }
    }
}
