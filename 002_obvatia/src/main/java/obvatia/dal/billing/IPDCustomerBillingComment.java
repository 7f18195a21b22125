/*
 * Declares the CustomerBillingComment contract as an IPDPOChild. It looks up one comment by parent
 * id and int type, optionally filtered by an active flag and a date, with dedicated invoice and
 * statement variants, and lists the comments on a date. It also checks for and removes comments by
 * customer id and type, and exposes the after-store hook, parent id and error message lookups, and
 * a description lookup per customer id.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence contract for CustomerBillingComment
 */
public interface IPDCustomerBillingComment extends IPDPOChild<CustomerBillingComment> {

    public CustomerBillingComment loadInvoiceComment(long parentID) throws ServerArchipelException;

    public CustomerBillingComment loadStatementComment(long parentID) throws ServerArchipelException;

    public CustomerBillingComment loadComment(long parentID, int type) throws ServerArchipelException;

    public CustomerBillingComment loadComment(long parentID, int type, boolean active, Date date) throws ServerArchipelException;

    public void removeCustomerBillingComment(long customer_id, int type) throws ServerArchipelException;

    public void actionsAfterStorePO(CustomerBillingComment po) throws ServerArchipelException;

    public long getParentID(PersistentObject po);

    public String getErrorMessage(PersistentObject po);

    public String getDescriptionForStralfors(long customerID) throws ServerArchipelException;

    public CustomerBillingComment loadCommentOnDate(long custId, Date date, int type) throws ServerArchipelException;

    public ArrayList loadCommentsOnDate(long parentID, int type, Date date) throws ServerArchipelException;

    public boolean checkIfCustomerBillingCommentExists(long customerID, int type) throws ServerArchipelException;

}
