/*
 * Declares the persistence operations for invoice correction types on top of the generic
 * child-delegate contract: a sequence swap over a list of types, and a lookup returned as a raw
 * HashMap.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Persistence contract for InvoiceCorrectionType
 */
public interface IPDInvoiceCorrectionType extends IPDPOChild<InvoiceCorrectionType> {

    public void swapSequence(ArrayList invCorrectionTypes) throws ServerArchipelException;

    public HashMap allInvoiceCorrectionTypesCodePerID() throws ServerArchipelException;

}
