// Stand-in for the publisher's passport server (not the real one): turns a provider's answer (or the sms /
// email form) into the SDK's jwt, and serves the game's price list. Plain JDK; run:
// java stubs/passport/PassportServer.java 8787 stubs/passport/products.csv
// POST /passport, body JSON {"provider":..,"openid":..,"idtoken":..} / {"provider":"sms","phone":..,"code":..}
// / {"provider":"email","email":..,"pwd":..} (+ "appid", "guid"); answers {"code":0,"jwt":..} or
// {"code":1,"msg":..}. Accounts live in memory; an email account keeps the password it first signed in with.
// GET /products answers the catalogue named at start (lines "productid,amount,currency", amount a whole number)
// as [{"productid":..,"amount":..,"currency":..}]; [] without one.
package passport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PassportServer {
    private static final byte[] SECRET = "passport stand-in secret".getBytes(StandardCharsets.UTF_8);
    private static final Map<String, Integer> uids = new HashMap<>();
    private static final Map<String, String> passwords = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("passport stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/passport");
    }

    public static HttpServer start(int port) throws IOException {
        return start(port, null);
    }

    public static HttpServer start(int port, Path catalogue) throws IOException {
        String products = catalogue == null ? "[]" : products(catalogue);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/passport", PassportServer::handle);
        server.createContext("/products", exchange -> answer(exchange, 200, products));
        server.start();
        return server;
    }

    /** The catalogue file as the JSON array that /products answers; a malformed line stops the start. */
    private static String products(Path catalogue) throws IOException {
        StringBuilder json = new StringBuilder();
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            String[] f = line.split(",");
            if (f.length != 3) throw new IllegalArgumentException("catalogue line is not productid,amount,currency: " + line);
            json.append(json.length() == 0 ? "" : ",").append("{\"productid\":\"").append(escape(f[0].trim()))
                    .append("\",\"amount\":").append(Long.parseLong(f[1].trim()))
                    .append(",\"currency\":\"").append(escape(f[2].trim())).append("\"}");
        }
        return "[" + json + "]";
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if ("OPTIONS".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            answer = signIn(body.toString(StandardCharsets.UTF_8));
        }
        answer(exchange, answer.contains("\"jwt\"") ? 200 : 400, answer);
    }

    private static void answer(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static synchronized String signIn(String request) {
        String provider = field(request, "provider");
        String identifier;
        if ("sms".equals(provider)) {
            if (field(request, "phone").isEmpty() || field(request, "code").isEmpty()) return error("phone and code are required");
            identifier = field(request, "phone");
        } else if ("email".equals(provider)) {
            String email = field(request, "email"), password = field(request, "pwd");
            if (email.isEmpty() || password.isEmpty()) return error("email and pwd are required");
            if (!password.equals(passwords.computeIfAbsent(email, k -> password))) return error("wrong password");
            identifier = email;
        } else {
            if (provider.isEmpty() || field(request, "openid").isEmpty()) return error("provider and openid are required");
            identifier = provider + ":" + field(request, "openid");
        }
        Integer uid = uids.computeIfAbsent(provider + "|" + identifier, k -> 100001 + uids.size());
        long now = System.currentTimeMillis() / 1000;
        String claims = "{\"uid\":\"" + uid + "\",\"appid\":\"" + escape(field(request, "appid")) + "\",\"guid\":\""
                + escape(field(request, "guid")) + "\",\"provider\":\"" + escape(provider) + "\",\"identifier\":\""
                + escape(identifier) + "\",\"idmd5\":\"" + md5(identifier) + "\",\"age\":0,\"guest\":0,\"iat\":" + now + ",\"exp\":" + (now + 30L * 24 * 3600) + "}";
        String unsigned = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + base64Url(claims);
        return "{\"code\":0,\"jwt\":\"" + unsigned + "." + sign(unsigned) + "\"}";
    }

    /** Reads one string field of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String error(String msg) {
        return "{\"code\":1,\"msg\":\"" + msg + "\"}";
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(String unsigned) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
