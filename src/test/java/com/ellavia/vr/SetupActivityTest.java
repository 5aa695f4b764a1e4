/*
 * Tests the launcher entry and the pairing form of SetupActivity. The package's launch intent must
 * open the form with the address saved in its preferences. The discovery button must fill in the
 * Workstation's address over UDP or report no reply, and the connect button must check its fields
 * before starting VrActivity with them as extras. Rows are read by index through form.
 */
package com.ellavia.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest extends StandInTest {
    /**
     * The same preferences file SetupActivity reads and writes, taken from the Robolectric
     * application so values written here reach the activity.
     */
    private final SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("SetupActivity", Context.MODE_PRIVATE);

    private SetupActivity launch() {
        // Using the package's launch intent checks the manifest's launcher entry instead of naming
        // the activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ellavia.vr");
        assertEquals(SetupActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the form is built before any row is read.
        return Robolectric.buildActivity(SetupActivity.class, launch).setup().get();
    }

    @Test public void launcherOpensPairingFormWithSavedAddress() {
        // commit, not apply, so the address is written before the activity reads it.
        saved.edit().putString("address", "10.77.0.1:4443").commit();
        SetupActivity setup = launch();
        assertEquals("ELLAVIA VR", form(setup, 0).getText().toString());
        assertTrue(form(setup, 1).getText().toString().startsWith("Join the workstation’s local network."));
        // Row 3 is the address field; rows 4 and 6 are the labels above the fingerprint and code
        // fields.
        assertEquals("10.77.0.1:4443", form(setup, 3).getText().toString());
        assertEquals("Certificate fingerprint (43 characters)", form(setup, 4).getText().toString());
        assertEquals("Workstation VR code", form(setup, 6).getText().toString());
        assertEquals("Find local workstation", form(setup, 8).getText().toString());
        assertEquals("Connect and enter VR", form(setup, 9).getText().toString());
        assertEquals(0x7f010000, setup.getApplicationInfo().icon);
    }

    @Test public void findLocalWorkstationFillsAddressOrSaysNoReply() throws Exception {
        saved.edit().putString("discovery", "10.77.0.1").commit();
        SetupActivity setup = launch();
        TextView find = form(setup, 8);
        find.performClick();
        // The button stays disabled while a query runs, so its re-enabling is what await uses as
        // the sign the query ended.
        assertFalse(find.isEnabled());
        await(find::isEnabled);
        // Workstation's reply carries only its port, so the field becomes host:port, equal to
        // workstation.address.
        assertEquals(workstation.address, form(setup, 3).getText().toString());
        assertTrue(form(setup, 1).getText().toString().startsWith("Workstation found."));
        // Closing the workstation closes its discovery socket, so the second query gets no reply.
        workstation.close();
        find.performClick();
        await(find::isEnabled);
        assertTrue(form(setup, 1).getText().toString().startsWith("No discovery reply."));
    }

    @Test public void connectChecksInputThenOpensVr() {
        SetupActivity setup = launch();
        // With empty fields the click must fail validation and start nothing.
        form(setup, 9).performClick();
        assertTrue(form(setup, 1).getText().toString().startsWith("Enter a private IPv4 address with port"));
        assertNull(shadowOf(setup).getNextStartedActivity());
        // Forty-three URL-safe base64 characters, the length of an unpadded SHA-256 digest as
        // Workstation builds its fingerprint.
        String pin = "AbCdEfGhIjKlMnOpQrStUvWxYz0123456789-_abcde";
        form(setup, 3).setText("10.77.0.1:4443");
        // A space and a line break are put after the 20th character, and the extra must be the pin
        // without them.
        form(setup, 5).setText(pin.substring(0, 20) + " \n" + pin.substring(20));
        form(setup, 7).setText("123456");
        form(setup, 9).performClick();
        Intent vr = shadowOf(setup).getNextStartedActivity();
        assertEquals(VrActivity.class.getName(), vr.getComponent().getClassName());
        assertEquals("10.77.0.1:4443", vr.getStringExtra("address"));
        assertEquals(pin, vr.getStringExtra("pin"));
        assertEquals("123456", vr.getStringExtra("code"));
        // The address is saved on connect, which the first test reads back at launch.
        assertEquals("10.77.0.1:4443", saved.getString("address", ""));
    }
}
