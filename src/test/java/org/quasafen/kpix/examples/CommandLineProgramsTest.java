/*
 * Runs the two main() programs against files written under the fixed paths they open, and always
 * deletes those files in finally blocks. Standalone is expected to print a count per record type.
 * ExampleCalibrationAnalysis compares two calibration files of chip 1011 into AIDA histograms.
 */
package org.quasafen.kpix.examples;

import static org.junit.jupiter.api.Assertions.*;
import static org.quasafen.io.kpixreader.KpixTestFiles.*;

import hep.aida.IHistogram1D;
import hep.aida.ITree;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.quasafen.io.kpixreader.KpixTestFiles;
import org.quasafen.kpix.KpixTestLoop;

/**
 * The two programs with a main(), on small files under the fixed names they open in the working
 * directory.
 */
class CommandLineProgramsTest {

    @Test
    void standaloneCountsRecordTypes() throws Exception {
        // On systems where backslash is no path separator, this whole string is one relative file
        // name in the working directory.
        File run = new File("d:\\Physics\\KPIX\\Data\\2013_09_07_09_41_33.bin");
        try {
            // Writes CONFIG, a DATA record with one sample, an empty DATA record, STATUS (type 2)
            // and RUNSTOP (type 4). These give the counts 2, 1, 1, 0, 1, 0 expected below.
            new KpixTestFiles().config(standardConfig("run.bin")).data(sample(KPIX, 1, 2, 0, 400, 752)).data().xml(2, "<status/>")
                    .xml(4, "<stop/>").write(run);
            String printed = KpixTestLoop.printedBy(() -> Standalone.main());
            assertTrue(printed.contains("2 records of type DATA\n1 records of type CONFIG\n1 records of type STATUS\n"
                    + "0 records of type RUNSTART\n1 records of type RUNSTOP\n0 records of type RUNTIME"), printed);
        } finally {
            run.delete();
        }
    }

    @Test
    void calibrationComparisonOfChip1011() throws Exception {
        String dir = "d:\\Physics\\KPIX\\Data\\Calibration\\";
        File first = new File(dir + "2013_04_04_18_07_56.bin.xml");
        File second = new File(dir + "2013_04_17_16_04_51.bin.xml");
        try {
            // Only chip 1011 is compared. Channel 2 has full parameters only in the first file,
            // and chip 1012 is another chip, so bucket 0 gets deltas from channels 0 and 1 alone
            // (300 vs 290, 310 vs 350). Bucket 1 gets one delta whose mean of 50 matches 300 minus
            // 250.
            calibration(first, range(1011, 0, 0, 0, good(300)) + range(1011, 1, 0, 0, good(310)) + range(1011, 2, 0, 0, good(300))
                    + range(1012, 0, 0, 0, good(100)) + range(1011, 0, 1, 0, good(300)));
            calibration(second, range(1011, 0, 0, 0, good(290)) + range(1011, 1, 0, 0, good(350)) + range(1011, 2, 0, 0, "<CalibGain>3e15</CalibGain>")
                    + range(1012, 0, 0, 0, good(300)) + range(1011, 0, 1, 0, good(250)));
            // main builds its tree after this clear, so get(0) is that tree.
            ITree.clearAllTrees();
            ExampleCalibrationAnalysis.main();
            ITree tree = ITree.allTrees().get(0);
            IHistogram1D bucket0 = (IHistogram1D) tree.find("/comparison/Delta Base, bucket 0");
            assertEquals(2, bucket0.entries());
            assertEquals(1, bucket0.binEntries(55));
            assertEquals(1, bucket0.binEntries(30));
            assertEquals(2, bucket0.sumBinHeights());
            IHistogram1D bucket1 = (IHistogram1D) tree.find("/comparison/Delta Base, bucket 1");
            assertEquals(1, bucket1.entries());
            assertEquals(50, bucket1.mean(), 1e-9);
            // The first file's Base cloud for bucket 0 counts channels 0, 1 and 2, since channel 2
            // is complete in that file.
            assertEquals(3, tree.find("/2013_04_04_18_07_56/1011/bucket_0/Base").entries());
        } finally {
            first.delete();
            second.delete();
        }
    }
}
