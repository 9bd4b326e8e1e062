package com.pelmevio.firebooru.danbooru;

/** Where a server is and the key it takes. */
public class ServerDescription {
    private String url;
    private String apiKey;

    public ServerDescription(String url, String apiKey) {
        this.url = url;
        this.apiKey = apiKey;
    }

    public String getUrl() {
        return url;
    }

    public String getApiKey() {
        return apiKey;
    }
}
