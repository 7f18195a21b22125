package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.PlantProductSizeSettings;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDMatOrderingInfo;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dal.product.IPDPlantProductSizeSettings;
import obvatia.dal.product.IPDProductSize;
import obvatia.exceptions.ConfirmMountingOrderException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

	private IPDPurchaseOrderLine pdPurchaseOrderLine;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductSize pdProductSize;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDPlantProductSettings pdPlantProductSettings;
	private IPDPlantProductSizeSettings pdPlantProductSizeSettings;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDPackContents pdPackContents;
	private IPDStraightEvenReturn pdStraightEvenReturn;
	private IPDMatOrderingInfo pdMatOrderingInfo;

	private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;

	/**
	 * Returns the ID of the first stored purchase order line matching this line's header, product,
	 * size, grade and unique-item flag, or -1 when none matches or the lookup fails. The line's
	 * own ID is also added as a condition.
	 */
	public long existsPOL(PurchaseOrderLine pol) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("purchaseOrderHeader", 1, pol.getPurchaseOrderHeader().getID(), 9);
		sc.addCondition("product", 1, pol.getProduct().getID(), 9);
		sc.addCondition("sizeDefinition", 1, pol.getSizeDefinition().getID(), 9);
		sc.addCondition("requestedgrade_id", 1, pol.getQualityGrade().getID(), 9);
		sc.addCondition("uniqueitem", 1, pol.isUniqueitem() ? "Y" : "N", 9);

		sc.addCondition("purchaseorderline_id", 2, pol.getID(), 9);

		boolean hasAdvancedPurchasing = false;
		// If the module check throws, the line is treated as having no advanced purchasing, so the
		// modification and prewash conditions are simply left out.
		try {
			hasAdvancedPurchasing = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
		} catch (Exception ex) {
			hasAdvancedPurchasing = false;
		}
		if (hasAdvancedPurchasing) {
			sc.addCondition("prewashbysupplier", 2, pol.getPrewashBySupplier(), 9);
			if (pol.getModification1() != null) {
				sc.addCondition("modification1", 2, pol.getModification1().getID(), 9);
			}
			if (pol.getModification2() != null) {
				sc.addCondition("modification2", 2, pol.getModification2().getID(), 9);
			}
			if (pol.getModification3() != null) {
				sc.addCondition("modification3", 2, pol.getModification3().getID(), 9);
			}
		}
		// Lookup errors go to the exception handler and the method still returns -1, so callers
		// cannot tell a failed lookup from no match.
		try {
			ArrayList polList = pdPurchaseOrderLine.getCollection(sc);
			// Since we are searching for specific pol there should be only one, but just in case...
			if (polList != null && polList.size() > 0) {
				PurchaseOrderLine returnedPOL = (PurchaseOrderLine) polList.get(0);
				return returnedPOL.getID();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return -1;
	}

	/**
	 * Creates one packing note for the mounting date, then one packing note line per qualifying
	 * work order line. Each line can also get straight even return records, a delivery history and
	 * on-site inventory adjustments.
	 */
	public void createPackingNoteAndDeliveryHistoriesForConfirmMountingOrder(Date mountingDate, WorkOrder wo,
			long invoiceBusinessUnitID, StandardDelivery stdDeliv) throws ServerArchipelException {

		// Both settings are read once before the loop and apply to every line of this note.
		boolean createPnlLinePerDelScheme = AppServer.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
		int pickupStrEvenAtTempStop = AppServer.getIntSettingValue("PICKUPSTREVENATTEMPSTOP");

		// Create the Packing Note
		PackingNote pn = new PackingNote();
		pn.setNoteNumber(pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
		pn.setProductionDate(mountingDate);
		pn.setDeliveryDate(mountingDate);
		pn.setOriginalDate(mountingDate);

		pn.setStatus(new Status(AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale())));
		pn.setDistributionPoint(wo.getDistributionPoint());
		pn.setDeliveryPoint(wo.getDistributionPoint().getDeliveryPoint());
		pn.setPlantDepartment(stdDeliv.getPlantDepartment());
		pn.setTransportArticle(stdDeliv.getTransportArticle());
		pn.setSequenceNumber((byte) 1);
		pn.setOccupancy(wo.getDepartment().getOccupancy());
		pn.setEmployee(null);
		pn.setProcessBU(getSession().getCurrentBusinessUnit());
		pn.setInvoiceBU(new BusinessUnit(invoiceBusinessUnitID));
		pn.setRoute(wo.getRoute());
		pn.setDeadline(new Time(mountingDate.getTime()));
		pn.setRemark(wo.getDistributionPoint().getRemarkOnDeliveryNote(mountingDate));
		pn.setDeliveryRemark(false);
		pn.setOrigin(10);
		pn.setRouteControl(wo.getRouteControl());
		pn.setConsignmentNoteID(-1);
		pn.setStraightEvenReturn(false);
		pn.setShowOnInvoiceAppendix(false);
		pn.setStop(wo.getStop());
		if (logger.isInfoEnabled()) {
			logger.info("create apcking note with number " + pn.getNoteNumber());
		}
		// The note is stored before any line is built because each line and straight even return
		// refers to it.
		pdPackingNote.create(pn);

		// Keeps the extra store of the note's straight even return flag to a single call, however
		// many lines carry delivery schemes.
		boolean pnUpdatedForStraightEvenReturn = false;

		if ((wo.getAllWorkOrderLines() != null) && (wo.getAllWorkOrderLines().size() > 0)) {
			boolean recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
			PackingNoteLine pnl = null;
			PackingNoteLinePerDelScheme pnlds = null;
			PnLinePerDelSchemeNonSee pnldsNonSee = null;
			WorkOrderLine wol = null;
			PlantProductSettings pps = null;
			PlantProductSizeSettings ppss = null;
			int productSizeBundleSize = 0;
			ProductListPerCustomer plpc = null;
			long prevProductID = -1;
			long prevSizeID = -1;
			long prevFinMethID = -1;
			boolean isActivePLPC = false;
			DeliverySchemeProcedures dsProcedures = Main.getBean(DeliverySchemeProcedures.class);
			ArrayList deliveryschemes = null;

			pn.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
			Iterator it = wo.getAllWorkOrderLines().iterator();
			while (it.hasNext()) {
				wol = (WorkOrderLine) it.next();
				// Reset for every line. It stays true only if a product list entry is found for
				// the mounting date, and is passed on to the delivery history.
				isActivePLPC = true;
				plpc = pdProductListPerCustomer.getProductListPerCustomer(mountingDate, wo.getCustomer().getID(),
						wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID());
				if (plpc == null) {
					if (logger.isInfoEnabled()) {
						logger.info("active plpc not found, loog for inactive plpc");
					}
					isActivePLPC = false;
					// A null date widens the search to entries that are not active on the mounting
					// date.
					plpc = pdProductListPerCustomer.getProductListPerCustomer(null, wo.getCustomer().getID(),
							wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID());
				}
				// With no product list entry at all the whole confirmation stops here. The note
				// and any lines already created stay stored.
				if (plpc == null) {
					throw new ConfirmMountingOrderException("", "", 2, wo.getWorkOrderNumber(),
							wol.getProduct().getCode(), wol.getSizeDefinition().getCode(),
							wol.getFinishingMethod().getCode());
				}

				// Only non-sales items, and sales items that are straight even exchange logo mats,
				// get a packing note line.
				if (!wol.isSalesItem()
						|| ((plpc.isStraightEvenExchange()) && (pdMatOrderingInfo.isLogoMat(plpc.getID())))) {
					if (logger.isInfoEnabled()) {
						logger.info("processing wol.id " + wol.getID() + ", wol.getQtyFirstDelivery()="
								+ wol.getQtyFirstDelivery());
					}
					// in case prod/size/finMeth changed, get new productsettings
					// and new sizesettings
					if ((prevProductID != wol.getProduct().getID()) || (prevSizeID != wol.getSizeDefinition().getID())
							|| (prevFinMethID != wol.getFinishingMethod().getID())) {
						if (logger.isInfoEnabled()) {
							logger.info("prod/size/finMeth changed look for plpc ");
						}
						if (logger.isInfoEnabled()) {
							logger.info("found PLPC with ID " + plpc.getID() + ", billingMethod:" + plpc.getBillingMethod()
									+ ", ChargeWashesOnlyForCOG:" + plpc.getChargeWashesOnlyForCOG()
									+ ", ChargeRentInactiveSeason:" + plpc.isChargeRentInactiveSeason()
									+ ", seasonType ID:" + (plpc.getSeasonType() == null ? -1 : plpc.getSeasonType().getID()));
						}
						// delscheme collection needed for straight even exchange and
						// packing note line per delivery scheme
						if ((plpc.isStraightEvenExchange()) || (createPnlLinePerDelScheme)) {
							deliveryschemes = pdStandardDeliveryLine.getAllDeliverySchemes(plpc.getID());
						}
						if (prevProductID != wol.getProduct().getID()) {
							if (logger.isInfoEnabled()) {
								logger.info("look for PlantProductSettings for product ID " + wol.getProduct().getID());
							}
							pps = pdPlantProductSettings.getUnique(getSession().getCurrentBusinessUnit().getPlant().getID(),
									wol.getProduct().getID());
						}
						if ((prevProductID != wol.getProduct().getID()) || (prevSizeID != wol.getSizeDefinition().getID())) {
							// With a custom bundle size neither ppss nor productSizeBundleSize is
							// reloaded, and values from an earlier line remain in place.
							if (plpc.getCustomBundleSize() <= 0) {
								// no custom bundle size in plpc: look for the plant product size settings,
								// otherwise for the product size bundle size
								if (logger.isInfoEnabled()) {
									logger.info("look for PlantProductSizeSettings for product/size "
											+ wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID());
								}
								ppss = pdPlantProductSizeSettings.getUnique(
										getSession().getCurrentBusinessUnit().getPlant().getID(),
										wol.getProduct().getID(), wol.getSizeDefinition().getID());
								if (ppss == null || ppss.getPackingAmount() == null) {
									if (logger.isInfoEnabled()) {
										logger.info("look for ProductSize for product/size " + wol.getProduct().getID()
												+ "/" + wol.getSizeDefinition().getID());
									}
									productSizeBundleSize = pdProductSize.getBundleSize(wol.getProduct().getID(),
											wol.getSizeDefinition().getID());
								}
							}
						}
						// set prodID and sizeID
						prevProductID = wol.getProduct().getID();
						prevSizeID = wol.getSizeDefinition().getID();
						prevFinMethID = wol.getFinishingMethod().getID();
					}

					pnl = new PackingNoteLine();
					pnl.setDbFlag('I');
					pnl.setPackingNote(pn);
					pnl.setMountingOrderLine(wol);
					pnl.setProduct(wol.getProduct());
					// The plant-specific packing sequence wins over the product's own sequence
					// when it is set.
					if ((pps != null) && (pps.getPackingSequence() != null)) {
						// check if should use packing sequence from plant product
						pnl.setPackingSequence(pps.getPackingSequence());
					} else {
						pnl.setPackingSequence(wol.getProduct().getPackingSequence());
					}

					pnl.setStandardAmount(0);
					pnl.setVariationAmount(0);
					pnl.setFinishingMethod(wol.getFinishingMethod());
					pnl.setDeliveredAmount(wol.getQtyMounted());
					pnl.setNoChargeFirstIssue(0);
					pnl.setNoChargeFirstIssueCog(0);
					pnl.setNoChargeActiveSeason(0);
					// check if packing note line qty is also part of the COG qty
					if ((wo.isCustomerOwned()) && ((plpc.getChargeWashesOnlyForCOG() == 1)
							|| (plpc.getChargeWashesOnlyForCOG() == 3)) && // set COG qty
							((plpc.getBillingMethod() == 1) || (plpc.getBillingMethod() == 3)
									|| (plpc.getBillingMethod() == 5)
									|| ((plpc.getBillingMethod() == 4) && ((wol.getProduct().getTypeOfMerchandise() == 1)
											|| (wol.getProduct().getTypeOfMerchandise() == 2))))) {
						pnl.setDeliveredCogQty(wol.getQtyMounted());
					} else {
						pnl.setDeliveredCogQty(0);
					}
					pnl.setPrice(null);
					pnl.setPriceCOG(null);
					pnl.setDiscount((byte) 0);
					pnl.setSizeDefinition(wol.getSizeDefinition());
					pnl.setLocation(null);
					pnl.setRemarkForPackingInstructions(null);
					pnl.setToBeDeliveredAmount(0);
					pnl.setCustomDesc(plpc.getCustomDescription());
					// manage custom code in plpc
					pnl.setCustomCode(plpc.getCustomCode());
					pnl.setAutoReplacementQty(0);
					pnl.setReplacementQty(0);
					pnl.setUpdateRentQty(0);
					pnl.setAdjustmentReason(null);
					pnl.setOrigin(10);

					// bundle qty = custom bundle size om plcp is ingevuld, anders ppss packing
					// amount is ingevuld, anders pt bundle qty size als dit > 0 is, anders
					// product bundle size
					if (plpc.getCustomBundleSize() > 0) {
						// check if custom bundle size is used in packing note line, otherwise check in
						// the following order : ppss, size definition bundlesize, product bundle size
						pnl.setBundleQty(plpc.getCustomBundleSize());
					} else if ((ppss != null) && (ppss.getPackingAmount() != null)) {
						// get bundlesize from product/size setting
						pnl.setBundleQty(ppss.getPackingAmount().intValue());
					} else if (productSizeBundleSize > 0) {
						pnl.setBundleQty(productSizeBundleSize);
					} else {
						pnl.setBundleQty(wol.getProduct().getPackingAmount());
					}

					pnl.setScannedBundles(0);
					if (logger.isInfoEnabled()) {
						logger.info("create PackingNoteLine for prod/size/finmeth id: " + wol.getProduct().getID() + "/"
								+ wol.getSizeDefinition().getID() + "/" + wol.getFinishingMethod().getID());
					}

					// These calls fill the line's delivery schemes, which the straight even return
					// flag below and the straight even return record depend on.
					deliveryService.createPackingNoteLinePerDeliveryScheme(plpc, deliveryschemes, pnl, pn);
					deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(dsProcedures, createPnlLinePerDelScheme,
							deliveryschemes, plpc, pnl, pn);
					// The note is flagged as straight even return as soon as the first line has
					// delivery schemes, and is stored again once.
					if ((pnl.getAllDeliverySchemes() != null) && (pnl.getAllDeliverySchemes().size() > 0)
							&& (!pnUpdatedForStraightEvenReturn)) {
						pn.setStraightEvenReturn(true);
						pdPackingNote.storeInfo(pn);
						pnUpdatedForStraightEvenReturn = true;
					}
					// The line is stored only after its delivery schemes are attached, and keeps
					// the ID returned by the store.
					pnl.setID(pdPackingNoteLine.create(pnl));

					pn.getAllPackingNoteLines().add(pnl);

					if (plpc.isStraightEvenExchange()) {
						// The expected return quantity is taken from the first delivery scheme of
						// the line only. No return record is made when it is 0 or less.
						int qty = ((PackingNoteLinePerDelScheme) pnl.getAllDeliverySchemes().get(0)).getDeliveredQty();
						if (qty > 0) {
							// check if straight even return falls in a yearly stop.
							StraightEvenReturn straightevenreturn = new StraightEvenReturn();
							straightevenreturn.setProcessBusinessUnit(pn.getProcessBU());
							straightevenreturn.setDistributionPoint(pn.getDistributionPoint());
							straightevenreturn.setProduct(pnl.getProduct());
							straightevenreturn.setSizeDefinition(pnl.getSizeDefinition());
							straightevenreturn.setFinishingMethod(pnl.getFinishingMethod());
							straightevenreturn
									.setDeliveryScheme(((PackingNoteLinePerDelScheme) pnl.getAllDeliverySchemes().get(0))
											.getDeliveryScheme());
							straightevenreturn.setPickUpDate(mountingDate);
							straightevenreturn.setQtyExpected(qty);
							straightevenreturn.setEndContract(false);
							// With soil count method 2 the delivered amount is recorded as already
							// returned. Otherwise the returned quantity starts at 0.
							straightevenreturn.setQtyReturned(plpc.getSoilCountMethod() == 2 ? pnl.getDeliveredAmount() : 0);
							straightevenreturn.setPackingNoteLine(pnl);
							straightevenreturn.setStop(pn.getStop());
							straightevenreturn.setStatus(
									new Status(AppServer.getInstance().getStatusID("SR", "10", getSession().getLocale())));
							StandardDeliveryLine sdl;
							// Temporary stops are loaded onto each scheme before checking it. The
							// search ends at the first scheme with a yearly stop on the mounting
							// date.
							Iterator itDel = deliveryschemes.iterator();
							boolean hasYearlyStop = false;
							while (itDel.hasNext()) {
								sdl = (StandardDeliveryLine) itDel.next();
								// set temporary delivery stops to deliveryscheme
								sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(sdl.getID()));
								// check if a yearly stop applies on the mounting date
								if (sdl.getYearWeekStop(mountingDate) != null) {
									hasYearlyStop = true;
									break;
								}
							}
							// The yearly stop marks the return only when the
							// PICKUPSTREVENATTEMPSTOP setting is 2 or 3.
							straightevenreturn
									.setInYearlyStop((pickupStrEvenAtTempStop == 2 || pickupStrEvenAtTempStop == 3)
											&& hasYearlyStop);
							pdStraightEvenReturn.create(straightevenreturn);
						}
					}

					// Create or update the delivery history record
					createOrUpdateDeliveryHistory(mountingDate, wo.getCustomer(), wo.getDepartment(),
							wo.getDistributionPoint(), pnl, plpc, isActivePLPC, -1);

					// update ONSITEINVENTORYADJUSTMENT table
					if ((recordOnSiteInventory) && (pnl.getDeliveredAmount() != 0)) {
						if (logger.isInfoEnabled()) {
							logger.info("updateOnSiteInventoryAdjustment for date/custID/dipID/prodId/sizeId/fmID/reference/amount: "
									+ pn.getDeliveryDate() + "/" + wo.getCustomer().getID() + "/" + wo.getDistributionPoint().getID()
									+ "/" + pnl.getProduct().getID() + "/" + pnl.getSizeDefinition().getID() + "/"
									+ pnl.getFinishingMethod().getID() + "/" + String.valueOf(pn.getNoteNumber()) + "/"
									+ pnl.getDeliveredAmount());
						}
						// if delivered amount is 0, don't create on site inventory adjustment. this
						// means that an item was added to the order line too much, but there is no
						// item linked to it. this avoids negative entries in onsiteinventory adjustment
						pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(pn.getDeliveryDate(),
								wo.getCustomer().getID(), wo.getDistributionPoint().getID(), pnl.getProduct().getID(),
								pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(),
								2, String.valueOf(pn.getNoteNumber()),
								pnl.getDeliveredAmount(), false, null);
						// get aggregate contents of product and update switch sheet per aggregate
						// content if there are any
						ArrayList pnlc = pdPackContents.getAggregateContent(pnl.getProduct().getID(),
								pn.getDeliveryDate());
						if ((pnlc != null) && (pnlc.size() > 0)) {
							PackContents pc;
							Iterator itc = pnlc.iterator();
							while (itc.hasNext()) {
								pc = (PackContents) itc.next();
								if (logger.isInfoEnabled()) {
									logger.info("updateOnSiteInventoryAdjustment for PackContents date/custID/dipID/prodId/sizeId/fmID/reference/amount: "
											+ pn.getDeliveryDate() + "/" + wo.getCustomer().getID() + "/"
											+ wo.getDistributionPoint().getID() + "/" + pc.getProduct().getID() + "/"
											+ pc.getSizeDefinition().getID() + "/" + pc.getFinishingMethod().getID()
											+ "/" + String.valueOf(pn.getNoteNumber()) + "/"
											+ (pnl.getDeliveredAmount() * pc.getAmount()));
								}
								pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(pn.getDeliveryDate(),
										wo.getCustomer().getID(), wo.getDistributionPoint().getID(), pc.getProduct().getID(),
										pc.getSizeDefinition().getID(), pc.getFinishingMethod().getID(),
										2,
										String.valueOf(pn.getNoteNumber()), (pnl.getDeliveredAmount() * pc.getAmount()), false,
										null);
							}
						}
					}
				}
			}
		}
	}
}
