package cat.gencat.justicia.oit.dao;

import org.hibernate.type.Type;

/**
 * Parametre d'una consulta: nom, valor (entrada) i tipus Hibernate (sortida o valor tipat).
 */
public class Param {
	private String name;
	private Object value;
	private Type type;

	public Param(String name, Object value, Type type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public Type getType() {
		return type;
	}
}
