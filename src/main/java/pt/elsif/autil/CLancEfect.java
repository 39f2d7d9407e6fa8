/*
 * Serializable record of a record number and a mode, set together by its constructor.
 */
package pt.elsif.autil;

import java.io.Serializable;

public class CLancEfect implements Serializable {
	public long NumRegisto = 0;
	public String Modo = "";
	
	public CLancEfect(long pnumregisto,String pModo){
		this.NumRegisto = pnumregisto;
		this.Modo = pModo;
	}
	
}
