package org.quasafen.io.kpixreader.calibration;

/**
 * Where a calibration is read from, and how it joins a set: mode "overwrite" replaces the
 * calibrations held, any other mode keeps them.
 */
public class KpixCalibrationSource {

    public enum Type { XML_FILE }

    private final String path;
    private final String mode;

    public KpixCalibrationSource(Type type, String path, String mode) {
        this.path = path;
        this.mode = mode;
    }

    public String getPath() {
        return path;
    }

    public String getMode() {
        return mode;
    }
}
