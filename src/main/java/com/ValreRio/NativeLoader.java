/*
 * Loads native libraries by name, with a special path for "main": it registers
 * MainApplication.nativeLibPath with the application class loader, loads libmain.so and four
 * further libraries from that directory by absolute path, then calls System.loadLibrary. Any other
 * name goes straight to System.loadLibrary.
 */
package com.ValreRio;

import com.ValreRio.SaveThePlanet.MainApplication;
import com.ValreRio.SaveThePlanet.NativeLibraryPath;

import java.io.File;

public class NativeLoader {
    // "main" registers the extracted library directory and loads the game's native libraries from it first
    public static void loadLibrary(String libName) {
        if(libName=="main"){
            try {
                File nativelibsPath = new File(MainApplication.nativeLibPath);
                NativeLibraryPath.install(MainApplication.class.getClassLoader(), nativelibsPath);
            } catch (Throwable th) { th.printStackTrace(); }
            String fileName = libName;
            // Builds the file name, so "main" becomes libmain.so.
            if (!fileName.startsWith("lib")){ fileName = "lib" + fileName; }
            if (!fileName.endsWith(".so")){ fileName = fileName + ".so"; }
            String path = MainApplication.nativeLibPath+"/";
            System.load(MainApplication.nativeLibPath+"/"+fileName);
            System.load(path +"libswappyVk.so");
            System.load(path +"libswappy.so");
            System.load(path +"libil2cpp.so");
            System.load(path +"libunity.so");
            System.loadLibrary(libName);}
        else{
            System.loadLibrary(libName);
        }
    }
}
