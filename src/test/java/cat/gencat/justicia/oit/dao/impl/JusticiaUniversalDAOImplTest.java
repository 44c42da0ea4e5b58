/*
 * Exercises JusticiaUniversalDAOImpl on an in-memory H2 database built once from Persona. One
 * static DAO and one TransactionTemplate serve all tests, and dades resets the table before each
 * test to ids 1, 2 and 3 with ages 30, 40 and null. Every DAO call goes through tx, so each runs
 * in its own transaction, and a runtime exception rolls it back and propagates.
 */
package cat.gencat.justicia.oit.dao.impl;

import static cat.gencat.justicia.oit.dao.Condicio.TipusModificador.*;
import static org.junit.Assert.*;

import cat.gencat.justicia.common.util.JusticiaSystemException;
import cat.gencat.justicia.oit.dao.Condicio;
import cat.gencat.justicia.oit.dao.Persona;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.dialect.H2Dialect;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.orm.hibernate3.HibernateTransactionManager;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class JusticiaUniversalDAOImplTest {
	private static JusticiaUniversalDAOImpl dao;
	private static TransactionTemplate tx;

	@BeforeClass
	public static void crearDao() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the connections of separate
		// transactions. The name "dao" keeps it apart from other in-memory databases in the same
		// JVM.
		SessionFactory sf = new Configuration().addAnnotatedClass(Persona.class)
				.setProperty(Environment.URL, "jdbc:h2:mem:dao;MODE=Oracle;DB_CLOSE_DELAY=-1")
				.setProperty(Environment.DIALECT, H2Dialect.class.getName())
				.setProperty(Environment.HBM2DDL_AUTO, "create").buildSessionFactory();
		dao = new JusticiaUniversalDAOImpl();
		dao.setSessionFactory(sf);
		tx = new TransactionTemplate(new HibernateTransactionManager(sf));
	}

	@Before
	public void dades() {
		tx(s -> {
			// Null parameters run the HQL delete as written, clearing rows left by earlier tests.
			// The third row has a null age so that the null conditions have a match.
			dao.executarUpdate("delete from Persona", null);
			dao.insertar(new Persona(1, "Anna", 30));
			dao.insertar(new Persona(2, "Bernat", 40));
			dao.insertar(new Persona(3, "Carla", null));
			return null;
		});
	}

	private static <T> T tx(TransactionCallback<T> accio) {
		return tx.execute(accio);
	}

	/**
	 * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException, and
	 * no arguments give an empty map.
	 */
	private static Map<String, Object> map(Object... clausValors) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < clausValors.length; i += 2) {
			map.put((String) clausValors[i], clausValors[i + 1]);
		}
		return map;
	}

	/**
	 * Casts each element, so it only works on lists of Persona.
	 */
	private static String noms(List<?> persones) {
		List<String> noms = new ArrayList<String>();
		for (Object p : persones) {
			noms.add(((Persona) p).nom);
		}
		return noms.toString();
	}

	private static String condicions(Condicio... condicions) {
		// Sorts by name so the expected strings don't depend on database order.
		return noms(tx(s -> dao.cercaCondicions(Persona.class, Arrays.asList(condicions), Order.asc("nom"))));
	}

	@Test
	public void registres() {
		Persona anna = tx(s -> dao.obtenir(Persona.class, 1L));
		assertEquals("Anna", anna.nom);
		assertEquals("Bernat", tx(s -> dao.obtenirBloqueig(Persona.class, 2L)).nom);
		assertTrue(tx(s -> dao.existeix(Persona.class, 1L)));
		assertFalse(tx(s -> dao.existeix(Persona.class, 99L)));
		anna.edat = 31;
		tx(s -> {
			// anna was loaded in an earlier transaction, but its version still matches, so the
			// update commits.
			dao.modificar(anna);
			return null;
		});
		assertEquals(31, tx(s -> dao.obtenir(Persona.class, 1L)).edat.intValue());
		tx(s -> {
			Persona bernat = dao.obtenir(Persona.class, 2L);
			// The SQL update bypasses the session, so bernat keeps age 40 until refrescarObjecte
			// reloads it.
			dao.executarUpdateSQL("update Persona set edat = 45 where id = 2");
			dao.refrescarObjecte(bernat);
			assertEquals(45, bernat.edat.intValue());
			dao.esborrar(dao.obtenir(Persona.class, 3L));
			return null;
		});
		// obtenir returns null for a missing id rather than throwing.
		assertNull(tx(s -> dao.obtenir(Persona.class, 3L)));
	}

	@Test
	public void errorsDeRegistre() {
		try {
			tx(s -> {
				// A second row with id 1 fails on insert and surfaces as JusticiaSystemException.
				dao.insertar(new Persona(1, "Repetida", 1));
				return null;
			});
			fail();
		} catch (JusticiaSystemException e) {
		}
		Persona vella = tx(s -> dao.obtenir(Persona.class, 1L));
		tx(s -> {
			// Changing the managed entity commits with a new version. vella now carries a stale
			// version, so modificar on it is rejected with errorPath "errorConcurrencia".
			dao.obtenir(Persona.class, 1L).edat = 50;
			return null;
		});
		try {
			tx(s -> {
				dao.modificar(vella);
				return null;
			});
			fail();
		} catch (JusticiaSystemException e) {
			assertEquals("errorConcurrencia", e.getErrorPath());
		}
	}

	@Test
	public void cerquesPerCriteris() {
		assertEquals("[Anna, Bernat, Carla]", noms(tx(s -> dao.cercaTots(Persona.class, Order.asc("nom")))));
		assertEquals("[Bernat]", noms(tx(s -> dao.cercaFiltre(Persona.class, "nom", "Bernat"))));
		assertEquals("[Anna]", noms(tx(s -> dao.cercaFiltre(Persona.class, new String[] { "nom", "edat" },
				new Object[] { "Anna", 30 }))));
		// Names and values pair by position. With two names and one value, the test expects no
		// filter at all, so all 3 rows come back.
		assertEquals(3, tx(s -> dao.cercaFiltre(Persona.class, new String[] { "nom", "edat" },
				new Object[] { "Anna" })).size());
		// Empty arrays mean no filter; only the ordering applies.
		assertEquals("[Carla, Bernat, Anna]", noms(tx(s -> dao.cercaFiltre(Persona.class, new String[0],
				new Object[0], Order.desc("nom")))));
		assertEquals("[Bernat]", noms(tx(s -> dao.cercaFiltre(Persona.class,
				Arrays.<Criterion> asList(Restrictions.gt("edat", 35)), Order.asc("nom")))));

		assertEquals("[Anna]", condicions(new Condicio(IGUAL, "edat", 30)));
		assertEquals("[Bernat, Carla]", condicions(new Condicio(NO_IGUAL, "nom", "Anna")));
		assertEquals("[Bernat]", condicions(new Condicio(MES_GRAN, "edat", 30)));
		// Comparisons never match the null age: MES_GRAN_IGUAL 30 keeps ids 1 and 2, and only
		// ES_NUL finds id 3.
		assertEquals("[Anna, Bernat]", condicions(new Condicio(MES_GRAN_IGUAL, "edat", 30)));
		assertEquals("[Anna]", condicions(new Condicio(MES_PETIT, "edat", 40)));
		assertEquals("[Anna, Bernat]", condicions(new Condicio(MES_PETIT_IGUAL, "edat", 40)));
		assertEquals("[Carla]", condicions(new Condicio(ES_NUL, "edat")));
		assertEquals("[Anna, Bernat]", condicions(new Condicio(NO_ES_NUL, "edat")));

		assertEquals("Carla", tx(s -> dao.cercaFiltrePrimer(Persona.class, new String[0], new Object[0],
				Order.desc("nom"))).nom);
		// The Primer forms return the first row under the given order, or null when nothing
		// matches.
		assertNull(tx(s -> dao.cercaFiltrePrimer(Persona.class, new String[] { "nom" }, new Object[] { "Zoe" })));
		assertEquals("Bernat", tx(s -> dao.cercaCondicionsPrimer(Persona.class,
				Arrays.asList(new Condicio(NO_ES_NUL, "edat")), Order.desc("edat"))).nom);

		// Projections return property values rather than entities: here the names where edat is
		// 30, or the non-null ages in descending order, [40, 30].
		assertEquals("[Anna]", tx(s -> dao.cercaFiltreProjeccio(Persona.class, new String[] { "nom" },
				new String[] { "edat" }, new Object[] { 30 })).toString());
		assertEquals("[40, 30]", tx(s -> dao.cercaCondicionsProjeccio(Persona.class, new String[] { "edat" },
				Arrays.asList(new Condicio(NO_ES_NUL, "edat")), Order.desc("edat"))).toString());
		// Counts come back as a Number, read here with longValue.
		assertEquals(1, tx(s -> dao.comptadorElementsFiltre(Persona.class, new String[] { "edat" },
				new Object[] { 30 })).longValue());
		assertEquals(2, tx(s -> dao.comptadorElementsCondicions(Persona.class,
				Arrays.asList(new Condicio(NO_ES_NUL, "edat")))).longValue());
	}

	@Test
	public void canvisMassius() {
		// Bulk forms return the number of rows changed, 1 in each call here.
		assertEquals(1, tx(s -> dao.modificaCondicions(Persona.class, new String[] { "edat" }, new Object[] { 41 },
				Arrays.asList(new Condicio(IGUAL, "nom", "Bernat")))).intValue());
		assertEquals(1, tx(s -> dao.executarUpdate("update Persona set nom = :nou where id = :id",
				map("nou", "Bernadeta", "id", 2L))).intValue());
		assertEquals(1, tx(s -> dao.esborraCondicions(Persona.class, Arrays.asList(new Condicio(ES_NUL, "edat"))))
				.intValue());
		assertEquals(1, tx(s -> dao.esborraFiltre(Persona.class, "nom", "Anna")).intValue());
		// After these changes only id 2 remains, carrying both the new name and age 41.
		Persona bernat = tx(s -> dao.cercaTots(Persona.class)).get(0);
		assertEquals("Bernadeta", bernat.nom);
		assertEquals(41, bernat.edat.intValue());
	}

	@Test
	public void cerquesProcessades() {
		// A "/~key: ... ~/" block is kept only when the map has that key, with "{key}" replaced by
		// the value. An empty map drops the block and returns every row.
		String hql = "from Persona p where 1=1 /~nom: and p.nom = '{nom}'~/ order by p.nom";
		assertEquals("[Anna]", noms(tx(s -> dao.cercaProcessada(hql, map("nom", "Anna")))));
		assertEquals("[Anna, Bernat, Carla]", noms(tx(s -> dao.cercaProcessada(hql, map()))));
		assertEquals("[Bernat]", noms(tx(s -> dao.cercaProcessada(hql, map("nom", "Bernat"), false))));
		// "[ids]" takes the value as written, so "1,3" becomes the list for ids 1 and 3.
		String hqlIds = "from Persona p where 1=1 /~ids: and p.id in ([ids])~/ order by p.nom";
		assertEquals("[Anna, Carla]", noms(tx(s -> dao.cercaProcessada(hqlIds, map("ids", "1,3")))));
		assertEquals("[Anna, Bernat]", noms(tx(s -> dao.cercaProcessada(hqlIds, map("ids", "1,2"), false))));
		// numPagina and numResultat page the results: page 2 with 1 row per page gives the second
		// row by name, id 2.
		assertEquals("[Bernat]", noms(tx(s -> dao.cercaProcessada(hql, map("numPagina", "2", "numResultat", "1")))));
		// The unquoted "{edat}" takes the number 35, and the first row by name with a greater age
		// is id 2.
		assertEquals("Bernat", ((Persona) tx(s -> dao.cercaProcessadaPrimer(
				"from Persona p where 1=1 /~edat: and p.edat > {edat}~/ order by p.nom", map("edat", 35)))).nom);
		assertNull(tx(s -> dao.cercaProcessadaPrimer(hql, map("nom", "Zoe"))));
		tx(s -> { dao.insertar(new Persona(4, "'t Hooft, Gerard", 60)); return null; });
		// A value holding an apostrophe and a comma is expected to match in two cases: through an
		// unquoted placeholder, and inside quotes with false as the third argument.
		assertEquals("['t Hooft, Gerard]", noms(tx(s -> dao.cercaProcessada(
				"from Persona p where 1=1 /~nom: and p.nom = {nom}~/", map("nom", "'t Hooft, Gerard")))));
		assertEquals("['t Hooft, Gerard]", noms(tx(s -> dao.cercaProcessada(hql, map("nom", "'t Hooft, Gerard"), false))));
	}

	@Test
	public void sqlNadiu() {
		// outParam declares each returned column and its Hibernate type. A single-column result
		// comes back as plain values, and ">= 30" leaves out the null age.
		assertEquals("[Anna, Bernat]", tx(s -> dao.cercaSQLProcessada(
				"select nom from Persona where 1=1 /~edat: and edat >= {edat}~/ order by nom", map("edat", 30),
				Arrays.asList(dao.outParam("nom", Hibernate.STRING)))).toString());
		// inParam binds the named parameter ":nom".
		assertEquals("[40]", tx(s -> dao.executarSQL("select edat from Persona where nom = :nom",
				Arrays.asList(dao.inParam("nom", "Bernat")), Arrays.asList(dao.outParam("edat", Hibernate.INTEGER))))
				.toString());
		// Returns the number of rows updated: the two with a non-null age.
		assertEquals(2, tx(s -> dao.executarUpdateSQL("update Persona set edat = 1 where edat is not null")).intValue());
		assertEquals(2, tx(s -> dao.comptadorElementsFiltre(Persona.class, new String[] { "edat" },
				new Object[] { 1 })).longValue());
	}

	@Test
	public void namedQuery() {
		assertEquals("[Anna]", noms(tx(s -> dao.cercaPerNamedQuery("Persona.perNom", map("nom", "Anna")))));
		try {
			// A missing named parameter surfaces as JusticiaSystemException.
			tx(s -> dao.cercaPerNamedQuery("Persona.perNom", map()));
			fail();
		} catch (JusticiaSystemException e) {
		}
	}

	@Test
	public void sequencia() {
		tx(s -> dao.executarUpdateSQL("create sequence seq_persona"));
		// Two calls in separate transactions give consecutive values from the sequence.
		long primer = tx(s -> dao.obtenirSequencia("seq_persona"));
		assertEquals(primer + 1, tx(s -> dao.obtenirSequencia("seq_persona")).longValue());
		try {
			// Called outside tx; the test expects a blank name to be rejected with the code
			// "error.bd.noSequenceName".
			dao.obtenirSequencia(" ");
			fail();
		} catch (JusticiaSystemException e) {
			assertEquals("error.bd.noSequenceName", e.getExceptionDetails().getErrorCode());
		}
	}

	@Test
	public void limitDeFiles() {
		// With a limit of 2 and 3 rows, cercaProcessada throws "error.bd.tooManyRows". Afterwards
		// the limit reads 20000 again, so a limit that is set lasts for one query.
		dao.setNumMaxRow(2);
		try {
			tx(s -> dao.cercaProcessada("from Persona", map()));
			fail();
		} catch (JusticiaSystemException e) {
			assertEquals("error.bd.tooManyRows", e.getExceptionDetails().getErrorCode());
		}
		assertEquals(20000, dao.getNumMaxRow());
		dao.setNumMaxRow(2);
		// cercaTots under the same limit returns 2 of the 3 rows instead of throwing, and the
		// limit again resets to 20000.
		assertEquals(2, tx(s -> dao.cercaTots(Persona.class)).size());
		assertEquals(20000, dao.getNumMaxRow());
	}
}
