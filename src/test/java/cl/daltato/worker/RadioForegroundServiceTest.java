/*
 * Tests the radio service with Robolectric against a WorkerPortal and a microphone helper fed a
 * fixed voice sample: two workers on a group channel, stopping the radio, restarting from stored
 * settings at boot, and the floating talk button. pageWasTold waits up to 5 s for the page's last
 * evaluated script to hold a channel-state call starting with the given arguments.
 */
package cl.daltato.worker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import stubs.AppHost;
import stubs.WorkerPortal;

@RunWith(RobolectricTestRunner.class)
public class RadioForegroundServiceTest {
    private WorkerPortal portal;
    private MainActivity activity;
    /**
     * 6400 bytes is 200 ms of audio at 32 000 bytes per second.
     */
    private final byte[] voice = new byte[6400];
    private BooleanSupplier voiceHeard;

    @Before public void launch() throws Exception {
        portal = new WorkerPortal(0, null, null);
        AppHost.apiBase = portal.apiBase();
        activity = AppHost.launch();
        Arrays.fill(voice, (byte) 7);
        voiceHeard = AppHost.microphone(voice);
    }

    @After public void stopPortal() { portal.stop(); }

    private boolean pageWasTold(String call) throws Exception {
        return AppHost.waitFor(() -> String.valueOf(shadowOf(AppHost.webView(activity))
            .getLastEvaluatedJavascript()).contains("rutaproRadioChannelState(" + call), 5000);
    }

    private SharedPreferences settings() { return activity.getSharedPreferences("rutapro_security_radio", 0); }

    @Test public void workersTalkAndHearEachOtherOnTheirChannel() throws Exception {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        // Collects every buffer written to an AudioTrack, in order.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        AppHost.call(activity, "startGroupRadio", "w-7", "tok-7", "Ana", "g1");
        AppHost.services();
        // The group g1 is reported, followed by some nonce.
        assertTrue(pageWasTold("\"g1\",\""));
        AppHost.call(activity, "radioTalk", true);
        // Talking is released only after the sample was read, so the recording holds it.
        assertTrue(AppHost.waitFor(voiceHeard, 5000));
        AppHost.call(activity, "radioTalk", false);
        assertTrue(AppHost.waitFor(() -> portal.messages().size() == 1, 5000));
        WorkerPortal.Message sent = portal.messages().get(0);
        // A group radio posts on route vecinal with the group, worker id and name from the start
        // call.
        assertEquals(List.of("vecinal", "g1", "w-7", "Ana"), List.of(sent.route(), sent.group(), sent.workerId(), sent.workerName()));
        assertArrayEquals(voice, sent.audio());
        byte[] heard = new byte[3200];
        // Another worker's 3200 bytes are played once, announced on notification 2 and kept.
        portal.add("vecinal", "g1", "w-9", "Beto", heard);
        assertTrue(AppHost.waitFor(() -> played.size() == 1, 5000));
        assertArrayEquals(heard, played.get(0));
        Notification alert = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("Mensaje de radio de Beto.", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        JSONArray history = new JSONArray((String) AppHost.call(activity, "radioHistory"));
        assertEquals(1, history.length());
        assertEquals("Beto", history.getJSONObject(0).getString("worker_name"));
        // 3200 bytes × 1000 / 32 000 = 100 ms.
        assertEquals(100, history.getJSONObject(0).getLong("duration"));
        // Index 1 is past the single entry and plays nothing; index 0 replays the kept audio.
        AppHost.call(activity, "playRadioHistory", 1);
        AppHost.call(activity, "playRadioHistory", 0);
        assertTrue(AppHost.waitFor(() -> played.size() == 2, 5000));
        assertArrayEquals(heard, played.get(1));
    }

    @Test public void stopRadioLeavesTheChannelAndForgetsTheSettings() throws Exception {
        AppHost.call(activity, "startRadio", "w-7", "tok-7", "Ana");
        AppHost.services();
        // startRadio uses route security and no group, so an empty group is reported on joining.
        assertEquals("security", settings().getString("radio_route", null));
        assertTrue(pageWasTold("\"\",\"" ));
        AppHost.call(activity, "stopRadio");
        AppHost.services();
        // Leaving reports an empty group and an empty nonce.
        assertTrue(pageWasTold("\"\",\"\")"));
        assertNull(AppHost.service(RadioForegroundService.class));
        assertFalse(settings().contains("radio_token"));
        // With no radio running, talking sends nothing.
        AppHost.call(activity, "radioTalk", true);
        AppHost.call(activity, "radioTalk", false);
        AppHost.waitFor(() -> false, 300);
        assertTrue(portal.messages().isEmpty());
    }

    @Test public void bootRestartsOnlyAStoredVecinalOrSecurityRadio() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        new RadioBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        settings().edit().putString("radio_api_base", portal.apiBase()).putString("radio_token", "tok-7")
            .putString("radio_worker_id", "w-7").putString("radio_route", "otra").commit();
        // Nothing stored at first, then route otra: neither boot starts a service.
        new RadioBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).peekNextStartedService());
        settings().edit().putString("radio_route", "vecinal").putString("radio_group_key", "g2").commit();
        new RadioBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.services();
        // With route vecinal and group g2 stored, the radio starts again and joins g2.
        assertTrue(pageWasTold("\"g2\",\""));
    }

    @Test public void floatingTalkButtonNeedsThePreferenceAndOverlays() throws Exception {
        AppHost.call(activity, "startGroupRadio", "w-7", "tok-7", "Ana", "g1");
        AppHost.services();
        ShadowWindowManagerImpl windows = Shadow.extract(AppHost.service(RadioForegroundService.class)
            .getSystemService(WindowManager.class));
        Supplier<View> button = () -> windows.getViews().stream().filter(view -> view instanceof Button)
            .findFirst().orElse(null);
        shadowOf(activity).clearNextStartedActivities();
        // Overlays are not allowed yet, so enabling returns false and the overlay permission
        // screen opens.
        assertEquals(false, AppHost.call(activity, "setFloatingControls", true));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, AppHost.call(activity, "setFloatingControls", true));
        AppHost.idle();
        assertEquals("Hablar", ((Button) button.get()).getText());
        assertTrue(pageWasTold("\"g1\",\""));
        // Pressing and releasing the overlay button sends one message, just as the page's talk
        // call does.
        button.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(AppHost.waitFor(voiceHeard, 5000));
        button.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(AppHost.waitFor(() -> portal.messages().size() == 1, 5000));
        assertEquals(false, AppHost.call(activity, "setFloatingControls", false));
        AppHost.idle();
        // Turning the preference off removes the button.
        assertNull(button.get());
    }
}
