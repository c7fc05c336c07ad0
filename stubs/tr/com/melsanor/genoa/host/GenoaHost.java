/*
 * Stand-in for the Android system and the web layer (the start): launches MainActivity, posts each
 * line of the -Dmessages file to androidBridge, answers the system's screens and prints each reply.
 */
package tr.com.melsanor.genoa.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import tr.com.melsanor.genoa.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class GenoaHost {
    @Test
    public void run() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (final String message : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            post(activity, message);
            String reply;
            while ((reply = await(activity)) == null) {
                answer(activity);
            }
            System.out.println(reply);
        }
    }

    public static void post(final MainActivity activity, final String message) {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage(message);
    }

    /** Runs the app until it replies to the web layer, or starts an activity for a result (null). */
    public static String await(final MainActivity activity) throws InterruptedException {
        final ShadowWebViewEngine engine = Shadow.extract(activity.getBridge().getWebView());
        for (int tries = 0; tries < 1000; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!engine.scripts.isEmpty()) {
                return engine.scripts.poll();
            }
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                return null;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The bridge did not reply.");
    }

    /**
     * Unlike Android, where a chooser or picker waits for the user, each activity started for a
     * result is answered at once here: a chooser has its shared stream read, its size printed and
     * OK returned, and any other request gets OK with the -DsaveTo file as its data, or is
     * cancelled when that property is unset.
     */
    private static void answer(final MainActivity activity) throws Exception {
        final ShadowActivity shadow = shadowOf(activity);
        final Intent started = shadow.getNextStartedActivityForResult().intent;
        Intent result = null;
        if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
            final Uri uri = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            try (InputStream shared = activity.getContentResolver().openInputStream(uri)) {
                System.out.println("Shared " + uri.getLastPathSegment() + ": " + shared.readAllBytes().length + " bytes");
            }
            result = new Intent();
        } else if (System.getProperty("saveTo") != null) {
            result = new Intent().setData(Uri.fromFile(new File(System.getProperty("saveTo"))));
        }
        shadow.receiveResult(started, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }
}
