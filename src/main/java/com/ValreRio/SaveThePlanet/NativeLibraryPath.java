/*
 * Makes a folder the first place a class loader looks for native libraries by editing private
 * fields of its DexPathList through reflection. The folder list is changed in place, and from API
 * 23 the search elements are rebuilt from it; the change holds only for the loader passed in.
 */
package com.ValreRio.SaveThePlanet;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeLibraryPath {
    // Puts the folder first in the native library search path of the class loader's DexPathList,
    // so that its findLibrary (and System.loadLibrary) finds the libraries there.
    // A class loader without a pathList (not a BaseDexClassLoader) throws NoSuchFieldException.
    @SuppressWarnings("unchecked")
    public static void install(ClassLoader classLoader, File folder) throws Exception {
        Object pathList = field(classLoader.getClass(), "pathList").get(classLoader);
        Class<?> pathListClass = pathList.getClass();
        Field dirsField = field(pathListClass, "nativeLibraryDirectories");
        Object dirs = dirsField.get(pathList);
        if (dirs instanceof File[]) {
            // Before API 23 the folders are an array, searched directly.
            List<File> folders = new ArrayList<>(Arrays.asList((File[]) dirs));
            // Removing first keeps the folder from appearing twice when install runs again.
            folders.remove(folder);
            folders.add(0, folder);
            dirsField.set(pathList, folders.toArray(new File[0]));
            return;
        }
        // From API 23 the list is edited in place, so the loader's own list changes without a set.
        List<File> folders = (List<File>) dirs;
        folders.remove(folder);
        folders.add(0, folder);
        // From API 23 the search goes through elements made from these folders and the system's.
        List<File> all = new ArrayList<>(folders);
        all.addAll((List<File>) field(pathListClass, "systemNativeLibraryDirectories").get(pathList));
        Object elements;
        // API 26 and later take only the folder list; older levels also take a File, passed null,
        // and a list for IOExceptions, here a fresh list that is then dropped.
        if (Build.VERSION.SDK_INT >= 26) {
            Method make = pathListClass.getDeclaredMethod("makePathElements", List.class);
            make.setAccessible(true);
            elements = make.invoke(null, all);
        } else {
            Method make = pathListClass.getDeclaredMethod("makePathElements", List.class, File.class, List.class);
            make.setAccessible(true);
            elements = make.invoke(null, all, null, new ArrayList<IOException>());
        }
        // Without new elements the edited folder list would not be searched.
        field(pathListClass, "nativeLibraryPathElements").set(pathList, elements);
    }

    // Finds a declared field in the class or one of its superclasses.
    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + cls.getName());
    }
}
