/*
 * Runs a borderless JavaFX desktop player for live channel playlists. start shows a splash while
 * the media engine is constructed on a virtual thread, then finishStartup builds one layered
 * StackPane (video, home library, overlays, player controls) and begins loading the built-in
 * directories. Channel data flows from PlaylistService or a chosen M3U file into the full list,
 * through filter() into the filtered view and the sorted snapshot, and from there to the box-art
 * grid, the guide and automatic failover. Playback starts in beginPlayback and goes through
 * ChannelSwitchService; the engine's state property then drives the buffering HUD, the failure
 * card and failover, backed by a watchdog timer. Background loads hand their results back through
 * Platform.runLater, so fields and nodes are changed on the JavaFX thread, and favourites,
 * history, volume and several toggles persist in a Preferences node.
 */
package com.dalnemex;

import com.dalnemex.media.MediaEngine;
import com.dalnemex.media.VlcMediaEngine;
import com.dalnemex.model.BufferProfile;
import com.dalnemex.model.Channel;
import com.dalnemex.model.PlayerState;
import com.dalnemex.playlist.M3UParser;
import com.dalnemex.playlist.PlaylistService;
import com.dalnemex.service.ChannelSwitchService;
import com.dalnemex.ui.BorderlessWindow;
import com.dalnemex.ui.ChannelBoxArtGrid;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Single Application subclass that owns every node, timer and piece of playback state. JavaFX
 * calls start on its application thread at launch and calls stop when the application exits.
 */
public final class App extends Application {
    /**
     * Shown in the window title, the splash, the brand lockup, the about panel and the diagnostic
     * report.
     */
    private static final String VERSION = "2.7";
    private static final String COMPANY = "Brightline Labs";
    private static final String COPYRIGHT = "© 2026 Brightline Labs. All rights reserved.";
    /**
     * Classpath resource read by brandImage for the window icon and every logo; if it is missing,
     * requireNonNull throws while the splash is being built.
     */
    private static final String BRAND_ASSET = "/icons/aether-tv-brand-2.7.png";

    /**
     * Hero carousel content in display order. showSlide wraps its index over these five entries,
     * and the hero action button passes the current entry's target to selectCategory.
     */
    private static final List<EditorialSlide> EDITORIAL_SLIDES = List.of(
            new EditorialSlide("THE GLOBAL DIRECTORY",
                    "Television without\nthe borders.",
                    "Explore thousands of public stations in a fast, private, beautifully organized live library.",
                    "EXPLORE LIVE TV", "All", "slide-mint", "WORLDWIDE • ALWAYS ON"),
            new EditorialSlide("THE NEWSROOM",
                    "The world moves.\nStay with it.",
                    "Move directly into rolling coverage and independent news channels from across the globe.",
                    "OPEN THE NEWSROOM", "News", "slide-blue", "BREAKING • GLOBAL"),
            new EditorialSlide("MATCHDAY LIVE",
                    "Every match has\na front-row seat.",
                    "Find sports networks, event coverage and live competition without leaving your library.",
                    "BROWSE LIVE SPORTS", "Sports", "slide-violet", "LIVE EVENTS • SPORTS"),
            new EditorialSlide("THE FILM ROOM",
                    "Settle in for\nsomething great.",
                    "Discover movie channels, classic cinema and entertainment streams in one cinematic shelf.",
                    "ENTER THE FILM ROOM", "Movies", "slide-rose", "MOVIES • ENTERTAINMENT"),
            new EditorialSlide("YOUR COLLECTION",
                    "The channels you love.\nOne click away.",
                    "Build a personal favourites shelf and return to recent channels instantly.",
                    "VIEW FAVOURITES", "Favourites", "slide-gold", "PERSONAL • PRIVATE"));

    /**
     * Null until the background constructor finishes, so beginPlayback, updateHealth and
     * diagnosticReport test for null before using it.
     */
    private MediaEngine engine;
    /**
     * Created from engine in finishStartup. beginPlayback, the buffer-profile listener and
     * togglePlayback all start streams through its play method, and cancel is used when playback
     * is stopped or the app exits.
     */
    private ChannelSwitchService switcher;
    private final PlaylistService playlists = new PlaylistService();
    /**
     * Each submitted task gets its own virtual thread. It runs the engine constructor, built-in
     * directory loads and local playlist parsing, and stop() ends it with shutdownNow.
     */
    private final ExecutorService io = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Complete channel list from the last successful load. setAll replaces it as a whole, and the
     * FilteredList below tracks it at once. Number entry, continue lookup and the failover
     * fallback search it directly, ignoring category and search.
     */
    private final ObservableList<Channel> all = FXCollections.observableArrayList();
    /**
     * The filtered view follows the full list. The guide reads from this view.
     */
    private final FilteredList<Channel> filtered = new FilteredList<>(all);
    /**
     * The filtered channels in the grid's order, as filter last set them. Failover reads from it.
     */
    private List<Channel> sorted = List.of();

    private Stage stage;
    /**
     * Holds the splash scene first; finishStartup replaces it with the main scene, while
     * showStartupFailure swaps only the splash scene's root.
     */
    private Scene scene;
    /**
     * Layer stack for the whole main window. The order of its children sets the default z-order,
     * and each overlay is raised with toFront when it is shown.
     */
    private StackPane root;
    /**
     * Each modal panel starts hidden and is shown by a show method that first calls closeOverlays,
     * so those methods leave at most one visible. shown() treats the first visible one as the
     * region that may receive routed clicks.
     */
    private StackPane guideOverlay, shortcutOverlay, sourcesOverlay, healthOverlay, aboutOverlay, sidebarHost, heroPanel;
    private BorderPane home;
    private ImageView video;
    private VBox sidebar, controls, osd, playbackStatus;
    /**
     * titleBar is passed to BorderlessWindow.install together with the stage and root.
     */
    private HBox titleBar, bufferingHud;
    private ChannelBoxArtGrid channelGrid;
    private ListView<Channel> guideList;
    private ListView<PlaylistService.SourceDefinition> sourceList;
    private TextField search;
    private Label sourceStatus, sectionTitle, sectionMeta, channelTitle, channelMeta, stateLabel, clock, dateLabel,
            playbackMessage, bufferingMessage, channelCountMetric, categoryMetric, networkMetric,
            slideEyebrow, slideTitle, slideCopy, slideCounter, slideDescriptor,
            healthEngine, healthPlayback, healthSources, healthChannels, healthBuffer, healthSync;
    private Slider volume;
    private ComboBox<BufferProfile> profile;
    private MenuButton sleepButton, sortButton;
    private Button favouriteButton, homeNav, channelsNav, guideNav, sidebarToggle, playbackRetry, playbackNext,
            continueButton, lastChannelButton, muteButton, pinButton, playlistButton, refreshButton,
            slideAction, slidePlayPause;
    private Label numberHud;
    private HBox slideDots;
    private ProgressBar slideProgress;
    private ProgressIndicator playbackSpinner;
    /**
     * hideTimer, numberTimer, playbackWatchdog, sleepTimer and osdTimer are stopped before a new
     * one is assigned, so only the newest instance fires. failoverTimer is guarded by
     * failoverScheduled instead.
     */
    private PauseTransition hideTimer, numberTimer, playbackWatchdog, failoverTimer, sleepTimer, osdTimer;
    private Timeline slideshowTimer, slideProgressTimer;
    /**
     * current is the channel most recently passed to beginPlayback; previous is the last channel
     * with a different stream URL, used by the last-channel button and the L key.
     */
    private Channel current, previous;
    /**
     * category is a sidebar label or one of the special values All, Favourites and Recently
     * Watched. resumeUrl is the stream URL of the last started channel, persisted as lastChannel.
     * sortMode is one of DEFAULT, NAME, CATEGORY or NUMBER, and lastSync is the text shown in the
     * health panel and diagnostics.
     */
    private String category = "All", resumeUrl = "", sortMode = "DEFAULT", lastSync = "Not synced yet";
    /**
     * playing means a channel was started and not stopped from the UI. It stays true through
     * buffering, pause and stream failure, and showControls, showHome and the STOPPED handler all
     * test it. failoverScheduled is true from scheduling until the failover timer fires or
     * cancelFailover runs.
     */
    private boolean playing, muted, theater, sidebarCollapsed, failoverScheduled, alwaysOnTop, slideshowPaused;
    /**
     * failoverAttempts counts automatic channel switches since the last user-started playback; at
     * 3, scheduleFailover shows the failure card instead of switching again.
     */
    private int failoverAttempts, sleepMinutes, slideIndex;

    /**
     * Stream URLs, not Channel objects, so membership is checked by URL against whichever channel
     * objects the latest load produced.
     */
    private final Set<String> favourites = new HashSet<>();
    /**
     * Stream URLs, most recent first, with no duplicates and at most 40 entries. beginPlayback
     * maintains it, and filter() uses each URL's position to order the Recently Watched view.
     */
    private final Deque<String> recent = new ArrayDeque<>();

    /**
     * Digits typed so far for TV-style channel numbers. acceptChannelDigit appends to it, and its
     * timer parses and clears it.
     */
    private final StringBuilder numberEntry = new StringBuilder();
    /**
     * Per-user node for this package. The keys used here are favourites, recent, lastChannel,
     * muted, alwaysOnTop, slideshowPaused, sortMode, volume and bufferProfile.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(App.class);

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Shows the splash at once, then builds the media engine on a virtual thread so its
     * constructor does not block the JavaFX thread. whenComplete runs on both success and
     * exception, and runLater moves either outcome back to the JavaFX thread.
     */
    @Override
    public void start(Stage stage) {
        this.stage = stage;
        // A stage's style can only be set before it is first shown, so this must come before
        // showStartupWindow.
        this.stage.initStyle(StageStyle.UNDECORATED);
        showStartupWindow();
        CompletableFuture.supplyAsync(VlcMediaEngine::new, io)
                .whenComplete((loadedEngine, throwable) -> Platform.runLater(() -> {
                    // A constructor exception arrives here wrapped in a CompletionException;
                    // showStartupFailure unwraps it through getCause.
                    if (throwable != null) {
                        showStartupFailure(throwable);
                    } else {
                        finishStartup(loadedEngine);
                    }
                }));
    }

    /**
     * Builds the splash scene at 1180×700 with a logo, product line, status text, spinner and a
     * close button in the top-right corner.
     */
    private void showStartupWindow() {
        ImageView startupLogo = brandLogo(92);
        startupLogo.setStyle("-fx-effect: dropshadow(gaussian, rgba(98,246,196,.34), 32, 0, 0, 8);");

        Label product = new Label("AETHER TV");
        product.setStyle("-fx-font-size: 30px; -fx-font-weight: 900; -fx-letter-spacing: 3px; -fx-text-fill: white;");
        Label version = new Label("VERSION " + VERSION);
        version.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #62f6c4;");
        Label status = new Label("Starting the television engine…");
        status.setStyle("-fx-font-size: 15px; -fx-text-fill: #aeb6c5;");
        Label company = new Label(COPYRIGHT);
        company.setStyle("-fx-font-size: 9px; -fx-font-weight: 700; -fx-text-fill: #56616d; -fx-padding: 16px 0 0 0;");
        ProgressIndicator progress = new ProgressIndicator();
        progress.setMaxSize(28, 28);
        progress.setStyle("-fx-accent: #62f6c4;");

        Button startupClose = new Button("×");
        startupClose.setAccessibleText("Close Aether TV");
        // Platform.exit ends the application, which also makes JavaFX call stop().
        startupClose.setOnAction(event -> Platform.exit());
        startupClose.setStyle("-fx-font-size: 22px; -fx-text-fill: #aeb6c5; -fx-background-color: transparent; -fx-cursor: hand;");

        // The content column is mouse-transparent, so within the splash only the close button
        // reacts to the pointer.
        VBox content = new VBox(7, startupLogo, product, version, status, progress, company);
        content.setAlignment(Pos.CENTER);
        content.setMouseTransparent(true);
        StackPane startup = new StackPane(content, startupClose);
        startup.setStyle("-fx-background-color: linear-gradient(to bottom right, #111827, #07090d 62%, #101c1a);");
        StackPane.setAlignment(startupClose, Pos.TOP_RIGHT);
        StackPane.setMargin(startupClose, new Insets(16, 20, 0, 0));
        scene = new Scene(startup, 1180, 700);
        stage.setScene(scene);
        stage.setTitle("Aether TV " + VERSION + " — " + COMPANY);
        stage.getIcons().add(brandImage());
        stage.show();
        stage.centerOnScreen();
    }

    /**
     * Picks the most specific message it can. For a CompletionException wrapping an exception
     * whose message is "timeout", the text shows "timeout"; if that cause has a null message, the
     * wrapper's toString() is shown instead.
     */
    private void showStartupFailure(Throwable error) {
        String message = error.getCause() == null ? error.getMessage() : error.getCause().getMessage();
        Label failure = new Label("Aether TV could not start\n\n" + (message == null ? error.toString() : message));
        failure.setWrapText(true);
        failure.setStyle("-fx-font-size: 16px; -fx-text-fill: white; -fx-padding: 36px;");
        Button close = new Button("CLOSE");
        close.setOnAction(event -> Platform.exit());
        VBox crashPane = new VBox(18, failure, close);
        crashPane.setAlignment(Pos.CENTER);
        crashPane.setStyle("-fx-background-color: #090c12;");
        // Only the root is replaced, so the splash scene keeps its size and the stage stays as it
        // is.
        scene.setRoot(crashPane);
    }

    /**
     * Completes startup on the JavaFX thread once the engine exists. The order matters: the
     * switcher needs engine, the build methods need the history fields and engine, wireInput needs
     * the new scene, and loadBuiltIn needs sourceStatus and the grid.
     */
    private void finishStartup(MediaEngine loadedEngine) {
        this.engine = loadedEngine;
        switcher = new ChannelSwitchService(engine);
        // History is loaded before any build method, because buildHome, buildControls and
        // buildSortMenu read slideshowPaused, muted, alwaysOnTop and sortMode from these fields.
        loadHistory();

        root = new StackPane();
        root.getStyleClass().add("app-root");

        video = new ImageView();
        video.setPreserveRatio(true);
        video.setSmooth(true);
        // The view follows the root's size with its ratio preserved, so frames letterbox rather
        // than stretch when the window changes shape.
        video.fitWidthProperty().bind(root.widthProperty());
        video.fitHeightProperty().bind(root.heightProperty());
        engine.attach(video);

        bufferingHud = buildBufferingHud();
        playbackStatus = buildPlaybackStatus();

        // The video sits at the back of this layer, with the buffering HUD and the failure card
        // stacked over it.
        StackPane playback = new StackPane(video, bufferingHud, playbackStatus);
        playback.getStyleClass().add("video-layer");
        StackPane.setAlignment(bufferingHud, Pos.TOP_RIGHT);
        StackPane.setMargin(bufferingHud, new Insets(34, 38, 0, 0));

        // Each build method assigns its widget fields as it runs. Later calls such as filter,
        // updateHealth and beginPlayback depend on all of these fields being set.
        home = buildHome();
        controls = buildControls();
        osd = buildOsd();
        guideOverlay = buildGuide();
        shortcutOverlay = buildShortcuts();
        sourcesOverlay = buildSources();
        healthOverlay = buildHealth();
        aboutOverlay = buildAbout();
        // Shows digits typed for TV-style channel selection; acceptChannelDigit fills it and its
        // timer hides it again.
        numberHud = new Label();
        numberHud.getStyleClass().add("number-hud");
        numberHud.setVisible(false);

        controls.setVisible(false);
        osd.setVisible(false);
        StackPane.setAlignment(controls, Pos.BOTTOM_CENTER);
        StackPane.setMargin(controls, new Insets(0, 34, 28, 34));
        StackPane.setAlignment(osd, Pos.TOP_LEFT);
        StackPane.setMargin(osd, new Insets(92, 0, 0, 48));
        // Insertion order is the z-order: video at the back, the home view over it, then the
        // overlays, the OSD, the player controls and the number HUD on top.
        root.getChildren().addAll(playback, home, guideOverlay, shortcutOverlay, sourcesOverlay, healthOverlay, aboutOverlay, osd, controls, numberHud);

        scene = new Scene(root, 1440, 900);
        // requireNonNull makes a missing stylesheet fail here instead of leaving the scene
        // unstyled.
        scene.getStylesheets().add(Objects.requireNonNull(App.class.getResource("/css/main.css")).toExternalForm());
        // Registers its filters on the new scene, so it must run after the scene is assigned
        // above.
        wireInput();
        // Every engine state change updates the on-video notices and failover, and refreshes the
        // health labels.
        engine.stateProperty().addListener((obs, oldState, newState) -> {
            handlePlaybackState(newState);
            updateHealth();
        });

        stage.setTitle("Aether TV " + VERSION + " — " + COMPANY);

        // Sizes are clamped to the primary screen's visual bounds. On a 1280×720 visual area the
        // window becomes 1280×720 with minimums of 1180×700, while a larger screen gets 1440×900.
        Rectangle2D visual = Screen.getPrimary().getVisualBounds();
        stage.setMinWidth(Math.min(1180, visual.getWidth()));
        stage.setMinHeight(Math.min(700, visual.getHeight()));
        stage.setScene(scene);
        stage.setWidth(Math.min(1440, visual.getWidth()));
        stage.setHeight(Math.min(900, visual.getHeight()));
        stage.centerOnScreen();
        // Applies the persisted pin and mute values to the stage and engine, since the buttons
        // built earlier only reflect them.
        stage.setAlwaysOnTop(alwaysOnTop);
        engine.setMuted(muted);
        BorderlessWindow.install(stage, root, titleBar);
        // The engine can be constructed yet unavailable. loadBuiltIn below replaces this text at
        // once with its syncing message, and on success reports the unavailable reason again.
        if (!engine.available()) {
            sourceStatus.setText("Video engine unavailable — " + engine.unavailableReason());
            sourceStatus.getStyleClass().add("error-text");
        }
        // The fade-in starts before the slideshow and the directory load, so the home view
        // animates in while the channels are still loading.
        animateStartup();
        startClock();
        startSlideshow();
        loadBuiltIn();
    }

    /**
     * Builds the home view: the top bar, the collapsible sidebar, and a content column with the
     * hero carousel, the directory status row, the library toolbar and the channel grid.
     */
    private BorderPane buildHome() {
        BorderPane layout = new BorderPane();
        layout.getStyleClass().add("home");
        layout.setTop(buildTop());

        sidebar = buildSidebar();
        sidebarHost = new StackPane(sidebar);
        sidebarHost.getStyleClass().add("sidebar-host");
        sidebarHost.setMinWidth(0);
        // 244 matches the expanded width that toggleSidebar animates back to.
        sidebarHost.setPrefWidth(244);
        sidebarHost.setMaxWidth(244);
        // The clip follows the host's size, so the sidebar, shifted left by translateX while
        // collapsing, is not painted outside the shrinking host.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(sidebarHost.widthProperty());
        clip.heightProperty().bind(sidebarHost.heightProperty());
        sidebarHost.setClip(clip);
        layout.setLeft(sidebarHost);

        VBox content = new VBox(14);
        content.getStyleClass().add("content");

        continueButton = new Button("▶  CONTINUE");
        continueButton.getStyleClass().add("resume-button");
        // Starts disabled; updateContinueAvailability enables it once a current channel exists or
        // resumeUrl matches a loaded channel.
        continueButton.setDisable(true);
        continueButton.setOnAction(event -> continueWatching());

        HBox heroTags = new HBox(9,
                pill("●  AETHER EDITORIAL", "live-pill"),
                pill("NO ADS • NO TRACKING", "quiet-pill"));
        heroTags.setAlignment(Pos.CENTER_LEFT);

        slideEyebrow = new Label();
        slideEyebrow.getStyleClass().add("hero-eyebrow");

        slideTitle = new Label();
        slideTitle.getStyleClass().add("hero-title");
        slideTitle.setMinHeight(Region.USE_PREF_SIZE);

        slideCopy = new Label();
        slideCopy.getStyleClass().add("hero-copy");
        slideCopy.setWrapText(true);
        slideCopy.setMaxWidth(560);
        slideCopy.setMinHeight(Region.USE_PREF_SIZE);

        slideDescriptor = new Label();
        slideDescriptor.getStyleClass().add("slide-descriptor");

        slideAction = new Button();
        slideAction.getStyleClass().addAll("primary-button", "hero-action");
        // Reads slideIndex at click time, so the button always acts on the slide currently
        // displayed, then moves focus to the grid for keyboard navigation.
        slideAction.setOnAction(event -> {
            selectCategory(EDITORIAL_SLIDES.get(slideIndex).target());
            channelGrid.requestFocus();
        });

        // Disabled by loadBuiltIn while a sync is in flight and enabled again when it completes.
        refreshButton = new Button("↻  SYNC GUIDE");
        refreshButton.getStyleClass().add("secondary-button");
        refreshButton.setOnAction(event -> loadBuiltIn());

        HBox actions = new HBox(10, slideAction, continueButton, refreshButton);
        actions.setAlignment(Pos.CENTER_LEFT);

        Button previousSlide = iconControl("chevron-left", "Previous spotlight");
        previousSlide.getStyleClass().add("slide-control");
        // showSlide wraps the index, so going back from the first slide shows the last one.
        previousSlide.setOnAction(event -> showSlide(slideIndex - 1, true));

        Button nextSlide = iconControl("chevron-right", "Next spotlight");
        nextSlide.getStyleClass().add("slide-control");
        nextSlide.setOnAction(event -> showSlide(slideIndex + 1, true));

        // The icon starts from the persisted slideshowPaused value, so a paused slideshow shows
        // the play glyph at startup.
        slidePlayPause = iconControl(slideshowPaused ? "play" : "pause",
                slideshowPaused ? "Resume spotlight slideshow" : "Pause spotlight slideshow");
        slidePlayPause.getStyleClass().add("slide-control");
        slidePlayPause.setOnAction(event -> toggleSlideshow());

        slideDots = new HBox(6);
        slideDots.setAlignment(Pos.CENTER);
        // One dot per slide. index is copied into a final local so each handler keeps its own
        // slide number.
        for (int dot = 0; dot < EDITORIAL_SLIDES.size(); dot++) {
            final int index = dot;
            Button dotButton = new Button();
            dotButton.getStyleClass().add("slide-dot");
            dotButton.setAccessibleText("Show spotlight " + (dot + 1));
            dotButton.setOnAction(event -> showSlide(index, true));
            slideDots.getChildren().add(dotButton);
        }

        slideCounter = new Label();
        slideCounter.getStyleClass().add("slide-counter");

        HBox carouselControls = new HBox(7, previousSlide, slideDots, nextSlide, slidePlayPause, slideCounter);
        carouselControls.setAlignment(Pos.CENTER_LEFT);
        carouselControls.getStyleClass().add("slide-navigation");

        slideProgress = new ProgressBar(0);
        slideProgress.getStyleClass().add("slide-progress");
        slideProgress.setMaxWidth(Double.MAX_VALUE);

        channelCountMetric = new Label("—");
        categoryMetric = new Label("ALL");
        // Shows the source count over itself at first; loadBuiltIn replaces it with SYNCING,
        // OFFLINE or that count again.
        networkMetric = new Label(PlaylistService.LIVE_SOURCE_COUNT + " / " + PlaylistService.LIVE_SOURCE_COUNT);
        HBox statsRow = new HBox(8,
                metric(channelCountMetric, "CHANNELS"),
                metric(networkMetric, "SOURCES"),
                metric(categoryMetric, "VIEW"));
        statsRow.getStyleClass().add("metric-deck");

        VBox heroCopy = new VBox(6, heroTags, slideEyebrow, slideTitle, slideCopy, slideDescriptor, actions, carouselControls, slideProgress);
        HBox.setHgrow(heroCopy, Priority.ALWAYS);

        Label signalTitle = new Label("Live command center");
        signalTitle.getStyleClass().add("signal-title");
        Label signalCopy = new Label("One private workspace for global television, saved stations and playback health.");
        signalCopy.setWrapText(true);
        signalCopy.getStyleClass().add("signal-copy");
        HBox signalTags = new HBox(8,
                pill("● ENGINE READY", "signal-kicker"),
                pill("2 LIVE DIRECTORIES", "signal-secondary"));
        VBox signalPanel = new VBox(11, signalTags, signalTitle, signalCopy, statsRow);
        signalPanel.getStyleClass().add("signal-card");
        signalPanel.setMaxWidth(430);
        signalPanel.setMinWidth(345);

        HBox heroSurface = new HBox(30, heroCopy, signalPanel);
        heroSurface.setAlignment(Pos.CENTER_LEFT);

        Region glow = new Region();
        glow.getStyleClass().add("slide-glow");
        glow.setMaxSize(520, 270);
        glow.setMouseTransparent(true);
        StackPane.setAlignment(glow, Pos.CENTER_RIGHT);

        Region orbit = new Region();
        orbit.getStyleClass().add("hero-orbit");
        orbit.setMaxSize(260, 260);
        orbit.setMouseTransparent(true);
        StackPane.setAlignment(orbit, Pos.CENTER_RIGHT);

        Label editorialMark = new Label("AETHER\nLIVE");
        editorialMark.getStyleClass().add("hero-watermark");
        editorialMark.setMouseTransparent(true);
        StackPane.setAlignment(editorialMark, Pos.BOTTOM_RIGHT);

        heroPanel = new StackPane(glow, orbit, editorialMark, heroSurface);
        heroPanel.getStyleClass().add("hero-panel");
        // Hovering over the hero pauses both the slide timer and the progress bar, so a slide does
        // not change while the pointer is on it.
        heroPanel.setOnMouseEntered(event -> {
            if (slideshowTimer != null) {
                slideshowTimer.pause();
            }
            if (slideProgressTimer != null) {
                slideProgressTimer.pause();
            }
        });
        // On exit both resume only if the user has not paused the slideshow; both test the same
        // flag, so they stay in step.
        heroPanel.setOnMouseExited(event -> {
            if (slideshowTimer != null && !slideshowPaused) {
                slideshowTimer.play();
            }
            if (slideProgressTimer != null && !slideshowPaused) {
                slideProgressTimer.play();
            }
        });
        // Fills the labels for the current slideIndex without the fade, since the panel is not on
        // screen yet.
        updateSlide(false);

        sourceStatus = new Label("Connecting to " + PlaylistService.LIVE_SOURCE_COUNT + " built-in live sources…");
        sourceStatus.getStyleClass().add("source-status");
        ProgressIndicator sourceProgress = new ProgressIndicator();
        sourceProgress.setMaxSize(16, 16);
        // The spinner's visibility is derived from the status text itself: it shows only while the
        // text starts with Connecting or Syncing, so messages such as Loading or an error hide it.
        sourceProgress.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> sourceStatus.getText().startsWith("Connecting") || sourceStatus.getText().startsWith("Syncing"),
                sourceStatus.textProperty()));
        Label liveDirectoryLabel = new Label("DIRECTORY STATUS");
        liveDirectoryLabel.getStyleClass().add("sync-label");
        HBox sourceRow = new HBox(10, liveDirectoryLabel, sourceProgress, sourceStatus);
        sourceRow.setAlignment(Pos.CENTER_LEFT);
        sourceRow.getStyleClass().add("source-status-row");

        HBox header = new HBox(14);
        header.setAlignment(Pos.CENTER_LEFT);
        Label kicker = new Label("LIVE LIBRARY");
        kicker.getStyleClass().add("library-kicker");
        sectionTitle = new Label("All channels");
        sectionTitle.getStyleClass().add("section-title");
        sectionMeta = new Label("0 SIGNALS");
        sectionMeta.getStyleClass().add("section-meta");
        VBox titleBlock = new VBox(2, kicker, new HBox(10, sectionTitle, sectionMeta));
        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        // Chips go through selectCategory(String), which highlights the matching sidebar button by
        // its label; the chips themselves get no selected style.
        HBox quickFilters = new HBox(6,
                filterChip("ALL", "All"),
                filterChip("NEWS", "News"),
                filterChip("SPORTS", "Sports"),
                filterChip("MOVIES", "Movies"),
                filterChip("SAVED", "Favourites"));
        quickFilters.getStyleClass().add("quick-filters");

        sortButton = buildSortMenu();
        header.getStyleClass().add("library-toolbar");
        header.getChildren().addAll(titleBlock, headerSpacer, quickFilters, sortButton);

        // The grid reports play and favourite requests back to this class, and the predicate tells
        // it which channels to show as favourites.
        channelGrid = new ChannelBoxArtGrid();
        channelGrid.setOnPlay(this::play);
        channelGrid.setOnFavourite(this::toggleFavourite);
        channelGrid.setFavouritePredicate(channel -> favourites.contains(channel.streamUrl()));
        VBox.setVgrow(channelGrid, Priority.ALWAYS);
        content.getChildren().addAll(heroPanel, sourceRow, header, channelGrid);
        layout.setCenter(content);
        return layout;
    }

    /**
     * Builds the top bar: sidebar toggle, brand lockup, navigation, search shell, clock,
     * add-source button and window controls.
     */
    private HBox buildTop() {
        HBox bar = new HBox(11);
        // Kept in a field because finishStartup passes it to BorderlessWindow.install.
        titleBar = bar;
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("top-bar");

        sidebarToggle = iconControl("menu", "Show or hide sidebar");
        sidebarToggle.getStyleClass().add("sidebar-toggle");
        sidebarToggle.setOnAction(e -> toggleSidebar());

        StackPane logoMark = new StackPane(brandLogo(42));
        logoMark.getStyleClass().add("brand-logo-shell");
        VBox brandText = new VBox(-2, new Label("AETHER"), new Label("BY BRIGHTLINE  •  " + VERSION));
        brandText.getStyleClass().add("brand-name");
        HBox brand = new HBox(10, logoMark, brandText);
        brand.setAlignment(Pos.CENTER_LEFT);
        brand.getStyleClass().add("brand-lockup");

        homeNav = nav("HOME");
        channelsNav = nav("CHANNELS");
        guideNav = nav("GUIDE");
        homeNav.getStyleClass().add("active");

        // Order matters: showHome ends in revealHome, which marks CHANNELS active, so
        // setActiveNav(homeNav) must come afterwards for HOME to stay highlighted.
        homeNav.setOnAction(e -> {
            selectAllCategory();
            showHome();
            setActiveNav(homeNav);
        });
        // showHome stops playback first if a channel is playing, so this button also ends the
        // current stream.
        channelsNav.setOnAction(e -> {
            showHome();
            setActiveNav(channelsNav);
        });
        guideNav.setOnAction(e -> {
            showGuide();
            setActiveNav(guideNav);
        });

        HBox navigation = new HBox(3, homeNav, channelsNav, guideNav);
        navigation.getStyleClass().add("header-navigation");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        search = new TextField();
        search.setPromptText("Search channels, genres or networks");
        search.getStyleClass().add("command-search");
        search.setPrefWidth(220);
        HBox.setHgrow(search, Priority.ALWAYS);
        // Every text change refilters, so the grid, counts and section title follow the search as
        // the user types.
        search.textProperty().addListener((o, oldValue, newValue) -> filter());
        // Clicking the search field returns to the home view and places the caret at the end.
        search.setOnMousePressed(event -> {
            if (!home.isVisible()) {
                showHome();
            }
            // Deferred so that focus and caret are set after showHome's call to
            // channelGrid.requestFocus and after the press's own handling; otherwise the grid
            // would keep the focus.
            Platform.runLater(() -> {
                search.requestFocus();
                search.positionCaret(search.getLength());
            });
        });
        // Enter refilters and moves focus to the grid, so arrow keys and Enter then drive the
        // channel boxes.
        search.setOnAction(e -> {
            filter();
            channelGrid.requestFocus();
        });
        Label shortcutMark = new Label("CTRL F");
        shortcutMark.getStyleClass().add("search-key");
        HBox searchShell = new HBox(9, vectorIcon("search", "search-icon"), search, shortcutMark);
        searchShell.setAlignment(Pos.CENTER_LEFT);
        searchShell.getStyleClass().add("search-shell");
        searchShell.setPrefWidth(300);
        searchShell.setMaxWidth(340);
        searchShell.setCursor(Cursor.TEXT);
        // Clicks on the shell's padding or icon also focus the field and put the caret at the end.
        searchShell.setOnMousePressed(event -> {
            search.requestFocus();
            search.positionCaret(search.getLength());
        });

        clock = new Label();
        clock.getStyleClass().add("clock");
        dateLabel = new Label();
        dateLabel.getStyleClass().add("date-label");
        VBox timeBox = new VBox(-1, clock, dateLabel);
        timeBox.setAlignment(Pos.CENTER_RIGHT);
        timeBox.getStyleClass().add("time-block");

        // Opens a file chooser for a local playlist; see chooseSource.
        Button add = new Button("ADD SOURCE", vectorIcon("plus", "button-icon"));
        add.setContentDisplay(ContentDisplay.LEFT);
        add.setGraphicTextGap(8);
        add.getStyleClass().addAll("primary-button", "header-add");
        add.setOnAction(e -> chooseSource());

        Button minimize = windowButton("minimize", "Minimize");
        Button maximize = windowButton("maximize", "Maximize");
        Button close = windowButton("close", "Close");
        minimize.setOnAction(e -> stage.setIconified(true));
        // Toggles maximize, because the undecorated stage has no system title bar.
        maximize.setOnAction(e -> stage.setMaximized(!stage.isMaximized()));
        close.getStyleClass().add("window-close");
        close.setOnAction(e -> Platform.exit());
        HBox windowControls = new HBox(3, minimize, maximize, close);
        windowControls.getStyleClass().add("window-controls");

        bar.getChildren().addAll(sidebarToggle, brand, navigation, spacer, pill("●  NETWORK LIVE", "header-live"), searchShell, timeBox, add, windowControls);
        return bar;
    }

    /**
     * Builds the sidebar. Every category button passes its own label to selectCategory, so each
     * label is also the category value that filter() matches.
     */
    private VBox buildSidebar() {
        VBox box = new VBox(4);
        box.getStyleClass().add("side-bar");
        Label heading = new Label("LIBRARY");
        heading.getStyleClass().add("side-label");
        box.getChildren().add(heading);
        // These three are the categories filter() treats specially, by All, by favourites
        // membership and by recent history, rather than by text match. All starts selected to
        // match the initial category.
        for (String[] item : new String[][] {{"grid", "All"}, {"heart", "Favourites"}, {"history", "Recently Watched"}}) {
            Button b = sidebarButton(item[0], item[1]);
            if (item[1].equals("All")) {
                b.getStyleClass().add("selected");
            }
            b.setOnAction(e -> selectCategory(item[1], b));
            box.getChildren().add(b);
        }
        Label discover = new Label("DISCOVER");
        discover.getStyleClass().addAll("side-label", "side-section");
        box.getChildren().add(discover);
        // These labels are matched by filter() as substrings of each channel's name, category, tvg
        // id and stream URL.
        for (String[] item : new String[][] {{"news", "News"}, {"trophy", "Sports"}, {"movie", "Movies"}, {"star", "Entertainment"}, {"music", "Music"}, {"kids", "Kids"}, {"radio", "Radio"}}) {
            Button b = sidebarButton(item[0], item[1]);
            b.setOnAction(e -> selectCategory(item[1], b));
            box.getChildren().add(b);
        }
        Label tools = new Label("TOOLS");
        tools.getStyleClass().addAll("side-label", "side-section");
        Button keyboard = sidebarButton("keyboard", "Keyboard shortcuts");
        keyboard.setOnAction(e -> showShortcuts());
        Button health = sidebarButton("pulse", "System health");
        health.setOnAction(e -> showHealth());
        Button about = sidebarButton("info", "About Aether TV");
        about.setOnAction(e -> showAbout());
        box.getChildren().addAll(tools, keyboard, health, about);

        Region sidebarSpacer = new Region();
        VBox.setVgrow(sidebarSpacer, Priority.ALWAYS);
        Label sourceTitle = new Label("SIGNAL NETWORK");
        sourceTitle.getStyleClass().add("source-card-title");
        Label sourceCount = new Label(PlaylistService.LIVE_SOURCE_COUNT + " directories connected");
        sourceCount.getStyleClass().add("source-card-count");
        Label sourceHealth = new Label("●  READY FOR LIVE TV");
        sourceHealth.getStyleClass().add("source-card-health");
        Label sourceAction = new Label("MANAGE SOURCES  →");
        sourceAction.getStyleClass().add("source-card-link");
        Label sidebarCopyright = new Label("© 2026 BRIGHTLINE LABS");
        sidebarCopyright.getStyleClass().add("sidebar-copyright");
        VBox sourceText = new VBox(4, sourceTitle, sourceCount, sourceHealth, sourceAction, sidebarCopyright);
        HBox sourceCard = new HBox(12, vectorIcon("database", "source-card-icon"), sourceText);
        sourceCard.setAlignment(Pos.CENTER_LEFT);
        sourceCard.getStyleClass().add("source-card");
        sourceCard.setCursor(Cursor.HAND);
        sourceCard.setFocusTraversable(true);
        sourceCard.setAccessibleText("Open built-in source library");
        sourceCard.setOnMouseClicked(event -> showSources());
        // Enter or Space opens the source library, matching the click, because the card is
        // focus-traversable but is not a Button.
        sourceCard.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.SPACE) {
                showSources();
            }
        });

        box.getChildren().addAll(sidebarSpacer, sourceCard);
        return box;
    }

    /**
     * Builds the two-row player bar: the live title and state on top, and the playback, volume,
     * profile, favourite, pin, sleep and view controls below.
     */
    private VBox buildControls() {
        VBox bar = new VBox(13);
        bar.getStyleClass().add("player-controls");
        bar.setMaxHeight(Region.USE_PREF_SIZE);

        HBox line1 = new HBox(12);
        line1.setAlignment(Pos.CENTER_LEFT);
        VBox titles = new VBox(2);
        channelTitle = new Label("No channel selected");
        channelTitle.getStyleClass().add("control-title");
        channelMeta = new Label("Choose a channel to begin");
        channelMeta.getStyleClass().add("control-meta");
        titles.getChildren().addAll(channelTitle, channelMeta);
        Region space = new Region();
        HBox.setHgrow(space, Priority.ALWAYS);
        stateLabel = new Label();
        stateLabel.getStyleClass().add("state");
        // Bound to the engine's state, so this method needs engine to be set; pretty converts each
        // state into its display text.
        stateLabel.textProperty().bind(Bindings.createStringBinding(
                () -> pretty(engine.stateProperty().get()), engine.stateProperty()));
        line1.getChildren().addAll(pill("●  LIVE", "live-pill"), titles, space, stateLabel);

        HBox line2 = new HBox(11);
        line2.setAlignment(Pos.CENTER_LEFT);
        // This local previous is the step-back button; it hides the previous-channel field inside
        // this method only.
        Button previous = control("‹", "Previous");
        previous.setOnAction(e -> step(-1));
        Button play = control("Ⅱ / ▶", "Play or pause");
        play.getStyleClass().add("play-button");
        play.setOnAction(e -> togglePlayback());
        Button next = control("›", "Next");
        next.setOnAction(e -> step(1));
        muteButton = control(muted ? "●" : "◕", muted ? "Unmute" : "Mute");
        muteButton.setOnAction(e -> toggleMute());
        // Range 0–150 with a stored default of 100. The engine is given the value once here
        // because the listener below fires only on later changes.
        volume = new Slider(0, 150, prefs.getDouble("volume", 100));
        volume.setPrefWidth(145);
        engine.setVolume((int) volume.getValue());
        volume.valueProperty().addListener((o, old, value) -> {
            engine.setVolume(value.intValue());
            prefs.putDouble("volume", value.doubleValue());
        });
        // Starts from the persisted profile, or BALANCED when none is stored or the stored name is
        // not recognised.
        profile = new ComboBox<>(FXCollections.observableArrayList(BufferProfile.values()));
        profile.setValue(savedBufferProfile());
        // Persists each choice. If a channel is playing, it restarts that channel with the new
        // profile and arms the watchdog again; null values are ignored.
        profile.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            prefs.put("bufferProfile", newValue.name());
            if (current != null && playing) {
                showBufferingHud("Applying " + newValue.label + "…");
                switcher.play(current, newValue);
                startPlaybackWatchdog();
            }
        });
        profile.getStyleClass().add("buffer-profile");
        favouriteButton = control("♡", "Add to favourites");
        favouriteButton.setOnAction(e -> {
            if (current != null) {
                toggleFavourite(current);
            }
        });
        // Stays disabled until beginPlayback records a different earlier channel in previous.
        lastChannelButton = control("↶", "Return to last channel (L)");
        lastChannelButton.setDisable(true);
        lastChannelButton.setOnAction(e -> playLastChannel());
        pinButton = control(alwaysOnTop ? "⊙" : "○", alwaysOnTop ? "Stop keeping Aether TV on top" : "Keep Aether TV on top (P)");
        pinButton.setOnAction(e -> toggleAlwaysOnTop());
        sleepButton = buildSleepTimer();
        Region rightSpace = new Region();
        HBox.setHgrow(rightSpace, Priority.ALWAYS);
        // Stops playback entirely and returns to the grid, unlike Escape, which only changes
        // overlays or fullscreen.
        playlistButton = control("▤", "Stop playback and return to channels");
        playlistButton.getStyleClass().add("playlist-button");
        playlistButton.setOnAction(e -> stopPlaybackAndShowHome());
        Button theater = control("▰", "Theater");
        theater.setOnAction(e -> toggleTheater());
        Button full = control("⛶", "Fullscreen");
        full.setOnAction(e -> stage.setFullScreen(!stage.isFullScreen()));
        line2.getChildren().addAll(previous, play, next, muteButton, volume, profile,
                favouriteButton, lastChannelButton, pinButton, sleepButton, rightSpace, playlistButton, theater, full);
        bar.getChildren().addAll(line1, line2);
        return bar;
    }

    /**
     * Builds the small corner notice for connecting, buffering and failover messages. It starts
     * hidden and ignores the mouse.
     */
    private HBox buildBufferingHud() {
        playbackSpinner = new ProgressIndicator();
        playbackSpinner.setMaxSize(19, 19);
        Label title = new Label("LIVE SIGNAL");
        title.getStyleClass().add("buffering-kicker");
        bufferingMessage = new Label("Preparing video…");
        bufferingMessage.getStyleClass().add("buffering-message");
        VBox text = new VBox(1, title, bufferingMessage);
        HBox hud = new HBox(10, playbackSpinner, text);
        hud.setAlignment(Pos.CENTER_LEFT);
        hud.getStyleClass().add("buffering-hud");
        // Max size equals preferred size, so the StackPane keeps it compact in the top-right
        // corner instead of stretching it across the video.
        hud.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        hud.setMouseTransparent(true);
        hud.setVisible(false);
        return hud;
    }

    /**
     * Builds the centred failure card with retry and next-channel actions; showPlaybackFailure
     * fills its message and shows it.
     */
    private VBox buildPlaybackStatus() {
        Label icon = new Label("!");
        icon.getStyleClass().add("failure-icon");
        playbackMessage = new Label("This stream is unavailable.");
        playbackMessage.getStyleClass().add("playback-message");
        playbackMessage.setWrapText(true);
        playbackRetry = control("↻  RETRY", "Retry this channel");
        playbackRetry.getStyleClass().add("playback-action");
        // Retry resets the failover count, so an automatic failover can run its full three
        // attempts again from this channel.
        playbackRetry.setOnAction(event -> {
            if (current != null) {
                failoverAttempts = 0;
                beginPlayback(current);
            }
        });
        playbackNext = control("NEXT CHANNEL  ›", "Try the next channel");
        playbackNext.getStyleClass().add("playback-action");
        // Also resets the count. When findNextPlayable finds nothing, the button does nothing and
        // the card stays up.
        playbackNext.setOnAction(event -> {
            failoverAttempts = 0;
            Channel next = findNextPlayable();
            if (next != null) {
                beginPlayback(next);
            }
        });
        HBox actions = new HBox(10, playbackRetry, playbackNext);
        actions.setAlignment(Pos.CENTER);
        VBox card = new VBox(14, icon, playbackMessage, actions);
        card.setAlignment(Pos.CENTER);
        card.getStyleClass().add("playback-status");
        card.setMaxSize(650, Region.USE_PREF_SIZE);
        card.setVisible(false);
        return card;
    }

    /**
     * Builds the sleep menu: an off entry that calls setSleepTimer(0), followed by entries for 15,
     * 30, 60 and 90 minutes.
     */
    private MenuButton buildSleepTimer() {
        MenuButton timer = new MenuButton("☾  SLEEP");
        timer.getStyleClass().addAll("control-button", "sleep-button");
        timer.setAccessibleText("Sleep timer");
        MenuItem off = new MenuItem("Turn sleep timer off");
        off.setOnAction(event -> setSleepTimer(0));
        timer.getItems().add(off);
        for (int minutes : new int[] {15, 30, 60, 90}) {
            MenuItem item = new MenuItem(minutes + " minutes");
            item.setOnAction(event -> setSleepTimer(minutes));
            timer.getItems().add(item);
        }
        return timer;
    }

    /**
     * Builds the channel banner shown briefly after each switch.
     */
    private VBox buildOsd() {
        Label number = new Label("000");
        number.getStyleClass().add("osd-number");
        Label title = new Label("AETHER TV");
        title.getStyleClass().add("osd-title");
        Label meta = new Label("CONNECTING  •  LIVE");
        meta.getStyleClass().add("osd-meta");
        VBox box = new VBox(4, number, title, meta);
        box.getStyleClass().add("channel-osd");
        box.setMaxSize(390, Region.USE_PREF_SIZE);
        // beginPlayback reads this array as number, title, meta at indexes 0, 1 and 2, so the
        // order here must match.
        box.setUserData(new Label[] {number, title, meta});
        return box;
    }

    /**
     * Builds the guide overlay, a text list of the filtered channels, filled by showGuide each
     * time it opens.
     */
    private StackPane buildGuide() {
        StackPane overlay = new StackPane();
        overlay.getStyleClass().add("overlay-scrim");
        overlay.setVisible(false);
        VBox panel = new VBox(14);
        panel.getStyleClass().add("guide-panel");
        panel.setMaxSize(920, 650);
        HBox head = new HBox();
        head.setAlignment(Pos.CENTER_LEFT);
        Label title = new Label("Live channel guide");
        title.getStyleClass().add("overlay-title");
        Region space = new Region();
        HBox.setHgrow(space, Priority.ALWAYS);
        Button close = control("×", "Close guide");
        close.setOnAction(e -> closeOverlays());
        head.getChildren().addAll(title, space, close);
        Label copy = new Label("Select a channel and press Enter, or double-click to watch. Categories and search are respected.");
        copy.getStyleClass().add("overlay-copy");
        guideList = new ListView<>();
        guideList.getStyleClass().add("guide-list");
        guideList.setCellFactory(view -> new ListCell<>() {
            @Override
            protected void updateItem(Channel channel, boolean empty) {
                super.updateItem(channel, empty);
                // Number padded to three digits, name left-aligned in at least 42 characters, then
                // the category in upper case: channel 7 named Alpha in News renders as 007, Alpha
                // padded out, then NEWS. Longer names are not cut.
                setText(empty || channel == null ? null
                        : String.format("%03d    %-42s    %s", channel.number(), channel.name(), channel.category().toUpperCase(Locale.ROOT)));
            }
        });
        // A double-click with a selection plays it; single clicks only select. Enter is handled in
        // handleKey.
        guideList.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && guideList.getSelectionModel().getSelectedItem() != null) {
                play(guideList.getSelectionModel().getSelectedItem());
            }
        });
        VBox.setVgrow(guideList, Priority.ALWAYS);
        panel.getChildren().addAll(head, copy, guideList);
        overlay.getChildren().add(panel);
        return overlay;
    }

    /**
     * Builds the read-only source library from PlaylistService.SOURCE_CATALOG, with a button that
     * copies the selected source's URI.
     */
    private StackPane buildSources() {
        StackPane overlay = new StackPane();
        overlay.getStyleClass().add("overlay-scrim");
        overlay.setVisible(false);
        VBox panel = new VBox(14);
        panel.getStyleClass().add("guide-panel");
        panel.setMaxSize(960, 680);
        HBox head = new HBox();
        head.setAlignment(Pos.CENTER_LEFT);
        Label title = new Label("Built-in source library");
        title.getStyleClass().add("overlay-title");
        Region space = new Region();
        HBox.setHgrow(space, Priority.ALWAYS);
        Button close = control("×", "Close source library");
        close.setOnAction(event -> closeOverlays());
        head.getChildren().addAll(title, space, close);
        Label copy = new Label("Only the two original built-in playlists are enabled: Free-TV and IPTV-org.");
        copy.getStyleClass().add("overlay-copy");
        sourceList = new ListView<>(FXCollections.observableArrayList(PlaylistService.SOURCE_CATALOG));
        sourceList.getStyleClass().add("source-list");
        sourceList.setCellFactory(view -> new ListCell<>() {
            @Override
            protected void updateItem(PlaylistService.SourceDefinition source, boolean empty) {
                super.updateItem(source, empty);
                // Cells are reused for other rows, so an empty row must clear both its graphic and
                // text or it would keep showing an earlier source.
                if (empty || source == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                Label name = new Label(source.name());
                name.getStyleClass().add("source-name");
                Label kind = new Label(source.kind().label() + "  •  " + source.category());
                kind.getStyleClass().add("source-kind");
                Label link = new Label(source.uri().toString());
                link.getStyleClass().add("source-url");
                link.setTextOverrun(OverrunStyle.ELLIPSIS);
                VBox content = new VBox(3, name, kind, link);
                content.getStyleClass().add("source-entry");
                setGraphic(content);
                setText(null);
                setTooltip(new Tooltip(source.uri().toString()));
            }
        });
        Button copyLink = control("COPY LINK", "Copy selected source link");
        copyLink.getStyleClass().add("playback-action");
        copyLink.setDisable(true);
        // Puts the URI on the system clipboard, then shows COPIED for 1.3 seconds before the label
        // reverts.
        copyLink.setOnAction(event -> {
            PlaylistService.SourceDefinition selected = sourceList.getSelectionModel().getSelectedItem();
            if (selected != null) {
                ClipboardContent clipboard = new ClipboardContent();
                clipboard.putString(selected.uri().toString());
                Clipboard.getSystemClipboard().setContent(clipboard);
                copyLink.setText("COPIED");
                PauseTransition done = new PauseTransition(Duration.seconds(1.3));
                done.setOnFinished(e -> copyLink.setText("COPY LINK"));
                done.play();
            }
        });
        // The copy button is enabled exactly while a source is selected.
        sourceList.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldSource, newSource) -> copyLink.setDisable(newSource == null));
        HBox foot = new HBox(10, copyLink);
        foot.setAlignment(Pos.CENTER_RIGHT);
        VBox.setVgrow(sourceList, Priority.ALWAYS);
        panel.getChildren().addAll(head, copy, sourceList, foot);
        overlay.getChildren().add(panel);
        return overlay;
    }

    /**
     * Builds the health overlay: six labelled tiles in a three-by-two grid, kept current by
     * updateHealth, plus refresh and copy-diagnostics actions.
     */
    private StackPane buildHealth() {
        StackPane overlay = new StackPane();
        overlay.getStyleClass().add("overlay-scrim");
        overlay.setVisible(false);
        VBox panel = new VBox(18);
        panel.getStyleClass().addAll("guide-panel", "health-panel");
        panel.setMaxSize(900, 510);
        HBox head = new HBox();
        head.setAlignment(Pos.CENTER_LEFT);
        Label title = new Label("System health");
        title.getStyleClass().add("overlay-title");
        Region space = new Region();
        HBox.setHgrow(space, Priority.ALWAYS);
        Button close = control("×", "Close system health");
        close.setOnAction(event -> closeOverlays());
        head.getChildren().addAll(title, space, close);
        Label copy = new Label("A transparent view of the player engine, live directory and current runtime configuration.");
        copy.getStyleClass().add("overlay-copy");
        healthEngine = new Label();
        healthPlayback = new Label();
        healthSources = new Label();
        healthChannels = new Label();
        healthBuffer = new Label();
        healthSync = new Label();
        GridPane metrics = new GridPane();
        metrics.getStyleClass().add("health-grid");
        metrics.setHgap(12);
        metrics.setVgap(12);
        metrics.add(healthTile("VIDEO ENGINE", healthEngine), 0, 0);
        metrics.add(healthTile("PLAYBACK STATE", healthPlayback), 1, 0);
        metrics.add(healthTile("LIVE SOURCES", healthSources), 2, 0);
        metrics.add(healthTile("INDEXED CHANNELS", healthChannels), 0, 1);
        metrics.add(healthTile("BUFFER PROFILE", healthBuffer), 1, 1);
        metrics.add(healthTile("LAST DIRECTORY SYNC", healthSync), 2, 1);
        // Lets every tile widen with the panel, so the three columns share its width.
        for (var child : metrics.getChildren()) {
            GridPane.setHgrow(child, Priority.ALWAYS);
        }
        Label privacy = new Label("Aether TV does not proxy streams, bypass DRM or send viewing history to an analytics service.");
        privacy.getStyleClass().add("health-note");
        privacy.setWrapText(true);
        Button refresh = control("↻  REFRESH DIRECTORY", "Refresh the two live directories");
        refresh.getStyleClass().add("playback-action");
        // updateHealth runs here right away and again when the load completes, so the panel first
        // shows the current values and later the new sync result.
        refresh.setOnAction(event -> {
            loadBuiltIn();
            updateHealth();
        });
        Button copyDiagnostics = control("COPY DIAGNOSTICS", "Copy diagnostic summary");
        copyDiagnostics.getStyleClass().add("playback-action");
        copyDiagnostics.setOnAction(event -> {
            ClipboardContent clipboard = new ClipboardContent();
            clipboard.putString(diagnosticReport());
            Clipboard.getSystemClipboard().setContent(clipboard);
            copyDiagnostics.setText("COPIED");
            PauseTransition done = new PauseTransition(Duration.seconds(1.3));
            done.setOnFinished(e -> copyDiagnostics.setText("COPY DIAGNOSTICS"));
            done.play();
        });
        HBox foot = new HBox(10, refresh, copyDiagnostics);
        foot.setAlignment(Pos.CENTER_RIGHT);
        panel.getChildren().addAll(head, copy, metrics, privacy, foot);
        overlay.getChildren().add(panel);
        return overlay;
    }

    /**
     * Builds the about overlay: logo, product identity, three fact cards, a divider, rights text
     * and a DONE button.
     */
    private StackPane buildAbout() {
        StackPane overlay = new StackPane();
        overlay.getStyleClass().add("overlay-scrim");
        overlay.setVisible(false);

        VBox panel = new VBox(20);
        panel.getStyleClass().addAll("guide-panel", "about-panel");
        panel.setMaxSize(790, 550);

        HBox head = new HBox();
        head.setAlignment(Pos.CENTER_LEFT);
        Label title = new Label("About Aether TV");
        title.getStyleClass().add("overlay-title");
        Region space = new Region();
        HBox.setHgrow(space, Priority.ALWAYS);
        Button close = control("×", "Close About Aether TV");
        close.setOnAction(event -> closeOverlays());
        head.getChildren().addAll(title, space, close);

        StackPane logoFrame = new StackPane(brandLogo(122));
        logoFrame.getStyleClass().add("about-logo-shell");

        Label product = new Label("AETHER TV");
        product.getStyleClass().add("about-product");
        Label version = new Label("FINAL DESKTOP RELEASE  •  VERSION " + VERSION);
        version.getStyleClass().add("about-version");
        Label company = new Label("Designed and developed by " + COMPANY);
        company.getStyleClass().add("about-company");
        Label description = new Label("A private, cinematic home for public live television—built around a responsive channel library and a dependable native VLC playback stack.");
        description.setWrapText(true);
        description.getStyleClass().add("about-copy");

        VBox identity = new VBox(7, product, version, company, description);
        identity.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(identity, Priority.ALWAYS);
        HBox hero = new HBox(25, logoFrame, identity);
        hero.setAlignment(Pos.CENTER_LEFT);

        HBox facts = new HBox(10,
                aboutFact("DESKTOP ENGINE", "JAVA FX + VLCJ"),
                aboutFact("LIVE NETWORK", PlaylistService.LIVE_SOURCE_COUNT + " PUBLIC DIRECTORIES"),
                aboutFact("PRIVACY MODEL", "LOCAL-FIRST"));
        // All three fact cards grow, so they split the row evenly.
        facts.getChildren().forEach(node -> HBox.setHgrow(node, Priority.ALWAYS));

        Separator rule = new Separator();
        rule.getStyleClass().add("about-divider");

        Label copyright = new Label(COPYRIGHT);
        copyright.getStyleClass().add("about-rights");
        Label notice = new Label("Aether TV indexes third-party public playlist directories. Stream availability and rights remain with their respective providers.");
        notice.setWrapText(true);
        notice.getStyleClass().add("about-notice");

        Button done = new Button("DONE");
        done.getStyleClass().add("primary-button");
        done.setOnAction(event -> closeOverlays());
        HBox foot = new HBox(done);
        foot.setAlignment(Pos.CENTER_RIGHT);

        panel.getChildren().addAll(head, hero, facts, rule, copyright, notice, foot);
        overlay.getChildren().add(panel);
        return overlay;
    }

    /**
     * A caption over a wrapping value; maxWidth lets the surrounding HBox stretch the card.
     */
    private VBox aboutFact(String label, String value) {
        Label dimension = new Label(label);
        dimension.getStyleClass().add("about-fact-label");
        Label measurement = new Label(value);
        measurement.getStyleClass().add("about-fact-value");
        measurement.setWrapText(true);
        VBox box = new VBox(6, dimension, measurement);
        box.getStyleClass().add("about-fact");
        box.setMaxWidth(Double.MAX_VALUE);
        return box;
    }

    /**
     * Adds the value style to the label it is given, which is the same label updateHealth later
     * writes into.
     */
    private VBox healthTile(String label, Label value) {
        Label name = new Label(label);
        name.getStyleClass().add("health-label");
        value.getStyleClass().add("health-value");
        VBox tile = new VBox(7, name, value);
        tile.getStyleClass().add("health-tile");
        tile.setMaxWidth(Double.MAX_VALUE);
        return tile;
    }

    /**
     * Refreshes the values before showing, so the panel never opens with stale text.
     */
    private void showHealth() {
        closeOverlays();
        updateHealth();
        healthOverlay.setVisible(true);
        healthOverlay.toFront();
    }

    /**
     * Fills the six health labels from live state. It returns early until the health labels exist,
     * and copes with engine or profile still being null.
     */
    private void updateHealth() {
        if (healthEngine == null) {
            return;
        }
        healthEngine.setText(engine != null && engine.available() ? "READY" : "UNAVAILABLE");
        healthPlayback.setText(engine == null ? "STARTING" : pretty(engine.stateProperty().get()));
        healthSources.setText(PlaylistService.LIVE_SOURCE_COUNT + " CONFIGURED");
        // A grouping separator with Locale.ROOT, so 12345 channels shows as 12,345 on every system
        // locale.
        healthChannels.setText(String.format(Locale.ROOT, "%,d", all.size()));
        BufferProfile value = profile == null ? null : profile.getValue();
        // With no profile yet it shows BALANCED, the same fallback savedBufferProfile uses.
        healthBuffer.setText(value == null ? "BALANCED" : value.label.toUpperCase(Locale.ROOT));
        healthSync.setText(lastSync);
    }

    /**
     * Multi-line plain text of the same values as the health panel, lower-cased, with lines joined
     * by the platform's line separator.
     */
    private String diagnosticReport() {
        BufferProfile selectedProfile = profile == null ? null : profile.getValue();
        return String.join(System.lineSeparator(),
                "Aether TV " + VERSION + " diagnostics",
                "Publisher: " + COMPANY,
                "Copyright: " + COPYRIGHT,
                "Video engine: " + ((engine != null && engine.available()) ? "ready" : "unavailable"),
                "Playback state: " + (engine == null ? "starting" : engine.stateProperty().get().name().toLowerCase(Locale.ROOT)),
                "Live sources: " + PlaylistService.LIVE_SOURCE_COUNT,
                "Indexed channels: " + all.size(),
                "Buffer profile: " + (selectedProfile == null ? "balanced" : selectedProfile.label.toLowerCase(Locale.ROOT)),
                "Last directory sync: " + lastSync,
                "Privacy: no viewing analytics or proxy service enabled");
    }

    /**
     * Builds the shortcut reference as a four-column grid of keycap and action pairs.
     */
    private StackPane buildShortcuts() {
        StackPane overlay = new StackPane();
        overlay.getStyleClass().add("overlay-scrim");
        overlay.setVisible(false);
        VBox panel = new VBox(18);
        panel.getStyleClass().add("shortcut-panel");
        panel.setMaxSize(700, 590);
        HBox head = new HBox();
        Label title = new Label("Keyboard controls");
        title.getStyleClass().add("overlay-title");
        Region space = new Region();
        HBox.setHgrow(space, Priority.ALWAYS);
        Button close = control("×", "Close shortcuts");
        close.setOnAction(e -> closeOverlays());
        head.getChildren().addAll(title, space, close);
        GridPane grid = new GridPane();
        grid.getStyleClass().add("shortcut-grid");
        grid.setHgap(35);
        grid.setVgap(13);
        String[][] keys = {
                {"Space", "Play / pause"}, {"F", "Fullscreen"}, {"T", "Theater mode"},
                {"M", "Mute"}, {"P", "Always on top"}, {"L", "Last channel"}, {"C", "Box-art channel library"}, {"G", "Live guide"}, {"← / →", "Move one box"},
                {"↑ / ↓", "Move one row / player volume"}, {"Enter", "Play selected channel"}, {"Page Up / Down", "Previous / next channel"},
                {"Ctrl + F", "Search"}, {"0–9", "TV-style channel number"}, {"Esc", "Close overlay / exit fullscreen"}, {"?", "Show these controls"}
        };
        for (int i = 0; i < keys.length; i++) {
            Label key = new Label(keys[i][0]);
            key.getStyleClass().add("keycap");
            Label action = new Label(keys[i][1]);
            action.getStyleClass().add("shortcut-action");
            // Entries 0–7 fill columns 0 and 1, and the rest fill columns 2 and 3 on rows i % 8;
            // for example, entry 10 (Enter) lands in columns 2 and 3 on row 2.
            grid.add(key, i < 8 ? 0 : 2, i % 8);
            grid.add(action, i < 8 ? 1 : 3, i % 8);
        }
        panel.getChildren().addAll(head, new Label("Every shortcut works globally unless you are typing in search."), grid);
        overlay.getChildren().add(panel);
        return overlay;
    }

    /**
     * Builds the sort menu with the four modes filter() knows, and labels it with the mode loaded
     * from preferences.
     */
    private MenuButton buildSortMenu() {
        MenuButton menu = new MenuButton();
        menu.getStyleClass().add("sort-button");
        menu.setAccessibleText("Sort channels");
        addSortItem(menu, "DEFAULT", "EDITORIAL ORDER");
        addSortItem(menu, "NAME", "NAME A–Z");
        addSortItem(menu, "CATEGORY", "CATEGORY");
        addSortItem(menu, "NUMBER", "CHANNEL NUMBER");
        menu.setText(sortLabel(sortMode));
        return menu;
    }

    private void addSortItem(MenuButton menu, String mode, String label) {
        MenuItem item = new MenuItem(label);
        item.setOnAction(event -> setSortMode(mode));
        menu.getItems().add(item);
    }

    /**
     * Persists the mode, relabels the menu and refilters, since sorting happens only inside
     * filter().
     */
    private void setSortMode(String mode) {
        sortMode = mode;
        prefs.put("sortMode", mode);
        if (sortButton != null) {
            sortButton.setText(sortLabel(mode));
        }
        filter();
    }

    /**
     * Maps a mode to the menu caption; NAME gives SORT  •  A–Z, and any unknown mode falls to
     * EDITORIAL.
     */
    private String sortLabel(String mode) {
        String labelText;
        switch (mode) {
            case "NAME" -> labelText = "A–Z";
            case "CATEGORY" -> labelText = "CATEGORY";
            case "NUMBER" -> labelText = "NUMBER";
            default -> labelText = "EDITORIAL";
        }
        return "SORT  •  " + labelText;
    }

    /**
     * Rebuilds the slide timer. Each 7.5-second cycle advances one slide with wraparound, and the
     * progress bar restarts in step.
     */
    private void startSlideshow() {
        if (slideshowTimer != null) {
            slideshowTimer.stop();
        }
        slideshowTimer = new Timeline(new KeyFrame(Duration.seconds(7.5), event -> showSlide(slideIndex + 1, false)));
        slideshowTimer.setCycleCount(Timeline.INDEFINITE);
        restartSlideProgress();
        if (!slideshowPaused) {
            slideshowTimer.play();
        }
    }

    /**
     * Animates the bar linearly from 0 to 1 over the same 7.5 seconds as the slide timer, so a
     * full bar coincides with the next slide. Each call discards the previous animation and starts
     * again at 0.
     */
    private void restartSlideProgress() {
        if (slideProgress == null) {
            return;
        }
        if (slideProgressTimer != null) {
            slideProgressTimer.stop();
        }
        slideProgress.setProgress(0);
        slideProgressTimer = new Timeline(new KeyFrame(Duration.seconds(7.5),
                new KeyValue(slideProgress.progressProperty(), 1, Interpolator.LINEAR)));
        if (!slideshowPaused) {
            slideProgressTimer.play();
        }
    }

    /**
     * Wraps index with floorMod, so with five slides -1 becomes 4 and 5 becomes 0. Manual
     * navigation passes resetTimer so the new slide gets a full interval; the timer's own advance
     * passes false because its cycle has just restarted.
     */
    private void showSlide(int index, boolean resetTimer) {
        slideIndex = Math.floorMod(index, EDITORIAL_SLIDES.size());
        updateSlide(true);
        restartSlideProgress();
        if (resetTimer && slideshowTimer != null && !slideshowPaused) {
            slideshowTimer.playFromStart();
        }
    }

    /**
     * Copies the current slide into the hero labels, theme class, dots and counter. Each part is
     * null-checked, because it first runs while buildHome is still creating them.
     */
    private void updateSlide(boolean visibleChange) {
        if (slideTitle == null) {
            return;
        }
        EditorialSlide slide = EDITORIAL_SLIDES.get(slideIndex);
        slideEyebrow.setText(slide.kicker());
        slideTitle.setText(slide.title());
        slideCopy.setText(slide.copy());
        slideDescriptor.setText(slide.descriptor());
        slideAction.setText(slide.action());
        if (slideCounter != null) {
            // Two-digit counter, so the third of five slides reads 03 / 05.
            slideCounter.setText(String.format(Locale.ROOT, "%02d / %02d", slideIndex + 1, EDITORIAL_SLIDES.size()));
        }

        if (heroPanel != null) {
            // Every slide's style class is removed before the current one is added, so the hero
            // panel carries exactly one theme class.
            for (EditorialSlide item : EDITORIAL_SLIDES) {
                heroPanel.getStyleClass().remove(item.style());
            }
            heroPanel.getStyleClass().add(slide.style());
        }
        if (slideDots != null) {
            for (int index = 0; index < slideDots.getChildren().size(); index++) {
                Node dot = slideDots.getChildren().get(index);
                dot.getStyleClass().remove("active");
                if (index == slideIndex) {
                    dot.getStyleClass().add("active");
                }
            }
        }

        if (visibleChange && heroPanel != null) {
            // A short fade from 0.72 to full opacity marks the change; it is skipped on the first
            // fill.
            FadeTransition fade = new FadeTransition(Duration.millis(280), heroPanel);
            fade.setFromValue(0.72);
            fade.setToValue(1);
            fade.play();
        }
    }

    /**
     * Flips and persists the paused state, then pauses or resumes both timers and swaps the
     * button's icon and accessible text.
     */
    private void toggleSlideshow() {
        slideshowPaused = !slideshowPaused;
        prefs.putBoolean("slideshowPaused", slideshowPaused);
        if (slideshowTimer != null) {
            if (slideshowPaused) {
                slideshowTimer.pause();
            } else {
                // Resuming continues the paused interval, as the progress bar continues its fill.
                slideshowTimer.play();
            }
        }
        if (slideProgressTimer != null) {
            if (slideshowPaused) {
                slideProgressTimer.pause();
            } else {
                slideProgressTimer.play();
            }
        }
        if (slidePlayPause != null) {
            slidePlayPause.setGraphic(vectorIcon(slideshowPaused ? "play" : "pause", "control-icon"));
            slidePlayPause.setAccessibleText(slideshowPaused ? "Resume spotlight slideshow" : "Pause spotlight slideshow");
        }
    }

    /**
     * One carousel entry. target is the category passed to selectCategory, style is the theme
     * class put on the hero panel, and action is the button caption.
     */
    private record EditorialSlide(String kicker, String title, String copy, String action,
            String target, String style, String descriptor) {
    }

    /**
     * Starts a background reload of the built-in directories and reflects its progress in the
     * status row, the SOURCES metric and the refresh button.
     */
    private void loadBuiltIn() {
        sourceStatus.getStyleClass().remove("error-text");
        sourceStatus.setText("Syncing " + PlaylistService.LIVE_SOURCE_COUNT + " trusted live directories…");
        if (refreshButton != null) {
            refreshButton.setDisable(true);
        }
        if (networkMetric != null) {
            networkMetric.setText("SYNCING");
        }
        // Checked exceptions are wrapped in CompletionException so they can leave the supplier and
        // reach whenComplete as error.
        CompletableFuture.supplyAsync(() -> {
            try {
                return playlists.loadBuiltIn();
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }, io).whenComplete((loaded, error) -> Platform.runLater(() -> {
            if (refreshButton != null) {
                refreshButton.setDisable(false);
            }
            // On failure the previous channel list stays in place; only the status, the metric and
            // lastSync change.
            if (error != null) {
                lastSync = "FAILED • " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                sourceStatus.setText("Built-in network sources are temporarily unavailable");
                sourceStatus.getStyleClass().add("error-text");
                if (networkMetric != null) {
                    networkMetric.setText("OFFLINE");
                }
            } else {
                lastSync = "TODAY • " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                // The FilteredList tracks all by itself, but filter() must still run to rebuild
                // the sorted snapshot that the grid and failover read.
                all.setAll(loaded);
                filter();
                // Now that channels exist, a stored resumeUrl may match one, which enables
                // CONTINUE.
                updateContinueAvailability();
                if (networkMetric != null) {
                    networkMetric.setText(PlaylistService.LIVE_SOURCE_COUNT + " / " + PlaylistService.LIVE_SOURCE_COUNT);
                }
                // Even with channels loaded, an unavailable engine is reported in the status line,
                // because nothing can be played.
                if (engine.available()) {
                    sourceStatus.setText(loaded.size() + " unique channels ready from " + PlaylistService.LIVE_SOURCE_COUNT + " live sources");
                } else {
                    sourceStatus.setText(loaded.size() + " channels loaded — video engine unavailable: " + engine.unavailableReason());
                    sourceStatus.getStyleClass().add("error-text");
                }
            }
            updateHealth();
        }));
    }

    /**
     * Applies category and search together, then rebuilds the sorted snapshot and refreshes the
     * grid, section title and counts.
     */
    private void filter() {
        // Surrounding spaces are removed and the text is lower-cased, so "  Sport " searches for
        // sport.
        String needle = search == null ? "" : search.getText().strip().toLowerCase(Locale.ROOT);
        filtered.setPredicate(channel -> {
            // The lowercased name, category, tvg id and stream URL.
            String haystack = (channel.name() + " " + channel.category() + " "
                    + channel.tvgId() + " " + channel.streamUrl()).toLowerCase(Locale.ROOT);
            // All keeps everything; Favourites and Recently Watched test the URL sets; any other
            // category is a substring test. With category Sports, a channel matches if its name,
            // category, tvg id or URL contains sports.
            boolean byCategory = category.equals("All")
                    || (category.equals("Favourites") && favourites.contains(channel.streamUrl()))
                    || (category.equals("Recently Watched") && recent.contains(channel.streamUrl()))
                    || (!category.equals("Favourites") && !category.equals("Recently Watched")
                            && haystack.contains(category.toLowerCase(Locale.ROOT)));
            boolean bySearch = needle.isEmpty() || haystack.contains(needle);
            return byCategory && bySearch;
        });
        // A copy, so later changes to filtered do not reorder what the grid and failover see until
        // filter() runs again.
        sorted = new ArrayList<>(filtered);
        if (sortMode.equals("NAME")) {
            sorted.sort(Comparator.comparing(Channel::name, String.CASE_INSENSITIVE_ORDER));
        } else if (sortMode.equals("CATEGORY")) {
            sorted.sort(Comparator.comparing(Channel::category, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(Channel::name, String.CASE_INSENSITIVE_ORDER));
        } else if (sortMode.equals("NUMBER")) {
            sorted.sort(Comparator.comparingInt(Channel::number));
        } else if (category.equals("Recently Watched")) {
            List<String> recentUrls = new ArrayList<>(recent);
            sorted.sort(Comparator.comparingInt(channel -> {
                int index = recentUrls.indexOf(channel.streamUrl());
                return index < 0 ? Integer.MAX_VALUE : index;
            }));
        }
        channelGrid.setChannels(sorted);
        // The grid gets a fresh predicate with each new list, so its favourite marks reflect the
        // current set.
        channelGrid.setFavouritePredicate(channel -> favourites.contains(channel.streamUrl()));
        sectionTitle.setText(category.equals("All") ? "All live channels" : category);
        if (sectionMeta != null) {
            sectionMeta.setText(String.format(Locale.ROOT, "%,d SIGNALS", sorted.size()));
        }
        if (channelCountMetric != null) {
            channelCountMetric.setText(String.format(Locale.ROOT, "%,d", all.size()));
        }
        if (categoryMetric != null) {
            categoryMetric.setText(category.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Used by sidebar buttons, which pass themselves, so the clicked button is highlighted
     * directly.
     */
    private void selectCategory(String selected, Button source) {
        category = selected;
        sidebar.getChildren().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .forEach(button -> button.getStyleClass().remove("selected"));
        source.getStyleClass().add("selected");
        filter();
    }

    /**
     * Used by the chips and the hero action, which have no sidebar button. It highlights sidebar
     * buttons whose label ends with the category, so Sports highlights the Sports button.
     */
    private void selectCategory(String selected) {
        category = selected;
        sidebar.getChildren().stream().filter(Button.class::isInstance).map(Button.class::cast).forEach(button -> {
            button.getStyleClass().remove("selected");
            if (button.getText().endsWith(selected)) {
                button.getStyleClass().add("selected");
            }
        });
        filter();
    }

    /**
     * Entry point for user-chosen channels; it resets failoverAttempts, while automatic failover
     * calls beginPlayback directly so its count accumulates.
     */
    private void play(Channel channel) {
        failoverAttempts = 0;
        beginPlayback(channel);
    }

    /**
     * Starts a channel and switches the window into player mode. It rejects the request with an
     * alert when the engine is missing or unavailable.
     */
    private void beginPlayback(Channel channel) {
        if (engine == null || !engine.available()) {
            showError("VLC video engine unavailable",
                    engine == null ? "The media engine is still starting." : engine.unavailableReason());
            return;
        }

        // A pending failover is cancelled first; otherwise its timer would start another channel
        // on top of this one.
        cancelFailover();
        if (slideshowTimer != null) {
            slideshowTimer.pause();
        }
        if (slideProgressTimer != null) {
            slideProgressTimer.pause();
        }
        // Restarting the same URL, as retry or a failover that wraps back round does, leaves
        // previous unchanged, so L still returns to a different channel.
        if (current != null
                && !current.streamUrl().equals(channel.streamUrl())) {
            previous = current;
        }
        current = channel;
        resumeUrl = channel.streamUrl();
        // Persisted on every start, so the next launch can offer CONTINUE for it.
        prefs.put("lastChannel", resumeUrl);
        playing = true;
        closeOverlays();
        home.setVisible(false);
        controls.setVisible(true);
        channelTitle.setText(channel.name());
        channelMeta.setText(channel.category() + "  •  Channel " + String.format("%03d", channel.number()));
        favouriteButton.setText(favourites.contains(channel.streamUrl()) ? "♥" : "♡");
        lastChannelButton.setDisable(previous == null);
        updateContinueAvailability();
        // Move to the front without duplicates, then trim to 40: playing a channel already fifth
        // in the list moves it to first and the size stays the same.
        recent.remove(channel.streamUrl());
        recent.addFirst(channel.streamUrl());
        while (recent.size() > 40) {
            recent.removeLast();
        }
        saveHistory();

        // The OSD labels come from the array stored by buildOsd; the banner gets a 3-digit number,
        // the name and the upper-cased category.
        Label[] labels = (Label[]) osd.getUserData();
        labels[0].setText(String.format("%03d", channel.number()));
        labels[1].setText(channel.name());
        labels[2].setText(channel.category().toUpperCase(Locale.ROOT) + "  •  LIVE");
        osd.setVisible(true);
        osd.setOpacity(1);
        showBufferingHud("Connecting to " + channel.name() + "…");

        // The watchdog is armed right after the switch, so a stream that never reaches PLAYING or
        // PAUSED triggers failover after 16 seconds.
        switcher.play(channel, profile.getValue());
        startPlaybackWatchdog();
        showControls();

        // The previous channel's timer is stopped, so only this channel's 3 seconds hide the OSD.
        if (osdTimer != null) {
            osdTimer.stop();
        }
        // A fresh 3-second timer, followed by a 350 ms fade.
        osdTimer = new PauseTransition(Duration.seconds(3));
        osdTimer.setOnFinished(e -> fadeOut(osd, 350));
        osdTimer.play();
    }

    /**
     * Any route back to the library (CHANNELS, C, Ctrl+F) stops playback when a channel is
     * playing.
     */
    private void showHome() {
        if (playing) {
            stopPlaybackAndShowHome();
            return;
        }
        revealHome();
    }

    /**
     * Ends playback from the UI: it clears player state, stops every playback timer, cancels the
     * switcher and returns to the library.
     */
    private void stopPlaybackAndShowHome() {
        playing = false;
        theater = false;
        // Theater is off again, so the sidebar it hid shows, unless it is collapsed.
        if (!sidebarCollapsed) {
            sidebar.setVisible(true);
        }
        cancelFailover();
        if (playbackWatchdog != null) {
            playbackWatchdog.stop();
        }
        if (hideTimer != null) {
            hideTimer.stop();
        }
        if (numberTimer != null) {
            numberTimer.stop();
        }
        // Any half-typed channel number is dropped, so its timer cannot start a channel after
        // playback ends.
        numberEntry.setLength(0);
        numberHud.setVisible(false);
        hidePlaybackNotices();
        closeOverlays();
        // switcher is null only if startup never finished.
        if (switcher != null) {
            switcher.cancel();
        }
        // Clear the last frame now and again after any pending frame update.
        video.setImage(null);
        Platform.runLater(() -> {
            if (!playing) {
                video.setImage(null);
            }
        });
        revealHome();
    }

    /**
     * Shows the library at full opacity, hides every player layer, restores the cursor and resumes
     * the carousel unless it is paused. It marks CHANNELS active, which callers may override
     * afterwards.
     */
    private void revealHome() {
        closeOverlays();
        home.setOpacity(1);
        home.setVisible(true);
        home.toFront();
        // Opacity is reset because fadeOut leaves controls at 0, which would make a later
        // setVisible(true) show nothing.
        controls.setOpacity(1);
        controls.setVisible(false);
        osd.setVisible(false);
        bufferingHud.setVisible(false);
        playbackStatus.setVisible(false);
        scene.setCursor(Cursor.DEFAULT);
        setActiveNav(channelsNav);
        if (slideshowTimer != null && !slideshowPaused) {
            slideshowTimer.play();
        }
        if (slideProgressTimer != null && !slideshowPaused) {
            slideProgressTimer.play();
        }
        // Channels played since the last filter changed recent, so that view is filtered again.
        if (category.equals("Recently Watched")) {
            filter();
        }
        channelGrid.requestFocus();
    }

    /**
     * Moves the grid selection by delta, then plays whatever the grid now has selected. Nothing
     * plays when the grid has no selection.
     */
    private void step(int delta) {
        channelGrid.move(delta);
        Channel selected = channelGrid.selectedChannel();
        if (selected != null) {
            play(selected);
        }
    }

    /**
     * PLAYING pauses. FAILED or STOPPED restarts the current channel through the switcher, since
     * there is nothing to resume. Any other state resumes the current channel; without a current
     * channel only the pause branch can act.
     */
    private void togglePlayback() {
        if (engine.stateProperty().get() == PlayerState.PLAYING) {
            engine.pause();
        } else if (current != null && (engine.stateProperty().get() == PlayerState.FAILED
                || engine.stateProperty().get() == PlayerState.STOPPED)) {
            switcher.play(current, profile.getValue());
        } else if (current != null) {
            engine.resume();
        }
    }

    /**
     * Flips and persists mute, then swaps the button glyph and its accessible text.
     */
    private void toggleMute() {
        muted = !muted;
        engine.setMuted(muted);
        prefs.putBoolean("muted", muted);
        if (muteButton != null) {
            muteButton.setText(muted ? "●" : "◕");
            muteButton.setAccessibleText(muted ? "Unmute" : "Mute");
        }
    }

    /**
     * The sidebar is changed only when not playing and not collapsed; showControls has an effect
     * only while playing.
     */
    private void toggleTheater() {
        theater = !theater;
        if (!playing && !sidebarCollapsed) {
            sidebar.setVisible(!theater);
        }
        showControls();
    }

    /**
     * Flips the stage's always-on-top flag, persists it and updates the pin button.
     */
    private void toggleAlwaysOnTop() {
        alwaysOnTop = !alwaysOnTop;
        stage.setAlwaysOnTop(alwaysOnTop);
        prefs.putBoolean("alwaysOnTop", alwaysOnTop);
        if (pinButton != null) {
            pinButton.setText(alwaysOnTop ? "⊙" : "○");
            pinButton.setAccessibleText(alwaysOnTop
                    ? "Stop keeping Aether TV on top" : "Keep Aether TV on top");
        }
        showControls();
    }

    /**
     * Set.remove returns false when the URL was absent, so a single call either removes a
     * favourite or adds it. The set is persisted at once.
     */
    private void toggleFavourite(Channel channel) {
        if (!favourites.remove(channel.streamUrl())) {
            favourites.add(channel.streamUrl());
        }
        saveHistory();
        channelGrid.setFavouritePredicate(candidate -> favourites.contains(candidate.streamUrl()));
        // The heart on the player bar changes only when the toggled channel is the one playing.
        if (current != null && current.streamUrl().equals(channel.streamUrl())) {
            favouriteButton.setText(favourites.contains(channel.streamUrl()) ? "♥" : "♡");
        }
        // In the Favourites view, a channel that is no longer a favourite must drop out, so the
        // view is filtered again.
        if (category.equals("Favourites")) {
            filter();
        }
    }

    /**
     * While playing, shows the player bar and cursor, then hides both after 4 seconds without
     * calls. Mouse moves call this, so moving the pointer restarts the countdown.
     */
    private void showControls() {
        if (!playing) {
            return;
        }
        controls.setVisible(true);
        controls.setOpacity(1);
        scene.setCursor(Cursor.DEFAULT);
        if (hideTimer != null) {
            hideTimer.stop();
        }
        hideTimer = new PauseTransition(Duration.seconds(4));
        hideTimer.setOnFinished(e -> {
            fadeOut(controls, 260);
            scene.setCursor(Cursor.NONE);
        });
        hideTimer.play();
    }

    /**
     * Collapses or expands the sidebar with a 320 ms animation of width, opacity and slide offset.
     * The final hide checks the flag again when the animation ends, so a quick re-expand is not
     * undone.
     */
    private void toggleSidebar() {
        if (sidebarHost == null) {
            return;
        }
        sidebarCollapsed = !sidebarCollapsed;
        if (sidebarCollapsed) {
            // Stay visible for the slide-out animation, but stop catching clicks.
            sidebar.setMouseTransparent(true);
        } else {
            sidebar.setVisible(true);
            sidebar.setMouseTransparent(false);
        }
        sidebarToggle.getStyleClass().remove("collapsed");
        if (sidebarCollapsed) {
            sidebarToggle.getStyleClass().add("collapsed");
        }

        // Width goes to 0 or 244 and the sidebar slides 42 pixels left as it fades; the clip set
        // in buildHome hides what moves outside the host.
        Timeline animation = new Timeline(new KeyFrame(Duration.millis(320),
                new KeyValue(sidebarHost.prefWidthProperty(), sidebarCollapsed ? 0 : 244, Interpolator.EASE_BOTH),
                new KeyValue(sidebar.opacityProperty(), sidebarCollapsed ? 0 : 1, Interpolator.EASE_BOTH),
                new KeyValue(sidebar.translateXProperty(), sidebarCollapsed ? -42 : 0, Interpolator.EASE_BOTH)));
        animation.setOnFinished(event -> {
            if (sidebarCollapsed) {
                sidebar.setVisible(false);
            }
        });
        animation.play();
    }

    /**
     * Maps engine states to on-video feedback. Progress states show the HUD; PLAYING clears the
     * watchdog, any failover and the notices; FAILED schedules failover.
     */
    private void handlePlaybackState(PlayerState state) {
        if (playbackStatus == null || bufferingHud == null) {
            return;
        }
        switch (state) {
            case CONNECTING -> showBufferingHud("Connecting to " + channelName() + "…");
            case BUFFERING -> showBufferingHud("Buffering " + channelName() + "…");
            case RECONNECTING -> showBufferingHud("Restoring " + channelName() + "…");
            case PLAYING -> {
                if (playbackWatchdog != null) {
                    playbackWatchdog.stop();
                }
                cancelFailover();
                hidePlaybackNotices();
            }
            case FAILED -> {
                if (playbackWatchdog != null) {
                    playbackWatchdog.stop();
                }
                scheduleFailover("That network stream did not respond.");
            }
            case STOPPED -> {
                // Only a stop during active playback with no failover pending shows the failure notice.
                if (playing && !failoverScheduled) {
                    showPlaybackFailure("The live stream stopped.");
                } else {
                    hidePlaybackNotices();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Fallback text for HUD messages when nothing has been started yet.
     */
    private String channelName() {
        return current == null ? "live channel" : current.name();
    }

    /**
     * Shows a message in the corner HUD and hides the failure card, so only one notice is on
     * screen.
     */
    private void showBufferingHud(String message) {
        playbackStatus.setVisible(false);
        bufferingMessage.setText(message);
        bufferingHud.setOpacity(1);
        bufferingHud.setVisible(true);
        bufferingHud.toFront();
    }

    /**
     * Shows the centred failure card with the reason and hides the HUD; the card's buttons offer
     * retry and next channel.
     */
    private void showPlaybackFailure(String reason) {
        bufferingHud.setVisible(false);
        playbackMessage.setText(reason + " Retry it or choose the next channel.");
        playbackStatus.setOpacity(1);
        playbackStatus.setVisible(true);
        playbackStatus.toFront();
    }

    private void hidePlaybackNotices() {
        bufferingHud.setVisible(false);
        playbackStatus.setVisible(false);
    }

    /**
     * Restarts the 16-second check for the channel just started; PLAYING and FAILED states stop it
     * early.
     */
    private void startPlaybackWatchdog() {
        if (playbackWatchdog != null) {
            playbackWatchdog.stop();
        }
        playbackWatchdog = new PauseTransition(Duration.seconds(16));
        playbackWatchdog.setOnFinished(event -> {
            PlayerState state = engine.stateProperty().get();
            // Fail over when no picture has arrived within the timeout.
            if (state != PlayerState.PLAYING && state != PlayerState.PAUSED) {
                scheduleFailover("No video signal arrived.");
            }
        });
        playbackWatchdog.play();
    }

    /**
     * Switches to the next channel after a delay, at most three times per user-started playback. A
     * second call while one is pending is ignored. Once failoverAttempts has reached 3, further
     * calls show the failure card instead.
     */
    private void scheduleFailover(String reason) {
        if (failoverScheduled) {
            return;
        }
        if (failoverAttempts >= 3) {
            showPlaybackFailure(reason);
            return;
        }
        failoverScheduled = true;
        failoverAttempts++;
        // The counter is shown with the message, so the first automatic switch reads 1/3.
        showBufferingHud(reason + " Trying next channel " + failoverAttempts + "/3…");
        // The reason stays on the HUD for 1.2 seconds before the next channel starts.
        failoverTimer = new PauseTransition(Duration.seconds(1.2));
        failoverTimer.setOnFinished(event -> {
            // The flag is cleared before beginPlayback, which calls cancelFailover itself, so the
            // new channel can schedule its own failover.
            failoverScheduled = false;
            Channel next = findNextPlayable();
            if (next == null) {
                showPlaybackFailure("No other channel is available in this view.");
            } else {
                beginPlayback(next);
            }
        });
        failoverTimer.play();
    }

    /**
     * Picks the channel after current in the sorted snapshot, falling back to the full list when
     * the view is empty, and wraps at the end.
     */
    private Channel findNextPlayable() {
        List<Channel> candidates = new ArrayList<>(sorted);
        if (candidates.isEmpty()) {
            candidates = new ArrayList<>(all);
        }
        if (candidates.isEmpty()) {
            return null;
        }
        // A current channel not found in the candidates leaves the index at -1, so the search
        // starts at the first candidate.
        int currentIndex = -1;
        if (current != null) {
            for (int index = 0; index < candidates.size(); index++) {
                if (candidates.get(index).streamUrl().equals(current.streamUrl())) {
                    currentIndex = index;
                    break;
                }
            }
        }
        // Offsets run from 1 to the list size. With five candidates and current at index 3, it
        // tries 4, 0, 1, 2 and finally 3 itself, and returns null only if every candidate is
        // skipped.
        for (int offset = 1; offset <= candidates.size(); offset++) {
            Channel next = candidates.get(Math.floorMod(currentIndex + offset, candidates.size()));
            String url = next.streamUrl().toLowerCase(Locale.ROOT);
            // Stream URLs containing youtube.com, youtu.be or twitch.tv are never chosen as
            // failover targets.
            if (!url.contains("youtube.com") && !url.contains("youtu.be")
                    && !url.contains("twitch.tv")) {
                return next;
            }
        }
        return null;
    }

    /**
     * Clears the pending flag and stops the timer, so a scheduled switch never fires.
     */
    private void cancelFailover() {
        failoverScheduled = false;
        if (failoverTimer != null) {
            failoverTimer.stop();
        }
    }

    /**
     * Installs the global pointer and keyboard handling on the root and the scene.
     */
    private void wireInput() {
        root.setOnMouseMoved(e -> showControls());
        // Scrolling during playback changes volume by 5 per event in the wheel's direction,
        // clamped to 0–150; at 148, scrolling up gives 150.
        root.setOnScroll(e -> {
            if (playing && !home.isVisible()) {
                volume.setValue(Math.max(0, Math.min(150, volume.getValue() + Math.signum(e.getDeltaY()) * 5)));
            }
        });
        // An event filter sees key presses before the focused control, which lets handleKey both
        // run shortcuts and pass keys to text fields.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, this::handleKey);

        // Primary clicks that did not land on a button are routed to the button under the pointer.
        scene.addEventFilter(MouseEvent.MOUSE_CLICKED, this::routePointerClick);
    }

    /**
     * Runs as a scene-level filter before the click reaches its target. Clicks whose target is a
     * Button, or sits inside one, are left alone so that button's own action is not fired twice.
     * A click that ends a drag, or lands on a resize handle, is left alone too.
     */
    private void routePointerClick(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY || !event.isStillSincePress()
                || event.getTarget() instanceof Node target && target.getStyleClass().contains("resize-handle")
                || buttonAncestor(event.getTarget()) != null) {
            return;
        }
        // The first enabled button in lookup order that is shown at the pointer (it and its
        // parents visible, inside the open overlay if any) gets the click, and no other button is
        // tried. The click is consumed, so the original target never sees it.
        for (Node candidate : root.lookupAll(".button")) {
            if (candidate instanceof Button button && shown(button) && !button.isDisabled()
                    && button.localToScene(button.getBoundsInLocal())
                            .contains(event.getSceneX(), event.getSceneY())) {
                button.fire();
                event.consume();
                return;
            }
        }
        // Falls back to focusing the search field when the click is over it and it is shown. The
        // caret goes to the end of the text.
        if (search != null && shown(search)
                && search.localToScene(search.getBoundsInLocal())
                        .contains(event.getSceneX(), event.getSceneY())) {
            search.requestFocus();
            search.positionCaret(search.getLength());
            event.consume();
        }
    }

    /**
     * True when the node and every ancestor are visible and, if an overlay is open, the node lies
     * inside the first visible one in the order guide, shortcuts, sources, health, about. With the
     * guide open, a home-view button never reaches guideOverlay on the walk up, so it is not
     * shown.
     */
    private boolean shown(Node node) {
        Node overlay = Stream.of(guideOverlay, shortcutOverlay, sourcesOverlay, healthOverlay, aboutOverlay)
                .filter(Node::isVisible)
                .findFirst()
                .orElse(null);
        boolean inOverlay = overlay == null;
        for (Node current = node; current != null; current = current.getParent()) {
            if (!current.isVisible()) {
                return false;
            }
            if (current == overlay) {
                inOverlay = true;
            }
        }
        return inOverlay;
    }

    /**
     * Walks from the click target up through its parents and returns the first Button, or null
     * when the target is not a Node or has no Button ancestor.
     */
    private Button buttonAncestor(Object target) {
        if (!(target instanceof Node node)) {
            return null;
        }
        Node current = node;
        while (current != null) {
            if (current instanceof Button button) {
                return button;
            }
            current = current.getParent();
        }
        return null;
    }

    /**
     * Handles every key press for the scene. Ctrl+F and Escape work everywhere; other shortcuts
     * apply only when no text input has focus; keys it does not handle are left unconsumed.
     */
    private void handleKey(KeyEvent event) {
        boolean textEntry = scene.getFocusOwner() instanceof TextInputControl;
        // Works even while typing. It goes through showHome, so it stops playback first if a
        // channel is playing.
        if (event.isControlDown() && event.getCode() == KeyCode.F) {
            showHome();
            search.requestFocus();
            search.selectAll();
            event.consume();
            return;
        }
        if (textEntry && event.getCode() == KeyCode.ESCAPE) {
            // Escape while typing clears the search and returns focus to the grid.
            search.clear();
            channelGrid.requestFocus();
            event.consume();
            return;
        }
        // Escape leaves fullscreen first, then closes an open overlay, and only then hides a home
        // view that covers playback; it takes one of these steps per press.
        if (event.getCode() == KeyCode.ESCAPE) {
            if (stage.isFullScreen()) {
                stage.setFullScreen(false);
            } else if (guideOverlay.isVisible() || shortcutOverlay.isVisible()
                    || sourcesOverlay.isVisible() || healthOverlay.isVisible() || aboutOverlay.isVisible()) {
                closeOverlays();
            } else if (home.isVisible() && playing) {
                home.setVisible(false);
                showControls();
            }
            event.consume();
            return;
        }
        if (textEntry) {
            // Let editing keys such as Backspace, Delete and arrows reach the
            // focused TextField instead of being consumed as global shortcuts.
            return;
        }
        // Keypad keys count only when they produce a digit character, so keypad arrows and other
        // non-digit keypad keys are not taken as channel numbers.
        if (event.getCode().isDigitKey()
                || (event.getCode().isKeypadKey() && event.getText().matches("\\d"))) {
            acceptChannelDigit(event.getText());
            event.consume();
            return;
        }
        switch (event.getCode()) {
            case SPACE -> togglePlayback();
            case F -> stage.setFullScreen(!stage.isFullScreen());
            case T -> toggleTheater();
            case M -> toggleMute();
            case P -> toggleAlwaysOnTop();
            case L -> playLastChannel();
            case C -> showHome();
            case G -> showGuide();
            case PAGE_UP -> step(-1);
            case PAGE_DOWN -> step(1);
            // On the library, up and down move one grid row; in the player they change volume by 5
            // within 0–150.
            case UP -> {
                if (home.isVisible()) {
                    channelGrid.moveRow(-1);
                } else {
                    volume.setValue(Math.min(150, volume.getValue() + 5));
                }
            }
            case DOWN -> {
                if (home.isVisible()) {
                    channelGrid.moveRow(1);
                } else {
                    volume.setValue(Math.max(0, volume.getValue() - 5));
                }
            }
            // On the library, the left key moves one box; in the player it switches to the
            // previous channel through step. RIGHT and D mirror this.
            case LEFT, A -> {
                if (home.isVisible()) {
                    channelGrid.move(-1);
                } else {
                    step(-1);
                }
            }
            case RIGHT, D -> {
                if (home.isVisible()) {
                    channelGrid.move(1);
                } else {
                    step(1);
                }
            }
            // An open guide with a selection takes priority; otherwise the library plays its
            // selected box, and in the player Enter does nothing.
            case ENTER -> {
                if (guideOverlay.isVisible() && guideList.getSelectionModel().getSelectedItem() != null) {
                    play(guideList.getSelectionModel().getSelectedItem());
                } else if (home.isVisible()) {
                    channelGrid.playSelected();
                }
            }
            // Only Shift with the slash key opens the shortcuts. A plain slash returns before the
            // consume below, so the key passes through.
            case SLASH -> {
                if (!event.isShiftDown()) {
                    return;
                }
                showShortcuts();
            }
            // Unhandled keys return without being consumed, so they still reach their target.
            default -> {
                return;
            }
        }
        event.consume();
    }

    /**
     * Fills the guide from the filtered view, which keeps load order rather than the sort mode,
     * then selects the first row and focuses the list so Enter works at once.
     */
    private void showGuide() {
        closeOverlays();
        setActiveNav(guideNav);
        guideList.getItems().setAll(filtered);
        guideOverlay.setVisible(true);
        guideOverlay.toFront();
        if (!guideList.getItems().isEmpty()) {
            guideList.getSelectionModel().selectFirst();
        }
        guideList.requestFocus();
    }

    private void showShortcuts() {
        closeOverlays();
        shortcutOverlay.setVisible(true);
        shortcutOverlay.toFront();
    }

    /**
     * Opens the source library with its first entry selected, which also enables COPY LINK.
     */
    private void showSources() {
        closeOverlays();
        sourcesOverlay.setVisible(true);
        sourcesOverlay.toFront();
        if (!sourceList.getItems().isEmpty()) {
            sourceList.getSelectionModel().selectFirst();
        }
        sourceList.requestFocus();
    }

    private void showAbout() {
        closeOverlays();
        aboutOverlay.setVisible(true);
        aboutOverlay.toFront();
    }

    /**
     * Hides all five overlays. The null checks let it run before the overlays are built.
     */
    private void closeOverlays() {
        if (guideOverlay != null) {
            guideOverlay.setVisible(false);
        }
        if (shortcutOverlay != null) {
            shortcutOverlay.setVisible(false);
        }
        if (sourcesOverlay != null) {
            sourcesOverlay.setVisible(false);
        }
        if (healthOverlay != null) {
            healthOverlay.setVisible(false);
        }
        if (aboutOverlay != null) {
            aboutOverlay.setVisible(false);
        }
    }

    /**
     * Resets to the All category, highlights the All sidebar button and refilters; HOME uses it
     * before showing the library.
     */
    private void selectAllCategory() {
        category = "All";
        sidebar.getChildren().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .forEach(button -> {
                    button.getStyleClass().remove("selected");
                    if (button.getText().endsWith("All")) {
                        button.getStyleClass().add("selected");
                    }
                });
        filter();
    }

    /**
     * Moves the active style to one navigation button; null clears all three, and calls before the
     * top bar exists are ignored.
     */
    private void setActiveNav(Button active) {
        if (homeNav == null) {
            return;
        }
        for (Button button : List.of(homeNav, channelsNav, guideNav)) {
            button.getStyleClass().remove("active");
        }
        if (active != null) {
            active.getStyleClass().add("active");
        }
    }

    /**
     * Collects typed channel digits and plays the first channel in the full list with that number,
     * one second after the last digit. Typing 0, 0, 7 plays channel 7; after four digits, the next
     * digit starts a new number.
     */
    private void acceptChannelDigit(String input) {
        String digits = input == null ? "" : input.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return;
        }
        if (numberEntry.length() >= 4) {
            numberEntry.setLength(0);
        }
        numberEntry.append(digits);
        numberHud.setText(numberEntry.toString());
        numberHud.setVisible(true);
        numberHud.setOpacity(1);
        numberHud.toFront();
        if (numberTimer != null) {
            numberTimer.stop();
        }
        numberTimer = new PauseTransition(Duration.seconds(1));
        numberTimer.setOnFinished(event -> {
            // Safe to parse: the buffer holds one to four digits whenever this timer fires.
            int requested = Integer.parseInt(numberEntry.toString());
            numberEntry.setLength(0);
            // The search runs over all channels, ignoring category and search; when no channel has
            // the number, the HUD fades without playing anything.
            all.stream().filter(channel -> channel.number() == requested).findFirst().ifPresentOrElse(this::play,
                    () -> fadeOut(numberHud, 220));
            numberHud.setVisible(false);
        });
        numberTimer.play();
    }

    /**
     * Restores persisted state into fields before any UI is built. recent is filled with addLast,
     * so the stored most-recent-first order is kept.
     */
    private void loadHistory() {
        decode(prefs.get("favourites", "")).forEach(favourites::add);
        decode(prefs.get("recent", "")).forEach(recent::addLast);
        resumeUrl = prefs.get("lastChannel", "");
        muted = prefs.getBoolean("muted", false);
        alwaysOnTop = prefs.getBoolean("alwaysOnTop", false);
        slideshowPaused = prefs.getBoolean("slideshowPaused", false);
        String storedMode = prefs.get("sortMode", "DEFAULT");
        // An unrecognised stored mode falls back to DEFAULT, so filter() and sortLabel only ever
        // see known values.
        sortMode = Set.of("DEFAULT", "NAME", "CATEGORY", "NUMBER").contains(storedMode)
                ? storedMode : "DEFAULT";
    }

    /**
     * Rewrites both lists in full whenever either changes.
     */
    private void saveHistory() {
        prefs.put("favourites", encode(favourites));
        prefs.put("recent", encode(recent));
    }

    /**
     * Each value's UTF-8 bytes become one URL-safe Base64 token without padding, joined by |. That
     * character is not in the Base64 alphabet, so the separator cannot occur inside a token. An
     * empty collection gives an empty string.
     */
    private String encode(Collection<String> values) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return values.stream()
                .map(value -> encoder.encodeToString(value.getBytes(StandardCharsets.UTF_8)))
                .collect(Collectors.joining("|"));
    }

    /**
     * Reverses encode. A null or blank input gives an empty list, and each token is decoded on its
     * own, so one bad token drops only that entry.
     */
    private List<String> decode(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return List.of();
        }
        Base64.Decoder decoder = Base64.getUrlDecoder();
        List<String> values = new ArrayList<>();
        for (String token : encoded.split("\\|")) {
            try {
                values.add(new String(decoder.decode(token), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
                // Skip entries that are not valid Base64.
            }
        }
        return values;
    }

    /**
     * Reads the stored profile name and falls back to BALANCED when the key is missing or the name
     * no longer matches a constant.
     */
    private BufferProfile savedBufferProfile() {
        try {
            return BufferProfile.valueOf(prefs.get("bufferProfile", BufferProfile.BALANCED.name()));
        } catch (IllegalArgumentException unrecognised) {
            return BufferProfile.BALANCED;
        }
    }

    /**
     * Returns the first loaded channel with exactly this stream URL; a null or blank URL gives
     * empty without searching.
     */
    private Optional<Channel> channelForUrl(String url) {
        if (url == null || url.isBlank()) {
            return Optional.empty();
        }
        return all.stream().filter(channel -> channel.streamUrl().equals(url)).findFirst();
    }

    /**
     * CONTINUE is enabled when something has been played this session or the saved resumeUrl
     * matches a loaded channel, so it stays disabled until the first load completes.
     */
    private void updateContinueAvailability() {
        if (continueButton == null) {
            return;
        }
        continueButton.setDisable(current == null && channelForUrl(resumeUrl).isEmpty());
    }

    /**
     * Prefers the current channel and otherwise the saved URL's channel, resetting failover
     * attempts as any user-started playback does.
     */
    private void continueWatching() {
        Channel target = current != null ? current : channelForUrl(resumeUrl).orElse(null);
        if (target != null) {
            failoverAttempts = 0;
            beginPlayback(target);
        }
    }

    /**
     * Goes to previous when set. With nothing played yet this session it falls back to the saved
     * URL; with a current channel but no previous it does nothing.
     */
    private void playLastChannel() {
        Channel target = previous != null ? previous
                : (current == null ? channelForUrl(resumeUrl).orElse(null) : null);
        if (target != null) {
            failoverAttempts = 0;
            beginPlayback(target);
        }
    }

    /**
     * Replaces any running sleep timer. Zero only cancels and resets the label; other values stop
     * playback and return to the library after that many minutes.
     */
    private void setSleepTimer(int minutes) {
        sleepMinutes = minutes;
        if (sleepTimer != null) {
            sleepTimer.stop();
        }
        sleepButton.setText(minutes == 0 ? "☾  SLEEP" : "☾  " + minutes + "m");
        if (minutes == 0) {
            return;
        }
        sleepTimer = new PauseTransition(Duration.minutes(minutes));
        sleepTimer.setOnFinished(event -> {
            sleepMinutes = 0;
            sleepButton.setText("☾  SLEEP");
            stopPlaybackAndShowHome();
            sourceStatus.setText("Sleep timer finished — playback stopped");
        });
        sleepTimer.play();
        showControls();
    }

    /**
     * Lets the user pick a local M3U or M3U8 file and replaces the entire channel list with its
     * parsed contents. A cancelled dialog returns without changes.
     */
    private void chooseSource() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Add M3U / M3U8 playlist");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("IPTV playlists", "*.m3u", "*.m3u8"));
        File selected = chooser.showOpenDialog(stage);
        if (selected == null) {
            return;
        }
        sourceStatus.setText("Loading " + selected.getName() + "…");
        CompletableFuture.supplyAsync(() -> {
            try {
                // Parsing runs on a worker thread, and try-with-resources closes the file stream
                // whether the parse succeeds or throws.
                try (InputStream input = Files.newInputStream(selected.toPath())) {
                    return new M3UParser().parse(input);
                }
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }, io).whenComplete((loaded, error) -> Platform.runLater(() -> {
            if (error != null) {
                // error is the CompletionException from the supplier, so its cause carries the
                // message of the I/O or parse exception.
                showError("Playlist could not be opened", error.getCause().getMessage());
            } else {
                lastSync = "LOCAL • " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                // Replaces all channels and resets the category to All so the new list is not
                // hidden by an old filter; built-in channels return only through a new sync.
                all.setAll(loaded);
                category = "All";
                filter();
                sourceStatus.setText(loaded.size() + " channels ready from " + selected.getName());
                updateHealth();
            }
        }));
    }

    /**
     * Fades the home view in from transparent while scaling it from 98.5% to full size, both over
     * 420 ms, at the same time.
     */
    private void animateStartup() {
        home.setOpacity(0);
        home.setScaleX(.985);
        home.setScaleY(.985);
        FadeTransition fade = new FadeTransition(Duration.millis(420), home);
        fade.setToValue(1);
        ScaleTransition scale = new ScaleTransition(Duration.millis(420), home);
        scale.setToX(1);
        scale.setToY(1);
        fade.play();
        scale.play();
    }

    /**
     * The zero-time frame updates the clock and date, and the empty 30-second frame sets the cycle
     * length, so the labels refresh at start and then every 30 seconds; the minute can show up to
     * 30 seconds late.
     */
    private void startClock() {
        Timeline timeline = new Timeline(new KeyFrame(Duration.ZERO,
                e -> {
                    clock.setText(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
                    if (dateLabel != null) {
                        // Weekday, day and month names are formatted in English and upper-cased
                        // with Locale.ROOT, so they do not change with the system locale.
                        dateLabel.setText(LocalDate.now().format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)).toUpperCase(Locale.ROOT));
                    }
                }),
                new KeyFrame(Duration.seconds(30)));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }
    /**
     * Loads a new Image on each call; requireNonNull fails fast if the resource is missing.
     */
    private Image brandImage() {
        return new Image(Objects.requireNonNull(App.class.getResourceAsStream(BRAND_ASSET)));
    }

    /**
     * Square logo of the given size with its ratio kept. It ignores the mouse, so clicks pass to
     * whatever contains it.
     */
    private ImageView brandLogo(double size) {
        ImageView logo = new ImageView(brandImage());
        logo.setFitWidth(size);
        logo.setFitHeight(size);
        logo.setPreserveRatio(true);
        logo.setSmooth(true);
        logo.setCache(true);
        logo.setMouseTransparent(true);
        return logo;
    }

    /**
     * Top navigation button; setActiveNav moves the active style between these.
     */
    private Button nav(String text) {
        Button b = new Button(text);
        b.getStyleClass().add("nav-button");
        return b;
    }

    /**
     * Text button with an accessible description for screen readers, styled as a player control.
     */
    private Button control(String text, String accessibleText) {
        Button b = new Button(text);
        b.getStyleClass().add("control-button");
        b.setAccessibleText(accessibleText);
        return b;
    }

    /**
     * Like control, but the content is a vector icon instead of text.
     */
    private Button iconControl(String icon, String accessibleText) {
        Button button = new Button();
        button.setGraphic(vectorIcon(icon, "control-icon"));
        button.getStyleClass().add("control-button");
        button.setAccessibleText(accessibleText);
        return button;
    }

    /**
     * Minimize, maximize or close button for the undecorated window.
     */
    private Button windowButton(String icon, String accessibleText) {
        Button button = new Button();
        button.setGraphic(vectorIcon(icon, "window-icon"));
        button.getStyleClass().add("window-button");
        button.setAccessibleText(accessibleText);
        return button;
    }

    /**
     * Sidebar row with icon and label; the label text is what selectCategory(String) and
     * selectAllCategory match against.
     */
    private Button sidebarButton(String icon, String text) {
        Button button = new Button(text, vectorIcon(icon, "sidebar-icon"));
        button.getStyleClass().add("category-button");
        button.setContentDisplay(ContentDisplay.LEFT);
        button.setGraphicTextGap(13);
        button.setAlignment(Pos.CENTER_LEFT);
        button.setMaxWidth(Double.MAX_VALUE);
        return button;
    }

    /**
     * Vector icon from a named path. Even-odd filling makes inner sub-paths into holes, and mouse
     * transparency lets clicks fall through to the owning button.
     */
    private SVGPath vectorIcon(String name, String styleClass) {
        SVGPath icon = new SVGPath();
        icon.setContent(iconPath(name));
        icon.setFillRule(FillRule.EVEN_ODD);
        icon.getStyleClass().add(styleClass);
        icon.setMouseTransparent(true);
        return icon;
    }

    /**
     * Path data for each icon name used in this class; any other name gets the default path.
     */
    private String iconPath(String name) {
        return switch (name) {
            case "menu" -> "M2 3h16v2H2V3m0 6h16v2H2V9m0 6h16v2H2v-2";
            case "plus" -> "M9 2h2v7h7v2h-7v7H9v-7H2V9h7V2";
            case "search" -> "M9 3a6 6 0 1 1 0 12A6 6 0 0 1 9 3m0 2a4 4 0 1 0 0 8 4 4 0 0 0 0-8m4.2 9.6 1.4-1.4L20 18.6 18.6 20l-5.4-5.4";
            case "minimize" -> "M3 9h14v2H3V9";
            case "maximize" -> "M3 3h14v14H3V3m2 2v10h10V5H5";
            case "close" -> "M3.4 2 10 8.6 16.6 2 18 3.4 11.4 10 18 16.6 16.6 18 10 11.4 3.4 18 2 16.6 8.6 10 2 3.4Z";
            case "grid" -> "M3 3h8v8H3V3m10 0h8v8h-8V3M3 13h8v8H3v-8m10 0h8v8h-8v-8";
            case "heart" -> "M12 21 10.6 19.7C5.4 15 2 11.9 2 8.1 2 5 4.4 3 7.3 3c1.7 0 3.4.8 4.7 2.2C13.3 3.8 15 3 16.7 3 19.6 3 22 5 22 8.1c0 3.8-3.4 6.9-8.6 11.6L12 21";
            case "history" -> "M12 3a9 9 0 1 1-8.3 5.5L1 8.5 4.7 4.8 8.4 8.5H5.8A7 7 0 1 0 12 5v3h2v5.2l4 2.3 1-1.7-3-1.8V8h-2v5.2l-2-1.2V3";
            case "news" -> "M4 3h13a3 3 0 0 1 3 3v14H6a2 2 0 0 1-2-2V3m3 4v2h7V7H7m0 4v2h10v-2H7m0 4v2h10v-2H7";
            case "trophy" -> "M7 3h10v2h4v3a5 5 0 0 1-5 5h-1a4 4 0 0 1-2 1.7V18h4v2H7v-2h4v-3.3A4 4 0 0 1 9 13H8a5 5 0 0 1-5-5V5h4V3m0 4H5v1a3 3 0 0 0 3 3h1A8 8 0 0 1 7 7m10 0a8 8 0 0 1-2 4h1a3 3 0 0 0 3-3V7h-2";
            case "movie" -> "M3 4h18v16H3V4m2 2v3h3V6H5m5 0v3h4V6h-4m6 0v3h3V6h-3M5 12v6h14v-6H5";
            case "star" -> "M12 2.5 15 9l7 .8-5.2 4.7 1.5 7-6.3-3.6-6.3 3.6 1.5-7L2 9.8 9 9l3-6.5";
            case "music" -> "M9 4v11.3A3.5 3.5 0 1 1 7 12V6l11-2v9.3a3.5 3.5 0 1 1-2-3.2V2L9 4";
            case "kids" -> "M12 2a10 10 0 1 1 0 20 10 10 0 0 1 0-20m-4 7a1.5 1.5 0 1 0 0 3 1.5 1.5 0 0 0 0-3m8 0a1.5 1.5 0 1 0 0 3 1.5 1.5 0 0 0 0-3m-8 6c1 2 2.4 3 4 3s3-1 4-3h-2c-.6.8-1.2 1-2 1s-1.4-.2-2-1H8";
            case "radio" -> "M4 7h16v13H4V7m3 3v7h8v-7H7m11 1a1 1 0 1 0 0 2 1 1 0 0 0 0-2M7 4l10-2 .4 2L7.4 6 7 4";
            case "keyboard" -> "M3 5h18v14H3V5m3 3v2h2V8H6m4 0v2h2V8h-2m4 0v2h2V8h-2m4 0v2h1V8h-1M6 12v2h2v-2H6m4 0v2h2v-2h-2m4 0v2h2v-2h-2m4 0v2h1v-2h-1M7 16h10v-1H7v1";
            case "info" -> "M12 2a10 10 0 1 1 0 20 10 10 0 0 1 0-20m-1 8v7h2v-7h-2m0-4v2h2V6h-2";
            case "pulse" -> "M3 12h4l2.2-6 4.1 12 2.4-6H21v2h-3.9l-4 10L9 12l-.6 2H3v-2";
            case "chevron-left" -> "M14.6 3 7.6 10l7 7 1.4-1.4-5.6-5.6L16 4.4 14.6 3";
            case "chevron-right" -> "M9.4 3 8 4.4l5.6 5.6L8 15.6 9.4 17l7-7-7-7";
            case "pause" -> "M5 3h4v14H5V3m6 0h4v14h-4V3";
            case "play" -> "M6 3 17 10 6 17V3";
            case "database" -> "M12 2c5 0 9 1.8 9 4s-4 4-9 4-9-1.8-9-4 4-4 9-4m-9 8c1.8 1.5 5 2.3 9 2.3s7.2-.8 9-2.3v4c0 2.2-4 4-9 4s-9-1.8-9-4v-4m0 8c1.8 1.5 5 2.3 9 2.3s7.2-.8 9-2.3v2c0 2.2-4 4-9 4s-9-1.8-9-4v-2";
            default -> "M4 4h16v16H4V4";
        };
    }
    /**
     * Label with one extra style class, used for badges and tags.
     */
    private Label pill(String text, String style) {
        Label label = new Label(text);
        label.getStyleClass().add(style);
        return label;
    }

    /**
     * Adds the value style to the label passed in, so later setText calls on that field update
     * this card.
     */
    private VBox metric(Label value, String caption) {
        value.getStyleClass().add("metric-value");
        Label label = new Label(caption);
        label.getStyleClass().add("metric-label");
        VBox box = new VBox(3, value, label);
        box.getStyleClass().add("metric-card");
        box.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    /**
     * Quick filter chip that switches the library to target.
     */
    private Button filterChip(String text, String target) {
        Button button = new Button(text);
        button.getStyleClass().add("filter-chip");
        button.setOnAction(event -> selectCategory(target));
        return button;
    }

    /**
     * Display text for the player state; PLAYING reads as EXCELLENT, and states without a case
     * show their enum name.
     */
    private String pretty(PlayerState state) {
        return switch (state) {
            case CONNECTING -> "CONNECTING…";
            case BUFFERING -> "BUFFERING…";
            case RECONNECTING -> "RECONNECTING…";
            case PLAYING -> "EXCELLENT";
            case FAILED -> "STREAM UNAVAILABLE";
            default -> state.name();
        };
    }

    /**
     * Fades the node to transparent and then hides it. Opacity stays at 0, so code that shows the
     * node again sets opacity back to 1 first.
     */
    private void fadeOut(Node node, int millis) {
        FadeTransition fade = new FadeTransition(Duration.millis(millis), node);
        fade.setToValue(0);
        fade.setOnFinished(e -> node.setVisible(false));
        fade.play();
    }

    /**
     * Shows a modal error dialog without waiting for it to close.
     */
    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText(title);
        alert.setContentText(message);
        alert.show();
    }

    /**
     * Stops the remaining timers, cancels any stream and closes the engine, then interrupts worker
     * threads with shutdownNow so in-flight loads do not keep running.
     */
    @Override
    public void stop() throws Exception {
        if (sleepTimer != null) sleepTimer.stop();
        if (slideshowTimer != null) slideshowTimer.stop();
        if (slideProgressTimer != null) slideProgressTimer.stop();
        if (switcher != null) switcher.cancel();
        if (engine != null) engine.close();
        io.shutdownNow();
    }
}
