package com.my.mcgc;

import android.content.Context;

// точка входа библиотеки: запоминает контекст приложения и открывает сессию игрока
public class MCGC {
    private static Context sAppContext;

    private MCGC() {}

    /**
     * Call once the app starts, before any other call. A second call opens a new session, which
     * switches the current player.
     */
    public static void init(Context context, String serverUrl, long playerId) {
        sAppContext = context.getApplicationContext();
        MCGCSession.sCurrentSession = new MCGCSession(serverUrl, playerId);
    }

    // контекст приложения, его главный поток получает результаты
    static Context appContext() {
        return sAppContext;
    }
}
