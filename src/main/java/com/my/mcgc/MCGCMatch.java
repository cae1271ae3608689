package com.my.mcgc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Snapshot of one match on the server. Every network call below updates this object in place, and
 * all results reach the caller on the main thread through a Handler.
 */
public class MCGCMatch {
    public interface MatchListCallback {
        void onLoaded(List<MCGCMatch> matches, MCGCException ex);
    }

    public interface MatchCallback {
        void onResult(MCGCMatch match, MCGCException ex);
    }

    public interface MatchTurnListCallback {
        void onLoaded(List<MCGCMatchTurn> turns, MCGCException ex);
    }

    // id матча
    private long mMatchId;
    // id игроков-участников матча и первой в матче стороны
    static final int MAX_PARTICIPANT_COUNT = 2;
    /**
     * Each array has one extra slot, at index MAX_PARTICIPANT_COUNT, for UNKNOWN. With a count of
     * 2, index 0 is FIRST, 1 is SECOND and 2 is UNKNOWN. The server never fills slot 2, so it
     * keeps -1, "" and false.
     */
    private final long[] mParticipantPlayerIds = new long[MAX_PARTICIPANT_COUNT + 1];
    private final String[] mParticipantStartData = new String[MAX_PARTICIPANT_COUNT + 1];
    private int mFirstTurnPlayer;
    private final boolean[] mParticipantReady = new boolean[MAX_PARTICIPANT_COUNT + 1];
    // статус матча
    private MCGCMatchStatus mStatus;
    // результат завершения матча
    private MCGCMatchResult mResult;
    // время создания матча
    private long mStartTime;
    // время изменения
    private long mChangeTime;
    // последний ход
    private MCGCMatchTurn mLastTurn;

    /**
     * Only built internally, by createFromRequest or from a list response. A value of -1 marks a
     * seat without a player.
     */
    private MCGCMatch() {
        // заполняем массивы начальными значениями
        for (int i = 0; i <= MAX_PARTICIPANT_COUNT; i++) {
            mParticipantPlayerIds[i] = -1;
            mParticipantStartData[i] = "";
            mParticipantReady[i] = false;
        }
    }

    /**
     * The request must have a non-zero match id and both confirmations, or nothing is sent. On
     * success the caller gets the match only after round_info has filled it. Until then it holds
     * just the id.
     */
    public static void createFromRequest(final MCGCMatchRequest request, final MatchCallback userCallback) {
        // создаём обёртку для коллбэка
        final MatchCallback callback = new MatchCallbackUiHelper(userCallback);
        // проверяем исходные данные
        if (request.matchId() == 0 || !request.isCreatorConfirmed() || !request.isOpponentConfirmed()) {
            // This error is also delivered asynchronously on the main thread. A null userCallback
            // drops it silently.
            callback.onResult(null, new MCGCException(57349));
            return;
        }
        // всё проверено, создаём матч
        MCGCMatch match = new MCGCMatch();
        match.mMatchId = request.matchId();
        // update wraps the already wrapped callback again, so the result is posted to the main
        // thread twice before it reaches userCallback.
        match.update(callback);
    }

    /**
     * A null object leaves every field unchanged. Otherwise missing keys reset fields to their opt
     * defaults, except last_turn, which keeps the previous turn when absent.
     */
    private void fillWithJsonObject(JSONObject jsonObject) {
        if (jsonObject == null)
            return;
        mMatchId = jsonObject.optLong("id");
        // участники
        for (int i = 1; i <= MAX_PARTICIPANT_COUNT; i++) {
            // Server keys are 1-based (player1, player2) and map to slots 0 and 1. A player id of
            // 0 is stored as -1, the same as a missing key.
            mParticipantPlayerIds[i - 1] = jsonObject.optLong("player" + i, -1);
            if (mParticipantPlayerIds[i - 1] == 0)
                mParticipantPlayerIds[i - 1] = -1;
            mParticipantStartData[i - 1] = jsonObject.optString("start_data" + i, "");
            // A side is ready only when the server sends exactly 1. Any other value counts as not
            // ready.
            mParticipantReady[i - 1] = (jsonObject.optInt("player" + i + "_ready", 0) == 1);
        }
        // первая сторона
        mFirstTurnPlayer = jsonObject.optInt("first_turn_player", 0);
        // статус
        mStatus = MCGCMatchStatus.fromInt(jsonObject.optInt("round_status", 0));
        // результат
        mResult = MCGCMatchResult.fromInt(jsonObject.optInt("finish_status", 0));
        // время
        mStartTime = jsonObject.optLong("stime");
        mChangeTime = jsonObject.optLong("atime");
        // последний ход
        JSONObject lastTurnJsonObject = jsonObject.optJSONObject("last_turn");
        if (lastTurnJsonObject != null) {
            mLastTurn = MCGCMatchTurn.fromJsonObject(lastTurnJsonObject);
        }
    }

    // получает индекс массива по ключу участника
    private static int getParticipantIndex(MCGCMatchParticipant participant) {
        // UNKNOWN, and any other value, maps to the spare slot, so the getters return -1, "" or
        // false for it instead of failing on the index.
        switch (participant) {
            case FIRST:
                return 0;
            case SECOND:
                return 1;
            case UNKNOWN:
            default:
                return MAX_PARTICIPANT_COUNT;
        }
    }

    /**
     * The filter goes to the server as the "opened" parameter, using filter.toInt().
     */
    public static void load(final MCGCMatchFilter filter, final MatchListCallback userCallback) {
        // создаём обёртку для коллбэка
        final MatchListCallback callback = new MatchListCallback() {
            @Override
            public void onLoaded(final List<MCGCMatch> matches, final MCGCException ex) {
                // коллбэк запускаем в UI-потоке
                Handler handler = new Handler(MCGC.appContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        userCallback.onLoaded(matches, ex);
                    }
                });
            }
        };

        // создаём запрос
        MCGCRequest request = new MCGCRequest("rounds_list");
        request.putParam("opened", String.valueOf(filter.toInt()));
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException ex) {
                if (response != null) {
                    // запрос выполнен
                    if (response.isError()) {
                        // есть ошибка
                        callback.onLoaded(null, response.getError());
                    } else {
                        // ошибок нет, значит всё отлично
                        JSONArray jsonArray = response.dataAsArray();
                        List<MCGCMatch> result;
                        if (jsonArray != null) {
                            // An entry that is not a JSON object still yields a match. That match
                            // keeps the constructor defaults and a null status.
                            result = new ArrayList<MCGCMatch>(jsonArray.length());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                MCGCMatch match = new MCGCMatch();
                                match.fillWithJsonObject(jsonObject);
                                result.add(match);
                            }
                        } else {
                            // A missing data array gives an empty list, not null, so a successful
                            // load always delivers a list.
                            result = new ArrayList<MCGCMatch>();
                        }
                        // всё сделано, возвращаем UI-потоку полученные данные
                        callback.onLoaded(result, null);
                    }
                } else {
                    // запрос не удался по каким-то критическим причинам
                    callback.onLoaded(null, ex);
                }
            }
        });
        // отправляем запрос
        MCGCSession.currentSession().performRequest(request);
    }

    /**
     * Shared path for all per-match calls. It adds round_id and, on success, refills this same
     * instance and passes it back. On error the instance is left untouched and the match argument
     * is null.
     */
    private void performMatchRequest(MCGCRequest request, final MatchCallbackUiHelper callback) {
        request.putParam("round_id", String.valueOf(mMatchId));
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
                        fillWithJsonObject(jsonObject);
                        callback.onResult(MCGCMatch.this, null);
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

    // время крайнего изменения игры
    public long changeTime() {
        return mChangeTime;
    }

    // сторона, обязанная сделать ход, в данный момент
    public MCGCMatchParticipant currentTurnParticipant() {
        // The result depends on the status only. Any status other than the two turn states gives
        // UNKNOWN.
        switch (mStatus) {
            case FIRST_PLAYER_TURN:
                return MCGCMatchParticipant.FIRST;
            case SECOND_PLAYER_TURN:
                return MCGCMatchParticipant.SECOND;
            default:
                return MCGCMatchParticipant.UNKNOWN;
        }
    }

    // вызов форсирует завершение партии указанным в параметре результатом завершения
    public void finish(MCGCMatchResult result, final MatchCallback callback) {
        // создаём запрос
        MCGCRequest request = new MCGCRequest("round_finish");
        request.putParam("finish_status", String.valueOf(result.toInt()));

        performMatchRequest(request, new MatchCallbackUiHelper(callback));
    }

    // какой стороной игрок сделает первый в матче ход
    public MCGCMatchParticipant firstTurnParticipant() {
        // The server sends 1 or 2. A value of 0, or anything else, means no first side is set.
        switch (mFirstTurnPlayer) {
            case 1:
                return MCGCMatchParticipant.FIRST;
            case 2:
                return MCGCMatchParticipant.SECOND;
            default:
                return MCGCMatchParticipant.UNKNOWN;
        }
    }

    // возвращает сторону, которой играет текущий игрок
    public MCGCMatchParticipant getCurrentPlayerParticipant() {
        // Checks every participant, UNKNOWN included, and returns the first one in declaration
        // order whose slot holds the current player id.
        long currentPlayerId = MCGCSession.currentSession().getCurrentPlayerId();
        for (MCGCMatchParticipant p : MCGCMatchParticipant.values()) {
            if (mParticipantPlayerIds[getParticipantIndex(p)] == currentPlayerId)
                return p;
        }
        return MCGCMatchParticipant.UNKNOWN;
    }

    // начальные данные игры стороны
    public String getParticipantStartData(MCGCMatchParticipant participant) {
        return mParticipantStartData[getParticipantIndex(participant)];
    }

    // id игрока, которым играет определённая сторона
    public long getPlayerId(MCGCMatchParticipant participant) {
        return mParticipantPlayerIds[getParticipantIndex(participant)];
    }

    // готовность стороны к игре
    public boolean isParticipantReady(MCGCMatchParticipant participant) {
        return mParticipantReady[getParticipantIndex(participant)];
    }

    // последний ход игры
    public MCGCMatchTurn lastTurn() {
        return mLastTurn;
    }

    // загружает все ходы игры
    public void loadTurns(final MatchTurnListCallback userCallback) {
        // создаём обёртку для коллбэка
        final MatchTurnListCallback callback = new MatchTurnListCallback() {
            @Override
            public void onLoaded(final List<MCGCMatchTurn> turns, final MCGCException ex) {
                // коллбэк запускаем в UI-потоке
                Handler handler = new Handler(MCGC.appContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        userCallback.onLoaded(turns, ex);
                    }
                });
            }
        };

        // создаём запрос
        MCGCRequest request = new MCGCRequest("round_turn_history");
        request.putParam("round_id", String.valueOf(mMatchId));
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException ex) {
                if (response != null) {
                    // запрос выполнен
                    if (response.isError()) {
                        // есть ошибка
                        callback.onLoaded(null, response.getError());
                    } else {
                        // ошибок нет, значит всё отлично

                        // сразу заполняем параметры игры
                        fillWithJsonObject(response.dataAsObject());

                        // получаем массив ходов
                        JSONArray jsonTurns = response.dataAsObject().optJSONArray("turns");
                        // A missing "turns" array gives an empty list.
                        List<MCGCMatchTurn> result = MCGCMatchTurn.fromJsonArray(jsonTurns);
                        // всё сделано, возвращаем UI-потоку полученные данные
                        callback.onLoaded(result, null);
                    }
                } else {
                    // запрос не удался по каким-то критическим причинам
                    callback.onLoaded(null, ex);
                }
            }
        });
        // отправляем запрос
        MCGCSession.currentSession().performRequest(request);
    }

    // id игры
    public long matchId() {
        return mMatchId;
    }

    // результат игры
    public MCGCMatchResult result() {
        return mResult;
    }

    // отправляет серверу сторону, которой игрок сделает первый ход
    public void sendParticipantOrder(MCGCMatchParticipant participant, final MatchCallback userCallback) {
        MCGCRequest request = new MCGCRequest("round_first_turn");
        request.putParam("first_turn", String.valueOf(participant.toInt()));

        performMatchRequest(request, new MatchCallbackUiHelper(userCallback));
    }

    // отправляет сигнал о готовности начинать игру, при необходимости добавляет начальные данные стороны
    public void sendReady(MCGCMatchTurn turn, final MatchCallback userCallback) {
        MCGCRequest request = new MCGCRequest("round_ready");
        // Without turn data this is a bare ready signal. Otherwise the data goes in the POST body
        // as start_data.
        if (turn != null && turn.data() != null) {
            request.putPostParam("start_data", turn.data());
        }

        performMatchRequest(request, new MatchCallbackUiHelper(userCallback));
    }

    // отправляет серверу ход игрока
    public void sendTurn(MCGCMatchTurn turn, final MatchCallback userCallback) {
        MCGCRequest request = new MCGCRequest("round_turn");
        if (turn != null && turn.data() != null) {
            // A null turn, or null data, still sends round_turn, only without the data parameter.
            request.putPostParam("data", turn.data());
        }

        performMatchRequest(request, new MatchCallbackUiHelper(userCallback));
    }

    // время начала игры
    public long startTime() {
        return mStartTime;
    }

    // возвращает статус игры
    public MCGCMatchStatus status() {
        return mStatus;
    }

    // загружает новые данные об игре с сервера
    public void update(final MatchCallback callback) {
        // подготавливаем запрос
        MCGCRequest request = new MCGCRequest("round_info");
        // теперь выполняем запрос
        performMatchRequest(request, new MatchCallbackUiHelper(callback));
    }

    // класс-обёртка для коллбэка, запускающая его в UI-потоке
    private static class MatchCallbackUiHelper implements MatchCallback {
        private final MatchCallback mCallback;
        private final Handler mMainHandler;

        private MatchCallbackUiHelper(MatchCallback callback) {
            mCallback = callback;
            // The main-thread Handler is created here, so MCGC.appContext() must be available when
            // the wrapper is built.
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        @Override
        public void onResult(final MCGCMatch match, final MCGCException ex) {
            // With a null user callback every result becomes a no-op.
            if (mCallback == null)
                return;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onResult(match, ex);
                }
            });
        }
    }
}
