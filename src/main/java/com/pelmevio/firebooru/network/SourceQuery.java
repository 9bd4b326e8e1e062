package com.pelmevio.firebooru.network;

import java.util.ArrayList;
import java.util.List;

/** The tags searched for: the user's query text split on spaces. */
public class SourceQuery {
    private List<String> tags = new ArrayList<>();

    public SourceQuery(String text) {
        for (String tag : text.trim().split(" +"))
            if (!tag.isEmpty()) tags.add(tag);
    }

    public List<String> getTags() {
        return tags;
    }
}
