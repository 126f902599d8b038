/*
 * Runs a chat session for a ChatView that is held weakly. initialize opens the chat and stores its
 * ids, then a timer polls refreshChat every five seconds. Outgoing messages are shown as pending,
 * queued and sent one at a time. Polling stops while a message is being sent and resumes five
 * seconds after the queue drains, and a flag drops refresh replies that arrive in between. Each
 * server reply passes through onChatObtained, which prints or replaces messages, enables input
 * once an agent joins and shuts the session down when the chat has ended.
 */
package com.daldario.chat.ui.chat;

import android.os.Handler;
import android.os.Looper;

import com.daldario.chat.error.ErrorManager;
import com.daldario.chat.handler.FinishOperationHandler;
import com.daldario.chat.model.Chat;
import com.daldario.chat.model.ChatMessage;
import com.daldario.chat.model.ChatUser;
import com.daldario.chat.model.User;
import com.daldario.chat.service.RestService;
import com.daldario.chat.service.ServiceCallback;
import com.daldario.chat.utils.PreferencesManager;
import com.daldario.chat.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import okhttp3.ResponseBody;

public class ChatPresenter {

    private static final int PULLING_DELAY = 5000;

    /**
     * Held weakly so the presenter does not keep a closed screen alive; code checks it for null
     * before touching the view.
     */
    WeakReference<ChatView> viewRef;

    /**
     * Sender taken from the first message of the opened chat and attached to outgoing messages; it
     * stays null if that chat had no messages.
     */
    ChatUser user;

    /**
     * Capacity 50: add throws IllegalStateException once 50 messages are waiting. The head is the
     * message being sent, and it stays in the queue until its request finishes.
     */
    Queue<ChatMessage> messagesToSendQueue;

    /**
     * False while a message is being sent, so refresh replies already in flight are discarded
     * instead of printed.
     */
    private boolean canPrintRefreshedData = true;
    Timer pullingTimer;

    public ChatPresenter(ChatView view) {
        this.viewRef = new WeakReference<>(view);
        messagesToSendQueue = new ArrayBlockingQueue<>(50);
    }

    // Actions -------

    public void initialize(User appUser, String clientId, String subject, String userDataChatServiceName) {
        requestChat(appUser, clientId, subject, userDataChatServiceName);
    }

	private void requestChat(User appUser, String clientId, String subject, String userDataChatServiceName) {
		RestService service = new RestService();
		service.requestChat(appUser, clientId, subject, userDataChatServiceName,new ServiceCallback<Chat>() {
            @Override
            public void onResults(Chat chat) {
                if (chat.hasMessages()) {
                    ChatMessage fm = chat.getMessages().get(0);
                    if (fm.getFrom() != null) {
                        user = fm.getFrom();
                    }
                }
                //Store data
                PreferencesManager p = PreferencesManager.getInstance();
                // The chat id and keys are stored before the first print and poll, because every
                // later request reads them from PreferencesManager.
                p.setChatAlias(chat.getAlias());
                p.setChatId(chat.getChatId());
                p.setSecureKey(chat.getSecureKey());
                p.setUserId(chat.getUserId());
                onChatObtained(chat);
                // No initial delay: the first refresh is posted at once, then every five seconds.
                startRefreshPulling(false);
            }

            @Override
            public void onError(String errorMessage) {
                // A failed open is final: the view is marked finished and no polling starts.
                ErrorManager.manageError(errorMessage,null);
                showGenericServerError();
				ChatView view = viewRef.get();
				if (view != null) {
					view.setChatFinished();
				}
            }

            @Override
            public void onSessionExpired() {
                ChatView view = viewRef.get();
                if (view != null) {
                    view.onSessionExpired();
                }
            }
        });
	}

    public void sendMessage(String text) {
        // The flag is cleared and the timer stopped before the pending message is shown, so a late
        // refresh cannot print around it; onSendingMessageFinished restarts polling once the queue
        // empties.
        canPrintRefreshedData = false;
        stopRefreshPulling();
        ChatMessage message = new ChatMessage();
        message.setText(text);
        message.setUtcTime(Utils.getCurrentUTCTime());
        message.setType(ChatMessage.MESSAGE_TYPE.Message);
        message.setPending(true);
        message.setFrom(user);
        ChatView view = viewRef.get();
        if(view != null) {
            view.printPendingUserMessage(message);
        }
        manageChatMessageToSend(message);
    }

    public void startTyping() {
        // Typing notifications are fire-and-forget: results are ignored, errors only get the
        // default log, and only session expiry reaches the view.
        RestService service = new RestService();
        service.startTyping(new ServiceCallback<ResponseBody>() {
            @Override
            public void onResults(ResponseBody response) {
            }

            @Override
            public void onSessionExpired() {
                ChatView view = viewRef.get();
                if (view != null) {
                    view.onSessionExpired();
                }
            }
        });
    }

    public void stopTyping() {
        RestService service = new RestService();
        service.stopTyping(new ServiceCallback<ResponseBody>() {
            @Override
            public void onResults(ResponseBody response) {
            }

            @Override
            public void onSessionExpired() {
                ChatView view = viewRef.get();
                if (view != null) {
                    view.onSessionExpired();
                }
            }
        });
    }

    public void finishChat() {
        finishChat(null);
    }

    public void finishChat(final FinishOperationHandler finishOperationHandler) {
        // Polling stops before disconnecting so that no refresh runs against a chat being closed.
        // It stops again on success, in case a finished send restarted it in the meantime.
        stopRefreshPulling();
		RestService service = new RestService();
		service.disconnect(new ServiceCallback<ResponseBody>() {
			@Override
			public void onResults(ResponseBody response) {
				stopRefreshPulling();
				ChatView view = viewRef.get();
				if (view != null) {
					// A local closing message from an External user is appended at the view's last
					// index before the view is marked finished; the handler runs only if the view
					// still exists.
					ChatMessage cm = new ChatMessage();
					cm.setType(ChatMessage.MESSAGE_TYPE.Message);
					cm.setText(view.getResourceAsString("CHAT_FINISHED_MESSAGE"));
					cm.setUtcTime((new Date()).getTime());
					ChatUser u = new ChatUser();
					u.setType(ChatUser.USER_TYPE.External);
					cm.setFrom(u);
					List<ChatMessage> messages = Arrays.asList(cm);
					view.printNewMessages(messages, view.getLastMessageIndex());
					view.setChatFinished();
                    if(finishOperationHandler != null) {
                        finishOperationHandler.onFinish();
                    }
				}
			}

			@Override
			public void onError(String errorMessage) {
                ErrorManager.manageError(errorMessage,null);
                showGenericServerError();
			}

            @Override
            public void onSessionExpired() {
                ChatView view = viewRef.get();
                if (view != null) {
                    view.onSessionExpired();
                }
            }
		});
    }

    public void startRefreshPulling(boolean withDelay) {
        canPrintRefreshedData = true;
        if(viewRef.get() == null) {
            return;
        }
        stopRefreshPulling();
        pullingTimer = new Timer();
        // Example: with withDelay true the first run is at 5000 ms, then every 5000 ms; with false
        // the first run is immediate. The timer thread only posts to the main looper, so refresh
        // requests start on the main thread.
        pullingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        doRefreshChat();
                    }
                };
                mainHandler.post(myRunnable);
            }
        }, withDelay ? PULLING_DELAY : 0, PULLING_DELAY);
    }

    public void stopRefreshPulling() {
        if(pullingTimer != null) {
            // A cancelled Timer cannot be rescheduled, so the field is nulled and
            // startRefreshPulling builds a new one. Work already posted, or a request already in
            // flight, still completes.
            pullingTimer.cancel();
            pullingTimer = null;
        }
    }

    private void doRefreshChat() {
        final ChatView view = viewRef.get();
        if(view == null) {
            return;
        }
        RestService service = new RestService();
        // The view's last message index is sent as the transcript position; the flag is checked
        // when the reply arrives, not when the request is made.
        service.refreshChat(view.getLastMessageIndex(),new ServiceCallback<Chat>() {
            @Override
            public void onResults(Chat chat) {
                if(!canPrintRefreshedData){
                    return;
                }
                onChatObtained(chat);
            }

            @Override
            public void onError(String errorMessage) {
                ErrorManager.manageError(errorMessage,null);
                showGenericServerError();
            }

            @Override
            public void onSessionExpired() {
                ChatView view = viewRef.get();
                if (view != null) {
                    view.onSessionExpired();
                }
            }
        });

    }

    // Chat management -----------------------

    private void onChatObtained(Chat chat) {
        onChatObtained(chat,null);
    }

    private void onChatObtained(Chat chat, ChatMessage messageSentToReplace) {
        ChatView view = viewRef.get();
        if(view == null) {
            return;
        }
        // Status 0 is the success path; any other status shows the first error's advice, if there
        // is one. The agent-joined and chat-ended checks below run for either status.
        if(chat.getStatusCode() == 0) {
            if (chat.hasMessages()) {
                chat.removeNotValidMessages();
                if(messageSentToReplace == null) {
                    view.printNewMessages(chat.getMessages(), chat.getNextPosition());
                } else {
                    // After a send, the reply's messages replace the pending message instead of
                    // being appended.
                    view.replaceMessage(messageSentToReplace, chat.getMessages(), chat.getNextPosition());
                }
            }
        } else {
            if(chat.getErrors() != null && chat.getErrors().size() > 0) {
                String msg = chat.getErrors().get(0).getAdvice();
                ErrorManager.manageError(msg,null);
                showUserError(msg);
            }
        }
        if (chat.includeAgentJoinedMessage()) {
            view.enableChat();
        }

        if (chat.isChatEnded()) {
            // Clearing drops unsent messages; onSendingMessageFinished then finds the queue empty
            // and neither sends nor restarts polling.
            messagesToSendQueue.clear();
            view.setChatFinished();
            stopRefreshPulling();
        }
    }

    // CHAT MESSAGES TO SEND QUEUE MANAGE ----------

    private void manageChatMessageToSend(final ChatMessage message) {
        messagesToSendQueue.add(message);
        // Size 1 means the queue was idle, so this message is sent now; otherwise the send in
        // progress chains to it when it finishes.
        if(messagesToSendQueue.size() == 1){
            sendNextMessageToServer();
        }
    }

    private void sendNextMessageToServer() {
        // peek, not poll: the message stays at the head, so new messages see a busy queue until
        // onSendingMessageFinished removes it. An empty queue restarts polling after a delay.
        final ChatMessage message = messagesToSendQueue.peek();
        if(message == null) {
            startRefreshPulling(true);
            return;
        }
        if(viewRef.get() == null) {
            return;
        }
        RestService service = new RestService();
        service.sendMessage(message, viewRef.get().getLastMessageIndex(),new ServiceCallback<Chat>() {
            @Override
            public void onResults(Chat chat) {
                onChatObtained(chat,message);
                onSendingMessageFinished();
            }

            @Override
            public void onError(String errorMessage) {
                // On error the message is still dequeued and the queue moves on, so a failed
                // message is not retried.
                onSendingMessageFinished();
                ErrorManager.manageError(errorMessage,null);
                showGenericServerError();
            }

            @Override
            public void onSessionExpired() {
                ChatView view = viewRef.get();
                if (view != null) {
                    view.onSessionExpired();
                }
            }
        });
    }

    private void onSendingMessageFinished() {
        // An empty queue was cleared by a reply that ended the chat: nothing is left to send or poll.
        if (messagesToSendQueue.poll() == null) return;
        // Example: with two messages queued, finishing the first removes it and sends the second;
        // finishing that one empties the queue, and polling resumes after five seconds.
        if(messagesToSendQueue.size() > 0) {
            sendNextMessageToServer();
        }else {
            startRefreshPulling(true);
        }
    }

    //---------------------------------------------

    private void showGenericServerError() {
        ChatView view = viewRef.get();
        if(view == null) {
            return;
        }
        view.showGenericServerError();
    }

    private void showUserError(String msg) {
        ChatView view = viewRef.get();
        if(view != null) {
            view.showError(msg);
        }
    }
}
