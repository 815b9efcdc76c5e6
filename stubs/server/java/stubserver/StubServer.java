// Stand-in for the company's server (the real one can't be had): the app's REST services (MAS,
// MDS, DAS, DMS, Marlin, CLL, mason) and its sign-in service, over HTTPS on 127.0.0.1.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves what the app calls (the routes are listed in stubs/server/README.md) from a document
 * store filled from the data files in stubs/server/data, and keeps what the app sends. Every route
 * but the sign-in service needs HTTP Basic credentials of a user in users.json, and the license in
 * the path must be that user's. Tests in the same JVM use start/stop and the store methods; main starts it from
 * the command line.
 */
public final class StubServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Set<String> SYSTEMS = Set.of("MAS", "MDS", "DAS", "DMS");
    /**
     * Query parameters that are not field filters.
     */
    private static final Set<String> NOT_FILTERS = Set.of("start", "limit", "startdate", "enddate", "taskclass", "state", "response");
    /**
     * For these DAS views startdate/enddate bound a date of the document; elsewhere startdate is a
     * sync point (an earlier LMM).
     */
    private static final Map<String, String> DAS_DATES = Map.of("task", "registrations.states.timestamp", "activity", "starttimestamp");
    private static final Set<String> SINGLE_REGISTRATIONS = Set.of("cause", "customer", "costschargedto");
    /**
     * The parameters of a report download that name its output type rather than filter it.
     */
    private static final Set<String> REPORT_FORMATS = Set.of("pdf", "xlsx", "outputtype");

    final Store store = new Store();
    final int port;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Long> lastSync = new HashMap<>();
    private final Marlin marlin = new Marlin(this);
    private JsonObject mason = new JsonObject();
    private HttpsServer https;
    private ExecutorService executor;

    private StubServer(int port) {
        this.port = port;
    }

    /**
     * Loads the data files (system property stub.data, default stubs/server/data) and starts HTTPS
     * on 127.0.0.1:port with the keystore of stub.keystore / stub.keystore.password.
     */
    public static StubServer start(int port) throws Exception {
        StubServer server = new StubServer(port);
        server.load(Paths.get(System.getProperty("stub.data", "stubs/server/data")));
        server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.https.createContext("/", server::handle);
        server.executor = Executors.newCachedThreadPool();
        server.https.setExecutor(server.executor);
        server.https.start();
        return server;
    }

    public void stop() {
        https.stop(0);
        executor.shutdownNow();
    }

    /**
     * The server and its time server (NTP on stub.ntp.port, default 123).
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("stub.port", 443);
        start(port);
        NtpResponder.start(Integer.getInteger("stub.ntp.port", 123));
        System.out.println("Stub server on https://127.0.0.1:" + port + " (app server address " + serverAddress(port) + ")");
    }

    /**
     * Upserts a document (JSON text) in a system's collection, e.g. put("MAS", "task", json); returns
     * its _id.
     */
    public String put(String system, String collection, String json) {
        JsonObject doc = JsonParser.parseString(json).getAsJsonObject();
        // A DMS document keeps its base64 "contents" as its bytes, as in the data files.
        if (system.equals("DMS") && collection.equals("document")) return storeDocument(doc, null);
        return store.put(system, collection, doc, null);
    }

    /**
     * The document as JSON text, or null when it is missing or deleted.
     */
    public String get(String system, String collection, String id) {
        JsonObject doc = store.get(system, collection, id);
        return doc == null ? null : GSON.toJson(doc);
    }

    /**
     * The live documents that match a query in the app's query language, e.g.
     * {"details.externalworkorderid":"WO-1001"}; "{}" gives all.
     */
    public List<String> query(String system, String collection, String query) {
        List<String> out = new ArrayList<>();
        for (JsonObject doc : store.query(system, collection, Query.parseRelaxed(query).getAsJsonObject())) out.add(GSON.toJson(doc));
        return out;
    }

    /**
     * The bytes of an uploaded (or served) DMS document, or null.
     */
    public byte[] document(String externalcode) {
        return store.getBinary(externalcode);
    }

    static String serverAddress(int port) {
        return port == 443 ? "nemo.example" : "nemo.example:" + port;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-certs/keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---- data files ----

    /**
     * users.json, then {collection: [documents]} files per system (settings and translations
     * first, so they lead the MDS sync list) and mason.json. Members that are not arrays, such as
     * "_comment", are skipped.
     */
    private void load(Path dir) throws IOException {
        for (JsonElement u : readJson(dir.resolve("users.json")).getAsJsonArray("users")) {
            users.put(u.getAsJsonObject().get("username").getAsString().toLowerCase(Locale.ROOT), u.getAsJsonObject());
        }
        String[][] files = {{"settings.json", "MDS"}, {"translations.json", "MDS"}, {"mds.json", "MDS"}, {"mas.json", "MAS"},
                {"das.json", "DAS"}, {"dms.json", "DMS"}, {"marlin.json", "MARLIN"}};
        for (String[] file : files) {
            for (Map.Entry<String, JsonElement> coll : readJson(dir.resolve(file[0])).entrySet()) {
                if (!coll.getValue().isJsonArray()) continue;
                for (JsonElement doc : coll.getValue().getAsJsonArray()) {
                    if (file[1].equals("DMS")) storeDocument(doc.getAsJsonObject(), null);
                    else store.put(file[1], coll.getKey(), doc.getAsJsonObject(), null);
                }
            }
        }
        mason = readJson(dir.resolve("mason.json"));
        mason.remove("_comment");
    }

    private static JsonObject readJson(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ---- HTTP plumbing ----

    static final class Request {
        final String method;
        final List<String> segments = new ArrayList<>();
        final List<String> rawSegments = new ArrayList<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final String body;
        final String devId;
        final String authorization;
        String user;
        /**
         * The LMM of this request, taken before anything is read, so a change made meanwhile is
         * still newer than it.
         */
        long syncPoint;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (s.isEmpty()) continue;
                rawSegments.add(s);
                segments.add(decode(s, true));
            }
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(decode(k, false), decode(v, false));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            devId = ex.getRequestHeaders().getFirst("DevID");
            authorization = ex.getRequestHeaders().getFirst("Authorization");
        }

        boolean is(int index, String literal) {
            return segments.size() > index && segments.get(index).equalsIgnoreCase(literal);
        }

        int intParam(String name, int fallback) {
            try {
                return params.containsKey(name) ? Integer.parseInt(params.get(name).trim()) : fallback;
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        JsonElement json() {
            return body.isBlank() ? new JsonObject() : Query.parseRelaxed(body);
        }
    }

    /**
     * Percent-decoding; a '+' is a space only in the query string. Text that is not valid
     * percent-encoding is taken as it is.
     */
    private static String decode(String s, boolean keepPlus) {
        try {
            return URLDecoder.decode(keepPlus ? s.replace("+", "%2B") : s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static final class Response {
        final int code;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int code, byte[] body, String contentType) {
            this.code = code;
            this.body = body;
            this.contentType = contentType;
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static Response json(int code, JsonElement body) {
        return new Response(code, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static Response ok(JsonElement body) {
        return json(200, body);
    }

    static Response error(int code, Request r, String reason) {
        JsonObject e = new JsonObject();
        e.addProperty("method", r.method);
        e.addProperty("request", "/" + String.join("/", r.rawSegments));
        e.addProperty("reason", reason);
        e.addProperty("error", reason);
        return json(code, e);
    }

    private void handle(HttpExchange ex) throws IOException {
        Response response;
        Request r = null;
        try {
            r = new Request(ex);
            response = route(r);
        } catch (Exception e) {
            e.printStackTrace();
            response = r != null ? error(500, r, String.valueOf(e)) : new Response(500, new byte[0], "text/plain");
        }
        ex.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> h : response.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.sendResponseHeaders(response.code, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response route(Request r) throws Exception {
        if (r.is(0, "parse") && r.is(1, "login") && r.segments.size() == 2) return signIn(r);

        JsonObject user = authenticate(r);
        if (user == null) {
            return error(401, r, "Unauthorized").header("WWW-Authenticate", "Basic realm=\"nemo\"");
        }
        r.user = user.get("username").getAsString();
        r.syncPoint = store.now();
        String license = user.get("license").getAsString();
        List<String> s = r.segments;

        if (s.size() >= 3 && SYSTEMS.contains(s.get(0).toUpperCase(Locale.ROOT))) {
            String system = s.get(0).toUpperCase(Locale.ROOT);
            if (!s.get(2).equals(license)) return error(404, r, "Unknown license");
            if (r.is(1, "REST") || r.is(1, "RESTService")) return rest(r, system, s.subList(3, s.size()));
            if (r.is(1, "ReportService")) return report(r, system, s.subList(3, s.size()));
        }
        if (r.is(0, "marlin") && r.is(1, "marlin.mobile") && s.size() >= 4) {
            return s.get(2).equals(license) ? marlin.handle(r, s.subList(3, s.size())) : error(404, r, "Unknown license");
        }
        if (r.is(0, "marlinreport") && r.is(1, "marlin.report") && s.size() >= 4) {
            return s.get(2).equals(license) ? report(r, "MARLIN", s.subList(3, s.size())) : error(404, r, "Unknown license");
        }
        if (r.is(0, "CLL") && r.is(2, "sendpassword") && s.size() == 6 && r.method.equals("PUT")) return changePassword(r, user);
        if (r.is(0, "mason") && r.is(1, "database") && r.is(2, "database.aspx") && r.method.equals("GET")) {
            return license.equals(r.params.get("key")) ? ok(mason) : error(404, r, "Unknown license");
        }
        return error(404, r, "No such resource");
    }

    // ---- sign-in and authentication ----

    private JsonObject user(String username, String password) {
        synchronized (users) {
            JsonObject u = username == null ? null : users.get(username.toLowerCase(Locale.ROOT));
            return u != null && u.get("password").getAsString().equals(password) ? u : null;
        }
    }

    /**
     * The user of a valid "Authorization: Basic .." header, else null.
     */
    private JsonObject authenticate(Request r) {
        if (r.authorization == null || !r.authorization.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(r.authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        return colon < 0 ? null : user(credentials.substring(0, colon), credentials.substring(colon + 1));
    }

    /**
     * GET /parse/login?username=&password=&token= answers the account (with the app server's
     * address) or 401 without a challenge.
     */
    private Response signIn(Request r) {
        JsonObject u = user(r.params.get("username"), r.params.get("password"));
        if (!r.method.equals("GET") || u == null || !u.get("token").getAsString().equals(r.params.get("token"))) {
            return error(401, r, "Invalid username, password or token");
        }
        JsonObject account = new JsonObject();
        account.add("username", u.get("username"));
        account.addProperty("server", serverAddress(port));
        account.add("licensekey", u.get("license"));
        account.add("token", u.get("token"));
        account.add("firstname", u.get("firstname"));
        account.add("lastname", u.get("lastname"));
        account.add("email", u.get("email"));
        return ok(account);
    }

    /**
     * PUT /CLL/{token}/sendpassword/{user}/{old}/{new} (URLEncoder-encoded, so '+' is a space): the
     * token and user must be the caller's and old the current password; the new one replaces it in
     * the user data.
     */
    private Response changePassword(Request r, JsonObject caller) {
        List<String> raw = r.rawSegments;
        String token = r.segments.get(1);
        String name = decode(raw.get(3), false);
        String oldPassword = decode(raw.get(4), false);
        String newPassword = decode(raw.get(5), false);
        if (!token.equals(caller.get("token").getAsString()) || !name.equalsIgnoreCase(r.user)
                || user(name, oldPassword) == null || newPassword.isEmpty()) {
            return error(403, r, "Invalid password");
        }
        synchronized (users) {
            caller.addProperty("password", newPassword);
        }
        return ok(new JsonObject());
    }

    // ---- REST services ----

    private Response rest(Request r, String system, List<String> rest) {
        if (rest.isEmpty()) return error(404, r, "No collection");
        if (rest.size() == 1 && rest.get(0).equalsIgnoreCase("Sync") && r.method.equals("GET")) return sync(r, system);

        String collection = rest.get(0);
        List<String> tail = rest.subList(1, rest.size());
        if (rest.size() >= 2 && store.hasCollection(system, rest.get(0) + "/" + rest.get(1))) {
            collection = rest.get(0) + "/" + rest.get(1);
            tail = rest.subList(2, rest.size());
        }
        collection = store.hasCollection(system, collection) ? store.name(system, collection) : collection.toLowerCase(Locale.ROOT);
        String c = collection.toLowerCase(Locale.ROOT);

        if (system.equals("MAS") && c.equals("task") && tail.size() >= 2) {
            if (tail.get(1).equalsIgnoreCase("registrations")) return registrations(r, tail.get(0), tail.subList(2, tail.size()));
            if (tail.size() == 3 && r.method.equals("PUT")) return putUnderTask(r, tail.get(0), tail.get(1).toLowerCase(Locale.ROOT), tail.get(2));
        }
        if (system.equals("MAS") && c.equals("task") && tail.size() == 1 && r.method.equals("PUT")) return newTask(r, tail.get(0));
        if (system.equals("MAS") && (c.equals("materials") || c.equals("plannedequipment")) && tail.isEmpty() && r.method.equals("PUT")) {
            return planned(r, collection);
        }
        if (system.equals("MAS") && c.equals("message") && tail.size() == 1 && tail.get(0).equalsIgnoreCase("send") && r.method.equals("PUT")) {
            return putDocument(r, system, collection, null);
        }
        if (system.equals("MAS") && c.equals("message") && tail.size() == 1 && r.method.equals("PUT")) return ackMessage(r, tail.get(0));
        if (system.equals("MDS") && (c.equals("setting") || c.equals("translation")) && tail.size() == 1) {
            if (r.method.equals("GET") && c.equals("translation")) return single(r, collectionView(r, system, collection));
            if (r.method.equals("GET")) return page(r, collectionView(r, system, collection));
            if (r.method.equals("PUT") && c.equals("setting")) return mergeUserSettings(r);
        }
        if (system.equals("DMS") && c.equals("document")) {
            if (tail.size() == 2 && tail.get(0).equalsIgnoreCase("binary") && r.method.equals("GET")) return binary(r, tail.get(1));
            if (tail.size() == 2 && tail.get(0).equalsIgnoreCase("externalcode") && r.method.equals("GET")) return documentWithContents(r, tail.get(1));
            if (tail.size() == 1 && r.method.equals("PUT")) return uploadDocument(r, tail.get(0));
        }
        if (system.equals("DAS") && c.equals("project") && !tail.isEmpty() && r.method.equals("GET")) {
            List<JsonObject> history = collectionView(r, system, collection);
            // The project service searches every history task (project/customer/{code} ...).
            history.addAll(collectionView(r, system, "task"));
            return page(r, filter(history, historyQuery(tail)));
        }
        if (tail.isEmpty() && r.method.equals("GET")) return page(r, collectionView(r, system, collection));
        if (tail.isEmpty() && r.method.equals("POST")) return page(r, filter(collectionView(r, system, collection), Query.extract(r.json())));
        if (tail.size() <= 1 && r.method.equals("PUT")) return putDocument(r, system, collection, tail.isEmpty() ? null : tail.get(0));
        return error(404, r, "No such resource");
    }

    /**
     * {"total_rows":n,"rows":[..]} of the collections of this system that changed for the user since
     * this device's previous call (every non-empty one on its first call).
     */
    private Response sync(Request r, String system) {
        String key = (r.devId == null ? "" : r.devId) + "|" + r.user.toLowerCase(Locale.ROOT) + "|" + system;
        Long since;
        long now;
        synchronized (lastSync) {
            since = lastSync.get(key);
            now = store.tick();
            lastSync.put(key, now);
        }
        JsonArray rows = new JsonArray();
        for (String collection : store.collections(system)) {
            for (Store.Doc d : store.all(system, collection)) {
                if (visibleTo(system, d, r.user) && (since == null ? !d.deleted() : d.modified > since)) {
                    rows.add(collection);
                    break;
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("total_rows", rows.size());
        out.add("rows", rows);
        return ok(out);
    }

    private static boolean visibleTo(String system, Store.Doc d, String user) {
        return !system.equals("MAS") || d.owner == null || d.owner.equalsIgnoreCase(user);
    }

    /**
     * The collection as the user sees it, oldest change first. With a sync point (startdate) only
     * what changed since, tombstones included; without one only live documents. A MAS task the user
     * is not (or no longer) allocated to, or has finished, is a tombstone for that user. Query
     * parameters that name a field filter live documents on it.
     */
    private List<JsonObject> collectionView(Request r, String system, String collection) {
        String c = collection.toLowerCase(Locale.ROOT);
        String datePath = system.equals("DAS") ? DAS_DATES.get(c) : null;
        boolean tasks = system.equals("MAS") && c.equals("task");
        String taskclass = tasks ? r.params.get("taskclass") : null;
        String states = system.equals("DAS") ? r.params.get("state") : null;

        JsonObject fieldQuery = new JsonObject();
        for (Map.Entry<String, String> p : r.params.entrySet()) {
            if (!NOT_FILTERS.contains(p.getKey())) fieldQuery.addProperty(p.getKey(), p.getValue());
        }
        Long from = Query.toMillis(r.params.get("startdate")), to = Query.toMillis(r.params.get("enddate"));
        if (datePath != null && (from != null || to != null)) {
            JsonObject range = new JsonObject();
            if (from != null) range.add("$gte", Query.date(from));
            if (to != null) range.add("$lt", Query.date(to));
            fieldQuery.add(datePath, range);
        }

        Long since = datePath == null ? from : null;
        List<JsonObject> out = new ArrayList<>();
        for (Store.Doc d : store.all(system, collection)) {
            if (since != null && d.modified < since) continue;
            if (!visibleTo(system, d, r.user)) continue;
            JsonObject doc = d.json;
            if (tasks && !d.deleted() && !taskVisible(doc, r.user)) doc = tombstone(d.id());
            if (doc.has("_deleted") && doc.get("_deleted").getAsBoolean()) {
                if (since != null) out.add(doc);
                continue;
            }
            if (taskclass != null && !taskClassMatches(doc, taskclass)) continue;
            if (states != null && !stateMatches(doc, states)) continue;
            if (Query.matches(doc, fieldQuery)) out.add(doc);
        }
        return out;
    }

    static JsonObject tombstone(String id) {
        JsonObject t = new JsonObject();
        t.addProperty("_id", id);
        t.addProperty("_deleted", true);
        return t;
    }

    private static List<JsonObject> filter(List<JsonObject> docs, JsonObject query) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : docs) if (Query.matches(d, query)) out.add(d);
        return out;
    }

    /**
     * taskclass=alltasks, or a list such as "servicetasks,projecttasks"; a task without a class is a
     * Service task.
     */
    private static boolean taskClassMatches(JsonObject task, String taskclass) {
        if (taskclass.equalsIgnoreCase("alltasks")) return true;
        String cls = task.has("taskclass") && !task.get("taskclass").isJsonNull() ? task.get("taskclass").getAsString() : "Service";
        return Arrays.asList(taskclass.toLowerCase(Locale.ROOT).split(",")).contains(cls.toLowerCase(Locale.ROOT) + "tasks");
    }

    /**
     * state=activetasks,unverifiedtasks,...: a DAS task is active until a Finished or Unfinished
     * state is registered, then unverified (the office's later steps, verified to exported, are
     * not kept here).
     */
    private static boolean stateMatches(JsonObject task, String states) {
        boolean closed = false;
        for (JsonElement code : Query.resolve(task, "registrations.states.code.internalcode")) {
            closed |= code.isJsonPrimitive() && (code.getAsString().equals("Finished") || code.getAsString().equals("Unfinished"));
        }
        return Arrays.asList(states.toLowerCase(Locale.ROOT).split(",")).contains(closed ? "unverifiedtasks" : "activetasks");
    }

    /**
     * Whether the user is allocated to the task and has not finished (or unfinished) it.
     */
    static boolean taskVisible(JsonObject task, String user) {
        boolean allocated = false;
        for (JsonElement a : Query.resolve(task, "allocations.externalmobileuserid")) {
            if (a.isJsonPrimitive() && a.getAsString().equalsIgnoreCase(user)) allocated = true;
        }
        JsonElement all = task.get("registrations");
        if (all == null || !all.isJsonObject()) return allocated;
        for (Map.Entry<String, JsonElement> regs : all.getAsJsonObject().entrySet()) {
            if (!regs.getKey().equalsIgnoreCase(user)) continue;
            for (JsonElement code : Query.resolve(regs.getValue(), "states.code.internalcode")) {
                if (code.isJsonPrimitive() && (code.getAsString().equals("Finished") || code.getAsString().equals("Unfinished"))) return false;
            }
        }
        return allocated;
    }

    /**
     * task.registrations[user] (the app reads the map case-insensitively), created when missing.
     */
    static JsonObject userRegistrations(JsonObject task, String user) {
        if (!task.has("registrations") || !task.get("registrations").isJsonObject()) task.add("registrations", new JsonObject());
        JsonObject all = task.getAsJsonObject("registrations");
        for (Map.Entry<String, JsonElement> e : all.entrySet()) {
            if (e.getKey().equalsIgnoreCase(user) && e.getValue().isJsonObject()) return e.getValue().getAsJsonObject();
        }
        JsonObject regs = new JsonObject();
        all.add(user.toLowerCase(Locale.ROOT), regs);
        return regs;
    }

    /**
     * translation/{application} answers the one Translation object itself (the app's Translation
     * has no list type), or {} when nothing changed since startdate; with the LMM sync point.
     */
    private Response single(Request r, List<JsonObject> docs) {
        return ok(docs.isEmpty() ? new JsonObject() : docs.get(docs.size() - 1)).header("LMM", Query.iso(r.syncPoint));
    }

    /**
     * One page (start, limit) with the total and the LMM sync point.
     */
    private Response page(Request r, List<JsonObject> docs) {
        int start = Math.max(0, r.intParam("start", 0));
        int limit = r.intParam("limit", 0);
        int end = limit > 0 ? Math.min(docs.size(), start + limit) : docs.size();
        JsonArray rows = new JsonArray();
        for (int i = start; i < end; i++) rows.add(docs.get(i));
        JsonObject out = new JsonObject();
        out.addProperty("total_rows", docs.size());
        out.add("rows", rows);
        return ok(out).header("LMM", Query.iso(r.syncPoint));
    }

    /**
     * Upsert; the fields sent replace those of a document already stored, the others stay (the
     * app's Gson leaves out null and excluded fields).
     */
    private Response putDocument(Request r, String system, String collection, String id) {
        JsonObject doc = r.json().getAsJsonObject();
        if (id != null) doc.addProperty("_id", id);
        JsonObject stored = store.get(system, collection, Store.string(doc.get("_id")));
        if (stored != null) {
            for (Map.Entry<String, JsonElement> f : doc.entrySet()) stored.add(f.getKey(), f.getValue());
            doc = stored;
        }
        store.put(system, collection, doc, r.user);
        return ok(new JsonObject());
    }

    /**
     * PUT message/{id}: the user has read the message, so the user joins its ack list.
     */
    private synchronized Response ackMessage(Request r, String id) {
        JsonObject message = store.get("MAS", "message", id);
        if (message == null) return error(404, r, "Message not found");
        JsonArray ack = message.has("ack") && message.get("ack").isJsonArray() ? message.getAsJsonArray("ack") : new JsonArray();
        if (!ack.contains(new com.google.gson.JsonPrimitive(r.user))) ack.add(r.user);
        message.add("ack", ack);
        store.put("MAS", "message", message, null);
        return ok(new JsonObject());
    }

    /**
     * A task made on the device; 409 when the server already has it.
     */
    private Response newTask(Request r, String id) {
        if (store.get("MAS", "task", id) != null) return error(409, r, "Task exists");
        JsonObject task = r.json().getAsJsonObject();
        task.addProperty("_id", id);
        store.put("MAS", "task", task, r.user);
        return ok(new JsonObject());
    }

    /**
     * PUT task/{taskId}/{collection}/{id} (activity, order): the object with its task's id, 404 when
     * the task is unknown.
     */
    private Response putUnderTask(Request r, String taskId, String collection, String id) {
        if (store.get("MAS", "task", taskId) == null) return error(404, r, "Task not found");
        JsonObject doc = r.json().getAsJsonObject();
        doc.addProperty("_id", id);
        doc.addProperty(collection.equals("activity") ? "task_id" : "taskid", taskId);
        store.put("MAS", collection, doc, r.user);
        return ok(new JsonObject());
    }

    /**
     * PUT materials|plannedequipment with {"tasks":[..],"workorders":[..]}: the planned rows of those
     * tasks and work orders, changed since startdate.
     */
    private Response planned(Request r, String collection) {
        JsonObject body = r.json().getAsJsonObject();
        JsonElement tasks = body.has("tasks") ? body.get("tasks") : new JsonArray();
        JsonElement workorders = body.has("workorders") ? body.get("workorders") : new JsonArray();
        JsonObject or = Query.parseRelaxed("{$or:[{_task_id:{$in:" + tasks + "}},{_workorderid:{$in:" + workorders + "}}]}").getAsJsonObject();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : collectionView(r, "MAS", collection)) {
            if (d.has("_deleted") || Query.matches(d, or)) out.add(d);
        }
        return page(r, out);
    }

    /**
     * PUT setting/NemoAndroid with the user's UserSettings: its fields are merged into the entry of
     * the same name in settings.user[].
     */
    private synchronized Response mergeUserSettings(Request r) {
        List<JsonObject> all = store.query("MDS", "setting", new JsonObject());
        if (all.isEmpty()) return error(404, r, "No settings");
        JsonObject settings = all.get(all.size() - 1);
        JsonObject incoming = r.json().getAsJsonObject();
        String name = incoming.has("name") ? incoming.get("name").getAsString() : r.user;
        if (!settings.has("user") || !settings.get("user").isJsonArray()) settings.add("user", new JsonArray());
        JsonObject entry = null;
        for (JsonElement u : settings.getAsJsonArray("user")) {
            if (u.isJsonObject() && u.getAsJsonObject().has("name") && u.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name)) {
                entry = u.getAsJsonObject();
            }
        }
        if (entry == null) {
            entry = new JsonObject();
            settings.getAsJsonArray("user").add(entry);
        }
        for (Map.Entry<String, JsonElement> f : incoming.entrySet()) entry.add(f.getKey(), f.getValue());
        store.put("MDS", "setting", settings, null);
        return ok(new JsonObject());
    }

    // ---- task registrations ----

    /**
     * PUT task/{id}/registrations (bulk), PUT and DELETE task/{id}/registrations/{kind}/{regId}
     * (serial). Registrations are kept in the task under registrations[user].
     */
    private synchronized Response registrations(Request r, String taskId, List<String> rest) {
        JsonObject task = store.get("MAS", "task", taskId);
        if (task == null) return error(404, r, "Task not found");
        JsonObject regs = userRegistrations(task, r.user);

        if (rest.isEmpty() && r.method.equals("PUT")) {
            for (Map.Entry<String, JsonElement> e : r.json().getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                if (v.isJsonNull()) continue;
                if (v.isJsonArray()) {
                    for (JsonElement reg : v.getAsJsonArray()) upsert(list(regs, e.getKey()), reg.getAsJsonObject());
                } else if (SINGLE_REGISTRATIONS.contains(e.getKey())) {
                    regs.add(e.getKey(), v);
                } else {
                    JsonObject bulk = v.getAsJsonObject();
                    if (bulk.has("updated")) for (JsonElement reg : bulk.getAsJsonArray("updated")) upsert(list(regs, e.getKey()), reg.getAsJsonObject());
                    if (bulk.has("deleted")) for (JsonElement id : bulk.getAsJsonArray("deleted")) remove(list(regs, e.getKey()), id.getAsString());
                }
            }
            store.put("MAS", "task", task, null);
            return ok(new JsonObject());
        }
        if (rest.isEmpty() || rest.size() > 2) return error(404, r, "No such resource");

        String kind = rest.get(0).toLowerCase(Locale.ROOT);
        if (kind.equals("ledosolution")) kind = "ledosolutions";
        String regId = rest.size() == 2 ? rest.get(1) : UUID.randomUUID().toString();
        if (r.method.equals("PUT")) {
            JsonObject reg = r.json().getAsJsonObject();
            reg.addProperty("_id", regId);
            if (SINGLE_REGISTRATIONS.contains(kind)) {
                regs.add(kind, reg);
            } else {
                JsonArray items = list(regs, kind);
                if (kind.equals("states") && index(items, regId) >= 0) return error(409, r, "State already registered");
                upsert(items, reg);
            }
        } else if (r.method.equals("DELETE")) {
            if (SINGLE_REGISTRATIONS.contains(kind)) {
                JsonElement single = regs.get(kind);
                if (single == null || !single.isJsonObject() || !regId.equals(Store.string(single.getAsJsonObject().get("_id")))) {
                    return error(404, r, "Registration not found");
                }
                regs.remove(kind);
            } else if (!remove(list(regs, kind), regId)) {
                return error(404, r, "Registration not found");
            }
        } else {
            return error(404, r, "No such resource");
        }
        store.put("MAS", "task", task, null);
        return ok(new JsonObject());
    }

    private static JsonArray list(JsonObject regs, String kind) {
        if (!regs.has(kind) || !regs.get(kind).isJsonArray()) regs.add(kind, new JsonArray());
        return regs.getAsJsonArray(kind);
    }

    private static int index(JsonArray items, String id) {
        for (int i = 0; i < items.size(); i++) {
            JsonElement item = items.get(i);
            if (item.isJsonObject() && id.equals(Store.string(item.getAsJsonObject().get("_id")))) return i;
        }
        return -1;
    }

    private static void upsert(JsonArray items, JsonObject reg) {
        int i = reg.has("_id") ? index(items, reg.get("_id").getAsString()) : -1;
        if (i >= 0) items.set(i, reg);
        else items.add(reg);
    }

    private static boolean remove(JsonArray items, String id) {
        int i = index(items, id);
        if (i >= 0) items.remove(i);
        return i >= 0;
    }

    // ---- documents (DMS) ----

    /**
     * Keeps a document's metadata under its _id and its base64 "contents" as bytes under its
     * externalcode.
     */
    private String storeDocument(JsonObject doc, String owner) {
        JsonElement contents = doc.remove("contents");
        if (contents != null && !contents.isJsonNull() && doc.has("externalcode")) {
            String text = contents.getAsString();
            store.putBinary(doc.get("externalcode").getAsString(), Base64.getMimeDecoder().decode(text));
        }
        return store.put("DMS", "document", doc, owner);
    }

    private Response uploadDocument(Request r, String id) {
        JsonObject doc = r.json().getAsJsonObject();
        if (!doc.has("externalcode")) return error(400, r, "Document without externalcode");
        doc.addProperty("_id", id);
        storeDocument(doc, r.user);
        return ok(new JsonObject());
    }

    private JsonObject documentByExternalCode(String externalcode) {
        JsonObject query = new JsonObject();
        query.addProperty("externalcode", externalcode);
        List<JsonObject> docs = store.query("DMS", "document", query);
        return docs.isEmpty() ? null : docs.get(docs.size() - 1);
    }

    private Response binary(Request r, String externalcode) {
        byte[] bytes = store.getBinary(externalcode);
        if (bytes == null) return error(404, r, "Document not found");
        JsonObject doc = documentByExternalCode(externalcode);
        String type = doc != null && doc.has("contenttype") ? doc.get("contenttype").getAsString() : "application/octet-stream";
        return new Response(200, bytes, type);
    }

    /**
     * GET document/externalcode/{code}: a page holding the document with its contents as base64.
     */
    private Response documentWithContents(Request r, String externalcode) {
        JsonObject doc = documentByExternalCode(externalcode);
        byte[] bytes = store.getBinary(externalcode);
        List<JsonObject> rows = new ArrayList<>();
        if (doc != null && bytes != null) {
            doc.addProperty("contents", Base64.getEncoder().encodeToString(bytes));
            rows.add(doc);
        }
        return page(r, rows);
    }

    // ---- DAS history and reports ----

    /**
     * project/workorder/{wo}, project/customer/{code}, project/installation/{code} and
     * project/{projectnumber} as a query.
     */
    private static JsonObject historyQuery(List<String> tail) {
        String[] paths;
        String value = tail.get(tail.size() - 1);
        switch (tail.size() == 2 ? tail.get(0).toLowerCase(Locale.ROOT) : "") {
            case "workorder": paths = new String[]{"workorderid", "details.externalworkorderid"}; break;
            case "customer": paths = new String[]{"details.customer.details.externalcode"}; break;
            case "installation": paths = new String[]{"details.installation.externalcode", "details.customer.details.installations.externalcode"}; break;
            default: paths = new String[]{"details.project.number"}; break;
        }
        JsonArray any = new JsonArray();
        for (String p : paths) {
            JsonObject q = new JsonObject();
            q.addProperty(p, value);
            any.add(q);
        }
        JsonObject query = new JsonObject();
        query.add("$or", any);
        return query;
    }

    /**
     * {collection}/report/{name}: the collection's documents that match the posted query (or all
     * of them) and the history's state filter. With an output type (pdf=1, outputtype=pdf) it is a
     * report file of the documents that hold each other parameter's value in a field of its name.
     */
    private Response report(Request r, String system, List<String> rest) {
        if (rest.size() != 3 || !rest.get(1).equalsIgnoreCase("report")) return error(404, r, "No such report");
        String collection = store.name(system, rest.get(0));
        List<JsonObject> docs = filter(store.query(system, collection, new JsonObject()), Query.extract(r.json()));
        String states = r.params.get("state");
        if (states != null) docs.removeIf(d -> !stateMatches(d, states));
        String format = r.params.containsKey("outputtype") ? r.params.get("outputtype")
                : r.params.containsKey("pdf") ? "pdf" : r.params.containsKey("xlsx") ? "xlsx" : null;
        if (format == null) {
            // The maintenance report: only the customers with an installation planned in the asked
            // periods (from the week, or day, xsl:firstperiod on; xsl:numperiods long).
            if (r.params.containsKey("xsl:firstperiod")) docs = filter(docs, plannedIn(r));
            return page(r, docs);
        }
        for (Map.Entry<String, String> p : r.params.entrySet()) {
            if (!REPORT_FORMATS.contains(p.getKey())) docs.removeIf(d -> !holds(d, p.getKey(), p.getValue(), false));
        }
        if (!format.equalsIgnoreCase("pdf")) return error(415, r, "Output type " + format + " is not written here");
        return new Response(200, pdf(rest.get(2), docs), "application/pdf");
    }

    /**
     * Whether a field of this name, at any depth, holds the value: as its own value or in a field
     * below it (customer=CUST-002 finds details.customer.details.externalcode).
     */
    private static boolean holds(JsonElement el, String name, String value, boolean inField) {
        if (el.isJsonPrimitive()) return inField && el.getAsString().equals(value);
        if (el.isJsonArray()) {
            for (JsonElement item : el.getAsJsonArray()) if (holds(item, name, value, inField)) return true;
        }
        if (el.isJsonObject()) {
            for (Map.Entry<String, JsonElement> f : el.getAsJsonObject().entrySet())
                if (holds(f.getValue(), name, value, inField || f.getKey().equalsIgnoreCase(name))) return true;
        }
        return false;
    }

    /**
     * A one-page PDF: the report's name, then a line for each document with its plain top-level
     * fields.
     */
    private static byte[] pdf(String title, List<JsonObject> docs) {
        StringBuilder text = new StringBuilder("BT /F1 8 Tf 30 810 Td 11 TL (" + pdfText(title) + ") Tj");
        for (JsonObject doc : docs) {
            StringBuilder line = new StringBuilder();
            for (Map.Entry<String, JsonElement> f : doc.entrySet()) {
                if (f.getValue().isJsonPrimitive()) line.append(f.getKey()).append(": ").append(f.getValue().getAsString()).append("  ");
            }
            text.append(" T* (").append(pdfText(line.toString())).append(") Tj");
        }
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefStart = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xrefStart).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * A PDF string's text: backslashes and parentheses escaped, characters outside Latin-1 as '?'.
     */
    private static String pdfText(String s) {
        return s.replaceAll("[\\\\()]", "\\\\$0").replaceAll("[^\\x20-\\xff]", "?");
    }

    private static JsonObject plannedIn(Request r) {
        java.time.temporal.ChronoUnit unit = "days".equalsIgnoreCase(r.params.get("xsl:periodunit")) ? java.time.temporal.ChronoUnit.DAYS : java.time.temporal.ChronoUnit.WEEKS;
        java.time.LocalDate first = java.time.LocalDate.now().plus(r.intParam("xsl:firstperiod", 0), unit);
        if (unit == java.time.temporal.ChronoUnit.WEEKS) first = first.with(java.time.DayOfWeek.MONDAY);
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        JsonObject range = new JsonObject();
        range.add("$gte", Query.date(first.atStartOfDay(zone).toInstant().toEpochMilli()));
        range.add("$lt", Query.date(first.plus(Math.max(1, r.intParam("xsl:numperiods", 1)), unit).atStartOfDay(zone).toInstant().toEpochMilli()));
        JsonObject q = new JsonObject();
        q.add("installations.schedule.dag.gepland", range);
        return q;
    }
}
