/*
 * Applies customer billing comments received by a web service call, either adding, updating or
 * retrieving them, and builds an XML response with the outcome. The method checks the transaction
 * mode from the header and then walks each customer entry, validating the customer and loading its
 * billing info. For each billing comment it validates the type, dates and description before
 * creating, storing or reading the record. The collected results are converted to XML and
 * committed. Any failure rolls back, and the response and log entry are always written in the
 * finally block.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessCustomerBillingComments;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.customerbillingcommentrequest.BillingCommentType;
import obvatia.webservice.generated.xmlbindings.customerbillingcommentrequest.CustomerBillingCommentType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup a fresh instance, so the two limits read at construction come
 * from the session's business unit at that moment.
 */
@Service
@Scope("prototype")
public class InterfaceBOSCustomerBillingComments extends InterfaceBOSGenericWebSrv {

    /**
     * Data access for billing comments, used for lookups by customer ID and comment type, for
     * create and store, and for retrieval by date.
     */
    IPDCustomerBillingComment pdCustomerBillingComment;
    IPDCustomerBillingInfo pdCustomerBillingInfo;
    /**
     * Maximum characters allowed in a single description line; 0 if the setting could not be read.
     */
    int invnoCharPerLine = 0;
    int invNoOfLinesPerComment = 0;

    @PostConstruct
    private void initialize() {

        //get the maximum number of characters that each line should have on invoice print
        try {
            // Reads the limit for the plant of the session's current business unit. If reading
            // fails the value falls back to 0, and then any description line of one or more
            // characters is rejected.
            invnoCharPerLine = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "INVNOCHARPERLINE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            invnoCharPerLine = 0;
        }

        //get the maximum number of lines per BillingComment
        try {
            // A fallback of 0 here means any description with at least one line fails the
            // line-count check.
            invNoOfLinesPerComment = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "INVNOOFLINESPERCOMMENT");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            invNoOfLinesPerComment = 0;
        }

    }

    /**
     *@param session Session
     *@param commentsList List
     *@throws ServerArchipelException
     *@return String
     */
    @AbsTransactional(doCommit = true)
    public String processCustomerBillingComments(Session session, List commentsList, ABSServiceHeader header) throws ServerArchipelException {
        // Returns the XML response, or an empty string if the call fails and no response log is
        // built. Errors never escape this method, because every exception is turned into an error
        // code passed to the response and log.
        String response = "";
        String returnCode = "OK";
        String errorCode = null;
        String errorMessageDetailed = null;
        String reissue;

        try {
            initializeWebServiceForUsage(hasWS_CUSTOMER, "WS_CUSTOMER");
            Date currentDate = new Date(System.currentTimeMillis());
            ArrayList commentsResponseList = new ArrayList();
            ArrayList resultList = new ArrayList();
            ArrayList commentPerCustomerResponseList = new ArrayList();

            // The create-or-update mode turns on both the add and update flags, so one request can
            // cover both cases.
            boolean addMode = isAddMode(header, 1) || isCreateOrUpdateMode(header);
            boolean updateMode = isUpdateMode(header, -1) || isCreateOrUpdateMode(header);
            boolean retrieveMode = isRetrieveMode(header, 1);

            // Delete is checked before the general mode check, so it gets its own message even
            // though it would fail that check anyway.
            if (isDeleteMode(header, -1)) {
                throw new ABSWebServiceException("ABS006", "Delete/Remove transaction is not allowed: deleting a ProductListPerCustomer can be done " +
                                                 "from the application but requires a lot of checks!");
            }

            if (!addMode && !updateMode && !retrieveMode) {
                throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " " + "not allowed!");
            }

            // A non-null result from reIssue is returned as is, before any customer is processed
            // or any data is written.
            if ((reissue = reIssue(header)) != null) {
                return reissue;
            }

            CustomerBillingCommentType commType = null;
            Customer cust = null;
            BillingCommentType billCommType = null;
            CustomerBillingInfo cubi = null;
            CustomerBillingComment customerBillingComment = null;

            // Each element is one customer's entry; both response lists are reset so results from
            // one customer don't carry over into the next.
            for (Iterator commentsIt = commentsList.iterator(); commentsIt.hasNext(); ) {

                commentsResponseList = new ArrayList();
                commentPerCustomerResponseList = new ArrayList();

                addMode = isAddMode(header, -1);
                updateMode = isUpdateMode(header, -1);

                commType = (CustomerBillingCommentType) commentsIt.next();

                // Any failure to validate the customer surfaces as an exception and rolls back
                // everything processed so far, including earlier customers.
                cust = validateCustomer(commType.getCustomerNumber(), null, false, addMode || updateMode, false);
                pdCustomer.load(cust);
                cubi = cust.getCustomerBillingInfo();

                if (cubi != null) {
                    pdCustomerBillingInfo.load(cubi);
                }

                if (commType.getBillingComment() != null && commType.getBillingComment().size() > 0) {
                    for (Iterator it = commType.getBillingComment().iterator(); it.hasNext(); ) {

                        billCommType = (BillingCommentType) it.next();

                        if (billCommType.getType() == null && updateMode) {
                            throw new ABSWebServiceException("ABS002", "", "Type must be provided for update mode !");
                        }

                        if (billCommType.getType().intValue() < 1 || billCommType.getType().intValue() > 2) {
                            throw new ABSWebServiceException("ABS005", "", "Type of the BillingComment should  be 1 or 2");
                        }

                        // A statement comment (type 2) is accepted only when the customer has
                        // billing info whose send-statement value is 1 or 3.
                        if (billCommType.getType().intValue() == 2 &&
                                (cubi == null ||
                                 (cubi.getSendStatement() != 1 &&
                                  cubi.getSendStatement() != 3))) {
                            throw new ABSWebServiceException("ABS005", "",
                                                             "Type of the BillingComment should not be statement( type 2 ), " +
                                                             "if customerBillingInfo.sendstament is not 1 or 2");
                        }

                        customerBillingComment = new CustomerBillingComment();
                        customerBillingComment.setID(cust.getID());
                        customerBillingComment.setType(billCommType.getType().intValue());

                        if (billCommType.getStartDate() == null && updateMode) {
                            throw new ABSWebServiceException("ABS002", "", "StartDate must be provided for update mode !");
                        }

                        // The start date comes from the request if given. Otherwise it is null in
                        // retrieve mode and today otherwise.
                        Date startDate = (billCommType.getStartDate() != null) ?
                                getDateFromDateTimeStamp(billCommType.getStartDate()) : (retrieveMode ? null : currentDate);
                        // When a comment of the same type already exists, the modes are evaluated
                        // again with argument 1. In add mode this is a duplicate and is rejected.
                        if (!retrieveMode && pdCustomerBillingComment.loadComment(cust.getID(), customerBillingComment.getType()) !=
                            null) {
                            addMode = isAddMode(header, 1);
                            updateMode = isUpdateMode(header, 1);
                            customerBillingComment.setDbFlag(addMode ? 'I' : 'U');

                            if (addMode) {
                                throw new ABSWebServiceException("ABS001", "", "There is an other comment with the same type !");
                            }
                        }
                        customerBillingComment.setStartDate(startDate);

                        // In update mode the new object is replaced by the stored record, so only
                        // the fields set below (dates, description) change.
                        if (updateMode) {
                            customerBillingComment = pdCustomerBillingComment.loadComment(cust.getID(), customerBillingComment.getType());

                            if (customerBillingComment == null) {
                                throw new ABSWebServiceException("ABS002", "", "");
                            }
                        }

                        if (!retrieveMode) {
                            // A missing end date means the comment never ends. A start date later
                            // than the end date is rejected.
                            Date endDate = (billCommType.getEndDate() != null) ? getDateFromDateTimeStamp(billCommType.getEndDate()) :
                                           ABSUtil.getABSMaxDate();
                            if (!retrieveMode && ABSUtil.compareSQLDates(startDate, endDate) > 0) {
                                throw new ABSWebServiceException("ABS004", "", "End date should be greater than start date !");
                            }

                            customerBillingComment.setStartDate(startDate);
                            customerBillingComment.setEndDate(endDate);

                            if ((billCommType.getDescription() == null || billCommType.getDescription().size() == 0) && addMode) {
                                throw new ABSWebServiceException("ABS007", "", "when adding a new record description should be filled !");
                            }

                            // In update mode an empty description leaves the stored text
                            // unchanged, while add mode already required one.
                            if (billCommType.getDescription() != null && billCommType.getDescription().size() > 0) {
                                Iterator commentIt = billCommType.getDescription().iterator();
                                int line = 0;
                                StringBuilder description = new StringBuilder("");
                                while (commentIt.hasNext()) {
                                    String descVerify = (String) commentIt.next();

                                    // Each line is checked against the per-line limit before it is
                                    // joined, so the first line that is too long stops the whole
                                    // request.
                                    if (descVerify.length() > invnoCharPerLine) {
                                        throw new ABSWebServiceException("ABS005", "",
                                                                         "Description should not have more than " + invnoCharPerLine +
                                                                         "characters per line !");
                                    }
                                    // Lines are joined with a newline before every line except the
                                    // first; for example, lines "A" and "B" become "A\nB".
                                    description.append(++line > 1 ? "\n" : "").append(descVerify);

                                }

                                // The line count is checked only after all lines are joined. Each
                                // line counts, including empty ones.
                                if (line > invNoOfLinesPerComment) {
                                    throw new ABSWebServiceException("ABS005", "",
                                                                     "Description should not have more than " + invNoOfLinesPerComment +
                                                                     "lines !");
                                }

                                // The joined text is cut to 300 characters, including the
                                // newlines. For example, three 120-character lines make 362
                                // characters and are truncated to 300.
                                if (description.length() > 300) {
                                    description = new StringBuilder(description.substring(0, 300));
                                }
                                customerBillingComment.setDescription(description.toString());
                            }

                            // If neither mode applies after the evaluation above, nothing is
                            // saved, but the comment is still echoed in the response.
                            if (addMode) {
                                pdCustomerBillingComment.create(customerBillingComment);
                            } else if (updateMode) {
                                pdCustomerBillingComment.store(customerBillingComment);
                            }
                            commentsResponseList.add(customerBillingComment);
                        } else {
                            // In retrieve mode the response holds the stored comment of the
                            // requested type, which may be null if none exists.
                            commentsResponseList.add(pdCustomerBillingComment.loadComment(cust.getID(), customerBillingComment.getType()));
                        }

                    } /** end of itteration for each comment */

                    // Each customer's result is a three-element list: internal ID, customer
                    // number, then that customer's comments.
                    commentPerCustomerResponseList.add(new Long(cust.getID()));
                    commentPerCustomerResponseList.add(new Long(cust.getNumber()));
                    commentPerCustomerResponseList.add(commentsResponseList);
                }

                // The list is non-empty only when the entry had billing comments. A customer
                // without any is added to the result only in retrieve mode.
                if (commentPerCustomerResponseList != null && commentPerCustomerResponseList.size() > 0) {
                    resultList.add(commentPerCustomerResponseList);
                } else if (retrieveMode) {
                    // In retrieve mode with no comment types requested, all comments are loaded
                    // for the customer.
                    commentsResponseList.addAll(pdCustomerBillingComment.loadCommentsOnDate(cust.getID(), -1, null));
                    commentPerCustomerResponseList.add(new Long(cust.getID()));
                    commentPerCustomerResponseList.add(new Long(cust.getNumber()));
                    commentPerCustomerResponseList.add(commentsResponseList);
                    resultList.add(commentPerCustomerResponseList);
                }

            } /** end of itteration for CustomerBillingComments for each customer */


            // The XML is built only after every customer succeeded, so a failure part way through
            // produces no partial response.
            response = ProcessCustomerBillingComments.convertToXML(resultList);

            Transaction.commit();

        } catch (ABSWebServiceException wex) {
            // Validation errors roll back all writes made by this call. Their code and detail text
            // go to the caller.
            Transaction.rollback();
            errorCode = wex.getMessage();
            errorMessageDetailed = wex.getAditionalErrorMessage();
            returnCode = "ERROR";

        } catch (Exception ex) {
            // Unexpected errors are logged with their message, but the caller gets only a generic
            // code and text.
            Transaction.rollback();
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());

            errorCode = "Error";
            errorMessageDetailed = "Error in processing";
            returnCode = "ERROR";
        } finally {
            // When logging is on and no response was built, an XML response is made from null so
            // that the log entry has some content.
            if (createWebServiceLog && (response == null || response.equals(""))) {
                try { //create an XML for response and send it in the log
                    response = ProcessCustomerBillingComments.convertToXML(null);
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }

            try {
                // Runs on success and on failure, and its own errors are only logged so that the
                // response is still returned.
                setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        return response;
    }
}
