/*
 * Reads a run file record by record: readRecord takes a little-endian header word, reads the
 * payload it sizes, and turns that payload into an XML record or a DATA record of samples. All
 * records and samples share one configuration, and each CONFIG record is merged into it as it is
 * read. Samples look up their calibration when they are read, so calibration files must be loaded,
 * here at construction or through setPreferences, before the records they should apply to.
 */
package org.quasafen.io.kpixreader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.quasafen.io.kpixreader.calibration.KpixCalibrationReader;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationSource;

/**
 * Reads the records of a run file. Each record is a 32-bit little-endian header word, type in
 * bits 28-31 and payload size in bytes in bits 0-27, then the payload.
 */
public class KpixFileReader {

    private final DataInputStream in;
    private final long length;
    /**
     * Bytes consumed so far, header words included; hasNextRecord compares this count with the
     * file length taken when the file was opened.
     */
    private long position;
    private final KpixConfig config;
    private final KpixCalibrationReader calibrationReader;

    public KpixFileReader(File file, KpixConfig config, KpixCalibrationReader calibrationReader) throws IOException {
        this.in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        this.length = file.length();
        this.config = config;
        this.calibrationReader = calibrationReader;
        loadCalibration(calibrationReader.getPreferences());
    }

    /**
     * Loads the calibration files that the preferences name into the configuration's set.
     */
    public void setPreferences(KpixPreferences pref) {
        loadCalibration(pref);
    }

    private void loadCalibration(KpixPreferences pref) {
        if (pref == null) {
            return;
        }
        for (String name : pref.getCalibFiles()) {
            calibrationReader.readSource(config.getCalibrationSet(),
                    new KpixCalibrationSource(KpixCalibrationSource.Type.XML_FILE, name, "overwrite"));
        }
    }

    public boolean hasNextRecord() {
        return position < length;
    }

    public KpixRecord readRecord() throws IOException {
        int header = readWord();
        // The unsigned shift keeps the code in 0-15, but only 0-5 name a type, and a larger code
        // throws ArrayIndexOutOfBoundsException.
        KpixRecord.KpixRecordType type = KpixRecord.KpixRecordType.valueOf(header >>> 28);
        byte[] payload = new byte[header & 0x0FFFFFFF];
        // A file that ends early makes readFully throw EOFException, which is an IOException.
        in.readFully(payload);
        position += payload.length;
        if (type != KpixRecord.KpixRecordType.DATA) {
            // Trailing whitespace and NUL characters are cut so the text ends at the XML.
            String xml = new String(payload, StandardCharsets.UTF_8).replaceAll("[\\s\\x00]+$", "");
            if (type == KpixRecord.KpixRecordType.CONFIG) {
                // The merge happens before the record is built, so samples of every later DATA
                // record see this CONFIG.
                config.merge(xml);
            }
            return new KpixXMLRecord(type, config, xml);
        }
        // Words 0 and 1 are the event number and the time stamp, then two words per sample.
        List<KpixSample> samples = new ArrayList<KpixSample>();
        // Example: a 28-byte payload gives samples at offsets 8 and 16, and the 4 bytes left at 24
        // are dropped.
        for (int i = 8; i + 8 <= payload.length; i += 8) {
            samples.add(new KpixSample(word(payload, i), word(payload, i + 4), config));
        }
        return new KpixDataRecord(config, samples);
    }

    private int readWord() throws IOException {
        position += 4;
        // readInt assembles the bytes big-endian; reversing them gives the little-endian word.
        return Integer.reverseBytes(in.readInt());
    }

    private static int word(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }

    public KpixConfig getConfig() {
        return config;
    }

    public void close() throws IOException {
        in.close();
    }
}
