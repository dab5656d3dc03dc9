package mp.lib;

import java.io.IOException;

/**
 * A failure with the payment server's error code; xmlInvalid marks service data that can't be
 * trusted any more.
 */
public class ServiceException extends IOException {
    /**
     * Keeps the server's view of the failure: true only when the data itself could not be read.
     */
    private final boolean xmlInvalid;
    private final int errorCode;

    public ServiceException(boolean xmlInvalid, int errorCode, String message) {
        super(message);
        this.xmlInvalid = xmlInvalid;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * For example "Service XML is not valid: x (-2)".
     */
    public String getDetails() {
        return getMessage() + " (" + errorCode + ")";
    }

    public boolean isXmlInvalid() {
        return xmlInvalid;
    }
}
