package com.pelmevio.firebooru.network;

import com.pelmevio.firebooru.danbooru.DanbooruPost;

import java.util.List;

/** Turns a server's answer into posts. */
public interface Parser {
    void parse(String body);

    List<DanbooruPost> getPosts();
}
