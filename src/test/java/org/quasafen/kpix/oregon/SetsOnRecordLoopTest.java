/*
 * Runs analysis sets over small generated runs on a freehep record loop and checks the plots they
 * leave in the AIDA tree and the text that KpixTestLoop.execute returns. loop(...) writes the
 * records with a calibration range for every sample, clears all trees, builds the loop and creates
 * the histogram handler. Each test then constructs its set and runs GO. Plots are read back by
 * absolute path from tree 0, which is the one made after the clear.
 */
package org.quasafen.kpix.oregon;

import static org.junit.jupiter.api.Assertions.*;
import static org.quasafen.io.kpixreader.KpixTestFiles.*;

import hep.aida.ICloud1D;
import hep.aida.ITree;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.record.loop.RecordLoop;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quasafen.io.kpixreader.KpixTestFiles;
import org.quasafen.io.kpixreader.geom.Geometry;
import org.quasafen.kpix.KpixTestLoop;

/**
 * Analysis sets on a record loop over a small run (one DATA record per array, every sample
 * calibrated with base 300, so amplitude = (adc - 300) / 3e15) with a handler; the sets are made
 * after it.
 */
class SetsOnRecordLoopTest {

    @TempDir
    File dir;

    /**
     * Every argument becomes one DATA record. Each of its samples gets a calibration range keyed
     * on bits 16 to 27 of its first word plus 1000 and on that word's low ten bits, with the next
     * two range arguments fixed at 0.
     */
    private DefaultRecordLoop loop(int[][]... records) throws IOException {
        KpixTestFiles run = new KpixTestFiles().config(standardConfig("run.bin"));
        StringBuilder cal = new StringBuilder();
        for (int[][] record : records) {
            run.data(record);
            for (int[] s : record) {
                cal.append(range(1000 + (s[0] >> 16 & 0xfff), s[0] & 0x3ff, 0, 0, good(300)));
            }
        }
        // The trees are cleared before the loop is built, so that tree 0 holds this run's plots
        // and not those of an earlier test.
        ITree.clearAllTrees();
        DefaultRecordLoop loop = KpixTestLoop.create(run.write(new File(dir, "run.bin")),
                calibration(new File(dir, "calib.bin.xml"), cal.toString()));
        UOHistogramHandler.create();
        return loop;
    }

    private static int[] s(int address, int channel, int adc, int time) {
        return sample(KPIX, address, channel, 0, adc, time);
    }

    private static ICloud1D cloud(String path) {
        return (ICloud1D) ITree.allTrees().get(0).find(path);
    }

    @Test
    void columnGroupsPerRecordAndNegativeRatiosPerRun() throws Exception {
        // sensor 8: channels 0, 64 and 128 (one column) negative at 752, channel 2 negative at 700
        DefaultRecordLoop loop = loop(new int[][] { s(8, 0, 290, 752), s(8, 64, 290, 752), s(8, 128, 290, 752),
                s(8, 2, 290, 700), s(8, 1, 400, 700) }, new int[][] { s(8, 1, 400, 700) });
        new BehaviorTestSet();
        new CrossTrigger();
        // paused after the first DATA record and rewound: the second GO starts from nothing
        int[] seen = { 0 };
        loop.addRecordListener(e -> {
            // REWIND does not reset this counter, so during the second GO it runs past 2 and the
            // loop is not paused again.
            if (++seen[0] == 2) loop.execute(RecordLoop.Command.PAUSE);
        });
        KpixTestLoop.execute(loop, RecordLoop.Command.GO);
        loop.execute(RecordLoop.Command.REWIND);
        String printed = KpixTestLoop.execute(loop, RecordLoop.Command.GO);
        ICloud1D groups = cloud("/Behavior/Capacitive Events/Total Capacitive Counts by Event");
        assertEquals(1, groups.entries());
        // The single entry of 3 shows two things: the paused run's group was cleared by the
        // rewind, and the second record adds no group, since channel 1 is its only sample and is
        // positive.
        assertEquals(3, groups.value(0));
        assertTrue(printed.contains("sensor:8 :0.6666666666666666, 0.25, 0.75, 0.25"), printed);
    }

    @Test
    void meanHitsCountsLowChargeRecordsAndInTimeRatiosOfInTimeNegatives() throws Exception {
        // 30 fC with a negative hit out of time, then 566.7 fC
        DefaultRecordLoop loop = loop(new int[][] { s(2, 0, 400, 752), s(2, 1, 290, 700) }, new int[][] { s(2, 0, 2000, 752) });
        new MeanHits();
        String printed = KpixTestLoop.execute(loop, RecordLoop.Command.GO);
        // With base 300, ADC 2000 gives (2000 - 300) / 3e15 = 566.7 fC, which is above 500. So
        // only the first record counts as low charge: 1 of 2 records, 0.5.
        assertTrue(printed.contains("records with total charge < 500fC = 1\nlow charge / total = 0.5\n"), printed);
        // Channel 1's negative hit is at time 700, not 752, so no in-time ratio is filled.
        assertEquals(0, cloud("/MeanHits/MeanHitsInTime/NegToPosHitsPerLayer/neg to pos hitsInTime per layer. sensor: 2").entries());
    }

    @Test
    void peakTestSumsLayersOfOneElectronRecordsAndPlotsOnlyTheCurrentOne() throws Exception {
        // a peak on channel 1 of the front layer with its neighbours 0, 2 and 32 hit
        int[][] record = { s(8, 1, 600, 752), s(8, 0, 350, 752), s(8, 2, 350, 752), s(8, 32, 350, 752) };
        DefaultRecordLoop loop = loop(record, record);
        new PeakTest();
        KpixTestLoop.execute(loop, RecordLoop.Command.GO);
        // The peak gives (600 - 300) / 3e15 = 1e-13, and each of the three neighbours 50 / 3e15,
        // about 1.67e-14, so 1.5e-13 in all. Both records are the same, so the mean stays at that
        // value.
        assertEquals(1.5e-13, cloud("/PeakPlots/Energies/ByCount/energy for e count: 1, layer: 8").mean(), 1e-25);
        assertEquals(9, ITree.allTrees().get(0).find("/energy development All E for current event").entries());
    }

    @Test
    void peakSetsTakeNinePeaksWithoutAByCountPlot() throws Exception {
        // nine peaks on the front layer, each with its neighbours hit
        java.util.List<int[]> record = new java.util.ArrayList<int[]>();
        for (int peak = 100; peak <= 900; peak += 100) {
            record.add(s(8, peak, 600, 752));
            for (int n : new Geometry().getNeighbors(peak)) {
                record.add(s(8, n, 350, 752));
            }
        }
        // Each constructor reference runs as a Runnable that discards the new set, since
        // construction alone adds a set, as in the other tests. A fresh loop per set clears the
        // trees, so each set is checked on its own plots.
        for (Runnable set : new Runnable[] { PeakTest::new, ShowerAnalysis::new }) {
            DefaultRecordLoop loop = loop(record.toArray(new int[0][]));
            set.run();
            String printed = KpixTestLoop.execute(loop, RecordLoop.Command.GO);
            assertTrue(printed.contains("finished Peak Test\n"), printed);
            assertEquals(9, ITree.allTrees().get(0).find("/PeakPlots/maps/peak map for 9 electrons").entries());
            // The count-8 plot must exist, because entries() on the null that find gives for a
            // missing path would throw, and it must stay empty.
            assertEquals(0, cloud("/PeakPlots/Energies/ByCount/energy for e count: 8, layer: 8").entries());
        }
    }

    @Test
    void customSetFillsTheBlocksOfItsScriptAndOfAScriptItLoads() throws Exception {
        File inner = new File(dir, "inner.st");
        Files.writeString(inner.toPath(), "start cloud\nname = inner\nfill: adc\nend cloud\n");
        File script = new File(dir, "custom.st");
        Files.writeString(script.toPath(), "start cloud\nname = outer\nfill: time\nend cloud\nload \"" + inner + "\"\n");
        // This field is static, so the path stays set for any later test in the same JVM.
        CustomAnalysisSet.CUSTOM_SCRIPT_PATH = script.getPath();
        DefaultRecordLoop loop = loop(new int[][] { s(2, 0, 400, 752) });
        new CustomAnalysisSet();
        KpixTestLoop.execute(loop, RecordLoop.Command.GO);
        // The one sample has ADC 400 at time 752, so the outer block's time fill reads 752 and the
        // loaded block's ADC fill reads 400.
        assertEquals(752, cloud("/Cust/outer").value(0));
        assertEquals(400, cloud("/Cust/inner").value(0));
    }

    @Test
    void customSetSkipsAnEmptyScriptAFlagFillAndAHalfGiven2DHistogram() throws Exception {
        File empty = new File(dir, "empty.st");
        Files.writeString(empty.toPath(), "");
        File script = new File(dir, "custom.st");
        Files.writeString(script.toPath(), "load \"" + empty + "\"\nstart cloud\nname = flags\nfill: empty\nend cloud\n"
                + "start cloud\nname = adcs\nfill: adc\nend cloud\nstart hist2\nname = h2\nbins = 10\nlower = 0, 0\nupper = 9, 9\nfill: adc : time\nend hist2\n");
        CustomAnalysisSet.CUSTOM_SCRIPT_PATH = script.getPath();
        DefaultRecordLoop loop = loop(new int[][] { s(2, 0, 400, 752) });
        new CustomAnalysisSet();
        KpixTestLoop.execute(loop, RecordLoop.Command.GO);
        // The empty loaded script, the flag fill and the h2 block must not stop the adcs block
        // from filling; h2 gives one bins value for two axes and has no assertion of its own.
        assertEquals(0, cloud("/Cust/flags").entries());
        assertEquals(400, cloud("/Cust/adcs").value(0));
    }
}
