/*
 * Adapts KpixFileReader to the FreeHEP RecordSource interface: hasNext and next pass through to
 * the current reader. rewind closes that reader and opens the file again with an empty
 * configuration and the stored preferences, which reloads the calibration files.
 */
package org.quasafen.io.kpixreader.record;

import java.io.File;
import java.io.IOException;

import org.freehep.record.source.RecordSource;
import org.quasafen.io.kpixreader.KpixConfig;
import org.quasafen.io.kpixreader.KpixFileReader;
import org.quasafen.io.kpixreader.KpixPreferences;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationReader;

/**
 * The records of one run file, for a record loop. A rewind opens the file again with a new
 * configuration.
 */
public class KpixRecordSource implements RecordSource {

    private final File file;
    private final KpixPreferences preferences;
    private KpixFileReader reader;

    public KpixRecordSource(File file, KpixPreferences preferences) throws IOException {
        this.file = file;
        this.preferences = preferences;
        rewind();
    }

    public KpixFileReader getReader() {
        return reader;
    }

    public boolean hasNext() {
        return reader.hasNextRecord();
    }

    public Object next() throws IOException {
        return reader.readRecord();
    }

    public void rewind() throws IOException {
        if (reader != null) {
            reader.close();
        }
        KpixCalibrationReader calibrationReader = new KpixCalibrationReader();
        calibrationReader.setPreferences(preferences);
        // The fresh configuration drops every merged CONFIG record, so samples resolve serials
        // only once the CONFIG records at the file's start are read again. Records read before the
        // rewind keep the old configuration.
        reader = new KpixFileReader(file, new KpixConfig(), calibrationReader);
    }
}
