package com.obtetia.android.util;

import android.os.Environment;

import java.io.File;

/**
 * Folder paths used by the app.
 */
public class _Path {

    /**
     * The folder App.makeLog writes its log file into: "log" under the app's folder on external
     * storage (where getExternalFilesDir points on a device), created if missing.
     */
    public String getPathILog() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.obtetia.android/files/log");
        if (!dir.exists())
            dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
