/*
 * Turns incoming Android intents into browser events for the Capacitor WebView. Both onCreate and
 * onNewIntent send each intent through handleIntent, which chooses between share handling (one or
 * several items) and deep-link handling by action. Share handlers build a JSON payload: text is
 * copied as is, images are read into base64 data URLs, and PDFs are passed by URI. Shared URIs
 * that point into this app's own data directory or its own content providers are dropped. If the
 * bridge and WebView exist, the payload is sent to JavaScript as a CustomEvent; otherwise it is
 * saved in the "draralin" SharedPreferences under pendingShare or pendingDeepLink.
 */
package ie.draralin.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main Activity for DraraLin Capacitor app.
 *
 * Handles:
 * - Bridge initialization
 * - Deep link intents
 * - Share intents (from other apps)
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable WebView debugging in debuggable builds only
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // FLAG_DEBUGGABLE is a single bit in ApplicationInfo.flags, so the mask test is true only
        // when that bit is set.
        WebView.setWebContentsDebuggingEnabled(debuggable);
        Log.d(TAG, "WebView debugging enabled: " + debuggable);

        // Handle initial intent
        Intent intent = getIntent();
        // This runs after super.onCreate. Whether bridge and its WebView are non-null at this
        // point decides between dispatching now and storing in SharedPreferences.
        if (intent != null) {
            handleIntent(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newer intent rather
        // than the launch intent.
        setIntent(intent);
        if (intent != null) {
            handleIntent(intent);
        }
    }

    /**
     * Route incoming intents to appropriate handlers.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        Log.d(TAG, "handleIntent - action: " + action + ", type: " + type);

        // Both share branches call type.startsWith, so a null MIME type is filtered out first.
        // VIEW intents are handled whatever their type, and all other actions are ignored.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Single item share
            handleShareIntent(intent, type);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Multiple items share
            handleShareMultipleIntent(intent, type);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            // Deep link
            handleDeepLink(intent);
        }
    }

    /**
     * Handle ACTION_SEND intent (share from other apps).
     */
    private void handleShareIntent(Intent intent, String type) {
        try {
            JSONObject shareData = new JSONObject();
            // The "type" key tells the JavaScript listener whether the payload came from the
            // single-item path or the multiple-item path.
            shareData.put("type", "single");

            // A MIME type outside these three cases still dispatches a payload, holding only type
            // "single".
            if (type.startsWith("text/")) {
                // Text content
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                String htmlText = intent.getStringExtra(Intent.EXTRA_HTML_TEXT);

                // Missing extras become empty strings, so the text payload always carries all four
                // keys.
                shareData.put("text", text != null ? text : "");
                shareData.put("subject", subject != null ? subject : "");
                shareData.put("html", htmlText != null ? htmlText : "");
                shareData.put("mimeType", type);

                // Math.min keeps substring in range for text shorter than 100 characters.
                Log.d(TAG, "Shared text: " + (text != null ? text.substring(0, Math.min(100, text.length())) : "null"));

            } else if (type.startsWith("image/")) {
                // Image content
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);

                shareData.put("subject", subject != null ? subject : "");
                shareData.put("mimeType", type);

                // Without a stream extra there is no "images" key. If conversion returns null,
                // "images" is an empty array.
                if (imageUri != null) {
                    JSONArray images = new JSONArray();
                    String base64 = uriToBase64(imageUri, type);
                    if (base64 != null) {
                        JSONObject img = new JSONObject();
                        img.put("data", base64);
                        img.put("mimeType", type);
                        images.put(img);
                    }
                    shareData.put("images", images);
                    Log.d(TAG, "Shared image from: " + imageUri.toString());
                }
            } else if (type.equals("application/pdf")) {
                // PDF documents - pass the URI instead of the content
                Uri pdfUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);

                shareData.put("subject", subject != null ? subject : "");
                shareData.put("mimeType", type);

                // The PDF is never read here. Its URI string is added only when it passes the same
                // external check used for images; otherwise the payload has no fileUri.
                if (pdfUri != null && isExternalSharedUri(pdfUri)) {
                    shareData.put("fileUri", pdfUri.toString());
                    Log.d(TAG, "Shared PDF from: " + pdfUri.toString());
                }
            }

            dispatchShareEvent(shareData);

        } catch (Exception e) {
            Log.e(TAG, "Error handling share intent", e);
        }
    }

    /**
     * Handle ACTION_SEND_MULTIPLE intent (share multiple items).
     */
    private void handleShareMultipleIntent(Intent intent, String type) {
        try {
            JSONObject shareData = new JSONObject();
            shareData.put("type", "multiple");
            shareData.put("mimeType", type);

            // Only image types are collected. Any other type dispatches just type, mimeType and
            // nothing else.
            if (type.startsWith("image/")) {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                shareData.put("subject", subject != null ? subject : "");

                if (imageUris != null) {
                    JSONArray images = new JSONArray();
                    // URIs are converted one at a time, and failed ones are skipped. The logged
                    // count is the number of URIs received, not the number of images added.
                    for (Uri uri : imageUris) {
                        // Each entry is labelled with the intent-level MIME type, not a per-item
                        // type.
                        String base64 = uriToBase64(uri, type);
                        if (base64 != null) {
                            JSONObject img = new JSONObject();
                            img.put("data", base64);
                            img.put("mimeType", type);
                            images.put(img);
                        }
                    }
                    shareData.put("images", images);
                    Log.d(TAG, "Shared " + imageUris.size() + " images");
                }
            }

            dispatchShareEvent(shareData);

        } catch (Exception e) {
            Log.e(TAG, "Error handling share multiple intent", e);
        }
    }

    /**
     * Convert a URI to a base64 data URL string.
     */
    private String uriToBase64(Uri uri, String mimeType) {
        // The check runs before any stream is opened, so app-internal content is never read.
        if (!isExternalSharedUri(uri)) {
            Log.w(TAG, "Ignoring shared URI that points into app storage: " + uri);
            return null;
        }
        // try-with-resources closes the stream on every path. openInputStream can return null,
        // which is treated as a failure.
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream == null) return null;

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            // The whole content is buffered in memory, 4096 bytes per read, until read returns -1.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, bytesRead);
            }

            byte[] byteArray = bytes.toByteArray();
            // NO_WRAP leaves out line breaks, so for type image/jpeg the result is one unbroken
            // string of the form "data:image/jpeg;base64,<encoded>".
            String base64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            return "data:" + mimeType + ";base64," + base64;

        } catch (Exception e) {
            Log.e(TAG, "Error converting URI to base64", e);
            return null;
        }
    }

    /**
     * Whether a shared URI refers to content outside this app's own storage and providers.
     */
    private boolean isExternalSharedUri(Uri uri) {
        String scheme = uri.getScheme();
        // A content URI is external when no provider resolves for its authority, or when the
        // resolved provider belongs to another package.
        if ("content".equals(scheme)) {
            String authority = uri.getAuthority();
            if (authority == null) return false;
            ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
            return info == null || !getPackageName().equals(info.packageName);
        }
        // Canonicalizing resolves ".." and symlinks before the comparison. For example, dataDir +
        // "/../" + its own last segment + "/files/x" becomes a path under dataDir and is rejected.
        if ("file".equals(scheme)) {
            String path = uri.getPath();
            if (path == null) return false;
            try {
                String canonical = new File(path).getCanonicalPath();
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                // Appending the separator stops a sibling directory such as dataDir + "_other"
                // from matching the prefix.
                return !(canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator));
            } catch (IOException e) {
                // A path that cannot be canonicalized is treated as internal and refused.
                return false;
            }
        }
        // Any other scheme, or a missing scheme, is accepted as external.
        return true;
    }

    /**
     * Dispatch share event to WebView.
     */
    private void dispatchShareEvent(JSONObject shareData) {
        if (bridge != null && bridge.getWebView() != null) {
            String escapedJson = shareData.toString().replace("\\", "\\\\").replace("'", "\\'");

            // The script runs on the WebView's thread 500 ms later. The JSON text goes into the
            // script directly as the object literal for the event's detail.
            bridge.getWebView().postDelayed(() -> {
                String js = "console.log('[Native] Dispatching sharedContentReceived'); " +
                    "window.dispatchEvent(new CustomEvent('sharedContentReceived', { detail: " +
                    shareData.toString() +
                    " }));";
                bridge.getWebView().evaluateJavascript(js, null);
                Log.d(TAG, "Dispatched sharedContentReceived event");
            }, 500);
        } else {
            Log.w(TAG, "Bridge or WebView not ready, storing share data for later");
            // A single key is used, so a second pending share replaces the first. apply() writes
            // asynchronously.
            getSharedPreferences("draralin", MODE_PRIVATE)
                .edit()
                .putString("pendingShare", shareData.toString())
                .apply();
        }
    }

    /**
     * Sends a VIEW intent's URI to the WebView as a deepLinkReceived event, or stores it when the
     * WebView is not ready. An intent with no data URI does nothing.
     */
    private void handleDeepLink(Intent intent) {
        Uri data = intent.getData();
        Log.d(TAG, "handleDeepLink - data: " + data);

        if (data != null) {
            String url = data.toString();
            Log.d(TAG, "Deep link URL: " + url);

            // Check for OAuth data passed in the extras
            String oauthData = intent.getStringExtra("oauth_data");
            if (oauthData != null) {
                Log.d(TAG, "OAuth data from extras: " + oauthData.substring(0, Math.min(50, oauthData.length())));
                // Reconstruct full URL with fragment
                url = "draralin://oauth-callback#" + oauthData;
            }

            // Dispatch to JavaScript
            if (bridge != null && bridge.getWebView() != null) {
                String finalUrl = url;
                // Unlike share events, this is posted with no delay.
                bridge.getWebView().post(() -> {
                    String js = "console.log('[Native] Dispatching deepLinkReceived'); " +
                        "window.dispatchEvent(new CustomEvent('deepLinkReceived', { detail: { url: '" +
                        finalUrl.replace("\\", "\\\\").replace("'", "\\'") +
                        "' } }));";
                    bridge.getWebView().evaluateJavascript(js, null);
                    Log.d(TAG, "Dispatched deepLinkReceived event for: " + finalUrl.substring(0, Math.min(80, finalUrl.length())));
                });
            } else {
                // WebView not ready yet - store the URL
                Log.w(TAG, "Bridge or WebView not ready, storing URL for later");
                // This uses the same preferences file as pending shares but its own key, and a
                // later link overwrites an earlier one.
                getSharedPreferences("draralin", MODE_PRIVATE)
                    .edit()
                    .putString("pendingDeepLink", url)
                    .apply();
            }
        }
    }
}
