package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("rawtypes")
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {
	
	// This is rather heavy and complicated methods to return the collection of maximum required details.
	
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getWOLForPRGeneration(SelectionCriteria sc,
			boolean forPickedWorkOrders) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList workOrderLines = null;

		String sqlStatement;

		ArrayList allowedStatuses = null;
		SelectionCriteria.ConditionObject condition = null;

		long stockRoomID = -1;
		long supplierID = -1;
		String productGroups = null;
		long productID = -1;
		long productRankingID = -1;
		long MRPCodeID = -1;
		long customerRankingID = -1;
		String filterOrigin = null;
		List<String> productGroupValues = null;
		List<String> originValues = null;

		long customerID = -1;

		try {

			// Each special field is pulled out of the criteria and removed, so getSQLWhere below
			// only sees generic conditions. Removal must happen before getSQLWhere is called, or
			// these keys would be mapped to columns as well.
			condition = sc.getConditionForField("allowedStatuses");
			if (condition != null) {
				allowedStatuses = (ArrayList) condition.value;
				sc.removeCondition(condition);
			}

			condition = sc.getConditionForField("stockRoomID");
			if (condition != null) {
				stockRoomID = ((Long) condition.value).longValue();;
				sc.removeCondition(condition);
			}
			
			condition = sc.getConditionForField("filterOnSupplierID");
			if (condition != null) {
				sc.removeCondition(condition);
				supplierID = ((Long) condition.value).longValue();
			}

			condition = sc.getConditionForField("filterOnProductGroupMultiple");
			if (condition != null) {
				sc.removeCondition(condition);
				productGroups = (String) condition.value;
			}

			condition = sc.getConditionForField("filterProductID");
			if (condition != null) {
				sc.removeCondition(condition);
				productID = ((Long)condition.value).longValue();
			}

			condition = sc.getConditionForField("filterProductRankingID");
			if (condition != null) {
				sc.removeCondition(condition);
				productRankingID = ((Long)condition.value).longValue();
			}

			condition = sc.getConditionForField("filterMRPCodeID");
			if (condition != null) {
				sc.removeCondition(condition);
				MRPCodeID= ((Long) condition.value).longValue();
			}

			condition = sc.getConditionForField("filterForCustomerRanking");
			if (condition != null) {
				sc.removeCondition(condition);
				customerRankingID= ((Long) condition.value).longValue();
			}

			condition = sc.getConditionForField("filterOrigin");
			if (condition != null) {
				sc.removeCondition(condition);
				filterOrigin= (String) condition.value;
			}

			condition = sc.getConditionForField("customer_link_id");
			if (condition != null) {
				sc.removeCondition(condition);
				customerID= ((Long) condition.value).longValue();
			}

			long statusIDCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
			long statusIDCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());

			String sqlWhere = this.getSQLWhere(sc);
			long languageID = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();

			// The description sub-select sits among the select columns and carries the first
			// placeholder, the language ID. Column order here fixes the read order of the idx
			// counter below.
			sqlStatement = "SELECT WORKORDERLINE_ID,\n" +
					"       WORKORDERLINE.QUANTITYORDERED,\n" +
					"       WORKORDERLINE.QUANTITYCANCELLED,\n" +
					"       WORKORDERLINE.QUANTITYFILLED,\n" +
					"       WORKORDERLINE.PRODUCT_LINK_ID,\n" +
					"       WORKORDERLINE.SIZEDEFINITION_LINK_ID,\n" +
					"       PRODUCT.CODE,\n" +
					"       SIZEDEFINITION.CODE,\n" +
					"       WO.WORKORDER_ID,\n" +
					"       WO.NEEDEDDATE,\n" +
					"       WO.WORKORDERNUMBER,\n" +
					"       WO.CUSTOMER_LINK_ID,\n" +
					"       WO.CUSTOMEROWNED,\n" +
					"       PRODUCT.SUPPLIER_ID,\n" +
					"       QUANTITYPICKED,\n" +
					"       WORKORDERLINE.REQUESTEDGRADE_ID,\n" +
					"       QG.CODE,\n" +
					getCFsDescriptionSubSelect("WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE")+", " +
					"       WORKORDERLINE.SYSTEMUSER_ID,\n" +
					"       WORKORDERLINE.TIMESTAMP,\n" +
					"       WORKORDERLINE.PURCHASEORDERLINE_ID,\n" +
					"       POL.QUANTITYORDERED,\n" +
					"       POL.QUANTITYRECEIVED,\n" +
					"       POL.QUANTITYCANCELLED,\n" +
					"       POH.PURCHASEORDERHEADER_ID,\n" +
					"       POH.STATUS_ID   \n"+
					"  FROM WORKORDERLINE\n" +
					"  LEFT OUTER JOIN PURCHASEORDERLINE POL JOIN PURCHASEORDERHEADER POH ON POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID ON WORKORDERLINE.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID,\n" +
					"       WORKORDER WO,\n" +
					"       PRODUCT,\n" +
					"       SIZEDEFINITION,\n";

			// These tables are joined only when their filters are active. Their join predicates
			// are appended further down under the same conditions, so the two checks must stay
			// paired.
			if (stockRoomID > -1) {
				sqlStatement = sqlStatement + " STOCKROOMSSERVICINGBU, ";
			}
			// Customer ranking and the stock room use different thresholds: stock room applies at
			// 0 or above, the other filters only above 0. Each check must match its bind check
			// below.
			if (customerRankingID > 0) {
				sqlStatement = sqlStatement + " CUSTOMER, ";
			}

			// A line qualifies when it has no purchase order line, or when its order is completed
			// or cancelled and quantity is still open, or when its order is still active but the
			// line was cancelled without receipt or is fully received or cancelled. Each of the
			// three branches takes the completed and cancelled status pair, so there are six
			// status binds.
			sqlStatement = sqlStatement +
					"       QUALITYGRADE QG " +
					" WHERE WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID "+
					"   AND PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID " +
					"   AND SIZEDEFINITION.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID " +
					"   AND WORKORDERLINE.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID " +
					"   AND (nvl(WORKORDERLINE.PURCHASEORDERLINE_ID, 0) = 0 OR "+
					"       (WORKORDERLINE.PURCHASEORDERLINE_ID is not null " +
					"            AND (" +
					"                 (POH.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED " + (forPickedWorkOrders?" - WORKORDERLINE.QUANTITYPICKED ":"") + "- WORKORDERLINE.QUANTITYCANCELLED > 0 AND WO.DELIVERFROM = ? ) " +
					"                 OR (POL.QUANTITYORDERED - POL.QUANTITYCANCELLED >= 0 AND POL.QUANTITYRECEIVED = 0 AND POL.QUANTITYCANCELLED > 0 " +
					"                     AND POH.STATUS_ID NOT IN (?, ?)) " +
					"                 OR (POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED <= 0 " +
					"                     AND POH.STATUS_ID NOT IN (?, ?)) " +
					"                 ))) ";

			// The stock room ID is inlined into the SQL and also bound for PROCESSINGSTOCKROOM_ID.
			// Only the bound occurrence counts toward the placeholder order.
			if (stockRoomID > -1) {
				sqlStatement = sqlStatement + " AND WO.PROCESSINGSTOCKROOM_ID = ? "+
						" AND STOCKROOMSSERVICINGBU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID AND "+
						" STOCKROOMSSERVICINGBU.STOCKROOM_ID =  "+ String.valueOf(stockRoomID);
			}
			if (supplierID > 0) {
				sqlStatement = sqlStatement + "AND PRODUCT.PRODUCT_ID IN\n" +
						" (SELECT PSPSP.PRODUCT_ID\n" +
						"    FROM PRODUCTSIZEPERSUPPRODUCT PSPSP\n" +
						"   WHERE PSPSP.SUPPLIERPRODUCT_ID IN\n" +
						"        (SELECT SP.SUPPLIERPRODUCT_ID\n" +
						"           FROM SUPPLIERPRODUCT SP\n" +
						"          WHERE SP.SUPPLIER_ID = ?))";
			}
			if (productGroups != null) {
				productGroupValues = splitListValues(productGroups);
				sqlStatement = sqlStatement + " and PRODUCT.PRODUCTGROUP_ID in ("+
						listPlaceholders(productGroupValues.size()) +") ";
			}
			if (productID > 0) {
				sqlStatement = sqlStatement + " and PRODUCT.PRODUCT_ID = ? ";
			}
			if (productRankingID > 0){
				sqlStatement = sqlStatement + " and PRODUCT.PRODUCTRANKING_ID = ? ";
			}
			if (MRPCodeID > 0) {
				sqlStatement = sqlStatement + " and PRODUCT.MRPCODE_ID = ? ";
			}
			if (customerRankingID > 0) {
				sqlStatement = sqlStatement + " and WO.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CUSTOMERRANKING_ID = ? ";
			}
			if (customerID > 0) {
				sqlStatement = sqlStatement + " and WO.CUSTOMER_LINK_ID = ? ";
			}
			// An empty origin string is skipped here, but an empty product group string is not,
			// and would bind a single empty value.
			if (filterOrigin != null && filterOrigin.length() > 0) {
				originValues = splitListValues(filterOrigin);
				sqlStatement = sqlStatement + " and WO.ORIGIN in (" + listPlaceholders(originValues.size()) +") ";
			}

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			if (allowedStatuses != null) {
				sqlStatement = sqlStatement.concat(" AND " + this.getEquivalentINStatement("WO.STATUS_ID", allowedStatuses, false));
			}

			// Placeholders are bound strictly in the order they appear in the SQL text: first the
			// language ID inside the grade description sub-select, then the status IDs and
			// DELIVERFROM in the base WHERE, then the optional filters in the same order they were
			// appended, then the caller's remaining criteria. Adding a filter means appending its
			// clause and its bind at matching positions, or every later value shifts.
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, languageID);
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			// The DELIVERFROM value depends on the picked flag: 2 when picked quantities are
			// subtracted, 1 otherwise. It must stay in sync with the extra QUANTITYPICKED term
			// added to the same clause.
			if (forPickedWorkOrders) {
				stmt.setLong(i++, 2L);
			} else {
				stmt.setLong(i++, 1L);
			}
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);

			if (stockRoomID > -1) {
				stmt.setLong(i++, stockRoomID);
			}
			if (supplierID > 0) {
				stmt.setLong(i++, supplierID);
			}
			if (productGroupValues != null) {
				for (String value : productGroupValues) {
					stmt.setString(i++, value);
				}
			}
			if (productID > 0) {
				stmt.setLong(i++, productID);
			}
			if (productRankingID > 0) {
				stmt.setLong(i++, productRankingID);
			}
			if (MRPCodeID > 0) {
				stmt.setLong(i++, MRPCodeID);
			}
			if (customerRankingID > 0) {
				stmt.setLong(i++, customerRankingID);
			}
			if (customerID > 0) {
				stmt.setLong(i++, customerID);
			}
			if (originValues != null) {
				for (String value : originValues) {
					stmt.setString(i++, value);
				}
			}
			// Generic criteria bind after all fixed and optional placeholders, starting at the
			// current index i.
			if (sqlWhere != null) {
				this.doBindVariables(i, stmt, sc);
			}
			int idx = 1;
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list grows as rows are added.
			workOrderLines = new ArrayList(rs.getFetchSize());
			while(rs.next()) {
				idx = 1;
				WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++)); // 1
				wol.setQuantityOrdered(rs.getInt(idx++));
				wol.setQuantityCancelled(rs.getInt(idx++));
				wol.setQuantityFilled(rs.getInt(idx++));
				wol.setProduct(new Product(rs.getLong(idx++))); // 5
				wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wol.getProduct().setCode(rs.getString(idx++));
				wol.getSizeDefinition().setCode(rs.getString(idx++));

				wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
				wol.getWorkOrder().setNeededDate(rs.getDate(idx++)); // 10
				wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
				wol.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));
				// A null customer link reads as 0, so the customer object built from it is
				// replaced with null.
				if (rs.wasNull()) {
					wol.getWorkOrder().setCustomer(null);
				}
				// CUSTOMEROWNED must be non-null for every row, or this equals call throws.
				wol.getWorkOrder().setCustomerOwned(rs.getString(idx++).equals("Y"));

				wol.getProduct().setSupplier(new Supplier(rs.getLong(idx++)));
				wol.setQuantityPicked(rs.getInt(idx++));

				wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
				wol.getRequestedGrade().setCode(rs.getString(idx++));
				wol.getRequestedGrade().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
				wol.setSystemUserID(rs.getLong(idx++));
				wol.setTimestamp(rs.getTimestamp(idx++));
				long id;
				// The purchase order columns are read only when the line has a purchase order
				// link. Otherwise idx stops here; that is harmless because idx restarts at 1 for
				// each row.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {

					//POL
					PurchaseOrderLine pol = new PurchaseOrderLine(id);
					pol.setQuantityOrdered(rs.getInt(idx++));
					pol.setQuantityReceived(rs.getInt(idx++));
					pol.setQuantityCancelled(rs.getInt(idx++));

					//POH
					PurchaseOrderHeader poh = new PurchaseOrderHeader(rs.getLong(idx++));
					poh.setStatus(new Status(rs.getLong(idx++)));
					pol.setPurchaseOrderHeader(poh);

					wol.setPurchaseOrderLine(pol);
				}

				workOrderLines.add(wol);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return workOrderLines;
	}

	/**
	 * Splits a comma list and strips one pair of surrounding single quotes, turning doubled quotes
	 * into one. For example "'A', 'O''B', C" gives A, O'B and C. Values are then bound as
	 * parameters instead of being inlined into the SQL. An empty input yields one empty value, and
	 * commas inside a quoted value are still split.
	 */
	private static List<String> splitListValues(String list) {
		List<String> values = new ArrayList<String>();
		for (String part : list.split(",")) {
			String value = part.trim();
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1).replace("''", "'");
			}
			values.add(value);
		}
		return values;
	}

	/**
	 * Returns count placeholders separated by ", ", for example 3 gives "?, ?, ?". A count of 0
	 * gives an empty string.
	 */
	private static String listPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < count; n++) {
			if (n > 0) {
				sb.append(", ");
			}
			sb.append('?');
		}
		return sb.toString();
	}
	
	@Override
	public ArrayList<WorkOrderLine> getCollectionForWEB(long workOrderID, long languageID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLine> result = null;
		String description;

		try {
			// Four description sub-selects each consume one language placeholder, ahead of the
			// work order ID, which is why binds 1 to 4 are languageID and 5 is the order.
			String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, P.CODE, "+getCFsDescriptionSubSelect("WOL.PRODUCT_LINK_ID", "PRODUCT")+", "+
			"WOL.SIZEDEFINITION_LINK_ID, SDEF.CODE, "+getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")+", "+
			"WOL.FINISHINGMETHOD_ID, FM.CODE, "+getCFsDescriptionSubSelect("WOL.FINISHINGMETHOD_ID", "FINISHINGMETHOD")+", "+
			"WOL.REQUESTEDGRADE_ID, QG.CODE, "+getCFsDescriptionSubSelect("WOL.REQUESTEDGRADE_ID", "QUALITYGRADE")+", "+
			"WOL.QUANTITYORDERED, WOL.QUANTITYFILLED, WOL.QUANTITYCANCELLED "+
			"from WORKORDERLINE WOL, PRODUCT P, "+
			"SIZEDEFINITION SDEF, FINISHINGMETHOD FM, QUALITYGRADE QG " +
			"where WOL.WORKORDER_ID = ? and " +
			"WOL.PRODUCT_LINK_ID = P.PRODUCT_ID and " +
			"WOL.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID and " +
			"WOL.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and " +
			"WOL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, languageID);
			stmt.setLong(5, workOrderID);
			rs = stmt.executeQuery();
			result = new ArrayList<WorkOrderLine>();
			WorkOrderLine wol;

			while (rs.next()) {
				wol = new WorkOrderLine(rs.getLong(1));
				wol.setProduct(new Product(rs.getLong(2)));
				wol.getProduct().setCode(rs.getString(3));

				// When the sub-select finds no text in the requested language, the helper is asked
				// for a description in the session's current language instead.
				description = rs.getString(4);
				if (description == null)
					description = DescriptionObjectPDHelper.getDescription("PRODUCT", wol.getProduct().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				wol.getProduct().addDescription(new DescriptionObject('X', null, description));
				// The product description is also stored as the ABC code.
				wol.getProduct().setABCCode(description);

				wol.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
				wol.getSizeDefinition().setCode(rs.getString(6));

				description = rs.getString(7);
				if (description == null)
					description = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", wol.getSizeDefinition().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				wol.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));


				wol.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
				wol.getFinishingMethod().setCode(rs.getString(9));
				description = rs.getString(10);
				if (description == null)
					description = DescriptionObjectPDHelper.getDescription("FINISHINGMETHOD", wol.getFinishingMethod().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				wol.getFinishingMethod().addDescription(new DescriptionObject('X', null, description));

				wol.setRequestedGrade(new QualityGrade(rs.getLong(11)));
				wol.getRequestedGrade().setCode(rs.getString(12));
				wol.getRequestedGrade().addDescription(new DescriptionObject('X', null, rs.getString(13)));

				wol.setQuantityOrdered(rs.getInt(14));
				wol.setQuantityFilled(rs.getInt(15));
				wol.setQuantityCancelled(rs.getInt(16));

				result.add(wol);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("purchaseRequestID")) {
			return "PURCHASEREQUEST_ID";
		} else if (property.equals("customer_link_id")) {
			return "CUSTOMER_LINK_ID";
		} else if (property.equals("customernumber")) {
			return "CUSTOMER.CUSTOMERNUMBER";
		} else if (property.equals("workOrderNumber")) {
			return "WO.WORKORDERNUMBER";
		} else if (property.equals("neededDate")) {
			return "WO.NEEDEDDATE";
		} else if (property.equals("referenceNumber")) {
			return "WO.REFERENCENUMBER";
		} else if (property.equals("deliverFrom")) {
			return "WO.DELIVERFROM";
		} else if (property.equals("status")) {
			return "WO.STATUS_ID";
		} else if (property.equals("origin")) {
			return "WO.ORIGIN";
		} else if (property.equals("WORKORDER")) {
			return "A.WORKORDER_ID";
		} else if (property.equals("product")) {
			return "PRODUCT_LINK_ID";
		} else if (property.equals("sizeDefinition")) {
			return "SIZEDEFINITION_LINK_ID";
		}else if (property.equals("qualityGrade")) {
			return "REQUESTEDGRADE_ID";
		}else if (property.equals("codeUniquely")) {
			return "CODEUNIQUELY";
		}else if (property.equals("processingstockroom_id")) {
			return "WO.PROCESSINGSTOCKROOM_ID";
		}else if (property.equals("APPROVALUSERNAME")) {
			return "SYSTEMUSER.USERNAME";
		}else if (property.equals("APPROVALFULLUSERNAME")) {
			return "SYSTEMUSER.FULLNAME";
		}else if (property.equals("purchaseOrder_id")) {
			return "POH.PURCHASEORDERHEADER_ID";
		}else if (property.equals("stockroom_id")) {
			return "POH.STOCKROOM_ID";
		}else if (property.equals("shipTo")) {
			return "POH.SHIPTO";
		}else if (property.equals("shipToStockRoom")) {
			return "POH.SHIPTOSTOCKROOM_ID";
		}else if (property.equals("PURCHASECATEGORY")) {
			return "POHOP.PURCHASECATEGORY";
		}	else if (property.equals("product_id")) {
			return "WOL.PRODUCT_LINK_ID";
		}	else if (property.equals("typeOfMerchandise")) {
			return "P.TYPEOFMERCHANDISE";
		}	else if (property.equals("qualitygrade_id")) {
			return "WOL.REQUESTEDGRADE_ID";
		}	else if (property.equals("prewash")) {
			return "PREWASH";
		}else if(property.equals("entryDate")){
			return "WO.ENTRYDATE";
		}else if(property.equals("requestDate")){
			return "WO.REQUESTDATE";
		} else {
			throw (new IllegalArgumentException("Wrong property : "+property));
		}
	}
}
