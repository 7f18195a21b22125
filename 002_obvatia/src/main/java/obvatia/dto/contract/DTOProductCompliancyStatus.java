/*
 * Gathers the compliancy result for one product: the IDs, codes and descriptions of the product,
 * its size and its fm entry, start and end dates for the contract product and for plpc, two user
 * and timestamp pairs, and a list of per-attribute comparisons. A new instance starts compliant,
 * with an empty attribute list and an empty nonCompliantAttributes string, so checks can add to
 * both without testing for null. The setters store the references passed in, so a list given to
 * setAttributes is shared with the caller, and getAttributes returns that live list rather than a
 * copy.
 */
package obvatia.dto.contract;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Product compliancy status data (transfer object).
 */
public class DTOProductCompliancyStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty ArrayList, so getAttributes returns null only after setAttributes was
	 * called with null.
	 */
	private List<DTOProductAttributeCompliancyStatus> attributes = new ArrayList<>();
	/** A product complies until a check finds an attribute it does not comply with. */
	private boolean compliant = true;
	private Date contractProductEndDate;
	/**
	 * The long IDs default to 0 when never set, so a value of 0 cannot be told apart from an unset
	 * ID.
	 */
	private long contractProductID;
	private Date contractProductStartDate;
	private String fmCode;
	private String fmDescription;
	private long fmID;
	private long id;
	/** Descriptions of the attributes the product does not comply with, comma separated; the checks append to it. */
	private String nonCompliantAttributes = "";
	private Date plpcEndDate;
	private Date plpcStartDate;
	/**
	 * Paired with plpcTimestamp as its own user and time, apart from the systemUserID and
	 * timestamp pair further down.
	 */
	private long plpcSystemUser;
	private Timestamp plpcTimestamp;
	private String productCode;
	private String productDescription;
	private long productID;
	private String sizeCode;
	private String sizeDescription;
	private long sizeID;
	private long systemUserID;
	private Timestamp timestamp;

	public DTOProductCompliancyStatus() {
	}

	public List<DTOProductAttributeCompliancyStatus> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<DTOProductAttributeCompliancyStatus> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Returns the flag that starts true; only setCompliant changes it.
	 */
	public boolean isCompliant() {
		return compliant;
	}

	public void setCompliant(boolean compliant) {
		this.compliant = compliant;
	}

	public Date getContractProductEndDate() {
		return contractProductEndDate;
	}

	public void setContractProductEndDate(Date contractProductEndDate) {
		this.contractProductEndDate = contractProductEndDate;
	}

	public long getContractProductID() {
		return contractProductID;
	}

	public void setContractProductID(long contractProductID) {
		this.contractProductID = contractProductID;
	}

	public Date getContractProductStartDate() {
		return contractProductStartDate;
	}

	public void setContractProductStartDate(Date contractProductStartDate) {
		this.contractProductStartDate = contractProductStartDate;
	}

	public String getFmCode() {
		return fmCode;
	}

	public void setFmCode(String fmCode) {
		this.fmCode = fmCode;
	}

	public String getFmDescription() {
		return fmDescription;
	}

	public void setFmDescription(String fmDescription) {
		this.fmDescription = fmDescription;
	}

	public long getFmID() {
		return fmID;
	}

	public void setFmID(long fmID) {
		this.fmID = fmID;
	}

	/**
	 * Named getID and setID rather than getId, so JavaBeans introspection sees a property called
	 * ID, not id.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getNonCompliantAttributes() {
		return nonCompliantAttributes;
	}

	/**
	 * Replaces the whole comma separated text, which drops anything earlier checks appended.
	 */
	public void setNonCompliantAttributes(String nonCompliantAttributes) {
		this.nonCompliantAttributes = nonCompliantAttributes;
	}

	public Date getPlpcEndDate() {
		return plpcEndDate;
	}

	public void setPlpcEndDate(Date plpcEndDate) {
		this.plpcEndDate = plpcEndDate;
	}

	public Date getPlpcStartDate() {
		return plpcStartDate;
	}

	public void setPlpcStartDate(Date plpcStartDate) {
		this.plpcStartDate = plpcStartDate;
	}

	public long getPlpcSystemUser() {
		return plpcSystemUser;
	}

	public void setPlpcSystemUser(long plpcSystemUser) {
		this.plpcSystemUser = plpcSystemUser;
	}

	public Timestamp getPlpcTimestamp() {
		return plpcTimestamp;
	}

	public void setPlpcTimestamp(Timestamp plpcTimestamp) {
		this.plpcTimestamp = plpcTimestamp;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
}
