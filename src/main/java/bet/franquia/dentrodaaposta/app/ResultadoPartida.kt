/*
 * Holds two non-null strings, casa and fora, used as BilheteItem.RESULTADO.
 */
package bet.franquia.dentrodaaposta.app

data class ResultadoPartida(
    val casa: String,
    val fora: String
)
