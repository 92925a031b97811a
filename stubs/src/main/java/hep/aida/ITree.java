// Stand-in for the AIDA tree interface: in-memory folders and plots, only what this project calls,
// plus lookup and listing for host programs and tests.
package hep.aida;

import java.util.List;

public interface ITree {

    /** Makes a folder; its parent must exist. An existing folder is left as it is. */
    void mkdir(String path);

    /** Makes the folder current; throws IllegalArgumentException if it does not exist. */
    void cd(String path);

    /** Removes the folder and all it holds; throws IllegalArgumentException if it does not exist. */
    void rmdir(String path);

    /** Returns the plot at the path (absolute, or relative to the current folder), or null. */
    IBaseHistogram find(String path);

    /** Full paths of all plots in the tree, folders depth-first in creation order. */
    List<String> listObjectNames();

    /** Every tree made so far (since the last clearAllTrees). */
    static List<ITree> allTrees() {
        return List.copyOf(Tree.ALL);
    }

    /** Forgets all kept trees. */
    static void clearAllTrees() {
        Tree.ALL.clear();
    }
}
