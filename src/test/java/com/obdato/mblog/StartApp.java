/*
 * Boots the app under Robolectric with native graphics and shows what its first screen holds. The
 * launcher activity is found by asking the package manager for the app's MAIN/LAUNCHER entry, not
 * by naming a class, and is run through its full lifecycle. printTexts then walks the decor view
 * tree and prints the visible texts, and the same decor view is drawn into a bitmap and saved as a
 * PNG.
 */
package com.obdato.mblog;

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

import java.io.FileOutputStream;

import stub.server.Backend;

/**
 * Starts the app as a phone would (README: the start command): the backend stand-in, then the manifest's
 * MAIN/LAUNCHER activity. Prints the texts on screen and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Runs before the launch so that anything the activity reaches during setup finds the
        // backend already up.
        Backend.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The query is limited to the app's own package, and get(0) takes the first match. An
        // empty result throws here instead of going on.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // asSubclass makes a manifest entry that is not an Activity fail here with
        // ClassCastException, before buildActivity gets it.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the decor view is
        // attached and laid out before it is read below.
        Activity activity = Robolectric.buildActivity(launcher).setup().get();

        View decor = activity.getWindow().getDecorView();
        System.out.println("Launcher: " + launcher.getName());
        printTexts(decor);
        // The bitmap takes the decor view's laid-out size. A zero width or height would make
        // createBitmap throw, so this depends on setup having measured the window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // already exist. PNG is lossless, so the quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped together
     * with its whole subtree, so text inside a hidden container is never printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // A TextView is printed only if it has text or a hint. Text wins over the hint, and a
            // hint on its own is shown in brackets: an empty EditText with hint "Name" prints
            // "EditText: [Name]".
            if (text.length() > 0 || hint != null) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text : "[" + hint + "]"));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
