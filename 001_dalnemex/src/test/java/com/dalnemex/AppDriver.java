package com.dalnemex;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the real App on a fresh stage, as main would, with the two built-in directories served
 * from 127.0.0.1:8765 (the stubs' files, unless a test serves other text or a status at a path),
 * and drives its window with the JavaFX robot.
 */
final class AppDriver {
    static final Map<String, String> bodies = new ConcurrentHashMap<>();
    static final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    static final Preferences prefs = Preferences.userNodeForPackage(App.class);
    private static HttpServer server;
    App app;
    Stage stage;
    private Robot robot;

    /** A fresh program with no saved preferences, serving the stubs' playlists. */
    static AppDriver start() throws Exception {
        prefs.clear();
        bodies.clear();
        statuses.clear();
        return new AppDriver().launch();
    }

    /** Closes this program and starts a new one on the same preferences. */
    AppDriver restart() throws Exception {
        close();
        return new AppDriver().launch();
    }

    private AppDriver launch() throws Exception {
        if (server == null) {
            Platform.startup(() -> {});
            Platform.setImplicitExit(false);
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
        }
        fx(() -> {
            robot = new Robot();
            app = new App();
            stage = new Stage();
            app.start(stage);
        });
        waitUntil("the main window", () -> stage.getScene().getRoot().getStyleClass().contains("app-root")
                && !text(".source-status").startsWith("Syncing"));
        fx(() -> robot.mouseMove(stage.getX() + stage.getWidth() / 2, stage.getY() + stage.getHeight() - 60));
        return this;
    }

    void close() throws Exception {
        fx(() -> { app.stop(); stage.close(); });
    }

    static <T> T fx(Callable<T> call) throws Exception {
        if (Platform.isFxApplicationThread()) return call.call();
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    static void fx(ThrowingRunnable action) throws Exception {
        fx(() -> { action.run(); return null; });
    }

    interface ThrowingRunnable { void run() throws Exception; }

    static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(25);
        while (System.nanoTime() < deadline) {
            if (fx(condition::getAsBoolean)) return;
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /** Nodes matching the selector that the user can see: they and all their parents visible. */
    List<Node> shown(String selector) throws Exception {
        return fx(() -> stage.getScene().getRoot().lookupAll(selector).stream().filter(AppDriver::treeVisible)
                .sorted(Comparator.comparingDouble((Node n) -> n.localToScene(0, 0).getY()).thenComparingDouble(n -> n.localToScene(0, 0).getX()))
                .toList());
    }

    static boolean treeVisible(Node node) {
        for (Node n = node; n != null; n = n.getParent()) if (!n.isVisible()) return false;
        return node.getScene() != null;
    }

    String text(String selector) {
        return ((Labeled) stage.getScene().getRoot().lookup(selector)).getText();
    }

    /** The shown labeled control (button, label, menu button) with this text. */
    Node labeled(String text) throws Exception {
        return shown(".labeled").stream().filter(n -> text.equals(((Labeled) n).getText())).findFirst()
                .orElseThrow(() -> new AssertionError("Nothing shown reads " + text));
    }

    void click(String text) throws Exception { click(labeled(text), MouseButton.PRIMARY, 1); }
    void click(Node node) throws Exception { click(node, MouseButton.PRIMARY, 1); }

    void click(Node node, MouseButton button, int count) throws Exception {
        fx(() -> {
            Bounds b = node.localToScreen(node.getBoundsInLocal());
            clickAt(new Point2D(b.getCenterX(), b.getCenterY()), button, count);
        });
    }

    void clickAt(Point2D screen, MouseButton button, int count) throws Exception {
        fx(() -> {
            robot.mouseMove(screen);
            for (int i = 0; i < count; i++) robot.mouseClick(button);
        });
    }

    void key(KeyCode... chord) throws Exception {
        fx(() -> {
            for (KeyCode code : chord) robot.keyPress(code);
            for (int i = chord.length - 1; i >= 0; i--) robot.keyRelease(chord[i]);
        });
    }

    void type(String text) throws Exception {
        for (char c : text.toCharArray()) key(KeyCode.getKeyCode(String.valueOf(c).toUpperCase()));
    }

    /** A private field of the running App, for timers too long to wait out. */
    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception {
        var f = App.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(app);
    }
}
