/*
 * Stand-in for the app's PHP server, part 2: the user's notes (save_note.php, get_notes.php) and the
 * profile photo (upload_profile_photo.php, update_profile_photo.php, and serving the stored photos under
 * sites/default/files/imagecache/profile_picture/, which R.string.url3 points at). Notes start from
 * data.json's "notes" (per uid); notes and photos live in memory while the server runs.
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NotesPhotoApi {

    static final String PHOTO_PATH = "sites/default/files/imagecache/profile_picture/";

    private final ApiServer server;
    private final Map<String, byte[]> photos = new HashMap<>();

    public NotesPhotoApi(ApiServer server) {
        this.server = server;
        server.handle("/get_notes.php", this::getNotes);
        server.handle("/save_note.php", this::saveNote);
        server.handle("/upload_profile_photo.php", this::uploadPhoto);
        server.handle("/update_profile_photo.php", this::updatePhoto);
        server.handle("/" + PHOTO_PATH, this::servePhoto);
    }

    /** The signed-in user of the request when its UID field names the same user, or null. */
    private JsonObject user(ApiServer.Request request) {
        JsonObject user = server.authorised(request);
        return user != null && user.get("uid").getAsString().equals(request.field("UID")) ? user : null;
    }

    private JsonArray notesOf(String uid) {
        JsonObject all = server.data().getAsJsonObject("notes");
        if (!all.has(uid)) {
            all.add(uid, new JsonArray());
        }
        return all.getAsJsonArray(uid);
    }

    /** A JSON array of {sid, vid, changed, title, body}, or a message without "[" that the app shows. */
    private synchronized ApiServer.Reply getNotes(ApiServer.Request request) {
        JsonObject user = user(request);
        if (user == null) {
            return ApiServer.Reply.text("Your session has expired. Please login again.");
        }
        return ApiServer.Reply.json(notesOf(user.get("uid").getAsString()));
    }

    /** Adds a note (NID "0") or changes the user's note NID; answers {result, message}. */
    private synchronized ApiServer.Reply saveNote(ApiServer.Request request) {
        JsonObject user = user(request);
        if (user == null) {
            return ApiServer.Reply.json(ApiServer.result(0, "Your session has expired. Please login again."));
        }
        if (request.field("TITLE").trim().isEmpty()) {
            return ApiServer.Reply.json(ApiServer.result(0, "Please enter a title for the note."));
        }
        JsonArray notes = notesOf(user.get("uid").getAsString());
        JsonObject note = null;
        if (request.field("NID").equals("0")) {
            int next = 1;
            for (Map.Entry<String, JsonElement> owner : server.data().getAsJsonObject("notes").entrySet()) {
                for (JsonElement other : owner.getValue().getAsJsonArray()) {
                    next = Math.max(next, other.getAsJsonObject().get("sid").getAsInt() + 1);
                }
            }
            note = new JsonObject();
            note.addProperty("sid", String.valueOf(next));
            note.addProperty("vid", String.valueOf(next));
            notes.add(note);
        } else {
            for (JsonElement element : notes) {
                if (element.getAsJsonObject().get("sid").getAsString().equals(request.field("NID"))) {
                    note = element.getAsJsonObject();
                }
            }
            if (note == null) {
                return ApiServer.Reply.json(ApiServer.result(0, "This note no longer exists."));
            }
        }
        note.addProperty("changed", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        note.addProperty("title", request.field("TITLE").trim());
        note.addProperty("body", request.field("BODY"));
        return ApiServer.Reply.json(ApiServer.result(1, "Note saved."));
    }

    /** Keeps the multipart part uploaded_file under its file name; answers exactly "success". */
    private synchronized ApiServer.Reply uploadPhoto(ApiServer.Request request) {
        if (server.authorised(request) == null) {
            return ApiServer.Reply.text("Your session has expired. Please login again.");
        }
        byte[] file = request.files.get("uploaded_file");
        String name = request.fileNames.get("uploaded_file");
        if (file == null || file.length == 0 || name == null || !name.matches("[\\w.-]+\\.(?i)(gif|jpe?g|png)")) {
            return ApiServer.Reply.text("Please upload a gif, jpeg or png image.");
        }
        photos.put(name, file);
        return ApiServer.Reply.text("success");
    }

    /** Makes an uploaded photo the user's photo; any text means done, an empty reply means not. */
    private synchronized ApiServer.Reply updatePhoto(ApiServer.Request request) {
        JsonObject user = user(request);
        String name = request.field("FNAME");
        if (user == null) {
            return ApiServer.Reply.text("Your session has expired. Please login again.");
        }
        if (!photos.containsKey(name) || !request.field("FPATH").equals(PHOTO_PATH + name)) {
            return ApiServer.Reply.text("No such photo.");
        }
        user.addProperty("photo_url", "http://" + request.header("Host") + "/" + PHOTO_PATH + name);
        return ApiServer.Reply.text("success");
    }

    private synchronized ApiServer.Reply servePhoto(ApiServer.Request request) {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        byte[] photo = photos.get(name);
        if (photo == null) {
            return new ApiServer.Reply(404, "text/plain", ("No such photo: " + name).getBytes(StandardCharsets.UTF_8));
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return new ApiServer.Reply(200, "image/" + (ext.equals("jpg") ? "jpeg" : ext), photo);
    }
}
