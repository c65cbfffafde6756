package app.http;

import app.json.JsonParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends GET requests whose query is the common parameters and the request's own, the request's
 * own value winning on the same name.
 */
public class RequestParamsBuilder {

    public final OkHttpClient client;
    public final Map<String, String> commonParams;

    public RequestParamsBuilder(OkHttpClient client, Map<String, String> commonParams) {
        this.client = client;
        this.commonParams = commonParams;
    }

    /** Adds a parameter that goes with every later request. */
    public void put(String name, String value) {
        commonParams.put(name, value);
    }

    /** Parameters always go as a plain query: no encryption is implemented, so only false is used. */
    public void setEncrypted(boolean encrypted) {
    }

    public <T> void get(String url, RequestParams requestParams, final ResponseCallback<T> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        Map<String, String> query;
        // The common parameters are a synchronized map, which is copied under its own lock.
        synchronized (commonParams) {
            query = new LinkedHashMap<String, String>(commonParams);
        }
        query.putAll(requestParams.params);
        for (Map.Entry<String, String> entry : query.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        final HttpCall call = new HttpCall(client.newCall(new Request.Builder().url(urlBuilder.build()).build()));
        call.call.enqueue(new Callback() {
            @Override
            public void onFailure(Call okCall, final IOException e) {
                deliverFailure(call, callback, e);
            }

            @Override
            public void onResponse(Call okCall, Response response) {
                final HttpResponse<T> httpResponse;
                try {
                    String body = response.body().string();
                    T parsed = response.isSuccessful() ? new JsonParser().<T>fromJson(body, callback.getBodyType()) : null;
                    httpResponse = new HttpResponse<T>(response.code(), parsed);
                } catch (Exception e) {
                    deliverFailure(call, callback, e);
                    return;
                } finally {
                    response.close();
                }
                deliver(callback, new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(call, httpResponse);
                    }
                });
            }
        });
    }

    private static void deliverFailure(final HttpCall call, final ResponseCallback<?> callback, final Exception e) {
        deliver(callback, new Runnable() {
            @Override
            public void run() {
                callback.onFailure(call, e);
            }
        });
    }

    private static void deliver(ResponseCallback<?> callback, Runnable result) {
        if (callback.handler == null) {
            result.run();
        } else {
            callback.handler.post(result);
        }
    }
}
