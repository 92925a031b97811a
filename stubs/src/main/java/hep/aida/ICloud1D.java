// Stand-in for the AIDA 1D cloud interface: in-memory, only what this project calls.
package hep.aida;

public interface ICloud1D extends IBaseHistogram {

    void fill(double x);

    /** Mean of the values filled; NaN when empty. */
    double mean();

    /** The i-th value filled. */
    double value(int i);
}
