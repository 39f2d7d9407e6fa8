/*
 * Eleven double fields and one string, strEscalao, with no behaviour; the doubles start at zero
 * and the string starts empty.
 */
package pt.elsif.autil;

public class MCPreco_RetVal {

	   double curArm_Valor = 0d;
	   double curArm_Perc = 0d;
	   double curFarm_Valor = 0d;
	   double curFarm_Perc = 0d;
	   double curFarm_Fee = 0d;
	   double curFarm_INF = 0d;
	   double curPort1041 = 0d;
	   double curValorMargem = 0d;
	   double curPrecoBase = 0d;
	   String strEscalao = "";
       double curPVP = 0d;
	   double MC_Preco_cur = 0d;


}
