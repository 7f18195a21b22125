package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public final class PDContract extends PersistenceDelegate<Contract> implements IPDContract {
  
  /**
   * Create the statement to assemble all contracts.
   * 
   * @return the statement text
   */
  private static String getSQLSelectAll() {
    
    // The trailing "where 0=0" is always true, so callers can append filter fragments that begin
    // with "and", such as the one from getSQLContractHasComponents, without checking whether a
    // where clause already exists.
    return 
  
        "select CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID, USERGROUP_ID, CONTRACTDOCUMENT," +
          " SALESEMPLOYEE_ID, COMMISIONPAYABLESALES, ACCOUNTMANAGER_ID, COMMISIONPAYABLEACCMGR," +
          " CUSTOMER_LINK_ID, OWNER, ADDRESS_ID, COUNTRY_ID, CVRNUMBER, PHONENUMBER, SIGNDATE," +
          " STARTDATE, ENDDATE, DURATION, TERMOFNOTICE, TERMINATIONDATE, RENEGOTIATIONDATE," +
          " WARNPRICEINCREASE, WARNDAYSPRICEINCREASE, AUTEXTENSIONPERIOD, CONTACTPERSON_ID," +
          " CONTACTPERSONNAME, GAINREASON_ID, GAINCOMPETITOR_ID, LOSTREASON_ID, LOSTCOMPETITOR_ID," +
          " STARTDATEPRICEINCREASE, UPDATEEVERY, PREVIOUSPRICEINCREASE, NEXTSCHEDULEPRICEINCREASE," +
          " AGREEDPRICEINDEX_ID, NOTAGREEDPRICEINDEX_ID, ALLOWNOTAGREEDPRICELISTS, PURCHASEORDER," +
          " PURCHASEORDERVALUE, PURCHASEORDEREXPIRATIONDATE, ESTIMATEDWEEKLYSALES, REMARK," +
          " SYSTEMUSER_ID, TIMESTAMP, STATUS_ID, CATEGORY, MASTERAGREEMENT_ID, CURRENCY_ID," +
          " EMAIL, TRANSACTIONTYPE_ID, " +
          " COMPLIANCYTEMPLATE_ID, GARMENTSCONTRACT, ALLOWNONCONTRACTPRODUCTS," +
          " USEPRODSIZESURCHARGEPRICING, SALESLEADEMPLOYEE_ID, " +
          " SALESEMPLOYEE2_ID, SALESEMPLOYEE1PERCENTAGE, SALESEMPLOYEE2PERCENTAGE," +
          " PURCHASEORDERTYPE, ALLOWNONCONTRACTEMBTEMP, ALLOWNONCONTRACTWEARERFUNC, " +
          " BRANDED, QUANTITYMANAGEMENT" +
        " from CONTRACT " +
        " where 0=0";
    
  }
  
  /**
   * Fetches a single contract by its key, which is bound as the only parameter. The column list
   * differs from getSQLSelectAll because it ends with CONTRACTDOCUMENTURL, so any code reading
   * rows must match the query that produced them.
   */
  private static String getSQLSelectOneRecord() {
    
    // A missing row gives an empty result set, not an error. Handling that case is up to the
    // caller.
    return 
    
        "select CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID, USERGROUP_ID, CONTRACTDOCUMENT," +
          " SALESEMPLOYEE_ID, COMMISIONPAYABLESALES, ACCOUNTMANAGER_ID, COMMISIONPAYABLEACCMGR," +
          " CUSTOMER_LINK_ID, OWNER, ADDRESS_ID, COUNTRY_ID, CVRNUMBER, PHONENUMBER, SIGNDATE," +
          " STARTDATE, ENDDATE, DURATION, TERMOFNOTICE, TERMINATIONDATE, RENEGOTIATIONDATE," +
          " WARNPRICEINCREASE, WARNDAYSPRICEINCREASE, AUTEXTENSIONPERIOD, CONTACTPERSON_ID," +
          " CONTACTPERSONNAME, GAINREASON_ID, GAINCOMPETITOR_ID, LOSTREASON_ID, LOSTCOMPETITOR_ID," +
          " STARTDATEPRICEINCREASE, UPDATEEVERY, PREVIOUSPRICEINCREASE, NEXTSCHEDULEPRICEINCREASE," +
          " AGREEDPRICEINDEX_ID, NOTAGREEDPRICEINDEX_ID, ALLOWNOTAGREEDPRICELISTS, PURCHASEORDER," +
          " PURCHASEORDERVALUE, PURCHASEORDEREXPIRATIONDATE, ESTIMATEDWEEKLYSALES, REMARK," +
          " SYSTEMUSER_ID, TIMESTAMP, STATUS_ID, CATEGORY, MASTERAGREEMENT_ID, CURRENCY_ID," +
          " EMAIL, TRANSACTIONTYPE_ID, " +
          " COMPLIANCYTEMPLATE_ID, GARMENTSCONTRACT, ALLOWNONCONTRACTPRODUCTS," +
          " USEPRODSIZESURCHARGEPRICING, SALESLEADEMPLOYEE_ID, " +
          " SALESEMPLOYEE2_ID, SALESEMPLOYEE1PERCENTAGE, SALESEMPLOYEE2PERCENTAGE," +
          " PURCHASEORDERTYPE, ALLOWNONCONTRACTEMBTEMP, ALLOWNONCONTRACTWEARERFUNC, " +
          " BRANDED, QUANTITYMANAGEMENT, CONTRACTDOCUMENTURL" +
        " from CONTRACT " +
        " where CONTRACT_ID = ?";
  }
  
  /**
   * Builds the insert for one contract, with the key supplied by the caller rather than generated
   * here.
   */
  private static String getSQLInsert() {
    
    // The placeholder count passed to getParams must equal the number of listed columns, which is
    // 66. Adding or removing a column means changing both places and the binding order together.
    return
        
        "insert into CONTRACT" +
        " (CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID, USERGROUP_ID, CONTRACTDOCUMENT," +
          " SALESEMPLOYEE_ID, COMMISIONPAYABLESALES, ACCOUNTMANAGER_ID, COMMISIONPAYABLEACCMGR," +
          " CUSTOMER_LINK_ID, OWNER, ADDRESS_ID, COUNTRY_ID, CVRNUMBER, PHONENUMBER, SIGNDATE," +
          " STARTDATE, ENDDATE, DURATION, TERMOFNOTICE, TERMINATIONDATE, RENEGOTIATIONDATE," +
          " WARNPRICEINCREASE, WARNDAYSPRICEINCREASE, AUTEXTENSIONPERIOD, CONTACTPERSON_ID," +
          " CONTACTPERSONNAME, GAINREASON_ID, GAINCOMPETITOR_ID, LOSTREASON_ID, LOSTCOMPETITOR_ID," +
          " STARTDATEPRICEINCREASE, UPDATEEVERY, PREVIOUSPRICEINCREASE, NEXTSCHEDULEPRICEINCREASE," +
          " AGREEDPRICEINDEX_ID, NOTAGREEDPRICEINDEX_ID, ALLOWNOTAGREEDPRICELISTS, PURCHASEORDER," +
          " PURCHASEORDERVALUE, PURCHASEORDEREXPIRATIONDATE, ESTIMATEDWEEKLYSALES, REMARK," +
          " SYSTEMUSER_ID, TIMESTAMP, STATUS_ID, CATEGORY, MASTERAGREEMENT_ID, " +
          " CURRENCY_ID, EMAIL, TRANSACTIONTYPE_ID," +
          " COMPLIANCYTEMPLATE_ID, GARMENTSCONTRACT, " +
          " ALLOWNONCONTRACTPRODUCTS, USEPRODSIZESURCHARGEPRICING, SALESLEADEMPLOYEE_ID," +
          " SALESEMPLOYEE2_ID, SALESEMPLOYEE1PERCENTAGE, SALESEMPLOYEE2PERCENTAGE, " +
          " PURCHASEORDERTYPE, ALLOWNONCONTRACTEMBTEMP, ALLOWNONCONTRACTWEARERFUNC," +
          " BRANDED, QUANTITYMANAGEMENT, CONTRACTDOCUMENTURL) " +
        " values ( " + getParams(66) + " )";
    
  }
  
  /**
   * Create a statement fraction to look for at least one component connected to a Contract.
   * 
   * @return the statement fraction
   */
  public static String getSQLContractHasComponents() {
    
    // Look for any component definitions connected to the contract:
    return
    
        "and (exists\n" +
        "        (select 1\n" +
        "           from contractcomponentgrmcharges g\n" +
        "          where g.contract_id = CONTRACT.CONTRACT_ID) or exists\n" +
        "        (select 1\n" +
        "           from contractcomponentgrmsettings gs\n" +
        "          where gs.contract_id = CONTRACT.CONTRACT_ID) or exists\n" +
        "        (select 1\n" +
        "           from contractcomponentbilling b\n" +
        "          where b.contract_id = CONTRACT.CONTRACT_ID) or exists\n" +
        "        (select 1\n" +
        "           from contractcomponentpayment p\n" +
        "          where p.contract_id = CONTRACT.CONTRACT_ID) or exists\n" +
        "        (select 1\n" +
        "           from contractcomponentmisc m\n" +
        "          where m.contract_id = CONTRACT.CONTRACT_ID) or exists\n" +
        "        (select 1\n" +
        "           from contractcomponentbgprotection bg\n" +
        "          where bg.contract_id = CONTRACT.CONTRACT_ID) or exists\n" +
        "        (select 1\n" +
        "           from contractbillingcomments bc\n" +
        "          where bc.contract_id = CONTRACT.CONTRACT_ID)) ";
  }
    
  /**
   * Parameters are bound in the order the columns appear in the set list. CONTRACT_ID comes last
   * because it belongs to the where clause.
   */
  private static String getSQLUpdate() {
    
    // The key itself is never updated. If no row has that key, the statement changes zero rows and
    // raises no error.
    return
    
        "update CONTRACT set" +
          " CODE = ?, DESCRIPTION = ?," +
          " CONTRACTTYPE_ID = ? ," +
          " USERGROUP_ID = ?, CONTRACTDOCUMENT = ?, SALESEMPLOYEE_ID = ?," +
          " COMMISIONPAYABLESALES = ?, ACCOUNTMANAGER_ID = ?, COMMISIONPAYABLEACCMGR = ?," +
          " CUSTOMER_LINK_ID = ?, OWNER = ?, ADDRESS_ID = ?," +
          " COUNTRY_ID = ?, CVRNUMBER = ?, PHONENUMBER = ?," +
          " SIGNDATE = ?, STARTDATE = ?, ENDDATE = ?," +
          " DURATION = ?, TERMOFNOTICE = ?, TERMINATIONDATE = ?," +
          " RENEGOTIATIONDATE = ?, WARNPRICEINCREASE = ?, WARNDAYSPRICEINCREASE = ?," +
          " AUTEXTENSIONPERIOD = ?, CONTACTPERSON_ID = ?, CONTACTPERSONNAME = ?," +
          " GAINREASON_ID = ?, GAINCOMPETITOR_ID = ?, LOSTREASON_ID = ?," +
          " LOSTCOMPETITOR_ID = ?, STARTDATEPRICEINCREASE = ?, UPDATEEVERY = ?," +
          " PREVIOUSPRICEINCREASE = ?, NEXTSCHEDULEPRICEINCREASE = ?, AGREEDPRICEINDEX_ID = ?," +
          " NOTAGREEDPRICEINDEX_ID = ?, ALLOWNOTAGREEDPRICELISTS = ?, PURCHASEORDER = ?," +
          " PURCHASEORDERVALUE = ?, PURCHASEORDEREXPIRATIONDATE = ?, ESTIMATEDWEEKLYSALES = ?," +
          " REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?," +
          " STATUS_ID = ?, CATEGORY = ?, MASTERAGREEMENT_ID = ?," +
          " CURRENCY_ID = ?, EMAIL = ?, TRANSACTIONTYPE_ID = ?, " +
          " COMPLIANCYTEMPLATE_ID = ?, GARMENTSCONTRACT = ?," +
          " ALLOWNONCONTRACTPRODUCTS = ?, USEPRODSIZESURCHARGEPRICING = ?," +
          " SALESLEADEMPLOYEE_ID = ?, SALESEMPLOYEE2_ID = ? ," +
          " SALESEMPLOYEE1PERCENTAGE = ?, SALESEMPLOYEE2PERCENTAGE = ?," +
          " PURCHASEORDERTYPE = ?, ALLOWNONCONTRACTEMBTEMP = ?, " +
          " ALLOWNONCONTRACTWEARERFUNC = ?, BRANDED = ?, QUANTITYMANAGEMENT = ?," +
          " CONTRACTDOCUMENTURL = ? " +
        " where CONTRACT_ID = ? ";
  }
  
  /**
   * Removes exactly one contract by its key. Rows that reference it, such as the component tables
   * named in getSQLContractHasComponents, are not touched by this statement.
   */
  private static String getSQLDelete() {
    
    return
        
        "delete from CONTRACT" +
        " where CONTRACT_ID = ? ";
    
  }
  /**
   * Reads the last modifying user and TIMESTAMP, and the "for update" clause locks the row until
   * the surrounding transaction ends. It has to run inside that transaction, before the update, so
   * no other session can change the row between the read and the write.
   */
  private static String getLockAndGetUpdateInfo() {
    
    // When no row matches, nothing is locked and the result is empty.
    return
        
        "select SYSTEMUSER_ID, TIMESTAMP" +
        " from CONTRACT" +
        " where CONTRACT_ID = ?" +
        " for update ";
    
  }
}
