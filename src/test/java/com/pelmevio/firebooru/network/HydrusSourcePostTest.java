/*
 * Checks that HydrusSourcePost pages through a local server's search results, loading metadata in
 * slices of 100, dropping entries it rejects, and ending with no posts when a search fails. Each
 * test fills a temporary folder, starts the server on it, and builds a source through search.
 * Every loadAnotherPage call is followed by a wait on the listener's change counter. tearDown
 * stops the server after each test.
 */
package com.pelmevio.firebooru.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmevio.firebooru.activity.Launcher;
import com.pelmevio.firebooru.danbooru.BooruProvider;
import com.pelmevio.firebooru.danbooru.ServerDescription;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.IntStream;

import stubs.HydrusStub;

@RunWith(RobolectricTestRunner.class)
public class HydrusSourcePostTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HydrusStub stub;
    /**
     * Raised by the listener that search sets, so load can wait until the source reports at least
     * one change after its request.
     */
    private int changes;

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Serves count files named blue_NNN.png, or .txt at the positions given. */
    private void serve(int count, int... texts) throws Exception {
        for (int i = 0; i < count; i++) {
            int n = i;
            // For example, serve(3, 1) creates blue_000.png, blue_001.txt and blue_002.png; the
            // server numbers the sorted files from 1, so id 2 is the text file.
            folder.newFile(String.format("blue_%03d.%s", i, IntStream.of(texts).anyMatch(t -> t == n) ? "txt" : "png"));
        }
        // The files must exist before this line because the server indexes the folder once, when
        // it is built; port 0 takes a free port, which search reads back through getPort.
        stub = new HydrusStub(0, "key", folder.getRoot());
    }

    private HydrusSourcePost search(String key, String query) throws Exception {
        ServerDescription server = new ServerDescription("http://localhost:" + stub.getPort(), key);
        HydrusSourcePost source = new HydrusSourcePost(new BooruProvider(server), 0, new SourceQuery(query));
        source.setListener(() -> changes++);
        load(source);
        return source;
    }

    private void load(SourcePost source) throws Exception {
        int before = changes;
        source.loadAnotherPage();
        Launcher.idleUntil(() -> changes > before);
    }

    @Test
    public void loadsMetadataInSlicesOf100UntilTheLastPage() throws Exception {
        serve(150);
        HydrusSourcePost source = search("key", "blue");
        assertEquals(100, source.getItemCount());
        assertFalse(source.isLastPage);
        load(source);
        assertEquals(150, source.getItemCount());
        assertTrue(source.isLastPage);
    }

    @Test
    public void rejectedEntriesKeepIdsAlignedWithPosts() throws Exception {
        // Ids 99 and 100 are text files at the end of the first slice.
        serve(105, 98, 99);
        HydrusSourcePost source = search("key", "blue");
        // The first slice holds ids 1 to 100, and the two text files are dropped, leaving 98
        // posts.
        assertEquals(98, source.getItemCount());
        load(source);
        assertEquals(103, source.getItemCount());
        // The second slice adds ids 101 to 105, giving 103 posts; position 98 holds id 101, so the
        // dropped ids did not shift later posts onto the wrong ids.
        assertEquals(101, source.getPost(98).getId());
        assertTrue(source.isLastPage);
    }

    @Test
    public void noMatchOrWrongKeyEndsWithNoPosts() throws Exception {
        serve(1);
        // Both searches run against the same one-file server: "red" matches no word of blue_000,
        // and "wrong" fails the key check.
        for (HydrusSourcePost source : new HydrusSourcePost[]{search("key", "red"), search("wrong", "blue")}) {
            assertEquals(0, source.getItemCount());
            assertTrue(source.isLastPage);
        }
    }
}
