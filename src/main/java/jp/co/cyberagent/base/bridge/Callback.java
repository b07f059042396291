package jp.co.cyberagent.base.bridge;

/**
 * The game's answer channel: each asynchronous Bridge call answers once with the id it was given,
 * a result JSON, and an error JSON that is null on success.
 */
public interface Callback {
    void onResult(int id, String resultJson, String errorJson);
}
