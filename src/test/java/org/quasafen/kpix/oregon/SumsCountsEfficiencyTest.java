/*
 * Each test builds a run, either through open(...) with base-10 calibration or from standardRun,
 * then calls start(). start() clears the trees, builds the loop, creates the handler and keeps
 * tree 0 in the shared fields. The test then constructs one set, runs GO, and checks plots by path
 * and the printed summary. Where rerun() follows, the second run must print the same text and hold
 * the same entry counts, which shows the set's counters and plots restart at REWIND.
 */
package org.quasafen.kpix.oregon;

import static org.junit.jupiter.api.Assertions.*;
import static org.quasafen.io.kpixreader.KpixTestFiles.*;

import hep.aida.ICloud1D;
import hep.aida.ICloud2D;
import hep.aida.ITree;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.record.loop.RecordLoop.Command;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quasafen.io.kpixreader.KpixTestFiles;
import org.quasafen.kpix.KpixTestLoop;

/**
 * EnergySums, ColumnCounter (with its PeakCounter), BasicAnalysisSet and EfficiencyTestSet on a
 * record loop: the set made after the handler, GO, its plots and what finished() prints; REWIND
 * then GO for reset().
 */
class SumsCountsEfficiencyTest {

    @TempDir
    File dir;
    DefaultRecordLoop loop;
    ITree tree;

    /** One DATA record per group of KPIX samples, every sample's range calibrated with base 10. */
    private void open(int[][]... records) throws Exception {
        KpixTestFiles run = new KpixTestFiles().config(standardConfig("run.bin"));
        // Because this is a set, a sample repeated across records adds its range line only once,
        // and insertion order is kept.
        Set<String> cal = new LinkedHashSet<>();
        for (int[][] r : records) {
            run.data(r);
            for (int[] s : r) {
                // Unlike SetsOnRecordLoopTest, all four key fields come from the sample's first
                // word.
                cal.add(range(1000 + (s[0] >> 16 & 0xfff), s[0] & 0x3ff, s[0] >> 10 & 3, s[0] >> 12 & 1, good(10)));
            }
        }
        start(run.write(new File(dir, "run.bin")), calibration(new File(dir, "calib.bin.xml"), String.join("", cal)));
    }

    private void start(File run, File calib) throws Exception {
        // The trees are cleared first, so that tree, taken as tree 0 below, is the one this loop
        // and handler write into.
        ITree.clearAllTrees();
        loop = KpixTestLoop.create(run, calib);
        UOHistogramHandler.create();
        tree = ITree.allTrees().get(0);
    }

    /**
     * Both commands go through KpixTestLoop.execute. Only the second GO's printed text is
     * returned, for comparing with the first run.
     */
    private String rerun() {
        KpixTestLoop.execute(loop, Command.REWIND);
        return KpixTestLoop.execute(loop, Command.GO);
    }

    private static int[] s(int address, int channel, int adc, int time) {
        return sample(KPIX, address, channel, 0, adc, time);
    }

    @Test
    void energySumsTakeInTimeHitsFrom751To753() throws Exception {
        File[] f = standardRun(dir);
        start(f[0], f[1]);
        new EnergySums();
        String printed = KpixTestLoop.execute(loop, Command.GO);
        ICloud1D adc = (ICloud1D) tree.find("/EnergySums/summed ADC for whole detector per event");
        // 751: 600 + 10e and 900; 752: 450, 500 and 350 + e; 753 is uncalibrated
        assertEquals(2800, adc.value(0));
        assertEquals(2833, adc.value(3));
        assertTrue(printed.contains("out of 4 negative hits, 32 total hits."), printed);
    }

    @Test
    void columnCounterFillsSumsTimesAndRmsOfSinglePeakEvents() throws Exception {
        // one peak (100, its neighbours 99, 101, 68, 69 lower), a column 100 + 164 in time and
        // 300 + 364 out of time, negative hits in and out of time
        int[][] onePeak = { s(2, 100, 500, 752), s(2, 99, 100, 752), s(2, 101, 100, 752), s(2, 68, 100, 752), s(2, 69, 100, 752),
                s(2, 164, 100, 752), s(2, 200, 5, 752), s(2, 201, 5, 900), s(2, 300, 200, 900), s(2, 364, 200, 900) };
        // 500 at 40 + 40 above its neighbours, but below 0.35 of channel 900 at 300 seen once
        int[][] lowPeak = { s(2, 500, 40, 751), s(2, 500, 40, 752), s(2, 499, 20, 752), s(2, 501, 20, 752), s(2, 468, 20, 752),
                s(2, 469, 20, 752), s(2, 900, 300, 752) };
        open(onePeak, lowPeak);
        new ColumnCounter();
        String printed = KpixTestLoop.execute(loop, Command.GO);
        ICloud1D adcSum = (ICloud1D) tree.find("/EnergySums/summed ADC for whole detector per event");
        // There is one entry because only the onePeak record adds to the sum; lowPeak adds none.
        assertEquals(1, adcSum.entries());
        // 1000 matches the raw ADC of onePeak's in-time samples above base 10: 500 + 5 × 100.
        assertEquals(1000, adcSum.value(0));
        // The two negatives are channels 200 and 201 at ADC 5, below base 10, and the 10 hits are
        // onePeak's samples.
        assertTrue(printed.contains("out of 2 negative hits, 10 total hits."), printed);
        // positive sum (490 + 4 * 90 + 90 + 2 * 190) over negative sum (-5 - 5)
        assertEquals(-132, ((ICloud1D) tree.find("/EnergySums/ratio of positive to negative energy sums per event per layer")).value(0), 1e-9);
        int[] entries = new int[4];
        String[] names = { "neg", "negIn", "pos", "posIn" };
        for (int i = 0; i < 4; i++) {
            entries[i] = tree.find("/EnergySums/" + names[i] + "TimesByLayer/" + names[i].replace("In", " in") + " times per layer. sensor: 2").entries();
        }
        // Traced from onePeak: 2 negative hits, 1 of them at 752, and 8 positive hits, 6 of them
        // at 752 (channels 100, 99, 101, 68, 69 and 164).
        assertArrayEquals(new int[] { 2, 1, 8, 6 }, entries);
        for (String t : new String[] { "in", "out" }) {
            // For both in and out, the RMS filled as y in the RMS-vs-energy cloud must equal the x
            // in the column-ntuplet-vs-RMS cloud.
            double rms = ((ICloud2D) tree.find("/EnergySums/colCount/RMSvE/" + t + " times RMS vs Energy. sensor: 2")).valueY(0);
            assertEquals(rms, ((ICloud2D) tree.find("/EnergySums/colCount/CvRMS/" + t + " times colomnwise ntuplets vs RMS. sensor: 2")).valueX(0), t);
        }
        rerun();
        // 752 and 900 (overflow), once
        assertEquals(2, tree.find("/EnergySums/histogram - negative hit times -- all layers, time 745-765").entries());
    }

    @Test
    void basicSetCountsLowGainPerRun() throws Exception {
        open(new int[][] { s(1, 3, 500, 752), flagged(s(1, 4, 100, 752), 12) });
        new BasicAnalysisSet();
        String first = KpixTestLoop.execute(loop, Command.GO);
        assertEquals(500 + 2644, ((ICloud1D) tree.find("/Basic/ADC/total adc")).value(0));
        assertTrue(first.startsWith("1\nLow gain pixels: 1\nNormal gain pixels: 1\n"), first);
        // The second run printing identical text shows that the gain counts start again from zero
        // at REWIND instead of doubling.
        assertEquals(first, rerun());
    }

    @Test
    void efficiencySetTitlesLayersAndCountsPerRun() throws Exception {
        // sensor 2 puts the estimate on 366, where the first layer (sensor 8) is hit
        open(new int[][] { s(2, 366, 400, 752), s(8, 366, 400, 752) });
        new EfficiencyTestSet();
        String first = KpixTestLoop.execute(loop, Command.GO);
        assertEquals(1, tree.find("/Efficiency/distance from estimate -- layer one only").entries());
        assertEquals(0, tree.find("/Efficiency/distance from estimate -- layer two only").entries());
        assertTrue(first.startsWith("Total 366 estimates: 1, 366 hits: 1.0, est. efficiency: 1.0\n"), first);
        // The efficiency counts must likewise restart at REWIND.
        assertEquals(first, rerun());
        // The plot still holds 1 entry after the second run, so it was reset too.
        assertEquals(1, tree.find("/Efficiency/hits by channel").entries());
    }
}
