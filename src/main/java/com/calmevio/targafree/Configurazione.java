/*
 * Holds app-wide settings and session values as public static mutable fields, so every class in
 * the package reads and writes the same copy without creating an instance. The flags start false,
 * the strings start empty and CheckA starts at zero until other code assigns them. This class
 * neither saves these values nor guards them with locks, so they last only as long as the process
 * and concurrent writers are not coordinated.
 */
package com.calmevio.targafree;

public class Configurazione {
	/**
	 * These are boxed Boolean objects, so a caller that assigns null to one makes a later unboxing
	 * in an if test throw a NullPointerException.
	 */
	public static Boolean CntrAssicurazione=false; 
	public static Boolean CntrMarcaVeicolo=false; 
	public static Boolean CntrNeoPatentato=false; 
	public static Boolean CntrDatiVeicoloFonteAci=false; 
	public static Boolean CntrUltimaRevisione=false; 
	public static Boolean CntrProvImmatricolazione=false; 
	public static Boolean CntrLocalizzazione=false; 
	public static Boolean TastieraPrimoPiano=false;
	public static Boolean CntrSuona=false;
	public static Boolean CntrVibra=false;
	public static Boolean CntrBlackWhiteList=false;
	public static Boolean CntrRubata=false;

	public static int CheckA=0;
	
	public static Boolean CambioPassAciSpace=false;
	
	public static String NomeUtenteAbbonamento=""; 
	public static String DataScadenzaAbbonamento=""; 
	public static String DataRinnovoAbbonamento=""; 
	public static String CodiceAttivazione=""; 
	public static String CodiceIDutente="";

	public static String BWlistNomeEnte=""; 
	
	public static Boolean BloccoAttivo=false; 
	public static String BloccoPass="";
	
	public static Boolean AttivoDisplay=false;
	
	public static Boolean InserimentoAutomatico=false;
	
	public static Boolean CntrAltriDatiVeicolo=false;
	
	public static Boolean CntrCodiceAttivazione=false;
	
	public static String DataOdierna="";
	
	public static Boolean AvvioLoginAci=false;
	
	public static String ApiKeyCaptcha="";
	
	public static Boolean CntrCaptchaMinistero=false;
	
	public static String SECRET_KEY1="";
	public static String SECRET_KEY2="";
	
	public static String IP_ServerAuto="";
	
	public static String UnipolSaiUsername="";
	public static String UnipolSaiPassword="";
	public static Boolean CntrDatiProprietaUnipol=false;
	
	public static String RevisioneIdCaptcha="";
	public static String RevisioneImageCaptchaText="";
}
