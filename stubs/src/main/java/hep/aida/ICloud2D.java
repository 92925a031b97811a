// Stand-in for the AIDA 2D cloud interface: in-memory, only what this project calls.
package hep.aida;

public interface ICloud2D extends IBaseHistogram {

    void fill(double x, double y);

    double valueX(int i);

    double valueY(int i);
}
