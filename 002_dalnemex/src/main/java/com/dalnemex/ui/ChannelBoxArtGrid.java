/*
 * Shows channels as a keyboard- and mouse-navigable grid of fixed-size cards. Each ListView item
 * is the start index of a row, and each row cell draws up to `columns` cards. The channel list,
 * the selected channel index and the column count are shared by all cells and cards. Width changes
 * recompute the column count and rebuild the row items. Selection changes refresh the cells and
 * scroll to the selected row, and card clicks and key presses change the selection and call the
 * play and favourite callbacks. Cells and cards are reused, so each card's show resets every
 * label, style class and image it touches.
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

    /**
     * Pixels set aside per card column when working out how many columns fit the width.
     */
    private static final double COLUMN_FOOTPRINT = 204.0;

    private static final int MIN_COLUMNS = 3;

    private static final int MAX_COLUMNS = 6;

    /**
     * An index into channels, not into the row items; move keeps it within 0 to size minus 1 by
     * wrapping.
     */
    private final IntegerProperty selectedIndex =
            new SimpleIntegerProperty(0);

    private List<Channel> channels = List.of();

    /**
     * No-op defaults, restored by the setters on null, let every call site invoke the callbacks
     * without null checks.
     */
    private Consumer<Channel> onPlay =
            channel -> {
            };

    private Consumer<Channel> onFavourite =
            channel -> {
            };

    private Predicate<Channel> isFavourite =
            channel -> false;

    /**
     * Used until the first width change replaces it.
     */
    private int columns = 5;

    public ChannelBoxArtGrid() {

        getStyleClass()
                .add("box-art-grid");

        setFocusTraversable(true);

        // A fixed row height lets the ListView lay out rows without measuring each cell.
        setFixedCellSize(234);

        Label placeholder =
                new Label(
                        "No channels match this view"
                );

        placeholder.getStyleClass()
                .add("box-art-empty");

        setPlaceholder(placeholder);

        setCellFactory(
                grid ->
                        new BoxArtRowCell()
        );

        widthProperty()

                .addListener(
                        (
                                obs,
                                oldWidth,
                                width
                        ) -> {

                            // Usable width is the width minus 28 but never below 570; columns are
                            // its floor divided by 204, clamped to 3..6. Width 1000 gives 972 /
                            // 204 = 4.76, so 4. Width 500 gives 570 / 204 = 2.79, so 2, raised to
                            // 3. Width 1500 gives 1472 / 204 = 7.2, lowered to 6.
                            double usable =
                                    Math.max(
                                            570,
                                            width.doubleValue()
                                                    - 28
                                    );

                            int next =
                                    Math.max(
                                            MIN_COLUMNS,
                                            Math.min(
                                                    MAX_COLUMNS,
                                                    (int)
                                                            Math.floor(
                                                                    usable
                                                                            / COLUMN_FOOTPRINT
                                                            )
                                            )
                                    );

                            // Rows are rebuilt only when the count changes, so resizing within one
                            // column band keeps the current items.
                            if (
                                    next
                                            != columns
                            ) {

                                columns =
                                        next;

                                rebuildRows();
                            }
                        }
                );

        selectedIndex.addListener(
                (
                        obs,
                        oldIndex,
                        index
                ) -> {

                    // refresh re-runs updateItem on the cells, so the old and new selected cards
                    // swap their selected style.
                    refresh();

                    if (
                            !channels.isEmpty()
                    ) {

                        // Scrolling runs later on the FX thread, after the refresh above; the
                        // target row is index / columns, so index 12 with 5 columns scrolls to row
                        // 2.
                        Platform.runLater(
                                () -> {
                                    scrollTo(
                                            Math.max(
                                                    0,
                                                    index.intValue()
                                                            / columns
                                            )
                                    );
                                }
                        );
                    }
                }
        );

        // A filter sees key presses before the ListView's own handling; consuming the handled keys
        // keeps the list from also acting on them, while other keys return unconsumed and pass
        // through.
        addEventFilter(
                KeyEvent.KEY_PRESSED,
                event -> {

                    KeyCode key =
                            event.getCode();

                    // Left/right (or A/D) step one channel and wrap across row ends; up/down step
                    // a whole row.
                    if (
                            key == KeyCode.LEFT
                                    || key == KeyCode.A
                    ) {

                        move(-1);
                    } else if (
                            key == KeyCode.RIGHT
                                    || key == KeyCode.D
                    ) {

                        move(1);
                    } else if (
                            key == KeyCode.UP
                    ) {

                        moveRow(-1);
                    } else if (
                            key == KeyCode.DOWN
                    ) {

                        moveRow(1);
                    } else if (
                            key == KeyCode.ENTER
                    ) {

                        playSelected();
                    } else {

                        return;
                    }

                    event.consume();
                }
        );
    }

    public void setChannels(
            List<Channel> value
    ) {

        // List.copyOf gives an unmodifiable list, so later changes to the caller's list do not
        // reach the grid; null becomes empty.
        channels =
                value == null
                        ? List.of()
                        : List.copyOf(
                        value
                );

        // If the selection was already 0 the listener does not fire, so the refresh inside
        // rebuildRows is what redraws the cells.
        selectedIndex.set(0);

        rebuildRows();
    }

    public void setOnPlay(
            Consumer<Channel> consumer
    ) {

        onPlay =
                consumer == null
                        ? channel -> {
                }
                        : consumer;
    }

    public void setOnFavourite(
            Consumer<Channel> consumer
    ) {

        onFavourite =
                consumer == null
                        ? channel -> {
                }
                        : consumer;
    }

    public void setFavouritePredicate(
            Predicate<Channel> predicate
    ) {

        isFavourite =
                predicate == null
                        ? channel -> false
                        : predicate;

        // Redraws every heart glyph with the new predicate.
        refresh();
    }

    public Channel selectedChannel() {

        if (channels.isEmpty()) {
            return null;
        }

        // Clamps the stored index into range, e.g. 12 with 11 channels gives 10.
        int safe =
                Math.max(
                        0,
                        Math.min(
                                selectedIndex.get(),
                                channels.size() - 1
                        )
                );

        return channels.get(safe);
    }

    public void move(
            int delta
    ) {

        if (
                channels.isEmpty()
                        || delta == 0
        ) {
            return;
        }

        // floorMod wraps both ways: with 11 channels, index 0 and delta -1 give 10, and index 10
        // and delta 1 give 0.
        selectedIndex.set(
                Math.floorMod(
                        selectedIndex.get()
                                + delta,
                        channels.size()
                )
        );
    }

    public void moveRow(
            int rows
    ) {

        // A row step is a step of columns channels, so near the end it wraps into another column.
        // With 11 channels and 5 columns, down from index 8 gives 13 mod 11 = 2.
        move(rows * columns);
    }

    public void playSelected() {

        Channel channel =
                selectedChannel();

        if (channel != null) {

            onPlay.accept(channel);
        }
    }

    // Each list item is the index of the first channel in its row.
    private void rebuildRows() {

        // Row count is the ceiling of size / columns: 11 channels in 5 columns give (11 + 4) / 5 =
        // 3 rows starting at 0, 5 and 10.
        int rowCount =
                channels.isEmpty()
                        ? 0
                        : (channels.size()
                        + columns
                        - 1)
                        / columns;

        List<Integer> starts =
                new ArrayList<>(
                        rowCount
                );

        for (
                int row = 0;
                row < rowCount;
                row++
        ) {

            starts.add(
                    row * columns
            );
        }

        setItems(
                FXCollections
                        .observableArrayList(
                                starts
                        )
        );

        // Cells whose start index did not change still need redrawing, because a new column count
        // changes which channels they show.
        refresh();
    }

    /**
     * Draws one row: cards for channels start to start + columns - 1, in a box the ListView reuses
     * as rows scroll.
     */
    private final class BoxArtRowCell
            extends ListCell<Integer> {

        private final HBox row =
                new HBox(12);

        private final List<BoxArtCard> cards =
                new ArrayList<>();

        private BoxArtRowCell() {

            row.setAlignment(
                    Pos.TOP_CENTER
            );

            row.getStyleClass()
                    .add(
                            "box-art-row"
                    );

            setPadding(
                    new Insets(
                            5,
                            8,
                            5,
                            8
                    )
            );

            setGraphic(row);

            setText(null);

            getStyleClass()
                    .add(
                            "box-art-row-cell"
                    );
        }

        @Override
        protected void updateItem(
                Integer start,
                boolean empty
        ) {

            super.updateItem(
                    start,
                    empty
            );

            if (
                    empty || start == null
            ) {

                // Empty cells hide their row instead of clearing it, so its cards stay ready for
                // reuse.
                row.setVisible(false);

                return;
            }

            row.setVisible(true);

            // The column count may have changed since this cell last drew.
            ensureCards();

            for (
                    int column = 0;
                    column < cards.size();
                    column++
            ) {

                int index =
                        start + column;

                BoxArtCard card =
                        cards.get(column);

                // On the last row, cards past the end are hidden and unmanaged, so they take no
                // space and the TOP_CENTER row centres the rest; start 10 with 11 channels shows
                // only column 0.
                boolean visible =
                        index < channels.size()
                                && column < columns;

                card.setVisible(
                        visible
                );

                card.setManaged(
                        visible
                );

                if (visible) {

                    card.show(
                            index,
                            channels.get(index),
                            selectedIndex.get()
                                    == index,
                            isFavourite.test(
                                    channels.get(index)
                            )
                    );
                }
            }
        }

        /**
         * Adds or removes cards at the end until there is one per column, keeping the row's
         * children in the same order as cards.
         */
        private void ensureCards() {

            while (
                    cards.size()
                            < columns
            ) {

                BoxArtCard card =
                        new BoxArtCard();

                cards.add(
                        card
                );

                row.getChildren()
                        .add(
                                card
                        );
            }

            while (
                    cards.size()
                            > columns
            ) {

                BoxArtCard card =
                        cards.remove(
                                cards.size()
                                        - 1
                        );

                row.getChildren()
                        .remove(
                                card
                        );
            }
        }
    }

    /**
     * One fixed-size card. index and channel are set by show and read by the click handlers, and
     * stay unset until the first show.
     */
    private final class BoxArtCard
            extends VBox {

        private final Label monogram =
                new Label();

        private final ImageView logo =
                new ImageView();

        private final Label number =
                new Label();

        private final Label live =
                new Label("LIVE");

        private final Label name =
                new Label();

        private final Label category =
                new Label();

        private final Label watch =
                new Label("WATCH  ›");

        private final Label play =
                new Label("▶");

        private final Button favourite =
                new Button("♡");

        private final StackPane artwork =
                new StackPane();

        private int index;

        private Channel channel;

        private BoxArtCard() {

            getStyleClass()
                    .add(
                            "box-art-card"
                    );

            setCursor(Cursor.HAND);

            setSpacing(8);

            // Min, preferred and max are all 188 by 218, so the card never stretches or shrinks
            // with the row.
            setMinSize(188, 218);

            setPrefSize(188, 218);

            setMaxSize(188, 218);

            logo.setFitWidth(138);

            logo.setFitHeight(96);

            logo.setPreserveRatio(true);

            logo.setSmooth(true);

            // Mouse-transparent nodes let clicks pass to what lies beneath, so clicks on the logo,
            // play glyph or number chips count as clicks on the card.
            logo.setMouseTransparent(
                    true
            );

            monogram.getStyleClass()
                    .add(
                            "box-art-monogram"
                    );

            play.getStyleClass()
                    .add(
                            "box-art-play"
                    );

            play.setMouseTransparent(
                    true
            );

            HBox chips =
                    new HBox(
                            6,
                            number,
                            live
                    );

            chips.setMouseTransparent(
                    true
            );

            number.getStyleClass()
                    .add(
                            "box-art-number"
                    );

            live.getStyleClass()
                    .add(
                            "box-art-live"
                    );

            favourite.getStyleClass()
                    .add(
                            "box-art-favourite"
                    );

            favourite.setFocusTraversable(
                    false
            );

            favourite.setAccessibleText(
                    "Add or remove channel from favourites"
            );

            favourite.setOnAction(
                    event -> {

                        if (
                                channel
                                        != null
                        ) {

                            onFavourite
                                    .accept(
                                            channel
                                    );

                            // The glyph is read back from the predicate after the callback runs,
                            // so it shows whatever favourite state the callback left.
                            favourite.setText(
                                    isFavourite.test(
                                            channel
                                    )
                                            ? "♥"
                                            : "♡"
                            );
                        }

                        event.consume();
                    }
            );

            Region spacer =
                    new Region();

            HBox.setHgrow(
                    spacer,
                    Priority.ALWAYS
            );

            HBox topchips =
                    new HBox(
                            6,
                            chips,
                            spacer,
                            favourite
                    );

            topchips.setAlignment(
                    Pos.CENTER_LEFT
            );

            artwork.getChildren()
                    .addAll(
                            monogram,
                            logo,
                            play,
                            topchips
                    );

            artwork.getStyleClass()
                    .add(
                            "box-art-image"
                    );

            StackPane.setAlignment(
                    topchips,
                    Pos.TOP_CENTER
            );

            StackPane.setMargin(
                    topchips,
                    new Insets(8)
            );

            name.getStyleClass()
                    .add(
                            "box-art-title"
                    );

            name.setWrapText(
                    true
            );

            name.setMaxHeight(
                    38
            );

            category.getStyleClass()
                    .add(
                            "box-art-meta"
                    );

            watch.getStyleClass()
                    .add(
                            "box-art-watch"
                    );

            Region bottomGap =
                    new Region();

            HBox.setHgrow(
                    bottomGap,
                    Priority.ALWAYS
            );

            HBox meta =
                    new HBox(
                            5,
                            category,
                            bottomGap,
                            watch
                    );

            meta.setAlignment(
                    Pos.CENTER_LEFT
            );

            Region metaGap =
                    new Region();

            VBox.setVgrow(
                    metaGap,
                    Priority.ALWAYS
            );

            getChildren()
                    .addAll(
                            artwork,
                            name,
                            metaGap,
                            meta
                    );

            // A secondary click toggles the favourite through the callback and refreshes the whole
            // list; a primary click selects and plays. A click on the favourite button also
            // reaches this handler, so isInside keeps it from playing the channel too.
            setOnMouseClicked(
                    event -> {

                        if (
                                event.getButton()
                                        == MouseButton.SECONDARY
                        ) {

                            if (
                                    channel
                                            != null
                            ) {

                                onFavourite
                                        .accept(
                                                channel
                                        );
                            }

                            refresh();
                        } else if (
                                event.getButton()
                                        == MouseButton.PRIMARY
                                        && !isInside(
                                        event.getTarget(),
                                        favourite
                                )
                        ) {

                            selectedIndex.set(
                                    index
                            );

                            if (
                                    channel
                                            != null
                            ) {

                                onPlay
                                        .accept(
                                                channel
                                        );
                            }
                        }

                        // Focus returns to the grid so the arrow keys keep working after a click.
                        ChannelBoxArtGrid.this.requestFocus();
                    }
            );
        }

        private void show(
                int index,
                Channel source,
                boolean selected,
                boolean favourite
        ) {

            // Kept for the click handlers, which act on whatever this reused card showed last.
            this.index =
                    index;

            channel =
                    source;

            // Numbers are zero-padded to at least three digits: 7 shows as 007, 1234 as 1234.
            number.setText(
                    String.format(
                            Locale.ROOT,
                            "%03d",
                            source.number()
                    )
            );

            name.setText(
                    source.name()
            );

            category.setText(
                    source.category()
                            .toUpperCase(
                                    Locale.ROOT
                            )
            );

            this.favourite.setText(
                    favourite
                            ? "♥"
                            : "♡"
            );

            monogram.setText(
                    source.name()
                            .substring(
                                    0,
                                    1
                            )
                            .toUpperCase(
                                    Locale.ROOT
                            )
            );

            // Removed first, since this card may have shown the selected channel before being
            // reused.
            getStyleClass()
                    .remove(
                            "selected"
                    );

            if (
                    selected
            ) {

                getStyleClass()
                        .add(
                                "selected"
                        );
            }

            // All art classes are cleared before one is added, so a reused card carries exactly
            // one.
            artwork.getStyleClass()
                    .removeAll(
                            "art-news",
                            "art-sports",
                            "art-movies",
                            "art-entertainment",
                            "art-music",
                            "art-kids",
                            "art-radio",
                            "art-general"
                    );

            String category =
                    source.category()
                            .toLowerCase(
                                    Locale.ROOT
                            );

            // The first matching substring wins, checked in this order on the lower-cased
            // category. "Sports News" gives art-news, "Kids Movies" gives art-movies, and no match
            // gives art-general.
            String artClass =
                    category.contains(
                            "news"
                    )
                            ? "art-news"
                            : category.contains(
                            "sport"
                    )
                            ? "art-sports"
                            : category.contains(
                            "movie"
                    )
                            || category.contains(
                            "film"
                    )
                            ? "art-movies"
                            : category.contains(
                            "entertain"
                    )
                            ? "art-entertainment"
                            : category.contains(
                            "music"
                    )
                            ? "art-music"
                            : category.contains(
                            "kid"
                    )
                            ? "art-kids"
                            : category.contains(
                            "radio"
                    )
                            ? "art-radio"
                            : "art-general";

            artwork.getStyleClass()
                    .add(
                            artClass
                    );

            // Cleared first so a reused card never keeps the previous channel's logo; with a blank
            // URL the monogram beneath stays visible.
            logo.setImage(
                    null
            );

            if (
                    !source.logoUrl()
                            .isBlank()
            ) {

                try {

                    // The last argument asks Image to load in the background. A RuntimeException
                    // from the constructor is swallowed, leaving the logo empty over the monogram.
                    logo.setImage(
                            new Image(
                                    source.logoUrl(),
                                    252,
                                    184,
                                    true,
                                    true,
                                    true
                            )
                    );
                } catch (
                        RuntimeException ignored
                ) {
                }
            }
        }

        /**
         * Walks from the target up the parent chain and returns true on reaching ancestor itself;
         * non-Node targets give false.
         */
        private boolean isInside(
                Object target,
                Node ancestor
        ) {

            if (
                    !(
                            target
                                    instanceof Node node
                    )
            ) {

                return false;
            }

            for (
                    Node current =
                    node;
                    current != null;
                    current =
                            current.getParent()
            ) {

                if (
                        current
                                == ancestor
                ) {

                    return true;
                }
            }

            return false;
        }
    }
}
