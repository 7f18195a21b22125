/*
 * Serves four web service operations: adding a packing note, maintaining product groups,
 * maintaining turnover groups and confirming purchase orders. The public methods share one path:
 * an optional module check, a transaction-type check, and a reIssue short-cut. Validation then
 * throws ABSWebServiceException with an error code, followed by persistence through the inherited
 * pd objects, XML conversion and commit. Any exception rolls the whole transaction back and
 * becomes an error code, and setWebServiceLogAndMessageResponse records the outcome. Codes become
 * IDs through getIDForCode. The confirmation reads the orders that getErrorCodePurchaseOrder
 * loaded into the shared poResult field, so that validation must run first.
 */
package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.SalesJournalGroup;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.process.ProcessAddPackingNote;
import obvatia.bl.webservice.process.ProcessProductGroup;
import obvatia.bl.webservice.process.ProcessPurchaseOrderConfirmation;
import obvatia.bl.webservice.process.ProcessTurnoverGroup;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.addpackingnoterequest.AddPackingNoteRequest;
import obvatia.webservice.generated.xmlbindings.addpackingnoterequest.Packingnote;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Web service functions of the delivery area: adding a packing note, maintaining product groups
 * and turnover groups, and confirming purchase orders. Each function checks the module, handles
 * the transaction type of the header, fills the response message and writes the web service log.
 */
@Service
@Scope("prototype")
public class InterfaceBOSWebSrv extends InterfaceBOSGenericWebSrv {

    /**
     * Format of the request timestamp in the "already processed" message of the subclasses in
     * other packages (the base class field is package-private). An instance field of a
     * prototype bean, so it is not shared between threads.
     */
    protected SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    /**
     * Adds a packing note for the delivery point given in the request (ADDPACKINGNOTE).
     *
     * @param request the request holding the packing note
     * @param header  header of the web service message
     * @return the created packing note as XML, or an empty response on error
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public String addPackingNote(AddPackingNoteRequest request, ABSServiceHeader header) throws ServerArchipelException {
        // These four values are filled in along the way and handed to
        // setWebServiceLogAndMessageResponse at the end. returnCode stays CODE_OK unless a catch
        // block switches it to CODE_ERROR.
        String response = "";
        String returnCode = CODE_OK;
        String codeError = "";
        String codeAdditional = "";
        try {
            // Runs before the transaction-type check. An exception from it lands in the catch
            // blocks below like any other.
            initializeWebServiceForUsage(hasWS_DELIVERYVARIATION_PACKINGNOTE, "WS_DELIVERYVARIATION_PACKINGNOTE");
            // A packing note can only be added.
            if (!isAddModeOnly(header) && !isCreateOrUpdateModeOnly(header)) {
                throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " not allowed!");
            }
            // A non-null answer from reIssue is returned at once from inside the try. Both the
            // commit and the final log call are skipped for it.
            String reissue = reIssue(header);
            if (reissue != null) {
                return reissue;
            }
            // A missing request, a missing packing note, or a code that is empty or only blanks
            // (such as "   ") all give ABS007 naming DeliveryPointCode.
            Packingnote pnWebSrv = request == null ? null : request.getPackingnote();
            if (pnWebSrv == null || !isNotEmpty(pnWebSrv.getDeliveryPointCode())
                    || pnWebSrv.getDeliveryPointCode().trim().equals("")) {
                throw new ABSWebServiceException("ABS007", "DeliveryPointCode");
            }
            // The code is looked up trimmed, so " DP1 " and "DP1" find the same row. An unknown
            // code gives -1, which becomes ABS002 with the untrimmed code in the message.
            long deliveryPointID = getIDForCode("DELIVERYPOINT", "DELIVERYPOINT_ID", pnWebSrv.getDeliveryPointCode().trim());
            if (deliveryPointID <= 0) {
                throw new ABSWebServiceException("ABS002", "DeliveryPointCode " + pnWebSrv.getDeliveryPointCode());
            }
            // The delivery point is loaded fully because its customer is copied onto the new
            // packing note.
            DeliveryPoint deliveryPoint = new DeliveryPoint(deliveryPointID);
            pdDeliveryPoint.load(deliveryPoint);

            PackingNote packingNote = new PackingNote();
            packingNote.setDeliveryPoint(deliveryPoint);
            packingNote.setCustomer(deliveryPoint.getCustomer());
            // Delivery date and creation timestamp both come from the server clock at the time of
            // the call, not from the request.
            packingNote.setDeliveryDate(new Date(System.currentTimeMillis()));
            packingNote.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
            // A blank remark is left unset. A given remark passes through ABSUtil.substr with 1000
            // before it is stored.
            if (pnWebSrv.getRemark() != null && !pnWebSrv.getRemark().trim().equals("")) {
                packingNote.setRemark(ABSUtil.substr(pnWebSrv.getRemark(), 1000));
            }
            // An ID of zero or below from DeliveryMgr counts as failure and is rolled back as
            // ABS004.
            long id = Main.getBean(DeliveryMgr.class).addPackingNote(packingNote);
            if (id <= 0) {
                throw new ABSWebServiceException("ABS004", "Packing note not created");
            }
            // The new ID is set and the note is loaded again through pdPackingNote, so the XML is
            // built from what was stored.
            packingNote.setID(id);
            pdPackingNote.load(packingNote);
            response = ProcessAddPackingNote.convertPNToXML(packingNote);
            // Commit follows the XML conversion, so a failing conversion rolls the new packing
            // note back as well.
            Transaction.commit();
        } catch (ABSWebServiceException webEx) {
            // The exception carries the error code as its message and the detail as its additional
            // message. Both go to the log call below.
            Transaction.rollback();
            codeError = webEx.getMessage();
            codeAdditional = webEx.getAditionalErrorMessage();
            returnCode = CODE_ERROR;
        } catch (Exception ex) {
            // Any other exception is logged and reported as ABS999 with its own message as detail.
            // response keeps whatever was built before the failure, which is usually the empty
            // string.
            Transaction.rollback();
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error on add packing note! error : " + ex.getMessage());
            codeError = "ABS999";
            codeAdditional = ex.getMessage();
            returnCode = CODE_ERROR;
        }
        setWebServiceLogAndMessageResponse(header, codeError, codeAdditional, returnCode, response);
        return response;
    }

    /**
     * Retrieves, creates, updates or removes product groups (PRODUCTGROUP).
     *
     * @param session the session of the web user
     * @param pgList  ProductGroup objects mapped from the request (code and given fields only)
     * @param header  header of the web service message
     * @return the processed product groups as XML
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public String processProductGroup(Session session, ArrayList pgList, ABSServiceHeader header) throws ServerArchipelException {
        // result gathers the groups to return. A delete adds nothing, so a pure delete request
        // answers with an empty list.
        String response = "";
        String returnCode = CODE_OK;
        String codeError = "";
        String codeAdditional = "";
        ArrayList result = new ArrayList();
        try {
            // A reIssue answer is returned as is, without commit and without the log call at the
            // end.
            String reissue = reIssue(header);
            if (reissue != null) {
                return reissue;
            }
            // A retrieve without codes lists every product group. A retrieve with codes returns
            // only those, loaded one by one in the loop.
            if (isRetrieveModeOnly(header) && (pgList == null || pgList.isEmpty())) {
                result.addAll(pdProductGroup.getCollection(new SelectionCriteria()));
            }
            if (pgList != null) {
                // The list is handled all or nothing. The first invalid item throws, and the
                // rollback in the catch undoes every create, update and remove done for earlier
                // items.
                for (Iterator it = pgList.iterator(); it.hasNext();) {
                    ProductGroup pgWS = (ProductGroup) it.next();
                    if (!isNotEmpty(pgWS.getCode())) {
                        throw new ABSWebServiceException("ABS007", "Code");
                    }
                    // The looked-up ID is -1 for an unknown code. That value drives both the mode
                    // choice and the existence checks below.
                    long id = getIDForCode("PRODUCTGROUP", "PRODUCTGROUP_ID", pgWS.getCode());
                    if (isRetrieveModeOnly(header)) {
                        result.add(loadProductGroup(id, pgWS.getCode()));
                    } else if (isDeleteModeOnly(header)) {
                        // Loading first makes an unknown code fail with ABS002 before remove would
                        // be called with -1.
                        loadProductGroup(id, pgWS.getCode());
                        pdProductGroup.remove(id);
                    } else if (isAddMode(header, id)) {
                        if (id > 0) {
                            throw new ABSWebServiceException("ABS001", "Product group " + pgWS.getCode());
                        }
                        ProductGroup pg = new ProductGroup();
                        pg.setCode(pgWS.getCode());
                        // A new group is active unless the request explicitly defines active as
                        // false.
                        pg.setActive(pgWS.isDefActive() ? pgWS.isActive() : true);
                        copyProductGroupFields(pgWS, pg);
                        pg.setID(pdProductGroup.create(pg));
                        result.add(pg);
                    } else if (isUpdateMode(header, id)) {
                        // The update starts from the stored group, so fields missing from the
                        // request keep their values. active changes only when the request defines
                        // it.
                        ProductGroup pg = loadProductGroup(id, pgWS.getCode());
                        if (pgWS.isDefActive()) {
                            pg.setActive(pgWS.isActive());
                        }
                        copyProductGroupFields(pgWS, pg);
                        pdProductGroup.store(pg);
                        result.add(pg);
                    } else {
                        // A transaction type that matches none of the modes fails the whole
                        // request with ABS006.
                        throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " not allowed!");
                    }
                }
            }
            response = ProcessProductGroup.convertProductGroupToXML(session, result);
            Transaction.commit();
        } catch (ABSWebServiceException webEx) {
            Transaction.rollback();
            codeError = webEx.getMessage();
            codeAdditional = webEx.getAditionalErrorMessage();
            returnCode = CODE_ERROR;
        } catch (Exception ex) {
            Transaction.rollback();
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error on process product group! error : " + ex.getMessage());
            codeError = "ABS999";
            codeAdditional = ex.getMessage();
            returnCode = CODE_ERROR;
        }
        // After an error, or when the conversion gave nothing, an empty product group list is
        // sent. The caller still gets an XML document, unless that conversion fails too.
        if (response == null || response.equals("")) {
            response = convertEmptyProductGroupList(session);
        }
        setWebServiceLogAndMessageResponse(header, codeError, codeAdditional, returnCode, response);
        return response;
    }

    /**
     * Retrieves, creates, updates or removes turnover groups (TURNOVERGROUP).
     *
     * @param session the session of the web user
     * @param tgList  TurnoverGroup objects mapped from the request
     * @param header  header of the web service message
     * @return the processed turnover groups as XML
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public String processTurnoverGroup(Session session, ArrayList tgList, ABSServiceHeader header) throws ServerArchipelException {
        String response = "";
        String returnCode = CODE_OK;
        String codeError = "";
        String codeAdditional = "";
        ArrayList result = new ArrayList();
        try {
            String reissue = reIssue(header);
            if (reissue != null) {
                return reissue;
            }
            if (isRetrieveModeOnly(header) && (tgList == null || tgList.isEmpty())) {
                // Follows the same flow as processProductGroup. A retrieve without codes lists all
                // turnover groups through getCollection with the flags false and true.
                result.addAll(pdTurnoverGroup.getCollection(new SelectionCriteria(), false, true));
            }
            if (tgList != null) {
                for (Iterator it = tgList.iterator(); it.hasNext();) {
                    TurnoverGroup tgWS = (TurnoverGroup) it.next();
                    if (!isNotEmpty(tgWS.getCode())) {
                        throw new ABSWebServiceException("ABS007", "Code");
                    }
                    long id = getIDForCode("TURNOVERGROUP", "TURNOVERGROUP_ID", tgWS.getCode());
                    if (isRetrieveModeOnly(header)) {
                        result.add(loadTurnoverGroup(id, tgWS.getCode()));
                    } else if (isDeleteModeOnly(header)) {
                        // Loading first turns an unknown code into ABS002 before remove is
                        // reached.
                        loadTurnoverGroup(id, tgWS.getCode());
                        pdTurnoverGroup.remove(id);
                    } else if (isAddMode(header, id)) {
                        // An existing code in add mode is refused as ABS001, as for product
                        // groups.
                        if (id > 0) {
                            throw new ABSWebServiceException("ABS001", "Turnover group " + tgWS.getCode());
                        }
                        TurnoverGroup tg = new TurnoverGroup();
                        tg.setCode(tgWS.getCode());
                        tg.setActive(tgWS.isDefActive() ? tgWS.isActive() : true);
                        copyTurnoverGroupFields(tgWS, tg);
                        tg.setID(pdTurnoverGroup.create(tg));
                        result.add(tg);
                    } else if (isUpdateMode(header, id)) {
                        // Fields the request leaves out keep their stored values, and active
                        // changes only when the request defines it.
                        TurnoverGroup tg = loadTurnoverGroup(id, tgWS.getCode());
                        if (tgWS.isDefActive()) {
                            tg.setActive(tgWS.isActive());
                        }
                        copyTurnoverGroupFields(tgWS, tg);
                        pdTurnoverGroup.store(tg);
                        result.add(tg);
                    } else {
                        throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " not allowed!");
                    }
                }
            }
            response = ProcessTurnoverGroup.convertTurnOverGroupToXML(session, result);
            Transaction.commit();
        } catch (ABSWebServiceException webEx) {
            Transaction.rollback();
            codeError = webEx.getMessage();
            codeAdditional = webEx.getAditionalErrorMessage();
            returnCode = CODE_ERROR;
        } catch (Exception ex) {
            Transaction.rollback();
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error on process turnover group! error : " + ex.getMessage());
            codeError = "ABS999";
            codeAdditional = ex.getMessage();
            returnCode = CODE_ERROR;
        }
        // The empty turnover group list is the fallback answer after an error or an empty
        // conversion.
        if (response == null || response.equals("")) {
            response = convertEmptyTurnoverGroupList(session);
        }
        setWebServiceLogAndMessageResponse(header, codeError, codeAdditional, returnCode, response);
        return response;
    }

    /**
     * Confirms the purchase orders of the request (PURCHASEORDERCONFIRMATION): each order gets the
     * confirmation date and remark and is confirmed through the garment service.
     *
     * @param session      the session of the web user
     * @param poList       PurchaseOrderHeader objects holding business unit code and order number
     * @param header       header of the web service message
     * @param dateApproval confirmation date (never before today)
     * @param remark       remark stored on the orders, when given
     * @return an empty confirmation response as XML
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public String processPurchaseOrderConfirmation(Session session, ArrayList poList, ABSServiceHeader header,
            Date dateApproval, String remark) throws ServerArchipelException {
        // Success and failure both answer with the empty confirmation XML. Only the return and
        // error codes passed to the log call differ.
        String response = "";
        String returnCode = CODE_OK;
        String codeError = "";
        String codeAdditional = "";
        try {
            initializeWebServiceForUsage(hasWS_PURCHASEORDER, "WS_PURCHASEORDER");
            // A confirmation changes orders, so only retrieving and removing are refused.
            if (isRetrieveModeOnly(header) || isDeleteModeOnly(header)) {
                throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " not allowed!");
            }
            String reissue = reIssue(header);
            if (reissue != null) {
                return reissue;
            }
            // Validation replaces poResult with the loaded orders, so it must run before the loop
            // below. An empty or missing list comes back as the code ABS007, not as an exception.
            codeError = getErrorCodePurchaseOrder(poList, session, dateApproval, true);
            if (!isValidRequest(codeError, "")) {
                // The exception is built from the code alone, and the catch block turns its
                // message back into codeError.
                throw new ABSWebServiceException(codeError);
            }
            GarmentService garmentService = Main.getBean(GarmentService.class);
            // Each order is confirmed inside this transaction. If one fails, the rollback also
            // undoes the orders confirmed before it.
            for (Iterator it = poResult.iterator(); it.hasNext();) {
                PurchaseOrderHeader po = (PurchaseOrderHeader) it.next();
                po.setConfirmDate(dateApproval);
                // Without a remark in the request, each order keeps its stored remark.
                if (isNotEmpty(remark)) {
                    po.setRemark(remark);
                }
                garmentService.confirmPurchaseOrder(po);
            }
            response = ProcessPurchaseOrderConfirmation.convertNULLToXML();
            Transaction.commit();
        } catch (ABSWebServiceException webEx) {
            Transaction.rollback();
            codeError = webEx.getMessage();
            codeAdditional = webEx.getAditionalErrorMessage();
            returnCode = CODE_ERROR;
        } catch (Exception ex) {
            Transaction.rollback();
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error on purchase order confirmation! error : " + ex.getMessage());
            codeError = "ABS999";
            codeAdditional = ex.getMessage();
            returnCode = CODE_ERROR;
        }
        // After an error the empty confirmation XML is built again. If that conversion also fails,
        // the failure is only logged and the empty string is returned.
        if (response == null || response.equals("")) {
            try {
                response = ProcessPurchaseOrderConfirmation.convertNULLToXML();
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        setWebServiceLogAndMessageResponse(header, codeError, codeAdditional, returnCode, response);
        return response;
    }

    /**
     * Validates the requested purchase orders and loads them into poResult.
     * An order must exist for its business unit and number. For a confirmation it must also be
     * sent to the supplier (status 20) or already confirmed (status 25), and the confirmation date
     * must not lie before the order date.
     *
     * @param poList       PurchaseOrderHeader objects holding business unit code and order number
     * @param session      the session of the web user
     * @param dateApproval the confirmation date of the request, may be null (checked only for a confirmation)
     * @param confirmation true when the orders are to be confirmed
     * @return "" when all orders are valid, otherwise the error code
     * @throws ABSWebServiceException for a missing or unknown order, with the order as addition
     * @throws ServerArchipelException
     */
    protected String getErrorCodePurchaseOrder(ArrayList poList, Session session, Date dateApproval,
            boolean confirmation) throws ABSWebServiceException, ServerArchipelException {
        // poResult is replaced at the start of every call, so orders from an earlier request never
        // carry over. When validation stops on an error, it holds only the orders checked so far.
        poResult = new ArrayList();
        if (poList == null || poList.isEmpty()) {
            return "ABS007";
        }
        // The two allowed statuses are resolved to IDs once per call with the session locale. Each
        // order is then compared by ID.
        long statusSent = AppServer.getInstance().getStatusID("PO", "20", session.getLocale());
        long statusConfirmed = AppServer.getInstance().getStatusID("PO", "25", session.getLocale());
        for (Iterator it = poList.iterator(); it.hasNext();) {
            PurchaseOrderHeader poWS = (PurchaseOrderHeader) it.next();
            // Each order needs a business unit code and a positive order number. A number of 0 or
            // below is rejected as missing with ABS007.
            if (poWS.getBusinessUnit() == null || !isNotEmpty(poWS.getBusinessUnit().getCode())) {
                throw new ABSWebServiceException("ABS007", "BusinessUnitCode");
            }
            if (poWS.getPurchaseOrderNumber() <= 0) {
                throw new ABSWebServiceException("ABS007", "PurchaseOrderNumber");
            }
            // The order is searched by number within the resolved business unit, so the same
            // number in another unit does not match.
            BusinessUnit bu = validateBusinessUnit(poWS.getBusinessUnit().getCode());
            long poID = pdPurchaseOrderHeader.findUniqueByNumberAndBusinessUnit(poWS.getPurchaseOrderNumber(), bu.getID());
            if (poID <= 0) {
                throw new ABSWebServiceException("ABS002", "PurchaseOrderNumber " + poWS.getPurchaseOrderNumber());
            }
            PurchaseOrderHeader po = new PurchaseOrderHeader(poID);
            pdPurchaseOrderHeader.load(po);
            // Status and date are checked only for a confirmation. With confirmation false, any
            // existing order passes.
            if (confirmation) {
                Status status = po.getStatus();
                // An order with status 20 or 25 passes. Any other status, or none, gives ABS004.
                if (status == null || (status.getID() != statusSent && status.getID() != statusConfirmed)) {
                    throw new ABSWebServiceException("ABS004", "PurchaseOrderNumber " + poWS.getPurchaseOrderNumber());
                }
                // Checked only when both dates are known. An order dated the 10th with
                // confirmation date the 9th fails with ABS005, while the same day passes.
                if (dateApproval != null && po.getOrderDate() != null
                        && ABSUtil.compareSQLDates(dateApproval, po.getOrderDate()) < 0) {
                    throw new ABSWebServiceException("ABS005", "ConfirmationDate");
                }
            }
            poResult.add(po);
        }
        return "";
    }

    /**
     * Copies the fields given in the request onto the product group; related groups are
     * resolved by their code.
     */
    private void copyProductGroupFields(ProductGroup from, ProductGroup to) throws ABSWebServiceException, ServerArchipelException {
        // Only references present in the request are changed, and a null one leaves the target
        // untouched. A given but unknown code fails the whole request with ABS002.
        if (from.getActivity() != null) {
            long id = getIDForCode("ACTIVITY", "ACTIVITY_ID", from.getActivity().getCode());
            if (id <= 0) {
                throw new ABSWebServiceException("ABS002", "ActivityCode " + from.getActivity().getCode());
            }
            // The activity is set by its ID only, without loading it.
            to.setActivity(new Activity(id));
        }
        if (from.getTaxGroup() != null) {
            // The tax group is loaded in full. The turnover groups below are set as references
            // holding only ID and code.
            to.setTaxGroup(resolveTaxGroup(from.getTaxGroup().getCode()));
        }
        if (from.getRentTurnoverGroup() != null) {
            to.setRentTurnoverGroup(resolveTurnoverGroup(from.getRentTurnoverGroup().getCode()));
        }
        if (from.getWashTurnoverGroup() != null) {
            to.setWashTurnoverGroup(resolveTurnoverGroup(from.getWashTurnoverGroup().getCode()));
        }
        if (from.getReplacementTurnoverGroup() != null) {
            to.setReplacementTurnoverGroup(resolveTurnoverGroup(from.getReplacementTurnoverGroup().getCode()));
        }
        if (from.getSalesTurnoverGroup() != null) {
            to.setSalesTurnoverGroup(resolveTurnoverGroup(from.getSalesTurnoverGroup().getCode()));
        }
        if (from.getLossTurnoverGroup() != null) {
            to.setLossTurnoverGroup(resolveTurnoverGroup(from.getLossTurnoverGroup().getCode()));
        }
        if (from.getAdvanceTurnoverGroup() != null) {
            to.setAdvanceTurnoverGroup(resolveTurnoverGroup(from.getAdvanceTurnoverGroup().getCode()));
        }
        if (from.getCorrectionsTurnoverGroup() != null) {
            to.setCorrectionsTurnoverGroup(resolveTurnoverGroup(from.getCorrectionsTurnoverGroup().getCode()));
        }
        if (from.getWashCOGTurnoverGroup() != null) {
            to.setWashCOGTurnoverGroup(resolveTurnoverGroup(from.getWashCOGTurnoverGroup().getCode()));
        }
        // These flags are copied only when the request defines them, because a plain boolean
        // cannot show that it was left out.
        if (from.isDefExcludeCorrShortages()) {
            to.setCorrectionShortages(from.isCorrectionShortages());
        }
        if (from.isDefExcludeCorrOverDeliveries()) {
            to.setCorrectionOverDeliveries(from.isCorrectionOverDeliveries());
        }
        if (from.isDefLegacyCode()) {
            to.setLegacyProductGroupCode(from.getLegacyProductGroupCode());
        }
        // An empty descriptions list counts as not given, so descriptions cannot be cleared
        // through this call.
        if (from.getAllDescriptions() != null && !from.getAllDescriptions().isEmpty()) {
            to.setAllDescriptions(from.getAllDescriptions());
        }
    }

    /**
     * Copies the fields given in the request onto the turnover group.
     */
    private void copyTurnoverGroupFields(TurnoverGroup from, TurnoverGroup to) throws ABSWebServiceException, ServerArchipelException {
        // Only null keeps the stored legacy code. An empty string still overwrites it.
        if (from.getLegacyCode() != null) {
            to.setLegacyCode(from.getLegacyCode());
        }
        if (from.getTaxGroup() != null) {
            to.setTaxGroup(resolveTaxGroup(from.getTaxGroup().getCode()));
        }
        if (from.getSalesJournalGroup() != null) {
            // The sales journal group is resolved here and loaded before it is set, like the tax
            // group.
            long id = getIDForCode("SALESJOURNALGROUP", "SALESJOURNALGROUP_ID", from.getSalesJournalGroup().getCode());
            if (id <= 0) {
                throw new ABSWebServiceException("ABS002", "SalesJournalGroupCode " + from.getSalesJournalGroup().getCode());
            }
            SalesJournalGroup sjg = new SalesJournalGroup(id);
            pdSalesJournalGroup.load(sjg);
            to.setSalesJournalGroup(sjg);
        }
        if (from.getAllDescriptions() != null && !from.getAllDescriptions().isEmpty()) {
            to.setAllDescriptions(from.getAllDescriptions());
        }
    }

    /**
     * Shared by retrieve, delete and update. An ID of zero or below, including -1 from
     * getIDForCode, is reported as ABS002 with the requested code.
     */
    private ProductGroup loadProductGroup(long id, String code) throws ABSWebServiceException, ServerArchipelException {
        if (id <= 0) {
            throw new ABSWebServiceException("ABS002", "Product group " + code);
        }
        ProductGroup pg = new ProductGroup(id);
        pdProductGroup.load(pg);
        return pg;
    }

    private TurnoverGroup loadTurnoverGroup(long id, String code) throws ABSWebServiceException, ServerArchipelException {
        if (id <= 0) {
            throw new ABSWebServiceException("ABS002", "Turnover group " + code);
        }
        TurnoverGroup tg = new TurnoverGroup(id);
        pdTurnoverGroup.load(tg);
        return tg;
    }

    /**
     * Builds a reference holding only ID and code, without loading the row.
     */
    private TurnoverGroup resolveTurnoverGroup(String code) throws ABSWebServiceException, ServerArchipelException {
        long id = getIDForCode("TURNOVERGROUP", "TURNOVERGROUP_ID", code);
        if (id <= 0) {
            throw new ABSWebServiceException("ABS002", "TurnoverGroupCode " + code);
        }
        TurnoverGroup tg = new TurnoverGroup(id);
        tg.setCode(code);
        return tg;
    }

    private TaxGroup resolveTaxGroup(String code) throws ABSWebServiceException, ServerArchipelException {
        long id = getIDForCode("TAXGROUP", "TAXGROUP_ID", code);
        if (id <= 0) {
            throw new ABSWebServiceException("ABS002", "TaxGroupCode " + code);
        }
        TaxGroup taxGroup = new TaxGroup(id);
        pdTaxGroup.load(taxGroup);
        return taxGroup;
    }

    /**
     * @return the ID of the row of table with the given CODE, or -1 when there is none
     */
    private long getIDForCode(String table, String idField, String code) throws ServerArchipelException {
        // A null or empty code gives -1 without a query. An ExhaustedResultSetException is also
        // turned into -1, so callers only test for zero or below.
        if (code == null || code.equals("")) {
            return -1;
        }
        try {
            // The code is always matched against the column CODE of the given table.
            return HelperService.getIDByCode(table, "CODE", idField, code);
        } catch (ExhaustedResultSetException erse) {
            return -1;
        }
    }

    /**
     * A failing conversion is only logged and yields "", so the log call after it still runs with
     * an empty response.
     */
    private String convertEmptyProductGroupList(Session session) {
        try {
            return ProcessProductGroup.convertProductGroupToXML(session, new ArrayList());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return "";
        }
    }

    /**
     * Same fallback as for product groups: on failure the error is logged and "" is returned.
     */
    private String convertEmptyTurnoverGroupList(Session session) {
        try {
            return ProcessTurnoverGroup.convertTurnOverGroupToXML(session, new ArrayList());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return "";
        }
    }
}
