/*
 * Keeps a sliding window of the most recent lists of numbers, at most decay_length of them,
 * dropping the oldest first.
 */
package org.quasafen.kpix.oregon;

import java.util.ArrayList;

public class FloatingDataWindow<T extends Number>{
    
    private ArrayList<ArrayList<T>> data = new ArrayList<ArrayList<T>>();
    private int length;
    
    FloatingDataWindow(int decay_length){
        length = decay_length;
    }
    
    /**
     * Stores the caller's list object itself; with length 3, a fourth update removes the first
     * list.
     */
    public void update(ArrayList<T> new_data){
        data.add(new_data);
        while(data.size()>length){
            data.remove(0);
            data.trimToSize();
        }
    }
    
    public ArrayList<ArrayList<T>> getData(){
        return data;
    }
    
    /**
     * Works like update but stores a copy, so later changes to new_data do not reach the window;
     * returns the internal list itself.
     */
    public ArrayList<ArrayList<T>> refresh(ArrayList<T> new_data){
        ArrayList<T> templist = new ArrayList<T>();
        for(int j=0; j<new_data.size(); j++){
            templist.add(new_data.get(j));
        }
        data.add(templist);
        while(data.size()>length){
            data.remove(0);
            data.trimToSize();
        }
        return data;
    }
}
