/*
 * Reads and writes languages and keeps copies of those read in a map by id. Every read path
 * (selectOne, loadInfo) caches a separate copy of the row, and loadInfo and getLanguageForCode
 * serve from that cache before querying. create, store and removal drop the id from the cache so
 * the next read reloads it, and reset empties it. getCollection bypasses the cache. Rows go
 * through fill and copy, which must both follow the column order of FIELDS.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the languages (table LANGUAGES). Languages read by id or code are kept
 * in a cache until {@link #reset()}.
 */
@Repository
public class PDLanguage extends PersistenceDelegate<Language> implements IPDLanguage
{
  /**
   * fill reads these columns by position, so any change here must be matched there, in the insert
   * and update statements and in createOrStore.
   */
  private static final String FIELDS = "l.LANGUAGE_ID, l.CODE, l.DESCRIPTION, l.TRANSLATEDESCRIPTION, l.LEGACYLANGUAGECODE, l.LOCALE, l.SYSTEMUSER_ID, l.TIMESTAMP ";

  /** Languages read so far, by id. */
  private final ConcurrentHashMap<Long, Language> cacheByID = new ConcurrentHashMap<Long, Language>();

  public PDLanguage()
  {
    // The id comes first in the insert but last in the update; createOrStore binds in each of
    // these orders.
    CREATE = "insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION, TRANSLATEDESCRIPTION, LEGACYLANGUAGECODE, LOCALE, SYSTEMUSER_ID, TIMESTAMP) values ("
        + getParams(8) + ")";
    STORE = "update LANGUAGES set CODE = ?, DESCRIPTION = ?, TRANSLATEDESCRIPTION = ?, LEGACYLANGUAGECODE = ?, LOCALE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LANGUAGE_ID = ?";
    LOAD = "select " + FIELDS + " from LANGUAGES l where l.LANGUAGE_ID = ?";
    REMOVE = "delete from LANGUAGES where LANGUAGE_ID = ?";
  }

  /**
   * Fills the language from the columns of FIELDS, starting at index.
   */
  private static void fill(ResultSet rs, Language language, int index) throws SQLException
  {
    language.setID(rs.getLong(index++));
    language.setCode(rs.getString(index++));
    language.setDescription(rs.getString(index++));
    // Only an exact "Y" reads as true; null or any other value gives false.
    language.setTranslateDescription("Y".equals(rs.getString(index++)));
    language.setLegacyLanguageCode(rs.getString(index++));
    language.setLocale(toLocale(rs.getString(index++)));
    language.setSystemUserID(rs.getLong(index++));
    language.setTimestamp(rs.getTimestamp(index++));
  }

  /**
   * Converts a stored locale such as "en_US" or "nl-BE"; null when nothing is stored.
   */
  private static Locale toLocale(String value)
  {
    if (value == null || value.trim().length() == 0)
      return null;
    // Underscore and hyphen both split, so "nl-BE" gives ["nl", "BE"] and new Locale("nl", "BE");
    // parts beyond the third are ignored.
    String[] parts = value.trim().split("[_-]");
    if (parts.length == 1)
      return new Locale(parts[0]);
    if (parts.length == 2)
      return new Locale(parts[0], parts[1]);
    return new Locale(parts[0], parts[1], parts[2]);
  }

  private static String fromLocale(Locale locale)
  {
    // Locale.toString writes underscores, such as "nl_BE", which toLocale reads back to the same
    // language and country.
    return locale == null ? null : locale.toString();
  }

  /**
   * Reads the first language of the query with one bound value; null when there is none.
   */
  private Language selectOne(String sql, Object value) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Language language = null;
    try
    {
      stmt = con.prepareStatement(sql);
      // setObject lets one helper take both the Long customer id and the String code.
      stmt.setObject(1, value);
      rs = stmt.executeQuery();
      // Only the first row counts; any further rows are ignored.
      if (rs.next())
      {
        language = new Language();
        fill(rs, language, 1);
        // A separate copy goes into the cache, so changes the caller makes to the returned
        // language do not alter the cached one.
        Language copy = new Language();
        copy(language, copy);
        cacheByID.put(Long.valueOf(copy.getID()), copy);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return language;
  }

  @Override
  public ArrayList<Language> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Language> al = new ArrayList<Language>();
    try
    {
      // "0=0" keeps the statement valid without criteria and lets each condition be appended with
      // " and ".
      String sql = "select " + FIELDS + " from LANGUAGES l where 0=0 ";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sql = sql + " and " + sqlWhere;
      sql = sql + " order by l.CODE";
      stmt = con.prepareStatement(sql);
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        Language language = new Language();
        fill(rs, language, 1);
        // Languages listed here are not cached.
        al.add(language);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Serves a language already read from the cache; otherwise reads it and caches it.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, Language language) throws Exception
  {
    // A cache hit fills the caller's object from the cached copy without running the statement.
    Language cached = cacheByID.get(Long.valueOf(language.getID()));
    if (cached != null)
    {
      copy(cached, language);
      return;
    }
    // The statement is the caller's LOAD statement with the id as its only parameter.
    stmt.setLong(1, language.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      fill(rs, language, 1);
      Language copy = new Language(language.getID());
      copy(language, copy);
      cacheByID.put(Long.valueOf(copy.getID()), copy);
    }
    finally
    {
      // Only the result set is closed here; the statement stays with the caller.
      DbUtils.close(rs);
    }
  }

  private static void copy(Language from, Language to)
  {
    // Every column of FIELDS has a line here, so a new column needs one too.
    to.setID(from.getID());
    to.setCode(from.getCode());
    to.setDescription(from.getDescription());
    to.setTranslateDescription(from.isTranslateDescription());
    to.setLegacyLanguageCode(from.getLegacyLanguageCode());
    to.setLocale(from.getLocale());
    to.setSystemUserID(from.getSystemUserID());
    to.setTimestamp(from.getTimestamp());
  }

  private long createOrStore(PreparedStatement stmt, Language language, long sysUserID, boolean create) throws Exception
  {
    // Parameter indexes follow CREATE when create is true (id first) and STORE otherwise (id
    // last).
    int index = 1;
    long id = 0;
    if (create)
    {
      // The new id is set on the language before the insert runs, so it holds the id even if the
      // insert then fails.
      id = getTableNextID(Transaction.getConnection(), "LANGUAGES");
      language.setID(id);
      stmt.setLong(index++, id);
    }
    stmt.setString(index++, language.getCode());
    stmt.setString(index++, language.getDescription());
    stmt.setString(index++, language.isTranslateDescription() ? "Y" : "N");
    stmt.setString(index++, language.getLegacyLanguageCode());
    stmt.setString(index++, fromLocale(language.getLocale()));
    stmt.setLong(index++, sysUserID);
    // One timestamp is both written and set on the language, so the object matches the row.
    Timestamp now = new Timestamp(System.currentTimeMillis());
    stmt.setTimestamp(index++, now);
    if (!create)
      stmt.setLong(index++, language.getID());
    // An update that touches no row means the language no longer exists; an insert is not checked
    // this way.
    if (stmt.executeUpdate() == 0 && !create)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    language.setTimestamp(now);
    // The cached row is now out of date, so it is dropped and the next read by id reloads it.
    cacheByID.remove(Long.valueOf(language.getID()));
    // Returns the new id on create and 0 on store.
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, Language language, long sysUserID) throws Exception
  {
    return createOrStore(stmt, language, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, Language language, long sysUserID) throws Exception
  {
    createOrStore(stmt, language, sysUserID, false);
  }

  @Override
  protected void actionsAfterRemovePO(long id) throws ServerArchipelException
  {
    // A removed language must not be served from the cache later.
    cacheByID.remove(Long.valueOf(id));
  }

  @Override
  public Language getLanguageForCustomer(long customerID) throws ServerArchipelException
  {
    // Reads through the customer's LANGUAGE_ID; null when the customer or its language row is
    // missing.
    return selectOne("select " + FIELDS + " from LANGUAGES l, CUSTOMER c where c.LANGUAGE_ID = l.LANGUAGE_ID and c.CUSTOMER_ID = ?",
        Long.valueOf(customerID));
  }

  /**
   * The language (with its code) of the customer.
   */
  @Override
  public Language getLanguageCode(long customerID) throws ServerArchipelException
  {
    return getLanguageForCustomer(customerID);
  }

  /**
   * The menu base language: the language with the given code (the caller passes the menu language
   * code of the database settings, the part of the company code and language after the company code).
   */
  @Override
  public Language getDefaultLanguageForMenu(String code) throws ServerArchipelException
  {
    return selectOne("select " + FIELDS + " from LANGUAGES l where l.CODE = ?", code);
  }

  @Override
  public Language getLanguageForCode(String code) throws ServerArchipelException
  {
    // Linear scan over the cached languages; a null code never matches, so it always falls through
    // to the query.
    for (Language language : cacheByID.values())
    {
      if (code != null && code.equals(language.getCode()))
      {
        // A copy is returned so the cached entry cannot be changed through it.
        Language copy = new Language();
        copy(language, copy);
        return copy;
      }
    }
    // A language found here is also cached by its id.
    return selectOne("select " + FIELDS + " from LANGUAGES l where l.CODE = ?", code);
  }

  @Override
  public void reset()
  {
    // Drops all cached languages; the next lookups read from the database again.
    cacheByID.clear();
  }
}
