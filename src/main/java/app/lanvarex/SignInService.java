/*
 * Keeps the process in the foreground while ChatGptLogin waits for the browser's loopback
 * redirect. Each start runs one sign-in and reports to the ResultReceiver extra "signInResult":
 * 1 with the authorization url, 2 with whether plan sharing was granted, 3 with a failure code.
 * The service stops itself after 2 or 3, and stopping it cancels the sign-in.
 */
package app.lanvarex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import org.json.JSONObject;

public final class SignInService extends Service {
    private static final String CHANNEL = "sign-in";

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                getString(R.string.sign_in_channel), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.sign_in_running)).setOngoing(true).build();
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        ResultReceiver result = intent == null ? null : intent.getParcelableExtra("signInResult");
        if (result == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // An existing profile signs in again under its client id and is asked to confirm the grant.
        String client = null;
        try {
            JSONObject active = ChatGptAccount.active();
            if (active != null) client = active.getString("client_id");
        } catch (Exception ignored) {}
        ChatGptLogin.start(client, client != null, new ChatGptLogin.Listener() {
            @Override public void ready(String url) {
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                result.send(1, bundle);
            }
            @Override public void done(boolean authorized) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("sharing", authorized);
                result.send(2, bundle);
                stopSelf();
            }
            @Override public void error(String code) {
                Bundle bundle = new Bundle();
                bundle.putString("code", code);
                result.send(3, bundle);
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        ChatGptLogin.cancel();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
