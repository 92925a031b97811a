/*
 * Parses one calibration file with SAX and adds one KpixCalibration per Range element to a set,
 * keyed by the kpixAsic, Channel, Bucket and Range ids that enclose it. The handler records the
 * ids as their elements open, gathers numeric child values while inside a Range, and queues each
 * finished Range as a deferred put. The puts run only after the whole file has parsed, so a file
 * that fails part way adds nothing. The preferences are only held here, for KpixFileReader to
 * read.
 */
package org.quasafen.io.kpixreader.calibration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.quasafen.io.kpixreader.KpixPreferences;
import org.quasafen.io.kpixreader.KpixSample;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads calibration files: calibrationData / kpixAsic id=serial / Channel id / Bucket id /
 * Range id (0 NORMAL, 1 LOWGAIN) / one element per numeric parameter.
 */
public class KpixCalibrationReader {

    private KpixPreferences preferences;

    public void setPreferences(KpixPreferences preferences) {
        this.preferences = preferences;
    }

    public KpixPreferences getPreferences() {
        return preferences;
    }

    /**
     * Reads the source into the set and returns the set. A file that can't be read or parsed is
     * reported on System.err and leaves the set as it was.
     */
    public KpixCalibrationSet readSource(final KpixCalibrationSet set, KpixCalibrationSource source) {
        // Any mode other than "overwrite", null included, keeps the calibrations already held.
        final boolean overwrite = "overwrite".equals(source.getMode());
        // The ids persist across elements, so each Range uses the ids of the latest kpixAsic,
        // Channel and Bucket opened before it.
        final int[] ids = new int[4]; // serial, channel, bucket, range id
        final List<Runnable> puts = new ArrayList<Runnable>();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new File(source.getPath()), new DefaultHandler() {
                private Map<String, Double> parameters;
                private final StringBuilder text = new StringBuilder();

                @Override
                public void startElement(String uri, String localName, String name, Attributes attributes) {
                    int level = Arrays.asList("kpixAsic", "Channel", "Bucket", "Range").indexOf(name);
                    if (level >= 0) {
                        // A missing id attribute makes trim throw; the outer catch then reports
                        // the error and the whole file is skipped.
                        ids[level] = Integer.parseInt(attributes.getValue("id").trim());
                    }
                    if (level == 3) {
                        parameters = new LinkedHashMap<String, Double>();
                    }
                    // Cleared at each start tag, so at an end tag the buffer holds only the text
                    // that came after the last element opened.
                    text.setLength(0);
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String name) {
                    if (name.equals("Range")) {
                        final int serial = ids[0], channel = ids[1], bucket = ids[2];
                        // Range id 0 is NORMAL and 1 is LOWGAIN; any other id throws, and the file
                        // is dropped.
                        final KpixSample.ADCRange range = KpixSample.ADCRange.values()[ids[3]];
                        final KpixCalibration calibration = new KpixCalibration(parameters);
                        puts.add(() -> set.put(serial, channel, range, bucket, calibration, overwrite));
                        // Reset so that elements after this Range, and before the next one, are
                        // not taken as parameters.
                        parameters = null;
                    } else if (parameters != null) {
                        try {
                            parameters.put(name, Double.parseDouble(text.toString().trim()));
                        } catch (NumberFormatException x) {
                            // only numeric values are parameters
                        }
                    }
                }
            });
        } catch (Exception x) {
            System.err.println("Unable to read calibration file " + source.getPath() + ": " + x);
            return set;
        }
        for (Runnable put : puts) {
            put.run();
        }
        return set;
    }
}
