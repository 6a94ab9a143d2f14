package com.lormetia.medicos

/** National numbers without a country code are taken as Indian ones. */
private const val DEFAULT_COUNTRY_CODE = "91"

/**
 * One normal form, "+" and 8 to 15 digits, so the same number compares equal whether it comes
 * from the CRM, the call log or the profile. Null for what is not a phone number.
 */
fun normalizedPhone(value: String?): String? {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty() || raw.lastIndexOf('+') > 0 || raw.any { !it.isDigit() && it !in "+-(). " }) return null
    val digits = raw.filter(Char::isDigit)
    val international = when {
        raw.startsWith("+") -> digits
        digits.startsWith("00") -> digits.drop(2)
        digits.length == 11 && digits.startsWith("0") -> DEFAULT_COUNTRY_CODE + digits.drop(1)
        digits.length == 10 -> DEFAULT_COUNTRY_CODE + digits
        else -> digits
    }
    return "+$international".takeIf { it.matches(Regex("\\+[1-9][0-9]{7,14}")) }
}

@JvmName("normalizedPhoneOf")
fun String.normalizedPhone(): String? = normalizedPhone(this)
