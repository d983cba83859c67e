package com.dalnemex.media;

import com.dalnemex.model.BufferProfile;
import com.dalnemex.model.PlayerState;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.image.ImageView;

/**
 * A video player the application drives. stateProperty changes only on the JavaFX application
 * thread; when available() is false, unavailableReason() says why.
 */
public interface MediaEngine {
    void attach(ImageView view);
    void play(String url, BufferProfile profile);
    void pause();
    void resume();
    void stop();
    void setVolume(int volume);
    void setMuted(boolean muted);
    void setAudioDelay(long milliseconds);
    ReadOnlyObjectProperty<PlayerState> stateProperty();
    boolean available();
    String unavailableReason();
    void close();
}
