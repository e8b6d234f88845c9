/*
 * Bundles several unrelated behaviours in one class, picked by the kind given to the constructor,
 * with the five untyped fields reused differently for each kind. Kind 7 lets a component reach
 * only the dependencies it declared, and hands each permitted request to the container kept in
 * owner. In get(), kinds 1, 2 and the default build an object from five providers, while i()
 * passes the five fields to a registrar lambda. Kind 8 queues adapter update ops, maps positions
 * through postponed ops, splits removes and updates for pre-layout, and recycles ops through
 * primary. Kinds 4 and 5 write message headers into a buffer of byte cells.
 */
package app.dispatch;

import F0.h_2;
import F0.i_2;
import F0.j_2;
import F0.n;
import F0.v_2;
import S2.U_2;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuthRegistrar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import values.ByteValue;
import values.ByteUtils;
import values.IntValue;
import values.ArrayRange;
import v0.x_2;

public final class AdapterUpdater implements H0.b, V2.b, h2.d, h2.c_2 {
    // Selects which of the merged behaviours this instance performs.
    public final int kind;
    /**
     * Which object sits in each of these five fields depends on kind, so every method casts them
     * to the types its own kind stores there; calling a method meant for another kind fails with
     * ClassCastException.
     */
    public Object owner;
    public Object dispatcher;
    public Object updates;
    public Object secondary;
    public Object primary;

    /**
     * Leaves all five fields null, so the caller must fill them before any method of the chosen
     * kind runs.
     */
    public AdapterUpdater(int kind) {
        this.kind = kind;
    }

    @Override
    public Object a(Class cls) {
        // Rejects any class missing from primary, the set of direct dependencies built by the kind
        // 7 constructor, which also holds E2.a_2.class when the component's g collection is
        // non-empty.
        h2.q_2 qualified = h2.q_2.a(cls);
        if (!((Set) this.primary).contains(qualified)) {
            throw new a3.d("Attempting to request an undeclared dependency " + cls + ".");
        }
        Object dependency = ((h2.c_2) this.owner).a(cls);
        if (!cls.equals(E2.a_2.class)) {
            return dependency;
        }
        // The cast only checks the type; a new publisher is handed out instead.
        E2.a_2 publisher = (E2.a_2) dependency;
        return new h2.r_2();
    }

    @Override
    public I2.b c(Class cls) {
        return b(h2.q_2.a(cls));
    }

    @Override
    public Object d(h2.q_2 qualified) {
        if (!((Set) this.primary).contains(qualified)) {
            throw new a3.d("Attempting to request an undeclared dependency " + qualified + ".");
        }
        return ((h2.c_2) this.owner).d(qualified);
    }

    @Override
    public h2.o_2 g(Class cls) {
        return e(h2.q_2.a(cls));
    }

    @Override
    public I2.b b(h2.q_2 qualified) {
        // secondary holds the keys the kind 7 constructor put in its second set: dependencies
        // whose c is neither 0 nor 2 and whose b is not 2.
        if (!((Set) this.secondary).contains(qualified)) {
            throw new a3.d("Attempting to request an undeclared dependency Provider<" + qualified + ">.");
        }
        return ((h2.c_2) this.owner).b(qualified);
    }

    @Override
    public h2.o_2 e(h2.q_2 qualified) {
        // updates holds the keys of dependencies whose c equals 2.
        if (!((Set) this.updates).contains(qualified)) {
            throw new a3.d("Attempting to request an undeclared dependency Deferred<" + qualified + ">.");
        }
        return ((h2.c_2) this.owner).e(qualified);
    }

    @Override
    public Set f(h2.q_2 qualified) {
        // dispatcher holds the keys of dependencies whose c is 0 and whose b is 2.
        if (!((Set) this.dispatcher).contains(qualified)) {
            throw new a3.d("Attempting to request an undeclared dependency Set<" + qualified + ">.");
        }
        return ((h2.c_2) this.owner).f(qualified);
    }

    @Override
    public Object get() {
        // Each case reads its five sources in a fixed order, calling get() on Z2.a_2 providers and
        // reading field a of V2.c_2 holders, then passes them to a constructor.
        switch (this.kind) {
            case 1: {
                Executor executor = (Executor) ((Z2.a_2) this.primary).get();
                G0.f_2 backends = (G0.f_2) ((Z2.a_2) this.secondary).get();
                L0.d workScheduler = (L0.d) ((Z2.a_2) this.updates).get();
                M0.d eventStore = (M0.d) ((Z2.a_2) this.dispatcher).get();
                N0.c_2 guard = (N0.c_2) ((Z2.a_2) this.owner).get();
                return new K0.c_2(executor, backends, workScheduler, eventStore, guard);
            }
            case 2: {
                Z1.f_2 app = (Z1.f_2) ((V2.c_2) this.primary).a;
                J2.e_2 installations = (J2.e_2) ((V2.c_2) this.secondary).a;
                W2.j_2 store = (W2.j_2) ((Z2.a_2) this.updates).get();
                S2.l listener = (S2.l) ((Z2.a_2) this.dispatcher).get();
                c3.i_2 context = (c3.i_2) ((V2.c_2) this.owner).a;
                return new U_2(app, installations, store, listener, context);
            }
            default: {
                c3.i_2 context = (c3.i_2) ((V2.c_2) this.primary).a;
                J2.e_2 installations = (J2.e_2) ((V2.c_2) this.secondary).a;
                S2.b config = (S2.b) ((Z2.a_2) this.updates).get();
                W2.g_2 cache = (W2.g_2) ((Z2.a_2) this.dispatcher).get();
                Z2.a_2 provider = (Z2.a_2) this.owner;
                // Ensures the last argument is a U2.a_2, by passing the provider through when it
                // already is one and wrapping it in V2.a_2 otherwise.
                U2.a_2 lazyProvider = provider instanceof U2.a_2 ? (U2.a_2) provider : new V2.a_2(provider);
                return new W2.e_2(context, installations, config, cache, lazyProvider);
            }
        }
    }

    @Override
    public Object i(AdapterUpdater container) {
        // Passes the five fields, read as qualified keys in the order primary, secondary, updates,
        // dispatcher, owner, together with the requesting container.
        return FirebaseAuthRegistrar._lambda$getComponents$0((h2.q_2) this.primary, (h2.q_2) this.secondary, (h2.q_2) this.updates, (h2.q_2) this.dispatcher, (h2.q_2) this.owner, container);
    }

    public Set getSetOfType(Class cls) {
        // Goes through f, so the class must be declared as a set dependency.
        return f(h2.q_2.a(cls));
    }

    /**
     * Walks the postponed ops from newest to oldest and maps the position back to where it was
     * before each op, while shifting each op for the new insertion (opType 1) or removal (opType
     * 2). For example, a postponed add at 2 of 3 items turns position 6 into 3; a postponed add at
     * 5 with position 3 and opType 2 is moved to start at 4.
     */
    public int updatePosition(int position, int opType) {
        ArrayList postponed = (ArrayList) this.updates;
        for (int index = postponed.size() - 1; index >= 0; index--) {
            v0.a_2 op = (v0.a_2) postponed.get(index);
            int cmd = op.a;
            // A move spans start..end; inside that span the position is pushed one step toward the
            // moved-from end, and the op's far endpoint grows or shrinks by one.
            if (cmd == 8) {
                int from = op.b;
                int to = op.c;
                int start;
                int end;
                if (from < to) {
                    start = from;
                    end = to;
                } else {
                    end = from;
                    start = to;
                }
                if (position >= start && position <= end) {
                    if (start == from) {
                        if (opType == 1) {
                            op.c = to + 1;
                        } else if (opType == 2) {
                            op.c = to - 1;
                        }
                        position++;
                    } else {
                        if (opType == 1) {
                            op.b = from + 1;
                        } else if (opType == 2) {
                            op.b = from - 1;
                        }
                        position--;
                    }
                } else if (position < from) {
                    if (opType == 1) {
                        op.b = from + 1;
                        op.c = to + 1;
                    } else if (opType == 2) {
                        op.b = from - 1;
                        op.c = to - 1;
                    }
                }
            } else {
                int positionStart = op.b;
                // An add or remove at or before the position is undone, subtracting added items or
                // adding back removed ones; an op after it only has its start shifted.
                if (positionStart <= position) {
                    if (cmd == 1) {
                        position -= op.c;
                    } else if (cmd == 2) {
                        position += op.c;
                    }
                } else if (opType == 1) {
                    op.b = positionStart + 1;
                } else if (opType == 2) {
                    op.b = positionStart - 1;
                }
            }
        }
        // A second pass drops ops that the shifting above has emptied: moves whose target equals
        // their source or went negative, and adds or removes whose count reached 0 or less. Each
        // dropped op goes back to primary.
        for (int index = postponed.size() - 1; index >= 0; index--) {
            v0.a_2 op = (v0.a_2) postponed.get(index);
            R.b pool = (R.b) this.primary;
            if (op.a == 8) {
                int itemCount = op.c;
                if (itemCount == op.b || itemCount < 0) {
                    postponed.remove(index);
                    pool.c(op);
                }
            } else if (op.c <= 0) {
                postponed.remove(index);
                pool.c(op);
            }
        }
        return position;
    }

    /**
     * Checks postponed moves and adds only. It maps each move's target, and each position an add
     * inserts, forward through the later ops, and returns true if any of them lands on the given
     * position.
     */
    public boolean hasPendingPosition(int position) {
        ArrayList postponed = (ArrayList) this.updates;
        int size = postponed.size();
        for (int index = 0; index < size; index++) {
            v0.a_2 op = (v0.a_2) postponed.get(index);
            int cmd = op.a;
            if (cmd == 8) {
                if (findPositionOffset(op.c, index + 1) == position) {
                    return true;
                }
            } else if (cmd == 1) {
                int current = op.b;
                int end = op.c + current;
                while (current < end) {
                    if (findPositionOffset(current, index + 1) == position) {
                        return true;
                    }
                    current++;
                }
            }
        }
        return false;
    }

    /**
     * Maps a position forward through the postponed ops from firstIndex onward, and returns -1
     * when a later remove deletes it. For example, position 5 after a remove at 3 of 2 becomes 3,
     * position 4 gives -1, and an add at 3 of 2 turns 5 into 7.
     */
    public int findPositionOffset(int position, int firstIndex) {
        ArrayList postponed = (ArrayList) this.updates;
        int size = postponed.size();
        for (int index = firstIndex; index < size; index++) {
            v0.a_2 op = (v0.a_2) postponed.get(index);
            int cmd = op.a;
            if (cmd == 8) {
                // A move carries its own item straight to the target; any other item shifts down
                // if the source was before it, then up if the target is at or before its new
                // index.
                int from = op.b;
                if (from == position) {
                    position = op.c;
                } else {
                    if (from < position) {
                        position--;
                    }
                    if (op.c <= position) {
                        position++;
                    }
                }
            } else {
                int positionStart = op.b;
                if (positionStart <= position) {
                    if (cmd == 2) {
                        int itemCount = op.c;
                        if (position < positionStart + itemCount) {
                            return -1;
                        }
                        position -= itemCount;
                    } else if (cmd == 1) {
                        position += op.c;
                    }
                }
            }
        }
        return position;
    }

    public boolean encode(ByteValue[] buffer, IntValue cursor) {
        switch (this.kind) {
            // Kind 4 only checks that the buffer has at least 10 cells, without allowing for the
            // cursor's start, and then writes the four short fields in order, moving the cursor by
            // each field's size.
            case 4: {
                if (buffer.length < 10) {
                    return false;
                }
                ArrayRange version = (ArrayRange) this.primary;
                ByteUtils.writeShort(version, cursor, buffer);
                cursor.value += ByteUtils.sizeOf(version).value;
                ArrayRange command = (ArrayRange) this.secondary;
                ByteUtils.writeShort(command, cursor, buffer);
                cursor.value += ByteUtils.sizeOf(command).value;
                ArrayRange transactionId = (ArrayRange) this.updates;
                ByteUtils.writeShort(transactionId, cursor, buffer);
                cursor.value += ByteUtils.sizeOf(transactionId).value;
                ArrayRange responseCode = (ArrayRange) this.dispatcher;
                ByteUtils.writeShort(responseCode, cursor, buffer);
                cursor.value += ByteUtils.sizeOf(responseCode).value;
                return true;
            }
            default: {
                int length = buffer.length;
                // The message needs 12 cells beyond its length, counted from the cursor; when they
                // are not there, nothing is written and the cursor is left unchanged.
                int required = ((String) this.secondary).length() + 12;
                int start = cursor.value;
                if (length < required + start) {
                    return false;
                }
                // Writes fields in the same order toString lists them: the op byte, the two int
                // codes, the data length, then the message.
                buffer[start].value = ((ByteValue) this.primary).value;
                cursor.value = start + 1;
                ByteUtils.writeInt(buffer, cursor, (IntValue) this.updates);
                cursor.value += ByteUtils.sizeOf((IntValue) this.updates).value;
                IntValue auxResponseCode = (IntValue) this.dispatcher;
                ByteUtils.writeInt(buffer, cursor, auxResponseCode);
                cursor.value += ByteUtils.sizeOf(auxResponseCode).value;
                ArrayRange dataLength = (ArrayRange) this.owner;
                ByteUtils.writeShort(dataLength, cursor, buffer);
                cursor.value += ByteUtils.sizeOf(dataLength).value;
                for (int index = 0; index < ((String) this.secondary).length(); index++) {
                    // Each char is cast to byte, which keeps only its low 8 bits, so characters
                    // outside that range are not kept whole.
                    buffer[cursor.value].value = (byte) ((String) this.secondary).charAt(index);
                    cursor.value++;
                }
                int end = cursor.value;
                // The message is followed by a zero cell, which is the extra cell counted in the
                // required size.
                buffer[end].value = 0;
                cursor.value = end + 1;
                return true;
            }
        }
    }

    /**
     * Computes a checksum over every cell except the trailing area sized by owner's current value.
     * It stores the checksum in owner, then writes it into the last cells with new ByteValue
     * objects rather than changing the existing ones.
     */
    public boolean encodeLength(ByteValue[] buffer) {
        if (buffer.length < ByteUtils.sizeOf((ArrayRange) this.owner).value) {
            return false;
        }
        ArrayRange checksum = ByteUtils.crc(ByteValue.toBytes(buffer), buffer.length - ByteUtils.sizeOf((ArrayRange) this.owner).value);
        this.owner = checksum;
        int offset = buffer.length - ByteUtils.sizeOf(checksum).value;
        short value = ((ArrayRange) this.owner).value;
        // Stored little-endian in the last two cells.
        buffer[offset + 1] = new ByteValue((byte) ((value >> 8) & 0xff));
        buffer[offset] = new ByteValue((byte) (value & 0xff));
        return true;
    }

    @Override
    public String toString() {
        // Only kinds 5 and 4 have labelled field dumps; every other kind prints the default Object
        // form.
        switch (this.kind) {
            case 5:
                return "Cod op: " + ((ByteValue) this.primary).toString() + "Cod resp Server: " + ((IntValue) this.updates).toString() + "Cod resp Server Aux: " + ((IntValue) this.dispatcher).toString() + "Len datos: " + ((ArrayRange) this.owner).toString() + "msg Server: " + ((String) this.secondary).toString();
            case 4:
                return "Version: " + ((ArrayRange) this.primary).toString() + "\ncmd: " + ((ArrayRange) this.secondary).toString() + "\nidTransaccion: " + ((ArrayRange) this.updates).toString() + "\ncodResp: " + ((ArrayRange) this.dispatcher).toString() + "\n";
            default:
                return super.toString();
        }
    }

    /**
     * Copies the value of each of the five fields in place, so both instances must hold ArrayRange
     * objects in all five fields, or the cast fails.
     */
    public void copyFieldsFrom(AdapterUpdater other) {
        ((ArrayRange) this.primary).value = ((ArrayRange) other.primary).value;
        ((ArrayRange) this.secondary).value = ((ArrayRange) other.secondary).value;
        ((ArrayRange) this.updates).value = ((ArrayRange) other.updates).value;
        ((ArrayRange) this.dispatcher).value = ((ArrayRange) other.dispatcher).value;
        ((ArrayRange) this.owner).value = ((ArrayRange) other.owner).value;
    }

    public boolean hasUpdates() {
        // In kind 8, secondary is the list of pending ops.
        return ((ArrayList) this.secondary).size() > 0;
    }

    /**
     * Takes an op from primary when it returns one and allocates a new op otherwise, and in both
     * cases sets all three fields, so no values from an earlier use carry over.
     */
    public v0.a_2 obtainUpdateOp(int cmd, int positionStart, int itemCount) {
        v0.a_2 op = (v0.a_2) ((R.b) this.primary).a();
        if (op == null) {
            op = new v0.a_2();
            op.a = cmd;
            op.b = positionStart;
            op.c = itemCount;
        } else {
            op.a = cmd;
            op.b = positionStart;
            op.c = itemCount;
        }
        return op;
    }

    /**
     * Appends the op to the postponed list first and then notifies the callback for its type: 1
     * add, 2 remove, 4 update, 8 move. Any other type throws, but only after the op has been
     * appended.
     */
    public void addUpdate(v0.a_2 op) {
        ((ArrayList) this.updates).add(op);
        int cmd = op.a;
        x_2 callback = (x_2) this.dispatcher;
        if (cmd == 1) {
            callback.d(op.b, op.c);
            return;
        }
        if (cmd == 2) {
            int positionStart = op.b;
            int itemCount = op.c;
            RecyclerView recyclerView = callback.a;
            // A remove here passes false, while the pending-op and first-pass paths pass true and
            // also add the count to j0.c.
            recyclerView.N(positionStart, itemCount, false);
            recyclerView.m0 = true;
            return;
        }
        if (cmd == 4) {
            callback.c(op.b, op.c);
        } else {
            if (cmd != 8) {
                throw new IllegalArgumentException("Unknown update op type for " + op);
            }
            callback.e(op.b, op.c);
        }
    }

    /**
     * Sends every postponed op to the callback before any pending op, then replays each pending op
     * with the same type dispatch as addUpdate. Pending ops of any other type are passed over
     * without error, and both lists end up recycled and empty.
     */
    public void dispatchLayoutUpdates() {
        ArrayList postponed = (ArrayList) this.updates;
        int size = postponed.size();
        for (int index = 0; index < size; index++) {
            v0.a_2 op = (v0.a_2) postponed.get(index);
            ((x_2) this.dispatcher).a(op);
        }
        recycleUpdateOps(postponed);
        ArrayList pending = (ArrayList) this.secondary;
        int pendingSize = pending.size();
        for (int index = 0; index < pendingSize; index++) {
            v0.a_2 op = (v0.a_2) pending.get(index);
            int cmd = op.a;
            x_2 callback = (x_2) this.dispatcher;
            if (cmd == 1) {
                callback.a(op);
                callback.d(op.b, op.c);
            } else if (cmd == 2) {
                callback.a(op);
                int positionStart = op.b;
                int itemCount = op.c;
                RecyclerView recyclerView = callback.a;
                recyclerView.N(positionStart, itemCount, true);
                recyclerView.m0 = true;
                recyclerView.j0.c += itemCount;
            } else if (cmd == 4) {
                callback.a(op);
                callback.c(op.b, op.c);
            } else if (cmd == 8) {
                callback.a(op);
                callback.e(op.b, op.c);
            }
        }
        recycleUpdateOps(pending);
    }

    /**
     * Reports the op at offsetStart rather than its own start, because pre-layout splitting has
     * already mapped the positions; only removes and updates are accepted.
     */
    public void dispatchFirstPassUpdate(v0.a_2 op, int offsetStart) {
        x_2 callback = (x_2) this.dispatcher;
        callback.a(op);
        int cmd = op.a;
        if (cmd != 2) {
            if (cmd != 4) {
                throw new IllegalArgumentException("only remove and update ops can be dispatched in first pass");
            }
            callback.c(offsetStart, op.c);
        } else {
            int itemCount = op.c;
            RecyclerView recyclerView = callback.a;
            recyclerView.N(offsetStart, itemCount, true);
            recyclerView.m0 = true;
            recyclerView.j0.c += itemCount;
        }
    }

    public void dispatchPreLayoutUpdate(v0.a_2 op) {
        int cmd = op.a;
        if (cmd != 1 && cmd != 8) {
            // Splits a remove or update into runs whose positions stay contiguous after mapping
            // through the postponed ops, and dispatches one op per run. With no postponed ops, an
            // update at 2 of 2 items stays one run at offset 2 (3 items give runs at 2 and 4).
            int updatedStart = updatePosition(op.b, cmd);
            int offsetStart = op.b;
            int opCmd = op.a;
            int positionMultiplier = 1;
            if (opCmd != 2) {
                if (opCmd != 4) {
                    throw new IllegalArgumentException("op should be remove or update." + op);
                }
            } else {
                // With a remove, each deleted item lets the next one slide into the same index, so
                // every item is looked up at op.b; updates instead step through op.b plus the
                // index.
                positionMultiplier = 0;
            }
            int continuousCount = 1;
            for (int index = 1; index < op.c; index++) {
                int updatedPosition = updatePosition((positionMultiplier * index) + op.b, op.a);
                int currentCmd = op.a;
                // Remove items are contiguous when they map to the same start, and update items
                // when they map to the next position; any break sends the finished run and starts
                // a new one.
                if (currentCmd == 2 ? updatedPosition == updatedStart : currentCmd == 4 && updatedPosition == updatedStart + 1) {
                    continuousCount++;
                } else {
                    v0.a_2 split = obtainUpdateOp(currentCmd, updatedStart, continuousCount);
                    dispatchFirstPassUpdate(split, offsetStart);
                    ((R.b) this.primary).c(split);
                    // Only updates move the reported offset forward, since items covered by an
                    // already sent remove no longer take up positions.
                    if (op.a == 4) {
                        offsetStart += continuousCount;
                    }
                    updatedStart = updatedPosition;
                    continuousCount = 1;
                }
            }
            ((R.b) this.primary).c(op);
            if (continuousCount > 0) {
                v0.a_2 last = obtainUpdateOp(op.a, updatedStart, continuousCount);
                dispatchFirstPassUpdate(last, offsetStart);
                ((R.b) this.primary).c(last);
                return;
            }
            return;
        }
        throw new IllegalArgumentException("should not dispatch add or move for pre layout");
    }

    /**
     * Returns every op to primary and then empties the list, so the ops it held may be handed out
     * again by obtainUpdateOp.
     */
    public void recycleUpdateOps(ArrayList ops) {
        int size = ops.size();
        for (int index = 0; index < size; index++) {
            v0.a_2 op = (v0.a_2) ops.get(index);
            ((R.b) this.primary).c(op);
        }
        ops.clear();
    }

    public void submitRequest(C0.a_2 event, C0.f_2 callback) {
        j_2 transportContext = (j_2) this.primary;
        String name = (String) this.secondary;
        C0.d transformer = (C0.d) this.dispatcher;
        // The transformer is checked before anything else is read, so a missing one fails without
        // building or scheduling an event.
        if (transformer == null) {
            throw new NullPointerException("Null transformer");
        }
        C0.b encoding = (C0.b) this.updates;
        v_2 runtime = (v_2) this.owner;
        j_2 prioritizedContext = transportContext.b(event.b);
        h_2 builder = new h_2();
        // The event gets a fresh empty map, the two values that runtime.a.c() and runtime.b.c()
        // return, the name, and a payload of the encoding paired with the transformer's output for
        // event.a.
        builder.f = new HashMap<>();
        builder.d = runtime.a.c();
        builder.e = runtime.b.c();
        builder.a = name;
        builder.c = new n(encoding, (byte[]) transformer.apply(event.a));
        builder.b = null;
        i_2 eventInternal = builder.b();
        K0.c_2 scheduler = (K0.c_2) runtime.c;
        // The event is not sent on the calling thread; it is wrapped in a K0.a_2 task and run on
        // the executor held in scheduler.b.
        scheduler.b.execute(new K0.a_2(scheduler, prioritizedContext, callback, eventInternal, 0));
    }

    /**
     * Stores the arguments by position whatever their names: first in primary, second in
     * secondary, third in updates, fourth in dispatcher and fifth in owner.
     */
    public AdapterUpdater(Object application, Object applyingUpdates, Object applyingUpdatesList, Object postponedUpdates, Object removePoolAccumulator, int kind) {
        this.kind = kind;
        this.primary = application;
        this.secondary = applyingUpdates;
        this.updates = applyingUpdatesList;
        this.dispatcher = postponedUpdates;
        this.owner = removePoolAccumulator;
    }

    public AdapterUpdater(h2.b component, h2.c_2 container) {
        this.kind = 7;
        HashSet hashSet = new HashSet();
        HashSet hashSet2 = new HashSet();
        HashSet hashSet3 = new HashSet();
        HashSet hashSet4 = new HashSet();
        HashSet hashSet5 = new HashSet();
        // Sorts each declared dependency by its c and b: c 0 with b 2 goes to the set group, other
        // c 0 to the direct group, c 2 to the deferred group, b 2 to a group that is not stored,
        // and the rest to the provider group.
        for (h2.i_2 dependency : (Set<h2.i_2>) component.c) {
            if (dependency.c == 0) {
                if (dependency.b == 2) {
                    hashSet4.add(dependency.a);
                } else {
                    hashSet.add(dependency.a);
                }
            } else if (dependency.c == 2) {
                hashSet3.add(dependency.a);
            } else if (dependency.b == 2) {
                hashSet5.add(dependency.a);
            } else {
                hashSet2.add(dependency.a);
            }
        }
        if (!component.g.isEmpty()) {
            hashSet.add(h2.q_2.a(E2.a_2.class));
        }
        // The sets are wrapped as unmodifiable before they are stored, so the lookup checks always
        // see the classification made here.
        this.primary = Collections.unmodifiableSet(hashSet);
        this.secondary = Collections.unmodifiableSet(hashSet2);
        this.updates = Collections.unmodifiableSet(hashSet3);
        this.dispatcher = Collections.unmodifiableSet(hashSet4);
        Collections.unmodifiableSet(hashSet5);
        this.owner = container;
    }

    public AdapterUpdater(x_2 callback) {
        this.kind = 8;
        // Kind 8 layout: primary recycles ops, secondary holds pending ops,
        // updates holds postponed ones, and dispatcher is the callback.
        this.primary = new R.b(30);
        this.secondary = new ArrayList();
        this.updates = new ArrayList();
        this.dispatcher = callback;
        // The TaskDispatcher receives this instance, so it is created last, after the pool, both
        // lists and the callback are in place.
        this.owner = new app.tasks.TaskDispatcher(this, 9);
    }

    public AdapterUpdater() {
        // Every field starts as a zero-valued holder, so encode and toString can run before the
        // fields are filled.
        this.kind = 5;
        this.primary = new ByteValue((byte) 0);
        this.updates = new IntValue(0);
        this.dispatcher = new IntValue(0);
        this.owner = new ArrayRange(0);
        this.secondary = "";
    }
}
