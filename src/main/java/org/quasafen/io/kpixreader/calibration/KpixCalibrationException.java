package org.quasafen.io.kpixreader.calibration;

/**
 * Thrown when a calibration set holds no calibration for a chip, channel, range and bucket.
 */
public class KpixCalibrationException extends Exception {

    public KpixCalibrationException(String message) {
        super(message);
    }
}
