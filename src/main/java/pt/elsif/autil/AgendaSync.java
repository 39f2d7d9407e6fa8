/*
 * Plain data holder whose defaults are day 0, switched on, and a span from 00:00:00 to 23:59:59.
 */
package pt.elsif.autil;

public class AgendaSync {
    int DiaSemana = 0;
    boolean Ligado = true;
    String Inicio = "00:00:00";
    String Fim = "23:59:59";
}
