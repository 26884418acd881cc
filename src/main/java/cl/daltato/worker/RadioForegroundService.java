/*
 * Runs a push-to-talk radio as a foreground microphone service on one portal channel, named by a
 * route and a group key. A START intent stores its extras in private preferences and, on the
 * single portal thread, switches the channel fields and the nonce. That thread polls once a
 * second, reports each join to the page, and stores and plays other workers' messages. Holding the
 * talk control records 16 kHz mono PCM on its own thread and queues the whole recording as one
 * POST on the portal thread. The last 20 received messages are kept in preferences and app files
 * for replay.
 */
package cl.daltato.worker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Radio push-to-talk en un canal del portal (ruta + grupo). Audio PCM 16 bits mono a 16 kHz. */
public class RadioForegroundService extends Service {
    /**
     * One private store holds the six channel settings, the received-message history and the
     * floating-button preference.
     */
    private static final String PREFS = "rutapro_security_radio";
    /** RADIO_START's extras, stored under the same keys for RadioBootReceiver. */
    private static final String[] SETTINGS = {"radio_worker_id", "radio_api_base", "radio_token",
        "radio_worker_name", "radio_route", "radio_group_key"};
    private static final String HISTORY = "radio_history", FLOATING = "floating_controls";
    /**
     * At 16 000 mono 16-bit samples a second, one second is 32 000 bytes, the divisor used for
     * durations and the playback tail.
     */
    private static final int NOTIFICATION_ID = 2, RATE = 16000, HISTORY_SIZE = 20;
    private static final int IDLE_COLOR = 0xFF2E7D32, TALKING_COLOR = 0xFFC62828;
    /** Plays messages one at a time, live or from the history. */
    private static final ExecutorService PLAYER = Executors.newSingleThreadExecutor();
    /** The radio that is on, or null: nothing is recorded or shown while it is off. */
    private static volatile RadioForegroundService running;
    /** Joins, polls and sends run here in turn, so the channel fields change only here. */
    private final ScheduledExecutorService portal = Executors.newSingleThreadScheduledExecutor();
    /**
     * Overlay views must be added and removed on the main thread, so window work is posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Only the portal thread writes these; nonce is a new random id per start, sent to the page
     * with the group key.
     */
    private String workerId, apiBase, token, workerName, route, groupKey, nonce;
    /** Newest message id seen on the channel; -1 until the portal first answers. */
    private long lastId = -1;
    /**
     * Volatile because the recording thread polls it while the main thread and onDestroy change
     * it.
     */
    private volatile boolean transmitting;
    /**
     * Only the main thread uses it; null while no overlay button is shown.
     */
    private Button floating;

    @Override public void onCreate() {
        super.onCreate();
        // Polling starts with the service and runs again 1 s after each poll ends, returning at
        // once until the first start sets apiBase.
        portal.scheduleWithFixedDelay(this::poll, 0, 1, TimeUnit.SECONDS);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // Stopping erases the stored settings, which leaves RadioBootReceiver nothing to restart,
        // and tells the page the channel is empty.
        if ("cl.daltato.worker.RADIO_STOP".equals(action)) {
            SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
            for (String key : SETTINGS) editor.remove(key);
            editor.apply();
            MainActivity.reportRadioChannelState("", "");
            // onDestroy stops the polling and the recording and removes the floating button.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any other action, or a null intent, is ignored without going to the foreground.
        if (!"cl.daltato.worker.RADIO_START".equals(action)) return START_NOT_STICKY;
        Notification notification = notification("Radio push-to-talk activa.");
        // From Android 11 the microphone foreground type is declared; earlier versions use the
        // untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else startForeground(NOTIFICATION_ID, notification);
        String[] values = new String[SETTINGS.length];
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        for (int i = 0; i < SETTINGS.length; i++) {
            String value = intent.getStringExtra(SETTINGS[i]);
            // A missing extra is stored and used as "", so the channel fields are not null after a
            // start; without radio_group_key the poll sends group= and the page hears an empty
            // group.
            values[i] = value == null ? "" : value;
            editor.putString(SETTINGS[i], values[i]);
        }
        editor.apply();
        // A start while running moves the radio to the new channel, with a new nonce.
        portal.execute(() -> {
            // Positions follow SETTINGS: 0 worker id, 1 API base, 2 token, 3 name, 4 route, 5
            // group key. Because the portal thread applies them, no poll runs halfway through a
            // switch.
            workerId = values[0]; apiBase = values[1]; token = values[2];
            workerName = values[3]; route = values[4]; groupKey = values[5];
            nonce = UUID.randomUUID().toString();
            // -1 makes the next poll a fresh join on the new channel: it marks the newest id and
            // plays nothing older.
            lastId = -1;
        });
        // From here setCurrentTransmit and refreshFloatingControls reach this instance.
        running = this;
        main.post(this::refreshFloating);
        return START_REDELIVER_INTENT;
    }

    @Override public void onDestroy() {
        // Cleared only if it still points here.
        if (running == this) running = null;
        // Ends a recording loop; that recording can no longer be queued on the stopped portal and
        // is dropped.
        transmitting = false;
        // Cancels the scheduled poll and interrupts one in progress; poll checks isShutdown before
        // reporting a join.
        portal.shutdownNow();
        // onDestroy runs on the main thread and running no longer points here, so this removes the
        // button directly.
        refreshFloating();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private String messagesUrl() throws Exception {
        // Values are form-encoded: route vecinal and group g1 give
        // /radio/messages?route=vecinal&group=g1, and a space becomes +.
        return apiBase + "/radio/messages?route=" + encode(route) + "&group=" + encode(groupKey);
    }

    private static String encode(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }

    /** The first answer only marks where the channel stands and tells the page of the join. */
    private void poll() {
        if (apiBase == null) return;
        try {
            // after is never negative: the join asks with after=0, later polls with the newest id
            // seen.
            JSONArray messages = new JSONArray(new String(LocationForegroundService.request("GET",
                messagesUrl() + "&after=" + Math.max(lastId, 0), token, null, null), "UTF-8"));
            // While not joined, the answer only moves lastId forward and nothing is played.
            boolean joined = lastId >= 0;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                // lastId rises before receive runs, so a message that throws in receive is already
                // behind lastId at the next poll.
                lastId = Math.max(lastId, message.getLong("id"));
                // Own messages, matched on worker_id, are not played but still move lastId.
                if (joined && !workerId.equals(message.optString("worker_id"))) receive(message);
            }
            // A radio stopped meanwhile does not tell the page that it joined.
            if (!joined && !portal.isShutdown()) {
                // On an empty channel lastId goes from -1 to 0, so the next poll counts as joined;
                // the page hears group key and nonce once per join.
                lastId = Math.max(lastId, 0);
                MainActivity.reportRadioChannelState(groupKey, nonce);
            }
        } catch (Exception retried) {
            // El próximo sondeo vuelve a intentarlo.
        }
    }

    /** Another worker's message: kept, played and announced with the sender's name. */
    private void receive(JSONObject message) throws Exception {
        byte[] pcm = Base64.decode(message.getString("audio"), Base64.DEFAULT);
        String name = message.optString("worker_name");
        // Stored before playing, so a failed write also skips playback and the alert.
        keep(this, message.getLong("id"), name, message.optLong("time"), pcm);
        play(pcm);
        // Reuses id 2, replacing the foreground notification's text with the latest sender.
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification("Mensaje de radio de " + name + "."));
    }

    private Notification notification(String text) {
        return LocationForegroundService.notification(this, "rutapro_radio", "Radio RutaPro", text);
    }

    public static void setCurrentTransmit(boolean pressed) {
        // Read once into a local so a stop between check and call cannot null it; with no radio
        // on, presses are ignored.
        RadioForegroundService radio = running;
        if (radio != null) radio.transmit(pressed);
    }

    /**
     * Synchronized so the page and the overlay cannot start two recorders; a repeated state, such
     * as a second press while held, does nothing.
     */
    private synchronized void transmit(boolean pressed) {
        if (pressed == transmitting) return;
        transmitting = pressed;
        // Each press records on a new thread, so polling and sending go on meanwhile.
        if (pressed) new Thread(this::record).start();
    }

    /** Records while the talk button is held, then sends the whole recording as one message. */
    private void record() {
        // getMinBufferSize returns a negative code on error, so the 4096-byte floor (128 ms) also
        // covers that case.
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT), 4096);
        ByteArrayOutputStream sound = new ByteArrayOutputStream();
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
            recorder.startRecording();
            byte[] chunk = new byte[size];
            // Each read waits for up to one buffer, so a release is noticed within about one
            // chunk; results of 0 or less are skipped.
            while (transmitting) {
                int read = recorder.read(chunk, 0, size);
                if (read > 0) sound.write(chunk, 0, read);
            }
            // The whole recording stays in memory and goes as one body; two seconds is 64 000
            // bytes.
            byte[] pcm = sound.toByteArray();
            // An empty recording sends nothing; the send reads the channel fields on the portal
            // thread when it runs.
            if (pcm.length > 0) portal.execute(() -> {
                try {
                    // Worker id and name travel in the query, the raw PCM as the octet-stream
                    // body.
                    LocationForegroundService.request("POST", messagesUrl() + "&worker_id=" + encode(workerId) +
                        "&worker_name=" + encode(workerName), token, pcm, "application/octet-stream");
                } catch (Exception dropped) {}
            });
        } catch (Exception noMicrophone) {
            // Sin micrófono, o la radio se apagó: no hay mensaje.
        } finally {
            // Released even when recording or reading threw after the recorder was built.
            if (recorder != null) recorder.release();
        }
    }

    private static void play(byte[] pcm) {
        // One player thread plays live and history messages one after another in call order.
        PLAYER.execute(() -> {
            int size = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            try {
                track.play();
                // In stream mode this write blocks until all the data is queued to the track.
                track.write(pcm, 0, pcm.length);
                // stop() lets what was written play out; that tail is waited for before release.
                track.stop();
                // Waits one buffer's length: 4096 bytes is 4096 × 1000 / 32 000 = 128 ms.
                Thread.sleep(size * 1000L / (RATE * 2));
            } catch (Exception ignored) {
            } finally {
                track.release();
            }
        });
    }

    private static File audioFile(Context context, long id) {
        // The message id names the file, such as radio-42.pcm in the app's files directory;
        // history entries find their audio by id.
        return new File(context.getFilesDir(), "radio-" + id + ".pcm");
    }

    /** Adds a message to the history in the app's storage, dropping the oldest past 20. */
    private static synchronized void keep(Context context, long id, String name, long time, byte[] pcm)
        throws Exception {
        // keep and historyJson share the class lock, so two keeps cannot lose each other's entry.
        Files.write(audioFile(context, id).toPath(), pcm);
        JSONArray history = new JSONArray(historyJson(context));
        // Duration in ms from bytes: 3200 bytes × 1000 / 32 000 = 100.
        history.put(new JSONObject().put("id", id).put("worker_name", name).put("time", time)
            .put("duration", pcm.length * 1000L / (RATE * 2)));
        // New entries go to the end, so index 0 is the oldest: a 21st message deletes the first
        // entry's file and drops it, leaving 20.
        while (history.length() > HISTORY_SIZE) {
            audioFile(context, history.getJSONObject(0).getLong("id")).delete();
            history.remove(0);
        }
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(HISTORY, history.toString()).apply();
    }

    /** The kept messages, oldest first: the order playHistory's index follows. */
    public static synchronized String historyJson(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getString(HISTORY, "[]");
    }

    public static void playHistory(Context context, int index) {
        try {
            JSONArray history = new JSONArray(historyJson(context));
            // Out-of-range indexes are ignored; with one kept message, index 1 plays nothing.
            if (index < 0 || index >= history.length()) return;
            // A missing audio file makes readAllBytes throw, and nothing plays.
            play(Files.readAllBytes(audioFile(context, history.getJSONObject(index).getLong("id")).toPath()));
        } catch (Exception ignored) {}
    }

    public static boolean floatingControlsEnabled(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(FLOATING, false);
    }

    public static boolean setFloatingControls(Context context, boolean enabled) {
        // The preference is stored even while no radio runs; the next start applies it through
        // refreshFloating.
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(FLOATING, enabled).apply();
        refreshFloatingControls(context);
        return enabled;
    }

    public static void refreshFloatingControls(Context context) {
        RadioForegroundService radio = running;
        // Posted to the main thread; does nothing while the radio is off.
        if (radio != null) radio.main.post(radio::refreshFloating);
    }

    /** Main thread. The talk button shows while the radio runs, the preference is on and overlays are allowed. */
    private void refreshFloating() {
        // All three must hold: with the preference on but overlays not allowed, no button shows.
        boolean show = running == this && floatingControlsEnabled(this) && Settings.canDrawOverlays(this);
        WindowManager windows = getSystemService(WindowManager.class);
        // Built once and kept; a refresh while it is shown changes nothing.
        if (show && floating == null) {
            floating = new Button(this);
            floating.setText("Hablar");
            floating.setTextColor(Color.WHITE);
            floating.setBackgroundColor(IDLE_COLOR);
            floating.setOnTouchListener((view, event) -> {
                int touch = event.getActionMasked();
                // Down starts talking, up or cancel stops it, and moves are ignored.
                if (touch == MotionEvent.ACTION_DOWN) transmit(true);
                else if (touch == MotionEvent.ACTION_UP || touch == MotionEvent.ACTION_CANCEL) transmit(false);
                view.setBackgroundColor(transmitting ? TALKING_COLOR : IDLE_COLOR);
                // Consuming the down is what makes the button receive the matching up.
                return true;
            });
            // The overlay window type needs the permission checked above; not focusable, so it
            // takes no key focus from the app beneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            windows.addView(floating, params);
        } else if (!show && floating != null) {
            windows.removeView(floating);
            // Cleared so that a later show builds a new button.
            floating = null;
        }
    }
}
