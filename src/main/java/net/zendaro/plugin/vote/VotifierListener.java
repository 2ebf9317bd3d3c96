/*
 * Runs a TCP vote receiver on its own daemon threads. start loads or creates the RSA key pair,
 * binds the port and hands an accept loop to a cached pool, which gives each connection its own
 * task. Each connection is greeted with a fresh random challenge. The first bytes then decide
 * whether the client sent a bare v2 JSON line, a framed v2 message or a 256-byte v1 RSA block.
 * Accepted votes reach the plugin's handleVote on the server main thread through the scheduler,
 * and stop closes the socket to end the blocked accept.
 */
package net.zendaro.plugin.vote;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.zendaro.plugin.ZendaRoPlugin;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.Bukkit;

/**
 * Lightweight Votifier server.
 * Supports both Votifier v1 (RSA 256-byte) and NuVotifier v2 (JSON with a plain or Base64 payload,
 * sent bare or framed by the 0x733A magic and a 2-byte length).
 * On first start, generates a 2048-bit RSA keypair in the plugin's rsa/ folder
 * and prints the public key to console so users can paste it into vote sites.
 */
public class VotifierListener {

    /** Longest v2 JSON line read; the framed form's 2-byte length allows no more either. */
    private static final int MAX_V2_PACKET = 65535;

    /**
     * keyPair and publicKeyPem are filled in by start before any connection is accepted. running
     * is volatile so the accept thread sees stop() called from another thread.
     */
    private final ZendaRoPlugin plugin;
    private ServerSocket serverSocket;
    private ExecutorService executor;
    private volatile boolean running = false;
    private KeyPair keyPair;
    private String publicKeyPem;

    public VotifierListener(ZendaRoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The key pair is loaded first, so a broken key file aborts start before the port is bound.
     * Bind failures propagate to the caller.
     */
    public void start(int port) throws Exception {
        keyPair = loadOrGenerateKeyPair();

        serverSocket = new ServerSocket();
        // Lets the port be rebound right after a restart while old connections are still in
        // TIME_WAIT.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));

        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            // Names threads zendaro-votifier-1, -2 and so on. They are daemons, so they never keep
            // the JVM alive at shutdown.
            private int count = 0;
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "zendaro-votifier-" + (++count));
                t.setDaemon(true);
                return t;
            }
        });

        // Set before the loop is submitted, otherwise acceptLoop would see false and exit at once.
        running = true;
        executor.submit(new Runnable() {
            public void run() { acceptLoop(); }
        });

        // Warn if v2 token is missing
        String v2Token = plugin.getConfig().getString("votifier.token", "");
        // This only logs a warning. The actual accept or refuse decision is made for each vote in
        // handleV2.
        if (v2Token == null || v2Token.trim().isEmpty()) {
            plugin.getLogger().warning("[Votifier] votifier.token is not set — NuVotifier v2 votes will be "
                + (plugin.getConfig().getBoolean("votifier.require-v2-token", true) ? "refused" : "accepted without HMAC signature verification")
                + ". Set a token for full security.");
        }

        plugin.getLogger().info("Votifier listener started on port " + port);
        plugin.getLogger().info("=== ZendaRo Votifier Public Key ===");
        plugin.getLogger().info("Paste this into vote sites that require a Votifier public key:");
        // The PEM is logged one line at a time so that every line carries the logger prefix.
        for (String line : publicKeyPem.split("\n")) {
            plugin.getLogger().info(line);
        }
        plugin.getLogger().info("Key also saved to: plugins/ZendaRo/rsa/public.key");
    }

    public void stop() {
        running = false;
        // Closing the socket makes the blocked accept throw. running is already false, so that
        // exception is not logged.
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {}
        // shutdownNow interrupts handler threads, including those still reading from a client.
        if (executor != null) executor.shutdownNow();
    }

    public String getPublicKeyPem() { return publicKeyPem; }

    // ── Accept loop ─────────────────────────────────────────────────────────────

    private void acceptLoop() {
        // Each accepted socket is handed to the pool, so a slow client never holds up the next
        // accept.
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                executor.submit(new Runnable() {
                    public void run() { handleConnection(socket); }
                });
            } catch (IOException e) {
                // After logging, the loop keeps accepting while running.
                if (running) plugin.getLogger().warning("[Votifier] Accept error: " + e.getMessage());
            }
        }
    }

    // ── Connection handler ───────────────────────────────────────────────────────

    private void handleConnection(Socket socket) {
        try {
            // A 10-second read timeout frees the thread when a client connects but never sends
            // anything.
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // Send v2 greeting with a random challenge
            String challenge = generateChallenge();
            // The same greeting goes to every client. A v2 payload must echo this exact challenge
            // back, while v1 clients ignore it.
            out.write(("VOTIFIER 2.9 " + challenge + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();

            // Peek first byte to detect v2 ('{', or the framed 0x733A magic) vs v1 binary
            byte[] first = new byte[1];
            // If the client closes before sending a byte, this throws EOFException, which is
            // caught below and the socket closed.
            in.readFully(first);

            if (first[0] == '{') {
                // NuVotifier v2 JSON packet
                StringBuilder sb = new StringBuilder("{");
                // The leading '{' was already consumed, so the builder starts with it. Reading
                // stops at a newline, at end of stream or once the builder holds MAX_V2_PACKET
                // chars.
                int b;
                while ((b = in.read()) != -1 && b != '\n' && sb.length() < MAX_V2_PACKET) sb.append((char) b);
                handleV2(sb.toString(), challenge);
            } else {
                // Votifier v1 binary RSA packet (256 bytes starting with first[0])
                byte[] rest = new byte[255];
                // Only one more byte is read at first, so the framed v2 magic can be checked
                // before committing to a full 256-byte v1 read.
                in.readFully(rest, 0, 1);
                // readUnsignedShort reads the length big-endian as 0..65535. The message is then
                // read in full, and a short stream throws EOFException.
                if (first[0] == 0x73 && rest[0] == 0x3A) {
                    // NuVotifier v2 framed packet: magic 0x733A, a 2-byte length, then the JSON message
                    byte[] message = new byte[in.readUnsignedShort()];
                    in.readFully(message);
                    handleV2(new String(message, StandardCharsets.UTF_8), challenge);
                    // This return skips the v1 path, and the finally block still closes the
                    // socket.
                    return;
                }
                // rest[0] already holds the second byte, so 1 + 1 + 254 gives the full 256-byte
                // RSA block.
                in.readFully(rest, 1, 254);
                byte[] encrypted = new byte[256];
                encrypted[0] = first[0];
                System.arraycopy(rest, 0, encrypted, 1, 255);
                handleV1(encrypted);
            }

        } catch (Exception e) {
            // Logged at FINE so that timeouts and dropped connections stay out of the normal log.
            plugin.getLogger().log(Level.FINE, "[Votifier] Connection error: " + e.getMessage());
        } finally {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    // ── Votifier v1 (RSA) ────────────────────────────────────────────────────────

    private void handleV1(byte[] encrypted) {
        try {
            // The "RSA" transformation uses the provider's default padding. Decryption fails
            // unless the block was encrypted with the matching public key.
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] decrypted = cipher.doFinal(encrypted);
            String block = new String(decrypted, StandardCharsets.UTF_8);
            // Only the text before the first NUL character is kept.
            int nullIdx = block.indexOf('\0');
            if (nullIdx >= 0) block = block.substring(0, nullIdx);

            // Lines are split on '\n'. Only the header, the service name and the username are
            // used.
            String[] parts = block.trim().split("\n");
            // Format: HEADER, serviceName, username, address, timestamp
            if (parts.length < 3 || !"VOTE".equals(parts[0].trim())) {
                plugin.getLogger().warning("[Votifier] Invalid v1 vote block received.");
                return;
            }

            final String serviceName = parts.length > 1 ? parts[1].trim() : "unknown";
            final String username    = parts.length > 2 ? parts[2].trim() : "";

            if (username.isEmpty()) {
                plugin.getLogger().warning("[Votifier] v1 vote missing username — ignored.");
                return;
            }

            plugin.getLogger().info("[Votifier] Vote from " + serviceName + " for: " + username);
            // The vote is handed to the main thread because Bukkit's API is meant to be used from
            // there. Each vote gets a random id prefixed with its protocol.
            Bukkit.getScheduler().runTask(plugin, new Runnable() {
                public void run() {
                    plugin.handleVote(username, "v1-" + UUID.randomUUID(), serviceName);
                }
            });

        } catch (Exception e) {
            plugin.getLogger().warning("[Votifier] Failed to decrypt v1 vote: " + e.getMessage());
        }
    }

    // ── NuVotifier v2 (JSON + plain or Base64 payload) ───────────────────────────

    private void handleV2(String json, String expectedChallenge) {
        try {
            JsonObject packet = JsonParser.parseString(json).getAsJsonObject();
            if (!packet.has("payload") || !packet.has("signature")) {
                plugin.getLogger().warning("[Votifier] v2 packet missing payload/signature.");
                return;
            }

            String payloadText = packet.get("payload").getAsString();
            String sigB64      = packet.get("signature").getAsString();
            // A payload whose trimmed text starts with '{' is taken as raw JSON text. Anything
            // else is Base64-decoded, and the HMAC is computed over the resulting bytes.
            byte[] payloadBytes = payloadText.trim().startsWith("{")
                ? payloadText.getBytes(StandardCharsets.UTF_8) : Base64.getDecoder().decode(payloadText);

            String token        = plugin.getConfig().getString("votifier.token", "");
            boolean requireToken = plugin.getConfig().getBoolean("votifier.require-v2-token", true);

            // With a token set, the signature must equal HMAC-SHA256 of the payload bytes keyed by
            // the UTF-8 token. MessageDigest.isEqual compares the two in constant time.
            if (token != null && !token.trim().isEmpty()) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(
                    token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                byte[] expected = mac.doFinal(payloadBytes);
                // Malformed Base64 throws IllegalArgumentException, which the catch below turns
                // into a logged rejection.
                byte[] received = Base64.getDecoder().decode(sigB64);
                if (!MessageDigest.isEqual(expected, received)) {
                    plugin.getLogger().warning("[Votifier] v2 vote rejected: invalid HMAC signature.");
                    return;
                }
            } else if (requireToken) {
                // Strict mode: no token configured but token required
                plugin.getLogger().warning("[Votifier] v2 vote rejected: no token configured and require-v2-token=true.");
                return;
            }
            // No token configured and require-v2-token set to false → accept with warning above

            // Parse payload JSON
            String payloadJson = new String(payloadBytes, StandardCharsets.UTF_8);
            // The challenge is checked only after the signature. A payload without one reads as an
            // empty string and can never match the 32-character hex challenge from the greeting.
            JsonObject payload = JsonParser.parseString(payloadJson).getAsJsonObject();

            String payloadChallenge = payload.has("challenge") ? payload.get("challenge").getAsString() : "";
            if (!expectedChallenge.equals(payloadChallenge)) {
                plugin.getLogger().warning("[Votifier] v2 vote rejected: challenge mismatch.");
                return;
            }

            // A missing username becomes an empty string, which the check below rejects.
            final String username    = payload.has("username")    ? payload.get("username").getAsString()    : "";
            final String serviceName = payload.has("serviceName") ? payload.get("serviceName").getAsString() : "unknown";

            if (username.isEmpty()) {
                plugin.getLogger().warning("[Votifier] v2 vote missing username — ignored.");
                return;
            }

            plugin.getLogger().info("[Votifier] v2 vote from " + serviceName + " for: " + username);
            Bukkit.getScheduler().runTask(plugin, new Runnable() {
                public void run() {
                    plugin.handleVote(username, "v2-" + UUID.randomUUID(), serviceName);
                }
            });

        } catch (Exception e) {
            // JSON parse errors, non-string fields and unknown algorithms all end here, and the
            // vote is dropped.
            plugin.getLogger().warning("[Votifier] Failed to process v2 vote: " + e.getMessage());
        }
    }

    // ── RSA key management ───────────────────────────────────────────────────────

    private KeyPair loadOrGenerateKeyPair() throws Exception {
        // The rsa folder is created on first start.
        File rsaDir = new File(plugin.getDataFolder(), "rsa");
        if (!rsaDir.exists()) rsaDir.mkdirs();

        File pubFile  = new File(rsaDir, "public.key");
        File privFile = new File(rsaDir, "private.key");

        // Both files must exist. If either is missing, a new pair is generated and both files are
        // overwritten, so vote sites then need the new public key.
        if (pubFile.exists() && privFile.exists()) {
            byte[] pubDer  = decodePem(readFile(pubFile));
            byte[] privDer = decodePem(readFile(privFile));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // Public keys are decoded as X.509 SubjectPublicKeyInfo and private keys as PKCS#8,
            // matching the getEncoded formats written at generation.
            PublicKey  pub  = kf.generatePublic(new X509EncodedKeySpec(pubDer));
            PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(privDer));
            // The public key text is logged exactly as read from disk.
            publicKeyPem = readFile(pubFile);
            plugin.getLogger().info("[Votifier] Loaded existing RSA keypair.");
            return new KeyPair(pub, priv);
        }

        // Generate new 2048-bit keypair
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048, new SecureRandom());
        KeyPair pair = kpg.generateKeyPair();

        String pubPem  = encodePem("PUBLIC KEY",  pair.getPublic().getEncoded());
        String privPem = encodePem("PRIVATE KEY", pair.getPrivate().getEncoded());
        // Both files are written before the pair is returned, so the next start loads this same
        // pair.
        writeFile(pubFile, pubPem);
        writeFile(privFile, privPem);

        publicKeyPem = pubPem;
        plugin.getLogger().info("[Votifier] Generated new 2048-bit RSA keypair.");
        return pair;
    }

    private static String generateChallenge() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(32);
        // 16 random bytes become 32 lowercase hex characters. Masking with 0xff turns a byte of -1
        // into "ff".
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String encodePem(String label, byte[] der) {
        // The MIME encoder wraps Base64 at 64 characters per line with '\n' separators.
        String b64 = Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der);
        return "-----BEGIN " + label + "-----\n" + b64 + "\n-----END " + label + "-----\n";
    }

    private static byte[] decodePem(String pem) {
        StringBuilder sb = new StringBuilder();
        // Splitting on runs of CR and LF handles both line-ending styles. Only the Base64 body
        // lines are kept, without the BEGIN and END lines or blank lines.
        for (String line : pem.split("[\r\n]+")) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("-----") && !trimmed.isEmpty()) sb.append(trimmed);
        }
        return Base64.getDecoder().decode(sb.toString());
    }

    private static String readFile(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            // The buffer is sized from the file length. read may return fewer bytes than asked, so
            // it loops until the buffer is full or the stream ends.
            byte[] buf = new byte[(int) file.length()];
            int read = 0;
            while (read < buf.length) {
                int n = fis.read(buf, read, buf.length - read);
                if (n == -1) break;
                read += n;
            }
            return new String(buf, 0, read, StandardCharsets.UTF_8);
        } finally {
            fis.close();
        }
    }

    private static void writeFile(File file, String content) throws IOException {
        // An existing file is truncated and overwritten.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            fos.close();
        }
    }
}
