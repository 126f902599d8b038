/*
 * Sends app error reports as JSON POSTs to a URL given at construction. The constructor builds one
 * Retrofit service over an OkHttp client with 120-second timeouts, basic logging and, when a token
 * is stored, an interceptor that adds JSON and bearer headers. sendAppError queues the request
 * through executeRequest. That method maps status 200–204 to onResults and any other status, or a
 * transport failure, to onError, and here both outcomes are ignored.
 */
package com.daldario.chat.service;

import com.daldario.chat.dto.ErrorDTO;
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

public class ErrorRestService {

    private Service service;
    private String errorUrl;

    public ErrorRestService(String errorUrl) {
        createService(errorUrl);
    }

    private void createService(String errorUrl) {
        this.errorUrl = errorUrl;
        OkHttpClient client = createClient();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(errorUrl)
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

        // Interceptors run in the order they are added, so the logger sees each request before the
        // token headers are attached.
        addTokenInterceptors(httpClient);
        return httpClient.build();
    }

    private void addTokenInterceptors(OkHttpClient.Builder httpClient) {
        // The token is read once, when the client is built, so a token stored later only takes
        // effect in a new ErrorRestService. With no token, requests go out without these headers.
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

    public void sendAppError(ErrorDTO errorDTO){
        // Fire-and-forget: both outcomes are ignored, including the logging the default
        // ServiceCallback.onError would do.
        executeRequest(new ServiceCallback<ResponseBody>() {
            @Override
            public void onResults(ResponseBody response) {

            }

            @Override
            public void onError(String errorMessage) {

            }
        }, service.sendAppError(errorUrl, errorDTO));
    }

    // Request management -------------------

    protected <ServerType> void executeRequest(final ServiceCallback<ServerType> callback, Call<ServerType> retrofitCall) {
        retrofitCall.enqueue(new Callback<ServerType>() {
            @Override
            public void onResponse(Call<ServerType> call, retrofit2.Response<ServerType> response) {
                int code = response.code();
                // Status 200 through 204 counts as success; a 204, for example, reaches onResults
                // with a null body.
                if (code >= 200 && code <= 204) {
                    ServerType serverResponse = response.body();
                    callback.onResults(serverResponse);
                } else {
                    try {
                        // Any other status, including 401, passes on the raw error body text; if
                        // reading it fails, onError gets null.
                        callback.onError(response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onError(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerType> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }
}
