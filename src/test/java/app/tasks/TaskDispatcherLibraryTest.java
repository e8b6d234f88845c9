/*
 * Drives TaskDispatcher with a target object and a type number, and checks the one effect each
 * type has under Robolectric. The effects covered are UI callbacks, a side-sheet settle that posts
 * itself again, a dropdown flag, lifecycle events held back by counters, a key/value flush to disk
 * and an emoji font metadata load. Each run gets a new dispatcher, so every run method is tested
 * on its own. The shared calls list records effects in order, so one assertion proves both which
 * calls happened and that none happened twice.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import androidx.emoji2.text.r_2;
import androidx.lifecycle.C_2;
import androidx.lifecycle.l;

import callbacks.LoaderCallback;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.e_2;

import emojimeta.EmojiMetadata;

import endicon.DropdownDelegate;
import endicon.IconDelegate;

import executors.TaskExecutor;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import metadata.KeyValueMap;
import metadata.KeyValueStore;
import metadata.MetadataWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sheet.SettleTracker;

import support.ObjectHolder;

import work.WorkItem;

/** The library runnables of TaskDispatcher: types 0 to 12, the key/value write-out and the emoji metadata load. */
@RunWith(RobolectricTestRunner.class)
public class TaskDispatcherLibraryTest {
    /**
     * Gives each test a new directory, used as the MetadataWriter root and for the font files, and
     * removes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Robolectric application, used to build the views and to look up the input method
     * service.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each anonymous override adds a label here, so the final list shows every call was made
     * exactly once and in the order the runs were issued.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void uiRunnablesMakeTheirOneCall() {
        // Each subclass overrides only the method its type should reach, so a label in calls
        // proves the dispatch; type 4 must pass true to animateIcon.
        new TaskDispatcher(new CarouselLayoutManager() {
            @Override public void l0() { calls.add("l0"); }
        }, 0).run();
        new TaskDispatcher(new IconDelegate() {
            @Override public void animateIcon(boolean animate) { calls.add("animate " + animate); }
        }, 4).run();
        // Type 6 reaches requestLayout on the View given to TextInputLayout, and the override
        // records it.
        new TaskDispatcher(new TextInputLayout(new View(context) {
            @Override public void requestLayout() { calls.add("layout"); }
        }), 6).run();
        new TaskDispatcher(new e_2() {
            @Override public void m() { calls.add("m"); }
        }, 12).run();
        // The Runnable put in holder.b runs only once: the second type-8 dispatch adds no second
        // "b", and the field ends null.
        androidx.activity.j_2 holder = new androidx.activity.j_2();
        holder.b = () -> calls.add("b");
        new TaskDispatcher(holder, 8).run();
        new TaskDispatcher(holder, 8).run();
        assertNull(holder.b);
        // Type 2 runs the WorkItem's Runnable before run returns, since "work" is already in calls
        // when it is checked just below.
        WorkItem item = new WorkItem(new TaskExecutor(), () -> calls.add("work"));
        new TaskDispatcher(item, 2).run();
        assertEquals(Arrays.asList("l0", "animate true", "layout", "m", "b", "work"), calls);

        // Type 1 with a plain View makes the input method manager show the soft keyboard, which
        // the shadow reports as visible input.
        View field = new View(context);
        new TaskDispatcher(field, 1).run();
        assertTrue(shadowOf(context.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    @Test
    public void settleIsPostedAgainWhileSettlingContinues() {
        // The lambda answers true on its first call only, so the first run sees settling still
        // going on and the posted run sees it finished.
        SideSheetBehavior behavior = new SideSheetBehavior();
        behavior.h = 2;
        int[] steps = {0};
        behavior.i = () -> ++steps[0] == 1;
        SettleTracker tracker = new SettleTracker(behavior);
        tracker.targetState = 3;
        tracker.settlePosted = true;

        // Step 1 answers true, so the run posts itself again on the main looper: settlePosted
        // stays true and behavior.h is not yet moved to targetState.
        new TaskDispatcher(tracker, 3).run();
        assertTrue(tracker.settlePosted);
        assertEquals(2, behavior.h);

        // Idling runs the posted settle; step 2 answers false, so settlePosted is cleared and
        // behavior.h takes targetState 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tracker.settlePosted);
        assertEquals(2, steps[0]);
        assertEquals(3, behavior.h);

        // With no lambda set and nothing posted, the run leaves behavior.h at 1 instead of
        // applying targetState.
        behavior.i = null;
        behavior.h = 1;
        new TaskDispatcher(tracker, 3).run();
        assertEquals(1, behavior.h);
    }

    @Test
    public void dropdownStateFollowsOneReadOfThePopup() {
        // A one-element array lets the anonymous view's isPopupShowing answer change between runs;
        // both delegate fields must take that one answer, true and then false.
        boolean[] showing = {true};
        DropdownDelegate delegate = new DropdownDelegate(new AutoCompleteTextView(context) {
            @Override public boolean isPopupShowing() { return showing[0]; }
        });
        new TaskDispatcher(delegate, 5).run();
        assertTrue(delegate.endIconChecked && delegate.popupShowing);
        showing[0] = false;
        new TaskDispatcher(delegate, 5).run();
        assertFalse(delegate.endIconChecked || delegate.popupShowing);
    }

    @Test
    public void lifecycleDispatchesPauseAndStopOnlyWhenTheCountersAreZero() {
        // A new owner gets ON_PAUSE and then ON_STOP, in that order, and owner.c and owner.d both
        // end true.
        C_2 owner = new C_2();
        new TaskDispatcher(owner, 11).run();
        assertEquals(Arrays.asList(l.ON_PAUSE, l.ON_STOP), owner.f.events);
        assertTrue(owner.c && owner.d);

        // A nonzero b blocks both events; once c is set by hand only ON_STOP is sent, and a
        // nonzero a then blocks that too.
        C_2 resumed = new C_2();
        resumed.b = 1;
        new TaskDispatcher(resumed, 11).run();
        assertTrue(resumed.f.events.isEmpty());
        resumed.c = true;
        new TaskDispatcher(resumed, 11).run();
        assertEquals(Arrays.asList(l.ON_STOP), resumed.f.events);
        resumed.a = 1;
        resumed.f.events.clear();
        new TaskDispatcher(resumed, 11).run();
        assertTrue(resumed.f.events.isEmpty());
    }

    @Test
    public void keysAreWrittenOnlyWhenMarked() throws Exception {
        // Built with its second and fourth arguments false, the store has type 15 clear
        // pendingWrite but write no keys file.
        MetadataWriter writer = new MetadataWriter(folder.getRoot());
        KeyValueStore unchanged = new KeyValueStore(new KeyValueMap(Collections.singletonMap("k", "v")), false, new ObjectHolder(writer, null, "s1"), false);
        unchanged.pendingWrite.set("pending");
        new TaskDispatcher(unchanged, 15).run();
        assertNull(unchanged.pendingWrite.get());
        assertFalse(writer.keysFile("s1", false).exists());

        // With both flags true, the run writes the map as JSON to the keys file looked up with
        // true, and clears the entries' mark.
        KeyValueStore changed = new KeyValueStore(new KeyValueMap(Collections.singletonMap("k", "v")), true, new ObjectHolder(writer, null, "s1"), true);
        new TaskDispatcher(changed, 15).run();
        assertFalse(changed.entries.isMarked());
        assertEquals("{\"k\":\"v\"}", new String(Files.readAllBytes(writer.keysFile("s1", true).toPath()), "UTF-8"));
    }

    /**
     * Keeps the last result of each LoaderCallback method so a test can tell which path the load
     * took; both stay null if no callback ran.
     */
    private final class Recorder extends LoaderCallback {
        EmojiMetadata loaded;
        Throwable failed;

        @Override public void onLoaded(EmojiMetadata metadata) { loaded = metadata; }
        @Override public void onFailed(Throwable throwable) { failed = throwable; }
    }

    @Test
    public void emojiMetadataLoadReportsOnceThenDropsTheCallback() throws Exception {
        // With no Uri and no callback, the load must finish without throwing, and there is nothing
        // to record.
        new TaskDispatcher(new r_2(context, null, null), 10).run();

        Recorder notFetched = new Recorder();
        // A null Uri gives the fetch-failed message with status 1, and the loader's h field is
        // null afterwards, so the callback is reported to once and then dropped.
        r_2 loader = new r_2(context, null, notFetched);
        new TaskDispatcher(loader, 10).run();
        assertEquals("fetchFonts result is not OK. (1)", notFetched.failed.getMessage());
        assertNull(loader.h);

        // An OpenType file with one table, 'meta', holding four bytes.
        File font = folder.newFile("emoji.ttf");
        // 32 bytes: a 12-byte header (the version, one table, then three search fields), one
        // 16-byte table record (the tag, checksum 0, offset 28, length 4), and the 4 payload bytes
        // at offset 28.
        ByteBuffer bytes = ByteBuffer.allocate(32);
        bytes.putInt(0x00010000).putShort((short) 1).putShort((short) 16).putShort((short) 0).putShort((short) 0);
        bytes.putInt(0x6D657461).putInt(0).putInt(28).putInt(4).putInt(0x01020304);
        Files.write(font.toPath(), bytes.array());
        Recorder fetched = new Recorder();
        new TaskDispatcher(new r_2(context, Uri.fromFile(font), fetched), 10).run();
        assertNull(fetched.failed);
        // The loaded buffer begins at the table's payload, so its first int is the value written
        // at offset 28.
        assertEquals(0x01020304, fetched.loaded.metadata.getInt(0));

        Recorder missing = new Recorder();
        // A Uri to a file that does not exist reports the open failure, not the fetch failure.
        new TaskDispatcher(new r_2(context, Uri.fromFile(new File(folder.getRoot(), "none.ttf")), missing), 10).run();
        assertEquals("Unable to open file.", missing.failed.getMessage());
    }
}
