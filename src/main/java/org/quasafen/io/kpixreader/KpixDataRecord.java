/*
 * Holds the samples of one DATA record in the list it is given. getCalibration returns the
 * reader-wide set, which later loads can still change, while each sample keeps the calibration it
 * found when it was read.
 */
package org.quasafen.io.kpixreader;

import java.util.List;

import org.quasafen.io.kpixreader.calibration.KpixCalibrationSet;

/**
 * A DATA record: its samples in file order.
 */
public class KpixDataRecord extends KpixRecord {

    private final List<KpixSample> samples;

    public KpixDataRecord(KpixConfig config, List<KpixSample> samples) {
        super(KpixRecordType.DATA, config);
        this.samples = samples;
    }

    public List<KpixSample> getSamples() {
        return samples;
    }

    public KpixCalibrationSet getCalibration() {
        return getConfig().getCalibrationSet();
    }
}
