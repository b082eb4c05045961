/*
 * Unit tests for the cps.util helpers: colour quantising and mixing in ColorPool, index and value
 * sorting, a background sampler that collects values until closed, and a settings file that keeps
 * key/value pairs across instances. Each test builds its own objects, and only the timer test
 * depends on wall-clock sleeps.
 */
package cps.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {
    @Test
    void colorPoolQuantisesAndMixes() {
        ColorPool pool = new ColorPool(16);   // steps of 16
        Color c = pool.get(17, 255, 40);
        // The expectation shows 17 and 40 rounded down to multiples of 16 while 255 is kept.
        assertEquals(new Color(16, 255, 32), c);
        // 31 and 47 fall in the same steps as 17 and 40, so the pool must hand back the same
        // instance.
        assertSame(c, pool.get(31, 255, 47));
        // Green averages to 127, and the expected 112 is that value rounded down to a step of 16.
        assertEquals(new Color(64, 112, 0), pool.average(new Color(0, 0, 0), new Color(128, 255, 0)));
        assertEquals(new Color(0, 0, 0), pool.blend(new Color(0, 255, 0), new Color(255, 0, 0)));
        assertEquals(Color.BLUE, pool.luminance(Color.RED, Color.BLUE));
    }

    @Test
    void sortersOrderIndicesAndValues() {
        double[] v = {0.5, 2.0, -1.0};
        Integer[] idx = new IndexSorter().sort(3, (a, b) -> Double.compare(v[a], v[b]));
        assertArrayEquals(new Integer[] {2, 0, 1}, idx);
        Sorter.Data[] sorted = Sorter.sort(v);
        assertEquals(1, sorted[0].idx);
        assertEquals(2.0, sorted[0].val);
        assertEquals(2, sorted[2].idx);
    }

    @Test
    void timerCollectsUntilClosed() throws Exception {
        AtomicInteger n = new AtomicInteger();
        List<Integer> got;
        try (WithTimer<Integer> timer = new WithTimer<>(0, 10, n::incrementAndGet)) {
            Thread.sleep(200);
            got = timer.get();
        }
        Thread.sleep(50);
        int size = got.size();
        assertTrue(size >= 3, "samples " + size);
        // The supplier counts up, so samples are kept in call order starting at 1.
        assertEquals(List.of(1, 2, 3), got.subList(0, 3));
        Thread.sleep(100);
        // No samples may be appended after close, even to the list fetched earlier.
        assertEquals(size, got.size());

        // Iterating get() while sampling every millisecond must not throw.
        try (WithTimer<Integer> timer = new WithTimer<>(0, 1, () -> 1)) {   // read while it samples
            long end = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < end)
                for (int v : timer.get())
                    assertEquals(1, v);
        }
    }

    @Test
    void rcFileKeepsSettings(@TempDir Path dir) {
        String path = dir.resolve("app.rc").toString();
        // Keys and values are passed as alternating arguments.
        new RcFile(path, "test").save("width", "80", "name", "tact");
        RcFile rc = new RcFile(path, "test");
        assertEquals("80", rc.get("width"));
        assertEquals("tact", rc.get("name"));
        assertNull(rc.get("missing"));
    }
}
