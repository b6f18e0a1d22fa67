/*
 * Runs the app's launcher activity inside Robolectric and reports what the user would see first.
 * launch() resolves the MAIN/LAUNCHER intent against the manifest, builds and shows that activity,
 * and drains the main looper. It then prints any preference rows from the standard list and passes
 * the decor view to save(). If a dialog is still showing, printTexts() walks its view tree and
 * save() writes a second image.
 */
package de.melvanex.whoscalling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does, under Robolectric: resolves the launcher activity from the
 * manifest, lets Robolectric create the Application and that activity, then prints the screen
 * and any dialog on top and saves PNGs of both under target/.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // If the manifest declares no launcher activity for this package, info is null and the
        // next line throws, so the test fails here.
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        // Makes the intent explicit, so the activity receives the same component-addressed intent
        // a home screen would send.
        launch.setClassName(app, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() drives the lifecycle through resume, and visible() shows the window, so the
        // decor view is laid out and has a size when save() reads it.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
        // Runs tasks still queued on the main looper, so work posted during startup, such as
        // showing a dialog, is done before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Screen: " + activity.getTitle());
        // Screens that are not list-based have no such view; list and adapter stay null and the
        // loop below prints no rows.
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only Preference items are printed; a summary is added after " | " only when one is
            // set, e.g. "row: Car mode | Only over Bluetooth".
            if (item instanceof Preference) {
                Preference p = (Preference) item;
                System.out.println("  row: " + p.getTitle() + (p.getSummary() != null ? " | " + p.getSummary() : ""));
            }
        }
        save(activity.getWindow().getDecorView(), "target/launch-screen.png");

        // The latest dialog may already have been dismissed, so it is printed and saved only while
        // isShowing() is true.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), "target/launch-dialog.png");
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static void save(View view, String path) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out
        // still gives a 1x1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist; the test expects target/
        // to be present.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
