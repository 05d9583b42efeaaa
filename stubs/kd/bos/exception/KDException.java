// Stand-in for the platform's unchecked exception, built from an error code and message arguments.
package kd.bos.exception;

import java.util.Arrays;

public class KDException extends RuntimeException {

    public KDException(BosErrorCode errorCode, Object... args) {
        super(errorCode + ": " + Arrays.toString(args));
    }
}
