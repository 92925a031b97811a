// Stand-in for the AIDA analysis factory: in-memory, only what this project calls.
package hep.aida;

public interface IAnalysisFactory {

    static IAnalysisFactory create() {
        return new IAnalysisFactory() { };
    }

    default ITreeFactory createTreeFactory() {
        return new ITreeFactory() { };
    }

    default IHistogramFactory createHistogramFactory(ITree tree) {
        return new HistogramFactory((Tree) tree);
    }
}
