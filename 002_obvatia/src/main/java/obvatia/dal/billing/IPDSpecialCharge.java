/*
 * Declares the persistence contract for SpecialCharge records. It has lookups by customer,
 * currency, client invoice category and charge code, tax-group queries, and two hook methods that
 * take the SpecialCharge passed to the create and store steps. It extends IPersistenceDelegate
 * typed to SpecialCharge.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDSpecialCharge extends IPersistenceDelegate<SpecialCharge> {

  ArrayList getAllPGFMSpecialCharges(long custID, long currencyId) throws ServerArchipelException;

  /**
   * Takes the SpecialCharge object, as does actionsAfterStorePO, and both return nothing.
   */
  void actionsAfterCreatePO(SpecialCharge po) throws ServerArchipelException;

  void actionsAfterStorePO(SpecialCharge specialCharge) throws ServerArchipelException;

  /**
   * Returns a long count for a special charge and a new tax group id.
   */
  long getNoOfCustGDefTaxChangedForSpecialCharge(long specialChargeId, long newTaxGroupId) throws ServerArchipelException;

  TaxGroup getSpecialChargeTaxGroup(long specialChargeId, long custGDepLogicalKey) throws ServerArchipelException;

  ArrayList getAllSpecialChargesForClientInvoiceCategory() throws ServerArchipelException;

  /**
   * Returns a typed ArrayList<Long> of ids, not loaded SpecialCharge objects.
   */
  ArrayList<Long> getAllSpecialChargeIDForProcessing(long businessUnitID, Date dateFrom, long userPlaceOfWorkID) throws ServerArchipelException;

  ArrayList<SpecialCharge> getAllSpecialChargesForSpecialChargeControl(long clientInvoiceCategoryID) throws ServerArchipelException;

  SpecialCharge getSpecialChargeByCode(String chargeCode) throws ServerArchipelException;
}
