// Stand-in for the app's REST server: submissions and their status, transfers, messages, orders and timekeeping.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.StubServer.*;

/**
 * Serves the endpoints that routes() registers on the StubServer, keeping its own state in maps,
 * some keyed by user id. Every POST that accepted() answers records a status that is Completed or
 * Failed at once, readable at the returned URL only by the same user. Transfers track who holds
 * each form header, and activeTransfers lists those the caller holds. Sent messages are copied
 * into each recipient's mailbox under ids drawn from seq, and the change log lets getMessages
 * answer If-Modified-Since. Order handlers read and update jobs found in s.data; timekeeping keeps
 * at most one open session per user.
 */
class Activity {
    private static final Pattern PAGE = Pattern.compile("P:(\\d+)");
    private final StubServer s;
    private final Map<Long, JsonObject> submissions = new HashMap<>();
    private final Map<Long, JsonObject> transfers = new HashMap<>();
    private final Map<Long, Long> holders = new HashMap<>();
    private final Map<Integer, Map<Long, JsonObject>> mailboxes = new HashMap<>();
    /** Per user: {time, kind (0 new, 1 deleted, 2 read state), message id}. */
    private final Map<Integer, List<long[]>> changes = new HashMap<>();
    private final Map<Integer, JsonObject> timekeeping = new HashMap<>();
    /** Per user: every timekeeping session held, open or closed. */
    private final Map<Integer, JsonArray> timekeepingSessions = new HashMap<>();
    private long seq = System.currentTimeMillis();

    Activity(StubServer s) { this.s = s; }

    /** Stores a submission and answers its status URL; error (or null) decides Failed or Completed. */
    private JsonObject accepted(Req r, JsonElement body, String error) {
        JsonObject st = new JsonObject();
        st.addProperty("UserId", r.userId());
        st.addProperty("Status", error == null ? "Completed" : "Failed");
        st.addProperty("ErrorDetails", error);
        st.add("Body", body);
        long id = ++seq;
        submissions.put(id, st);
        JsonObject o = new JsonObject();
        o.addProperty("StatusCheckUrl", r.base + "/api/v1/status/" + id);
        return o;
    }

    List<JsonObject> submissions() { return new ArrayList<>(submissions.values()); }

    private String now() { return iso(System.currentTimeMillis()); }

    // ---- forms and transfers ----

    private JsonObject submitForm(Req r) {
        JsonObject f = r.obj();
        if (s.module(num(f, "CompanyModuleId", -1)) == null) throw new Fail(400, "11", "The form module was not found.");
        JsonElement t = f.get("Transfer");
        return accepted(r, f, t == null || t.isJsonNull() ? null : transfer(r, f, t.getAsJsonObject()));
    }

    private String transfer(Req r, JsonObject f, JsonObject t) {
        String action = str(t, "Action");
        long header = num(f, "FormHeaderId", -1);
        if ("Transfer".equals(action) && s.user(num(t, "ToUserId", -1)) == null) return "Unknown user " + str(t, "ToUserId");
        JsonObject form = transfers.get(header);
        if (form == null) {
            if (!"Transfer".equals(action) && !"Submit".equals(action)) return "Unknown transfer form " + header;
            form = new JsonObject();
            for (String k : new String[]{"FormHeaderId", "CompanyModuleId", "ModuleVersion", "Created"}) form.add(k, f.get(k));
            form.add("Submissions", new JsonArray());
            transfers.put(header, form);
        } else if (holders.get(header) != r.userId()) {
            return "The form is not held by this user";
        }
        JsonArray subs = form.getAsJsonArray("Submissions");
        if ("Decline".equals(action)) {
            JsonObject last = subs.get(subs.size() - 1).getAsJsonObject();
            last.addProperty("Declined", true);
            last.add("DeclinedByUser", transferUser(r.user()));
            last.addProperty("DeclineNotes", str(t, "Notes"));
            holders.put(header, num(last.getAsJsonObject("SubmittedByUser"), "Id", -1));
            return null;
        }
        if ("Cancel".equals(action)) {
            transfers.remove(header);
            return null;
        }
        JsonObject sub = new JsonObject();
        sub.add("FormStatusId", f.get("FormStatusId"));
        sub.add("SubmittedByUser", transferUser(r.user()));
        sub.addProperty("Submitted", f.has("Submitted") ? str(f, "Submitted") : now());
        sub.addProperty("Declined", false);
        Set<Long> pages = new LinkedHashSet<>();
        for (JsonElement v : arr(f, "FieldValues")) {
            Matcher m = PAGE.matcher(String.valueOf(str(v.getAsJsonObject(), "Path")));
            if (m.find()) pages.add(Long.parseLong(m.group(1)));
        }
        JsonArray pageArray = new JsonArray();
        for (Long p : pages) pageArray.add(p);
        sub.add("Pages", pageArray);
        sub.add("FieldsValues", arr(f, "FieldValues"));
        subs.add(sub);
        if ("Complete".equals(action)) transfers.remove(header);
        holders.put(header, "Transfer".equals(action) ? num(t, "ToUserId", -1) : -1L);
        return null;
    }

    private static JsonObject transferUser(JsonObject u) {
        JsonObject o = new JsonObject();
        o.add("Id", u.get("Id"));
        o.add("Name", u.get("Name"));
        return o;
    }

    private JsonObject activeTransfers(Req r) {
        JsonObject b = r.obj(), o = new JsonObject();
        JsonArray forms = new JsonArray(), definitions = new JsonArray();
        for (Map.Entry<Long, JsonObject> e : transfers.entrySet()) {
            if (holders.get(e.getKey()) == r.userId()) forms.add(e.getValue());
        }
        Set<Long> used = new LinkedHashSet<>();
        for (JsonElement f : forms) used.add(num(f.getAsJsonObject(), "CompanyModuleId", -1));
        for (long id : used) {
            JsonObject m = s.module(id);
            if (!bool(b, "IncludeDefinitions", false) || m == null) continue;
            boolean excluded = false;
            for (JsonElement x : arr(b, "ExcludeFormDefinitions")) {
                excluded |= num(x.getAsJsonObject(), "CompanyModuleId", -1) == num(m, "CompanyModuleId", -2)
                        && String.valueOf(str(m, "Version")).equals(str(x.getAsJsonObject(), "Version"));
            }
            if (excluded) continue;
            JsonObject d = new JsonObject();
            for (String k : new String[]{"CompanyModuleId", "Version", "Name", "Description", "Settings"}) d.add(k, m.get(k));
            definitions.add(d);
        }
        o.add("Forms", forms);
        o.add("FormDefinitions", definitions);
        return o;
    }

    // ---- messages ----

    private Map<Long, JsonObject> mailbox(long userId) {
        return mailboxes.computeIfAbsent((int) userId, k -> new HashMap<>());
    }

    private void change(long userId, long kind, long messageId) {
        changes.computeIfAbsent((int) userId, k -> new ArrayList<>()).add(new long[]{System.currentTimeMillis(), kind, messageId});
    }

    private JsonArray postMessages(Req r) {
        JsonElement body = r.json();
        if (!body.isJsonArray()) throw new Fail(400, "21", "A JSON array of messages is required.");
        JsonArray out = new JsonArray();
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject m = e.getAsJsonObject(), rec = m.getAsJsonObject("Recipients");
            List<Long> userIds = new ArrayList<>(), groupIds = new ArrayList<>();
            for (JsonElement u : arr(rec, "Users")) userIds.add(num(u.getAsJsonObject(), "Id", -1));
            for (JsonElement g : arr(rec, "Groups")) groupIds.add(num(g.getAsJsonObject(), "GroupId", num(g.getAsJsonObject(), "Id", -1)));
            List<JsonObject> to = s.usersIn(userIds, groupIds, r.userId());
            long clientId = num(m, "MessageId", -1);
            JsonObject sent = m.deepCopy();
            sent.remove("Status");
            sent.remove("Error");
            sent.add("Sender", userRef(r.user()));
            if (!sent.has("SentTime")) sent.addProperty("SentTime", now());
            sent.addProperty("MessageType", "Sent");
            sent.addProperty("IsRead", true);
            if (!to.isEmpty()) {
                mailbox(r.userId()).put(clientId, sent);
                change(r.userId(), 0, clientId);
            }
            for (JsonObject u : to) {
                JsonObject copy = sent.deepCopy();
                long id = ++seq;
                copy.addProperty("MessageId", id);
                copy.addProperty("MessageType", "Incoming");
                copy.addProperty("IsRead", false);
                mailbox(num(u, "Id", -1)).put(id, copy);
                change(num(u, "Id", -1), 0, id);
            }
            JsonObject res = new JsonObject();
            res.addProperty("MessageId", clientId);
            res.addProperty("Status", to.isEmpty() ? "Failed" : "Completed");
            res.addProperty("ErrorDetails", to.isEmpty() ? "No recipients" : null);
            out.add(res);
        }
        return out;
    }

    private JsonObject markMessages(Req r, String action, String code) {
        JsonElement body = r.json();
        if (!body.isJsonArray()) throw new Fail(400, code, "A JSON array of message ids is required.");
        Map<Long, JsonObject> box = mailbox(r.userId());
        for (JsonElement e : body.getAsJsonArray()) {
            long id = e.getAsLong();
            if (!box.containsKey(id)) continue;
            if ("delete".equals(action)) box.remove(id);
            else box.get(id).addProperty("IsRead", "markasread".equals(action));
            change(r.userId(), "delete".equals(action) ? 1 : 2, id);
        }
        return OK;
    }

    /** Everything since If-Modified-Since (all current messages without it); Last-Modified marks the newest change. */
    private JsonObject getMessages(Req r) {
        long since = -1;
        try {
            if (r.header("If-Modified-Since") != null) since = parseRfc1123(r.header("If-Modified-Since"));
        } catch (RuntimeException ignored) {
            // an unreadable date asks for everything
        }
        Map<Long, JsonObject> box = mailbox(r.userId());
        Set<Long> fresh = new LinkedHashSet<>(), deleted = new LinkedHashSet<>(), read = new LinkedHashSet<>(), unread = new LinkedHashSet<>();
        long last = s.startedAt;
        for (long[] c : changes.getOrDefault(r.userId(), new ArrayList<>())) {
            last = c[0];
            if (since >= 0 && c[0] < since) continue;
            if (c[1] == 1) deleted.add(c[2]);
            else if (box.containsKey(c[2])) (c[1] == 0 ? fresh : bool(box.get(c[2]), "IsRead", false) ? read : unread).add(c[2]);
        }
        if (since < 0) fresh = box.keySet();
        JsonArray messages = new JsonArray();
        for (Long id : fresh) messages.add(box.get(id));
        JsonObject o = new JsonObject();
        o.add("Messages", messages);
        o.add("DeletedMessages", GSON.toJsonTree(deleted));
        o.add("ReadMessages", GSON.toJsonTree(read));
        o.add("UnreadMessages", GSON.toJsonTree(unread));
        r.out.put("Last-Modified", rfc1123(last));
        return o;
    }

    // ---- orders ----

    private JsonObject getOrders(Req r) {
        JsonArray orders = new JsonArray();
        for (JsonElement e : arr(s.data, "Orders")) {
            JsonObject item = e.getAsJsonObject(), copy = new JsonObject();
            JsonArray jobs = new JsonArray();
            for (JsonElement j : arr(item, "Jobs")) {
                JsonObject job = j.getAsJsonObject();
                if (num(job, "AssignedUserId", -1) == r.userId() && !bool(job, "Deleted", false)) jobs.add(job);
            }
            copy.add("Definition", item.get("Definition"));
            copy.add("ClientCustomFieldsDefinition", item.get("ClientCustomFieldsDefinition"));
            copy.add("Jobs", jobs);
            orders.add(copy);
        }
        JsonObject o = new JsonObject();
        o.add("Orders", orders);
        return o;
    }

    /** {definition, job} of the caller's order job with that id, or null. */
    private JsonObject[] job(Req r, long orderJobId) {
        for (JsonElement e : arr(s.data, "Orders")) {
            JsonObject job = find(arr(e.getAsJsonObject(), "Jobs"), "OrderJobId", orderJobId);
            if (job != null && num(job, "AssignedUserId", -1) == r.userId()) {
                return new JsonObject[]{e.getAsJsonObject().getAsJsonObject("Definition"), job};
            }
        }
        return null;
    }

    private JsonObject orderStatus(Req r) {
        JsonObject b = r.obj();
        JsonObject[] dj = job(r, num(b, "OrderJobId", -1));
        if (dj == null) return accepted(r, b, "Order job not found");
        JsonObject status = find(arr(dj[0], "StatusDefinitions"), "Index", num(b, "Status", -1)), job = dj[1];
        if (status == null) return accepted(r, b, "Unknown order status " + str(b, "Status"));
        JsonObject update = new JsonObject();
        for (String k : new String[]{"OrderJobStatusId", "Status", "StartTime"}) update.add(k, b.get(k));
        job.add("Status", b.get("Status"));
        job.add("StatusLabel", status.get("Label"));
        job.addProperty("StatusIsFinal", bool(status, "IsFinalStatus", false));
        job.add("OrderJobStatusId", b.get("OrderJobStatusId"));
        job.add("LastStatusUpdate", update);
        job.add("StatusFieldValues", new JsonArray());
        job.addProperty("HasFormData", false);
        return modified(r, job, b);
    }

    private JsonObject orderStatusForm(Req r) {
        JsonObject b = r.obj();
        JsonObject[] dj = job(r, num(b, "OrderJobId", -1));
        if (dj == null) return accepted(r, b, "Order job not found");
        dj[1].add("StatusFieldValues", arr(b.getAsJsonObject("StatusFormData"), "FieldValues"));
        dj[1].addProperty("HasFormData", true);
        return modified(r, dj[1], b);
    }

    private JsonObject modified(Req r, JsonObject job, JsonObject body) {
        job.addProperty("ModifiedDate", now());
        job.addProperty("ModifiedByUserId", String.valueOf(r.userId()));
        return accepted(r, body, null);
    }

    // ---- timekeeping ----

    private static JsonArray fieldValues(JsonObject b) {
        return b.has("FieldValues") ? arr(b, "FieldValues") : arr(b.getAsJsonObject("FormData"), "FieldValues");
    }

    private JsonObject timekeepingStart(Req r, JsonObject b) {
        JsonObject state = timekeeping.get(r.userId()), module = s.moduleOfType("TimeKeeping");
        long statusId = num(b, "StatusId", -1), sub = num(b, "SubmittedStatusId", -1);
        if (statusId == 1) {
            if (state != null) return accepted(r, b, "A timekeeping session is already open");
            state = new JsonObject();
            state.addProperty("CompanyModuleId", num(b, "CompanyModuleId", num(module, "CompanyModuleId", -1)));
            state.addProperty("ModuleVersion", b.has("ModuleVersion") ? str(b, "ModuleVersion") : str(module, "Version"));
            state.addProperty("RootSubmittedStatusId", num(b, "RootSubmittedStatusId", sub));
            state.add("Statuses", new JsonArray());
            timekeeping.put(r.userId(), state);
            timekeepingSessions.computeIfAbsent(r.userId(), k -> new JsonArray()).add(state);
        } else if (state == null) {
            return accepted(r, b, "No open timekeeping session");
        }
        JsonObject status = new JsonObject();
        status.addProperty("StatusId", statusId);
        status.addProperty("SubmittedStatusId", sub);
        status.addProperty("Start", b.has("SubmittedStartUTCDateTime") ? str(b, "SubmittedStartUTCDateTime") : now());
        status.add("StartFieldValues", fieldValues(b));
        status.add("StartLocation", b.get("Location"));
        state.getAsJsonArray("Statuses").add(status);
        return accepted(r, b, null);
    }

    private JsonObject timekeepingEnd(Req r, JsonObject b) {
        JsonObject state = timekeeping.get(r.userId()), status = null;
        if (state == null) return accepted(r, b, "No open timekeeping session");
        long statusId = num(b, "StatusId", -1);
        String at = b.has("SubmittedEndUTCDateTime") ? str(b, "SubmittedEndUTCDateTime") : now();
        for (JsonElement e : state.getAsJsonArray("Statuses")) {
            JsonObject st = e.getAsJsonObject();
            boolean open = !st.has("End");
            if (open && num(st, "SubmittedStatusId", -2) == num(b, "SubmittedStatusId", -1)) status = st;
            else if (open && status == null && num(st, "StatusId", -1) == statusId) status = st;
            if (open && statusId == 1 && st != status) st.addProperty("End", at);
        }
        if (status == null) return accepted(r, b, "No open status " + statusId);
        status.addProperty("End", at);
        status.add("EndFieldValues", fieldValues(b));
        status.add("EndLocation", b.get("Location"));
        if (statusId == 1) timekeeping.remove(r.userId());
        return accepted(r, b, null);
    }

    private JsonObject timekeepingState(Req r) {
        JsonObject o = new JsonObject(), module = s.moduleOfType("TimeKeeping");
        if (module == null) return o;
        JsonObject m = module.deepCopy();
        m.remove("LanguagePacks");
        o.add("TimekeepingState", timekeeping.containsKey(r.userId()) ? timekeeping.get(r.userId()) : JsonNull.INSTANCE);
        o.add("TimeKeepingModule", m);
        return o;
    }

    JsonArray timekeepingSessions(int userId) {
        return timekeepingSessions.getOrDefault(userId, new JsonArray()).deepCopy();
    }

    void routes() {
        String v = "/api/v1";
        s.on("POST", v + "/form/submit", true, this::submitForm);
        s.on("GET", v + "/status/(\\d+)", true, r -> {
            JsonObject st = submissions.get(r.id(1));
            if (st == null || num(st, "UserId", -1) != r.userId()) throw new Fail(404, "16", "Status record not found.");
            JsonObject o = new JsonObject();
            o.add("Status", st.get("Status"));
            o.add("ErrorDetails", st.get("ErrorDetails"));
            return o;
        });
        s.on("POST", v + "/form/activetransfers", true, this::activeTransfers);
        s.on("GET", v + "/messages", true, this::getMessages);
        s.on("POST", v + "/messages", true, this::postMessages);
        s.on("POST", v + "/messages/delete", true, r -> markMessages(r, "delete", "22"));
        s.on("POST", v + "/messages/markasread", true, r -> markMessages(r, "markasread", "23"));
        s.on("POST", v + "/messages/markasunread", true, r -> markMessages(r, "markasunread", "24"));
        s.on("GET", v + "/orders", true, this::getOrders);
        s.on("POST", v + "/orders/submit(/start)?", true, this::orderStatus);
        s.on("POST", v + "/orders/submit/form", true, this::orderStatusForm);
        s.on("GET", v + "/timekeeping/state", true, this::timekeepingState);
        s.on("POST", v + "/timekeeping/submit/start", true, r -> timekeepingStart(r, r.obj()));
        s.on("POST", v + "/timekeeping/submit/end", true, r -> timekeepingEnd(r, r.obj()));
        s.on("POST", v + "/timekeeping/submit", true, r -> {
            JsonObject b = r.obj();
            return bool(b, "IsStart", true) ? timekeepingStart(r, b) : timekeepingEnd(r, b);
        });
    }
}
