package com.ralronia.aegis.network;

/** Callbacks of the session reporter's requests. */
final class PlaybackRequests {

    private PlaybackRequests() {
    }

    interface SessionCallback {
        void onResponse(String sessionId);
    }
}
