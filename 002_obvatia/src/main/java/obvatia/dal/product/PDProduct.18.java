package obvatia.dal.product;
import obvatia.bl.customer.Currency;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	/**
	 * Φορτώνει όλα τα προϊόντα ειδών. Στα αποτελέσματα συμπεριλαμβάνονται
	 * 1. Όλα τα Μοντέλα
	 * 2. Όλα τα προϊόντα που ΔΕΝ αποτελούν μέρος κάποιου Μοντέλου
	 *
	 * @param customerID           Η ταυτότητα του πελάτη
	 * @param poolItem             Αν ισχύει, θα διαβάσει μόνο προϊόντα ομαδικής χρέωσης
	 * @param codeUniquely         Αν ισχύει, θα διαβάσει μόνο προϊόντα που έχουν κλείσει το κομμάτι με γραμμικό barcode
	 * @param onlyCleanCount       Αν ισχύει, θα διαβάσει μόνο προϊόντα που χρεώνονται στο καθαρό
	 * @param filterForSalesOnly   0: μόνο προϊόντα που δεν είναι Sales Only, 1: επιπλέον και όσα έχουν τρόπο χρέωσης 4, αλλιώς χωρίς φίλτρο
	 * @return ArrayList<Product>: Συλλογή με όλα τα Προϊόντα
	 */
	@Override
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, 
														   boolean codeUniquely, boolean onlyCleanCount, 
														   int filterForSalesOnly) throws ServerArchipelException {
		return getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount, false, filterForSalesOnly);
	}

	/**
	 * Φορτώνει τα προιόντα της Λίστας Προϊόντων του Πελάτη για το Σημείο Διανομής και την ημερομηνία παράδοσης
	 */
	@Override
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, 
			boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitId, 
			long internalBusinessUnitId, long distrPointId, java.sql.Date delDate) throws ServerArchipelException {
		// poolItem is false here, while the overloads at lines 54 and 64 pass true.
		return getGarmentsAndNonGarmentsPerCustomer(customerID, false, codeUniquely, onlyCleanCount, 
				false, processingBusinessUnitId, internalBusinessUnitId, distrPointId, delDate, -1);
	}

    public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, 
    		boolean codeUniquely, boolean onlyCleanCount) throws ServerArchipelException {
    	return getGarmentsAndNonGarmentsPerCustomer(customerID, true, codeUniquely,
				onlyCleanCount, false, -1);
	}

	/**
	 * Φορτώνει τα προιόντα της Λίστας Προϊόντων του Πελάτη για την Επιχειρηματική Μονάδα
	 */
	@Override
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, 
			boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitId, long internalBusinessUnitId) throws ServerArchipelException {
		return getGarmentsAndNonGarmentsPerCustomer(customerID, true, codeUniquely, onlyCleanCount, false, processingBusinessUnitId, 
													internalBusinessUnitId, -1);
	}

	/**
	 * Φορτώνει όλα τα προϊόντα ειδών. Στα αποτελέσματα συμπεριλαμβάνονται
	 * 1. Όλα τα Μοντέλα
	 * 2. Όλα τα προϊόντα που ΔΕΝ αποτελούν μέρος κάποιου Μοντέλου
	 *
	 * @param customerID           Η ταυτότητα του πελάτη
	 * @param poolItem             Αν ισχύει, θα διαβάσει μόνο προϊόντα ομαδικής χρέωσης
	 * @param excludeGarments      Αν ισχύει, θα εξαιρέσει τα είδη από το αποτέλεσμα
	 * @param codeUniquely         Αν ισχύει, θα διαβάσει μόνο προϊόντα που έχουν κλείσει το κομμάτι με γραμμικό barcode
	 * @param onlyCleanCount       Αν ισχύει, θα διαβάσει μόνο προϊόντα που χρεώνονται στο καθαρό
     * @param filterForSalesOnly   0: μόνο προϊόντα που δεν είναι Sales Only, 1: επιπλέον και όσα έχουν τρόπο χρέωσης 4, αλλιώς χωρίς φίλτρο
	 * @return ArrayList<Product>: Συλλογή με όλα τα Προϊόντα
	 */
	@Override
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, 
														   boolean poolItem, boolean codeUniquely, 
														   boolean onlyCleanCount, boolean excludeGarments, 
                                                           int filterForSalesOnly) throws ServerArchipelException {
		// Passing -1 for both unit ids turns off the processing unit filter, because only values
		// above 0 add it.
		return getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, 
				   codeUniquely, onlyCleanCount, excludeGarments, -1, -1, filterForSalesOnly);
	}
	
	/**
	 * Φορτώνει όλα τα προϊόντα ειδών. Στα αποτελέσματα συμπεριλαμβάνονται
	 * 1. Όλα τα Μοντέλα
	 * 2. Όλα τα προϊόντα που ΔΕΝ αποτελούν μέρος κάποιου Μοντέλου
	 *
	 * @param customerID           Η ταυτότητα του πελάτη
	 * @param poolItem             Αν ισχύει, θα διαβάσει μόνο προϊόντα ομαδικής χρέωσης
	 * @param excludeGarments      Αν ισχύει, θα εξαιρέσει τα είδη από το αποτέλεσμα
	 * @param codeUniquely         Αν ισχύει, θα διαβάσει μόνο προϊόντα που έχουν κλείσει το κομμάτι με γραμμικό barcode
	 * @param onlyCleanCount       Αν ισχύει, θα διαβάσει μόνο προϊόντα που χρεώνονται στο καθαρό
	 * @param processingBusinessUnitId   Το ID της Μονάδας Επεξεργασίας για το οποίο διαβάζονται τα προϊόντα
	 * @param internalBusinessUnitId   Το ID της Εταρικής Μονάδας για το οποίο διαβάζονται τα προϊόντα
     * @param filterForSalesOnly   0: μόνο προϊόντα που δεν είναι Sales Only, 1: επιπλέον και όσα έχουν τρόπο χρέωσης 4, αλλιώς χωρίς φίλτρο
	 * @return ArrayList<Product>: Συλλογή με όλα τα Προϊόντα
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, 
			boolean poolItem, boolean codeUniquely, 
			boolean onlyCleanCount, boolean excludeGarments, 
			long processingBusinessUnitId, long internalBusinessUnitId, 
            int filterForSalesOnly) throws ServerArchipelException {
		// Passing -1 for the distribution point and null for the date turns off the delivery line
		// filter.
		return getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, 
				   								onlyCleanCount, excludeGarments, processingBusinessUnitId,
												internalBusinessUnitId, -1L, null, filterForSalesOnly);
	}

	/**
	 * Φορτώνει όλα τα προϊόντα ειδών. Στα αποτελέσματα συμπεριλαμβάνονται
	 * 1. Όλα τα Μοντέλα
	 * 2. Όλα τα προϊόντα που ΔΕΝ αποτελούν μέρος κάποιου Μοντέλου
	 *
	 * @param customerID           Η ταυτότητα του πελάτη
	 * @param poolItem             Αν ισχύει, θα διαβάσει μόνο προϊόντα ομαδικής χρέωσης
	 * @param excludeGarments      Αν ισχύει, θα εξαιρέσει τα είδη από το αποτέλεσμα
	 * @param codeUniquely         Αν ισχύει, θα διαβάσει μόνο προϊόντα που έχουν κλείσει το κομμάτι με γραμμικό barcode
	 * @param onlyCleanCount       Αν ισχύει, θα διαβάσει μόνο προϊόντα που χρεώνονται στο καθαρό
	 * @param processingBusinessUnitId   Το ID της Μονάδας Επεξεργασίας για το οποίο διαβάζονται τα προϊόντα
	 * @param internalBusinessUnitId   Το ID της Εταρικής Μονάδας για το οποίο διαβάζονται τα προϊόντα
	 * @param distrPointID  το ID του σημείου διανομής
	 * @param delDate η ημερομηνία παράδοσης για την οποία ελέγχεται η ισχύς των γραμμών standard παράδοσης
     * @param filterForSalesOnly   0: μόνο προϊόντα που δεν είναι Sales Only, 1: επιπλέον και όσα έχουν τρόπο χρέωσης 4, αλλιώς χωρίς φίλτρο
	 * @return ArrayList<Product>: Συλλογή με όλα τα Προϊόντα
	 */
	protected ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, 
															boolean onlyCleanCount, boolean excludeGarments, 
															long processingBusinessUnitId, long internalBusinessUnitId, 
															long distrPointID, java.sql.Date delDate,
                                                            int filterForSalesOnly) throws ServerArchipelException {
		// The connection comes from Transaction and is shared with the caller, so the finally
		// block closes only the result set and statement and leaves the connection open.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		Product product = null;
		String sqlStatement = null;
		int idx = 1;		
		boolean hasInternalCalc;

		try {
			// Read once so the SQL text and the parameter binding below agree on whether the
			// INTERNALPROCESSINGBU_ID placeholder exists. A second lookup could add a placeholder
			// in one and not in the other.
			hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
			// καταρχήν τα μοντέλα
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID \n"
					+ "from PRODUCTLISTPERCUSTOMER, PRODUCT \n"
					+ "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? \n"
					+ "      and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID \n"
					+ "      and PRODUCT.MODEL = 'Y' \n"
					+ "      and (" + (!excludeGarments ? " (PRODUCT.TYPEOFMERCHANDISE = 2) or " : " ") + " (PRODUCT.TYPEOFMERCHANDISE = 1)) \n" // όλα τα προιόντα - όχι στολές προαιρετικά
					+ "      and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID \n"
					+ "      and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE \n";
			if (codeUniquely)
				sqlStatement += "      and PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y' \n";
			if (poolItem)
				sqlStatement += "      and PRODUCT.UNIQUEPOOLITEM = 'Y' \n";
			if (onlyCleanCount)
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.CLEANCOUNT = 'Y' \n";
			// A value of 0 or below means no processing unit filter. The overloads pass -1 for
			// that case, and the binding at line 231 uses the same test.
			if (processingBusinessUnitId > 0) {
				sqlStatement += "      AND EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG WHERE CA.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n" +
								"                  AND CA.ACTIVITY_ID = PG.ACTIVITY_ID \n" +
								"                  AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n" +
								"                  AND CA.PROCESSBUSINESSUNIT_ID = ? ";
                if (hasInternalCalc)
                    sqlStatement += "\n                  AND CA.INTERNALPROCESSINGBU_ID = ? ";
                sqlStatement += ") \n";
			}

            // Any value other than 0 or 1, such as the -1 passed by the shorter overloads, adds no
            // SALESONLY filter and no placeholders.
            if (filterForSalesOnly == 0)
                sqlStatement += " and PRODUCT.SALESONLY = ? ";
            else if (filterForSalesOnly == 1)
                sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) ";

			// Every placeholder added above belongs to the first branch, so the first branch must
			// be bound in full before the second starts at line 244.
			sqlStatement += " union all \n";

			// τώρα τα τυχαία
			sqlStatement += " select distinct PRODUCT.PRODUCT_ID \n"
					+ " from PRODUCTLISTPERCUSTOMER, PRODUCT \n"
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? \n"
					+ "       and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" 
					+ "       and PRODUCT.MODEL != 'Y' \n"
					+ "       and (" + (!excludeGarments ? " (PRODUCT.TYPEOFMERCHANDISE = 2) or " : " ") + " (PRODUCT.TYPEOFMERCHANDISE = 1)) \n"
					+ "       and PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID \n"
					+ "       and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE \n"
					+ "       and not exists (SELECT B.PRODUCT_ID from PRODUCTLISTPERCUSTOMER A, PRODUCT B \n" + "                       where A.CUSTOMER_ID = ? \n"
					+ "                             and A.PRODUCT_ID = B.PRODUCT_ID \n" + "                             and B.MODEL = 'Y' \n"
					+ "                             and B.TYPEOFMERCHANDISE = PRODUCT.TYPEOFMERCHANDISE \n"
					+ "                             and B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID \n" + "                             and ? between A.DATEACTIVE and A.DATEINACTIVE ) \n";
			if (codeUniquely)
				sqlStatement += "      and PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y' \n";
			if (poolItem)
				sqlStatement += "      and PRODUCT.UNIQUEPOOLITEM = 'Y' \n";
			if (onlyCleanCount)
				sqlStatement += "       and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = 'Y' \n";
			if (processingBusinessUnitId > 0) {
				sqlStatement += "      AND EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG WHERE CA.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n" +
								"                  AND CA.ACTIVITY_ID = PG.ACTIVITY_ID \n" +
								"                  AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n" +
								"                  AND CA.PROCESSBUSINESSUNIT_ID = ? ";
							  if (hasInternalCalc)
								  sqlStatement += "\n                  AND CA.INTERNALPROCESSINGBU_ID = ? ";
							  sqlStatement += ") \n";
			}
            // The distribution point filter applies only to the second branch. Models in the first
            // branch are not checked against standard delivery lines.
            if (distrPointID > 0)
            	sqlStatement += "      AND exists (SELECT 1\r\n" + 
                "          FROM ProductListPerDistribPoint PLDP, StandardDeliveryLine SDL \r\n" + 
                "         Where PLDP.DistributionPoint_ID = ? \r\n" + 
                "           And PLDP.Product_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID \r\n" + 
                "           And PLDP.SizeDefinition_ID = PRODUCTLISTPERCUSTOMER.SizeDefinition_ID \r\n" + 
                "           And PLDP.FinishingMethod_ID = PRODUCTLISTPERCUSTOMER.FinishingMethod_ID \r\n" + 
				"           And SDL.ProductListPerDistribPoint_ID = \r\n" + 
                "               PLDP.ProductListPerDistribPoint_ID \r\n" +
                "           And SDL.DateActive <= ? \r\n" +
                "           And SDL.DateInactive > ?) ";

            if (filterForSalesOnly == 0)
                sqlStatement += " and PRODUCT.SALESONLY = ? ";
            else if (filterForSalesOnly == 1)
                sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) ";

			stmt = con.prepareStatement(sqlStatement);

			// One date is taken for every date check in both branches, so a run crossing midnight
			// cannot compare against two different days.
			java.sql.Date sysDate = new java.sql.Date(System.currentTimeMillis());
			// The binding order must follow the order in which placeholders were appended. First
			// branch: customer, today, then the processing unit and internal unit if filtered,
			// then the sales-only values. Second branch: customer, today, customer and today for
			// the NOT EXISTS, the units, distribution point with delDate twice, then the
			// sales-only values. Example: with a processing unit, internal calculation on, no
			// distribution point and filter 1, there are 5 values in the first branch and 7 in the
			// second, 12 in all.
			idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, sysDate);
			if (processingBusinessUnitId > 0) {
				stmt.setLong(idx++, processingBusinessUnitId);
				if (hasInternalCalc)
					stmt.setLong(idx++, internalBusinessUnitId);
			}
            if (filterForSalesOnly == 0)
                stmt.setString(idx++, "N");
            else if (filterForSalesOnly == 1)
            {
                // 'N' matches SALESONLY and 4 matches BILLINGMETHOD, in the order the placeholders
                // appear at line 176.
                stmt.setString(idx++, "N");
                stmt.setInt(idx++, 4);
            }

			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, sysDate);
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, sysDate);
			if (processingBusinessUnitId > 0) {
				stmt.setLong(idx++, processingBusinessUnitId);
				if (hasInternalCalc)
					stmt.setLong(idx++, internalBusinessUnitId);
			}
            // delDate is bound twice, once for DateActive and once for DateInactive. Callers that
            // pass a distribution point above 0 must also pass a date. The overloads that pass -1
            // pass null, and that null is never bound.
            if (distrPointID > 0)
            {
                 stmt.setLong(idx++, distrPointID);
                 stmt.setDate(idx++, delDate);
                 stmt.setDate(idx++, delDate);
            }
            if (filterForSalesOnly == 0)
                stmt.setString(idx++, "N");
            else if (filterForSalesOnly == 1)
            {
                stmt.setString(idx++, "N");
                stmt.setInt(idx++, 4);
            }

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint and may be 0. The list grows as rows are
			// added.
			resultArrayList = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				product = new Product(rs.getLong(1));
				// Each row triggers two further loads, so the cost grows with the number of
				// products returned.
				loadInfo(product);
				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);
			}
		} catch (Exception ex) {
			// If the handler returns instead of throwing, the method returns whatever list was
			// built so far, or null when the failure came before line 269.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return resultArrayList;
	}

	/**
	 * Γυρνά τον Προμηθευτή ενός Προϊόντος
	 * @param productID   Η ταυτότητα του προϊόντος
	 * @return Supplier: Το αντικείμενο που φορτώθηκε
	 */
	@Override
	public Supplier getSupplierInfo(long productID) throws ServerArchipelException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		Supplier supplier = null;

		try {
			conn = Transaction.getConnection();

			sqlStatement = "SELECT SUPPLIER.SUPPLIER_ID,\n" + 
			"       SUPPLIER.CURRENCY_ID,\n" + 
			"       SUPPLIER.SUPPLIERNUMBER,\n" + 
			"       SUPPLIER.NAME,\n" + 
			"       SUPPLIER.SUPPLIERTYPE,\n" + 
			"       SUPPLIER.DATEACTIVE,\n" + 
			"       SUPPLIER.DATEINACTIVE\n" + 
			"  FROM PRODUCT, SUPPLIER\n" + 
			" WHERE SUPPLIER.SUPPLIER_ID = PRODUCT.SUPPLIER_ID\n" + 
			"   AND PRODUCT.PRODUCT_ID = ? ";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			rs = stmt.executeQuery();

			// A product with no matching supplier row gives null, the same value returned after a
			// handled exception.
			if (!rs.next()) {
				return null;
			} else {
				supplier = new Supplier(rs.getLong(1));
				// The currency is built from its id alone. No other currency fields are loaded
				// here.
				supplier.setCurrency(new Currency(rs.getLong(2)));
				supplier.setSupplierNumber(rs.getInt(3));
				supplier.setName(rs.getString(4));
				supplier.setSupplierType(rs.getInt(5));
				supplier.setDateactive(rs.getDate(6));
				supplier.setDateinactive(rs.getDate(7));
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}

		return supplier;
	}
	

	/**
	 * Φορτώνει το Supplier ID που έχει το προϊόν που δόθηκε. 
	 * 
	 * @param productID  Το ID του προϊόντος για το οποίο θα υπολογιστεί
	 * @return το ID του Supplier ή αν δεν βρεθεί -1
	 */
	@Override
	public long getSupplierID(long productID) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long supplierID = -1;

		try {
			conn = Transaction.getConnection();

			sqlStatement = "select SUPPLIER_ID " +
					"  from PRODUCT " + 
					" where PRODUCT_ID = ? ";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			rs = stmt.executeQuery();

			// A row with a NULL SUPPLIER_ID reads as 0, so -1 means only that no product row was
			// found.
			if (rs.next())
				supplierID = rs.getLong(1);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs,stmt);
		}

		return supplierID;
	}

	/**
	 * Φορτώνει το ID του Parent Product.
	 * 
	 * @param productID  Το ID του προϊόντος για το οποίο θα υπολογιστεί
	 * @return το ID του Parent Product ή αν δεν βρεθεί -1
	 */
	@Override
	public long getParentProductId(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		String sqlStatement = null;

		try {
			sqlStatement = "select parentproduct_id " +
			" from product" +
			" where product_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);
			rs = stmt.executeQuery();

			// As with the supplier id, a NULL parent reads as 0, and -1 means the product row is
			// missing.
			if (rs.next())
				result = rs.getLong(1);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs,stmt);
		}

		return result;
	}

	/**
	 * Each turnover group whose TURNOVERGROUP row carries a tax group different from the product's
	 * own is cleared to null. The product's tax group must be set when any turnover group is
	 * present.
	 */
	public void updateTurnoverGroups(Product product)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;	
		String sqlStatement = "SELECT TURNOVERGROUP.TAXGROUP_ID FROM TURNOVERGROUP WHERE TURNOVERGROUP_ID = ?";
		
		try {
			// One statement is prepared once and reused for every group, with only parameter 1
			// rebound before each query.
			stmt = con.prepareStatement(sqlStatement);
			if(product.getRentTurnoverGroup() != null){
				stmt.setLong(1, product.getRentTurnoverGroup().getID());
				rs = stmt.executeQuery();
				// When the group has no row, or its TAXGROUP_ID is NULL, the group is kept.
				// wasNull is valid here because it follows the getLong call in the same condition.
				if(rs.next())
					if(rs.getLong(1) != product.getTaxGroup().getID() && !rs.wasNull())
						product.setRentTurnoverGroup(null); // case of wrong changed tax group
			}
			
			if(product.getWashTurnoverGroup() != null){
				stmt.setLong(1, product.getWashTurnoverGroup().getID());
				rs = stmt.executeQuery();
				if(rs.next())
					if(rs.getLong(1) != product.getTaxGroup().getID() && !rs.wasNull())
						product.setWashTurnoverGroup(null); // case of wrong changed tax group
			}
			
			if(product.getReplacementTurnoverGroup() != null){
				stmt.setLong(1, product.getReplacementTurnoverGroup().getID());
				rs = stmt.executeQuery();
				if(rs.next())
					if(rs.getLong(1) != product.getTaxGroup().getID() && !rs.wasNull())
						product.setReplacementTurnoverGroup(null); // case of wrong changed tax group
			}
			
			if(product.getSalesTurnoverGroup() != null){
				stmt.setLong(1, product.getSalesTurnoverGroup().getID());
				rs = stmt.executeQuery();
				if(rs.next())
					if(rs.getLong(1) != product.getTaxGroup().getID() && !rs.wasNull())
						product.setSalesTurnoverGroup(null); // case of wrong changed tax group
			}
			
			if(product.getLossTurnoverGroup() != null){
				stmt.setLong(1, product.getLossTurnoverGroup().getID());
				rs = stmt.executeQuery();
				if(rs.next())
					if(rs.getLong(1) != product.getTaxGroup().getID() && !rs.wasNull())
						product.setLossTurnoverGroup(null); // case of wrong changed tax group
			}

			if(product.getAdvanceTurnoverGroup() != null){
				stmt.setLong(1, product.getAdvanceTurnoverGroup().getID());
				rs = stmt.executeQuery();
				if(rs.next())
					if(rs.getLong(1) != product.getTaxGroup().getID() && !rs.wasNull())
						product.setAdvanceTurnoverGroup(null); // case of wrong changed tax group
			}

			if(product.getCorrectionsTurnoverGroup() != null){
				stmt.setLong(1, product.getCorrectionsTurnoverGroup().getID());
				rs = stmt.executeQuery();
				if(rs.next())
					if(rs.getLong(1) != product.getTaxGroup().getID() && !rs.wasNull())
						product.setCorrectionsTurnoverGroup(null); // case of wrong changed tax group
			}
			
			if(product.getWashCOGTurnoverGroup() != null){
				stmt.setLong(1, product.getWashCOGTurnoverGroup().getID());
				rs = stmt.executeQuery();
				if(rs.next())
					if(rs.getLong(1) != product.getTaxGroup().getID() && !rs.wasNull())
						product.setWashCOGTurnoverGroup(null); // case of wrong changed tax group
			}
			
			if(product.getLoanTurnoverGroup() != null){
				stmt.setLong(1, product.getLoanTurnoverGroup().getID());
				rs = stmt.executeQuery();
				if(rs.next())
					if(rs.getLong(1) != product.getTaxGroup().getID() && !rs.wasNull())
						product.setLoanTurnoverGroup(null); // case of wrong changed tax group
			}
			
			if(product.getRentNotRetTurnoverGroup() != null){
				stmt.setLong(1, product.getRentNotRetTurnoverGroup().getID());
				rs = stmt.executeQuery();
				if(rs.next())
					if(rs.getLong(1) != product.getTaxGroup().getID() && !rs.wasNull())
						product.setRentNotRetTurnoverGroup(null); // case of wrong changed tax group
			}
			
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

}
