// Stand-in for the company's server (the real one can't be had): the query language of its REST
// services, a Mongo-like subset, run over the stored JSON documents.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Parses the relaxed query bodies the app sends (unquoted keys such as $in, trailing commas) and
 * matches documents against them: dotted paths that descend into arrays, equality, $or, $and,
 * $in, $eq, $ne, $gt, $gte, $lt and $regex with $options "i". Dates written as /Date(ms)/ or
 * ISO-8601 compare as instants.
 */
final class Query {

    private Query() {
    }

    /**
     * Gson in lenient mode, after dropping commas that directly precede a closing bracket.
     */
    static JsonElement parseRelaxed(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        boolean inString = false;
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                sb.append(c);
                if (c == '\\' && i + 1 < text.length()) {
                    sb.append(text.charAt(++i));
                } else if (c == quote) {
                    inString = false;
                }
                continue;
            }
            if (c == '"' || c == '\'') {
                inString = true;
                quote = c;
            } else if (c == ',') {
                int j = i + 1;
                while (j < text.length() && Character.isWhitespace(text.charAt(j))) j++;
                if (j < text.length() && (text.charAt(j) == '}' || text.charAt(j) == ']')) continue;
            }
            sb.append(c);
        }
        JsonReader reader = new JsonReader(new StringReader(sb.toString()));
        reader.setLenient(true);
        return JsonParser.parseReader(reader);
    }

    /**
     * The query inside a request body: the "query" of its first object member ({"customer":{"query":..}}, {"code":{"query":..}}). An empty query when
     * there is none.
     */
    static JsonObject extract(JsonElement body) {
        if (body != null && body.isJsonObject()) {
            JsonObject o = body.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("query")) {
                    JsonElement q = e.getValue().getAsJsonObject().get("query");
                    if (q.isJsonObject()) return q.getAsJsonObject();
                }
            }
        }
        return new JsonObject();
    }

    static boolean matches(JsonObject doc, JsonObject query) {
        for (Map.Entry<String, JsonElement> e : query.entrySet()) {
            String key = e.getKey();
            JsonElement cond = e.getValue();
            if (key.equals("$or")) {
                boolean any = false;
                for (JsonElement sub : cond.getAsJsonArray()) {
                    if (sub.isJsonObject() && matches(doc, sub.getAsJsonObject())) {
                        any = true;
                        break;
                    }
                }
                if (!any) return false;
            } else if (key.equals("$and")) {
                for (JsonElement sub : cond.getAsJsonArray()) {
                    if (sub.isJsonObject() && !matches(doc, sub.getAsJsonObject())) return false;
                }
            } else if (!fieldMatches(resolve(doc, key), cond)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every value reached by the dotted path; arrays on the way are descended into, and an array
     * at the end contributes its elements as well as itself.
     */
    static List<JsonElement> resolve(JsonElement doc, String path) {
        List<JsonElement> current = new ArrayList<>();
        current.add(doc);
        for (String part : path.split("\\.")) {
            List<JsonElement> next = new ArrayList<>();
            for (JsonElement el : current) collect(el, part, next);
            current = next;
        }
        List<JsonElement> out = new ArrayList<>();
        for (JsonElement el : current) {
            out.add(el);
            if (el.isJsonArray()) el.getAsJsonArray().forEach(out::add);
        }
        return out;
    }

    private static void collect(JsonElement el, String key, List<JsonElement> out) {
        if (el.isJsonArray()) {
            for (JsonElement item : el.getAsJsonArray()) collect(item, key, out);
        } else if (el.isJsonObject()) {
            JsonElement v = el.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull()) out.add(v);
        }
    }

    private static boolean fieldMatches(List<JsonElement> values, JsonElement cond) {
        if (!isOperatorObject(cond)) return anyEquals(values, cond);
        JsonObject ops = cond.getAsJsonObject();
        for (Map.Entry<String, JsonElement> op : ops.entrySet()) {
            JsonElement arg = op.getValue();
            boolean ok;
            switch (op.getKey()) {
                case "$eq": ok = anyEquals(values, arg); break;
                case "$ne": ok = !anyEquals(values, arg); break;
                case "$in": {
                    ok = false;
                    for (JsonElement a : arg.getAsJsonArray()) ok |= anyEquals(values, a);
                    break;
                }
                case "$gt": ok = anyCompares(values, arg, 1, false); break;
                case "$gte": ok = anyCompares(values, arg, 1, true); break;
                case "$lt": ok = anyCompares(values, arg, -1, false); break;
                case "$regex": {
                    JsonElement options = ops.get("$options");
                    int flags = options != null && options.getAsString().contains("i") ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
                    Pattern p = Pattern.compile(arg.getAsString(), flags);
                    ok = false;
                    for (JsonElement v : values) {
                        if (v.isJsonPrimitive() && p.matcher(v.getAsString()).find()) ok = true;
                    }
                    break;
                }
                case "$options": ok = true; break;
                default: throw new IllegalArgumentException("Unsupported query operator " + op.getKey());
            }
            if (!ok) return false;
        }
        return true;
    }

    private static boolean isOperatorObject(JsonElement cond) {
        if (!cond.isJsonObject() || cond.getAsJsonObject().size() == 0) return false;
        for (String k : cond.getAsJsonObject().keySet()) if (!k.startsWith("$")) return false;
        return true;
    }

    private static boolean anyEquals(List<JsonElement> values, JsonElement cond) {
        if (cond.isJsonNull()) return values.isEmpty();
        for (JsonElement v : values) {
            if (v.equals(cond)) return true;
            if (v.isJsonPrimitive() && cond.isJsonPrimitive() && compare(v.getAsJsonPrimitive(), cond.getAsJsonPrimitive()) == 0) return true;
        }
        return false;
    }

    private static boolean anyCompares(List<JsonElement> values, JsonElement arg, int sign, boolean orEqual) {
        if (!arg.isJsonPrimitive()) return false;
        for (JsonElement v : values) {
            if (!v.isJsonPrimitive()) continue;
            Integer c = compare(v.getAsJsonPrimitive(), arg.getAsJsonPrimitive());
            if (c != null && (Integer.signum(c) == sign || (orEqual && c == 0))) return true;
        }
        return false;
    }

    /**
     * Dates compare as instants, numbers as numbers, booleans and other text as themselves; null
     * when the two can't be compared.
     */
    static Integer compare(JsonPrimitive a, JsonPrimitive b) {
        if (a.isNumber() && b.isNumber()) return Double.compare(a.getAsDouble(), b.getAsDouble());
        if (a.isBoolean() || b.isBoolean()) return a.isBoolean() && b.isBoolean() ? Boolean.compare(a.getAsBoolean(), b.getAsBoolean()) : null;
        Long da = toMillis(a), db = toMillis(b);
        if (da != null && db != null) return Long.compare(da, db);
        if (a.isString() && b.isString()) return a.getAsString().compareTo(b.getAsString());
        return null;
    }

    /**
     * Milliseconds of a date written as /Date(ms)/, as ISO-8601 in UTC, or as a number; null for
     * anything else.
     */
    static Long toMillis(JsonPrimitive p) {
        if (p.isNumber()) return p.getAsLong();
        return p.isString() ? toMillis(p.getAsString()) : null;
    }

    static Long toMillis(String s) {
        if (s == null) return null;
        try {
            if (s.startsWith("/Date(") && s.endsWith(")/")) return Long.parseLong(s.substring(6, s.length() - 2));
            if (s.length() >= 19 && s.charAt(4) == '-' && s.charAt(10) == 'T') return Instant.parse(s).toEpochMilli();
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    /**
     * The form the app's own DateAdapter writes.
     */
    static JsonPrimitive date(long millis) {
        return new JsonPrimitive("/Date(" + millis + ")/");
    }

    static String iso(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    static JsonArray array(JsonElement... elements) {
        JsonArray a = new JsonArray();
        for (JsonElement e : elements) a.add(e);
        return a;
    }
}
