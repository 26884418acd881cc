/*
 * Tests the main activity from outside with Robolectric: the page and JavaScript bridge it loads,
 * the order of its permission guides, which URLs the WebView keeps or hands to other apps, the
 * page permissions it grants, how it answers file choosers, back handling and the odometer bridge.
 * launch builds a fresh activity before each test and again inside tests that need a second start.
 * answer clicks a button on the newest dialog, then runs the main looper so the next step appears.
 */
package cl.daltato.worker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @Before public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = AppHost.webView(activity);
    }

    private static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        AppHost.idle();
        // Returned so tests can compare dialog identity.
        return dialog;
    }

    @Test public void portalPageLoadsWithTheBridge() {
        assertEquals("https://worker-portal.example/app/vecinal.html?v=vecinal-news-refresh-20261027-r1",
            shadowOf(web).getLastLoadedUrl());
        // The bridge is registered under the name Android.
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"));
    }

    @Test public void permissionGuideAsksOnceThenBackgroundLocationThenBattery() {
        // Declining the first guide asks for no permission.
        AlertDialog intro = answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        launch();
        // A new start shows the guide again, and accepting it asks for four permissions in one
        // request.
        assertNotSame(intro, answer(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(List.of(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)));
        // An empty result array, as from an interrupted request, still leads on to the
        // background-location guide, which opens the app's settings page.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        assertEquals("Ubicación en segundo plano", shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getTitle());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Coming back to the activity shows the battery guide next.
        controller.pause().resume();
        assertEquals("Evitar cortes de GPS", shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getTitle());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(activity).getNextStartedActivity().getAction());
        // Continuar is remembered: the next start asks at once, and the battery guide is not shown again.
        launch();
        // This start requested at once without the intro; once it is answered, declining
        // background location leaves that dialog as the newest, so no battery guide follows.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        AlertDialog background = answer(DialogInterface.BUTTON_NEGATIVE);
        assertSame(background, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void onlyPortalPagesLoadInPlaceAndLinksGoToOtherApps() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The host matches regardless of case, so this page stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://Worker-Portal.example/app/ruta"));
        // Each pair is a link and the data of the VIEW intent it becomes: an intent: URL turns
        // into its https address, while the portal host with an explicit port and a phone number
        // go to other apps.
        String[][] links = {{"intent://maps.google.com/?q=1#Intent;scheme=https;end", "https://maps.google.com/?q=1"},
            {"https://worker-portal.example:443/app", "https://worker-portal.example:443/app"},
            {"tel:+56911111111", "tel:+56911111111"}};
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
            Intent out = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(link[1], out.getDataString());
        }
        // Blank, javascript: and plain-http portal URLs are consumed without loading or starting
        // anything.
        for (String blocked : new String[]{" ", "javascript:alert(1)", "http://worker-portal.example/app"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, blocked));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    /**
     * Returns what the activity granted: the resources passed to grant, an empty array on deny, or
     * null if it did neither.
     */
    private String[] pageAsks(String origin) {
        String[][] granted = {null};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() {
                return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE};
            }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() { granted[0] = new String[0]; }
        });
        return granted[0];
    }

    @Test public void cameraAndLocationAreGrantedToThePortalOnly() {
        // The portal gets the camera only; the microphone part of the request is dropped.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, pageAsks("https://worker-portal.example/"));
        // A host that merely begins with the portal's host is denied outright.
        assertEquals(0, pageAsks("https://worker-portal.example.evil.cl/").length);
        List<Boolean> allowed = new ArrayList<>();
        // Geolocation is allowed for the portal over https and refused for the same host over
        // http.
        for (String origin : new String[]{"https://worker-portal.example", "http://worker-portal.example"})
            shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> allowed.add(allow));
        assertEquals(List.of(true, false), allowed);
    }

    private static WebChromeClient.FileChooserParams chooser(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    /**
     * Traced answers: the cancelled photo answers null, the accepted one answers its output URI
     * once despite two results, and the chooser replaced by a fourth answers null; the fourth is
     * never answered, so three in all.
     */
    @Test public void fileChooserTakesAPhotoOrADocumentAndAnswersOnce() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(web, answers::add, chooser(true)));
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // A cancelled capture deletes the URI prepared for its photo.
        assertEquals(List.of(photo), shadowOf(activity.getContentResolver()).getDeletedUris());
        assertTrue(chrome.onShowFileChooser(web, answers::add, chooser(true)));
        camera = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The repeated result adds no second answer.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // A chooser still open is answered with null when the page opens another.
        assertTrue(chrome.onShowFileChooser(web, answers::add, chooser(true)));
        assertTrue(chrome.onShowFileChooser(web, answers::add, chooser(false)));
        // Without capture, a document picker for openable content opens.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals(3, answers.size());
        assertNull(answers.get(0));
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), answers.get(1)[0]);
        assertNull(answers.get(2));
    }

    @Test public void backGoesBackInThePageFirst() {
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        // With page history, back goes back one page and the activity keeps running.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test public void odometerReadingAlwaysAnswersThePage() throws Exception {
        String image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==";
        for (String sent : new String[]{" ", image}) {
            // Resets the last evaluated script so each round must produce its own callback.
            web.evaluateJavascript("", null);
            AppHost.call(activity, "recognizeOdometer", sent, "r1");
            AppHost.idle();
            // Both blank text and the image end in the same callback, with an empty reading and
            // the request id r1.
            assertEquals("window.rutaproOdometerOcrCallback&&window.rutaproOdometerOcrCallback(\"\",\"r1\");",
                shadowOf(web).getLastEvaluatedJavascript());
        }
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        // The digit helper is private, so it is reached through reflection.
        Method digits = bridge.getClass().getDeclaredMethod("extractOdometerDigits", String.class);
        digits.setAccessible(true);
        // As asserted: 98765 is chosen over the comma-grouped 123,456, 111 over 222, and a
        // ten-digit run beside a two-digit one yields nothing.
        assertEquals("98765", digits.invoke(bridge, "ODO 123,456 km 98765"));
        assertEquals("111", digits.invoke(bridge, "111 km 222"));
        assertEquals("", digits.invoke(bridge, "1234567890 12"));
    }
}
