/*
 * Turns one add-sales-note web-service request into a work order with its lines, line
 * modifications and line emblems, and stores the whole graph with a single create call.
 * processAddSalesNote checks the header, customer, stockroom, department, distribution point,
 * business unit, reason code, dates, route and priority, then fills the WorkOrder header. It then
 * passes each sales note line to processAndValidateSalesNoteLine, which calls the modification and
 * emblem helpers and attaches what they return. Plant settings are read once and passed down, and
 * the first line fixes the invoice business unit that every later line must match. Any check that
 * fails throws ABSWebServiceException with a code, which rolls back the transaction and is
 * reported in the logged response.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.Placement;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.process.ProcessAddSalesNote;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDEmblemTemplateLine;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.addsalesnoterequest.AddSalesNoteRequest;
import obvatia.webservice.generated.xmlbindings.addsalesnoterequest.Emblem;
import obvatia.webservice.generated.xmlbindings.addsalesnoterequest.Modification;
import obvatia.webservice.generated.xmlbindings.addsalesnoterequest.SalesNote;
import obvatia.webservice.generated.xmlbindings.addsalesnoterequest.SalesNoteLine;

import java.math.BigInteger;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class InterfaceBOSAddSalesNote extends InterfaceBOSGenericWebSrv
{
    /**
     * Loads the emblem template lines copied onto a work order line when a sales note line names
     * an emblem template.
     */
    private IPDEmblemTemplateLine pdEmblemTemplateLine;


    /**
     * Returns the XML of the stored work order, or an empty string when any check or the create
     * fails; the error code and text then go only to the web-service log and message response.
     */
    @AbsTransactional(doCommit = true)
    public String processAddSalesNote(AddSalesNoteRequest xmlRequest, ABSServiceHeader xmlHeader) throws ServerArchipelException
    {
        // Empty defaults, so the finally block can always report codes, even on success, where
        // codeError and codeAdittion stay empty.
        String codeError = "";
        String returnCode = "";
        String codeAdittion = "";
        String response = "";

        try
        {
            // Set first as the success code; both catch blocks overwrite it with ERROR.
            returnCode = "OK";
            initializeWebServiceForUsage(hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");

            // Only add-mode requests are accepted; any other mode is rejected with ABS006 before
            // any lookup runs.
            if (!isAddMode(xmlHeader, -1L))
            {
                throw new ABSWebServiceException("ABS006");
            }

            Date currentDate = new Date(System.currentTimeMillis());
            SalesNote xmlSalesNote = xmlRequest.getSalesNote();

            Customer customer = super.validateCustomer(xmlSalesNote.getCustomerNumber(), null, false, false, false);

            // The customer must be active today, meaning dateActive is on or before today and
            // dateInactive is after today. A customer whose dateInactive is today fails with
            // CUS002.
            if ((ABSUtil.compareSQLDates(customer.getDateActive(), currentDate) > 0) || (ABSUtil.compareSQLDates(customer.getDateInactive(), currentDate) <= 0))
            {
                throw new ABSWebServiceException("CUS002");
            }

            StockRoom stockRoom = super.validateStockRoom(xmlSalesNote.getStockroomCode());

            Department department = super.validateDepartment(BigInteger.valueOf(xmlSalesNote.getDepartmentNumber()), customer.getID(), true);
            DistributionPoint distributionPoint = super.validateDistribPoint(xmlSalesNote.getConsumptionPointNumber(), department.getID(), true);

            BusinessUnit businessUnit = super.validateBusinessUnit(xmlSalesNote.getCreationBusinessUnitCode());
            // The plant is loaded before it is used to read plant-level settings and modules
            // below.
            pdPlant.loadInfo(businessUnit.getPlant());
            Plant plant = businessUnit.getPlant();

            // Read once here and passed into the line and emblem helpers, so every line of one
            // request sees the same values.
            int systemSettingSALESNOTERESERVATION = AppServer.getInstance().getIntSettingValue(plant, "SALESNOTERESERVATION");
            boolean systemSettingSALESNOTEDIRECTINVOICE = AppServer.getInstance().getBooleanSettingValue(plant, "SALESNOTEDIRECTINVOICE");
            int systemSettingEXTENDEDREMARKSALESNOTE = AppServer.getInstance().getIntSettingValue(plant, "EXTENDEDREMARKSALESNOTE");
            int sysemSettingEMBLEMSONSALESNOTE = AppServer.getInstance().getIntSettingValue(plant, "EMBLEMSONSALESNOTE");
            boolean hasModuleEMBROIDERYLETTERING = AppServer.getInstance().hasModule(plant.getCode(), "EMBROIDERYLETTERING");

            // validate that the Business Unit should service the customer
            SelectionCriteria sc = new SelectionCriteria();
            // At least one customer activity row must link this customer to this business unit as
            // processing unit, or the request fails with CUS0010.
            sc.addCondition("processbusinessunit", 1, Long.valueOf(businessUnit.getID()), 9);
            sc.addCondition("customer_id", 1, Long.valueOf(customer.getID()), 9);
            ArrayList listCA = pdCustomerActivities.getCollection(sc);
            if (listCA == null || listCA.size() == 0)
            {
                throw new ABSWebServiceException("CUS0010");
            }

            // validate that the BU should service the stockroom
            if (!pdStockRoom.isBUServicingStockroom(stockRoom.getID(), businessUnit.getID()))
            {
                // The same text is passed as both extra message arguments of the exception.
                String msg = "StockRoom " + stockRoom.getCode() + " is not servicing business unit " + businessUnit.getCode();
                throw new ABSWebServiceException("SAL023", msg, msg);
            }

            // An unknown or unusable reason code comes back as null and is rejected with SAL003.
            ReasonCode reasonCode = pdReasonCode.getReasonCodeForWebService(xmlSalesNote.getReasonCode(), 9);
            if (reasonCode == null)
            {
                throw new ABSWebServiceException("SAL003");
            }

            Employee salesEmployee1 = null;
            // Optional; when given, the employee must exist for this plant.
            if (xmlSalesNote.isSetSalesEmployee1())
            {
                salesEmployee1 = super.validateEmployee(xmlSalesNote.getSalesEmployee1().longValue(), plant.getID(), true);
            }

            String referenceNumber = xmlSalesNote.getReferenceNumber();
            Date orderDate = convertFromDateTimaStampToDate(xmlSalesNote.getOrderDate());
            // The order date may not be after today, and the requested delivery date below may not
            // be before today; both cases use ABS004.
            if (ABSUtil.compareSQLDates(currentDate, orderDate) < 0)
            {
                throw new ABSWebServiceException("ABS004");
            }

            Date requestedDeliveryDate = convertFromDateTimaStampToDate(xmlSalesNote.getRequestedDeliveryDate());
            if (ABSUtil.compareSQLDates(currentDate, requestedDeliveryDate) > 0)
            {
                throw new ABSWebServiceException("ABS004");
            }
            // The delivery date must fall inside the customer's active window: dateActive on or
            // before it and dateInactive after it. Delivering on the dateInactive day fails with
            // CUS009.
            if (!((ABSUtil.compareSQLDates(customer.getDateInactive(),requestedDeliveryDate) > 0) && (ABSUtil.compareSQLDates(customer.getDateActive(), requestedDeliveryDate) <= 0)))
            {
                throw new ABSWebServiceException("CUS009");
            }
            
            Route route = null;
            if (xmlSalesNote.isSetRouteNumber())
            {
                // The route is checked against the weekday of the requested delivery date, so the
                // same route number can pass or fail depending on that date.
                route = validateRoute(xmlSalesNote.getRouteNumber(), plant.getID(), ABSUtil.getABSDayOfWeek(requestedDeliveryDate));
            }

            OrderPriority orderPriority = null;
            if (xmlSalesNote.isSetPriorityCode())
            {
                // A given priority code is validated; without one the default work-order priority
                // is used. A null result from either path ends with SAL006.
                orderPriority = validateOrderPriority(xmlSalesNote.getPriorityCode(), OrderPriority.OrderType.WORKORDER, true);
            }
            else
            {
                orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
            }
            if (orderPriority == null)
            {
                throw new ABSWebServiceException("SAL006");
            }

            // -1 marks a missing or null deliverFrom and selects the status rule based on the
            // reservation setting below.
            int deliverFrom = (xmlSalesNote.isSetDeliverFrom() && xmlSalesNote.getDeliverFrom() != null) ? xmlSalesNote.getDeliverFrom().intValue() : -1;

            // A given value is true only for Y in any case, so any other text means false; a
            // missing value takes the plant setting.
            boolean directInvoice = xmlSalesNote.isSetDirectInvoice() ? "Y".equalsIgnoreCase(xmlSalesNote.getDirectInvoice()) : systemSettingSALESNOTEDIRECTINVOICE;
            boolean allowPhasedDelivery = xmlSalesNote.isSetAllowPhasedDelivery() ? "Y".equalsIgnoreCase(xmlSalesNote.getAllowPhasedDelivery()) : false;

            if (!xmlSalesNote.isSetAllowPhasedDelivery())
            {
                // Without a value in the request, the customer's own phased-delivery flag decides,
                // and only the value 1 turns it on.
                allowPhasedDelivery = customer.getPhasedDeliverySalesNotes() == 1;
            }

            String remark = xmlSalesNote.getRemark();

            // The 80-character limit applies only when the extended-remark setting is 0, and it is
            // measured after trimming. An 85-character remark fails with ABS005, while 78
            // characters plus trailing spaces pass and are stored untrimmed.
            if (systemSettingEXTENDEDREMARKSALESNOTE == 0 && remark != null)
            {
                if (remark.trim().length() > 80)
                {
                    String msg = "Maximum length of <Remark> field should be 80.";
                    throw new ABSWebServiceException("ABS005", msg, msg);                   
                }
            }

            // create the WorkOrder entity and fill its data
            Status statusNew = new Status(AppServer.getInstance().getStatusID("WO", "10", session.getLocale()));
            // Both statuses are resolved before the branch below picks one.
            Status statusWaitingForApproval = new Status(AppServer.getInstance().getStatusID("WO", "05", session.getLocale()));

            WorkOrder wo = new WorkOrder();
            // Without deliverFrom, the reservation setting decides: 0 gives the new status and any
            // other value gives waiting for approval, and deliverFrom is stored as 0. With
            // deliverFrom, the value itself decides and is stored, so a deliverFrom of 0 sent in
            // the request waits for approval, unlike the missing case.
            if (deliverFrom < 0)
            {
                if (systemSettingSALESNOTERESERVATION == 0)
                {
                    wo.setStatus(statusNew);
                }
                else
                {
                    wo.setStatus(statusWaitingForApproval);
                }
                wo.setDeliverFrom(0L);
            }
            else
            {
                // only delivery sources 1 and 2 start as new, all others wait for approval
                switch (deliverFrom)
                {
                    case 1:
                    case 2:
                        wo.setStatus(statusNew);
                        break;
                    default:
                        wo.setStatus(statusWaitingForApproval);
                        break;
                }
                wo.setDeliverFrom(deliverFrom);
            }

            wo.setReferenceNumber(referenceNumber);
            wo.setBusinessUnit(businessUnit);
            // Left null here so that the first work order line can set it from its customer
            // activity.
            wo.setInvoiceBusinessUnit(null);
            wo.setWorkOrderNumber(-999L);
            wo.setProcessingStockRoom(stockRoom);
            wo.setCustomer(customer);
            wo.setReasonCode(reasonCode);
            wo.setWearerEmployment(null);
            wo.setDistributionPoint(distributionPoint);
            wo.setNeededDate(requestedDeliveryDate);
            wo.setRequestDate(orderDate);
            wo.setEntryDate(currentDate);
            // Both completion dates start at the system maximum date.
            wo.setExpectedCompleteDate(ABSUtil.getABSMaxDate());
            wo.setCompletionDate(ABSUtil.getABSMaxDate());

            wo.setRoute(route);
            wo.setOrigin(6);
            
            // The plant department falls back from customer to department to the plant default,
            // taking the first one that is not null.
            PlantDepartment plantDepartment = customer.getPlantDepartment();
            if (plantDepartment == null) plantDepartment = department.getPlantDepartment(); 
            if (plantDepartment == null) plantDepartment = pdPlantDepartment.getDefaultPlantDepartment(plant.getID()); 
            wo.setPlantDepartment(plantDepartment);
            
            wo.setSalesEmployee1(salesEmployee1);
            wo.setWebUserName(xmlHeader.getWebuser());
            // With no system user profile on the session, 0 is stored as the user ID.
            wo.setSystemUserID(session.getSysUserProfile() == null ? 0 : session.getSysUserProfile().getID());
            wo.setCreationUserID(session.getSysUserProfile() == null ? 0 : session.getSysUserProfile().getID());
            wo.setCustomerOwned(false);
            wo.setBillToCustomerRelated(false);
            wo.setDirectInvoice(directInvoice);
            wo.setAllowPhasedDelivery(allowPhasedDelivery);
            wo.setRemark(remark);
            wo.setOrderPriority(orderPriority);
            wo.setFixedStockRoom(false);
            wo.setBlockedForInvoicing(false);
            wo.setOffer(false);
            wo.setAllowPartialInvoicing(false);
            wo.setPickListPrinted(false);
            wo.setEmblemPickListPrinted(false);
            wo.setLabelsPrinted(false);
            wo.setAddedToItemPickingPool(0);

            // The list must exist before the loop adds to it; with no sales note lines the work
            // order is still created, without lines.
            wo.setAllWorkOrderLines(new ArrayList<WorkOrderLine>());

            List<SalesNoteLine> lines = xmlSalesNote.getSalesNoteLines();
            WorkOrderLine wol = null;

            // Lines are processed in request order, and an exception from any line aborts the
            // whole note, so nothing is stored.
            for (SalesNoteLine line : lines)
            {
                wol = processAndValidateSalesNoteLine(hasModuleEMBROIDERYLETTERING, sysemSettingEMBLEMSONSALESNOTE, plant, wo, line);
                wo.getAllWorkOrderLines().add(wol);
            }

            // The generated ID is copied back so that the returned XML carries it.
            long woID = pdWorkOrder.create(wo);
            wo.setID(woID);
            response = ProcessAddSalesNote.convertToXML(wo);
        }
        catch (ABSWebServiceException webEx)
        {
            // The exception's message is the error code; the additional message becomes the extra
            // text.
            codeError = webEx.getMessage();
            codeAdittion = webEx.getAditionalErrorMessage();
            returnCode = "ERROR";
            Transaction.rollback();
        }
        catch (Exception ex)
        {
            // Unexpected failures are logged and reported with the generic code Error and the
            // exception's message.
            codeError = "Error";
            codeAdittion = " Error in processing " + ex.getMessage();
            returnCode = "ERROR";
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error !" + "error : " + ex.getMessage());
            Transaction.rollback();
        }

        finally
        {
            // Runs on success and on failure; if logging itself fails, that is only logged, so the
            // method still returns.
            try
            {
                setWebServiceLogAndMessageResponse(xmlHeader, codeError, codeAdittion, returnCode, response);
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }

        return response;
    }


    /**
     * Validates one sales note line against the work order header and builds its WorkOrderLine,
     * including modifications, template emblems and explicit emblems in that order. It also sets
     * the work order's invoice business unit on the first line and checks it on later lines.
     */
    private WorkOrderLine processAndValidateSalesNoteLine(boolean hasModuleEMBROIDERYLETTERING, int sysemSettingEMBLEMSONSALESNOTE, Plant plant, WorkOrder wo, SalesNoteLine line) throws ABSWebServiceException, ServerArchipelException
    {

        Product product = super.validateProduct(line.getProductCode(), true, -1L);
        // The product group is loaded separately to reach its activity, which is needed for the
        // customer activity lookup.
        ProductGroup productGroup = new ProductGroup(product.getProductGroup().getID());
        pdProductGroup.loadInfo(productGroup);

        // The customer must have an activity for this product group's activity at the processing
        // business unit; otherwise the line fails with PNT002.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("customer_id", 1, Long.valueOf(wo.getCustomer().getID()), 9);
        sc.addCondition("activity_id", 1, Long.valueOf(productGroup.getActivity().getID()), 9);
        sc.addCondition("processbusinessunit", 1, Long.valueOf(wo.getBusinessUnit().getID()), 9);

        ArrayList<CustomerActivities> listCa = pdCustomerActivities.getCollection(sc);
        if (listCa == null || listCa.size() == 0)
        {
            throw new ABSWebServiceException("PNT002");
        }
        // The invoice business unit of the first matching row is used. Every line must share it:
        // if line one yields unit 7 and line two yields unit 8, line two fails with PNT003.
        long invBUID = listCa.get(0).getInvoiceBusinessUnit().getID();

        if (wo.getInvoiceBusinessUnit() == null)
        {
            wo.setInvoiceBusinessUnit(new BusinessUnit(invBUID));
        }
        else if (wo.getInvoiceBusinessUnit().getID() != invBUID)
        {
            throw new ABSWebServiceException("PNT003"); // invoice same bu
        }

        SizeDefinition sizeDefinition = super.validateSizeDefinition(line.getSizeCode(), product.getID(), true);
        // The size code * is rejected with PNT002 even though it passes size validation.
        if ("*".equals(sizeDefinition.getCode()))
        {
            throw new ABSWebServiceException("PNT002");
        }

        // Merchandise type 4 passes -1 instead of the product ID to finishing-method validation.
        long prdId = product.getTypeOfMerchandise() == 4 ? -1L : product.getID();
        FinishingMethod finishingMethod = super.validateFinishingMethod(line.getFinishingMethodCode(), prdId, true, false, true);

        QualityGrade qualityGrade = null;

        // An unknown grade code gives SAL009. Other lookup errors are only logged; if the ID
        // lookup itself failed, qualityGrade stays null and still ends in SAL009. A defect grade
        // is refused with SAL010.
        if (line.isSetGradeCode())
        {
            long qualityGradeId = -1;
            try
            {
                qualityGradeId = HelperService.getIDByCode("QUALITYGRADE", "CODE", "QUALITYGRADE_ID", line.getGradeCode());
                qualityGrade = new QualityGrade(qualityGradeId);
                pdQualityGrade.loadInfo(qualityGrade);
            }
            catch (ExhaustedResultSetException sae)
            {
                throw new ABSWebServiceException("SAL009");
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }

            if (qualityGrade == null)
            {
                throw new ABSWebServiceException("SAL009");
            }

            if (qualityGrade.isDefectItem())
            {
                throw new ABSWebServiceException("SAL010");
            }
        }
        // Without an explicit grade, the product's default sales grade is used, then the grade
        // returned by getQualityGradeForHighPriority.
        if (qualityGrade == null)
        {
            qualityGrade = product.getDefaultSalesGrade();
        }
        if (qualityGrade == null)
        {
            qualityGrade = pdQualityGrade.getQualityGradeForHighPriority(true, false, true);
        }

        // True only for Y in any case; a missing value is false.
        boolean codeUniquely = "Y".equalsIgnoreCase(line.getCodeUniquely());

        // A missing quantity becomes -1 so that it fails the 1 to 999999 range check with SAL011.
        int quantity = line.getQuantity() == null ? -1 : line.getQuantity().intValue();
        if (quantity < 1 || quantity > 999999)
        {
            throw new ABSWebServiceException("SAL011");
        }

        GenericPrice price = null;
        int salesPriceOrigin = 0;
        double salesPrice = 0.0;
        // An explicit price must not be negative and keeps origin 0. Without one, a price-list
        // lookup for today's date is tried; a failure is only logged and leaves price 0 with
        // origin 0. A found price of priority 1 gives origin 2, and any other priority gives
        // origin 1.
        if (line.isSetSalesPrice())
        {
            salesPrice = line.getSalesPrice();
            if (salesPrice < 0)
            {
                throw new ABSWebServiceException("SAL012");
            }
        }
        else
        {
            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setBillingMethod(1);
            plpc.setCustomer(wo.getCustomer());
            plpc.setProduct(product);
            plpc.setSizeDefinition(sizeDefinition);
            plpc.setFinishingMethod(finishingMethod);
            try
            {
                price = pdPrices.findPrice(4, plpc, new Date(System.currentTimeMillis()));
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            if (price != null)
            {
                salesPriceOrigin = price.getPriority() == 1 ? 2 : 1;
                salesPrice = price.getPrice();
            }
        }

        double discountPercentage = 0.0;
        // A discount element present but empty counts as 0; the allowed range is 0 to 100
        // inclusive, else SAL013.
        if (line.isSetDiscountPercentage())
        {
            discountPercentage = line.getDiscountPercentage() == null ? 0.0 : line.getDiscountPercentage().doubleValue();
            if (discountPercentage < 0.0 || discountPercentage > 100.0)
            {
                throw new ABSWebServiceException("SAL013");
            }

        }

        String instructions = line.getInstructions();

        Employee salesEmployee = null;

        if (line.isSetSalesEmployee())
        {
            salesEmployee = super.validateEmployee(line.getSalesEmployee().longValue(), plant.getID(), true);
        }

        EmblemTemplate emblemTemplate = null;
        // The template must belong to the work order's customer, and it is refused with SAL014 for
        // merchandise type 4 after that validation.
        if (line.isSetEmblemTemplateCode())
        {
            emblemTemplate = super.validateEmplemTemlpate(line.getEmblemTemplateCode(), wo.getCustomer().getID());
            if (product.getTypeOfMerchandise() == 4)
            {
                throw new ABSWebServiceException("SAL014");
            }
        }

        WorkOrderLine wol = new WorkOrderLine();

        wol.setWorkOrder(wo);
        wol.setDbFlag('I');
        wol.setReasonCode(wo.getReasonCode());
        wol.setProduct(product);
        wol.setSizeDefinition(sizeDefinition);
        wol.setFinishingMethod(finishingMethod);
        wol.setRequestedGrade(qualityGrade);
        wol.setCodeUniquely(codeUniquely);
        wol.setQuantityOrdered(quantity);
        wol.setSalesPrice(salesPrice);
        wol.setSalesPriceOrigin(salesPriceOrigin);
        wol.setManualPriceChange(0);
        wol.setDiscount(discountPercentage);
        wol.setInstructions(instructions);
        wol.setEmblemTemplate(emblemTemplate);
        wol.setSalesEmployee1(salesEmployee);
        wol.setSystemUserID(session.getSysUserProfile() == null ? 0 : session.getSysUserProfile().getID());
        wol.setAllWorkOrderLineModification(new ArrayList<WorkOrderLineModification>());

        List<Modification> modifications = line.getModifications();
        WorkOrderLineModification wolm = null;
        // Each modification is validated in request order, and the first failure aborts the whole
        // request. A null result is skipped.
        for (Modification modification : modifications)
        {
            wolm = processAndValidateSalesNoteLineModification(wol, modification);
            if (wolm != null)
            {
                wol.getAllWorkOrderLineModification().add(wolm);
            }
        }

        wol.setAllEmblems(new ArrayList<WorkOrderLineEmblem>());
        WorkOrderLineEmblem wole = null;
        
        // Template emblems are added before the explicit ones, so they come first in the emblem
        // list.
        if (emblemTemplate != null)
        {
            ArrayList<EmblemTemplateLine> emblemsForTemplate = pdEmblemTemplateLine.loadAll(emblemTemplate.getID());
            if (emblemsForTemplate != null)
            {
                for (EmblemTemplateLine etl : emblemsForTemplate)
                {
                    wole = new WorkOrderLineEmblem();
                    wole.setWorkOrderLine(wol);
                    wole.setDbFlag('I');
                    wole.setEmblemTemplateLine(etl);
                    wole.setProduct(null);
                    wole.setSizeDefinition(null);
                    wole.setAttachmentBy(etl.getAttachmentBy());
                    // The requested quantity is emblems per garment times garments ordered; 2 per
                    // garment on 10 garments requests 20.
                    wole.setQtyRequested(etl.getQtyPerGarment() * wol.getQuantityOrdered());
                    wole.setQtyIssued(0);
                    wole.setPlacement(etl.getPlacement());
                    wole.setEmbroideryLettering(etl.isEmbroideryLettering());
                    // Lettering text is copied only for lettering template lines of emblem type 1;
                    // all other template lines get null text.
                    if (etl.isEmbroideryLettering())
                    {
                        if (etl.getEmblemType() == 1)
                        {
                            wole.setEmbroideryLetteringLine1(etl.getEmbroideryLetteringLine1());
                            wole.setEmbroideryLetteringLine2(etl.getEmbroideryLetteringLine2());
                            wole.setEmbroideryLetteringLine3(etl.getEmbroideryLetteringLine3());
                        }
                        else
                        {
                            wole.setEmbroideryLetteringLine1(null);
                            wole.setEmbroideryLetteringLine2(null);
                            wole.setEmbroideryLetteringLine3(null);
                        }
                    }
                    else
                    {
                        wole.setEmbroideryLetteringLine1(null);
                        wole.setEmbroideryLetteringLine2(null);
                        wole.setEmbroideryLetteringLine3(null);
                    }
                    wol.getAllEmblems().add(wole);
                }
            }
        }

        List<Emblem> emblems = line.getEmblems();
        // Each explicit emblem is validated against the finished line, including its ordered
        // quantity, and is appended after the template emblems.
        for (Emblem emblem : emblems)
        {
            wole = processAndValidateSalesNoteLineEmblem(hasModuleEMBROIDERYLETTERING, sysemSettingEMBLEMSONSALESNOTE, wol, emblem);
            wol.getAllEmblems().add(wole);
        }
        return wol;
    }


    /**
     * Resolves one requested modification for the line's product by group code and modification
     * code, checks that the product carries the group, that the code belongs to the group and that
     * it is still active, and returns a new line modification. Each failed check throws a PRD or
     * WRR code.
     */
    private WorkOrderLineModification processAndValidateSalesNoteLineModification(WorkOrderLine wol, Modification modification) throws ABSWebServiceException, ServerArchipelException
    {
        // test the product modification group
        long modificationGroupID = -1;
        // Default sequence number, kept if the product-group lookup fails with an error other than
        // an exhausted result set.
        short seqNumber = 1;

        try
        {
            modificationGroupID = HelperService.getIDByCode("MODIFICATIONGROUP", "CODE", "MODIFICATIONGROUP_ID", modification.getModificationGroupCode());
            // Finds this product's sequence number in the group; no row means the product does not
            // carry this group, which gives PRD004. The number is cast to short.
            seqNumber = (short) HelperService.getIDByCode("PRODUCTMODIFICATIONGROUP", "SEQUENCENUMBER", 2, new String[] { "PRODUCT_ID", "MODIFICATIONGROUP_ID" }, new Object[] { Long.valueOf(wol.getProduct().getID()), Long.valueOf(modificationGroupID) });
        }
        catch (ExhaustedResultSetException sae)
        {
            throw new ABSWebServiceException("PRD004");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // Covers a group-code lookup that failed with a logged error and left the ID at -1.
        if (modificationGroupID <= 0)
        {
            throw new ABSWebServiceException("PRD004");
        }

        obvatia.bl.product.Modification absModification = null;

        long modificationID = -1;

        try
        {
            modificationID = HelperService.getIDByCode("MODIFICATION", "CODE", "MODIFICATION_ID", modification.getModificationCode());
        }
        catch (ExhaustedResultSetException sae)
        {
            throw new ABSWebServiceException("PRD005");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // Covers a modification-code lookup that failed with a logged error and left the ID at -1.
        if (modificationID <= 0)
        {
            throw new ABSWebServiceException("PRD005");
        }

        // The code must be a member of the requested group, or the request fails with PRD006.
        if (!pdModification.existsModificationCodeInModificationGroup(modificationGroupID, modificationID))
        {
            throw new ABSWebServiceException("PRD006");
        }

        absModification = new obvatia.bl.product.Modification(modificationID);
        pdModification.loadInfo(absModification);

        // A modification whose inactive date is today or earlier is refused with WRR050.
        if (ABSUtil.compareSQLDates(absModification.getDateInactive(), new Date(System.currentTimeMillis())) <= 0)
        {
            throw new ABSWebServiceException("WRR050");
        }

        WorkOrderLineModification wolm = null;

        // The sequence number found for the product and group is stored on the new line
        // modification.
        wolm = new WorkOrderLineModification(absModification, seqNumber);
        wolm.setDbFlag('I');
        wolm.setWorkOrderLine(wol);

        return wolm;
    }


    /**
     * Validates one explicit emblem on a work order line and builds the WorkOrderLineEmblem. The
     * price comes from the request, the price list or 0, depending on the EMBLEMSONSALESNOTE
     * setting.
     */
    private WorkOrderLineEmblem processAndValidateSalesNoteLineEmblem(boolean hasModuleEMBROIDERYLETTERING, int sysemSettingEMBLEMSONSALESNOTE, WorkOrderLine wol, Emblem xmlEmblem) throws ABSWebServiceException, ServerArchipelException
    {
        Product emblemProduct = super.validateEmblemProduct(xmlEmblem.getEmblemProductCode());
        // Emblems are refused with SAL016 for garment lines of merchandise type 4, after the
        // emblem product is validated.
        if (wol.getProduct().getTypeOfMerchandise() == 4)
        {
            throw new ABSWebServiceException("SAL016");
        }

        SizeDefinition emblemSizeDefinition = null;
        // The size is optional and validated against the emblem product, with the flag false
        // unlike the garment size check.
        if (xmlEmblem.isSetEmblemSizeCode())
        {
            emblemSizeDefinition = super.validateSizeDefinition(xmlEmblem.getEmblemSizeCode(), emblemProduct.getID(), false);
        }

        // A missing attachment method defaults to 1; only values 0 to 4 are accepted, else ABS005
        // naming AttachmentBy.
        int attachementBy = 1;
        if (xmlEmblem.getAttachmentBy() != null)
        {
            attachementBy = xmlEmblem.getAttachmentBy().intValue();
        }

        if (attachementBy < 0 || attachementBy > 4)
        {
            throw new ABSWebServiceException("ABS005", null, "AttachmentBy");
        }

        int qtyPerItem = xmlEmblem.getQtyPerItem();

        // Between 1 and 99 emblems per garment are allowed, else SAL017.
        if (qtyPerItem < 1 || qtyPerItem > 99)
        {
            throw new ABSWebServiceException("SAL017");
        }

        Placement placement = null;
        try
        {
            // Only the placement ID is resolved, and the Placement is not loaded. An unknown code
            // gives SAL018, and any other lookup error leaves placement null, which also ends in
            // SAL018.
            long id = HelperService.getIDByCode("PLACEMENT", "CODE", "PLACEMENT_ID", xmlEmblem.getPlacementCode());
            placement = new Placement(id);
        }
        catch (ExhaustedResultSetException sae)
        {
            throw new ABSWebServiceException("SAL018");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        if (placement == null)
        {
            throw new ABSWebServiceException("SAL018");
        }

        // Lettering is requested only by Y in any case and needs the plant's embroidery lettering
        // module, else SAL019.
        boolean embroidoryLettering = "Y".equalsIgnoreCase(xmlEmblem.getEmbroideryLettering());

        if (embroidoryLettering && !hasModuleEMBROIDERYLETTERING)
        {
            throw new ABSWebServiceException("SAL019");
        }

        String embroidoryLetteringLine1 = null;
        String embroidoryLetteringLine2 = null;
        String embroidoryLetteringLine3 = null;

        if (embroidoryLettering)
        {
            embroidoryLetteringLine1 = xmlEmblem.getEmbroideryLetteringLine1();
            // The first lettering line must have non-blank text, else SAL020; lines two and three
            // are optional and taken as given.
            if (embroidoryLetteringLine1 == null || "".equals(embroidoryLetteringLine1.trim()))
            {
                throw new ABSWebServiceException("SAL020");
            }

            embroidoryLetteringLine2 = xmlEmblem.getEmbroideryLetteringLine2();

            embroidoryLetteringLine3 = xmlEmblem.getEmbroideryLetteringLine3();
        }

        double price = 0.0d;

        // An explicit price that is empty counts as 0 and must not be negative. When the setting
        // is 0, any nonzero price is refused: 5.0 gives SAL022, while 0.0 is accepted.
        if (xmlEmblem.isSetEmblemSalesPrice())
        {
            price = xmlEmblem.getEmblemSalesPrice() == null ? 0.0d : xmlEmblem.getEmblemSalesPrice().doubleValue();
            if (price < 0.0d)
            {
                throw new ABSWebServiceException("SAL012");
            }
            if (sysemSettingEMBLEMSONSALESNOTE == 0 && price != 0.0d)
            {
                throw new ABSWebServiceException("SAL022");
            }
        }
        else
        {
            // Only setting 1 looks up a price, through a temporary template line carrying the
            // customer, emblem product and size. A failed or empty lookup, or any other setting,
            // gives price 0.
            if (sysemSettingEMBLEMSONSALESNOTE == 1)
            {
                EmblemTemplateLine dummyObject = new EmblemTemplateLine();
                dummyObject.setEmblemTemplate(new EmblemTemplate());
                dummyObject.getEmblemTemplate().setCustomer(wol.getWorkOrder().getCustomer());
                dummyObject.setProduct(emblemProduct);
                dummyObject.setSizeDefinition(emblemSizeDefinition);
                GenericPrice pricePo = null;
                try
                {
                    pricePo = pdPrices.findPrice(4, dummyObject, new Date(System.currentTimeMillis()));
                }
                catch (Exception e)
                {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                if (pricePo != null)
                {
                    price = pricePo.getPrice();
                }
                else
                {
                    price = 0.0d;
                }
            }
            else
            {
                price = 0.0d;
            }
        }

        xmlEmblem.getEmblemSalesPrice();

        WorkOrderLineEmblem wole = new WorkOrderLineEmblem();
        wole.setDbFlag('I');
        wole.setWorkOrderLine(wol);
        // A null template line marks an emblem added explicitly, not copied from a template.
        wole.setEmblemTemplateLine(null);
        wole.setProduct(emblemProduct);
        wole.setSizeDefinition(emblemSizeDefinition);
        wole.setAttachmentBy(attachementBy);
        // The requested quantity is per garment times garments ordered; 3 emblems on 4 garments
        // requests 12.
        wole.setQtyRequested(qtyPerItem * wol.getQuantityOrdered());
        wole.setQtyIssued(0);
        wole.setPlacement(placement);
        wole.setEmbroideryLettering(embroidoryLettering);
        // The lettering text is stored only when lettering is on; otherwise all three lines are
        // null.
        if (embroidoryLettering)
        {
            wole.setEmbroideryLetteringLine1(embroidoryLetteringLine1);
            wole.setEmbroideryLetteringLine2(embroidoryLetteringLine2);
            wole.setEmbroideryLetteringLine3(embroidoryLetteringLine3);
        }
        else
        {
            wole.setEmbroideryLetteringLine1(null);
            wole.setEmbroideryLetteringLine2(null);
            wole.setEmbroideryLetteringLine3(null);
        }

        wole.setSalesPrice(price);

        return wole;
    }
}
