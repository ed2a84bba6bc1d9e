/*
 * Sets up a separate asynchronous Log4j 2 context for audit lines and forwards messages to it.
 * init must run first. It resolves the work directory, publishes the log directory as a system
 * property, loads the XML configuration found under the work directory and keeps the resulting
 * logger. Until init succeeds, both log methods do nothing.
 */
package org.dorrerio.main.auditlogging.logger;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

public class AuditLogManager
{
	private static final String className = "AuditLogManager";

	private static Logger logger = null;
	private static final String AUDIT_LOGGER_FILE_PATH = "/.productLogs/.auditLogs";
	private static final String AUDIT_LOGGER_FILE_NAME = ".auditLog";
	private static final String AUDIT_LOGGER_CONF_FILE_PATH = "/webapps/sys/auditLogConfig.xml";

	public static void init() {
		try {
			String workPath = getWorkPath();
			System.setProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.async.AsyncLoggerContextSelector");
			// Set before the configuration is read, so the file can resolve the log directory from
			// this property when it loads.
			System.setProperty("auditLoggerPath", workPath+AUDIT_LOGGER_FILE_PATH);
			String configFile = workPath + AUDIT_LOGGER_CONF_FILE_PATH;
			LoggerContext lc = Configurator.initialize("auditLogger", AuditLogManager.class.getClassLoader(), new File(configFile).toURI().toString());
			logger = lc.getLogger("org.dorrerio.auditlogging.logger.AuditLogManager");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the directory and any missing parents; a null path or an existing directory is left
	 * alone.
	 */
	private static void makeLoggerDir(String dirPath) {
		try {
			if(dirPath != null)
			{
				File loggerDir = new File(dirPath);
				if(!loggerDir.exists()) loggerDir.mkdirs();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The work directory comes from the NS_WDIR system property, then the NS_WDIR environment
	 * variable, then a fixed default chosen by operating system.
	 */
	private static String getWorkPath() {
		String workPath = null;
		try
		{
			workPath = System.getProperty("NS_WDIR");

			if (workPath == null)
				workPath = System.getenv("NS_WDIR");

			if (workPath == null)
			{
				String osName = System.getProperty("os.name").trim().toLowerCase();
				if (osName.startsWith("win"))
					workPath = "C:/home/dorrerio/work";
				else
					workPath = "/home/dorrerio/work";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return workPath;
	}

	public static void logAny(String message)
	{
		if(logger != null)
			logger.log(Level.INFO, message);
	}

	public static void logAtLevel(Level level, String message)
	{
		if(logger != null)
			logger.log(level, message);
	}
}
