package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.util.JsonUtil;

/**
 * Base of the SDK's data objects: they print as their JSON in logs.
 */
public abstract class Loggable {
    @Override
    public String toString() {
        return JsonUtil.toJson(this);
    }
}
