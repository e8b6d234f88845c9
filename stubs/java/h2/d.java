// Stand-in for the Firebase components library's component factory interface (obfuscated h2.d).
package h2;

import app.dispatch.AdapterUpdater;

public interface d {
    Object i(AdapterUpdater container);
}
