/*
 * Sets a connected radio's date and clock over a USB serial link from a single screen. A
 * USB-permission broadcast calls startSetDateAndTime, which launches InitAndConnectUsbTask on a
 * background coroutine. That task records its Job, shows the progress dialog and runs
 * initAndConnectUsb; startCommunication then hands the found model and controller to
 * setDateAndTime, which drives sendTimeHmsCommand, sendDateCommand and direct CivCommand calls.
 * The fields state, job, isAliveJob and isStopRequest are shared between the UI thread and that
 * coroutine. cancelJob and onStop set isStopRequest, which the busy-wait loops poll, and state
 * picks the message the result dialog shows.
 */
package jp.co.brisarix.st4003a

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import civ.connection.SerialPortController
import app.license.LicenseWebViewClient
import app.license.licenseDialogCoroutine
import app.dialogs.DialogRunnable
import app.dialogs.ProgressDialogHelper
import app.dialogs.ProgressTextRunnable
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import civ.command.CivCommand
import civ.command.CivCommand.ResponseStatus
import civ.command.CivDate
import civ.command.CivTime
import app.progressdialog.CancellableProgressDialog
import app.progressdialog.DelayedProgressDialog
import app.progressdialog.DialogClickListener
import java.sql.Timestamp
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.coroutines.coroutineContext

public class MainActivity : AppCompatActivity() {
    /**
     * Reacts only to the custom permission action registered in onResume. A run starts only when
     * the intent carries a device and the granted flag is true, so a denied request does nothing.
     */
    inner class UsbPermissionReceiver : BroadcastReceiver()  {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (intent != null && action != null) {
                log("ブロードキャストを受信 : " + action)
                if ("co.jp.icom.usb_permission" == action
                    && intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) != null
                    && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                ) {
                    startSetDateAndTime()
                }
            }
        }
    }

    /**
     * Created and registered in onResume, then unregistered and cleared in onDestroy. The null
     * check in onResume keeps it from being registered twice.
     */
    var usbPermissionReceiver: UsbPermissionReceiver? = null
    /**
     * Closed and cleared in onStop. setDateAndTime checks this field, not its controller
     * parameter, to decide whether the minute-aligned send may run or continue.
     */
    var serialAdapter: SerialPortController? = null
    val civCommand = CivCommand()
    /**
     * Result code that showConnectResult reads as a 1-based index into R.array.connect_result. It
     * starts at 1; setDateAndTime sets 7 on entry and 2 only on success, and cancelJob sets 3.
     */
    var state: Int = STATE_INITIALIZE

    /**
     * Its cancel callback goes through cancelJob only while a job is recorded. Cancelling after
     * the task has finished changes neither state nor isStopRequest.
     */
    @JvmField
    internal val progressDialog: CancellableProgressDialog = CancellableProgressDialog {
        log("プログレスダイアログのキャンセル操作 (Job = ${job != null})")
        if (job != null)
            cancelJob()
    }

    /**
     * Set by InitAndConnectUsbTask.execute to its own coroutine Job and cleared in its finally
     * block. onResume reads it to re-show the progress dialog, and cancelJob and onStop cancel it.
     */
    var job: Job? = null
    /**
     * True from the start of execute until its finally block ends; startSetDateAndTime launches
     * nothing while it is set.
     */
    var isAliveJob: Boolean = false
    @JvmField
    var alertDialog: AlertDialog? = null
    /**
     * Stop flag. The busy-wait and retry loops below spin or use runBlocking and never reach a
     * suspension point, so they end by polling this flag. execute resets it to false at the start
     * of each run.
     */
    var isStopRequest = false
    var splashDialog: DelayedProgressDialog? = null

    /** onCreate(Bundle?) -> onStart() -> onResume() */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this copy closes before
        // any view or splash is created.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        try {
            // The splash is shown once per process, because MyApplication.isInitialized stays set
            // across activity re-creation.
            if (!MyApplication.isInitialized) {
                MyApplication.isInitialized = true
                val fm = supportFragmentManager
                val dialog = DelayedProgressDialog()
                dialog.layoutResId = R.layout.splash_layout
                dialog.show(fm, "SplashDialog")
                splashDialog = dialog
            }
            setTitle(R.string.app_name)
            setTheme(R.style.AppTheme_NoActionBar)
            setContentView(R.layout.activity_main)
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            supportActionBar?.setTitle(R.string.sub_name)

            val button: Button = findViewById<Button>(R.id.button)
            button.setOnClickListener(DialogClickListener(this))
            isAliveJob = false
        } finally {
            // Runs even if the layout setup throws. splashDialog is null on every creation after
            // the first in a process, so only the first one schedules the delayed dismissal.
            splashDialog?.dismissDelayed(sleepAtApplicationStartDuration)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        usbPermissionReceiver?.let {
            try {
                // Unregistering throws if the receiver was never registered. The error is logged
                // and the field is cleared either way, so the next onResume registers a fresh
                // receiver.
                unregisterReceiver(it)
            } catch (e: Exception) {
                log("レシーバーの登録解除時にエラー発生 : " + e.localizedMessage)
            } finally {
                usbPermissionReceiver = null
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_policy -> try {
                // Opening the policy page needs an app that handles ACTION_VIEW. A missing handler
                // or a bad URI is caught and logged, so the menu tap then does nothing.
                val uri = Uri.parse(getString(R.string.url_security_policy))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            } catch (e: Exception) {
                log(e.message)
            }

            R.id.action_license -> {
                log("オプションメニュー操作 - オープンソースライセンス表示ボタン : ${Timestamp(System.currentTimeMillis())}")
                val fm = supportFragmentManager
                // timeoutJob and dialogShown are mutable holders passed by reference to both the
                // WebView client and the fallback coroutine, so both read and update the same
                // values.
                val timeoutJob = Ref.ObjectRef<Job?>()
                val builder = AlertDialog.Builder(this@MainActivity)
                val dialogShown = Ref.BooleanRef()
                builder.setTitle(R.string.title_license)
                try {
                    try {
                        ProgressDialogHelper.showProgressDialog(fm)
                        val webView = WebView(this@MainActivity)
                        webView.webViewClient = LicenseWebViewClient(
                            "MainActivity_WebView",
                            dialogShown,
                            builder,
                            this@MainActivity,
                            timeoutJob
                        )
                        builder.setView(webView)
                        builder.setNegativeButton(R.string.button_close) { dialog, _ -> dialog.dismiss() }
                        log("読込URLを設定 : ${Timestamp(System.currentTimeMillis())}")
                        webView.loadUrl("file:///" + LICENSE_PATH)
                    } catch (e: Exception) {
                        log("ライセンスの表示に失敗 1 : " + e.message)
                    }
                } finally {
                    // The 30 s fallback is started from finally, so the dialog also appears when the
                    // WebView setup threw or the page never finishes.
                    try {
                        // Launched on Dispatchers.Default in a scope not tied to the activity's
                        // lifecycle. Its Job is stored in timeoutJob, the same holder the WebView
                        // client received.
                        timeoutJob.element = CoroutineScope(Dispatchers.Default).launch {
                            licenseDialogCoroutine(dialogShown, builder, this@MainActivity, timeoutJob)
                        }
                    } catch (e: Exception) {
                        log("ライセンスの表示のファイナル処理に失敗 : " + e.message)
                    }
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        log("onPause (Job = ${job != null}, Dialog = ${progressDialog.showing})")
        super.onPause()
    }

    override fun onResume() {
        log("onResume (Job = ${job != null}, Dialog = ${progressDialog.showing})")
        super.onResume()
        if (usbPermissionReceiver == null) {
            usbPermissionReceiver = UsbPermissionReceiver()
            val filter = IntentFilter()
            filter.addAction("co.jp.icom.usb_permission")
            registerReceiver(usbPermissionReceiver, filter)
        }
        // A run still in progress when the activity comes back gets its progress dialog shown
        // again if it is not showing.
        if (job != null && !progressDialog.showing)
            progressDialog.show(supportFragmentManager, "ProgressDialog")
    }

    /** コマンド（の課題）を作成して送信 */
    fun sendDateCommand(
        commandInstance: CivCommand,
        model: RadioModel,
        controller: SerialPortController,
        waitFlag: Boolean,
        numberOfTime: Int
    ): ResponseStatus? {
        // Starts as Failure, so a numberOfTime of zero or less, or a stop request before the first
        // send, returns Failure.
        var status: ResponseStatus? = ResponseStatus.Failure
        // 再試行で必要になる
        val baud = controller.baudRate

        if (numberOfTime > 0) {
            var i = 0
            // Retry rule: a model with hasOption repeats until Success, and any other model
            // repeats only on Failure and accepts Timeout. Both stop on isStopRequest or after
            // numberOfTime passes. For example, with numberOfTime 2 and no option, Failure
            // followed by Timeout makes two passes and returns Timeout.
            retry@ do {
                i++
                log("commandSendDate() - ${i} 巡目 (最大 ${numberOfTime})")
                var result: ResponseStatus? = null
                if (waitFlag) {
                    // sendDate plus the estimated transmit time for this command's bytes lands
                    // exactly on a whole second; see calculateSendDate.
                    val sendDate = calculateSendDate(baud.rate, model.dateCommandBytes.size + 5 + 3)

                    // Timer
                    var now: LocalDateTime
                    var between: Long
                    // Spins without sleeping until sendDate. On a stop request, continue@retry
                    // jumps to the retry condition, which is then false, so the loop ends with
                    // status unchanged.
                    do {
                        if (isStopRequest)
                            continue@retry

                        now = LocalDateTime.now()
                        between = ChronoUnit.MILLIS.between(now, sendDate)
                    } while (between > 0L)
                    log("残り " + "(%02d時%02d分%02d秒%03d - %dミリ秒)".format(
                        now.hour, now.minute, now.second, now.nano / 1000 / 1000, between
                    ))
                    // The sent value is one second past sendDate, so its second field is the whole
                    // second reached when the estimated transmission ends. For example, sendDate
                    // 10:00:05.990 gives 10:00:06.990.
                    val date = sendDate.plusSeconds(1)
                    val commandDelay = getCommandDelay(baud)
                    // runBlocking turns the suspending setDate into a blocking call inside this
                    // plain function, so the calling thread waits for the reply.
                    runBlocking {
                        result = commandInstance.setDate(date, model, commandDelay)
                    }
                } else {
                    // Without waitFlag, the current time is sent at once with no alignment to a
                    // second boundary.
                    val date = LocalDateTime.now()
                    val commandDelay = getCommandDelay(baud)
                    runBlocking {
                        result = commandInstance.setDate(date, model, commandDelay)
                    }
                }
                status = result
            } while ((if (model.hasOption) status != ResponseStatus.Success else status == ResponseStatus.Failure) && !isStopRequest && i < numberOfTime)
        }
        return status
    }

    /** コマンド（の課題）を作成して送信 */
    fun sendTimeHmsCommand(
        commandInstance: CivCommand,
        model: RadioModel,
        controller: SerialPortController,
        waitFlag: Boolean,
        numberOfTime: Int
    ): ResponseStatus? {
        // Same control flow and retry rule as sendDateCommand, but it sends setTimeHMS. Any change
        // to the retry or stop handling applies to both methods.
        var status: ResponseStatus? = ResponseStatus.Failure
        // 再試行で必要になる
        val baud = controller.baudRate

        if (numberOfTime > 0) {
            var i = 0
            retry@ do {
                i++
                log("commandSendTimeHMS() - ${i} 巡目 (最大 ${numberOfTime})")
                var result: ResponseStatus? = null
                if (waitFlag) {
                    // The byte count comes from timeCommandBytes here, so the lead time differs
                    // from the date command's.
                    val sendDate = calculateSendDate(baud.rate, model.timeCommandBytes.size + 5 + 3)

                    // Timer
                    var now: LocalDateTime
                    var between: Long
                    do {
                        if (isStopRequest)
                            continue@retry

                        now = LocalDateTime.now()
                        between = ChronoUnit.MILLIS.between(now, sendDate)
                    } while (between > 0L)
                    log("残り (" + "%02d時%02d分%02d秒%03d - %d".format(
                        now.hour, now.minute, now.second, now.nano / 1000 / 1000, between
                    ) + "ミリ秒)")
                    val time = sendDate.plusSeconds(1)
                    val commandDelay = getCommandDelay(baud)
                    runBlocking {
                        result = commandInstance.setTimeHMS(time, model, commandDelay)
                    }
                } else {
                    val time = LocalDateTime.now()
                    val commandDelay = getCommandDelay(baud)
                    runBlocking {
                        result = commandInstance.setTimeHMS(time, model, commandDelay)
                    }
                }
                status = result
            } while ((if (model.hasOption) status != ResponseStatus.Success else status == ResponseStatus.Failure) && !isStopRequest && i < numberOfTime)
        }
        return status
    }

    /**
     * Returns the next instant, strictly after now, that lies sendTm milliseconds before a whole
     * second. For example, baudRate 9600 and byteCount 10 give sendTm 10.4, truncated to 10 ms, so
     * the candidate is the current second plus 990 ms. At 12:00:00.500 that is 12:00:00.990; at
     * 12:00:00.995 it has passed and becomes 12:00:01.990. At 300 baud the same bytes give 32 ×
     * 10.4 = 332.8 ms.
     */
    fun calculateSendDate(baudRate: Int, byteCount: Int): LocalDateTime {
        val nowDate = LocalDateTime.now()
        // 送信にかかる時間(ミリ秒)
        val sendTm = 9600.0 / baudRate * (byteCount * 1.04)
        var setDate = nowDate.withNano(0).plusNanos((1000 - sendTm.toLong()) * 1000 * 1000)
        if (setDate <= nowDate) {
            setDate = setDate.plusSeconds(1)
        }
        log("設定する時間を取得 ("
                + setDate.hour + '時'
                + setDate.minute + '分'
                + setDate.second + '秒'
                + setDate.nano / 1000 / 1000 + "ミリ秒)")
        return setDate
    }

    /** @return コマンド間の間隔(ミリ秒) */
    fun getCommandDelay(baud: SerialPortController.BaudRate): Long {
        // Only 300 baud gets an 800 ms gap between commands; every other rate uses 0.
        return if (baud.rate == 300) 800L else 0L
    }

    /** @return 応答待ち時間(ミリ秒)。0 は CivCommand の既定値 (500 ミリ秒) */
    fun responseTimeout(baud: SerialPortController.BaudRate): Long = getCommandDelay(baud)

    /** 見つかった無線機との通信を始める */
    suspend fun startCommunication(model: RadioModel, controller: SerialPortController, settings: String) {
        log("通信開始 : ${model.modelName} / $settings")
        // Passes the activity's own progressDialog, so the minute countdown in setDateAndTime
        // updates the dialog already on screen.
        setDateAndTime(model, controller, progressDialog)
    }

    fun startSetDateAndTime() {
        // The guard reads isAliveJob, which execute sets only once the launched coroutine starts
        // running.
        if (!isAliveJob) {
            // Each run gets a fresh scope on Dispatchers.Default; execute records the Job itself
            // so cancelJob and onStop can reach it.
            CoroutineScope(Dispatchers.Default).launch {
                InitAndConnectUsbTask(this@MainActivity).execute()
            }
        }
    }

    /** 無線機の日付と時刻を合わせる */
    suspend fun setDateAndTime(
        inputModel: RadioModel,
        inputSerialAdapter: SerialPortController,
        inputProgressDialog: CancellableProgressDialog
    ) {
        val baudRate = inputSerialAdapter.baudRate
        // State 7 stays as the result unless a path below sets isDone, or cancelJob sets 3. A
        // timeout, a stop request or any failed step therefore reports through entry 7 of
        // connect_result.
        this@MainActivity.state = 7
        var isDone = false

        // First probe: up to two quick, unaligned HMS sends, whose result picks the path. Success
        // sets the date and then the aligned time. Failure reads the radio's clock and corrects
        // it. Timeout or a stop request does nothing further.
        val firstResult: ResponseStatus? =
            if (!isStopRequest)
                sendTimeHmsCommand(civCommand, inputModel, inputSerialAdapter, false, 2)
            else
                ResponseStatus.Failure

        if (!isStopRequest && firstResult != ResponseStatus.Timeout) {
            if (firstResult == ResponseStatus.Success) {
                // 日付が変わる直前なら、日付が変わるまで待つ
                var now = LocalDateTime.now()
                // Waits out the rest of the minute when within three seconds of midnight, so the
                // date goes out after the day has changed. For example, 23:59:58 waits 60 - 58 = 2
                // s.
                if (now.hour == 23 && now.minute == 59 && now.second >= 57) {
                    val waitSeconds = (60 - now.second).toLong()
                    log("[*] 秒コマンド送信前の待ち (" + waitSeconds + "ミリ秒)")
                    delay(waitSeconds * 1000)
                }
                var result = sendDateCommand(civCommand, inputModel, inputSerialAdapter, false, 2)
                if (result == ResponseStatus.Success) {
                    now = LocalDateTime.now()
                    // Checked again because the date send and its retries take time and may have
                    // reached 23:59:57.
                    if (now.hour == 23 && now.minute == 59 && now.second >= 57) {
                        val waitSeconds = (60 - now.second).toLong()
                        log("[*] 秒コマンド送信前の待ち (" + waitSeconds + "秒)")
                        delay(waitSeconds * 1000)
                    }
                    // Only this final HMS send waits for the second boundary.
                    result = sendTimeHmsCommand(civCommand, inputModel, inputSerialAdapter, true, 2)
                }
                isDone = result == ResponseStatus.Success
            } else if (firstResult == ResponseStatus.Failure) {
                // 無線機の日付と時刻を読み出す
                var dateStatus: ResponseStatus? = null
                var radioDate: CivDate? = null
                val dateDelay = getCommandDelay(baudRate)
                // Date and time are read in two separate requests. The comparison below needs both
                // to be non-null; otherwise nothing is set and state stays 7.
                runBlocking {
                    val response = civCommand.getDate(inputModel, dateDelay)
                    dateStatus = response.first
                    radioDate = response.second
                }
                var timeStatus: ResponseStatus? = null
                var radioTime: CivTime? = null
                val timeDelay = getCommandDelay(baudRate)
                runBlocking {
                    val response = civCommand.getTime(inputModel, timeDelay)
                    timeStatus = response.first
                    radioTime = response.second
                }
                val date = radioDate
                val time = radioTime
                if (!isStopRequest && date != null && time != null) {
                    // LocalDateTime.of throws DateTimeException if the radio returns an impossible
                    // field, and that exception propagates out of this method.
                    val radioDateTime = LocalDateTime.of(date.year, date.month, date.day, time.hour, time.minute, time.second)
                    val now = LocalDateTime.now()
                    // The absolute difference in whole seconds treats a radio that is ahead or
                    // behind alike; exactly 60 s still counts as close enough.
                    val abs = Math.abs(ChronoUnit.SECONDS.between(radioDateTime, now))
                    val isSet: Boolean
                    if (abs > 60L) {
                        log("3(A). 返ってきた時間が、±1分より大きい (" + abs + "秒)")
                        var count = 0
                        var hmResult: ResponseStatus? = null
                        // Up to two unaligned hour-minute sends with the same hasOption retry
                        // rule. The date is sent only after one of them succeeds.
                        do {
                            count++
                            log("commandSendTimeHM() - " + count + " 巡目 (最大 2)")
                            val sendTime = LocalDateTime.now()
                            val hmDelay = getCommandDelay(baudRate)
                            runBlocking {
                                hmResult = civCommand.setTimeHM(sendTime, inputModel, hmDelay)
                            }
                        } while ((if (inputModel.hasOption) hmResult != ResponseStatus.Success else hmResult == ResponseStatus.Failure) && !isStopRequest && count < 2)
                        isSet = hmResult == ResponseStatus.Success &&
                                sendDateCommand(civCommand, inputModel, inputSerialAdapter, false, 2) == ResponseStatus.Success
                    } else {
                        log("3(B). 返ってきた時間が、±1分以下 (" + abs + "秒)")
                        // A clock within a minute is left as it is and goes straight to the
                        // minute-aligned send below.
                        isSet = true
                    }
                    isDone = isSet

                    // The aligned send runs only if the port behind the serialAdapter field is
                    // still open.
                    if (!isStopRequest && isSet && serialAdapter?.isOpen == true) {
                        // 次の分の区切りに合わせて時間を送出する
                        var isSent = false
                        var lastSeconds = 0L
                        var status: ResponseStatus? = ResponseStatus.Failure
                        var count = 0
                        do {
                            count++
                            log("1分まって時間送出 - " + count + " 巡目 (最大 2)")
                            val rate = baudRate.rate
                            val byteCount = inputModel.dateCommandBytes.size + 5 + 3
                            // sendDate is second 58 of the current minute plus (2000 - transmit
                            // ms), which is the transmit time before the next minute starts. For
                            // example, a 10 ms estimate gives :58 + 1990 ms = :59.990. setTimeHM
                            // then sends :59.990 + 1 s, whose hour and minute are those of the
                            // next minute.
                            var sendDate = LocalDateTime.now().withSecond(0).withNano(0).plusSeconds(58)
                            sendDate = sendDate.plusNanos((2000L - (9600.0 / rate * (byteCount * 1.04)).toLong()) * 1000 * 1000)
                            log("設定する時間を取得 ("
                                    + sendDate.hour + '時'
                                    + sendDate.minute + '分'
                                    + sendDate.second + '秒'
                                    + sendDate.nano / 1000 / 1000 + "ミリ秒)")
                            val nextDate = sendDate.plusSeconds(1)
                            // When that next minute would be 00:00, the whole schedule moves one
                            // minute later. With a 10 ms estimate, the send then happens at
                            // 00:00:59.990 and carries 00:01.
                            if (nextDate.hour == 0 && nextDate.minute == 0) {
                                sendDate = sendDate.plusMinutes(1)
                            }

                            // Sleeps 10 ms per pass while more than a second remains, and spins
                            // during the last second. It leaves early on a stop request or a
                            // closed port, and status then keeps its previous value.
                            while (!isStopRequest) {
                                val between = ChronoUnit.MILLIS.between(LocalDateTime.now(), sendDate)
                                log("残り (" + between + " ミリ秒)")
                                // If the start time has already passed, for example when the loop
                                // is entered at :59.995, the command goes out on the first check.
                                if (between <= 0L) {
                                    val sendTime = sendDate.plusSeconds(1)
                                    val hmDelay = getCommandDelay(baudRate)
                                    var result: ResponseStatus? = null
                                    runBlocking {
                                        result = civCommand.setTimeHM(sendTime, inputModel, hmDelay)
                                    }
                                    status = result
                                    // With hasOption, a Timeout becomes Failure and is retried;
                                    // without it, a Timeout ends the loop with isSent false.
                                    if (status == ResponseStatus.Timeout) {
                                        if (inputModel.hasOption)
                                            status = ResponseStatus.Failure
                                    } else if (status == ResponseStatus.Success) {
                                        isSent = true
                                    }
                                    break
                                }
                                if (serialAdapter?.isOpen != true)
                                    break
                                // Seconds left, rounded up for the countdown: 2500 ms shows 3 and
                                // 999 ms shows 1. The UI is posted only when this number changes.
                                val seconds = between / 1000 + 1L
                                if (lastSeconds != seconds) {
                                    runOnUiThread(ProgressTextRunnable(this@MainActivity, seconds, inputProgressDialog))
                                    lastSeconds = seconds
                                }
                                if (seconds > 1L)
                                    delay(10L)
                            }
                        } while (status == ResponseStatus.Failure && !isStopRequest && count <= 1)
                        isDone = isSent
                    }
                }
            }
        }

        // Only a completed path moves state to 2; otherwise it keeps 7, or 3 if cancelJob ran.
        if (isDone)
            this@MainActivity.state = 2
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * Sets state and isStopRequest before cancelling the Job, so the polling loops stop even
     * though they never observe coroutine cancellation. A failure in cancel is logged and
     * swallowed.
     */
    public fun cancelJob() {
        state = STATE_CANCELED
        isStopRequest = true
        job?.let {
            try {
                it.cancel(null)
            } catch (e: Exception) {
                log("キャンセル : " + e.message)
            }
        }
    }

    /**
     * Leaving the screen stops the running job and closes the port. isAliveJob is reset, so
     * startSetDateAndTime can launch a new run afterwards.
     */
    override fun onStop() {
        super.onStop()
        job?.let {
            isStopRequest = true
            job?.cancel()
            job = null
        }
        serialAdapter?.let {
            it.close()
            serialAdapter = null
        }
        isAliveJob = false
    }

    /** ログ用メッセージが null でないことを確認する */
    private fun log(message: String?) {
        try {
            requireNotNull(message) { "MessageがNULL" }
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Runs the connection and the setting off the main thread, between the progress dialog and the
     * result dialog.
     */
    class InitAndConnectUsbTask(private val activity: MainActivity) {
        /**
         * with(activity) makes the activity the receiver, so job, isAliveJob, isStopRequest and
         * the dialogs here are the activity's members.
         */
        suspend fun execute() = with(activity) {
            isAliveJob = true
            isStopRequest = false
            // coroutineContext[Job] is the Job of the coroutine launched in startSetDateAndTime,
            // which lets cancelJob and onStop cancel this run.
            job = coroutineContext[Job]
            runOnUiThread(DialogRunnable(this, 0))
            try {
                // Runs inside try, so the dialogs are closed and the flags cleared even when it
                // throws or the coroutine is cancelled.
                initAndConnectUsb()
            } finally {
                job = null
                runOnUiThread {
                    // The progress dialog's show may still be pending.
                    supportFragmentManager.executePendingTransactions()
                    if (progressDialog.isAdded) progressDialog.dismissAllowingStateLoss()
                }
                // Posted after the dismissal runnable, and runnables posted to the main thread run
                // in order, so the result dialog follows the progress dialog's removal.
                runOnUiThread(DialogRunnable(this, 1))
                // Cleared last, after the UI work has been posted.
                isAliveJob = false
            }
        }

        companion object {
            /** Shows what state holds: 1 permission asked, 2 done, 3 cancelled, 4 to 7 errors. */
            @JvmStatic
            fun showConnectResult(activity: MainActivity) {
                // state - 1 is the array index, so the array order must match the state codes. A
                // state of 0, or one larger than the array, throws ArrayIndexOutOfBoundsException.
                // The shown dialog is kept in alertDialog.
                activity.alertDialog = AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(activity.resources.getStringArray(R.array.connect_result)[activity.state - 1])
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    companion object {
        internal const val LICENSE_PATH = "android_asset/licenses.html"

        /**
         * Delay passed to the splash dialog's dismissDelayed in onCreate.
         */
        private const val sleepAtApplicationStartDuration: Long = 1500

        /**
         * Initial value of state. Codes 2 and 7 appear as literals in setDateAndTime, and 3 is set
         * by cancelJob.
         */
        private const val STATE_INITIALIZE = 1
        private const val STATE_CANCELED = 3
    }
}
