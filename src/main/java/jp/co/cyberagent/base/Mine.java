package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import java.util.Map;

import jp.co.cyberagent.base.api.ApiAsync;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Sends action logs (the game's) and system logs (the SDK's own) to the Mine log server, under
 * the notification id that the plugin was made with.
 */
public class Mine extends Plugin {

    static final String TYPE_ACTION = "action";
    static final String TYPE_SYS = "sys";

    private final String mNotificationId;

    private Mine(String notificationId) {
        mNotificationId = notificationId;
    }

    @NonNull
    public static Mine create(String notificationId) {
        return new Mine(notificationId);
    }

    @NonNull
    public static Mine to() {
        return getPlugin(Mine.class);
    }

    public ActionLogBuilder addActionLog() {
        return new ActionLogBuilder(this, TYPE_ACTION);
    }

    public ActionLogBuilder addSysLog() {
        return new ActionLogBuilder(this, TYPE_SYS);
    }

    Call<Void> send(Map<String, Object> log) {
        return ApiAsync.create(MineApi.class, Base.to().getServerUrl()).log(mNotificationId, log);
    }

    /**
     * The log server's call.
     */
    interface MineApi {
        @POST("mine/{notificationId}/logs")
        Call<Void> log(@Path("notificationId") String notificationId, @Body Map<String, Object> log);
    }
}
