/*
 * Unchecked exception for postprocessing failures, built from a message, a cause, or both.
 */
package com.velvenia.print.exception;

public class PostprocessingException extends RuntimeException {
  public PostprocessingException(String message) {
    super(message);
  }

  public PostprocessingException(Throwable cause) {
    super(cause);
  }

  public PostprocessingException(String message, Throwable cause) {
    super(message, cause);
  }
}
