package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction {

	/**
	 * Returns a select that locks the route transaction row for update and reads its user and
	 * timestamp, for use in optimistic-lock checks.
	 */
	private static String getLockAndGetUpdateInfo() {
		String sql = " select SYSTEMUSER_ID, TIMESTAMP "
					+"from ROUTETRANSACTION "
					+"where ROUTETRANSACTION_ID = ? for update ";

		return sql;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.billing.IPDRouteTransaction#getInvoiceAdjustmentsTransactionsForCheckInScreen(obvatia.util.SelectionCriteria)
	 */
	@Override
	@SuppressWarnings("resource")
	public ArrayList<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException{

		ArrayList<RouteTransaction> ret = null;

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean showAdjustedSpecialChargeLines = false;
		boolean showAdjustedTaxLines = false;
		try {
			// At least one condition is required. The check only tests that the list is non-empty,
			// so conditions this method does not recognise are accepted and ignored.
			if (conditions == null || conditions.getConditions() == null ||
					conditions.getConditions().size() == 0)
				throw new IllegalArgumentException("Method should be called with at least on selection!!!");

			con = Transaction.getConnection();

			// Only route transactions whose type has category 1 are selected. Every row is joined
			// to its stop, customer and invoice line, while reason code, delivery point and the
			// product and various details are optional.
			String sqlStatement =		"select rt.routetransaction_id,\n"
										+"       rtt.routetransactiontype_id,\n"
										+" nvl("+getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID",
												"ROUTETRANSACTIONTYPE"," ? ")+",rtt.factorydescription) ,"

										+"       s.stop_id,\n"
										+"       s.stopnumber,\n"
										+"       c.customer_id,\n"
										+"       c.customernumber,\n"
										+"       c.name,\n"

										+"       rcode.reasoncode_id,rcode.code,\n"
										+" "+getCFsDescriptionSubSelect("rcode.REASONCODE_ID",
												"REASONCODE"," ? ")+" ,"
										+"       dp.deliverypoint_id,\n"
										+"       dp.code,\n"
										+"       dp.description, \n"

										+"       rt.numbervalue1 adjQty,\n"
										+"       rt.numbervalue2 adjustmentDelQty,\n"
										+"       rt.doublevalue1 adjAmt,\n"
										+"       rt.doublevalue2 baseAmt,\n"

										+"       ilp.INVOICELINE_ID,\n"
										+"       ilv.INVOICELINE_ID,\n"
										+"       il.code, il.description,\n"
										+"       il.price,\n"
										+"       il.invoicelinetype_id,\n"
										+" "+getCFsDescriptionSubSelect("il.INVOICELINETYPE_ID",
												"INVOICELINETYPE"," ? ")+" ,"
										+"       il.billedqty,\n"
										+"       il.amount,\n"

										+"       ilp.PRODUCT_LINK_ID, \n"
										+"       ilp.SIZEDEFINITION_LINK_ID, ilp.sizecode,"
										+" "+getCFsDescriptionSubSelect("ILP.SIZEDEFINITION_LINK_ID",
												"SIZEDEFINITION"," ? ")+" ,"

										+"       ilp.FINISHINGMETHOD_ID, ilp.finishingmethodcode, "
										+" "+getCFsDescriptionSubSelect("ILP.FINISHINGMETHOD_ID",
												"FINISHINGMETHOD"," ? ")+" ,"

										+"       ilp.WEAREREMPLOYMENT_LINK_ID,  ilp.wearername, ilp.wearernumber, \n"
										+"       ilp.deliveredqty, ilp.billingmethod, \n"
										+"       ilv.percentage, \n"

										+"       rt.systemuser_id,\n"
										+"       rt.timestamp    \n"
										+"  from routetransaction rt\n"
										+"    left outer join reasoncode rcode on rt.reasoncode_id = rcode.reasoncode_id\n"
										+"  , routetransactiontype rtt\n"
										+"  , stop s\n"
										+"  left outer join deliverypoint dp  on s.deliverypoint_id = dp.deliverypoint_id,\n"
										+"  customer c, \n"
										+"  invoiceline il\n"
										+"  left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id\n"
										+"  left outer join invoicelinevarious ilv on il.invoiceline_id = ilv.invoiceline_id\n"
										+" where rt.stop_id = s.stop_id and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
										+"  and rt.invoiceline_id = il.invoiceline_id "

										+"   and rtt.routetransactioncategory_id =  \n"+ 1
										+"   and s.customer_link_id = c.customer_id ";


			// The route control id is concatenated as a long literal, not bound, so the parameter
			// count above stays five. Each handled condition is removed from the caller's
			// SelectionCriteria, which means the same object is changed by this call.
			SelectionCriteria.ConditionObject co = conditions.getConditionForField("ROUTECONTROL_ID");
			if(co != null) {
				sqlStatement = sqlStatement.concat(" and s.routecontrol_id = "+((Long)co.value).longValue());
				conditions.removeCondition(co);
			}
			co = conditions.getConditionForField("showAdjustedSpecialChargeLines");
			if(co != null) {
				showAdjustedSpecialChargeLines = ((Boolean)co.value).booleanValue();
				conditions.removeCondition(co);
			}
			co = conditions.getConditionForField("showAdjustedTaxLines");
			if(co != null) {
				showAdjustedTaxLines = ((Boolean)co.value).booleanValue();
				conditions.removeCondition(co);
			}

			// Special charge lines (type 16) and tax lines (type 18) are left out unless the
			// caller asks for them through the matching boolean conditions.
			if(!showAdjustedSpecialChargeLines)
				sqlStatement = sqlStatement.concat(" and il.invoicelinetype_id <> 16 "); //Special Charge
			if(!showAdjustedTaxLines)
				sqlStatement = sqlStatement.concat(" and il.invoicelinetype_id <> 18  "); //Tax
			stmt = con.prepareStatement(sqlStatement);
			// The five placeholders are the language ids for the five description sub-selects, in
			// select order: route transaction type, reason code, invoice line type, size
			// definition and finishing method. Adding a sub-select requires another bind here.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			stmt.setLong(4, getSession().getCurrentLanguage().getID());
			stmt.setLong(5, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();
			int idx = 1;
			RouteTransaction rt = null;
			ret = new ArrayList <RouteTransaction>();
			InvoiceLine invoiceline = null;
			InvoiceLineProduct invoicelineP = null;
			InvoiceLineVarious invoicelineV = null;
			while(rs.next()) {
				idx = 1;
				rt = new RouteTransaction(rs.getLong(idx++));
				rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
				rt.getRouteTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				rt.setStop(new Stop(rs.getLong(idx++)));
				rt.getStop().setStopNumber(rs.getInt(idx++));

				rt.getStop().setCustomer(new Customer(rs.getLong(idx++)));
				rt.getStop().getCustomer().setNumber(rs.getLong(idx++));
				rt.getStop().getCustomer().setName(rs.getString(idx++));

				// The reason code comes from a left outer join and may be null. In that case its
				// code and description columns are skipped, keeping the column index in step.
				long reasonCodeID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					rt.setReasonCode(new ReasonCode(reasonCodeID));
					rt.getReasonCode().setCode(rs.getString(idx++));
					rt.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				} else {
					idx++;
					idx++;
				}

				// The delivery point is also outer-joined. A null id skips the code and
				// description columns.
				long deliveryPointID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					rt.getStop().setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					rt.getStop().getDeliveryPoint().setCode(rs.getString(idx++));
					rt.getStop().getDeliveryPoint().setDescription(rs.getString(idx++));
				} else {
					idx++;
					idx++;
				}

				rt.setNumberValue1(rs.getLong(idx++));
				rt.setNumberValue2(rs.getLong(idx++));
				rt.setDoubleValue1(rs.getDouble(idx++));
				rt.setDoubleValue2(rs.getDouble(idx++));

				// Only one of ilp.INVOICELINE_ID and ilv.INVOICELINE_ID is expected to be
				// non-null. If both are set, the various line wins, because it is assigned last.
				// If neither is set, invoiceline keeps the value from the previous row, since the
				// variables are declared outside the loop and are not reset.
				long id = rs.getLong(idx++);
				if(!rs.wasNull()) {
					invoicelineP = new InvoiceLineProduct(id);
					invoiceline = invoicelineP;
				}
				id = rs.getLong(idx++);
				if(!rs.wasNull()) {
					invoicelineV = new InvoiceLineVarious(id);
					invoiceline = invoicelineV;
				}

				rt.setInvoiceLine(invoiceline);
				rt.getInvoiceLine().setCode(rs.getString(idx++));
				rt.getInvoiceLine().setDescription(rs.getString(idx++));
				// A null price is stored as -999, so callers can tell an unpriced line apart from
				// a zero price.
				double price = rs.getDouble(idx++);
				if(rs.wasNull()) {
					rt.getInvoiceLine().setPrice(-999);
				} else {
					rt.getInvoiceLine().setPrice(price);
				}
				rt.getInvoiceLine().setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
				rt.getInvoiceLine().getInvoiceLineType().
				addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

				rt.getInvoiceLine().setBilledQty(rs.getInt(idx++));
				rt.getInvoiceLine().setAmount(rs.getDouble(idx++));


				// Product columns are read positionally in select order: product link, size id,
				// code and description, finishing id, code and description, wearer employment id,
				// name and number, delivered qty and billing method. That is twelve columns, the
				// count the InvoiceLineVarious branch skips.
				if(invoiceline instanceof InvoiceLineProduct) {
					long idProduct = rs.getLong(idx++);
					if(rs.wasNull()) {
						((InvoiceLineProduct)invoiceline).setProduct(null);
					} else {
						((InvoiceLineProduct)invoiceline).setProduct(new Product(idProduct));
					}
					// When a nullable id comes back null, the two columns that follow it are
					// stepped over so that idx stays aligned with the select list.
					long idSizeDefinition = rs.getLong(idx++);
					if(rs.wasNull()) {
						((InvoiceLineProduct)invoiceline).setSizeDefinition(null);
						idx++;
						idx++;
					} else {
						((InvoiceLineProduct)invoiceline).setSizeDefinition(new SizeDefinition(idSizeDefinition));
						((InvoiceLineProduct)invoiceline).getSizeDefinition().setCode(rs.getString(idx++));
						((InvoiceLineProduct)invoiceline).
						getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					}

					long idFinMeth = rs.getLong(idx++);
					if(rs.wasNull()) {
						((InvoiceLineProduct)invoiceline).setFinishingMethod(null);
						idx++;
						idx++;
					} else {
						((InvoiceLineProduct)invoiceline).setFinishingMethod(new FinishingMethod(idFinMeth));
						((InvoiceLineProduct)invoiceline).getFinishingMethod().setCode(rs.getString(idx++));
						((InvoiceLineProduct)invoiceline).
						getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					}

					long idWearerEmp = rs.getLong(idx++);
					if(rs.wasNull()) {
						((InvoiceLineProduct)invoiceline).setWearerEmployment(null);
						idx++;
						idx++;
					} else {
						((InvoiceLineProduct)invoiceline).setWearerEmployment(new WearerEmployment(idWearerEmp));
						((InvoiceLineProduct)invoiceline).getWearerEmployment().setWearer(new Wearer());
						((InvoiceLineProduct)invoiceline).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
						((InvoiceLineProduct)invoiceline).getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
					}

					((InvoiceLineProduct)invoiceline).setDeliveredQty(rs.getDouble(idx++));
					((InvoiceLineProduct)invoiceline).setBillingMethod(rs.getInt(idx++));
					// Skips the ilv.percentage column, which only InvoiceLineVarious rows use, so
					// the next read lands on rt.systemuser_id.
					idx++;
				} else if(invoiceline instanceof InvoiceLineVarious) {
					// skip the twelve product-only columns
					idx += 12;
					((InvoiceLineVarious)invoiceline).setPercentage(rs.getDouble(idx++));
				}
				rt.setSystemUserID(rs.getLong(idx++));
				rt.setTimestamp(rs.getTimestamp(idx++));
				ret.add(rt);
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				// Only the result set and statement are closed here. The connection comes from
				// Transaction and is left open.
				DbUtils.close(rs,stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return ret;
	}

}
