/*
 * Turns a job name notification into a NameUpdate for that job id, keeping only the text after the
 * last pipe character of the wide string the notification points to.
 */
package com.velvenia.print.winspool.printer;

import com.velvenia.print.winspool.UpdateBuilder;
import com.velvenia.print.winspool.job.update.NameUpdate;
import com.sun.jna.platform.win32.Winspool;

import java.util.Optional;

public class NameUpdateBuilder implements UpdateBuilder<NameUpdate> {
    @Override
    public Optional<NameUpdate> build(Winspool.PRINTER_NOTIFY_INFO_DATA update) {
        var documentName = convertNameString(update.NotifyData.Data);

        return documentName.map(
                name -> new NameUpdate(update.Id, name)
        );
    }

    /**
     * For "a|b|report.pdf" this yields "report.pdf". With no pipe it yields empty and no update is
     * built, and a trailing pipe yields an empty name.
     */
    private Optional<String> convertNameString(Winspool.NOTIFY_DATA_DATA data) {
        String dataString = data.pBuf.getWideString(0);
        int lastPipeIndex = dataString.lastIndexOf("|");
        if (lastPipeIndex == -1) {
            return Optional.empty();
        }
        return Optional.of(dataString.substring(lastPipeIndex + 1));
    }
}
