package extensions

/** The bytes as hex text, such as "FE FE 94 E0". */
fun ByteArray.toHex(): String = joinToString(" ") { "%02X".format(it) }
