// Stand-in for the Crashlytics metadata file writer of the bundled libraries: writes a session's
// keys as JSON to <dir>/<session>/keys.json, or internal-keys.json for the internal set.
package metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class MetadataWriter {
    private final File directory;

    public MetadataWriter(File directory) {
        this.directory = directory;
    }

    public File keysFile(String sessionId, boolean isInternal) {
        return new File(new File(directory, sessionId), isInternal ? "internal-keys.json" : "keys.json");
    }

    public void writeKeys(String sessionId, Map<String, String> keys, boolean isInternal) {
        File file = keysFile(sessionId, isInternal);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new JSONObject(keys).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write throws here; Crashlytics's own metadata store logs it and deletes the
            // partial file instead.
            throw new IllegalStateException(e);
        }
    }
}
