package ai.belmelor.core.common.extensions

/**
 * Lower-cases the string and capitalises the first letter of each space-separated word, so
 * "PICK TICKET" becomes "Pick Ticket".
 */
fun String.titlecase(): String =
    lowercase().split(' ').joinToString(" ") { word -> word.replaceFirstChar { it.titlecase() } }
