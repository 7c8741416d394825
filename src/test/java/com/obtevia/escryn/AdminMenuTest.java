/*
 * Drives MainActivity's admin menu as a user would under Robolectric. pressMenu sends a MENU key
 * and returns the newest AlertDialog, and choose clicks a list item by zero-based index and drains
 * the main looper. Each test sets the shared escryn_device preferences before launch and reads
 * them back afterwards. The tests cover the toggles, PIN creation, the two-minute unlock, the
 * lockout after five wrong PINs and device-owner lock task.
 */
package com.obtevia.escryn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminMenuTest {
    /**
     * Six digits, the shortest PIN the create dialog accepts.
     */
    private static final String PIN = "123456";

    @Before
    public void setUp() {
        // Marks the first-run welcome as seen, so the latest dialog Kiosk.dialog finds is the menu
        // or prompt and not the welcome. apply updates the in-memory preferences at once, so the
        // launch that follows already sees the flag.
        Kiosk.prefs().edit().putBoolean("setup_seen", true).apply();
    }

    private static AlertDialog pressMenu(MainActivity activity) {
        // Only ACTION_DOWN is sent. That alone must open the menu, or the PIN prompt when a
        // pin_hash is stored.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        return Kiosk.dialog();
    }

    private static void choose(AlertDialog menu, int item) {
        // The indexes these tests use are 3 to toggle return on wake, 4 to set a PIN, 5 to reload
        // the page and 7 to exit.
        shadowOf(menu).clickOnItem(item);
        Kiosk.idle();
    }

    @Test
    public void menuAndBackOpenTheEightItemMenu() {
        MainActivity activity = Kiosk.launch().get();
        AlertDialog menu = pressMenu(activity);
        assertEquals(8, shadowOf(menu).getItems().length);
        // Item 3 shows the return-on-wake state. It ends in Desactivado because the preference is
        // unset and defaults to off.
        assertTrue(shadowOf(menu).getItems()[3].toString().endsWith("Desactivado"));
        choose(menu, 5);
        assertEquals(1, shadowOf(Kiosk.web(activity)).getReloadInvocations());

        // Back must open a new menu instance with the same eight items, not reuse the first one.
        activity.onBackPressed();
        AlertDialog again = Kiosk.dialog();
        assertNotSame(menu, again);
        assertEquals(8, shadowOf(again).getItems().length);
    }

    @Test
    public void toggleItemFlipsReturnOnWakeAndExitItemTurnsAutostartOff() {
        MainActivity activity = Kiosk.launch().get();
        choose(pressMenu(activity), 3);
        assertTrue(Kiosk.prefs().getBoolean("return_on_wake", false));
        // Turning the option on also starts WakeReturnService. The second toggle is read with a
        // default of true, so false proves a stored false.
        assertEquals(WakeReturnService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        choose(pressMenu(activity), 3);
        assertFalse(Kiosk.prefs().getBoolean("return_on_wake", true));

        // Exit stores autostart false, which makes BootReceiver ignore the next boot, and it
        // finishes the activity.
        choose(pressMenu(activity), 7);
        assertFalse(Kiosk.prefs().getBoolean("autostart", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingPinNeedsSixDigitsTwiceAndProtects() {
        MainActivity activity = Kiosk.launch().get();
        choose(pressMenu(activity), 4);
        AlertDialog create = Kiosk.dialog();
        assertEquals("Crear PIN de administrador", Kiosk.title(create));
        // Five digits is rejected with an error on the field, and the dialog stays open for
        // another try.
        assertEquals("Usa de 6 a 12 números", Kiosk.enter(create, "12345").getError().toString());
        assertTrue(create.isShowing());

        Kiosk.enter(create, PIN);
        AlertDialog repeat = Kiosk.dialog();
        assertEquals("Repite el PIN", Kiosk.title(repeat));
        assertEquals("Los PIN no coinciden", Kiosk.enter(repeat, "654321").getError().toString());
        assertTrue(repeat.isShowing());
        // A mismatch on the repeat step writes nothing.
        assertFalse(Kiosk.prefs().contains("pin_hash"));

        Kiosk.enter(repeat, PIN);
        assertFalse(repeat.isShowing());
        assertTrue(PinHash.verify(PIN, Kiosk.prefs().getString("pin_hash", null)));
        // Once a PIN is stored and nobody has unlocked, the page bridge may no longer configure
        // the device.
        assertFalse(Kiosk.bridge(activity).canConfigure());
    }

    @Test
    public void rightPinOpensMenuForTwoMinutes() throws Exception {
        Kiosk.prefs().edit().putString("pin_hash", PinHash.create(PIN)).apply();
        MainActivity activity = Kiosk.launch().get();
        AlertDialog prompt = pressMenu(activity);
        assertEquals("Acceso de administrador", Kiosk.title(prompt));
        assertEquals("PIN incorrecto", Kiosk.enter(prompt, "000000").getError().toString());

        Kiosk.enter(prompt, PIN);
        assertEquals(8, shadowOf(Kiosk.dialog()).getItems().length);
        assertTrue(Kiosk.bridge(activity).canConfigure());
        // Advances the looper clock by two minutes. The unlock granted by the right PIN must have
        // run out by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(Kiosk.bridge(activity).canConfigure());
    }

    @Test
    public void fifthWrongPinBlocksEntryForAMinute() throws Exception {
        Kiosk.prefs().edit().putString("pin_hash", PinHash.create(PIN)).apply();
        MainActivity activity = Kiosk.launch().get();
        AlertDialog prompt = pressMenu(activity);
        // Four wrong PINs keep the prompt open, and the fifth closes it and starts the block.
        for (int i = 0; i < 4; i++) Kiosk.enter(prompt, "000000");
        assertTrue(prompt.isShowing());
        Kiosk.enter(prompt, "000000");
        assertFalse(prompt.isShowing());

        // retry_after is an absolute time in milliseconds. A one-minute block leaves just under
        // 60000 ms, and the lower bound allows up to five seconds of test time to pass.
        long blockedFor = Kiosk.prefs().getLong("retry_after", 0) - System.currentTimeMillis();
        assertTrue(blockedFor > 55_000 && blockedFor <= 60_000);
        assertEquals(0, Kiosk.prefs().getInt("failed_pin", -1));
        // While blocked, the menu key opens no new dialog, so the latest is still the closed
        // prompt, and a toast explains the wait.
        assertSame(prompt, pressMenu(activity));
        assertEquals("Espera un minuto antes de volver a intentar.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceOwnerIsLockedAndExitUnlocks() throws Exception {
        Application app = Kiosk.app();
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, KioskAdmin.class);
        // Making KioskAdmin device owner lets the launch pin the app in lock task with no system
        // features and make it the persistent home activity.
        shadowOf(policy).setDeviceOwner(admin);
        Kiosk.prefs().edit().putString("pin_hash", PinHash.create(PIN)).apply();

        MainActivity activity = Kiosk.launch().get();
        assertArrayEquals(new String[] {app.getPackageName()}, policy.getLockTaskPackages(admin));
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_NONE, policy.getLockTaskFeatures(admin));
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> homes = new ArrayList<>();
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, homes, app.getPackageName());
        assertEquals(new ComponentName(app, MainActivity.class), homes.get(0));
        assertTrue(shadowOf(activity).isLockTask());

        // Unlocking and choosing exit must undo all three: the lock task packages, the home
        // preference and the lock task itself.
        Kiosk.enter(pressMenu(activity), PIN);
        choose(Kiosk.dialog(), 7);
        assertEquals(0, policy.getLockTaskPackages(admin).length);
        homes.clear();
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, homes, app.getPackageName());
        assertTrue(homes.isEmpty());
        assertFalse(shadowOf(activity).isLockTask());
        assertTrue(activity.isFinishing());
    }
}
