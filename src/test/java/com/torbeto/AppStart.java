package com.torbeto;

import android.app.Activity;
import android.content.Intent;

import com.torbeto.ui.StartupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start, not a test (surefire's default includes leave it out): `mvn -q test -Dtest=AppStart`.
 * Starts the server stand-in, creates StartupActivity as the launcher does, lets its wait run out, then
 * creates each activity the app starts in turn, printing what each screen shows.
 */
public class AppStart extends Harness {
    @Test
    public void start() throws Exception {
        Activity current = Robolectric.buildActivity(StartupActivity.class).setup().get();
        show(current);
        // At most 8 screens, so screens that keep opening each other still end the walk.
        for (int screens = 0; screens < 8; screens++) {
            Intent next = null;
            for (long end = System.currentTimeMillis() + 6000; next == null && System.currentTimeMillis() < end; ) {
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                next = nextStarted(current);
                Thread.sleep(50);
            }
            // No start within the wait ends the walk.
            if (next == null) break;
            current = open(next);
            show(current);
        }
        System.out.println("== end: no further screen opened");
    }

    private static void show(Activity a) {
        // Runs pending posts so the printed texts are the ones the screen has filled in.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        System.out.println("== " + a.getClass().getSimpleName() + " (" + a.getTitle() + ")");
        System.out.print(texts(a.getWindow().getDecorView()));
    }
}
