/*
 * One Armazem with its CtrlExistencia flag; Produto treats 1 as true.
 */
package pt.elsif.autil;

public class ProdutoControlaQuant {
	public String	Armazem="";
	public int	CtrlExistencia=0;
}
