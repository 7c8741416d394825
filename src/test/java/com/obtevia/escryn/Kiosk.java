/*
 * Shared helpers that start MainActivity as the launcher would and reach into its view tree and
 * WebView shadow. They return the page's client, its bridge and the newest dialog, and build fake
 * resource requests. Helpers that trigger work drain the main looper before they return, so
 * callers can assert right away.
 */
package com.obtevia.escryn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: the app as the launcher starts it, its WebView, bridge and dialogs. */
final class Kiosk {
    /**
     * The URL the player WebView must load at launch, including the native=1 query.
     */
    static final String PLAYER = "https://player.example/escryn/player.html?native=1";
    /**
     * Pinned to the app's package, so resolving it can only find the app's own launcher activity.
     */
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("com.obtevia.escryn");

    private Kiosk() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Same file name and mode BootReceiver reads, so tests and app share one preference state.
        return app().getSharedPreferences("escryn_device", Context.MODE_PRIVATE);
    }

    static ActivityController<MainActivity> launch() {
        // setup takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup();
        // Flushes work posted during startup, such as the first-run dialog.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView web(Activity activity) {
        // Expects the WebView as the first child of the content frame. Callers fetch it again
        // after the view is replaced, as in the renderer-crash test.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebViewClient client(Activity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    static MainActivity.CacheBridge bridge(Activity activity) {
        // The bridge is registered on the WebView under the name ESCRYNAndroid.
        return (MainActivity.CacheBridge) shadowOf(web(activity)).getJavascriptInterface("ESCRYNAndroid");
    }

    static AlertDialog dialog() {
        idle();
        // Returns the most recently created dialog even if it has since been dismissed, which
        // AdminMenuTest relies on for the blocked prompt.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static CharSequence title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle();
    }

    /** Types into the dialog's field and presses its positive button; returns the field. */
    static EditText enter(AlertDialog dialog, String text) {
        // Expects the dialog's custom view to be the EditText itself.
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(text);
        // Whether the dialog then closes is left to the app's handler, so tests check isShowing
        // themselves.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return input;
    }

    static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        // A minimal subresource request with no redirect and no gesture. The headers may be null,
        // as the navigation tests pass.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
