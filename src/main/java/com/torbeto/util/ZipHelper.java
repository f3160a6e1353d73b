package com.torbeto.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {
    /**
     * Adds the file fileName of folder to the zip as an entry of that name; the caller closes the stream.
     */
    public static void ZipFiles(String folder, String fileName, ZipOutputStream zipOut) throws IOException {
        // Opened before putNextEntry, so a missing file throws before any entry is begun in the
        // zip.
        FileInputStream in = new FileInputStream(new File(folder, fileName));
        try {
            zipOut.putNextEntry(new ZipEntry(fileName));
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                zipOut.write(buffer, 0, len);
            }
            // Ends only this entry. The stream stays open so the caller can add more files.
            zipOut.closeEntry();
        } finally {
            in.close();
        }
    }
}
