/*
 * Checks the helpers that keep only the last N data sets: once more sets arrive than the window
 * holds, the plot or list must hold just the newest sets' values, in the order they were given.
 */
package org.quasafen.kpix.oregon;

import static org.junit.jupiter.api.Assertions.*;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.IHistogram1D;
import hep.aida.IHistogramFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The helpers that keep only the last N data sets.
 */
class DecayTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own tree and the
     * names c and h never meet an older plot.
     */
    private final IHistogramFactory hf = IAnalysisFactory.create().createHistogramFactory(IAnalysisFactory.create().createTreeFactory().create());

    @SafeVarargs
    private static <T> ArrayList<T> list(T... v) {
        return new ArrayList<T>(Arrays.asList(v));
    }

    @Test
    void decayCloudDrawsTheLastSets() {
        ICloud1D cloud = hf.createCloud1D("c");
        DecayCloud<Double> decay = new DecayCloud<Double>(2, cloud);
        decay.update(list(1.5));
        decay.update(list(2.5, 3.5));
        decay.update(list(4.5));
        // With a window of 2, the set {1.5} drops out when {4.5} arrives, leaving three values.
        assertEquals(3, cloud.entries());
        assertEquals(List.of(2.5, 3.5, 4.5), List.of(cloud.value(0), cloud.value(1), cloud.value(2)));
    }

    @Test
    void decayHistogramFillsTheLastSets() {
        IHistogram1D histogram = hf.createHistogram1D("h", 10, 0, 10);
        DecayHistogram<Integer> decay = new DecayHistogram<Integer>(2, histogram);
        decay.update(list(2));
        decay.update(list(5, 5));
        decay.update(list(9));
        assertEquals(3, histogram.entries());
        // Unit-wide bins over 0..10 put 2, 5 and 9 in bins 2, 5 and 9, and bin 2 reads 0 again
        // once {2} has left the window.
        assertEquals(List.of(0, 2, 1), List.of(histogram.binEntries(2), histogram.binEntries(5), histogram.binEntries(9)));
    }

    @Test
    void floatingDataWindowKeepsTheLastSets() {
        FloatingDataWindow<Integer> window = new FloatingDataWindow<Integer>(2);
        window.update(list(1));
        window.update(list(2));
        window.update(list(3));
        assertEquals(List.of(List.of(2), List.of(3)), window.getData());
        // refresh adds {4}, drops {2} and returns the new window.
        assertEquals(List.of(List.of(3), List.of(4)), window.refresh(list(4)));
    }
}
