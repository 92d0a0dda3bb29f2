/*
 * Stand-in for the video platform that the bundled player SDK (com.ralronia.aegis) calls over https:
 * dev.example serves a video's metadata for its playbackInfo, meta.example the HLS metadata for its
 * OTP (base64 of a JSON object), and both serve the media files under media/ beside this file.
 * The videos are data.json's "video_platform" entries; each has its own otp and playbackinfo, which
 * these endpoints check. The hosts reach ApiServer's TLS listener through stubs/hosts.
 */
package apistub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public class VideoPlatformApi {

    private static final String MEDIA_BASE = "https://meta.example/";
    private static final Path MEDIA_DIR = Paths.get("stubs/server/apistub/media").toAbsolutePath().normalize();

    private final ApiServer server;

    public VideoPlatformApi(ApiServer server) {
        this.server = server;
        server.handle("/api/meta/", this::meta);
        server.handle("/a/", this::hlsMeta);
        server.handle("/media/", this::media);
    }

    private JsonObject video(String key, String value) {
        for (JsonElement video : server.data().getAsJsonObject("video_platform").getAsJsonArray("videos")) {
            JsonObject v = video.getAsJsonObject();
            if (!value.isEmpty() && v.get(key).getAsString().equals(value)) {
                return v;
            }
        }
        return null;
    }

    private static ApiServer.Reply refused(String message) {
        return ApiServer.Reply.json(403, ApiServer.result(0, message));
    }

    /** GET /api/meta/{url-encoded playbackInfo}: the video's metadata as JSON. */
    private ApiServer.Reply meta(ApiServer.Request request) {
        String playbackInfo = URLDecoder.decode(request.path.substring("/api/meta/".length()), StandardCharsets.UTF_8);
        JsonObject video = video("playbackinfo", playbackInfo);
        if (video == null) {
            return refused("Unknown playbackInfo.");
        }
        JsonObject meta = new JsonObject();
        for (String key : new String[]{"id", "title", "description"}) {
            meta.add(key, video.get(key));
        }
        meta.addProperty("duration", video.get("duration").getAsString());
        JsonObject manifests = new JsonObject();
        if (video.has("dash")) {
            manifests.addProperty("dash", MEDIA_BASE + video.get("dash").getAsString());
            meta.addProperty("playbackUrl", "https://dev.example/api/licence/" + video.get("id").getAsString() + "/wv");
        }
        meta.add("manifests", manifests);
        if (video.has("subtitles")) {
            meta.add("subtitles", video.get("subtitles"));
        }
        return ApiServer.Reply.json(meta);
    }

    /** GET /a/?p=hls&o={otp}: base64 of {url, id, title, description, duration, annotations}. */
    private ApiServer.Reply hlsMeta(ApiServer.Request request) {
        JsonObject video = video("otp", request.field("o"));
        if (video == null || !video.has("hls") || !"hls".equals(request.field("p"))) {
            return refused("This OTP is not valid for HLS playback.");
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("url", MEDIA_BASE + video.get("hls").getAsString());
        for (String key : new String[]{"id", "title", "description"}) {
            meta.add(key, video.get(key));
        }
        meta.addProperty("duration", video.get("duration").getAsString());
        meta.addProperty("annotations", video.get("annotations").toString());
        return ApiServer.Reply.text(Base64.getEncoder().encodeToString(meta.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** GET /media/{file}: a media file (playlist or segment). */
    private ApiServer.Reply media(ApiServer.Request request) throws IOException {
        Path file = MEDIA_DIR.resolve(request.path.substring("/media/".length())).normalize();
        if (!file.startsWith(MEDIA_DIR) || !Files.isRegularFile(file)) {
            return new ApiServer.Reply(404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
        return new ApiServer.Reply(200, type, Files.readAllBytes(file));
    }
}
