/*
 * Prints configuration parameters. On each CONFIG record it prints the data file, a DAC voltage
 * and, for each KPIX chip index under controller 0, its serial number and enabled flag. At finish
 * it reads one flag from the configuration held by the file reader behind the loop's record
 * source, not from a record.
 */
package org.quasafen.kpix.examples;

import org.freehep.record.loop.AbstractLoopListener;
import org.freehep.record.loop.LoopEvent;
import org.freehep.record.loop.RecordEvent;
import org.freehep.record.loop.RecordListener;
import org.quasafen.io.kpixreader.KpixConfig;
import org.quasafen.io.kpixreader.KpixRecord;
import org.quasafen.io.kpixreader.record.KpixRecordSource;

/**
 * This example shows how to read parameters from the configuration.
 *
 */
public class UsingConfig extends AbstractLoopListener implements RecordListener {

    @Override
    public void recordSupplied(RecordEvent re) {
        Object record = re.getRecord();
        // Records that are not KpixRecords, and KpixRecords of any type other than CONFIG, are
        // ignored.
        if(record instanceof KpixRecord) {
            KpixRecord event = (KpixRecord) record;
            if(event.getRecordType() == KpixRecord.KpixRecordType.CONFIG) {
                KpixConfig config = event.getConfig();
                // configuration has changed
                //
                // read some general parameters:
                System.out.println("\nConfiguration update:\n");
                System.out.println("Data file: " + config.getParameter("DataFile"));
                // Only this lookup is guarded; its IllegalArgumentException is reported as an
                // unknown parameter. The later lookups have no catch, so their exceptions leave
                // recordSupplied.
                try {
                    System.out.println("DacDefaultAnalogVolt: " + config.getParameterDouble("cntrlFpga/kpixAsic/DacDefaultAnalogVolt"));
                } catch(IllegalArgumentException x) {
                    System.out.println("DacDefaultAnalogVolt is unknown.");
                }
                //
                // read KPIX chip parameters
                //
                int[] chips = config.getParameterIndices("cntrlFpga[0]/kpixAsic");
                System.out.println("\nSerials for known chip IDs:\n");
                for(int chip:chips) {
                    int serial = config.getParameterInt("cntrlFpga[0]/kpixAsic["+chip+"]/SerialNumber");
                    boolean enabled = config.getParameterBoolean("cntrlFpga[0]/kpixAsic["+chip+"]/Enabled");
                    System.out.println("Chip: " + chip + " Serial: " + serial + " Enabled: " + enabled);
                }
            }
        }
    }

    
    @Override
    protected void start(LoopEvent event) {
        System.out.println("Starting analysis...");
    }

    @Override
    protected void finish(LoopEvent event) {
        System.out.println("\nFrom configuration at the end of analysis:");
        // reading the configuration from the reader behind the record source
        KpixRecordSource recordSource = (KpixRecordSource) event.getSource().getRecordSource();
        KpixConfig config = recordSource.getReader().getConfig();
        System.out.println("DataAuto: " + config.getParameterBoolean("DataAuto"));
    }   
}
