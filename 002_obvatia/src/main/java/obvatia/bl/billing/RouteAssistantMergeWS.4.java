package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMergeWS extends RouteAssistantEUWS {
    
    /**
     * Builds one invoice as a text document of ST/ED-delimited elements, one header element
     * followed by one IIS_ROW per invoice line. Any exception inside the body is logged and null
     * is returned, so callers must treat null as "export failed", never as an empty invoice.
     */
    public StringBuilder exportInvoiceXML(InvoiceHeader invoiceHeader, ArrayList invoiceSpecialCharges) throws ServerArchipelException  {

        try {
            Customer customer = new Customer();
            customer.setID(invoiceHeader.getCustomer().getID());
            // The customer lookup failing is not fatal: the bare customer carrying only the ID is
            // kept and export continues, but later reads of currency, states or country then
            // depend on what that bare object returns.
            try {
                customer = pdCustomer.getCustomerMinimalInfoForPDA(invoiceHeader.getCustomer().getID());
            } catch (Exception ex) {
                writeInLog(ex.getMessage(), 3, ex);
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            }
            Language plantLanguage = plant.getLanguage();

            // Replaces the header's customer so every later invoiceHeader.getCustomer() call,
            // including the currency and minimum amount below, reads the looked-up customer.
            invoiceHeader.setCustomer(customer);
            // The currency's decimal count drives the price pattern: 2 gives "###0.00", 0 leaves
            // "###0.".
            int decimals = invoiceHeader.getCustomer().getCurrency().getDecimals();
            StringBuilder result = new StringBuilder("###0.");
            for (; decimals > 0; decimals--) {
                ABSUtil.concatenateStringsToStringBuilder(result, "0");
            }
            String patern = result.toString();

            // Separators are fixed to '.' and ',' so the output does not change with the server's
            // default locale.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');

            // One extra optional digit is appended, so prices show the currency's decimals plus
            // one more when present: with 2 decimals, 12.3456 formats as "12.346" and 12.5 as
            // "12.50".
            DecimalFormat priceFormat = new DecimalFormat(patern + "#", otherSymbols);
            priceFormat.setRoundingMode(RoundingMode.HALF_UP);
            
            DecimalFormatSymbols percFormatSymbols = new DecimalFormatSymbols();
            percFormatSymbols.setDecimalSeparator('.');
            percFormatSymbols.setGroupingSeparator(',');
            // Percentages keep up to three decimals with no trailing zeros: 7.5 prints "7.5", 21
            // prints "21".
            DecimalFormat taxPercentageFormat = new DecimalFormat("###0.###", percFormatSymbols);
            taxPercentageFormat.setRoundingMode(RoundingMode.HALF_UP);
            
            StringBuilder line = new StringBuilder(SIZEBUFF);

            //create the header of the xml file
            line.append(ST
                    + "InvD InvID =\"" + invoiceHeader.getInvoiceNumber() + "\""
                    + ED
                    + ST + "Invoice");

            //insert the content of the invoice header
            line.append(getNameValue("ID", invoiceHeader.getID())
                    + getNameValue("DAT", sdf.format(invoiceHeader.getInvoiceDate()), false)
                    + getNameValue("TYPE", invoiceHeader.getInvoiceType())
                    + getNameValue("COD", (invoiceHeader.getOriginalCollectionType() != 1) ? "N" : "Y", false)
                    + getNameValue("PAM", floatFormat.format(invoiceHeader.getPreBilledAmount()), false) //pre billed amount
                    + getNameValue("TPL", floatFormat.format(invoiceHeader.getTotalPlusAdjustment()), false)
                    + getNameValue("TMA", floatFormat.format(invoiceHeader.getTotalMinusAdjustment()), false)
                    + getNameValue("PAY", floatFormat.format(invoiceHeader.getPayThisAmount()), false)
                    + getNameValue("COL", floatFormat.format(invoiceHeader.getCashCollected()), false)
                    + getNameValue("UND", "", false)
                    + getNameValue("PID", "", false)
                    + getNameValue("MIN", floatFormat.format(invoiceHeader.getCustomer().getMinimumInvoiceAmount()), false)
                    + getNameValue("STA", "", false)
                    + getNameValue("CHK", "", false)
                    + ED //END INVOICE HEADER
                    + ST + "INVS_ROWS" + ED); //START INVOICE LINES

            //insert the invoice lines and the respective special chages
            SelectionCriteria sc1 = new SelectionCriteria();
            // Restricts the line query to this invoice's ID; the meaning of the numeric operator
            // codes comes from SelectionCriteria.
            sc1.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeader.getID()), 9);

            ArrayList<InvoiceLine> invoiceLines = null;
            invoiceLines = pdInvoiceLine.getCollection(sc1, false, false, false,false, false, true);

            // With no lines, the document still closes with an empty INVS_ROWS block.
            if (invoiceLines != null) {
                Iterator it = invoiceLines.iterator();

                while (it.hasNext()) {

                    InvoiceLine invoiceLine = (InvoiceLine) it.next();
                    InvoiceLineProduct invoiceLineProduct = null;
                    InvoiceLineVarious invoiceLineVarious = null;

                    // A line may be a product line, a "various" line, or neither; each reference
                    // stays null unless its type matches, and most fields below fall back to empty
                    // or zero on null.
                    if (invoiceLine instanceof InvoiceLineProduct) {
                        invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
                    }
                    if (invoiceLine instanceof InvoiceLineVarious) {
                        invoiceLineVarious = (InvoiceLineVarious) invoiceLine;
                    }
                    //search for special charges associated to the invoiceLine
                    ArrayList lineSpecialCharges = pdInvoiceLine.getSpecChargeCodes(invoiceLine.getID());
                    

                     //-----------write the Invoiceline information----------  
                    DescriptionObject invltDesc = invoiceLine.getInvoiceLineType().getDescription(plantLanguage);
                    // TDS prefers the description in the plant's language and falls back to the
                    // type's default description when the translated one or its text is missing.
                    line.append(ST + "IIS_ROW"
                            + getNameValue("ID", invoiceLine.getID())
                            + getNameValue("N", invoiceLine.getLineNumber())
                            + getNameValue("T", invoiceLine.getInvoiceLineType().getID())
                            + getNameValue("TDS", invltDesc !=null && invltDesc.getDescription()!= null ? invltDesc.getDescription() : invoiceLine.getInvoiceLineType().getDescription())
                            + getNameValue("C", invoiceLine.getCode()));
                    
                     //description
                    if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null && invoiceLineProduct.getWearerEmployment() != null && invoiceLineProduct.getWearerEmployment().getWearer()!=null && invoiceLine.getInvoiceLineType().getID()==1L 
                            && (invoiceLineProduct.getInvoiceLineSubType()==1L 
                            || invoiceLineProduct.getInvoiceLineSubType()==2L)) {

                        // Product short description plus wearer name is used only for type 1 lines
                        // of subtype 1 or 2 with product and wearer present; a null short
                        // description gives an empty DSC, not just the name.
                        String str = null;
                        str = invoiceLineProduct.getProduct().getShortDescription();
                        line.append(getNameValue("DSC", str == null ? "" :  str +" "+ invoiceLineProduct.getWearerEmployment().getWearer().getFullName()));
                    }else if(invoiceLine.getInvoiceLineType().getID() == 18L){
                        line.append(getNameValue("DSC", invoiceLine.getCode() +" "+ invoiceLine.getDescription()));
                    }else{
                        line.append(getNameValue("DSC", invoiceLine.getDescription()));    
                    }

                    if (invoiceLineProduct != null) {
                        line.append(getNameValue("SC", invoiceLineProduct.getSizeDefinition() == null ? "" : invoiceLineProduct.getSizeDefinition().getCode())
                                + getNameValue("FM", invoiceLineProduct.getFinishingMethod() == null ? "" : invoiceLineProduct.getFinishingMethod().getCode()));
                        
                        if (invoiceLineProduct.getWearerEmployment() != null) {
                            // Assumes getWearer() is non-null whenever a wearer employment exists;
                            // unlike the DSC branch this is not checked here.
                            line.append(getNameValue("WN", invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber())
                                    + getNameValue("WM", invoiceLineProduct.getWearerEmployment().getWearer().getFullName()));
                            String bankLocker = "";
                            if (invoiceLineProduct.getWearerEmployment().getLocker() != null) {
                                bankLocker = getTextToExport(invoiceLineProduct.getWearerEmployment().getLocker().getBank());
                                // The separator and locker number are appended only when the bank
                                // text is non-empty, giving "bank-locker", "bank" or "".
                                if (!bankLocker.equals("") && invoiceLineProduct.getWearerEmployment().getLocker().getLocker() != null) {
                                    bankLocker += "-";
                                    bankLocker += getTextToExport(invoiceLineProduct.getWearerEmployment().getLocker().getLocker());
                                }
                            }
                            line.append(getNameValue("WL", bankLocker));
                        } else {
                            line.append(getNameValue("WN", "") + getNameValue("WM", "") + getNameValue("WL", ""));
                        }
                    } else {
                        line.append(getNameValue("SC", "") + getNameValue("FM", "") + getNameValue("WN", "") + getNameValue("WM", "") + getNameValue("WL", ""));
                    }

                    line.append(getNameValue("TT", invoiceLine.getTaxType()));
                    long billingmethod = 0;
                    if (invoiceLineProduct != null) {
                        line.append(getNameValue("BM", invoiceLineProduct.getBillingMethod()));
                        billingmethod = invoiceLineProduct.getBillingMethod();
                    } else {
                        line.append(getNameValue("BM", 0));
                    }
                    if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null) {
                        
                        // When the line has no per-customer product list, it is looked up by
                        // invoice date, customer, product, size and finishing method, with -1
                        // standing in for a missing size or method, and stored back on the line so
                        // later steps reuse it.
                        if(invoiceLineProduct.getProductListPerCustomer()== null){
                            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceLineProduct.getInvoiceHeader().getInvoiceDate(), invoiceLineProduct.getInvoiceHeader().getCustomer().getID(), invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition() != null ? invoiceLineProduct.getSizeDefinition().getID() : -1L, invoiceLineProduct.getFinishingMethod() != null ? invoiceLineProduct.getFinishingMethod().getID() : -1L);
                            invoiceLineProduct.setProductListPerCustomer(plpc);
                            invoiceLineProduct.setPLPC(plpc);
                        }
                        
                        if (invoiceLineProduct.getProductListPerCustomer() != null) {
                            line.append(getNameValue("SRC", invoiceLineProduct.getProductListPerCustomer().getSrcMethod()));

                            // SRP takes the percentage matching the SRC method: 1 soil count, 2
                            // inventory, 4 billed quantity; any other method writes 0.
                            switch (invoiceLineProduct.getProductListPerCustomer().getSrcMethod()) {
                                case 1:
                                    line.append(getNameValue("SRP", invoiceLineProduct.getProductListPerCustomer().getSrcPercentageSoilCount()));
                                    break;
                                case 2:
                                    line.append(getNameValue("SRP", invoiceLineProduct.getProductListPerCustomer().getSrcPercentageInventory()));
                                    break;
                                case 4:
                                    line.append(getNameValue("SRP", invoiceLineProduct.getProductListPerCustomer().getSrcPercentageBilledQty()));
                                    break;
                                default:
                                    line.append(getNameValue("SRP", 0));
                                    break;
                            }
                        } else {
                            line.append(getNameValue("SRC", 0));
                            line.append(getNameValue("SRP", 0));
                        }
                    } else {
                        line.append(getNameValue("SRC", 0));
                        line.append(getNameValue("SRP", 0));
                    }
                    if (invoiceLineProduct != null && invoiceLineProduct.getDeliverySchemeCode() != null) {
                        line.append(getNameValue("FC", getTextToExport(invoiceLineProduct.getDeliverySchemeCode())));
                    } else {
                        line.append(getNameValue("FC", ""));
                    }

                    if (invoiceLineProduct != null) {
                        // Types 3 and 4 write quantities with floatFormat; other types use
                        // integerFormat.
                        if (invoiceLine.getInvoiceLineType().getID() == 4L
                                || invoiceLine.getInvoiceLineType().getID() == 3L) {
                            line.append(getNameValue("DQ", floatFormat.format(invoiceLineProduct.getDeliveredQty()))
                                    + getNameValue("IQ", floatFormat.format(invoiceLineProduct.getInventoryQty())));
                        } else {
                            // -999.0 is treated as a marker value: it yields an empty DQ, but an
                            // IQ of "0".
                            if (invoiceLineProduct.getDeliveredQty() == -999.0) {
                                line.append(getNameValue("DQ", ""));
                            } else {
                                if (invoiceLine.getInvoiceLineType().getID() == 7L
                                        || invoiceLine.getInvoiceLineType().getID() == 8L) {
                                    line.append(getNameValue("DQ", "0"));
                                } else {
                                    line.append(getNameValue("DQ", integerFormat.format(invoiceLineProduct.getDeliveredQty())));
                                }
                            }
                            if (invoiceLineProduct.getInventoryQty() == -999.0) {
                                line.append(getNameValue("IQ", "0"));
                            } else {
                                line.append(getNameValue("IQ", integerFormat.format(invoiceLineProduct.getInventoryQty())));
                            }
                        }
                    } else {
                        line.append(getNameValue("DQ", "0")
                                + getNameValue("IQ", "0"));
                    }

                    if (invoiceLine.getInvoiceLineType().getID() == 4L
                            || invoiceLine.getInvoiceLineType().getID() == 3L) {
                        line.append(getNameValue("PBQ", floatFormat.format(invoiceLine.getBilledQty()))
                                + getNameValue("AQ", floatFormat.format(invoiceLine.getAdjustmentBilledQty())));
                    } else {
                        line.append(getNameValue("PBQ", integerFormat.format(invoiceLine.getBilledQty()))
                                + getNameValue("AQ", integerFormat.format(invoiceLine.getAdjustmentBilledQty())));
                    }
                    if (invoiceLineProduct != null) {
                        line.append(getNameValue("ADQ", floatFormat.format(invoiceLineProduct.getAdjustmentDeliveredQty())));
                    } else {
                        line.append(getNameValue("ADQ", "0.0"));
                    }
                    
                    // Net price applies the discount percentage: price 10, discount 15 gives 10 *
                    // 85 / 100 = 8.5.
                    double netPrice = (invoiceLine.getPrice() * (100 - invoiceLine.getDiscountPercentage()) / 100);
                    line.append(getNameValue("PA", floatFormat.format(invoiceLine.getAmount()), false) //pre billed amount
                            + getNameValue("AA", floatFormat.format(invoiceLine.getAdjustmentReason() == null ? invoiceLine.getAdjustmentAmount() : invoiceLine.getAdjustmentAmount() - invoiceLine.getAmount()), false) //adjustment amount
                            + getNameValue("PR",  priceFormat.format(netPrice), false)); //price per unit
                    
                    if (invoiceLineVarious != null) {
                        line.append(getNameValue("PC", taxPercentageFormat.format(invoiceLineVarious.getPercentage())) //percentage
                                + getNameValue("OA", floatFormat.format(invoiceLineVarious.getOverAmount()), false));// over amount
                    } else {
                        line.append(getNameValue("PC", "0", false)
                                + getNameValue("OA", "0", false));
                    }
                    line.append(getNameValue("ARC", invoiceLine.getAdjustmentReason() == null ? "" : invoiceLine.getAdjustmentReason().getCode())
                            + getNameValue("E", (invoiceLine.isExtend()) ? "Y" : "N", false)
                            + getNameValue("SM", (invoiceLine.isSubjectToMinimum()) ? "Y" : "N", false));
                    
                    // MINA and MAXA are written only for type 16 lines whose charge is not a fixed
                    // amount; a failed lookup silently omits both.
                    if (invoiceLine.getInvoiceLineType().getID() == 16L) {
                        CustomerSpecialCharge csc = null;
                        try {
                            csc = pdCustomerSpecialCharge.getCustomerSpecialChargeMinMaxSpecificOrDefault(invoiceHeader.getCustomer().getID(), invoiceLine.getCode());
                        } catch (Exception ex) {
                            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                        }

                        if (csc != null && !csc.isFixedAmount()) {
                            line.append(getNameValue("MINA", csc.isHasMinim() ? floatFormat.format(csc.getMinimumAmount()) : "", false)
                                    + getNameValue("MAXA", csc.isHasMaxim() ? floatFormat.format(csc.getMaximumAmount()) : "", false));
                        }
                    }

                    //write the special charges
                    ArrayList<String> spCharges = new ArrayList<>();
                    // Only invoice-level special charges also linked to this line are kept, in the
                    // invoice list's order.
                    for (int i = 0; i < invoiceSpecialCharges.size(); i++) {
                        if (lineSpecialCharges.contains(invoiceSpecialCharges.get(i))) {
                            spCharges.add(invoiceSpecialCharges.get(i).toString());
                        }
                    }
                    
                    //pad to five special charge slots
                    for (int i = spCharges.size(); i < 5; i++) {
                        spCharges.add("");
                    }
                    for (int i = 0; i < 5; i++) {
                        line.append(getNameValue("S" + (i + 1), spCharges.get(i)));
                    }

                    //write out the ORC and OQ, left empty
                    line.append(getNameValue("ORC", "") + getNameValue("OQ", "0"));
                    
                    
                    //write out the minimum quantity...
                    double minQty = 0d;
                    int minFreq = 0;
                    double minPerc = 0d;
                    
                    // Minimum values apply only to type 1 lines with billing method 2. A zero
                    // minimum percentage uses the fixed minimum quantity; otherwise it is the
                    // percentage of inventory rounded to a whole number, e.g. 30% of 47 = 14.1
                    // gives 14.
                    if(invoiceLine.getInvoiceLineType().getID() == 1L && billingmethod == 2L && invoiceLineProduct != null){
                        if(invoiceLineProduct.getMinPercentage() == 0){
                            minQty = invoiceLineProduct.getMinQuantity();
                        }else{
                            minQty = ABSUtil.round((invoiceLineProduct.getMinPercentage() * invoiceLineProduct.getInventoryQty())/100, 0);
                        }
                        minPerc = invoiceLineProduct.getMinPercentage();
                        
                        // A failure reading the minimum frequency is ignored and MF stays 0.
                        try {
                            if(invoiceLineProduct.getProductListPerCustomer() != null){
                                minFreq = invoiceLineProduct.getProductListPerCustomer().getMinFrequency();
                            }    
                        } catch (Exception e) {
                        }
                    }
                    line.append(getNameValue("MQ", integerFormat.format(minQty), false) + 
                            getNameValue("MF", minFreq) + 
                            getNameValue("MP", integerFormat.format(minPerc)));

                    //write out the soil exchange...
                    int ser = 0;
                    long qtyToPick = 0l;
                    // Soil exchange needs a type 1 or 2 product line with product, size, finishing
                    // method and product list all present.
                    if ((invoiceLine.getInvoiceLineType().getID() == 1L || invoiceLine.getInvoiceLineType().getID() == 2L)
                            && invoiceLineProduct != null && invoiceLineProduct.getProduct() != null && invoiceLineProduct.getSizeDefinition() != null && invoiceLineProduct.getFinishingMethod() != null
                            && invoiceLineProduct.getProductListPerCustomer() != null) {
                        //check plpc
                        if (invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod() != 3
                                    && invoiceLineProduct.getProductListPerCustomer().isStraightEvenExchange()) {
                            ser = invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod();
                        }
                        if (ser != 0) {
                            // A failed pick quantity lookup leaves QTP at 0 instead of aborting
                            // the export.
                            try {
                                qtyToPick = pdStraightEvenReturn.getQtyToPick(invoiceHeader.getCustomer().getID(), invoiceHeader.getStop().getID(), invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate());
                            } catch (Exception ex) {
                            }
                        }
                    }
                    line.append(getNameValue("SER", integerFormat.format(ser), false) + getNameValue("QTP", integerFormat.format(qtyToPick), false));

                    // PQ is empty for SER 0 or 1 and repeats the pick quantity otherwise.
                    if (ser == 1 || ser == 0) {
                        line.append(getNameValue("PQ", ""));//pick up qty
                    } else {
                        line.append(getNameValue("PQ", integerFormat.format(qtyToPick), false));//pick up qty
                    }
                    
                    //Suppress state tax flag
                    if (invoiceLine.getTaxGroup() != null && customer.getStates() != null && customer.getCountry() != null) {
                        line.append(getNameValue("SST", pdTaxGroup.getSuppressStateTaxForInvoiceLineTaxGroup(customer.getCountry().getID(), invoiceLine.getTaxGroup().getCode(), customer.getStates().getID()), false));
                    } else {
                        line.append(getNameValue("SST", "N", false));
                    }
                    // Each IIS_ROW element is closed by appending "/" followed by ED to its
                    // attributes.
                    line.append("/" + ED); //invoice line ends
                }
            }

            // The closing elements must follow the opening order in reverse: INVS_ROWS, then
            // Invoice, then InvD.
            line.append(ST + "/INVS_ROWS"
                    + ED); //close invoice lines block
            line.append(ST + "/Invoice"
                    + ED);
            line.append(ST + "/InvD"
                    + ED);
            return line;
        } catch (Exception ex) {
            writeInLog(ex.getMessage(), 3, ex);
            return null;
        }
    }
    
}
