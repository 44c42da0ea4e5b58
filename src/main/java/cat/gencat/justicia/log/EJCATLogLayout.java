/*
 * Formats log4j events as date, level, category and message separated by "||", by delegating to a
 * PatternLayout.
 */
package cat.gencat.justicia.log;

import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class EJCATLogLayout extends Layout 
{	
	private static final String PATTERN = "%d{yy-MM-dd HH:mm:ss}||%p||%c||%m%n";

 
	private PatternLayout myPatternLayout = null;
	
	/**
	 * This must run before format or ignoresThrowable, since both use the layout built here.
	 */
	public void activateOptions()
	{
		myPatternLayout = new PatternLayout(PATTERN);
	}

	 
	public String format(LoggingEvent pEvent) 
	{
		return myPatternLayout.format(pEvent);
	}

	 
	public boolean ignoresThrowable() 
	{
		return myPatternLayout.ignoresThrowable();
	}
}
