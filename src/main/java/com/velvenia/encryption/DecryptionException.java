package com.velvenia.encryption;

/**
 * Something the cloud encrypted to the connector's key could not be decrypted; DocumentStateReason
 * maps it to DECRYPTION_ERROR.
 */
public class DecryptionException extends RuntimeException {
    public DecryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
