/*
 * Records at application start the absolute path of files/lib, where ResourceUpdater places the
 * native libraries.
 */
package com.ValreRio.SaveThePlanet;

import android.app.Application;

public class MainApplication extends Application {
    // The folder the game's native libraries are extracted and downloaded to (files/lib);
    // NativeLoader loads them from here.
    public static String nativeLibPath;

    @Override
    public void onCreate() {
        super.onCreate();
        nativeLibPath = getFilesDir().getAbsolutePath() + "/lib";
    }
}
