package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer
    extends PersistenceDelegate<Customer>
    implements IPDCustomer {

    @Override
    public long getLastDistibutionOfLastDepartment(final long customerID) throws
        ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Returns the distribution point with the highest number among the active points of one
        // department. That department is the customer's active one with the highest department
        // number that still has at least one active distribution point. Both placeholders take the
        // customer ID.
        final String sqlStatement = "select a.distributionpoint_id \n" +
            "  from distributionpoint a\n" +
            "   where a.distributionpointnumber =\n" +
            "       (select max(distributionpointnumber)\n" +
            "          from distributionpoint c\n" +
            "         where c.active = 'Y'\n" +
            "           and a.department_id = c.department_id\n" +
            "           and c.department_id =\n" +
            "               (select b.department_id\n" +
            "                  from department b\n" +
            "                 where b.customer_id = ? \n" +
            "                   and b.departmentnumber =\n" +
            "                       (select max(department.departmentnumber)\n" +
            "                          from department\n" +
            "                         where customer_id = ? \n" +
            "                           and active = 'Y'\n" +
            "                           and 1 <= (select count(*)\n" +
            "                                       from distributionpoint dp\n" +
            "                                      where dp.active = 'Y'\n" +
            "                                        and dp.department_id =\n" +
            "                                            department.department_id))))";
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
            else {
                // This exception is thrown inside the try, so the catch below passes it to the
                // handler like any other failure.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only if the handler returns instead of throwing, so callers can see 0 for both
        // "no row" and "error".
        return 0;
    }

    @Override
    public ArrayList getVisitDaysOfCustomer(final long customerID,
                                            final long departmentID,
                                            final int typeOfMerchandise) throws
        ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement =
            "select distinct c.day_id from customerdeliveryday c where c.customer_id = ? "
            ;
        // The department filter keeps only days that are not already delivery days of that
        // department. A department ID of 0 or less switches it off.
        if (departmentID > 0) {
            sqlStatement += "and not exists (select dd.day_id from deliveryday dd where  " +
                "dd.department_id = ? and " +
                "dd.day_id = c.day_id) ";
        }
        if (typeOfMerchandise > 0) {
            sqlStatement += "and c.typeofmerchadise = ? ";
        }
        sqlStatement += "order by c.day_id asc ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // Placeholder positions shift with the optional filters. With both a department and a
            // merchandise type, the positions are 1, 2 and 3. With only a type, the type goes at
            // position 2. These positions must stay in step with the clauses appended above.
            if (departmentID > 0) {
                stmt.setLong(2, departmentID);
                if (typeOfMerchandise > 0) {
                    stmt.setInt(3, typeOfMerchandise);
                }
            }
            else {
                if (typeOfMerchandise > 0) {
                    stmt.setInt(2, typeOfMerchandise);
                }
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the starting capacity; the list still grows to hold every
            // row.
            ArrayList a = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                a.add(rs.getInt(1));
            }
            return a;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);

        }
        // Reached only if the handler returns instead of throwing, so callers get null rather than
        // an empty list.
        return null;
    }

    /**
     * Searches all active customer from a cluster to invoice
     * @param clusterID long
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList getCustomersToInvoice(long clusterID, boolean onlyConsolidated) throws
        ServerArchipelException {
        // Applies no rent-period or business-unit restriction and no correction-only mode.
        return getCustomersToInvoice(clusterID, onlyConsolidated, null, null, false);
    }

    /**
     * Searches all active customer from a cluster to invoice
     * @param clusterID long
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList getCustomersToInvoice(long clusterID, boolean onlyConsolidated,
                                           ArrayList allowedCustomerRentPeriods,
                                           BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv) throws ServerArchipelException {
        return getCustomersToInvoice(clusterID, onlyConsolidated,
        							allowedCustomerRentPeriods,
                                    invoicedBU,
                                    onlyGenerateCorectionInv, false);
    }

    /**
     * Searches all active customers from a cluster to invoice
     * @param clusterID long
     * @param onlyConsolidated boolean - if the customer should be billed on the consolidated invoice or not - true or false 
     * @param allowedCustomerRentPeriods ArrayList - a collection of CustomerRentPeriod objects that contains a list of selected customers and their hireperiods
     * @param invoicedBU BusinessUnit
     * @param onlyGenerateCorectionInv boolean
     * @param filterOnDefaultOrProcessedBU boolean 
     * @throws ServerArchipelException
     * @return ArrayList 
     */
    @Override
    public ArrayList getCustomersToInvoice(long clusterID, boolean onlyConsolidated,  			
    		ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU,
            boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU) throws ServerArchipelException {
    	
    	// All later flags default to false, which selects the plain invoicing statement.
    	return getCustomersToInvoice(clusterID, onlyConsolidated,  			
				allowedCustomerRentPeriods, invoicedBU, onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU, false, false, false, false);
    }
    
    /**
     * Searches all active customer from a cluster to invoice
     * @param clusterID long
     * @param onlyConsolidated boolean - if the customer should be billed on the consolidated invoice or not - true or false 
     * @param allowedCustomerRentPeriods ArrayList - a collection of CustomerRentPeriod objects that contains a list of selected customers and their hireperiods
     * @param invoicedBU BusinessUnit
     * @param onlyGenerateCorectionInv boolean
     * @param filterOnDefaultOrProcessedBU boolean - should the resulting query include customers that have a default BU the same as the <i>invoicedBU</i> or must <i>invoicedBU</i> be one of the BUs that needs to be processed
     * @param onlyPWBCustomers is set to true if we want to get only PWB Customers
     * @throws ServerArchipelException
     * @return ArrayList 
     */
    @Override
	public ArrayList getCustomersToInvoice(long clusterID, boolean onlyConsolidated,
			ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU,
			boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU,
			boolean onlyPWBCustomers, boolean corectionsOnly, boolean fromConsolidatedInvoice, boolean finalizeRevenueInvoices)  throws ServerArchipelException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // One timestamp feeds every date placeholder, so all date comparisons in the statement use
        // the same instant.
        Date dateActive = new Date(System.currentTimeMillis());

        try {

            // The first three arguments of -1 disable the invoice-frequency and customer-number
            // range filters. This overload selects by cluster instead.
            String sqlStatement = getStatementCustomersToInvoice(-1, -1, -1, onlyConsolidated, false,
            													allowedCustomerRentPeriods,  invoicedBU, onlyGenerateCorectionInv,
            													filterOnDefaultOrProcessedBU, onlyPWBCustomers, 
            													false, clusterID, corectionsOnly, fromConsolidatedInvoice, finalizeRevenueInvoices);
            
            // The generated statement has no ordering, so it is appended here. Any clause added
            // later must come before it.
            sqlStatement += "order by CUST.CUSTOMERNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            // Positions are assigned strictly in sequence. The statement built above must contain
            // its placeholders in this same order and number for each flag combination.
            int bind = 1;
            // The cluster placeholder exists only for a positive cluster ID.
            if (clusterID > 0) {
                stmt.setLong(bind++, clusterID);
            }
            if (invoicedBU != null) {
            		// When filtering on default or processed BU, the unit ID is bound three times.
            		// The third bind is dropped only when finalizeRevenueInvoices and
            		// fromConsolidatedInvoice are both true.
            		if (filterOnDefaultOrProcessedBU) {
			           stmt.setLong(bind++, invoicedBU.getID());
			           stmt.setLong(bind++, invoicedBU.getID());
            			if (!finalizeRevenueInvoices || !fromConsolidatedInvoice) {
			           stmt.setLong(bind++, invoicedBU.getID());
            			}
            		} else {
            		    // Without that filter, the unit ID is bound once, and only when both
            		    // finalizeRevenueInvoices and fromConsolidatedInvoice are false.
            		    if (!finalizeRevenueInvoices && !fromConsolidatedInvoice) {	
            		        stmt.setLong(bind++, invoicedBU.getID());
            		    }
            		} 
            }
						
			// Each of the two correction flags adds one integer followed by six dates. If both are
			// set, both groups are bound, the first group before the second.
			if (onlyGenerateCorectionInv) {
				stmt.setInt(bind++, 1);
				for (int i=0;i<6;i++)
					stmt.setDate(bind++, dateActive);
			}
			
			if (corectionsOnly) {  
				stmt.setInt(bind++,3);
				for (int i=0;i<6;i++)
					stmt.setDate(bind++, dateActive);
				
			}

            rs = stmt.executeQuery();
            return getCustomersToInvoiceFromRS(rs);
        }
        catch (Exception e) {
            // Reached only if the handler returns instead of throwing, so callers get null.
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
	}

    /**
     * Searches all active customer
     * @param minCustomerNo long
     * @param maxCustomerNo long
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList getCustomersToInvoice(long invoiceFrequencyID, long minCustomerNo,
                                           long maxCustomerNo,
                                           boolean onlyConsolidated, boolean excludeCustomersInCluster) throws
        ServerArchipelException {
        // Runs with no rent-period or business-unit restriction and no correction-only mode.
        return getCustomersToInvoice(invoiceFrequencyID,
                                     minCustomerNo,
                                     maxCustomerNo,
                                     onlyConsolidated, excludeCustomersInCluster,null,null, false);
    }

    /**
     * Searches all active customer
     * @param minCustomerNo long
     * @param maxCustomerNo long
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList getCustomersToInvoice(long invoiceFrequencyID, long minCustomerNo,
                                           long maxCustomerNo,
                                           boolean onlyConsolidated, boolean excludeCustomersInCluster,ArrayList allowedCustomerRentPeriods,
                                           BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv) throws
        ServerArchipelException {
        return getCustomersToInvoice(invoiceFrequencyID,
                                     minCustomerNo,
                                     maxCustomerNo,
                                     onlyConsolidated, excludeCustomersInCluster,allowedCustomerRentPeriods,
                                     invoicedBU, onlyGenerateCorectionInv, false);
    }

    /**
     * Searches all active customer
     * @param minCustomerNo long
     * @param maxCustomerNo long
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList getCustomersToInvoice(long invoiceFrequencyID, long minCustomerNo,
                                           long maxCustomerNo,
                                           boolean onlyConsolidated, boolean excludeCustomersInCluster,ArrayList allowedCustomerRentPeriods,
                                           BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv,
                                           boolean filterOnDefaultOrProcessedBU) throws
        ServerArchipelException {
    	
        // The trailing false values switch off the PWB, correction-only, consolidated-invoice and
        // revenue-finalisation variants.
        return getCustomersToInvoice(invoiceFrequencyID, minCustomerNo, maxCustomerNo,
        			onlyConsolidated, excludeCustomersInCluster,allowedCustomerRentPeriods,
                    invoicedBU, onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU, false, false, false, false);
    }

}
