/*
 * Drives CivCommand against a scripted radio. sendCallback records each outgoing frame as hex text
 * and feeds canned replies back through receive. The tests check the bytes of date and time
 * writes, the FB and FA replies, BCD parsing of reads, and matching a reply by its sender and
 * command. They also cover timeouts, and check that the receiver still works after receive has
 * been called from another thread while requests were timing out.
 */
package civ.command

import androidx.savedstate.hexStringToBytes
import civ.command.CivCommand.ResponseStatus
import extensions.toHex
import jp.co.brisarix.st4003a.RadioModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class CivCommandTest {
    /**
     * JUnit builds a new test instance for each test, so every test starts with a fresh CivCommand
     * and an empty sent list.
     */
    private val civ = CivCommand()
    private val sent = mutableListOf<String>()

    /** The radio side: each frame sent is recorded and answered with [replies] (hex text). */
    private fun answer(vararg replies: String) {
        // Replies are passed to receive from inside the send itself, so they can arrive before the
        // caller starts to wait. Calling answer again replaces the previous script.
        civ.sendCallback = { frame ->
            sent += frame.toHex()
            replies.forEach { civ.receive(it.replace(" ", "").hexStringToBytes()) }
        }
    }

    /**
     * Cancels the receive task, if one was started, so that it does not outlive the test.
     */
    @After
    fun stop() {
        (civ.readWorker?.task as? CivCommand.ReceiveWorker)?.cancel()
    }

    @Test
    fun modelIdFrameAndReplyMatching() {
        civ.localAddress = byteArrayOf(0x94.toByte())
        // Noise, a frame for another controller and one for another command come before the reply.
        answer("12 FE FE 94 E0 19 00 FD", "FE FE E1 94 19 00 94 FD", "FE FE E0 94 1A 05 FD", "FE FE E0 94 19 00 94 FD")
        // DEFAULT_ADDRESS is passed here rather than localAddress. The frame expected below has 00
        // in the place where the write frames carry 94.
        val result = runBlocking { civ.requestModelId(CivCommand.DEFAULT_ADDRESS, 1000) }
        assertEquals(listOf("FE FE 00 E0 19 00 FD"), sent)
        assertEquals(ResponseStatus.Success, result.status)
        // The reply's 94 after the command bytes 19 00 becomes the data. The 94 in the reply's
        // fourth byte becomes the sender.
        assertArrayEquals(byteArrayOf(0x94.toByte()), result.data)
        assertArrayEquals(byteArrayOf(0x94.toByte()), result.sender)
        // The caller's address is back after the request.
        assertArrayEquals(byteArrayOf(0x94.toByte()), civ.localAddress)
    }

    @Test
    fun writesAreSuccessOnFbAndFailureOnFa() {
        civ.localAddress = byteArrayOf(0x94.toByte())
        val time = LocalDateTime.of(2026, 12, 16, 9, 5, 7)
        // Each request gets a timeout of 0 and still expects a real status, because answer
        // delivers the reply during the send.
        answer("FE FE E0 94 FB FD")
        assertEquals(ResponseStatus.Success, runBlocking { civ.setDate(time, RadioModel.IC7300, 0) })
        answer("FE FE E0 94 FA FD")
        assertEquals(ResponseStatus.Failure, runBlocking { civ.setTimeHMS(time, RadioModel.IC7300, 0) })
        answer("FE FE E0 94 FB FD")
        assertEquals(ResponseStatus.Success, runBlocking { civ.setTimeHM(time, RadioModel.IC7300, 0) })
        // The expected payloads are BCD. 2026-12-16 becomes 20 26 12 16, and 09:05:07 becomes 09
        // 05 07. The date frame uses the date command bytes (1A 05 00 94); both time frames use
        // the time command bytes (1A 05 00 95). The HM frame drops the seconds byte.
        assertEquals(listOf(
            "FE FE 94 E0 1A 05 00 94 20 26 12 16 FD",
            "FE FE 94 E0 1A 05 00 95 09 05 07 FD",
            "FE FE 94 E0 1A 05 00 95 09 05 FD"), sent)
    }

    @Test
    fun readsParseBcdAndRejectOtherDigits() {
        civ.localAddress = byteArrayOf(0x94.toByte())
        // The date bytes 20 26 12 16 read back as the date 2026-12-16.
        answer("FE FE E0 94 1A 05 00 94 20 26 12 16 FD")
        assertEquals(Pair(ResponseStatus.Success, CivDate(2026, 12, 16)), runBlocking { civ.getDate(RadioModel.IC7300, 0) })
        // A time reply with only two bytes gives seconds 0.
        answer("FE FE E0 94 1A 05 00 95 23 59 FD")
        assertEquals(Pair(ResponseStatus.Success, CivTime(23, 59, 0)), runBlocking { civ.getTime(RadioModel.IC7300, 0) })
        // 0x1A is not a decimal digit pair, so parsing fails. The status is still Success, but the
        // time is null.
        answer("FE FE E0 94 1A 05 00 95 1A 59 FD")
        assertNull(runBlocking { civ.getTime(RadioModel.IC7300, 0) }.second)
    }

    @Test
    fun noReplyTimesOut() {
        // No replies are scripted, so every request has to wait for its full timeout.
        answer()
        val start = System.nanoTime()
        assertEquals(ResponseStatus.Timeout, runBlocking { civ.getDate(RadioModel.IC7300, 300) }.first)
        assertEquals(ResponseStatus.Timeout, runBlocking { civ.requestModelId(byteArrayOf(0x94.toByte()), 300) }.status)
        // Two 300 ms timeouts take at least 600 ms. The upper bound of 3000 ms leaves room for a
        // slow machine.
        assertEquals(true, (System.nanoTime() - start) / 1_000_000 in 600..3000)
        // The timed-out requests leave no listener, and the address filter is back on.
        assertNull(civ.responseListener)
        civ.localAddress = byteArrayOf(0x94.toByte())
        // This reply carries a complete date, but its sender is 95, not localAddress 94. It is
        // filtered out, so the request times out.
        answer("FE FE E0 95 1A 05 00 94 20 26 12 16 FD")
        assertEquals(ResponseStatus.Timeout, runBlocking { civ.getDate(RadioModel.IC7300, 300) }.first)
    }

    @Test
    fun receiverSurvivesSendsWhileBytesArrive() {
        civ.localAddress = byteArrayOf(0x94.toByte())
        answer()
        // A date reply with no date bytes, fed in repeatedly by the thread below.
        val frame = "FEFEE0941A0500FD".hexStringToBytes()
        val feeding = AtomicBoolean(true)
        val feeder = thread { while (feeding.get()) civ.receive(frame) }
        // Three hundred requests, each with a 1 ms timeout, start and time out while the feeder
        // keeps calling receive concurrently.
        repeat(300) { runBlocking { civ.getDate(RadioModel.IC7300, 1) } }
        feeding.set(false)
        feeder.join()
        // Once feeding has stopped, a normal reply must still be matched. This shows that the
        // concurrent activity left the receiver usable.
        answer("FE FE E0 94 1A 05 00 94 20 26 12 16 FD")
        assertEquals(ResponseStatus.Success, runBlocking { civ.getDate(RadioModel.IC7300, 1000) }.first)
    }
}
