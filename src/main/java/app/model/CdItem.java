package app.model;

import java.util.List;

/**
 * A cool-down rule: the error codes it covers and its length in minutes.
 */
public class CdItem {

    // Named by their keys in the config's JSON.
    public List<Integer> e;
    public int t;

    public List<Integer> getErrorCodes() {
        return e;
    }

    public int getMinutes() {
        return t;
    }
}
