package com.dalnemex;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the real App on a fresh stage, as main would, with the two built-in directories served
 * from 127.0.0.1:8765 (the stubs' files, unless a test serves other text or a status at a path),
 * and drives its window with the JavaFX robot. Closing it forgets the preferences and what was served.
 */
public final class AppDriver implements AutoCloseable {
    public static final Map<String, String> bodies = new ConcurrentHashMap<>();
    public static final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    static final Preferences prefs = Preferences.userNodeForPackage(App.class);
    private static HttpServer server;
    App app;
    Stage stage;
    List<String> splash;
    private Robot robot;

    public static synchronized void serve() throws Exception {
        if (server != null) return;
        prefs.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        var files = SimpleFileServer.createFileHandler(Path.of("stubs").toAbsolutePath());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Integer status = statuses.get(path);
            String body = bodies.get(path);
            if (status == null && body == null) { files.handle(exchange); return; }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status == null ? 200 : status, bytes.length == 0 ? -1 : bytes.length);
            try (var out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
    }

    static AppDriver start() throws Exception {
        serve();
        return new AppDriver().launch();
    }

    /** Closes this program and starts a new one on the same preferences. */
    void restart() throws Exception {
        shutDown();
        launch();
    }

    private AppDriver launch() throws Exception {
        fx(() -> {
            robot = new Robot();
            app = new App();
            stage = new Stage();
            app.start(stage);
            splash = stage.getScene().getRoot().lookupAll(".label").stream().map(n -> ((Labeled) n).getText()).toList();
        });
        waitUntil("the main window", () -> stage.getScene().getRoot().getStyleClass().contains("app-root")
                && !text(".source-status").startsWith("Syncing") && stage.getScene().getRoot().lookup(".home").getScaleX() == 1);
        fx(() -> robot.mouseMove(stage.getX() + stage.getWidth() / 2, stage.getY() + stage.getHeight() - 60));
        return this;
    }

    @Override
    public void close() throws Exception {
        shutDown();
        prefs.clear();
        bodies.clear();
        statuses.clear();
    }

    /**
     * Stops the program as the toolkit does on exit. The toolkit outlives it here, so the playback
     * timers that an exit would end are stopped too, before they can reach the released player.
     */
    private void shutDown() throws Exception {
        fx(() -> {
            app.stop();
            for (String timer : List.of("playbackWatchdog", "failoverTimer", "hideTimer", "numberTimer")) {
                Animation running = field(timer);
                if (running != null) running.stop();
            }
            stage.close();
        });
    }

    public static <T> T fx(Callable<T> call) throws Exception {
        if (Platform.isFxApplicationThread()) return call.call();
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    static void fx(ThrowingRunnable action) throws Exception {
        fx(() -> { action.run(); return null; });
    }

    interface ThrowingRunnable { void run() throws Exception; }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(25);
        while (System.nanoTime() < deadline) {
            if (fx(condition)) return;
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /** Polls until the value equals the expected one, for results of input that arrive later. */
    static void assertSoon(Object expected, Callable<?> actual) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(25);
        Object last = fx(actual);
        while (!Objects.equals(expected, last) && System.nanoTime() < deadline) {
            Thread.sleep(50);
            last = fx(actual);
        }
        assertEquals(expected, last);
    }

    /** Nodes in any showing window that match the selector and that the user can see, top to bottom, left to right. */
    List<Node> shown(String selector) throws Exception {
        return fx(() -> Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(w -> w.getScene().getRoot().lookupAll(selector).stream()).filter(AppDriver::treeVisible)
                .sorted(Comparator.comparingDouble((Node n) -> n.localToScreen(0, 0).getY()).thenComparingDouble(n -> n.localToScreen(0, 0).getX()))
                .toList());
    }

    static boolean treeVisible(Node node) {
        for (Node n = node; n != null; n = n.getParent()) if (!n.isVisible()) return false;
        return true;
    }

    List<String> texts(String selector) throws Exception {
        return shown(selector).stream().map(n -> ((Labeled) n).getText()).toList();
    }

    String text(String selector) {
        return ((Labeled) stage.getScene().getRoot().lookup(selector)).getText();
    }

    boolean visible(String selector) {
        return treeVisible(stage.getScene().getRoot().lookup(selector));
    }

    /** The shown labeled control (button, label, menu item) with this text. */
    Node labeled(String text) throws Exception {
        return shown("*").stream().filter(n -> n instanceof Labeled l && text.equals(l.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("Nothing shown reads " + text));
    }

    /** The shown node whose accessible text this is, for controls drawn as icons. */
    Node accessible(String text) throws Exception {
        return shown("*").stream().filter(n -> text.equals(n.getAccessibleText())).findFirst()
                .orElseThrow(() -> new AssertionError("Nothing shown is called " + text));
    }

    void click(String text) throws Exception { click(labeled(text), MouseButton.PRIMARY, 1); }
    void click(Node node) throws Exception { click(node, MouseButton.PRIMARY, 1); }

    void click(Node node, MouseButton button, int count) throws Exception {
        fx(() -> {
            Bounds b = node.localToScreen(node.getBoundsInLocal());
            clickAt(new Point2D(b.getCenterX(), b.getCenterY()), button, count);
        });
    }

    /** Clicks of a double-click go 60 ms apart: sent back to back, the second was now and then lost. */
    void clickAt(Point2D screen, MouseButton button, int count) throws Exception {
        fx(() -> robot.mouseMove(screen));
        for (int i = 0; i < count; i++) {
            if (i > 0) Thread.sleep(60);
            fx(() -> robot.mouseClick(button));
        }
        Thread.sleep(100);
    }

    /** Moves the pointer onto the node's centre, by way of a point beside it so that it always moves. */
    void moveTo(Node node) throws Exception {
        fx(() -> {
            Bounds b = node.localToScreen(node.getBoundsInLocal());
            robot.mouseMove(b.getCenterX() - 3, b.getCenterY());
            robot.mouseMove(b.getCenterX(), b.getCenterY());
        });
        Thread.sleep(100);
    }

    void wheel(int notches) throws Exception {
        fx(() -> robot.mouseWheel(notches));
        Thread.sleep(100);
    }

    /** Drags as a hand does, a few pixels a step, so a window that follows the pointer keeps up with it. */
    void drag(Point2D from, Point2D to) throws Exception {
        fx(() -> { robot.mouseMove(from); robot.mousePress(MouseButton.PRIMARY); });
        Thread.sleep(150);
        int steps = (int) Math.ceil(from.distance(to) / 4);
        for (int i = 1; i <= steps; i++) {
            Point2D at = from.add(to.subtract(from).multiply((double) i / steps));
            fx(() -> robot.mouseMove(at));
            Thread.sleep(50);
        }
        Thread.sleep(150);
        fx(() -> robot.mouseRelease(MouseButton.PRIMARY));
        Thread.sleep(150);
    }

    void key(KeyCode... chord) throws Exception {
        fx(() -> {
            for (KeyCode code : chord) robot.keyPress(code);
            for (int i = chord.length - 1; i >= 0; i--) robot.keyRelease(chord[i]);
        });
        Thread.sleep(100);
    }

    /** Types lower-case letters, digits and / . - */
    void type(String text) throws Exception {
        for (char c : text.toCharArray()) {
            key(switch (c) {
                case '/' -> KeyCode.SLASH;
                case '.' -> KeyCode.PERIOD;
                case '-' -> KeyCode.MINUS;
                default -> KeyCode.getKeyCode(String.valueOf(c).toUpperCase());
            });
        }
    }

    /** Card titles in the grid, in reading order. */
    List<String> cards() throws Exception {
        return shown(".box-art-card").stream().map(card -> ((Labeled) card.lookup(".box-art-title")).getText()).toList();
    }

    void waitPlaying(String name) throws Exception {
        assertSoon(List.of(name, "EXCELLENT"), () -> List.of(text(".control-title"), text(".state")));
    }

    /** A private field of the running App, for timers too long to wait out. */
    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception {
        var f = App.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(app);
    }
}
