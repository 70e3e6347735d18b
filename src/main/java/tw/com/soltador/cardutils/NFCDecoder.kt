/*
 * Turns raw bytes into text, two characters per byte, by looking up each half-byte in a
 * sixteen-entry table.
 */
package tw.com.soltador.cardutils

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class NFCDecoder {
    companion object{
        internal val HEX_CHAR_TABLE: ByteArray = byteArrayOf(
            48.toByte(),
            49.toByte(),
            50.toByte(),
            51.toByte(),
            52.toByte(),
            53.toByte(),
            54.toByte(),
            55.toByte(),
            56.toByte(),
            57.toByte(),
            97.toByte(),
            98.toByte(),
            99.toByte(),
            100.toByte(),
            101.toByte(),
            102.toByte()
        )

        @Throws(UnsupportedEncodingException::class)
        fun getHexString(raw: ByteArray): String {
            val hex = ByteArray(2 * raw.size)
            var index = 0

            for (b in raw) {
                // Masking with 255 turns a negative byte into 0–255, so v ushr 4 and v and 15 both
                // stay within 0–15, the table's index range; e.g. byte -1 gives v = 255 and
                // indices 15 and 15.
                val v: Int = b.toInt() and 255
                hex[index++] =
                    HEX_CHAR_TABLE[v ushr 4]
                hex[index++] =
                    HEX_CHAR_TABLE[v and 15]
            }
            return String(hex, Charset.defaultCharset())
        }
    }
}
