/*
 * Serializable holder of a code, a description and a double rate.
 */
package pt.elsif.autil;

import java.io.Serializable;

public class Iva implements Serializable {

	public String Codigo = "";
	public String Descricao = "";
	public double Taxa = 0;
}
