package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.PlantService;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism {

  private ScheduledProcessLogFile logProcessing = null;
  private boolean hasSoilTickets;
  private boolean forCompanyHUE;

  /**
   * Sorts the lines in place, gives them new line numbers and returns the sum of the rounded
   * amounts of extended lines, leaving out type 14. Lines of types 16, 17 and 18 are numbered in
   * ranges of their own, so the normal sequence stays compact. For example, three normal lines
   * become 1, 2 and 3, and the first type 18 line after them becomes 9500, the next 9501.
   */
  private double updateLineNumbers(ArrayList invoiceLines, int decimals, String spChargeAppliedToSpecialCharge) {
    // The company HUE order sorts by wearer, product and size before the line type. The other
    // order sorts by line type first.
    if ( forCompanyHUE ) {
      Collections.sort(invoiceLines, new MyHUEInvoiceLineComparator(invoiceLineSequences));
    }
    else {
      Collections.sort(invoiceLines, new MyInvoiceLineComparator(invoiceLineSequences, spChargeAppliedToSpecialCharge));
    }

    int newLineNumber = 0;
    int lastLineNumber = 0;
    int lastType = 0;
    // lines of types 16, 17 and 18 are numbered in their own ranges; all other lines use this counter
    int normal_sequence = 0;
    double amount = 0;
    Iterator it = invoiceLines.iterator();
    while ( it.hasNext() ) {
      InvoiceLine invoiceLine = (InvoiceLine) it.next();

      // A new number is given only when the original line number or the type changes. Lines that
      // share both keep the previous number, unless one of the branches below raises it.
      if ( ( lastLineNumber != invoiceLine.getLineNumber() ) || ( lastType != invoiceLine.getInvoiceLineType().getType() ) ) {
        // Only lines outside types 16, 17 and 18 advance normal_sequence. The range lines continue
        // from the last number given, which may be a normal one.
        if ( ( invoiceLine.getInvoiceLineType().getID() != 18 ) && ( invoiceLine.getInvoiceLineType().getID() != 16 ) && ( invoiceLine.getInvoiceLineType().getID() !=
                                                                                                                          17 ) ) {
          normal_sequence++; // increment 1 step
          newLineNumber = normal_sequence;
        }
        else {
          newLineNumber = newLineNumber + 1;
        }

        // lines of type 18 start at 9500
        if ( invoiceLine.getInvoiceLineType().getID() == 18 && newLineNumber < 9500 ) {
          newLineNumber = 9500;
        }
        int startMin = 0;
        int startSpecial = 0;

        // Whichever of types 16 and 17 has the lower sequence gets the 8000 range, and the other
        // gets 9000. This keeps the line numbers in the same order as the sort.
        if ( invoiceLineSequences[17] < invoiceLineSequences[16] ) {
          startMin = 8000;
          startSpecial = 9000;
        }
        else {
          startMin = 9000;
          startSpecial = 8000;
        }

        if ( invoiceLine.getInvoiceLineType().getID() == 17 && newLineNumber < startMin ) {
          newLineNumber = startMin;
        }

        if ( invoiceLine.getInvoiceLineType().getID() == 16 && newLineNumber < startSpecial ) {
          newLineNumber = startSpecial;
        }

        // This holds the line number from before renumbering, because setLineNumber is called only
        // further down. The next line is therefore compared with its own original number.
        lastLineNumber = invoiceLine.getLineNumber();
      }
      else if ( ( invoiceLine.getInvoiceLineSubType() == 2 ) || ( invoiceLine.getInvoiceLineType().getID() == 18 ) ) {
        // nothing to change...
      }
      else if ( ( invoiceLine.getInvoiceLineType().getID() == 18 ) || ( invoiceLine.getInvoiceLineType().getID() == 16 ) || ( invoiceLine.getInvoiceLineType()
          .getID() == 17 ) ) {
        // just in case the line number is the same, we increment this line by one only
        newLineNumber++;
      }
      else {
        // increment...
        normal_sequence++; // increment 1 step
        newLineNumber = normal_sequence;

      }
      lastType = invoiceLine.getInvoiceLineType().getType();
      invoiceLine.setLineNumber(newLineNumber);
      // Amounts are rounded here, so the returned total is the sum of rounded values and not the
      // rounding of a raw sum.
      invoiceLine.setAmount(ABSUtil.round(invoiceLine.getAmount(), decimals));
      // Type 14 lines are renumbered and rounded but never added to the total.
      if ( invoiceLine.isExtend() && invoiceLine.getInvoiceLineType().getID() != 14 ) {
        amount += invoiceLine.getAmount();
      }
    }
    return amount;
  }

  /**
   * Sorts invoice lines by the sequence of their (parent) line type, then by wearer number, product group and code.
   * Lines with the code spCode are put after the other type 16 lines.
   */

  private static class MyInvoiceLineComparator
      implements Comparator {
    /**
     * A private copy of the sequences, so that changes to the caller's array after construction do
     * not change the order. Each line type value is used as an index, so it must be lower than the
     * array length.
     */
    int[] invoiceLineSequences;
    String spCode = null;

    MyInvoiceLineComparator(int[] invoiceLineSequences) {
      this(invoiceLineSequences, null);
    }

    MyInvoiceLineComparator(int[] invoiceLineSequences, String spCode) {
      this.invoiceLineSequences = new int[invoiceLineSequences.length];
      System.arraycopy(invoiceLineSequences, 0, this.invoiceLineSequences, 0, invoiceLineSequences.length);

      this.spCode = spCode;
    }

    @Override
    public int compare(Object o1, Object o2) {
      InvoiceLine invoiceLine1 = (InvoiceLine) o1;
      InvoiceLine invoiceLine2 = (InvoiceLine) o2;

      // A line that has a parent type sorts with its parent, so a child line stays in the same
      // group as its parent.
      InvoiceLineType type1 = invoiceLine1.getParentInvoiceLineType() == null ? invoiceLine1.getInvoiceLineType() :
                              invoiceLine1.getParentInvoiceLineType();
      InvoiceLineType type2 = invoiceLine2.getParentInvoiceLineType() == null ? invoiceLine2.getInvoiceLineType() :
                              invoiceLine2.getParentInvoiceLineType();

      int compValue = compareNumbers(invoiceLineSequences[type1.getType()], invoiceLineSequences[type2.getType()]);
      if ( compValue != 0 ) {
        return compValue;
      }

      if ( invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct ) {
        InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;

        // A line without a wearer employment or wearer sorts as wearer number 0.
        long wn1 = (invoiceLineProduct1.getWearerEmployment() == null || invoiceLineProduct1.getWearerEmployment().getWearer() == null) ? 0 :
                   invoiceLineProduct1.getWearerEmployment().getWearer().getWearerNumber();
        long wn2 = (invoiceLineProduct2.getWearerEmployment() == null || invoiceLineProduct2.getWearerEmployment().getWearer() == null) ? 0 :
                   invoiceLineProduct2.getWearerEmployment().getWearer().getWearerNumber();

        compValue = compareNumbers(wn1, wn2);
        if ( compValue != 0 ) {
          return compValue;
        }
      }

      // type 1 lines of sub type 2 for the same wearer employment and line number are kept together
      if ( invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct ) {
        InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;

        // Returning 0 here skips the product group, code and parent checks below, so these lines
        // keep the order they already had relative to each other.
        if ( ( invoiceLineProduct1.getInvoiceLineType().getType() == 1 ) &&
             ( invoiceLineProduct2.getInvoiceLineType().getType() == 1 ) &&
             ( invoiceLineProduct1.getWearerEmployment() != null ) &&
             ( invoiceLineProduct2.getWearerEmployment() != null ) &&
             invoiceLineProduct1.getWearerEmployment().equals(invoiceLineProduct2.getWearerEmployment()) &&
             ( invoiceLineProduct1.getInvoiceLineSubType() == 2 ) &&
             ( invoiceLineProduct2.getInvoiceLineSubType() == 2 ) &&
             ( invoiceLineProduct1.getLineNumber() == invoiceLineProduct2.getLineNumber() ) ) {
          return 0;
        }

        // for the same wearer employment, a type 1 line of sub type 2 comes before lines of other types
        if ( ( invoiceLineProduct1.getWearerEmployment() != null ) &&
             ( invoiceLineProduct2.getWearerEmployment() != null ) &&
             invoiceLineProduct1.getWearerEmployment().equals(invoiceLineProduct2.getWearerEmployment())) {
          if ( ( invoiceLineProduct1.getInvoiceLineType().getType() == 1 ) && ( invoiceLineProduct1.getInvoiceLineSubType() == 2 ) &&
               ( invoiceLineProduct2.getInvoiceLineType().getType() != 1 ) ) {
            return -1;
          }

          if ( ( invoiceLineProduct2.getInvoiceLineType().getType() == 1 ) && ( invoiceLineProduct2.getInvoiceLineSubType() == 2 ) &&
               ( invoiceLineProduct1.getInvoiceLineType().getType() != 1 ) ) {
            return 1;
          }
        }
      }

      // by product group
      if ( invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct ) {
        InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;

        compValue = compareStrings(invoiceLineProduct1.getProductGroup() != null ? invoiceLineProduct1.getProductGroup().getCode() : null,
                                   invoiceLineProduct2.getProductGroup() != null ? invoiceLineProduct2.getProductGroup().getCode() : null);
        if ( compValue != 0 ) {
          return compValue;
        }
      }

      // among type 16 lines, the one with the code spCode comes last
      if ( ( spCode != null ) && ( ( invoiceLine1.getInvoiceLineType().getType() == 16 ) &&
                                   ( invoiceLine2.getInvoiceLineType().getType() == 16 ) ) ) {
        // getCode must not be null for type 16 lines when spCode is set, otherwise equals throws.
        if ( ( !invoiceLine1.getCode().equals(spCode) ) && ( invoiceLine2.getCode().equals(spCode) ) ) {
          return -1;
        }
        if ( ( invoiceLine1.getCode().equals(spCode) ) && ( !invoiceLine2.getCode().equals(spCode) ) ) {
          return 1;
        }
      }

      // by lineNumber for type 18 lines
      if ( ( invoiceLine1.getInvoiceLineType().getType() == 18 ) &&
           ( invoiceLine2.getInvoiceLineType().getType() == 18 ) ) {
        // This result is not returned directly. A type 18 line skips the code step, so the parent
        // check or the final 0 decides, and this number is dropped.
        compValue = compareNumbers(invoiceLine1.getLineNumber(), invoiceLine2.getLineNumber());
      }

      if ( ( ( invoiceLine1.getInvoiceLineType().getType() == 12 ) || ( invoiceLine2.getInvoiceLineType().getType() ==
                                                                          12 ) ||
             ( invoiceLine1.getInvoiceLineType().getType() == 18 ) ||
             ( invoiceLine2.getInvoiceLineType().getType() == 18 ) ) &&
           !( ( invoiceLine1.getInvoiceLineType().getType() == 12 ) &&
              ( invoiceLine2.getInvoiceLineType().getType() == 12 ) ) ) {
        // lines of type 12 or 18 are not sorted by code, unless both are of type 12
      }
      else {
        compValue = compareStrings(invoiceLine1.getCode(), invoiceLine2.getCode());
        if ( compValue != 0 ) {
          return compValue;
        }
      }

      // When everything above is equal, a line without a parent type comes before a line that has
      // one.
      if ( invoiceLine1.getParentInvoiceLineType() == null && invoiceLine2.getParentInvoiceLineType() != null ) {
        return -1;
      }
      else if ( invoiceLine1.getParentInvoiceLineType() != null && invoiceLine2.getParentInvoiceLineType() == null ) {
        return 1;
      }

      return 0;
    }

    private int compareNumbers(long n1, long n2) {
      if ( n1 == n2 ) {
        return 0;
      }

      return n1 < n2 ? -1 : 1;
    }

    /**
     * Null strings sort before any non-null string, and two nulls count as equal.
     */
    private int compareStrings(String s1, String s2) {
      if ( s1 == null && s2 == null ) {
        return 0;
      }
      else if ( s1 == null ) {
        return -1;
      }
      else if ( s2 == null ) {
        return 1;
      }

      return s1.compareTo(s2);
    }
  }

  /**
   * Sorts by wearer number, product code and size code, then by the sequence of the (parent) line
   * type. A line without a parent type comes first when all of these are equal.
   */
  private static class MyHUEInvoiceLineComparator
      implements Comparator {
    int[] invoiceLineSequences;

    MyHUEInvoiceLineComparator(int[] invoiceLineSequences) {
      // The sequences are copied for the same reason as in MyInvoiceLineComparator.
      this.invoiceLineSequences = new int[invoiceLineSequences.length];
      for (int i = 0; i < invoiceLineSequences.length; i ++ ) {
        this.invoiceLineSequences[i] = invoiceLineSequences[i];
      }
    }

    @Override
    public int compare(Object o1, Object o2) {
      int compValue;
      InvoiceLine invoiceLine1 = (InvoiceLine) o1;
      InvoiceLine invoiceLine2 = (InvoiceLine) o2;

      if ( invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct ) {
        InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;

        // A missing wearer employment counts as wearer number 0.
        long wn1 = invoiceLineProduct1.getWearerEmployment() == null ? 0 : invoiceLineProduct1.getWearerEmployment().getWearer().getWearerNumber();
        long wn2 = invoiceLineProduct2.getWearerEmployment() == null ? 0 : invoiceLineProduct2.getWearerEmployment().getWearer().getWearerNumber();

        compValue = compareNumbers(wn1, wn2);
        if ( compValue != 0 ) {
          return compValue;
        }
      }

      // by product
      if ( invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct ) {
        InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;

        compValue = compareStrings(invoiceLineProduct1.getProduct() != null ? invoiceLineProduct1.getProduct().getCode() : null,
                                   invoiceLineProduct2.getProduct() != null ? invoiceLineProduct2.getProduct().getCode() : null);
        if ( compValue != 0 ) {
          return compValue;
        }
      }

      // by size
      if ( invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct ) {
        InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;

        compValue = compareStrings(invoiceLineProduct1.getSizeDefinition() != null ? invoiceLineProduct1.getSizeDefinition().getCode() : null,
                                   invoiceLineProduct2.getSizeDefinition() != null ? invoiceLineProduct2.getSizeDefinition().getCode() : null);
        if ( compValue != 0 ) {
          return compValue;
        }
      }

      // The type is compared only after wearer, product and size, so the type order applies only
      // within the same product and size.
      int type1 = invoiceLine1.getParentInvoiceLineType() == null ? invoiceLine1.getInvoiceLineType().getType() :
                  invoiceLine1.getParentInvoiceLineType().getType();
      int type2 = invoiceLine2.getParentInvoiceLineType() == null ? invoiceLine2.getInvoiceLineType().getType() :
                  invoiceLine2.getParentInvoiceLineType().getType();

      compValue = compareNumbers(invoiceLineSequences[type1], invoiceLineSequences[type2]);
      if ( compValue != 0 ) {
        return compValue;
      }

      if ( invoiceLine1.getParentInvoiceLineType() == null && invoiceLine2.getParentInvoiceLineType() != null ) {
        return -1;
      }
      else if ( invoiceLine1.getParentInvoiceLineType() != null && invoiceLine2.getParentInvoiceLineType() == null ) {
        return 1;
      }

      return 0;
    }

    private int compareNumbers(long n1, long n2) {
      if ( n1 == n2 ) {
        return 0;
      }

      return n1 < n2 ? -1 : 1;
    }

    private int compareStrings(String s1, String s2) {
      if ( s1 == null && s2 == null ) {
        return 0;
      }
      else if ( s1 == null ) {
        return -1;
      }
      else if ( s2 == null ) {
        return 1;
      }

      return s1.compareTo(s2);
    }
  }

  /**
   * Generates soil tickets for invoice headers belonging to a route
   *
   * @param proxyPL
   * @param routeControl
   * @param ascending
   * @param routeList
   * @param shouldComplete
   * @throws ServerArchipelException
   */

  private void generateSoilTickets(ProxyCallbackProgressListener proxyPL, RouteControl routeControl, boolean ascending, boolean routeList,
                                   boolean shouldComplete)
      throws ServerArchipelException {

    try {
      // This is reset before any early return, so a run that finds nothing, or tickets already
      // printed, leaves it false. It becomes true only once invoices without tickets are found.
      hasSoilTickets = false;

      // The soil ticket sequence of the business unit and the session are locked before anything
      // is read. The finally block releases both on every exit, including the early returns and
      // exceptions.
      PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_SOILTICKET");
      session.lock();

      showMessage(proxyPL, logProcessing, "\tGenerate Soil Tickets ");

      // The route control is reloaded so that the printed flag checked below comes from storage
      // and not from the caller's copy.
      pdRouteControl.load(routeControl);

      if ( routeControl.isSoilTicketPrinted() ) {
        showErrorMessage(proxyPL, logProcessing, "\t\tSoil tickets already printed.");
        // This returns without committing, so nothing done in this call is stored.
        return;
      }

      ArrayList invoices = pdInvoiceHeader.getInvoicesWithoutSWTicket(routeControl.getID());

      if ( invoices == null || invoices.size() == 0 ) {
        showWarningMessage(proxyPL, logProcessing, "\t\tNo invoice without soil ticket found.");
        return;
      }

      hasSoilTickets = true;
      Iterator it = invoices.iterator();
      while ( it.hasNext() ) {
        InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
        // A result of 0 is only reported. The invoice does not stop the loop or the flag updates
        // below.
        int noOfTickets = generateSoilTicketsOneInvoice(proxyPL, routeControl, invoiceHeader);
        if ( noOfTickets == 0 ) {
          showMessage(proxyPL, logProcessing, "\t\tInvoice Header " + invoiceHeader.getInvoiceNumber() + " No soil lines found ");
        }
      }

      // Without shouldComplete, tickets are generated but the route stays unmarked, so a later run
      // will look for invoices again.
      if ( shouldComplete ) {
        routeControl.setSoilTicketPrinted(true);
      }

      // The route list is marked printed only when the route is also completed.
      if ( routeList ) {
        if ( shouldComplete ) {
          routeControl.setRouteListPrinted(true);
        }
      }

      pdRouteControl.storeInfo(routeControl);

      // The commit is reached only on the full path, after the route control has been stored.
      Transaction.commit();
    }
    finally {
      PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_SOILTICKET");
      session.unlock();
    }
  }

  // checks whether the product group is assigned to a soil receiving plant department;
  // if so, the product group is registered under that department
  private boolean checkProductGroup(ProxyCallbackProgressListener proxyPL, ProductGroup pg, HashMap pgKey, HashMap soilDepKey)
      throws ServerArchipelException {
    // the product group was already checked and registered
    if ( pgKey.containsKey(pg) ) {
      return true;
    }

    // Loads the product group details so its soil receiving plant department can be read. A group
    // found without a department is not recorded, so it is loaded again on every call.
    pdProductGroup.loadInfo(pg);

    if ( pg.getSoilReceivingPlantDepartment() != null ) {
      // Records the product group as checked, with an empty list.
      pgKey.put(pg, new ArrayList());

      if ( !soilDepKey.containsKey(pg.getSoilReceivingPlantDepartment()) ) {
        soilDepKey.put(pg.getSoilReceivingPlantDepartment(), new ArrayList());
      }

      // Each department lists its product groups once, in the order they were first seen.
      ArrayList al = (ArrayList) soilDepKey.get(pg.getSoilReceivingPlantDepartment());
      if ( al != null ) {
        if ( !al.contains(pg) ) {
          showDebugMessage(proxyPL, logProcessing, 4, "Add Product Group: " + pg.getCode() + " to " + pg.getSoilReceivingPlantDepartment().getID());
          al.add(pg);
        }
      }

      // return true if the product group has a soil receiving plant department
      return true;
    }
    else {
      return false;
    }
  }

}
