/*
 * Keeps the last few data sets passed to update and refills the given cloud from all of them each
 * time, so the cloud shows a sliding window rather than the full history.
 */
package org.quasafen.kpix.oregon;

import hep.aida.ICloud1D;

import java.util.ArrayList;

public class DecayCloud<T extends Number> {   //.TODO:validate Decay parameter, so that it only accepts positive integers.

    private ArrayList<ArrayList<T>> data;
    private int length;
    private ICloud1D cloud;

    public DecayCloud(int decayLength, ICloud1D newCloud) {
        length = decayLength;
        cloud = newCloud;
        data = new ArrayList<ArrayList<T>>();
        // The window starts holding one empty set, which takes a slot until enough updates push it
        // out; with length 3, the third update drops it.
        data.add(new ArrayList<T>());
    }

    public void update(ArrayList<T> newData) {
        data.add((ArrayList<T>) newData.clone());
        // Oldest sets go first; with length 3, a fourth stored set evicts the first.
        while (data.size() > length) {
            data.remove(0);
            data.trimToSize();
        }
        cloud.reset();
        for (ArrayList<T> dataSet : data) {
            for (T element : dataSet) {
                cloud.fill(element.doubleValue());
            }
        }
    }
}
