/*
 * Read-only view record of one pack on a cart. It holds the product, size definition and treatment
 * type, the pack's primary ID and two expiry dates. It also records who acted and when at
 * creation, assembly and loading, plus an upc timestamp and a user name. Setters store each value
 * unchanged with no checks between fields, so a load time earlier than an assembly time is kept as
 * given.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.TreatmentType;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Pack currently loaded on a cart, as shown in the cart contents view.
 */
public class VUPCartCurrentContents extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Product product;
	private String primaryID;
	private TreatmentType treatmentType;
	private SizeDefinition sizeDef;
	/**
	 * The two expiry dates are java.sql.Date while the step times below are Timestamp.
	 * Timestamp.equals returns false for any object that is not a Timestamp, so compare across the
	 * two kinds with care.
	 */
	private Date expirationDate;
	private Date stockExpirationDate;
	/**
	 * Each step has a Timestamp and an Employee set through separate setters. Nothing keeps a pair
	 * in step, so either half can be null while the other is set.
	 */
	private Timestamp creationTimestamp;
	private Employee creationEmployee;
	private Timestamp assembleTimestamp;
	private Employee assembleEmployee;
	private Timestamp loadTimestamp;
	private Employee loadEmployee;
	/**
	 * Unlike the creation, assembly and load timestamps, this one has no Employee field beside it.
	 */
	private Timestamp upcTimestamp;
	/**
	 * A free String, not an Employee reference, so it is not tied to any Employee record by this
	 * class.
	 */
	private String userName;

	public VUPCartCurrentContents() {
		super();
	}

	public VUPCartCurrentContents(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public SizeDefinition getSizeDef() {
		return sizeDef;
	}

	public void setSizeDef(SizeDefinition sizeDef) {
		this.sizeDef = sizeDef;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public Date getStockExpirationDate() {
		return stockExpirationDate;
	}

	public void setStockExpirationDate(Date stockExpirationDate) {
		this.stockExpirationDate = stockExpirationDate;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public Employee getCreationEmployee() {
		return creationEmployee;
	}

	public void setCreationEmployee(Employee creationEmployee) {
		this.creationEmployee = creationEmployee;
	}

	public Timestamp getAssembleTimestamp() {
		return assembleTimestamp;
	}

	public void setAssembleTimestamp(Timestamp assembleTimestamp) {
		this.assembleTimestamp = assembleTimestamp;
	}

	public Employee getAssembleEmployee() {
		return assembleEmployee;
	}

	public void setAssembleEmployee(Employee assembleEmployee) {
		this.assembleEmployee = assembleEmployee;
	}

	public Timestamp getLoadTimestamp() {
		return loadTimestamp;
	}

	public void setLoadTimestamp(Timestamp loadTimestamp) {
		this.loadTimestamp = loadTimestamp;
	}

	public Employee getLoadEmployee() {
		return loadEmployee;
	}

	public void setLoadEmployee(Employee loadEmployee) {
		this.loadEmployee = loadEmployee;
	}

	public Timestamp getUpcTimestamp() {
		return upcTimestamp;
	}

	public void setUpcTimestamp(Timestamp upcTimestamp) {
		this.upcTimestamp = upcTimestamp;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
