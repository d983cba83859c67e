/*
 * Lays channels out as a wrapping grid of fixed-size cards, using a ListView whose items are row
 * start indexes into a separately held channel list. The column count follows the control's width,
 * and a change to it or to the channel list rebuilds the row items. Each reused row cell then
 * sizes its card list to the column count and fills the cards from the channels. One selected
 * index drives the highlight, keyboard moves, Enter and scrolling, while play and favourite
 * actions leave through replaceable callbacks that default to doing nothing.
 */
package com.dalnemex.ui;

import com.dalnemex.model.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class ChannelBoxArtGrid extends ListView<Integer> {
    private static final int MIN_COLUMNS = 3;
    private static final int MAX_COLUMNS = 6;
    /**
     * Width one card column needs; the usable width is divided by it to get the column count.
     */
    private static final double COLUMN_FOOTPRINT = 204;

    /**
     * Index into the channel list, not a row; any change redraws the visible cells and scrolls to
     * the row holding it.
     */
    private final IntegerProperty selectedIndex = new SimpleIntegerProperty(0);
    private List<Channel> channels = List.of();
    private Consumer<Channel> onPlay = channel -> {};
    private Consumer<Channel> onFavourite = channel -> {};
    private Predicate<Channel> isFavourite = channel -> false;
    /**
     * Used until the first width change sets it from the real width.
     */
    private int columns = 5;

    public ChannelBoxArtGrid() {
        getStyleClass().add("box-art-grid");
        setFocusTraversable(true);
        // Every row gets a fixed height of 234, so ListView does not measure rows one by one.
        setFixedCellSize(234);
        Label empty = new Label("No channels match this view");
        empty.getStyleClass().add("box-art-empty");
        setPlaceholder(empty);
        setCellFactory(listView -> new BoxArtRowCell());

        widthProperty().addListener((obs, old, value) -> {
            // Width minus 28, never below 570, divided by 204 and floored, then held between 3 and
            // 6: width 1000 gives 972 / 204 = 4.76, so 4; width 400 gives 570 / 204, so 2, raised
            // to 3; width 1500 gives 7, lowered to 6.
            int next = Math.max(MIN_COLUMNS, Math.min(MAX_COLUMNS,
                    (int) Math.floor(Math.max(570, value.doubleValue() - 28) / COLUMN_FOOTPRINT)));
            if (next != columns) {
                columns = next;
                rebuildRows();
            }
        });
        selectedIndex.addListener((obs, old, value) -> {
            refresh();
            // Runs later on the FX thread, after the refresh, and targets the row, index divided
            // by columns; index 12 with 5 columns scrolls to row 2.
            if (!channels.isEmpty()) Platform.runLater(() -> scrollTo(Math.max(0, value.intValue() / columns)));
        });
        // A filter sees keys before ListView's own handling; consuming the handled ones stops the
        // list moving its row selection, while other keys pass on.
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            KeyCode code = event.getCode();
            if (code == KeyCode.LEFT || code == KeyCode.A) move(-1);
            else if (code == KeyCode.RIGHT || code == KeyCode.D) move(1);
            else if (code == KeyCode.UP) moveRow(-1);
            else if (code == KeyCode.DOWN) moveRow(1);
            else if (code == KeyCode.ENTER) playSelected();
            else return;
            event.consume();
        });
    }

    public void setChannels(List<Channel> value) {
        // Copied so later changes to the caller's list cannot shift indexes held by cards;
        // List.copyOf throws on null elements.
        channels = value == null ? List.of() : List.copyOf(value);
        // If the index is already 0 no change event fires, so the rebuild below does the redraw.
        selectedIndex.set(0);
        rebuildRows();
    }

    public void setOnPlay(Consumer<Channel> action) { onPlay = action == null ? channel -> {} : action; }
    public void setOnFavourite(Consumer<Channel> action) { onFavourite = action == null ? channel -> {} : action; }
    public void setFavouritePredicate(Predicate<Channel> predicate) {
        isFavourite = predicate == null ? channel -> false : predicate;
        refresh();
    }

    public Channel selectedChannel() {
        // Clamps the stored index into range, so any stored value yields a channel while the list
        // is non-empty.
        return channels.isEmpty() ? null : channels.get(Math.max(0, Math.min(selectedIndex.get(), channels.size() - 1)));
    }
    public void move(int delta) {
        if (channels.isEmpty() || delta == 0) return;
        // floorMod wraps at both ends: with 10 channels, -1 from 0 gives 9, and a row step of 5
        // from 8 gives 13 mod 10 = 3.
        selectedIndex.set(Math.floorMod(selectedIndex.get() + delta, channels.size()));
    }
    /**
     * A row step moves by one column count; through the wrap in move it can land in a different
     * column when the last row is short.
     */
    public void moveRow(int rows) { move(rows * columns); }
    public void playSelected() {
        Channel channel = selectedChannel();
        if (channel != null) onPlay.accept(channel);
    }

    private void rebuildRows() {
        // Ceiling division: 11 channels in 5 columns give rows starting at 0, 5 and 10, the last
        // holding one card.
        int rowCount = channels.isEmpty() ? 0 : (channels.size() + columns - 1) / columns;
        List<Integer> starts = new ArrayList<>(rowCount);
        for (int row = 0; row < rowCount; row++) starts.add(row * columns);
        // A new item list replaces the old one, so every cell is updated with its new start.
        setItems(FXCollections.observableArrayList(starts));
        refresh();
    }

    /**
     * The ListView reuses cells for different rows, so each update resets every card in the row.
     */
    private final class BoxArtRowCell extends ListCell<Integer> {
        private final HBox row = new HBox(12);
        private final List<BoxArtCard> cards = new ArrayList<>();

        private BoxArtRowCell() {
            row.setAlignment(Pos.TOP_CENTER);
            row.getStyleClass().add("box-art-row");
            setPadding(new Insets(5, 8, 5, 8));
            setGraphic(row);
            setText(null);
            getStyleClass().add("box-art-row-cell");
        }

        @Override
        protected void updateItem(Integer start, boolean empty) {
            super.updateItem(start, empty);
            // Reused cells can become empty below the last row; hiding the row keeps stale cards
            // from showing.
            if (empty || start == null) {
                row.setVisible(false);
                return;
            }
            row.setVisible(true);
            ensureCards();
            for (int slot = 0; slot < cards.size(); slot++) {
                int index = start + slot;
                BoxArtCard card = cards.get(slot);
                // Slots past the end of the channel list are hidden and unmanaged, so they take no
                // space and the short last row is centred by the row's alignment.
                boolean visible = index < channels.size() && slot < columns;
                card.setVisible(visible);
                card.setManaged(visible);
                if (visible) card.show(index, channels.get(index), selectedIndex.get() == index,
                        isFavourite.test(channels.get(index)));
            }
        }

        private void ensureCards() {
            // Adds or removes trailing cards until their count equals columns, so a cell built at
            // one width adapts after a resize.
            while (cards.size() < columns) {
                BoxArtCard card = new BoxArtCard();
                cards.add(card);
                row.getChildren().add(card);
            }
            while (cards.size() > columns) {
                BoxArtCard card = cards.remove(cards.size() - 1);
                row.getChildren().remove(card);
            }
        }
    }

    private final class BoxArtCard extends VBox {
        private final Label monogram = new Label();
        private final ImageView logo = new ImageView();
        private final Label number = new Label();
        private final Label live = new Label("LIVE");
        private final Label name = new Label();
        private final Label category = new Label();
        private final Label watch = new Label("WATCH  ›");
        private final Label play = new Label("▶");
        private final Button favourite = new Button("♡");
        private final StackPane artwork = new StackPane();
        /**
         * Position and channel from the last show call; the click and favourite handlers act on
         * these.
         */
        private int index;
        private Channel channel;

        private BoxArtCard() {
            getStyleClass().add("box-art-card");
            setCursor(Cursor.HAND);
            setSpacing(8);
            setMinSize(188, 218);
            setPrefSize(188, 218);
            setMaxSize(188, 218);

            logo.setFitWidth(138);
            logo.setFitHeight(96);
            logo.setPreserveRatio(true);
            logo.setSmooth(true);
            logo.setMouseTransparent(true);
            monogram.getStyleClass().add("box-art-monogram");
            play.getStyleClass().add("box-art-play");
            play.setMouseTransparent(true);
            HBox badges = new HBox(6, number, live);
            badges.setMouseTransparent(true);
            number.getStyleClass().add("box-art-number");
            live.getStyleClass().add("box-art-live");

            favourite.getStyleClass().add("box-art-favourite");
            favourite.setFocusTraversable(false);
            favourite.setAccessibleText("Add or remove channel from favourites");
            favourite.setOnAction(event -> {
                if (channel != null) {
                    onFavourite.accept(channel);
                    // Only this card's glyph is updated, from the predicate after the callback has
                    // run, rather than a full refresh.
                    favourite.setText(isFavourite.test(channel) ? "♥" : "♡");
                }
                event.consume();
            });
            Region badgeSpace = new Region();
            HBox.setHgrow(badgeSpace, Priority.ALWAYS);
            HBox top = new HBox(6, badges, badgeSpace, favourite);
            top.setAlignment(Pos.CENTER_LEFT);
            artwork.getChildren().addAll(monogram, logo, play, top);
            artwork.getStyleClass().add("box-art-image");
            StackPane.setAlignment(top, Pos.TOP_CENTER);
            StackPane.setMargin(top, new Insets(8));

            name.getStyleClass().add("box-art-title");
            name.setWrapText(true);
            name.setMaxHeight(38);
            category.getStyleClass().add("box-art-meta");
            watch.getStyleClass().add("box-art-watch");
            Region footerSpace = new Region();
            HBox.setHgrow(footerSpace, Priority.ALWAYS);
            HBox footer = new HBox(5, category, footerSpace, watch);
            footer.setAlignment(Pos.CENTER_LEFT);
            Region spacer = new Region();
            VBox.setVgrow(spacer, Priority.ALWAYS);
            getChildren().addAll(artwork, name, spacer, footer);
            setOnMouseClicked(event -> {
                // A right click toggles the favourite through the callback and then refreshes
                // every cell so all glyphs agree.
                if (event.getButton() == MouseButton.SECONDARY) {
                    if (channel != null) onFavourite.accept(channel);
                    refresh();
                } else if (event.getButton() == MouseButton.PRIMARY && !isInside(event.getTarget(), favourite)) {
                    selectedIndex.set(index);
                    if (channel != null) onPlay.accept(channel);
                }
                requestFocus();
            });
        }

        private void show(int channelIndex, Channel newChannel, boolean selected, boolean saved) {
            index = channelIndex;
            channel = newChannel;
            // Zero-padded to three digits, so 7 becomes 007.
            number.setText(String.format(Locale.ROOT, "%03d", newChannel.number()));
            name.setText(newChannel.name());
            category.setText(newChannel.category().toUpperCase(Locale.ROOT));
            favourite.setText(saved ? "♥" : "♡");
            monogram.setText(newChannel.name().substring(0, 1).toUpperCase(Locale.ROOT));
            // Removing first keeps the class present at most once however often the card is
            // reused.
            getStyleClass().remove("selected");
            if (selected) getStyleClass().add("selected");
            artwork.getStyleClass().removeAll("art-news", "art-sports", "art-movies",
                    "art-entertainment", "art-music", "art-kids", "art-radio", "art-general");
            String lc = newChannel.category().toLowerCase(Locale.ROOT);
            // The first matching word wins, in this order, so a category of Sports News gets
            // art-news.
            String art = lc.contains("news") ? "art-news"
                    : lc.contains("sport") ? "art-sports"
                    : lc.contains("movie") || lc.contains("film") ? "art-movies"
                    : lc.contains("entertain") ? "art-entertainment"
                    : lc.contains("music") ? "art-music"
                    : lc.contains("kid") ? "art-kids"
                    : lc.contains("radio") ? "art-radio" : "art-general";
            artwork.getStyleClass().add(art);
            // Cleared first so a reused card never shows the previous channel's logo while the new
            // one loads or if it fails.
            logo.setImage(null);
            if (!newChannel.logoUrl().isBlank()) {
                try {
                    // Loaded in the background at up to 252 by 184 with the aspect kept; a URL the
                    // Image constructor rejects leaves only the monogram, which sits below the
                    // logo in the stack.
                    logo.setImage(new Image(newChannel.logoUrl(), 252, 184, true, true, true));
                } catch (RuntimeException ignored) { }
            }
        }

        /**
         * Compares each node up the parent chain by identity, so a click on the button's own label
         * or graphic still counts as inside.
         */
        private boolean isInside(Object target, Node ancestor) {
            if (!(target instanceof Node node)) return false;
            for (Node current = node; current != null; current = current.getParent()) {
                if (current == ancestor) return true;
            }
            return false;
        }
    }
}
