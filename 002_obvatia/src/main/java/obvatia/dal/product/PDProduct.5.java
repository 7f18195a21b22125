package obvatia.dal.product;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Intrastat;
import obvatia.bl.product.MISProduct;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductCatalogue;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.ProductWashingProcess;
import obvatia.bl.product.ProvisionGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServer;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.garment.PDSortAddressProduct;
import obvatia.exceptions.ServerArchipelException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * PersistenceDelegate for the Product business object.
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	private final BlobPDHelper blobHelper;

	private PDSortAddressProduct pdSortAddressProduct;
	private IPDProductSize pdProductSize;
	private IPDProductFinishingMethod pdProductFinishingMethod;
	private IPDPackContents pdPackContents;
	private IPDTaxGroup pdTaxGroup;
	private IPDCountry pdCountry;
	private IPDDialogFlexFields pdDialogFlexFields;
	
	@Override
	public int readDataIntoObject(ResultSet rs, Product po, int pos) throws SQLException {
		// Column 1 is not read here; reading starts at column 2, so the select list must keep this
		// exact column order and every added column shifts all later ones.
		int i = 2;
		po.setCode(rs.getString(i++));
		po.setPackingSequence(rs.getInt(i++));
		po.setPackingAmount(rs.getShort(i++));
		// Flag columns compare against "Y" on the string itself, so a NULL in these columns throws
		// NullPointerException; the later "Y".equals(...) form maps NULL to false instead.
		po.setActive(rs.getString(i++).equals("Y"));
		po.setGarmentSet(rs.getString(i++).equals("Y"));
		po.setPack(rs.getString(i++).equals("Y"));
		po.setModel(rs.getString(i++).equals("Y"));
		po.setOccupancyRelated(rs.getString(i++).equals("Y"));
		po.setSpecialSize(rs.getString(i++).equals("Y"));
		po.setVolumeUnits(rs.getFloat(i++));
		po.setTheoreticalWeight(rs.getDouble(i++));
		po.setLegacyProductCode(rs.getString(i++));
		// Fabric, color, size type, washing process, parent product and registration unit are
		// wrapped without a null check, so a NULL id becomes a reference with id 0 rather than
		// null.
		po.setFabric(new Fabric(rs.getLong(i++)));
		po.setColor(new Color(rs.getLong(i++)));
		// getLong returns 0 for SQL NULL, so wasNull must be checked right after the read and
		// before the next column is read, or the null test applies to the wrong column.
		long ld = rs.getLong(i++);
		if (rs.wasNull()) po.setSupplier(null); else po.setSupplier(new Supplier(ld));
		po.setSizeType(new SizeType(rs.getLong(i++)));
		po.setWashingProcess(new WashingProcess(rs.getLong(i++)));
		ld = rs.getLong(i++);
		if(rs.wasNull()) po.setProductGroup(null); else po.setProductGroup(new ProductGroup(ld));
		ld = rs.getLong(i++);
		if(rs.wasNull()) po.setWeighingCategory(null); else po.setWeighingCategory(new WeighingCategory(ld));
		po.setParentProduct(new Product(rs.getLong(i++)));
		po.setRegistrationUnit(new RegistrationUnit(rs.getLong(i++)));
		po.setSoilCountMethod(rs.getInt(i++));
		po.setRecordPassiveStock(rs.getString(i++).equals("Y"));
		po.setTypeOfMerchandise(rs.getInt(i++));
		po.setMinimumTurnAround(rs.getDouble(i++));
		po.setAutoReplacement(rs.getDouble(i++));
		po.setShortDescription(rs.getString(i++));
		po.setSystemUserID(rs.getLong(i++));
		po.setTimestamp(rs.getTimestamp(i++));
		po.setInvoiceColumn(rs.getInt(i++));
		long id = rs.getLong(i++);
		po.setRentTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(i++);
		po.setWashTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(i++);
		po.setReplacementTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(i++);
		po.setSalesTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(i++);
		po.setImage(rs.wasNull() ? null : new Image(id));
		po.setMaxWashes(rs.getInt(i++));
		po.setUniquePoolItem(rs.getString(i++).equals("Y"));
		po.setPutUpType(rs.getInt(i++));
		po.setExchangeMethod(rs.getInt(i++));
		// A NULL EAN number is stored as -999 rather than 0, so code reading the EAN can tell "not
		// set" apart from a real zero.
		po.setEANNumber(rs.getLong(i++));
		if (rs.wasNull())
			po.setEANNumber(-999);
		long id43 = rs.getLong(i++);
		if (rs.wasNull())
			po.setFinishingCode(null);
		else
			po.setFinishingCode(new FinishingCode(id43));
		po.setFulFillmentGroup(rs.getInt(i++));
		po.setStoreActiveStockLocation(rs.getString(i++).equals("Y"));
		long id46 = rs.getLong(i++);
		if(rs.wasNull()) {
			po.setMISProduct(null);
		} else {
			po.setMISProduct(new MISProduct(id46));
		}
		long id47 = rs.getLong(i++);
		if (rs.wasNull()) {
			po.setIntrastat(null);
		} else {
			po.setIntrastat(new Intrastat(id47));
		}
		po.setBenchmarkRelevant("Y".equals(rs.getString(i++)));
		id = rs.getLong(i++);
		po.setLossTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		po.setMaxCartQty(rs.getInt(i++));
		id = rs.getLong(i++);
		po.setAdvanceTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(i++);
		po.setCorrectionsTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		po.setOptimaFactor(rs.getInt(i++));
		id = rs.getLong(i++);
		po.setDefaultResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(id));
		po.setABCCode(rs.getString(i++));
		long provisionGroupID  = rs.getLong(i++);
		if(!rs.wasNull()) {
			po.setDefaultProvisionGroup(new ProvisionGroup(provisionGroupID));
		} else {
			po.setDefaultProvisionGroup(null);
		}
		po.setExportDate(rs.getTimestamp(i++));
		po.setSquareMeters(rs.getDouble(i++));
		id = rs.getLong(i++);
		po.setWashCOGTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		po.setMountingProduct(rs.getString(i++).equals("Y"));
		po.setShowOnMountingOrder(rs.getString(i++).equals("Y"));
		po.setShowOnDisMountingOrder(rs.getString(i++).equals("Y"));
		po.setShowOnPickListRsc(rs.getString(i++).equals("Y"));
		po.setUseGradeCategoryDefect(rs.getString(i++).equals("Y"));
		long idGrade = rs.getLong(i++);
		if(rs.wasNull()) po.setDefaultQualityGrade(null); else po.setDefaultQualityGrade(new QualityGrade(idGrade));
		po.setPercentageFirstDelivery(rs.getInt(i++));
		idGrade = rs.getLong(i++);
		if(!rs.wasNull()) po.setDefaultSalesGrade(new QualityGrade(idGrade)); else po.setDefaultSalesGrade(null);		
		idGrade = rs.getLong(i++);
		if(!rs.wasNull()) po.setDefaultMountingGrade(new QualityGrade(idGrade)); else po.setDefaultMountingGrade(null);		
		po.setDeliverFromOnPickListRSC(rs.getInt(i++));
		po.setAlternativeSizeReservation(rs.getString(i++).equals("Y"));
		po.setDeliverFromOnPickListRSCMO(rs.getInt(i++));
		po.setDeliverFromOnPickListRSCSN(rs.getInt(i++));
		po.setLotNumberRequired(rs.getString(i++).equals("Y"));
		po.setOrPackContentsAllowed(rs.getInt(i++));
		po.setPackType(rs.getInt(i++));
		long idTreatmentCheckScheme = rs.getLong(i++);
		if (!rs.wasNull()){
			po.setTreatmentCheckScheme(new TreatmentCheckScheme(idTreatmentCheckScheme));
		}else{
			po.setTreatmentCheckScheme(null);
		}
		// Remark columns are read as character streams, which suits large text columns.
		po.setRemark(saveReader(rs.getCharacterStream(i++)));
		po.setRemarkForWeb(saveReader(rs.getCharacterStream(i++)));
		long idProdRanking = rs.getLong(i++);
		if(!rs.wasNull()){
			po.setProductRanking(new ProductRanking(idProdRanking));
		}else{
		po.setProductRanking(null);
		}
		// Unlike the other optional references, a NULL default stockroom leaves the object's
		// current value untouched instead of setting it to null.
		long idDefaultStockroom = rs.getLong(i++);	
		if(!rs.wasNull()){
			po.setDefaultStockroom(new StockRoom(idDefaultStockroom));
		}
		po.setFixedStockRoom(rs.getString(i++).equals("Y"));
		// NULL minimum and maximum delivery quantities both read as 0, the same value getInt gives
		// for NULL.
		int res = rs.getInt(i++);
		if (rs.wasNull())
			po.setMinQtyToDeliver(0);
		else
			po.setMinQtyToDeliver(res);		
		res = rs.getInt(i++);
		if (rs.wasNull())
			po.setMaxQtyToDeliver(0);
		else
			po.setMaxQtyToDeliver(res);
		long mrpCodeID = rs.getLong(i++);	
		if(rs.wasNull()) {
			po.setMrpCode(null);
		} else {
			po.setMrpCode(new MRPCode(mrpCodeID));
		}
		long productSortGroupID = rs.getLong(i++);	
		if(rs.wasNull()) {
			po.setProductSortGroup(null);
		} else {
			po.setProductSortGroup(new ProductSortGroup(productSortGroupID));
		}
		po.setPackingGroup(rs.getInt(i++));
		po.setPackingProductType(rs.getInt(i++));
		long loanTurnoverGroupId = rs.getLong(i++);
		if (rs.wasNull()) {
			po.setLoanTurnoverGroup(null);
		} else {
			po.setLoanTurnoverGroup(new TurnoverGroup(loanTurnoverGroupId));
		}
		po.setExtraBag(rs.getString(i++).equals("Y"));
		po.setMinApprovalQty(rs.getInt(i++));
		po.setSizeBreakDown(rs.getString(i++).equals("Y"));
		// This count is kept as null on NULL instead of 0, so "no value" stays distinct from zero
		// washes.
		int noOfWashesNoCheckPoint = rs.getInt(i++);
		if (rs.wasNull()) {
			po.setNoOfWashesNoCheckPoint(null);
		} else {
			po.setNoOfWashesNoCheckPoint(noOfWashesNoCheckPoint);
		}
		po.setChargeLossForPool("Y".equals(rs.getString(i++)));
		po.setConfirmProductOnPda(rs.getInt(i++));
		po.setTotalPackWeight(rs.getDouble(i++));
		po.setPackVolumeUnits(rs.getDouble(i++));
		po.setAllowPreWash(rs.getInt(i++));
		long rentNotRetTurnoverGroupId = rs.getLong(i++);
		if (rs.wasNull()) {
			po.setRentNotRetTurnoverGroup(null);
		} else {
			po.setRentNotRetTurnoverGroup(new TurnoverGroup(rentNotRetTurnoverGroupId));
		}
		po.setMaximumNumberOfRepairs(rs.getInt(i++));
		po.setMaterialMaintenanceProtection(rs.getInt(i++));
		po.setCustomGarmentCharge("Y".equals(rs.getString(i++)));
		po.setCleanRoomBatchPairScan("Y".equals(rs.getString(i++)));
		po.setDirectDeliveryToBillRelationship("Y".equals(rs.getString(i++)));
		id = rs.getLong(i++);
		if(!rs.wasNull()) po.setFabric2(new Fabric(id)); else po.setFabric2(null);
		id = rs.getLong(i++);
		if(!rs.wasNull()) po.setFabric3(new Fabric(id)); else po.setFabric3(null);
		po.setUhfTagged(rs.getInt(i++));
		po.setSalesOnly("Y".equals(rs.getString(i++)));
		// Returns the index one past the last column read, so a caller or subclass can continue
		// reading further columns from the same row.
		return i;
	}

	@Override
	public void loadDetails(Product obj) throws ServerArchipelException {
		loadProductDetails(obj, false);
	}

	@Override
	public void loadProductDetails(Product obj, boolean loadPartiallySupplierProducts)
			throws ServerArchipelException {
		loadProductDetails(obj, loadPartiallySupplierProducts, false);
	}

	/**
	 * Fills the referenced lookup objects and child collections of an already-read product.
	 * References that may be null are guarded; the always-present ones are loaded directly.
	 */
	@Override
	public void loadProductDetails(Product obj, boolean loadPartiallySupplierProducts,boolean loadProductFinishingMethodCharge)
			throws ServerArchipelException {

		if (obj.getProductGroup() != null) {
			genericLoadInfo(obj.getProductGroup());
		}
		if (obj.getWeighingCategory() != null) {
			genericLoadInfo(obj.getWeighingCategory());
		}
		genericLoadInfo(obj.getSizeType());
		if (obj.getSupplier() != null) {
			genericLoadInfo(obj.getSupplier());
		}
		genericLoadInfo(obj.getColor());
		genericLoadInfo(obj.getFabric());

		if (obj.getFinishingCode() != null) {
			genericLoadInfo(obj.getFinishingCode());
		}

		genericLoadInfo(obj.getWashingProcess());
		genericLoadInfo(obj.getRegistrationUnit());

		// With the flag set, sizes come through pdProductSize with its own options instead of the
		// generic loader for all ProductSize rows.
		if (loadPartiallySupplierProducts) {
			obj.setAllProductSizes(pdProductSize.loadAll(obj.getID(),-1,-1, false, false, true));
		} else {
			obj.setAllProductSizes(genericLoadAll(obj.getID(), ProductSize.class));
		}
		obj.setAllProductFinishingMethods(
				pdProductFinishingMethod.loadAll(obj.getID(), false, loadProductFinishingMethodCharge, -1, -1));
		obj.setAllProductWashingProcesses(genericLoadAll(obj.getID(), ProductWashingProcess.class));
		obj.setAllPackContents(pdPackContents.loadAllPackContents(obj.getID(), null, obj.getPackType()));
		obj.setAllProductCatalog(genericLoadAll(obj.getID(), ProductCatalogue.class));

		// With US tax definition the taxable country follows the plant of the current business unit
        boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
        Country country = null;
        if (isTaxDefinitionUS) {
        	long countryId = pdCountry.getCountryIdForPlant(getSession().getCurrentBusinessUnit().getPlant().getID());
        	country = pdCountry.getTaxableCountry(countryId, false);
        } else {
        	country = pdCountry.getTaxableCountry();
        }

		// With a known country only that country's tax row is selected; with no country, every
		// country with DEFINETAX = 'Y' is returned, ordered by country code.
		obj.setTaxGroups(pdTaxGroup.loadRelatedTaxGroups(country != null
				? "select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, " + 
				"PRODUCTTAX.TAXGROUP_ID,        TAXGROUP.CODE, TAXGROUP.DESCRIPTION, COUNTRY.DEFINETAX, PRODUCTTAX.SYSTEMUSER_ID, " + 
				"PRODUCTTAX.TIMESTAMP from PRODUCTTAX left outer join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, " + 
	            "COUNTRY where PRODUCT_ID = ? and PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and " + 
				"COUNTRY.DEFINETAX = 'Y'  AND PRODUCTTAX.COUNTRY_ID = " + String.valueOf(country.getID()) + " order by COUNTRY.CODE"
				: "select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, " + 
				"PRODUCTTAX.TAXGROUP_ID,        TAXGROUP.CODE, TAXGROUP.DESCRIPTION, COUNTRY.DEFINETAX, PRODUCTTAX.SYSTEMUSER_ID, " + 
				"PRODUCTTAX.TIMESTAMP from PRODUCTTAX left outer join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, " + 
	            "COUNTRY where PRODUCT_ID = ? and PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and " + 
				"COUNTRY.DEFINETAX = 'Y' order by COUNTRY.CODE", 
	            obj.getID()));

		obj.setAllModificationGroups(loadAllModificationGroups(obj.getID()));

		if (obj.getIntrastat() != null) {
			genericLoadInfo(obj.getIntrastat());
		}

		// A NullPointerException from the module check is taken as "module not present", so the
		// sort address is then not loaded.
		boolean hasAmtSort = false;
		try {
			hasAmtSort = AppServer.getInstance().hasModule("AMTSORT");
		} catch (NullPointerException ex) {
			hasAmtSort = false;
		}

		if (hasAmtSort) {
			obj.setSortAddress(pdSortAddressProduct.getSortAddress(obj.getID()));
		}

		if (obj.getDefaultResidualValueScheme() != null) {
			genericLoadInfo(obj.getDefaultResidualValueScheme());
		}

		// The default provision group is only filled in when the BDE module is present; otherwise
		// it keeps just its id.
		boolean hasBDE = false;
		try {
			hasBDE = AppServer.getInstance().hasModule("BDE");
		} catch (NullPointerException ex) {
			hasBDE = false;
		}

		if (hasBDE && obj.getDefaultProvisionGroup() != null) {
			genericLoadInfo(obj.getDefaultProvisionGroup());
		}

		if (obj.getDefaultQualityGrade() != null) {
			genericLoadInfo(obj.getDefaultQualityGrade());
		}
		if (obj.getDefaultSalesGrade() != null) {
			genericLoadInfo(obj.getDefaultSalesGrade());
		}

		if (obj.getDefaultMountingGrade() != null) {
			genericLoadInfo(obj.getDefaultMountingGrade());
		}

		// oldProduct comes from the session with null as the default; the pack and product-info
		// branches below call methods on it, so they expect it to be set.
		Product oldProduct = getSessionVariable("oldProduct", null);
		// Pack types 2 and 3 carry an OR pack keyed by the product id.
		if (obj.getPackType() == 2 || obj.getPackType() == 3) {
			ProductORPack orPack = new ProductORPack(obj.getID());
			// Any failure while loading the pack, including one when copying it to oldProduct, is
			// swallowed, leaving the product without its pack.
			try {
				genericLoadInfo(orPack);
				obj.setProductORPack(orPack);
				oldProduct.setProductORPack(orPack);
			} catch (Exception e) {
				// a pack that cannot be loaded is ignored
			}
		}

		// Each info section is loaded as a blob chosen by the second argument to loadInfo: 0
		// general info, 1 technical sketches, 2 certificates, 3 internal data sheet, 4 external
		// data sheet, 5 internal measurement table, 6 miscellaneous. A null buffer leaves the
		// current content in place.
		if (obj.getProductInfo() != null) {
			byte[] buffer = blobHelper.loadInfo(obj.getID(), 0);
			if (buffer != null) {
				obj.getProductInfo().setInfo(buffer);
			}
			// Every section is passed to oldProduct.setProductInfo, so each later branch
			// overwrites the value set by the one before it.
			oldProduct.setProductInfo(obj.getProductInfo());
		}

		if (obj.getProdInfoCertificates() != null) {
			byte[] buffer = blobHelper.loadInfo(obj.getID(), 2);
			if (buffer != null) {
				obj.getProdInfoCertificates().setInfo(buffer);
			}
			oldProduct.setProductInfo(obj.getProdInfoCertificates());
		}

		if (obj.getProdInfoInternalMeasurementTable() != null) {
			byte[] buffer = blobHelper.loadInfo(obj.getID(), 5);
			if (buffer != null) {
				obj.getProdInfoInternalMeasurementTable().setInfo(buffer);
			}
			oldProduct.setProductInfo(obj.getProdInfoInternalMeasurementTable());
		}

		if (obj.getProdInfoMiscellaneous() != null) {
			byte[] buffer = blobHelper.loadInfo(obj.getID(), 6);
			if (buffer != null) {
				obj.getProdInfoMiscellaneous().setInfo(buffer);
			}
			oldProduct.setProductInfo(obj.getProdInfoMiscellaneous());
		}

		if (obj.getProdInfoProductDataSheetExtern() != null) {
			byte[] buffer = blobHelper.loadInfo(obj.getID(), 4);
			if (buffer != null) {
				obj.getProdInfoProductDataSheetExtern().setInfo(buffer);
			}
			oldProduct.setProductInfo(obj.getProdInfoProductDataSheetExtern());
		}

		if (obj.getProdInfoProductDataSheetIntern() != null) {
			byte[] buffer = blobHelper.loadInfo(obj.getID(), 3);
			if (buffer != null) {
				obj.getProdInfoProductDataSheetIntern().setInfo(buffer);
			}
			oldProduct.setProductInfo(obj.getProdInfoProductDataSheetIntern());
		}

		if (obj.getProdInfoTechnicalSketches() != null) {
			byte[] buffer = blobHelper.loadInfo(obj.getID(), 1);
			if (buffer != null) {
				obj.getProdInfoTechnicalSketches().setInfo(buffer);
			}			
			oldProduct.setProductInfo(obj.getProdInfoTechnicalSketches());
		}
		// Flex fields are read under the dialog name "Product".
		if (hasFlexFields()) {
			obj.setAllDialogFlexFields(pdDialogFlexFields.loadAll(obj.getID(), "Product"));		
			
		}
	}

	@Override
	public ArrayList<ProductModificationGroup> loadAllModificationGroups(long productID)
			throws ServerArchipelException {
		// The public overload always passes true as the second argument.
		return loadAllModificationGroups(productID, true);
	}

}
