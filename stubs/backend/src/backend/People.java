// People calls of the stand-in backend: the speaker and committee lists, mail to a speaker (kept in the
// store's "speaker_mails", no mail is sent), the delegate directory as one delegate sees it, and the
// contact-share requests between two delegates ("contact_shares", one record per pair: req_sent_by,
// req_sent_to, status 1 requested / 2 shared / 4 rejected; no record = 3 for both).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static backend.Backend.ok;
import static backend.Store.str;

final class People {
    private final Store store;

    People(Store store) {
        this.store = store;
    }

    /** POST /admin/speaker/list {conference_id}: all the conference's speakers, shaped as in the sync. */
    Backend.Reply speakers(JsonObject req) {
        String conferenceId = str(req, "conference_id");
        if (store.conference(conferenceId) == null) return ok(false, "Unknown conference.", new JsonArray());
        JsonArray list = new JsonArray();
        for (JsonObject s : store.records("speakers", "conference", conferenceId)) list.add(Sync.speaker(s));
        return ok(true, "", list);
    }

    /** POST /admin/speaker-contact-mail {conference_id, user, email (the speaker's), message}: kept in
     *  "speaker_mails" {id, conference, user, speaker, email, message, createdAt}. */
    Backend.Reply speakerMail(JsonObject req) {
        String conferenceId = str(req, "conference_id");
        JsonObject user = userOf(str(req, "user"), conferenceId);
        if (user == null) return ok(false, "User not found.", null);
        String email = str(req, "email").trim(), message = str(req, "message").trim();
        JsonObject speaker = null;
        for (JsonObject s : store.records("speakers", "conference", conferenceId)) {
            if (!email.isEmpty() && str(s, "email").equalsIgnoreCase(email)) speaker = s;
        }
        if (speaker == null) return ok(false, "No speaker has this email address.", null);
        if (message.isEmpty()) return ok(false, "Please write a message.", null);
        JsonObject mail = new JsonObject();
        mail.addProperty("id", store.newId("speaker_mails", "sm"));
        mail.addProperty("conference", conferenceId);
        mail.addProperty("user", str(user, "id"));
        mail.addProperty("speaker", str(speaker, "id"));
        mail.addProperty("email", str(speaker, "email"));
        mail.addProperty("message", message);
        mail.addProperty("createdAt", Store.now());
        store.section("speaker_mails").add(mail);
        JsonObject data = new JsonObject();
        data.addProperty("id", str(mail, "id"));
        return ok(true, "Your message has been sent to " + str(speaker, "name") + ".", data);
    }

    /** POST /admin/community/list {conference_id}: the whole committee, shaped as in the sync. */
    Backend.Reply committee(JsonObject req) {
        String conferenceId = str(req, "conference_id");
        if (store.conference(conferenceId) == null) return ok(false, "Unknown conference.", new JsonArray());
        JsonArray list = new JsonArray();
        for (JsonObject m : store.records("community", "conference", conferenceId)) list.add(Sync.committeeMember(m));
        return ok(true, "", list);
    }

    /** POST /api/v1/e-directory/with-shared-list {conference_id, user, last_sync (ms, 1 = everything)}: the
     *  other delegates of the conference whose record or share with the caller changed since last_sync,
     *  each with the share as the caller sees it. Numbers and email go out only where the app shows them:
     *  shared (2), or a request the member sent to the caller (1); else "". */
    Backend.Reply directory(JsonObject req) {
        String conferenceId = str(req, "conference_id");
        JsonObject caller = userOf(str(req, "user"), conferenceId);
        if (caller == null) return ok(false, "User not found.", new JsonArray());
        long lastSync = Sync.number(req, "last_sync");
        long since = lastSync <= 1 ? Long.MIN_VALUE : lastSync - Sync.MARGIN_MS;
        String callerId = str(caller, "id");
        JsonArray list = new JsonArray();
        for (JsonObject member : store.records("users", "conference", conferenceId)) {
            String memberId = str(member, "id");
            if (memberId.equals(callerId)) continue;
            JsonObject share = store.contactShare(callerId, memberId);
            long changed = Math.max(Store.millis(member, "updatedAt"), share == null ? 0 : Store.millis(share, "updatedAt"));
            if (changed <= since) continue;
            int status = share == null ? 3 : (int) Sync.number(share, "status");
            boolean visible = status == 2 || status == 1 && str(share, "req_sent_by").equals(memberId);
            JsonObject o = new JsonObject();
            Sync.copyText(member, o, "id", "name", "education", "reg_id", "city", "country_code", "country_iso_code");
            for (String key : new String[]{"cell", "cell2", "email"}) o.addProperty(key, visible ? str(member, key) : "");
            o.addProperty("image", str(member, "image").isEmpty() ? "false" : str(member, "image"));
            o.addProperty("updatedAt", share != null && Store.millis(share, "updatedAt") > Store.millis(member, "updatedAt")
                    ? str(share, "updatedAt") : str(member, "updatedAt"));
            o.addProperty("shared_id", share == null ? "" : str(share, "id"));
            o.addProperty("status", status);
            o.addProperty("req_sent_by", share == null ? "" : str(share, "req_sent_by"));
            o.addProperty("req_sent_to", share == null ? "" : str(share, "req_sent_to"));
            list.add(o);
        }
        return ok(true, "", list);
    }

    /** POST /contact-share/upsert {conference_id, user, status, req_sent_to (the other delegate)}: status 1
     *  sends a request (again after a rejection; a shared pair, or one with a request pending from the
     *  other delegate, stays as it is), 2 accepts and 4 rejects a
     *  request sent to the caller. Answers the pair's record {id, req_sent_by, req_sent_to, status, updatedAt}. */
    Backend.Reply shareContact(JsonObject req) {
        String conferenceId = str(req, "conference_id");
        JsonObject user = userOf(str(req, "user"), conferenceId);
        if (user == null) return ok(false, "User not found.", null);
        JsonObject other = userOf(str(req, "req_sent_to"), conferenceId);
        if (other == null || str(other, "id").equals(str(user, "id"))) return ok(false, "Delegate not found.", null);
        String userId = str(user, "id"), otherId = str(other, "id");
        int status = (int) Sync.number(req, "status");
        JsonObject share = store.contactShare(userId, otherId);
        if (status == 1) {
            if (share == null) {
                share = new JsonObject();
                share.addProperty("id", store.newId("contact_shares", "cs"));
                share.addProperty("conference", conferenceId);
                store.section("contact_shares").add(share);
            }
            long current = share.has("status") ? Sync.number(share, "status") : 0;
            if (current != 2 && !(current == 1 && str(share, "req_sent_by").equals(otherId))) {
                share.addProperty("req_sent_by", userId);
                share.addProperty("req_sent_to", otherId);
                share.addProperty("status", 1);
            }
        } else if (status == 2 || status == 4) {
            if (share == null || !str(share, "req_sent_to").equals(userId)
                    || Sync.number(share, "status") != 1 && Sync.number(share, "status") != status) {
                return ok(false, "There is no request from this delegate to answer.", null);
            }
            share.addProperty("status", status);
        } else {
            return ok(false, "Unknown status: " + str(req, "status"), null);
        }
        store.touch(share);
        int now = (int) Sync.number(share, "status");
        JsonObject data = new JsonObject();
        data.addProperty("id", str(share, "id"));
        data.addProperty("req_sent_by", str(share, "req_sent_by"));
        data.addProperty("req_sent_to", str(share, "req_sent_to"));
        data.addProperty("status", now);
        data.addProperty("updatedAt", str(share, "updatedAt"));
        String message = now == 1 ? "Request sent." : now == 2 ? "Contact shared." : "Request rejected.";
        return ok(true, message, data);
    }

    // ----------------------------------------------------------------

    private JsonObject userOf(String userId, String conferenceId) {
        JsonObject user = store.user(userId);
        return user != null && str(user, "conference").equals(conferenceId) ? user : null;
    }
}
