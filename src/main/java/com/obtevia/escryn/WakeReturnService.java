/*
 * Keeps a foreground service running while return-on-wake is enabled, listens for screen-off and
 * screen-on broadcasts, and reopens MainActivity after the TV wakes. A pending flag in the
 * escryn_device preferences links these events. Screen-off, a hidden player or a start with the
 * screen dark sets the flag. Screen-on, or a start while the screen is interactive, consumes it
 * through scheduleReturn. The static settingsPaused flag is set and cleared from outside and
 * blocks both marking and reopening. syncState starts or stops the service to match the
 * preferences.
 */
package com.obtevia.escryn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

/**
 * Recuerda que la pantalla se apagó y, cuando la TV vuelve a encenderse, reabre
 * el reproductor. Una notificación fija permite abrir ESCRYN manualmente.
 */
public final class WakeReturnService extends Service {
    static final String RETURN_ON_WAKE = "return_on_wake";
    private static final String PENDING_RETURN = "pending_wake_return";
    private static final String CHANNEL = "escryn_wake_return";
    private static final int NOTIFICATION_ID = 107;

    /**
     * It is static and volatile so the static pause calls and the service's main-thread callbacks
     * share one value. Every screen-off resets it.
     */
    private static volatile boolean settingsPaused;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences preferences;
    private PowerManager power;
    /**
     * It runs on the main looper and re-checks every condition when it fires. A delayed run that
     * finds the player already visible, the screen dark or settings open does nothing.
     */
    private final Runnable reopenPlayer = new Runnable() {
        @Override
        public void run() {
            if (!enabled(WakeReturnService.this) || settingsPaused
                    || !power.isInteractive() || MainActivity.isPlayerVisible()
                    || !BootReceiver.hasBackgroundLaunchPermission(WakeReturnService.this)) {
                return;
            }
            try {
                // NEW_TASK is needed because a service has no task of its own. CLEAR_TOP brings an
                // existing MainActivity forward instead of stacking another.
                startActivity(new Intent(WakeReturnService.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (RuntimeException exception) {
                Log.w("ESCRYN", "La TV bloqueó el regreso al reproductor", exception);
            }
        }
    };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-off cancels any queued reopen and sets the pending flag only when the feature
            // is on. Screen-on only consumes a flag that screen-off or a hidden player left.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                settingsPaused = false;
                handler.removeCallbacks(reopenPlayer);
                if (enabled(WakeReturnService.this)) {
                    preferences.edit().putBoolean(PENDING_RETURN, true).apply();
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                scheduleReturn();
            }
        }
    };

    /**
     * Both switches must be true. autostart defaults to on and return_on_wake to off, so the
     * feature stays off until return_on_wake is stored as true.
     */
    static boolean enabled(Context context) {
        final SharedPreferences values =
                context.getSharedPreferences("escryn_device", MODE_PRIVATE);
        return values.getBoolean("autostart", true)
                && values.getBoolean(RETURN_ON_WAKE, false);
    }

    /** Impide reabrir el reproductor mientras la configuración está abierta. */
    static void pauseForSettings() {
        settingsPaused = true;
    }

    static void resumeAfterSettings() {
        settingsPaused = false;
    }

    /** Marca un regreso pendiente cuando el reproductor deja de verse. */
    static void playerHidden(Context context) {
        // Skipping while paused keeps a move from the player into settings from queuing a return.
        if (!enabled(context) || settingsPaused) return;
        context.getSharedPreferences("escryn_device", MODE_PRIVATE)
                .edit().putBoolean(PENDING_RETURN, true).apply();
        syncState(context);
    }

    /** Inicia o detiene el servicio según la preferencia; al desactivarlo borra el pendiente. */
    static boolean syncState(Context context) {
        final Intent service = new Intent(context, WakeReturnService.class);
        if (!enabled(context)) {
            context.getSharedPreferences("escryn_device", MODE_PRIVATE)
                    .edit().remove(PENDING_RETURN).apply();
            context.stopService(service);
            return true;
        }
        ComponentName name;
        try {
            name = context.startForegroundService(service);
        } catch (RuntimeException exception) {
            Log.w("ESCRYN", "No se pudo iniciar el regreso automático", exception);
            return false;
        }
        return name != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("escryn_device", MODE_PRIVATE);
        power = (PowerManager) getSystemService(POWER_SERVICE);

        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The preference is checked again here because a start can arrive after it was switched
        // off.
        if (!enabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        final NotificationManager notifications =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel with the same id on every start does not duplicate it.
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Regreso a ESCRYN", NotificationManager.IMPORTANCE_LOW));

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts, and
        // tapping the notification opens MainActivity.
        final PendingIntent openPlayer = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(NOTIFICATION_ID,
                new Notification.Builder(this, CHANNEL)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("ESCRYN en pantalla")
                        .setContentText("Regreso automático activado. Toca para abrir ESCRYN.")
                        .setContentIntent(openPlayer).setOngoing(true).setShowWhen(false)
                        .build());

        // Con la pantalla apagada se deja el regreso pendiente; encendida, se
        // atiende un pendiente ya guardado.
        if (!power.isInteractive()) {
            preferences.edit().putBoolean(PENDING_RETURN, true).apply();
        } else if (preferences.getBoolean(PENDING_RETURN, false)) {
            scheduleReturn();
        }
        // START_STICKY asks the system to recreate the service if it is killed, so the screen
        // receiver is registered again.
        return START_STICKY;
    }

    private void scheduleReturn() {
        handler.removeCallbacks(reopenPlayer);
        // The flag is cleared before posting, so a second screen-on with no new screen-off or
        // hidden player schedules nothing.
        if (!enabled(this) || !preferences.getBoolean(PENDING_RETURN, false)) return;
        preferences.edit().remove(PENDING_RETURN).apply();
        // Two attempts, at 700 ms and 2000 ms. If the first one shows the player, the second finds
        // it visible and returns.
        handler.postDelayed(reopenPlayer, 700);
        handler.postDelayed(reopenPlayer, 2_000);
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed first so a queued reopen cannot start the activity after the
        // service is gone. The receiver registered in onCreate is released right after.
        handler.removeCallbacks(reopenPlayer);
        unregisterReceiver(screenReceiver);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
