/*
 * Stores customer-specific special charge prices in CUSTOMERSPECIALCHARGEPRICE and reads them
 * back, either on their own or merged with general price list prices that apply to the customer.
 * The constructor puts the insert, update, delete, single-row load and row-lock SQL into the
 * inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO fields. create, store and
 * loadInfo bind and read parameters in the column order of those statements. getCollection chooses
 * a query based on marker conditions in the SelectionCriteria. Creating, storing or removing a
 * price also stamps the current user and time on the matching CUSTOMERSPECIALCHARGE row, and
 * -999.0 stands for a NULL minimum or maximum amount both when reading and when writing.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerSpecialChargePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerSpecialChargePrice extends PersistenceDelegate<CustomerSpecialChargePrice> implements IPDCustomerSpecialChargePrice
{
    /**
     * Query for getCollection. It joins each price to its SPECIALCHARGE row, and the description
     * subselect takes the language ID as the first bind parameter. The priority column is the
     * lowest PRIORITY among the customer's PRICELISTPERCUSTOMER rows of price type 10 that have no
     * general price list. The column order is 1 price ID, 2 customer, 3 charge, 4 start date, 5
     * price, 6 percentage, 7 minimum, 8 maximum, 9 charge ID, 10 code, 11 description, 12
     * priority, 13 user, 14 timestamp, and getCollection reads by these positions.
     */
    private static final String GET_COLLECTION_SELECT =
          " select CUSTOMERSPECIALCHARGEPRICE.CUSTOMERSPECIALCHARGEPRICE_ID, CUSTOMERSPECIALCHARGEPRICE.CUSTOMER_ID, "
        + "         CUSTOMERSPECIALCHARGEPRICE.SPECIALCHARGE_ID, CUSTOMERSPECIALCHARGEPRICE.STARTDATE, CUSTOMERSPECIALCHARGEPRICE.PRICE, "
        + "         CUSTOMERSPECIALCHARGEPRICE.PERCENTAGE, CUSTOMERSPECIALCHARGEPRICE.MINIMUMAMOUNT, CUSTOMERSPECIALCHARGEPRICE.MAXIMUMAMOUNT, "
        + "        SPECIALCHARGE.SPECIALCHARGE_ID, SPECIALCHARGE.CODE,"
        + PersistenceDelegate.getCFsDescriptionSubSelect("SPECIALCHARGE.SPECIALCHARGE_ID", "SPECIALCHARGE")
        + "\t\t\t\t, (SELECT MIN(PLC.PRIORITY) FROM PRICELISTPERCUSTOMER PLC "
        + "           WHERE PLC.CUSTOMER_ID = CUSTOMERSPECIALCHARGEPRICE.CUSTOMER_ID "
        + "             AND PLC.PRICETYPE = " + 10
        + " AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0) SPECIALCHARGEPRICE" +
          "        ,CUSTOMERSPECIALCHARGEPRICE.SYSTEMUSER_ID, CUSTOMERSPECIALCHARGEPRICE.TIMESTAMP " +
          " from CUSTOMERSPECIALCHARGEPRICE, SPECIALCHARGE  " +
          " where CUSTOMERSPECIALCHARGEPRICE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID ";

    /**
     * Customer half of the extended UNION. The literal 1 marks rows as customer prices. The -1,
     * null, null placeholders fill the general price list columns 10 to 12 so the shape matches
     * GET_COLLECTION_WGS_SELECT. Only prices whose customer and charge also appear in
     * CUSTOMERSPECIALCHARGE are returned.
     */
    private static final String GET_COLLECTION_SELECT_EXTENDED =
          "SELECT  1, A.CUSTOMERSPECIALCHARGEPRICE_ID, A.PRICE, A.STARTDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, "
        + "        SPECIALCHARGE.SPECIALCHARGE_ID, SPECIALCHARGE.CODE, "
        + PersistenceDelegate.getCFsDescriptionSubSelect("SPECIALCHARGE.SPECIALCHARGE_ID", "SPECIALCHARGE") + ", "
        + "        -1, null, null "
        + "        , (SELECT MIN(PLC.PRIORITY) FROM PRICELISTPERCUSTOMER PLC "
        + "           WHERE PLC.CUSTOMER_ID = A.CUSTOMER_ID "
        + "             AND PLC.PRICETYPE = " + 10
        + " AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0) , SPECIALCHARGE.FIXEDAMOUNT, A.PERCENTAGE " 
        + "FROM CUSTOMERSPECIALCHARGEPRICE A, CUSTOMERSPECIALCHARGE B, SPECIALCHARGE "
        + "WHERE A.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "
        + "AND A.SPECIALCHARGE_ID = B.SPECIALCHARGE_ID "
        + "AND A.CUSTOMER_ID = B.CUSTOMER_ID";
    
    /**
     * General price list half of the UNION, marked with literal 2. It returns general prices for
     * every price list linked to a customer through PRICELISTPERCUSTOMER, limited to charges that
     * customer has in CUSTOMERSPECIALCHARGE. Priority comes from that link row. Its fifteen
     * columns must stay aligned with GET_COLLECTION_SELECT_EXTENDED.
     */
    private static final String GET_COLLECTION_WGS_SELECT =
		"SELECT 2,  A.GENERALSPECIALCHARGEPRICE_ID, A.PRICE,A.STARTDATE,  A.SYSTEMUSER_ID, A.TIMESTAMP, \n" + 
		"       SPECIALCHARGE.SPECIALCHARGE_ID, SPECIALCHARGE.CODE, \n" + 
		PersistenceDelegate.getCFsDescriptionSubSelect("SPECIALCHARGE.SPECIALCHARGE_ID", "SPECIALCHARGE") + ", " + 
		"       GENERALPRICELIST.GENERALPRICELIST_ID, GENERALPRICELIST.CODE, GENERALPRICELIST.DESCRIPTION, PRICELISTPERCUSTOMER.PRIORITY , SPECIALCHARGE.FIXEDAMOUNT, A.PERCENTAGE \n" + 
		"FROM GENERALSPECIALCHARGEPRICE A, CUSTOMERSPECIALCHARGE B, GENERALPRICELIST, PRICELISTPERCUSTOMER, SPECIALCHARGE \n" + 
		"WHERE PRICELISTPERCUSTOMER.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n" + 
		"AND A.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n" + 
		"AND A.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID \n" + 
		"AND B.CUSTOMER_ID = PRICELISTPERCUSTOMER.CUSTOMER_ID \n" + 
		"AND B.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID \n";
    /**
     * Sorts the whole union by position: charge code (8), then priority (13) lowest first, then
     * start date (4) newest first. Adding or moving a column in either select shifts these
     * numbers.
     */
    private static final String GET_COLLECTION_WGS_ORDERBY = " ORDER BY 8 ASC, 13 ASC, 4 DESC ";
    
    /**
     * Marker condition names. They are removed from the criteria before getSQLWhere runs, so they
     * never become SQL conditions.
     */
    private static final String GET_COLLECTION_USE_GENERALPRICELIST_ONLY = "useGeneralPriceListOnly";
    private static final String GET_COLLECTION_USE_SPECIFICPRICELIST_ONLY = "useSpecificPriceListOnly";
    private static final String GET_COLLECTION_USE_EXTENDED_COLLECTION = "useExtendedCollection";
    /**
     * Condition holding a customer ID as a Long. getCollectionExtended writes it straight into
     * both halves of the SQL instead of binding it.
     */
    private static final String GET_COLLECTION_CUSTOMER = "customer";



    public PDCustomerSpecialChargePrice()
    {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();

        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }
   
    /**
     * Routing works like this. If useGeneralPriceListOnly is present, only the general half of the
     * extended query runs. If useExtendedCollection is present without useSpecificPriceListOnly,
     * both halves run. Otherwise the plain customer price query runs. When both
     * useSpecificPriceListOnly and useExtendedCollection are given, the plain query wins and the
     * extended marker is removed.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        boolean useGeneralOnly = false;
        boolean useSpecificOnly = false;
        SelectionCriteria.ConditionObject co = null;
        
        co = sc.getConditionForField(GET_COLLECTION_USE_GENERALPRICELIST_ONLY);
        if (co != null)
        {
        	useGeneralOnly = true;
        	sc.removeCondition(co);
        	return getCollectionExtended(sc, useGeneralOnly);
        }
        
        co = sc.getConditionForField(GET_COLLECTION_USE_SPECIFICPRICELIST_ONLY);
        if (co != null)
        {
        	useSpecificOnly = true;
        	sc.removeCondition(co);
        }

        // Here sc still holds useExtendedCollection, which getCollectionExtended removes itself.
        if (!useSpecificOnly && sc != null && sc.getConditionForField(GET_COLLECTION_USE_EXTENDED_COLLECTION) != null)
        {
            return getCollectionExtended(sc, false);
        }
        /*remove useExtendedCollection criteria*/
        co = sc.getConditionForField(GET_COLLECTION_USE_EXTENDED_COLLECTION);
        if (co != null)
        {
            sc.removeCondition(co);
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long languageID = getSession().getCurrentLanguage().getID();
        try
        {
            String sqlStatement = GET_COLLECTION_SELECT;
            
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
            {
                sqlStatement += " AND " + sqlWhere;
            }

            // Newest start date comes first.
            sqlStatement += "order by " +  "CUSTOMERSPECIALCHARGEPRICE.STARTDATE desc";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // The language ID takes placeholder 1 because the description subselect comes before
            // the WHERE placeholders in the SQL text.
            stmt.setLong(idx++, languageID); // for the description static translation

            if (sqlWhere != null)
            {
                // Condition values are bound from placeholder 2 onward, one per remaining
                // condition.
                doBindVariables(idx, stmt, sc);
                idx+= sc.getNoConditions();
            }
            rs = stmt.executeQuery();

            if (rs != null)
            {
                al = new ArrayList(rs.getFetchSize());
            }
            
            while (rs.next())
            {
                long id = rs.getLong(1);
                // Column 1 was already read as the ID, so reading continues at column 2.
                int index = 1;
                index++;

                CustomerSpecialChargePrice customerspecialchargeprice = new CustomerSpecialChargePrice(id);
                customerspecialchargeprice.setCustomer(new Customer(rs.getLong(index++)));
                customerspecialchargeprice.setSpecialCharge(new SpecialCharge(rs.getLong(index++)));

                customerspecialchargeprice.setStartDate(rs.getDate(index++));
                customerspecialchargeprice.setPrice(rs.getDouble(index++));
                customerspecialchargeprice.setPercentage(rs.getDouble(index++));
                double minimumAmount = rs.getDouble(index++);
                // A NULL minimum becomes the marker -999.0, which createOrStore turns back into
                // NULL on write.
                customerspecialchargeprice.setMinimumAmount(rs.wasNull() ? -999.0 : minimumAmount);
                double maximumAmount = rs.getDouble(index++);
                customerspecialchargeprice.setMaximumAmount(rs.wasNull() ? -999.0 : maximumAmount);

                // Replaces the charge built from column 3 with one built from the joined column 9.
                // The join condition gives both the same ID, and this object then gets the code
                // and description.
                customerspecialchargeprice.setSpecialCharge(new SpecialCharge(rs.getLong(index++)));
                customerspecialchargeprice.getSpecialCharge().setCode(rs.getString(index++));

                // The single description from column 11 is stored as the only entry, tagged with
                // the session's current language.
                DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++));
                ArrayList descr = new ArrayList();
                descr.add(dob);
                customerspecialchargeprice.getSpecialCharge().setAllDescriptions(descr);
            	
                // The priority subselect can be NULL when no matching price list row exists, and
                // JDBC getInt then returns 0.
                customerspecialchargeprice.setPriority(rs.getInt(index++));              
                customerspecialchargeprice.setSystemUserID(rs.getLong(index++));
                customerspecialchargeprice.setTimestamp(rs.getTimestamp(index++));

                al.add(customerspecialchargeprice);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                // Only the result set and statement are closed here. The connection belongs to
                // Transaction.
                DbUtils.close(rs, stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }


    /**
     * Builds one query from the customer half and the general half, or only the general half when
     * useGeneralOnly is true. The remaining criteria are added to each half, so their placeholders
     * are bound once per half. With one remaining condition and both halves, the parameters are 1
     * language, 2 condition, 3 language, 4 condition. It returns a mixed list of
     * CustomerSpecialChargePrice and GeneralSpecialChargePrice objects.
     */
    public ArrayList getCollectionExtended(SelectionCriteria sc, boolean useGeneralOnly) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long languageID = getSession().getCurrentLanguage().getID();
        try
        {
        	SelectionCriteria.ConditionObject co = null;
        	// -999 means no customer filter was given.
        	long customerID = -999;
            co = sc.getConditionForField(GET_COLLECTION_USE_EXTENDED_COLLECTION);
            if (sc != null && co != null)
            {
                sc.removeCondition(co);
            }
        	
            co = sc.getConditionForField(GET_COLLECTION_CUSTOMER);
            if (co != null)
            {
            	// The value must be a Long. Any other type throws ClassCastException, which is
            	// passed to the handler below.
            	customerID = (Long)co.value;
            	sc.removeCondition(co);
            }
            
            String sqlWhere = getSQLWhere(sc);
            
            String sqlStatement = "";
            if (!useGeneralOnly)
            {
            	sqlStatement = GET_COLLECTION_SELECT_EXTENDED;
            	if (customerID != -999)
            	{
            		sqlStatement += "      AND A.CUSTOMER_ID = " + customerID + " ";
            	}
            	if (sqlWhere != null)
            	{
            		sqlStatement += " AND " + sqlWhere;
            	}
            	// UNION rather than UNION ALL, so rows that are identical in every column appear
            	// only once.
            	sqlStatement+=" UNION \n";
            }
            sqlStatement += GET_COLLECTION_WGS_SELECT;
            if (customerID != -999)
        	{
            	sqlStatement += "      AND PRICELISTPERCUSTOMER.CUSTOMER_ID = " + customerID + " ";
        	}
        	if (sqlWhere != null)
        	{
        		sqlStatement += " AND " + sqlWhere;
        	}
            // The ORDER BY is added after the last half, so it sorts the combined result.
            sqlStatement += GET_COLLECTION_WGS_ORDERBY;
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The customer half's placeholders come first in the SQL text, so they are bound
            // first.
            if (!useGeneralOnly)
            {
            	stmt.setLong(idx++, languageID); // for the description static translation
            	if (sqlWhere != null)
            	{
            		doBindVariables(idx, stmt, sc);
            		idx += sc.getNoConditions();
            	}
            }
            // Language and conditions for the general half, which follow those of the customer
            // half.
            stmt.setLong(idx++, languageID); // for the description static translation
            if (sqlWhere != null)
            {
        		doBindVariables(idx, stmt, sc);
        		idx += sc.getNoConditions();
            }
            
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            GenericPrice gwp = null;
            
            SpecialCharge specialCharge = null;
            DescriptionObject dob = null;
            ArrayList descr = null;
            while (rs.next())
            {
            	// The column counter restarts for every row, because both halves share the same
            	// fifteen-column layout.
            	idx = 1;
            	// first column: 1 = customer specific price, 2 = general price list price
            	int type = rs.getInt(idx++);
            	if (type == 1)
            	{                                                                         
            		gwp = new CustomerSpecialChargePrice();
            		gwp.setID(rs.getLong(idx++));
            	}
            	else
            	{	                  
            		// general price IDs are returned negated
            		gwp = new GeneralSpecialChargePrice();
            		// General price IDs are negated, so a general price 42 appears as -42 in the
            		// combined list and stays distinct from customer price 42.
            		gwp.setID(-1 * rs.getLong(idx++));
            	}
            	
            	gwp.setPrice(rs.getDouble(idx++));
            	gwp.setStartDate(rs.getDate(idx++));
            	gwp.setSystemUserID(rs.getLong(idx++));
            	gwp.setTimestamp(rs.getTimestamp(idx++));
            	
            	specialCharge = new SpecialCharge(rs.getLong(idx++));
            	specialCharge.setCode(rs.getString(idx++));
            	dob = new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(idx++));
            	descr = new ArrayList();
            	descr.add(dob);
            	specialCharge.setAllDescriptions(descr);
            	
            	// Both price classes carry the charge, but setSpecialCharge is called through each
            	// concrete type.
            	if (gwp instanceof CustomerSpecialChargePrice)
                	((CustomerSpecialChargePrice)gwp).setSpecialCharge(specialCharge);
            	else
            		((GeneralSpecialChargePrice)gwp).setSpecialCharge(specialCharge);
            	
            	// Columns 10 to 12 hold the general price list's ID, code and description.
            	if (gwp instanceof GeneralSpecialChargePrice)
            	{
            		((GeneralSpecialChargePrice)gwp).setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
            		((GeneralSpecialChargePrice)gwp).getGeneralPriceList().setCode(rs.getString(idx++));
            		((GeneralSpecialChargePrice)gwp).getGeneralPriceList().setDescription(rs.getString(idx++));
            	}            	
            	else
            	{
            		// Customer rows skip the -1, null, null placeholder columns so the priority is
            		// read from column 13.
            		idx++;
            		idx++;
            		idx++;
            	}            	
            	gwp.setPriority(rs.getInt(idx++));
            	
            	// Column 14 counts as a fixed amount only when it equals "Y". A NULL or any other
            	// value gives false.
            	if (gwp instanceof CustomerSpecialChargePrice)
                	((CustomerSpecialChargePrice)gwp).getSpecialCharge().setFixedAmount("Y".equals(rs.getString(idx++)));
            	else
            		((GeneralSpecialChargePrice)gwp).getSpecialCharge().setFixedAmount("Y".equals(rs.getString(idx++)));
            	
            	if (gwp instanceof CustomerSpecialChargePrice)
                {
                	 // For a fixed-amount charge, the percentage column is skipped and the price
                	 // is kept. Otherwise the percentage is read and the price is set to 0. For
                	 // example, a non-fixed row with price 5.0 and percentage 2.5 ends with price
                	 // 0 and percentage 2.5.
                	 if (((CustomerSpecialChargePrice) gwp).getSpecialCharge().isFixedAmount()) 
                	     idx++;
                     else
                     {
                  	   ((CustomerSpecialChargePrice) gwp).setPercentage(rs.getDouble(idx++));
                  	   gwp.setPrice(0);
                     }
                }
                else 
                {
              	  if (((GeneralSpecialChargePrice) gwp).getSpecialCharge().isFixedAmount()) 
              		  idx++;
                  else 
                  {
                	  ((GeneralSpecialChargePrice) gwp).setPercentage(rs.getDouble(idx++));
                	  gwp.setPrice(0);
                  }
                }
            	al.add(gwp);
            }
        }
        catch (Exception err)
        {
            ExceptionHandlerServer.handle(err);
        }
        finally
        {
            // Unlike getCollection, close is called here without its own catch.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Fills po from the LOAD statement, binding its ID as the only parameter. If no row exists, it
     * throws a SQLException carrying the NO_DATA_FOUND code. The columns are read in the order of
     * getSQLSelectOneRecord.
     */
    @Override
	public void loadInfo(PreparedStatement stmt, CustomerSpecialChargePrice po) throws Exception
    {
        int index = 1;
        CustomerSpecialChargePrice customerspecialchargeprice = po;

        ResultSet rs = null;
        try
        {
            stmt.setLong(index++, customerspecialchargeprice.getID());
            rs = stmt.executeQuery();

            if (rs.next() == false)
            {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Skips column 1, the ID the object already has.
            index = 2;
            customerspecialchargeprice.setCustomer(new Customer(rs.getLong(index++)));
            customerspecialchargeprice.setSpecialCharge(new SpecialCharge(rs.getLong(index++)));
            customerspecialchargeprice.setStartDate(rs.getDate(index++));
            customerspecialchargeprice.setPrice(rs.getDouble(index++));
            customerspecialchargeprice.setPercentage(rs.getDouble(index++));
            double minimumAmount =rs.getDouble(index++);
            if(!rs.wasNull()) {
            	/*set minimumAmount only if minimumAmount not null*/
            	customerspecialchargeprice.setMinimumAmount(minimumAmount); 
            }else {
            	// A NULL minimum is kept as the -999.0 marker, as in getCollection.
            	customerspecialchargeprice.setMinimumAmount(-999.0);
            }
            double maximumAmount =rs.getDouble(index++);
            if(!rs.wasNull()) {
            	/*set maximumAmount only if maximumAmount not null*/
            	customerspecialchargeprice.setMaximumAmount(maximumAmount); 
            }else {
            	// A NULL maximum is stored as the same -999.0 marker.
            	customerspecialchargeprice.setMaximumAmount(-999.0);
            }
            customerspecialchargeprice.setSystemUserID(rs.getLong(index++));
            customerspecialchargeprice.setTimestamp(rs.getTimestamp(index++));

        }
        finally
        {
            DbUtils.close(rs);
        }
    }
    
    /**
     * Nothing is loaded beyond what loadInfo reads.
     */
    @Override
    public void loadDetails(CustomerSpecialChargePrice po) throws ServerArchipelException
    {
        
    }
    
    @Override
    protected void actionsAfterCreatePO(CustomerSpecialChargePrice cscp) throws ServerArchipelException
    {
    	// Both references are needed to find the CUSTOMERSPECIALCHARGE row. Without one, no stamp
    	// is written.
    	if ( cscp.getCustomer() != null && cscp.getSpecialCharge() != null ) {
    		 updateCustomerSpecialChargeSysuserAndTimestamp( cscp );	
    	}
    }
    
    @Override
    protected void actionsAfterStorePO(CustomerSpecialChargePrice cscp) throws ServerArchipelException
    {
    	if ( cscp.getCustomer() != null && cscp.getSpecialCharge() != null ) {
    		 updateCustomerSpecialChargeSysuserAndTimestamp( cscp );	
    	}
    }
    
    /**
     * Only the ID is passed in, so the row is loaded first to learn its customer and charge before
     * it is deleted. A missing row makes load fail before any stamp is written.
     */
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
    {
    	CustomerSpecialChargePrice cscp = new CustomerSpecialChargePrice(id);
    	load( cscp );
    	if ( cscp.getCustomer() != null && cscp.getSpecialCharge() != null ) {
			 updateCustomerSpecialChargeSysuserAndTimestamp( cscp );	
    	}
    }

    
    /**
     * Sets the session user's profile ID and the current time on the CUSTOMERSPECIALCHARGE row for
     * the price's customer and charge. The update count is not checked, so if no such row exists
     * nothing changes and no error is raised.
     */
    private void updateCustomerSpecialChargeSysuserAndTimestamp(CustomerSpecialChargePrice cscp) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    String sql = 
	    	"UPDATE customerspecialcharge csp SET csp.systemuser_id = ?, csp.timestamp = ? " +
	    	"WHERE csp.customer_id = ? AND csp.specialcharge_id = ?";
        try
        {
            stmt = con.prepareStatement(sql);
            int idx = 1;
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, cscp.getCustomer().getID());
            stmt.setLong(idx++, cscp.getSpecialCharge().getID());
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
	}


	/**
	 * Binds parameters in the order of getSQLInsert when creating (ID first) or getSQLUpdate when
	 * storing (ID last, in the WHERE). It returns the new ID on create and 0 on store. A store
	 * that updates no row throws a SQLException carrying the NO_DATA_FOUND code.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
    {
        long id = 0;
        int index = 1;
        CustomerSpecialChargePrice customerspecialchargeprice = (CustomerSpecialChargePrice) po;

        if (createOperation)
        {
            try
            {
                // The new key comes from getTableNextID for this table. Any failure is rethrown as
                // a SQLException with the localized message.
                id = getTableNextID(Transaction.getConnection(), "CUSTOMERSPECIALCHARGEPRICE");
            }
            catch (Exception ex)
            {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The ID is written back into the object so the caller sees the key that was inserted.
            customerspecialchargeprice.setID(id);

            stmt.setLong(index, customerspecialchargeprice.getID());
            index++;
        }

        stmt.setLong(index++, customerspecialchargeprice.getCustomer().getID());
        stmt.setLong(index++, customerspecialchargeprice.getSpecialCharge().getID());
        stmt.setDate(index++, customerspecialchargeprice.getStartDate());
        stmt.setDouble(index++, customerspecialchargeprice.getPrice());
        stmt.setDouble(index++, customerspecialchargeprice.getPercentage());
        // The -999.0 marker from the read paths is written as SQL NULL, and any other value is
        // stored as it is.
        if (customerspecialchargeprice.getMinimumAmount() == -999.0) {
        	/*set minimumAmount null*/
        	stmt.setNull(index++, java.sql.Types.NUMERIC);
        }else {
        	/*set minimumAmount only if it is not the null marker -999*/
        	stmt.setDouble(index++, customerspecialchargeprice.getMinimumAmount());
        }
        // Same marker rule for the maximum amount.
        if (customerspecialchargeprice.getMaximumAmount() == -999.0) {
        	/*set maximumAmount null*/
        	stmt.setNull(index++, java.sql.Types.NUMERIC);
        }else {
        	/*set maximumAmount only if it is not the null marker -999*/
        	stmt.setDouble(index++, customerspecialchargeprice.getMaximumAmount());
        }
        // The caller's user ID and the current time overwrite whatever stamp the object held.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (!createOperation)
        {
            // The WHERE ID of the update statement is its last placeholder.
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();
        // Zero rows on update means the ID no longer exists. Inserts are not checked this way.
        if (!createOperation && rows == 0)
        {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }
    
    @Override
	public long create(PreparedStatement stmt, CustomerSpecialChargePrice po, long sysUserID) throws Exception
    {
        // Returns the newly assigned ID.
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
	public void store(PreparedStatement stmt, CustomerSpecialChargePrice po, long sysUserID) throws Exception
    {
        createOrStore(stmt, po, sysUserID, false);
    }
    
    private static String getSQLSelectAll()
    {
    	return  " select CUSTOMERSPECIALCHARGEPRICE_ID, CUSTOMER_ID, SPECIALCHARGE_ID, STARTDATE, PRICE, " +
        "PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, " +
      "        SPECIALCHARGE.SPECIALCHARGE_ID, SPECIALCHARGE.CODE," +
      "        SYSTEMUSER_ID, TIMESTAMP " +
           " from CUSTOMERSPECIALCHARGEPRICE, SPECIALCHARGE  " +
           " where CUSTOMERSPECIALCHARGEPRICE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID ";
    }

    /**
     * Column order here must match the reads in loadInfo.
     */
    private static String getSQLSelectOneRecord()
    {
    	return  " select CUSTOMERSPECIALCHARGEPRICE_ID, CUSTOMER_ID, SPECIALCHARGE_ID, STARTDATE, PRICE, " +
        "PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, " +
      "SYSTEMUSER_ID, TIMESTAMP " +
           " from CUSTOMERSPECIALCHARGEPRICE " +
           " where CUSTOMERSPECIALCHARGEPRICE_ID = ? ";
    }

    /**
     * ID first, then the same columns in the same order that createOrStore binds them.
     */
    private static String getSQLInsert()
    {
        return " insert into CUSTOMERSPECIALCHARGEPRICE " +
                " (CUSTOMERSPECIALCHARGEPRICE_ID, CUSTOMER_ID, SPECIALCHARGE_ID, STARTDATE, " +
                "PRICE, PERCENTAGE, " +
                "MINIMUMAMOUNT, MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP " +
                ") " + " values ( " + getParams(10) + " )";
    }

    /**
     * The ID is the last placeholder, which createOrStore binds only when storing.
     */
    private static String getSQLUpdate()
    {
        return " update CUSTOMERSPECIALCHARGEPRICE " +
                " set  CUSTOMER_ID = ?, SPECIALCHARGE_ID = ?, STARTDATE = ?, PRICE = ?, " +
                "PERCENTAGE = ?, MINIMUMAMOUNT = ?, MAXIMUMAMOUNT = ?, SYSTEMUSER_ID = ?, " +
                "TIMESTAMP = ? " +
                " where CUSTOMERSPECIALCHARGEPRICE_ID = ? ";
    }

    private static String getSQLDelete()
    {
        String sqlStatement = " delete from CUSTOMERSPECIALCHARGEPRICE where CUSTOMERSPECIALCHARGEPRICE_ID = ? ";
        return sqlStatement;
    }

    /**
     * Locks the price row with FOR UPDATE and returns its user and timestamp.
     */
    private static String getLockAndGetUpdateInfo()
    {
        return " select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSPECIALCHARGEPRICE where CUSTOMERSPECIALCHARGEPRICE_ID = ? for update ";
    }
    
	/**
	 * Only the "customer" property has a column. Any other property, including null, throws
	 * IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if ("customer".equals(property)) return "CUSTOMERSPECIALCHARGEPRICE.CUSTOMER_ID ";
		throw new IllegalArgumentException("Wrong column property " + property);
	}
}
