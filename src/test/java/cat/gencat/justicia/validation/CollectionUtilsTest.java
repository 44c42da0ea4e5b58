/*
 * Checks that CollectionUtils.getMapFromDto turns a bean into a map keyed by capitalised property
 * names, merging into a given map when one is passed, and throws NullPointerException for a null
 * bean.
 */
package cat.gencat.justicia.validation;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CollectionUtilsTest {

	/**
	 * Only Nom and Edat pair a getter with a setter of the same type; NomesLectura has no setter
	 * and AltreTipus's setter takes Integer, so neither is expected in the map.
	 */
	public static class Bean {
		public String getNom() {
			return "Anna";
		}

		public void setNom(String nom) {
		}

		public Integer getEdat() {
			return null;
		}

		public void setEdat(Integer edat) {
		}

		public String getNomesLectura() {
			return "x";
		}

		public String getAltreTipus() {
			return "y";
		}

		public void setAltreTipus(Integer valor) {
		}
	}

	@Test
	public void beanAMap() {
		Map<Object, Object> existent = new HashMap<Object, Object>();
		existent.put("Nom", "Vell");
		existent.put("Altra", 1);
		Map<?, ?> map = CollectionUtils.getMapFromDto(new Bean(), existent);
		// Nom's old value "Vell" is overwritten by "Anna", the null Edat still gets a key, and the
		// unrelated Altra entry survives.
		Map<Object, Object> esperat = new HashMap<Object, Object>();
		esperat.put("Nom", "Anna");
		esperat.put("Edat", null);
		esperat.put("Altra", 1);
		assertEquals(esperat, map);
		// Without a map to merge into, only Nom and Edat are expected.
		assertEquals(2, CollectionUtils.getMapFromDto(new Bean()).size());
		try {
			CollectionUtils.getMapFromDto(null);
			fail();
		} catch (NullPointerException e) {
		}
	}
}
