package cat.gencat.justicia.oit.dao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.type.Type;

/**
 * Generic lookups take the entity class and return typed lists. SQL and HQL searches return raw
 * lists.
 */
public interface JusticiaUniversalDAO {

	/**
	 * insereix un objecte a la base de dades
	 */
	public void insertar(Object objecte);

	/**
	 * modifica les seves dades a la base de dades
	 */
	public void modificar(Object objecte);

	/**
	 * obte un objecte donat el seu id
	 */
	public <T extends Serializable> T obtenir(Class<T> clazz, Serializable id);

	/**
	 * obte un objecte posant lock sobre ell donat el seu id
	 */
	public <T extends Serializable> T obtenirBloqueig(Class<T> clazz,
			Serializable id);

	/**
	 * Reports whether a row of clazz with this id exists.
	 */
	public <T extends Serializable> boolean existeix(Class<T> clazz,
			Serializable id);

	/**
	 * esborra un objecte a la base de dades
	 */
	public void esborrar(Object objecte);

	/**
	 * executa una consulta de seleccio en SQL nadiu.
	 * 
	 * @see executarSQL
	 */
	public List cercaSQLProcessada(String sql,
			Map<String, Object> parametres, List<Param> nomsAliesBeans);

	/**
	 * idem a cercaSQLProcessada pero opcionalment inclou l'id.
	 */
	List cercaSQLProcessada(String sql,
			Map<String, Object> parametres, List<Param> nomsAliesBeans,
			boolean incloureId);

	/**
	 * executa una consulta de seleccio en HQL.
	 */
	public List cercaProcessada(String hql,
			Map<String, Object> parametres);

	/**
	 * idem a cercaProcessada pero opcionalment inclou l'id.
	 */
	List cercaProcessada(String hql,
			Map<String, Object> parametres, boolean incloureId);

	/**
	 * executa una named query amb els parametres donats.
	 */
	public List cercaPerNamedQuery(String nomQuery, Map<String, Object> parametres);

	/**
	 * obte el seguent numero de la seqüencia passada per parametre.
	 */
	public long obtenirSequencia(String nomSequencia);

	/**
	 * executa una sentencia en HQL tipus update.
	 */
	public int executarUpdate(String hql,
			Map<String, Object> parametres);
	
	/**
	 * executa una sentencia en SQL tipus update.
	 */
	public int executarUpdateSQL(String sql);

	/**
	 * executa directament una query de SQL nadiu sense processar, amb
	 * parametres d'entrada i de sortida.
	 */
	@Deprecated
	public List executarSQL(String sql, List<Param> paramsEntrada,
			List<Param> paramsSortida);

	/**
	 * obte tots els elements a la taula
	 */
	public <T extends Serializable> List<T> cercaTots(Class<T> clazz);

	/**
	 * obte tots els elements a la taula ordenat
	 */
	public <T extends Serializable> List<T> cercaTots(Class<T> clazz,
			Order ordre);

	/**
	 * obte tots els elements que coincideixen amb el filtre
	 */
	public <T extends Serializable> List<T> cercaFiltre(Class<T> clazz,
			String nomCamp, Object valor);

	/**
	 * obte tots els elements que coincideixen amb el filtre
	 */
	public <T extends Serializable> List<T> cercaFiltre(Class<T> clazz,
			String[] noms, Object[] valors);

	/**
	 * Same filter as the three-argument form, with results sorted by ordre.
	 */
	public <T extends Serializable> List<T> cercaFiltre(Class<T> clazz,
			String[] noms, Object[] valors, Order ordre);

	/**
	 * obte tots els elements que coincideixen amb les condicions
	 */
	public <T extends Serializable> List<T> cercaCondicions(Class<T> clazz,
			List<Condicio> condicions);

	/**
	 * Same conditions as the two-argument form, with results sorted by ordre.
	 */
	public <T extends Serializable> List<T> cercaCondicions(Class<T> clazz,
			List<Condicio> condicions, Order ordre);
	
	/**
	 * Filters by Hibernate Criterion objects instead of name-value pairs or Condicio, sorted by
	 * ordre.
	 */
	public <T extends Serializable> List<T> cercaFiltre (Class<T> clazz,  
			List<Criterion> criteris, Order ordre);

	/**
	 * obte el primer element que coincideix amb el filtre
	 */
	public <T extends Serializable> T cercaFiltrePrimer(
			Class<T> clazz, String[] noms, Object[] valors);

	/**
	 * Same as the three-argument form, with the first element taken after sorting by ordre.
	 */
	public <T extends Serializable> T cercaFiltrePrimer(Class<T> clazz,
			String[] noms, Object[] valors, Order ordre);

	/**
	 * obte el primer element que coincideix amb les condicions
	 */
	public <T extends Serializable> T cercaCondicionsPrimer(
			Class<T> clazz, List<Condicio> condicions);

	/**
	 * Same as the two-argument form, with the first element taken after sorting by ordre.
	 */
	public <T extends Serializable> T cercaCondicionsPrimer(Class<T> clazz,
			List<Condicio> condicions, Order ordre);

	/**
	 * Returns the projeccions properties instead of whole entities, so the element type is not T.
	 */
	public <T extends Serializable> List<?> cercaFiltreProjeccio(
			Class<T> clazz, String[] projeccions, String[] noms,
			Object[] valors);

	/**
	 * Projected filter search sorted by ordre.
	 */
	public <T extends Serializable> List<?> cercaFiltreProjeccio(
			Class<T> clazz, String[] projeccions, String[] noms,
			Object[] valors, Order ordre);

	/**
	 * Projection over rows matching the Condicio list.
	 */
	public <T extends Serializable> List<?> cercaCondicionsProjeccio(
			Class<T> clazz, String[] projeccions, List<Condicio> condicions);

	/**
	 * Projected condition search sorted by ordre.
	 */
	public <T extends Serializable> List<?> cercaCondicionsProjeccio(
			Class<T> clazz, String[] projeccions, List<Condicio> condicions,
			Order ordre);

	/**
	 * Counts matching rows as a long instead of loading them.
	 */
	public <T extends Serializable> long comptadorElementsFiltre(
			Class<T> clazz, String[] noms, Object[] valors);

	/**
	 * Counts rows matching the Condicio list.
	 */
	public <T extends Serializable> long comptadorElementsCondicions(
			Class<T> clazz, List<Condicio> condicions);

	/**
	 * crea un parametre de sortida
	 */
	public Param outParam(String nom, Type tipus);

	/**
	 * crea un parametre d'entrada
	 */
	public Param inParam(String nom, Object value);

	/**
	 * refresca l'objecte amb les dades de la base de dades.
	 */
	public void refrescarObjecte(Object objecte);

	/**
	 * agafa un objecte de la primera fila obtinguda a partir del hql.
	 */
	public Object cercaProcessadaPrimer(String hql,
			Map<String, Object> hqlParams);

	/**
	 * agafa un objecte de la primera fila obtinguda a partir del hql,
	 * opcionalment incloent-hi o no la oid.
	 */
	public Object cercaProcessadaPrimer(String hql,
			Map<String, Object> hqlParams, boolean incOid);

	/**
	 * esborra els elements que coincideixen amb el filtre
	 */
	public <T extends Serializable> int esborraFiltre(
			Class<T> clazz, String nomCamp, Object valor);

	/**
	 * esborra els elements que coincideixen amb el filtre
	 */
	public <T extends Serializable> int esborraFiltre(
			Class<T> clazz, String[] noms, Object[] valors);

	/**
	 * esborra els elements que coincideixen amb les condicions
	 */
	public <T extends Serializable> int esborraCondicions(Class<T> clazz,
			List<Condicio> condicions);

	/**
	 * modifica els elements que coincideixen amb les condicions
	 */
	public <T extends Serializable> int modificaCondicions(Class<T> clazz,
			String[] noms, Object[] valors, List<Condicio> condicions);

	/**
	 * el maxim de nº de files.
	 */
	public int getNumMaxRow();

	/**
	 * Sets the row limit that getNumMaxRow returns.
	 */
	public void setNumMaxRow(int numMaxRow);

}
