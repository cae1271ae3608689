package com.my.mcgc;

// статус матча: чья сейчас очередь ходить
public enum MCGCMatchStatus {
    UNKNOWN,

    FIRST_PLAYER_TURN,
    SECOND_PLAYER_TURN;

    // коды сервера: 1 ход первой стороны, 2 ход второй, остальные UNKNOWN
    static MCGCMatchStatus fromInt(int value) {
        switch (value) {
            case 1:
                return FIRST_PLAYER_TURN;
            case 2:
                return SECOND_PLAYER_TURN;
            default:
                return UNKNOWN;
        }
    }
}
