// Stand-in for the conference app's backend: one HTTPS server (127.0.0.1:1344 by default) that answers
// the routes the app calls on its nine api.*.example host names (see stubs/hosts), working on an
// in-memory store loaded from a JSON data file (stubs/backend/data.json by default). Its certificate, for
// the nine names, is in stubs/backend/backend.p12 (password changeit), which the test JVM trusts (pom.xml).
//
// Standalone: java -cp <test classes>:<gson jar> backend.Backend [dataFile] [port]
// Tests:      Backend b = Backend.start("stubs/backend/data.json", 1344); ... b.stop();
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    public static final int DEFAULT_PORT = 1344;
    public static final String DEFAULT_DATA = "stubs/backend/data.json";
    public static final String KEY_STORE = "stubs/backend/backend.p12";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Sms sms = new Sms();
    private final Accounts accounts;
    private final Sync sync;
    private final Sessions sessions;
    private final People people;
    private final Extras extras;
    private final Quiz quiz;

    private Backend(Store store, int port) throws IOException {
        this.store = store;
        this.accounts = new Accounts(store, sms);
        this.sync = new Sync(store);
        this.sessions = new Sessions(store);
        this.people = new People(store);
        this.extras = new Extras(store);
        this.quiz = new Quiz(store);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The TLS context of the certificate in KEY_STORE. */
    private static SSLContext tls() throws IOException {
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Loads the data file and starts listening on 127.0.0.1:port (0 = any free port). */
    public static Backend start(String dataFile, int port) throws IOException {
        return new Backend(Store.load(dataFile), port);
    }

    public static Backend start() throws IOException {
        return start(DEFAULT_DATA, DEFAULT_PORT);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The live store (users, conferences, sessions, files). Lock on it when reading while calls may run.
     *  Tests change it with put / touch / deleteRecord / deleteUser / deleteNote and read what calls kept
     *  with section / records / userRecord / contactShare (see Store). */
    public Store store() {
        return store;
    }

    /** Last OTP the SMS stand-in sent to this number (national part, or country code + number), or null. */
    public String lastOtp(String cell) {
        return sms.lastCode(cell);
    }

    public static void main(String[] args) throws IOException {
        String dataFile = args.length > 0 ? args[0] : DEFAULT_DATA;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        Backend backend = start(dataFile, port);
        System.out.println("backend: listening on 127.0.0.1:" + backend.port() + ", data " + dataFile);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** Bad input from the client: answered with 400 and the message. */
    static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    /** One incoming request. */
    static final class Call {
        final String method, path, contentType;
        final byte[] body;

        Call(String method, String path, String contentType, byte[] body) {
            this.method = method;
            this.path = path;
            this.contentType = contentType == null ? "" : contentType;
            this.body = body;
        }

        /** The body as a JSON object, whatever the Content-Type. */
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) {
            }
            throw new BadRequest("Body is not a JSON object");
        }

        Multipart form() {
            return Multipart.parse(contentType, body);
        }
    }

    /** One response. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonObject body) {
            return new Reply(status, "application/json; charset=utf-8", asciiJson(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The app's envelope: {flag, message, data}; data is never null. */
    static JsonObject envelope(boolean flag, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("flag", flag);
        o.addProperty("message", message);
        o.add("data", data == null ? new JsonObject() : data);
        return o;
    }

    /** HTTP 200 with the envelope: application-level failures are flag false, not an HTTP error. */
    static Reply ok(boolean flag, String message, JsonElement data) {
        return Reply.json(200, envelope(flag, message, data));
    }

    /** JSON text with every non-ASCII character escaped, so any decoding (ISO-8859-1, UTF-8) reads it right. */
    static String asciiJson(JsonElement e) {
        String s = GSON.toJson(e);
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) b.append(c);
            else b.append(String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String method = ex.getRequestMethod();
        String path = pathOf(ex.getRequestURI());
        try {
            Call call = new Call(method, path, ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
            synchronized (store) {
                reply = route(call);
            }
        } catch (BadRequest e) {
            reply = Reply.json(400, envelope(false, e.getMessage(), null));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, envelope(false, "Server error: " + e, null));
        }
        System.out.println("backend: " + method + " " + path + " -> " + reply.status);
        try {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        } finally {
            ex.close();
        }
    }

    private Reply route(Call c) {
        String p = c.path;
        if (c.method.equals("POST")) {
            switch (p) {
                case "/api/v1/check-cell-number": return accounts.checkCellNumber(c.json());
                case "/user/register": return accounts.register(c.form());
                case "/user/check-otp": return accounts.checkOtp(c.json());
                case "/user/update": return accounts.update(c.form());
                case "/user/member-request": return accounts.memberRequest(c.json());
                case "/sync-data": return sync.syncData(c.json());
                case "/attend-event": return sessions.attend(c.json());
                case "/event/note/add-update": return sessions.addNotes(c.json());
                case "/event/note/destroy": return sessions.destroyNotes(c.json());
                case "/event/rating/sync": return sessions.syncRatings(c.json());
                case "/event/comment/list": return sessions.commentList(c.json());
                case "/event/rating-comment/add": return sessions.addRatingComment(c.json());
                case "/admin/event/view/":
                case "/admin/event/view": return sessions.eventView(c.json());
                case "/admin/speaker/list": return people.speakers(c.json());
                case "/admin/speaker-contact-mail": return people.speakerMail(c.json());
                case "/admin/community/list": return people.committee(c.json());
                case "/api/v1/e-directory/with-shared-list": return people.directory(c.json());
                case "/contact-share/upsert": return people.shareContact(c.json());
                case "/admin/product/list": return extras.exhibitors(c.json());
                case "/exhibitor-contact/send-mail": return extras.contactExhibitor(c.json());
                case "/admin/meal_new/list": return extras.meals(c.json());
                case "/user-allocated-accommodation/list": return extras.accommodation(c.json());
                case "/dashboard/list": return extras.attachments(c.json());
                case "/contact-us": return extras.contactUs(c.json());
                case "/question-answer-result": return quiz.answers(c.json());
                case "/admin/ipl-result/create": return quiz.iplRatings(c.json());
                default: break;
            }
        } else if (c.method.equals("GET")) {
            if (p.startsWith("/user/view/")) return accounts.view(p.substring("/user/view/".length()));
            String[] version = p.split("/");
            if (p.startsWith("/active-version/") && version.length == 4) return extras.version(version[2], version[3]);
            if (p.startsWith("/attend-event-user-list/")) return sessions.attendees(p.substring("/attend-event-user-list/".length()));
            if (p.startsWith("/question-result-by-cat/graph/")) return quiz.graph(p.substring("/question-result-by-cat/graph/".length()));
            byte[] file = store.file(p);
            if (file != null) return new Reply(200, contentTypeOf(p), file);
        }
        return Reply.json(404, envelope(false, "Not found: " + c.method + " " + p, null));
    }

    /** The request path with repeated slashes collapsed; "//x/y" arrives parsed as authority "x", so put it back. */
    private static String pathOf(URI uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (uri.getScheme() == null && uri.getAuthority() != null) path = "/" + uri.getAuthority() + path;
        return path.replaceAll("/{2,}", "/");
    }

    private static String contentTypeOf(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".pdf")) return "application/pdf";
        if (p.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
