package com.my.mcgc;

// фильтр списка матчей: все, незавершённые, завершённые
public enum MCGCMatchFilter {
    ALL,

    OPENED,
    FINISHED;

    // значение параметра "opened" для сервера
    int toInt() {
        switch (this) {
            case OPENED:
                return 1;
            case FINISHED:
                return 2;
            case ALL:
            default:
                return 0;
        }
    }
}
