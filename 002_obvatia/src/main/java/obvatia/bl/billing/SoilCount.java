/*
 * Carries the header data of one soil count (its bag tag, count date, distribution point and
 * processing business unit), while the counted lines sit in the untyped list it inherits from
 * SoilHeader. Each SoilCountLine points back here through its own soilCount field, and neither
 * side's setter updates the other, so both links have to be set.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

/**
 * Soil count of a stop: counted soiled articles of a customer.
 */
public class SoilCount extends SoilHeader {

    private static final long serialVersionUID = 1L;

    private BagTag bagTag;
    private Date countDate;
    private DistributionPoint distributionPoint;
    private BusinessUnit processBusinessUnit;

    public SoilCount() {
        super();
    }

    public SoilCount(long ID) {
        super(ID);
    }

    public BagTag getBagTag() {
        return bagTag;
    }

    public void setBagTag(BagTag bagTag) {
        this.bagTag = bagTag;
    }

    public Date getCountDate() {
        return countDate;
    }

    public void setCountDate(Date countDate) {
        this.countDate = countDate;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }
}
