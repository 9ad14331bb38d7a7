// Stand-in for the RxPermissions library (not served by Maven Central): answers from the
// context's real permission state whether all the asked permissions are granted. It shows no
// system permission dialog.
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import rx.Observable;

public class RxPermissions {
    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    public static RxPermissions getInstance(Context context) {
        // A new instance for every call, whereas the library's getInstance keeps and returns one
        // shared instance.
        return new RxPermissions(context);
    }

    public Observable<Boolean> request(String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            // With no permissions asked, this gives true; the library instead throws
            // IllegalArgumentException when no permission is passed.
            granted &= context.checkPermission(permission, Process.myPid(), Process.myUid())
                    == PackageManager.PERMISSION_GRANTED;
        }
        return Observable.just(granted);
    }
}
