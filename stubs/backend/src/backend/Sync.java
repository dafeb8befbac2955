// The big sync of the stand-in backend: POST /sync-data {conference_id, user_id, last_sync} answers
// the conference (always), the records changed since last_sync ("1" or less = everything) with the
// calling user's parts (attendance, notes, quiz answers, IPL ratings) laid over them, and the ids
// deleted since then. The app stores its own clock as the next last_sync (it reads no time from the
// answer), so changes are taken from last_sync minus a margin: repeats are harmless, as every write
// of the app is an upsert. Every key the app reads is sent, never null.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Store.millis;
import static backend.Store.str;

final class Sync {
    /** How far before last_sync changes are looked for: client and server clocks differ, and the
     *  client reads its clock after the answer. */
    static final long MARGIN_MS = 5 * 60 * 1000L;

    private final Store store;

    Sync(Store store) {
        this.store = store;
    }

    Backend.Reply syncData(JsonObject req) {
        String conferenceId = str(req, "conference_id"), userId = str(req, "user_id");
        long lastSync;
        try {
            lastSync = Long.parseLong(str(req, "last_sync").trim());
        } catch (NumberFormatException e) {
            throw new Backend.BadRequest("last_sync must be a number of milliseconds");
        }
        JsonObject user = store.user(userId);
        JsonObject conference = store.conference(conferenceId);
        if (user == null || conference == null || !str(user, "conference").equals(conferenceId)) {
            JsonObject body = Backend.envelope(false, "User not found.", null);
            body.addProperty("code", 1);
            return Backend.Reply.json(200, body);
        }
        long since = lastSync <= 1 ? Long.MIN_VALUE : lastSync - MARGIN_MS;
        return Backend.ok(true, "", new Answer(conference, userId, since).build());
    }

    /** One answer: the conference, the user, and the time changes are taken from. */
    private final class Answer {
        final JsonObject conference;
        final String conferenceId, userId;
        final long since;

        Answer(JsonObject conference, String userId, long since) {
            this.conference = conference;
            this.conferenceId = str(conference, "id");
            this.userId = userId;
            this.since = since;
        }

        JsonObject build() {
            JsonObject data = new JsonObject();
            data.add("conference", conference());
            data.add("event", events());
            data.add("eventNote", notes());
            data.add("meal", meals());
            data.add("category", categories());
            data.add("queAns", questionsAndAnswers());
            data.add("community", community());
            data.add("speaker", speakers());
            data.add("ipl_setting", iplSettings());
            data.add("ipl", iplGroups());
            data.add("deleted", deleted());
            return data;
        }

        boolean changed(JsonObject record) {
            return millis(record, "updatedAt") > since;
        }

        /** The conference's records of a section. */
        List<JsonObject> of(String section) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : store.section(section)) {
                JsonObject o = e.getAsJsonObject();
                if (str(o, "conference").equals(conferenceId)) list.add(o);
            }
            return list;
        }

        /** This user's records of a per-user section, by the value of field. */
        Map<String, JsonObject> mine(String section, String field) {
            Map<String, JsonObject> map = new LinkedHashMap<>();
            for (JsonObject o : of(section)) {
                if (str(o, "user").equals(userId)) map.put(str(o, field), o);
            }
            return map;
        }

        JsonObject conference() {
            JsonObject c = new JsonObject();
            copyText(conference, c, "id", "title", "sub_title", "start_date", "end_date", "address", "lat", "lng",
                    "cell", "phone", "email", "link");
            JsonArray locations = new JsonArray();
            for (JsonElement e : array(conference, "locations")) {
                JsonObject l = e.getAsJsonObject(), out = new JsonObject();
                copyText(l, out, "id", "name", "address", "lat", "lng", "cell", "phone", "email", "link");
                out.add("layouts", strings(l, "layouts"));
                locations.add(out);
            }
            c.add("locations", locations);
            return c;
        }

        JsonArray events() {
            Map<String, JsonObject> attendance = mine("attendance", "event");
            JsonArray out = new JsonArray();
            for (JsonObject e : of("events")) {
                JsonObject attend = attendance.get(str(e, "id"));
                if (!changed(e) && (attend == null || !changed(attend))) continue;
                JsonObject o = new JsonObject();
                copyText(e, o, "id", "conference", "title");
                copyLong(e, o, "date", "start_time", "end_time", "new_start_time", "new_end_time");
                JsonObject location = location(str(e, "address_id"));
                JsonObject address = new JsonObject();
                address.addProperty("id", str(e, "address_id"));
                address.addProperty("name", location == null ? "" : str(location, "name"));
                address.addProperty("address", location == null ? "" : str(location, "address"));
                o.add("address_detail", address);
                copyText(e, o, "address_id", "hall", "desc", "note", "link");
                o.addProperty("willAttend", attend != null && Store.bool(attend, "willAttend", false));
                o.addProperty("is_cancelled", Store.bool(e, "is_cancelled", false));
                o.add("speakers", strings(e, "speakers"));
                o.add("images", strings(e, "images"));
                o.add("tags", strings(e, "tags"));
                copyText(e, o, "parent_event", "chairman", "co_chairman", "convenor", "co_convenor", "moderator");
                out.add(o);
            }
            return out;
        }

        JsonObject location(String id) {
            for (JsonElement e : array(conference, "locations")) {
                if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
            }
            return null;
        }

        JsonArray notes() {
            JsonArray out = new JsonArray();
            for (JsonObject n : mine("notes", "event").values()) {
                JsonObject event = store.find("events", "id", str(n, "event"));
                if (event == null || !changed(n)) continue;
                JsonObject ref = new JsonObject();
                ref.addProperty("id", str(event, "id"));
                ref.addProperty("title", str(event, "title"));
                JsonObject o = new JsonObject();
                o.add("event", ref);
                o.addProperty("note", str(n, "note"));
                out.add(o);
            }
            return out;
        }

        JsonArray meals() {
            JsonArray out = new JsonArray();
            for (JsonObject m : of("meals")) {
                if (changed(m)) out.add(meal(m));
            }
            return out;
        }

        JsonArray categories() {
            JsonArray out = new JsonArray();
            for (JsonObject c : of("qa_categories")) {
                if (!changed(c)) continue;
                JsonObject o = new JsonObject();
                copyText(c, o, "id", "name");
                copyLong(c, o, "date", "start_time", "end_time", "activation_time", "deactivation_time");
                copyBool(c, o, "allow_date_time", "is_custom_active", "is_custom_deactive");
                copyText(c, o, "event");
                out.add(o);
            }
            return out;
        }

        /** A category goes out with all its questions, and this user's answer on each one answered,
         *  when the category, one of its questions or one of the user's answers changed. */
        JsonArray questionsAndAnswers() {
            Map<String, JsonObject> answers = mine("answers", "question");
            List<JsonObject> questions = of("questions");
            JsonArray out = new JsonArray();
            for (JsonObject c : of("qa_categories")) {
                String categoryId = str(c, "id");
                boolean send = changed(c);
                JsonArray list = new JsonArray();
                for (JsonObject q : questions) {
                    if (!str(q, "category").equals(categoryId)) continue;
                    JsonObject answer = answers.get(str(q, "id"));
                    send |= changed(q) || answer != null && changed(answer);
                    JsonObject o = new JsonObject();
                    o.addProperty("id", str(q, "id"));
                    o.addProperty("category_id", categoryId);
                    copyText(q, o, "que");
                    o.addProperty("ans", str(q, "ans").isEmpty() ? "0" : str(q, "ans"));
                    JsonObject options = new JsonObject();
                    JsonElement stored = q.get("option");
                    if (stored != null && stored.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> e : stored.getAsJsonObject().entrySet()) {
                            options.addProperty(e.getKey(), str(stored.getAsJsonObject(), e.getKey()));
                        }
                    }
                    o.add("option", options);
                    if (answer != null) {
                        JsonObject attend = new JsonObject();
                        attend.addProperty("ans", str(answer, "ans"));
                        attend.addProperty("is_right", Store.bool(answer, "is_right", false));
                        o.add("attend", attend);
                    }
                    list.add(o);
                }
                if (!send) continue;
                JsonObject category = new JsonObject();
                copyText(c, category, "id", "name");
                JsonObject o = new JsonObject();
                o.add("category", category);
                o.add("questions", list);
                out.add(o);
            }
            return out;
        }

        JsonArray community() {
            JsonArray out = new JsonArray();
            for (JsonObject m : of("community")) {
                if (changed(m)) out.add(committeeMember(m));
            }
            return out;
        }

        JsonArray speakers() {
            JsonArray out = new JsonArray();
            for (JsonObject s : of("speakers")) {
                if (changed(s)) out.add(speaker(s));
            }
            return out;
        }

        JsonArray iplSettings() {
            JsonArray out = new JsonArray();
            for (JsonObject p : of("ipl_settings")) {
                if (!changed(p)) continue;
                JsonObject o = new JsonObject();
                copyText(p, o, "id");
                o.addProperty("type", (int) number(p, "type"));
                copyText(p, o, "rating_param");
                out.add(o);
            }
            return out;
        }

        /** A group goes out whole (its speakers, this user's ratings) when it, one of its speakers or one
         *  of the user's ratings in it changed. */
        JsonArray iplGroups() {
            List<JsonObject> speakers = of("ipl_speakers"), results = new ArrayList<>();
            for (JsonObject r : of("ipl_results")) {
                if (str(r, "user").equals(userId)) results.add(r);
            }
            JsonArray out = new JsonArray();
            for (JsonObject g : of("ipl_groups")) {
                String groupId = str(g, "id");
                boolean send = changed(g);
                JsonArray speakerList = new JsonArray(), groupRatings = new JsonArray();
                for (JsonObject s : speakers) {
                    if (!str(s, "group").equals(groupId)) continue;
                    send |= changed(s);
                    JsonObject o = new JsonObject();
                    o.addProperty("group", groupId);
                    copyText(s, o, "id", "speaker");
                    JsonElement content = s.get("content");
                    o.add("content", content != null && content.isJsonObject() ? content.deepCopy() : new JsonObject());
                    JsonArray ratings = new JsonArray();
                    for (JsonObject r : results) {
                        if (str(r, "group").equals(groupId) && str(r, "speaker").equals(str(s, "id"))) {
                            ratings.add(rating(r, true));
                        }
                    }
                    o.add("rating", ratings);
                    speakerList.add(o);
                }
                for (JsonObject r : results) {
                    if (!str(r, "group").equals(groupId)) continue;
                    send |= changed(r);
                    if (str(r, "speaker").isEmpty()) groupRatings.add(rating(r, false));
                }
                if (!send) continue;
                JsonObject o = new JsonObject();
                copyText(g, o, "id", "name");
                copyLong(g, o, "date", "activation_time", "deactivation_time");
                o.addProperty("duration", (int) number(g, "duration"));
                o.add("speakers", speakerList);
                o.add("rating", groupRatings);
                out.add(o);
            }
            return out;
        }

        JsonObject rating(JsonObject r, boolean withSpeaker) {
            JsonObject o = new JsonObject();
            copyText(r, o, "group");
            if (withSpeaker) copyText(r, o, "speaker");
            copyText(r, o, "rating_param");
            o.addProperty("rate", (int) number(r, "rate"));
            return o;
        }

        /** Tombstones of the conference since the last sync (all of them on a full sync); eventNote only the user's. */
        JsonObject deleted() {
            JsonObject out = new JsonObject();
            for (String kind : new String[]{"event", "meal", "queAns", "queCategory", "speaker", "community",
                    "ipl_speaker", "ipl_group", "ipl_setting", "eventNote", "user"}) {
                out.add(kind, new JsonArray());
            }
            for (JsonObject t : of("deleted")) {
                String kind = str(t, "kind");
                if (!out.has(kind) || millis(t, "deletedAt") <= since) continue;
                if (kind.equals("eventNote") && !str(t, "user").equals(userId)) continue;
                out.getAsJsonArray(kind).add(str(t, "id"));
            }
            return out;
        }
    }

    // ---------------------------------------------------------------- records as the app reads them (also for the list calls)

    static JsonObject meal(JsonObject m) {
        JsonObject o = new JsonObject();
        copyText(m, o, "id", "conference", "type");
        copyLong(m, o, "date", "start_time", "end_time");
        JsonArray items = new JsonArray();
        for (JsonElement e : array(m, "items")) {
            JsonObject i = e.getAsJsonObject(), item = new JsonObject();
            copyText(i, item, "item");
            copyBool(i, item, "is_veg", "is_nonveg", "is_diabetes_friendly");
            items.add(item);
        }
        o.add("items", items);
        return o;
    }

    static JsonObject committeeMember(JsonObject m) {
        JsonObject o = new JsonObject();
        copyText(m, o, "id", "name", "cell", "cell1", "email", "designation", "image");
        o.addProperty("rank", str(m, "rank").isEmpty() ? -1 : (int) number(m, "rank"));
        return o;
    }

    /** The app stores a speaker's whole object and its screens read these keys from it. */
    static JsonObject speaker(JsonObject s) {
        JsonObject o = new JsonObject();
        copyText(s, o, "id", "conference", "name", "designation", "desc", "location", "image", "email",
                "facebook", "google", "twitter", "linkedin");
        copyBool(s, o, "is_native");
        return o;
    }

    // ---------------------------------------------------------------- copying with the app's types

    static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** An array of strings (ids, paths, tags); absent = []. */
    static JsonArray strings(JsonObject o, String key) {
        JsonArray out = new JsonArray();
        for (JsonElement e : array(o, key)) {
            if (!e.isJsonNull()) out.add(e.isJsonPrimitive() ? e.getAsString() : e.toString());
        }
        return out;
    }

    /** A whole number (number or digits); 0 when absent. */
    static long number(JsonObject o, String key) {
        return millis(o, key);
    }

    static void copyText(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) to.addProperty(k, str(from, k));
    }

    static void copyLong(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) to.addProperty(k, millis(from, k));
    }

    static void copyBool(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) to.addProperty(k, Store.bool(from, k, false));
    }
}
