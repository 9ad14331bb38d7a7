/*
 * Tests the launcher's start-up decisions. On the first start it should extract only this ABI's
 * bundled libraries and the obb, record them in localResFileList.st and resVer.st, and start the
 * game without any server request. It should also accept a bundled list with spaces around
 * separators. When the check fails and files are missing, it should offer a retry dialog, and a
 * retry that gets a bad version line should fail again. Offline, with every file present, it
 * should start the game without asking the server.
 */
package com.ValreRio.SaveThePlanet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;

import com.ValreRio.HummingbirdUpdater.HelloAbi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppRun {
    @Test
    public void firstStartExtractsThisAbisDataAndStartsGame() throws Exception {
        start();
        Intent game = awaitStarted();
        controller.pause();
        assertEquals(UnityPlayerActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("from-host", game.getStringExtra("unity"));
        File lib = new File(app.getFilesDir(), "lib");
        String[] libs = lib.list();
        Arrays.sort(libs);
        // Only this ABI's two libraries land in files/lib; the other ABI's copies are not
        // extracted.
        assertEquals(Arrays.asList("libil2cpp.so", "libunity.so"), Arrays.asList(libs));
        assertEquals(asset("lib/" + HelloAbi.getABI() + "/libunity.so"), read(new File(lib, "libunity.so")));
        assertTrue(new File(app.getObbDir(), "main.1.com.ValreRio.SaveThePlanet.obb").isFile());
        String list = read(new File(app.getFilesDir(), "localResFileList.st"));
        // Three CRLF-separated lines: the two libraries and the obb.
        assertEquals(3, list.split("\r\n").length);
        // Each recorded line ends with the bundled path and the extracted file, for example
        // "…|lib/x86_64/libunity.so|<files>/lib/libunity.so".
        assertTrue(list.contains("|lib/" + HelloAbi.getABI() + "/libunity.so|" + new File(lib, "libunity.so")));
        // The value is trimmed, as the written version may carry a line break.
        assertEquals("1", read(new File(app.getFilesDir(), "resVer.st")).trim());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void bundledListMayHaveSpacesAroundSeparators() throws Exception {
        // A files.st written as "size | name | path" takes the place of the bundled one.
        File apk = serverRoot.newFile("spaced.apk");
        // Builds a minimal package whose only entry is assets/files.st, with each "|" widened to "
        // | ".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/files.st"));
            zip.write(asset("files.st").replace("|", " | ").getBytes());
        }
        // addAssetPath is hidden from the public SDK, so it is invoked by reflection.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());
        extract();
        assertEquals(asset("lib/" + HelloAbi.getABI() + "/libunity.so"), read(new File(app.getFilesDir(), "lib/libunity.so")));
    }

    @Test
    public void failedCheckWithFilesMissingOffersRetry() throws Exception {
        // Extraction done before, but the files are gone and the server does not answer.
        write(new File(app.getFilesDir(), "resVer.st"), "1".getBytes());
        // resVer.st without extraction makes the files look missing, and the stopped server makes
        // the version check fail.
        server.stop();
        start();
        AlertDialog dialog = awaitDialog(null);
        assertEquals(app.getString(R.string.update_failed_title), shadowOf(dialog).getTitle());
        // Retry runs the updater again; this time the server answers, but with no version line.
        startServer();
        serve("lastVersion.txt", "not a version");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog again = awaitDialog(dialog);
        assertNotSame(dialog, again);
        assertEquals(app.getString(R.string.update_failed_title), shadowOf(again).getTitle());
        // Only the version file is fetched on retry, since the bad version line ends the check
        // before the list is asked for.
        assertEquals(Arrays.asList("/lastVersion.txt"), server.requests);
    }

    @Test
    public void offlineWithAllFilesStartsGame() throws Exception {
        extract();
        // A null active network means no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertEquals(UnityPlayerActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(server.requests.isEmpty());
    }
}
