/*
 * Turns typed phone numbers into E.164 form and checks them, and masks numbers for display;
 * normalize is autoCorrect followed by the format check.
 */
package app.torvador.gateway.core

/** E.164 phone numbers: a '+' and 7 to 15 digits, the first of them not 0. */
object E164 {
    private val VALID = Regex("^\\+[1-9]\\d{6,14}$")

    /** What a typed number becomes: digits only, behind one leading '+' ("00" counts as '+'). */
    fun autoCorrect(text: String): String {
        val trimmed = text.trim()
        var digits = trimmed.filter { it.isDigit() }
        // Applies only without a '+': "0044 20" gives digits 004420, loses the 00, and becomes
        // +4420.
        if (!trimmed.startsWith("+") && digits.startsWith("00")) digits = digits.drop(2)
        // Input with no digits keeps only a typed '+', so "+" stays "+" and "abc" becomes empty;
        // neither passes isValid.
        return if (digits.isEmpty()) (if (trimmed.startsWith("+")) "+" else "") else "+$digits"
    }

    fun isValid(phone: String): Boolean = VALID.matches(phone)

    /** The corrected number when it is valid E.164, else null. */
    fun normalize(text: String): String? = autoCorrect(text).takeIf(::isValid)
}

/** Masks a phone number for logs and messages, keeping its first three and last two characters. */
fun redact(value: String): String =
    if (value.length <= 5) "*".repeat(value.length)
    else value.take(3) + "*".repeat(value.length - 5) + value.takeLast(2)
