/*
 * Drives the head image flow end to end: a click on Mine's header opens the head image screen, and
 * its photo button starts a chooser. The test answers that chooser with a generated 600x400 PNG,
 * then checks the uploaded binary and the user on the server, and checks that Mine's header shows
 * the new image. The main and screen fields are shared by both tests, and pickFromPhotos reassigns
 * screen, so later results go to the newest screen. The first test then stops the server to check
 * the failure path, and the second test feeds a camera result that comes with no intent.
 */
package com.torbeto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.torbeto.ui.MainTabActivity;
import com.torbeto.ui.SingleFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import stubserver.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: a head image picked from Mine's header is resampled, uploaded, set on the server and shown. */
public class HeadImageTest extends Harness {
    /**
     * The main screen that every head image screen here is opened from; it must be set before
     * pickFromPhotos is called.
     */
    private MainTabActivity main;
    /**
     * The head image screen most recently opened; receiveResult calls must target this one, since
     * the previous one may have finished.
     */
    private SingleFragmentActivity screen;

    /** Opens the head image screen from Mine's header and picks from photos; returns the chooser intent. */
    private Intent pickFromPhotos() {
        // Needs main to be set already, because the click goes to Mine's header on that activity.
        main.findViewById(R.id.main_head).performClick();
        screen = open(nextStarted(main));
        screen.findViewById(R.id.button_select_head_image_from_photos).performClick();
        // The returned chooser intent is the request that receiveResult must be given back, so
        // that the result is matched to it.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    private static void writeImage(File f) throws Exception {
        // The image is 600x400, so the expected upload of 300x200 asserted below is exactly half
        // of each side.
        BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        // Fills every pixel with one colour, so the image content does not affect the test.
        for (int x = 0; x < 600; x++) for (int y = 0; y < 400; y++) img.setRGB(x, y, 0x3366cc);
        ImageIO.write(img, "png", f);
    }

    @Test
    public void pickedImageIsResampledUploadedAndShownOnMine() throws Exception {
        main = openMain("student");
        Intent chooser = pickFromPhotos();
        // The chooser wraps the actual pick request as its EXTRA_INTENT; the assertions check that
        // one, not the chooser itself.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picked = new File(app().getFilesDir(), "picked.png");
        writeImage(picked);
        Intent result = new Intent().setData(Uri.fromFile(picked));
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, result);
        Model.User me = server.users.get("1");
        // Waits until the user's image_hash is no longer "101", which the test treats as the value
        // before this upload.
        waitFor("head image set", () -> !"101".equals(me.image_hash));
        Model.Binary up = server.binaries.get(me.image_hash);
        // Decoding the stored bytes with ImageIO shows they form a readable image, beyond what the
        // mime field says.
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(up.data));
        assertEquals("image/jpeg", up.mime);
        assertEquals(300, sent.getWidth());
        assertEquals(200, sent.getHeight());
        // Both the screen finishing and the success toast happen asynchronously, so they are
        // awaited together in one condition.
        waitFor("done", () -> screen.isFinishing() && "上传头像成功".equals(ShadowToast.getTextOfLatestToast()));
        ImageView head = main.findViewById(R.id.main_head);
        // Assumes the header's drawable is a BitmapDrawable once it is set; a width of 300
        // identifies the uploaded image.
        waitFor("Mine shows it", () -> ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 300);

        // a failed upload says so and keeps the screen and the image
        String hash = me.image_hash;
        // A new screen is opened because the first one finished. The same result intent and the
        // same picked file are reused.
        chooser = pickFromPhotos();
        // The server is stopped before the result is delivered, so the upload of that result is
        // the call that fails.
        server.stop();
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, result);
        waitToast("上传头像失败，请稍后再试");
        assertFalse(screen.isFinishing());
        assertEquals(hash, me.image_hash);
    }

    @Test
    public void cameraResultWithoutIntentIsHandled() {
        main = openMain("student");
        main.findViewById(R.id.main_head).performClick();
        screen = open(nextStarted(main));
        // Set before the camera button is pressed, so the screen sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers SubmitWorkTest.MediaScan under MediaStore.AUTHORITY, so content requests made
        // to that authority reach a provider.
        Robolectric.setupContentProvider(SubmitWorkTest.MediaScan.class, MediaStore.AUTHORITY);
        screen.findViewById(R.id.button_select_head_image_from_cameras).performClick();
        // the camera reports success without writing the file and without a result intent
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Deletes the file at the EXTRA_OUTPUT path, as if the camera never wrote it.
        new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        // (here the missing file still decodes, to a stand-in bitmap; on a device the upload fails)
        waitFor("the upload's answer", () -> ShadowToast.getTextOfLatestToast().startsWith("上传头像"));
    }
}
