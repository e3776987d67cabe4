/*
 * Sets up process-wide logging in the static initializer: logger FC gets a console handler and,
 * when the log file opens, a UTF-8 file handler, and system information is logged once. Each log
 * method returns at once after noLog; otherwise it logs at its level and flushes the file handler
 * so the file stays current. When the file cannot be opened, READ_ONLY is set and a warning is
 * shown. getLogContent reads the file back as one string.
 */
package de.lanlenix.firecapture.log;

import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public abstract class Log {

	public static final String LOG_FILE = "log.txt";
	
	public static Logger logger;
	
	public static boolean READ_ONLY = false;
	
	private static FileHandler handler;
	
	private static boolean NO_LOG = false;
	
	static {

        // Fields in order: date, time with milliseconds, level, source, message and any throwable.
        // The property is set before any handler or formatter is built so SimpleFormatter picks it
        // up.
        System.setProperty("java.util.logging.SimpleFormatter.format", 
        		"%1$tF %1$tT.%1$tL %4$s %2$s %5$s%6$s%n");		

		logger = Logger.getLogger("FC");
        logger.addHandler(new ConsoleHandler());
        // Without this, records would also go to the root logger's console handler and print
        // twice.
        logger.setUseParentHandlers(false);
        // At INFO, the FINE records from logTrace are discarded.
        logger.setLevel(Level.INFO);
		
        try {
        	
			handler = new FileHandler(SystemSettings.getCurrent().getFile(LOG_FILE).toString());
			
			handler.setFormatter(new SimpleFormatter(){ 
			    public String format(LogRecord logRecord) { 
			        // With no source class, SimpleFormatter prints the logger name FC in place of
			        // class and method.
			        logRecord.setSourceClassName(null); 
			        return super.format(logRecord); 
			     } 
			});
			
			handler.setEncoding("UTF-8");
			logger.addHandler(handler);
		} catch (IOException e) {
			e.printStackTrace();
			READ_ONLY = true;
			GuiUtil.showWarning("System seems to be read-only. No settings will be stored");
		}
        
        logSysInfo();
	}
	
	public static void logTrace(String s) {
        if(NO_LOG)
        	return;
        
        logger.log(Level.FINE, s);
        flushToLogfile();
	}
	
	private static void flushToLogfile() {
		// handler stays null when the file could not be opened, leaving console output only.
		if(handler != null) {
			handler.flush();
		}
	}
	
	public static void logInfo(String s) {
		
        if(NO_LOG)
        	return;
        
        logger.log(Level.INFO, s);
        flushToLogfile();
	}

	public static void logError(String s) {
		
        if(NO_LOG)
        	return;
        
        logger.log(Level.SEVERE, s);
        flushToLogfile();
	}

	public static void logError(String s, Throwable e) {
		
        if(NO_LOG)
        	return;
        
        logger.log(Level.SEVERE, s, e);
        flushToLogfile();
	}
	
	public static void logWarning(String s, Throwable e) {
		
        if(NO_LOG)
        	return;
        
        logger.log(Level.WARNING, s, e);
        flushToLogfile();
	}
	
	private static void logSysInfo() {
			
		logInfo("Starting FireCapture - lets go....");
		
		File f = new File("");
		
		StringBuffer b = new StringBuffer("\r\n");
		
		b.append("  FireCapture Release: v2.7 \r\n");
		b.append("  FireCapture Build: 14 \r\n");		
		b.append("  FireCapture Directory: " + f.getAbsolutePath() + " \r\n");
		b.append("  OS: " + System.getProperty("os.name") + "\r\n");
		b.append("  OS Version: " + System.getProperty("os.version") + "\r\n");
		b.append("  PATH: " + System.getProperty("java.library.path") + "\r\n");
		b.append("  JRE Version: " + System.getProperty("java.version") + "\r\n");
		b.append("  JRE ClassPath: " + System.getProperty("java.class.path") + "\r\n");
		b.append("  JRE initial heap size: " + SystemInfo.getRuntimeArg("-Xms") + "\r\n");
		b.append("  JRE max heap size: " + SystemInfo.getRuntimeArg("-Xmx") + "\r\n");
		b.append("  Camera: " + SystemSettings.getCurrent().camIndex + "\r\n");
		
		logInfo("System information" + b.toString());
	}
	
	/**
	 * No method clears NO_LOG, so every later log call stays silent.
	 */
	public static void noLog() {
		NO_LOG = true;
	}
	
	public static String getLogContent() {
		
		String content = null;
		Scanner scanner = null;
		
		try {
			scanner = new Scanner(SystemSettings.getCurrent().getFile(LOG_FILE));
			// delimiter at end of input: read the whole file as one token
			scanner.useDelimiter("\\Z");
			content = scanner.next();
		} catch (Throwable e) {
			// A missing or unreadable file, or an empty one where next finds no token, returns
			// null.
			return content;
		} finally {
			if(scanner != null) {
				scanner.close();
			}
		}
		
		return content;
	}
	
}
