/*
 * Tests VrActivity against the Workstation, with ShadowVrActivity, registered for Robolectric,
 * running in place of the native OpenXR loop. The cases are entering from the pairing form, a
 * dialog for bad extras or a loop error, menu commands and comfort settings reaching poses,
 * resuming after network loss, and exit. Controller input is queued through ShadowVrActivity.input
 * and applied one item per loop tick, and what the headset shows is read from its static fields.
 * Because those fields are static, leave() restores attached and destroys the activity after each
 * test.
 */
package com.ellavia.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VrActivityTest extends StandInTest {
    /**
     * Kept so leave() can destroy the activity, stopping its loop and connection, even after a
     * failed test.
     */
    private ActivityController<VrActivity> controller;

    /**
     * Enters VR as the pairing form does, with the workstation's address, fingerprint and code.
     */
    private VrActivity enter() {
        // Entering through SetupActivity gives VrActivity an intent whose extras are built exactly
        // as the form builds them.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        form(setup, 3).setText(workstation.address);
        form(setup, 5).setText(workstation.fingerprint);
        form(setup, 7).setText(workstation.code);
        form(setup, 9).performClick();
        // getNextStartedActivity yields the intent the connect click started.
        controller = Robolectric.buildActivity(VrActivity.class, shadowOf(setup).getNextStartedActivity()).setup();
        return controller.get();
    }

    @After public void leave() {
        // attached is static, so a test that cleared it would leave every later test without a
        // headset.
        ShadowVrActivity.attached = true;
        if (controller != null) controller.destroy();
    }

    @Test public void enteringVrPairsAndTheLoopShowsFrames() throws Exception {
        VrActivity vr = enter();
        assertEquals("ELLAVIA VR · Starting OpenXR…", ((TextView) ((ViewGroup) vr.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        // Exactly one network callback must be registered; the network-loss test fires it.
        assertEquals(1, shadowOf(vr.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        // The loop sets shown only when nextFrame gives a frame, so a non-null value means pairing
        // worked and frames reach the loop.
        await(() -> ShadowVrActivity.shown != null);
        assertEquals(256, ShadowVrActivity.shown.left.getWidth());
    }

    @Test public void badExtrasOrALoopErrorShowADialog() throws Exception {
        // Built without an intent, so there are no address, pin or code extras and a dialog
        // appears instead of a connection.
        controller = Robolectric.buildActivity(VrActivity.class).setup();
        assertEquals("Check local pairing details", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        controller.destroy();
        // With attached cleared, runOpenXr returns its error text at once, which the activity must
        // show as a dialog leading back to setup.
        ShadowVrActivity.attached = false;
        VrActivity vr = enter();
        await(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Back to setup"));
        // The dialog's positive button is expected to finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(vr::isFinishing);
    }

    @Test public void menuSendsCommandsAndComfortReachesPoses() throws Exception {
        VrActivity vr = enter();
        await(() -> ShadowVrActivity.shown != null);
        ShadowVrActivity.input("menu", "");
        // overlay is set once menuBitmap gives a bitmap for the open menu, so the rows exist
        // before the next inputs.
        await(() -> ShadowVrActivity.overlay != null);
        // Presentation's first row opens Cameras, whose third row is the mode "street".
        ShadowVrActivity.input("trigger", "");
        ShadowVrActivity.input("down", "");
        ShadowVrActivity.input("down", "");
        ShadowVrActivity.input("trigger", "");
        // rows is private and read by reflection; its text form is expected to contain the Street
        // label once the mode change has come back.
        await(() -> ReflectionHelpers.<Object>getField(vr, "rows").toString().contains("label=› Street"));
        // Confirms the command changed the Workstation's state, not only the menu.
        assertEquals("street", workstation.state.optString("mode"));
        // Back to Presentation, then Comfort, then its fifth row, the movement speed.
        ShadowVrActivity.input("point", "0");
        ShadowVrActivity.input("point", "3");
        ShadowVrActivity.input("point", "4");
        // The loop writes speed with two decimals, so the new comfort speed shows up in the last
        // pose Workstation kept.
        await(() -> workstation.pose.contains("\"speed\":1.25"));
    }

    @Test public void networkLossResumesTheSession() throws Exception {
        VrActivity vr = enter();
        await(() -> ShadowVrActivity.shown != null);
        String first = workstation.token;
        ConnectivityManager network = vr.getSystemService(ConnectivityManager.class);
        // Calling onLost on every registered callback simulates losing the network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks()) callback.onLost(network.getActiveNetwork());
        // Workstation issues a fresh token on every pair or resume, and refuses pairing while a
        // token is held, so a different token shows the session resumed.
        await(() -> workstation.token != null && !first.equals(workstation.token));
    }

    @Test public void exitFinishesStopsTheLoopAndDisconnects() throws Exception {
        VrActivity vr = enter();
        await(() -> ShadowVrActivity.shown != null);
        ShadowVrActivity.input("menu", "");
        // With the menu open, pointing at its sixth row (index 5) is expected to exit VR.
        ShadowVrActivity.input("point", "5");
        await(vr::isFinishing);
        ConnectivityManager network = vr.getSystemService(ConnectivityManager.class);
        // After destroy no network callback may remain and no ellavia-openxr thread may run; token
        // turns null only when Workstation gets a disconnect message.
        controller.destroy();
        controller = null;
        assertTrue(shadowOf(network).getNetworkCallbacks().isEmpty());
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("ellavia-openxr")));
        await(() -> workstation.token == null);
    }
}
