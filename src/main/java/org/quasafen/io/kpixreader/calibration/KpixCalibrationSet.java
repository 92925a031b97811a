package org.quasafen.io.kpixreader.calibration;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.quasafen.io.kpixreader.KpixConfig;
import org.quasafen.io.kpixreader.KpixSample;

/**
 * Calibrations by chip serial number, channel, ADC range and bucket.
 */
public class KpixCalibrationSet {

    private final KpixConfig config;
    private final Map<String, KpixCalibration> calibrations = new HashMap<String, KpixCalibration>();
    private final TreeSet<Integer> serials = new TreeSet<Integer>();

    public KpixCalibrationSet() {
        this(null);
    }

    /**
     * A set that belongs to a configuration, which maps chip addresses to serial numbers.
     */
    public KpixCalibrationSet(KpixConfig config) {
        this.config = config;
    }

    private static String key(int serial, int channel, KpixSample.ADCRange range, int bucket) {
        return serial + "/" + channel + "/" + range + "/" + bucket;
    }

    /**
     * Adds a calibration; with overwrite false one held for the same key stays.
     */
    void put(int serial, int channel, KpixSample.ADCRange range, int bucket, KpixCalibration calibration, boolean overwrite) {
        String key = key(serial, channel, range, bucket);
        if (overwrite || !calibrations.containsKey(key)) {
            calibrations.put(key, calibration);
            serials.add(serial);
        }
    }

    public int[] getSerialNumbers() {
        int[] out = new int[serials.size()];
        int i = 0;
        for (int serial : serials) {
            out[i++] = serial;
        }
        return out;
    }

    public KpixCalibration getCalibrationBySerial(int serial, int channel, KpixSample.ADCRange range, int bucket) throws KpixCalibrationException {
        KpixCalibration calibration = calibrations.get(key(serial, channel, range, bucket));
        if (calibration == null) {
            throw new KpixCalibrationException("No calibration for serial " + serial + ", channel " + channel + ", range " + range + ", bucket " + bucket);
        }
        return calibration;
    }

    /**
     * Looks the chip up by its address: the serial number is kpixAsic[address]/SerialNumber of
     * the configuration.
     */
    public KpixCalibration getCalibration(int address, int channel, KpixSample.ADCRange range, int bucket) throws KpixCalibrationException {
        int serial;
        try {
            serial = config.getParameterInt("cntrlFpga/kpixAsic[" + address + "]/SerialNumber");
        } catch (RuntimeException x) {
            throw new KpixCalibrationException("No serial number for chip address " + address);
        }
        return getCalibrationBySerial(serial, channel, range, bucket);
    }
}
