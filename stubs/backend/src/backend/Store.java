// The stand-in backend's store: the JSON data file (top-level sections such as "conferences",
// "users", "events", one array each) held in memory and changed by the calls, plus the files it serves
// (section "files": path -> base64 bytes in the data file, and uploads made through the API).
// Every content record carries updatedAt (its modification time, ISO-8601 UTC); a deleted record
// leaves a tombstone in section "deleted" ({kind, id, conference, user?, deletedAt}), where kind is
// the key of the sync's "deleted" object. /sync-data answers from both.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** Store section -> key of the sync's "deleted" object, for the sections whose deletions the app hears of. */
    static final Map<String, String> DELETED_KIND = new LinkedHashMap<>();

    static {
        DELETED_KIND.put("events", "event");
        DELETED_KIND.put("meals", "meal");
        DELETED_KIND.put("questions", "queAns");
        DELETED_KIND.put("qa_categories", "queCategory");
        DELETED_KIND.put("speakers", "speaker");
        DELETED_KIND.put("community", "community");
        DELETED_KIND.put("ipl_speakers", "ipl_speaker");
        DELETED_KIND.put("ipl_groups", "ipl_group");
        DELETED_KIND.put("ipl_settings", "ipl_setting");
        DELETED_KIND.put("users", "user");
    }

    private final JsonObject root;
    private final Map<String, byte[]> files = new HashMap<>();
    private int uploads;

    private Store(JsonObject root) {
        this.root = root;
        if (root.has("files")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("files").entrySet()) {
                files.put(e.getKey(), Base64.getMimeDecoder().decode(e.getValue().getAsString()));
            }
        }
    }

    static Store load(String dataFile) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        return new Store(JsonParser.parseString(text).getAsJsonObject());
    }

    /** A top-level section (array of records); created empty if the data file lacks it. */
    public JsonArray section(String name) {
        if (!root.has(name)) root.add(name, new JsonArray());
        return root.getAsJsonArray(name);
    }

    /** The record of a section whose field equals value, or null. */
    public JsonObject find(String section, String field, String value) {
        for (JsonElement e : section(section)) {
            JsonObject o = e.getAsJsonObject();
            if (value != null && value.equals(str(o, field))) return o;
        }
        return null;
    }

    public JsonObject conference(String id) {
        return find("conferences", "id", id);
    }

    public JsonObject conferenceByIdentifier(String identifier) {
        return find("conferences", "identifier", identifier);
    }

    public JsonObject user(String id) {
        return find("users", "id", id);
    }

    /** The user of a conference with this number; country code and cell compared on their digits. */
    public JsonObject userByCell(String conferenceId, String countryCode, String cell) {
        String cc = digits(countryCode), number = digits(cell);
        if (number.isEmpty()) return null;
        for (JsonElement e : section("users")) {
            JsonObject u = e.getAsJsonObject();
            if (str(u, "conference").equals(conferenceId) && digits(str(u, "country_code")).equals(cc)
                    && digits(str(u, "cell")).equals(number)) return u;
        }
        return null;
    }

    /** Adds a record to a section, or replaces the one with the same id; stamps updatedAt and drops a
     *  tombstone of that id, so the next sync sends it as new. */
    public synchronized JsonObject put(String section, JsonObject record) {
        JsonArray records = section(section);
        String id = str(record, "id");
        touch(record);
        for (int i = 0; i < records.size(); i++) {
            if (str(records.get(i).getAsJsonObject(), "id").equals(id)) {
                records.set(i, record);
                dropTombstone(DELETED_KIND.get(section), id, null);
                return record;
            }
        }
        records.add(record);
        dropTombstone(DELETED_KIND.get(section), id, null);
        return record;
    }

    /** Marks a record as changed now (tests: change fields of a record found with find, then touch it). */
    public synchronized void touch(JsonObject record) {
        record.addProperty("updatedAt", now());
    }

    /** Removes the record with this id from a section and, for the sections the sync announces
     *  (see DELETED_KIND), leaves a tombstone so the next sync lists the id under deleted. */
    public synchronized boolean deleteRecord(String section, String id) {
        JsonObject record = find(section, "id", id);
        if (record == null) return false;
        section(section).remove(record);
        String kind = DELETED_KIND.get(section);
        if (kind != null) addTombstone(kind, id, str(record, "conference"), null);
        return true;
    }

    /** Deletes a user (the next sync for that user answers flag false, code 1; other users' syncs list
     *  the id under deleted.user) together with the user's attendance. */
    public synchronized boolean deleteUser(String userId) {
        if (!deleteRecord("users", userId)) return false;
        removeWhere("attendance", "user", userId);
        return true;
    }

    /** Deletes a user's note on an event; the next sync of that user lists the event id under deleted.eventNote. */
    public synchronized boolean deleteNote(String userId, String eventId) {
        JsonObject note = userRecord("notes", userId, "event", eventId);
        if (note == null) return false;
        section("notes").remove(note);
        addTombstone("eventNote", eventId, str(note, "conference"), userId);
        return true;
    }

    /** The record of a per-user section (attendance, notes, answers, ratings) of this user whose field equals value. */
    public JsonObject userRecord(String section, String userId, String field, String value) {
        for (JsonElement e : section(section)) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "user").equals(userId) && str(o, field).equals(value)) return o;
        }
        return null;
    }

    /** All records of a section whose field equals value, in store order (tests: what was recorded, e.g.
     *  records("speaker_mails", "user", "u1"), records("contact_queries", "conference", "c1")). */
    public List<JsonObject> records(String section, String field, String value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : section(section)) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, field).equals(value)) list.add(o);
        }
        return list;
    }

    /** The contact-share record between two users (either direction), or null. */
    public JsonObject contactShare(String userA, String userB) {
        for (JsonElement e : section("contact_shares")) {
            JsonObject o = e.getAsJsonObject();
            String by = str(o, "req_sent_by"), to = str(o, "req_sent_to");
            if (by.equals(userA) && to.equals(userB) || by.equals(userB) && to.equals(userA)) return o;
        }
        return null;
    }

    void addTombstone(String kind, String id, String conference, String user) {
        dropTombstone(kind, id, user);
        JsonObject t = new JsonObject();
        t.addProperty("kind", kind);
        t.addProperty("id", id);
        t.addProperty("conference", conference);
        if (user != null) t.addProperty("user", user);
        t.addProperty("deletedAt", now());
        section("deleted").add(t);
    }

    /** Forgets the tombstone of a record made anew (user null: any user's). */
    void dropTombstone(String kind, String id, String user) {
        if (kind == null) return;
        for (Iterator<JsonElement> it = section("deleted").iterator(); it.hasNext(); ) {
            JsonObject t = it.next().getAsJsonObject();
            if (str(t, "kind").equals(kind) && str(t, "id").equals(id) && (user == null || str(t, "user").equals(user))) it.remove();
        }
    }

    private void removeWhere(String section, String field, String value) {
        for (Iterator<JsonElement> it = section(section).iterator(); it.hasNext(); ) {
            if (str(it.next().getAsJsonObject(), field).equals(value)) it.remove();
        }
    }

    /** A new id "<prefix><n>" not used in the section yet. */
    String newId(String section, String prefix) {
        int n = section(section).size() + 1;
        while (find(section, "id", prefix + n) != null) n++;
        return prefix + n;
    }

    /** A stored file (from the data file or uploaded), or null. */
    public byte[] file(String path) {
        return files.get(path);
    }

    /** Stores uploaded bytes under a new path in dir ("/uploads/users") and returns the path. */
    String saveUpload(String dir, String baseName, String extension, byte[] data) {
        String path = dir + "/" + baseName + "-" + (++uploads) + extension;
        files.put(path, data);
        return path;
    }

    void deleteFile(String path) {
        files.remove(path);
    }

    static String now() {
        return ISO.format(Instant.now());
    }

    /** A time field in ms: a number, digits, or ISO-8601 text; 0 when absent or unreadable. */
    static long millis(JsonObject o, String key) {
        String s = str(o, key).trim();
        if (s.isEmpty()) return 0;
        try {
            return s.matches("-?\\d+") ? Long.parseLong(s) : Instant.parse(s).toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A field as text; "" when absent or null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String key, boolean fallback) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return fallback;
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString());
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }
}
