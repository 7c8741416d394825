/*
 * Answers BOOT_COMPLETED: with autostart on (the default) it syncs WakeReturnService and, when the
 * app may open screens from the background, starts MainActivity. With autostart off it does
 * nothing.
 */
package com.obtevia.escryn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/** Abre el reproductor al encender el equipo. */
public final class BootReceiver extends BroadcastReceiver {
    /** The overlay permission ("Mostrar sobre otras apps") lets the app launch from background. */
    static boolean hasBackgroundLaunchPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || !context.getSharedPreferences("escryn_device", Context.MODE_PRIVATE)
                        .getBoolean("autostart", true)) {
            return;
        }
        WakeReturnService.syncState(context);
        if (hasBackgroundLaunchPermission(context)) {
            context.startActivity(new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
