/*
 * Sets the radio's date by sending the model's date command bytes followed by year, month and day
 * fields. It then passes back the reply status, or Timeout when no reply arrives in time, through
 * the status holder.
 */
package civ.command

import androidx.savedstate.hexStringToBytes
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import jp.co.brisarix.st4003a.RadioModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException

suspend fun setDate(
    time: LocalDateTime,
    radioModel: RadioModel,
    civCommand: CivCommand,
    timeout: Long,
    status: Ref.ObjectRef<CivCommand.ResponseStatus>,
) {
    val indicator = "設定年月日: (${time.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"))})"

    val commandResult: CivCommand.CommandResult
    try {
        // This uses dateCommandBytes, while the time setters use timeCommandBytes. Fields follow in the
        // order year, month, day.
        commandResult = civCommand.sendAndWaitResponse(buildList {
            addAll(radioModel.dateCommandBytes.toList())
            // The year is padded to four digits and the month and day to two, so 2024-03-07 yields
            // "2024", "03" and "07" before hexStringToBytes.
            addAll(String.format("%04d", time.year).hexStringToBytes().toList())
            addAll(String.format("%02d", time.monthValue).hexStringToBytes().toList())
            addAll(String.format("%02d", time.dayOfMonth).hexStringToBytes().toList())
        }.toByteArray(), timeout)
    } catch (e: TimeoutCancellationException) {
        // A timeout returns at once, and other exceptions propagate with status unchanged.
        status.element = CivCommand.ResponseStatus.Timeout
        return
    }

    val prefix = "年月日設定コマンド - 送信結果 = ${commandResult.status}"
    status.element = commandResult.status
}
