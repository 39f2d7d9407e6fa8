/*
 * Computes a product's unit price after applying a margin bracket from TabMargensEntidade, for
 * either the client ("C") or supplier ("F") side. MC_Preco_cur picks the price used to find the
 * bracket and checks whether margins apply. It then calls MC_SQL_Patamar_str to narrow the bracket
 * query to the entity level (Terceiro, Grupo, Familia or SubFamilia) configured for that side. The
 * matched bracket's percentages, fixed values, fee and INF share are combined with the product's
 * purchase VAT into the price, pre-tax margin and related fields returned in an MCPreco_RetVal.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

class MedicMC_Transf {

  /**
   * Returns an SQL condition such as " and Grupo='G1'" that limits a TabMargensEntidade query to
   * the entity's value at the configured level, or an empty string when no level is set.
   */
  public static String MC_SQL_Patamar_str(String Patamar_Valor, String CliForno, SQLiteDatabase db) {

  String StrSql="";
  StrSql = "Select Terceiro,Grupo,Familia,SubFamilia from TabMargensEntidade where CliFor=? Limit 1";


   // Uppercasing lets "c" or "f" match both the CliFor lookup and the C/F branches below; any
   // other value leaves MyValor empty, so the condition compares against ''.
   Patamar_Valor = Patamar_Valor.toUpperCase();
   Cursor crs_patamar=db.rawQuery(StrSql,new String[]{Patamar_Valor});// CliFor

   String curPatamar="";
   //Determina o patamar usado
   while(crs_patamar.moveToNext()){
     if (crs_patamar.getString(crs_patamar.getColumnIndex("Terceiro")).trim().length() > 0 ) { curPatamar = "Terceiro"; }
     if (crs_patamar.getString(crs_patamar.getColumnIndex("Grupo")).trim().length() > 0 ) { curPatamar = "Grupo"; }
     if (crs_patamar.getString(crs_patamar.getColumnIndex("Familia")).trim().length() > 0 ) { curPatamar = "Familia"; }
     if (crs_patamar.getString(crs_patamar.getColumnIndex("SubFamilia")).trim().length() > 0 ) { curPatamar = "SubFamilia"; }
   }

   crs_patamar.close();
   if (curPatamar.length() == 0) { return ""; }

   //Procura o valor
   String MyValor = "";
   if (Patamar_Valor.equals("C") ) { //Cliente
       // At the Terceiro level the entity code itself is the value; the other levels read the
       // matching column of the client record found by Codigo.
       if (curPatamar.toUpperCase().equals("Terceiro".toUpperCase())) { //Clientes
           MyValor = CliForno;
       }else{
           MyValor = Funcoes.ResultaCampo_str("Clientes", curPatamar,"Codigo",CliForno,"",db);
       }
   }

   if (Patamar_Valor.equals("F") ) { //Fornecedor
       if (curPatamar.toUpperCase().equals("Terceiro".toUpperCase())) { //Fornecedor
          MyValor = CliForno;
       }else{
          MyValor = Funcoes.ResultaCampo_str("Fornece",curPatamar,"Codigo",CliForno,"",db);
       }
   }

   //Duplica as aspas simples para o valor não quebrar o literal SQL
   if (MyValor != null) { MyValor = MyValor.replace("'", "''"); }
   // The column name is concatenated, not bound. It always comes from the four literals above.
   // The returned fragment is appended after "CliFor=?" by MC_Preco_cur.
   StrSql =" and " + curPatamar + "='" + MyValor + "'";

   return StrSql;
  }//eMC Patamar Aplicar

  /**
   * Whenever the calculation stops early (blank PVF method, margins not applicable, or no bracket
   * found), MC_Preco_cur in the result is PVA unchanged.
   */
  public static MCPreco_RetVal MC_Preco_cur(Context ct, String Patamar_Valor, String CliForno, String CliFornoCodigo, double PVA, boolean SQLCalculaMC, boolean calcularComIVA, SQLiteDatabase db) {

  MCPreco_RetVal retorno = new MCPreco_RetVal();
  retorno.MC_Preco_cur=PVA;

  String StrSql="";

  double curPVA_INF = 0;

  String curModo_str = Funcoes.ResultaCampo_str("TabMargensEntidade", "Modo", "","","",db);

  int curModoPVA_INF_I = Funcoes.ResultaCampo_int("TabMargensEntidade", "ModoPVA_INFxPVPsIVA","","","",db);

  // In PVF mode the bracket is chosen by the product's PVP or PVPMax price instead of PVA; a
  // method other than those two leaves curPVA_INF at 0.
  if (curModo_str.equals("PVF")) {
    String curModoPVFMetodoEnquadramento_str = Funcoes.ResultaCampo_str("TabMargensEntidade", "ModoPVF_MetodoEnquadramento", "","","",db);
      if (curModoPVFMetodoEnquadramento_str.trim().length() ==0 ) {
          Toast.makeText(ct, "Não definiu o Preço para enquadramento nos Escalões!", Toast.LENGTH_LONG).show();
          return retorno;
      }
      if (curModoPVFMetodoEnquadramento_str.equals("PVP")) {
          curPVA_INF = Funcoes.ResultaCampo_double("Produto", "PrecoVendaArmPVP","Codigo",CliFornoCodigo,"",db);
      }

      if (curModoPVFMetodoEnquadramento_str.equals("PVPMax")) {
          curPVA_INF = Funcoes.ResultaCampo_double("Produto", "PrecoVendaArmPVPMax","Codigo",CliFornoCodigo,"",db);
      }
  }else{
      curPVA_INF = PVA;
  }

  //Verifica se as margens apenas são aplicadas para produtos ou não (Exclusivo para TODOS os produtos)
  boolean curAplicaMC = true;

  // A zero PVA, or a product whose client flag is 0, skips the margins; a blank product code skips
  // the flag check. A Patamar_Valor other than C or F always applies margins.
  if (Patamar_Valor.equals("C")) {
    if (PVA == 0) {
        curAplicaMC = false;
    } else if (CliFornoCodigo.trim().length() > 0 ) { //Prod
        if (Funcoes.ResultaCampo_double("Produto", "Medic_AplicaMC","Codigo",CliFornoCodigo,"",db) == 0 ){
             curAplicaMC = false;
        }
    }
  }

  if (Patamar_Valor.equals("F")) {
    if (PVA == 0) {
        curAplicaMC = false;
    } else if (CliFornoCodigo.trim().length() > 0 ) { //Prod
        if (Funcoes.ResultaCampo_double("Produto", "Medic_AplicaMCF","Codigo",CliFornoCodigo,"",db) == 0 ){
             curAplicaMC = false;
        }
    }
  }

  if (  curAplicaMC ){

    //* Calcula a Margem
    String getMCPatamar_str = MC_SQL_Patamar_str(Patamar_Valor, CliForno,db); //StrSql

    StrSql = "Select * from TabMargensEntidade where CliFor=?" + getMCPatamar_str + " and LimiteMinimo<=? and LimiteMaximo>=?";
    String MyCliFor = Patamar_Valor;

    // The bracket bounds are bound as strings built from curPVA_INF. The same statement is run
    // twice, and this first run only tests whether a row exists.
    Cursor crs_tmp3=db.rawQuery(StrSql,new String[]{   MyCliFor  ,String.valueOf(curPVA_INF),String.valueOf(curPVA_INF)});
    boolean encontrouMC = false;
    //Verifica se encontra escalao de margens
    while(crs_tmp3.moveToNext()){ //eMarg
      encontrouMC = true;
    }
    crs_tmp3.close();
    if ( ! encontrouMC) { //Não encontra escalao
             return retorno;
    }


    // When SQLCalculaMC is true the bracket fields are not read here, so the formula below uses
    // whatever values retorno already holds.
    if ( ! SQLCalculaMC ) { //Usa valores da query

      StrSql = "Select * from TabMargensEntidade where CliFor=?" + getMCPatamar_str + " and LimiteMinimo<=? and LimiteMaximo>=?";

      Cursor crs_tmp2=db.rawQuery(StrSql,new String[]{   MyCliFor  ,String.valueOf(curPVA_INF),String.valueOf(curPVA_INF)});

      if(crs_tmp2.moveToNext()){ //eMarg
          retorno.curArm_Perc = crs_tmp2.getDouble(crs_tmp2.getColumnIndex("Arm_Perc"));
          retorno.curArm_Valor = crs_tmp2.getDouble(crs_tmp2.getColumnIndex("Arm_Valor"));
          retorno.curFarm_Perc = crs_tmp2.getDouble(crs_tmp2.getColumnIndex("Farm_Perc"));
          retorno.curFarm_Valor = crs_tmp2.getDouble(crs_tmp2.getColumnIndex("Farm_Valor"));
          retorno.curFarm_Fee = crs_tmp2.getDouble(crs_tmp2.getColumnIndex("Farm_Fee"));
          retorno.curFarm_INF = crs_tmp2.getDouble(crs_tmp2.getColumnIndex("Farm_INF"));
          retorno.curPort1041 = crs_tmp2.getDouble(crs_tmp2.getColumnIndex("Port1041"));
          retorno.strEscalao = crs_tmp2.getString(crs_tmp2.getColumnIndex("Escalao"));

      }//eMarg

      crs_tmp2.close();
    }

    // PVP is needed later by the PVA/PVPsIVA margin and is looked up only when PVA is nonzero.
    if (retorno.curPVP==0) {
        if (PVA != 0) {
           retorno.curPVP = Funcoes.ResultaCampo_double("Produto", "PrecoVendaArmPVP","Codigo",CliFornoCodigo,"",db);
        }
    }

    double curIvaTx_Compra = Funcoes.ResultaCampo_double("Produto", "IvaTaxaCompra","Codigo",CliFornoCodigo,"",db);

    curIvaTx_Compra = curIvaTx_Compra / 100 ;

    double curArm_Perc = retorno.curArm_Perc / 100;
    double curArm_PVA = retorno.curArm_Valor;

    double curFarm_Perc = retorno.curFarm_Perc / 100;
    double curFarm_PVA =  retorno.curFarm_Valor;
    double curFarm_PVA_Fee = retorno.curFarm_Fee;

    double curFarm_INF = retorno.curFarm_INF / 100;

  // Example with PVA 10, Arm_Perc 5, Farm_Perc 10, Farm_INF 0, VAT 6 and zero fixed values:
  // curFactorINF 1, curFactorMargem 1.15, myIVATaxa 1.06, curFactorIVA 1.06, giving a price of 10
  // × 1.219 = 12.19, a pre-tax price of 11.5 and a margin of 1.5. Fixed values are scaled only by
  // VAT and the INF factor, not by the margin percentages.
  double curFactorINF = Funcoes.Arredonda(1 - curFarm_INF,4);
  double curFactorMargem = Funcoes.Arredonda(curFarm_Perc + curArm_Perc,4) + 1;
  double myIVATaxa = 1+ curIvaTx_Compra;
  double curFactorIVA = Funcoes.Arredonda(myIVATaxa / curFactorINF,4);

  retorno.MC_Preco_cur = Funcoes.Arredonda(PVA * Funcoes.Arredonda(curFactorMargem * curFactorIVA,4) + Funcoes.Arredonda(Funcoes.Arredonda(curFactorIVA * (curArm_PVA + curFarm_PVA + curFarm_PVA_Fee),4),2,1),4);

  // Only the purchase VAT is divided out here, so the pre-tax price still carries the INF uplift.
  double semIVA_preco_cur = Funcoes.Arredonda((retorno.MC_Preco_cur / myIVATaxa   ),4);

  if (!calcularComIVA) { retorno.MC_Preco_cur = semIVA_preco_cur; }


  // Port1041 is kept only for products whose MedicComparticipado is "1".
  if ( Funcoes.ResultaCampo_str("Produto", "MedicComparticipado", "Codigo",CliFornoCodigo,"",db).equals("1") == false) {
      retorno.curPort1041 =0;
  }

    //Valor Unitário/Arredondamentos
    retorno.MC_Preco_cur = Funcoes.Arredonda(retorno.MC_Preco_cur, MainMod.Config_CasaDecPreco, 1);

    // The margin is always taken from the pre-VAT price, even when the returned price includes
    // VAT.
    retorno.curValorMargem = semIVA_preco_cur - PVA;
    retorno.curValorMargem = Funcoes.Arredonda(retorno.curValorMargem,MainMod.Config_CasaDecPreco,1);


    retorno.curPrecoBase = PVA;

    //Margem Dedutivel Armazenagem
    if ( curModo_str.equals("PVA") && curModoPVA_INF_I==1) {//Modo "PVA" e "PVPsIVA"? =1

        retorno.curValorMargem = 0;
        if (curArm_Perc > 0) {retorno.curValorMargem = PVA * curArm_Perc; }
        retorno.curValorMargem = Funcoes.Arredonda(    (retorno.curValorMargem +   curArm_PVA),4);
        //Margem Dedutivel Farmacia
        retorno.curValorMargem = retorno.curValorMargem + ((retorno.curPVP / myIVATaxa) * curFarm_INF);

        retorno.curValorMargem = Funcoes.Arredonda(retorno.curValorMargem,MainMod.Config_CasaDecPreco,1);

    }

    // In PVF mode no margin is reported.
    if ( curModo_str.equals("PVF")) {retorno.curValorMargem = 0; } //Modo "PVF"? =0

  }//Apenas se aplicar mc

  return retorno;
  }//eFim

}
