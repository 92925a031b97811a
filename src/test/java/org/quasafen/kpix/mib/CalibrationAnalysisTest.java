/*
 * Runs the calibration analysis on the single DATA record of a loop through a listener subclass.
 * It then checks the bad_pixels flags, indexed chip, channel, bucket with chip serial 1000 plus
 * address, and the histograms that count and plot them. Bad pixels come from a calibration flagged
 * BadChannel, a missing range, or a gain or gain error outside a cut.
 */
package org.quasafen.kpix.mib;

import static org.junit.jupiter.api.Assertions.*;
import static org.quasafen.io.kpixreader.KpixTestFiles.*;

import hep.aida.IHistogram1D;
import hep.aida.ITree;

import java.io.File;

import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.record.loop.RecordEvent;
import org.freehep.record.loop.RecordListener;
import org.freehep.record.loop.RecordLoop;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixTestFiles;
import org.quasafen.kpix.KpixTestLoop;

class CalibrationAnalysisTest {

    /** Runs the calibration analysis on each data record of the loop. */
    static class Analysis extends CalibrationAnalysis implements RecordListener {
        public void recordSupplied(RecordEvent re) {
            if (re.getRecord() instanceof KpixDataRecord) {
                calibrationAnalysis((KpixDataRecord) re.getRecord());
            }
        }
    }

    @Test
    void marksPixelsWithBadMissingOrCutCalibrationAsBad(@TempDir File dir) throws Exception {
        // Channels 2 and 3 are bucket 0 only, so their other buckets are bad for missing
        // calibration anyway.
        String ranges = range(1000, 2, 0, 0, good(300).replace("3.0e15", "2.0e15")) // gain below 2.5e15
                + range(1000, 3, 0, 0, good(300).replace("1.0e13", "2.5e13")) // gain error above 2.0e13 of sensor 0
                + range(1002, 0, 0, 0, good(300).replace("1.0e13", "1.7e13")); // gain error above 1.6e13 of sensor 2
        // Channel 0 is good in all four buckets and channel 1 is bad by its flag. Channel 4's
        // error of 1.7e13 passes sensor 0's 2.0e13 cut, though it would fail sensor 2's.
        for (int b = 0; b < 4; b++) {
            ranges += range(1000, 0, b, 0, good(300)) + range(1000, 1, b, 0, good(300).replace("<BadChannel>0", "<BadChannel>1"))
                    + range(1000, 4, b, 0, good(300).replace("1.0e13", "1.7e13"));
        }
        File run = new KpixTestFiles().config(standardConfig("run.bin")).data(sample(KPIX, 0, 0, 0, 400, 752))
                .write(new File(dir, "run.bin"));
        ITree.clearAllTrees();
        Analysis analysis = new Analysis();
        DefaultRecordLoop loop = KpixTestLoop.create(run, calibration(new File(dir, "calib.bin.xml"), ranges));
        loop.addRecordListener(analysis);
        loop.execute(RecordLoop.Command.GO);

        boolean[][][] bad = analysis.bad_pixels;
        for (int b = 0; b < 4; b++) {
            assertFalse(bad[0][0][b] || bad[0][4][b]);
            // Channel 5 of chip 0 and all of chip 1 have no ranges, so they are bad as missing.
            assertTrue(bad[0][1][b] && bad[0][5][b] && bad[1][0][b]);
        }
        assertTrue(bad[0][2][0] && bad[0][3][0] && bad[2][0][0]);
        ITree tree = ITree.allTrees().get(0);
        IHistogram1D bucket0 = (IHistogram1D) tree.find("/Buckets/Count of isBad Calibration Pixels - Bucket 0");
        IHistogram1D bucket1 = (IHistogram1D) tree.find("/Buckets/Count of isBad Calibration Pixels - Bucket 1");
        // Each chip has 1024 pixels per bucket, as the bins show. Chip 0 keeps only channels 0 and
        // 4 good, giving 1022 bad, and chips 1 and 2 are wholly bad. Over the nine chips that
        // makes 9 × 1024 − 2 entries.
        assertEquals(1022, bucket0.binEntries(0));
        assertEquals(1024, bucket0.binEntries(1));
        assertEquals(1024, bucket0.binEntries(2));
        assertEquals(1022, bucket1.binEntries(0));
        assertEquals(9 * 1024 - 2, bucket0.entries());
        // Four sensor-0 gains match the bucket-0 ranges of channels 0, 2, 3 and 4 but not the
        // flagged channel 1. The cut plot keeps the two, channels 0 and 4, that pass every cut.
        // Sensor 2's one range fails its error cut.
        assertEquals(4, tree.find("/Calibrations/Calib Gain Sensor 0").entries());
        assertEquals(2, tree.find("/Calibrations/Cut Calibration Gain Sensor 0").entries());
        assertEquals(1, tree.find("/Calibrations/Calib Gain Sensor 2").entries());
        assertEquals(0, tree.find("/Calibrations/Cut Calibration Gain Sensor 2").entries());
    }
}
