package org.quasafen.io.kpixreader;

/**
 * One record of a run file. The type is bits 28-31 of the record's header word.
 */
public abstract class KpixRecord {

    public enum KpixRecordType {
        DATA, CONFIG, STATUS, RUNSTART, RUNSTOP, RUNTIME;

        /**
         * The type for a header code, which is the type's ordinal.
         */
        public static KpixRecordType valueOf(int code) {
            return values()[code];
        }
    }

    private final KpixRecordType type;
    private final KpixConfig config;

    protected KpixRecord(KpixRecordType type, KpixConfig config) {
        this.type = type;
        this.config = config;
    }

    public KpixRecordType getRecordType() {
        return type;
    }

    /**
     * The configuration of the reader, with every CONFIG record read so far merged into it.
     */
    public KpixConfig getConfig() {
        return config;
    }
}
