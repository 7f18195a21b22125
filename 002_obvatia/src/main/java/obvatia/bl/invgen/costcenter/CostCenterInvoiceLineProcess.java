package obvatia.bl.invgen.costcenter;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.ProductSizePrice;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Builds and updates invoice lines per cost center
 */
@Service
@Scope("prototype")
public class CostCenterInvoiceLineProcess implements MethodObject {

    CostCenterInvoiceLineProcess() {
    }

    /**
     * Adds quantity and amount to the line of the given cost center, or
     * creates a new line when none exists.
     *
     * @param <code>ArrayList</code> costCenterInvoiceLines
     * @param <code>CostCenter</code> costCenter
     * @param <code>double</code> quantity
     * @param <code>double</code> amount
     * @return <code>void</code>
     * @see CostCenter
     */
    public void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, double quantity, double amount) {
        // The quantity is passed again as the delivered quantity, but with updateDelQty false it
        // is ignored.
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, quantity, false);
    }

    /**
     * Adds quantity to the line of the given cost center, or creates a new
     * line when none exists.
     *
     * @param <code>ArrayList</code> costCenterInvoiceLines
     * @param <code>CostCenter</code> costCenter
     * @param <code>double</code> quantity
     * @return <code>void</code>
     * @see CostCenter
     */
    public void insertOrUpdateCostCenterInvoice(ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines, CostCenter costCenter, double quantity) {
        // Delivered quantity is not updated here; only quantity is added.
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, quantity, false);
    }

    /**
     * Adds quantity (and optionally delivered quantity) to the line of the
     * given cost center, or creates a new line when none exists.
     *
     * @param <code>ArrayList</code> costCenterInvoiceLines
     * @param <code>CostCenter</code> costCenter
     * @param <code>double</code> quantity
     * @param <code>double</code> deliveredQty
     * @param <code>boolean</code> updateDelQty
     * @return <code>void</code>
     * @see CostCenter
     */
    public void insertOrUpdateCostCenterInvoice(ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines, CostCenter costCenter, double quantity, double deliveredQty, boolean updateDelQty) {
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty, false);
    }

    /**
     * Adds quantity (and optionally delivered quantity) to the line of the
     * given cost center, or creates a new line when none exists. An updated
     * line whose quantity becomes zero can be removed.
     *
     * @param <code>ArrayList<CostCenterInvoiceLine></code> costCenterInvoiceLines
     * @param <code>CostCenter</code> costCenter
     * @param <code>double</code> quantity
     * @param <code>double</code> deliveredQty
     * @param <code>boolean</code> updateDelQty
     * @param <code>boolean</code> removeZeroQtyLine
     * @return <code>void</code>
     * @see CostCenter
     */
    public void insertOrUpdateCostCenterInvoice(ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines, CostCenter costCenter, double quantity, double deliveredQty, boolean updateDelQty, boolean removeZeroQtyLine) {

        CostCenterInvoiceLine costReportInfo;

        for (Iterator<CostCenterInvoiceLine> it = costCenterInvoiceLines.iterator(); it.hasNext();) {
            costReportInfo = it.next();
            // Lines are matched by cost center ID only, so each list holds at most one line per
            // cost center as long as every insert goes through these methods; the first match wins
            // and the search stops there.
            if (costReportInfo.getCostCenter().getID() == costCenter.getID()) {
                costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
                if (updateDelQty)
                    costReportInfo.setDeliveredQuantity(costReportInfo.getDeliveredQuantity() + (int) deliveredQty);
                // Removal happens only on an existing line whose summed quantity is exactly zero;
                // a new line created with quantity 0 is kept, and any floating point residue near
                // zero also keeps the line.
                if (removeZeroQtyLine && costReportInfo.getQuantity() == 0)
                    it.remove();
                return;
            }
        }

        CostCenterInvoiceLine newCostReportInfo = new CostCenterInvoiceLine();
        newCostReportInfo.setCostCenter(costCenter);
        newCostReportInfo.setQuantity(quantity);
        if (updateDelQty)
            newCostReportInfo.setDeliveredQuantity((int) deliveredQty);
        costCenterInvoiceLines.add(newCostReportInfo);

    }

    /**
     * Computes and sets the amount of each line and returns the total amount.
     *
     * @param <code>ArrayList</code> costCenterInvoiceLines
     * @param <code>double</code> price
     * @param <code>double</code> discount
     * @param <code>int</code> decimals
     * @param <code>int</code> priceFactor
     * @param <code>double</code> coeff
     * @return <code>double</code>
     */
    public double processCostCenterInvoice(ArrayList costCenterInvoiceLines, double price, double discount, int decimals, int priceFactor, double coeff) {
        return processCostCenterInvoice(costCenterInvoiceLines, price, discount, decimals, priceFactor, false, coeff);
    }

    /**
     * Computes and sets the amount of each line and returns the total amount.
     * A price of -999 leaves the lines untouched.
     *
     * @param <code>ArrayList</code> costCenterInvoiceLines
     * @param <code>double</code> price
     * @param <code>double</code> discount
     * @param <code>int</code> decimals
     * @param <code>int</code> priceFactor
     * @param <code>boolean</code> useRound5
     * @param <code>double</code> coeff
     * @return <code>double</code>
     */
    public double processCostCenterInvoice(ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines, double price, double discount, int decimals, int priceFactor, boolean useRound5, double coeff) {

        // A priceFactor of zero or less is treated as 1, which keeps the division above from
        // dividing by zero or flipping the sign.
        if (priceFactor <= 0) priceFactor = 1;
        double amount = 0;
        double amountLine;

        // Null and empty lists both return 0 without touching anything.
        if (costCenterInvoiceLines == null || costCenterInvoiceLines.size() == 0) {
            return amount;
        }

        CostCenterInvoiceLine costReportInfo;

        for (Iterator<CostCenterInvoiceLine> it = costCenterInvoiceLines.iterator(); it.hasNext(); ) {
            costReportInfo = it.next();
            // A price of -999 skips every line, so their existing amounts stay as they were and
            // the method returns 0.
            if (price != -999) {
                // Line amount is price times coeff, divided by priceFactor, times quantity, less a
                // percentage discount, rounded to decimals; e.g. price 12, coeff 1, priceFactor 4,
                // quantity 10, discount 25 gives 3 * 10 * 75 / 100 = 22.5.
                amountLine = ABSUtil.round((price * coeff / priceFactor) * costReportInfo.getQuantity() * (100 - discount) / 100, decimals);
                if (useRound5) {
                    // With useRound5 the already rounded amount is rounded again to whole units,
                    // so the decimals setting no longer shows in the result.
                    amountLine = ABSUtil.round(amountLine, 0);
                }
                costReportInfo.setAmount(amountLine);
                // The total is summed from the stored line amounts, so it matches what the lines
                // hold after rounding.
                amount += costReportInfo.getAmount();
            }
        }
        return amount;
    }

    /**
     * Adds quantity to the cost center line in the list kept for the given
     * budget code.
     *
     * @param <code>HashMap</code> costCenterInvoiceLinesPerBudget
     * @param <code>CostCenter</code> costCenter
     * @param <code>double</code> quantity
     * @param <code>boolean</code> updateDelQty
     * @param <code>String</code> budgetCode
     * @return <code>void</code>
     * @see CostCenter
     */
    public void insertOrUpdateCostCenterInvoiceBudget(HashMap costCenterInvoiceLinesPerBudget, CostCenter costCenter, double quantity,
                                                      boolean updateDelQty, String budgetCode) {
        //select from Hash map
        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerBudget.get(budgetCode);
        // A missing budget code gets a fresh list, which the put below stores in the map.
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList<>();

        // The same quantity is used as the delivered quantity, and it is added only when
        // updateDelQty is true.
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, quantity, updateDelQty);
        //put back the modified values
        costCenterInvoiceLinesPerBudget.put(budgetCode, costCenterInvoiceLines);
    }

    /**
     * Adds quantity to the cost center line in the list kept for the given
     * product, size and price.
     *
     * @param <code>HashMap<ProductSizePrice, ArrayList<CostCenterInvoiceLine>></code> costCenterInvoiceLinesPerProductSizePrice
     * @param <code>CostCenter</code> costCenter
     * @param <code>double</code> quantity
     * @param <code>double</code> price
     * @param <code>double</code> deliveredQty
     * @param <code>long</code> productID
     * @param <code>long</code> sizeID
     * @return <code>void</code>
     * @see CostCenter
     */
    public void insertOrUpdateCostCenterInvoiceHT(HashMap<ProductSizePrice, ArrayList<CostCenterInvoiceLine>> costCenterInvoiceLinesPerProductSizePrice, CostCenter costCenter,
                                                  double quantity, double price, double deliveredQty, long productID, long sizeID) {

        // The key is built from product, size and price, so lookups depend on ProductSizePrice
        // comparing by these values; otherwise every call would start a new list.
        ProductSizePrice psp = new ProductSizePrice(productID, sizeID, price);
        // select from Hash map
        ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines = costCenterInvoiceLinesPerProductSizePrice.get(psp);
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList<>();

        // Delivered quantity is never updated here, since updateDelQty is passed as false.
        this.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, false);
        // put back the modified values
        costCenterInvoiceLinesPerProductSizePrice.put(psp, costCenterInvoiceLines);
    }

    /**
     * Method to extract a specific cost center's data how these specific cost
     * center data will be returned as ArrayList
     *
     * @param <code>ArrayList<CostCenterInvoiceLine></code> ar
     * @param <code>long</code> costCenterID
     * @return <code>ArrayList<CostCenterInvoiceLine></code>, or null when ar is null or empty
     */
    public ArrayList<CostCenterInvoiceLine> extractCostCenterInvoice(ArrayList<CostCenterInvoiceLine> ar, long costCenterID) {
        // A null or empty input returns null rather than an empty list, while a non-empty input
        // with no match returns an empty list, so callers must handle both.
        if (ar != null && ar.size() > 0) {
            CostCenterInvoiceLine costCenterInvoiceLine;

            ArrayList<CostCenterInvoiceLine> result = new ArrayList<>();
            for (Iterator<CostCenterInvoiceLine> it = ar.iterator(); it.hasNext(); ) {
                costCenterInvoiceLine = it.next();
                // Every matching line is collected, so duplicates for one cost center would all be
                // returned.
                if (costCenterInvoiceLine.getCostCenter().getID() == costCenterID) {
                    result.add(costCenterInvoiceLine);
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Adds quantity, amount (and optionally delivered quantity) to the line of
     * the given cost center, or creates a new line when none exists.
     *
     * @param <code>ArrayList</code> costCenterInvoiceLines
     * @param <code>CostCenter</code> costCenter
     * @param <code>double</code> quantity
     * @param <code>double</code> amount
     * @param <code>double</code> deliveredQty
     * @param <code>boolean</code> updateDelQty
     * @return <code>void</code>
     * @see CostCenter
     */
    public void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, double quantity, double amount, double deliveredQty, boolean updateDelQty) {
        CostCenterInvoiceLine costReportInfo;

        for (Iterator it = costCenterInvoiceLines.iterator(); it.hasNext(); ) {
            costReportInfo = (CostCenterInvoiceLine) it.next();
            if (costReportInfo.getCostCenter().getID() == costCenter.getID()) {
                costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
                // Unlike the quantity-only variants, this one accumulates the given amount on the
                // line instead of computing it from a price.
                costReportInfo.setAmount(costReportInfo.getAmount() + amount);
                if (updateDelQty)
                    costReportInfo.setDeliveredQuantity(costReportInfo.getDeliveredQuantity() + (int) deliveredQty);
                return;
            }
        }
        // A new line starts from the given quantity and amount; delivered quantity is set only
        // when updateDelQty is true.
        CostCenterInvoiceLine newCostReportInfo = new CostCenterInvoiceLine();
        newCostReportInfo.setCostCenter(costCenter);
        newCostReportInfo.setQuantity(quantity);
        newCostReportInfo.setAmount(amount);
        if (updateDelQty)
            newCostReportInfo.setDeliveredQuantity((int) deliveredQty);
        costCenterInvoiceLines.add(newCostReportInfo);
    }

    /**
     * Returns the sum of the amounts of the given lines.
     *
     * @param <code>ArrayList</code> costCenterLines
     * @return <code>double</code>
     */
    public double getTotalAmountCostCenterInvoiceLine(ArrayList costCenterLines) {
        CostCenterInvoiceLine costCenterInvoiceLines;
        double amount = 0;
        // A null list throws here; an empty list gives 0.
        for (Iterator it = costCenterLines.iterator(); it.hasNext(); ) {
            costCenterInvoiceLines = (CostCenterInvoiceLine) it.next();
            amount += costCenterInvoiceLines.getAmount();
        }
        return amount;
    }

    /**
     * Adds quantity to the cost center line in the list kept for the given
     * budget, price and reference.
     *
     * @param costCenterInvoiceLinesPerPrice
     * @param costCenter
     * @param quantity
     * @param price
     * @param deliveredQty
     * @param updateDelQty
     * @param chargeExcess
     * @param minimumQty
     * @param budget
     * @param pnReference
     */
    public void insertOrUpdateCostCenterInvoiceHTBudget(HashMap costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity,
                                                        double price, double deliveredQty, boolean updateDelQty, boolean chargeExcess, double minimumQty, String budget,
                                                        String pnReference) {
        //select from Hash map
        KeyStructure key = new KeyStructure(budget, price, pnReference);

        // The key combines budget, price and reference, so lines for the same cost center are kept
        // apart whenever any of the three differs.
        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList();

        //quantities are capped at minimumQty when charging excess
        if (chargeExcess) {
            // With chargeExcess set the quantity added for each cost center is clamped at
            // minimumQty.
            insertOrUpdateCostCenterInvoice_Excess(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty, minimumQty);

        } else
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty);

        // The put is needed only for a newly created list; an existing list was already changed in
        // place.
        costCenterInvoiceLinesPerPrice.put(key, costCenterInvoiceLines);
    }

    /**
     * Adds quantity and amount to the cost center line in the list kept for
     * the given price.
     *
     * @param <code>HashMap</code> costCenterInvoiceLinesPerPrice
     * @param <code>CostCenter</code> costCenter
     * @param <code>double</code> quantity
     * @param <code>double</code> amount
     * @param <code>double</code> price
     * @return <code>void</code>
     * @see CostCenter
     */
    public void insertOrUpdateCostCenterInvoiceHT(HashMap costCenterInvoiceLinesPerPrice, CostCenter costCenter,
                                                  double quantity, double amount, double price) {
        insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, amount, price, quantity, false);
    }

    /**
     * Adds quantity and amount to the cost center line in the list kept for
     * the given price.
     *
     * @param <code>HashMap</code> costCenterInvoiceLinesPerPrice
     * @param <code>CostCenter</code> costCenter
     * @param <code>double</code> quantity
     * @param <code>double</code> amount
     * @param <code>double</code> price
     * @param <code>double</code> deliveredQty
     * @param <code>boolean</code> updateDelQty
     * @return <code>void</code>
     * @see CostCenter
     */
    protected void insertOrUpdateCostCenterInvoiceHT(HashMap costCenterInvoiceLinesPerPrice, CostCenter costCenter,
                                                     double quantity, double amount, double price, double deliveredQty, boolean updateDelQty) {

        // select from Hash map
        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(price);
        // Lists are keyed by the boxed price, so two prices that differ only slightly land in
        // separate lists.
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList();

        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, deliveredQty, updateDelQty);
        // put back the modified values
        costCenterInvoiceLinesPerPrice.put(price, costCenterInvoiceLines);
    }

    /**
     * Adds quantity and amount to the cost center line in the list kept for
     * the given budget, price and reference.
     *
     * @param <code>HashMap</code> costCenterInvoiceLinesPerPrice
     * @param <code>CostCenter</code> costCenter
     * @param <code>double</code> quantity
     * @param <code>double</code> amount
     * @param <code>double</code> price
     * @param <code>double</code> deliveredQty
     * @param <code>boolean</code> updateDelQty
     * @param <code>String</code> budget
     * @param <code>String</code> pnReference
     * @return <code>void</code>
     * @see CostCenter
     */
    public void insertOrUpdateCostCenterInvoiceHTBudget(HashMap costCenterInvoiceLinesPerPrice, CostCenter costCenter,
                                                        double quantity, double amount, double price, double deliveredQty, boolean updateDelQty, String budget, String pnReference) {
        //select from Hash map
        KeyStructure key = new KeyStructure(budget, price, pnReference);

        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList();

        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, deliveredQty, updateDelQty);
        //put back the modified values
        costCenterInvoiceLinesPerPrice.put(key, costCenterInvoiceLines);
    }

    /**
     * Adds quantity to the cost center line in the list kept for the given
     * price.
     *
     * @param <code>HashMap</code> costCenterInvoiceLinesPerPrice
     * @param <code>CostCenter</code> costCenter
     * @param <code>double</code> quantity
     * @param <code>double</code> price
     * @return <code>void</code>
     * @see CostCenter
     */
    public void insertOrUpdateCostCenterInvoiceHT(HashMap costCenterInvoiceLinesPerPrice, CostCenter costCenter,
                                                  double quantity, double price) {

        // Passing chargeExcess false makes the minimumQty of 0 unused.
        insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, price, quantity, false, false, 0);
    }

    /**
     * Adds quantity to the cost center line in the list kept for the given
     * price.
     *
     * @param <code>HashMap</code> costCenterInvoiceLinesPerPrice
     * @param <code>CostCenter</code> costCenter
     * @param <code>double</code> quantity
     * @param <code>double</code> price
     * @param <code>double</code> deliveredQty
     * @param <code>boolean</code> updateDelQty
     * @return <code>void</code>
     * @see CostCenter
     */
    public void insertOrUpdateCostCenterInvoiceHT(HashMap costCenterInvoiceLinesPerPrice, CostCenter costCenter,
                                                  double quantity, double price, double deliveredQty, boolean updateDelQty) {

        insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, price, deliveredQty, updateDelQty, false, 0);
    }

    /**
     * Adds quantity to the cost center line in the list kept for the given
     * price, capped at minimumQty when chargeExcess is set.
     *
     * @param <code>HashMap</code> costCenterInvoiceLinesPerPrice
     * @param <code>CostCenter</code> costCenter
     * @param <code>double</code> quantity
     * @param <code>double</code> price
     * @param <code>double</code> deliveredQty
     * @param <code>boolean</code> updateDelQty
     * @param <code>boolean</code> chargeExcess
     * @param <code>double</code> minimumQty
     * @return <code>void</code>
     * @see CostCenter
     */
    public void insertOrUpdateCostCenterInvoiceHT(HashMap costCenterInvoiceLinesPerPrice, CostCenter costCenter,
                                                  double quantity, double price, double deliveredQty, boolean updateDelQty, boolean chargeExcess, double minimumQty) {

        //select from Hash map
        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(price);
        // The price is boxed as the map key here too, so this map must be used with the same key
        // type as its other callers.
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList();

        //quantities are capped at minimumQty when charging excess
        if (chargeExcess) {
            insertOrUpdateCostCenterInvoice_Excess(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty, minimumQty);

        } else
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty);

        //put back the modified values
        costCenterInvoiceLinesPerPrice.put(price, costCenterInvoiceLines);
    }

    /**
     * Adds quantity (and optionally delivered quantity) to the line of the
     * given cost center, capped at minimumQty, or creates a new line when none
     * exists.
     *
     * @param <code>ArrayList</code> costCenterInvoiceLines
     * @param <code>CostCenter</code> costCenter
     * @param <code>double</code> quantity
     * @param <code>double</code> deliveredQty
     * @param <code>boolean</code> updateDelQty
     * @param <code>double</code> minimumQty
     * @return <code>void</code>
     * @see CostCenter
     */
    protected void insertOrUpdateCostCenterInvoice_Excess(ArrayList costCenterInvoiceLines, CostCenter costCenter, double quantity, double deliveredQty, boolean updateDelQty, double minimumQty) {

        CostCenterInvoiceLine costReportInfo;

        for (Iterator it = costCenterInvoiceLines.iterator(); it.hasNext(); ) {
            costReportInfo = (CostCenterInvoiceLine) it.next();

            if (costReportInfo.getCostCenter().getID() == costCenter.getID()) {
                // On an existing line the running total is clamped to minimumQty, so once a line
                // reaches it further calls add nothing; e.g. minimumQty 10, current 8, quantity 5
                // gives 10, not 13.
                costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity > minimumQty ? minimumQty : costReportInfo.getQuantity() + quantity);
                if (updateDelQty)
                    costReportInfo.setDeliveredQuantity(costReportInfo.getDeliveredQuantity() + (int) deliveredQty > (int) minimumQty ? (int) minimumQty : costReportInfo.getDeliveredQuantity() + (int) deliveredQty);
                return;
            }
        }

        CostCenterInvoiceLine newCostReportInfo = new CostCenterInvoiceLine();
        newCostReportInfo.setCostCenter(costCenter);
        // A new line caps only its quantity at minimumQty; its delivered quantity below is stored
        // uncapped, so the cap on delivered quantity takes effect only from the second call for
        // the same cost center.
        newCostReportInfo.setQuantity(quantity > minimumQty ? minimumQty : quantity);
        if (updateDelQty)
            newCostReportInfo.setDeliveredQuantity((int) deliveredQty);
        costCenterInvoiceLines.add(newCostReportInfo);
    }

    /**
     * Returns the sum of the delivered quantities of the given lines.
     *
     * @param <code>ArrayList</code> costCenterLines
     * @return <code>double</code>
     */
    public double getDeliveredAmountCostCenterInvoiceLine(ArrayList costCenterLines) {
        CostCenterInvoiceLine costCenterInvoiceLines;
        double amount = 0;
        for (Iterator it = costCenterLines.iterator(); it.hasNext(); ) {
            costCenterInvoiceLines = (CostCenterInvoiceLine) it.next();
            // The sum is of delivered quantities, which are whole numbers, returned as a double.
            amount += costCenterInvoiceLines.getDeliveredQuantity();
        }

        return amount;
    }
}
