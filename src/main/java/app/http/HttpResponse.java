/*
 * Pairs an HTTP status code with its parsed body; a code from 200 through 299 counts as success.
 */
package app.http;

public class HttpResponse<T> {

    public final int code;
    public final T body;

    public HttpResponse(int code, T body) {
        this.code = code;
        this.body = body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public int getCode() {
        return code;
    }

    public T getBody() {
        return body;
    }
}
