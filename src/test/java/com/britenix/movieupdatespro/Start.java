/*
 * Starts the launcher activity and prints, in depth-first order, the text of every visible
 * non-empty TextView on its screen. It then prints the title and message of each alert dialog
 * still showing, and the latest toast, if any.
 */
package com.britenix.movieupdatespro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here: no test. It resolves the manifest's launcher
 * activity, starts it with the app's own MyApplication, and prints what the screen shows. Run it
 * with the README's start command; Surefire's default run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first match is taken; with no launcher activity in the manifest, this fails with an
        // IndexOutOfBoundsException.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // asSubclass fails with a ClassCastException if the named class is not an Activity.
        Class<? extends Activity> main = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // The launch intent is passed so the activity sees ACTION_MAIN with the launcher category,
        // as when started from a home screen.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        print(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                System.out.println("[dialog] " + shadowOf((AlertDialog) dialog).getTitle()
                        + ": " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        // Only the latest toast is printed; earlier ones from the start are not.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view) {
        // An invisible or gone view hides everything it contains, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
