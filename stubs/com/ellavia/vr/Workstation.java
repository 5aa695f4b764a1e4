/*
 * Stand-in for the workstation, the desktop renderer and server that the headset pairs with; it is
 * not that program. Built on okhttp's mockwebserver and okhttp-tls, it serves WSS /control, /pose
 * and /media on a self-signed certificate, keeps a project file's state, applies the headset's
 * commands to it, streams stereo JPEG frames drawn from that state and answers UDP discovery on
 * port 3001. Start: java com.ellavia.vr.Workstation <host> <port, 0 for any> <project.json>; it
 * prints host:port, the certificate fingerprint and the VR code.
 */
package com.ellavia.vr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Workstation implements Closeable {
    private static final SecureRandom random = new SecureRandom();
    final String address, fingerprint, code = String.format("%06d", random.nextInt(1_000_000));
    private final MockWebServer server = new MockWebServer();
    private final DatagramSocket discovery = new DatagramSocket(3001);
    private final ScheduledExecutorService frames = Executors.newSingleThreadScheduledExecutor();
    private final JSONObject project;
    final JSONObject state = new JSONObject();
    /**
     * token is the session's current token, null while no headset holds the session; control and
     * media are that headset's sockets; pose is the last pose packet.
     */
    volatile String token, pose;
    private volatile WebSocket control, media;
    private int failures, frameId, skipped;

    Workstation(String host, int port, Path projectFile) throws Exception {
        project = new JSONObject(Files.readString(projectFile));
        state.put("mode", project.getJSONArray("modes").getString(0)).put("paused", false).put("light", "day").put("selected", "");
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).build();
        fingerprint = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.certificate().getEncoded()));
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                if ("/control".equals(request.getPath())) return new MockResponse().withWebSocketUpgrade(controlListener);
                if (token == null || !("Bearer " + token).equals(request.getHeader("Authorization"))) return new MockResponse().setResponseCode(401);
                return "/media".equals(request.getPath()) ? new MockResponse().withWebSocketUpgrade(mediaListener)
                        : "/pose".equals(request.getPath()) ? new MockResponse().withWebSocketUpgrade(poseListener) : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName(host), port);
        address = host + ":" + server.getPort();
        Thread answer = new Thread(this::answerDiscovery, "workstation-discovery");
        answer.setDaemon(true);
        answer.start();
        frames.scheduleAtFixedRate(this::sendFrame, 0, 40, TimeUnit.MILLISECONDS);
    }

    public static void main(String[] arguments) throws Exception {
        Workstation workstation = new Workstation(arguments[0], Integer.parseInt(arguments[1]), Path.of(arguments[2]));
        System.out.println(workstation.address + "\n" + workstation.fingerprint + "\n" + workstation.code);
        Thread.currentThread().join();
    }

    private void answerDiscovery() {
        byte[] bytes = new byte[1024];
        while (!discovery.isClosed()) try {
            DatagramPacket query = new DatagramPacket(bytes, bytes.length);
            discovery.receive(query);
            if (!new String(bytes, 0, query.getLength(), StandardCharsets.US_ASCII).equals("ELLAVIA-VR-DISCOVER-1")) continue;
            byte[] reply = ("{\"v\":1,\"port\":" + server.getPort() + "}").getBytes(StandardCharsets.UTF_8);
            discovery.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
        } catch (IOException closed) { return; }
    }

    private final WebSocketListener controlListener = new WebSocketListener() {
        @Override public void onMessage(WebSocket socket, String text) {
            synchronized (Workstation.this) { try {
                JSONObject message = new JSONObject(text);
                String type = message.optString("type");
                if (type.equals("pair")) {
                    // Three wrong codes in a row lock pairing until the workstation restarts.
                    if (token != null) socket.close(4409, "Another headset is connected");
                    else if (failures < 3 && code.equals(message.optString("code"))) ready(socket);
                    else socket.close(++failures >= 3 ? 4429 : 4401, failures >= 3 ? "Too many wrong VR codes" : "Wrong VR code");
                } else if (type.equals("resume")) {
                    if (token != null && token.equals(message.optString("token"))) ready(socket);
                    else socket.close(4401, "Unknown session");
                } else if (socket != control) socket.close(4401, "Not paired");
                else if (type.equals("ping")) socket.send("{\"v\":1,\"type\":\"pong\",\"seq\":" + message.optLong("seq") + ",\"skipped\":" + skipped + "}");
                else if (type.equals("command")) command(socket, message.optString("id"), message.optString("action"), message.optString("value"));
                else if (type.equals("navigation")) socket.send(new JSONObject().put("v", 1).put("type", "ack").put("ok", true).put("action", message.optString("action")).toString());
                else if (type.equals("disconnect")) { token = null; control = null; socket.close(1000, null); System.out.println("Headset disconnected"); }
            } catch (Exception error) { System.out.println("Invalid control message: " + error); } }
        }
        @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, null); }
    };

    private final WebSocketListener mediaListener = new WebSocketListener() {
        @Override public void onOpen(WebSocket socket, Response response) { media = socket; }
        @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, null); }
    };

    private final WebSocketListener poseListener = new WebSocketListener() {
        @Override public void onMessage(WebSocket socket, String text) { pose = text; }
        @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, null); }
    };

    /**
     * Pairing and resuming both issue a fresh token, so lanes of an earlier token are refused.
     */
    private void ready(WebSocket socket) throws Exception {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        control = socket; failures = 0;
        socket.send(new JSONObject().put("v", 1).put("type", "ready").put("token", token).put("project", project).put("state", state).toString());
        System.out.println("Headset paired");
    }

    private void command(WebSocket socket, String id, String action, String value) throws Exception {
        String before = state.toString(), error = null;
        switch (action) {
            case "mode" -> { if (listed(project.optJSONArray("modes"), null, value)) state.put("mode", value); else error = "Unknown mode: " + value; }
            case "pause" -> state.put("paused", !state.optBoolean("paused"));
            case "stop" -> state.put("paused", true);
            case "reset" -> state.put("mode", project.getJSONArray("modes").getString(0)).put("paused", false);
            case "light" -> state.put("light", value);
            case "select" -> { if (listed(project.optJSONArray("buildings"), "id", value)) state.put("selected", value); else error = "Unknown building: " + value; }
            case "area" -> state.put("area", value);
            case "view" -> { if (listed(project.optJSONArray("views"), "id", value)) state.put("view", value); else error = "Unknown view: " + value; }
            default -> error = "Unknown action: " + action;
        }
        socket.send(new JSONObject().put("v", 1).put("type", error == null ? "ack" : "error").put("id", id).put("ok", error == null).putOpt("error", error).toString());
        if (!before.equals(state.toString())) socket.send(new JSONObject().put("v", 1).put("type", "state").put("streaming", true).put("state", state).toString());
    }

    private static boolean listed(JSONArray list, String key, String value) {
        for (int index = 0; list != null && index < list.length(); index++) {
            Object item = list.opt(index);
            if (value.equals(item instanceof JSONObject object ? object.optString(key) : item)) return true;
        }
        return false;
    }

    /**
     * Each frame is the 28-byte header that Connection reads, then the left and right JPEGs; a
     * frame that the media socket can't take yet is skipped and counted.
     */
    private void sendFrame() {
        WebSocket socket = media;
        if (socket == null || token == null) return;
        try {
            long start = System.currentTimeMillis();
            byte[] left, right;
            int id;
            synchronized (this) { id = ++frameId; left = eye(id, -6); right = eye(id, 6); }
            ByteBuffer message = ByteBuffer.allocate(28 + left.length + right.length).putInt(0x55525631).putInt(id).putLong(start)
                    .putInt((int) (System.currentTimeMillis() - start)).putInt(left.length).putInt(right.length).put(left).put(right);
            if (socket.queueSize() > 0 || !socket.send(ByteString.of(message.array()))) synchronized (this) { skipped++; }
        } catch (IOException error) { System.out.println("Frame not encoded: " + error); }
    }

    /**
     * Draws one eye's 256×192 view: day or night sky, the selected building as a block shifted by
     * the eye's offset, and a marker that moves with the frame id.
     */
    private byte[] eye(int id, int offset) throws IOException {
        BufferedImage image = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setColor(state.optString("light").equals("night") ? new Color(20, 28, 60) : new Color(150, 200, 255));
        canvas.fillRect(0, 0, 256, 192);
        if (!state.optString("selected").isEmpty()) {
            canvas.setColor(new Color(state.optString("selected").hashCode() & 0xffffff));
            canvas.fillRect(96 + offset, 48, 64, 120);
        }
        canvas.setColor(Color.WHITE);
        canvas.fillRect(id % 248, 176, 8, 12);
        canvas.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Ends the headset's connection as a network drop would, keeping its session for a resume.
     */
    void drop() { WebSocket socket = control; if (socket != null) socket.close(1001, "Workstation link dropped"); }

    @Override public void close() throws IOException {
        frames.shutdownNow();
        discovery.close();
        server.shutdown();
    }
}
