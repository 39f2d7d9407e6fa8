package pt.elsif.autil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Parser de códigos de barras de dispositivos médicos.
 * Suporta HIBC, PPN e GTIN com AIs (Application Identifiers).
 * Cada instância tem estado próprio — sem campos estáticos partilhados.
 */
public class ConteudoCodBarras {

    // ── Constantes ────────────────────────────────────────────────────────────
    /** Alfabeto base do código de barras — inclui letras, dígitos e símbolos */
    private String mCharsAdmi = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ\\|!\"#£$§%&/{([)]=}?'«»+*¨`´ºª~^<>;,:._-€";

    /**
     * Separador de AIs no stream de dados.
     * Os caracteres fora de mCharsAdmi são substituídos por este separador.
     */
    private String mSeparador = "<|>";

    // ── Campos de resultado ───────────────────────────────────────────────────
    private String mTipoCodigo              = "";   // "HIBC" | "PPN" | "GTIN"
    private String mCodProduto              = "";   // AI 01 — Número de artigo / GTIN
    private String mLote                    = "";   // AI 10 — Número do lote
    private String mDataValidade            = "";   // AI 17 — Data de validade (formato YYYY-MM-DD)
    private String mNumSerie                = "";   // AI 21 — Número de série
    private String mNumeroNacional          = "";   // AI 71x — Número nacional
    private String mDataValidadeOriginal    = "";   // Valor bruto do AI 17 antes de conversão
    private String mDataFabrico             = "";   // AI 11 — Data de fabrico (formato YYYY-MM-DD)

    /** String UDI construída com os parênteses AIs (ex: (01)123...(17)230101) */
    private String mUDI = "";

    // ── Construtores ──────────────────────────────────────────────────────────

    /** Construtor vazio — usar Decode() para preencher. */
    public ConteudoCodBarras() {
    }

    /**
     * Construtor por string já pré-processada.
     * @param codigoBarras String com os dados do código de barras
     */
    public ConteudoCodBarras(String codigoBarras) {
        // The full decode runs inside the constructor, so its exceptions reach the caller.
        Decode(codigoBarras);
    }

    /**
     * Construtor por lista de blocos de bytes (dados binários do DataMatrix).
     * @param listaBytes Lista de vetores de bytes a descodificar
     */
    public ConteudoCodBarras(ArrayList<byte[]> listaBytes) {
        Decode(listaBytes);
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    public String getTipoCodigo()           { return mTipoCodigo; }
    public String getCodProduto()           { return mCodProduto; }
    public String getLote()                 { return mLote; }
    /**
     * Neither the setters nor LimpaLote rebuild mUDI or clear mDataValidadeOriginal; only Decode
     * refreshes them.
     */
    public void   setLote(String lote)      { mLote = lote; }

    /** Limpa o campo lote e datas associadas. */
    public void LimpaLote()                 { mLote = ""; mDataFabrico = ""; mDataValidade = ""; }

    public String getDataValidade()         { return mDataValidade; }
    public void   setDataValidade(String d) { mDataValidade = d; }
    public String getNumSerie()             { return mNumSerie; }
    public String getNumeroNacional()       { return mNumeroNacional; }

    /**
     * Devolve a data de validade original (antes da conversão).
     * Se estiver vazia, constrói o valor (AAMMDD) a partir de mDataValidade.
     */
    public String getDataValidadeOriginal() {
        // A stored raw value wins. Otherwise it is derived only from a 10-character ISO date, so
        // "2025-03-31" gives "250331".
        String resultado = mDataValidadeOriginal;
        if (resultado.trim().length() == 0 && mDataValidade.trim().length() == 10) {
            resultado = vbMid(mDataValidade, 2, 2) + vbMid(mDataValidade, 5, 2) + vbMid(mDataValidade, 8, 2);
        }
        return resultado;
    }

    public String getDataFabrico()          { return mDataFabrico; }
    public String getUDI()                  { return mUDI; }

    // ── Decode principal (String) ─────────────────────────────────────────────

    /**
     * Descodifica uma string com os dados do código de barras.
     * Limpa todos os campos antes de processar.
     *
     * @param codigoBarras String com o conteúdo do código de barras
     */
    public void Decode(String codigoBarras) {
        // A null code throws at the first startsWith call.
        String cod = codigoBarras;

        // Inicialização dos campos de resultado
        mTipoCodigo           = "";
        mCodProduto           = "";
        mLote                 = "";
        mDataValidade         = "";
        mNumSerie             = "";
        mNumeroNacional       = "";
        mDataValidadeOriginal = "";
        mDataFabrico          = "";
        mUDI                  = "";

        // Limpar separador de início
        if (cod.startsWith(mSeparador)) {
            // Only one leading separator is removed.
            cod = vbMid(cod, mSeparador.length(), cod.length() - mSeparador.length());
        }

        // Prefixo de identificação de código de barras GS1
        if (cod.startsWith("]C1")) {
            // "]C1" is the 3-character symbology identifier that precedes GS1 data.
            cod = cod.substring(3);
        }

        // Código curto com parêntesis → remover parêntesis
        if (cod.contains("(01)") && cod.length() <= 18) {
            // "(01)" plus 14 digits is 18 characters, so a code of that length or less holds only
            // the GTIN.
            cod = cod.replace("(01)", "01");
        }

        // Código com parêntesis → converter AIs com parêntesis para formato interno
        if (cod.contains("(01)") && (cod.contains("(10)") || cod.contains("(11)") || cod.contains("(17)") || cod.contains("(21)") || cod.contains("(20)"))) {
            // The parentheses are converted only when AI 01 appears with at least one of these
            // AIs. Any other parenthesised AI stays as it is.
            cod = cod.replace("(01)", "01")
                     .replace("(10)", mSeparador + "10")
                     .replace("(11)", mSeparador + "11")
                     .replace("(17)", mSeparador + "17")
                     .replace("(21)", mSeparador + "21")
                     .replace("(20)", mSeparador + "20");
        }

        // By default the product code is the whole processed string. The type branches below
        // overwrite it.
        mCodProduto = cod;

        if (cod.trim().length() == 0) {
            // On blank input the type stays "" and the other fields remain cleared.
            return;
        }

        // Detectar tipo de código pelo prefixo
        if (cod.startsWith("01")) {
            mTipoCodigo = "GTIN";
        }
        // This check runs after the GTIN check, so a PPN marker overrides a leading "01".
        if (cod.contains("06" + mSeparador + "9N")) {
            mTipoCodigo = "PPN";
        }
        // HIBC is chosen only when no other type matched, the code starts with "+" and it has more
        // than 6 characters. The HIBC branch relies on that length for substring(5).
        if (mTipoCodigo.equals("") && cod.startsWith("+") && cod.length() > 6) {
            mTipoCodigo = "HIBC";
        }

        // Se ainda não detectou o tipo, procurar AI 01 em qualquer posição
        if (mTipoCodigo.trim().length() == 0) {
            // AI 01 was found after a separator rather than at the start, so the data from AI 01
            // onward is moved in front of the earlier data. For example,
            // "10ABC<|>0112345678901234" becomes "0112345678901234<|>10ABC".
            int posAI01 = cod.indexOf(mSeparador + "01");
            if (posAI01 >= 0) {
                // A trailing separator is dropped first so the moved tail does not end in one next
                // to the joining separator. posAI01 stays valid because only the end is cut.
                if (cod.endsWith(mSeparador)) {
                    cod = vbMid(cod, 0, cod.length() - mSeparador.length());
                }
                // Reorganizar: mover AI 01 para o início da string
                cod = vbMid(cod, posAI01 + mSeparador.length(), 0) + mSeparador + vbMid(cod, 0, posAI01);
                mCodProduto = cod;
                if (cod.startsWith("01")) {
                    mTipoCodigo = "GTIN";
                }
                if (cod.contains("06" + mSeparador + "9N")) {
                    mTipoCodigo = "PPN";
                }
                if (mTipoCodigo.equals("") && cod.startsWith("+") && cod.length() > 6) {
                    mTipoCodigo = "HIBC";
                }
            }
        }

        // Código de produto sem AI e curto → usar directamente
        if (mTipoCodigo.equals("") && cod.length() <= 15) {
            // A short code with no recognised type is used as the product code unchanged.
            mCodProduto = cod;
        }

        // ── Processamento PPN ──────────────────────────────────────────────────
        if (mTipoCodigo.equals("PPN")) {
            mCodProduto = "";
            String intervatoAtual = "";
            int incPos = 0;

            // A separator followed by "9N", "1T", "D" or "S" switches the target field. posicao
            // then jumps past the separator and the marker, so the first data character is
            // appended in the same pass. Characters before the first marker are discarded.
            for (int posicao = 0; posicao < cod.length(); posicao++) {
                if (vbMid(cod, posicao, mSeparador.length()).equals(mSeparador)) {
                    if (vbMid(cod, mSeparador.length() + posicao, 2).equals("9N")) { intervatoAtual = "01"; incPos = 2; }
                    if (vbMid(cod, mSeparador.length() + posicao, 2).equals("1T")) { intervatoAtual = "10"; incPos = 2; }
                    if (vbMid(cod, mSeparador.length() + posicao, 1).equals("D"))  { intervatoAtual = "17"; incPos = 1; }
                    if (vbMid(cod, mSeparador.length() + posicao, 1).equals("S"))  { intervatoAtual = "21"; incPos = 1; }
                    if (incPos > 0) {
                        posicao += mSeparador.length() + incPos;
                        incPos = 0;
                    } else {
                        intervatoAtual = "";
                    }
                }
                String caractere = vbMid(cod, posicao, 1);
                if (intervatoAtual.equals("01")) { mCodProduto += caractere; }
                if (intervatoAtual.equals("10")) { mLote       += caractere; }
                if (intervatoAtual.equals("17")) { mDataValidade += caractere; }
                if (intervatoAtual.equals("11")) { mDataFabrico  += caractere; }
                if (intervatoAtual.equals("21")) { mNumSerie   += caractere; }
            }

            // Converter data de validade extraída (PPN: posições 4-5 = dia, 2-3 = mês, 0-1 = ano)
            if (mDataValidade.length() > 0) {
                mDataValidadeOriginal = mDataValidade;
                // The date is YYMMDD with the century fixed at 20, and day "00" means the last day
                // of the month. For example, "250200" becomes "2025-02-28".
                String diaStr = vbMid(mDataValidade, 4, 2);
                String mesStr = vbMid(mDataValidade, 2, 2);
                String anoStr = "20" + vbMid(mDataValidade, 0, 2);
                mDataValidade = anoStr + "-" + mesStr + "-" + (vbVal(diaStr) == 0 ? UltimoDiaDoMes(anoStr, mesStr) : diaStr);
            }

            // Converter data de fabrico extraída
            if (mDataFabrico.length() > 0) {
                String diaStr = vbMid(mDataFabrico, 4, 2);
                String mesStr = vbMid(mDataFabrico, 2, 2);
                String anoStr = "20" + vbMid(mDataFabrico, 0, 2);
                mDataFabrico = anoStr + "-" + mesStr + "-" + (vbVal(diaStr) == 0 ? UltimoDiaDoMes(anoStr, mesStr) : diaStr);
            }

            cod = cod.replace(mSeparador, "#");
        }

        // ── Processamento GTIN com AIs GS1 ────────────────────────────────────
        if (mTipoCodigo.equals("GTIN")) {
            mCodProduto = "";

            // Formato esperado: 01 + 14 dígitos GTIN + dados AIs
            if (!cod.startsWith("01")) {
                return;
            }
            // A code shorter than 16 characters holds no whole GTIN and is used unchanged.
            // A code of 16 or 17 characters yields only the GTIN.
            mCodProduto = cod.length() < 16 ? cod : cod.substring(2, 16); // 14 dígitos do GTIN

            if (cod.length() > 17) {
                // Existe dados AI além do GTIN
                cod = "01" + mCodProduto + "#" + vbMid(cod, 16, 0).trim();

                // Separar AI 20 se presente
                int posInd = cod.indexOf("#20");
                if (posInd > 0) {
                    // AI 20 has a fixed two-digit value, so "#20" plus 2 characters (5 in all) is
                    // closed with "#". replace affects every occurrence of that text. posInd > 0
                    // skips index 0, where the leading "01" sits.
                    String ai20 = vbMid(cod, posInd, 5);
                    cod = cod.replace(ai20, ai20 + "#");
                }

                if (cod.trim().length() > 0) {
                    // Ler AI 17 no final da string
                    int posAI17Fim = cod.lastIndexOf("#");
                    // Only the token after the last "#" is checked. When it is "17" plus six
                    // digits with more data glued on, a "#" is inserted 9 characters after that
                    // "#". For example, "#17250331ABC" becomes "#17250331#ABC".
                    if (!vbMid(cod, posAI17Fim + 1, 1).equals(" ") && vbMid(cod, posAI17Fim + 1, 2).equals("17")) {
                        mDataValidadeOriginal = vbMid(cod, posAI17Fim + 3, 6);
                        mDataValidade = mDataValidadeOriginal;
                        String diaAI17 = vbMid(mDataValidade, 4, 2);
                        String mesAI17 = vbMid(mDataValidade, 2, 2);
                        String anoAI17 = "20" + vbMid(mDataValidade, 0, 2);
                        if (anoAI17.length() == 4 && mesAI17.length() == 2) {
                            if ((vbVal(diaAI17) == 0 ? UltimoDiaDoMes(anoAI17, mesAI17) : diaAI17).trim().length() > 0) {
                                cod = vbMid(cod, 0, posAI17Fim + 9) + "#" + vbMid(cod, posAI17Fim + 9, 0);
                                mDataValidade = "";
                            }
                        }
                        // The value is always cleared here, so expiry is set only by the token
                        // loop below.
                        mDataValidade = ""; // a data é lida mais abaixo, a partir dos tokens
                    }

                    // Ler AI 11 no final da string
                    int posAI11Fim = cod.lastIndexOf("#");
                    // This follows the same rule as AI 17 above, applied after that split, so the
                    // last token may now be a different one.
                    if (!vbMid(cod, posAI11Fim + 1, 1).equals(" ") && vbMid(cod, posAI11Fim + 1, 2).equals("11")) {
                        mDataFabrico = vbMid(cod, posAI11Fim + 3, 6);
                        String diaAI11 = vbMid(mDataFabrico, 4, 2);
                        String mesAI11 = vbMid(mDataFabrico, 2, 2);
                        String anoAI11 = "20" + vbMid(mDataFabrico, 0, 2);
                        if (anoAI11.length() == 4 && mesAI11.length() == 2) {
                            if ((vbVal(diaAI11) == 0 ? UltimoDiaDoMes(anoAI11, mesAI11) : diaAI11).trim().length() > 0) {
                                cod = vbMid(cod, 0, posAI11Fim + 9) + "#" + vbMid(cod, posAI11Fim + 9, 0);
                                mDataFabrico = "";
                            }
                        }
                        mDataFabrico = ""; // a data é lida mais abaixo, a partir dos tokens
                    }

                    // Ler AI 17 na posição do último #
                    int posAI17Solo = cod.lastIndexOf("#");
                    if (!vbMid(cod, posAI17Solo, 1).equals(" ") && vbMid(cod, posAI17Solo, 2).equals("17")) {
                        mDataValidadeOriginal = vbMid(cod, posAI17Solo + 2, 6);
                        mDataValidade = mDataValidadeOriginal;
                        String diaAI17 = vbMid(mDataValidade, 4, 2);
                        String mesAI17 = vbMid(mDataValidade, 2, 2);
                        String anoAI17 = "20" + vbMid(mDataValidade, 0, 2);
                        if (anoAI17.length() == 4 && mesAI17.length() == 2) {
                            if ((vbVal(diaAI17) == 0 ? UltimoDiaDoMes(anoAI17, mesAI17) : diaAI17).trim().length() > 0) {
                                cod = vbMid(cod, 1, posAI17Solo + 7) + "#" + vbMid(cod, posAI17Solo + 8, 0);
                                mDataValidade = "";
                            }
                        }
                        mDataValidade = ""; // a data é lida mais abaixo, a partir dos tokens
                    }

                    // Substituir separadores internos por #
                    if (mSeparador.trim().length() > 0 && cod.indexOf(mSeparador) >= 0) {
                        // From here on, "#" is the only delimiter.
                        cod = cod.replace(mSeparador, "#");
                    }

                    // Separar dados colados (ex: 17230101 colado ao seguinte AI 10)
                    boolean reverificarTokens = true;
                    boolean jaSeparouAI11 = false, jaSeparouAI17 = false;
                    // Each flag allows only one split per AI, so the loop ends after at most three
                    // passes. tokens is re-split after every change because cod has shifted.
                    while (reverificarTokens) {
                        String[] tokens = cod.split("#");
                        reverificarTokens = false;
                        for (int t = 0; t < tokens.length; t++) {
                            // AI 17 colado com mais de 8 caracteres
                            if (!jaSeparouAI17 && tokens[t].startsWith("17") && tokens[t].length() > 8) {
                                String dadosExtra = vbMid(tokens[t], 8, 0);
                                if (dadosExtra.length() > 0) {
                                    // The cut lands right after the 8-character "17YYMMDD" within
                                    // the first occurrence of the token in cod. For example,
                                    // "17250331" followed by "10LOT" becomes "17250331#10LOT".
                                    int posCorte = cod.indexOf(tokens[t]) + tokens[t].length() - dadosExtra.length();
                                    if (posCorte > 0) {
                                        cod = vbMid(cod, 0, posCorte) + "#" + vbMid(cod, posCorte, 0);
                                        jaSeparouAI17 = true;
                                        reverificarTokens = true;
                                    }
                                }
                            }
                            // AI 11 colado com mais de 8 caracteres
                            if (!jaSeparouAI11 && tokens[t].startsWith("11") && tokens[t].length() > 8) {
                                String dadosExtra = vbMid(tokens[t], 8, 0);
                                if (dadosExtra.length() > 0) {
                                    int posCorte = cod.indexOf(tokens[t]) + tokens[t].length() - dadosExtra.length();
                                    if (posCorte > 0) {
                                        cod = vbMid(cod, 0, posCorte) + "#" + vbMid(cod, posCorte, 0);
                                        reverificarTokens = true;
                                        jaSeparouAI11 = true;
                                    }
                                }
                            }
                        }
                    }

                    // Extrair valores de cada token
                    String[] tokens = cod.split("#");
                    // Tokens are read in order, so a later token with the same AI overwrites the
                    // earlier value.
                    for (int t = 0; t < tokens.length; t++) {
                        if (tokens[t].trim().length() > 0) {
                            // AI 10 — Lote
                            if (tokens[t].startsWith("10")) {
                                // The lot and the serial number keep at most 20 characters.
                                mLote = vbMid(tokens[t], 2, 20);
                            }
                            // AI 17 — Data de validade
                            if (tokens[t].startsWith("17")) {
                                // The slice takes up to 7 characters and the date parts are read
                                // from fixed positions, so only the first six characters count.
                                mDataValidade = vbMid(tokens[t], 2, 7);
                                String diaTok = vbMid(mDataValidade, 4, 2);
                                String mesTok = vbMid(mDataValidade, 2, 2);
                                String anoTok = "20" + vbMid(mDataValidade, 0, 2);
                                // A day of "00" is replaced by the last day of the month. If the
                                // month is not numeric, the result is "".
                                if (vbVal(diaTok) == 0) { diaTok = UltimoDiaDoMes(anoTok, mesTok); }
                                mDataValidade = anoTok + "-" + mesTok + "-" + diaTok;
                            }
                            // AI 11 — Data de fabrico
                            if (tokens[t].startsWith("11")) {
                                mDataFabrico = vbMid(tokens[t], 2, 7);
                                String diaTok = vbMid(mDataFabrico, 4, 2);
                                String mesTok = vbMid(mDataFabrico, 2, 2);
                                String anoTok = "20" + vbMid(mDataFabrico, 0, 2);
                                if (vbVal(diaTok) == 0) { diaTok = UltimoDiaDoMes(anoTok, mesTok); }
                                mDataFabrico = anoTok + "-" + mesTok + "-" + diaTok;
                            }
                            // AI 21 — Número de série
                            if (tokens[t].startsWith("21")) {
                                mNumSerie = vbMid(tokens[t], 2, 20);
                            }
                            // AI 71x — Número nacional
                            if (vbMid(tokens[t], 0, 3).matches("71[0-9]")) {
                                // AI 71x uses three characters for the AI, so the value starts at
                                // index 3.
                                mNumeroNacional = vbMid(tokens[t], 3, 99);
                            }
                        }
                    }

                    // Converter separador # para newline para uso interno
                    cod = cod.replace("#", "\n");
                }
            }
        }

        // ── Processamento HIBC ─────────────────────────────────────────────────
        if (mTipoCodigo.equals("HIBC")) {
            // Remover último caracter (checksum), converter separadores e saltar os 5 primeiros caracteres
            String codLimpo = cod.substring(0, cod.length() - 1).replace(mSeparador, "/").substring(5);
            // The last character is removed, separators become "/" and the first 5 characters are
            // skipped. The remaining segments are split on "/".
            String[] partesHIBC = codLimpo.split("/");
            String primeiroSegmento = partesHIBC[0];
            // The final character of the first segment is not part of the product code.
            mCodProduto = primeiroSegmento.substring(0, primeiroSegmento.length() - 1);

            // Segments are processed in order. "$$" segments always overwrite the lot and expiry,
            // while "14D", "16D", "S" and the fallback only fill fields that are still empty.
            for (int u = 1; u < partesHIBC.length; u++) {
                if (partesHIBC[u].length() > 0) {
                    if (partesHIBC[u].startsWith("$3")) {
                        mLote = partesHIBC[u].substring(2);
                    } else if (partesHIBC[u].startsWith("$$2")) {
                        // Formato: data MMDDAA seguida do lote
                        String mesHIBC = partesHIBC[u].substring(3, 5);
                        // The date is MMDDYY. For example, "$$2033125LOT" gives expiry
                        // "2025-03-31" and lot "LOT".
                        String diaHIBC = partesHIBC[u].substring(5, 7);
                        String anoHIBC = partesHIBC[u].substring(7, 9);
                        mLote = partesHIBC[u].substring(9);
                        mDataValidade = "20" + anoHIBC + "-" + mesHIBC + "-" + diaHIBC;
                    } else if (partesHIBC[u].startsWith("$$3")) {
                        // Formato: data AAMMDD seguida do lote
                        String anoHIBC = partesHIBC[u].substring(3, 5);
                        // The date is YYMMDD. For example, "$$3250331LOT" gives expiry
                        // "2025-03-31" and lot "LOT".
                        String mesHIBC = partesHIBC[u].substring(5, 7);
                        String diaHIBC = partesHIBC[u].substring(7, 9);
                        mLote = partesHIBC[u].substring(9);
                        mDataValidade = "20" + anoHIBC + "-" + mesHIBC + "-" + diaHIBC;
                    } else if (partesHIBC[u].startsWith("$$4")) {
                        // Formato: data AAMMDD, 2 caracteres ignorados, lote
                        mDataValidade = "20" + partesHIBC[u].substring(3, 5) + "-" + partesHIBC[u].substring(5, 7) + "-" + partesHIBC[u].substring(7, 9);
                        mLote = partesHIBC[u].substring(11);
                    } else if (partesHIBC[u].startsWith("$$5")) {
                        // Formato: data juliana AADDD, 1 caracter ignorado, lote
                        String ano5 = partesHIBC[u].substring(3, 5);
                        // The three digits at positions 5-7 are the day of the year, counted from
                        // 1 January of year 20YY, using Funcoes.DateAdd.
                        mDataValidade = Funcoes.GetAMDFromCalendar(Funcoes.DateAdd("d", Integer.valueOf(partesHIBC[u].substring(5, 8)).intValue() - 1, "20" + ano5 + "-01-01"));
                        mLote = partesHIBC[u].substring(9);
                    } else if (partesHIBC[u].startsWith("$$6")) {
                        // Formato: data juliana AADDD, 3 caracteres ignorados, lote
                        String ano6 = partesHIBC[u].substring(3, 5);
                        mDataValidade = Funcoes.GetAMDFromCalendar(Funcoes.DateAdd("d", Integer.valueOf(partesHIBC[u].substring(5, 8)).intValue() - 1, "20" + ano6 + "-01-01"));
                        mLote = partesHIBC[u].substring(11);
                    } else if (partesHIBC[u].startsWith("$$7")) {
                        // Formato: apenas lote
                        mLote = partesHIBC[u].substring(3);
                    } else if (partesHIBC[u].startsWith("$$8")) {
                        // Ano nas posições 5-6, mês em 7-8, dia em 11-12, lote a partir de 13
                        String anoH8 = partesHIBC[u].substring(5, 7);
                        String mesH8 = partesHIBC[u].substring(7, 9);
                        String diaH8 = partesHIBC[u].substring(11, 13);
                        mLote = partesHIBC[u].substring(13);
                        mDataValidade = "20" + anoH8 + "-" + mesH8 + "-" + diaH8;
                    } else if (partesHIBC[u].startsWith("$$9")) {
                        // Data AAMMDD nas posições 8-13, lote a partir de 14
                        String anoH9 = partesHIBC[u].substring(8, 10);
                        String mesH9 = partesHIBC[u].substring(10, 12);
                        String diaH9 = partesHIBC[u].substring(12, 14);
                        mLote = partesHIBC[u].substring(14);
                        mDataValidade = "20" + anoH9 + "-" + mesH9 + "-" + diaH9;
                    } else if (partesHIBC[u].startsWith("16D")) {
                        // The date is YYYYMMDD with a four-digit year. The length must exceed 10
                        // for substring(9, 11), and any failure leaves the field unchanged.
                        if (mDataFabrico.trim().length() == 0 && partesHIBC[u].length() > 10) {
                            try { mDataFabrico = partesHIBC[u].substring(3, 7) + "-" + partesHIBC[u].substring(7, 9) + "-" + partesHIBC[u].substring(9, 11); } catch (Exception e) { }
                        }
                    } else if (partesHIBC[u].startsWith("14D")) {
                        if (mDataValidade.trim().length() == 0 && partesHIBC[u].length() > 10) {
                            try { mDataValidade = partesHIBC[u].substring(3, 7) + "-" + partesHIBC[u].substring(7, 9) + "-" + partesHIBC[u].substring(9, 11); } catch (Exception e) { }
                        }
                    } else if (partesHIBC[u].startsWith("S") && partesHIBC[u].length() > 2) {
                        // Only the first "S" segment sets the serial number.
                        if (mNumSerie.trim().length() == 0) {
                            mNumSerie = partesHIBC[u].substring(1);
                        }
                    } else {
                        // Restantes segmentos: número de série seguido de uma data AAMMDD nos últimos 6 caracteres
                        if (mNumSerie.trim().length() == 0 && partesHIBC[u].length() > 6) {
                            // Only segments longer than 6 characters are used, and the serial is
                            // everything before the last 6.
                            mNumSerie = partesHIBC[u].substring(0, partesHIBC[u].length() - 6);
                        }
                        if (mDataValidade.trim().length() == 0 && partesHIBC[u].length() > 6) {
                            String dataEmpaquetada = partesHIBC[u].substring(partesHIBC[u].length() - 6);
                            mDataValidade = "20" + dataEmpaquetada.substring(0, 2) + "-" + dataEmpaquetada.substring(2, 4) + "-" + dataEmpaquetada.substring(4, 6);
                        }
                    }
                }
            }
        }

        // Trim de todos os campos de resultado
        mTipoCodigo     = mTipoCodigo.trim();
        mCodProduto     = mCodProduto.trim();
        mLote           = mLote.trim();
        mDataValidade   = mDataValidade.trim();
        mNumSerie       = mNumSerie.trim();
        mNumeroNacional = mNumeroNacional.trim();
        mDataFabrico    = mDataFabrico.trim();

        // Construir a string UDI com os parênteses AIs
        mUDI = "";
        if (mCodProduto.trim().length()   > 0) mUDI += "(01)" + mCodProduto;
        if (mDataFabrico.trim().length()  > 0) mUDI += "(11)" + vbMid(mDataFabrico, 2, 2) + vbMid(mDataFabrico, 5, 2) + vbMid(mDataFabrico, 8, 2);
        // Dates are stored as YYYY-MM-DD and written back as YYMMDD. For example, "2025-03-31"
        // becomes "250331". The AIs are always written in the order 01, 11, 17, 10, 21.
        if (mDataValidade.trim().length() > 0) mUDI += "(17)" + vbMid(mDataValidade, 2, 2) + vbMid(mDataValidade, 5, 2) + vbMid(mDataValidade, 8, 2);
        if (mLote.trim().length()         > 0) mUDI += "(10)" + mLote;
        if (mNumSerie.trim().length()     > 0) mUDI += "(21)" + mNumSerie;
    }

    // ── Helpers VB ────────────────────────────────────────────────────────────

    /** Equivalente a VB Mid(). Devolve substring [inicio..inicio+comp]. Se comp=0, vai até ao fim. */
    private String vbMid(String s, int inicio, int comp) {
        try {
            // Rule for every caller: an out-of-range slice never throws. It falls back to the rest
            // of the string, or "" if even that fails. For example, vbMid("2503", 4, 2) returns
            // "", and vbMid("250331X", 2, 99) returns "0331X". A comp of 0 always means "to the
            // end", so a zero-length slice cannot be asked for.
            if (comp == 0) { return s.substring(inicio); }
            return s.substring(inicio, inicio + comp);
        } catch (Exception e) {
            try { return s.substring(inicio); } catch (Exception e2) { return ""; }
        }
    }

    /** Equivalente a VB Val(). */
    private double vbVal(String s) {
        // Unlike VB Val, Double.valueOf accepts no trailing text. Empty or non-numeric input
        // throws NumberFormatException.
        return Double.valueOf(s);
    }

    /** Devolve o GregorianCalendar do último dia do mês (válido/inválido). */
    private GregorianCalendar UltimoDiaDoMes_cal(String ano, String mes) {
        // Year 1900 marks "invalid", so any result in 1900 counts as invalid.
        GregorianCalendar gc = new GregorianCalendar(1900, 0, 1); // data inválida por defeito
        try {
            // The month is 1-based and is converted to GregorianCalendar's 0-based month. The
            // calendar is lenient, so months outside 1-12 roll into a neighbouring year, and only
            // non-numeric text reaches the catch.
            gc = new GregorianCalendar(Integer.valueOf(ano).intValue(), Integer.valueOf(mes).intValue() - 1, 1);
            // The first day of the next month minus one day gives the last day. For example, 2024
            // and "02" go from 1 March to 29.
            gc.add(GregorianCalendar.MONTH, 1);
            gc.add(GregorianCalendar.DAY_OF_MONTH, -1);
        } catch (Exception e) { }
        return gc;
    }

    /** Devolve o último dia do mês como String de 2 dígitos, ou "" se data inválida. */
    private String UltimoDiaDoMes(String ano, String mes) {
        GregorianCalendar gc = UltimoDiaDoMes_cal(ano, mes);
        // Any date still in year 1900 yields "".
        if (gc.get(GregorianCalendar.YEAR) != 1900) {
            return Funcoes.Zerar(String.valueOf(gc.get(GregorianCalendar.DAY_OF_MONTH)), 2);
        }
        return "";
    }

    // ── Decode por lista de bytes ──────────────────────────────────────────────

    /**
     * Descodifica uma lista de blocos de bytes (DataMatrix binário).
     * Constrói a string convertendo cada carácter não admitido em mSeparador e delega a Decode(String).
     *
     * @param listaBytes Lista de vetores de bytes representando os dados DataMatrix
     */
    public void Decode(ArrayList<byte[]> listaBytes) {
        StringBuilder sb = new StringBuilder();
        for (byte[] bloco : listaBytes) {
            for (int i = 0; i < bloco.length; i++) {
                // Construir array de um byte para decodificar
                byte[] bytesSingle = {bloco[i]};
                Charset s = Charset.forName("UTF-8");
                String caracter = new String(bytesSingle, s);
                // mCharsAdmi.contains matches the one-character string as a substring.
                if (mCharsAdmi.contains(caracter)) {
                    sb.append(caracter);
                } else {
                    // Carácter não admitido → substituir por separador
                    sb.append(mSeparador);
                }
            }
        }
        // An empty list decodes "", which returns early from Decode(String).
        Decode(sb.toString());
    }
}
