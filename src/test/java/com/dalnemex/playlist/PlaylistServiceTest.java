/*
 * Runs PlaylistService.loadBuiltIn against playlist bodies and HTTP statuses set per path in
 * AppDriver's shared maps. The after-each hook empties both maps, so every test starts with no
 * overrides.
 */
package com.dalnemex.playlist;

import com.dalnemex.AppDriver;
import com.dalnemex.model.Channel;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The two built-in directories point at 127.0.0.1:8765 (see pom.xml), where AppDriver serves. */
class PlaylistServiceTest {
    @BeforeAll
    static void serve() throws Exception {
        AppDriver.serve();
    }

    @AfterEach
    void forget() {
        AppDriver.bodies.clear();
        AppDriver.statuses.clear();
    }

    @Test
    void mergesBothSourcesKeepingTheFirstEntryOfASharedUrlAndRenumbers() throws Exception {
        AppDriver.bodies.put("/free-tv.m3u8", "#EXTINF:-1,A\nhttp://x/a\n#EXTINF:-1,B\nhttp://x/b\n");
        AppDriver.bodies.put("/iptv-org.m3u", "#EXTINF:-1,B again\nhttp://x/b \n#EXTINF:-1,C\nhttp://x/c\n");
        List<Channel> channels = new PlaylistService().loadBuiltIn();
        assertEquals(List.of("1 A", "2 B", "3 C"), channels.stream().map(c -> c.number() + " " + c.name()).toList());
    }

    @Test
    void oneFailingSourceLeavesTheOtherAndAllFailingThrowsWithEachCause() throws Exception {
        AppDriver.statuses.put("/free-tv.m3u8", 500);
        AppDriver.bodies.put("/iptv-org.m3u", "#EXTINF:-1,C\nhttp://x/c\n");
        assertEquals(List.of("C"), new PlaylistService().loadBuiltIn().stream().map(Channel::name).toList());

        // A 304 counts as a failure too. Once both sources fail, loadBuiltIn throws an
        // IllegalStateException with one suppressed exception per source, in source order. Each
        // exception's HTTP message sits two causes deep.
        AppDriver.statuses.put("/iptv-org.m3u", 304);
        IllegalStateException failure = assertThrows(IllegalStateException.class, () -> new PlaylistService().loadBuiltIn());
        assertEquals(List.of("Playlist server returned HTTP 500", "Playlist server returned HTTP 304"),
                List.of(failure.getSuppressed()).stream().map(t -> t.getCause().getCause().getMessage()).toList());
    }
}
