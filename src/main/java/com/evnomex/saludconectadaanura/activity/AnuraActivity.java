/*
 * Runs a camera-based measurement session with the SDK and reports the outcome through Response.
 * onCreate reads the connection details, language and permissions; iniciarAnura parses the user
 * data, going through a form activity when sex is missing; initDataAnura checks the cameras and
 * starts a license and study handshake whose REST callbacks end in startAfterCheckServer. That
 * builds the layout, the measurement view and the pipeline (core, renderer, face tracker,
 * duration, countdown). Pipeline states drive handleMeasurementViewState, where ReadyToMeasure
 * starts the countdown that starts the measurement, and final results or errors end the session
 * through Response.
 */
package com.evnomex.saludconectadaanura.activity;

import ai.dordevik.anuracream.ui.views.MeasurementView;
import ai.dordevik.anuracream.utils.DisplayUtil;
import ai.dordevik.anurasdk.camera.CameraCapability;
import ai.dordevik.anurasdk.camera.CameraInfo;
import ai.dordevik.anurasdk.config.CameraConfiguration;
import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.config.DfxPipeConfiguration;
import ai.dordevik.anurasdk.config.RenderingVideoSinkConfig;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.MeasurementPipeline;
import ai.dordevik.anurasdk.core.MeasurementPipelineListener;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.entity.MeasurementQuestionnaire;
import ai.dordevik.anurasdk.core.result.MeasurementResults;
import ai.dordevik.anurasdk.core.states.MeasurementState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.face.FaceTrackerAdapter;
import ai.dordevik.anurasdk.face.MediaPipeFaceTracker;
import ai.dordevik.anurasdk.network.DeepFXClient;
import ai.dordevik.anurasdk.network.RestClient;
import ai.dordevik.anurasdk.render.Render;
import ai.dordevik.anurasdk.utils.Countdown;
import ai.dordevik.anurasdk.utils.DCResult;
import ai.dordevik.anurasdk.utils.DefaultCountdown;
import ai.dordevik.anurasdk.utils.ImageUtils;
import ai.dordevik.anurasdk.views.AbstractTrackerView;
import ai.dordevik.anurasdk.views.utils.MeasurementUIConfiguration;
import ai.dordevik.dfx.ChunkPayload;
import ai.dordevik.dfx.ConstraintResult;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.evnomex.saludconectadaanura.responsePlugin.Response;
import com.evnomex.saludconectadaanura.server.ServerAnura;
import com.evnomex.saludconectadaanura.server.TokenAnura;
import com.evnomex.saludconectadaanura.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the pipeline listener and the tracker view listener, so SDK callbacks come straight
 * back to this activity, sometimes off the UI thread, which is why many handlers post their view
 * work with runOnUiThread.
 */
public class AnuraActivity extends AppCompatActivity implements MeasurementPipelineListener, AbstractTrackerView.TrackerViewListener {

    // LOG CONFIG
    private String TAG = "AnuraActivity";

    // ANURA CONFIG
    private String anuraConfig = "anura_config";
    /**
     * The three connection values come from the "dataConnection" JSON extra in onCreate and are
     * reused for the token store, server reconnects and startMeasurement.
     */
    private String licenseToken;
    private String studyToken;
    private String partnerId;
    private Core core;
    /**
     * Frame size of the video format, the tracker and the face target box. It starts at 640 by 480
     * and becomes 1280 by 720 in setupMeasurementView when a high-resolution front camera is
     * found; these fields are always passed height first.
     */
    private float IMAGE_WIDTH = 640f;
    private float IMAGE_HEIGHT = 480f;
    /**
     * Placeholder until setupMeasurementDuration replaces it with chunk count times chunk
     * duration, which with the fallbacks 6 and 5 also gives 30.
     */
    private double MEASUREMENT_DURATION = 30.0;
    private Integer TOTAL_NUMBER_CHUNKS;
    private MeasurementView measurementView;
    private FaceTrackerAdapter faceTracker;
    private Render render;
    private MeasurementPipeline measurementPipeline;
    private VideoFormat format;
    private MeasurementUIConfiguration measurementUIConfig;
    private Countdown countdown;
    /**
     * Non-null only while the form activity is pending; onDestroy unregisters it if it is still
     * set.
     */
    private BroadcastReceiver broadcastReceiver;

    // SERVER CONFIG
    private TokenAnura tokenStore;

    /**
     * Both endpoints are only passed to ServerAnura.connectToServer, together with licenseToken.
     */
    private String restServer = "https://api.deepaffex.ai";
    private String webSocketServer = "wss://api.deepaffex.ai";

    // VARIABLES
    private JSONObject datosUsuarioIn;
    private MeasurementQuestionnaire datosUsuario;
    /**
     * Last state handled by handleMeasurementViewState; repeated notifications of the same state
     * are ignored by comparing against it.
     */
    private MeasurementState measurementViewState = MeasurementState.Off;
    private AlertDialog analyzingAlertDialog;
    /**
     * Once true, handleMeasurementViewState ignores state changes and setConstraintMessage stops
     * updating the prompt.
     */
    private boolean medicionCompleta = false;
    /**
     * True while the runtime permission dialog is pending; every Response call receives it.
     */
    private Boolean permissionRequest = false;
    /**
     * Counts reconnect attempts made from the REST onError handler; it only limits IO_EXCEPTION
     * retries.
     */
    private Integer numErrors = 0;
    /**
     * Updated by onNetworkChange; while false, handleMeasurementViewState and setConstraintMessage
     * replace or suppress the usual prompts.
     */
    private boolean isNetworkAvailable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every step in the try, including a missing or malformed "dataConnection" extra or a
        // missing key, ends up in the catch and is reported as error 102.
        try {
            JSONObject dataServidor = new JSONObject(getIntent().getStringExtra("dataConnection"));
            this.studyToken = dataServidor.getString("study");
            this.licenseToken = dataServidor.getString("license");
            this.partnerId = dataServidor.getString("partnerId");

            // Establecemos el idioma recibido
            setLocale(getApplicationContext(), getIntent().getStringExtra("language"));

            // Comprobamos los permisos antes de iniciar anura
            boolean permisos = Utils.requestPermission(this);
            // When permissions are missing, the session resumes from onRequestPermissionsResult
            // instead; the flag marks the pending request for the Response calls.
            if( permisos){
                iniciarAnura( getIntent().getStringExtra("userData"));
            } else {
                permissionRequest = true;
            }
        } catch (Exception e) {
            // Reports the failure with code 102 and the current permissionRequest flag; what
            // Response then does to the activity is up to that helper.
            Response.enviarResultadoError( this, permissionRequest, 102, "Required connection details are missing");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Reports code 110 before the default back handling runs.
        Response.enviarResultadoError( this, permissionRequest, 110, "Back Pressed");
        super.onBackPressed();
    }

    @Override
    public void onNetworkChange(boolean isConnected){
        // The flag is stored first so later state and constraint handlers see it.
        isNetworkAvailable = isConnected;
        if(!isNetworkAvailable ){
            // During ReadyToMeasure, Measuring and Analyzing no message is shown here; in the
            // other states the no-network prompt replaces the current one and resetMeasurementView
            // runs.
            if( measurementViewState != MeasurementState.ReadyToMeasure && measurementViewState != MeasurementState.Measuring && measurementViewState != MeasurementState.Analyzing) {
                setMeasurementErrorMsg( Utils.getStringResourceByName( this, "anura_nored" ));
            }
        }
    }

    /**
     * CONFIG INPUT DATA
     */
    public void iniciarAnura( String datosUsuarioRest ) {
        // Obtenemos los datos de entrada del usuario via JSON
        // user data
        try {
            // Parsed twice: the JSONObject is kept for the final response, and the questionnaire
            // object is what the pipeline receives in startMeasurement.
            datosUsuarioIn = new JSONObject( datosUsuarioRest );
            datosUsuario = Utils.getDatosLoginNew( datosUsuarioRest );
            // A missing sex value sends the user to the form; whatever the form returns comes back
            // into this method through the receiver, so the check repeats on every pass.
            if (datosUsuario.getSexAssignedAtBirthString() == null) {
                iniciarFormulario();
            } else {
                initDataAnura();
            }
        } catch (JSONException e) {
            // Only JSONException is caught here; it is reported as code 102.
            Response.enviarResultadoError( this, permissionRequest, 102, "Required user details are missing");
        }
    }

    /**
     * Launch the form for the necessary information (age, sex, height and weight) if they were not provided
     */
    private void iniciarFormulario() {
        // The receiver unregisters itself on the form's answer. On "isBack" the activity
        // finishes; otherwise iniciarAnura runs again with the form's data. If that data still
        // lacks sex, iniciarFormulario registers a new receiver.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if( intent.getAction().equals("finish_activity") ) {
                    unregisterReceiver(this);
                    broadcastReceiver = null;
                    if( intent.getBooleanExtra("isBack", false ) ) {
                        AnuraActivity.this.finish( );
                    } else {
                        iniciarAnura( intent.getStringExtra("datosUsuarioFormulario"));
                    }
                }
            }
        };
        // Registered before the form starts so its answer can't be missed; RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app.
        registerReceiver(broadcastReceiver, new IntentFilter("finish_activity"), Context.RECEIVER_NOT_EXPORTED);
        // The form is started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
        // added; it receives the original "userData" extra.
        Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
        intent.putExtra("userData", getIntent().getStringExtra("userData"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    /**
     * Region of interest: checking the camera and initializing server services
     */
    private void initDataAnura(){
        // Lists cameras that pass the SDK's minimum pixel check; an empty list ends the session
        // with code 103 further down, after the REST listener is installed.
        List<CameraInfo> camaras = CameraCapability.createCameraCapabilityInstance(this.getBaseContext()
        ).getAnuraSupportedCameras(
                CameraInfo.CAMERA_CHECK_MIN_PIXEL_FLAG
        );

        // Fallback app version for the token store, used when the package info lookup throws.
        String version = "1.0.1";
        try {
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (java.lang.Exception ignored) { }

        // Token store keyed by anuraConfig and the license; the REST callbacks read its token to
        // choose between registering, checking or reconnecting.
        this.tokenStore = new TokenAnura(this.anuraConfig, this.licenseToken, version, this.getApplicationContext());

        RestClient.getInstance().setTokenStore(tokenStore );
        // Handshake state machine. Each handled request type leads either to another ServerAnura
        // call or to startAfterCheckServer, which only runs after a study callback (806 or 805).
        RestClient.getInstance().setListener(new RestClient.Listener() {
            @Override
            public void onResult(int requestType, String content) {
                switch (requestType) {
                    case 806:
                        // For 806, a false result from onResultGetStudyHash starts the session at
                        // once; on true, nothing starts here, and the 805 branch later stores the
                        // study file and starts.
                        if( !ServerAnura.onResultGetStudyHash( content, anuraConfig, tokenStore.getToken( ), studyToken, AnuraActivity.this) ) {
                            startAfterCheckServer( );
                        }
                        break;

                    case 805:
                        ServerAnura.onResultGetStudyFile(content, anuraConfig, AnuraActivity.this);
                        startAfterCheckServer( );
                        break;

                    case 702:
                        // For 702, a stored token means the license status answer is checked and,
                        // when it returns true, the license is registered for the study; with no
                        // token a fresh connection is made.
                        if( tokenStore !=  null && !tokenStore.getToken( ).isEmpty( ) ) {
                            if( ServerAnura.onResultLicenseStatus(content, AnuraActivity.this) ){
                                ServerAnura.onResultRegisterLicense( tokenStore.getToken( ), studyToken );
                            }
                        } else {
                            ServerAnura.connectToServer( restServer, webSocketServer, licenseToken );
                        }
                        break;

                    case 705:
                        // Type 705 registers the license for the study with the current token.
                        ServerAnura.onResultRegisterLicense( tokenStore.getToken( ), studyToken );
                }
            }

            @Override
            public void onError(AnuraError.NetworkErrorInfo errorInfo) {
                // Picks a recovery by error code. Example: a first IO_EXCEPTION with numErrors 0
                // reconnects and raises numErrors to 1, so a second IO_EXCEPTION falls to the
                // final branch and reports 104. Any license or token error in the first branch
                // also raises numErrors and so uses up that single IO retry.
                String error = errorInfo.getErrorCode( );
                // Connect with server again
                if( error.equals( "INVALID_TOKEN") || error.equals( "LICENSE_EXPIRED") ||
                        error.equals( "INACTIVE_LICENSE") || error.equals( "INACTIVE_DEVICE") ||
                        (error.equals( "IO_EXCEPTION") && numErrors < 1 ) ) {
                    ServerAnura.connectToServer(restServer, webSocketServer, licenseToken);
                    numErrors++;
                }
                // Renovar token caducado
                else if ( error.equals("TOKEN_EXPIRED") && !tokenStore.getToken().isEmpty() && !tokenStore.getRefreshToken().isEmpty() )  {
                    ServerAnura.renewToken( tokenStore.getToken(), tokenStore.getRefreshToken( ) );
                }
                // Connect again with the server
                else if ( error.equals("TOKEN_EXPIRED") && !tokenStore.getToken().isEmpty() ) {
                    ServerAnura.connectToServer(restServer, webSocketServer, licenseToken);
                }
                // Problems connecting to server
                else {
                    Response.enviarResultadoError( AnuraActivity.this, permissionRequest, 104, "Error connecting to the server " + error );
                }
            }
        });

        // Login starts only when at least one supported camera exists, so no handshake runs on a
        // device without one.
        if( camaras.isEmpty( ) ) {
            Response.enviarResultadoError( this, permissionRequest, 103, "No cameras are recognized on the device");
        } else {
            // Check active Licence
            comprobarLogin( );
        }
    }

    /**
     * Must run before startSteps so DeepFXClient already holds the token when the pipeline later
     * starts measuring.
     */
    private void startAfterCheckServer( ) {
        // Set get token
        DeepFXClient.getInstance().setTokenAuthorisation( this.tokenStore.getToken() );
        // Init steps
        startSteps( );
    }

    private void startSteps( ) {
        // Keeps the screen on for the session; onPause restores brightness but not this flag.
        this.getWindow( ).addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        // The layout and, later, the view id are looked up by resource name at runtime, so both
        // names must exist in the package resources.
        setContentView( getResources( ).getIdentifier("activity_anura", "layout", this.getPackageName( ) ) );
        setupMeasurementView( );
        setupMeasurementPipeline();
    }

    /**
     * Must run before setupMeasurementPipeline: the frame size chosen here feeds the video format,
     * and setupRenderer and getRenderingVideoSinkConfig read measurementUIConfig created here.
     */
    private void setupMeasurementView( ) {
        if (Utils.hasHighResolutionFrontCamera(this)) {
            IMAGE_WIDTH = 1280f;
            IMAGE_HEIGHT = 720f;
        }

        measurementView = findViewById( getResources().getIdentifier( "measurement_view", "id", this.getPackageName( ) ) );

        // The UI configuration is created inside this runnable; when this method runs on the UI
        // thread it executes at once, so the field is set before the pipeline setup reads it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                measurementUIConfig = new MeasurementUIConfiguration();
                measurementUIConfig.setHistogramActiveColor(Color.RED);
                measurementView.showAnuraIcon(false);
                measurementView.setMeasurementUIConfiguration(measurementUIConfig);
                // Height first: with the default size the tracker gets 480 then 640, matching the
                // order used for VideoFormat and the face target box.
                measurementView.getTracker().setImageDimension(IMAGE_HEIGHT, IMAGE_WIDTH);
            }
        });

        // Registers this activity for onSizeChanged, which needs the face tracker and pipeline to
        // already exist.
        measurementView.getTracker().setListener(this);
    }

    /**
     * Order matters: the core, renderer, face tracker, duration and countdown must all exist
     * before createMeasurementPipeline passes them to the pipeline factory.
     */
    private void setupMeasurementPipeline() {
        // Init CORE with context
        core = Core.createAnuraCore( this );

        // Configure RENDER
        setupRenderer();

        // Configure FACE TRACKER
        setupFaceTracker();

        // Configure DURATION
        setupMeasurementDuration( );

        // Configure COUNT DOWN
        setupCountdownTimer();

        // Configure MEASUREMENT PIPELINE
        createMeasurementPipeline();
    }

    private void setupFaceTracker() {
        // Initial tracking region covers the full display in pixels; onSizeChanged later replaces
        // it with values from the tracker view size.
        final DisplayMetrics displayMetrics = this.getBaseContext().getResources().getDisplayMetrics();
        final Display display = this.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        faceTracker = new MediaPipeFaceTracker(core.getContext());
        faceTracker.setTrackingRegion(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    private void setupMeasurementDuration( ) {
        // A separate configuration instance used only to read runtime parameters; the pipeline
        // gets its own from getDfxPipeConfiguration.
        DfxPipeConfiguration dfxPipeConfiguration = new DfxPipeConfiguration(this, null);
        TOTAL_NUMBER_CHUNKS = dfxPipeConfiguration.getRuntimeParameterInt(DfxPipeConfiguration.RuntimeKey.TOTAL_NUMBER_CHUNKS, 6);
        float DURACION_POR_BLOQUE = dfxPipeConfiguration.getRuntimeParameterFloat(DfxPipeConfiguration.RuntimeKey.DURATION_PER_CHUNK, 5f);
        // Duration is chunk count times chunk length, e.g. 6 chunks of 5 seconds give 30.0, which
        // createMeasurementPipeline truncates to the int 30.
        MEASUREMENT_DURATION = TOTAL_NUMBER_CHUNKS * DURACION_POR_BLOQUE;
        measurementView.getTracker().setMeasurementDuration(MEASUREMENT_DURATION);
    }

    private void setupCountdownTimer() {
        // Three-second countdown started by the ReadyToMeasure state; ticks show the remaining
        // seconds on the view and the end starts the measurement.
        int countdownDuration = 3;
        countdown = new DefaultCountdown(countdownDuration, new Countdown.Listener() {
            @Override
            public void onCountdownTick(int secondsLeft) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        measurementView.setCountdown(secondsLeft + "");
                    }
                });
            }

            @Override
            public void onCountdownEnd() {
                // The only place a measurement is started, so a countdown cancelled by
                // resetMeasurementView never reaches startMeasurement.
                startMeasurement();
            }

            @Override
            public void onCountdownCancel() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        measurementView.setCountdown("");
                    }
                });
            }
        });
    }

    /**
     * Places the stars relative to the scaled camera image, so it reruns on resume and after each
     * view reset.
     */
    private void setupStarPositionsBasedOnScreenSize() {
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                final DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
                final Display display = getWindowManager().getDefaultDisplay();
                display.getMetrics(displayMetrics);

                int widthPixels = displayMetrics.widthPixels;
                int heightPixels = displayMetrics.heightPixels;
                // Scale is the larger of screen-to-frame ratios, with the frame treated as height
                // by width. Example: a 1080 by 2340 screen and a 640 by 480 frame give
                // max(1080/480, 2340/640) = max(2.25, 3.656) = 3.656, times 474 gives 1733 pixels.
                int height = (int) (Math.max((float) widthPixels / IMAGE_HEIGHT, (float) heightPixels / IMAGE_WIDTH) * 474);
                // onResume calls this before the layout exists on the first start, so the null
                // check skips placement until the view is found.
                if(measurementView != null) {
                    measurementView.setStarsPosition(30, height, 30, 0);
                }
            }
        });
    }

    private void setupRenderer() {
        // Thirty frames per second RGBA, with the frame size height first, e.g. 480 by 640 by
        // default.
        format = new VideoFormat(VideoFormat.ColorFormat.RGBA, 30, (int) IMAGE_HEIGHT, (int) IMAGE_WIDTH);
        boolean isOvalOutlineStyle = measurementUIConfig.getMeasurementOutlineStyle() == MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL;
        // The outline style must match the one used for the face target box in onSizeChanged, so
        // both read it from measurementUIConfig.
        render = Render.createGL20Render(format, isOvalOutlineStyle);
    }

    private void createMeasurementPipeline() {
        // The duration is truncated to whole seconds; the study file bytes come from the config
        // stored during the server handshake.
        measurementPipeline = MeasurementPipeline.createMeasurementPipeline(
                core, (int) MEASUREMENT_DURATION, format, getStudyFileByteData(), render, getConfigurations(), faceTracker, this);
        // The same render object passed to the pipeline also draws the tracker image view, so it
        // must implement GLSurfaceView.Renderer.
        measurementView.getTrackerImageView().setRenderer((GLSurfaceView.Renderer) render);
        // Prepared once here; onPause unprepares and onResume prepares again with the listener set
        // again.
        measurementPipeline.prepare();
        measurementPipeline.setListener(this);
    }

    private byte[] getStudyFileByteData() {
        return ServerAnura.getConfigAnura( anuraConfig, getApplicationContext( ) );
    }

    /**
     * Each configuration is keyed by its own id, so one entry exists for camera, pipeline and
     * rendering sink.
     */
    private HashMap<String, Configuration> getConfigurations() {
        HashMap<String, Configuration> configurations = new HashMap<>();
        CameraConfiguration cameraConfiguration = getCameraConfiguration();
        DfxPipeConfiguration dfxPipeConfiguration = getDfxPipeConfiguration();
        RenderingVideoSinkConfig renderingVideoSinkConfig = getRenderingVideoSinkConfig();
        configurations.put(cameraConfiguration.getId(), cameraConfiguration);
        configurations.put(dfxPipeConfiguration.getId(), dfxPipeConfiguration);
        configurations.put(renderingVideoSinkConfig.getId(), renderingVideoSinkConfig);
        return configurations;
    }

    private RenderingVideoSinkConfig getRenderingVideoSinkConfig() {
        RenderingVideoSinkConfig renderingVideoSinkConfig = new RenderingVideoSinkConfig(getApplicationContext(), null);
        // Histogram updates follow the UI configuration's histogram flag, passed as its string
        // form.
        renderingVideoSinkConfig.setRuntimeParameter(RenderingVideoSinkConfig.RuntimeKey.UPDATE_HISTOGRAM, measurementUIConfig.getShowHistograms() + "");
        return renderingVideoSinkConfig;
    }

    private DfxPipeConfiguration getDfxPipeConfiguration() {
        DfxPipeConfiguration dfxPipeConfiguration = new DfxPipeConfiguration(getApplicationContext(), null);
        // Turns on the face distance, maximum distance, centering, direction and movement checks;
        // failures come back through onMeasurementConstraint.
        dfxPipeConfiguration.setRuntimeParameter( DfxPipeConfiguration.RuntimeKey.CHECK_FACE_DISTANCE, true );
        dfxPipeConfiguration.setRuntimeParameter( DfxPipeConfiguration.RuntimeKey.CHECK_MAX_FACE_DISTANCE, true );
        dfxPipeConfiguration.setRuntimeParameter( DfxPipeConfiguration.RuntimeKey.CHECK_FACE_CENTERED, true );
        dfxPipeConfiguration.setRuntimeParameter( DfxPipeConfiguration.RuntimeKey.CHECK_FACE_DIRECTION, true );
        dfxPipeConfiguration.setRuntimeParameter( DfxPipeConfiguration.RuntimeKey.CHECK_FACE_MOVEMENT, true );
        return dfxPipeConfiguration;
    }

    private CameraConfiguration getCameraConfiguration() {
        return new CameraConfiguration(this, null);
    }


    //region Lifecycle callbacks
    @Override
    protected void onResume() {
        super.onResume();
        // Before the handshake finishes, core is still null, so only the star positioning runs on
        // resume.
        if (core != null) {
            if (measurementPipeline != null) {
                measurementPipeline.setListener(this);
                // Re-prepares after a pause; any non-OK result goes through
                // handleMeasurementError, which ends with stopMeasurement.
                AnuraError error = measurementPipeline.prepare( true );
                if( error != AnuraError.Core.OK ) {
                    handleMeasurementError( error );
                }
            }
        }

        setupStarPositionsBasedOnScreenSize();
    }

    @Override
    protected void onDestroy() {
        if (countdown != null) {
            countdown.stop();
        }

        // Closing errors are swallowed so the countdown stop and receiver cleanup around them
        // still run.
        if(core != null) {
            try {
                measurementPipeline.close();
                faceTracker.close();
            } catch ( java.lang.Exception ignored) {}
        }

        // Only set while the form is pending, since the receiver clears the field when it
        // unregisters itself.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        dismissAnalyzingAlertDialogIfVisible();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any running measurement before the pipeline is unprepared; onResume can prepare it
        // again afterwards.
        stopMeasurement();
        if (core != null) {
            measurementPipeline.unprepare();
            DisplayUtil.resumeScreenBrightness(this);
        }
    }
    //endregion

    private void stopMeasurement() {
        if(core != null) {
            // The view is reset and the analyzing dialog dismissed only when the pipeline reports
            // OK for the stop.
            AnuraError error = measurementPipeline.stopMeasurement( );
            if ( error == AnuraError.Core.OK) {
                dismissAnalyzingAlertDialogIfVisible();
                resetMeasurementView();
            }
        }
    }

    /**
     * Shows the analyzing dialog only the first time, then marks the session complete so later
     * state changes are ignored.
     */
    private void finishMeasurementView() {
        if( !medicionCompleta ) {
            displayAnalyzingDialog( );
        }
        measurementView.getTracker().showMeasurementProgress(false);
        measurementView.getTracker().showHistograms(false);
        measurementView.getTracker().setTrackerColor(Color.GRAY);
        measurementView.showHeartRate(false);
        measurementView.showStars(false);
        measurementView.setPromptMsg("");
        medicionCompleta = true;
    }

    private void resetMeasurementView() {
        // Brightness is restored on the calling thread; the view reset, including cancelling the
        // countdown, is posted to the UI thread.
        DisplayUtil.resumeScreenBrightness( AnuraActivity.this );
        runOnUiThread( new Runnable() {
            public void run() {
                // Cancelling here means any reset, for example a state falling back to Idle,
                // aborts a countdown in progress.
                countdown.cancel();
                measurementView.getTracker().showMask( true );
                measurementView.getTracker().showMeasurementProgress( false );
                measurementView.getTracker().setMeasurementProgress( 0 );
                measurementView.getTracker().flipTrackerColor( false );
                measurementView.getTracker().showHistograms( false );
                measurementView.reset( );
                measurementView.showHeartRate( false );
                measurementView.showStars( false );
                // Resetting the view clears the stars, so their position is computed again.
                setupStarPositionsBasedOnScreenSize();
            }
        });
    }

    private void startMeasurement() {
        if(core == null) {
            return;
        }

        // Starts with the questionnaire, study token and partner id; the progress bar is shown
        // only when the pipeline accepts the start.
        AnuraError error = measurementPipeline.startMeasurement( datosUsuario, studyToken, partnerId );
        if ( error == AnuraError.Core.OK ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    measurementView.getTracker().showMeasurementProgress(true);
                    measurementView.getTracker().setMeasurementProgress(0);
                    measurementView.setCountdown("");
                }
            });
        }
    }

    /**
     * With a stored token the active license is checked first; otherwise a new connection is made.
     * Either way the REST listener in initDataAnura continues the handshake.
     */
    public void comprobarLogin( ) {
        if (this.tokenStore != null && !this.tokenStore.getToken().isEmpty() ) {
            ServerAnura.comprobarLicenciaActivaServer( this.tokenStore.getToken( ) );
        } else {
            ServerAnura.connectToServer( restServer, webSocketServer, licenseToken );
        }
    }

    //region CALLBACKS
    //region TrackerViewListener callbacks
    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        boolean isOvalOutlineStyle = measurementUIConfig.getMeasurementOutlineStyle() == MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL;
        // Face target box and tracking region are derived from the new view size and the frame
        // size, height first, and the pipeline is told both the new and old sizes.
        ImageUtils.FaceTargetBox faceTargetBox = ImageUtils.getFaceTargetBox(w, h, (int) IMAGE_HEIGHT, (int) IMAGE_WIDTH, isOvalOutlineStyle);
        measurementView.getTracker().setFaceTargetBox(faceTargetBox);
        faceTracker.setTrackingRegion(w, h, (int) IMAGE_HEIGHT, (int) IMAGE_WIDTH);
        measurementPipeline.setScreenSize(w, h, ow, oh);
    }
    //endregion

    //region Activity callbacks
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared before reporting, so an error from here is sent with the flag false.
        permissionRequest = false;
        // An interrupted permission request delivers an empty result array
        if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Resumes the flow that onCreate deferred, using the same "userData" extra.
            iniciarAnura( getIntent().getStringExtra("userData"));
        } else {
            Response.enviarResultadoError( this, permissionRequest, 101, "Camera and storage permissions are required");
        }
    }
    //endregion

    //region MeasurementPipelineListener callbacks
    @Override
    public void onHistogramReceived(float[] histogram, float[] cdf) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                measurementView.getTracker().setHistograms(cdf, histogram);
            }
        });
    }

    @Override
    public void onMeasurementLightParam(DCResult dc, int iso, int maxIso, long exposureDuration, int aeCompensation, float lightScore) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                measurementView.setStars(lightScore);
            }
        });
    }

    @Override
    public void onMeasurementStateLiveData(LiveData<MeasurementState> liveData) {
        // Observed with this activity as lifecycle owner, so state changes arrive on the main
        // thread only while the activity is active.
        liveData.observe(this,
                new Observer<MeasurementState>() {
                    @Override
                    public void onChanged(MeasurementState measurementState) {
                        handleMeasurementViewState( measurementState );
                    }
                });
    }

    @Override
    public void onMeasurementConstraint(boolean isFirstMeasurement, ConstraintResult.ConstraintStatus status, Map<String, ConstraintResult.ConstraintStatus> constraintStatusMap) {
        // The reason comes from the last key iterated, so with several failing constraints only
        // one is shown; an empty map keeps UNKNOWN, which prompts the user to center the face.
        ConstraintResult.ConstraintReason reason = ConstraintResult.ConstraintReason.UNKNOWN;
        for (Map.Entry<String, ConstraintResult.ConstraintStatus> entry : constraintStatusMap.entrySet()) {
            reason = ConstraintResult.getConstraintReasonFromString( entry.getKey() );
        }
        setConstraintMessage( isFirstMeasurement, status, reason );
    }

    @Override
    public void onMeasurementPartialResult(ChunkPayload chunkPayload, MeasurementResults measurementResults) {
        // Partial results update the heart rate and may cancel on low signal; only
        // onMeasurementDone can send the final response.
        handleResultSNR( measurementResults, false);
    }

    @Override
    public void onMeasurementDone(ChunkPayload chunkPayload, MeasurementResults measurementResults) {
        handleResultSNR( measurementResults, true);
    }

    @Override
    public void onMeasurementError(AnuraError error) {
        handleMeasurementError(error);
    }

    @Override
    public void onMeasurementProgress(float progress, float total) {
        measurementView.getTracker().setMeasurementProgress(progress);
    }
    //endregion

    //endregion

    private void handleMeasurementViewState( MeasurementState measurementState ) {
        // Ignores repeated states and everything after completion; the state is recorded even when
        // the no-network prompt replaces the usual handling.
        if (measurementState != measurementViewState && !medicionCompleta ) {
            Log.v(TAG, "Tester -> " + measurementState.toString());
            // Without a network, the pre-measurement states only show the no-network prompt, so
            // the countdown for ReadyToMeasure is never started.
            if( !isNetworkAvailable && (measurementState == MeasurementState.Idle || measurementState == MeasurementState.Extracting || measurementState == MeasurementState.Hold || measurementState == MeasurementState.ReadyToMeasure)) {
                setMeasurementErrorMsg( Utils.getStringResourceByName( this, "anura_nored" ) );
            } else {
                switch (measurementState) {
                    case Off:
                    case Locked:
                        resetMeasurementView();
                        break;
                    case Idle:
                        resetMeasurementView();
                        measurementView.setPromptMsg(Utils.getStringResourceByName(this, "anura_centra_cara"));
                        break;
                    case Extracting:
                        resetMeasurementView();
                        // Brightness is raised while face extraction runs and restored in
                        // Analyzing, onPause and each view reset.
                        DisplayUtil.maximizeScreenBrightness(AnuraActivity.this);
                        measurementView.getTracker().showHistograms(measurementUIConfig.getShowHistograms());
                        break;
                    case Hold:
                        prepareViewForHoldState();
                        break;
                    case ReadyToMeasure:
                        // The countdown's end calls startMeasurement; a reset before it ends
                        // cancels it.
                        countdown.start();
                        measurementView.setPromptMsg(Utils.getStringResourceByName(this, "anura_comienza"));
                        break;
                    case Measuring:
                        measurementView.showHeartRate(true);
                        measurementView.setHeartRate("--");
                        measurementView.setPromptMsg("");
                        break;
                    case Analyzing:
                        DisplayUtil.resumeScreenBrightness(AnuraActivity.this);
                        resetMeasurementView();
                        displayAnalyzingDialog();
                        break;
                    case Complete:
                    case Failure:
                        // Both final states stop the pipeline; the results themselves arrive
                        // through onMeasurementDone.
                        stopMeasurement();
                        break;
                }
            }
            measurementViewState = measurementState;
        }
    }

    private void prepareViewForHoldState() {
        measurementView.getTracker().flipTrackerColor(true);
        measurementView.getTracker().showHistograms(measurementUIConfig.getShowHistograms());
        measurementView.setPromptMsg( Utils.getStringResourceByName( this, "anura_perfecto" ));
        measurementView.showHeartRate(false);
        measurementView.setStars(0);
        measurementView.showStars(true);
    }

    private void displayAnalyzingDialog() {
        // Both steps go through runOnUiThread, so an older dialog is dismissed before a new one is
        // built and the field is overwritten.
        dismissAnalyzingAlertDialogIfVisible();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AnuraActivity.this);
                // Not cancelable, so only dismissAnalyzingAlertDialogIfVisible or destroying the
                // activity removes it.
                builder.setMessage( Utils.getStringResourceByName( AnuraActivity.this, "anura_analizando" ) ).setCancelable(false);
                analyzingAlertDialog = builder.create();
                analyzingAlertDialog.show();
            }
        });
    }

    private void dismissAnalyzingAlertDialogIfVisible() {
        // Visibility is checked on the calling thread; only the dismissal is posted to the UI
        // thread.
        if ( analyzingAlertDialog != null && analyzingAlertDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    analyzingAlertDialog.dismiss();
                }
            });
        }
    }

    private void handleMeasurementError(AnuraError error) {
        // Among core errors only the face tracker and unsupported camera errors show a prompt;
        // other core errors only stop the measurement at the end.
        if (error instanceof AnuraError.Core) {
            String errorMessage = "";
            if (error == AnuraError.Core.FACE_TRACKER_ERROR) {
                errorMessage = Utils.getStringResourceByName( this, "anura_faceerror" );
            } else if (error == AnuraError.Core.CAMERA_NOT_SUPPORTED ) {
                errorMessage = Utils.getStringResourceByName( this, "anura_nocamera" );
            }
            if (!errorMessage.isEmpty()) {
                resetMeasurementView();
                measurementView.setPromptMsg( errorMessage );
            }
        } else if ( AnuraError.Network.LICENSE_EXPIRED.equals( error )) {
            Response.enviarResultadoError( this, permissionRequest, 105, AnuraError.Network.LICENSE_EXPIRED.toString() );
        } else if( AnuraError.Network.LOW_SNR.equals( error ) ) {
            Response.enviarResultadoError( this, permissionRequest, 106, AnuraError.Network.LOW_SNR.toString() );
        } else if( AnuraError.Network.DFX_VALIDATION_ERROR.equals( error ) ) {
            Response.enviarResultadoError( this, permissionRequest, 107, AnuraError.Network.DFX_VALIDATION_ERROR.toString() );
        } else if( AnuraError.Network.DFX_GENERAL_ERROR.equals( error ) || AnuraError.Network.DFX_REQUEST_TIMEOUT.equals( error ) || AnuraError.Network.DFX_DISCONNECTED_ERROR.equals( error ) ) {
            Response.enviarResultadoError( this, permissionRequest, 108, AnuraError.Network.DFX_GENERAL_ERROR.toString() );
        } else if( AnuraError.Network.LICENSE_TOKEN_EXPIRED.equals( error ) || AnuraError.Network.LICENSE_TOKEN_INVALID.equals( error ) ) {
            setMeasurementErrorMsg( Utils.getStringResourceByName( AnuraActivity.this, "anura_errorgeneral" ) );
        } else {
            setMeasurementErrorMsg( Utils.getStringResourceByName( this, "anura_cancelado" ) );
        }

        // Runs for every error, after any report or prompt.
        stopMeasurement();
    }

    private void setMeasurementErrorMsg(String errorMessage) {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                measurementView.setPromptMsg( errorMessage );
                // The prompt is set before the reset, and resetMeasurementView only posts more
                // view work, so the error text is not cleared here.
                resetMeasurementView();
            }
        });
    }

    /**
     * Maps the constraint reason to a prompt resource, using a second text for most reasons when
     * this is not the first measurement; reasons with no case get an empty prompt.
     */
    private void setConstraintMessage(Boolean firstMeasurement, ConstraintResult.ConstraintStatus status, ConstraintResult.ConstraintReason reason ) {
        String constraintMessage;
        switch ( reason ) {
            case FACE_OFFTARGET:
            case FACE_NONE:
                if ( firstMeasurement ) {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_mantener" );
                } else {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_mantener_dos" );
                }
                break;
            case FACE_FAR:
                if ( firstMeasurement ) {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_acercate_dos" );
                } else {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_acercate" );
                }
                break;
            case FACE_MOVEMENT:
            case CAMERA_MOVEMENT:
                if ( firstMeasurement ) {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_demasiado" );
                } else {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_demasiado_dos" );
                }
                break;
            case LOW_FPS:
                if ( firstMeasurement ) {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_velocidad_cuadro" );
                } else {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_velocidad_cuadro_dos" );
                }
                break;
            case IMAGE_QUALITY:
            case IMAGE_DARK:
                if ( firstMeasurement ) {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_mal_ilumninada" );
                } else {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_mal_ilumninada_dos" );
                }
                break;
            case IMAGE_BRIGHT:
            case IMAGE_BACKLIT:
                if ( firstMeasurement ) {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_luz_fondo" );
                } else {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_luz_fondo_dos" );
                }
                break;
            case IMAGE_EMPTY:
                constraintMessage = Utils.getStringResourceByName( this, "anura_centra_cara" );
                break;
            case FACE_DIRECTION:
                if ( firstMeasurement ) {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_mirar" );
                } else {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_mirar_dos" );
                }
                break;
            case FACE_NEAR:
                if ( firstMeasurement ) {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_mantener" );
                } else {
                    constraintMessage = Utils.getStringResourceByName( this, "anura_mantener_tres" );
                }
                break;
            case UNKNOWN:
                constraintMessage = Utils.getStringResourceByName( this, "anura_centra_cara" );
                break;
            default:
                constraintMessage = "";
                break;
        }
        final String finalConstraintMessage;
        // On a first measurement, Error and Warn statuses prefix the cancelled text and a space,
        // e.g. the cancelled text followed by the move-closer text for FACE_FAR.
        if (firstMeasurement && (status == ConstraintResult.ConstraintStatus.Error || status == ConstraintResult.ConstraintStatus.Warn )) {
            finalConstraintMessage = Utils.getStringResourceByName( this, "anura_cancelado" ) + " " + constraintMessage;
        } else {
            finalConstraintMessage = constraintMessage;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread at posting time, so a prompt queued just before
                // completion or a network loss is dropped.
                if( !medicionCompleta && isNetworkAvailable ) {
                    measurementView.setPromptMsg(finalConstraintMessage);
                }
            }
        });
    }

    /**
     * Every result first updates the heart rate; then the pipeline decides from the SNR and chunk
     * order whether to cancel, and only an uncancelled final result is sent as success.
     */
    private void handleResultSNR(MeasurementResults results, Boolean complete) {
        updateHeartRateResult(results);
        if ( measurementPipeline.shouldCancelMeasurement( results.getSnr(), results.getChunkOrder() ) ) {
            stopMeasurement();
            setMeasurementErrorMsg( Utils.getStringResourceByName( this, "anura_cancelado" ) );
        } else if ( complete ) {
            handleMeasurementResultsComplete( results );
        }
    }

    private void handleMeasurementResultsComplete(MeasurementResults results ) {
        dismissAnalyzingAlertDialogIfVisible();
        // Sends the measurement values and the user data, both built from the results and the
        // original user JSON, with the permission flag.
        Response.enviarResultadoOK( this, permissionRequest, Response.generarDatosMedidas(results, datosUsuarioIn), Response.generarDatosUsuario( datosUsuarioIn ) );
    }

    private void updateHeartRateResult(MeasurementResults results) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // NaN heart rates show "--"; others are rounded to whole beats, e.g. 72.6 shows as
                // "73".
                if (!Double.isNaN(results.getHeartRate())) {
                    measurementView.setHeartRate(String.format("%.0f", results.getHeartRate()));
                    measurementView.startHeartBeating();
                } else {
                    measurementView.setHeartRate("--");
                }
            }
        });
    }

    /**
     * Set the language
     * @param idioma language code
     */
    private void setLocale(Context context, String idioma ) {
        // A null language extra makes equals throw here, and onCreate's catch reports it as code
        // 102.
        if( !idioma.equals( "" ) ) {
            Utils.setLocale( context, idioma );
        }
    }
}
