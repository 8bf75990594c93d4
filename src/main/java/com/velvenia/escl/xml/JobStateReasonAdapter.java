/*
 * Trims surrounding whitespace from the element text and maps it to a JobStateReason, with
 * unmatched text becoming Unknown.
 */
package com.velvenia.escl.xml;

import com.velvenia.escl.models.JobStateReason;

/**
 * Reads one pwg:JobStateReason element's text.
 */
public class JobStateReasonAdapter extends UnmarshalOnlyAdapter<String, JobStateReason> {
    @Override
    public JobStateReason unmarshal(String text) {
        return JobStateReason.fromString(text.trim());
    }
}
