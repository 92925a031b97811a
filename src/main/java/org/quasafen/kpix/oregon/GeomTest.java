/*
 * Analysis set that ignores the record and, on each fill, prints the geometry's neighbor table:
 * its size, then every channel index followed by one line per neighbor.
 */
package org.quasafen.kpix.oregon;

import hep.aida.ITree;

import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.geom.Geometry;

public class GeomTest extends KpixAnalysisSet {

    private Geometry geometry;

    public GeomTest(){
        super("Geom Test");
    }

    /**
     * The tree is unused; only the geometry that fill reads is built here.
     */
    public void setup( ITree tree ) {
        geometry = new Geometry();
    }

    public void fill( KpixDataRecord data ) {
        int[][] nabeArray = geometry.getNeighbors();
        System.out.println(nabeArray.length);
        for(int j = 0; j<nabeArray.length; j++){
            System.out.println("my channel index "+j);
            for(int k : nabeArray[j]){
                System.out.println(j + " is nabes with " + k);
            }
        }
    }

    public void eventReset() {
    }

    public void reset() {
    }

    public void finished() {
        System.out.println("finished Geom Test");
    }

}
