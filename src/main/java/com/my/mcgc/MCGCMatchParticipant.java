package com.my.mcgc;

// сторона матча: первая или вторая
public enum MCGCMatchParticipant {
    UNKNOWN,

    FIRST,
    SECOND;

    // код стороны для сервера: 1 первая, 2 вторая, 0 неизвестная
    int toInt() {
        switch (this) {
            case FIRST:
                return 1;
            case SECOND:
                return 2;
            case UNKNOWN:
            default:
                return 0;
        }
    }
}
