package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiException;

/**
 * An error answered by the Parrot server, with the detail that it gave.
 */
public class ParrotException extends ApiException {

    private final String mDetail;

    public ParrotException(int status, String code, String domainId, String detail) {
        super(status, code, domainId);
        mDetail = detail;
    }

    public String getDetail() {
        return mDetail;
    }
}
