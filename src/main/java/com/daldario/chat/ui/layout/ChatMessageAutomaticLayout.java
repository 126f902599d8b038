/*
 * Renders an automatic message row, such as a join or leave notice, as its text and a short time.
 * setMessageText takes the text from Utils.getChatMessageText, so stored text wins over the
 * generated join or leave wording.
 */
package com.daldario.chat.ui.layout;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.daldario.chat.model.ChatMessage;
import com.daldario.chat.utils.Utils;

public class ChatMessageAutomaticLayout extends FrameLayout {

  TextView tvMessageText;
  TextView tvTime;

  public ChatMessageAutomaticLayout(Context context) {
    this(context, null);
  }

  public ChatMessageAutomaticLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChatMessageAutomaticLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Inflates the layout named "automatic_message_layout", whose views must carry the ids
    // "tv_text" and "tv_time".
    View v = LayoutInflater.from(context).inflate(Utils.getResourceLayout(context,
        "automatic_message_layout"), this, true);
    recoverViews(v);
    if (isInEditMode()) {
      return;
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public ChatMessageAutomaticLayout(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    View v = LayoutInflater.from(context).inflate(Utils.getResourceLayout(context,
        "automatic_message_layout"), this, true);
    recoverViews(v);
    if (isInEditMode()) {
      return;
    }
  }

  private void recoverViews(View view) {
    tvMessageText = view.findViewById(Utils.getResourceId(getContext(), "tv_text"));
    tvTime = view.findViewById(Utils.getResourceId(getContext(), "tv_time"));
  }

  /**
   * A null message leaves the row showing whatever it last displayed.
   */
  public void setMessageText(ChatMessage chatMessage) {
    if (chatMessage == null) {
      return;
    }

    // getChatMessageText falls back to an empty string when there is no text and no sender, or
    // when the type is neither joined nor left.
    tvMessageText.setText(Utils.getChatMessageText(getContext(), chatMessage));
    // getUtcTime is unboxed to a long inside getShortTimeFormat, so the message must have a time.
    tvTime.setText(Utils.getShortTimeFormat(chatMessage.getUtcTime()));
  }
}
