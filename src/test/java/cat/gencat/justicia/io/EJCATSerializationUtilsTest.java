/*
 * Round-trips a serializable map through EJCATSerializationUtils, expecting text made only of
 * letters, digits, "_" and "-", with no padding, and an equal map back.
 */
package cat.gencat.justicia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class EJCATSerializationUtilsTest {

	@Test
	public void objecteAUrlSafeBase64ITornada() throws Exception {
		HashMap<String, Object> mapa = new HashMap<String, Object>();
		mapa.put("nom", "Anna");
		mapa.put("edat", 40);
		String text = EJCATSerializationUtils.serializarObject(mapa);
		assertTrue(text, text.matches("[A-Za-z0-9_-]+"));
		assertEquals(mapa, EJCATSerializationUtils.deserializarObject(text));
	}
}
