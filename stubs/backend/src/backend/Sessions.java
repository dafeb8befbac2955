// Session calls of the stand-in backend: the calling user's parts of a session (attendance, notes,
// ratings and comments, online and the offline upload) and what a session screen shows of everyone's
// (who attends, the public comments, the average rating). They work on the store's per-user sections
// "attendance", "notes", "ratings" and "comments" and stamp updatedAt, so the next /sync-data sends the
// change (the event with its willAttend, the note, or its deletion).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static backend.Backend.ok;
import static backend.Store.str;

final class Sessions {
    private final Store store;

    Sessions(Store store) {
        this.store = store;
    }

    /** POST /attend-event {user_id, conference_id, eventId, willAttend}. */
    Backend.Reply attend(JsonObject req) {
        JsonObject user = userOf(str(req, "user_id"), str(req, "conference_id"));
        if (user == null) return ok(false, "User not found.", null);
        JsonObject event = eventOf(str(req, "eventId"), str(req, "conference_id"));
        if (event == null) return ok(false, "Session not found.", null);
        if (!req.has("willAttend")) return ok(false, "willAttend is required.", null);
        boolean willAttend = Store.bool(req, "willAttend", false);
        JsonObject row = store.userRecord("attendance", str(user, "id"), "event", str(event, "id"));
        if (row == null) {
            row = new JsonObject();
            row.addProperty("user", str(user, "id"));
            row.addProperty("conference", str(event, "conference"));
            row.addProperty("event", str(event, "id"));
            store.section("attendance").add(row);
        }
        row.addProperty("willAttend", willAttend);
        store.touch(row);
        JsonObject data = new JsonObject();
        data.addProperty("eventId", str(event, "id"));
        data.addProperty("willAttend", willAttend);
        return ok(true, willAttend ? "Added to your agenda." : "Removed from your agenda.", data);
    }

    /** POST /event/note/add-update {conference, user, list: [{note, event}]}: upserts the user's note
     *  on each event; unknown events are skipped and listed. */
    Backend.Reply addNotes(JsonObject req) {
        JsonObject user = userOf(str(req, "user"), str(req, "conference"));
        if (user == null) return ok(false, "User not found.", null);
        JsonArray saved = new JsonArray(), skipped = new JsonArray();
        for (JsonElement e : Sync.array(req, "list")) {
            if (!e.isJsonObject()) continue;
            JsonObject item = e.getAsJsonObject();
            JsonObject event = eventOf(str(item, "event"), str(req, "conference"));
            if (event == null) {
                skipped.add(str(item, "event"));
                continue;
            }
            JsonObject note = store.userRecord("notes", str(user, "id"), "event", str(event, "id"));
            if (note == null) {
                note = new JsonObject();
                note.addProperty("user", str(user, "id"));
                note.addProperty("conference", str(event, "conference"));
                note.addProperty("event", str(event, "id"));
                store.section("notes").add(note);
            }
            note.addProperty("note", str(item, "note"));
            store.touch(note);
            store.dropTombstone("eventNote", str(event, "id"), str(user, "id"));
            saved.add(str(event, "id"));
        }
        JsonObject data = new JsonObject();
        data.add("saved", saved);
        data.add("skipped", skipped);
        return ok(true, saved.size() == 1 ? "Note saved." : saved.size() + " notes saved.", data);
    }

    /** POST /event/note/destroy {conference, user, events: [event id]}: deletes the user's notes on these
     *  events; the next sync lists them under deleted.eventNote. */
    Backend.Reply destroyNotes(JsonObject req) {
        JsonObject user = userOf(str(req, "user"), str(req, "conference"));
        if (user == null) return ok(false, "User not found.", null);
        JsonArray deleted = new JsonArray();
        for (JsonElement e : Sync.array(req, "events")) {
            String eventId = e.isJsonPrimitive() ? e.getAsString() : "";
            if (store.deleteNote(str(user, "id"), eventId)) deleted.add(eventId);
        }
        JsonObject data = new JsonObject();
        data.add("deleted", deleted);
        return ok(true, deleted.size() == 1 ? "Note deleted." : deleted.size() + " notes deleted.", data);
    }

    /** POST /event/rating/sync {user, conference, ratings: [{event, rating}], comments: [{event, comment,
     *  created_on, is_public | is_private}]}: ratings 1..5 replace the user's rating (0 = none given),
     *  comments are added with their own time. Unknown events are skipped. */
    Backend.Reply syncRatings(JsonObject req) {
        String conferenceId = str(req, "conference");
        JsonObject user = userOf(str(req, "user"), conferenceId);
        if (user == null) return ok(false, "User not found.", null);
        int ratings = 0, comments = 0;
        for (JsonElement e : Sync.array(req, "ratings")) {
            if (!e.isJsonObject()) continue;
            JsonObject r = e.getAsJsonObject();
            JsonObject event = eventOf(str(r, "event"), conferenceId);
            if (event != null && rate(str(user, "id"), event, (int) Sync.number(r, "rating"))) ratings++;
        }
        for (JsonElement e : Sync.array(req, "comments")) {
            if (!e.isJsonObject()) continue;
            JsonObject c = e.getAsJsonObject();
            JsonObject event = eventOf(str(c, "event"), conferenceId);
            boolean isPublic = !Store.bool(c, "is_private", false);
            if (event != null && comment(str(user, "id"), event, str(c, "comment"), isPublic, Store.millis(c, "created_on"))) {
                comments++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("ratings", ratings);
        data.addProperty("comments", comments);
        return ok(true, "Ratings and comments saved.", data);
    }

    /** GET /attend-event-user-list/{eventId}: the users attending the session, [{id, name, cell, email, image}]. */
    Backend.Reply attendees(String eventId) {
        JsonObject event = store.find("events", "id", eventId);
        if (event == null) return ok(false, "Session not found.", null);
        JsonArray list = new JsonArray();
        for (JsonElement e : store.section("attendance")) {
            JsonObject row = e.getAsJsonObject();
            if (!str(row, "event").equals(eventId) || !Store.bool(row, "willAttend", false)) continue;
            JsonObject user = store.user(str(row, "user"));
            if (user == null) continue;
            JsonObject o = new JsonObject();
            Sync.copyText(user, o, "id", "name", "cell", "email");
            o.addProperty("image", imageOf(user));
            list.add(o);
        }
        return ok(true, "", list);
    }

    /** POST /event/comment/list {event, page (1-based), limit, is_public, user}: the public comments of the
     *  session, newest first, one page; the average rating and the caller's own rating. */
    Backend.Reply commentList(JsonObject req) {
        JsonObject event = store.find("events", "id", str(req, "event"));
        if (event == null) return ok(false, "Session not found.", null);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : store.records("comments", "event", str(event, "id"))) {
            if (Store.bool(c, "is_public", true) && store.user(str(c, "user")) != null) rows.add(c);
        }
        rows.sort((a, b) -> Long.compare(Store.millis(b, "created_on"), Store.millis(a, "created_on")));
        int limit = (int) Sync.number(req, "limit"), page = (int) Sync.number(req, "page");
        if (limit < 1) limit = 100;
        if (page < 1) page = 1;
        JsonArray comments = new JsonArray();
        for (int i = (page - 1) * limit; i < rows.size() && i < page * limit; i++) {
            JsonObject c = rows.get(i), author = store.user(str(c, "user")), o = new JsonObject();
            o.addProperty("id", str(c, "id"));
            o.addProperty("comment", str(c, "comment"));
            o.addProperty("created_on", Store.millis(c, "created_on"));
            JsonObject by = new JsonObject();
            by.addProperty("id", str(author, "id"));
            by.addProperty("name", str(author, "name"));
            by.addProperty("image", imageOf(author));
            o.add("user", by);
            comments.add(o);
        }
        JsonObject eventPart = new JsonObject(), userRating = new JsonObject(), data = new JsonObject();
        eventPart.addProperty("id", str(event, "id"));
        eventPart.add("rating", ratingSummary(str(event, "id")));
        userRating.addProperty("rating", userRating(str(req, "user"), str(event, "id")));
        data.add("comments", comments);
        data.add("event", eventPart);
        data.add("user_rating", userRating);
        return ok(true, "", data);
    }

    /** POST /event/rating-comment/add {conference, event, user, rating?, comment?, is_public | is_private}:
     *  a rating 1..5 replaces the user's rating (0 = none given), a non-empty comment is added. */
    Backend.Reply addRatingComment(JsonObject req) {
        String conferenceId = str(req, "conference");
        JsonObject user = userOf(str(req, "user"), conferenceId);
        if (user == null) return ok(false, "User not found.", null);
        JsonObject event = eventOf(str(req, "event"), conferenceId);
        if (event == null) return ok(false, "Session not found.", null);
        boolean rated = rate(str(user, "id"), event, (int) Sync.number(req, "rating"));
        boolean isPublic = Store.bool(req, "is_public", !Store.bool(req, "is_private", false));
        boolean commented = comment(str(user, "id"), event, str(req, "comment"), isPublic, 0);
        JsonObject data = new JsonObject();
        data.addProperty("rating", userRating(str(user, "id"), str(event, "id")));
        data.addProperty("comment_added", commented);
        return ok(true, commented ? "Comment posted." : rated ? "Rating saved." : "", data);
    }

    /** POST /admin/event/view/ {event_id, user_id}: the session with its average rating and the user's rating. */
    Backend.Reply eventView(JsonObject req) {
        JsonObject event = store.find("events", "id", str(req, "event_id"));
        if (event == null) return ok(false, "Session not found.", null);
        JsonObject data = new JsonObject();
        Sync.copyText(event, data, "id", "conference", "title", "hall");
        data.add("speakers", Sync.strings(event, "speakers"));
        data.addProperty("user_rating", userRating(str(req, "user_id"), str(event, "id")));
        data.add("rating", ratingSummary(str(event, "id")));
        return ok(true, "", data);
    }

    /** {total: number of raters, rating: average rounded to one decimal (0 when nobody rated)}. */
    private JsonObject ratingSummary(String eventId) {
        int total = 0, sum = 0;
        for (JsonObject r : store.records("ratings", "event", eventId)) {
            int rating = (int) Sync.number(r, "rating");
            if (rating < 1) continue;
            total++;
            sum += rating;
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", total);
        o.addProperty("rating", total == 0 ? 0 : Math.round(10.0 * sum / total) / 10.0);
        return o;
    }

    private int userRating(String userId, String eventId) {
        JsonObject row = store.userRecord("ratings", userId, "event", eventId);
        return row == null ? 0 : (int) Sync.number(row, "rating");
    }

    private static String imageOf(JsonObject user) {
        String image = str(user, "image");
        return image.isEmpty() ? "false" : image;
    }

    // ---------------------------------------------------------------- the rating/comment store (also for #12)

    /** Sets the user's rating of an event (1..5; 0 or less = no rating given, nothing changes). */
    boolean rate(String userId, JsonObject event, int rating) {
        if (rating < 1) return false;
        JsonObject row = store.userRecord("ratings", userId, "event", str(event, "id"));
        if (row == null) {
            row = new JsonObject();
            row.addProperty("user", userId);
            row.addProperty("conference", str(event, "conference"));
            row.addProperty("event", str(event, "id"));
            store.section("ratings").add(row);
        }
        row.addProperty("rating", Math.min(rating, 5));
        store.touch(row);
        return true;
    }

    /** Adds a comment of the user on an event; createdOn in ms (0 = now). Empty text adds nothing. */
    boolean comment(String userId, JsonObject event, String text, boolean isPublic, long createdOn) {
        if (text.trim().isEmpty()) return false;
        JsonObject row = new JsonObject();
        row.addProperty("id", store.newId("comments", "cm"));
        row.addProperty("user", userId);
        row.addProperty("conference", str(event, "conference"));
        row.addProperty("event", str(event, "id"));
        row.addProperty("comment", text.trim());
        row.addProperty("is_public", isPublic);
        row.addProperty("created_on", createdOn > 0 ? createdOn : System.currentTimeMillis());
        store.section("comments").add(row);
        return true;
    }

    // ----------------------------------------------------------------

    private JsonObject userOf(String userId, String conferenceId) {
        JsonObject user = store.user(userId);
        return user != null && str(user, "conference").equals(conferenceId) ? user : null;
    }

    private JsonObject eventOf(String eventId, String conferenceId) {
        JsonObject event = store.find("events", "id", eventId);
        return event != null && str(event, "conference").equals(conferenceId) ? event : null;
    }
}
