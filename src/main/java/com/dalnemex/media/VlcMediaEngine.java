/*
 * Plays network streams through an embedded VLC player drawn into a JavaFX ImageView and reports
 * progress as a JavaFX state property. The constructor does all native setup: it checks the
 * video-surface adapter, locates libvlc, exports the JDK's CA certificates for VLC's TLS and wires
 * player events to state. Any failure there leaves the player null, so available() turns false,
 * unavailableReason() holds the message, controls do nothing and play() reports FAILED. Every
 * state change is posted through Platform.runLater, so the property only changes on the FX thread.
 * close() releases the player, then the factory, then removes the exported certificate bundle.
 */
package com.dalnemex.media;

import com.dalnemex.model.BufferProfile;
import com.dalnemex.model.PlayerState;
import com.sun.jna.NativeLibrary;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.image.ImageView;

import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil;
import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery;
import uk.co.caprica.vlcj.javafx.videosurface.ImageViewVideoSurface;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback;

public final class VlcMediaEngine implements MediaEngine {
    private final ObjectProperty<PlayerState> state = new SimpleObjectProperty<>(PlayerState.IDLE);
    private final VlcOptionsBuilder options = new VlcOptionsBuilder();
    private MediaPlayerFactory factory;
    private EmbeddedMediaPlayer player;
    private Path trustDirectory;
    /**
     * Written from VLC event callbacks and from play(), hence volatile; once PLAYING has been seen
     * for the current stream, it keeps later buffering events from setting BUFFERING.
     */
    private volatile boolean hasStarted;
    /**
     * Stays empty unless the constructor fails; then it holds the failure's message, or its
     * toString() when the message is null.
     */
    private String reason = "";

    public VlcMediaEngine() {
        try {
            verifyVideoSurfaceAdapter();
            // vlcj's standard discovery runs first; only if it fails is the default Windows
            // install folder checked for libvlc.dll and added to JNA's search path.
            boolean found = new NativeDiscovery().discover();
            Path standard = Path.of("C:\\Program Files\\VideoLAN\\VLC");
            if (!found && Files.exists(standard.resolve("libvlc.dll"))) {
                NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), standard.toString());
                found = true;
            }
            if (!found) throw new IllegalStateException("64-bit VLC 3.x was not found. Install VLC in Program Files/VideoLAN/VLC.");
            // With system trust disabled, VLC checks HTTPS streams against the directory of
            // exported JDK certificates added below.
            List<String> factoryOptions = new ArrayList<>(List.of(
                    "--quiet", "--no-video-title-show",
                    "--no-gnutls-system-trust",
                    "--http-user-agent=Aether TV/2.7"));
            trustDirectory = exportJavaTrustStore();
            factoryOptions.add("--gnutls-dir-trust=" + trustDirectory);
            factory = new MediaPlayerFactory(factoryOptions.toArray(String[]::new));
            player = factory.mediaPlayers().newEmbeddedMediaPlayer();
            // Maps player events onto PlayerState; each change goes through set(), so it reaches
            // the property in the order the events arrive.
            player.events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
                @Override public void playing(MediaPlayer mediaPlayer) {
                    hasStarted = true;
                    set(PlayerState.PLAYING);
                }

                @Override public void paused(MediaPlayer mediaPlayer) { set(PlayerState.PAUSED); }
                @Override public void buffering(MediaPlayer mediaPlayer, float percentage) {
                    // Buffering is only reported until playback has started.
                    if (!hasStarted) set(PlayerState.BUFFERING);
                }

                @Override public void error(MediaPlayer mediaPlayer) { hasStarted = false; set(PlayerState.FAILED); }
                @Override public void stopped(MediaPlayer mediaPlayer) { hasStarted = false; set(PlayerState.STOPPED); }
            });
        } catch (Throwable failure) {
            // Catching Throwable also covers native linkage errors; the player stays null, and
            // that is what available() and the control methods test.
            reason = failure.getMessage() == null ? failure.toString() : failure.getMessage();
        }
    }

    /**
     * Uses reflection to detect a vlcj core whose BufferFormatCallback has a four-argument
     * newFormatSize. When it does, some nested callback class of ImageViewVideoSurface must
     * declare that method too, or construction fails with the incompatibility message. A core
     * without the method needs no check.
     */
    private void verifyVideoSurfaceAdapter() {
        boolean coreRequiresResizeCallback = Arrays.stream(BufferFormatCallback.class.getMethods())
                .anyMatch(method -> method.getName().equals("newFormatSize")
                        && method.getParameterCount() == 4);
        if (!coreRequiresResizeCallback) return;

        boolean adapterImplementsResizeCallback = Arrays.stream(ImageViewVideoSurface.class.getDeclaredClasses())
                .filter(BufferFormatCallback.class::isAssignableFrom)
                .flatMap(type -> Arrays.stream(type.getDeclaredMethods()))
                .anyMatch(method -> method.getName().equals("newFormatSize")
                        && method.getParameterCount() == 4);
        if (!adapterImplementsResizeCallback) {
            throw new IllegalStateException("The packaged VLCJ JavaFX video adapter is incompatible; video frames cannot be rendered.");
        }
    }

    /**
     * Copies each X.509 certificate from the running JDK's cacerts keystore into a PEM bundle in a
     * new temp directory and returns that directory for VLC's trust option. Other certificate
     * types are skipped, and if none remain, engine setup fails.
     */
    private Path exportJavaTrustStore() throws Exception {
        Path directory = Files.createTempDirectory("aether-tv-trust-");
        Path bundle = directory.resolve("ca-bundle.pem");
        Path cacerts = Path.of(System.getProperty("java.home"),
                "lib", "security", "cacerts");
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream input = Files.newInputStream(cacerts)) {
            keyStore.load(input, "changeit".toCharArray());
        }

        Base64.Encoder encoder = Base64.getMimeEncoder(64, new byte[]{'\n'});
        StringBuilder pem = new StringBuilder(260_000);
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            Certificate certificate = keyStore.getCertificate(aliases.nextElement());
            if (!(certificate instanceof X509Certificate)) continue;
            pem.append("-----BEGIN CERTIFICATE-----\n")
                    .append(encoder.encodeToString(certificate.getEncoded()))
                    .append('\n')
                    .append("-----END CERTIFICATE-----\n");
        }
        if (pem.isEmpty()) throw new IllegalStateException("The Java certificate store is empty");
        Files.writeString(bundle, pem, StandardCharsets.US_ASCII);
        // deleteOnExit runs in reverse registration order, so the directory is registered first and
        // the file goes before it.
        directory.toFile().deleteOnExit();
        bundle.toFile().deleteOnExit();
        return directory;
    }

    /**
     * Defers the write to the FX application thread, since callers include VLC callbacks as well
     * as play().
     */
    private void set(PlayerState next) { Platform.runLater(() -> state.set(next)); }
    @Override public void attach(ImageView view) { if (player != null) player.videoSurface().set(new ImageViewVideoSurface(view)); }
    @Override public void play(String url, BufferProfile profile) {
        if (player == null) { set(PlayerState.FAILED); return; }
        // Cleared so the new stream's buffering is reported again; CONNECTING is queued before VLC
        // receives the media.
        hasStarted = false;
        set(PlayerState.CONNECTING);
        player.media().play(url, options.forNetwork(profile));
    }
    @Override public void pause() { if (player != null) player.controls().pause(); }
    @Override public void resume() { if (player != null) player.controls().play(); }
    @Override public void stop() { if (player != null) player.controls().stop(); }
    @Override public void setVolume(int volume) { if (player != null) player.audio().setVolume(volume); }
    @Override public void setMuted(boolean muted) { if (player != null) player.audio().setMute(muted); }
    /**
     * Converts milliseconds to microseconds: 250 ms becomes 250000.
     */
    @Override public void setAudioDelay(long milliseconds) { if (player != null) player.audio().setDelay(milliseconds * 1000L); }
    @Override public ReadOnlyObjectProperty<PlayerState> stateProperty() { return state; }
    @Override public boolean available() { return player != null; }
    @Override public String unavailableReason() { return reason; }
    /**
     * Releases the player before the factory that created it, then deletes the bundle before its
     * directory, because a non-empty directory cannot be deleted. Deletion errors are ignored, and
     * the deleteOnExit registrations remain.
     */
    @Override public void close() {
        if (player != null) player.release();
        if (factory != null) factory.release();
        if (trustDirectory != null) {
            try { Files.deleteIfExists(trustDirectory.resolve("ca-bundle.pem")); } catch (Exception ignored) {}
            try { Files.deleteIfExists(trustDirectory); } catch (Exception ignored) {}
        }
    }
}
