package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;

public class AbstractInvoiceGenerator_OldMechanism implements MethodObject  {

	protected ABSResourceBundle res;
	protected Session session = AppServer.getCurrentSession();

	protected IPDClientDeliveryNote pdClientDeliveryNote;
	protected IPDCustomerBillingComment pdCustomerBillingComment;
	protected IPDContractsPerCustomer pdContractsPerCustomer;
	protected IPDDeliveryPoint pdDeliveryPoint;

	protected Status statusInvoice;

	protected boolean useLegalNameBillTo = true;
	protected boolean useLegalNameDelTo = true;
	protected boolean isCustomerBNL;

	private boolean fillCluster = false;

	protected boolean directInvoiceAllServices;
    
	protected InvoiceHeader createClientInvoiceHeader (   
			Customer customer,
			Address address,
			InvoiceFrequency invoiceFrequency,
			BusinessUnit invoiceBU,
			int invoiceType,
			Date startDate, 
			Date endDate, 
			Date invoiceDate,
			String extraName1, 
			String extraName2,
			ClientContactPerson clientContactPerson,  
			Client client,
			Cluster cluster,
			boolean generateRevenueInvoices,
			int clientInvoiceType) throws ServerArchipelException  {

		if (!useLegalNameBillTo) 
			customer.getDebtor().setLegalName(customer.getDebtor().getName());
		if (!useLegalNameDelTo)
			customer.setLegalName(customer.getName());

		CustomerBillingComment custBillingComment = pdCustomerBillingComment.loadInvoiceComment(customer.getID()); 

		ContractsPerCustomer custContract = pdContractsPerCustomer.getActiveContract(customer.getID(), invoiceDate);

		InvoiceHeader invoiceHeader = new InvoiceHeader();

		invoiceHeader.setDocumentType(generateRevenueInvoices ? 5 : 3);
		invoiceHeader.setInvoiceNumber(-999);
		invoiceHeader.setInvoiceDate(invoiceDate);
		invoiceHeader.setInvoiceBusinessUnit(invoiceBU);

		invoiceHeader.setDebtor(customer.getDebtor());
		invoiceHeader.setCustomer(customer);

		invoiceHeader.setHouseNumber(0);
		invoiceHeader.setHouseNumberExt(address.getHouseNrExt());
		invoiceHeader.setAddress(address);

		invoiceHeader.setInvoiceFrequency(invoiceFrequency);

		if (invoiceFrequency.getID() == 0 && !directInvoiceAllServices) {
			invoiceHeader.setStartYear(0);
			invoiceHeader.setEndYear(0);

			invoiceHeader.setStartMonth(0);
			invoiceHeader.setEndMonth(0);

			invoiceHeader.setStartWeek(0);
			invoiceHeader.setEndWeek(0);
		} else if (customer.getInvoiceFrequency().getID() < 100) {
			invoiceHeader.setStartMonth(0);
			invoiceHeader.setEndMonth(0);

			invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
			invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));

			invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
			invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));

		} else if (isCustomerBNL && customer.getInvoiceFrequency().getID() >= 110 && customer.getInvoiceFrequency().getID() <= 170 && customer.getInvoiceFrequency().getID() != 115 &&
				!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && (customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)) {
			
			invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
			invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
			
			invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
			invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
			
			invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
			invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
			
		} else {
			invoiceHeader.setStartWeek(0);
			invoiceHeader.setEndWeek(0);

			invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
			invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));

			invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
			invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
		}

		invoiceHeader.setRouteControl(null);
		invoiceHeader.setRouteStop(null);
		invoiceHeader.setStop(null);

		ContactPerson dummyContactPerson = null;
		if (clientContactPerson != null)
		{
			dummyContactPerson = new ContactPerson();	
			dummyContactPerson.setName(clientContactPerson.getName());
			dummyContactPerson.setEMail(clientContactPerson.getEmail());
			dummyContactPerson.setPhone((clientContactPerson.getPhone()));
		}
		invoiceHeader.setContactPerson(dummyContactPerson);

		invoiceHeader.setEmailStatus(0);

		invoiceHeader.setInvoiceType(invoiceType);

		invoiceHeader.setOriginalCollectionType(client.getBillingInfo().getPaymentType());
		invoiceHeader.setRealCollectionType(client.getBillingInfo().getPaymentType());

		invoiceHeader.setStatus(statusInvoice);
		invoiceHeader.setAdjustmentReason(null);
		invoiceHeader.setTotalMinusAdjustment(0);
		invoiceHeader.setTotalPlusAdjustment(0);

		invoiceHeader.setExported(false);
		invoiceHeader.setCurrency(customer.getCurrency());
		
		if (custBillingComment != null && 
				ABSUtil.compareSQLDates(custBillingComment.getStartDate(), invoiceHeader.getInvoiceDate()) <= 0 && 
				ABSUtil.compareSQLDates(custBillingComment.getEndDate(), invoiceHeader.getInvoiceDate()) >= 0)
			invoiceHeader.setInvoiceComments(custBillingComment.getDescription());
		else invoiceHeader.setInvoiceComments(null);

		if (custContract != null)
		{
			if (custContract.isActive(new Date(System.currentTimeMillis())))
			{
				invoiceHeader.setContractCode(custContract.getCode());
				invoiceHeader.setContractStartDate(custContract.getDateActive());
				invoiceHeader.setContractEndDate(custContract.getDateInactive());
			}
			else
				invoiceHeader.setContractCode(null);

			invoiceHeader.setPurchaseOrder(null);
		}
		else
		{
			invoiceHeader.setPurchaseOrder(null);
			invoiceHeader.setContractCode(null);
		}

		if(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc()>0 )
			invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc());
		else  if(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc()>0)
			invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc());
		else if(client.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null)
			invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount());
		else invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
		
		invoiceHeader.setConvertedFromLegacy(false);
		if(fillCluster && cluster==null)
			invoiceHeader.setCluster(customer.getDebtor().getInvoiceCluster());
		else invoiceHeader.setCluster(cluster);
		invoiceHeader.setStartDate(startDate);
		invoiceHeader.setEndDate(endDate);

		invoiceHeader.setExtraName1(extraName1);
		invoiceHeader.setExtraName2(extraName2);
		invoiceHeader.setParentInvoiceHeaderID(-999);

		if(client.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null)
			invoiceHeader.setPaymentDiscountDays(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays());
		else invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
		invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());

		// Visit address is the default delivery address
		invoiceHeader.setDeliveryAddress(customer.getVisitAddress());


		invoiceHeader.setContainResidentialService(1);

		if(client.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null)
		{
			invoiceHeader.setPaymentTermsType(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentTermType());

			if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(session.getCurrentLanguage()) !=null)			
				invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
			else invoiceHeader.setPaymentTermsDescription("");

			invoiceHeader.setPaymentDiscount(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount());
			invoiceHeader.setDiscountdays2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays2());
			invoiceHeader.setPaymentDiscount2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount2());
		}
		else {
			invoiceHeader.setPaymentTermsType(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentTermType());

			if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()) != null)
				invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
			else invoiceHeader.setPaymentTermsDescription("");

			invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
			invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
			invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());
		}

		invoiceHeader.setPaymentType(client.getBillingInfo().getPaymentType());


		InvoiceHeaderClient invoiceHeaderClient = new InvoiceHeaderClient();
		invoiceHeaderClient.setClient(client);
		invoiceHeaderClient.setSendInvoiceTo(client.getBillingInfo().getSendInvoiceTo());
		if (clientInvoiceType == 1)
			invoiceHeaderClient.setClientInvoiceType(clientInvoiceType);

		if (client instanceof ClientResident)
			invoiceHeaderClient.setClientType(0);
		else if (client instanceof ClientPrivatePerson)
		{
			if (((ClientPrivatePerson)client).getDeliveryPoint() != null)
				invoiceHeaderClient.setClientType(1);
			else
				invoiceHeaderClient.setClientType(2);
		}

		invoiceHeader.setInvoiceHeaderClient(invoiceHeaderClient);

		invoiceHeader.setSendInvoiceBy(customer.getDebtor().getCustomerBillingInfo().getSendInvoiceBy());

		return invoiceHeader;
	}

	protected void fillClientInvoiceHeaderInfo (InvoiceHeader invoiceHeader, ClientDeliveryNote latestClientDeliveryNote, Client client, Customer customer, ClientContactPerson clientContactPerson ) throws ServerArchipelException {
		if (latestClientDeliveryNote != null){
			InvoiceLine invLine = latestClientDeliveryNote.getInvoiceLine();
			pdClientDeliveryNote.loadInfo(latestClientDeliveryNote);
			latestClientDeliveryNote.setInvoiceLine(invLine);
		}
		Address address = null;
		Address deliveryAddress = null;
		if (customer.getCustomerResidentialSettings().getCustomerClients() == 1 && client instanceof ClientPrivatePerson && ((ClientPrivatePerson) client).getDeliveryPoint() == null && latestClientDeliveryNote != null)
		{
			address = new Address();
			address.setStreet(latestClientDeliveryNote.getStreet());
			address.setStreet2(null);
			address.setZipCode(latestClientDeliveryNote.getZipCode()!=null ? latestClientDeliveryNote.getZipCode() : "");
			if (address.getZipCode()  == null || address.getZipCode().trim().equals(""))
				address.setZipCode("-");
			address.setCity(latestClientDeliveryNote.getCity());
			if (address.getCity()  == null || address.getCity().trim().equals(""))
				address.setCity("-");
			address.setState(latestClientDeliveryNote.getState());
			address.setCounty(null);
			
			// No real delivery address: placeholder values
			deliveryAddress = new Address();
			deliveryAddress.setStreet(null);
			deliveryAddress.setStreet2(null);
			deliveryAddress.setZipCode("-");
			deliveryAddress.setCity("-");
			deliveryAddress.setState(null);
			deliveryAddress.setCounty(null);
			invoiceHeader.setDeliveryAddress(deliveryAddress);
		}
		else if (client.getBillingInfo().getSendInvoiceTo() == 0)
		{
			address = invoiceHeader.getAddress();
		}
		else if (client.getBillingInfo().getSendInvoiceTo() == 1 && clientContactPerson != null && clientContactPerson.getAddress() != null)
		{
			address = clientContactPerson.getAddress();
			// Delivery address
			DeliveryPoint deliveryPoint = null;
			if (customer.getCustomerResidentialSettings().getCustomerClients() == 0 && client instanceof ClientResident)
				deliveryPoint = ((ClientResident) client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint(); 
			pdDeliveryPoint.load(deliveryPoint);
			deliveryAddress = deliveryPoint.getDeliveryAddress();
			if (deliveryAddress != null) {
				invoiceHeader.setDeliveryAddress(deliveryAddress);
			}
		}                     
		else if (client.getBillingInfo().getSendInvoiceTo() == 2 || 
				client.getBillingInfo().getSendInvoiceTo() == 1 && (clientContactPerson == null || clientContactPerson.getAddress() == null)) 
		{

			DeliveryPoint deliveryPoint = null;
			if (customer.getCustomerResidentialSettings().getCustomerClients() == 0 && client instanceof ClientResident)
				deliveryPoint = ((ClientResident) client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint();
			if (customer.getCustomerResidentialSettings().getCustomerClients() == 1 && client instanceof ClientPrivatePerson) 
				deliveryPoint = ((ClientPrivatePerson) client).getDeliveryPoint();

			pdDeliveryPoint.load(deliveryPoint);

			address = deliveryPoint.getDeliveryAddress();

			deliveryAddress = deliveryPoint.getDeliveryAddress();
			if (deliveryAddress != null)
				invoiceHeader.setDeliveryAddress(deliveryAddress);
		} 
		if (address != null)
		{
			address.setHouseNr(0);
			address.setHouseNrExt(null);
		}
		invoiceHeader.setAddress(address);

		if (latestClientDeliveryNote != null)
			invoiceHeader.getInvoiceHeaderClient().getClient().setName(latestClientDeliveryNote.getName());
		if (client instanceof ClientResident)
			invoiceHeader.getInvoiceHeaderClient().setRoomNumber(((ClientResident) client).getDepartmentRoom().getRoomNumber());

	}
	protected String getStringSystemSetting(String settingName) throws ServerArchipelException
	{
		try 
		{
			return AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),settingName);
		} 
		catch (Exception ex)    
		 {
			ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " " + settingName + " " + res.getString("systemsetting_"), false, true);
			return null;
		}
   	}
	protected boolean getBooleanSystemSetting(String settingName) throws ServerArchipelException
	{
		try 
		{
			return AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),settingName);
		} 
		catch (Exception ex)    
		 {
			ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " " + settingName + " " + res.getString("systemsetting_"), false, true);
			return false;
		}
   	}
	protected int getIntSystemSetting(String settingName) throws ServerArchipelException
	{
		try 
		{
			return AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
		} 
		catch (Exception ex)    
		 {
			ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " " + settingName + " " + res.getString("systemsetting_"), false, true);
			return 0;
		}
   	}
}
