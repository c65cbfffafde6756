package app.model;

import java.util.List;
import java.util.Map;

/**
 * The shared ad config: hosts to check per vendor-key prefix, and cool-down rules per vendor
 * initial.
 */
public class AdConfig {

    public Map<String, List<String>> host;
    public Map<String, List<CdItem>> cd;

    public Map<String, List<String>> getHost() {
        return host;
    }

    public Map<String, List<CdItem>> getCd() {
        return cd;
    }
}
