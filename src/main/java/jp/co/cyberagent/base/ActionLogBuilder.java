/*
 * Gathers the fields of one log in a map whose entries keep their order, starting with "type".
 * build() copies those fields, appends the collected page ids and a formatted timestamp, and wraps
 * them in a Log. The Log's request() hands the fields to the Mine the builder was created with.
 * The builder is not changed by build, so it can be built again, and each build gets a new
 * timestamp.
 */
package jp.co.cyberagent.base;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.util.DateUtil;

/**
 * Collects one Mine log; build() stamps it with the time (DateUtil) and request() sends it.
 */
public class ActionLogBuilder {

    private final Mine mMine;
    /**
     * Setting the same field twice replaces the earlier value, and the key keeps its original
     * position.
     */
    private final Map<String, Object> mLog = new LinkedHashMap<>();
    /**
     * Page ids are kept apart from the other fields and added under "pageIds" only by build.
     */
    private final List<String> mPageIds = new ArrayList<>();

    ActionLogBuilder(Mine mine, String type) {
        mMine = mine;
        mLog.put("type", type);
    }

    public ActionLogBuilder actionType(String actionType) {
        mLog.put("actionType", actionType);
        return this;
    }

    public ActionLogBuilder version(String version) {
        mLog.put("version", version);
        return this;
    }

    public ActionLogBuilder serviceUserId(String serviceUserId) {
        mLog.put("serviceUserId", serviceUserId);
        return this;
    }

    public ActionLogBuilder contents(Map<String, ?> contents) {
        mLog.put("contents", contents);
        return this;
    }

    public ActionLogBuilder activeUser(boolean activeUser) {
        mLog.put("activeUser", activeUser);
        return this;
    }

    public ActionLogBuilder pageCategories(List<String> pageCategories) {
        mLog.put("pageCategories", pageCategories);
        return this;
    }

    /**
     * Adds one page id; each call adds another.
     */
    public ActionLogBuilder pageId(String pageId) {
        // Duplicates are kept; pageId("a") called twice gives ["a", "a"].
        mPageIds.add(pageId);
        return this;
    }

    public ActionLogBuilder applicationId(String applicationId) {
        mLog.put("applicationId", applicationId);
        return this;
    }

    public ActionLogBuilder userToken(String userToken) {
        mLog.put("userToken", userToken);
        return this;
    }

    public Log build() {
        // A copy, so later builder calls do not change a Log already built.
        Map<String, Object> log = new LinkedHashMap<>(mLog);
        // Always present, even as an empty list, and it comes after all the setter fields.
        log.put("pageIds", new ArrayList<>(mPageIds));
        // Stamped at build time, not when request() sends the log.
        log.put("timestamp", DateUtil.format(new Date()));
        return new Log(log);
    }

    /**
     * A built log, ready to send.
     */
    public class Log {
        /**
         * An inner class, so each Log reaches the Mine through the builder that built it.
         */
        private final Map<String, Object> mFields;

        Log(Map<String, Object> fields) {
            mFields = fields;
        }

        /**
         * Sends the log; resolves true once the server kept it.
         */
        public Async<Boolean, ApiException> request() {
            // The filter turns the send's Void result into true; it never produces false.
            return ApiAsync.when(mMine.send(mFields)).then(new Filter<Void, Boolean>() {
                @Override
                public Boolean filter(Void input) {
                    return true;
                }
            });
        }
    }
}
