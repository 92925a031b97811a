package org.quasafen.io.kpixreader;

import org.quasafen.io.kpixreader.calibration.KpixCalibration;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationException;

/**
 * One sample of a DATA record, decoded from its two words.
 * First word: bits 0-9 channel, 10-11 bucket, 12 ADC range, 14 bad count, 15 empty,
 * 16-27 KPiX address, 28-29 type. Second word: bits 0-12 ADC value, 16-28 time.
 */
public class KpixSample {

    public static final int N_CHANNELS = 1024;
    public static final int N_BUCKETS = 4;

    public enum ADCRange { NORMAL, LOWGAIN }

    public enum KpixSampleType { KPIX, TEMPERATURE, TRIGGER }

    private final int word0;
    private final int word1;
    private KpixCalibration calibration;

    /**
     * Looks the sample's calibration up once, in the configuration's set as it is when the sample
     * is read.
     */
    public KpixSample(int word0, int word1, KpixConfig config) {
        this.word0 = word0;
        this.word1 = word1;
        try {
            calibration = config.getCalibrationSet().getCalibration(getAddress(), getChannel(), getAdcRange(), getBucket());
        } catch (KpixCalibrationException x) {
            calibration = null;
        }
    }

    public int getChannel() {
        return word0 & 0x3FF;
    }

    public int getBucket() {
        return (word0 >> 10) & 0x3;
    }

    public ADCRange getAdcRange() {
        return ADCRange.values()[(word0 >> 12) & 0x1];
    }

    public boolean isBadEvent() {
        return (word0 & (1 << 14)) != 0;
    }

    public boolean isEmpty() {
        return (word0 & (1 << 15)) != 0;
    }

    public int getAddress() {
        return (word0 >> 16) & 0xFFF;
    }

    public KpixSampleType getType() {
        return KpixSampleType.values()[(word0 >> 28) & 0x3];
    }

    public int getAdc() {
        return word1 & 0x1FFF;
    }

    public int getTime() {
        return (word1 >> 16) & 0x1FFF;
    }

    /**
     * The calibration for this sample's chip, channel, range and bucket, or null when there is none.
     */
    public KpixCalibration getCalibration() {
        return calibration;
    }

    public boolean isCalibrationValid() {
        return calibration != null && !calibration.isBad();
    }

    /**
     * The charge (ADC - base) / gain in coulombs, NaN without a valid calibration.
     */
    public double getAmplitude() {
        if (calibration == null || calibration.isBad()) {
            return Double.NaN;
        }
        return (getAdc() - calibration.getBase()) / calibration.getGain();
    }

    public boolean isBadChannel() {
        return calibration != null && calibration.isFlagSet(KpixCalibration.Flag.BAD_CHANNEL);
    }
}
