package com.my.mcgc;

// параметры поиска запросов на игру, каждый отправляется только если задан
public class MCGCSearchParams {
    // ключ поиска, null пока не задан
    private String mKey;
    // дополнительный параметр
    private long mParam;
    private boolean mParamIsSet;

    public MCGCSearchParams() {}

    // ключ поиска соперников
    public void setSearchKey(String value) {
        mKey = value;
    }

    // дополнительный параметр для поиска
    public void setSearchParam(long value) {
        mParam = value;
        mParamIsSet = true;
    }

    // вкладывает заданные параметры в запрос
    void putIntoRequest(MCGCRequest request) {
        if (mKey != null)
            request.putParam("key", mKey);
        if (mParamIsSet)
            request.putParam("param", String.valueOf(mParam));
    }
}
