// The stand-in of the shop's web API (the real PHP server can't be had), see the API contract (API.md).
// This file is the HTTP plumbing: form and multipart parsing, the _token check (Discuz authcode
// DECODE), the Yauth session cookie, the JSON envelope, uploaded files and the operator members.
package beautyshop.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    static final String COOKIE = "BeautyYauth";
    static final String TOKEN = "YOUR_TOKEN", SECURITY = "YOUR_SECURITY";

    private final Actions actions = new Actions(this);
    private final Map<String, Integer> sessions = new HashMap<>();   // cookie value -> user id
    private final List<byte[]> uploads = new ArrayList<>();          // uploads/<index+1>.jpg
    private final Set<String> failing = new HashSet<>();             // module/action to answer once with an error page
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService pool;

    public ApiServer() {
    }

    /** Listens on 127.0.0.1 on a free port. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "beautyshop-api");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
    }

    /** http://127.0.0.1:&lt;port&gt;/index.php */
    public String url() {
        return base() + "/index.php";
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
        pool = null;
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- operator members (tests and the start command play the server's operator) ----

    /** Adds an entry to the about list (getAbout). */
    public synchronized void addAbout(String contact) {
        actions.abouts.add(contact);
    }

    /** Names a forum board: type, name, about (getForum). */
    public synchronized void addBoard(int type, String name, String about) {
        actions.boards.put(type, new String[]{name, about});
    }

    /** The last SMS code sent to that mobile, or null. */
    public synchronized String lastCode(String mobile) {
        return actions.codes.get(mobile);
    }

    /** The next call of module/action answers HTTP 500 with a text page, as a failing server does. */
    public synchronized void failNext(String module, String action) {
        failing.add(module + "/" + action);
    }

    /** Stored feedback, oldest first: {user id, contact, time}. */
    public synchronized List<String[]> feedback() {
        List<String[]> copy = new ArrayList<>();
        for (String[] f : actions.feedback) copy.add(f.clone());
        return copy;
    }

    // ---- uploads ----

    /** Keeps the bytes (caller holds the lock), answers the URL they are served at. */
    String saveUpload(byte[] bytes) {
        uploads.add(bytes);
        return base() + "/uploads/" + uploads.size() + ".jpg";
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.startsWith("/uploads/")) {
                serveUpload(ex, path.substring("/uploads/".length()));
                return;
            }
            if (!method.equals("POST") || !path.endsWith("/index.php")) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = new HashMap<>();
            byte[][] file = {null};
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, boundary(type), fields, file);
            } else {
                parseForm(new String(body, StandardCharsets.ISO_8859_1), fields);
            }
            String json;
            String setCookie = null;
            synchronized (this) {
                if (failing.remove(fields.get("m") + "/" + fields.get("a"))) {
                    send(ex, 500, "text/plain; charset=utf-8", "server error".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Actions.Reply reply;
                if (!TOKEN.equals(authcodeDecode(fields.get("_token"), SECURITY))) {
                    reply = Actions.fail("非法请求");
                } else if (!"Api".equals(fields.get("g"))) {
                    reply = Actions.fail("未知操作");
                } else {
                    reply = actions.call(fields.get("m"), fields.get("a"), fields,
                            sessionUser(ex.getRequestHeaders().get("Cookie")), file[0]);
                }
                if (reply.login != null) {
                    byte[] r = new byte[16];
                    random.nextBytes(r);
                    String value = hex(r);
                    sessions.put(value, reply.login);
                    setCookie = COOKIE + "=" + value + "; Path=/";
                }
                json = reply.json();
            }
            if (setCookie != null) ex.getResponseHeaders().add("Set-Cookie", setCookie);
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveUpload(HttpExchange ex, String name) throws IOException {
        byte[] bytes = null;
        Matcher m = Pattern.compile("(\\d+)\\.jpg").matcher(name);
        if (m.matches()) {
            synchronized (this) {
                int n = Integer.parseInt(m.group(1));
                if (n >= 1 && n <= uploads.size()) bytes = uploads.get(n - 1);
            }
        }
        if (bytes == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "image/jpeg", bytes);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The user id of the session named in a Cookie header (a cookie whose name contains Yauth), or null. */
    private Integer sessionUser(List<String> cookieHeaders) {
        if (cookieHeaders == null) return null;
        for (String header : cookieHeaders) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).trim().contains("Yauth")) {
                    Integer uid = sessions.get(pair.substring(eq + 1).trim());
                    if (uid != null) return uid;
                }
            }
        }
        return null;
    }

    // ---- body parsing ----

    private static void parseForm(String body, Map<String, String> fields) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            // Form field names are kept exactly as sent. PHP turns dots and spaces in incoming
            // field names into underscores and builds arrays from bracketed names such as a[]=1;
            // this parser does neither. A repeated name keeps its last value here, as in PHP.
            fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(contentType);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
    }

    private static final Pattern NAME = Pattern.compile("(?i);\\s*name=(?:\"([^\"]*)\"|([^;\\s]+))");
    private static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename\\*?=");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*([^;\\s]+)");

    /** Text parts go to fields; the first part with a filename (or a non-text type) is the file. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, byte[][] file) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;                                      // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = Math.max(start, next - 2);             // CRLF before the next delimiter
            int headEnd = indexOf(body, crlf2, start);
            if (headEnd >= 0 && headEnd <= end) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, Math.min(headEnd + 4, end), end);
                Matcher name = NAME.matcher(head);
                Matcher partType = PART_TYPE.matcher(head);
                boolean isFile = FILENAME.matcher(head).find()
                        || (partType.find() && !partType.group(1).toLowerCase().startsWith("text/"));
                if (isFile) {
                    if (file[0] == null) file[0] = content;
                } else if (name.find()) {
                    fields.put(name.group(1) != null ? name.group(1) : name.group(2),
                            new String(content, StandardCharsets.UTF_8));
                }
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

    // ---- the _token: Discuz authcode DECODE (ckey_length 4), on bytes like PHP ----

    /** The plain text of a Discuz authcode string, or "" when it doesn't decode (bad check or expired). */
    static String authcodeDecode(String input, String key) {
        if (input == null || input.length() < 4) return "";
        try {
            key = md5(key.getBytes(StandardCharsets.UTF_8));
            String keya = md5(ascii(key.substring(0, 16)));
            String keyb = md5(ascii(key.substring(16, 32)));
            String keyc = input.substring(0, 4);
            byte[] cryptkey = ascii(keya + md5(ascii(keya + keyc)));
            StringBuilder b64 = new StringBuilder(input.substring(4));
            while (b64.length() % 4 != 0) b64.append('=');
            // Java's basic decoder throws on any character outside the base64 alphabet, so such a
            // token reads as "" here. PHP's base64_decode, which Discuz authcode calls in its
            // default mode, skips those characters and goes on decoding.
            byte[] data = Base64.getDecoder().decode(b64.toString());

            int[] box = new int[256];
            for (int i = 0; i < 256; i++) box[i] = i;
            for (int i = 0, j = 0; i < 256; i++) {
                j = (j + box[i] + (cryptkey[i % cryptkey.length] & 0xff)) % 256;
                int t = box[i]; box[i] = box[j]; box[j] = t;
            }
            byte[] result = new byte[data.length];
            for (int i = 0, a = 0, j = 0; i < data.length; i++) {
                a = (a + 1) % 256;
                j = (j + box[a]) % 256;
                int t = box[a]; box[a] = box[j]; box[j] = t;
                result[i] = (byte) (data[i] ^ box[(box[a] + box[j]) % 256]);
            }
            if (result.length < 26) return "";
            String head = new String(result, 0, 26, StandardCharsets.ISO_8859_1);
            if (!head.substring(0, 10).matches("\\d{10}")) return "";
            long expiry = Long.parseLong(head.substring(0, 10));
            // Discuz authcode accepts a timed token only while its expiry minus time() is above
            // zero. A token whose expiry equals the current second therefore still decodes here
            // but not there.
            if (expiry != 0 && expiry < System.currentTimeMillis() / 1000) return "";
            byte[] text = Arrays.copyOfRange(result, 26, result.length);
            byte[] checked = new byte[text.length + 32];
            System.arraycopy(text, 0, checked, 0, text.length);
            System.arraycopy(ascii(keyb), 0, checked, text.length, 32);
            if (!head.substring(10, 26).equals(md5(checked).substring(0, 16))) return "";
            return new String(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {               // not base64
            return "";
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** md5, lowercase hex. */
    static String md5(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
