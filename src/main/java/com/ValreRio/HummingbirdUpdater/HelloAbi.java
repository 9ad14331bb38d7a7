package com.ValreRio.HummingbirdUpdater;

import android.os.Build;
import android.os.Process;

import java.lang.reflect.Method;

public class HelloAbi {
    private static String cachedAbi;

    // Checks whether the runtime library resolves from a lib64 directory
    private static boolean isRuntime64Bit() {
        try {
            ClassLoader cl = HelloAbi.class.getClassLoader();
            // ClassLoader.findLibrary maps a library name to its full path.
            Method findLibraryMethod = ClassLoader.class.getDeclaredMethod("findLibrary", String.class);
            findLibraryMethod.setAccessible(true);
            String path = (String) findLibraryMethod.invoke(cl, "art");
            // A null path counts as 32-bit.
            return path != null && path.contains("lib64");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String detectAbi() {
        boolean is64Bit;
        // Process.is64Bit exists only from API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            is64Bit = Process.is64Bit();
        } else {
            is64Bit = isRuntime64Bit();
        }
        // Only these two ABI names are ever returned by this fallback.
        return is64Bit ? "arm64-v8a" : "armeabi-v7a";
    }

    public static String getABI() {
        if (cachedAbi == null) {
            try {
                System.loadLibrary("helloabi");
                // The native answer is kept for every later call; detectAbi runs when the library
                // or its method cannot be loaded.
                cachedAbi = getABIString();
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
                cachedAbi = detectAbi();
            }
        }
        return cachedAbi;
    }

    public static native String getABIString();
}
