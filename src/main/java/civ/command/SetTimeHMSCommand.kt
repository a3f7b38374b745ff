/*
 * Sets the radio's hours, minutes and seconds. It sends the same time command bytes as the
 * hour-minute setter, adds a seconds field, and passes the reply status, or Timeout, back through
 * status.
 */
package civ.command

import androidx.savedstate.hexStringToBytes
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import jp.co.brisarix.st4003a.RadioModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException

suspend fun setTimeHMS(
    time: LocalDateTime,
    radioModel: RadioModel,
    civCommand: CivCommand,
    timeout: Long,
    status: Ref.ObjectRef<CivCommand.ResponseStatus>
) {
    val indicator = "設定時分秒: (${time.format(DateTimeFormatter.ofPattern("HH時mm分ss秒"))})"
    val commandResult: CivCommand.CommandResult
    try {
        // The payload is timeCommandBytes followed by hour, minute and second, each padded to two
        // digits, so 14:30:05 gives "14", "30" and "05".
        commandResult = civCommand.sendAndWaitResponse(buildList {
            addAll(radioModel.timeCommandBytes.toList())
            addAll(String.format("%02d", time.hour)
                .hexStringToBytes().toList())
            addAll(String.format("%02d", time.minute)
                .hexStringToBytes().toList())
            // Only whole seconds from 0 to 59 are sent, and nanoseconds are dropped.
            addAll(String.format("%02d", time.second)
                .hexStringToBytes().toList())
        }.toByteArray(), timeout)
    } catch (e: TimeoutCancellationException) {
        // A timeout returns before any reply status can be read.
        status.element = CivCommand.ResponseStatus.Timeout
        return
    }

    val prefix="時分秒設定コマンド - 送信結果 = ${commandResult.status}"
    status.element = commandResult.status
}
