/*
 * Builds outgoing command frames, reassembles incoming frames from a raw byte stream and hands
 * each one that passes the address check to the single pending response listener. Bytes arrive
 * through receive, which queues them and starts a background worker on first use. The worker
 * collects the bytes from a 0xFE to a 0xFD into a frame and passes it to dispatchFrame, which
 * checks the two address bytes and invokes responseListener. sendAndWaitResponse installs that
 * listener, clears stale input, queues the frame for sendCallback and suspends until a matching
 * reply arrives or time runs out. The get and set wrappers call this package's command functions
 * and unwrap the Ref results they fill.
 */
package civ.command

import androidx.savedstate.ensureExecutor
import extensions.toHex
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import jp.co.brisarix.st4003a.RadioModel
import kotlin.jvm.internal.Ref
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

class CivCommand {

    /**
     * A frame is START_MARKER, two address bytes, command data and END_MARKER; a one-byte reply of
     * NG_CODE or OK_CODE marks failure or success.
     */
    companion object {
        @JvmField
        val START_MARKER = byteArrayOf(0xFE.toByte(), 0xFE.toByte())
        @JvmField
        val END_MARKER = byteArrayOf(0xFD.toByte())
        @JvmField
        val HOST_ADDRESS = byteArrayOf(0xE0.toByte())
        @JvmField
        val DEFAULT_ADDRESS = byteArrayOf(0x00)
        @JvmField
        val NG_CODE = byteArrayOf(0xFA.toByte())
        @JvmField
        val OK_CODE = byteArrayOf(0xFB.toByte())

        @JvmStatic
        fun dispatchFrame(civCommand: CivCommand, frame: ByteArray) {
            // A frame needs both address bytes and at least one data byte; anything shorter is
            // ignored.
            if (frame.size < 3) return
            val sender = frame.copyOfRange(0, 1)
            val receiver = frame.copyOfRange(1, 2)
            val data = frame.copyOfRange(2, frame.size)
            // The first address byte must be HOST_ADDRESS, and the second must equal localAddress
            // unless filterByAddress is off; for frame E0 70 19 00 with localAddress 70, the data
            // is 19 00 and 70 goes to the listener as its second argument.
            if (sender.contentEquals(HOST_ADDRESS)
                && (!civCommand.filterByAddress || receiver.contentEquals(civCommand.localAddress))
            ) {
                String.format(
                    "コマンド受信 : 送り先 = %02X, 送り元 = %02X, コマンド = %s (ResponseListener = %s)",
                    civCommand.localAddress[0],
                    HOST_ADDRESS[0],
                    data.toHex(),
                    if (civCommand.responseListener != null) "YES" else "NO"
                )
                // With no pending listener the frame is discarded.
                civCommand.responseListener?.invoke(data, receiver)
            }
        }
    }
    var localAddress: ByteArray = DEFAULT_ADDRESS
    var filterByAddress = true
    /**
     * Holds the partial incoming frame; it is locked on itself by both the worker and
     * sendAndWaitResponse.
     */
    val receiveBuffer = mutableListOf<Byte>()
    /**
     * Bytes handed in by receive, drained one per loop pass by the worker.
     */
    val receiveQueue = ConcurrentLinkedQueue<Byte>()
    var receiveThread: Thread? = null
    /**
     * Keeps the worker loop going; receive sets it and ReceiveWorker.cancel clears it.
     */
    var running = false

    /**
     * Writes a finished frame out on the send executor; while it is null the frame is not written.
     */
    var sendCallback: ((ByteArray) -> Unit)? = null
    /**
     * The one pending reply handler: each sendAndWaitResponse replaces it, and it clears itself
     * once a reply matches.
     */
    var responseListener: ((ByteArray, ByteArray) -> Unit)? = null

    enum class ResponseStatus {
        Failure, Success, Timeout
    }

    class CommandResult(val status: ResponseStatus, val data: ByteArray?, val sender: ByteArray?)

    /** A running receive worker: its task, what runs when it is cancelled, and its thread. */
    class Worker(val task: Runnable, val onCancel: ((Runnable) -> Unit)?, val executor: ExecutorService?)

    /** Writes the frames one after another; clear() drops the ones not yet written. */
    class SendQueue {
        var executor: ThreadPoolExecutor = ensureExecutor(null, "CivSend", 0L)

        fun clear() {
            // Only frames still waiting are dropped; a write already running is not stopped.
            executor.queue.clear()
            // A queue whose executor was shut down gets a new one.
            executor = ensureExecutor(executor, "CivSend", 0L)
        }
    }

    var readWorker: Worker? = null
    val sendQueue = SendQueue()

    /** Received bytes go to the receive worker, which starts with the first bytes. */
    fun receive(data: ByteArray) {
        data.forEach { receiveQueue.add(it) }
        // Only a call made while readWorker is null starts the worker; later calls just queue
        // bytes for it, and its cancel action empties the byte queue.
        if (readWorker == null) {
            running = true
            val task = ReceiveWorker()
            val executor = Executors.newSingleThreadExecutor()
            readWorker = Worker(task, { receiveQueue.clear() }, executor)
            executor.execute(task)
        }
    }

    /**
     * getModelInfo stores either the reply or a Timeout result in the Ref, which is then returned.
     */
    suspend fun requestModelId(address: ByteArray, timeoutMs: Long): CommandResult =
        Ref.ObjectRef<CommandResult?>().also { getModelInfo(this, address, it, timeoutMs) }.element!!

    /**
     * The date stays null on failure, on timeout or when the reply cannot be parsed.
     */
    suspend fun getDate(model: RadioModel, timeoutMs: Long): Pair<ResponseStatus?, CivDate?> {
        val status = Ref.ObjectRef<ResponseStatus?>()
        val date = Ref.ObjectRef<CivDate?>()
        civ.command.getDate(model, this, timeoutMs, status, date)
        return Pair(status.element, date.element)
    }

    /**
     * Unwraps the time command the same way getDate unwraps the date command.
     */
    suspend fun getTime(model: RadioModel, timeoutMs: Long): Pair<ResponseStatus?, CivTime?> {
        val status = Ref.ObjectRef<ResponseStatus>()
        val time = Ref.ObjectRef<CivTime?>()
        civ.command.getTime(model, this, timeoutMs, status, time)
        return Pair(status.element, time.element)
    }

    suspend fun setDate(time: LocalDateTime, model: RadioModel, timeoutMs: Long): ResponseStatus? =
        status { civ.command.setDate(time, model, this, timeoutMs, it) }

    suspend fun setTimeHM(time: LocalDateTime, model: RadioModel, timeoutMs: Long): ResponseStatus? =
        status { civ.command.setTimeHM(time, model, this, timeoutMs, it) }

    suspend fun setTimeHMS(time: LocalDateTime, model: RadioModel, timeoutMs: Long): ResponseStatus? =
        status { civ.command.setTimeHMS(time, model, this, timeoutMs, it) }

    /**
     * Returns the status the command stored, or null if it stored none; being inline lets the
     * lambda call suspending functions.
     */
    private inline fun status(send: (Ref.ObjectRef<ResponseStatus>) -> Unit): ResponseStatus? =
        Ref.ObjectRef<ResponseStatus>().also(send).element

    suspend fun sendAndWaitResponse(cmdData: ByteArray, timeoutMs: Long): CommandResult {
        var timeoutMs = timeoutMs
        // Zero means the default wait of 500 ms.
        if (timeoutMs == 0L) timeoutMs = 500L
        // withTimeout throws TimeoutCancellationException when no reply matches in time; the
        // command functions catch it and report Timeout.
        return withTimeout(timeoutMs) {
            suspendCancellableCoroutine<CommandResult> { cont ->
                val s = "応答待ちのイベントリスナを設定: $timeoutMs"
                // A reply matches if it is a lone NG_CODE or OK_CODE, or if it starts with the
                // sent command bytes; any other frame leaves the listener in place and the wait
                // goes on.
                responseListener = { data, senderAddress ->
                    var status = ResponseStatus.Success
                    var result: ByteArray? = null
                    var matched = false
                    if (data.size == 1) {
                        if (data.contentEquals(NG_CODE)) {
                            status = ResponseStatus.Failure
                            matched = true
                        } else if (data.contentEquals(OK_CODE)) {
                            status = ResponseStatus.Success
                            matched = true
                        }
                    } else if (data.size >= cmdData.size && data.copyOfRange(
                            0,
                            cmdData.size
                        ).contentEquals(cmdData)
                    ) {
                        // The bytes after the echoed command are the payload: sending 19 00 and
                        // receiving 19 00 70 gives data 70, while an exact echo gives null.
                        result = if (data.size > cmdData.size) data.copyOfRange(cmdData.size, data.size) else null
                        matched = true
                    }
                    if (matched) {
                        // Cleared before resuming, so a later frame cannot resume the same
                        // continuation a second time.
                        responseListener = null
                        cont.resume(
                            CommandResult(
                                status,
                                result,
                                senderAddress
                            )
                        )
                    }
                }
                // A timed-out or cancelled request takes its listener with it.
                cont.invokeOnCancellation { responseListener = null }
                // Leftover bytes are dropped before sending so they are not taken as this reply.
                // The worker holds the buffer's lock while it reads it.
                receiveQueue.clear()
                synchronized(receiveBuffer) { receiveBuffer.clear() }
                // Layout is FE FE, localAddress, HOST_ADDRESS, command, FD; localAddress 70 and
                // command 19 00 give FE FE 70 E0 19 00 FD.
                val packet = mutableListOf<Byte>()
                packet += START_MARKER.toList()
                packet += localAddress.toList()
                packet += HOST_ADDRESS.toList()
                packet += cmdData.toList()
                packet += END_MARKER.toList()
                val frame = packet.toByteArray()
                // The write is queued only after the listener is set, so a reply cannot arrive
                // before the listener is there.
                sendQueue.executor.execute { sendCallback?.invoke(frame) }
            }
        }
    }

    /**
     * Turns the byte stream into frames by polling the queue one byte per pass, in a loop that
     * never blocks.
     */
    inner class ReceiveWorker : Runnable {
        fun cancel() {
            running = false
        }

        override fun run() {
            while (running) {
                try {
                    synchronized(receiveBuffer) {
                        if (!receiveQueue.isEmpty()) {
                            val b = receiveQueue.poll()
                            if (b != null) {
                                // Any 0xFE restarts the frame, so FE FE leaves a buffer holding
                                // one FE; bytes before the first FE are dropped.
                                if (b == START_MARKER[0]) {
                                    receiveBuffer.clear()
                                    receiveBuffer.add(b)
                                } else if (receiveBuffer.size != 0) {
                                    receiveBuffer.add(b)
                                }
                            }
                        }
                        if (receiveBuffer.size >= 2) {
                            val lastByte = byteArrayOf(receiveBuffer[receiveBuffer.size - 1])
                            // On a trailing FD, the leading FE and the FD are stripped: buffer FE
                            // E0 70 19 00 FD yields frame E0 70 19 00.
                            if (lastByte.contentEquals(END_MARKER)) {
                                val s = "AnalyzerThread run() : 1コマンド受信 = " + receiveBuffer.toByteArray().toHex()
                                val frame =
                                    receiveBuffer.subList(1, receiveBuffer.size - 1).toByteArray()
                                dispatchFrame(this@CivCommand, frame)
                                receiveBuffer.clear()
                            }
                        }
                    }
                } catch (e: Exception) {
                    val s = "AnalyzerThread run() : " + e.localizedMessage
                    // Any exception ends the loop, and with it the worker's task.
                    return
                }
            }
        }
    }
}
