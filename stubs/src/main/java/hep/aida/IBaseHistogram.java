// Stand-in for the AIDA base histogram interface: in-memory, only what this project calls.
package hep.aida;

public interface IBaseHistogram {

    String title();

    void setTitle(String title);

    int entries();

    void reset();
}
