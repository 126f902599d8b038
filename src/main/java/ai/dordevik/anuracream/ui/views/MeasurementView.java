/*
 * Builds the measurement screen by inflating a layout into this RelativeLayout and setting which
 * overlays start visible, and their first text, from XML attributes. The tracker view, icon, heart
 * rate box and stars are then styled from a MeasurementUIConfiguration passed to
 * setMeasurementUIConfiguration. That configuration must be set before setStars, showHeartRate or
 * reset, which read it directly. adjustBottomUIPosition only logs and returns while it is absent.
 * After each size change, the bottom container is placed below the tracker outline through a
 * posted call. The heart rate box pulses on a looping scale animation that startHeartBeating
 * starts once and reset cancels.
 */
package ai.dordevik.anuracream.ui.views;

import ai.dordevik.anurasdk.R;
import ai.dordevik.anurasdk.output.image.ImageViewUtils;
import ai.dordevik.anurasdk.render.opengl.GLSurfaceViewTracker;
import ai.dordevik.anurasdk.utils.AnuLogUtil;
import ai.dordevik.anurasdk.utils.ImageUtils;
import ai.dordevik.anurasdk.views.AbstractTrackerView;
import ai.dordevik.anurasdk.views.utils.MeasurementUIConfiguration;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

/**
 * Measurement screen layout: tracker views, icon, white label, lighting quality stars, heart rate,
 * prompt message and countdown.
 */
public class MeasurementView extends RelativeLayout {

  private ImageView anuraIconIv;
  private RelativeLayout containerBottomUI;
  private TextView whiteLabel;
  private TextView heartRateLabel;
  private TextView promptMsgLabel;
  private TextView countdownLabel;
  private LinearLayout starsLayout;
  private ImageView star1;
  private ImageView star2;
  private ImageView star3;
  private ImageView star4;
  private ImageView star5;
  private RelativeLayout heartRateContainer;
  private AbstractTrackerView trackerView;
  private GLSurfaceViewTracker openGLView;
  private final String logTag = "MeasurementView";
  /**
   * Scales the heart rate container up and back down; it is created once in initView and shared by
   * startHeartBeating and reset.
   */
  private ObjectAnimator heartBeatAnimator;
  /**
   * Set by startHeartBeating and cleared by reset, so one start call runs at a time.
   */
  private boolean heartBeating = false;

  /**
   * Null until setMeasurementUIConfiguration is called.
   */
  private MeasurementUIConfiguration measurementUIConfiguration;

  public MeasurementView(Context context) {
    super(context);
    initView(context, null);
  }

  public MeasurementView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context, attrs);
  }

  public MeasurementView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context, attrs);
  }

  private void initView(Context context, AttributeSet attrs) {
    // With null attrs, as from the one-argument constructor, every default below applies: icon,
    // prompt and countdown shown; white label, stars and heart rate hidden; all strings null.
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MeasurementView, 0, 0);
    boolean showAnuraIcon = ta.getBoolean(R.styleable.MeasurementView_showAnuraIcon, true);
    boolean showWhiteLabel = ta.getBoolean(R.styleable.MeasurementView_showWhiteLabel, false);
    String whiteLabel = ta.getString(R.styleable.MeasurementView_whiteLabel);
    boolean showStars = ta.getBoolean(R.styleable.MeasurementView_showStars, false);
    boolean showHeartRate = ta.getBoolean(R.styleable.MeasurementView_showHeartRate, false);
    String heartRate = ta.getString(R.styleable.MeasurementView_heartRate);
    boolean showPromptMsg = ta.getBoolean(R.styleable.MeasurementView_showPromptMsg, true);
    String promptMsg = ta.getString(R.styleable.MeasurementView_promptMsg);
    boolean showCountdown = ta.getBoolean(R.styleable.MeasurementView_showCountdown, true);
    String countdown = ta.getString(R.styleable.MeasurementView_countdown);
    ta.recycle();

    // Inflating with this as root attaches the layout's children here, and the findViewById
    // lookups below depend on that.
    View.inflate(context, R.layout.measurement_view, this);

    openGLView = findViewById(R.id.measurement_opengl_view);
    trackerView = findViewById(R.id.measurement_ui_view);
    this.anuraIconIv = findViewById(R.id.image_nura_icon);
    this.whiteLabel = findViewById(R.id.label_whitelabel);
    containerBottomUI = findViewById(R.id.container_bottom_ui);
    this.starsLayout = findViewById(R.id.list_optical_quality_meter);
    this.star1 = findViewById(R.id.image_star_1);
    this.star2 = findViewById(R.id.image_star_2);
    this.star3 = findViewById(R.id.image_star_3);
    this.star4 = findViewById(R.id.image_star_4);
    this.star5 = findViewById(R.id.image_star_5);
    this.heartRateContainer = findViewById(R.id.heart_rate_container);
    this.countdownLabel = findViewById(R.id.label_countdown);
    this.heartRateLabel = findViewById(R.id.label_heart_rate);
    this.promptMsgLabel = findViewById(R.id.label_measurement_prompt);
    // Hidden parts use INVISIBLE rather than GONE, so they keep their space and the layout does
    // not shift when they are toggled.
    anuraIconIv.setVisibility(showAnuraIcon ? VISIBLE : INVISIBLE);
    this.whiteLabel.setVisibility(showWhiteLabel ? VISIBLE : INVISIBLE);
    starsLayout.setVisibility(showStars ? VISIBLE : INVISIBLE);
    heartRateContainer.setVisibility(showHeartRate ? VISIBLE : INVISIBLE);
    countdownLabel.setVisibility(showCountdown ? VISIBLE : INVISIBLE);
    promptMsgLabel.setVisibility(showPromptMsg ? VISIBLE : INVISIBLE);

    this.whiteLabel.setText(whiteLabel);
    heartRateLabel.setText(heartRate);
    promptMsgLabel.setText(promptMsg);
    countdownLabel.setText(countdown);

    // A single target value animates from the current scale to 1.2. With REVERSE and INFINITE
    // repeat, each 300 ms half grows or shrinks, so one full beat takes 600 ms.
    PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1.2f);
    PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.2f);
    heartBeatAnimator = ObjectAnimator.ofPropertyValuesHolder(heartRateContainer, pvhX, pvhY);
    heartBeatAnimator.setDuration(300);
    heartBeatAnimator.setRepeatCount(ValueAnimator.INFINITE);
    heartBeatAnimator.setRepeatMode(ObjectAnimator.REVERSE);

    Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
    promptMsgLabel.setTypeface(typeface);
    countdownLabel.setTypeface(typeface);
  }

  public RelativeLayout getContainerBottomUI() {
    return containerBottomUI;
  }

  /**
   * All-zero margins make adjustBottomUIPosition compute the position from the outline.
   */
  private void resetBottomUIPosition() {
    adjustBottomUIPosition(0, 0, 0, 0);
  }

  /**
   * Sets the margins of the bottom UI container. With all margins zero, the container is placed
   * just below the measurement outline.
   */
  public void adjustBottomUIPosition(int leftMargin, int topMargin, int rightMargin,
      int bottomMargin) {
    MeasurementUIConfiguration currentConfig = measurementUIConfiguration;
    if (currentConfig == null || containerBottomUI == null) {
      AnuLogUtil.w(logTag, "adjustBottomUIPosition: currentConfig is null");
      return;
    }
    // Only the all-zero case is computed here. Any other set of margins, even one non-zero value,
    // is applied exactly as given.
    if (topMargin == 0 && leftMargin == 0 && rightMargin == 0 && bottomMargin == 0) {
      boolean containerStartFromOval =
          currentConfig.getMeasurementOutlineStyle()
              == MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL;
      int width = getWidth();
      int height = getHeight();
      // The top margin starts at the bottom of the outline circle, centerY plus radius. For the
      // OVAL style it is the bottom of the oval rect built around that circle instead.
      ImageUtils.Circle outlineCircle = ImageUtils.getCircle(width, height);
      int newTopMargin = (int) (outlineCircle.centerY + outlineCircle.radius);
      if (containerStartFromOval) {
        newTopMargin =
            (int) ImageUtils.getOvalRectBasedOnCircle(outlineCircle, width, height).bottom;
      }
      // Caps the start at 90% of the view height. For example, with height 2000 and an outline
      // bottom at 1900, the margin becomes 1800 and then 1825 after the padding.
      int maxTopMargin = (int) (0.9 * height);
      if (newTopMargin > maxTopMargin) {
        newTopMargin = maxTopMargin;
      }
      newTopMargin += 25; // Add 25 as padding
      // Use default margin
      leftMargin = 30;
      rightMargin = 30;
      bottomMargin = 0;
      topMargin = newTopMargin;
    }
    AnuLogUtil.d(
        logTag,
        "adjustBottomUIPosition: "
            + "leftMargin="
            + leftMargin
            + ", topMargin="
            + topMargin
            + ", rightMargin="
            + rightMargin
            + ", bottomMargin="
            + bottomMargin);
    // The cast requires the container's parent to be a RelativeLayout. MATCH_PARENT in both
    // directions makes the container fill whatever area the margins leave.
    RelativeLayout.LayoutParams layoutParams =
        (LayoutParams) containerBottomUI.getLayoutParams();
    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
    containerBottomUI.setLayoutParams(layoutParams);
  }

  public ImageView getAnuraIconIv() {
    return anuraIconIv;
  }

  public String getPromptMsg() {
    return promptMsgLabel.getText().toString();
  }

  public AbstractTrackerView getTracker() {
    return trackerView;
  }

  public GLSurfaceViewTracker getTrackerImageView() {
    return openGLView;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // The post defers repositioning until the current layout pass ends, so getWidth and getHeight
    // report the new size. If no configuration is set yet, the call only logs. Because
    // setMeasurementUIConfiguration does not reposition, the container waits for the next size
    // change.
    super.onSizeChanged(w, h, oldw, oldh);
    AnuLogUtil.d(
        logTag,
        "onSizeChanged: w=" + w + ", h=" + h + ", oldw=" + oldw + ", oldh=" + oldh);
    post(this::resetBottomUIPosition);
  }

  /**
   * Needs the configuration, because showHeartRate reads it. When that configuration disallows
   * heart rate, the heart rate views keep their current visibility.
   */
  public void reset() {
    this.showHeartRate(false);
    this.showStars(false);
    heartBeatAnimator.cancel();
    heartBeating = false;
  }

  public void setCountdown(String label) {
    this.countdownLabel.setText(label);
  }

  public void setCountdownTextColor(int countdownTextColor) {
    this.countdownLabel.setTextColor(countdownTextColor);
  }

  public void setHeartRate(String heartRate) {
    this.heartRateLabel.setText(heartRate);
  }

  /**
   * Sets a pixel top margin. The cast requires the icon's parent to be a RelativeLayout.
   */
  public void setIconHeightFromTop(int height) {
    RelativeLayout.LayoutParams layoutParams =
        (LayoutParams) anuraIconIv.getLayoutParams();
    layoutParams.topMargin = height;
    anuraIconIv.setLayoutParams(layoutParams);
  }

  public void setIconImageResource(int resId) {
    anuraIconIv.setImageResource(resId);
  }

  /**
   * Pushes the configuration to the tracker view and restyles the prompt, countdown, heart rate
   * background and icon offset from it. The bottom container is not moved until the next size
   * change.
   */
  public void setMeasurementUIConfiguration(
      MeasurementUIConfiguration configuration) {
    measurementUIConfiguration = configuration;
    trackerView.setMeasurementUIConfiguration(configuration);

    setPromptMsgColor(measurementUIConfiguration.getStatusMessagesTextColor());
    setCountdownTextColor(configuration.getTimerTextColor());

    // A null theme resolves the drawable without theme attributes.
    heartRateContainer.setBackground(
        androidx.core.content.res.ResourcesCompat.getDrawable(
            getResources(), measurementUIConfiguration.getHeartRateImage(), null));

    // The OVAL outline puts the icon flush at the top, and any other style pushes it down 20
    // pixels.
    if (measurementUIConfiguration.getMeasurementOutlineStyle()
        == MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL) {
      setIconHeightFromTop(0);
    } else {

      setIconHeightFromTop(20);
    }
  }

  public void setPromptMsg(String promptMsg) {
    this.promptMsgLabel.setText(promptMsg);
  }

  public void setPromptMsgColor(int promptMsgColor) {
    this.promptMsgLabel.setTextColor(promptMsgColor);
  }

  /**
   * Shows the lighting quality as stars: 0.0-1.0 fills one star, each further whole unit up to 5.0
   * fills one more. Values outside 0.0-5.0 leave all stars empty.
   *
   * @param lightPower lighting quality
   **/
  public void setStars(float lightPower) {
    // Every star is reset to empty first, so a lower value after a higher one clears the extra
    // stars.
    int emptyRes = measurementUIConfiguration.getLightingQualityStarsEmptyImage();
    int fillRes = measurementUIConfiguration.getLightingQualityStarsFilledImage();
    ImageViewUtils.setDrawable(this, emptyRes, null, this.star1);
    ImageViewUtils.setDrawable(this, emptyRes, null, this.star2);
    ImageViewUtils.setDrawable(this, emptyRes, null, this.star5);
    ImageViewUtils.setDrawable(this, emptyRes, null, this.star4);
    ImageViewUtils.setDrawable(this, emptyRes, null, this.star3);

    // Upper bounds are inclusive. For example, 3.0 fills three stars, 3.01 fills four and 0 fills
    // one. A negative value, anything above 5 or NaN matches no branch, so all five stars stay
    // empty.
    if (lightPower >= 0 && lightPower <= 1.0f) {
      ImageViewUtils.setDrawable(this, fillRes, null, this.star1);
    } else if (lightPower > 1 && lightPower <= 2.0f) {
      ImageViewUtils.setDrawable(this, fillRes, null, this.star1);
      ImageViewUtils.setDrawable(this, fillRes, null, this.star2);
    } else if (lightPower > 2 && lightPower <= 3) {
      ImageViewUtils.setDrawable(this, fillRes, null, this.star1);
      ImageViewUtils.setDrawable(this, fillRes, null, this.star2);
      ImageViewUtils.setDrawable(this, fillRes, null, this.star3);
    } else if (lightPower > 3 && lightPower <= 4) {
      ImageViewUtils.setDrawable(this, fillRes, null, this.star1);
      ImageViewUtils.setDrawable(this, fillRes, null, this.star2);
      ImageViewUtils.setDrawable(this, fillRes, null, this.star3);
      ImageViewUtils.setDrawable(this, fillRes, null, this.star4);
    } else if (lightPower > 4 && lightPower <= 5) {
      ImageViewUtils.setDrawable(this, fillRes, null, this.star1);
      ImageViewUtils.setDrawable(this, fillRes, null, this.star2);
      ImageViewUtils.setDrawable(this, fillRes, null, this.star3);
      ImageViewUtils.setDrawable(this, fillRes, null, this.star4);
      ImageViewUtils.setDrawable(this, fillRes, null, this.star5);
    }
  }

  public void setWhiteLabel(String whiteLabel) {
    this.whiteLabel.setText(whiteLabel);
  }

  public void showAnuraIcon(boolean show) {
    anuraIconIv.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
  }

  public void showCountdown(boolean show) {
    this.countdownLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * When the configuration disallows heart rate during measurement, the call is ignored. The views
   * then keep whatever visibility initView gave them from the attributes.
   */
  public void showHeartRate(boolean show) {
    boolean allowHeartRate =
        measurementUIConfiguration.getShowHeartRateDuringMeasurement();
    if (allowHeartRate) {
      this.heartRateContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
      this.heartRateLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
  }

  public void showPromptMsg(boolean promptMsgVisibility) {
    this.promptMsgLabel.setVisibility(promptMsgVisibility ? View.VISIBLE : View.INVISIBLE);
  }

  public void showStars(boolean show) {
    this.starsLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
  }

  public void showWhiteLabel(boolean show) {
    this.whiteLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * The flag keeps repeated calls from starting the running animator again; only reset clears it.
   */
  public void startHeartBeating() {
    if (!heartBeating) {
      heartBeatAnimator.start();
      heartBeating = true;
    }
  }

  /**
   * Ignores all of its arguments and has no effect.
   */
  @Deprecated(forRemoval = true, since = "2.4.12")
  public void setStarsPosition(int x, int y, int width, int height) {
  }

}
