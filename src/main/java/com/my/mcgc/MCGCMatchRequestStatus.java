package com.my.mcgc;

// статус запроса на игру
public enum MCGCMatchRequestStatus {
    NOT_CREATED,

    WAITING,
    STARTED,
    CANCELED,
    DELETED;

    // коды сервера от 1 до 4, любой другой код означает, что запрос не создан
    static MCGCMatchRequestStatus fromInt(int value) {
        switch (value) {
            case 1:
                return WAITING;
            case 2:
                return STARTED;
            case 3:
                return CANCELED;
            case 4:
                return DELETED;
            default:
                return NOT_CREATED;
        }
    }
}
