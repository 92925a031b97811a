// Stand-in for the AIDA 1D histogram interface: in-memory, only what this project calls.
package hep.aida;

public interface IHistogram1D extends IBaseHistogram {

    void fill(double x);

    void fill(double x, double weight);

    /** Sum of weights that fell in range. */
    double sumBinHeights();

    /** Fills counted in bin i (0 .. bins-1). */
    int binEntries(int i);

    /** Sum of weights in bin i (0 .. bins-1). */
    double binHeight(int i);

    /** Weighted mean of the in-range fills; NaN when there are none. */
    double mean();
}
