package app.model;

import app.http.RequestParams;
import app.json.JsonParser;

import java.util.Map;

/**
 * One analytics record, sent as request parameters: its data code, the app key and its data as
 * JSON.
 */
public class ReportData extends RequestParams {

    public ReportData(String dataCode, String appKey, Map<String, Object> data) {
        put("dataCode", dataCode);
        put("appKey", appKey);
        put("data", new JsonParser().toJson(data));
    }
}
