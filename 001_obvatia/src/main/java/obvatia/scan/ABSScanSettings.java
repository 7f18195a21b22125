/*
 * Holds the colours, fonts, sizes and wait time shared by the scan screens, plus static helpers
 * for lists of UniqueIdConfiguration. getUniqueIdConfigurations() fetches the configurations for
 * the current business unit from the application server. The three predicate helpers walk such a
 * list in order and treat a null or empty list as having no match. The font constants are built
 * once when the class loads, using the font name ABSSettings returns at that moment.
 */
package obvatia.scan;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;

public class ABSScanSettings {

   // colours that should be used by all scan modules!!!!!!
   public static final Color COLOR_ISSUE_0 = ABSStyleProperties.NEW_GREEN_COLOR;
   public static final Color COLOR_ISSUE_1 = ABSStyleProperties.NEW_RED_COLOR;
   public static final Color COLOR_ISSUE_2 = ABSStyleProperties.NEW_YELLOW_COLOR;
   public static final Color COLOR_ISSUE_3 = ABSStyleProperties.freshBlue;

   // fonts used by the scan modules
   public static final Font IDCODE_FONT = new java.awt.Font(ABSSettings.getABSFontName(), 0, 18);
   public static final Font BUTTON_FONT = new Font(ABSSettings.getABSFontName(), Font.BOLD, 13);
   public static final Font OPTIONPANE_FONT = new Font(ABSSettings.getABSFontName(), Font.BOLD, 16);
   /**
    * Style 1 here equals Font.BOLD, and the 0 in IDCODE_FONT equals Font.PLAIN.
    */
   public static final Font COM_LABEL_FONT = new java.awt.Font(ABSSettings.getABSFontName(), 1, 12);
   public static final Font MESSAGE_FONT = new java.awt.Font(ABSSettings.getABSFontName(), Font.BOLD, 20);
   public static final Font MESSAGE_FONT_LARGE = new java.awt.Font(ABSSettings.getABSFontName(), Font.BOLD, 24);
   public static final Font MESSAGE_FONT_XLARGE = new java.awt.Font(ABSSettings.getABSFontName(), Font.BOLD, 48);

   // used for deliveryLoad
   public static final Font MESSAGE_FONT_40 = new java.awt.Font(ABSSettings.getABSFontName(), Font.BOLD, 40);
   public static final Font MESSAGE_FONT_44 = new java.awt.Font(ABSSettings.getABSFontName(), Font.BOLD, 44);

   public static final Dimension IDCODE_DIMENSION = new java.awt.Dimension(380, 35);
   public static final Dimension IDCODE_DIMENSION_1 = new java.awt.Dimension(275, 35);
   public static final Dimension TODO_DIMENSION = new java.awt.Dimension(65, 35);
   public static final Dimension TODO_DIMENSION_1 = new java.awt.Dimension(35, 35);
   public static final Dimension FLAG_REMARK_DIMENSION = new java.awt.Dimension(500, 35);

   /**
    * COLOR_OK and COLOR_ERROR take the same source colours as COLOR_ISSUE_0 and COLOR_ISSUE_1.
    */
   public static final Color COLOR_OK = ABSStyleProperties.NEW_GREEN_COLOR;
   public static final Color COLOR_ERROR = ABSStyleProperties.NEW_RED_COLOR;
   public static final Color COLOR_FOREGROUND = Color.white;
   public static final long waitTimeMillis = 800;

   /**
    * Returns the first configuration whose isGenerateIDCodes() is true, or null when none matches
    * or the list is null or empty. Every element must be a UniqueIdConfiguration, or the cast
    * throws.
    */
   public static UniqueIdConfiguration getGenerationConfiguration(ArrayList configurations) {
      if ((configurations == null) || (configurations.size() == 0)) {
         return null;
      }
      java.util.Iterator it = configurations.iterator();
      while (it.hasNext()) {
         UniqueIdConfiguration config = (UniqueIdConfiguration) it.next();
         if (config.isGenerateIDCodes()) {
            return config;
         }
      }
      return null;
   }

   /**
    * Returns true as soon as one configuration does not generate ID codes, so a list of two
    * configurations that both generate ID codes yields false.
    */
   public static boolean existsScanConfiguration(ArrayList configurations) {
      if ((configurations == null) || (configurations.size() == 0)) {
         return false;
      }
      java.util.Iterator it = configurations.iterator();
      while (it.hasNext()) {
         UniqueIdConfiguration config = (UniqueIdConfiguration) it.next();
         if (!config.isGenerateIDCodes()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns true when at least one configuration is not marked as primary ID; a null or empty
    * list gives false.
    */
   public static boolean isSecondaryConfigurationDefined(ArrayList configurations) {
      if ((configurations == null) || (configurations.size() == 0)) {
         return false;
      }
      java.util.Iterator it = configurations.iterator();
      while (it.hasNext()) {
         UniqueIdConfiguration config = (UniqueIdConfiguration) it.next();
         if (!config.isPrimaryID()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Filters on packageType and on the current business unit's id. On any server error a dialog is
    * shown and null is returned, so callers get null rather than an exception.
    */
   public static java.util.ArrayList<UniqueIdConfiguration> getUniqueIdConfigurations() {
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("packageType", 1, 1, 9);
      sc.addCondition("businessUnit", 1, ABSSettings.getCurrentBusinessUnit().getID(), 9);
      try {
         return ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
      } catch (Exception e) {
         ExceptionHandler.handleWithDialog(e, "Failed to retrieve unique ID configurations!");
      }
      return null;
   }
}
