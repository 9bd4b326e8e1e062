package com.pelmevio.firebooru.network;

import com.pelmevio.firebooru.danbooru.DanbooruPost;
import com.pelmevio.firebooru.danbooru.DanbooruPostImage;
import com.pelmevio.firebooru.danbooru.ServerDescription;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Hydrus Client API answer: the file ids of a search, or the metadata of a slice of ids,
 * one post per entry the viewer can show.
 */
public class ParserHydrusJSON implements Parser {
    private ServerDescription server;
    private List<Integer> file_ids = new ArrayList<>();
    private List<Integer> deleteIndexIds = new ArrayList<>();
    private List<DanbooruPost> posts = new ArrayList<>();

    public ParserHydrusJSON(ServerDescription server) {
        this.server = server;
    }

    @Override
    public void parse(String body) {
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        if (root.has("file_ids"))
            for (JsonElement id : root.getAsJsonArray("file_ids")) file_ids.add(id.getAsInt());
        if (!root.has("metadata")) return;
        for (JsonElement element : root.getAsJsonArray("metadata")) {
            JsonObject item = element.getAsJsonObject();
            // A rejected entry's position counts only the posts kept before it, so the ids can
            // be removed one by one in order.
            if (!item.has("mime") || !item.get("mime").getAsString().startsWith("image/")) {
                deleteIndexIds.add(posts.size());
                continue;
            }
            String query = String.format("?file_id=%d&Hydrus-Client-API-Access-Key=%s",
                    item.get("file_id").getAsInt(), server.getApiKey());
            DanbooruPostImage image = new DanbooruPostImage(server.getUrl() + "/get_files/file" + query,
                    item.get("ext").getAsString(), size(item, "width"), size(item, "height"));
            posts.add(new DanbooruPost(item.get("file_id").getAsInt(), item.get("hash").getAsString(),
                    server.getUrl() + "/get_files/thumbnail" + query, image));
        }
    }

    private static int size(JsonObject item, String name) {
        JsonElement value = item.get(name);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    @Override
    public List<DanbooruPost> getPosts() {
        return posts;
    }

    public List<Integer> getFile_ids() {
        return file_ids;
    }

    public List<Integer> getDeleteIndexIds() {
        return deleteIndexIds;
    }
}
