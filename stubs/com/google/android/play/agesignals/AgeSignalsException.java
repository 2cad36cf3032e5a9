/* Stand-in for Play's age signals error, with its error code. */
package com.google.android.play.agesignals;

public class AgeSignalsException extends Exception {
    private final int code;
    public AgeSignalsException(int code) { super("age signals error " + code); this.code = code; }
    public int getErrorCode() { return code; }
}
