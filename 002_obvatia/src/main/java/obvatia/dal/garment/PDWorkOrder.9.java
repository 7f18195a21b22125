package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;

	@Override
	@Deprecated
	public void loadInfo(PreparedStatement stmt, WorkOrder obj) throws Exception {
	    // Delegates with hasAxapta false, so no line number column is expected and the line number
	    // is set to "".
	    loadInfo(stmt, obj, false);
	}
		
	/**
	 * The PersistentObject must be a WorkOrder, or the cast throws ClassCastException. The
	 * statement's first parameter is the work order id.
	 */
	public void loadInfo(PreparedStatement stmt, PersistentObject po, boolean hasAxapta) throws Exception {
		WorkOrder workorder = (WorkOrder) po;

		// ID
		stmt.setLong(1, workorder.getID());

		ResultSet rs = null;

		try {
			// Voer uit
			rs = stmt.executeQuery();
			// If the first query returns no row, reload supplies the result set that all reads
			// below use. Column positions there must match the main query.
			if (!rs.next()) {
			    rs = reload(stmt, workorder);
			}

			// Numeric getters return 0 for SQL NULL, so each optional reference is checked with
			// wasNull right after its own read. Checking a later column instead would test the
			// wrong value.
			workorder.setWorkOrderNumber(rs.getLong(2));
			long wearerEmploymentId = rs.getLong(3);
			if (rs.wasNull())
				workorder.setWearerEmployment(null);
			else
				workorder.setWearerEmployment(new WearerEmployment(wearerEmploymentId));

			long statusId = rs.getLong(4);
			if (rs.wasNull())
				workorder.setStatus(null);
			else
				workorder.setStatus(new Status(statusId));

			long businessUnitId = rs.getLong(5);
			if (rs.wasNull())
				workorder.setBusinessUnit(null);
			else
				workorder.setBusinessUnit(new BusinessUnit(businessUnitId));

			long routeId = rs.getLong(6);
			if (rs.wasNull())
				workorder.setRoute(null);
			else
				workorder.setRoute(new Route(routeId));

			workorder.setRequestDate(rs.getDate(7));
			workorder.setEntryDate(rs.getDate(8));
			workorder.setNeededDate(rs.getDate(9));
			workorder.setExpectedCompleteDate(rs.getDate(10));
			workorder.setCompletionDate(rs.getDate(11));
			workorder.setReferenceNumber(rs.getString(12));
			workorder.setRemark(rs.getString(13));
			workorder.setCustomerOwned("Y".equals(rs.getString(14)));
			workorder.setBillToCustomerRelated("Y".equals(rs.getString(15)));
			workorder.setDeliverFrom(rs.getLong(16));
			// These flag columns call equals on the string itself, so a NULL value here throws
			// NullPointerException. The flags written as "Y".equals(...) just read NULL as false.
			workorder.setAllowPhasedDelivery(rs.getString(17).equals("Y"));
			workorder.setLabelsPrinted(rs.getString(18).equals("Y"));
			workorder.setEmblemPickListPrinted(rs.getString(19).equals("Y"));
			workorder.setPickListPrinted(rs.getString(20).equals("Y"));

			// Select customer
			long customerId = rs.getLong(21);
			if (rs.wasNull())
				workorder.setCustomer(null);
			else
				workorder.setCustomer(new Customer(customerId));
			workorder.setSystemUserID(rs.getLong(22));
			workorder.setTimestamp(rs.getTimestamp(23));

			workorder.setOrdered(rs.getString(24).equals("Y"));
			workorder.setOrigin(rs.getInt(25));
			workorder.setPickDate(rs.getDate(26));
			workorder.setPickUserID(rs.getLong(27));
			workorder.setAvailability(rs.getInt(28));

			// Select Creditorder
			long creditWorkOrderId = rs.getLong(29);
			if (rs.wasNull())
				workorder.setCreditWorkOrder(null);
			else
				workorder.setCreditWorkOrder(new WorkOrder(creditWorkOrderId));

			// Invoiceheader
			long invoiceHeaderId = rs.getLong(30);
			if (!rs.wasNull()) {
				InvoiceHeader invoiceHeader = new InvoiceHeader(invoiceHeaderId);
				// An extra lookup runs for each work order that has an invoice, to fill in the
				// invoice number. The rest of the invoice header holds only its id.
				invoiceHeader.setInvoiceNumber(pdInvoiceHeader.getInvoiceNumberForInvoiceHeaderID(invoiceHeaderId));
				workorder.setInvoiceHeader(invoiceHeader);
			}
			workorder.setDirectInvoice(rs.getString(31).equals("Y"));

			// Invoice business unit
			long invoiceBusinessUnitId = rs.getLong(32);
			if (rs.wasNull())
				workorder.setInvoiceBusinessUnit(null);
			else
				workorder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitId));
			long entityId = rs.getLong(33);
			if (rs.wasNull()) {
				workorder.setDistributionPoint(null);
			} else {
				workorder.setDistributionPoint(new DistributionPoint(entityId));
			}
			// VKO nr van AX boeking
			workorder.setAxaptaVKONr(rs.getString(34));

			workorder.setExported(rs.getString(35).equals("Y"));
			workorder.setExportDate(rs.getDate(36));
			workorder.setSLADeliveryDate(rs.getDate(37));
			// Unlike the other references, the reason code is always built. A NULL column gives a
			// ReasonCode with id 0, never null.
			workorder.setReasonCode(new ReasonCode(rs.getLong(38)));
			workorder.setStartRentFrom(rs.getInt(39));
			workorder.setStartRentDate(rs.getDate(40));
			entityId = rs.getLong(41);
			if (rs.wasNull()) {
				workorder.setPlantDepartment(null);
			} else {
				workorder.setPlantDepartment(new PlantDepartment(entityId));
			}
			workorder.setCreationUserID(rs.getLong(42));
			workorder.setWebUserName(rs.getString(43));
			workorder.setReplacement("Y".equals(rs.getString(44)));
			workorder.setWorkOrderPrinted("Y".equals(rs.getString(45)));
			workorder.setActivateReplacementFlag(rs.getInt(46));
			workorder.setSalesPriceDefined("Y".equals(rs.getString(47)));

			// The Workstation is built before wasNull is checked. When the column is NULL the
			// Workstation with id 0 is replaced by null, so the end result matches the other
			// references.
			workorder.setInProcessAtWorkStation(new Workstation(rs.getLong(48)));
			if (rs.wasNull())
				workorder.setInProcessAtWorkStation(null);
			workorder.setInProcessStarted(rs.getTimestamp(49));
			if (rs.wasNull())
				workorder.setInProcessStarted(null);

			long processingStockRoomId = rs.getLong(50);
			if (rs.wasNull())
				workorder.setProcessingStockRoom(null);
			else
				workorder.setProcessingStockRoom(new StockRoom(processingStockRoomId));

			workorder.setWorkOrderPicked("Y".equals(rs.getString(51)));
			workorder.setDriverSales("Y".equals(rs.getString(52)));
			long tempId = rs.getLong(53);
			if (rs.wasNull())
				workorder.setTruck(null);
			else
				workorder.setTruck(new Truck(tempId));

			tempId = rs.getLong(54);
			if (rs.wasNull())
				workorder.setDriverEmployee(null);
			else
				workorder.setDriverEmployee(new Employee(tempId));

			tempId = rs.getLong(55);
			if (rs.wasNull())
				workorder.setRouteControl(null);
			else
				workorder.setRouteControl(new RouteControl(tempId));

			tempId = rs.getLong(56);
			if (rs.wasNull())
				workorder.setStop(null);
			else
				workorder.setStop(new Stop(tempId));

			tempId = rs.getLong(57);
			if (rs.wasNull())
				workorder.setRouteStop(null);
			else
				workorder.setRouteStop(new RouteStop(tempId));

			// concept deliverydate mounting related order
			workorder.setExpectedMountingDate(rs.getDate(58));
			// actual mounting date
			workorder.setMountingDate(rs.getDate(59));
			// confirmed deliverydate specified when confirmed
			workorder.setConfirmationDate(rs.getDate(60));
			tempId = rs.getLong(61);
			if (!rs.wasNull())
				workorder.setMountingOrder(new WorkOrder(tempId));
			else
				workorder.setMountingOrder(null);
			workorder.setMountingOrderSales("Y".equals(rs.getString(62)));

			// stopnumber
			int stopNumber = rs.getInt(63);
			if (!rs.wasNull())
				workorder.setStopNumber(stopNumber);
			else
				workorder.setStopNumber(null);

			// order has been reserved
			workorder.setReservationTimestamp(rs.getTimestamp(64));

			// salesemployees
			tempId = rs.getLong(65);
			if (rs.wasNull())
				workorder.setSalesEmployee1(null);
			else
				workorder.setSalesEmployee1(new Employee(tempId));

			tempId = rs.getLong(66);
			if (rs.wasNull())
				workorder.setSalesEmployee2(null);
			else
				workorder.setSalesEmployee2(new Employee(tempId));

			workorder.setLastPrintedDate(rs.getDate(67));
			workorder.setLastPrintedSystemUserID(rs.getLong(68));

			workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(69)));
			workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(70)));

			workorder.setAvailabilityTimestamp(rs.getTimestamp(71));

			// From column 72 on, columns are read through a running index. Any column added or
			// removed above it must be matched in the query, or every later read shifts.
			int index = 72;
			workorder.setWebSalesNote(rs.getInt(index++));

			long id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setMovedWearerEmploymentLink(new WearerEmploymentLink(id));

			// Order Priority
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setOrderPriority(new OrderPriority(id));

			// ServiceTeam
			id = rs.getLong(index++);
			// The service team is stored on the customer, not on the work order, and is dropped
			// when column 21 gave no customer. The column is still read so the index moves on.
			if (workorder.getCustomer() != null) {
				if (!rs.wasNull())
					workorder.getCustomer().setServiceTeam(new ServiceTeam(id));
			}

			// Reference Number
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id));

			// SalesNoteReadyForInvoicing
			workorder.setSalesNoteReadyForInvoicing(rs.getInt(index++));

			// TimeStamp for external print
			workorder.setExternalPrintTimestamp(rs.getTimestamp(index++));

			// Internal Processing Business Unit
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setInternalProcessingBU(new BusinessUnit(id));

			// SubType
			workorder.setSubType(rs.getInt(index++));

			// Standaard debiteur
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setDebtor(new Customer(id));

			// Contactpersoon
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				ContactPerson contactPerson = new ContactPerson(id);
				workorder.setContactPerson(contactPerson);
			}

			// Communicatiemethode
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				CommunicationMethod communicationMethod = new CommunicationMethod(id);
				workorder.setCommunicationMethod(communicationMethod);
			}

			workorder.setOffer("Y".equals(rs.getString(index++)));
			workorder.setBlocked("Y".equals(rs.getString(index++)));
			workorder.setBlockedForInvoicing("Y".equals(rs.getString(index++)));
			workorder.setAllowPartialInvoicing("Y".equals(rs.getString(index++)));
			workorder.setExternalRemark(rs.getString(index++));
			workorder.setDiscountPercentage(rs.getDouble(index++));
			
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setRespLaundryEmployee(new Employee(id));
			
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setShipmentType(new ShipmentType(id));
			
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setDeliveryTerms(new DeliveryTerm(id));
			
			// Approval from web shop
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setApprovalUser(new SysUserProfile(id));
			
			workorder.setApprovalTimestamp(rs.getTimestamp(index++));
			workorder.setOpportunity(rs.getString(index++));
			
			workorder.setCreationTimestamp(rs.getTimestamp(index++));
			
			// -999 marks an unknown weight or transport cost
			double weight = rs.getDouble(index++);
			
			if (!rs.wasNull()) {
				workorder.setTheoreticalWeight(weight);
			} else {
				workorder.setTheoreticalWeight(-999);
			}
			
			double transportCost = rs.getDouble(index++);
			
			if (!rs.wasNull()) {
				workorder.setTransportCosts(transportCost);
			} else {
				workorder.setTransportCosts(-999);
			}
			
			// Item picking pool
			workorder.setAddedToItemPickingPool(rs.getInt(index++));
			workorder.setAddToPickingPoolUserID(rs.getLong(index++));
			workorder.setAddToPickingPoolTimeStamp(rs.getTimestamp(index++));
			workorder.setDelFromPickingPoolUserID(rs.getLong(index++));
			workorder.setDelFromPickingPoolTimestamp(rs.getTimestamp(index++));
			
			// The raw approval value is kept as is, and the boolean is true only when it equals 2.
			// For example, 1 gives false.
			int iApprovedByCustomer = rs.getInt(index++);
			workorder.setApprovedByCustomer(iApprovedByCustomer == 2);
			workorder.setiApprovedByCustomer(iApprovedByCustomer);
			workorder.setExecutedBy(rs.getInt(index++));
			workorder.setStockroomTransferTimeStamp(rs.getTimestamp(index++));
			workorder.setInternalShippingDate(rs.getDate(index++));
			workorder.setShipTo(rs.getInt(index++));
			
			long shipToStockroomID = rs.getLong(index++);
			if(rs.wasNull()) {
				workorder.setShipToStockroom(null);
			} else {
				workorder.setShipToStockroom(new StockRoom(shipToStockroomID));
			}
			
			long deliveryPointLinkID = rs.getLong(index++);
			if(rs.wasNull()) {
				workorder.setDeliveryPointLink(null);
			} else {
				workorder.setDeliveryPointLink(new DeliveryPointLink(deliveryPointLinkID));
			}
			
			// The line number column is in the result only when hasAxapta is true. When it is
			// false the index is not advanced, so the query used in that case must omit that
			// column.
			if (hasAxapta) {
			    workorder.setLineNumber(rs.getString(index++));
			} else {
			    workorder.setLineNumber("");
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setDtoInternalPO(new DTOPurchaseOrderPriorityInfo(id));
			
            // Priority columns of the internal purchase order; skipped when there is none
            if (workorder.getDtoInternalPO() != null) {
                workorder.getDtoInternalPO().setPrioritySequenceNumber(rs.getInt(index++));
            } else {
                // Without a linked internal purchase order the column is still skipped, so every
                // later positional read stays aligned.
                ++index;
            }
            
            if (workorder.getDtoInternalPO() != null) {
                workorder.getDtoInternalPO().setPriorityCode(rs.getString(index++));
            } else {
                ++index;
            }
            
            // The description is passed through a DescriptionObject tagged with the session
            // language, but only its description text is copied to the purchase order info.
            if (workorder.getDtoInternalPO() != null) {
                
                DescriptionObject descObj = new DescriptionObject();
                descObj.setLanguage(getSession().getCurrentLanguage());
                descObj.setDescription(rs.getString(index++));
                
                workorder.getDtoInternalPO().setPriorityDescription(descObj.getDescription());
            } else {
                ++index;
            }
            
            if (workorder.getDtoInternalPO() != null) {
                workorder.getDtoInternalPO().setPriorityColor(rs.getString(index++));
            } else {
                ++index;
            }
            
            if (workorder.getDtoInternalPO() != null) {
                workorder.getDtoInternalPO().setPriorityPurchaseCategory(rs.getInt(index++));
            } else {
                ++index;
            }
			
            // Order approval-cancel user+timestamp
            workorder.setWebOrderApprovalUser(rs.getString(index++));
            workorder.setWebOrderApprovalDate(rs.getTimestamp(index++));
            workorder.setWebOrderCancelUser(rs.getString(index++));
            workorder.setWebOrderCancelTimeStamp(rs.getTimestamp(index++));
            
            // The delivery address and emblem template check run after all columns are read, so
            // they see the customer, distribution point and other fields set above.
            workorder.setDeliveryAddress(getDeliveryAddressFormWorkOrder(workorder));
            
            workorder.setHasEmblemTemplate(hasEmblemTemplate(workorder));
            
			// Minimal purchase order info is loaded by the work order id in a separate call, for
			// each work order loaded.
			workorder.setPoh(pdPurchaseOrderHeader.getMinPurchaseOrderInfo(workorder.getID()));
			
		} // try
		finally {
			// The result set is closed even when a read throws. When reload replaced it, only the
			// last result set is closed here.
			DbUtils.close(rs);
		}
	}

}
