package mediautil.image.jpeg;

/**
 * Stand-in for mediautil's LLJTranException (the library is not served by the registry): the
 * input could not be read as a JPEG.
 */
public class LLJTranException extends Exception {
    public LLJTranException(String message, Throwable cause) {
        super(message, cause);
    }
}
