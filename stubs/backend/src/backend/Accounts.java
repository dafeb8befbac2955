// Account calls of the stand-in backend: cell-number check and OTP (re)send, registration,
// OTP check, user view, profile update, membership request. Works on the store's "users" and
// "conferences" sections; OTPs are made at random and "sent" through the SMS stand-in.
package backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import static backend.Backend.ok;
import static backend.Store.str;

final class Accounts {
    private final Store store;
    private final Sms sms;
    private final Random random = new SecureRandom();
    private final Map<String, String> pendingOtps = new HashMap<>(); // user id -> code

    Accounts(Store store, Sms sms) {
        this.store = store;
        this.sms = sms;
    }

    /** POST /api/v1/check-cell-number {identifier, cell, country_code, country_iso_code} (login and OTP resend). */
    Backend.Reply checkCellNumber(JsonObject req) {
        JsonObject conference = store.conferenceByIdentifier(str(req, "identifier"));
        if (conference == null) {
            return Backend.Reply.json(404, Backend.envelope(false, "Unknown conference: " + str(req, "identifier"), null));
        }
        JsonObject user = store.userByCell(str(conference, "id"), str(req, "country_code"), str(req, "cell"));
        JsonObject data = user == null ? new JsonObject() : user.deepCopy();
        data.add("conference", conference.deepCopy());
        if (user == null) {
            return ok(false, "This number is not registered for " + str(conference, "title") + ".", data);
        }
        sendOtp(user);
        return ok(true, "An OTP has been sent to " + str(user, "country_code") + " " + str(user, "cell") + ".", data);
    }

    /** POST /user/register, multipart: name, reg_id?, cell, country_code, country_iso_code, email?, city?,
     *  conference_id, req_as_member, is_otp, image (file part or text "false"). */
    Backend.Reply register(Multipart form) {
        String conferenceId = form.text("conference_id");
        if (store.conference(conferenceId) == null) return ok(false, "Unknown conference.", null);
        String cell = Store.digits(form.text("cell"));
        String countryCode = form.text("country_code");
        if (form.text("name").isEmpty() || cell.isEmpty() || countryCode.isEmpty()) {
            return ok(false, "Name, cell number and country code are required.", null);
        }
        if (store.userByCell(conferenceId, countryCode, cell) != null) {
            return ok(false, "This cell number is already registered.", null);
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", store.newId("users", "u"));
        user.addProperty("conference", conferenceId);
        user.addProperty("name", form.text("name"));
        user.addProperty("cell", cell);
        user.addProperty("cell2", "");
        user.addProperty("country_code", countryCode);
        user.addProperty("country_iso_code", form.text("country_iso_code"));
        user.addProperty("email", form.text("email"));
        user.addProperty("education", "");
        user.addProperty("reg_id", form.text("reg_id"));
        user.addProperty("city", form.text("city"));
        user.addProperty("image", "false");
        user.addProperty("is_member", false);
        user.addProperty("is_authenticated", false);
        user.addProperty("req_as_member", "true".equalsIgnoreCase(form.text("req_as_member")));
        saveImage(user, form.part("image"));
        user.addProperty("updatedAt", Store.now());
        store.section("users").add(user);
        if ("true".equalsIgnoreCase(form.text("is_otp"))) sendOtp(user);
        return ok(true, "Registered successfully.", user.deepCopy());
    }

    /** POST /user/check-otp {user_id, conference_id, code}. */
    Backend.Reply checkOtp(JsonObject req) {
        JsonObject user = userOf(str(req, "user_id"), str(req, "conference_id"));
        if (user == null) return ok(false, "User not found.", null);
        String expected = pendingOtps.get(str(user, "id"));
        if (expected == null || !expected.equals(str(req, "code").trim())) {
            return ok(false, "Invalid OTP. Please check the code or request a new one.", null);
        }
        pendingOtps.remove(str(user, "id"));
        return ok(true, "OTP verified.", user.deepCopy());
    }

    /** GET /user/view/{userId}. */
    Backend.Reply view(String userId) {
        JsonObject user = store.user(userId);
        if (user == null) return ok(false, "User not found.", null);
        return ok(true, "", user.deepCopy());
    }

    /** POST /user/update, multipart: name, reg_id?, cell, email?, city?, conference_id, user_id,
     *  and with a new photo new_image "true", old_image?, image (file). Optional fields left out = blank. */
    Backend.Reply update(Multipart form) {
        JsonObject user = userOf(form.text("user_id"), form.text("conference_id"));
        if (user == null) return ok(false, "User not found.", null);
        if (form.text("name").isEmpty()) return ok(false, "Name is required.", null);
        user.addProperty("name", form.text("name"));
        user.addProperty("reg_id", form.text("reg_id"));
        user.addProperty("email", form.text("email"));
        user.addProperty("city", form.text("city"));
        if ("true".equalsIgnoreCase(form.text("new_image"))) {
            String oldImage = str(user, "image");
            if (saveImage(user, form.part("image")) && oldImage.startsWith("/uploads/")) store.deleteFile(oldImage);
        }
        user.addProperty("updatedAt", Store.now());
        return ok(true, "Profile updated.", user.deepCopy());
    }

    /** POST /user/member-request {req_as_member, user_id, conference_id}: a known member is authenticated at
     *  once, anyone else stays pending until the organisers approve. */
    Backend.Reply memberRequest(JsonObject req) {
        JsonObject user = userOf(str(req, "user_id"), str(req, "conference_id"));
        if (user == null) return ok(false, "User not found.", null);
        boolean requested = Store.bool(req, "req_as_member", true);
        user.addProperty("req_as_member", requested);
        if (requested && Store.bool(user, "is_member", false)) user.addProperty("is_authenticated", true);
        user.addProperty("updatedAt", Store.now());
        JsonObject data = new JsonObject();
        data.addProperty("is_member", Store.bool(user, "is_member", false));
        data.addProperty("is_authenticated", Store.bool(user, "is_authenticated", false));
        data.addProperty("req_as_member", requested);
        String message = data.get("is_authenticated").getAsBoolean()
                ? "You are now authenticated."
                : "Your membership request has been sent. You will be notified once it is approved.";
        return ok(true, message, data);
    }

    // ----------------------------------------------------------------

    private JsonObject userOf(String userId, String conferenceId) {
        JsonObject user = store.user(userId);
        return user != null && str(user, "conference").equals(conferenceId) ? user : null;
    }

    private void sendOtp(JsonObject user) {
        String code = String.format("%06d", random.nextInt(1000000));
        pendingOtps.put(str(user, "id"), code);
        JsonObject conference = store.conference(str(user, "conference"));
        sms.sendOtp(str(user, "country_code"), str(user, "cell"), conference == null ? "the conference" : str(conference, "title"), code);
    }

    /** Stores an uploaded photo part as the user's image; false when the part holds no file. */
    private boolean saveImage(JsonObject user, Multipart.Part part) {
        if (part == null || !part.isFile() || part.data.length == 0) return false;
        user.addProperty("image", store.saveUpload("/uploads/users", str(user, "id"), extensionOf(part.fileName), part.data));
        return true;
    }

    private static String extensionOf(String fileName) {
        String f = fileName.toLowerCase();
        return f.endsWith(".png") ? ".png" : f.endsWith(".gif") ? ".gif" : ".jpg";
    }
}
