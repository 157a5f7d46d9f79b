/*
 * Groups header values as strings; only agora and mensagem accept null, the other nine never do.
 */
package bet.franquia.dentrodaaposta.app

data class Bilhete(
    val cod: String,
    val data: String,
    val hora: String,
    val status: String,
    val valor_aposta: String,
    val cotacao: String,
    val retorno: String,
    val nome: String,
    val cambista: String,
    val agora: String?,
    val mensagem: String?
)
