package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection a fresh instance; the counters and plantSeqNr are instance
 * state that builds up over one export.
 */
@Service
@Scope("prototype")
public class ExportInvoicesToStralfors implements MethodObject {
   private IPDProductListPerCustomer pdProductListPerCustomer;
   private IPDDeliveryScheme pdDeliveryScheme;
   private long numberOfRecordsPerPlant = 0L;
   private long numberOfInvoicesPerPlant = 0L;
   private long numberOfRecordsPerPayBy = 0L;
   private long numberOfRecordsPerInvoice = 0L;
   private Date currentDate = null;
   private int plantSeqNr = 0;

   //Front page record (FP)
   private String getFrontPageRecord(InvoiceHeader parent, InvoiceHeader child, int envelopeNr, long invoiceSeqNr,
         int invoicePart, boolean printDelToSumAmount, double delToSumAmount){
      // One front page record counts toward the invoice, plant and pay-by totals; the plant total
      // feeds the FT trailer.
      numberOfRecordsPerInvoice += 1L;
      numberOfRecordsPerPlant += 1L;
      numberOfRecordsPerPayBy += 1L;
      String sbuff = "FP|";
      sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
      sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
      sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
      sbuff += formatNumber(invoicePart, 3, true, true) + "|";
      // Without a customer, the number and name fields are left empty but their separators stay,
      // so the field count does not change.
      if (child.getCustomer() != null){
         sbuff += formatNumber(child.getCustomer().getNumber(), 12, false, true) + "|";
         sbuff += formatString(child.getCustomer().getName(), 40) + "|";
      } else {
         sbuff += "|";
         sbuff += "|";
      }
      sbuff += formatString(parent.getInvoiceBusinessUnit().getDescription(), 30) + "|";
      sbuff += formatString(parent.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 15) + "|";
      sbuff += formatAmount(child.getPayThisAmount(), 12, false) + "|";
      if (child.getCustomer() != null && child.getCustomer().getDefaultBU() != null){
         sbuff += formatString(getDescription(child.getCustomer().getDefaultBU().getDivision(),
               parent.getDebtor().getLanguage()), 30) + "|";
      } else {
         sbuff += "|";
      }
      sbuff += formatString(child.getSplitUpCode(), 12) + "|";
      sbuff += formatString(child.getSplitUpDesc(), 30) + "|";
      // The delivery-to sum is the last field and has no trailing separator; when it is not
      // printed, the record ends right after the split-up description separator.
      sbuff += (printDelToSumAmount ? formatAmount(delToSumAmount, 12, false) : "");
      // Every record ends in CR LF.
      return sbuff + "\r\n";
   }

   //Sum of the amounts excl. VAT of the headers with the given customer and default business unit
   private double calculateSubTotalPerCustAndBU(ArrayList invoiceHeaders, long buID, long custID){
      double res = 0.0;
      Iterator it = invoiceHeaders.iterator();
      while (it.hasNext()){
         InvoiceHeader ih = (InvoiceHeader) it.next();
         long currentCustID = ih.getCustomer().getID();
         long currentBuID = -1L;
         if (ih.getCustomer().getDefaultBU() != null){
            currentBuID = ih.getCustomer().getDefaultBU().getID();
         }
         if (currentBuID == buID && currentCustID == custID){
            res += ih.getTotalAmountExclVAT();
         }
      }
      return res;
   }

   private String exportAllInvoiceLines(ArrayList lines, ArrayList childs, int envelopeNr, long invoiceSeqNr,
         int invoicePart){
      if (lines != null && lines.size() != 0){
         boolean isLayout2 = invoicePart > 0;
         int invoicePartSeqNr = 0;
         String sbuff = "";
         boolean isChild = childs != null && childs.size() > 0;
         long prevInvoiceID = -999L;
         long invoiceID = -1L;
         long prevBUID = -999L;
         long buID = -1L;
         boolean buChanged = false;
         long prevDelToCustID = -999L;
         long delToCustID = -1L;
         boolean delToCustChanged = false;
         int prevLineTypeNr = -999;
         int lineTypeNr = -1;
         boolean lineTypeChanged = false;
         String prevSplitUpCode = null;
         String splitUpCode = null;
         boolean splitUpCodeChanged = false;
         int businessUnitSeqNr = 0;
         int delToCustSeqNr = 0;
         int invoiceLineSeqNr = 0;
         Iterator it = lines.iterator();
         InvoiceLine il = null;
         InvoiceHeader ih = null;
         DeliveryScheme deliveryScheme = null;
         ProductListPerCustomer plpc = null;
         long productID = -1L;
         long sizeID = -1L;
         long finMethodID = -1L;
         while (it.hasNext()){
            il = (InvoiceLine) it.next();
            // Lines with id -1 are skipped before any group tracking, so they never open a group.
            if (il.getID() == -1L){
               continue;
            }
            ih = il.getInvoiceHeader();
            invoiceID = -1L;
            buID = -1L;
            buChanged = false;
            delToCustID = -1L;
            delToCustChanged = false;
            lineTypeNr = -1;
            lineTypeChanged = false;
            splitUpCodeChanged = false;
            invoiceID = ih.getID();
            if (ih.getCustomer() != null){
               delToCustID = ih.getCustomer().getID();
               if (ih.getCustomer().getDefaultBU() != null){
                  buID = ih.getCustomer().getDefaultBU().getID();
               }
            }
            splitUpCode = ih.getSplitUpCode();
            lineTypeNr = il.getInvoiceLineType().getType();
            //Detect group changes; a higher level change forces the lower level records again
            if (isLayout2 && invoiceID != prevInvoiceID){
               prevInvoiceID = invoiceID;
               invoicePartSeqNr++;
               buChanged = true;
               delToCustChanged = true;
               lineTypeChanged = true;
               splitUpCodeChanged = true;
            }
            // A BU change re-emits every lower level; a customer without a default BU groups under
            // -1, which never equals the -999 start value, so the first line always opens a BU
            // group.
            if (buID != prevBUID){
               prevBUID = buID;
               buChanged = true;
               delToCustChanged = true;
               splitUpCodeChanged = true;
               lineTypeChanged = true;
            }
            if (delToCustID != prevDelToCustID){
               prevDelToCustID = delToCustID;
               delToCustChanged = true;
               lineTypeChanged = true;
            }
            // Split-up codes only split groups when child invoices exist; a null code never counts
            // as a change and leaves the previous code in place.
            if (isChild && splitUpCode != null && !splitUpCode.equals(prevSplitUpCode)){
               prevSplitUpCode = splitUpCode;
               splitUpCodeChanged = true;
               lineTypeChanged = true;
            }
            // Comparing here as well catches a type change inside an unchanged group;
            // prevLineTypeNr is still assigned again below when the type record is written.
            if (prevLineTypeNr != lineTypeNr){
               prevLineTypeNr = lineTypeNr;
               lineTypeChanged = true;
            }
            if (buChanged){
               businessUnitSeqNr++;
               sbuff += getProcessingBURecord(ih, envelopeNr, invoiceSeqNr, businessUnitSeqNr, invoicePartSeqNr);
               // The delivery-to sequence restarts under each business unit, so the numbering runs
               // 1, 2, … per BU record.
               delToCustSeqNr = 0;
            }
            // && binds before ||: a split-up change adds a delivery-to record only for child
            // invoices, while a delivery-to change always adds one.
            if (delToCustChanged || splitUpCodeChanged && isChild){
               delToCustSeqNr++;
               sbuff += getDelToCustomerRecord(ih, envelopeNr, invoiceSeqNr, invoicePartSeqNr,
                     businessUnitSeqNr, delToCustSeqNr);
            }
            //Line type 18 gets no records
            if (lineTypeChanged && lineTypeNr != 18){
               sbuff += getInvoiceLineTypeRecord(il, envelopeNr, invoiceSeqNr, invoicePartSeqNr,
                     businessUnitSeqNr, delToCustSeqNr);
               prevLineTypeNr = il.getInvoiceLineType().getType();
               // invoiceLineSeqNr is set to 1 on each line-type record and never incremented, so
               // every line record gets 1.
               invoiceLineSeqNr = 1;
            }
            //Delivery scheme only for product lines with a scheme code and a rent price frequency
            deliveryScheme = null;
            // Only type 1 product lines with a non-blank scheme code are looked up; all other
            // lines pass a null scheme to the line record.
            if (il instanceof InvoiceLineProduct && il.getInvoiceLineType().getType() == 1
                  && ((InvoiceLineProduct) il).getDeliverySchemeCode() != null
                  && !((InvoiceLineProduct) il).getDeliverySchemeCode().trim().equals("")){
               plpc = null;
               productID = -1L;
               sizeID = -1L;
               finMethodID = -1L;
               if (((InvoiceLineProduct) il).getProduct() != null){
                  productID = ((InvoiceLineProduct) il).getProduct().getID();
               }
               if (((InvoiceLineProduct) il).getSizeDefinition() != null){
                  sizeID = ((InvoiceLineProduct) il).getSizeDefinition().getID();
               }
               if (((InvoiceLineProduct) il).getFinishingMethod() != null){
                  finMethodID = ((InvoiceLineProduct) il).getFinishingMethod().getID();
               }
               // Without a product id there is no lookup, so plpc stays null and no scheme is
               // attached.
               if (productID > 0L){
                  try {
                     plpc = pdProductListPerCustomer.getProductListPerCustomer(ih.getInvoiceDate(),
                           ih.getCustomer().getID(), productID, sizeID, finMethodID);
                  } catch (Exception ex){
                     // A failed lookup is only logged; the line is still exported, just without a
                     // delivery scheme.
                     ExceptionHandlerServer.handleWithLogOnly(ex, "");
                     plpc = null;
                  }
               }
               if (plpc != null && plpc.isRentPriceFrequency()){
                  try {
                     int frqNr = -1;
                     deliveryScheme = new DeliveryScheme();
                     deliveryScheme.setCode(((InvoiceLineProduct) il).getDeliverySchemeCode());
                     frqNr = pdDeliveryScheme.getDeliverySchemeFrequencyForCode(deliveryScheme.getCode());
                     // -999 from the frequency lookup means the code has no frequency, so the
                     // scheme is dropped instead of sent with a bad value.
                     if (frqNr != -999){
                        deliveryScheme.setFrequency(frqNr);
                     } else {
                        deliveryScheme = null;
                     }
                  } catch (Exception ex){
                     ExceptionHandlerServer.handleWithLogOnly(ex, "");
                     deliveryScheme = null;
                  }
               }
            }
            // Type 18 lines get neither a type record nor a line record, but they still moved the
            // group trackers above, so they can open BU or delivery-to records.
            if (lineTypeNr != 18){
               sbuff += getInvoiceLineRecord(il, envelopeNr, invoiceSeqNr, invoicePartSeqNr,
                     businessUnitSeqNr, delToCustSeqNr, invoiceLineSeqNr, deliveryScheme);
            }
         }
         return sbuff;
      }
      // Null or empty line lists give an empty string, and no counters or sequence numbers change.
      return "";
   }

   //Plant header record (PH)
   private String getInvoicePlantHeaderRecord(InvoiceHeader ih){
      // plantSeqNr grows by one per plant header and is written into every later FP record, so the
      // header must come before that plant's invoices.
      plantSeqNr++;
      numberOfRecordsPerPlant += 1L;
      String sbuff = "PH|";
      sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
      sbuff += formatDate(currentDate) + "|";
      // Unicode escapes keep the ø/Ø city names independent of the source file encoding.
      String latinOWithStroke = "\u00f8";
      String latinOWithStrokeUpper = "\u00d8";
      String plantName = "ALPHA SUPPLY A/S";
      String street = "Example Road 1";
      String zip = "DK - 1000";
      String city = "";
      city = "S" + latinOWithStroke + "ndby";
      String banckAccount = "Bank: 0000 0000000000";
      String cvr = "00000000";
      String email = "invoice@supply.example";
      String url = "www.supply.example";
      // BU code 115 and codes 675/685 replace the default plant address block; any other code
      // keeps the defaults. Codes are compared as exact strings.
      if (ih.getInvoiceBusinessUnit().getCode().equals("115")){
         plantName = "BETA SUPPLY A/S";
         street = "Example Road 2";
         zip = "DK - 2000";
         city = latinOWithStrokeUpper + "stby";
         banckAccount = "Giro:  0000 00000000";
         cvr = "00000000";
      }
      if (ih.getInvoiceBusinessUnit().getCode().equals("675") || ih.getInvoiceBusinessUnit().getCode().equals("685")){
         plantName = "GAMMA SUPPLY A/S";
         street = "Example Road 3";
         zip = "DK - 3000";
         city = "Nordby";
         banckAccount = "Giro: 0000 0000000";
         cvr = "00000000";
      }
      sbuff += formatString(plantName, 60) + "|";
      sbuff += formatString(street, 30) + "|";
      sbuff += formatString(zip, 15) + "|";
      sbuff += formatString(city, 30) + "|";
      sbuff += formatString(banckAccount, 30) + "|";
      sbuff += formatString(cvr, 30) + "|";
      sbuff += formatString(email, 40) + "|";
      sbuff += formatString(url, 30) + "|";
      // The remark is the last PH field, up to 300 characters, with no trailing separator.
      sbuff += formatString(getInvoiceRemark(ih), 300);
      return sbuff + "\r\n";
   }

   //File trailer record (FT)
   private String getFileTrailerRecord(){
      // The trailer counts itself in the plant record total before writing it, so the count covers
      // PH through FT.
      numberOfRecordsPerPlant += 1L;
      String sbuff = "FT|";
      sbuff += formatNumber(numberOfInvoicesPerPlant, 4, false, true) + "|";
      sbuff += formatNumber(numberOfRecordsPerPlant, 4, false, true);
      return sbuff + "\r\n";
   }

}
