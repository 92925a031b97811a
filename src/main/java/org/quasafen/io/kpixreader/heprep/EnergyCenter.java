package org.quasafen.io.kpixreader.heprep;

/**
 * The energy-weighted center of the hits added since the last reset.
 */
public class EnergyCenter {

    private double e, ex, ey, ez;

    /**
     * A hit {e, x, y, z}.
     */
    public void addHit(double[] hit) {
        e += hit[0];
        ex += hit[0] * hit[1];
        ey += hit[0] * hit[2];
        ez += hit[0] * hit[3];
    }

    /**
     * {sum of e, sum(e*x)/sum(e), sum(e*y)/sum(e), sum(e*z)/sum(e)}.
     */
    public double[] getEnergyCenter() {
        return new double[] { e, ex / e, ey / e, ez / e };
    }

    public void reset() {
        e = ex = ey = ez = 0;
    }
}
