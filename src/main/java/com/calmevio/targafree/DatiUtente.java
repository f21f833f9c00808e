package com.calmevio.targafree;

public class DatiUtente {
	
	private String codiceIDutente;
	private String utente;
	private String dataScadenza;
	private String versioneApp;
	private String deviceID;
	private String ultimoLogin;
	private String codiceAttivazione;
	private String paypal;
	private String dataRinnovo;
	private String dataAttribuzione;
	private String oraLogin;
	private String flagCambioDispositivo;
	private String flagRegistrato;
	
	/**
	 * @return the codiceAttivazione
	 */
	public String getCodiceAttivazione() {
		return codiceAttivazione;
	}
	/**
	 * @return the codiceIDutente
	 */
	public String getCodiceIDutente() {
		return codiceIDutente;
	}
	/**
	 * @return the dataAttribuzione
	 */
	public String getDataAttribuzione() {
		return dataAttribuzione;
	}
	/**
	 * @return the dataRinnovo
	 */
	public String getDataRinnovo() {
		return dataRinnovo;
	}
	/**
	 * @return the dataScadenza
	 */
	public String getDataScadenza() {
		return dataScadenza;
	}
	/**
	 * @return the deviceID
	 */
	public String getDeviceID() {
		return deviceID;
	}
	/**
	 * @return the flagCambioDispositivo
	 */
	public String getFlagCambioDispositivo() {
		return flagCambioDispositivo;
	}
	/**
	 * @return the flagRegistrato
	 */
	public String getFlagRegistrato() {
		return flagRegistrato;
	}
	/**
	 * @return the oraLogin
	 */
	public String getOraLogin() {
		return oraLogin;
	}
	/**
	 * @return the paypal
	 */
	public String getPaypal() {
		return paypal;
	}
	/**
	 * @return the ultimoLogin
	 */
	public String getUltimoLogin() {
		return ultimoLogin;
	}
	/**
	 * @return the utente
	 */
	public String getUtente() {
		return utente;
	}
	/**
	 * @return the versioneApp
	 */
	public String getVersioneApp() {
		return versioneApp;
	}
	/**
	 * @param codiceAttivazione the codiceAttivazione to set
	 */
	public void setCodiceAttivazione(String codiceAttivazione) {
		this.codiceAttivazione = codiceAttivazione;
	}
	/**
	 * @param codiceIDutente the codiceIDutente to set
	 */
	public void setCodiceIDutente(String codiceIDutente) {
		this.codiceIDutente = codiceIDutente;
	}
	/**
	 * @param dataAttribuzione the dataAttribuzione to set
	 */
	public void setDataAttribuzione(String dataAttribuzione) {
		this.dataAttribuzione = dataAttribuzione;
	}
	/**
	 * @param dataRinnovo the dataRinnovo to set
	 */
	public void setDataRinnovo(String dataRinnovo) {
		this.dataRinnovo = dataRinnovo;
	}
	/**
	 * @param dataScadenza the dataScadenza to set
	 */
	public void setDataScadenza(String dataScadenza) {
		this.dataScadenza = dataScadenza;
	}
	/**
	 * @param deviceID the deviceID to set
	 */
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	/**
	 * @param flagCambioDispositivo the flagCambioDispositivo to set
	 */
	public void setFlagCambioDispositivo(String flagCambioDispositivo) {
		this.flagCambioDispositivo = flagCambioDispositivo;
	}
	/**
	 * @param flagRegistrato the flagRegistrato to set
	 */
	public void setFlagRegistrato(String flagRegistrato) {
		this.flagRegistrato = flagRegistrato;
	}
	/**
	 * @param oraLogin the oraLogin to set
	 */
	public void setOraLogin(String oraLogin) {
		this.oraLogin = oraLogin;
	}
	/**
	 * @param paypal the paypal to set
	 */
	public void setPaypal(String paypal) {
		this.paypal = paypal;
	}
	/**
	 * @param ultimoLogin the ultimoLogin to set
	 */
	public void setUltimoLogin(String ultimoLogin) {
		this.ultimoLogin = ultimoLogin;
	}
	/**
	 * @param utente the utente to set
	 */
	public void setUtente(String utente) {
		this.utente = utente;
	}
	/**
	 * @param versioneApp the versioneApp to set
	 */
	public void setVersioneApp(String versioneApp) {
		this.versioneApp = versioneApp;
	}
	
	
}
