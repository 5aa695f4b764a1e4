/*
 * Builds the pairing form in code and pre-fills the address from saved preferences. The address
 * can be found by UDP broadcast. Connect strips and checks the inputs with the same rules
 * Connection applies, saves the address only after they pass, and opens VrActivity with address,
 * pin and code as extras.
 */
package com.ellavia.vr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class SetupActivity extends Activity {
    private EditText address, fingerprint, code;
    private TextView status;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView scroll = new ScrollView(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 density-independent pixels into device pixels for the padding.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);
        scroll.addView(form);
        TextView title = new TextView(this); title.setText("ELLAVIA VR"); title.setTextSize(30); form.addView(title);
        status = new TextView(this); status.setText("Join the workstation’s local network. Copy the certificate fingerprint and VR code from the Workstation screen."); form.addView(status);
        address = field(form, "Workstation IPv4 and VR port", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setText(getPreferences(MODE_PRIVATE).getString("address", ""));
        fingerprint = field(form, "Certificate fingerprint (43 characters)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        code = field(form, "Workstation VR code", InputType.TYPE_CLASS_NUMBER);
        Button discover = new Button(this); discover.setText("Find local workstation"); form.addView(discover);
        discover.setOnClickListener(view -> discover(discover));
        Button connect = new Button(this); connect.setText("Connect and enter VR"); form.addView(connect);
        connect.setOnClickListener(view -> connect());
        setContentView(scroll);
    }
    /**
     * Adds a label above a single-line input; -1 and -2 are match-parent width and wrap-content
     * height.
     */
    private EditText field(LinearLayout form, String label, int type) { TextView text = new TextView(this); text.setText(label); form.addView(text); EditText input = new EditText(this); input.setSingleLine(true); input.setInputType(type); form.addView(input, new LinearLayout.LayoutParams(-1, -2)); return input; }
    private void connect() {
        // All whitespace is removed from the fingerprint, so a copy split across lines still
        // matches.
        String value = address.getText().toString().trim(), pin = fingerprint.getText().toString().replaceAll("\\s+", ""), pairingCode = code.getText().toString().trim();
        // Same checks as the Connection constructor, so VrActivity never gets input that would
        // throw there.
        if (!Connection.validAddress(value) || !pin.matches("[A-Za-z0-9_-]{43}") || !pairingCode.matches("[0-9]{6}")) { status.setText("Enter a private IPv4 address with port, the complete certificate fingerprint, and the six-digit VR code."); return; }
        getPreferences(MODE_PRIVATE).edit().putString("address", value).apply();
        startActivity(new Intent(this, VrActivity.class).putExtra("address", value).putExtra("pin", pin).putExtra("code", pairingCode));
    }

    private void discover(Button trigger) {
        // The button stays disabled until the reply or timeout, so searches cannot overlap.
        trigger.setEnabled(false); status.setText("Looking for a workstation on the local network…");
        new Thread(() -> {
            String discovered = null;
            try (DatagramSocket socket = new DatagramSocket()) {
                // Waits at most 2.4 s for the first reply; a timeout, bad JSON or a missing field
                // all leave nothing found.
                socket.setBroadcast(true); socket.setSoTimeout(2400);
                byte[] query = "ELLAVIA-VR-DISCOVER-1".getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(getPreferences(MODE_PRIVATE).getString("discovery", "255.255.255.255")), 3001));
                byte[] bytes = new byte[1024];
                DatagramPacket reply = new DatagramPacket(bytes, bytes.length);
                socket.receive(reply);
                JSONObject value = new JSONObject(new String(bytes, 0, reply.getLength(), StandardCharsets.UTF_8));
                String answer = reply.getAddress().getHostAddress() + ":" + value.getInt("port");
                if (value.getInt("v") == 1 && Connection.validAddress(answer)) discovered = answer;
            } catch (Exception ignored) { }
            // Copied into a variable that is never reassigned so the UI lambda can capture it.
            String found = discovered;
            runOnUiThread(() -> {
                // The activity may be destroyed before the search ends, so the result is then
                // discarded.
                if (isDestroyed()) return;
                trigger.setEnabled(true);
                if (found != null) address.setText(found);
                status.setText(found == null ? "No discovery reply. Enter the workstation address and VR port shown on its screen."
                        : "Workstation found. Verify the address and enter the fingerprint and code shown on that workstation.");
            });
        }, "ellavia-discovery").start();
    }
}
