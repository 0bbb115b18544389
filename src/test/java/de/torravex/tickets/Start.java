/*
 * The start command's host part: Robolectric plays the device, resolves the launcher activity from
 * the manifest, builds it and prints what its screen shows. The system property "steps" plays a
 * user: steps split by ";", "Hint=Text" types into the field with that hint, any other step taps
 * the view whose text starts with it. Tests use the same helpers.
 */
package de.torravex.tickets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Activity activity = launch();
        for (String step : System.getProperty("steps", "").split(";")) if (!step.isEmpty()) act(activity, step);
        System.out.println(screen(activity));
    }

    static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.torravex.tickets");
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        return activity;
    }

    /** Lets the background work and the answers it posts to the main thread finish. */
    static void settle() throws Exception {
        for (int i = 0; i < 5; i++) { MainActivity.WORKER.submit(() -> { }).get(); shadowOf(Looper.getMainLooper()).idle(); }
    }

    static void act(Activity activity, String step) throws Exception {
        int eq = step.indexOf('=');
        View view = find(activity.getWindow().getDecorView(), eq > 0 ? step.substring(0, eq) : step);
        if (view == null) throw new AssertionError("Nicht gefunden: " + step + "\n" + screen(activity));
        if (eq > 0) ((EditText) view).setText(step.substring(eq + 1)); else view.performClick();
        settle();
    }

    private static View find(View view, String label) {
        if (view instanceof EditText && label.contentEquals(((EditText) view).getHint())) return view;
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().startsWith(label)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), label); if (found != null) return found; }
        return null;
    }

    static String screen(Activity activity) { StringBuilder out = new StringBuilder(); collect(activity.getWindow().getDecorView(), out); return out.toString(); }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) out.append("[").append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText()).append("]\n");
        else if (view instanceof TextView) out.append(((TextView) view).getText()).append("\n");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
