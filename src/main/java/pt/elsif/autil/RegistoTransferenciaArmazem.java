/*
 * Mutable holder that is not Serializable; Sel starts false and every string starts empty.
 */
package pt.elsif.autil;

public class RegistoTransferenciaArmazem {

	public boolean Sel = false;
	public String ArmOri = "",
				  ArmDest = "",
				  Observacoes="",
				  MsgErro="";
}
