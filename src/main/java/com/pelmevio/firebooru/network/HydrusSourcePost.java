/*
 * Loads posts from a Hydrus server in two phases. The first request runs the base class search,
 * and its response yields only the matching file ids, which are kept in file_ids. Later requests
 * fetch metadata for up to 100 of those ids at a time, starting at the number of items already
 * loaded. endParsing switches between the phases, and reset clears the ids so the search phase
 * runs again.
 */
package com.pelmevio.firebooru.network;

import com.pelmevio.firebooru.danbooru.BooruProvider;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class HydrusSourcePost extends SourcePost {
    private List<Integer> file_ids = new ArrayList<>(0);
    private static final int pageSize = 100;

    @Override
    public void reset() {
        super.reset();
        file_ids.clear();
    }

    public HydrusSourcePost(BooruProvider provider, int page, SourceQuery query) {
        super(provider, page, query);
    }

    @Override
    protected String generateURLForCurrentPage() {
        // Until the file id list is known, the regular search URL is used
        if (file_ids.isEmpty()) return super.generateURLForCurrentPage();
        BooruProvider provider = getProvider();
        int size = file_ids.size();
        String key = provider.getServerDescription().getApiKey();
        String baseURL = provider.getServerDescription().getUrl();
        JsonArray array = new JsonArray(pageSize);
        // With 250 ids and 200 items loaded, the loop adds ids 200 to 249 and breaks at 250.
        int startIdx = getItemCount();
        for (int i = 0; i < pageSize; i++) {
            int nIdx = startIdx + i;
            if (nIdx >= size) break;
            array.add(file_ids.get(nIdx));
        }
        return String.format(
                "%s/get_files/file_metadata?detailed_url_information=true&Hydrus-Client-API-Access-Key=%s&file_ids=%s",
                baseURL,
                key,
                provider.encodeToUTF8(array.toString()));
    }

    @Override
    protected void endParsing(Parser parser) {
        ParserHydrusJSON parserHydrusJSON = (ParserHydrusJSON) parser;
        if (file_ids.isEmpty()) {
            // First response carries only the matching file ids; metadata is fetched next
            file_ids.addAll(parserHydrusJSON.getFile_ids());
            if (file_ids.isEmpty()) {
                // No ids matched, so the base class finishes as it would for an empty result.
                super.endParsing(parser);
            } else {
                loadAnotherPage();
            }
        } else {
            int startIdx = getItemCount();
            super.endParsing(parser);
            // Drop ids the parser rejected so indices stay aligned with loaded items
            for (Integer idx : parserHydrusJSON.getDeleteIndexIds()) {
                // Parser indices count from the start of this batch, so startIdx is added to reach
                // the position in the full id list.
                int aIdx = idx.intValue() + startIdx;
                file_ids.remove(aIdx);
            }
            // Every remaining id now has a loaded item, so no further page is requested.
            if (file_ids.size() == getItemCount()) isLastPage = true;
        }
    }
}
