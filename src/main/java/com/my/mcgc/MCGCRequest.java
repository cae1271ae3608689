package com.my.mcgc;

import java.util.LinkedHashMap;
import java.util.Map;

// один вызов метода игрового сервера
class MCGCRequest {
    interface ResponseCallback {
        void onResponse(MCGCResponse response, MCGCException ex);
    }

    // метод сервера
    final String mType;
    // параметры строки запроса
    final Map<String, String> mParams = new LinkedHashMap<String, String>();
    // параметры тела запроса, при их наличии запрос отправляется POST-ом
    final Map<String, String> mPostParams = new LinkedHashMap<String, String>();
    ResponseCallback mCallback;

    MCGCRequest(String type) {
        mType = type;
    }

    void putParam(String name, String value) {
        mParams.put(name, value);
    }

    void putPostParam(String name, String value) {
        mPostParams.put(name, value);
    }

    void setCallback(ResponseCallback callback) {
        mCallback = callback;
    }
}
