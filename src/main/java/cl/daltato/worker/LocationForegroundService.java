/*
 * Shares the worker's GPS position with the portal while the service runs in the foreground. A
 * start must carry the START action and pass the fine-location check; it keeps the worker id, API
 * base and token from the intent, posts the ongoing notification and asks for GPS updates on the
 * main looper. Each update becomes JSON on the main thread and is queued on one sender thread,
 * which posts it with the bearer token and drops it on any failure. The radio service also uses
 * the static notification and request helpers.
 */
package cl.daltato.worker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Comparte la posición del trabajador con el portal durante el turno. */
public class LocationForegroundService extends Service implements LocationListener {
    /**
     * Kept apart from the radio service's id 2, so the two ongoing notifications do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 1;
    /** Sends run one at a time off the main thread, in the order of the fixes. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private LocationManager locationManager;
    /**
     * Only a start that passes both checks sets these, and location updates are requested only
     * after that.
     */
    private String workerId, apiBase, token;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action is ignored without going to the foreground.
        if (intent == null || !"cl.daltato.worker.START".equals(intent.getAction())) return START_NOT_STICKY;
        // Sin permiso de ubicación no hay nada que compartir.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Stopping before startForeground means a refused start never posts a notification.
            stopSelf();
            return START_NOT_STICKY;
        }
        workerId = intent.getStringExtra("worker_id");
        apiBase = intent.getStringExtra("api_base");
        token = intent.getStringExtra("token");
        Notification notification = notification(this, "rutapro_location", "Ubicación del turno",
            "RutaPro comparte tu ubicación durante el turno.");
        // From Android 10 the location foreground type is passed; older versions only have the
        // untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else startForeground(NOTIFICATION_ID, notification);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The minimum interval is 10 000 ms and the minimum distance 0 m, so a worker standing
        // still still reports every ten seconds.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 0f, this, Looper.getMainLooper());
        // If the system kills the service, it restarts with the same intent, which repeats the
        // checks and registers again.
        return START_REDELIVER_INTENT;
    }

    @Override public void onLocationChanged(Location location) {
        // Copied into locals so the queued send carries the values current when the position
        // arrived.
        final String url = apiBase + "/location", bearer = token;
        final byte[] body;
        try {
            // A non-finite number makes put throw, and that position is skipped. A body starts
            // like {"worker_id":"w-7","lat":-33.45,"lng":-70.66.
            body = new JSONObject().put("worker_id", workerId).put("lat", location.getLatitude())
                .put("lng", location.getLongitude()).put("accuracy", location.getAccuracy())
                .put("time", location.getTime()).toString().getBytes("UTF-8");
        } catch (Exception impossible) { return; }
        // A single thread keeps sends in arrival order, so a slow portal delays later sends
        // instead of the location callbacks.
        sender.execute(() -> {
            // Un envío fallido se descarta; la siguiente posición va igual.
            try { request("POST", url, bearer, body, "application/json"); } catch (Exception ignored) {}
        });
    }

    @Override public void onDestroy() {
        // Null when the start returned early, because the manager is fetched only after both
        // checks pass.
        if (locationManager != null) locationManager.removeUpdates(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        // shutdown lets sends already queued finish but accepts no new ones.
        sender.shutdown();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /** An ongoing notification on its own low-importance channel. */
    static Notification notification(Context context, String channel, String title, String text) {
        // Notification.Builder needs the channel to exist, so each call creates it; creating the
        // same id again adds no second channel.
        context.getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(channel, title, NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(context, channel).setContentTitle(title).setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation).setOngoing(true).build();
    }

    /** One call to the portal with the bearer token; throws unless the answer is 2xx. */
    static byte[] request(String method, String url, String token, byte[] body, String type) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Connect and each read give up after 10 s, so a silent portal fails the call instead
            // of holding the caller's thread.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // GET polls pass a null body, so no output stream is opened and no Content-Type is
            // set.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            }
            int status = connection.getResponseCode();
            // Integer division keeps the first digit: 204 gives 2 and passes, while 304 and 404
            // throw "HTTP 304" and "HTTP 404".
            if (status / 100 != 2) throw new IllegalStateException("HTTP " + status);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                // read returns -1 at the end of the body, so an empty 204 answer yields an empty
                // array.
                for (int n; (n = in.read(chunk)) > 0; ) answer.write(chunk, 0, n);
            }
            return answer.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
