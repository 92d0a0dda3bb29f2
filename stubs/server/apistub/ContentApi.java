/*
 * Stand-in for the content part of the app's PHP server: the lists the drawer's screens load (e-books, videos,
 * events, blogs, articles), the account change of the profile screen, and the FAQ PDF the main screen downloads
 * from https://www.learning-portal.example (see stubs/hosts). Its data is the "content" part of data.json.
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

public class ContentApi {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final String EXPIRED = "Your session has expired. Please login again.";

    private final ApiServer server;

    public ContentApi(ApiServer server) {
        this.server = server;
        server.handle("/get_ebooks.php", r -> list(r, "ebooks", null));
        server.handle("/get_videos.php", this::videos);
        server.handle("/get_blogs.php", r -> list(r, "blogs", "blog_categories"));
        server.handle("/get_articles.php", r -> list(r, "articles", "article_categories"));
        server.handle("/get_events.php", this::events);
        server.handle("/update_email_password.php", this::updateEmailPassword);
        server.handle("/sites/default/files/", this::file);
    }

    private JsonObject content() {
        return server.data().getAsJsonObject("content");
    }

    private boolean signedIn(ApiServer.Request request) {
        JsonObject user = server.authorised(request);
        return user != null && user.get("uid").getAsString().equals(request.field("UID"));
    }

    /** One JSON array, or the items and their categories joined by "~". */
    private ApiServer.Reply list(ApiServer.Request request, String items, String categories) {
        if (!signedIn(request)) {
            return ApiServer.Reply.text(EXPIRED);
        }
        String reply = content().getAsJsonArray(items).toString();
        if (categories != null) {
            reply += "~" + content().getAsJsonArray(categories);
        }
        return ApiServer.Reply.text(reply);
    }

    /** The videos; one kept on the video platform (stubs' VideoPlatformApi) carries its otp and playbackinfo. */
    private ApiServer.Reply videos(ApiServer.Request request) {
        if (!signedIn(request)) {
            return ApiServer.Reply.text(EXPIRED);
        }
        JsonArray videos = content().getAsJsonArray("videos").deepCopy();
        for (JsonElement video : videos) {
            JsonElement id = video.getAsJsonObject().remove("platform_id");
            for (JsonElement kept : server.data().getAsJsonObject("video_platform").getAsJsonArray("videos")) {
                JsonObject item = video.getAsJsonObject();
                if (kept.getAsJsonObject().get("id").equals(id)) {
                    item.add("otp", kept.getAsJsonObject().get("otp"));
                    item.add("playbackinfo", kept.getAsJsonObject().get("playbackinfo"));
                }
            }
        }
        return ApiServer.Reply.text(videos + "~" + content().getAsJsonArray("video_categories"));
    }

    /** The events, or one {"Status": ...} when there are none. */
    private ApiServer.Reply events(ApiServer.Request request) {
        if (!signedIn(request)) {
            return ApiServer.Reply.text(EXPIRED);
        }
        JsonArray events = content().getAsJsonArray("events");
        if (events.size() == 0) {
            JsonObject none = new JsonObject();
            none.addProperty("Status", "No upcoming events.");
            events = new JsonArray();
            events.add(none);
        }
        return ApiServer.Reply.text(events.toString());
    }

    /** An empty body when the e-mail and password are changed, else the reason. */
    private ApiServer.Reply updateEmailPassword(ApiServer.Request request) {
        if (!signedIn(request)) {
            return ApiServer.Reply.text(EXPIRED);
        }
        if (!EMAIL.matcher(request.field("EMAIL")).matches()) {
            return ApiServer.Reply.text("Please enter a valid email id.");
        }
        if (request.field("PASSWORD").isEmpty()) {
            return ApiServer.Reply.text("Please enter a password.");
        }
        JsonObject user = server.userById(request.field("UID"));
        user.addProperty("email", request.field("EMAIL"));
        user.addProperty("password", request.field("PASSWORD"));
        return ApiServer.Reply.text("");
    }

    /** The site's public files: those in the folder files/ beside the data, by name. */
    private ApiServer.Reply file(ApiServer.Request request) throws IOException {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        Path local = ApiServer.defaultDataFile().resolveSibling("files").resolve(name);
        if (name.isEmpty() || !Files.isRegularFile(local)) {
            return new ApiServer.Reply(404, "text/plain", ("No such file: " + request.path).getBytes());
        }
        String type = name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        return new ApiServer.Reply(200, type, Files.readAllBytes(local));
    }
}
