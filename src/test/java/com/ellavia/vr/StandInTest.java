package com.ellavia.vr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the workstation stand-in on 10.77.0.1 for each test.
 */
abstract class StandInTest {
    Workstation workstation;

    @Before public void startWorkstation() throws Exception { workstation = new Workstation("10.77.0.1", 0, Path.of("stubs/project.json")); }

    @After public void stopWorkstation() throws Exception { workstation.close(); }

    /**
     * Runs the main looper, its clock 50 ms further each turn, until the condition holds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("Still waiting after 10 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * The pairing form's rows: 0 title, 1 status, 3 address, 5 fingerprint, 7 code, 8 and 9 the
     * buttons.
     */
    static TextView form(Activity setup, int row) {
        ViewGroup content = setup.findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(row);
    }
}
