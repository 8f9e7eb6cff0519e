/*
 * Starts MainActivity under Robolectric in each way the launcher or another app starts it, then
 * checks the last JavaScript its WebView evaluated. The helpers build an intent, start the
 * activity with setup(), advance the main looper 600 ms, and read the WebView as the first child
 * of the content view. shareDetail cuts the JSON detail out of the sharedContentReceived script.
 * Shared files are written to a temporary folder or to the app's data directory, and one test
 * swaps in a WebView shadow that records the debugging flag.
 */
package ie.draralin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each job of MainActivity, started as the launcher or another app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A URI under the app's own file provider authority, used to show that content from inside the
     * app yields no images.
     */
    private static final Uri OWN_IMAGE = Uri.parse("content://ie.draralin.app.fileprovider/files/own.png");

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; files here count as
     * coming from outside the app.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startDispatchesNothing() {
        // A plain launcher start evaluates no script at all, so the result is null rather than an
        // empty string.
        assertNull(lastScript(start(new Intent(Intent.ACTION_MAIN))));
    }

    @Test
    @Config(shadows = DebuggingFlag.class)
    public void webViewDebuggingOnlyInDebuggableBuild() {
        start(new Intent(Intent.ACTION_MAIN));
        assertFalse(DebuggingFlag.enabled);
        // The first start runs with a non-debuggable application, so the flag stays false; only
        // after this flag is set does the second start turn it on.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        start(new Intent(Intent.ACTION_MAIN));
        assertTrue(DebuggingFlag.enabled);
    }

    @Test
    public void sharedTextReachesWebView() throws Exception {
        Intent intent = send("text/plain");
        // The quotes, apostrophe and backslash check that escaping survives from the script into
        // the parsed JSON.
        intent.putExtra(Intent.EXTRA_TEXT, "say \"it's\" C:\\dir").putExtra(Intent.EXTRA_SUBJECT, "Note");
        JSONObject detail = shareDetail(intent);
        assertEquals("single", detail.getString("type"));
        assertEquals("say \"it's\" C:\\dir", detail.getString("text"));
        assertEquals("Note", detail.getString("subject"));
        // No EXTRA_HTML was given, and the detail carries an empty string for it rather than
        // omitting the key.
        assertEquals("", detail.getString("html"));
        assertEquals("text/plain", detail.getString("mimeType"));
    }

    @Test
    public void sharedImageArrivesAsDataUrlUnlessInsideApp() throws Exception {
        Intent outside = send("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file(folder.getRoot(), "a")));
        // The file holds the single byte 'a' (0x61), which encodes in base64 as YQ==.
        assertEquals("data:image/png;base64,YQ==", shareDetail(outside).getJSONArray("images").getJSONObject(0).getString("data"));

        File dataDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        Intent insideData = send("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file(dataDir, "b")));
        assertEquals(0, shareDetail(insideData).getJSONArray("images").length());

        // The one-byte stream makes the URI readable, so an empty images array comes from where
        // the URI points and not from a failed read.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
            .registerInputStream(OWN_IMAGE, new ByteArrayInputStream(new byte[] {1}));
        Intent ownProvider = send("image/png").putExtra(Intent.EXTRA_STREAM, OWN_IMAGE);
        assertEquals(0, shareDetail(ownProvider).getJSONArray("images").length());
    }

    @Test
    public void sharedPdfPassesUriOnlyFromOutside() throws Exception {
        Uri other = Uri.parse("content://com.example.files/doc.pdf");
        assertEquals(other.toString(),
            shareDetail(send("application/pdf").putExtra(Intent.EXTRA_STREAM, other)).getString("fileUri"));
        Uri own = Uri.parse("content://ie.draralin.app.fileprovider/files/doc.pdf");
        // A PDF from the app's own provider leaves out the fileUri key entirely.
        assertFalse(shareDetail(send("application/pdf").putExtra(Intent.EXTRA_STREAM, own)).has("fileUri"));
    }

    @Test
    public void severalImagesArriveInOrderSkippingUnreadable() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg");
        // The middle file is never written, so it cannot be read and is dropped; the other two
        // keep their order, a then b (YQ==, Yg==).
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
            Uri.fromFile(file(folder.getRoot(), "a")),
            Uri.fromFile(new File(folder.getRoot(), "missing")),
            Uri.fromFile(file(folder.getRoot(), "b")))));
        JSONObject detail = shareDetail(intent);
        JSONArray images = detail.getJSONArray("images");
        assertEquals("multiple", detail.getString("type"));
        assertEquals(2, images.length());
        assertEquals("data:image/jpeg;base64,YQ==", images.getJSONObject(0).getString("data"));
        assertEquals("data:image/jpeg;base64,Yg==", images.getJSONObject(1).getString("data"));
    }

    @Test
    public void deepLinkReachesWebViewAlsoAsNewIntent() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("draralin://open?q=it's"));
        // The apostrophe in the URL must arrive escaped as \' inside the single-quoted JavaScript
        // string.
        assertTrue(lastScript(start(link)).contains("'deepLinkReceived', { detail: { url: 'draralin://open?q=it\\'s' }"));

        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        // The expected URL drops the query ?x=1 and carries the oauth_data extra as a fragment
        // after '#'.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("draralin://oauth-callback?x=1"))
            .putExtra("oauth_data", "access_token=abc"));
        assertTrue(lastScript(controller).contains("{ url: 'draralin://oauth-callback#access_token=abc' }"));
    }

    @Test
    public void shareAndLinkAreKeptWhenBridgeIsNotReady() {
        // The controller is not created yet, so both intents arrive before any bridge exists and
        // end up in the "draralin" preferences.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.newIntent(send("text/plain").putExtra(Intent.EXTRA_TEXT, "later"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("draralin://later")));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("draralin", Context.MODE_PRIVATE);
        assertTrue(prefs.getString("pendingShare", "").contains("\"text\":\"later\""));
        assertEquals("draralin://later", prefs.getString("pendingDeepLink", null));
        // create() alone dispatches nothing, even after the looper has run past the delay.
        assertNull(lastScript(controller.create()));
    }

    @Test
    public void sendWithoutTypeDispatchesNothing() {
        // ACTION_SEND without a MIME type dispatches nothing, even with text attached.
        assertNull(lastScript(start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "x"))));
    }

    /** Records the WebView debugging flag, which Robolectric's own WebView shadow drops. */
    @Implements(WebView.class)
    public static class DebuggingFlag extends ShadowWebView {
        /**
         * Static so that the value set during a start can be read after it; it holds whatever the
         * last call passed.
         */
        static boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            DebuggingFlag.enabled = enabled;
        }
    }

    private static Intent send(String type) {
        return new Intent(Intent.ACTION_SEND).setType(type);
    }

    private static File file(File dir, String content) throws Exception {
        // The content also names the file, so "a" becomes a.img holding the byte 'a'.
        File file = new File(dir, content + ".img");
        // This creates the directory when it is missing, as it can be for the app's data
        // directory.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    private static ActivityController<MainActivity> start(Intent intent) {
        // setup() takes the activity through create, start and resume, so intent handling runs
        // before the looper is advanced.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper past the dispatch delay and returns the last script the WebView evaluated. */
    private static String lastScript(ActivityController<MainActivity> controller) {
        // With less idle time, the read could happen before the delayed dispatch has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // BridgeActivity sets the WebView itself as the content view, so it is child 0 of
        // android.R.id.content.
        return shadowOf((WebView) content.getChildAt(0)).getLastEvaluatedJavascript();
    }

    private static JSONObject shareDetail(Intent intent) throws Exception {
        String script = lastScript(start(intent));
        // The 35 is the length of "'sharedContentReceived', { detail: ", so the substring starts
        // at the JSON's opening brace and stops before the final " }));".
        String detail = script.substring(script.indexOf("'sharedContentReceived', { detail: ") + 35, script.lastIndexOf(" }));"));
        return new JSONObject(detail);
    }
}
