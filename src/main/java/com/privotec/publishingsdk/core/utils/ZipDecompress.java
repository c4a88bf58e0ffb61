/*
 * Extracts a zip file into a folder given at construction. unzip streams each entry through
 * ZipInputStream, creates folders as needed, and reports success as a boolean, logging any
 * IOException and returning false.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress {
    private static final String TAG = ZipDecompress.class.getSimpleName();

    private final String mZipFile;
    private final String mLocation;

    public ZipDecompress(String zipFile, String location) {
        mZipFile = zipFile;
        mLocation = location;
    }

    public boolean unzip() {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(mZipFile))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(mLocation, entry.getName());
                // Canonical paths resolve names like "../x", so an entry landing outside mLocation
                // aborts the whole unzip; the added separator keeps "/data/outX" from passing as
                // inside "/data/out".
                if (!file.getCanonicalPath().startsWith(new File(mLocation).getCanonicalPath() + File.separator)) {
                    throw new IOException("entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Creates the parent folders of a file whose folder entry comes later in the
                // archive or is absent.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int read;
                    // read returns -1 at the end of the current entry, not the archive;
                    // getNextEntry then moves on.
                    while ((read = zin.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            // On failure, entries written before the error stay on disk.
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unzip: failed to unzip " + mZipFile + ". exception - " + e.getMessage());
            return false;
        }
    }
}
