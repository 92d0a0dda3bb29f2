package com.ralronia.aegis.player.internal;

/**
 * Information about a load error response.
 * The url and response may be given as null, in which case they are stored as "NA".
 */
class LoadErrorInfo {
    final String name;
    final int statusCode;
    final String url;
    final String response;

    LoadErrorInfo(String name, int statusCode, String url, String response) {
        this.name = name;
        this.statusCode = statusCode;
        this.url = url == null ? "NA" : url;
        this.response = response == null ? "NA" : response;
    }

    @Override
    public String toString() {
        return "name = " + name + ", statusCode = "+ statusCode + ", url = " + url
                + ", response = " + response;
    }
}
