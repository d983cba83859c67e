package com.dalnemex.service;

import com.dalnemex.media.MediaEngine;
import com.dalnemex.model.BufferProfile;
import com.dalnemex.model.Channel;

import java.util.concurrent.atomic.AtomicLong;

/** Latest-wins coordinator for channel switches. */
public final class ChannelSwitchService {
    private final AtomicLong sequence=new AtomicLong();
    private final MediaEngine engine;

    /** Creates a switch coordinator. */ public ChannelSwitchService(MediaEngine engine){this.engine=engine;}
    /** Starts only the newest request. */
    public void play(Channel channel,BufferProfile profile){
        long id=sequence.incrementAndGet();
        // Another play or cancel has bumped the sequence since this call took its id, so the newer
        // request wins and this one starts nothing. The check and the engine call hold the lock
        // that cancel holds, so no cancel or newer play reaches the engine between them.
        synchronized(this){if(id!=sequence.get())return;
        engine.play(channel.streamUrl(),profile);}
    }
    /** Invalidates pending switches and stops the engine. */ public synchronized void cancel(){sequence.incrementAndGet();engine.stop();}
}
