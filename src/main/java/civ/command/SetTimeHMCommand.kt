/*
 * Sets the radio's hours and minutes by sending the time command bytes with hour and minute
 * fields. It writes the reply status, or Timeout on a missed deadline, into the status holder.
 */
package civ.command

import androidx.savedstate.hexStringToBytes
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import jp.co.brisarix.st4003a.RadioModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException

suspend fun setTimeHM(
    time: LocalDateTime,
    radioModel: RadioModel,
    civCommand: CivCommand,
    timeout: Long,
    status: Ref.ObjectRef<CivCommand.ResponseStatus>
) {
    val indicator = "設定時分: (${time.format(DateTimeFormatter.ofPattern("HH時mm分"))})"

    val commandResult: CivCommand.CommandResult
    try {
        // The payload is timeCommandBytes, then hour, then minute, each padded to two digits. For
        // example, 9:05 gives "09" and "05". No seconds field is sent.
        commandResult = civCommand.sendAndWaitResponse(buildList {
            addAll(radioModel.timeCommandBytes.toList())
            // LocalDateTime hours run from 0 to 23, so %02d always gives exactly two digits.
            addAll(String.format("%02d", time.hour)
                .hexStringToBytes().toList())
            addAll(String.format("%02d", time.minute)
                .hexStringToBytes().toList())
        }.toByteArray(), timeout)
    } catch (e: TimeoutCancellationException) {
        status.element = CivCommand.ResponseStatus.Timeout
        return
    }
    val prefix="時分設定コマンド - 送信結果 = ${commandResult.status}"
    // Only the reply's status is passed back, and its data is not read.
    status.element = commandResult.status
}
