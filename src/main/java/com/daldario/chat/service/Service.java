/*
 * Declares the chat server's Retrofit endpoints. Chat calls are form-encoded POSTs under
 * {serviceName}/. The chat-scoped calls add {chatId} and an action segment and merge a
 * caller-supplied field map into the body. sendAppError instead posts a JSON body to a full URL.
 */
package com.daldario.chat.service;

import com.daldario.chat.dto.ErrorDTO;
import com.daldario.chat.model.Chat;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface Service {

    /**
     * Posting to the bare service path opens a chat; the bracketed userData keys are sent as
     * literal form field names, percent-encoded by the form encoding.
     */
    @FormUrlEncoded
    @POST("{serviceName}/")
    Call<Chat> requestChat(@Path("serviceName") String serviceName,
                           @Field("nickname") String nickname,
                           @Field("firstName") String firstName,
                           @Field("lastName") String lastName,
                           @Field("emailAddress") String emailAddress,
                           @Field("subject") String subject,
                           @Field("userData[ChatServiceName]") String userDataChatServiceName,
                           @Field("userData[ID_CLIENTE]") String clientId);

    @POST
    Call<ResponseBody> sendAppError(@Url String url, @Body ErrorDTO errorDTO);


    /**
     * The field map and the explicit fields are merged into one form body; the int
     * transcriptPosition is sent as its decimal text.
     */
    @FormUrlEncoded
    @POST("{serviceName}/{chatId}/send")
    Call<Chat> sendMessage(@Path("serviceName") String serviceName,
                           @Path("chatId") String chatId,
                           @FieldMap Map<String, String> preferencesMap,
                           @Field("messageType") String messageType,
                           @Field("message") String message,
                           @Field("transcriptPosition") int transcriptPosition);

    @FormUrlEncoded
    @POST("{serviceName}/{chatId}/refresh")
    Call<Chat> refreshChat(@Path("serviceName") String serviceName,
                           @Path("chatId") String chatId,
                           @FieldMap Map<String, String> preferencesMap,
                           @Field("transcriptPosition") int transcriptPosition);

    @FormUrlEncoded
    @POST("{serviceName}/{chatId}/disconnect")
    Call<ResponseBody> disconnect(@Path("serviceName") String serviceName,
                           @Path("chatId") String chatId,
                           @FieldMap Map<String, String> preferencesMap);

    /**
     * startTyping and stopTyping carry nothing beyond the field map and return an unparsed body.
     */
    @FormUrlEncoded
    @POST("{serviceName}/{chatId}/startTyping")
    Call<ResponseBody> startTyping(@Path("serviceName") String serviceName,
                          @Path("chatId") String chatId,
                          @FieldMap Map<String, String> preferencesMap);

    @FormUrlEncoded
    @POST("{serviceName}/{chatId}/stopTyping")
    Call<ResponseBody> stopTyping(@Path("serviceName") String serviceName,
                           @Path("chatId") String chatId,
                           @FieldMap Map<String, String> preferencesMap);
}
