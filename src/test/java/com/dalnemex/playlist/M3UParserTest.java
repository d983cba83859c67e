/*
 * Feeds a hand-written playlist to M3UParser and compares the full Channel records it returns.
 */
package com.dalnemex.playlist;

import com.dalnemex.model.Channel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class M3UParserTest {
    @Test
    void readsAttributesNamesAndUrlsAndSkipsTheRest() throws Exception {
        // The name is the trimmed text after the last comma, so "Alpha, The Channel " gives "The
        // Channel", even though the attribute values hold commas too. Blank lines and #EXTVLCOPT
        // lines are skipped, and URLs are trimmed. A bare URL becomes "Channel 2". A blank name
        // becomes "Untitled channel" and a blank group becomes "Other". The final #EXTINF has no
        // URL, so it adds no channel.
        String playlist = String.join("\n",
                "#EXTM3U",
                "#EXTINF:-1 tvg-id=\"a.1\" tvg-logo=\"http://x/a.png\" group-title=\"News, World\",Alpha, The Channel ",
                "",
                "#EXTVLCOPT:http-user-agent=x",
                "  http://x/a.m3u8  ",
                "http://x/bare.ts",
                "#EXTINF:-1 group-title=\" \",   ",
                "http://x/blank.ts",
                "#EXTINF:-1 tvg-id=\"c\",Gamma");
        List<Channel> channels = new M3UParser().parse(new ByteArrayInputStream(playlist.getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of(
                new Channel(1, "The Channel", "http://x/a.m3u8", "http://x/a.png", "News, World", "a.1"),
                new Channel(2, "Channel 2", "http://x/bare.ts", "", "Other", ""),
                new Channel(3, "Untitled channel", "http://x/blank.ts", "", "Other", "")), channels);
    }
}
