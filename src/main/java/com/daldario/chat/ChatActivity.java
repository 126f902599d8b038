/*
 * Runs the chat screen. onCreate reads the connection and user data from the launching intent's
 * extras and checks them. Only after that does it build the presenter, the views and the message
 * list. The presenter then drives the screen through the ChatView callbacks, and user actions go
 * back to it: sent text, typing start and stop, and the finish and close buttons. The activity
 * closes in two ways with different results: finish() reports RESULT_OK and back() reports
 * RESULT_CANCELED. The isChatFinished flag decides whether closing needs a confirmation.
 */
package com.daldario.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldario.chat.adapter.RecyclerViewChatAdapter;
import com.daldario.chat.error.ErrorManager;
import com.daldario.chat.error.exception.ExceptionHandler;
import com.daldario.chat.error.management.LocalErrorManager;
import com.daldario.chat.error.management.ServerErrorManager;
import com.daldario.chat.handler.FinishOperationHandler;
import com.daldario.chat.model.ChatMessage;
import com.daldario.chat.model.User;
import com.daldario.chat.ui.chat.ChatPresenter;
import com.daldario.chat.ui.chat.ChatView;
import com.daldario.chat.ui.layout.DaldarioEditText;
import com.daldario.chat.utils.Constants;
import com.daldario.chat.utils.LocaleHelper;
import com.daldario.chat.utils.PreferencesManager;
import com.daldario.chat.utils.Utils;

import java.util.List;

public class ChatActivity extends Activity implements ChatView {

    /**
     * Assigned only after both validation checks pass; if onCreate returns early it stays null and
     * no listeners that use it are attached.
     */
    ChatPresenter presenter;
    RecyclerViewChatAdapter adapter;

    protected TextView btnClose;
    protected RecyclerView rvChat;
    protected DaldarioEditText editChat;
    protected TextView btnFinishChat;
    User user;
    /**
     * Set by setChatFinished, which runs when the presenter ends the chat or the session expires;
     * while true the close button exits without asking.
     */
    boolean isChatFinished;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("DaldarioChat", "onCreate");

        // The theme is set before super.onCreate so the window is built with it, and the
        // preferences store is initialized before any getInstance call below.
        setTheme(Utils.getResourceStyle(this, "AppTheme.NoActionBar"));
        PreferencesManager.initialize(this);

        super.onCreate(savedInstanceState);

        // Replaces the default handler for uncaught exceptions on every thread of the process, not
        // only this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        PreferencesManager.getInstance().setChatService("request-chat");

        Bundle bundle = getIntent().getExtras();

        // Error managers are registered before validation so that the validation failures below
        // can already be reported through ErrorManager.manageError.
        String serverErrorUrl = bundle.getString("extra.error.server.url", null);
        initializeErrorManagers(serverErrorUrl);

        String authToken = bundle.getString("extra.auth.token");
        // The token is stored before it is checked, so a null token is written too when validation
        // then fails.
        PreferencesManager.getInstance().setAuthToken(authToken);

        String serverUrl = bundle.getString("extra.server.url");
        String serviceName = bundle.getString("extra.chat.service.name");

        // On failure the error is reported and shown in a dialog whose accept button closes with
        // RESULT_CANCELED. The method then returns before setContentView, so the dialog appears
        // over an empty window.
        if (!isServerRequiredDataPresent(serverUrl, serviceName, authToken)) {
            String errorMessage = "Los datos de conexión (serverUrl, serviceName y authToken) son obligatorios";
            ErrorManager.manageError(errorMessage, null);
            showError(errorMessage, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    back();
                }
            });
            return;
        }
        // The server URL is published to Constants only once all three connection values are
        // present.
        Constants.setServerUrl(serverUrl);

        user = new User();
        user.setFirstName(bundle.getString("extra.user.name"));
        user.setLastName(bundle.getString("extra.user.lastname"));
        user.setEmailAddress(bundle.getString("extra.user.email"));
        user.setNickname(bundle.getString("extra.user.nickname"));
        // The email address is optional; only first name, last name and nickname are checked.
        if (!isUserRequiredDataPresent(user)) {
            String errorMessage = "El nombre, apellidos y nickname del usuario son obligatorios";
            ErrorManager.manageError(errorMessage, null);
            showError(errorMessage, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    back();
                }
            });
            return;
        }

        presenter = new ChatPresenter(this);

        setContentView(Utils.getResourceLayout(this, "activity_chat"));
        // Views must be looked up before configure() and configureRecyclerView() attach listeners
        // and the adapter to them.
        retrieveViews();
        configure();
        configureRecyclerView();

        String subject = bundle.getString("extra.chat.subject");
        // Subject and client id are optional and reach the presenter as null when the extras lack
        // them.
        String clientId = bundle.getString("extra.client.id");

        // initialize runs last because presenter callbacks such as printNewMessages write into the
        // adapter created just above.
        if (!isChatFinished)
            presenter.initialize(user, clientId, subject, serviceName);
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Runs before onCreate, so the language must already be in Constants when the activity is
        // launched; DaldarioChatPlugin stores it before starting the activity.
        super.attachBaseContext(LocaleHelper.onAttach(context, Constants.getPluginLanguage()));
    }

    /**
     * Checks only for null, so empty strings pass.
     */
    private boolean isUserRequiredDataPresent(User user) {
        return user.getFirstName() != null && user.getLastName() != null && user.getNickname() != null;
    }

    /**
     * The local manager is always added; the server manager is added only when a server error URL
     * was supplied.
     */
    private void initializeErrorManagers(String serverErrorUrl) {
        ErrorManager.addErrorManager(new LocalErrorManager());
        if (serverErrorUrl != null) {
            ErrorManager.addErrorManager(new ServerErrorManager(serverErrorUrl));
        }
    }

    private void retrieveViews() {
        rvChat = findViewById(Utils.getResourceId(this, "rv_chat"));
        editChat = findViewById(Utils.getResourceId(this, "edit_chat"));
        btnFinishChat = findViewById(Utils.getResourceId(this, "btn_finish_chat"));
        btnClose = findViewById(Utils.getResourceId(this, "btn_close"));
    }

    private void configure() {
        btnFinishChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the Yes button ends the chat; No reaches the same listener and does
                // nothing.
                showConfirm(getString(Utils.getResourceString(ChatActivity.this, "CHAT_FINISH_CONVERSATION_CONFIRM_TEXT")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (id == DialogInterface.BUTTON_POSITIVE)
                            presenter.finishChat();
                    }
                });
            }
        });

        editChat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action sends. Empty text is skipped but the field is still
                // cleared, and returning true consumes every editor action, not only send.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (!editChat.getText().toString().isEmpty())
                        presenter.sendMessage(editChat.getText().toString());
                    editChat.setText("");
                    editChat.requestFocus();
                }
                return true;
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A finished chat closes at once with RESULT_OK through the overridden finish().
                if (isChatFinished) finish();
                else
                    showConfirm(getString(Utils.getResourceString(ChatActivity.this, "CHAT_CLOSE_CONFIRM_TEXT")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (id == DialogInterface.BUTTON_POSITIVE)
                                presenter.finishChat(new FinishOperationHandler() {
                                    @Override
                                    public void onFinish() {
                                        // After the presenter reports the finish, closing waits
                                        // 1000 ms. runOnUiThread makes sure finish() runs on the
                                        // main thread whatever thread posted the delay.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finish();
                                                    }
                                                });
                                            }
                                        }, 1000);
                                    }
                                });
                        }
                    });
            }
        });

        editChat.setTypingHandler(new DaldarioEditText.TypingHandler() {
            @Override
            public void onStartTyping() {
                presenter.startTyping();
            }

            @Override
            public void onStopTyping() {
                presenter.stopTyping();
            }
        });
        // Input starts disabled and is enabled only when the presenter calls enableChat.
        editChat.setEnabled(false);
    }

    private void configureRecyclerView() {
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation against the bottom of the list, as
        // chats usually are.
        manager.setStackFromEnd(true);
        rvChat.setLayoutManager(manager);
        adapter = new RecyclerViewChatAdapter();
        rvChat.setAdapter(adapter);

        // Every kind of adapter change, including removals, scrolls toward the end of the list so
        // the newest message stays in view.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                manager.smoothScrollToPosition(rvChat, null, adapter.getItemCount());
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                manager.smoothScrollToPosition(rvChat, null, adapter.getItemCount());

            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                manager.smoothScrollToPosition(rvChat, null, adapter.getItemCount());

            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                manager.smoothScrollToPosition(rvChat, null, adapter.getItemCount());

            }

        });
    }

    @Override
    public void printNewMessages(List<ChatMessage> messages, int lastMessageIndex) {
        adapter.addNewMessages(messages, lastMessageIndex);
    }

    @Override
    public void replaceMessage(ChatMessage originalMessage, List<ChatMessage> messages, int lastMessageIndex) {
        adapter.replaceMessage(originalMessage, messages, lastMessageIndex);
    }

    /**
     * Delegates to adapter.getNextMessageIndex(), so the value is the adapter's next index rather
     * than a separate counter kept here.
     */
    @Override
    public int getLastMessageIndex() {
        return adapter.getNextMessageIndex();
    }

    @Override
    public void printPendingUserMessage(ChatMessage pendingMessage) {
        adapter.printPendingMessage(pendingMessage);
    }

    @Override
    public void setChatFinished() {
        // The flag changes how the close button behaves; hiding the finish button and disabling
        // input stop further actions on an ended chat.
        isChatFinished = true;
        btnFinishChat.setVisibility(View.GONE);
        editChat.setEnabled(false);
    }

    @Override
    public void enableChat() {
        editChat.setEnabled(true);
    }

    @Override
    public void onSessionExpired() {
        // The chat is marked finished before the dialog appears, and accepting it closes with
        // RESULT_CANCELED instead of RESULT_OK.
        setChatFinished();
        showError(getString(Utils.getResourceString(this, "CHAT_SESSION_EXPIRED_TEXT")), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                back();
            }
        });
    }

    @Override
    public void showGenericServerError() {
        showError(getString(Utils.getResourceString(this, "CHAT_GENERIC_SERVER_ERROR")));
    }

    @Override
    public void showError(String message) {
        showError(message, null);
    }

    @Override
    public void showError(String message, DialogInterface.OnClickListener onPositiveButtonClick) {
        // Presenter callbacks can arrive after the activity is gone, and showing a dialog on a
        // destroyed activity's window fails, so such errors are dropped.
        if (isDestroyed()) return;
        // The dialog cannot be cancelled, so only the accept button closes it; with a null
        // listener that button just dismisses it.
        new AlertDialog.Builder(ChatActivity.this, Utils.getResourceStyle(this, "dialogTheme"))
                .setCancelable(false)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(Utils.getResourceString(this, "ERROR_DIALOG_BUTTON_ACCEPT"), onPositiveButtonClick)
                .show();
    }

    /**
     * The same listener receives both buttons, so callers tell Yes from No by checking the id
     * against DialogInterface.BUTTON_POSITIVE.
     */
    protected void showConfirm(String message, DialogInterface.OnClickListener onOptionClick) {
        new AlertDialog.Builder(ChatActivity.this, Utils.getResourceStyle(this, "dialogTheme"))
                .setCancelable(false)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(Utils.getResourceString(this, "CONFIRMATION_BUTTON_YES"), onOptionClick)
                .setNegativeButton(Utils.getResourceString(this, "CONFIRMATION_BUTTON_NO"), onOptionClick)
                .show();
    }

    @Override
    public String getResourceAsString(String name) {
        return getString(Utils.getResourceString(this, name));
    }

    /**
     * Closes through the superclass's finish, which skips the close confirmation that onBackPressed
     * adds and keeps RESULT_CANCELED.
     */
    private void back() {
        setResult(RESULT_CANCELED);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the close button, so it gets the same confirmation and the same
        // delayed finish.
        btnClose.performClick();
    }

    @Override
    public void finish() {
        // Every ordinary close, including the close button's path, reports RESULT_OK; only back()
        // bypasses this by calling the superclass directly.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public void onDestroy() {
        // Calls clear on the store that onCreate filled with the chat service and the auth token
        // before the activity goes away.
        PreferencesManager.getInstance().clear();
        super.onDestroy();
    }

    /**
     * Checks only for null; empty strings count as present.
     */
    private boolean isServerRequiredDataPresent(String serverUrl, String serviceName, String authToken) {
        return serverUrl != null && serviceName != null && authToken != null;
    }
}
