// Stand-in for the app's backend server (not the real one): HTTP plumbing, routing, persistence and the public
// API for tests and the command line. Routes POST /<cmd> (urlencoded body, query string and multipart text parts
// merged), UPLOAD (multipart with one file part "fileData"), GET of the avatar/logo URLs it handed out, and
// POST /admin/feedbackReply?userId=..&content=.. for a support reply. The cmds themselves are in Backend.
package teamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class TeamServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend be;

    private TeamServer(HttpServer http, ExecutorService pool, Backend be) {
        this.http = http;
        this.pool = pool;
        this.be = be;
    }

    /**
     * Starts on 127.0.0.1:port (0 = any free port) with its data in dataDir (created if missing, loaded if present).
     * The system properties team.upgradeVersion, team.upgradeMinVersion, team.upgradeDesc, team.pushApiKey and
     * team.publicBaseUrl give the initial settings.
     */
    public static TeamServer start(int port, File dataDir) {
        try {
            dataDir.mkdirs();
            Backend be = new Backend(dataDir);
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            ExecutorService pool = Executors.newFixedThreadPool(4);
            TeamServer s = new TeamServer(http, pool, be);
            http.createContext("/", s::handle);
            http.setExecutor(pool);
            http.start();
            be.baseUrl = s.baseUrl();
            s.setUpgrade(System.getProperty("team.upgradeVersion"), System.getProperty("team.upgradeMinVersion"),
                    System.getProperty("team.upgradeDesc"));
            s.setPushApiKey(System.getProperty("team.pushApiKey"));
            s.setPublicBaseUrl(System.getProperty("team.publicBaseUrl"));
            synchronized (be) {
                be.save();
            }
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** e.g. "http://127.0.0.1:8080/"; the client builds its URLs as baseUrl() + cmd. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code generated for this mobile (getSMSCode), or null. */
    public String lastSmsCode(String mobile) {
        synchronized (be) {
            JSONObject c = be.table("sms").optJSONObject(mobile);
            return c == null ? null : c.optString("code");
        }
    }

    /** The push channel id and user id stored for this mobile (updatePushId, login), as "channel/user". */
    public String pushIds(String mobile) {
        synchronized (be) {
            JSONObject u = be.userByMobile(mobile);
            return u.optString("pushChannelId") + "/" + u.optString("pushUserId");
        }
    }

    /** Support staff's reply to a user's feedback: listed by getFeedback and announced once by getNotification. */
    public long addFeedbackReply(long userId, String content) {
        synchronized (be) {
            try {
                long id = be.addFeedback(userId, content, "reply", true);
                be.save();
                return id;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A newer app version for the androidUpgrade notification (float-like strings such as "2.3"); null = none. */
    public void setUpgrade(String version, String minimumVersion, String desc) {
        synchronized (be) {
            be.upgradeVersion = version;
            be.upgradeMinVersion = minimumVersion;
            be.upgradeDesc = desc;
        }
    }

    /** The push API key for the pushAccessToken notification; null = omitted. */
    public void setPushApiKey(String key) {
        synchronized (be) {
            be.pushApiKey = key;
        }
    }

    /** The base used inside avatar/logo URLs when the device reaches the server by another address; null = baseUrl(). */
    public void setPublicBaseUrl(String url) {
        synchronized (be) {
            be.publicBaseUrl = url;
        }
    }

    /** Flags "--name=value" set the property team.name (port, data, upgradeVersion, ..); a bare number is the port. */
    public static void main(String[] args) {
        for (String a : args) {
            if (a.startsWith("--") && a.contains("=")) {
                System.setProperty("team." + a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
            } else {
                System.setProperty("team.port", a);
            }
        }
        int port = Integer.parseInt(System.getProperty("team.port", "8080"));
        TeamServer s = start(port, new File(System.getProperty("team.data", "server-data")));
        System.out.println("Team stand-in server at " + s.baseUrl());
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestMethod().equals("GET") && path.startsWith("/static/")) {
                byte[] img;
                synchronized (be) {
                    img = be.staticFile(path.substring(1));
                }
                if (img == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/jpeg", img);
                return;
            }
            Backend.Req q = new Backend.Req();
            parseForm(ex.getRequestURI().getRawQuery(), q.p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) parseMultipart(body, type, q);
            else parseForm(new String(body, StandardCharsets.UTF_8), q.p);

            JSONObject r;
            synchronized (be) {
                if (path.equals("/admin/feedbackReply")) {
                    r = Backend.ok().put("feedbackId", be.addFeedback(Backend.num(q, "userId"), Backend.str(q, "content"), "reply", true));
                    be.save();
                } else {
                    q.cmd = path.substring(1);
                    try {
                        r = be.handle(q);
                    } catch (Backend.Fail f) {
                        r = new JSONObject().put("resultCode", f.code);
                    }
                    if (!Backend.READ_ONLY.contains(q.cmd)) be.save();
                }
            }
            if (q.outBytes != null) send(ex, 200, "application/octet-stream", q.outBytes);
            else send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8", "{\"resultCode\":90000}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** a=1&b=2, URL-decoded as UTF-8; later keys win. */
    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    /** Minimal multipart/form-data: text parts become params; a part with a filename is the uploaded file. */
    private static void parseMultipart(byte[] body, String contentType, Backend.Req q) {
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int from = headEnd + 4, to = Math.max(from, next - 2); // CRLF before the next delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, from, to);
            Matcher n = NAME.matcher(headers), f = FILENAME.matcher(headers);
            if (f.find()) {
                q.file = data;
                q.fileName = f.group(1);
            } else if (n.find()) {
                q.p.put(n.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
