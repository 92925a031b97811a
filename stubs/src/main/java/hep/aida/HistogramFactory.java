// Stand-in for the AIDA histogram factory: creates in-memory plots into its tree.
package hep.aida;

class HistogramFactory implements IHistogramFactory {

    private final Tree tree;

    HistogramFactory(Tree tree) {
        this.tree = tree;
    }

    public ICloud1D createCloud1D(String name) {
        return createCloud1D(name, Tree.baseName(name));
    }

    public ICloud1D createCloud1D(String path, String title) {
        return tree.add(path, new Plots.Cloud1D(title));
    }

    public ICloud2D createCloud2D(String name) {
        return tree.add(name, new Plots.Cloud2D(Tree.baseName(name)));
    }

    public IHistogram1D createHistogram1D(String name, int bins, double lower, double upper) {
        return tree.add(name, new Plots.Histogram1D(Tree.baseName(name), new Plots.Axis(bins, lower, upper)));
    }

    public IHistogram2D createHistogram2D(String name, int xBins, double xLower, double xUpper,
            int yBins, double yLower, double yUpper) {
        return tree.add(name, new Plots.Histogram2D(Tree.baseName(name),
                new Plots.Axis(xBins, xLower, xUpper), new Plots.Axis(yBins, yLower, yUpper)));
    }
}
