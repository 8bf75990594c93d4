/*
 * Describes one scan job listed in a scanner status: its URI and UUID, image counts, age, state
 * and state reasons. The job state arrives as element text through setJobState, which converts it
 * into the jobState field.
 */
package com.velvenia.escl.models;

import com.velvenia.escl.xml.JobStateReasonAdapter;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

public class JobInfo {

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public String JobUri;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public String JobUuid;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public int ImagesCompleted;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public int ImagesToTransfer;

    /**
     * Each JobStateReason element inside the JobStateReasons wrapper is converted by
     * JobStateReasonAdapter. The list starts empty rather than null, so callers can iterate it
     * when the document has no wrapper element.
     */
    @XmlJavaTypeAdapter(JobStateReasonAdapter.class)
    @XmlElementWrapper(namespace = "http://www.pwg.org/schemas/2010/12/sm", name = "JobStateReasons")
    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm", name = "JobStateReason")
    public List<JobStateReason> JobStateReasons = new ArrayList<>();

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public long Age;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm", name = "JobState")
    public void setJobState(String jobState) {
        // The text is trimmed before lookup, so whitespace or line breaks around the element value
        // do not reach JobState.fromString.
        this.jobState = JobState.fromString(jobState.trim());
    }

    public JobState jobState;

    @Override
    public String toString() {
        return "JobInfo{" +
                "Age=" + Age +
                ", ImagesCompleted=" + ImagesCompleted +
                ", ImagesToTransfer=" + ImagesToTransfer +
                ", JobState='" + jobState + '\'' +
                ", JobStateReasons=" + JobStateReasons +
                ", JobUri='" + JobUri + '\'' +
                ", JobUuid='" + JobUuid + '\'' +
                '}';
    }
}
