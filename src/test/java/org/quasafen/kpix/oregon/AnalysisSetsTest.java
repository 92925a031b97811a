/*
 * Runs each Oregon analysis set, and their shared UOHistogramHandler, on a loop over a run written
 * per test. The go helper writes the run and the calibration, creates and registers the loop, and
 * then creates the handler and keeps its tree. Only after that does it make the sets and run GO.
 * The tests then read clouds from that tree and the printed summaries. peakRun and peakCalib build
 * a one-peak event whose expected energy is 600 on channel 33 plus 4 × 100 on its neighbours at
 * base 300.
 */
package org.quasafen.kpix.oregon;

import static org.junit.jupiter.api.Assertions.*;
import static org.quasafen.io.kpixreader.KpixTestFiles.*;

import hep.aida.ICloud1D;
import hep.aida.ICloud2D;
import hep.aida.ITree;

import java.io.File;
import java.io.IOException;

import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.record.loop.RecordLoop;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quasafen.io.kpixreader.KpixTestFiles;
import org.quasafen.io.kpixreader.geom.Geometry;
import org.quasafen.kpix.KpixTestLoop;

/**
 * The analysis sets and their handler on a record loop over small run files.
 */
class AnalysisSetsTest {

    @TempDir
    File dir;
    DefaultRecordLoop loop;
    ITree tree;

    /** Joins a loop over the run, a handler and the sets made by newSets; returns what GO printed. */
    private String go(KpixTestFiles run, String calib, Runnable newSets) throws IOException {
        // The order matters to the tests: loop, then handler, then sets, so every set the callback
        // makes joins a handler that is tied to this loop.
        loop = KpixTestLoop.create(run.write(new File(dir, "run.bin")), calibration(new File(dir, "calib.bin.xml"), calib));
        tree = UOHistogramHandler.create().tree;
        newSets.run();
        return KpixTestLoop.execute(loop, RecordLoop.Command.GO);
    }

    /**
     * A record with a peak on channel 33 of the chip (its neighbours 1, 2, 32, 34 lower) and the
     * extra sample, then one with no sample in time.
     */
    private static KpixTestFiles peakRun(int chip, int[] extra) {
        // All five samples lie at times 751 to 753. The second record's lone sample, at time 700,
        // gives an event with no sample in time.
        return new KpixTestFiles().config(standardConfig("first.bin")).data(sample(KPIX, chip, 33, 0, 900, 752), sample(KPIX, chip, 1, 0, 400, 751),
                sample(KPIX, chip, 2, 0, 400, 752), sample(KPIX, chip, 32, 0, 400, 753), sample(KPIX, chip, 34, 0, 400, 752), extra)
                .data(sample(KPIX, chip, 33, 0, 900, 700));
    }

    private static String peakCalib(int chip) {
        String cal = "";
        for (int c : new int[] { 1, 2, 32, 33, 34 }) {
            cal += range(1000 + chip, c, 0, 0, good(300));
        }
        return cal;
    }

    private void assertPeakMapAndEnergy(double energy) {
        // The single peak is expected at the geometry centre of channel 33.
        double[] c = new Geometry().getChannelCenter(33);
        ICloud2D map = (ICloud2D) tree.find("/PeakPlots/maps/peak map for 1 electrons");
        assertEquals(1, map.entries());
        assertArrayEquals(c, new double[] { map.valueX(0), map.valueY(0) });
        assertEquals(energy, ((ICloud1D) tree.find("/PeakPlots/Energies/Summed energy for 1 electrons")).value(0), 1e-25);
    }

    @Test
    void dacInvestigatorCountsHitsPerRecordByRange() throws IOException {
        // The low-gain sample, flagged by bit 12, is calibrated under range id 1 of chip 2; the
        // others use range 0.
        String calib = range(1001, 5, 0, 0, good(300)) + range(1001, 7, 0, 0, good(300)) + range(1001, 8, 0, 0, good(300))
                + range(1002, 6, 0, 1, good(300));
        String printed = go(new KpixTestFiles().config(standardConfig("run.bin"))
                .data(sample(KPIX, 1, 5, 0, 400, 752), flagged(sample(KPIX, 2, 6, 0, 400, 751), 12), sample(KPIX, 1, 7, 0, 290, 752),
                        sample(KPIX, 1, 8, 0, 400, 754), sample(TEMPERATURE, 0, 0, 0, 1200, 752), flagged(sample(KPIX, 1, 5, 0, 700, 752), 15))
                .data(sample(KPIX, 1, 5, 0, 400, 753)), calib, DACInvestigator::new);
        // Means over the two records: 1.5, 0.5 and 1.0 are totals of 3 hits, 1 in low gain and 2
        // in normal gain.
        assertEquals(1.5, ((ICloud1D) tree.find("/DACRange/hits per record")).mean());
        assertEquals(0.5, ((ICloud1D) tree.find("/DACRange/low gain per record")).mean());
        assertEquals(1.0, ((ICloud1D) tree.find("/DACRange/normal gain per record")).mean());
        assertTrue(printed.contains("average hits per record: 1.5\naverage low gain hits per record: 0.5\n"
                + "average normal gain hits per record: 1.0\n"), printed);
    }

    @Test
    void geomTestPrintsTheNeighbourTablePerRecord() throws IOException {
        // With no calibration, GeomTest prints 1024 and then each channel index with its
        // neighbours; index 1023 appearing once means the table printed once for the single
        // record.
        String printed = go(new KpixTestFiles().config(standardConfig("run.bin")).data(sample(KPIX, 1, 5, 0, 400, 752)), "", GeomTest::new);
        assertTrue(printed.startsWith("1024\nmy channel index 0\n0 is nabes with 1\n0 is nabes with 32\nmy channel index 1\n"), printed);
        assertTrue(printed.contains("\nmy channel index 33\n33 is nabes with 32\n33 is nabes with 34\n33 is nabes with 1\n"), printed);
        assertEquals(1, printed.split("my channel index 1023\n").length - 1);
        assertTrue(printed.endsWith("finished Geom Test\nFinished analysis.\n"), printed);
    }

    @Test
    void peakTestZeroLeadTakesChipZeroAsFront() throws IOException {
        // The extra in-time hit on chip 5, channel 33, adds 100 to the peak's 1000, giving 1100.
        String printed = go(peakRun(0, sample(KPIX, 5, 33, 0, 400, 752)), peakCalib(0) + range(1005, 33, 0, 0, good(300)), PeakTestZeroLead::new);
        assertPeakMapAndEnergy(1100 / 3e15);
        assertTrue(printed.contains("peak at channel 33\nfront hit at channel 33\nfront hit at channel 1\n"), printed);
        // the peak channel reached chip 5: 8 - 5 layers on average
        assertTrue(printed.contains("current eff = 1.0\ngood eff 1.0\nmessy efficiency = " + 1 / 3.0 + "\n"), printed);
        // The second record, with nothing in time, counts as one zero record.
        assertTrue(printed.contains("and zero records 1\nfinished Peak Test\n"), printed);
    }

    @Test
    void showerAnalysisTakesChipEightAsFront() throws IOException {
        // The extra sample is on uncalibrated channel 65 at time 700, so the energy stays at 1000,
        // all of it on layer 8 and none on layer 7.
        String printed = go(peakRun(8, sample(KPIX, 8, 65, 0, 900, 700)), peakCalib(8), ShowerAnalysis::new);
        assertPeakMapAndEnergy(1000 / 3e15);
        String byCount = "/PeakPlots/Energies/ByCount/energy for e count: 1, layer: ";
        assertEquals(1000 / 3e15, ((ICloud1D) tree.find(byCount + 8)).value(0), 1e-25);
        assertEquals(0, ((ICloud1D) tree.find(byCount + 7)).value(0));
        assertTrue(printed.contains("peak at channel 33\ncurrent eff = 1.0\ngood eff 1.0\n"), printed);
        // One electron in the first record and none in the second fits the mean count of 0.5.
        assertTrue(printed.contains("mean E count 0.5\nfinished Peak Test\n"), printed);
    }

    @Test
    void handlerKeepsTheFirstDataFileAndResetsEverySetOnRewind() throws IOException {
        // The static file name is cleared so that this run's first CONFIG sets it. The later
        // CONFIG naming second.bin must not replace it.
        UOHistogramHandler.FILE_NAME = null;
        go(peakRun(8, sample(KPIX, 8, 65, 0, 900, 700)).config("<DataFile>second.bin</DataFile>"), peakCalib(8), () -> {
            new DACInvestigator();
            new ShowerAnalysis();
        });
        assertEquals("first.bin", UOHistogramHandler.getFileName());
        ICloud1D hits = (ICloud1D) tree.find("/DACRange/hits per record");
        ICloud1D summed = (ICloud1D) tree.find("/PeakPlots/Energies/Summed energy for 1 electrons");
        // One hits entry per record and one summed energy for the one peak. REWIND must empty the
        // clouds of both sets, not only the last made.
        assertEquals(2, hits.entries());
        assertEquals(1, summed.entries());
        loop.execute(RecordLoop.Command.REWIND);
        assertEquals(0, hits.entries());
        assertEquals(0, summed.entries());
    }

    @Test
    void badPixelListWithStarLine() {
        // Every one of the nine sensors has channel 5 marked, plus 3/17 and 8/1023, for 11 in all.
        // A missing file still yields an array, with nothing marked at [0][0].
        boolean[][] bad = UOHistogramHandler.getMeanHitsPerLayerBadPixels("badPixels.txt");
        int n = 0;
        for (int s = 0; s < 9; s++) {
            assertTrue(bad[s][5]);
            for (boolean b : bad[s]) {
                n += b ? 1 : 0;
            }
        }
        assertTrue(bad[3][17] && bad[8][1023]);
        assertEquals(11, n);
        assertFalse(UOHistogramHandler.getMeanHitsPerLayerBadPixels("missing.txt")[0][0]);
    }
}
