/*
 * Example: the universal DAO on an in-memory H2 database (standing in for Oracle), logging through
 * EJCATLogUtil. See the README for the command that runs it.
 */
import cat.gencat.justicia.log.EJCATLog4JServiceImpl;
import cat.gencat.justicia.log.EJCATLogUtil;
import cat.gencat.justicia.oit.dao.Condicio;
import cat.gencat.justicia.oit.dao.impl.JusticiaUniversalDAOImpl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Id;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.H2Dialect;
import org.springframework.orm.hibernate3.HibernateTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Builds an in-memory database, inserts three rows, then runs one criteria query and two template
 * queries and logs each result. Every DAO call runs inside its own transaction from the
 * TransactionTemplate.
 */
public class Example {

	@Entity(name = "Persona")
	public static class Persona implements Serializable {
		@Id
		public Long id;
		public String nom;
		public Integer edat;

		public Persona() {
		}

		Persona(long id, String nom, int edat) {
			this.id = id;
			this.nom = nom;
			this.edat = edat;
		}

		public String toString() {
			return nom + " (" + edat + ")";
		}
	}

	public static void main(String[] args) {
		// the source launcher's own loader holds Persona, where Hibernate looks it up by name
		Thread.currentThread().setContextClassLoader(Example.class.getClassLoader());
		// The root logger at WARN keeps library output quiet. This class's logger at INFO lets the
		// result lines through, because EJCATLogUtil writes a call made with a Class to that
		// class's logger.
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		Logger.getLogger(Example.class).setLevel(Level.INFO);
		// Sets the static service that the EJCATLogUtil static methods share; calls made before it
		// is set do not reach log4j.
		new EJCATLogUtil().setLogService(new EJCATLog4JServiceImpl());

		// hbm2ddl "create" builds the table from the entity on startup. DB_CLOSE_DELAY=-1 keeps
		// the in-memory database alive when each transaction's connection closes, so the rows
		// inserted below are still there for the queries.
		SessionFactory sf = new Configuration().addAnnotatedClass(Persona.class)
				.setProperty(Environment.URL, "jdbc:h2:mem:example;MODE=Oracle;DB_CLOSE_DELAY=-1")
				.setProperty(Environment.DIALECT, H2Dialect.class.getName())
				.setProperty(Environment.HBM2DDL_AUTO, "create").buildSessionFactory();
		JusticiaUniversalDAOImpl dao = new JusticiaUniversalDAOImpl();
		dao.setSessionFactory(sf);
		TransactionTemplate tx = new TransactionTemplate(new HibernateTransactionManager(sf));

		tx.execute(s -> {
			dao.insertar(new Persona(1, "Anna", 30));
			dao.insertar(new Persona(2, "Bernat", 40));
			dao.insertar(new Persona(3, "Carla", 50));
			return null;
		});

		// MES_GRAN on "edat" with 35 keeps the rows aged 40 and 50.
		List<Persona> grans = tx.execute(s -> dao.cercaCondicions(Persona.class,
				Arrays.asList(new Condicio(Condicio.TipusModificador.MES_GRAN, "edat", 35))));
		// The message parts are concatenated, so the list prints through Persona.toString, as each
		// name followed by the age in brackets.
		EJCATLogUtil.info(Example.class, "cercaCondicions edat > 35: ", grans);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("nom", "Anna");
		// The block between "/~nom:" and "~/" is kept only when the map has the key "nom", with
		// "{nom}" replaced by its value. The first call returns the single matching row; the
		// second, with an empty map, returns all three in name order.
		String hql = "from Persona p where 1=1 /~nom: and p.nom = '{nom}'~/ order by p.nom";
		EJCATLogUtil.info(Example.class, "cercaProcessada nom = Anna: ", tx.execute(s -> dao.cercaProcessada(hql, params)));
		EJCATLogUtil.info(Example.class, "cercaProcessada sense nom: ",
				tx.execute(s -> dao.cercaProcessada(hql, new HashMap<String, Object>())));
		sf.close();
	}
}
