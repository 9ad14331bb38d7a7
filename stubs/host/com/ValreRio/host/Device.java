// Stand-in for the device: runs the launcher under Robolectric against the update server
// stand-in, which serves the folder named by the first argument, and prints what the screen
// shows until an activity is started. It starts the app twice, as a user would: the first start
// extracts the bundled data, the next one finds the update.
package com.ValreRio.host;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ValreRio.SaveThePlanet.MainActivity;
import com.ValreRio.SaveThePlanet.R;
import com.ValreRio.SaveThePlanet.UnityPlayerActivity;
import com.daimajia.numberprogressbar.NumberProgressBar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Device {
    /**
     * Runs this class through JUnit so the Robolectric runner builds the Android environment. The
     * folder reaches the test through a system property because JUnit constructs the class itself.
     * The exit code is 0 on success and 1 otherwise, after each failure's trace is printed.
     */
    public static void main(String[] args) {
        // Needs exactly one argument, the folder to serve.
        System.setProperty("device.serverRoot", args[0]);
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        UpdateServer server = new UpdateServer(new File(System.getProperty("device.serverRoot")));
        // versionUrl is a private static field, so it is redirected by reflection with a null
        // receiver.
        Field versionUrl = MainActivity.class.getDeclaredField("versionUrl");
        versionUrl.setAccessible(true);
        versionUrl.set(null, server.url("lastVersion.txt"));
        Application app = RuntimeEnvironment.getApplication();
        // The device's shared storage, where the obb folder lies.
        ShadowEnvironment.addExternalDir("sdcard");
        // Both starts share the same application files and server, so the second start finds what
        // the first one extracted.
        for (int start = 1; start <= 2; start++) {
            System.out.println("== Start " + start);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    new Intent().putExtra("unity", "start " + start)).setup();
            String shown = "";
            AlertDialog dialog = null;
            Intent started = null;
            // Up to 1500 rounds of 20 ms, about thirty seconds, or until an activity starts.
            for (int i = 0; i < 1500 && started == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                String screen = screen(controller.get());
                // Prints the screen only when it changes, so the output lists state changes rather
                // than every poll.
                if (!screen.equals(shown))
                    System.out.println(shown = screen);
                // A newly shown dialog is compared by identity and printed once, with its title
                // and message.
                if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
                    dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                    System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
                }
                // getNextStartedActivity removes the intent, so each started activity is seen only
                // once.
                started = shadowOf(app).getNextStartedActivity();
                Thread.sleep(20);
            }
            System.out.println("Server was asked for: " + server.requests);
            // Cleared so that the second start's line lists only its own requests.
            server.requests.clear();
            if (started == null) {
                System.out.println("No activity was started.");
                break;
            }
            System.out.println("Started: " + started.getComponent().getClassName());
            // The launcher is paused and stopped before the game is built, so it is no longer in
            // front.
            controller.pause().stop();
            if (UnityPlayerActivity.class.getName().equals(started.getComponent().getClassName())) {
                // Only the game activity is built and shown; any other started activity is printed
                // by name only.
                UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class, started).setup().get();
                ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
                System.out.println("Game screen: " + ((TextView) content.getChildAt(0)).getText());
            }
        }
        server.stop();
    }

    private static String screen(MainActivity activity) throws Exception {
        TextView info = (TextView) activity.findViewById(R.id.txtInfo);
        // Before the layout is set, txtInfo is missing: this gives an empty line when there is no
        // content view at all, and "Screen: loading" otherwise.
        if (info == null)
            return activity.findViewById(android.R.id.content) == null ? "" : "Screen: loading";
        StringBuilder text = new StringBuilder("Screen: info [" + info.getText() + "]");
        // A full line reads "Screen: info [...] slot1 [...] slot2 [...] slot3 [...] slot4 [...]
        // bar 40% circle 40%".
        int[] slots = {R.id.txtDown1, R.id.txtDown2, R.id.txtDown3, R.id.txtDown4};
        for (int i = 0; i < slots.length; i++)
            text.append(" slot").append(i + 1).append(" [").append(((TextView) activity.findViewById(slots[i])).getText()).append("]");
        text.append(" bar ").append(((NumberProgressBar) activity.findViewById(R.id.numberbar1)).getProgress()).append('%');
        // The circle's library keeps its progress as a water level ratio, with no getter.
        Field level = activity.findViewById(R.id.circularFillableLoaders).getClass().getDeclaredField("waterLevelRatio");
        level.setAccessible(true);
        // The ratio becomes a percentage by rounding: 0.4 prints "circle 40%".
        text.append(" circle ").append(Math.round((Float) level.get(activity.findViewById(R.id.circularFillableLoaders)) * 100)).append('%');
        return text.toString();
    }
}
