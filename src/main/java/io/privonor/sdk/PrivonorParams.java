/*
 * User-acquisition attribution parameters (network, channel, sub-publisher, placement, ...) that
 * the backend calls send as query parameters; built with PrivonorParams.Builder.
 */
package io.privonor.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PrivonorParams {

    /** Query parameter name to value; only the parameters that were set. */
    public final Map<String, String> values;

    private PrivonorParams(Map<String, String> values) {
        // The wrapper makes values read-only for callers.
        this.values = Collections.unmodifiableMap(values);
    }

    public static class Builder {
        /**
         * Insertion order is kept, so parameters come out in the order first set; setting a name
         * again replaces its value but keeps its first position.
         */
        private final Map<String, String> values = new LinkedHashMap<>();

        public Builder put(String name, String value) {
            // A null value is skipped, so it never clears an earlier value set under the same
            // name, and that earlier value stays in the map.
            if (value != null) {
                values.put(name, value);
            }
            return this;
        }

        public Builder setUaNetwork(String uaNetwork) {
            return put("ua_network", uaNetwork);
        }

        public Builder setUaChannel(String uaChannel) {
            return put("ua_channel", uaChannel);
        }

        public Builder setUaSubPublisherCleartext(String subPublisher) {
            return put("ua_sub_publisher_cleartext", subPublisher);
        }

        public Builder setUaSubPublisherEncrypted(String subPublisher) {
            return put("ua_sub_publisher_encrypted", subPublisher);
        }

        public Builder setPlacement(String placement) {
            return put("placement", placement);
        }

        public PrivonorParams build() {
            // Copies the map, so later puts on this builder do not change params already built;
            // each build is a snapshot.
            return new PrivonorParams(new LinkedHashMap<>(values));
        }
    }
}
