/*
 * Builds the Hydrus Client API search URL for a query and hands out a JSON parser bound to the
 * same server description. The tags travel as a URL-encoded JSON array, and the access key is a
 * query parameter.
 */
package com.pelmevio.firebooru.danbooru;

import com.pelmevio.firebooru.network.Parser;
import com.pelmevio.firebooru.network.ParserHydrusJSON;
import com.pelmevio.firebooru.network.SourceQuery;
import com.google.gson.JsonArray;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** One configured Hydrus server: builds its search URL and gives the parser for its answers. */
public class BooruProvider {
    private ServerDescription serverDescription;

    public BooruProvider(ServerDescription serverDescription) {
        this.serverDescription = serverDescription;
    }

    public ServerDescription getServerDescription() {
        return serverDescription;
    }

    public String encodeToUTF8(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * For example, the tags blue and sky become ["blue","sky"], which is sent as
     * %5B%22blue%22%2C%22sky%22%5D; an empty query sends %5B%5D.
     */
    public String generateSearchURL(SourceQuery query) {
        JsonArray tags = new JsonArray();
        for (String tag : query.getTags()) tags.add(tag);
        return String.format("%s/get_files/search_files?tags=%s&Hydrus-Client-API-Access-Key=%s",
                serverDescription.getUrl(), encodeToUTF8(tags.toString()), serverDescription.getApiKey());
    }

    /**
     * It returns a new parser on every call, because a parser keeps adding file ids and posts with
     * each parse.
     */
    public Parser getParser() {
        return new ParserHydrusJSON(serverDescription);
    }
}
