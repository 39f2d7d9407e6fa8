/*
 * Serializable record for one product line. It holds the code, description, VAT table and rate,
 * warehouse, location, lot, variant attributes, price, quantity, three discounts, seller and
 * notes. Strings start empty and numbers start at zero.
 */
package pt.elsif.autil;

import java.io.Serializable;

public class LinhaProduto implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored instances readable after compatible changes.
     */
    private static final long serialVersionUID = -5538174939056234290L;

    String    Identifica = "";
    int       NumRegistoMP = 0;
    String    Codigo = "";
    String    Descricao = "";
    String    IvaTabVenda = "";
    double    IvaTaxaVenda = 0;
    int       IvaIncluido = 0;
    String    Armazem = "";
    String    Localizacao = "";
    String    Lote = "";
    String    Estacao = "";
    String    Sexo = "";
    String    Referencia = "";
    String    Modelo = "";
    String    Cor = "";
    String    Tamanho = "";
    String    Comprimento = "";
    String    Fornecedor = "";
    double    Preco = 0;
    double    Quantidade = 0;
    String    PVPAplicado = "";
    double    Desconto1 = 0;
    double    Desconto2 = 0;
    double    Desconto3 = 0;
    String    UnidadeVenda = "";
    String    Vendedor = "";
    String    Observacoes = "";
    String    SAFT_SerialNumber = "";
}
