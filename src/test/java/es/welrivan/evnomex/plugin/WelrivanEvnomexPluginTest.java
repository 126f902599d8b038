/*
 * Runs the WelrivanEvnomex Capacitor plugin on a started Page. It checks the plugin's hidden
 * second web view, the OTP session start and stop, drawing, and the device calls that web view
 * makes back through nativeExecute. openTheApp starts the page, grants camera and audio-settings
 * permissions, fires onPageStarted on the main web view, and keeps the plugin instance and the
 * view last added to the window's decor view. Answers to the main page come through page.answer,
 * while scripts run in the hidden view are read from its RecordingWebView shadow and polled by
 * hiddenScript. Session tests need the TrustedOtpServer from startTheOtpServer, which @After
 * stops.
 */
package es.welrivan.evnomex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Base64;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import com.evnomex.misanitas.Page;
import com.evnomex.misanitas.RecordingWebView;
import com.evnomex.misanitas.TrustedOtpServer;
import com.evnomex.stubs.welrivan.OtpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

@RunWith(RobolectricTestRunner.class)
public class WelrivanEvnomexPluginTest {

    private static final String PLUGIN = "WelrivanEvnomex";
    private static final int BLOB = 0x21; // the camera HAL's format of ImageFormat.JPEG streams

    /**
     * page, plugin and hidden are reassigned by openTheApp, so a relaunch within a test switches
     * every helper to the new page, plugin and hidden view.
     */
    private Page page;
    private WelrivanEvnomexPlugin plugin;
    private CustomSystemWebView hidden;
    private OtpServer server;
    /**
     * Stays null until startTheOtpServer runs. A test that stops the server itself sets it back to
     * null, so stopTheServer doesn't stop it twice.
     */
    private TrustedOtpServer trusted;

    @Before
    public void startTheAppAndItsPage() throws Exception {
        // the plug-in reads the activity's display, which Robolectric gives activity contexts only
        System.setProperty("robolectric.createActivityContexts", "true");
        openTheApp();
    }

    private void openTheApp() {
        page = Page.start();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        shadowOf(page.webView).getWebViewClient().onPageStarted(page.webView, page.webView.getUrl(), null);
        page.settle();
        // The Capacitor bridge holds the plugin by name; getInstance gives the object whose
        // methods the tests call directly.
        plugin = (WelrivanEvnomexPlugin) page.activity.getBridge().getPlugin(PLUGIN).getInstance();
        ViewGroup decor = (ViewGroup) page.activity.getWindow().getDecorView();
        // The hidden view is taken as the decor view's last child, so nothing may be added to the
        // decor view after the plugin's view.
        hidden = (CustomSystemWebView) decor.getChildAt(decor.getChildCount() - 1);
    }

    @After
    public void stopTheServer() {
        // Cleared so that the activity-context setting doesn't carry over into other test classes
        // in the same run.
        System.clearProperty("robolectric.createActivityContexts");
        if (trusted != null) {
            trusted.stop();
        }
    }

    private void startTheOtpServer() throws Exception {
        trusted = new TrustedOtpServer();
        server = trusted.server;
    }

    private List<String> hiddenScripts() {
        // The hidden view's shadow is a RecordingWebView, whose scripts list grows as code is
        // evaluated in that view.
        return ((RecordingWebView) Shadow.extract(hidden)).scripts;
    }

    /** Waits for a script of the hidden page that starts with the given text, from the given index on. */
    private String hiddenScript(String start, int from) throws InterruptedException {
        // Polls up to 250 times, settling the page each round and sleeping 20 ms, so it gives up
        // after roughly five seconds plus settle time. Each round scans a copy of the list from
        // index from onwards, which lets callers skip scripts they have already seen.
        for (int i = 0; i < 250; i++) {
            page.settle();
            String[] scripts = hiddenScripts().toArray(new String[0]);
            for (int n = from; n < scripts.length; n++) {
                if (scripts[n].startsWith(start)) {
                    return scripts[n];
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no script " + start + " in " + hiddenScripts());
    }

    /** The page's nativeExecute(action, data, callbackId) and the answer sent to its callback. */
    private String pageCalls(String action, String data) throws Exception {
        // The id is the current script count, e.g. cb3 after three scripts; each answered call
        // adds a script, so successive calls get new ids.
        String id = "cb" + hiddenScripts().size();
        // Called directly, as the hidden page would call it through the interface. The answer is
        // searched from index 0 by its id in double quotes.
        plugin.nativeExecute(action, data, id, false, null);
        return hiddenScript("cordova.callbackFromNative(\"" + id + "\"", 0);
    }

    private static String json(String answer) {
        // Cuts from the first { to the last }, dropping the callback script around a single JSON
        // object; an answer without braces makes substring throw.
        return answer.substring(answer.indexOf("{"), answer.lastIndexOf("}") + 1);
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new 2048-bit RSA pair per call. Only its public key, X.509-encoded and Base64 without
        // line breaks, is sent to the plugin.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A start whose page, ready each time, answers its startSessionWithOtp calls with the given answers in turn. */
    private String startSession(String patientId, KeyPair keys, String... pageAnswers) throws Exception {
        // Scripts already present in the hidden view are counted, so the OTP script is looked for
        // only among new ones.
        int before = hiddenScripts().size();
        String id = page.capacitor(PLUGIN, "start", new JSONObject().put("patientId", patientId).put("endpointHost", server.host())
                .put("lang", "es").put("rsaPublicKey", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)));
        while (!("https://" + server.host()).equals(shadowOf(hidden).getLastLoadedUrl())) {
            page.settle();
        }
        String session = null;
        // Each answer stands for one round. markAsReady lets the plugin run
        // window.startSessionWithOtp, and the script is awaited past before. before then moves
        // beyond it, so the next round needs a new script, and the answer goes to the
        // evaluateJavascript callback. With "credentials-changed" followed by "null", the plugin
        // must issue the call twice.
        for (String answer : pageAnswers) {
            plugin.markAsReady();
            session = hiddenScript("window.startSessionWithOtp(", before);
            before = hiddenScripts().size();
            shadowOf(hidden).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
        // Returns the capacitor callback id and the last session script joined by |, which callers
        // split with a limit of 2.
        return id + "|" + session;
    }

    /** A start with a blank value: refused. */
    private String startWithABlankKey() throws Exception {
        // A single space is given as the key while the other fields are filled, and the raw answer
        // script is returned.
        return page.answer(page.capacitor(PLUGIN, "start", new JSONObject().put("patientId", "p1")
                .put("rsaPublicKey", " ").put("endpointHost", "127.0.0.1").put("lang", "es")), 5000);
    }

    @Test
    public void loadAddsAHiddenFullScreenPageThatReachesThePlugin() {
        assertEquals(View.GONE, hidden.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, hidden.getLayoutParams().height);
        assertSame(plugin, shadowOf(hidden).getJavascriptInterface("WelrivanEvnomexInterface"));
    }

    @Test
    public void startRejectsWhenTheOtpCannotBeHad() throws Exception {
        startTheOtpServer();
        // The server is stopped before start, so the OTP request fails. trusted is nulled
        // afterwards so that stopTheServer skips it, and the answer may take up to 15000.
        trusted.stop();
        String answer = page.answer(page.capacitor(PLUGIN, "start", new JSONObject().put("patientId", "p1").put("endpointHost", server.host())
                .put("lang", "es").put("rsaPublicKey", Base64.encodeToString(rsa().getPublic().getEncoded(), Base64.NO_WRAP))), 15000);
        trusted = null;
        assertTrue(answer, answer.contains("\"message\":\"Server request error code: 0\""));
    }

    @Test
    public void startRefusesABlankValue() throws Exception {
        String answer = startWithABlankKey();
        assertTrue(answer, answer.contains("\"success\":false,\"error\":{\"message\":\"RSA public key not provided\"}"));
    }

    @Test
    public void startHandsTheEncryptedOtpToThePageAndResolvesWithItsResults() throws Exception {
        startTheOtpServer();
        KeyPair keys = rsa();

        String[] started = startSession("paciente 7", keys, "null").split("\\|", 2);
        // The space in "paciente 7" appears URL-encoded as %20 in the session script; the first
        // argument is the encrypted OTP.
        Matcher otp = Pattern.compile("startSessionWithOtp\\(\"([^\"]+)\", \"paciente%207\", \"es\"\\);").matcher(started[1]);
        assertTrue(started[1], otp.find());
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-512AndMGF1Padding");
        // Decryption with OAEP over SHA-512 and MGF1 with SHA-512 succeeds only if the plugin
        // encrypted with the same parameters; the OTP text is URL-safe Base64.
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate(), new OAEPParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, PSource.PSpecified.DEFAULT));
        String plain = new String(cipher.doFinal(Base64.decode(otp.group(1), Base64.URL_SAFE)), StandardCharsets.UTF_8);
        // The decrypted text equals the OTP the server issued for this patient, and the hidden
        // view has been made visible.
        assertEquals(server.issued("paciente 7"), plain);
        assertEquals(View.VISIBLE, hidden.getVisibility());

        // The hidden page reports JSON. A results key resolves the start with that object as data,
        // while an error key rejects it with that message, as the second session shows.
        plugin.sendWelrivanResultsToPlugin("{\"results\":{\"score\":7}}");
        String answer = page.answer(started[0], 5000);
        assertTrue(answer, answer.contains("\"success\":true,\"data\":{\"results\":{\"score\":7}}"));

        // A second start with the same keys opens a new session with its own callback id.
        started = startSession("paciente 7", keys, "null").split("\\|", 2);
        plugin.sendWelrivanResultsToPlugin("{\"error\":\"cancelled\"}");
        answer = page.answer(started[0], 5000);
        assertTrue(answer, answer.contains("\"success\":false,\"error\":{\"message\":\"cancelled\"}"));
    }

    @Test
    public void aStartWhosePageSaysCredentialsChangedIsRetriedAndResolves() throws Exception {
        startTheOtpServer();
        // The first page answer, "credentials-changed", makes the plugin call startSessionWithOtp
        // again. After the second answer, null, results still resolve the original start.
        String[] started = startSession("p2", rsa(), "\"credentials-changed\"", "null").split("\\|", 2);
        plugin.sendWelrivanResultsToPlugin("{\"results\":{\"score\":9}}");
        String answer = page.answer(started[0], 5000);
        assertTrue(answer, answer.contains("\"success\":true,\"data\":{\"results\":{\"score\":9}}"));
    }

    @Test
    public void stopNeedsAStartedSessionAndStopsIt() throws Exception {
        // Before any start, stop is refused with "No previous start".
        String answer = page.answer(page.capacitor(PLUGIN, "stop", new JSONObject().put("patientId", "p1")), 5000);
        assertTrue(answer, answer.contains("\"message\":\"No previous start\""));

        startTheOtpServer();
        startSession("p1", rsa(), "null");
        // After a session has started, stop resolves and runs window.stopSession with the patient
        // id in the hidden view.
        answer = page.answer(page.capacitor(PLUGIN, "stop", new JSONObject().put("patientId", "p1")), 5000);
        assertTrue(answer, answer.contains("\"success\":true"));
        assertTrue(hiddenScripts().contains("window.stopSession(\"p1\");"));
    }

    @Test
    public void onDrawRunsTheCommandsInTheHiddenPageAndAnswersItsResult() throws Exception {
        // The canvas commands are evaluated as a script in the hidden view. The value given to its
        // evaluateJavascript callback comes back unparsed as data.value, so the quotes of "drawn"
        // remain and are escaped again in the answer.
        String id = page.capacitor(PLUGIN, "_onDraw", new JSONObject().put("canvasDrawComm", "draw(1)"));
        hiddenScript("draw(1)", 0);
        shadowOf(hidden).getLastEvaluatedJavascriptCallback().onReceiveValue("\"drawn\"");
        String answer = page.answer(id, 5000);
        assertTrue(answer, answer.contains("\"success\":true,\"data\":{\"value\":\"\\\"drawn\\\"\"}"));
    }

    @Test
    public void aRelaunchedAppDrawsInItsNewHiddenPage() throws Exception {
        // Destroying the activity and calling openTheApp replaces page, plugin and hidden;
        // rerunning the draw test then checks that the commands go to the new hidden view.
        page.controller.pause().stop().destroy();
        openTheApp();
        onDrawRunsTheCommandsInTheHiddenPageAndAnswersItsResult();
    }

    @Test
    public void pageGetsTheDeviceAndScreen() throws Exception {
        JSONObject device = new JSONObject(json(pageCalls("getDeviceInfo", "[]")));
        assertEquals("Android", device.getString("platform"));
        // 320x470 is Robolectric's default display. The screenSize answer matches it in
        // millimetres at 160 dots per inch: 320 / 160 × 25.4 = 50.8 and 470 / 160 × 25.4 =
        // 74.6125.
        assertEquals("320x470", device.getString("screenDimension"));
        assertTrue(pageCalls("screenSize", "[]").contains(",true,1,[\"50.8x74.6125\"],"));
    }

    @Test
    public void pageSetsAndReadsBrightnessAndAudioLevel() throws Exception {
        pageCalls("setBrightness", "[\"40\"]");
        // The level is set as the string "40" but read back as the number 40.
        assertTrue(pageCalls("brightness", "[]").contains(",true,1,[40],"));
        pageCalls("setAudioLevel", "[5]");
        assertEquals(5, new JSONObject(json(pageCalls("getAudioLevel", "[]"))).getInt("current"));
    }

    @Test
    public void pageListsTheCamerasAndGetsTheFrontCameraParams() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The legacy camera API gets a front camera whose parameters carry focal length and view
        // angles; getNativeCameraParams reports that focal length as 4.0.
        ShadowCamera.addCameraInfo(0, front);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("focal-length", "4.0");
        parameters.set("horizontal-view-angle", "60.0");
        parameters.set("vertical-view-angle", "45.0");
        camera.setParameters(parameters);
        camera.release();
        // The camera2 side gets a front camera with id "1" and two JPEG output sizes, so the
        // larger one, 1920x1080, is reported as the maximum.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, new Size(640, 480)).addOutputSize(BLOB, new Size(1920, 1080)).build());
        shadowOf((CameraManager) page.activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics);

        // Called with false, the list holds the camera2 camera as id 1, facing front.
        assertTrue(pageCalls("listAvailableCameras", "[false]").contains("[[{\"id\":1,\"facing\":\"front\"}]]"));
        JSONObject params = new JSONObject(json(pageCalls("getNativeCameraParams", "[]")));
        assertEquals(4.0, params.getDouble("focal"), 0.001);
        assertEquals(1920, params.getInt("cameraMaxWidth"));
        assertEquals(1080, params.getInt("cameraMaxHeight"));
    }
}
