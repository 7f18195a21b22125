package obvatia.ws.taxhu.types;

/**
 * Response to queryInvoiceStatus: the processing results of the transaction.
 */
public class QueryInvoiceStatusResponse extends BasicResponseType {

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
