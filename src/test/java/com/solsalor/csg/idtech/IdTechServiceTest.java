/*
 * Checks that the magstripe service returns the body of the configured track: track 1 between %
 * and ?, track 2 between ; and ?, and track 3 between + and ?.
 */
package com.solsalor.csg.idtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdTechServiceTest {
    private static final String SWIPE = "%B6011000000000004^CARD/TEST^2512?;6011000000000004=2512?+99123?";

    @Test
    public void configuredTrackIsTakenBetweenItsSentinels() {
        // the application copied the bundled reader configuration at its first start
        IdTechService service = Robolectric.setupService(IdTechService.class);
        service.setMagstripeTrack(1);
        assertEquals("B6011000000000004^CARD/TEST^2512", service.extractTrack(SWIPE));
        service.setMagstripeTrack(2);
        assertEquals("6011000000000004=2512", service.extractTrack(SWIPE));
        service.setMagstripeTrack(3);
        assertEquals("99123", service.extractTrack(SWIPE));
        // Track 3 is still configured, but this swipe holds only track 1, so extraction gives null
        // instead of some other track.
        assertNull(service.extractTrack("%B6011^CARD?"));
    }
}
