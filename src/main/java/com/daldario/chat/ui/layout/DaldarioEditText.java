/*
 * Reports typing activity from an edit field to a TypingHandler. Every text change calls onType.
 * The first change after an idle period fires onStartTyping, and each change restarts a 4-second
 * countdown. When a countdown runs out with no newer change, onStopTyping fires and the field is
 * idle again. The countdown runs on a java.util.Timer, and its end is moved onto the UI thread
 * through the Activity that owns the view.
 */
package com.daldario.chat.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.annotation.RequiresApi;

import java.util.Timer;
import java.util.TimerTask;

public class DaldarioEditText extends EditText{

  /**
   * Idle time after the last change before stop is reported; for example, changes at 0 s, 1 s and
   * 2 s give one start at 0 s and one stop at about 6 s.
   */
  private static final int MILLISECONDS_FOR_STOP_TYPING = 4000;

  public interface TypingHandler {
    void onStartTyping();
    void onStopTyping();
  }

  TypingHandler typingHandler;
  /**
   * True from the first change until the countdown ends or resetStatus is called; it is only read
   * and written on the UI thread.
   */
  boolean isTyping;
  /**
   * The pending stop countdown, or null; it is replaced on every change and compared against in
   * the timer callback.
   */
  Timer currentTimer;

  public DaldarioEditText(Context context) {
    this(context, null);
  }

  public DaldarioEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    configureEditText();
  }

  public DaldarioEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    configureEditText();
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public DaldarioEditText(Context context, AttributeSet attrs, int defStyleAttr,
                          int defStyleRes) {
    super(context, attrs, defStyleAttr);
    configureEditText();
  }

  private void configureEditText() {
    // TextWatcher also fires on text set from code, so clearing the field after sending also
    // counts as typing.
    this.addTextChangedListener(new TextWatcher() {

      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start,
                                    int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
        onType();
      }
    });
  }

  public void setTypingHandler(TypingHandler handler) {
    this.typingHandler = handler;
  }

  private void onType() {
    // Start is reported only on the change that ends an idle period, not on every keystroke.
    if (!isTyping && typingHandler != null) {
      typingHandler.onStartTyping();
    }

    // Cancelling the earlier countdown before creating a new one keeps a single stop pending.
    if (currentTimer != null) {
      currentTimer.cancel();
      currentTimer = null;
    }

    isTyping = true;
    createTimerForStopTyping();
  }

  private void createTimerForStopTyping() {
    final Timer timer = new Timer();
    currentTimer = timer;
    currentTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // A countdown that a later change replaced ends nothing.
            if (currentTimer != timer) {
              return;
            }
            // Clearing the field before stopTyping lets the next change start a fresh countdown.
            currentTimer = null;
            stopTyping();
          }
        });
      }
    }, MILLISECONDS_FOR_STOP_TYPING);
  }

  private void stopTyping() {
    if (typingHandler != null) {
      typingHandler.onStopTyping();
    }
    isTyping = false;
  }

  /**
   * Returns to idle silently: the countdown is dropped and no onStopTyping is sent, so the next
   * change reports a new start.
   */
  public void resetStatus() {
    if (currentTimer != null) {
      currentTimer.cancel();
      currentTimer = null;
    }
    isTyping = false;
  }
}
