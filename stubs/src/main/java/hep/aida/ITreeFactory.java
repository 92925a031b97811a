// Stand-in for the AIDA tree factory: in-memory, only what this project calls.
package hep.aida;

public interface ITreeFactory {

    default ITree create() {
        return Tree.make();
    }
}
