// Stand-in for the AndroidX emoji2 metadata loader callback, with the font-file mapping helper.
package callbacks;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import emojimeta.EmojiMetadata;

public abstract class LoaderCallback {
    public abstract void onLoaded(EmojiMetadata metadata);

    public abstract void onFailed(Throwable throwable);

    // The file at uri mapped read-only, or null when it cannot be opened.
    public static MappedByteBuffer mapFile(Context context, Uri uri) {
        // Ignores context and opens the uri's path as a file, while AndroidX's mmap helper goes
        // through the content resolver.
        try (FileInputStream in = new FileInputStream(uri.getPath())) {
            FileChannel channel = in.getChannel();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        } catch (IOException e) {
            return null;
        }
    }
}
