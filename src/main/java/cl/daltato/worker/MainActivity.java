/*
 * Hosts one web page in a WebView and links it to native features: the location and radio
 * foreground services, camera or file uploads, and on-device text recognition of odometer photos.
 * Navigation is split by URL: only https pages on the same host and port as the API base load in
 * place, other https, mailto and tel links go to other apps, and other schemes are dropped. On
 * first start, a chain of dialogs and permission requests runs in order: intro, core permissions,
 * background location, then the battery guide. Each step is triggered by the result of the step
 * before it. The JavaScript bridge starts services with intents that carry the API base and the
 * pairing token, and it returns results to the page by evaluating global callback functions.
 */
package cl.daltato.worker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends Activity {
    // URL base del servidor.
    private static final String API_BASE_URL = "https://worker-portal.example/app";
    // Página principal que se carga en el WebView.
    private static final String WORKER_URL = API_BASE_URL + "/vecinal.html?v=vecinal-news-refresh-20261027-r1";
    /**
     * Shared by the camera intent and the picker intent. onActivityResult tells them apart by
     * whether cameraPhotoUri is set.
     */
    private static final int FILE_CHOOSER_REQUEST = 42;
    /**
     * Used for the whole batch of core permissions, not only location. Its result always moves the
     * chain on to the background location step.
     */
    private static final int LOCATION_REQUEST = 41;
    private static final int BACKGROUND_LOCATION_REQUEST = 43;
    private static final int RADIO_AUDIO_REQUEST = 44;
    /**
     * Preferences file holding the two one-time flags, so the intro and battery dialogs survive
     * restarts as already shown.
     */
    private static final String PERMISSION_PREFS = "rutapro_permission_setup";
    private static final String INTRO_SHOWN = "intro_shown";
    private static final String BATTERY_GUIDE_SHOWN = "battery_guide_shown";
    /**
     * Volatile because reportRadioChannelState may read it from any thread. It is set in onCreate
     * and cleared in onDestroy only if it still points at this activity, so a newer activity is
     * not unset by an older one's destroy.
     */
    private static volatile MainActivity activeInstance;
    private WebView webView;
    /**
     * At most one upload request is pending at a time. It is answered exactly once, with a value
     * or null, and then cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /** Foto tomada con la cámara cuando el input pide captura. */
    private Uri cameraPhotoUri;
    /**
     * Set just before the app settings page opens, so that onResume continues the chain with the
     * battery guide when the user returns.
     */
    private boolean backgroundSettingsOpened = false;
    /**
     * Per-activity guard used alongside the persisted BATTERY_GUIDE_SHOWN flag, so the dialog
     * cannot open twice in one session.
     */
    private boolean batteryGuideShownThisSession = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = this;
        webView = new WebView(this);
        setContentView(webView);
        WebSettings settings = webView.getSettings();
        // The page and the bridge need JavaScript; DOM storage and geolocation are enabled for the
        // page's own use.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // Sin acceso a archivos ni contenido local.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request or URL becomes an empty string, which openExternalNavigation
                // consumes without loading.
                String url = request == null || request.getUrl() == null ? "" : request.getUrl().toString();
                return openExternalNavigation(view, url);
            }
            // Older String-based overload, routed through the same rules.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openExternalNavigation(view, url);
            }
        });
        // Exposed to page scripts as window.Android. Its methods run on a WebView background
        // thread, not the UI thread.
        webView.addJavascriptInterface(new AndroidBridge(), "Android");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(final PermissionRequest request) {
                // Solo se concede la cámara a orígenes confiables.
                runOnUiThread(() -> {
                    // A missing origin becomes an empty string, which isTrustedUrl rejects, so the
                    // request is denied.
                    String origin = request.getOrigin() == null ? "" : request.getOrigin().toString();
                    if (!isTrustedUrl(origin)) {
                        request.deny();
                        return;
                    }
                    // Only video capture is kept. A request for video plus audio is granted video
                    // alone, and an audio-only request is denied.
                    ArrayList<String> granted = new ArrayList<>();
                    for (String resource : request.getResources()) {
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) granted.add(resource);
                    }
                    if (granted.isEmpty()) request.deny();
                    else request.grant(granted.toArray(new String[0]));
                });
            }
            // Ubicación solo para orígenes confiables.
            @Override public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
                // Passing false as the retain flag means the answer is not remembered, so this
                // check runs on every prompt.
                callback.invoke(origin, isTrustedUrl(origin), false);
            }
            @Override public boolean onShowFileChooser(WebView view,
                ValueCallback<Uri[]> callback,
                FileChooserParams params) {
                // Any earlier pending request is answered with null before it is replaced, so that
                // page's upload does not wait forever.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                try {
                    // With capture requested, the camera writes straight into a MediaStore entry
                    // created in advance. The camera returns no data itself, so onActivityResult
                    // hands back this stored URI.
                    if (params.isCaptureEnabled()) {
                        // Cuando el input HTML pide capture, siempre se entrega cámara.
                        cameraPhotoUri = createCameraPhotoUri();
                        if (cameraPhotoUri == null) throw new IllegalStateException("No se pudo preparar la cámara");
                        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
                        // The grant flags let the camera app write into the entry.
                        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(camera, FILE_CHOOSER_REQUEST);
                    } else {
                        Intent picker = params.createIntent();
                        picker.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(picker, FILE_CHOOSER_REQUEST);
                    }
                    return true;
                } catch (Exception cameraError) {
                    if (cameraPhotoUri != null) getContentResolver().delete(cameraPhotoUri, null, null);
                    cameraPhotoUri = null;
                    try {
                        Intent picker = params.createIntent();
                        picker.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(picker, FILE_CHOOSER_REQUEST);
                        return true;
                    } catch (Exception fallback) {
                        filePathCallback = null;
                        return false;
                    }
                }
            }
        });
        webView.loadUrl(WORKER_URL);
        // The intro dialog opens over the page while it loads.
        showPermissionIntroIfNeeded();
    }

    /**
     * True means WebView must not load the URL. Blank URLs are swallowed, trusted URLs load in
     * place, and anything else goes through openExternally or is dropped.
     */
    private boolean openExternalNavigation(WebView view, String url) {
        // Returning true consumes the navigation, so blank URLs go nowhere.
        if (url == null || url.trim().isEmpty()) return true;
        if (isTrustedUrl(url)) return false;
        if (url.startsWith("intent://")) {
            String fallback = null;
            try {
                Intent parsed = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                fallback = parsed.getDataString();
                return openExternally(fallback, view);
            } catch (Exception ignored) {
                if (fallback == null) {
                    int end = url.indexOf("#Intent;");
                    fallback = "https://" + url.substring("intent://".length(), end < 0 ? url.length() : end);
                }
                return openExternally(fallback, view);
            }
        }
        // Map links are handed to an external app rather than loaded in the WebView.
        if (url.startsWith("https://www.google.com/maps/") || url.startsWith("https://maps.google.com/")) {
            return openExternally(url, view);
        }
        Uri uri = Uri.parse(url);
        // http and any other scheme fall through and are blocked.
        if ("https".equals(uri.getScheme()) || "mailto".equals(uri.getScheme()) || "tel".equals(uri.getScheme())) {
            return openExternally(url, view);
        }
        // Cualquier otro esquema se bloquea.
        return true;
    }

    /**
     * Scheme, host (ignoring case), port and absent user info must all match. Ports are compared
     * as parsed, and an omitted port is -1, so a URL with an explicit :443 does not match a base
     * that omits the port.
     */
    private boolean isTrustedUrl(String value) {
        if (value == null) return false;
        Uri candidate = Uri.parse(value);
        Uri trusted = Uri.parse(API_BASE_URL);
        return "https".equals(candidate.getScheme()) &&
            trusted.getHost() != null &&
            trusted.getHost().equalsIgnoreCase(candidate.getHost()) &&
            trusted.getPort() == candidate.getPort() &&
            candidate.getUserInfo() == null;
    }

    private boolean openExternally(String url, WebView view) {
        try {
            Uri externalUri = Uri.parse(url);
            // Checks the scheme again because intent fallbacks reach here directly. It returns
            // true even for a rejected scheme, so WebView never loads the URL.
            if (!"https".equals(externalUri.getScheme()) && !"mailto".equals(externalUri.getScheme()) && !"tel".equals(externalUri.getScheme())) return true;
            Intent openLink = new Intent(Intent.ACTION_VIEW, externalUri);
            openLink.addCategory(Intent.CATEGORY_BROWSABLE);
            // FLAG_ACTIVITY_NEW_TASK opens the link in a separate task; a failure such as no app
            // being able to handle it is ignored.
            openLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openLink);
        } catch (Exception ignored) {}
        return true;
    }

    private void showPermissionIntroIfNeeded() {
        SharedPreferences prefs = getSharedPreferences(PERMISSION_PREFS, MODE_PRIVATE);
        // Once the intro has been accepted, later launches skip the dialog and go straight to the
        // permission request. "Ahora no" leaves the flag unset, so the dialog comes back next
        // launch, and the chain stops for now.
        if (prefs.getBoolean(INTRO_SHOWN, false)) { requestCorePermissions(); return; }
        new AlertDialog.Builder(this)
            .setTitle("Permisos necesarios para RutaPro")
            .setMessage("Para compartir la ubicación durante el turno y permitir fotos o controles, RutaPro necesita ubicación precisa, cámara y notificaciones." +
                (audioFlavor() ?
                    " Esta aplicación también necesita micrófono para la radio push-to-talk." : "") +
                " La ubicación solo se comparte después de iniciar la función correspondiente.")
            .setPositiveButton("Continuar", (dialog, which) -> {
                prefs.edit().putBoolean(INTRO_SHOWN, true).apply();
                requestCorePermissions();
            })
            .setNegativeButton("Ahora no", null)
            .setCancelable(false)
            .show();
    }

    /**
     * Collects only the permissions not yet granted and requests them in one call. Storage is
     * asked for only below Android 10 and notifications only from Android 13. If nothing is
     * missing, the next step runs directly.
     */
    private void requestCorePermissions() {
        ArrayList<String> missing = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.CAMERA);
        if (audioFlavor() && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), LOCATION_REQUEST);
        else showBackgroundLocationGuide();
    }

    private void showBackgroundLocationGuide() {
        // Below Android 10 there is no separate background location permission, so the chain skips
        // ahead to the battery guide.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showBatteryOptimizationGuide();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("Ubicación en segundo plano")
            .setMessage("Para compartir la ubicación durante todo el turno, aunque RutaPro quede en segundo plano, elige \"Permitir todo el tiempo\" en el permiso de ubicación.")
            .setPositiveButton("Continuar", this::onBackgroundLocationConfirmed)
            .setNegativeButton("Ahora no", this::onBackgroundLocationDeclined)
            .setCancelable(false)
            .show();
    }

    private void onBackgroundLocationConfirmed(DialogInterface dialog, int which) {
        // Only Android 10 can request background location from the in-app prompt here. Later
        // versions are sent to the app's settings page, and the battery guide follows in onResume.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_REQUEST);
        } else {
            backgroundSettingsOpened = true;
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                // If settings cannot be opened, the chain moves on at once. The session flag then
                // stops onResume from showing the guide a second time.
                showBatteryOptimizationGuide();
            }
        }
    }

    private void onBackgroundLocationDeclined(DialogInterface dialog, int which) {
        showBatteryOptimizationGuide();
    }

    private void showBatteryOptimizationGuide() {
        if (batteryGuideShownThisSession) return;
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        // An app that is already exempt returns without setting any flag, so the guide can still
        // appear later if the exemption is removed.
        if (power != null && power.isIgnoringBatteryOptimizations(getPackageName())) return;
        SharedPreferences prefs = getSharedPreferences(PERMISSION_PREFS, MODE_PRIVATE);
        if (prefs.getBoolean(BATTERY_GUIDE_SHOWN, false)) return;
        batteryGuideShownThisSession = true;
        // The flag is saved before the dialog shows, so it appears at most once per install
        // whichever button is pressed.
        prefs.edit().putBoolean(BATTERY_GUIDE_SHOWN, true).apply();
        new AlertDialog.Builder(this)
            .setTitle("Evitar cortes de GPS")
            .setMessage("Algunos teléfonos detienen las aplicaciones en segundo plano para ahorrar batería. Permite que RutaPro funcione sin restricciones para mantener la ubicación durante todo el turno.")
            .setPositiveButton("Quitar restricción", (dialog, which) -> {
                try {
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
                } catch (Exception ignored) {}
            })
            .setNegativeButton("Ahora no", null)
            .show();
    }

    @Override protected void onResume() {
        super.onResume();
        // audioFlavor always returns true, so every radio branch like this one runs.
        if (audioFlavor()) RadioForegroundService.refreshFloatingControls(this);
        if (backgroundSettingsOpened) {
            backgroundSettingsOpened = false;
            showBatteryOptimizationGuide();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The chain advances whether or not the permissions were granted. RADIO_AUDIO_REQUEST
        // results are not acted on.
        if (requestCode == LOCATION_REQUEST) showBackgroundLocationGuide();
        else if (requestCode == BACKGROUND_LOCATION_REQUEST) showBatteryOptimizationGuide();
    }
    /**
     * Creates a named JPEG entry in shared images; the name is made unique by the current time.
     * RELATIVE_PATH exists only from Android 10. insert may return null, and the caller treats
     * that as a camera failure.
     */
    private Uri createCameraPhotoUri() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME,
            "rutapro-odometro-" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/RutaPro");
        }
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
            if (cameraPhotoUri != null) {
                if (resultCode == RESULT_OK) filePathCallback.onReceiveValue(new Uri[]{cameraPhotoUri});
                else {
                    // A cancelled capture deletes the pre-created entry, so no empty image is left
                    // behind.
                    getContentResolver().delete(cameraPhotoUri, null, null);
                    filePathCallback.onReceiveValue(null);
                }
                cameraPhotoUri = null;
            } else filePathCallback.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        }
    }

    @Override public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack(); else super.onBackPressed();
    }

    /** Reenvía el estado del canal de radio a la página vigente. */
    public static void reportRadioChannelState(final String groupKey, final String nonce) {
        final MainActivity instance = activeInstance;
        if (instance == null) return;
        final String script = "window.rutaproRadioChannelState&&window.rutaproRadioChannelState(" +
                JSONObject.quote(groupKey == null ? "" : groupKey) + "," +
                JSONObject.quote(nonce == null ? "" : nonce) + ");";
        // evaluateJavascript must run on the UI thread, hence the post.
        instance.runOnUiThread(() -> { if (instance.webView != null) instance.webView.evaluateJavascript(script, null); });
    }

    @Override protected void onDestroy() {
        if (activeInstance == this) activeInstance = null;
        super.onDestroy();
    }

    private boolean audioFlavor() {
        return true;
    }

    /** Puente expuesto a JavaScript como "Android". */
    private class AndroidBridge {
        @JavascriptInterface
        public void startTracking(String workerId, String pairingToken) {
            // Every call sends the API base with the worker id and token, so the service always
            // gets its endpoint from here.
            Intent intent = new Intent(MainActivity.this, LocationForegroundService.class);
            intent.setAction("cl.daltato.worker.START");
            intent.putExtra("worker_id", workerId);
            intent.putExtra("api_base", API_BASE_URL);
            intent.putExtra("token", pairingToken);
            // startForegroundService starts the service in foreground mode, so it must promptly
            // call startForeground.
            startForegroundService(intent);
        }

        @JavascriptInterface
        public void stopTracking() {
            Intent intent = new Intent(MainActivity.this, LocationForegroundService.class);
            intent.setAction("cl.daltato.worker.STOP");
            stopService(intent);
        }

        @JavascriptInterface public void startRadio(String workerId, String pairingToken, String workerName) {
            // The two radio entry points differ only in route, "security" or "vecinal", and in
            // whether a group key is sent.
            startRadioInternal(workerId, pairingToken, workerName, "security", null);
        }

        @JavascriptInterface
        public void startGroupRadio(String workerId, String pairingToken, String workerName,
                                    String groupKey) {
            startRadioInternal(workerId, pairingToken, workerName, "vecinal", groupKey);
        }

        private void startRadioInternal(String workerId, String pairingToken,
                                        String workerName, String radioRoute, String groupKey) {
            // The permission request is only raised; the service start below runs in the same call
            // without waiting for the answer.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    RADIO_AUDIO_REQUEST);
            }
            Intent intent = new Intent(MainActivity.this, RadioForegroundService.class);
            intent.setAction("cl.daltato.worker.RADIO_START");
            intent.putExtra("radio_worker_id", workerId);
            intent.putExtra("radio_api_base", API_BASE_URL);
            intent.putExtra("radio_token", pairingToken);
            intent.putExtra("radio_worker_name", workerName);
            intent.putExtra("radio_route", radioRoute);
            // A null group key is sent as an empty string, matching the fallback that
            // RadioBootReceiver reads.
            intent.putExtra("radio_group_key", groupKey == null ? "" : groupKey);
            startForegroundService(intent);
        }

        @JavascriptInterface public void stopRadio() {
            if (!audioFlavor()) return;
            Intent intent = new Intent(MainActivity.this, RadioForegroundService.class);
            intent.setAction("cl.daltato.worker.RADIO_STOP");
            // The stop is sent as an action through startService, so the service handles it itself
            // instead of being stopped from outside.
            startService(intent);
        }

        @JavascriptInterface public boolean floatingControlsEnabled() {
            return audioFlavor() &&
                    RadioForegroundService.floatingControlsEnabled(MainActivity.this);
        }

        @JavascriptInterface public boolean setFloatingControls(boolean enabled) {
            if (!audioFlavor()) return false;
            // Without overlay permission, this opens the settings screen and returns false. The
            // page has to call again after the user grants it.
            if (enabled && !Settings.canDrawOverlays(MainActivity.this)) {
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
                } catch (Exception ignored) {}
                return false;
            }
            return RadioForegroundService.setFloatingControls(MainActivity.this, enabled);
        }

        @JavascriptInterface
        public void radioTalk(boolean pressed) {
            if (!audioFlavor()) return;
            RadioForegroundService.setCurrentTransmit(pressed);
        }

        @JavascriptInterface public boolean nativeAlerts() { return audioFlavor(); }

        @JavascriptInterface public String radioHistory() {
            return audioFlavor() ?
                    RadioForegroundService.historyJson(MainActivity.this) : "[]";
        }

        @JavascriptInterface public void playRadioHistory(int index) {
            if (audioFlavor()) RadioForegroundService.playHistory(MainActivity.this, index);
        }

        /** Ejecuta reconocimiento de texto local y devuelve los dígitos del odómetro a la web. */
        @JavascriptInterface
        public void recognizeOdometer(String imageDataUrl, String requestId) {
            // Each path, including empty input, bad data and recognizer failure, answers exactly
            // once with the same requestId. The page can then match the reply to its request.
            if (imageDataUrl == null || imageDataUrl.trim().isEmpty()) {
                sendOdometerResult("", requestId);
                return;
            }
            try {
                int comma = imageDataUrl.indexOf(',');
                // Drops a data-URL prefix up to the first comma, e.g.
                // "data:image/jpeg;base64,AAAA" becomes "AAAA". Invalid base64 throws and yields
                // an empty result.
                String base64 = comma >= 0 ? imageDataUrl.substring(comma + 1) : imageDataUrl;
                byte[] bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) {
                    sendOdometerResult("", requestId);
                    return;
                }
                // Rotation 0 means the image is read as stored.
                InputImage image = InputImage.fromBitmap(bitmap, 0);
                TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                // Recognition is asynchronous, so this method returns before the result is sent.
                recognizer.process(image)
                    .addOnSuccessListener(result -> sendOdometerResult(
                        extractOdometerDigits(result.getText()), requestId))
                    .addOnFailureListener(error -> sendOdometerResult("", requestId))
                    .addOnCompleteListener(task -> {
                        // The recognizer and bitmap are released after recognition completes,
                        // whether it succeeded or failed.
                        recognizer.close();
                        bitmap.recycle();
                    });
            } catch (Exception error) {
                sendOdometerResult("", requestId);
            }
        }

        private String extractOdometerDigits(String value) {
            if (value == null) return "";
            // Las comas se tratan como puntos; se toma la secuencia más larga de 3 a 9 dígitos.
            String normalized = value.replace(',', '.');
            // The lookarounds forbid matching part of a longer number, so a 10-digit run yields
            // nothing. For "ODO 12,345.6 km 007" the text becomes "ODO 12.345.6 km 007". Only
            // "345" and "007" qualify, and the strict > keeps the first, "345".
            Matcher matcher = Pattern.compile("(?<!\\d)(\\d{3,9})(?!\\d)").matcher(normalized);
            String longest = "";
            while (matcher.find()) {
                String candidate = matcher.group(1);
                if (candidate.length() > longest.length()) longest = candidate;
            }
            return longest;
        }

        private void sendOdometerResult(String numeric, String requestId) {
            String callback = "window.rutaproOdometerOcrCallback&&window.rutaproOdometerOcrCallback(" +
                JSONObject.quote(numeric == null ? "" : numeric) + "," +
                JSONObject.quote(requestId == null ? "" : requestId) + ");";
            // Bridge and recognizer callbacks may arrive off the UI thread, so the script is
            // posted to it.
            runOnUiThread(() -> {
                if (webView != null) webView.evaluateJavascript(callback, null);
            });
        }
    }
}
