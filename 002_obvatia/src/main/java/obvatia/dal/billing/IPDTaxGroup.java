/*
 * Declares the persistence contract for TaxGroup on top of IPersistenceDelegate<TaxGroup>: loading
 * tax groups as defaults, per country or for all countries, resolving one TaxGroup by code,
 * related key or invoice line type, and storing related-group mappings. Several results come back
 * as raw ArrayList or Hashtable, so element types are fixed only by agreement between callers and
 * implementations.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;

public interface IPDTaxGroup extends IPersistenceDelegate<TaxGroup> 
{
    public ArrayList loadDefaultTaxGroups() throws ServerArchipelException;
    public ArrayList loadRelatedTaxGroups (String appliesToCode, long pRelatedArchipelPK) throws ServerArchipelException;
    public ArrayList loadStatesTaxGroups (long pStatesArchipelPK, long countryId) throws ServerArchipelException;    
    public void updateRelatedTaxGroups (String appliesToCode, long pRelatedArchipelPK, ArrayList pMappingListToStore, boolean isUpdateOnlyActiveTaxGroups) throws ServerArchipelException;
    /**
     * appliesToCode is an int here and in getRelatedTaxGroupPerCustomer, but a String in the load,
     * update and create methods.
     */
    public TaxGroup getRelatedTaxGroup (int appliesToCode, long pRelatedArchipelPK, long defaultCountryId) throws ServerArchipelException;
    public ArrayList loadTaxGroupsForDefaultCountry () throws ServerArchipelException;
    public ArrayList loadTaxGroupsForCountry(long countryId) throws ServerArchipelException;
    public ArrayList loadTaxGroupsForAllCountries() throws ServerArchipelException;
    public TaxGroup loadTaxGroupForSpecialCharge (String chargeTypeCode) throws ServerArchipelException;
    public void deleteTaxGroupsOfForeignCountries(String defaultCountryCode) throws ServerArchipelException;
    /**
     * The only method here without a throws clause, so implementations cannot throw checked
     * exceptions from it; it works on an allTurnovers list supplied by the caller.
     */
    public TurnoverGroup getTurnoverForTax(ArrayList allTurnovers, String code, boolean isManagerArchipelMode); 
    public TaxGroup getTaxGroupForCode(String code, long countryId) throws ServerArchipelException;
    public void updateORCreateRelatedTaxGroups(String appliesToCode, String taxGroupRelatedCode, long invoiceHeaderOrLineTypePK, ArrayList relatedTaxGroups)throws ServerArchipelException;
    /**
     * Takes the same first three arguments as getRelatedTaxGroup and adds an order type and a
     * java.sql.Date order date.
     */
    public TaxGroup getRelatedTaxGroupPerCustomer(int appliesToCode, long pRelatedArchipelPK, long defaultCountryId, int orderType, Date orderDate) throws ServerArchipelException;
    public boolean existsTaxGroupForStateAndInvLineType (long statePK, long invoiceLineTypePK, long countryId) throws ServerArchipelException;
    public Hashtable getTaxGroupPerInvoiceLineSubType(long countryId) throws ServerArchipelException;
    public TaxGroup getRelatedTaxGroupForAutoReplacementInvoiceLineType(long invoiceLineTypePK, long statePK, long state1PK, long countryId) throws ServerArchipelException;
    /**
     * Both getSuppressStateTax methods return a String; this one keys on a tax group code, the
     * next on a product tax group ID.
     */
    public String getSuppressStateTaxForInvoiceLineTaxGroup(long statePK, String taxGroupCode, long countryId) throws ServerArchipelException;
    public String getSuppressStateTaxForProductTaxGroup(long statePK, long countryId, long productTaxGroupId) throws ServerArchipelException;
}
