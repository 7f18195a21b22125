/*
 * Holds the settings and run counters that link one customer to a garment dispenser interface:
 * which wearer identifier to use, whether outscans and inscans are processed, export and import
 * statistics, the reason values for imports, and the pool settings. Every field is set and read
 * through a plain accessor with no checks. The only derived value is useWearerNumber, which reads
 * useWearerIDField.
 */
package obvatia.bl.garment;

import obvatia.bl.scan.RagReason;
import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Customer garment dispenser of the garment module, with the values its persistence delegate loads and stores.
 */
public class CustomerGarmentDispenser extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int interfaceI;
	private boolean enhanced;
	/**
	 * An int rather than a boolean: useWearerNumber treats 0 as the wearer number and every other
	 * value as the ID field, so 1 and 2 both select the ID field.
	 */
	private int useWearerIDField;
	private boolean exportToGD;
	/**
	 * java.sql.Date values that stay null until set; the export and import dates are stored
	 * independently of the counters below.
	 */
	private Date lastExport;
	/**
	 * Counters are overwritten by their setters, not incremented, so a caller that adds to one
	 * must read it, add and set it again.
	 */
	private int numberTransExported;
	private int numberErrors;
	private int noRegularOutscan;
	private boolean processOutscan;
	private boolean processInscan;
	private Date lastImport;
	private int numberTransImported;
	private boolean importWearerTrans;
	private boolean importGarmTrans;
	/**
	 * importReasonCode and importRagReason are references that start null; nothing here requires
	 * them when importWearerTrans or importGarmTrans is true.
	 */
	private ReasonCode importReasonCode;
	/**
	 * A length held as an int with no lower bound check, so 0 or a negative value is stored as
	 * given.
	 */
	private int importIDCodeLength;
	private RagReason importRagReason;
	private int generalPoolOrdering;
	/**
	 * Each pool switch sits beside its own count (customerRelatedPool with
	 * noRegularOutscanCustPool, generalPool with noRegularOutscanGenPool); the setters do not tie
	 * them, so a count may be non-zero while its switch is false.
	 */
	private boolean customerRelatedPool;
	private int noRegularOutscanCustPool;
	private boolean generalPool;
	private int noRegularOutscanGenPool;
	private boolean useDispenserObligated;

	public CustomerGarmentDispenser() {
		super();
	}

	public CustomerGarmentDispenser(long id) {
		super(id);
	}

	public int getInterfaceI() {
		return interfaceI;
	}

	public void setInterfaceI(int interfaceI) {
		this.interfaceI = interfaceI;
	}

	public boolean isEnhanced() {
		return enhanced;
	}

	public void setEnhanced(boolean enhanced) {
		this.enhanced = enhanced;
	}

	public int getUseWearerIDField() {
		return useWearerIDField;
	}

	public void setUseWearerIDField(int useWearerIDField) {
		this.useWearerIDField = useWearerIDField;
	}

	public boolean isExportToGD() {
		return exportToGD;
	}

	public void setExportToGD(boolean exportToGD) {
		this.exportToGD = exportToGD;
	}

	public Date getLastExport() {
		return lastExport;
	}

	public void setLastExport(Date lastExport) {
		this.lastExport = lastExport;
	}

	public int getNumberTransExported() {
		return numberTransExported;
	}

	public void setNumberTransExported(int numberTransExported) {
		this.numberTransExported = numberTransExported;
	}

	public int getNumberErrors() {
		return numberErrors;
	}

	public void setNumberErrors(int numberErrors) {
		this.numberErrors = numberErrors;
	}

	public int getNoRegularOutscan() {
		return noRegularOutscan;
	}

	public void setNoRegularOutscan(int noRegularOutscan) {
		this.noRegularOutscan = noRegularOutscan;
	}

	public boolean isProcessOutscan() {
		return processOutscan;
	}

	public void setProcessOutscan(boolean processOutscan) {
		this.processOutscan = processOutscan;
	}

	public boolean isProcessInscan() {
		return processInscan;
	}

	public void setProcessInscan(boolean processInscan) {
		this.processInscan = processInscan;
	}

	public Date getLastImport() {
		return lastImport;
	}

	public void setLastImport(Date lastImport) {
		this.lastImport = lastImport;
	}

	public int getNumberTransImported() {
		return numberTransImported;
	}

	public void setNumberTransImported(int numberTransImported) {
		this.numberTransImported = numberTransImported;
	}

	public boolean isImportWearerTrans() {
		return importWearerTrans;
	}

	public void setImportWearerTrans(boolean importWearerTrans) {
		this.importWearerTrans = importWearerTrans;
	}

	public boolean isImportGarmTrans() {
		return importGarmTrans;
	}

	public void setImportGarmTrans(boolean importGarmTrans) {
		this.importGarmTrans = importGarmTrans;
	}

	public ReasonCode getImportReasonCode() {
		return importReasonCode;
	}

	public void setImportReasonCode(ReasonCode importReasonCode) {
		this.importReasonCode = importReasonCode;
	}

	public int getImportIDCodeLength() {
		return importIDCodeLength;
	}

	public void setImportIDCodeLength(int importIDCodeLength) {
		this.importIDCodeLength = importIDCodeLength;
	}

	public RagReason getImportRagReason() {
		return importRagReason;
	}

	public void setImportRagReason(RagReason importRagReason) {
		this.importRagReason = importRagReason;
	}

	public int getGeneralPoolOrdering() {
		return generalPoolOrdering;
	}

	public void setGeneralPoolOrdering(int generalPoolOrdering) {
		this.generalPoolOrdering = generalPoolOrdering;
	}

	public boolean isCustomerRelatedPool() {
		return customerRelatedPool;
	}

	public void setCustomerRelatedPool(boolean customerRelatedPool) {
		this.customerRelatedPool = customerRelatedPool;
	}

	public int getNoRegularOutscanCustPool() {
		return noRegularOutscanCustPool;
	}

	public void setNoRegularOutscanCustPool(int noRegularOutscanCustPool) {
		this.noRegularOutscanCustPool = noRegularOutscanCustPool;
	}

	public boolean isGeneralPool() {
		return generalPool;
	}

	public void setGeneralPool(boolean generalPool) {
		this.generalPool = generalPool;
	}

	public int getNoRegularOutscanGenPool() {
		return noRegularOutscanGenPool;
	}

	public void setNoRegularOutscanGenPool(int noRegularOutscanGenPool) {
		this.noRegularOutscanGenPool = noRegularOutscanGenPool;
	}

	public boolean isUseDispenserObligated() {
		return useDispenserObligated;
	}

	public void setUseDispenserObligated(boolean useDispenserObligated) {
		this.useDispenserObligated = useDispenserObligated;
	}

	/**
	 * True when the dispenser identifies wearers by their wearer number; false when it uses the
	 * administration (ID) field of the wearer instead.
	 */
	public boolean useWearerNumber() {
		// An exact comparison with 0: a stored 0 returns true, while 1, 2 or -1 return false.
		return useWearerIDField == 0;
	}

}
