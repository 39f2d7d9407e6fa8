/*
 * Serializable holder of string attributes and an Existe double; its fields start null, not empty.
 */
package pt.elsif.autil;

import java.io.Serializable;

public class Referencias implements Serializable {

	private static final long serialVersionUID = 6957788839449595133L;
	String Referencia,	
			Modelo,
			Cor,
			Tamanho,
			Comprimento,
			Fornece,
			Estacao,
			Localizacao,
			Sexo;
	double Existe;

}
