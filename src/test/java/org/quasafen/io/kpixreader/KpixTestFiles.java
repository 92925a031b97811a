package org.quasafen.io.kpixreader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes small run files and calibration files for the tests.
 */
public class KpixTestFiles {

    public static final int KPIX = 0, TEMPERATURE = 1, TRIGGER = 2;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** A record of the given type code with its payload. */
    public KpixTestFiles record(int type, byte[] payload) {
        word(type << 28 | payload.length);
        out.write(payload, 0, payload.length);
        return this;
    }

    /** An XML record (CONFIG = 1, STATUS = 2, ...), NUL padded as the DAQ writes it. */
    public KpixTestFiles xml(int type, String xml) {
        return record(type, (xml + "\0\0\0").getBytes(StandardCharsets.UTF_8));
    }

    public KpixTestFiles config(String body) {
        return xml(1, "<config>" + body + "</config>");
    }

    /** A DATA record: event number, time stamp, then two words per sample. */
    public KpixTestFiles data(int[]... samples) {
        KpixTestFiles payload = new KpixTestFiles();
        payload.word(7).word(123456);
        for (int[] s : samples) {
            payload.word(s[0]).word(s[1]);
        }
        return record(0, payload.bytes());
    }

    private KpixTestFiles word(int w) {
        out.write(w);
        out.write(w >> 8);
        out.write(w >> 16);
        out.write(w >> 24);
        return this;
    }

    public byte[] bytes() {
        return out.toByteArray();
    }

    public File write(File file) throws IOException {
        Files.write(file.toPath(), bytes());
        return file;
    }

    /** The two words of a sample in the NORMAL range, neither bad nor empty. */
    public static int[] sample(int type, int address, int channel, int bucket, int adc, int time) {
        return new int[] { type << 28 | address << 16 | bucket << 10 | channel, time << 16 | adc };
    }

    /** The sample with the given flag bits of its first word set (12 LOWGAIN, 14 bad, 15 empty). */
    public static int[] flagged(int[] sample, int bit) {
        return new int[] { sample[0] | 1 << bit, sample[1] };
    }

    /** The configuration body of the standard run: chips 0-8 on FPGA 0, serial 1000 + address. */
    public static String standardConfig(String dataFile) {
        StringBuilder b = new StringBuilder("<DataFile>" + dataFile + "</DataFile><DataAuto>True</DataAuto><cntrlFpga index=\"0\">");
        for (int a = 0; a < 9; a++) {
            b.append("<kpixAsic index=\"" + a + "\"><SerialNumber>" + (1000 + a) + "</SerialNumber><Enabled>True</Enabled></kpixAsic>");
        }
        return b.append("</cntrlFpga>").toString();
    }

    /** One Range element of a calibration file. */
    public static String range(int serial, int channel, int bucket, int range, String parameters) {
        return "<kpixAsic id=\"" + serial + "\"><Channel id=\"" + channel + "\"><Bucket id=\"" + bucket + "\"><Range id=\"" + range + "\">"
                + parameters + "</Range></Bucket></Channel></kpixAsic>";
    }

    /** Good calibration parameters: amplitude = (adc - base) / 3e15. */
    public static String good(double base) {
        return "<BaseMean>" + base + "</BaseMean><BaseFitSigma>1.8</BaseFitSigma><BaseFitChisquare>0.9</BaseFitChisquare>"
                + "<CalibGain>3.0e15</CalibGain><CalibIntercept>" + (base - 1) + "</CalibIntercept><CalibGainErr>1.0e13</CalibGainErr>"
                + "<CalibChisquare>1.1</CalibChisquare><BadChannel>0</BadChannel>";
    }

    public static File calibration(File file, String ranges) throws IOException {
        Files.write(file.toPath(), ("<calibrationData>" + ranges + "</calibrationData>").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The standard small run: a CONFIG record for chips 0-8, then DATA records with KPIX samples
     * on several addresses, channels, buckets and times around 751-753 (ADC 290 is below the
     * base of 300, so its amplitude is negative), one TEMPERATURE sample and one empty and one
     * bad sample; channels 0-40 of every chip are calibrated, buckets 0-3, base 300.
     * Returns {run file, calibration file}.
     */
    public static File[] standardRun(File dir) throws IOException {
        StringBuilder cal = new StringBuilder();
        for (int a = 0; a < 9; a++) {
            for (int c = 0; c <= 40; c++) {
                for (int b = 0; b < 4; b++) {
                    cal.append(range(1000 + a, c, b, 0, good(300)));
                }
            }
        }
        File calib = calibration(new File(dir, "calib.bin.xml"), cal.toString());
        KpixTestFiles run = new KpixTestFiles().config(standardConfig("run.bin"));
        for (int e = 0; e < 4; e++) {
            run.data(sample(KPIX, 8, 33, 0, 600 + 10 * e, 751), sample(KPIX, 8, 34, 0, 450, 752), sample(KPIX, 8, 65, 0, 420, 753),
                    sample(KPIX, 7, 33, 0, 500, 752), sample(KPIX, 7, 1, 0, 290, 752), sample(KPIX, 6, 34, 1, 380, 700),
                    sample(KPIX, 5, 2, 0, 350 + e, 752), sample(KPIX, 0, 40, 0, 900, 751), sample(TEMPERATURE, 0, 0, 0, 1200, 0),
                    flagged(sample(KPIX, 3, 5, 0, 700, 752), 15), flagged(sample(KPIX, 4, 6, 0, 700, 752), 14));
        }
        run.xml(4, "<runStop>done</runStop>");
        return new File[] { run.write(new File(dir, "run.bin")), calib };
    }
}
