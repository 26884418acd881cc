/*
 * Stand-in for the device and the portal's page: runs MainActivity under Robolectric, does the user's
 * part, makes the page's calls on the "Android" bridge and Android's part for the services. stubs/start
 * runs start() with the CALLs in the property "calls"; tests use its steps.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import cl.daltato.worker.MainActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /** The services' api_base in place of the app's, or null. */
    public static String apiBase;
    private static final Map<String, ServiceController<?>> services = new HashMap<>();
    private static WebView page;
    private static String lastScript;

    /** Launches MainActivity and answers every step of its permission guide with yes. */
    public static MainActivity launch() {
        services.values().forEach(ServiceController::destroy);
        services.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        page = webView(activity);
        lastScript = null;
        ShadowActivity.PermissionsRequest answered = null;
        for (AlertDialog dialog; (dialog = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog.isShowing(); ) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
            } else {
                // A settings screen: the user allows all there and comes back.
                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                controller.pause().resume();
            }
            idle();
        }
        return activity;
    }

    public static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page's call Android.name(args); String arguments are converted to the method's types. */
    public static Object call(Activity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("Android");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < args.length; i++)
                if (args[i] instanceof String word && types[i] != String.class)
                    args[i] = types[i] == int.class ? Integer.valueOf(word) : Boolean.valueOf(word);
            method.setAccessible(true);
            return method.invoke(bridge, args);
        }
        throw new NoSuchMethodException("Android." + name);
    }

    /** Android's part: starts and stops the services as the app asked, with the intents it gave. */
    @SuppressWarnings("unchecked")
    public static void services() throws Exception {
        var app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            for (String key : new String[]{"api_base", "radio_api_base"})
                if (apiBase != null && intent.hasExtra(key)) intent.putExtra(key, apiBase);
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            if (service == null) services.put(name, service = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(name), intent).create());
            service.withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        idle();
    }

    public static Service service(Class<? extends Service> type) {
        ServiceController<?> service = services.get(type.getName());
        return service == null ? null : service.get();
    }

    /** A GPS fix, 10 s after the last (the fake clock moves on). */
    public static void gps(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }

    /**
     * The microphone hears this sound once each time a recording starts, then silence. The answer
     * tells whether a recording has heard all of it.
     */
    public static BooleanSupplier microphone(byte[] sound) {
        Map<Object, Integer> heard = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                int done = heard.getOrDefault(record, 0), n = Math.min(size, sound.length - done);
                System.arraycopy(sound, done, buffer, offset, n);
                heard.put(record, done + n);
                return n;
            }
        });
        return () -> heard.containsValue(sound.length);
    }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until done holds or millis pass, printing the scripts run in the page. */
    public static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(20)) {
            idle();
            String script = page == null ? null : shadowOf(page).getLastEvaluatedJavascript();
            if (script != null && !script.equals(lastScript)) System.out.println("[page] runs " + (lastScript = script));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
        }
    }

    /** The start: the portal on 127.0.0.1:443 over HTTPS, MainActivity up, then each call. */
    @Test public void start() throws Exception {
        WorkerPortal portal = new WorkerPortal(443, System.getProperty("javax.net.ssl.trustStore"),
            System.getProperty("javax.net.ssl.trustStorePassword"));
        MainActivity activity = launch();
        System.out.println("[app] MainActivity up with " + shadowOf(webView(activity)).getLastLoadedUrl());
        microphone(new byte[16000]);
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            System.out.println("[page] Android." + call.trim());
            if (words[0].equals("gps")) gps(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            else System.out.println("[page] returned " + call(activity, words[0], Arrays.copyOfRange(words, 1, words.length, Object[].class)));
            services();
            waitFor(() -> false, 1500);
        }
        portal.stop();
    }
}
