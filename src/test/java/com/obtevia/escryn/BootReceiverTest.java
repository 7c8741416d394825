/*
 * Sends BOOT_COMPLETED as a real broadcast, so the app's registered BootReceiver handles it. It
 * then reads the service and activity starts recorded by the shadow application. It also checks
 * from the package manager that KioskAdmin is declared as a device admin receiver.
 */
package com.obtevia.escryn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = Kiosk.app();

    private void boot() {
        // Delivery runs on the main looper, so it must be idled before anything is asserted.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Kiosk.idle();
    }

    @Test
    public void bootStartsWakeReturnAndPlayer() {
        // Both preconditions are met, return_on_wake for the service start and overlay permission
        // for the activity launch, so both starts are expected.
        Kiosk.prefs().edit().putBoolean("return_on_wake", true).apply();
        ShadowSettings.setCanDrawOverlays(true);
        boot();
        assertEquals(WakeReturnService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), player.getComponent().getClassName());
        // NEW_TASK is required when an activity is started from a receiver's context, which has no
        // task of its own.
        assertTrue((player.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bootDoesNothingWithAutostartOff() {
        // Everything else would allow both starts, so autostart false is the only reason nothing
        // starts.
        Kiosk.prefs().edit().putBoolean("return_on_wake", true).putBoolean("autostart", false).apply();
        ShadowSettings.setCanDrawOverlays(true);
        boot();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void kioskAdminIsADeviceAdmin() throws Exception {
        // Looks up receivers for DEVICE_ADMIN_ENABLED limited to this package, and expects exactly
        // one: KioskAdmin with its device_admin XML as meta-data.
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(KioskAdmin.class.getName(), found.get(0).activityInfo.name);
        assertEquals(R.xml.device_admin, found.get(0).activityInfo.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA));
        // The DeviceAdminInfo constructor parses that meta-data and throws if it is invalid, so
        // building it checks the XML too.
        assertEquals(KioskAdmin.class.getName(), new DeviceAdminInfo(app, found.get(0)).getReceiverName());
    }
}
