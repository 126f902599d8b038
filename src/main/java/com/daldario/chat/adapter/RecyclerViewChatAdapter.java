/*
 * Shows the stored messages plus, while an agent is typing, one extra indicator row after the last
 * message. Each incoming batch is filtered first: client typing-started events are dropped, an
 * agent typing-started event becomes the indicator, and a later typing-stopped event or agent
 * message clears it. Sent messages appear as pending rows that are later swapped for the server's
 * versions, and each change is followed by the matching RecyclerView notification.
 */
package com.daldario.chat.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.daldario.chat.model.ChatMessage;
import com.daldario.chat.model.ChatUser;
import com.daldario.chat.ui.layout.ChatMessageAgentLayout;
import com.daldario.chat.ui.layout.ChatMessageAutomaticLayout;
import com.daldario.chat.ui.layout.ChatMessageUserLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler view adapter for a chat dialog.
 * It can be used for the 3 types of view in the dialog: message I wrote, message I received, or a message like join or leave
 */

public class RecyclerViewChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_MESSAGE_MINE = 0;
    private static final int TYPE_MESSAGE_OTHER = 1;
    private static final int TYPE_MESSAGE_AUTO = 2;
    /**
     * Set by the caller with each batch or replacement and read back through getNextMessageIndex;
     * the adapter never computes it.
     */
    private int nextMessageIndex = 1;

    /**
     * Values stored in the adapter.
     */
    private List<ChatMessage> values;
    /**
     * When non-null, this is the agent typing event shown as an extra row at position
     * values.size().
     */
    ChatMessage typingMessage;

    public RecyclerViewChatAdapter() {
        this.values = new ArrayList<>();
    }

    /**
     * Typing events are filtered out before oldSize is taken, so they are never stored;
     * newMessages is the caller's list and is changed in place. The inserted range lands just
     * before any typing row.
     */
    public synchronized void addNewMessages(final List<ChatMessage> newMessages, int nextMessageIndex) {
        updateTypingViewIfNeeded(newMessages);

        int oldSize = this.values.size();
        this.values.addAll(newMessages);
        notifyItemRangeInserted(oldSize, newMessages.size());
        this.nextMessageIndex = nextMessageIndex;
    }

    /**
     * When the batch has no agent typing-started event the start index is -1, so any
     * typing-stopped event or agent message clears a shown indicator.
     */
    private synchronized void updateTypingViewIfNeeded(List<ChatMessage> newMessages) {
        if (newMessages == null) return;
        removeTypingStartedMessageFromUser(newMessages);
        int indexRemovedTyping = manageAgentStartTyping(newMessages);

        ChatMessage messageRemovedTyping = getMessageToRemoveTyping(indexRemovedTyping, newMessages);
        if (messageRemovedTyping == null) return;
        setStopTypingMessage();
        // Only a typing-stopped event is dropped; an agent message that ended the indicator stays
        // in the batch to be shown.
        if (messageRemovedTyping.isStoppedTyping()) {
            newMessages.remove(messageRemovedTyping);
        }
    }


    private synchronized void removeTypingStartedMessageFromUser(List<ChatMessage> newMessages) {
        // Iterates over a copy, because removing from the list being iterated would throw
        // ConcurrentModificationException.
        List<ChatMessage> messagesToIterate = new ArrayList<>(newMessages);
        for (ChatMessage message : messagesToIterate) {
            if (message.isUserTyping(ChatUser.USER_TYPE.Client)) {
                newMessages.remove(message);
            }
        }
    }

    /**
     * Only the first agent typing-started entry becomes the indicator and is removed; any later
     * ones stay in the batch. Returns its index, or -1 when there is none.
     */
    private synchronized int manageAgentStartTyping(List<ChatMessage> newMessages) {
        List<ChatMessage> messagesToIterate = new ArrayList<>(newMessages);
        for (ChatMessage message : messagesToIterate) {
            if (message.isUserTyping(ChatUser.USER_TYPE.Agent)) {
                setTypingMessage(message);
                newMessages.remove(message);
                return message.getIndex();
            }
        }
        return -1;
    }

    /**
     * A typing-stopped entry wins over an agent message whatever their order. Example: with
     * indexRemoved 5, an agent message 6 and a stop event 7, the result is 7; with only the agent
     * message, it is 6.
     */
    private synchronized ChatMessage getMessageToRemoveTyping(int indexRemoved, List<ChatMessage> newMessages) {
        ChatMessage messageFromAgent = null;
        for (ChatMessage message : newMessages) {
            if (message.getIndex() > indexRemoved) {
                if (message.isStoppedTyping()) {
                    return message;
                } else if (messageFromAgent == null && message.isMessageFromType(ChatUser.USER_TYPE.Agent)) {
                    messageFromAgent = message;
                }
            }
        }
        return messageFromAgent;
    }

    private void setTypingMessage(ChatMessage message) {
        boolean shown = this.typingMessage != null;
        this.typingMessage = message;
        // values.size() is the position of the typing row, one past the last message. The row is
        // inserted when it was not shown yet.
        if (shown) notifyItemChanged(values.size());
        else notifyItemInserted(values.size());
    }

    private void setStopTypingMessage() {
        // No removal notification is sent when no indicator is shown.
        if (this.typingMessage == null) return;
        this.typingMessage = null;
        notifyItemRemoved(values.size());
    }

    public synchronized void replaceMessage(ChatMessage pendingMessage, List<ChatMessage> realMessages, int nextMessageIndex) {
        // indexOf relies on ChatMessage.equals, which compares only the index, so the pending
        // entry is found by its index value.
        int oldMessageIndex = this.values.indexOf(pendingMessage);
        values.remove(oldMessageIndex);
        notifyItemRemoved(oldMessageIndex);

        this.values.addAll(oldMessageIndex, realMessages);
        // Refreshes every row, which covers the case where several real messages replace the
        // single pending one.
        notifyDataSetChanged();
        this.nextMessageIndex = nextMessageIndex;
    }

    public synchronized void printPendingMessage(ChatMessage pendingMessage) {
        values.add(pendingMessage);
        // The new last message sits at values.size() - 1, ahead of any typing row.
        notifyItemInserted(values.size() - 1);
    }


    public void clearData() {
        // Only stored messages are cleared; typingMessage is kept, so a shown typing row remains
        // as the single row.
        values.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The position one past the messages is the typing row, which is drawn with the agent
        // layout.
        if (position == values.size()) return TYPE_MESSAGE_OTHER;
        ChatMessage chatMessage = values.get(position);
        // Checked before the client test, so a client's joined or left event still uses the
        // automatic layout.
        if (chatMessage.isAutomaticMessage()) return TYPE_MESSAGE_AUTO;
        if (chatMessage.isMessageFromType(ChatUser.USER_TYPE.Client)) {
            return TYPE_MESSAGE_MINE;
        }
        return TYPE_MESSAGE_OTHER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Each layout fills the parent's width and wraps its content's height.
        if (viewType == TYPE_MESSAGE_AUTO) {
            ChatMessageAutomaticLayout chatAutoLayout = new ChatMessageAutomaticLayout(parent.getContext());
            chatAutoLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            viewHolder = new AutoViewHolderItem(chatAutoLayout);
        } else if (viewType == TYPE_MESSAGE_MINE) {
            ChatMessageUserLayout mineMessageLayout = new ChatMessageUserLayout(parent.getContext());
            mineMessageLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            viewHolder = new MineViewHolderItem(mineMessageLayout);
        } else {
            ChatMessageAgentLayout otherMessageLayout = new ChatMessageAgentLayout(parent.getContext());
            otherMessageLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            viewHolder = new OtherViewHolderItem(otherMessageLayout);
        }
        return viewHolder;
    }

    public int getNextMessageIndex() {
        return nextMessageIndex;
    }


    // Binds the message at the position, or the typing message past the end of the list
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the same rules as at creation, so each cast below matches the holder built for this
        // position.
        int itemViewType = getItemViewType(position);

        ChatMessage message;
        if (position < this.values.size()) {
            message = this.values.get(position);
        } else {
            message = typingMessage;
        }
        // A row without a message is hidden instead of drawn.
        if (message == null) {
            holder.itemView.setVisibility(View.GONE);
            return;
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
        }
        if (itemViewType == TYPE_MESSAGE_AUTO) {
            ((AutoViewHolderItem) holder).chatAutoLayout.setMessageText(message);
        } else if (itemViewType == TYPE_MESSAGE_MINE) {
            ((MineViewHolderItem) holder).chatMineLayout.setMessageText(message);
        } else {
            ((OtherViewHolderItem) holder).chatOtherLayout.setMessageText(message);
        }
    }

    // Return the size of the dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // One extra row while an agent typing message is set.
        return this.values.size() + ((typingMessage != null) ? 1 : 0);
    }

    public class AutoViewHolderItem extends RecyclerView.ViewHolder {
        ChatMessageAutomaticLayout chatAutoLayout;

        public AutoViewHolderItem(ChatMessageAutomaticLayout chatAutoLayout) {
            super(chatAutoLayout);
            this.chatAutoLayout = chatAutoLayout;
        }
    }

    /**
     * Used for every message that is neither automatic nor from the client, and for the typing
     * row.
     */
    public class OtherViewHolderItem extends RecyclerView.ViewHolder {
        ChatMessageAgentLayout chatOtherLayout;

        public OtherViewHolderItem(ChatMessageAgentLayout chatViewItem) {
            super(chatViewItem);
            this.chatOtherLayout = chatViewItem;
        }
    }

    public class MineViewHolderItem extends RecyclerView.ViewHolder {
        ChatMessageUserLayout chatMineLayout;

        public MineViewHolderItem(ChatMessageUserLayout chatViewItem) {
            super(chatViewItem);
            this.chatMineLayout = chatViewItem;
        }
    }
}
