/*
 * Wraps the per-invoice processing results of a queryInvoiceStatus reply in one list, which starts
 * empty and is returned live by its getter.
 */
package obvatia.ws.taxhu.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Processing results of the invoices of a transaction.
 */
public class ProcessingResultListType {

    private List<ProcessingResultType> processingResult = new ArrayList<ProcessingResultType>();

    public ProcessingResultListType() {
    }

    public List<ProcessingResultType> getProcessingResult() {
        return processingResult;
    }

    public void setProcessingResult(List<ProcessingResultType> processingResult) {
        this.processingResult = processingResult;
    }
}
