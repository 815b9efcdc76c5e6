// Stand-in for the company's server (the real one can't be had): Marlin, its planning service
// (https://{server}/marlin/marlin.mobile/{license}/...).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Keeps Marlin tasks, allocations, blockades and progress (system MARLIN of the store) and plans
 * with them: a resource is free in a slot (whole hours, 8:00 to 17:00 on weekdays, this machine's
 * time zone, from now on) that none of its allocations, blockades or MAS task allocations
 * overlaps. Allocating a task to a resource puts that resource's user on the MAS task (making it
 * when the task came from Marlin), so the user's next sync brings it.
 */
final class Marlin {
    private static final String SYS = "MARLIN";
    private static final long MINUTE = 60_000L;

    private final StubServer server;

    Marlin(StubServer server) {
        this.server = server;
    }

    StubServer.Response handle(StubServer.Request r, List<String> path) {
        String first = path.get(0).toLowerCase(Locale.ROOT);
        int n = path.size();
        String last = path.get(Math.min(n - 1, 2)).toLowerCase(Locale.ROOT);
        boolean get = r.method.equals("GET"), post = r.method.equals("POST");

        if (first.equals("tasks") && n == 1 && post) return createTask(r);
        if (first.equals("tasks") && n == 3 && get && last.equals("constraints")) return constraints(path.get(1));
        if (first.equals("tasks") && n == 3 && get && last.equals("availabilities")) return availabilities(r, path.get(1));
        if ((first.equals("tasks") || first.equals("freetasks")) && (n == 3 || n == 4) && post && last.equals("allocations")) {
            JsonObject task = first.equals("tasks") ? task(path.get(1)) : taskByDistribution(path.get(1));
            return allocations(r, task, n == 4 ? path.get(3) : null);
        }
        if ((first.equals("tasks") || first.equals("projects")) && n == 3 && post && last.equals("progress")) {
            JsonObject progress = r.json().getAsJsonObject();
            progress.addProperty(first.equals("tasks") ? "taskid" : "projectid", path.get(1));
            server.store.put(SYS, "progress", progress, r.user);
            return success(null);
        }
        if (first.equals("freetasks") && n == 1 && get) return freeTasks(r);
        if (first.equals("planboard") && n == 2 && path.get(1).equalsIgnoreCase("appointmentoptions") && post) return proposals(r);
        if (first.equals("blockades") && n == 1 && post) {
            server.store.put(SYS, "blockade", r.json().getAsJsonObject(), r.user);
            return success(null);
        }
        return StubServer.error(404, r, "No such Marlin resource");
    }

    private static StubServer.Response success(JsonElement data) {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        if (data != null) out.add("data", data);
        return StubServer.ok(out);
    }

    private static StubServer.Response failure(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("success", false);
        out.addProperty("message", message);
        return StubServer.ok(out);
    }

    // ---- tasks ----

    /**
     * The Marlin task with this taskid (or workorderid), else one made from the MAS task with that
     * taskid, workorderid or _id; null when neither exists.
     */
    private JsonObject task(String id) {
        for (String field : new String[]{"taskid", "workorderid"}) {
            List<JsonObject> found = server.store.query(SYS, "task", eq(field, id));
            if (!found.isEmpty()) return found.get(0);
        }
        for (String field : new String[]{"taskid", "workorderid", "_id"}) {
            List<JsonObject> found = server.store.query("MAS", "task", eq(field, id));
            if (!found.isEmpty()) return fromMas(found.get(0));
        }
        return null;
    }

    private JsonObject taskByDistribution(String distributionid) {
        List<JsonObject> found = server.store.query(SYS, "task", eq("distributionid", distributionid));
        return found.isEmpty() ? null : found.get(0);
    }

    private static JsonObject fromMas(JsonObject mas) {
        JsonObject t = new JsonObject();
        t.add("taskid", mas.get("taskid"));
        t.add("workorderid", mas.get("workorderid"));
        JsonObject details = mas.has("details") && mas.get("details").isJsonObject() ? mas.getAsJsonObject("details") : new JsonObject();
        t.add("description", details.get("description1"));
        Long minutes = durationMinutes(Store.string(details.get("duration")));
        if (minutes != null) t.addProperty("duration", minutes);
        if (mas.has("tasktypecode") && mas.get("tasktypecode").isJsonObject()) {
            JsonObject type = new JsonObject();
            type.add("externalcode", mas.getAsJsonObject("tasktypecode").get("externalcode"));
            type.add("description", mas.getAsJsonObject("tasktypecode").get("description"));
            t.add("tasktype", type);
        }
        return t;
    }

    /**
     * Minutes of a duration written as [d.]hh:mm[:ss].
     */
    private static Long durationMinutes(String duration) {
        if (duration == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:(\\d+)\\.)?(\\d+):(\\d{2})").matcher(duration);
        if (!m.find()) return null;
        return (m.group(1) != null ? Long.parseLong(m.group(1)) * 1440 : 0) + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3));
    }

    private static long minutes(JsonElement e, long fallback) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? Math.round(e.getAsDouble()) : fallback;
    }

    /**
     * The query for documents of the same task: same taskid and workorderid.
     */
    private static JsonObject sameTask(JsonObject task) {
        JsonObject q = new JsonObject();
        q.add("taskid", task.get("taskid"));
        q.add("workorderid", task.get("workorderid"));
        return q;
    }

    private static JsonObject eq(String field, String value) {
        JsonObject q = new JsonObject();
        q.addProperty(field, value);
        return q;
    }

    private StubServer.Response constraints(String workorderId) {
        JsonObject task = task(workorderId);
        return task == null ? failure("Task " + workorderId + " not found") : success(task);
    }

    /**
     * POST tasks: stores the task; each input allocation with a start is allocated (to its resource,
     * the caller's when ignoreMobileUserCheck=false, else the first free one).
     */
    private synchronized StubServer.Response createTask(StubServer.Request r) {
        JsonObject task = r.json().getAsJsonObject();
        String taskid = Store.string(task.get("taskid"));
        if (taskid == null) task.addProperty("taskid", taskid = UUID.randomUUID().toString());
        if (Store.string(task.get("workorderid")) == null) task.addProperty("workorderid", taskid);
        if (Store.string(task.get("distributionid")) == null) task.addProperty("distributionid", UUID.randomUUID().toString());
        task.addProperty("_id", taskid);
        server.store.put(SYS, "task", task, r.user);

        long taskMinutes = minutes(task.get("duration"), 60);
        JsonArray distributions = task.has("distributions") && task.get("distributions").isJsonArray() ? task.getAsJsonArray("distributions") : new JsonArray();
        for (JsonElement de : distributions) {
            JsonObject distribution = de.getAsJsonObject();
            if (!distribution.has("inputallocations") || !distribution.get("inputallocations").isJsonArray()) continue;
            for (JsonElement ae : distribution.getAsJsonArray("inputallocations")) {
                JsonObject input = ae.getAsJsonObject();
                Long start = input.has("start") ? Query.toMillis(Store.string(input.get("start"))) : null;
                if (start == null) continue;
                long end = start + minutes(input.get("duration"), minutes(distribution.get("duration"), taskMinutes)) * MINUTE;
                String resource = input.has("resource") && input.get("resource").isJsonObject() ? Store.string(input.getAsJsonObject("resource").get("externalcode")) : null;
                if (resource == null && "false".equalsIgnoreCase(r.params.get("ignoreMobileUserCheck"))) resource = resourceOf(r.user);
                if (resource == null) {
                    List<String> free = freeResources(allResources(), start, end, null);
                    resource = free.isEmpty() ? null : free.get(0);
                }
                if (resource == null || !isFree(resource, start, end, null)) return failure("No resource available at that time");
                allocate(task, resource, start, end, Store.string(task.get("distributionid")), false, null);
                input.add("start", Query.date(start));
                input.add("finish", Query.date(end));
                JsonObject res = new JsonObject();
                res.addProperty("externalcode", resource);
                input.add("resource", res);
            }
        }
        JsonObject stored = server.store.get(SYS, "task", taskid);
        stored.add("distributions", distributions);
        server.store.put(SYS, "task", stored, null);
        return success(stored);
    }

    /**
     * Free tasks: those marked isfreetask that no allocation holds, optionally narrowed by a search
     * text (query) in description, task id, customer name or city.
     */
    private StubServer.Response freeTasks(StubServer.Request r) {
        String text = r.params.get("query");
        List<JsonObject> out = new ArrayList<>();
        JsonObject free = new JsonObject();
        free.addProperty("isfreetask", true);
        for (JsonObject task : server.store.query(SYS, "task", free)) {
            if (!server.store.query(SYS, "allocation", sameTask(task)).isEmpty()) continue;
            if (text != null && !text.isEmpty()) {
                boolean hit = false;
                for (String p : new String[]{"description", "taskid", "workorderid", "customer.name", "address.city", "customer.address.city"}) {
                    for (JsonElement v : Query.resolve(task, p)) {
                        if (v.isJsonPrimitive() && v.getAsString().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) hit = true;
                    }
                }
                if (!hit) continue;
            }
            out.add(task);
        }
        int start = Math.max(0, r.intParam("start", 0));
        int limit = r.intParam("limit", 0);
        JsonArray data = new JsonArray();
        for (int i = start; i < out.size() && (limit <= 0 || i < start + limit); i++) data.add(out.get(i));
        return success(data);
    }

    // ---- allocations ----

    /**
     * POST tasks/{taskid}/allocations[/{allocationId}] and freeTasks/{distributionid}/allocations
     * with a list of MarlinAllocation. With isreallocation=true (or an allocation id) the task's
     * earlier allocations are replaced.
     */
    private synchronized StubServer.Response allocations(StubServer.Request r, JsonObject task, String allocationId) {
        if (task == null) return failure("Task not found");
        boolean reallocation = allocationId != null || "true".equalsIgnoreCase(r.params.get("isreallocation"));
        JsonArray requested = r.json().getAsJsonArray();
        JsonArray data = new JsonArray();
        for (JsonElement e : requested) {
            JsonObject a = e.getAsJsonObject();
            Long start = Query.toMillis(Store.string(a.get("StartDate")));
            if (start == null) return failure("Allocation without StartDate");
            Long end = Query.toMillis(Store.string(a.get("EndDate")));
            long forced = r.intParam("forcedduration", 0);
            if (forced > 0 || end == null || end <= start) end = start + (forced > 0 ? forced : minutes(task.get("duration"), 60)) * MINUTE;
            String resource = Store.string(a.get("ResourceId"));
            if (resource == null) resource = resourceOf(r.user);
            if (resource == null) return failure("No resource for user " + r.user);
            if (!isFree(resource, start, end, reallocation ? task : null)) return failure("Resource " + resource + " is not available at that time");
            String distributionid = Store.string(a.get("distributionid"));
            data.add(allocate(task, resource, start, end, distributionid != null ? distributionid : Store.string(task.get("distributionid")), reallocation, allocationId));
        }
        return success(data);
    }

    private JsonObject allocate(JsonObject task, String resource, long start, long end, String distributionid, boolean reallocation, String replaced) {
        String taskid = Store.string(task.get("taskid"));
        if (reallocation) {
            for (JsonObject old : server.store.query(SYS, "allocation", sameTask(task))) {
                if (replaced == null || replaced.equals(Store.string(old.get("_id")))) server.store.put(SYS, "allocation", StubServer.tombstone(Store.string(old.get("_id"))), null);
            }
        }
        JsonObject allocation = new JsonObject();
        String id = UUID.randomUUID().toString();
        allocation.addProperty("_id", id);
        allocation.addProperty("Id", id);
        allocation.addProperty("taskid", taskid);
        allocation.add("workorderid", task.get("workorderid"));
        allocation.addProperty("distributionid", distributionid);
        allocation.addProperty("ResourceId", resource);
        allocation.add("StartDate", Query.date(start));
        allocation.add("EndDate", Query.date(end));
        server.store.put(SYS, "allocation", allocation, null);

        JsonObject stored = server.store.get(SYS, "task", taskid);
        if (stored != null) {
            stored.addProperty("isfreetask", false);
            server.store.put(SYS, "task", stored, null);
        }
        assignMasTask(task, resource, start, end, reallocation);
        return allocation;
    }

    /**
     * Puts the resource's user on the MAS task (made from the Marlin task when there is none), with
     * the appointment and, for a user new to the task, the New state.
     */
    private void assignMasTask(JsonObject marlinTask, String resource, long start, long end, boolean reallocation) {
        String login = loginOf(resource);
        if (login == null) return;
        String taskid = Store.string(marlinTask.get("taskid"));
        JsonObject query = new JsonObject();
        query.add("$or", Query.array(eq("_id", taskid), sameTask(marlinTask)));
        List<JsonObject> found = server.store.query("MAS", "task", query);
        JsonObject mas = found.isEmpty() ? masTask(marlinTask) : found.get(0);

        JsonArray allocations = !reallocation && mas.has("allocations") && mas.get("allocations").isJsonArray() ? mas.getAsJsonArray("allocations") : new JsonArray();
        JsonObject allocation = new JsonObject();
        allocation.add("timestamp", Query.date(start));
        allocation.addProperty("externalmobileuserid", login);
        allocation.add("stoptimestamp", Query.date(end));
        allocations.add(allocation);
        mas.add("allocations", allocations);
        JsonObject details = mas.has("details") && mas.get("details").isJsonObject() ? mas.getAsJsonObject("details") : new JsonObject();
        JsonObject appointment = new JsonObject();
        appointment.add("starttimestamp", Query.date(start));
        appointment.add("stoptimestamp", Query.date(end));
        details.add("appointment", appointment);
        mas.add("details", details);

        JsonObject regs = StubServer.userRegistrations(mas, login);
        if (!regs.has("states") || regs.getAsJsonArray("states").size() == 0) {
            JsonObject state = new JsonObject();
            state.addProperty("_id", UUID.randomUUID().toString());
            List<JsonObject> codes = server.store.query("MDS", "statuscode", eq("internalcode", "New"));
            state.add("code", codes.isEmpty() ? eq("internalcode", "New") : codes.get(0));
            state.add("timestamp", Query.date(System.currentTimeMillis()));
            regs.add("states", Query.array(state));
        }
        server.store.put("MAS", "task", mas, null);
    }

    /**
     * A MAS Service task for a Marlin task.
     */
    private static JsonObject masTask(JsonObject m) {
        JsonObject t = new JsonObject();
        String taskid = Store.string(m.get("taskid"));
        String id;
        try {
            id = UUID.fromString(taskid).toString();
        } catch (IllegalArgumentException e) {
            id = UUID.randomUUID().toString();
        }
        t.addProperty("_id", id);
        t.add("workorderid", m.get("workorderid"));
        t.addProperty("taskid", taskid);
        t.addProperty("taskclass", "Service");
        if (m.has("company") && m.get("company").isJsonObject()) t.add("companyid", m.getAsJsonObject("company").get("externalcode"));
        if (m.has("region")) t.add("region", m.get("region"));
        if (m.has("tasktype") && m.get("tasktype").isJsonObject()) {
            JsonObject type = new JsonObject();
            type.add("externalcode", m.getAsJsonObject("tasktype").get("externalcode"));
            type.add("name", m.getAsJsonObject("tasktype").get("description"));
            type.add("description", m.getAsJsonObject("tasktype").get("description"));
            t.add("tasktypecode", type);
        }
        JsonObject details = new JsonObject();
        details.add("description1", m.get("description"));
        details.add("comments", m.get("info"));
        details.add("externalworkorderid", m.get("workorderid"));
        details.addProperty("externaltaskid", taskid);
        long minutes = minutes(m.get("duration"), 60);
        details.addProperty("duration", String.format(Locale.US, "%02d:%02d:00", minutes / 60, minutes % 60));
        JsonObject customer = m.has("customer") && m.get("customer").isJsonObject() ? m.getAsJsonObject("customer") : null;
        JsonObject address = customer != null && customer.has("address") && customer.get("address").isJsonObject() ? customer.getAsJsonObject("address")
                : m.has("address") && m.get("address").isJsonObject() ? m.getAsJsonObject("address") : null;
        if (customer != null || address != null) {
            JsonObject cd = new JsonObject();
            cd.addProperty("_id", UUID.randomUUID().toString());
            if (customer != null) {
                cd.add("name", customer.get("name"));
                cd.add("externalcode", customer.get("externalcode"));
            }
            if (address != null) {
                JsonObject a = new JsonObject();
                a.add("street", address.get("street"));
                a.add("nr", address.get("housenumber"));
                a.add("nraddition", address.get("appendix"));
                a.add("zipcode", address.get("zipcode"));
                a.add("city", address.get("city"));
                a.add("name", address.get("name"));
                a.add("location", address.get("coordinate"));
                cd.add("address", a);
            }
            JsonObject c = new JsonObject();
            c.add("details", cd);
            details.add("customer", c);
        }
        t.add("details", details);
        return t;
    }

    // ---- availability ----

    private List<JsonObject> allResourceDocs() {
        return server.store.query("MDS", "resource", new JsonObject());
    }

    private static String code(JsonObject resource) {
        String code = Store.string(resource.get("externalresourceid"));
        return code != null ? code : Store.string(resource.get("externalcode"));
    }

    private List<String> allResources() {
        List<String> out = new ArrayList<>();
        for (JsonObject res : allResourceDocs()) if (code(res) != null) out.add(code(res));
        return out;
    }

    private String loginOf(String resource) {
        String login = null;
        for (JsonObject res : allResourceDocs()) if (resource.equalsIgnoreCase(code(res))) login = Store.string(res.get("loginname"));
        return login;
    }

    private String resourceOf(String user) {
        for (JsonObject res : allResourceDocs()) {
            if (user.equalsIgnoreCase(Store.string(res.get("loginname")))) return code(res);
        }
        return null;
    }

    /**
     * Whether nothing of the resource overlaps [start, end): its Marlin allocations, its blockades
     * and the MAS allocations of its user; those of ignoredTask don't count.
     */
    private boolean isFree(String resource, long start, long end, JsonObject ignoredTask) {
        for (JsonObject a : server.store.query(SYS, "allocation", new JsonObject())) {
            if (!resource.equalsIgnoreCase(Store.string(a.get("ResourceId")))) continue;
            if (ignoredTask != null && Query.matches(a, sameTask(ignoredTask))) continue;
            if (overlaps(a.get("StartDate"), a.get("EndDate"), start, end)) return false;
        }
        for (JsonObject b : server.store.query(SYS, "blockade", new JsonObject())) {
            boolean mine = false;
            for (JsonElement code : Query.resolve(b, "resourcecodes")) if (code.isJsonPrimitive() && code.getAsString().equalsIgnoreCase(resource)) mine = true;
            if (mine && overlaps(b.get("start"), b.get("finish"), start, end)) return false;
        }
        String login = loginOf(resource);
        if (login != null) {
            for (JsonObject task : server.store.query("MAS", "task", new JsonObject())) {
                if (ignoredTask != null && Query.matches(task, sameTask(ignoredTask))) continue;
                if (!task.has("allocations") || !task.get("allocations").isJsonArray()) continue;
                for (JsonElement a : task.getAsJsonArray("allocations")) {
                    JsonObject al = a.getAsJsonObject();
                    if (login.equalsIgnoreCase(Store.string(al.get("externalmobileuserid"))) && overlaps(al.get("timestamp"), al.get("stoptimestamp"), start, end)) return false;
                }
            }
        }
        return true;
    }

    private static boolean overlaps(JsonElement from, JsonElement to, long start, long end) {
        Long f = from != null && from.isJsonPrimitive() ? Query.toMillis(from.getAsJsonPrimitive()) : null;
        Long t = to != null && to.isJsonPrimitive() ? Query.toMillis(to.getAsJsonPrimitive()) : null;
        return f != null && t != null && f < end && start < t;
    }

    private List<String> freeResources(List<String> resources, long start, long end, JsonObject ignoredTask) {
        List<String> free = new ArrayList<>();
        for (String res : resources) if (isFree(res, start, end, ignoredTask)) free.add(res);
        return free;
    }

    /**
     * One MarlinAvailability per slot in [from, to) where enough resources are free: the first
     * {@code needed} of them (the resources that would do the task), its start and finish and a
     * one-hour arrival window.
     */
    private JsonArray slots(long from, long to, long durationMinutes, List<String> resources, JsonObject ignoredTask, int needed) {
        JsonArray out = new JsonArray();
        ZoneId zone = ZoneId.systemDefault();
        long now = System.currentTimeMillis();
        long duration = durationMinutes * MINUTE;
        LocalDate last = Instant.ofEpochMilli(to).atZone(zone).toLocalDate();
        for (LocalDate day = Instant.ofEpochMilli(from).atZone(zone).toLocalDate(); !day.isAfter(last); day = day.plusDays(1)) {
            if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) continue;
            long dayEnd = day.atTime(17, 0).atZone(zone).toInstant().toEpochMilli();
            for (int hour = 8; hour < 17; hour++) {
                long start = day.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli();
                long end = start + duration;
                if (end > dayEnd && hour > 8) break;
                if (start < from || start >= to || start < now) continue;
                List<String> free = freeResources(resources, start, end, ignoredTask);
                if (free.size() < Math.max(1, needed)) continue;
                free = free.subList(0, Math.max(1, needed));
                JsonObject a = new JsonObject();
                a.addProperty("Id", free.get(0) + "-" + start);
                a.addProperty("resourcecode", free.get(0));
                JsonArray codes = new JsonArray();
                free.forEach(codes::add);
                a.add("resourcecodes", codes);
                a.add("start", Query.date(start));
                a.add("finish", Query.date(end));
                a.add("bestproposalstart", Query.date(start));
                a.add("traveltimetotal", new JsonPrimitive(0));
                JsonObject window = new JsonObject();
                window.add("startdatetime", Query.date(start));
                window.add("finishdatetime", Query.date(start + 60 * MINUTE));
                a.add("timewindow", window);
                out.add(a);
            }
        }
        return out;
    }

    /**
     * GET tasks/{taskid}/availabilities?start=..&end=..[&forcedduration=..]; the task's own
     * allocations don't count, so it can be moved.
     */
    private StubServer.Response availabilities(StubServer.Request r, String taskid) {
        JsonObject task = task(taskid);
        if (task == null) return failure("Task " + taskid + " not found");
        Long from = Query.toMillis(r.params.get("start")), to = Query.toMillis(r.params.get("end"));
        if (from == null || to == null) return failure("start and end are required");
        long forced = r.intParam("forcedduration", 0);
        List<String> resources = new ArrayList<>();
        for (JsonElement code : Query.resolve(task, "fixedresourcecodes")) if (code.isJsonPrimitive()) resources.add(code.getAsString());
        if (resources.isEmpty()) resources = allResources();
        return success(slots(from, to, forced > 0 ? forced : minutes(task.get("duration"), 60), resources, task, (int) minutes(task.get("numberofrequiredresources"), 1)));
    }

    /**
     * POST planboard/appointmentoptions?startdate=..&finishdate=.. with a MarlinProposal: a plain
     * array of availabilities, limited to its fixed resources when it names any.
     */
    private StubServer.Response proposals(StubServer.Request r) {
        JsonObject proposal = r.json().getAsJsonObject();
        Long from = Query.toMillis(r.params.get("startdate")), to = Query.toMillis(r.params.get("finishdate"));
        if (from == null || to == null) return failure("startdate and finishdate are required");
        List<String> resources = new ArrayList<>();
        for (JsonElement code : Query.resolve(proposal, "fixedresources.externalcode")) if (code.isJsonPrimitive()) resources.add(code.getAsString());
        if (resources.isEmpty()) resources = allResources();
        long forced = r.intParam("forcedduration", 0);
        return StubServer.ok(slots(from, to, forced > 0 ? forced : minutes(proposal.get("duration"), 60), resources, null, (int) minutes(proposal.get("numberofrequiredresources"), 1)));
    }
}
