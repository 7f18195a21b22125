/*
 * Holds the configuration of one workstation of a plant: its place in the organisation, network
 * and device addresses, print and delivery-note options, weighing and scanning switches, sorting
 * settings, and lists of attached devices and printers. It is a plain value holder: each getter
 * returns its field and each setter replaces it, with no validation, no derived values and no link
 * between fields, so call order does not matter. Primitive settings start at 0 or false, object
 * references at null, and the six lists start empty.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.District;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.bl.scan.SignalLightsSet;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.uhf.UHFConcentrator;

import java.sql.Date;
import java.util.ArrayList;

/**
 * A workstation (client PC or scanning station) of a plant with its settings for delivery notes,
 * weighing, scanning, sorting and printing, and its devices and printers.
 */
public class Workstation extends PersistentObject {

	/**
	 * Fixed serialization version. If fields are added while this number stays the same, older
	 * serialized forms still load, and the new fields keep their defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Several options are ints rather than booleans, including this one and the delNote, print and
	 * outscan settings. The class gives their values no meaning, and a new object holds 0 in each,
	 * which cannot be told apart from an explicit 0.
	 */
	private int addOutscans;
	/**
	 * Business unit, plant, plant department and stock room are separate references that this
	 * class neither fills nor checks against each other, so a department from another plant is
	 * accepted.
	 */
	private BusinessUnit businessUnit;
	private float cgpBoxVolume;
	private District cgpDistrict;
	/**
	 * Held as a byte with range -128 to 127. An int argument must be cast and wraps when too
	 * large; for example, (byte) 200 gives -56.
	 */
	private byte cgpHiCare;
	/**
	 * The box count is an int that is not checked against the byte switch above, so a count can be
	 * stored while that switch is 0.
	 */
	private int cgpHiCareNrOfBoxes;
	/**
	 * Table number as a plain int; it is 0 on a new object, and no value is reserved for no table.
	 */
	private int cgpTableNumber;
	/**
	 * The two weight levels are independent doubles: a max of 5.0 with a min of 8.0 is stored
	 * without complaint, so any code that uses them as a range must check the order itself.
	 */
	private double cgpWeightLevelMax;
	private double cgpWeightLevelMin;
	/**
	 * A byte like cgpHiCare, with the same -128 to 127 range and the same wrap on cast.
	 */
	private byte closeBatch;
	/**
	 * Workstation code, kept apart from the description. Nothing here trims it or checks that it
	 * is unique.
	 */
	private String code;
	/**
	 * Raw ArrayList: elements are plain Object, nothing checks what is added, and readers must
	 * cast. It starts empty, so a new workstation reports no entries instead of null, and the same
	 * holds for the other five lists.
	 */
	private ArrayList comportConfigurations = new ArrayList();
	private String currentBatchNo;
	/**
	 * Batch number and batch weight are set separately, so changing the number does not reset the
	 * weight.
	 */
	private double currentBatchWeight;
	/**
	 * Uses java.sql.Date from JDBC rather than java.util.Date, and is null until set.
	 */
	private Date dateLastUsed;
	/**
	 * A plain number kept apart from the plantDepartment reference; this class does not keep the
	 * two in step.
	 */
	private long defaultDeptNo;
	private String defaultWeighingCategCode;
	/**
	 * These four delivery-note options are ints that accept any value. The class defines no
	 * constants for them, so readers and writers must agree on the numbers.
	 */
	private int delNoteAllPlantDepartments;
	private int delNoteAllowAddProducts;
	private int delNoteHistoryConsult;
	private int delNotePrintAndProcessing;
	/**
	 * Free description text, null until set.
	 */
	private String description;
	/**
	 * Card, channel and port of a digital output are three ints that start at 0, so an unset value
	 * and an explicit 0 look the same.
	 */
	private int digitalOutputCardNumber;
	private int digitalOutputChannelNumber;
	private int digitalOutputPortNumber;
	private boolean finalizingPackingNotes;
	private ArrayList formPrintConfigurations = new ArrayList();
	private int garmentBatchScan;
	/**
	 * Declared only as PersistentObject, so any persisted type can be stored. Readers cast to the
	 * type they expect and get a ClassCastException on a mismatch.
	 */
	private PersistentObject hfReaderConfiguration;
	/**
	 * Free text with no format check. It is accessed through getIPAddress and setIPAddress, whose
	 * capitalisation differs from the field name.
	 */
	private String ipAddress;
	/**
	 * Image size as an int, with no unit or bound applied here.
	 */
	private int imageSize;
	/**
	 * A single reference that is not tied to the workstationSpecialScans list, so it may point to
	 * a scan that the list does not contain.
	 */
	private SpecialScan lastUsedSpecialScan;
	/**
	 * Print server and report server cluster are single references to types in this package, and
	 * each is null until set.
	 */
	private LocalPrintServer localPrintServer;
	/**
	 * Held as a long and returned exactly as stored. No unit conversion or lower bound is applied,
	 * so 0 or a negative value passes through.
	 */
	private long minimumTimeStableTagCount;
	/**
	 * Operation mode as an int code, independent of the multiReadScannerAttached switch, so a mode
	 * can be set while that switch reads false.
	 */
	private int multiReadOperationMode;
	private int outscanORPacks;
	private int outscanPoolItems;
	private Plant plant;
	private PlantDepartment plantDepartment;
	/**
	 * PLC address and port are stored like ipAddress and portNumber: free text plus an int with no
	 * range check, so 70000 is kept although TCP ports stop at 65535.
	 */
	private String plcIPAddress;
	private int plcPortNumber;
	private int portNumber;
	/**
	 * The five print options are ints, not booleans, so they may carry more than on and off; this
	 * class gives no value a meaning.
	 */
	private int printClientDeliveryNote;
	private int printCompiledDelList;
	private int printCustomerSticker;
	private int printOrderForm;
	private int printSortList;
	private ArrayList printerPerWorkstation = new ArrayList();
	private ProductionProcessBuffer productionProcessBuffer;
	private int putUpDocuments;
	private ReportServerCluster reportServerCluster;
	/**
	 * The rs sorting numbers are Integer, not int, so each can be null to mean not set. Unboxing a
	 * null, as in int n = getRsSortingPortNumber(), throws NullPointerException.
	 */
	private Integer rsSortingErrorBoxNumber;
	private String rsSortingIPAddress;
	private Integer rsSortingPortNumber;
	private Integer rsSortingRackNumber;
	private SignalLightsSet signalLightsSet;
	/**
	 * Protocol choice as an int code with no constants defined here; it is 0 on a new object.
	 */
	private int socketProtocol;
	/**
	 * Startup choice for special scans as an int, separate from lastUsedSpecialScan and from the
	 * list of special scans.
	 */
	private int specialScanStartup;
	private StockRoom stockRoom;
	/**
	 * Interval and maximum batch size for tag validation are independent longs. Neither is
	 * bounded, so a caller relying on a positive batch size must check it.
	 */
	private long tagValidationInterval;
	private long tagValidationMaxBatchSize;
	/**
	 * A free string that this class never parses, so an unknown zone name is stored as given.
	 */
	private String timezone;
	/**
	 * Delay as an int with no unit fixed here; it is 0 on a new object.
	 */
	private int uhfClearScreenDelayTime;
	private UHFConcentrator uhfConcentrator;
	/**
	 * Two independent transaction type references for unattended scanning, the second with a Knt
	 * suffix; either may be null.
	 */
	private TransactionType unattendedScanTransactType;
	private TransactionType unattendedScanTransactTypeKnt;
	/**
	 * Webcam device and driver names are free strings, null until set, and nothing checks that
	 * they match each other.
	 */
	private String webCamDeviceName;
	private String webCamDriverName;
	/**
	 * Like the earlier lists, the three device lists are raw, start empty, and are handed out and
	 * replaced by reference.
	 */
	private ArrayList workstationLabelPrinters = new ArrayList();
	private ArrayList workstationSpecialScans = new ArrayList();
	private ArrayList workstationUHFReaders = new ArrayList();
	/**
	 * From here on the switches are booleans that start false, so each reads false until set.
	 */
	private boolean allowCopyDeliveryNote;
	private boolean allowFreeOfChargeDeliv;
	private boolean allowScanContainers;
	private boolean autoCloseReportScr;
	private boolean autoPrintCntSticker;
	private boolean automaticAddPrefix;
	private boolean cgpCleanSortScan;
	private boolean cgpRouteCollection;
	private boolean cgpSealOutscan;
	private boolean cgpSealScan;
	private boolean cgpSoilReceiving;
	private boolean confirmClosingClient;
	private boolean confirmMultiReadScans;
	private boolean createDelScanAtInscan;
	private boolean delCirculatingInventories;
	private boolean delNoteAddForCounting;
	private boolean delNoteAddFromDelStd;
	private boolean delNoteAllowAllProducts;
	private boolean delNoteAllowDeliveryVariations;
	private boolean delNoteRecordWeight;
	private boolean delNoteReqEmployeeNumber;
	private boolean delProductFromCPL;
	private boolean hideMPDNAssignlButton;
	private boolean hideMPDNCancelButton;
	private boolean hideMPDNEmailButton;
	private boolean keyboardScannerAttached;
	private boolean multiReadScannerAttached;
	private boolean preferenceOpenLastUsed;
	private boolean printContainerSticker;
	private boolean printCrSticker;
	private boolean printStrapLabel;
	private boolean showAtUHFMonitor;
	private boolean startClientMaximized;
	private boolean touchScreenConnected;
	private boolean unattendedUHFScanStation;
	private boolean weightChangeDate;
	private boolean weightChangePast;
	private boolean weightCreateInPastWeek;
	private boolean weightOnlyProcessing;
	private boolean weightRecEmployeeNo;
	private boolean weightSoil;
	/**
	 * Host figures kept as stored values: maxMemory is a long, osArchitecture an int and
	 * operatingSystem a string. This class does not read them from the running JVM.
	 */
	private long maxMemory;
	private String operatingSystem;
	private int osArchitecture;

	public Workstation() {
		super();
	}

	public Workstation(long id) {
		super(id);
	}

	public int getAddOutscans() {
		return addOutscans;
	}

	public void setAddOutscans(int addOutscans) {
		this.addOutscans = addOutscans;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public float getCgpBoxVolume() {
		return cgpBoxVolume;
	}

	/**
	 * Stored as a float, so a value such as 0.1 keeps only float precision, about seven
	 * significant digits.
	 */
	public void setCgpBoxVolume(float cgpBoxVolume) {
		this.cgpBoxVolume = cgpBoxVolume;
	}

	public District getCgpDistrict() {
		return cgpDistrict;
	}

	public void setCgpDistrict(District cgpDistrict) {
		this.cgpDistrict = cgpDistrict;
	}

	public byte getCgpHiCare() {
		return cgpHiCare;
	}

	public void setCgpHiCare(byte cgpHiCare) {
		this.cgpHiCare = cgpHiCare;
	}

	public int getCgpHiCareNrOfBoxes() {
		return cgpHiCareNrOfBoxes;
	}

	public void setCgpHiCareNrOfBoxes(int cgpHiCareNrOfBoxes) {
		this.cgpHiCareNrOfBoxes = cgpHiCareNrOfBoxes;
	}

	public int getCgpTableNumber() {
		return cgpTableNumber;
	}

	public void setCgpTableNumber(int cgpTableNumber) {
		this.cgpTableNumber = cgpTableNumber;
	}

	public double getCgpWeightLevelMax() {
		return cgpWeightLevelMax;
	}

	public void setCgpWeightLevelMax(double cgpWeightLevelMax) {
		this.cgpWeightLevelMax = cgpWeightLevelMax;
	}

	public double getCgpWeightLevelMin() {
		return cgpWeightLevelMin;
	}

	public void setCgpWeightLevelMin(double cgpWeightLevelMin) {
		this.cgpWeightLevelMin = cgpWeightLevelMin;
	}

	public byte getCloseBatch() {
		return closeBatch;
	}

	public void setCloseBatch(byte closeBatch) {
		this.closeBatch = closeBatch;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Returns the live list, not a copy, so callers that add to it change this workstation. After
	 * setComportConfigurations(null) it returns null.
	 */
	public ArrayList getComportConfigurations() {
		return comportConfigurations;
	}

	/**
	 * Replaces the list reference itself, so afterwards the list passed in is shared with the
	 * caller.
	 */
	public void setComportConfigurations(ArrayList comportConfigurations) {
		this.comportConfigurations = comportConfigurations;
	}

	public String getCurrentBatchNo() {
		return currentBatchNo;
	}

	public void setCurrentBatchNo(String currentBatchNo) {
		this.currentBatchNo = currentBatchNo;
	}

	public double getCurrentBatchWeight() {
		return currentBatchWeight;
	}

	public void setCurrentBatchWeight(double currentBatchWeight) {
		this.currentBatchWeight = currentBatchWeight;
	}

	/**
	 * May return null when no date was stored.
	 */
	public Date getDateLastUsed() {
		return dateLastUsed;
	}

	/**
	 * Nothing here updates this date on use; it changes only through this setter.
	 */
	public void setDateLastUsed(Date dateLastUsed) {
		this.dateLastUsed = dateLastUsed;
	}

	public long getDefaultDeptNo() {
		return defaultDeptNo;
	}

	public void setDefaultDeptNo(long defaultDeptNo) {
		this.defaultDeptNo = defaultDeptNo;
	}

	public String getDefaultWeighingCategCode() {
		return defaultWeighingCategCode;
	}

	public void setDefaultWeighingCategCode(String defaultWeighingCategCode) {
		this.defaultWeighingCategCode = defaultWeighingCategCode;
	}

	public int getDelNoteAllPlantDepartments() {
		return delNoteAllPlantDepartments;
	}

	public void setDelNoteAllPlantDepartments(int delNoteAllPlantDepartments) {
		this.delNoteAllPlantDepartments = delNoteAllPlantDepartments;
	}

	public int getDelNoteAllowAddProducts() {
		return delNoteAllowAddProducts;
	}

	public void setDelNoteAllowAddProducts(int delNoteAllowAddProducts) {
		this.delNoteAllowAddProducts = delNoteAllowAddProducts;
	}

	public int getDelNoteHistoryConsult() {
		return delNoteHistoryConsult;
	}

	public void setDelNoteHistoryConsult(int delNoteHistoryConsult) {
		this.delNoteHistoryConsult = delNoteHistoryConsult;
	}

	public int getDelNotePrintAndProcessing() {
		return delNotePrintAndProcessing;
	}

	public void setDelNotePrintAndProcessing(int delNotePrintAndProcessing) {
		this.delNotePrintAndProcessing = delNotePrintAndProcessing;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getDigitalOutputCardNumber() {
		return digitalOutputCardNumber;
	}

	public void setDigitalOutputCardNumber(int digitalOutputCardNumber) {
		this.digitalOutputCardNumber = digitalOutputCardNumber;
	}

	public int getDigitalOutputChannelNumber() {
		return digitalOutputChannelNumber;
	}

	public void setDigitalOutputChannelNumber(int digitalOutputChannelNumber) {
		this.digitalOutputChannelNumber = digitalOutputChannelNumber;
	}

	public int getDigitalOutputPortNumber() {
		return digitalOutputPortNumber;
	}

	public void setDigitalOutputPortNumber(int digitalOutputPortNumber) {
		this.digitalOutputPortNumber = digitalOutputPortNumber;
	}

	/**
	 * Unlike the other boolean accessors, this one uses the get prefix, so callers and
	 * reflection-based code must look for getFinalizingPackingNotes.
	 */
	public boolean getFinalizingPackingNotes() {
		return finalizingPackingNotes;
	}

	public void setFinalizingPackingNotes(boolean finalizingPackingNotes) {
		this.finalizingPackingNotes = finalizingPackingNotes;
	}

	/**
	 * Live raw list, shared with the caller just like the comport list.
	 */
	public ArrayList getFormPrintConfigurations() {
		return formPrintConfigurations;
	}

	public void setFormPrintConfigurations(ArrayList formPrintConfigurations) {
		this.formPrintConfigurations = formPrintConfigurations;
	}

	public int getGarmentBatchScan() {
		return garmentBatchScan;
	}

	public void setGarmentBatchScan(int garmentBatchScan) {
		this.garmentBatchScan = garmentBatchScan;
	}

	public PersistentObject getHfReaderConfiguration() {
		return hfReaderConfiguration;
	}

	/**
	 * Accepts any PersistentObject; no type check is made here.
	 */
	public void setHfReaderConfiguration(PersistentObject hfReaderConfiguration) {
		this.hfReaderConfiguration = hfReaderConfiguration;
	}

	/**
	 * The property name follows the accessors as IPAddress, while the field is named ipAddress.
	 */
	public String getIPAddress() {
		return ipAddress;
	}

	public void setIPAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getImageSize() {
		return imageSize;
	}

	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	public SpecialScan getLastUsedSpecialScan() {
		return lastUsedSpecialScan;
	}

	public void setLastUsedSpecialScan(SpecialScan lastUsedSpecialScan) {
		this.lastUsedSpecialScan = lastUsedSpecialScan;
	}

	public LocalPrintServer getLocalPrintServer() {
		return localPrintServer;
	}

	public void setLocalPrintServer(LocalPrintServer localPrintServer) {
		this.localPrintServer = localPrintServer;
	}

	public long getMinimumTimeStableTagCount() {
		return minimumTimeStableTagCount;
	}

	public void setMinimumTimeStableTagCount(long minimumTimeStableTagCount) {
		this.minimumTimeStableTagCount = minimumTimeStableTagCount;
	}

	public int getMultiReadOperationMode() {
		return multiReadOperationMode;
	}

	public void setMultiReadOperationMode(int multiReadOperationMode) {
		this.multiReadOperationMode = multiReadOperationMode;
	}

	public int getOutscanORPacks() {
		return outscanORPacks;
	}

	public void setOutscanORPacks(int outscanORPacks) {
		this.outscanORPacks = outscanORPacks;
	}

	public int getOutscanPoolItems() {
		return outscanPoolItems;
	}

	public void setOutscanPoolItems(int outscanPoolItems) {
		this.outscanPoolItems = outscanPoolItems;
	}

	public Plant getPlant() {
		return plant;
	}

	/**
	 * Replaces only the plant. Department, business unit and stock room keep their earlier values,
	 * so a caller switching plants must set them as well.
	 */
	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public String getPlcIPAddress() {
		return plcIPAddress;
	}

	public void setPlcIPAddress(String plcIPAddress) {
		this.plcIPAddress = plcIPAddress;
	}

	public int getPlcPortNumber() {
		return plcPortNumber;
	}

	public void setPlcPortNumber(int plcPortNumber) {
		this.plcPortNumber = plcPortNumber;
	}

	/**
	 * Port of the workstation itself, kept apart from plcPortNumber and rsSortingPortNumber.
	 */
	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public int getPrintClientDeliveryNote() {
		return printClientDeliveryNote;
	}

	public void setPrintClientDeliveryNote(int printClientDeliveryNote) {
		this.printClientDeliveryNote = printClientDeliveryNote;
	}

	public int getPrintCompiledDelList() {
		return printCompiledDelList;
	}

	public void setPrintCompiledDelList(int printCompiledDelList) {
		this.printCompiledDelList = printCompiledDelList;
	}

	public int getPrintCustomerSticker() {
		return printCustomerSticker;
	}

	public void setPrintCustomerSticker(int printCustomerSticker) {
		this.printCustomerSticker = printCustomerSticker;
	}

	public int getPrintOrderForm() {
		return printOrderForm;
	}

	public void setPrintOrderForm(int printOrderForm) {
		this.printOrderForm = printOrderForm;
	}

	public int getPrintSortList() {
		return printSortList;
	}

	public void setPrintSortList(int printSortList) {
		this.printSortList = printSortList;
	}

	/**
	 * Live raw list whose elements need a cast on read.
	 */
	public ArrayList getPrinterPerWorkstation() {
		return printerPerWorkstation;
	}

	public void setPrinterPerWorkstation(ArrayList printerPerWorkstation) {
		this.printerPerWorkstation = printerPerWorkstation;
	}

	public ProductionProcessBuffer getProductionProcessBuffer() {
		return productionProcessBuffer;
	}

	public void setProductionProcessBuffer(ProductionProcessBuffer productionProcessBuffer) {
		this.productionProcessBuffer = productionProcessBuffer;
	}

	public int getPutUpDocuments() {
		return putUpDocuments;
	}

	public void setPutUpDocuments(int putUpDocuments) {
		this.putUpDocuments = putUpDocuments;
	}

	public ReportServerCluster getReportServerCluster() {
		return reportServerCluster;
	}

	public void setReportServerCluster(ReportServerCluster reportServerCluster) {
		this.reportServerCluster = reportServerCluster;
	}

	/**
	 * May return null, so callers that need an int must test for null before unboxing.
	 */
	public Integer getRsSortingErrorBoxNumber() {
		return rsSortingErrorBoxNumber;
	}

	public void setRsSortingErrorBoxNumber(Integer rsSortingErrorBoxNumber) {
		this.rsSortingErrorBoxNumber = rsSortingErrorBoxNumber;
	}

	public String getRsSortingIPAddress() {
		return rsSortingIPAddress;
	}

	public void setRsSortingIPAddress(String rsSortingIPAddress) {
		this.rsSortingIPAddress = rsSortingIPAddress;
	}

	/**
	 * Follows the same null rule as the error box number: null means no port is stored.
	 */
	public Integer getRsSortingPortNumber() {
		return rsSortingPortNumber;
	}

	public void setRsSortingPortNumber(Integer rsSortingPortNumber) {
		this.rsSortingPortNumber = rsSortingPortNumber;
	}

	public Integer getRsSortingRackNumber() {
		return rsSortingRackNumber;
	}

	public void setRsSortingRackNumber(Integer rsSortingRackNumber) {
		this.rsSortingRackNumber = rsSortingRackNumber;
	}

	public SignalLightsSet getSignalLightsSet() {
		return signalLightsSet;
	}

	public void setSignalLightsSet(SignalLightsSet signalLightsSet) {
		this.signalLightsSet = signalLightsSet;
	}

	public int getSocketProtocol() {
		return socketProtocol;
	}

	public void setSocketProtocol(int socketProtocol) {
		this.socketProtocol = socketProtocol;
	}

	public int getSpecialScanStartup() {
		return specialScanStartup;
	}

	public void setSpecialScanStartup(int specialScanStartup) {
		this.specialScanStartup = specialScanStartup;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public long getTagValidationInterval() {
		return tagValidationInterval;
	}

	public void setTagValidationInterval(long tagValidationInterval) {
		this.tagValidationInterval = tagValidationInterval;
	}

	public long getTagValidationMaxBatchSize() {
		return tagValidationMaxBatchSize;
	}

	public void setTagValidationMaxBatchSize(long tagValidationMaxBatchSize) {
		this.tagValidationMaxBatchSize = tagValidationMaxBatchSize;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public int getUhfClearScreenDelayTime() {
		return uhfClearScreenDelayTime;
	}

	public void setUhfClearScreenDelayTime(int uhfClearScreenDelayTime) {
		this.uhfClearScreenDelayTime = uhfClearScreenDelayTime;
	}

	public UHFConcentrator getUhfConcentrator() {
		return uhfConcentrator;
	}

	public void setUhfConcentrator(UHFConcentrator uhfConcentrator) {
		this.uhfConcentrator = uhfConcentrator;
	}

	public TransactionType getUnattendedScanTransactType() {
		return unattendedScanTransactType;
	}

	public void setUnattendedScanTransactType(TransactionType unattendedScanTransactType) {
		this.unattendedScanTransactType = unattendedScanTransactType;
	}

	public TransactionType getUnattendedScanTransactTypeKnt() {
		return unattendedScanTransactTypeKnt;
	}

	public void setUnattendedScanTransactTypeKnt(TransactionType unattendedScanTransactTypeKnt) {
		this.unattendedScanTransactTypeKnt = unattendedScanTransactTypeKnt;
	}

	public String getWebCamDeviceName() {
		return webCamDeviceName;
	}

	public void setWebCamDeviceName(String webCamDeviceName) {
		this.webCamDeviceName = webCamDeviceName;
	}

	public String getWebCamDriverName() {
		return webCamDriverName;
	}

	public void setWebCamDriverName(String webCamDriverName) {
		this.webCamDriverName = webCamDriverName;
	}

	/**
	 * Returns the stored list itself, so changes made through it show on this object.
	 */
	public ArrayList getWorkstationLabelPrinters() {
		return workstationLabelPrinters;
	}

	public void setWorkstationLabelPrinters(ArrayList workstationLabelPrinters) {
		this.workstationLabelPrinters = workstationLabelPrinters;
	}

	public ArrayList getWorkstationSpecialScans() {
		return workstationSpecialScans;
	}

	public void setWorkstationSpecialScans(ArrayList workstationSpecialScans) {
		this.workstationSpecialScans = workstationSpecialScans;
	}

	public ArrayList getWorkstationUHFReaders() {
		return workstationUHFReaders;
	}

	public void setWorkstationUHFReaders(ArrayList workstationUHFReaders) {
		this.workstationUHFReaders = workstationUHFReaders;
	}

	public boolean isAllowCopyDeliveryNote() {
		return allowCopyDeliveryNote;
	}

	public void setAllowCopyDeliveryNote(boolean allowCopyDeliveryNote) {
		this.allowCopyDeliveryNote = allowCopyDeliveryNote;
	}

	public boolean isAllowFreeOfChargeDeliv() {
		return allowFreeOfChargeDeliv;
	}

	public void setAllowFreeOfChargeDeliv(boolean allowFreeOfChargeDeliv) {
		this.allowFreeOfChargeDeliv = allowFreeOfChargeDeliv;
	}

	public boolean isAllowScanContainers() {
		return allowScanContainers;
	}

	public void setAllowScanContainers(boolean allowScanContainers) {
		this.allowScanContainers = allowScanContainers;
	}

	public boolean isAutoCloseReportScr() {
		return autoCloseReportScr;
	}

	public void setAutoCloseReportScr(boolean autoCloseReportScr) {
		this.autoCloseReportScr = autoCloseReportScr;
	}

	public boolean isAutoPrintCntSticker() {
		return autoPrintCntSticker;
	}

	public void setAutoPrintCntSticker(boolean autoPrintCntSticker) {
		this.autoPrintCntSticker = autoPrintCntSticker;
	}

	public boolean isAutomaticAddPrefix() {
		return automaticAddPrefix;
	}

	public void setAutomaticAddPrefix(boolean automaticAddPrefix) {
		this.automaticAddPrefix = automaticAddPrefix;
	}

	public boolean isCgpCleanSortScan() {
		return cgpCleanSortScan;
	}

	public void setCgpCleanSortScan(boolean cgpCleanSortScan) {
		this.cgpCleanSortScan = cgpCleanSortScan;
	}

	public boolean isCgpRouteCollection() {
		return cgpRouteCollection;
	}

	public void setCgpRouteCollection(boolean cgpRouteCollection) {
		this.cgpRouteCollection = cgpRouteCollection;
	}

	public boolean isCgpSealOutscan() {
		return cgpSealOutscan;
	}

	public void setCgpSealOutscan(boolean cgpSealOutscan) {
		this.cgpSealOutscan = cgpSealOutscan;
	}

	public boolean isCgpSealScan() {
		return cgpSealScan;
	}

	public void setCgpSealScan(boolean cgpSealScan) {
		this.cgpSealScan = cgpSealScan;
	}

	public boolean isCgpSoilReceiving() {
		return cgpSoilReceiving;
	}

	public void setCgpSoilReceiving(boolean cgpSoilReceiving) {
		this.cgpSoilReceiving = cgpSoilReceiving;
	}

	public boolean isConfirmClosingClient() {
		return confirmClosingClient;
	}

	public void setConfirmClosingClient(boolean confirmClosingClient) {
		this.confirmClosingClient = confirmClosingClient;
	}

	public boolean isConfirmMultiReadScans() {
		return confirmMultiReadScans;
	}

	public void setConfirmMultiReadScans(boolean confirmMultiReadScans) {
		this.confirmMultiReadScans = confirmMultiReadScans;
	}

	public boolean isCreateDelScanAtInscan() {
		return createDelScanAtInscan;
	}

	public void setCreateDelScanAtInscan(boolean createDelScanAtInscan) {
		this.createDelScanAtInscan = createDelScanAtInscan;
	}

	public boolean isDelCirculatingInventories() {
		return delCirculatingInventories;
	}

	public void setDelCirculatingInventories(boolean delCirculatingInventories) {
		this.delCirculatingInventories = delCirculatingInventories;
	}

	public boolean isDelNoteAddForCounting() {
		return delNoteAddForCounting;
	}

	public void setDelNoteAddForCounting(boolean delNoteAddForCounting) {
		this.delNoteAddForCounting = delNoteAddForCounting;
	}

	public boolean isDelNoteAddFromDelStd() {
		return delNoteAddFromDelStd;
	}

	public void setDelNoteAddFromDelStd(boolean delNoteAddFromDelStd) {
		this.delNoteAddFromDelStd = delNoteAddFromDelStd;
	}

	public boolean isDelNoteAllowAllProducts() {
		return delNoteAllowAllProducts;
	}

	public void setDelNoteAllowAllProducts(boolean delNoteAllowAllProducts) {
		this.delNoteAllowAllProducts = delNoteAllowAllProducts;
	}

	public boolean isDelNoteAllowDeliveryVariations() {
		return delNoteAllowDeliveryVariations;
	}

	public void setDelNoteAllowDeliveryVariations(boolean delNoteAllowDeliveryVariations) {
		this.delNoteAllowDeliveryVariations = delNoteAllowDeliveryVariations;
	}

	public boolean isDelNoteRecordWeight() {
		return delNoteRecordWeight;
	}

	public void setDelNoteRecordWeight(boolean delNoteRecordWeight) {
		this.delNoteRecordWeight = delNoteRecordWeight;
	}

	public boolean isDelNoteReqEmployeeNumber() {
		return delNoteReqEmployeeNumber;
	}

	public void setDelNoteReqEmployeeNumber(boolean delNoteReqEmployeeNumber) {
		this.delNoteReqEmployeeNumber = delNoteReqEmployeeNumber;
	}

	public boolean isDelProductFromCPL() {
		return delProductFromCPL;
	}

	public void setDelProductFromCPL(boolean delProductFromCPL) {
		this.delProductFromCPL = delProductFromCPL;
	}

	public boolean isHideMPDNAssignlButton() {
		return hideMPDNAssignlButton;
	}

	public void setHideMPDNAssignlButton(boolean hideMPDNAssignlButton) {
		this.hideMPDNAssignlButton = hideMPDNAssignlButton;
	}

	public boolean isHideMPDNCancelButton() {
		return hideMPDNCancelButton;
	}

	public void setHideMPDNCancelButton(boolean hideMPDNCancelButton) {
		this.hideMPDNCancelButton = hideMPDNCancelButton;
	}

	public boolean isHideMPDNEmailButton() {
		return hideMPDNEmailButton;
	}

	public void setHideMPDNEmailButton(boolean hideMPDNEmailButton) {
		this.hideMPDNEmailButton = hideMPDNEmailButton;
	}

	public boolean isKeyboardScannerAttached() {
		return keyboardScannerAttached;
	}

	public void setKeyboardScannerAttached(boolean keyboardScannerAttached) {
		this.keyboardScannerAttached = keyboardScannerAttached;
	}

	public boolean isMultiReadScannerAttached() {
		return multiReadScannerAttached;
	}

	public void setMultiReadScannerAttached(boolean multiReadScannerAttached) {
		this.multiReadScannerAttached = multiReadScannerAttached;
	}

	public boolean isPreferenceOpenLastUsed() {
		return preferenceOpenLastUsed;
	}

	public void setPreferenceOpenLastUsed(boolean preferenceOpenLastUsed) {
		this.preferenceOpenLastUsed = preferenceOpenLastUsed;
	}

	public boolean isPrintContainerSticker() {
		return printContainerSticker;
	}

	public void setPrintContainerSticker(boolean printContainerSticker) {
		this.printContainerSticker = printContainerSticker;
	}

	public boolean isPrintCrSticker() {
		return printCrSticker;
	}

	public void setPrintCrSticker(boolean printCrSticker) {
		this.printCrSticker = printCrSticker;
	}

	public boolean isPrintStrapLabel() {
		return printStrapLabel;
	}

	public void setPrintStrapLabel(boolean printStrapLabel) {
		this.printStrapLabel = printStrapLabel;
	}

	public boolean isShowAtUHFMonitor() {
		return showAtUHFMonitor;
	}

	public void setShowAtUHFMonitor(boolean showAtUHFMonitor) {
		this.showAtUHFMonitor = showAtUHFMonitor;
	}

	public boolean isStartClientMaximized() {
		return startClientMaximized;
	}

	public void setStartClientMaximized(boolean startClientMaximized) {
		this.startClientMaximized = startClientMaximized;
	}

	public boolean isTouchScreenConnected() {
		return touchScreenConnected;
	}

	public void setTouchScreenConnected(boolean touchScreenConnected) {
		this.touchScreenConnected = touchScreenConnected;
	}

	public boolean isUnattendedUHFScanStation() {
		return unattendedUHFScanStation;
	}

	public void setUnattendedUHFScanStation(boolean unattendedUHFScanStation) {
		this.unattendedUHFScanStation = unattendedUHFScanStation;
	}

	public boolean isWeightChangeDate() {
		return weightChangeDate;
	}

	public void setWeightChangeDate(boolean weightChangeDate) {
		this.weightChangeDate = weightChangeDate;
	}

	public boolean isWeightChangePast() {
		return weightChangePast;
	}

	public void setWeightChangePast(boolean weightChangePast) {
		this.weightChangePast = weightChangePast;
	}

	public boolean isWeightCreateInPastWeek() {
		return weightCreateInPastWeek;
	}

	public void setWeightCreateInPastWeek(boolean weightCreateInPastWeek) {
		this.weightCreateInPastWeek = weightCreateInPastWeek;
	}

	public boolean isWeightOnlyProcessing() {
		return weightOnlyProcessing;
	}

	public void setWeightOnlyProcessing(boolean weightOnlyProcessing) {
		this.weightOnlyProcessing = weightOnlyProcessing;
	}

	public boolean isWeightRecEmployeeNo() {
		return weightRecEmployeeNo;
	}

	public void setWeightRecEmployeeNo(boolean weightRecEmployeeNo) {
		this.weightRecEmployeeNo = weightRecEmployeeNo;
	}

	public boolean isWeightSoil() {
		return weightSoil;
	}

	public void setWeightSoil(boolean weightSoil) {
		this.weightSoil = weightSoil;
	}

	public long getMaxMemory() {
		return maxMemory;
	}

	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public int getOsArchitecture() {
		return osArchitecture;
	}

	/**
	 * Accepts any int; no check is made against a set of known architectures.
	 */
	public void setOsArchitecture(int osArchitecture) {
		this.osArchitecture = osArchitecture;
	}

}
