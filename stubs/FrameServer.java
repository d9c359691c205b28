/*
 * Replaces the app's own server, which can't be had: a small working one that takes the app's
 * logins and its raw YUV frame batches, with the JDK alone.
 *
 *   java stubs/FrameServer.java PORT USER:PASSWORD...
 *
 * POST /mobile_login takes {"username","password"} and answers {"token": <new token>} for an
 * account given at start, else 401. POST /upload_raw_YUV_frames takes a batch only with a token
 * header that it issued (else 401): a 4-byte big-endian count, then per frame an 8-byte timestamp,
 * 4-byte width, height and size, and size bytes. A body that doesn't parse answers 400.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrameServer {
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        FrameServer server = new FrameServer();
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            server.accounts.put(account[0], account[1]);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        http.createContext("/mobile_login", server::login);
        http.createContext("/upload_raw_YUV_frames", server::upload);
        http.start();
        System.out.println("FrameServer listening on port " + args[0] + ", accounts "
                + server.accounts.keySet());
    }

    private void login(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String user = field(body, "username");
        String password = field(body, "password");
        if (user == null || password == null || !password.equals(accounts.get(user))) {
            answer(exchange, 401, "{\"error\": \"invalid login or password\"}", "login " + user);
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, user);
        answer(exchange, 200, "{\"token\": \"" + token + "\"}", "login " + user);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String user = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("token")));
        if (user == null) {
            answer(exchange, 401, "unknown token", "upload");
            return;
        }
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
        String format = exchange.getRequestHeaders().getFirst("X-YUV-Format");
        String frames;
        try {
            int count = in.readInt();
            if (count < 0) {
                throw new IOException("negative count");
            }
            Set<String> kinds = new LinkedHashSet<>();
            for (int i = 0; i < count; i++) {
                in.readLong();
                int width = in.readInt();
                int height = in.readInt();
                int size = in.readInt();
                if (size < 0) {
                    throw new IOException("negative size");
                }
                in.readFully(new byte[size]);
                kinds.add(width + "x" + height + ", " + size + " bytes a frame");
            }
            if (in.available() > 0) {
                throw new IOException("bytes after the last frame");
            }
            frames = count + " frames from " + user + " (" + format + "): " + String.join("; ", kinds);
        } catch (IOException e) {
            answer(exchange, 400, "bad batch: " + e, "upload from " + user);
            return;
        }
        answer(exchange, 200, "received " + frames, "upload");
    }

    /** The string value of a top-level JSON field, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder value = new StringBuilder();
        while (escape.find()) {
            String e = escape.group(1);
            String c = switch (e.charAt(0)) {
                case 'u' -> String.valueOf((char) Integer.parseInt(e.substring(1), 16));
                case 'n' -> "\n";
                case 't' -> "\t";
                case 'r' -> "\r";
                case 'b' -> "\b";
                case 'f' -> "\f";
                default -> e;
            };
            escape.appendReplacement(value, Matcher.quoteReplacement(c));
        }
        return escape.appendTail(value).toString();
    }

    private static void answer(HttpExchange exchange, int status, String text, String what)
            throws IOException {
        System.out.println(what + ": " + status + " " + text);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
