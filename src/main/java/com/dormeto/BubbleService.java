/*
 * Runs the floating bubble as a service that, on Android 8 and later, moves itself to the
 * foreground with an ongoing silent notification that opens the app's launch activity. Each start
 * command is routed by its action. No action or "0" reads the config and click callback from the
 * intent extras, goes foreground, then hands over to the parent service. "1" stops the service,
 * and anything else only asks to be kept sticky. loadConfig returns the last config read, or a
 * default Config when none has arrived.
 */
package com.dormeto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import bubble2.CallbackParcelable;

import com.dormeto.model.Config;
import com.facebook.react.bridge.Callback;

public class BubbleService extends bubble.BubbleService {
    Callback callback;
    Config config;

    /**
     * The id BUBBLE_BUTTON must match the channel id given to the notification builder below, and
     * creating a channel with an existing id does not duplicate it.
     */
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                "BUBBLE_BUTTON",
                "Foreground Service",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }


    /**
     * Only reached after the API 26 check in startForegroundIfNeeded, which NotificationChannel
     * requires.
     */
    private Notification createNotification() {
        createChannel();
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        // Tenta obter o launch intent do app para abrir a activity principal
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE
        );
        // If the label lookup throws, the fallback stays, so the title reads "App está
        // executando".
        String appName = "App";
        try {
            // resgata o nome da aplicação (label)
            appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        } catch (Exception ignored) {
        }
        String bodyMessage = appName + " está executando";
        // The app's own launcher icon is used as the small icon.
        int iconResId = context.getApplicationInfo().icon;

        // Construção da notificação
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "BUBBLE_BUTTON")
                .setContentTitle(bodyMessage)
                .setSmallIcon(iconResId)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setSilent(true);

        // Retorna a notificação final
        return builder.build();
    }

    private void startForegroundIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        createChannel();

        // The fixed id 8888 means that repeated starts replace the one notification instead of
        // stacking new ones.
        startForeground(8888, createNotification());
    }
    /**
     * A missing callback extra, or one holding a null callback, keeps the previous callback. The
     * config is always replaced, even by null, and loadConfig then turns null into a default
     * Config.
     */
    protected void readIntentExtras(Intent intent) {
        Config bubbleConfig = (Config) intent.getSerializableExtra("config");
        CallbackParcelable onClick = intent.getParcelableExtra("onPressCallback");

        if (onClick != null) {
            Callback callback = onClick.getCallback();
            if (callback != null) this.callback = callback;
        }
        this.config = bubbleConfig;
    }

    @Override
    protected Config loadConfig() {
        if(config == null) return new Config();
        return config;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts a sticky service, is ignored, and the service
        // asks not to be restarted again.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if (intent.getAction() == null) {
            readIntentExtras(intent);
            startForegroundIfNeeded();
            return super.onStartCommand(intent, flags, startId);
        }
        switch (intent.getAction()) {
            case "0": // show
                readIntentExtras(intent);
                startForegroundIfNeeded();
                return super.onStartCommand(intent, flags, startId);
            case "1": // hide
                // Hide stops the whole service, and NOT_STICKY keeps the system from restarting
                // it.
                stopSelf();
                return START_NOT_STICKY;
            // Action "2" and unknown actions do nothing but ask to be restarted if the service is
            // killed.
            case "2":
                return START_STICKY;
            default:
                return START_STICKY;
        }
    }
}
