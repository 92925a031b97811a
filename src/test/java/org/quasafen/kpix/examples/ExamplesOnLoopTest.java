/*
 * Each test builds a loop on a small run and adds one example as both record and loop listener. It
 * then runs GO, often REWIND and GO again, and checks the printed text and the AIDA objects. The
 * loop helper stores the first tree in a shared field, so each test clears the trees before
 * calling it.
 */
package org.quasafen.kpix.examples;

import static org.junit.jupiter.api.Assertions.*;
import static org.freehep.record.loop.RecordLoop.Command.*;
import static org.quasafen.io.kpixreader.KpixTestFiles.*;

import hep.aida.ICloud1D;
import hep.aida.IHistogram1D;
import hep.aida.ITree;

import java.io.File;
import java.util.Arrays;

import org.freehep.record.loop.AbstractLoopListener;
import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.record.loop.RecordListener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quasafen.io.kpixreader.KpixTestFiles;
import org.quasafen.kpix.KpixTestLoop;

/** The examples as record and loop listeners on a loop over a small run. */
class ExamplesOnLoopTest {

    @TempDir
    File dir;

    private ITree tree;

    /** A loop over the run with the example, made after the trees are cleared, on it. */
    private <L extends AbstractLoopListener & RecordListener> DefaultRecordLoop loop(L example, File... f) throws Exception {
        DefaultRecordLoop loop = KpixTestLoop.create(f[0], f[1]);
        loop.addRecordListener(example);
        loop.addLoopListener(example);
        // Null when no tree exists yet; read only after the loop and the listeners are in place.
        tree = ITree.allTrees().isEmpty() ? null : ITree.allTrees().get(0);
        return loop;
    }

    /**
     * Counts after REWIND and a second GO equal one pass over the four events, so the rewind must
     * have emptied the first pass. Each event has eight non-flagged KPIX samples (32 ADC entries),
     * and channel 40 of chip 0 at 900 is the highest. Channel 33 holds 300, 310, 320, 330 from
     * chip 8 and four times 200 from chip 7. That sums to 2060 over 8 entries, a mean of 257.5
     * divided by the gain.
     */
    @Test
    void exampleFillsTemperatureAdcHighestAndCalibratedAmplitude() throws Exception {
        File[] f = standardRun(dir);
        ITree.clearAllTrees();
        DefaultRecordLoop loop = loop(new Example(), f);
        assertTrue(KpixTestLoop.execute(loop, GO).contains("Finished analysis"));
        KpixTestLoop.execute(loop, REWIND);
        KpixTestLoop.execute(loop, GO);
        assertEquals(4, tree.find("/Temperature").entries());
        assertEquals(1200, ((ICloud1D) tree.find("/Temperature")).mean());
        assertEquals(32, tree.find("/ADC").entries());
        ICloud1D highest = (ICloud1D) tree.find("/Highest ADC");
        assertEquals(4, highest.entries());
        assertEquals(900, highest.mean());
        ICloud1D ch33 = (ICloud1D) tree.find("/calibrated amplitude/Channel 33");
        assertEquals(8, ch33.entries());
        assertEquals(257.5 / 3e15, ch33.mean(), 1e-20);
        assertEquals(-10 / 3e15, ((ICloud1D) tree.find("/calibrated amplitude/Channel 1")).value(0), 1e-20);
        // bucket 1 of channel 34, the uncalibrated channel 65, the empty and the bad sample are left out
        assertEquals(4, tree.find("/calibrated amplitude/Channel 34").entries());
        for (int channel : new int[] { 5, 6, 65 }) {
            assertEquals(0, tree.find("/calibrated amplitude/Channel " + channel).entries());
        }
    }

    /**
     * Per address over four events at base 300: chip 8 gets 1260 on channel 33 plus 4 × 150 on
     * channel 34, while channel 65 is uncalibrated, for 1860. Chip 7 gets 800 − 40 = 760. Chip 6
     * gets 4 × 80 = 320, so this example counts bucket 1 and time 700, which Example leaves out.
     */
    @Test
    void example01SumsAmplitudePerChipAddress() throws Exception {
        File[] f = standardRun(dir);
        ITree.clearAllTrees();
        DefaultRecordLoop loop = loop(new Example01(), f);
        String printed = KpixTestLoop.execute(loop, GO);
        assertTrue(printed.contains("Starting analysis session.\nChip addresses in the config:\n 0 1 2 3 4 5 6 7 8\n"), printed);
        assertTrue(printed.endsWith("Finished analysis session.\n"), printed);
        KpixTestLoop.execute(loop, REWIND);
        KpixTestLoop.execute(loop, GO);
        IHistogram1D sums = (IHistogram1D) tree.find("/Total amplitude VS Sensor address");
        assertEquals(1860 / 3e15, sums.binHeight(8), 1e-20);
        assertEquals(760 / 3e15, sums.binHeight(7), 1e-20);
        assertEquals(320 / 3e15, sums.binHeight(6), 1e-20);
    }

    /**
     * Records of 11, 10 and 1 samples. The first GO pauses after the 11-sample record with one
     * entry and nothing printed. The second GO finishes the other two, so the second value is 10.
     */
    @Test
    void example2PausesAfterRecordWithMoreThanTenSamples() throws Exception {
        int[][] eleven = new int[11][];
        for (int i = 0; i < 11; i++) {
            eleven[i] = sample(KPIX, 1, i, 0, 400, 752);
        }
        File run = new KpixTestFiles().config(standardConfig("run.bin")).data(eleven).data(Arrays.copyOf(eleven, 10))
                .data(eleven[0]).write(new File(dir, "run.bin"));
        ITree.clearAllTrees();
        // An empty calibration file is enough here; the test checks only sample counts.
        DefaultRecordLoop loop = loop(new Example2(), run, calibration(new File(dir, "c.xml"), ""));
        assertEquals("", KpixTestLoop.execute(loop, GO));
        ICloud1D samples = (ICloud1D) tree.find("/Samples");
        assertEquals(1, samples.entries());
        assertEquals("Finished analysis\n", KpixTestLoop.execute(loop, GO));
        assertEquals(3, samples.entries());
        assertEquals(10, samples.value(1));
    }

    @Test
    void exampleCalibrationAnalysisBuildsCloudsOfTheRunsCalibration() throws Exception {
        File[] f = standardRun(dir);
        ITree.clearAllTrees();
        DefaultRecordLoop loop = loop(new ExampleCalibrationAnalysis(), f);
        String printed = KpixTestLoop.execute(loop, GO);
        assertEquals("Starting calibration analysis\nFinished calibration analysis\nFinished analysis\n", printed);
        // The standard calibration has channels 0 to 40 for every chip and bucket, so each cloud
        // holds 41 values. REWIND removes the clouds, and GO must rebuild them the same way; the
        // loop runs twice to show this repeats.
        for (int run = 0; run < 2; run++) {
            ICloud1D gain = (ICloud1D) tree.find("/calib/1008/bucket_3/Gain");
            assertEquals("Gain (1008-3)", gain.title());
            assertEquals(41, gain.entries());
            assertEquals(41, tree.find("/calib/1000/bucket_0/Base").entries());
            assertEquals(1e13, ((ICloud1D) tree.find("/calib/1004/bucket_1/1004-1 CalibGainErr")).mean());
            KpixTestLoop.execute(loop, REWIND);
            assertNull(tree.find("/calib/1008/bucket_3/Gain"));
            KpixTestLoop.execute(loop, GO);
        }
    }

    @Test
    void usingConfigPrintsConfigurationParameters() throws Exception {
        // Two CONFIG records: the second sets DacDefaultAnalogVolt on chip 0. Before it the value
        // prints as unknown, and after it as 2.5, while the data file name and serials carry over.
        File run = new KpixTestFiles().config(standardConfig("run.bin")).data(sample(KPIX, 1, 2, 0, 400, 752))
                .config("<cntrlFpga index=\"0\"><kpixAsic index=\"0\"><DacDefaultAnalogVolt>2.5</DacDefaultAnalogVolt></kpixAsic></cntrlFpga>")
                .write(new File(dir, "run.bin"));
        DefaultRecordLoop loop = loop(new UsingConfig(), run, calibration(new File(dir, "c.xml"), ""));
        String printed = KpixTestLoop.execute(loop, GO);
        assertTrue(printed.startsWith("Starting analysis...\n\nConfiguration update:\n\nData file: run.bin\n"
                + "DacDefaultAnalogVolt is unknown.\n\nSerials for known chip IDs:\n\nChip: 0 Serial: 1000 Enabled: true\n"), printed);
        assertTrue(printed.contains("Chip: 8 Serial: 1008 Enabled: true\n\nConfiguration update:\n\nData file: run.bin\n"
                + "DacDefaultAnalogVolt: 2.5\n"), printed);
        assertTrue(printed.endsWith("Chip: 8 Serial: 1008 Enabled: true\n\nFrom configuration at the end of analysis:\nDataAuto: true\n"), printed);
    }
}
