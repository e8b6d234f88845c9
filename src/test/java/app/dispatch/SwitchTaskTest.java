/*
 * Runs SwitchTask kinds under Robolectric so Android's SQLite, Base64 and Log work in a JVM test.
 * Kind 3 runs as a database query and kind 0 as a payload transform, a settings failure logger and
 * a refused get. Several kinds run as factories over a restricted AdapterUpdater, and kinds 16 and
 * 2 as provider consumers.
 */
package app.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.firestore.FirestoreRegistrar;
import com.google.firebase.sessions.FirebaseSessionsRegistrar;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import F0.j_2;

@RunWith(RobolectricTestRunner.class)
public class SwitchTaskTest {

    @Test
    public void contextsQueryReturnsEachContextWithEventsOnceAndDecodesExtras() {
        // create(null) opens an in-memory database that lives only for this test.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT, priority INTEGER, extras TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER)");
        db.execSQL("INSERT INTO transport_contexts VALUES (1, 'cct', 1, ?)", new Object[] {Base64.encodeToString("extra".getBytes(StandardCharsets.UTF_8), 0)});
        db.execSQL("INSERT INTO transport_contexts VALUES (2, 'log', 2, NULL)");
        db.execSQL("INSERT INTO transport_contexts VALUES (3, 'idle', 0, NULL)");
        // Context 1 gets two events, context 2 one and context 3 none, so the query should name 1
        // and 2, each once.
        db.execSQL("INSERT INTO events (context_id) VALUES (1), (1), (2)");

        List<j_2> contexts = new ArrayList<>((List<j_2>) new SwitchTask(3).apply(db));
        // Sorted by name, so the assertions do not depend on the query's order.
        contexts.sort(Comparator.comparing(context -> context.backendName));

        assertEquals(2, contexts.size());
        assertEquals("cct", contexts.get(0).backendName);
        assertEquals(1, contexts.get(0).priority.value);
        // Extras stored as Base64 text come back decoded to the raw bytes; a NULL column stays
        // null.
        assertArrayEquals("extra".getBytes(StandardCharsets.UTF_8), contexts.get(0).extras);
        assertEquals("log", contexts.get(1).backendName);
        assertEquals(2, contexts.get(1).priority.value);
        assertNull(contexts.get(1).extras);
    }

    public static final class Payload extends q2.O0_2 {
        public final String sessionId = "s-1";
    }

    @Test
    public void defaultTransformGivesTheUtf8JsonOfThePayload() {
        byte[] bytes = (byte[]) new SwitchTask(0).apply(new Payload());
        // The public field becomes the single JSON key, encoded as UTF-8.
        assertEquals("{\"sessionId\":\"s-1\"}", new String(bytes, StandardCharsets.UTF_8));
    }

    @Test
    public void factoriesPickTheComponentByKind() {
        // Every lookup but f gives null. f wraps its argument in a set, so first.a shows which
        // qualified type passed through the restricted container.
        h2.c_2 delegate = new h2.c_2() {
            @Override public Object a(Class cls) { return null; }
            @Override public I2.b b(h2.q_2 qualified) { return null; }
            @Override public I2.b c(Class cls) { return null; }
            @Override public Object d(h2.q_2 qualified) { return null; }
            @Override public h2.o_2 e(h2.q_2 qualified) { return null; }
            @Override public Set f(h2.q_2 qualified) { return Set.of(qualified); }
            @Override public h2.o_2 g(Class cls) { return null; }
        };
        // Declares Q2.a_2 with multiplicity 2, as Double was declared for its set lookup above, so
        // the set lookup is allowed.
        h2.b component = new h2.b(Set.of(new h2.i_2(h2.q_2.a(Q2.a_2.class), 2, 0)), Set.of());
        AdapterUpdater container = new AdapterUpdater(component, delegate);

        Q2.b first = (Q2.b) new SwitchTask(4).i(container);
        Q2.b second = (Q2.b) new SwitchTask(4).i(container);
        assertEquals(Set.of(h2.q_2.a(Q2.a_2.class)), first.a);
        // The registry is created once and shared.
        assertSame(first.b, second.b);
        assertSame(Q2.c_2.c, first.b);

        assertSame(container, ((FirestoreRegistrar) new SwitchTask(1).i(container)).container);
        // Kinds 9 and 10 build the same registrar type, with component 2 and 1.
        assertEquals(2, ((FirebaseSessionsRegistrar) new SwitchTask(9).i(container)).component);
        assertEquals(1, ((FirebaseSessionsRegistrar) new SwitchTask(10).i(container)).component);
        // Kinds 17 to 19 return the objects held by ExecutorsRegistrar's a, c and b_2 fields.
        assertSame(ExecutorsRegistrar.a.get(), new SwitchTask(17).i(container));
        assertSame(ExecutorsRegistrar.c.get(), new SwitchTask(18).i(container));
        assertSame(ExecutorsRegistrar.b_2.get(), new SwitchTask(19).i(container));
        assertSame(i2.j_2.INSTANCE, new SwitchTask(5).i(container));
    }

    @Test
    public void callbacksLogRefuseOrIgnore() {
        Exception failure = new Exception("offline");
        new SwitchTask(0).onFailure(failure);
        // ShadowLog keeps the entry, so the tag, the error level, the message and the original
        // throwable can all be checked.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("Error fetching settings.", item.msg);
        assertSame(failure, item.throwable);

        // get on kind 0 throws IllegalStateException instead of returning.
        assertThrows(IllegalStateException.class, () -> new SwitchTask(0).get());

        int[] asked = {0};
        I2.b provider = () -> ++asked[0];
        new SwitchTask(16).c(provider);
        // Kind 16 takes the provider without calling it.
        assertEquals(0, asked[0]);
        assertThrows(ClassCastException.class, () -> new SwitchTask(2).c(provider));
        // Kind 2 calls the provider once, then the cast of its Integer answer fails, as asked[0]
        // of 1 shows.
        assertEquals(1, asked[0]);
    }
}
