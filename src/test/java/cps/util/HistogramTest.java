/*
 * Tests of Histogram, which holds keys with running totals, built from a key-to-count map or from
 * a slice of an int array. It covers lookup by key or by total, rounding either way, ordering
 * between histograms, and an XML form holding Base64 text of deflated little-endian int pairs. The
 * odd fixture has keys 1, 3 and 5 with count 2 each, so the totals are 2, 4 and 6.
 */
package cps.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Base64;
import java.util.TreeMap;
import java.util.zip.InflaterOutputStream;
import org.junit.jupiter.api.Test;

class HistogramTest {
    private static Histogram odd() {   // keys 1,3,5 twice each
        TreeMap<Integer, Integer> map = new TreeMap<>();
        for (int i = 0; i < 3; i++)
            map.put(1 + i * 2, 2);
        return new Histogram(map);
    }

    @Test
    void cumulativeCountsAndLookupBothWays() {
        Histogram h = odd();
        // Each row shows a key and the running total up to it.
        assertEquals("[[1 2]\n [3 4]\n [5 6]]", h.toString());
        assertEquals(1, h.findByKey(3, true));
        assertEquals(1, h.findByKey(3, false));
        // Key 2 is absent: true picks index 1 (key 3) and false index 0 (key 1); a key past either
        // end gives -1.
        assertEquals(1, h.findByKey(2, true));
        assertEquals(0, h.findByKey(2, false));
        assertEquals(-1, h.findByKey(6, true));
        assertEquals(-1, h.findByKey(0, false));
        // Total 5 lies between 4 and 6: true picks index 2, where the total first reaches 5, and
        // false index 1; 7 exceeds every total and gives -1.
        assertEquals(2, h.findByCount(5, true));
        assertEquals(1, h.findByCount(5, false));
        assertEquals(-1, h.findByCount(7, true));
    }

    @Test
    void rangeOfAnArrayCountsOnlyThatRange() {
        int[] data = {9, 9, 1, 2, 2, 9};
        // Only indices 2 to 4, the values 1, 2, 2, are counted, giving totals 1 and 3.
        Histogram h = new Histogram(data, 2, 5);
        assertEquals("[[1 1]\n [2 3]]", h.toString());
        assertTrue(h.compareTo(odd()) < 0);
        // The order of the values doesn't matter: {2, 1, 2} gives the same histogram as the slice.
        assertEquals(0, h.compareTo(new Histogram(new int[] {2, 1, 2}, 0, 3)));
    }

    @Test
    void xmlHoldsDeflatedLittleEndianPairs() throws Exception {
        // The MIME decoder accepts line breaks in the Base64 text; inflated, it holds a key and a
        // running total as 4-byte ints, 3 pairs making 24 bytes.
        String b64 = odd().toXML(XML.newDocument()).getTextContent();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (InflaterOutputStream inf = new InflaterOutputStream(raw)) {
            inf.write(Base64.getMimeDecoder().decode(b64));
        }
        ByteBuffer bb = ByteBuffer.wrap(raw.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int[] expect = {1, 2, 3, 4, 5, 6};
        assertEquals(24, bb.remaining());
        for (int v : expect)
            assertEquals(v, bb.getInt());

        Histogram empty = new Histogram(new int[] {1}, 0, 0);
        // An empty range must still give non-empty XML text within five seconds.
        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> empty.toXML(XML.newDocument()).getTextContent()).isEmpty());
    }
}
