/*
 * Tests how the native helper code finds and loads libraries, run on the JVM under Robolectric.
 * HelloAbi should report the ABI from its native library, and give a fixed answer when that
 * library cannot be loaded. NativeLoader should send "main" to the app's files/lib folder and
 * every other name to the system's search. NativeLibraryPath.install should put a folder at the
 * front of a PathClassLoader's search path, once only, ahead of the system folders.
 */
package com.ValreRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ValreRio.HummingbirdUpdater.HelloAbi;
import com.ValreRio.SaveThePlanet.MainApplication;
import com.ValreRio.SaveThePlanet.NativeLibraryPath;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void abiComesFromTheNativeLibrary() {
        // The expected ABI comes from the host JVM: an aarch64 host expects "arm64-v8a", and any
        // other host expects "x86_64".
        String abi = System.getProperty("os.arch").equals("aarch64") ? "arm64-v8a" : "x86_64";
        assertEquals(abi, HelloAbi.getABI());
        assertEquals(abi, HelloAbi.getABIString());
    }

    @Test
    public void abiFallsBackWhenTheLibraryIsMissing() throws Exception {
        // A fresh copy of HelloAbi, in a loader that finds no helloabi where it looks.
        ClassLoader app = getClass().getClassLoader();
        // The loader defines its own copy of HelloAbi from the parent's class bytes, so that
        // copy's static initialisation runs again inside this loader. Every other class is
        // delegated to the parent.
        ClassLoader device = new ClassLoader(app) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(HelloAbi.class.getName()))
                    return super.loadClass(name, resolve);
                // The class name becomes a resource path by swapping dots for slashes, so
                // com.ValreRio.HummingbirdUpdater.HelloAbi is read from
                // com/ValreRio/HummingbirdUpdater/HelloAbi.class.
                try (InputStream in = app.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            @Override
            protected String findLibrary(String name) {
                // Every library name maps to a file in the empty temp folder (libhelloabi.so on
                // Linux). No such file exists there, so loading through this loader fails.
                return new File(tmp.getRoot(), System.mapLibraryName(name)).getPath();
            }
        };
        // Robolectric reports a 64-bit runtime.
        assertEquals("arm64-v8a", device.loadClass(HelloAbi.class.getName()).getMethod("getABI").invoke(null));
    }

    @Test
    public void mainLoadsFromTheAppsLibFolder() {
        // The test expects nativeLibPath to be the absolute files/lib path. Nothing is extracted
        // there in this test, so loading "main" must fail with an error that names
        // files/lib/libmain.so.
        File lib = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lib");
        assertEquals(lib.getAbsolutePath(), MainApplication.nativeLibPath);
        UnsatisfiedLinkError e = assertThrows(UnsatisfiedLinkError.class, () -> NativeLoader.loadLibrary("main"));
        assertTrue(e.getMessage(), e.getMessage().contains(new File(lib, "libmain.so").getPath()));
    }

    @Test
    public void otherNamesGoToSystemLoadLibrary() {
        // helloabi must be found through the system path, while a name found nowhere throws
        // UnsatisfiedLinkError.
        NativeLoader.loadLibrary("helloabi");
        assertThrows(UnsatisfiedLinkError.class, () -> NativeLoader.loadLibrary("nosuchlibrary"));
    }

    @Test
    public void installPutsTheFolderFirstOnce() throws Exception {
        // Both folders hold an empty libfoo.so with the same name, so only the search order
        // decides which one findLibrary returns.
        File a = tmp.newFolder("a"), b = tmp.newFolder("b");
        assertTrue(new File(a, "libfoo.so").createNewFile() && new File(b, "libfoo.so").createNewFile());
        // With an empty dex path, the loader starts with no folder of its own that holds
        // libfoo.so.
        PathClassLoader loader = new PathClassLoader("", null, getClass().getClassLoader());
        assertNull(loader.findLibrary("foo"));
        NativeLibraryPath.install(loader, a);
        NativeLibraryPath.install(loader, b);
        // Installing a again must neither duplicate it nor move it back to the front, so the order
        // stays a then b.
        NativeLibraryPath.install(loader, a);
        assertEquals(a.getPath() + ":" + b.getPath(), loader.getLdLibraryPath());
        assertEquals(new File(a, "libfoo.so").getPath(), loader.findLibrary("foo"));
        // The system's folders (java.library.path here) are still searched after them.
        assertNotNull(loader.findLibrary("helloabi"));
    }

    @Test
    public void installNeedsADexClassLoader() {
        // The JVM's own class loader is not a dex loader, and install is expected to fail on it
        // with NoSuchFieldException.
        assertThrows(NoSuchFieldException.class,
                () -> NativeLibraryPath.install(getClass().getClassLoader(), tmp.getRoot()));
    }
}
