package org.quasafen.io.kpixreader;

/**
 * Names the calibration files that readers load.
 */
public class KpixPreferences {

    private String[] calibFiles = new String[0];

    public void setCalibFiles(String[] calibFiles) {
        this.calibFiles = calibFiles;
    }

    public String[] getCalibFiles() {
        return calibFiles;
    }
}
