/*
 * Queries the radio's clock by sending the model's time command bytes through CivCommand, waiting
 * up to the timeout, and decoding the reply into a CivTime. Results go back through two Ref
 * holders: status gets the reply status, and result gets the decoded time.
 */
package civ.command

import extensions.toHex
import jp.co.brisarix.st4003a.RadioModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException

suspend fun getTime(
    radioModel: RadioModel,
    civCommand: CivCommand,
    timeout: Long,
    status: Ref.ObjectRef<CivCommand.ResponseStatus>,
    result: Ref.ObjectRef<CivTime?>
) {
        val commandResult: CivCommand.CommandResult
        try {
            // The request is the time command bytes alone, with no payload. Other exceptions from
            // sendAndWait propagate.
            commandResult = civCommand.sendAndWaitResponse(buildList {
                addAll(radioModel.timeCommandBytes.toList())
            }.toByteArray(), timeout)
        } catch (e: TimeoutCancellationException) {
            // A timeout returns before any decoding, so result stays as the caller left it.
            status.element = CivCommand.ResponseStatus.Timeout
            return
        }

        status.element = commandResult.status
        // On any other status, result is not written.
        if (commandResult.status == CivCommand.ResponseStatus.Success) {
            val data = commandResult.data
            // Each byte is BCD: its hex digits read as a decimal number
            try {
                if (data != null && data.size == 2) {
                    // For example, byte 0x23 formats as "23" and parses to 23, while a byte such
                    // as 0x1A gives "1A", which makes toInt throw, and the catch sets result to
                    // null.
                    val hour = String.format("%02X", data[0]).toInt()
                    val minute = String.format("%02X", data[1]).toInt()
                    // A two-byte reply has no seconds field, so seconds is 0.
                    result.element = CivTime(hour, minute, 0)
                } else if (data != null && data.size == 3) {
                    val hour = String.format("%02X", data[0]).toInt()
                    val minute = String.format("%02X", data[1]).toInt()
                    val second = String.format("%02X", data[2]).toInt()
                    result.element = CivTime(hour, minute, second)
                }
            } catch (e: Exception) {
                result.element = null
            }
        }
    val prefix="時分取得コマンド - 送信結果 = ${commandResult.status} (${commandResult.data?.toHex()})"
}
