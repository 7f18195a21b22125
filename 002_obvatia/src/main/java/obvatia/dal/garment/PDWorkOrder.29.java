package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.plant.IPDDepot;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOReasonCode;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for work orders.
 */

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	private IPDAddress pdAddress;

	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;

	private IPDRoute pdRoute;

	private IPDDepot pdDepot;

	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria sc, boolean onlyApproved, boolean hasAxapta, int tabNr)
			throws ServerArchipelException {
		setTabNr(tabNr);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Long poNumber = 0L;
		boolean showWOlinkedPO = false;
		boolean hasWearerWeb = false;
		// A failed module lookup is logged and counts as the module being absent. That decides how
		// the approved-by-customer filter is mapped below.
		try {
			hasWearerWeb = AppServer.getInstance().hasModule("WEARERWEB");
		} catch (Exception ex) {
			hasWearerWeb = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		try {
			// The PONumber condition is removed from the criteria before the SQL is built, so the
			// generic where-clause never sees it. It comes back as the explicit subquery appended
			// further down.
			if (sc.getConditionForField("PONumber") != null) {
				poNumber = (Long) sc.getConditionForField("PONumber").value;
				showWOlinkedPO = true;
				sc.removeCondition(sc.getConditionForField("PONumber"));

			}
			// The base statement is built with the tab number as it is at this point. Tab 7 is
			// only reset to 0 after this call.
			ArrayList SQLs = getResultWOForDynamicGetCollection(sc, onlyApproved, hasAxapta, getTabNr());
			String sqlStatement = (String) SQLs.get(0);

			// After this reset, tab 7 reads as tab 0 everywhere below, both for the fixed columns
			// and for the row mapping. So the checks for tab 7 further down cannot match in this
			// method.
			if (tabNr == 7) {
				setTabNr(0);
			}
			long customerID = -999;
			// The custsel condition is taken out so the generic binding skips it. Its customer ID
			// is bound by hand later, once for each of its two placeholders.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("custsel");

			if (co != null) {
				customerID = (Long) co.value;
				sc.removeCondition(co);
			}

			// The approved-by-customer filter arrives as the text "true" or "false" and is
			// rewritten to the stored numeric state. "true" becomes 2. "false" becomes 1 when the
			// WEARERWEB module is present and 0 otherwise. Mapping rows in column 107 treats only
			// 2 as approved.
			SelectionCriteria.ConditionObject conditionForField = sc.getConditionForField("APPROVEDBYCUSTOMER");
			if (conditionForField != null) {
				if (conditionForField.value.equals("true")) {
					conditionForField.value = "2";
				}
				if (conditionForField.value.equals("false")) {
					if (hasWearerWeb) {
						conditionForField.value = "1";
					} else {
						conditionForField.value = "0";
					}
				}

			}

			// This clause is appended after the base statement and before prepareDynamicSql wraps
			// it. It matches work orders linked to the purchase order by a direct line link, by a
			// link table, or by an emblem line link.
			if (showWOlinkedPO) {
				sqlStatement += "and A.workorder_id in     (select distinct a.workorder_id\n"
						+ "                          from workorder           a,\n"
						+ "                               workorderline       b,\n"
						+ "                               purchaseorderline pol,\n"
						+ "                               purchaseorderheader poh\n"
						+ "                         where a.workorder_id = b.workorder_id\n"
						+ "                           and pol.purchaseorderheader_id =\n"
						+ "                               poh.purchaseorderheader_id\n"
						+ "                           and b.purchaseorderline_id =\n"
						+ "                               pol.purchaseorderline_id\n"
						+ "                           and poh.purchaseordernumber = ?\n"
						+ "                        \n"
						+ "                        UNION\n"
						+ "                        select distinct a.workorder_id\n"
						+ "                          from workorder a, workorderline b\n"
						+ "                          join workorderlinepurchordline wolpol\n"
						+ "                            on b.workorderline_id = wolpol.workorderline_id,\n"
						+ "                         purchaseorderline pol, purchaseorderheader poh\n"
						+ "                         where (a.workorder_id = b.workorder_id)\n"
						+ "                           and pol.purchaseorderheader_id =\n"
						+ "                               poh.purchaseorderheader_id\n"
						+ "                           and wolpol.purchaseorderline_id =\n"
						+ "                               pol.purchaseorderline_id\n"
						+ "                           and poh.purchaseordernumber = ?\n"
						+ "                        UNION\n"
						+ "                        select distinct a.workorder_id\n"
						+ "                          from workorder a, workorderline b\n"
						+ "                          left outer join workorderlineemblem e\n"
						+ "                          left outer join workorderlineemblempoline wolepol\n"
						+ "                            on wolepol.workorderlineemblem_id =\n"
						+ "                               e.workorderlineemblem_id on\n"
						+ "                         e.workorderline_id = b.workorderline_id,\n"
						+ "                         purchaseorderline pol, purchaseorderheader poh\n"
						+ "                         where (a.workorder_id = b.workorder_id)\n"
						+ "                           and pol.purchaseorderheader_id =\n"
						+ "                               poh.purchaseorderheader_id\n"
						+ "                           and pol.purchaseorderline_id =\n"
						+ "                               coalesce(e.purchaseorderline_id,\n"
						+ "                                        wolepol.purchaseorderline_id)\n"
						+ "                           and poh.purchaseordernumber = ? )   ";
			}

			String sqlWhere = getSQLWhere(sc);
			// Each index in these flag arrays stands for an optional select column. Every true
			// flag adds exactly one column to the result set, and the mapping loop reads those
			// columns in the same order.
			boolean[] columns = getVisibleColumns(sc, 124);
			boolean[] extraColumns = getVisibleAdditionalColumns(sc);

			// The fixed columns are always selected and are read first, in this exact order, at
			// the start of each row. The emblem template subselect returns 1 or null; a null reads
			// back as 0 and so means no template.
			String sqlFixedColumns = "A.workorder_id, a.workordernumber, a.processingstockroom_id,  a.origin, a.blocked, a.offer, a.subtype, a.ordered, a.picklistprinted, a.ALLOWPHASEDELIVERY, a.workorderpicked, a.systemuser_id, a.timestamp, a.approvaluser_id, approvalu.username, approvalu.fullname, a.approvaltimestamp, a.EXECUTEDBY, a.STOCKROOMTRANSFERTIMESTAMP, a.INTERNALSHIPPINGDATE, a.WEBORDERAPPROVALUSER, a.WEBORDERAPPROVALDATE ";
			sqlFixedColumns += ",  (select 1\n" + "          from WORKORDERLINE WOL\n"
					+ "         where WOL.WORKORDER_ID = A.WORKORDER_ID\n"
					+ "           and WOL.EMBLEMTEMPLATE_ID is not null\n"
					+ "           and ROWNUM = 1) EMBLEMTEMPLATE ";

			// Tabs other than 0 and 1 add one address column. When none of the address columns 99
			// to 102 are visible, a constant -1 takes its place so the column positions stay the
			// same. A value of -1 maps to no delivery address.
			if (getTabNr() != 0 && getTabNr() != 1) {
				if (sc.getVisibleColumns().contains(102)
						|| sc.getVisibleColumns().contains(99)
						|| sc.getVisibleColumns().contains(100)
						|| sc.getVisibleColumns().contains(101)) {
					sqlFixedColumns += ", " + getAddressSubquery(getTabNr());
				} else {
					sqlFixedColumns += ", -1 as address_id";
				}
			}

			// The remaining fixed columns depend on the tab. Tabs 0 and 1 read driver sales, the
			// reason code with its description in the session language, the needed date and the
			// partial-approval marker. The other tabs read status, business unit, the stockroom
			// picking flags, deliver-from and exported.
			if (getTabNr() != 0 && getTabNr() != 1) {
				sqlFixedColumns += ",A.status_id, s.code, bu3.businessunit_id, sr.registerpickingforworkorder, sr.registerpickingforsalesnote, sr.registerpickingforgeneralpool, sr.registerpickingforcustomerpool, sr.registerpickingforstockdeliver, a.deliverfrom, a.exported\n";
			} else {
				sqlFixedColumns += ", A.DRIVERSALES, a.reasoncode_id, (select RC.CODE from reasoncode rc where rc.reasoncode_id = A.REASONCODE_ID), "
						+ getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE",
								"" + getSession().getCurrentLanguage().getID())
						+ ",  (select RC.INVENTORYTRIGGER from reasoncode rc where rc.reasoncode_id = A.REASONCODE_ID), a.neededdate, "
						+ "(select 1 from workorderline wol where wol.workorder_id = a.workorder_id and wol.approvalstatus = "
						+ 2 + " and ROWNUM = 1) partiallyApproved";
			}

			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlFixedColumns,
					"A.workorder_id", this);

			stmt = con.prepareStatement(sqlToExecute);
			// Placeholders are bound strictly in the order their SQL fragments appear: business
			// unit, date range, user profile, customer, generic conditions, the three purchase
			// order numbers, then row-load limits. Adding or moving a fragment without moving its
			// bind here shifts every later parameter.
			int index = 1;

			// Retrieve data options other than 0 and 2 put the current business unit into the SQL
			// twice, so it is bound twice; options 0 and 2 use it once.
			if (getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			} else {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}
			// Date select mode 1 leaves the date range out of the statement, so no from and to
			// dates are bound for it.
			if (getDateSelect() != 1) {
				stmt.setDate(index++, getDateFrom());
				stmt.setDate(index++, getDateTo());
			}
			// The system user profile is bound only when unapproved orders are included; the
			// approved-only statement has no placeholder for it.
			if (!onlyApproved) {
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
			}
			// The value -999 means no customer filter was given. A real customer ID fills two
			// placeholders in the statement.
			if (customerID != -999) {
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, customerID);
			}
			// The generic conditions are bound from the current index, and the index then advances
			// by the number of conditions actually bound, so the purchase order binds that follow
			// land on the right placeholders.
			if (sqlWhere != null) {
				doBindVariables(index, stmt, sc);
				index += sc.getNoOfConditionsUsedToBindVariables();
			}
			// The linked purchase order subquery holds three UNION branches, each with its own
			// placeholder for the order number, so the same number is bound three times.
			if (showWOlinkedPO) {
				stmt.setLong(index++, poNumber); // po number: PONumber
				stmt.setLong(index++, poNumber);
				stmt.setLong(index++, poNumber);
			}
			doBindRowLoadVariables(stmt, sc);

			rs = stmt.executeQuery();

			// The fetch size is only used as the list's starting capacity.
			al = new ArrayList(rs.getFetchSize());
			// count query: only the number of rows is returned
			if (isCountSelect(sc) && rs.next()) {
				al.add(rs.getLong(1));
				return al;
			}

			// Every branch below must advance idx by exactly one for each column its flag added,
			// including branches that store nothing. One missing increment misreads every later
			// column of the row.
			while (rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);

				WorkOrder wo = new WorkOrder(id);
				wo.setWorkOrderNumber(rs.getLong(idx++));
				wo.setProcessingStockRoom(new StockRoom(rs.getLong(idx++)));
				wo.setOrigin(rs.getInt(idx++));
				wo.setBlocked("Y".equalsIgnoreCase(rs.getString(idx++)));
				wo.setOffer("Y".equalsIgnoreCase(rs.getString(idx++)));
				wo.setSubType(rs.getInt(idx++));
				wo.setOrdered("Y".equalsIgnoreCase(rs.getString(idx++)));
				wo.setPickListPrinted("Y".equalsIgnoreCase(rs.getString(idx++)));
				wo.setAllowPhasedDelivery("Y".equalsIgnoreCase(rs.getString(idx++)));
				wo.setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(idx++)));
				wo.setSystemUserID(rs.getLong(idx++));
				wo.setTimestamp(rs.getTimestamp(idx++));
				// A null approval user skips its name and full name columns, so the reads stay
				// aligned.
				id = rs.getLong(idx++);

				if (!rs.wasNull()) {
					wo.setApprovalUser(new SysUserProfile(id));
					wo.getApprovalUser().setName(rs.getString(idx++));
					wo.getApprovalUser().setFullName(rs.getString(idx++));
				} else {
					idx += 2;
				}
				wo.setApprovalTimestamp(rs.getTimestamp(idx++));
				wo.setExecutedBy(rs.getInt(idx++));
				wo.setStockroomTransferTimeStamp(rs.getTimestamp(idx++));
				wo.setInternalShippingDate(rs.getDate(idx++));
				wo.setWebOrderApprovalUser(rs.getString(idx++));
				wo.setWebOrderApprovalDate(rs.getTimestamp(idx++));
				// A null emblem template value reads as 0 and therefore gives false.
				wo.setHasEmblemTemplate(rs.getInt(idx++) > 0);

				if (getTabNr() != 0 && getTabNr() != 1) {
					id = rs.getLong(idx++);
					// A null address, or the -1 placeholder, gives no delivery address; only a
					// positive ID is loaded.
					if (!rs.wasNull() && id > 0) {
						wo.setDeliveryAddress(new Address(id));
						pdAddress.loadInfo(wo.getDeliveryAddress());
					} else {
						wo.setDeliveryAddress(null);
					}
				}

				if (getTabNr() != 0 && getTabNr() != 1) {
					wo.setDTOStatus(new DTOCodeDesc(rs.getLong(idx++)));
					wo.getDTOStatus().setCode(rs.getString(idx++));
					wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
					wo.getProcessingStockRoom().setRegisterPickingForWorkorder("Y".equalsIgnoreCase(rs.getString(idx++)));
					wo.getProcessingStockRoom().setRegisterPickingForSalesNote("Y".equalsIgnoreCase(rs.getString(idx++)));
					wo.getProcessingStockRoom().setRegisterPickingForGeneralPool("Y".equalsIgnoreCase(rs.getString(idx++)));
					wo.getProcessingStockRoom().setRegisterPickingForCustomerPool("Y".equalsIgnoreCase(rs.getString(idx++)));
					wo.getProcessingStockRoom().setRegisterPickingForStockDeliver("Y".equalsIgnoreCase(rs.getString(idx++)));
					wo.setDeliverFrom(rs.getLong(idx++));
					wo.setExported("Y".equalsIgnoreCase(rs.getString(idx++)));
					// Purchase order info is loaded with one extra lookup per row. A purchase
					// order number of 0 or less counts as having no purchase order.
					wo.setPoh(pdPurchaseOrderHeader.getMinPurchaseOrderInfo(wo.getID()));
					wo.setExistPurchaseOrder(wo.getPoh().getPurchaseOrderNumber() > 0);
				} else {
					wo.setDriverSales("Y".equalsIgnoreCase(rs.getString(idx++)));
					wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
					wo.getReasonCode().setCode(rs.getString(idx++));
					DescriptionObject desc = new DescriptionObject();
					desc.setLanguage(getSession().getCurrentLanguage());
					desc.setDescription(rs.getString(idx++));
					wo.getReasonCode().addDescription(desc);
					wo.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
					wo.setNeededDate(rs.getDate(idx++));
					wo.setPartiallyApproved(rs.getInt(idx++) > 0);
				}

				// This status column is selected on every tab, but only tabs 0 and 1 map it here;
				// the other tabs already read their status among the fixed columns.
				if (extraColumns[0]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						idx++;
					} else {
						wo.setStatus(new Status(rs.getLong(idx++)));
					}
				}
				if (extraColumns[1]) {
					long routeID = rs.getLong(idx++);
					if (!rs.wasNull()) {
						if (getTabNr() != 0 && getTabNr() != 1) {
							wo.setDTORoute(new DTORoute(routeID));
						} else {
							wo.setRoute(new Route(routeID));
						}
					} else {
						if (getTabNr() != 0 && getTabNr() != 1) {
							wo.setDTORoute(null);
						} else {
							wo.setRoute(null);
						}
					}
				}

				// The driving day can only be attached once the route has been read from extra
				// column 1; without a route, the column is skipped.
				if (extraColumns[2]) {
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getRoute() != null)
							wo.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
						else
							idx++;
					}
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTORoute() != null)
							wo.getDTORoute().setDrivingDay(new DTOCodeDesc(rs.getLong(idx++)));
						else
							idx++;
					}
				}
				if (extraColumns[3]) {
					id = rs.getLong(idx++);
					// Because tab 7 has already been reset to 0, the tab 7 check only has an
					// effect if that reset changes.
					if (getTabNr() == 0 || getTabNr() == 1
							|| getTabNr() == 7) {
						if (!rs.wasNull())
							wo.setCustomer(new Customer(id));
						else
							wo.setCustomer(null);
					}
					if (getTabNr() != 0 && getTabNr() != 1
							&& getTabNr() != 7) {
						if (!rs.wasNull())
							wo.setDTOCustomer(new DTONumber(id));
						else
							wo.setDTOCustomer(null);
					}
				}

				if (extraColumns[4]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						wo.setDTOServiceTeam(new DTOCodeDesc(rs.getLong(idx++)));
					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getCustomer() != null) {
							wo.getCustomer().setServiceTeam(new ServiceTeam(rs.getLong(idx++)));
						} else {
							idx++;
						}
					}
				}

				if (extraColumns[5]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						wo.setDTODistributionPoint(new DTOCodeDesc(rs.getLong(idx++)));
					} else {
						wo.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					}
				}
				if (extraColumns[6]) {
					id = rs.getLong(idx++);
					// Only tab 0 uses the domain objects here, so tab 1 gets the DTO form even
					// though it uses domain objects elsewhere.
					if (getTabNr() != 0) {
						if (!rs.wasNull())
							wo.setDTODepartmentPerDistribPoint(new DTONumber(id));
						else
							wo.setDTODepartmentPerDistribPoint(null);
					} else if (wo.getDistributionPoint() != null) {
						if (!rs.wasNull())
							wo.getDistributionPoint().setDepartment(new Department(id));
						else
							wo.getDistributionPoint().setDepartment(null);
					}
				}

				if (extraColumns[7]) {
					id = rs.getLong(idx++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull())
							wo.setDTOWearerEmployment(new DTOWearerEmployment(id));
						else
							wo.setDTOWearerEmployment(null);
					} else {
						if (!rs.wasNull())
							wo.setWearerEmployment(new WearerEmployment(id));
						else
							wo.setWearerEmployment(null);
					}
				}
				if (extraColumns[8]) {
					id = rs.getLong(idx++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOWearerEmployment() != null) {
							if (!rs.wasNull())
								wo.getDTOWearerEmployment().setDTODeptPerDistributionPoint(new DTONumber(id));
							else
								wo.getDTOWearerEmployment().setDTODeptPerDistributionPoint(null);
						}
					} else {
						if (wo.getWearerEmployment() != null) {
							if (!rs.wasNull())
								wo.getWearerEmployment().setDistributionPoint(new DistributionPoint(id));
							else
								wo.getWearerEmployment().setDistributionPoint(null);
						}
					}
				}

				if (extraColumns[9]) {
					// The department can only be attached when extra columns 7 and 8 produced an
					// employment with a distribution point; otherwise its column is skipped.
					if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getWearerEmployment() != null && wo.getWearerEmployment().getDistributionPoint() != null) {
						wo.getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
					} else {
						idx++;
					}
				}
				if (extraColumns[10]) {
					id = rs.getLong(idx++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull()) {
							wo.setDTOBusinessUnit(new DTOCodeDesc(id));
						} else {
							wo.setDTOBusinessUnit(null);
						}
					} else {
						if (!rs.wasNull()) {
							wo.setBusinessUnit(new BusinessUnit(id));
						} else {
							wo.setBusinessUnit(null);
						}
					}
				}
				if (extraColumns[11]) {
					id = rs.getLong(idx++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull()) {
							wo.setDTOInvoiceBusinessUnit(new DTOCodeDesc(id));
						} else {
							wo.setDTOInvoiceBusinessUnit(null);
						}
					} else {
						if (!rs.wasNull()) {
							wo.setInvoiceBusinessUnit(new BusinessUnit(id));
						} else {
							wo.setInvoiceBusinessUnit(null);
						}
					}
				}

				if (extraColumns[12]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						wo.setDTOReasonCode(new DTOReasonCode(rs.getLong(idx++)));
					} else {
						idx++;
					}
				}

				if (extraColumns[13]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						wo.setDTOPlantDepartment(new DTOCodeDesc(rs.getLong(idx++)));
					} else {
						wo.setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
					}
				}

				if (extraColumns[14]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						idx++;
					} else {
						if (wo.getProcessingStockRoom() != null) {
							wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
						} else {
							idx++;
						}
					}
				}
				if (extraColumns[15]) {
					if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null) {
						wo.getProcessingStockRoom().getManagedByBU().setPlant(new Plant(rs.getLong(idx++)));
					} else {
						idx++;
					}
				}
				if (extraColumns[16]) {
					long movedWE = rs.getLong(idx++);
					if (!rs.wasNull()) {
						wo.setMovedWearerEmploymentLink(new WearerEmploymentLink(movedWE));
					} else {
						wo.setMovedWearerEmploymentLink(null);
					}
				}

				if (extraColumns[17]) {
					wo.setOrderPriority(new OrderPriority(rs.getLong(idx++)));
				}
				if (extraColumns[18]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOWearerEmployment() != null)
							wo.getDTOWearerEmployment().setDTOWearer(new DTOWearer(rs.getLong(idx++)));
						else
							idx++;
					} else {
						if (wo.getWearerEmployment() != null)
							wo.getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
						else
							idx++;
					}
				}
				if (extraColumns[19]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null)
							wo.getDTOWearerEmployment().getDTOWearer().setDateInactive(rs.getDate(idx++));
						else
							idx++;
					} else {
						idx++;
					}
				}
				if (extraColumns[20]) {
					id = rs.getLong(idx++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull())
							wo.setDTODriverEmployee(new DTONumber(id));
						else
							wo.setDTODriverEmployee(null);
					} else {
						// On tabs 0 and 1 a driver employee object is created even when the column
						// is null, and a null reads back as ID 0.
						if (!rs.wasNull()) {
							wo.setDriverEmployee(new Employee(id));
						} else
							wo.setDriverEmployee(new Employee(id));
					}
				}

				if (extraColumns[21]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						wo.setDTOTruck(new DTOCodeDesc(rs.getLong(idx++)));
					} else {
						wo.setTruck(new Truck(rs.getLong(idx++)));
					}
				}
				if (extraColumns[22]) {
					id = rs.getLong(idx++);
					if(!rs.wasNull()) {
						wo.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id));
					}else {
						wo.setWorkOrderReferenceNumber(null);
					}
				}
				if (extraColumns[23]) {
					id = rs.getLong(idx++);
					if(!rs.wasNull()) {
						wo.setInternalProcessingBU(new BusinessUnit(id));
					}
				}
				if(extraColumns[24]) {
					id = rs.getLong(idx++);
					if(!rs.wasNull()) {
						wo.setDebtor(new Customer(id));
					}
				}
				if(extraColumns[25]) {
					id = rs.getLong(idx++);
					if(!rs.wasNull()) {
						wo.setDeliveryTerms(new DeliveryTerm(id));
					}
				}
				if(extraColumns[26]) {
					id = rs.getLong(idx++);
					if(!rs.wasNull()) {
						wo.setShipmentType(new ShipmentType(id));
					}
				}
				if (extraColumns[27]) {
					id = rs.getLong(idx++);
					if(!rs.wasNull()) {
						wo.setContactPerson(new ContactPerson(id));
					}
				}
				if (extraColumns[28]) {
					id = rs.getLong(idx++);
					if(!rs.wasNull()) {
						wo.setCommunicationMethod(new CommunicationMethod(id));
					}
				}
				if (extraColumns[29]) {
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						wo.setDtoInternalPO(new DTOPurchaseOrderPriorityInfo(id));
					}
				}
				// Optional visible columns are read after all the extra columns, in ascending
				// index order. Indexes that have no block here must never add a select column.
				DescriptionObject descObj = new DescriptionObject();
				// Code columns fill in objects created earlier. When the owning object is missing,
				// the value is read over and discarded so the following columns stay aligned.
				if (columns[1]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOStatus() != null) {
						wo.getDTOStatus().setCode(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getStatus() != null) {
						wo.getStatus().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (getTabNr() != 0 && getTabNr() != 1) {
					if (columns[2]) {
						wo.setNeededDate(rs.getDate(idx++));
					}
				}
				if (columns[3]) { // Expected Complete Date
					wo.setExpectedCompleteDate(rs.getDate(idx++));
				}
				if (columns[4]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTORoute() != null) {
						wo.getDTORoute().setNumber(rs.getInt(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getRoute() != null) {
						wo.getRoute().setRouteNumber(rs.getInt(idx++));
					} else {
						idx++;
					}
				}
				if (columns[5]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTORoute() != null) {
						wo.getDTORoute().setDescription(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getRoute() != null) {
						wo.getRoute().setDescription(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				// The driving day description is read on every path, but it is only attached when
				// a route and its driving day exist.
				if (columns[6]) {
					descObj = new DescriptionObject();
					descObj.setLanguage(getSession().getCurrentLanguage());
					descObj.setDescription(rs.getString(idx++));
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTORoute() != null) {
						wo.getDTORoute().getDrivingDay().addDescription(descObj);
					}
					if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getRoute() != null) {
						wo.getRoute().getDrivingDay().addDescription(descObj);
					}
				}
				if (columns[7]) {
					if ((getTabNr() != 0 && getTabNr() != 1
							&& getTabNr() != 7) && wo.getDTOCustomer() != null) {
						wo.getDTOCustomer().setNumber(rs.getLong(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1
							|| getTabNr() == 7) && wo.getCustomer() != null) {
						wo.getCustomer().setNumber(rs.getLong(idx++));
					} else {
						idx++;
					}
				}
				// This block tests tab 0 and 7 rather than 0 and 1, so on tab 1 the name goes to
				// the DTO customer if one is set.
				if (columns[8]) {
					if ((getTabNr() != 0 && getTabNr() != 7)
							&& wo.getDTOCustomer() != null) {
						wo.getDTOCustomer().setName(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 7)
							&& wo.getCustomer() != null) {
						wo.getCustomer().setName(rs.getString(idx++));
					} else {
						idx++;
					}
				}

				// The department number comes from the distribution point when both are present,
				// and from the wearer employment's distribution point otherwise.
				if (columns[9]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTODistributionPoint() != null && wo.getDTODepartmentPerDistribPoint() != null) {
							wo.getDTODepartmentPerDistribPoint().setNumber(rs.getLong(idx++));
						} else if (wo.getDTOWearerEmployment() != null
								&& wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint() != null) {
							wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint().setNumber(rs.getLong(idx++));
						} else {
							idx++;
						}
					} else {
						if (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null) {
							wo.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
						} else if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getDistributionPoint() != null
								&& wo.getWearerEmployment().getDistributionPoint().getDepartment() != null) {
							wo.getWearerEmployment().getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
						} else {
							idx++;
						}
					}
				}

				if (columns[10]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTODistributionPoint() != null && wo.getDTODepartmentPerDistribPoint() != null) {
							wo.getDTODepartmentPerDistribPoint().setName(rs.getString(idx++));
						} else if (wo.getDTOWearerEmployment() != null
								&& wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint() != null) {
							wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint().setName(rs.getString(idx++));
						} else {
							idx++;
						}
					} else {
						if (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null) {
							wo.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
						} else if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getDistributionPoint() != null
								&& wo.getWearerEmployment().getDistributionPoint().getDepartment() != null) {
							wo.getWearerEmployment().getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
						} else {
							idx++;
						}
					}
				}
				if (columns[11]) {
					wo.setSystemUserID(rs.getLong(idx++));
				}
				if (columns[12]) {
					wo.setTimestamp(rs.getTimestamp(idx++));
				}
				if ((getTabNr() == 0 || getTabNr() == 1)
						&& columns[13]) {
					wo.setDeliverFrom(rs.getInt(idx++));
				}
				if (columns[14]) {
					wo.setOrdered("Y".equalsIgnoreCase(rs.getString(idx++)));
				}

				if (columns[15]) {
					wo.setReferenceNumber(rs.getString(idx++));
				}

				if (columns[17]) {
					wo.setEntryDate(rs.getDate(idx++));
				}

				if (columns[18]) {
					wo.setRequestDate(rs.getDate(idx++));
				}

				if (columns[19]) {
					wo.setCompletionDate(rs.getDate(idx++));
				}
				if (columns[20]) {
					wo.setCustomerOwned("Y".equalsIgnoreCase(rs.getString(idx++)));
				}

				if (columns[21]) {
					wo.setBillToCustomerRelated("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[22]) {
					wo.setAllowPhasedDelivery("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[23]) {
					wo.setLabelsPrinted("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[24]) {
					wo.setEmblemPickListPrinted("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[26]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOBusinessUnit() != null) {
						wo.getDTOBusinessUnit().setCode(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getBusinessUnit() != null) {
						wo.getBusinessUnit().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[27]) {
					wo.setRemark(rs.getString(idx++));
				}
				if (columns[28]) {
					wo.setAvailability(rs.getInt(idx++));
				}
				if (columns[29]) {
					wo.setExistSubstitutes("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[30]) {
					wo.setDirectInvoice("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[31]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOInvoiceBusinessUnit() != null) {
						wo.getDTOInvoiceBusinessUnit().setCode(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getInvoiceBusinessUnit() != null) {
						wo.getInvoiceBusinessUnit().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[32]) {
					String desc = rs.getString(idx++);
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTODistributionPoint() != null) {
						wo.getDTODistributionPoint().setDescription(desc);
					}

					if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getDistributionPoint() != null) {
						wo.getDistributionPoint().setDescription(desc);
					}
				}

				if (columns[33]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOServiceTeam() != null) {
							wo.getDTOServiceTeam().setCode(rs.getString(idx++));
						} else {
							idx++;
						}
					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getCustomer() != null && wo.getCustomer().getServiceTeam() != null) {
							wo.getCustomer().getServiceTeam().setCode(rs.getString(idx++));
						} else {
							idx++;
						}
					}

				}
				if (columns[34]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOServiceTeam() != null) {
							wo.getDTOServiceTeam().setDescription(rs.getString(idx++));
						} else {
							idx++;
						}
					}

					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getCustomer() != null && wo.getCustomer().getServiceTeam() != null) {
							wo.getCustomer().getServiceTeam().setDescription(rs.getString(idx++));
						} else {
							idx++;
						}
					}
				}

				if (getTabNr() != 0 && getTabNr() != 1) {
					if (columns[35]) {
						if (wo.getDTOReasonCode() != null) {
							wo.getDTOReasonCode().setCode(rs.getString(idx++));
						} else {
							idx++;
						}
					}
				}
				if (getTabNr() != 0 && getTabNr() != 1) {
					if (columns[36]) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(idx++));
						wo.getDTOReasonCode();
						if (wo.getDTOReasonCode() != null) {
							wo.getDTOReasonCode().addDescription(descObj);
						}
					}
				}
				if (columns[37]) {
					wo.setStartRentFrom(rs.getInt(idx++));
				}
				if (columns[38]) {
					wo.setStartRentDate(rs.getDate(idx++));
				}
				if (columns[39]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOPlantDepartment() != null) {
							wo.getDTOPlantDepartment().setCode(rs.getString(idx++));
						} else {
							idx++;
						}
					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getPlantDepartment() != null) {
							wo.getPlantDepartment().setCode(rs.getString(idx++));
						} else {
							idx++;
						}
					}

				}
				if (columns[40]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOPlantDepartment() != null) {
							wo.getDTOPlantDepartment().setDescription(rs.getString(idx++));
						} else {
							idx++;
						}
					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getPlantDepartment() != null) {
							wo.getPlantDepartment().setDescription(rs.getString(idx++));
						} else {
							idx++;
						}
					}
				}
				if (columns[41]) {
					wo.setCreationUserID(rs.getLong(idx++));
				}
				if (columns[42]) {
					wo.setWebUserName(rs.getString(idx++));
				}
				if (columns[43]) {
					wo.setReplacement("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[44]) {
					wo.setWorkOrderPrinted("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[45]) {
					wo.setActivePickListNumbers(rs.getString(idx++));
				}
				if (columns[46]) {
					wo.setLastPrintedDate(rs.getDate(idx++));
				}
				if (columns[47]) {
					wo.setLastPrintedSystemUserID(rs.getLong(idx++));
				}
				if (columns[48]) {
					if (wo.getProcessingStockRoom() != null) {
						wo.getProcessingStockRoom().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[49]) {
					if (wo.getProcessingStockRoom() != null) {
						wo.getProcessingStockRoom().setName(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[50]) {
					if ((wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null)) {
						wo.getProcessingStockRoom().getManagedByBU().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[51]) {
					if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null
							&& wo.getProcessingStockRoom().getManagedByBU().getPlant() != null) {
						wo.getProcessingStockRoom().getManagedByBU().getPlant().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[52]) {
					wo.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[53]) {
					wo.setExpressOrder("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[54]) {
					wo.setAvailabilityTimestamp(rs.getTimestamp(idx++));
				}
				if (columns[55]) {
					if (wo.getMovedWearerEmploymentLink() != null) {
						wo.getMovedWearerEmploymentLink().setWearerNumber(rs.getLong(idx++));
					} else {
						idx++;
					}
				}
				if (columns[56]) {
					if (wo.getMovedWearerEmploymentLink() != null) {
						wo.getMovedWearerEmploymentLink().setWearerName(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[57]) {
					Long custNr = rs.getLong(idx++);
					if (!rs.wasNull())
						wo.setMovedCustomerNumber(custNr);
					else
						wo.setMovedCustomerNumber(null);
				}
				if (columns[58]) {
					if (wo.getOrderPriority() != null) {
						wo.getOrderPriority().setSequenceNumber(rs.getShort(idx++));
					} else {
						idx++;
					}
				}

				if (columns[59]) {
					if (wo.getOrderPriority() != null) {
						wo.getOrderPriority().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}

				if (columns[60]) {
					if (wo.getOrderPriority() != null) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(idx++));
						wo.getOrderPriority().addDescription(descObj);
					} else {
						idx++;
					}
				}
				if (columns[61]) {
					if (wo.getOrderPriority() != null) {
						wo.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
					} else {
						idx++;
					}
				}

				if (columns[62]) {
					if (wo.getOrderPriority() != null) {
						wo.getOrderPriority().setPriorityColor(rs.getString(idx++));
					} else {
						idx++;
					}
				}

				if (columns[63]) {
					wo.setRanking(rs.getString(idx++));
				}

				if (columns[64]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setNumber(rs.getLong(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
					} else {
						idx++;
					}
				}

				if (columns[65]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setFullName(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[66]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setRemark(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setRemark(rs.getString(idx++));
					} else {
						idx++;
					}
				}

				if (columns[67]) {
					wo.setAxaptaVKONr(rs.getString(idx++));
				}

				if (columns[68]) {
					wo.setExported("Y".equalsIgnoreCase(rs.getString(idx++)));
				}

				if (columns[69]) {
					wo.setExportDate(rs.getDate(idx++));
				}

				if (getTabNr() != 0 && getTabNr() != 1) {
					if (columns[70]) {
						wo.setDriverSales("Y".equalsIgnoreCase(rs.getString(idx++)));
					}
				}

				if (columns[71]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTODriverEmployee() != null) {
						wo.getDTODriverEmployee().setNumber(rs.getLong(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getDriverEmployee() != null) {
						wo.getDriverEmployee().setEmployeeNumber(rs.getLong(idx++));
					} else {
						idx++;
					}
				}
				if (columns[72]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTODriverEmployee() != null) {
						wo.getDTODriverEmployee().setName(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getDriverEmployee() != null) {
						wo.getDriverEmployee().setName(rs.getString(idx++));
					} else {
						idx++;
					}
				}

				if (columns[73]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOTruck() != null) {
						wo.getDTOTruck().setCode(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getTruck() != null) {
						wo.getTruck().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}

				if (columns[74]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOTruck() != null) {
						wo.getDTOTruck().setDescription(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getTruck() != null) {
						wo.getTruck().setDescription(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[75]) {
					wo.setSLADeliveryDate(rs.getDate(idx++));
				}
				if (columns[76]) {
					wo.setLineNumber(rs.getString(idx++));
				}
				if (columns[77]) {
					wo.setReservationTimestamp(rs.getTimestamp(idx++));
				}
				if (columns[78]) {
					if (wo.getWorkOrderReferenceNumber() != null) {
						wo.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(idx++));
					} else {
						idx++;
					}
				}
				if (columns[79]) {
					if (wo.getWorkOrderReferenceNumber() != null) {
						wo.getWorkOrderReferenceNumber().setDescription(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[80]) {
					if (wo.getInternalProcessingBU() != null) {
						wo.getInternalProcessingBU().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[82]) {
					if (wo.getDebtor() != null) {
						wo.getDebtor().setName(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[83]) {
					if (wo.getDebtor() != null) {
						wo.getDebtor().setNumber(rs.getLong(idx++));
					} else {
						idx++;
					}
				}
				if (columns[84]) {
					if (wo.getDeliveryTerms() != null) {
						wo.getDeliveryTerms().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[85]) {
					if (wo.getDeliveryTerms() != null) {
						wo.getDeliveryTerms().setDescription(getSession().getCurrentLanguage(), rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[86]) {
					if (wo.getShipmentType() != null) {
						wo.getShipmentType().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[87]) {
					if (wo.getShipmentType() != null) {
						wo.getShipmentType().setDescription(getSession().getCurrentLanguage(), rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[88]) {
					if (wo.getContactPerson() != null) {
						wo.getContactPerson().setName(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[89]) {
					if (wo.getContactPerson() != null) {
						wo.getContactPerson().setContactPersonNumber(rs.getInt(idx++));
					} else {
						idx++;
					}
				}
				if (columns[92]) {
					if (wo.getCommunicationMethod() != null) {
						wo.getCommunicationMethod().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[93]) {
					if (wo.getCommunicationMethod() != null) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(idx++));
						wo.getCommunicationMethod().addDescription(descObj);
					} else {
						idx++;
					}
				}
				if (columns[94]) {
					wo.setOpportunity(rs.getString(idx++));
				}
				if (columns[95]) {
					wo.setAddedToItemPickingPool(rs.getInt(idx++));
				}
				if (columns[106]) {
					wo.setHistoryPickListNumbers(rs.getString(idx++));
				}
				// The raw approval state is kept as it is. The boolean is true only for 2,
				// matching the mapping of "true" in the filter.
				if (columns[107]) {
					int iApprovedByCustomer = rs.getInt(idx++);
					wo.setApprovedByCustomer(iApprovedByCustomer == 2);
					wo.setiApprovedByCustomer(iApprovedByCustomer);
				}

				if (columns[109]) {
					if (wo.getDtoInternalPO() != null) {
						wo.getDtoInternalPO().setPrioritySequenceNumber(rs.getInt(idx++));
					} else {
						idx++;
					}
				}
				if (columns[110]) {
					if (wo.getDtoInternalPO() != null) {
						wo.getDtoInternalPO().setPriorityCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[111]) {
					if (wo.getDtoInternalPO() != null) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(idx++));
						wo.getDtoInternalPO().setPriorityDescription(descObj.getDescription());
					} else {
						idx++;
					}
				}
				if (columns[112]) {
					if (wo.getDtoInternalPO() != null) {
						wo.getDtoInternalPO().setPriorityColor(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[113]) {
					if (wo.getDtoInternalPO() != null) {
						wo.getDtoInternalPO().setPriorityPurchaseCategory(rs.getInt(idx++));
					} else {
						idx++;
					}
				}
				if (columns[114]) {
					wo.setInternalShippingDate(rs.getDate(idx++));
				}
				if (columns[115]) {
					// only whether the column is null matters
					rs.getInt(idx++);
					wo.setHasModifications(!rs.wasNull());
				}

				if (columns[120]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setFirstName(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setFirstName(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				// Routes, route details and depots are fetched with extra lookups for every row.
				// The route of a DTO is loaded only to find its depot.
				if (wo.getRoute() != null) {
					pdRoute.loadInfo(wo.getRoute());
					pdRoute.loadDetails(wo.getRoute());
				}
				if (wo.getDTORoute() != null) {
					Route route = new Route(wo.getDTORoute().getID());
					pdRoute.loadInfo(route);
					if (route.getDepot() != null) {
						wo.getDTORoute().setDepot(new Depot(route.getDepot().getID()));
						pdDepot.loadInfo(wo.getDTORoute().getDepot());
					}
				}

				al.add(wo);
			}

			return al;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The result set and statement are closed here. The connection belongs to the
			// transaction and stays open.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

}
