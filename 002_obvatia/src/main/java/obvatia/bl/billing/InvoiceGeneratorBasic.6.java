package obvatia.bl.billing;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator_OldMechanism {

    /**
     * Depending on percentageAfterDepreciation the items beyond their lifetime are handled differently:
     * when percentageAfterDepreciation = 100% they are put on the normal lines together with the rented items,
     * when percentageAfterDepreciation = 0 they are not put on any line,
     * otherwise they are put on the beyond lines.
     */
    public void createCCLinesFromSQItemInCirculation(long qtyRentedPerPiece, long qtyBeyondLifeTimeCirc, CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList costCenterReportBeyondLines, ArrayList costCenterInvoiceBeyondLines, int year, int week, float percentageAfterDepreciation) {
        // Passes zero deposit stock and null deposit lists, so the overload below skips the
        // deposit stock lines.
        createCCLinesFromSQItemInCirculation(qtyRentedPerPiece, qtyBeyondLifeTimeCirc, 0, costCenter, costCenterReportLines, costCenterInvoiceLines, costCenterReportBeyondLines, costCenterInvoiceBeyondLines, null, null, year, week, percentageAfterDepreciation);
    }

    /*
     * Lines are grouped per price and budget code.
     * Delivered qty's are only updated on the normal lines, when updateDelQty is set.
     * When rentReturnPoolItems is set only the pool lines are created.
     */
    public void createCCLinesFromSQItemInCirculation(long qtyRentedPerPiece, long qtyBeyondLifeTimeCirc, long qtyDepositStock, long qtyRentedPerPiecePool, long qtyFreeOfCharge, CostCenter costCenter, java.util.Hashtable costCenterReportLinesPerPrice, java.util.Hashtable costCenterInvoiceLinesPerPrice, java.util.Hashtable costCenterReportBeyondLinesPerPrice, java.util.Hashtable costCenterInvoiceBeyondLinesPerPrice, java.util.Hashtable costCenterReportDepositStockLinesPerPrice, java.util.Hashtable costCenterInvoiceDepositStockLinesPerPrice, java.util.Hashtable costCenterReportLinesPerPricePool, java.util.Hashtable costCenterInvoiceLinesPerPricePool, ArrayList costCenterReportLinesFreeOfCharge, ArrayList costCenterInvoiceLinesFreeOfCharge, int year, int week, float percentageAfterDepreciation, double price, double deliveredQty, boolean updateDelQty, boolean rentReturnPoolItems,
            String budgetCode, BusinessUnit processBU,
            Hashtable invoicelineActivitiesPerProcBU_PerPrice, Hashtable invoicelineActivitiesBeyondPerProcBU_PerPrice, Hashtable invoicelineActivitiesDepositStockPerProcBU_PerPrice, Hashtable invoicelineActivitiesFreeOfChargePerProcBU) {

        if (!rentReturnPoolItems) {
            if (qtyRentedPerPiece != 0 || qtyBeyondLifeTimeCirc != 0) {
                // An exact float comparison: only the values 100.0f and 0.0f take the special
                // branches. Any other percentage, including 99.99f, goes to the beyond lines.
                if (percentageAfterDepreciation == 100.0f) {
                    // At 100% the beyond-lifetime items are added to the normal lines together
                    // with the rented items, as one quantity.
                    insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, qtyRentedPerPiece + qtyBeyondLifeTimeCirc, price, budgetCode);
                    insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, qtyRentedPerPiece + qtyBeyondLifeTimeCirc, price, deliveredQty, updateDelQty, false, 0.0, budgetCode);
                    // update invoiceLineActivityPerProcBU
                    if (processBU != null) {
                        insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, processBU, year, week, qtyRentedPerPiece + qtyBeyondLifeTimeCirc, 0, price, budgetCode, costCenter);
                    }
                } else if (percentageAfterDepreciation == 0.0f) {
                    // At 0% the beyond-lifetime quantity is dropped entirely, and only rented
                    // items are billed.
                    if (qtyRentedPerPiece != 0) {
                        insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, qtyRentedPerPiece, price, budgetCode);
                        insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, qtyRentedPerPiece, price, deliveredQty, updateDelQty, false, 0.0, budgetCode);
                        // update invoiceLineActivityPerProcBU
                        if (processBU != null) {
                            insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, processBU, year, week, qtyRentedPerPiece, 0, price, budgetCode, costCenter);
                        }
                    }

                } else {
                    if (qtyRentedPerPiece != 0) {
                        insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, qtyRentedPerPiece, price, budgetCode);
                        insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, qtyRentedPerPiece, price, deliveredQty, updateDelQty, false, 0.0, budgetCode);
                        // update invoiceLineActivityPerProcBU
                        if (processBU != null) {
                            insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, processBU, year, week, qtyRentedPerPiece, 0, price, budgetCode, costCenter);
                        }
                    }
                    if (qtyBeyondLifeTimeCirc != 0) {
                        insertOrUpdateCostCenterReportHTBudget(costCenterReportBeyondLinesPerPrice, costCenter, year, week, qtyBeyondLifeTimeCirc, price, budgetCode);
                        // Beyond lines never update the delivered quantity. The delivered qty and
                        // the update flag are passed as 0 and false.
                        insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceBeyondLinesPerPrice, costCenter, qtyBeyondLifeTimeCirc, price, 0, false, false, 0.0, budgetCode);
                        // update invoiceLineActivityPerProcBU
                        if (processBU != null) {
                            insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesBeyondPerProcBU_PerPrice, processBU, year, week, qtyBeyondLifeTimeCirc, 0, price, budgetCode, costCenter);
                        }
                    }
                }
            }

            // Only the report map is checked for null before the deposit stock lines are written.
            // The invoice map is used unchecked, so callers pass both or neither.
            if (qtyDepositStock != 0 && costCenterReportDepositStockLinesPerPrice != null) {
                insertOrUpdateCostCenterReportHTBudget(costCenterReportDepositStockLinesPerPrice, costCenter, year, week, qtyDepositStock, price, budgetCode);
                insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceDepositStockLinesPerPrice, costCenter, qtyDepositStock, price, 0, false, false, 0.0, budgetCode);
                // update invoiceLineActivityPerProcBU
                if (processBU != null) {
                    insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesDepositStockPerProcBU_PerPrice, processBU, year, week, qtyDepositStock, 0, price, budgetCode, costCenter);
                }
            }
            // Unlike the other quantities, free-of-charge items are added only when the quantity
            // is positive, so negative corrections are ignored here.
            if (qtyFreeOfCharge > 0 && costCenterReportLinesFreeOfCharge != null) {
                insertOrUpdateCostCenterReport(costCenterReportLinesFreeOfCharge, costCenter, year, week, qtyFreeOfCharge);
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesFreeOfCharge, costCenter, qtyFreeOfCharge);

                // update invoiceLineActivityPerProcBU
                if (processBU != null) {
                    // Free-of-charge activities carry a price of 0, so they all fall under the
                    // single Double key 0.0.
                    insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoicelineActivitiesFreeOfChargePerProcBU, processBU, year, week, qtyFreeOfCharge, 0, 0, costCenter);
                }
            }

        } else {
            // In pool mode only the pool lines are written. The rented, beyond, deposit and
            // free-of-charge quantities are ignored, and no activities per business unit are
            // recorded.
            if (qtyRentedPerPiecePool != 0 && (costCenterReportLinesPerPricePool != null && costCenterInvoiceLinesPerPricePool != null)) {
                insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPricePool, costCenter, year, week, qtyRentedPerPiecePool, price, budgetCode);
                insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPricePool, costCenter, qtyRentedPerPiecePool, price, 0, false, false, 0.0, budgetCode);
            }

        }
    }

    /**
     * Depending on percentageAfterDepreciation the items beyond their lifetime are handled differently:
     * when percentageAfterDepreciation = 100% they are put on the normal lines together with the rented items,
     * when percentageAfterDepreciation = 0 they are not put on any line,
     * otherwise they are put on the beyond lines.
     */
    public void createCCLinesFromSQItemInCirculation(long qtyRentedPerPiece, long qtyBeyondLifeTimeCirc, long qtyDepositStock, CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList costCenterReportBeyondLines, ArrayList costCenterInvoiceBeyondLines, ArrayList costCenterReportDepositStockLines, ArrayList costCenterInvoiceDepositStockLines, int year, int week, float percentageAfterDepreciation) {

        // At least one of the two quantities must be nonzero. The branches below then skip a zero
        // part separately.
        if (qtyRentedPerPiece != 0 || qtyBeyondLifeTimeCirc != 0) {
            if (percentageAfterDepreciation == 100.0f) {
                insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, qtyRentedPerPiece + qtyBeyondLifeTimeCirc);
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qtyRentedPerPiece + qtyBeyondLifeTimeCirc);
            } else if (percentageAfterDepreciation == 0.0f) {
                if (qtyRentedPerPiece != 0) {
                    insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, qtyRentedPerPiece);
                    insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qtyRentedPerPiece);
                }
            } else {
                if (qtyRentedPerPiece != 0) {
                    insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, qtyRentedPerPiece);
                    insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qtyRentedPerPiece);
                }
                if (qtyBeyondLifeTimeCirc != 0) {
                    insertOrUpdateCostCenterReport(costCenterReportBeyondLines, costCenter, year, week, qtyBeyondLifeTimeCirc);
                    insertOrUpdateCostCenterInvoice(costCenterInvoiceBeyondLines, costCenter, qtyBeyondLifeTimeCirc);
                }
            }
        }

        // Both deposit stock lists must be present; when either is null the deposit quantity is
        // silently skipped.
        if (qtyDepositStock != 0 && costCenterReportDepositStockLines != null && costCenterInvoiceDepositStockLines != null) {
            insertOrUpdateCostCenterReport(costCenterReportDepositStockLines, costCenter, year, week, qtyDepositStock);
            insertOrUpdateCostCenterInvoice(costCenterInvoiceDepositStockLines, costCenter, qtyDepositStock);
        }
    }

    /**
     *
     * Check if the costcenterReport line already exists, when not create new line, else just update the amount of 
     * existing one
     *
     */
    protected void createCCLinesHT(CostCenter costCenter, Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, int year, int week, double billedQty, double price) {

        // A zero billed qty creates no line, so no empty report or invoice lines appear. Negative
        // quantities are still applied.
        if (billedQty != 0) {
            insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, costCenter, year, week, billedQty, price);
            insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, billedQty, price);
        }
    }

    /**
     *
     * Check if the costcenterReport line already exists, when not create new line, else just update the amount of 
     * existing one
     *
     */
    protected void createCCLinesHTBudget(CostCenter costCenter, Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, int year, int week, double billedQty, double price, String budget) {

        if (billedQty != 0) {
            insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, billedQty, price, budget);
            // The delivered quantity is never updated through this path.
            insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, billedQty, price, 0, false, false, 0.0, budget);
        }
    }

    /**
     * Check if the costcenterReport line already exists, when not create new line, else just update the amount of existing one
     */
    protected void createCCLines(CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, int year, int week, double billedQty) {
        // The delivered qty equals the billed qty here, but with updateDelQty false the passed
        // value is not applied.
        createCCLines(costCenter, costCenterReportLines, costCenterInvoiceLines, year, week, billedQty, billedQty, false);
    }

    /**
     * Check if the costcenterReport line already exists, when not create new line, else just update the amount of existing one
     */
    protected void createCCLines(CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, int year, int week, double billedQty, double deliveredQty, boolean updateDelQty) {

        if (billedQty != 0) {
            insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, billedQty);
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, billedQty, deliveredQty, updateDelQty);
        }
    }

    /*
     * Merge two lists of costCenterReport lines
     * update the amount of existing lines
     */
    protected void mergeCostCenterReportLines(ArrayList costCenterReportLines_To, ArrayList costCenterReportLines_From) {

        CostCenterReport ccr;

        for (Iterator it = costCenterReportLines_From.iterator(); it.hasNext();) {
            ccr = (CostCenterReport) it.next();
            // Each source line's quantity and amount are added into a matching target line, or
            // copied as a new one. The source list is left unchanged.
            insertOrUpdateCostCenterReport(costCenterReportLines_To, ccr.getCostCenter(), ccr.getYear(), ccr.getWeek(), ccr.getQuantity(), ccr.getAmount());
        }

    }

    /*
     * Merge two lists of costCenterInvoice lines
     * update the amount of existing lines
     */
    protected void mergeCostCenterInvoiceLines(ArrayList costCenterInvoiceLines_To, ArrayList costCenterInvoiceLines_From) {
        CostCenterInvoiceLine ccil;

        for (Iterator it = costCenterInvoiceLines_From.iterator(); it.hasNext();) {
            ccil = (CostCenterInvoiceLine) it.next();
            // Merging never carries the delivered quantity over, because 0 and false are passed
            // for it.
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_To, ccil.getCostCenter(), ccil.getQuantity(), ccil.getAmount(), 0, false);
        }

    }

    /* 
     * Merge two invoiceLineAdditions
     * update the amount of existing lines
     */
    protected void mergeInvoiceLineAdditions(ArrayList invoiceLineAdditions_To, ArrayList invoiceLineAdditions_From) {

        InvoiceLineAddition ila;

        for (Iterator it = invoiceLineAdditions_From.iterator(); it.hasNext();) {
            ila = (InvoiceLineAddition) it.next();

            //insert new addition line
            insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_To, ila.getWearerEmployment(), ila.getYear(), ila.getWeek(), ila.getQuantity(), ila.getSequenceNumber());
        }
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty and amount of existing one
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(Hashtable invoicelineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, int year, int week, double quantity, double amount, double price, CostCenter cc) {

        // Keyed by the boxed price alone, so a Double key differs from the KeyStructure keys used
        // by the budget variants. The two kinds of map must not be mixed.
        ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get((Double) price);
        if (invoicelineActivitiesPerProcBU == null) {
            invoicelineActivitiesPerProcBU = new ArrayList();
        }

        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, procBU, cc, year, week, quantity, amount);

        // The list is put back every time because a new list created above is not yet in the map.
        // For an existing list this put is harmless.
        invoicelineActivitiesPerProcBU_PerPrice.put((Double) price, invoicelineActivitiesPerProcBU);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty and amount of existing one
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(Hashtable invoicelineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, int year, int week, double quantity, double amount, double price, String budgetCode, CostCenter cc) {
        // The key combines budget code and price, so the same price under two budget codes gives
        // separate activity lists. Its third part is always the empty string here.
        KeyStructure key = new KeyStructure(budgetCode, price, "");
        ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
        if (invoicelineActivitiesPerProcBU == null) {
            invoicelineActivitiesPerProcBU = new ArrayList();
        }

        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, procBU, cc, year, week, quantity, amount);

        invoicelineActivitiesPerProcBU_PerPrice.put(key, invoicelineActivitiesPerProcBU);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty of existing one
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(Hashtable invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, java.sql.Date date, double quantity, double price) {
        // A null cost center lets the lookup match a line for the same business unit and week
        // whatever its cost center.
        insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoiceLineActivitiesPerProcBU_PerPrice, procBU, null, date, quantity, price);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty of existing one
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(Hashtable invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU,
            CostCenter costCenter, java.sql.Date date, double quantity, double price) {
        ArrayList invoiceLineActivitiesPerProcBU = (ArrayList) invoiceLineActivitiesPerProcBU_PerPrice.get((Double) price);
        if (invoiceLineActivitiesPerProcBU == null) {
            invoiceLineActivitiesPerProcBU = new ArrayList();
        }

        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, costCenter, date, quantity);

        invoiceLineActivitiesPerProcBU_PerPrice.put((Double) price, invoiceLineActivitiesPerProcBU);
    }

    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(Hashtable invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, CostCenter costCenter, java.sql.Date date, double quantity, double price, String budget) {
        KeyStructure key = new KeyStructure(budget, price, "");
        ArrayList invoiceLineActivitiesPerProcBU = (ArrayList) invoiceLineActivitiesPerProcBU_PerPrice.get(key);
        if (invoiceLineActivitiesPerProcBU == null) {
            invoiceLineActivitiesPerProcBU = new ArrayList();
        }

        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, costCenter, date, quantity);

        invoiceLineActivitiesPerProcBU_PerPrice.put(key, invoiceLineActivitiesPerProcBU);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty of existing one
     * (the billed qty is capped at minimumQty)
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_Excess(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, java.sql.Date date, double quantity, double minimumQty) {
        InvoiceLineActivity ilA;
        // Year and week come from the same date. The week-based year is used, so a date in an
        // early-January week counted in the previous year stays with that year.
        int year = ABSUtil.getYearNumberOfWeek(date);
        int week = ABSUtil.getWeekNumber(date);

        for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();) {
            ilA = (InvoiceLineActivity) it.next();

            // Unlike the other lookups this ignores the cost center, so one line per business
            // unit, year and week collects all quantities.
            if (ilA.getProcessingBusinessUnit() != null && procBU != null && ilA.getProcessingBusinessUnit().getID() == procBU.getID() && ilA.getYear() == year && ilA.getWeek() == week) {
                // The cap is applied to the running sum, so the billed qty never exceeds
                // minimumQty. For example, with minimumQty 10, an existing 7 and a quantity of 5
                // give 10, not 12.
                ilA.setBilledQty(ilA.getBilledQty() + quantity > minimumQty ? minimumQty : ilA.getBilledQty() + quantity);
                return;
            }
        } //end for

        //no line found : create new one
        InvoiceLineActivity ilA1 = new InvoiceLineActivity();
        ilA1.setProcessingBusinessUnit(procBU);
        ilA1.setYear(year);
        ilA1.setWeek(week);
        // A new line gets the same cap, so a first quantity of 15 against a minimumQty of 10 is
        // stored as 10.
        ilA1.setBilledQty(quantity > minimumQty ? minimumQty : quantity);

        invoiceLineActivitiesPerProcBU.add(ilA1);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty of existing one
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, java.sql.Date date, double quantity) {
        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, null, date, quantity);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty of existing one
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, CostCenter costCenter, java.sql.Date date, double quantity) {

        int year = ABSUtil.getYearNumberOfWeek(date);
        int week = ABSUtil.getWeekNumber(date);

        // Passes false, so zero-quantity lines are kept.
        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, costCenter, year, week, quantity, false);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty of existing one
     * When removeZeroQtyLine is true the matching line is removed from invoiceLineActivitiesPerProcBU once its billed qty is zero
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, CostCenter costCenter, int year, int week, double quantity, boolean removeZeroQtyLine) {
        InvoiceLineActivity ilA;
        for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();) {
            ilA = (InvoiceLineActivity) it.next();

            // Matches only when both sides have a processing business unit with the same ID and
            // the same year and week. A null costCenter argument matches a line with any cost
            // center, but a non-null one needs an equal cost center ID. A line without a cost
            // center is never matched by a non-null costCenter.
            if (ilA.getProcessingBusinessUnit() != null && procBU != null && ilA.getProcessingBusinessUnit().getID() == procBU.getID() && ilA.getYear() == year && ilA.getWeek() == week && !((costCenter != null) && ((ilA.getCostCenter() == null) || ilA.getCostCenter().getID() != costCenter.getID()))) {
                ilA.setBilledQty(ilA.getBilledQty() + quantity);
                // The line is removed only on exactly 0.0, so a negative quantity that brings the
                // billed qty back to zero clears it. A sum left at a tiny nonzero value by double
                // rounding is kept.
                if (removeZeroQtyLine && ilA.getBilledQty() == 0) {
                    // Removing through the iterator is the only way to drop the element inside
                    // this loop without a ConcurrentModificationException.
                    it.remove();
                }
                return;
            }
        } //end for

        //no line found : create new one
        InvoiceLineActivity ilA1 = new InvoiceLineActivity();
        ilA1.setProcessingBusinessUnit(procBU);
        ilA1.setCostCenter(costCenter);
        ilA1.setYear(year);
        ilA1.setWeek(week);
        ilA1.setBilledQty(quantity);

        invoiceLineActivitiesPerProcBU.add(ilA1);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty and amount of existing one
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, CostCenter costCenter, int year, int week, double quantity, double amount) {
        // The new list is only local and is not returned, so lines added to it are lost. Callers
        // that keep the result pass a non-null list.
        if (invoiceLineActivitiesPerProcBU == null) {
            invoiceLineActivitiesPerProcBU = new ArrayList();
        }
        InvoiceLineActivity ilA;
        for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();) {
            ilA = (InvoiceLineActivity) it.next();

            if (ilA.getProcessingBusinessUnit() != null && procBU != null && ilA.getProcessingBusinessUnit().getID() == procBU.getID() && ilA.getYear() == year && ilA.getWeek() == week && !((costCenter != null) && ((ilA.getCostCenter() == null) || ilA.getCostCenter().getID() != costCenter.getID()))) {
                ilA.setBilledQty(ilA.getBilledQty() + quantity);
                ilA.setAmount(ilA.getAmount() + amount);
                return;
            }
        } //end for

        //no line found : create new one
        InvoiceLineActivity ilA1 = new InvoiceLineActivity();
        ilA1.setProcessingBusinessUnit(procBU);
        ilA1.setCostCenter(costCenter);
        ilA1.setYear(year);
        ilA1.setWeek(week);
        ilA1.setBilledQty(quantity);
        ilA1.setAmount(amount);

        invoiceLineActivitiesPerProcBU.add(ilA1);
    }
    protected double processInvoiceLineActivitiesPerProc(ArrayList invoiceLineActivitiesPerProcBU, double price, double discount, int decimals, int priceFactor) {
        if (invoiceLineActivitiesPerProcBU == null) {
            return 0;
        }
        // Zero is returned for a null list without processing.
        return processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, discount, decimals, true, priceFactor, false, null, 1);
    }
}
