package com.my.mcgc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A game request. One player creates it and another answers. Once both have confirmed, the server
 * reports a round id, which MCGCMatch.createFromRequest turns into a match.
 */
public class MCGCMatchRequest {
    public interface ListCallback {
        void onResult(List<MCGCMatchRequest> requests, MCGCException ex);
    }

    public interface RequestCallback {
        void onResult(MCGCMatchRequest request, MCGCException ex);
    }

    // статус запроса
    private MCGCMatchRequestStatus mStatus;
    // id запроса
    private long mId;
    // ключ поиска
    private String mKey;
    // дополнительный параметр
    private long mParam;
    // время, сколько запрос ждёт соперника
    private int mTimeout;
    // время создания
    private long mCreateTime;
    // время отмены
    private long mEndTime;
    // время изменения
    private long mChangeTime;
    // id игрока, создавшего запрос
    private long mCreatorId;
    // id игрока, ответившего на запрос
    private long mOpponentId;
    // подтверждающие наличие игроков
    private boolean mCreatorConfirmed;
    private boolean mOpponentConfirmed;
    // id матча, после подтверждения обоих игроков
    private long mMatchId;

    /**
     * Defaults are status NOT_CREATED, id 0 and no players (-1). param and timeout start unset and
     * are sent to the server only after their setters are called.
     */
    public MCGCMatchRequest() {
        // по умолчанию пустые значения
        mKey = "";
        mId = 0;
        // запрос не создан
        mStatus = MCGCMatchRequestStatus.NOT_CREATED;
        // игроков нет
        mCreatorId = -1;
        mOpponentId = -1;
        // параметров отбора соперников не задано
        mParamIsSet = false;
        mTimeoutIsSet = false;
    }

    /**
     * Merges rather than overwrites: each absent key keeps its current value, so a partial
     * response updates only the fields it carries. A null object leaves everything unchanged.
     */
    private void fillParamsFromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null)
            return;
        mId = jsonObject.optLong("req_id", mId);
        mCreatorId = jsonObject.optLong("user_id", mCreatorId);
        // A value of 0 from the server means no player and is stored as -1, matching the
        // constructor default.
        if (mCreatorId == 0)
            mCreatorId = -1;
        mKey = jsonObject.optString("key", mKey);
        mParam = jsonObject.optLong("param", mParam);
        // Confirmations change only when the key is present. Only the value 1 counts as confirmed.
        if (jsonObject.has("confirm1"))
            mCreatorConfirmed = jsonObject.optInt("confirm1", 0) == 1;
        if (jsonObject.has("confirm2"))
            mOpponentConfirmed = jsonObject.optInt("confirm2", 0) == 1;
        mOpponentId = jsonObject.optLong("opponent_id", mOpponentId);
        if (mOpponentId == 0)
            mOpponentId = -1;
        if (jsonObject.has("req_status"))
            mStatus = MCGCMatchRequestStatus.fromInt(jsonObject.optInt("req_status", -1));
        mMatchId = jsonObject.optLong("round_id", mMatchId);
        mCreateTime = jsonObject.optLong("req_start_time", mCreateTime);
        mEndTime = jsonObject.optLong("req_end_time", mEndTime);
        mChangeTime = jsonObject.optLong("req_edit_time", mChangeTime);
    }

    private static MCGCMatchRequest fromJsonObject(JSONObject jsonObject) {
        MCGCMatchRequest result = new MCGCMatchRequest();
        result.fillParamsFromJsonObject(jsonObject);
        return result;
    }

    /**
     * A null array gives an empty list. An entry that is not an object still yields a request with
     * constructor defaults.
     */
    private static List<MCGCMatchRequest> getListFromJsonArray(JSONArray jsonArray) {
        if (jsonArray == null)
            return new ArrayList<MCGCMatchRequest>();
        List<MCGCMatchRequest> result = new ArrayList<MCGCMatchRequest>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            MCGCMatchRequest request = fromJsonObject(jsonObject);
            result.add(request);
        }
        return result;
    }

    // загружает список запросов игрока
    public static void load(final ListCallback userCallback) {
        // создаём обёртку для коллбэка
        final ListCallback callback = new ListCallback() {
            @Override
            public void onResult(final List<MCGCMatchRequest> requests, final MCGCException ex) {
                Handler handler = new Handler(MCGC.appContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        userCallback.onResult(requests, ex);
                    }
                });
            }
        };

        // создаём запрос
        MCGCRequest request = new MCGCRequest("game_request_list");
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException ex) {
                if (response != null) {
                    // запрос выполнен
                    if (response.isError()) {
                        // есть ошибка
                        callback.onResult(null, response.getError());
                    } else {
                        // ошибок нет, значит всё отлично
                        JSONArray jsonArray = response.dataAsArray();
                        // Both list and search results go through getListFromJsonArray, so a
                        // successful response always delivers a non-null list.
                        List<MCGCMatchRequest> result = getListFromJsonArray(jsonArray);
                        // всё сделано, возвращаем UI-потоку полученные данные
                        callback.onResult(result, null);
                    }
                } else {
                    // запрос не удался по каким-то критическим причинам
                    callback.onResult(null, ex);
                }
            }
        });
        // отправляем запрос
        MCGCSession.currentSession().performRequest(request);
    }

    // вспомогательный метод выполнения запроса по его типу и коллбэку
    private void performRequest(String requestType, final RequestCallback userCallback) {
        // создаём обёртку для коллбэка
        final RequestCallback callback = new RequestCallback() {
            @Override
            public void onResult(final MCGCMatchRequest request, final MCGCException ex) {
                Handler handler = new Handler(MCGC.appContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        userCallback.onResult(request, ex);
                    }
                });
            }
        };

        // создаём запрос
        MCGCRequest request = new MCGCRequest(requestType);
        // Status calls identify the request only by req_id. mId stays 0 until a server response
        // has set it.
        request.putParam("req_id", String.valueOf(mId));
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException ex) {
                if (response != null) {
                    // запрос выполнен
                    if (response.isError()) {
                        // есть ошибка
                        callback.onResult(null, response.getError());
                    } else {
                        // ошибок нет, значит всё отлично
                        JSONObject jsonObject = response.dataAsObject();
                        // On success this same instance is merged in place and passed back. On
                        // error it is left unchanged and null is passed.
                        fillParamsFromJsonObject(jsonObject);
                        // всё сделано, возвращаем UI-потоку полученные данные
                        callback.onResult(MCGCMatchRequest.this, null);
                    }
                } else {
                    // запрос не удался по каким-то критическим причинам
                    callback.onResult(null, ex);
                }
            }
        });
        // отправляем запрос
        MCGCSession.currentSession().performRequest(request);
    }

    // поиск запросов игры друг другу по определённым параметрам или без них
    public static void search(MCGCSearchParams searchParams, final ListCallback userCallback) {
        // создаём обёртку для коллбэка
        final ListCallback callback = new ListCallback() {
            @Override
            public void onResult(final List<MCGCMatchRequest> requests, final MCGCException ex) {
                Handler handler = new Handler(MCGC.appContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        userCallback.onResult(requests, ex);
                    }
                });
            }
        };

        // создаём запрос
        MCGCRequest request = new MCGCRequest("game_request_search");
        // вкладываем параметры поиска
        if (searchParams != null)
            searchParams.putIntoRequest(request);
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException ex) {
                if (response != null) {
                    // запрос выполнен
                    if (response.isError()) {
                        // есть ошибка
                        callback.onResult(null, response.getError());
                    } else {
                        // ошибок нет, значит всё отлично
                        JSONArray jsonArray = response.dataAsArray();
                        List<MCGCMatchRequest> result = getListFromJsonArray(jsonArray);
                        // всё сделано, возвращаем UI-потоку полученные данные
                        callback.onResult(result, null);
                    }
                } else {
                    // запрос не удался по каким-то критическим причинам
                    callback.onResult(null, ex);
                }
            }
        });
        // отправляем запрос
        MCGCSession.currentSession().performRequest(request);
    }

    // время крайнего изменения запроса
    public long changeTime() {
        return mChangeTime;
    }

    // вызов используется для подтверждения участия в игре
    public void confirm(final RequestCallback callback) {
        performRequest("game_request_confirm", callback);
    }

    // создаёт запрос на игру
    public void create(final RequestCallback userCallback) {
        // создаём обёртку для коллбэка
        final RequestCallback callback = new RequestCallback() {
            @Override
            public void onResult(final MCGCMatchRequest request, final MCGCException ex) {
                Handler handler = new Handler(MCGC.appContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        userCallback.onResult(request, ex);
                    }
                });
            }
        };

        // создаём запрос
        MCGCRequest request = new MCGCRequest("game_request_create");
        // mKey starts as "", so a key is sent even when it was never set. Only param and timeout
        // depend on their flags.
        if (mKey != null)
            request.putParam("key", mKey);
        if (mParamIsSet)
            request.putParam("param", String.valueOf(mParam));
        if (mTimeoutIsSet)
            request.putParam("timeout", String.valueOf(mTimeout));
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException ex) {
                if (response != null) {
                    // запрос выполнен
                    if (response.isError()) {
                        // есть ошибка
                        callback.onResult(null, response.getError());
                    } else {
                        // ошибок нет, значит всё отлично
                        JSONObject jsonObject = response.dataAsObject();
                        fillParamsFromJsonObject(jsonObject);
                        // Set after the merge, so the creator is always the current player,
                        // whatever user_id the response carried.
                        mCreatorId = MCGCSession.currentSession().getCurrentPlayerId();
                        // всё сделано, возвращаем UI-потоку полученные данные
                        callback.onResult(MCGCMatchRequest.this, null);
                    }
                } else {
                    // запрос не удался по каким-то критическим причинам
                    callback.onResult(null, ex);
                }
            }
        });
        // отправляем запрос
        MCGCSession.currentSession().performRequest(request);
    }

    // время создания запроса
    public long createTime() {
        return mCreateTime;
    }

    // получает id игрока, создавшего запрос
    public long creatorId() {
        return mCreatorId;
    }

    // отклоняет запрос на игру
    public void decline(final RequestCallback callback) {
        // Declining sends game_request_cancel.
        performRequest("game_request_cancel", callback);
    }

    // удаляет запрос игры
    public void delete(final RequestCallback userCallback) {
        // создаём обёртку для коллбэка
        final RequestCallback callback = new RequestCallback() {
            @Override
            public void onResult(final MCGCMatchRequest request, final MCGCException ex) {
                Handler handler = new Handler(MCGC.appContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        userCallback.onResult(request, ex);
                    }
                });
            }
        };

        // создаём запрос
        MCGCRequest request = new MCGCRequest("game_request_delete");
        // On success the status is set to DELETED locally. The response body is not read.
        request.putParam("req_id", String.valueOf(mId));
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException ex) {
                if (response != null) {
                    // запрос выполнен
                    if (response.isError()) {
                        // есть ошибка
                        callback.onResult(null, response.getError());
                    } else {
                        // ошибок нет, значит всё отлично
                        mStatus = MCGCMatchRequestStatus.DELETED;
                        // всё сделано, возвращаем UI-потоку полученные данные
                        callback.onResult(MCGCMatchRequest.this, null);
                    }
                } else {
                    // запрос не удался по каким-то критическим причинам
                    callback.onResult(null, ex);
                }
            }
        });
        // отправляем запрос
        MCGCSession.currentSession().performRequest(request);
    }

    // время отмены или завершения запроса
    public long endTime() {
        return mEndTime;
    }

    // подтверждал ли участие игрок, создавший запрос
    public boolean isCreatorConfirmed() {
        return mCreatorConfirmed;
    }

    // подтверждал ли участие игрок, ответивший на запрос
    public boolean isOpponentConfirmed() {
        return mOpponentConfirmed;
    }

    // получает id игры, соответствующей этому запросу
    long matchId() {
        // Package-private. Returns 0 until a response carries round_id, and
        // MCGCMatch.createFromRequest rejects 0.
        return mMatchId;
    }

    // получает id игрока, ответившего на запрос
    public long opponentId() {
        return mOpponentId;
    }

    // id запроса на игру
    public long requestId() {
        return mId;
    }

    // ключ поиска соперников
    public String searchKey() {
        return mKey;
    }

    // дополнительный параметр для поиска
    public long searchParam() {
        return mParam;
    }

    // устанавливает запросу ключ, по которому будут искаться соперники
    public void setSearchKey(String value) {
        // The 255-character limit is checked locally. A null value throws NullPointerException
        // here and is never stored.
        if (value.length() > 255)
            throw new IllegalArgumentException("Search key's length must be 255 or less characters");
        mKey = value;
    }

    // устанавливает запросу дополнительный параметр, по которому ищется соперник
    public void setSearchParam(long value) {
        mParam = value;
        // The flag makes create send param even when the value is 0.
        mParamIsSet = true;
    }

    // устанавливает запросу время, сколько он будет ждать соперника
    public void setTimeout(int value) {
        mTimeout = value;
        // As with param, the flag makes create send timeout even when the value is 0.
        mTimeoutIsSet = true;
    }

    // получает статус запроса
    public MCGCMatchRequestStatus status() {
        return mStatus;
    }

    // время, сколько запрос ждёт ответа на него
    public int timeout() {
        return mTimeout;
    }

    // загружает с сервера новые данные о состоянии запроса
    public void update(final RequestCallback callback) {
        // Merges fresh server data into this instance via game_request_status.
        performRequest("game_request_status", callback);
    }

    // служебные поля
    private boolean mParamIsSet;
    private boolean mTimeoutIsSet;
}
