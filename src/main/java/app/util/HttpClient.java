/*
 * Holds one process-wide OkHttp client and parameter map; newRequest returns a fresh builder on
 * each call, but every builder shares both objects, so all requests reuse connections and carry
 * the common parameters.
 */
package app.util;

import app.http.RequestParamsBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public class HttpClient {

    public static final OkHttpClient client = new OkHttpClient();
    /** Parameters common to every request, put through any builder. */
    public static final Map<String, String> commonParams = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public static RequestParamsBuilder newRequest() {
        return new RequestParamsBuilder(client, commonParams);
    }
}
