package app.model;

import java.util.List;

/**
 * A cool-down rule: the error codes it covers and its length in minutes.
 */
public class CdItem {

    public List<Integer> e;
    public int t;

    public List<Integer> getE() {
        return e;
    }

    public int getT() {
        return t;
    }
}
