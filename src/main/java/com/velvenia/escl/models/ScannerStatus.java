/*
 * Root element of the scanner status document. JAXB fills Version and the Jobs list from elements,
 * while State, StateReasons and AdfState arrive as text through setters that convert them. getJob
 * looks up a job by URI after URIUtils.withoutSchemeAndAuthority strips the scheme and authority
 * from both the requested URI and each job's JobUri. As a result, a host-qualified URI and a bare
 * path for the same job compare equal.
 */
package com.velvenia.escl.models;

import com.velvenia.utils.URIUtils;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.tinylog.Logger;

@XmlRootElement(name = "ScannerStatus", namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
public class ScannerStatus {

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public String Version;

    @XmlElementWrapper(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03", name = "Jobs")
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03", name = "JobInfo")
    public List<JobInfo> Jobs = new ArrayList<>();

    public ScannerState State;

    /**
     * Starts empty, so a status without a StateReasons element reads as having no reason rather
     * than null.
     */
    public Optional<ScannerStateReason> StateReasons = Optional.empty();

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm", name = "State")
    public void setState(String state) {
        // Unlike the other two setters, this one passes the text to valueOf without trimming it.
        State = ScannerState.valueOf(state);
    }

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm", name = "StateReasons")
    public void setStateReasons(String stateReasons) {
        // Text that is blank or only whitespace leaves StateReasons empty; anything else is
        // converted after trimming.
        stateReasons = stateReasons.trim();
        if (stateReasons.isEmpty()) {
            StateReasons = Optional.empty();
        }
        else {
            StateReasons = Optional.of(ScannerStateReason.fromString(stateReasons));
        }
    }

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03", name = "AdfState")
    public void setAdfState(String adfState) {
        this.adfState = AdfState.fromString(adfState.trim());
    }

    public AdfState adfState;

    public Optional<JobInfo> getJob(String uriString) {
        // Returns empty when uriString cannot be parsed, or when no listed job has a matching
        // JobUri.
        return parseUri(uriString).flatMap(this::getJob);
    }

    private Optional<JobInfo> getJob(URI uri) {
        return this.Jobs.stream()
            .filter(info -> parseUri(info.JobUri).map(jobUri -> jobUri.equals(uri)).orElse(false))
            .findAny();
    }

    private Optional<URI> parseUri(String uriString) {
        try {
            final URI uri = new URI(uriString);
            return Optional.of(URIUtils.withoutSchemeAndAuthority(uri));
        } catch (URISyntaxException e) {
            // A parse failure is logged and reported as empty rather than thrown.
            Logger.error(e);
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "ScannerStatus{" +
                "Jobs=" + Jobs +
                ", State='" + State + '\'' +
                ", StateReasons=" + StateReasons +
                ", Version='" + Version + '\'' +
                ", AdfState='" + adfState + '\'' +
                '}';
    }
}
