/*
 * Runs the clock-setting flow end to end against a StandInRadio on simulated USB: tap, wait for
 * the result dialog, match its text with the connect_result entry for a state, then check the
 * radio's clock. States are 1-based, so message(2) is the success text and message(4) the
 * no-usable-device text.
 */
package jp.co.brisarix.st4003a

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInRadio
import java.time.Duration
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class SetDateAndTimeTest {
    private val app = AppDriver()

    @After
    fun close() = app.close()

    private fun assertClockSet(radio: StandInRadio) {
        val off = Duration.between(LocalDateTime.now(), radio.clock()).abs()
        assertTrue("radio is $off off", off.seconds <= 1)
    }

    @Test
    fun buttonSetsTheRadiosClock() {
        val radio = AppDriver.ic7300()
        app.attach(radio)
        assertEquals(app.message(2), app.result { app.tap() })
        assertClockSet(radio)
    }

    @Test
    fun radioRefusingSecondsIsSetOnTheNextMinuteWithACountdown() {
        val radio = AppDriver.ic7300(acceptsSeconds = false)
        app.attach(radio)
        var countdown = ""
        // 75 s allows for up to a minute's wait for the next minute boundary, plus the connection
        // itself.
        assertEquals(app.message(2), app.result(75_000) {
            app.tap()
            app.idleUntil { app.activity.progressDialog.progressView?.findViewById<TextView>(R.id.progress_text)?.text?.isNotEmpty() == true }
            countdown = app.activity.progressDialog.progressView!!.findViewById<TextView>(R.id.progress_text).text.toString()
            // Hour and minute are already right while the seconds wait for the minute boundary.
            assertTrue(Duration.between(LocalDateTime.now(), radio.clock()).abs().seconds < 60)
        })
        assertTrue(countdown, countdown.matches(Regex("設定まで残り \\d+ 秒")))
        assertClockSet(radio)
    }

    @Test
    fun radioAtAnotherBaudRateIsFound() {
        val radio = AppDriver.ic7300(baud = 9600)
        app.attach(radio)
        assertEquals(app.message(2), app.result { app.tap() })
        assertEquals(9600, app.activity.serialAdapter!!.baudRate.rate)
        assertClockSet(radio)
    }

    @Test
    fun noDeviceOrUnknownSerialIsNoUsableDevice() {
        assertEquals(app.message(4), app.result { app.tap() })
        app.attach(StandInRadio(RadioModel.IC7300, "XYZ-1 12345", 115200, true, Duration.ZERO))
        assertEquals(app.message(4), app.result { app.tap() })
    }
}
