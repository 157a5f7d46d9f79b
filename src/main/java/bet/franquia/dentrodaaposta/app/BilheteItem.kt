/*
 * Describes one entry of RespostaBilhete.ITENS: all strings except RESULTADO, which nests a
 * ResultadoPartida.
 */
package bet.franquia.dentrodaaposta.app

data class BilheteItem(
    val PAIS: String,
    val CAMPEONATO: String,
    val MANDANTE: String,
    val VISITANTE: String,
    val DATA: String,
    val HORA: String,
    val COTA: String,
    val RESULTADO: ResultadoPartida,
    val APOSTA: String
)
