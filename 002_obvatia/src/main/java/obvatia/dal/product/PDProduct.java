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
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.UniqueConstrainedException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import obvatia.bl.ors.PackContentsAlternative;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Intrastat;
import obvatia.bl.product.MISProduct;
import obvatia.bl.product.MRPCode;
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
import obvatia.bl.product.ModificationGroup;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Activity;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.billing.TaxGroup;
import obvatia.util.ITableRowHelper;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.Currency;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.bl.product.FinishingMethod;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.ors.DTOProductLotNumber;
import java.util.List;
import obvatia.dto.ors.DTOProductLotNumberDetails;
import java.util.Arrays;
import obvatia.dto.la.LAProductDTO;
import java.sql.CallableStatement;
import obvatia.bl.product.ProductInfo;
import obvatia.dto.ga.GAProductDTO;
import obvatia.dto.ra.ProductDTO;
import java.util.Calendar;
import obvatia.dto.DTOCode;
import obvatia.dto.id.ItemDispenseProductDTO;
import java.util.Base64;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.dto.DTOCodeDesc;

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

	@Override
	public long create(PreparedStatement stmt, Product product, long sysUserID) throws Exception
	{
		int idx = 1;
		long id = 0;
		
		// The ID is taken from the table sequence before binding and written back onto the
		// product, so the later link, description, emblem and Micross writes all key on it.
		id = getTableNextID(Transaction.getConnection(), "PRODUCT");
		product.setID(id);

		stmt.setLong(idx++, product.getID());
		stmt.setString(idx++, product.getCode());
		stmt.setInt(idx++, product.getPackingSequence());
		stmt.setShort(idx++, product.getPackingAmount());
		stmt.setString(idx++, (product.isActive() ? "Y" : "N"));
		stmt.setString(idx++, (product.isGarmentSet() ? "Y" : "N"));
		stmt.setString(idx++, (product.isPack() ? "Y" : "N"));
		stmt.setString(idx++, (product.isModel() ? "Y" : "N"));
		stmt.setString(idx++, (product.isOccupancyRelated() ? "Y" : "N"));
		stmt.setString(idx++, (product.isSpecialSize() ? "Y" : "N"));
		stmt.setFloat(idx++, product.getVolumeUnits());
		stmt.setDouble(idx++, product.getTheoreticalWeight());
		stmt.setString(idx++, product.getLegacyProductCode());		
		// Fabric, color, size type, washing process and registration unit are bound without a null
		// check, so the product must carry all of them.
		stmt.setLong(idx++, product.getFabric().getID());
		stmt.setLong(idx++, product.getColor().getID());
		
		if (product.getSupplier() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getSupplier().getID());
		}
		
		stmt.setLong(idx++, product.getSizeType().getID());
		stmt.setLong(idx++, product.getWashingProcess().getID());
		
		if (product.getProductGroup() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getProductGroup().getID());
		}
		
		if (product.getWeighingCategory() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getWeighingCategory().getID());
		}

		// A non-model product is its own parent and stores its own ID here; a model stores its
		// parent's ID and therefore needs getParentProduct() set, or this throws.
		if(!product.isModel())
		{
			stmt.setLong(idx++, product.getID());
		}
		else
		{
			stmt.setLong(idx++, product.getParentProduct().getID());
		}
		stmt.setLong(idx++, product.getRegistrationUnit().getID());
		stmt.setInt(idx++, product.getSoilCountMethod());
		stmt.setString(idx++, (product.isRecordPassiveStock() ? "Y" : "N"));
		stmt.setInt(idx++, product.getTypeOfMerchandise());
		stmt.setDouble(idx++, product.getMinimumTurnAround());
		stmt.setDouble(idx++, product.getAutoReplacement());
		
		if (product.getShortDescription() == null)
		{
			stmt.setNull(idx++, Types.VARCHAR);
		}
		else
		{
			stmt.setString(idx++, product.getShortDescription());
		}

		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(idx++, product.getInvoiceColumn());
		
		if (product.getRentTurnoverGroup() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getRentTurnoverGroup().getID());
		}
		
		if (product.getWashTurnoverGroup() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getWashTurnoverGroup().getID());
		}
		
		if (product.getReplacementTurnoverGroup() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getReplacementTurnoverGroup().getID());
		}
		
		if (product.getSalesTurnoverGroup() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getSalesTurnoverGroup().getID());
		}
		
		if (product.getImage() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getImage().getID());
		}
		
		stmt.setInt(idx++, product.getMaxWashes());
		stmt.setString(idx++, (product.isUniquePoolItem() ? "Y" : "N"));
		stmt.setInt(idx++, product.getPutUpType());
		stmt.setInt(idx++, product.getExchangeMethod());
		
		// -999 is the "no EAN" marker and is written as NULL rather than as a number.
		if (product.getEANNumber() == -999L)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getEANNumber());
		}
		
		if (product.getFinishingCode() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getFinishingCode().getID());
		}
		
		// -999 is likewise the "no fulfillment group" marker and becomes NULL.
		if (product.getFulFillmentGroup() == -999)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getFulFillmentGroup());
		}
		
		stmt.setString(idx++, (product.isStoreActiveStockLocation() ? "Y" : "N"));

		if (product.getMISProduct() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getMISProduct().getID());
		}
		
		if (product.getIntrastat() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getIntrastat().getID());
		}

		stmt.setString(idx++, (product.isBenchmarkRelevant() ? "Y" : "N"));
		
		if (product.getLossTurnoverGroup() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getLossTurnoverGroup().getID());
		}

		stmt.setInt(idx++, product.getMaxCartQty());
		
		if (product.getAdvanceTurnoverGroup() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getAdvanceTurnoverGroup().getID());
		}
		
		if (product.getCorrectionsTurnoverGroup() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getCorrectionsTurnoverGroup().getID());
		}

		stmt.setInt(idx++, product.getOptimaFactor());
		
		if (product.getDefaultResidualValueScheme() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getDefaultResidualValueScheme().getID());
		}

		stmt.setString(idx++, product.getABCCode());
		
		if (product.getDefaultProvisionGroup() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getDefaultProvisionGroup().getID());
		}

		stmt.setTimestamp(idx++, product.getExportDate());
		stmt.setDouble(idx++, product.getSquareMeters());

		if (product.getWashCOGTurnoverGroup() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getWashCOGTurnoverGroup().getID());
		}

		stmt.setString(idx++, (product.isMountingProduct() ? "Y" : "N"));
		stmt.setString(idx++, (product.isShowOnMountingOrder() ? "Y" : "N"));
		stmt.setString(idx++, (product.isShowOnDisMountingOrder() ? "Y" : "N"));
		stmt.setString(idx++, (product.isShowOnPickListRsc() ? "Y" : "N"));
		stmt.setString(idx++, (product.isUseGradeCategoryDefect() ? "Y" : "N"));

		if (product.getDefaultQualityGrade() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getDefaultQualityGrade().getID());
		}
		
		stmt.setInt(idx++, product.getPercentageFirstDelivery());

		if (product.getDefaultSalesGrade() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getDefaultSalesGrade().getID());
		}

		if (product.getDefaultMountingGrade() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getDefaultMountingGrade().getID());
		}
		
		stmt.setInt(idx++, product.getDeliverFromOnPickListRSC());
		stmt.setString(idx++, (product.isAlternativeSizeReservation() ? "Y" : "N"));
		stmt.setInt(idx++, product.getDeliverFromOnPickListRSCMO());
		stmt.setInt(idx++, product.getDeliverFromOnPickListRSCSN());

		stmt.setString(idx++, product.isLotNumberRequired() ? "Y" : "N");
		stmt.setInt(idx++, product.getOrPackContentsAllowed());
		stmt.setInt(idx++, product.getPackType());
		
		if (product.getTreatmentCheckScheme() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getTreatmentCheckScheme().getID());
		}

		// A null remark is stored as a single space, never as NULL, and the stream length must
		// match the string length passed with it.
		String str = (product.getRemark() != null) ? product.getRemark().substring(0) : " ";
		stmt.setCharacterStream(idx++, new StringReader(str), str.length());

		String strWeb = (product.getRemarkForWeb() != null) ? product.getRemarkForWeb().substring(0) : " ";
		stmt.setCharacterStream(idx++, new StringReader(strWeb), strWeb.length());
		
		if (product.getProductRanking() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getProductRanking().getID());
		}
		
		if (product.getDefaultStockroom() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getDefaultStockroom().getID());
		}

		stmt.setString(idx++, product.isFixedStockRoom() ? "Y" : "N");
		stmt.setInt(idx++, product.getMinQtyToDeliver());
		stmt.setInt(idx++, product.getMaxQtyToDeliver());
		
		if (product.getMrpCode() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getMrpCode().getID());
		}
		
		if (product.getProductSortGroup() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getProductSortGroup().getID());
		}
		
		stmt.setInt(idx++, product.getPackingGroup());
		stmt.setInt(idx++, product.getPackingProductType());
		
		if (product.getLoanTurnoverGroup() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getLoanTurnoverGroup().getID());
		}
		
		stmt.setString(idx++, product.isExtraBag() ? "Y" : "N");
		stmt.setInt(idx++, product.getMinApprovalQty());
		stmt.setString(idx++, (product.isSizeBreakDown() ? "Y" : "N"));

		if (product.getNoOfWashesNoCheckPoint() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getNoOfWashesNoCheckPoint());
		}
		
		stmt.setString(idx++, (product.isChargeLossForPool() ? "Y" : "N"));
		// unset PDA confirmation defaults to 2
		stmt.setInt(idx++, (product.getConfirmProductOnPda() != 0) ? product.getConfirmProductOnPda() :2);
		stmt.setDouble(idx++, product.getTotalPackWeight());
		stmt.setDouble(idx++, product.getPackVolumeUnits());
		
		stmt.setInt(idx++, product.getAllowPreWash());
		
		if (product.getRentNotRetTurnoverGroup() == null)
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(idx++, product.getRentNotRetTurnoverGroup().getID());
		}
		
		stmt.setInt(idx++, product.getMaximumNumberOfRepairs());
		stmt.setInt(idx++, product.getMaterialMaintenanceProtection());
		
		stmt.setString(idx++, product.isCustomGarmentCharge() ? "Y" : "N");
		stmt.setString(idx++, product.isCleanRoomBatchPairScan() ? "Y" : "N");
		stmt.setString(idx++, product.isDirectDeliveryToBillRelationship() ? "Y" : "N");
		
		if(product.getFabric2()!=null)
		{
			stmt.setLong(idx++, product.getFabric2().getID());
		}
		else
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		
		if(product.getFabric3()!=null)
		{
			stmt.setLong(idx++, product.getFabric3().getID());
		}
		else
		{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		
		stmt.setInt(idx++, product.getUhfTagged());
		stmt.setString(idx++, product.isSalesOnly() ? "Y" : "N");
		
		// Child rows below reference the new product ID, so the insert has to run first.
		stmt.execute();
		
		// Captured before the follow-up writes so the caller gets the ID assigned to the new product.
		long productID = id;
		
		createLink(Transaction.getConnection(), product, sysUserID);
		
		pdDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions(), product.getAllLongDescriptions());
		// Both helpers receive the same descriptions; one writes them for the product and the
		// other for its link.
		pdLinkDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions(), product.getAllLongDescriptions());

		// Merchandise type 4 also needs an emblem row sharing the product's ID; getEmblemProduct()
		// must then be non-null.
		if (product.getTypeOfMerchandise() == 4)
		{
			product.getEmblemProduct().setID(product.getID());

			createOrStoreEmblemProduct(Transaction.getConnection(), product.getEmblemProduct(), sysUserID, true);
		}
		
		 /* Create the Micross product details when the MICROSS module is present */
        boolean hasMicross = false;
        
        // A missing server instance is treated as "module absent", so creation still succeeds
        // without Micross details.
        try
        {
            hasMicross = AppServer.getInstance().hasModule("MICROSS");
        }
        catch (NullPointerException npe)
        {
        	hasMicross = false;
        }
        
        if (hasMicross)
        {
        	// When Micross is present every product gets a detail row, using an empty one if none
        	// was supplied.
        	if (product.getProductDetailMicross() == null)
    		{
    			product.setProductDetailMicross(new ProductDetailMicross());
    		}
        	
        	product.getProductDetailMicross().setID(product.getID()); 
        	
        	createOrStoreProductDetailMicross(Transaction.getConnection(), product.getProductDetailMicross(), sysUserID, true);
        }
		
        return productID;
	}

	/**
	 * Assigns this product to each pack content with no product or with a negative product ID; a
	 * null or empty list is left alone.
	 */
	private void setProduct(Product prod,ArrayList packContents)
	{
		if (packContents == null || packContents.size() < 1)
		{
			return;
		}
		
		Iterator it = packContents.iterator();
		PackContents pc = null;
		while (it.hasNext())
		{
			pc = (PackContents) it.next();
			// IDs of 0 and above count as set and are kept.
			if (pc.getProduct() == null || !(pc.getProduct().getID() >= 0))
			{
				pc.setProduct(prod);
			}
			
		}
		
	}
	
	
	@Override
	protected void actionsAfterCreatePO(Product obj) throws ServerArchipelException
    {
		Product product = obj;

		genericStoreAll(product.getID(), product.getAllProductSizes());
		genericStoreAll(product.getID(), product.getAllProductFinishingMethods());
		genericStoreAll(product.getID(), product.getAllProductWashingProcesses());
		genericStoreAll(product.getID(), product.getAllPackContents());

		// Tax groups go into PRODUCTTAX through the given insert, one row per country and tax
		// group.
		pdTaxGroup.updateRelatedTaxGroups("insert into PRODUCTTAX(PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)", product.getID(), product.getTaxGroups(), false);
		storeAllModificationGroups(product.getID(), product.getAllModificationGroups());
		
		boolean hasAmtSort = false;
        // As in create(), a missing server instance means the sort address is not stored.
        try
        {
            hasAmtSort = AppServer.getInstance().hasModule("AMTSORT");
        }
        catch (NullPointerException e)
        {
        	hasAmtSort = false;
        }
        
        if (hasAmtSort)
        {
        	pdSortAddressProduct.storeSortAddress(product.getID(), product.getSortAddress());
        }
        
        // Pack type 2 carries an OR-pack record that takes the product's ID.
        if (product.getPackType() == 2 && product.getProductORPack() != null)
        {
            product.getProductORPack().setID(product.getID());
            genericCreate(product.getProductORPack());
        }
        
        // Plant settings are created one by one; null or empty lists are skipped.
        if (product.getPlantsProductSetting() != null && product.getPlantsProductSetting().size() > 0)
        {
        	Iterator it=product.getPlantsProductSetting().iterator();
        	while(it.hasNext()){
        		PlantProductSettings pps=(PlantProductSettings) it.next();
        		genericCreate(pps);
        	}
		}

        genericStoreAll(product.getID(), product.getAllProductCatalog());
        
        //ProductInfo
      if (product.getProductInfo() != null)
      {
      	product.getProductInfo().setID(product.getID());
      	// Failures in one section are passed to the exception handler and not rethrown, so the
      	// remaining sections and flex fields are still attempted.
      	try
      	{
      	createOrStoreProductInfo(Transaction.getConnection(), product.getProductInfo(), getSysUserID(), true);
      	blobHelper.storeBlob(product.getID(), product.getProductInfo().getInfo(), 0);
      	}catch(Exception e)
      	{
      		ExceptionHandlerServer.handle(e);
      	}
      }
      if (product.getProdInfoCertificates() != null)
      {
      	product.getProdInfoCertificates().setID(product.getID());
      	try
      	{
      	createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoCertificates(), getSysUserID(), true);
      	blobHelper.storeBlob(product.getID(), product.getProdInfoCertificates().getInfo(), 2);
      	}catch(Exception e)
      	{
      		ExceptionHandlerServer.handle(e);
      	}
      }
   
      if (product.getProdInfoInternalMeasurementTable() != null)
      {
      	product.getProdInfoInternalMeasurementTable().setID(product.getID());
      	try
      	{
      	createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoInternalMeasurementTable(), getSysUserID(), true);
      	blobHelper.storeBlob(product.getID(), product.getProdInfoInternalMeasurementTable().getInfo(), 5);
      	}catch(Exception e)
      	{
      		ExceptionHandlerServer.handle(e);
      	}
      }
    
      if (product.getProdInfoMiscellaneous() != null)
      {
      	product.getProdInfoMiscellaneous().setID(product.getID());
      	try
      	{
      	createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoMiscellaneous(), getSysUserID(), true);
      	blobHelper.storeBlob(product.getID(), product.getProdInfoMiscellaneous().getInfo(), 6);
      	}catch(Exception e)
      	{
      		ExceptionHandlerServer.handle(e);
      	}
      }
      
      if (product.getProdInfoProductDataSheetExtern() != null)
      {
      	product.getProdInfoProductDataSheetExtern().setID(product.getID());
      	try
      	{
      	createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoProductDataSheetExtern(), getSysUserID(), true);
      	blobHelper.storeBlob(product.getID(), product.getProdInfoProductDataSheetExtern().getInfo(), 4);
      	}catch(Exception e)
      	{
      		ExceptionHandlerServer.handle(e);
      	}
      }
      
      if (product.getProdInfoProductDataSheetIntern() != null)
      {
      	product.getProdInfoProductDataSheetIntern().setID(product.getID());
      	try
      	{
      	createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoProductDataSheetIntern(), getSysUserID(), true);
      	blobHelper.storeBlob(product.getID(), product.getProdInfoProductDataSheetIntern().getInfo(), 3);
      	}catch(Exception e)
      	{
      		ExceptionHandlerServer.handle(e);
      	}
      }

      if (product.getProdInfoTechnicalSketches() != null)
      {
      	product.getProdInfoTechnicalSketches().setID(product.getID());
      	try
      	{
      	createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoTechnicalSketches(), getSysUserID(), true);
      	blobHelper.storeBlob(product.getID(), product.getProdInfoTechnicalSketches().getInfo(), 1);
      	}catch(Exception e)
      	{
      		ExceptionHandlerServer.handle(e);
      	}
      }
      
      
      // replace the product's flex fields and insert the current ones
      if(hasFlexFields())
      {
	  		// The flex fields belong to the dialog with code "Product"; its ID is looked up once
	  		// and used for both the delete and the new rows.
	  		long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Product");
	  	
	  		// Existing flex fields are removed first, so an empty or null list leaves the product
	  		// with none.
	  		pdDialogFlexFields.removeAllDialogFlexFields(obj.getID(), dialogID);
	  	if(obj.getAllDialogFlexFields()!=null && obj.getAllDialogFlexFields().size()>0)
	  	{
	  		
	  		Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator();
	  		DialogFlexFields dff;
	  		while(it.hasNext())
	  		{
	  			dff = it.next();
	  			// Each field is pointed at this dialog and product and flagged 'I' so the generic
	  			// store inserts it rather than updating.
	  			dff.setDialog(new Dialogs(dialogID));
	  			dff.setEntityID(obj.getID());
	  			dff.setDbFlag('I');
	  		}
	  		genericStoreAll(obj.getID(), obj.getAllDialogFlexFields());
	  	}   
      }    
    }

	/**
	 * Creates the product link on the current transaction's connection, credited to the session's
	 * system user.
	 */
	public void createLink(Product product) throws ServerArchipelException
	{
		createLink(Transaction.getConnection(), product, getSysUserID());
	}

	/**
	* Creates the product_link row for the given product
	*/
	public void createLink(Connection con, Product product, long sysUserID) throws ServerArchipelException {
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
	        // The product group code is copied into the link row, so the group must exist; without
	        // a row the method throws and no link is written.
	        stmt = con.prepareStatement("select code from productgroup where productgroup_id = ?");
	        stmt.setLong(1, product.getProductGroup().getID());
	        rs = stmt.executeQuery();
	        
	        if (rs.next()) {
	        	String productGroupCode = rs.getString(1);
	        	
	            // The first statement and result set are closed before the variable is reassigned,
	            // since the finally block only closes the objects held at the end.
	            stmt.close();
	            rs.close();
	            
	        	stmt = con.prepareStatement(
		            "insert into product_link ( " +
						"product_link_id, " +
						"product_id, " +
						"code, " +
						"productgroupcode, " +
						"legacyproductcode, " +
						"systemuser_id, " +
						"timestamp" +
						") values ( ?, ?, ?, ?, ?, ?, ?) ");
	        	
				createLink(stmt, product, sysUserID, productGroupCode);
	        }
	        else {
		    	throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
	        }
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	        return;
	    }
	    finally {
	        DbUtils.close(rs, stmt);
	    }
	}
	
	/**
	* Creates the product_link row for the given product
	*/
	public void createLink(PreparedStatement stmt, Product product, long sysUserID, String productGroupCode) throws SQLException {
		// The link row reuses the product ID as its own ID, so each product has at most one link
		// row under that key.
		stmt.setLong(1, product.getID());
		stmt.setLong(2, product.getID());
		stmt.setString(3, product.getCode());
		stmt.setString(4, productGroupCode);
		stmt.setString(5, product.getLegacyProductCode());
		stmt.setLong(6, sysUserID);
		// The timestamp records the time of this write, taken from the server clock.
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The statement is closed here, so a caller must not reuse it after this call.
		stmt.close();
	}
	
	@Override
	public void store(PreparedStatement stmt, Product obj, long sysUserID) throws Exception{
		Product product = obj;

		int index = 1;
		// Parameters are bound strictly by position through the running index, so the order of
		// these calls must match the column list of the update statement supplied by the caller;
		// inserting or removing a call shifts every later parameter.
		stmt.setString(index++, product.getCode());
		stmt.setInt(index++, product.getPackingSequence());
		stmt.setShort(index++, product.getPackingAmount());
		stmt.setString(index++, (product.isActive() ? "Y" : "N"));
		stmt.setString(index++, (product.isGarmentSet() ? "Y" : "N"));
		stmt.setString(index++, (product.isPack() ? "Y" : "N"));
		stmt.setString(index++, (product.isModel() ? "Y" : "N"));
		stmt.setString(index++, (product.isOccupancyRelated() ? "Y" : "N"));
		stmt.setString(index++, (product.isSpecialSize() ? "Y" : "N"));
		stmt.setFloat(index++, product.getVolumeUnits());
		stmt.setDouble(index++, product.getTheoreticalWeight());
		stmt.setString(index++, product.getLegacyProductCode());
		stmt.setLong(index++, product.getFabric().getID());
		stmt.setLong(index++, product.getColor().getID());
		if (product.getSupplier() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);		
		} else {
			stmt.setLong(index++, product.getSupplier().getID());
		}
		stmt.setLong(index++, product.getSizeType().getID());
		stmt.setLong(index++, product.getWashingProcess().getID());
		if (product.getProductGroup() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);	
		} else {
			stmt.setLong(index++, product.getProductGroup().getID());
		}
		if (product.getWeighingCategory() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, product.getWeighingCategory().getID());	
		}
		
		stmt.setLong(index++, product.getParentProduct().getID());
		stmt.setLong(index++, product.getRegistrationUnit().getID());
		stmt.setInt(index++, product.getSoilCountMethod());
		stmt.setString(index++, (product.isRecordPassiveStock() ? "Y" : "N"));
		stmt.setInt(index++, product.getTypeOfMerchandise());
		stmt.setDouble(index++, product.getMinimumTurnAround());
		stmt.setDouble(index++, product.getAutoReplacement());
		
		if (product.getShortDescription() == null) {
			stmt.setNull(index++, Types.VARCHAR);
		} else {
			stmt.setString(index++, product.getShortDescription());	
		}
		
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		
		stmt.setInt(index++, product.getInvoiceColumn());
		
		if (product.getRentTurnoverGroup() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, product.getRentTurnoverGroup().getID());
		}
		
		if (product.getWashTurnoverGroup() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, product.getWashTurnoverGroup().getID());
		}
		
		if (product.getReplacementTurnoverGroup() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, product.getReplacementTurnoverGroup().getID());
		}
		
		if (product.getSalesTurnoverGroup() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, product.getSalesTurnoverGroup().getID());
		}
		if (product.getImage() == null){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++,product.getImage().getID());
		}
		stmt.setInt(index++,product.getMaxWashes());
		stmt.setString(index++, (product.isUniquePoolItem() ? "Y" : "N"));
		stmt.setInt(index++,product.getPutUpType());
		stmt.setInt(index++,product.getExchangeMethod());
		
		// A value of -999 marks an EAN number that is not set and is written as SQL null instead
		// of the number.
		if (product.getEANNumber() == -999L){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++, product.getEANNumber());
		}
				
		if (product.getFinishingCode() == null){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++, product.getFinishingCode().getID());
		}
		
		// As with the EAN number, -999 marks an unset fulfillment group and is stored as SQL null.
		if (product.getFulFillmentGroup() == -999){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++,product.getFulFillmentGroup());
		}
		
		stmt.setString(index++, (product.isStoreActiveStockLocation() ? "Y" : "N"));
		
		if (product.getMISProduct() == null){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++,product.getMISProduct().getID());
		}
		
		if (product.getIntrastat() == null){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++,product.getIntrastat().getID());
		}
		
		stmt.setString(index++, (product.isBenchmarkRelevant() ? "Y" : "N"));
		
		if (product.getLossTurnoverGroup() == null){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++,product.getLossTurnoverGroup().getID());
		}
		stmt.setInt(index++,product.getMaxCartQty());
		
		if (product.getAdvanceTurnoverGroup() == null){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++,product.getAdvanceTurnoverGroup().getID());
		}
		
		if (product.getCorrectionsTurnoverGroup() == null){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++,product.getCorrectionsTurnoverGroup().getID());
		}
		
		stmt.setInt(index++,product.getOptimaFactor());
		if (product.getDefaultResidualValueScheme() == null){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++,product.getDefaultResidualValueScheme().getID());
		}
		
		stmt.setString(index++,product.getABCCode());
		
		if (product.getDefaultProvisionGroup() == null){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++,product.getDefaultProvisionGroup().getID());
		}
		stmt.setTimestamp(index++, product.getExportDate());
		stmt.setDouble(index++, product.getSquareMeters());
		
		if (product.getWashCOGTurnoverGroup() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, product.getWashCOGTurnoverGroup().getID());
		}
	  	
		stmt.setString(index++, (product.isMountingProduct() ? "Y" : "N"));
		stmt.setString(index++, (product.isShowOnMountingOrder() ? "Y" : "N"));
		stmt.setString(index++, (product.isShowOnDisMountingOrder() ? "Y" : "N"));		
		stmt.setString(index++, (product.isShowOnPickListRsc() ? "Y" : "N"));
		stmt.setString(index++, (product.isUseGradeCategoryDefect() ? "Y" : "N"));		

		if (product.getDefaultQualityGrade() == null){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++,product.getDefaultQualityGrade().getID());
		}
		
		stmt.setInt(index++,product.getPercentageFirstDelivery());

		if (product.getDefaultSalesGrade() == null){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++,product.getDefaultSalesGrade().getID());
		}
		
		if (product.getDefaultMountingGrade() == null){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++,product.getDefaultMountingGrade().getID());
		}
		
		stmt.setInt(index++,product.getDeliverFromOnPickListRSC());
		stmt.setString(index++, (product.isAlternativeSizeReservation() ? "Y" : "N"));
		stmt.setInt(index++,product.getDeliverFromOnPickListRSCMO());
		stmt.setInt(index++,product.getDeliverFromOnPickListRSCSN());
		stmt.setString(index++, (product.isLotNumberRequired() ? "Y" : "N"));
		stmt.setInt(index++,product.getOrPackContentsAllowed());
		stmt.setInt(index++,product.getPackType());
		
		if (product.getTreatmentCheckScheme() == null){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++,product.getTreatmentCheckScheme().getID());
		}
		
		// A null remark is written as a single space, so the column never receives null from this
		// method; the stream length is taken from the same string so the reader and the declared
		// length agree.
		String str = product.getRemark() != null
	                 ? product.getRemark().substring(0)
	                 : " ";
		stmt.setCharacterStream(index++, new StringReader(str), str.length()); 

		// Same rule as the remark: a null web remark becomes a single space.
		String strWeb = product.getRemarkForWeb() != null
        ? product.getRemarkForWeb().substring(0)
        : " ";
		stmt.setCharacterStream(index++, new StringReader(strWeb), strWeb.length());
			
		if(product.getProductRanking() == null){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, product.getProductRanking().getID());
		}
		if (product.getDefaultStockroom() == null){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, product.getDefaultStockroom().getID());
		}
		stmt.setString(index++,(product.isFixedStockRoom()? "Y" : "N"));
		
		stmt.setInt(index++,product.getMinQtyToDeliver());
		stmt.setInt(index++,product.getMaxQtyToDeliver());
		
		if (product.getMrpCode() == null){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, product.getMrpCode().getID());
		}
		if (product.getProductSortGroup() == null){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, product.getProductSortGroup().getID());
		}
		stmt.setInt(index++, product.getPackingGroup());
		stmt.setInt(index++, product.getPackingProductType());
		
		if (product.getLoanTurnoverGroup() == null){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++,product.getLoanTurnoverGroup().getID());
		}
		stmt.setString(index++, (product.isExtraBag() ? "Y" : "N"));
		
		stmt.setInt(index++,product.getMinApprovalQty());
		stmt.setString( index++,(product.isSizeBreakDown() ? "Y" : "N"));
 
		if(product.getNoOfWashesNoCheckPoint()== null){
			stmt.setNull(index++, Types.NUMERIC);	
		} else {
			stmt.setInt(index++, product.getNoOfWashesNoCheckPoint());
		}
		stmt.setString(index++,(product.isChargeLossForPool() ? "Y" : "N"));
		stmt.setInt(index++,product.getConfirmProductOnPda());
		stmt.setDouble(index++, product.getTotalPackWeight());
		stmt.setDouble(index++, product.getPackVolumeUnits());
		stmt.setInt(index++,product.getAllowPreWash());
		
		if (product.getRentNotRetTurnoverGroup() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, product.getRentNotRetTurnoverGroup().getID());
		}
		
		stmt.setInt(index++,product.getMaximumNumberOfRepairs());
		stmt.setInt(index++,product.getMaterialMaintenanceProtection());
		stmt.setString(index++,(product.isCustomGarmentCharge() ? "Y" : "N"));
		stmt.setString(index++,(product.isCleanRoomBatchPairScan() ? "Y" : "N"));
		stmt.setString(index++,(product.isDirectDeliveryToBillRelationship() ? "Y" : "N"));
		
		if(product.getFabric2() != null) {
			stmt.setLong(index++, product.getFabric2().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		
		if(product.getFabric3() != null) {
			stmt.setLong(index++, product.getFabric3().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		
		stmt.setInt(index++, product.getUhfTagged());
		stmt.setString(index++, (product.isSalesOnly() ? "Y" : "N"));

		// The product ID is bound last because it fills the where clause placed after all the set
		// columns.
		stmt.setLong(index++, obj.getID());
		
		int rows = stmt.executeUpdate();
		
		// No updated row means the product row does not exist; the link, descriptions and detail
		// rows below are then never touched.
		if(rows==0){
			throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
		}else{
			
			PreparedStatement stmtLink = null;
			
			try{
				// The link row is updated on the same connection as the product row, keyed by
				// product_id; the product group code is looked up in the statement itself so it
				// follows the group just stored.
				stmtLink = stmt.getConnection().prepareStatement(
						"update product_link set "+
							"code = ?, " +
							"     productgroupcode = (select code from productgroup where productgroup_id = ? ), "+
							"    SYSTEMUSER_ID = ?, "+
							"    TIMESTAMP = ?"+
							" where product_id = ? ");
				// Store product_link
				storeLink(stmtLink, product, sysUserID);
			} finally {
				if(stmtLink !=null){
					stmtLink.close();
				}
			}
			
			// Descriptions are written twice, once per helper, with the same lists, so the product
			// and its link carry matching text.
			pdDescriptionObject.storeDescriptions(product.getID(),sysUserID,product.getAllDescriptions(),product.getAllLongDescriptions());
			pdLinkDescriptionObject.storeDescriptions(product.getID(),sysUserID,product.getAllDescriptions(),product.getAllLongDescriptions());
			
			// type of merchandise 4: emblem product
			if(product.getTypeOfMerchandise() == 4){
				product.getEmblemProduct().setID(product.getID());
				createOrStoreEmblemProduct(Transaction.getConnection(),product.getEmblemProduct(),sysUserID,false);
			}
			
		   boolean hasMicross = false;
			// A null pointer while asking for modules is treated as the module being absent, so
			// the Micross detail is then skipped.
			try {
				hasMicross = AppServer.getInstance().hasModule("MICROSS");
			}catch(NullPointerException npe){
				hasMicross = false;
			}
			
		   if(hasMicross){
				product.getProductDetailMicross().setID(product.getID());
				// The last argument chooses between insert and update: false when the detail row
				// already exists, true when it has to be created.
				if(existsProductDetailMicross(Transaction.getConnection(), product.getID())){
					createOrStoreProductDetailMicross(Transaction.getConnection(),product.getProductDetailMicross(),sysUserID,false);
				} else {
					createOrStoreProductDetailMicross(Transaction.getConnection(),product.getProductDetailMicross(),sysUserID,true);
				}
		   }
		}
	} 
	/**
	* Prepares to store a Product by checking if it has been moved from a product group
	* and, if so, creating the product group per customer activities and updating the models per product.
	* If the Product tax group is set fills in the new Turnover Groups.
	* Also deletes the stock info when passive stock is no longer recorded and updates the
	* pre-wash setting of the product lists per customer when the allowed pre-wash changes.
	* 
	* @param obj the Product
	*/
	@Override
	protected void actionsBeforeStorePO(Product obj) throws ServerArchipelException{
		Product product = obj;
		// The product as it was before this store is cached in the session so repeated calls
		// compare against the same earlier state; it is loaded from the database only the first
		// time.
		Product oldProduct = (Product)getSessionVariable("oldProduct", null); 
				
		try{
			if (oldProduct == null) {
				oldProduct = new Product(product.getID());
				this.loadInfo(oldProduct);
				setSessionVariable("oldProduct", oldProduct);
			}
			// Group-change work runs only when the old product had a group and the new one
			// differs; a product that had no group gets none of it.
			if (oldProduct.getProductGroup() != null 
				&& ! oldProduct.getProductGroup().equals(product.getProductGroup()) )  {
				this.createPgpcAndCustomerActivities(product);
				this.updateModelsPerProduct(product);
			}
		}catch (UniqueConstrainedException e) {
			// ignore this exception
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		
		boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
		
		// Turnover groups are filled from the tax group only when the US tax definition is not in
		// use.
		if (!isTaxDefinitionUS && product.getTaxGroup() != null) {
			updateTurnoverGroups(product);
		}
		
		// Stock info is removed only on the change from recording passive stock to not recording
		// it, never on the reverse.
		if (oldProduct.isRecordPassiveStock() && !product.isRecordPassiveStock()) { 
			// passive stock is no longer recorded
			deleteStockInfo(product.getID());
		}
		
		// Each pre-wash transition maps to one update of the per-customer product lists;
		// transitions not listed here, such as 0 to 1 or 2 to 1, leave those lists unchanged.
		if (oldProduct.getAllowPreWash() == 0 && product.getAllowPreWash() == 2) {
			pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), false, 1);
		}
		if (oldProduct.getAllowPreWash() == 1 && product.getAllowPreWash() == 2) {
			pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), true, 1);
		}
		if (oldProduct.getAllowPreWash() == 1 && product.getAllowPreWash() == 0) {
			pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), true, 0);
		}
		if (oldProduct.getAllowPreWash() == 2 && product.getAllowPreWash() == 0) {
			pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), false, 0);
		}

	}

    /**
     * Runs after the product row itself is stored, so product.getID() is already the final key
     * that every child row below is written against.
     */
    @Override
    protected void actionsAfterStorePO(Product obj) throws ServerArchipelException {
        Product product = obj;

        genericStoreAll(product.getID(),
                product.getAllProductSizes());

        genericStoreAll(product.getID(),
                product.getAllProductFinishingMethods());

        genericStoreAll(product.getID(),
                product.getAllProductWashingProcesses());

        genericStoreAll(product.getID(),
                product.getAllProductCatalog());

        if (product.getAllPackContents() != null
                && product.getAllPackContents().size() > 0) {

            Iterator iter = product.getAllPackContents().iterator();
            while (iter.hasNext()) {

                PackContents pc
                        = (PackContents) iter.next();

                genericStore(pc);
            }
        }

        pdTaxGroup.updateORCreateRelatedTaxGroups(
                "update PRODUCTTAX "
                + " set TAXGROUP_ID = ?, "
                + "SYSTEMUSER_ID = ?, "
                + "TIMESTAMP = ? "
                + " where PRODUCT_ID = ? "
                + "and COUNTRY_ID = ?",
                "insert into PRODUCTTAX(PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
                product.getID(), product.getTaxGroups());

        storeAllModificationGroups(product.getID(),
                product.getAllModificationGroups());

        pdGDTransaction.createGDTransactionsForProductSizes(
                product);

        // A NullPointerException from the server lookup is treated as the module being absent, so
        // storing still works when no AppServer instance is available.
        boolean hasAmtSort = false;
        try {
            hasAmtSort = AppServer.getInstance().hasModule("AMTSORT");
        } catch (NullPointerException e) {
            hasAmtSort = false;
        }
        if (hasAmtSort) {
            pdSortAddressProduct.storeSortAddress(
                    product.getID(), product.getSortAddress());
        }

        // The snapshot taken by loadInfo. If this product was never loaded in the session, the
        // value is null and the getID() comparisons below throw.
        Product oldProduct
                = getSessionVariable("oldProduct", null);

        // Pack types 2 and 3 carry a ProductORPack. Pack type 0 drops all PackContentsAlternative
        // rows. Any other pack type leaves both untouched.
        if (product.getPackType() == 2
                || product.getPackType() == 3) {
            // Same product as loaded: whether the pack row exists is read from the snapshot
            // instead of from the database.
            if (oldProduct.getID() == product.getID()) {

                if (oldProduct.getProductORPack() == null) {
                    genericCreate(product.getProductORPack());
                } else {
                    genericStore(product.getProductORPack());
                }
            } else {

                // Different product (for example a copy saved under a new ID): the pack row's
                // existence is probed by loading it. Any failure, including a negative ID or no
                // row found, falls through to create.
                boolean loadOK = false;

                try {
                    if (product.getProductORPack() != null
                            && product.getProductORPack().getID()
                            >= 0) {
                        ProductORPack pp
                                = new ProductORPack(
                                        product.getProductORPack().getID());

                        genericLoadInfo(pp);
                        loadOK = true;
                    }
                } catch (Exception e) {
                }

                if (loadOK) {
                    genericStore(product.getProductORPack());
                } else {
                    genericCreate(product.getProductORPack());
                }
            }
        } else {

            if (product.getPackType() == 0) {

                genericRemoveAll(product.getID(),
                        PackContentsAlternative.class);
            }
        }

        // Product info sections are only synced when the stored product is the one that was
        // loaded. Each section is created when the snapshot lacks it, updated when both have it,
        // and removed when only the snapshot has it. The number passed to
        // storeBlob/removeProductInfo selects the section: 0 info, 1 technical sketches, 2
        // certificates, 3 data sheet intern, 4 data sheet extern, 5 internal measurement table, 6
        // miscellaneous. Keep these pairs unchanged so saved blobs map back to the same section.
        if (oldProduct.getID() == product.getID()) {

            if (product.getProductInfo() != null) {
                // Errors in one section are handed to the exception handler so the remaining
                // sections are still processed.
                try {
                    // The info object takes the product's ID so a new product's info row links to
                    // the key assigned on store.
                    product.getProductInfo().setID(product.getID());
                    createOrStoreProductInfo(
                            Transaction.getConnection(),
                            product.getProductInfo(),
                            getSysUserID(),
                            oldProduct.getProductInfo() == null);

                    blobHelper.storeBlob(
                            product.getID(),
                            product.getProductInfo().getInfo(),
                            0);

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else if (oldProduct.getProductInfo() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(),
                            0);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

            if (product.getProdInfoCertificates() != null) {
                try {
                    product.getProdInfoCertificates().setID(product.getID());
                    createOrStoreProductInfo(
                            Transaction.getConnection(),
                            product.getProdInfoCertificates(),
                            getSysUserID(),
                            oldProduct.getProdInfoCertificates() == null);

                    blobHelper.storeBlob(
                            product.getID(),
                            product.getProdInfoCertificates().getInfo(),
                            2);

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else if (oldProduct.getProdInfoCertificates() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(),
                            2);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

            if (product.getProdInfoInternalMeasurementTable() != null) {
                try {
                    product.getProdInfoInternalMeasurementTable().setID(product.getID());
                    createOrStoreProductInfo(
                            Transaction.getConnection(),
                            product.getProdInfoInternalMeasurementTable(),
                            getSysUserID(),
                            oldProduct.getProdInfoInternalMeasurementTable() == null);

                    blobHelper.storeBlob(
                            product.getID(),
                            product.getProdInfoInternalMeasurementTable().getInfo(),
                            5);

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else if (oldProduct.getProdInfoInternalMeasurementTable() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(),
                            5);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

            if (product.getProdInfoMiscellaneous() != null) {
                try {
                    product.getProdInfoMiscellaneous().setID(product.getID());
                    createOrStoreProductInfo(
                            Transaction.getConnection(),
                            product.getProdInfoMiscellaneous(),
                            getSysUserID(),
                            oldProduct.getProdInfoMiscellaneous() == null);

                    blobHelper.storeBlob(
                            product.getID(),
                            product.getProdInfoMiscellaneous().getInfo(),
                            6);

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else if (oldProduct.getProdInfoMiscellaneous() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(),
                            6);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

            if (product.getProdInfoProductDataSheetExtern() != null) {
                try {
                    product.getProdInfoProductDataSheetExtern().setID(product.getID());
                    createOrStoreProductInfo(
                            Transaction.getConnection(),
                            product.getProdInfoProductDataSheetExtern(),
                            getSysUserID(),
                            oldProduct.getProdInfoProductDataSheetExtern() == null);

                    blobHelper.storeBlob(
                            product.getID(),
                            product.getProdInfoProductDataSheetExtern().getInfo(),
                            4);

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else if (oldProduct.getProdInfoProductDataSheetExtern() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(),
                            4);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

            if (product.getProdInfoProductDataSheetIntern() != null) {
                try {
                    product.getProdInfoProductDataSheetIntern().setID(product.getID());
                    createOrStoreProductInfo(
                            Transaction.getConnection(),
                            product.getProdInfoProductDataSheetIntern(),
                            getSysUserID(),
                            oldProduct.getProdInfoProductDataSheetIntern() == null);

                    blobHelper.storeBlob(
                            product.getID(),
                            product.getProdInfoProductDataSheetIntern().getInfo(),
                            3);

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else if (oldProduct.getProdInfoProductDataSheetIntern() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(),
                            3);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

            if (product.getProdInfoTechnicalSketches() != null) {
                try {
                    product.getProdInfoTechnicalSketches().setID(product.getID());
                    createOrStoreProductInfo(
                            Transaction.getConnection(),
                            product.getProdInfoTechnicalSketches(),
                            getSysUserID(),
                            oldProduct.getProdInfoTechnicalSketches() == null);

                    blobHelper.storeBlob(
                            product.getID(),
                            product.getProdInfoTechnicalSketches().getInfo(),
                            1);

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else if (oldProduct.getProdInfoTechnicalSketches() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(),
                            1);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }

        // Flex fields are rewritten as a whole: all rows for this product and dialog are deleted
        // first, then every current field is re-inserted. That is why each one is flagged 'I'
        // regardless of its previous state.
        if (hasFlexFields()) {

            // The dialog ID is looked up by its code "Product" in the DIALOGS table.
            long dialogID
                    = HelperService.getIDByCode(
                            "DIALOGS", "CODE", "DIALOG_ID", "Product");

            pdDialogFlexFields.removeAllDialogFlexFields(
                    obj.getID(), dialogID);

            if (obj.getAllDialogFlexFields() != null
                    && obj.getAllDialogFlexFields().size() > 0) {

                Iterator<DialogFlexFields> it
                        = obj.getAllDialogFlexFields().iterator();
                while (it.hasNext()) {

                    DialogFlexFields dff
                            = it.next();

                    dff.setDialog(new Dialogs(dialogID));
                    dff.setEntityID(obj.getID());
                    dff.setDbFlag('I');
                }

                genericStoreAll(obj.getID(),
                        obj.getAllDialogFlexFields());
            }
        }

        // An image ID of -1 means no image is attached. A null image object would throw here.
        if (obj.getMyUniformAssistantImage().getID() != -1) {
            genericStore(obj.getMyUniformAssistantImage());
        }
    }

    /**
     * Updates the product_link row's code and group code using the current transaction's
     * connection and user.
     */
    public void storeLink(Product product) throws ServerArchipelException {
        storeLink(Transaction.getConnection(), product, getSysUserID());
    }

    /**
     * Failures are passed to ExceptionHandlerServer instead of being thrown. The statement is
     * closed in finally even though the inner overload already closed it.
     */
    public void storeLink(Connection con, Product product, long sysUserID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // productgroupcode is resolved from the product's group ID inside the statement, so
            // the group must exist or the column becomes null.
            stmt = con.prepareStatement(
                    "update product_link set code = ?, "
                    + "     productgroupcode = (select code from productgroup where productgroup_id = ? ), "
                    + "    SYSTEMUSER_ID = ?, "
                    + "    TIMESTAMP = ? where product_id = ? ");

            storeLink(stmt, product, sysUserID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Binds and runs the update, then closes the statement, so a statement passed in cannot be
     * reused afterwards.
     */
    public void storeLink(PreparedStatement stmt, Product product, long sysUserID) throws SQLException {

        stmt.setString(1, product.getCode());
        stmt.setLong(2, product.getProductGroup().getID());
        stmt.setLong(3, sysUserID);
        // The timestamp is taken from the application server clock, not the database.
        stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(5, product.getID());

        stmt.executeUpdate();

        stmt.close();
    }

    /**
     * Loads one product by ID into obj and stores a copy as "oldProduct". actionsAfterStorePO
     * later diffs against that copy. When no row exists, it throws an SQLException carrying
     * NO_DATA_FOUND.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, Product obj) throws Exception {

        Product product = obj;

        ResultSet rs = null;
        try {
            stmt.setLong(1, product.getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                // Column reading starts at index 2.
                readDataIntoObject(rs, product, 2);

                loadAdditional(product);

                // The copy is taken after loadAdditional so the snapshot also includes
                // descriptions and product info sections.
                setSessionVariable("oldProduct",
                        product.makeCopy());
            } else {
                throw new SQLException("",
                        "",
                        ExceptionHandlerServer.NO_DATA_FOUND);
            }

        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Fills the parts of a product that are not in the main row: descriptions, emblem data for
     * merchandise type 4, Micross detail when that module is present, and product info.
     */
    private void loadAdditional(Product product) throws Exception {
        // The returned list holds short descriptions at index 0 and long descriptions at index 1.
        ArrayList descriptionsAndLongDescriptions
                = (ArrayList) pdDescriptionObject.loadCodesAndDescriptions(product.getID());

        product.setAllDescriptions((ArrayList) descriptionsAndLongDescriptions.get(0));
        product.setAllLongDescriptions((ArrayList) descriptionsAndLongDescriptions.get(1));

        if (product.getTypeOfMerchandise() == 4) {
            product.setEmblemProduct(new EmblemProduct(product.getID()));
            loadEmblemProduct(Transaction.getConnection(), product.getEmblemProduct());
        }

        boolean hasMicross = false;
        try {
            hasMicross = AppServer.getInstance().hasModule("MICROSS");
        } catch (NullPointerException npe) {
            hasMicross = false;
        }

        if (hasMicross) {
            // When the module is present, a Micross detail object is always attached, but it is
            // only filled when a matching row exists.
            product.setProductDetailMicross(new ProductDetailMicross(product.getID()));
            if (existsProductDetailMicross(Transaction.getConnection(), product.getID())) {
                loadProductDetailMicross(Transaction.getConnection(), product.getProductDetailMicross());
            }
        }

        loadProductInfo(Transaction.getConnection(), product);
    }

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
		long finishingCodeID = rs.getLong(i++);
		if (rs.wasNull())
			po.setFinishingCode(null);
		else
			po.setFinishingCode(new FinishingCode(finishingCodeID));
		po.setFulFillmentGroup(rs.getInt(i++));
		po.setStoreActiveStockLocation(rs.getString(i++).equals("Y"));
		long misProductID = rs.getLong(i++);
		if(rs.wasNull()) {
			po.setMISProduct(null);
		} else {
			po.setMISProduct(new MISProduct(misProductID));
		}
		long intrastatID = rs.getLong(i++);
		if (rs.wasNull()) {
			po.setIntrastat(null);
		} else {
			po.setIntrastat(new Intrastat(intrastatID));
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

    @Override
    public ArrayList<ProductModificationGroup> loadAllModificationGroups(long productID, boolean loadDetails) throws ServerArchipelException {
        // The connection belongs to the current transaction, so only the statement and result set
        // are closed here.
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;

        try {
            // Ordering by SEQUENCENUMBER makes the list order match the stored sequence.
            stmtLoadAll = con.prepareStatement("select PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP  from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ? order by SEQUENCENUMBER");
            stmtLoadAll.setLong(1, productID);
            rs = stmtLoadAll.executeQuery();
            ArrayList<ProductModificationGroup> productModifGroups = new ArrayList<ProductModificationGroup>();
            while (rs.next()) {
                // The link row's sequence number is read before the group is loaded, and it is set
                // on the group after loading, so the returned group carries the value from this
                // product's link row.
                short realSequence = rs.getShort(3);
                final ProductModificationGroup pmg = new ProductModificationGroup(rs.getLong(2));
                // A load failure for one group goes to the handler and the loop goes on, so that
                // group is still added to the list.
                try {
                    //delegate work based on fully loaded or only loaded info
                    if (loadDetails) {
                        genericLoad(pmg, ModificationGroup.class);
                    } else {
                        genericLoadInfo(pmg, ModificationGroup.class);
                    }
                } catch (ServerArchipelException sae) {
                    ExceptionHandlerServer.handle(sae);
                }
                pmg.setSequenceNumber(realSequence);
                pmg.setSystemUserID(rs.getLong(4));
                pmg.setTimestamp(rs.getTimestamp(5));
                productModifGroups.add(pmg);
            }
            return productModifGroups;
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            // Null is returned only when the handler itself returns.
            return null;
        } finally {
            try {
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
                DbUtils.close(rs);
            } catch (SQLException sqle) {
                ExceptionHandlerServer.handleWithLogOnly(sqle,"");
            }
        }
    }

    @Override
    public void storeAllModificationGroups(long productID, ArrayList allModificationGroups) throws ServerArchipelException {
        // A null or empty list returns before the delete, so the product's existing links are kept
        // rather than cleared.
        if (allModificationGroups == null || allModificationGroups.size() < 1) {
            return;
        }

        // One timestamp and one user ID are used for every row written in this call.
        final Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        Connection con = Transaction.getConnection();
        final long sysUserID = getSysUserID();
        //save modif groups
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtRemove = null;
        try {
            stmtCreate = con.prepareStatement("insert into PRODUCTMODIFICATIONGROUP (PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?, ?)");
            stmtRemove = con.prepareStatement("delete from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ?");
            //first remove any children and then add them again
            stmtRemove.setLong(1, productID);
            // All of the product's link rows are deleted before the inserts, so the list must hold
            // every group to keep, not only changed ones.
            stmtRemove.executeUpdate();
            Iterator it = allModificationGroups.iterator();
            while (it.hasNext()) {
                ProductModificationGroup pmg = (ProductModificationGroup) it.next();
                // Null entries are skipped, so they do not count as stored rows.
                if (pmg != null) {
                    stmtCreate.setLong(1, productID);
                    stmtCreate.setLong(2, pmg.getID());
                    stmtCreate.setShort(3, pmg.getSequenceNumber());
                    stmtCreate.setLong(4, sysUserID);
                    stmtCreate.setTimestamp(5, sysDate);
                    // The sequence number is stored as given, with no renumbering or duplicate
                    // check here.
                    stmtCreate.executeUpdate();
                }
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            try {
                if (stmtCreate != null) {
                    stmtCreate.close();
                }
                if (stmtRemove != null) {
                    stmtRemove.close();
                }
            } catch (Exception re) {
                ExceptionHandlerServer.handleWithLogOnly(re,"");
            }
        }
    }

	/*
	 * Searches the products matching the selection criteria and the filters read from it.
	 * When a searched product code gives no result, a WarningException lists the reasons
	 * why the existing product was excluded.
	 */
	@Override
	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, long processedBUID, long customerID, long invoicedBUID, long productGroupID, int productType, int orderByCondition, ArrayList allowedTypesOfMerchandize,
			ArrayList allowedSoilMethods, boolean alsoNotExisting) throws ServerArchipelException {
		// The progress proxy exists only when a callback is given. Every later progress call is
		// guarded by this null check.
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null)
			proxyPL = new ProxyCallbackProgressListener(pl);
		Connection con = Transaction.getConnection();
		StringBuilder result;
		PreparedStatement stmt = null, stmt1 = null, stmt2 = null;
		ResultSet rs = null, rs1 = null, rs2 = null;
		ArrayList al = null;
		// This instance is replaced for every row read and is not itself added to the result.
		Product product = new Product();
		boolean oneRecordFound = false;
		Date today = new Date(System.currentTimeMillis());
		// The language id is embedded as text in every description sub-select, so all descriptions
		// come back in the session's current language.
		long languageID = getSession().getCurrentLanguage().getID();

		if (proxyPL != null) {
			proxyPL.setNoOfUnitsBar(100);
			proxyPL.startProcess();
			proxyPL.setMessage("");
		}

		// Each filter starts at a sentinel value (-1, false or null) that means "not requested".
		// The blocks below keep the sentinel when the selection criteria carry no value for that
		// key.
		long filterForProductSupplierID = -1;
		boolean searchForActiveOnStockProduct = false;
		Date filterForCustomerDateActive = null;
		Date filterForCustomerDateInactive = null;
		boolean searchForRecordPassiveStock = false;
		int filterForPackType = -1;
		boolean filterForORSCleanRoom = false;
		int filterForSterileOnORPacks = -1;
		boolean filterForMultiPlantSettings = false;
		boolean searchWithoutProductGroups = false;
		long filterForPLPCustomerID = -1;
		long filterForPriceListPerCustomer_CustomerID = -1;
		boolean filterForUniqueBundle = false;
		String productGroups = null;
		long excludeConversionOfCustomerID =-1;
		long filterForProductPrefferedSupplierID = -1;
		long SDISupplierID = -1;
		long stockroomID = -1;
		boolean filterInternalProcessingCurrentBU = false;
		long filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = -1;
		long filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = -1;
		long filterForInternalBusinessUnitId = -1;
		long filterForProcessingBusinessUnitId = -1;
		boolean filterForProdSizeAggSupplProdSize = false;
		long filterForBusinessUnitSpecialScan = -1;
		boolean excludeBusinessUnitSpecialScans = false;
		long filterForSupplierForAggSupplierProduct = -1;
		long filterForSupplierProductForAggSupplierProduct = -1;
		long filterForContractProduct = -1L;
		long filterForSalesOnly = -1L;
		long filterForActiveContractsProductsForCustomerID = -1L;
		long filterForActiveBrandedContractsProductsForCustomerID = -1L;
		
		try {
			Object filter = null;

			// calculateFilterValue returns null when the key is absent. The casts then assume the
			// stored type, Long for ids, so a value of another type fails with ClassCastException
			// and ends in the generic handler.
			filter = calculateFilterValue(sc, "filterForProductSupplierID");
			filterForProductSupplierID = filter != null ? ((Long) filter)
					.longValue() : filterForProductSupplierID;

			filter = calculateFilterValue(sc, "searchForActiveOnStockProduct");
			// String filters are on only for exactly "Y". Any other value, including "y", counts
			// as off.
			searchForActiveOnStockProduct = filter != null ? "Y".equals(filter)
					: searchForActiveOnStockProduct;

			filter = calculateFilterValue(sc, "dateactive");
			filterForCustomerDateActive = filter != null ? (Date) filter
					: filterForCustomerDateActive;

			filter = calculateFilterValue(sc, "dateinactive");
			filterForCustomerDateInactive = filter != null ? (Date) filter
					: filterForCustomerDateInactive;

			filter = calculateFilterValue(sc, "filterForPLPCustomerID");
			filterForPLPCustomerID = filter != null ? ((Long) filter)
					.longValue() : filterForPLPCustomerID;

			filter = calculateFilterValue(sc, "uniquebundle");
			filterForUniqueBundle = filter != null ? "Y".equals(filter)
					: filterForUniqueBundle;

			filter = calculateFilterValue(sc, "filterForPriceListPerCustomer");
			filterForPriceListPerCustomer_CustomerID = filter != null ? ((Long) filter)
					.longValue()
					: filterForPriceListPerCustomer_CustomerID;

			filter = calculateFilterValue(sc, "searchForRecordPassiveStock");
			searchForRecordPassiveStock = filter != null ? "Y".equals(filter)
					: searchForRecordPassiveStock;
			
			filter = calculateFilterValue(sc, "filterForPackType");
			filterForPackType = filter != null ? ((Integer) filter)
					.intValue() : filterForPackType;
					
			filter = calculateFilterValue(sc, "filterForORSCleanRoom");
			filterForORSCleanRoom = filter != null ? ((Boolean) filter)
					.booleanValue() : filterForORSCleanRoom;

			filter = calculateFilterValue(sc, "filterForSterileOnORPacks");
			filterForSterileOnORPacks = filter != null ? ((Integer) filter)
					.intValue() : filterForSterileOnORPacks;

			filter = calculateFilterValue(sc, "filterForMultiPlantSettings");
			filterForMultiPlantSettings = filter != null ? "Y".equals(filter)
					: filterForMultiPlantSettings;

			filter = calculateFilterValue(sc, "excludeConversionOfCustomerID");
			excludeConversionOfCustomerID = filter != null ? ((Long) filter)
					.longValue() : excludeConversionOfCustomerID;
					
			filter = calculateFilterValue(sc, "filterForProductGroupMultiple");
			productGroups = filter != null ? (String) filter : productGroups;

			filter = calculateFilterValue(sc, "filterForProductPrefferedSupplierID");
			filterForProductPrefferedSupplierID = filter != null ? ((Long) filter)
					.longValue() : filterForProductPrefferedSupplierID;
			
			// This filter is used only when the list has exactly two entries, supplier id first
			// and stockroom id second. Any other size leaves both ids at -1 and the stock
			// definition filter off.
			filter = calculateFilterValue(sc, "filterForStockDefinitionPerItemSupplierID");
	        ArrayList filterForStockDefinitionPerItemSupplierID = filter != null ? (ArrayList)filter : null;
	        if ((filterForStockDefinitionPerItemSupplierID!=null) && (filterForStockDefinitionPerItemSupplierID.size() == 2)) {
	        	SDISupplierID = (Long)filterForStockDefinitionPerItemSupplierID.get(0);
	        	stockroomID = (Long)filterForStockDefinitionPerItemSupplierID.get(1);
	        }
			
			filter = calculateFilterValue(sc, "searchWithoutProductGroups");
			searchWithoutProductGroups = filter != null ? "Y".equals(filter)
					: searchWithoutProductGroups;
					
			filter = calculateFilterValue(sc,"filterInternalProcessingCurrentBU");
			filterInternalProcessingCurrentBU = filter != null ? "Y".equals(filter)
					: filterInternalProcessingCurrentBU;

			filter = calculateFilterValue(sc,
					"BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv_or_Intern");
			filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = filter != null ? ((Long) filter)
					.longValue()
					: filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId;

			filter = calculateFilterValue(sc,
					"BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv");
			filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = filter != null ? ((Long) filter)
					.longValue()
					: filterForDefaultOrProcessingOrInvoiceingBusinessUnitId;

			filter = calculateFilterValue(sc, "filterForInternalBusinessUnitId");
			filterForInternalBusinessUnitId = filter != null ? ((Long) filter)
					.longValue() : filterForInternalBusinessUnitId;

			filter = calculateFilterValue(sc,
					"filterForProcessingBusinessUnitId");
			filterForProcessingBusinessUnitId = filter != null ? ((Long) filter)
					.longValue() : filterForProcessingBusinessUnitId;
					
			filter = calculateFilterValue(sc, "filterForProdSizeAggSupplProdSize");
			filterForProdSizeAggSupplProdSize = filter != null ? ((Boolean) filter)
					.booleanValue() : filterForProdSizeAggSupplProdSize;
					
			filter = calculateFilterValue(sc, "filterForSupplierForAggSupplierProduct");
			filterForSupplierForAggSupplierProduct = filter != null ? ((Long) filter)
					.longValue() : filterForSupplierForAggSupplierProduct;

			filter = calculateFilterValue(sc, "filterForSupplierProductForAggSupplierProduct");
			filterForSupplierProductForAggSupplierProduct = filter != null ? ((Long) filter)
					.longValue() : filterForSupplierProductForAggSupplierProduct;
					
			filter = calculateFilterValue(sc, "filterForBusinessUnitSpecialScan");
			filterForBusinessUnitSpecialScan = filter != null ? ((Long) filter)
					.longValue() : filterForBusinessUnitSpecialScan;
			
			filter = calculateFilterValue(sc, "excludeBusinessUnitSpecialScans");
			excludeBusinessUnitSpecialScans = filter != null ? ((Boolean) filter)
					.booleanValue() : excludeBusinessUnitSpecialScans;
			
			filter = calculateFilterValue(sc, "filterForContractProduct");
			filterForContractProduct = filter != null ? ((Long) filter)
					.longValue() : filterForContractProduct;
					
			filter = calculateFilterValue(sc, "filterForSalesOnly");
			filterForSalesOnly = filter != null ? ((Long) filter)
					.longValue() : filterForSalesOnly;

			filter = calculateFilterValue(sc, "filterForActiveContractsProductsForCustomerID");
			filterForActiveContractsProductsForCustomerID = filter != null ? ((Long) filter)
					.longValue() : filterForActiveContractsProductsForCustomerID;

			filter = calculateFilterValue(sc, "filterForActiveBrandedContractProductsForCustomerID");
			filterForActiveBrandedContractsProductsForCustomerID = filter != null ? ((Long) filter)
					.longValue() : filterForActiveBrandedContractsProductsForCustomerID;

			// Both status ids are resolved before the SQL is built. They are bound by id in the
			// active-contract filters further down.
			long statusIDContractApproved = AppServer.getInstance().getStatusID("CO", "20", getSession().getLocale());
			long statusIDContractExtended = AppServer.getInstance().getStatusID("CO", "30", getSession().getLocale());
			
			// The column order here is the read order used by setProductFields. It must also line
			// up one-to-one with the PRODUCT_LINK branch of the UNION ALL. Adding or moving a
			// column means changing both places.
			String sqlColumns = " select distinct "

					+ "PRODUCT.PRODUCT_ID, PRODUCT.PACKTYPE, PRODUCT.CODE,  PRODUCT.TYPEOFMERCHANDISE, "
					+ getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR",
							String.valueOf(languageID))
					+ ", "
					+ getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC",
							String.valueOf(languageID))
					+ ", "
					+ " PRODUCT.MODEL, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
							"PRODUCT", String.valueOf(languageID))
					+ ", "
					+ PersistenceDelegate.getCFsLongDescriptionSubSelect(
							"PRODUCT.PRODUCT_ID", "PRODUCT", String
									.valueOf(languageID))
					+ ", "
					+ " PRODUCT.SIZETYPE_ID, "
					+ "(SELECT SIZETYPE.CODE FROM SIZETYPE WHERE SIZETYPE.SIZETYPE_ID = PRODUCT.SIZETYPE_ID), "
					+ getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID",
							"SIZETYPE", String.valueOf(languageID))
					+ ", "
					+ " PRODUCT.SOILCOUNTMETHOD, PRODUCT.WASHINGPROCESS_ID, PRODUCT.PUTUPTYPE, "
					+ " PRODUCT.RECORDPASSIVESTOCK, PRODUCT.ACTIVE, PRODUCT.STOREACTIVESTOCKLOCATION, PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, PRODUCT.SQUAREMETERS "
					+ ", UPPER(PRODUCT.CODE) codex ";

			// The sort key column depends on orderByCondition: 2 adds longdescr, 0 adds DESCR,
			// anything else adds an empty DESCR. The alias must exist because the ORDER BY below
			// refers to it, and the column count stays the same in all three cases.
			if (orderByCondition == 2)
				sqlColumns += ", UPPER("+PersistenceDelegate
						.getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID",
								"PRODUCT", String.valueOf(languageID))
						+" ) longdescr ";
			else if (orderByCondition == 0)
				sqlColumns += ", UPPER(" + getCFsDescriptionSubSelect(
						"PRODUCT.PRODUCT_ID", "PRODUCT",
						String.valueOf(languageID))+") DESCR ";
			else 
				sqlColumns += ", '' as DESCR ";

			sqlColumns += ", PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC, PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID " +
						 ", PRODUCT.PERCENTAGEFIRSTDELIVERY, PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID, PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID, PRODUCT.ACTIVE, POP.STERILE, PRODUCT.LOTNUMBERREQUIRED " +
						 ", PRODUCT.UNIQUEPOOLITEM, PRODUCT.ORPACKCONTENTSALLOWED, PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER, PRODUCT.MRPCODE_ID " +
						 ", PG.PRODUCTGROUP_ID, PG.CODE, PG.FIXEDSTOCKROOM,  UPPER("+PersistenceDelegate
				.getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID","PRODUCTGROUP", String.valueOf(languageID))+" ) pgdesc, " +

						 " A.ACTIVITY_ID, A.CODE, " +
						 " UPPER("+PersistenceDelegate
				.getCFsDescriptionSubSelect("A.ACTIVITY_ID","ACTIVITY", String.valueOf(languageID))+" ) actdesc, " +

						 " PRODUCT.DEFAULTSTOCKROOM_ID, S.CODE, S.NAME, " +
						 " PRODUCT.CHARGELOSSFORPOOL, PRODUCT.ALLOWPREWASH, PRODUCT.SALESONLY ";
			// This column holds the first matching processing, internal and invoicing business
			// unit ids joined with '*'. Priority 1 is a match on the processing unit, then the
			// internal unit, then the invoicing unit. Its six placeholders sit in the select list,
			// so they are bound first, before any WHERE parameter.
			if( filterInternalProcessingCurrentBU || (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1) )
				sqlColumns += ", (SELECT BUID.PROCESSBUSINESSUNIT_ID || '*' || BUID.INTERNALPROCESSINGBU_ID || '*' || BUID.INVOICEBUSINESSUNIT_ID" +
							  " FROM (SELECT 1 PRIORITY, CA.PROCESSBUSINESSUNIT_ID, CA.INTERNALPROCESSINGBU_ID, CA.INVOICEBUSINESSUNIT_ID, PG.PRODUCTGROUP_ID" +
									"   FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG" +
									" WHERE CA.ACTIVITY_ID = PG.ACTIVITY_ID" +
									"    AND CA.CUSTOMER_ID = ?" +
									"    AND CA.PROCESSBUSINESSUNIT_ID = ?" +
									"    UNION" +
									" SELECT 2 PRIORITY, CA.PROCESSBUSINESSUNIT_ID, CA.INTERNALPROCESSINGBU_ID, CA.INVOICEBUSINESSUNIT_ID, PG.PRODUCTGROUP_ID" +
									"   FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG" +
									"   WHERE CA.ACTIVITY_ID = PG.ACTIVITY_ID" +
									"       AND CA.CUSTOMER_ID = ?" +
									"       AND CA.INTERNALPROCESSINGBU_ID = ?" +
									"   UNION" +
									" SELECT 3 PRIORITY, CA.PROCESSBUSINESSUNIT_ID, CA.INTERNALPROCESSINGBU_ID, CA.INVOICEBUSINESSUNIT_ID, PG.PRODUCTGROUP_ID" +
									"   FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG" +
									"   WHERE CA.ACTIVITY_ID = PG.ACTIVITY_ID" +
									"       AND CA.CUSTOMER_ID = ?" +
									"       AND CA.INVOICEBUSINESSUNIT_ID = ?" +
									"    ORDER BY PRIORITY) BUID" +
									"   WHERE BUID.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID AND ROWNUM = 1 ) ";
				
			// Outer joins keep products that have no OR-pack row, group, activity or default
			// stockroom. Those columns then read as null.
			String sqlTables =
						 " from PRODUCT " +
						 "left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
						 " left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +

						 " left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID " +
						 " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID";
			
			// STOCKDEFINITIONPERITEM is added as a plain cross join. The matching join condition
			// is added to the WHERE clause only under the same supplier and stockroom condition
			// further down.
			if (SDISupplierID > 0 && stockroomID > 0)
							sqlTables += ", STOCKDEFINITIONPERITEM";
			
			String whereClause = getSQLWhere(sc);
			// "0=0" lets every later condition be appended with a leading "and", whether or not
			// any criteria exist.
			String sqlWhere = " WHERE 0=0 ";
			if (whereClause != null)
				sqlWhere += " and " + whereClause;
				
			// Pack type filter codes map to PACKTYPE values: 1 keeps only 0, 2 keeps 0 or 2, 3
			// keeps only 2, and 5 excludes 2. Any other code adds no condition.
			if(filterForPackType == 1)
				sqlWhere +=" and PRODUCT.PACKTYPE = 0 ";
			else if(filterForPackType == 2)
				sqlWhere +=" and (PRODUCT.PACKTYPE = 0 or PRODUCT.PACKTYPE = 2) ";
			else if(filterForPackType == 3)
				sqlWhere +=" and PRODUCT.PACKTYPE = 2 ";
			else if(filterForPackType == 5)
				sqlWhere +=" and PRODUCT.PACKTYPE <> 2 ";
			
			if(filterForORSCleanRoom)
				sqlWhere +=" and PRODUCT.PACKTYPE = 3 ";	
			
			// Code 1 keeps ORPACKCONTENTSALLOWED 2 or 3, and code 2 keeps 1 or 3. Value 3 passes
			// both filters.
			if(filterForSterileOnORPacks == 1)
				sqlWhere +=" and (PRODUCT.ORPACKCONTENTSALLOWED = 2 or PRODUCT.ORPACKCONTENTSALLOWED = 3) ";
			else if(filterForSterileOnORPacks == 2)
				sqlWhere +=" and (PRODUCT.ORPACKCONTENTSALLOWED = 1 or PRODUCT.ORPACKCONTENTSALLOWED = 3) ";
				
			// productType 80 restricts to MODEL 'N', and 77 to MODEL 'Y'. Other values, including
			// 66, add no model condition.
			if (productType == 80)
				sqlWhere += " and PRODUCT.MODEL = 'N' ";
			else if (productType == 77)
				sqlWhere += " and PRODUCT.MODEL = 'Y' ";

			if (productGroupID != -1)
				sqlWhere += " and PRODUCT.PRODUCTGROUP_ID = ? ";

			// A list of five or more types adds no condition. A list of four is written as one
			// "<>" against the single missing type. A list of one is written as "=". Other sizes
			// become an IN list.
			if (allowedTypesOfMerchandize != null
					&& allowedTypesOfMerchandize.size() < 5)
				if (allowedTypesOfMerchandize.size() == 1)
					sqlWhere += " and PRODUCT.TYPEOFMERCHANDISE = ? ";
				else if (allowedTypesOfMerchandize.size() == 4){
					sqlWhere += " and PRODUCT.TYPEOFMERCHANDISE <> ? ";
				}	
				else {
				// The loop writes size-1 copies of "?, " and the closing "?) " adds the last one.
				// For example, three types give "IN (?, ?, ?) ".
				sqlWhere += " and PRODUCT.TYPEOFMERCHANDISE IN ("; 
					result = new StringBuilder(sqlWhere);
					for (int i = 0; i < allowedTypesOfMerchandize.size() - 1; i++) {
						ABSUtil.concatenateStringsToStringBuilder(result, new String[]{"?, "});
					}
					sqlWhere = result.toString();
					sqlWhere += "?) ";
				}
			// Same placeholder pattern as above. Two soil methods give "IN(?, ?) ".
			if (allowedSoilMethods != null && allowedSoilMethods.size() > 0) {
				sqlWhere += " and PRODUCT.SOILCOUNTMETHOD IN(";
				result = new StringBuilder(sqlWhere);
				for (int i = 0; i < allowedSoilMethods.size() - 1; i++) {
					ABSUtil.concatenateStringsToStringBuilder(result, new String[]{"?, "});
				}
				sqlWhere = result.toString();
				sqlWhere += "?) ";
			}
				// This opens a parenthesis that is closed only by the customer-type OR clause
				// added further down under the same condition. The two parts must stay paired or
				// the SQL is unbalanced.
				if (processedBUID != -1 && !filterInternalProcessingCurrentBU)
					sqlWhere += " and (exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg "
							+ " where BUSINESSUNIT_ID = ? and "
							+ " BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
							+ " pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";

				// Two EXISTS alternatives: the product's group belongs to an activity that the
				// customer processes either in the given processing unit or in the given internal
				// unit.
				if( (processedBUID != -1 && filterInternalProcessingCurrentBU) || (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1) )
					sqlWhere += " and ( exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP pg "
								+ " where CUSTOMERACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
								+ "\tpg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and "
								+ "\tPROCESSBUSINESSUNIT_ID  = ? and "
								+ "\tCUSTOMERACTIVITIES.CUSTOMER_ID = ? ) or "
								+ "  exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP pg"
								+ " where CUSTOMERACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
								+ " pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and "
								+ " INTERNALPROCESSINGBU_ID = ? and "
								+ " CUSTOMERACTIVITIES.CUSTOMER_ID = ? ) "
								+ " ) ";
				// The customer's activity may list the unit as processing, invoicing or internal
				// unit. All three placeholders take the same unit id.
				if(filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0 )
					sqlWhere += " AND (EXISTS (SELECT 1 \n" +
								"                  FROM CUSTOMERACTIVITIES, PRODUCTGROUP PG \n" +
								"                 WHERE CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID \n" +
								"                   AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n" +
								"                   AND (PROCESSBUSINESSUNIT_ID = ? OR INVOICEBUSINESSUNIT_ID = ? OR INTERNALPROCESSINGBU_ID = ?) \n" +
								"                   AND CUSTOMERACTIVITIES.CUSTOMER_ID = ?) ) \n";
				if(filterForDefaultOrProcessingOrInvoiceingBusinessUnitId > 0 )
					sqlWhere += " AND (EXISTS (SELECT 1 \n" +
								"                  FROM CUSTOMERACTIVITIES, PRODUCTGROUP PG \n" +
								"                 WHERE CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID \n" +
								"                   AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n" +
								"                   AND (PROCESSBUSINESSUNIT_ID = ? OR INVOICEBUSINESSUNIT_ID = ?) \n" +
								"                   AND CUSTOMERACTIVITIES.CUSTOMER_ID = ?) ) \n";
				// This closes the parenthesis opened by the processed-unit EXISTS. It also lets
				// the product through when the customer's customertype is greater than zero.
				if( processedBUID != -1 && !filterInternalProcessingCurrentBU )
						sqlWhere += 	"OR EXISTS (SELECT 1\n" +
										"                     FROM customer c\n" +
										"                    WHERE c.customer_id = ?\n" +
										"                      AND c.customertype > 0))";
				// The per-customer active product group check applies only when no invoicing unit
				// is given. With an invoicing unit, the customer-activities check below is used
				// instead.
				if (!searchWithoutProductGroups && customerID != -1 && invoicedBUID == -1)
					sqlWhere += " and exists (select 1 from PRODUCTGROUPPERCUSTOMER "
							+ " where PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and "
							+ " PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTGROUPPERCUSTOMER.ACTIVE = 'Y' ) ";
					
				if (customerID != -1 && invoicedBUID != -1)
					sqlWhere += " and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP pg "
							+ " where INVOICEBUSINESSUNIT_ID = ? and "
							+ " CUSTOMERACTIVITIES.CUSTOMER_ID = ? and "
							+ " CUSTOMERACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
							+ " pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";

			// The supplier id is concatenated into the text rather than bound, so it takes no bind
			// slot.
			if (filterForProductSupplierID > -1)
				sqlWhere += " and exists (select 1 from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT WHERE SUPPLIERPRODUCT.SUPPLIER_ID = "
			            + String.valueOf(filterForProductSupplierID)
			            + " and SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID "
			            + " and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID "
			            + " and SUPPLIERPRODUCT.ACTIVE = 'Y' ) ";

			if (searchForActiveOnStockProduct)
				sqlWhere += " and PRODUCT.ACTIVE = 'Y' ";

			if (searchForRecordPassiveStock)
				sqlWhere += " and PRODUCT.RECORDPASSIVESTOCK = 'Y' ";

			// The customer id is concatenated here as text. The optional active and inactive dates
			// are bound as parameters, so they take slots only when set.
			if (filterForPLPCustomerID > -1) {
				sqlWhere += " and exists (select 1 from "
					+ " PRODUCTLISTPERCUSTOMER WHERE PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = "
					+ String.valueOf(filterForPLPCustomerID)
					+ " and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID "; 
				
				if(filterForCustomerDateActive !=null)
					sqlWhere += " AND  PRODUCTLISTPERCUSTOMER.DATEACTIVE >= ? ";
					
				if(filterForCustomerDateInactive !=null)
					sqlWhere += " AND  PRODUCTLISTPERCUSTOMER.DATEINACTIVE <= ? ";

				sqlWhere +=" ) ";
			}
			
			if(filterForUniqueBundle){
				sqlWhere += "and (PRODUCT.PACK = 'Y' or exists (SELECT 1 FROM PRODUCTSIZE WHERE PRODUCTSIZE.PRODUCT_ID = PRODUCT.PRODUCT_ID AND PRODUCTSIZE.PACKINGAMOUNT > 1))";
			}
			
			// The same "valid today and customer" pair is repeated for wash, rent and sales
			// prices. That makes six binds in total, in date-then-customer order per branch.
			if (filterForPriceListPerCustomer_CustomerID > -1) {
				sqlWhere += " and exists (select 1\n" +
					"              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n" +
					"              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +
					"                    gp.generalpricelist_id = w.generalpricelist_id and\n" +
					"                    gp.active = 'Y' and \n" +
					"                    ? < plc.dateinactive and\n" +
					"                    plc.customer_id = ? and\n" +
					"                    w.product_id = PRODUCT.PRODUCT_ID\n" +
					"             union all\n" +
					"             select 1\n" +
					"              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n" +
					"              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +
					"                    gp.generalpricelist_id = r.generalpricelist_id and\n" +
					"                    gp.active = 'Y' and \n" +
					"                    ? < plc.dateinactive and\n" +
					"                    plc.customer_id = ? and\n" +
					"                    r.product_id = PRODUCT.PRODUCT_ID\n" +
					"             union all\n" +
					"             select 1\n" +
					"              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n" +
					"              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +
					"                    gp.generalpricelist_id = s.generalpricelist_id and\n" +
					"                    gp.active = 'Y' and \n" +
					"                    ? < plc.dateinactive and\n" +
					"                    plc.customer_id = ? and\n" +
					"                    s.product_id = PRODUCT.PRODUCT_ID)           \n "; 
			}

			// The plant id comes from the session's current business unit and is concatenated as
			// text.
			if(filterForMultiPlantSettings)
				sqlWhere +="" +
					" and exists (" +
					"  select pps.product_id from plantproductsettings pps where pps.product_id = product.product_id and " +
					" pps.plant_id = "+String.valueOf(getSession().getCurrentBusinessUnit().getPlant().getID()) +
					" and pps.active = 'Y' )";
			
			// Excludes products that already have a started conversion for this customer link,
			// where the status is anything other than 2. Both values are embedded as text.
			if(excludeConversionOfCustomerID > -1){
				sqlWhere += "      and not exists( " +
							"         select 1 " +
							"           from productconversion pc " +
							"          where pc.startdate <= sysdate " +
							"            and pc.sourceproduct_id = product.product_id " +
							"            and pc.status <> "+2 +
							"            and pc.customer_link_id = "+excludeConversionOfCustomerID+" " +
							"           )";
				
			}
			// productGroups is a comma-separated id list. For example, "4, 7" gives "in (?, ?)".
			// The same split is reused at bind time, where each part is trimmed and parsed as a
			// long.
			if(productGroups != null && productGroups.length() > 0) {
				String[] groupIDs = productGroups.split(",");
				StringBuilder placeholders = new StringBuilder();
				for (int i = 0; i < groupIDs.length; i++) {
					placeholders.append(i == 0 ? "?" : ", ?");
				}
				sqlWhere += " and product.productgroup_id in (" + placeholders.toString() + ") ";
			}
			
			// With a preferred supplier as well, a product passes if either the stock definition
			// matches or PRODUCT.SUPPLIER_ID matches. Without one, only the stock definition match
			// counts.
			if(SDISupplierID > 0 && stockroomID > 0){
				if (filterForProductPrefferedSupplierID > 0){
					sqlWhere +=	" and ((PRODUCT.PRODUCT_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID " +
								" and STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = " + String.valueOf(SDISupplierID) +
								" and STOCKDEFINITIONPERITEM.STOCKROOM_ID = " + String.valueOf(stockroomID) + ") " +
								" OR PRODUCT.SUPPLIER_ID = " + String.valueOf(filterForProductPrefferedSupplierID) + ")";
				}
				else{
					sqlWhere +=	" and (PRODUCT.PRODUCT_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID and " +
								" STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = " + String.valueOf(SDISupplierID) +
								" and STOCKDEFINITIONPERITEM.STOCKROOM_ID = " + String.valueOf(stockroomID) + ") ";
				}
			} else if (filterForProductPrefferedSupplierID > 0){
				sqlWhere += " and PRODUCT.SUPPLIER_ID = " + String.valueOf(filterForProductPrefferedSupplierID);
			}
			
			if(filterForProdSizeAggSupplProdSize){
				sqlWhere += ""
					+" AND EXISTS (SELECT 1\r\n"
					+ "  FROM PRODSIZEAGGSUPPLPRODSIZE PSASPS\r\n"
					+ " WHERE PSASPS.PRODUCT_ID = PRODUCT.PRODUCT_ID )";
			}
			
			// Keeps products linked to an aggregated supplier product of this supplier that is
			// active now (DATEACTIVE <= now < DATEINACTIVE), through its sizes.
			if(filterForSupplierForAggSupplierProduct > 0){
				sqlWhere += "AND EXISTS( SELECT 1\r\n"
					+ "  FROM AGGSUPPLIERPRODUCT ASP\r\n"
					+ " WHERE ASP.SUPPLIER_ID = \r\n"
					+ String.valueOf(filterForSupplierForAggSupplierProduct)
					+ "   AND ASP.DATEACTIVE <= SYSDATE\r\n"
					+ "   AND ASP.DATEINACTIVE > SYSDATE\r\n"
					+ "   AND EXISTS\r\n"
					+ " (SELECT 1\r\n"
					+ "          FROM AGGSUPPLIERPRODUCTSIZE ASPS\r\n"
					+ "         WHERE ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\r\n"
					+ "           AND EXISTS\r\n"
					+ "         (SELECT 1\r\n"
					+ "                  FROM PRODSIZEAGGSUPPLPRODSIZE PSAS\r\n"
					+ "                 WHERE PSAS.AGGSUPPLIERPRODUCTSIZE_ID =\r\n"
					+ "                       ASPS.AGGSUPPLIERPRODUCTSIZE_ID\r\n"
					+ "                   AND PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID)))";
			}
			
			// Same chain as the previous block, keyed on one aggregated supplier product id
			// instead of a supplier.
			if(filterForSupplierProductForAggSupplierProduct > 0){
				sqlWhere += "AND EXISTS( SELECT 1\r\n"
					+ "  FROM AGGSUPPLIERPRODUCT ASP\r\n"
					+ " WHERE ASP.AGGSUPPLIERPRODUCT_ID = \r\n"
					+ String.valueOf(filterForSupplierProductForAggSupplierProduct)
					+ "   AND ASP.DATEACTIVE <= SYSDATE\r\n"
					+ "   AND ASP.DATEINACTIVE > SYSDATE\r\n"
					+ "   AND EXISTS\r\n"
					+ " (SELECT 1\r\n"
					+ "          FROM AGGSUPPLIERPRODUCTSIZE ASPS\r\n"
					+ "         WHERE ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\r\n"
					+ "           AND EXISTS\r\n"
					+ "         (SELECT 1\r\n"
					+ "                  FROM PRODSIZEAGGSUPPLPRODSIZE PSAS\r\n"
					+ "                 WHERE PSAS.AGGSUPPLIERPRODUCTSIZE_ID =\r\n"
					+ "                       ASPS.AGGSUPPLIERPRODUCTSIZE_ID\r\n"
					+ "                   AND PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID)))";
			}
			
			if (filterForBusinessUnitSpecialScan != -1) {
					sqlWhere += " and exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg "
							+ " where BUSINESSUNIT_ID = ? and "
							+ " BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
							+ " pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
			}
			
			// Drops products that have a special scan in any business unit that processes the
			// customer's activity for the product's group.
			if (excludeBusinessUnitSpecialScans) {
				
				sqlWhere += " and not exists  " +
								"(select 1 " +
								"          from BUSINESSUNITSPECIALSCAN BUSS, " +
								"               PRODUCTGROUP            PG, " +
								"               CUSTOMERACTIVITIES      CA " +
								"         where BUSS.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
								"           and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +
								"           and CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
								"           and CA.CUSTOMER_ID = ? " +
								"           and BUSS.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID) ";
			}
			
			if(filterForContractProduct > 0L){
				sqlWhere += " and exists (select 1" +     
				          "           from CONTRACTPRODUCT CP " +
				          "          join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID " +
				          "          where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
				          "          and CO.CONTRACT_ID = ? )";
			}
			
			// The status ids and the released flag are bound, and all validity windows are checked
			// against sysdate.
			if(filterForActiveContractsProductsForCustomerID > 0L){
				sqlWhere += " and exists (select 1" +     
				          "           from CONTRACTPRODUCT CP " +
				          "          join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID " +
				          "          join CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID " +
				          "          where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID  "+
						  "					 and sysdate between CC.STARTDATE and CC.ENDDATE "+
						  "           and sysdate between CO.STARTDATE and CO.ENDDATE "+
						  "           and sysdate < CO.TERMINATIONDATE "+                                                 
						  "						 and CP.ENDDATE > sysdate "+               
						  "           and CO.STATUS_ID in (?, ?) " +
						  "						 and CP.RELEASED = ? "+               						  
				          "           	and CC.CUSTOMER_LINK_ID = ? )";
			}
			
			// A branded contract product qualifies only if it is brandless or shares a brand with
			// the customer's contract link. That adds six binds.
			if(filterForActiveBrandedContractsProductsForCustomerID > 0L){
				sqlWhere += "and exists (select 1" +
						  "                           from CONTRACTPRODUCT CP " +
						  "                           join CONTRACT CO " +
						  "                             on CO.CONTRACT_ID = CP.CONTRACT_ID " +
						  "                           join CONTRACTPRODUCTMISCELLANEOUS CPM " +
						  "                             on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
						  "                           join CONTRACTCUSTOMER CC " +
						  "                             on CC.CONTRACT_ID = CO.CONTRACT_ID " +
						  "                          where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
				          "                            and sysdate between CC.STARTDATE and CC.ENDDATE "+
						  "                            and sysdate between CO.STARTDATE and CO.ENDDATE "+
						  "                            and sysdate < CO.TERMINATIONDATE "+
						  "						 							and CP.ENDDATE > sysdate "+               
						  "           							and CO.STATUS_ID in (?, ?) " +
						  "                            and CO.BRANDED = ? " +
				          "           							 and CC.CUSTOMER_LINK_ID = ? " +
				          "\t\t\t\t\t\t\t\t\t\t\t\t\t\tand CP.RELEASED = ? " +
				          "											     and (CPM.BRANDLESS = ? OR exists (select 1 " +
				          "																                                from CONTRACTCUSTOMERBRAND CCB " +
				          "																                                join CONTRACTPRODUCTBRAND CPB " +
				          "																                                  on CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID " +
				          "																                               where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
				          "																                                 and CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)))";

			}
			
			// filterForSalesOnly 0 excludes sales-only products. The default -1 and any other
			// value add nothing.
			if(filterForSalesOnly == 0L){
				sqlWhere += " and PRODUCT.SALESONLY = 'N' ";
			}
			
			
			String sqlStatement = sqlColumns + sqlTables + sqlWhere;

			// Products that exist only in PRODUCT_LINK are added only for productType 66. For any
			// other type the flag is forced off, whatever the caller passed.
			if (productType != 66)
				alsoNotExisting = false;

			// PRODUCT_LINK rows come back with id 0 and placeholder values for every product
			// column. The real link id is looked up per row after reading.
			if (alsoNotExisting) {
				sqlStatement += " UNION ALL "
						+ "select distinct 0, 0, PRODUCT_LINK.CODE, "
						+ " 1, "
						+ " '', "
						+ " '', "
						+ " 'N', "
						+ getCFsDescriptionSubSelect(
								"PRODUCT_LINK.PRODUCT_LINK_ID",
								"PRODUCT_LINK", String.valueOf(languageID))
						+ ", "

						+ PersistenceDelegate.getCFsLongDescriptionSubSelect(
								"PRODUCT_LINK.PRODUCT_LINK_ID",
								"PRODUCT_LINK", String.valueOf(languageID))
						+ ", "
						+ " 0, "
						+ " '', '', "
						+ " 0, 0, 0, "
						+ " 'N', 'N', 'N', 'N', null, 0 "
						+ " ,UPPER(PRODUCT_LINK.CODE) codex ";
				// This must add the same sort alias as the main select, because ORDER BY over a
				// UNION uses the column names.
				if (orderByCondition == 2)
					sqlStatement+=  ", UPPER("+PersistenceDelegate
						.getCFsLongDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID",
								"PRODUCT_LINK", String.valueOf(languageID))+") longdescr ";
				else if (orderByCondition == 0)
					sqlStatement+=  ", UPPER("+getCFsDescriptionSubSelect(
						"PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK",
						String.valueOf(languageID))+") DESCR ";
				else 
					sqlStatement += ", '' as DESCR ";
				// Fillers for the second block of product, group, activity and stockroom columns.
				// Their count must equal the main select's.
				sqlStatement += 
						",'N', 'N', 'N', 'N', 'N', 0 " +
						",0, 0, 0, 'N', null, 'N' , 'N', 0" +
						", null, null, null , null, 'N', 0, 'N' ";
				// Matches the optional business unit column of the main select, so both branches
				// keep the same width.
				if(filterInternalProcessingCurrentBU || (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1) )
					sqlStatement += ", null " ;

				sqlStatement += " from PRODUCT_LINK ";
				if (productGroupID != -1)
					sqlStatement += ", PRODUCTGROUP ";
				// Only link codes with no PRODUCT row are added, so a code never appears in both
				// branches.
				sqlStatement += " where PRODUCT_LINK.CODE NOT IN (SELECT PRODUCT.CODE from PRODUCT)";
				if (productGroupID != -1)
					sqlStatement += " AND PRODUCTGROUP.CODE = PRODUCT_LINK.PRODUCTGROUPCODE "
							+ " AND PRODUCTGROUP.PRODUCTGROUP_ID = ? ";
								
				// Putting conditions for TOP Layer code, description and long
				// description
				if (sc != null && whereClause != null) {
					// The code, description and long description criteria are repeated against
					// PRODUCT_LINK only when the main WHERE used that column. The bind loop
					// further down applies the same test, so both stay in step.
					for (int i = 0; i < sc.getNoConditions(); i++) {
						if (sc.getField(i).equals("code")
								&& whereClause.indexOf("PRODUCT.CODE") != -1)
							sqlStatement += " AND "
									+ getOneWhereClause("code",
											"PRODUCT_LINK.CODE", sc.getRelOperator(i));

						if (sc.getField(i).equals("description")
								&& whereClause
										.indexOf("PRODUCT_DESC.PRODUCT_ID") != -1)
							sqlStatement += " AND "
									+ getOneWhereClause(
											"description",
											"    "
													+ getCFsDescriptionSubSelect(
															"PRODUCT_LINK.PRODUCT_LINK_ID",
															"PRODUCT_LINK",
															String
																	.valueOf(getSession()
																			.getCurrentLanguage()
																			.getID())),
											sc.getRelOperator(i));

						if (sc.getField(i).equals("longDescription")
								&& whereClause
										.indexOf("PRODUCT_DESC.LONGDESCRIPTION") != -1)
							sqlStatement += " AND "
									+ getOneWhereClause(
											"longDescription",
											PersistenceDelegate
													.getCFsLongDescriptionSubSelect(
															"PRODUCT_LINK.PRODUCT_LINK_ID",
															"PRODUCT_LINK",
															String
																	.valueOf(getSession()
																			.getCurrentLanguage()
																			.getID())),
											sc.getRelOperator(i));

					}
				}

				// The lookup is prepared only when link rows can appear. It is read only for rows
				// with id 0.
				stmt1 = con.prepareStatement("select PRODUCT_LINK_ID from PRODUCT_LINK where CODE = ?");
			}
			String orderBy = "";
			if (orderByCondition == 2)
				orderBy = " ORDER BY longdescr, codex ";
			else if (orderByCondition == 0)
				orderBy = " ORDER BY descr, codex ";
			else
				orderBy = " ORDER BY codex";

			sqlStatement += orderBy;

			// A scrollable result set is required because the row count is read with last() and
			// the cursor is then rewound.
			stmt = con.prepareStatement(sqlStatement,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

 
			// Holds the index of the last bound parameter. Each block below increments it before
			// binding, so binds follow the textual order of placeholders: select-list sub-select
			// first, then criteria, then filters.
			int numberOfConditions = 0;
			// Six binds for the select-list sub-select: customer and current unit, three times
			// over.
			if(filterInternalProcessingCurrentBU) {
				numberOfConditions++;
				stmt.setLong(numberOfConditions, customerID);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,getSession().getCurrentBusinessUnit().getID() );
				numberOfConditions++;
				stmt.setLong(numberOfConditions, customerID);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,getSession().getCurrentBusinessUnit().getID() );
				numberOfConditions++;
				stmt.setLong(numberOfConditions, customerID);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,getSession().getCurrentBusinessUnit().getID() );	
			}
			// The same six slots when explicit internal and processing units are given. The last
			// pair uses the current session unit for the invoicing-unit match.
			if (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1){
				numberOfConditions++;
				stmt.setLong(numberOfConditions, customerID);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,filterForProcessingBusinessUnitId);
				numberOfConditions++;
				stmt.setLong(numberOfConditions, customerID);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,filterForInternalBusinessUnitId);
				numberOfConditions++;
				stmt.setLong(numberOfConditions, customerID);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,getSession().getCurrentBusinessUnit().getID() );	
			}
			
			// doBindVariables starts at the next free index. The counter is then moved to the last
			// index it used. For example, counter 6 with three conditions binds 7 to 9 and ends at
			// 6+1-1+3 = 9.
			if (sqlWhere != null && sc != null){
				numberOfConditions++;
				doBindVariables(numberOfConditions, stmt, sc);
			}
			
			if(sc!=null){
				numberOfConditions--;	
				numberOfConditions += sc.getNoConditions();
			}
			
			if (productGroupID != -1){
				numberOfConditions++;
				stmt.setLong(numberOfConditions, productGroupID);
			}

			if (allowedTypesOfMerchandize != null
					&& allowedTypesOfMerchandize.size() < 5)
				if (allowedTypesOfMerchandize.size() == 4){
					
					// The one missing type is bound, checked in the order 3, 1, 2, 4, 5.
					if(!allowedTypesOfMerchandize.contains(3)){
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 3);
					}
					else if(!allowedTypesOfMerchandize.contains(1)){
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 1);
					}
					else if(!allowedTypesOfMerchandize.contains(2)){
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 2);
					}
					else if(!allowedTypesOfMerchandize.contains(4)){
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 4);
					}
					else if(!allowedTypesOfMerchandize.contains(5)){
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 5);
					}
				}
				else {
					Iterator it = allowedTypesOfMerchandize.iterator();
					while (it.hasNext()) {
						Object obj = it.next();
						numberOfConditions++;
						stmt.setInt(numberOfConditions, ((Integer) obj).intValue());
					}
				}
			if (allowedSoilMethods != null && allowedSoilMethods.size() > 0) {
				for (int i = 0; i < allowedSoilMethods.size(); i++) {
					Object obj = allowedSoilMethods.get(i);
					numberOfConditions++;
					stmt.setInt(numberOfConditions, ((Integer) obj).intValue());
				}
			}
				// Matches the processed-unit EXISTS placeholder.
				if (processedBUID != -1 && !filterInternalProcessingCurrentBU){
					numberOfConditions++;
					stmt.setLong(numberOfConditions, processedBUID);
				}
				
				// Four binds in text order: processing unit, customer, internal unit, customer.
				// The processed unit id is used for both unit slots.
				if (processedBUID != -1 && filterInternalProcessingCurrentBU) {
					numberOfConditions++;
					stmt.setLong(numberOfConditions, processedBUID);
					numberOfConditions++;
					stmt.setLong(numberOfConditions, customerID);
					numberOfConditions++;
					stmt.setLong(numberOfConditions, processedBUID);
					numberOfConditions++;
					stmt.setLong(numberOfConditions, customerID);
				}
				if (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1) {
					numberOfConditions++;
					stmt.setLong(numberOfConditions,filterForProcessingBusinessUnitId);
					numberOfConditions++;
					stmt.setLong(numberOfConditions, customerID);
					numberOfConditions++;
					stmt.setLong(numberOfConditions, filterForInternalBusinessUnitId);
					numberOfConditions++;
					stmt.setLong(numberOfConditions, customerID);
				}
				if(filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0){
					numberOfConditions++;
					stmt.setLong(numberOfConditions,filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
					numberOfConditions++;
					stmt.setLong(numberOfConditions,filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
					numberOfConditions++;
					stmt.setLong(numberOfConditions,filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
					numberOfConditions++;
					stmt.setLong(numberOfConditions,customerID);	
				}
				
				if(filterForDefaultOrProcessingOrInvoiceingBusinessUnitId > 0){
					numberOfConditions++;
					stmt.setLong(numberOfConditions,filterForDefaultOrProcessingOrInvoiceingBusinessUnitId);
					numberOfConditions++;
					stmt.setLong(numberOfConditions,filterForDefaultOrProcessingOrInvoiceingBusinessUnitId);
					numberOfConditions++;
					stmt.setLong(numberOfConditions,customerID);	
				}
				// Matches the customertype OR clause, which closes the processed-unit parenthesis.
				if (processedBUID != -1 && !filterInternalProcessingCurrentBU) {
					numberOfConditions++;
					stmt.setLong(numberOfConditions, customerID);
				}
				// The invoicing unit is bound before the customer id. The
				// product-group-per-customer placeholder is added only when invoicedBUID is -1.
				if (customerID != -1){
				if(invoicedBUID != -1){
					numberOfConditions++;
					stmt.setLong(numberOfConditions, invoicedBUID);
				}
				if (!searchWithoutProductGroups) {
					numberOfConditions++;
					stmt.setLong(numberOfConditions, customerID);
				}
				}
				if (filterForPLPCustomerID > -1) {
					if (filterForCustomerDateActive != null) {
						numberOfConditions++;
						stmt.setDate(numberOfConditions, filterForCustomerDateActive);
					}
					if (filterForCustomerDateInactive != null) {
						numberOfConditions++;
						stmt.setDate(numberOfConditions,
								filterForCustomerDateInactive);
					}
				}

			if (filterForPriceListPerCustomer_CustomerID > -1) {
				numberOfConditions++;
				stmt.setDate(numberOfConditions, today);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,
						filterForPriceListPerCustomer_CustomerID);

				numberOfConditions++;
				stmt.setDate(numberOfConditions, today);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,
						filterForPriceListPerCustomer_CustomerID);

				numberOfConditions++;
				stmt.setDate(numberOfConditions, today);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,
						filterForPriceListPerCustomer_CustomerID);
			}

			// Throws NumberFormatException for a non-numeric entry. That is handled by the generic
			// handler, and the method returns null.
			if(productGroups != null && productGroups.length() > 0) {
				for (String groupID : productGroups.split(",")) {
					numberOfConditions++;
					stmt.setLong(numberOfConditions, Long.parseLong(groupID.trim()));
				}
			}

			if(filterForBusinessUnitSpecialScan != -1L) {
				numberOfConditions++;
				stmt.setLong(numberOfConditions,filterForBusinessUnitSpecialScan);
			}
			
			if(excludeBusinessUnitSpecialScans)	{
				numberOfConditions++;
				stmt.setLong(numberOfConditions,customerID);
			}
			
			// Placeholders of the PRODUCT_LINK branch follow all main-query ones, because the
			// UNION text comes after the main WHERE.
			if (alsoNotExisting && productGroupID != -1){
				numberOfConditions++;
				stmt.setLong(numberOfConditions, productGroupID);
			}
				
			// Uses the same field and whereClause tests as the SQL building loop above, so each
			// added condition gets exactly one bind.
			if (alsoNotExisting && whereClause != null && sc != null) {
				for (int i = 0; i < sc.getNoConditions(); i++) {
					if ((sc.getField(i).equals("code") && whereClause
							.indexOf("PRODUCT.CODE") != -1)

							|| (sc.getField(i).equals("description") && whereClause
									.indexOf("PRODUCT_DESC.PRODUCT_ID") != -1)

							|| (sc.getField(i).equals("longDescription") && whereClause
									.indexOf("PRODUCT_DESC.LONGDESCRIPTION") != -1)) {
						numberOfConditions++;
						stmt.setObject(numberOfConditions, getBinding(i, sc));
					}
				}
			}
			if(filterForContractProduct > 0L){
				numberOfConditions++;
				stmt.setLong(numberOfConditions, filterForContractProduct);
			}
			
			if(filterForActiveContractsProductsForCustomerID > 0L){
				numberOfConditions++;
				stmt.setLong(numberOfConditions, statusIDContractApproved);
				numberOfConditions++;
				stmt.setLong(numberOfConditions, statusIDContractExtended);
				numberOfConditions++;
				stmt.setString(numberOfConditions, "Y");
				numberOfConditions++;
				stmt.setLong(numberOfConditions, filterForActiveContractsProductsForCustomerID);
			}
			
			if(filterForActiveBrandedContractsProductsForCustomerID > 0L){
				numberOfConditions++;
				stmt.setLong(numberOfConditions, statusIDContractApproved);
				numberOfConditions++;
				stmt.setLong(numberOfConditions, statusIDContractExtended);
				numberOfConditions++;
				stmt.setString(numberOfConditions, "Y");
				numberOfConditions++;
				stmt.setLong(numberOfConditions, filterForActiveBrandedContractsProductsForCustomerID);
				numberOfConditions++;
				stmt.setString(numberOfConditions, "Y");
				numberOfConditions++;
				stmt.setString(numberOfConditions, "Y");
			}
			if (proxyPL != null)
				proxyPL.setMessage("");
			rs = stmt.executeQuery();
			// getFetchSize is only a capacity hint for the list. The list still grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());
			// The row count sets the progress bar length. It is read only when progress is
			// reported, and a zero count keeps the bar at 100 units.
			if (proxyPL != null && rs.last()) {
				int i = rs.getRow();
				if (i > 0)
					proxyPL.setNoOfUnitsBar(i);
				rs.beforeFirst();
			}
			
			String errorMsg = "";
			while (rs.next()) {
					oneRecordFound = true;
					int idx = 1;
					long id = rs.getLong(idx++);
					product = setProductFields(orderByCondition, rs, filterInternalProcessingCurrentBU, filterForInternalBusinessUnitId, filterForProcessingBusinessUnitId, idx, id);
										
					// A link-only row has id 0. Its id is replaced by the PRODUCT_LINK_ID found
					// for its code.
					if (alsoNotExisting && id == 0) {
						stmt1.setString(1, product.getCode());
						rs1 = stmt1.executeQuery();
						rs1.next();
						product.setID(rs1.getLong(1));
					}
					al.add(product);
					if (proxyPL != null) {
						proxyPL.incrementBar();
						proxyPL.setMessage("");
					}
			}

			// Diagnosis runs only when the search included an exact code match. It re-reads that
			// product without filters and lists each filter it fails.
			if(!oneRecordFound){
				if (sqlWhere.indexOf("PRODUCT.CODE = ?") >= 0) {
					try {//try to find if any fields were mistyped, otherwise standard message is populated
						// Fixed columns are read by position: 1 id, 3 group id, 4 merchandise
						// type, 5 group code, 6 pack type, 7 OR-pack contents. The optional
						// supplier column and one column per non-code criterion follow.
						String newSql = "SELECT distinct "
	            				+ "PRODUCT.PRODUCT_ID, "
	            				+ "PRODUCT.MODEL, "
	            				+ "PRODUCT.PRODUCTGROUP_ID, "
	            				+ "PRODUCT.TYPEOFMERCHANDISE "
	            				+ " ,PRODUCTGROUP.CODE, PRODUCT.PACKTYPE, PRODUCT.ORPACKCONTENTSALLOWED ";
						if(filterForProductPrefferedSupplierID > 0)
							newSql += ", PRODUCT.SUPPLIER_ID";
	            		int noOfCond = sc.getNoConditions();
	            		String newSqlTables = " FROM PRODUCT  ";
	            		newSqlTables += " left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID";
	            		String newSqlWhere = " where ";
	            		int saveIndexProductCode = 0;
	            		result = new StringBuilder(newSql);
	            		for(int i=0; i < noOfCond; i++){
	            			if(sc.getField(i).equals("code"))
	            				saveIndexProductCode = i;
	            			else				
	            				ABSUtil.concatenateStringsToStringBuilder(result, new String[]{", ", getDBColumnByProperty(sc.getField(i))});
	            		}
	            		newSql = result.toString();
	            		newSqlWhere += getDBColumnByProperty("code") + " = ? ";
	            		
	            		newSql += newSqlTables + newSqlWhere;
	            		            		
	            		// The main statement is closed before being replaced, so only one open
	            		// statement is held in stmt.
	            		DbUtils.close(rs, stmt);
	            		stmt = con.prepareStatement(newSql);	      		
	            		
	            		stmt.setObject(1, sc.getValue(saveIndexProductCode));
	            					
						rs = stmt.executeQuery();
						if(rs.next()){
														
    						long realProductID = rs.getLong(1);
    						
							int realMerchandizeType = rs.getInt(4);
							long realProductGroupID = rs.getLong(3);
							String realProductGroupCode = rs.getString(5);
    						// After the two reads this index is 8. It is the first optional column
    						// handed to buildErrorMsg_Part1.
    						int posToTakeObject = 6;
							int realPackType = rs.getInt(posToTakeObject++);
							int realOrPackContentsAllowed = rs.getInt(posToTakeObject++);
							
							errorMsg = buildErrorMsg_Part1(sc,
									productGroupID, productType,
									allowedTypesOfMerchandize,
									rs, productGroups,
									filterForProductPrefferedSupplierID,
									errorMsg, noOfCond, saveIndexProductCode,
									realMerchandizeType, realProductGroupID,
									posToTakeObject);
	            			
	            			if(processedBUID != -1) {
	            				DbUtils.close(stmt2);
	            				stmt2 = con.prepareStatement("select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg " +
	            													 " where BUSINESSUNIT_ID = ? and " +
	            													 " BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and " +
	            													 " pg.PRODUCTGROUP_ID = ? " 
	            													 );
	            				stmt2.setLong(1, processedBUID);
	            				stmt2.setLong(2, realProductGroupID);
	            				rs2 = stmt2.executeQuery();
	            				if(!rs2.next())
	            					errorMsg += "\n - "+getResourceBundle().getString("msgPDProduct14");
	            			}
	            				
	            			if(!searchWithoutProductGroups && customerID != -1 && invoicedBUID == -1) {
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con.prepareStatement("select 1" +
	            														 " from PRODUCTGROUPPERCUSTOMER " +
	            														 " where PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = ? and " +
	            														 " PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? "
	            														);
	            				stmt2.setLong(1, realProductGroupID);
	            				stmt2.setLong(2, customerID);
	            				rs2 = stmt2.executeQuery();
	            				if(!rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct15")+" "+realProductGroupCode+" "+getResourceBundle().getString("msgPDProduct15_1");
	            			}
	            			
	            			if(customerID != -1 && invoicedBUID != -1) {
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con.prepareStatement("select 1" +
	            														 " from CUSTOMERACTIVITIES, PRODUCTGROUP pg " +
	            														 " where INVOICEBUSINESSUNIT_ID = ? and " +
	            														 " CUSTOMERACTIVITIES.CUSTOMER_ID = ? and " +
	            														 " CUSTOMERACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and " +
	            														 " pg.PRODUCTGROUP_ID = ? "
	            														);
	            				stmt2.setLong(1, invoicedBUID);
	            				stmt2.setLong(2, customerID);
	            				stmt2.setLong(3, realProductGroupID);
	            				rs2 = stmt2.executeQuery();
	            				if(!rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct16");
	            			}
	            			
	            			if (filterForProductSupplierID > -1) {
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con
	            						.prepareStatement("select 1 from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT WHERE SUPPLIERPRODUCT.SUPPLIER_ID = "
	            									+ String.valueOf(filterForProductSupplierID)
	            									+ " and SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID "
	            									+ " and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = ? "
	            									+ " and SUPPLIERPRODUCT.ACTIVE = 'Y' ");
	            				stmt2.setLong(1, realProductID);
	            				rs2 = stmt2.executeQuery();
	            				// The query selects the literal 1, so the "N" comparison never
	            				// matches and only the missing-row message can appear.
	            				if (!rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct23");
	            				else
	            					if (rs2.getString(1).equals("N"))
	            						errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct24");
	            			}
	            			
	            			if(filterForUniqueBundle)
	            				errorMsg += "\n - "+getResourceBundle().getString("msgNoProductUniqueBundle");
	            			
	            			// Mirrors the conversion exclusion in the main query. A found row
	            			// means the product is excluded.
	            			if(excludeConversionOfCustomerID>-1){
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con.prepareStatement("select PC.SOURCEPRODUCT_ID from PRODUCTCONVERSION PC" +
  		         						 " WHERE PC.STARTDATE <= SYSDATE AND PC.SOURCEPRODUCT_ID = ? AND PC.STATUS <> "+2+" AND"+
  		         						 " pc.customer_link_id = "+excludeConversionOfCustomerID+" ");
	            				stmt2.setLong(1, realProductID);
	            				rs2 = stmt2.executeQuery();
	            				
	            				if(rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgAlreadyConverted");
	            			}
	            			
	            			if( searchForActiveOnStockProduct || searchForRecordPassiveStock ) {
	            				 DbUtils.close(rs2, stmt2);
	            				 stmt2 = con.prepareStatement("select ACTIVE, RECORDPASSIVESTOCK from PRODUCT " +
	            				 										 " WHERE PRODUCT_ID = ? ");
	            				 stmt2.setLong(1, realProductID);
	            				 rs2 = stmt2.executeQuery();
	            				 if( rs2.next() )
	            				 {
	            					 boolean isActive = rs2.getString(1).equals("Y");
	            					 boolean isRecordPassiveStock = rs2.getString(2).equals("Y");
	            					 if(!isActive && searchForActiveOnStockProduct)
	            						 errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct28");
	            					 if(!isRecordPassiveStock && searchForRecordPassiveStock)
	            						 errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct29");
	            				 }
	            			 }
	            			if (filterForPriceListPerCustomer_CustomerID > -1) {
	             				DbUtils.close(rs2, stmt2);
	            				stmt2 = con
	            						.prepareStatement(" select 1\n" +
	            							"              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n" +
	            							"              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +
	            							"                    gp.generalpricelist_id = w.generalpricelist_id and\n" +
	            							"                    gp.active = 'Y' and \n" +
	            							"                    ? < plc.dateinactive and\n" +
	            							"                    plc.customer_id = ? and\n" +
	            							"                    w.product_id = ?\n" +
	            							"             union all\n" +
	            							"             select 1\n" +
	            							"              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n" +
	            							"              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +
	            							"                    gp.generalpricelist_id = r.generalpricelist_id and\n" +
	            							"                    gp.active = 'Y' and \n" +
	            							"                    ? < plc.dateinactive and\n" +
	            							"                    plc.customer_id = ? and\n" +
	            							"                    r.product_id = ?\n" +
	            							"             union all\n" +
	            							"             select 1\n" +
	            							"              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n" +
	            							"              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +
	            							"                    gp.generalpricelist_id = s.generalpricelist_id and\n" +
	            							"                    gp.active = 'Y' and \n" +
	            							"                    ? < plc.dateinactive and\n" +
	            							"                    plc.customer_id = ? and\n" +
	            							"                    s.product_id = ? ");
	            				stmt2.setDate(1, today);
	            				stmt2.setLong(2, filterForPriceListPerCustomer_CustomerID);
	            				stmt2.setLong(3, realProductID);

	            				stmt2.setDate(4, today);
	            				stmt2.setLong(5, filterForPriceListPerCustomer_CustomerID);
	            				stmt2.setLong(6, realProductID);

	            				stmt2.setDate(7, today);
	            				stmt2.setLong(8, filterForPriceListPerCustomer_CustomerID);
	            				stmt2.setLong(9, realProductID);
	            				
	            				rs2 = stmt2.executeQuery();
	            				if(!rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct27");
	            				
	            			}
	            			
	    				// These pack checks use the values already read. They mirror the pack type
	    				// and OR-pack filters of the main query.
	    				if(filterForPackType == 1 && realPackType != 0 )
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgSrfProductShouldBeNoPack");
	            			
					    	if(filterForORSCleanRoom && realPackType != 3 )
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgSrfProductShouldBeCleanroomProduct");
	            			
					    	if(filterForPackType == 2 && realPackType != 0 && realPackType != 2)
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgSrfProductShouldBeNoPackAndNoORPack");
	            			
					    	if(filterForPackType == 3 && realPackType != 2 )
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgSrfProductShouldBeORPack");

			    	
					    	if(filterForSterileOnORPacks == 2 && realOrPackContentsAllowed != 1 && realOrPackContentsAllowed != 3)
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgSrfProductShouldBeNonSterileOrBoth");
	            			
					    	if(filterForSterileOnORPacks == 1 && realOrPackContentsAllowed != 2 && realOrPackContentsAllowed != 3)
	       						errorMsg += "\n -  "+getResourceBundle().getString("msgSrfProductShouldBeSterileOrBoth");
					    	
					    	if(filterForMultiPlantSettings) {
					    		DbUtils.close(rs2, stmt2);
					    		stmt2 = con
	          					.prepareStatement("select pps.product_id from plantproductsettings pps where pps.product_id =? and  pps.plant_id = "
	          							+ String
	          									.valueOf(getSession()
	          											.getCurrentBusinessUnit().getPlant()
	          											.getID())
	          							+ " and pps.active = 'Y'");
					    		stmt2.setLong(1, realProductID);
					    		rs2 = stmt2.executeQuery();
					    		if(!rs2.next())
					    			errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct_FilterForMultiPlantSettings");
					    	}
					    		
					    	if(SDISupplierID > 0 && stockroomID > 0){
					    		DbUtils.close(rs2, stmt2);
					    		stmt2 = con
	          					.prepareStatement("select 1 from stockdefinitionperitem sdi where sdi.product_id = ? and sdi.defaultsupplier_id = ? and sdi.stockroom_id = ?");
					    		stmt2.setLong(1, realProductID);
					    		stmt2.setLong(2, SDISupplierID);
					    		stmt2.setLong(3, stockroomID);
					    		
					    		rs2 = stmt2.executeQuery();
					    		if(!rs2.next())
					    			errorMsg += "\n -  " +getResourceBundle().getString("msgPDProductSDISupplier");
					    	}
					    	
	            			if(excludeBusinessUnitSpecialScans) {
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con
	            						.prepareStatement(" select 1 " +
	            													"          from BUSINESSUNITSPECIALSCAN BUSS, " +
	            													"               PRODUCTGROUP            PG, " +
	            													"               CUSTOMERACTIVITIES      CA " +
	            													"         where BUSS.PRODUCT_ID = ? " +
	            													"           and PG.PRODUCTGROUP_ID = ? " +
	            													"           and CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
	            													"           and CA.CUSTOMER_ID = ? " +
	            													"           and BUSS.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID ");
	            				stmt2.setLong(1, realProductID);
	            				stmt2.setLong(2, realProductGroupID);
	            				stmt2.setLong(3, customerID);
	            				rs2 = stmt2.executeQuery();
	            				if(rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDProductNoSpecialScans");
	            			}
	            			
	            			if(filterForContractProduct > 0L){
	            				DbUtils.close(rs2, stmt2);
	            				// Unlike the main query, the contract checks below resolve status
	            				// codes 20 and 30 through the STATUS table and do not use the ids
	            				// read earlier.
	            				stmt2 = con.prepareStatement("SELECT CP.PRODUCT_ID " +
    		        										 " FROM CONTRACTPRODUCT CP " +
    		        										 " JOIN CONTRACT CO " +
    		        										 "   ON CO.CONTRACT_ID = CP.CONTRACT_ID" +
    		        										 " WHERE CO.CONTRACT_ID = ? " +
    		        										 "  AND CP.PRODUCT_ID = ?");

	            				stmt2.setLong(1, filterForContractProduct);
	            				stmt2.setLong(2, realProductID);
	            				rs2 = stmt2.executeQuery();
	            				if (!rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDNoContractProduct");
	            			}
	            			
	            			if(filterForActiveContractsProductsForCustomerID > 0L){
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con.prepareStatement("select CP.PRODUCT_ID " +     
				    		          "           from CONTRACTPRODUCT CP " +
				    		          "          join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID " +
				    		          "          join CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID " +
				    		          "          where CP.PRODUCT_ID = ?  "+
				    				  "					 and sysdate between CC.STARTDATE and CC.ENDDATE "+
				    				  "           and sysdate between CO.STARTDATE and CO.ENDDATE "+
				    				  "           and sysdate < CO.TERMINATIONDATE "+                                                 
				    				  "						 and CP.ENDDATE > sysdate "+               
				    				  "           and CO.STATUS_ID in " +
				    				  "						 				(SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?)) " +
				    		          "           and CC.CUSTOMER_LINK_ID = ?");

	            				stmt2.setLong(1, realProductID);
	            				stmt2.setString(2, "20");
	            				stmt2.setString(3, "30");
	            				stmt2.setLong(4, filterForActiveContractsProductsForCustomerID);
	            				rs2 = stmt2.executeQuery();
	            				if (!rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDNoContractProductOnAllContractsForCustomer");
	            			}
	            			
	            			if(filterForActiveBrandedContractsProductsForCustomerID > 0L){
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con.prepareStatement("select CP.PRODUCT_ID " +
	            						  "                           from CONTRACTPRODUCT CP " +
	            						  "                           join CONTRACT CO " +
	            						  "                             on CO.CONTRACT_ID = CP.CONTRACT_ID " +
	            						  "                           join CONTRACTPRODUCTMISCELLANEOUS CPM " +
	            						  "                             on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
	            						  "                           join CONTRACTCUSTOMER CC " +
	            						  "                             on CC.CONTRACT_ID = CO.CONTRACT_ID " +
	            						  "                          where CP.PRODUCT_ID = ? " +
	            				          "                            and sysdate between CC.STARTDATE and CC.ENDDATE "+
	            						  "                            and sysdate between CO.STARTDATE and CO.ENDDATE "+
	            						  "                            and sysdate < CO.TERMINATIONDATE "+
	            						  "						 							and CP.ENDDATE > sysdate "+               
	            						  "           							and CO.STATUS_ID in " +
	            						  " 									(SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?)) " +
	            						  "                            and CO.BRANDED = ? " +
	            				          "           							 and CC.CUSTOMER_LINK_ID = ? " +
	            				          "											     and (CPM.BRANDLESS = ? OR exists (select 1 " +
	            				          "																                                from CONTRACTCUSTOMERBRAND CCB " +
	            				          "																                                join CONTRACTPRODUCTBRAND CPB " +
	            				          "																                                  on CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID " +
	            				          "																                               where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
	            				          "																                                 and CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID))");
												
	            				stmt2.setLong(1, realProductID);
	            				stmt2.setString(2, "20");
	            				stmt2.setString(3, "30");
	            				stmt2.setString(4, "Y");
	            				stmt2.setLong(5, filterForActiveBrandedContractsProductsForCustomerID);
	            				stmt2.setString(6, "Y");
	            				rs2 = stmt2.executeQuery();
	            				if (!rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDProductNotBrandless");
	            			}
	            			
	            			if(filterForSalesOnly == 0L){
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con.prepareStatement("select SALESONLY from PRODUCT where PRODUCT_ID = ? ");
	            				stmt2.setLong(1, realProductID);
	            				rs2 = stmt2.executeQuery();
	            				if(rs2.next() && "Y".equals(rs2.getString(1))){
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDSalesOnlyProduct");
	            				}
	            			}
						}
						else
							errorMsg = "\n - " + getResourceBundle().getString("msgPDProduct17");
						
					} catch (Exception exx) {
						// A failure while diagnosing is only logged. The warning is still thrown
						// with whatever reasons were gathered so far.
						ExceptionHandlerServer.handleWithLogOnly(exx, "");
					}
					// This is thrown inside the outer try, so it reaches the generic handler
					// below, and the method then returns null.
					throw new WarningException(errorMsg, "");
				}
			}
		} catch (ProcessCancelledException pce) {
			//dont complain if user canceled
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// All three statement and result set pairs are closed, even when one of them was never
			// opened. The progress process is always ended.
			try {
				DbUtils.close(rs, stmt);
				DbUtils.close(rs1, stmt1);
				DbUtils.close(rs2, stmt2);
				if (proxyPL != null)
					proxyPL.endProcess(getSession());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	protected String buildErrorMsg_Part1(
			SelectionCriteria sc, long productGroupID, int productTypeTmpOID, ArrayList allowedTypesOfMerchandize, ResultSet rs, 
			String productGroups, long filterForProductPrefferedSupplierID, String errorMsg, int noOfCond, int saveIndexProductCode, int realMerchandizeType, long realProductGroupID, int posToTakeObject) throws SQLException {

		// Column 2 of the row is compared as a string, so a null there throws
		// NullPointerException.
		if (productTypeTmpOID == 80) {
			if (rs.getObject(2).equals("Y")) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct1");
			}
		}
		
		if (productTypeTmpOID == 77) {
			if (rs.getObject(2).equals("N")) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct2");
			}
		}
		
		if (productGroupID != -1) {
			if (productGroupID != realProductGroupID) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct3");
			}
		}
		if (productGroups != null && productGroups.length() > 0) {
			// This is a substring test on the joined group list, so group 12 counts as present in
			// a list containing 123.
			if (productGroups.indexOf(String.valueOf(realProductGroupID)) < 0) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProductProductGroupsMultiple");
			}
		}
		
		// the preferred supplier column is only present when filtering for it
		if (filterForProductPrefferedSupplierID > 0) {
			// The post-increment consumes the supplier column here, so the condition loop below
			// starts one column later only when this filter is active.
			if (filterForProductPrefferedSupplierID != rs.getLong(posToTakeObject++)) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProductPrefferedSupplier");
			}
		}
		
		// building error messages in allowedTypesOfMerchandize
		if (allowedTypesOfMerchandize != null && !allowedTypesOfMerchandize.contains(realMerchandizeType)) {
			if (realMerchandizeType == 2) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct6");
			} else if (realMerchandizeType == 1) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct7");
			} else if (realMerchandizeType == 3) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct8");
			} else if (realMerchandizeType == 4) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct9");
			} else if (realMerchandizeType == 5) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct26");
			}
		}
		
		for (int i = 0; i < noOfCond; i++) {
			if (saveIndexProductCode == i) {
				continue;
			}
			
			if (sc.getField(i).equals("pack")) {
				// The SQL column for each condition is read at posToTakeObject, so the cursor
				// advances once per condition except the skipped product-code index; a branch that
				// returned early would misalign all later columns.
				if (!((String) sc.getValue(i)).equals(rs.getString(posToTakeObject))) {
					if (sc.getValue(i).equals("Y")) {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct4");
					} else {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct5");
					}
				}
			} else if (sc.getField(i).equals("typeOfMerchandise")) {
				int realTOM = rs.getInt(posToTakeObject);
				int fixedTOM = ((Integer) sc.getValue(i)).intValue();
				
				// Relational operator 1 wants equality and 2 wants inequality; a message is added
				// when the row breaks the wanted relation.
				if (realTOM == fixedTOM && sc.getRelOperator(i) == 2 || 
						realTOM != fixedTOM && sc.getRelOperator(i) == 1) {
					if (realTOM == 2) {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct6");
					} else if (realTOM == 1) {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct7");
					} else if (realTOM == 3) {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct8");
					} else if (realTOM == 4) {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct9");
					}
				}
			} else if (sc.getField(i).equals("active")) {
				if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getString(posToTakeObject))) {
					if (sc.getValue(i).equals("Y")) {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct10");
					} else {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct11");
					}
				}
			} else if (sc.getField(i).equals("code")) {
				// the code condition produces no message, its column is only skipped
			} else if (sc.getField(i).equals("product_id")) {
        long filteredProductID = ((Long) sc.getValue(i)).longValue();
        
        // Same rule as typeOfMerchandise: operator 1 flags a different ID, operator 2 flags the
        // same ID.
        if (filteredProductID != rs.getLong( posToTakeObject ) && sc.getRelOperator(i) == 1 || 
            filteredProductID == rs.getLong( posToTakeObject ) && sc.getRelOperator(i) == 2) {
          errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct12");
        }
      } else if (sc.getField(i).equals("recordPassiveStock")) {
          if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getString(posToTakeObject))) {
              if (sc.getValue(i).equals("Y")) {
                  errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct22");
              } else {
                  errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct21");
              }
          }  
			} else {
				// Any other condition field yields a generic message naming the DB column and the
				// value found in the row.
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct13") + " " + getDBColumnByPropertyName(sc.getField(i)) + ":" + rs.getObject(posToTakeObject);
			}
			posToTakeObject++;
		}
		if (allowedTypesOfMerchandize != null) {
			allowedTypesOfMerchandize.size();
		}
		return errorMsg;
	}
	
	protected Product setProductFields(int orderByCondition,
 ResultSet rs,
                                                  boolean filterInternalProcessingCurrentBU,
                                                  long filterForInternalBusinessUnitId,
                                                  long filterForProcessingBusinessUnitId,
                                                  int idx,
                                                  long id)
      throws SQLException
  {
    Product product;
    // Columns are read strictly in SELECT order through idx; adding, removing or reordering a read
    // shifts every following column.
    int packType = rs.getInt(idx++);
    // Pack types 2 and 3 get a ProductORPack, which is the only type that accepts the sterile
    // value read later.
    if (packType == 2 || packType == 3)
      product = new ProductORPack(id); 
    else
      product = new Product(id); 
    
    product.setPackType(packType);
    product.setCode(rs.getString(idx++));
    product.setTypeOfMerchandise(rs.getInt(idx++));
    Color color = new Color();
    color.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
    product.setColor(color);
    Fabric fabric = new Fabric();
    fabric.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
    product.setFabric(fabric);
    product.setModel("Y".equals(rs.getString(idx++)));
    
    // Order condition 2 reads the second of the two description columns as the long description;
    // otherwise the first is read as the description. Both paths consume exactly two columns to
    // keep later indexes aligned.
    if (orderByCondition == 2) {
      idx++;
      product.addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
    }
    else {
      product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
      idx++;
    }
    product.setSizeType(new SizeType(rs.getLong(idx++)));
    product.getSizeType().setCode(rs.getString(idx++));
    product.getSizeType().setDescription(rs.getString(idx++));
    product.setSoilCountMethod(rs.getInt(idx++));
    
    long wpID = rs.getLong(idx++);
    // getLong returns 0 for SQL NULL, so wasNull tells a missing washing process from ID 0.
    if (rs.wasNull()) {
      product.setWashingProcess(null);
    } else {
      product.setWashingProcess(new WashingProcess(wpID));
    }
    
    product.setPutUpType(rs.getInt(idx++));
    product.setRecordPassiveStock("Y".equals(rs.getString(idx++)));
    product.setActive("Y".equals(rs.getString(idx++)));
    product.setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
    product.setBenchmarkRelevant("Y".equals(rs.getString(idx++)));
    Timestamp exportDate = rs.getTimestamp(idx++);//exportDate is timestamp 
    product.setExportDate(rs.wasNull() ? null : exportDate);
    product.setSquareMeters(rs.getDouble(idx++));
    // Two columns are present in the SELECT but unused here; the increments keep the remaining
    // positions aligned.
    idx++; // column not read
    idx++; // column not read
    product.setMountingProduct("Y".equals(rs.getString(idx++)));
    product.setShowOnMountingOrder("Y".equals(rs.getString(idx++)));
    product.setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));
    product.setShowOnPickListRsc("Y".equals(rs.getString(idx++)));

    product.setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
    long idGrade = rs.getLong(idx++);
    // A grade ID of 0 is treated the same as NULL, unlike the residual value scheme and MRP code
    // where only NULL means none.
    if (rs.wasNull() || idGrade == 0) {
      product.setDefaultQualityGrade(null);
    } else {
      product.setDefaultQualityGrade(new QualityGrade(idGrade));
    }
    product.setPercentageFirstDelivery(rs.getInt(idx++));
    long idResidualValue = rs.getLong(idx++);
    if (rs.wasNull()) {
      product.setDefaultResidualValueScheme(null);
    } else {
      product.setDefaultResidualValueScheme( new ResidualValueScheme(idResidualValue));
    }
    idGrade = rs.getLong(idx++);
    if (rs.wasNull() || idGrade == 0) {
      product.setDefaultSalesGrade(null);
    } else {
      product.setDefaultSalesGrade(new QualityGrade(idGrade));
    }
    idGrade = rs.getLong(idx++);
    if (rs.wasNull() || idGrade == 0) {
      product.setDefaultMountingGrade(null);
    } else {
      product.setDefaultMountingGrade(new QualityGrade(idGrade));
    }
    // This overwrites the active flag set earlier from another column, and compares
    // case-insensitively.
    product.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
    int sterile = rs.getInt(idx++);
    if (!rs.wasNull() && product instanceof ProductORPack){
      ((ProductORPack)product).setSterile(sterile);
    }

    product.setLotNumberRequired("Y".equalsIgnoreCase(rs.getString(idx++)));
      product.setUniquePoolItem("Y".equals(rs.getString(idx++)));
    product.setOrPackContentsAllowed(rs.getInt(idx++));
    int res = rs.getInt(idx++);
    // A NULL minimum or maximum delivery quantity is stored as 0.
    if (rs.wasNull()){
          product.setMinQtyToDeliver(0);
      }else{
          product.setMinQtyToDeliver(res);
      }
    res = rs.getInt(idx++);
    if (rs.wasNull()){
          product.setMaxQtyToDeliver(0);
      }else{
          product.setMaxQtyToDeliver(res);
      }
    long mrpCodeID = rs.getLong(idx++);
    if (rs.wasNull()){
          product.setMrpCode(null);              
      }else{
          product.setMrpCode(new MRPCode(mrpCodeID));
      }
    
    product.setProductGroup(new ProductGroup(rs.getLong(idx++)));
    product.getProductGroup().setCode(rs.getString(idx++));
    product.getProductGroup().setFixedStockroom("Y".equals(rs.getString(idx++)));
    product.getProductGroup().setDescription(rs.getString(idx++));
    product.getProductGroup().setActivity( new Activity( rs.getLong( idx++)));
    product.getProductGroup().getActivity().setCode(rs.getString(idx++));
    product.getProductGroup().getActivity().setDescription(rs.getString(idx++));
    long defaultStockroomID = rs.getLong( idx++);
    if (rs.wasNull()){
              product.setDefaultStockroom( null);             
              // When there is no default stockroom its code and name columns are still skipped so
              // the following reads stay aligned.
              idx = idx + 2;
          }else{
              product.setDefaultStockroom(new StockRoom(defaultStockroomID));
              product.getDefaultStockroom().setCode(rs.getString(idx++));
              product.getDefaultStockroom().setName(rs.getString(idx++));
       }
    
    product.setChargeLossForPool("Y".equalsIgnoreCase(rs.getString(idx++)));
    
    product.setAllowPreWash(rs.getInt(idx++)); 
    
    product.setSalesOnly("Y".equals(rs.getString(idx++))); 

		// The legacy product group code is only selected when filtering by business units.
		// A missing ProductGroup object is created to hold it.
 		if (filterInternalProcessingCurrentBU || (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1)) {
		    if (product.getProductGroup() == null) {
		    	product.setProductGroup(new ProductGroup());
		    }
		     
		    product.getProductGroup().setLegacyProductGroupCode(rs.getString(idx++));
		}
 
    return product;
  }

    /**
     * Takes the value of the condition on filterName and removes that condition from sc, so later
     * processing of sc no longer sees it; returns null when sc is null or has no such condition.
     */
    protected Object calculateFilterValue(SelectionCriteria sc, String filterName) {
        SelectionCriteria.ConditionObject co = null;
        Object filterValue = null;

        if (sc != null) {
            co = sc.getConditionForField(filterName);
        }

        if (co != null) {
            filterValue = co.value;
            // Removal mutates the caller's criteria, so a second call for the same field returns
            // null.
            sc.removeCondition(co);
        }
        return filterValue;
    }

    /**
     * Looks up a single product by exact code. When searchForNotExisting is true, a code that
     * exists only in PRODUCT_LINK yields a Product holding just the link id.
     */
    @Override
    public Product loadProdForSearchField(String productCode, boolean searchForNotExisting) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PersistentObject object = null;
        // The session must have a current language. Descriptions are selected in it, except for
        // color.
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            String sqlColumns =
                    " select distinct PRODUCT.PRODUCT_ID" +
                    ", POP.STERILE" +
                    ", PRODUCT.CODE" +
                    ",  PRODUCT.TYPEOFMERCHANDISE" +
                    ", " + getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(1)) +
                    ", " + getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(languageID)) +
                    ", " + " PRODUCT.MODEL" +
                    ", " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) +
                    ", " + getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + 
                    ", " + " PRODUCT.SIZETYPE_ID" +
                    ", PRODUCT.SOILCOUNTMETHOD" +
                    ", PRODUCT.WASHINGPROCESS_ID" +
                    ", PRODUCT.PUTUPTYPE" +
                    ", " + " PRODUCT.RECORDPASSIVESTOCK" +
                    ", PRODUCT.ACTIVE" +
                    ", PRODUCT.STOREACTIVESTOCKLOCATION" +
                    ", PRODUCT.BENCHMARKRELEVANT" +
                    ", PRODUCT.EXPORTDATE" +
                    ", PRODUCT.SQUAREMETERS" +
                    ", PRODUCT.MOUNTINGPRODUCT" +
                    ", PRODUCT.SHOWONMOUNTINGORDER" +
                    ", PRODUCT.SHOWONDISMOUNTINGORDER" +
                    ", PRODUCT.SHOWONPICKLISTRSC" +
                    ", PRODUCT.USEGRADECATEGORYDEFECT" +
                    ", PRODUCT.DEFAULTRETURNGRADE_ID" +
                    ", PRODUCT.PERCENTAGEFIRSTDELIVERY" +
                    ", PRODUCT.DEFAULTSALESGRADE_ID" +
                    ", PRODUCT.DEFAULTMOUNTINGGRADE_ID" +
                    ", PRODUCT.LOTNUMBERREQUIRED" +
                    ", PRODUCT.PACKTYPE" +
                    ", PRODUCT.UNIQUEPOOLITEM" +
                    ", PRODUCT.ORPACKCONTENTSALLOWED" +
                    ", PRODUCT.MINQTYTODELIVER" +
                    ", PRODUCT.MAXQTYTODELIVER" +
                    ", PRODUCT.MRPCODE_ID" +
                    ", PG.PRODUCTGROUP_ID" +
                    ", PG.CODE" +
                    ", PG.FIXEDSTOCKROOM" +
                    ", " + " UPPER(" + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID)) + " ) pgdesc" +
                    ", " + " A.ACTIVITY_ID" +
                    ", " + " A.CODE" +
                    ", " + " UPPER(" + getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY", String.valueOf(languageID)) + " ) actdesc" +
                    ", " + " PRODUCT.DEFAULTSTOCKROOM_ID" +
                    ", " + " S.CODE" +
                    ", " + " S.NAME" +
                    ", PRODUCT.PACK" +
                    ", PRODUCT.CHARGELOSSFORPOOL" + 
                    ", PRODUCT.ALLOWPREWASH " ;
            String sqlTables =
                    " from PRODUCT left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                    " left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +
                    " left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID " +
                    " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID " +
                    " where PRODUCT.CODE = ?";
            // The product code is the only bind parameter. The UNION branch adds none, so index 1
            // serves both forms of the query.
            String sqlStatement = sqlColumns + sqlTables;

            // optionally also match product link codes that have no product yet
            if (searchForNotExisting) {
                // The UNION branch must yield the same number of columns, in positions compatible
                // with sqlColumns. Its literals are placeholders for the fields a link row does
                // not have. Any column added to sqlColumns needs a matching literal here.
                sqlStatement += " UNION ALL select distinct 0, PRODUCT_LINK.CODE, " +
                        " 1, " +
                        " '', " +
                        " '', " +
                        " 'N', " +
                        getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", " +
                        getCFsLongDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", " +
                        " 0, 0, 0, 0, " +
                        " 'N', 'N', 'N', 'N', null, 0 " +
                        ",'N', 'N', 'N', 'N', 'N', 0 " +
                        ",0, 0, 0, 'N', 0, 'N' " +
                        ",0, 'N', 0, null, null, null " +
                        ", null" +
                        ", 'N', 'N'" +
                        ", 0" +
                        " from PRODUCT_LINK " +
                        " where PRODUCT_LINK.CODE NOT IN (SELECT PRODUCT.CODE from PRODUCT)";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, productCode) ;
            rs = stmt.executeQuery();
            // Only the first row is read. With the UNION, a matching real product and a link row
            // could both be returned, and their order is not fixed by the statement.
            if (rs.next()) {
                // Product | MRPCode | ProductGroup | Activity
                int idx = 1;
                // Every read below uses the shared running index, so the reads must follow the
                // exact column order of sqlColumns. Adding, removing or reordering a column on one
                // side without the other shifts every later field.
                long id = rs.getLong(idx++);
                
                // an id of 0 means no product has been found with this code
                if (searchForNotExisting && id == 0) {
                    //if the product does not exist then look in product_link table having the code we search for
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement("select PRODUCT_LINK_ID from PRODUCT_LINK where CODE = ?");
                    stmt.setString(1, productCode) ;
                    DbUtils.close(rs);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        object = new Product(rs.getLong(1));
                        // The finally block still runs on this early return and closes the second
                        // result set and statement.
                        return (Product) object;
                    }
                    // No link row with this code gives null rather than a partly filled product.
                    return null;
                }
                // STERILE comes from the left-joined PRODUCTORPACK. SQL NULL means there is no
                // pack row, so a plain Product is built. Otherwise a ProductORPack carries the
                // sterile value.
                int sterile = rs.getInt(idx++);
                if (rs.wasNull()) {
                    object = new Product(id);
                } else {
                    object = new ProductORPack(id);
                    ((ProductORPack) object).setSterile(sterile);
                }
                ((Product) object).setCode(rs.getString(idx++));
                ((Product) object).setTypeOfMerchandise(rs.getInt(idx++));
                // Product's color
                Color color = new Color();
                // The color description is always selected with language 1, not the session
                // language used for fabric and the other descriptions.
                color.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ((Product) object).setColor(color);
                //Product's fabric
                Fabric fabric = new Fabric();
                fabric.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ((Product) object).setFabric(fabric);
                ((Product) object).setModel(rs.getString(idx++).equals("Y"));
                ((Product) object).addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ((Product) object).addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                // sizetype
                ((Product) object).setSizeType(new SizeType(rs.getLong(idx++)));  
                ((Product) object).setSoilCountMethod(rs.getInt(idx++));
                // Washing Process
                long wpID = rs.getLong(idx++);
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // washing process from id 0.
                if (rs.wasNull()) {
                    ((Product) object).setWashingProcess(null);
                } else {
                    ((Product) object).setWashingProcess(new WashingProcess(wpID));
                }
                ((Product) object).setPutUpType(rs.getInt(idx++));
                ((Product) object).setRecordPassiveStock("Y".equals(rs.getString(idx++)));
                ((Product) object).setActive("Y".equals(rs.getString(idx++)));
                ((Product) object).setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
                ((Product) object).setBenchmarkRelevant("Y".equals(rs.getString(idx++)));
                // getTimestamp already returns null for SQL NULL, so a null export date stays
                // null.
                Timestamp exportDate = rs.getTimestamp(idx++);
                ((Product) object).setExportDate(rs.wasNull() ? null : exportDate);
                ((Product) object).setSquareMeters(rs.getDouble(idx++));
                ((Product) object).setMountingProduct("Y".equals(rs.getString(idx++)));
                ((Product) object).setShowOnMountingOrder("Y".equals(rs.getString(idx++)));
                ((Product) object).setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));
                ((Product) object).setShowOnPickListRsc("Y".equals(rs.getString(idx++)));
                ((Product) object).setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
                long idGrade = rs.getLong(idx++);
                // A grade id of 0 is treated the same as NULL, meaning no default grade. This rule
                // also applies to the sales and mounting grades below.
                if (rs.wasNull() || idGrade == 0) {
                    ((Product) object).setDefaultQualityGrade(null);
                } else {
                    ((Product) object).setDefaultQualityGrade(new QualityGrade(idGrade));
                }
                ((Product) object).setPercentageFirstDelivery(rs.getInt(idx++));
                idGrade = rs.getLong(idx++);
                if (rs.wasNull() || idGrade == 0) {
                    ((Product) object).setDefaultSalesGrade(null);
                } else {
                    ((Product) object).setDefaultSalesGrade(new QualityGrade(idGrade));
                }
                idGrade = rs.getLong(idx++);
                if (rs.wasNull() || idGrade == 0) {
                    ((Product) object).setDefaultMountingGrade(null);
                } else {
                    ((Product) object).setDefaultMountingGrade(new QualityGrade(idGrade));
                }
                ((Product) object).setLotNumberRequired("Y".equalsIgnoreCase(rs.getString(idx++)));
                ((Product) object).setPackType(rs.getInt(idx++));
                ((Product) object).setUniquePoolItem("Y".equals(rs.getString(idx++)));
                ((Product) object).setOrPackContentsAllowed(rs.getInt(idx++));
                // A NULL minimum quantity becomes 0. The maximum below follows the same rule.
                int res = rs.getInt(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setMinQtyToDeliver(0);
                } else {
                    ((Product) object).setMinQtyToDeliver(res);
                }
                res = rs.getInt(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setMaxQtyToDeliver(0);
                } else {
                    ((Product) object).setMaxQtyToDeliver(res);
                }

                // MRP Code
                long mrpCodeID = rs.getLong(idx++);
                // A NULL MRP code leaves the product with no MRP code instead of an MRPCode with
                // id 0.
                if (rs.wasNull()) {
                    ((Product) object).setMrpCode(null);
                } else {
                    ((Product) object).setMrpCode(new MRPCode(mrpCodeID));
                }
                ((Product) object).setProductGroup(new ProductGroup(rs.getLong(idx++)));
                ((Product) object).getProductGroup().setCode(rs.getString(idx++));
                ((Product) object).getProductGroup().setFixedStockroom("Y".equals(rs.getString(idx++)));
                ((Product) object).getProductGroup().setDescription(rs.getString(idx++));
                ((Product) object).getProductGroup().setActivity(new Activity(rs.getLong(idx++)));
                ((Product) object).getProductGroup().getActivity().setCode(rs.getString(idx++));
                ((Product) object).getProductGroup().getActivity().setDescription(rs.getString(idx++));

                // With no default stockroom, the left join to STOCKROOM yields NULL code and name
                // columns.
                long defaultStockroomID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setDefaultStockroom(null);
                    // skip the stockroom code and name columns
                    idx++;
                    // Both skipped increments keep idx aligned with PACK and the columns after it.
                    // Dropping either one would shift those reads by one column.
                    idx++;
                } else {
                    ((Product) object).setDefaultStockroom(new StockRoom(defaultStockroomID));
                    ((Product) object).getDefaultStockroom().setCode(rs.getString(idx++));
                    ((Product) object).getDefaultStockroom().setName(rs.getString(idx++));
                }
                ((Product) object).setPack("Y".equals(rs.getString(idx++)));
                ((Product) object).setChargeLossForPool("Y".equalsIgnoreCase(rs.getString(idx++)));
                ((Product) object).setAllowPreWash(rs.getInt(idx++));
                ((Product) object).setAllModificationGroups(loadAllModificationGroups(object.getID()));
            }
        } catch (Exception e) {
            // Any failure, including SQL and mapping errors, goes to the handler. If the handler
            // returns, the method falls through and returns whatever object was built so far,
            // possibly null.
            ExceptionHandlerServer.handle(e);
        } finally {
            // This closes whichever result set and statement are current, including the second
            // pair opened for the link lookup.
            DbUtils.close(rs, stmt);
        }
        // Returns null when no row matched the code.
        return (Product) object;
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // -1L is passed as the second argument in every call made through this overload.
        return getCollection(sc, -1L);
    }

    /**
     * Loads every non-model product together with up to ten turnover groups each, all in one
     * joined query. The rows are ordered by product code.
     */
    @Override
    public ArrayList getAllProductsTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        Product product = new Product();
        // The session language is read once and reused for both the SQL sub-selects and the
        // DescriptionObject entries, so both always refer to the same language.
        Language crtLanguage = getSession().getCurrentLanguage();
        long languageID = crtLanguage.getID();
        final String crtLanguageID = String.valueOf(languageID);
        try {
            // Descriptions come from per-row sub-selects in the session's current language. A row
            // with no text in that language yields a null description.
            String sqlColumns = new StringBuilder(" SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, ")
                 .append(" PRODUCT.ACTIVE, PRODUCT.MODEL, PRODUCT.RECORDPASSIVESTOCK, PRODUCT.TYPEOFMERCHANDISE, ")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID))
                 .append(", ")
                 .append(PersistenceDelegate.getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.SYSTEMUSER_ID, PRODUCT.TIMESTAMP, ")
                 .append(" PRODUCT.RENTTURNOVERGROUP_ID,RENT_TG.CODE,")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("RENT_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.WASHTURNOVERGROUP_ID,WASH_TG.CODE,")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("WASH_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.REPLACEMENTTURNOVERGROUP_ID, REPLACE_TG.CODE,")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("REPLACE_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.SALESTURNOVERGROUP_ID, SALES_TG.CODE,")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("SALES_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.LOSSTURNOVERGROUP_ID, LOSS_TG.CODE, ")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("LOSS_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.ADVANCETURNOVERGROUP_ID, ADVANCE_TG.CODE, ")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("ADVANCE_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.CORRECTIONSTURNOVERGROUP_ID, CORRECTIONS_TG.CODE, ")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("CORRECTIONS_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.WASHCOGTURNOVERGROUP_ID,WASHCOG_TG.CODE,")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("WASHCOG_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.LOANTURNOVERGROUP_ID, LOAN_TG.CODE, ")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("LOAN_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.RENTNOTRETTURNOVERGROUP_ID, RENTNOTRET_TG.CODE, ")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("RENTNOTRET_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(" ").toString();         
                     
            // Left outer joins keep products that lack any of these groups. The missing group's
            // columns then come back NULL, and the reading loop checks for that.
            String sqlTables = " from PRODUCT "
                 + " left outer join TURNOVERGROUP RENT_TG on PRODUCT.RENTTURNOVERGROUP_ID = RENT_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP WASH_TG on PRODUCT.WASHTURNOVERGROUP_ID = WASH_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP REPLACE_TG on PRODUCT.REPLACEMENTTURNOVERGROUP_ID = REPLACE_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP SALES_TG on PRODUCT.SALESTURNOVERGROUP_ID = SALES_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP LOSS_TG on PRODUCT.LOSSTURNOVERGROUP_ID = LOSS_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP ADVANCE_TG on PRODUCT.ADVANCETURNOVERGROUP_ID = ADVANCE_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP CORRECTIONS_TG on PRODUCT.CORRECTIONSTURNOVERGROUP_ID = CORRECTIONS_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP WASHCOG_TG on PRODUCT.WASHCOGTURNOVERGROUP_ID = WASHCOG_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP LOAN_TG on PRODUCT.LOANTURNOVERGROUP_ID = LOAN_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP RENTNOTRET_TG on PRODUCT.RENTNOTRETTURNOVERGROUP_ID = RENTNOTRET_TG.TURNOVERGROUP_ID ";
                        
            // Only non-model products are listed. Any caller criteria are ANDed onto this filter,
            // so they narrow the result and never widen it.
            String sqlWhere = " where PRODUCT.MODEL = 'N' ";
            String whereClause = getSQLWhere(sc);

            if (whereClause != null) {
                sqlWhere += (" and " + whereClause);
            }

            String sqlStatement = sqlColumns + sqlTables + sqlWhere;

            // Sort
            sqlStatement = sqlStatement.concat(" ORDER BY PRODUCT.CODE");
            // execute statement
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders exist only when getSQLWhere returned a clause, so binding must follow
            // that same null check or the parameter count will not match.
            if (whereClause != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint. A query with no rows still returns an empty
            // list, not null.
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                // Result columns are read by position, so every index below depends on the exact
                // order in sqlColumns. Each description sub-select fills one column. Each turnover
                // group then takes three consecutive slots (ID, code, description), starting at
                // 11, so the last group uses 38 to 40. Adding or moving a selected column shifts
                // every later index.
                product = new Product(rs.getLong(1));
                product.setCode(rs.getString(2));
                // Only the exact value "Y" maps to true. Any other non-null flag value maps to
                // false.
                product.setActive(rs.getString(3).equals("Y"));
                product.setModel(rs.getString(4).equals("Y"));
                product.setRecordPassiveStock(rs.getString(5).equals("Y"));
                product.setTypeOfMerchandise(rs.getInt(6));
                product.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(7)));
                product.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString(8)));
                product.setSystemUserID(rs.getLong(9));
                product.setTimestamp(rs.getTimestamp(10));

                // getLong returns 0 for SQL NULL, so wasNull must be checked straight after it and
                // before any other column is read. Otherwise it would report on the wrong column.
                TurnoverGroup rentTG = new TurnoverGroup(rs.getLong(11));
                if (!rs.wasNull()) {
                    rentTG.setCode(rs.getString(12));
                    rentTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(13)));
                    // Rent, loss, advance, corrections, loan and not-returned groups are attached
                    // only when their ID is present. Otherwise the product keeps whatever its
                    // constructor gave it.
                    product.setRentTurnoverGroup(rentTG);
                }
                TurnoverGroup washTG = new TurnoverGroup(rs.getLong(14));
                if (!rs.wasNull()) {
                    washTG.setCode(rs.getString(15));
                    washTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(16)));
                }
                // Wash, replacement, sales and wash-COG groups are always attached. When the ID
                // column is NULL, the product gets a group with ID 0 and no code or description.
                product.setWashTurnoverGroup(washTG);
                TurnoverGroup replaceTG = new TurnoverGroup(rs.getLong(17));
                if (!rs.wasNull()) {
                    replaceTG.setCode(rs.getString(18));
                    replaceTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(19)));
                }
                product.setReplacementTurnoverGroup(replaceTG);
                TurnoverGroup salesTG = new TurnoverGroup(rs.getLong(20));
                if (!rs.wasNull()) {
                    salesTG.setCode(rs.getString(21));
                    salesTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(22)));
                }
                product.setSalesTurnoverGroup(salesTG);
                TurnoverGroup lossTG = new TurnoverGroup(rs.getLong(23));
                if (!rs.wasNull()) {
                    lossTG.setCode(rs.getString(24));
                    lossTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(25)));
                    product.setLossTurnoverGroup(lossTG);
                }

                TurnoverGroup advanceTG = new TurnoverGroup(rs.getLong(26));
                if (!rs.wasNull()) {
                    advanceTG.setCode(rs.getString(27));
                    advanceTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(28)));
                    product.setAdvanceTurnoverGroup(advanceTG);
                }

                TurnoverGroup correctionsTG = new TurnoverGroup(rs.getLong(29));
                if (!rs.wasNull()) {
                    correctionsTG.setCode(rs.getString(30));
                    correctionsTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(31)));
                    product.setCorrectionsTurnoverGroup(correctionsTG);
                }
                
                TurnoverGroup washCOGTG = new TurnoverGroup(rs.getLong(32));
                if (!rs.wasNull()) {
                    washCOGTG.setCode(rs.getString(33));
                    washCOGTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(34)));
                }
                product.setWashCOGTurnoverGroup(washCOGTG);
                
                TurnoverGroup loanTG = new TurnoverGroup(rs.getLong(35));
                if (!rs.wasNull()) {
                    loanTG.setCode(rs.getString(36));
                    loanTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(37)));
                    product.setLoanTurnoverGroup(loanTG);
                }                
                
                TurnoverGroup rentNotRetTG = new TurnoverGroup(rs.getLong(38));
                if (!rs.wasNull()) {
                    rentNotRetTG.setCode(rs.getString(39));
                    rentNotRetTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(40)));
                    product.setRentNotRetTurnoverGroup(rentNotRetTG);
                }
                
                al.add(product);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // Only the result set and the statement are closed here. The connection comes from
            // Transaction and is left open for it to manage.
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc, long buID) throws ServerArchipelException {
        return getCollection(sc, buID, null);
    }

  @Override
  @SuppressWarnings("unchecked")
  public ArrayList getCollection(final SelectionCriteria sc, long buID, ITableRowHelper tableRowHelper) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    Product product = new Product();
    Language crtLanguage = this.getSession().getCurrentLanguage();
    final long languageID = crtLanguage.getID();
    final String crtLanguageID = String.valueOf(languageID);
    boolean selectOnlyCurrentPlant = false;
    boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(this.getSession());
    // With US tax definition the taxable country depends on the current plant's country; otherwise
    // the default taxable country is used. A null country drops the tax group join.
    Country country = isTaxDefinitionUS ?
      this.pdCountry.getTaxableCountry(
        this.getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(), false) :
        this.pdCountry.getTaxableCountry();
    
    boolean hasAmtSort = false;
    boolean hasMicross = false;
    boolean hasBDE = false;
    int minMaxQtyToDeliverSetting = 0;
    // If the setting cannot be read, it falls back to 0, which leaves the min/max quantity columns
    // out of both the SELECT and the read loop.
    try {
      minMaxQtyToDeliverSetting = AppServer.getIntSettingValue("MINMAXQTYTODELIVER");
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      minMaxQtyToDeliverSetting = 0;
    } 
    // The marker condition is only a flag; it is removed so getSQLWhere does not turn it into a
    // SQL condition.
    if (sc != null && sc.getConditionForField("selectOnlyForPlant") != null) {
      selectOnlyCurrentPlant = true;
      sc.removeCondition("selectOnlyForPlant", 1, "Y", 9);
    }
    boolean forCentralStockRoom = false;
    // Same pattern as above: the flag enables the default stock room columns and join, and the
    // condition itself must not reach the WHERE clause.
    if (sc != null && sc.getConditionForField("forCentralStockRoom") != null) {
      forCentralStockRoom = true;
      sc.removeCondition(sc.getConditionForField("forCentralStockRoom"));
    }
    // A NullPointerException from the module lookup is treated as the module being inactive.
    try {
      // check if there are BDE/Micross/AmtSort modules active
      try {
        hasBDE = AppServer.getInstance().hasModule("BDE");
      } catch (NullPointerException npe) {
        hasBDE = false;
      }
      try {
        hasMicross = AppServer.getInstance().hasModule("MICROSS");
      } catch (NullPointerException npe) {
        hasMicross = false;
      }
      try {
        hasAmtSort = AppServer.getInstance().hasModule("AMTSORT");
      } catch (NullPointerException e) {
        hasAmtSort = false;
      }
      String sqlColumns = " SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT.PACKINGSEQUENCE, "
          + " PRODUCT.PACKINGAMOUNT, PRODUCT.ACTIVE, PRODUCT.GARMENTSET, PRODUCT.PACK, "
          + "PRODUCT.MODEL, "
          + " PRODUCT.OCCUPANCYRELATED, PRODUCT.SPECIALSIZE, PRODUCT.VOLUMEUNITS, "
          + "PRODUCT.THEORETICALWEIGHT, "
          + " PRODUCT.LEGACYPRODUCTCODE, "
          + " PRODUCT.SOILCOUNTMETHOD, PRODUCT.RECORDPASSIVESTOCK, "
          + " PRODUCT.TYPEOFMERCHANDISE, PRODUCT.MINIMUMTURNAROUND, "
          + " PRODUCT.AUTOREPLACEMENT, PRODUCT.SHORTDESCRIPTION, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID)
          + ", "
          + PersistenceDelegate.getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID)
          + ", "
          + " PRODUCT.FABRIC_ID, FABRIC.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", crtLanguageID)
          + ", "
          + " PRODUCT.COLOR_ID, COLOR.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", crtLanguageID)
          + ", "
          + " PRODUCT.SUPPLIER_ID, SUPPLIER.SUPPLIERNUMBER, SUPPLIER.NAME, "
          + " PRODUCT.SIZETYPE_ID, SIZETYPE.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE", crtLanguageID)
          + ", "
          + " PRODUCT.WASHINGPROCESS_ID, WASHINGPROCESS.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.WASHINGPROCESS_ID", "WASHINGPROCESS", crtLanguageID)
          + ", "
          + " PRODUCT.PRODUCTGROUP_ID, PRODUCTGROUP.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCTGROUP_ID", "PRODUCTGROUP", crtLanguageID)
          + ", "
          + " PRODUCT.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORY.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", crtLanguageID)
          + ", "
          + " PRODUCT.PARENTPRODUCT_ID, a.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PARENTPRODUCT_ID", "PRODUCT", crtLanguageID)
          + ", "
          + " PRODUCT.REGISTRATIONUNIT_ID, REGISTRATIONUNIT.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.REGISTRATIONUNIT_ID", "REGISTRATIONUNIT", crtLanguageID)
          + ", "
          + " PRODUCT.SYSTEMUSER_ID, PRODUCT.TIMESTAMP, "
          + " a.PRODUCTGROUP_ID, PRODUCTGROUPa.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("a.PRODUCTGROUP_ID", "PRODUCTGROUP", crtLanguageID)
          + ", "
          + " a.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORYa.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("a.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", crtLanguageID)
          + ", "
          + " PRODUCT.INVOICECOLUMN, "
          + " PRODUCT.RENTTURNOVERGROUP_ID, PRODUCT.WASHTURNOVERGROUP_ID, "
          + " PRODUCT.REPLACEMENTTURNOVERGROUP_ID, PRODUCT.SALESTURNOVERGROUP_ID, PRODUCT.LOSSTURNOVERGROUP_ID, "
          + " PRODUCT.MAXWASHES, PRODUCT.UNIQUEPOOLITEM, PRODUCT.PUTUPTYPE, PRODUCT.EXCHANGEMETHOD, PRODUCT.EANNUMBER, "
          + " PRODUCT.FINISHINGCODE_ID, FINISHINGCODE.FINISHINGCODE, PRODUCT.FULFILLMENTGROUP, PRODUCT.STOREACTIVESTOCKLOCATION, "
          + " PRODUCT.MISPRODUCT_ID, MISPRODUCT.CODE, PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, PRODUCT.SQUAREMETERS, "; 
      if (hasMicross) {
        sqlColumns += " pdm.PRODUCT_ID, pdm.STORAGELINE, pdm.OVERFLOWLINE, pdm.OVERFLOWLINE2, pdm.CLEANLINE, "
                    + " pdm.AMBERWEIGHT, pdm.REDWEIGHT, pdm.OVERWEIGHT, pdm.DRYPROGRAM "; 
      } else {
        // Nine placeholder columns keep the column count identical to the Micross branch, so the
        // positional reads after this block use the same indexes in both cases.
        sqlColumns += " 0, 0, 0, 0, 0, 0, 0, 0, 0 "; 
      }
      sqlColumns += ", PRODUCT.MAXCARTQTY, " 
          + "  PRODUCT.ADVANCETURNOVERGROUP_ID" 
          + " , PRODUCT.CORRECTIONSTURNOVERGROUP_ID, PRODUCT.OPTIMAFACTOR, " 
          + "  PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID, RESIDUALVALUESCHEME.CODE, " 
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID", "RESIDUALVALUESCHEME", crtLanguageID)
              + " " 
              + " , PRODUCT.ABCCODE, null, ";
        if (hasBDE) {
            sqlColumns += " provgr.PROVISIONGROUP_ID"; 
          } else {
              // The literal 0 keeps the column position stable; it is read as a non-null ID of 0,
              // so a ProvisionGroup with ID 0 is set when BDE is inactive.
              sqlColumns += " 0 "; 
            }      
          sqlColumns += " , PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC, PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID ";
        
              sqlColumns += " , PRODUCT.PERCENTAGEFIRSTDELIVERY, PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID ";

       sqlColumns += " , PRODUCT.DELIVERFROMONPICKLISTRSC ";
        sqlColumns += " , PRODUCT.ALTERNATIVESIZERESERVATION ";
        if (country != null) {
          sqlColumns += ", TAXGROUP.TAXGROUP_ID, TAXGROUP.CODE,TAXGROUP.DESCRIPTION "; 
        } else {
          // Three null placeholders stand in for the tax group columns so later indexes do not
          // shift when no taxable country is found.
          sqlColumns += ", null, null, null "; 
        }
     sqlColumns += ", PRODUCT.REMARK, PRODUCT.REMARKFORWEB"  
     + " , PRODUCT.PRODUCTRANKING_ID, PRODUCTRANKING.RANKING ";
     // Optional columns appended here are read back only under the same flag, so every conditional
     // column added to the SELECT must be mirrored by the same condition in the read loop, in the
     // same order.
     if (forCentralStockRoom) {
    	 sqlColumns += ", PRODUCT.DEFAULTSTOCKROOM_ID, PRODUCT.FIXEDSTOCKROOM, S.CODE, S.NAME ";
     }
     if (minMaxQtyToDeliverSetting == 1) {
         sqlColumns += ", PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER "; 
     }
     sqlColumns += ", PRODUCT.LOANTURNOVERGROUP_ID, PRODUCT.EXTRABAG, PRODUCT.SALESONLY "; 
     String sqlTables = " from PRODUCT left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID "
          + "\tleft outer join WEIGHINGCATEGORY on PRODUCT.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID "
          + "\tleft outer join FINISHINGCODE on PRODUCT.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID "
          + "\tleft outer join RESIDUALVALUESCHEME on PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID "
          + "\tleft outer join MISPRODUCT on PRODUCT.MISPRODUCT_ID = MISPRODUCT.MISPRODUCT_ID "
          + "\tleft outer join PRODUCTRANKING on PRODUCT.PRODUCTRANKING_ID = PRODUCTRANKING.PRODUCTRANKING_ID ";
     // The country ID is placed directly in the join condition, so only the tax group for that
     // country is joined; products without one still appear through the outer join.
     if (country != null) { 
      sqlTables += "left outer join (PRODUCTTAX join TAXGROUP on "
          + "\t\t\t\t\t\t\t\t\tPRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID and "
          + "\t\t\t\t\t\t\t\t\tPRODUCTTAX.COUNTRY_ID = " + String.valueOf(country.getID()) + ") "
          + " on PRODUCTTAX.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
     }
     if (hasMicross) {
    	 sqlTables += "left outer join PRODUCTDETAILMICROSS pdm on PRODUCT.PRODUCT_ID = pdm.PRODUCT_ID ";
     }
     if (forCentralStockRoom) {
    	 sqlTables += " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID ";
     }
          sqlTables += " , FABRIC, COLOR, SUPPLIER, SIZETYPE, WASHINGPROCESS, REGISTRATIONUNIT, "
          + (selectOnlyCurrentPlant ? " PLANTPRODUCTSETTINGS PPS, " : "")
          + " \tPRODUCT a left outer join PRODUCTGROUP PRODUCTGROUPa on a.PRODUCTGROUP_ID = PRODUCTGROUPa.PRODUCTGROUP_ID "
          + " \t\tleft outer join WEIGHINGCATEGORY WEIGHINGCATEGORYa on a.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORYa.WEIGHINGCATEGORY_ID ";
    	 if (hasBDE) {
    	     sqlTables += "left outer join PROVISIONGROUP provgr on a.DEFAULTPROVISIONGROUP_ID = provgr.PROVISIONGROUP_ID ";
    	   }

      // PRODUCT a is the parent product, joined through PARENTPRODUCT_ID with an inner join, so a
      // product whose parent row is missing is not returned.
      String sqlWhere = " where " + " PRODUCT.SIZETYPE_ID = SIZETYPE.SIZETYPE_ID and "
          + " PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID and "
          + " PRODUCT.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID and "
          + " PRODUCT.COLOR_ID = COLOR.COLOR_ID and "
          + " PRODUCT.FABRIC_ID = FABRIC.FABRIC_ID and "
          + " PRODUCT.REGISTRATIONUNIT_ID = REGISTRATIONUNIT.REGISTRATIONUNIT_ID and "
          + " PRODUCT.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID ";
      
      final String whereClause = this.getSQLWhere(sc);
      if (whereClause != null) {
        sqlWhere += " and " + whereClause;
      }
      // A buID of -1 disables the business-unit filter; any other value keeps only products whose
      // product group belongs to an activity of that business unit.
      if (buID != -1) {
        sqlWhere += " and exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg "
          + " where BUSINESSUNIT_ID = ? and "
          + " BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
          + " pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
      }
      // PLANTPRODUCTSETTINGS is added to the FROM list only in this mode, so this join condition
      // must stay tied to the same flag.
      sqlWhere += (selectOnlyCurrentPlant ? " and PRODUCT.PRODUCT_ID = PPS.PRODUCT_ID AND PPS.PLANT_ID = ? " : "");

      final String sqlStatement = sqlColumns + sqlTables + sqlWhere;
      stmt = con.prepareStatement(sqlStatement);

      // Bind positions follow the order of placeholders in sqlWhere: first the selection criteria,
      // then the business unit, then the plant. With 3 criteria, buID goes to position 4 and the
      // plant ID to 5.
      int numberOfConditions = 0;
      if (whereClause != null) {
        this.doBindVariables(stmt, sc);
        if (sc != null) {
          numberOfConditions = sc.getNoConditions();
        }
      }
      if (buID != -1) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, buID);
      }
      if (selectOnlyCurrentPlant) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, this.getSession().getCurrentBusinessUnit().getPlant().getID());
      }
      rs = stmt.executeQuery();
      al = new ArrayList();
      // Columns are read strictly by position; idx must advance once for every selected column,
      // including skipped ones, or every later field reads the wrong column.
      while (rs.next()) {
        int idx = 1;
        long id = rs.getLong( idx++ );
        product = new Product(id, false);
        product.setCode( rs.getString( idx++ ) );
        product.setPackingSequence( rs.getInt( idx++ ) );
        product.setPackingAmount( rs.getShort( idx++ ) );
        product.setActive( "Y".equals(rs.getString( idx++ )) );
        product.setGarmentSet( "Y".equals(rs.getString( idx++ )) );
        product.setPack( "Y".equals(rs.getString( idx++ )) );
        product.setModel( "Y".equals(rs.getString( idx++ )) );
        product.setOccupancyRelated( "Y".equals(rs.getString( idx++ )) );
        product.setSpecialSize( "Y".equals(rs.getString( idx++ )) );
        product.setVolumeUnits( rs.getFloat( idx++ ) );
        product.setTheoreticalWeight( rs.getDouble( idx++ ) );
        product.setLegacyProductCode(rs.getString( idx++ ));
        product.setSoilCountMethod( rs.getInt( idx++ ) );
        product.setRecordPassiveStock( "Y".equals(rs.getString( idx++ ) ));
        product.setTypeOfMerchandise( rs.getInt( idx++ ) );
        product.setMinimumTurnAround( rs.getDouble( idx++ ) );
        product.setAutoReplacement( rs.getDouble( idx++ ) );
        product.setShortDescription( rs.getString( idx++ ) );
        product.addDescription(new DescriptionObject('X', crtLanguage, rs.getString( idx++ )));
        product.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString( idx++ )));
        product.setFabric( new Fabric(rs.getLong( idx++ ), rs.getString( idx++ ),
            new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        product.setColor( new Color(rs.getLong( idx++ ), rs.getString( idx++ ),
            new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        product.setSupplier( new Supplier(rs.getLong( idx++ ), false, rs.getInt( idx++ ), rs.getString( idx++ )));
        product.setSizeType( new SizeType(rs.getLong( idx++ ), rs.getString( idx++ ),
            new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        product.setWashingProcess( new WashingProcess(rs.getLong( idx++ ), 
            rs.getString( idx++ ), new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        // For a NULL foreign key the code and description columns are still present in the row, so
        // idx is advanced by two to skip them.
        long idProductGroup = rs.getLong( idx++ );
        if (rs.wasNull()) {
          product.setProductGroup(null);
          idx++;
          idx++; // code and description are skipped
        } else {
          product.setProductGroup( new ProductGroup(idProductGroup, rs.getString( idx++ ), new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        }
        long idWeighingCategory = rs.getLong( idx++ );
        if (rs.wasNull()) {
          product.setWeighingCategory(null);
          idx++;
          idx++; // code and description are skipped
        } else {
          product.setWeighingCategory(new WeighingCategory(idWeighingCategory, rs.getString( idx++ ), new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        }
        // The parent product's group and weighing category come later in the row, after the system
        // user and timestamp, and are filled in below.
        Product parentProduct = new Product( rs.getLong( idx++ ), rs.getString( idx++ ), new DescriptionObject('X', crtLanguage, rs.getString( idx++ )));
        product.setRegistrationUnit( new RegistrationUnit(rs.getLong( idx++ ),
            rs.getString( idx++ ), new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        product.setSystemUserID( rs.getLong( idx++ ) );
        product.setTimestamp(rs.getTimestamp( idx++ ));
        idProductGroup = rs.getLong( idx++ );
        if (rs.wasNull()) {
          parentProduct.setProductGroup(null);
          idx++;
          idx++;  // code and description are skipped
        } else {
          parentProduct.setProductGroup(new ProductGroup(idProductGroup, 
              rs.getString( idx++ ), new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        }
        idWeighingCategory = rs.getLong( idx++ );
        if (rs.wasNull()) {
          parentProduct.setWeighingCategory(null);
          idx++;
          idx++;  // code and description are skipped
        } else {
          parentProduct.setWeighingCategory(new WeighingCategory(idWeighingCategory, 
              rs.getString( idx++ ), new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        }
        product.setParentProduct(parentProduct);
        product.setInvoiceColumn(rs.getInt( idx++ ));
        long tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setRentTurnoverGroup(new TurnoverGroup(tgID));
        }
        tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setWashTurnoverGroup(new TurnoverGroup(tgID));
        }
        tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setReplacementTurnoverGroup(new TurnoverGroup(tgID));
        }
        tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setSalesTurnoverGroup(new TurnoverGroup(tgID));
        }
        tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setLossTurnoverGroup(new TurnoverGroup(tgID));
        }
        product.setMaxWashes(rs.getInt( idx++ ));
        product.setUniquePoolItem("Y".equals(rs.getString(idx++)));
        product.setPutUpType(rs.getInt(idx++));
        product.setExchangeMethod(rs.getInt(idx++));
        // A NULL EAN number is stored as -999 rather than 0.
        product.setEANNumber(rs.getLong(idx++));
        if (rs.wasNull()) {
          product.setEANNumber(-999L);
        }
        long finishingCodeID = rs.getLong(idx++); //null if no finishing code
        if (rs.wasNull()) {
          product.setFinishingCode(null); 
          idx++; // finishing code is skipped
        } else {
          product.setFinishingCode(new FinishingCode(finishingCodeID, rs.getString(idx++)));
        }
        product.setFulFillmentGroup( rs.getInt( idx++ ) );
        product.setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
        long misProductID = rs.getLong( idx++ );
        if (rs.wasNull()) {
          product.setMISProduct(null);
          idx++;
        } else {
          product.setMISProduct(new MISProduct(misProductID, rs.getString( idx++ ) ));
        }
        product.setBenchmarkRelevant("Y".equals(rs.getString(idx++)));
        Timestamp exportDate = rs.getTimestamp(idx++);
        product.setExportDate(rs.wasNull() ? null : exportDate) ;
        product.setSquareMeters(rs.getDouble(idx++));
        if (hasMicross) {
          product.setProductDetailMicross(new ProductDetailMicross());
          rs.getLong(idx++);
          if (!rs.wasNull()) {
            product.getProductDetailMicross().fillValues(product.getID(), rs.getInt(idx++), rs.getInt(idx++), rs.getInt(idx++), rs.getInt(idx++),
                rs.getDouble(idx++), rs.getDouble(idx++), rs.getDouble(idx++), rs.getInt(idx++));
          } else {
            idx+=8;
          }
        } else {
          // Without the Micross module the SELECT emits nine literal zeros in place of the pdm
          // columns, so all nine are skipped.
          idx+=9;
        }
        product.setMaxCartQty( rs.getInt( idx++ ) );
        tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setAdvanceTurnoverGroup(new TurnoverGroup(tgID));
        }
        tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setCorrectionsTurnoverGroup(new TurnoverGroup(tgID));
        }
        product.setOptimaFactor(rs.getInt( idx++ ));
        // The sort address is loaded with a separate lookup per product and uses no result-set
        // column, so idx is not advanced.
        if (hasAmtSort) {
          product.setSortAddress(this.pdSortAddressProduct.getSortAddress(id));
        }
        // When the scheme ID is NULL its code and description columns are skipped to keep idx
        // aligned.
        long rvsID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setDefaultResidualValueScheme( new ResidualValueScheme( rvsID ) );
          product.getDefaultResidualValueScheme().setCode( rs.getString( idx++ ) );
          product.getDefaultResidualValueScheme().addDescription(
              new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString( idx++ )) );
        } else {
          idx++; // skip residual value scheme code;
          idx++; // skip residual value scheme description
        }
        product.setABCCode(rs.getString(idx++));
        // This reads the literal null selected after ABCCODE, so wasNull() is always true here and
        // no wash COG turnover group is set from this query.
        tgID = rs.getLong(idx++);
        if (!rs.wasNull()) {
          product.setWashCOGTurnoverGroup(new TurnoverGroup(tgID));
        }
        long provisionGroup_ID = rs.getLong(idx++);
        if (!rs.wasNull()) {
          product.setDefaultProvisionGroup(new ProvisionGroup(provisionGroup_ID));
        } else {
          product.setDefaultProvisionGroup(null);
        }
        
        product.setMountingProduct("Y".equals(rs.getString(idx++)));
        product.setShowOnMountingOrder("Y".equals(rs.getString(idx++)));
        product.setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));
        product.setShowOnPickListRsc("Y".equals(rs.getString(idx++)));

        product.setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));

        long idGrade = rs.getLong(idx++);
        if(rs.wasNull()){
            product
            .setDefaultQualityGrade(null);
        }else{
            product
                .setDefaultQualityGrade(new QualityGrade(idGrade, false));
        }

        product.setPercentageFirstDelivery(rs.getInt(idx++));

        idGrade = rs.getLong(idx++);
        if(rs.wasNull()){
            product
                .setDefaultSalesGrade(null);
        }else{
            product
                .setDefaultSalesGrade(new QualityGrade(idGrade, false));
        }

        idGrade = rs.getLong(idx++);
        if(rs.wasNull()){
            product
                .setDefaultMountingGrade(null);
        }else{
            product
                .setDefaultMountingGrade(new QualityGrade(idGrade, false));
        }

        product.setDeliverFromOnPickListRSC(rs.getInt(idx++));
        product.setAlternativeSizeReservation("Y".equals(rs.getString(idx++)));
        // Tax group columns exist in every row: real ones when a country was found, null
        // placeholders otherwise, so both branches advance idx by three.
        if (country != null) {
          long idTaxGroup = rs.getLong(idx++);
          if (!rs.wasNull()) {
            product.setTaxGroup(new TaxGroup(idTaxGroup, rs.getString(idx++), 
                rs.getString(idx++), country));
          } else {
            idx++; // skip code
            idx++; // skip description
          }
        } else {
          idx++; // skip null taxgroup ID
          idx++; // skip null taxgroup code
          idx++; // skip null taxgroup description
        }
        product.setRemark(this.saveReader( rs.getCharacterStream(idx++) ));
        product.setRemarkForWeb(this.saveReader( rs.getCharacterStream(idx++) ));
        long idRanking = rs.getLong(idx++);
        if (!rs.wasNull()) {
          product.setProductRanking(new ProductRanking(idRanking));
          product.getProductRanking().setRanking(rs.getString(idx++));
        } else {
          product.setProductRanking(null);
          idx++; // increase idx for 'Ranking'
        }
        // These four columns exist only when forCentralStockRoom is set, matching the conditional
        // SELECT.
        if (forCentralStockRoom) {
        	long defaultStockRoomID = rs.getLong(idx++);
            if (!rs.wasNull()) {
              product.setDefaultStockroom(new StockRoom(defaultStockRoomID));
              product.setFixedStockRoom("Y".equals(rs.getString(idx++)));
              product.getDefaultStockroom().setCode(rs.getString(idx++));
              product.getDefaultStockroom().setName(rs.getString(idx++));
            } else {
            	idx++; // increase idx for 'FixedStockRoom'
            	idx++; // increase idx for  'S.CODE'
            	idx++; // increase idx for 'S.NAME'	
            }
        }
        // The min/max columns exist only when the setting equals 1; a NULL minimum leaves both
        // quantities unset.
        if (minMaxQtyToDeliverSetting == 1) {
          int minQtyToDeliver = rs.getInt(idx++);
          if (!rs.wasNull()) {
            product.setMinQtyToDeliver(minQtyToDeliver);
            product.setMaxQtyToDeliver(rs.getInt(idx++));
          } else {
            idx++; // increase idx for 'MaxQtyToDeliver'
          }
        }
        tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setLoanTurnoverGroup(new TurnoverGroup(tgID));
        }
        product.setExtraBag("Y".equals(rs.getString(idx++)));
        product.setSalesOnly("Y".equals(rs.getString(idx++)));
        boolean added = false;
        // With a row helper the mapped row object is collected instead of the Product itself.
        if (tableRowHelper != null) {
          Object obj = tableRowHelper.mapObjectToRow(product);
          added = al.add(obj);
          product = null;
        } else {
          added = al.add(product);
        }
        // A rejected add ends reading early and returns the rows collected so far.
        if (!added) {
          return al; // stop reading if the row has not been added
        }
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      al = null;
    } finally {
      // The result set and statement are closed here; the connection belongs to the transaction
      // and stays open.
      DbUtils.close(rs, stmt);
    }
    return al;
  }

	/**
	 * Overloaded method that wraps the onlyActive flag and passes no billing methods.
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, boolean onlyActive,
			boolean checkInvoiceBU, ArrayList allowedMerchandizeTypes)
			throws ServerArchipelException {
		// Boxing onlyActive makes this call pick the Boolean overload that takes billing methods
		// and checkInvoiceBU. A primitive argument would not match it. The null fills the
		// billing-method slot, so no billing filter is passed.
		return getProductListPerCustomer(customerID, businessUnitID, Boolean
				.valueOf(onlyActive), allowedMerchandizeTypes, null,
				checkInvoiceBU);
	}

	/**
	 * Overloaded method for basic product relationship retrieval
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
			Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			boolean activeProducts) throws ServerArchipelException {
		// The nine arguments, with a boxed activeProducts, select the protected overload that
		// takes unique-pool products. -1L fills the invoice business unit slot, and checkInvoiceBU
		// is always false here.
		return getProductListPerCustomer(customerID, businessUnitID, -1L,
				onlyActive, allowedMerchandizeTypes, null, null, Boolean
						.valueOf(activeProducts), false);
	}

	/**
	 * Overloaded method that also passes the ORS caller flag and the processing and internal BU IDs.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
			Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			boolean activeProducts, boolean isCalledFromORS,
			long processingBuID, long internalBuID)
			throws ServerArchipelException {
		// Argument order must match the fifteen-argument overload exactly. In that list the ORS
		// flag comes after two false flags, followed by the processing and internal BU IDs, a
		// false clean-count flag and no delivery date.
		return getProductListPerCustomer(customerID, businessUnitID, -1L,
				onlyActive, allowedMerchandizeTypes, null, null, Boolean
						.valueOf(activeProducts), false, false,
				isCalledFromORS, processingBuID, internalBuID, false, null);
	}

	/**
	 * Looks products up by invoice business unit instead of business unit.
	 */
	@SuppressWarnings({ "rawtypes" })
	public ArrayList getProductListPerCustomerInvBU(long customerID,
			long invoiceBusinessUnitID, Boolean onlyActive,
			ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods,
			Boolean onlyActiveProducts) throws ServerArchipelException {
		// -1L goes in the business unit slot and the invoice BU ID in the third slot. All three
		// filter flags are false and no delivery date is passed.
		return getProductListPerCustomer(customerID, -1L,
				invoiceBusinessUnitID, onlyActive, allowedMerchandizeTypes,
				allowedBillingMethods, null, onlyActiveProducts, false, false,
				false, null);
	}

    /**
     * Invoice business unit lookup that exposes the internal-processing, invoice-BU and
     * clean-count filters and a delivery date.
     */
    @SuppressWarnings({ "rawtypes" })
	public ArrayList getProductListPerCustomerInvBU(long customerID,
			long invoiceBusinessUnitID, Boolean onlyActive,
			ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods,
			Boolean onlyActiveProducts, boolean filterInternalProcessingCurrentBU,
			boolean checkInvoiceBU, boolean checkCleanCount, Date deliveryDate)
			throws ServerArchipelException {
		// -1L fills the business unit slot, and the invoice BU ID is passed third, as in the
		// shorter form.
		return getProductListPerCustomer(customerID, -1L,
				invoiceBusinessUnitID, onlyActive, allowedMerchandizeTypes,
				allowedBillingMethods, null, onlyActiveProducts, filterInternalProcessingCurrentBU, checkInvoiceBU, checkCleanCount, deliveryDate);
	}

	/**
	 * Overloaded method that restricts the list by billing methods.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
			Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			ArrayList allowedBillingMethods, boolean checkInvoiceBU)
			throws ServerArchipelException {

		// The trailing boolean resolves this to the seven-argument protected overload. -1L fills
		// its invoice BU slot.
		return getProductListPerCustomer(customerID, businessUnitID, -1L,
				onlyActive, allowedMerchandizeTypes, allowedBillingMethods,
				checkInvoiceBU);
	}

	/**
	 * Overloaded method that also takes the unique-pool products argument.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
			Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			ArrayList allowedBillingMethods, String uniquePoolProducts)
			throws ServerArchipelException {
		// A null onlyActiveProducts and a false checkInvoiceBU go to the nine-argument overload
		// together with the pool string.
		return getProductListPerCustomer(customerID, businessUnitID, -1L,
				onlyActive, allowedMerchandizeTypes, allowedBillingMethods,
				uniquePoolProducts, null, false);
	}

	@SuppressWarnings("rawtypes")
	protected ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
			long invoiceBusinessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			ArrayList allowedBillingMethods, boolean checkInvoiceBU)
			throws ServerArchipelException {
		return getProductListPerCustomer(customerID, businessUnitID, -1L,
				onlyActive, allowedMerchandizeTypes, allowedBillingMethods,
				null, null, checkInvoiceBU);
	}

	@SuppressWarnings({ "rawtypes" })
	protected ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
			long invoiceBusinessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			ArrayList allowedBillingMethods, String uniquePoolProducts,
			Boolean onlyActiveProducts, boolean checkInvoiceBU)
			throws ServerArchipelException {
		return getProductListPerCustomer(customerID, businessUnitID, -1L,
				onlyActive, allowedMerchandizeTypes, allowedBillingMethods,
				null, null, false, checkInvoiceBU, false, null);
	}

	/**
	 * Overloaded method that passes no ORS caller flag and no processing or internal BU IDs.
	 */
	@SuppressWarnings("rawtypes")
	protected ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
			long invoiceBusinessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			ArrayList allowedBillingMethods, String uniquePoolProducts,
			Boolean onlyActiveProducts, boolean filterInternalProcessingCurrentBU, boolean checkInvoiceBU,boolean checkCleanCount, Date deliveryDate) throws ServerArchipelException {
		// The ORS flag is fixed to false, and -1L is passed for both the processing and internal
		// BU IDs.
		return getProductListPerCustomer(customerID, businessUnitID,
				invoiceBusinessUnitID, onlyActive, allowedMerchandizeTypes,
				allowedBillingMethods, uniquePoolProducts, onlyActiveProducts, filterInternalProcessingCurrentBU, checkInvoiceBU, false, -1l, -1l,
				checkCleanCount, deliveryDate);
	}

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

			// Mirrors the business-unit exists clause above: internal BU replaces process BU only
			// when the INTERNALCALC module is present and internalBuID > 0. The ORS delivery-BU
			// lookup uses the same choice of ID.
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

			// Binds the current-business-unit exists clause, where the invoice-BU placeholder is
			// present only when checkInvoiceBU is set.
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

	/**
	 * @see IPDProduct#getAllProductsPerCustomerForStock(long, long, boolean)
	 */
	@Override
	public ArrayList getAllProductsPerCustomerForStock(final long businessUnitID , final long customerID ,final boolean onlyActive) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> resultArrayList = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "+
								" and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID AND  PRODUCT.RECORDPASSIVESTOCK ='Y' AND PRODUCTLISTPERCUSTOMER.CUSTOMERRELATED ='Y' ";

			// The business-unit filter is added only for a positive ID. Zero or a negative value
			// skips it, and then no placeholder is bound for it below.
			if (businessUnitID > 0) {
				sqlStatement += "and exists (select 1 " +
								"from CUSTOMERACTIVITIES, PRODUCTGROUP " +
								"where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and " +
								"CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? and " +
								"CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and " +
								"PRODUCTGROUP.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID) ";
			}

			// With onlyActive, a customer line must cover today inclusively at both ends.
			// Otherwise any line not yet inactive counts, including lines that only become active
			// in the future.
			if (onlyActive)
			{
				sqlStatement += " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ";
			}
			else
			{
				sqlStatement += " and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? ";
			}
			stmt = con.prepareStatement(sqlStatement);

			// Placeholders are numbered in the order the clauses were appended: customer, then the
			// optional business unit, then today's date. The conditions here must mirror the
			// string building above.
			int idx=1;
			stmt.setLong(idx++, customerID);

			if (businessUnitID > 0) {
				stmt.setLong(idx++, businessUnitID);
			}

			// Today is taken from the server clock at call time, not from the database.
			java.sql.Date today = new java.sql.Date (System.currentTimeMillis());
			stmt.setDate(idx++, today);
			rs = stmt.executeQuery();

			// The fetch size only sizes the list at the start and does not limit how many rows are
			// read.
			resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			Product product;
			while(rs.next())
			{
				// Column 1 is the distinct product ID. loadInfo fills in the rest of each product
				// one at a time.
				product = new Product(rs.getLong(1));
				this.loadInfo(product);
				resultArrayList.add(product);
			}
			// On any exception the handler is called and the method falls through to return null,
			// so callers must accept null as well as an empty list.
			return resultArrayList;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null ;
	}
	
	/**
	 * This method returns all the products that a distribution Point has.
	 *
	 *@param customerID contains the customer ID
	 *@param distribPointID contains the distribution point ID
	 *@param departmentID contains the department ID
	 *@param deliveryDate must be passed so we can check which dates have a standarddelivery for the given delivery date
	 *
	 *@exception ServerArchipelException
	 *@return ArrayList contains the products found per distribution point.
	 */
	@Override
	public ArrayList getAllProductsPerDistributionPoint(final long customerID, final long distribPointID, final long departmentID, final Date deliveryDate, final boolean onlySER)
		throws ServerArchipelException{
			// Convenience overload that does not restrict results to the pack-type filter
			// (isORPack false).
			return this.getAllProductsPerDistributionPoint(customerID, distribPointID, departmentID, deliveryDate, onlySER,false);
		}

	/**
	 *{@inheritDoc}
	 */
	@Override
	public ArrayList getAllProductsPerDistributionPoint(final long customerID, final long distribPointID, final long departmentID, final Date deliveryDate, final boolean onlySER, final boolean isORPack)
		throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> resultArrayList = null;
		String sqlStatement = null;
		
		try
		{						
			// Builds one statement whose placeholders are, in order: customer, distribution point,
			// department, then the delivery date twice. The optional onlySER and isORPack
			// fragments add no placeholders, so the fixed binding below stays valid whatever flags
			// are passed.
			sqlStatement = new StringBuilder("select distinct P.PRODUCT_ID \n")
			 .append("\t\t\t from  STANDARDDELIVERYLINE SDL\t\n")
             .append("             left outer join deliveryscheme ds on ds.deliveryscheme_id = sdl.deliveryscheme_id ,\n")
             .append("             STANDARDDELIVERY SD, \n")
             .append("             standarddeliveryamount sda, \n")
			 .append("\t\t\t        DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD ,\n")
             .append("             PRODUCT P , SIZEDEFINITION SZ, FINISHINGMETHOD FM, DAY D \t\n")
			 .append("\t\t\t where \n")
			 .append("\t\t\t       SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n")
			 .append("\t\t\t       DIP.ACTIVE = 'Y' AND  \n")
			 .append("\t\t\t       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND \n")
			 .append("\t\t\t       DEP.ACTIVE = 'Y' AND       \n")
			 .append("\t\t\t       DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n")
			 .append("\t\t\t       SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n")
			 .append("\t\t\t       PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND   \t\t\n")
			 .append("\t\t\t       DIP.DISTRIBUTIONPOINT_ID = ? and \n")
             .append("            DEP.DEPARTMENT_ID = ? and \n")
             .append("            SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE > ? AND \n")
             .append("            PLPD.PRODUCT_ID = P.PRODUCT_ID AND \n")
             .append("            P.TYPEOFMERCHANDISE <> 5 AND \n")
             .append("            PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND\n")
             .append("            PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID AND \n")
             .append("            sda.standarddeliveryline_id = sdl.standarddeliveryline_id and \n")
             .append("            sda.day_id = D.DAY_ID \n")
             .append(onlySER ? "and exists " +
                     "(select 1 " +
                     "from productlistpercustomer plpc " +
                     "            where plpc.productlistpercustomer_id = sdl.productlistpercustomer_id " +
                     "              and plpc.straightevenexchange = 'Y')" : "")
             .append(isORPack ? "and P.PACKTYPE = 2" : "")
             .append("            group by  SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n")
             .append(		 "\t\t \t       SDL.SEASON_ID, P.PRODUCT_ID, P.CODE,  \n")
             .append(		 "\t\t\t       SZ.SIZEDEFINITION_ID, SZ.CODE,  \n")
             .append(		 "\t\t\t       FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK\n")
			.toString();
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, distribPointID);
			stmt.setLong(3, departmentID);
			// The same delivery date fills both ends of the window: a line counts when it became
			// active on or before that date and goes inactive strictly after it. A line whose
			// DATEINACTIVE equals the delivery date is excluded.
			stmt.setDate(4, deliveryDate);
			stmt.setDate(5, deliveryDate);
			rs = stmt.executeQuery();
			
			// getFetchSize is only a driver hint used as the starting capacity. The list still
			// grows as rows are read, and a hint of zero is allowed.
			resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			Product product;
			while(rs.next())
			{
				// Only the ID comes from the query; loadInfo fills in the rest of the product, so
				// each row costs a further load.
				product = new Product(rs.getLong(1));
				this.loadInfo(product);
				resultArrayList.add(product);
			}
			return resultArrayList;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null ;
	}
	
	/** 
	 * This method will return a list of products they are related with an specific treatment check scheme.
	 * The products will return the basic values for code, descriptions, product group, fabric, washing process,
	 * type of merchandise and supplier.
	 * <br>If a selectionCriteria is passed a where clause that filters the data is created.
	 * 
	 * @return Returns the list of products of the specific treatment check scheme.
	 *
	 * @param treatmentCheckSchemeID The ID of the treatment check scheme.
	 * @param sc The selection criteria to filter the data that will be returned.
	 * 
	 * @throws ServerArchipelException With the exception that come from the server.
	 */
	@Override
	public ArrayList getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeID, SelectionCriteria sc) 
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> products = null;
		Product product;
		String sqlStatement = null;
		long langID;
		String whereClause;
		
		try
		{
			// Placeholders 1 to 4 are the session language, used for the product, product group,
			// fabric and washing process descriptions. Placeholder 5 is the treatment check
			// scheme. Extra filter placeholders from the selection criteria start at 6.
			sqlStatement = 
				"select product.code,\n" +
				"       (select pd.description\n" + 
				"          from product_desc pd\n" + 
				"         where pd.product_id = product.product_id\n" + 
				"           and pd.language_id = ?),\n" + 
				"       (select pg.code\n" + 
				"          from productgroup pg\n" + 
				"         where pg.productgroup_id = product.productgroup_id),\n" +
				"       (select f.code from fabric f where f.fabric_id = product.fabric_id),\n" + 
				"       (select wp.code\n" + 
				"          from washingprocess wp\n" + 
				"         where wp.washingprocess_id = product.washingprocess_id),\n" + 
				"       (select pgd.description\n" + 
				"          from productgroup_desc pgd\n" + 
				"         where pgd.productgroup_id =\n" + 
				"               (select pg.productgroup_id\n" + 
				"                  from productgroup pg\n" + 
				"                 where pg.productgroup_id = product.productgroup_id)\n" + 
				"           and pgd.language_id = ?),\n" + 
				"       (select fd.description\n" + 
				"          from fabric_desc fd\n" + 
				"         where fd.fabric_id =\n" + 
				"               (select f.fabric_id\n" + 
				"                  from fabric f\n" + 
				"                 where f.fabric_id = product.fabric_id)\n" + 
				"           and fd.language_id = ?),\n" + 
				"       (select wpd.description\n" + 
				"          from washingprocess_desc wpd\n" + 
				"         where wpd.washingprocess_id =\n" + 
				"               (select wp.washingprocess_id\n" + 
				"                  from washingprocess wp\n" + 
				"                 where wp.washingprocess_id = product.washingprocess_id)\n" + 
				"           and wpd.language_id = ?),\n" + 
				"       product.typeofmerchandise,\n" + 
				"       (select s.suppliernumber\n" + 
				"          from supplier s\n" + 
				"         where s.supplier_id = product.supplier_id),\n" + 
				"       (select s.name from supplier s where s.supplier_id = product.supplier_id),\n" +
				"       product.systemuser_id,\n" + 
				"\t\t\t\tproduct.timestamp\n" +
				"  from product where product.treatmentcheckscheme_id = ?\n";
			
			// A null where clause means no criteria filter; in that case neither the extra text
			// nor its bind variables are added.
			whereClause = this.getSQLWhere(sc);
			if(whereClause != null) sqlStatement += " and " + whereClause;

			stmt = con.prepareStatement(sqlStatement);
			// All description subselects use the current session language, so the text returned
			// depends on the caller's session.
			langID = this.getSession().getCurrentLanguage().getID();
			stmt.setLong(1, langID);
			stmt.setLong(2, langID);
			stmt.setLong(3, langID);
			stmt.setLong(4, langID);
			stmt.setLong(5, treatmentCheckSchemeID);
			// The index 6 follows the five fixed placeholders above. Adding a placeholder to the
			// base query means shifting this start index.
			if(whereClause != null) this.doBindVariables(6, stmt, sc);
			rs = stmt.executeQuery();

			products = new ArrayList<Product>(rs.getFetchSize());
			while(rs.next())
			{
				// Only the fields the select provides are set. The product has no ID, and the
				// related objects are fresh instances holding just a code or name.
				product = new Product();
				product.setCode(rs.getString(1));
				product.setShortDescription(rs.getString(2));
				product.setProductGroup(new ProductGroup());
				product.getProductGroup().setCode(rs.getString(3));
				product.setFabric(new Fabric());
				product.getFabric().setCode(rs.getString(4));
				product.setWashingProcess(new WashingProcess());
				product.getWashingProcess().setCode(rs.getString(5));
				// The column order here must match the select list. Columns 6 to 8 are read into
				// these setters even though the select fills them with the group, fabric and
				// washing process descriptions.
				product.setABCCode(rs.getString(6));
				product.setLegacyProductCode(rs.getString(7));
				product.setSortAddress(rs.getString(8));
				product.setTypeOfMerchandise(rs.getInt(9));
				product.setSupplier(new Supplier());
				// getInt returns 0 when the supplier number is SQL NULL, so a product without a
				// supplier shows supplier number 0.
				product.getSupplier().setSupplierNumber(rs.getInt(10));
				product.getSupplier().setName(rs.getString(11));
				product.setSystemUserID(rs.getLong(12));
				// Column 13 is the row timestamp.
				product.setTimestamp(rs.getTimestamp(13));
				products.add(product);
			}

			return products;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null ;
	}

	/**
	 * Maps a product property name to its database column or SQL expression.
	 */
	public String getDBColumnByPropertyName(String property)
	{
		// Throws IllegalArgumentException for an unknown property, so each filter or sort property
		// must be listed here. Names are matched exactly, and case matters. Several entries refer
		// to table aliases (a, pdm, PARENTPRODUCT, PRODUCT_DESC and others) that must exist in the
		// query that uses the column. The language-dependent entries place the current session
		// language ID directly into the SQL text.
		if(property.equals("description"))
			return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
			 		"PRODUCT", String.valueOf(this.getSession().getCurrentLanguage().getID()));
		else if(property.equals("code")) return "PRODUCT.CODE";
		else if(property.equals("longDescription"))
			return PersistenceDelegate.getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID",
			 	"PRODUCT", String.valueOf(this.getSession().getCurrentLanguage().getID()));
		else if(property.equals("shortDescription")) return "PRODUCT.SHORTDESCRIPTION";
		else if(property.equals("autoReplacement")) return "PRODUCT.AUTOREPLACEMENT";
		else if(property.equals("garmentSet")) return "PRODUCT.GARMENTSET";
		else if(property.equals("active")) return "PRODUCT.ACTIVE";
		else if(property.equals("legacyProductCode")) return "PRODUCT.LEGACYPRODUCTCODE";
		else if(property.equals("minimumTurnAround")) return "PRODUCT.MINIMUMTURNAROUND";
		else if(property.equals("model")) return "PRODUCT.MODEL";
		else if(property.equals("occupancyRelated")) return "PRODUCT.OCCUPANCYRELATED";
		else if(property.equals("pack")) return "PRODUCT.PACK";
		else if(property.equals("packingAmount")) return "PRODUCT.PACKINGAMOUNT";
		else if(property.equals("packingSequence")) return "PRODUCT.PACKINGSEQUENCE";
		else if(property.equals("recordPassiveStock")) return "PRODUCT.RECORDPASSIVESTOCK";
		else if(property.equals("soilCountMethod")) return "PRODUCT.SOILCOUNTMETHOD";
		else if(property.equals("specialSize")) return "PRODUCT.SPECIALSIZE";
		else if(property.equals("theoreticalWeight")) return "PRODUCT.THEORETICALWEIGHT";
		else if(property.equals("typeOfMerchandise")) return "PRODUCT.TYPEOFMERCHANDISE";
		else if(property.equals("volumeUnits")) return "PRODUCT.VOLUMEUNITS";
		else if(property.equals("parentProduct.code")) return "a.CODE";
		else if(property.equals("parentProduct")) return "PRODUCT.PARENTPRODUCT_ID";
		else if(property.equals("invoiceColumn")) return "PRODUCT.INVOICECOLUMN";
		else if(property.equals("maxWashes")) return "PRODUCT.MAXWASHES";
		else if(property.equals("exchangeMethod")) return "PRODUCT.EXCHANGEMETHOD";
		else if(property.equals("squareMeters")) return "PRODUCT.SQUAREMETERS";
		else if(property.equals("language_id")) return "PRODUCT_DESC.LANGUAGE_ID";
		else if(property.equals("businessunit_id")) return "BUSINESSUNITACTIVITIES.BUSINESSUNIT_ID";
		else if(property.equals("RANKING")) return "PRODUCTRANKING.RANKING";
		else if(property.equals("productGroup")) return "PRODUCT.PRODUCTGROUP_ID";
		else if(property.equals("parentproductgroup_id")) return "PARENTPRODUCT.PRODUCTGROUP_ID";		
		else if(property.equals("product_id")) return "PRODUCT.PRODUCT_ID";
		else if(property.equals("uniquePoolItem")) return "PRODUCT.UNIQUEPOOLITEM";
		else if(property.equals("putUpType")) return "PRODUCT.PUTUPTYPE";
		else if(property.equals("finishingcode")) return "FINISHINGCODE.FINISHINGCODE";
		else if(property.equals("fulfillmentgroup")) return "PRODUCT.FULFILLMENTGROUP";
		else if(property.equals("misproduct")) return "MISPRODUCT.CODE";
		else if(property.equals("benchmarkrelevant")) return "PRODUCT.BENCHMARKRELEVANT";
		else if(property.equals("storageLine")) return "pdm.STORAGELINE";
		else if(property.equals("overFlowLine")) return "pdm.OVERFLOWLINE";
		else if(property.equals("overFlowLine2")) return "pdm.OVERFLOWLINE2";
		else if(property.equals("cleanLine")) return "pdm.CLEANLINE";
		else if(property.equals("amberWeight")) return "pdm.AMBERWEIGHT";
		else if(property.equals("redWeight")) return "pdm.REDWEIGHT";
		else if(property.equals("overWeight")) return "pdm.OVERWEIGHT";
		else if(property.equals("dryProgram")) return "pdm.DRYPROGRAM";
		else if(property.equals("maxcartqty")) return "PRODUCT.MAXCARTQTY";
		else if(property.equals("optimafactor")) return "PRODUCT.OPTIMAFACTOR";
		else if(property.equals("packType")) return "PRODUCT.PACKTYPE";
		else if(property.equals("productGroupCode")) return 	"       (select pg.code\n" + 
				"          from productgroup pg\n" + 
				"         where pg.productgroup_id = product.productgroup_id)";
		else if(property.equals("fabricCode")) return "(select f.code from fabric f where f.fabric_id = product.fabric_id)";
		else if(property.equals("washingProcessCode")) return 	"       (select wp.code\n" + 
				"          from washingprocess wp\n" + 
				"         where wp.washingprocess_id = product.washingprocess_id)";
		else if(property.equals("productGroupDesc")) return 	"       (select pgd.description\n" + 
				"          from productgroup_desc pgd\n" + 
				"         where pgd.productgroup_id =\n" + 
				"               (select pg.productgroup_id\n" + 
				"                  from productgroup pg\n" + 
				"                 where pg.productgroup_id = product.productgroup_id)\n" + 
				"           and pgd.language_id = "+ this.getSession().getCurrentLanguage().getID() +")";  
		else if(property.equals("fabricDesc")) return 	"       (select fd.description\n" + 
				"          from fabric_desc fd\n" + 
				"         where fd.fabric_id =\n" + 
				"               (select f.fabric_id\n" + 
				"                  from fabric f\n" + 
				"                 where f.fabric_id = product.fabric_id)\n" + 
				"           and fd.language_id = " + this.getSession().getCurrentLanguage().getID() +")";
		else if(property.equals("washingProcessDesc")) return 	"       (select wpd.description\n" + 
				"          from washingprocess_desc wpd\n" + 
				"         where wpd.washingprocess_id =\n" + 
				"               (select wp.washingprocess_id\n" + 
				"                  from washingprocess wp\n" + 
				"                 where wp.washingprocess_id = product.washingprocess_id)\n" + 
				"           and wpd.language_id = " + this.getSession().getCurrentLanguage().getID() +")";
		else if(property.equals("supplierNumber")) return 	"       (select s.suppliernumber\n" + 
				"          from supplier s\n" + 
				"         where s.supplier_id = product.supplier_id)";
		else if(property.equals("supplierName")) return "(select s.name from supplier s where s.supplier_id = product.supplier_id)";
		else if(property.equals("productranking_id")) return "PRODUCT.PRODUCTRANKING_ID";
		else if(property.equals("lotnumberrequired")) return "PRODUCT.LOTNUMBERREQUIRED";
		else if(property.equals("minApprovalQty")) return "PRODUCT.MINAPPROVALQTY";
		else if(property.equals("totalPackWeight")) return "PRODUCT.TOTALPACKWEIGHT";
		else if(property.equals("packVolumeUnits")) return "PRODUCT.PACKVOLUMTEUNITS";
		else if (property.equals("materialBudgetProtection")) return  "(case PRODUCT.MATERIALMAINTENANCEPROTECTION\r\n" + 
				"         when 1 then\r\n" + 
				"          'Y'\r\n" + 
				"         else\r\n" + 
				"          'N'\r\n" + 
				"       END)"; 
		else if(property.equals("customGarmentCharge")) return "PRODUCT.CUSTOMGARMENTCHARGE";
		else if(property.equals("cleanRoomBatchPairScan")) return "PRODUCT.CLEANROOMBATCHPAIRSCAN";
		else if(property.equals("uhfTagged")) return "PRODUCT.UHFTAGGED";
		else throw new IllegalArgumentException("Wrong column property "+ property);
	}
	
	/**
	 * Properties with a known prefix are handed to the related delegate with the prefix removed.
	 * For example, "productGroup.code" is resolved as "code" by the product-group delegate. The
	 * color and fabric prefixes always map to the code column, whatever follows the dot. Anything
	 * without a listed prefix falls back to the product's own mapping.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if ( property.startsWith("supplier.") ) return PDSupplier.getDBColumnByPropertyName(property.substring(property.indexOf("supplier.") + "supplier.".length()));
		else if(property.startsWith("color.")) return "COLOR.CODE";
		else if(property.startsWith("fabric.")) return "FABRIC.CODE";
		else if(property.startsWith("productGroup.")) return PDProductGroup.getDBColumnByPropertyName(property.substring(property.indexOf("productGroup.") + "productGroup.".length()));
		else if(property.startsWith("sizeType.")) return PDSizeType.getDBColumnByPropertyName(property.substring(property.indexOf("sizeType.") + "sizeType.".length()));
		else if(property.startsWith("washingProcess.")) return PDWashingProcess.getDBColumnByPropertyName(property.substring(property.indexOf("washingProcess.") + "washingProcess.".length()));
		else if ( property.startsWith("weighingCategory.")) return PDWeighingCategory.getDBColumnByPropertyName(property.substring(property.indexOf("weighingCategory.") + "weighingCategory.".length()));
		else if(property.startsWith("taxgroup.")) return PDTaxGroup.getDBColumnByPropertyName(property.substring(property.indexOf("taxgroup.") + "taxgroup.".length()));
		else return getDBColumnByPropertyName(property);
	}

	@Override
	public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID) throws ServerArchipelException {
		return getInvoiceBusinessUnit(customerID, productID, false);
	}

	
	@Override
	public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean checkInternalBU) throws ServerArchipelException {
		// A null current business unit turns off both business-unit filters. Without this, the
		// overload that builds the SQL would call getID() on null when binding the filter
		// parameters.
		return getInvoiceBusinessUnit(customerID, productID,
				/*true when the "current business unit" of the engaged user is NULL*/
				(getSession().getCurrentBusinessUnit() == null),
				/*true when the "current business unit" of the engaged user is NULL*/
				(getSession().getCurrentBusinessUnit() == null),
				checkInternalBU);
	}

	@Override
	public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean excludeFilterForCurrentBUCustomerActivities, boolean excludeFilterForCurrentBUBusinessActivities) throws ServerArchipelException {
		return this.getInvoiceBusinessUnit(customerID, productID, excludeFilterForCurrentBUCustomerActivities, excludeFilterForCurrentBUBusinessActivities, false);
	}
	
	
	@Override
	public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean excludeFilterForCurrentBUCustomerActivities, boolean excludeFilterForCurrentBUBusinessActivities, boolean checkInternalBU) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// Customer IDs of -1 or below skip the two customer lookups and go straight to the
			// business-unit-activities lookup. The order is: customer activity first, then the
			// customer's default invoice business unit, then the product's business-unit
			// activities.
			if (customerID > -1) {
				//find invoice business unit for the customer
				sqlStatement = "select CA.INVOICEBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION " +
							" from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P, " +
							"BUSINESSUNIT BU" +
							" where CA.CUSTOMER_ID = ? and " +
							"CA.ACTIVITY_ID = PG.ACTIVITY_ID and  " +
							"P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  " +
							"BU.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID and " + 
							"P.PRODUCT_ID = ? ";
				// When the filter is on, the current business unit must not be null, because its
				// ID is bound below. With checkInternalBU the same ID is bound twice, so it can
				// match either the process business unit or the internal processing business unit.
				if(!excludeFilterForCurrentBUCustomerActivities)
				{
					sqlStatement += "AND (CA.PROCESSBUSINESSUNIT_ID = ? ";
					if(checkInternalBU)
					{
						sqlStatement += " OR CA.INTERNALPROCESSINGBU_ID = ?";
					}
					sqlStatement += ")";
				
				}
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				if(!excludeFilterForCurrentBUCustomerActivities)
				{
					stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
					
					if(checkInternalBU)
					{
						stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());
					}
				}
				rs = stmt.executeQuery();
				// Only the first row is used. If the customer activities match more than one
				// business unit, the row chosen depends on the order the database returns them in.
				if (rs.next()) {
					BusinessUnit bu = new BusinessUnit(rs.getLong(1));
					bu.setCode(rs.getString(2));
					bu.setDescription(rs.getString(3));
					return bu;
				} else {
					// The first result set and statement are closed here because stmt and rs are
					// reused for the fallback query. The finally block only closes the last pair.
					rs.close();
					stmt.close();
					//find the default invoice business unit of the customer
					sqlStatement = "select C.DEFAULTINVOICEBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION" +
							" from CUSTOMER C, BUSINESSUNIT BU" +
							" where C.CUSTOMER_ID = ? " +
							" and BU.BUSINESSUNIT_ID = C.DEFAULTINVOICEBUSINESSUNIT_ID ";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, customerID);
					rs = stmt.executeQuery();
					if (rs.next()) {
						BusinessUnit bu = new BusinessUnit(rs.getLong(1));
						bu.setCode(rs.getString(2));
						bu.setDescription(rs.getString(3));
						return bu;
					}
					rs.close();
					stmt.close();
				}
			}
			//find invoice business unit through the business unit activities of the product
			sqlStatement = "select BA.INVOICEDBYBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION" +
							" from BUSINESSUNITACTIVITIES BA, PRODUCTGROUP PG, PRODUCT P, " +
							"BUSINESSUNIT BU" +
							" where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
							"PG.ACTIVITY_ID = BA.ACTIVITY_ID and " +
							"P.PRODUCT_ID = ?  " +
							"and BU.BUSINESSUNIT_ID = BA.INVOICEDBYBUSINESSUNIT_ID " +
							(excludeFilterForCurrentBUBusinessActivities ? "" : " AND BA.BUSINESSUNIT_ID = ?");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			if(!excludeFilterForCurrentBUBusinessActivities)
			{
				// When this filter is on, the current business unit must not be null. Placeholder
				// 2 exists only in that case.
				stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
			}
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				return null;
			}
			else
			{
				BusinessUnit bu = new BusinessUnit(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				return bu;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public BusinessUnit getInternalProcessingBusinessUnitForProduct(long processBusinessUnitId, long customerID, long productID) throws ServerArchipelException {
		
		Connection con 	     = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs           = null;
		String sqlStatement    = null;
		BusinessUnit internalBu = null;
		try {
			sqlStatement = "SELECT ca.internalprocessingbu_id \n"+
			"FROM customeractivities ca, productgroup pg, product p \n"+
			"WHERE ca.customer_id = ? \n"+
			"      AND ca.activity_id = pg.activity_id \n"+
			"      AND pg.productgroup_id = p.productgroup_id \n"+
			"      AND p.product_id = ? \n"+
			"      AND ca.processbusinessunit_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, processBusinessUnitId);
	 		rs = stmt.executeQuery();
			
			if (rs.next()) {
				// The first getLong is read only so that wasNull() can be checked. Without it a
				// NULL column would read as 0 and become a business unit with ID 0.
				rs.getLong(1);
				if (!rs.wasNull()) {
					internalBu = new BusinessUnit(rs.getLong(1));
				}else {
					internalBu = null;
				}
			}
		} catch (Exception e) {
			internalBu = null;
			ExceptionHandlerServer.handle(e);
			return internalBu;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return internalBu;
	}
	
	/** get the default BusinessUnit associated with this product */
	@Override
	public BusinessUnit getProcessBusinessUnit(long customerID, long productID) throws ServerArchipelException {
		//try to search in the current site
		long plantID = getSession() == null || getSession().getCurrentBusinessUnit() == null || getSession().getCurrentBusinessUnit().getPlant() == null ? -1 : getSession().getCurrentBusinessUnit().getPlant().getID();
		
		//search in the plant
		BusinessUnit bu = getProcessBusinessUnit(customerID, productID, plantID);
		if(bu != null)
		{
			return bu;
		}
		
		//search again but now in all the plants
		return getProcessBusinessUnit(customerID, productID, -1);
		
	}

	
	/**
	 * plantID must be -1 or below to search all plants. Only the first matching row is returned,
	 * filled with the business unit code, plant, plant code and plant language.
	 */
	public BusinessUnit getProcessBusinessUnit(long customerID, long productID, long plantID) throws ServerArchipelException {
		Connection con 	     = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs           = null;
		String sqlStatement    = null;
		BusinessUnit bu 	   = null;		
		try {
			sqlStatement = new StringBuilder("select CA.PROCESSBUSINESSUNIT_ID , BU.PLANT_ID, PL.LANGUAGE_ID, BU.CODE , PL.CODE  ")
							.append(" from CUSTOMERACTIVITIES CA , PRODUCTGROUP PG, PRODUCT P, \n")
							.append("        BUSINESSUNIT BU, PLANT PL \n")
							.append(" \t\t\t\twhere CA.CUSTOMER_ID = ? and  \n")
							.append("\t\t\t\t\t\t\tCA.ACTIVITY_ID = PG.ACTIVITY_ID and  \n")
							.append("\t\t\t\t\t\t\tP.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  \n")
							.append("\t\t\t\t \t\t  P.PRODUCT_ID = ?  AND \n")
							.append("              BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID AND ")
							.append("\t\t\t\t\tPL.PLANT_ID = BU.PLANT_ID ")
							.append((plantID > -1 ? " AND PL.PLANT_ID = ? " : "")).toString();
 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			if(plantID > -1)
			{
				stmt.setLong(3, plantID);
			}
	 		rs = stmt.executeQuery();
			
			if (rs.next()) {
				bu = new BusinessUnit(rs.getLong(1));
				bu.setPlant(new Plant(rs.getLong(2)));
				bu.getPlant().setLanguage(new Language(rs.getLong(3)));
				bu.getPlant().setCode(rs.getString(5));
				bu.setCode(rs.getString(4));
				return bu;
			}
			rs.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return bu;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

	
	

	@Override
	public Product getInfoProduct(long productID) throws ServerArchipelException {
		Connection con 	     = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs           = null;
		String sqlStatement    = null;
		Product product         = null;
		try {
			sqlStatement = "select code, pack, parentproduct_id, TYPEOFMERCHANDISE, active, theoreticalweight from PRODUCT  where PRODUCT_ID =  ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
	 		rs = stmt.executeQuery();
			int idx =1;
			if (rs.next()) {
				product = new Product(productID);
				product.setCode(rs.getString(idx++));
				// pack and active are true only for the exact value "Y". A NULL value in either
				// column throws here, and the method then returns null.
				product.setPack(rs.getString(idx++).equals("Y"));
				// getLong returns 0 for a NULL parent, so a product without a parent still gets a
				// parent Product with ID 0.
				product.setParentProduct(new Product(rs.getLong(idx++)));
				product.setTypeOfMerchandise(rs.getInt(idx++));
				product.setActive(rs.getString(idx++).equals("Y"));
				product.setTheoreticalWeight(rs.getDouble(idx++));
				return product;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return product;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return product;
	}
	
	@Override
	public TreatmentCheckScheme getTreatmentCheckScheme(long productID) throws ServerArchipelException {
		Connection con 	     = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs           = null;
		String sqlStatement    = null;
		TreatmentCheckScheme tcs = null; 
		try {
			sqlStatement = "select TREATMENTCHECKSCHEME_ID from PRODUCT  where PRODUCT_ID =  ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
	 		rs = stmt.executeQuery();
			int idx =1;
			if (rs.next()) {
				// getLong returns 0 for a NULL scheme column, so a product without a scheme gets a
				// scheme with ID 0 rather than null. The method returns null only when the product
				// row itself is missing.
				tcs = new TreatmentCheckScheme(rs.getLong(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return tcs;
		} finally {
			DbUtils.close(rs, stmt);
		}
		//if we didnt find a scheme return null
		return tcs;
	}
	
	
	
	
	@Override
	public boolean checkForActiveLines(String tableName, long productID, long finishingMethodID, long sizeDefinitionID)  throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean found = false;
		try {
     		con = Transaction.getConnection();
			String sqlStatement="";
			// For this table the current-date placeholder comes before the product ID, so it is
			// bound first below. For PRODUCTLISTPERCUSTOMER it comes after.
			if(tableName.equals("PRODUCTLISTPERDISTRIBPOINT"))
			{
				sqlStatement = "select count(*) \n" +
									"from productlistperdistribpoint a , standarddeliveryline b \n"+
									"where a.productlistperdistribpoint_id = b.productlistperdistribpoint_id \n "+
									" and ? between b.dateactive and b.dateinactive \n "+
							  		" and product_id = ?";
			}
			else
			{
				// tableName is put straight into the SQL text. Only the product ID and filters are
				// bound as parameters.
				sqlStatement = new StringBuilder("SELECT COUNT(*) FROM ").append(tableName).append(" WHERE PRODUCT_ID = ? ").toString();
				
			}
			
			//special active for productsslistpercustomer
			if(tableName.equals("PRODUCTLISTPERCUSTOMER"))
			{
				sqlStatement = sqlStatement.concat(" AND ? between DATEACTIVE AND DATEINACTIVE ");
			}
			
			
			// -1 means "no filter" for finishingMethodID and sizeDefinitionID. These conditions
			// must be added in the same order as the bindings below.
			if (finishingMethodID != -1) {
				sqlStatement += " AND FINISHINGMETHOD_ID = ? ";
			}
			if (sizeDefinitionID != -1) {
				sqlStatement += " AND SIZEDEFINITION_ID = ? ";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if(tableName.equals("PRODUCTLISTPERDISTRIBPOINT"))
			{
				stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			}
			stmt.setLong(idx++, productID);
			
			//special active for productsslistpercustomer
			if(tableName.equals("PRODUCTLISTPERCUSTOMER"))
			{
				stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			}
			
			
			
			if (finishingMethodID != -1) {
				stmt.setLong(idx++, finishingMethodID);
				if (sizeDefinitionID != -1) {
					stmt.setLong(idx++, sizeDefinitionID);
				}
			} else if (sizeDefinitionID != -1) {
				stmt.setLong(idx++, sizeDefinitionID);
			}
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				if (rs.getLong(1) > 0) {
					found = true;
				}
			}
			return found;
		} catch (Exception e) {
			// The session's user profile name is sent along with the error. Any failure, including
			// a bad table name, is reported as "no active lines".
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod) throws ServerArchipelException {
		return getMerchandiseGarmentsPerCustomer(customerID, billingMethod, false);
	}
	
	
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException {
		//no filter on billing method
		return getMerchandiseGarmentsPerCustomer(customerID, 0, excludeConvertedPlpc);
	}
	
	

	//billing method = 0 => no filter on billing method
	/**
	 * excludeConvertedPlpc = true => exclude the product list per customer objects
	 * 							that have been converted
	 * 
	 * excludeConvertedPlpc = false => plpc that have been converted are also retrieved 
	 */
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod, boolean excludeConvertedPlpc) throws ServerArchipelException {
		Connection con 	     = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs           = null;
		ArrayList resultArrayList = null;
		String sqlStatement	   = null;
		try {
			sqlStatement = 
				"select distinct PRODUCT.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT" +	
				" where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and"  +
				" PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID" +
				" and PRODUCT.MODEL = 'Y'" +
				" and PRODUCT.TYPEOFMERCHANDISE = 2" +
				" and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID " +
				" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE "  
				;
			// billingMethod 0 or below adds no billing filter, in all three places it appears.
			if (billingMethod > 0) {
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ? ";
			}
			
			if(excludeConvertedPlpc)
			{
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" +
								"                 WHERE pc.productconversion_id = pcl.productconversion_id \n"+ 
								"                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n"+
								"                       AND pc.status = ? AND pc.startdate <= ?) ";
							
			}
			
			// The second branch returns parent products (PRODUCT_ID = PARENTPRODUCT_ID) that are
			// not models. The NOT EXISTS that follows drops a parent if one of its model children
			// is already listed for the same customer, so the first branch shows the child and
			// this branch does not show the parent as well. UNION ALL does not remove duplicates
			// across the two branches.
			sqlStatement += " union all " +
				" select distinct PRODUCT.PRODUCT_ID " +
				" from PRODUCTLISTPERCUSTOMER, PRODUCT " +
				" where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and  " +
				" PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " +
				" PRODUCT.MODEL != 'Y'" +
				" and PRODUCT.TYPEOFMERCHANDISE = 2 and " +
				" PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID " +
				" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE  " 	
				;
			if (billingMethod > 0) {
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ? ";
			}		
			// This subquery has its own customer, date and billing method placeholders, so those
			// three values are bound a second time, right after the ones for the outer second
			// branch.
			sqlStatement += " and not exists (SELECT B.PRODUCT_ID " +
							"from PRODUCTLISTPERCUSTOMER A, PRODUCT B " +
							"where A.CUSTOMER_ID = ? and " +
							"A.PRODUCT_ID = B.PRODUCT_ID and " +
							"B.MODEL = 'Y' and B.TYPEOFMERCHANDISE = 2 and " +
							"B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID " + 
							" and ? between A.DATEACTIVE and A.DATEINACTIVE  "
							;
			if(billingMethod > 0)
			{
				sqlStatement += " AND A.BILLINGMETHOD = ? ";
			}
							
			sqlStatement +=							")";
			
			if(excludeConvertedPlpc)
			{
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" +
								"                 WHERE pc.productconversion_id = pcl.productconversion_id \n"+ 
								"                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n"+
								"                       AND pc.status = ? AND pc.startdate <= ?) ";
							
			}
			
			// The placeholders are bound in the order they appear in the SQL: customer and date
			// for the first branch, then billing method and the conversion pair when used, then
			// customer, date and billing method for the second branch, then the same three for its
			// NOT EXISTS subquery, and last the second conversion pair. For example, with
			// billingMethod > 0 and excludeConvertedPlpc true there are 13 placeholders, and with
			// both off there are 6.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			Date sysDate = new Date(System.currentTimeMillis()); 
			stmt.setLong(index ++, customerID);
			stmt.setDate(index ++, sysDate); 

			if (billingMethod > 0) {
				stmt.setInt(index ++, billingMethod);
			}
			
			//=> exclude plpc that have been converted
			if(excludeConvertedPlpc)
			{
				// Status value 1 paired with startdate on or before today marks a conversion as in
				// effect. Only list entries used as the source of such a conversion are excluded.
				stmt.setInt(index ++, 1); //status in the table productconversion
				stmt.setDate(index ++, sysDate); //pc.startdate <= ?
				
			}
			
			stmt.setLong(index ++, customerID);
			stmt.setDate(index ++, sysDate); 
			if (billingMethod > 0) {
				stmt.setInt(index ++, billingMethod);
			}
			stmt.setLong(index ++, customerID);
			stmt.setDate(index ++, sysDate); 
			if (billingMethod > 0) {
				stmt.setInt(index ++, billingMethod);
			}
			
			//=> exclude plpc that have been converted
			if(excludeConvertedPlpc)
			{
				stmt.setInt(index ++, 1); //status in the table productconversion
				stmt.setDate(index ++, sysDate); //pc.startdate <= ?
			}
			
			rs = stmt.executeQuery();
			// The fetch size is used only as the starting capacity of the list.
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				//the product is a merchandise garment
				loadInfo(product);
				loadProductDefined(product, customerID);
				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);
			}
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(long customerID) throws ServerArchipelException {
		return this.getMerchandiseGarmentsPerCustomerMinimalInfo(customerID, false);
	}

	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo( long customerID,
			boolean excludeConvertedPlpc )
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> resultArrayList = null;
		String sqlStatement = null;
		try {
			sqlStatement = new StringBuilder(
					"select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, " )
							.append( this.getCFsDescriptionSubSelect( "PRODUCT.PRODUCT_ID", "PRODUCT" ) )
							.append( ", PRODUCT.SIZETYPE_ID" )
							.append(
									" from PRODUCTLISTPERCUSTOMER, PRODUCT " )
							.append(
									" where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " )
							.append( "PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " )
							.append( "PRODUCT.MODEL = 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and " )
							.append( "PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID " )
							.append( " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE " )
							.append( "and PRODUCTLISTPERCUSTOMER.DATEINACTIVE " ).toString( );
			// The NOT EXISTS clause adds two placeholders, so the binding below must add the same
			// two values under the same flag or the parameter count will not match.
			if ( excludeConvertedPlpc ) {
				sqlStatement = new StringBuilder( sqlStatement )
						.append(
								" AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" )
						.append(
								"                 WHERE pc.productconversion_id = pcl.productconversion_id \n" )
						.append(
								"                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n" )
						.append(
								"                       AND pc.status = ? AND pc.startdate <= ?) " ).toString( );
			}
			// UNION ALL keeps duplicates between the branches: the first returns model products
			// that have a parent, the second returns parent products that are not models.
			sqlStatement = new StringBuilder( sqlStatement ).append( " union all " )
					.append( " select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, " )
					.append( getCFsDescriptionSubSelect( "PRODUCT.PRODUCT_ID", "PRODUCT" ) )
					.append( ", PRODUCT.SIZETYPE_ID" )
					.append( " from PRODUCTLISTPERCUSTOMER, PRODUCT " )
					.append( " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and  " )
					.append(
							" PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " )
					.append(
							" PRODUCT.MODEL != 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and " )
					.append( " PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID " )
					.append( " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE "
							+ "and PRODUCTLISTPERCUSTOMER.DATEINACTIVE  " ).toString( );
			// Appended after the second branch's date condition so it filters only that branch; it
			// uses the same two placeholders as the first branch.
			if ( excludeConvertedPlpc ) {
				sqlStatement = new StringBuilder( sqlStatement )
						.append(
								" AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" )
						.append(
								"                 WHERE pc.productconversion_id = pcl.productconversion_id \n" )
						.append(
								"                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n" )
						.append(
								"                       AND pc.status = ? AND pc.startdate <= ?) " ).toString( );
			}
			stmt = con.prepareStatement( sqlStatement );
			int index = 1;
			Date sysDate = new java.sql.Date( System.currentTimeMillis( ) );
			// First placeholder is the language ID inside the description sub-select; bind order
			// must follow the text order of the placeholders: language, customer, date, then
			// status and start date only when the NOT EXISTS clause was appended, repeated for the
			// second branch.
			stmt.setLong( index++, getSession( ).getCurrentLanguage( ).getID( ) );
			stmt.setLong( index++, customerID );
			stmt.setDate( index++, sysDate );
			if ( excludeConvertedPlpc ) {
				// Status 1 is the conversion status that makes a price list line count as
				// converted; the same value is bound for both branches.
				stmt.setInt( index++, 1 );
				stmt.setDate( index++, sysDate );
			}
			stmt.setLong( index++, getSession( ).getCurrentLanguage( ).getID( ) );
			stmt.setLong( index++, customerID );
			stmt.setDate( index++, sysDate );
			if ( excludeConvertedPlpc ) {
				stmt.setInt( index++, 1 );
				stmt.setDate( index++, sysDate );
			}
			rs = stmt.executeQuery( );
			// The fetch size is only a capacity hint for the list and does not limit how many rows
			// are read.
			resultArrayList = new ArrayList<>( rs.getFetchSize( ) );
			while ( rs.next( ) ) {
				Product product = new Product( rs.getLong( 1 ) );
				product.setCode( rs.getString( 2 ) );
				DescriptionObject descObj = new DescriptionObject( );
				descObj.setLanguage( getSession( ).getCurrentLanguage( ) );
				descObj.setDescription( rs.getString( 3 ) );
				product.addDescription( descObj );
				product.setSizeType( new SizeType( rs.getLong( 4 ) ) );
				resultArrayList.add( product );
			}
			return resultArrayList;
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
			return null;
		} finally {
			DbUtils.close( rs, stmt );
		}
	}

	/**
	 * Like the minimal-info query, but a line outside its active date range is still returned when
	 * a product conversion with status 1 has started for the source product and is linked to this
	 * customer directly, through its debtor or through its master account.
	 */
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerForReplacement( long customerID )
			throws ServerArchipelException {

		Connection con = Transaction.getConnection( );
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> resultArrayList = null;
		String sqlStatement = null;
		try {
			sqlStatement = new StringBuilder(
					"select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, " ).append( this.getCFsDescriptionSubSelect( "PRODUCT.PRODUCT_ID", "PRODUCT" ) ).append( ", PRODUCT.SIZETYPE_ID" )
							.append(
									" from PRODUCTLISTPERCUSTOMER, PRODUCT " )
							.append(
									" where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " )
							.append( "PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " )
							.append( "PRODUCT.MODEL = 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and " )
							.append( "PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID " )
							.append(
									" and ((? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE) " )
							.append( "        or exists \n" )
							.append( "        (select 1 \n" )
							.append( "           from PRODUCTCONVERSION PC \n" )
							.append( "           join CUSTOMER C \n" )
							.append(
									"             on ((PC.CUSTOMERSELECTION = 0 and PC.CUSTOMER_LINK_ID = C.CUSTOMER_ID)  \n" )
							.append(
									"                or (PC.CUSTOMERSELECTION = 1 and PC.CUSTOMER_LINK_ID = C.DEBTOR_ID)  \n" )
							.append(
									"                or (PC.CUSTOMERSELECTION = 2 and PC.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID)) \n" )
							.append(
									"          where PC.SOURCEPRODUCT_ID = PRODUCT.PRODUCT_ID \n" )
							.append(
									"            and C.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n" )
							.append(
									"            and PC.STATUS = ? \n" )
							.append(
									"            and PC.STARTDATE <= ?)) \n" )
							.toString( );
			sqlStatement = new StringBuilder( sqlStatement ).append( " union all " )
					.append( " select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, " )
					.append( getCFsDescriptionSubSelect( "PRODUCT.PRODUCT_ID", "PRODUCT" ) )
					.append( ", PRODUCT.SIZETYPE_ID" )
					.append( " from PRODUCTLISTPERCUSTOMER, PRODUCT " )
					.append( " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and  " )
					.append(
							" PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " )
					.append( " PRODUCT.MODEL != 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and " )
					.append( " PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID " )
					.append(
							" and ((? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE)  " )
					.append( "       or exists \n" )
					.append( "        (select 1 \n" )
					.append( "           from PRODUCTCONVERSION PC \n" )
					.append( "           join CUSTOMER C \n" )
					.append(
							"             on ((PC.CUSTOMERSELECTION = 0 and PC.CUSTOMER_LINK_ID = C.CUSTOMER_ID)  \n" )
					.append(
							"                or (PC.CUSTOMERSELECTION = 1 and PC.CUSTOMER_LINK_ID = C.DEBTOR_ID)  \n" )
					.append(
							"                or (PC.CUSTOMERSELECTION = 2 and PC.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID)) \n" )
					.append(
							"          where PC.SOURCEPRODUCT_ID = PRODUCT.PRODUCT_ID \n" )
					.append(
							"            and C.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n" )
					.append(
							"            and PC.STATUS = ? \n" )
					.append(
							"            and PC.STARTDATE <= ?)) \n" )
					.toString( );
			stmt = con.prepareStatement( sqlStatement );
			int index = 1;
			java.sql.Date sysDate = new java.sql.Date( System.currentTimeMillis( ) );
			// Each branch takes five values in this order: language, customer, date, status,
			// conversion start date. The order must follow the placeholders in the text.
			stmt.setLong( index++, getSession( ).getCurrentLanguage( ).getID( ) );
			stmt.setLong( index++, customerID );
			stmt.setDate( index++, sysDate );
			stmt.setInt( index++, 1 );
			stmt.setDate( index++, sysDate );
			stmt.setLong( index++, getSession( ).getCurrentLanguage( ).getID( ) );
			stmt.setLong( index++, customerID );
			stmt.setDate( index++, sysDate );
			stmt.setInt( index++, 1 );
			stmt.setDate( index++, sysDate );
			rs = stmt.executeQuery( );
			resultArrayList = new ArrayList<>( rs.getFetchSize( ) );
			while ( rs.next( ) ) {
				Product product = new Product( rs.getLong( 1 ) );
				product.setCode( rs.getString( 2 ) );
				DescriptionObject descObj = new DescriptionObject( );
				descObj.setLanguage( getSession( ).getCurrentLanguage( ) );
				descObj.setDescription( rs.getString( 3 ) );
				product.addDescription( descObj );
				product.setSizeType( new SizeType( rs.getLong( 4 ) ) );
				resultArrayList.add( product );
			}
			return resultArrayList;
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
			return null;
		} finally {
			DbUtils.close( rs, stmt );
		}
	}

	/**
	 * Returns web-orderable garments for a customer, optionally limited to one wearer function; -1
	 * means no limit. The result has no duplicate products and is ordered by product ID.
	 */
	@Override
	public ArrayList getGarmentsForWEB( long customerID, long wearerFunctionID, long languageID )
			throws ServerArchipelException {

		Connection con = Transaction.getConnection( );
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> resultArrayList = null;
		String sqlStatement = null;
		final Boolean showLong = AppServer.getBooleanSettingValue( "SHOWLONGPRODUCTDESC" );
		try {
			// Model products, plus parent products that have no model in the customer's active list
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID, PRODUCTLISTPERCUSTOMER.CUSTOMCODE, PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION, PRODUCT.CODE, PRODUCT.IMAGE_ID, (select DESCRIPTION from PRODUCT_DESC where PRODUCT_ID = PRODUCT.PRODUCT_ID and LANGUAGE_ID = ?), (select LONGDESCRIPTION from PRODUCT_DESC where PRODUCT_ID = PRODUCT.PRODUCT_ID and LANGUAGE_ID = ?)" + " from PRODUCTLISTPERCUSTOMER, PRODUCT"
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " + "PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " + "PRODUCTLISTPERCUSTOMER.ORDERVIAWEB = 1 and " + "PRODUCT.MODEL = 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and "
					+ "PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID " + " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE " + "and PRODUCTLISTPERCUSTOMER.DATEINACTIVE  ";
			// Adds one placeholder, bound right after the first branch's date.
			if ( wearerFunctionID != -1 ) {
				sqlStatement = new StringBuilder( sqlStatement ).append( " and exists (select PRODUCT_ID from STANDARDINVENTORY " )
						.append( "where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and " )
						.append( "STANDARDINVENTORY.WEARERFUNCTION_ID = ?) " ).toString( );
			}
			// Parent products are listed only when no active model child of theirs is in the same
			// customer's list, so a parent and its model never both appear.
			sqlStatement = new StringBuilder( sqlStatement ).append( " union all " ).append( " select distinct PRODUCT.PRODUCT_ID, PRODUCTLISTPERCUSTOMER.CUSTOMCODE, PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION, " ).append( "PRODUCT.CODE, PRODUCT.IMAGE_ID, (select DESCRIPTION from PRODUCT_DESC where PRODUCT_ID = PRODUCT.PRODUCT_ID and LANGUAGE_ID = ?), " )
					.append( "(select LONGDESCRIPTION from PRODUCT_DESC where PRODUCT_ID = PRODUCT.PRODUCT_ID and LANGUAGE_ID = ?)  " ).append( " from PRODUCTLISTPERCUSTOMER, PRODUCT " ).append( " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and  " )
					.append( " PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " )
					.append( " PRODUCTLISTPERCUSTOMER.ORDERVIAWEB = 1 and " )
					.append( " PRODUCT.MODEL != 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and " )
					.append( " PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID " )
					.append(
							" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE " )
					.append(
							" and not exists (select B.PRODUCT_ID " )
					.append(
							"from PRODUCTLISTPERCUSTOMER A, PRODUCT B " )
					.append(
							"where A.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and " )
					.append(
							"A.PRODUCT_ID = B.PRODUCT_ID and " )
					.append(
							"B.MODEL = 'Y' and B.TYPEOFMERCHANDISE = 2 and " )
					.append(
							"B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID and " )
					.append(
							"? between A.DATEACTIVE and A.DATEINACTIVE) " ).toString( );
			if ( wearerFunctionID != -1 ) {
				sqlStatement = new StringBuilder( sqlStatement ).append( " and exists (select PRODUCT_ID from STANDARDINVENTORY " ).append( "where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and " ).append( "STANDARDINVENTORY.WEARERFUNCTION_ID = ?) " ).toString( );
			}
			// The ORDER BY applies to the whole UNION result. PRODUCT_ID is the first column name
			// shared by both branches.
			sqlStatement = new StringBuilder( sqlStatement ).append( "order by PRODUCT_ID" ).toString( );
			stmt = con.prepareStatement( sqlStatement );
			int index = 1;
			// Binding order for the first branch: description language, long description language,
			// customer, date, then wearer function if it is set. The second branch adds one more
			// date for the NOT EXISTS sub-select before its optional wearer function.
			stmt.setLong( index++, languageID );
			stmt.setLong( index++, languageID );
			stmt.setLong( index++, customerID );
			stmt.setDate( index++, new java.sql.Date( System.currentTimeMillis( ) ) );
			if ( wearerFunctionID != -1 ) {
				stmt.setLong( index++, wearerFunctionID );
			}
			stmt.setLong( index++, languageID );
			stmt.setLong( index++, languageID );
			stmt.setLong( index++, customerID );
			stmt.setDate( index++, new java.sql.Date( System.currentTimeMillis( ) ) );
			// The date for the NOT EXISTS sub-select, which checks whether a model child is
			// active.
			stmt.setDate( index++, new java.sql.Date( System.currentTimeMillis( ) ) );
			if ( wearerFunctionID != -1 ) {
				stmt.setLong( index++, wearerFunctionID );
			}
			rs = stmt.executeQuery( );
			resultArrayList = new ArrayList<>( rs.getFetchSize( ) );
			while ( rs.next( ) ) {
				Product product = new Product( rs.getLong( 1 ) );
				// The customer's custom code and custom description come first; the product's own
				// code fills in when the custom code is null.
				product.setCode( rs.getString( 2 ) );
				product.addDescription( new DescriptionObject( 'X', null, rs.getString( 3 ) ) );
				if ( product.getCode( ) == null ) {
					product.setCode( rs.getString( 4 ) );
				}
				long imageID = rs.getLong( 5 );
				if ( !rs.wasNull( ) ) {
					product.setImage( new Image( imageID ) );
				}
				// Because of the precedence here, an empty custom description is replaced by the
				// long description even when SHOWLONGPRODUCTDESC is off. A null custom description
				// is replaced only when the setting is on.
				if ( ( showLong && product.getStrDescription( ) == null ) || "".equals( product.getStrDescription( ) ) ) {
					product.setAllDescriptions( new ArrayList<>( ) );
					product.addDescription( new DescriptionObject( 'X', null, rs.getString( 7 ) ) );
				}
				// If the text is still null or empty, the short description in the requested
				// language is used, and after that a lookup in the session language.
				if ( product.getStrDescription( ) == null || "".equals( product.getStrDescription( ) ) ) {
					product.setAllDescriptions( new ArrayList<>( ) );
					product.addDescription( new DescriptionObject( 'X', null, rs.getString( 6 ) ) );
				}
				if ( product.getStrDescription( ) == null || "".equals( product.getStrDescription( ) ) ) {
					product.setAllDescriptions( new ArrayList<>( ) );
					product.addDescription( new DescriptionObject( 'X', null, DescriptionObjectPDHelper.getDescription( "PRODUCT", product.getID( ), getSession( ).getCurrentLanguage( ).getID( ), getSession( ).getLocale( ) ) ) );
				}
				// Guards against a product coming back more than once, for example when more than
				// one list line matches. This depends on how Product defines equality.
				if ( !resultArrayList.contains( product ) ) {
					resultArrayList.add( product );
				}
			}
			return resultArrayList;
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
			return null;
		} finally {
			DbUtils.close( rs, stmt );
		}
	}

	/**
	 * Returns null after the handler runs if the lookup fails, unless the handler itself throws.
	 */
	@Override
	public String getDescription( long parentID, long languageID )
			throws ServerArchipelException {
		try {
			return pdDescriptionObject.getDescription( parentID, languageID );
		} catch ( Exception ex ) {
			ExceptionHandlerServer.handle( ex );
		}
		return null;
	}

	@Override
	public String getLinkDescription( long parentID, long languageID ) throws ServerArchipelException {
		try {
			return pdLinkDescriptionObject.getDescription( parentID, languageID );
		} catch ( Exception ex ) {
			ExceptionHandlerServer.handle( ex );
		}
		return null;
	}

	/**
	 * Reads the emblem row for a product ID that is already set. A missing row raises
	 * ExhaustedResultSetException, which is passed to the handler with the product ID in the
	 * message.
	 */
	public void loadEmblemProduct( Connection conn, PersistentObject obj )
			throws ServerArchipelException, SQLException {
		EmblemProduct eProduct = ( EmblemProduct ) obj;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement( "select PRODUCT_ID, EMBLEMTYPE, EMBLEMFONT_ID, TEXTCOLOR_ID, BORDERCOLOR_ID, " + "SYSTEMUSER_ID, TIMESTAMP " + " from EMBLEMPRODUCT where PRODUCT_ID = ?" );
			stmt.setLong( 1, eProduct.getID( ) );
			rs = stmt.executeQuery( );
			if ( !rs.next( ) ) {
				throw new ExhaustedResultSetException( getResourceBundle( ).getString( "No_data_found" ) );
			}
			// Reading starts at column 2 because column 1 is PRODUCT_ID, which is already known.
			this.readDataIntoObjectEmblem( rs, eProduct, 2 );
		} catch ( Exception ex ) {
			ExceptionHandlerServer.handle( ex, "", getResourceBundle( ).getString( "msgPDProduct18" ) + "ID = " + eProduct.getID( ) + " " + getResourceBundle( ).getString( "msgPDProduct19" ), false, true );
		} finally {
			if ( rs != null ) {
				rs.close( );
			}
			DbUtils.close( stmt );
		}
	}

	/**
	 * Reads six columns from idx on: type, font, text color, border color, user, timestamp.
	 * Returns the next unread index; for example, idx 2 returns 8.
	 */
	public int readDataIntoObjectEmblem( ResultSet rs, EmblemProduct eProduct, int idx ) throws SQLException {
		long id;
		eProduct.setEmblemType( rs.getInt( idx++ ) );
		eProduct.setFont( new EmblemFont( rs.getLong( idx++ ) ) );
		id = rs.getLong( idx++ );
		// A NULL color ID gives a null color instead of a Color with ID 0.
		if ( rs.wasNull( ) ) {
			eProduct.setTextColor( null );
		} else {
			eProduct.setTextColor( new Color( id ) );
		}
		id = rs.getLong( idx++ );
		if ( rs.wasNull( ) ) {
			eProduct.setBorderColor( null );
		} else {
			eProduct.setBorderColor( new Color( id ) );
		}
		eProduct.setSystemUserID( rs.getLong( idx++ ) );
		eProduct.setTimestamp( rs.getTimestamp( idx++ ) );
		return idx;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void loadInfoForPrintQueue(Product product, Language language)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = new StringBuilder(
					"select MODEL.PARENTPRODUCT_ID, PROD.CODE, ")
							.append(PersistenceDelegate.getCFsDescriptionSubSelect(
									"MODEL.PARENTPRODUCT_ID", "PRODUCT"))
							.append(", MODEl.MODEL, ").append("MODEL.CODE, ")
							.append(PersistenceDelegate.getCFsDescriptionSubSelect(
									"MODEL.PRODUCT_ID", "PRODUCT"))
							.append(", ").append("MODEL.FABRIC_ID, FABRIC.CODE, ")
							.append(PersistenceDelegate.getCFsDescriptionSubSelect(
									"MODEL.FABRIC_ID", "FABRIC"))
							.append(", ").append("MODEL.WASHINGPROCESS_ID, WP.CODE, WP.SORTCODE ")
							.append(", ").append("MODEL.Abccode, \r\n")
							.append("       MODEL.Legacyproductcode ")
							.append("from PRODUCT PROD, PRODUCT MODEL, FABRIC, WASHINGPROCESS WP ")
							.append("where MODEL.PRODUCT_ID = ? and ")
							.append("MODEL.PARENTPRODUCT_ID = PROD.PRODUCT_ID and ")
							.append("MODEL.FABRIC_ID = FABRIC.FABRIC_ID and ")
							.append("MODEL.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID ").toString();

			stmt = con.prepareStatement(sqlStatement);
			// The first three parameters are the language IDs used by the three description
			// sub-selects, in SELECT order; the product ID is the fourth because the WHERE clause
			// comes after them.
			stmt.setLong(1, language.getID());
			stmt.setLong(2, language.getID());
			stmt.setLong(3, language.getID());
			stmt.setLong(4, product.getID());

			rs = stmt.executeQuery();
			// Exactly one row is expected for a model joined to its parent, fabric and washing
			// process; if any of those joins finds nothing, no row comes back and this throws.
			if (!rs.next())
			{
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			product.setParentProduct(new Product(rs.getLong(1)));
			product.getParentProduct().setCode(rs.getString(2));
			// The three descriptions are attached for the requested language only; other languages
			// are not loaded here.
			product.getParentProduct().addDescription(new DescriptionObject('X', language, rs.getString(3)));
			// The MODEL column is read as a flag; only the exact string "Y" counts as true, so
			// null or any other value gives false.
			product.setModel("Y".equals(rs.getString(4)));
			product.setCode(rs.getString(5));
			product.addDescription(new DescriptionObject('X', language, rs.getString(6)));
			product.setFabric(new Fabric(rs.getLong(7)));
			product.getFabric().setCode(rs.getString(8));
			product.getFabric().addDescription(new DescriptionObject('X', language, rs.getString(9)));
			product.setWashingProcess(new WashingProcess(rs.getLong(10)));
			product.getWashingProcess().setCode(rs.getString(11));
			product.getWashingProcess().setSortCode(rs.getString(12));
			product.setABCCode(rs.getString(13));
			product.setLegacyProductCode(rs.getString(14));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Inserts or updates the emblem data of a product in the DB
	 *
	 * @param conn connection to use
	 * @param obj the emblem product
	 * @param sysUserID modify user id (who is making the change)
	 * @param createOrStore true to insert, false to update
	 * @throws Exception if any error
	 */
	public void createOrStoreEmblemProduct(Connection conn, PersistentObject obj,
			long sysUserID, boolean createOrStore) throws Exception
	{
		EmblemProduct eProduct = (EmblemProduct) obj;
		PreparedStatement stmt = null;
		int index = 1;

		try
		{
			stmt = conn.prepareStatement(createOrStore
					? "insert into EMBLEMPRODUCT"
							+ "(PRODUCT_ID, EMBLEMTYPE, EMBLEMFONT_ID, TEXTCOLOR_ID, BORDERCOLOR_ID, SYSTEMUSER_ID, TIMESTAMP) "
							+ " values (?, ?, ?, ?, ?, ?, ?)"
					: "update EMBLEMPRODUCT "
							+ " set EMBLEMTYPE = ?, EMBLEMFONT_ID = ?, TEXTCOLOR_ID = ?,"
							+ "      BORDERCOLOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
							+ " where PRODUCT_ID = ?");

			// The parameter order differs between the two statements: the insert takes PRODUCT_ID
			// first, the update takes it last in the WHERE clause, so index starts at 1 and only
			// moves on when a value is bound.
			if (createOrStore)
			{
				stmt.setLong(index++, eProduct.getID());
			}
			stmt.setInt(index++, eProduct.getEmblemType());

			// Font, text color and border color are optional; a null reference is stored as a
			// NUMERIC null, not as ID 0.
			if (eProduct.getFont() == null)
			{
				stmt.setNull(index++, Types.NUMERIC);
			}
			else
			{
				stmt.setLong(index++, eProduct.getFont().getID());
			}

			if (eProduct.getTextColor() == null)
			{
				stmt.setNull(index++, Types.NUMERIC);
			}
			else
			{
				stmt.setLong(index++, eProduct.getTextColor().getID());
			}

			if (eProduct.getBorderColor() == null)
			{
				stmt.setNull(index++, Types.NUMERIC);
			}
			else
			{
				stmt.setLong(index++, eProduct.getBorderColor().getID());
			}
			stmt.setLong(index++, sysUserID);
			// The row is stamped with the application server's clock at the time of the call, not
			// the database's.
			stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

			if (!createOrStore)
			{
				stmt.setLong(index++, eProduct.getID());
			}
			stmt.executeUpdate();
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	public void removeEmblemProduct(Connection conn, PersistentObject obj) throws Exception
	{
		EmblemProduct eProduct = (EmblemProduct) obj;
		// The text color ID is read before the emblem row is deleted; a null text color throws
		// here, before anything is removed.
		long textColorID = eProduct.getTextColor().getID();

		PreparedStatement stmt = null;

		try
		{

			// The emblem row is deleted before the color it points to, so the reference is gone by
			// the time the color row is removed.
			stmt = conn.prepareStatement("delete from EMBLEMPRODUCT where PRODUCT_ID = ?");
			stmt.setLong(1, eProduct.getID());
			stmt.executeUpdate();

			// Closed explicitly because the variable is reused for the second statement, and the
			// finally block closes only the last one.
			stmt.close();

			stmt = conn.prepareStatement("delete from color where color_id = ?");
			stmt.setLong(1, textColorID);
			stmt.executeUpdate();
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * When a product moves to another product group, this gives customers who list the product or
	 * one of its variants under the old group a link to the new group. If the activity changed
	 * too, their customer activities are copied to the new activity.
	 */
	@SuppressWarnings("unchecked")
	protected void createPgpcAndCustomerActivities(Product product)
			throws ServerArchipelException
	{
		getSession().getSysUserProfile().getObjectID();
		long newPGID = product.getProductGroup().getID();
		long oldPGID = -1;
		long newActivityID = -1;
		long oldActivityID = -1;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = obvatia.dal.Transaction.getConnection();
			// Retrieve old product group
			String sqlStatement = "SELECT PG.PRODUCTGROUP_ID, PG.ACTIVITY_ID"
					+ " from PRODUCT, PRODUCTGROUP PG " + " WHERE PRODUCT_ID = ? "
					+ "and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, product.getID());
			rs = stmt.executeQuery();
			// If the product is not found, oldPGID stays -1. The method then goes on unless the
			// new group ID is also -1.
			if (rs.next())
			{
				oldPGID = rs.getLong(1);
				oldActivityID = rs.getLong(2);
			}
			DbUtils.close(stmt);
			DbUtils.close(rs);

			// Nothing to do when the group is unchanged; the following steps apply only on a real
			// move.
			if (oldPGID == newPGID)
			{
				return;
			}

			// Retrieve activity of the new product group
			sqlStatement = "select ACTIVITY_ID from PRODUCTGROUP where PRODUCTGROUP_ID = ?";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, newPGID);
			rs = stmt.executeQuery();
			// A missing group leaves newActivityID at -1, which then never equals a real old
			// activity ID.
			if (rs.next())
			{
				newActivityID = rs.getLong(1);
			}
			DbUtils.close(rs, stmt);

			// Select customers that have the old product group but not
			// the new one
			sqlStatement = "select PGPC.CUSTOMER_ID\n"
					+ "               from PRODUCTGROUPPERCUSTOMER PGPC\n"
					+ "              where PGPC.PRODUCTGROUP_ID = ?\n"
					+ "                and not exists (select X.PRODUCTGROUP_ID\n"
					+ "                                  from PRODUCTGROUPPERCUSTOMER X\n"
					+ "                                 where X.PRODUCTGROUP_ID = ?\n"
					+ "                                   and X.CUSTOMER_ID = PGPC.CUSTOMER_ID)\n"
					+ "                and exists (select distinct X.PRODUCT_ID\n"
					+ "                              from PRODUCTLISTPERCUSTOMER X\n"
					+ "                             where X.CUSTOMER_ID = PGPC.CUSTOMER_ID\n"
					+ "                               and (X.PRODUCT_ID = ? or exists (select PRODUCT_ID\n"
					+ "                                                                  from PRODUCT\n"
					+ "                                                                 where PARENTPRODUCT_ID = ?\n"
					+ "                                                                   and PRODUCT_ID != PARENTPRODUCT_ID)))";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, oldPGID);
			stmt.setLong(2, newPGID);
			stmt.setLong(3, product.getID());
			stmt.setLong(4, product.getID());

			rs = stmt.executeQuery();
			while (rs.next())
			{
				long customerID = rs.getLong(1);
				// add new PGPC for this customer
				// - don't add new PGPC in case current one exists
				if (pdProductGroupPerCustomer.existsProductGroupPerCustomer(newPGID,
						customerID))
				{
					continue;
				}
				ProductGroupPerCustomer pg = new ProductGroupPerCustomer();
				pg.setProductGroup(new ProductGroup(newPGID));
				pg.setCustomer(new Customer(customerID));
				pg.setActive(true);
				try
				{
					genericCreate(pg, false);
				}
				catch (Exception ex)
				{
					// A failed insert is logged and skipped so the remaining customers are still
					// processed.
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage() + " "
							+ newPGID + "/" + customerID);
				}
			}
			DbUtils.close(rs, stmt);

			// copy the customer activities of the old activity to the new
			// activity for customers of the new product group
			if (oldActivityID == newActivityID)
			{
				return;
			}

			// Each old activity row is copied to the new activity, keeping its business units,
			// cut-off date and frequency. This happens only if the customer has no row for the new
			// activity yet and the old process business unit also supports the new activity.
			sqlStatement = "select  newPGPC.CUSTOMER_ID, oldCA.PROCESSBUSINESSUNIT_ID , oldCA.INVOICEBUSINESSUNIT_ID, oldCA.CUTOFFDATE, oldCA.INVOICEFREQUENCY_ID"
					+ " FROM PRODUCTGROUPPERCUSTOMER newPGPC, CUSTOMERACTIVITIES oldCA "
					+ " WHERE newPGPC.CUSTOMER_ID = oldCA.CUSTOMER_ID"
					+ " AND oldCA.ACTIVITY_ID = ? and newPGPC.PRODUCTGROUP_ID = ? and "
					+ " NOT EXISTS (SELECT x.ACTIVITY_id from CUSTOMERACTIVITIES x "
					+ " WHERE x.ACTIVITY_ID = ? AND "
					+ " x.CUSTOMER_ID = newPGPC.CUSTOMER_ID "
					+ " ) AND "
					+ " EXISTS (SELECT newBUA.ACTIVITY_id from BUSINESSUNITACTIVITIES newBUA "
					+ " WHERE newBUA.ACTIVITY_ID = ? AND "
					+ " newBUA.BUSINESSUNIT_ID = oldCA.PROCESSBUSINESSUNIT_ID) ";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, oldActivityID);
			stmt.setLong(2, newPGID);
			stmt.setLong(3, newActivityID);
			stmt.setLong(4, newActivityID);

			rs = stmt.executeQuery();
			while (rs.next())
			{
				CustomerActivities cua = new CustomerActivities();
				cua.setActivity(new Activity(newActivityID));
				cua.setCustomer(new Customer(rs.getLong(1)));
				cua.setProcessBusinessUnit(new BusinessUnit(rs.getLong(2)));
				cua.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(3)));
				cua.setFinalInvoiceCreated(false);
				cua.setCutOffDate(rs.getDate(4));
				cua.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(5)));
				try
				{
					// Failed inserts here are ignored, so a customer whose copy fails simply has
					// no row for the new activity.
					genericCreate(cua, false);
				}
				catch (Exception ex)
				{
				}
			}
			DbUtils.close(stmt);
			DbUtils.close(rs);

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Links one customer to the product's group and makes sure the customer has a customer
	 * activity for that group's activity. The group is read from the database when the product has
	 * none.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void createPgpcAndCustomerActivities(Product product, Customer customer)
			throws ServerArchipelException
	{
		long newPGID = product.getProductGroup() != null
				? product.getProductGroup().getID() : -1L;
		// -1 marks a product without a group; the group is then loaded by product ID and set on
		// the product, and stays -1 if nothing is found.
		if (newPGID == -1L)
		{
			String sqlStatementPG = "SELECT PRODUCT.PRODUCTGROUP_ID FROM PRODUCT WHERE 0 = 0 ";

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PRODUCT.PRODUCT_ID",
					1, product.getID(),
					9);
			newPGID = ABSUtil.toLong(
					selectOneColumnGeneric(Transaction.getConnection(),
							sqlStatementPG, sc),
					-1L);
			product.setProductGroup(new ProductGroup(newPGID));
		}
		long newActivityID = -1;
		boolean hasInvoicePerActivity = false, hasBM2Excess = false;
		try
		{
			// If the module check fails, it counts as absent, so the standard cut-off logic is
			// used.
			hasInvoicePerActivity = AppServer.getInstance().hasModule("INVOICEPERACTIVITY");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot check module INVOICEPERACTIVITY");
			hasInvoicePerActivity = false;
		}

		try
		{
			hasBM2Excess = AppServer.getInstance().hasModule("BM2EXCESS");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Cannot check module BM2EXCESS");
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = obvatia.dal.Transaction.getConnection();

			if (product.getProductGroup().getActivity() == null)
			{
				// Retrieve activity of the new product group
				String sqlStatement = "SELECT PG.ACTIVITY_ID from PRODUCTGROUP PG"
						+ " WHERE PG.PRODUCTGROUP_ID =?";

				stmt = conn.prepareStatement(sqlStatement);
				stmt.setLong(1, newPGID);
				rs = stmt.executeQuery();
				if (rs.next())
				{
					newActivityID = rs.getLong(1);
				}
				DbUtils.close(stmt);
			}
			else
			{
				newActivityID = product.getProductGroup().getActivity().getID();
			}
			ProductGroupPerCustomer pg = new ProductGroupPerCustomer();
			pg.setProductGroup(new ProductGroup(newPGID));
			pg.setCustomer(customer);
			pg.setActive(true);
			// An existing link makes this insert fail; the failure is swallowed so the activity
			// step still runs.
			try
			{
				genericCreate(pg, false);
			}
			catch (Exception e)
			{

			}

			long existingProcessBUID = -1;

			String sqlStatement = "select ca.processbusinessunit_id from customeractivities ca where ca.customer_id = ? and ca.activity_id = ?";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setLong(2, newActivityID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				existingProcessBUID = rs.getLong(1);
			}
			DbUtils.close(stmt);
			DbUtils.close(rs);

			// -1 means no customer activity exists yet for this customer and activity; an existing
			// one is left untouched.
			if (existingProcessBUID == -1)
			{
				CustomerActivities cua = new CustomerActivities();
				cua.setActivity(new Activity(newActivityID));
				cua.setCustomer(customer);
				cua.setProcessBusinessUnit(
						new BusinessUnit(customer.getDefaultBU().getID()));
				// get info from business unit activities for direct invoice
				// for rent or all
				ArrayList cutOffDateAndInvoicingBU = null;

				if (customer.isDirectInvAllServices())
				{
					cutOffDateAndInvoicingBU = pdCustomerActivities
							.getCutOffDateAndInvoicingBU(customer.getID());
				}

				// Index 1 of the list is the invoicing business unit and index 0 the cut-off date.
				if (cutOffDateAndInvoicingBU != null)
				{
					cua.setInvoiceBusinessUnit(new BusinessUnit(
							(Long) cutOffDateAndInvoicingBU.get(1)));
				}
				else
				{
					cua.setInvoiceBusinessUnit(
							new BusinessUnit(customer.getDefaultInvoiceBU().getID()));
				}

				cua.setFinalInvoiceCreated(false);
				InvoiceFrequency invoiceFreq = pdCustomer
						.getCustomerDefaultFrequency(customer.getID());
				// A customer activity cannot be created without a frequency, so this aborts
				// instead of storing one without it.
				if (invoiceFreq == null)
				{
					throw new ServerArchipelException(
							"Invoice Frequency of Customer Activity related must be not null!",
							"");
				}
				cua.setInvoiceFrequency(invoiceFreq);
				try
				{
					Date dateActivitiesCombined = null;
					if (customer.isDirectInvAllServices())
					{
						if (cutOffDateAndInvoicingBU != null)
						{
							dateActivitiesCombined = (Date) cutOffDateAndInvoicingBU.get(0);
						}
						else
						{
							// Without business unit data, the cut-off is the day before the
							// customer became active, e.g. active on the 10th gives a cut-off on
							// the 9th.
							dateActivitiesCombined = ABSUtil.getDatePlusDays(
									customer.getDateActive(), -1);
						}
					}
					else
					{
						dateActivitiesCombined = ABSUtil.fromLongToDate(
								customerService.getCutOffDate(customer.getID(),
										customer.getDefaultInvoiceBU().getID(), false,
										invoiceFreq, hasInvoicePerActivity, false));
						SelectionCriteria sc = new SelectionCriteria();

						sc.addCondition("customer_id",
								1,
								customer.getID(),
								9);
						sc.addCondition("invoicebusinessunit",
								1,
								customer.getDefaultInvoiceBU().getID(),
								9);
						ArrayList data = genericGetAll(sc, CustomerActivities.class);

						// Only the first activity on this invoice business unit, with a valid
						// frequency, gets the invoice-per-activity default. Later ones keep the
						// computed date.
						if (hasInvoicePerActivity && invoiceFreq.getID() != -1
								&& data.size() < 1)
						{
							int clusterFinancialYearStart = pdCluster
									.getClusterFinancialYearStart(customer.getID(),
											invoiceFreq.getID());
							// A cluster financial year starting at 1 is treated as a calendar
							// year; any other start value marks a shifted financial year.
							boolean clusterFinancial = !(clusterFinancialYearStart == 1);
							dateActivitiesCombined = InvoiceFrequency
									.getDefaultCutOffDateForInvoicePerActivity(
											dateActivitiesCombined,
											invoiceFreq.getInvoiceFrequencyNumber(),
											clusterFinancial, clusterFinancialYearStart);
						}
						else if (dateActivitiesCombined == null)
						{
							// With the BM2EXCESS module and a non-zero rent period, the cut-off is
							// the last day of the month before activation. For example, activation
							// in March gives the end of February.
							if (hasBM2Excess && customer.getRentPeriod() != 0)
							{
								dateActivitiesCombined = ABSUtil.getLastMonthDate(
										ABSUtil.getDatePlusMonths(
												customer.getDateActive(), -1));
							}
							else
							{
								dateActivitiesCombined = ABSUtil.getDatePlusDays(
										customer.getDateActive(), -1);
							}
						}
					}
					// If the date logic throws, the exception is handled and the activity is still
					// inserted below, without a cut-off date having been set.
					cua.setCutOffDate(dateActivitiesCombined);
				}
				catch (Exception e)
				{
					ExceptionHandlerServer.handle(e);
				}
				try
				{
					genericCreate(cua, false);
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}

	}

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
		// poolItem is false here, while the two overloads that follow pass true.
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
			// that case, and the binding below uses the same test.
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
			// be bound in full before the second starts.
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
                // appear in the statement.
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
			// built so far, or null when the failure came before the list was created.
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

	/**
	 * A product can have another product as Model. A Model is a product base attributes with Parentproduct_id <> Product_ID
	 * Here this link is updated for all Models when the main product change attributes.
	 *
	 * @param product product to update
	 */
	private void updateModelsPerProduct(final Product product) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// Models are rows whose PARENTPRODUCT_ID points at the product but differ from it; the
			// product's own row is excluded, so only the copies follow its product group.
			sqlStatement = "UPDATE PRODUCT set PRODUCTGROUP_ID = ?, systemuser_id = ?, timestamp = ? where PARENTPRODUCT_ID = ? and PRODUCT_ID != PARENTPRODUCT_ID";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, product.getProductGroup().getID());
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, product.getID());

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(stmt);
		}
	}

	/**
	 * Determines if a product has some models
	 * @param productID Product_Id
	 * @return true if the product has models
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean hasModels(final long productID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		String sqlStatement = null;
		try {
			// The self-referencing row is excluded, so a product that is only its own parent
			// counts as having no models.
			sqlStatement = "select COUNT(*)  from PRODUCT where PARENTPRODUCT_ID = ? and PRODUCT_ID != PARENTPRODUCT_ID";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);

			rs = stmt.executeQuery();
			// COUNT always returns one row; false is also returned when the handler absorbs an
			// exception.
			if (rs.next()) {
				final int count = rs.getInt(1);
				return (count != 0);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * Delete the stock info at SKU level, when this product is delete on the database
	 * @param productID Product_Id
	 * @throws ServerArchipelException
	 */
	public void deleteStockInfo(final long productID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// Deletes only definitions whose every joined quantity group is zero; this is the exact
		// complement of the condition in existItemsInStock.
		final String sqlStatement = "DELETE STOCKDEFINITIONPERITEM  " +
									"WHERE STOCKDEFINITIONPERITEM_id IN " +
									"(SELECT A.STOCKDEFINITIONPERITEM_id " +
									"FROM STOCKDEFINITIONPERITEM A, STOCKRESERVATIONPERGRADE B, STOCKQUANTITY C " +
									" WHERE product_id = ? and " +
									"A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID AND " +
									"B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID AND " +
									"(C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE = 0 AND " +
									"B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED = 0 AND " +
									"B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED = 0))";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(stmt);
		}
	}

	/**
	 * Determines if a product has some items in stock for this product
	 * @param productID Product_Id
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existItemsInStock(final long productID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final String sqlStatement = " SELECT * FROM STOCKDEFINITIONPERITEM A, STOCKRESERVATIONPERGRADE B, STOCKQUANTITY C " +
									" WHERE product_id = ? and " +
									"A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID AND " +
									"B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID AND " +
									"(C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE <> 0 OR " +
									"B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED <> 0 OR " +
									"B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED <> 0)";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			// When the check fails, stock is assumed to exist, so callers lean towards refusing a
			// removal rather than permitting it.
			ExceptionHandlerServer.handle(e);
			return true;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * Determines if a product has some standard locations
	 * @param productID Product_Id
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existStandardLocations(final long productID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final String sqlStatement = " SELECT * FROM STANDARDLOCATIONPERPRODUCT " +
									" WHERE PRODUCT_ID = ? ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			// As with the stock check, a failure reports that locations exist.
			ExceptionHandlerServer.handle(e);
			return true;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * Determines product actions before product is removed
	 * @param id Product_Id
	 * @throws ServerArchipelException
	 */
	@Override
	protected void actionsBeforeRemovePO(final long id)
			throws ServerArchipelException {

		// Only stock rows whose on-hand, ordered and reserved quantities all sum to zero are
		// deleted first; rows still carrying quantities stay.
		deleteStockInfo(id);

		// Unlink the product links and delete the old-to-new item mappings that point to the product.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Links keep their rows but lose the product reference, and the change is stamped with
			// the current user and time.
			String sqlStatement = "update product_link set product_id = null, " +
									"SYSTEMUSER_ID = ? , TIMESTAMP = ? where product_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			// Closed explicitly so the statement can be reused for the second query; the finally
			// close covers the path where an exception occurs between the two.
			stmt.close();

			sqlStatement = "delete from olditemtonewitem where newproduct_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				obvatia.dal.DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Determines if passive stock is recorded for a product.
	 * Returns true if the product's recordpassivestock flag is 'Y' and false otherwise
	 *
	 * @param productID Product_Id
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean isRecordPassiveStock(final long productID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select recordpassivestock  from PRODUCT where PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				// A null flag throws here, and after the handler, this gives false, the same as
				// for a missing product.
				return rs.getString(1).equals("Y");
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * Checks if an EAN number is not used by any other product
	 *
	 * @param productID Product_Id of the product to leave out
	 * @param eanNumber EAN number to check
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean isEANNumberUnique(final long productID, final long eanNumber)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// Excluding the product's own id lets a product keep its current EAN when it is saved
			// again; for a new product, pass an id that matches no row.
			sqlStatement = "select count(*) from PRODUCT where PRODUCT_ID != ? and EANNUMBER = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);
			stmt.setLong(2, eanNumber);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return (rs.getInt(1) == 0);
			} else {
				// Unreachable in practice because COUNT always returns a row; if the handler
				// absorbs the exception, the method reports the EAN as not unique.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Get the fulfillment group of a product
	 * @param productID product
	 * @return the fulfillmentgroup id
	 * @throws ServerArchipelException 
	 */
	@Override
	public int getFulfillmentGroup(final long productID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select fulfillmentgroup  from product where product_id = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				// A NULL column reads as 0, which matches the result for a missing product.
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Get the type of merchandise
	 * @param productID product
	 * @return the type of merchandise id
	 * @throws ServerArchipelException 
	 */
	@Override
	public int getTypeOfMerchandise(final long productID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select typeofmerchandise from product where product_id = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				// A NULL column or a missing product both give 0.
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Retrive products which can be part of a bundle product
	 * Parameterized by shortdescription or product
	 */
	@Override
	public ArrayList<BundleProduct> getAllBundleProducts(final long customerID, final long productID, final String shortDesc, final boolean distinct)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BundleProduct> all = null;
		String sqlStatement = null;

		// Read the UNIQUEBUNDLESINGLEPRODUCT system setting; when it is 2 the bundle quantity starts from one, otherwise from two
		int uniqueBundleSingleProductSystemSetting = 1;
		try {
			uniqueBundleSingleProductSystemSetting = AppServer.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
		} catch (Exception exception) {
			ExceptionHandlerServer.handleWithLogOnly(exception, exception.getMessage());
			uniqueBundleSingleProductSystemSetting = 1;
		}

		try {
			final long sizestar_id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");

			sqlStatement = "select a.product_id , a.code , d.sizedefinition_id ," +
							"d.code ,e.finishingmethod_id ,e.code , b.packingamount, " +
							getCFsDescriptionSubSelect("a.product_id", "product", getSession().getCurrentLanguage().getID() + "") +
							"," +
							getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod", getSession().getCurrentLanguage().getID() + "") +
							" fin_descr, a.pack ";
			sqlStatement += ",a.shortdescription ";
			if (customerID > 0) {
				sqlStatement += ",plpc.custombundlesize ";
			}
			sqlStatement += " from product a ,productsize b, productfinishingmethod c, sizedefinition d, finishingmethod e ";

			if (customerID > 0) {
				sqlStatement += ", productlistpercustomer plpc ";
			}
			// With the setting at 2, a single unit already counts as a bundle quantity; any other
			// value, including the fallback of 1 when the setting cannot be read, requires at
			// least two units.
			int defaultBundleQuantity = (uniqueBundleSingleProductSystemSetting == 2) ? 1 : 2;
			sqlStatement += "where a.active = 'Y' and a.product_id = b.product_id and a.product_id = c.product_id " +
							"and b.sizedefinition_id = d.sizedefinition_id " +
							"and c.finishingmethod_id = e.finishingmethod_id " +
							((productID > 0) ? (" and a.product_id = " + productID) : "") +
							((customerID > 0) ?
							("and ((a.pack = 'Y') or (b.packingamount >= " + defaultBundleQuantity + " " + "or plpc.custombundlesize >= " + defaultBundleQuantity + ")) ") :
							("and ((a.pack = 'Y') or (b.packingamount >= " + defaultBundleQuantity + ")) ")) +
							" and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? ";

			if (customerID > 0) {
				sqlStatement += " and plpc.customer_id = ? and plpc.product_id = a.product_id " +
								" and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?) " +
								" and plpc.finishingmethod_id = c.finishingmethod_id and plpc.dateactive <= ? " +
								"and plpc.dateinactive >= ? ";
			}

			final boolean filterByShortDesc = shortDesc != null && !shortDesc.equals("");
			if (filterByShortDesc) {

				sqlStatement += " and UPPER(a.shortdescription) like UPPER(?)";
			}

			// An empty short description does not filter but still switches to ordering by short
			// description; only null keeps the code, sequence and finishing ordering.
			if (shortDesc != null) {
				sqlStatement += " order by a.shortdescription ";
			} else {
				sqlStatement += " order by a.code, b.sequencenumber, d.code, fin_descr";
			}

			stmt = con.prepareStatement(sqlStatement);

			// The '*' size definition is excluded from the product sizes, but with a customer it
			// is also accepted as a wildcard on the customer list size, so the same id is bound
			// twice.
			stmt.setLong(1, sizestar_id);
			if (customerID > 0) {
				stmt.setLong(2, customerID);
				stmt.setLong(3, sizestar_id);
				stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
				stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
			}
			if (filterByShortDesc) {
				// the short description parameter follows the customer parameters, if any
				stmt.setString((customerID > 0) ? 6 : 2, shortDesc + "%");
			}

			rs = stmt.executeQuery();
			all = new ArrayList<BundleProduct>();

			BundleProduct product;
			ProductSize ps;
			ProductFinishingMethod pfm;
			while (rs.next()) {
				product = new BundleProduct(rs.getLong(1));
				product.setCode(rs.getString(2));
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(8)));

				ps = new ProductSize(rs.getLong(3));
				ps.setCode(rs.getString(4));

				pfm = new ProductFinishingMethod(rs.getLong(5));
				pfm.setCode(rs.getString(6));
				pfm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(9)));

				ps.setPackingAmount(rs.getLong(7));
				product.setPack(rs.getString(10).equals("Y"));
				product.setShortDescription(rs.getString(11));

				// A customer-specific bundle size only replaces the packing amount when it is
				// above one; a null column reads as 0 and keeps the product size value.
				if ((customerID > 0) && (rs.getLong(12) > 1)) {
					ps.setPackingAmount(rs.getLong(12));
				}

				product.addProductSize(ps);
				product.addProductFinishingMethod(pfm);

				// Duplicates are decided by BundleProduct.contains/equals, so with distinct set,
				// later rows for the same product are dropped along with their size and finishing
				// method rather than merged.
				if (distinct) {
					if (!all.contains(product)) {
						all.add(product);
					}
				} else {
					all.add(product);
				}
			} // end of while
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}
		// Null is returned if an SQLException is handled before the list is created; other
		// exceptions are not caught here.
		return all;
	}

    @Override
    public ArrayList getAllSubstituteProducts(long productGroupID, long sizeID,
                                              boolean onlyAvailableStock) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = null;
        String sqlStatement = null;

        try {
            //SELECT PRODUCT DETAILS
            // per product: free non-unique stock plus free unique stock in the stock rooms servicing the current business unit
            sqlStatement = new StringBuilder(" select prodid, prodcode, proddescr, sum(a)  ")
                .append("from (select prodid, prodcode, proddescr, sum(NUN) a  ")
                .append("from (SELECT p.product_id prodid,  p.code prodcode, ")
                .append(this.getCFsDescriptionSubSelect("p.product_id", "product", getSession().getCurrentLanguage().getID() + ""))
                .append(" proddescr, ")
                .append(" SRPG.STOCKRESERVATIONPERGRADE_ID id, ")
                .append(" (")
                .append(" (select sum(SQ.QTYNONUNIQUE) ")
                .append("  from STOCKQUANTITY SQ ")
                .append("  where SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID) ")
                .append(" + SRPG.QTYNONUNIQUE - srpg.qtynonuniquereserved) NUN ")
                .append("FROM STOCKROOMSSERVICINGBU    SRBU, ")
                .append("  STOCKDEFINITIONPERITEM   SDPI, ")
                .append("  STOCKRESERVATIONPERGRADE SRPG, ")
                .append("  Product                  p ")
                .append(" WHERE SRBU.BUSINESSUNIT_ID = ? AND ")
                .append(" SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID AND ")
                .append(" SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND ")
                .append(" SDPI.PRODUCT_ID = p.product_id AND ")
                .append(sizeID > 0 ? " SDPI.SIZEDEFINITION_ID = ? AND " : "")
                .append(" p.productgroup_id = ? AND p.active = 'Y') ")
                .append(" where NUN > 0 ")
                .append(" group by prodid, prodcode, proddescr ")
                .append(" UNION ALL ")
                .append(" select prodid, prodcode, proddescr, sum(UN) a ")
                .append(" from (SELECT p.product_id prodid, ")
                .append(" p.code prodcode, ")
                .append(" ")
                .append(this.getCFsDescriptionSubSelect("p.product_id", "product", getSession().getCurrentLanguage().getID() + ""))
                .append(" proddescr, ")
                .append(" SRPG.STOCKRESERVATIONPERGRADE_ID id, ")
                .append(" (select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS) ")
                .append("   from STOCKQUANTITY SQ ")
                .append("   where SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID) - ")
                .append("       (srpg.qtyuniquereserved +srpg.qtyuniquewiithmodifreserved) UN ")
                .append(" FROM STOCKROOMSSERVICINGBU    SRBU, ")
                .append(" STOCKDEFINITIONPERITEM   SDPI, ")
                .append(" STOCKRESERVATIONPERGRADE SRPG, ")
                .append(" Product                  p ")
                .append(" WHERE SRBU.BUSINESSUNIT_ID = ? AND ")
                .append(" SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID AND ")
                .append(" SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND ")
                .append(" SDPI.PRODUCT_ID = p.product_id AND ")
                .append(sizeID > 0 ? " SDPI.SIZEDEFINITION_ID = ? AND " : "")
                .append(" p.productgroup_id = ? AND p.active = 'Y') ")
                .append(" where UN > 0 ")
                .append(" group by prodid, prodcode, proddescr ")
                .append(" order by 2) ")
                .append(" group by prodid, prodcode, proddescr ")
                .append(" order by prodcode ").toString();

            stmt = con.prepareStatement(sqlStatement);

            // Placeholders are bound in the order they appear in the SQL: business unit, optional
            // size, product group, once for the non-unique branch and again for the unique branch.
            // The size parameter is bound only when sizeID > 0, matching the conditional filter in
            // the text, so a size of zero or less searches all sizes.
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            if (sizeID > 0) {
                stmt.setLong(index++, sizeID);
            }
            stmt.setLong(index++, productGroupID);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            if (sizeID > 0) {
                stmt.setLong(index++, sizeID);
            }
            stmt.setLong(index++, productGroupID);

            rs = stmt.executeQuery();

            // The fetch size is only a starting capacity hint; the list grows as rows are added.
            all = new ArrayList(rs.getFetchSize());


            while (rs.next()) {
              SubstituteProduct sp = new SubstituteProduct();

              Product product = new Product(rs.getLong(1));
              product.setCode(rs.getString(2));
              product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));

              sp.setProduct(product);
              // The summed column can be SQL NULL, for instance when STOCKQUANTITY has no rows for
              // a reservation; wasNull leaves the quantity unset instead of recording zero.
              long qtyOnStock = rs.getLong(4);
              if (!rs.wasNull()) {
                sp.setQtyOnStock(qtyOnStock);
              }

              // A product with no recorded quantity is kept only when onlyAvailableStock is false;
              // with the flag set it must have a quantity above zero.
              if (!onlyAvailableStock || (onlyAvailableStock && sp.getQtyOnStock() != null && sp.getQtyOnStock() > 0)) {
                all.add(sp);
              }

            }

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

     /**
  *
  * Retrieve the list of all substitute sizes for specified size id, product id and the current business unit
  *
  * @param productID the determined product
  * @param sizeID the determined size
  * @param onlyAvailableStock Boolean
  * @return ArrayList of SubstituteSize
  */
 @Override
 public ArrayList getAllSubstituteSizes(long productID, long sizeID,
                                        boolean onlyAvailableStock) throws ServerArchipelException {
   Connection con = Transaction.getConnection();
     PreparedStatement stmt = null;
     ResultSet rs = null;
     ArrayList all = null;
     String sqlStatement = null;
     try {

         // One row per size and quality grade. Column 5 is free non-unique stock, column 6 the
         // total unique stock and column 7 the negated unique reservations, so the free unique
         // quantity is column 6 plus column 7. For example, 10 unique on hand with 3 reserved
         // gives 10 + (-3) = 7. Column 8 is the grade priority.
         sqlStatement = new StringBuilder("select d.sizedefinition_id,d.code,e.qualitygrade_id,e.code, \n ")
             .append("     sum((select sum(SQ.QTYNONUNIQUE)               from STOCKQUANTITY SQ")
             .append("              where SQ.STOCKRESERVATIONPERGRADE_ID =  c.STOCKRESERVATIONPERGRADE_ID)         + c.qtynonunique - c.qtynonuniquereserved),  \n ")
             .append("     sum((select sum(f.qtyunique+f.qtyuniquewithmodifications) \n")
             .append("\t\t\t  \t\tfrom stockquantity f where f.stockreservationpergrade_id = c.stockreservationpergrade_id)), \n")
             .append("\t\t\t -sum(c.qtyuniquereserved+c.qtyuniquewiithmodifreserved), e.priority  \n")
             .append("from stockdefinitionperitem a, stockroomsservicingbu b, stockreservationpergrade c, sizedefinition d, qualitygrade e  \n")
             .append("where b.businessunit_id = ? and  \n\t\t\t")
             .append("a.stockroom_id = b.stockroom_id and \n\t\t\t")
             .append("a.product_id = ? and  \n\t\t\t")
             .append(sizeID > 0? "a.sizedefinition_id = ? and " : "")
             .append("\n\t\t\ta.stockdefinitionperitem_id = c.stockdefinitionperitem_id and ")
             .append("\n\t\t\ta.sizedefinition_id = d.sizedefinition_id and  ")
             .append("\n\t\t\tc.qualitygrade_id = e.qualitygrade_id  ")
             .append("\ngroup by d.sizedefinition_id,d.code,e.qualitygrade_id,e.code, e.priority")
         .toString();

         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
         stmt.setLong(2, productID);
         // Parameter 3 exists only when sizeID > 0, because the size filter is added to the SQL
         // text only then.
         if(sizeID > 0)
         {
             stmt.setLong(3, sizeID);
         }
         rs = stmt.executeQuery();
         all = new ArrayList(rs.getFetchSize());
         ArrayList sizes = new ArrayList();
         while (rs.next()) {

             SubstituteSize ss = new SubstituteSize();
             SizeDefinition size = new SizeDefinition(rs.getLong(1));
             size.setCode(rs.getString(2));
             QualityGrade qg = new QualityGrade(rs.getLong(3));
             qg.setCode(rs.getString(4));
             qg.setPriority(rs.getInt(8));
             ss.setSize(size);
             ss.setQualityGrade(qg);
             ss.setQtyNonUnique(rs.getLong(5));
             ss.setQtyUnique(rs.getLong(6) + rs.getLong(7));


             // Reservations can exceed stock and give negative quantities. These are clamped to
             // zero so callers never see a negative amount.
             if (ss.getQtyNonUnique() < 0) {
                 ss.setQtyNonUnique(0L);
             }
             if (ss.getQtyUnique() < 0) {
                 ss.setQtyUnique(0L);
             }

             // The size objects go into the list of sizes already seen, which is used below to
             // avoid adding a size twice.
             if (!onlyAvailableStock ||
                     (onlyAvailableStock && (ss.getQtyNonUnique() > 0 || ss.getQtyUnique() > 0))) {
               all.add(ss);
               sizes.add(size);
           }

         }


         // without the stock restriction, the product's other sizes are listed too, with no quality grade
         if(!onlyAvailableStock)
         {
             ArrayList productSizes = genericLoadAll(productID, ProductSize.class);
             if(productSizes != null)
             {

                 Iterator it = productSizes.iterator();
                 while (it.hasNext())
                 {
                     ProductSize ps = (ProductSize) it.next();

                     if (ps.getCode().equals("*") || sizes.contains(new SizeDefinition(ps.getID())))
                     {
                       continue;
                     }


                     SubstituteSize ss = new SubstituteSize();
                     ss.setSize(new SizeDefinition(ps.getID()));
                     ss.getSize().setCode(ps.getCode());
                     // A null quality grade marks a size that is defined for the product but has
                     // no stock rows in the servicing stock rooms.
                     ss.setQualityGrade(null);
                     all.add(ss);
                 }
             }

         }

     }
     catch (Exception e) {
         ExceptionHandlerServer.handle(e);
     }
     finally {
         DbUtils.close(rs, stmt);
     }
     return all;
 }

     @Override
     public ArrayList getAllStockRoomProducts(long locationID) throws ServerArchipelException
     {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         ArrayList all = null;
         String sqlStatement = null;


         try {
                 //SELECT PRODUCT DETAILS
             sqlStatement = new StringBuilder("select distinct a.product_id , a.code , ")
                            .append(this.getCFsDescriptionSubSelect("a.product_id", "product", getSession().getCurrentLanguage().getID() + ""))
                            .append(" , A.USEGRADECATEGORYDEFECT ")
                            .append(" from product a , stockreservationpergrade srg, stockdefinitionperitem sdi, stockquantity sq  ")
                            .append(" where a.active = 'Y' and srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and ")
                            .append(" sq.stockreservationpergrade_id = srg.stockreservationpergrade_id and  ")
                            .append(" sdi.product_id = a.product_id and sq.stockroomlocation_id = ?").toString();

             stmt = con.prepareStatement(sqlStatement);

             stmt.setLong(1, locationID);

             rs = stmt.executeQuery();
             all = new ArrayList(rs.getFetchSize());

             while (rs.next())
             {
                 Product product = new Product(rs.getLong(1));
                 product.setCode(rs.getString(2));
                 product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage() , rs.getString(3)));
                 // Only the exact value "Y" enables the flag; null or any other value disables it.
                 product.setUseGradeCategoryDefect("Y".equals(rs.getString(4)));

                 all.add(product);
             }
         }
         catch (Exception e)
         {
             ExceptionHandlerServer.handle(e);
         }
         finally
         {
             DbUtils.close(rs, stmt);
         }
         return all;
     }

  /**
   * When createOrStore is true a row is inserted, otherwise the row for the product ID is updated.
   * The bind order differs between the two: PRODUCT_ID comes first for the insert and last for the
   * update, in the where clause. Errors are not handled here and go to the caller.
   */
  public void createOrStoreProductDetailMicross (Connection conn,
        PersistentObject obj, long sysUserID, boolean createOrStore) throws Exception
  {
        ProductDetailMicross productDetailMicross = (ProductDetailMicross)obj;
        PreparedStatement stmt = null;

        try
        {
            stmt = conn.prepareStatement(createOrStore ?
                "insert into PRODUCTDETAILMICROSS(PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, "
                +     "CLEANLINE, AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP) "
                +     " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                :
                "update PRODUCTDETAILMICROSS  set STORAGELINE = ?, OVERFLOWLINE = ?, OVERFLOWLINE2 = ?, "
                +     "     CLEANLINE = ?, AMBERWEIGHT = ?, REDWEIGHT = ?, OVERWEIGHT = ?, DRYPROGRAM = ?, "
                +     "     SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                +     " where PRODUCT_ID = ? "

            );

            int index = 1;
            if (createOrStore)
            {
                stmt.setLong(index++, productDetailMicross.getID());
            }
            stmt.setInt(index++, productDetailMicross.getStorageLine());
            stmt.setInt(index++, productDetailMicross.getOverFlowLine());
            stmt.setInt(index++, productDetailMicross.getOverFlowLine2());
            stmt.setInt(index++, productDetailMicross.getCleanLine());
            stmt.setDouble(index++, productDetailMicross.getAmberWeight());
            stmt.setDouble(index++, productDetailMicross.getRedWeight());
            stmt.setDouble(index++, productDetailMicross.getOverWeight());
            stmt.setInt(index++, productDetailMicross.getDryProgram());
            stmt.setLong(index++, sysUserID);
            // The timestamp is taken from the application server clock, not the database clock.
            stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
            if (!createOrStore)
            {
                stmt.setLong(index++, productDetailMicross.getID());
            }

            stmt.executeUpdate();
        }
        finally {
            DbUtils.close(stmt);
        }
  }

  /**
   * This reads the record for the object's ID into the object. If no row exists, an
   * ExhaustedResultSetException is raised and then passed to the handler along with the product ID
   * in the message.
   */
  public void loadProductDetailMicross(Connection conn, PersistentObject obj)
          throws ServerArchipelException, SQLException
  {
      ProductDetailMicross productDetailMicross = (ProductDetailMicross)obj;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
          stmt = conn.prepareStatement(
              "select PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, "
              + "       AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, "
              + "SYSTEMUSER_ID, TIMESTAMP "
              + " from PRODUCTDETAILMICROSS where PRODUCT_ID = ?");

          int index = 1;
          stmt.setLong(index++, productDetailMicross.getID());

          rs = stmt.executeQuery();
          if (rs.next())
          {
              // column 1 is PRODUCT_ID, already known
              readDataIntoObjectMicross(rs, productDetailMicross, 2);
          }
          else
            throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
      }
      catch (Exception ex) {
          ExceptionHandlerServer.handle(ex, "",
                  getResourceBundle().getString("msgPDProduct25") + " ID = "
                                                      + productDetailMicross.getID() + " " + getResourceBundle().getString("msgPDProduct19"),
                  false, true);
      }
      finally {
          if(rs != null)
          {
              rs.close();
          }
          DbUtils.close(stmt);
      }
  }

  /**
   * Reads ten consecutive columns starting at index, in the same order as the select in
   * loadProductDetailMicross. It returns the index just past the last column read, so a caller can
   * keep reading further columns.
   */
  public int readDataIntoObjectMicross(ResultSet rs,
      ProductDetailMicross productDetailMicross, int index) throws Exception {

      productDetailMicross.setStorageLine(rs.getInt(index++));
      productDetailMicross.setOverFlowLine(rs.getInt(index++));
      productDetailMicross.setOverFlowLine2(rs.getInt(index++));
      productDetailMicross.setCleanLine(rs.getInt(index++));
      productDetailMicross.setAmberWeight(rs.getDouble(index++));
      productDetailMicross.setRedWeight(rs.getDouble(index++));
      productDetailMicross.setOverWeight(rs.getDouble(index++));
      productDetailMicross.setDryProgram(rs.getInt(index++));
      productDetailMicross.setSystemUserID(rs.getLong(index++));
      productDetailMicross.setTimestamp(rs.getTimestamp(index++));

      return index;
  }

     @Override
     public void loadProductDefined(Product prod, long customerID) throws ServerArchipelException
     {
         PreparedStatement stmt = null;
         ResultSet rs = null;

         java.sql.Date now = new java.sql.Date(System.currentTimeMillis());

         // An inactive product is never marked as defined, and it returns without querying.
         if (!prod.isActive()) {
             prod.setProductDefined(false);
             return;
         }

         try {
             // The generated fragment expects three placeholders before product_id, in this order:
             // customer ID, then the current date twice.
             final String LOAD_PRODUCT_DEFINED =
                 " select "
                 +  PDWearerInventory.getExistPLPCForWearerInventory("PRODUCT", false, false)
                 + "   from PRODUCT where product_id = ? ";

             stmt = Transaction.getConnection().prepareStatement(LOAD_PRODUCT_DEFINED);

             int index = 1;
             stmt.setLong(index++, customerID);
             stmt.setDate(index++, now);
             stmt.setDate(index++, now);
             stmt.setLong(index++, prod.getID());

             rs = stmt.executeQuery();

             if (!rs.next())
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));

             // A NULL result from the fragment would cause a NullPointerException here, which is
             // then passed to the handler.
             prod.setProductDefined(rs.getString(1).equalsIgnoreCase("Y"));
         }

         catch (Exception ex) {
             ExceptionHandlerServer.handle(ex, "");
         }

         finally {
             try {
                 DbUtils.close(rs, stmt);
             }
             catch (Exception ex) {
               ExceptionHandlerServer.handle(ex, "");
             }
         }
     }

    /** Check whether the ProductDetailMicross record exists for given product
    *
    * @param conn Connection
    * @param productID ID of product, for which we are looking for ProductDetailMicross record
    * @return boolean if some row exists then yes , otherwise no
    */
   public boolean existsProductDetailMicross(Connection conn, long productID)
           throws ServerArchipelException, SQLException
   {
       PreparedStatement stmt = null;
       ResultSet rs = null;

       try {
           stmt = conn.prepareStatement(
                "SELECT PRODUCT_ID FROM PRODUCTDETAILMICROSS " +
                    "WHERE PRODUCT_ID = ? ");
           stmt.setLong(1, productID);
           rs = stmt.executeQuery();
           // This is false when no row exists. If the handler returns instead of throwing, the
           // method falls through to return false.
           return rs.next() && rs.getLong(1) == productID;
       }
       catch (Exception ex) {
           ExceptionHandlerServer.handle(ex, "");
       }
       finally {
           if(rs != null)
           {
               rs.close();
           }
           DbUtils.close(stmt);
       }

       return false;
   }

    public void removeProductDetailMicross(Connection conn, PersistentObject obj) throws Exception
    {

        ProductDetailMicross productDetailMicross = (ProductDetailMicross)obj;
        PreparedStatement stmt = null;

        try
        {
            // Deleting a product with no record affects zero rows and raises no error.
            stmt = conn.prepareStatement("delete from PRODUCTDETAILMICROSS where PRODUCT_ID = ?");
            stmt.setLong(1, productDetailMicross.getID());
            stmt.executeUpdate();
        }
        finally {
            DbUtils.close(stmt);
        }
    }

     @Override
     public long getNoOfCustGDefTaxChangedForProduct(long productID, long newTaxID) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         try{
             // This counts customers that have the product in a turnover group whose tax group
             // differs from newTaxID and that have no customer-specific tax definition for the
             // product. Those are the customers whose effective tax would change.
             String sqlStatement = "SELECT COUNT (DISTINCT CPTOGDEF.CUSTOMER_ID) FROM CUSTOMERPRODUCTTOGDEF CPTOGDEF, TURNOVERGROUP TG " +
                                         "WHERE CPTOGDEF.PRODUCT_ID = ? AND CPTOGDEF.TURNOVERGROUP_ID = TG.TURNOVERGROUP_ID AND TG.TAXGROUP_ID <> ? AND " +
                                         "NOT EXISTS (SELECT 1 FROM CUSTOMERPRODUCTTAXDEF CPTAXDEF      WHERE CPTAXDEF.CUSTOMER_ID = CPTOGDEF.CUSTOMER_ID " +
                                         "and CPTAXDEF.PRODUCT_ID = ?) ";
             stmt = con.prepareStatement(sqlStatement);
             stmt.setLong(1, productID);
             stmt.setLong(2, newTaxID);
             stmt.setLong(3, productID);
             rs = stmt.executeQuery();
             if(rs.next()){
                 return rs.getLong(1);
             }
         }
         catch (Exception e){
             ExceptionHandlerServer.handle(e);
         }finally
         {
             DbUtils.close(rs, stmt);
         }
         // The method returns 0 only when the handler swallows an error, because COUNT always
         // returns exactly one row.
         return 0;
     }

	@Override
	public ArrayList getAllProductListPerCustomerforPDAExport(long customer_id
			, long language_id, Date dateRoute) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			long sizestar_id = HelperService.getIDByCode("SIZEDEFINITION","CODE", "SIZEDEFINITION_ID", "*");
			// Rows are ordered by product id first, as the grouping loop needs. On the "AUS"
			// database the sizes are then ordered by size code, elsewhere by sequence number.
			sqlStatement = "select distinct P.PRODUCT_ID ," 
					   + " P.CODE, " 
					         + " (select PD.DESCRIPTION from PRODUCT_DESC pd  " 
					   + " where PD.PRODUCT_ID = P.PRODUCT_ID " 
					   + "   and PD.LANGUAGE_ID = ?), " 
					   + " PS.SIZEDEFINITION_ID, PS.SEQUENCENUMBER, SD.CODE " 
					   + " from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, PRODUCTSIZE PS, SIZEDEFINITION SD "
					   + " where PLPC.CUSTOMER_ID = ? "
					   + " and  PLPC.PRODUCT_ID = P.PRODUCT_ID "  
					   + " and  P.TYPEOFMERCHANDISE = " + 2
					   + " and ? < PLPC.DATEINACTIVE " 
					   + " and PLPC.SIZEDEFINITION_ID = ? " 
					   + " and P.PRODUCT_ID = PS.PRODUCT_ID " 
					   + " and SD.SIZEDEFINITION_ID  = PS.SIZEDEFINITION_ID "
					   + " and PS.SIZEDEFINITION_ID <> ? " 
					   + " and P.ACTIVE = ? "
					   + " and PS.ACTIVE = ? "
					   + " order by P.PRODUCT_ID" 				 
					   + ("AUS".equals(AppServer.getInstance().getDatabaseCode())
							   ? ",SD.CODE " : ",PS.SEQUENCENUMBER ");


			stmt = con.prepareStatement(sqlStatement);
			// must bind: items
			int index = 1;
			stmt.setLong(index++, language_id);
			stmt.setLong(index++, customer_id);
			stmt.setDate(index++, dateRoute);
			// The "*" size definition is bound twice. The first match keeps only list entries
			// defined for "*". The second keeps "*" itself out of the product's size list.
			stmt.setLong(index++, sizestar_id);
			stmt.setLong(index++, sizestar_id);
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			rs = stmt.executeQuery();			

			// The fetch size is only used as the starting capacity, and the list still grows as
			// needed.
			resultArrayList = new ArrayList(rs.getFetchSize());

			// must build: resultArrayList
			long prevprod   = -1;
			Product product = null;
			while (rs.next()) {

				// Rows arrive sorted by PRODUCT_ID, so all sizes of one product are consecutive. A
				// new product starts only when the id changes, and the finished one is stored at
				// that moment.
				if (prevprod != rs.getLong(1)) {
					if ( product  != null) {
						resultArrayList.add(product);
					}
					prevprod  =  rs.getLong(1);
					product   =  new Product(rs.getLong(1));
					product.setCode(rs.getString(2));
					product.addDescription(new DescriptionObject('X' , null , rs.getString(3) ));
					// fall back to the main product description
					if (product.getStrDescription()==null || "".equals(product.getStrDescription())) {
						product.setAllDescriptions(new ArrayList());
						product.addDescription( new DescriptionObject('X',null
						               ,DescriptionObjectPDHelper.getDescription(
								       "PRODUCT"
				                       ,product.getID(),getSession().getCurrentLanguage().getID()
				                       ,getSession().getLocale() ) ));		        
					}
				}

				// Every row carries one size, including the row that opened the product, so a
				// product with three sizes yields three addProductSize calls.
				ProductSize ps = new ProductSize(rs.getLong(4));
				ps.setCode(rs.getString(6));
				product.addProductSize(ps);

			}
			// The last product is never followed by an id change, so it is added here. With no
			// rows nothing is added and the list stays empty.
			if ( product  != null) {
				resultArrayList.add(product);
			}

			return resultArrayList;

		} catch (SQLException e) {
			// After the handler returns, the method falls through to return null instead of a
			// list.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	@Override
	public ArrayList getAllFinMethodPLPCForPDAExport(long customer_id, long prod_id, Date dateRoute) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {

			// FINISHINGMETHOD is joined only to restrict results to active finishing methods. Just
			// the ids are returned.
			sqlStatement =
				" select distinct PLPC.FINISHINGMETHOD_ID  " 
				+ " from PRODUCTLISTPERCUSTOMER PLPC , FINISHINGMETHOD FM "
				+ " where PLPC.CUSTOMER_ID = ? " 
				+ " and   PLPC.PRODUCT_ID = ? "
				+ " AND  PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
				+ " AND  FM.ACTIVE = ? "
				+ " and ? < PLPC.DATEINACTIVE " 
				+ " order by PLPC.FINISHINGMETHOD_ID ";

			stmt = con.prepareStatement(sqlStatement);
			// must bind: items
			int index = 1;
			stmt.setLong(index++, customer_id);
			stmt.setLong(index++, prod_id);
			stmt.setString(index++, "Y");
			stmt.setDate(index++,dateRoute);
			rs = stmt.executeQuery();			

			resultArrayList = new ArrayList(rs.getFetchSize());


			while (rs.next()) {

				// Only the id is set on each FinishingMethod.
				resultArrayList.add(new FinishingMethod(rs.getLong(1)));
			}                    

			return resultArrayList;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}
	@Override
	public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerId, long distributionPoint_id, int salesonly)
			throws ServerArchipelException {
		// Garments are included by default.
		return getGarmentsAndNonGarmentsForWorkOrder(customerId, distributionPoint_id, false, salesonly);
	}
	/**
	 * Loads the customer's model products, plus the parent products that have
	 * no model product of the same merchandise type in the customer's list.
	 * salesonly: 0 = rental only, 1 = sales only, anything else = no filter.
	 */
	@Override
	public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerId, long distributionPoint_id
			, boolean excludeGarments, int salesonly)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {

			sqlStatement = 
				"select distinct PRODUCT.PRODUCT_ID "    
				+ "from PRODUCTLISTPERCUSTOMER, PRODUCT "    
				+ "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "    
				+ "and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID "
				+ "and PRODUCT.MODEL = 'Y' "
				+ "and (" 
				+ (!excludeGarments? " (PRODUCT.TYPEOFMERCHANDISE = 2) or " : " ")
				+ " (PRODUCT.TYPEOFMERCHANDISE = 1)) and " 
				+ "PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID "
				+ " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE "
				;

			// The distribution point filter is added only for positive ids. Its bind is skipped
			// under the same condition, which keeps the placeholder count in step.
			if ( distributionPoint_id > 0 ) {
				sqlStatement +=
					  " and ((PRODUCT.UNIQUEPOOLITEM = 'Y' AND "
					+ "PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y') or "
					+ "exists (select 1 from productlistperdistribpoint plpdp where plpdp.distributionpoint_id = ? "
					+ " and plpdp.product_id = product.product_id))";				
			}
			
			// A salesonly of 0 adds one placeholder and 1 adds two. Any other value adds none, and
			// the bind blocks below follow the same three cases.
			if(salesonly == 0)
				sqlStatement += " and PRODUCT.SALESONLY = ? ";
			else if(salesonly == 1)
				sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) ";
			
			// The branches split on MODEL = 'Y' versus MODEL != 'Y', so union all does not produce
			// the same product from both.
			sqlStatement += 
				" union all "
				+ " select distinct PRODUCT.PRODUCT_ID "
				+ " from PRODUCTLISTPERCUSTOMER, PRODUCT "
				+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and  "
				+ " PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and "
				+ " PRODUCT.MODEL != 'Y' and "    
				+ "(" + (!excludeGarments? "(PRODUCT.TYPEOFMERCHANDISE = 2) or " : " ")
				+ " (PRODUCT.TYPEOFMERCHANDISE = 1)) and "
				+ " PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID "
				+ " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE "
				+ " and not exists (SELECT B.PRODUCT_ID "    
				+ "from PRODUCTLISTPERCUSTOMER A, PRODUCT B "    
				+ "where A.CUSTOMER_ID = ? and "    
				+ "A.PRODUCT_ID = B.PRODUCT_ID and "    
				+ "B.MODEL = 'Y' and "    
				+ "B.TYPEOFMERCHANDISE = PRODUCT.TYPEOFMERCHANDISE and "
				+ "B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID "
				+ " and ? between A.DATEACTIVE and A.DATEINACTIVE )"
				;
            if ( distributionPoint_id > 0 ) {
                sqlStatement +=
                      " and ((PRODUCT.UNIQUEPOOLITEM = 'Y' AND "
                    + "PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y') or "
                    + "exists (select 1 from productlistperdistribpoint plpdp where plpdp.distributionpoint_id = ? "
                    + " and plpdp.product_id = product.product_id))";              
            }
			
            if(salesonly == 0)
				sqlStatement += " and PRODUCT.SALESONLY = ? ";
			else if(salesonly == 1)
				sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) ";

			stmt = con.prepareStatement(sqlStatement);

			// Bind order must follow placeholder order across both union branches. That order is
			// customer, date, the optional distribution point, then the optional sales
			// placeholders (one for 0, two for 1). The second branch repeats this pattern after
			// its extra customer and date for the not-exists subquery.
			int index = 1;
			stmt.setLong(index++, customerId);          // 1st param set
			// Each branch's active-date check uses the current time at binding.
			stmt.setDate(index++, new Date( System.currentTimeMillis() ));  // 2nd param
			if ( distributionPoint_id > 0 ) {
				stmt.setLong(index++, distributionPoint_id);
            }
            if(salesonly == 0)
				stmt.setString(index++, "N");
			else if(salesonly == 1){
				stmt.setString(index++, "N");
				stmt.setInt(index++, 4);
			}

			// Binding starts here for the second branch. Its customer and date come first, then
			// the customer and date inside the not-exists subquery.
			stmt.setLong(index++, customerId);    // 2nd select 1st param
			stmt.setDate(index++, new Date( System.currentTimeMillis() ));  // 2nd select 2nd param
			stmt.setLong(index++, customerId);    // 2nd select 3rd param
			stmt.setDate(index++, new Date( System.currentTimeMillis() ));  // 2nd select 4th param
			if ( distributionPoint_id > 0 ) {
				stmt.setLong(index++, distributionPoint_id);
			}
            if(salesonly == 0)
				stmt.setString(index++, "N");
			else if(salesonly == 1){
				stmt.setString(index++, "N");
				stmt.setInt(index++, 4);
			}
				
			rs = stmt.executeQuery();                         
			resultArrayList = new ArrayList(rs.getFetchSize());

			while (rs.next()) {

				// build return objects
				Product product = new Product(rs.getLong(1));
                // Each product is fully loaded and then given its modification groups, which costs
                // extra queries per returned row.
                loadInfo(product);      
				// load the modification groups of each product
				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);    

			}
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);                
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}
	
	@Override
	public long getMaxLegacyProductCode() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		try {
			// The value comes from a database function selected from dual, and only the first
			// column of the first row is read.
			sqlStatement = "select getmaxlegacyproductcode() from dual ";

			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			// With no row from the function, 0 is returned. The same 0 is returned after a handled
			// exception.
			if (!rs.next())
				return 0;

			return rs.getLong(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return 0;
	}
	
	@Override
	public ArrayList getCollectionToExportForLeanLift(SelectionCriteria sc) 
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = new ArrayList();

		String sqlStatement = null;
		long languageID = getSession().getCurrentLanguage().getID();
		try {
			
			// legacy codes are exported when present, otherwise the regular codes
			sqlStatement = 
				new StringBuilder("select ")
				.append("PRODUCT.PRODUCT_ID , coalesce(PRODUCT.LEGACYPRODUCTCODE, PRODUCT.CODE), ")
				.append(getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
				.append(", ").append("PRODUCT.VOLUMEUNITS, SIZEDEFINITION.SIZEDEFINITION_ID, ")
				.append("coalesce(SIZEDEFINITION.LEGACYSIZECODE, SIZEDEFINITION.CODE) ")
				.append("from PRODUCT, PRODUCTSIZE, SIZEDEFINITION ")
				.append("where  PRODUCT.PRODUCT_ID = PRODUCTSIZE.PRODUCT_ID ")
				.append(" and SIZEDEFINITION.SIZEDEFINITION_ID = PRODUCTSIZE.SIZEDEFINITION_ID ")
				.append(" and ").append(getSQLWhere(sc)).append(" ")
				.append("order by PRODUCT.CODE, PRODUCTSIZE.SEQUENCENUMBER ")
				.toString();
			
			stmt = con.prepareStatement(sqlStatement);
			
			// This must use the same criteria object that built the where clause, or the
			// placeholder count will not match.
			doBindVariables(stmt, sc);                        
			rs = stmt.executeQuery();                         

			while (rs.next()) {

				// A new Product is created for every size row, so products are not shared between
				// the returned sizes.
				Product product = new Product(rs.getLong(1));
				product.setLegacyProductCode(rs.getString(2));
				product.addDescription(new DescriptionObject('X', null, rs.getString(3)));
				product.setVolumeUnits((float)rs.getDouble(4));
                
				ProductSize ps = new ProductSize(rs.getLong(5));
				ps.setLegacySizeCode(rs.getString(6));
				ps.setProduct(product);
				// The list holds ProductSize objects, each pointing back to its product, not
				// Product objects.
				resultArrayList.add(ps);

			}
			
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	@Override
	public long writeExportWeekly(OutputStreamWriter osw,
			ProxyCallbackProgressListener proxyPL, Date startResultDate,
			Date endResultDate, String productGroupFrom,
			String productGroupTo, boolean productGroupDummy,
			String productFrom, String productTo, boolean productDummy,
			long sizeStar, String separator, String message) throws ServerArchipelException {

		// A null writer returns -1 before any database work, so callers can tell this apart from
		// an export that found no rows (0).
		if (osw == null) {
			return -1;
		}

		// The connection belongs to the current transaction and is not closed here. Only the
		// result set and statement are released in finally.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long languageID = this.getSession().getCurrentBusinessUnit().getPlant()
				.getLanguage().getID();
		long businessUnitID = this.getSession().getCurrentBusinessUnit()
				.getID();
		long noOfRecords = 0;

		try {

			// The packing note status ID is looked up once and concatenated into the
			// delivered-pieces branch.
			long statusPNLnullID = AppServer.getInstance().getStatusID("PN",
					"30", this.getSession().getLocale());

			// Invoice line type and subtype IDs used to classify lines: 1 for rent, 2 and 5 for
			// delivery amount, 9 for loss, with subtype 36 split off as damaged.
			int invoiceLineTypeRent = 1;
			int invoiceLineTypeRepl = 2;
			int invoiceLineTypeLoss = 9;
			int invoiceLineTypeExtraCost = 5;
			int invoiceLineSubTypeRepl = 36;

			StringBuilder sbSql = new StringBuilder();
			// Every branch returns the same 16 columns: 1 product code, 2 custactiv, 3
			// out-of-circulation quantity, 4 lost amount, 5 lost quantity, 6 damaged amount, 7
			// damaged quantity, 8 new-garment issue quantity, 9 rent amount, 10 delivery amount,
			// 11 delivered pieces, 12 purchase price, 13 product description, 14 group code, 15
			// group description, 16 size code. Each branch fills only its own measure and puts 0
			// in the others, so summing a key's rows gives its combined totals.
			sbSql.append(" select p.code,\n");
			sbSql.append("       ochTable.custactiv,\n");
			sbSql.append("       SUM(ochTable.quantity),\n");
			sbSql.append("       0,0,0, 0,0,0, 0,0, 0,\n");
			sbSql
					.append(
							"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("       pg.code,\n");
			sbSql
					.append(
							"       (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("       sd.code\n");
			sbSql.append("  from productgroup            pg,\n");
			sbSql.append("       product                 p,\n");
			sbSql.append("       productsize             ps,\n");
			sbSql.append("       sizedefinition          sd,\n");
			// The customer's activation date is compared with the start of the period. Customers
			// active before the start get 1, all others get 2. This value becomes column 2 and
			// splits every product/size into two separate output lines.
			sbSql.append("       (select (case\n");
			sbSql.append("           when (c.dateactive < ? ) then\n");
			sbSql.append("            1\n");
			sbSql.append("           else\n");
			sbSql.append("            2\n");
			sbSql.append("         end) custactiv,\n");
			sbSql.append("         och.quantity,\n");
			sbSql.append("         och.product_link_id,\n");
			sbSql.append("         och.sizedefinition_link_id\n");
			sbSql.append("    from customer c, outofcirculationhistory och\n");
			sbSql.append("   where och.processbusinessunit_id = ").append(
					businessUnitID).append(" \n ");
			sbSql.append("         and och.customer_link_id = c.customer_id \n");
			sbSql.append("         and och.ragreason_id is not null\n");
			sbSql.append("         and och.outofcircdate >= ? \n");
			sbSql.append("         and och.outofcircdate <= ? and och.quantity <> 0) ochTable\n");
			sbSql.append(" where p.productgroup_id = pg.productgroup_id\n");
			// Merchandise types 4 and 5 and the size definition sizeStar are left out of every
			// branch. Only numeric values are concatenated into the SQL; code ranges are bound as
			// parameters.
			sbSql.append("       and p.typeofmerchandise <> ").append(4).append(" and p.typeofmerchandise <> ").append(5).append(" \n ");
			// When a dummy flag is set, its range condition and its two placeholders are both left
			// out. The binding code checks the same flags, so the placeholder count stays in step.
			sbSql.append(productDummy ? " "
					: "      and p.code >= ? and p.code <= ?  ");
			sbSql
					.append(productGroupDummy ? " "
							: "      and pg.code >= ? and pg.code <= ?  ");
			// Size definitions equal to sizeStar are excluded in every branch.
			sbSql.append("   and PS.SIZEDEFINITION_ID <> ").append(sizeStar)
					.append(" \n ");
			sbSql.append("   and p.product_id = ps.product_id\n");
			sbSql
					.append("   and ps.sizedefinition_id = sd.sizedefinition_id\n");
			sbSql
					.append("   and ochTable.product_link_id = p.product_id\n");
			sbSql
					.append("   and ochTable.sizedefinition_link_id = sd.sizedefinition_id\n");
			sbSql.append(" GROUP BY P.CODE, p.product_id, ochTable.custactiv, pg.code, pg.productgroup_id, sd.code ");
			sbSql.append(" UNION ALL\n");

			sbSql.append("select p.code,\n");
			sbSql.append("       lostTable.custactiv,\n");
			sbSql.append("       0,\n");
			sbSql.append("       SUM(lostTable.amount),\n");
			sbSql.append("       SUM(lostTable.billedqty),\n");
			sbSql.append("       0,0,0,0,0, 0, 0,\n");
			sbSql
					.append(
							"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("       pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ")
			.append(languageID).append(" ),");
			sbSql.append("        sd.code\n");
			sbSql.append("  from productgroup       pg,\n");
			sbSql.append("       product            p,\n");
			sbSql.append("       productsize        ps,\n");
			sbSql.append("       sizedefinition     sd,\n");
			sbSql.append("        (select (case\n");
			sbSql.append("                 when (c.dateactive < ?) then\n");
			sbSql.append("                  1\n");
			sbSql.append("                 else\n");
			sbSql.append("                  2\n");
			sbSql.append("               end) custactiv,\n");
			sbSql.append("               il.amount, il.billedqty,\n");
			sbSql.append("               ilp.product_link_id,\n");
			sbSql.append("               ilp.sizedefinition_link_id\n");
			sbSql.append("          from customer           c,\n");
			sbSql.append("               invoiceheader      ih,\n");
			sbSql.append("               invoiceline        il,\n");
			// Everything after "----" is an SQL line comment that runs to the real newline, so the
			// FROM list ends at ilp and the WHERE clause follows.
			sbSql.append("               invoicelineproduct ilp ----\\n  + \n");
			sbSql.append("         where ih.invoiceheader_id = il.invoiceheader_id\n");
			sbSql.append("           and ih.invoicebusinessunit_id = ").append(
					businessUnitID).append(" \n ");
			sbSql.append("           and ih.invoicedate >= ? \n");
			sbSql.append("           and ih.invoicedate <= ? \n");
			// Invoice lines of the loss type are split on the subtype. This branch takes every
			// subtype except invoiceLineSubTypeRepl, and the next branch takes only that subtype,
			// so no loss line is counted twice.
			sbSql.append("           and il.invoicelinetype_id = ").append(
					invoiceLineTypeLoss);
			sbSql.append(" and il.invoicelinesubtype <> ").append(
					invoiceLineSubTypeRepl).append(" \n ");
			sbSql.append("           and il.invoiceline_id = ilp.invoiceline_id\n");
			sbSql.append("           and il.extend = 'Y'\n");
			sbSql.append("           and ih.deltocustomer_link_id = c.customer_id and (il.amount<>0 or il.billedqty<>0)) lostTable\n");
			sbSql.append(" where p.productgroup_id = pg.productgroup_id\n");
			sbSql.append("       and p.typeofmerchandise <> ").append(
					4).append(" and p.typeofmerchandise <> ")
					.append(5).append(" \n ");
			sbSql.append(productDummy ? " "
					: "      and p.code >= ? and p.code <= ?  ");
			sbSql
					.append(productGroupDummy ? " "
							: "      and pg.code >= ? and pg.code <= ?  ");
			sbSql
					.append(
							"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> ")
					.append(sizeStar).append(" \n ");
			sbSql
					.append("   and lostTable.product_link_id = p.product_id\n");
			sbSql
					.append("   and lostTable.sizedefinition_link_id = sd.sizedefinition_id\n");
			sbSql.append(" GROUP BY P.CODE, p.product_id, lostTable.custactiv, pg.code, pg.productgroup_id, sd.code ");
			sbSql.append(" UNION ALL\n");

			sbSql.append("select p.code,\n");
			sbSql.append("       damagedTable.custactiv,\n");
			sbSql.append("       0,0,0,\n");
			sbSql.append("       SUM(damagedTable.amount),\n");
			sbSql.append("       SUM(damagedTable.billedqty),\n");
			sbSql.append("       0,0, 0,0,0,\n");
			sbSql
					.append("        (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ")
			.append(languageID).append(" ),");
			sbSql.append("        sd.code\n");
			sbSql.append("  from productgroup       pg,\n");
			sbSql.append("       product            p,\n");
			sbSql.append("       productsize        ps,\n");
			sbSql.append("       sizedefinition     sd,\n");
			sbSql.append("       (select (case\n");
			sbSql.append("                 when (c.dateactive < ? ) then\n");
			sbSql.append("                  1\n");
			sbSql.append("                 else\n");
			sbSql.append("                  2\n");
			sbSql.append("               end) custactiv,\n");
			sbSql.append("               il.amount, il.billedqty,\n");
			sbSql.append("               ilp.product_link_id,\n");
			sbSql.append("               ilp.sizedefinition_link_id\n");
			sbSql.append("          from customer           c,\n");
			sbSql.append("               invoiceheader      ih,\n");
			sbSql.append("               invoiceline        il,\n");
			sbSql.append("               invoicelineproduct ilp ----\\n  + \n");
			sbSql.append("         where ih.invoiceheader_id = il.invoiceheader_id\n");
			sbSql.append("           and ih.invoicebusinessunit_id =  ").append(
					businessUnitID).append(" \n ");
			sbSql.append("           and ih.invoicedate >= ? \n");
			sbSql.append("           and ih.invoicedate <= ? \n");
			sbSql.append("           and il.invoicelinetype_id = ").append(
					invoiceLineTypeLoss);
			sbSql.append(" and il.invoicelinesubtype = ").append(
					invoiceLineSubTypeRepl).append(" \n ");
			sbSql.append("           and il.invoiceline_id = ilp.invoiceline_id\n");
			sbSql.append("           and il.extend = 'Y'\n");
			sbSql.append("           and ih.deltocustomer_link_id = c.customer_id and (il.amount<>0 or il.billedqty<>0)) damagedTable\n");
			sbSql.append(" where p.productgroup_id = pg.productgroup_id\n");
			sbSql.append("       and p.typeofmerchandise <> ").append(
					4).append(" and p.typeofmerchandise <> ")
					.append(5).append(" \n ");
			sbSql.append(productDummy ? " "
					: "      and p.code >= ? and p.code <= ?  ");
			sbSql
					.append(productGroupDummy ? " "
							: "      and pg.code >= ? and pg.code <= ?  ");
			sbSql
					.append(
							"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> ")
					.append(sizeStar).append(" \n ");
			sbSql
					.append("   and damagedTable.product_link_id = p.product_id\n");
			sbSql
					.append("   and damagedTable.sizedefinition_link_id = sd.sizedefinition_id\n");
			sbSql.append(" GROUP BY P.CODE, p.product_id, damagedTable.custactiv, pg.code, pg.productgroup_id, sd.code");
			sbSql.append(" UNION ALL\n");

			sbSql.append("select p.code,\n");
			sbSql.append("       newPiecesinCircTable.custactiv,\n");
			sbSql.append("       0,0,0,0,0,\n");
			sbSql.append("       sum(newPiecesinCircTable.quantity),\n");
			sbSql.append("       0,0,0,0,\n");
			sbSql
					.append("       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("        pg.code ,(select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ").append(languageID).append(" ),");
			sbSql.append("        sd.code \n");
			sbSql.append("  from productgroup   pg,\n");
			sbSql.append("       product        p,\n");
			sbSql.append("       productsize    ps,\n");
			sbSql.append("       sizedefinition sd,\n");
			sbSql.append("       (select (case\n");
			sbSql.append("           when (c.dateactive < ?) then\n");
			sbSql.append("            1\n");
			sbSql.append("           else\n");
			sbSql.append("            2\n");
			sbSql.append("         end) custactiv,\n");
			sbSql.append("         ish.quantity,\n");
			sbSql.append("         ish.product_link_id,\n");
			sbSql.append("         ish.sizedefinition_link_id\n");
			sbSql.append("    from customer c, issuehistory ish,\n");
			sbSql.append("         qualitygrade qg\n");
			sbSql.append("   where ish.customer_link_id = c.customer_id\n");
			sbSql.append("         and ish.processbusinessunit_id = ").append(
					businessUnitID).append(" \n ");
			sbSql.append("         and ish.issuegrade_id = qg.qualitygrade_id\n");
			sbSql.append("         and qg.newgarment = 'Y'\n");
			sbSql.append("         and ish.assigndate >= ? \n");
			sbSql.append("         and ish.assigndate <= ? and ish.quantity<>0) newPiecesinCircTable\n");
			sbSql.append(" where p.productgroup_id = pg.productgroup_id\n");
			sbSql.append("       and p.typeofmerchandise <> ").append(
					4).append(" and p.typeofmerchandise <> ")
					.append(5).append(" \n ");
			sbSql.append(productDummy ? " "
					: "      and p.code >= ? and p.code <= ?  ");
			sbSql
					.append(productGroupDummy ? " "
							: "      and pg.code >= ? and pg.code <= ?  ");
			sbSql
					.append(
							"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> ")
					.append(sizeStar).append(" \n ");
			sbSql
					.append("   AND newPiecesinCircTable.product_link_id = P.PRODUCT_ID\n");
			sbSql
					.append("   and newPiecesinCircTable.sizedefinition_link_id = sd.sizedefinition_id\n");
			sbSql.append(" GROUP BY P.CODE, p.product_id, newPiecesinCircTable.custactiv, pg.code, pg.productgroup_id, sd.code");
			sbSql.append(" UNION ALL\n");

			sbSql.append("select p.code,\n");
			sbSql.append("       rentTable.custactiv,");
			sbSql.append("       0,0,0,0, 0, 0,\n");
			sbSql.append("       SUM(rentTable.amount),\n");
			sbSql.append("       0, 0, 0,\n");
			sbSql
					.append("       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ")
			.append(languageID).append(" ),");
			sbSql.append("        sd.code\n");
			sbSql.append("  from productgroup       pg,\n");
			sbSql.append("       product            p,\n");
			sbSql.append("       productsize        ps,\n");
			sbSql.append("       sizedefinition     sd,\n");
			sbSql.append("       (select (case\n");
			sbSql.append("                 when (c.dateactive < ?) then\n");
			sbSql.append("                  1\n");
			sbSql.append("                 else\n");
			sbSql.append("                  2\n");
			sbSql.append("               end) custactiv,\n");
			sbSql.append("               il.amount,\n");
			sbSql.append("               ilp.product_link_id,\n");
			sbSql.append("               ilp.sizedefinition_link_id\n");
			sbSql.append("          from customer           c,\n");
			sbSql.append("               invoiceheader      ih,\n");
			sbSql.append("               invoiceline        il,\n");
			sbSql.append("               invoicelineproduct ilp ----\\n  + \n");
			sbSql.append("         where ih.invoiceheader_id = il.invoiceheader_id\n");
			sbSql.append("           and ih.invoicebusinessunit_id =  ").append(
					businessUnitID).append(" \n ");
			sbSql.append("           and ih.invoicedate >= ? \n");
			sbSql.append("           and ih.invoicedate <= ? \n");
			sbSql.append("       and il.invoicelinetype_id = ").append(
					invoiceLineTypeRent).append(" \n ");
			sbSql.append("           and il.invoiceline_id = ilp.invoiceline_id\n");
			sbSql.append("           and il.extend = 'Y'\n");
			sbSql.append("           and ih.deltocustomer_link_id = c.customer_id and il.amount<>0) rentTable\n");
			sbSql.append(" where p.productgroup_id = pg.productgroup_id\n");
			sbSql.append("       and p.typeofmerchandise <> ").append(
					4).append(" and p.typeofmerchandise <> ")
					.append(5).append(" \n ");
			sbSql.append(productDummy ? " "
					: "      and p.code >= ? and p.code <= ?  ");
			sbSql
					.append(productGroupDummy ? " "
							: "      and pg.code >= ? and pg.code <= ?  ");
			sbSql
					.append(
							"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> ")
					.append(sizeStar).append(" \n ");
			sbSql
					.append("   AND rentTable.product_link_id = P.PRODUCT_ID\n");
			sbSql
					.append("   and rentTable.sizedefinition_link_id = sd.sizedefinition_id\n");
			sbSql.append(" GROUP BY P.CODE, p.product_id, rentTable.custactiv, pg.code, pg.productgroup_id, sd.code");
			sbSql.append(" union all");
			sbSql.append(" select p.code, totalDelAmount.custactiv,0, 0, 0, 0, 0,0, 0, SUM(totalDelAmount.amount),0, 0, ");
			sbSql.append("       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ").append(languageID).append(" ),");
			sbSql.append("        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ").append(languageID).append(" ),");
			sbSql.append("        sd.code ");
			sbSql.append("     from productgroup pg, product p, productsize ps, sizedefinition sd, ");
			sbSql.append("          (select (case when (c.dateactive < ?) then 1  else 2 end ) custactiv, il.amount, ilp.product_link_id, ilp.sizedefinition_link_id ");
			sbSql.append("                from customer c, invoiceheader ih, invoiceline il, invoicelineproduct ilp ----\\n  + \n");
			// Unlike the other invoice branches, this one does not filter on il.extend.
			sbSql.append("              where ih.invoiceheader_id = il.invoiceheader_id AND ih.invoiceheader_id = il.invoiceheader_id \n");
			sbSql.append("                    and ih.invoicebusinessunit_id =  ").append(businessUnitID).append(" \n ");
			sbSql.append("                    and ih.invoicedate >= ? and ih.invoicedate <= ? ");
			sbSql.append("      and il.invoicelinetype_id in (").append(invoiceLineTypeRepl).append(", ").append(invoiceLineTypeExtraCost).append(" ) \n ");
			sbSql.append("                    and il.invoiceline_id = ilp.invoiceline_id \n");
			sbSql.append("                    and ih.deltocustomer_link_id = c.customer_id and il.amount<>0) totalDelAmount \n");
			sbSql.append("   where p.productgroup_id = pg.productgroup_id \n");
			sbSql.append("       and p.typeofmerchandise <> ").append(
			4).append(" and p.typeofmerchandise <> ")
			.append(5).append(" \n ");
			sbSql.append(productDummy ? " "
					: "      and p.code >= ? and p.code <= ?  ");
			sbSql
			.append(productGroupDummy ? " "
					: "      and pg.code >= ? and pg.code <= ?  ");
			sbSql
			.append(
			"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> ")
			.append(sizeStar).append(" \n ");
			sbSql
			.append("       and p.product_id = totalDelAmount.product_link_id ");
			sbSql
			.append("       and totalDelAmount.sizedefinition_link_id = sd.sizedefinition_id \n");
			sbSql.append("        GROUP BY P.CODE, p.product_id, totalDelAmount.custactiv , pg.code, pg.productgroup_id, sd.code       \n");
			sbSql.append(" UNION ALL\n");
			
			sbSql.append("select p.code,\n");
			sbSql.append("       piecesDeliveredTable.custactiv,\n");
			sbSql.append("       0,0,0,0,0,0,0,0,\n");
			sbSql.append("       SUM(piecesDeliveredTable.deliveredamount),\n");
			sbSql.append("       0,\n");
			sbSql
					.append("       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ")
					.append(languageID).append(" ),");
			sbSql
					.append("       pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("       sd.code \n");
			sbSql.append("  from productgroup    pg,\n");
			sbSql.append("       product         p,\n");
			sbSql.append("       productsize     ps,\n");
			sbSql.append("       sizedefinition  sd,\n");
			sbSql.append("       (select (case\n");
			sbSql.append("           when (c.dateactive < ?) then\n");
			sbSql.append("            1\n");
			sbSql.append("           else\n");
			sbSql.append("            2\n");
			sbSql.append("         end) custactiv,\n");
			sbSql.append("         pnl.deliveredamount,\n");
			sbSql.append("         pnl.product_id,\n");
			sbSql.append("         pnl.sizedefinition_id\n");
			sbSql.append("    from customer c, packingnoteline pnl,\n");
			sbSql.append("         packingnote pn, distributionpoint_link dpl, department_link dl\n");
			sbSql.append("   where pn.distributionpoint_id = dpl.distributionpoint_id and dpl.department_link_id = dl.department_link_id and dl.customer_link_id = c.customer_id\n");
			sbSql.append("         and pn.packingnote_id = pnl.packingnote_id\n");
			sbSql.append("         and pn.processbusinessunit_id =  ").append(
					businessUnitID).append(" \n ");
			sbSql.append("         and pn.deliverydate >= ? \n");
			sbSql.append("         and pn.deliverydate <= ? \n");
			// Only packing notes in the status resolved at the start of the method are counted.
			sbSql.append("         and pn.status_id = ").append(
					statusPNLnullID).append("  and pnl.deliveredamount<>0) piecesDeliveredTable\n");
			sbSql.append(" where p.productgroup_id = pg.productgroup_id\n");
			sbSql.append("       and p.typeofmerchandise <> ").append(
					4).append(" and p.typeofmerchandise <> ")
					.append(5).append(" \n ");
			sbSql.append(productDummy ? " "
					: "      and p.code >= ? and p.code <= ?  ");
			sbSql
					.append(productGroupDummy ? " "
							: "      and pg.code >= ? and pg.code <= ?  ");
			sbSql
					.append(
							"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> ")
					.append(sizeStar).append(" \n ");
			sbSql
					.append("   AND piecesDeliveredTable.product_id = P.PRODUCT_ID\n");
			sbSql
					.append("   and piecesDeliveredTable.sizedefinition_id = sd.sizedefinition_id\n");
			sbSql
					.append(" GROUP BY P.CODE, p.product_id, piecesDeliveredTable.custactiv, pg.code, pg.productgroup_id, sd.code \n");
			sbSql.append(" UNION ALL\n");
			
			sbSql.append("select p.code,\n");
			sbSql.append("       priceTableTable.custactiv,\n");
			sbSql.append("       0, 0, 0, 0, 0, 0, 0, 0, 0,\n");
			sbSql.append("       MAX(priceTableTable.purchaseprice),\n");
			sbSql
					.append("        (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ")
					.append(languageID).append(" ),");
			sbSql
					.append("        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("        sd.code \n");
			sbSql.append("  from productgroup             pg,\n");
			sbSql.append("       product                  p,\n");
			sbSql.append("       productsize              ps,\n");
			sbSql.append("       sizedefinition           sd,\n");
			sbSql.append("        (select (case\n");
			sbSql.append("           when (c.dateactive < ? ) then\n");
			sbSql.append("            1\n");
			sbSql.append("           else\n");
			sbSql.append("            2\n");
			sbSql.append("         end) custactiv,\n");
			sbSql.append("         spp.purchaseprice,\n");
			sbSql.append("         pspsp.product_id,\n");
			sbSql.append("         pspsp.sizedefinition_id,\n");
			sbSql.append("         sp.supplier_id\n");
			// For each supplier product, only the price row with the latest non-zero start date on
			// or before the end date is kept. Tying to p.supplier_id limits this to the product's
			// own supplier. This branch binds the cutoff date and the end date but no period
			// start.
			sbSql.append("    from customer c, SUPPLIERPRODUCTPRICE spp,\n");
			sbSql.append("         productsizepersupproduct pspsp,\n");
			sbSql.append("         supplierproduct sp\n");
			sbSql.append("   where spp.supplierproduct_id = pspsp.supplierproduct_id\n");
			sbSql.append("     and pspsp.supplierproduct_id = sp.supplierproduct_id\n");
			sbSql.append("     and spp.purchaseprice <> 0\n");
			sbSql.append("     and spp.startdate =\n");
			sbSql.append("       (select MAX(spp2.startdate)\n");
			sbSql.append("          from SUPPLIERPRODUCTPRICE spp2\n");
			sbSql.append("         where spp2.supplierproduct_id = spp.supplierproduct_id\n");
			sbSql.append("           and spp2.startdate <= ? \n");
			sbSql.append("           and spp2.purchaseprice <> 0)) priceTableTable\n");
			sbSql.append(" where p.productgroup_id = pg.productgroup_id\n");
			sbSql.append("   and p.product_id = ps.product_id\n");
			sbSql.append("   and sd.sizedefinition_id = ps.sizedefinition_id \n");
			sbSql.append("       and PS.SIZEDEFINITION_ID <> ").append(sizeStar).append(" \n ");
			sbSql.append("   and priceTableTable.product_id = p.product_id\n");
			sbSql.append("   and priceTableTable.sizedefinition_id = sd.sizedefinition_id   \n");
			sbSql.append("   and priceTableTable.supplier_id = p.supplier_id\n");
			sbSql.append("       and p.typeofmerchandise <> ").append(4).append(" and p.typeofmerchandise <> ")
				.append(5).append(" \n ");

			sbSql.append(productDummy ? " " : "      and p.code >= ? and p.code <= ?  ");
			sbSql.append(productGroupDummy ? " " : "      and pg.code >= ? and pg.code <= ?  ");
			sbSql.append(" group by p.code, p.product_id, priceTableTable.custactiv, pg.code, pg.productgroup_id, sd.code\n");
			// The main loop depends on this sort. Rows for newer customers (custactiv 2) come
			// first, then rows within each activation class by product code, then by size code
			// (column 16). All rows for one product/size/class are therefore adjacent, and the
			// loop emits one line each time that key changes.
			sbSql.append(" order by 2 desc ,1,16 ");
			
			// Every sub-select takes its placeholders in the same order: the customer-activation
			// cutoff date, the two period bounds, then the product code bounds and the product
			// group code bounds when those filters are on. The bindings below must follow the
			// UNION ALL order exactly. Adding or removing a "?" in any branch shifts every later
			// index.
			stmt = con.prepareStatement(sbSql.toString());
			int i = 1;

			// product bounds precede product group bounds in each sub-select
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);

			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}

			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);

			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);

			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}

			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);

			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}

			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);

			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}

			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);
			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}
			
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);
			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}

			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);
			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}

			// The price branch has only two date placeholders: the activation cutoff (start date)
			// and the price validity cutoff (end date).
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);
			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}
			
			// All branches run as a single UNION ALL query, so one execute returns every measure.
			rs = stmt.executeQuery();

			String productCode = "";
			String productDesc = "";
			String prodGrpCode = "";
			String prodGrpDesc = "";
			String sizeDefCode = "";
			boolean prodGrpChanged = false;
			boolean sizeChanged = false;
			int ochQty = 0;
			int newBU = 0;
			double lostAmount = 0.0, 
				   lostQty = 0.0, 
                   damagedAmount = 0.0,
                   damagedQty = 0.0;
			int ishQty = 0;
			double totalDelAmount = 0.0;
			double totalRentalAmount = 0.0;
			int deliveredPNL = 0;
			double priceValue = 0.0;
			String prevProduct = "";
			String prevDesc = "";
			String prevProduct2Write = "";
			String prevSize = "";

			double unitPrice = 0.0;
			// This format gives whole numbers without grouping, for example 1234.6 becomes "1235".
			// The format uses the default locale.
			NumberFormat nf0 = NumberFormat.getInstance();
			nf0.setMinimumFractionDigits(0);
			nf0.setMaximumFractionDigits(0);
			nf0.setParseIntegerOnly(true);
			nf0.setGroupingUsed(false);
			// This format gives two fixed decimals without grouping, for example 1234.5 becomes
			// "1234.50". The decimal mark follows the default locale.
			NumberFormat nf2 = NumberFormat.getInstance();
			nf2.setMinimumFractionDigits(2);
			nf2.setMaximumFractionDigits(2);
			nf2.setGroupingUsed(false);
			boolean firstLine = true;

			boolean buChanged = false;
			int prevBU = 0;
			String buString = "*";
			// The progress bar is sized from the result set fetch size plus one, for the extra
			// step taken after the final line.
			if (proxyPL != null) {
				proxyPL.setNoOfUnitsBar(rs.getFetchSize() + 1);
			}

			while (rs.next()) {
				// The column counter is reset for each row. Columns 13 and 16 are read by fixed
				// index.
				i = 1;

				productCode = rs.getString(i++);
				// Despite its name, this flag tracks a change of product code, not of product
				// group.
				prodGrpChanged = !prevProduct.equals(productCode);
				productDesc = rs.getString(13);
				sizeDefCode = rs.getString(16);

				// A size change alone is enough to start a new line, even when the product is the
				// same.
				sizeChanged = !prevSize.equals(sizeDefCode);
				newBU = rs.getInt(i++);

				// Column 2 holds the activation class (1 or 2), not a business unit ID.
				buChanged = (prevBU != newBU);
				// A line is written for the previous key only when the product, the size or the
				// activation class changes. The row just read already belongs to the next key, so
				// its values are added after the flush.
				if ((!firstLine)
						&& ((prodGrpChanged)
								|| (!prodGrpChanged && sizeChanged) || (buChanged))) {

					// Keys whose totals are all zero produce no line. The price alone never
					// triggers one, so a product with a price but no activity is skipped.
					if ((deliveredPNL != 0)
							|| (totalRentalAmount != 0)
							|| (totalDelAmount != 0.0) 
							|| (ishQty != 0)
							|| (lostQty != 0)
							|| (lostAmount != 0.0) 
							|| (damagedQty != 0.0)
							|| (damagedAmount != 0.0)
							|| (ochQty != 0)
						) {
						
						
						if (proxyPL != null) {
							StringBuilder sbMsg = new StringBuilder();
							sbMsg.append(message);
							// Product and size are padded to 12 characters so progress messages
							// line up.
							sbMsg.append(" ").append(
										ABSUtil.rightPad(
												fmtForWeeklyExport(
														prevProduct2Write, separator,
														false), 12, ' ')).append(
										"     ").append(
										fmtForWeeklyExport(prevDesc, separator,
														false)).append(" ").append(
										ABSUtil.rightPad(
												fmtForWeeklyExport(prevSize,
														separator, false), 12, ' '));
							
							proxyPL.setMessage(sbMsg.toString());
						}
						// Lines for customers activated on or after the start date (class 2) are
						// prefixed with the "*" marker. Class-1 lines have no prefix.
						if (prevBU > 1) {
							osw.write(fmtForWeeklyExport(buString, separator, false));
						}
						// The output column order differs from the query order: group, product,
						// size, delivered pieces, rent, delivery amount, unit price, issue
						// quantity, lost quantity and amount, damaged quantity and amount,
						// out-of-circulation quantity. The last field has no trailing separator.
						osw.write(fmtForWeeklyExport(prodGrpCode,separator, false)+ separator); 					
						osw.write(fmtForWeeklyExport(prodGrpDesc,separator, false)+ separator); 					
						osw.write(fmtForWeeklyExport(prevProduct2Write,separator, false)+ separator);
						osw.write(fmtForWeeklyExport(prevDesc, separator,
								false) + separator);
						osw.write(fmtForWeeklyExport(prevSize, separator,
								false) + separator);
						osw.write(fmtForWeeklyExport(nf0.format(deliveredPNL),
								separator, true) + separator);
						osw
								.write(fmtForWeeklyExport(
										nf2.format(totalRentalAmount),
										separator, true)
										+ separator);
						osw.write(fmtForWeeklyExport(nf2
								.format(totalDelAmount), separator, true)
								+ separator);
						osw.write(fmtForWeeklyExport(nf2.format(unitPrice),
								separator, true) + separator);
						osw.write(fmtForWeeklyExport(nf0.format(ishQty),
								separator, true) + separator);
						osw.write(fmtForWeeklyExport(nf0.format(lostQty),
								separator, true) + separator);
						osw.write(fmtForWeeklyExport(nf2
								.format(lostAmount), separator, true)
								+ separator);
						osw
								.write(fmtForWeeklyExport(nf0
										.format(damagedQty), separator, true)
										+ separator);
						osw
								.write(
										fmtForWeeklyExport(nf2
												.format(damagedAmount), separator, true)
												+ separator);
						osw.write(fmtForWeeklyExport(nf0.format(ochQty),
								separator, true));
						// Each line ends with CRLF and is flushed right away, so a cancellation
						// mid-run leaves only complete lines in the stream.
						osw.write("\r\n");
						osw.flush();
						noOfRecords++;

						// The accumulators are reset only after a line is written. An all-zero key
						// has nothing to carry over except a possible unit price.
						ochQty = 0;
						lostAmount = 0.0;
						damagedAmount = 0.0;
						lostQty = 0.0;
						damagedQty = 0.0;
						ishQty = 0;
						totalDelAmount = 0.0;
						totalRentalAmount = 0.0;
						deliveredPNL = 0;
						unitPrice = 0.0;
					}
				} else if (firstLine) {
					firstLine = false;
					prevProduct = productCode;
					prevProduct2Write = productCode;
					prevSize = sizeDefCode;
					prevDesc = productDesc;
					prevBU = newBU;
				}

				if (prodGrpChanged) {
					prevProduct = productCode;
					prevDesc = productDesc;
					prevProduct2Write = productCode;
				}

				if (sizeChanged) {
					prevSize = sizeDefCode;
				}

				if (buChanged) {
					prevBU = newBU;
					buChanged = false;
				}

				// These reads follow query columns 3 to 11 in order. Column 9 is rent and column
				// 10 is delivery amount, which is the reverse of their output order.
				ochQty += rs.getInt(i++);
				lostAmount += rs.getDouble(i++);
				lostQty += rs.getDouble(i++);
				damagedAmount += rs.getDouble(i++);
				damagedQty += rs.getDouble(i++);
				ishQty += rs.getInt(i++);
				totalRentalAmount += rs.getDouble(i++);
				totalDelAmount += rs.getDouble(i++);
				deliveredPNL += rs.getInt(i++);
				
				// Only a non-zero price overwrites unitPrice. Within a key, the price row's value
				// is kept even though the activity rows bring 0 in column 12.
				priceValue = rs.getDouble(i++);
				if (priceValue != 0.0) {
					unitPrice = priceValue;
				}
				// Skips column 13, the product description, which was already read by index.
				i++;
				// The group code and description are taken from the current row. All rows of one
				// product share its group, so the values match the line being built.
				prodGrpCode = rs.getString(i++);
				prodGrpDesc = rs.getString(i++);

				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}

			// Writes the last pending key once the result set is exhausted. The current row's
			// description, size and class are used here; they equal the pending key's because that
			// row was the last one added.
			if ((!firstLine)
					&& ((deliveredPNL != 0)
							|| (totalRentalAmount != 0)
							|| (totalDelAmount != 0.0) 
							|| (ishQty != 0)
							|| (lostQty != 0)
							|| (lostAmount != 0.0) 
							|| (damagedQty != 0.0)
							|| (damagedAmount != 0.0)
							|| (ochQty != 0)
					)){
				if (proxyPL != null) {
					StringBuilder sbMsg = new StringBuilder();
					sbMsg.append(message);
					sbMsg.append(" ").append(
								ABSUtil.rightPad(
										fmtForWeeklyExport(
												prevProduct2Write, separator,
												false), 12, ' ')).append(
								"     ").append(
								fmtForWeeklyExport(productDesc, separator, false)).append(" ").append(
								ABSUtil.rightPad(
										fmtForWeeklyExport(sizeDefCode,
												separator, false), 12, ' '));
					proxyPL.setMessage(sbMsg.toString());
				}
				if (newBU > 1) {
					osw.write(fmtForWeeklyExport(buString, separator, false));
				}
				osw.write(fmtForWeeklyExport(prodGrpCode,separator, false)+ separator); 					
				osw.write(fmtForWeeklyExport(prodGrpDesc,separator, false)+ separator); 					
				osw.write(fmtForWeeklyExport(prevProduct2Write,separator, false)+ separator);
				osw.write(fmtForWeeklyExport(productDesc, separator,
						false) + separator);
				osw.write(fmtForWeeklyExport(sizeDefCode, separator,
						false) + separator);
				osw.write(fmtForWeeklyExport(nf0.format(deliveredPNL),
						separator, true) + separator);
				osw.write(fmtForWeeklyExport(
								nf2.format(totalRentalAmount),
								separator, true)
								+ separator);
				osw.write(fmtForWeeklyExport(nf2
						.format(totalDelAmount), separator, true)
						+ separator);
				osw.write(fmtForWeeklyExport(nf2.format(unitPrice),
						separator, true) + separator);
				osw.write(fmtForWeeklyExport(nf0.format(ishQty),
						separator, true) + separator);
				osw.write(fmtForWeeklyExport(nf0.format(lostQty),
						separator, true) + separator);
				osw.write(fmtForWeeklyExport(nf2
						.format(lostAmount), separator, true)
						+ separator);
				osw
						.write(fmtForWeeklyExport(nf0
								.format(damagedQty), separator, true)
								+ separator);
				osw
						.write(
								fmtForWeeklyExport(nf2
										.format(damagedAmount), separator, true)
										+ separator);
				osw.write(fmtForWeeklyExport(nf0.format(ochQty),
						separator, true));
				osw.write("\r\n");
				osw.flush();
				noOfRecords++;
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
		} catch (ProcessCancelledException pe) {
			// cancelled: return the records written so far
		} catch (final Exception e) {
			// Any other failure is passed to the server handler and reported as 0 records, even if
			// some lines were already written.
			ExceptionHandlerServer.handle(e);
			noOfRecords = 0;
		} finally {
			// The result set and statement are closed on every path, including cancellation.
			DbUtils.close(rs, stmt);
		}

		return noOfRecords;
	}

	/* 
	 * removes the given character; for numbers "," becomes "."
	 * 
	 **/
	private String fmtForWeeklyExport(String value, String delimiter, boolean isTheoreticalWeight){
		
		if(value == null) return "";
		 
		if(isTheoreticalWeight == true){
			if(delimiter.equals(",")){
				return value.trim().replace(delimiter, ".");
			}
			else{
				if(delimiter.equals(".")){
					return value.trim().replace(delimiter, ".");
				}	
			}
		}
		
		return value.trim().replace(delimiter, "");		
	}
	
	
	@Override
	public ArrayList getPricesPerProduct(PreparedStatement ps1, PreparedStatement ps2, long productID)
		throws ServerArchipelException {
		ResultSet rs = null;
		ArrayList pricePerProduct = new ArrayList();
		
		try {
			// Only parameter 3 is set here because the caller has already bound parameters 1
			// (excluded size definition) and 2 (reference date) on both statements; the same
			// statements are reused for every product.
			ps1.setLong(3, productID);
			
			rs = ps1.executeQuery();
			
			if(rs.next()){
				pricePerProduct.add(new Double (rs.getDouble(1)));
			}
			else
			{
				pricePerProduct.add(new Double (0));
			}
					
			ps2.setLong(3, productID);
					
			// The first result set is closed before the second query runs, so only one of the two
			// result sets is open at a time; the finally block closes whichever one remains.
			DbUtils.close(rs);
			
			rs = ps2.executeQuery();
			
			int i = 0;
			// Takes at most two rows from the second query, then pads with zeros, so the list
			// always ends up with exactly three prices: the first query's price followed by two
			// others. On an exception, fewer entries may be returned.
			for(i = 0; rs.next() && i < 2; i++){
				pricePerProduct.add(new Double (rs.getDouble(1)));
			}
			
			for(; i < 2; i++){
				pricePerProduct.add(new Double (0));				
			}
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			try{
				DbUtils.close(rs);
			}
			catch(Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}		
		return pricePerProduct;
	}	
	/**
	 * Loads the products for the Proteus export, together with their purchase prices.
	 */	
	@Override
	public ArrayList getProductsForProteusExport(String minProductCode, String maxProductCode, int productsToExport, boolean onlyActive)
		throws ServerArchipelException
	{
	  Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      PreparedStatement stmt_price = null;
      PreparedStatement stmt_price2 = null;
      ArrayList products = null;      
       
      try{
      	Date todayDate = new Date(System.currentTimeMillis());
      	long sizeStarID =HelperService.getIDByCode("SIZEDEFINITION","CODE","SIZEDEFINITION_ID","*");
      	Language l_fi = pdLanguage.getLanguageForCode("FI_FI");
   		Language l_sv = pdLanguage.getLanguageForCode("SV_SE");
   		String codeDescFI =  null;
   		String codeDescSV = null;
   		
   		// language of the current plant
		Language crtLanguage = getSession().getCurrentBusinessUnit().getPlant().getLanguage();
		long languageID = crtLanguage.getID();
		Language currentLanguage = new Language();
		currentLanguage.setID(languageID);
		// Uses a fresh Language carrying only the plant language's ID, filled by genericLoadInfo,
		// for the current-language description.
		genericLoadInfo(currentLanguage);
   		
      	con = Transaction.getConnection();            
         
   		String sqlStatement = " select p.product_id, p.code, ";
   		if(l_fi != null)
   			sqlStatement += PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(l_fi.getID())) + ", ";
   		else
   			codeDescFI = "";
   		
   		if(l_sv != null)
   			sqlStatement += PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(l_sv.getID()))+ ", ";
   		else
   			codeDescSV = "";
   		
   		sqlStatement += "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ), "+
   				 		"     p.exportdate, p.active, ru.code, p.theoreticalweight, p.eannumber, pg.code, wc.code," +
   				 		"     coalesce((select t.code from turnovergroup t where t.turnovergroup_id = p.washturnovergroup_id), " +
   				 		"              (select t.code from turnovergroup t where t.turnovergroup_id = pg.washturnovergroup_id )), " +
   				 		"      pr.code           ";
   				 		
   		sqlStatement += " ,  (select tg.taxrate  from producttax pt , taxgroup tg " +
   				 		" where pt.product_id = p.product_id and pt.country_id = ? and tg.taxgroup_id = pt.taxgroup_id)  ";
   		
   		sqlStatement += " ,  (select tg.taxrate from productgrouptax pgt , taxgroup tg " +
   				 		" where pgt.productgroup_id = p.productgroup_id and pgt.country_id = ? and tg.taxgroup_id = pgt.taxgroup_id)  ";

   		sqlStatement += " from product p left outer join  weighingcategory wc on p.weighingcategory_id = wc.weighingcategory_id ,"+
   		                " product pr , registrationunit ru, productgroup pg "+
   						" where p.parentproduct_id = pr.product_id and "+
   						"       p.registrationunit_id = ru.registrationunit_id and "+
   						"       p.productgroup_id = pg.productgroup_id and "+
   						"       p.typeofmerchandise in (1,2,3)";
   		
   		// The code range applies only when both bounds are given; if either is null, no range is
   		// bound and the parameter count stays at 2.
   		if(minProductCode != null && maxProductCode != null)
   			sqlStatement += " and p.code >= ? and p.code <= ? ";
   		
   		// productsToExport 2 selects never-exported products, where a null exportdate is mapped to
   		// 01/01/0001; 3 also includes products changed after their last export. Any other value
   		// adds no export-date filter.
   		if(productsToExport == 2)   	
   		 sqlStatement += " and nvl(p.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
   		else{
   			 if(productsToExport == 3)   	
   				 sqlStatement += " and ( nvl(p.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or p.exportdate < p.timestamp) "; 			
   		}
   		
   		if(onlyActive)
   			sqlStatement += " and p.active = 'Y' ";
   		

         stmt = con.prepareStatement(sqlStatement);
         
         stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
         stmt.setLong(2, getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
         
         // Indexes 1 and 2 are taken by the two country placeholders in the tax subselects, which
         // appear in the SELECT list before any WHERE placeholder, so the code range parameters
         // start at 3.
         int index = 3;
         if(minProductCode != null && maxProductCode != null){
        	 stmt.setString(index++, minProductCode);
        	 stmt.setString(index++, maxProductCode);
         }
                           
         rs = stmt.executeQuery();         
         
         stmt_price = con.prepareStatement(
         		   " select spp.purchaseprice from \n"+
   				   "      product p, supplier s, supplierproduct sp, sizedefinition sd, productsize ps ,\n"+ 
	   			   "      supplierproductprice spp,  productsizepersupproduct pspsp  where \n"+
	   			   "      p.supplier_id = s.supplier_id and sp.supplier_id = s.supplier_id   and \n"+
	   			   "      pspsp.supplierproduct_id = sp.supplierproduct_id and  \n"+
	   		       "      pspsp.product_id = p.product_id and  \n"+
	   		       "      pspsp.sizedefinition_id = ps.sizedefinition_id and  "+
	   		       "      ps.sizedefinition_id = sd.sizedefinition_id and \n"+ 
	   		       "      ps.product_id = p.product_id and \n"+
	   		       "      sd.sizedefinition_id <> ? and spp.startdate <= ? and \n"+ 
	   		       "      spp.supplierproduct_id = sp.supplierproduct_id  and \n"+ 
	   		       "      p.product_id = ?  and spp.purchaseprice <> 0    \n"+ 
  		           "       order by ps.sequencenumber asc ");		
         
         stmt_price.setLong(1, sizeStarID);
         stmt_price.setDate(2, todayDate);
 
         stmt_price2 = con.prepareStatement(
         		   " select spp.purchaseprice from "+
	   			   "       product p, supplierproduct sp, sizedefinition sd, productsize ps ,"+ 
		   		   "       supplierproductprice spp,  productsizepersupproduct pspsp   where \n"+
		   		   "       ps.sizedefinition_id = sd.sizedefinition_id and \n"+
		   		   "       pspsp.supplierproduct_id = sp.supplierproduct_id and  \n"+
		   		   "       pspsp.product_id = p.product_id and  \n"+
		   		   "       pspsp.sizedefinition_id = ps.sizedefinition_id and "+ 
		   		   "        ps.product_id = p.product_id and sp.supplier_id <> p.supplier_id and\n"+
		   		   "       sd.sizedefinition_id <> ? and spp.startdate <= ?  and \n"+ 
		   		   "       spp.supplierproduct_id = sp.supplierproduct_id and p.product_id = ? and spp.purchaseprice <> 0  ");
         
         stmt_price2.setLong(1, sizeStarID);
         stmt_price2.setDate(2, todayDate);
         
         products = new ArrayList();
         Product product = null;
         
         while(rs.next()){
      	int i =1;
      	product = new Product(rs.getLong(i++));
      	product.setCode(rs.getString(i++));
		
      	// A null marker means the Finnish description column was selected and must be read; a
      	// non-null empty string means the column is absent, so the column index must not advance.
      	// The same rule holds for Swedish below.
      	if(codeDescFI == null){
      		product.addDescription(new DescriptionObject('X', l_fi, rs.getString(i++)));
      	}
      	else
      	{
      		product.addDescription(new DescriptionObject('X', l_fi, codeDescFI));
      	}

      	if(codeDescSV == null)	
      		product.addDescription(new DescriptionObject('X', l_sv, rs.getString(i++)));
      	else
      		product.addDescription(new DescriptionObject('X', l_sv, codeDescSV));

      	product.addDescription(new DescriptionObject('X', currentLanguage, rs.getString(i++)));
      	
      	Timestamp ts = rs.getTimestamp(i++);
      	//exportDate, active, ru.code, p.theoreticalweight, p.eannumber, pg.code, wc.code,
		product.setExportDate((rs.wasNull()?null:ts));
		product.setActive(rs.getString(i++).equals("Y"));
		product.setRegistrationUnit( new RegistrationUnit());
		product.getRegistrationUnit().setCode(rs.getString(i++));
		product.setTheoreticalWeight(rs.getDouble(i++));
		int index_ean = i++;
		// Checks the column as a string because getLong returns 0 for SQL NULL; a missing EAN
		// becomes the fixed value 1111111 instead of 0.
		if(rs.getString(index_ean) != null)
			product.setEANNumber(rs.getLong(index_ean));
		else
			product.setEANNumber(1111111);
		
		product.setProductGroup(new ProductGroup());
		product.getProductGroup().setCode(rs.getString(i++));
		
		product.setWeighingCategory(new WeighingCategory());
		product.getWeighingCategory().setCode(rs.getString(i++));
		
		product.setWashTurnoverGroup(new TurnoverGroup());
		product.getWashTurnoverGroup().setCode(rs.getString(i++));
		
		product.setParentProduct(new Product());
		
		String prodCode = rs.getString(i++);
		// A product whose parent is itself gets a null parent code, so only a real parent code is
		// exported.
		if(prodCode.equals(product.getCode()))
			product.getParentProduct().setCode(null);
		else
			product.getParentProduct().setCode(prodCode);

//		****************** TAXRATE : PRODUCTTAX OR PRODUCTGROUPTAX (kept in the exchange method field)
		int taxGroupID = rs.getInt(i++);
		if(!rs.wasNull())
			product.setExchangeMethod(taxGroupID);
		else{
			taxGroupID = rs.getInt(i++);
			if(!rs.wasNull())
				product.setExchangeMethod(taxGroupID);
			else
				product.setExchangeMethod(0);
		}
		
		product.setAllModificationGroups(getPricesPerProduct(stmt_price, stmt_price2, product.getID()));
		
		
		products.add(product);    	 
         }
      	
      }	
      catch(SQLException ex){
         ExceptionHandlerServer.handle(ex);
      }
      finally{
          try{
          	DbUtils.close(rs, stmt);
          	if(stmt_price != null)
          		stmt_price.close();
          	
          	if(stmt_price2 != null)
          		stmt_price2.close();
          	
          } catch(Exception e){
          	ExceptionHandlerServer.handle(e);
          }
      }
      // products stays null if an SQLException occurs before the list is created.
      return products;
	}

	
	/* Update the export date for the given product */
	@Override
	public void updateExportDate(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		long sysUserID = getSession().getSysUserProfile().getID();
		// The same instant is written as both the export date and the row timestamp. A later edit
		// moves the timestamp past exportdate, which is what productsToExport 3 detects.
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
      
    	try {
       			       
    		String sqlStatement = "UPDATE product SET exportdate = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE PRODUCT_ID = ? ";

    		stmt = con.prepareStatement(sqlStatement);
			
    		int index = 1;

    		stmt.setTimestamp(index++, timeStamp);
    		stmt.setLong(index++, sysUserID);
    		stmt.setTimestamp(index++, timeStamp);
    		stmt.setLong(index++, productID);

    		stmt.executeUpdate();
      	} catch (Exception ex) {
      		ExceptionHandlerServer.handle(ex);
      	} finally {
      		DbUtils.close(stmt);
      	}    
	}		
	
	@Override
	public ArrayList getProductsForExportToIndaut(long idLanguage) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		Product pr = null;
		ProductGroup productgroup = null;
		RegistrationUnit ru = null;
		try{
			Connection con = Transaction.getConnection();
			String sqlStatement = "select pr.product_id, pr.code , ( select product_desc.description \n" +
				"\t                                                     from product_desc \n" +
				"\t\t                                                   where product_desc.language_id= ? and" +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
				"\t\t\t\t\t\t\t\t\tpr.product_id=product_desc.product_id ) \n" +
				",\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
				" pg.code, pr.packingsequence,\n"+
				"      \t\t\t\t\t\t\t\t\t\t\t pr.occupancyrelated, r.code, pr.theoreticalweight\n" +
				"\t\t\t\t\t\t\t\t\t\tfrom product pr , productgroup pg, registrationunit r " +
				"\n\t\t\t\t\t\t\t\t\t\twhere pr.productgroup_id=pg.productgroup_id" +
				"\n\t\t\t\t\t\t\t\t\t\t\t\t\tand r.registrationunit_id=pr.registrationunit_id";   
				
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, idLanguage);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				pr= new Product(rs.getLong(i++));
				pr.setCode(rs.getString(i++));
				pr.setShortDescription(rs.getString(i++));
				// A product without a description in the requested language gets a single space
				// rather than null.
				if(rs.wasNull())
					pr.setShortDescription(" ");
				
				productgroup = new ProductGroup();
				productgroup.setCode(rs.getString(i++));
				pr.setProductGroup(productgroup);
				pr.setPackingSequence(rs.getInt(i++));
				pr.setOccupancyRelated(rs.getString(i++).equals("Y"));
				ru = new RegistrationUnit();
				ru.setCode(rs.getString(i++));
				pr.setRegistrationUnit(ru);
				pr.setTheoreticalWeight(rs.getDouble(i++));
				
				al.add(pr);
			}
			
			return al;
		}catch (Exception e1) {
			// Errors are only logged here, and whatever rows were read before the failure are
			// still returned.
			ExceptionHandlerServer.handleWithLogOnly(e1, "");
			return al;
		}	finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public ArrayList getAllProductsMinimalInfo(SelectionCriteria sc)
		throws ServerArchipelException {
		// Delegates with buID -1, meaning products are not limited to a business unit.
		return getAllProductsMinimalInfo(sc, -1);
	}
	public ArrayList getAllProductsMinimalInfo(SelectionCriteria sc, long buID) 
		throws ServerArchipelException {
		
    	Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList al = null;
	    Product product = new Product();
	    Language crtLanguage = getSession().getCurrentLanguage();
	    long languageID = crtLanguage.getID();
	    String crtLanguageID = String.valueOf(languageID);
        WeighingCategory wc = null;
        ProductGroup pg = null;
	     
	    try {
    		String sqlStatement = 
    			" SELECT PRODUCT.PRODUCT_ID, " +
    			" PRODUCT.CODE, PRODUCT.TYPEOFMERCHANDISE, " +
    			" PRODUCT.UNIQUEPOOLITEM, " +
    			getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + ", " +
    			getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + " ," +
    			"PRODUCT.RECORDPASSIVESTOCK " +
    			"FROM PRODUCT ";
    		
    		// "0 = 0" lets every later condition be appended with " and " whatever the criteria
    		// produce.
    		String sqlWhere = " WHERE 0 = 0 ";
    		String whereClause = getSQLWhere(sc);

    		if (whereClause != null)
      			sqlWhere += " and " + whereClause;   
    		

    		if (buID != -1) {
    			sqlWhere += " and exists" +
    					" (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg " +
    					" where BUSINESSUNIT_ID = ? and " +
    					" BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and " +
    					" pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
    		}

    		sqlStatement += sqlWhere;
			sqlStatement += " ORDER BY PRODUCT.CODE ";

			stmt = con.prepareStatement(sqlStatement);

	    	int numberOfConditions = 0;			  	
		  	if (whereClause != null){	
		  		doBindVariables(stmt, sc);
		  		if (sc != null)
		    		numberOfConditions = sc.getNoConditions();
		  	}
		  	
		  	// The value -1 means no business unit filter; only other IDs add the EXISTS clause
		  	// restricting products to groups whose activity belongs to that unit.
		  	if (buID != -1) {
		  		numberOfConditions++;
		  		// The business unit placeholder follows all criteria placeholders, so its index is
		  		// the condition count plus one; with no criteria it is 1.
		  		stmt.setLong(numberOfConditions, buID);
		  	}

      		rs = stmt.executeQuery();

      		al = new ArrayList(rs.getFetchSize());

    		while(rs.next()) {
    			int i = 1;
    			long id = rs.getLong(i++);
               
	       		product = new Product(id);

				product.setCode(rs.getString(i++));
				
	    		product.setTypeOfMerchandise(rs.getInt(i++));
				
	    		product.setUniquePoolItem(rs.getString(i++).equals("Y"));
	    		product.addDescription(
	    			new DescriptionObject('X', crtLanguage, rs.getString(i++)));
	    		product.addLongDescription(
		    			new DescriptionObject('X', crtLanguage, rs.getString(i++)));
	    		product.setRecordPassiveStock(rs.getString(i++).equals("Y"));
	    		
		       	al.add(product);
		       	
		       	
    		}
	    }
	    catch(Exception ex){
	       	ExceptionHandlerServer.handle(ex);
			// On any failure this returns null rather than an empty list, so callers must check
			// for null.
			return null;
	    }
	    finally  	{
	       	DbUtils.close(rs, stmt);
	    } 
		return al;
	}

	/**
	 * Get the garments for web list for the parameter customer
	 */
	@Override
	public ArrayList<Product> getGarmentsForWeb(long customerID, long languageID) throws ServerArchipelException {
		// The returned list is null if an exception is raised before the list is created, and
		// holds the rows read so far if one is raised later.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// result list
		ArrayList<Product> al = null;
		Product product = null;

		try {
			// The description subquery is bound to languageID (parameter 1) and is also the sort
			// key, so products with no description in that language are sorted by a null value.
			String sqlStatement = "select distinct p.product_id, p.code, p.image_id, \n" 
					+"(select description \n"
						+"from product_desc \n" 
						+"where product_desc.product_id = p.product_id and \n" 
							+"product_desc.language_id = ?) descr \n" 
					+"  from productlistpercustomer plpc, product p\n"
					+ " where plpc.product_id = p.product_id\n" 
					+ " and plpc.customer_id = ?\n" 
					+ " and p.typeofmerchandise = 2\n" 
					+ " order by descr \n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, customerID);

			rs = stmt.executeQuery();

			// Instantiate the result list
			al = new ArrayList<Product>(rs.getFetchSize());

			while (rs.next()) {
				
				product = new Product(rs.getLong(1));

				product.setCode(rs.getString(2));

				// The image id is read only to test it for SQL NULL. Any non-null image marks the
				// product as benchmark relevant.
				rs.getLong(3);
				if (!rs.wasNull())
					product.setBenchmarkRelevant(true);
				else
					product.setBenchmarkRelevant(false);

				String description = rs.getString(4);
				// The fallback uses the session's current language and locale, not the languageID
				// argument.
				if (description == null)
					description = DescriptionObjectPDHelper.getDescription("product", product.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				
				product.addDescription(new DescriptionObject('X', null, description));

				
				al.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Get all products of the customer with an active product list entry,
	 * optionally restricted to a product group
	 * 
	 * @param productGroupID
	 *            product group, ignored if not greater than 0
	 * @param customerID
	 *            customer
	 * @return the products, or null on error
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getAllProductsPerProductGroupAndActivePLPC(long productGroupID, long customerID)
			throws ServerArchipelException {	
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		// The statement is built from pieces that depend on whether a product group is set. The
		// PRODUCTGROUP table and its join and filter are added only when productGroupID > 0, so
		// parameter 3 exists only in that case.
		try {
			// get all productid 
			sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT";

			// add extra table if needed
			if (productGroupID > 0)
				sqlStatement = sqlStatement.concat(", PRODUCTGROUP ");

			sqlStatement = sqlStatement
					.concat(" where PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and "
									+ " PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and "
									+ " ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE");

			if (productGroupID > 0)
				sqlStatement = sqlStatement
						.concat(" and PRODUCTGROUP.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and "
								+ " PRODUCTGROUP.PRODUCTGROUP_ID = ?");

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// Only product list entries active today count. This date is compared inclusively with
			// BETWEEN against DATEACTIVE and DATEINACTIVE.
			stmt.setDate(2, new Date(System.currentTimeMillis()));

			if (productGroupID > 0) {
				stmt.setLong(3, productGroupID);
			}

			rs = stmt.executeQuery();

			// Instantiate the result list
			resultArrayList = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				// create the product object with the product id
				Product product = new Product(rs.getLong(1));
				// load all other properties
				loadInfo(product);

				resultArrayList.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On any error this method returns null rather than a partial list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

	/**
	 * Checks whether a finishing method size exists for the product and
	 * finishing method
	 * 
	 * @param productID,
	 *            fmID long
	 * @return true if exist, else false
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsFinMethodSize(long productID, long fmID) throws ServerArchipelException {
		return pdProductFinishingMethod.existsFinMethodSize(productID, fmID);
    }


    @Override
    public ArrayList refreshProductsForConversion(long customerID, int customerSelection, Date startDate,
            int productCategory) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        String conditionForProductCategory = "";
        String customerField = "customer_id";

        // customerSelection picks the customer column used in the SQL text below. Values other
        // than 0-4 keep customer_id. The concatenated value is always one of these five fixed
        // names, never caller text.
        switch (customerSelection) {
        case 0:
            customerField = "customer_id";
            break;
        case 1:
            customerField = "debtor_id";
            break;
        case 2:
            customerField = "masteraccount_id";
            break;
        case 3:
            customerField = "commoncustomer_id";
            break;
        case 4:
            customerField = "othercustomer_id";
            break;
        }

        switch (productCategory) {
        case 0:
            conditionForProductCategory = " p.typeofmerchandise = ? ";
            break;
        case 1:
            conditionForProductCategory = " p.packtype = ? ";
            break;
        case 2:
            conditionForProductCategory = " p.typeofmerchandise = ? and p.packtype <> ? ";
            break;
        }
        
        
        try {
            // The query is a UNION of two halves with the same shape. The first keeps list entries
            // whose (product, size definition) pair has no productconversionsize match. The second
            // keeps entries whose list row has no conversion line and whose product has no
            // conversion at all for the customer. UNION also removes duplicate rows between the
            // halves.
            sqlStatement = new StringBuilder("  select p.product_id, ").
                append( "         p.code, ").
                append( getCFsDescriptionSubSelect("p.product_id", "product", "?")).
                append( ", ").
                append( "         s1.sizetype_id, ").
                append( "         s1.code, ").
                append( getCFsDescriptionSubSelect("s1.sizetype_id", "sizetype", "?")).
                append( "    from product p, sizetype s1 ").
                append( "   where ").append(conditionForProductCategory).
                append( "     and s1.sizetype_id = p.sizetype_id ").
                append( "     and p.product_id in ( ").
                append( "                    select plpc.product_id ").
                append( "                      from productlistpercustomer plpc, customer c ").
                append( "                     where plpc.customer_id = c.customer_id ").
                append( "                       and plpc.dateactive <= ? ").
                append( "                       and plpc.dateinactive > ? ").
                append( "                       and c.").append( customerField ).append(" = ? ").
                append( "            and ( ( plpc.product_id, plpc.sizedefinition_id )  not in\n").
                append( "               (select pc.sourceproduct_id, ps.sourcesizedefinition_id\n").
                append( "                  from productconversion pc\n").
                append( "                  left outer join productconversionline pcl\n").
                append( "                    on pc.productconversion_id = pcl.productconversion_id\n").
                append( "                , productconversionsize ps\n").
                append( "                 where pc.customer_link_id = plpc.customer_id\n").
                append( "                      and pc.productconversion_id=ps.productconversion_id\n").
                append( "                   and pc.sourceproduct_id = plpc.product_id\n").
                append( "                   and pc.customer_link_id = c.customer_id\n").
                append( "                   and pc.sourceproduct_id = p.product_id\n").
                append( "                   and nvl(pcl.sourceplpc_id, plpc.productlistpercustomer_id) =\n").
                append( "                       plpc.productlistpercustomer_id\n").
                append( "                   and nvl(pc.sourceproduct_id, plpc.product_id) =\n").
                append( "                       plpc.product_id\n").append("                   ) ").
                append( ")").
                append( "                         ) ").
                append( " UNION ").
                append( "  select p.product_id, ").
                append( "         p.code, ").
                append( getCFsDescriptionSubSelect("p.product_id", "product", "?")).
                append( ", ").append( "         s1.sizetype_id, ").
                append( "         s1.code, ").
                append( getCFsDescriptionSubSelect("s1.sizetype_id", "sizetype", "?")).
                append( "    from product p, sizetype s1 ").
                append( "   where ").append( conditionForProductCategory ).
                append( "     and s1.sizetype_id = p.sizetype_id ").
                append( "     and p.product_id in ( ").append( "                    select plpc.product_id ").
                append( "                      from productlistpercustomer plpc, customer c ").
                append( "                     where plpc.customer_id = c.customer_id ").
                append( "                       and plpc.dateactive <= ? ").
                append( "                       and plpc.dateinactive > ? ").
                append( "                       and c.").append( customerField ).append(" = ? ").
                append( "                       and plpc.productlistpercustomer_id not in\n").
                append( "               (select pcl.sourceplpc_id\n").
                append( "                  from productconversionline pcl, productconversion pc\n").
                append( "                 where pc.productconversion_id = pcl.productconversion_id\n").
                append( "                   and pc.sourceproduct_id = p.product_id\n").
                append( "                   and pc.customer_link_id = c.customer_id\n")
                .append( "                \n")
                .append( "                )\n")
                .append( "           and p.product_id not in\n")
                .append( "               (select pc.sourceproduct_id\n")
                .append( "                  from productconversion pc\n")
                .append( "                 where pc.sourceproduct_id = p.product_id\n")
                .append( "                   and pc.customer_link_id = c.customer_id) ")
                .append( "                         ) ").toString();

            // Parameters must be bound in the order the placeholders appear in the text. For each
            // half, that order is: the two description subselects in the select list (language),
            // then the category condition, then dateactive, dateinactive and the customer value.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            // Category 2 has two placeholders: the first value goes to typeofmerchandise and the
            // second to packtype <>. Categories 0 and 1 each take one value.
            switch (productCategory) {
            case 0:
                stmt.setLong(idx++, 2L);
                break;
            case 1:
                stmt.setLong(idx++, 2L);
                break;
            case 2:
                stmt.setLong(idx++, 1L);
                stmt.setLong(idx++, 2L);
                break;
            }
            // Both dates are today. Together they select entries with dateactive <= today <
            // dateinactive, so the end date is exclusive here.
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setLong(idx++, customerID);
            // The second half repeats the exact binding sequence of the first. The two blocks must
            // be changed together, or every later index shifts.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            switch (productCategory) {
            case 0:
                stmt.setLong(idx++, 2L);
                break;
            case 1:
                stmt.setLong(idx++, 2L);
                break;
            case 2:
                stmt.setLong(idx++, 1L);
                stmt.setLong(idx++, 2L);
                break;
            }
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setLong(idx++, customerID);
            
            rs = stmt.executeQuery();

            // Instantiate the result list
            resultArrayList = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                // The column order follows the select list: product id, code, description, then
                // size type id, code, description.
                idx = 1;
                Product product = new Product(rs.getLong(idx++));
                product.setCode(rs.getString(idx++));
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                SizeType st = new SizeType(rs.getLong(idx++));
                st.setCode(rs.getString(idx++));
                st.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
                product.setSizeType(st);
                // Sizes and finishing methods are loaded with separate queries for each product,
                // using the same customer column chosen above.
                product.setAllProductSizes(pdSizeDefinition.getAllSizesForConversion(customerID, customerField, product
                        .getID()));
                product.setAllProductFinishingMethods(pdFinishingMethod.getAllFinishingMethodsForConversion(customerID, customerField,
                        product.getID()));                
                resultArrayList.add(product);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On any error this method returns null rather than a partial list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    @Override
    public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(long customerID,
            long productId, int customerSelection) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOPlpcEmblemTemplateInfo> resultArrayList = null;
        String customerField = "customer_id";

        // This uses the same mapping as refreshProductsForConversion: values other than 0-4 keep
        // customer_id.
        switch (customerSelection) {
        case 0:
            customerField = "customer_id";
            break;
        case 1:
            customerField = "debtor_id";
            break;
        case 2:
            customerField = "masteraccount_id";
            break;
        case 3:
            customerField = "commoncustomer_id";
            break;
        case 4:
            customerField = "othercustomer_id";
            break;
        }
        
        
        try {
            // The LEFT OUTER JOIN keeps list entries that have no emblem template. For those rows
            // the template columns come back as NULL.
            String sqlStatement = new StringBuilder("SELECT DISTINCT plpc.customer_id, plpc.sizedefinition_id, plpc.finishingmethod_id, et.emblemtemplate_id, et.code, et.description \n")
                .append("FROM productlistpercustomer plpc LEFT OUTER JOIN emblemtemplate et on plpc.emblemtemplate_id = et.emblemtemplate_id ")
                .append("    , customer c, product p \n")
                .append("WHERE plpc.customer_id = c.customer_id \n")
                .append("      AND plpc.product_id = p.product_id \n")
                .append("      AND plpc.product_id = ? \n")
                .append("      AND p.typeofmerchandise = ? \n")
                .append("      AND plpc.dateactive <= ? \n")
                .append("      AND plpc.dateinactive > ? \n")
                .append("      AND c.").append(customerField).append(" = ? \n")
                .append(" ").toString();

            stmt = con.prepareStatement(sqlStatement);
            // One date is used for both bounds, so an entry is active when dateactive <= today <
            // dateinactive.
            Date sysDate = new Date(System.currentTimeMillis());
            int idx = 1;
            stmt.setLong(idx++, productId);
            stmt.setLong(idx++, 2L);
            stmt.setDate(idx++, sysDate);
            stmt.setDate(idx++, sysDate);
            stmt.setLong(idx++, customerID);
            rs = stmt.executeQuery();

            // Instantiate the result list
            resultArrayList = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                idx = 1;
                DTOPlpcEmblemTemplateInfo dto = new DTOPlpcEmblemTemplateInfo();
                dto.setCustomerId(rs.getLong(idx++));
                dto.setSizeDefinitionId(rs.getLong(idx++));
                dto.setFinishingMethodId(rs.getLong(idx++));
                long id = rs.getLong(idx++);
                // wasNull refers to the emblem template id just read. A missing template is stored
                // as -1.
                if (!rs.wasNull()) {
                    dto.setEmblemTemaplateId(id);
                    dto.setEmblemTemplateCode(rs.getString(idx++));
                    dto.setEmblemTemplateDescription(rs.getString(idx++));
                } else {
                    // no emblem template: skip its code and description columns
                    dto.setEmblemTemaplateId(-1L);
                    idx++;
                    idx++;
                }
                resultArrayList.add(dto);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

	@Override
	public boolean isUniquePoolItem(long productID) throws ServerArchipelException {
		// "0 = 0" lets SelectionCriteria append its conditions, which presumably start with AND.
		String sqlStatement = "SELECT PRODUCT.UNIQUEPOOLITEM FROM PRODUCT WHERE 0 = 0 ";

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PRODUCT.PRODUCT_ID", 1, Long.valueOf(productID), 9);
		
		String s = (String) selectOneColumnGeneric(Transaction.getConnection(), sqlStatement, sc);
		
		// Only the exact value "Y" counts as true. Null, no row, or any other value gives false.
		return "Y".equals(s);
	}

	@Override
	public ArrayList<Product> getAllResidentialProductsForPwbWeb(long customerId, long webUserLanguageId) throws ServerArchipelException {

		// This list is never null. After an error it holds the rows read so far.
		ArrayList<Product> list = new ArrayList<Product>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			
			sqlStatement = 
			     " SELECT distinct p.product_id, p.code, (SELECT pd.description FROM product_desc pd WHERE pd.product_id = p.product_id AND pd.language_id = ?) \n"
				+" FROM product p, productlistpercustomer plpc \n"
				+" WHERE p.product_id = plpc.product_id \n"
				+"       AND p.typeofmerchandise = ? \n"
				+"       AND plpc.customer_id = ? \n"
				+" ORDER BY p.code ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;

			stmt.setLong(idx++, webUserLanguageId);
			// This bind fills the typeofmerchandise placeholder.
			stmt.setInt(idx++, 5);
			stmt.setLong(idx++, customerId);			

			Product p = null;
			
			rs = stmt.executeQuery();
			while (rs.next()) {
			
				idx = 1;
				
				// products
				p = new Product(rs.getLong(idx++));
				p.setCode(rs.getString(idx++));
				p.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));

				list.add(p);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return list;
	}

	@Override
	public ArrayList getCollectionForProductLotNumber(long productID, String lotNumber, boolean showOnlyAvailable, long businessUnitID)
			throws ServerArchipelException {

		ArrayList list = new ArrayList();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// The two description subselects sit in the select list, before the WHERE clause, so their
		// language parameters are bound first. The optional pieces are appended in the same order
		// they are bound below.
		String sqlStatement =
		new StringBuilder("select vlr.lotnumber, bu.code, bu.description, sd.code,")
			.append (getCFsDescriptionSubSelect("vlr.sizedefinition_link_id", "sizedefinition", "?"))
			.append (" , vlr.quantity, vlu.quantity, vlr.Businessunit, vlr.Sizedefinition_link_id, ")
			.append( "vlr.Product_link_id, p.code, ")
			.append( getCFsDescriptionSubSelect("vlr.product_link_id", "product", "?"))
			.append (" from v_lotnumberreceived vlr left outer join v_lotnumberused vlu \n")
			.append( "                                                   on vlr.product_link_id = vlu.product_id and ")
			.append( "                         vlr.sizedefinition_link_id = vlu.sizedefinition_id\n")
			.append( "                         and vlr.lotnumber = vlu.lotnumber,\n")
			.append( "     sizedefinition sd,\n")
			.append( "     businessunit bu,\n")
			.append( "     product p\n")
			.append( "where vlr.product_link_id = ? ")
			.append( " and p.product_id = vlr.product_link_id ")
			.append(lotNumber != null && lotNumber.length() > 0 ? " and vlr.lotnumber like ?||'%'" : "")
			.append( businessUnitID > 0 ? " and vlr.businessunit = ?" : " and vlr.businessunit in (select businessunit_id from businessunitsperusergroup buu where buu.usergroup_id = ?)")
			.append( " and vlr.businessunit = bu.businessunit_id and sd.sizedefinition_id = vlr.sizedefinition_link_id")
			.append(showOnlyAvailable ? " and vlr.quantity > nvl(vlu.quantity, 0)" : "").toString(); 

		DTOProductLotNumber dto;
		
		try {

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, productID);

			// These conditions must stay the same as the ones used while building the SQL, or the
			// parameter indexes no longer match the placeholders.
			if (lotNumber != null && lotNumber.length() > 0) {
				stmt.setString(index++, lotNumber);
			}
			
			if (businessUnitID > 0) {
				stmt.setLong(index++, businessUnitID);
			}
			
			else {
				long userGroupID = getSession().getSysUserProfile().getUserGroup().getID();
				stmt.setLong(index++, userGroupID);
				
			}
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				
				// lot number received
				dto = new DTOProductLotNumber();
				
				dto.setLotNumber(rs.getString(1));
				dto.setBusinessUnitCode(rs.getString(2));
				dto.setBusinessUnitDescription(rs.getString(3));
				dto.setSizeDefinitionCode(rs.getString(4));
				dto.setSizeDefinitionDescription(rs.getString(5));
				dto.setQuantityVLR(rs.getInt(6));
				// getInt returns 0 when no used-quantity row joined.
				dto.setQuantityVLU(rs.getInt(7));
				dto.setBusinessUnitID(rs.getLong(8));
				dto.setSizeDefinitionID(rs.getLong(9));
				dto.setProductID(rs.getLong(10));
				dto.setProductCode(rs.getString(11));
				dto.setProductDescription(rs.getString(12));
				
				list.add(dto);				
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		
		// This list is never null. After an error it holds the rows read so far.
		return list;
	}

	/**
	 * receivedOrUsed: 1 reads the receive-in-stock history of the lot,
	 * 2 reads the packs in which the lot was used.
	 */
	@Override
	public ArrayList getCollectionForProductLotNumberDetails(long businessUnitID,
			long productID, String lotNumber, long sizeDefinitionID, int receivedOrUsed)
			throws ServerArchipelException{
		ArrayList list = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtSupplier1 = null;
		PreparedStatement stmtSupplier2 = null;
		ResultSet rs = null;
		ResultSet rsSupplier = null;
		DTOProductLotNumberDetails dto;
		String sqlStatement = null;
		String sqlStatementSupplier1 = null;
		String sqlStatementSupplier2 = null;
		
	// Only the values 1 and 2 of receivedOrUsed build a statement. Each branch below must keep its
	// binds and column reads in step with its own SQL.
	if(receivedOrUsed == 1){
     sqlStatement =	"select rsh.receivedate,\n"+        
"       rsh.quantity,\n"+       
"       stk.code,\n"+      
"       stk.name,\n"+     
"       rsh.rowcode,\n"+      
"       rsh.locationcode,\n"+     
"       ssu.username,\n"+       
"       rsh.timestamp,\n"+      
"       rsh.purchaseordernumber,\n"+ 
"       rsh.customer_link_id,\n"+          
"       rsh.customerowned,\n"+
"       rsh.stockroom_id\n"+  
"       from receiveinstockhistory rsh,\n"+  
"       stockroom stk, systemuser ssu\n"+  
"       where rsh.processbusinessunit_id = ?\n"+  
"       and rsh.product_link_id = ?\n"+  
"       and rsh.sizedefinition_link_id = ?\n"+
"       and upper(rsh.lotnumber) = upper(?)\n"+  
"       and rsh.stockroom_id = stk.stockroom_id\n"+  
"       and rsh.systemuser_id = ssu.systemuser_id\n"+  
"       order by rsh.receivedate desc";
		
	}	else if(receivedOrUsed == 2){
		sqlStatement =	"select vuorp.assembletimestamp,\n"+                         
        "       c.customernumber,\n"+  
        "       c.name,\n"+  
        "       vuorp.primaryid,\n"+  
        "       vuorp.chargenumber,\n"+  
        "       upc.remark,\n"+
        "       upc.packsequence,\n"+  
        "       uop.deliverytimestamp,\n"+  
        "       s.code,\n"+  
        "" +getCFsDescriptionSubSelect("vuorp.status_id", "status", "?")+", "+
        "       e.employeenumber,\n"+  
        "       e.name,\n"+  
        "       ste.code,\n"+  
        "       ste.description,\n"+  
        "       p.code,\n"+  
        ""+getCFsDescriptionSubSelect("vuorp.product_id","product", "?")+", "+  
        "       upc.qtynonunique,\n"+  
        "       pkn.notenumber\n"+  
        "  from uniqueorpackcontents upc,\n"+  
        "       v_uniqueorpack       vuorp left outer join customer c on vuorp.customer_id = c.customer_id\n"+
        "                                  left outer join sterilizer ste on vuorp.sterilizer_id = ste.sterilizer_id\n"+   
        "                                  left outer join packingnote pkn on vuorp.packingnote_id = pkn.packingnote_id,\n"+
        "       employee             e,\n"+  
        "       uniqueorpack         uop,\n"+  
        "       status               s,\n"+  
        "       product              p\n"+  
        " where vuorp.uniqueitem_id = uop.uniqueitem_id\n"+  
        "   and vuorp.uniqueitem_id = upc.uniqueitem_id\n"+  
        "   and vuorp.assembleemployee_id = e.employee_id\n"+  
        "   and vuorp.status_id = s.status_id\n"+  
        "   and vuorp.product_id = p.product_id\n"+  
        "   and upc.product_id = ?\n"+  
        "   and upc.sizedefinition_id = ?\n"+ 
        "   and upper(upc.lotnumber) = upper(?)\n"+  
        " order by vuorp.assembletimestamp desc\n"; 
		
	}
	
	sqlStatementSupplier1 =	"select SPL.SUPPLIERNUMBER, SPL.NAME\n"+      
	                        "  from SUPPLIER SPL, PURCHASEORDERHEADER POH\n"+ 
	                        " where SPL.SUPPLIER_ID = POH.SUPPLIER_ID\n"+   
	                        "   and POH.BUSINESSUNIT_ID = ?\n"+   
	                        "   and POH.PURCHASEORDERNUMBER = ?";
	
	sqlStatementSupplier2 =	"select SPL.SUPPLIERNUMBER, SPL.NAME\n"+     
	                        "  from SUPPLIER SPL, STOCKDEFINITIONPERITEM STKI\n"+
	                        " where STKI.STOCKROOM_ID = ?\n"+    
	                        "   and STKI.PRODUCT_ID = ?\n"+  
	                        "   and STKI.SIZEDEFINITION_ID = ?\n"+   
	                        "   and STKI.CUSTOMER_ID = ?\n"+    
	                        "   and UPPER(STKI.CUSTOMEROWNED) = UPPER(?)";


		try {
			stmt = con.prepareStatement(sqlStatement);
			stmtSupplier1 = con.prepareStatement(sqlStatementSupplier1);
			stmtSupplier2 = con.prepareStatement(sqlStatementSupplier2);
			
			int index = 1;
			if(receivedOrUsed == 1){
				stmt.setLong(index++, businessUnitID);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeDefinitionID);
				stmt.setString(index++, lotNumber);
			}else if(receivedOrUsed == 2){
				// Two language IDs come first because the two description sub-selects in the
				// select list come before the where clause placeholders. Product, size and lot
				// follow in where clause order.
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeDefinitionID);
				stmt.setString(index++, lotNumber);
			}
			// The fetch loop keeps the order of the SQL, so the newest receipt or assembly comes
			// first.
			rs = stmt.executeQuery();
			while (rs.next()) {
				dto = new DTOProductLotNumberDetails();
				if(receivedOrUsed == 1){
					dto.setDate(rs.getDate(1));
					dto.setQuantity(rs.getInt(2));
					dto.setStockRoomCode(rs.getString(3));
					dto.setStockRoomName(rs.getString(4));
					dto.setRowCode(rs.getString(5));
					dto.setLocationCode(rs.getString(6));
					dto.setUsername(rs.getString(7));
					dto.setTimestamp(rs.getTimestamp(8));
					
					// supplier comes from the purchase order if there is one, else from the stock definition
					int poNumber = rs.getInt(9);
					// A null purchase order number means the receipt had no purchase order. The
					// supplier is then looked up through the stock definition of the stockroom,
					// customer and ownership flag instead.
					if(!rs.wasNull()){
						stmtSupplier1.setLong(1, businessUnitID);
						stmtSupplier1.setInt(2, poNumber);
						// Each history row runs one supplier query. The result set from the
						// previous row is closed before it is replaced, so only one is open at a
						// time.
						DbUtils.close(rsSupplier);
						rsSupplier = stmtSupplier1.executeQuery();
					}else{
						// The column numbers follow the select list: 12 is stockroom_id, 10 is
						// customer_link_id and 11 is customerowned.
						long stockRoomID = rs.getLong(12);
						long customerID = rs.getLong(10);
					    String custOwned = rs.getString(11);
					    stmtSupplier2.setLong(1, stockRoomID);
						stmtSupplier2.setLong(2, productID);
						stmtSupplier2.setLong(3, sizeDefinitionID);
						stmtSupplier2.setLong(4, customerID);
						stmtSupplier2.setString(5, custOwned);
						
						DbUtils.close(rsSupplier);
						rsSupplier = stmtSupplier2.executeQuery();
						
					}
					// When no supplier row matches, the supplier number and name are left unset on
					// the DTO.
					if(rsSupplier.next()){
						dto.setSupplierNumber(rsSupplier.getInt(1));
						dto.setSupplierName(rsSupplier.getString(2));
					}
				}else if(receivedOrUsed == 2){
					dto.setTimestamp(rs.getTimestamp(1));
					
					int custNo = rs.getInt(2);
					// The customer comes from a left outer join, so it can be null. A missing
					// customer number is stored as -1, because getInt would otherwise return 0.
					if(rs.wasNull()){
						dto.setCustomerNumber(-1);
					}else{
						dto.setCustomerNumber(custNo);
					}
					String custName = rs.getString(3);
					// A null name is stored as null explicitly, so it is not confused with an
					// empty string.
					if(rs.wasNull()){
						dto.setCustomerName(null);
					}else{
						dto.setCustomerName(custName);
					}
					dto.setPrimaryID(rs.getString(4));
					dto.setChargeNumber(rs.getString(5));
					dto.setRemark(rs.getString(6));
					dto.setPackSequence(rs.getInt(7));
					dto.setDeliveryTimestamp(rs.getTimestamp(8));
					dto.setStatusCode(rs.getString(9));
					dto.setStatusDescription(rs.getString(10));
					dto.setEmployeeNumber(rs.getInt(11));
					dto.setEmployeeName(rs.getString(12));
					dto.setSterilizerCode(rs.getString(13));
					dto.setSterilizerDescription(rs.getString(14));
					dto.setProductCode(rs.getString(15));
					dto.setProductDescription(rs.getString(16));
					dto.setQuantity(rs.getInt(17));
					// Packing note is also an outer join. getLong returns 0 when there is no note.
					dto.setNoteNumber(rs.getLong(18));
				}
				
				list.add(dto);

			}
			// On success the full list is returned. In the catch block the rows read before the
			// failure are returned after the exception has been handled.
			return list;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

			return list;
		} finally {
			// All three statements and both result sets are closed here. This happens whether the
			// loop finished, threw, or never ran the supplier queries.
			DbUtils.close(rs, stmt);
			DbUtils.close(rsSupplier);
			DbUtils.close(stmtSupplier1);
			DbUtils.close(stmtSupplier2);
		}
	}
	
	@Override
	public ArrayList<Product> getResidentialItemsForWeb(
			long customerID, long languageID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> al = null;
		Product product = null;
		// The same date is bound to all three date placeholders, so every comparison uses one
		// moment. The outer filter drops rows whose DATEINACTIVE equals today. The exists check
		// uses between, which keeps that boundary day.
		Date today = new Date(System.currentTimeMillis());
		// The star size ID is read once before the query. It is compared with each row's size
		// definition to tell special sizes from normal ones.
		long sizeStarID = pdSizeDefinition.getSizeStarID();
		try {

			String sqlStatement = "select distinct P.PRODUCT_ID,\n"
					+ "                P.CODE,\n"
					+ "                (select DESCRIPTION\n"
					+ "                   from PRODUCT_DESC\n"
					+ "                  where PRODUCT_DESC.PRODUCT_ID = P.PRODUCT_ID\n"
					+ "                    and PRODUCT_DESC.LANGUAGE_ID = ?) DESCR,\n"
					+ "                P.WASHINGPROCESS_ID,\n"
					+ "                P.COLOR_ID,\n"
					+ "                PLPC.SIZEDEFINITION_ID,\n"
					+ "                (select WSD.DESCRIPTION\n"
					+ "                   from WASHINGPROCESS_DESC WSD\n"
					+ "                  where WSD.WASHINGPROCESS_ID = P.WASHINGPROCESS_ID\n"
					+ "                    and WSD.LANGUAGE_ID = ?),\n"
					+ "                (select WS.CODE\n"
					+ "                   from WASHINGPROCESS WS\n"
					+ "                  where WS.WASHINGPROCESS_ID = P.WASHINGPROCESS_ID)\n"
					+ "  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, CUSTOMERRESIDENTIALSETTINGS C\n"
					+ " where PLPC.PRODUCT_ID = P.PRODUCT_ID\n"
					+ "\t\tand PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n"
					+ "   and PLPC.CUSTOMER_ID = ?\n"
					+ "   and P.TYPEOFMERCHANDISE = ?\n"
					+ "   and PLPC.DATEACTIVE <= ?\n"
					+ "   and PLPC.DATEINACTIVE > ?\n"
					+ "   and (C.CLIENTFILTERASSIGNPRODUCT <> ?\n"
					+ "       or exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC1\n"
					+ "                     where PLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID\n"
					+ "                       and PLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n"
					+ "                       and ? between PLPC1.DATEACTIVE and PLPC1.DATEINACTIVE\n"
					+ "                       and PLPC1.CLIENTFILTERSTANDARD = ?))\n";
			// Rows are sorted by the DESCR alias of the description sub-select, not by a table
			// column.
			sqlStatement += " order by descr\n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The binds follow the placeholder order: two language IDs for the sub-selects, then
			// the customer, then merchandise type 5, then the date window. After that come 2,
			// compared with CLIENTFILTERASSIGNPRODUCT, the date for the exists check, and 1 for
			// CLIENTFILTERSTANDARD.
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, customerID);
			stmt.setInt(idx++, 5);
			stmt.setDate(idx++, today);
			stmt.setDate(idx++, today);
			stmt.setInt(idx++, 2);
			stmt.setDate(idx++, today);
			stmt.setInt(idx++, 1);
			rs = stmt.executeQuery();
			// getFetchSize is only a capacity hint for the list. The list still grows with each
			// row added.
			al = new ArrayList<Product>(rs.getFetchSize());
			while (rs.next()) {
				product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));

				String description = rs.getString(3);
				// When the product has no description in the requested language, the description
				// is taken from the session's current language and locale instead.
				if (description == null)
					description = DescriptionObjectPDHelper.getDescription(
							"product", product.getID(), getSession()
									.getCurrentLanguage().getID(), getSession()
									.getLocale());
				product.addDescription(new DescriptionObject('X', null, description));

				product.setWashingProcess(new WashingProcess(rs.getLong(4)));
				product.setColor(new Color(rs.getLong(5)));

				long sizeID = rs.getLong(6);
				// A row with the star size marks the product as special size and sets no size
				// type. Any other ID becomes the size type.
				if (sizeID == sizeStarID) {
					product.setSpecialSize(true);
				} else {
					product.setSizeType(new SizeType(sizeID));
				}

				// The washing process description can be null when no text exists for the
				// language. It is added as it stands.
				product.getWashingProcess().addDescription(
						new DescriptionObject('X', null, rs.getString(7)));
				product.getWashingProcess().setCode(rs.getString(8));
				al.add(product);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Unlike the lot details method, an error here returns null rather than a partial
			// list, so callers must check for null.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public String getDBColumnNameByIndex(int index) {

		// Maps a column index from the caller to an SQL expression to sort or filter on. The index
		// numbers must stay in step with the columns that calling code uses. Description columns
		// return a correlated sub-select in the session's current language. That language ID is
		// written into the SQL text as a number rather than bound.
		switch (index){
			case 0:
				return "PRODUCT.CODE";
	    	case 1:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
	   		case 2:
				return "PRODUCTGROUP.CODE";
	   		case 3:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(getSession().getCurrentLanguage().getID()));
	   		case 4:
				return  "PRODUCT.PACKINGSEQUENCE";
	   		case 5:
				return  "PRODUCT.PACK";
	   		case 6:
				return  "PRODUCT.ACTIVE";
	   		case 7:
				return  "PRODUCT.PACKINGAMOUNT";
	   		case 8:
				return  "PRODUCT.GARMENTSET";
	   		case 9:
				return  "PRODUCT.MODEL";
	   		case 10:
				return  "PRODUCT.OCCUPANCYRELATED";
	   		case 11:
				return  "PRODUCT.SPECIALSIZE";
			case 12:
				return "PRODUCT.VOLUMEUNITS";
			case 13:
				return "PRODUCT.THEORETICALWEIGHT";	
			case 14:
				return "PRODUCT.LEGACYPRODUCTCODE";	
			case 15:
				return "PRODUCT.SYSTEMUSER_ID";
			case 16:
				return "PRODUCT.TIMESTAMP";
			case 17:
				return "FABRIC.CODE";
			case 18:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 19:
				return "COLOR.CODE";
			case 20:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 21:
				return "SUPPLIER.SUPPLIERNUMBER";
			case 22:
				return "SUPPLIER.NAME";
			case 23:
				return "SIZETYPE.CODE";
			case 24:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 25:
				return "WASHINGPROCESS.CODE";
			case 26:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.WASHINGPROCESS_ID", "WASHINGPROCESS", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 27:
				return "WEIGHINGCATEGORY.CODE";
			case 28:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 29:
				// The alias a refers to the parent product join in the query that uses this
				// mapping.
				return "a.CODE";
			case 30:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PARENTPRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 31:
				return "REGISTRATIONUNIT.CODE";
			case 32:
				return  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.REGISTRATIONUNIT_ID", "REGISTRATIONUNIT", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 33:
				return  PersistenceDelegate.getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
			case 34:
				return  "PRODUCT.SHORTDESCRIPTION";

			case 35:
				return  "PRODUCT.TYPEOFMERCHANDISE";
			case 36:
				return  "PRODUCT.MAXWASHES";
			case 37:
				return  "PRODUCT.PUTUPTYPE";
			case 38:
				return  "PRODUCT.SOILCOUNTMETHOD";
			case 39:
				return  "PRODUCT.RECORDPASSIVESTOCK";
			case 40:
				return  "PRODUCT.EXCHANGEMETHOD";
			case 41:
				return  "PRODUCT.UNIQUEPOOLITEM";
			case 42:
				return  "FINISHINGCODE.FINISHINGCODE";
			case 43:
				return  "TAXGROUP.CODE";
			case 44:
				return  "TAXGROUP.DESCRIPTION";
			case 45:
				return  "PRODUCTRANKING.RANKING";
			case 46:
				return "PRODUCT.SQUAREMETERS";
			case 47:
				return "PRODUCT.FULFILLMENTGROUP";
			case 48:
				return "PRODUCT.EANNUMBER";
			case 49:
				return "PRODUCT.STOREACTIVESTOCKLOCATION";
			case 50:
				return "MISPRODUCT.CODE";
			case 51:
				return "pdm.STORAGELINE";
			case 52:
				return "pdm.OVERFLOWLINE";
			case 53:
				return "pdm.OVERFLOWLINE2";
			case 54:
				return "pdm.CLEANLINE";
			case 55:
				return "pdm.AMBERWEIGHT";
			case 56:
				return "pdm.REDWEIGHT";
			case 57:
				return "pdm.OVERWEIGHT";
			case 58:
				return "pdm.DRYPROGRAM";
			case 59:
				return "PRODUCT.MAXCARTQTY";
			case 60:
				return "PRODUCT.OPTIMAFACTOR";
			case 61:
				return "provgr.PROVISIONGROUP_ID";	
			case 62:
				return "S.CODE";
			case 63:
				return "S.NAME";
			case 64:
				return "PRODUCT.FIXEDSTOCKROOM";
			case 65:
				return "PRODUCT.PACKINGGROUP";
			case 66:
				return "PRODUCT.PACKINGPRODUCTTYPE";
			case 67:
				return "PRODUCT.MINAPPROVALQTY";
			case 68:
				return "PRODUCT.TOTALPACKWEIGHT";
			case 69:
				return "PRODUCT.PACKVOLUMEUNITS";
			case 70:
				// A value of 1 shows as Y. Every other value, null included, shows as N.
				return "(case PRODUCT.MATERIALMAINTENANCEPROTECTION\r\n" + 
						"         when 1 then\r\n" + 
						"          'Y'\r\n" + 
						"         else\r\n" + 
						"          'N'\r\n" + 
						"       END)";
			case 71:
				return "PRODUCT.CUSTOMGARMENTCHARGE";
			case 72:
				return "PRODUCT.CLEANROOMBATCHPAIRSCAN";
			// Indexes 72 to 79 have no mapping and fall through to the empty string.
			case 80:
				return "PRODUCT.UHFTAGGED";
		}
		// Any index without a case, negative ones included, returns an empty string instead of
		// throwing.
		return("");
	}

    /**
     * Selects products matching the selection criteria and returns them assembled in an ArrayList.
     * @param sc selection criteria
     */
  @Override
  public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
    // sqlStatement is built from the FROM clause onward; the select list is added later by
    // prepareDynamicSql, so this string must never start with "select".
    String sqlStatement = "";
    Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtForRoute = null;
        ResultSet rs = null;
        ResultSet rsForRoute = null;
    ArrayList results = null;
    Product product = new Product();
        Language crtLanguage = getSession().getCurrentLanguage();
        long languageID = crtLanguage.getID();
        String languageIDString = String.valueOf(languageID);
        WeighingCategory wc = null;
        ProductGroup pg = null;
        boolean selectOnlyCurrentPlant = false;
        // The tax setup decides which country's tax groups are joined below. With US tax rules
        // this is the plant's own country, otherwise the single system-wide taxable country.
        boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());

        // A null country is a valid outcome and switches the method to a different path: no
        // PRODUCTTAX join, tax columns replaced by null, and a separate tax-group query for each
        // product.
        Country country = isTaxDefinitionUS
                ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(),
                        false)
                : pdCountry.getTaxableCountry();
        // A setting that cannot be read is only logged and treated as 0, so a missing setting
        // never stops the product selection.
        int minMaxQtyToDeliverSetting = 0;
        try {
            minMaxQtyToDeliverSetting = AppServer.getIntSettingValue("MINMAXQTYTODELIVER");
        }
        catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            minMaxQtyToDeliverSetting = 0;
        }

        // "selectOnlyForPlant" is a flag, not a real column. It is removed here so getSQLWhere
        // does not turn it into SQL, and it is replaced by the PPS join and a bound plant ID
        // further down.
        if (sc != null && sc.getConditionForField("selectOnlyForPlant") != null) {
            selectOnlyCurrentPlant = true;
            sc.removeCondition("selectOnlyForPlant", 1, "Y", 9);
        }
        long maxBytes = 0;


    // "forCentralStockRoom" is a flag as well. It adds the STOCKROOM join and enables the stock
    // room columns 62 to 64 when rows are read.
    boolean forCentralStockRoom = false;
    if(sc!=null && sc.getConditionForField("forCentralStockRoom") != null) {
      forCentralStockRoom = true;
      sc.removeCondition(sc.getConditionForField("forCentralStockRoom"));
    }

    try {

      // A NullPointerException while asking for the module is taken to mean the module is absent.
      // The BDE and MICROSS flags then drop their joins and their columns.
      boolean hasBDE = true;
      try {
        hasBDE = AppServer.getInstance().hasModule("BDE");
      }
      catch (NullPointerException npe) {
        hasBDE = false;
      }

      boolean hasMicross = true;
      try {
        hasMicross = AppServer.getInstance().hasModule("MICROSS");
      }
      catch (NullPointerException npe) {
        hasMicross = false;
      }

      sqlStatement = " from PRODUCT " +

        "left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID "+
        "left outer join WEIGHINGCATEGORY on PRODUCT.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID "+
        "left outer join FINISHINGCODE on PRODUCT.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID "+
        "left outer join RESIDUALVALUESCHEME on PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID "+
        "left outer join MISPRODUCT on PRODUCT.MISPRODUCT_ID = MISPRODUCT.MISPRODUCT_ID "+
        "left outer join PRODUCTRANKING on PRODUCT.PRODUCTRANKING_ID = PRODUCTRANKING.PRODUCTRANKING_ID " ;

        // The country filter sits inside the joined pair. Products with no tax row for this
        // country still appear, with null tax columns.
        if (country != null) {
          sqlStatement += "left outer join (PRODUCTTAX join TAXGROUP on "
                       +  "PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID and "
                       +  "PRODUCTTAX.COUNTRY_ID = " + String.valueOf(country.getID()) + ") "
                       +  "on PRODUCTTAX.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
        }

        // The alias pdm is referenced by the fixed column PDM_PROD. The join and that column must
        // be added together, or left out together.
        if (hasMicross) {
      sqlStatement += "left outer join PRODUCTDETAILMICROSS pdm on PRODUCT.PRODUCT_ID = pdm.PRODUCT_ID " ;
    }

    if (forCentralStockRoom) {
      sqlStatement += " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID ";
    }
    sqlStatement += " left outer join SUPPLIER on  PRODUCT.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID ";


      // PRODUCT a is the parent product, joined by comma. Because the WHERE clause requires
      // PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID, products without a parent are never returned.
      sqlStatement += " , FABRIC, COLOR, SIZETYPE, WASHINGPROCESS, REGISTRATIONUNIT, "+
                       ((selectOnlyCurrentPlant) ? " PLANTPRODUCTSETTINGS PPS, " : "" ) +
        " PRODUCT a left outer join PRODUCTGROUP PRODUCTGROUPa on a.PRODUCTGROUP_ID = PRODUCTGROUPa.PRODUCTGROUP_ID " +
        "left outer join WEIGHINGCATEGORY WEIGHINGCATEGORYa on a.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORYa.WEIGHINGCATEGORY_ID ";

      if (hasBDE) {
        sqlStatement += "left outer join PROVISIONGROUP provgr on a.DEFAULTPROVISIONGROUP_ID = provgr.PROVISIONGROUP_ID ";
      }

         // USERID_OR_CONDITION is taken out of the criteria so it is not rendered as a normal
         // condition. Its value is cast to Long, so the condition must carry a Long.
         long userID = -1L;
         if(sc != null) {
           SelectionCriteria.ConditionObject co = sc.getConditionForField("USERID_OR_CONDITION");
           if(co != null) {
                   userID = ((Long)co.value).longValue();
                  sc.removeCondition(co);
           }
         }

    // Each attachment flag below is removed from the criteria and becomes an EXISTS test on
    // PRODUCTINFO for one document type. Several flags are combined with AND, so a product must
    // have every requested document type. Each fragment starts with "and", which relies on the
    // fixed join conditions coming before it.
    String sqlWhereAtt = "";

    if(sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Additional Info");
      if(co != null) {
        sc.removeCondition(co);
        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n" +
            "          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
            "            and pi.documenttype = 0)";
      }
    }

    if(sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Certificates");
      if(co != null) {
        sc.removeCondition(co);
        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n" +
            "          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
            "            and pi.documenttype = 2)";
      }
    }

if(sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Product Data Sheet Intern");
      if(co != null) {
        sc.removeCondition(co);
        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n" +
            "          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
            "            and pi.documenttype = 3)";
      }
    }

if(sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Product Data Sheet Extern");
      if(co != null) {
        sc.removeCondition(co);
        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n" +
            "          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
            "            and pi.documenttype = 4)";
      }
    }

if(sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Prod Data Int Measurement");
      if(co != null) {
        sc.removeCondition(co);
        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n" +
            "          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
            "            and pi.documenttype = 5)";
      }
    }

    if(sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Miscellaneous");
      if(co != null) {
        sc.removeCondition(co);
        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n" +
            "          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
            "            and pi.documenttype = 6)";
      }
    }

    if(sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Tecnical Sketches");
      if(co != null) {
        sc.removeCondition(co);
        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n" +
            "          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
            "            and pi.documenttype = 1)";
      }
    }

      // These equalities are inner joins. A product lacking a size type, color, fabric,
      // registration unit or washing process is excluded.
      String sqlWhere = " where " +
                        " PRODUCT.SIZETYPE_ID = SIZETYPE.SIZETYPE_ID and " +
                        " PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID and " +
                        " PRODUCT.COLOR_ID = COLOR.COLOR_ID and " +
                        " PRODUCT.FABRIC_ID = FABRIC.FABRIC_ID and " +
                        " PRODUCT.REGISTRATIONUNIT_ID = REGISTRATIONUNIT.REGISTRATIONUNIT_ID and " +
                        " PRODUCT.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID ";

      sqlWhere += sqlWhereAtt;

      // Called only after all flag conditions have been removed, so the generated WHERE text and
      // the bind variables cover only real column conditions.
      String whereClause = getSQLWhere(sc);
      if (whereClause != null) {
        sqlWhere += " and " + whereClause;
      }
      // This placeholder comes after every condition placeholder. The binding code depends on that
      // position.
      sqlWhere += ((selectOnlyCurrentPlant) ?
           " and PRODUCT.PRODUCT_ID = PPS.PRODUCT_ID AND PPS.PLANT_ID = ? " : "");
      sqlStatement += sqlWhere;

     // Where the visible columns are true, load the data in the product objects
      boolean[] columns = getVisibleColumns(sc, 81);
      boolean[] extraColumns = getVisibleAdditionalColumns(sc);

      // These leading columns are always read first: the product ID at position 1, then PDM_PROD
      // at position 2 when MICROSS is present.
      String fixedColumns = "PRODUCT.PRODUCT_ID";
      if (hasMicross) {
        fixedColumns += ", pdm.PRODUCT_ID PDM_PROD";
      }
      String sqlToExecute =  persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "PRODUCT.PRODUCT_ID", this);

      // Without a taxable country the tax group join is missing, so its columns are selected as null
      if (country == null && (columns[44] || columns[43])) {
        List<String> taxgroupList = Arrays.asList("TAXGROUP.TAXGROUP_ID", "TAXGROUP.CODE", "TAXGROUP.DESCRIPTION");
        for (String tax : taxgroupList) {
          sqlToExecute = sqlToExecute.replaceAll(tax, "null");
        }
      }

      stmt = con.prepareStatement(sqlToExecute);
      // Condition values are bound from position 1, in the order of the criteria.
      int index = 1;
      doBindVariables(index, stmt, sc);

      // With 3 conditions the plant ID goes to position 4. The binding assumes each condition uses
      // exactly one placeholder.
      int numberOfConditions = sc.getNoConditions();
      if (selectOnlyCurrentPlant) {
        numberOfConditions += 1;
        stmt.setLong(numberOfConditions, getSession().getCurrentBusinessUnit().getPlant().getID());
      }


      // Row-load variables are bound after the conditions and the plant ID, matching where their
      // placeholders appear in the generated SQL.
      doBindRowLoadVariables(stmt, sc);

      rs = stmt.executeQuery();

      // The fetch size is only a capacity hint and has no effect on the number of rows.
      results = new ArrayList(rs.getFetchSize());

      //resultcount
      if (isCountSelect(sc) && rs.next()) {
          results.add(new Long(rs.getLong(1)));
          return results;
      }
      while (rs.next()) {
        // Initialize the object
        int idx = 1;
        long id = rs.getLong(idx++);
        product = new Product(id);

        if (hasMicross) {
          // A detail object is always attached when MICROSS is present. Its ID is set only when
          // the left join found a row, and an ID of -1 is later treated as no detail row.
          product.setProductDetailMicross(new ProductDetailMicross());
          long productDetailMicrossID = rs.getLong(idx++);
          if (!rs.wasNull()) {
            product.getProductDetailMicross().setID(productDetailMicrossID);
          }
        }

        // Without a taxable country, all tax groups are loaded in a separate query per product.
        // This covers every country with DEFINETAX = 'Y', sorted by country code.
        if (country == null && (columns[44] || columns[43])) {
          product.setTaxGroups(pdTaxGroup.loadRelatedTaxGroups(
                   "select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, " +
                    "PRODUCTTAX.TAXGROUP_ID,        TAXGROUP.CODE, TAXGROUP.DESCRIPTION, " +
                    "COUNTRY.DEFINETAX, PRODUCTTAX.SYSTEMUSER_ID, PRODUCTTAX.TIMESTAMP " +
                    "from PRODUCTTAX " +
                    "left outer join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, " +
                    "COUNTRY " +
                    "where PRODUCT_ID = ? and " +
                    "PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and " +
                    "COUNTRY.DEFINETAX = 'Y' " +
                    "order by COUNTRY.CODE", product.getID()));
        }

        // The additional ID columns come before all visible columns and are read in this fixed
        // order, indexes 0 to 13.
        if (extraColumns[0]) {
          pg = new ProductGroup(rs.getLong(idx++));
          product.setProductGroup(pg);
        }
        if (extraColumns[1]) {
          product.setFabric(new Fabric(rs.getLong(idx++)));
        }
        if (extraColumns[2]) {
          product.setColor(new Color(rs.getLong(idx++)));
        }
        if (extraColumns[3]) {
          product.setSupplier(new Supplier(rs.getLong(idx++)));
        }
        if (extraColumns[4]) {
          product.setSizeType(new SizeType(rs.getLong(idx++)));
        }
        if (extraColumns[5]) {
          product.setWashingProcess(new WashingProcess(rs.getLong(idx++)));
        }
        if (extraColumns[6]) {
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            wc = new WeighingCategory(id);
            product.setWeighingCategory(wc);
          } else {
            product.setWeighingCategory(null);
          }
        }
        if (extraColumns[7]) {
          product.setRegistrationUnit(new RegistrationUnit(rs.getLong(idx++)));
        }
        if (extraColumns[8]) {
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            FinishingCode fc = new FinishingCode(id);
            product.setFinishingCode(fc);
          } else {
            product.setFinishingCode(null);
          }
        }
        // The tax group is created with an empty code and description. Columns 43 and 44 fill
        // these in later, and only when a country is set.
        if(extraColumns[9]) {
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            product.setTaxGroup(new TaxGroup(id, "", "", country));
          }
        }
        if(extraColumns[10]) {
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            ProductRanking productRanking = new ProductRanking(id);
            product.setProductRanking(productRanking);
          } else {
            product.setProductRanking(null);
          }
        }

        if(extraColumns[11]) {
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            MISProduct misProduct = new MISProduct(id);
            product.setMISProduct(misProduct);
          } else {
            product.setMISProduct(null);
          }
        }

        if(extraColumns[12]) {
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            StockRoom stockRoom = new StockRoom(id);
            product.setDefaultStockroom(stockRoom);
          } else {
            product.setDefaultStockroom(null);
          }
        }

        if (extraColumns[13]) {
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            Product parentProduct = new Product(id);
            product.setParentProduct(parentProduct);
          } else {
            product.setParentProduct(null);
          }
        }
        if (columns[0]) {
          product.setCode(rs.getString(idx++));
        }
        if (columns[1]) {
          product.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
        }
        // Code and description of related objects can only be stored when the matching ID column
        // was selected. Otherwise the value is skipped so the position stays aligned.
        if (columns[2]) {
          if (product.getProductGroup() != null) {
            ProductGroup productGroup = product.getProductGroup();
            productGroup.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[3]) {
          if (product.getProductGroup() != null) {
            ProductGroup productGroup = product.getProductGroup();
            productGroup.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                }
        }
        if (columns[4]) {
          product.setPackingSequence(rs.getInt(idx++));
        }
        if (columns[5]) {
          product.setPack((rs.getString(idx++).equals("Y")));
        }
        if (columns[6]) {
          product.setActive((rs.getString(idx++).equals("Y")));
        }
        if (columns[7]) {
          product.setPackingAmount(rs.getShort(idx++));
        }
        if (columns[8]) {
          product.setGarmentSet((rs.getString(idx++).equals("Y")));
        }
        if (columns[9]) {
          product.setModel((rs.getString(idx++).equals("Y")));
        }
        if (columns[10]) {
          product.setOccupancyRelated((rs.getString(idx++).equals("Y")));
        }
        if (columns[11]) {
      product.setSpecialSize((rs.getString(idx++)).equals("Y"));
    }
        if (columns[12]) {
          product.setVolumeUnits(rs.getFloat(idx++));
        }
        if (columns[13]) {
          product.setTheoreticalWeight(rs.getDouble(idx++));
        }
        if (columns[14]) {
          product.setLegacyProductCode(rs.getString(idx++));
        }
        if (columns[15]) {
          product.setSystemUserID(rs.getLong(idx++));
        }
        if (columns[16]) {
          product.setTimestamp(rs.getTimestamp(idx++));
        }
        if (columns[17]) {
          if (product.getFabric() != null) {
            Fabric fabric = product.getFabric();
            fabric.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[18]) {
          if (product.getFabric() != null) {
            Fabric fabric = product.getFabric();
            fabric.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                  }
        }
        if (columns[19]) {
          if (product.getColor() != null) {
            Color color = product.getColor();
            color.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[20]) {
          if (product.getColor() != null) {
            Color color = product.getColor();
            color.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                  }
        }
        if (columns[21]) {
          if (product.getSupplier() != null) {
            Supplier supplier = product.getSupplier();
            supplier.setSupplierNumber(rs.getInt(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[22]) {
          if (product.getSupplier() != null) {
            Supplier supplier = product.getSupplier();
            supplier.setName(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[23]) {
          if (product.getSizeType() != null) {
            SizeType sizeType = product.getSizeType();
            sizeType.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[24]) {
          if (product.getSizeType() != null) {
            SizeType sizeType = product.getSizeType();
            sizeType.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                  }
        }
        if (columns[25]) {
          if (product.getWashingProcess() != null) {
            WashingProcess washingProcess = product.getWashingProcess();
            washingProcess.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[26]) {
          if (product.getWashingProcess() != null) {
            WashingProcess washingProcess = product.getWashingProcess();
            washingProcess.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                  }
        }
        if (columns[27]) {
          if (product.getWeighingCategory() != null) {
            WeighingCategory weighingCategory = product.getWeighingCategory();
            weighingCategory.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[28]) {
          if (product.getWeighingCategory() != null) {
            WeighingCategory weighingCategory = product.getWeighingCategory();
            weighingCategory.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                  }
        }
        if (columns[29]) {
          if (product.getParentProduct() != null) {
            Product parentProduct = product.getParentProduct();
            parentProduct.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[30]) {
          if (product.getParentProduct() != null) {
            Product parentProduct = product.getParentProduct();
            parentProduct.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                }
        }
        if (columns[31]) {
          if (product.getRegistrationUnit() != null) {
            RegistrationUnit registrationUnit = product.getRegistrationUnit();
            registrationUnit.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[32]) {
          if (product.getRegistrationUnit() != null) {
            RegistrationUnit registrationUnit = product.getRegistrationUnit();
            registrationUnit.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                  }
        }
        if (columns[33]) {
          product.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
        }

        if (columns[34]) {
      product.setShortDescription(rs.getString(idx++));
    }

        if (columns[35]) {
        product.setTypeOfMerchandise(rs.getInt(idx++));
    }

        if (columns[36]) {
        product.setMaxWashes(rs.getInt(idx++));
    }
        if (columns[37]) {
      product.setPutUpType(rs.getInt(idx++));
    }
        if (columns[38]) {
      product.setSoilCountMethod(rs.getInt(idx++));
    }
        if (columns[39]) {
      product.setRecordPassiveStock((rs.getString(idx++)).equals("Y"));
    }
        if (columns[40]) {
      product.setExchangeMethod(rs.getInt(idx++));
    }
        if (columns[41]) {
      product.setUniquePoolItem((rs.getString(idx++)).equals("Y"));
    }
        if (columns[42]) {
          if(product.getFinishingCode()!=null){
            product.getFinishingCode().setCode(rs.getString(idx++));
          }else{
                             idx++;
                            }
          }
        if (columns[43]) {
          if (product.getTaxGroup() != null && country != null) {
            product.getTaxGroup().setCode(rs.getString(idx++));
          } else {
                   idx++;
           }

        }
        // When country is null, column 44 consumes no position even when it is visible. Column 43
        // above consumes one in both cases.
        if (columns[44] && country != null) {
          if (product.getTaxGroup() != null) {
            product.getTaxGroup().setDescription(rs.getString(idx++));
          } else {
                   idx++;
                 }
        }
        if (columns[45]) {
          if(product.getProductRanking()!=null){
            product.getProductRanking().setRanking(rs.getString(idx++));
          }else{
                         idx++;
          }
          }
        if (columns[46]) {
          product.setSquareMeters(rs.getDouble(idx++));
        }
        if (columns[47]) {
          product.setFulFillmentGroup(rs.getInt(idx++));
        }
        // A null EAN is stored as -999, because the plain long cannot hold null and 0 would be
        // read as a real number.
        if (columns[48])  {
          product.setEANNumber(rs.getLong(idx++));
          if (rs.wasNull()) product.setEANNumber(-999);
        }
        if (columns[49]) {
          product.setStoreActiveStockLocation(((rs.getString(idx++)).equals("Y")) ? true : false);
        }
        if (columns[50]) {
          if(product.getMISProduct()!=null){
            product.getMISProduct().setCode(rs.getString(idx++));
          }else{
            idx++;
          }
        }
                // The MICROSS columns are in the select list only when the module is present, so
                // the module check also controls whether idx advances.
                if (columns[51] && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setStorageLine(rs.getInt(idx++));
                }else{
                    idx++;
                }
          }

                if (columns[52] && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setOverFlowLine(rs.getInt(idx++));
                }else{
                    idx++;
                }
          }

                if (columns[53] && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setOverFlowLine2(rs.getInt(idx++));
                }else{
                    idx++;
                }
          }

                if (columns[54] && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setCleanLine(rs.getInt(idx++));
                }else{
                    idx++;
                }
          }

                if (columns[55] && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setAmberWeight(rs.getDouble(idx++));
                }else{
                    idx++;
                }
          }
                if (columns[56]  && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setRedWeight(rs.getDouble(idx++));
                }else{
                    idx++;
                }
          }

                if (columns[57] && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setOverWeight(rs.getDouble(idx++));
                }else{
                    idx++;
                }
          }

                if (columns[58] && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setDryProgram(rs.getInt(idx++));
                }else{
                    idx++;
                }
          }

          // Garment Info
          if(columns[59]){
            product.setMaxCartQty(rs.getInt(idx++));
          }

          if(columns[60]){
            product.setOptimaFactor(rs.getInt(idx++));
          }

          if(columns[61]){
            product.setDefaultProvisionGroup(new ProvisionGroup(rs.getLong(idx++)));
          }

          // Stock room columns exist only when the STOCKROOM join was added, so both flags must be
          // true before a position is consumed.
          if(columns[62] && forCentralStockRoom){
            if (product.getDefaultStockroom()!=null) {
              product.getDefaultStockroom().setCode(rs.getString(idx++));
            }else{
              idx++;
            }
          }

          if(columns[63] && forCentralStockRoom){
            if (product.getDefaultStockroom()!=null) {
              product.getDefaultStockroom().setName(rs.getString(idx++));
            }else{
              idx++;
            }
          }

          if(columns[64] && forCentralStockRoom){
            product.setFixedStockRoom((rs.getString(idx++)).equals("Y"));
          }

          if(columns[65]) {
            product.setPackingGroup(rs.getInt(idx++));
          }

          if(columns[66]) {
            product.setPackingProductType(rs.getInt(idx++));
          }

          if (columns[67]) {
            product.setMinApprovalQty(rs.getInt(idx++));
          }

          if (columns[68]) {
            product.setTotalPackWeight(rs.getDouble(idx++));
          }

          if (columns[69]) {
            product.setPackVolumeUnits(rs.getDouble(idx++));
          }

          if (columns[70]) {
            // The "Y"/"N" flag is stored as the integer 1 or 0.
            product.setMaterialMaintenanceProtection(
                ("Y".equals(rs.getString(idx++)) ? 1 : 0));
          }

          if (columns[71]) {
            product.setCustomGarmentCharge(("Y".equals(rs.getString(idx++))));
          }

          if (columns[72]) {
            product.setCleanRoomBatchPairScan(("Y".equals(rs.getString(idx++))));
          }

          // Column 80 is read directly after 72. Visible-column indexes 73 to 79 are not read
          // here, so they must not appear in the select list.
          if(columns[80]) {
            product.setUhfTagged(rs.getInt(idx++));
          }

          // A failure while loading product info is only logged. The product is still added to the
          // results without that info.
          try {
            loadProductInfo(con, product);
          } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
          }

        // Add the object to the result list
        results.add(product);
      }
    } catch(SQLException e) {
      // SQL errors are passed to the handler. If the handler returns, the results built so far, or
      // null, are returned.
      ExceptionHandlerServer.handle(e);
    }  finally
     {
       try
       {
        // The result set and statement are always closed, whether the method returns early in
        // count mode, finishes normally or fails.
        DbUtils.close(rs, stmt);
         if (rsForRoute != null) rsForRoute.close();
         if (stmtForRoute !=null) stmtForRoute.close();
       }
         catch(Exception e)
       {
         ExceptionHandlerServer.handle(e);
       }

     }
    return results;
  }

	@Override
	public int getPackingSequence(long productID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		con = Transaction.getConnection();
		// The plant-specific packing sequence from PLANTPRODUCTSETTINGS overrides the product's
		// own value. The outer join keeps the product row when no plant setting exists, and the
		// CASE then falls back to PRODUCT.PACKINGSEQUENCE.
		String sqlStatement = "select (CASE WHEN pps.packingsequence is null THEN p.PACKINGSEQUENCE ELSE pps.packingsequence END) seq\n"
				+ "from product p\n"
				+ "left outer join plantproductsettings pps\n"
				+ "on pps.product_id = p.product_id and pps.plant_id = ? \n"
				+ "where p.product_id = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			// An unknown product gives 0, and so does any exception below, so callers cannot tell
			// "no sequence" from "not found" or "failed".
			if(!rs.next()) return 0;
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.product.IPDProduct#getAllProductsForTouchScreenSearch(obvatia.util.SelectionCriteria)
	 */
	@Override
	public ArrayList getAllProductsForTouchScreenSearch(SelectionCriteria sc) 
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList result = null;
		String sqlStatement = null;
		String sqlWhere = null;
		Language language = getSession().getSysUserProfile().getLanguage(); 
		long languageID = language.getID();		
		try {
			sqlStatement = "SELECT PRODUCT.PRODUCT_ID,\n" +
						"PRODUCT.CODE,\n" +
						getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID","PRODUCT") + ",\n" +
						getCFsDescriptionSubSelect("PRODUCT.COLOR_ID","COLOR") + ",\n" +
						getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID","FABRIC") + ",\n" +
						"PRODUCTGROUP.CODE,\n" +
						"PRODUCT.SIZEBREAKDOWN\n" +
					"FROM PRODUCT,\n" +
						"PRODUCTGROUP\n" +
					"WHERE PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID";
			if (sc != null) {
				sqlWhere = getSQLWhere(sc);
			}
			if (sqlWhere != null) {
				sqlStatement += " AND " + sqlWhere; 
			}
			// Sorts by the third select column, the product description in the user's language,
			// not by code.
			sqlStatement = sqlStatement.concat(" order by 3 asc");
			stmt = con.prepareStatement(sqlStatement);
			// The first three placeholders belong to the three description sub-selects in the
			// select list, one language ID each. The WHERE-clause variables from the selection
			// criteria must therefore start at index 4. Adding a sub-select column shifts that
			// start.
			int idx = 1;
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}
			rs = stmt.executeQuery();
			result = new ArrayList();
			Product product = null;
			while (rs.next()) {
				idx=1;
				product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				product.addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setColor(new Color());
				product.getColor().addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setFabric(new Fabric());
				product.getFabric().addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setProductGroup(new ProductGroup());
				product.getProductGroup().setCode(rs.getString(idx++));
				// Only the exact string "Y" counts as a size breakdown. Null or any other value
				// means false.
				product.setSizeBreakDown("Y".equals(rs.getString(idx++)));
				result.add(product);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally  {
			DbUtils.close(rs, stmt);
		}
		// Stays null when the query fails, because the list is created only after executeQuery
		// succeeds.
		return result;
	}    
	@Override
	public Product loadProdSizesAndProdFM(Product product)
				  throws ServerArchipelException {
		// Null or a non-positive ID means an unsaved product. Nothing is loaded and null is
		// returned instead of the argument.
		if (product == null || product.getID() <= 0) {
			return null;
		}
		product.setAllProductSizes(genericLoadAll(product.getID(), ProductSize.class));
		product.setAllProductFinishingMethods(genericLoadAll(product.getID(), ProductFinishingMethod.class));
		String sizeBreakDown = (String)HelperService.getObjectByCode("PRODUCT",
										"SIZEBREAKDOWN", 1,
										new String[] { "PRODUCT_ID" },
										new Object[] { product.getID() } );
		product.setSizeBreakDown("Y".equals(sizeBreakDown));
		return product;
	}	
	/* (non-Javadoc)
	 * @see obvatia.dal.product.IPDProduct#getProcessingBUByProductGroup(long, long)
	 */
	@Override
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID)
				  throws ServerArchipelException {
		// -1 means "no preferred business unit": the first row by business unit code is taken.
		return getProcessingBUByProductGroup(productID, customerID, -1);
	}	
	@Override
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID, long defaultBusinessUnitID)
				  throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		con = Transaction.getConnection();
		// A customer can have several activity rows for the product group's activity. They are
		// ordered by business unit code so that, without a preferred unit, the result is the
		// alphabetically first one.
		String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID,\n" +
				     "       (select BU.CODE\n" +
				     "          from BUSINESSUNIT BU\n" +
				     "         where BU.BUSINESSUNIT_ID = " +
				     "CA.PROCESSBUSINESSUNIT_ID)\n" +
				     "  from CUSTOMERACTIVITIES CA\n" +
				     " where CA.ACTIVITY_ID = (select PG.ACTIVITY_ID\n" +
				     "                           from PRODUCTGROUP PG, PRODUCT P\n" +
				     "                          where PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n" +
				     "                            and P.PRODUCT_ID = ?)\n" +
				     "   and CA.CUSTOMER_ID = ?\n" +
				     " order by 2 asc";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, productID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			if (!(rs.next())) { 
				return null;
			}
			index = 1;
			BusinessUnit bu = new BusinessUnit(rs.getLong(index++));
			bu.setCode(rs.getString(index++));
			// the first row is not the requested default: look for it among the remaining rows
			if (defaultBusinessUnitID != -1 && bu.getID() != defaultBusinessUnitID) {
				while (rs.next()) {
					index = 1;
					long businessUnitID = rs.getLong(index++);
					if (businessUnitID == defaultBusinessUnitID) {
						bu = new BusinessUnit(businessUnitID);
						bu.setCode(rs.getString(index++));
						genericLoad(bu);
						return bu;
					}
				}
				return null;
			}
			genericLoad(bu);
			return bu;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	@Override
    public Product getProductFabricInfo(long productID, long languageID)
				  throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		con = Transaction.getConnection();
		
		try {
			String sqlStatement = new StringBuilder()
					.append("select  p.remarkforweb, \n ")
					.append(getCFsDescriptionSubSelect("P.COLOR_ID","COLOR", String.valueOf(languageID)))
					.append(", ").append(" ")
					.append(getCFsDescriptionSubSelect("P.FABRIC_ID","FABRIC", String.valueOf(languageID)))
					.append(", p.image_id ")
					.append("  from product p \n")
					.append(" where p.product_id = ? ")
					.toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (!rs.next()) {
				return null;
			}
			Product product = new Product(productID);
			// REMARKFORWEB is read as a character stream, so it is taken first, before moving on
			// to later columns.
			product.setRemarkForWeb(saveReader(rs.getCharacterStream(idx++)));
			Color color = new Color();
			ArrayList descrColor = new ArrayList(1);
			DescriptionObject dobColor = new DescriptionObject();
			dobColor.setLanguage(new Language(languageID));
			dobColor.setDescription(rs.getString(idx++));
			descrColor.add(dobColor);
			color.setAllDescriptions(descrColor);
			product.setColor(color);
			
			Fabric fabric = new Fabric();
			ArrayList descrFabric = new ArrayList(1);
			DescriptionObject dobF = new DescriptionObject();
			dobF.setLanguage(new Language(languageID));
			dobF.setDescription(rs.getString(idx++));
			descrFabric.add(dobF);
			fabric.setAllDescriptions(descrFabric);
			product.setFabric(fabric);
			// A null IMAGE_ID reads as 0 through getLong, so the product always gets an Image
			// object, possibly with ID 0.
			product.setImage(new Image(rs.getLong(idx++)));
			return product;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return null;
	} 
	/* (non-Javadoc)
	 * @see obvatia.dal.product.IPDProduct#getGetDefaultSalesGrade(long)
	 */
	@Override
	public QualityGrade getGetDefaultSalesGrade(long productID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		con = Transaction.getConnection();
		String sqlStatement = "select DEFAULTSALESGRADE_ID \n" +
				"from product p\n" +
				"where p.product_id = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			if (!(rs.next())) {
				return null;
			}
			QualityGrade qualityGrade = new QualityGrade(rs.getLong(1));
			return qualityGrade;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see obvatia.dal.product.IPDProduct#getAllProductsFromDeliveryHistory(java.util.ArrayList, long)
	 */
	@Override
	public ArrayList<Product> getAllProductsFromDeliveryHistory(ArrayList<Long> customerIDs, long languageID)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> result = null;
		con = Transaction.getConnection();
		try {
			String sqlStatement = new StringBuilder()
					.append("select distinct P.PRODUCT_ID, P.CODE, \n")
					.append(" COALESCE ( (select DESCRIPTION from PRODUCT_DESC where PRODUCT_DESC.PRODUCT_ID = P.PRODUCT_ID and PRODUCT_DESC.LANGUAGE_ID = ?), ")
					.append(" (select DESCRIPTION from PRODUCT_DESC where PRODUCT_DESC.PRODUCT_ID = P.PRODUCT_ID and PRODUCT_DESC.LANGUAGE_ID = ?) ) \n")
					.append("from PRODUCT P \n")
					.append("where exists (select 1\r\n")
					.append("          from DELIVERYHISTORY DH\r\n")
					.append("           where dh.product_link_id = p.product_id \r\n")
					.append("           and DH.CUSTOMER_LINK_ID in (")
					.append(getParams(customerIDs.size()))
					.append(")) \n")
					.append(" order by P.CODE ")
					.toString();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			for (Long l : customerIDs) {
				stmt.setLong(index++, l);
			}
			rs = stmt.executeQuery();
			result = new ArrayList<Product>();
			Product p = null;
			while (rs.next()) {
				index=1;
				p = new Product(rs.getLong(index++));
				p.setCode(rs.getString(index++));
				p.addDescription(new DescriptionObject('X', null, rs.getString(index++)));
				// SELECT DISTINCT already removes duplicate rows. This check also depends on
				// Product equality and costs a linear scan per row.
				if (!result.contains(p)) {
					result.add(p);
				}
			}
			return result;
		} catch (Exception e) {
			result = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	@Override
	public void updateTurnOverGroupsForProduct(Product p) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		con = Transaction.getConnection();
		try {
			boolean hasRelatedLoanBilling = false;
			try {
				// A NullPointerException from the module lookup is treated as "module not
				// installed", so the loan column is left out.
				hasRelatedLoanBilling = AppServer.getInstance().hasModule("RELATEDLOANBILLING");
			} catch (NullPointerException npe) {
				hasRelatedLoanBilling = false;
			}
			String sqlStatement = "update product set rentturnovergroup_id = ?, "; 
			sqlStatement +=				    	    "washturnovergroup_id = ?, ";
			sqlStatement +=				    	    "washcogturnovergroup_id = ?, ";
			sqlStatement +=				    	    "replacementturnovergroup_id = ?, ";
			sqlStatement +=				    	    "salesturnovergroup_id = ?, "; 
			sqlStatement +=				    	    "lossturnovergroup_id = ?, ";
			sqlStatement +=				    	    "advanceturnovergroup_id = ?, ";
			sqlStatement +=				    	    "correctionsturnovergroup_id = ?, ";
			sqlStatement +=				    	    "SYSTEMUSER_ID = ?, ";
			sqlStatement +=				    	    "TIMESTAMP = ?, ";
			sqlStatement +=				    	    "rentnotretturnovergroup_id = ? ";
			// The loan turnover group column and its placeholder exist only with the module. The
			// product ID must stay the last bound value in both branches.
			if (hasRelatedLoanBilling) {
				sqlStatement += ",loanturnovergroup_id = ? ";
				sqlStatement += " where product_id = ? ";
			} else {
				sqlStatement += "where product_id = ?";
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Every turnover group getter must return a non-null group. A missing one throws, the
			// exception is handled, and the row is not updated.
			stmt.setLong(index++, p.getRentTurnoverGroup().getID());
			stmt.setLong(index++, p.getWashTurnoverGroup().getID());
			stmt.setLong(index++, p.getWashCOGTurnoverGroup().getID());
			stmt.setLong(index++, p.getReplacementTurnoverGroup().getID());
			stmt.setLong(index++, p.getSalesTurnoverGroup().getID());
			stmt.setLong(index++, p.getLossTurnoverGroup().getID());
			stmt.setLong(index++, p.getAdvanceTurnoverGroup().getID());
			stmt.setLong(index++, p.getCorrectionsTurnoverGroup().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			// Stamps the change with the session user and the app server's clock, not the database
			// time.
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, p.getRentNotRetTurnoverGroup().getID());
			if (hasRelatedLoanBilling) {
				stmt.setLong(index++, p.getLoanTurnoverGroup().getID());
			}
			stmt.setLong(index++, p.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	@Override
	public long determineLanguageTranslateDescriptionLA(long webUserID, long customerID) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long languageID = -1L;
		con = Transaction.getConnection();
		// The description language is chosen in this order: the web user's language, then the
		// customer's, then the plant's, and finally the lowest-ID language marked for translation.
		// Only languages flagged translatedescription = 'Y' qualify at each step.
		String sqlStatement = "select w.webuser_id,\n" + 
				"       c.customer_id,\n" +
				"       coalesce((select l1.language_id\n" +
				"                  from languages l1\n" +
				"                 where l1.language_id = w.language_id\n" +
				"                   and l1.translatedescription = 'Y'),\n" +
				"                (select l2.language_id\n" +
				"                   from languages l2\n" +
				"                  where l2.language_id = c.language_id\n" +
				"                    and l2.translatedescription = 'Y'),\n" +
				"                (select l3.language_id\n" +
				"                   from languages l3\n" +
				"                  where l3.language_id = p.language_id\n" +
				"                    and l3.translatedescription = 'Y'),\n" +
				"                (select min(l4.language_id)\n" +
				"                   from languages l4\n" +
				"                  where l4.translatedescription = 'Y')) language_id\n" +
				"  from webusercustomer wc, webuser w, customer c, plant p\n" +
				" where wc.webuser_id = w.webuser_id\n" +
				"   and wc.customer_id = c.customer_id\n" +
				"   and p.plant_id = w.plant_id\n" +
				"   and w.webuser_id = ?\n" +
				"   and c.customer_id = ?\n";
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			// No link between this web user and customer leaves -1. The description sub-selects
			// later then match no language and return null descriptions.
			if(rs.next())
			{
				languageID = rs.getLong(3);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			}
		}
		return languageID;
	}
	private void populateLastCustomerProduct(long customerID) throws ServerArchipelException
	{
		Connection conn = null;
		CallableStatement stmt = null;
		try{
			conn = Transaction.getConnection();
			// The stored procedure fills LACUSTOMERPRODUCT for the customer. The query in
			// getProductDataOnlyLA reads only that table, so this call must run first.
			stmt = conn.prepareCall("{call populate_lacustomerproduct(?)}");
			if(stmt == null) {
				return;
			}
			int i=1;
			stmt.setLong(i++, customerID);
			stmt.execute();
		}
		catch(Exception thr){
			ExceptionHandlerServer.handle(thr);
			// On failure the whole current transaction is rolled back, not just this call. The LA
			// product query that follows then sees whatever the table held before.
			Transaction.rollback();
		}
		finally {
			DbUtils.close(stmt);
		}
		
	}
	private ArrayList<LAProductDTO> getProductDataOnlyLA(long languageID, long customerID) throws ServerArchipelException
	{
		ArrayList<LAProductDTO> products = new ArrayList<LAProductDTO>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		con = Transaction.getConnection();
		String sqlStatement = "select a.lacustomerproduct_id,\n" +
				"       a.customer_id,\n" +
				"       a.product_id,\n" +
				"       a.sizedefinition_id,\n" +
				"       a.finishingmethod_id,\n" +
				"       a.productcode,\n" +
				"       a.sizecode,\n" +
				"       a.finmethodcode,\n" +
				"       nvl(a.productcustomdesc,\n" +
				"           (select pd.description\n" +
				"              from product_desc pd\n" +
				"             where pd.product_id = a.product_id\n" +
				"               and pd.language_id = ?)) productdesc,\n" +
				"       (select sd.description\n" +
				"          from sizedefinition_desc sd\n" +
				"         where sd.sizedefinition_id = a.sizedefinition_id\n" +
				"           and sd.language_id = ?) sizedesc,\n" +
				"       (select fd.description\n" +
				"          from finishingmethod_desc fd\n" +
				"         where fd.finishingmethod_id = a.finishingmethod_id\n" +
				"           and fd.language_id = ?) finmethoddesc,\n" +
				"       a.typeofmerchandise,\n" +
				"       a.sizesequence,\n" +
				"       a.codeuniquely,\n" +
				"       a.onsiteinventorycount\n" +
				"  from lacustomerproduct a\n" +
				" where a.customer_id = ?\n";
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, customerID);
			
			LAProductDTO product = null;
			rs = stmt.executeQuery();
			int index = 1;
			while(rs.next())
			{
				index = 1;
				product = new LAProductDTO();
				product.setCustomerProductID(rs.getLong(index++));
				product.setCustomerID(rs.getLong(index++));
				product.setProductID(rs.getLong(index++));
				product.setSizeDefinitionID(rs.getLong(index++));
				product.setFinishingMethodID(rs.getLong(index++));
				product.setProductCode(rs.getString(index++));
				product.setSizeCode(rs.getString(index++));
				product.setFinishingMethodCode(rs.getString(index++));
				product.setProductDescription(rs.getString(index++));
				product.setSizeDescription(rs.getString(index++));
				product.setFinishingMethodDescription(rs.getString(index++));
				product.setTypeOfMerchandise(rs.getLong(index++));
				product.setSizeSequence(rs.getLong(index++));
				product.setCodeUniquely(rs.getString(index++));
				product.setOnSiteInventory(rs.getString(index++));
				products.add(product);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			}
		}
		return products;
	}
	@Override
	public ArrayList<LAProductDTO> getProductDataForLA(long webUserID, long customerID) throws ServerArchipelException
	{
		// The language is resolved before the table is refreshed. Neither step depends on the
		// other's output, but both must finish before the read.
		long languageID = determineLanguageTranslateDescriptionLA(webUserID, customerID);
		populateLastCustomerProduct(customerID);
		return getProductDataOnlyLA(languageID, customerID);
	}

  // Get Products for Global Access



  
  /*
   * reads the gacustomerproduct rows of the customer,
   * with the descriptions in the given language
   */
  private ArrayList<obvatia.dto.ga.GAProductDTO> getProductDataOnlyGA(long languageID, long customerID)
          throws ServerArchipelException
  {
    ArrayList<obvatia.dto.ga.GAProductDTO> products = new ArrayList<obvatia.dto.ga.GAProductDTO>();
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {

      final String sqlStatement = 
          "select a.gacustomerproduct_id,\n" + 
          "       a.customer_id,\n" + 
          "       a.product_id,\n" + 
          "       a.sizedefinition_id,\n" + 
          "       a.finishingmethod_id,\n" + 
          "       a.productcode,\n" + 
          "       a.sizecode,\n" + 
          "       a.finmethodcode,\n" + 
          "       nvl(a.productcustomdesc,\n" + 
          "           (select pd.description\n" + 
          "              from product_desc pd\n" + 
          "             where pd.product_id = a.product_id\n" + 
          "               and pd.language_id = ?)) productdesc,\n" + 
          "       (select sd.description\n" + 
          "          from sizedefinition_desc sd\n" + 
          "         where sd.sizedefinition_id = a.sizedefinition_id\n" + 
          "           and sd.language_id = ?) sizedesc,\n" + 
          "       (select fd.description\n" + 
          "          from finishingmethod_desc fd\n" + 
          "         where fd.finishingmethod_id = a.finishingmethod_id\n" + 
          "           and fd.language_id = ?) finmethoddesc,\n" + 
          "       a.typeofmerchandise,\n" + 
          "       a.sizesequence,\n" + 
          "       a.codeuniquely,\n" +           
          "       a.onsiteinventorycount\n" + 
          "  from gacustomerproduct a\n" + 
          " where a.customer_id = ?\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,languageID);
      stmt.setLong(2,languageID);
      stmt.setLong(3,languageID);
      stmt.setLong(4,customerID);

      GAProductDTO product = null;

      rs = stmt.executeQuery();

      // Columns indexes in the resultset
      int index = 1;

      while (rs.next())
      {
        // Columns are read in the select order, so adding or moving a selected column requires
        // moving the matching setter.
        index = 1;
        product = new GAProductDTO();
        product.setCustomerProductID(rs.getLong(index++));
        product.setCustomerID(rs.getLong(index++));
        product.setProductID(rs.getLong(index++));
        product.setSizeDefinitionID(rs.getLong(index++));
        product.setFinishingMethodID(rs.getLong(index++));
        product.setProductCode(rs.getString(index++));
        product.setSizeCode(rs.getString(index++));
        product.setFinishingMethodCode(rs.getString(index++));
        product.setProductDescription(rs.getString(index++));
        product.setSizeDescription(rs.getString(index++));
        product.setFinishingMethodDescription(rs.getString(index++));
        product.setTypeOfMerchandise(rs.getLong(index++));
        product.setSizeSequence(rs.getLong(index++));
        product.setCodeUniquely(rs.getString(index++));
        product.setOnSiteInventory(rs.getString(index++));
        products.add(product);
      }

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(rs,stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    // On failure the rows read before the error are returned, possibly none.
    return products;
  }

  /*
   * this method return ArrayList of ProducData objects filled from database data
   * Parameters: webUserID = ID of the web user who will see the Global Access view
   * 
   * the getProductDataForGA sequence:
   * 1. determine the language for description translation
   * 2. populate the gacustomerproduct with the last data
   * 3. get the updated data 
   * 
   */
  @Override
  public ArrayList<obvatia.dto.ga.GAProductDTO> getProductDataForGA(long webUserID, long customerID) throws ServerArchipelException
  {
    // 1. determine the language for description translation

    long languageID = determineLanguageTranslateDesciptionGA(webUserID,customerID);

    // 2. populate the gacustomerproduct with the last data
    populateLastCustomerProductGA(customerID);

    // 3. get the updated data
    return getProductDataOnlyGA(languageID,customerID);

  }


  private long determineLanguageTranslateDesciptionGA(long webUserID, long customerID) throws ServerArchipelException
  {

    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    // Stays -1 when the web user is not linked to the customer, or the query fails; the caller
    // passes it on to the description lookups unchanged.
    long languageID = -1;
    try
    {

      // The language falls back in order: web user's language, customer's language, plant's
      // language, then the lowest language id, each only if marked translatedescription = 'Y'. The
      // last fallback makes the value null only when no language is translated.
      String sqlStatement = "select w.webuser_id,\n" +
                            "       c.customer_id,\n" +
                            "       coalesce((select l1.language_id\n" +
                            "                  from languages l1\n" +
                            "                 where l1.language_id = w.language_id\n" +
                            "                   and l1.translatedescription = 'Y'),\n" +
                            "                (select l2.language_id\n" +
                            "                   from languages l2\n" +
                            "                  where l2.language_id = c.language_id\n" +
                            "                    and l2.translatedescription = 'Y'),\n" +
                            "                (select l3.language_id\n" +
                            "                   from languages l3\n" +
                            "                  where l3.language_id = p.language_id\n" +
                            "                    and l3.translatedescription = 'Y'),\n" +
                            "                (select min(l4.language_id)\n" +
                            "                   from languages l4\n" +
                            "                  where l4.translatedescription = 'Y')) language_id\n" +
                            "  from webusercustomer wc, webuser w, customer c, plant p\n" +
                            " where wc.webuser_id = w.webuser_id\n" +
                            "   and wc.customer_id = c.customer_id\n" +
                            "   and p.plant_id = w.plant_id\n" +
                            "   and w.webuser_id = ?\n" +
                            "   and c.customer_id = ?\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,webUserID);
      stmt.setLong(2,customerID);

      rs = stmt.executeQuery();

      if (rs.next())
      {
        // getLong returns 0 for a null language_id, so an all-null coalesce yields 0, not -1.
        languageID = rs.getLong(3);
      }

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(rs,stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return languageID;

  }


  private void populateLastCustomerProductGA(long customerID) throws ServerArchipelException
  {
    CallableStatement stmt = null;
    try
    {

      Connection conn = Transaction.getConnection();

      stmt = conn.prepareCall("{call populate_gacustomerproduct(?)}");

      // prepareCall is not expected to return null; this guard only leaves the method without
      // calling the procedure.
      if (stmt == null)
        return;

      int i = 1;

      stmt.setLong(i++, customerID);


      stmt.execute();

    }
    catch (Exception thr)
    {
      ExceptionHandlerServer.handle(thr);
      Transaction.rollback();
    }
    finally
    {
      DbUtils.close(stmt);
    }

  }
  
  
                                 
  @Override
  public List<ProductDTO> getAllProductsForRA(List<Long> customerIDList, List<Long> rsContractsProdIds, List<Long> packingNoteList)
     throws ServerArchipelException
  {
   
    // A null or empty customer list returns null without touching the database, because the IN
    // conditions below need at least one id.
    if ((customerIDList != null) && (!customerIDList.isEmpty()))
    {
      Connection con = Transaction.getConnection();
      
      PreparedStatement stmt = null;
      ResultSet rs = null;
      
      List<ProductDTO> list = null;
      
      String sqlStatement = null;
      
      boolean hasSmartBarcodes = AppServer.getInstance().hasModule("SMARTBARCODES");
      
      try
      {
        // The query unions up to four sources of products for the customers: their product list
        // (plus products on the given packing notes), products in wearer inventory not already on
        // the list, products on unrelated loans, and the explicitly given contract product ids.
        // Each branch must select the same columns in the same order, including the optional sort
        // group column, or the union fails.
        sqlStatement =  new StringBuilder ("select p.product_id,\n")
                            .append("       p.code,\n")
                            .append("       nvl((select pd.description\n")
                            .append("              from product_desc pd\n")
                            .append("              where pd.product_id = p.product_id\n")
                            .append("              and pd.language_id = ?),p.code) description,\n")
                            .append("       p.productgroup_id,\n")
                            .append("       p.typeofmerchandise,\n")
                            .append("       p.active\n")
                            .append(hasSmartBarcodes ? ", (select psg.code\n" + 
                                                     "          \t\t\t\t\t\t\tfrom productsortgroup psg\n"+
                                                     "        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n" 
                                                     : "") 
                            .append(" from product p\n")
                            .append(" where p.typeofmerchandise <= 3\n")
                            .append(" and p.product_id in ((select pl.product_id\n")
                            .append("                          from productlistpercustomer pl\n")
                            .append("                         where ").append(ABSUtil.prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDList, customerIDList.size())).append(") \n")
                            .append((packingNoteList != null) && (packingNoteList.size() > 0) ? 
                               new StringBuilder ("                      union \t\t\t\t\t\t\t\t\t\t\t (select distinct PNL.PRODUCT_ID\r\n" + 
                                                  "  \t\t\t\t\t\t\t\t\t\t     from PACKINGNOTELINE PNL\r\n" + 
                                                  " \t\t\t\t\t\t\t\t\t\t\t  where ")
                                                  .append(ABSUtil.prepareConditionsForSqlInSplitted("PNL.PACKINGNOTE_ID", packingNoteList, packingNoteList.size()))
                                                  .append(")")
                                                  .toString() : " ")
                            .append(" ) \n")
                            .append(" union\n")
                            .append(" select p.product_id,\n")
                            .append("       p.code,\n")
                            .append("       nvl((select pd.description\n")
                            .append(" \t\t\t\t\t\tfrom product_desc pd\n")
                            .append("\t\t\t\t\t\t  where pd.product_id = p.product_id\n")
                            .append(" \t\t\t\t\t\tand pd.language_id = ?),p.code) description,\n") 
                            .append("       p.productgroup_id,\n")
                            .append("       p.typeofmerchandise,\n")
                            .append("       p.active\n")
                            .append(hasSmartBarcodes ? ", (select psg.code\n" + 
                                                     "          \t\t\t\t\t\t\tfrom productsortgroup psg\n"+
                                                     "        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n" 
                                                     : "") 
                            .append(" from product p\n")
			                      .append(" where p.typeofmerchandise <= 3\n")
			                      .append(" and p.product_id in (select wi.product_id\n")
					                  .append("\t\t\t\t\t\t\t\t\t\t   from wearerinventory wi, wearer w, weareremployment we\n") 
			                      .append(" \t\t\t\t\t\t\t\t\t\t where wi.weareremployment_id = we.weareremployment_id\n") 
				                    .append(" \t\t\t\t\t\t\t\t\t\t and w.wearer_id = we.wearer_id\n")
				                    .append("                      and ").append(ABSUtil.prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()))
			                      .append(") ")
					                  .append(" and p.product_id not in (select pl.product_id\n") 
					                  .append("                          from productlistpercustomer pl\n")
				                    .append("                          where  ").append(ABSUtil.prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDList, customerIDList.size()))
				                    .append(") ")
				                    .append(" union\n")
				                    .append("\tselect p.product_id,\n")
				                    .append("       p.code,\n")
				                    .append("       nvl((select pd.description\n")
				                    .append("             from product_desc pd\n")
				                    .append("            where pd.product_id = p.product_id\n")
				                    .append("              and pd.language_id = ?),\n")
				                    .append("           p.code) description,\n")
				                    .append("       p.productgroup_id,\n")
				                    .append("       p.typeofmerchandise,\n")
				                    .append("       p.active\n")
				                    .append(hasSmartBarcodes ? ", (select psg.code\n" + 
				                                             "          \t\t\t\t\t\t\tfrom productsortgroup psg\n"+
		                                                     "        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n" 
		                                                     : "") 
		                            .append(" from unrelatedloan u, product p\n")
		                            .append(" where u.product_id = p.product_id\n")
		                            .append(" and ").append(ABSUtil.prepareConditionsForSqlInSplitted("U.CUSTOMER_ID", customerIDList, customerIDList.size()))
		                            .append((rsContractsProdIds != null) && (rsContractsProdIds.size() > 0) ? 
		                            		   new StringBuilder(" union\n")
		                            		.append("\tselect p.product_id,\n")
		                            		.append("       p.code,\n")
		                            		.append("       nvl((select pd.description\n")
		                            		.append("             from product_desc pd\n")
		                            		.append("            where pd.product_id = p.product_id\n")
		                            		.append("              and pd.language_id = ?),\n")
		                            		.append("           p.code) description,\n")
		                            		.append("       p.productgroup_id,\n")
		                            		.append("       p.typeofmerchandise,\n")
		                            		.append("       p.active\n")
		                            		.append(hasSmartBarcodes ? ", (select psg.code\n" + 
		                            				"          \t\t\t\t\t\t\tfrom productsortgroup psg\n"+
		                            				"        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n" 
		                            				: "") 
		                            	    .append(" from product p\n")
		                            	    .append(" where ").append(ABSUtil.prepareConditionsForSqlInSplitted("P.PRODUCT_ID", rsContractsProdIds, rsContractsProdIds.size()))
		                            	    .toString() : "")
		                            	    .toString(); 

        stmt = con.prepareStatement(sqlStatement);
        // Parameter positions follow the order of the "?" markers in the text: the first three are
        // the language of the description subselects in the product-list, wearer-inventory and
        // unrelated-loan branches. The IN lists built by prepareConditionsForSqlInSplitted add no
        // "?" before them, so these indexes stay fixed however many customers are passed.
        stmt.setLong(1, getSession().getCurrentLanguage().getID());
        stmt.setLong(2, getSession().getCurrentLanguage().getID());
        stmt.setLong(3, getSession().getCurrentLanguage().getID());
        // The fourth "?" exists only when the contract-products branch was appended, so this bind
        // must use the same condition as the builder above, or the statement gets a missing or
        // extra parameter.
        if ((rsContractsProdIds != null) && (rsContractsProdIds.size() > 0))
          stmt.setLong(4, getSession().getCurrentLanguage().getID());
        rs = stmt.executeQuery();
        // getFetchSize is only a driver hint used as the initial capacity; the list still grows to
        // the real row count.
        list = new ArrayList<ProductDTO>(rs.getFetchSize());
        while (rs.next())
        {
          ProductDTO prodDTO = new ProductDTO();
          int index = 1;
          prodDTO.setId(rs.getLong(index++));
          prodDTO.setProductCode(rs.getString(index++));
          prodDTO.setProductDesc(rs.getString(index++));
          prodDTO.setProductGroupID(rs.getLong(index++));
          prodDTO.setTypeOfMerchandise(rs.getInt(index++));
          prodDTO.setActiveYN("Y".equals(rs.getString(index++)));
          // The last column exists only when the SMARTBARCODES module added the productsortgroup
          // subselect; without it the sort group is set to an empty string rather than read, so
          // index is never advanced past the sixth column.
          prodDTO.setProductSortGroup(hasSmartBarcodes ? rs.getString(index++) : "");
          list.add(prodDTO);
        }
      }
      catch (SQLException sqle)
      {
        ExceptionHandlerServer.handle(sqle);
      }
      finally
      {
        DbUtils.close(rs, stmt);
      }
      // Stays null when the query throws, since list is only created after executeQuery succeeds;
      // callers get null for both an empty customer list and a failed query, but an empty list for
      // no matching rows.
      return list;
    }
    else
      return null;
  }


  @Override
  public String getProductDescriptionForProduct(long productID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    String sqlStatement = null;
    String result = null;
    
    
    try
    {
      sqlStatement = "SELECT PD.LONGDESCRIPTION\n" +
                     "  FROM PRODUCT_DESC PD\n" +
                     " WHERE PD.PRODUCT_ID = ?\n" +
                     "   AND PD.LANGUAGE_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, productID);
      stmt.setLong(2, getSession().getCurrentLanguage().getID());    
      rs = stmt.executeQuery();
      if (rs.next())
        result = rs.getString(1);        
    }
    catch (SQLException sqle)
    {
      ExceptionHandlerServer.handle(sqle);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return result;
  }
  
  
  @Override
  public Product getProductMinimalInfo(long productID) throws ServerArchipelException 
  {
    return getProductMinimalInfo(productID, getSession().getCurrentLanguage().getID());
  }

  public Product getProductMinimalInfo(long productID, long languageID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try 
    {
      // The first "?" is the language in the description subselect, the second the product link
      // id, so binds go language then id.
      String sqlStatement = new StringBuilder ("select p.code, \n")
                                .append(getCFsDescriptionSubSelect("p.product_link_id", "PRODUCT_LINK", "?"))
                                .append("  from product_link p\n")
                                .append(" where p.product_link_id = ?")
                                .toString();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, languageID);    
      stmt.setLong(2, productID);    
      rs = stmt.executeQuery();
      int idx = 1;
      if (rs.next())
      {
        // The product is built with the id passed in, not read from the row, and gets exactly one
        // description in the requested language.
        Product product = new Product(productID);
        product.setCode(rs.getString(idx++));
        ArrayList<DescriptionObject> descrProd = new ArrayList<DescriptionObject>(1);
        DescriptionObject dobProd = new DescriptionObject();    
        dobProd.setLanguage(new Language(languageID));
        dobProd.setDescription(rs.getString(idx++));
        descrProd.add(dobProd);
        product.setAllDescriptions(descrProd);
        return product;
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    // Returns null both when no product link row matches and when the query failed.
    return null;
  }
  
  

  @Override
  public ArrayList<Product> getAllProductsForWebReport(ArrayList<Long> customerIDs, long languageID) throws ServerArchipelException
  {

    // A null or empty list returns null; on a query failure the list built so far, possibly empty,
    // is returned.
    if ((customerIDs != null) && (customerIDs.size() != 0))
    {
  
      PreparedStatement stmt = null;
      ResultSet rs = null;
  
      ArrayList<Product> al = new ArrayList<Product>();
      Product p = null;
  
      try
      {
  
        Connection con = Transaction.getConnection();
  
        String sqlStatement =  new StringBuilder ("select distinct p.product_id, p.code,\n")
                                   .append("                        (select description\n")
                                   .append("                           from product_desc\n")
                                   .append("                          where product_desc.product_id = p.product_id\n")
                                   .append("                            and product_desc.language_id = ?)\n")
                                   .append("  from product                    p\n")
																   .append("\t join productlistperdistribpoint plpd on plpd.product_id = p.product_id\r\n")
                                   .append("  join  distributionpoint          dip on plpd.distributionpoint_id = dip.distributionpoint_id and dip.active='Y'\r\n")
                                   .append("  join  department                 dep on dip.department_id = dep.department_id and dep.active='Y'\r\n")
                                   .append("  and dep.customer_id in (").append(getParams(customerIDs.size())).append(")\n")
                                   .append("  join  standarddeliveryline       sdl on sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and sdl.dateinactive >= ?\n")
                                   .toString();
        // Builds the cut-off date for inactive standard delivery lines: the year is last year,
        // then day-of-year 1 followed by month February, which gives 1 February of the previous
        // year, e.g. a run in 2025 binds 2025-1 = 2024, so 2024-02-01. The time of day is left as
        // the current time.
        Calendar cal = Calendar.getInstance();
        
        cal.set(Calendar.YEAR, ABSUtil.getYearNumber(new java.sql.Date(System.currentTimeMillis())) - 1);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.MONTH, Calendar.FEBRUARY);
  
        int idx = 1;
        
        java.util.Date date = cal.getTime();
        
        java.sql.Date dateSQL = new java.sql.Date(date.getTime());
  
        stmt = con.prepareStatement(sqlStatement);
  
        // Binding order follows the text: language first, then one "?" per customer id produced by
        // getParams, then the date; getParams must return exactly customerIDs.size() markers.
        stmt.setLong(idx++, languageID);
        for (Long customerID: customerIDs)
          stmt.setLong(idx++, customerID);
        stmt.setDate(idx++, dateSQL);
        rs = stmt.executeQuery();
  
        while (rs.next())
        {
          p = new Product(rs.getLong(1));
          p.setCode(rs.getString(2));
          String desc = rs.getString(3);
          // The description carries the 'X' marker and no language, while the same text is also
          // set as the plain description.
          p.addDescription(new DescriptionObject('X', null, desc));
          p.setDescription(desc);
          al.add(p);
        }
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
      finally
      {
        DbUtils.close(rs, stmt);
      }
  
      return al;
    }
    else
      return null;
  }  

  
  
  /**
   * Exceptions are not handled here but propagate to the caller, which owns the connection and the
   * transaction.
   */
  public void createOrStoreProductInfo(Connection conn, PersistentObject obj, long sysUserID, boolean createOrStore) throws Exception
  {
    ProductInfo pi = (ProductInfo)obj;
    PreparedStatement stmt = null;
    int index = 1;
    try
    {
      // createOrStore true inserts a new row with an empty blob for INFO, false updates file name,
      // user and timestamp of the existing product and document type row. The blob content is not
      // written here.
      String sql = null;
      if (createOrStore)
        sql = "insert into PRODUCTINFO" + 
              "(PRODUCT_ID" + 
              ", DOCUMENTTYPE" + 
              ", FILENAME" + 
              ", INFO" + 
              ", SYSTEMUSER_ID" + 
              ", TIMESTAMP" + 
              ")  " + 
              "values (?, ?, ?, empty_blob(), ?, ?)";
      else
        sql = "update PRODUCTINFO " + 
              " set FILENAME = ?" + 
              ", SYSTEMUSER_ID = ?" + 
              ", TIMESTAMP = ? " +
              " where PRODUCT_ID = ?" + 
              " and DOCUMENTTYPE = ?";
      stmt = conn.prepareStatement(sql);

      // The insert binds id and document type first, the update binds them last in its where
      // clause, so the shared middle binds keep the same order in both.
      if (createOrStore) 
      {
        stmt.setLong(index++, pi.getID());
        stmt.setLong(index++, pi.getDocumentType());
      }
      stmt.setString(index++, pi.getFileName());
      stmt.setLong(index++, sysUserID);
      // The timestamp is the application server's current time, not the database's.
      stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
      if (!createOrStore) 
      {
        stmt.setLong(index++, pi.getID());
        stmt.setLong(index++, pi.getDocumentType());
      }
      // An update matching no row changes nothing and raises no error.
      stmt.executeUpdate();
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }
  
  /**
   * Deleting a row that does not exist is not an error. The statement is closed in the body and
   * again in finally, so DbUtils.close must tolerate an already closed statement.
   */
  public void removeProductInfo(Connection conn, long productID, int docType) throws Exception
  {
    PreparedStatement stmt = null;
    try
    {
      String sql = "delete from PRODUCTINFO " +
                   "where PRODUCT_ID = ? and DOCUMENTTYPE = ?";     
      stmt = conn.prepareStatement(sql);
      stmt.setLong(1, productID);
      stmt.setLong(2, docType);
      stmt.executeUpdate();
      stmt.close();
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

	/**
	 * Fills the product's info slots from PRODUCTINFO. Each row goes to the slot chosen by its
	 * document type. A later row with the same type replaces an earlier one. Types outside 0 to 6
	 * are read but never attached. Errors are passed to the handler and not rethrown.
	 */
	public void loadProductInfo(Connection conn, PersistentObject obj)throws Exception{
	
		Product p = (Product) obj;
		ResultSet rs	= null;
		PreparedStatement stmt = null;
		ProductInfo pi = null;

    	try {

    		stmt = conn.prepareStatement("select PRODUCT_ID, DOCUMENTTYPE, FILENAME, SYSTEMUSER_ID, TIMESTAMP " 
    									 + " from PRODUCTINFO where PRODUCT_ID = ?");

    		stmt.setLong(1, p.getID());
    		
    		rs = stmt.executeQuery();
    		
    		while (rs.next()) {
    			
    			// A new ProductInfo is built per row so that slots never share one instance.
    			pi = new ProductInfo(p.getID());
    			
    			int docType = rs.getInt(2);
    			
    			pi.setFileName(rs.getString(3));
    			
    			pi.setSystemUserID(rs.getLong(4));
    			
    			pi.setTimestamp(rs.getTimestamp(5));
    			
    			// the document type decides which info slot of the product is filled
    			switch (docType){
    			
    			case 0:
    				pi.setDocumentType(docType);
    				p.setProductInfo(pi);
    				break;

    			case 1:
    				pi.setDocumentType(docType);
    				p.setProdInfoTechnicalSketches(pi);
    				break;
    				
    			case 2:
    				pi.setDocumentType(docType);
    				p.setProdInfoCertificates(pi);
    				break;

    			case 3:
    				pi.setDocumentType(docType);
    				p.setProdInfoProductDataSheetIntern(pi);
    				break;
    				
    			case 4:
    				pi.setDocumentType(docType);
    				p.setProdInfoProductDataSheetExtern(pi);
    				break;
    				
    			case 5:
    				pi.setDocumentType(docType);
    				p.setProdInfoInternalMeasurementTable(pi);
    				break;
    				
    			case 6:
    				pi.setDocumentType(docType);
    				p.setProdInfoMiscellaneous(pi);
    				break;

    			}
    			
    		}
			
    	} catch (Exception e2) {
			ExceptionHandlerServer.handle(e2);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}


	@Override
	public LAProductDTO getProductForLACustomerProduct(long laCustomerProductID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT LACP.PRODUCT_ID,LACP.SIZEDEFINITION_ID,LACP.Finishingmethod_Id "
					+ " FROM LACUSTOMERPRODUCT LACP WHERE LACP.LACUSTOMERPRODUCT_ID = ?";
		LAProductDTO product = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, laCustomerProductID);
			rs = stmt.executeQuery();
			// Returns null when no row matches. Only the first matching row is used.
			if(!rs.next()) {
				return null;
			} else {
				product = new LAProductDTO();
				product.setProductID(rs.getLong(1));
				// getLong yields 0 for a NULL size definition or finishing method.
				product.setSizeDefinitionID(rs.getLong(2));
				product.setFinishingMethodID(rs.getLong(3));
			}
		} catch (Exception e) {
			// On an error the caller also gets null, so it cannot tell a failure apart from a
			// missing row.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			
			DbUtils.close(rs, stmt);
			
		}
		return product;
	}


	@Override
	public ArrayList<Product> getAllActiveProducts(long customerId, long languageId, Date date,
			ArrayList<Long> productIDs) throws ServerArchipelException {
			
		PreparedStatement 			stmt 				= null;
		ResultSet					rs					= null;
		int                         i                   = 1;
		
		ArrayList<Product>          al                  = new ArrayList<Product>();
		
			try {
				
				Connection con = Transaction.getConnection();
				
				String sqlStatement 
				= new StringBuilder("select distinct plpc.product_id, p.code, \n ")
						.append(getCFsDescriptionSubSelect("p.product_id", "PRODUCT", String.valueOf("?")))
			    .append(" from product                    p, ")
			    .append("    productlistpercustomer       plpc ")
			    .append(" where p.product_id = plpc.product_id ")
			    .append("   and p.active = 'Y' ")
			    .append("   and p.typeofmerchandise in (").append(1).append(", ")
			                                             .append(2).append(", ")
			                                             .append(3).append(") ")
			    .append("   and plpc.dateactive <= ? ")
			    .append("   and plpc.dateinactive >= ? ")
			    .append("   and plpc.customer_id = ?").toString();
				
				// The NOT IN clause is added only for a non-empty list, because "not in ( )" with
				// no values is invalid SQL. With three ids, three placeholders are appended and
				// bound at indexes 5 to 7.
				if(productIDs.size() > 0) {
					
					sqlStatement = new StringBuilder(sqlStatement)
									.append("\t\tand plpc.product_id not in ( ") 
									.append(getParams(productIDs.size())).append(" )").toString();
				}
				
	            stmt = con.prepareStatement(sqlStatement);
	           
	            // The bind order follows the placeholder order in the SQL. The language comes
	            // first because the description subselect sits in the SELECT list. The date is
	            // bound twice for dateactive and dateinactive, then the customer. The excluded
	            // product ids follow from index 5 onward.
	            stmt.setLong(i++, languageId);
	            stmt.setDate(i++, date);
	            stmt.setDate(i++, date);
	            stmt.setLong(i++, customerId);
	            
	            if(productIDs != null) {
	            	productIDs.isEmpty();
	            }
	            
	            // The loop binds one placeholder per id, in list order, matching the parameters
	            // appended above.
	            for (Long l : productIDs) {
					
	            	stmt.setLong(i++, l);
	            }
	            
	            rs = stmt.executeQuery();
	            
	            while(rs.next()) {
	            	
	            	// DISTINCT keeps one row per product even when several customer list rows
	            	// match.
	            	Product p = new Product(rs.getLong(1));
	            	
	            	p.setCode(rs.getString(2));
	            	
	            	// Each product gets a single description, in the requested language only.
	            	ArrayList descrProd = new ArrayList(1);
					
					DescriptionObject descObjProd = new DescriptionObject();
					descObjProd.setLanguage(new Language(languageId));
					descObjProd.setDescription(rs.getString(3));
					descrProd.add(descObjProd);
					p.setAllDescriptions(descrProd);
					p.setDescription(rs.getString(3));
	            	
	            	al.add(p);
	            }
	                        
			} catch(Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}
		
			return al;
		
	}
	

		@Override
		public boolean isAlternativeSizeReservation(long productID) throws ServerArchipelException {
			
			// The constant condition gives the selection criteria an existing WHERE clause to add
			// conditions to.
			String sqlStatement = "SELECT PRODUCT.ALTERNATIVESIZERESERVATION FROM PRODUCT WHERE 0 = 0 ";
			
			SelectionCriteria sc = new SelectionCriteria();
			
			sc.addCondition("PRODUCT.PRODUCT_ID", 1, productID, 9);
			
			String s = (String) selectOneColumnGeneric(Transaction.getConnection(), sqlStatement, sc);
			
			// Only the exact value "Y" counts as true. NULL or any other value means false.
			return "Y".equals(s);
		}
		
		
		private boolean hasFlexFields() {
			boolean hasFlexFields = false;
			try {
				// Any failure while asking for the module is treated as the module being absent.
				hasFlexFields = AppServer.getInstance().hasModule("FLEXFIELDS");
			} catch (Exception ex) {
				hasFlexFields = false;
			}
			return hasFlexFields;
		}
		
		
		@Override
		public List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProductID)
				throws ServerArchipelException {
			
			PreparedStatement stmt = null;
			ResultSet rs = null;

			List<Product> al = new ArrayList<Product>();

			int idx = 1;

			try {

				Connection con = Transaction.getConnection();

				// The description subselect holds the first placeholder, so the language must be
				// bound before the merchandise type and the id.
				String sqlStatement = new StringBuilder("SELECT P.PRODUCT_ID,\n")
				.append(getCFsDescriptionSubSelect("p.product_id", "PRODUCT", String.valueOf("?"))).append("  FROM PRODUCT P\n")
				.append(" WHERE P.TYPEOFMERCHANDISE <> ?\n")
				.append("   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n")
				.append("          FROM PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCT ASP, AGGSUPPLIERPRODUCTSIZE ASPS\n")
				.append("         WHERE PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n")
				.append("         AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n")
				.append("           AND PSA.PRODUCT_ID = P.PRODUCT_ID\n")
				.append("         AND ASP.AGGSUPPLIERPRODUCT_ID = ?) ")
				.toString();
				
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
				// Products whose type of merchandise equals 5 are excluded.
				stmt.setLong(idx++, 5L);
				stmt.setLong(idx++, aggSupplierProductID);


				rs = stmt.executeQuery();

				while (rs.next()) {

					Product p = new Product(rs.getLong(1));
					
					// loadInfo runs once for each returned product, adding work per row.
					loadInfo(p);

					ArrayList descrProd = new ArrayList(1);

					DescriptionObject descObjProd = new DescriptionObject();
					descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
					descObjProd.setDescription(rs.getString(2));
					descrProd.add(descObjProd);
					p.setAllDescriptions(descrProd);
					p.setDescription(rs.getString(2));
					al.add(p);
				}

			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return al;
		}

		@Override
		public int getPackingSequenceForDeliveryVariations(long	productID) throws ServerArchipelException {
			
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			// -999 marks an unset packing sequence. It is returned when the plant has no settings
			// row, when the value is NULL, or when an error occurs.
			int packingSequence = -999;

			try {
				
				String sql 											= "SELECT PPS.PACKINGSEQUENCE FROM PLANTPRODUCTSETTINGS PPS WHERE PPS.PRODUCT_ID = ? AND PPS.PLANT_ID = ?";
				
				stmt 													= con.prepareStatement(sql);
				
				stmt.setLong(1,								productID);
				// The plant comes from the session's current business unit, so the result depends
				// on who is calling.
				stmt.setLong(2,								getSession().getCurrentBusinessUnit().getPlant().getID());

				rs 													= stmt.executeQuery();
				
								
				if (rs.next()) {
					
					packingSequence								= rs.getInt(1);
					
					// a NULL packing sequence counts as not set
					if (rs.wasNull()){
						
						packingSequence 						= -999;
					}
				}

			} catch (Exception e2) {
				
				ExceptionHandlerServer.handle(e2);

			} finally {
				
				DbUtils.close(rs, stmt);
				
			}
			
			return packingSequence;
		}

		
		@Override
		public String convertProduct(long fromProductID, long fromSizeID, long intoProductID, long intoSizeID,
			long plantID, boolean includePriceLists, boolean testRun, 
			long	abslogProcessJobPartID) throws ServerArchipelException {

			Connection conn = Transaction.getConnection();
			CallableStatement stmt = null;
			StringBuilder sb = new StringBuilder("");
			int i = 1;

			try {

				// The placeholder order must match the procedure signature: from product, from
				// size, into product, into size, plant, price-list flag, test flag, language, user
				// profile, job part, then the two OUT values.
				stmt = conn.prepareCall("{call productconversionwizard(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
				
				stmt.setLong(i++,	fromProductID);
				
				// A value of -1 means no size and is sent as SQL NULL rather than as the number
				// -1. The same rule applies to intoSizeID and plantID.
				if (fromSizeID == -1){
					stmt.setNull(i++, Types.NUMERIC);
				} else {
					stmt.setLong(i++, fromSizeID);
				}
				
				stmt.setLong(i++, intoProductID);
				
				if (intoSizeID == -1){
					stmt.setNull(i++, Types.NUMERIC);
				} else {
					stmt.setLong(i++, intoSizeID);
				}
				
				if (plantID == -1){
					stmt.setNull(i++, Types.NUMERIC);
				} else {
					stmt.setLong(i++, plantID);
				}
				
				// The booleans are passed to the procedure as the strings "Y" and "N".
				if (includePriceLists){
					stmt.setString(i++, "Y");
				} else {
					stmt.setString(i++, "N");
				}

				if (testRun){
					stmt.setString(i++, "Y");
				} else {
					stmt.setString(i++, "N");
				}
				
				stmt.setLong(i++, getSession().getCurrentLanguage().getID());
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setLong(i++, abslogProcessJobPartID);
				
				// Positions 11 and 12 are OUT parameters. They are initialised to NULL and then
				// registered, and each step moves i on by one.
				stmt.setNull(i, Types.NUMERIC);	
				stmt.registerOutParameter(i++, Types.NUMERIC);
				
				stmt.setNull(i, Types.VARCHAR);	
				stmt.registerOutParameter(i++, Types.VARCHAR);

				stmt.execute();
				
				// Both OUT parameters were registered after i had passed them, so i-2 is the
				// NUMERIC result and i-1 the VARCHAR result. With 12 placeholders, i ends at 13
				// and reads positions 11 and 12. The returned text is "<number>///<text>". A NULL
				// number comes back as 0.
				ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{String.valueOf(stmt.getLong(i-2)), "///" , stmt.getString(i-1)});

			} catch (SQLException e) {
				
				ExceptionHandlerServer.handle(e);
			
			} finally {
				DbUtils.close(stmt);
			}
			
			return sb.toString();

		}

		@Override
		public int getORPackContentsAllowed(long productID) throws ServerArchipelException {

			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			// 0 is returned when no product matches, when the column is NULL (getInt maps NULL to
			// 0), or when an error occurs.
			int result = 0;

			try {

				String sql =  "SELECT PRODUCT.ORPACKCONTENTSALLOWED FROM PRODUCT WHERE PRODUCT.PRODUCT_ID = ?";

				stmt = con.prepareStatement(sql);
				stmt.setLong(1, productID);

				rs = stmt.executeQuery();

				if (rs.next()) {
					result = rs.getInt(1);
				}

			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return result;

		}
		
		
		@Override
		public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelID)
				throws ServerArchipelException {
			
			PreparedStatement stmt = null;
			ResultSet rs = null;

			List<Product> al = new ArrayList<Product>();

			int idx = 1;

			try {

				Connection con = Transaction.getConnection();

				// This query is the same as the one per aggregated supplier product, except that
				// it filters on the supplier model. The bind order is the same: language,
				// merchandise type, model id.
				String sqlStatement = new StringBuilder("SELECT P.PRODUCT_ID,\n")
				.append(getCFsDescriptionSubSelect("p.product_id", "PRODUCT", String.valueOf("?"))).append("  FROM PRODUCT P\n")
				.append(" WHERE P.TYPEOFMERCHANDISE <> ?\n")
				.append("   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n")
				.append("          FROM PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCT ASP, AGGSUPPLIERPRODUCTSIZE ASPS\n")
				.append("         WHERE PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n")
				.append("         AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n")
				.append("           AND PSA.PRODUCT_ID = P.PRODUCT_ID\n")
				.append("         AND ASP.SUPPLIERMODEL_ID = ?) ")
				.toString();
				
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
				stmt.setLong(idx++, 5L);
				stmt.setLong(idx++, supplierModelID);


				rs = stmt.executeQuery();

				while (rs.next()) {

					Product p = new Product(rs.getLong(1));
					
					loadInfo(p);

					ArrayList descrProd = new ArrayList(1);

					DescriptionObject descObjProd = new DescriptionObject();
					descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
					descObjProd.setDescription(rs.getString(2));
					descrProd.add(descObjProd);
					p.setAllDescriptions(descrProd);
					p.setDescription(rs.getString(2));
					al.add(p);
				}

			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return al;
		}
		
		
		@Override
		public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProductSizeID)
				throws ServerArchipelException {
			
			PreparedStatement stmt = null;
			ResultSet rs = null;

			List<Product> al = new ArrayList<Product>();

			int idx = 1;

			try {

				Connection con = Transaction.getConnection();

				// Only the product-size link table is checked here, so no join to the aggregate
				// tables is needed.
				String sqlStatement = new StringBuilder("SELECT P.PRODUCT_ID,\n")
				.append(getCFsDescriptionSubSelect("p.product_id", "PRODUCT", String.valueOf("?"))).append("  FROM PRODUCT P\n")
				.append(" WHERE P.TYPEOFMERCHANDISE <> ?\n")
				.append("   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n")
				.append("          FROM PRODSIZEAGGSUPPLPRODSIZE PSA\n")
				.append("         WHERE PSA.PRODUCT_ID = P.PRODUCT_ID\n")
				.append("           AND PSA.AGGSUPPLIERPRODUCTSIZE_ID = ?) ")
				.toString();
				
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
				stmt.setLong(idx++, 5L);
				stmt.setLong(idx++, aggSupplierProductSizeID);


				rs = stmt.executeQuery();

				while (rs.next()) {

					Product p = new Product(rs.getLong(1));
					
					loadInfo(p);

					ArrayList descrProd = new ArrayList(1);

					DescriptionObject descObjProd = new DescriptionObject();
					descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
					descObjProd.setDescription(rs.getString(2));
					descrProd.add(descObjProd);
					p.setAllDescriptions(descrProd);
					p.setDescription(rs.getString(2));
					al.add(p);
				}

			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return al;
		}
		
		@Override
		public List<DTOCode> findAllProductsForProcessBuffer(long productGroupID, long plantID) throws ServerArchipelException {
			
			// The language condition sits in WHERE instead of in the ON clause. This turns the
			// outer join into an inner one, so products with no description in the session
			// language are left out.
			String sql =  "SELECT DISTINCT p.product_id, pd.description || ' (' || p.code || ')' name \n"
					+	  "  FROM uniqueitembufferinfo ubi, product p \n" 
					+	  "  LEFT OUTER JOIN product_desc pd \n" 
					+	  "    ON pd.product_id = p.product_id \n" 
					+	  " WHERE ubi.plant_id = ? \n" 
					+	  "   AND p.product_id = ubi.product_link_id \n" 
					+	  "   AND p.productgroup_id = ? \n" 
					+	  "   AND pd.language_id = ? ";
			
			
			List<DTOCode> products = new ArrayList<>();
			
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				
				
				stmt = con.prepareStatement(sql);

				stmt.setLong(1, 	plantID);
				stmt.setLong(2, 	productGroupID);
				stmt.setLong(3, 	getSession().getCurrentLanguage().getID());

				rs = stmt.executeQuery();

				while(rs.next()) {
					
					// The code argument is always empty. The name carries "description (code)".
					DTOCode product	= new DTOCode(rs.getLong(1), "", rs.getString(2));
					
					products.add(product);
					
				}
				
			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return products;
			
		}

		@Override
		public List<ItemDispenseProductDTO> getAllProducts(List<Long> productIds, long languageId) throws ServerArchipelException {
			
			Connection con = Transaction.getConnection();

			PreparedStatement stmt = null;

			ResultSet rs = null;

			List<ItemDispenseProductDTO> products = new ArrayList<>();

			try {

				// The only placeholder bound is the language, at index 1. The product ids are
				// written into the condition text itself.
				String sqlStatement = new StringBuilder(
				"select P.PRODUCT_ID, \r\n" + 
				"                NVL((select PD.DESCRIPTION \r\n" + 
				"                      from PRODUCT_DESC PD \r\n" + 
				"                     where PD.PRODUCT_ID = P.PRODUCT_ID \r\n" + 
				"                       and PD.LANGUAGE_ID = ?), \r\n" + 
				"                    P.CODE) DESCRIPTION, \r\n" + 
				"                (select I.IMAGE from IMAGE I where I.IMAGE_ID = P.IMAGE_ID) \r\n" + 
				"  from PRODUCT P \r\n" + 
						" where ").append(ABSUtil.prepareConditionsForSqlInSplitted("P.PRODUCT_ID", productIds, productIds.size())).toString();
				
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, languageId);

				rs = stmt.executeQuery();

				while (rs.next()) {
					
					ItemDispenseProductDTO product = new ItemDispenseProductDTO();
					
					product.setId(rs.getLong(1));

					product.setDescription(rs.getString(2));

					byte[] imageBytes = rs.getBytes(3);
					
					// The image is Base64-encoded only when present. Products without an image
					// keep their default image value.
					if(imageBytes != null) {
						
						product.setImage(Base64.getEncoder().encodeToString(imageBytes));
					}

					products.add(product);
				}
			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return products;

		}

		@Override
		public int getProductPackingGroup(long productID) throws ServerArchipelException {	
			
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			// As with the pack contents value, 0 covers a missing product, a NULL column and an
			// error.
			int result = 0;

			try {

				String sql =  "SELECT PRODUCT.PACKINGGROUP FROM PRODUCT WHERE PRODUCT.PRODUCT_ID = ?";

				stmt = con.prepareStatement(sql);
				stmt.setLong(1, productID);

				rs = stmt.executeQuery();

				if (rs.next()) {
					result = rs.getInt(1);
				}

			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return result;

		}

    /**
     * Builds bundle products through the dynamic SQL helper so paging and counting from the
     * selection criteria apply. On SQLException the handler runs and the list built so far is
     * returned.
     */
    @Override
    public ArrayList dynamicGetBundleProductsCollection(SelectionCriteria sc,long productID, String shortDesc,boolean distinct) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList all = new ArrayList();

        try {

            long sizeStarID = obvatia.bl.HelperService.getIDByCode("SIZEDEFINITION","CODE","SIZEDEFINITION_ID","*");

            // productID of zero or less drops the product filter, so every active unique pool item
            // is listed.
            String fromWhere =  " from product a ,productsize b, sizedefinition d  where a.active = 'Y'" +
                    " and a.product_id = b.product_id  and b.sizedefinition_id = d.sizedefinition_id " +
                    ( productID > 0 ? " and a.product_id = " + String.valueOf(productID) : "" ) +
                    " and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? ";
            // A null or empty shortDesc adds no filter; otherwise the match is a case-insensitive
            // prefix, so "ab" matches "Abc" but not "xab".
            if (shortDesc != null && !shortDesc.equals("")) {
                // quotes are doubled so the text stays inside the SQL literal
                fromWhere += " and UPPER(a.shortdescription) like UPPER('" + shortDesc.replace("'", "''") + "%')";
            }
            String sqlWhere = this.getSQLWhere(sc);
            if (sqlWhere != null) {
                fromWhere = fromWhere.concat(" AND " + sqlWhere);
            }


            String SqlStr = "select a.product_id , a.code prodcode,  d.sizedefinition_id , d.code prodsizecode, b.packingamount, "
                + getCFsDescriptionSubSelect("a.product_id", "product", String.valueOf(this.getSession().getCurrentLanguage().getID()))
                + ", a.pack ,a.shortdescription "
                + fromWhere;

            // A non-null shortDesc, even an empty one, switches to ordering by short description
            // although the LIKE filter above is only added for non-empty text.
            if (shortDesc != null) {
                SqlStr += " order by a.shortdescription ";
            } else {
                SqlStr += " order by a.code, b.sequencenumber, d.code";
            }

            // Ordered columns are cleared so the dynamic SQL keeps the ORDER BY chosen from
            // shortDesc below.
            sc.setOrderedColumns(null);
            String sqlToExecute = this.persistenceDelegateHelper.prepareDynamicSql(sc, fromWhere, null, "a.product_id", this,SqlStr);

            stmt = con.prepareStatement( sqlToExecute );

            // Index 1 is the "<> ?" size filter in fromWhere; rows for the "*" size definition are
            // left out. doBindRowLoadVariables binds after it, so this must stay the first
            // placeholder.
            stmt.setLong(1,sizeStarID);

            this.doBindRowLoadVariables(stmt, sc);

            rs = stmt.executeQuery();
            all = new ArrayList();

            // A count select yields a single row whose first column is the total; the list then
            // holds one Long instead of BundleProduct rows.
            if (this.isCountSelect(sc) && rs.next()) {
                all.add(rs.getLong(1));
                return all;
            }

            while( rs.next() ){
                // Each row is one product with one size, so a product with three sizes yields
                // three BundleProduct entries.
                BundleProduct product = new BundleProduct(rs.getLong(1));
                product.setCode(rs.getString(2));
                ProductSize ps = new ProductSize(rs.getLong(3));
                ps.setCode(rs.getString(4));
                ps.setPackingAmount(rs.getLong(5));
                product.addDescription(new DescriptionObject('X',this.getSession().getCurrentLanguage(),rs.getString(6)));
                // The pack column must be non-null; a null here throws before the row is added.
                product.setPack(rs.getString(7).equals("Y"));
                product.setShortDescription(rs.getString(8));
                product.addProductSize(ps);
                all.add(product);
            }

            return all;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return all;
    }
    @Override
    public java.util.List<BundleProduct> getBundleProductsCollection( long productID, String shortDesc,
            boolean distinct) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BundleProduct> all = new ArrayList<BundleProduct>();
        String sqlStatement = null;
        try {
            long sizeStarID = obvatia.bl.HelperService.getIDByCode("SIZEDEFINITION","CODE","SIZEDEFINITION_ID","*");
            sqlStatement =  " select a.product_id , a.code ,  d.sizedefinition_id , d.code , b.packingamount, "
                + getCFsDescriptionSubSelect("a.product_id", "product", String.valueOf(this.getSession().getCurrentLanguage().getID()))
                + ", a.pack ,a.shortdescription "
                + " from product a ,productsize b, sizedefinition d "
                + " where a.active = 'Y' and a.product_id = b.product_id "
                + " and b.sizedefinition_id = d.sizedefinition_id "
                + (productID > 0 ? " and a.product_id = " + String.valueOf(productID) : "")
                + " and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? ";

            if (shortDesc != null && !shortDesc.equals("")) {
                // quotes are doubled so the text stays inside the SQL literal
                sqlStatement += " and UPPER(a.shortdescription) like UPPER('" + shortDesc.replace("'", "''") + "%')";
            }
            if (shortDesc != null) {
                sqlStatement += " order by a.shortdescription ";
            } else {
                sqlStatement += " order by a.code, b.sequencenumber, d.code";
            }
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong(1,sizeStarID);
            rs = stmt.executeQuery();
            all = new ArrayList<BundleProduct>();
            while( rs.next()){
                BundleProduct product = new BundleProduct(rs.getLong(1));
                product.setCode(rs.getString(2));
                ProductSize ps = new ProductSize(rs.getLong(3));
                ps.setCode(rs.getString(4));
                ps.setPackingAmount(rs.getLong(5));
                product.addDescription(new DescriptionObject('X',this.getSession().getCurrentLanguage(),rs.getString(6)));
                product.setPack(rs.getString(7).equals("Y"));
                product.setShortDescription(rs.getString(8));
                product.addProductSize(ps);
                all.add(product);
            }
            return all;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return all;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public ArrayList dynamicGetBundleProductsCollectionForCustomer(SelectionCriteria sc, long customerID, String shortDesc, boolean distinct) throws ServerArchipelException {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            ArrayList all = new ArrayList();
            String sqlStatement = null;
            // Default used when the setting cannot be read; only the value 2 changes the bundle
            // threshold.
            int uniqueBundleSingleProductSystemSetting = 1;

            try {
                uniqueBundleSingleProductSystemSetting = obvatia.bl.session.AppServer.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
            } catch (Exception ex) {
                obvatia.exceptions.ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                uniqueBundleSingleProductSystemSetting = 1;
            }

            try {
                long sizeStarID = obvatia.bl.HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
                // Setting 2 lets single items count as bundles (threshold 1); any other value
                // needs at least 2, for example a packing amount of 2 or a customer bundle size of
                // 2.
                int defaultBundleQuantity = uniqueBundleSingleProductSystemSetting == 2 ? 1 : 2;
                // A row qualifies when the product is a pack, or its own packing amount or the
                // customer's custom bundle size reaches the threshold.
                String fromWhere =  " from product a ,productsize b, sizedefinition d, finishingmethod e " +
                        " , productlistpercustomer plpc " +
                        " where a.active = 'Y' and a.product_id = b.product_id " +
                        " and b.sizedefinition_id = d.sizedefinition_id " +
                        " and ((a.pack = 'Y') or (b.packingamount >= " + defaultBundleQuantity +
                        " or plpc.custombundlesize >= " + defaultBundleQuantity + ")) " +
                        " and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? " +
                        " and plpc.customer_id = ? and plpc.product_id = a.product_id " +
                        " and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?) " +
                        " and plpc.finishingmethod_id = e.finishingmethod_id and plpc.dateactive <= ? and plpc.dateinactive >= ? ";

                if (shortDesc != null && !shortDesc.equals("")) {
                    // quotes are doubled so the text stays inside the SQL literal
                    fromWhere += " and UPPER(a.shortdescription) like UPPER('" + shortDesc.replace("'", "''") + "%')";
                }

                sqlStatement = " select a.product_id , a.code prodcode,  d.sizedefinition_id ,d.code sizecode, e.finishingmethod_id ,e.code fmcode , b.packingamount, "
                        + getCFsDescriptionSubSelect("a.product_id", "product",
                                String.valueOf(this.getSession().getCurrentLanguage().getID())) + ","
                        + getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod",
                                String.valueOf(this.getSession().getCurrentLanguage().getID())) + " fin_descr, a.pack "
                        + " ,a.shortdescription ,plpc.custombundlesize "
                        + fromWhere;

                if (shortDesc != null) {
                    sqlStatement += " order by a.shortdescription ";
                } else {
                    sqlStatement += " order by a.code, b.sequencenumber, d.code, fin_descr";
                }

                String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, fromWhere, null, "a.product_id", this, sqlStatement);
                stmt = con.prepareStatement(sqlToExecute);
                // Placeholder order follows fromWhere: excluded "*" size, customer, "*" size
                // again, then the two date bounds; row-load variables are bound after these five.
                stmt.setLong(1, sizeStarID);
                stmt.setLong(2, customerID);
                stmt.setLong(3, sizeStarID);
                stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
                stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));

                this.doBindRowLoadVariables(stmt, sc);

                rs = stmt.executeQuery();
                all = new ArrayList();

                // A count select returns a single Long total instead of products.
                if (isCountSelect(sc) && rs.next()) {
                    all.add(rs.getLong(1));
                    return all;
                }

                while (rs.next()) {
                    BundleProduct product = new BundleProduct(rs.getLong(1));
                    product.setCode(rs.getString(2));
                    product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(8)));
                    ProductSize ps = new ProductSize(rs.getLong(3));
                    ps.setCode(rs.getString(4));
                    ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(5));
                    pfm.setCode(rs.getString(6));
                    pfm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(9)));
                    ps.setPackingAmount(rs.getLong(7));
                    product.setPack(rs.getString(10).equals("Y"));
                    product.setShortDescription(rs.getString(11));

                    // A custom bundle size of the customer overrides the packing amount.
                    if (rs.getLong(12) > 1) {
                        ps.setPackingAmount(rs.getLong(12));
                    }

                    product.addProductSize(ps);
                    product.addProductFinishingMethod(pfm);

                    // With distinct set, a product already in the list is skipped, so only its
                    // first size and finishing method are kept; this relies on BundleProduct
                    // equality.
                    if (!distinct || (distinct && !all.contains(product))) {
                        all.add(product);
                    }
                }
                return all;
            } catch (SQLException e) {
                ExceptionHandlerServer.handle(e);
                return all;
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
    @Override
    public java.util.List<BundleProduct> getBundleProductsCollectionForCustomer( long customerID,
            String shortDesc,
            boolean distinct) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BundleProduct> all = new ArrayList<BundleProduct>();
        String sqlStatement = null;
        int uniqueBundleSingleProductSystemSetting = 1;

        try {
            uniqueBundleSingleProductSystemSetting = obvatia.bl.session.AppServer.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            uniqueBundleSingleProductSystemSetting = 1;
        }

        try {
            long sizeStarID = obvatia.bl.HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
            int defaultBundleQuantity = uniqueBundleSingleProductSystemSetting == 2 ? 1 : 2;
            sqlStatement =  " select a.product_id , a.code ,  d.sizedefinition_id ,d.code , e.finishingmethod_id ,e.code , b.packingamount, "
                + getCFsDescriptionSubSelect("a.product_id", "product", String.valueOf(this.getSession().getCurrentLanguage().getID()))
                + "," + getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod", String.valueOf(this.getSession().getCurrentLanguage().getID())) + " fin_descr, a.pack "
                + " ,a.shortdescription ,plpc.custombundlesize "
                + " from product a ,productsize b, sizedefinition d, finishingmethod e "
                + " , productlistpercustomer plpc "
                + " where a.active = 'Y' and a.product_id = b.product_id "
                + " and b.sizedefinition_id = d.sizedefinition_id "
                + " and ((a.pack = 'Y') or (b.packingamount >= " + defaultBundleQuantity
                + " or plpc.custombundlesize >= " + defaultBundleQuantity + ")) "
                + " and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? "
                + " and plpc.customer_id = ? and plpc.product_id = a.product_id "
                + " and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?) "
                + " and plpc.finishingmethod_id = e.finishingmethod_id and plpc.dateactive <= ? and plpc.dateinactive >= ? ";

            if (shortDesc != null && !shortDesc.equals("")) {
                // quotes are doubled so the text stays inside the SQL literal
                sqlStatement += " and UPPER(a.shortdescription) like UPPER('" + shortDesc.replace("'", "''") + "%')";
            }
            if (shortDesc != null) {
                sqlStatement += " order by a.shortdescription ";
            } else {
                sqlStatement += " order by a.code, b.sequencenumber, d.code, fin_descr";
            }
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong(1,sizeStarID);
            stmt.setLong(2,customerID);
            stmt.setLong(3,sizeStarID);
            stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            all =  new ArrayList<BundleProduct>();
            while( rs.next()){
                BundleProduct product = new BundleProduct(rs.getLong(1));
                product.setCode(rs.getString(2));
                product.addDescription(new DescriptionObject('X',this.getSession().getCurrentLanguage(),rs.getString(8)));
                ProductSize ps = new ProductSize(rs.getLong(3));
                ps.setCode(rs.getString(4));
                ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(5));
                pfm.setCode(rs.getString(6));
                pfm.addDescription(new DescriptionObject('X',this.getSession().getCurrentLanguage(),rs.getString(9)));
                ps.setPackingAmount(rs.getLong(7));
                product.setPack(rs.getString(10).equals("Y"));
                product.setShortDescription(rs.getString(11));

                // A custom bundle size of the customer overrides the packing amount.
                if (rs.getLong(12) > 1) {
                    ps.setPackingAmount(rs.getLong(12));
                }

                product.addProductSize(ps);
                product.addProductFinishingMethod(pfm);

                if (!distinct || (distinct && !all.contains(product))) {
                    all.add(product);
                }

            }
            return all;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return all;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public Product loadPackType( Product product ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select p.code, p.packtype " +
                "\n  from product p" +
                "\n where p.product_id = ?";

            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong(1,product.getID());
            rs = stmt.executeQuery();
            // idx is never read.
            int idx = 1;
            // When no product row exists, the passed product is returned unchanged.
            if (rs.next()) {
    			product.setCode(rs.getString(1));
				product.setPackType(rs.getInt(2));
	        }
            return product;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return product;
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
    @Override
    public int getMaterialMaintenanceProtection(long productID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;

        String sqlStatement = "select P.MATERIALMAINTENANCEPROTECTION " +
        "\n  from PRODUCT P " +
            "\n where P.PRODUCT_ID = ?";
        try {
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong(1,productID);
            rs = stmt.executeQuery();
            if( rs.next()){
                result = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return result;
    }
    /**
     * Returns true if the product's CLEANROOMBATCHPAIRSCAN flag is 'Y'.
     */
    @Override
    public boolean isProductScanCleanroomPair( long productID ) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sqlStatement = null;

        try {
            sqlStatement = "select P.CLEANROOMBATCHPAIRSCAN from PRODUCT P where P.PRODUCT_ID = ?";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();
            // Any value other than "Y", including null, gives false.
            if (rs.next()) {
                result = "Y".equals(rs.getString(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return result;
    }
    /*
     * Returns true if the company's order form summary view has rows for the report run,
     * customer and distribution point; true also when the count cannot be read.
     */
    @Override
    public boolean hasRecordsToPrintingOrderFormReport(long reportParamRunID, long customerID, long distributionPointID ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean hasRecordsToPrintingOrderFormReport = true;
        try {
            // The view name is built from the company short name, so each company needs its own
            // V_ORDERFORM_SUM_ view.
            sqlStatement = "select count(1) from V_ORDERFORM_SUM_" + obvatia.bl.session.AppServer.getInstance().getCompanyShortName() +
                " VOFS where VOFS.REPORTPARAM_ID = ? and VOFS.CUSTOMER_ID = ? and VOFS.DISTRIBUTIONPOINT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, reportParamRunID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, distributionPointID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                long count = rs.getLong(1);
                // A null count leaves the result true; only a readable zero gives false.
                if (!rs.wasNull()) {
                    hasRecordsToPrintingOrderFormReport = count > 0;
                }
            }
        }catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }

        return hasRecordsToPrintingOrderFormReport;
    }

    @Override
    public long getProductByCode(String productCode)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long productID = -1;

        try {

            String sqlStatement = "select P.PRODUCT_ID "
                    + "from PRODUCT P "
                    + "where P.CODE = ?";
            stmt = con.prepareStatement(sqlStatement);


            int pos = 1;
            stmt.setString(pos++, productCode);


            rs = stmt.executeQuery();
            // Only the first row is read. If codes repeat, which ID is returned depends on the
            // database's row order. The method returns -1 when no code matches or an error occurs.
            if (rs.next()) {
                productID = rs.getLong(1);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return productID;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return productID;


    }

    /**
     * On error, the handler is called and null is returned instead of a list. Callers must tell
     * null apart from an empty result.
     */
    @Override
    public ArrayList getAllProductsPerCustomerForResidentialItems(long customerID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";

        ArrayList all = new ArrayList();

        try {

            // This holds one date so that every date placeholder compares against the same day.
            Date today = new Date(System.currentTimeMillis());

            sqlStatement = "select distinct P.PRODUCT_ID,\n"
                    + "                P.CODE,\n"
                    + "                (select PD.DESCRIPTION\n"
                    + "                   from PRODUCT_DESC PD\n"
                    + "                  where PD.PRODUCT_ID = P.PRODUCT_ID\n"
                    + "                    and PD.LANGUAGE_ID = ?)\n"
                    + "  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, CUSTOMERRESIDENTIALSETTINGS C\n"
                    + " where PLPC.PRODUCT_ID = P.PRODUCT_ID\n"
                    + "   and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + "   and PLPC.CUSTOMER_ID = ?\n"
                    + "   and PLPC.DATEACTIVE <= ?\n"
                    + "   and PLPC.DATEINACTIVE > ?\n"
                    + "   and PLPC.CODEUNIQUELY = ?\n"
                    + "   and PLPC.PRODUCT_ID = P.PRODUCT_ID\n"
                    + "   and P.TYPEOFMERCHANDISE = ?\n"
                    + "\t\tand (C.CLIENTFILTERASSIGNPRODUCT <> ?\n"
                    + "\t\t\t\t\tor exists(select 1 from PRODUCTLISTPERCUSTOMER PLPC1 where\n"
                    + "\t\t\t\t\t\t\t\tPLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID and\n"
                    + "\t\t\t\t\t\t\t\tPLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n"
                    + "   \t\t\t\t\t\tand ? between PLPC1.DATEACTIVE and PLPC1.DATEINACTIVE\n"
                    + "   \t\t\t\t\t\tand PLPC1.CLIENTFILTERSTANDARD = ?))\n";
            stmt = con.prepareStatement(sqlStatement);

            // The binding order follows the placeholders: language, customer, today twice for the
            // active window, CODEUNIQUELY 'Y', type of merchandise 5, and filter value 2. Then
            // today for the BETWEEN, and CLIENTFILTERSTANDARD 1. Customers whose
            // CLIENTFILTERASSIGNPRODUCT differs from 2 get every matching product. Those with 2
            // get only products that have a row flagged standard and valid today.
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, today);
            stmt.setDate(idx++, today);
            stmt.setString(idx++, "Y");
            stmt.setInt(idx++, 5);
            stmt.setInt(idx++, 2);
            stmt.setDate(idx++, today);
            stmt.setInt(idx++, 1);


            rs = stmt.executeQuery();

            while (rs.next()) {
                Product p = new Product(rs.getLong(1));
                p.setCode(rs.getString(2));
                // The description may be null when no PRODUCT_DESC row exists for the session
                // language.
                p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));


                all.add(p);
            }

            return all;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }


        return null;
    }

    @Override
    public void loadProductORPackCode(ProductORPack po) throws ServerArchipelException {


        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // The description subselect is built with the language ID already inlined, so the only
            // placeholder is the product ID.
            String sqlStatement = new StringBuilder("select P.CODE, ")
                    .append(getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID())))
                    .append("  from PRODUCT P ").append(" where P.PRODUCT_ID = ? ").toString();

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, po.getID());


            rs = stmt.executeQuery();

            // If no product matches, po is left unchanged. Otherwise its descriptions are replaced
            // by one entry in the current language.
            if (rs.next()) {

                po.setCode(rs.getString(1));

                ArrayList descr = new ArrayList(1);
                DescriptionObject dob = new DescriptionObject();
                dob.setLanguage(getSession().getCurrentLanguage());
                dob.setDescription(rs.getString(2));
                descr.add(dob);

                po.setAllDescriptions(descr);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Retrieves all fabricIDs for a product.
     *
     * @param productID the product's ID
     * @return an array with 3 long values. if fewer that 3 fabricIDs exist
     * according to database value, then first elements contain those
     * fabric_IDs and rest are 0
     * @throws ServerArchipelException
     */
    @Override
    public long[] getFabricIDsForProduct(long productID) throws ServerArchipelException {


        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long fabrics[] = new long[3];

        try {

            String sqlStatement = "select P.FABRIC_ID, P.FABRIC2_ID, P.FABRIC3_ID "
                    + "  from PRODUCT P "
                    + " where P.PRODUCT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, productID);

            rs = stmt.executeQuery();

            // getLong returns 0 for SQL NULL, so the wasNull checks keep a missing second or third
            // fabric at the array's default 0. The first column is stored unchecked. If no product
            // row exists, all three slots stay 0.
            if (rs.next()) {
                fabrics[0] = rs.getLong(1);

                long id = rs.getLong(2);
                if (!rs.wasNull()) {
                    fabrics[1] = id;
                }

                id = rs.getLong(3);
                if (!rs.wasNull()) {
                    fabrics[2] = id;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return fabrics;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return fabrics;
    }

    /**
     * Retrieves all fabrics for a product.
     *
     * @param productID the product's ID
     * @return an array with 3 dto values. if fewer that 3 fabrics exist
     * according to database value, then first elements contain those
     * fabric_IDs and rest are null
     * @throws ServerArchipelException
     */
    @Override
    public DTOCodeDesc[] getFabricsForProduct(long productID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOCodeDesc fabrics[] = new DTOCodeDesc[3];

        try {
            /*
             * Retrieves for the fabric IDs of a product first fabric_id,then code
             * and then description.
             */

            String sqlStatement = new StringBuilder("select P.FABRIC_ID, ")
                    .append("       (select F1.CODE from FABRIC F1 where F1.FABRIC_ID = P.FABRIC_ID), ")
                    .append(getCFsDescriptionSubSelect("P.FABRIC_ID", "FABRIC")).append(", ")
                    .append("       P.FABRIC2_ID, ")
                    .append("       (select F2.CODE from FABRIC F2 where F2.FABRIC_ID = P.FABRIC2_ID), ")
                    .append(getCFsDescriptionSubSelect("P.FABRIC2_ID", "FABRIC")).append(", ")
                    .append("       P.FABRIC3_ID, ")
                    .append("       (select F3.CODE from FABRIC F3 where F3.FABRIC_ID = P.FABRIC3_ID), ")
                    .append(getCFsDescriptionSubSelect("P.FABRIC3_ID", "FABRIC")).append("  from PRODUCT P ")
                    .append(" where P.PRODUCT_ID = ? ").toString();
            stmt = con.prepareStatement(sqlStatement);


            // Each description subselect built by getCFsDescriptionSubSelect here contributes one
            // language placeholder, and they precede the product ID in the SQL text. That is why
            // parameters 1 to 3 take the language and parameter 4 takes the product.
            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(1, languageID);
            stmt.setLong(2, languageID);
            stmt.setLong(3, languageID);
            stmt.setLong(4, productID);

            rs = stmt.executeQuery();

            // The select list holds three groups of (id, code, description), one per fabric slot,
            // read in column order, so idx must advance past all three columns of each group. The
            // first fabric is always filled when the row exists, even if its ID is null; a null ID
            // reads as 0.
            if (rs.next()) {
                int idx = 1;
                DTOCodeDesc dto = new DTOCodeDesc(rs.getLong(idx++));
                dto.setCode(rs.getString(idx++));
                dto.setDescription(rs.getString(idx++));
                fabrics[0] = dto;

                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dto = new DTOCodeDesc(id);
                    dto.setCode(rs.getString(idx++));
                    dto.setDescription(rs.getString(idx++));
                    fabrics[1] = dto;
                } else {
                    // skip the code and description columns of the missing second fabric
                    idx += 2;
                }

                // There is no column skip in the else branch here, because the third group is the
                // last one read.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dto = new DTOCodeDesc(id);
                    dto.setCode(rs.getString(idx++));
                    dto.setDescription(rs.getString(idx++));
                    fabrics[2] = dto;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return fabrics;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return fabrics;
    }

    @Override
    public int getTypeOfMerchandiseForContractProduct(long contractProductID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select P.TYPEOFMERCHANDISE\n"
                    + "  from CONTRACTPRODUCT CP, PRODUCT P\n"
                    + " where CP.PRODUCT_ID = P.PRODUCT_ID\n"
                    + "   and CP.CONTRACTPRODUCT_ID = ?";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                // A contract product with no matching product row yields 0, the same as an SQL
                // error.
                return rs.getInt(1);
            }


        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }


        return 0;
    }

    /**
     * Returns the delivery days of type of merchandise 1 (linen) for the
     * specific customer. The List is empty if the customer also has delivery
     * days of type of merchandise 2.
     *
     * @param customerID
     * @return List of DeliveryDay with the linen delivery days
     * @throws ServerArchipelException
     */
    @Override
    public List<DeliveryDay> getLinenDeliveryDays(long customerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<DeliveryDay> linenDeliveryDays = new ArrayList();

        try {
            // Linen days (type 1) are returned only when the customer has no type-2 delivery day
            // at all, so the list is empty for mixed customers.
            String sqlStatement =
                    " select CDD.DAY_ID, CDD.DELIVERYTYPE from CUSTOMERDELIVERYDAY CDD where CDD.TYPEOFMERCHADISE = ? and CDD.CUSTOMER_ID = ? "
                            + "and not exists (select 1 from CUSTOMERDELIVERYDAY CDD2  where CDD2.TYPEOFMERCHADISE = ? and CDD2.CUSTOMER_ID = ?)";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, 1);
            stmt.setLong(2, customerID);
            stmt.setInt(3, 2);
            stmt.setLong(4, customerID);


            rs = stmt.executeQuery();


            while (rs.next()) {

                DeliveryDay deliveryDay = new DeliveryDay(new Day(rs.getLong(1)));
                // Only the first character of DELIVERYTYPE is kept. A null or empty value throws
                // here, and the exception is not an SQLException, so it is not caught by this
                // method.
                deliveryDay.setDeliveryType(rs.getString(2).charAt(0));
                linenDeliveryDays.add(deliveryDay);


            }
            return linenDeliveryDays;

        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }


        return linenDeliveryDays;
    }


    /**
     * Returns the typeofmerchandise for the product referenced in this
     * productlistpercustomer entry.
     *
     * @param plpcID the primary key of this productlistpercustomer
     * @return type of merchandise, 0 if this productlistpercustomer has no
     * reference to a product
     * @throws ServerArchipelException
     */
    @Override
    public int getTypeOfMerchandiseForPLPC(long plpcID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The scalar subquery must return at most one PRODUCT_ID for the primary key. A PLPC
            // with no product yields no row and hence 0.
            String sqlStatement =
                    " select P.TYPEOFMERCHANDISE from PRODUCT P "
                            + " where P.PRODUCT_ID = (select PLPC.PRODUCT_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?)";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);


            rs = stmt.executeQuery();


            if (rs.next()) {

                return rs.getInt(1);
            }

        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }


        return 0;
    }


    /**
     * get the available garments for the contract specified by the
     * parameter.
     *
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<Product> getAvailableMerchandiseGarmentsForContract(long contractID, int contractGarmentRentSpecification) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Product> resultArrayList = null;
        String sqlStatement = null;

        try {


            sqlStatement = "\tselect distinct CONTRACTPRODUCT.PRODUCT_ID\n"
                    + "  \tfrom CONTRACT\n"
                    + "  \tjoin CONTRACTPRODUCT\n"
                    + "    \ton CONTRACT.CONTRACT_ID = CONTRACTPRODUCT.CONTRACT_ID\n"
                    + "  \tjoin PRODUCT\n"
                    + "    \ton CONTRACTPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID\n";


            // The billing join and its BILLINGMETHOD = 3 filter are added together for
            // specification 6. They must stay paired, or the condition would reference a table
            // that is not joined.
            if (contractGarmentRentSpecification == 6) {

                sqlStatement = sqlStatement
                        + " join CONTRACTPRODUCTBILLING\n"
                        + " \t\t\ton CONTRACTPRODUCTBILLING.CONTRACTPRODUCT_ID = CONTRACTPRODUCT.CONTRACTPRODUCT_ID\n";
            }

            sqlStatement = sqlStatement
                    + "  where CONTRACT.CONTRACT_ID = ?\n"
                    + "    and CONTRACTPRODUCT.Released = 'Y' "
                    + "    and sysdate between CONTRACTPRODUCT.STARTDATE and CONTRACTPRODUCT.ENDDATE\n"
                    + "    and PRODUCT.TYPEOFMERCHANDISE = 2\n";


            if (contractGarmentRentSpecification == 6) {

                sqlStatement = sqlStatement
                        + "  and CONTRACTPRODUCTBILLING.BILLINGMETHOD = 3\n";
            }


            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, contractID);


            rs = stmt.executeQuery();

            // getFetchSize is only a driver hint, so it is used here just as the initial capacity.
            resultArrayList = new ArrayList<Product>(rs.getFetchSize());
            Product cp;
            while (rs.next()) {


                cp = new Product(rs.getLong(1));
                // loadInfo runs one further load per product inside the open result set loop.
                this.loadInfo(cp);
                resultArrayList.add(cp);
            }

            return resultArrayList;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }


    /**
     * Returns true when at least one product passes the optional type, business unit and customer
     * filters. It returns false when nothing matches and also when any exception occurs.
     */
    @Override
    public boolean existsProductForSearchField(long processedBUID, long customerID, List allowedTypesOfMerchandize) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean existsProductForSearchField = false;

        try {


            sqlStatement = "select 1 from PRODUCT left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID  "
                    + "left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID  "
                    + "left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID  "
                    + "left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID  where 0=0 ";

            // The type filter is added only for a non-null list with fewer than five entries. A
            // null list, or one of size five or more, adds no restriction on type. An empty list
            // reaches the IN branch and yields "IN (?)" with nothing bound.
            if ((allowedTypesOfMerchandize != null) && (allowedTypesOfMerchandize.size() < 5)) {


                if (allowedTypesOfMerchandize.size() == 1) {

                    sqlStatement = sqlStatement + " and PRODUCT.TYPEOFMERCHANDISE = ? ";

                } else if (allowedTypesOfMerchandize.size() != 4) {
                    sqlStatement = sqlStatement + " and PRODUCT.TYPEOFMERCHANDISE IN (";

                    StringBuilder result = new StringBuilder(sqlStatement);
                    String[] strings = {"?, "};
                    // The loop appends one "?, " per element except the last, and the closing "?)"
                    // below supplies the last. Example: three types give "IN (?, ?, ?)".
                    for (int i = 0; i < allowedTypesOfMerchandize.size() - 1; i++) {
                        ABSUtil.concatenateStringsToStringBuilder(result, strings);

                    }

                    sqlStatement = result.toString();


                    sqlStatement = sqlStatement + "?) ";

                } else {

                    // four of the five types are allowed: exclude the missing one
                    sqlStatement = sqlStatement + " and PRODUCT.TYPEOFMERCHANDISE <> ? ";

                }


            }

            // A value of -1 means "not given" for either ID. When both are given, the two EXISTS
            // subqueries are joined by OR inside one parenthesised group, so a product matches
            // through either the business unit's activities or a customer with CUSTOMERTYPE > 0.
            if ((processedBUID != -1) || (customerID != -1)) {

                sqlStatement = sqlStatement + "and (exists\n";

                if (processedBUID != -1) {
                    sqlStatement = sqlStatement + "(select 1\n"
                            + "           from BUSINESSUNITACTIVITIES, PRODUCTGROUP PG\n"
                            + "          where BUSINESSUNIT_ID = ?\n"
                            + "            and BUSINESSUNITACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID\n"
                            + "            and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID)\n";

                    if (customerID != -1) {

                        sqlStatement = sqlStatement + " or exists\n";

                    }

                }
                if (customerID != -1) {

                    sqlStatement = sqlStatement + "(select 1\n"
                            + "           from CUSTOMER C\n"
                            + "          where C.CUSTOMER_ID = ?\n"
                            + "            and C.CUSTOMERTYPE > 0)\n";
                }


                sqlStatement = sqlStatement + ")\n";

            }


            // This stops the scan after the first row, since only existence is needed.
            sqlStatement = sqlStatement + " and ROWNUM < 2\n";

            stmt = con.prepareStatement(sqlStatement);

            // Placeholder order must follow the SQL text: the type-of-merchandise values first,
            // then the business unit, then the customer. A list of size 1 or 2 to 3 binds one
            // value per element in list order, and size 4 binds the single excluded type. Lists of
            // size 0 or 5 and above added no placeholder, so none is bound here.
            int numberOfConditions = 0;


            if ((allowedTypesOfMerchandize != null) && (allowedTypesOfMerchandize.size() < 5)) {


                if (allowedTypesOfMerchandize.size() != 4) {
                    // Each element is unboxed as Integer. Any other element type makes the cast
                    // throw, and the exception handler then leaves the result false.
                    for (Object obj : allowedTypesOfMerchandize) {
                        numberOfConditions = numberOfConditions + 1;
                        stmt.setInt(numberOfConditions, (Integer) obj);


                    }

                } else {
                    // With four of the five types allowed, the checks run in the order 3, 1, 2, 4,
                    // 5, and the first type absent from the list becomes the one excluded.
                    // Example: the list [1, 2, 4, 5] binds 3, so the clause reads
                    // TYPEOFMERCHANDISE <> 3. If the list holds duplicates, no branch may match
                    // and the placeholder is left unbound.
                    if (!allowedTypesOfMerchandize.contains(3)) {
                        numberOfConditions = numberOfConditions + 1;
                        stmt.setInt(numberOfConditions, 3);

                    } else if (!allowedTypesOfMerchandize.contains(1)) {
                        numberOfConditions = numberOfConditions + 1;
                        stmt.setInt(numberOfConditions, 1);


                    } else if (!allowedTypesOfMerchandize.contains(2)) {
                        numberOfConditions = numberOfConditions + 1;
                        stmt.setInt(numberOfConditions, 2);


                    } else if (!allowedTypesOfMerchandize.contains(4)) {
                        numberOfConditions = numberOfConditions + 1;
                        stmt.setInt(numberOfConditions, 4);


                    } else if (!allowedTypesOfMerchandize.contains(5)) {
                        numberOfConditions = numberOfConditions + 1;
                        stmt.setInt(numberOfConditions, 5);

                    }


                }


            }

            if (processedBUID != -1) {
                numberOfConditions = numberOfConditions + 1;
                stmt.setLong(numberOfConditions, processedBUID);

            }
            if (customerID != -1) {
                numberOfConditions = numberOfConditions + 1;
                stmt.setLong(numberOfConditions, customerID);


            }
            rs = stmt.executeQuery();


            if (rs.next()) { // a returned row means at least one product matches
                existsProductForSearchField = true;


            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }


        return existsProductForSearchField;
    }
}
