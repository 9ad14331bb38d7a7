/*
 * Runs one update pass on HttpTask threads: checkUpdate fetches the version line, update may first
 * replace the APK through updateApp, and updateResources then compares the server's resource list
 * with files/localResFileList.st and the disk. Changed files go to downloadAll, which runs at most
 * four Download callbacks at once, each writing to a .dtmp or .dpatch beside its target and moving
 * it into place only after the bytes are complete. resVer.st and the local list are rewritten only
 * after every file succeeded, so a failed run is compared again next time. get and fetch turn
 * HttpTask callbacks into blocking calls with a CountDownLatch.
 */
package com.ValreRio.HummingbirdUpdater;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks the update server for a newer app or newer data files and brings them in: a whole file or a
 * .dpatch applied to the local copy, up to four at once. Every request runs on HttpTask's threads,
 * and the listener is called on them too.
 */
public class ResourceUpdater {
    /**
     * Told of one run's outcome: onReady once there is something to fetch (for a newer app and
     * again for changed resources, so it may come twice), onNoUpdate when the resources already
     * match, onError for version, list and parse failures; download, patch and install failures go
     * to UpdaterListener.onError instead.
     */
    public interface UpdateCallback {
        void onError(UpdaterListener.ErrorType type);

        void onReady();

        void onNoUpdate();
    }

    /** A line of files/localResFileList.st: the size, name, listed path and local path. */
    public static class LocalResFile {
        public int size;
        public String name;
        public String path;
        public String localPath;
    }

    /** A line of the server's resource list, "size|name|path" or "size|name|path|baseName|patch". */
    private static class RemoteFile {
        int size;
        String name;
        String path;
        /**
         * The name of the local file the patch was made from; it and patch are set only from
         * five-field lines.
         */
        String baseName;
        String patch;
        String localPath;
    }

    /**
     * The number of downloads that may run at once; slots 0 to 3 are also passed to the listener
     * with every progress call of that download.
     */
    private static final int SLOTS = 4;
    private final Context context;
    private final int appVersion;
    private final String versionUrl;
    private final UpdaterListener listener;
    /**
     * Set on an HttpTask thread after a complete resource run and read from any thread through
     * isUpdated, hence volatile.
     */
    private volatile boolean updated = false;

    public ResourceUpdater(Context context, int appVersion, String versionUrl, UpdaterListener listener) {
        this.context = context;
        this.appVersion = appVersion;
        this.versionUrl = versionUrl;
        this.listener = listener;
    }

    public boolean isUpdated() {
        return updated;
    }

    /** Returns at once; the version file is read, and the update run, on HttpTask's threads. */
    public void checkUpdate(final boolean force, final UpdateCallback cb) {
        // The callback runs update on the HttpTask thread, which then blocks there in get and
        // fetch until each later request ends.
        new HttpTask("GET", versionUrl, null, new TextRequest() {
            @Override
            void done(String body) {
                if (body == null)
                    cb.onError(UpdaterListener.ErrorType.NETWORK_ERROR);
                else
                    update(body, force, cb);
            }
        }).start();
    }

    // The version file is one line "appVersion|apk|apkPatch|resVersion|resList"; the paths are
    // relative to the version file's URL.
    private void update(String versionLine, boolean force, UpdateCallback cb) {
        // The -1 limit keeps empty fields, so "9|a.apk||4|r.lst" gives an empty fields[2] and so a
        // full APK download, and a line ending in "|" still has a fields[4].
        String[] fields = versionLine.trim().split("\\|", -1);
        int newAppVersion;
        int resVersion;
        String resList;
        // Fewer than five fields throw ArrayIndexOutOfBoundsException and a non-number throws
        // NumberFormatException; both end the run with BAD_RESPONSE, and they also guarantee
        // fields[1] and fields[2] exist below.
        try {
            newAppVersion = Integer.parseInt(fields[0].trim());
            resVersion = Integer.parseInt(fields[3].trim());
            resList = fields[4].trim();
        } catch (Exception e) {
            cb.onError(UpdaterListener.ErrorType.BAD_RESPONSE);
            return;
        }
        // The app comes first; when updateApp returns false the resources are not checked in this
        // run.
        if (newAppVersion > appVersion) {
            cb.onReady();
            listener.onProgress(UpdaterListener.ProgressState.APP_UPDATING, 0, 0, 0, 0);
            String apkPatch = fields[2].trim();
            if (!updateApp(newAppVersion, resolve(versionUrl, fields[1].trim()),
                    apkPatch.length() > 0 ? resolve(versionUrl, apkPatch) : null))
                return;
        }
        // readResVersion gives 0 when resVer.st is absent, so a first run with any positive
        // resVersion compares; force compares anyway, yet only changed files are fetched.
        if (resVersion > readResVersion() || force)
            updateResources(resolve(versionUrl, resList), resVersion, cb);
        else
            cb.onNoUpdate();
    }

    private File apkDir() {
        return new File(context.getFilesDir(), "apk");
    }

    /** Returns true when the resources are to be checked next, false when this run ends. */
    private boolean updateApp(int newAppVersion, String apkUrl, String patchUrl) {
        // Named by the new app version inside files/apk, the folder cleanOldApks empties.
        File apk = new File(apkDir(), "update-" + newAppVersion + ".apk");
        if (patchUrl != null) {
            File patch = new File(apkDir(), "update-" + newAppVersion + ".dpatch");
            // Size -1 because the patch length is not listed, so Download takes the
            // Content-Length.
            if (!fetch(patchUrl, patch, -1, UpdaterListener.ProgressState.DOWN_PATCH_PROGRESS)) {
                listener.onProgress(UpdaterListener.ProgressState.DOWN_PATCH_FAILED, 0, 0, 0, 0);
                listener.onError(UpdaterListener.ErrorType.DOWNLOAD_PATCH_FAILED);
                return false;
            }
            // Builds the new APK from the installed one at sourceDir and the downloaded delta; a
            // negative return marks a failure.
            int length = PatchApplier.applyPatchFromFile(context.getApplicationInfo().sourceDir,
                    readFile(patch), apk.getPath());
            // The .dpatch is removed whether or not it applied.
            patch.delete();
            if (length < 0) {
                listener.onError(UpdaterListener.ErrorType.BAD_PATCH);
                return false;
            }
        } else if (!fetch(apkUrl, apk, -1, UpdaterListener.ProgressState.DOWN_APK_PROGRESS)) {
            listener.onProgress(UpdaterListener.ProgressState.APP_UPDATE_FAILED, 0, 0, 0, 0);
            listener.onError(UpdaterListener.ErrorType.DOWNLOAD_NEW_APK_FAILED);
            return false;
        }
        // Both the patched and the downloaded APK must read as a whole archive before the
        // installer is asked.
        if (!isWholeZip(apk.getPath())) {
            listener.onError(UpdaterListener.ErrorType.BAD_APK);
            return false;
        }
        // True from requestApkInstall lets the resource check go on; otherwise a restart is
        // requested, and this run ends either way.
        if (listener.requestApkInstall(apk.getPath()))
            return true;
        if (!listener.requestAppRestart())
            listener.onProgress(UpdaterListener.ProgressState.RESTART_APP_FAILED, 0, 0, 0, 0);
        return false;
    }

    // Whole when the scan reaches the end of the file and the central directory read there names
    // local entries.
    private static boolean isWholeZip(String path) {
        // An archive that cannot be opened or read throws IOException and counts as not whole.
        try {
            ZipArchive zip = new ZipArchive(path, "r");
            try {
                return zip.readArchive() == 1 && zip.isValid() && zip.compact() > 0;
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes every file in files/apk, a downloaded APK not yet installed included; a non-empty
     * subfolder stays because File.delete fails on it.
     */
    public void cleanOldApks() {
        File[] files = apkDir().listFiles();
        if (files != null) {
            for (File f : files)
                f.delete();
        }
    }

    private void updateResources(String listUrl, int resVersion, UpdateCallback cb) {
        listener.onProgress(UpdaterListener.ProgressState.CHECKING, 0, 0, 0, 0);
        // Blocks this HttpTask thread until the list request ends; null covers any failure.
        String body = get(listUrl);
        if (body == null) {
            cb.onError(UpdaterListener.ErrorType.RESCHECKFAILED);
            return;
        }
        // With abi "arm64-v8a", "lib/arm64-v8a/libgame.so" is kept below and
        // "lib/armeabi-v7a/libgame.so" skipped.
        String abi = HelloAbi.getABI();
        ArrayList<RemoteFile> all = new ArrayList<RemoteFile>();
        ArrayList<RemoteFile> work = new ArrayList<RemoteFile>();
        // Null when no list was written yet, so every file then counts as changed and none can be
        // patched.
        ArrayList<LocalResFile> localList = loadLocalResList(context);
        for (String line : body.split("\r?\n")) {
            // Without a limit, trailing empty fields are dropped: blank lines give fewer than
            // three fields and are skipped, and "10|a|p||" is read as a three-field line with no
            // patch.
            String[] fields = line.trim().split("\\|");
            if (fields.length < 3)
                continue;
            RemoteFile file = new RemoteFile();
            // One unreadable size ends the whole run with BAD_RESPONSE before anything is
            // downloaded.
            try {
                file.size = Integer.parseInt(fields[0].trim());
            } catch (NumberFormatException e) {
                cb.onError(UpdaterListener.ErrorType.BAD_RESPONSE);
                return;
            }
            file.name = fields[1].trim();
            file.path = fields[2].trim();
            // A four-field line is read as a whole file, its fourth field ignored.
            if (fields.length >= 5) {
                file.baseName = fields[3].trim();
                file.patch = fields[4].trim();
            }
            // Libraries built for other ABIs are left out, as in the first-run extraction.
            if (file.path.startsWith("lib/") && !file.path.startsWith("lib/" + abi + "/"))
                continue;
            file.localPath = localPath(abi, file.path);
            // all keeps unchanged files too, because writeLocalResList rewrites the list from it.
            all.add(file);
            LocalResFile local = findLocal(localList, file.path);
            File onDisk = new File(file.localPath);
            // Changed when the path is not listed, its listed size or name differs, the file is
            // gone, or its length on disk differs from the size (obb files skip only that test):
            // same name and 100 bytes listed and remote, but 90 on disk, fetches a non-obb file
            // again. A patch is then kept only when the listed name equals baseName and the file
            // exists; testing local for null first keeps local.name from being read on null.
            if (local == null || local.size != file.size || !file.name.equals(local.name) || !onDisk.exists()
                    || (!file.path.startsWith("obb/") && onDisk.length() != file.size)) {
                // A patch applies only to the copy it was made from.
                if (file.patch != null && (local == null || !file.baseName.equals(local.name) || !onDisk.exists()))
                    file.patch = null;
                work.add(file);
            }
        }
        // Nothing changed: the new version is recorded so the next unforced check with it stops at
        // readResVersion.
        if (work.isEmpty()) {
            writeResVersion(resVersion);
            cb.onNoUpdate();
            return;
        }
        cb.onReady();
        listener.onProgress(UpdaterListener.ProgressState.RES_UPDATING, 0, 0, 0, 0);
        // On false the listener has already had its error; neither the list nor the version is
        // written, so the next run compares again.
        if (!downloadAll(listUrl, work))
            return;
        // The list is rewritten before the version, and updated is set before onStatus so the
        // listener sees true from isUpdated.
        writeLocalResList(all);
        writeResVersion(resVersion);
        updated = true;
        listener.onStatus(this);
    }

    /**
     * With abi "x86", "lib/x86/libgame.so" maps to files/lib/libgame.so, "obb/main.obb" to the obb
     * folder plus "/main.obb" (substring(3) keeps the slash), and "data/a.bin" to
     * files/data/a.bin.
     */
    private String localPath(String abi, String path) {
        String libPrefix = "lib/" + abi + "/";
        if (path.startsWith(libPrefix))
            return context.getFilesDir().getAbsolutePath() + "/lib/" + path.substring(libPrefix.length());
        else if (path.startsWith("obb/"))
            return context.getObbDir().getAbsolutePath() + path.substring(3);
        else
            return context.getFilesDir() + "/" + path;
    }

    /**
     * A linear search on the listed path; with duplicates the first entry wins, and a null list
     * finds nothing.
     */
    private static LocalResFile findLocal(ArrayList<LocalResFile> localList, String path) {
        if (localList != null) {
            for (LocalResFile local : localList) {
                if (local.path.equals(path))
                    return local;
            }
        }
        return null;
    }

    /** Runs the files in slots 0-3; false after the first failure, which the listener is told once. */
    private boolean downloadAll(final String listUrl, ArrayList<RemoteFile> work) {
        // Holds the free slot numbers: take blocks while all four downloads run, and each finished
        // callback puts its slot back.
        final ArrayBlockingQueue<Integer> freeSlots = new ArrayBlockingQueue<Integer>(SLOTS);
        for (int i = 0; i < SLOTS; i++)
            freeSlots.add(i);
        final AtomicBoolean failed = new AtomicBoolean(false);
        try {
            for (final RemoteFile file : work) {
                final int slot = freeSlots.take();
                // After a failure no new file starts; the slot is returned so the drain loop below
                // can still take all four.
                if (failed.get()) {
                    freeSlots.add(slot);
                    break;
                }
                final boolean lib = file.path.startsWith("lib/");
                // The bytes go beside the final file, as .dpatch for a patch and .dtmp for a whole
                // file, so the old copy stays until the new one is complete; the URL is the patch
                // or file path resolved against the list URL.
                final File target = new File(file.localPath + (file.patch != null ? ".dpatch" : ".dtmp"));
                // A patch has no listed size, so -1 makes Download take the Content-Length; a
                // whole file must match its listed size.
                new Download(target, file.patch != null ? -1 : file.size, lib ?
                        UpdaterListener.ProgressState.DOWN_LIB_PROGRESS : UpdaterListener.ProgressState.DOWN_OBB_PROGRESS, slot) {
                    @Override
                    void finished(boolean ok) {
                        UpdaterListener.ErrorType error = lib ? UpdaterListener.ErrorType.UPDATE_LIB_ERROR
                                : UpdaterListener.ErrorType.UPDATE_OBB_ERROR;
                        // error becomes BAD_PATCH only when the patch downloaded and then failed
                        // to apply; a failed patch download keeps the lib or obb error.
                        if (ok && file.patch != null) {
                            ok = applyPatch(file, target, slot);
                            error = UpdaterListener.ErrorType.BAD_PATCH;
                        } else if (ok) {
                            ok = rename(target, file.localPath);
                        }
                        // Whole files report success or failure here; patched files report through
                        // applyPatch, and a failed one only through onError.
                        if (file.patch == null) {
                            listener.onProgress(ok ? (lib ? UpdaterListener.ProgressState.DOWN_LIB_SUCCESS : UpdaterListener.ProgressState.DOWN_OBB_SUCCESS)
                                    : (lib ? UpdaterListener.ProgressState.DOWN_LIB_FAILED : UpdaterListener.ProgressState.DOWN_OBB_FAILED), slot, 0, 0, slot);
                        }
                        // compareAndSet lets only the first of several concurrent failures reach
                        // onError.
                        if (!ok && failed.compareAndSet(false, true))
                            listener.onError(error);
                        // Returned last, after every listener call, so once the drain loop holds
                        // all four slots no callback is still running.
                        freeSlots.add(slot);
                    }
                }.start(resolve(listUrl, file.patch != null ? file.patch : file.path));
            }
            // All slots back means every started file has finished.
            for (int i = 0; i < SLOTS; i++)
                freeSlots.take();
        } catch (InterruptedException e) {
            // Interruption returns false without telling the listener, and downloads already
            // started are not waited for.
            return false;
        }
        return !failed.get();
    }

    /**
     * The delta is applied to the current local copy, writing .dtmp; the result must be exactly
     * the listed size, so 4999 bytes produced for a listed 5000 deletes the .dtmp and returns
     * false, which downloadAll reports as BAD_PATCH.
     */
    private boolean applyPatch(RemoteFile file, File patch, int slot) {
        listener.onProgress(UpdaterListener.ProgressState.PATCHING_OBB, slot, 0, 0, slot);
        String tmp = file.localPath + ".dtmp";
        int length = PatchApplier.applyPatchFromFile(file.localPath, readFile(patch), tmp);
        patch.delete();
        if (length != file.size || !rename(new File(tmp), file.localPath)) {
            new File(tmp).delete();
            return false;
        }
        listener.onProgress(UpdaterListener.ProgressState.PATCHED_OBB, slot, 0, 0, slot);
        return true;
    }

    /**
     * The target is deleted first because File.renameTo need not replace an existing file.
     */
    private static boolean rename(File from, String to) {
        File target = new File(to);
        target.delete();
        return from.renameTo(target);
    }

    /**
     * Reads in a loop because one read may return fewer bytes than asked; if the stream ends early
     * the array keeps its length with zeros at the end, and an IOException gives an empty array.
     */
    private static byte[] readFile(File file) {
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int done = 0;
                int n;
                while (done < data.length && (n = in.read(data, done, data.length - done)) > 0)
                    done += n;
                return data;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * An absent file, an empty one (readLine gives null, then a NullPointerException) or a
     * non-number all give 0.
     */
    private int readResVersion() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(new File(context.getFilesDir(), "resVer.st")));
            try {
                return Integer.parseInt(reader.readLine().trim());
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private void writeResVersion(int resVersion) {
        writeText(new File(context.getFilesDir(), "resVer.st"), String.valueOf(resVersion));
    }

    // The same "size|name|path|localPath" lines, CRLF-separated, as the first-run extraction writes.
    private void writeLocalResList(ArrayList<RemoteFile> files) {
        StringBuilder text = new StringBuilder();
        for (RemoteFile f : files)
            text.append(f.size).append('|').append(f.name).append('|').append(f.path).append('|').append(f.localPath).append("\r\n");
        writeText(new File(context.getFilesDir(), "localResFileList.st"), text.toString());
    }

    /**
     * Write errors are only printed; callers carry on as if the file had been written.
     */
    private static void writeText(File file, String text) {
        try {
            FileWriter fw = new FileWriter(file);
            try {
                fw.write(text);
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Reads files/localResFileList.st; null when there is no list or a line is unreadable. */
    public static ArrayList<LocalResFile> loadLocalResList(Context context) {
        File listFile = new File(context.getFilesDir(), "localResFileList.st");
        if (!listFile.exists())
            return null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(listFile));
            try {
                ArrayList<LocalResFile> ret = new ArrayList<LocalResFile>();
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.trim().split("\\|");
                    if (fields.length < 4)
                        continue;
                    LocalResFile file = new LocalResFile();
                    // A non-number size throws, and the catch returns null for the whole list, so
                    // updateResources then fetches every file again.
                    file.size = Integer.parseInt(fields[0].trim());
                    file.name = fields[1].trim();
                    file.path = fields[2].trim();
                    file.localPath = fields[3].trim();
                    ret.add(file);
                }
                return ret;
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A relative path resolves against the base's folder, so a base ending in /v/ver.txt with
     * "res.lst" gives that folder plus res.lst; an absolute URL replaces the base, and when either
     * is malformed the path comes back unchanged.
     */
    private static String resolve(String base, String path) {
        try {
            return new URL(new URL(base), path).toString();
        } catch (Exception e) {
            return path;
        }
    }

    /** GETs a text on a new HttpTask thread and waits for it; null on failure. */
    private static String get(String url) {
        // The one-element array lets the callback hand back its body; the latch makes this thread
        // wait until done runs.
        final String[] result = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        new HttpTask("GET", url, null, new TextRequest() {
            @Override
            void done(String body) {
                result[0] = body;
                latch.countDown();
            }
        }).start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            return null;
        }
        return result[0];
    }

    /** Streams url into target on a new HttpTask thread and waits for it; true when all of it came. */
    private boolean fetch(String url, File target, int size, UpdaterListener.ProgressState state) {
        // The same blocking pattern as get; slot 0 is reported since only one file runs.
        final boolean[] result = {false};
        final CountDownLatch latch = new CountDownLatch(1);
        new Download(target, size, state, 0) {
            @Override
            void finished(boolean ok) {
                result[0] = ok;
                latch.countDown();
            }
        }.start(url);
        try {
            latch.await();
        } catch (InterruptedException e) {
            return false;
        }
        return result[0];
    }

    /**
     * Reduces HttpTask's callbacks to one done(body): the response on completion, null on failure,
     * with connection and chunk events ignored.
     */
    private abstract static class TextRequest implements HttpTask.HttpCallback {
        abstract void done(String body);

        @Override
        public void onConnected(HttpURLConnection connection) {
        }

        @Override
        public boolean onData(HttpURLConnection connection, long totalRead, byte[] buffer, int length) {
            return true;
        }

        @Override
        public void onComplete(HttpURLConnection connection, String response) {
            done(response);
        }

        @Override
        public void onFailure(HttpURLConnection connection, String message) {
            done(null);
        }
    }

    /**
     * Streams a response into a file, reporting (total, done, bytes per second, slot). It has all
     * come when the byte count matches the listed size, or the Content-Length without one.
     */
    private abstract class Download implements HttpTask.HttpCallback {
        private final File target;
        private final UpdaterListener.ProgressState state;
        private final int slot;
        /**
         * Taken at construction, so the reported rate includes the time to connect.
         */
        private final long start = System.currentTimeMillis();
        /**
         * -1 means take the Content-Length at the first chunk; it stays -1 when the server sends
         * none, and then any length is accepted.
         */
        private long expected;
        private long done = 0;
        private OutputStream out;
        private boolean ended = false;

        Download(File target, int size, UpdaterListener.ProgressState state, int slot) {
            this.target = target;
            this.expected = size;
            this.state = state;
            this.slot = slot;
        }

        abstract void finished(boolean ok);

        void start(String url) {
            new HttpTask("GET", url, null, this).startAsync(true);
        }

        @Override
        public void onConnected(HttpURLConnection connection) {
        }

        @Override
        public boolean onData(HttpURLConnection connection, long totalRead, byte[] buffer, int length) {
            try {
                // The file is opened at the first chunk, so a request that fails before any data
                // never creates it.
                if (out == null) {
                    if (expected < 0)
                        expected = connection.getContentLength();
                    out = open();
                }
                out.write(buffer, 0, length);
            } catch (IOException e) {
                return false;
            }
            // totalRead counts the bytes before this chunk, so done is the running total after it.
            done = totalRead + length;
            // At least 1 ms avoids a division by zero; 50000 bytes after 250 ms reports 200000
            // bytes per second.
            long millis = Math.max(1, System.currentTimeMillis() - start);
            listener.onProgress(state, (int) expected, (int) done, (int) (done * 1000 / millis), slot);
            return true;
        }

        private OutputStream open() throws IOException {
            target.getParentFile().mkdirs();
            return new FileOutputStream(target);
        }

        // HttpTask calls onComplete after the last chunk, and after a failed read too, with
        // onFailure following; the first of the two decides.
        @Override
        public void onComplete(HttpURLConnection connection, String response) {
            boolean ok;
            try {
                // An empty body still creates an empty target, so the rename that follows has a
                // file.
                if (out == null)
                    out = open();
                out.close();
                // 1000 listed but 998 written gives false, and end deletes the partial file.
                ok = expected < 0 || done == expected;
            } catch (IOException e) {
                ok = false;
            }
            end(ok);
        }

        @Override
        public void onFailure(HttpURLConnection connection, String message) {
            try {
                if (out != null)
                    out.close();
            } catch (IOException ignored) {
            }
            end(false);
        }

        private void end(boolean ok) {
            // ended makes finished run once, for whichever of onComplete and onFailure comes
            // first.
            if (ended)
                return;
            ended = true;
            if (!ok)
                target.delete();
            finished(ok);
        }
    }
}
