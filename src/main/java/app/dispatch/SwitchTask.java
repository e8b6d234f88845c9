/*
 * Groups small callbacks behind one class, with the behaviour picked by kind. In apply(), kind 3
 * reads the distinct transport contexts that still have events from a SQLite database and builds
 * an object for each, while other kinds serialize a payload to UTF-8 bytes. In i(), components are
 * built from a container through the Firebase registrars, shared executors, or a lazily created
 * registry. get() always throws, a(Exception) does nothing, and onFailure logs settings errors.
 */
package app.dispatch;

import F0.j_2;
import R1.z_2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.firestore.FirestoreRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.sessions.FirebaseSessionsRegistrar;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import q2.O0_2;

public final class SwitchTask implements C0.f_2, h2.d, M0.f_2, z_2, U1.g_2, I2.a_2, OnFailureListener, C0.d {
    // Selects which of the merged behaviours this instance performs.
    public final int kind;

    public SwitchTask(int kind) {
        this.kind = kind;
    }

    private final void discardProvider(I2.b provider) {
    }

    @Override
    public void a(Exception exc) {
    }

    @Override
    public Object apply(Object obj) {
        switch (this.kind) {
            case 3:
                // The join with events limits the result to contexts that at least one event
                // refers to, and DISTINCT lists each such context once.
                Cursor cursorRawQuery = ((SQLiteDatabase) obj).rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
                try {
                    ArrayList arrayList = new ArrayList();
                    while (cursorRawQuery.moveToNext()) {
                        B.c_2 builder = j_2.a();
                        builder.G(cursorRawQuery.getString(1));
                        // Column 2 holds the priority as an int, which P0.a_2.b converts before it
                        // is stored on the builder.
                        builder.d_2 = P0.a_2.b(cursorRawQuery.getInt(2));
                        String string = cursorRawQuery.getString(3);
                        // A null extras column stays null; otherwise it is Base64-decoded with
                        // flag 0, the default decoding.
                        builder.c = string == null ? null : Base64.decode(string, 0);
                        arrayList.add(builder.m());
                    }
                    return arrayList;
                } finally {
                    // The cursor is closed in finally, so it is released even when building a row
                    // throws.
                    cursorRawQuery.close();
                }
            default:
                O0_2 payload = (O0_2) obj;
                // Calling getClass throws NullPointerException if that static field is still null,
                // before any serialization is attempted.
                u2.a_2.b.getClass();
                return r2.a_2.a.l(payload).getBytes(Charset.forName("UTF-8"));
        }
    }

    @Override
    public Object get() {
        throw new IllegalStateException();
    }

    @Override
    public Object i(AdapterUpdater container) {
        switch (this.kind) {
            case 1:
                return FirestoreRegistrar.a(container);
            case 2:
                return FirebaseInstallationsRegistrar.a(container);
            case 4:
                Set set = container.getSetOfType(Q2.a_2.class);
                // Lazily creates the shared registry under a class lock.
                Q2.c_2 registry = Q2.c_2.c;
                if (registry == null) {
                    synchronized (Q2.c_2.class) {
                        registry = Q2.c_2.c;
                        if (registry == null) {
                            registry = new Q2.c_2(0);
                            Q2.c_2.c = registry;
                        }
                    }
                }
                return new Q2.b(set, registry);
            case 9:
                return FirebaseSessionsRegistrar.b(container);
            case 10:
                return FirebaseSessionsRegistrar.a(container);
            case 17:
                // Kinds 17, 18 and 19 each return the executor held by a different registrar
                // supplier.
                return (ScheduledExecutorService) ExecutorsRegistrar.a.get();
            case 18:
                return (ScheduledExecutorService) ExecutorsRegistrar.c.get();
            case 19:
                return (ScheduledExecutorService) ExecutorsRegistrar.b_2.get();
            default:
                // Only reads the registrar's field; the value itself is not used.
                h2.m_2 executor = ExecutorsRegistrar.a;
                return i2.j_2.INSTANCE;
        }
    }

    @Override
    public void c(I2.b bVar) {
        switch (this.kind) {
            // Kind 16 ignores the provider; every other kind fetches its value, throws
            // NullPointerException if that value is null, and otherwise always throws
            // ClassCastException.
            case 16:
                return;
            default:
                bVar.get().getClass();
                throw new ClassCastException();
        }
    }

    @Override
    public void onFailure(Exception exc) {
        Log.e("FirebaseCrashlytics", "Error fetching settings.", exc);
    }
}
