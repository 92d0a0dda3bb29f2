/*
 * Stand-in for the device's Widevine DRM (android.media.MediaDrm), which Robolectric lacks: under it
 * the scheme reports unsupported and no session opens. This Robolectric shadow opens sessions, hands out
 * key requests that carry the content's init data (a JSON request, not Widevine's signed one), takes
 * the licence server's answer to them and keeps offline licences for the process. It decrypts nothing.
 * Only the calls ExoPlayer's FrameworkMediaDrm and DefaultDrmSession make are here. Install it with
 * @Config(shadows = ShadowMediaDrm.class).
 */
package devicestub;

import android.media.MediaDrm;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {

    public static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /** Offline licences the device keeps, by key set id; they outlive the MediaDrm that took them. */
    private static final Map<String, JSONObject> offlineLicences = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /** Per open session: the nonce of its last key request, and the licence it holds. */
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> licences = new ConcurrentHashMap<>();

    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return WIDEVINE.equals(uuid);
    }

    @Implementation
    protected byte[] openSession() {
        byte[] sessionId = newId();
        nonces.put(hex(sessionId), "");
        return sessionId;
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
        nonces.remove(hex(sessionId));
        licences.remove(hex(sessionId));
    }

    /**
     * A key request for an open session (streaming or offline keys for the init data), or, with a key
     * set id as scope, the request that releases that offline licence.
     */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
                                                HashMap<String, String> optionalParameters) {
        JSONObject request = new JSONObject();
        int requestType;
        try {
            String nonce = hex(newId());
            if (keyType == MediaDrm.KEY_TYPE_RELEASE) {
                if (!offlineLicences.containsKey(hex(scope))) {
                    throw new IllegalStateException("No offline licence " + hex(scope));
                }
                request.put("type", "release").put("keySetId", hex(scope));
                requestType = MediaDrm.KeyRequest.REQUEST_TYPE_RELEASE;
            } else {
                session(scope);
                request.put("type", keyType == MediaDrm.KEY_TYPE_OFFLINE ? "offline" : "streaming")
                        .put("session", hex(scope))
                        .put("initData", Base64.encodeToString(init, Base64.NO_WRAP));
                nonces.put(hex(scope), nonce);
                requestType = MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL;
            }
            request.put("nonce", nonce);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        MediaDrm.KeyRequest keyRequest = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(keyRequest, "mData", request.toString().getBytes());
        ReflectionHelpers.setField(keyRequest, "mDefaultUrl", "");
        ReflectionHelpers.setField(keyRequest, "mRequestType", requestType);
        return keyRequest;
    }

    /**
     * Takes a licence: {"session" or "keySetId", "nonce", "type", "keyIds", "durationSec"} answering the
     * last key request of that session. Offline keys are kept and their key set id returned; a release
     * answer removes the offline licence.
     */
    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) {
        JSONObject licence;
        try {
            licence = new JSONObject(new String(response));
        } catch (JSONException e) {
            throw new IllegalStateException("Not a licence", e);
        }
        if ("release".equals(licence.optString("type"))) {
            if (offlineLicences.remove(hex(scope)) == null || !hex(scope).equals(licence.optString("keySetId"))) {
                throw new IllegalStateException("Release of an unknown licence");
            }
            return new byte[0];
        }
        String nonce = session(scope);
        if (nonce.isEmpty() || !nonce.equals(licence.optString("nonce"))
                || !hex(scope).equals(licence.optString("session"))) {
            throw new IllegalStateException("The licence does not answer this session's key request");
        }
        try {
            licence.put("expiresAt", System.currentTimeMillis() + licence.getLong("durationSec") * 1000);
        } catch (JSONException e) {
            throw new IllegalStateException("Licence without a duration", e);
        }
        licences.put(hex(scope), licence);
        if (!"offline".equals(licence.optString("type"))) {
            return new byte[0];
        }
        byte[] keySetId = newId();
        offlineLicences.put(hex(keySetId), licence);
        return keySetId;
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        session(sessionId);
        JSONObject licence = offlineLicences.get(hex(keySetId));
        if (licence == null) {
            throw new IllegalStateException("No offline licence " + hex(keySetId));
        }
        licences.put(hex(sessionId), licence);
    }

    /** What Widevine reports of a session's keys, the seconds remaining as ExoPlayer reads them. */
    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        session(sessionId);
        HashMap<String, String> status = new HashMap<>();
        JSONObject licence = licences.get(hex(sessionId));
        if (licence != null) {
            long remaining = Math.max(0, (licence.optLong("expiresAt") - System.currentTimeMillis()) / 1000);
            status.put("LicenseType", "offline".equals(licence.optString("type")) ? "Offline" : "Streaming");
            status.put("PlayAllowed", remaining > 0 ? "True" : "False");
            status.put("LicenseDurationRemaining", Long.toString(remaining));
            status.put("PlaybackDurationRemaining", Long.toString(remaining));
        }
        return status;
    }

    /** The nonce of the open session's last key request ("" before one). */
    private String session(byte[] sessionId) {
        String nonce = sessionId == null ? null : nonces.get(hex(sessionId));
        if (nonce == null) {
            throw new IllegalStateException("Session not opened");
        }
        return nonce;
    }

    private static byte[] newId() {
        byte[] id = new byte[8];
        random.nextBytes(id);
        return id;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
