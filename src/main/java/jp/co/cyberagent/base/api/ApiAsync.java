package jp.co.cyberagent.base.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.base.ParrotException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.util.BLog;
import jp.co.cyberagent.base.util.JsonUtil;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Turns server calls into Asyncs. A call runs on the HTTP client's threads; an answer outside 2xx
 * rejects with a ParrotException carrying the server's status, code and detail, a failed
 * connection with status 0 and code "io.exception".
 */
public final class ApiAsync {

    private static final String TAG = ApiAsync.class.getSimpleName();

    private static final Map<String, Retrofit> RETROFITS = new HashMap<>();

    private ApiAsync() {
    }

    /**
     * The service of the given Retrofit interface at baseUrl; one client per address.
     */
    public static synchronized <T> T create(Class<T> service, String baseUrl) {
        Retrofit retrofit = RETROFITS.get(baseUrl);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(JacksonConverterFactory.create(JsonUtil.getMapper()))
                    .build();
            RETROFITS.put(baseUrl, retrofit);
        }
        return retrofit.create(service);
    }

    public static <T> Async<T, ApiException> when(Call<T> call) {
        final Async<T, ApiException> async = new Async<>();
        final String domain = call.request().url().host();
        call.enqueue(new retrofit2.Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    async.onResult(response.body(), null);
                    return;
                }
                ServerError error = new ServerError();
                try (ResponseBody body = response.errorBody()) {
                    error = JsonUtil.toObject(body.string(), ServerError.class);
                } catch (IOException | RuntimeException e) {
                    BLog.w(TAG, "unreadable error body: %s", e);
                }
                async.onResult(null, new ParrotException(response.code(), error.code, domain, error.detail));
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                async.onResult(null, new ApiException(0, "io.exception", domain, String.valueOf(t.getMessage())));
            }
        });
        return async;
    }

    /**
     * The error body of the servers: {"code": ..., "detail": ...}.
     */
    private static class ServerError {
        String code = "unknown";
        String detail;
    }
}
