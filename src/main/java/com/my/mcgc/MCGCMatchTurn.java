package com.my.mcgc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// ход для игры, например, в шахматах это ход своей фигурой
public class MCGCMatchTurn {
    // id этого хода
    private long mTurnId;
    // id игрока, который сделал этот ход
    private long mPlayerId;
    // время совершения хода
    private long mTime;
    // дополнительные данные хода
    private String mData;

    private MCGCMatchTurn() {}

    // создаёт ход с дополнительными данными
    public static MCGCMatchTurn createWithData(String data) {
        // A local turn for sendTurn or sendReady. Only the data and the current player id are set,
        // while turnId and time stay 0.
        MCGCMatchTurn result = new MCGCMatchTurn();
        result.mData = data;
        result.mPlayerId = MCGCSession.currentSession().getCurrentPlayerId();
        return result;
    }

    /**
     * A null array gives an empty list. An entry that is not an object yields a turn with zero
     * fields and null data.
     */
    static List<MCGCMatchTurn> fromJsonArray(JSONArray jsonArray) {
        if (jsonArray == null)
            return new ArrayList<MCGCMatchTurn>();
        List<MCGCMatchTurn> result = new ArrayList<MCGCMatchTurn>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            MCGCMatchTurn turn = fromJsonObject(jsonObject);
            result.add(turn);
        }
        return result;
    }

    /**
     * A null object gives a turn with all zeros and null data. Otherwise a missing user_id becomes
     * -1 and missing data becomes "".
     */
    static MCGCMatchTurn fromJsonObject(JSONObject jsonObject) {
        MCGCMatchTurn result = new MCGCMatchTurn();
        if (jsonObject != null) {
            result.mTurnId = jsonObject.optLong("id");
            result.mPlayerId = jsonObject.optLong("user_id", -1);
            result.mData = jsonObject.optString("data", "");
            result.mTime = jsonObject.optLong("stime");
        }
        return result;
    }

    // дополнительные данные хода
    public String data() {
        return mData;
    }

    // id игрока, который сделал этот ход
    public long playerId() {
        return mPlayerId;
    }

    // время совершения хода
    public long time() {
        return mTime;
    }

    // id этого хода
    public long turnId() {
        return mTurnId;
    }
}
