/*
 * Serializable holder for a supplier document's type, supplier code and name, four totals and a
 * send flag.
 */
package pt.elsif.autil;

import java.io.Serializable;

public class DocFor implements Serializable {

	private static final long serialVersionUID = -7907888980793490803L;
	
	String Tipo = "";
	String Fornecedor = "";
	String NomeFornecedor = "";
	
	double TotMerc = 0.00;
	double TotDesc = 0.00;
	double TotIva = 0.00;
	double TotDoc = 0.00;
	
	boolean Enviar = false;
}
