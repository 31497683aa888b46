package com.tapsdk.tapad.internal.network;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.google.gson.Gson;
import com.tapsdk.tapad.internal.network.parse.ResponseType;

import java.io.IOException;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Talks to the ad server at the base URL it is made with.
 */
public class HttpService {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String baseUrl;
    /**
     * One client per service, so this service's calls share one connection pool.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();

    public HttpService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * When subscribed, posts the JSON to the base URL + path with the headers and query
     * parameters, and emits the response body parsed into the type that responseType names; a
     * response that is not successful is an error on the stream.
     */
    public <T> Observable<T> postJson(final ResponseType<T> responseType, final String path,
                             final Map<String, String> headers, final Map<String, String> queries,
                             final JSONObject json) {
        // The Observable is cold: nothing is sent until subscribe, and each subscriber sends its
        // own request.
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                // HttpUrl.get throws on a malformed base URL plus path. Like any throw in
                // subscribe, it reaches the subscriber as onError.
                HttpUrl.Builder url = HttpUrl.get(baseUrl + path).newBuilder();
                // queries and headers must not be null; pass empty maps when there are none.
                for (Map.Entry<String, String> query : queries.entrySet()) {
                    url.addQueryParameter(query.getKey(), query.getValue());
                }
                Request request = new Request.Builder()
                        .url(url.build())
                        .headers(Headers.of(headers))
                        .post(RequestBody.create(json.toString(), JSON))
                        .build();
                // execute blocks the subscribing thread, and on Android that must not be the main
                // thread. Closing the response frees its connection.
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " from " + path);
                    }
                    T body = gson.fromJson(response.body().string(), responseType.getType());
                    emitter.onNext(body);
                    emitter.onComplete();
                }
            }
        });
    }
}
