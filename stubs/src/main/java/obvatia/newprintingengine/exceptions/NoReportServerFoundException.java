/*
 * Part of the stand-in for the report server (a report renderer on another machine, reached over
 * RMI): thrown when no report server or report server cluster is known for a print or export.
 */
package obvatia.newprintingengine.exceptions;

import obvatia.exceptions.ServerArchipelException;

/**
 * No report server is configured for the request.
 */
public class NoReportServerFoundException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public NoReportServerFoundException(String message) {
        super(message);
    }
}
