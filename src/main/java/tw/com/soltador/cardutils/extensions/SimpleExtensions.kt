/*
 * Hex formatting helpers for NFC tag bytes, plus a mapping from a small number to one character.
 */
package tw.com.soltador.cardutils.extensions

fun ByteArray.toHex():String{
    val stringBuilder = StringBuilder()
    var i = this.size
    // Walks from the last byte to the first, emitting two lowercase digits per byte; e.g. [0x01,
    // 0xAB] gives ab01.
    while (--i>=0){
        val b = this[i].toInt() and 0xff
        if(b<0x10) stringBuilder.append('0')
        stringBuilder.append(Integer.toHexString(b))
    }
    return stringBuilder.toString()
}
fun Byte.toHex() = String.format("%02X", (this.toInt() and 0xff))
fun String.hexToPrefix():String{
    return try {
        // The string is read as a decimal number; text toInt cannot parse, and values outside
        // 0–35, come back unchanged.
        when(this.toInt()){
            in 0..9 -> this.toInt().toString()
            10 -> "A"
            11 -> "B"
            12 -> "C"
            13 -> "D"
            14 -> "E"
            15 -> "F"
            16 -> "G"
            17 -> "H"
            18 -> "J"
            19 -> "K"
            20 -> "L"
            21 -> "M"
            22 -> "N"
            23 -> "P"
            24 -> "Q"
            25 -> "R"
            26 -> "S"
            27 -> "T"
            28 -> "U"
            29 -> "V"
            30 -> "X"
            31 -> "Y"
            32 -> "W"
            33 -> "Z"
            34 -> "I"
            35 -> "O"
            else -> {this}
        }
    }catch (e: Exception){
        this
    }
}
