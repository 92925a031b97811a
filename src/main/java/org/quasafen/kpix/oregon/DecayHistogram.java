/*
 * Keeps the last few data sets passed to update and refills the given histogram from all of them
 * each time, so it shows a sliding window of recent data instead of the full history.
 */
package org.quasafen.kpix.oregon;

import hep.aida.IHistogram1D;

import java.util.ArrayList;

public class DecayHistogram<T extends Number> {   //.TODO:validate Decay parameter, so that it only accepts positive integers.

    private ArrayList<ArrayList<T>> data;
    private int length;
    private IHistogram1D histogram;

    public DecayHistogram(int decayLength, IHistogram1D newHistogram) {
        length = decayLength;
        histogram = newHistogram;
        data = new ArrayList<ArrayList<T>>();
        data.add(new ArrayList<T>());
    }

    public void update(ArrayList<T> newData) {
        data.add((ArrayList<T>) newData.clone());
        // Oldest sets are removed first until at most length remain, e.g. with length 2 only the
        // two newest updates survive.
        while (data.size() > length) {
            data.remove(0);
            data.trimToSize();
        }
        histogram.reset();
        for (ArrayList<T> dataSet : data) {
            for (T element : dataSet) {
                // intValue truncates toward zero, so 2.7 is binned as 2 and -1.5 as -1.
                histogram.fill(element.intValue());
            }
        }
    }
}
