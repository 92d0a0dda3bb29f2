/*
 * Stand-in for the video platform's licence server as the player SDK's offline downloads call it:
 * ExoPlayer's OfflineLicenseHelper POSTs the device's raw key request to the metadata's licence url
 * ({video}/wv) with the playback token (base64 of {otp or signature, playbackInfo}) in its query, and
 * reads the raw licence back. The licence is LicenceApi's answer for the same token and key request,
 * so the same checks apply; offline keys and their release are what the device stand-in asks for.
 */
package apistub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class OfflineLicenceApi {

    private final ApiServer server;

    public OfflineLicenceApi(ApiServer server) {
        this.server = server;
        if (server.data().has("licences")) {
            for (String videoId : server.data().getAsJsonObject("licences").keySet()) {
                server.handle("/api/licence/" + videoId + "/wv", this::licence);
            }
        }
    }

    /** POST /api/licence/{video id}/wv?token=...: the raw key request in, the raw licence out. */
    private ApiServer.Reply licence(ApiServer.Request request) throws IOException {
        String videoPath = request.path.substring(0, request.path.length() - "/wv".length());
        JsonObject token;
        try {
            token = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(request.field("token")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return ApiServer.Reply.json(403, ApiServer.result(0, "The playback token is not readable."));
        }
        token.addProperty("scheme", "wv");
        token.addProperty("licenseRequest", Base64.getEncoder().encodeToString(request.body));
        JsonObject body = new JsonObject();
        body.addProperty("token", Base64.getUrlEncoder().encodeToString(token.toString().getBytes(StandardCharsets.UTF_8)));
        ApiServer.Request wrapped = new ApiServer.Request("POST", videoPath);
        wrapped.body = body.toString().getBytes(StandardCharsets.UTF_8);
        ApiServer.Reply reply = server.handlerFor(videoPath).handle(wrapped);
        if (reply.status != 200) {
            return reply;
        }
        String licence = JsonParser.parseString(new String(reply.body, StandardCharsets.UTF_8))
                .getAsJsonObject().get("license").getAsString();
        return new ApiServer.Reply(200, "application/octet-stream", Base64.getDecoder().decode(licence));
    }
}
