/*
 * Connects the activity to a radio over USB serial and sets up CI-V traffic with it. The adapter
 * is created once and wired both ways to civCommand. The code then scans USB drivers against the
 * RadioModel vendor/product table, asks for permission or opens each device, and keeps the one
 * whose serial string matches a model pattern. With a device kept, it stops the old receive worker
 * and send queue, opens the port and sends model ID requests at each baud rate, with a dialog for
 * a user address as fallback. isStopRequest is checked between steps, so a stop request cuts the
 * sequence short.
 */
package jp.co.brisarix.st4003a

import android.app.PendingIntent
import android.content.Intent
import androidx.savedstate.shutdownAndWait
import civ.command.CivCommand
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialProber
import app.dialogs.CivAddressDialogFragment
import kotlinx.coroutines.runBlocking
import app.license.LogUtil
import civ.connection.SerialPortController
import extensions.toHex
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Sets up the controller once, then finds a USB device from the RadioModel table and matches it by
 * serial string. It then searches baud rates and CI-V addresses for a model ID reply and starts
 * communication. The result is left in state: 1 when permission was requested, 4 when no device
 * was usable, 5 when no radio answered, 6 when the model has no RadioModel mapping.
 */
internal suspend fun MainActivity.initAndConnectUsb() {
    // The callbacks are set only when the adapter is first created, so later calls reuse the same
    // wiring. Bytes read from the port go to civCommand.receive, and everything civCommand sends
    // goes out through the adapter's write.
    if (serialAdapter == null) {
        serialAdapter = SerialPortController(this)
        serialAdapter?.onDataReceived = { data -> civCommand.receive(data) }

        civCommand.sendCallback = { data -> serialAdapter?.write(data) }
    }

    // A pending stop request returns before the port is touched, leaving state as it was.
    if (isStopRequest) return

    serialAdapter?.apply {
        // close() runs before the scan, so every call searches for a device again rather than
        // keeping an earlier port.
        close()
        // ok records whether any driver matched a model. permissionRequested is used only at the
        // end, to choose between state 1 and 4 when ok is false.
        var ok: Boolean = false
        var permissionRequested = false
        val manager = usbManager
        if (manager != null) {

            // Every RadioModel entry adds its vendor/product pair with its driver class, so only
            // devices in that table come back from findAllDrivers.
            val probeTable = ProbeTable()
            SerialPortController.RadioModel.values().forEach {
                probeTable.addProduct(
                    it.vendorId,
                    it.productId,
                    it.driverClass
                )
            }

            val drivers = UsbSerialProber(probeTable).findAllDrivers(manager)

            if (drivers.isNotEmpty()) {
                try {
                    requireNotNull("ドライバ数 : ${drivers.size}") { "MessageがNULL" }
                } catch (e: Exception) {
                    e.message
                }

                for (driver in drivers) {
                    LogUtil.validateLogArgs("UsbSerial", "VID    : ${driver.device.vendorId}")
                    LogUtil.validateLogArgs("UsbSerial", "PID    : ${driver.device.productId}")
                    LogUtil.validateLogArgs("UsbSerial", "ID     : ${driver.device.deviceId}")
                    LogUtil.validateLogArgs("UsbSerial", "Name   : ${driver.device.deviceName}")

                    try {
                        // A device without permission ends the whole driver loop after posting the
                        // broadcast request, so later drivers are not examined in this call. If an
                        // earlier driver already matched, ok stays true and setup continues with
                        // that device.
                        val hasPermission = manager.hasPermission(driver.device)
                        LogUtil.validateLogArgs("UsbSerial", "デバイスへのアクセス許可 : ${if (hasPermission) "YES" else "NO"}")
                        if (!hasPermission) {
                            val intent = Intent("co.jp.icom.usb_permission")
                            val pending = PendingIntent.getBroadcast(context, 0, intent, 0)
                            manager.requestPermission(driver.device, pending)
                            permissionRequested = true
                            break
                        }

                        // openDevice returning null skips this driver without changing ok or the
                        // kept connection.
                        val connection = manager.openDevice(driver.device)
                        if (connection != null) {
                            if (driver.ports.isNotEmpty()) {
                                LogUtil.validateLogArgs("UsbSerial", "ポート数 : ${driver.ports.size}")
                                LogUtil.validateLogArgs("UsbSerial", "Serial : ${connection.serial}")

                                // Models are tried in enum order, and the first pattern matching
                                // the whole serial string is taken, because Regex.matches needs a
                                // full match.
                                for (model in SerialPortController.RadioModel.values()) {
                                    val serial = connection.serial
                                    if (model.pattern.matches(serial)) {
                                        try {
                                            requireNotNull("対象デバイスにマッチ : ${model.pattern.pattern} == ${connection.serial}") { "MessageがNULL" }
                                        } catch (e: Exception) {
                                            e.message
                                        }
                                        // When two attached devices both match, the later one
                                        // wins. For drivers A then B, A's connection is stored
                                        // first, then closed here when B replaces it.
                                        if (ok) this.connection?.close()
                                        this.model = model
                                        this.connection = connection
                                        port = driver.ports[0]
                                        ok = true
                                        // This leaves only the model loop; later drivers are still
                                        // examined and can overwrite model, connection and port.
                                        // An overwritten or unused connection is closed.
                                        break
                                    }
                                }
                            }
                            // Reference identity decides whether to close. A connection that
                            // matched no model, or whose driver had no ports, is closed. The kept
                            // one stays open.
                            if (this.connection !== connection) connection.close()
                        }
                    } catch (e: Exception) {
                        try {
                            requireNotNull("例外エラー : ${e.localizedMessage}") { "MessageがNULL" }
                        } catch (e2: Exception) {
                            e2.message
                        }
                        close()
                        ok = false
                    }
                }
            }
        }

        try {
            requireNotNull("init - USB接続の初期化完了 : ${if (ok) "成功" else "失敗"} -> ${model?.name}") { "MessageがNULL" }
        } catch (e: Exception) {
            e.message
        }

        // CI-V setup runs only with a matched device and no stop request. Otherwise the else
        // branch at the end sets state 1 or 4.
        if (!isStopRequest && ok) {
            // Converts the controller's model enum to the app's RadioModel. Entries not listed
            // give null, which leads to state 6.
            val radioModel = when (model) {
                SerialPortController.RadioModel.IC705 -> RadioModel.IC705
                SerialPortController.RadioModel.IC9700 -> RadioModel.IC9700
                SerialPortController.RadioModel.IC7610 -> RadioModel.IC7610
                SerialPortController.RadioModel.ICR8600 -> RadioModel.ICR8600
                SerialPortController.RadioModel.IC7300 -> RadioModel.IC7300
                SerialPortController.RadioModel.IC7850 -> RadioModel.IC7850
                SerialPortController.RadioModel.IC7851 -> RadioModel.IC7851
                SerialPortController.RadioModel.IC7100 -> RadioModel.IC7100
                SerialPortController.RadioModel.IC7600 -> RadioModel.IC7600
                else -> null
            }
            // The mutable properties are copied to locals so the null checks below can smart-cast
            // them.
            val serialModel = model
            val serialNumber = connection?.serial

            if (!isStopRequest &&
                radioModel != null && serialModel != null && serialNumber != null
            ) {
                // Any earlier reader and queued sends are stopped and both buffers emptied, so
                // leftover bytes cannot be read as the model ID reply. A port that fails to open
                // leaves 4.
                state = 4

                // 受信ワーカーと送信キューを停止して破棄する
                civCommand.readWorker?.let { worker ->
                    (worker.task as CivCommand.ReceiveWorker).cancel()
                    // The worker's onCancel callback runs after cancel(). Then its executor and
                    // the send queue's executor are shut down with 100L and 5000L as the limits
                    // passed to shutdownAndWait.
                    worker.onCancel?.invoke(worker.task)
                    worker.executor?.let { shutdownAndWait(it, 100L) }
                }
                // Clearing readWorker means the cancelled worker can no longer be reached through
                // civCommand.
                civCommand.readWorker = null
                shutdownAndWait(civCommand.sendQueue.executor, 5000L)
                civCommand.sendQueue.clear()
                civCommand.receiveBuffer.clear()

                // localAddress starts as the model's own CI-V address. A successful reply later
                // replaces it with the replying sender.
                civCommand.localAddress = byteArrayOf(radioModel.civAddress)

                // If open() fails, no request is sent and the state 4 set above stays.
                if (!isStopRequest && open()) {
                    // The initial result is Failure with a null sender. If no request runs, for
                    // example on a stop request, the sender check below gives state 5.
                    var civResult = CivCommand.CommandResult(CivCommand.ResponseStatus.Failure, null, null)
                    // This is the address remembered for this serial number. It is read once and
                    // tried before the default addresses at every baud rate.
                    val storedAddress = CivAddressType.store.findCivAddress(serialNumber)

                    // Each baud rate gets retry + 1 rounds. Each round tries the stored address,
                    // then DEFAULT_ADDRESS, then the model's own address. With hasOption true,
                    // retry is 1, so rounds t = 0 and t = 1 run before the next baud rate is set
                    // if every request gets neither Success nor Failure.
                    for (baudRate in serialModel.baudRates) {
                        try {
                            requireNotNull("initUsb - 設定ボーレート : $baudRate bps") { "MessageがNULL" }
                        } catch (e: Exception) {
                            e.message
                        }
                        setBaudRate(baudRate)
                        val retry = if (radioModel.hasOption) 1 else 0
                        var finished = false
                        search@ for (t in 0..retry) {
                            LogUtil.validateLogArgs("MainActivity", "initUsb - ボーレートの探索 ${t + 1} 巡目 (最大 ${retry + 1})")

                            if (storedAddress != null && storedAddress != radioModel.civAddress) {
                                // 記憶値が CI-V アドレスの範囲 (01〜DF) にあるときだけ試す
                                val value = storedAddress.toInt() and 0xFF
                                // The mask makes the signed byte unsigned before the range test. A
                                // stored 0xE0 is -32 as a Byte, becomes 224 after masking, is
                                // above 0xDF (223), and is skipped.
                                if (value in 0x01..0xDF) {
                                    LogUtil.validateLogArgs(
                                        "MainActivity",
                                        "initUsb - ボーレートの探索 (記憶値) : ${"%02X".format(storedAddress)} / $baudRate bps"
                                    )
                                    val address = byteArrayOf(storedAddress)
                                    val timeout = responseTimeout(baudRate)
                                    var response: CivCommand.CommandResult? = null
                                    // runBlocking holds the current thread until requestModelId
                                    // returns with the given timeout for this baud rate.
                                    runBlocking {
                                        response = civCommand.requestModelId(address, timeout)
                                    }
                                    civResult = response as CivCommand.CommandResult
                                    // Failure counts as an answer here as well as Success, so it
                                    // ends the search without trying the other addresses. Only
                                    // Success leads to startCommunication below.
                                    if (civResult.status == CivCommand.ResponseStatus.Success ||
                                        civResult.status == CivCommand.ResponseStatus.Failure
                                    ) {
                                        LogUtil.validateLogArgs(
                                            "MainActivity",
                                            "initUsb - ボーレートの探索完了 (記憶値) : ${"%02X".format(storedAddress)} / $baudRate bps"
                                        )
                                        finished = true
                                        break@search
                                    }
                                }
                            }

                            // A stop request or a closed port skips the remaining requests and
                            // falls through to finished, which ends the baud loop too.
                            if (!isStopRequest && isOpen) {
                                LogUtil.validateLogArgs(
                                    "MainActivity",
                                    "initUsb - ボーレートの探索 (機種指定なし) : ${"%02X".format(CivCommand.DEFAULT_ADDRESS[0])} / $baudRate bps"
                                )
                                val timeout = responseTimeout(baudRate)
                                var response: CivCommand.CommandResult? = null
                                runBlocking {
                                    response = civCommand.requestModelId(CivCommand.DEFAULT_ADDRESS, timeout)
                                }
                                civResult = response as CivCommand.CommandResult
                                // Only a status other than Success or Failure moves on to the
                                // model's own address. An answer from DEFAULT_ADDRESS falls
                                // through to finish the search.
                                if (civResult.status != CivCommand.ResponseStatus.Success &&
                                    civResult.status != CivCommand.ResponseStatus.Failure
                                ) {
                                    if (!isStopRequest && isOpen) {
                                        LogUtil.validateLogArgs(
                                            "MainActivity",
                                            "initUsb - ボーレートの探索 (機種のデフォルト値) : ${"%02X".format(radioModel.civAddress)} / $baudRate bps"
                                        )
                                        val address = byteArrayOf(radioModel.civAddress)
                                        val defaultTimeout = responseTimeout(baudRate)
                                        var defaultResponse: CivCommand.CommandResult? = null
                                        runBlocking {
                                            defaultResponse = civCommand.requestModelId(address, defaultTimeout)
                                        }
                                        civResult = defaultResponse as CivCommand.CommandResult
                                        if (civResult.status != CivCommand.ResponseStatus.Success &&
                                            civResult.status != CivCommand.ResponseStatus.Failure
                                        ) {
                                            // With no answer from the model address, the search
                                            // goes to the next round at the same baud rate. After
                                            // the last round, finished stays false and the next
                                            // baud rate is set.
                                            if (!isStopRequest && isOpen) continue@search
                                        } else {
                                            LogUtil.validateLogArgs(
                                                "MainActivity",
                                                "initUsb - ボーレートの探索完了 (機種のデフォルト値) : ${"%02X".format(radioModel.civAddress)} / $baudRate bps"
                                            )
                                        }
                                    }
                                } else {
                                    LogUtil.validateLogArgs(
                                        "MainActivity",
                                        "initUsb - ボーレートの探索完了 (機種指定なし) : ${"%02X".format(CivCommand.DEFAULT_ADDRESS[0])} / $baudRate bps"
                                    )
                                }
                            }
                            // This is reached when some address answered, or when a stop request
                            // or closed port skipped the requests. Either way, the baud loop also
                            // ends.
                            finished = true
                            break@search
                        }
                        if (finished) break
                    }

                    if (!isStopRequest && isOpen) {
                        // Any status but Success, Failure included, opens the address dialog.
                        if (civResult.status != CivCommand.ResponseStatus.Success) {
                            // ダイアログで設定されたアドレスで再探索するかどうか
                            var searchSetting = false
                            try {
                                var canceled = false
                                // The coroutine stays suspended until onChosenAddress fires. The
                                // dialog is shown on the UI thread, and a null address counts as a
                                // cancel.
                                val chosenAddress = suspendCoroutine<Byte?> { continuation ->
                                    val dialog = CivAddressDialogFragment.newInstance(
                                        serialNumber,
                                        radioModel.civAddress,
                                        radioModel.modelName
                                    )
                                    dialog.onChosenAddress = { address ->
                                        canceled = address == null
                                        continuation.resume(address)
                                    }
                                    runOnUiThread {
                                        dialog.show(supportFragmentManager, "CivAddressDialog")
                                    }
                                }
                                try {
                                    requireNotNull("CI-Vアドレス設定ダイアログの設定結果 : $chosenAddress") { "MessageがNULL" }
                                } catch (e: Exception) {
                                    e.message
                                }
                                if (canceled) {
                                    // On cancel, cancelJob runs and searchSetting stays false, so
                                    // there is no new search. The current civResult still decides
                                    // the state below.
                                    cancelJob()
                                } else {
                                    searchSetting = true
                                }
                            } catch (e: Exception) {
                                try {
                                    requireNotNull("CI-Vアドレス設定ダイアログで例外発生 : ${e.localizedMessage}") { "MessageがNULL" }
                                } catch (e2: Exception) {
                                    e2.message
                                }
                            }

                            // The address the dialog returned is not used here. The address is read
                            // again from CivAddressType.store.findCivAddress for this serial number.
                            val settingAddress = CivAddressType.store.findCivAddress(serialNumber)
                            // The search is repeated only after the dialog was confirmed, and only
                            // for an address that differs from the model default and lies in
                            // 01..DF. The same mask and range rule applies as for the stored
                            // address.
                            if (!isStopRequest && searchSetting &&
                                settingAddress != null && settingAddress != radioModel.civAddress
                            ) {
                                val value = settingAddress.toInt() and 0xFF
                                if (value in 0x01..0xDF) {
                                    for (baudRate in serialModel.baudRates) {
                                        try {
                                            requireNotNull("initUsb - 設定ボーレート : $baudRate bps") { "MessageがNULL" }
                                        } catch (e: Exception) {
                                            e.message
                                        }
                                        setBaudRate(baudRate)
                                        val retry = if (radioModel.hasOption) 1 else 0
                                        var finished = false
                                        // Each round sends one request to the chosen address.
                                        // Success or Failure ends the search, and anything else
                                        // goes to the next round while the port stays open.
                                        search@ for (t in 0..retry) {
                                            LogUtil.validateLogArgs("MainActivity", "initUsb - ボーレートの探索 ${t + 1} 巡目 (最大 ${retry + 1})")
                                            LogUtil.validateLogArgs(
                                                "MainActivity",
                                                "initUsb - ボーレートの探索 (設定値) : ${"%02X".format(settingAddress)} / $baudRate bps"
                                            )
                                            val address = byteArrayOf(settingAddress)
                                            val timeout = responseTimeout(baudRate)
                                            var response: CivCommand.CommandResult? = null
                                            runBlocking {
                                                response = civCommand.requestModelId(address, timeout)
                                            }
                                            civResult = response as CivCommand.CommandResult
                                            if (civResult.status != CivCommand.ResponseStatus.Success &&
                                                civResult.status != CivCommand.ResponseStatus.Failure
                                            ) {
                                                if (!isStopRequest && isOpen) continue@search
                                            } else {
                                                LogUtil.validateLogArgs(
                                                    "MainActivity",
                                                    "initUsb - ボーレートの探索完了 (設定値) : ${"%02X".format(settingAddress)} / $baudRate bps"
                                                )
                                            }
                                            finished = true
                                            break@search
                                        }
                                        if (finished) break
                                    }
                                }
                            }
                        }

                        // The settings are read once here and passed to startCommunication when
                        // the reply is a success.
                        val settings = connectionSettings
                        var status = CivCommand.ResponseStatus.Failure
                        // A null sender means no station replied, so state becomes 5 whatever the
                        // status. Otherwise the reply's status decides the outcome.
                        if (civResult.sender == null) {
                            state = 5
                        } else {
                            status = civResult.status
                        }
                        if (status == CivCommand.ResponseStatus.Success) {
                            try {
                                requireNotNull(
                                    "機種ID取得コマンド - 成功 (送り先アドレスに ${civResult.sender?.let { it.toHex() }} を設定)"
                                ) { "MessageがNULL" }
                            } catch (e: Exception) {
                                e.message
                            }
                            // The replying station's address replaces the model default set before
                            // the search.
                            civResult.sender?.let { civCommand.localAddress = it }
                            if (!isStopRequest) {
                                // Inside apply, this is the adapter, so the activity's property is
                                // named explicitly. Communication starts only if the port is still
                                // open.
                                if (this@initAndConnectUsb.serialAdapter?.isOpen == true) {
                                    startCommunication(radioModel, this, settings)
                                }
                            }
                        } else {
                            state = 5
                        }
                    }
                }
            } else {
                // State 6 covers a model with no RadioModel mapping, and also a null model or
                // serial string.
                state = 6
            }
        } else {
            // This runs when no device matched or a stop was requested. 1 means a permission
            // dialog is pending, and 4 means no usable device was found.
            state = if (permissionRequested) 1 else 4
        }
    }
}
