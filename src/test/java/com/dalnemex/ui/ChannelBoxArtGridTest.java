/*
 * On the FX thread, sizes a ChannelBoxArtGrid at three widths, loads ten channels at each and
 * moves one row down from the first channel. It records the selected channel's number each time.
 */
package com.dalnemex.ui;

import com.dalnemex.AppDriver;
import com.dalnemex.model.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChannelBoxArtGridTest {
    @Test
    void columnsFollowTheWidthWithinThreeToSix() throws Exception {
        AppDriver.serve();
        List<Integer> landed = AppDriver.fx(() -> {
            ChannelBoxArtGrid grid = new ChannelBoxArtGrid();
            List<Channel> ten = IntStream.rangeClosed(1, 10).mapToObj(i -> new Channel(i, "C" + i, "u" + i, null, null, null)).toList();
            List<Integer> numbers = new ArrayList<>();
            // The list is reloaded at each width, so each move starts from channel 1: 1 + 3 = 4 at
            // 400, 1 + 4 = 5 at 1000, and 1 + 6 = 7 at 2000.
            for (double width : new double[]{400, 1000, 2000}) {
                grid.resize(width, 600);
                grid.setChannels(ten);
                grid.moveRow(1);
                numbers.add(grid.selectedChannel().number());
            }
            return numbers;
        });
        // One row down from the first channel lands one row's width further on: 3, 4 and 6 columns.
        assertEquals(List.of(4, 5, 7), landed);
    }
}
