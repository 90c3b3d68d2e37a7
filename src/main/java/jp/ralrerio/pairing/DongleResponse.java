package jp.ralrerio.pairing;

import java.io.Serializable;

/**
 * A portal answer: whether it succeeded, and the cause it gave.
 */
public class DongleResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean result;
    private String cause;

    public DongleResponse(boolean isResult, String cause) {
        this.result = isResult;
        this.cause = cause;
    }

    public boolean isResult() {
        return result;
    }
}
