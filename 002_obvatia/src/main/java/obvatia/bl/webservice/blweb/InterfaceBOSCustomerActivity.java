/*
 * Validates and saves a batch of customer-activity records sent through a web service, then
 * returns them converted to XML. setArrayObjectToProcess must supply the list before processMethod
 * runs, or the reply is built from null. For each record, processMethod resolves the customer, the
 * activity and the business units, then loads the stored record into a copy. The header's
 * transaction type and the record IDs choose one of three paths: retrieve, add with cut-off date
 * defaults, or update of selected fields. fillCutOffDateDefault derives the default cut-off date
 * for adds, and isWarningMessage reports whether an update request had values that were not
 * applied.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.product.Activity;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.process.ProcessCustomerActivity;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSCustomerActivity extends InterfaceBOSGenericWebSrv {

    /**
     * Raw list whose elements are cast to CustomerActivities while processing. processMethod
     * mutates those elements in place: it resets their IDs and replaces their customer, activity
     * and business-unit references.
     */
    private ArrayList custActivList;
    /**
     * Set during updates when a requested include-charges, separate-invoice or frequency value
     * differs from what was stored. Nothing in this class clears it, so once true it stays true
     * for the rest of this object's life.
     */
    private boolean giveWarningMessage = false;

    public void setArrayObjectToProcess(ArrayList objList) {
        this.custActivList = objList;
    }

    @Override
    public String processMethod(ABSServiceHeader header) throws ABSWebServiceException,
                                                                ServerArchipelException,
                                                                Exception {
        // Must run before any lookup below.
        initializeWebServiceForUsage(hasWS_CUSTOMER,
                                     "WS_CUSTOMER");
        Customer cust = null;
        Activity activ = null;
        BusinessUnitActivities bua = null;
        CustomerActivities caUpdate = null;
        InvoiceFrequency invFreq = null;
        // When the list is null or empty, nothing is validated, and null is passed to the XML
        // converter.
        if (custActivList != null &&
            custActivList.size() > 0) {
            boolean hasInvoicePerActivity = false;
            // A failure while checking for the per-activity invoicing module is not fatal: it
            // counts as "module absent", and the rest of the batch follows the non-split rules.
            try {
                hasInvoicePerActivity =
                        AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                                                          "INVOICEPERACTIVITY");
            } catch (Exception e) {
                hasInvoicePerActivity = false;
            }
            // Collects the records for the reply: the stored copy for retrieves and updates, and
            // the request object for adds.
            ArrayList custActivReturned = new ArrayList();
            Iterator caIterator = custActivList.iterator();
            while (caIterator.hasNext()) {
                CustomerActivities ca =
                    (CustomerActivities)caIterator.next();
                // Resets the incoming ID so it cannot carry a client value. The mode checks below
                // receive this ID, or the loaded copy's ID for retrieve.
                ca.setID(-1);
                // Validation replaces the request's bare customer and activity, which carry only a
                // number or a code, with fully loaded objects. Later steps read the customer's ID,
                // default business unit, invoice frequency and split flag from them.
                cust =
                        validateCustomer(ca.getCustomer().getNumber(),
                                         new Date(System.currentTimeMillis()),
                                         false);
                activ =
                        validateActivityCode(ca.getActivity().getCode());
                ca.setCustomer(cust);
                ca.setActivity(activ);
                // When no processing business unit is given, the customer's default unit is used.
                if (ca.getProcessBusinessUnit() == null) {
                    ca.setProcessBusinessUnit(cust.getDefaultBU());
                }
                try {
                    // A unit given only by code (ID zero or negative) has its ID looked up from
                    // the BUSINESSUNIT table first, so the load below has a key.
                    if (ca.getProcessBusinessUnit().getID() <= 0) {
                        long procBUID =
                            HelperService.getIDByCode("BUSINESSUNIT",
                                                      "CODE",
                                                      "BUSINESSUNIT_ID",
                                                      ca.getProcessBusinessUnit().getCode());
                        ca.getProcessBusinessUnit().setID(procBUID);
                    }
                    pdBusinessUnit.load(ca.getProcessBusinessUnit());
                } catch (Exception ex) {
                    // An unknown unit is reported as BUN001. Any other failure is logged and
                    // turned into the generic ABS999.
                    if (ex instanceof NoDataFoundException ||
                        ex instanceof ExhaustedResultSetException) {
                        throw new ABSWebServiceException("BUN001",
                                                         null,
                                                         "");
                    }
                    ExceptionHandlerServer.handleWithLogOnly(ex,
                                                             "");
                    throw new ABSWebServiceException("ABS999");
                }
                try {
                    // The stored record is loaded into a copy, so ca keeps the values sent in the
                    // request while caUpdate holds what the database has. Later steps compare the
                    // two and decide which values reach the store.
                    caUpdate = ca.makeCopy();
                    pdCustomerActivities.load(caUpdate);
                    if (header.getTransactionType().equals("New"))
                        throw new ABSWebServiceException("PLC005",
                                                         "",
                                                         "");
                } catch (Exception ex) {
                    // A missing stored record is an error only for Update and Retrieve. For an add
                    // it is the expected case, and processing continues.
                    if (ex instanceof NoDataFoundException ||
                        ex instanceof ExhaustedResultSetException) {
                        if (header.getTransactionType().equals("Update") ||
                            header.getTransactionType().equals("Retrieve")) {
                            String addCode = "";
                            // For Update, the extra text explains that a missing record usually
                            // means a key field was changed.
                            if (header.getTransactionType().equals("Update"))
                                addCode =
                                        "- Primary key fields can not be changed: Customer number, Activity, processBusinessUnit";
                            throw new ABSWebServiceException("ABS002",
                                                             "",
                                                             addCode);
                        }
                    } else if (!(ex instanceof ABSWebServiceException)) {
                        ExceptionHandlerServer.handleWithLogOnly(ex,
                                                                 "Error !error : " +
                                                                 ex.getMessage());
                        throw new ABSWebServiceException("ABS999");
                    }


                }
                // Retrieve returns the stored copy as is, after loading its invoice business unit,
                // and skips all validation below.
                if (isRetrieveMode(header,
                                   caUpdate.getID())) {
                    if (caUpdate.getInvoiceBusinessUnit() != null)
                        pdBusinessUnit.load(caUpdate.getInvoiceBusinessUnit());
                    custActivReturned.add(caUpdate);
                    continue;
                }
                try {
                    // Processing is only allowed when the activity is linked to the processing
                    // business unit. A null link becomes PLC004, and any other failure is logged
                    // as ABS999.
                    bua =
                            (BusinessUnitActivities)pdBusinessUnitActivities.loadBUA(activ.getID(),
                                                                                     ca.getProcessBusinessUnit().getID());
                    if (bua == null)
                        throw new ABSWebServiceException("PLC004",
                                                         "",
                                                         "");
                } catch (Exception ex) {
                    if (ex instanceof ABSWebServiceException)
                        throw ex;
                    ExceptionHandlerServer.handleWithLogOnly(ex,
                                                             "Error !error : " +
                                                             ex.getMessage());
                    throw new ABSWebServiceException("ABS999",
                                                     "",
                                                     "");
                }
                // An add is refused with ABS001 if the customer already has this activity for the
                // processing unit within the same plant.
                if (isAddMode(header,
                              ca.getID()))
                    if (pdCustomerActivities.isDefinedCustomerActivityPerPlant(cust.getID(),
                                                                               activ.getID(),
                                                                               ca.getProcessBusinessUnit().getID(),
                                                                               ca.getProcessBusinessUnit().getPlant().getID()))
                        throw new ABSWebServiceException("ABS001",
                                                         "",
                                                         "");
                // If the request has no invoice unit, the one configured on the activity link is
                // used. Otherwise the requested unit is also copied onto the stored copy, so an
                // update stores it.
                if (ca.getInvoiceBusinessUnit() == null) {
                    ca.setInvoiceBusinessUnit(bua.getInvoicedbyBussinesUnit());
                } else {
                    caUpdate.setInvoiceBusinessUnit(ca.getInvoiceBusinessUnit());
                }
                long invBUID =
                    -1;
                try {
                    // The invoice unit's ID is always looked up again from its code, overwriting
                    // any ID it already had, before the unit is loaded.
                    invBUID =
                            HelperService.getIDByCode("BUSINESSUNIT",
                                                      "CODE",
                                                      "BUSINESSUNIT_ID",
                                                      ca.getInvoiceBusinessUnit().getCode());
                    ca.getInvoiceBusinessUnit().setID(invBUID);
                    pdBusinessUnit.load(ca.getInvoiceBusinessUnit());
                    // Adds and updates both fail with PLC006 when isInvoicedIntoOneInvBU reports a
                    // match for this customer, activity and invoice unit. The last argument is -1
                    // in both calls.
                    if (isAddMode(header,
                                  ca.getID()) && pdCustomerActivities.isInvoicedIntoOneInvBU(cust.getID(),
                                                                                             activ.getID(),
                                                                                             ca.getInvoiceBusinessUnit().getID(),
                                                                                             -1))
                        throw new ABSWebServiceException("PLC006",
                                                         "",
                                                         "");
                    if (isUpdateMode(header,
                                     ca.getID()) && pdCustomerActivities.isInvoicedIntoOneInvBU(cust.getID(),
                                                                                                activ.getID(),
                                                                                                ca.getInvoiceBusinessUnit().getID(),
                                                                                                -1)) {

                        throw new ABSWebServiceException("PLC006",
                                                         "",
                                                         "");
                    }
                } catch (Exception ex) {
                    // Business errors thrown above pass through unchanged. An unknown invoice unit
                    // becomes BUN001, and anything else is logged as ABS999.
                    if (ex instanceof ABSWebServiceException)
                        throw ex;
                    if (ex instanceof NoDataFoundException ||
                        ex instanceof ExhaustedResultSetException) {
                        throw new ABSWebServiceException("BUN001",
                                                         null,
                                                         "");
                    }
                    ExceptionHandlerServer.handleWithLogOnly(ex,
                                                             "");
                    throw new ABSWebServiceException("ABS999");
                }
                // An add without a frequency inherits the customer's invoice frequency.
                if (isAddMode(header,
                              ca.getID()) && ca.getInvoiceFrequency() == null) {
                    ca.setInvoiceFrequency(cust.getInvoiceFrequency());
                }
                // The && binds tighter than ||, so this block runs for every add, and for updates
                // only when the module is on and the customer splits invoices per activity. For
                // example, an update for a non-split customer skips it.
                if (hasInvoicePerActivity &&
                    cust.isSplitInvoicesPerActivity() ||
                   isAddMode(header,
                             ca.getID())) {
                    try {
                        // A null frequency stays null. Otherwise its number is validated into a
                        // full InvoiceFrequency object.
                        invFreq = ca.getInvoiceFrequency() == null ? null :
                                validateFrequencyNumber(ca.getInvoiceFrequency().getInvoiceFrequencyNumber());
                        ca.setInvoiceFrequency(invFreq);
                        if (hasInvoicePerActivity &&
                            cust.isSplitInvoicesPerActivity()) {
                            // Split customers must give a real frequency. A missing one, or number
                            // 0 or 200, is refused with PLC008. The number is then validated again
                            // against the invoice unit's plant.
                            if (ca.getInvoiceFrequency() == null ||
                                ca.getInvoiceFrequency().getInvoiceFrequencyNumber() ==
                                0 || ca.getInvoiceFrequency().getInvoiceFrequencyNumber() ==
                                200)
                                throw new ABSWebServiceException("PLC008",
                                                                 "",
                                                                 "");
                            invFreq =
                                    validateFrequencyNumberPerPlant(ca.getInvoiceFrequency().getInvoiceFrequencyNumber(),
                                                                    ca.getInvoiceBusinessUnit().getPlant().
                                                                    getID());
                            ca.setInvoiceFrequency(invFreq);
                        }
                        // An add, or an update that changes the frequency ID, is refused with
                        // PLC010 when checkNotFinalizedInvoices returns false for this customer,
                        // invoice unit and frequency.
                        if ((isAddMode(header,
                                       ca.getID())
                             ||
                             isUpdateMode(header,
                                          ca.getID()) &&
                             caUpdate.getInvoiceFrequency().getID() !=
                             invFreq.getID()) &&
                            !checkNotFinalizedInvoices(ca.getCustomer().getID(),
                                                       ca.getInvoiceBusinessUnit().getID(),
                                                       invFreq.getID()))
                            throw new ABSWebServiceException("PLC010",
                                                             "",
                                                             "");
                        // Changing the separate-invoice flag on an update goes through the same
                        // invoice check, and is refused with PLC012 when it fails.
                        if (isUpdateMode(header,
                                         ca.getID()) &&
                            caUpdate.isSeparateInvoice() !=
                            ca.isSeparateInvoice() &&
                            !checkNotFinalizedInvoices(ca.getCustomer().getID(),
                                                       ca.getInvoiceBusinessUnit().getID(),
                                                       invFreq.getID()))
                            throw new ABSWebServiceException("PLC012",
                                                             "",
                                                             "");
                    } catch (Exception ex) {
                        // A frequency that cannot be found becomes PLC007. Business errors pass
                        // through unchanged, and anything else is logged as ABS999.
                        if (ex instanceof NoDataFoundException ||
                            ex instanceof ExhaustedResultSetException)
                            throw new ABSWebServiceException("PLC007",
                                                             null,
                                                             "");
                        else if (ex instanceof ABSWebServiceException)
                            throw ex;
                        ExceptionHandlerServer.handleWithLogOnly(ex,
                                                                 "");
                        throw new ABSWebServiceException("ABS999");
                    }
                }
                if (isAddMode(header,
                              ca.getID())) {
                    try {
                        // invFreq is the value set in the frequency block above, which always
                        // runs for an add.

                        Date dateActivitiesCombined =
                            null;
                        // Asks the customer service for the date up to which activities are
                        // already combined for this customer, invoice unit and frequency. The
                        // result is a long, which is then converted to a Date.
                        long lDateActivitiesCombined =
                            customerService.getCutOffDate(ca.getCustomer().getID(),
                                                          ca.getInvoiceBusinessUnit().getID(),
                                                          false,
                                                          invFreq,
                                                          hasInvoicePerActivity,
                                                          false);
                        dateActivitiesCombined =
                                ABSUtil.fromLongToDate(lDateActivitiesCombined);
                        // With per-activity invoicing, an add is refused with PLC011 if the
                        // activity cannot be combined with the customer's others for that
                        // frequency and date.
                        if (ca.getInvoiceBusinessUnit() != null &&
                            invFreq != null)
                            if (hasInvoicePerActivity &&
                                !pdCustomerActivities.isActivitiyPerCustomerCombinable(ca.getCustomer().getID(),
                                                                                       ca.getProcessBusinessUnit().getID(),
                                                                                       ca.getActivity().getID(),
                                                                                       ca.getInvoiceBusinessUnit().getID(),
                                                                                       invFreq.getID(),
                                                                                       dateActivitiesCombined))
                                throw new ABSWebServiceException("PLC011",
                                                                 "",
                                                                 "");
                        // A cut-off date sent in the request is always kept. Otherwise the
                        // combined date is used when per-activity invoicing applies and it exists,
                        // and in other cases fillCutOffDateDefault supplies one.
                        if (hasInvoicePerActivity &&
                            dateActivitiesCombined != null) {
                            ca.setCutOffDate(ca.getCutOffDate() == null ? dateActivitiesCombined :
                                             ca.getCutOffDate());

                        } else {
                            ca.setCutOffDate(ca.getCutOffDate() == null ?
                                             fillCutOffDateDefault(invFreq,
                                                                   ca.getInvoiceBusinessUnit().getID(),
                                                                   ca.getCustomer().getID(),
                                                                   ca.getCustomer().getDateActive(),
                                                                   hasInvoicePerActivity) :
                                             ca.getCutOffDate());
                        }
                        // New records always start without a final invoice. Include-charges
                        // defaults to true unless the request set it explicitly.
                        ca.setFinalInvoiceCreated(false);
                        ca.setInvoiceFrequency(invFreq);
                        if (!ca.isDefIncludeNotActiv())
                            ca.setIncludeNotActivityRelCharges(true);
                        // Falls back to the computed default again if the cut-off date is still
                        // null at this point.
                        if (ca.getCutOffDate() == null)
                            ca.setCutOffDate(fillCutOffDateDefault(invFreq,
                                                                   ca.getInvoiceBusinessUnit().getID(),
                                                                   ca.getCustomer().getID(),
                                                                   ca.getCustomer().getDateActive(),
                                                                   hasInvoicePerActivity));
                        // create returns the new ID, which is stored on the request object sent
                        // back to the client.
                        ca.setID(pdCustomerActivities.create(ca));
                    } catch (UniqueConstrainedException ex) {
                        throw new ABSWebServiceException("PLC005",
                                                         "",
                                                         "");
                    } catch (Exception e) {
                        // Unlike the other handlers, this one also logs business errors before
                        // rethrowing them. Only non-business exceptions are replaced by ABS999.
                        ExceptionHandlerServer.handleWithLogOnly(e,
                                                                 "");
                        if (!(e instanceof ABSWebServiceException))
                            throw new ABSWebServiceException("ABS999");
                        throw e;
                    }
                    custActivReturned.add(ca);
                    continue;
                }
                else
                    try {
                        // Update path: only values the request actually set, as shown by its
                        // isDef... flags or non-null fields, are copied onto the stored copy. The
                        // frequency, include-charges and separate-invoice values are copied only
                        // for split customers with the module.
                        if (ca.getInvoiceBusinessUnit() != null)
                            caUpdate.setInvoiceBusinessUnit(ca.getInvoiceBusinessUnit());
                        if (ca.isDefFinalInvCreate())
                            caUpdate.setFinalInvoiceCreated(ca.isFinalInvoiceCreated());
                        if (hasInvoicePerActivity &&
                            cust.isSplitInvoicesPerActivity()) {
                            if (ca.getInvoiceFrequency() != null)
                                caUpdate.setInvoiceFrequency(ca.getInvoiceFrequency());
                            if (ca.isDefIncludeNotActiv())
                                caUpdate.setIncludeNotActivityRelCharges(ca.isIncludeNotActivityRelCharges());
                            if (ca.isDefSeparateInv())
                                caUpdate.setSeparateInvoice(ca.isSeparateInvoice());
                        }
                        pdCustomerActivities.store(caUpdate);
                        // The frequency is reloaded after storing, so the returned record carries
                        // its full data and not just an ID.
                        if (caUpdate.getInvoiceFrequency() != null &&
                            caUpdate.getInvoiceFrequency().getID() > 0)
                            pdInvoiceFrequency.load(caUpdate.getInvoiceFrequency());
                        custActivReturned.add(caUpdate);
                        // Split customers always continue here, because their requested values
                        // were applied. For others, the flag is set when a requested
                        // include-charges value or frequency differs from the stored one, since
                        // those fields were not copied.
                        if
                           ((hasInvoicePerActivity &&
                             cust.isSplitInvoicesPerActivity() ||
                             (!ca.isDefIncludeNotActiv() ||
                              (caUpdate.isIncludeNotActivityRelCharges() ==
                               ca.isIncludeNotActivityRelCharges())) &&
                             (!ca.isDefSeparateInv() ||
                              (caUpdate.isDefSeparateInv() ==
                               ca.isDefSeparateInv())) &&
                             (ca.getInvoiceFrequency() == null ||
                              caUpdate.getInvoiceFrequency() == null ||
                              ca.getInvoiceFrequency().equals(caUpdate.getInvoiceFrequency()))))
                            continue;
                        giveWarningMessage = true;
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex,
                                                                 "");
                        throw new ABSWebServiceException("ABS999");
                    }
            }
            // Retrieved, added and updated records are returned in the order they were processed.
            return ProcessCustomerActivity.convertCustomerActivitiesToXML(custActivReturned);
        } else

            return ProcessCustomerActivity.convertCustomerActivitiesToXML(null);

    }

    /**
     * Meaningful only after processMethod has run. It reports whether any update in any batch
     * processed by this object left requested values unapplied.
     */
    public boolean isWarningMessage() {
        return this.giveWarningMessage;
    }

    /**
     * Computes the cut-off date used for a new record that has none. The starting value is
     * yesterday, which is returned unchanged if anything below throws.
     */
    public Date fillCutOffDateDefault(InvoiceFrequency frequency,
                                      long buID,
                                      long customerID,
                                      Date customerDateActive,
                                      boolean hasInvoicePerActivity) {
        Date defaultCutOffDate =
            ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()),
                                    -1);
        try {
            // The last flag is the opposite of hasInvoicePerActivity, so without per-activity
            // invoicing the service is asked for the other variant of the combined date.
            Date dateActivitiesCombined =
                ABSUtil.fromLongToDate(customerService.getCutOffDate(customerID,
                                                                     buID,
                                                                     false,
                                                                     frequency,
                                                                     hasInvoicePerActivity,
                                                                     !hasInvoicePerActivity));

            // Per-activity invoicing with a known frequency (ID not -1) derives the date from the
            // frequency number and the customer's cluster financial-year start.
            if (hasInvoicePerActivity &&
                frequency != null &&
                frequency.getID() != -1) {
                int clusterFinacialYearStart =
                    pdCluster.getClusterFinancialYearStart(customerID,
                                                           frequency.getID());
                // A start value of 1 means no separate financial year (false). Any other value,
                // for example 4, makes clusterFinancial true and is passed on as the start.
                boolean clusterFinancial =
                    (clusterFinacialYearStart == 1) ? false : true;
                // The derived date is moved back one day. If the result is null, yesterday is
                // kept.
                Date defaultCutOffDateForInvoicePerActivity =
                    ABSUtil.getDatePlusDays(InvoiceFrequency.getDefaultCutOffDateForInvoicePerActivity(dateActivitiesCombined,
                                                                                                       frequency.getInvoiceFrequencyNumber(),
                                                                                                       clusterFinancial,
                                                                                                       clusterFinacialYearStart),
                                            -1);
                defaultCutOffDate =
                        defaultCutOffDateForInvoicePerActivity != null ? defaultCutOffDateForInvoicePerActivity :
                        defaultCutOffDate;
            }
            else if (dateActivitiesCombined != null)
                defaultCutOffDate =
                        dateActivitiesCombined;
            else
                defaultCutOffDate =
                        ABSUtil.getDatePlusDays(customerDateActive,
                                                -1);
        } catch (Exception e) {
            // Errors are only logged, so callers always receive a date and never an exception.
            ExceptionHandlerServer.handleWithLogOnly(e,
                                                     e.getMessage());
        }
        return defaultCutOffDate;
    }

}
