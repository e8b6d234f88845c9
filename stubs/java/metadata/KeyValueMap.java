// Stand-in for the Crashlytics key/value map of the bundled libraries.
package metadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class KeyValueMap {
    private final Map<String, String> keys;

    public KeyValueMap(Map<String, String> keys) {
        this.keys = keys;
    }

    public synchronized Map<String, String> snapshot() {
        return Collections.unmodifiableMap(new HashMap<>(keys));
    }
}
