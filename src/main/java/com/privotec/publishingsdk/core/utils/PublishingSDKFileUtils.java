/*
 * Thin wrappers over java.io.File for listing, creating and deleting, plus a CRC32 of a stream;
 * clearDir builds on listFiles and recurses into subfolders.
 */
package com.privotec.publishingsdk.core.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class PublishingSDKFileUtils {

    // null when dir does not exist.
    public File[] listFiles(String dir) {
        return new File(dir).listFiles();
    }

    // The CRC32 of everything left in the stream.
    public long calcCRC(InputStream is) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) != -1) {
            crc.update(buffer, 0, read);
        }
        return crc.getValue();
    }

    // Keeps dir itself.
    public void clearDir(String dir) {
        File[] files = listFiles(dir);
        if (files == null) {
            return;
        }
        // Subfolders are emptied first because File.delete fails on a folder that is not empty;
        // delete results are ignored.
        for (File file : files) {
            if (file.isDirectory()) {
                clearDir(file.getAbsolutePath());
            }
            file.delete();
        }
    }

    public boolean makeDir(String dir) {
        // mkdirs also returns false when the folder already exists.
        return new File(dir).mkdirs();
    }

    public boolean removeFile(String path) {
        return new File(path).delete();
    }
}
