/*
 * Checks the stream position rules without a list. StreamPositionManager and RequestInfo.AdTagRule
 * take a 1-based inclusive range but test 0-based indices. A deferred ad's target follows the
 * visible rows and the last added ad. The two converters read "feed2"'s placement, frequency and
 * range from the AdManager's served config, and return null for a tag it does not serve.
 */
package com.torrobex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torrobex.sdk.prefetch.AdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamPositionTest {

    @Test
    public void theServingRangeIsOneBasedAndInclusiveForTheManagerAndTheTagRule() {
        StreamPositionManager manager = new StreamPositionManager();
        // Before any range is set, index 5 is outside it.
        assertFalse(manager.isInStreamServingRange(5));
        manager.setStreamMinimumServingPosition(3);
        manager.setStreamMaximumServingPosition(30);
        RequestInfo.AdTagRule rule = new RequestInfo.AdTagRule(3, 30);
        // Range 3-30 covers indices 2 to 29, so 1 and 30 are out while 2 and 29 are in, and both
        // objects agree.
        for (int index : new int[] {1, 2, 29, 30}) {
            assertEquals(index >= 2 && index <= 29, manager.isInStreamServingRange(index));
            assertEquals(index >= 2 && index <= 29, rule.isValidPosition(index));
        }
    }

    @Test
    public void aDeferredAdGoesBelowTheVisibleRowsAndAFrequencyAfterTheLastOneABlockingOneWhereAsked() {
        StreamPositionManager manager = new StreamPositionManager();
        RequestInfo info = new RequestInfo("feed2", 4, 5, false, new RequestInfo.AdTagRule(3, 30));
        // nothing on screen yet
        assertEquals(-1, manager.getTargetIndex(info));
        manager.setLastVisiblePosition(8);
        // With row 8 the last visible, the target is 9, the row just below it.
        assertEquals(9, manager.getTargetIndex(info));

        manager.setLastAddedPosition("feed2", 7);
        // With an ad at 7 and frequency 4, index 11 counts as over the last ad and 10 does not.
        // The target moves from 9 to 12.
        assertEquals(12, manager.getTargetIndex(info));
        assertFalse(manager.isOverLastAddPosition("feed2", 10, 4));
        assertTrue(manager.isOverLastAddPosition("feed2", 11, 4));
        // past the tag's range
        manager.setLastVisiblePosition(29);
        // Row 30 is past index 29, the last one in range, so no target is given.
        assertEquals(-1, manager.getTargetIndex(info));

        info.setBlocking(true);
        // Once blocking, the request gets 5 even though the visible rows are past the range.
        assertEquals(5, manager.getTargetIndex(info));
    }

    @Test
    public void theConvertersTakeTheTagsPlacementFrequencyAndRangeFromTheServingConfig() throws Exception {
        Application app = StandIn.freshSdk();
        final AdManager core = AdManager.getInstance(app);
        // The converters read the served config, so the test waits until ads are enabled and
        // "feed2" has a group.
        StandIn.await("the hierarchy", () -> core.isAdEnabled() && core.getAdGroup("feed2") != null);

        DeferStreamConverterImpl defer = new DeferStreamConverterImpl(app, "feed2");
        assertArrayEquals(new String[] {"feed2"}, defer.getAllPlacements());
        assertEquals(4, defer.getServingFrequency());
        assertEquals(3, defer.getStreamMinimumServingPosition());
        assertEquals(30, defer.getStreamMaximumServingPosition());
        RequestInfo info = defer.getRequestInfo(10);
        assertEquals("feed2", info.getPlacement());
        assertEquals(4, info.getPlacementServingFrequency());
        assertFalse(info.isBlocking());
        // The request's rule carries the 3-30 range: index 1 is refused and 29 is accepted.
        assertFalse(info.getAdTagRule().isValidPosition(1));
        assertTrue(info.getAdTagRule().isValidPosition(29));

        // the fixed positions: the minimum one, then one after every 4 rows
        FixPositionStreamConverterImpl fix = new FixPositionStreamConverterImpl(app, "feed2");
        List<Integer> asking = new ArrayList<Integer>();
        // The fixed converter gives a request only at 2, 7, 12, 17, 22 and 27, each one blocking.
        // That is the minimum index, then one after every 4 rows, up to 29.
        for (int index = 0; index < 30; ++index) {
            if (fix.getRequestInfo(index) != null) {
                assertTrue(fix.getRequestInfo(index).isBlocking());
                asking.add(index);
            }
        }
        assertEquals(Arrays.asList(2, 7, 12, 17, 22, 27), asking);

        // a tag the server does not serve
        DeferStreamConverterImpl nowhere = new DeferStreamConverterImpl(app, "nowhere");
        // For the unserved tag, both converters return null instead of a placement list or a
        // request.
        assertNull(nowhere.getAllPlacements());
        assertNull(nowhere.getRequestInfo(10));
        assertNull(new FixPositionStreamConverterImpl(app, "nowhere").getRequestInfo(2));
    }
}
