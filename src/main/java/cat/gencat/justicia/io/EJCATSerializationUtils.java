package cat.gencat.justicia.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * Classe utilitzada per serialitzar objectes a cadenes Base64 i deserialitzar-los.
 * 
 *
 */

public class EJCATSerializationUtils {

	/**
	 * Deserialitzador d'Objectes
	 * 
	 * @param persistenceStr
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static Object deserializarObject(String persistenceStr) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decodeBase64(persistenceStr.getBytes()));
		ObjectInputStream ois = new ObjectInputStream(bis);

		Object obj = ois.readObject();

		ois.close();
		bis.close();

		return obj;
	}

	/**
	 * Serialitzador d'Objectes
	 * 
	 * @param obj
	 * @return
	 * @throws IOException
	 */
	public static String serializarObject(Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);

		oos.writeObject(obj);

		return Base64.encodeBase64URLSafeString(bos.toByteArray());

	}
}
