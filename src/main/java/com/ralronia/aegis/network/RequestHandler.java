package com.ralronia.aegis.network;

import java.net.MalformedURLException;

/** The HTTP transport of the session reporter. */
interface RequestHandler {

    /** PUTs body to url and hands the session id the server answers with (null on failure) to callback. */
    void putWithCallback(String url, String body, PlaybackRequests.SessionCallback callback) throws MalformedURLException;

    /** POSTs body to url; the answer is not read. */
    void post(String url, String body) throws MalformedURLException;

    void shutdown();
}
