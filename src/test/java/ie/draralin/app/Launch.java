package ie.draralin.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity with an intent built from the command line, on Robolectric in place of a device,
 * and prints the last JavaScript its WebView evaluated.
 *
 * Arguments: ACTION (MAIN, SEND, SEND_MULTIPLE, VIEW), then key=value pairs: type, data,
 * stream (a file path or URI, repeatable), or any other name as a string extra.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Robolectric loads this class again in its own class loader, so the arguments go on as a
     * system property.
     */
    public static void main(String[] args) {
        // Robolectric loads this class again in its own class loader: hand the arguments on as a property
        System.setProperty("launch.args", String.join("\n", args));
        // The single @Test runs under RobolectricTestRunner. The exit status is 0 only if it
        // passed, and each failure's trace is printed first.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        // Arguments are split on newlines, so an argument that holds a newline arrives as two.
        String[] args = System.getProperty("launch.args").split("\n");
        Intent intent = new Intent("android.intent.action." + args[0]);
        String type = null;
        Uri data = null;
        ArrayList<Uri> streams = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            // An argument without '=' throws here. The value runs from the first '=' on, so
            // "data=a=b" gives value "a=b".
            String key = args[i].substring(0, args[i].indexOf('='));
            String value = args[i].substring(key.length() + 1);
            if (key.equals("type")) {
                type = value;
            } else if (key.equals("data")) {
                data = Uri.parse(value);
            } else if (key.equals("stream")) {
                Uri uri = Uri.parse(value);
                // A stream without a scheme counts as a local path, e.g. "x.png" becomes a file
                // URI of its absolute path.
                streams.add(uri.getScheme() != null ? uri : Uri.fromFile(new File(value).getAbsoluteFile()));
            } else {
                intent.putExtra(key, value);
            }
        }
        // Set both together, because setData or setType alone clears the other.
        intent.setDataAndType(data, type);
        // Only SEND_MULTIPLE gets the whole list. Other actions get just the first stream, and the
        // rest are dropped.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        } else if (!streams.isEmpty()) {
            intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Run the main looper 600 ms so delayed dispatch has happened before reading the script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(shadowOf(webView).getLastEvaluatedJavascript());
    }
}
