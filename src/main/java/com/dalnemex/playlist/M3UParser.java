/*
 * Turns M3U playlist text into numbered channels. An #EXTINF line is held until the next
 * non-blank, non-comment line, which becomes the stream URL of a channel built from the held
 * metadata.
 */
package com.dalnemex.playlist;

import com.dalnemex.model.Channel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class M3UParser {
    /**
     * Matches key="value" pairs whose keys are word characters or hyphens, such as tvg-logo="…".
     */
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    public List<Channel> parse(InputStream in) throws IOException {
        List<Channel> out = new ArrayList<>();
        String info = null; int n = 1;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String raw;
            while ((raw = br.readLine()) != null) {
                String line = raw.trim();
                if (line.startsWith("#EXTINF:")) info = line;
                else if (!line.isBlank() && !line.startsWith("#")) {
                    Map<String,String> a = attrs(info);
                    // The name is the text after the last comma, e.g. '#EXTINF:-1
                    // group-title="News",City TV' gives 'City TV'; a URL with no preceding #EXTINF
                    // is named "Channel n".
                    String name = info == null ? "Channel " + n : info.substring(info.lastIndexOf(',') + 1).trim();
                    out.add(new Channel(n++, name, line, a.get("tvg-logo"), a.get("group-title"), a.get("tvg-id")));
                    // Cleared so the metadata applies to one URL only.
                    info = null;
                }
            }
        }
        return out;
    }

    private Map<String,String> attrs(String info) {
        Map<String,String> m = new HashMap<>();
        if (info == null) return m;
        Matcher x = ATTR.matcher(info);
        while (x.find()) m.put(x.group(1), x.group(2));
        return m;
    }
}
