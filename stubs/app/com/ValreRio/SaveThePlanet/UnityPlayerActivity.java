// Stand-in for the game engine's player activity (the Unity engine is not rebuilt): it shows
// that the game started, with the "unity" extra the launcher forwards, and does the one thing
// the launcher expects of the game once it is up: clearing the crash marker.
package com.ValreRio.SaveThePlanet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows only a line of text, unlike Unity's UnityPlayerActivity, which creates a
        // UnityPlayer and makes it the content view.
        TextView text = new TextView(this);
        text.setText("Game started (unity: " + getIntent().getStringExtra("unity") + ")");
        setContentView(text);
        MainActivity.clearMaybeCrash1();
    }
}
