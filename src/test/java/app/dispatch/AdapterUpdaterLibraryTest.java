/*
 * Drives AdapterUpdater in several kinds, told apart by constructor. The callback kind records
 * update ops and their dispatch as strings on the x_2 callback and the view. The
 * component-and-container kind forwards or refuses lookups, the five-value kinds build objects
 * through get() or i(), and the six-argument kind sends an event. Every check goes through
 * recorded calls, returned objects or thrown exceptions.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuthRegistrar;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.junit.Test;

import h2.q_2;
import v0.a_2;
import v0.x_2;

/** The library kinds of AdapterUpdater: RecyclerView update ops (8), the restricted component container (7), factories and the transport send. */
public class AdapterUpdaterLibraryTest {
    private final RecyclerView view = new RecyclerView();
    private final x_2 callback = new x_2(view);
    /**
     * JUnit builds a new test instance per method, so view, callback and updater start empty in
     * every test.
     */
    private final AdapterUpdater updater = new AdapterUpdater(callback);

    @Test
    public void postponedOpsMapPositionsAsTheCommentsSay() {
        // Op 1 at 5 with count 3 reaches the callback as insert 5 3. Mapped back, 10 drops by
        // three to 7, while 4 lies before the insert and is kept.
        updater.addUpdate(updater.obtainUpdateOp(1, 5, 3));
        assertEquals(7, updater.updatePosition(10, 4));
        assertEquals(4, updater.updatePosition(4, 4));
        // 7 is the last of the three positions inserted from 5 and counts as pending; 8 lies past
        // them.
        assertTrue(updater.hasPendingPosition(7));
        assertFalse(updater.hasPendingPosition(8));

        AdapterUpdater removes = new AdapterUpdater(new x_2(view));
        // A removal of two at 3 covers 3 and 4, so 4 maps to -1, and 6 shifts down by two to 4.
        removes.addUpdate(removes.obtainUpdateOp(2, 3, 2));
        assertEquals(-1, removes.findPositionOffset(4, 0));
        assertEquals(4, removes.findPositionOffset(6, 0));
        // callback saw only the insert. The removal went through the second updater's own callback
        // and shows on the shared view as 3 2 false.
        assertEquals(Arrays.asList("insert 5 3"), callback.calls);
        assertEquals(Arrays.asList("3 2 false"), view.removals);
        assertTrue(view.m0);
    }

    @Test
    public void aMoveEmptiedByAShiftIsDroppedAndReused() {
        // Op 8 moves the item at 3 to 4.
        a_2 move = updater.obtainUpdateOp(8, 3, 4);
        updater.addUpdate(move);
        // Inside a forward move the position steps up, and a removal pulls the target onto the source.
        assertEquals(5, updater.updatePosition(4, 2));
        // 9 lies beyond both ends of the move and comes back unchanged.
        assertEquals(9, updater.findPositionOffset(9, 0));
        // Getting back the very same object shows the emptied move returned to the pool instead of
        // staying pending.
        assertSame(move, updater.obtainUpdateOp(1, 0, 1));
    }

    @Test
    public void layoutDispatchSendsEveryOpAndEmptiesBothLists() {
        updater.addUpdate(updater.obtainUpdateOp(1, 0, 1));
        // Ops added straight to secondary skip addUpdate, so none of them reaches the callback
        // before the dispatch.
        ArrayList pending = (ArrayList) updater.secondary;
        pending.add(updater.obtainUpdateOp(2, 4, 2));
        pending.add(updater.obtainUpdateOp(4, 1, 1));
        pending.add(updater.obtainUpdateOp(8, 2, 6));
        assertTrue(updater.hasUpdates());

        updater.dispatchLayoutUpdates();

        // Dispatch runs in list order: the insert first, then the three added ops. Each op gives a
        // dispatch entry; a change also gives change 1 1 and a move also gives move 2 6. The
        // removal goes to the view as 4 2 true instead.
        assertEquals(Arrays.asList("insert 0 1", "dispatch 1", "dispatch 2", "dispatch 4", "change 1 1", "dispatch 8", "move 2 6"), callback.calls);
        assertEquals(Arrays.asList("4 2 true"), view.removals);
        assertEquals(2, view.j0.c);
        // Both lists are empty afterwards, so 3 maps to itself.
        assertFalse(updater.hasUpdates());
        assertEquals(3, updater.findPositionOffset(3, 0));
    }

    @Test
    public void preLayoutDispatchKeepsContiguousRunsTogether() {
        // Each call hands one op over whole: the change of two at 2 gives a single change 2 2, and
        // the removal of two at 3 a single 3 2 true.
        updater.dispatchPreLayoutUpdate(updater.obtainUpdateOp(4, 2, 2));
        updater.dispatchPreLayoutUpdate(updater.obtainUpdateOp(2, 3, 2));
        assertEquals(Arrays.asList("dispatch 4", "change 2 2", "dispatch 2"), callback.calls);
        assertEquals(Arrays.asList("3 2 true"), view.removals);
        assertEquals(2, view.j0.c);
    }

    @Test
    public void unknownOrMisplacedOpsAreRefused() {
        // addUpdate does not accept op 3, pre-layout dispatch rejects an insert and first-pass
        // dispatch rejects a move; each throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> updater.addUpdate(updater.obtainUpdateOp(3, 0, 1)));
        assertThrows(IllegalArgumentException.class, () -> updater.dispatchPreLayoutUpdate(updater.obtainUpdateOp(1, 0, 1)));
        assertThrows(IllegalArgumentException.class, () -> updater.dispatchFirstPassUpdate(updater.obtainUpdateOp(8, 0, 1), 0));
    }

    /**
     * Answers each lookup with a value the tests can recognise: a string naming the class for
     * direct lookups, otherwise the same provider, deferred or set object, so assertSame shows
     * which lookup was forwarded.
     */
    private static final class Container implements h2.c_2 {
        final I2.b provider = () -> "provided";
        final h2.o_2 deferred = new h2.o_2() { };
        final Set set = Set.of("member");

        @Override public Object a(Class cls) {
            // Asked for E2.a_2, it returns a new h2.r_2 instance instead of a string.
            return cls == E2.a_2.class ? new h2.r_2() : "direct " + cls.getSimpleName();
        }
        @Override public I2.b b(q_2 qualified) { return provider; }
        @Override public I2.b c(Class cls) { return provider; }
        @Override public Object d(q_2 qualified) { return "direct " + qualified; }
        @Override public h2.o_2 e(q_2 qualified) { return deferred; }
        @Override public Set f(q_2 qualified) { return set; }
        @Override public h2.o_2 g(Class cls) { return deferred; }
    }

    /**
     * Wraps type with q_2.a and passes multiplicity and injection through unchanged.
     */
    private static h2.i_2 dependency(Class type, int multiplicity, int injection) {
        return new h2.i_2(q_2.a(type), multiplicity, injection);
    }

    @Test
    public void restrictedContainerRefusesUndeclaredDependencies() {
        Container container = new Container();
        // The number pairs decide how each type may be asked for: String (1, 0) through a, Integer
        // (1, 1) through c, Long (1, 2) through g, and Double (2, 0) as a set.
        h2.b component = new h2.b(Set.of(dependency(String.class, 1, 0), dependency(Integer.class, 1, 1),
                dependency(Long.class, 1, 2), dependency(Double.class, 2, 0)), Set.of(String.class));
        AdapterUpdater restricted = new AdapterUpdater(component, container);

        assertEquals("direct String", restricted.a(String.class));
        assertSame(container.provider, restricted.c(Integer.class));
        assertSame(container.deferred, restricted.g(Long.class));
        assertSame(container.set, restricted.getSetOfType(Double.class));
        // Published events make the publisher a direct dependency, handed out as a new restricted one.
        assertTrue(restricted.a(E2.a_2.class) instanceof h2.r_2);

        // Each wrong kind of lookup throws a3.d with a message naming the type, wrapped as
        // Provider, Deferred or Set to match the lookup.
        a3.d refused = assertThrows(a3.d.class, () -> restricted.a(Integer.class));
        assertEquals("Attempting to request an undeclared dependency class java.lang.Integer.", refused.getMessage());
        refused = assertThrows(a3.d.class, () -> restricted.c(String.class));
        assertEquals("Attempting to request an undeclared dependency Provider<java.lang.String>.", refused.getMessage());
        refused = assertThrows(a3.d.class, () -> restricted.e(q_2.a(Integer.class)));
        assertEquals("Attempting to request an undeclared dependency Deferred<java.lang.Integer>.", refused.getMessage());
        refused = assertThrows(a3.d.class, () -> restricted.f(q_2.a(String.class)));
        assertEquals("Attempting to request an undeclared dependency Set<java.lang.String>.", refused.getMessage());
    }

    /**
     * Returns a lambda whose get gives value every time.
     */
    private static Z2.a_2 provider(Object value) {
        return () -> value;
    }

    @Test
    public void factoriesBuildTheirComponentsFromTheFiveFields() {
        Executor executor = Runnable::run;
        G0.f_2 backends = new G0.f_2() { };
        L0.d workScheduler = new L0.d() { };
        M0.d store = (context, event) -> { };
        N0.c_2 guard = new N0.c_2() { };
        // Kind 1 builds from the five providers. The executor, work scheduler and guard reach
        // fields of the result, while backends and store are not checked.
        K0.c_2 scheduler = (K0.c_2) new AdapterUpdater(provider(executor), provider(backends), provider(workScheduler), provider(store), provider(guard), 1).get();
        assertSame(executor, scheduler.b);
        assertSame(workScheduler, scheduler.workScheduler);
        assertSame(guard, scheduler.guard);

        Z1.f_2 app = new Z1.f_2();
        c3.i_2 context = new c3.i_2();
        // Kind 2 mixes V2.c_2 holders with plain providers; app and context come through
        // unchanged.
        S2.U_2 sessions = (S2.U_2) new AdapterUpdater(new V2.c_2(app), new V2.c_2(new J2.e_2()), provider(new W2.j_2()), provider(new S2.l()), new V2.c_2(context), 2).get();
        assertSame(app, sessions.app);
        assertSame(context, sessions.context);

        // A plain provider is wrapped so it is asked once; one that is already lazy is kept.
        int[] asked = {0};
        Z2.a_2 plain = () -> ++asked[0];
        W2.e_2 settings = (W2.e_2) new AdapterUpdater(new V2.c_2(context), new V2.c_2(new J2.e_2()), provider(new S2.b()), provider(new W2.g_2()), plain, 3).get();
        assertNotSame(plain, settings.lazy);
        // Both gets give 1: plain ran once and its answer was kept, since a second call would give
        // 2.
        assertEquals(1, settings.lazy.get());
        assertEquals(1, settings.lazy.get());
        // Lazy implements both interfaces, and the result keeps it exactly as passed.
        class Lazy implements Z2.a_2, U2.a_2 {
            @Override public Object get() { return "lazy"; }
        }
        Lazy lazy = new Lazy();
        settings = (W2.e_2) new AdapterUpdater(new V2.c_2(context), new V2.c_2(new J2.e_2()), provider(new S2.b()), provider(new W2.g_2()), lazy, 3).get();
        assertSame(lazy, settings.lazy);

        q_2 first = q_2.a(String.class);
        // Kind 0 is built from five q_2 values and turned into its object by i, which receives the
        // container.
        FirebaseAuthRegistrar auth = (FirebaseAuthRegistrar) new AdapterUpdater(first, q_2.a(Integer.class), q_2.a(Long.class), q_2.a(Double.class), q_2.a(Float.class), 0).i(updater);
        assertSame(first, auth.executors[0]);
        assertSame(updater, auth.container);
    }

    @Test
    public void submitRequestSchedulesTheTransformedEventWithTheEventPriority() {
        List<Object[]> stored = new ArrayList<>();
        // The store lambda records each context and event pair. Runnable::run runs the work on the
        // calling thread, so storing is done before submitRequest returns and the checks can
        // follow at once.
        K0.c_2 scheduler = new K0.c_2(Runnable::run, null, null, (context, event) -> stored.add(new Object[] {context, event}), null);
        // The two clock lambdas give the fixed times 1000 and 20, which come back as the event and
        // uptime millis.
        F0.v_2 runtime = new F0.v_2(() -> 1000L, () -> 20L, scheduler);
        C0.b encoding = new C0.b("json");
        C0.d transformer = value -> ((String) value).getBytes(StandardCharsets.UTF_8);
        F0.j_2 context = new F0.j_2("cct", null, P0.a_2.b(0));
        List<Exception> outcomes = new ArrayList<>();

        new AdapterUpdater(context, "crash", encoding, transformer, runtime, 6).submitRequest(new C0.a_2("hello", P0.a_2.b(2)), outcomes::add);

        assertEquals(1, stored.size());
        F0.j_2 sentContext = (F0.j_2) stored.get(0)[0];
        F0.i_2 event = (F0.i_2) stored.get(0)[1];
        assertEquals("cct", sentContext.backendName);
        // The event's priority 2 replaces the context's 0, while the backend name is kept.
        assertEquals(2, sentContext.priority.value);
        assertEquals("crash", event.name);
        assertNull(event.code);
        assertSame(encoding, event.payload.encoding);
        assertEquals("hello", new String(event.payload.bytes, StandardCharsets.UTF_8));
        assertEquals(1000L, event.eventMillis);
        assertEquals(20L, event.uptimeMillis);
        assertTrue(event.metadata.isEmpty());
        // The outcome callback got exactly one null exception, meaning no failure.
        assertEquals(Arrays.asList((Exception) null), outcomes);

        AdapterUpdater noTransformer = new AdapterUpdater(context, "crash", encoding, null, runtime, 6);
        // Without a transformer the call throws before storing anything, so stored still holds one
        // entry.
        NullPointerException missing = assertThrows(NullPointerException.class, () -> noTransformer.submitRequest(new C0.a_2("x", P0.a_2.b(0)), outcomes::add));
        assertEquals("Null transformer", missing.getMessage());
        assertEquals(1, stored.size());
    }
}
