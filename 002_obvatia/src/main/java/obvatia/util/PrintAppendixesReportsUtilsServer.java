package obvatia.util;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.ReportEngineNew;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Fills the parameters of an invoice appendix report before it is exported on the server, and
 * tells whether the appendix has anything to print.
 */
@Service
@Scope("prototype")
public class PrintAppendixesReportsUtilsServer {

    /**
     * Counts the lines of one invoice header. The invoice has something to print only when the
     * count is above 0.
     */
    private static final String SQL_COUNT_INVOICE_LINES =
            "select count(*) from invoiceline il where il.invoiceheader_id = ?";

    /**
     * Sets the report parameters of the appendix for the invoice.
     *
     * @param ren                  the report to fill
     * @param appendixType         the invoice appendix type
     * @param ih                   the invoice
     * @param businessUnit         business unit the report is printed for
     * @param languageCode         language of the texts
     * @param language             the language (its ID filters descriptions)
     * @param filterOnCustLanguage true: descriptions in the customer's language only
     * @param weightUnit           value of the WEIGHTUNIT setting
     * @param reportRunID          report run the data was prepared for; -1 for none
     * @param companyShortName     company name printed on the report
     * @return false when the invoice has no lines, so there is nothing to print
     */
    public boolean fillReportParameters(ReportEngineNew ren, int appendixType, InvoiceHeader ih,
            BusinessUnit businessUnit, String languageCode, Language language, boolean filterOnCustLanguage,
            String weightUnit, long reportRunID, String companyShortName) throws ServerArchipelException {
        ren.setParameter("{?PARAM_INVOICEHEADERID}", String.valueOf(ih.getID()));
        ren.setParameter("{?PARAM_INVOICENUMBER}", String.valueOf(ih.getInvoiceNumber()));
        ren.setParameter("{?PARAM_APPENDIXTYPE}", String.valueOf(appendixType));
        // Null texts are passed as "", so this parameter and the text parameters below are never
        // null.
        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode == null ? "" : languageCode);
        // -1 is passed when there is no language.
        ren.setParameter("{?PARAM_LANGUAGE_ID}", String.valueOf(language == null ? -1L : language.getID()));
        ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(filterOnCustLanguage));
        ren.setParameter("{?PARAM_WEIGHTUNIT}", weightUnit == null ? "" : weightUnit);
        ren.setParameter("{?PARAM_COMPANY}", companyShortName == null ? "" : companyShortName);
        // Without a business unit this parameter is not set at all.
        if (businessUnit != null) {
            ren.setParameter("{?PARAM_BUSINESSUNIT}", businessUnit.getCode());
        }
        // Only positive IDs are passed. -1 or 0 leaves the parameter unset.
        if (reportRunID > 0) {
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        }
        // The parameters are set even when this returns false.
        return hasInvoiceLines(ih.getID());
    }

    private boolean hasInvoiceLines(long invoiceHeaderID) throws ServerArchipelException {
        // Uses the connection of the current transaction. Only the result set and statement are
        // closed here.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(SQL_COUNT_INVOICE_LINES);
            stmt.setLong(1, invoiceHeaderID);
            rs = stmt.executeQuery();
            // An empty result also gives false.
            return rs.next() && rs.getLong(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, "Cannot check the lines of invoice " + invoiceHeaderID);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
