package com.ValreRio.HummingbirdUpdater;

/**
 * Callbacks from the updater for status, errors and progress, plus two requests it makes of the
 * listener: to install a new APK and to restart the app. Each answers whether it was done.
 */
public interface UpdaterListener {
    void onStatus(ResourceUpdater updater);

    void onError(ErrorType errorType);

    void onProgress(ProgressState state, int totalOrSlot, int done, int speed, int slot);

    boolean requestApkInstall(String apkPath);

    boolean requestAppRestart();

    public static enum ErrorType {
        /**
         * Error kinds passed to onError.
         */
        BAD_RESPONSE, RESCHECKFAILED, APPCHECKFAILED, UPDATE_LIB_ERROR, UPDATE_OBB_ERROR, DOWNLOAD_NEW_APK_FAILED, BAD_APK, INSTALL_APK_FAILED, DOWNLOAD_PATCH_FAILED,

        BAD_PATCH, INSTALL_PATCH_FAILED, NETWORK_ERROR;

    }

    public static enum ProgressState {
        /**
         * Progress kinds passed to onProgress.
         */
        APP_UPDATING, APP_CHECKING, START, CHECKING, RES_UPDATING, RES_ISLAST, RES_UPDATE_FAILED, EMPTY_CHECK_URL, DOWNLOADING_APP,

        DOWNLOAD_PROGRESS, DOWN_APK_PROGRESS, DOWN_PATCH_PROGRESS, DOWN_LIB_PROGRESS, DOWN_OBB_PROGRESS, DOWN_LIB_FAILED, DOWN_OBB_FAILED,

        DOWN_OBB_SUCCESS, DOWN_LIB_SUCCESS, DOWN_PATCH_FAILED, RESTART_APP_FAILED, INSTALL_PATCH_FAILED, ON_FULL_RESLIST, PATCHING_OBB,

        PATCHED_OBB, APP_UPDATE_FAILED;

    }
}
