/*
 * Launches MainActivity through Kiosk and inspects the player WebView through its shadow. It
 * checks the loaded URL, the settings and the window flags. It also checks which requests are
 * answered from bundled assets, which navigations are blocked, and how the bridge, JavaScript
 * confirm, renderer crashes, pause and resume, and first-run dialogs behave.
 */
package com.obtevia.escryn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensFullScreenPlayer() {
        // Both the launcher and the home intent resolve to MainActivity, so the app can serve as
        // the device's home screen.
        ResolveInfo info = Kiosk.app().getPackageManager().resolveActivity(Kiosk.LAUNCHER, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(Kiosk.LAUNCHER.getPackage());
        assertEquals(MainActivity.class.getName(), Kiosk.app().getPackageManager().resolveActivity(home, 0).activityInfo.name);
        MainActivity activity = Kiosk.launch().get();

        WebView web = Kiosk.web(activity);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(Kiosk.PLAYER, shadow.getLastLoadedUrl());
        assertEquals(Color.BLACK, shadow.getBackgroundColor());
        assertNotNull(shadow.getJavascriptInterface("ESCRYNAndroid"));
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // File and content URLs are closed to the page, and http content on the https page is
        // never allowed.
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void shellIsServedFromAssetsOnlyForBundledGets() throws IOException {
        MainActivity activity = Kiosk.launch().get();
        WebViewClient client = Kiosk.client(activity);
        WebView web = Kiosk.web(activity);

        // A GET for player.html on the player host is answered from a bundled asset, recognised by
        // the cacheMedia text in its body.
        WebResourceResponse page = client.shouldInterceptRequest(web,
                Kiosk.request("GET", "https://player.example/escryn/player.html", Collections.emptyMap()));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("cacheMedia"));
        assertEquals("application/javascript", client.shouldInterceptRequest(web,
                Kiosk.request("GET", "https://player.example/escryn/config.js", Collections.emptyMap())).getMimeType());
        // Only the listed top-level shell files are served. Another script or a nested path
        // returns null and is left to the network.
        for (String url : new String[] {"https://player.example/escryn/player.js",
                "https://player.example/escryn/nested/player.html"}) {
            assertNull(url, client.shouldInterceptRequest(web, Kiosk.request("GET", url, Collections.emptyMap())));
        }
        // The same URL with POST is not intercepted.
        assertNull(client.shouldInterceptRequest(web,
                Kiosk.request("POST", "https://player.example/escryn/player.html", Collections.emptyMap())));
    }

    @Test
    public void navigationStaysOnThePlayerPage() {
        MainActivity activity = Kiosk.launch().get();
        WebViewClient client = Kiosk.client(activity);
        WebView web = Kiosk.web(activity);

        // false lets the WebView load the player page. Each URL with another host, the http scheme
        // or another page must return true, which blocks it.
        assertFalse(client.shouldOverrideUrlLoading(web, Kiosk.request("GET", Kiosk.PLAYER, null)));
        for (String url : new String[] {"https://evil.example/escryn/player.html",
                "http://player.example/escryn/player.html", "https://player.example/escryn/other.html"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, Kiosk.request("GET", url, null)));
        }
    }

    @Test
    public void canConfigureOnlyWithoutPin() throws Exception {
        MainActivity activity = Kiosk.launch().get();
        // canConfigure reads the preferences on each call, so storing a hash after launch flips it
        // without a relaunch.
        assertTrue(Kiosk.bridge(activity).canConfigure());
        Kiosk.prefs().edit().putString("pin_hash", PinHash.create("123456")).apply();
        assertFalse(Kiosk.bridge(activity).canConfigure());
    }

    @Test
    public void confirmIsAnsweredByNativeDialog() {
        MainActivity activity = Kiosk.launch().get();
        WebChromeClient chrome = shadowOf(Kiosk.web(activity)).getWebChromeClient();
        boolean[] answers = new boolean[3];
        // Three rounds: the positive button, the negative button, and 0, which marks a cancel
        // instead of a click.
        int[] button = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, 0};
        for (int i = 0; i < 3; i++) {
            int index = i;
            // Returning true tells the WebView the app will answer; the JsResult callback records
            // what the page receives.
            assertTrue(chrome.onJsConfirm(Kiosk.web(activity), Kiosk.PLAYER, "¿Borrar?",
                    new JsResult(result -> answers[index] = result.getResult())));
            AlertDialog dialog = Kiosk.dialog();
            assertEquals("¿Borrar?", shadowOf(dialog).getMessage());
            if (button[i] != 0) dialog.getButton(button[i]).performClick();
            else dialog.cancel();
            Kiosk.idle();
        }
        // Only the positive button confirms; both the negative button and a cancel report false.
        assertTrue(answers[0]);
        assertFalse(answers[1]);
        assertFalse(answers[2]);
    }

    @Test
    public void rendererCrashRebuildsThePlayer() {
        MainActivity activity = Kiosk.launch().get();
        WebView dead = Kiosk.web(activity);

        // Returning true reports the crash as handled. The app must then destroy the dead view and
        // load the player into a new one.
        assertTrue(Kiosk.client(activity).onRenderProcessGone(dead, null));
        WebView fresh = Kiosk.web(activity);
        assertNotSame(dead, fresh);
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertEquals(Kiosk.PLAYER, shadowOf(fresh).getLastLoadedUrl());
    }

    @Test
    public void pauseAndResumeReachThePageVideos() {
        ActivityController<MainActivity> controller = Kiosk.launch();
        ShadowWebView web = shadowOf(Kiosk.web(controller.get()));

        controller.pause();
        // Pausing runs page script that pauses its videos and also pauses the WebView itself, and
        // resuming does the reverse.
        assertTrue(web.getLastEvaluatedJavascript().contains("v.pause()"));
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.getLastEvaluatedJavascript().contains("v.play()"));
        assertTrue(web.wasOnResumeCalled());
    }

    @Test
    public void welcomeShowsOnceAndPermissionHelpFollows() {
        // setup_seen is not set here, so the welcome dialog opens.
        MainActivity activity = Kiosk.launch().get();
        AlertDialog welcome = Kiosk.dialog();
        assertEquals("ESCRYN al encender", Kiosk.title(welcome));
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Kiosk.idle();
        assertTrue(Kiosk.prefs().getBoolean("setup_seen", false));
        // Accepting the welcome opens the system's home-app settings.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        Kiosk.prefs().edit().putBoolean("return_on_wake", true).apply();
        ShadowSettings.setCanDrawOverlays(false);
        Kiosk.launch();
        // On a later launch, with return on wake on and no overlay permission, the permission help
        // dialog appears.
        assertEquals("Permiso de inicio automático", Kiosk.title(Kiosk.dialog()));
    }
}
