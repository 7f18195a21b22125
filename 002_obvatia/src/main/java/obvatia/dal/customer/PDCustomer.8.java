package obvatia.dal.customer;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer
  extends PersistenceDelegate<Customer>
  implements IPDCustomer
{
  /**
   * This formatter is shared by every call on this instance and only builds the timestamp part of
   * the export file name.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");




  /**
   * Writes one XML file per call describing the customer, its debtor and pay-by data, and at most
   * one contact. Nothing is written when the AXAPTADK module is absent or the customer has no
   * billing info.
   */
  @Override
  public void export_AxaptaDK(Customer customer, Contact contact)
          throws ServerArchipelException {
    boolean hasAxaptaDK = false;
    // A failure while checking the module is handled and treated as "module not present", so the
    // export is skipped.
    try {
      hasAxaptaDK = AppServer.getInstance().hasModule("AXAPTADK");
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }

    if (!hasAxaptaDK) {
      return;
    }

    // Everything below reads getCustomerBillingInfo() without a further null check, so this early
    // return is what keeps those calls valid.
    if (customer.getCustomerBillingInfo() == null) {
      return;
    }
    String charsetName = ABSUtil.getCharsetForSystemSetting(0);

    String exportDirName = null;

    try {
      // Without an export directory there is nowhere to write, so a failed lookup ends the export
      // instead of falling back to a default.
      exportDirName = AppServer.getStringSettingValue("EXPDIRAXAPTA");
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, " ");

      return;
    }
    FileOutputStream fos = null;
    OutputStreamWriter osw = null;
    SimpleDateFormat sdfExp = new SimpleDateFormat("ddMMyyyy");


    // The pay-by customer's number takes precedence. For a pay-by customer numbered 1234 the file
    // is named Export_Customer_<yyyyMMdd_hhmmss>_1234.xml.
    long custNr = customer.getNumber();


    if (customer.getCustomerBillingInfo().getPayByCustomer() != null) {
      custNr = customer.getCustomerBillingInfo().getPayByCustomer().getNumber();
    }

    String FileName = "Export_Customer_" + this.sdf.format(new Timestamp(System.currentTimeMillis())) + "_" + custNr + ".xml";


    try {
      File file = new File(exportDirName, FileName);

      // append=false, so a file that already has the same name is overwritten rather than
      // extended.
      fos = new FileOutputStream(file.getAbsolutePath(), false);
      osw = new OutputStreamWriter(fos, charsetName);

      // The encoding declared in the header is the same charset the writer encodes with, so
      // readers decode the bytes as written.
      osw.write("<?xml version=\"1.0\" encoding =\"" + charsetName + "\"?>" + "\r\n");

      osw.write("<Customer>\r\n");

      osw.write("\t<DATEACTIVE>" + sdfExp.format(customer.getDateActive()) + "</DATEACTIVE>" + "\r\n");


      // The maximum ABS date means "no end date", and it is exported as an empty element, the same
      // as null.
      if ((customer.getDateInactive() != null) && (ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(), customer.getDateInactive()) != 0)) {
        osw.write("\t<DATEINACTIVE>" +
                sdfExp.format(customer.getDateInactive()) +
                "</DATEINACTIVE>" + "\r\n");
      } else {
        osw.write("\t<DATEINACTIVE></DATEINACTIVE>\r\n");
      }

      // Customer whose master data is exported: the pay-by customer when the customer is its own debtor, otherwise the debtor
      Customer useCust = customer;


      if ((customer.getDebtor() != null) &&
              (customer.getID() == customer.getDebtor().getID()) &&
              (customer.getCustomerBillingInfo().getPayByCustomer() != null)) {
        useCust = customer.getCustomerBillingInfo().getPayByCustomer();
        load(useCust);

      } else if ((customer.getDebtor() != null) &&
              (customer.getID() == customer.getDebtor().getID()) &&
              (customer.getCustomerBillingInfo().getPayByCustomer() == null)) {
        useCust = customer;
      } else if (customer.getDebtor() != null) {
        useCust = customer.getDebtor();
        load(useCust);

      }


      // Guarantees a non-null source for the master-data fields that follow.
      if (useCust == null) {
        useCust = customer;
      }

      osw.write("\t<BUSINESSUNITCODE>" + ABSUtil.formatXMLString(useCust.getDefaultBU().getCode()) + "</BUSINESSUNITCODE>" + "\r\n");
      osw.write("\t<LEGALNAME>" + ABSUtil.formatXMLString(useCust.getLegalName()) + "</LEGALNAME>" + "\r\n");
      osw.write("\t<NAME>" + ABSUtil.formatXMLString(useCust.getName()) + "</NAME>" + "\r\n");
      osw.write("\t<EXTRANAME2>" + ABSUtil.formatXMLString(useCust.getExtraname2()) + "</EXTRANAME2>" + "\r\n");


      Customer invoiceCust = null;

      // Only the values 0 (customer itself) and 1 (debtor) select an invoice recipient. The debtor
      // is loaded first so its invoice address is populated.
      if (customer.getSendInvoiceTo() == 0) {
        invoiceCust = customer;

      } else if (customer.getSendInvoiceTo() == 1) {
        invoiceCust = customer.getDebtor();
        load(invoiceCust);
      }

      osw.write("\t<INVOICEADDRESS>" + ((invoiceCust.getInvoiceAddress() != null) ?
              ABSUtil.formatXMLString(invoiceCust.getInvoiceAddress().getStreet()) : "") + "</INVOICEADDRESS>" + "\r\n");

      osw.write("\t<COUNTRYCODE>" + ABSUtil.formatXMLString(useCust.getCountry().getCode()) + "</COUNTRYCODE>" + "\r\n");

      osw.write("\t<CURRENCYCODE>" + ABSUtil.formatXMLString(useCust.getCurrency().getCode()) + "</CURRENCYCODE>" + "\r\n");

      osw.write("\t<LANGUAGECODE>" + ABSUtil.formatXMLString(useCust.getLanguage().getCode()) + "</LANGUAGECODE>" + "\r\n");

      osw.write("\t<INVOICEZIPCODE>" + ((invoiceCust.getInvoiceAddress() != null) ?
              ABSUtil.formatXMLString(invoiceCust.getInvoiceAddress().getZipCode()) : "") + "</INVOICEZIPCODE>" + "\r\n");

      osw.write("\t<INVOICECITY>" + ((invoiceCust.getInvoiceAddress() != null) ?
              ABSUtil.formatXMLString(invoiceCust.getInvoiceAddress().getCity()) : "") + "</INVOICECITY>" + "\r\n");

      osw.write("\t<PHONENO>" + ABSUtil.formatXMLString(useCust.getPhoneNo()) + "</PHONENO>" + "\r\n");


      // The contact person is looked up under the pay-by customer when one exists, matching the
      // customer number used in the file name.
      long custID = customer.getID();
      if (customer.getCustomerBillingInfo().getPayByCustomer() != null) {
        custID = customer.getCustomerBillingInfo().getPayByCustomer().getID();
      }
      ContactPerson cp = getContactPersonForExportAxaptaDK(custID);

      if (cp != null) {

        osw.write("\t<CONTACTPERSONNAME>" + ABSUtil.formatXMLString(cp.getName()) + "</CONTACTPERSONNAME>" + "\r\n");


        if (cp.getPhone() != null) {
          osw.write("\t<CONTACTPERSONPHONE>" + ABSUtil.formatXMLString(cp.getPhone()) + "</CONTACTPERSONPHONE>" + "\r\n");
        } else {
          osw.write("\t<CONTACTPERSONPHONE></CONTACTPERSONPHONE>\r\n");
        }
      } else {
        osw.write("\t<CONTACTPERSONNAME></CONTACTPERSONNAME>\r\n");
        osw.write("\t<CONTACTPERSONPHONE></CONTACTPERSONPHONE>\r\n");
      }


      osw.write("\t<FAX>" + ((useCust.getFaxNo() != null) ? ABSUtil.formatXMLString(useCust.getFaxNo()) : "") + "</FAX>" + "\r\n");


      if (customer.getDebtor() != null) {
        osw.write("\t<BILLTOCUSTOMERNUMBER>" + customer.getDebtor().getNumber() + "</BILLTOCUSTOMERNUMBER>" + "\r\n");
      } else {
        osw.write("\t<BILLTOCUSTOMERNUMBER></BILLTOCUSTOMERNUMBER>\r\n");
      }


      // The debtor is loaded only when its billing info is missing, so the pay-by and payment-term
      // checks below see its data.
      if ((customer.getDebtor() != null) && (customer.getDebtor().getCustomerBillingInfo() == null)) {
        load(customer.getDebtor());
      }


      if ((customer.getDebtor() != null) &&
              (customer.getDebtor().getCustomerBillingInfo() != null) && (customer.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null)) {
        osw.write("\t<PAYBYCUSTOMERNUMBER>" + customer.getDebtor().getCustomerBillingInfo().getPayByCustomer().getNumber() + "</PAYBYCUSTOMERNUMBER>" + "\r\n");
      } else {
        // Without a debtor-level pay-by customer, the debtor's number is used, or the customer's
        // own number when there is no debtor.
        osw.write("\t<PAYBYCUSTOMERNUMBER>" + ((customer.getDebtor() != null) ? customer.getDebtor().getNumber() : customer.getNumber()) + "</PAYBYCUSTOMERNUMBER>" + "\r\n");
      }


      String marketSegmentDescription = "";
      if (useCust.getMarketSegment().getDescription(getSession().getCurrentLanguage()) != null) {
        marketSegmentDescription = useCust.getMarketSegment().getDescription(getSession().getCurrentLanguage()).getDescription();
      }
      osw.write("\t<MARKETSEGMENTDESC>" + ABSUtil.formatXMLString(marketSegmentDescription) + "</MARKETSEGMENTDESC>" + "\r\n");


      osw.write("\t<TAXABLE>" + (useCust.isTaxable() ? "Y" : "N") + "</TAXABLE>" + "\r\n");

      osw.write("\t<COCNUMBER>" + useCust.getCocNumber() + "</COCNUMBER>" + "\r\n");

      // A flag value of 1 always yields an empty master account. A customer that is its own master
      // account exports its own number.
      if (useCust.getUseMasterAccount() == 1) {
        osw.write("\t<MASTERACCOUNTNUMBER></MASTERACCOUNTNUMBER>\r\n");
      } else if (useCust.getMasterAccount() != null) {
        if (useCust.getMasterAccount().getID() == useCust.getID()) {
          osw.write("\t<MASTERACCOUNTNUMBER>" + useCust.getNumber() + "</MASTERACCOUNTNUMBER>" + "\r\n");
        } else {
          osw.write("\t<MASTERACCOUNTNUMBER>" + useCust.getMasterAccount().getNumber() + "</MASTERACCOUNTNUMBER>" + "\r\n");
        }
      } else {
        osw.write("\t<MASTERACCOUNTNUMBER></MASTERACCOUNTNUMBER>\r\n");
      }
      osw.write("\t<ILNNUMBER>" + useCust.getIlnNumber() + "</ILNNUMBER>" + "\r\n");


      if ((customer.getDebtor() != null) &&
              (customer.getDebtor().getCustomerBillingInfo() != null) &&
              (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms() != null)) {
        osw.write("\t<PAYMENTTERMCODE>" +
                ABSUtil.formatXMLString(
                        customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getCode()) +
                "</PAYMENTTERMCODE>" + "\r\n");
      } else {
        osw.write("\t<PAYMENTTERMCODE></PAYMENTTERMCODE>\r\n");
      }

      if (useCust.getAcquisitionCode() != null) {
        osw.write("\t<ACQUISITIONDESC>" + ABSUtil.formatXMLString(useCust.getAcquisitionCode().getDescription()) + "</ACQUISITIONDESC>" + "\r\n");
      } else {
        osw.write("\t<ACQUISITIONDESC></ACQUISITIONDESC>\r\n");
      }


      // A credit limit of 0 counts as unset. The value is truncated, not rounded: 1500.75 is
      // written as 1500. The debtor's limit is used only when the customer itself has no billing
      // info.
      if ((useCust.getCustomerBillingInfo() != null) && (useCust.getCustomerBillingInfo().getCreditLimit() != 0.0D)) {
        osw.write("\t<CREDITLIMIT>" + Double.valueOf(useCust.getCustomerBillingInfo().getCreditLimit()).intValue() + "</CREDITLIMIT>" + "\r\n");
      } else if ((useCust.getCustomerBillingInfo() == null) && useCust.getDebtor() != null &&
              (useCust.getDebtor().getCustomerBillingInfo() != null) && (useCust.getDebtor().getCustomerBillingInfo().getCreditLimit() != 0.0D)) {
        osw.write("\t<CREDITLIMIT>" + Double.valueOf(useCust.getDebtor().getCustomerBillingInfo().getCreditLimit()).intValue() + "</CREDITLIMIT>" + "\r\n");
      } else {
        osw.write("\t<CREDITLIMIT></CREDITLIMIT>\r\n");
      }

      osw.write("\t<EXTRANAME1>" + ABSUtil.formatXMLString(useCust.getExtraname1()) + "</EXTRANAME1>" + "\r\n");

      osw.write("\t<CUSTOMERCONTACTS>\r\n");
      if (contact != null) {
        osw.write("\t\t<CONTACT>\r\n");
        osw.write("\t\t\t<CONTACTDATE>" + contact.getNewDate() + "</CONTACTDATE>" + "\r\n");
        osw.write("\t\t\t<CALLNUMBER>" + contact.getCallNumber() + "</CALLNUMBER>" + "\r\n");
        // Newlines become spaces so each note stays on one line inside the element.
        osw.write("\t\t\t<CONTACTNOTE>" + ABSUtil.formatXMLString(contact.getContactNotes().replaceAll("\n", " ")) + "</CONTACTNOTE>" + "\r\n");
        osw.write("\t\t</CONTACT>\r\n");
      }

      osw.write("\t</CUSTOMERCONTACTS>\r\n");


      osw.write("</Customer>\r\n");
    } catch (IOException ex) {
      // Failures are handled here and not rethrown, so the caller gets no exception and a partly
      // written file can remain.
      ExceptionHandlerServer.handle(ex, " ");
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, " ");
    } finally {
      // The writer is closed before the stream so its buffered characters are flushed into the
      // file first.
      try {
        if (osw != null) {
          osw.close();
        }
        if (fos != null) {
          fos.close();
        }
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex, " ");
      }
    }
  }

  /**
   * Returns the first contact person with the BOGHOL function code for the customer, or null when
   * there is no match or the query fails.
   */
  private ContactPerson getContactPersonForExportAxaptaDK(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    ContactPerson cp = null;

    try {
      String sqlStatement = " select cp.contactperson_id, cp.name, cp.phone  from contactperson cp   where cp.customer_id = ? and        cp.contactpersonfunction_id = (                                        select cpf.contactpersonfunction_id                                        from contactpersonfunction cpf                                        where cpf.code = 'BOGHOL'                                      ) ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, customerID);

      rs = stmt.executeQuery();

      // Only the first row is used. Any further matching contact persons are ignored.
      if (rs.next()) {
        cp = new ContactPerson(rs.getLong(1));
        cp.setName(rs.getString(2));
        cp.setPhone(rs.getString(3));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return cp;
  }

  /**
   * Returns the customer's contacts whose date falls on or after the day of ts. trunc drops the
   * time part, so a ts of 14:30 still includes contacts from earlier that day. The list is empty
   * when none match or the query fails.
   */
  private ArrayList getContactsForExportAxaptaDK(long customerID, Timestamp ts) throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    ArrayList ar = new ArrayList();

    try {
      String sqlStatement = " select c.newdate, c.callnumber, c.contactnotes    from contact c   where c.customer_link_id = ? and         c.newdate >= trunc( ? ) ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, customerID);
      stmt.setTimestamp(2, ts);

      rs = stmt.executeQuery();


      while (rs.next()) {
        Contact c = new Contact();

        c.setNewDate(rs.getDate(1));
        c.setCallNumber(rs.getLong(2));
        c.setContactNotes(rs.getString(3));

        ar.add(c);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return ar;
  }


}
