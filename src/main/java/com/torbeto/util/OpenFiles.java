/*
 * Builds ACTION_VIEW intents that ask the system to show a local file with a viewer for its MIME
 * type. Each public method passes one fixed type to getViewIntent, and the caller must start the
 * returned intent itself.
 */
package com.torbeto.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Intents that open a local file in a viewer for its kind.
 */
public class OpenFiles {
    private static Intent getViewIntent(File file, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        return intent;
    }

    public static Intent getImageFileIntent(File file) {
        // The wildcard subtype lets any activity that views images match, whatever the file's real
        // format.
        return getViewIntent(file, "image/*");
    }

    public static Intent getHtmlFileIntent(File file) {
        return getViewIntent(file, "text/html");
    }

    public static Intent getApkFileIntent(File file) {
        return getViewIntent(file, "application/vnd.android.package-archive");
    }

    public static Intent getAudioFileIntent(File file) {
        return getViewIntent(file, "audio/*");
    }

    public static Intent getVideoFileIntent(File file) {
        return getViewIntent(file, "video/*");
    }

    public static Intent getTextFileIntent(File file) {
        return getViewIntent(file, "text/plain");
    }

    public static Intent getPdfFileIntent(File file) {
        return getViewIntent(file, "application/pdf");
    }

    public static Intent getWordFileIntent(File file) {
        return getViewIntent(file, "application/msword");
    }

    public static Intent getExcelFileIntent(File file) {
        return getViewIntent(file, "application/vnd.ms-excel");
    }

    public static Intent getPPTFileIntent(File file) {
        return getViewIntent(file, "application/vnd.ms-powerpoint");
    }
}
