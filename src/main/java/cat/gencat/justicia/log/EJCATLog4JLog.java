/*
 * Lets messages below the enabled level still reach the log, at fatal level, while a system
 * property both lists this class and holds an expiry time still in the future. Each of debug,
 * info, warn and error first asks the parent whether its own level is enabled. When it is not,
 * isLevelAllowed decides whether to reroute the message through internalFatal. Throwables passed
 * to error or fatal are rendered by getFormattedTrace as a trimmed trace that follows the cause
 * chain. cacheKey, set by the owning service, names the system property that is read.
 */
package cat.gencat.justicia.log;

import net.opentrends.openframe.services.logging.log4j.Log4JLog;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EJCATLog4JLog extends Log4JLog {
	private String cacheKey;
	private final String PRE_APPEND = "   at ";
	private final String MIDDLE_SEPARATOR = " : ";
	private final String CAUSED_BY = "caused by:";
	private final String SEPARATOR_CACHE = "#";
	private final String SEPARATOR_CLASSES = ",";
	private final String ACTIVADED="activaded";
	/**
	 * At most this many frames are printed for each throwable in the chain; e.g. a 35-frame
	 * exception with a 5-frame cause yields 20 plus 5 "at" lines.
	 */
	private final int MAX_LINIES_LOG = 20;
	private final String SEPARATOR = System.getProperty("line.separator");

	private String className = null;

	public EJCATLog4JLog(Class aClass, Logger aLogger) {
		super(aLogger);
		if (aClass != null)
			className = aClass.getName();
	}

	// The system property holds "<expiry millis>#<class1>,<class2>,..."
	private boolean isLevelAllowed() {
		if (cacheKey == null) {
			// A null key, such as when the service was given none, falls back to this default
			// property name.
			cacheKey = "LOGS_OIT";
		}
		if ((className == null)
				|| (System.getProperty(cacheKey) == null)) {
			return false;
		}

		try {
			String value = System.getProperty(cacheKey);

			long timeValue = Long.parseLong(value.split(SEPARATOR_CACHE)[0]);
			String classListValue = value.split(SEPARATOR_CACHE)[1];

			long time = System.currentTimeMillis();

			// These diagnostic lines go out at error level on every check where the property is
			// present, before the expiry comparison.
			super.error("currentTimeMillis = " + time);
			super.error("currentTimeMillis_en_System.Properties = " + timeValue);
			boolean allowed = time < timeValue;
			super.error("allowed = " + allowed);
			
			if (allowed) {
				String[] classNames = classListValue
						.split(SEPARATOR_CLASSES);
				for (String classValue : classNames) {
					// Entries match as substrings of the fully qualified name, so an entry
					// "justicia.log" enables this class and any other whose name contains that
					// text.
					if (className.contains(classValue)) {
						return true;
					}
				}
			} else {
				// Once expired, the property is removed, so later calls return false at the null
				// check without parsing.
				System.clearProperty(cacheKey);
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	@Override
	public void debug(Object aMessage) {

		if (super.isDebugEnabled()) {
			super.debug(aMessage);
		} else {
			if (isLevelAllowed()) {
				// Promoted to fatal so the message passes the logger's threshold.
				internalFatal(aMessage);
			}
		}

	}

	@Override
	public void info(Object aMessage) {

		if (super.isInfoEnabled()) {
			super.info(aMessage);
		} else {
			if (isLevelAllowed()) {
				internalFatal(aMessage);
			}
		}

	}

	@Override
	public void warn(Object aMessage) {
		if (super.isWarnEnabled()) {
			internalWarn(aMessage);
		} else {
			if (isLevelAllowed()) {
				internalFatal(aMessage);
			}
		}
	}

	private void internalWarn(Object aMessage) {
		try {
			
			// String messages ending in "activaded" are dropped at warn level; other message types
			// go through unchanged.
			if (aMessage != null && aMessage instanceof String && String.valueOf(aMessage).endsWith(ACTIVADED)) {
				return;
			}
			super.warn(aMessage);
		} catch (Exception e) {
			super.warn(aMessage);
		}
	}

	@Override
	public void error(Object aMessage) {
		if (super.isErrorEnabled()) {
			internalError(aMessage);
		} else {
			if (isLevelAllowed()) {
				internalFatal(aMessage);
			}
		}

	}

	private void internalError(Object aMessage) {
		try {
			
			if (aMessage instanceof Throwable) {
				StringBuilder formattedTrace = getFormattedTrace((Throwable) aMessage);
				super.error(formattedTrace);
			} else {
				super.error(aMessage);
			}
		} catch (Exception e) {
			super.error(aMessage);
		}
	}

	@Override
	public void fatal(Object aMessage) {
		if (super.isFatalEnabled()) {
			internalFatal(aMessage);
		}

	}

	private void internalFatal(Object aMessage) {
		try {
			
			if (aMessage instanceof Throwable) {
				StringBuilder formattedTrace = getFormattedTrace((Throwable) aMessage);
				super.fatal(formattedTrace);
			} else {
				super.fatal(aMessage);
			}
		} catch (Exception e) {
			super.fatal(aMessage);
		}
	}

	private StringBuilder getFormattedTrace(Throwable exception) {
		StringBuilder sb = new StringBuilder();

		sb.append(exception.getClass());

		// only add exception message if present
		if (StringUtils.isNotBlank(exception.getMessage())) {
			sb.append(MIDDLE_SEPARATOR);
			sb.append(exception.getMessage());
		}
		sb.append(SEPARATOR);

		StackTraceElement[] ste = exception.getStackTrace();

		int liniesLog = ste.length;

		if (liniesLog > MAX_LINIES_LOG)
			liniesLog = MAX_LINIES_LOG;

		for (int i = 0; i < liniesLog; i++) {
			sb.append(PRE_APPEND);
			sb.append(String.valueOf(ste[i]));
			sb.append(SEPARATOR);
		}

		if (exception.getCause() != null) {
			sb.append(CAUSED_BY);
			sb.append(SEPARATOR);

			// Recurses down the cause chain, and each level is trimmed to its own 20 frames.
			sb.append(getFormattedTrace(exception.getCause()));
		}

		return sb;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}
}
