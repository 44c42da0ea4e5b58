package cat.gencat.justicia.jms;

import java.util.Map;

/**
 * Bean amb parametres d'enviament jms: reintents, temps de lliurament, prioritat i propietats extra.
 * Un valor negatiu per a reintents, prioritat o temps de lliurament indica que no s'especifica.
 * 
 *
 */
public final class JMSParameters {
	private int reintents = -1;
	private long tempsLliurament = -1;
	private int prioritat = -1;
	private Map<String,String> extraProperties;
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(this.reintents);
		sb.append(",");
		sb.append(this.tempsLliurament);
		sb.append(",");
		sb.append(this.prioritat);
		sb.append("]");
		return sb.toString();
	}
	
	public int getReintents() {
		return reintents;
	}
	public void setReintents(int reintents) {
		this.reintents = reintents;
	}
	public long getTempsLliurament() {
		return tempsLliurament;
	}
	public void setTempsLliurament(long tempsLliurament) {
		this.tempsLliurament = tempsLliurament;
	}
	public int getPrioritat() {
		return prioritat;
	}
	public void setPrioritat(int prioritat) {
		this.prioritat = prioritat;
	}

	public Map<String, String> getExtraProperties() {
		return extraProperties;
	}

	public void setExtraProperties(Map<String, String> extraProperties) {
		this.extraProperties = extraProperties;
	}
	
}
