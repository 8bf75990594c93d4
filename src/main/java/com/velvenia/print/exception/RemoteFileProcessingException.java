/*
 * PostprocessingException subtype offering only message-only and cause-only constructors.
 */
package com.velvenia.print.exception;

public class RemoteFileProcessingException extends PostprocessingException {
  public RemoteFileProcessingException(String message) {
    super(message);
  }

  public RemoteFileProcessingException(Throwable cause) {
    super(cause);
  }
}
