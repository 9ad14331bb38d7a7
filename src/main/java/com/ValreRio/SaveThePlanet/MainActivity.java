/*
 * Decides at startup whether to start the Unity player directly or to run a resource updater
 * first. onCreate reaches checkVersionAsset, which goes to checkResourcesAndStart; on a first run
 * it copies the bundled assets listed in files.st into local storage on a worker thread and
 * records them in localResFileList.st and resVer.st. needsUpdate checks those records against the
 * disk, and startUpdater combines that result with a crash-marker file and the network state to
 * choose whether to force an update before it creates a ResourceUpdater. The updater reports back
 * through the UpdaterListener methods, which this activity moves onto the UI thread to draw
 * progress or show dialogs. After a finished update, onStatus clears caches and temporary patch
 * files, then starts the player.
 */
package com.ValreRio.SaveThePlanet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.ValreRio.HummingbirdUpdater.HelloAbi;
import com.ValreRio.HummingbirdUpdater.ResourceUpdater;
import com.ValreRio.HummingbirdUpdater.UpdaterListener;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.mikhaellopez.circularfillableloaders.CircularFillableLoaders;
import com.savegame.SavesRestoring;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * Acts as the updater's listener and as the number progress bar's listener; every path through it
 * ends in launchUnityPlayer, in a dialog, or in System.exit.
 */
public final class MainActivity extends Activity implements UpdaterListener, com.daimajia.numberprogressbar.OnProgressBarListener {
    private NumberProgressBar progressBar;
    private CircularFillableLoaders circularLoader;
    private TextView infoText;
    private TextView downText1;
    private TextView downText2;
    private TextView downText3;
    private TextView downText4;
    /**
     * Passed to the ResourceUpdater constructor in startUpdater.
     */
    private static String versionUrl="https://files.example/game/lastVersion.txt";
    /**
     * Set to false just before the installer is started and set to true by onActivityResult;
     * volatile so that the polling loop in installApk sees the write made on the main thread.
     */
    private volatile boolean installReturned;
    /**
     * Assigned in onCreate; startUpdater passes it to isNetworkAvailable, and clearMaybeCrash1
     * reads it. While it is still null, clearMaybeCrash1 throws, and its empty catch swallows
     * that.
     */
    private static Context appContext;
    /**
     * Gates onUpdateState. startUpdater clears it before creating the updater and sets it only
     * after the progress views are bound, so progress events that arrive earlier are dropped
     * instead of reaching null views.
     */
    private boolean uiReady=false;
    /**
     * Returns true if any recorded resource is missing or has the wrong size. When no local list
     * can be loaded, it falls back to checking two libraries under files/lib and the main OBB
     * file.
     */
    private boolean needsUpdate()
    {
        ArrayList<ResourceUpdater.LocalResFile> localList = ResourceUpdater.loadLocalResList(getBaseContext());
        if(localList==null||localList.size()<=0)
        {
            File check=new File(getFilesDir()+"/lib/libil2cpp.so");
            boolean needUpdate=!check.exists();
            check=new File(getFilesDir()+"/lib/libunity.so");
            needUpdate=needUpdate||!check.exists();
            // The OBB file is looked for directly in the app's OBB directory.
            String obbFilePath = getObbDir() + "/main.1.com.ValreRio.SaveThePlanet.obb";
            check=new File(obbFilePath);
            needUpdate=needUpdate||!check.exists();
            return needUpdate;
        }
        // Stops at the first failing entry; an empty list never reaches this loop because of the
        // fallback above.
        for(ResourceUpdater.LocalResFile localFile : localList) {
            File check = new File(localFile.localPath);
            if(!check.exists())
                return true;
            // Entries whose path starts with "obb/" only have to exist. For all others, the
            // size must equal the file length on disk.
            if(!localFile.path.startsWith("obb/")&&check.length() != localFile.size)
                return true;//file size changed
        }
        // Every listed file exists, and every non-OBB file has its recorded size.
        return false;
    }

    /**
     * Creates the marker that startUpdater reads on the next start. If the marker is still there
     * then, the previous run is treated as a crash and an update is forced. Write failures are
     * only printed.
     */
    private void writeCrashMarker(String crashFile)
    {
        try {
            FileWriter fw = new FileWriter(crashFile);
            try {
                fw.write("maybeCrash");
            } finally {
                fw.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Deletes the crash marker so that the next start does not force an update. Any failure,
     * including a null appContext, is silently ignored.
     */
    public static void clearMaybeCrash1()
    {
        String path="";
        try{
            path = appContext.getFilesDir() + "/maybeCrash1.st";
            File f = new File(path);
            if(f.exists())
                f.delete();}
        catch (Exception e)
        {

        }
    }
    /**
     * Returns false for a null context, for no active network, or when the lookup throws;
     * otherwise it returns the active network's availability flag.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            try{ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) { return networkInfo.isAvailable();}
            }catch (Exception e){e.printStackTrace();}
        }
        return false;
    }
    /**
     * Called on the UI thread after an updater error. It checks the files again and starts the
     * player if nothing is missing; otherwise it offers a retry through startUpdater or exits the
     * process. If building the dialog throws, it starts the player anyway.
     */
    private void showUpdateFailedDialog()
    {
        try {

            if(!needsUpdate())
            {
                launchUnityPlayer();
                return;
            }
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.update_failed_title))
                    .setIcon(R.mipmap.app_icon)
                    .setMessage(getString(R.string.update_failed_tip))
                    .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startUpdater();
                        }
                    })
                    .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    })
                    .create();
            alertDialog.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            launchUnityPlayer();
        }
    }
    /**
     * One line of the bundled files.st list: size in bytes, name and asset path.
     */
    private class FileEntry
    {
        public int size;
        public String name;
        public String path;
    }
    /**
     * Parses assets/files.st line by line in the form size|name|path; for example
     * "2048|a|lib/x/a.so" gives size 2048, name "a" and path "lib/x/a.so". Lines with fewer than
     * three fields are skipped. A size that is not a number aborts the whole parse, and the method
     * returns null, as it does when the asset cannot be opened.
     */
    private ArrayList<FileEntry> readFileList()
    {
        InputStream is = null;
        try {
            is = getAssets().open("files.st");
            if(is==null)
                return null;
            try {
                ArrayList<FileEntry> ret = new ArrayList<FileEntry>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = reader.readLine();
                while (line != null) {
                    // The pipe is escaped because split takes a regular expression; trim first
                    // removes line-end whitespace.
                    String[] fields = line.trim().split("\\|");
                    if (fields.length >= 3) {
                        FileEntry fileEntry = new FileEntry();
                        fileEntry.size = Integer.parseInt(fields[0].trim());
                        fileEntry.name = fields[1].trim();
                        fileEntry.path = fields[2].trim();
                        ret.add(fileEntry);
                    }
                    line = reader.readLine();//read line again
                }
                return ret;
            }
            catch (Exception ex){}
            finally {
                is.close();
            }
        }
        catch (Exception ignored){}
        return null;
    }
    /**
     * Maps an asset path to its place on the device. With prefix "lib/v/", the path "lib/v/a.so"
     * becomes files/lib/a.so; "obb/m.obb" becomes the OBB directory plus "/m.obb"; any other path
     * goes under files/.
     */
    private String resolveLocalPath(String prefix,String rawPath)
    {
        if(rawPath.startsWith(prefix))
            return getFilesDir().getAbsolutePath() + "/lib/" + rawPath.substring(prefix.length());
        else if(rawPath.startsWith("obb/"))
            return getObbDir().getAbsolutePath() + rawPath.substring(3);
        else
            return getFilesDir()+"/"+rawPath;
    }
    /**
     * Copies one asset to localPath in chunks of up to 65535 bytes and creates missing parent
     * directories first. It returns true only when the whole stream was written; any exception
     * yields false and may leave a partial file behind.
     */
    private boolean copyAssetToFile(String assetPath,String localPath)
    {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = getAssets().open(assetPath);
            if(is==null)
                return false;
            try{
                File localFile = new File(localPath);
                String localDir = localFile.getParent();
                File dir = new File(localDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                fos = new FileOutputStream(localFile);
                byte[] buf = new byte[0xffff];
                int len = is.read(buf);
                while (len != -1) {
                    fos.write(buf, 0, len);
                    len = is.read(buf);
                }
                fos.flush();
                fos.close();
                return true;
            }
            catch (Exception ex){}
            finally {
                is.close();
                if (fos != null) fos.close();
            }
        }
        catch (Exception ignored){}
        return false;
    }
    /**
     * Extracts bundled resources into local storage and runs on the worker thread started by
     * checkResourcesAndStart. Library entries are kept only for the device's ABI. A file already
     * present with the listed size is reused rather than copied again. Only files that end up
     * present are recorded.
     */
    private void prepareLocalResources()
    {
        ArrayList<FileEntry> fileList = readFileList();
        if(fileList==null||fileList.size()==0)
        {
            return;
        }

        try {
            String deviceAbi = HelloAbi.getABI();
            String libAbiPrefix = "lib/" + deviceAbi + "/";

            ArrayList<String> localFileList = new ArrayList<String>();
            for (FileEntry entry : fileList) {
                // Library entries for other ABIs are neither copied nor recorded; entries outside
                // lib/ always pass this check.
                if(entry.path.startsWith("lib/")&&!entry.path.startsWith("lib/"+deviceAbi+"/"))
                    continue;
                String localPath = resolveLocalPath(libAbiPrefix,entry.path);
                File local = new File(localPath);
                // A file that matches on length is taken as already extracted.
                if(local.exists()&&local.length()==entry.size) {
                    // Record format: size|name|assetPath|localPath, the same first three fields as
                    // files.st with the resolved local path added.
                    localFileList.add(entry.size+"|"+entry.name+"|"+entry.path+"|"+localPath);
                }
                else if(copyAssetToFile(entry.path,localPath)){
                    localFileList.add(entry.size+"|"+entry.name+"|"+entry.path+"|"+localPath);
                }
            }
            // The whole list is written in one pass after all copies, one CRLF-terminated line per
            // file, so a failed copy leaves its entry out.
            String localListName = getFilesDir() + "/localResFileList.st";
            FileWriter fw=null;
            try {
                fw = new FileWriter(localListName);
                try {
                    for (String localItem : localFileList) {
                        fw.write(localItem + "\r\n");
                    }
                } finally {
                    fw.close();
                }
            }catch (Exception e){e.printStackTrace();}

            // resVer.st is written last. Once it exists, checkResourcesAndStart goes straight to
            // startUpdater on later starts.
            String versionPath = getFilesDir() + "/resVer.st";
            copyAssetToFile("version.st",versionPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Chooses among three routes. If resVer.st exists, it starts the updater. If no local list
     * exists, it extracts the bundled resources first. Otherwise it starts the updater or the
     * player, depending on needsUpdate.
     */
    private void checkResourcesAndStart() {
        String resVerPath = getFilesDir().getAbsolutePath() + "/resVer.st";
        File verFile = new File(resVerPath);
        if (verFile.exists()) {
            startUpdater();
            return;
        }
        String fileListPath = getFilesDir().getAbsolutePath() + "/localResFileList.st";
        File fileListFile = new File(fileListPath);
        if (!fileListFile.exists()) {
            // Shows a loading layout while extraction runs off the main thread.
            setContentView(R.layout.res_loading);
            new Thread() {
                @Override
                public void run() {
                    try {
                        prepareLocalResources();
                    } catch (Exception ex) {
                    }
                    // The decision returns to the UI thread because both startUpdater and
                    // launchUnityPlayer change views or start activities.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (needsUpdate())
                                startUpdater();
                            else
                                launchUnityPlayer();
                        }
                    });
                }
            }.start();
        } else {
            if (needsUpdate())
                startUpdater();
            else
                launchUnityPlayer();
        }
    }
    /**
     * If the bundled version.st can be opened, the local resources are checked first. If it is
     * absent, open throws, and the updater starts directly.
     */
    private void checkVersionAsset() {
        try {
            InputStream is = getAssets().open("version.st");
            if (is == null) {
                startUpdater();
                return;
            }
            is.close();
            checkResourcesAndStart();
        } catch (Exception e) {
            startUpdater();
        }
    }
    /**
     * Decides whether an update is forced. With the crash marker present and a network, needUpdate
     * is true without checking files. With the marker present and no network, needsUpdate decides.
     * With no marker, the marker is written and needsUpdate decides.
     */
    private void startUpdater() {
        boolean needUpdate=false;
        String crashFile = getFilesDir() + "/maybeCrash1.st";
        boolean maybeCrashed = new File(crashFile).exists();
        if (maybeCrashed) {
            needUpdate = true;
        } else {
            writeCrashMarker(crashFile);
        }
        boolean networkAvailable = isNetworkAvailable(appContext);
        if (!maybeCrashed||!networkAvailable){
            needUpdate = needsUpdate();
        }


        // Offline with nothing missing, the player starts at once. Offline with files missing,
        // control still reaches the updater.
        if (!networkAvailable && !needUpdate) {
            launchUnityPlayer();
            return;
        }
        uiReady=false;
        ResourceUpdater resUpdate = new ResourceUpdater(getBaseContext(), 52
                ,versionUrl,this);
        // The latch is awaited only when no update is forced. It lets the main thread wait briefly
        // for the updater's first answer.
        final CountDownLatch updateFinished = new CountDownLatch(1);
        try {
            // A one-element array, because the anonymous callbacks cannot assign to a local
            // variable.
            final boolean[] updateReady = {false};
            if (needUpdate) {
                updateReady[0] = true;
            }
            resUpdate.checkUpdate(needUpdate,new ResourceUpdater.UpdateCallback() {
                @Override
                public void onError(UpdaterListener.ErrorType type)
                {
                    // The latch is released before the dialog is queued, so a waiting await can
                    // return first.
                    updateFinished.countDown();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateFailedDialog();
                        }
                    });
                }

                @Override
                public void onReady() {
                    updateReady[0]=true;
                    updateFinished.countDown();
                }

                @Override
                public void onNoUpdate() {
                    // This path does not count down the latch; the player launch is posted to the
                    // UI thread instead.
                    updateReady[0]=false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            launchUnityPlayer();//no update ready
                        }
                    });
                }
            });
            // The await ends at the first countDown, from onReady, onError or this timer after 500
            // ms; onReady and the timer both set updateReady to true first.
            if(!needUpdate) {
                new Timer().schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                updateReady[0] = true;
                                updateFinished.countDown();
                            }
                        },
                        500
                );
                updateFinished.await();
            }

            // When an update was forced, updateReady was already true, so the progress layout is
            // shown without waiting.
            if (updateReady[0]) {
                setContentView(R.layout.activity_main);
                progressBar = findViewById(R.id.numberbar1);
                circularLoader = findViewById(R.id.circularFillableLoaders);
                infoText = findViewById(R.id.txtInfo);
                downText1 = findViewById(R.id.txtDown1);
                downText2 = findViewById(R.id.txtDown2);
                downText3 = findViewById(R.id.txtDown3);
                downText4 = findViewById(R.id.txtDown4);
                circularLoader.setProgress(0);
                final float density = getResources().getDisplayMetrics().density;
                // The border is 10 density-independent pixels, so at a density of 3 it is 30
                // pixels wide.
                circularLoader.setBorderWidth(density * 10);
                circularLoader.setAmplitudeRatio(0.05f);
                progressBar.setOnProgressBarListener(this);
                progressBar.setProgress(0);
                infoText.setText(R.string.checking);
                // From here on, onUpdateState applies progress events to the bound views.
                uiReady = true;
            } else {
                launchUnityPlayer();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            launchUnityPlayer();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
            SavesRestoring.DoSmth(MainActivity.this);
        super.onCreate(savedInstanceState);
        // Must be set before checkVersionAsset, because that call can reach startUpdater, which
        // reads appContext.
        appContext=getBaseContext();
        com.tbruyelle.rxpermissions.RxPermissions rxPermissions = com.tbruyelle.rxpermissions.RxPermissions.getInstance(this);
        // The permission result is ignored, and startup continues at once via checkVersionAsset
        // without waiting for the user's answer.
        rxPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)
                .subscribe(new rx.functions.Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        // the result is not used
                        granted.booleanValue();
                    }
                });
        checkVersionAsset();

    }
    /**
     * Starts the system package installer for the given APK. On API 24 and higher it uses a
     * FileProvider content URI with a read grant, and on older versions a file URI. It then blocks
     * until onActivityResult fires and returns false on every path.
     */
    public boolean installApk(String filePath)
    {
        Intent intent;
        File file = new File(filePath);
        if(!file.exists()) return false;
        intent = new Intent(Intent.ACTION_VIEW);
        if(Build.VERSION.SDK_INT >= 24) {
            Uri fileUri = android.support.v4.content.FileProvider.getUriForFile(getBaseContext(),
                    "com.ValreRio.SaveThePlanet.FileProvider",
                    file);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            intent.setAction(Intent.ACTION_VIEW);
        }
        else{
            if(!file.exists()) return false;
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            intent.setAction(Intent.ACTION_VIEW);
        }
        installReturned=false;
        startActivityForResult(intent,1);
        try {
            // Polls every 250 ms. onActivityResult is delivered on the main thread, so this wait
            // can only end if installApk runs on another thread.
            while (!installReturned) {
                Thread.sleep(250);
            }
        }
        catch (InterruptedException ex){ex.printStackTrace();}
        return false;
    }
    @Override
    public void onProgressChange(int current, int max) {}
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Any result, whatever its request or result code, ends the wait in installApk.
        installReturned=true;
    }
    /**
     * Starts the app's own launch intent with FLAG_ACTIVITY_CLEAR_TOP and reports true once the
     * activity is started.
     */
    public boolean restartApp()
    {
        Intent i = getPackageManager().getLaunchIntentForPackage( getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        return true;
    }
    /**
     * Forwards the incoming "unity" extra, which is null when absent, to UnityPlayerActivity in a
     * new task. This activity is not finished here.
     */
    private void launchUnityPlayer()
    {
        String defaultPath=getIntent().getStringExtra("unity");
        Intent unityIntent = new Intent(MainActivity.this,UnityPlayerActivity.class);
        unityIntent.putExtra("unity",defaultPath);
        unityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(unityIntent);
    }
    /**
     * Uses binary units: 500 gives "500Bytes", 1536 gives "1.50KB", 3145728 gives "3.00MB". The
     * decimal separator follows the default locale.
     */
    public static String formatBytes(int bytes)
    {
        if(bytes < 1024)
            return String.format("%d",bytes)+"Bytes";
        else if(bytes < 1048576)
            return String.format("%.2f",bytes/1024.0)+"KB";
        else
            return String.format("%.2f",bytes/1048576.0)+"MB";
    }
    /**
     * Latest known total and completed bytes for one download slot.
     */
    private class DownloadStat
    {
        public long total;
        public long done;
    }
    /**
     * Keyed by slot. Entries are only added or updated, never removed, so lib and OBB downloads
     * add into the same sums.
     */
    private HashMap<Integer,DownloadStat> downloadStats=new HashMap<Integer,DownloadStat>();
    /**
     * Slots 0 to 3 map to the four download lines; any other index falls back to the first line.
     */
    private TextView progressTextFor(int index) {
        switch(index)
        {
            case 0:return downText1;
            case 1:return downText2;
            case 2:return downText3;
            case 3:return downText4;
            default:return downText1;
        }
    }
    /**
     * For download states, totalOrSlot is the total, done the amount done and speed the speed, all
     * in bytes. For the patch, success and failure states, totalOrSlot is the slot index.
     */
    public void onUpdateState(final UpdaterListener.ProgressState progressState, int totalOrSlot, int done, int speed, int slot)
    {
        // Events that arrive before startUpdater has bound the views are dropped.
        if(!uiReady)
            return;
        switch (progressState) {
            case CHECKING:
                infoText.setText(R.string.update1);
                break;
            case APP_UPDATING:
                infoText.setText(R.string.app_updating);
                // The circular loader marks the stages: 5 for the app update, 10 for resources, 10
                // to 40 for lib downloads and 40 to 100 for OBB downloads.
                circularLoader.setProgress(5);
                break;
            case APP_UPDATE_FAILED:
                infoText.setText(R.string.app_update_failed);
                break;
            case RES_UPDATING:
                circularLoader.setProgress(10);
                break;
            case PATCHING_OBB:
                progressTextFor(totalOrSlot).setText(R.string.obb_patching);
                break;
            case PATCHED_OBB:
                progressTextFor(totalOrSlot).setText(R.string.obb_patched);
                break;
            case DOWN_APK_PROGRESS: {
                String downloadedText=formatBytes(done);
                String totalText=formatBytes(totalOrSlot);
                double percent=0.0;
                // The percentage shown in the text is computed only once bytes have arrived, so an
                // initial 0/0 shows 0.00 instead of NaN.
                if(done>0) percent=(double)done/totalOrSlot*100.0;
                String speedText=formatBytes(speed);
                String progStr = String.format("(%s/%s,%.2f%%,%s/s)",
                        downloadedText,totalText,percent,speedText);
                // With totalOrSlot and done both 0, the division yields NaN, and casting NaN to int
                // gives 0.
                progressBar.setProgress((int)((double)done/totalOrSlot*100.0));
                infoText.setText(progStr);
                break;
            }
            case DOWN_PATCH_PROGRESS: {
                String downloadedText=formatBytes(done);
                String totalText=formatBytes(totalOrSlot);
                double percent=0.0;
                if(done>0) percent=(double)done/totalOrSlot*100.0;
                String speedText=formatBytes(speed);
                String progStr = String.format("(%s/%s,%.2f%%,%s/s)",
                        downloadedText,totalText,percent,speedText);
                progressBar.setProgress((int)((double)done/totalOrSlot*100.0));
                infoText.setText(progStr);
                break;
            }
            case DOWN_OBB_PROGRESS:
            case DOWN_LIB_PROGRESS:
            {
                infoText.setText(getResources().getString(R.string.data_down_prog));
                String downloadedText=formatBytes(done);
                String totalText=formatBytes(totalOrSlot);
                double percent=0.0;
                if(done>0) percent=(double)done/totalOrSlot*100.0;
                String speedText=formatBytes(speed);
                String progStr = String.format("(%s/%s,%.2f%%,%s/s)",
                        downloadedText,totalText,percent,speedText);
                // Updates the entry for this slot, creating it on first use, before all slots are
                // added up.
                if(!downloadStats.containsKey(slot))
                {
                    DownloadStat ds = new DownloadStat();
                    ds.total=totalOrSlot;ds.done=done;
                    downloadStats.put(slot,ds);
                }
                else
                {
                    DownloadStat ds = downloadStats.get(slot);
                    ds.total=totalOrSlot;ds.done=done;
                }
                long doneSum=0;
                long totalSum=0;
                for(DownloadStat ds : downloadStats.values()) {
                    totalSum += ds.total;
                    doneSum += ds.done;
                }

                // Overall progress across all slots: with slot 0 at 50/100 and slot 1 at 0/300, it
                // is 50/400, cast to 12.
                int overallPercent=(int)((double)doneSum/totalSum*100.0);

                progressBar.setProgress(overallPercent);
                // Scales the overall percentage into the stage's band: lib at 50% gives
                // 50/100*30+10 = 25, and OBB at 50% gives 50/100*60+40 = 70.
                if(progressState==UpdaterListener.ProgressState.DOWN_LIB_PROGRESS)
                    circularLoader.setProgress((int)(overallPercent/100.0*30.0)+10);
                else
                    circularLoader.setProgress((int)(overallPercent/100.0*60.0)+40);
                progressTextFor(slot).setText(progStr);
                break;
            }
            case DOWN_OBB_SUCCESS:
            case DOWN_LIB_SUCCESS:
                // For the success and failure events, totalOrSlot carries the slot index, so this
                // clears that slot's line.
                progressTextFor(totalOrSlot).setText("");
                break;
            case DOWN_OBB_FAILED:
            case DOWN_LIB_FAILED:
                progressTextFor(totalOrSlot).setText(R.string.data_down_failed);
                break;
        }
    }

    /**
     * Receives updater events and replays them on the UI thread, since onUpdateState changes
     * views.
     */
    @Override public void onProgress(
            final UpdaterListener.ProgressState progressState, final int totalOrSlot, final int done, final int speed, final int slot) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onUpdateState(progressState, totalOrSlot, done, speed,slot);
            }
        });
    }
    /**
     * Checks the files again on the UI thread. If anything is missing, it shows a dialog whose
     * only button exits the process; otherwise the player starts with the existing files.
     */
    @Override
    public void onError(final ErrorType type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean needUpdate = needsUpdate();
                if (needUpdate) {
                    try {
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                                .setTitle(getString(R.string.need_force_update_title))
                                .setIcon(R.mipmap.app_icon)
                                .setMessage(getString(R.string.first_force_update))
                                .setPositiveButton(getString(R.string.btn_okay), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        System.exit(0);
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        alertDialog.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    launchUnityPlayer();
                }
            }
        });
    }
    /**
     * Deletes the contents depth-first, then the directory itself. Returns false when the
     * directory does not exist; otherwise it returns the result of deleting the top directory.
     */
    public static boolean deleteRecursively(File dir)
    {
        if(dir.exists()){
            for(File f : dir.listFiles()){
                if(f.isDirectory()){
                    deleteRecursively(f);
                    //没有文件了，则删除
                }else{
                    //不是目录，直接删除
                    f.delete();
                }
            }
            return dir.delete();
        }
        else
        {
            return false;
        }
    }
    /**
     * Removes leftover .dpatch and .dtmp files directly inside files/lib; subdirectories are not
     * searched.
     */
    public void deleteTempFilesInLib()
    {
        try
        {
            File[] files = new File(getFilesDir() + "/lib").listFiles();
            if (files != null) {
                for (File f : files) {
                    String path = f.getAbsolutePath();
                    if (path.endsWith(".dpatch") || path.endsWith(".dtmp")) {
                        f.delete();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Same cleanup as deleteTempFilesInLib, applied to the top level of the OBB directory.
     */
    public void deleteTempFilesInObb()
    {
        try
        {
            File[] files = getObbDir().listFiles();
            if (files != null) {
                for (File f : files) {
                    String path = f.getAbsolutePath();
                    if (path.endsWith(".dpatch") || path.endsWith(".dtmp")) {
                        f.delete();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Deletes every external cache directory together with its contents. A failure on one
     * directory does not stop the others.
     */
    private void clearExternalCaches()
    {
        try
        {
            File[] dirs = getExternalCacheDirs();
            for (File dir : dirs) {
                try{
                    deleteRecursively(dir);
                }catch (Exception ignored){}
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Deletes the "il2cpp" and "Unity" directories under each external files location.
     */
    private void clearExternalFilesDirs()
    {
        try
        {
            File[] dirs = getExternalFilesDirs("il2cpp");
            for (File dir : dirs) {
                try{
                    deleteRecursively(dir);
                }catch (Exception ignored){}
            }
            dirs = getExternalFilesDirs("Unity");
            for (File dir : dirs) {
                try{
                    deleteRecursively(dir);
                }catch (Exception ignored){}
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Targets files/cache under the internal files directory.
     */
    private void clearAppCache()
    {
        try
        {
            String cacheDir = getFilesDir() + "/cache";
            deleteRecursively(new File(cacheDir));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Runs after a finished update; each step catches its own errors, so one failure does not skip
     * the later steps.
     */
    private void clearAllCaches()
    {
        clearAppCache();
        clearExternalCaches();
        deleteTempFilesInLib();
        deleteTempFilesInObb();
        clearExternalFilesDirs();
    }
    /**
     * Called with the updater's final state. The cleanup runs only when it reports that an update
     * was applied; the player starts in either case.
     */
    @Override
    public void onStatus(ResourceUpdater resUpdater)
    {
        if(resUpdater.isUpdated())
        {
            clearAllCaches();
            resUpdater.cleanOldApks();
        }
        launchUnityPlayer();
    }
    /**
     * Lets the updater hand APK installation to installApk, which blocks until the installer
     * returns.
     */
    @Override
    public boolean requestApkInstall(String apkPath)
    {
        return installApk(apkPath);
    }
    @Override
    public boolean requestAppRestart()
    {
        return restartApp();
    }
    /**
     * Reports the pause to the Umeng analytics session together with the lifecycle call.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(getBaseContext());
    }

    /**
     * Resumes the Umeng analytics session after the lifecycle call.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(getBaseContext());
    }
}
