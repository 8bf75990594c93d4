package com.velvenia.service;

/**
 * Something that is started once with run() and ended with stop().
 */
public interface Service {
    void run();

    /**
     * Stops what run() started; calling it again has no further effect.
     */
    void stop();
}
