/*
 * Wraps an OpenTok camera Publisher in a Cordova container frame and builds it from a positional
 * JavaScript argument array. The constructor resets the "permissions" preferences, reads the args
 * over fixed defaults, builds the publisher with a snapshot-capable renderer, and registers this
 * object for every publisher callback. Stream, error and audio-level events pass straight to the
 * injected PublisherListener. Video and audio stats feed two OpentokNetworkStats trackers. The
 * video tracker calls manageNetworkQuality, which scores bandwidth and reports a quality level to
 * the listener only when it changes.
 */
package com.galtavik.cordova;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Stream;
import com.evnomex.videoconsulta.utils.video.Constants;
import com.evnomex.videoconsulta.utils.video.VideoQualityTransform;
import com.evnomex.videoconsulta.utils.video.VideoQualityUtils;
import com.galtavik.cordova.network.OpentokNetworkStats;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class OpentokPublisher extends ContainerFrame implements PublisherKit.PublisherListener,
    Publisher.CameraListener, PublisherKit.AudioLevelListener, PublisherKit.VideoStatsListener,
        PublisherKit.AudioStatsListener{
  private Publisher publisher;
  private final PublisherListener listener;
  public static final String TAG = "RunnablePublisher";

  private final OpentokNetworkStats videoStats;
  private final OpentokNetworkStats audioStats;

  /**
   * Last non-UNKNOWN quality seen; starting at UNKNOWN means the first real score always counts as
   * a change.
   */
  private Constants.QUALITY lastNetworkQuality = Constants.QUALITY.UNKNOWN;
  /**
   * Cleared on the first real quality so that first value is stored but never reported.
   */
  private boolean isFirstNetworkQualityChange = true;

  public OpentokPublisher(CordovaInterface cordova, CordovaWebView webView, JSONArray args,
                          PublisherListener listener) {
    super(cordova, webView, args, new FrameLayout(cordova.getContext()));

    videoStats = new OpentokNetworkStats(OpentokNetworkStats.StreamType.VIDEO);
    audioStats = new OpentokNetworkStats(OpentokNetworkStats.StreamType.AUDIO);

    // initialize publisher state
    this.listener = listener;
    // Clears the whole "permissions" file before setting the accepted flag, so any other keys in
    // it are lost; commit writes synchronously.
    SharedPreferences p = cordova.getActivity().getApplicationContext()
                          .getSharedPreferences("permissions", 0);
    SharedPreferences.Editor editor = p.edit();
    editor.clear();
    editor.putBoolean("opentok.publisher.accepted", true);
    editor.commit();

    // Defaults used whenever an argument is missing or unreadable.
    String cameraPosition = "front";
    String resolutionString = "MEDIUM";
    String frameRate = "FPS_15";
    Boolean audioFallbackEnabled = true;
    Boolean audioTrack = true;
    Boolean videoTrack = true;
    int bitrate = 40000;
    Boolean publishVideo = true;
    Boolean publishAudio = true;

    try {
      args.getString(0); // throw error if args is empty
      // Reads run in this order and stop at the first failure, so values read before it stay and
      // later ones keep defaults. With fewer than 13 args, getInt(12) throws and every setting
      // stays default.
      bitrate = args.getInt(12);
      // valueOf below needs an exact Publisher.CameraCaptureFrameRate name, so an arg of "30" must
      // give a constant named "FPS_30"; that call sits outside the try.
      frameRate = "FPS_" + args.getString(15);
      videoTrack = args.getString(14).equals("true");
      audioTrack = args.getString(13).equals("true");
      audioFallbackEnabled = args.getString(11).equals("true");
      publishVideo = args.getString(7).equals("true");
      publishAudio = args.getString(6).equals("true");
      // Any value other than "back", including a differing case, selects the front camera.
      cameraPosition = args.getString(8).equals("back") ? "back" : "front";
      // Resolution maps "1280x720" to HIGH, "320x240" or "352x288" to LOW, and any other string to
      // MEDIUM.
      if (Utils.compareStrings(args.getString(16), "1280x720")) {
        resolutionString = "HIGH";
      }
      if (Utils.compareStrings(args.getString(16), "320x240") ||
              Utils.compareStrings(args.getString(16), "352x288")) {
        resolutionString = "LOW";
      }
      Log.i(TAG, "publisher properties sanitized");
    } catch (Exception e) {
      Log.i(TAG, "Unable to set publisher properties");
    }
    publisher = new Publisher.Builder(cordova.getActivity().getApplicationContext())
            .videoTrack(videoTrack)
            .audioTrack(audioTrack)
            .name(OpentokUtils.generateStreamName())
            .audioBitrate(bitrate)
            .frameRate(Publisher.CameraCaptureFrameRate.valueOf(frameRate))
            .resolution(Publisher.CameraCaptureResolution.valueOf(resolutionString))
            .renderer(new OpentokCustomVideoRenderer(cordova.getActivity().getApplicationContext()))
            .build();
    publisher.setCameraListener(this);
    publisher.setPublisherListener(this);
    publisher.setAudioLevelListener(this);
    publisher.setVideoStatsListener(this);
    publisher.setAudioStatsListener(this);
    publisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");

    publisher.setAudioFallbackEnabled(audioFallbackEnabled);
    publisher.setPublishVideo(publishVideo);
    publisher.setPublishAudio(publishAudio);

    // Only video stats trigger quality evaluation; audio stats are read inside that evaluation but
    // never start it.
    videoStats.setNetworkStatsHandler(this::manageNetworkQuality);

    // The camera is switched after build by a single cycle, which moves away from the builder's
    // starting camera.
    if (cameraPosition.equals("back")) {
      publisher.cycleCamera(); // set the back camera
    }
  }

  public Publisher getPublisher() {
    return publisher;
  }

  // display publisher
  public void show() {
    showView(publisher.getView());
  }

  // destroy publisher
  public void destroy() {
    // The view is removed even when the publisher was already released.
    removeView();
    // publisher is also nulled by onStreamDestroyed, so then only the view is removed.
    if (publisher == null) {
      return;
    }
    publisher.destroy();
    publisher = null;
  }

  /**
   * These three methods call publisher directly, so they need it non-null, i.e. before destroy or
   * onStreamDestroyed.
   */
  public void cycleCamera() {
    publisher.cycleCamera();
  }

  public void setPublishAudio(boolean publishAudio) {
      publisher.setPublishAudio(publishAudio);
  }

  public void setPublishVideo(boolean publishVideo) {
      publisher.setPublishVideo(publishVideo);
  }

  public void getImgData(CallbackContext callbackContext) {
    // Runs off the calling thread on Cordova's pool; the renderer answers through callbackContext.
    this.cordova.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        ((OpentokCustomVideoRenderer)publisher.getRenderer()).getSnapshot(callbackContext);
      }
    });
  }

  @Override
  public void onError(PublisherKit publisherKit, OpentokError opentokError) {
    listener.onError(publisherKit, opentokError);
  }

  @Override
  public void onCameraChanged(Publisher publisher, int number) {
  }

  @Override
  public void onCameraError(Publisher publisher, OpentokError opentokError) {
  }

  @Override
  public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
    Log.i(TAG, "publisher stream received" + stream.getStreamId() + " connection: " + stream.getConnection().getConnectionId());
    // force a measure pass on the publisher view
    publisher.getView().measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    );
    listener.onStreamCreated(publisherKit, stream);
  }

  @Override
  public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
    // Releases the SDK publisher when its stream ends, so a later destroy() only removes the view.
    if (publisher != null) {
      publisher.destroy();
      publisher = null;
    }
    listener.onStreamDestroyed(publisherKit, stream);
  }

  @Override
  public void onAudioLevelUpdated(PublisherKit publisherKit, float audioLevel) {
    listener.onAudioLevelUpdated(publisherKit, audioLevel);
  }

  /**
   * Video listener callback for Publisher
   */
  @Override
  public void onVideoStats(PublisherKit publisher, PublisherKit.PublisherVideoStats[] stats) {
    if (stats == null || stats.length == 0) {
      return;
    }

    // Only the first stats entry is tracked.
    videoStats.updateNetworkStats(stats[0]);
  }

  @Override
  public void onAudioStats(PublisherKit publisherKit, PublisherKit.PublisherAudioStats[] stats) {
    if (stats == null || stats.length == 0) {
      return;
    }

    audioStats.updateNetworkStats(stats[0]);
  }

  /**
   * Handle network quality change
   */
  private void manageNetworkQuality() {
    // The stats handler can still fire after the publisher has been released.
    if (publisher == null) {
      return;
    }

    Constants.QUALITY normalizedQuality = evaluateNetworkQuality();
    // UNKNOWN is ignored without overwriting lastNetworkQuality. For the scores A, A, then B, the
    // first A is stored silently, the second A changes nothing, and B is reported.
    if (normalizedQuality == Constants.QUALITY.UNKNOWN) {
      return;
    }

    if (normalizedQuality != lastNetworkQuality) {
      lastNetworkQuality = normalizedQuality;
      if (isFirstNetworkQualityChange) { // skip first call to notify quality to manager
        isFirstNetworkQualityChange = false;
        return;
      }

      Log.i(TAG, "normalizedQuality:" + normalizedQuality);
      listener.onNetworkQuality(normalizedQuality);
    }
  }

  /**
   * Gets the mean quality of the video and audio scores
   * @return mean Quality
   */
  private Constants.QUALITY evaluateNetworkQuality() {
    videoStats.getPLRatio();
    audioStats.getPLRatio();
    // Integer division truncates, e.g. 64500 becomes 64 before the score lookups.
    long audioBandwidth = audioStats.getBandwith() / 1000;
    long videoBandwidth = videoStats.getBandwith() / 1000;

    Constants.QUALITY videoScore;
    // Without a stream there are no dimensions, so the video score is UNKNOWN and its ordinal
    // still enters the average below.
    Stream stream = publisher.getStream();
    if (stream == null) {
      videoScore = Constants.QUALITY.UNKNOWN;
    } else {
      Constants.RESOLUTION resolution = VideoQualityUtils.getResolution(stream.getVideoWidth(), stream.getVideoHeight());
      videoScore = VideoQualityTransform.getScore(this.cordova.getActivity(), resolution, (int) videoBandwidth, null);
    }

    Constants.QUALITY audioScore = VideoQualityTransform.getAudioScore(this.cordova.getActivity(), (int) audioBandwidth, null);
    Log.i(TAG, "bitrate videoScore score " + videoScore + " " + publisher.getPublishVideo());
    Log.i(TAG, "bitrate audioScore score " + audioScore + " " + publisher.getPublishAudio());
    int average = 0;

    // Only published tracks are averaged, using enum ordinals and truncating. Ordinals 3 and 2
    // give 2; publishing neither track leaves 0.
    if (publisher.getPublishAudio() && publisher.getPublishVideo()) {
      average = (audioScore.ordinal() + videoScore.ordinal()) / 2;
    } else if (publisher.getPublishVideo()) {
      average = videoScore.ordinal();
    } else if (publisher.getPublishAudio()) {
      average = audioScore.ordinal();
    }

    Log.i(TAG, "bitrate average score " + average);
    // getNormalizedScore maps the averaged ordinal back to a quality, which manageNetworkQuality
    // compares with the last one.
    return VideoQualityTransform.getNormalizedScore(average);
  }

}
