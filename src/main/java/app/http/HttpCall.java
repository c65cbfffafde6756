/*
 * Wraps an OkHttp call so callbacks can receive it and check whether it was canceled.
 */
package app.http;

import okhttp3.Call;

public class HttpCall {

    public final Call call;

    public HttpCall(Call call) {
        this.call = call;
    }

    public boolean isCanceled() {
        return call.isCanceled();
    }
}
