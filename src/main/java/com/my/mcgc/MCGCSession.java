package com.my.mcgc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session of one player with one game server. MCGC.init makes it the current one. Requests
 * are sent one after another on a single background thread, and their callbacks run there too.
 */
public class MCGCSession {
    // ошибка клиента: сервер недоступен
    static final int ERROR_NO_CONNECTION = 57345;
    // ошибка клиента: ответ сервера не JSON-объект
    static final int ERROR_BAD_RESPONSE = 57346;

    static volatile MCGCSession sCurrentSession;

    // фоновый поток для всех запросов
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "mcgc-requests");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String mServerUrl;
    private final long mPlayerId;

    MCGCSession(String serverUrl, long playerId) {
        mServerUrl = serverUrl;
        mPlayerId = playerId;
    }

    // текущая сессия, открытая последним вызовом MCGC.init
    public static MCGCSession currentSession() {
        return sCurrentSession;
    }

    // id игрока этой сессии
    public long getCurrentPlayerId() {
        return mPlayerId;
    }

    // отправляет запрос в фоновом потоке и передаёт ответ его коллбэку
    void performRequest(final MCGCRequest request) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MCGCResponse response = null;
                MCGCException error = null;
                try {
                    response = new MCGCResponse(new JSONObject(send(request)));
                } catch (IOException e) {
                    error = new MCGCException(ERROR_NO_CONNECTION);
                } catch (JSONException e) {
                    error = new MCGCException(ERROR_BAD_RESPONSE);
                }
                if (request.mCallback != null)
                    request.mCallback.onResponse(response, error);
            }
        });
    }

    // выполняет HTTP-запрос: GET, или POST с формой, если есть параметры тела
    private String send(MCGCRequest request) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>(request.mParams);
        params.put("user_id", String.valueOf(mPlayerId));
        URL url = new URL(mServerUrl + "/" + request.mType + "?" + encode(params));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (!request.mPostParams.isEmpty()) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(encode(request.mPostParams).getBytes("UTF-8"));
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null)
                return "";
            try (InputStream body = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = body.read(buffer)) != -1; )
                    bytes.write(buffer, 0, count);
                return bytes.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (result.length() > 0)
                result.append('&');
            result.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
