/*
 * Builds JNA PRINTER_NOTIFY_OPTIONS structures for Windows spooler change notifications: one
 * requesting the given job fields, and one that only sets the refresh flag.
 */
package com.velvenia.print.winspool;

public class NotifyOptionsBuilder {
    /**
     * Type value for job notification fields in the Windows notify options.
     */
    private static final short JOB_NOTIFY_TYPE = 1;
    private static final short STRUCTURE_VERSION = 2;

    private static com.sun.jna.platform.win32.Winspool.PRINTER_NOTIFY_OPTIONS_TYPE.ByReference buildJobType(short[] jobFields) {
        com.sun.jna.platform.win32.Winspool.PRINTER_NOTIFY_OPTIONS_TYPE.ByReference optionTypes = new com.sun.jna.platform.win32.Winspool.PRINTER_NOTIFY_OPTIONS_TYPE.ByReference();
        optionTypes.Type = JOB_NOTIFY_TYPE;
        // Count must match the array length so the spooler reads exactly the supplied job fields.
        optionTypes.Count = jobFields.length;
        optionTypes.setFields(jobFields);
        return optionTypes;
    }

    public static com.sun.jna.platform.win32.Winspool.PRINTER_NOTIFY_OPTIONS buildNotifyOptions(short[] jobFields) {
        com.sun.jna.platform.win32.Winspool.PRINTER_NOTIFY_OPTIONS options = new com.sun.jna.platform.win32.Winspool.PRINTER_NOTIFY_OPTIONS();
        options.Flags = 0;
        // Count is 1 because pTypes points to a single options-type entry covering job fields.
        options.Count = 1;
        options.pTypes = buildJobType(jobFields);
        return options;
    }

    public static com.sun.jna.platform.win32.Winspool.PRINTER_NOTIFY_OPTIONS buildRefreshNotifyOptions() {
        com.sun.jna.platform.win32.Winspool.PRINTER_NOTIFY_OPTIONS options = new com.sun.jna.platform.win32.Winspool.PRINTER_NOTIFY_OPTIONS();
        // The refresh request carries no option types, so Count is zero and pTypes stays unset.
        options.Flags = com.sun.jna.platform.win32.Winspool.PRINTER_NOTIFY_OPTIONS_REFRESH;
        options.Count = 0;
        return options;
    }
}
