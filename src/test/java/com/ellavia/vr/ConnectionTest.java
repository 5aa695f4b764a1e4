package com.ellavia.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends StandInTest {
    private Connection connection;

    /**
     * Keeps the connection in the field so close() releases it after the test, even when an
     * assertion failed; a Connection built directly, as in the wrong-code test, has to be closed
     * by its test.
     */
    private Connection connect(String pin, String code) throws Exception {
        connection = new Connection(workstation.address, pin, code);
        connection.start();
        return connection;
    }

    @After public void close() { if (connection != null) connection.close(); }

    @Test public void pairsThenStreamsStereoFrames() throws Exception {
        Connection connection = connect(workstation.fingerprint, workstation.code);
        // A one-element array lets the lambda store the frame it took, since a lambda can only
        // capture effectively final locals.
        Connection.Frame[] frame = new Connection.Frame[1];
        // The wait ends at the first non-null frame, which stays in frame[0] for the size checks.
        await(() -> (frame[0] = connection.takeFrame()) != null);
        await(() -> connection.status.equals("Connected"));
        // The name and mode come from the project file and the starting state that Workstation
        // sends in its ready message; its starting mode is the first entry of the project's modes.
        assertEquals("Harbour Quarter", connection.project.getString("name"));
        assertEquals("orbit", connection.state.getString("mode"));
        // Workstation draws each eye at 256×192, so both images must decode at that size.
        assertEquals(256, frame[0].left.getWidth());
        assertEquals(192, frame[0].right.getHeight());
    }

    @Test public void wrongFingerprintOrCodeEndsWithoutRetry() throws Exception {
        // Swapping the first character, to B if it was A and to A otherwise, gives a fingerprint
        // of the same length that can never match, e.g. "Xy…" becomes "Ay…".
        String otherPin = (workstation.fingerprint.startsWith("A") ? "B" : "A") + workstation.fingerprint.substring(1);
        Connection pinned = connect(otherPin, workstation.code);
        // The same trick for the code: 111111 if the real code is 000000, else 000000, so it is
        // always wrong.
        Connection paired = new Connection(workstation.address, workstation.fingerprint, workstation.code.equals("000000") ? "111111" : "000000");
        paired.start();
        await(() -> pinned.status.equals("Certificate verification failed · Check fingerprint") && paired.status.equals("Wrong VR code · Return to pairing"));
        // Ten more seconds of looper time would run any scheduled reconnect, so unchanged statuses
        // afterwards show that neither connection retried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Certificate verification failed · Check fingerprint", pinned.status);
        assertEquals("Wrong VR code · Return to pairing", paired.status);
        // Workstation sets a token only in ready, which neither attempt reached.
        assertNull(workstation.token);
        paired.close();
    }

    @Test public void posesReachTheWorkstationAndPongSetsRtt() throws Exception {
        Connection connection = connect(workstation.fingerprint, workstation.code);
        await(() -> connection.takeFrame() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String pose = "{\"v\":1,\"type\":\"pose\",\"head\":{\"position\":[0,1.6,0]}}";
        // The workstation answers the ping only after the clock moved on 7 ms.
        synchronized (workstation) { connection.sendPose(pose); ShadowSystemClock.advanceBy(Duration.ofMillis(7)); }
        // Polls for about 5 s without idling the looper; rtt stays 0 until a pong arrives, and 7
        // is exactly the clock advance made while Workstation's handler was blocked.
        for (int turn = 0; turn < 500 && connection.rtt == 0; turn++) Thread.sleep(10);
        assertEquals(7, connection.rtt);
        // Workstation stores each pose text as received, so the whole string must match.
        await(() -> pose.equals(workstation.pose));
    }

    @Test public void commandAnswersAndStateReachTheConnection() throws Exception {
        Connection connection = connect(workstation.fingerprint, workstation.code);
        await(() -> connection.project != null);
        // underwater is not in the project's modes, so Workstation answers with an error, whose
        // text is expected in message.
        connection.send("{\"v\":1,\"type\":\"command\",\"id\":\"vr-1\",\"action\":\"mode\",\"value\":\"underwater\"}");
        await(() -> connection.message.equals("Unknown mode: underwater"));
        // street is a listed mode, so the ack is expected to clear message, and because the state
        // changed Workstation also sends a state message carrying it.
        connection.send("{\"v\":1,\"type\":\"command\",\"id\":\"vr-2\",\"action\":\"mode\",\"value\":\"street\"}");
        await(() -> connection.message.isEmpty() && connection.state.optString("mode").equals("street"));
    }

    @Test public void droppedSessionResumesWithItsToken() throws Exception {
        Connection connection = connect(workstation.fingerprint, workstation.code);
        await(() -> connection.takeFrame() != null);
        String first = workstation.token;
        // drop closes only the control socket, with 1001, and keeps the token, so the connection
        // can come back only by resuming.
        workstation.drop();
        // A new pairing would be refused while the session is held, so a new token means it resumed.
        await(() -> workstation.token != null && !first.equals(workstation.token) && connection.takeFrame() != null);
    }
}
