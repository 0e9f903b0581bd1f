// Stand-in for the ERP framework's logger.
package dravedor.erp.framework.logging;

import java.util.logging.Level;

/**
 * Stand-in for the ERP framework's logger; hands on to java.util.logging.
 */
public class Logger {

	private final java.util.logging.Logger log;

	private Logger(java.util.logging.Logger log) {
		this.log = log;
	}

	public static Logger getLogger(Class<?> type) {
		return new Logger(java.util.logging.Logger.getLogger(type.getName()));
	}

	public void debug(String message) {
		log.fine(message);
	}

	public void info(String message) {
		log.info(message);
	}

	public void info(String message, Throwable e) {
		log.log(Level.INFO, message, e);
	}

	public void warn(String message, Throwable e) {
		log.log(Level.WARNING, message, e);
	}
}
