/*
 * Renders a user's own chat message row: nickname, text and short time, with the container dimmed
 * to 10% opacity while the message is pending. Messages marked as typing are skipped, so the row
 * keeps its previous content.
 */
package com.daldario.chat.ui.layout;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.daldario.chat.model.ChatMessage;
import com.daldario.chat.utils.Utils;

public class ChatMessageUserLayout extends FrameLayout {

  TextView tvUserName;
  TextView tvMessageText;
  TextView tvTime;
  ImageView imgChatAvatar;
  /**
   * The view whose alpha marks a pending message.
   */
  View container;

  public ChatMessageUserLayout(Context context) {
    this(context, null);
  }

  public ChatMessageUserLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChatMessageUserLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    View v = LayoutInflater.from(context).inflate(Utils.getResourceLayout(context,
        "chat_message_user_layout"),this, true);
    // In the layout editor the method returns before recoverViews, so every view field stays null
    // there.
    if (isInEditMode()) {
      return;
    }
    recoverViews(v);
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public ChatMessageUserLayout(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    View v = LayoutInflater.from(context).inflate(Utils.getResourceLayout(context,
        "chat_message_user_layout"),this, true);
    if (isInEditMode()) {
      return;
    }
    recoverViews(v);
  }

  private void recoverViews(View view) {
    // Ids are resolved by name; if an id is missing, findViewById gets 0 and the field stays null.
    tvUserName = view.findViewById(Utils.getResourceId(getContext(), "tv_username"));
    tvMessageText = view.findViewById(Utils.getResourceId(getContext(), "tv_messagetext"));
    tvTime = view.findViewById(Utils.getResourceId(getContext(), "tv_time"));
    imgChatAvatar = view.findViewById(Utils.getResourceId(getContext(), "img_chat_avatar"));
    container = view.findViewById(Utils.getResourceId(getContext(), "container"));
  }

  public void setMessageText(ChatMessage chatMessage) {

    if (chatMessage == null) {
      return;
    }

    // A typing message changes nothing here; this row has no typing animation.
    if (!chatMessage.isTyping()) {
      tvUserName.setText(chatMessage.getFrom().getNickname());
      tvMessageText.setText(chatMessage.getText());
      // Unlike the agent row, the time view's visibility is never changed here.
      tvTime.setText(Utils.getShortTimeFormat(chatMessage.getUtcTime()));

      float alpha = (chatMessage.isPending()) ? 0.1f : 1.0f;
      container.setAlpha(alpha);
    }
  }
}
