/*
 * Checked exception that carries a numeric error code beside its message.
 */
package app.ads;

public class AdException extends Exception {

    public int code;

    public AdException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
