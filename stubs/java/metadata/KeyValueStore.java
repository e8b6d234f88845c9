// Stand-in for the Crashlytics user/internal keys holder of the bundled libraries: the pending
// write, the entries with their changed mark, the writer arguments and which key set it is.
package metadata;

import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

import support.ObjectHolder;

public class KeyValueStore {
    public final AtomicReference<Object> pendingWrite = new AtomicReference<>();
    public final AtomicMarkableReference<KeyValueMap> entries;
    public final ObjectHolder writer;
    public final boolean isInternal;

    public KeyValueStore(KeyValueMap entries, boolean changed, ObjectHolder writer, boolean isInternal) {
        this.entries = new AtomicMarkableReference<>(entries, changed);
        this.writer = writer;
        this.isInternal = isInternal;
    }
}
