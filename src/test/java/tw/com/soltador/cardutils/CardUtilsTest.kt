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
import tw.com.soltador.cardutils.extensions.hexToPrefix
import tw.com.soltador.cardutils.extensions.toHex

@RunWith(RobolectricTestRunner::class)
class CardUtilsTest {

    private val uid = byteArrayOf(0x04, 0xA1.toByte(), 0x80.toByte(), 0x0F)

    private fun nfcATag(): Tag {
        val create = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.javaPrimitiveType)
        return create.invoke(null, uid, intArrayOf(1), arrayOf(Bundle()), 0L) as Tag
    }

    private fun discovered(): Intent = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, nfcATag())

    @Test
    fun uidOfAnNfcATagIsHexLastByteFirst() {
        val result = NFCUtils.getUIDIntent(discovered(), false)
        assertTrue(result.isSuccess)
        assertEquals("0f80a104", result.data)
        assertEquals("0f80a104", uid.toHex())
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
        reader.registerNfcCallback(first)
        reader.registerNfcCallback(second)
        reader.onTagDiscovered(nfcATag())
        reader.unregisterNfcCallback(first)
        reader.unregisterNfcCallback(second)
        assertEquals(listOf("1:0F80A104", "2:0F80A104"), got)
    }

    @Test
    fun hexToPrefixMapsDecimalTextToItsLetter() {
        assertEquals("7", "7".hexToPrefix())
        assertEquals("C", "12".hexToPrefix())
        assertEquals("J", "18".hexToPrefix())
        assertEquals("1A", "1A".hexToPrefix())
        assertEquals("36", "36".hexToPrefix())
    }

    @Test
    fun licenceProviderThatDoesNotAnswerGivesEmptyText() {
        assertEquals("", AuthKeeper(RuntimeEnvironment.getApplication()).getProviderData(AuthKeeper.URI_PATH_VENDOR))
    }
}
