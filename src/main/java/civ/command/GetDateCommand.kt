/*
 * Asks the radio for its date with the model's date command and decodes the four-byte reply, whose
 * bytes each hold two decimal digits, into a CivDate. Results come back through the two Refs: the
 * status after any reply or timeout, and the date only when the reply parses.
 */
package civ.command

import extensions.toHex
import jp.co.brisarix.st4003a.RadioModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException

suspend fun getDate(
    radioModel: RadioModel,
    civCommand: CivCommand,
    timeoutMs: Long,
    statusRef: Ref.ObjectRef<CivCommand.ResponseStatus?>,
    dateRef: Ref.ObjectRef<CivDate?>
) {

    try {
        // 年月日取得コマンド
        val commandBytes = mutableListOf<Byte>()
        // The command bytes are taken from radioModel.dateCommandBytes unchanged.
        commandBytes += radioModel.dateCommandBytes.toList()
        val command = commandBytes.toByteArray()
        val result = civCommand.sendAndWaitResponse(command, timeoutMs)
        statusRef.element = result.status
        if (result.status == CivCommand.ResponseStatus.Success) {
            try {
                result.data?.let {
                    if(it.size == 4) {
                        // Each byte is read through its hex text, so bytes 12 34 05 06 give year
                        // 1234, month 5 and day 6; a reply of any other length leaves the date
                        // unset.
                        val year = String.format("%02X%02X", it[0], it[1]).toInt()
                        val month = String.format("%02X", it[2]).toInt()
                        val day = String.format("%02X", it[3]).toInt()
                        dateRef.element =
                            CivDate(year, month, day)
                    }
                }
            } catch (_: Exception) {
                // A digit from A to F makes toInt throw, and the date is left null.
                dateRef.element = null
            }
        }
        val s = "年月日取得コマンド - 送信結果 = ${statusRef.element} (${result.data?.toHex()})"

    } catch (ex: TimeoutCancellationException) {
        // A timeout sets only the status; the date Ref is left untouched.
        statusRef.element = CivCommand.ResponseStatus.Timeout
    }
}
