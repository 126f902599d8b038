/*
 * Simulates the chat backend without a network, feeding a fixed script of messages to the chat
 * screen through ServiceCallback. The script sits in a static list shared by every instance and is
 * used up as sendMessage and refreshChat hand out messages. Those two reply on the main thread
 * after a two second delay. requestChat, the typing calls and disconnect reply at once on the
 * calling thread.
 */
package com.daldario.chat.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.daldario.chat.dto.SendMessageDTO;
import com.daldario.chat.model.Chat;
import com.daldario.chat.model.ChatMessage;
import com.daldario.chat.model.ChatUser;
import com.daldario.chat.model.User;
import com.daldario.chat.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

public class RestMockedService {

    /**
     * Static and consumed as messages are returned, so every instance in the process reads from
     * and drains the same script.
     */
    private static List<ChatMessage> messageList;

    public RestMockedService() {
        createService();
    }

    private void createService() {
        // The script is built only when the list is null, so once it has been drained a new
        // instance still finds it empty and the chat reports as ended.
        if (messageList == null) {
            createMessageList();
        }
    }

    /**
     * Every argument is ignored; the callback receives an empty Chat synchronously.
     */
    public void requestChat(User user, String clientId, String subject,
                            String userDataChatServiceName, final ServiceCallback<Chat> serviceCallback) {

        serviceCallback.onResults(new Chat());
    }

    public void sendMessage(final ChatMessage chatMessage, final int nextServerIndex, final ServiceCallback<Chat> serviceCallback) {

        // The DTO is filled from stored preferences and the transcript position, but nothing is
        // sent with it.
        SendMessageDTO sendMessageDTO = new SendMessageDTO();
        sendMessageDTO.setAlias(PreferencesManager.getInstance().getChatAlias());
        sendMessageDTO.setMessage(chatMessage.getText());
        sendMessageDTO.setSecureKey(PreferencesManager.getInstance().getSecureKey());
        sendMessageDTO.setTranscriptPosition(nextServerIndex);
        sendMessageDTO.setUserId(PreferencesManager.getInstance().getUserId());

        Log.i("DaldarioChat", "Sending Message: " + chatMessage.getText());

        // Both the reply and the draining of the script happen two seconds later on the main
        // thread.
        runOnTwoSeconds(new Runnable() {
            @Override
            public void run() {
                Log.i("DaldarioChat", "Sent message");
                // Takes out every scripted message up to nextServerIndex, then appends the sent
                // message after them.
                List<ChatMessage> chatMessageList = getMessagesOfIndex(nextServerIndex);
                chatMessageList.add(chatMessage);

                // With the full script and nextServerIndex 3, indices 1–3 are drained and the sent
                // message is added, giving size 4, so it gets index 7, which also becomes
                // nextPosition.
                chatMessage.setIndex(nextServerIndex + chatMessageList.size());
                chatMessage.setPending(false);


                Chat chat = new Chat();

                // Evaluated after draining, so the reply that takes the last scripted message
                // already reports the chat as ended.
                chat.setChatEnded(messageList.size() == 0);
                chat.setMessages(chatMessageList);
                chat.setStatusCode(0);
                chat.setNextPosition(nextServerIndex + chatMessageList.size());

                serviceCallback.onResults(chat);
            }
        });

    }

    public void refreshChat(final int nextServerIndex, final ServiceCallback<Chat> serviceCallback) {


        Log.i("DaldarioChat", "Refresh Chat request " + nextServerIndex);


        runOnTwoSeconds(new Runnable() {
            @Override
            public void run() {
                Log.i("DaldarioChat", "Chat refreshed");


                // Index 4 is read as 5 so that the TypingStarted event is delivered together with
                // the first agent message. From a fresh script, refresh(0) returns nothing,
                // refresh(4) returns indices 1–5 with nextPosition 9, refresh(9) returns 6, 7 and
                // 9 with nextPosition 12, and refresh(12) returns 11 and 12 and ends the chat.
                List<ChatMessage> chatMessageList = getMessagesOfIndex(nextServerIndex == 4 ? 5 : nextServerIndex);

                Chat chat = new Chat();

                chat.setChatEnded(messageList.size() == 0);
                chat.setMessages(chatMessageList);
                chat.setStatusCode(0);
                // The next position is the requested index plus the count returned, not the
                // highest index returned, so it can differ from the last message's index.
                chat.setNextPosition(nextServerIndex + chatMessageList.size());

                serviceCallback.onResults(chat);
            }
        });

    }

    /**
     * Collects messages from the front of the list until the first index above clientIndex,
     * relying on the list being in ascending index order. Zero or any value below the first index
     * returns an empty list.
     */
    private List<ChatMessage> getMessagesOfIndex(final int clientIndex) {
        List<ChatMessage> messages = new ArrayList<>();
        for (ChatMessage chatMessage : messageList) {
            if (chatMessage.getIndex() > clientIndex) {
                break;
            }
            messages.add(chatMessage);
        }
        // Removing what was returned means each scripted message is delivered only once across all
        // calls and instances.
        messageList.removeAll(messages);

        return messages;
    }

    /**
     * Builds the scripted conversation. The indices skip 8 and 10, which is why the refresh
     * example above takes 6, 7 and 9 together.
     */
    private void createMessageList() {
        ChatUser agent = new ChatUser();
        agent.setNickname("Pablo Ortega");
        agent.setType(ChatUser.USER_TYPE.Agent);

        ChatUser external = new ChatUser();
        external.setNickname("Clinica Demo");

        external.setType(ChatUser.USER_TYPE.External);

        ChatMessage clientJoined = new ChatMessage();
        clientJoined.setIndex(1);
        clientJoined.setType(ChatMessage.MESSAGE_TYPE.ParticipantJoined);
        ChatUser chatUser = new ChatUser();
        chatUser.setType(ChatUser.USER_TYPE.Client);
        clientJoined.setFrom(chatUser);
        clientJoined.setUtcTime(new Date().getTime());

        ChatMessage chatBotWellcome = new ChatMessage();
        chatBotWellcome.setIndex(2);
        chatBotWellcome.setType(ChatMessage.MESSAGE_TYPE.Message);
        chatBotWellcome.setFrom(external);
        chatBotWellcome.setText("Todos nuestros agentes están ocupados. Puede tardar hasta 3 minutos.");
        chatBotWellcome.setUtcTime(new Date().getTime());

        ChatMessage agentJoined = new ChatMessage();
        agentJoined.setIndex(3);
        agentJoined.setFrom(agent);
        agentJoined.setType(ChatMessage.MESSAGE_TYPE.ParticipantJoined);
        agentJoined.setUtcTime(new Date().getTime());

        ChatMessage agentMessage1 = new ChatMessage();
        agentMessage1.setIndex(4);
        agentMessage1.setFrom(agent);
        agentMessage1.setType(ChatMessage.MESSAGE_TYPE.Message);
        agentMessage1.setText("Buenos días, ¿en qué puedo ayudarle?");
        agentMessage1.setUtcTime(new Date().getTime());

        ChatMessage agentTypingStarted1 = new ChatMessage();
        agentTypingStarted1.setIndex(5);
        agentTypingStarted1.setFrom(agent);
        agentTypingStarted1.setType(ChatMessage.MESSAGE_TYPE.TypingStarted);
        agentTypingStarted1.setUtcTime(new Date().getTime());

        ChatMessage agentMessage2 = new ChatMessage();
        agentMessage2.setIndex(6);
        agentMessage2.setFrom(agent);
        agentMessage2.setType(ChatMessage.MESSAGE_TYPE.Message);
        agentMessage2.setText("Mensaje de agente 2");
        agentMessage2.setUtcTime(new Date().getTime());

        ChatMessage agentMessage3 = new ChatMessage();
        agentMessage3.setIndex(7);
        agentMessage3.setFrom(agent);
        agentMessage3.setType(ChatMessage.MESSAGE_TYPE.Message);
        agentMessage3.setText("Mensaje de agente 3");
        agentMessage3.setUtcTime(new Date().getTime());

        ChatMessage agentMessage4 = new ChatMessage();
        agentMessage4.setIndex(9);
        agentMessage4.setFrom(agent);
        agentMessage4.setType(ChatMessage.MESSAGE_TYPE.Message);
        agentMessage4.setText("Mensaje de agente 4");
        agentMessage4.setUtcTime(new Date().getTime());

        ChatMessage agentTypingStarted2 = new ChatMessage();
        agentTypingStarted2.setIndex(11);
        agentTypingStarted2.setFrom(agent);
        agentTypingStarted2.setType(ChatMessage.MESSAGE_TYPE.TypingStarted);
        agentTypingStarted2.setUtcTime(new Date().getTime());

        ChatMessage agentMessage5 = new ChatMessage();
        agentMessage5.setIndex(12);
        agentMessage5.setFrom(agent);
        agentMessage5.setType(ChatMessage.MESSAGE_TYPE.Message);
        agentMessage5.setText("Mensaje de agente 5");
        agentMessage5.setUtcTime(new Date().getTime());


        // Insertion order must stay ascending by index, because getMessagesOfIndex stops at the
        // first larger index.
        messageList = new ArrayList<>();
        messageList.add(clientJoined);
        messageList.add(chatBotWellcome);
        messageList.add(agentJoined);
        messageList.add(agentMessage1);
        messageList.add(agentTypingStarted1);
        messageList.add(agentMessage2);
        messageList.add(agentMessage3);
        messageList.add(agentMessage4);
        messageList.add(agentTypingStarted2);
        messageList.add(agentMessage5);
    }

    /**
     * This and stopTyping reply at once with a null body on the caller's thread, with no delay.
     */
    public void startTyping(ServiceCallback<ResponseBody> serviceCallback) {
        serviceCallback.onResults(null);

    }

    public void stopTyping(ServiceCallback<ResponseBody> serviceCallback) {
        serviceCallback.onResults(null);

    }

    /**
     * Leaves the script untouched, so anything not yet delivered stays in the list for the next
     * instance.
     */
    public void disconnect(final ServiceCallback<ResponseBody> serviceCallback) {
        serviceCallback.onResults(null);
    }

	private void runOnTwoSeconds(Runnable runnable){
		// Posting to the main looper means callbacks run on the UI thread whichever thread called
		// in.
		new Handler(Looper.getMainLooper()).postDelayed(runnable, 2000);
	}
}
