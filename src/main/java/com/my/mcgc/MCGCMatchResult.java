/*
 * Converts match outcomes to and from the integer codes the server uses. fromInt decodes the
 * "finish_status" field that MCGCMatch reads, and toInt encodes the result that finish sends.
 * Codes 1 to 7 follow declaration order.
 */
package com.my.mcgc;

// результат партии, отображает информацию об исходе матча
public enum MCGCMatchResult {
    UNKNOWN,

    TIE,
    FIRST_PLAYER_WIN,
    SECOND_PLAYER_WIN,
    FIRST_PLAYER_SURRENDER,
    SECOND_PLAYER_SURRENDER,
    FIRST_PLAYER_TIMEOUT_LOSE,
    SECOND_PLAYER_TIMEOUT_LOSE;

    /**
     * Any other code, including 0 or negatives, becomes UNKNOWN, so decoding never throws; for
     * example, 9 yields UNKNOWN.
     */
    static MCGCMatchResult fromInt(int value) {
        switch (value) {
            case 1:
                return TIE;
            case 2:
                return FIRST_PLAYER_WIN;
            case 3:
                return SECOND_PLAYER_WIN;
            case 4:
                return FIRST_PLAYER_SURRENDER;
            case 5:
                return SECOND_PLAYER_SURRENDER;
            case 6:
                return FIRST_PLAYER_TIMEOUT_LOSE;
            case 7:
                return SECOND_PLAYER_TIMEOUT_LOSE;
            case 0:
            default:
                return UNKNOWN;
        }
    }

    /**
     * Inverse of fromInt for every constant, so fromInt(x.toInt()) returns x; UNKNOWN encodes as
     * 0.
     */
    int toInt() {
        switch (this) {
            case TIE:
                return 1;
            case FIRST_PLAYER_WIN:
                return 2;
            case SECOND_PLAYER_WIN:
                return 3;
            case FIRST_PLAYER_SURRENDER:
                return 4;
            case SECOND_PLAYER_SURRENDER:
                return 5;
            case FIRST_PLAYER_TIMEOUT_LOSE:
                return 6;
            case SECOND_PLAYER_TIMEOUT_LOSE:
                return 7;
            case UNKNOWN:
            default:
                return 0;
        }
    }
}
