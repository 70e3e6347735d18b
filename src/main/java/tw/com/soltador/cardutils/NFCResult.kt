/*
 * Mutable result holder that NFCUtils fills in and returns.
 */
package tw.com.soltador.cardutils

class NFCResult (
    var isSuccess: Boolean,
    var data: String,
    var message: String,
    var extra:String = "", //儲存額外的資訊
    var rawData : String = "" //儲存原始資料用以使用
)
