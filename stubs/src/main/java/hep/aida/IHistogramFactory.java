// Stand-in for the AIDA histogram factory interface: in-memory, only what this project calls.
package hep.aida;

public interface IHistogramFactory {

    ICloud1D createCloud1D(String name);

    ICloud1D createCloud1D(String path, String title);

    ICloud2D createCloud2D(String name);

    IHistogram1D createHistogram1D(String name, int bins, double lower, double upper);

    IHistogram2D createHistogram2D(String name, int xBins, double xLower, double xUpper,
            int yBins, double yLower, double yUpper);
}
