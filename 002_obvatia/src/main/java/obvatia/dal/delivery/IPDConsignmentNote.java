/*
 * Declares the persistence contract for ConsignmentNote on top of IPersistenceDelegate. It covers
 * lookups by customer or route and delivery date, a web query driven by SelectionCriteria and a
 * customer id, cancellation by note id, and a list of SendReportsByEmail.POEmailEntity entries for
 * a requester.
 */
package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public interface IPDConsignmentNote extends IPersistenceDelegate<ConsignmentNote> {
  public List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(Date deliveryDate, long customerId) throws ServerArchipelException;

  /**
   * Overload of the customer and date lookup that also takes from and to note numbers as strings.
   * The final String argument has accepted values that the signature does not fix.
   */
  public List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(Date deliveryDate, long customerId, String consignmentNoteNumberFrom, String consignmentNoteNumberTo, final String deliveryNoteFromWebOrders) throws ServerArchipelException;
  
  public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(Date deliveryDate, long routeId) throws ServerArchipelException;
  
  public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(Date deliveryDate, long routeId, String showConsignmentNotes, String deliveryNoteFromWebOrders) throws ServerArchipelException;

  /**
   * Unlike the overload above, selects a route range given as int bounds instead of a single long
   * route id, with the same two string arguments.
   */
  public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(Date deliveryDate, int routeFrom, int routeTo, String showConsignmentNotes, String deliveryNoteFromWebOrders) throws ServerArchipelException;
  
  public long getConsignmentStateFroNoteNumber(long consignmentNoteNumber) throws ServerArchipelException;

  public void cancelConsignmentNote(long consignmentNoteId) throws ServerArchipelException;
  
  public ArrayList<ConsignmentNote> getConsignmentNotesForWeb(SelectionCriteria selectionCriteria, long customerId) throws ServerArchipelException;
  
  public ArrayList<SendReportsByEmail.POEmailEntity> getConsignmentNotesToBeSendByEmail(long requesterId) throws ServerArchipelException; 
}
