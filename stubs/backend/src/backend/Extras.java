// The smaller calls of the stand-in backend: the published app version ("app_versions": platform,
// conference, name = version code, is_hard_update), exhibitors ("exhibitors") and contact requests to
// them (kept in "exhibitor_contacts"), meals by day, the caller's hotel rooms ("accommodations" ->
// "hotels"), the dashboard attachments ("attachments", files served from the store) and contact-us
// queries (kept in "contact_queries"). Nothing is mailed: what is sent is kept in the store.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static backend.Backend.ok;
import static backend.Store.str;

final class Extras {
    private final Store store;

    Extras(Store store) {
        this.store = store;
    }

    /** GET /active-version/{platform}/{conferenceId}: {name: version code as integer text, is_hard_update}. */
    Backend.Reply version(String platform, String conferenceId) {
        if (store.conference(conferenceId) == null) return ok(false, "Unknown conference.", null);
        for (JsonObject v : store.records("app_versions", "conference", conferenceId)) {
            if (!str(v, "platform").equals(platform)) continue;
            JsonObject data = new JsonObject();
            data.addProperty("platform", platform);
            data.addProperty("name", String.valueOf(Sync.number(v, "name")));
            data.addProperty("is_hard_update", Store.bool(v, "is_hard_update", false));
            return ok(true, "", data);
        }
        return ok(false, "No version published for this platform.", null);
    }

    /** POST /admin/product/list {conference_id}: all exhibitors, by sequence. */
    Backend.Reply exhibitors(JsonObject req) {
        String conferenceId = str(req, "conference_id");
        if (store.conference(conferenceId) == null) return ok(false, "Unknown conference.", new JsonArray());
        List<JsonObject> rows = store.records("exhibitors", "conference", conferenceId);
        rows.sort((a, b) -> Long.compare(sequence(a), sequence(b)));
        JsonArray list = new JsonArray();
        for (JsonObject x : rows) {
            JsonObject o = new JsonObject();
            Sync.copyText(x, o, "id", "conference", "name", "desc", "url", "keyword");
            o.addProperty("sequence", sequence(x));
            o.add("images", Sync.strings(x, "images"));
            list.add(o);
        }
        return ok(true, "", list);
    }

    /** POST /exhibitor-contact/send-mail {user_id, product_id}: kept in "exhibitor_contacts"
     *  {id, conference, user, exhibitor, createdAt}. */
    Backend.Reply contactExhibitor(JsonObject req) {
        JsonObject user = store.user(str(req, "user_id"));
        if (user == null) return ok(false, "User not found.", null);
        JsonObject exhibitor = store.find("exhibitors", "id", str(req, "product_id"));
        if (exhibitor == null || !str(exhibitor, "conference").equals(str(user, "conference"))) {
            return ok(false, "Exhibitor not found.", null);
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", store.newId("exhibitor_contacts", "xc"));
        row.addProperty("conference", str(user, "conference"));
        row.addProperty("user", str(user, "id"));
        row.addProperty("exhibitor", str(exhibitor, "id"));
        row.addProperty("createdAt", Store.now());
        store.section("exhibitor_contacts").add(row);
        JsonObject data = new JsonObject();
        data.addProperty("id", str(row, "id"));
        return ok(true, "Your contact details have been sent to " + str(exhibitor, "name") + ".", data);
    }

    /** POST /admin/meal_new/list {conference_id}: [{date, data: [meal]}], days in order, meals by start time. */
    Backend.Reply meals(JsonObject req) {
        String conferenceId = str(req, "conference_id");
        if (store.conference(conferenceId) == null) return ok(false, "Unknown conference.", new JsonArray());
        Map<Long, List<JsonObject>> days = new TreeMap<>();
        for (JsonObject m : store.records("meals", "conference", conferenceId)) {
            days.computeIfAbsent(Store.millis(m, "date"), d -> new ArrayList<>()).add(m);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, List<JsonObject>> day : days.entrySet()) {
            day.getValue().sort((a, b) -> Long.compare(Store.millis(a, "start_time"), Store.millis(b, "start_time")));
            JsonArray meals = new JsonArray();
            for (JsonObject m : day.getValue()) meals.add(Sync.meal(m));
            JsonObject o = new JsonObject();
            o.addProperty("date", day.getKey());
            o.add("data", meals);
            list.add(o);
        }
        return ok(true, "", list);
    }

    /** POST /user-allocated-accommodation/list {user_id}: [{id, room_no, accommodation: {id, hotel_name,
     *  address, lat, lng}}]. */
    Backend.Reply accommodation(JsonObject req) {
        JsonObject user = store.user(str(req, "user_id"));
        if (user == null) return ok(false, "User not found.", new JsonArray());
        JsonArray list = new JsonArray();
        for (JsonObject a : store.records("accommodations", "user", str(user, "id"))) {
            JsonObject hotel = store.find("hotels", "id", str(a, "hotel"));
            if (hotel == null) continue;
            JsonObject h = new JsonObject(), o = new JsonObject();
            Sync.copyText(hotel, h, "id", "hotel_name", "address", "lat", "lng");
            Sync.copyText(a, o, "id", "room_no");
            o.add("accommodation", h);
            list.add(o);
        }
        return ok(true, "", list);
    }

    /** POST /dashboard/list {conference_id}: {attachments: [{id, name, desc, file}]}; file is a path the
     *  backend serves. */
    Backend.Reply attachments(JsonObject req) {
        String conferenceId = str(req, "conference_id");
        if (store.conference(conferenceId) == null) return ok(false, "Unknown conference.", null);
        JsonArray list = new JsonArray();
        for (JsonObject a : store.records("attachments", "conference", conferenceId)) {
            JsonObject o = new JsonObject();
            Sync.copyText(a, o, "id", "name", "desc", "file");
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("attachments", list);
        return ok(true, "", data);
    }

    /** POST /contact-us {user_id, conference_id, query}: kept in "contact_queries" {id, conference, user,
     *  query, createdAt}. */
    Backend.Reply contactUs(JsonObject req) {
        String conferenceId = str(req, "conference_id");
        JsonObject user = store.user(str(req, "user_id"));
        if (user == null || !str(user, "conference").equals(conferenceId)) return ok(false, "User not found.", null);
        String query = str(req, "query").trim();
        if (query.isEmpty()) return ok(false, "Please write your query.", null);
        JsonObject row = new JsonObject();
        row.addProperty("id", store.newId("contact_queries", "q"));
        row.addProperty("conference", conferenceId);
        row.addProperty("user", str(user, "id"));
        row.addProperty("query", query);
        row.addProperty("createdAt", Store.now());
        store.section("contact_queries").add(row);
        JsonObject data = new JsonObject();
        data.addProperty("id", str(row, "id"));
        return ok(true, "Thank you, we will get back to you soon.", data);
    }

    private static long sequence(JsonObject x) {
        return str(x, "sequence").isEmpty() ? -1 : Sync.number(x, "sequence");
    }
}
