// The stand-in backend's store: the JSON data file (top-level sections such as "conferences" and
// "users", one array each) held in memory and changed by the calls, plus the files it serves
// (section "files": path -> base64 bytes in the data file, and uploads made through the API).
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
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class Store {
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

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
