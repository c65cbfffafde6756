package app.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request's own parameters, sent as its query.
 */
public class RequestParams {

    public final Map<String, String> params = new LinkedHashMap<String, String>();

    public void put(String name, String value) {
        params.put(name, value);
    }
}
