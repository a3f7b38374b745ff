/*
 * Runs a timeout: after 30 seconds it stops the shared progress dialog. If no license dialog was
 * shown yet, it posts the builder to the activity's UI thread. The Ref holders let the caller and
 * this coroutine share the flag and the job.
 */
package app.license

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.savedstate.postToUiThread
import app.dialogs.ProgressDialogHelper
import java.sql.Timestamp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

suspend fun licenseDialogCoroutine(dialogShown: Ref.BooleanRef,
                                   dialogBuilder: AlertDialog.Builder,
                                   activity: Activity,
                                   timeoutJob: Ref.ObjectRef<Job?>){
  val text: String? = "タイムアウト処理を開始 : " + Timestamp(System.currentTimeMillis())
  if (text == null) {
    try {
      throw IllegalArgumentException("MessageがNULL")
    } catch (e: Exception) {
      e.message
    }
  }
  // delay is cancellable, so cancelling the job during the wait skips all later steps.
  delay(30000)
  ProgressDialogHelper.progressDialog.stop()
  if (!dialogShown.element) {
    // The flag is set before posting, so any later check sees the dialog as shown.
    dialogShown.element = true
    dialogBuilder.postToUiThread(activity)
    val text: String? = "オープンソースライセンスダイアログ表示 4 : " + Timestamp(System.currentTimeMillis()) + " / " + timeoutJob.element?.isActive
    if (text == null) {
      try {
        throw IllegalArgumentException("MessageがNULL")
      } catch (e: Exception) {
        e.message
      }
    }
  }
}
