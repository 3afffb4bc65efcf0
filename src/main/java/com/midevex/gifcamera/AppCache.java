package com.midevex.gifcamera;

import java.util.ArrayList;

/**
 * Lists shared between screens: installed packages and the promoted apps read by MainScreen.
 */
public class AppCache {
    /**
     * These are static, so their contents last as long as the process and every screen sees the
     * same lists.
     */
    public static ArrayList<String> installedApps = new ArrayList<String>();
    public static ArrayList<AppInfo> recommendedApps = new ArrayList<AppInfo>();
    public static ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
    public static String scannedPath;
}
