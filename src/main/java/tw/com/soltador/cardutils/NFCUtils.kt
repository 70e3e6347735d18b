/*
 * Reads identifiers from NFC tags delivered in a discovery intent and reports them as an
 * NFCResult. Each method starts from a failed, empty result and sets fields only as each step
 * succeeds. getUIDIntent works from the tag ID alone. getNotesIDIntent opens a MIFARE Classic
 * connection and splits block 5 into several hex strings. Both rely on the extension helpers,
 * whose ByteArray and Byte forms differ in byte order and letter case.
 */
package tw.com.soltador.cardutils

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.nfc.tech.NfcV
import tw.com.soltador.cardutils.extensions.hexToPrefix
import tw.com.soltador.cardutils.extensions.toHex

class NFCUtils {
    companion object{
        /**
         * Succeeds only for ACTION_TAG_DISCOVERED on tags whose tech list names NfcV or NfcA. data
         * is tag.id through ByteArray.toHex, which emits bytes last-to-first, or first-to-last when
         * isReverse is true.
         */
        fun getUIDIntent(intent: Intent,isReverse:Boolean): NFCResult {
            // Stays failed with an empty message when the tag's techs include neither NfcV nor
            // NfcA.
            var result = NFCResult(isSuccess = false, data = "", message = "")
            when(intent.action){
                NfcAdapter.ACTION_TAG_DISCOVERED -> {
                    try {
                        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)!!
                        var techTypeVar:String  = ""
                        tag.techList.forEach { t ->
                            val technology = t.substring(17)
                            techTypeVar += technology
                        }

                        NfcV.get(tag)
                        if (techTypeVar.contains("NfcV") || techTypeVar.contains("NfcA")){
                            val data : ByteArray = tag.id
                            result.data = if (isReverse) data.reversedArray().toHex() else data.toHex()
                            result.isSuccess = true
                        }
                    }catch (e : java.lang.Exception){
                        // A null exception message becomes the text null here.
                        result.message = e.message.toString()
                    }
                }
                else -> {
                    result.message = "不支援的操作"
                }
            }
            return result
        }
        /**
         * Authenticates the sector that holds block 5 with key A and reads that block. Returns
         * failure with an empty message if it does not authenticate or the action is not
         * ACTION_TAG_DISCOVERED. The connection is closed on every path.
         */
        fun getNotesIDIntent(intent: Intent): NFCResult{
            var result = NFCResult(isSuccess = false, data = "", message = "")
            when(intent.action){
                NfcAdapter.ACTION_TAG_DISCOVERED -> {
                    val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                    val nfc = MifareClassic.get(tag)
                    val defaultKeys : ByteArray = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
                    try {
                        nfc.connect()
                        for (i in 0 until nfc.sectorCount) {
                            // Only the sector holding block 5 is tried; the others are skipped
                            // without authentication, and if that sector fails the loop ends with
                            // the failed result.
                            if (i == nfc.blockToSector(5) && nfc.authenticateSectorWithKeyA(i, defaultKeys)) {
                                // readBlock takes an absolute block index; block 5 can be read only
                                // once its own sector has authenticated.
                                val data : ByteArray ? = nfc.readBlock(5)
                                if (data != null) {
                                    var dataID   : String = ""
                                    var printID  : String = ""
                                    var rawData  : String = ""
                                    var index : Int = 0
                                    // A block is 16 bytes: rawData gets all of them as uppercase
                                    // hex, extra gets bytes 8–9, and data gets bytes 10–15, with
                                    // byte 10 mapped through hexToPrefix and byte 15 cut to its
                                    // first digit.
                                    data.forEach {  b -> //block 5 的資料
                                        rawData     += b.toHex()
                                        if (8 <= index && 9 >= index) {
                                            dataID += b.toHex()
                                        }
                                        if (index >= 10) {
                                            var s = b.toHex()
                                            when (index) {
                                                10 -> {
                                                    // Example: byte 0x12 becomes "12", read as decimal
                                                    // 12, giving C; byte 0x0A stays "0A" because the
                                                    // letter makes toInt fail.
                                                    s =  s.hexToPrefix()
                                                }
                                                15 -> {
                                                    s = s.substring(0, 1)
                                                }
                                            }
                                            printID += s
                                        }
                                        index++
                                    }
                                    result.extra = dataID
                                    result.data = printID
                                    result.isSuccess = true
                                    result.rawData = rawData
                                    return result
                                }
                            }
                        }

                    }catch (e: java.lang.Exception){
                        // Failures from connect, authenticate or read land here, leaving isSuccess
                        // false.
                        result.message = e.message.toString()
                    }finally {
                        nfc?.close()
                    }
                }
            }
            return result
        }

        fun enableLog(){
        }
    }
}
