/*
 * Converts one spooler notify data entry into a typed job update, or empty when it yields none.
 */
package com.velvenia.print.winspool;

import com.velvenia.print.winspool.api.JobUpdate;

import java.util.Optional;

public interface UpdateBuilder<UpdateType extends JobUpdate<?>> {
    Optional<UpdateType> build(com.sun.jna.platform.win32.Winspool.PRINTER_NOTIFY_INFO_DATA notifyData);
}
