/*
 * Reads a KPIX data file directly, with no record loop, and counts the records of each type, then
 * prints the counts. The same preferences, which list a single calibration file, are given to both
 * the calibration reader and the file reader.
 */
package org.quasafen.kpix.examples;

import java.io.File;
import java.io.IOException;

import org.quasafen.io.kpixreader.KpixConfig;
import org.quasafen.io.kpixreader.KpixFileReader;
import org.quasafen.io.kpixreader.KpixPreferences;
import org.quasafen.io.kpixreader.KpixRecord;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationReader;

public class Standalone {
    
    private static String fileName = "d:\\Physics\\KPIX\\Data\\2013_09_07_09_41_33.bin";
    private static String calibFileName = "d:\\Physics\\KPIX\\Data\\Calibration\\2013_09_17_17_20_19.bin.xml";

    public static void main(String... args) {

        // Get KPIX preferences
        KpixPreferences pref = new KpixPreferences();

        // Create calibration reader
        pref.setCalibFiles(new String[]{calibFileName});
        KpixCalibrationReader calibrationReader = new KpixCalibrationReader();
        calibrationReader.setPreferences(pref);

        
        try {
            File file = new File(fileName);
            // Create empty configuration and KpixReader
            KpixFileReader reader = new KpixFileReader(file, new KpixConfig(), calibrationReader);
            reader.setPreferences(pref);

            // There is one counter per KpixRecordType constant, indexed by ordinal.
            int[] counter = new int[KpixRecord.KpixRecordType.values().length];
            
            KpixRecord record;
            while(reader.hasNextRecord()) {
                // Standalone read mode
                record = reader.readRecord();

                // The enum ordinal picks the counter, so counter[i] belongs to the i-th declared
                // type.
                counter[record.getRecordType().ordinal()]++;
                
            }
            // The reader is closed once hasNextRecord reports no more records.
            reader.close();

            System.out.println("Finished reading " + fileName + ", found ");
            for(int i=0; i<counter.length; i++) {
                System.out.println(counter[i] + " records of type " + KpixRecord.KpixRecordType.valueOf(i));
                
            }
            
        } catch (IOException x) {
            // Any IOException from opening or reading the file is printed and ends the program
            // with status 1.
            System.out.println("Unable to read " + fileName + "\n" + x);
            System.exit(1);
        }

    }
    
}
