/*
 * Runs the headset session: it builds a Connection from the launch intent's extras, reports
 * network switches to it, and runs the native OpenXR loop on its own thread, showing any error it
 * returns in a dialog. The native loop calls the package-private methods to send poses and
 * actions, take frames and drive the in-headset menu. The menu state (page, selected row, window
 * start) is shared by content, menuStep, activateMenu and menuBitmap. menuBitmap refreshes rows,
 * which menuStep and activateMenu then index into. Comfort settings live only here and are read
 * back through the small getters.
 */
package com.ellavia.vr;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Owns the native render loop and the in-headset menu.
public final class VrActivity extends Activity {
    private Connection connection;
    private ConnectivityManager networkManager;
    private ConnectivityManager.NetworkCallback networkListener;
    /**
     * Empty until menuBitmap first runs, so menuStep keeps selectedRow at 0 and activateMenu
     * returns without acting.
     */
    private List<Item> rows = Collections.emptyList();
    /**
     * Page names double as the value of "page" rows, so activateMenu can switch pages by copying
     * item.value.
     */
    private String selectedPage = "Presentation";
    private int selectedRow;
    /**
     * Index of the top row in the six-row window drawn by menuBitmap.
     */
    private int firstRow;
    private String lastRenderKey = "";
    private long lastMetric;
    private Bitmap menu;
    private String currentMode = "Miniature";
    private boolean smooth;
    private boolean vignette = true;
    private float speed = 1f;
    private float scale = 1f;
    /**
     * Increased before each command is sent, so ids run vr-1, vr-2, and so on, for the life of the
     * activity.
     */
    private int commandSequence;
    /**
     * navigation selects which message shape the default branch of activateMenu sends for this
     * row.
     */
    private record Item(String label, String action, String value, boolean navigation) {}

    static {
        // Runs when the class loads, so the library is loaded before runOpenXr or stopOpenXr can
        // be called.
        System.loadLibrary("ellavia_vr");
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TextView placeholder = new TextView(this);
        placeholder.setText("ELLAVIA VR · Starting OpenXR…");
        placeholder.setTextSize(24f);
        placeholder.setGravity(Gravity.CENTER);
        setContentView(placeholder);
        try {
            // The Connection constructor, the callback registration and start are all inside the
            // try, so a failure in any of them shows the pairing dialog instead of starting
            // OpenXR.
            connection = new Connection(getIntent().getStringExtra("address"),
                    getIntent().getStringExtra("pin"), getIntent().getStringExtra("code"));
            networkManager = getSystemService(ConnectivityManager.class);
            networkListener = new ConnectivityManager.NetworkCallback() {
                // The last network seen as available. The first onAvailable only records it;
                // networkChanged fires only when a different network follows.
                private Network prior;
                @Override public void onAvailable(Network network) {
                    if (prior != null && !prior.equals(network)) connection.networkChanged();
                    prior = network;
                }
                @Override public void onLost(Network lost) { connection.networkChanged(); }
            };
            networkManager.registerDefaultNetworkCallback(networkListener);
            connection.start();
            // runOpenXr blocks this thread until the loop ends. A null result means a normal end
            // with no dialog, and any other string becomes the dialog message.
            new Thread(() -> {
                String error = runOpenXr();
                // Skips the dialog if the activity was already destroyed, because a dialog cannot
                // be shown on a destroyed activity.
                if (error != null && !isDestroyed()) runOnUiThread(() ->
                        new AlertDialog.Builder(this).setTitle("ELLAVIA VR").setMessage(error)
                                .setPositiveButton("Back to setup", (dialog, button) -> finish())
                                .setOnCancelListener(dialog -> finish()).show());
            }, "ellavia-openxr").start();
        } catch (Exception localIssue) {
            new AlertDialog.Builder(this).setTitle("Check local pairing details")
                    .setMessage(localIssue.getMessage())
                    .setPositiveButton("Back", (dialog, button) -> finish()).show();
        }
    }

    @Override protected void onDestroy() {
        // Runs even when onCreate failed, and stopping the native loop comes before closing the
        // connection that its callbacks use.
        stopOpenXr();
        // The null checks cover an onCreate that threw before these fields were assigned.
        if (networkManager != null && networkListener != null) networkManager.unregisterNetworkCallback(networkListener);
        if (connection != null) connection.close();
        super.onDestroy();
    }

    // Callbacks used by the native render loop.
    void transmitPose(String pose) { connection.sendPose(pose); }
    void transmitAction(String command) { connection.send(command); }
    Connection.Frame nextFrame() { return connection.takeFrame(); }
    /**
     * Media counts as fresh if it arrived within the last 400 ms on the elapsedRealtime clock. The
     * menu status line and menuBitmap's early return both depend on this.
     */
    boolean streamHealthy() { return SystemClock.elapsedRealtime() - connection.lastMedia < 400; }

    void leaveVr() {
        // Posts finish to the UI thread, so activateMenu can call this from the thread that calls
        // into it.
        runOnUiThread(this::finish);
    }

    private void add(ArrayList<Item> list, String label, String action, String value, boolean navigation) {
        list.add(new Item(label, action, value, navigation));
    }

    /**
     * Rebuilds the rows for selectedPage. Every page except Presentation starts with a back row at
     * index 0. Comfort rows need no project, but the project-driven pages stop at the early return
     * while the project is null.
     */
    private List<Item> content() {
        ArrayList<Item> output = new ArrayList<>();
        JSONObject project = connection.project;
        JSONObject state = connection.state;
        if (selectedPage.equals("Presentation")) {
            add(output, "Camera presets and playback", "page", "Cameras", false);
            add(output, "Scene catalog", "page", "Catalog", false);
            add(output, "Districts and saved views", "page", "Views", false);
            add(output, "Comfort and navigation", "page", "Comfort", false);
            add(output, "Reframe from workstation view", "anchor", "", true);
            add(output, "Exit to pairing", "exit", "", false);
        } else add(output, "‹ Presentation menu", "page", "Presentation", false);
        if (selectedPage.equals("Comfort")) {
            add(output, "Current view · " + currentMode, "toggleMode", "", false);
            add(output, "Recenter tracking", "recenter", "", true);
            add(output, "Teleport ahead", "teleport", "", true);
            add(output, String.format(Locale.US, "Movement speed · %.2f×", speed), "speed", "", false);
            add(output, "Turn · " + (smooth ? "Smooth" : "30° snap"), "turn", "", false);
            add(output, "Comfort vignette · " + (vignette ? "On" : "Off"), "vignette", "", false);
            add(output, String.format(Locale.US, "Miniature scale · %.2f×", scale), "scale", "", false);
        }
        if (project == null) return output;
        if (selectedPage.equals("Cameras")) {
            JSONArray modes = project.optJSONArray("modes");
            if (modes != null) for (int index = 0; index < modes.length(); index++) {
                String mode = modes.optString(index);
                // Marks the mode equal to state.mode with "› " and capitalises the first letter,
                // so "orbit" shows as "Orbit".
                add(output, (state != null && mode.equals(state.optString("mode")) ? "› " : "")
                        + mode.substring(0, 1).toUpperCase(Locale.US) + mode.substring(1), "mode", mode, false);
            }
            add(output, state != null && state.optBoolean("paused") ? "Resume spectator playback" : "Pause spectator playback", "pause", "", false);
            add(output, "Stop spectator playback", "stop", "", false);
            add(output, "Reset spectator view", "reset", "", false);
            // The value sent is the opposite of the current light, so "night" sends "day", and any
            // other or missing value sends "night".
            add(output, "Toggle day / night", "light", state != null && state.optString("light").equals("night") ? "day" : "night", false);
        }
        JSONArray buildings = project.optJSONArray("buildings");
        if (selectedPage.equals("Catalog") && buildings != null) {
            for (int index = 0; index < buildings.length(); index++) {
                JSONObject building = buildings.optJSONObject(index);
                if (building != null) add(output, building.optString("name"), "select", building.optString("id"), false);
            }
            // The sort starts at index 1 so the back row stays first, and building names sort
            // without regard to case.
            output.subList(1, output.size()).sort(Comparator.comparing(Item::label, String.CASE_INSENSITIVE_ORDER));
        }
        if (selectedPage.equals("Views")) {
            // The set drops duplicate zones and keeps them in order of first appearance.
            LinkedHashSet<String> zones = new LinkedHashSet<>();
            if (buildings != null) for (int index = 0; index < buildings.length(); index++) {
                JSONObject building = buildings.optJSONObject(index);
                if (building != null && !building.optString("zone").isEmpty()) zones.add(building.optString("zone"));
            }
            for (String zone : zones) add(output, zone, "area", zone, false);
            JSONArray views = project.optJSONArray("views");
            if (views != null) for (int index = 0; index < views.length(); index++) {
                JSONObject view = views.optJSONObject(index);
                if (view != null) add(output, view.optString("category") + " · " + view.optString("name"), "view", view.optString("id"), false);
            }
        }
        return output;
    }

    void menuStep(int delta) {
        // Clamps the selection to the list. With 8 rows, selected 7 and delta +1 it stays at 7;
        // with an empty list it becomes 0.
        selectedRow = Math.max(0, Math.min(rows.size() - 1, selectedRow + delta));
        // Scrolls the window just enough to keep the selection among six rows. Selected 6 with
        // firstRow 0 gives firstRow 1; moving back to 0 gives min(0, 1) = 0.
        firstRow = Math.max(0, Math.min(selectedRow, Math.max(firstRow, selectedRow - 5)));
    }

    void activateMenu(int visibleRow) {
        // A negative visibleRow means the current selection. Otherwise it is an offset into the
        // visible window.
        int index = visibleRow < 0 ? selectedRow : firstRow + visibleRow;
        if (index >= rows.size()) return;
        Item item = rows.get(index);
        switch (item.action) {
            case "page" -> { selectedPage = item.value; selectedRow = 0; firstRow = 0; }
            case "exit" -> leaveVr();
            // Cycles in 0.25 steps: 1.0 → 1.25 → 1.5 → 1.75 → 0.5 → 0.75 → 1.0.
            case "speed" -> speed = speed >= 1.75f ? .5f : speed + .25f;
            // Cycles 1.0 → 1.5 → 2.0 → 0.5 → 1.0.
            case "scale" -> scale = scale >= 2f ? .5f : scale + .5f;
            case "toggleMode" -> currentMode = miniature() ? "Walkthrough" : "Miniature";
            case "turn" -> smooth = !smooth;
            case "vignette" -> vignette = !vignette;
            default -> {
                // Navigation messages carry no id. JSONObject.quote escapes the action into a JSON
                // string literal.
                if (item.navigation) connection.send("{\"v\":1,\"type\":\"navigation\",\"action\":" + JSONObject.quote(item.action) + "}");
                else connection.send("{\"v\":1,\"type\":\"command\",\"id\":\"vr-" + (++commandSequence)
                        + "\",\"action\":" + JSONObject.quote(item.action)
                        + (item.value.isEmpty() ? "" : ",\"value\":" + JSONObject.quote(item.value)) + "}");
            }
        }
    }

    boolean miniature() { return currentMode.equals("Miniature"); }

    void toggleMode() {
        currentMode = miniature() ? "Walkthrough" : "Miniature";
    }

    float speed() { return speed; }
    float scale() { return scale; }
    boolean smooth() { return smooth; }
    boolean vignette() { return vignette; }

    // Redraws only when the shown content changed or the metrics interval elapsed;
    // returns null when there is nothing new to upload.
    Bitmap menuBitmap(boolean force) {
        // Without force, drawing happens only while the stream is stale, so the waiting panel
        // shows in place of video. A healthy stream with the menu closed returns null.
        if (!force && streamHealthy()) return null;
        // rows is refreshed here, so menuStep and activateMenu act on the list from the latest
        // call.
        rows = content();
        JSONObject project = connection.project;
        String projectName = project == null ? "Local workstation" : project.optString("name");
        // When media is stale but the connection reports "Connected", the status line says frames
        // are awaited instead of showing "Connected".
        String status = streamHealthy() || !connection.status.equals("Connected") ? connection.status : "Waiting for fresh stereo frames";
        String metrics = connection.rtt + " ms RTT  ·  " + connection.decodeMs + " ms decode  ·  " + connection.captureMs + " ms capture";
        String selected = "";
        JSONObject runtime = connection.state;
        // Finds the building whose id matches state.selected, for the detail line under the rows.
        if (runtime != null && project != null && project.optJSONArray("buildings") != null) {
            JSONArray buildings = project.optJSONArray("buildings");
            for (int index = 0; index < buildings.length(); index++) {
                JSONObject building = buildings.optJSONObject(index);
                if (building != null && !runtime.optString("selected").isEmpty()
                        && building.optString("id").equals(runtime.optString("selected"))) {
                    selected = building.optString("name") + " · " + building.optString("category");
                    if (!building.optString("description").isEmpty()) selected += " · " + building.optString("description");
                    break;
                }
            }
        }
        long now = SystemClock.elapsedRealtime();
        // The key includes each row's record text but not the metrics, so a changed label redraws
        // at once, while RTT and decode times refresh only once the 1500 ms interval passes.
        String key = force + "|" + selectedPage + "|" + selectedRow + "|" + firstRow + "|" + rows
                + "|" + projectName + "|" + selected + "|" + status + "|" + connection.message;
        if (key.equals(lastRenderKey) && now - lastMetric < 1500) return null;
        lastRenderKey = key; lastMetric = now;
        // One 960×720 bitmap is allocated once and redrawn in place; each non-null return is the
        // same object.
        if (menu == null) menu = Bitmap.createBitmap(960, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(menu);
        canvas.drawColor(Color.rgb(16, 24, 24));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(142, 255, 199));
        canvas.drawRect(0, 0, 960, 6, paint);
        print(canvas, paint, "ELLAVIA VR", 42, 57, 38, Color.WHITE, true);
        print(canvas, paint, projectName + "   /   " + currentMode, 42, 99, 26, 0xffa6bdb6, false);
        print(canvas, paint, status + "   ·   " + metrics, 42, 142, 22, 0xff8effc7, false);
        if (force) {
            // Draws at most six rows, 66 px apart and 58 px tall, so the sixth row's top is at 170
            // + 5 × 66 = 500.
            for (int row = 0; row < 6 && firstRow + row < rows.size(); row++) {
                int top = 170 + row * 66;
                paint.setColor(firstRow + row == selectedRow ? 0xff274739 : 0xff1e2d2c);
                canvas.drawRect(42, top, 918, top + 58, paint);
                print(canvas, paint, rows.get(firstRow + row).label, 66, top + 38, 27, Color.WHITE, false);
            }
            print(canvas, paint, selected, 42, 606, 21, 0xffa6bdb6, false);
            print(canvas, paint, connection.message, 42, 645, 22, 0xfff6bf9b, false);
            print(canvas, paint, "Right stick selects · Trigger confirms · B closes", 42, 685, 22, 0xffa6bdb6, false);
        } else {
            print(canvas, paint, "Waiting for the workstation", 42, 307, 36, Color.WHITE, true);
            print(canvas, paint, "B opens the menu. Select Exit to return to pairing.", 42, 365, 24, 0xffa6bdb6, false);
        }
        return menu;
    }

    private static void print(Canvas canvas, Paint paint, String text, int x, int y, int size, int colour, boolean strong) {
        paint.setTypeface(strong ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextSize(size); paint.setColor(colour);
        // Fits the text to the canvas width minus x and a 42 px right margin. When it is cut, one
        // more character is dropped to make room for the ellipsis.
        int fit = paint.breakText(text, true, 960 - x - 42, null);
        canvas.drawText(fit < text.length() ? text.substring(0, Math.max(0, fit - 1)) + "…" : text, x, y, paint);
    }

    /**
     * Returns null on a normal end, or an error message that onCreate shows in a dialog.
     */
    private native String runOpenXr();
    private native void stopOpenXr();
}
