/*
 * Wraps the numeric parameters of one Range element and reads the base, the gain and the flags
 * from them by fixed names. A missing name reads as NaN, which is what sets the base and gain
 * flags.
 */
package org.quasafen.io.kpixreader.calibration;

import java.util.Map;
import java.util.Set;

/**
 * The calibration of one channel, range and bucket of a chip: every numeric value of its Range
 * element by name.
 */
public class KpixCalibration {

    public enum Flag { BAD_BASE, BAD_GAIN, BAD_CHANNEL }

    private final Map<String, Double> parameters;

    public KpixCalibration(Map<String, Double> parameters) {
        this.parameters = parameters;
    }

    /**
     * The parameter's value, NaN when absent.
     */
    public double getDoubleParameter(String name) {
        Double value = parameters.get(name);
        return value == null ? Double.NaN : value;
    }

    public Set<String> getDoubleParameterNames() {
        return parameters.keySet();
    }

    public double getBase() {
        return getDoubleParameter("BaseMean");
    }

    public double getGain() {
        return getDoubleParameter("CalibGain");
    }

    public double getBaseFitSigma() {
        return getDoubleParameter("BaseFitSigma");
    }

    public boolean isFlagSet(Flag flag) {
        switch (flag) {
            case BAD_BASE:
                return Double.isNaN(getBase());
            case BAD_GAIN:
                // Written as a negated test so that a NaN gain, from an absent CalibGain, counts
                // as bad, along with zero and negative gains.
                return !(getGain() > 0);
            default:
                // BadChannel is the only stored flag: absent means good, and any non-zero value,
                // NaN included, means bad.
                return parameters.containsKey("BadChannel") && getDoubleParameter("BadChannel") != 0;
        }
    }

    /**
     * A CalibGain of 0 alone is enough to make a calibration bad.
     */
    public boolean isBad() {
        for (Flag flag : Flag.values()) {
            if (isFlagSet(flag)) {
                return true;
            }
        }
        return false;
    }
}
