/*
 * Tests the update path that follows a first extraction, through version lines served as
 * lastVersion.txt. As these tests use them, the line's "|"-split fields are: second an APK path,
 * third an APK patch path, fourth the resource version, fifth the list path. List lines read
 * "size|name|path", optionally followed by "|old name|patch path". The tests cover downloading
 * changed files, patching the obb from its bundled copy, doing nothing when up to date, the crash
 * marker forcing a check, installing a downloaded or patched APK, a forced-update dialog for files
 * the server lacks, and leaving a short download out of place.
 */
package com.ValreRio.SaveThePlanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.ValreRio.HummingbirdUpdater.HelloAbi;
import com.daimajia.numberprogressbar.NumberProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest extends AppRun {
    /**
     * The same relative path names the obb among the assets and, under res/, on the server.
     */
    private static final String OBB = "obb/main.1.com.ValreRio.SaveThePlanet.obb";
    private final String abi = HelloAbi.getABI();

    /**
     * Builds a list line that matches a bundled asset, so the launcher treats that file as
     * unchanged. A 20-character asset gives "20|name|path\n".
     */
    private String bundledLine(String name, String path) throws Exception {
        return asset(path).length() + "|" + name + "|" + path + "\n";
    }

    private File libFile(String name) {
        return new File(app.getFilesDir(), "lib/" + name);
    }

    private File obbFile() {
        return new File(app.getObbDir(), "main.1.com.ValreRio.SaveThePlanet.obb");
    }

    private void assertGameStarted() throws Exception {
        assertEquals(UnityPlayerActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void resourceUpdateDownloadsChangedFilesAndStartsGame() throws Exception {
        extract();
        // A leftover cache folder and a partial .dtmp file are planted here, and the test later
        // checks that the update removed both.
        write(new File(app.getFilesDir(), "cache/old"), new byte[1]);
        write(libFile("libunity.so.dtmp"), new byte[1]);
        // The list also names the other ABI's libunity.so, which must not be fetched.
        String other = abi.equals("x86_64") ? "arm64-v8a" : "x86_64";
        serve("lastVersion.txt", "52|||2|res/list.st");
        serve("res/lib/" + abi + "/libunity.so", "unity 2");
        serve("res/" + OBB, "obb 2");
        // "unity 2" is 7 characters and "obb 2" is 5, matching the sizes listed; the libil2cpp
        // line matches the bundled copy.
        serve("res/list.st", bundledLine("libil2cpp.so.1", "lib/" + abi + "/libil2cpp.so")
                + "7|libunity.so.2|lib/" + abi + "/libunity.so\n7|libunity.so.2|lib/" + other + "/libunity.so\n"
                + "5|main.obb.2|" + OBB + "\n");
        start();
        assertGameStarted();
        assertEquals("unity 2", read(libFile("libunity.so")));
        assertEquals("obb 2", read(obbFile()));
        assertEquals(Arrays.asList("/lastVersion.txt", "/res/list.st"), server.requests.subList(0, 2));
        // Four requests: the version file, the list, this ABI's libunity.so and the obb. Neither
        // libil2cpp nor the other ABI's library is fetched.
        assertEquals(4, server.requests.size());
        String list = read(new File(app.getFilesDir(), "localResFileList.st"));
        // Still three entries, because the other ABI's line is not kept in the local list.
        assertEquals(3, list.split("\r\n").length);
        assertTrue(list.contains("7|libunity.so.2|lib/" + abi + "/libunity.so|" + libFile("libunity.so")));
        // The new resource version comes from the version line's fourth field and is written
        // without a line break.
        assertEquals("2", read(new File(app.getFilesDir(), "resVer.st")));
        assertFalse(new File(app.getFilesDir(), "cache").exists());
        assertFalse(libFile("libunity.so.dtmp").exists());
        MainActivity activity = controller.get();
        assertEquals(app.getString(R.string.data_down_prog), ((TextView) activity.findViewById(R.id.txtInfo)).getText().toString());
        assertEquals(100, ((NumberProgressBar) activity.findViewById(R.id.numberbar1)).getProgress());
    }

    @Test
    public void patchEntryIsPatchedNotDownloaded() throws Exception {
        extract();
        String bundled = asset(OBB);
        // Copy the first 11 bytes of the bundled copy, then a 2-byte literal.
        byte[] patch = {(byte) 0x80, 0, 0, 0, 11, 2, '!', '\n'};
        write(new File(serverRoot.getRoot(), "res/" + OBB + ".dpatch"), patch);
        serve("lastVersion.txt", "52|||2|res/list.st");
        // 13 = the 11 copied bytes plus the 2-byte literal; the old name and patch path follow the
        // new file's fields.
        serve("res/list.st", "13|main.obb.2|" + OBB + "|main.obb.1|" + OBB + ".dpatch\n");
        start();
        assertGameStarted();
        assertEquals(bundled.substring(0, 11) + "!\n", read(obbFile()));
        // Patching takes the place of a whole download, so the obb itself is never requested.
        assertFalse(server.requests.contains("/res/" + OBB));
        assertEquals(app.getString(R.string.obb_patched), ((TextView) controller.get().findViewById(R.id.txtDown1)).getText().toString());
    }

    @Test
    public void nothingNewerStartsGameWithoutDownloads() throws Exception {
        extract();
        // Version 1 equals the local version, so only the version file is fetched.
        serve("lastVersion.txt", "52|||1|res/list.st");
        start();
        assertGameStarted();
        assertEquals(Arrays.asList("/lastVersion.txt"), server.requests);
    }

    @Test
    public void crashMarkerForcesTheCheckAndTheGameClearsIt() throws Exception {
        extract();
        // With this marker present, the launcher fetches the list even though the version has not
        // changed. The list matches the bundled files, so nothing is downloaded.
        File marker = new File(app.getFilesDir(), "maybeCrash1.st");
        write(marker, new byte[1]);
        serve("lastVersion.txt", "52|||1|res/list.st");
        serve("res/list.st", bundledLine("libil2cpp.so.1", "lib/" + abi + "/libil2cpp.so")
                + bundledLine("libunity.so.1", "lib/" + abi + "/libunity.so") + bundledLine("main.obb.1", OBB));
        start();
        Intent game = awaitStarted();
        assertEquals(Arrays.asList("/lastVersion.txt", "/res/list.st"), server.requests);
        // The launcher leaves the marker in place; it is gone only after the game activity is
        // created.
        assertTrue(marker.exists());
        Robolectric.buildActivity(UnityPlayerActivity.class, game).setup();
        assertFalse(marker.exists());
    }

    /**
     * A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream throws.
     */
    private static byte[] zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        byte[] data = "classes".getBytes();
        ZipEntry entry = new ZipEntry("classes.dex");
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }

    /** Awaits the install intent, checks it, answers it and returns what is started next. */
    private Intent install(byte[] expectedApk) throws Exception {
        // The first activity started is the installer's VIEW intent, whose content URI comes from
        // the app's FileProvider authority.
        Intent install = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.ValreRio.SaveThePlanet.FileProvider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File[] saved = new File(app.getFilesDir(), "apk").listFiles();
        // Exactly one APK must be saved under files/apk, holding the expected bytes.
        assertEquals(1, saved.length);
        assertArrayEquals(expectedApk, Files.readAllBytes(saved[0].toPath()));
        // Feeds RESULT_OK back as the install's result; whatever the launcher starts next is
        // returned.
        shadowOf(controller.get()).receiveResult(install, Activity.RESULT_OK, null);
        return awaitStarted();
    }

    @Test
    public void appUpdateInstallsTheApkAndRestarts() throws Exception {
        extract();
        byte[] apk = zip();
        write(new File(serverRoot.getRoot(), "app.apk"), apk);
        // The APK path is given with no patch path, so the APK is downloaded whole and then
        // installed.
        serve("lastVersion.txt", "53|app.apk||1|res/list.st");
        start();
        Intent restart = install(apk);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void appPatchIsAppliedToTheInstalledApk() throws Exception {
        extract();
        byte[] installed = zip();
        File sourceDir = new File(serverRoot.newFolder(), "base.apk");
        write(sourceDir, installed);
        // sourceDir points at a copy of the installed APK, which the patch reads from.
        app.getApplicationInfo().sourceDir = sourceDir.getPath();
        // One copy of the whole installed APK (form 0xC0: 3+5-bit offset, 4-byte length).
        write(new File(serverRoot.getRoot(), "app.dpatch"), new byte[]{(byte) 0xC0, 0, 0, 0, (byte) installed.length, (byte) (installed.length >> 8), 0, 0});
        serve("lastVersion.txt", "53|app.apk|app.dpatch|1|res/list.st");
        start();
        install(installed);
        // When the patch applies, the full APK is never downloaded.
        assertFalse(server.requests.contains("/app.apk"));
    }

    @Test
    public void fileTheServerLacksAsksForForcedUpdate() throws Exception {
        // resVer.st without extraction leaves libunity.so absent, and the server holds no res/lib
        // copy of it.
        write(new File(app.getFilesDir(), "resVer.st"), "1".getBytes());
        serve("lastVersion.txt", "52|||2|res/list.st");
        serve("res/list.st", "7|libunity.so.2|lib/" + abi + "/libunity.so\n");
        start();
        AlertDialog dialog = awaitDialog(null);
        assertEquals(app.getString(R.string.need_force_update_title), shadowOf(dialog).getTitle());
        assertFalse(libFile("libunity.so").exists());
    }

    @Test
    public void truncatedDownloadIsNotRenamedIntoPlace() throws Exception {
        extract();
        String bundled = read(libFile("libunity.so"));
        serve("lastVersion.txt", "52|||2|res/list.st");
        serve("res/lib/" + abi + "/libunity.so", "unity 2");
        // The list claims 70 bytes but the server sends 7, so the download is dropped. The bundled
        // library and version 1 stay in place, and the game still starts.
        serve("res/list.st", "70|libunity.so.2|lib/" + abi + "/libunity.so\n");
        start();
        assertGameStarted();
        assertEquals(bundled, read(libFile("libunity.so")));
        assertFalse(libFile("libunity.so.dtmp").exists());
        assertEquals("1", read(new File(app.getFilesDir(), "resVer.st")).trim());
    }
}
