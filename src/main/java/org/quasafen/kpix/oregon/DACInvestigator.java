/*
 * Counts, for each data record, the usable hits and how many of them fall in the normal and
 * low-gain ADC ranges, then prints per-record averages at the end. A usable hit is a sample that
 * passes the quality checks, is neither a temperature nor a trigger sample, has a time from 751 to
 * 753 and has a positive amplitude. setup must run before fill, because it creates the three
 * clouds under /DACRange and zeroes the running totals. fill adds one entry per record to each
 * cloud and adds to the totals, finished turns the totals into averages, and reset clears both the
 * clouds and the totals.
 */
package org.quasafen.kpix.oregon;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import java.util.List;

import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixSample;

public class DACInvestigator extends KpixAnalysisSet {

    private int totalHits;
    private int totalRecords;
    private int totalLow;
    private int totalNormal;
    private ICloud1D _hits;
    private ICloud1D _low;
    private ICloud1D _normal;

    public DACInvestigator() {
        super("DAC investigator");
    }

    public void setup(ITree tree) {
        IAnalysisFactory af = IAnalysisFactory.create();
        IHistogramFactory hf = af.createHistogramFactory(tree);

        tree.mkdir("/DACRange");
        tree.cd("/DACRange");

        _hits = hf.createCloud1D("hits per record");
        _low = hf.createCloud1D("low gain per record");
        _normal = hf.createCloud1D("normal gain per record");

        totalHits = 0;
        totalRecords = 0;
        totalLow = 0;
        totalNormal = 0;
    }

    public void fill(KpixDataRecord data) {
        int hits = 0;
        int low = 0;
        int normal = 0;

        totalRecords++;

        List<KpixSample> samples = data.getSamples();
        for (int index = 0; index < samples.size(); index++) {
            KpixSample s = samples.get(index);
            if (s == null || s.isEmpty() || s.isBadEvent() || s.isBadChannel()) {
                continue;
            }

            KpixSample.KpixSampleType type = s.getType();
            //temperature and trigger samples are excluded from these plots.
            if (type == KpixSample.KpixSampleType.TEMPERATURE || type == KpixSample.KpixSampleType.TRIGGER) {
                continue;
            }

            int time = s.getTime();
            // The time window is inclusive, so times 751, 752 and 753 pass and 750 or 754 are
            // dropped; a zero or negative amplitude is dropped even inside the window.
            if (time < 751 || time > 753 || s.getAmplitude() <= 0.0) {
                continue;
            }


            hits++;

            KpixSample.ADCRange range = s.getAdcRange();

            if (range == KpixSample.ADCRange.NORMAL) {
                normal++;
            }

            // A range that is neither NORMAL nor LOWGAIN still counts in hits but in neither
            // sub-count, so hits can exceed low plus normal.
            if (range == KpixSample.ADCRange.LOWGAIN) {
                low++;
            }

        }
        totalHits = totalHits + hits;
        totalLow = totalLow + low;
        totalNormal = totalNormal + normal;
        // Each record adds exactly one entry to every cloud, including zeros, so the cloud entry
        // count equals totalRecords.
        _hits.fill(hits);
        _low.fill(low);
        _normal.fill(normal);
    }

    public void eventReset() {
    }

    public void reset() {
        _hits.reset();
        _low.reset();
        _normal.reset();

        totalHits = 0;
        totalLow = 0;
        totalNormal = 0;
        totalRecords = 0;
    }

    public void finished() {
        // With no records since setup or reset, totalRecords is 0 and every average prints as NaN
        // (0.0 / 0).
        double hitsPerRec = (double) totalHits / totalRecords;
        double lowPerRec = (double) totalLow / totalRecords;
        double normalPerRec = (double) totalNormal / totalRecords;
        System.out.println("average hits per record: " + hitsPerRec);
        System.out.println("average low gain hits per record: " + lowPerRec);
        System.out.println("average normal gain hits per record: " + normalPerRec);
    }
}
