/*
 * An empty device-admin receiver that keeps every inherited default callback.
 */
package com.obtevia.escryn;

import android.app.admin.DeviceAdminReceiver;

public final class KioskAdmin extends DeviceAdminReceiver {
}
