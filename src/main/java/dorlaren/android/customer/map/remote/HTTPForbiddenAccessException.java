package dorlaren.android.customer.map.remote;

import java.io.IOException;

/**
 * Thrown when the schedule server refuses access (HTTP 403).
 */
public class HTTPForbiddenAccessException extends IOException {

    private static final long serialVersionUID = 1L;

    public HTTPForbiddenAccessException(String message) {
        super(message);
    }
}
