/*
 * Launches the app's launcher activity under Robolectric with native graphics, then follows each
 * activity it starts, as the system would, until one starts nothing. The last activity reached is
 * the one reported: its visible texts and hints are printed by walking its view tree, and its
 * decor view is drawn into a bitmap saved as a PNG under target.
 */
package com.prirotia.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches the app as Android does, under Robolectric, on a fresh install.
 * Not part of the test suite: run it with mvn -B -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Robolectric has already created the Application named in the manifest (MyApp).
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first matching activity is used; with no launcher activity in this package,
        // get(0) throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        // Naming the class makes the intent explicit, so getComponent in the loop is non-null for
        // the first activity too.
        Intent intent = launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity activity = null;
        // Follows each activity that the current one opens, as the system would.
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup runs the activity through create, start, resume and visible, so any activity
            // it starts in those callbacks is recorded and the views get a size.
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("started " + screen.getName());
            // Gives null when this activity started nothing, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // The launch intent is non-null, so the loop runs at least once and activity is set here.
        System.out.println("screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The size comes from the layout done by setup; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /**
     * Walks depth-first in child order; a view that is not VISIBLE hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // A hint is printed only when the text is empty.
            if (text.length() > 0) {
                System.out.println("  text: " + text);
            } else if (hint != null) {
                System.out.println("  hint: " + hint);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
