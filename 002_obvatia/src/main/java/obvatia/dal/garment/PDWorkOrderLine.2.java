package obvatia.dal.garment;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.PDPOChild;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine
	extends PDPOChild<WorkOrderLine>
	implements IPDWorkOrderLine
{
   private IPDCustomerActivities pdCustomerActivities;

   private GarmentService garmentService;
   protected String getSelectAllForIssuePush( long stockTransferHeaderID)
   {
      String sqlStatement;

        // With stockTransferHeaderID > -1 the transfer-line join is added and adds one extra ? for
        // the header ID ahead of the work-order ID. With -1 or less only the work-order ID is
        // bound, and the six transfer columns come back as nulls so column positions stay the same
        // for the reader.
        sqlStatement = new StringBuilder( "select WORKORDERLINE_ID, WORKORDER.WORKORDER_ID, WORKORDERLINE.PRODUCT_LINK_ID, ")
    		.append(" WORKORDERLINE.SIZEDEFINITION_LINK_ID, WORKORDERLINE.FINISHINGMETHOD_ID, ")
    		.append(" WORKORDERLINE.REQUESTEDGRADE_ID, WORKORDERLINE.REASONCODE_ID, ")
    		.append(" WORKORDERLINE.QUANTITYORDERED, ")
    		.append(" WORKORDERLINE.COMPLETIONDATE, ")
    		.append(" WORKORDERLINE.CODEUNIQUELY, ")
    		.append(" WORKORDERLINE.INSTRUCTIONS, ")
    		.append(" WORKORDERLINE.QUANTITYFILLED, ")
    		.append(" WORKORDERLINE.QUANTITYPENDINGORDER, ")
    		.append(" WORKORDERLINE.QUANTITYCANCELLED, WORKORDERLINE.SYSTEMUSER_ID, WORKORDERLINE.TIMESTAMP, ")
    		.append(" PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, ")
    		.append(" SDEF.CODE, SIZEDEFINITION_DESC.DESCRIPTION, ")
    		.append(" FINISHINGMETHOD.CODE, FINISHINGMETHOD_DESC.DESCRIPTION, ")
    		.append(" QUALITYGRADE.CODE, QUALITYGRADE_DESC.DESCRIPTION, ")
    		.append(" REASONCODE.CODE, REASONCODE_DESC.DESCRIPTION, ")
    		.append(" QUALITYGRADE.PRIORITY, REASONCODE.INVENTORYTRIGGER ")
   		    .append(" , PRODUCT.RECORDPASSIVESTOCK, PRODUCT.typeofmerchandise")
   		    .append(",(select sr.usegradecategorydefect from stockroom sr, workorder wo where sr.stockroom_id = wo.processingstockroom_id and wo.workorder_id=WORKORDERLINE.Workorder_Id) ")
   		    .append(" , product.usegradecategorydefect ")
      		.append( stockTransferHeaderID > -1 ? " ,STL.QTYACCEPTED, STL.QTYSHIPPED-STL.QTYACCEPTED-STL.QTYREJECTED, STL.STOCKTRANSFERLINE_ID, STL.UNIQUELYCODED, STL.QUALITYGRADE_ID, STL.CODE " 
													: " , null, null, null, null, null, null " )
      		.append(" ,CUSTOMER.CUSTOMER_ID, CUSTOMER.MASTERACCOUNT_ID, CUSTOMER.DEBTOR_ID, CUSTOMER.COMMONCUSTOMER_ID, CUSTOMER.OTHERCUSTOMER_ID ")
      		.append(" from WORKORDERLINE ").append(getCFsDescription( "WORKORDERLINE.PRODUCT_LINK_ID", "PRODUCT") )
         		.append(getCFsDescription( "WORKORDERLINE.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") )
         		.append(getCFsDescription( "WORKORDERLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD") )
         		.append(getCFsDescription( "WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE") )
         		.append(getCFsDescription( "WORKORDERLINE.REASONCODE_ID", "REASONCODE") )
         		.append( stockTransferHeaderID > -1 ?
                    	" LEFT OUTER JOIN ( SELECT STL_IN.QTYACCEPTED, STL_IN.QTYSHIPPED, STL_IN.QTYREJECTED,"
                        + " STL_IN.STOCKTRANSFERLINE_ID, STL_IN.UNIQUELYCODED, STL_IN.QUALITYGRADE_ID,"
                        + " QG_IN.CODE, STL_IN.SIZEDEFINITION_LINK_ID, STL_IN.PRODUCT_LINK_ID, STL_IN.STOCKTRANSFERHEADER_ID "
                        + " FROM STOCKTRANSFERLINE STL_IN, QUALITYGRADE QG_IN "
                        + " WHERE STL_IN.QUALITYGRADE_ID = QG_IN.QUALITYGRADE_ID "
                        + " )STL ON "
            	    +  "  STL.STOCKTRANSFERHEADER_ID = ? "
                    +  " AND STL.PRODUCT_LINK_ID=WORKORDERLINE.PRODUCT_LINK_ID "
            	    +  " AND STL.SIZEDEFINITION_LINK_ID=WORKORDERLINE.SIZEDEFINITION_LINK_ID "
            	    : " " )
         			.append( ", PRODUCT, SIZEDEFINITION SDEF left outer join SIZEDEFINITION USDEF on" )
         			.append( " (SDEF.UNFINISHEDSIZEDEFINITION_ID = USDEF.SIZEDEFINITION_ID) ")
         			.append( ", FINISHINGMETHOD, QUALITYGRADE, REASONCODE, WORKORDER, CUSTOMER  " )
         			.append( "where WORKORDERLINE.WORKORDER_ID = ? AND ")
         			.append( " PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID AND ")
            		.append( " SDEF.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID AND ")
            		.append( " FINISHINGMETHOD.FINISHINGMETHOD_ID = WORKORDERLINE.FINISHINGMETHOD_ID AND ")
            		.append( " QUALITYGRADE.QUALITYGRADE_ID = WORKORDERLINE.REQUESTEDGRADE_ID AND ")
            		.append( " REASONCODE.REASONCODE_ID = WORKORDERLINE.REASONCODE_ID ")
            		.append( " AND WORKORDER.WORKORDER_ID=WORKORDERLINE.WORKORDER_ID ")
      				.append( " AND WORKORDER.CUSTOMER_LINK_ID=CUSTOMER.CUSTOMER_ID")
                    .append( stockTransferHeaderID > -1 ? 
                            " AND STL.UNIQUELYCODED = DECODE (WORKORDERLINE.CODEUNIQUELY, 'Y', 2, 'N', 0) " : " " ).toString();
      
      // Lines come back ordered by product code, then size code, then finishing method code.
      sqlStatement += " order by PRODUCT.CODE, SDEF.CODE, FINISHINGMETHOD.CODE ";
      
      return ( sqlStatement);
   }

   @Override
   protected void actionsAfterCreate( WorkOrderLine po) throws ServerArchipelException
   {
      WorkOrderLine wo;

      wo = (WorkOrderLine)po;
      storeAllModifications(wo.getID(),wo.getAllWorkOrderLineModification());
      updateWorkOrderLineExecutedBy( wo.getID() );
      //update the executed by for the parent work order
      try{
    	  garmentService.updateWorkOrderExecutedBy(wo.getWorkOrder().getID());
      }catch(Exception e){}
    	  
      genericStoreAll( wo.getID(), wo.getAllEmblems());
      
      // Internal business unit is only worked out for work orders of origin 1 or 2 when internal
      // calculation is enabled.
      if (hasInternalCalc()
    		  && wo.getWorkOrder()!=null
    		  && (wo.getWorkOrder().getOrigin()==2 || wo.getWorkOrder().getOrigin()==1))
      {
    	  int noLines =getNoWOLines(wo.getWorkOrder().getID());
    	  // The count includes the line just saved, so this holds only for the first line of a
    	  // work order. Later lines leave the internal business unit as it was.
    	  if (noLines==1)//only if we have one work order line attached to this work order we will use it for the internal BU calc
    	  {
    		  WorkOrder parentWO = getWorkOrderMinInfo (wo.getWorkOrder().getID());
    		  if (parentWO!=null)
    		  {
	    		  // Lookup order: customer and product within the work order's business unit, then
	    		  // customer and product with -1 for the business unit, then the session's current
	    		  // business unit. A null result or ID 0 means not found.
	    		  BusinessUnit internalBU = pdCustomerActivities.getInternalBUForProduct(parentWO.getCustomer().getID(), wo.getProduct().getID(), parentWO.getBusinessUnit().getID());
	    		  if (internalBU==null || internalBU.getID()==0)
	    			  internalBU = pdCustomerActivities.getInternalBUForProduct(parentWO.getCustomer().getID(), wo.getProduct().getID(),-1);
	    		  if (internalBU== null || internalBU.getID()==0)
	    			  internalBU =getSession().getCurrentBusinessUnit();
	    		  
	    		  updateWorkOrderInternalBU(wo.getWorkOrder().getID(),internalBU.getID());
    		  }
    	  }
      }
      
      // Invoice business unit is only worked out for origin 4 when trade is enabled, and like the
      // internal one it is set from the first line only.
      if (hasTrade()
    	&& wo.getWorkOrder()!=null
  		&& wo.getWorkOrder().getOrigin()==4)
      {
    	  int noLines =getNoWOLines(wo.getWorkOrder().getID());
    	  if (noLines==1)//only if we have one work order line attached to this work order we will use it for the invoice BU calc
    	  {
    		  WorkOrder parentWO = getWorkOrderMinInfo (wo.getWorkOrder().getID());
    		  if (parentWO!=null)
    		  {
    			  long invoiceBU=pdCustomerActivities.getInvoiceBUForCustProduct(parentWO.getCustomer().getID(),
    					                             											 wo.getProduct().getID(),
    					                             											 parentWO.getBusinessUnit().getID());
    			  // Any value of zero or below is taken as not found. The fallback is the
    			  // customer-and-product lookup with no business unit, and after that the
    			  // session's current business unit.
    			  if (invoiceBU<=0)
    				  invoiceBU=pdCustomerActivities.getInvoiceBUForProduct(parentWO.getCustomer().getID(),
    						                                                wo.getProduct().getID());
    			  if (invoiceBU<=0)
    				  invoiceBU=getSession().getCurrentBusinessUnit().getID();
	    		  updateWorkOrderInvoiceBU(wo.getWorkOrder().getID(),
	    				                   invoiceBU);
    		  }
    	  }
      }
   }

   @Override
   protected void actionsAfterStore( WorkOrderLine po) throws ServerArchipelException
   {
      // A store repeats every create-time step, so editing the sole line of a work order
      // recomputes its business units.
      actionsAfterCreate( po);
   }

   @Override
   public ArrayList loadAll( long parentID) throws ServerArchipelException
   {
      // Each overload passes false for the options it does not take, ending at the six-argument
      // form.
      return ( loadAll( parentID, false, false));
   }

   @Override
   public ArrayList loadAll( long parentID, boolean loadProductInfo) throws ServerArchipelException
   {
      return ( loadAll( parentID, loadProductInfo, false));
   }

   @Override
   public ArrayList loadAll( long parentID, boolean loadProductInfo, boolean loadFulfillmentGroupInfo) throws ServerArchipelException
   {
      return ( loadAll( parentID, loadProductInfo, loadFulfillmentGroupInfo, false));
   }

   @Override
   public ArrayList loadAll( long parentID, boolean loadProductInfo, boolean loadFulfillmentGroupInfo, boolean forSales) throws ServerArchipelException
   {
      return ( loadAll( parentID, loadProductInfo, loadFulfillmentGroupInfo, forSales, false));
   }

   @Override
   public ArrayList loadAll( long parentID, boolean loadProductInfo, boolean loadFulfillmentGroupInfo, boolean forSales, boolean loadEmblems) throws ServerArchipelException
   {
      return ( loadAll( parentID, loadProductInfo, loadFulfillmentGroupInfo, forSales, loadEmblems, false));
   }
}
