package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	/**
	 * Returns the products of a customer together with their emblem, micross
	 * and description data, filtered by the given options.
	 * 
	 * @throws ServerArchipelException
	 */
	protected ArrayList getProductListPerCustomer(long customerID,
			long businessUnitID, long invoiceBusinessUnitID,
			Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			ArrayList allowedBillingMethods, 
			String uniquePoolProducts,
			Boolean onlyActiveProducts,
			boolean filterInternalProcessingCurrentBU,
			boolean checkInvoiceBU,
			boolean isCalledFromORS,
			long processingBuID,
			long internalBuID, 
			boolean checkCleanCount,
			Date deliveryDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
			sqlStatement = new StringBuilder(" select ").append(getTableFields("p")).append(", ")
			.append
					("\t\t\t\tep.product_id, ep.emblemtype, ep.emblemfont_id, ep.textcolor_id, ep.bordercolor_id, ep.systemuser_id, ep.timestamp, ")
			.append
					("\t\t\t\tpdm.product_id, pdm.storageline, pdm.overflowline, pdm.overflowline2, pdm.cleanline, ")
			.append
					("\t\t\t\tpdm.amberweight, pdm.redweight, pdm.overweight, pdm.dryprogram, pdm.systemuser_id, pdm.timestamp,")
			.append
					("\t\t\t\tpd.description, pd.longdescription ")
			.append
					( filterInternalProcessingCurrentBU ? ", (SELECT BUID.PROCESSBUSINESSUNIT_ID || '*' || BUID.INTERNALPROCESSINGBU_ID" +
							" || '*' || BUID.INVOICEBUSINESSUNIT_ID " +
							"FROM (SELECT 1 PRIORITY, CA.PROCESSBUSINESSUNIT_ID, CA.INTERNALPROCESSINGBU_ID, CA.INVOICEBUSINESSUNIT_ID, PG.PRODUCTGROUP_ID   " +
							"FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG " +
							"WHERE CA.ACTIVITY_ID = PG.ACTIVITY_ID    " +
							"AND CA.CUSTOMER_ID = ?    " +
							"AND CA.PROCESSBUSINESSUNIT_ID = ?    " +
							"UNION SELECT 2 PRIORITY, CA.PROCESSBUSINESSUNIT_ID, CA.INTERNALPROCESSINGBU_ID, CA.INVOICEBUSINESSUNIT_ID, PG.PRODUCTGROUP_ID   " +
							"FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG   " +
							"WHERE CA.ACTIVITY_ID = PG.ACTIVITY_ID       " +
							"AND CA.CUSTOMER_ID = ?       " +
							"AND CA.INTERNALPROCESSINGBU_ID = ?   " +
							"UNION SELECT 3 PRIORITY, CA.PROCESSBUSINESSUNIT_ID, CA.INTERNALPROCESSINGBU_ID, CA.INVOICEBUSINESSUNIT_ID, PG.PRODUCTGROUP_ID   " +
							"FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG   " +
							"WHERE CA.ACTIVITY_ID = PG.ACTIVITY_ID       " +
							"AND CA.CUSTOMER_ID = ?       " +
							"AND CA.INVOICEBUSINESSUNIT_ID = ?    " +
							"ORDER BY PRIORITY) BUID   " +
							"WHERE BUID.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID " +
							"AND ROWNUM = 1 ) " 
					: "" )
			.append
					("   from product p ")
			.append
					("        left outer join emblemproduct ep on ep.product_id = p.product_id ")
			.append
					("        left outer join productdetailmicross pdm on pdm.product_id = p.product_id ")
			.append 
					("        left outer join product_desc pd on pd.product_id = p.product_id and pd.language_id = ? ")
			.append
					("  where p.product_id in (").append("select PRODUCTLISTPERCUSTOMER.PRODUCT_ID ").append("from PRODUCTLISTPERCUSTOMER ").toString();

			// PRODUCT is joined into the subquery only under the same condition as the block at
			// 121 that adds the join predicate. The two conditions must stay identical, or the
			// query gets a cross join or an unknown table.
			if (allowedMerchandizeTypes != null || uniquePoolProducts != null || onlyActiveProducts != null)
				sqlStatement += ", PRODUCT ";

			sqlStatement += "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? ";

			if (isCalledFromORS)
				sqlStatement += "and p.packtype = 2";
				
			if(checkCleanCount)
				sqlStatement = sqlStatement + "and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = ? ";  

			if (allowedBillingMethods != null) {
				sqlStatement += " and ";
				StringBuilder result = new StringBuilder(sqlStatement);

				// Builds (B - ?) * (B - ?) ... = 0, which holds only when BILLINGMETHOD equals one
				// of the listed values. For example, methods 1 and 3 give (B-1)*(B-3) = 0, which
				// is true for B=1 or B=3.
				for (int i = 0; i < allowedBillingMethods.size(); i++) {
					if (i > 0)
						ABSUtil.concatenateStringsToStringBuilder(result, "*");

					ABSUtil.concatenateStringsToStringBuilder(result,
							"(PRODUCTLISTPERCUSTOMER.BILLINGMETHOD - ?) ");
				}

				sqlStatement = result.toString();
				sqlStatement += " = 0 ";
			}

			if (allowedMerchandizeTypes != null || uniquePoolProducts != null || onlyActiveProducts != null) {
				sqlStatement += " and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID  ";

				if (allowedMerchandizeTypes != null && allowedMerchandizeTypes.size() > 0) {
					StringBuilder result = new StringBuilder(sqlStatement);

					// Same product-equals-zero trick as for billing methods, so TYPEOFMERCHANDISE
					// must match one of the list. The " AND " is emitted only before the first
					// factor, and an empty list adds no condition.
					for (int i = 0; i < allowedMerchandizeTypes.size(); i++) {
						ABSUtil.concatenateStringsToStringBuilder(result,
								(i > 0 ? "*" : " AND "));

						ABSUtil.concatenateStringsToStringBuilder(result,
								"(PRODUCT.TYPEOFMERCHANDISE - ?) ");
					}

					sqlStatement = result.toString();

					sqlStatement += " = 0 ";
				}

				if (uniquePoolProducts != null)
					sqlStatement += " and PRODUCT.UNIQUEPOOLITEM = "
							+ (uniquePoolProducts.equals("Y") ? "\'Y\'"
									: "\'N\'") + " ";

				if (onlyActiveProducts != null)
					sqlStatement += " and PRODUCT.ACTIVE = "
							+ (onlyActiveProducts.booleanValue() ? "\'Y\'"
									: "\'N\'") + " ";
			}

			// Only a positive ID enables this filter. The product group may come from the product
			// itself or, for a model, from its parent product.
			if (businessUnitID > 0) {
				sqlStatement += "and exists (select 1 "
						+ "from CUSTOMERACTIVITIES, PRODUCTGROUP "
						+ "where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID AND "
						+ (hasInternalCalc && internalBuID > 0 ? " customeractivities.internalprocessingbu_id = ? " : " CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? ")
						+ (checkInvoiceBU ? " OR CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " : " ") + 

						(isCalledFromORS ? " AND customeractivities.processbusinessunit_id IN (SELECT orbu.delivertobusinessunit_id FROM ordeliverbusinessunit orbu WHERE orbu.orbusinessunit_id = ?) \n" : " ")+
						"AND CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and "
						+ "PRODUCTGROUP.PRODUCTGROUP_ID in "
						+ "(select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID "
						+ "union all "
						+ "select prod.PRODUCTGROUP_ID from PRODUCT prod, PRODUCT model "
						+ "where prod.product_id = model.parentproduct_id and "
						+ "model.product_id = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ";
			}

			if (invoiceBusinessUnitID > 0) {
				sqlStatement += "and exists (select 1 "
						+ "from CUSTOMERACTIVITIES, PRODUCTGROUP "
						+ "where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and "
						+ "CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? and "
						+ "CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and "
						+ "PRODUCTGROUP.PRODUCTGROUP_ID in "
						+ "(select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID "
						+ "union all "
						+ "select prod.PRODUCTGROUP_ID from PRODUCT prod, PRODUCT model "
						+ "where prod.product_id = model.parentproduct_id and "
						+ "model.product_id = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ";
			}

			// ONLY PRODUCTS ON WHICH THE CUSTOMER ACTIVITY PROCESS, INVOICE OR INTERNAL PROCESSING
			// BUSINESS UNIT IS THE CURRENT BUSINESS UNIT
			if(filterInternalProcessingCurrentBU){
				sqlStatement += "and exists (select 1 "
						+ "from CUSTOMERACTIVITIES, PRODUCTGROUP "
						+ "where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and "
						+ " (CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? " 
						+ (checkInvoiceBU ? " OR CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " : "" ) 
						+ " OR CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?) " 
						+ " and "
						+ " CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and "
						+ "PRODUCTGROUP.PRODUCTGROUP_ID in "
						+ "(select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID "
						+ "union all "
						+ "select prod.PRODUCTGROUP_ID from PRODUCT prod, PRODUCT model "
						+ "where prod.product_id = model.parentproduct_id and "
						+ "model.product_id = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ";
			}

			// add ranges to get only products with active PERIOD
			if (onlyActive != null) {
				// The date placeholder is appended last, so its value is bound last.
				if (onlyActive.booleanValue())
					sqlStatement = sqlStatement
							.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
				else
					sqlStatement = sqlStatement
							.concat(" and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? ");
			}

			// Closes the "p.product_id in (" subquery opened in the base statement. Every filter
			// above lies inside that subquery.
			sqlStatement += ")";

			stmt = con.prepareStatement(sqlStatement);

			// Parameters are bound in exactly the order their placeholders appear in the SQL text.
			// Any change to a clause above needs the matching change here, in the same position.
			int pos = 1;
			// These six values bind the three UNION branches of the BU subselect in the select
			// list, which comes before every other placeholder.
			if (filterInternalProcessingCurrentBU) {
				stmt.setLong(pos++, customerID);
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(pos++, customerID);
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(pos++, customerID);
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
			}
			
			stmt.setLong(pos++, getSession().getCurrentLanguage().getID());
			
			stmt.setLong(pos++, customerID);
			
			if(checkCleanCount)
				stmt.setString(pos++, "Y");

			if (allowedBillingMethods != null) {
				for (int i = 0; i < allowedBillingMethods.size(); i++) {
					stmt.setInt(pos++, ((Integer) (allowedBillingMethods
							.get(i))).intValue());
				}
			}

			if (allowedMerchandizeTypes != null) {
				for (int i = 0; i < allowedMerchandizeTypes.size(); i++) {
					stmt.setInt(pos++, ((Integer) (allowedMerchandizeTypes
							.get(i))).intValue());
				}
			}

			// Mirrors the clause at 151: internal BU replaces process BU only when the
			// INTERNALCALC module is present and internalBuID > 0. The ORS delivery-BU lookup uses
			// the same choice of ID.
			if (businessUnitID > 0) {
				if (hasInternalCalc && internalBuID > 0)
					stmt.setLong(pos++, internalBuID);
				else
					stmt.setLong(pos++, businessUnitID);

				if (checkInvoiceBU)
					stmt.setLong(pos++, businessUnitID);

				if (isCalledFromORS) {
					if (hasInternalCalc && internalBuID > 0)
						stmt.setLong(pos++, internalBuID);
					else
						stmt.setLong(pos++, businessUnitID);
				}
			}

			if (invoiceBusinessUnitID > 0)
				stmt.setLong(pos++, invoiceBusinessUnitID);

			// Binds the exists clause at 185, where the invoice-BU placeholder is present only
			// when checkInvoiceBU is set.
			if (filterInternalProcessingCurrentBU) {
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				
				if (checkInvoiceBU)
					stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());

				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
			}

			// Set Date for Period
			if (onlyActive != null) {
				if (deliveryDate != null)
					stmt.setDate(pos++, deliveryDate);
				else
					stmt.setDate(pos++, new Date(System.currentTimeMillis()));
			}

			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint; the list grows as rows are read.
			resultArrayList = new ArrayList(rs.getFetchSize());
			boolean hasMicross = false;

			// A NullPointerException while checking the module is treated as the MICROSS module
			// being absent.
			try {
				hasMicross = AppServer.getInstance().hasModule("MICROSS");
			} catch (NullPointerException npe) {
				hasMicross = false;
			}

			while (rs.next()) {
				// Columns are read strictly by position, so every branch below must advance idx by
				// exactly the number of columns its join adds to the select list, whether or not
				// it reads them.
				int idx = 1;
				Product product = new Product(rs.getLong(idx++));
				idx = readDataIntoObject(rs, product, idx);

				// type of merchandise 4: emblem product
				if (product.getTypeOfMerchandise() == 4) {
					// skip Product ID from ep.* fields
					++idx;
					product.setEmblemProduct(new EmblemProduct(product.getID()));
					idx = readDataIntoObjectEmblem(rs, product
							.getEmblemProduct(), idx);
				} else {
					// Skips all 7 emblemproduct columns (product_id plus 6 data fields) for
					// products that are not type 4, keeping later offsets aligned.
					idx += 7;
				}

				// read from micross related fields (productdetailmicross)
				if (hasMicross) {
					product.setProductDetailMicross(new ProductDetailMicross(
							product.getID()));

					// read the primary key to know if there is a
					// productdetailmicross row to load or just skip its
					// fields
					rs.getLong(idx++);
					if (!rs.wasNull())
						idx = readDataIntoObjectMicross(rs, product
								.getProductDetailMicross(), idx);
					else
						idx += 10;
				} else {
					// Without the micross module, all 11 productdetailmicross columns (key plus 10
					// data fields) are skipped.
					idx += 11;
				}

				// read two descriptions
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs
						.getString(idx++)));
				product.addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
						rs.getString(idx++)));
				
				// The BU subselect column exists only when filterInternalProcessingCurrentBU is
				// set, and it is the last column, so nothing after it depends on this offset.
				if(filterInternalProcessingCurrentBU){
					if(product.getProductGroup() != null){
						// The value has the form "process*internal*invoice" from the
						// highest-priority matching customer activity (process BU, then internal
						// BU, then invoice BU). When none matches, the current BU is used for all
						// three, e.g. "12*12*12".
						String buIds = rs.getString(idx++);
						if(rs.wasNull())
							buIds = getSession().getCurrentBusinessUnit().getID() + "*" + getSession().getCurrentBusinessUnit().getID() + "*" + getSession().getCurrentBusinessUnit().getID();
						product.getProductGroup().setLegacyProductGroupCode(buIds);
					}else
						idx++;
				}

				resultArrayList.add(product);
			}

		} catch (Exception e) {
			// Any failure is passed to the handler, and the caller receives null rather than an
			// empty list.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}
	
	/**
	 * Returns all products related with a customer
	 */
	@Override
	public ArrayList getProductListPerCustomer(long customerID,
			long businessUnitID, long invoiceBusinessUnitID,
			boolean onlyActive, boolean checkCleanCount, Date deliveryDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sqlStatement = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;

		try {
			sqlStatement = new StringBuilder(
					"select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID ")
					.append("from PRODUCTLISTPERCUSTOMER, PRODUCT, PRODUCTGROUP ")
					.append("where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and ")
					.append("PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and ")
					.append("PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID and ")
					.append("exists (select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and (PROCESSBUSINESSUNIT_ID = ? or INVOICEBUSINESSUNIT_ID = ?) and ")
					.append("ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID)  ")
					.append(invoiceBusinessUnitID != -1 ? " and exists "
							+ "(select 1 from CUSTOMERACTIVITIES "
							+ "where CUSTOMER_ID = ? and "
							+ "INVOICEBUSINESSUNIT_ID = ? and "
							+ "ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID) " : "")
					.toString();

			if (onlyActive)
				sqlStatement = sqlStatement
						.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
			
			if(checkCleanCount){
				sqlStatement += " and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = ? ";
			}

			stmt = con.prepareStatement(sqlStatement);

			// The binding order follows the SQL text: customer, customer, BU twice, optional
			// invoice pair, the date, then the clean-count flag.
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, businessUnitID);
			stmt.setLong(idx++, businessUnitID);

			if (invoiceBusinessUnitID != -1) {
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, invoiceBusinessUnitID);
			}

			// Without a delivery date, the current date is used for the active-period check.
			if (onlyActive)
				if (deliveryDate != null)
					stmt.setDate(idx++, deliveryDate);
				else
					stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
			
			if(checkCleanCount)
				stmt.setString(idx++, "Y");

			rs = stmt.executeQuery();

			resultArrayList = new ArrayList(rs.getFetchSize());
			// Only IDs are selected, with distinct removing duplicates. Each product is then
			// loaded completely through loadInfo, which runs a separate load per row.
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				loadInfo(product);
				resultArrayList.add(product);
			}
		} catch (Exception e) {
			// Errors are passed to the handler, and null is returned instead of a partial list.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

}
