/*
 * Builds and binds the SQL for a customer search from a SelectionCriteria and turns the resulting
 * rows into Customer objects. createAndPrepareStatement removes each special filter key from the
 * criteria, turns it into SQL text and bind values, lets pdCustomer render the remaining
 * conditions, and stores in fields the column positions the row readers use. getArrayCollection
 * reads rows through fillCustomer_ForVisibleColumns (reduced layout) or fillCustomer_ForAllColumns
 * (full layout) and runs per-row lookups on the connection kept from the prepare step. Because
 * connection, positions, sqlWhere and futureDate are fields, one instance must prepare a statement
 * before it reads that statement's rows.
 */
package obvatia.dal.customer;

import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.session.Session;
import obvatia.dal.IDynamicSqlHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dto.customer.DTOCustomerAssembler;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds per-search state in instance fields, so an instance serves one prepare-then-read sequence
 * at a time. The IDynamicSqlHelper methods let the persistence helper turn sort indexes into
 * select aliases when it builds dynamic SQL.
 */
public class CustomerPDHelper implements IDynamicSqlHelper
{
   /**
    * Visibility flags for the numbered entries of the visible-columns spec, filled by
    * extractVisibilityOfColumns. There is no flag 13, and the default business unit id and code
    * get a column whether or not any flag is set.
    */
   private boolean SHOWCOLUMN1    = false;
   private boolean SHOWCOLUMN2    = false;
   private boolean SHOWCOLUMN3    = false;
   private boolean SHOWCOLUMN4    = false;
   private boolean SHOWCOLUMN5    = false;
   private boolean SHOWCOLUMN6    = false;
   private boolean SHOWCOLUMN7    = false;
   private boolean SHOWCOLUMN8    = false;
   private boolean SHOWCOLUMN9    = false;
   private boolean SHOWCOLUMN10    = false;
   private boolean SHOWCOLUMN11    = false;
   private boolean SHOWCOLUMN12    = false;
   private boolean SHOWCOLUMN14    = false;
   private boolean SHOWCOLUMN15    = false;
   
   /**
    * 1-based result-set positions of the columns in the reduced select list; -1 marks a column
    * that is not selected, and every reader tests for -1 before touching the row.
    * setUpNeededColumns assigns them and getNeededColumnNames emits the matching SQL in the same
    * order, so the two must be changed together.
    */
   private int NUMBER         = -1;
   private int CUST_ACTIVE    = -1;
   private int CUST_DATEINACTIVE = -1;
   private int NAME           = -1;
   private int VISITADDRESS_ID       = -1;
   private int SEARCHNAME     = -1;
   private int DELIVERYADRESS = -1;
   private int ZIPCODE        = -1;
   private int CITY           = -1;
   private int PHONENO        = -1;
   private int DEBTOR_ID           = -1;
   private int DEBTOR         = -1;
   private int DATEACTIVE          = -1;
   private int DATEINACTIVE        = -1;
   private int MASTERACCOUNT       = -1;
   private int MASTERACCOUNT_ID       = -1;
   private int ACTIVE         = -1;
   private int COCNUMBER          = -1;
   private int DEFAULTBUCODE  = -1;
   private int DEFAULTBUDESCRIPTION = -1; 
   private int DEFAULTBU_ID  = -1;
   private int COMMONCUSTOMER = -1;
   private int COMMONCUSTOMER_ID  = -1;
	
   /**
    * Connection taken in createAndPrepareStatement and reused by getArrayCollection for its
    * per-customer sub-queries, so reading rows depends on an earlier prepare call on the same
    * instance.
    */
   Connection con = null;
	/**
	 * WHERE text as last built by createAndPrepareStatement and returned by getSqlWhere. It holds
	 * the base joins and the conditions added up to the garment-insurance filter, not the filter
	 * strings concatenated into the statement after it.
	 */
	String sqlWhere;
	/**
	 * Date from the CUSTOMERFUTUREACTIVE condition of the last prepared search, reset to null at
	 * the start of that step and bound to three placeholders when present.
	 */
	Date futureDate;

	/**
	 * Builds the dynamic SQL when sc carries visible or ordered columns, and answers the
	 * row-number override queries on behalf of this class.
	 */
	private PersistenceDelegateHelper persistenceDelegateHelper = new PersistenceDelegateHelper(getClass());
	
	
	
	
   /**
    * Parses a comma-separated list of column numbers by appending a comma and searching for each
    * number followed by a comma. For "1,4" the text becomes "1,4,", so SHOWCOLUMN1 and SHOWCOLUMN4
    * become true and the others false. An empty spec becomes "," and switches every flag on,
    * though createAndPrepareStatement only calls this with a non-empty spec.
    */
   private void  extractVisibilityOfColumns(String visibleColumnsSpecification)
   {
      visibleColumnsSpecification += ",";
      SHOWCOLUMN1    = (visibleColumnsSpecification.equals(",")  || visibleColumnsSpecification.indexOf("1,") >= 0);
      SHOWCOLUMN2    = (visibleColumnsSpecification.equals(",")  || visibleColumnsSpecification.indexOf("2,") >= 0);
      SHOWCOLUMN3    = (visibleColumnsSpecification.equals(",")  || visibleColumnsSpecification.indexOf("3,") >= 0);
      SHOWCOLUMN4    = (visibleColumnsSpecification.equals(",")  || visibleColumnsSpecification.indexOf("4,") >= 0);
      SHOWCOLUMN5    = (visibleColumnsSpecification.equals(",")  || visibleColumnsSpecification.indexOf("5,") >= 0);
      SHOWCOLUMN6    = (visibleColumnsSpecification.equals(",")  || visibleColumnsSpecification.indexOf("6,") >= 0);
      SHOWCOLUMN7    = (visibleColumnsSpecification.equals(",")  || visibleColumnsSpecification.indexOf("7,") >= 0);
      SHOWCOLUMN8    = (visibleColumnsSpecification.equals(",")  || visibleColumnsSpecification.indexOf("8,") >= 0);
      SHOWCOLUMN9    = (visibleColumnsSpecification.equals(",")  || visibleColumnsSpecification.indexOf("9,") >= 0);
      SHOWCOLUMN10   = (visibleColumnsSpecification.equals(",")  || visibleColumnsSpecification.indexOf("10,") >= 0);
      SHOWCOLUMN11   = (visibleColumnsSpecification.equals(",")  || visibleColumnsSpecification.indexOf("11,") >= 0);
      SHOWCOLUMN12   = (visibleColumnsSpecification.equals(",")  || visibleColumnsSpecification.indexOf("12,") >= 0);
      SHOWCOLUMN14   = (visibleColumnsSpecification.equals(",")  || visibleColumnsSpecification.indexOf("14,") >= 0);
      SHOWCOLUMN15   = (visibleColumnsSpecification.equals(",")  || visibleColumnsSpecification.indexOf("15,") >= 0);
   }
   
   /**
    * Assigns consecutive positions starting at 2, because position 1 is always
    * CUSTOMER.CUSTOMER_ID. Customer number, active flag, inactive date and the default business
    * unit id and code get a slot on every call; the rest follow the flags. For spec "1,4": NUMBER
    * 2, CUST_ACTIVE 3, CUST_DATEINACTIVE 4, NAME 5, VISITADDRESS_ID 6, ZIPCODE 7, DEFAULTBU_ID 8,
    * DEFAULTBUCODE 9.
    */
   private void setUpNeededColumns()
   {
      int resultSetOffsetIndex=2;
      NUMBER            = resultSetOffsetIndex++;
      CUST_ACTIVE       = resultSetOffsetIndex++;
      CUST_DATEINACTIVE = resultSetOffsetIndex++;
      if (SHOWCOLUMN1)
         NAME           = resultSetOffsetIndex++;
      if (SHOWCOLUMN2)
         SEARCHNAME     = resultSetOffsetIndex++;
      // The address id is needed whenever street, zip code or city is shown, because the reader
      // attaches those values to an Address built from that id.
      if (SHOWCOLUMN3 || SHOWCOLUMN4 || SHOWCOLUMN5)
          VISITADDRESS_ID       = resultSetOffsetIndex++;
      if (SHOWCOLUMN3)
         DELIVERYADRESS = resultSetOffsetIndex++;
      if (SHOWCOLUMN4)
         ZIPCODE        = resultSetOffsetIndex++;
      if (SHOWCOLUMN5)
         CITY           = resultSetOffsetIndex++;
      if (SHOWCOLUMN6)
         PHONENO        = resultSetOffsetIndex++;
      // The debtor takes two slots: the debtor's customer id first, then its customer number from
      // the A alias.
      if (SHOWCOLUMN7)
      {
          DEBTOR_ID           = resultSetOffsetIndex++;
          DEBTOR         = resultSetOffsetIndex++;
      }
      if (SHOWCOLUMN8)
         DATEACTIVE          = resultSetOffsetIndex++;
      if (SHOWCOLUMN9)
         DATEINACTIVE        = resultSetOffsetIndex++;
      if (SHOWCOLUMN10)
      {
          MASTERACCOUNT_ID = resultSetOffsetIndex++;
         MASTERACCOUNT   = resultSetOffsetIndex++;
      }
      if (SHOWCOLUMN11)
         ACTIVE         = resultSetOffsetIndex++;
      if (SHOWCOLUMN12)
         COCNUMBER          = resultSetOffsetIndex++;
      // Default business unit id and code are unconditional; only the description depends on flag
      // 14.
      DEFAULTBU_ID        = resultSetOffsetIndex++;
      DEFAULTBUCODE        = resultSetOffsetIndex++;
      if (SHOWCOLUMN14)
          DEFAULTBUDESCRIPTION= resultSetOffsetIndex++;
      if (SHOWCOLUMN15)
      {
          COMMONCUSTOMER_ID = resultSetOffsetIndex++;
          COMMONCUSTOMER = resultSetOffsetIndex++;
      }
   }
   
   /**
    * Reads the current row with the positions set by setUpNeededColumns, so it only fits result
    * sets from the reduced select list prepared by the same instance. Each optional column is
    * guarded by its -1 test. Any exception during the reads is passed to ExceptionHandlerServer
    * and the method returns null rather than a partly filled customer.
    */
   public Customer fillCustomer_ForVisibleColumns(ResultSet rs, Session session) throws ServerArchipelException
   {
      try
      {
         long     id = rs.getLong(1);
         Customer customer= new Customer(id);
         if (NUMBER != -1)
            customer.setNumber(rs.getLong(NUMBER));
         if (CUST_ACTIVE != -1)
            customer.setActive( rs.getString(CUST_ACTIVE).equals("Y") );
         if (CUST_DATEINACTIVE != -1)
            customer.setDateInactive( rs.getDate(CUST_DATEINACTIVE) );
         if (NAME != -1)
            customer.setName(rs.getString(NAME));
         if (SEARCHNAME != -1)
            customer.setSearchName(rs.getString(SEARCHNAME));
         // A visit address object is created only when its id column was selected; street, zip
         // code and city check for that object before being set.
         if (VISITADDRESS_ID != -1)
         {
             Address address = new Address(rs.getLong(VISITADDRESS_ID));
             customer.setVisitAddress(address);
         }
         if (DELIVERYADRESS != -1 && customer.getVisitAddress() != null)
            customer.getVisitAddress().setStreet(rs.getString(DELIVERYADRESS));
         if (ZIPCODE != -1 && customer.getVisitAddress() != null)
            customer.getVisitAddress().setZipCodeNotNull(rs.getString(ZIPCODE));
         if (CITY != -1 && customer.getVisitAddress() != null)
            customer.getVisitAddress().setCity(rs.getString(CITY));
         if (PHONENO != -1)
            customer.setPhoneNo(rs.getString(PHONENO));
         // DEBTOR and DEBTOR_ID are assigned together in setUpNeededColumns, so testing DEBTOR is
         // enough to read both.
         if (DEBTOR != -1)
         {
             Debtor debtor = new Debtor(rs.getLong(DEBTOR_ID));
             debtor.setNumber(rs.getLong(DEBTOR));
             customer.setDebtor( debtor);
         }
         if (DATEACTIVE != -1)
            customer.setDateActive(rs.getDate(DATEACTIVE));
         // When both variants are selected, these later reads overwrite the values set from
         // CUST_DATEINACTIVE and, below, CUST_ACTIVE, so DATEINACTIVE and ACTIVE take precedence.
         if (DATEINACTIVE != -1)
            customer.setDateInactive(rs.getDate(DATEINACTIVE));
         if (MASTERACCOUNT != -1)
         {
            customer.setMasterAccount(new MasterAccount(rs.getLong(MASTERACCOUNT_ID)));
            customer.getMasterAccount().setNumber(rs.getLong(MASTERACCOUNT));
         }
         if (ACTIVE != -1)
            customer.setActive( rs.getString(ACTIVE).equals("Y") );
         if (COCNUMBER != -1)
            customer.setCocNumber(rs.getString(COCNUMBER));
         // The business unit is built from its id first; code and description are attached only
         // when that object exists.
         if (DEFAULTBU_ID != -1)
         {
            BusinessUnit bu= new BusinessUnit(rs.getLong(DEFAULTBU_ID));
            customer.setDefaultBU(bu); 
         }
         if (DEFAULTBUCODE != -1 && customer.getDefaultBU() != null)
            customer.getDefaultBU().setCode(rs.getString(DEFAULTBUCODE));
         if (DEFAULTBUDESCRIPTION != -1 && customer.getDefaultBU() != null)
            customer.getDefaultBU().setDescription(rs.getString(DEFAULTBUDESCRIPTION));
         // The common customer is a second Customer holding only id and number, read from
         // CUSTOMER.COMMONCUSTOMER_ID and the C2 join.
         if (COMMONCUSTOMER != -1)
         {
             customer.setCommonCustomer(new Customer(rs.getLong(COMMONCUSTOMER_ID)));
             customer.getCommonCustomer().setNumber(rs.getLong(COMMONCUSTOMER));
         }
         return customer;
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
         return null;
      }
   }
   
   
   /**
    * Reads a row of the full select list by walking a running column index, so its read order must
    * match getAllSqlColumnsSearchField column for column, built with the same feature flags. The
    * first 42 columns are fixed; each flag then consumes its own columns where the SELECT places
    * them, between further unconditional groups. Business unit, currency and, with hasTrade,
    * delivery-term details are loaded through the passed delegates. SQL and number-format failures
    * go to the handler and yield null.
    */
   public Customer fillCustomer_ForAllColumns(ResultSet rs, Session session, IPDBusinessUnit pdBusinessUnit, IPDCurrency pdCurrency, IPDDeliveryTerm pdDeliveryTerm, boolean bPayByCust, boolean hasBDE, boolean hasMasterAccountManagement, boolean hasDirectInvoiceAllServices, boolean loadInformPriceUpdate, boolean hasTrade, boolean loadMainLockerCustomer, boolean hasCUSTOMERBONUS, boolean hasWebPlannedData) throws ServerArchipelException
   {
      Customer cust = new Customer();
      try
      {
        int idx = 1;
        long    id = rs.getLong(idx++);
         cust.setID(id);
        cust.setNumber(rs.getLong(idx++));
        cust.setName(rs.getString(idx++));
        cust.setSearchName(rs.getString(idx++));
        Address visitAddress = new Address(rs.getLong(idx++));
            visitAddress.setStreet(rs.getString(idx++));
            visitAddress.setZipCodeNotNull(rs.getString(idx++));
            visitAddress.setCity(rs.getString(idx++));
        cust.setVisitAddress(visitAddress);
        cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
        // Fills in the default business unit through the delegate, which costs one lookup per row.
        pdBusinessUnit.loadInfo(cust.getDefaultBU());
         cust.setLockerManagement( rs.getString(idx++).equals("Y") );
        // getLong returns 0 for SQL NULL, so the wasNull check right after the read is what tells
        // a missing label layout from an id of 0.
        long codeLabelLayoutID = rs.getLong(idx++);
        if (rs.wasNull())
           cust.setCodeLabelLayout(null);
        else
         cust.setCodeLabelLayout( new LabelLayout(codeLabelLayoutID) );
        long nameLabelLayoutID = rs.getLong(idx++);
        if (rs.wasNull())
           cust.setNameLabelLayout(null);
        else
         cust.setNameLabelLayout( new LabelLayout(nameLabelLayoutID) );
        cust.setSplitInvoices(rs.getInt(idx++));
        cust.setPaymentType(rs.getInt(idx++));
        Currency currency = new Currency(rs.getLong(idx++));
        // Currency details are loaded through the delegate before the currency is attached to the
        // customer.
        pdCurrency.loadInfo(currency);
            cust.setCurrency(currency);
        cust.setLegalName(rs.getString(idx++));
        cust.setConsignmentNoteLevel(rs.getInt(idx++));
        cust.setEdiMethod(rs.getInt(idx++));
        cust.setOwnedContainer(rs.getInt(idx++));
        cust.setCustomerRelated(rs.getInt(idx++));
        // This column is a sub-select that returns the customer's own id when a
        // CUSTOMERRESIDENTIALSETTINGS row exists; NULL or a non-positive value leaves the customer
        // without settings.
        long crSettingsID = rs.getLong(idx++);
        if (rs.wasNull() || crSettingsID <= 0)
        	cust.setCustomerResidentialSettings(null);
        else
        	cust.setCustomerResidentialSettings(new CustomerResidentialSettings(crSettingsID));
        cust.setChargeLossCharge(rs.getString(idx++).equals("Y"));
        cust.setDateInactive(rs.getDate(idx++));
        cust.setDateActive(rs.getDate(idx++));
        cust.setPhoneNo(rs.getString(idx++));
        cust.setActive("Y".equals(rs.getString(idx++)));
        cust.setDebtor( new Debtor(rs.getLong(idx++)) );
        cust.getDebtor().setNumber(rs.getLong(idx++));
        cust.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
        cust.getMasterAccount().setNumber(rs.getLong(idx++));
        cust.setCocNumber(rs.getString(idx++));
        cust.setUseMasterAccount(rs.getInt(idx++));
        cust.setContractUsage(rs.getInt(idx++));
            cust.setSuppressPrintDelNote("Y".equals(rs.getString(idx++)));
            // An empty or NULL ranking leaves the customer without a ranking; otherwise a ranking
            // object with id -1 carries just the ranking text from the sub-select.
            String ranking = rs.getString(idx++);
            if (ranking != null && !ranking.isEmpty())
            {
               CustomerRanking cr = new CustomerRanking(-1);
               cr.setRanking(ranking);
               cust.setCustomerRanking(cr);
            }
        cust.setExtraname1(rs.getString(idx++));
            cust.setAllocationMethod(rs.getInt(idx++));
            cust.setAutoLoadPacking("Y".equals(rs.getString(idx++)));
            cust.setPrintLoadOptimizerDocument(rs.getByte(idx++));
            cust.setCustomerType(rs.getInt(idx++));
            // The ordering stock room id is read with getInt and widened to long; wasNull turns a
            // NULL into no stock room.
            long idOrderingStockRoom = rs.getInt(idx++);
            cust.setOrderingStockRoom(rs.wasNull() ? null : new StockRoom(idOrderingStockRoom));
            cust.setContractCoefficient(rs.getDouble(idx++));
            // Pay-by block: three columns from the CBI/C1 join. When the pay-by link is NULL the
            // number and name columns are skipped by advancing idx twice, which keeps every later
            // read aligned with the SELECT.
            if (bPayByCust)
            {
               //select CBI.PAYBYCUSTOMER_LINK_ID , C1.CUSTOMERNUMBER, C1.NAME
                long paybycustiID = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    cust.setCustomerBillingInfo(new CustomerBillingInfo(id));
                    cust.getCustomerBillingInfo().setPayByCustomer(new Customer(paybycustiID));
                    cust.getCustomerBillingInfo().getPayByCustomer().setNumber(rs.getLong(idx++));
                    cust.getCustomerBillingInfo().getPayByCustomer().setName(rs.getString(idx++));
                }
                else
                {
                    idx++;
                    idx++;
                }
            }
         // Common customer id and number come from CUSTOMER.COMMONCUSTOMER_ID and the outer-joined
         // C2; wasNull is checked after the number read, so a common customer is set only when C2
         // matched.
         if (hasBDE)
         {
            long commoncustID = rs.getLong(idx++);
            long commoncustNumber = rs.getLong(idx++);
            if (!rs.wasNull())
            {
                cust.setCommonCustomer(new Customer(commoncustID));
                cust.getCommonCustomer().setNumber(commoncustNumber);
            }
         }
         // B.MASTERACCOUNT
          if (hasMasterAccountManagement)
          {
              // Master account management adds two columns from the B alias and stores them on the
              // master account object built from the fixed columns above.
              cust.getMasterAccount().setUseMasterAccount(rs.getInt(idx++));
              cust.getMasterAccount().setMasterAccountRelation(rs.getInt(idx++));
          }
          // Allocation method, customer related and customer type are read again from this later
          // column group and overwrite the values set above; both reads come from the same
          // CUSTOMER columns.
          cust.setAllocationMethod(rs.getInt(idx++));
          cust.setPhasedDeliveryWO(rs.getInt(idx++));
          cust.setDefaultInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
          cust.setAllowPartialInvoicing("Y".equals(rs.getString(idx++)));
          cust.setPhasedDeliverySalesNotes(rs.getInt(idx++));
          cust.setCustomerRelated(rs.getInt(idx++));
          // A delivery term is attached only for a non-NULL id, and its details are loaded through
          // the delegate only when hasTrade is set.
          long idDeliveryTerms = rs.getLong(idx++);
          if (!rs.wasNull())
          {
              cust.setDeliveryTerm( new DeliveryTerm( idDeliveryTerms) );
              if (hasTrade)
                 pdDeliveryTerm.load(cust.getDeliveryTerm());
         }
          cust.setCustomerType(rs.getInt(idx++));
          if (hasDirectInvoiceAllServices)
              cust.setDirectInvAllServices("Y".equals(rs.getString(idx++)));
          if (loadInformPriceUpdate)
              cust.setInformPriceUpdate("Y".equals(rs.getString(idx++)));
          // Locker main block: main customer type, sort customer id, then a "number*name" text
          // from CUSTOMER_LINK split at the first '*', so "1042*North Site" gives number 1042 and
          // name "North Site". A NULL sort customer id skips the text column; a non-numeric number
          // part raises NumberFormatException, which the catch handles.
          if (loadMainLockerCustomer)
          {
              cust.setMainCustomerType(rs.getInt(idx++));
              long sortID = rs.getLong(idx++);
              if (!rs.wasNull())
              {
                  cust.setSortCustomer(new Customer(sortID));
                  String s=rs.getString(idx++);
                  cust.getSortCustomer().setNumber(Long.parseLong(s.substring(0, s.indexOf('*'))));
                  cust.getSortCustomer().setName(s.substring(s.indexOf('*')+1, s.length()));
              } else
                  idx++;
          }
          if (hasCUSTOMERBONUS)
          {
              cust.setBonusPayable("Y".equals(rs.getString(idx++)));
              cust.setBonus(rs.getDouble(idx++));
              cust.setBonusInterval(rs.getInt(idx++));
          }
          // Charge residual value is unconditional, so it sits between the optional bonus and web
          // planned data groups in both the reader and the SELECT.
          cust.setChargeResidualValue("Y".equals(rs.getString(idx++)));
          if (hasWebPlannedData)
              cust.setAllowRecalcPlannedData(rs.getInt(idx++));
          cust.setSalesOrderDisc(rs.getDouble(idx++));
          return cust;
      }
      catch (SQLException|NumberFormatException e)
      {
         ExceptionHandlerServer.handle(e);
         return null;
      }
   }
  
  /**
   * Walks the result set of a statement prepared by createAndPrepareStatement and returns its
   * customers, with visibleColumnsSpecification choosing the reduced or the full reader. With
   * alsoNotExisting, rows with id 0 come from the CUSTOMER_LINK half of the union and become bare
   * customers keyed by CUSTOMER_LINK_ID. Full-layout rows may trigger per-row quality-grade and
   * rag-reason queries on the stored connection. On a caught exception the list built so far is
   * returned.
   */
  public ArrayList getArrayCollection(ResultSet rs, Session session, ProxyCallbackProgressListener proxyPL, boolean alsoNotExisting, boolean justFirstRecord, PreparedStatement stmt1, boolean visibleColumnsSpecification, IPDBusinessUnit pdBusinessUnit, IPDCurrency pdCurrency, IPDDeliveryTerm pdDeliveryTerm, boolean bPayByCust, boolean hasBDE, boolean hasMasterAccountManagement, boolean hasTrade, int noRecord, boolean hasDirectInvoiceAllServices, boolean loadInformPriceUpdate, boolean searchForQualityGrade, boolean loadMainLockerCustomer, boolean hasCUSTOMERBONUS, boolean hasWebPlannedData, boolean customerRagReason) throws ServerArchipelException
  {
     ArrayList  vectorCustomers = null;
     ResultSet rs1 = null;
          try
    {
      // noRecord only sets the list's initial capacity; it does not limit how many rows are read.
      vectorCustomers = new ArrayList(noRecord);
      while (rs.next())
      {
       if (visibleColumnsSpecification)
        {
         long     id = rs.getLong(1);
         Customer customer= new Customer(id);
         if (NUMBER != -1)
            customer.setNumber(rs.getLong(NUMBER));
         // Union rows from CUSTOMER_LINK carry 0 as CUSTOMER_ID; their link id is read by column
         // name and only number and name are kept before moving to the next row.
         if (alsoNotExisting && id == 0)
         {
            customer.setID(rs.getLong(rs.findColumn("CUSTOMER_LINK_ID")));
            if (NAME != -1)
               customer.setName(rs.getString(NAME));
            vectorCustomers.add(customer);
            if (proxyPL != null)
            {
               proxyPL.incrementBar();
               proxyPL.setMessage("");
            }
            continue;
         }
         // Matched rows are rebuilt by the visible-column reader and stored as DTOs, while link
         // rows above are stored as plain Customer objects, so callers of this mode can receive
         // both kinds in one list.
         customer = fillCustomer_ForVisibleColumns(rs, session);
         vectorCustomers.add(DTOCustomerAssembler.createDTOCustomer(customer)); // dto
        }else
        {
            // The full layout places id, number and name in columns 1 to 3 in both union halves,
            // so a link row can be recognised and kept before the full reader runs.
            Customer cust = new Customer();
            long     id = rs.getLong(1);
            cust.setID(id);
            cust.setNumber(rs.getLong(2));
            cust.setName(rs.getString(3));
            if (alsoNotExisting && id == 0)
            {
               cust.setID(rs.getLong(rs.findColumn("CUSTOMER_LINK_ID")));
                vectorCustomers.add(cust);
               if (proxyPL != null)
               {
                  proxyPL.incrementBar();
                     proxyPL.setMessage("");
          }
                    continue;
                }
            cust = fillCustomer_ForAllColumns(rs, session, pdBusinessUnit, pdCurrency, pdDeliveryTerm, bPayByCust, hasBDE, hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate, hasTrade, loadMainLockerCustomer, hasCUSTOMERBONUS, hasWebPlannedData);
                
                // One extra query per customer fetches the quality grade id and its priority; the
                // outer join leaves the id NULL when no grade is assigned, which clears the grade
                // and skips the priority.
                if (searchForQualityGrade)
                {
                    String newSql = "select "
                                     + " c.qualitygrade_id,"
                                     + " q.priority "
                                     + " FROM CUSTOMER C"
                                     + " LEFT OUTER JOIN  QUALITYGRADE Q"
                                     + " ON C.QUALITYGRADE_ID = Q.QUALITYGRADE_ID"
                                     + " WHERE C.CUSTOMER_ID = ? ";
                    
                    PreparedStatement stmt2 = null;
                   ResultSet rs2 = null;
                    try
                   {
                     // Uses the connection stored by createAndPrepareStatement; statement and
                     // result set are closed in the finally block even when the query fails.
                     stmt2 = con.prepareStatement(newSql);
                      stmt2.setLong(1, cust.getID());
                     rs2 = stmt2.executeQuery();
                      if (rs2.next())
                      {
                          long idQG = rs2.getLong(1);
                         if (rs2.wasNull())
                             cust.setQualityGrade(null);
                      else
                         cust.setQualityGrade( new QualityGrade( idQG ) );
                         if (cust.getQualityGrade() != null)
                            cust.getQualityGrade().setPriority(rs2.getInt(2));
                      }
                   }
                   finally
                   {
                     if (rs2 != null)
                            rs2.close();
                      if (stmt2 != null)
                            stmt2.close();
                   }
                 }
                // The query returns the constant 1 for each rag reason of the customer, and that
                // constant is never NULL, so any row sets the flag true; with no rows the flag is
                // left as the customer already had it.
                if (customerRagReason)
                {
                    String newSql = "select 1 from customerragreason cr" + "\n"+
                                       "where cr.customer_id = ? ";
                    PreparedStatement stmt2 = null;
                    ResultSet rs2 = null;
                    try
                    {
                        stmt2 = con.prepareStatement(newSql);
                        stmt2.setLong(1, cust.getID());
                        rs2 = stmt2.executeQuery();
                        if (rs2.next())
                        {
                            rs2.getLong(1);
                            if (rs2.wasNull())
                                cust.setHasRagReasons(false);
                            else
                                cust.setHasRagReasons(true);
                        }
                    }
                    finally
                    {
                        if (rs2 != null)
                            rs2.close();
                        if (stmt2 != null)
                            stmt2.close();
                    }
                }
            // Only customers read through the full reader reach this add; link rows already left
            // the iteration through continue.
            vectorCustomers.add(cust);
                }
            // The progress listener advances once per row in both modes; link rows advance it in
            // their own branch before continue.
            if (proxyPL != null)
            {
               proxyPL.incrementBar();
            proxyPL.setMessage("");
            }
         // With justFirstRecord the method returns after the first non-link row, and the finally
         // block still closes stmt1.
         if (justFirstRecord)
             {
                 return vectorCustomers;
            }
            }
      } catch (ProcessCancelledException | ServerArchipelException | SQLException e)
      {
         ExceptionHandlerServer.handle(e);
      }
      finally
      {
        // Closing stmt1 also closes its result set under JDBC statement rules, so the caller
        // cannot reuse either after this method returns.
        try
        {
          if (stmt1!= null) stmt1.close();
          if (rs1 != null) rs1.close();
        } catch (Exception e)
        {
           ExceptionHandlerServer.handle(e);
        }
      }
    return vectorCustomers;
  } 
  
  
   /**
    * Returns null; customer lists in this helper are produced by getArrayCollection.
    */
   public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
   {
      return null;
   }
   

   /**
    * Overload that prepares the row query rather than a count by passing false for
    * returnOnlyNumberOfRecords.
    */
   public PreparedStatement createAndPrepareStatement(PDCustomer pdCustomer, SelectionCriteria sc, Session session, String visibleColumnsSpecification, boolean onlyDebtors, boolean haveSoilWCateg, boolean haveCleanWCateg, boolean alsoNotExisting, boolean hasBDE, boolean hasMasterAccountManagement, boolean hasInternalCalc, boolean hasDirectInvoiceAllServices, boolean loadInformPriceUpdate, boolean loadLockerMainCustomer, boolean hasCUSTOMERBONUS, boolean hasGarmentsWearersPortal, boolean hasWebPlannedData, ArrayList allowedGarmentInsurances) throws ServerArchipelException, SQLException
    {
       return createAndPrepareStatement( pdCustomer,  sc,  session,  visibleColumnsSpecification,  onlyDebtors,  haveSoilWCateg,  haveCleanWCateg,  alsoNotExisting,  hasBDE,  hasMasterAccountManagement,  hasInternalCalc,  hasDirectInvoiceAllServices,  loadInformPriceUpdate,  loadLockerMainCustomer,  hasCUSTOMERBONUS,  hasGarmentsWearersPortal,  hasWebPlannedData,  allowedGarmentInsurances,  false);
    }
   

   /**
    * Builds the search statement in stages: remove each special filter key from sc and turn it
    * into SQL text plus bind values, render the remaining conditions through
    * pdCustomer.getSQLWhere, assemble columns, tables, WHERE and filters with an optional UNION
    * over unmatched CUSTOMER_LINK rows, add ORDER BY, then prepare and bind placeholders left to
    * right. With returnOnlyNumberOfRecords the select is a COUNT and no ORDER BY is added. Any
    * exception is handled and null is returned.
    */
   public PreparedStatement createAndPrepareStatement(PDCustomer pdCustomer, SelectionCriteria sc, Session session, String visibleColumnsSpecification, boolean onlyDebtors, boolean haveSoilWCateg, boolean haveCleanWCateg, boolean alsoNotExisting, boolean hasBDE, boolean hasMasterAccountManagement, boolean hasInternalCalc, boolean hasDirectInvoiceAllServices, boolean loadInformPriceUpdate, boolean loadLockerMainCustomer, boolean hasCUSTOMERBONUS, boolean hasGarmentsWearersPortal, boolean hasWebPlannedData, ArrayList allowedGarmentInsurances, boolean returnOnlyNumberOfRecords) throws ServerArchipelException, SQLException
   {
       
      PreparedStatement stmt = null;
      // Filter fragments default to empty strings so they can be concatenated into the statement
      // unconditionally; numeric filter values default to -1 or 0 and are bound only when
      // positive.
      String sqlFiltersBU = "";
      String sqlFiltersConsInv = "";
      long filterForBUID = 0;

      // Count of placeholders in sqlFiltersBU that take a business unit id. Most BU keys assign it
      // outright, so the last one processed sets it; the repeatable DP key adds 2 per occurrence
      // instead.
      int numberOfBUBindings = 0;
      int numberOfPlantBindings = 0;
      long filterForPlantID = 0;
      String remitIdentification = null;
      String referenceNo = null;
      boolean searchJustForInactive = false;
      String filterForConsolidatedInvoice =null;
      UserGroup filterForBUPerUserGroup =null;
      String sqlFiltersBUPerUserGroup = "";
      String sqlFiltersOnCustDelDays="";
      String sqlFiltersFutureActive = "";
      String sqlFilterForNotDebtors = "";
      String sqlFiltersPlant = "";
      String sqlFilterForCluster = "";
      String sqlFilterForRegularOrInternalCustomersOnly = "";
      String sqlFilterCAInternalProcessBU = "";
      String sqlFilterDefaultOrProcessingOrInvoiceingOrInternalBusinessUnit ="";
      String sqlFilterDefaultOrProcessingOrInvoicingBusinessUnit ="";
      String sqlFilterCAInternalProcessBU_StandAlone = "";
      String sqlFilterCAInternalOrProcessBU = "";
      String sqlCommonForFiltersBUandFilterCAInternalProcessBU = "";
      String sqlEXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU = "";
      String sqlFilterExistsContractCustomer = "";
      long filterForCluster = -1L;
      // Record which business unit filter was taken; of these, only the four tested before the
      // internal-process merge change how the statement is built.
      boolean selectBUSSINESSUNIT_ID_DorPorI = false;
      boolean selectBUSSINESSUNIT_ID_DorI = false;
      boolean selectBUSSINESSUNIT_ID_DorP = false;
      boolean selectBUSSINESSUNIT_ID_DorPorInternal = false;
      boolean selectBUSSINESSUNIT_ID_DorPandPD = false;
      boolean selectBUSSINESSUNIT_ID_DorP_SR = false;
      boolean selectBUSSINESSUNIT_ID_PorI = false;
      boolean selectBUSSINESSUNIT_ID_PorIorDandnotCA = false;
      boolean selectBUSSINESSUNIT_ID_CAPBUinORDBUforBU = false;
      boolean selectExistsInSortBatchContents = false;
      boolean selectIsLinkedToWebUser = false;
      boolean selectPLANT_ID_DorP = false;
      boolean selectPLANT_ID_Default = false;
      boolean selectBUSSINESSUNIT_ID_AndNotCA = false;
      boolean selectFutureDate = false;
      boolean filterHasSurveyType = false;
      Boolean filterForPWB = null;
      Integer filterForPWBScannedOut = null;
      SelectionCriteria.ConditionObject co = null;
      String orderByColumn = null;
      String orderType = null;
      String sqlFilterForEDIFAKTOIO = "";
      String sqlFilterForRemitIdentification = "";
      String sqlFilterForReferenceNoPayByOrBillToCust = "";
      String sqlFilterInvoicesPerActivity = "";
      String sqlFilterForDeliveryDayID = "";
      String sqlFilterForPackingDayID = "";
      String sqlFilterForORDeliveryBU = "";
      String sqlFilterForORProcessingBU = "";
      String sqlFilterForMasterAgreement = "";
      long invFreqNrForInvoiceFrequencyPerAcitvity = -1L;
      long filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU = -1;
      long filterCUST_ACTIVITIES_INTERNAL_PROCESS = -1;
      long filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE = -1;
      long filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS = -1;
      long filterEXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU = -1;
      long filterContract_ID = -1;
      long filterCUST_ACTIVITIES_PROCESS_CURRENT_BU = -1;
      boolean filterForRegularOrInternalCustomersOnly = false;
      long filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = -1L;
      long filterForDefaultOrProcessingOrInvoicingBusinessUnitId = -1L;
      long filterForDeliveryDayID =  -1L;
      long filterForPackingDayID =  -1L;
      long filterForORDeliveryBU = -1L;
      long filterForORProcessingBU = -1L;
      String filterForNationalAccount = null;
      String filterForChain = null;
      long filterForBelongsToMA = -1L;
      long filterForBelongsToDebtor = -1L;
      long  filterForExistInvoiceHeaderForBusinessUnitID = -1L;
      String sqlFilterForNationalAccount = "";
      String sqlFilterForChain = "";
      String sqlFilterForBelongsToMA = "";
      String sqlFilterForBelongsToDebtor = "";
      String sqlFilterForGuaranteedMinimumDelivery = "";
      long filterForRelatedPLPCProductID = -1L;
      long filterForRelatedPLPCSizeID = -1L;
      boolean filterForPLPCCustomerRelated = false;
      String sqlFilterForPLPC = "";
      boolean filterForReferenceWeighingSoilOrClean = false;
      String sqlFilterForExistInvoiceHeaderForBusinessUnitID = "";
      try
      {
         // The connection is kept in a field because getArrayCollection runs its per-row queries
         // on it after this method returns.
         con = Transaction.getConnection();
         
         // valable visible columns ?
         if (!visibleColumnsSpecification.equals(""))
         {
            // Positions are computed only for a non-empty spec; with an empty spec the full column
            // list and the full row reader are used instead.
            extractVisibilityOfColumns(visibleColumnsSpecification);
            setUpNeededColumns();
         }

         String sqlColumns =  "";
         String sqlTables = "";
         String sqlDynamic = "";
         int i, j;
         String whereClause = null;

         // Look for an orderColumn of the ConditionObject
         co = sc.getConditionForField("orderByColumnName");
         // A requested sort column is translated to the select aliases: "deliveryaddress.city"
         // becomes "a_city" and "customernumber" becomes "custNumber". It is applied later only if
         // that alias occurs in the statement text.
         if (co != null) {
            // clear ConditionObject from the SelectionCriteria
            orderByColumn = (String) co.value;
            if (orderByColumn.startsWith("deliveryaddress."))
                orderByColumn = orderByColumn.replaceFirst("deliveryaddress.", "a_");
            else
            if (orderByColumn.equals("customernumber"))
                orderByColumn = "custNumber" ;
            sc.removeCondition(co);

            co = sc.getConditionForField("orderType");
            if (co != null) {
               // Only ASC or DESC, in any case and after trimming, is accepted as sort direction
               // and stored with a leading space; anything else leaves the database default
               // ascending order.
               String requestedOrderType = co.value != null ? ((String) co.value).trim() : "";
               if ("ASC".equalsIgnoreCase(requestedOrderType) || "DESC".equalsIgnoreCase(requestedOrderType))
                  orderType = " " + requestedOrderType;
               sc.removeCondition(co);
            }
         }
         
         // Each special key from here on is read and then removed from sc, so the later
         // getSQLWhere call does not render it and sc.getNoConditions no longer counts it when
         // bind positions are computed.
         co = sc.getConditionForField("filterForEDIFAKTOIO");
         if ( co != null )
         {
            sc.removeCondition(co);
            // EDI filter: customers whose own billing info has sendinvoiceby 3, or whose pay-by
            // customer's billing info has it; the text binds nothing.
            sqlFilterForEDIFAKTOIO = " AND ((select c.sendinvoiceby from customerbillinginfo c where c.customer_id = CUSTOMER.Customer_Id) = 3 OR " +
                                     "CUSTOMER.CUSTOMER_ID In (SELECT CUSTOMERBILLINGINFO.CUSTOMER_ID " +
                                     "  FROM CUSTOMERBILLINGINFO, CUSTOMER payByCust, CUSTOMERBILLINGINFO cbi " +
                                     " WHERE CUSTOMERBILLINGINFO.PAYBYCUSTOMER_LINK_ID = payByCust.CUSTOMER_id AND " +
                                     "cbi.CUSTOMER_id = payByCust.CUSTOMER_id AND " +
                                     "       cbi.sendinvoiceby  = 3 ))";
         }

         co = sc.getConditionForField("INVOICEFREQUENCYPERACTIVITY");
         if ( co != null )
         {
            // A missing value becomes -1, and only a positive frequency id adds the filter,
            // written into the SQL as a number. Customers splitting invoices per activity match
            // through an activity with that frequency, the others through their own frequency. The
            // key is removed in every case.
            invFreqNrForInvoiceFrequencyPerAcitvity = (co.value != null ? ((Long)co.value).longValue() : -1);
            if (invFreqNrForInvoiceFrequencyPerAcitvity > 0)
            {
                sqlFilterInvoicesPerActivity = " AND ( (CUSTOMER.SPLITINVOICESPERACTIVITY = 'Y' AND \n" +
                        "          EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA \n" +
                        "                  WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID \n" +
                        "                     AND CA.INVOICEFREQUENCY_ID = " + invFreqNrForInvoiceFrequencyPerAcitvity + ") \n" +
                        "        ) \n" +
                        "      OR \n" +
                        "        (CUSTOMER.SPLITINVOICESPERACTIVITY = 'N' AND " +
                        "         CUSTOMER.INVOICEFREQUENCY_ID = " + invFreqNrForInvoiceFrequencyPerAcitvity + ") \n" +
                        "      ) ";
            }
            sc.removeCondition(co);
         }

         co = sc.getConditionForField("filterForRemitIdentification");
         if (co != null){
            // Remit identification is escaped by doubling quotes and inlined as a literal together
            // with the current business unit id; customers qualify as bill-to customers of
            // matching AR transactions of that unit.
            long bu_ID = session.getCurrentBusinessUnit().getID();
            remitIdentification = escapeSqlLiteral((String) co.value);
            sqlFilterForRemitIdentification = 
                  " AND CUSTOMER.CUSTOMER_ID IN ( " +
                  "select distinct(a.billtocustomer_link_id) " +
                  " from artransaction a where a.businessunit_id = "+ bu_ID + " and a.remitidentification = '" + remitIdentification + "' )";
            sc.removeCondition(co);
         }

         co = sc.getConditionForField("filterForMasterAgreement");
         if (co != null){
            // Master agreement: restricts to customers that are their own debtor and whose
            // MASTERACCOUNT value is not 3; no value is bound.
            sqlFilterForMasterAgreement = " AND CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID " +
                                          " AND CUSTOMER.MASTERACCOUNT <>  3";
            sc.removeCondition(co);
         }

         co = sc.getConditionForField("filterForReferenceNoPayByOrBillToCust");
         if (co != null){
            // Reference number search over AR transactions: a customer qualifies as the pay-by
            // customer, if any, or else the bill-to customer of a transaction with that remit
            // identification, provided the bill-to or pay-by customer's default unit belongs to
            // the current user's group. User id and escaped reference are inlined, so nothing is
            // bound.
            long systemUser_ID =  session.getSysUserProfile().getID();
            referenceNo = escapeSqlLiteral((String) co.value);
            sqlFilterForReferenceNoPayByOrBillToCust = 
               " AND CUSTOMER.CUSTOMER_ID IN ( select distinct (nvl(VPAYBY.CUSTOMER_ID, a.billtocustomer_link_id))\n" +
               "  from artransaction a\n  " +
               "LEFT OUTER JOIN((INVOICEHEADER H\n " +
               " LEFT OUTER JOIN (SELECT IEX.INVOICEHEADER_ID,\n" +
               "                          PB.CUSTOMER_ID,\n" +
               "                          PB.DEFAULTBUSINESSUNIT_ID\n" +
               "                     FROM INVOICEHEADEREXTRAINFO IEX, CUSTOMER PB\n" +
               "                    WHERE IEX.PAYBYCUSTOMER_LINK_ID = PB.CUSTOMER_ID\n" +
               "                      AND PB.Defaultbusinessunit_Id IN (SELECT BUPUG.BUSINESSUNIT_ID\n" +
               "                                    FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n" +
               "                                         USERGROUP                 UG,\n" +
               "                                         SYSTEMUSER                SU\n" +
               "                                   WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n" +
               "                                     AND SU.USERGROUP_ID = UG.USERGROUP_ID\n" +
               "                                     AND SU.SYSTEMUSER_ID = " + systemUser_ID + ")) VPAYBY ON VPAYBY.INVOICEHEADER_ID =\n" +
               "                                                                     H.INVOICEHEADER_ID)) ON A.INVOICEHEADER_ID = H.INVOICEHEADER_ID\n" +
               " where (  (select billTo.Defaultbusinessunit_Id\n" +
               "            from customer billTo\n" +
               "            where billTo.Customer_Id = a.billtocustomer_link_id) IN (SELECT BUPUG.BUSINESSUNIT_ID\n" +
               "                                    FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n" +
               "                                         USERGROUP                 UG,\n" +
               "                                         SYSTEMUSER                SU\n" +
               "                                   WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n" +
               "                                     AND SU.USERGROUP_ID = UG.USERGROUP_ID\n" +
               "                                     AND SU.SYSTEMUSER_ID = " + systemUser_ID + " ) \n"+
               "        OR VPAYBY.Defaultbusinessunit_Id IN (SELECT BUPUG.BUSINESSUNIT_ID\n" +
               "                                    FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n" +
               "                                         USERGROUP                 UG,\n" +
               "                                         SYSTEMUSER                SU\n" +
               "                                   WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n" +
               "                                     AND SU.USERGROUP_ID = UG.USERGROUP_ID\n" +
               "                                     AND SU.SYSTEMUSER_ID = " + systemUser_ID + " ) )\n" +
               "   and a.remitidentification = '" + referenceNo + "' )\n";
            sc.removeCondition(co);
         }

         co = sc.getConditionForField("filterForDeliveryDayID");
         if ( co != null )
         {
            // Delivery and packing day values must be Long; they are cast and inlined, and a value
            // of another type raises ClassCastException, which ends in the catch and a null
            // statement.
            filterForDeliveryDayID = ((Long)co.value).longValue();
            sqlFilterForDeliveryDayID = " AND CUSTOMER.CUSTOMER_ID IN\n" +
                                        "       (SELECT RS.CUSTOMER_ID\n" +
                                        "          FROM ROUTESTOP RS, ROUTE R\n" +
                                        "         WHERE RS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID\n" +
                                        "           AND RS.ROUTE_ID = R.ROUTE_ID\n" +
                                        "           AND R.DRIVINGDAY_ID = " + filterForDeliveryDayID + " )\n";

            sc.removeCondition(co);
         }

         co = sc.getConditionForField("filterForPackingDayID");
         if ( co != null )
         {
            filterForPackingDayID = ((Long)co.value).longValue();
            sqlFilterForPackingDayID = " AND CUSTOMER.CUSTOMER_ID IN\n" +
                                       "       (SELECT RS.CUSTOMER_ID\n" +
                                       "          FROM ROUTESTOP RS, ROUTE R\n" +
                                       "         WHERE RS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID\n" +
                                       "           AND RS.ROUTE_ID = R.ROUTE_ID\n" +
                                       "           AND R.PACKINGDAY_ID = " + filterForPackingDayID + " )\n";
            sc.removeCondition(co);
         }

         co = sc.getConditionForField("filterForORDeliveryBU");
         if ( co != null )
         {
            // OR delivery unit: with internal calculation the OR unit is matched to the activity's
            // internal processing unit, and a value above -1 must also equal that internal unit;
            // without it the value is compared directly to ORBUSINESSUNIT_ID. Everything is
            // inlined and the subquery is closed last.
            filterForORDeliveryBU = ((Long)co.value).longValue();
            sqlFilterForORDeliveryBU = " AND CUSTOMER.CUSTOMER_ID IN\n" +
                                       " (SELECT CA.CUSTOMER_ID FROM CUSTOMERACTIVITIES CA, ORDELIVERBUSINESSUNIT OD\n" +
                                       " WHERE CA.PROCESSBUSINESSUNIT_ID = OD.DELIVERTOBUSINESSUNIT_ID\n";
            if (hasInternalCalc)
               sqlFilterForORDeliveryBU += "   AND CA.INTERNALPROCESSINGBU_ID = OD.ORBUSINESSUNIT_ID\n";
            else
               sqlFilterForORDeliveryBU += " AND OD.ORBUSINESSUNIT_ID = " + filterForORDeliveryBU;
            if (filterForORDeliveryBU > -1 && hasInternalCalc)
               sqlFilterForORDeliveryBU += "  AND CA.Internalprocessingbu_Id = " + filterForORDeliveryBU;
            sqlFilterForORDeliveryBU += " ) ";
            sc.removeCondition(co);
         }

         co = sc.getConditionForField("filterForORProcessingBU");
         if ( co != null )
         {
            // Same construction for the processing side, except that with internal calculation the
            // value is compared to the activity's processing unit.
            filterForORProcessingBU = ((Long)co.value).longValue();
            sqlFilterForORProcessingBU = " AND CUSTOMER.CUSTOMER_ID IN\n" +
                                       " (SELECT CA.CUSTOMER_ID FROM CUSTOMERACTIVITIES CA, ORDELIVERBUSINESSUNIT OD\n" +
                                       " WHERE CA.PROCESSBUSINESSUNIT_ID = OD.DELIVERTOBUSINESSUNIT_ID\n";
            if (hasInternalCalc)
               sqlFilterForORProcessingBU += "   AND CA.INTERNALPROCESSINGBU_ID = OD.ORBUSINESSUNIT_ID\n";
            else
               sqlFilterForORProcessingBU += " AND OD.ORBUSINESSUNIT_ID = " + filterForORProcessingBU;
            if (filterForORProcessingBU > -1 && hasInternalCalc)
               sqlFilterForORProcessingBU += "  AND CA.PROCESSBUSINESSUNIT_ID = " + filterForORProcessingBU;
            sqlFilterForORProcessingBU += " ) ";
            sc.removeCondition(co);
         }

         // Default unit, default invoice unit, or an activity invoicing or processing at the unit:
         // four placeholders, all bound to the same id. The PI, DI and most later BU keys replace
         // sqlFiltersBU rather than extending it, so the last one processed decides the text and
         // the placeholder count.
         co = sc.getConditionForField("businessunit_id");
         if (co != null){
            sqlFiltersBU = " AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or" +
               " CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ? or" +
               " CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE" +
               " CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?)) ";
            filterForBUID = ((Long)co.value).longValue();
            sc.removeCondition(co);
            numberOfBUBindings = 4;
            selectBUSSINESSUNIT_ID_DorPorI = true;
            
         }

         co = sc.getConditionForField("PIbusinessunit_id");
         if (co != null){
            sqlFiltersBU = " AND " + 
               "  CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE" +
               " CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?) ";
            filterForBUID = ((Long)co.value).longValue();
            sc.removeCondition(co);
            numberOfBUBindings = 2;
            selectBUSSINESSUNIT_ID_PorI = true;
         }

         co = sc.getConditionForField("DIbusinessunit_id");
         if (co != null){
            sqlFiltersBU = " AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or" +
               " CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ? or" +
               " CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.INVOICEBUSINESSUNIT_ID = ?)) ";
            filterForBUID = ((Long)co.value).longValue();
            sc.removeCondition(co);
            numberOfBUBindings = 3;
            selectBUSSINESSUNIT_ID_DorI = true;
         }

         // The DP key may appear several times: each occurrence appends its own two-placeholder
         // condition, stores its id and adds 2 to the count. With ids 7 and 9 the count is 4 and
         // the binding loop assigns 7, 7, 9, 9 through index iBU / 2. The loop ends once no DP
         // condition remains in sc.
         List<Long> filterForBUIDs = new ArrayList<>();
         do {
            co = sc.getConditionForField("DPbusinessunit_id");
            if (co != null) {
               sqlFiltersBU += " AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or CUSTOMER.CUSTOMER_ID IN " +
                       "(SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.PROCESSBUSINESSUNIT_ID = ?)) ";
               filterForBUIDs.add(((Long) co.value));
               sc.removeCondition(co);
               numberOfBUBindings += 2;
               selectBUSSINESSUNIT_ID_DorP = true;
            }
         } while (co != null);

         co = sc.getConditionForField("BUSSINESSUNIT_ID_DorPorInternal");
         if (co != null){
            sqlFiltersBU = " AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or " +
               "      CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA " +
               "                               WHERE CA.PROCESSBUSINESSUNIT_ID = ? or CA.INTERNALPROCESSINGBU_ID = ?)) ";
            filterForBUID = ((Long)co.value).longValue();
            sc.removeCondition(co);
            numberOfBUBindings = 3;
            selectBUSSINESSUNIT_ID_DorPorInternal = true;
         }
         co = sc.getConditionForField("DPbusinessunit_idAndPlantDepartment");
         if (co != null)
         {
             // Combines the DP business unit test with the session's current plant department, on
             // the customer itself or on one of its departments; the department id is inlined and
             // two placeholders take the unit id.
             sqlFiltersBU = " AND ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.PROCESSBUSINESSUNIT_ID = ?)) AND (CUSTOMER.PLANTDEPARTMENT_ID = " + session.getCurrentPlantDepartmentID() + ") \n" +
                     "OR (EXISTS\n" +
                     "  (SELECT \n" +
                     "    DEPARTMENT.PLANTDEPARTMENT_ID\n" +
                     "  FROM DEPARTMENT\n" +
                     "  LEFT OUTER JOIN CONTACTPERSON\n" +
                     "  ON DEPARTMENT.CONTACTPERSON_ID = CONTACTPERSON.CONTACTPERSON_ID\n" +
                     "  LEFT OUTER JOIN PLANTDEPARTMENT PD\n"  +
                     "  ON DEPARTMENT.PLANTDEPARTMENT_ID  = PD.PLANTDEPARTMENT_ID\n" +
                     "  WHERE DEPARTMENT.CUSTOMER_ID      = CUSTOMER.CUSTOMER_ID \n" +
                     "  AND DEPARTMENT.PLANTDEPARTMENT_ID = " + session.getCurrentPlantDepartmentID() + "\n" +
                     "  ))\n" +
                     ") ";
             filterForBUID = ((Long)co.value).longValue();
             sc.removeCondition(co);
             numberOfBUBindings = 2;
             selectBUSSINESSUNIT_ID_DorPandPD = true;
         }

         co = sc.getConditionForField("DPbusinessunit_id_sr");
         if (co != null){
         // Stock-room variant: default or processing unit equal to the id or managed by it through
         // V_STOCKROOMBUSINESSUNITS, plus, with internal calculation, an internal processing unit
         // match. That optional clause adds a fifth placeholder, hence 5 or 4.
         sqlFiltersBU = " AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or" +
              " CUSTOMER.DEFAULTBUSINESSUNIT_ID IN (SELECT V_STOCKROOMBUSINESSUNITS.BU_ID FROM" + 
              "        V_STOCKROOMBUSINESSUNITS WHERE V_STOCKROOMBUSINESSUNITS.MANAGINGBU_ID = ?) OR" + 
              " CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE" + 
              "   CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND (" + 
              " CA.PROCESSBUSINESSUNIT_ID = ? or CA.PROCESSBUSINESSUNIT_ID IN (SELECT " + 
              "V_STOCKROOMBUSINESSUNITS.BU_ID FROM V_STOCKROOMBUSINESSUNITS WHERE V_STOCKROOMBUSINESSUNITS.MANAGINGBU_ID = ? ) ) )" + 
              ( hasInternalCalc ? " OR" +
                        "        CUSTOMER.CUSTOMER_ID IN" +
                        "        (SELECT CUSTOMER_ID" +
                        "            FROM CUSTOMERACTIVITIES CA" +
                        "           WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND CA.INTERNALPROCESSINGBU_ID = ?)" +
                        "        ":
                        "" ) +
              ") ";
       filterForBUID = ((Long)co.value).longValue();
       sc.removeCondition(co);
            numberOfBUBindings = hasInternalCalc ? 5 : 4;
            selectBUSSINESSUNIT_ID_DorP_SR = true;
         }

         co = sc.getConditionForField("CPInotCAbusinessunit_id");
         if (co != null){
            // Activities invoiced or processed at the unit, or, for customers without such
            // activities, a default or default invoice unit equal to it; six placeholders with the
            // same id.
            sqlFiltersBU = " AND ( exists " + 
               "(SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA " + 
               "              WHERE CUSTOMER.CUSTOMER_ID = CA.CUSTOMER_ID and " + 
               "                    (CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?)) " +
               "     \t" +
               "or ( (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? OR CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ?) " + 
               "     \t  \t and not exists (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA " + 
               "     \t            \t \t\t\t\tWHERE CUSTOMER.CUSTOMER_ID = CA.CUSTOMER_ID and " + 
               "                             (CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?)) " + 
               "\t\t\t\t\t ) " + 
               "\t\t) ";
           filterForBUID = ((Long)co.value).longValue();
           sc.removeCondition(co);
            numberOfBUBindings = 6;
            selectBUSSINESSUNIT_ID_PorIorDandnotCA = true;
         }

         co = sc.getConditionForField("CAPBUinORDBUforBUbusinessunit_id");
         if (co != null){
            // Customers with an activity processed at a delivery unit linked to the given OR unit;
            // one placeholder.
            sqlFiltersBU = " AND exists (SELECT CA.CUSTOMER_ID\n" +
               "          FROM CUSTOMERACTIVITIES CA\n" +
               "         WHERE CUSTOMER.CUSTOMER_ID = CA.CUSTOMER_ID\n" +
               "           and CA.PROCESSBUSINESSUNIT_ID IN\n" +
               "               (SELECT ORBU.DELIVERTOBUSINESSUNIT_ID\n" +
               "                  FROM ORDELIVERBUSINESSUNIT ORBU\n" +
               "                 WHERE ORBU.ORBUSINESSUNIT_ID = ?))";
           filterForBUID = ((Long)co.value).longValue();
           sc.removeCondition(co);
            numberOfBUBindings = 1;
            selectBUSSINESSUNIT_ID_CAPBUinORDBUforBU = true;
         }

         co = sc.getConditionForField("ExistsInSortBatchContents");
         if (co != null)
         {
            // Restricts to customers present in SORTBATCHCONTENTS; the text has no placeholder and
            // leaves the id and count as they were set before.
            sqlFiltersBU = " AND CUSTOMER.CUSTOMER_ID IN\n" +
                           "(SELECT DISTINCT S.CUSTOMER_ID\n" +
                           " FROM SORTBATCHCONTENTS S)";
           sc.removeCondition(co);
            selectExistsInSortBatchContents = true;
         }
          
          
         co = sc.getConditionForField("IsLinkedToWebUser");
         if (co != null)
         {
            // Customers with an activity invoiced or processed at the unit who are also linked to
            // a web user; the text holds two placeholders.
            sqlFiltersBU = " AND (CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE" +
                      " CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?))\n" +
                                                           "  AND CUSTOMER.CUSTOMER_ID IN \n" +
                                                           "(SELECT DISTINCT WUC.CUSTOMER_ID \n" +
                                                           " FROM WEBUSERCUSTOMER WUC)";

           sc.removeCondition(co);
            numberOfBUBindings = 2;
            selectIsLinkedToWebUser = true;
         }           
         
         co = sc.getConditionForField("DPplant_id");
         if (co != null){
            // Plant filters compare BUSINESSUNIT.PLANT_ID, so an extra BUSINESSUNIT table is added
            // to the FROM list further down when one is set; the DP variant has two placeholders,
            // the default-plant variant one.
            sqlFiltersPlant = " AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID AND BUSINESSUNIT.PLANT_ID = ? or" +
               " CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA, BUSINESSUNIT BUP WHERE CA.PROCESSBUSINESSUNIT_ID = BUP.BUSINESSUNIT_ID AND BUP.PLANT_ID = ? )) ";
            filterForPlantID = ((Long)co.value).longValue();
            sc.removeCondition(co);
            numberOfPlantBindings = 2;
            selectPLANT_ID_DorP = true;
         }
         
         
         co = sc.getConditionForField("DefaultPlant_id");
         if (co != null){
            sqlFiltersPlant = " AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID AND BUSINESSUNIT.PLANT_ID = ?) ";
            filterForPlantID = ((Long)co.value).longValue();
            sc.removeCondition(co);
            numberOfPlantBindings = 1;
            selectPLANT_ID_Default = true;
         }
         
         
         co = sc.getConditionForField("inactive");
         if (co != null){
            // The inactive search adds its own WHERE part later, with two date placeholders bound
            // to today's date.
            searchJustForInactive = true;
            sc.removeCondition(co);
         }

         co = sc.getConditionForField("consolidatedinvoice");
         if (co != null){
            // The consolidated invoice value is escaped and inlined; the debtor's billing info
            // must carry it.
            filterForConsolidatedInvoice = escapeSqlLiteral((String)co.value);
            sqlFiltersConsInv = " AND CUSTOMER.DEBTOR_ID IN (SELECT CBI.CUSTOMER_ID " +
               "FROM CUSTOMERBILLINGINFO CBI " +
               "WHERE CBI.CUSTOMER_ID = CUSTOMER.DEBTOR_ID AND CBI.CONSOLIDATEDINVOICE = '" + filterForConsolidatedInvoice + "') ";
            sc.removeCondition(co);
         }

          co = sc.getConditionForField("ExistsContractCustomer");
          // A contract id of -1 means no filter: the key is removed without adding SQL. Other
          // values add an EXISTS over the contract's customers with one placeholder bound to the
          // id.
          if (co != null && (Long)co.value != -1)
          {
            sqlFilterExistsContractCustomer = "AND (EXISTS (SELECT 1" +
                                              " FROM CONTRACTCUSTOMER CC JOIN CONTRACT CO ON CO.CONTRACT_ID = CC.CONTRACT_ID" +
                                              " WHERE CC.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID" +
                                              " AND CO.CONTRACT_ID = ?" +
                                              "))" ;
             filterContract_ID = ((Long)co.value).longValue();
             sc.removeCondition(co);
          }
          else if (co != null && (Long)co.value == -1)
             sc.removeCondition(co);
                  
         co = sc.getConditionForField("userGroupForFilterBU");
         if (co != null){
            
            // Restricts to default units assigned to the session user's group, with the group id
            // inlined. The three user-group keys that follow append to this string with +=, so
            // several can combine.
            filterForBUPerUserGroup =  session.getSysUserProfile().getUserGroup();
            sqlFiltersBUPerUserGroup = " AND CUSTOMER.DEFAULTBUSINESSUNIT_ID IN (SELECT BUUG.BUSINESSUNIT_ID FROM BUSINESSUNITSPERUSERGROUP BUUG WHERE BUUG.USERGROUP_ID = " +
                                       String.valueOf(filterForBUPerUserGroup.getID()) + " ) ";
            sc.removeCondition(co);
         }
          
          // Broader variant: the default unit, or an activity invoicing or processing at a unit of
          // the user's group.
          co = sc.getConditionForField("userGroupForFilterBU_orPBU_orI");
          if (co != null)
          {
              long filterForBUPerUserGroupID =  session.getSysUserProfile().getUserGroup().getID();
              sqlFiltersBUPerUserGroup += " AND (" +
                                          " ( CUSTOMER.DEFAULTBUSINESSUNIT_ID IN " + 
                                          "(SELECT BUUG.BUSINESSUNIT_ID FROM BUSINESSUNITSPERUSERGROUP BUUG WHERE " +
                                          "BUUG.USERGROUP_ID = " + String.valueOf(filterForBUPerUserGroupID) +  " ))  OR " +  
                                          "( CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE " + 
                                          " CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND "+
                                          " (CA.INVOICEBUSINESSUNIT_ID IN   "+
                                          " (SELECT BUUG.BUSINESSUNIT_ID FROM BUSINESSUNITSPERUSERGROUP BUUG WHERE " +
                                          "BUUG.USERGROUP_ID = " + String.valueOf(filterForBUPerUserGroupID) +  " ))" +
                                          " OR (CA.PROCESSBUSINESSUNIT_ID IN "+
                                          " (SELECT BUUG.BUSINESSUNIT_ID FROM BUSINESSUNITSPERUSERGROUP BUUG WHERE " +
                                          "BUUG.USERGROUP_ID = " + String.valueOf(filterForBUPerUserGroupID) +  " )) ) ) ) " ;

              sc.removeCondition(co);
          }
          
          // Variant matching the default unit or an activity's invoicing unit in the user's group.
          co = sc.getConditionForField("userGroupForFilterBU_orIBU");
          if (co != null){
              long filterForBUPerUserGroupID =  session.getSysUserProfile().getUserGroup().getID();
              sqlFiltersBUPerUserGroup += 
                 "    AND ((CUSTOMER.DEFAULTBUSINESSUNIT_ID IN "+
                 "        (SELECT BUUG.BUSINESSUNIT_ID "+
                 "             FROM BUSINESSUNITSPERUSERGROUP BUUG "+
                 "            WHERE BUUG.USERGROUP_ID = " + String.valueOf(filterForBUPerUserGroupID) +")) OR "+
                 "        (CUSTOMER.CUSTOMER_ID IN "+
                 "        (SELECT CUSTOMER_ID "+
                 "             FROM CUSTOMERACTIVITIES CA "+
                 "            WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "+
                 "              AND (CA.INVOICEBUSINESSUNIT_ID IN "+
                 "                  (SELECT BUUG.BUSINESSUNIT_ID "+
                 "                      FROM BUSINESSUNITSPERUSERGROUP BUUG "+
                 "                     WHERE BUUG.USERGROUP_ID = "+String.valueOf(filterForBUPerUserGroupID)+")))))" +
                 " ";
              sc.removeCondition(co);
          }

          // Variant matching the default unit or an activity's processing unit in the user's
          // group.
          co = sc.getConditionForField("userGroupForFilterBU_orPBU");
          if (co != null)
          {
              long filterForBU_orPBUPerUserGroupID =  session.getSysUserProfile().getUserGroup().getID();
              sqlFiltersBUPerUserGroup += " AND (" +
                                          " ( CUSTOMER.DEFAULTBUSINESSUNIT_ID IN " +
                                          "(SELECT BUUG.BUSINESSUNIT_ID FROM BUSINESSUNITSPERUSERGROUP BUUG WHERE " +
                                          "BUUG.USERGROUP_ID = " + String.valueOf(filterForBU_orPBUPerUserGroupID) +  " ))  OR " +
                                          "( CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE " +
                                          " CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND "+
                                          " (CA.PROCESSBUSINESSUNIT_ID IN "+
                                          " (SELECT BUUG.BUSINESSUNIT_ID FROM BUSINESSUNITSPERUSERGROUP BUUG WHERE " +
                                          "BUUG.USERGROUP_ID = " + String.valueOf(filterForBU_orPBUPerUserGroupID) +  " )) ) ) ) " ;
              sc.removeCondition(co);
          }
          
         
         co = sc.getConditionForField("selectgarmentcustomers");
         if (co != null){
            // Customers with a delivery day for merchandise type 2; nothing is bound.
            sqlFiltersOnCustDelDays = " AND (CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERDELIVERYDAY CD WHERE CD.TYPEOFMERCHADISE = 2))";
            sc.removeCondition(co);
         }
         
         co = sc.getConditionForField("CUSTOMERFUTUREACTIVE");
         futureDate = null;
         if (co != null){
            // Future-active: active customers either within their period on the given date (active
            // on or before it, inactive on or after it) or starting on or after it. All three
            // placeholders receive the same date when binding.
            sqlFiltersFutureActive = " AND ((CUSTOMER.ACTIVE = 'Y' AND CUSTOMER.DATEACTIVE <= ? AND CUSTOMER.DATEINACTIVE >= ?)    OR    (CUSTOMER.ACTIVE = 'Y' AND CUSTOMER.DATEACTIVE >= ? )) ";
            futureDate = (Date)co.value;
            sc.removeCondition(co);
            selectFutureDate = true;
         }

          
          co = sc.getConditionForField("hassurveytype");
          if (co != null)
          {
              // The value must be a Boolean; true later adds a subquery requiring a
              // CUSTOMERSURVEYTYPE row.
              filterHasSurveyType = (Boolean) co.value;
              sc.removeCondition(co);
          }
          
          co = sc.getConditionForField("");
          if (co != null)
          {
              filterHasSurveyType = (Boolean) co.value;
              sc.removeCondition(co);
          }
          
          co = sc.getConditionForField("filterForPWB");
          if (co != null)
          {
              // filterForPWB true requires a residential settings row and false requires none;
              // without the key both kinds pass.
              filterForPWB = (Boolean) co.value;
              sc.removeCondition(co);
          }
          co = sc.getConditionForField("filterForPWBScannedOut");
          if (co != null)
          {
              // Integer compared with the customer's OUTREGISTRATION value and written into the
              // SQL as a number.
              filterForPWBScannedOut = (Integer) co.value;
              sc.removeCondition(co);
          }
          
         co = sc.getConditionForField("filterForNotDebtors");
         if (co != null){
            // Excludes customers that are their own debtor; appended to the WHERE part directly.
            sqlFilterForNotDebtors = " AND CUSTOMER.CUSTOMER_ID <> CUSTOMER.DEBTOR_ID";
            sc.removeCondition(co);
         }
      
         co = sc.getConditionForField("contactpersonname");
         String stmpWhereCP="";
         
         if (co != null){
             // Contact person name and phone each add an IN subquery over CONTACTPERSON, with the
             // condition text produced by pdCustomer.getOneWhereClause from the operator and the
             // value's text. This text is placed right after the WHERE part and before the
             // business unit filters.
             stmpWhereCP = " AND ( CUSTOMER.customer_id in (select cp.customer_id from contactperson cp where cp.customer_id = customer.customer_id and " +  
                            pdCustomer.getOneWhereClause(  "contactpersonname", "cp.name", co.relOperator, co.value.toString(), true) + " ) ) ";
            sc.removeCondition(co);
         }
         co = sc.getConditionForField("contactpersonphone");
         if (co != null)
         {
             stmpWhereCP += " AND ( CUSTOMER.customer_id in (select cp.customer_id from contactperson cp where cp.customer_id = customer.customer_id and " +
                     pdCustomer.getOneWhereClause("contactpersonphone", "cp.phone", co.relOperator, co.value.toString(), true) + " ) )";
            sc.removeCondition(co);
         }
          
          co = sc.getConditionForField("BUSSINESSUNIT_ID_AndNotCA");
          if (co != null){
             // Default unit equal to the id for customers without activities, or an activity
             // invoiced at it; two placeholders.
             sqlFiltersBU = " AND (" +
                "(CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? and not exists " +
                "                     (SELECT CA.activity_id FROM CUSTOMERACTIVITIES CA WHERE \n" +
                "                     CA.CUSTOMER_ID = A.Customer_Id) ) or" +
                " CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE" +
                " CA.INVOICEBUSINESSUNIT_ID = ?)) ";
             filterForBUID = ((Long)co.value).longValue();
             sc.removeCondition(co);
             numberOfBUBindings = 2;
             selectBUSSINESSUNIT_ID_AndNotCA = true;
          }

         co = sc.getConditionForField("cluster_id");
         if (co != null){
            // Operator code 13 selects customers in no cluster and binds nothing; any other
            // operator requires membership in the given cluster through one placeholder.
            if (co.relOperator == 13)
               sqlFilterForCluster = " AND NOT EXISTS (SELECT 1 "+
                                     "         FROM CUSTOMERSPERCLUSTER CPC "+
                                     "         WHERE CPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)";
            else
            {
               sqlFilterForCluster = " AND EXISTS (SELECT 1 "+
                     "         FROM CUSTOMERSPERCLUSTER CPC "+
                     "         WHERE CPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "+
                     "          AND CPC.CLUSTER_ID = ?) ";
               filterForCluster = ((Long)co.value).longValue();
            }
            sc.removeCondition(co);
         }
         
         co = sc.getConditionForField("filterForRegularOrInternalCustomersOnly");
         if (co != null){
            // Two customer-type placeholders, bound to 1 and 0 below when the condition's value is
            // true.
            sqlFilterForRegularOrInternalCustomersOnly = "  AND (CUSTOMER.customertype = ? or CUSTOMER.customertype = ? ) ";
            filterForRegularOrInternalCustomersOnly = ((Boolean)co.value).booleanValue();
            sc.removeCondition(co);
         }
         
         co = sc.getConditionForField("CAinternalprocesssingbu_id");
         if (co != null){
            // Internal-processing unit filter; sqlFilterCAInternalProcessBU is shared with the
            // next key and with processedbu_id, which may rewrite it.
            sqlFilterCAInternalProcessBU = " AND EXISTS (SELECT 1" +
                                           "          FROM CUSTOMERACTIVITIES CA" +
                                           "          WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID" +
                                           "           AND CA.INTERNALPROCESSINGBU_ID = ?) ";
            filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU = ((Long)co.value).longValue();
            sc.removeCondition(co);
         }
         
         co = sc.getConditionForField("CAinternalProcesssBU_id");
         // Same EXISTS text from a second key; -1 removes the key without a filter.
         if (co != null && (Long)co.value != -1){
            sqlFilterCAInternalProcessBU = " AND EXISTS (SELECT 1" +
                                           "          FROM CUSTOMERACTIVITIES CA" +
                                           "          WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID" +
                                           "           AND CA.INTERNALPROCESSINGBU_ID = ?) ";
            filterCUST_ACTIVITIES_INTERNAL_PROCESS = ((Long)co.value).longValue();
            sc.removeCondition(co);
         }
         else if (co != null && (Long)co.value == -1)
            sc.removeCondition(co);
         
         co = sc.getConditionForField("BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv_or_Intern");
         if (co != null){
             // Default unit, or any activity processing, invoicing or internally processing there:
             // four placeholders bound to the same id.
             sqlFilterDefaultOrProcessingOrInvoiceingOrInternalBusinessUnit = " AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? \n " + 
                        "    OR \n " +  
                        "    EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID \n " + 
                        "            AND (CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ? OR CA.INTERNALPROCESSINGBU_ID = ?))) \n";
            filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = ((Long)co.value).longValue();
            sc.removeCondition(co);
         }
         
         co = sc.getConditionForField("BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv");
         if (co != null){
             // Same without the internal processing unit: three placeholders.
             sqlFilterDefaultOrProcessingOrInvoicingBusinessUnit = " AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? \n " +
                        "    OR \n " +
                        "    EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID \n " +
                        "            AND (CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?))) \n";
            filterForDefaultOrProcessingOrInvoicingBusinessUnitId = ((Long)co.value).longValue();
            sc.removeCondition(co);
         }
         
         
         co = sc.getConditionForField("CAinternalProcesssBU_id_StandAlone");
         if (co != null && (Long)co.value != -1){
            // Stand-alone copy of the internal processing filter with its own string and bind
            // value, so it is never merged with the BU filter below.
            sqlFilterCAInternalProcessBU_StandAlone = " AND EXISTS (SELECT 1" +
                                           "          FROM CUSTOMERACTIVITIES CA" +
                                           "          WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID" +
                                           "           AND CA.INTERNALPROCESSINGBU_ID = ?) ";
            filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE = ((Long)co.value).longValue();
            sc.removeCondition(co);
         }
         else if (co != null && (Long)co.value == -1)
            sc.removeCondition(co);
         
          co = sc.getConditionForField("EXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU");
          if (co != null && (Long)co.value != -1)
          {
              // Activity processing or invoicing at the unit, or default or default invoice unit
              // equal to it: four placeholders bound to the same id; -1 removes the key without a
              // filter.
              sqlEXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU = " AND (EXISTS (SELECT 1" +
                                                                "          FROM CUSTOMERACTIVITIES CA" +
                                                                "          WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID" +
                                                                "           AND (CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?)) " +
                                                                "OR CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? OR " +
                                                                "CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ?)";
              filterEXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU = ((Long)co.value).longValue();
              numberOfBUBindings = 4;
              sc.removeCondition(co);
          }
          else if (co != null && (Long)co.value == -1)
              sc.removeCondition(co);

         co = sc.getConditionForField("processedbu_id");
         if (co != null)
         {
            // processedbu_id refines an internal processing filter already taken. After
            // CAinternalprocesssingbu_id the filter becomes processing unit OR internal unit, in
            // two EXISTS; after CAinternalProcesssBU_id it becomes one activity matching both
            // units. In both cases the processing id is bound before the internal id.
            if (filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU > 0)
            {
               sqlFilterCAInternalProcessBU =   " AND (" +
                  "\t\t\t\t\tEXISTS (SELECT 1" +
                  "          FROM CUSTOMERACTIVITIES CA" +
                  "          WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID" +
                  "           AND CA.PROCESSBUSINESSUNIT_ID = ?) " +
                  "\t\t\t\t\tOR" +
                  "\t\t\t\t\tEXISTS (SELECT 1 " +
                  "\t          FROM CUSTOMERACTIVITIES CA " +
                  "\t\t        WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                  "\t\t          AND CA.INTERNALPROCESSINGBU_ID = ?)" +
                  "        )";
               filterCUST_ACTIVITIES_PROCESS_CURRENT_BU = ((Long)co.value).longValue();
               sc.removeCondition(co);
            }

            if (filterCUST_ACTIVITIES_INTERNAL_PROCESS > 0)
            {
               sqlFilterCAInternalProcessBU = " AND EXISTS (SELECT 1 " +
                                              "         FROM CUSTOMERACTIVITIES CA" +
                                              "         WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID" +
                                              "           AND ( CA.PROCESSBUSINESSUNIT_ID = ? and CA.INTERNALPROCESSINGBU_ID = ? ) ) ";
               filterCUST_ACTIVITIES_PROCESS_CURRENT_BU = ((Long)co.value).longValue();
            }
         }
         // When an internal-processing filter coexists with one of four default/processing BU
         // filters, the two are OR-ed instead of AND-ed. substring(4) drops the leading " AND" of
         // each fragment, so both must start with exactly that text: " AND (CUSTOMER..." becomes "
         // (CUSTOMER..." inside " AND ( ... OR ... )". The combined string replaces both fragments
         // in the statement.
         if (      (   filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU > 0
                     || filterCUST_ACTIVITIES_INTERNAL_PROCESS > 0         )
            &&
                   (
                         selectBUSSINESSUNIT_ID_DorPorI
                      || selectBUSSINESSUNIT_ID_DorP
                      || selectBUSSINESSUNIT_ID_DorPandPD
                      || selectBUSSINESSUNIT_ID_DorPorInternal
                    )
            )
         {
            sqlCommonForFiltersBUandFilterCAInternalProcessBU = " AND ( " + sqlFiltersBU.substring(4) +
                                                                " OR " + sqlFilterCAInternalProcessBU.substring(4) + ")";
         }
         co = sc.getConditionForField("CAinternalOrProcesssBU_id");
         if (co != null && (Long)co.value != -1){
            // Internal or processing unit match within one activity; two placeholders with the
            // same id, and -1 removes the key without a filter.
            sqlFilterCAInternalOrProcessBU = " AND EXISTS (SELECT 1" +
                                             "          FROM CUSTOMERACTIVITIES CA" +
                                             "          WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID" +
                                             "           AND ( CA.INTERNALPROCESSINGBU_ID = ? or CA.PROCESSBUSINESSUNIT_ID = ? ) ) ";
            filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS = ((Long)co.value).longValue();
            sc.removeCondition(co);
         }
         else if (co != null && (Long)co.value == -1)
            sc.removeCondition(co);
                  
         co = sc.getConditionForField("filterForNationalAccount");
         if ( co != null )
         {
            // National account and chain codes are bound as strings into subqueries that resolve
            // each code to its id.
            sqlFilterForNationalAccount = " AND CUSTOMER.NATIONALACCOUNT_ID =\n" +
                                          "       (SELECT NA.NATIONALACCOUNT_ID FROM NATIONALACCOUNT NA WHERE NA.CODE = ?)";
            filterForNationalAccount = (String) co.value;
            sc.removeCondition(co);
         }

         co = sc.getConditionForField("filterForChain");
         if ( co != null )
         {
            sqlFilterForChain = " AND CUSTOMER.CHAIN_ID = " +
                                "(SELECT CHAIN.CHAIN_ID FROM CHAIN CHAIN WHERE CHAIN.CODE = ?) ";
            filterForChain = (String) co.value;
            sc.removeCondition(co);
         }
         
         co = sc.getConditionForField("filterForBelongsToMA");
         if ( co != null )
         {
            // Master account and debtor filters take a customer number, resolved by subquery to
            // that customer's id; each is bound only when positive.
            sqlFilterForBelongsToMA = " AND CUSTOMER.MASTERACCOUNT_ID =\n" +
                                          "       (SELECT CUST.CUSTOMER_ID\n" +
                                          "          FROM CUSTOMER CUST\n" +
                                          "         WHERE CUST.CUSTOMERNUMBER = ?)";
            filterForBelongsToMA = ((Long) co.value).longValue();
            sc.removeCondition(co);
         }
         
         co = sc.getConditionForField("filterForBelongsToDebtor");
         if ( co != null )
         {
             
            sqlFilterForBelongsToDebtor = "AND CUSTOMER.DEBTOR_ID =\n" +
                                          "       (SELECT CUST.CUSTOMER_ID\n" +
                                          "          FROM CUSTOMER CUST\n" +
                                          "         WHERE CUST.CUSTOMERNUMBER = ?)";
            filterForBelongsToDebtor = (Long) co.value;
            sc.removeCondition(co);
         }
         
         co = sc.getConditionForField("filterForPLPCCustomerRelated");
         if ( co != null )
         {
            filterForPLPCCustomerRelated = (Boolean) co.value;
            sc.removeCondition(co);
         }

         co = sc.getConditionForField("filterForRelatedPLPCProductID");
         if ( co != null )
         {
            filterForRelatedPLPCProductID = ((Long) co.value);
            sc.removeCondition(co);
         }

         co = sc.getConditionForField("filterForRelatedPLPCSizeID");
         if ( co != null )
         { 
            filterForRelatedPLPCSizeID = ((Long) co.value);
            sc.removeCondition(co);
         }
         
         // Needs both product and size ids positive: the product list entry must be current
         // (active before and inactive after SYSDATE) and match the size or the size definition
         // coded '*'. The customer-related flag only adds a condition and no placeholder.
         if ( filterForRelatedPLPCProductID > 0 && filterForRelatedPLPCSizeID > 0 )
         {
            sqlFilterForPLPC = " AND EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC " +
                               "     WHERE PLPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                               "     AND PLPC.PRODUCT_ID = ? " +
                               "     AND (PLPC.SIZEDEFINITION_ID = ? OR PLPC.SIZEDEFINITION_ID = (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*')) " +
                               "     AND PLPC.DATEACTIVE <= SYSDATE " +
                               "     AND PLPC.DATEINACTIVE > SYSDATE" +
                               ( (filterForPLPCCustomerRelated) ? " AND PLPC.CUSTOMERRELATED = 'Y'" : "") + ")";
         } 


          co = sc.getConditionForField("filterForReferenceWeighingSoilAndClean");
          if (co != null)
          {
              // Reference weighing: requires a weighing category that is clean with reference
              // weighing, or soiled with soil reference weighing.
              filterForReferenceWeighingSoilOrClean = (Boolean) co.value;
              sc.removeCondition(co);
          }        
         
          co = sc.getConditionForField("filterForExistInvoiceHeaderForBusinessUnitID");
          if (co != null)
          {
              // Invoice-header variant replaces sqlFiltersBU: the businessunit_id test extended
              // with customers billed on an invoice header of the unit; five placeholders bound to
              // the same id.
              sqlFiltersBU = " and (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or \n" +
                                   " CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ? or \n" +
                                   " CUSTOMER.CUSTOMER_ID in \n" +
                                   " (select CUSTOMER_ID \n" +
                                     "    from CUSTOMERACTIVITIES CA \n" +
                                      " where CA.INVOICEBUSINESSUNIT_ID = ? \n" +
                                       " or CA.PROCESSBUSINESSUNIT_ID = ?) or exists \n" +
                                   " (select 1 \n" +
                                    " from INVOICEHEADER IH \n" +
                                     " where IH.BILLTOCUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID \n" +
                                      " and IH.INVOICEBUSINESSUNIT_ID = ?))"; 
              filterForExistInvoiceHeaderForBusinessUnitID = ((Long) co.value);
              sc.removeCondition(co);
              numberOfBUBindings = 5;
          }
          co = sc.getConditionForField("GUARANTEEDMINIMUMDELIVERY");
          if (co != null)
          {
              // Guaranteed minimum delivery: requires the CUSTOMEREXTRAINFO flag 'Y'; nothing is
              // bound.
              sqlFilterForGuaranteedMinimumDelivery = " and exists (select 1 " +
                                                      "          from CUSTOMEREXTRAINFO CEI " +
                                                      "         where CEI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                                                      "           and CEI.GUARANTEEDMINIMUMDELIVERY = 'Y')";
              sc.removeCondition(co);
          }

         
         // Runs only after every special key above has been removed, so the returned text covers
         // the ordinary field conditions alone.
         whereClause = pdCustomer.getSQLWhere(sc);

         // Both pay-by keys are only checked for presence, not removed; paybycustomer adds the
         // three pay-by columns, and either key adds the CBI/C1 join.
         boolean bPayByCust = sc.getConditionForField("paybycustomer") != null;
         boolean isPayByCust = (sc.getConditionForField("isPayByCustomer") != null);
          
          
          
          // Column list: a COUNT for a count query; the reduced list for a visible spec, with an
          // index hint on ADDRESS when street, zip or city is shown; otherwise the full list in
          // the order fillCustomer_ForAllColumns expects.
          if (returnOnlyNumberOfRecords)
            sqlColumns = "SELECT DISTINCT COUNT(1) ";    
         else if (!"".equals(visibleColumnsSpecification))
         {
            if (DELIVERYADRESS == -1 && ZIPCODE == -1 && CITY == -1)
               sqlColumns = "SELECT DISTINCT " + getNeededColumnNames();
            else
                sqlColumns = "SELECT /*+index(address XPKADDRESS)*/ DISTINCT " + getNeededColumnNames();
          
         }
         else
         {      
             sqlColumns = getAllSqlColumnsSearchField(bPayByCust, hasBDE, hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate, loadLockerMainCustomer, false, hasCUSTOMERBONUS, hasWebPlannedData);
         }


         // The FROM part mixes outer joins hanging off CUSTOMER with a comma list; A is the
         // debtor's and B the master account's CUSTOMER row, both joined in the base WHERE below.
         sqlTables = " from CUSTOMER  ";
         sqlTables += getTablesSearchField(isPayByCust, bPayByCust);
         // The C2 join serves the COMMONCUSTOMER column and the commoncustomernr condition
         // rendered by getSQLWhere.
         if ((sqlColumns.indexOf("COMMONCUSTOMER") > 0) || (sc.getConditionForField("commoncustomernr") != null))
             sqlTables += " left outer join CUSTOMER C2 on CUSTOMER.COMMONCUSTOMER_ID = C2.CUSTOMER_ID ";
         sqlTables += " , ADDRESS , CUSTOMER A, CUSTOMER B, BUSINESSUNIT BU "  + ((hasGarmentsWearersPortal)? ", CUSTOMERINTERNETOPTIONS CIO   " : " ");


         // Base joins for address, debtor, master account and default business unit; every later
         // condition is appended after them.
         sqlWhere = " where ADDRESS.ADDRESS_ID = CUSTOMER.VISITADDRESS_ID AND " +
            "CUSTOMER.DEBTOR_ID = A.CUSTOMER_ID AND " +
            "CUSTOMER.MASTERACCOUNT_ID = B.CUSTOMER_ID AND BU.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID ";



         // Inactive means flagged 'N' or outside its active period on today's date; these two
         // placeholders come first in the statement and are bound first.
         if (searchJustForInactive)
            sqlWhere += " AND (CUSTOMER.ACTIVE = 'N' OR " +
               "CUSTOMER.DATEACTIVE > ? OR CUSTOMER.DATEINACTIVE < ?) ";
          
          // Garments wearers portal: joins CUSTOMERINTERNETOPTIONS, requiring portal and web
          // wearers enabled and a delivery day of merchandise type 2.
          if (hasGarmentsWearersPortal)
            sqlWhere += " AND CUSTOMER.CUSTOMER_ID = CIO.CUSTOMER_ID \n AND " + 
                "CIO.GARMENTSWEBPORTAL = 'Y' AND CIO.ALLOWWEBWEARERS = 'Y' AND " +
                "EXISTS \n(SELECT 1 FROM CUSTOMERDELIVERYDAY CD WHERE CD.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                "AND CD.TYPEOFMERCHADISE = 2) ";

         if (selectFutureDate)
         {
            sqlWhere += sqlFiltersFutureActive;
         }//if (selectFutureDate)

         if (onlyDebtors)
            sqlWhere += " AND CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID ";
          
          if (filterHasSurveyType)
            sqlWhere += " AND CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERSURVEYTYPE GROUP BY CUSTOMER_ID) ";

         // The ordinary conditions follow the date placeholders in the text, so pdCustomer binds
         // them starting at the current j.
         if (whereClause != null)
         {
            sqlWhere += " and " + whereClause;
            
            if (whereClause.indexOf("CUSTOMERACTIVITIESI.") != -1)//getOneWhereClause using this alias
            {
                sqlTables += ", CUSTOMERACTIVITIES CUSTOMERACTIVITIESI ";
                sqlWhere += " and CUSTOMERACTIVITIESI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
            }
            if (whereClause.indexOf("CUSTOMERACTIVITIESP.") != -1)//getOneWhereClause using this alias
            {
                sqlTables += ", CUSTOMERACTIVITIES CUSTOMERACTIVITIESP ";
                sqlWhere += " and CUSTOMERACTIVITIESP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
            }     

            // add special filter for B.CUSTOMERNUMBER
            if (whereClause.indexOf("B.CUSTOMERNUMBER") != -1)
               sqlWhere += " AND CUSTOMER.MASTERACCOUNT <> 1 ";          


         }
          // Soiled and clean weighing-category requirements are independent and can both apply.
          if (haveSoilWCateg)
          {
              sqlWhere = sqlWhere.concat(" and exists (select WCPC.CUSTOMER_ID from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and WCPC.WEIGHTSOILED = 'Y') ");
          }
          if (haveCleanWCateg)
          {
              sqlWhere = sqlWhere.concat(" and exists (select WCPC.CUSTOMER_ID from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and WCPC.WEIGHTCLEAN = 'Y') ");
          }
          
          // filterForPWB picks EXISTS or NOT EXISTS over the residential settings; no placeholder.
          if (filterForPWB != null)
          {
              sqlWhere = sqlWhere.concat(" and " + ( (filterForPWB)?"": " not ") +" exists (select CRS.CUSTOMER_ID from CUSTOMERRESIDENTIALSETTINGS CRS " +
                                                    "WHERE CRS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ) ");
          }
          
          if (filterForPWBScannedOut != null)
          {
              sqlWhere = sqlWhere.concat(" and " + filterForPWBScannedOut + " = " +
                                                   " (select CRS.OUTREGISTRATION FROM CUSTOMERRESIDENTIALSETTINGS CRS WHERE CRS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ) ");
          }
          
          if (filterForReferenceWeighingSoilOrClean)
          {
              sqlWhere = sqlWhere.concat(" and exists (select WCPC.CUSTOMER_ID from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and " +
                                         "    \t((WCPC.WEIGHTCLEAN = 'Y' and WCPC.REFERENCEWEIGHING = 'Y') or " +
                                         "      (WCPC.WEIGHTSOILED = 'Y' and WCPC.REFERENCEWEIGHINGSOIL = 'Y')))");
          }
         if (!sqlFilterForNotDebtors.equals(""))
            sqlWhere = sqlWhere.concat(sqlFilterForNotDebtors);
          
          // a full set of insurance states needs no filter
          if (allowedGarmentInsurances != null && !allowedGarmentInsurances.isEmpty() && allowedGarmentInsurances.size() < 8)
          {
              // One allowed value uses =, seven use <> with the single missing value, and two to
              // six use IN with one placeholder each. For three values the loop adds "?, " twice
              // and then "?) ", giving IN (?, ?, ?).
              if (allowedGarmentInsurances.size() == 1)
              {
                  sqlWhere += " and CUSTOMER.GARMENTINSURANCE = ? ";
              }
              else
              {
                  if (allowedGarmentInsurances.size() == 7)
                  {
                      sqlWhere += " and CUSTOMER.GARMENTINSURANCE <> ? ";
                  }
                  else
                  {
                      sqlWhere += " and CUSTOMER.GARMENTINSURANCE IN (";
                      StringBuilder result = new StringBuilder(sqlWhere);
                      for (int iInV = 0; iInV < allowedGarmentInsurances.size() - 1; iInV++)
                         ABSUtil.concatenateStringsToStringBuilder(result, new String[]{"?, "});
                   sqlWhere = result.toString();
                      sqlWhere += "?) ";
                  }
              }
          }

         // Plant filters refer to BUSINESSUNIT without an alias, which this adds to the FROM list.
         if (!sqlFiltersPlant.equals(""))
            sqlTables += ", BUSINESSUNIT ";
         
         // The CUSTOMER_LINK half of the union can only repeat customer number and name
         // conditions, so a search name, zip code or city filter turns it off, also for the later
         // checks of this parameter. Otherwise a constant 0 CUSTOMER_LINK_ID column is added so
         // both halves have the same width.
         if (alsoNotExisting)
         {
            if (sqlWhere.indexOf("CUSTOMER.SEARCHNAME") > 0 || sqlWhere.indexOf("ADDRESS.ZIPCODE") > 0 || sqlWhere.indexOf("ADDRESS.CITY") > 0)
               alsoNotExisting = false;
            else
            {
                if (!returnOnlyNumberOfRecords)
                    sqlColumns += ", 0 CUSTOMER_LINK_ID";
            }
         }

         // Placeholders are filled strictly left to right, so each binding block below must follow
         // the order in which its filter text appears in this concatenation. The combined
         // BU/internal string, when built, stands in for both fragments.
         String sqlStatement = sqlColumns +
            sqlTables +
            sqlWhere + stmpWhereCP+
            (sqlCommonForFiltersBUandFilterCAInternalProcessBU.length() == 0 ? sqlFiltersBU + sqlFilterCAInternalProcessBU : sqlCommonForFiltersBUandFilterCAInternalProcessBU)+
            sqlFilterCAInternalProcessBU_StandAlone+
            sqlFiltersConsInv +
            sqlFilterExistsContractCustomer+
            sqlFiltersBUPerUserGroup+
            sqlFiltersOnCustDelDays +
            sqlFiltersPlant +
            sqlFilterForEDIFAKTOIO +
            sqlFilterForRemitIdentification +
            sqlFilterForReferenceNoPayByOrBillToCust +
            sqlFilterForDeliveryDayID +
            sqlFilterForPackingDayID +
            sqlFilterForORDeliveryBU +
            sqlFilterForORProcessingBU +
            sqlFilterInvoicesPerActivity +
            sqlFilterForCluster +
            sqlFilterForRegularOrInternalCustomersOnly +
            sqlEXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU +
            sqlFilterCAInternalOrProcessBU +
            sqlFilterForNationalAccount +
            sqlFilterForChain +
            sqlFilterForBelongsToMA+
            sqlFilterForBelongsToDebtor+
            sqlFilterForPLPC+
            sqlFilterDefaultOrProcessingOrInvoiceingOrInternalBusinessUnit+
            sqlFilterDefaultOrProcessingOrInvoicingBusinessUnit +
            sqlFilterForMasterAgreement+
            sqlFilterForExistInvoiceHeaderForBusinessUnitID + 
            sqlFilterForGuaranteedMinimumDelivery;            
          
         // UNION ALL with CUSTOMER_LINK rows that have no CUSTOMER_ID or 0 and whose number is not
         // in CUSTOMER. Both halves end with CUSTOMER_LINK_ID, which getArrayCollection reads for
         // id-0 rows; a count query unions a second COUNT row instead.
         if (alsoNotExisting)
         {
            if (returnOnlyNumberOfRecords)
               sqlStatement += " UNION ALL select distinct COUNT(1) ";
            else
            {
                // The second half mirrors the first half's columns:
                // getNeededColumnNames_NotExisting for a spec, otherwise the empty-columns variant
                // of the full list, which brings its own UNION ALL select.
                if (!visibleColumnsSpecification.equals(""))
                {
                    sqlStatement = sqlStatement + " UNION ALL select distinct  ";
                    sqlStatement += getNeededColumnNames_NotExisting();
                }
                else
                {
                    sqlStatement += getAllSqlColumnsSearchField(bPayByCust, hasBDE, hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate, loadLockerMainCustomer, true, hasCUSTOMERBONUS, hasWebPlannedData);
                }
                sqlStatement += ", CUSTOMER_LINK_ID ";
            }
            sqlStatement += " from CUSTOMER_LINK where nvl(CUSTOMER_LINK.CUSTOMER_ID, 0) = 0 and " +
                                         " CUSTOMER_LINK.CUSTOMERNUMBER NOT IN (SELECT CUSTOMER.CUSTOMERNUMBER from CUSTOMER)";

            StringBuilder b = new StringBuilder(sqlStatement);
            // Customer number and name conditions are repeated on CUSTOMER_LINK columns, one per
            // matching condition; their values are bound last, after every filter of the first
            // half.
            if (whereClause != null)
            {
               if (whereClause.indexOf("CUSTOMER.CUSTOMERNUMBER") != -1 && sc != null)
               {
                 for (int i1 = 0; i1 < sc.getNoConditions(); i1++)
                 {
                   if (sc.getField(i1).equals("customernumber"))
                          ABSUtil.concatenateStringsToStringBuilder(b, new String[]{" AND ", pdCustomer.getOneWhereClause("customernumber", "CUSTOMER_LINK.CUSTOMERNUMBER", sc.getRelOperator(i1))});
                 }
               }
               if (whereClause.indexOf("CUSTOMER.NAME") != -1 && sc != null)
               {
                 for (int i1 = 0; i1 < sc.getNoConditions(); i1++)
                 {
                   if (sc.getField(i1).equals("name"))
                          ABSUtil.concatenateStringsToStringBuilder(b, new String[]{" AND ", pdCustomer.getOneWhereClause("name", "CUSTOMER_LINK.NAME", sc.getRelOperator(i1))});
                 }
               }
             }
            sqlStatement = b.toString();
         }
          
         if (!returnOnlyNumberOfRecords)
         {
             // An explicit sort column is used only if the statement contains it preceded by a
             // space, compared case-insensitively; custNumber is added as tie-breaker unless it
             // already is the sort column.
             if (((orderByColumn != null) && (sqlStatement.toUpperCase().indexOf(" " + orderByColumn.toUpperCase()) > 0)))
             {
                 sqlStatement += " ORDER BY " + orderByColumn + (orderType != null ? orderType : "");
                 if (orderByColumn.toUpperCase().indexOf("CUSTNUMBER") < 0)
                     sqlStatement += ", custNumber";
             }
             else
             {
                 // Otherwise sc's ordered column indexes are mapped through
                 // getDBColumnNameByIndex, a negative index meaning DESC, and the trailing comma
                 // is cut: [1, -6] gives ORDER BY custNumber ,a_city DESC. Without either, rows
                 // are ordered by custNumber.
                 if (sc.getOrderedColumns() != null && sc.getOrderedColumns().size() > 0 )
                 {
                     Iterator orderedCols = sc.getOrderedColumns().iterator();
                     StringBuilder orderedStr = new StringBuilder(" ORDER BY ");
                     while (orderedCols.hasNext())
                     {
                         int idxCol = ((Integer)orderedCols.next()).intValue();
                         orderedStr.append(getDBColumnNameByIndex(Math.abs(idxCol)) + ( idxCol < 0 ? " DESC," : ","));
                     }
                     sqlStatement += orderedStr.toString().substring(0, orderedStr.length()-1) ;
                 }
                 else
                    sqlStatement+= " ORDER BY custNumber ";
             }
         }
          boolean isSqlDynamic = false;
         // With visible or ordered columns in sc, the FROM..WHERE slice, from the table text up to
         // ORDER BY or the end, goes to prepareDynamicSql together with the full statement; the
         // text it returns is prepared instead and its row-load variables are bound after all
         // others.
         if (sc.getVisibleColumns() != null || sc.getOrderedColumns() != null )
         {
             int idxFrom = sqlStatement.toUpperCase().indexOf(sqlTables.toUpperCase());
             int idxOrder = sqlStatement.toUpperCase().indexOf("ORDER BY");
             if (idxOrder < 0)
                 idxOrder = sqlStatement.length();
             
             String fromAndWhereClause = sqlStatement.substring(idxFrom, idxOrder);
             sqlDynamic = persistenceDelegateHelper.prepareDynamicSql(sc, fromAndWhereClause, "", "distinct CUSTOMER.customer_id", this, sqlStatement);
             // Scroll-insensitive, read-only result sets; getArrayCollection later closes the
             // statement it receives as stmt1.
             stmt = con.prepareStatement(sqlDynamic, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
             isSqlDynamic = true;
         }
         else
            stmt = con.prepareStatement( sqlStatement,
                                      ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
           
          
         //===== bind variables ====================================================
         j=1;
         // Both inactive-date placeholders get today's date at bind time.
         if (searchJustForInactive){
            stmt.setDate(j++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(j++, new java.sql.Date(System.currentTimeMillis()));
         }          
         if (selectFutureDate){
            stmt.setDate(j++, futureDate);
            stmt.setDate(j++, futureDate);
            stmt.setDate(j++, futureDate);
         }
         // pdCustomer binds the ordinary conditions from j; j is then recomputed assuming one
         // placeholder per remaining condition. With 2 conditions and the inactive filter,
         // positions 1-2 are dates, 3-4 conditions, and j becomes 2 + 2 + 0 + 1 = 5.
         if (whereClause != null ){
            pdCustomer.doBindVariables(j, stmt, sc);
            j = sc.getNoConditions() + (searchJustForInactive ? 2 : 0) + (selectFutureDate ? 3 : 0) + 1;
         }
          
          if (allowedGarmentInsurances != null && !allowedGarmentInsurances.isEmpty() && allowedGarmentInsurances.size() < 8)
          {
              // For seven allowed values the single missing one is bound to the <> placeholder,
              // testing values 0 to 7 in turn; for {0,1,2,4,5,6,7} the bound value is 3.
              if (allowedGarmentInsurances.size() == 7)
              {
                  if (!allowedGarmentInsurances.contains(0))
                      stmt.setInt(j++,0);
                  else if (!allowedGarmentInsurances.contains(1))
                      stmt.setInt(j++,1);
                  else if (!allowedGarmentInsurances.contains(2))
                      stmt.setInt(j++,2);
                  else if (!allowedGarmentInsurances.contains(3))
                      stmt.setInt(j++,3);
                  else if (!allowedGarmentInsurances.contains(4))
                      stmt.setInt(j++,4);
                  else if (!allowedGarmentInsurances.contains(5))
                      stmt.setInt(j++,5);
                  else if (!allowedGarmentInsurances.contains(6))
                      stmt.setInt(j++,6);
                  else if (!allowedGarmentInsurances.contains(7))
                      stmt.setInt(j++,7);

              }
              else//listed states
              {
                  // One value or two to six values: each is bound in list order and must be an
                  // Integer.
                  Iterator it = allowedGarmentInsurances.iterator();
                  while (it.hasNext())
                  {
                      Object obj = it.next();
                      stmt.setInt(j++, ((Integer)obj).intValue());
                  }
              }
          }

         // A positive single BU id fills all numberOfBUBindings placeholders; otherwise the DP ids
         // are used, two placeholders per id.
         if (filterForBUID > 0){
            //filter for businessUnit_id
            for (int iBU = 0; iBU < numberOfBUBindings; iBU++){
               stmt.setLong(j++, filterForBUID);              
            }
         }
         else if(filterForBUIDs != null && !filterForBUIDs.isEmpty()){
            for (int iBU = 0; iBU < numberOfBUBindings; iBU++){
               stmt.setLong(j++, filterForBUIDs.get(iBU / 2));
            }
         }
         
         // This filter runs its own loop with numberOfBUBindings, which it set to 4.
         if (filterEXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU > 0){
            for (int iBU = 0; iBU < numberOfBUBindings; iBU++){
               stmt.setLong(j++, filterEXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU);
            }
         }
         
         // Processing id before internal id, matching the order of the two placeholders in the
         // processedbu_id rewrite.
         if (filterCUST_ACTIVITIES_PROCESS_CURRENT_BU > 0){
            stmt.setLong(j++, filterCUST_ACTIVITIES_PROCESS_CURRENT_BU);
         }         
         
         if (filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU > 0){
            stmt.setLong(j++, filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU);
         }
         
         if (filterCUST_ACTIVITIES_INTERNAL_PROCESS > 0)
            stmt.setLong(j++, filterCUST_ACTIVITIES_INTERNAL_PROCESS);

         
         if (filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE > 0){
            stmt.setLong(j++, filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE);
         }
         
         if (filterContract_ID > 0)
             stmt.setLong(j++, filterContract_ID);

         if (filterForPlantID > 0)
         {
            for (int iBU = 0; iBU < numberOfPlantBindings; iBU++){
               stmt.setLong(j++, filterForPlantID);              
            }
         }
         
         if (filterForCluster > 0)
            stmt.setLong(j++, filterForCluster);
         
         // Customer-type placeholders get 1 and 0, in that order.
         if (filterForRegularOrInternalCustomersOnly){
            stmt.setLong(j++, 1);
            stmt.setLong(j++, 0);
         }
         
         if (filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS > 0){
            stmt.setLong(j++, filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS);
            stmt.setLong(j++, filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS);
         }

         if (filterForNationalAccount != null)
            stmt.setString(j++, filterForNationalAccount);
         
         if (filterForChain != null)
            stmt.setString(j++, filterForChain);
         
         if (filterForBelongsToMA > 0)
            stmt.setLong(j++, filterForBelongsToMA);
         
         if (filterForBelongsToDebtor > 0)
            stmt.setLong(j++, filterForBelongsToDebtor);
         
         if (filterForRelatedPLPCProductID > 0 && filterForRelatedPLPCSizeID > 0 )
         {   
            stmt.setLong(j++, filterForRelatedPLPCProductID);              
            stmt.setLong(j++, filterForRelatedPLPCSizeID);   
         }
         if (filterForExistInvoiceHeaderForBusinessUnitID > 0)
         {
            for (int iBU = 0; iBU < numberOfBUBindings; iBU++)
            {
               stmt.setLong(j++, filterForExistInvoiceHeaderForBusinessUnitID);              
            }
         }
         
         if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0){
            stmt.setLong(j++, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
            stmt.setLong(j++, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
            stmt.setLong(j++, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
            stmt.setLong(j++, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
         }
         
         if (filterForDefaultOrProcessingOrInvoicingBusinessUnitId > 0){
            stmt.setLong(j++, filterForDefaultOrProcessingOrInvoicingBusinessUnitId);
            stmt.setLong(j++, filterForDefaultOrProcessingOrInvoicingBusinessUnitId);
            stmt.setLong(j++, filterForDefaultOrProcessingOrInvoicingBusinessUnitId);
         }


         // Union-half conditions come last, one value per customernumber or name condition in
         // condition order, fetched through pdCustomer.getBinding.
         if (whereClause != null )
         {
               if (alsoNotExisting && sc != null && whereClause.indexOf("CUSTOMER.CUSTOMERNUMBER") != -1)
               {
                 for (i = 0; i < sc.getNoConditions(); i++)
                 {
                   if (sc.getField(i).equals("customernumber"))
                   {
                     stmt.setObject(j++, pdCustomer.getBinding(i, sc));
                     }
                 }
             }
               if (alsoNotExisting && sc != null && whereClause.indexOf("CUSTOMER.NAME") != -1)
               {
                 for (i = 0; i < sc.getNoConditions(); i++)
                 {
                   if (sc.getField(i).equals("name"))
                     {
                     stmt.setObject(j++, pdCustomer.getBinding(i, sc));
                     }
                 }
               }
         }
          
         if (isSqlDynamic)
             PersistenceDelegate.doBindRowLoadVariables(stmt, sc);
         
      }
      catch(Exception e)
      {
        // Any failure, including a cast or binding error, is handed to the handler and yields
        // null, even if a statement had already been prepared.
        ExceptionHandlerServer.handle(e);
        return null;
      }
      return stmt;
   }
  
  /**
   * WHERE text of the last prepared search; null before any prepare call has reached it.
   */
  public String getSqlWhere()
  {
      return sqlWhere;
  }
  
  /**
   * Date of the CUSTOMERFUTUREACTIVE condition of the last prepared search, null if that search
   * had none.
   */
  public Date getFutureDate()
  {
     return futureDate;
  }
  
  /**
   * Produces the full select list read by fillCustomer_ForAllColumns, each flag adding its columns
   * at a fixed point. With emptyColumns the same positions are filled with constants or
   * CUSTOMER_LINK values and the text starts with UNION ALL select, which gives the second union
   * half the same column count.
   */
  public String getAllSqlColumnsSearchField(boolean bPayByCust, boolean hasBDE, boolean hasMasterAccountManagement, boolean hasDirectInvoiceAllServices, boolean loadInformPriceUpdate, boolean loadLockerMainCustomer, boolean emptyColumns, boolean hasCUSTOMERBONUS, boolean hasWebPlannedData)
  {
      String sqlColumns = "";
      // The first half carries optimizer hints and DISTINCT on the customer id; the aliases
      // custNumber, a_street, a_zipcode and a_city are what the ORDER BY handling refers to.
      sqlColumns =   (!emptyColumns ? " select /*+ordered index(address XPKADDRESS)*/ " : " UNION ALL select ") +
              (!emptyColumns ? " distinct CUSTOMER.CUSTOMER_ID, " : " 0, ") +
              (!emptyColumns ? "CUSTOMER.CUSTOMERNUMBER custNumber, " : " CUSTOMER_LINK.CUSTOMERNUMBER custNumber, ") +
              (!emptyColumns ? "CUSTOMER.NAME name, " : " CUSTOMER_LINK.NAME, ") +
              (!emptyColumns ? " CUSTOMER.SEARCHNAME searchname, " : " '', ") +
              (!emptyColumns ? " CUSTOMER.VISITADDRESS_ID, " : " 0, ") +
              (!emptyColumns ? " ADDRESS.STREET a_street , " : " '', ") +
              (!emptyColumns ? " ADDRESS.ZIPCODE a_zipcode , " : " '', ") +
              (!emptyColumns ? " ADDRESS.CITY a_city , " : " '', ") +
              (!emptyColumns ? " CUSTOMER.DEFAULTBUSINESSUNIT_ID, " : " 0, ") +
              (!emptyColumns ? " CUSTOMER.LOCKERMANAGEMENT, " : " '', ") +
              (!emptyColumns ? " CUSTOMER.CODELABELLAYOUT_ID, " : " 0, ") +
              (!emptyColumns ? "CUSTOMER.NAMELABELLAYOUT_ID, " : " 0, ") +
              (!emptyColumns ? "CUSTOMER.SPLITINVOICES , " : " 0, ") +
              (!emptyColumns ? "CUSTOMER.PAYMENTTYPE, " : " 0, ") +

              (!emptyColumns ? "CUSTOMER.CURRENCY_ID, " : " 0, ") +
              (!emptyColumns ? "CUSTOMER.LEGALNAME," : " '', ") +

              (!emptyColumns ? "CUSTOMER.CONSIGNMENTNOTELEVEL, " : " 0, ") +

              (!emptyColumns ? " CUSTOMER.EDIMETHOD, " : " 0, ") +

              (!emptyColumns ? "CUSTOMER.OWNEDCONTAINER, " : " 0, ") +
              (!emptyColumns ? "CUSTOMER.CUSTOMERRELATED, " : " 0, ") +
              (!emptyColumns ? "(select CRS.CUSTOMER_ID from CUSTOMERRESIDENTIALSETTINGS CRS WHERE CRS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID), " : " 0, ") +
              (!emptyColumns ? " CUSTOMER.CHARGELOSSCHARGE, " : " '', ") +
              (!emptyColumns ? "CUSTOMER.DATEINACTIVE," : " null, ") +
              (!emptyColumns ? "CUSTOMER.DATEACTIVE, " : " null, ") ;
      // Second part of the fixed columns, ending with contractcoefficient without a trailing
      // comma, so every later group starts with its own comma.
      sqlColumns +=
              (!emptyColumns ? "CUSTOMER.PHONENO , " : " '', ") +
              (!emptyColumns ? "CUSTOMER.ACTIVE ," : " '', ") +
              (!emptyColumns ? " CUSTOMER.DEBTOR_ID,  " : " 0, ") +
              (!emptyColumns ? " A.CUSTOMERNUMBER debtor" : " 0, ") +

              (!emptyColumns ? ", CUSTOMER.MASTERACCOUNT_ID, " : " 0, ") +
              (!emptyColumns ? " B.CUSTOMERNUMBER masteraccountnumber, " : " 0, ") +

              (!emptyColumns ? " CUSTOMER.COCNUMBER COC#,  " : " '', ") +
              (!emptyColumns ? " CUSTOMER.MASTERACCOUNT, " : " 0, ") +
              (!emptyColumns ? "CUSTOMER.CONTRACTUSAGE, " : " 0, ") +
              (!emptyColumns ? "CUSTOMER.SUPPRESSPRINTDELNOTE, " : " '', ") +
              (!emptyColumns ? "(SELECT CR.RANKING FROM CUSTOMERRANKING CR WHERE CR.CUSTOMERRANKING_ID = CUSTOMER.CUSTOMERRANKING_ID),": " '', ") +

              (!emptyColumns ? " CUSTOMER.EXTRANAME1, " : " '', ") + // extraname1
              (!emptyColumns ? "CUSTOMER.ALLOCATIONMETHOD, " : " 0, ") + 
              (!emptyColumns ? "customer.autoloadpacking, " : " '', ") + 
              (!emptyColumns ? "customer.printLoadOptimizerDocument, " : " 0, ") + 
              (!emptyColumns ? "customer.customertype, " : " 0, ") + 
              (!emptyColumns ? "customer.orderingstockroom_id,  " : " null, ") + 
              (!emptyColumns ? "customer.contractcoefficient  " : " 0 ") ;
            
              
      // Pay-by columns come from the CBI/C1 join that getTablesSearchField adds.
      if (bPayByCust)
      {
         sqlColumns += (!emptyColumns ? " , CBI.PAYBYCUSTOMER_LINK_ID , " : ", 0, ")+
                                        (!emptyColumns ? "C1.CUSTOMERNUMBER, " : " 0, ")+
                                        (!emptyColumns ? "C1.NAME  " : " '' ");
      }
      if (hasBDE)
         sqlColumns += (!emptyColumns ? ", CUSTOMER.COMMONCUSTOMER_ID, C2.CUSTOMERNUMBER  COMMONCUSTOMER " : " , 0, 0 ");

      if (hasMasterAccountManagement)
         sqlColumns += (!emptyColumns ? ", B.MASTERACCOUNT " : " ,0 ") +
                       (!emptyColumns ? ", B.MASTERACCOUNTRELATION " : " ,0 ");//MASTERACCOUNRELATION

      sqlColumns += (!emptyColumns ? ", CUSTOMER.ALLOCATIONMETHOD " : " ,0 ") + 
                    (!emptyColumns ? ", CUSTOMER.PHASEDDELIVERYWO " : " ,0 ") + 
                    (!emptyColumns ? ", CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID  " : " ,0 ") + 
                    (!emptyColumns ? ", CUSTOMER.ALLOWPARTIALINVOICING " : " ,'' ") + 
                    (!emptyColumns ? ", CUSTOMER.PHASEDDELIVERYSALESNOTE " : " ,0 ") + 
                    (!emptyColumns ? " ,CUSTOMER.CUSTOMERRELATED " : " ,0 ") + 
                    (!emptyColumns ? " , CUSTOMER.DELIVERYTERM_ID " : " ,0 ") +
                    (!emptyColumns ? " , CUSTOMER.CUSTOMERTYPE " : " ,0 ");

      if (hasDirectInvoiceAllServices)
         sqlColumns += (!emptyColumns ? ", CUSTOMER.DIRECTINVALLSERVICES " : " ,'' ");
      
      if (loadInformPriceUpdate)
         sqlColumns += (!emptyColumns ? ", CUSTOMER.INFORMPRICEUPDATE " : " ,'' ");
      
      // The sort customer text is built in SQL as number, '*', name and split back apart by the
      // reader; the CASE yields NULL when there is no sort customer.
      if (loadLockerMainCustomer)
         sqlColumns += (!emptyColumns ? ", CUSTOMER.MAINCUSTOMERTYPE" : " ,0 ") +
                       (!emptyColumns ? ", CUSTOMER.SORTCUSTOMER_ID" : " ,0 ") +
                       (!emptyColumns ? " , case " +
                                        "when CUSTOMER.SORTCUSTOMER_ID is not null " +
                                        " then (select cc.customernumber || '*' || cc.name" +
                                        " from customer_link cc where cc.customer_id = CUSTOMER.SORTCUSTOMER_ID)" +
                                        "      \n        end "
                                        : " ,'' ");
      
      if (hasCUSTOMERBONUS)
         sqlColumns += (!emptyColumns ? ", CUSTOMER.BONUSPAYABLE " : "  ,'' ") + 
                       (!emptyColumns ? ", CUSTOMER.BONUS " : " ,0 ") + 
                       (!emptyColumns ? ", CUSTOMER.BONUSINTERVAL  " : " ,0 ");

      // Unconditional column; the link half supplies 'N', so union rows read as not charged.
      sqlColumns += (!emptyColumns ? ", CUSTOMER.CHARGERESIDUALVALUE  " : " , 'N' ");
          
      if (hasWebPlannedData)
        sqlColumns += (!emptyColumns ? ", CUSTOMER.ALLOWRECALCPLANNEDDATA  " : " , 0 ");
      
      sqlColumns += (!emptyColumns ? ", CUSTOMER.SALESORDERDISCOUNT  " : " , 0 ");

     return sqlColumns;
  }
  
  
  
  /**
   * Outer join to billing info and its pay-by customer, added when either pay-by key is in the
   * criteria; with neither it contributes nothing.
   */
  private String getTablesSearchField(boolean isPayByCust, boolean bPayByCust)
  {
        String sqlTables = "";
        if (bPayByCust || isPayByCust)
          sqlTables += "  left outer join  " +
                       "          ( CUSTOMERBILLINGINFO CBI left outer join CUSTOMER C1  " +
                       "                                 on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID ) " +
                       "            on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
      return sqlTables;
  }

  // doubles single quotes so the value stays inside its SQL string literal
  private static String escapeSqlLiteral(String value)
  {
      // A null value passes through unchanged.
      return value == null ? null : value.replace("'", "''");
  }
  
  
  /**
   * Maps a 1-based sort index from sc to a select alias. Index 1 is the customer number, so
   * visibility digits 1 to 12 sort one higher (digit 1, name, is index 2); 14 is the business unit
   * code, 15 its description and 16 the common customer. Unknown indexes return null.
   */
  @Override
  public String getDBColumnNameByIndex(int index) 
  {
    switch(index)
    {
      case 1:
         return "custNumber ";
      case 2:
         return "custName" ;
      case 3:
         return " searchName ";
      case 4:
         return " a_street";
      case 5:
         return "a_zipcode" ;
      case 6:
         return "a_city";
      case 7: 
         return "phoneNo";
      case 8:
         return "debtor";
      case 9:
         return "dateActive";
      case 10:
         return "dateInactive" ;
      case 11:
         return "masteraccountnumber";
      case 12:
         return "active";
      case 13: //"COC#"
         return "COC#";
      case 14: // "BUCode"
         return "buCode";
      case 15: // "BUDescription"
         return "buDesc";
      case 16: // "COMMONCUSTOMER"
         return "COMMONCUSTOMER";
    }
    return null;
  }  

  /**
   * Emits the reduced select list in the order setUpNeededColumns assigned positions, starting
   * with CUSTOMER_ID for position 1; the aliases are the ones getDBColumnNameByIndex returns.
   */
  private String getNeededColumnNames()
  {
    String neededColumnNames = "CUSTOMER.CUSTOMER_ID , " + 
        (NUMBER != -1 ? "CUSTOMER.CUSTOMERNUMBER custNumber, ":"")+
            (CUST_ACTIVE !=-1 ? "CUSTOMER.ACTIVE custActive, ":"")+
            (CUST_DATEINACTIVE !=-1 ? "CUSTOMER.DATEINACTIVE custDateInactive, ":"")+
            (NAME != -1 ? "CUSTOMER.NAME custName, ":"")+
            (SEARCHNAME != -1 ? "CUSTOMER.SEARCHNAME searchName, ":"")+
      (VISITADDRESS_ID != -1 ? "CUSTOMER.VISITADDRESS_ID , ":"")+
      (DELIVERYADRESS != -1 ? "ADDRESS.STREET  a_street , ":"")+
      (ZIPCODE        != -1 ? " ADDRESS.ZIPCODE  a_zipcode , ":"")+
      (CITY           != -1 ? "ADDRESS.CITY  a_city, ":"")+
            (PHONENO        != -1 ? "CUSTOMER.PHONENO phoneNo, ":"")+
            (DEBTOR_ID           != -1 ? "CUSTOMER.DEBTOR_ID, ":"")+
            (DEBTOR         != -1 ? "A.CUSTOMERNUMBER  debtor, ":"")+
            (DATEACTIVE     != -1 ? "CUSTOMER.DATEACTIVE dateActive, ":"")+
            (DATEINACTIVE   != -1 ? "CUSTOMER.DATEINACTIVE dateInactive, ":"")+
      (MASTERACCOUNT_ID   != -1 ?  "CUSTOMER.MASTERACCOUNT_ID, ":"")+
      (MASTERACCOUNT   != -1 ?  "B.CUSTOMERNUMBER masteraccountnumber, ":"")+
            (ACTIVE         != -1 ? "CUSTOMER.ACTIVE active, ":"")+
            (COCNUMBER       != -1 ? "CUSTOMER.COCNUMBER COC#, ":"")+
            (DEFAULTBU_ID  != -1 ? "CUSTOMER.DEFAULTBUSINESSUNIT_ID, ":"")+
            (DEFAULTBUCODE  != -1 ? " BU.CODE buCode, ":"")+
            (DEFAULTBUDESCRIPTION  != -1 ? "BU.DESCRIPTION buDesc, ":"")+
      (COMMONCUSTOMER_ID != -1 ? "CUSTOMER.COMMONCUSTOMER_ID, ":"")+
      (COMMONCUSTOMER != -1 ? "C2.CUSTOMERNUMBER COMMONCUSTOMER, ":"");
       // Removes the ", " left behind by the last included column.
       if (neededColumnNames.endsWith(", "))
            neededColumnNames = neededColumnNames.substring(0, neededColumnNames.length()-2);
       
    return neededColumnNames;
  }

  /**
   * Second union half for the reduced layout: the same slots in the same order, filled with
   * CUSTOMER_LINK number and name and constants. Both debtor slots test DEBTOR, which is set
   * together with DEBTOR_ID.
   */
  private String getNeededColumnNames_NotExisting()       
  {
    String neededColumnNames = "0 , " +
      (NUMBER != -1 ? "CUSTOMER_LINK.CUSTOMERNUMBER custNumber, ":"")+
            (CUST_ACTIVE !=-1 ? "null custActive, ":"")+
            (CUST_DATEINACTIVE !=-1 ? "null custDateInactive, ":"")+
      (NAME != -1 ? "CUSTOMER_LINK.NAME custName, ":"")+
      (SEARCHNAME != -1 ? " '' searchname, ":"")+
      (VISITADDRESS_ID != -1 ? "0, ":"")+
      (DELIVERYADRESS != -1 ? "''  a_street , ":"")+
      (ZIPCODE        != -1 ? " ''  a_zipcode , ":"")+
      (CITY           != -1 ? "' '  a_city, ":"")+
      (PHONENO        != -1 ? " '' phoneNo, ":"")+       
      (DEBTOR         != -1 ? "0, ":"")+
      (DEBTOR         != -1 ? "0 debtor, ":"")+
      (DATEACTIVE     != -1 ? " null dateActive, ":"")+
      (DATEINACTIVE        != -1 ? " null dateInactive, ":"")+
      (MASTERACCOUNT_ID   != -1 ?  "0 , ":"")+
      (MASTERACCOUNT   != -1 ?  "0 masteraccountnumber, ":"")+
      (ACTIVE         != -1 ? "'N' active, ":"")+
      (COCNUMBER       != -1 ? "0 COC#," :"")+
      (DEFAULTBU_ID  != -1 ? "0, ":"")+
      (DEFAULTBUCODE  != -1 ? " '' buCode, ":"")+
      (DEFAULTBUDESCRIPTION  != -1 ? "'' buDesc, ":"")+
      (COMMONCUSTOMER_ID != -1 ? "0, ":"")+
      (COMMONCUSTOMER != -1 ? "0  COMMONCUSTOMER, ":"");

    if (neededColumnNames.endsWith(", "))
             neededColumnNames = neededColumnNames.substring(0, neededColumnNames.length()-2);
    return neededColumnNames;
  }

   /**
    * No property-to-column mapping is provided; every lookup returns null.
    */
   @Override
   public String getDBColumnByProperty(String property) {
      return null;
   }

/**
 * Row-number overrides are taken as they are from the persistence helper.
 */
@Override
   public Object[][] getAdditionalColumnsByRowNumOverride() {
   	return persistenceDelegateHelper.getAdditionalColumnsByRowNumOverride();
   }

@Override
   public int[][] getDuplicateColumnsByRowNumOverride() {
   	return persistenceDelegateHelper.getDuplicateColumnsByRowNumOverride();
   }
}
