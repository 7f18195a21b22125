/*
 * Loads and writes the tax rates that belong to one CityCounty in CITYCOUNTYTAXRATE. The
 * constructor supplies the SQL for the inherited PDTaxRate code, and a row is keyed by the pair
 * CITYCOUNTY_ID and TAXTYPE. loadAll reads every rate for a parent in a single query.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CityCountyTaxRate;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository

public class PDCityCountyTaxRate extends PDTaxRate<CityCountyTaxRate> implements IPDCityCountyTaxRate {
    
    public PDCityCountyTaxRate() {
        // Update and delete match on CITYCOUNTY_ID plus TAXTYPE, so each city or county holds at
        // most one addressed row per tax type.
        STORE = "update CITYCOUNTYTAXRATE set STARTDATETAXRATE = ?, OLDTAXRATE = ?, "+
                "NEWTAXRATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CITYCOUNTY_ID = ? and "+
                "TAXTYPE = ? ";
	REMOVE = "delete from CITYCOUNTYTAXRATE where CITYCOUNTY_ID = ? and TAXTYPE = ? ";
        CREATE = "insert into CITYCOUNTYTAXRATE (CITYCOUNTY_ID, TAXTYPE, STARTDATETAXRATE, OLDTAXRATE, NEWTAXRATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
	// LOAD filters only on the parent ID, so it returns every tax type of one city or county, not
	// a single rate.
	LOAD = "select CITYCOUNTY_ID, TAXTYPE, STARTDATETAXRATE, OLDTAXRATE, NEWTAXRATE, SYSTEMUSER_ID, TIMESTAMP from CITYCOUNTYTAXRATE where CITYCOUNTY_ID = ? ";
    }

    
    @Override
    public ArrayList<CityCountyTaxRate> loadAll(long parentID) throws ServerArchipelException  {
        final Connection con = Transaction.getConnection() ;
	PreparedStatement stmtLoadAll = null;
	ResultSet rs = null;
	ArrayList<CityCountyTaxRate> al = null;

	try {

                //получаем запрос на получение коллекции объектов
                stmtLoadAll= con.prepareStatement(LOAD);
		
		//заносим в запрос параметры
                stmtLoadAll.setLong(1, parentID);
            
            rs = stmtLoadAll.executeQuery();
		
		// A parent with no rates yields an empty list; null is left only if the failure comes
		// before this line.
		al = new ArrayList<>();
		
		long id;
		
		while(rs.next()){//делаем цикл по строкам полученным в ResultSet из таблицы базы данных
                        // The object is created with the CITYCOUNTY_ID column, so every rate in
                        // the list carries the parent's ID and only the tax type tells them apart.
                        id = rs.getLong(1);
                        CityCountyTaxRate taxrate = new CityCountyTaxRate(id);
                        taxrate.setTaxType(rs.getInt(2));
			taxrate.setStartDateTaxRate(rs.getDate(3));
			taxrate.setOldTaxRate(rs.getDouble(4));
			taxrate.setNewTaxRate(rs.getDouble(5));
			taxrate.setSystemUserID(rs.getLong(6));
			taxrate.setTimestamp(rs.getTimestamp(7));
			al.add(taxrate);
		}
		//загрузить по необходимости данные по связанным объектам - НЕ ДОЛЖЕН ЗАГРУЖАТЬСЯ!
		
	} catch (Exception e){
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(rs, stmtLoadAll);
	}
	return al;  
    }
}
