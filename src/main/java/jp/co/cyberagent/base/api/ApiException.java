package jp.co.cyberagent.base.api;

import jp.co.cyberagent.base.async.AsyncException;

/**
 * An error answered by a server, or made locally in the same form: an HTTP status, an error code
 * such as "api.expired", and the domain that answered ("localhost" for local errors).
 */
public class ApiException extends AsyncException {

    private final int mStatus;
    private final String mCode;
    private final String mDomainId;

    public ApiException(int status, String code, String domainId) {
        this(status, code, domainId, code);
    }

    /**
     * With a readable message, for example the cause of an "io.exception".
     */
    public ApiException(int status, String code, String domainId, String message) {
        super(message);
        mStatus = status;
        mCode = code;
        mDomainId = domainId;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getCode() {
        return mCode;
    }

    public String getDomainId() {
        return mDomainId;
    }

    /**
     * True for a 4xx status: the request itself was refused.
     */
    public boolean isClientError() {
        return mStatus >= 400 && mStatus < 500;
    }
}
