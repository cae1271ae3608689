package com.my.mcgc;

/**
 * An error with a numeric code. Codes from the game server are small numbers; the library's own
 * codes are 57345 (no connection), 57346 (an answer that is not JSON) and 57349 (a request that
 * can't be turned into a match).
 */
public class MCGCException extends Exception {
    // код ошибки
    private final int mCode;

    public MCGCException(int code) {
        super("MCGC error " + code);
        mCode = code;
    }

    // код ошибки
    public int code() {
        return mCode;
    }
}
