/*
 * Serializable holder for a customer document's type, customer code and name, four totals and a
 * send flag.
 */
package pt.elsif.autil;

import java.io.Serializable;

public class DocCli implements Serializable {

	private static final long serialVersionUID = -6042019200892782509L;
	
	String Tipo = "";
	String Cliente = "";
	String NomeCliente = "";
	
	double TotMerc = 0.00;
	double TotDesc = 0.00;
	double TotIva = 0.00;
	double TotDoc = 0.00;
	
	boolean Enviar = false;
	
}
