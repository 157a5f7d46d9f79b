/*
 * Bundles the resposta flag, one Bilhete and a list of BilheteItem.
 */
package bet.franquia.dentrodaaposta.app

data class RespostaBilhete(
    val resposta: Boolean,
    val BILHETE: Bilhete,
    val ITENS: List<BilheteItem>
)
