/*
 * Wraps the chat server's HTTP endpoints for one client. Each public method fills a Service call
 * with the chat service name, chat id and field map that it reads from PreferencesManager when it
 * runs, then hands the call to executeRequest. executeRequest queues the call and routes its
 * outcome to a ServiceCallback: 401 goes to onSessionExpired, 200–204 to onResults, and other
 * statuses and transport failures to onError. The chat-scoped calls address the chat by the stored
 * chat id, so that id must be stored after requestChat succeeds.
 */
package com.daldario.chat.service;

import com.daldario.chat.model.Chat;
import com.daldario.chat.model.ChatMessage;
import com.daldario.chat.model.User;
import com.daldario.chat.utils.Constants;
import com.daldario.chat.utils.PreferencesManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RestService {

    private Service service;

    public RestService() {
        createService();
    }

    private void createService() {
        OkHttpClient client = createClient();
        // When Constants supplies no server URL, the literal scheme string is passed instead, so
        // the builder argument is never null.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.getServerUrl() != null ? Constants.getServerUrl() : "http://")
                .client(client)
                .addConverterFactory(JacksonConverterFactory.create(Jackson.DEFAULT_MAPPER.copy()))
                .build();
        service = retrofit.create(Service.class);
    }

    protected OkHttpClient createClient() {
        // Interceptor para log.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .addInterceptor(logging);

        // The logger is added first, so it sees requests before the token interceptor adds its
        // headers.
        addTokenInterceptors(httpClient);
        return httpClient.build();
    }

    private void addTokenInterceptors(OkHttpClient.Builder httpClient) {
        // The token is captured when the service is built, so a changed token needs a new
        // RestService; the presenter creates one per request. Without a token, no headers are
        // added.
        final String jwt = PreferencesManager.getInstance().getAuthToken();
        if (jwt != null) {
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();
                    Request request = original.newBuilder()
                            .header("Accept", "application/json")
                            .header("Content-type", "application/json")
                            .header("Authorization", "Bearer " + jwt)
                            .method(original.method(), original.body())
                            .build();
                    return chain.proceed(request);
                }
            });
        }
    }

    // Features -------------------

    public void requestChat(User user, String clientId, String subject, String userDataChatServiceName, ServiceCallback<Chat> callback) {
        // Profile fields, subject and client id are sent as form fields; only the service name
        // comes from stored preferences, since no chat id exists yet.
        executeRequest(callback, service.requestChat(
                PreferencesManager.getInstance().getChatServiceName(),
                user.getNickname(),
                user.getFirstName(),
                user.getLastName(),
                user.getEmailAddress(),
                subject,
                userDataChatServiceName,
                clientId
        ));
    }

    public void sendMessage(ChatMessage message, int transcriptPosition, ServiceCallback<Chat> callback) {
        PreferencesManager preferencesManager = PreferencesManager.getInstance();
        // Only the message text is used from the ChatMessage, and the message type field is fixed
        // to "text".
        executeRequest(callback, service.sendMessage(
                preferencesManager.getChatServiceName(),
                preferencesManager.getChatId(),
                preferencesManager.generateChatFieldMap(),
                "text",
                message.getText(),
                transcriptPosition
        ));
    }

    public void refreshChat(int transcriptPosition, ServiceCallback<Chat> callback) {
        PreferencesManager p = PreferencesManager.getInstance();
        // Addressed like sendMessage but without a message: chat id and field map from
        // preferences, plus the caller's transcript position.
        executeRequest(callback, service.refreshChat(
                p.getChatServiceName(),
                p.getChatId(),
                p.generateChatFieldMap(),
                transcriptPosition
        ));
    }

    public void startTyping(ServiceCallback<ResponseBody> callback) {
        PreferencesManager p = PreferencesManager.getInstance();
        executeRequest(callback, service.startTyping(
                p.getChatServiceName(),
                p.getChatId(),
                p.generateChatFieldMap()
        ));
    }

    public void stopTyping(ServiceCallback<ResponseBody> callback) {
        PreferencesManager p = PreferencesManager.getInstance();
        executeRequest(callback, service.stopTyping(
                p.getChatServiceName(),
                p.getChatId(),
                p.generateChatFieldMap()
        ));
    }

    public void disconnect(final ServiceCallback<ResponseBody> callback) {
        final PreferencesManager p = PreferencesManager.getInstance();
        // Only success reaches the caller: the preferences are cleared first, then
        // callback.onResults runs. Errors and 401s go to this wrapper's inherited onError and
        // onSessionExpired, so the caller's overrides of those are not called. The request
        // arguments below are read before the call is queued, so clearing cannot change them.
        executeRequest(new ServiceCallback<ResponseBody>() {
            @Override
            public void onResults(ResponseBody result) {
                p.clear(); //Clear the kept data
                callback.onResults(result);
            }
        },service.disconnect(
                p.getChatServiceName(),
                p.getChatId(),
                p.generateChatFieldMap()
        ));
    }


    // Request management -------------------

    protected <ServerType> void executeRequest(final ServiceCallback<ServerType> callback, Call<ServerType> retrofitCall) {
        retrofitCall.enqueue(new Callback<ServerType>() {
            @Override
            public void onResponse(Call<ServerType> call, retrofit2.Response<ServerType> response) {
                int code = response.code();
                // 401 is checked before the success range, so an expired session never reaches
                // onResults or onError.
                if(!isAuthorized(code)){
                    callback.onSessionExpired();
                }else if (isResponseOK(code)) {
                    ServerType serverResponse = response.body();
                    callback.onResults(serverResponse);
                } else {
                    try {
                        // Any other status passes on the raw error body text; if reading it
                        // throws, onError gets null, which the default handler logs as a generic
                        // message.
                        callback.onError(response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onError(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerType> call, Throwable t) {
                // Network and conversion failures arrive here with the throwable's message, which
                // may be null.
                callback.onError(t.getMessage());
            }
        });
    }

    private boolean isAuthorized(int code) {
        return code != 401;
    }

    private boolean isResponseOK(int code) {
        // Success is 200 through 204 inclusive; 205 and the other 2xx codes are handled as errors.
        return code >= 200 && code <= 204;
    }
}
