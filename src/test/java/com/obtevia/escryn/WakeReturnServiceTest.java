/*
 * Exercises WakeReturnService after the player has left the screen. setUp turns return_on_wake on,
 * grants overlay permission and reports the device as interactive. start asks syncState to start
 * the service and builds it from the recorded intent. wake sends screen-off and screen-on
 * broadcasts and returns whatever activity was started. The static calls pauseForSettings,
 * resumeAfterSettings and playerHidden act on the same service between those broadcasts.
 */
package com.obtevia.escryn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class WakeReturnServiceTest {
    private final Application app = Kiosk.app();

    @Before
    public void setUp() {
        // The player has left the screen, as when the TV sleeps or another app opens.
        Kiosk.launch().pause();
        Kiosk.prefs().edit().putBoolean("return_on_wake", true).apply();
        ShadowSettings.setCanDrawOverlays(true);
        // The power manager then reports the screen as interactive.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
    }

    /** Starts the service as syncState asks the system to. */
    private ServiceController<WakeReturnService> start() {
        // syncState reports true here, when it starts the service, and also later, when it stops
        // it.
        assertTrue(WakeReturnService.syncState(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WakeReturnService.class.getName(), started.getComponent().getClassName());
        // Runs create and then a start command with start id 1, as the system would after
        // startService.
        return Robolectric.buildService(WakeReturnService.class, started).create().startCommand(0, 1);
    }

    /** Turns the screen off and on, then waits past the first reopen attempt. */
    private Intent wake() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Kiosk.idle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void screenOnReopensPlayerAfterScreenOff() {
        WakeReturnService service = start().get();
        // The service runs in the foreground with notification 107 and this title.
        assertEquals(107, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("ESCRYN en pantalla",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        Intent reopen = wake();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        // A service has no task of its own, so the reopen needs NEW_TASK.
        assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void noReturnWhileSettingsOpenOrWithoutOverlayPermission() {
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Kiosk.idle();
        // The pause comes between screen off and screen on. Even with playerHidden and three
        // seconds passing, nothing may reopen.
        WakeReturnService.pauseForSettings();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        WakeReturnService.playerHidden(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Ends the settings pause, so in the next check the missing overlay permission is the only
        // thing that stops the reopen.
        WakeReturnService.resumeAfterSettings();

        ShadowSettings.setCanDrawOverlays(false);
        assertNull(wake());
    }

    @Test
    public void playerHiddenMarksReturnAndTurningOffForgetsIt() {
        start();
        // Records that the player should come back when the screen next wakes.
        WakeReturnService.playerHidden(app);
        assertTrue(Kiosk.prefs().getBoolean("pending_wake_return", false));

        Kiosk.prefs().edit().putBoolean("return_on_wake", false).apply();
        // With the option off, syncState stops the service and removes the pending flag entirely,
        // not just sets it false.
        assertTrue(WakeReturnService.syncState(app));
        assertEquals(WakeReturnService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(Kiosk.prefs().contains("pending_wake_return"));

        // The stopped service may still hear a screen-on; it must not mark a return again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Kiosk.idle();
        assertFalse(Kiosk.prefs().contains("pending_wake_return"));
    }
}
