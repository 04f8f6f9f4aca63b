// Stand-in for the app's REST server: modules, definitions, custom lists, users, blobs, uploads, log and push.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.StubServer.*;

class Content {
    private static final long URL_LIFETIME_MS = 3600_000L;
    private final StubServer s;
    /** Blobs by their key in /blob/{key}: content type, bytes and expiry of the upload URL. */
    private final Map<String, Object[]> blobs = new HashMap<>();
    /** Blob URL by binary id, for /form/binaries. */
    private final Map<String, String> blobUrls = new HashMap<>();
    private final Map<String, JsonObject> pushRegs = new HashMap<>();
    private final Map<String, JsonArray> posted = new HashMap<>();

    Content(StubServer s) { this.s = s; }

    /** A module as listed by /modules: without its Settings and language packs. */
    private static JsonObject listed(JsonObject module) {
        JsonObject o = module.deepCopy();
        o.remove("Settings");
        o.remove("LanguagePacks");
        return o;
    }

    private JsonObject module(Req r, String type, String code) {
        JsonObject m = s.module(r.id(1));
        if (m == null || !type.equals(str(m, "Type"))) throw new Fail(404, code, "No " + type + " module " + r.id(1));
        JsonObject o = m.deepCopy();
        o.remove("LanguagePacks");
        return o;
    }

    private JsonObject customList(long id) {
        JsonObject c = find(arr(s.data, "CustomLists"), "CompanyModuleId", id);
        if (c == null) throw new Fail(404, "56", "Custom list " + id + " does not exist.");
        return c;
    }

    /** getdata / get-unique-data: filter (0 EQUALS, 1 CONTAINS, case-insensitive), distinct, sort, page. */
    private JsonObject customListData(Req r, boolean unique) {
        JsonObject c = customList(r.id(1)), q = r.json().isJsonObject() ? r.obj() : null;
        if (q == null) throw new Fail(400, "64", "The request body is missing.");
        long page = num(q, "PageIndex", 0), size = num(q, "PageSize", 0);
        if (page < 0) throw new Fail(400, "58", "Invalid page index.");
        if (size <= 0) throw new Fail(400, "59", "Invalid page size.");
        JsonArray columns = arr(c.getAsJsonObject("Definition"), "Columns");
        List<Integer> indexes = new ArrayList<>();
        for (JsonElement col : columns) indexes.add((int) num(col.getAsJsonObject(), "Index", -1));
        List<JsonArray> rows = new ArrayList<>();
        for (JsonElement row : arr(c, "Rows")) rows.add(row.getAsJsonArray());
        for (JsonElement fe : arr(q, "Filter")) {
            JsonObject f = fe.getAsJsonObject();
            int pos = indexes.indexOf((int) num(f, "FilterColumnIndex", -1));
            long cond = num(f, "FilterCondition", -1);
            String value = String.valueOf(str(f, "FilterValue")).toLowerCase();
            if (cond != 0 && cond != 1) throw new Fail(400, "65", "Invalid filter condition.");
            rows.removeIf(row -> {
                String cell = pos < 0 ? "" : row.get(pos).getAsString().toLowerCase();
                return cond == 0 ? !cell.equals(value) : !cell.contains(value);
            });
        }
        long distinctIndex = num(q, "DistinctColumnIndex", unique ? num(c.getAsJsonObject("Definition"), "UniqueColumnIndex", 0) : -1);
        int distinct = indexes.indexOf((int) distinctIndex);
        if (distinct >= 0) {
            Set<String> seen = new LinkedHashSet<>();
            rows.removeIf(row -> !seen.add(row.get(distinct).getAsString()));
        }
        int sort = indexes.indexOf((int) num(q, "SortingColumnIndex", -1));
        if (sort >= 0) rows.sort(Comparator.comparing(row -> row.get(sort).getAsString().toLowerCase()));
        JsonArray out = new JsonArray();
        for (int i = (int) (page * size); i < rows.size() && i < (page + 1) * size; i++) {
            JsonArray values = new JsonArray();
            for (int p = 0; p < indexes.size(); p++) {
                if (unique && p != distinct) continue;
                JsonObject v = new JsonObject();
                v.addProperty("ColumnIndex", indexes.get(p));
                v.add("Value", rows.get(i).get(p));
                values.add(v);
            }
            JsonObject row = new JsonObject();
            row.add("ColumnValues", values);
            out.add(row);
        }
        JsonObject o = new JsonObject();
        o.addProperty("Version", str(c, "Version"));
        o.add("Data", out);
        return o;
    }

    /** Hands out one PUT URL per binary id, pointing back at this server. */
    private JsonArray uploadUrls(Req r) {
        JsonArray ids = arr(r.obj(), "Ids"), out = new JsonArray();
        if (ids.size() == 0) throw new Fail(400, "46", "No binary data ids.");
        for (JsonElement id : ids) {
            JsonObject o = new JsonObject();
            o.add("Id", id);
            o.addProperty("Url", newBlob(r, id.getAsString()));
            o.addProperty("Expiration", iso(System.currentTimeMillis() + URL_LIFETIME_MS));
            out.add(o);
        }
        return out;
    }

    private String newBlob(Req r, String name) {
        String key = random(16) + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        blobs.put(key, new Object[]{null, null, System.currentTimeMillis() + URL_LIFETIME_MS});
        String url = r.base + "/blob/" + key;
        blobUrls.put(name, url);
        return url;
    }

    byte[] binary(String id) {
        String url = blobUrls.get(id);
        return url == null ? null : (byte[]) blobs.get(url.substring(url.indexOf("/blob/") + 6))[1];
    }

    private JsonArray transferBinaries(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(r.obj(), "Binaries")) {
            JsonObject b = e.getAsJsonObject();
            String url = blobUrls.get(str(b, "BinaryId"));
            if (url == null || blobs.get(url.substring(url.indexOf("/blob/") + 6))[1] == null) continue;
            JsonObject o = new JsonObject();
            o.add("FormHeaderId", b.get("FormHeaderId"));
            o.add("BinaryId", b.get("BinaryId"));
            for (String k : new String[]{"MediumUrl", "LargeUrl", "OriginalUrl"}) o.addProperty(k, url);
            out.add(o);
        }
        return out;
    }

    JsonArray posted(String kind) {
        synchronized (posted) {
            return posted.getOrDefault(kind, new JsonArray()).deepCopy();
        }
    }

    private JsonObject store(Req r, String kind, JsonElement body) {
        JsonObject o = new JsonObject();
        o.addProperty("UserId", r.userId());
        o.addProperty("Received", iso(System.currentTimeMillis()));
        o.add("Body", body);
        synchronized (posted) {
            posted.computeIfAbsent(kind, k -> new JsonArray()).add(o);
        }
        return OK;
    }

    void routes() {
        String v = "/api/v1";
        s.on("GET", v + "/modules", true, r -> {
            JsonArray list = new JsonArray();
            for (JsonElement m : s.modules()) list.add(listed(m.getAsJsonObject()));
            JsonObject o = new JsonObject();
            o.add("Modules", list);
            o.add("DeletedModuleIds", new JsonArray());
            return o;
        });
        s.on("GET", v + "/module/(\\d+)", true, r -> {
            JsonObject m = s.module(r.id(1));
            if (m == null) throw new Fail(403, "50", "The module is not available for the user.");
            return listed(m);
        });
        s.on("GET", v + "/form/active/id/(\\d+)", true, r -> module(r, "Form", "11"));
        s.on("GET", v + "/timekeeping/id/(\\d+)", true, r -> module(r, "TimeKeeping", "11"));
        s.on("GET", v + "/forms/langpack/(\\d+)/([^/]+)", true, r -> {
            JsonObject m = s.module(r.id(1));
            JsonObject packs = m == null ? null : m.getAsJsonObject("LanguagePacks");
            if (packs == null || !packs.has(r.m.group(2))) throw new Fail(404, "37", "Language pack not found.");
            JsonObject o = new JsonObject();
            o.add("LanguagePack", packs.get(r.m.group(2)));
            return o;
        });
        s.on("GET", v + "/gps/settings", true, r -> s.data.get("GpsSettings"));
        s.on("GET", v + "/custom-lists/definitions/(\\d+)", true, r -> {
            JsonObject c = customList(r.id(1)).deepCopy();
            c.remove("Rows");
            return c;
        });
        s.on("POST", v + "/custom-lists/getdata/(\\d+)", true, r -> customListData(r, false));
        s.on("POST", v + "/custom-lists/get-unique-data/(\\d+)", true, r -> customListData(r, true));
        s.on("GET", v + "/modules/users", true, r -> {
            JsonArray list = new JsonArray();
            for (JsonElement u : s.users()) list.add(userRef(u.getAsJsonObject()));
            r.out.put("Last-Modified", rfc1123(s.startedAt));
            return list;
        });
        s.on("GET", v + "/modules/groups", true, r -> {
            JsonObject o = new JsonObject();
            o.add("Groups", arr(s.data, "Groups"));
            return o;
        });
        s.on("POST", v + "/form/users", true, r -> {
            JsonObject b = r.obj();
            List<Long> userIds = longs(arr(b, "UserIds")), groupIds = longs(arr(b, "GroupIds"));
            List<JsonObject> users = new ArrayList<>();
            for (JsonElement e : s.users()) if (num(e.getAsJsonObject(), "Id", -1) != r.userId()) users.add(e.getAsJsonObject());
            if (!userIds.isEmpty() || !groupIds.isEmpty()) users = s.usersIn(userIds, groupIds, r.userId());
            JsonArray out = new JsonArray();
            for (JsonObject u : users) {
                JsonObject t = new JsonObject();
                t.add("Id", u.get("Id"));
                t.add("Name", u.get("Name"));
                out.add(t);
            }
            return out;
        });
        s.on("POST", v + "/(form|orders|timekeeping)/upload(image|audio)url", true, this::uploadUrls);
        s.on("PUT", "/blob/(.+)", false, r -> {
            Object[] blob = blobs.get(r.m.group(1));
            if (blob == null) throw new Fail(404, "0", "Unknown upload URL.");
            if (System.currentTimeMillis() > (Long) blob[2]) throw new Fail(403, "0", "The upload URL has expired.");
            blob[0] = r.header("Content-Type");
            blob[1] = r.body;
            return new Raw(201, null, null);
        });
        s.on("GET", "/blob/(.+)", false, r -> {
            Object[] blob = blobs.get(r.m.group(1));
            if (blob == null || blob[1] == null) throw new Fail(404, "0", "No such blob.");
            return new Raw(200, (String) blob[0], (byte[]) blob[1]);
        });
        s.on("POST", v + "/form/binaries", true, this::transferBinaries);
        s.on("POST", v + "/log", true, r -> {
            String name = str(r.obj(), "FileName");
            if (name == null || name.isEmpty()) throw new Fail(400, "19", "FileName is required.");
            JsonObject o = new JsonObject();
            o.addProperty("UrlForUploading", newBlob(r, name));
            o.addProperty("Expiration", iso(System.currentTimeMillis() + URL_LIFETIME_MS));
            return o;
        });
        s.on("POST", v + "/events", true, r -> store(r, "events", r.json()));
        s.on("POST", v + "/gps/submit", true, r -> {
            if (!r.json().isJsonArray()) throw new Fail(400, "31", "A JSON array of locations is required.");
            return store(r, "locations", r.json());
        });
        s.on("POST", v + "/carrierinfo", true, r -> store(r, "carrierinfo", r.json()));
        s.on("POST", v + "/push/createid", true, r -> {
            String id = random(16);
            pushRegs.put(id, new JsonObject());
            return id;
        });
        s.on("PUT", v + "/push/([^/]+)", true, r -> {
            if (!pushRegs.containsKey(r.m.group(1))) throw new Fail(410, "27", "The push registration has expired.");
            pushRegs.put(r.m.group(1), r.obj());
            return OK;
        });
        s.on("DELETE", v + "/push/([^/]+)", true, r -> {
            if (pushRegs.remove(r.m.group(1)) == null) throw new Fail(404, "26", "Unknown push registration.");
            return "";
        });
    }
}
