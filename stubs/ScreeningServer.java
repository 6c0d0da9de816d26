// Stand-in for the screening server that SpamScreeningService calls, which can't be had here.
// From the project root: java stubs/ScreeningServer.java PORT TOKEN
// Listens on 127.0.0.1:PORT; POST /api/screen {"number", "token"} gets the score of the number in
// stubs/numbers.csv: HIGH from 10 FTC complaints, MEDIUM from 1, else LOW. Another token gets 401.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScreeningServer {
    public static void main(String[] args) throws Exception {
        String token = args[1];
        Map<String, String[]> numbers = new HashMap<>();
        Files.readAllLines(Path.of("stubs/numbers.csv")).stream().skip(1)
                .map(line -> line.split(",")).forEach(f -> numbers.put(f[0], f));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/screen", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            boolean ok = token.equals(field(body, "token"));
            String reply = "{\"error\":\"invalid token\"}";
            if (ok) {
                String[] f = numbers.getOrDefault(field(body, "number"), new String[] {"", "", "0", ""});
                int complaints = Integer.parseInt(f[2]);
                int level = complaints >= 10 ? 2 : complaints >= 1 ? 1 : 0;
                reply = String.format("{\"score\":\"%s\",\"recommended_action\":\"%s\",\"cnam\":\"%s\","
                        + "\"ftc_complaints\":%d,\"stir_shaken\":\"%s\"}", new String[] {"LOW", "MEDIUM", "HIGH"}[level],
                        new String[] {"allow", "warn", "block"}[level], f[1], complaints, f[3]);
            }
            byte[] out = reply.getBytes("UTF-8");
            ex.sendResponseHeaders(ok ? 200 : 401, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    /** A string field of the request's JSON, escapes undone. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }
}
