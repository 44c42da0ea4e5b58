package cat.gencat.justicia;

/**
 * Classe per control de versió.
 * 
 */
public class Version {	
	
	private static final String VERSION = "1.12";

	public static String getVersion() {
		return VERSION;
	}

}
