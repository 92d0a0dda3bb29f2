/*
 * Stand-in for the video platform's Widevine licence server (the player SDK's WrappedDrmCallback posts
 * {"token": ...} to a video's playback URL cut before "/wv"). It checks the token's otp and playbackInfo
 * against the videos it knows (data.json's "video_platform" videos) and the key request's init data
 * against the video's key id (data.json's "licences"), then answers {"license": base64 of a licence for
 * the device stand-in (stubs/device), "annotationCode": base64 of the video's watermark text}, or
 * 403 {code, message}. It issues no real Widevine licence.
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class LicenceApi {

    private static final String WIDEVINE_SYSTEM_ID = "edef8ba979d64acea3c827dcd51d21ed";

    private final ApiServer server;

    public LicenceApi(ApiServer server) {
        this.server = server;
        server.handle("/api/licence/", this::licence);
    }

    private static ApiServer.Reply refused(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return ApiServer.Reply.json(403, error);
    }

    /** POST /api/licence/{video id}: {"token": base64 of {otp, playbackInfo, scheme, licenseRequest}}. */
    private ApiServer.Reply licence(ApiServer.Request request) {
        String videoId = request.path.substring("/api/licence/".length());
        JsonObject token, keyRequest;
        try {
            String body = new String(request.body, StandardCharsets.UTF_8);
            token = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(
                    JsonParser.parseString(body).getAsJsonObject().get("token").getAsString()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            keyRequest = JsonParser.parseString(new String(Base64.getDecoder().decode(
                    token.get("licenseRequest").getAsString()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return refused(4001, "The licence request is not readable.");
        }
        JsonObject video = null;
        for (JsonElement v : server.data().getAsJsonObject("video_platform").getAsJsonArray("videos")) {
            if (v.getAsJsonObject().get("id").getAsString().equals(videoId)) {
                video = v.getAsJsonObject();
            }
        }
        JsonObject keys = server.data().getAsJsonObject("licences").getAsJsonObject(videoId);
        if (video == null || keys == null || !"wv".equals(string(token, "scheme"))) {
            return refused(4004, "No licence is offered for this video.");
        }
        if (!video.get("otp").getAsString().equals(string(token, "otp"))
                || !video.get("playbackinfo").getAsString().equals(string(token, "playbackInfo"))) {
            return refused(2013, "This OTP is not valid for this video. Please reload it.");
        }
        String type = string(keyRequest, "type");
        JsonObject licence = new JsonObject();
        licence.addProperty("type", type);
        licence.addProperty("nonce", string(keyRequest, "nonce"));
        if ("release".equals(type)) {
            licence.addProperty("keySetId", string(keyRequest, "keySetId"));
        } else if ("streaming".equals(type) || "offline".equals(type)) {
            String keyId = widevineKeyId(string(keyRequest, "initData"));
            if (!keys.get("keyId").getAsString().equals(keyId)) {
                return refused(4005, "The key request is not for this video.");
            }
            JsonArray keyIds = new JsonArray();
            keyIds.add(keyId);
            licence.addProperty("session", string(keyRequest, "session"));
            licence.add("keyIds", keyIds);
            licence.add("durationSec", keys.get(type + "Sec"));
        } else {
            return refused(4001, "The licence request is not readable.");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("license", Base64.getEncoder().encodeToString(licence.toString().getBytes(StandardCharsets.UTF_8)));
        reply.addProperty("annotationCode", Base64.getEncoder().encodeToString(
                video.get("annotations").toString().getBytes(StandardCharsets.UTF_8)));
        return ApiServer.Reply.json(reply);
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : "";
    }

    /** The key id (hex) in a Widevine pssh box's data (protobuf field 2), or "" if there is none. */
    private static String widevineKeyId(String initData) {
        ByteBuffer box = ByteBuffer.wrap(Base64.getDecoder().decode(initData));
        if (box.remaining() < 32 || box.getInt(4) != 0x70737368 || !hex(box.array(), 12, 16).equals(WIDEVINE_SYSTEM_ID)) {
            return "";
        }
        int end = Math.min(box.capacity(), 32 + box.getInt(28));
        for (int at = 32; at + 1 < end; ) {
            int tag = box.get(at) & 0xff, length = box.get(at + 1) & 0xff;
            if (tag == 0x12 && length == 16) {
                return hex(box.array(), at + 2, 16);
            }
            at += 2 + ((tag & 7) == 2 ? length : 0);
        }
        return "";
    }

    private static String hex(byte[] bytes, int from, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = from; i < from + length && i < bytes.length; i++) {
            hex.append(String.format("%02x", bytes[i]));
        }
        return hex.toString();
    }
}
