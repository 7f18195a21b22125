/*
 * Starts the server as a standalone process: it prints the start time to both output streams,
 * loads the server properties, sets JVM system properties, passes the arguments to ServerMgr and
 * runs its main function. Any failure during startup is logged and the JVM exits with status 0.
 * The class also holds the static Spring context that both getBean methods look beans up in.
 */
package obvatia.bl;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ServerPropertiesImpl;

import java.beans.Introspector;
import java.util.Date;
import java.util.MissingResourceException;

import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.context.ApplicationContext;

public class Main {

    /**
     * Must be assigned before either getBean is called; main does not set it.
     */
    public static ApplicationContext applicationContext;

    public static void initialize() {
        ServerPropertiesImpl.getInstance();
    }

    public static void main(String[] args) {
        try {
            String message = "ABSSolute application server started at " + new Date().toString();
            System.out.println(message);
            System.err.println(message);
            initialize();
            // These are set before ServerMgr starts, so code run by mainFunction sees them.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            System.setProperty("java.rmi.server.useLocalHostname", "true");
            System.setProperty("oracle.jdbc.DateZeroTime", "true");
            // The standalone flag is set before the arguments are parsed and the main function
            // runs.
            ServerMgr.standalone = true;
            ServerMgr.setValuesFromArguments(args);
            ServerMgr.mainFunction(null);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error initializing server");
            System.exit(0);
        } catch (ExceptionInInitializerError eie) {
            if (eie.getCause() instanceof MissingResourceException) {
                ExceptionHandlerServer.addToLogOnly("Error initializing server:" + eie.getCause().getMessage() +
                        "\nCheck if resources.jar is included in classpath.", 3);
            } else {
                ExceptionHandlerServer.addToLogOnly("Error initializing server:" + eie + " " + eie.getCause(), 3);
            }
            System.exit(0);
        } catch (java.lang.NoClassDefFoundError ncdf) {
            ExceptionHandlerServer.addToLogOnly("Error initializing server:" + ncdf + " " + ncdf.getMessage(), 3);
            // The message is checked for null first. The three checks are independent, so more
            // than one missing-jar hint can be logged.
            if ((ncdf.getMessage() != null) && (ncdf.getMessage().indexOf("obvatia/reportserver") >= 0)) {
                ExceptionHandlerServer.addToLogOnly("Error initializing server: reportserver.jar not found!", 3);
            }
            if ((ncdf.getMessage() != null) && (ncdf.getMessage().indexOf("obvatia/mail") >= 0)) {
                ExceptionHandlerServer.addToLogOnly("Error initializing server: ABSMailAPI.jar not found!", 3);
            }
            if ((ncdf.getMessage() != null) && (ncdf.getMessage().indexOf("obvatia/fax") >= 0)) {
                ExceptionHandlerServer.addToLogOnly("Error initializing server: ABSFaxAPI.jar not found!", 3);
            }
            System.exit(0);
        } catch (Throwable thr) {
            ExceptionHandlerServer.addToLogOnly("Error initializing server:" + thr + " " + thr.getMessage(), 3);
            System.exit(0);
        }
    }

    public static <T> T getBean(Class<T> clazz) {
        try {
            return applicationContext.getBean(clazz);
        } catch (NoUniqueBeanDefinitionException nubde) {
            try {
         // If the type matches several beans, the bean named after the decapitalized simple name
         // is used. For example, HelperService becomes helperService, while PDApplicationServer
         // stays unchanged because its first two letters are upper case.
         return applicationContext.getBean(Introspector.decapitalize(clazz.getSimpleName()), clazz);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    public static <T> T getBean(Class<T> clazz, Object... arg) {
        try {
            return applicationContext.getBean(clazz, arg);
        } catch (NoUniqueBeanDefinitionException e) {
            // The cast is unchecked, and unlike the one-argument version this fallback neither
            // logs nor rethrows its own failure.
            return (T) applicationContext.getBean(Introspector.decapitalize(clazz.getSimpleName()), arg);
        }
    }
}
