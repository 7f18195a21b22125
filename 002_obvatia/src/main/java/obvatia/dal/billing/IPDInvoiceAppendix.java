/*
 * Declares persistence lookups for invoice appendixes bound to the InvoiceAppendix entity: yes/no
 * checks keyed on an invoice header id, list queries by plant or SelectionCriteria, and a Saperion
 * PDF archiving run driven by a session and a process object.
 */
package obvatia.dal.billing;

import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.util.ArrayList;

public interface IPDInvoiceAppendix extends IPersistenceDelegate<InvoiceAppendix> {
  public boolean checkAppendixGarmentCharges(long lInvoiceHeaderId) throws ServerArchipelException;

  /**
   * Overloads the boolean check above: this form takes a plant id and a plant string and returns a
   * raw list instead of a yes or no.
   */
  public ArrayList checkAppendixGarmentCharges(long lPlantId, String strPlant) throws ServerArchipelException;

  public boolean checkAppendixToBeReturnedGarments(long lInvoiceHeaderId, String strPlant, long lCustomerId) throws
      ServerArchipelException;

  public ArrayList getDNAppendixesForDirectInvoice(long lInvoiceHdrId) throws ServerArchipelException;

  public boolean checkAppendixInvoiceAdditions(long lInvoiceHdrId) throws ServerArchipelException;

  public boolean checkAppendixInvoiceAdditionsBNL(long lInvoiceHdrId, String strPlant) throws ServerArchipelException;

  public ArrayList getCollectionForDirectInvoiceAppendixes(SelectionCriteria selectionCriteria) throws
      ServerArchipelException;

  public boolean hasInvoiceAppendixesForSalesNote(long lSalesNoteId)throws ServerArchipelException;

  /**
   * The parameter named lPlantId is a Plant object, not a long id.
   */
  public void exportToSaperionPDFArchiving(SendReportsFromServer session, Plant lPlantId, ProcessSaperionPDFArchiving process) throws ServerArchipelException;
}
