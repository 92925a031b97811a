package org.quasafen.io.kpixreader;

/**
 * A CONFIG, STATUS, RUNSTART, RUNSTOP or RUNTIME record, which carries XML text.
 */
public class KpixXMLRecord extends KpixRecord {

    private final String rawXML;

    public KpixXMLRecord(KpixRecordType type, KpixConfig config, String rawXML) {
        super(type, config);
        this.rawXML = rawXML;
    }

    public String getRawXML() {
        return rawXML;
    }
}
