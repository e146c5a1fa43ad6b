/*
 * Launches the app the way a phone does under Robolectric and prints a text dump of the first
 * screen. The launcher intent picks the activity class, setup runs it through to resumed, and
 * print walks the decor view tree. It asserts nothing, so it is a diagnostic run that fails only
 * if start-up throws.
 */
package com.ixtevex.thingcom.mower_wifi_ble;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as a phone does: the manifest's launcher intent,
 * MowerApplication, then MainActivity; prints what the main screen shows.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = Robolectric.buildActivity(launchClass(launch), launch).setup().get();
        System.out.println("Application: " + main.getApplication().getClass().getSuperclass().getName());
        System.out.println("Screen: " + main.getClass().getName());
        print(main.getWindow().getDecorView(), "");
    }

    /**
     * Turns the component class name in the launcher intent into a class; a name missing from the
     * classpath becomes an IllegalStateException that fails the run.
     */
    private static Class<? extends Activity> launchClass(Intent launch) {
        try {
            return Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view, String indent) {
        // Returning early skips the whole subtree of a hidden or gone view, not just the view
        // itself.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views with neither an id nor text are not printed, but their children are still walked,
        // and each level adds two spaces of indent.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
