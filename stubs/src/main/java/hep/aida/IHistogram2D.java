// Stand-in for the AIDA 2D histogram interface: in-memory, only what this project calls.
package hep.aida;

public interface IHistogram2D extends IBaseHistogram {

    void fill(double x, double y);
}
