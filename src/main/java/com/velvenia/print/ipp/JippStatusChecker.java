package com.velvenia.print.ipp;

import com.hp.jipp.model.Status;

/**
 * IPP status codes 0x0000 to 0x00FF are the successful ones.
 */
public final class JippStatusChecker {
    private JippStatusChecker() {
    }

    public static boolean isSuccessful(Status status) {
        return status.getCode() >= 0 && status.getCode() <= 0xFF;
    }
}
