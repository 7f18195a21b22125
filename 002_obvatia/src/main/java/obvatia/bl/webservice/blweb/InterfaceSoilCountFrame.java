/*
 * Prototype service that answers three functions, chosen by the header's function name: user
 * check, products for soil count, and soil transfer. Callers first put the request object on the
 * instance through its setters, then call processMethod. processMethod reads that object, queries
 * pdSysUserProfile or pdProductListPerDistributionPoint, and turns the results into XML through
 * the matching Process class. A null request object still produces XML built from null. A failure
 * inside a branch is reported as SC001, SC002 or SC003. An unknown function name returns null.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.webservice.process.ProcessCheckUser;
import obvatia.bl.webservice.process.ProcessProductsSoilCount;
import obvatia.bl.webservice.process.ProcessTransferSoil;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.productsoilcountrequest.ProductSoilCountRequest;
import obvatia.webservice.generated.xmlbindings.productsoilcountrequest.ProductSoilCountType;
import obvatia.webservice.generated.xmlbindings.transfersoilrequest.TransferSoilRequest;
import obvatia.webservice.generated.xmlbindings.transfersoilrequest.TransferSoilType;

import java.math.BigInteger;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceSoilCountFrame extends InterfaceBOSGenericWebSrv
{
    IPDSysUserProfile      pdSysUserProfile;
    /**
     * Holds the requested user, which has only its name used; the CHECKUSER branch replaces it
     * with the profile loaded by that name.
     */
    SysUserProfile         userCheck;
    ProductSoilCountRequest  prodSoilCount;
    IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    TransferSoilRequest     transferSoil;
    
    public InterfaceSoilCountFrame()
    {
        super();
        // Turns reissue off for this service through the base class setter.
        setReissue(false);
    }

    /**
     * Each setter must be called before processMethod for its function; otherwise that branch sees
     * null and returns XML built from null.
     */
    public void setUser(SysUserProfile user)
    {
      userCheck = user;
    }

    public void setProductSoilCount(ProductSoilCountRequest prodSC)
    {
      prodSoilCount = prodSC;
    }
    
    public void setTransferSoil(TransferSoilRequest obj)
    {
        transferSoil = obj;
    }
    
    /**
     * Returns null for a null stamp. Missing time parts default to 0, while a null year, month or
     * day throws. The parts are validated before the date is built.
     */
    private Date getDateFromWSDate(DateTimeStamp dateSrv)
        throws ServerArchipelException,ABSWebServiceException
    {
        Date date = null;
        if (dateSrv != null)           
        {
          int year = dateSrv.getYear().intValue();
          int month = dateSrv.getMonth().intValue();
          int day = dateSrv.getDay().intValue();
          int minutes = (dateSrv.getMinutes() != null) ? dateSrv.getMinutes().intValue() : 0;
          int hour = (dateSrv.getHours() != null) ? dateSrv.getHours().intValue() : 0;
          int seconds = (dateSrv.getSeconds() != null) ? dateSrv.getSeconds().intValue() : 0;
          int miliseconds = (dateSrv.getMilliseconds() != null) ? dateSrv.getMilliseconds().intValue() : 0;
          validateDateTimeStamp(year, month, day, hour, minutes, seconds, miliseconds);
          date = ABSUtil.getDate(year, month, day, hour, minutes, seconds, miliseconds);
        }
        return date;
    }
    
    @Override
    public String processMethod(ABSServiceHeader header)
            throws ABSWebServiceException, ServerArchipelException,
            Exception
    {
        // The function names are tested in order, and every matching branch either returns or
        // throws.
        if(header.getFunction().equals("CHECKUSER"))
        {
            if(userCheck== null)
                return ProcessCheckUser.convertUserToXML(null);
            try
            {
                // Any failure while loading the profile, including a missing name, is reported as
                // SC001.
                userCheck = pdSysUserProfile.findSysUser(userCheck.getName());
            }catch(Exception ex)
            {
                   throw new ABSWebServiceException("SC001", "","");
            }
            return ProcessCheckUser.convertUserToXML(userCheck);
          }
          if(header.getFunction().equals("PRODUCTSSOILCOUNT"))
          {
            // Collects products across all request entries, so duplicates found for different
            // distribution points appear only once.
            ArrayList plpcDP = new ArrayList();
            if(prodSoilCount == null)
                return ProcessProductsSoilCount.convertObjToXML(null);
            else
            {
                try
                {
                    List listSoils = prodSoilCount.getProductSoilCount();                    
                    for(Iterator it = listSoils.iterator();it.hasNext();)
                    { 
                        ProductSoilCountType pscType = (ProductSoilCountType)it.next();
                            
                            // A missing count date is passed to the product query as null.
                            Date date = getDateFromWSDate(pscType.getCountDate()); 
                            ArrayList list = pdProductListPerDistributionPoint.getProdsForSoilCount(pscType.getCustomerID(), 
                                                                                                    pscType.getDistrPointID(), 
                                                                                                    pscType.getLanguageID(), 
                                                                                                    date);
                            // Empty or null query results are skipped; the others are merged into
                            // the accumulator without duplicates.
                            if(list != null && list.size() > 0)
                            plpcDP = getDistinctElem(list, plpcDP);                            
                    }
                }catch(Exception ex)
                {
                  // A failure in any entry discards the products gathered so far and reports
                  // SC002.
                  throw new ABSWebServiceException("SC002", "","");  
                }
                return ProcessProductsSoilCount.convertObjToXML(plpcDP);
            }
            
          }
          if(header.getFunction().equals("TRANSFERSOIL"))
          {
            if(transferSoil == null)
               return ProcessTransferSoil.convertObjToXML(null);
            else
            {
                // Holds one transfer status per request entry, in request order.
                ArrayList list = new ArrayList();
                try
                {
                    List transSoil = transferSoil.getTransferSoil();
                    for(Iterator it = transSoil.iterator(); it.hasNext();)  
                    {
                        TransferSoilType tsType = (TransferSoilType)it.next();
                        // The three count fields are unboxed with intValue, so a missing count
                        // throws and is reported as SC003.
                        int status = pdProductListPerDistributionPoint.transferSoil(tsType.getCustID(), 
                                                                                tsType.getProdID(), 
                                                                                tsType.getSizeDefID(), 
                                                                                tsType.getFinMethodID(), 
                                                                                tsType.getDistrPointID(), 
                                                                                tsType.getDelPointID(), 
                                                                                tsType.getPLPCID(), 
                                                                                tsType.getPLPDID(), 
                                                                                tsType.getDelayedEvenExchangeValue(), 
                                                                                tsType.getDeeDeliverySchemeID(), 
                                                                                tsType.getTypeOfMerchandiseValue(), 
                                                                                tsType.getLichtFrameCount().intValue(), 
                                                                                tsType.getKeyPadCount().intValue(), 
                                                                                tsType.getAbUsedCount().intValue(), 
                                                                                tsType.getSystemUserID(), 
                                                                                tsType.getCurrentDate(), 
                                                                                tsType.getCurrentTime());
                        
                        // The int status becomes a BigInteger through its decimal text, for
                        // example 3 becomes "3" and then BigInteger 3.
                        list.add(new BigInteger(status+""));
                    }
                    return ProcessTransferSoil.convertObjToXML(list);
                }
                catch(Exception ex)
                {
                    throw new ABSWebServiceException("SC003", "","");  
                }
            }
          }
          
         // Reached only when the function name matches none of the three branches.
         return null;
    }
    
    /**
     * Appends each element of list that addInList does not already contain, comparing with equals,
     * and returns the same addInList it modified. For example, addInList [A, B] and list [B, C]
     * give [A, B, C].
     */
    private ArrayList getDistinctElem(ArrayList list, ArrayList addInList)
    {
        for(Iterator it = list.iterator(); it.hasNext();)
        {
            ProductListPerDistributionPoint plpdp = (ProductListPerDistributionPoint)it.next();
            if(!addInList.contains(plpdp))
            addInList.add(plpdp);
        }
        return addInList;
    }
}
