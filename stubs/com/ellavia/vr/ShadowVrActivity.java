/*
 * Stand-in for the headset: its OpenXR runtime, display and controllers, and the native render
 * loop library ellavia_vr. It is not that loop but a Robolectric shadow of VrActivity's two native
 * methods, registered in robolectric.properties. It calls the callbacks that VrActivity lists for
 * the render loop at about 72 Hz, keeps what the headset would show, and applies the controller
 * input that whoever holds the headset queues through input.
 */
package com.ellavia.vr;

import android.graphics.Bitmap;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(VrActivity.class)
public class ShadowVrActivity extends ShadowActivity {
    /**
     * Cleared when no headset is attached: runOpenXr then returns an error at once.
     */
    static volatile boolean attached = true;
    /**
     * What the headset shows: the newest stereo frame and the last overlay uploaded, which is in
     * view while the menu is open or the stream is stale.
     */
    static volatile Connection.Frame shown;
    static volatile Bitmap overlay;
    static volatile boolean menuOpen, overlayInView;
    private static final BlockingQueue<String[]> controls = new LinkedBlockingQueue<>();
    private volatile boolean stopped;
    private volatile Thread loop;

    /**
     * Queues one controller input: "menu" (the menu button), "up" or "down" (the stick), "trigger",
     * "point" with a visible row, "view" (the view button), "action" with a raw action packet, or
     * "back" (the system's back).
     */
    static void input(String control, String value) { controls.add(new String[]{control, value}); }

    @Implementation protected String runOpenXr() throws InterruptedException {
        if (!attached) return "No headset attached · Put on the headset and enter VR again";
        VrActivity vr = (VrActivity) realActivity;
        loop = Thread.currentThread();
        shown = null; overlay = null; menuOpen = false;
        while (!stopped) {
            Connection.Frame frame = vr.nextFrame();
            if (frame != null) shown = frame;
            // One input a tick, so the menu is redrawn with its new rows before the next one.
            String[] input = controls.poll();
            if (input != null) switch (input[0]) {
                case "menu" -> menuOpen = !menuOpen;
                case "up" -> { if (menuOpen) vr.menuStep(-1); }
                case "down" -> { if (menuOpen) vr.menuStep(1); }
                case "trigger" -> { if (menuOpen) vr.activateMenu(-1); }
                case "point" -> { if (menuOpen) vr.activateMenu(Integer.parseInt(input[1])); }
                case "view" -> vr.toggleMode();
                case "action" -> vr.transmitAction(input[1]);
                case "back" -> vr.leaveVr();
            }
            Bitmap menu = vr.menuBitmap(menuOpen);
            if (menu != null) overlay = menu;
            overlayInView = menuOpen || !vr.streamHealthy();
            vr.transmitPose(String.format(Locale.US, "{\"v\":1,\"type\":\"pose\",\"time\":%d,\"head\":{\"position\":[0,1.6,0],\"orientation\":[0,0,0,1]},"
                    + "\"miniature\":%b,\"speed\":%.2f,\"scale\":%.2f,\"smooth\":%b,\"vignette\":%b}",
                    System.currentTimeMillis(), vr.miniature(), vr.speed(), vr.scale(), vr.smooth(), vr.vignette()));
            Thread.sleep(14);
        }
        return null;
    }

    @Implementation protected void stopOpenXr() throws InterruptedException {
        stopped = true;
        Thread running = loop;
        if (running != null && running != Thread.currentThread()) running.join();
    }
}
