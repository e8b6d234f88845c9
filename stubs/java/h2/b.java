// Stand-in for the Firebase components library's component description (obfuscated h2.b).
package h2;

import java.util.Set;

public final class b {
    // The dependencies (h2.i_2).
    public final Set c;
    // The event types the component publishes.
    public final Set g;

    public b(Set dependencies, Set publishedEvents) {
        this.c = dependencies;
        this.g = publishedEvents;
    }
}
