/*
 * Pairs a texto with an imagem string; neither field accepts null.
 */
package bet.franquia.dentrodaaposta.app

data class MensagemComImagem(
    val texto: String,
    val imagem: String
)
