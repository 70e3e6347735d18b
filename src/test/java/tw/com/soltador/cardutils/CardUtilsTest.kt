/*
 * Runs under Robolectric and builds NFC tags through hidden platform APIs reached by reflection: a
 * plain NfcA tag from Tag.createMockTag, and a MIFARE Classic tag whose INfcTag service is a
 * dynamic proxy answering authenticate and read commands. Each tag is wrapped in an
 * ACTION_TAG_DISCOVERED intent, which NFCUtils reads for the UID and for the id in block 5. Other
 * tests cover failure results, NfcCardReader callbacks, hexToPrefix and an AuthKeeper lookup.
 */
package tw.com.soltador.cardutils

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import com.taltavia.mosvnd.utils.NfcCardReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy
import tw.com.soltador.cardutils.extensions.hexToPrefix
import tw.com.soltador.cardutils.extensions.toHex

@RunWith(RobolectricTestRunner::class)
class CardUtilsTest {

    /**
     * The tests expect these bytes in reverse order: 0F 80 A1 04 gives 0f80a104.
     */
    private val uid = byteArrayOf(0x04, 0xA1.toByte(), 0x80.toByte(), 0x0F)

    private fun nfcATag(): Tag {
        // createMockTag is hidden from the public SDK, so it is found by reflection; tech code 1
        // is NfcA, and its extras bundle is empty.
        val create = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.javaPrimitiveType)
        return create.invoke(null, uid, intArrayOf(1), arrayOf(Bundle()), 0L) as Tag
    }

    private fun discovered(tag: Tag = nfcATag()): Intent = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)

    /** A MIFARE Classic 1K card whose key A is all zeros: a block reads only after its own sector authenticates. */
    private fun mifareTag(block5: ByteArray): Tag {
        val service = Class.forName("android.nfc.INfcTag")
        // A TransceiveResult with code 0 counts as success and 1 as failure.
        val answer = Class.forName("android.nfc.TransceiveResult").getConstructor(Int::class.javaPrimitiveType, ByteArray::class.java)
        // The sector authenticated last, or -1 for none; a reconnect clears it.
        var sector = -1
        // 0x60 is the MIFARE Classic key A authenticate command and cmd[1] its block, four blocks
        // to a sector. Authenticating block 4 sets sector 1, so a read of block 5 (5 / 4 = 1)
        // returns block5 with code 0, and a read in any other sector fails.
        val card = Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, m, args ->
            when (m.name) {
                "isTagUpToDate", "isPresent" -> true
                "reconnect" -> { sector = -1; 0 }
                "transceive" -> (args[1] as ByteArray).let { cmd ->
                    if (cmd[0] == 0x60.toByte()) { sector = cmd[1] / 4; answer.newInstance(0, ByteArray(0)) }
                    else answer.newInstance(if (cmd[1] / 4 == sector) 0 else 1, block5)
                }
                else -> if (m.returnType == Int::class.javaPrimitiveType) 0 else null
            }
        }
        // Sak 0x08 in the NfcA extras makes the platform's MifareClassic treat the tag as a 1K
        // card; the empty second bundle goes with tech 8, MifareClassic.
        val extras = arrayOf(Bundle().apply { putShort("sak", 0x08); putByteArray("atqa", byteArrayOf(4, 0)) }, Bundle())
        return Tag::class.java.getConstructor(ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java,
            Int::class.javaPrimitiveType, Long::class.javaPrimitiveType, service).newInstance(uid, intArrayOf(1, 8), extras, 1, 0L, card) as Tag
    }

    @Test
    fun uidOfAnNfcATagIsHexLastByteFirst() {
        // With false the UID bytes come out reversed; true, tried below, keeps card order.
        val result = NFCUtils.getUIDIntent(discovered(), false)
        assertTrue(result.isSuccess)
        assertEquals("0f80a104", result.data)
        assertEquals("0f80a104", uid.toHex())
        assertEquals("04a1800f", NFCUtils.getUIDIntent(discovered(), true).data)
    }

    @Test
    @Config(shadows = [RealTagTechnology::class])
    fun notesIdComesFromBlockFiveOnEveryTapOfTheSameCard() {
        // Bytes 8 and 9 print as 1234, the expected extra. Bytes 10 to 15 print as 123456789012.
        // The expected data C345678901 is its first 11 digits with the leading 12 shown as C,
        // which hexToPrefix gives for "12".
        val block5 = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0x12, 0x34, 0x12, 0x34, 0x56, 0x78, 0x90.toByte(), 0x12)
        val tap = discovered(mifareTag(block5))
        // Reading the same Tag twice checks that a later tap of one card still gives the same
        // result as the first.
        repeat(2) {
            val notes = NFCUtils.getNotesIDIntent(tap)
            assertEquals("", notes.message)
            assertTrue(notes.isSuccess)
            assertEquals("1234", notes.extra)
            assertEquals("C345678901", notes.data)
        }
    }

    @Test
    fun otherActionsAndMissingReadersFail() {
        val other = NFCUtils.getUIDIntent(Intent(Intent.ACTION_VIEW), false)
        assertFalse(other.isSuccess)
        assertEquals("不支援的操作", other.message)
        val notes = NFCUtils.getNotesIDIntent(discovered())
        assertFalse(notes.isSuccess)
        assertTrue(notes.message.isNotEmpty())
    }

    @Test
    fun readerHandsTheReversedUidToEachCallbackOnce() {
        val got = mutableListOf<String>()
        val first = NfcCardReader.AttachCallback { got.add("1:$it") }
        val second = NfcCardReader.AttachCallback { got.add("2:$it") }
        val reader = NfcCardReader.getInstance()
        reader.registerNfcCallback(first)
        // Registering first twice still gives a single "1:" entry in the result.
        reader.registerNfcCallback(first)
        reader.registerNfcCallback(second)
        reader.onTagDiscovered(nfcATag())
        reader.unregisterNfcCallback(first)
        reader.unregisterNfcCallback(second)
        // The reader passes upper-case hex, unlike the lower-case text from getUIDIntent.
        assertEquals(listOf("1:0F80A104", "2:0F80A104"), got)
    }

    @Test
    fun hexToPrefixMapsDecimalTextToItsLetter() {
        assertEquals("7", "7".hexToPrefix())
        assertEquals("C", "12".hexToPrefix())
        // 18 gives J, not I, so the letters are not a plain count up from A for 10.
        assertEquals("J", "18".hexToPrefix())
        assertEquals("1A", "1A".hexToPrefix())
        assertEquals("36", "36".hexToPrefix())
    }

    @Test
    fun licenceProviderThatDoesNotAnswerGivesEmptyText() {
        // The test expects empty text, not null or an exception, when nothing answers for the
        // vendor path.
        assertEquals("", AuthKeeper(RuntimeEnvironment.getApplication()).getProviderData(AuthKeeper.URI_PATH_VENDOR))
    }
}

/** Puts back BasicTagTechnology's own connect and close, which go to the tag's service, over Robolectric's stand-ins. */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
class RealTagTechnology
