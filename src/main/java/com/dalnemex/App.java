/*
 * Runs a desktop live-television player. It shows a splash window, builds the media engine on a
 * virtual thread, and then replaces the splash with the main scene: home page, video layer,
 * control bar and five overlays. Channel lists come from the built-in directories or from a chosen
 * playlist file and land in all. From there they flow through filter into the filtered list, the
 * sorted view and the box-art grid. Every play request passes through beginPlayback, which updates
 * history and on-screen labels and hands the channel to the switch service. Engine state changes
 * then drive the buffering HUD, the failure panel and automatic failover to the next channel in
 * the view. Favourites, recent history, volume, mute, pinning, sort mode, slideshow state and
 * buffer profile persist in user preferences.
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

import javafx.animation.Animation;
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
import javafx.geometry.Bounds;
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
import javafx.scene.input.KeyCombination;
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
 * Aether TV 2.7 application composition and interaction controller.
 */
public final class App extends Application
{
    /**
     * Appears on the splash, in both window titles, in the brand lockup beside the logo, in the
     * About panel and on the first line of the diagnostic report.
     */
    private static final String VERSION = "2.7";
    /**
     * Publisher name used in both window titles, in the About panel and in the diagnostic report;
     * the brand lockup and the sidebar card carry their own literal text instead.
     */
    private static final String COMPANY = "Kestrel Labs";
    /**
     * Printed on the splash credit line, in the About panel and in the diagnostic report; the
     * sidebar card shows its own separate uppercase text.
     */
    private static final String COPYRIGHT = "© 2026 Kestrel Labs. All rights reserved.";
    /**
     * Classpath resource read by brandImage, which opens a new stream on every call, so the window
     * icon and each logo view load the asset separately.
     */
    private static final String BRAND_ASSET = "/icons/aether-tv-brand-2.7.png";
    /**
     * Order matters, since slideIndex indexes this list. style values are CSS classes on the hero
     * panel, and target is a category name.
     */
    private static final List<EditorialSlide> EDITORIAL_SLIDES = List.of(
            new EditorialSlide("THE GLOBAL DIRECTORY", "Television without\nthe borders.", "Explore thousands of public stations in a fast, private, beautifully organized live library.", "EXPLORE LIVE TV", "All", "slide-mint", "WORLDWIDE • ALWAYS ON"),
            new EditorialSlide("THE NEWSROOM", "The world moves.\nStay with it.", "Move directly into rolling coverage and independent news channels from across the globe.", "OPEN THE NEWSROOM", "News", "slide-blue", "BREAKING • GLOBAL"),
            new EditorialSlide("MATCHDAY LIVE", "Every match has\na front-row seat.", "Find sports networks, event coverage and live competition without leaving your library.", "BROWSE LIVE SPORTS", "Sports", "slide-violet", "LIVE EVENTS • SPORTS"),
            new EditorialSlide("THE FILM ROOM", "Settle in for\nsomething great.", "Discover movie channels, classic cinema and entertainment streams in one cinematic shelf.", "ENTER THE FILM ROOM", "Movies", "slide-rose", "MOVIES • ENTERTAINMENT"),
            new EditorialSlide("YOUR COLLECTION", "The channels you love.\nOne click away.", "Build a personal favourites shelf and return to recent channels instantly.", "VIEW FAVOURITES", "Favourites", "slide-gold", "PERSONAL • PRIVATE")
    );

    /**
     * Both stay null until finishStartup runs, and they are never set if engine construction
     * fails. updateHealth, diagnosticReport, beginPlayback and stop check for null for this
     * reason. switcher is built around this same engine and is the path used for every play
     * request.
     */
    private MediaEngine engine; private ChannelSwitchService switcher;
    /**
     * Used only by loadBuiltIn, which calls it on the io executor rather than the FX thread.
     */
    private final PlaylistService playlists=new PlaylistService();
    /**
     * One virtual thread per task. Engine construction, built-in directory loads and playlist file
     * parsing all run here, and stop shuts it down with shutdownNow.
     */
    private final ExecutorService io=Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Master channel list. It is only ever replaced whole with setAll, after a directory load or a
     * chosen file. Number entry, channelForUrl, the health channel count and the empty-view
     * fallback in findNextPlayable all read it directly, ignoring category and search.
     */
    private final ObservableList<Channel> all=FXCollections.observableArrayList();
    /**
     * Tracks changes to all, but its predicate is set only by filter. showGuide copies this list
     * rather than view, so the guide shows source order and ignores the chosen sort mode.
     */
    private final FilteredList<Channel> filtered=new FilteredList<>(all);
    /**
     * The filtered channels in the grid's order, as filter last set them; failover follows it.
     */
    private List<Channel> view=List.of();

    /**
     * scene first holds the splash and is replaced by the main scene in finishStartup. root is the
     * main scene's root and stays null until then.
     */
    private Stage stage; private Scene scene; private StackPane root;
    /**
     * The five overlays are hidden scrims above the home page. The show methods reveal one at a
     * time after closeOverlays, and shown treats a visible one as the only place where routed
     * clicks may land.
     */
    private StackPane guideOverlay, shortcutOverlay, sourcesOverlay, healthOverlay, aboutOverlay, sidebarHost, heroPanel;
    /**
     * home is the library page laid over the video layer. Many handlers check its visibility to
     * choose between browsing and playback behaviour, for example arrow keys moving the grid
     * versus changing volume.
     */
    private BorderPane home; private ImageView video;
    /**
     * osd carries its number, title and meta labels in userData; buildOsd sets that array and
     * beginPlayback reads it.
     */
    private VBox sidebar, controls, osd, playbackStatus; private HBox titleBar, bufferingHud; private ChannelBoxArtGrid channelGrid;
    /**
     * guideList is refilled each time the guide opens; sourceList holds the fixed source catalogue
     * and never changes.
     */
    private ListView<Channel> guideList; private ListView<PlaylistService.SourceDefinition> sourceList;
    /**
     * The six health value labels stay null until buildHealth runs. updateHealth tests
     * healthEngine before writing any of them.
     */
    private TextField search; private Label sourceStatus,sectionTitle,sectionMeta,channelTitle,channelMeta,stateLabel,clock,dateLabel,playbackMessage,bufferingMessage,channelCountMetric,categoryMetric,networkMetric,slideEyebrow,slideTitle,slideCopy,slideCounter,slideDescriptor,healthEngine,healthPlayback,healthSources,healthChannels,healthBuffer,healthSync;
    /**
     * volume runs from 0 to 150 and is also moved by scroll and arrow keys. profile holds the
     * buffer profile passed to every play call.
     */
    private Slider volume; private ComboBox<BufferProfile> profile; private MenuButton sleepButton, sortButton;
    /**
     * The enabled state of continueButton and lastChannelButton is recomputed on each play, and
     * the state of continueButton also on each list load.
     */
    private Button favouriteButton,homeNav,channelsNav,guideNav,sidebarToggle,playbackRetry,playbackNext,continueButton,lastChannelButton,muteButton,pinButton,playlistButton,refreshButton,slideAction,slidePlayPause;
    private Label numberHud; private HBox slideDots; private ProgressBar slideProgress; private ProgressIndicator playbackSpinner;
    /**
     * Each timer is replaced with a new instance when it is reused. hideTimer, numberTimer,
     * osdTimer, sleepTimer and the watchdog stop the old instance first, and failoverTimer is only
     * created when no failover is pending, so at most one of each kind runs.
     */
    private PauseTransition hideTimer,numberTimer,playbackWatchdog,failoverTimer,sleepTimer,osdTimer; private Timeline slideshowTimer, slideProgressTimer;

    /**
     * These fields are read and written only on the FX thread; background results arrive through
     * Platform.runLater.
     */
    private Channel current, previous; private String category="All", resumeUrl="", sortMode="DEFAULT", lastSync="Not synced yet"; private boolean playing,muted,theater,sidebarCollapsed,failoverScheduled,alwaysOnTop,slideshowPaused; private int failoverAttempts,sleepMinutes,slideIndex;
    /**
     * Favourites and recent hold stream URLs rather than Channel objects, so they still match
     * after the list is reloaded.
     */
    private final Set<String> favourites=new HashSet<>(); private final Deque<String> recent=new ArrayDeque<>(); private final StringBuilder numberEntry=new StringBuilder();
    /**
     * User preference node for this package. Keys read or written: volume, bufferProfile,
     * lastChannel, muted, alwaysOnTop, slideshowPaused, sortMode, favourites and recent.
     */
    private final Preferences prefs=Preferences.userNodeForPackage(App.class);

    /**
     * launch constructs the application and calls start on the JavaFX application thread.
     */
    public static void main(String[] args){launch(args);}

    /**
     * initStyle is only allowed before the stage is first shown, so it precedes showStartupWindow.
     */
    @Override public void start(Stage s){ this.stage=s; stage.initStyle(StageStyle.UNDECORATED); showStartupWindow();
        // The media engine is built on a virtual thread so the splash stays responsive. Both
        // outcomes are handed back to the FX thread, since they replace the scene.
        CompletableFuture.supplyAsync(VlcMediaEngine::new,io).whenComplete((created,failure)->Platform.runLater(()->{if(failure!=null){showStartupFailure(failure);return;}finishStartup(created);}));
    }

    /**
     * Builds the splash as the stage's first scene. showStartupFailure later swaps this scene's
     * root, so the same window shows the failure.
     */
    private void showStartupWindow(){
        ImageView mark=brandLogo(92);
        mark.setStyle("-fx-effect: dropshadow(gaussian, rgba(98,246,196,.34), 32, 0, 0, 8);");
        Label product=new Label("AETHER TV"); product.setStyle("-fx-font-size: 30px; -fx-font-weight: 900; -fx-letter-spacing: 3px; -fx-text-fill: white;");
        Label version=new Label("VERSION " + VERSION); version.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #62f6c4;");
        Label status=new Label("Starting the television engine…"); status.setStyle("-fx-font-size: 15px; -fx-text-fill: #aeb6c5;");
        Label credit=new Label(COPYRIGHT); credit.setStyle("-fx-font-size: 9px; -fx-font-weight: 700; -fx-text-fill: #56616d; -fx-padding: 16px 0 0 0;");
        ProgressIndicator busy=new ProgressIndicator(); busy.setMaxSize(28,28); busy.setStyle("-fx-accent: #62f6c4;");
        // This is the only interactive element on the splash. Platform.exit makes the toolkit call
        // stop, whose null checks cover the engine not yet existing.
        Button close=new Button("×"); close.setAccessibleText("Close Aether TV"); close.setOnAction(e->Platform.exit()); close.setStyle("-fx-font-size: 22px; -fx-text-fill: #aeb6c5; -fx-background-color: transparent; -fx-cursor: hand;");
        // The panel ignores the mouse so that it never intercepts presses meant for the close
        // button sharing the stack.
        VBox panel=new VBox(7, mark, product, version, status, busy, credit); panel.setAlignment(Pos.CENTER); panel.setMouseTransparent(true);
        StackPane root=new StackPane(panel, close); root.setStyle("-fx-background-color: linear-gradient(to bottom right, #111827, #07090d 62%, #101c1a);");
        StackPane.setAlignment(close, Pos.TOP_RIGHT); StackPane.setMargin(close,new Insets(16,20,0,0));
        // The icon added here stays on the stage after finishStartup swaps in the main scene, so
        // it is added only once.
        scene=new Scene(root,1180,700); stage.setScene(scene); stage.setTitle("Aether TV " + VERSION + " — " + COMPANY); stage.getIcons().add(brandImage()); stage.show(); stage.centerOnScreen();
    }

    /**
     * Replaces the splash content with the failure text and a close button; no retry is offered,
     * so the user must restart.
     */
    private void showStartupFailure(Throwable failure){
        // supplyAsync delivers failures wrapped in CompletionException, so the cause's message is
        // preferred. toString is the fallback when no message exists.
        String detail=failure.getCause()==null?failure.getMessage():failure.getCause().getMessage();
        // Example: when the wrapped exception has no message, the label shows the outer
        // throwable's toString rather than the word null.
        Label label=new Label("Aether TV could not start\n\n" + (detail==null?failure.toString():detail));
        label.setWrapText(true); label.setStyle("-fx-font-size: 16px; -fx-text-fill: white; -fx-padding: 36px;");
        Button ok=new Button("CLOSE"); ok.setOnAction(e->Platform.exit());
        VBox box=new VBox(18,label,ok); box.setAlignment(Pos.CENTER); box.setStyle("-fx-background-color: #090c12;");
        // This reuses the splash scene created in showStartupWindow, which always runs first in
        // start().
        scene.setRoot(box);
    }

    /**
     * Order matters here. loadHistory must run before the builders, because buildHome reads
     * slideshowPaused and buildControls reads muted and alwaysOnTop. engine must be assigned
     * before buildControls binds stateLabel to it.
     */
    private void finishStartup(MediaEngine created){
        // ChannelSwitchService receives this same engine, so switched channels and direct engine
        // calls such as pause, resume and volume act on one player.
        engine=created; switcher=new ChannelSwitchService(engine); loadHistory();
        // app-root is the stylesheet's hook for the whole main scene.
        root=new StackPane(); root.getStyleClass().add("app-root");
        // Fit width and height follow the root's size with the aspect ratio preserved. The frame
        // therefore scales to fit and leaves empty bars along whichever axis does not match.
        video=new ImageView(); video.setPreserveRatio(true); video.setSmooth(true);
        video.fitWidthProperty().bind(root.widthProperty()); video.fitHeightProperty().bind(root.heightProperty());
        // attach connects engine output to the image view. The buffering HUD and failure panel are
        // created here, before the state listener exists, and handlePlaybackState still checks
        // them for null.
        engine.attach(video); bufferingHud=buildBufferingHud(); playbackStatus=buildPlaybackStatus();
        // Stack order inside the video layer puts the picture at the back, then the buffering HUD,
        // then the failure panel.
        StackPane videoLayer=new StackPane(video, bufferingHud, playbackStatus); videoLayer.getStyleClass().add("video-layer");
        StackPane.setAlignment(bufferingHud,Pos.TOP_RIGHT); StackPane.setMargin(bufferingHud,new Insets(34,38,0,0));
        // buildHome also builds the top bar and the sidebar. buildControls binds stateLabel to
        // engine state and applies the saved volume to the engine at once.
        home=buildHome(); controls=buildControls(); osd=buildOsd();
        // All five overlays start hidden; each show method hides the others before revealing its
        // own.
        guideOverlay=buildGuide(); shortcutOverlay=buildShortcuts(); sourcesOverlay=buildSources(); healthOverlay=buildHealth(); aboutOverlay=buildAbout();
        // numberHud displays digits typed for channel entry and is managed entirely by
        // acceptChannelDigit.
        numberHud=new Label(); numberHud.getStyleClass().add("number-hud"); numberHud.setVisible(false);
        // Controls and the channel banner stay hidden until beginPlayback first runs.
        controls.setVisible(false); osd.setVisible(false);
        StackPane.setAlignment(controls,Pos.BOTTOM_CENTER); StackPane.setMargin(controls,new Insets(0,34,28,34));
        StackPane.setAlignment(osd,Pos.TOP_LEFT); StackPane.setMargin(osd,new Insets(92,0,0,48));
        // Child order is the initial z-order: video at the back, the number HUD on top. Overlays
        // and notices call toFront when shown.
        root.getChildren().addAll(videoLayer,home,guideOverlay,shortcutOverlay,sourcesOverlay,healthOverlay,aboutOverlay,osd,controls,numberHud);
        // A new scene replaces the splash scene on the same stage. The scene field now points at
        // it, and handleKey and all cursor changes use that field.
        scene=new Scene(root,1440,900);
        // requireNonNull throws at startup if the stylesheet is missing from the classpath, rather
        // than silently showing an unstyled window.
        scene.getStylesheets().add(Objects.requireNonNull(getClass().getResource("/css/main.css")).toExternalForm());
        // wireInput adds filters to this new scene, so it must run after the scene is created.
        // Every engine state change refreshes both the on-screen notices and the health tiles.
        wireInput(); engine.stateProperty().addListener((o,old,next)->{handlePlaybackState(next);updateHealth();});
        stage.setTitle("Aether TV " + VERSION + " — " + COMPANY);
        // Visual bounds exclude areas such as the taskbar, so the window is sized against the
        // usable area.
        Rectangle2D visual=Screen.getPrimary().getVisualBounds();
        // Minimum and initial sizes are clamped to the primary screen's visual bounds, so a small
        // display never gets a window larger than itself.
        stage.setMinWidth(Math.min(1180,visual.getWidth())); stage.setMinHeight(Math.min(700,visual.getHeight())); stage.setScene(scene);
        // Example: on a 1366 by 728 usable area the window opens at 1366 by 728, while the minimum
        // stays at 1180 by 700 because both fit.
        stage.setWidth(Math.min(1440,visual.getWidth())); stage.setHeight(Math.min(900,visual.getHeight())); stage.centerOnScreen();
        // Restores the saved pin state; toggleAlwaysOnTop keeps the stage, the preference and the
        // pin button in step afterwards.
        stage.setAlwaysOnTop(alwaysOnTop);
        // Esc is left to handleKey, which leaves fullscreen before it closes an overlay.
        stage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
        // titleBar is assigned inside buildTop via buildHome, so this call must follow buildHome.
        engine.setMuted(muted); BorderlessWindow.install(stage,root,titleBar);
        // This early message does not last, because loadBuiltIn overwrites sourceStatus with its
        // own outcome and repeats the unavailable reason after a successful load.
        if(!engine.available()){sourceStatus.setText("Video engine unavailable — "+engine.unavailableReason());sourceStatus.getStyleClass().add("error-text");}
        // loadBuiltIn goes last because it writes sourceStatus and the metrics built in buildHome.
        animateStartup(); startClock(); startSlideshow(); loadBuiltIn();
    }

    /**
     * Builds the library page: top bar, collapsible sidebar, spotlight hero, directory status row,
     * toolbar and channel grid, stacked top to bottom in that order.
     */
    private BorderPane buildHome(){
        BorderPane pane=new BorderPane(); pane.getStyleClass().add("home"); pane.setTop(buildTop());
        // The host wraps the sidebar so that the host's width can animate while the sidebar keeps
        // its own layout inside.
        sidebar=buildSidebar(); sidebarHost=new StackPane(sidebar); sidebarHost.getStyleClass().add("sidebar-host");
        // minWidth 0 and the clip below let toggleSidebar animate prefWidth down to 0 without the
        // sidebar spilling out. 244 must match the width used in toggleSidebar.
        sidebarHost.setMinWidth(0); sidebarHost.setPrefWidth(244); sidebarHost.setMaxWidth(244);
        // The clip follows the host's live size, so whatever part of the sidebar lies beyond the
        // shrinking width is hidden during the collapse.
        Rectangle sidebarClip=new Rectangle(); sidebarClip.widthProperty().bind(sidebarHost.widthProperty()); sidebarClip.heightProperty().bind(sidebarHost.heightProperty());
        sidebarHost.setClip(sidebarClip); pane.setLeft(sidebarHost);
        VBox content=new VBox(14); content.getStyleClass().add("content");
        // Starts disabled. updateContinueAvailability enables it once a current channel exists or
        // the saved resume URL is found in the loaded list.
        continueButton=new Button("▶  CONTINUE"); continueButton.getStyleClass().add("resume-button"); continueButton.setDisable(true); continueButton.setOnAction(e->continueWatching());
        HBox badges=new HBox(9,pill("●  AETHER EDITORIAL","live-pill"),pill("NO ADS • NO TRACKING","quiet-pill")); badges.setAlignment(Pos.CENTER_LEFT);
        // A minimum height of USE_PREF_SIZE stops the multi-line title and copy from being
        // squashed when vertical space runs short.
        slideEyebrow=new Label(); slideEyebrow.getStyleClass().add("hero-eyebrow"); slideTitle=new Label(); slideTitle.getStyleClass().add("hero-title"); slideTitle.setMinHeight(Region.USE_PREF_SIZE);
        slideCopy=new Label(); slideCopy.getStyleClass().add("hero-copy"); slideCopy.setWrapText(true); slideCopy.setMaxWidth(560); slideCopy.setMinHeight(Region.USE_PREF_SIZE); slideDescriptor=new Label(); slideDescriptor.getStyleClass().add("slide-descriptor");
        // Reads slideIndex at click time, so the button always opens the category of the slide on
        // screen. Focus then moves to the grid for keyboard navigation.
        slideAction=new Button(); slideAction.getStyleClass().addAll("primary-button","hero-action"); slideAction.setOnAction(e->{EditorialSlide slide=EDITORIAL_SLIDES.get(slideIndex); selectCategory(slide.target()); channelGrid.requestFocus();});
        // Reruns the full built-in load; loadBuiltIn disables this button until the result
        // arrives.
        refreshButton=new Button("↻  SYNC GUIDE"); refreshButton.getStyleClass().add("secondary-button"); refreshButton.setOnAction(e->loadBuiltIn());
        HBox heroActions=new HBox(10,slideAction,continueButton,refreshButton); heroActions.setAlignment(Pos.CENTER_LEFT);
        // The index passed here may go below zero or past the end; showSlide wraps it.
        Button slidePrevious=iconControl("chevron-left","Previous spotlight"); slidePrevious.getStyleClass().add("slide-control"); slidePrevious.setOnAction(e->showSlide(slideIndex-1,true));
        Button slideNext=iconControl("chevron-right","Next spotlight"); slideNext.getStyleClass().add("slide-control"); slideNext.setOnAction(e->showSlide(slideIndex+1,true));
        // toggleSlideshow later swaps this button's graphic and accessible text in place, so the
        // same instance is kept for the whole session.
        slidePlayPause=iconControl(slideshowPaused?"play":"pause",slideshowPaused?"Resume spotlight slideshow":"Pause spotlight slideshow"); slidePlayPause.getStyleClass().add("slide-control"); slidePlayPause.setOnAction(e->toggleSlideshow());
        // One dot per slide is added below; updateSlide marks the dot for the current index with
        // the active class.
        slideDots=new HBox(6); slideDots.setAlignment(Pos.CENTER);
        // The copy into target gives the lambda an effectively final index.
        for(int i=0;i<EDITORIAL_SLIDES.size();i++){int target=i;Button dot=new Button();dot.getStyleClass().add("slide-dot");dot.setAccessibleText("Show spotlight "+(i+1));dot.setOnAction(e->showSlide(target,true));slideDots.getChildren().add(dot);}
        // The counter text is written by updateSlide, for example 03 / 05 on the third slide.
        slideCounter=new Label(); slideCounter.getStyleClass().add("slide-counter"); HBox slideNavigation=new HBox(7,slidePrevious,slideDots,slideNext,slidePlayPause,slideCounter); slideNavigation.setAlignment(Pos.CENTER_LEFT); slideNavigation.getStyleClass().add("slide-navigation");
        // restartSlideProgress animates this bar from 0 to 1 across one slide interval.
        slideProgress=new ProgressBar(0); slideProgress.getStyleClass().add("slide-progress"); slideProgress.setMaxWidth(Double.MAX_VALUE);
        // Placeholder values until the first filter and directory load fill them. networkMetric
        // shows SYNCING or OFFLINE during and after a load.
        channelCountMetric=new Label("—"); categoryMetric=new Label("ALL"); networkMetric=new Label(PlaylistService.LIVE_SOURCE_COUNT+" / "+PlaylistService.LIVE_SOURCE_COUNT);
        HBox metrics=new HBox(8,metric(channelCountMetric,"CHANNELS"),metric(networkMetric,"SOURCES"),metric(categoryMetric,"VIEW")); metrics.getStyleClass().add("metric-deck");
        VBox heroCopy=new VBox(6,badges,slideEyebrow,slideTitle,slideCopy,slideDescriptor,heroActions,slideNavigation,slideProgress); HBox.setHgrow(heroCopy,Priority.ALWAYS);
        Label signalTitle=new Label("Live command center"); signalTitle.getStyleClass().add("signal-title"); Label signalCopy=new Label("One private workspace for global television, saved stations and playback health."); signalCopy.setWrapText(true); signalCopy.getStyleClass().add("signal-copy");
        HBox signalState=new HBox(8,pill("● ENGINE READY","signal-kicker"),pill("2 LIVE DIRECTORIES","signal-secondary")); VBox signalCard=new VBox(11,signalState,signalTitle,signalCopy,metrics); signalCard.getStyleClass().add("signal-card"); signalCard.setMaxWidth(430); signalCard.setMinWidth(345);
        HBox hero=new HBox(30,heroCopy,signalCard); hero.setAlignment(Pos.CENTER_LEFT);
        // Decorative layers behind the hero ignore the mouse, so clicks and hover pass through to
        // the panel and its controls.
        Region glow=new Region(); glow.getStyleClass().add("slide-glow"); glow.setMaxSize(520,270); glow.setMouseTransparent(true); StackPane.setAlignment(glow,Pos.CENTER_RIGHT);
        Region orbit=new Region(); orbit.getStyleClass().add("hero-orbit"); orbit.setMaxSize(260,260); orbit.setMouseTransparent(true); StackPane.setAlignment(orbit,Pos.CENTER_RIGHT);
        Label watermark=new Label("AETHER\nLIVE"); watermark.getStyleClass().add("hero-watermark"); watermark.setMouseTransparent(true); StackPane.setAlignment(watermark,Pos.BOTTOM_RIGHT);
        // Stack order puts glow, orbit and watermark behind the hero content. updateSlide swaps
        // this panel's slide style class.
        heroPanel=new StackPane(glow,orbit,watermark,hero); heroPanel.getStyleClass().add("hero-panel");
        // Hovering pauses both timelines. Leaving resumes them only if the user has not paused the
        // slideshow.
        heroPanel.setOnMouseEntered(e->{if(slideshowTimer!=null)slideshowTimer.pause(); if(slideProgressTimer!=null)slideProgressTimer.pause();});
        heroPanel.setOnMouseExited(e->{if(slideshowTimer!=null&&!slideshowPaused)slideshowTimer.play(); if(slideProgressTimer!=null&&!slideshowPaused)slideProgressTimer.play();});
        // Fills the first slide without the fade. heroPanel, the dots and the counter already
        // exist at this point, so the style class, active dot and counter are applied too.
        updateSlide(false);
        sourceStatus=new Label("Connecting to "+PlaylistService.LIVE_SOURCE_COUNT+" built-in live sources…"); sourceStatus.getStyleClass().add("source-status");
        // Spinner visibility is derived from the status wording. It spins only while the text
        // starts with "Connecting" (the initial text) or "Syncing" (set by loadBuiltIn), so
        // rewording either message stops the spinner.
        ProgressIndicator load=new ProgressIndicator(); load.setMaxSize(16,16); load.visibleProperty().bind(Bindings.createBooleanBinding(()->sourceStatus.getText().startsWith("Connecting")||sourceStatus.getText().startsWith("Syncing"),sourceStatus.textProperty()));
        Label syncLabel=new Label("DIRECTORY STATUS"); syncLabel.getStyleClass().add("sync-label"); HBox status=new HBox(10,syncLabel,load,sourceStatus); status.setAlignment(Pos.CENTER_LEFT); status.getStyleClass().add("source-status-row");
        // sectionTitle and sectionMeta are rewritten by every filter call; the values here are
        // only defaults.
        HBox header=new HBox(14); header.setAlignment(Pos.CENTER_LEFT); Label libraryKicker=new Label("LIVE LIBRARY"); libraryKicker.getStyleClass().add("library-kicker"); sectionTitle=new Label("All channels"); sectionTitle.getStyleClass().add("section-title"); sectionMeta=new Label("0 SIGNALS"); sectionMeta.getStyleClass().add("section-meta");
        VBox libraryHeading=new VBox(2,libraryKicker,new HBox(10,sectionTitle,sectionMeta)); Region gap=new Region(); HBox.setHgrow(gap,Priority.ALWAYS);
        // Each chip passes a category name to selectCategory. SAVED maps to Favourites so that the
        // sidebar button with that text is marked selected as well.
        HBox quickFilters=new HBox(6,filterChip("ALL","All"),filterChip("NEWS","News"),filterChip("SPORTS","Sports"),filterChip("MOVIES","Movies"),filterChip("SAVED","Favourites")); quickFilters.getStyleClass().add("quick-filters"); sortButton=buildSortMenu();
        header.getStyleClass().add("library-toolbar"); header.getChildren().addAll(libraryHeading,gap,quickFilters,sortButton);
        // Favourites are keyed by stream URL.
        channelGrid=new ChannelBoxArtGrid(); channelGrid.setOnPlay(this::play); channelGrid.setOnFavourite(this::toggleFavourite); channelGrid.setFavouritePredicate(ch->favourites.contains(ch.streamUrl()));
        // The grid grows to take the height left below the hero, status row and toolbar.
        VBox.setVgrow(channelGrid,Priority.ALWAYS); content.getChildren().addAll(heroPanel,status,header,channelGrid); pane.setCenter(content); return pane;
    }

    /**
     * Builds the top bar: sidebar toggle, brand, navigation, search, clock, add button and window
     * controls.
     */
    private HBox buildTop(){
        // titleBar refers to this same HBox, which finishStartup passes to
        // BorderlessWindow.install.
        HBox top=new HBox(11);titleBar=top;top.setAlignment(Pos.CENTER_LEFT);top.getStyleClass().add("top-bar");
        // The toggle runs the sidebar animation, and toggleSidebar keeps its collapsed style class
        // in step with the state.
        sidebarToggle=iconControl("menu","Show or hide sidebar");sidebarToggle.getStyleClass().add("sidebar-toggle");sidebarToggle.setOnAction(e->toggleSidebar());
        StackPane logoMark=new StackPane(brandLogo(42));logoMark.getStyleClass().add("brand-logo-shell");
        VBox name=new VBox(-2,new Label("AETHER"),new Label("BY KESTREL LABS  •  "+VERSION));name.getStyleClass().add("brand-name");
        HBox brand=new HBox(10,logoMark,name);brand.setAlignment(Pos.CENTER_LEFT);brand.getStyleClass().add("brand-lockup");
        // HOME resets the category to All before going home, while CHANNELS keeps the current
        // category. In both cases showHome stops any playback first. revealHome then marks
        // CHANNELS active, after which each handler sets its own button active.
        homeNav=nav("HOME");channelsNav=nav("CHANNELS");guideNav=nav("GUIDE");
        homeNav.getStyleClass().add("active");
        homeNav.setOnAction(e->{selectAllCategory();showHome();setActiveNav(homeNav);});
        channelsNav.setOnAction(e->{showHome();setActiveNav(channelsNav);});
        guideNav.setOnAction(e->{showGuide();setActiveNav(guideNav);});
        HBox navigation=new HBox(3,homeNav,channelsNav,guideNav);navigation.getStyleClass().add("header-navigation");
        Region spacer=new Region();HBox.setHgrow(spacer,Priority.ALWAYS);
        // Every text change refilters, so the grid follows each keystroke.
        search=new TextField();search.setPromptText("Search channels, genres or networks");search.getStyleClass().add("command-search");search.setPrefWidth(220);HBox.setHgrow(search,Priority.ALWAYS);
        // The runLater defers focus until after showHome's revealHome has focused the grid;
        // otherwise the grid would keep focus.
        search.textProperty().addListener((o,a,b)->filter());search.setOnMousePressed(e->{if(!home.isVisible())showHome();Platform.runLater(()->{search.requestFocus();search.positionCaret(search.getLength());});});
        // Enter refilters and hands focus to the grid so that arrow keys move through the results.
        search.setOnAction(e->{filter();channelGrid.requestFocus();});
        Label key=new Label("CTRL F");key.getStyleClass().add("search-key");
        // The shell prefers 300 pixels and stops at 340, while the text field inside grows to fill
        // it.
        HBox searchShell=new HBox(9,vectorIcon("search","search-icon"),search,key);searchShell.setAlignment(Pos.CENTER_LEFT);searchShell.getStyleClass().add("search-shell");searchShell.setPrefWidth(300);searchShell.setMaxWidth(340);searchShell.setCursor(Cursor.TEXT);
        // Presses anywhere in the shell, including on the mouse-transparent icon and on the key
        // hint, focus the field with the caret at the end.
        searchShell.setOnMousePressed(e->{search.requestFocus();search.positionCaret(search.getLength());});
        // Both labels start empty and are filled by startClock.
        clock=new Label();clock.getStyleClass().add("clock");dateLabel=new Label();dateLabel.getStyleClass().add("date-label");VBox time=new VBox(-1,clock,dateLabel);time.setAlignment(Pos.CENTER_RIGHT);time.getStyleClass().add("time-block");
        // Opens the playlist file chooser; the chosen file replaces the whole channel list.
        Button add=new Button("ADD SOURCE",vectorIcon("plus","button-icon"));add.setContentDisplay(ContentDisplay.LEFT);add.setGraphicTextGap(8);add.getStyleClass().addAll("primary-button","header-add");add.setOnAction(e->chooseSource());
        // Maximize toggles the maximized state. Close exits the application, which makes the
        // toolkit run stop.
        Button min=windowButton("minimize","Minimize");Button max=windowButton("maximize","Maximize");Button close=windowButton("close","Close");min.setOnAction(e->stage.setIconified(true));max.setOnAction(e->stage.setMaximized(!stage.isMaximized()));close.getStyleClass().add("window-close");close.setOnAction(e->Platform.exit());HBox windows=new HBox(3,min,max,close);windows.getStyleClass().add("window-controls");
        top.getChildren().addAll(sidebarToggle,brand,navigation,spacer,pill("●  NETWORK LIVE","header-live"),searchShell,time,add,windows);return top;
    }

    /**
     * Builds the category list, tool buttons and source card. The button texts double as category
     * names, which selectCategory matches against.
     */
    private VBox buildSidebar(){
        VBox s=new VBox(4);s.getStyleClass().add("side-bar");
        Label heading=new Label("LIBRARY");heading.getStyleClass().add("side-label");s.getChildren().add(heading);
        // Each pair is an icon name and a label that is also the category value.
        String[][] main={{"grid","All"},{"heart","Favourites"},{"history","Recently Watched"}};
        // "All" starts selected to match the initial category.
        for(String[] m:main){Button b=sidebarButton(m[0],m[1]);if(m[1].equals("All"))b.getStyleClass().add("selected");b.setOnAction(e->selectCategory(m[1],b));s.getChildren().add(b);}
        Label discover=new Label("DISCOVER");discover.getStyleClass().addAll("side-label","side-section");s.getChildren().add(discover);
        // Genre labels become substring search terms in filter. Example: a channel matches Music
        // when its name, category, tvg id or URL contains music.
        String[][] genres={{"news","News"},{"trophy","Sports"},{"movie","Movies"},{"star","Entertainment"},{"music","Music"},{"kids","Kids"},{"radio","Radio"}};
        for(String[] g:genres){Button b=sidebarButton(g[0],g[1]);b.setOnAction(e->selectCategory(g[1],b));s.getChildren().add(b);}
        Label tools=new Label("TOOLS");tools.getStyleClass().addAll("side-label","side-section");Button shortcuts=sidebarButton("keyboard","Keyboard shortcuts");shortcuts.setOnAction(e->showShortcuts());
        Button healthButton=sidebarButton("pulse","System health");healthButton.setOnAction(e->showHealth()); Button about=sidebarButton("info","About Aether TV");about.setOnAction(e->showAbout());
        s.getChildren().addAll(tools,shortcuts,healthButton,about);
        // The source card acts like a button for both mouse and keyboard: it takes focus and opens
        // the source library on click, Enter or Space.
        Region spacer=new Region();VBox.setVgrow(spacer,Priority.ALWAYS);Label t=new Label("SIGNAL NETWORK");t.getStyleClass().add("source-card-title");Label count=new Label(PlaylistService.LIVE_SOURCE_COUNT+" directories connected");count.getStyleClass().add("source-card-count");Label health=new Label("●  READY FOR LIVE TV");health.getStyleClass().add("source-card-health");Label link=new Label("MANAGE SOURCES  →");link.getStyleClass().add("source-card-link");Label sideCredit=new Label("© 2026 KESTREL LABS");sideCredit.getStyleClass().add("sidebar-copyright");VBox sourceText=new VBox(4,t,count,health,link,sideCredit);HBox source=new HBox(12,vectorIcon("database","source-card-icon"),sourceText);source.setAlignment(Pos.CENTER_LEFT);source.getStyleClass().add("source-card");source.setCursor(Cursor.HAND);source.setFocusTraversable(true);source.setAccessibleText("Open built-in source library");source.setOnMouseClicked(e->showSources());source.setOnKeyPressed(e->{if(e.getCode()==KeyCode.ENTER||e.getCode()==KeyCode.SPACE)showSources();});s.getChildren().addAll(spacer,source);return s;
    }

    /**
     * Builds the bottom control bar shown during playback, with a title row above a row of
     * transport and settings controls.
     */
    private VBox buildControls(){
        // Holding the maximum height at the preferred size stops the bar from stretching over the
        // whole stack.
        VBox panel=new VBox(13);panel.getStyleClass().add("player-controls");panel.setMaxHeight(Region.USE_PREF_SIZE);
        // stateLabel is bound to engine state through pretty, so it reads engine on every state
        // change and needs a non-null engine when built.
        HBox top=new HBox(12);top.setAlignment(Pos.CENTER_LEFT);VBox text=new VBox(2);channelTitle=new Label("No channel selected");channelTitle.getStyleClass().add("control-title");channelMeta=new Label("Choose a channel to begin");channelMeta.getStyleClass().add("control-meta");text.getChildren().addAll(channelTitle,channelMeta);Region spacer=new Region();HBox.setHgrow(spacer,Priority.ALWAYS);stateLabel=new Label();stateLabel.getStyleClass().add("state");stateLabel.textProperty().bind(Bindings.createStringBinding(()->pretty(engine.stateProperty().get()),engine.stateProperty()));top.getChildren().addAll(pill("●  LIVE","live-pill"),text,spacer,stateLabel);
        // Volume is 0–150 and persisted on every change, and the engine gets the saved value
        // immediately. A new buffer profile is stored by enum name and replays the current channel
        // only while playing; a null value is ignored.
        HBox row=new HBox(11);row.setAlignment(Pos.CENTER_LEFT);Button prev=control("‹","Previous");prev.setOnAction(e->step(-1));Button pp=control("Ⅱ / ▶","Play or pause");pp.getStyleClass().add("play-button");pp.setOnAction(e->togglePlayback());Button next=control("›","Next");next.setOnAction(e->step(1));muteButton=control(muted?"●":"◕",muted?"Unmute":"Mute");muteButton.setOnAction(e->toggleMute());volume=new Slider(0,150,prefs.getDouble("volume",100));volume.setPrefWidth(145);engine.setVolume((int)volume.getValue());volume.valueProperty().addListener((o,a,b)->{engine.setVolume(b.intValue());prefs.putDouble("volume",b.doubleValue());});profile=new ComboBox<>(FXCollections.observableArrayList(BufferProfile.values()));profile.setValue(savedBufferProfile());profile.valueProperty().addListener((o,a,b)->{if(b==null)return;prefs.put("bufferProfile",b.name());if(current!=null&&playing){showBufferingHud("Applying "+b.label+"…");switcher.play(current,b);startPlaybackWatchdog();}});profile.getStyleClass().add("buffer-profile");
        // The heart shows whether the current channel is a favourite; beginPlayback and
        // toggleFavourite refresh it. Last channel stays disabled until beginPlayback records a
        // previous channel.
        favouriteButton=control("♡","Add to favourites");favouriteButton.setOnAction(e->{if(current!=null)toggleFavourite(current);});lastChannelButton=control("↶","Return to last channel (L)");lastChannelButton.setDisable(true);lastChannelButton.setOnAction(e->playLastChannel());pinButton=control(alwaysOnTop?"⊙":"○",alwaysOnTop?"Stop keeping Aether TV on top":"Keep Aether TV on top (P)");pinButton.setOnAction(e->toggleAlwaysOnTop());sleepButton=buildSleepTimer();
        // The playlist button is the explicit stop: it clears the picture and returns to the
        // library. Fullscreen toggles the stage's state directly.
        Region grow=new Region();HBox.setHgrow(grow,Priority.ALWAYS);playlistButton=control("▤","Stop playback and return to channels");playlistButton.getStyleClass().add("playlist-button");playlistButton.setOnAction(e->stopPlaybackAndShowHome());Button theaterButton=control("▰","Theater");theaterButton.setOnAction(e->toggleTheater());Button full=control("⛶","Fullscreen");full.setOnAction(e->stage.setFullScreen(!stage.isFullScreen()));
        row.getChildren().addAll(prev,pp,next,muteButton,volume,profile,favouriteButton,lastChannelButton,pinButton,sleepButton,grow,playlistButton,theaterButton,full);panel.getChildren().addAll(top,row);return panel;
    }

    private HBox buildBufferingHud(){
        // The HUD ignores the mouse so it never catches clicks on the video. It starts hidden, and
        // showBufferingHud reveals it.
        playbackSpinner=new ProgressIndicator();playbackSpinner.setMaxSize(19,19);Label kicker=new Label("LIVE SIGNAL");kicker.getStyleClass().add("buffering-kicker");bufferingMessage=new Label("Preparing video…");bufferingMessage.getStyleClass().add("buffering-message");VBox text=new VBox(1,kicker,bufferingMessage);HBox hud=new HBox(10,playbackSpinner,text);hud.setAlignment(Pos.CENTER_LEFT);hud.getStyleClass().add("buffering-hud");hud.setMaxSize(Region.USE_PREF_SIZE,Region.USE_PREF_SIZE);hud.setMouseTransparent(true);hud.setVisible(false);return hud;
    }

    /**
     * Builds the failure panel with retry and next actions; only showPlaybackFailure makes it
     * visible.
     */
    private VBox buildPlaybackStatus(){
        // The message text is replaced by showPlaybackFailure, which appends the retry hint to
        // whatever reason it is given.
        Label icon=new Label("!");icon.getStyleClass().add("failure-icon");playbackMessage=new Label("This stream is unavailable.");playbackMessage.getStyleClass().add("playback-message");playbackMessage.setWrapText(true);
        // Resetting failoverAttempts gives a manual retry the full three automatic failovers
        // again.
        playbackRetry=control("↻  RETRY","Retry this channel");playbackRetry.getStyleClass().add("playback-action");playbackRetry.setOnAction(e->{if(current!=null){failoverAttempts=0;beginPlayback(current);}});
        // When findNextPlayable finds nothing, the click does nothing visible and the panel stays
        // up.
        playbackNext=control("NEXT CHANNEL  ›","Try the next channel");playbackNext.getStyleClass().add("playback-action");playbackNext.setOnAction(e->{failoverAttempts=0;Channel next=findNextPlayable();if(next!=null)beginPlayback(next);});
        // Width is capped at 650 so that long messages wrap instead of spreading across the video.
        HBox actions=new HBox(10,playbackRetry,playbackNext);actions.setAlignment(Pos.CENTER);VBox box=new VBox(14,icon,playbackMessage,actions);box.setAlignment(Pos.CENTER);box.getStyleClass().add("playback-status");box.setMaxSize(650,Region.USE_PREF_SIZE);box.setVisible(false);return box;
    }

    /**
     * The menu offers off plus four fixed durations. Each item calls setSleepTimer with its
     * minutes, and 0 means off.
     */
    private MenuButton buildSleepTimer(){MenuButton button=new MenuButton("☾  SLEEP");button.getStyleClass().addAll("control-button","sleep-button");button.setAccessibleText("Sleep timer");MenuItem off=new MenuItem("Turn sleep timer off");off.setOnAction(e->setSleepTimer(0));button.getItems().add(off);for(int minutes:new int[]{15,30,60,90}){MenuItem item=new MenuItem(minutes+" minutes");item.setOnAction(e->setSleepTimer(minutes));button.getItems().add(item);}return button;}

    /**
     * Builds the channel banner shown for three seconds after each play request.
     */
    private VBox buildOsd(){
        // The number, title and meta labels travel in userData, in that order; beginPlayback reads
        // them by index.
        Label n=new Label("000");n.getStyleClass().add("osd-number");Label t=new Label("AETHER TV");t.getStyleClass().add("osd-title");Label m=new Label("CONNECTING  •  LIVE");m.getStyleClass().add("osd-meta");VBox b=new VBox(4,n,t,m);b.getStyleClass().add("channel-osd");b.setMaxSize(390,Region.USE_PREF_SIZE);b.setUserData(new Label[]{n,t,m});return b;
    }

    /**
     * Builds the guide overlay. Its items come only from showGuide, so the list is empty until the
     * guide is first opened.
     */
    private StackPane buildGuide(){
        StackPane overlay=new StackPane();overlay.getStyleClass().add("overlay-scrim");overlay.setVisible(false);
        VBox panel=new VBox(14);panel.getStyleClass().add("guide-panel");panel.setMaxSize(920,650);
        // Like every overlay's close button, this one calls closeOverlays, which hides all five at
        // once.
        HBox head=new HBox();head.setAlignment(Pos.CENTER_LEFT);Label title=new Label("Live channel guide");title.getStyleClass().add("overlay-title");Region r=new Region();HBox.setHgrow(r,Priority.ALWAYS);Button close=control("×","Close guide");close.setOnAction(e->closeOverlays());head.getChildren().addAll(title,r,close);
        Label copy=new Label("Select a channel and press Enter, or double-click to watch. Categories and search are respected.");copy.getStyleClass().add("overlay-copy");
        // Example line: channel 7 shows as "007", with the name left-justified and padded to 42
        // characters.
        guideList=new ListView<>();guideList.getStyleClass().add("guide-list");guideList.setCellFactory(v->new ListCell<>(){@Override protected void updateItem(Channel c,boolean empty){super.updateItem(c,empty);setText(empty||c==null?null:String.format("%03d    %-42s    %s",c.number(),c.name(),c.category().toUpperCase(Locale.ROOT)));}});guideList.setOnMouseClicked(e->{if(e.getClickCount()==2&&guideList.getSelectionModel().getSelectedItem()!=null)play(guideList.getSelectionModel().getSelectedItem());});
        // The list grows to fill the panel height below the heading and copy.
        VBox.setVgrow(guideList,Priority.ALWAYS);panel.getChildren().addAll(head,copy,guideList);overlay.getChildren().add(panel);return overlay;
    }

    /**
     * Builds the source library overlay over the fixed source catalogue.
     */
    private StackPane buildSources(){
        StackPane overlay=new StackPane();overlay.getStyleClass().add("overlay-scrim");overlay.setVisible(false);
        VBox panel=new VBox(14);panel.getStyleClass().add("guide-panel");panel.setMaxSize(960,680);
        HBox head=new HBox();head.setAlignment(Pos.CENTER_LEFT);Label title=new Label("Built-in source library");title.getStyleClass().add("overlay-title");Region gap=new Region();HBox.setHgrow(gap,Priority.ALWAYS);Button close=control("×","Close source library");close.setOnAction(e->closeOverlays());head.getChildren().addAll(title,gap,close);
        Label copy=new Label("Only the two original built-in playlists are enabled: Free-TV and IPTV-org.");copy.getStyleClass().add("overlay-copy");
        // Rows come from the fixed catalogue and do not change at runtime.
        sourceList=new ListView<>(FXCollections.observableArrayList(PlaylistService.SOURCE_CATALOG));sourceList.getStyleClass().add("source-list");
        // Each cell shows the name, the kind label with the category, and the URI cut with an
        // ellipsis. The tooltip holds the full URI.
        sourceList.setCellFactory(v->new ListCell<>(){@Override protected void updateItem(PlaylistService.SourceDefinition source,boolean empty){super.updateItem(source,empty);if(empty||source==null){setGraphic(null);setText(null);return;}Label name=new Label(source.name());name.getStyleClass().add("source-name");Label meta=new Label(source.kind().label()+"  •  "+source.category());meta.getStyleClass().add("source-kind");Label url=new Label(source.uri().toString());url.getStyleClass().add("source-url");url.setTextOverrun(OverrunStyle.ELLIPSIS);VBox cell=new VBox(3,name,meta,url);cell.getStyleClass().add("source-entry");setGraphic(cell);setText(null);setTooltip(new Tooltip(source.uri().toString()));}});
        // Copies the selected source URI as plain text, then shows COPIED on the button for 1.3
        // seconds before restoring the label.
        Button copyLink=control("COPY LINK","Copy selected source link");copyLink.getStyleClass().add("playback-action");copyLink.setDisable(true);copyLink.setOnAction(e->{PlaylistService.SourceDefinition selected=sourceList.getSelectionModel().getSelectedItem();if(selected!=null){ClipboardContent content=new ClipboardContent();content.putString(selected.uri().toString());Clipboard.getSystemClipboard().setContent(content);copyLink.setText("COPIED");PauseTransition reset=new PauseTransition(Duration.seconds(1.3));reset.setOnFinished(done->copyLink.setText("COPY LINK"));reset.play();}});
        // The copy button is enabled only while a row is selected.
        sourceList.getSelectionModel().selectedItemProperty().addListener((o,old,selected)->copyLink.setDisable(selected==null));HBox actions=new HBox(10,copyLink);actions.setAlignment(Pos.CENTER_RIGHT);VBox.setVgrow(sourceList,Priority.ALWAYS);panel.getChildren().addAll(head,copy,sourceList,actions);overlay.getChildren().add(panel);return overlay;
    }

    /**
     * Builds the health overlay: six value tiles in a three-by-two grid, filled by updateHealth.
     */
    private StackPane buildHealth(){
        StackPane overlay=new StackPane();overlay.getStyleClass().add("overlay-scrim");overlay.setVisible(false);VBox panel=new VBox(18);panel.getStyleClass().addAll("guide-panel","health-panel");panel.setMaxSize(900,510);
        HBox head=new HBox();head.setAlignment(Pos.CENTER_LEFT);Label title=new Label("System health");title.getStyleClass().add("overlay-title");Region gap=new Region();HBox.setHgrow(gap,Priority.ALWAYS);Button close=control("×","Close system health");close.setOnAction(e->closeOverlays());head.getChildren().addAll(title,gap,close);
        // The tile value labels start empty; updateHealth fills them each time the overlay opens
        // or state changes.
        Label copy=new Label("A transparent view of the player engine, live directory and current runtime configuration.");copy.getStyleClass().add("overlay-copy");healthEngine=new Label();healthPlayback=new Label();healthSources=new Label();healthChannels=new Label();healthBuffer=new Label();healthSync=new Label();
        // Tiles take columns 0 to 2 in rows 0 and 1: engine, playback and sources on top, then
        // channels, buffer and sync.
        GridPane grid=new GridPane();grid.getStyleClass().add("health-grid");grid.setHgap(12);grid.setVgap(12);grid.add(healthTile("VIDEO ENGINE",healthEngine),0,0);grid.add(healthTile("PLAYBACK STATE",healthPlayback),1,0);grid.add(healthTile("LIVE SOURCES",healthSources),2,0);grid.add(healthTile("INDEXED CHANNELS",healthChannels),0,1);grid.add(healthTile("BUFFER PROFILE",healthBuffer),1,1);grid.add(healthTile("LAST DIRECTORY SYNC",healthSync),2,1);
        // Letting every tile grow horizontally spreads the three columns across the panel width.
        for(Node node:grid.getChildren())GridPane.setHgrow(node,Priority.ALWAYS);
        // Refresh starts a load and updates the tiles at once, so the sync tile shows the previous
        // result until the load completes and updates it again. The diagnostics button copies
        // diagnosticReport to the clipboard.
        Label privacy=new Label("Aether TV does not proxy streams, bypass DRM or send viewing history to an analytics service.");privacy.getStyleClass().add("health-note");privacy.setWrapText(true);Button refresh=control("↻  REFRESH DIRECTORY","Refresh the two live directories");refresh.getStyleClass().add("playback-action");refresh.setOnAction(e->{loadBuiltIn();updateHealth();});Button report=control("COPY DIAGNOSTICS","Copy diagnostic summary");report.getStyleClass().add("playback-action");report.setOnAction(e->{ClipboardContent content=new ClipboardContent();content.putString(diagnosticReport());Clipboard.getSystemClipboard().setContent(content);report.setText("COPIED");PauseTransition reset=new PauseTransition(Duration.seconds(1.3));reset.setOnFinished(done->report.setText("COPY DIAGNOSTICS"));reset.play();});HBox actions=new HBox(10,refresh,report);actions.setAlignment(Pos.CENTER_RIGHT);
        panel.getChildren().addAll(head,copy,grid,privacy,actions);overlay.getChildren().add(panel);return overlay;
    }

    /**
     * Builds the static About overlay; none of its nodes are kept in fields.
     */
    private StackPane buildAbout(){
        StackPane overlay=new StackPane();overlay.getStyleClass().add("overlay-scrim");overlay.setVisible(false);
        VBox panel=new VBox(20);panel.getStyleClass().addAll("guide-panel","about-panel");panel.setMaxSize(790,550);
        HBox head=new HBox();head.setAlignment(Pos.CENTER_LEFT);Label title=new Label("About Aether TV");title.getStyleClass().add("overlay-title");Region gap=new Region();HBox.setHgrow(gap,Priority.ALWAYS);Button close=control("×","Close About Aether TV");close.setOnAction(e->closeOverlays());head.getChildren().addAll(title,gap,close);
        StackPane logoBadge=new StackPane(brandLogo(122));logoBadge.getStyleClass().add("about-logo-shell");
        Label product=new Label("AETHER TV");product.getStyleClass().add("about-product");Label edition=new Label("FINAL DESKTOP RELEASE  •  VERSION " + VERSION);edition.getStyleClass().add("about-version");Label publisher=new Label("Designed and developed by "+COMPANY);publisher.getStyleClass().add("about-company");Label description=new Label("A private, cinematic home for public live television—built around a responsive channel library and a dependable native VLC playback stack.");description.setWrapText(true);description.getStyleClass().add("about-copy");
        VBox identityText=new VBox(7,product,edition,publisher,description);identityText.setAlignment(Pos.CENTER_LEFT);HBox.setHgrow(identityText,Priority.ALWAYS);
        HBox identity=new HBox(25,logoBadge,identityText);identity.setAlignment(Pos.CENTER_LEFT);
        // The three fact boxes grow so that they share the row width equally.
        HBox trust=new HBox(10,aboutFact("DESKTOP ENGINE","JAVA FX + VLCJ"),aboutFact("LIVE NETWORK",PlaylistService.LIVE_SOURCE_COUNT+" PUBLIC DIRECTORIES"),aboutFact("PRIVACY MODEL","LOCAL-FIRST"));for(Node node:trust.getChildren())HBox.setHgrow(node,Priority.ALWAYS);
        Separator divider=new Separator();divider.getStyleClass().add("about-divider");Label legal=new Label(COPYRIGHT);legal.getStyleClass().add("about-rights");Label source=new Label("Aether TV indexes third-party public playlist directories. Stream availability and rights remain with their respective providers.");source.setWrapText(true);source.getStyleClass().add("about-notice");
        // DONE, like the close button, only hides overlays.
        Button ok=new Button("DONE");ok.getStyleClass().add("primary-button");ok.setOnAction(e->closeOverlays());HBox actions=new HBox(ok);actions.setAlignment(Pos.CENTER_RIGHT);
        panel.getChildren().addAll(head,identity,trust,divider,legal,source,actions);overlay.getChildren().add(panel);return overlay;
    }

    /**
     * Stacks a label over a wrapped value in a box allowed to stretch to the row width.
     */
    private VBox aboutFact(String label,String value){Label l=new Label(label);l.getStyleClass().add("about-fact-label");Label v=new Label(value);v.getStyleClass().add("about-fact-value");v.setWrapText(true);VBox box=new VBox(6,l,v);box.getStyleClass().add("about-fact");box.setMaxWidth(Double.MAX_VALUE);return box;}

    /**
     * Adds the value style to the label passed in, which stays referenced by the caller's field
     * for later updates.
     */
    private VBox healthTile(String title,Label value){Label label=new Label(title);label.getStyleClass().add("health-label");value.getStyleClass().add("health-value");VBox tile=new VBox(7,label,value);tile.getStyleClass().add("health-tile");tile.setMaxWidth(Double.MAX_VALUE);return tile;}
    /**
     * Refreshes the values before showing, so the panel never opens with stale numbers.
     */
    private void showHealth(){closeOverlays();updateHealth();healthOverlay.setVisible(true);healthOverlay.toFront();}
    /**
     * The guard lets this run before buildHealth. Example: with no engine the playback tile reads
     * STARTING, and with no profile selected the buffer tile reads BALANCED. The channel count
     * uses grouping, so 12345 shows as 12,345.
     */
    private void updateHealth(){if(healthEngine==null)return;healthEngine.setText(engine!=null&&engine.available()?"READY":"UNAVAILABLE");healthPlayback.setText(engine==null?"STARTING":pretty(engine.stateProperty().get()));healthSources.setText(PlaylistService.LIVE_SOURCE_COUNT+" CONFIGURED");healthChannels.setText(String.format(Locale.ROOT,"%,d",all.size()));BufferProfile selected=profile==null?null:profile.getValue();healthBuffer.setText(selected==null?"BALANCED":selected.label.toUpperCase(Locale.ROOT));healthSync.setText(lastSync);}
    /**
     * Builds a plain-text summary for the clipboard, one fact per line joined with the platform
     * line separator. Values are lowercased here, unlike the uppercase tiles.
     */
    private String diagnosticReport(){BufferProfile selected=profile==null?null:profile.getValue();return String.join(System.lineSeparator(),"Aether TV "+VERSION+" diagnostics","Publisher: "+COMPANY,"Copyright: "+COPYRIGHT,"Video engine: "+(engine!=null&&engine.available()?"ready":"unavailable"),"Playback state: "+(engine==null?"starting":engine.stateProperty().get().name().toLowerCase(Locale.ROOT)),"Live sources: "+PlaylistService.LIVE_SOURCE_COUNT,"Indexed channels: "+all.size(),"Buffer profile: "+(selected==null?"balanced":selected.label.toLowerCase(Locale.ROOT)),"Last directory sync: "+lastSync,"Privacy: no viewing analytics or proxy service enabled");}

    /**
     * Builds the static shortcut reference overlay.
     */
    private StackPane buildShortcuts(){
        StackPane overlay=new StackPane();overlay.getStyleClass().add("overlay-scrim");overlay.setVisible(false);
        VBox p=new VBox(18);p.getStyleClass().add("shortcut-panel");p.setMaxSize(700,590);
        HBox h=new HBox();Label title=new Label("Keyboard controls");title.getStyleClass().add("overlay-title");Region r=new Region();HBox.setHgrow(r,Priority.ALWAYS);Button close=control("×","Close shortcuts");close.setOnAction(e->closeOverlays());h.getChildren().addAll(title,r,close);GridPane grid=new GridPane();grid.getStyleClass().add("shortcut-grid");grid.setHgap(35);grid.setVgap(13);
        // Sixteen shortcuts go in two column pairs: i<8 uses columns 0/1 and the rest use 2/3,
        // with row i%8. Example: i=9 goes to columns 2/3, row 1.
        String[][] keys={{"Space","Play / pause"},{"F","Fullscreen"},{"T","Theater mode"},{"M","Mute"},{"P","Always on top"},{"L","Last channel"},{"C","Box-art channel library"},{"G","Live guide"},{"← / →","Move one box"},{"↑ / ↓","Move one row / player volume"},{"Enter","Play selected channel"},{"Page Up / Down","Previous / next channel"},{"Ctrl + F","Search"},{"0–9","TV-style channel number"},{"Esc","Close overlay / exit fullscreen"},{"?","Show these controls"}};for(int i=0;i<keys.length;i++){Label k=new Label(keys[i][0]),a=new Label(keys[i][1]);k.getStyleClass().add("keycap");a.getStyleClass().add("shortcut-action");grid.add(k,i<8?0:2,i%8);grid.add(a,i<8?1:3,i%8);}
        p.getChildren().addAll(h,new Label("Every shortcut works globally unless you are typing in search."),grid);overlay.getChildren().add(p);return overlay;
    }

    /**
     * The initial label reflects sortMode, which loadHistory has already restored.
     */
    private MenuButton buildSortMenu(){MenuButton button=new MenuButton();button.getStyleClass().add("sort-button");button.setAccessibleText("Sort channels");addSortItem(button,"DEFAULT","EDITORIAL ORDER");addSortItem(button,"NAME","NAME A–Z");addSortItem(button,"CATEGORY","CATEGORY");addSortItem(button,"NUMBER","CHANNEL NUMBER");button.setText(sortLabel(sortMode));return button;}
    /**
     * Each item sets its mode when chosen. The menu text is longer than the short label
     * setSortMode puts on the button.
     */
    private void addSortItem(MenuButton button,String mode,String label){MenuItem item=new MenuItem(label);item.setOnAction(e->setSortMode(mode));button.getItems().add(item);}
    /**
     * Persists the mode and refilters at once. The null check covers calls made before the menu
     * exists.
     */
    private void setSortMode(String mode){sortMode=mode;prefs.put("sortMode",mode);if(sortButton!=null)sortButton.setText(sortLabel(mode));filter();}
    /**
     * Example: NAME yields SORT • A–Z, and DEFAULT or any unknown mode yields SORT • EDITORIAL.
     */
    private String sortLabel(String mode){return "SORT  •  "+switch(mode){case "NAME"->"A–Z";case "CATEGORY"->"CATEGORY";case "NUMBER"->"NUMBER";default->"EDITORIAL";};}
    /**
     * This 7.5 s interval and the progress bar's 7.5 s fill in restartSlideProgress must stay
     * equal.
     */
    private void startSlideshow(){if(slideshowTimer!=null)slideshowTimer.stop();slideshowTimer=new Timeline(new KeyFrame(Duration.seconds(7.5),e->showSlide(slideIndex+1,false)));slideshowTimer.setCycleCount(Animation.INDEFINITE);restartSlideProgress();if(!slideshowPaused)slideshowTimer.play();}
    /**
     * Resets the bar to empty and animates it linearly to full. The null check covers calls made
     * before buildHome. While the slideshow is paused the bar stays at 0 until toggleSlideshow
     * plays it.
     */
    private void restartSlideProgress(){if(slideProgress==null)return;if(slideProgressTimer!=null)slideProgressTimer.stop();slideProgress.setProgress(0);slideProgressTimer=new Timeline(new KeyFrame(Duration.seconds(7.5),new KeyValue(slideProgress.progressProperty(),1,Interpolator.LINEAR)));if(!slideshowPaused)slideProgressTimer.play();}
    /**
     * floorMod wraps both ways with five slides: -1 becomes 4 and 5 becomes 0. A manual move
     * restarts the auto timer, so the next automatic advance comes a full 7.5 s later.
     */
    private void showSlide(int requested,boolean manual){slideIndex=Math.floorMod(requested,EDITORIAL_SLIDES.size());updateSlide(true);restartSlideProgress();if(manual&&slideshowTimer!=null&&!slideshowPaused)slideshowTimer.playFromStart();}
    /**
     * Every slide style class is removed before the current one is added, so exactly one applies.
     * The null checks allow calls made before all slide controls exist.
     */
    private void updateSlide(boolean animated){if(slideTitle==null)return;EditorialSlide slide=EDITORIAL_SLIDES.get(slideIndex);slideEyebrow.setText(slide.kicker());slideTitle.setText(slide.title());slideCopy.setText(slide.copy());slideDescriptor.setText(slide.descriptor());slideAction.setText(slide.action());if(slideCounter!=null)slideCounter.setText(String.format(Locale.ROOT,"%02d / %02d",slideIndex+1,EDITORIAL_SLIDES.size()));if(heroPanel!=null){for(EditorialSlide item:EDITORIAL_SLIDES)heroPanel.getStyleClass().remove(item.style());heroPanel.getStyleClass().add(slide.style());}if(slideDots!=null)for(int i=0;i<slideDots.getChildren().size();i++){Node dot=slideDots.getChildren().get(i);dot.getStyleClass().remove("active");if(i==slideIndex)dot.getStyleClass().add("active");}if(animated&&heroPanel!=null){FadeTransition fade=new FadeTransition(Duration.millis(280),heroPanel);fade.setFromValue(0.72);fade.setToValue(1);fade.play();}}
    /**
     * Flips and persists the paused flag, pauses or resumes both timelines together, and then
     * swaps the button's icon and accessible text.
     */
    private void toggleSlideshow(){slideshowPaused=!slideshowPaused;prefs.putBoolean("slideshowPaused",slideshowPaused);if(slideshowTimer!=null){if(slideshowPaused)slideshowTimer.pause();else slideshowTimer.play();}if(slideProgressTimer!=null){if(slideshowPaused)slideProgressTimer.pause();else slideProgressTimer.play();}if(slidePlayPause!=null){slidePlayPause.setGraphic(vectorIcon(slideshowPaused?"play":"pause","control-icon"));slidePlayPause.setAccessibleText(slideshowPaused?"Resume spotlight slideshow":"Pause spotlight slideshow");}}
    /**
     * Starts a background reload of the built-in directories and reports progress through the
     * status row, the network metric and the health tiles.
     */
    private void loadBuiltIn(){
        // The Syncing wording keeps the spinner visible until the result replaces the text.
        sourceStatus.getStyleClass().remove("error-text"); sourceStatus.setText("Syncing "+PlaylistService.LIVE_SOURCE_COUNT+" trusted live directories…"); if(refreshButton!=null)refreshButton.setDisable(true); if(networkMetric!=null)networkMetric.setText("SYNCING");
        // Loading runs off the FX thread, and checked exceptions are wrapped so whenComplete sees
        // them. All UI work happens inside runLater. Refresh is disabled while a load is in flight
        // and re-enabled on either outcome. On failure the existing channel list is kept.
        CompletableFuture.supplyAsync(()->{try{return playlists.loadBuiltIn();}catch(Exception e){throw new CompletionException(e);}},io).whenComplete((list,error)->Platform.runLater(()->{if(refreshButton!=null)refreshButton.setDisable(false);if(error!=null){lastSync="FAILED • "+LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));sourceStatus.setText("Built-in network sources are temporarily unavailable");sourceStatus.getStyleClass().add("error-text");if(networkMetric!=null)networkMetric.setText("OFFLINE");}else{lastSync="TODAY • "+LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));all.setAll(list);filter();updateContinueAvailability();if(networkMetric!=null)networkMetric.setText(PlaylistService.LIVE_SOURCE_COUNT+" / "+PlaylistService.LIVE_SOURCE_COUNT);if(engine.available())sourceStatus.setText(list.size()+" unique channels ready from "+PlaylistService.LIVE_SOURCE_COUNT+" live sources");else{sourceStatus.setText(list.size()+" channels loaded — video engine unavailable: "+engine.unavailableReason());sourceStatus.getStyleClass().add("error-text");}}updateHealth();}));
    }

    /**
     * Recomputes the visible channels from all, the category, the search text and the sort mode,
     * then pushes them to the grid and header labels. Any change to one of those inputs has to
     * call it.
     */
    private void filter(){
        // search is null before buildTop runs. The query is stripped and lowercased once here,
        // while each channel's fields are lowercased per test.
        String q=search==null?"":search.getText().strip().toLowerCase(Locale.ROOT);
        // Operator precedence matters here because && binds tighter than ||. "All" matches every
        // channel. "Favourites" and "Recently Watched" match by stream URL membership. Any other
        // category is a plain substring test over the combined name, category, tvg id and URL, so
        // "News" also matches a channel whose name or URL merely contains "news".
        filtered.setPredicate(c->{String hay=(c.name()+" "+c.category()+" "+c.tvgId()+" "+c.streamUrl()).toLowerCase(Locale.ROOT);boolean cat=category.equals("All")||category.equals("Favourites")&&favourites.contains(c.streamUrl())||category.equals("Recently Watched")&&recent.contains(c.streamUrl())||!category.equals("Favourites")&&!category.equals("Recently Watched")&&hay.contains(category.toLowerCase(Locale.ROOT));boolean query=q.isEmpty()||hay.contains(q);return cat&&query;});
        // setPredicate must run before this copy. An explicit sort mode wins. DEFAULT keeps source
        // order, except in Recently Watched, which orders by position in recent (index 0 is
        // newest), with unmatched channels last.
        view=new ArrayList<>(filtered); if(sortMode.equals("NAME"))view.sort(Comparator.comparing(Channel::name,String.CASE_INSENSITIVE_ORDER));else if(sortMode.equals("CATEGORY"))view.sort(Comparator.comparing(Channel::category,String.CASE_INSENSITIVE_ORDER).thenComparing(Channel::name,String.CASE_INSENSITIVE_ORDER));else if(sortMode.equals("NUMBER"))view.sort(Comparator.comparingInt(Channel::number));else if(category.equals("Recently Watched")){List<String> order=new ArrayList<>(recent);view.sort(Comparator.comparingInt(c->{int i=order.indexOf(c.streamUrl());return i<0?Integer.MAX_VALUE:i;}));} channelGrid.setChannels(view); channelGrid.setFavouritePredicate(c->favourites.contains(c.streamUrl())); sectionTitle.setText(category.equals("All")?"All live channels":category); if(sectionMeta!=null)sectionMeta.setText(String.format(Locale.ROOT,"%,d SIGNALS",view.size())); if(channelCountMetric!=null)channelCountMetric.setText(String.format(Locale.ROOT,"%,d",all.size())); if(categoryMetric!=null)categoryMetric.setText(category.toUpperCase(Locale.ROOT));
    }
    /**
     * Used by sidebar clicks, where the clicked button is known directly.
     */
    private void selectCategory(String value,Button selected){category=value;sidebar.getChildren().stream().filter(Button.class::isInstance).map(Button.class::cast).forEach(b->b.getStyleClass().remove("selected"));selected.getStyleClass().add("selected");filter();}
    /**
     * Matches sidebar buttons by text suffix, which works because their texts equal the category
     * names used by filter chips and slides.
     */
    private void selectCategory(String value){category=value;sidebar.getChildren().stream().filter(Button.class::isInstance).map(Button.class::cast).forEach(b->{b.getStyleClass().remove("selected");if(b.getText().endsWith(value))b.getStyleClass().add("selected");});filter();}

    /**
     * Entry point for user-started playback. It resets the failover count before playing.
     */
    private void play(Channel channel){failoverAttempts=0;beginPlayback(channel);}

    /**
     * Shared play path for user actions and failover alike. It records history, updates the banner
     * and controls, and starts the switch and the watchdog.
     */
    private void beginPlayback(Channel channel){
        // With no engine, or one that is unavailable, an error dialog appears and no playback
        // state changes.
        if(engine==null||!engine.available()){showError("VLC video engine unavailable",engine==null?"The media engine is still starting.":engine.unavailableReason());return;}
        // previous changes only when switching to a different URL, so retrying the same channel
        // keeps the last-channel target. The slideshow is paused while video plays.
        cancelFailover(); if(slideshowTimer!=null)slideshowTimer.pause(); if(slideProgressTimer!=null)slideProgressTimer.pause(); if(current!=null&&!current.streamUrl().equals(channel.streamUrl()))previous=current; current=channel;
        // The resume URL is saved at once so that Continue works after a restart. Overlays close
        // and the library hides, uncovering the video.
        resumeUrl=channel.streamUrl(); prefs.put("lastChannel",resumeUrl); playing=true; closeOverlays(); home.setVisible(false); controls.setVisible(true);
        // The meta line shows the category and a three-digit number, for example Channel 007 for
        // channel 7. The heart reflects favourite state, and last channel enables once a previous
        // channel exists.
        channelTitle.setText(channel.name()); channelMeta.setText(channel.category()+"  •  Channel "+String.format("%03d",channel.number())); favouriteButton.setText(favourites.contains(channel.streamUrl())?"♥":"♡"); lastChannelButton.setDisable(previous==null); updateContinueAvailability();
        // recent is most-recent-first, with no duplicates (an existing entry moves to the front),
        // and is capped at 40 entries.
        recent.remove(channel.streamUrl()); recent.addFirst(channel.streamUrl()); while(recent.size()>40)recent.removeLast(); saveHistory();
        // Fills the banner from userData and shows it fully opaque, since the last fadeOut left it
        // at zero.
        Label[] parts=(Label[])osd.getUserData(); parts[0].setText(String.format("%03d",channel.number())); parts[1].setText(channel.name()); parts[2].setText(channel.category().toUpperCase(Locale.ROOT)+"  •  LIVE"); osd.setVisible(true); osd.setOpacity(1);
        // The buffer profile is read from the combo box at call time. The watchdog restarts for
        // this request, and showControls starts the auto-hide countdown.
        showBufferingHud("Connecting to "+channel.name()+"…"); switcher.play(channel,profile.getValue()); startPlaybackWatchdog(); showControls();
        // The banner fades out after three seconds; a newer play request stops the pending timer
        // and starts a fresh one.
        if(osdTimer!=null)osdTimer.stop();osdTimer=new PauseTransition(Duration.seconds(3));osdTimer.setOnFinished(e->fadeOut(osd,350));osdTimer.play();
    }
    /**
     * Going home while playing stops playback rather than leaving the stream running behind the
     * library.
     */
    private void showHome(){if(playing){stopPlaybackAndShowHome();return;}revealHome();}
    /**
     * The second clear runs after anything already queued on the FX thread, and it is skipped if
     * playback restarted in the meantime.
     */
    private void stopPlaybackAndShowHome(){playing=false;theater=false;if(!sidebarCollapsed)sidebar.setVisible(true);cancelFailover();if(playbackWatchdog!=null)playbackWatchdog.stop();if(hideTimer!=null)hideTimer.stop();if(numberTimer!=null)numberTimer.stop();numberEntry.setLength(0);numberHud.setVisible(false);hidePlaybackNotices();closeOverlays();if(switcher!=null)switcher.cancel();video.setImage(null);Platform.runLater(()->{if(!playing)video.setImage(null);});revealHome();}
    /**
     * Shows the library on top and hides every playback element. It resumes the slideshow unless
     * paused and refilters Recently Watched, so in default sort the latest play moves to the
     * front.
     */
    private void revealHome(){closeOverlays();home.setOpacity(1);home.setVisible(true);home.toFront();controls.setOpacity(1);controls.setVisible(false);osd.setVisible(false);bufferingHud.setVisible(false);playbackStatus.setVisible(false);scene.setCursor(Cursor.DEFAULT);setActiveNav(channelsNav);if(slideshowTimer!=null&&!slideshowPaused)slideshowTimer.play();if(slideProgressTimer!=null&&!slideshowPaused)slideProgressTimer.play();if(category.equals("Recently Watched"))filter();channelGrid.requestFocus();}
    /**
     * step moves the grid selection and plays whatever is selected. togglePlayback pauses while
     * PLAYING. After FAILED or STOPPED it replays the current channel through the switcher with
     * the current profile; otherwise it resumes.
     */
    private void step(int delta){channelGrid.move(delta);Channel channel=channelGrid.selectedChannel();if(channel!=null)play(channel);}   private void togglePlayback(){if(engine.stateProperty().get()==PlayerState.PLAYING)engine.pause();else if(current!=null&&(engine.stateProperty().get()==PlayerState.FAILED||engine.stateProperty().get()==PlayerState.STOPPED))switcher.play(current,profile.getValue());else if(current!=null)engine.resume();}
    /**
     * Flips, applies and persists mute, then updates the button glyph and accessible text.
     */
    private void toggleMute(){muted=!muted;engine.setMuted(muted);prefs.putBoolean("muted",muted);if(muteButton!=null){muteButton.setText(muted?"●":"◕");muteButton.setAccessibleText(muted?"Unmute":"Mute");}}
    /**
     * The theater flag always flips, but sidebar visibility changes only while not playing and not
     * collapsed.
     */
    private void toggleTheater(){theater=!theater;if(!playing&&!sidebarCollapsed)sidebar.setVisible(!theater);showControls();}
    /**
     * Applies, persists and reflects the pin state, then keeps the controls on screen.
     */
    private void toggleAlwaysOnTop(){alwaysOnTop=!alwaysOnTop;stage.setAlwaysOnTop(alwaysOnTop);prefs.putBoolean("alwaysOnTop",alwaysOnTop);if(pinButton!=null){pinButton.setText(alwaysOnTop?"⊙":"○");pinButton.setAccessibleText(alwaysOnTop?"Stop keeping Aether TV on top":"Keep Aether TV on top");}showControls();}
    /**
     * Set.remove returning false means the URL was absent, so it is added instead. Controls
     * auto-hide 4 s after the last activity, and the cursor hides once they fade. Collapsing the
     * sidebar blocks input at once but hides it only after the 320 ms animation; expanding shows
     * it first.
     */
    private void toggleFavourite(Channel channel){if(!favourites.remove(channel.streamUrl()))favourites.add(channel.streamUrl());saveHistory();channelGrid.setFavouritePredicate(c->favourites.contains(c.streamUrl()));if(current!=null&&current.streamUrl().equals(channel.streamUrl()))favouriteButton.setText(favourites.contains(channel.streamUrl())?"♥":"♡");if(category.equals("Favourites"))filter();}   private void showControls(){if(!playing)return;controls.setVisible(true);controls.setOpacity(1);scene.setCursor(Cursor.DEFAULT);if(hideTimer!=null)hideTimer.stop();hideTimer=new PauseTransition(Duration.seconds(4));hideTimer.setOnFinished(e->{fadeOut(controls,260);scene.setCursor(Cursor.NONE);});hideTimer.play();}   private void toggleSidebar(){if(sidebarHost==null)return;sidebarCollapsed=!sidebarCollapsed;if(sidebarCollapsed)sidebar.setMouseTransparent(true);else{sidebar.setVisible(true);sidebar.setMouseTransparent(false);}sidebarToggle.getStyleClass().remove("collapsed");if(sidebarCollapsed)sidebarToggle.getStyleClass().add("collapsed");Timeline slide=new Timeline(new KeyFrame(Duration.millis(320),new KeyValue(sidebarHost.prefWidthProperty(),sidebarCollapsed?0:244,Interpolator.EASE_BOTH),new KeyValue(sidebar.opacityProperty(),sidebarCollapsed?0:1,Interpolator.EASE_BOTH),new KeyValue(sidebar.translateXProperty(),sidebarCollapsed?-42:0,Interpolator.EASE_BOTH)));slide.setOnFinished(e->{if(sidebarCollapsed)sidebar.setVisible(false);});slide.play();}
    /**
     * Engine states map to notices. STOPPED counts as a failure only while playing with no
     * failover pending; otherwise notices are cleared.
     */
    private void handlePlaybackState(PlayerState state){if(playbackStatus==null||bufferingHud==null)return;switch(state){case CONNECTING->showBufferingHud("Connecting to "+channelName()+"…");case BUFFERING->showBufferingHud("Buffering "+channelName()+"…");case RECONNECTING->showBufferingHud("Restoring "+channelName()+"…");case PLAYING->{if(playbackWatchdog!=null)playbackWatchdog.stop();cancelFailover();hidePlaybackNotices();}case FAILED->{if(playbackWatchdog!=null)playbackWatchdog.stop();scheduleFailover("That network stream did not respond.");}case STOPPED->{if(playing&&!failoverScheduled)showPlaybackFailure("The live stream stopped.");else hidePlaybackNotices();}default->{}}}
    /**
     * Fallback text used in notices when no channel is current.
     */
    private String channelName(){return current==null?"live channel":current.name();}
    /**
     * Hides the failure panel first so that only one notice shows at a time.
     */
    private void showBufferingHud(String message){playbackStatus.setVisible(false);bufferingMessage.setText(message);bufferingHud.setOpacity(1);bufferingHud.setVisible(true);bufferingHud.toFront();}
    /**
     * Hides the buffering HUD first, the mirror of showBufferingHud.
     */
    private void showPlaybackFailure(String message){bufferingHud.setVisible(false);playbackMessage.setText(message+" Retry it or choose the next channel.");playbackStatus.setOpacity(1);playbackStatus.setVisible(true);playbackStatus.toFront();}
    private void hidePlaybackNotices(){bufferingHud.setVisible(false);playbackStatus.setVisible(false);}
    /**
     * Sixteen seconds after a play request, anything other than PLAYING or PAUSED triggers
     * failover.
     */
    private void startPlaybackWatchdog(){if(playbackWatchdog!=null)playbackWatchdog.stop();playbackWatchdog=new PauseTransition(Duration.seconds(16));playbackWatchdog.setOnFinished(e->{PlayerState state=engine.stateProperty().get();if(state!=PlayerState.PLAYING&&state!=PlayerState.PAUSED)scheduleFailover("No video signal arrived.");});playbackWatchdog.play();}
    /**
     * At most three automatic failovers per chain. failoverAttempts is reset only by user-started
     * playback (play, retry, next, continue, last channel), never by the failover's own
     * beginPlayback, so the count accumulates across hops. failoverScheduled keeps a FAILED state
     * and the watchdog from both scheduling one. Example: the third failed hop shows "3/3", and
     * the next failure shows the failure panel instead.
     */
    private void scheduleFailover(String reason){if(failoverScheduled)return;if(failoverAttempts>=3){showPlaybackFailure(reason);return;}failoverScheduled=true;failoverAttempts++;showBufferingHud(reason+" Trying next channel "+failoverAttempts+"/3…");failoverTimer=new PauseTransition(Duration.seconds(1.2));failoverTimer.setOnFinished(e->{failoverScheduled=false;Channel next=findNextPlayable();if(next==null)showPlaybackFailure("No other channel is available in this view.");else beginPlayback(next);});failoverTimer.play();}
    /**
     * The search covers the current view and falls back to the whole list when the view is empty.
     * start stays -1 when the current channel is absent, so offset 1 lands on index 0. floorMod
     * wraps the scan, and offset == size revisits the start index, which can return the current
     * channel itself. URLs mentioning youtube.com, youtu.be or twitch.tv are skipped. The result
     * is null when nothing else qualifies.
     */
    private Channel findNextPlayable(){List<Channel>candidates=new ArrayList<>(view);if(candidates.isEmpty())candidates=new ArrayList<>(all);if(candidates.isEmpty())return null;int start=-1;if(current!=null)for(int i=0;i<candidates.size();i++)if(candidates.get(i).streamUrl().equals(current.streamUrl())){start=i;break;}for(int offset=1;offset<=candidates.size();offset++){Channel candidate=candidates.get(Math.floorMod(start+offset,candidates.size()));String lower=candidate.streamUrl().toLowerCase(Locale.ROOT);if(!lower.contains("youtube.com")&&!lower.contains("youtu.be")&&!lower.contains("twitch.tv"))return candidate;}return null;}
    /**
     * Clears the pending flag as well as stopping the timer, so a later failure can schedule a new
     * failover.
     */
    private void cancelFailover(){failoverScheduled=false;if(failoverTimer!=null)failoverTimer.stop();}
    /**
     * Scene-wide click filter. A primary click that did not land inside a Button is turned into a
     * fire() on the first enabled button shown at the pointer (it and its parents visible, inside
     * the open overlay if any), and the event is consumed. Failing that, a click inside the shown
     * search field's bounds focuses it with the caret at the end. buttonAncestor walks up the
     * parent chain so real button clicks are left alone. A click that ends a drag, or lands on a
     * resize handle, is left alone too. Scrolling while the video is shown moves
     * volume 5 per notch, whatever the delta size, clamped to 0–150.
     */
    private void wireInput(){root.setOnMouseMoved(e->showControls());root.setOnScroll(e->{if(playing&&!home.isVisible()){volume.setValue(Math.max(0,Math.min(150,volume.getValue()+Math.signum(e.getDeltaY())*5)));}});scene.addEventFilter(KeyEvent.KEY_PRESSED,this::handleKey);scene.addEventFilter(MouseEvent.MOUSE_CLICKED,this::routePointerClick);}  private void routePointerClick(MouseEvent event){if(event.getButton()!=MouseButton.PRIMARY||!event.isStillSincePress()||event.getTarget() instanceof Node target&&target.getStyleClass().contains("resize-handle")||buttonAncestor(event.getTarget())!=null)return;for(Node node:root.lookupAll(".button"))if(node instanceof Button button&&shown(button)&&!button.isDisabled()){Bounds bounds=button.localToScene(button.getBoundsInLocal());if(bounds.contains(event.getSceneX(),event.getSceneY())){button.fire();event.consume();return;}}if(search!=null&&shown(search)){Bounds bounds=search.localToScene(search.getBoundsInLocal());if(bounds.contains(event.getSceneX(),event.getSceneY())){search.requestFocus();search.positionCaret(search.getLength());event.consume();}}}   private boolean shown(Node node){Node overlay=Stream.of(guideOverlay,shortcutOverlay,sourcesOverlay,healthOverlay,aboutOverlay).filter(Node::isVisible).findFirst().orElse(null);boolean inOverlay=overlay==null;for(Node n=node;n!=null;n=n.getParent()){if(!n.isVisible())return false;if(n==overlay)inOverlay=true;}return inOverlay;}   private Button buttonAncestor(Object target){if(target instanceof Node node)for(Node current=node;current!=null;current=current.getParent())if(current instanceof Button button)return button;return null;}
    /**
     * This runs as a scene event filter, so it sees keys before the focused control. Ctrl+F is
     * checked first so it works even while typing. Escape in a text field clears search. Otherwise
     * Escape leaves fullscreen first, then closes any overlay, then hides a home page shown over
     * playback. All other keys are ignored while a text field has focus. Cases that return without
     * consume() let the key reach the focused control. Shift+Slash is the "?" shortcut. The guide
     * is a snapshot of the filtered view taken when it opens.
     */
    private void handleKey(KeyEvent e){boolean textEntry=scene.getFocusOwner() instanceof TextInputControl;if(e.isControlDown()&&e.getCode()==KeyCode.F){showHome();search.requestFocus();search.selectAll();e.consume();return;}if(textEntry&&e.getCode()==KeyCode.ESCAPE){search.clear();channelGrid.requestFocus();e.consume();return;}if(e.getCode()==KeyCode.ESCAPE){if(stage.isFullScreen())stage.setFullScreen(false);else if(guideOverlay.isVisible()||shortcutOverlay.isVisible()||sourcesOverlay.isVisible()||healthOverlay.isVisible()||aboutOverlay.isVisible())closeOverlays();else if(home.isVisible()&&playing){home.setVisible(false);showControls();}e.consume();return;}if(textEntry)return;if(e.getCode().isDigitKey()||e.getCode().isKeypadKey()&&e.getText().matches("\\d")){acceptChannelDigit(e.getText());e.consume();return;}switch(e.getCode()){case F->stage.setFullScreen(!stage.isFullScreen());case T->toggleTheater();case M->toggleMute();case P->toggleAlwaysOnTop();case L->playLastChannel();case C->showHome();case G->showGuide();case SPACE->togglePlayback();case LEFT,A->{if(home.isVisible())channelGrid.move(-1);else step(-1);}case RIGHT,D->{if(home.isVisible())channelGrid.move(1);else step(1);}case ENTER->{if(guideOverlay.isVisible()&&guideList.getSelectionModel().getSelectedItem()!=null)play(guideList.getSelectionModel().getSelectedItem());else if(home.isVisible())channelGrid.playSelected();}case PAGE_UP->step(-1);case PAGE_DOWN->step(1);case UP->{if(guideOverlay.isVisible())return;if(home.isVisible())channelGrid.moveRow(-1);else volume.setValue(Math.min(150,volume.getValue()+5));}case DOWN->{if(guideOverlay.isVisible())return;if(home.isVisible())channelGrid.moveRow(1);else volume.setValue(Math.max(0,volume.getValue()-5));}case SLASH->{if(e.isShiftDown())showShortcuts();else return;}default->{return;}}e.consume();}   private void showGuide(){closeOverlays();setActiveNav(guideNav);guideList.getItems().setAll(filtered);guideOverlay.setVisible(true);guideOverlay.toFront();if(!guideList.getItems().isEmpty())guideList.getSelectionModel().selectFirst();guideList.requestFocus();}
    private void showShortcuts(){closeOverlays();shortcutOverlay.setVisible(true);shortcutOverlay.toFront();}
    /**
     * Selects the first source so the copy button enables and keyboard focus lands inside the
     * list.
     */
    private void showSources(){closeOverlays();sourcesOverlay.setVisible(true);sourcesOverlay.toFront();if(!sourceList.getItems().isEmpty())sourceList.getSelectionModel().selectFirst();sourceList.requestFocus();}
    private void showAbout(){closeOverlays();aboutOverlay.setVisible(true);aboutOverlay.toFront();}
    /**
     * The null checks allow calls made before every overlay is built. selectAllCategory matches
     * sidebar buttons by text suffix, as selectCategory does, and then refilters.
     */
    private void closeOverlays(){if(guideOverlay!=null)guideOverlay.setVisible(false);if(shortcutOverlay!=null)shortcutOverlay.setVisible(false);if(sourcesOverlay!=null)sourcesOverlay.setVisible(false);if(healthOverlay!=null)healthOverlay.setVisible(false);if(aboutOverlay!=null)aboutOverlay.setVisible(false);}   private void selectAllCategory(){category="All";sidebar.getChildren().stream().filter(Button.class::isInstance).map(Button.class::cast).forEach(b->{b.getStyleClass().remove("selected");if(b.getText().endsWith("All"))b.getStyleClass().add("selected");});filter();}
    /**
     * The null check covers calls made before buildTop; a null argument clears all three
     * highlights.
     */
    private void setActiveNav(Button active){if(homeNav==null)return;for(Button button:List.of(homeNav,channelsNav,guideNav))button.getStyleClass().remove("active");if(active!=null)active.getStyleClass().add("active");}
    /**
     * The entry holds at most four digits, and a fifth digit starts a new entry: typing 1,2,3,4,5
     * leaves "5". One second after the last digit, the number is looked up in the full list, not
     * the filtered view, and the first channel with that number plays. parseInt cannot overflow or
     * fail, since only digits are appended and there are four at most: "0042" becomes 42.
     */
    private void acceptChannelDigit(String characters){String digit=characters==null?"":characters.replaceAll("\\D","");if(digit.isEmpty())return;if(numberEntry.length()>=4)numberEntry.setLength(0);numberEntry.append(digit);numberHud.setText(numberEntry.toString());numberHud.setVisible(true);numberHud.setOpacity(1);numberHud.toFront();if(numberTimer!=null)numberTimer.stop();numberTimer=new PauseTransition(Duration.seconds(1.0));numberTimer.setOnFinished(e->{int number=Integer.parseInt(numberEntry.toString());numberEntry.setLength(0);all.stream().filter(channel->channel.number()==number).findFirst().ifPresentOrElse(App.this::play,()->fadeOut(numberHud,220));numberHud.setVisible(false);});numberTimer.play();}
    /**
     * An unknown saved sort mode falls back to DEFAULT. recent is refilled with addLast, which
     * keeps the saved newest-first order.
     */
    private void loadHistory(){decode(prefs.get("favourites","")).forEach(favourites::add);decode(prefs.get("recent","")).forEach(recent::addLast);resumeUrl=prefs.get("lastChannel","");muted=prefs.getBoolean("muted",false);alwaysOnTop=prefs.getBoolean("alwaysOnTop",false);slideshowPaused=prefs.getBoolean("slideshowPaused",false);String savedSort=prefs.get("sortMode","DEFAULT");sortMode=Set.of("DEFAULT","NAME","CATEGORY","NUMBER").contains(savedSort)?savedSort:"DEFAULT";}  private void saveHistory(){prefs.put("favourites",encode(favourites));prefs.put("recent",encode(recent));}
    /**
     * Each value is Base64url-encoded without padding and then joined with "|". That alphabet
     * never produces "|", so splitting is unambiguous even when URLs contain it. Example: "ab"
     * becomes "YWI". On decode, a malformed item is dropped silently instead of losing the whole
     * list.
     */
    private String encode(Collection<String> values){Base64.Encoder encoder=Base64.getUrlEncoder().withoutPadding();return values.stream().map(v->encoder.encodeToString(v.getBytes(StandardCharsets.UTF_8))).collect(Collectors.joining("|"));}    private List<String> decode(String value){if(value==null||value.isBlank())return List.of();Base64.Decoder decoder=Base64.getUrlDecoder();List<String>out=new ArrayList<>();for(String item:value.split("\\|"))try{out.add(new String(decoder.decode(item),StandardCharsets.UTF_8));}catch(IllegalArgumentException ignored){}return out;}
    /**
     * An unknown or renamed profile name falls back to BALANCED.
     */
    private BufferProfile savedBufferProfile(){try{return BufferProfile.valueOf(prefs.get("bufferProfile",BufferProfile.BALANCED.name()));}catch(IllegalArgumentException ignored){return BufferProfile.BALANCED;}}
    /**
     * Returns the first channel in all whose URL equals the given one, or empty for a null or
     * blank URL.
     */
    private Optional<Channel> channelForUrl(String url){if(url==null||url.isBlank())return Optional.empty();return all.stream().filter(channel->channel.streamUrl().equals(url)).findFirst();}
    /**
     * Continue is enabled when a channel is current or when the saved last channel exists in the
     * loaded list.
     */
    private void updateContinueAvailability(){if(continueButton!=null)continueButton.setDisable(current==null&&channelForUrl(resumeUrl).isEmpty());}
    /**
     * Plays the current channel, or the saved resume channel when nothing has played this session,
     * with a fresh failover count. Nothing happens when neither is found.
     */
    private void continueWatching(){Channel target=current!=null?current:channelForUrl(resumeUrl).orElse(null);if(target!=null){failoverAttempts=0;beginPlayback(target);}}
    /**
     * Prefers the previous channel. The saved resume channel is used only before anything has
     * played this session.
     */
    private void playLastChannel(){Channel target=previous!=null?previous:(current==null?channelForUrl(resumeUrl).orElse(null):null);if(target!=null){failoverAttempts=0;beginPlayback(target);}}
    /**
     * Zero cancels the sleep timer. Otherwise playback stops after the chosen minutes. A chosen
     * playlist replaces the whole channel list and resets the category to "All".
     */
    private void setSleepTimer(int minutes){sleepMinutes=minutes;if(sleepTimer!=null)sleepTimer.stop();sleepButton.setText(minutes==0?"☾  SLEEP":"☾  "+minutes+"m");if(minutes==0)return;sleepTimer=new PauseTransition(Duration.minutes(minutes));sleepTimer.setOnFinished(e->{sleepMinutes=0;sleepButton.setText("☾  SLEEP");stopPlaybackAndShowHome();sourceStatus.setText("Sleep timer finished — playback stopped");});sleepTimer.play();showControls();}   private void chooseSource(){FileChooser chooser=new FileChooser();chooser.setTitle("Add M3U / M3U8 playlist");chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("IPTV playlists","*.m3u","*.m3u8"));File file=chooser.showOpenDialog(stage);if(file==null)return;sourceStatus.setText("Loading "+file.getName()+"…");
        // Parsing runs on the io executor, and the file stream closes with the try block. On
        // failure the existing list stays and an error dialog shows the cause's message. On
        // success the list replaces all, the category resets to All and the sync time is marked
        // LOCAL.
        CompletableFuture.supplyAsync(()->{try(InputStream in=Files.newInputStream(file.toPath())){return new M3UParser().parse(in);}catch(Exception e){throw new CompletionException(e);}},io).whenComplete((list,error)->Platform.runLater(()->{if(error!=null)showError("Playlist could not be opened",error.getCause().getMessage());else{lastSync="LOCAL • "+LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));all.setAll(list);selectAllCategory();updateContinueAvailability();sourceStatus.setText(list.size()+" channels ready from "+file.getName());updateHealth();}}));
    }
    /**
     * Home fades in and scales from 0.985 to 1 over 420 ms.
     */
    private void animateStartup(){home.setOpacity(0);home.setScaleX(.985);home.setScaleY(.985);FadeTransition fade=new FadeTransition(Duration.millis(420),home);fade.setToValue(1);ScaleTransition scale=new ScaleTransition(Duration.millis(420),home);scale.setToX(1);scale.setToY(1);fade.play();scale.play();}
    /**
     * The frame at ZERO does the update, and the 30 s frame only sets the cycle length, so the
     * minute shown can lag by up to 30 s.
     */
    private void startClock(){Timeline clockline=new Timeline(new KeyFrame(Duration.ZERO,e->{clock.setText(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));if(dateLabel!=null)dateLabel.setText(LocalDate.now().format(DateTimeFormatter.ofPattern("EEE d MMM",Locale.ENGLISH)).toUpperCase(Locale.ROOT));}),new KeyFrame(Duration.seconds(30)));clockline.setCycleCount(Animation.INDEFINITE);clockline.play();}
    /**
     * Fails fast if the brand asset is missing from the classpath.
     */
    private Image brandImage(){return new Image(Objects.requireNonNull(getClass().getResourceAsStream(BRAND_ASSET)));}
    /**
     * Each call loads a fresh image and fits it into a square box of the given size with the ratio
     * kept. The view ignores the mouse.
     */
    private ImageView brandLogo(double size){ImageView view=new ImageView(brandImage());view.setFitWidth(size);view.setFitHeight(size);view.setPreserveRatio(true);view.setSmooth(true);view.setCache(true);view.setMouseTransparent(true);return view;}
    /**
     * nav and control differ only in style class and in whether accessible text is set.
     */
    private Button nav(String s){Button b=new Button(s);b.getStyleClass().add("nav-button");return b;}  private Button control(String text,String accessible){Button b=new Button(text);b.getStyleClass().add("control-button");b.setAccessibleText(accessible);return b;}
    private Button iconControl(String icon,String accessible){Button button=new Button();button.setGraphic(vectorIcon(icon,"control-icon"));button.getStyleClass().add("control-button");button.setAccessibleText(accessible);return button;}
    private Button windowButton(String icon,String accessible){Button button=new Button();button.setGraphic(vectorIcon(icon,"window-icon"));button.getStyleClass().add("window-button");button.setAccessibleText(accessible);return button;}
    /**
     * Category buttons stretch to the sidebar width with the icon on the left. Their text is what
     * selectCategory matches.
     */
    private Button sidebarButton(String icon,String text){Button button=new Button(text,vectorIcon(icon,"sidebar-icon"));button.getStyleClass().add("category-button");button.setContentDisplay(ContentDisplay.LEFT);button.setGraphicTextGap(13);button.setAlignment(Pos.CENTER_LEFT);button.setMaxWidth(Double.MAX_VALUE);return button;}
    /**
     * EVEN_ODD makes inner subpaths cut holes, such as the inner square of "maximize".
     */
    private SVGPath vectorIcon(String name,String styleClass){SVGPath path=new SVGPath();path.setContent(iconPath(name));path.setFillRule(FillRule.EVEN_ODD);path.getStyleClass().add(styleClass);path.setMouseTransparent(true);return path;}
    /**
     * Maps an icon name to SVG path data; an unknown name falls back to a plain square.
     */
    private String iconPath(String name){return switch(name){case "menu"->"M2 3h16v2H2V3m0 6h16v2H2V9m0 6h16v2H2v-2";case "plus"->"M9 2h2v7h7v2h-7v7H9v-7H2V9h7V2";case "search"->"M9 3a6 6 0 1 1 0 12A6 6 0 0 1 9 3m0 2a4 4 0 1 0 0 8 4 4 0 0 0 0-8m4.2 9.6 1.4-1.4L20 18.6 18.6 20l-5.4-5.4";case "minimize"->"M3 9h14v2H3V9";case "maximize"->"M3 3h14v14H3V3m2 2v10h10V5H5";case "close"->"M3.4 2 10 8.6 16.6 2 18 3.4 11.4 10 18 16.6 16.6 18 10 11.4 3.4 18 2 16.6 8.6 10 2 3.4Z";case "grid"->"M3 3h8v8H3V3m10 0h8v8h-8V3M3 13h8v8H3v-8m10 0h8v8h-8v-8";case "heart"->"M12 21 10.6 19.7C5.4 15 2 11.9 2 8.1 2 5 4.4 3 7.3 3c1.7 0 3.4.8 4.7 2.2C13.3 3.8 15 3 16.7 3 19.6 3 22 5 22 8.1c0 3.8-3.4 6.9-8.6 11.6L12 21";case "history"->"M12 3a9 9 0 1 1-8.3 5.5L1 8.5 4.7 4.8 8.4 8.5H5.8A7 7 0 1 0 12 5v3h2v5.2l4 2.3 1-1.7-3-1.8V8h-2v5.2l-2-1.2V3";case "news"->"M4 3h13a3 3 0 0 1 3 3v14H6a2 2 0 0 1-2-2V3m3 4v2h7V7H7m0 4v2h10v-2H7m0 4v2h10v-2H7";case "trophy"->"M7 3h10v2h4v3a5 5 0 0 1-5 5h-1a4 4 0 0 1-2 1.7V18h4v2H7v-2h4v-3.3A4 4 0 0 1 9 13H8a5 5 0 0 1-5-5V5h4V3m0 4H5v1a3 3 0 0 0 3 3h1A8 8 0 0 1 7 7m10 0a8 8 0 0 1-2 4h1a3 3 0 0 0 3-3V7h-2";case "movie"->"M3 4h18v16H3V4m2 2v3h3V6H5m5 0v3h4V6h-4m6 0v3h3V6h-3M5 12v6h14v-6H5";case "star"->"M12 2.5 15 9l7 .8-5.2 4.7 1.5 7-6.3-3.6-6.3 3.6 1.5-7L2 9.8 9 9l3-6.5";case "music"->"M9 4v11.3A3.5 3.5 0 1 1 7 12V6l11-2v9.3a3.5 3.5 0 1 1-2-3.2V2L9 4";case "kids"->"M12 2a10 10 0 1 1 0 20 10 10 0 0 1 0-20m-4 7a1.5 1.5 0 1 0 0 3 1.5 1.5 0 0 0 0-3m8 0a1.5 1.5 0 1 0 0 3 1.5 1.5 0 0 0 0-3m-8 6c1 2 2.4 3 4 3s3-1 4-3h-2c-.6.8-1.2 1-2 1s-1.4-.2-2-1H8";case "radio"->"M4 7h16v13H4V7m3 3v7h8v-7H7m11 1a1 1 0 1 0 0 2 1 1 0 0 0 0-2M7 4l10-2 .4 2L7.4 6 7 4";case "keyboard"->"M3 5h18v14H3V5m3 3v2h2V8H6m4 0v2h2V8h-2m4 0v2h2V8h-2m4 0v2h1V8h-1M6 12v2h2v-2H6m4 0v2h2v-2h-2m4 0v2h2v-2h-2m4 0v2h1v-2h-1M7 16h10v-1H7v1";case "info"->"M12 2a10 10 0 1 1 0 20 10 10 0 0 1 0-20m-1 8v7h2v-7h-2m0-4v2h2V6h-2";case "pulse"->"M3 12h4l2.2-6 4.1 12 2.4-6H21v2h-3.9l-4 10L9 12l-.6 2H3v-2";case "chevron-left"->"M14.6 3 7.6 10l7 7 1.4-1.4-5.6-5.6L16 4.4 14.6 3";case "chevron-right"->"M9.4 3 8 4.4l5.6 5.6L8 15.6 9.4 17l7-7-7-7";case "pause"->"M5 3h4v14H5V3m6 0h4v14h-4V3";case "play"->"M6 3 17 10 6 17V3";case "database"->"M12 2c5 0 9 1.8 9 4s-4 4-9 4-9-1.8-9-4 4-4 9-4m-9 8c1.8 1.5 5 2.3 9 2.3s7.2-.8 9-2.3v4c0 2.2-4 4-9 4s-9-1.8-9-4v-4m0 8c1.8 1.5 5 2.3 9 2.3s7.2-.8 9-2.3v2c0 2.2-4 4-9 4s-9-1.8-9-4v-2";default->"M4 4h16v16H4V4";};}
    /**
     * Label carrying a single style class.
     */
    private Label pill(String value,String style){Label l=new Label(value);l.getStyleClass().add(style);return l;}
    /**
     * Adds the value style to the label passed in and stacks it over a caption, in a box that
     * grows to share the row.
     */
    private VBox metric(Label value,String label){value.getStyleClass().add("metric-value");Label caption=new Label(label);caption.getStyleClass().add("metric-label");VBox box=new VBox(3,value,caption);box.getStyleClass().add("metric-card");box.setMaxWidth(Double.MAX_VALUE);HBox.setHgrow(box,Priority.ALWAYS);return box;}
    /**
     * PLAYING is shown as "EXCELLENT"; unlisted states show their enum name. fadeOut hides the
     * node once the fade ends, so callers reset opacity to 1 before showing it again.
     */
    private Button filterChip(String label,String target){Button button=new Button(label);button.getStyleClass().add("filter-chip");button.setOnAction(e->selectCategory(target));return button;}  private String pretty(PlayerState s){return switch(s){case CONNECTING->"CONNECTING…";case BUFFERING->"BUFFERING…";case RECONNECTING->"RECONNECTING…";case PLAYING->"EXCELLENT";case FAILED->"STREAM UNAVAILABLE";default->s.name();};}  private void fadeOut(Node n,int ms){FadeTransition f=new FadeTransition(Duration.millis(ms),n);f.setToValue(0);f.setOnFinished(e->n.setVisible(false));f.play();}  private void showError(String h,String m){Alert a=new Alert(Alert.AlertType.ERROR);a.setHeaderText(h);a.setContentText(m);a.show();}
    /**
     * shutdownNow interrupts any playlist load still running.
     */
    @Override public void stop() throws Exception{if(sleepTimer!=null)sleepTimer.stop();if(slideshowTimer!=null)slideshowTimer.stop();if(slideProgressTimer!=null)slideProgressTimer.stop();if(switcher!=null)switcher.cancel();if(engine!=null)engine.close();io.shutdownNow();}
    /**
     * target is the category selected by the slide's action button.
     */
    private record EditorialSlide(String kicker,String title,String copy,String action,String target,String style,String descriptor){}
}
