package app.http;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Receives a request's result. The body is parsed from JSON into this callback's type argument,
 * so it is created as an anonymous subclass that names it.
 */
public abstract class ResponseCallback<T> {

    /** Where the result is delivered; null delivers it on the network thread. */
    public final Handler handler;

    /** Results are delivered on the given looper. */
    public ResponseCallback(Looper looper) {
        handler = new Handler(looper);
    }

    /**
     * True delivers results on the network thread, for callers that touch no UI; false on the
     * main looper.
     */
    public ResponseCallback(boolean onNetworkThread) {
        handler = onNetworkThread ? null : new Handler(Looper.getMainLooper());
    }

    public Type getBodyType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public abstract void onResponse(HttpCall call, HttpResponse<T> response);

    public abstract void onFailure(HttpCall call, Throwable t);
}
