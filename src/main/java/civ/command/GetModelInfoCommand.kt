/*
 * Sends the model ID query 19 00 to the given address and reports the reply through resultRef.
 * During the call, localAddress is switched to that address and address filtering is off, so a
 * reply with any second address byte is accepted.
 */
package civ.command

import extensions.toHex
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException

suspend fun getModelInfo(
    civCommand: CivCommand,
    address: ByteArray,
    resultRef: Ref.ObjectRef<CivCommand.CommandResult?>,
    timeoutMs: Long
) {

    val originalLocalAddress = civCommand.localAddress
    try {
        civCommand.localAddress = address
        civCommand.filterByAddress = false

        // 本機機種ID取得コマンド(0xFE 0xFE 0x{本機アドレス} 0xE0 0x19 0x00 0xFD)
        val commandBytes = intArrayOf(0x19, 0x00)
        val command = commandBytes.map {
            it.toByte()
        }.toByteArray()
        val result = civCommand.sendAndWaitResponse(command, timeoutMs)
        resultRef.element = result
        val s =
            "機種ID取得コマンド - 送信結果 = ${resultRef.element!!.status} / data = ${resultRef.element!!.data?.toHex()} / senderAddress = ${resultRef.element!!.sender?.toHex()}"
    } catch (ex: TimeoutCancellationException) {
        resultRef.element = CivCommand.CommandResult(
            CivCommand.ResponseStatus.Timeout, null, null
        )
    } finally {
        // The caller's address and the address filter are restored, even after a timeout.
        civCommand.localAddress = originalLocalAddress
        // Filtering is always switched back on, whatever its value was before the call.
        civCommand.filterByAddress = true
    }
}
