/*
 * Describes one sub type by a string code and a numeric subtype, with its own tax group and
 * turnover group; descriptions come from PersistentObjectDesc. It holds no link to an
 * InvoiceLineType. Nothing here ties its tax and turnover groups to those of any type.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

/**
 * Sub type of an invoice line type.
 */
public class InvoiceLineSubType extends PersistentObjectDesc {

    private static final long serialVersionUID = 1L;

    private String code;
    /**
     * subtype is a long kept apart from the string code, and the two are not kept in step.
     */
    private long subtype;
    private TaxGroup taxGroup;
    private TurnoverGroup turnoverGroup;

    public InvoiceLineSubType() {
        super();
    }

    public InvoiceLineSubType(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getSubtype() {
        return subtype;
    }

    public void setSubtype(long subtype) {
        this.subtype = subtype;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

}
