// Stand-in for the company's server (the real one can't be had): its document store.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * JSON documents per system (MAS, MDS, DAS, DMS, MARLIN) and collection, keyed by _id. Every write
 * stamps the document with a modified time that only grows; a removed document stays as the
 * tombstone {"_id":..,"_deleted":true}. Collections are looked up case-insensitively and keep the
 * name they were first stored under. Documents go in and out as copies, so callers never share
 * the stored objects.
 */
final class Store {

    static final class Doc {
        final JsonObject json;
        final long modified;
        /**
         * The user who uploaded it, null for server data.
         */
        final String owner;

        Doc(JsonObject json, long modified, String owner) {
            this.json = json;
            this.modified = modified;
            this.owner = owner;
        }

        boolean deleted() {
            return json.has("_deleted") && json.get("_deleted").getAsBoolean();
        }

        String id() {
            return json.get("_id").getAsString();
        }
    }

    private static final Comparator<Doc> ORDER = Comparator.<Doc>comparingLong(d -> d.modified).thenComparing(Doc::id);

    private final Map<String, Map<String, Doc>> collections = new LinkedHashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, byte[]> binaries = new HashMap<>();
    private long clock;

    private static String key(String system, String collection) {
        return (system + "/" + collection).toLowerCase(Locale.ROOT);
    }

    synchronized long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    /**
     * A sync point: no later write is stamped before it.
     */
    synchronized long now() {
        return Math.max(clock, System.currentTimeMillis());
    }

    /**
     * Upserts a copy of doc by its _id, giving it a new UUID when it has none; returns the stored
     * copy's _id.
     */
    synchronized String put(String system, String collection, JsonObject doc, String owner) {
        JsonObject copy = doc.deepCopy();
        if (!copy.has("_id") || copy.get("_id").isJsonNull()) copy.addProperty("_id", UUID.randomUUID().toString());
        String k = key(system, collection);
        names.putIfAbsent(k, collection);
        Doc old = collections.computeIfAbsent(k, x -> new LinkedHashMap<>()).get(copy.get("_id").getAsString());
        Doc d = new Doc(copy, tick(), old != null && owner == null ? old.owner : owner);
        collections.get(k).put(d.id(), d);
        return d.id();
    }

    /**
     * A copy of the live document, or null when it is missing or deleted.
     */
    synchronized JsonObject get(String system, String collection, String id) {
        Map<String, Doc> docs = collections.get(key(system, collection));
        Doc d = docs == null || id == null ? null : docs.get(id);
        return d == null || d.deleted() ? null : d.json.deepCopy();
    }

    /**
     * Copies of all documents (tombstones included), oldest change first, ties by _id.
     */
    synchronized List<Doc> all(String system, String collection) {
        List<Doc> out = new ArrayList<>();
        Map<String, Doc> docs = collections.get(key(system, collection));
        if (docs != null) {
            for (Doc d : docs.values()) out.add(new Doc(d.json.deepCopy(), d.modified, d.owner));
        }
        out.sort(ORDER);
        return out;
    }

    /**
     * Live documents matching the query.
     */
    synchronized List<JsonObject> query(String system, String collection, JsonObject query) {
        List<JsonObject> out = new ArrayList<>();
        for (Doc d : all(system, collection)) {
            if (!d.deleted() && Query.matches(d.json, query)) out.add(d.json);
        }
        return out;
    }

    /**
     * The stored name of every collection of the system.
     */
    synchronized List<String> collections(String system) {
        List<String> out = new ArrayList<>();
        String prefix = system.toLowerCase(Locale.ROOT) + "/";
        for (String k : collections.keySet()) {
            if (k.startsWith(prefix)) out.add(names.get(k));
        }
        return out;
    }

    synchronized boolean hasCollection(String system, String collection) {
        return collections.containsKey(key(system, collection));
    }

    synchronized String name(String system, String collection) {
        return names.getOrDefault(key(system, collection), collection);
    }

    synchronized void putBinary(String externalcode, byte[] bytes) {
        binaries.put(externalcode, bytes);
    }

    synchronized byte[] getBinary(String externalcode) {
        return binaries.get(externalcode);
    }

    static String string(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
