/*
 * Renders an agent's chat message row: the agent's nickname in black followed by the message text,
 * the short time, and a dimmed container while the message is pending. When the message is a
 * typing indicator, it instead runs a repeating timer whose steps are posted to the main thread
 * and redraw the nickname with a growing row of dots. The active timer is kept in animateTimer, so
 * rebinding the row or detaching it from the window cancels it. Each timer step compares itself
 * with that field to tell whether it is still current.
 */
package com.daldario.chat.ui.layout;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.daldario.chat.model.ChatMessage;
import com.daldario.chat.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class ChatMessageAgentLayout extends FrameLayout {

  TextView tvMessageText;
  TextView tvTime;
  ImageView imgUser;
  View container;
  /**
   * The typing timer now running, or null; at most one exists because every rebind and every
   * detach cancels it first.
   */
  Timer animateTimer;

  public ChatMessageAgentLayout(Context context) {
    this(context, null);
  }

  /**
   * The one- and two-argument constructors chain down to the three-argument one, so the layout is
   * inflated in one place.
   */
  public ChatMessageAgentLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChatMessageAgentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Layout and view ids are looked up by name at runtime, so the resources must exist under
    // these names in the app package.
    View v = LayoutInflater.from(context).inflate(Utils.getResourceLayout(context,
        "chat_message_agent_layout"), this, true);
    recoverViews(v);
    if (isInEditMode()) {
      return;
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public ChatMessageAgentLayout(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    View v = LayoutInflater.from(context).inflate(Utils.getResourceLayout(context,
        "chat_message_agent_layout"), this, true);
    recoverViews(v);
    if (isInEditMode()) {
      return;
    }
  }

  private void recoverViews(View view) {
    container = view.findViewById(Utils.getResourceId(getContext(), "container"));
    tvMessageText = view.findViewById(Utils.getResourceId(getContext(), "tv_messagetext"));
    tvTime = view.findViewById(Utils.getResourceId(getContext(), "tv_time"));
    imgUser = view.findViewById(Utils.getResourceId(getContext(), "img_chat_avatar"));
  }

  public void setMessageText(ChatMessage chatMessage) {

    if (chatMessage == null) {
      return;
    }
    // A rebound row stops the typing animation it may still run.
    if (animateTimer != null) {
      animateTimer.cancel();
      animateTimer = null;
    }

    if (!chatMessage.isTyping()) {

      String nickname = chatMessage.getFrom().getNickname();
      // Two spaces separate nickname and text; the span below colours only the first
      // nickname.length() characters, e.g. "Ana  Hi" colours "Ana".
      String nickAndMessage = nickname + "  " + chatMessage.getText();
      SpannableString strSpannable = new SpannableString(nickAndMessage);
      strSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, nickname.length(),
          Spanned.SPAN_INCLUSIVE_INCLUSIVE);

      tvMessageText.setText(strSpannable);
      tvTime.setText(Utils.getShortTimeFormat(chatMessage.getUtcTime()));
      tvTime.setVisibility(VISIBLE);

      // Pending messages are shown at 10% opacity until they are no longer pending.
      float alpha = (chatMessage.isPending()) ? 0.1f : 1.0f;
      container.setAlpha(alpha);

    } else {
      animateTyping(chatMessage);
      // The time is hidden while typing and made visible again when the row is rebound with a real
      // message.
      tvTime.setVisibility(GONE);
    }
  }

  private void animateTyping(ChatMessage chatMessage) {

    // TimerTask runs on a background thread, so each step is posted to the main looper before it
    // touches the TextView.
    final Handler handler = new Handler(Looper.getMainLooper());
    final String nickname = chatMessage.getFrom().getNickname();
    final StringBuilder writingBuilder = new StringBuilder();
    final Timer timer = new Timer();
    animateTimer = timer;
    animateTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        handler.post(new Runnable() {
          public void run() {
            // A step posted before its timer was cancelled is dropped.
            if (animateTimer != timer) {
              return;
            }

            // The dots cycle ".", "..", "...", then empty, one step every 400 ms, so a full cycle
            // takes 1.6 s.
            if (writingBuilder.length() < 3) {
              writingBuilder.append(".");
            } else {
              writingBuilder.delete(0, writingBuilder.length());
              writingBuilder.append("");
            }

            // A single space separates nickname and dots here, unlike the two used for real
            // messages.
            String nickAndMessage = nickname + " " + writingBuilder.toString();
            SpannableString strSpannable = new SpannableString(nickAndMessage);
            strSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, nickname.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            tvMessageText.setText(strSpannable);
          }
        });
      }
    }, 0, 400);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Cancelling here stops steps from being scheduled after the view leaves the window; clearing
    // the field makes any already-posted step return early.
    if (animateTimer != null) {
      animateTimer.cancel();
    }
    animateTimer = null;
  }
}
