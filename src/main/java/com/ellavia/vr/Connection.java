/*
 * Keeps a certificate-pinned WebSocket session with a workstation and turns its binary media
 * messages into stereo bitmap pairs. A control socket pairs with the code or resumes with a saved
 * token. Its "ready" reply opens the pose and media lanes. A generation counter is captured by
 * every listener, so events from an attempt that has been replaced are ignored; reconnect raises
 * it, cancels everything and restarts with a doubling delay. Only the newest encoded message and
 * the newest decoded frame are kept, and replaced ones count as drops. Callers use start, then
 * sendPose, which also pings, and takeFrame, and finally close.
 */
package com.ellavia.vr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.net.Proxy;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

final class Connection {
    /**
     * Media messages above this size (786,432 bytes) are ignored before decoding.
     */
    static final int MAX_FRAME = 768 * 1024;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService decode = Executors.newSingleThreadExecutor();
    /**
     * Latest encoded media message not yet decoded; a newer arrival replaces it.
     */
    private final AtomicReference<ByteString> pending = new AtomicReference<>();
    /**
     * Newest decoded frame, held until takeFrame consumes it.
     */
    private final AtomicReference<Frame> available = new AtomicReference<>();
    /**
     * True while a decode task is queued or running, so at most one exists at a time.
     */
    private final AtomicBoolean decoding = new AtomicBoolean();
    private final OkHttpClient client;
    private final String base, code;
    private volatile WebSocket control, pose, media;
    private volatile String token;
    private volatile boolean closed, needsPairing;
    /**
     * Raised by start, reconnect and close; listeners compare their captured value against it to
     * tell whether they are still current.
     */
    private volatile int generation;
    /**
     * retryMs is the next reconnect delay; pingAt is the elapsedRealtime of the last ping.
     */
    private volatile long retryMs = 700, pingAt;
    volatile String status = "Connecting to workstation", message = "";
    volatile JSONObject project, state;
    volatile long rtt, decodeMs, captureMs, lastMedia, relayDropped;
    final AtomicLong decodeDropped = new AtomicLong();
    /**
     * traffic and metricAt are touched only in decodeFrame; reportedDropped only in sendPose.
     */
    private long traffic, metricAt = SystemClock.elapsedRealtime(), reportedDropped;

    static final class Frame { final int id; final long timestamp; final Bitmap left, right; Frame(int id, long timestamp, Bitmap left, Bitmap right) { this.id = id; this.timestamp = timestamp; this.left = left; this.right = right; } }

    /**
     * The 43-character base64url pin decodes to 32 bytes, the length of a SHA-256 digest; bad
     * input throws before any socket exists.
     */
    Connection(String address, String pin, String pairingCode) throws Exception {
        if (!validAddress(address) || !pin.matches("[A-Za-z0-9_-]{43}") || !pairingCode.matches("[0-9]{6}")) throw new IllegalArgumentException("Invalid local pairing details");
        base = "wss://" + address;
        code = pairingCode;
        byte[] expected = Base64.decode(pin, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // Accepts only the single self-signed workstation certificate whose SHA-256 matches the pinned fingerprint
        X509TrustManager trust = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException("Client certificates are not used"); }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Exactly one certificate is required, and checkValidity throws if it is expired
                // or not yet valid.
                if (chain == null || chain.length != 1) throw new CertificateException("Unexpected workstation certificate chain");
                chain[0].checkValidity();
                // Hashes the whole encoded certificate and compares it with the decoded pin using
                // MessageDigest.isEqual.
                try { if (!MessageDigest.isEqual(expected, MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()))) throw new CertificateException("Workstation fingerprint differs from the supplied fingerprint"); }
                catch (NoSuchAlgorithmException error) { throw new CertificateException(error); }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext tls = SSLContext.getInstance("TLSv1.3");
        tls.init(null, new X509TrustManager[]{trust}, null);
        client = new OkHttpClient.Builder().sslSocketFactory(tls.getSocketFactory(), trust).hostnameVerifier((host, session) -> host.equals(address.split(":")[0])).proxy(Proxy.NO_PROXY).followRedirects(false).followSslRedirects(false).connectTimeout(4, TimeUnit.SECONDS).pingInterval(4, TimeUnit.SECONDS).build();
    }

    static boolean validAddress(String value) {
        if (value == null || !value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}:[0-9]{1,5}")) return false;
        String[] p = value.split("[.:]");
        int first = Integer.parseInt(p[0]), second = Integer.parseInt(p[1]);
        // The regex still admits values such as 300, so each octet is range-checked here.
        for (int i = 0; i < 4; i++) if (Integer.parseInt(p[i]) > 255) return false;
        int port = Integer.parseInt(p[4]);
        return port >= 1024 && port <= 65535 && (first == 10 || (first == 172 && second >= 16 && second <= 31) || (first == 192 && second == 168));
    }

    void start() {
        // After close, or once pairing is needed, this never reconnects; a new Connection is
        // required.
        if (closed || needsPairing) return;
        int current = ++generation;
        control = client.newWebSocket(request("/control", false), new WebSocketListener() {
            @Override public void onOpen(WebSocket socket, Response response) {
                if (current != generation || closed) { socket.cancel(); return; }
                // First contact sends {"v":1,"type":"pair","code":"123456"}; once a token exists
                // it sends "resume" with the token.
                socket.send(json(token == null ? "pair" : "resume", token == null ? "code" : "token", token == null ? code : token));
            }
            @Override public void onMessage(WebSocket socket, String text) {
                if (current != generation || closed) return;
                try {
                    JSONObject body = new JSONObject(text);
                    switch (body.optString("type")) {
                        case "ready":
                            // The token is kept for later resumes and lane authorization; a
                            // successful pairing also resets the backoff.
                            token = body.getString("token");
                            project = body.getJSONObject("project");
                            state = body.optJSONObject("state");
                            status = "Waiting for stereo frames";
                            retryMs = 700;
                            pose = lane("/pose", current);
                            // Both lanes reuse this attempt's generation, so a later reconnect
                            // silences them too.
                            media = lane("/media", current);
                            break;
                        case "state":
                            state = body.optJSONObject("state");
                            if (!body.optBoolean("streaming")) status = "Workstation renderer reconnecting";
                            break;
                        case "pong":
                            // seq carries the elapsedRealtime when sendPose pinged, so the
                            // difference is the round trip, clamped at 0.
                            rtt = Math.max(0, SystemClock.elapsedRealtime() - body.optLong("seq"));
                            relayDropped = body.optLong("skipped");
                            break;
                        // A reply with ok true clears the message; otherwise the error text is
                        // shown.
                        case "ack": case "error": Connection.this.message = body.optBoolean("ok") ? "" : body.optString("error");
                    }
                } catch (Exception ignored) { Log.w("ELLAVIA-VR", "Invalid control reply"); }
            }
            @Override public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(code, null);
                if (current != generation || closed) return;
                // These three close codes stop retrying and require pairing again; any other close
                // schedules a reconnect.
                if (code == 4401 || code == 4409 || code == 4429) { needsPairing = true; status = reason + " · Return to pairing"; cancelLanes(); }
                else reconnect(current);
            }
            @Override public void onFailure(WebSocket socket, Throwable error, Response response) {
                if (current != generation || closed) return;
                // TLS failures, including a fingerprint mismatch, stop retrying instead of
                // looping.
                if (error instanceof SSLException) { needsPairing = true; status = "Certificate verification failed · Check fingerprint"; cancelLanes(); }
                else reconnect(current);
            }
        });
    }

    private Request request(String path, boolean authorized) {
        Request.Builder requestBuilder = new Request.Builder().url(base + path);
        // Only the lanes send the bearer token; control authenticates in its first message.
        if (authorized) requestBuilder.header("Authorization", "Bearer " + token);
        return requestBuilder.build();
    }

    private WebSocket lane(String path, int current) {
        return client.newWebSocket(request(path, true), new WebSocketListener() {
            @Override public void onMessage(WebSocket socket, ByteString bytes) {
                // 36 bytes is the 28-byte header plus two 4-byte JPEG minimums. Pose messages are
                // ignored, but failure or close on either lane restarts the whole session.
                if (path.equals("/media") && current == generation && !closed && bytes.size() >= 36 && bytes.size() <= MAX_FRAME) {
                    // A message not yet picked up by the decoder is overwritten and counted as
                    // dropped.
                    if (pending.getAndSet(bytes) != null) decodeDropped.incrementAndGet();
                    scheduleDecoding(current);
                }
            }
            @Override public void onFailure(WebSocket socket, Throwable error, Response response) { reconnect(current); }
            @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, null); reconnect(current); }
        });
    }

    private void reconnect(int observed) {
        // Posting to the main thread serializes generation changes; when pose and media both fail,
        // the first raises generation and the second sees a mismatch and returns.
        main.post(() -> {
            if (observed != generation || closed || needsPairing) return;
            int next = ++generation;
            cancelLanes();
            if (control != null) control.cancel();
            status = "Reconnecting to workstation";
            // start runs only if nothing else raised generation during the wait; delays go 700,
            // 1400, 2800, 5000, 5000 ms.
            main.postDelayed(() -> { if (generation == next) start(); }, retryMs);
            retryMs = Math.min(5000, retryMs * 2);
        });
    }

    void networkChanged() { reconnect(generation); }

    private void cancelLanes() {
        if (pose != null) pose.cancel(); if (media != null) media.cancel();
        // Clearing both slots keeps frames from an old session from being decoded or shown after
        // reconnecting.
        pose = media = null; pending.set(null); available.set(null);
    }

    private void scheduleDecoding(int current) {
        if (!decoding.compareAndSet(false, true)) return;
        // The task drains pending until empty. If a message lands after the loop ends but before
        // the flag resets, the finally block reschedules so it is not stranded.
        try { decode.execute(() -> { try { ByteString frame; while ((frame = pending.getAndSet(null)) != null && current == generation && !closed) decodeFrame(frame, current); } finally { decoding.set(false); if (pending.get() != null && !closed) scheduleDecoding(generation); } }); }
        catch (RejectedExecutionException ignored) { decoding.set(false); }
    }

    private static Bitmap jpeg(byte[] data, int offset, int length) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, offset, length, options);
        // The bounds-only pass rejects images outside 64–1024 by 64–768 before any pixel memory is
        // allocated; decodeByteArray also yields null for undecodable data.
        if (options.outWidth < 64 || options.outWidth > 1024 || options.outHeight < 64 || options.outHeight > 768) return null;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(data, offset, length, options);
    }

    // Header: magic, id, timestamp, capture time, left and right JPEG sizes (28 bytes), then both JPEGs
    private void decodeFrame(ByteString frame, int current) {
        long start = SystemClock.elapsedRealtime();
        ByteBuffer value = frame.asByteBuffer();
        // Messages with any other leading value are ignored.
        if (value.getInt() != 0x55525631) return;
        int frameId = value.getInt();
        long timestamp = value.getLong();
        // Capture time is an unsigned 32-bit value widened to long.
        long capture = Integer.toUnsignedLong(value.getInt());
        int leftLength = value.getInt(), rightLength = value.getInt();
        // The long sum avoids int overflow; a 100-byte message leaves 72 bytes, so lengths 40 and
        // 32 pass.
        if (leftLength < 4 || rightLength < 4 || (long) leftLength + rightLength != value.remaining()) return;
        byte[] encoded = frame.toByteArray();
        // Offsets count from the start of the whole message, so the left JPEG starts right after
        // the 28-byte header.
        Bitmap left = jpeg(encoded, 28, leftLength), right = jpeg(encoded, 28 + leftLength, rightLength);
        // Generation is checked again because a reconnect may happen while decoding.
        if (left == null || right == null || current != generation || closed) return;
        if (available.getAndSet(new Frame(frameId, timestamp, left, right)) != null) decodeDropped.incrementAndGet();
        lastMedia = SystemClock.elapsedRealtime(); captureMs = capture; decodeMs = lastMedia - start; status = "Connected";
        traffic += frame.size();
        long interval = lastMedia - metricAt;
        if (interval >= 5000) {
            // kbps is bits per millisecond, e.g. 3,000,000 bytes over 5,000 ms gives 4,800.
            Log.i("ELLAVIA-VR", "stream RTT_ms=" + rtt + " decode_ms=" + decodeMs + " capture_ms=" + captureMs + " droppedRx=" + decodeDropped + " droppedRelay=" + relayDropped + " kbps=" + traffic * 8 / interval);
            traffic = 0; metricAt = lastMedia;
        }
    }

    /**
     * Returns null when no new frame has been decoded since the previous call.
     */
    Frame takeFrame() { return available.getAndSet(null); }
    void sendPose(String packet) {
        WebSocket socket = pose;
        // Pose packets are dropped while no lane exists or once 2048 bytes are queued.
        if (socket != null && socket.queueSize() < 2048) socket.send(packet);
        long now = SystemClock.elapsedRealtime();
        if (now - pingAt >= 2000) {
            pingAt = now;
            // Sets lagging when more than 5 frames were dropped since the previous ping, sent at
            // most every 2 s.
            long dropped = decodeDropped.get();
            boolean lagging = dropped - reportedDropped > 5;
            reportedDropped = dropped;
            send("{\"v\":1,\"type\":\"ping\",\"seq\":" + now + ",\"rtt\":" + rtt + ",\"lagging\":" + lagging + "}");
        }
    }
    /**
     * Nothing goes out before pairing yields a token or once 16384 bytes are queued.
     */
    void send(String packet) { WebSocket socket = control; if (socket != null && token != null && socket.queueSize() < 16384) socket.send(packet); }
    void close() {
        // The disconnect is queued while control is still set, before closed and the generation
        // change silence every callback.
        send("{\"v\":1,\"type\":\"disconnect\"}");
        closed = true; generation++; cancelLanes();
        if (control != null) control.close(1000, "Leaving ELLAVIA VR");
        // The client dispatcher and decode executor are shut down, so this instance cannot be
        // restarted.
        client.connectionPool().evictAll(); client.dispatcher().executorService().shutdown(); decode.shutdownNow();
    }
    /**
     * JSONObject.quote escapes the type and value, so a token cannot break the packet's structure.
     */
    private static String json(String type, String key, String value) { return "{\"v\":1,\"type\":" + JSONObject.quote(type) + ",\"" + key + "\":" + JSONObject.quote(value) + "}"; }
}
