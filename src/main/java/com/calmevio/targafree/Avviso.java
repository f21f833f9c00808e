package com.calmevio.targafree;

public class Avviso {
	
	private String versione;
	private String codiceID;
	private String titolo;
	private String messaggio;
	private String attivo;

	/**
	 * @return the attivo
	 */
	public String getAttivo() {
		return attivo;
	}
	/**
	 * @return the codiceID
	 */
	public String getCodiceID() {
		return codiceID;
	}
	/**
	 * @return the messaggio
	 */
	public String getMessaggio() {
		return messaggio;
	}
	/**
	 * @return the titolo
	 */
	public String getTitolo() {
		return titolo;
	}
	/**
	 * @return the versione
	 */
	public String getVersione() {
		return versione;
	}
	/**
	 * @param attivo the attivo to set
	 */
	public void setAttivo(String attivo) {
		this.attivo = attivo;
	}
	/**
	 * @param codiceID the codiceID to set
	 */
	public void setCodiceID(String codiceID) {
		this.codiceID = codiceID;
	}
	/**
	 * @param messaggio the messaggio to set
	 */
	public void setMessaggio(String messaggio) {
		this.messaggio = messaggio;
	}
	/**
	 * @param titolo the titolo to set
	 */
	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}
	/**
	 * @param versione the versione to set
	 */
	public void setVersione(String versione) {
		this.versione = versione;
	}
	
	
}
