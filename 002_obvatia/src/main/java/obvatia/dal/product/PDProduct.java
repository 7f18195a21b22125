package obvatia.dal.product;

import obvatia.bl.customer.CustomerService;
import obvatia.bl.product.Product;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCluster;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.PDSortAddressProduct;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PRODUCT rows and the tables that hang off them by PRODUCT_ID: links,
 * taxes per country, modification groups, emblem data, detail lines and info documents with blob
 * content.
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {
	private final DescriptionObjectPDHelper pdDescriptionObject;

	private final DescriptionObjectPDHelper pdLinkDescriptionObject;

	private final BlobPDHelper blobHelper;

	private CustomerService customerService;

	private PDSortAddressProduct pdSortAddressProduct;

	private IPDProductSize pdProductSize;

	private IPDProductFinishingMethod pdProductFinishingMethod;

	private IPDPackContents pdPackContents;

	private IPDTaxGroup pdTaxGroup;

	private IPDCountry pdCountry;

	private IPDGDTransaction pdGDTransaction;

	private IPDLanguage pdLanguage;

	private IPDCustomerActivities pdCustomerActivities;

	private IPDCluster pdCluster;

	private IPDProductGroupPerCustomer pdProductGroupPerCustomer;

	private IPDCustomer pdCustomer;

	private IPDSizeDefinition pdSizeDefinition;

	private IPDFinishingMethod pdFinishingMethod;

	private IPDProductListPerCustomer pdProductListPerCustomer;

	private IPDDialogFlexFields pdDialogFlexFields;

	private static final String CREATELINK = "insert into product_link ( \t\t\tproduct_link_id, \t\t\tproduct_id, \t\t\tcode,      productgroupcode, \t\t\tlegacyproductcode, \t\t\tsystemuser_id, \t\t\ttimestamp) values ( ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * The second parameter is a productgroup_id, not a code; the subquery looks up the code. If no
	 * group matches, productgroupcode becomes null. The update matches on product_id, so it
	 * changes every link row of the product.
	 */
	private static final String STORELINK = "update product_link set code = ?,      productgroupcode = (select code from productgroup where productgroup_id = ? ),     SYSTEMUSER_ID = ?,     TIMESTAMP = ? where product_id = ? ";

	/**
	 * The left outer join keeps tax rows whose TAXGROUP_ID has no matching tax group, with the
	 * TAXGROUP columns then coming back null. Only countries with DEFINETAX = 'Y' are returned.
	 */
	private static final String LOAD_PRODUCTTAX = "select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, PRODUCTTAX.TAXGROUP_ID,        TAXGROUP.CODE, TAXGROUP.DESCRIPTION, COUNTRY.DEFINETAX, PRODUCTTAX.SYSTEMUSER_ID, PRODUCTTAX.TIMESTAMP from PRODUCTTAX left outer join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, COUNTRY where PRODUCT_ID = ? and PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and COUNTRY.DEFINETAX = 'Y' ";

	/**
	 * Kept apart from LOAD_PRODUCTTAX; when the two are combined, this must come last.
	 */
	private static final String ORDER_BY_PRODUCTTAX = "order by COUNTRY.CODE";

	private static final String ADD_PRODUCTTAX = "insert into PRODUCTTAX(PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";

	/**
	 * Updates only an existing product and country pair; if no row exists yet, nothing is changed
	 * and ADD_PRODUCTTAX is needed instead.
	 */
	private static final String MODIFY_PRODUCTTAX = "update PRODUCTTAX  set TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PRODUCT_ID = ? and COUNTRY_ID = ?";

	/**
	 * Rows come back in SEQUENCENUMBER order, which is the order the caller sees the groups in.
	 */
	private static final String LOAD_MODIFICATIONGROUP = "select PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP  from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ? order by SEQUENCENUMBER";

	private static final String ADD_MODIFICATIONGROUP = "insert into PRODUCTMODIFICATIONGROUP (PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?, ?)";

	/**
	 * Removes all modification groups of the product at once. To replace the set, delete first and
	 * then insert each group again with ADD_MODIFICATIONGROUP.
	 */
	private static final String DELETE_MODIFICATIONGROUP = "delete from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ?";

	private static final String CREATE_EMBLEMPRODUCT = "insert into EMBLEMPRODUCT(PRODUCT_ID, EMBLEMTYPE, EMBLEMFONT_ID, TEXTCOLOR_ID, BORDERCOLOR_ID, SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Matches on PRODUCT_ID alone, so the statements assume at most one emblem row per product.
	 */
	private static final String STORE_EMBLEMPRODUCT = "update EMBLEMPRODUCT  set EMBLEMTYPE = ?, EMBLEMFONT_ID = ?, TEXTCOLOR_ID = ?,      BORDERCOLOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PRODUCT_ID = ?";

	private static final String LOAD_EMBLEMPRODUCT = "select PRODUCT_ID, EMBLEMTYPE, EMBLEMFONT_ID, TEXTCOLOR_ID, BORDERCOLOR_ID, SYSTEMUSER_ID, TIMESTAMP  from EMBLEMPRODUCT where PRODUCT_ID = ?";

	private static final String REMOVE_EMBLEMPRODUCT = "delete from EMBLEMPRODUCT where PRODUCT_ID = ?";

	private static final String CREATE_PRODUCTDETAILMICROSS = "insert into PRODUCTDETAILMICROSS(PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Matches on PRODUCT_ID alone, so at most one detail row per product is assumed.
	 */
	private static final String STORE_PRODUCTDETAILMICROSS = "update PRODUCTDETAILMICROSS  set STORAGELINE = ?, OVERFLOWLINE = ?, OVERFLOWLINE2 = ?,      CLEANLINE = ?, AMBERWEIGHT = ?, REDWEIGHT = ?, OVERWEIGHT = ?, DRYPROGRAM = ?,      SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PRODUCT_ID = ? ";

	private static final String LOAD_PRODUCTDETAILMICROSS = "select PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE,        AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP  from PRODUCTDETAILMICROSS where PRODUCT_ID = ?";

	private static final String REMOVE_PRODUCTDETAILMICROSS = "delete from PRODUCTDETAILMICROSS where PRODUCT_ID = ?";

	/**
	 * INFO starts as an Oracle empty_blob() rather than null, so the row has a blob to write into.
	 * The document content is written afterwards with STOREBLOB, which only works once this row
	 * exists.
	 */
	private static final String CREATE_PRODUCTINFO = "insert into PRODUCTINFO(PRODUCT_ID, DOCUMENTTYPE, FILENAME, INFO, SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, empty_blob(), ?, ?)";

	/**
	 * This update leaves INFO untouched; the blob content is written separately.
	 */
	private static final String STORE_PRODUCTINFO = "update PRODUCTINFO  set FILENAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PRODUCT_ID = ? and DOCUMENTTYPE = ?";

	private static final String LOAD_PRODUCTINFO = "select PRODUCT_ID, DOCUMENTTYPE, FILENAME, SYSTEMUSER_ID, TIMESTAMP  from PRODUCTINFO where PRODUCT_ID = ?";

	/**
	 * Removes a single document type. Other info documents for the same product stay.
	 */
	private static final String REMOVE_PRODUCTINFO = "delete from PRODUCTINFO where PRODUCT_ID = ? and DOCUMENTTYPE = ?";

	private static final String STOREBLOB = "update PRODUCTINFO set INFO = ? where PRODUCT_ID = ? and DOCUMENTTYPE = ?";

	private static final String LOADBLOB = "select INFO from PRODUCTINFO where PRODUCT_ID = ? and DOCUMENTTYPE = ?";

	/**
	 * Both description helpers are handed in unconfigured; they get their table names in
	 * initialize, not here.
	 */
	@Autowired
	public PDProduct(final DescriptionObjectPDHelper pdDescriptionObject, final DescriptionObjectPDHelper pdLinkDescriptionObject) {
		super();
		this.pdDescriptionObject = pdDescriptionObject;
		this.pdLinkDescriptionObject = pdLinkDescriptionObject;
		// The placeholder count passed to getParams must equal the number of columns listed in
		// this insert. Adding or removing a column here without changing 106 makes every insert
		// fail with a bind mismatch.
		CREATE = new StringBuilder("insert into PRODUCT (product_id, code, packingsequence, packingamount, active, garmentset, pack,  model, occupancyrelated, specialsize, volumeunits, theoreticalweight , legacyproductcode,  fabric_id, color_id, supplier_id, sizetype_id, washingprocess_id , productgroup_id, weighingcategory_id,  parentproduct_id, registrationunit_id, soilcountmethod, recordpassivestock, typeofmerchandise, minimumturnaround, autoreplacement, shortdescription, systemuser_id, timestamp,  invoicecolumn, rentturnovergroup_id, washturnovergroup_id, replacementturnovergroup_id,  salesturnovergroup_id, image_id, maxwashes, uniquepoolitem, putuptype, exchangemethod, eannumber,  finishingcode_id, fulfillmentgroup, storeactivestocklocation, misproduct_id, INTRASTAT_ID, benchmarkrelevant, LOSSTURNOVERGROUP_ID, MaxCartQty, ADVANCETURNOVERGROUP_ID, CORRECTIONSTURNOVERGROUP_ID,OPTIMAFACTOR, defaultResidualValueScheme_ID, abccode, defaultprovisiongroup_id, exportdate, squaremeters,washcogturnovergroup_id,  mountingproduct, showonmountingorder, showondismountingorder, showonpicklistrsc, usegradecategorydefect, defaultreturngrade_id, percentagefirstdelivery, defaultsalesgrade_id, defaultmountinggrade_id ,  deliverfromonpicklistrsc, alternativesizereservation  ,deliverfromonpicklistrsc_mo, deliverfromonpicklistrsc_sn ,lotnumberrequired, orpackcontentsallowed, packtype, treatmentcheckscheme_id, remark, remarkforweb,   productranking_id, defaultstockroom_id, fixedstockroom  , minqtytodeliver, maxqtytodeliver, mrpcode_id  , productsortgroup_id, packinggroup, packingproducttype, LOANTURNOVERGROUP_ID, EXTRABAG, MINAPPROVALQTY, SIZEBREAKDOWN, NOOFWASHESNOCHECKPOINT, CHARGELOSSFORPOOL , confirmproductonpda, totalpackweight, packvolumeunits, allowprewash, rentnotretturnovergroup_id, maximumnumberofrepairs, materialmaintenanceprotection, customgarmentcharge , cleanRoomBatchPairScan, DELIVERYTOBILLRELATIONSHIP, FABRIC2_ID, FABRIC3_ID, UHFTAGGED, SALESONLY )  values (")
				.append(getParams(106)).append(")").toString();
		REMOVE = "delete from PRODUCT where product_id = ?";
		// The assignment order here is the bind order for updates, with product_id as the final
		// parameter. Keep it aligned with CREATE and TABLE_FIELDS when a column is added, or
		// values land in the wrong columns.
		STORE = "update PRODUCT set code = ?, packingsequence = ?, packingamount = ?, active = ?,   garmentset = ?, pack = ?, model = ?, occupancyrelated = ?, specialsize = ?, volumeunits = ?,    theoreticalweight = ?, legacyproductcode = ?, fabric_id = ?, color_id = ?, supplier_id = ?,   sizetype_id = ?,  washingprocess_id = ?, productgroup_id = ?, weighingcategory_id = ?,   parentproduct_id = ?, registrationunit_id = ?, soilcountmethod = ?,  recordpassivestock = ?,   typeofmerchandise = ?, minimumturnaround = ?, autoreplacement = ?,   shortdescription = ?,  systemuser_id = ?, timestamp = ?, invoicecolumn = ?, rentturnovergroup_id = ?,   washturnovergroup_id = ?, replacementturnovergroup_id = ?,  salesturnovergroup_id = ?, image_id = ?,   maxwashes = ?, uniquepoolitem = ?, putuptype = ?, exchangemethod = ?,  eannumber = ?, finishingcode_id = ?,   fulfillmentgroup = ?, storeactivestocklocation = ?, misproduct_id = ?, INTRASTAT_ID = ? , benchmarkrelevant = ?,  LOSSTURNOVERGROUP_ID = ?, MaxCartQty = ?,  ADVANCETURNOVERGROUP_ID = ? , CORRECTIONSTURNOVERGROUP_ID = ?, OPTIMAFACTOR = ?, defaultResidualValueScheme_ID = ?  , abccode = ?, defaultprovisiongroup_id = ? , exportdate = ?, squaremeters = ?, washcogturnovergroup_id = ?,  mountingproduct = ?, showonmountingorder = ?, showondismountingorder = ?, showonpicklistrsc = ?, usegradecategorydefect = ?, defaultreturngrade_id = ?,  percentagefirstdelivery = ?,defaultsalesgrade_id = ?, defaultmountinggrade_id =?,  deliverfromonpicklistrsc = ?, alternativesizereservation = ?  ,deliverfromonpicklistrsc_mo = ?, deliverfromonpicklistrsc_sn = ?  ,lotnumberrequired = ?, orpackcontentsallowed = ?, packtype = ?, treatmentcheckscheme_id = ? , remark = ?, remarkforweb = ?  , productranking_id = ?, defaultstockroom_id = ?, fixedstockroom = ?  , minqtytodeliver = ?, maxqtytodeliver = ?, mrpcode_id = ?  , productsortgroup_id = ?, packinggroup = ?, packingproducttype = ?, LOANTURNOVERGROUP_ID = ?, EXTRABAG = ?, MINAPPROVALQTY = ?, SIZEBREAKDOWN = ?  , NOOFWASHESNOCHECKPOINT = ?  , CHARGELOSSFORPOOL = ?  , confirmproductonpda = ?, totalpackweight = ?, packvolumeunits = ?, allowprewash = ?, rentnotretturnovergroup_id = ?, maximumnumberofrepairs = ?, materialmaintenanceprotection = ?  , customgarmentcharge = ?, cleanRoomBatchPairScan = ?, DELIVERYTOBILLRELATIONSHIP = ?, FABRIC2_ID = ?, FABRIC3_ID = ?, UHFTAGGED = ?, SALESONLY = ?  where product_id = ?";
		// This column order is the shape of the row returned by LOAD, so it has to change together
		// with CREATE and STORE.
		TABLE_FIELDS = "product_id, code, packingsequence, packingamount, active, garmentset , pack, model, occupancyrelated,  specialsize, volumeunits, theoreticalweight , legacyproductcode, fabric_id, color_id, supplier_id,  sizetype_id, washingprocess_id , productgroup_id, weighingcategory_id, parentproduct_id, registrationunit_id,  soilcountmethod, recordpassivestock , typeofmerchandise, minimumturnaround,  autoreplacement, shortdescription, systemuser_id , timestamp, invoicecolumn, rentturnovergroup_id,  washturnovergroup_id, replacementturnovergroup_id, salesturnovergroup_id , image_id, maxwashes,  uniquepoolitem, putuptype, exchangemethod, eannumber , finishingcode_id, fulfillmentgroup, storeactivestocklocation,  misproduct_id, INTRASTAT_ID, benchmarkrelevant, LOSSTURNOVERGROUP_ID, MaxCartQty,  ADVANCETURNOVERGROUP_ID, CORRECTIONSTURNOVERGROUP_ID, OPTIMAFACTOR, defaultResidualValueScheme_ID, abccode, defaultprovisiongroup_id,  exportdate, squaremeters, washcogturnovergroup_id,  mountingproduct, showonmountingorder, showondismountingorder, showonpicklistrsc, usegradecategorydefect, defaultreturngrade_id , percentagefirstdelivery, defaultsalesgrade_id, defaultmountinggrade_id, deliverfromonpicklistrsc, alternativesizereservation ,deliverfromonpicklistrsc_mo, deliverfromonpicklistrsc_sn  ,lotnumberrequired, orpackcontentsallowed, packtype, treatmentcheckscheme_id, remark, remarkforweb  , productranking_id, defaultstockroom_id, fixedstockroom  , minqtytodeliver, maxqtytodeliver, mrpcode_id, productsortgroup_id, packinggroup, packingproducttype, LOANTURNOVERGROUP_ID, EXTRABAG, MINAPPROVALQTY, SIZEBREAKDOWN  , NOOFWASHESNOCHECKPOINT,CHARGELOSSFORPOOL, confirmproductonpda, totalpackweight, packvolumeunits, allowprewash, rentnotretturnovergroup_id, maximumnumberofrepairs, materialmaintenanceprotection, customgarmentcharge, cleanRoomBatchPairScan, DELIVERYTOBILLRELATIONSHIP, FABRIC2_ID, FABRIC3_ID , UHFTAGGED, SALESONLY ";
		LOAD = new StringBuilder("select ").append(TABLE_FIELDS).append(" from PRODUCT where product_id = ? ").toString();
		// "for update" locks the product row until the surrounding transaction ends, so the user
		// and timestamp read here cannot change before the store that follows.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from PRODUCT where product_id = ?  for update";
		// These statements repeat LOADBLOB and STOREBLOB word for word; change both places
		// together.
		blobHelper = new BlobPDHelper("select INFO from PRODUCTINFO where PRODUCT_ID = ? and DOCUMENTTYPE = ?",
				"update PRODUCTINFO set INFO = ? where PRODUCT_ID = ? and DOCUMENTTYPE = ?");
		// Each entry holds either two numbers or one, followed by a qualified column name. Most
		// names are PRODUCT columns, but the TAXGROUP entry refers to another table, so that table
		// must be reachable wherever these entries are used.
		additionalColumnsByRowNum = new Object[][] { { 2, 3, "PRODUCT.PRODUCTGROUP_ID" }, { 17, 18, "PRODUCT.FABRIC_ID" },
				{ 19, 20, "PRODUCT.COLOR_ID" }, { 22, 21, "PRODUCT.SUPPLIER_ID" }, { 23, 24, "PRODUCT.SIZETYPE_ID" },
				{ 25, 26, "PRODUCT.WASHINGPROCESS_ID" }, { 27, 28, "PRODUCT.WEIGHINGCATEGORY_ID" },
				{ 31, 32, "PRODUCT.REGISTRATIONUNIT_ID" }, { 42, "PRODUCT.FINISHINGCODE_ID" },
				{ 43, 44, "TAXGROUP.TAXGROUP_ID" }, { 45, "PRODUCT.PRODUCTRANKING_ID" }, { 50, "PRODUCT.MISPRODUCT_ID" },
				{ 62, 63, "PRODUCT.DEFAULTSTOCKROOM_ID" }, { 29, 30, "PRODUCT.PARENTPRODUCT_ID" } };
	}

	/**
	 * Runs once after construction and injection, before the delegate is used. Until then the
	 * description helpers have no table assigned.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("PRODUCT_DESC");
		pdLinkDescriptionObject.initialize("PRODUCT_LINK_DESC");
	}
}
