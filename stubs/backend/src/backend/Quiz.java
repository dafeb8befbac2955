// Quiz and IPL calls of the stand-in backend: a user's answers to a question category (kept per user and
// question in "answers", the score in "qa_results"; they come back in the sync's queAns attend), the
// result graph of a category computed from everyone's answers, and a user's IPL ratings (kept in
// "ipl_results"; they come back in the sync's ipl ratings).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import static backend.Backend.ok;
import static backend.Store.str;

final class Quiz {
    private final Store store;

    Quiz(Store store) {
        this.store = store;
    }

    /** POST /question-answer-result {conference_id, user_id, category_id, answers: [{que, ans, is_right}],
     *  right_ans}: upserts the user's answer to each question of the category (is_right is worked out
     *  from the question's answer key; for a poll, key "0", the app's value is kept) and the score. */
    Backend.Reply answers(JsonObject req) {
        String conferenceId = str(req, "conference_id");
        JsonObject user = store.user(str(req, "user_id"));
        if (user == null || !str(user, "conference").equals(conferenceId)) return ok(false, "User not found.", null);
        JsonObject category = store.find("qa_categories", "id", str(req, "category_id"));
        if (category == null || !str(category, "conference").equals(conferenceId)) return ok(false, "Category not found.", null);
        String userId = str(user, "id"), categoryId = str(category, "id");
        JsonArray saved = new JsonArray(), skipped = new JsonArray();
        int right = 0;
        for (JsonElement e : Sync.array(req, "answers")) {
            if (!e.isJsonObject()) continue;
            JsonObject a = e.getAsJsonObject();
            JsonObject question = store.find("questions", "id", str(a, "que"));
            String ans = str(a, "ans").trim();
            if (question == null || !str(question, "category").equals(categoryId) || ans.isEmpty() || ans.equals("0")) {
                skipped.add(str(a, "que"));
                continue;
            }
            String key = str(question, "ans");
            boolean isRight = key.isEmpty() || key.equals("0") ? Store.bool(a, "is_right", false) : key.equals(ans);
            JsonObject row = store.userRecord("answers", userId, "question", str(question, "id"));
            if (row == null) {
                row = new JsonObject();
                row.addProperty("user", userId);
                row.addProperty("conference", conferenceId);
                row.addProperty("category", categoryId);
                row.addProperty("question", str(question, "id"));
                store.section("answers").add(row);
            }
            row.addProperty("ans", ans);
            row.addProperty("is_right", isRight);
            store.touch(row);
            saved.add(str(question, "id"));
            if (isRight) right++;
        }
        JsonObject result = store.userRecord("qa_results", userId, "category", categoryId);
        if (result == null) {
            result = new JsonObject();
            result.addProperty("user", userId);
            result.addProperty("conference", conferenceId);
            result.addProperty("category", categoryId);
            store.section("qa_results").add(result);
        }
        result.addProperty("right_ans", str(req, "right_ans").isEmpty() ? right : (int) Sync.number(req, "right_ans"));
        store.touch(result);
        JsonObject data = new JsonObject();
        data.add("saved", saved);
        data.add("skipped", skipped);
        data.addProperty("right_ans", (int) Sync.number(result, "right_ans"));
        return ok(true, "Your answers have been submitted.", data);
    }

    /** GET /question-result-by-cat/graph/{categoryId}: per question, in the order the sync sends them,
     *  {question, results: [{option: option text, result: percent of the question's respondents}]}. */
    Backend.Reply graph(String categoryId) {
        JsonObject category = store.find("qa_categories", "id", categoryId);
        if (category == null) return ok(false, "Category not found.", null);
        JsonArray data = new JsonArray();
        for (JsonObject q : store.records("questions", "category", categoryId)) {
            if (!str(q, "conference").equals(str(category, "conference"))) continue;
            int total = 0;
            for (JsonObject a : store.records("answers", "question", str(q, "id"))) {
                if (store.user(str(a, "user")) != null) total++;
            }
            JsonArray results = new JsonArray();
            JsonElement options = q.get("option");
            if (options != null && options.isJsonObject()) {
                for (Map.Entry<String, JsonElement> option : options.getAsJsonObject().entrySet()) {
                    String label = str(options.getAsJsonObject(), option.getKey());
                    if (label.trim().isEmpty()) continue;
                    int count = 0;
                    for (JsonObject a : store.records("answers", "question", str(q, "id"))) {
                        if (str(a, "ans").equals(option.getKey()) && store.user(str(a, "user")) != null) count++;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("option", label);
                    o.addProperty("result", String.valueOf(total == 0 ? 0 : Math.round(10000.0 * count / total) / 100.0));
                    results.add(o);
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("question", str(q, "id"));
            o.addProperty("respondents", total);
            o.add("results", results);
            data.add(o);
        }
        return ok(true, "", data);
    }

    /** POST /admin/ipl-result/create {user, conference_id, ratting: [{group, speaker?, rating_param, rate}]}:
     *  upserts per (user, group, speaker or "", rating_param); a group rating (no speaker) replaces the
     *  user's earlier group choice for that parameter. Unknown groups, speakers or parameters are skipped. */
    Backend.Reply iplRatings(JsonObject req) {
        String conferenceId = str(req, "conference_id");
        JsonObject user = store.user(str(req, "user"));
        if (user == null || !str(user, "conference").equals(conferenceId)) return ok(false, "User not found.", null);
        String userId = str(user, "id");
        int saved = 0;
        JsonArray skipped = new JsonArray();
        for (JsonElement e : Sync.array(req, req.has("ratting") ? "ratting" : "rating")) {
            if (!e.isJsonObject()) continue;
            JsonObject r = e.getAsJsonObject();
            String speakerId = str(r, "speaker"), paramId = str(r, "rating_param");
            JsonObject group = store.find("ipl_groups", "id", str(r, "group"));
            JsonObject speaker = speakerId.isEmpty() ? null : store.find("ipl_speakers", "id", speakerId);
            JsonObject param = store.find("ipl_settings", "id", paramId);
            int rate = (int) Sync.number(r, "rate");
            if (group == null || !str(group, "conference").equals(conferenceId) || param == null
                    || !str(param, "conference").equals(conferenceId) || rate < 1
                    || !speakerId.isEmpty() && (speaker == null || !str(speaker, "group").equals(str(group, "id")))) {
                skipped.add(r);
                continue;
            }
            JsonObject row = null;
            for (JsonObject o : store.records("ipl_results", "user", userId)) {
                if (!str(o, "rating_param").equals(paramId) || !str(o, "speaker").equals(speakerId)) continue;
                if (str(o, "group").equals(str(group, "id"))) row = o;
                else if (speakerId.isEmpty()) store.section("ipl_results").remove(o);
            }
            if (row == null) {
                row = new JsonObject();
                row.addProperty("user", userId);
                row.addProperty("conference", conferenceId);
                row.addProperty("group", str(group, "id"));
                row.addProperty("speaker", speakerId);
                row.addProperty("rating_param", paramId);
                store.section("ipl_results").add(row);
            }
            row.addProperty("rate", Math.min(rate, 5));
            store.touch(row);
            saved++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("saved", saved);
        data.add("skipped", skipped);
        return ok(true, saved == 1 ? "Rating saved." : saved + " ratings saved.", data);
    }
}
