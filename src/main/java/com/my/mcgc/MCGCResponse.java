package com.my.mcgc;

import org.json.JSONArray;
import org.json.JSONObject;

// ответ сервера: {"data": ...} при успехе или {"error": код} при ошибке
class MCGCResponse {
    private final JSONObject mJsonObject;

    MCGCResponse(JSONObject jsonObject) {
        mJsonObject = jsonObject;
    }

    // есть ли в ответе ошибка
    boolean isError() {
        return mJsonObject.has("error");
    }

    // ошибка сервера с её кодом
    MCGCException getError() {
        return new MCGCException(mJsonObject.optInt("error"));
    }

    // данные ответа как объект, null если это не объект
    JSONObject dataAsObject() {
        return mJsonObject.optJSONObject("data");
    }

    // данные ответа как массив, null если это не массив
    JSONArray dataAsArray() {
        return mJsonObject.optJSONArray("data");
    }
}
