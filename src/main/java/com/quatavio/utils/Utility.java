package com.quatavio.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Permission check for taking or choosing the profile picture.
 */
public class Utility {

    private static final int REQUEST_PERMISSIONS = 123;

    /**
     * True when the camera and (before Android 13) storage permissions are granted. Otherwise the
     * missing ones are requested from an Activity and false is returned, so the caller skips the
     * camera or gallery this time.
     */
    public static boolean checkPermission(Context context) {
        ArrayList<String> missing = new ArrayList<>();
        String[] needed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.CAMERA};
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
        return false;
    }
}
