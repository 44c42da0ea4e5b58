/*
 * Static logging helpers that resolve a class from the caller's object and pass the joined message
 * parts to a shared LoggingService. When no service has been set, messages are discarded.
 */
package cat.gencat.justicia.log;

import net.opentrends.openframe.services.logging.LoggingService;

public class EJCATLogUtil
{
	
	/**
	 * Static, but assigned through the instance setter, so one configured bean sets it for all
	 * static callers.
	 */
	public static LoggingService logService;

	public EJCATLogUtil()
	{
	}
	
	private static final String toString(Object ... objects) 
	{	
		StringBuilder sb = new StringBuilder();
		
		for(Object object : objects)
		{
			// Null parts become "null" rather than failing.
			sb.append(String.valueOf(object));
		}
		
		return sb.toString();
	}

	public static final void debug(Object obj, Object ... pMessage)
    { 
		if( logService != null )
		{
			// A null owner logs under this class; a Class is used as it is, and any other object
			// by its runtime class.
			obj = (obj != null ? obj : EJCATLogUtil.class);
			Class cl;
			
			if( obj instanceof Class )
				cl = (Class)obj;
			else
				cl = obj.getClass();

			logService.getLog(cl).debug( toString(pMessage) );
		}
    }
	
    public static final void info(Object obj, Object ... pMessage)
    {	
    	if( logService != null )
		{
			obj = (obj != null ? obj : EJCATLogUtil.class);
			Class cl;

			if( obj instanceof Class )
				cl = (Class)obj;
			else
				cl = obj.getClass();

			logService.getLog(cl).info( toString(pMessage) );  
		}
    }
	
	public static final void error(Object obj, Object ... pMessage)
    {
		if( logService != null )
		{	
			obj = (obj != null ? obj : EJCATLogUtil.class);
			Class cl;

			if( obj instanceof Class )
				cl = (Class)obj;
			else
				cl = obj.getClass();
			logService.getLog(cl).error( toString(pMessage) ); 
		}
    }
	 
	public static final void fatal(Object obj, Object ... pMessage)
    {	
		if( logService != null )
		{	
			obj = (obj != null ? obj : EJCATLogUtil.class);
			Class cl; 

			if( obj instanceof Class )
				cl = (Class)obj;
			else
				cl = obj.getClass();

			logService.getLog(cl).fatal( toString(pMessage) ); 
		}
    }  

	public LoggingService getLogService() {
		return logService;
	}

	public synchronized void setLogService(LoggingService _logService) {
		logService = _logService;
	}

}
