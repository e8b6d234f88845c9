/*
 * Drives UsbEventReceiver through its constructor taking t0_2, with the scheduling callback
 * replaced by a list that collects each task instead of running it. Intents with no value, no
 * action or an unknown action each log one error. The triggers action logs nothing and schedules
 * nothing until F_2.R0 is in the enabled set. After that, the triggers and batches actions each
 * log one verbose line and schedule one task.
 */
package com.sellanix.conexionmovilsube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import t1.F_2;
import t1.X_2;
import t1.q0_2;
import t1.t0_2;

/** Kind 2 of UsbEventReceiver: the measurement app receiver. */
@RunWith(RobolectricTestRunner.class)
public class UsbEventReceiverMeasurementTest {

    @Test
    public void receiverLogsEachIntentAndSchedulesTriggersOnlyWhenEnabled() {
        List<Runnable> scheduled = new ArrayList<>();
        t0_2 measurement = new t0_2(new X_2(), new q0_2() {
            @Override
            public void s(Runnable task) {
                scheduled.add(task);
            }
        });
        UsbEventReceiver receiver = new UsbEventReceiver(measurement);
        Context context = RuntimeEnvironment.getApplication();
        String triggers = "com.google.android.gms.measurement.TRIGGERS_AVAILABLE";

        receiver.onReceive(context, null);
        receiver.onReceive(context, new Intent());
        receiver.onReceive(context, new Intent("other"));
        receiver.onReceive(context, new Intent(triggers));
        assertEquals(0, scheduled.size());
        measurement.d.enabled.add(F_2.R0);
        receiver.onReceive(context, new Intent(triggers));
        receiver.onReceive(context, new Intent("com.google.android.gms.measurement.BATCHES_AVAILABLE"));

        StringBuilder logs = new StringBuilder();
        // Error entries are marked E and all others V, so the expected text also fixes which
        // messages are errors. The first triggers intent, sent before enabling, leaves no line at
        // all.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(X_2.TAG)) {
            logs.append(item.type == Log.ERROR ? "E " : "V ").append(item.msg).append('\n');
        }
        assertEquals("E App receiver called with null intent\n"
                + "E App receiver called with null action\n"
                + "E App receiver called with unknown action\n"
                + "V App receiver notified triggers are available\n"
                + "V [sgtm] App Receiver notified batches are available\n", logs.toString());
        assertEquals(2, scheduled.size());
        // The triggers task is aimed at the measurement object and the batches task at the
        // receiver, in that order of scheduling.
        B1.i_2 triggerWork = (B1.i_2) scheduled.get(0);
        B1.i_2 batchWork = (B1.i_2) scheduled.get(1);
        assertSame(measurement, triggerWork.target);
        assertEquals(23, triggerWork.kind);
        assertSame(receiver, batchWork.target);
        assertEquals(22, batchWork.kind);
    }
}
