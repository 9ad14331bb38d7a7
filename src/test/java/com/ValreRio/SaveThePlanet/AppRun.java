/*
 * Sets up each launcher test. Before a test it takes the Robolectric application, adds shared
 * storage, starts an UpdateServer on a fresh temp folder, points MainActivity's static versionUrl
 * at that server and clears FileProvider's root cache; after the test it stops the server.
 * Subclasses call start(), then poll with awaitStarted or awaitDialog. Both idle the main looper
 * and sleep 10 ms between tries so work off the main thread can progress. The static file helpers
 * prepare and compare files: serve writes under the served folder, and asset reads what the app
 * bundles.
 */
package com.ValreRio.SaveThePlanet;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.ValreRio.host.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts the launcher as the app joins it, against the update server stand-in on a temp folder. */
public abstract class AppRun {
    /**
     * A new folder for every test, so files written with serve() never carry over into the next
     * test.
     */
    @Rule
    public TemporaryFolder serverRoot = new TemporaryFolder();
    protected UpdateServer server;
    protected Application app;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Adds shared storage, which is where getObbDir puts the obb folder the launcher writes
        // to.
        ShadowEnvironment.addExternalDir("sdcard");
        server = new UpdateServer(serverRoot.getRoot());
        // versionUrl is a private static field, so it is set by reflection with a null receiver.
        // Each test's server gives it a fresh URL.
        Field versionUrl = MainActivity.class.getDeclaredField("versionUrl");
        versionUrl.setAccessible(true);
        versionUrl.set(null, server.url("lastVersion.txt"));
        // FileProvider keeps the roots it read in a static cache, and each test has other folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected ActivityController<MainActivity> start() {
        // setup() runs create, start and resume. The "unity" extra lets tests check that the
        // launcher passes it on to the game, and the controller is kept so tests can reach the
        // activity.
        return controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("unity", "from-host")).setup();
    }

    /** Idles the main looper until the app starts an activity, and returns its intent. */
    protected Intent awaitStarted() throws InterruptedException {
        // Up to 1000 tries 10 ms apart, so about ten seconds plus idling time, before the test
        // fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so the next call sees only
            // activities started after this one.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null)
                return started;
            Thread.sleep(10);
        }
        throw new AssertionError("no activity started");
    }

    /** Idles the main looper until a dialog other than the given one shows. */
    protected AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Requiring isShowing and a dialog other than previous keeps a dismissed dialog, or
            // the one already handled, from counting.
            if (dialog != null && dialog != previous && dialog.isShowing())
                return dialog;
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog shown");
    }

    /** The first start: extracts the bundled data and starts the game. */
    protected void extract() throws InterruptedException {
        start();
        assertNotNull(awaitStarted());
    }

    protected static void write(File file, byte[] data) throws Exception {
        // Creates parent folders, so nested paths such as res/lib/x86_64/libunity.so can be
        // written straight away.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    protected void serve(String path, String text) throws Exception {
        // The path is relative to the served folder: serve("res/list.st", …) is what the server
        // answers for /res/list.st.
        write(new File(serverRoot.getRoot(), path), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected String asset(String path) throws Exception {
        // Reads a bundled asset as UTF-8 text, so it can be compared with an extracted file
        // through read().
        return new String(app.getAssets().open(path).readAllBytes(), StandardCharsets.UTF_8);
    }
}
