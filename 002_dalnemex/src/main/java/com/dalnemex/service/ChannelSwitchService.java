package com.dalnemex.service;

import com.dalnemex.media.MediaEngine;
import com.dalnemex.model.BufferProfile;
import com.dalnemex.model.Channel;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Each play or cancel takes a fresh sequence number. A play reaches the engine only if no later
 * play or cancel has bumped the sequence before the check. The check and the engine call hold the
 * lock that cancel holds, so no cancel or newer play reaches the engine between them.
 */
public final class ChannelSwitchService {

    private final MediaEngine engine;

    private final AtomicLong sequence =
            new AtomicLong();

    public ChannelSwitchService(
            MediaEngine engine
    ) {

        this.engine = engine;
    }

    public void play(
            Channel channel,
            BufferProfile profile
    ) {

        long token =
                sequence.incrementAndGet();

        synchronized (this) {

            if (
                    token ==
                            sequence.get()
            ) {

                engine.play(
                        channel.streamUrl(),
                        profile
                );
            }
        }
    }

    public synchronized void cancel() {

        sequence.incrementAndGet();

        engine.stop();
    }
}
