package obvatia.dal.garment;

import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for work order lines. Every read here walks the result set with a running column
 * cursor, so the setter order must match the SELECT column order exactly.
 */
@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements
                                                                  IPDWorkOrderLine {

	private IPDWorkOrderLineReservation pdWorkOrderLineReservation;

	/**
	 * The SELECT list shared by every loadAll variant. Optional column groups are appended after
	 * it, so they always come last in a row.
	 */
	private final String loadAllColumns;
	/**
	 * The base FROM clause. loadAllFromSales is appended right after it and refers to alias B, so
	 * B must be defined here.
	 */
	private final String loadAllFrom;
	/**
	 * The WHERE clause takes the parent ID as its only bind value. Extra conditions are appended
	 * to it with AND.
	 */
	private final String loadAllWhere;

	/**
	 * Loads all lines of one work order. The flags choose which extra column groups are selected.
	 * Those groups are then read in the same order at the end of each row.
	 */
	@Override
	public ArrayList loadAll(long parentID, boolean loadProductInfo, boolean loadFulfillmentGroupInfo, boolean forSales, boolean loadEmblems, boolean excludeApprovedLines)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;
		int settingEmblemsOnSalesNote = 0;

		// see if emblem amounts are shown on the sales note
		try {
			// If this setting cannot be read, the failure is only logged and the value stays 0.
			// The sales total columns are then neither selected nor read.
			settingEmblemsOnSalesNote = AppServer.getIntSettingValue( "EMBLEMSONSALESNOTE" );
		} catch( Exception e ) {
			ExceptionHandlerServer.handleWithLogOnly( e, "" );
		}

		String sql = "";
		// Extra columns for the fulfillment variant. The plant-level fulfillment group wins over
		// the product default. The emblem count is later turned into the direct embroidery flag.
		String loadAllColumnsFulfill = ", nvl( FULFILL.FULFILLMENTGROUP, P.FULFILLMENTGROUP ) "+
								       " , (SELECT COUNT(*) "+
								       " FROM WORKORDERLINEEMBLEM WOLE "+
								       " WHERE WOLE.WORKORDERLINE_ID = A.WORKORDERLINE_ID )";
		// Replaces loadAllFrom in the fulfillment variant. It ends with ", WORKORDER B" so that
		// loadAllWhere can join on B. The subquery's "?" comes before the WHERE clause's "?",
		// which sets the bind order below.
		String loadAllFromFulfill = "   from WORKORDERLINE A " +
												"  left outer join PRODUCT P on A.PRODUCT_LINK_ID = P.PRODUCT_ID "+
                                                "  left outer join employee e1 on e1.employee_id = a.salesemployee1_id "+
                                                "  left outer join employee e2 on e2.employee_id = a.salesemployee2_id "+

												"  left outer join "+
												"  ( SELECT BU.BUSINESSUNIT_ID, PPS_1.PRODUCT_ID, PPS_1.FULFILLMENTGROUP "+
												"    FROM BUSINESSUNIT " +
												"        BU, " +
												"         PLANTPRODUCTSETTINGS PPS_1 " +
												"   WHERE PPS_1.PLANT_ID(+) = BU.PLANT_ID "+
												"   AND BU.BUSINESSUNIT_ID = ? ) " +
												"   FULFILL on a.PRODUCT_LINK_ID = FULFILL.PRODUCT_ID" +

												",   WORKORDER B ";

		// Net line amount plus emblem amount, both rounded to the customer currency's decimals.
		// For example, price 10, discount 20 and 2 decimals give 8.00 per unit. With 5 ordered and
		// 1 cancelled that is 32.00. An emblem priced 1.50 with 4 requested adds 4.80, for a total
		// of 36.80.
		String loadAllColumnsForSales = ", (ROUND(A.SALESPRICE * (100 - A.DISCOUNTPERCENTAGE) / 100,\n" +
                "              CR.DECIMALS) * (A.QUANTITYORDERED - A.QUANTITYCANCELLED)),\n" +
                "       (SELECT SUM(ROUND(WOLE.SALESPRICE * (100 - A.DISCOUNTPERCENTAGE) / 100,\n" +
                "                         CR.DECIMALS) * WOLE.QTYREQUESTED)\n" +
                "          FROM WORKORDERLINEEMBLEM WOLE\n" +
                "         WHERE WOLE.WORKORDERLINE_ID = A.WORKORDERLINE_ID\n" +
                "           AND WOLE.PRODUCT_ID IS NOT NULL\n" +
                "           AND WOLE.SIZEDEFINITION_ID IS NOT NULL)";
		// Joins currency through the customer. It is a left outer join, so a work order without a
		// customer still returns its lines.
		String loadAllFromSales = " LEFT OUTER JOIN(CUSTOMER\n" +
                "  JOIN CURRENCY CR\n" +
                "    ON CR.CURRENCY_ID = CUSTOMER.CURRENCY_ID) ON B.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID";

		try {

			// select only the columns that are needed
			if( loadFulfillmentGroupInfo ) {
				sql = loadAllColumns + loadAllColumnsFulfill + loadAllFromFulfill + loadAllWhere;
			} else if ( forSales && settingEmblemsOnSalesNote  == 1){
				sql = loadAllColumns + loadAllColumnsForSales + loadAllFrom + loadAllFromSales + loadAllWhere;
			} else {
				sql = loadAllColumns + loadAllFrom + loadAllWhere;
			}
			if(excludeApprovedLines) {
				// Appended after loadAllWhere, so that clause must end in a form that accepts a
				// further AND.
				sql += " AND A.APPROVALSTATUS = 0";
			}
			stmtLoadAll = con.prepareStatement(sql);
			int index = 1;
			
			if( loadFulfillmentGroupInfo ) {
				// Binds the "?" in the FULFILL subquery. It must be bound before the parent ID
				// because it appears earlier in the statement.
				stmtLoadAll.setLong(index++, getSession().getCurrentBusinessUnit().getID() );
			}
			
			stmtLoadAll.setLong( index++, parentID );
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList();
			
			WorkOrderLine po;
			
			while(rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);
				po = new WorkOrderLine(id);
				long id2 = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing reference
				// apart from ID 0.
				if (rs.wasNull()) {
					po.setWorkOrder(null);
				} else {
					po.setWorkOrder(new WorkOrder(id2));
				}

				po.setProduct(new Product(rs.getLong(idx++)));
				po.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				long id5 = rs.getLong(idx++);
				if (rs.wasNull()) {
					po.setFinishingMethod(null);
				} else {
					po.setFinishingMethod(new FinishingMethod(id5));
				}
				po.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
				long id7 = rs.getLong(idx++);
				if (rs.wasNull()) {
					po.setReasonCode(null);
				} else {
					po.setReasonCode(new ReasonCode(id7));
				}

				po.setQuantityOrdered(rs.getInt(idx++));
				po.setCompletionDate(rs.getDate(idx++));
				po.setCodeUniquely("Y".equals(rs.getString(idx++)));
				po.setInstructions(rs.getString(idx++));
				po.setQuantityFilled(rs.getInt(idx++));
				po.setQuantityPendingOrder(rs.getInt(idx++));
				po.setQuantityCancelled(rs.getInt(idx++));
				po.setSystemUserID(rs.getLong(idx++));
				po.setTimestamp(rs.getTimestamp(idx++));
				long id17 = rs.getLong(idx++);
				if (rs.wasNull()) {
					po.setPurchaseOrderLine(null);
				} else {
					po.setPurchaseOrderLine(new PurchaseOrderLine(id17));
				}
				long id18 = rs.getLong(idx++);
				if (rs.wasNull()) {
					po.setEmblemTemplate(null);
				} else {
					po.setEmblemTemplate(new EmblemTemplate(id18));
				}
				po.setQuantityPicked(rs.getInt(idx++));
				po.setQuantitySubstitute(rs.getInt(idx++));
				po.setSalesPrice(rs.getDouble(idx++));
				po.setQuantityToBeCredited(rs.getInt(idx++));
				po.setQuantityReturned(rs.getInt(idx++));
				// Column order differs from load(): here the work order origin and the product
				// flags follow the returned quantity.
				po.getWorkOrder().setOrigin(rs.getInt(idx++));
				po.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
				po.getProduct().setRecordPassiveStock("Y".equals(rs.getString(idx++)));
				po.setSLADeliveryDate(rs.getDate(idx++));
				po.setExpectedDate(rs.getDate(idx++));
				po.setWearerGarmentBudgetValue(rs.getInt(idx++));
				po.setDiscount(rs.getDouble(idx++));
				po.setSalesItem("Y".equals(rs.getString(idx++)));
				// load start service info of workorder
				po.setStartService("Y".equals(rs.getString(idx++)));
				
				po.setToBeMounted("Y".equals(rs.getString(idx++)));
                po.setQtyFirstDelivery(rs.getInt(idx++));
                po.setQtyMounted(rs.getInt(idx++));

                long rentID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(rentID);
                    po.setRentalQuantityAdjustment(rqa);
                }
                
                // retrieve info of product
				if (loadProductInfo) {
					genericLoadInfo(po.getProduct());
				}

				// This column is compared with equals directly on the string, so a NULL value here
				// would throw rather than read as false.
				po.getProduct().setUseGradeCategoryDefect(rs.getString(idx++).equals("Y"));
				po.getProduct().setDeliverFromOnPickListRSC(rs.getInt(idx++));
				po.getProduct().setDeliverFromOnPickListRSCMO(rs.getInt(idx++));
				po.getProduct().setDeliverFromOnPickListRSCSN(rs.getInt(idx++));
				po.getProduct().setShowOnPickListRsc(rs.getString(idx++).equalsIgnoreCase("Y"));

				// Each sales employee takes three columns: ID, number and name. When the ID is
				// NULL, the cursor still skips the other two so later columns stay aligned.
				long salesEmplID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                	po.setSalesEmployee1( new Employee( salesEmplID) );
                	po.getSalesEmployee1().setEmployeeNumber( rs.getLong(idx++));
                	po.getSalesEmployee1().setName( rs.getString(idx++));
                } else {
                	idx+=2;
                }

                salesEmplID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                	po.setSalesEmployee2( new Employee( salesEmplID) );
                	po.getSalesEmployee2().setEmployeeNumber( rs.getLong(idx++));
                	po.getSalesEmployee2().setName( rs.getString(idx++));
				 } else {
	                	idx+=2;
	             }

                // Per-row lookups like this and the ones below issue more queries for every line
                // while the outer result set is still open.
                po.setAllWorkOrderLineModification(loadAllModifications(po.getID()));
                
                ProductLink pl;
				// Product code and descriptions come from the ProductLink record and are copied
				// onto the line's product.
				pl = new ProductLink(po.getProduct().getID());
				genericLoadInfo(pl);
				po.getProduct().setCode(pl.getCode());
				po.getProduct().setAllDescriptions(pl.getAllDescriptions());
				
                SizeDefinitionLink sl = new SizeDefinitionLink(po.getSizeDefinition().getID());
				genericLoadInfo(sl);
				po.getSizeDefinition().setCode(sl.getCode());
				po.getSizeDefinition().setAllDescriptions(sl.getAllDescriptions());
                
                // retrieve info of finishingmethod
				genericLoadInfo(po.getFinishingMethod());

				// retrieve info of quality grade
				genericLoadInfo(po.getRequestedGrade());
				// retrieve info of reason code
				genericLoadInfo(po.getReasonCode());
				// retrieve all stockrooms
				po.setAllStockRooms(loadStockrooms(id));
				if (po.getEmblemTemplate() != null) {
					genericLoadInfo(po.getEmblemTemplate());
				}
				// These columns come after the employee columns. In load() their order differs, so
				// the two queries cannot share one column layout.
				po.setAvailability(rs.getInt(idx++));
				po.setSalesPriceOrigin(rs.getInt(idx++));
				po.setManualPriceChange(rs.getInt(idx++));
				po.setQuantityPhaseIn(rs.getInt(idx++));
				long idPhaseInWearerInventory = rs.getLong(idx++);
				if(!rs.wasNull()) {
					po.setPhaseInWearerInventory(new WearerInventory(idPhaseInWearerInventory));					
				}
				po.setExecutedBy(rs.getInt(idx++));
				int supplier_id = rs.getInt(idx++);
				if (!rs.wasNull()) {
					Supplier supplier = new Supplier(supplier_id);
					genericLoadInfo(supplier);
					po.setDefaultSupplier(supplier);
				}
				po.setInitialIssued(rs.getInt(idx++));
				po.setPrewash(rs.getInt(idx++));

                po.setInternalShippingDate( rs.getDate(idx++));
                
                po.setReplenishmentSequenceNumber(rs.getInt(idx++));

                po.setPolSequenceNumber(rs.getInt(idx++));

                long oldWIID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    po.setOldWearerInventory(new WearerInventory(oldWIID));
                }
                
                Date startRentDate = rs.getDate(idx++);
                if (!rs.wasNull()) {
                    po.setStartRentDate(startRentDate);
                }
                
                po.setApprovalStatus(rs.getInt(idx++));
                
                // Same condition as the SQL choice above. It reads the two sales columns only when
                // they were selected.
                if( forSales && settingEmblemsOnSalesNote == 1 ) {
                	double totalAmount = rs.getDouble(idx++);
                	double totalEmblemAmount =  rs.getDouble(idx++);
                	
                	double totalNetAmount = totalAmount + totalEmblemAmount;
                	po.setTotalNetAmount( totalNetAmount );
                }

                // fulfillment group and direct embroidery info
                if( loadFulfillmentGroupInfo ) {
                	
                	// A NULL fulfillment group is kept as null rather than 0.
                	int fulfill = rs.getInt(idx++);
                	if( !rs.wasNull() ) {
                		po.setFulfillmentGroup(fulfill);	
                	} else {
                		po.setFulfillmentGroup( null );
                	}
                	
                	// Direct embroidery means the line has at least one emblem row.
                	po.setDirectEmbroidery( rs.getInt(idx++) > 0 ); // if count > 0; DE = true.
                }
                
                // load emblems
                if (loadEmblems) {
                    // Emblems load only on request, because this adds one query per line.
                    po.setAllEmblems(genericLoadAll(po.getID(), WorkOrderLineEmblem.class));
                }
				
				al.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	@Override
	public void load(WorkOrderLine po) throws ServerArchipelException {
		// Loads one line by its ID into the given object. A missing row is raised as
		// NO_DATA_FOUND.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);

			WorkOrderLine workorderline = po;
			stmt.setLong(1, workorderline.getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				// Column 1 is the line ID, which the caller already set, so reading starts at
				// column 2.
				int index = 2;
				long id2 = rs.getLong(index++);
				if (rs.wasNull()) {
					workorderline.setWorkOrder(null);
				} else {
					workorderline.setWorkOrder(new WorkOrder(id2));
				}

				workorderline.setProduct(new Product(rs.getLong(index++)));
				// retrieve info of product
				genericLoadInfo(workorderline.getProduct());

				workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				
				SizeDefinitionLink sl = new SizeDefinitionLink (workorderline.getSizeDefinition().getID());
                genericLoadInfo(sl);
                workorderline.getSizeDefinition().setCode(sl.getCode());
                workorderline.getSizeDefinition().setAllDescriptions(sl.getAllDescriptions());
                
				// Unlike loadAll, the finishing method is always created here, even when its
				// column is NULL, in which case the ID is 0.
				workorderline.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				// retrieve info of finishingmethod
				genericLoadInfo(workorderline.getFinishingMethod());
				workorderline.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				// retrieve info of quality grade
				genericLoadInfo(workorderline.getRequestedGrade());

				long id7 = rs.getLong(index++);
				if (rs.wasNull()) {
					workorderline.setReasonCode(null);
				} else {
					workorderline.setReasonCode(new ReasonCode(id7));
				}
				// retrieve info of reason code
				genericLoadInfo(workorderline.getReasonCode());
				// set other fields in workorderline
				workorderline.setQuantityOrdered(rs.getInt(index++));
				workorderline.setCompletionDate(rs.getDate(index++));
				workorderline.setCodeUniquely("Y".equals(rs.getString(index++)));
				workorderline.setInstructions(rs.getString(index++));
				workorderline.setQuantityFilled(rs.getInt(index++));
				workorderline.setQuantityPendingOrder(rs.getInt(index++));
				workorderline.setQuantityCancelled(rs.getInt(index++));
				workorderline.setSystemUserID(rs.getLong(index++));
				workorderline.setTimestamp(rs.getTimestamp(index++));
				long id17 = rs.getLong(index++);
				if (rs.wasNull()) {
					workorderline.setPurchaseOrderLine(null);
				} else {
					workorderline.setPurchaseOrderLine(new PurchaseOrderLine(id17));
				}
				long id18 = rs.getLong(index++);
				if (rs.wasNull()) {
					workorderline.setEmblemTemplate(null);
				} else {
					workorderline.setEmblemTemplate(new EmblemTemplate(id18));
				}
				workorderline.setQuantityPicked(rs.getInt(index++));
				workorderline.setQuantitySubstitute(rs.getInt(index++));
				workorderline.setSalesPrice(rs.getDouble(index++));
				workorderline.setQuantityToBeCredited(rs.getInt(index++));
				workorderline.setQuantityReturned(rs.getInt(index++));
				// SLA / expected date
				workorderline.setSLADeliveryDate(rs.getDate(index++));
				workorderline.setExpectedDate(rs.getDate(index++));
				// load all modifications
				workorderline.setAllWorkOrderLineModification(loadAllModifications(workorderline.getID()));
                // load emblems
                workorderline.setAllEmblems(genericLoadAll(workorderline.getID(), WorkOrderLineEmblem.class));
                
                // Only load() fills this flag. Lines from loadAll keep the object's default.
                workorderline.setFromPLPC( isWorkOrderLineFromPLPC( workorderline.getID() ) );
                
				workorderline.setWearerGarmentBudgetValue(rs.getInt(index++));
				workorderline.setDiscount(rs.getDouble(index++));
				workorderline.setSalesItem("Y".equals(rs.getString(index++)));
				
				// load start service info of workorder
				workorderline.setStartService("Y".equals(rs.getString(index++)));
				workorderline.setToBeMounted("Y".equals(rs.getString(index++)));
                workorderline.setQtyFirstDelivery(rs.getInt(index++));
                workorderline.setQtyMounted(rs.getInt(index++));

                long rentID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(rentID);
                    workorderline.setRentalQuantityAdjustment(rqa);
                }
                // sales employees
                long emplID = rs.getLong(index++);
                if (!rs.wasNull()) {
                	workorderline.setSalesEmployee1( new Employee(emplID ));
                	genericLoadInfo( workorderline.getSalesEmployee1() );
                } 
                
                emplID = rs.getLong(index++);
                if (!rs.wasNull()) {
                	workorderline.setSalesEmployee2( new Employee(emplID ));
                	genericLoadInfo( workorderline.getSalesEmployee2() );
                }
                
                // The replace option is read only in load(). It sits between the employees and the
                // old wearer inventory in this query.
                workorderline.setReplaceOption(rs.getInt(index++));
                long oldWearerInventoryID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    workorderline.setOldWearerInventory(new WearerInventory(oldWearerInventoryID));
                }

                workorderline.setAvailability(rs.getInt(index++));
                workorderline.setSalesPriceOrigin(rs.getInt(index++));
                workorderline.setManualPriceChange(rs.getInt(index++));
				workorderline.setQuantityPhaseIn(rs.getInt(index++));
				long idPhaseInWearerInventory = rs.getLong(index++);
				if(!rs.wasNull()) {
					workorderline.setPhaseInWearerInventory(new WearerInventory(idPhaseInWearerInventory));					
				}
				workorderline.setExecutedBy(rs.getInt(index++));
				int supplier_id = rs.getInt(index++);
				if (!rs.wasNull()) {
					Supplier supplier = new Supplier(supplier_id);
					genericLoadInfo(supplier);
					workorderline.setDefaultSupplier(supplier);
				}
				
				workorderline.setInitialIssued(rs.getInt(index++));
				workorderline.setPrewash(rs.getInt(index++));
                workorderline.setInternalShippingDate( rs.getDate(index++));
                workorderline.setReplenishmentSequenceNumber(rs.getInt(index++));
                workorderline.setPolSequenceNumber(rs.getInt(index++));
                
                Date startRentDate = rs.getDate(index++);
                if (!rs.wasNull()) {
                    workorderline.setStartRentDate(startRentDate);
                }
				
                workorderline.setApprovalStatus(rs.getInt(index++));
				
                // The reserved quantity comes from the reservation table through the other DAO,
                // not from the LOAD query.
                workorderline.setQtyReserved( pdWorkOrderLineReservation.getQuantityReservedPerWOL( workorderline.getID() ));
                
			} else {
				// The empty SQL state and message are deliberate. The handler identifies this case
				// by the NO_DATA_FOUND vendor code.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

}
