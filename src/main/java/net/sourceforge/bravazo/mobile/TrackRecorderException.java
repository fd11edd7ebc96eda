/*
 * Carries a TrackRecorder error code and maps it to a user text from Texts, with OK standing for
 * no error.
 */
package net.sourceforge.bravazo.mobile;

public class TrackRecorderException extends BravaZoException {
      
    public static final int OK = 0;
    public static final int CONTAINS_DATA = 1;
    public static final int WORKING = 2;
    public static final int RS_FAULT = 3;
    public static final int BUFFER_FAULT = 4;
    public static final int NO_DATA = 5;
    
    public TrackRecorderException(int code) {
        super(code);
    }

    public String getText() throws GeneralException {
        switch (code) {
            case OK: return Texts.NO_ERROR;
            case CONTAINS_DATA: return Texts.TRE_CONTAINS_DATA;
            case WORKING: return Texts.TRE_WORKING;
            case RS_FAULT: return Texts.TRE_RS_FAULT;
            case BUFFER_FAULT: return Texts.TRE_BUFFER_FAULT;
            case NO_DATA: return Texts.TRE_NO_DATA;
        }
        // A code outside 0 to 5 has no text, so it is reported as a GeneralException with code 2.
        throw new GeneralException(2);
    }
}
