package pt.elsif.autil;

import java.io.Serializable;

/**
 * The logged-in user, built by MainMod.GetUtilizadorFromLogin from UtilConfGeral and passed
 * between screens in Bundles.
 */
public class Utilizador implements Serializable {

	private static final long serialVersionUID = 3127745105519623481L;

	public String Utilizador = "";
	public String Password = "";
	public String Vendedor = "";
	public String ArmazemOrigem = "";
	public String ArmazemDestino = "";
	public String Precario = "";
	public String PVP = "";

	public int AltArmazem = 0;
	public int NaoPermiteLanLoteExpirado = 0;
	public int NaoPermiteLanLoteExpiradoMeses = 0;	// Lots that expire within this many months ask for confirmation (0 = no check)

	// Acessos
	public int MC_AccessoAlteraMargens = 0;
	public int MC_AccessoActualizaPV = 0;
	public int MC_AcessoPermiteUltrapassarMargens = 0;

	public Utilizador() {
	}
}
