/*
 * Holds one column comparison: a column name, an optional value and an operator whose SQL fragment
 * getMod returns. Instances are built through the constructors or the matching getInstance
 * factories.
 */
package cat.gencat.justicia.oit.dao;

public class Condicio {
	private String nomColumna;
	private Object valor;
	private TipusModificador mod;
	
	/**
	 * Each constant carries its operator text padded with spaces, so it can sit between a column
	 * name and a value.
	 */
	public enum TipusModificador {
		IGUAL (" = "),
		NO_IGUAL (" != "),
		MES_GRAN (" > "),
		MES_GRAN_IGUAL (" >= "),
		MES_PETIT (" < "),
		MES_PETIT_IGUAL (" <= "),
		ES_NUL (" IS NULL "),
		NO_ES_NUL (" IS NOT NULL ");
		
		private String mod;
		
		TipusModificador(String mod) {
			this.mod = mod;
		}
		
		public String getMod() {
			return mod;
		}
	}

	public Condicio(TipusModificador mod, String nomColumna, Object valor) {
		this.nomColumna = nomColumna;
		this.valor = valor;
		this.mod = mod;
	}
	
	/**
	 * Leaves the value null, which suits ES_NUL and NO_ES_NUL, whose fragments need no operand.
	 */
	public Condicio(TipusModificador mod, String nomColumna) {
		this.nomColumna = nomColumna;
		this.valor = null;
		this.mod = mod;
	}

	public String getNomColumna() {
		return nomColumna;
	}

	public Object getValor() {
		return valor;
	}

	/**
	 * Returns the operator fragment, for example " >= " for MES_GRAN_IGUAL.
	 */
	public String getMod() {
		return mod.getMod();
	}
	
	public static Condicio getInstance(TipusModificador mod, String nomColumna, Object valor) {
		return new Condicio(mod, nomColumna, valor);
	}
	
	public static Condicio getInstance(TipusModificador mod, String nomColumna) {
		return new Condicio(mod, nomColumna);
	}		
}
