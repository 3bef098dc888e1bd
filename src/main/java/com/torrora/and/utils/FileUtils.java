/*
 * Persists single flags into Java properties files through a lazily created, process-wide
 * FileUtils. saveFlag2Internal reads the file if it exists, sets one key and writes the whole set
 * back. Other keys survive, but the file's original formatting is not kept.
 */
package com.torrora.and.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class FileUtils {

    private static FileUtils instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static FileUtils getInstance(Context context) {
        if (instance == null) {
            instance = new FileUtils();
        }
        return instance;
    }

    /**
     * Stores key=value in dir/fileName (a properties file), keeping its other keys.
     */
    public void saveFlag2Internal(String dir, String fileName, String key, String value) {
        File folder = new File(dir);
        if (!folder.exists()) {
            // The mkdirs result is not checked. If the folder still cannot be made, opening the
            // output stream throws, and that is logged below.
            folder.mkdirs();
        }
        File file = new File(folder, fileName);
        Properties properties = new Properties();
        try {
            if (file.exists()) {
                InputStream in = new FileInputStream(file);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            }
            // An existing value for the key is replaced.
            properties.setProperty(key, value);
            OutputStream out = new FileOutputStream(file);
            try {
                properties.store(out, null);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e("gamebox", "saveFlag2Internal " + file + " error: " + e.toString());
        }
    }
}
