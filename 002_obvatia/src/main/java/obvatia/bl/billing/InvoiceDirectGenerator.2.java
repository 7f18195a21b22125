package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism {

    private ScheduledProcessLogFile logProcessing = null;

    private boolean hasSoilTickets;

    /**
     * Adds US sales tax lines (state, city, county) for tax types 1 to 3 and returns the last line
     * number used. Nothing is added when the invoice has no lines or the customer has no state.
     */
    public int addTaxGroupLinesUS(Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber) throws ServerArchipelException {
        if ((invoiceHeader.getInvoiceLines() != null) && (invoiceHeader.getInvoiceLines().size() != 0) && (customer.getStates() != null)) {
            boolean isAMM = (CustomerCode.AMM.getCode()).equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

            // Indexed by invoice line type ID, 1 to 34; slot 0 stays null. A line type ID outside
            // 0 to 34 would throw ArrayIndexOutOfBoundsException at the lookups below.
            ArrayList[] allowedTaxGroups = new ArrayList[35];
            allowedTaxGroups[0] = null;

            for (int ilt = 1; ilt <= 34; ilt++) {
                allowedTaxGroups[ilt] = pdTaxGroup.loadStatesTaxGroups(customer.getStates().getID(), ilt);
            }

            TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(allowedTaxGroups, -1L, customer.getCountry().getID());

            Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(customer.getCountry().getID());
            
            Iterator it = null;
            
            // Indexed by tax type, so tax types must lie in 0 to 3; only 1 to 3 produce tax lines.
            // amount sums every taxable line, amountForState only lines whose tax group the state
            // does not suppress.
            double[] amount = new double[4];
            double[] amountForState = new double[4];
            boolean[] createTaxLine = new boolean[4];
            boolean[] existsTaxGroupNotSuppressed = new boolean[4];
            for (int i = 0; i < 4; i++) {
                amount[i] = 0;
                amountForState[i] = 0;
                createTaxLine[i] = false;
                existsTaxGroupNotSuppressed[i] = false;
            }
            
            loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
            // Assumes loadStatesTaxGroup leaves an entry for this state; a null list would throw
            // on the contains call further down.
            ArrayList suppressPerTaxGroup = (ArrayList)suppressTaxesPerStatePerTaxGroup.get(invoiceHeader.getCustomer().getStates());

            for (it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {
                InvoiceLine invoiceLine = (InvoiceLine)it.next();

                // A line with no tax group first takes the group mapped to its "type*subtype" key,
                // but only if the state allows that group for the line type; otherwise it falls
                // back to the default group of the line type.
                if (invoiceLine.getTaxGroup() == null) {
                    if ((taxGroupPerInvoiceLineSubtype != null) && (taxGroupPerInvoiceLineSubtype.size() > 0)) {

                        String key = new StringBuilder(String.valueOf(invoiceLine.getInvoiceLineType().getType())).append("*").append(invoiceLine.getInvoiceLineSubType()).toString();
                        TaxGroup taxGroup = (TaxGroup)taxGroupPerInvoiceLineSubtype.get(key);

                        if ((taxGroup != null) && (allowedTaxGroups[(int)invoiceLine.getInvoiceLineType().getID()] != null) && (allowedTaxGroups[((int)invoiceLine.getInvoiceLineType().getID())].contains(taxGroup))) {
                            invoiceLine.setTaxGroup(taxGroup);
                        }

                    }

                    if (invoiceLine.getTaxGroup() == null)
                        invoiceLine.setTaxGroup(taxGroups[invoiceLine.getInvoiceLineType().getType()]);

                } else if ((allowedTaxGroups[(int)invoiceLine.getInvoiceLineType().getID()] != null) && (!(allowedTaxGroups[((int)invoiceLine.getInvoiceLineType().getID())].contains(invoiceLine.getTaxGroup())))) {
                    invoiceLine.setTaxGroup(null);
                }

                invoiceLine.setTaxType(invoiceLine.getInvoiceLineType().getTaxType());

                // For AMM only: lines of type 1, subtype 0 to 5, in a state whose code starts with
                // "AL" and with tax group 05, 09 or 11 are moved to tax type 3, overriding the
                // type of the line.
                if ((isAMM) && (invoiceLine.getInvoiceHeader().getCustomer()!= null) && (invoiceLine.getInvoiceHeader().getCustomer().getStates() != null)) {
                    if ((invoiceLine.getInvoiceHeader().getCustomer().getStates().getCode().startsWith("AL")) && (invoiceLine.getTaxGroup() != null) && ((invoiceLine.getTaxGroup().getCode().equals("05")) || (invoiceLine.getTaxGroup().getCode().equals("09")) || (invoiceLine.getTaxGroup().getCode().equals("11"))) && ((invoiceLine.getInvoiceLineType().getID() == 1L) 
                            && ((invoiceLine.getInvoiceLineSubType() == 0L) || (invoiceLine.getInvoiceLineSubType() == 1L) || (invoiceLine.getInvoiceLineSubType() == 2L) || (invoiceLine.getInvoiceLineSubType() == 3L) || (invoiceLine.getInvoiceLineSubType() == 4L) || (invoiceLine.getInvoiceLineSubType() == 5L))))
                    {
                        invoiceLine.setTaxType(3);
                    }
                }

                // Only extended lines with a tax group, for a customer whose country is taxable,
                // count toward the totals.
                if ((invoiceLine.isExtend()) && (invoiceLine.getTaxGroup() != null) && (pdCountry.getTaxableCountry(invoiceHeader.getCustomer().getCountry().getID(), false) != null)) {
                    amount[invoiceLine.getTaxType()] += invoiceLine.getAmount();

                    if (!(suppressPerTaxGroup.contains(invoiceLine.getTaxGroup()))) {
                        amountForState[invoiceLine.getTaxType()] += invoiceLine.getAmount();
                        existsTaxGroupNotSuppressed[invoiceLine.getTaxType()] = true;
                    }

                    createTaxLine[invoiceLine.getTaxType()] = true;
                }

            }

            for (int taxType = 1; taxType <= 3; taxType++) {
                if (!(createTaxLine[taxType])) {
                    continue;
                }

                InvoiceLineVarious invoiceLine = null;
                String taxText = "";

                switch (taxType) {
                    case 1:
                        taxText = "Tax";
                        break;

                    case 2:
                        taxText = "Tax";
                        break;

                    case 3:
                        taxText = "Tax";
                        break;

                    default:
                        break;
                }


                // A zero state base with zeroLines off adds no state line, yet still takes up a
                // line number unless tax is split on the invoice, so the city and county lines
                // below get their own number.
                if ((amountForState[taxType] == 0) && (!(zeroLines))) {
                    if (!(customer.getStates().isSplitTaxOnInvoice()))
                        ++lastLineNumber;
                } else {
                    // State tax = state base x rate / 100, rounded to the currency decimals; e.g.
                    // 250.00 at 6.5 gives 16.25. The shown rate is 0 when every contributing tax
                    // group is suppressed.
                    invoiceLine = createVariousInvoiceLine(invoiceLineTypes[18], invoiceHeader, customer.getStates().getCode(), new StringBuilder(String.valueOf(customer.getStates().getCode())).append(" ").append(taxText).toString(), ABSUtil.round(amountForState[taxType] * customer.getStates().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate()) / 100.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), !(existsTaxGroupNotSuppressed[taxType]) ? 0.0 : customer.getStates().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate()), (deliveryDaysUS) ? true : customer.getPaymentMethod() == 1, null, null, null, 0.0, null, null, invoiceHeader.getInvoiceBusinessUnit().getID());
                    invoiceLine.setOverAmount(ABSUtil.round(amountForState[taxType], invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    ++lastLineNumber;
                    invoiceLine.setLineNumber(lastLineNumber);
                    invoiceLine.setTaxType(taxType);
                    (invoiceHeader.getInvoiceLines()).add(invoiceLine);
                }

                // City and county tax apply to the full base, suppressed groups included, and
                // their amount is not rounded here. Without split tax they reuse the line number
                // of the state line.
                if (customer.getCityTaxAuthority() != null) {
                    double localPerc = customer.getCityTaxAuthority().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());

                    if (localPerc != 0.0) {
                        invoiceLine = createVariousInvoiceLine(invoiceLineTypes[18], invoiceHeader, customer.getCityTaxAuthority().getTaxAuthorityCode(), new StringBuilder(String.valueOf(customer.getCityTaxAuthority().getName())).append(" ").append(taxText).toString(), amount[taxType] * localPerc / 100.0, localPerc, (deliveryDaysUS) ? true : customer.getPaymentMethod() == 1, null, null, null, 0.0, null, null, session.getCurrentBusinessUnit().getID());
                        invoiceLine.setOverAmount(ABSUtil.round(amount[taxType], invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                        if (customer.getStates().isSplitTaxOnInvoice())
                            ++lastLineNumber;
                        invoiceLine.setLineNumber(lastLineNumber);
                        invoiceLine.setTaxType(taxType);
                        (invoiceHeader.getInvoiceLines()).add(invoiceLine);

                        // Without a code, the line takes at most the first 11 characters of the
                        // authority name; e.g. a 20-character name keeps 11.
                        if (invoiceLine.getCode() == null) {
                            String sName = customer.getCityTaxAuthority().getName();

                            if ((sName != null) && (sName.length() > 0))
                                invoiceLine.setCode(sName.substring(0, Math.min(sName.length(), 11)));
                        }

                    }

                }

                if (customer.getCountyTaxAuthority() != null) {
                    double localPerc = customer.getCountyTaxAuthority().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());

                    if (localPerc != 0.0) {
                        invoiceLine = createVariousInvoiceLine(invoiceLineTypes[18], invoiceHeader, customer.getCountyTaxAuthority().getTaxAuthorityCode(), new StringBuilder(String.valueOf(customer.getCountyTaxAuthority().getName())).append(" ").append(taxText).toString(), amount[taxType] * localPerc / 100.0, localPerc, (deliveryDaysUS) ? true : customer.getPaymentMethod() == 1, null, null, null, 0.0, null, null, session.getCurrentBusinessUnit().getID());
                        invoiceLine.setOverAmount(ABSUtil.round(amount[taxType], invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                        if (customer.getStates().isSplitTaxOnInvoice())
                            ++lastLineNumber;
                        invoiceLine.setLineNumber(lastLineNumber);
                        invoiceLine.setTaxType(taxType);
                        (invoiceHeader.getInvoiceLines()).add(invoiceLine);

                        if (invoiceLine.getCode() == null) {
                            String sName = customer.getCountyTaxAuthority().getName();

                            if ((sName != null) && (sName.length() > 0))
                                invoiceLine.setCode(sName.substring(0, Math.min(sName.length(), 11)));
                        }

                    }

                }

            }

        }

        return lastLineNumber;
    }

    /**
     * Adds one EU tax line per tax group over the extended lines of that group and returns the
     * last line number used.
     */
    public int addTaxGroupLinesEU(Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber) throws ServerArchipelException {
        if ((invoiceHeader.getInvoiceLines() != null) && (invoiceHeader.getInvoiceLines().size() != 0)) {

            TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(null, customer.getID(), customer.getCountry().getID());

            Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(customer.getCountry().getID());

			// Tax group -> list of extended lines in that group. Lines without a group or not
			// extended still have their group set but stay out of the totals.
			Hashtable invLinesTaxed = new Hashtable();
			Iterator it = null;

			for (it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {
				InvoiceLine invoiceLine = (InvoiceLine) it.next();
				TaxGroup taxGroup = invoiceLine.getTaxGroup();
				if (taxGroup == null) {
					if ((taxGroupPerInvoiceLineSubtype != null) && (taxGroupPerInvoiceLineSubtype.size() > 0)) {

						String key = new StringBuilder(String.valueOf(invoiceLine.getInvoiceLineType().getType())).append("*").append(invoiceLine.getInvoiceLineSubType()).toString();
						taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
					}

					if (taxGroup == null)
						taxGroup = taxGroups[invoiceLine.getInvoiceLineType().getType()];
				}

				invoiceLine.setTaxGroup(taxGroup);

				if ((taxGroup == null) || (!(invoiceLine.isExtend())))
					continue;
				ArrayList invLines = (ArrayList) invLinesTaxed.get(taxGroup);
				if (invLines == null) {
					invLines = new ArrayList();
					invLines.add(invoiceLine);
					invLinesTaxed.put(taxGroup, invLines);
				} else {
					invLines.add(invoiceLine);
				}

			}

			Iterator itl = null;

			// Hashtable enumeration order is not defined, so the order of the tax lines, and which
			// line number each gets, can vary between runs.
			for (Enumeration enumIter = invLinesTaxed.keys(); enumIter.hasMoreElements();) {
				TaxGroup taxGroup = (TaxGroup) enumIter.nextElement();
				ArrayList invLines = (ArrayList) invLinesTaxed.get(taxGroup);
				double overAmount = 0.0; // va ser suma de les linies de la mateixa agrupacio
				if (invLines != null) {
					for (itl = invLines.iterator(); itl.hasNext();) {
						InvoiceLine invLine = (InvoiceLine) itl.next();
						overAmount += invLine.getAmount();
					}
				}
				
                // el taxgroup ha de ser del customer que ha generat la factura
				TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(taxGroup.getCode(), invoiceHeader.getCustomer().getCountry().getID());
                // A group with no definition for the country of the invoice customer stops the
                // whole invoice with an exception.
                if (foundTaxGroup == null) {
                    throw new ServerArchipelException(new StringBuilder("Tax group ").append(taxGroup.getCode()).append(" ").append("not defined").toString(), new StringBuilder("Tax group ").append(taxGroup.getCode()).append(" ").append("not defined").toString());
                }
				double factor = foundTaxGroup.getActiveTaxRate(invoiceHeader.getEndDate());
				// A group with a zero rate on the invoice end date adds no line.
				if (factor == 0.0)
					continue;
				InvoiceLineVarious invoiceLine = createVariousInvoiceLine(invoiceLineTypes[18], invoiceHeader, taxGroup.getCode(), taxGroup.getDescription(), ABSUtil.round(overAmount * factor / 100.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), factor, (deliveryDaysUS) ? true : customer.getPaymentMethod() == 1, null, null, null, 0.0, null, null, invoiceHeader.getInvoiceBusinessUnit().getID());
				invoiceLine.setOverAmount(ABSUtil.round(overAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				++lastLineNumber;
				invoiceLine.setLineNumber(lastLineNumber);
				(invoiceHeader.getInvoiceLines()).add(invoiceLine);
			}

            taxGroups = null;
        }
        return lastLineNumber;
    }

    public int addFinanceChargeLines(Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber) throws ServerArchipelException {
        return addFinanceChargeLines(customer, invoiceHeader, lastLineNumber, false);
    }

    /**
     * Adds one line per outstanding finance charge, but only when the invoice has no lines yet and
     * line type 13 is defined.
     */
    public int addFinanceChargeLines(Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, boolean sampleInvoice) throws ServerArchipelException {
        if (!(isInvoiceLineTypeDefined(13)))
            return lastLineNumber;
        if ((invoiceHeader.getInvoiceLines() != null) && (invoiceHeader.getInvoiceLines().isEmpty())) {
            FinanceCharge fc = null;
            CustomerBillingInfo cbi = null;

            // Loads debtor billing info on demand; cbi is used without a null check after that.
            if (customer.getDebtor().getCustomerBillingInfo() == null)
                pdCustomer.loadDebtorInfoForInvoice(customer.getDebtor());
            cbi = customer.getDebtor().getCustomerBillingInfo();

            // Applies only when finance charges are on (flag 1) and the finance charge days are
            // positive.
            if ((cbi.getFinanceChargePutOn() == 1) && (cbi.getFinanceChargeDays() > 0)) {
                ArrayList financeCharges = pdFinanceCharge.getOutstandingFinanceChargesForCustomer(customer.getID(), false);
                if ((financeCharges == null) || (financeCharges.isEmpty()))
                    return lastLineNumber;

                Iterator it = financeCharges.iterator();

                Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(customer.getCountry().getID());
                TaxGroup taxGroup = null;

                if ((taxGroupPerInvoiceLineSubtype != null) && (taxGroupPerInvoiceLineSubtype.size() > 0)) {
                    // The "13*0" mapping is used first, then the default group for line type 13.
                    String key = "13*0";
                    taxGroup = (TaxGroup)taxGroupPerInvoiceLineSubtype.get(key);
                }

                if (taxGroup == null)
                    taxGroup = getTaxGroup(customer, 4, 13L);

                while (it.hasNext()) {
                    fc = (FinanceCharge)it.next();
                    // Charge = amount due x percentage / 100; e.g. 400.00 at 1.5 gives 6.00,
                    // rounded to the currency decimals.
                    double amount = fc.getAmountDue() * fc.getPercentage() / 100.0;

                    InvoiceLineVarious invoiceLine = createVariousInvoiceLine(invoiceLineTypes[13], invoiceHeader, null, getInvLineDescription(invoiceLineTypes[13], invoiceHeader.getCustomer().getLanguage()), ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), fc.getPercentage(), true, taxGroup, fc.getCutOffDate(), null, 0.0, null, null, session.getCurrentBusinessUnit().getID());
                    invoiceLine.setOverAmount(fc.getAmountDue());
                    // A line that rounds to zero or less is left off the invoice, but the charge
                    // is still marked processed below.
                    if (invoiceLine.getAmount() > 0) {
                        ++lastLineNumber;
                        invoiceLine.setLineNumber(lastLineNumber);
                        (invoiceHeader.getInvoiceLines()).add(invoiceLine);
                    }

                    // A sample invoice never marks charges as processed, so they stay outstanding
                    // for a real run.
                    if (!(sampleInvoice)) {
                        fc.setDateProcessed(invoiceHeader.getInvoiceDate());
                        pdFinanceCharge.store(fc);
                    }
                }
            }

            return lastLineNumber;
        }
        return lastLineNumber;
    }

    /**
     * Runs invoices, soil tickets and their export for one route control. Returns the created
     * invoice headers, or null when invoices were not asked for, the route control belongs to
     * another business unit, or an error was caught.
     */
    private ArrayList<InvoiceHeader> processRouteControl(ProxyCallbackProgressListener proxyPL, InvoiceFrequency invoiceFrequency, RouteControl routeControl, int sortingType, boolean invoices, boolean soilTickets, boolean routeList, boolean exportSoilTickets) throws ServerArchipelException {
        String generationType = "Invoice Number";
        try {
            pdRouteControl.loadInfo(routeControl);
            pdRoute.loadInfo(routeControl.getRoute());

            showMessage(proxyPL, logProcessing, new StringBuilder("Process Route Control for Route ").append(routeControl.getRoute().getRouteNumber()).append(", Date ").append(ABSUtil.getDefaultDateFormat().format(routeControl.getDrivingDate())).toString());

            boolean shouldComplete = false;
            ArrayList<InvoiceHeader> ihs = null;

            if (invoices) {
                if (!pdRouteControl.canInvoiceForBU(routeControl.getID(), session.getCurrentBusinessUnit().getID())) {
                    showWarningMessage(proxyPL, logProcessing, "Route Control has already Invoices of another Business Unit connected !");
                    return null;
                }

                ihs = generateInvoices(proxyPL, invoiceFrequency, routeControl, sortingType, routeList);
            }

            if (soilTickets) {
                // Changes the label in the "Maximum ... reached" error, so a sequence failure is
                // reported against the step that was running.
                generationType = "Soil Ticket";
                generateSoilTickets(proxyPL, routeControl, true, routeList, shouldComplete);

            }

            // hasSoilTickets is not set in this method, so the export depends on state already
            // held by this instance.
            if (exportSoilTickets && hasSoilTickets) {
                exportSoilTickets(proxyPL, logProcessing, routeControl);
            }

            return ihs;

        } catch (ProcessCancelledException pce) {
            throw pce;
        } catch (SeqNextValFailure snvfe) {
            showErrorMessage(proxyPL, logProcessing, new StringBuilder( "\tERROR Maximum ").append(generationType).append(" reached !").toString());
            throw snvfe;
        } catch (ServerArchipelException sae) {
            showErrorMessage(proxyPL, logProcessing, new StringBuilder("\tERROR ").append(sae.getOriginalMessage()).toString());
            Transaction.rollback();
        } catch (Exception ex) {
            showErrorMessage(proxyPL, logProcessing, new StringBuilder("\tUnexpected Error ").append(ex.getMessage()).toString());
            ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
            Transaction.rollback();
        }
        return null;
    }

}
