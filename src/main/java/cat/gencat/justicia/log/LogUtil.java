/*
 * Static logging helpers with three fallbacks: log4j when it has been configured and the level is
 * enabled for the class, then a shared LoggingService, then standard output. setLog4jConfig loads
 * log4j properties from the classpath once and records the path, which switches the helpers onto
 * log4j. printaException turns a chain of Justicia exceptions into a short trace, adds the full
 * trace of the first other cause, and logs the result at fatal level.
 */
package cat.gencat.justicia.log;

import cat.gencat.justicia.common.util.JusticiaBusinessException;
import cat.gencat.justicia.common.util.JusticiaSystemException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

import net.opentrends.openframe.services.logging.LoggingService;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.core.io.DefaultResourceLoader;

public class LogUtil
{
	public static LoggingService logService;
	/**
	 * Null until setLog4jConfig succeeds; a non-null value both enables the log4j route and blocks
	 * any later reconfiguration.
	 */
	public static String log4jConfig;
	
	public static final void debug(Object obj, Object ... pMessage)
    {
		// A null owner logs under LogUtil; a Class is used as it is, and any other object by its
		// runtime class.
		obj = (obj != null ? obj : LogUtil.class);
		Class cl	; 
		
		if( obj instanceof Class )
			cl = (Class)obj;
		else
			cl = obj.getClass();
		
		// Each level routes to log4j only when that level is enabled for the class. Otherwise the
		// message falls through to logService or standard output.
		if( log4jConfig != null && Logger.getLogger(cl).isDebugEnabled() )			
			Logger.getLogger(cl).debug( toString(pMessage) );
		else if( logService != null )
			logService.getLog(cl).debug( toString(pMessage) );
		else
			System.out.println( toString(pMessage) );
    }
	
    public static final void info(Object obj, Object ... pMessage)
    {	
    	obj = (obj != null ? obj : LogUtil.class);
		Class cl	; 
		
		if( obj instanceof Class )
			cl = (Class)obj;
		else
			cl = obj.getClass();
    	
    	if( log4jConfig != null && Logger.getLogger(cl).isInfoEnabled() )			
    		Logger.getLogger(cl).info( toString(pMessage) );
    	else if( logService != null )
			logService.getLog(cl).info( toString(pMessage) );
    	else
    		System.out.println( toString(pMessage) );
    }
    
    public static final void warn(Object obj, Object ... pMessage)
    {	
    	obj = (obj != null ? obj : LogUtil.class);
		Class cl	; 
		
		if( obj instanceof Class )
			cl = (Class)obj;
		else
			cl = obj.getClass();
    	
    	// When the level is disabled here, the message falls back to logService, so it may still
    	// appear through that service.
    	if( log4jConfig != null && Logger.getLogger(cl).isEnabledFor(Level.WARN) )			
    		Logger.getLogger(cl).warn( toString(pMessage) );
    	else if( logService != null )
			logService.getLog(cl).warn( toString(pMessage) );
    	else
    		System.out.println( toString(pMessage) );
    }
    
    public static final void error(Object obj, Object ... pMessage)
    {
    	obj = (obj != null ? obj : LogUtil.class);
		Class cl	; 
		
		if( obj instanceof Class )
			cl = (Class)obj;
		else
			cl = obj.getClass();
    	
    	if( log4jConfig != null && Logger.getLogger(cl).isEnabledFor(Level.ERROR) )			
    		Logger.getLogger(cl).error( toString(pMessage) );
    	else if( logService != null )
			logService.getLog(cl).error( toString(pMessage) );
    	else
    		System.out.println( toString(pMessage) );
    	
    }
	 
	public static final void fatal(Object obj, Object ... pMessage)
    {	
    	obj = (obj != null ? obj : LogUtil.class);
		Class cl	; 
		
		if( obj instanceof Class )
			cl = (Class)obj;
		else
			cl = obj.getClass();
    	
    	if( log4jConfig != null && Logger.getLogger(cl).isEnabledFor(Level.FATAL) )			
    		Logger.getLogger(cl).fatal( toString(pMessage) );
    	else if( logService != null )
			logService.getLog(cl).fatal( toString(pMessage) );
    	else
    		System.out.println( toString(pMessage) );
    }  

	public LoggingService getLogService() {
		return logService;
	}

	public synchronized void setLogService(LoggingService _logService) {
		logService = _logService;
	}
	
	public String getLog4jConfig() {
		return log4jConfig;
	}

	public synchronized void setLog4jConfig(String log4jConfig) 
	{
		// Only the first successful call configures log4j; later calls are ignored.
		if( LogUtil.log4jConfig == null )
		{
			Properties pr = new Properties(); 
			try 
			{
				try (InputStream in = new DefaultResourceLoader().getResource("classpath:" + log4jConfig ).getInputStream()) {
					pr.load(in);
				}
				PropertyConfigurator.configure( pr );
				// Set only after configure succeeds, so an IOException leaves the field null and a
				// later call can try again.
				LogUtil.log4jConfig = log4jConfig;
				// Runs after the field is set, so the working directory goes through log4j when
				// debug is enabled.
				debug(LogUtil.class, new File(".").getCanonicalPath());
			}catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public static String printaException(Throwable exception)
	{
		StringBuilder strBuilder = new StringBuilder();
		Throwable causa = exception;
		
		// A "missatge" entry in the exception details is logged at fatal on its own, before the
		// trace is built.
		if( exception instanceof JusticiaSystemException
				&& ((JusticiaSystemException)exception).getExceptionDetails() != null
				&& ((JusticiaSystemException)exception).getExceptionDetails().getProperties() != null 
				&& ((JusticiaSystemException)exception).getExceptionDetails().getProperties().get("missatge") != null )
			fatal(null, (String)((JusticiaSystemException)exception).getExceptionDetails().getProperties().get("missatge") + "\n" );
		if( exception instanceof JusticiaBusinessException
				&& ((JusticiaBusinessException)exception).getExceptionDetails() != null
				&& ((JusticiaBusinessException)exception).getExceptionDetails().getProperties() != null 
				&& ((JusticiaBusinessException)exception).getExceptionDetails().getProperties().get("missatge") != null )
			fatal(null, (String)((JusticiaBusinessException)exception).getExceptionDetails().getProperties().get("missatge") + "\n" );
		
		boolean origen = false; 
		while(origen == false)
		{	
			// Each Justicia exception adds its class and first three frames, then the walk moves
			// on to its cause; it stops at null or at the first other type.
			if( causa instanceof JusticiaSystemException || causa instanceof JusticiaBusinessException)
			{	
				strBuilder.append(causa.getClass().toString()).append("\n");

				for(int i=0; i<3; i++)
				{
					strBuilder.append("        at ").append(causa.getStackTrace()[i].toString()).append("\n");
				}
				causa = causa.getCause();
			}
			else
				origen = true;
		}
		
		// Example: a JusticiaSystemException caused by an IOException gives four short lines
		// followed by the IOException's full printStackTrace output.
		if( causa != null && !( causa instanceof JusticiaBusinessException ) && !( causa instanceof JusticiaSystemException ) )
		{
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter( result );
			causa.printStackTrace( printWriter );
			strBuilder.append(result.toString());
		}
		
		// A null exception builds nothing, so nothing is logged and an empty string is returned.
		if( strBuilder.length() > 0 )
			fatal(null, strBuilder.toString() );
		
		return strBuilder.toString();
	}
	
	public static final String toString(Object ... objects) 
	{	
		StringBuilder sb = new StringBuilder();
		
		for(Object object : objects)
		{
			// Parts are joined with no separator, e.g. ("id=", 5) gives "id=5"; null parts become
			// "null".
			sb.append( String.valueOf(object) );
		}
		
		return sb.toString();
	}
}
