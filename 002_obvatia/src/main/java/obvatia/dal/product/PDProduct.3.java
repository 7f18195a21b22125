package obvatia.dal.product;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct{
	
   	private final DescriptionObjectPDHelper pdDescriptionObject;
   	
   	private final DescriptionObjectPDHelper pdLinkDescriptionObject;
   	
   	private IPDProductListPerCustomer pdProductListPerCustomer;
	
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
		Product product = (Product)obj;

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
		Product product = (Product)obj;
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
}
