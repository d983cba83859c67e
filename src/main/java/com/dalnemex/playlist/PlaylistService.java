/*
 * Downloads the built-in M3U playlists over HTTP, parses each one with M3UParser and merges them
 * into a single channel list. SOURCE_CATALOG fixes the sources, and system properties can replace
 * their URIs; the derived constants list or count catalog entries by kind. loadBuiltIn() fetches
 * all PLAYLIST sources at once but combines the results in catalog order, so deduplication and
 * numbering do not depend on which download finishes first.
 */
package com.dalnemex.playlist;

import com.dalnemex.model.Channel;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class PlaylistService {
    /**
     * A set system property replaces the default URL; a malformed value makes URI.create throw
     * during class initialization.
     */
    public static final URI FREE_TV_SOURCE =
            URI.create(System.getProperty("dalnemex.source.freetv", "https://raw.githubusercontent.com/Free-TV/IPTV/master/playlist.m3u8"));
    public static final URI IPTV_ORG_SOURCE =
            URI.create(System.getProperty("dalnemex.source.iptvorg", "https://iptv-org.github.io/iptv/index.m3u"));

    public enum SourceKind {
        PLAYLIST("PLAYLIST"),
        DIRECT_STREAM("DIRECT HLS"),
        REFERENCE("COLLECTION REFERENCE");

        private final String label;

        SourceKind(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    public record SourceDefinition(String name, URI uri, SourceKind kind, String category) {}

    // PLAYLIST sources are fetched and parsed by loadBuiltIn().
    public static final List<SourceDefinition> SOURCE_CATALOG = List.of(
            new SourceDefinition("Free-TV Master", FREE_TV_SOURCE,
                    SourceKind.PLAYLIST, "Public IPTV"),
            new SourceDefinition("IPTV-org Global", IPTV_ORG_SOURCE,
                    SourceKind.PLAYLIST, "Public IPTV"));

    public static final List<URI> BUILT_IN_SOURCES = SOURCE_CATALOG.stream()
            .filter(source -> source.kind() == SourceKind.PLAYLIST)
            .map(SourceDefinition::uri)
            .toList();

    /**
     * Counts PLAYLIST and DIRECT_STREAM entries; the current catalog has two PLAYLIST entries,
     * giving 2 here and 0 references.
     */
    public static final long LIVE_SOURCE_COUNT = SOURCE_CATALOG.stream()
            .filter(source -> source.kind() != SourceKind.REFERENCE)
            .count();

    public static final long REFERENCE_SOURCE_COUNT = SOURCE_CATALOG.stream()
            .filter(source -> source.kind() == SourceKind.REFERENCE)
            .count();

    private final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(12)).build();
    private final M3UParser parser = new M3UParser();

    /// Downloads every built-in playlist in parallel and returns one
    /// 1..N numbered channel list. The first source wins for every distinct
    /// stream URL.
    public List<Channel> loadBuiltIn() throws Exception {
        Map<String, Channel> unique = new LinkedHashMap<>();
        List<Exception> failures = new ArrayList<>();
        List<SourceDefinition> playlistSources = SOURCE_CATALOG.stream()
                .filter(source -> source.kind() == SourceKind.PLAYLIST)
                .toList();
        // Each download gets its own virtual thread; closing the executor at the end of the try
        // waits for any unfinished task.
        try (ExecutorService downloads = Executors.newVirtualThreadPerTaskExecutor()) {
            List<Future<List<Channel>>> results = playlistSources.stream()
                    .map(source -> downloads.submit(() -> load(source.uri())))
                    .toList();
            // Results are read in catalog order, so when a later source repeats a stream URL the
            // earlier source's channel is kept; a source that fails to download or parse is only
            // recorded.
            for (int index = 0; index < results.size(); index++) {
                SourceDefinition source = playlistSources.get(index);
                try {
                    for (Channel channel : results.get(index).get()) {
                        unique.putIfAbsent(channel.streamUrl().strip(), channel);
                    }
                } catch (Exception failure) {
                    failures.add(new IllegalStateException("Could not load " + source.name(), failure));
                }
            }
        }
        // Failures surface only when nothing loaded, attached as suppressed exceptions; if one
        // source yields channels, the other's failure is dropped.
        if (unique.isEmpty()) {
            IllegalStateException unavailable =
                    new IllegalStateException("All built-in IPTV sources are unavailable");
            failures.forEach(unavailable::addSuppressed);
            throw unavailable;
        }
        // Each parser numbered its own playlist from 1, so the merged list is renumbered;
        // List.copyOf makes the result unmodifiable.
        List<Channel> merged = new ArrayList<>(unique.size());
        int number = 1;
        for (Channel channel : unique.values()) {
            merged.add(new Channel(number++, channel.name(), channel.streamUrl(),
                    channel.logoUrl(), channel.category(), channel.tvgId()));
        }
        return List.copyOf(merged);
    }

    /**
     * Sends one GET with a 25-second request timeout on top of the client's 12-second connect
     * timeout, following normal redirects; parsing reads straight from the response stream.
     */
    private List<Channel> load(URI source) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(source)
                .timeout(Duration.ofSeconds(25)).header("User-Agent", "Aether-TV/2.7")
                .GET().build();
        HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            // Any status outside 200..299 fails the source, e.g. 404 or 304; the body is closed too.
            if (response.statusCode() / 100 != 2) throw new IllegalStateException("Playlist server returned HTTP " + response.statusCode());
            return parser.parse(body);
        }
    }
}
