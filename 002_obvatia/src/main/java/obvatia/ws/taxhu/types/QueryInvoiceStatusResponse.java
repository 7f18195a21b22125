/*
 * Carries the processing results of a transaction on top of the common header and result.
 */
package obvatia.ws.taxhu.types;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response to queryInvoiceStatus: the processing results of the transaction.
 */
@XmlRootElement(name = "QueryInvoiceStatusResponse")
public class QueryInvoiceStatusResponse extends BasicResponseType {

    /**
     * Unlike the list fields elsewhere, this has no default, so it is null when the reply omits
     * it.
     */
    private ProcessingResultListType processingResults;

    public QueryInvoiceStatusResponse() {
    }

    public ProcessingResultListType getProcessingResults() {
        return processingResults;
    }

    public void setProcessingResults(ProcessingResultListType processingResults) {
        this.processingResults = processingResults;
    }
}
