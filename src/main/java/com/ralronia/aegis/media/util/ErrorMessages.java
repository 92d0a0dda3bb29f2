/*
 * Maps a player error code to a sentence for the user. getMessage appends the numeric code in
 * parentheses to the text that describe picks. describe's switch groups several codes onto one
 * message, then falls back to a range test and finally to a generic message.
 */
package com.ralronia.aegis.media.util;

/**
 * The messages shown for the player's error codes. Each message ends with its code.
 */
public final class ErrorMessages {

    private ErrorMessages() {
    }

    public static String getMessage(int code) {
        // Example: 5122 gives "You are not allowed to watch this video. (5122)". An unlisted code
        // still gets a sentence, so the result is never null.
        return describe(code) + " (" + code + ")";
    }

    private static String describe(int code) {
        switch (code) {
            case 1220: return "This video cannot be downloaded on this device.";
            case 1250: case 1251: case 1253: case 6151: case 6155: case 6156: case 6157: case 6161:
                return "This device cannot play protected videos.";
            case 2005: case 5150: case 5151: case 5152:
                return "This device could not be set up for protected videos.";
            case 3100: return "The video's details could not be read.";
            case 4101: return "The video's playback information is not valid.";
            case 5110: case 5112: case 5113: return "A part of the video could not be loaded.";
            case 5120: return "The video's details could not be loaded.";
            case 5122: return "You are not allowed to watch this video.";
            case 5123: return "The video server is having trouble. Please try again later.";
            case 5124: return "The video could not be loaded. Please check your internet connection.";
            case 5130: case 5132: case 5133: return "The video's playlist could not be loaded.";
            case 6120: return "This device cannot decode the video.";
            case 6130: return "The video data is damaged.";
            case 6163: case 6164: case 6177: case 6178: case 6179:
                return "The licence for this video could not be obtained.";
            case 6187: return "The licence for this video has expired.";
            default:
                // Codes 6190 to 6196 inclusive, such as 6193, share the decryption message. Any
                // other unlisted code, such as 7000, gets the generic one.
                return code >= 6190 && code <= 6196 ? "The video could not be decrypted."
                        : "Something went wrong while playing the video.";
        }
    }
}
