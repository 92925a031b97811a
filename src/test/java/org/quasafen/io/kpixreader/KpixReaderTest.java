/*
 * Exercises the reader end to end on small files built in a temporary directory: record framing
 * and sample bit fields, configuration merging and path lookup, calibration modes and sample
 * amplitudes, pixel geometry, and the energy-weighted center. Run files come from the
 * KpixTestFiles builders, and calibration files from its calibration and range helpers. Each test
 * builds its own reader and configuration, so merged state and calibration sets don't carry from
 * one test to another.
 */
package org.quasafen.io.kpixreader;

import static org.junit.jupiter.api.Assertions.*;
import static org.quasafen.io.kpixreader.KpixTestFiles.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quasafen.io.kpixreader.calibration.KpixCalibration;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationException;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationReader;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationSet;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationSource;
import org.quasafen.io.kpixreader.geom.Geometry;
import org.quasafen.io.kpixreader.heprep.EnergyCenter;

class KpixReaderTest {

    @TempDir
    File dir;

    /**
     * Builds readers the way KpixRecordSource.rewind does: a fresh configuration each time, with
     * the named calibration files loaded by the constructor in overwrite mode, in the order given.
     */
    private KpixFileReader reader(File run, String... calibFiles) throws IOException {
        KpixPreferences pref = new KpixPreferences();
        pref.setCalibFiles(calibFiles);
        KpixCalibrationReader calibrationReader = new KpixCalibrationReader();
        calibrationReader.setPreferences(pref);
        return new KpixFileReader(run, new KpixConfig(), calibrationReader);
    }

    @Test
    void framingSampleBitsAndTruncation() throws IOException {
        // Fields at or near their width limits (channel 1023, bucket 3, ADC and time 0x1FFF) check
        // that no field spills into its neighbours; the bits set at 12 and 14 must read back as
        // LOWGAIN and bad event.
        int[] low = flagged(flagged(sample(TRIGGER, 0xABC, 1023, 3, 0x1FFF, 0x1FFF), 12), 14);
        // The XML record uses type code 2, which reads back as STATUS; the third sample sets bit
        // 15, the empty flag.
        File run = new KpixTestFiles().xml(2, "<status/>").data(sample(KPIX, 5, 17, 2, 345, 752), low, flagged(sample(TEMPERATURE, 0, 0, 0, 9, 0), 15))
                .write(new File(dir, "run.bin"));
        KpixFileReader reader = reader(run);
        KpixRecord status = reader.readRecord();
        assertEquals(KpixRecord.KpixRecordType.STATUS, status.getRecordType());
        assertEquals("<status/>", ((KpixXMLRecord) status).getRawXML());
        KpixDataRecord data = (KpixDataRecord) reader.readRecord();
        // Two records consume the whole file, so the position now equals the file length.
        assertFalse(reader.hasNextRecord());
        KpixSample s = data.getSamples().get(0);
        assertEquals(Arrays.asList(5, 17, 2, 345, 752), Arrays.asList(s.getAddress(), s.getChannel(), s.getBucket(), s.getAdc(), s.getTime()));
        assertEquals(KpixSample.ADCRange.NORMAL, s.getAdcRange());
        assertEquals(KpixSample.KpixSampleType.KPIX, s.getType());
        assertFalse(s.isBadEvent() || s.isEmpty());
        s = data.getSamples().get(1);
        assertEquals(Arrays.asList(0xABC, 1023, 3, 0x1FFF, 0x1FFF), Arrays.asList(s.getAddress(), s.getChannel(), s.getBucket(), s.getAdc(), s.getTime()));
        assertEquals(KpixSample.ADCRange.LOWGAIN, s.getAdcRange());
        assertEquals(KpixSample.KpixSampleType.TRIGGER, s.getType());
        assertTrue(s.isBadEvent() && !s.isEmpty());
        s = data.getSamples().get(2);
        assertTrue(s.isEmpty() && s.getType() == KpixSample.KpixSampleType.TEMPERATURE);
        // Type codes are ordinals: code 5 is the sixth constant.
        assertEquals(KpixRecord.KpixRecordType.RUNTIME, KpixRecord.KpixRecordType.valueOf(5));

        byte[] whole = Files.readAllBytes(run.toPath());
        // Cutting 3 bytes shortens the DATA payload, so the STATUS record still reads and the DATA
        // read runs out of bytes inside readFully.
        Files.write(run.toPath(), Arrays.copyOf(whole, whole.length - 3));
        KpixFileReader truncated = reader(run);
        truncated.readRecord();
        assertThrows(IOException.class, truncated::readRecord);
        // FileInputStream fails in the constructor, before any calibration is loaded.
        assertThrows(FileNotFoundException.class, () -> reader(new File(dir, "none.bin")));
    }

    @Test
    void configPathsIndicesAndMerge() throws IOException {
        // The second CONFIG record changes DataFile and one serial, adds chip 12 and a second FPGA
        // holding chip 20, and leaves the rest of the first record in place.
        File run = new KpixTestFiles().config(standardConfig("a.bin"))
                .config("<DataFile> b.bin </DataFile><cntrlFpga index=\"0\"><kpixAsic index=\"3\"><SerialNumber>77</SerialNumber></kpixAsic>"
                        + "<kpixAsic index=\"12\"><SerialNumber>78</SerialNumber></kpixAsic></cntrlFpga>"
                        + "<cntrlFpga index=\"1\"><kpixAsic index=\"20\"/></cntrlFpga>")
                .write(new File(dir, "run.bin"));
        KpixFileReader reader = reader(run);
        // At this point only the first CONFIG record has been merged.
        KpixConfig config = reader.readRecord().getConfig();
        assertEquals("a.bin", config.getParameter("DataFile"));
        assertTrue(config.getParameterBoolean("DataAuto"));
        assertEquals(1003, config.getParameterInt("cntrlFpga[0]/kpixAsic[3]/SerialNumber"));
        // Steps without an index take the first element of each name, which here gives serial
        // 1000.
        assertEquals(1000, config.getParameterInt("cntrlFpga/kpixAsic/SerialNumber"));
        // NumberFormatException extends IllegalArgumentException, so this holds whether the value
        // is absent or not numeric.
        assertThrows(IllegalArgumentException.class, () -> config.getParameterDouble("cntrlFpga/kpixAsic/DacDefaultAnalogVolt"));
        // cntrlFpga index 1 arrives only with the second record.
        assertThrows(IllegalArgumentException.class, () -> config.getParameter("cntrlFpga[1]/kpixAsic"));

        // Every record shares the reader's configuration object, so the config taken from the
        // first record now shows the second merge too.
        assertSame(config, reader.readRecord().getConfig());
        assertSame(config, reader.getConfig());
        assertEquals("b.bin", config.getParameter("DataFile"));
        assertEquals(77, config.getParameterInt("cntrlFpga[0]/kpixAsic[3]/SerialNumber"));
        // kpixAsic 3 in the second record has element children, so it is merged rather than
        // replaced, and Enabled from the first record survives.
        assertTrue(config.getParameterBoolean("cntrlFpga[0]/kpixAsic[3]/Enabled"));
        assertEquals(1004, config.getParameterInt("cntrlFpga[0]/kpixAsic[4]/SerialNumber"));
        // Index 12 was appended after 0-8, but the indices come back sorted.
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 12 }, config.getParameterIndices("cntrlFpga[0]/kpixAsic"));
        // Chip addresses are gathered across every FPGA, so chip 20 under cntrlFpga 1 is included,
        // unlike in the per-FPGA list.
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 12, 20 }, config.getChipAddresses());
    }

    @Test
    void calibrationFlagsModesAndAmplitude() throws IOException, KpixCalibrationException {
        // Entries cover a good calibration, one with only a gain, one with zero gain and
        // BadChannel set, and a LOWGAIN entry for channel 1. The helper's fourth argument picks
        // the range, as the LOWGAIN lookup that reads base 100 shows.
        File first = calibration(new File(dir, "first.bin.xml"), range(1000, 1, 0, 0, good(300)) + range(1000, 2, 0, 0, "<CalibGain>3e15</CalibGain>")
                + range(1000, 3, 0, 0, "<BaseMean>300</BaseMean><CalibGain>0</CalibGain><BadChannel>1</BadChannel>")
                + range(1000, 1, 0, 1, good(100)));
        File second = calibration(new File(dir, "second.bin.xml"), range(1000, 1, 0, 0, good(200)) + range(1001, 1, 0, 0, good(100)));
        KpixCalibrationReader reader = new KpixCalibrationReader();
        KpixCalibrationSet set = reader.readSource(new KpixCalibrationSet(), new KpixCalibrationSource(KpixCalibrationSource.Type.XML_FILE, first.getPath(), "overwrite"));
        KpixCalibration good = set.getCalibrationBySerial(1000, 1, KpixSample.ADCRange.NORMAL, 0);
        assertEquals(3.0e15, good.getGain());
        assertEquals(1.8, good.getBaseFitSigma());
        assertEquals(1.0e13, good.getDoubleParameter("CalibGainErr"));
        // A name that is not present reads as NaN rather than throwing.
        assertTrue(Double.isNaN(good.getDoubleParameter("Nothing")));
        assertFalse(good.isBad());
        assertEquals(100, set.getCalibrationBySerial(1000, 1, KpixSample.ADCRange.LOWGAIN, 0).getBase());
        KpixCalibration noBase = set.getCalibrationBySerial(1000, 2, KpixSample.ADCRange.NORMAL, 0);
        // With only CalibGain 3e15 present, BaseMean is absent, so BAD_BASE is set and the
        // calibration is bad, while the positive gain passes.
        assertTrue(noBase.isFlagSet(KpixCalibration.Flag.BAD_BASE) && !noBase.isFlagSet(KpixCalibration.Flag.BAD_GAIN) && noBase.isBad());
        KpixCalibration bad = set.getCalibrationBySerial(1000, 3, KpixSample.ADCRange.NORMAL, 0);
        // A gain of 0 fails the positive test and BadChannel 1 is non-zero, but BaseMean 300 is
        // present.
        assertTrue(bad.isFlagSet(KpixCalibration.Flag.BAD_GAIN) && bad.isFlagSet(KpixCalibration.Flag.BAD_CHANNEL) && !bad.isFlagSet(KpixCalibration.Flag.BAD_BASE));
        assertThrows(KpixCalibrationException.class, () -> set.getCalibrationBySerial(1000, 1, KpixSample.ADCRange.NORMAL, 2));

        // "append" is not "overwrite", so base 300 stays, while the new serial 1001 is still
        // added.
        reader.readSource(set, new KpixCalibrationSource(KpixCalibrationSource.Type.XML_FILE, second.getPath(), "append"));
        assertEquals(300, set.getCalibrationBySerial(1000, 1, KpixSample.ADCRange.NORMAL, 0).getBase());
        assertArrayEquals(new int[] { 1000, 1001 }, set.getSerialNumbers());
        reader.readSource(set, new KpixCalibrationSource(KpixCalibrationSource.Type.XML_FILE, second.getPath(), "overwrite"));
        // Overwrite mode replaces the earlier entry, giving base 200.
        assertEquals(200, set.getCalibrationBySerial(1000, 1, KpixSample.ADCRange.NORMAL, 0).getBase());

        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.err is swapped so the report can be captured, and it is restored in finally so a
        // failing read can't leave it redirected.
        System.setErr(new PrintStream(printed));
        try {
            reader.readSource(set, new KpixCalibrationSource(KpixCalibrationSource.Type.XML_FILE, new File(dir, "missing.bin.xml").getPath(), "overwrite"));
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("missing.bin.xml"));
        // A failed read changes nothing, so the base is still 200.
        assertEquals(200, set.getCalibrationBySerial(1000, 1, KpixSample.ADCRange.NORMAL, 0).getBase());

        // Samples at chip address 0, channels 1, 3 and 9, and at address 9, channel 1, all with
        // ADC 600 in NORMAL bucket 0.
        File run = new KpixTestFiles().config(standardConfig("run.bin"))
                .data(sample(KPIX, 0, 1, 0, 600, 752), sample(KPIX, 0, 3, 0, 600, 752), sample(KPIX, 0, 9, 0, 600, 752), sample(KPIX, 9, 1, 0, 600, 752))
                .write(new File(dir, "run.bin"));
        KpixFileReader fileReader = reader(run, first.getPath());
        // The CONFIG record is read first, so address 0 has a serial before the samples look up
        // their calibrations.
        fileReader.readRecord();
        KpixDataRecord data = (KpixDataRecord) fileReader.readRecord();
        KpixSample s = data.getSamples().get(0);
        assertTrue(s.isCalibrationValid() && !s.isBadChannel());
        // (600 - 300) / 3e15 = 1e-13.
        assertEquals(300 / 3.0e15, s.getAmplitude(), 1e-25);
        // The sample cached the same object that a fresh lookup by address returns from the set.
        assertSame(data.getCalibration().getCalibration(0, 1, KpixSample.ADCRange.NORMAL, 0), s.getCalibration());
        s = data.getSamples().get(1);
        assertTrue(!s.isCalibrationValid() && s.isBadChannel() && Double.isNaN(s.getAmplitude()));
        // Channel 9 has no calibration, and the configuration has no kpixAsic 9, so both lookups
        // fail and leave null.
        for (KpixSample none : data.getSamples().subList(2, 4)) {
            assertTrue(none.getCalibration() == null && !none.isCalibrationValid() && Double.isNaN(none.getAmplitude()));
        }
    }

    @Test
    void geometryNeighboursAndTiles() {
        Geometry g = new Geometry();
        assertEquals(Geometry.tileType.LL_EDGE, g.getType(0));
        assertEquals(Geometry.tileType.UR_EDGE, g.getType(1023));
        // 992 is row 31, column 0, the top-left corner; 63 is row 1, column 31; 33 is row 1,
        // column 1.
        assertEquals(Geometry.tileType.UL_EDGE, g.getType(992));
        assertEquals(Geometry.tileType.BOTTOM_EDGE, g.getType(5));
        assertEquals(Geometry.tileType.RIGHT_EDGE, g.getType(63));
        assertEquals(Geometry.tileType.CENTER, g.getType(33));
        // Channel 0 is in even row 0, where the shift is -1: the cells to the left, above and
        // below-left fall off the grid, leaving 1 and 32.
        assertEquals(set(1, 32), set(g.getNeighbors(0)));
        // row 1 is odd: its right edge pixel has only column 31 below and above
        assertEquals(set(62, 31, 95), set(g.getNeighbors(63)));
        // row 1 is odd, shifted right: its neighbours below and above are columns 1 and 2
        assertEquals(set(32, 34, 1, 2, 65, 66), set(g.getNeighbors(33)));
        // row 2 is even: its neighbours below and above are columns 1 and 2 of the odd rows
        assertEquals(set(65, 67, 33, 34, 97, 98), set(g.getNeighbors(66)));
        // x(0) = -(31 * 1300 + 650) / 2 = -20475 and y(0) = -15.5 * 1126 = -17453.
        assertArrayEquals(new int[] { -20475, -17453 }, g.getRealCenter(0));
        // Channel 1023 is in odd row 31, shifted by 650: 31 * 1300 + 650 - 20475 = 20475.
        assertArrayEquals(new int[] { 20475, 17453 }, g.getRealCenter(1023));
        // Channel 33 sits one pitch plus the odd-row half pitch, 1.3 + 0.65 mm, to the right of
        // -20.475.
        assertEquals(-20.475 + 1.95, g.getChannelCenter(33)[0], 1e-9);
        assertEquals(1024, g.getPixelCenters().length);
    }

    /**
     * Neighbour lists are compared as sorted sets, so their order doesn't affect the check.
     */
    private static java.util.Set<Integer> set(int... values) {
        java.util.Set<Integer> out = new java.util.TreeSet<Integer>();
        for (int v : values) {
            out.add(v);
        }
        return out;
    }

    @Test
    void energyCenter() {
        EnergyCenter center = new EnergyCenter();
        center.addHit(new double[] { 1, 0, 10, 1 });
        center.addHit(new double[] { 3, 4, 2, 1 });
        // e = 1 + 3 = 4, x = (0 + 12) / 4 = 3, y = (10 + 6) / 4 = 4, z = (1 + 3) / 4 = 1.
        assertArrayEquals(new double[] { 4, 3, 4, 1 }, center.getEnergyCenter(), 1e-12);
        // Reset clears all four sums, so a single hit of energy 2 gives its own coordinates back.
        center.reset();
        center.addHit(new double[] { 2, 5, 6, 7 });
        assertArrayEquals(new double[] { 2, 5, 6, 7 }, center.getEnergyCenter(), 1e-12);
    }
}
