package obvatia.dal.product;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.session.AppServer;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.garment.PDSortAddressProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct
{
	private final DescriptionObjectPDHelper pdDescriptionObject;
	private final DescriptionObjectPDHelper pdLinkDescriptionObject;
	private final BlobPDHelper blobHelper;
	private PDSortAddressProduct pdSortAddressProduct;
	
	private IPDTaxGroup pdTaxGroup;
	
	private IPDDialogFlexFields pdDialogFlexFields;
	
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
		
		// Captured before the follow-up writes so the caller gets the ID assigned at line 46.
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
		Product product = (Product) obj;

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
	  			dff = (DialogFlexFields)it.next();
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


}
