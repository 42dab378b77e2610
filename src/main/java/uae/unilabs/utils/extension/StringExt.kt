/*
 * Trims a name and collapses runs of spaces, so "  Ann   Lee " becomes "Ann Lee"; null or blank
 * gives "".
 */
package uae.unilabs.utils.extension

fun String?.removeWhiteSpacesOfName() = when {
    this.isNullOrEmpty() || isBlank() -> ""
    else -> {
        trim().split(" ").filter { it.isNotEmpty() && !it.isBlank() }
            .fold(StringBuilder()) { builder, item ->
                builder.append(item.trim() + " ")
            }.toString().removeSuffix(" ")
    }
}
