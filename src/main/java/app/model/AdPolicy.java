package app.model;

import java.util.List;
import java.util.Map;

/**
 * The app's ad policy: each ad unit's weighted vendors, and the vendors in use.
 */
public class AdPolicy {

    public Map<String, UnitConfig> units;
    public Map<String, VendorConfig> vendors;

    public Map<String, UnitConfig> getUnits() {
        return units;
    }

    public Map<String, VendorConfig> getVendors() {
        return vendors;
    }

    public static class UnitConfig {

        public List<VendorItem> vendors;

        public List<VendorItem> getVendors() {
            return vendors;
        }
    }

    public static class VendorItem {

        public String vendor;
        public int weight;
        /** The vendor's own ad unit id for this unit. */
        public String adId;

        public String getVendor() {
            return vendor;
        }

        public int getWeight() {
            return weight;
        }

        public String getAdId() {
            return adId;
        }
    }

    public static class VendorConfig {
    }
}
