/*
 * Stand-in for openFrame's UniversalDAOImpl (openFrame is not served by any registry): the basic
 * Hibernate operations through Spring's HibernateTemplate, each DataAccessException turned into a
 * PersistenceServiceException.
 */
package net.opentrends.openframe.services.persistence.spring.dao.impl;

import net.opentrends.openframe.services.exceptions.Layer;
import net.opentrends.openframe.services.exceptions.Subsystem;
import net.opentrends.openframe.services.persistence.exception.PersistenceServiceException;

import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class UniversalDAOImpl extends HibernateDaoSupport {

	public void save(Object obj) {
		try {
			getHibernateTemplate().save(obj);
		} catch (DataAccessException ex) {
			throw error(ex, ".cannot_save", obj);
		}
	}

	public void delete(Object obj) {
		try {
			getHibernateTemplate().delete(obj);
		} catch (DataAccessException ex) {
			throw error(ex, ".cannot_delete", obj);
		}
	}

	public void flush() {
		try {
			getHibernateTemplate().flush();
		} catch (DataAccessException ex) {
			throw error(ex, ".cannot_flush", null);
		}
	}

	public void refresh(Object obj) {
		try {
			getHibernateTemplate().refresh(obj);
		} catch (DataAccessException ex) {
			throw error(ex, ".cannot_refresh", obj);
		}
	}

	public String serialize(Object obj) {
		return String.valueOf(obj);
	}

	private PersistenceServiceException error(DataAccessException ex, String key, Object obj) {
		return new PersistenceServiceException(ex, ex.getMessage() + key, new Object[] { serialize(obj) },
				Layer.SERVICES, Subsystem.PERSISTENCE_SERVICES);
	}
}
