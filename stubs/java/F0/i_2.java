// Stand-in for the transport library's built event (obfuscated F0.i).
package F0;

import java.util.Map;

public final class i_2 {
    public final String name;
    public final Integer code;
    public final n payload;
    public final long eventMillis;
    public final long uptimeMillis;
    public final Map metadata;

    public i_2(String name, Integer code, n payload, long eventMillis, long uptimeMillis, Map metadata) {
        this.name = name;
        this.code = code;
        this.payload = payload;
        this.eventMillis = eventMillis;
        this.uptimeMillis = uptimeMillis;
        this.metadata = metadata;
    }
}
