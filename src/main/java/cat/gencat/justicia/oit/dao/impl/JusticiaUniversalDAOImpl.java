/*
 * Gives the application one data-access object over a Hibernate session, built on the inherited
 * UniversalDAOImpl. Entity saves, merges, deletes and lookups wrap persistence failures in
 * JusticiaSystemException. Criteria searches built from property/value arrays or Condicio lists
 * all go through one private cercaFiltre. HQL and native searches go through a chain of cerca
 * overloads that turns a parameter map into bound Params, with optional paging. Templated queries
 * are first rewritten by processaQuery, which may change values in the caller's map before
 * binding. A per-instance row cap (numMaxRow) applies to the next capped search only and is reset
 * to 20000 when that search ends.
 */
package cat.gencat.justicia.oit.dao.impl;

import cat.gencat.justicia.common.util.JusticiaSystemException;
import cat.gencat.justicia.oit.dao.Condicio;
import cat.gencat.justicia.oit.dao.JusticiaUniversalDAO;
import cat.gencat.justicia.oit.dao.Param;

import es.tsystems.common.model.util.CollectionUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.opentrends.openframe.services.exceptions.ExceptionDetails;
import net.opentrends.openframe.services.exceptions.Layer;
import net.opentrends.openframe.services.exceptions.Subsystem;
import net.opentrends.openframe.services.persistence.exception.PersistenceServiceException;
import net.opentrends.openframe.services.persistence.spring.dao.impl.UniversalDAOImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.loader.oit.LogOITLevel;
import org.hibernate.type.Type;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.SessionFactoryUtils;

public class JusticiaUniversalDAOImpl extends UniversalDAOImpl
																		implements JusticiaUniversalDAO
{

	/** Logger for this class */
  private Log log = LogFactory.getLog(getClass());
  /**
   * Logger named after LogOITLevel instead of this class. It is used only for query timing and
   * failure lines, so it can be turned on separately from the class logger.
   */
  private Log logOIT = LogFactory.getLog(LogOITLevel.class);

  /**
   * Mode values for the private cercaFiltre: NONE returns the plain list, PRIMER limits it to one
   * row, and COUNT replaces any projection with a row count.
   */
  private static int NONE = 0;
  private static int PRIMER = 1;
  private static int COUNT = 2;
  
  /**
   * Default row cap. Each capped search puts numMaxRow back to this value in its finally block, so
   * a cap set with setNumMaxRow lasts for exactly one search.
   */
  private static int NUM_MAX_ROWS = 20000;
  
  private int numMaxRow = NUM_MAX_ROWS;
  
  /**
   * System property that, when equal to "S", makes the update methods log each statement and its
   * elapsed time at warn level.
   */
  private static final String OIT_PROPERTY = "oit.hibernate.logs";
  
  /**
   * System property that, when equal to "S", makes processaQuery log the mode flag, the input
   * query and the rewritten query.
   */
  private static final String OIT_PROPERTY2 = "oit.processaQuery.logs";
  
  /**
   * Field separator in the log lines built here. EMPTY_SEPARATOR fills the error field when there
   * is no SQLException.
   */
  private static final String VALUE_SEPARATOR = "####";
  
  private static final String EMPTY_SEPARATOR = "-";
  
  /**
   * Pattern that removes CR and LF so that each log entry stays on one line.
   */
  private static final String REG_EXP_REPLACEMENT = "[\n\r]";
	
    
	public int getNumMaxRow()
	{
	  return numMaxRow;
	}
	
	/**
	 * Sets the cap for the next capped search only: cercaFiltre, cerca or a named query. Those
	 * methods reset it to NUM_MAX_ROWS when they finish, whether they succeed or fail.
	 */
	public void setNumMaxRow( int numMaxRow )
	{
	  this.numMaxRow = numMaxRow;
	}
  
  /**
   * Saves a new entity and flushes at once. Insert errors raised by the database therefore surface
   * here, wrapped in JusticiaSystemException, and not at some later flush.
   */
  public void insertar(Object obj)
  {
    try
    {
    	save(obj);
    	flush();
    }
    catch (PersistenceServiceException pse)
    {
      throw new JusticiaSystemException(pse);
    }
  }

  /**
   * Copies obj's state onto the persistent instance with merge and then flushes. The managed copy
   * that merge returns is not kept, so obj itself stays detached. A version conflict found by
   * Hibernate becomes a JusticiaSystemException keyed "error.concurrencia", with error path
   * "errorConcurrencia".
   */
  public void modificar(Object obj)
  {
  	Session ses = getSession();
  	try
  	{
  		ses.merge(obj);
  		flush();
  	}
  	catch (PersistenceServiceException pse)
  	{
  		throw new JusticiaSystemException(pse);
  	}
  	catch(StaleObjectStateException sose)
  	{
  	  JusticiaSystemException jse = new JusticiaSystemException(sose,"error.concurrencia","3","Error de concurrencia",null);
  	  jse.setErrorPath("errorConcurrencia");
  	  throw jse;
  	}
  }

  public <T extends Serializable>T obtenir(Class<T> refClass, Serializable id)
  {
	  return obtenir(refClass, id, LockMode.NONE);
  }

  /**
   * Same lookup as obtenir, but with LockMode.UPGRADE, which asks Hibernate for a pessimistic
   * write lock held until the transaction ends.
   */
  public <T extends Serializable>T obtenirBloqueig(Class<T> refClass, Serializable id)
  {
	  return obtenir(refClass, id, LockMode.UPGRADE);
  }
  
  /**
   * Shared by both public lookups. It returns null both when Session.get finds no row and when
   * ObjectNotFoundException is raised, and it wraps persistence failures.
   */
  private <T extends Serializable>T obtenir(Class<T> refClass, Serializable id, LockMode tipusBloqueig)
  {
  	Session ses = getSession();
  	try
	{
		return (T) ses.get(refClass, id, tipusBloqueig);
	}
  	catch (ObjectNotFoundException e)
	{
		// si l'element no s'ha trobat retornarem directament null
		return null;
	}
  	catch (PersistenceServiceException pse)
  	{
  		throw new JusticiaSystemException(pse);
  	}
  }
  
  /**
   * Reports whether a row with this id exists. A persistence failure also gives false, so false
   * does not prove the row is absent.
   */
  public <T extends Serializable>boolean existeix(Class<T> refClass, Serializable id)  
  {
	  Session ses = getSession();
	  boolean existeix = false;
	  try
	  {
		  Object obj = ses.get(refClass, id);
		  // evictem l'element per a que les consultes no retornin elements obsolets
		  ses.evict(obj);
		  
		  // si ens retorna un element (diferent a null) significa que existeix
		  if ( obj != null) 		{
			  existeix = true;
		  }
	  }
	  catch (ObjectNotFoundException e)
	  {
		  // si l'element no s'ha trobat retornarem directament false
		  existeix = false;
	  }
	  catch (PersistenceServiceException pse)
	  {
		  existeix = false;
	  }
	  return existeix;
  }
  
  /**
   * Deletes and flushes at once. A stale version raises the same concurrency exception as
   * modificar.
   */
  public void esborrar(Object obj)
  {
    try
    {
    	delete(obj);
    	flush();
    }
    catch (PersistenceServiceException pse)
    {
      throw new JusticiaSystemException(pse);
    }
    catch(StaleObjectStateException sose)
  	{
  	  JusticiaSystemException jse = new JusticiaSystemException(sose,"error.concurrencia","3","Error de concurrencia",null);
  	  jse.setErrorPath("errorConcurrencia");
  	  throw jse;
  	}
  }

  public <T extends Serializable>int esborraFiltre(Class<T> refClass, String prop, Object value)
  {
		String[] props = {prop};
		Object[] values = {value};
		return esborraFiltre(refClass, props, values);
  }
  
  /**
   * Turns each prop/value pair into an equality Condicio and hands the list to esborraCondicions.
   * Returns -1 without touching the database when either array is null, empty or of a different
   * length from the other; for example, props {"a","b"} with values {1} gives -1.
   */
  public <T extends Serializable>int esborraFiltre(Class<T> refClass, String[] prop, Object[] value)
  {
  	Condicio cond;
  	List<Condicio> condicions = new ArrayList<Condicio>();
  	int resRetorn = -1;
  	if (prop != null && value != null && prop.length > 0 && prop.length == value.length)
  	{
  		for(int i = 0; i < prop.length; i++)
  		{
  			cond = new Condicio(Condicio.TipusModificador.IGUAL, prop[i], value[i]);
  			condicions.add(cond);
  		}
  		resRetorn = esborraCondicions(refClass, condicions);
  	}
  
  	return resRetorn;
  }

  /**
   * Builds a bulk HQL delete, runs it through executarUpdate and returns the number of rows
   * affected. The " where 1=1" seed lets every condition be appended as " AND ...". With a null or
   * empty list, every row of the entity is deleted.
   */
  public <T extends Serializable>int esborraCondicions(Class<T> refClass, List<Condicio> condicions)  
  {
	  StringBuilder hql = new StringBuilder();
	  hql.append("delete ").append(refClass.getName()).append(" where 1=1");
	  Map<String, Object> params = new HashMap<String, Object>();

	  if(condicions != null)
	  {
		  for (int i = 0; i < condicions.size(); i++)
		  {
			  String valorStr = "";
			  // A condition with a null value adds only its column and modifier text, with no
			  // placeholder, so the modifier alone must complete the predicate. Placeholder names
			  // follow list position: if only conditions 0 and 2 have values, they bind :param0
			  // and :param2.
			  if (condicions.get(i).getValor() != null) 
			  {
				  params.put("param" + i, condicions.get(i).getValor());
				  valorStr = ":param" + i;
			  }
			  hql.append(" AND ")
			  .append(condicions.get(i).getNomColumna())
			  .append(condicions.get(i).getMod())
			  .append(valorStr);
		  }
	  }

	  return executarUpdate(hql.toString(), params);
  }
  
  /**
   * Builds a bulk HQL update. For props {"estat","data"}, values {"A", d} and one condition on
   * "id", it gives "update X set estat = :param0SET, data = :param1SET where 1=1 AND id" plus the
   * modifier and ":param0". Returns -1 without running anything when the arrays are null, empty or
   * of different lengths. A null condition list updates every row.
   */
  public <T extends Serializable>int modificaCondicions(Class<T> refClass, String[] prop, Object[] value, List<Condicio> condicions)  
  {
	  StringBuilder hql = new StringBuilder();
	  int resRetorn = -1;
	  Map<String, Object> params = new HashMap<String, Object>();

	  if (prop != null && value != null && prop.length > 0 && prop.length == value.length)
	  {
		  hql.append("update ").append(refClass.getName()).append(" set ");
		  for(int i = 0; i < prop.length; i++)
		  {
			  // posem el prefix SET per a distingir les claus del SET de les del WHERE
			  params.put("param"+i+"SET", value[i]);
			  hql.append(prop[i]).append(" = :").append("param"+i+"SET");
			  if (i < prop.length -1){
				  hql.append(", ");	
			  }
		  }
		  hql.append(" where 1=1");
		  if(condicions != null)
		  {
			  for (int i = 0; i < condicions.size(); i++)
			  {
				  String valorStr = "";
				  if (condicions.get(i).getValor() != null)
				  {
					  params.put("param" + i, condicions.get(i).getValor());
					  valorStr = ":param" + i;
				  }
				  hql.append(" AND ")
				  .append(condicions.get(i).getNomColumna())
				  .append(condicions.get(i).getMod())
				  .append(valorStr);
			  }
		  }
		  resRetorn = executarUpdate(hql.toString(), params);
	  }
	  return resRetorn;
  }
  
  
  /**
   * Runs native SQL after the template rewrite; outParams declare the scalar column names and
   * types. This overload always uses the quote-encapsulating rewrite.
   */
  public List cercaSQLProcessada(String sql, Map<String,Object> inParams, List<Param> outParams)
  {
    return cercaSQLProcessadaPrivat(sql, inParams, outParams, true);
  }
  
  /**
   * Same as the shorter overload, but the caller chooses the rewrite mode. Both branches log an
   * info message asking callers to drop the flag, then pass the chosen mode on.
   */
  public List cercaSQLProcessada(String sql, Map<String,Object> inParams, List<Param> outParams, boolean encapsulaStrings)
  {
    if(encapsulaStrings){
      log.info("cercaSQLProcessada(): No utilitzar la crida amb paràmetre encapsulaStrings=true. Treue el paràmetre");
    } else {
      log.info("cercaSQLProcessada(): No utilitzar la crida amb paràmetre encapsulaStrings=false. Treue el paràmetre");
    }
    return cercaSQLProcessadaPrivat(sql, inParams, outParams, encapsulaStrings);
  }
  
  /**
   * processaQuery is evaluated first and may strip quotes from values in inParams, so cerca binds
   * the changed values.
   */
  private List cercaSQLProcessadaPrivat(String sql, Map<String,Object> inParams, List<Param> outParams, boolean encapsulaStrings)
  {
    return cerca(processaQuery(sql, inParams, encapsulaStrings), inParams, outParams, false);
  }
  
  /**
   * HQL counterpart of cercaSQLProcessada, with no scalar declarations. It is subject to the row
   * cap and to the numPagina/numResultat paging keys that cerca reads.
   */
  public List cercaProcessada(String hql, Map<String,Object> inParams)
  {
    return cercaProcessadaPrivat(hql, inParams, true);
  }
  
  public List cercaProcessada(String hql, Map<String,Object> inParams, boolean encapsulaStrings)
  {
    if(encapsulaStrings){
      log.info("cercaProcessada(): No utilitzar la crida amb paràmetre encapsulaStrings=true. Treue el paràmetre");
    } else {
      log.info("cercaProcessada(): No utilitzar la crida amb paràmetre encapsulaStrings=false. Treue el paràmetre");
    }
    return cercaProcessadaPrivat(hql, inParams, encapsulaStrings);
  }
  
  private List cercaProcessadaPrivat(String hql, Map<String,Object> inParams, boolean encapsulaStrings)
  {
    return cerca(processaQuery(hql, inParams, encapsulaStrings), inParams, null, true);
  }
  
  public Object cercaProcessadaPrimer(String hql, Map<String,Object> inParams)
  {
    return cercaProcessadaPrimerPrivat(hql, inParams, true);
  }
  
  public Object cercaProcessadaPrimer(String hql, Map<String,Object> inParams, boolean encapsulaStrings)
  {
    if(encapsulaStrings){
      log.info("cercaProcessadaPrimer(): No utilitzar la crida amb paràmetre encapsulaStrings=true. Treue el paràmetre");
    } else {
      log.info("cercaProcessadaPrimer(): No utilitzar la crida amb paràmetre encapsulaStrings=false. Treue el paràmetre");
    }
    return cercaProcessadaPrimerPrivat(hql, inParams, encapsulaStrings);
  }
  
  /**
   * Rewrites the HQL, limits the query to one row and binds every map entry without an explicit
   * type. It returns the row only when the list holds exactly one element, otherwise null. This
   * path neither consults nor resets numMaxRow.
   */
  private Object cercaProcessadaPrimerPrivat(String hql, Map<String,Object> inParams, boolean encapsulaStrings)
  {
    try {
       Session session = getSession();
       Query query = session.createQuery(processaQuery(hql, inParams, encapsulaStrings));
       query.setMaxResults(1);
       if (inParams != null) {
         List<Param> params = new ArrayList<Param>();
         for(Iterator<Map.Entry<String, Object>> it = inParams.entrySet().iterator(); it.hasNext();)
         {
           Map.Entry<String, Object> entry = it.next();
           params.add(new Param(entry.getKey(), entry.getValue(), null));
         }
         bindParams(query, params);
       }
       List<Object> list = query.list();
       if (list != null && list.size() == 1) {
         return list.get(0);
       } else {
         return null;
       }
    }
    catch (GenericJDBCException e)
    {
      // A JDBC failure whose SQLException message begins with "ORA-01013" becomes the
      // operation-cancelled exception. Any other GenericJDBCException is rethrown unchanged.
      if (e.getCause() != null && e.getCause() instanceof SQLException)
      {
        if (String.valueOf(((SQLException) e.getCause()).getMessage()).startsWith("ORA-01013"))
        {
          throw crearJSEQueriesTallades(e);
        }
        else
        {
          throw e;
        }
      }
      else
      {
        throw e;
      }
    }
    catch (PersistenceServiceException pse)
    {
      throw new JusticiaSystemException(pse);
    }
  }

  
  
	
  
  /**
   * Runs a named query from the mapping, with parameters taken from the map by name, under the row
   * cap. Failures are translated the same way as in cercaProcessadaPrimerPrivat.
   */
  public List cercaPerNamedQuery(String queryName, Map<String, Object> params)
  {
    try
    {
      return findByNamedQueryOIT(queryName, params);
    }
    catch (GenericJDBCException e)
    {
      if (e.getCause() != null && e.getCause() instanceof SQLException)
      {
        if (String.valueOf(((SQLException) e.getCause()).getMessage()).startsWith("ORA-01013"))
        {
          throw crearJSEQueriesTallades(e);
        }
        else
        {
          throw e;
        }
      }
      else
      {
        throw e;
      }
    }
    catch (PersistenceServiceException pse)
    {
      throw new JusticiaSystemException(pse);
    }
  }
  
  
  /**
   * Gets the session and turns Hibernate and Spring data-access failures into
   * PersistenceServiceException, which cercaPerNamedQuery then wraps.
   */
  private List findByNamedQueryOIT(String namedQuery, Map<String,Object> params) throws PersistenceServiceException
  {
   Session s = null;
   try {
     s = getSession();
     return findByNamedQueryOIT(s, namedQuery, params);
   } catch (HibernateException ex) {
     throw new PersistenceServiceException(
         SessionFactoryUtils.convertHibernateAccessException(ex),
         ex.getMessage() + ".cannot_findfiltered",
         new Object[] { namedQuery,
         serialize(params) }, Layer.SERVICES,
         Subsystem.PERSISTENCE_SERVICES);
   } catch (DataAccessException ex) {
     throw new PersistenceServiceException(ex, ex.getMessage() +
         ".cannot_findfiltered", new Object[] { namedQuery,
         serialize(params) }, Layer.SERVICES,
         Subsystem.PERSISTENCE_SERVICES);
     }
  }	
  
  /**
   * Decides whether the row cap may be applied. It returns false for sequence queries built by
   * obtenirSequencia, where the marker text follows "SELECT " and so its index is above 0. It also
   * returns false for statements containing "CALL " but no "FROM ", such as "{call pkg.proc(?)}".
   * Case is ignored only in the CALL/FROM test.
   */
  private boolean isQueryLimitable(String query) {
    return query.indexOf("NEXTVAL AS sequencia FROM DUAL") <= 0 && (query.toUpperCase().indexOf("CALL ") < 0 || query
        .toUpperCase().indexOf("FROM ") >= 0);
  }
  /**
   * Binds each named parameter that the query declares. A parameter missing from the map, or
   * mapped to null, stops the search with "cannot_find_named_parameter". Map entries the query
   * does not declare are ignored.
   */
  private List findByNamedQueryOIT(Session s, String namedQuery, Map<String, Object> params) throws PersistenceServiceException
  {
    List resultatsList = null;
    try
    {
      Query query = s.getNamedQuery(namedQuery);
      String[] paramNames = query.getNamedParameters();
      if (paramNames != null)
      {
        for (int i = 0; i < paramNames.length; i++)
        {
          Object paramValue = params.get(paramNames[i]);
          if (paramValue == null)
          {
            throw new PersistenceServiceException(
                    ".cannot_find_named_parameter",
                    new Object[] { namedQuery,
                            paramNames[i] }, Layer.SERVICES);
          }
          query.setParameter(paramNames[i], paramValue);
        }
      }
      if (isQueryLimitable(query.getQueryString())) {
        query.setMaxResults(this.getNumMaxRow());
      }
      resultatsList = query.list();
      // A result exactly as long as the cap is taken as truncated and raises the too-many-rows
      // exception. With the default cap, a query returning 20000 rows is therefore an error.
      if (resultatsList.size() == this.getNumMaxRow()) {
        throw crearJSEQueriesMaxRows();
      }
    }
    catch (HibernateException ex)
    {
      throw new PersistenceServiceException(
              SessionFactoryUtils.convertHibernateAccessException(ex),
              ex.getMessage() + ".cannot_find_namedQuery",
              new Object[] { namedQuery, params }, Layer.SERVICES,
              Subsystem.PERSISTENCE_SERVICES);
    }
    catch (DataAccessException ex)
    {
      throw new PersistenceServiceException(ex, ex.getMessage()
              + ".cannot_find_namedQuery", new Object[] { namedQuery,
              params }, Layer.SERVICES, Subsystem.PERSISTENCE_SERVICES);
    }
    finally
    {
      // Restores the default cap even on failure, so a value set with setNumMaxRow never carries
      // over into the next search.
      setNumMaxRow(NUM_MAX_ROWS);
    }

    return resultatsList;
  }


  
  /**
   * Runs an HQL bulk update or delete and returns the number of rows affected. Every map entry is
   * bound by name without an explicit type; arrays and collections become parameter lists.
   */
  public int executarUpdate(String hql, Map<String, Object> params)
  {
    Session session = getSession();
    long startTime = System.currentTimeMillis();
    try
    {
      Query query = session.createQuery(hql);

      if (params != null)
      {
        List<Param> paramsList = new ArrayList<Param>();
        for(String paramName : params.keySet()) 
        {
          paramsList.add(new Param(paramName, params.get(paramName), null));
        }
        bindParams(query, paramsList);
      }
      // Restarted here so that the logged time covers only executeUpdate, not parsing or binding.
      startTime = System.currentTimeMillis();
      int result = query.executeUpdate();
      if(logOIT.isWarnEnabled() && "S".equals(System.getProperty(OIT_PROPERTY)))
      {
          logOIT.warn(printQueryDetails(hql, params, (System.currentTimeMillis()-startTime)));
      }
      return result;
    }
    catch (GenericJDBCException e)
    {
      if (e.getCause() != null && e.getCause() instanceof SQLException)
      {
        // The failing statement, its parameters and the elapsed time are logged before the
        // exception is translated.
        if(logOIT.isErrorEnabled())
        {
          logOIT.error(printQueryDetails(hql, params, (System.currentTimeMillis()-startTime)), e.getCause());
        }
        if (String.valueOf(((SQLException) e.getCause()).getMessage()).startsWith("ORA-01013"))
        {
          throw crearJSEQueriesTallades(e);
        }
        else
        {
          throw e;
        }
      }
      else
      {
        throw e;
      }
    }
    catch (PersistenceServiceException pse)
    {
      throw new JusticiaSystemException(pse);
    }
  }


  /**
   * Fetches the next value of the named database sequence with a native query. The alias
   * "sequencia" is declared as a LONG scalar, so the first element is a Long. A blank name, or an
   * empty result, raises JusticiaSystemException with the name as its argument.
   */
  public long obtenirSequencia(String nomSequence)
  {
	  Object[] obj = {nomSequence};
  	if (StringUtils.isNotBlank(nomSequence))
  	{
  		// The name is written into the statement text rather than bound, since an identifier
  		// cannot be a bind parameter. This exact text is also what makes isQueryLimitable skip the
  		// cap.
  		String sql = "SELECT "+nomSequence+".NEXTVAL AS sequencia FROM DUAL";
  		List<Param> scalars = new ArrayList<Param>();
  		scalars.add(outParam("sequencia", Hibernate.LONG));
  		List retorn = cerca(sql, null, scalars, false);
  		if (retorn != null && retorn.size() > 0) 
  		{
  			return ((Long) retorn.get(0)).longValue();
  		}
  		else
  		{
        throw new JusticiaSystemException("error.bd.noSequenceValue", "3",
    	  "La seqüència "+nomSequence+" no ha tornat cap valor",obj);
  		}
  	}
  	else
  	{
  	  throw new JusticiaSystemException("error.bd.noSequenceName", "3",
  	      "Identificador de la seqüència no ve informat",obj);
  	}
  }

  /**
   * Runs native SQL through the session's JDBC connection, using a PreparedStatement with no
   * parameters, and returns the update count. The statement and the connection are both closed in
   * finally, and errors from closing them are ignored.
   */
  public int executarUpdateSQL(String sqlNativo)
  {
  	long startTime = System.currentTimeMillis();

  	Session session = null;
  	Connection con = null;
  	PreparedStatement pstmt = null;
  	try
  	{
  		session = getSession();
  		con = session.connection();
  		pstmt = con.prepareStatement(sqlNativo);

  		int resultat = pstmt.executeUpdate();
  		if(logOIT.isWarnEnabled() && "S".equals(System.getProperty(OIT_PROPERTY)))
  		{
  			logOIT.warn(printQueryDetails(sqlNativo, null, (System.currentTimeMillis()-startTime)));
  		}
  		return resultat;
  	}
  	catch (GenericJDBCException e)
  	{
  		if (e.getCause() != null && e.getCause() instanceof SQLException)
  		{
  			if(logOIT.isErrorEnabled())
  			{
  				logOIT.error(printQueryDetails(sqlNativo, null, (System.currentTimeMillis()-startTime), (SQLException) e.getCause()));
  			}
  			if (String.valueOf(((SQLException) e.getCause()).getMessage()).startsWith("ORA-01013"))
  			{
  				throw crearJSEQueriesTallades(e);
  			}
  			else
  			{
  				throw e;
  			}
  		}
  		else
  		{
  			throw e;
  		}
  	}
  	catch (PersistenceServiceException pse)
  	{
  		throw new JusticiaSystemException(pse);
  	}
  	catch(SQLException e)
  	{
  		if(logOIT.isErrorEnabled())
  		{
  			logOIT.error(printQueryDetails(sqlNativo, null, (System.currentTimeMillis()-startTime), e));
  		}
  		if (String.valueOf(e.getMessage()).startsWith("ORA-01013"))
  		{
  			throw crearJSEQueriesTallades(e);
  		}
  		else
  		{
  			throw new JusticiaSystemException(e);
  		}
  	}
  	finally
  	{
  		if(pstmt != null)
  		{
  			try
  			{
  				pstmt.close();
  			}
  			catch(Exception e)
  			{
  				// no es fa res amb aquesta excepci
  			}
  		}
  		if(con != null)
  		{
  			try
  			{
  				con.close();
  			}
  			catch(Exception e)
  			{
  				// no es fa res amb aquesta excepci
  			}
  		}
  	}
  }
  
  /**
   * Runs native SQL with a ready-made parameter list. There are no paging options, outParams
   * become scalars, and the row cap applies.
   */
  @Deprecated
  public List executarSQL(String sqlNativo, List<Param> inParams, List<Param> outParams)
  {
  	return cerca(sqlNativo, inParams, null, outParams, false);
  }
  
  public <T extends Serializable>List<T> cercaTots(Class<T> refClass)
  {
  	return cercaTots(refClass, null);

  }
  
  /**
   * An empty criterion list means no restriction. Every row is returned, ordered when an order is
   * given and limited by the row cap.
   */
  public <T extends Serializable>List<T> cercaTots(Class<T> refClass, Order order)
  {
	  List<Criterion> params = new ArrayList<Criterion>();
	  return cercaFiltre(refClass, params, order);
  }

  public <T extends Serializable>List<T> cercaFiltre(Class<T> refClass, String prop, Object value)
  {
  	String[] props = {prop};
  	Object[] values = {value};
  	return cercaFiltre(refClass, props, values);
  }
  
  public <T extends Serializable>List<T> cercaFiltre(Class<T> refClass, String[] prop, Object[] value)
  {
	  return cercaFiltre(refClass, prop, value, null); 
  }
  
	/**
	 * Equality restrictions are built only when both arrays are non-null, non-empty and the same
	 * length. Otherwise the search runs with no restriction: props {"a"} with values {} lists the
	 * whole table.
	 */
	public <T extends Serializable>List<T> cercaFiltre(Class<T> refClass, String[] prop, Object[] value, Order order)
  {
  	List<Criterion> params = new ArrayList<Criterion>();
	if (prop != null && value != null && prop.length > 0 && prop.length == value.length)
	{
		for(int i = 0; i < prop.length; i++)
		{						
			params.add(Restrictions.eq(prop[i], value[i]));
		}
	}
   return cercaFiltre(refClass, params, order);
  }
	
   
  
  public <T extends Serializable>List<T> cercaCondicions(Class<T> refClass, List<Condicio> condicions)  
  {
	  return cercaCondicions(refClass, condicions, null);
  }
  
  /**
   * transformarCondicions turns the conditions into Criteria restrictions; a condition whose
   * modifier is not recognised is dropped.
   */
  public <T extends Serializable>List<T> cercaCondicions(Class<T> refClass, List<Condicio> condicions, Order order)  
  {
	  return cercaFiltre(refClass, transformarCondicions(condicions), order);
  }
  
  public <T extends Serializable>List<T> cercaFiltre(Class<T> refClass, List<Criterion> filtres, Order order)
  {
  	return cercaFiltre(refClass, filtres, order, NONE);
  }
  
  private <T extends Serializable>List<T> cercaFiltre(Class<T> refClass, List<Criterion> filtres, Order order, int critExtra)
  {
	  return cercaFiltre(refClass, filtres, order, critExtra, null);
  }

	/**
	 * Shared Criteria search. It applies the optional projection, the restrictions, the order and
	 * the numMaxRow cap, then the critExtra mode. Unlike cerca, reaching the cap here raises no
	 * error: the list is simply cut short.
	 */
	private <T extends Serializable>List<T> cercaFiltre(Class<T> refClass, List<Criterion> filtres, Order order, 
			int critExtra, String[] projeccio) {
		
	    List<T> resultatsList = null;
	    try {
	      Criteria crit = getSession().createCriteria(refClass);
	
	      // With a projection, the rows hold the listed property values instead of entities.
	      if(projeccio != null && projeccio.length > 0){
	    	  ProjectionList proList = Projections.projectionList();
	    	  for (String columna :  projeccio){
	    		  proList.add(Projections.property(columna));	    		  
	    	  }
	    	  crit.setProjection(proList);
	      }
	      if (filtres != null) {
	        for (Criterion restr : filtres) {
	          crit.add(restr);
	          
	        }
	      }
	      if (order != null) {
	        crit.addOrder(order);
	      }
	
	      // PRIMER replaces this cap with 1. COUNT replaces any projection list with a row count,
	      // so the list holds a single element.
	      crit.setMaxResults(this.getNumMaxRow()); 
	      if (critExtra == PRIMER) {
	        crit.setMaxResults(1);
	      } else if (critExtra == COUNT) {
	        crit.setProjection(Projections.rowCount());
	      }
	      
	      resultatsList = crit.list();
	    } catch (HibernateException ex) {
	      throw new JusticiaSystemException(new PersistenceServiceException(
	              SessionFactoryUtils.convertHibernateAccessException(ex),
	              PersistenceServiceException.class.getPackage().getName()
	                      + ".cannot_findfiltered",
	              new Object[] { refClass, filtres, "", order }, Layer.SERVICES,
	              Subsystem.PERSISTENCE_SERVICES));
	    } catch (DataAccessException ex) {
	      throw new JusticiaSystemException(new PersistenceServiceException(ex,
	              PersistenceServiceException.class.getPackage().getName()
	                      + ".cannot_findfiltered", new Object[] { refClass,
	                      filtres, "", order }, Layer.SERVICES,
	              Subsystem.PERSISTENCE_SERVICES));
	    } finally {
	      // Gives the custom cap the same one-search lifetime as in the other search paths.
	      this.setNumMaxRow(NUM_MAX_ROWS);
	    }
	    return resultatsList;
	}
  
  
  public <T extends Serializable>T cercaFiltrePrimer(Class<T> refClass, String[] columnFilters, Object[] valueFilters)
  {
	  return cercaFiltrePrimer(refClass, columnFilters, valueFilters, null);
  }
  
  /**
   * Returns the first matching entity, or null. With invalid arrays the filter is empty, so the
   * first row of the whole table is returned, in the given order if there is one.
   */
  public <T extends Serializable>T cercaFiltrePrimer(Class<T> refClass, String[] columnFilters, Object[] valueFilters, Order order)
  {
	  List<Criterion> params = new ArrayList<Criterion>();
	  if (columnFilters != null && valueFilters != null && columnFilters.length > 0 && columnFilters.length==valueFilters.length)
	  {
		for(int i = 0; i<columnFilters.length; i++)
		{						
			params.add(Restrictions.eq(columnFilters[i],valueFilters[i]));
		}
	  }
	  List list = cercaFiltre(refClass, params, order, PRIMER);
	  if (list.size()>0)
	  {
		  return (T) list.get(0);
	  }
	  else return null;
  }
  
  public <T extends Serializable>T cercaCondicionsPrimer(Class<T> refClass, List<Condicio> condicions)  
  {
	  return cercaCondicionsPrimer(refClass, condicions, null);
  }
  
  public <T extends Serializable>T cercaCondicionsPrimer(Class<T> refClass, List<Condicio> condicions, Order order)  
  {
	  List list = cercaFiltre(refClass, transformarCondicions(condicions), order, PRIMER);
	  if (list.size() > 0)
	  {
		  return (T) list.get(0);
	  }
	  else return null;
  }
  
  /**
   * Maps each Condicio to a Criteria restriction by comparing its modifier text with that of each
   * TipusModificador constant. IGUAL, NO_IGUAL and the four comparisons use the value; ES_NUL and
   * NO_ES_NUL ignore it. A condition whose modifier matches none of the eight is skipped without
   * notice, and a null list gives no restriction.
   */
  private List<Criterion> transformarCondicions(List<Condicio> condicions)
  {
	  List<Criterion> params = new ArrayList<Criterion>();
	  if (condicions != null)
	  {
		  for(int i = 0; i < condicions.size(); i++)
		  {
			  if (condicions.get(i).getMod().equals(Condicio.TipusModificador.IGUAL.getMod()))
				  params.add(Restrictions.eq(condicions.get(i).getNomColumna(), condicions.get(i).getValor()));
			  else if (condicions.get(i).getMod().equals(Condicio.TipusModificador.ES_NUL.getMod()))
				  params.add(Restrictions.isNull(condicions.get(i).getNomColumna()));
			  else if (condicions.get(i).getMod().equals(Condicio.TipusModificador.NO_ES_NUL.getMod()))
				  params.add(Restrictions.isNotNull(condicions.get(i).getNomColumna()));
			  else if (condicions.get(i).getMod().equals(Condicio.TipusModificador.MES_GRAN.getMod()))
				  params.add(Restrictions.gt(condicions.get(i).getNomColumna(), condicions.get(i).getValor()));
			  else if (condicions.get(i).getMod().equals(Condicio.TipusModificador.MES_GRAN_IGUAL.getMod()))
				  params.add(Restrictions.ge(condicions.get(i).getNomColumna(), condicions.get(i).getValor()));
			  else if (condicions.get(i).getMod().equals(Condicio.TipusModificador.MES_PETIT.getMod()))
				  params.add(Restrictions.lt(condicions.get(i).getNomColumna(), condicions.get(i).getValor()));
			  else if (condicions.get(i).getMod().equals(Condicio.TipusModificador.MES_PETIT_IGUAL.getMod()))
				  params.add(Restrictions.le(condicions.get(i).getNomColumna(), condicions.get(i).getValor()));
			  else if (condicions.get(i).getMod().equals(Condicio.TipusModificador.NO_IGUAL.getMod()))
				  params.add(Restrictions.ne(condicions.get(i).getNomColumna(), condicions.get(i).getValor()));
		  }
	  }
	  return params;
  }
  
  public <T extends Serializable> List<?> cercaFiltreProjeccio(Class<T> clazz, String[] columnes, String[] columnFilters, Object[] valueFilters){
	  return cercaFiltreProjeccio(clazz, columnes, columnFilters, valueFilters, null);
  }
  
  /**
   * Projection search with equality filters. The same array checks as in cercaFiltre decide
   * whether the filters are applied at all.
   */
  public <T extends Serializable> List<?> cercaFiltreProjeccio(Class<T> refClass, String[] columnes, String[] columnFilters, 
		  Object[] valueFilters, Order order){
	  
	  List<Criterion> params = new ArrayList<Criterion>();
	  if (columnFilters != null && valueFilters != null && columnFilters.length > 0 && columnFilters.length==valueFilters.length){
		  for(int i = 0; i<columnFilters.length; i++){						
			  params.add(Restrictions.eq(columnFilters[i],valueFilters[i]));
		  }
	  }
	  
	  return cercaFiltre(refClass, params, order, NONE, columnes);
  }
  
  
  public <T extends Serializable> List<?> cercaCondicionsProjeccio(Class<T> clazz, String[] columnes, List<Condicio> condicions){
	  return cercaCondicionsProjeccio(clazz, columnes, condicions, null);
  }
 
  public <T extends Serializable> List<?> cercaCondicionsProjeccio(Class<T> refClass, String[] columnes, List<Condicio> condicions, 
		  Order order){
	  
	  return cercaFiltre(refClass, transformarCondicions(condicions), order, NONE, columnes);  }
  
  /**
   * Counts matching rows in COUNT mode. The row count comes back as a Number and is widened to
   * long. Invalid arrays count the whole table.
   */
  public <T extends Serializable>long comptadorElementsFiltre(Class<T> refClass, String[] columnFilters, Object[] valueFilters)
  {
	  List<Criterion> params = new ArrayList<Criterion>();
	  if (columnFilters != null && valueFilters != null && columnFilters.length > 0 && columnFilters.length==valueFilters.length)
	  {
		for(int i = 0; i<columnFilters.length; i++)
		{						
			params.add(Restrictions.eq(columnFilters[i],valueFilters[i]));
		}
	  }
	  List list = cercaFiltre(refClass, params, null, COUNT);
	  return ((Number) list.get(0)).longValue();
  }
  
  public <T extends Serializable>long comptadorElementsCondicions(Class<T> refClass, List<Condicio> condicions)  
  {
	  List list = cercaFiltre(refClass, transformarCondicions(condicions), null, COUNT);
	  return ((Number) list.get(0)).longValue();
  }
  
  /**
   * Reads paging from the map. When both "numPagina" and "numResultat" are present, each must be a
   * String holding an integer, since the cast fails otherwise. They become a Paginacio and are
   * removed from the caller's map, so they are never bound as query parameters.
   */
  private List cerca(String queryStr, Map<String, Object> inParams, List<Param> outParams, boolean isHql)
  {
    List<Paginacio> paramsList = new ArrayList<Paginacio>();

    if (inParams != null)
    {
      if (inParams.containsKey("numPagina") && inParams.containsKey("numResultat"))
      {
        Paginacio pag = new Paginacio(Integer.parseInt((String) inParams.get("numPagina")), 
                                      Integer.parseInt((String) inParams.get("numResultat")));
        paramsList.add(pag);
        inParams.remove("numPagina");
        inParams.remove("numResultat");
      }
    }

    return cerca(queryStr, inParams, paramsList, outParams, isHql);
  }
  /**
   * Turns the map into untyped Params, in the map's key iteration order.
   */
  private List cerca(String queryStr, Map<String, Object> inParams, List options,
                     List<Param> outParams, boolean isHql)
  {
    List<Param> params = new ArrayList<Param>();
    if (inParams != null)
    {
      String paramName;
      for (Iterator<String> iter = inParams.keySet().iterator(); iter.hasNext();)
      {
        paramName = iter.next();
        params.add(new Param(paramName, inParams.get(paramName), null));
      }
    }
    return cerca(queryStr, params, options, outParams, isHql);
  }
  /**
   * Creates an HQL or native query and declares the scalars for native ones. It then applies the
   * cap when isQueryLimitable allows, binds the parameters and applies paging.
   */
  private List cerca(String queryStr, List<Param> inParams, List options,
                     List<Param> outParams, boolean isHql)
  {
    List resultatsList;
    Session session = getSession();
    try
    {
    	Query query;
    	if(isHql){
    		query = session.createQuery(queryStr);
    	}
    	else{
    		query = session.createSQLQuery(queryStr);
    		if (outParams != null)
    		{
    			for (Param param : outParams)
    			{
    				((SQLQuery)query).addScalar(param.getName(), param.getType());
    			}
    		}
    	}
    	if (isQueryLimitable(queryStr)) {
        query.setMaxResults(this.getNumMaxRow());
      }

    	if (inParams != null)
    	{
    		bindParams(query, inParams);
    	}
  
    	if (options != null)
    	{
    		for(Object operacio : options)
    		{
    			if (operacio instanceof Paginacio)
    			{
    				Paginacio paginacio = (Paginacio) operacio;
    				// Pages start at 1: page 3 with 20 results gives first result (3-1)*20 = 40
    				// and a limit of 20, which overrides the row cap set above.
    				query.setFirstResult((paginacio.getNumPagina() - 1) * paginacio.getMaxResults());
    				query.setMaxResults(paginacio.getMaxResults());
    			}
    		}
    	}
    	resultatsList = query.list();
      if (resultatsList.size() == this.getNumMaxRow()) {
        throw crearJSEQueriesMaxRows();
      }
    }
    catch (GenericJDBCException e)
    {
      if (e.getCause() != null && e.getCause() instanceof SQLException)
      {
        if (String.valueOf(((SQLException) e.getCause()).getMessage()).startsWith("ORA-01013"))
        {
          throw crearJSEQueriesTallades(e);
        }
        else
        {
          throw e;
        }
      }
      else
      {
        throw e;
      }
    }
    catch (PersistenceServiceException pse)
    {
      throw new JusticiaSystemException(pse);
    } finally {
      this.setNumMaxRow(NUM_MAX_ROWS);
    }
    return resultatsList;
  }
  
  /**
   * Mètode per a processar el SQL de tal forma que això
   * llence menys excepcions al entorn Oracle
   *  <p>
   *  Per a poder processar un SQL, es necessari realitzar
   *  un conjunt d'indicacions en els sql i en els valors retornats
   *  <ol>
   *    <li>En el HQL, quan es passi un valor com String, obligatoriament
   *    s'ha de començar amb una <code>'</code> i acabar amb una altre <code>'</code>.</li>
   *    <li>En el HQL o SQL quan s'implemente un <code>"IN"</code> amb un paràmetre es necessari 
   *    que la llistat del paràmetre vingui en un String amb els valors encapsulats i 
   *    separats per comes.</li>
   *    <li>En el HQL o SQL on s'implementi un <code>"IN"</code> amb un paràmetre, es necessari 
   *    englobar aqueix paràmetre entre claus <code>[]</code>. Exemple 'P_LLISTA_VALORS [2,4,6]'.</li>
   *    <li>En els valors retornats obligatoriament un valor ha de ser entre <code>'</code>.</li>
   *  </ol>
   *  </p>
   *  <p>
   *  El que es pretén és transformar <code>'X1, X2, X3'</code> a <code>('X1', 'X2', 'X3')</code> per a poder 
   *  aplicar un <code>IN</code> si un paràmetre <code>X</code> amb valor <code>'X1, X2, X3'</code>
   *  </p>
   * @param encapsulaStrings Indica la forma de processar; en totes dues els valors entre {} van com a paràmetres
   * @param hql HQL
   * @param params Paràmetres del HQL 
   * @return HQL
   */
  
  private String processaQuery(String hql, Map<String,Object> params, boolean encapsulaStrings)
  {
    // Hands off to the encapsulating or the plain rewrite. When the processaQuery log property is
    // "S", it logs the flag, the original query and the rewritten query on one line.
    String query = processaQueryIntern(hql, params, encapsulaStrings);
    if("S".equals(System.getProperty(OIT_PROPERTY2))){
      log.warn("processaQuery():" + encapsulaStrings + VALUE_SEPARATOR + String.valueOf(hql).replaceAll(REG_EXP_REPLACEMENT, "") + VALUE_SEPARATOR + String.valueOf(query).replaceAll(REG_EXP_REPLACEMENT, ""));
    }
    return query;
  }

  /**
   * Plain rewrite. Optional blocks are written "/~key: text ~/", and a block is kept only when the
   * value of key is non-blank. Inside a kept block, each {name} with a non-blank value becomes
   * :name, and one with a blank value is dropped.
   */
  private String processaQueryIntern(String hql, Map<String,Object> params, boolean encapsulaStrings)
  {
    String key = "";
    if(encapsulaStrings)
    {
      return processaQueryEncapsula(hql, params);
    }
    StringBuilder resul = new StringBuilder();
    if(StringUtils.isBlank(hql))
    {
      return hql;
    }
    int i = 0, m = 0, n = 0;
    for(int j = hql.indexOf("/~", i); j != -1; j = hql.indexOf("/~", i)) {
      resul.append(hql.substring(i, j));
      int k = hql.indexOf("~/", j);
      m = hql.indexOf(":", j);
      // The ":" must fall inside the block, after "/~" and before "~/", or the template is
      // rejected with IllegalArgumentException.
      if(j >= m || m >= k) {
        throw new IllegalArgumentException();
      }
      key = hql.substring(j+2, m);
      String valor = CollectionUtils.getParam(params, key);
      if(StringUtils.isNotBlank(valor))
      {
        // Walks the {name} placeholders up to the end of the block. The loop stops when there is
        // no further "{" (n = -1) or when the next "{" lies past "~/".
        for(n = hql.indexOf("{", m); m <= n && n <= k; n = hql.indexOf("{", m))
        {
          resul.append(hql.substring(m+1, n));
          m = hql.indexOf("}", n);
          if(n > m || m > k) {
            throw new IllegalArgumentException();
          }
          String nom = hql.substring(n+1, m);
          String valor2 = CollectionUtils.getParam(params, nom);
          if(StringUtils.isNotBlank(valor2))
          {
            if (valor2.startsWith("'") && valor2.endsWith("'")) {
              params.put(nom, valor2.substring(1, valor2.length() - 1));
            }
            // el valor va com a paràmetre: es treuen les cometes que l'envolten al HQL
            if (resul.toString().endsWith("'") && hql.startsWith("'", m + 1)) {
              resul.deleteCharAt(resul.length()-1);
              m++;
            }
            resul.append(":").append(nom);
          }
        }
        resul.append(hql.substring(m+1, k));
        // Any "[key]" in the kept text is replaced by the raw text of the key's value, so "in
        // ([ids])" with ids = "1,2,3" becomes "in (1,2,3)".
        resul = new StringBuilder(resul.toString().replace("[" + key + "]", valor));
      }
      // Scanning resumes after "~/". A block whose key is blank adds nothing at all.
      i = k + 2;
    }
    resul.append(hql.substring(i));
    return String.valueOf(resul);

  }
  
  /**
   * Encapsulating rewrite, with the same block, placeholder and "[key]" syntax as
   * processaQueryIntern. Every placeholder in a kept block becomes :name, even when its value is
   * blank. A String value containing a comma after its first character has its surrounding quotes
   * stripped, and the template text around it is left as it is.
   */
  private String processaQueryEncapsula(String hql, Map<String, Object> params)
  {
    if(StringUtils.isBlank(hql))
    {
      return hql;
    }
    int i = 0;
    int m = 0;
    int n = 0;

    //preparem els strings que estan en arrays
    StringBuilder resul = new StringBuilder();
    for(int j=hql.indexOf("/~",i); j!=-1; j=hql.indexOf("/~", i))
    {
      resul.append(hql.substring(i, j));
      int k = hql.indexOf("~/", j);
      m = hql.indexOf(":", j);
      if(j >= m || m >= k) {
        throw new IllegalArgumentException();
      }
      String clau = hql.substring(j + 2, m);
      String valor = CollectionUtils.getParam(params, clau);
      if(StringUtils.isNotBlank(valor))
      {
        for(n = hql.indexOf("{", m); m <= n && n <= k; n = hql.indexOf("{", m))
        {
          resul.append(hql.substring(m+1, n));
          m = hql.indexOf("}", n); //posicion del segundo brace
          if(n > m || m > k) {
            throw new IllegalArgumentException();
          }
          // Only String values are checked for quotes and commas. Any other type goes to the else
          // branch with valor2 empty.
          boolean isString = params.get(hql.substring(n+1, m)) instanceof String;
          String valor2 = "";
          if(isString) {
            valor2 = (String)params.get(hql.substring(n+1, m));
          }
          /*
           * Si es un String con comas, ponemos el nombre del parametro y le pasamos el valor
           * sin las comillas simples que lo rodeen.
           * En otro caso ponemos el nombre del parametro
           **/
          if(isString && StringUtils.isNotBlank(valor2) && valor2.indexOf(",") > 0)
          {
            if (valor2.startsWith("'") && valor2.endsWith("'")) {
              valor2 = valor2.substring(1, valor2.length() - 1);
            }
            params.put(hql.substring(n+1, m), valor2);
            resul.append(":").append(hql.substring(n+1, m));
          }
          else
          {
            boolean comillasEliminar = false;
            // si el valor es un String, debe venir rodeado de comillas simples.
            // para pasar el valor como parametro Hibernate las comillas las quitamos
            // (se eliminat l'element de la última posició del buffer)
            if(resul.toString().endsWith("'")) {
              resul.deleteCharAt(resul.length()-1); // quitem les comilles
              comillasEliminar = true;
            }
            resul.append(":").append(hql.substring(n+1, m));
            if(isString && valor2.startsWith("'") && valor2.endsWith("'")){
              params.put(hql.substring(n+1, m), valor2.substring(1, valor2.length() - 1));
            }
            if(comillasEliminar){
              m++; //movemos la posicion final de segundo brace para que no sea contado y asi no romper los limites
            }
            // When the quote that closes the value sits just after "~/", k is advanced so that i =
            // k + 2 also steps over that quote.
            if(comillasEliminar && hql.substring(k+2).startsWith("'")){
              k++;
            }
          }
        }
        resul.append(hql.substring(m+1, k));
        // Same "[clau]" text replacement as in the plain rewrite.
        resul = new StringBuilder(resul.toString().replace("[" + clau + "]", valor)); 
      }
      i = k + 2;
    }

    resul.append(hql.substring(i));
    
    return resul.toString();
  }

  /**
   * Binds each Param by name: arrays and collections through setParameterList, anything else
   * through setParameter, with the Hibernate type when one is given. An exception for any single
   * parameter is swallowed, so a name that is not in the query, or a value of the wrong kind, is
   * left unbound without notice.
   */
  private static void bindParams(Query query, List<Param> params)
  {
    for (Param param : params)
    {
      String name = param.getName();
      Object value = param.getValue();
      Type tipo = param.getType();

      try {
      if (tipo == null)
      {
        if (value instanceof Object[])
        {
          query.setParameterList(name, (Object[])value);
        }
        else if (value instanceof Collection)
        {
          query.setParameterList(name, (Collection) value);
        }
        else
        {
          query.setParameter(name, value);
        }
      }
      else
      {
        if (value instanceof Object[])
        {
          query.setParameterList(name, (Object[])value, tipo);
        }
        else if (value instanceof Collection)
        {
          query.setParameterList(name, (Collection)value, tipo);
        }
        else
        {
          query.setParameter(name, value, tipo);
        }
      }
      }catch(Exception e){
        //el nombre del parametro puede no estar en la query
      }
    }
  }
  
  public void refrescarObjecte(Object obj)
  {
    try
    {
      // Reloads obj's state from the database and wraps persistence failures.
      refresh(obj);
    }
    catch (PersistenceServiceException pse)
    {
      throw new JusticiaSystemException(pse);
    }
  }
  
  /**
   * Crea un paràmetre de sortida seguint la filosofia de CollectionUtils de
   *Uniframe
   * 
   * @param name
   *          Nom del paràmetre de sortida
   * @param type
   *          Tipus de Hibernate del paràmetre
   * @return
   */
  public Param outParam(String name, Type type)
  {
    // A value of null with a type set: native searches use it as a scalar declaration, as
    // obtenirSequencia does.
    return new Param(name, null, type);
  }
  
  /**
   * Crea un paràmetre d'entrada seguint la filosofia de CollectionUtils de
   *Uniframe
   * 
   * @param name
   *          Nom del paràmetre d'entrada
   * @param value
   *          Valor del paràmetre d'entrada
   * @return
   */
  public Param inParam(String name, Object value)
  {
    return new Param(name, value, null);
  }
  
  /**
   * Classe auxiliar per a indicar quins registres tornar
   * La resposta de la query serà la llista d'elements que cumpleixin
   * per a dita query per a la pàgina <b>numPagina</b>:
   * liA, liB, liC, liD, liE ... liN pagina 1
   * liO, liP, liQ, liR, liS ... liJ pagina 2
   * ...
   * 
   */
  private class Paginacio
  {
    /**
     * El número de la pàgina d'base 1
     */
    private int numPagina;

    /**
     * El número màxim d'elements per pàgina
     */
    private int maxResults;

    public Paginacio(int numPagina, int maxResults)
    {
      this.numPagina = numPagina;
      this.maxResults = maxResults;
    }

    /**
     * Defaults to the first page.
     */
    public Paginacio(int maxResults)
    {
      this(1, maxResults);
    }

    public int getNumPagina()
    {
      return numPagina;
    }

    public int getMaxResults()
    {
      return maxResults;
    }
  }
  
  
  private String printQueryDetails(String query, Map<String, Object> params, long time){
    return  printQueryDetails( query,  params,  time, null);
  }
  /** 
  * <p>Devuelve String con los detalles pasados como parametros para el LOG</p>
  * @param query - query ejecutado
  * @param params - parametros del query
  * @param time - tiempo en ejecutar la query
  * @param e - SQLException para informar del error
  * @return String con los datos para el LOG 
  */  
  private String printQueryDetails(String query, Map<String, Object> params, long time, SQLException e){
    StringBuilder sb = new StringBuilder();
    try {
      // Builds "time####error####params####query", for example "15####-####{id=5}####delete X
      // where 1=1". Only the first line of the SQL error message is kept, and all CR/LF are
      // removed at the end.
      sb.append(time);
      sb.append(VALUE_SEPARATOR);
      if(e != null){
        sb.append(String.valueOf(e.getMessage()).split(System.getProperty("line.separator"))[0]);
      }else{
        sb.append(EMPTY_SEPARATOR);
      }
      sb.append(VALUE_SEPARATOR);
      sb.append(String.valueOf(params));
      sb.append(VALUE_SEPARATOR);
      sb.append(String.valueOf(query));
    }catch (Exception exception) {
      // If building the line fails, the first line of that failure's message is appended instead.
      sb.append(String.valueOf(exception.getMessage()).split(System.getProperty("line.separator"))[0]);
    }
    return String.valueOf(sb).replaceAll(REG_EXP_REPLACEMENT, "");
  }
  
  private JusticiaSystemException crearJSEQueriesTallades(Throwable e)
  {
    // Used when the database reports the cancel prefix. Because a cause is passed, the exception's
    // message is the database error message, not "query massa llarga".
    return crearJSEQueries(e, "error.bd.operationCancelled", "query massa llarga");
  }
  private JusticiaSystemException crearJSEQueriesMaxRows()
  {
    return crearJSEQueries(null, "error.bd.tooManyRows", "numero files massa gran");
  }
  /**
   * Builds a JusticiaSystemException with the key and type "1". Its message is the cause's message
   * when a cause is given, otherwise missatge. Its ExceptionDetails always carry the key, missatge
   * and the property tipus=1.
   */
  private JusticiaSystemException crearJSEQueries(Throwable e, String key, String missatge)
  {
    JusticiaSystemException jse = null;
    if(e != null)
    {
      // l'error pot arribar directament com a SQLException o embolcallat
      Throwable causa = e instanceof SQLException ? e : e.getCause();
      jse = new JusticiaSystemException(key, "1",
          String.valueOf(causa.getMessage()), null);
    }
    else
    {
      jse = new JusticiaSystemException(key, "1", missatge, null);
    }

    
    ExceptionDetails ed = new ExceptionDetails();
    ed.setErrorCode(key);
    ed.setErrorMessage(missatge);
    Map<String, String> mp = new HashMap<String, String>();
    mp.put("tipus", "1");
    ed.setProperties(mp);
    jse.setExceptionDetails(ed);

    return jse;
  }
}
