/*
 * Serializable record of three text keys and five doubles; the constructor starts the strings
 * empty and the numbers at zero.
 */
package pt.elsif.autil;

import java.io.Serializable;

public class CTabDescProQuant implements Serializable
{
	public static final long serialVersionUID = 4295302561486959359L;
	public String ChaveDescricao,TipoReg,Agrup;
	public double QuantIni, QuantFim, PerDesc1,PerDesc2,PerDesc3;

	public CTabDescProQuant()
	{
		ChaveDescricao="";
		TipoReg="";
		Agrup="";
		QuantIni = 0;
		QuantFim = 0;
		PerDesc1=0;
		PerDesc2=0;
		PerDesc3=0;
	}
}
