// Stand-in for an outside save-restore hook that the launcher calls first thing in onCreate;
// the real one is not part of this project. It does nothing.
package com.savegame;

import android.content.Context;

public class SavesRestoring {
    public static void DoSmth(Context context) {
    }
}
