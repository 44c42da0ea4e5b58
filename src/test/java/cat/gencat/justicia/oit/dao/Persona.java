/*
 * Test entity with a version column for optimistic locking and the named query Persona.perNom,
 * which binds :nom; the DAO tests build their table from it.
 */
package cat.gencat.justicia.oit.dao;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Version;

@Entity
@NamedQuery(name = "Persona.perNom", query = "from Persona p where p.nom = :nom")
public class Persona implements Serializable {
	@Id
	public Long id;
	public String nom;
	public Integer edat;
	@Version
	public Integer versio;

	public Persona() {
	}

	public Persona(long id, String nom, Integer edat) {
		this.id = id;
		this.nom = nom;
		this.edat = edat;
	}
}
