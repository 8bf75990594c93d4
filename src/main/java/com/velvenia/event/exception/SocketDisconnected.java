/*
 * Unchecked exception type with no message or state of its own.
 */
package com.velvenia.event.exception;

public class SocketDisconnected extends RuntimeException {}
