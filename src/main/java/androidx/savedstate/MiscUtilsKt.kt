/*
 * Standalone helpers with no shared state: exception suppression and Result-failure wrapping,
 * Material shape, theme and elevation helpers, colour blending and geometry, small list builders,
 * executor creation and shutdown, hex parsing, a monotonic millisecond clock, toolbar title
 * lookup, animator grouping and UI-thread dialog posting. The file-level JvmName makes Java
 * callers see them as static methods of MiscUtilsKt. createFailure produces the value that
 * throwOnFailure rethrows, and an executor from ensureExecutor can later be passed to
 * shutdownAndWait or shutdownWithTimeouts.
 */
@file:JvmName("MiscUtilsKt")

package androidx.savedstate

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import app.license.NamedThreadFactory
import app.progressdialog.DismissOrShowRunnable
import androidx.core.graphics.ColorUtils
import com.google.android.material.resources.MaterialAttributes
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.CornerTreatment
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.EdgeTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import java.time.Duration
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * ==============================================================================================
 * ユーティリティ関数群を定義したファイル
 */

/**
 * [exception]を抑制された例外として追加する。同じ例外の場合は何もしない。
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
fun Throwable.addSuppressed(exception: Throwable) {
  // The identity check is needed because Throwable.addSuppressed throws IllegalArgumentException
  // when an exception is added to itself.
  if (this !== exception) {
    // Delegates to the Kotlin standard library's platform implementation, which the Suppress
    // annotation makes reachable.
    kotlin.internal.IMPLEMENTATIONS.addSuppressed(this, exception)
  }
}

/**
 * 種別に応じた[CornerTreatment]を生成する。1の場合のみ[CutCornerTreatment]、それ以外は[RoundedCornerTreatment]を返す。
 */
fun createStrategy(type: Int): CornerTreatment {
  // Only 1 yields CutCornerTreatment. 0, negatives and any other value all fall back to RoundedCornerTreatment.
  return when (type) {
    CornerFamily.ROUNDED -> RoundedCornerTreatment()
    CornerFamily.CUT -> CutCornerTreatment()
    else -> RoundedCornerTreatment()
  }
}

/**
 * 指定されたテーマ属性ID（themeAttrId）に対応する値を取得する。
 *
 * @param [themeAttrId] 取得したいテーマ属性ID
 * @return 取得した値
 */
fun View.resolveStyleAttr(themeAttrId: Int): Int {
  // resolveOrThrow fails when the current theme lacks the attribute, and the view's class name is
  // passed so that the error names the component.
  return MaterialAttributes.resolveOrThrow(context, themeAttrId, javaClass.canonicalName)
}

/**
 * ２つの色を重ねた色を取得する。
 *
 * @param [mainColor] 下になる色
 * @param [targetColor] [mainColor]に重ねる色
 * @param [ratio] [targetColor]の不透明度に掛ける割合
 * @return 処理後の色
 */
fun blendColor(mainColor: Int, targetColor: Int, ratio: Float): Int {
  // Only the overlay's alpha is scaled and Math.round keeps it an integer: targetColor alpha 200
  // with ratio 0.5 gives alpha 100 before compositing.
  val deltaColor = ColorUtils.setAlphaComponent(targetColor, Math.round(ratio * Color.alpha(targetColor)))
  // The reduced-alpha overlay is drawn over mainColor, so ratio 0 returns mainColor's appearance
  // unchanged.
  return ColorUtils.compositeColors(deltaColor, mainColor)
}

/**
 * 単一要素のリストを生成するユーティリティ
 *
 * @param <T> Type
 * @param singleElement 単一要素
 * @return 単一のリスト
 */
fun <T> singletonList(singleElement: T): List<T> {
  return Collections.singletonList(singleElement)
}

/**
 * リストの要素数に応じて処理を変えるユーティリティ
 *
 * @param <T> Type
 * @receiver 元のリスト
 * @return 要素数が０の場合は空のリスト、１の場合はリストの最初の項目だけを含むリストを返します。それ以外の場合は、元のリストをそのまま返します。
 */
fun <T> List<T>.toSingleOrEmptyList(): List<T> {
  val list = this
  val originalSize: Int = list.size
  // Size 0 and size 1 get new immutable lists, but two or more elements return the receiver
  // itself, so later changes to the original stay visible through the result.
  return when (originalSize) {
    0 -> emptyList()
    1 -> singletonList(list[0])
    else -> list
  }
}

/**
 * 配列の要素数が１つ以上なら、同じ要素を持つリストにする。それ以外は空のリストを返す。
 *
 * @param <T> Type
 * @param elements 元の配列
 * @return 新しいリスト
 */
fun <T> listOfArray(vararg elements: T): List<T> {
  if (elements.size > 0) {
    // Arrays.asList yields a fixed-size list: set works, but add and remove throw
    // UnsupportedOperationException.
    return Arrays.asList(*elements)
  } else {
    return emptyList()
  }
}

/**
 * 指定されたスレッドに対してタイムアウト時間をつけてシャットダウンを行う。
 *
 * @param [executor] 処理対象スレッド
 * @param [timeoutMs]  処理対象スレッドのタイムアウト時間
 */
fun shutdownAndWait(executor: ExecutorService, timeoutMs: Long) {
  // shutdown stops new submissions and still lets queued and running tasks finish.
  executor.shutdown()
  try {
    // If tasks outlast timeoutMs, shutdownNow interrupts running work and drops the queue, and the
    // method returns without waiting again.
    if (!executor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)) {
      Thread.currentThread().name
      executor.shutdownNow()
    } else {
      val text = "スレッドのシャットダウンが完了しました / 実行スレッド名 = " + Thread.currentThread().name
    }
  } catch (e: Exception) {
    val errorText = "スレッドのシャットダウン中に割り込みが発生しました / 実行スレッド名 = " + Thread.currentThread().name
    executor.shutdownNow()
    // Re-raises the interrupt flag, which awaitTermination clears when it throws
    // InterruptedException, so callers can still see it.
    Thread.currentThread().interrupt()
  }
}

/**
 * 指定されたスレッドに対してタイムアウト時間をつけてシャットダウンを行う。
 *
 * @param [threadPoolExecutor] 処理対象スレッド
 * @param [timeoutNormal]  処理対象スレッドのタイムアウト時間
 * @param [timeoutAfterShutdownNow]  shutdownnow()実行後のタイムアウト時間
 */
fun shutdownWithTimeouts(threadPoolExecutor: ExecutorService,
                         timeoutNormal: Duration,
                         timeoutAfterShutdownNow: Duration) {
  threadPoolExecutor.shutdown()
  try {
    // Two phases: a graceful wait of timeoutNormal, then shutdownNow and a second bounded wait
    // whose result is ignored, so 5 s plus 1 s blocks at most about 6 s.
    if (!threadPoolExecutor.awaitTermination(timeoutNormal.toMillis(), TimeUnit.MILLISECONDS)) {
      threadPoolExecutor.shutdownNow()
      threadPoolExecutor.awaitTermination(timeoutAfterShutdownNow.toMillis(), TimeUnit.MILLISECONDS)
    }
  } catch (e: InterruptedException) {
    threadPoolExecutor.shutdownNow()
    Thread.currentThread().interrupt()
  }
}

/**
 * Executorがnull、または終了済みの場合に新しい単一スレッドのExecutorを生成する。
 */
fun ensureExecutor(current: ThreadPoolExecutor?, prefix: String, keepAliveMs: Long): ThreadPoolExecutor {
  // A live executor is returned as is; null, shut-down or terminated ones are replaced by a
  // one-thread pool with an unbounded queue, so tasks run one at a time in order. Callers must
  // keep the returned instance, and the old one is not reused.
  var executor = current
  if (executor == null) {
    Thread.currentThread().name
    executor = ThreadPoolExecutor(1, 1, keepAliveMs,
        TimeUnit.MILLISECONDS, LinkedBlockingQueue(), NamedThreadFactory(prefix))
  } else if (executor.isTerminated || executor.isShutdown) {
    Thread.currentThread().name
    executor = ThreadPoolExecutor(1, 1, keepAliveMs,
        TimeUnit.MILLISECONDS, LinkedBlockingQueue(), NamedThreadFactory(prefix))
  }
  return executor
}

/**
 * 文字列をByte配列に変換する
 *
 * @param [hexString] 対象文字列
 * @return ByteArray
 */
fun String.hexStringToBytes(): ByteArray {
  val hexString = this
  val hexLength = hexString.length
  // Capacity is the chunk count rounded up: length 5 gives 3.
  val strArray = ArrayList<String>((hexLength / 2) + (if (hexLength % 2 == 0) 0 else 1))
  var i = 0
  // The i >= 0 guard stops the loop if i + 2 overflows Int.
  while (i >= 0 && hexLength > i) {
    val endIndex = i + 2
    // Chunks are two characters, and an odd final character stands alone: "abc" gives "ab" and
    // "c".
    val substring = hexString.subSequence(i, if (endIndex < 0 || endIndex > hexLength) hexLength else endIndex)
    strArray.add(substring.toString())
    i = endIndex
  }
  val byteList = ArrayList<Byte>(strArray.size)
  strArray.forEach {
    // Each chunk is parsed as base 16 and toByte keeps the low 8 bits, so "ff" becomes 255 and
    // then -1. Any non-hex character throws NumberFormatException, and an empty string gives an
    // empty array.
    byteList.add(it.uppercase(Locale.getDefault()).toInt(16).toByte())
  }
  return byteList.toByteArray()
}

/**
 * ミリ秒時間を取得する
 *
 * @return ミリ秒を示したlong型の値
 */
fun currentTimeMillisPrecise(): Long {
  val monotonicTimeNanos = System.nanoTime()
  // nanoTime has an arbitrary origin, so these milliseconds are only good for measuring intervals,
  // not wall-clock time.
  return monotonicTimeNanos / 1000000
}

/**
 * ２点間の距離を求めます。
 */
fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
  // hypot avoids overflow in the intermediate squares: (0,0) to (3,4) gives 5.
  return Math.hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()
}

/**
 * [start]から[stop]までを[amount]の割合で線形補間します。
 */
fun lerp(start: Float, stop: Float, amount: Float): Float {
  // amount is not clamped: start 10, stop 20 gives 12.5 at 0.25 and 30 at 2.
  return amount * stop + (1.0f - amount) * start
}

/**
 * 現在のテーマからリソースIDを取得します。
 *
 * @param context コンテキスト
 * @param resId リソースID
 * @param defaultValue 既定の値
 * @return テーマから取得した値
 */
fun resolve(context: Context, resId: Int, defaultValue: Int): Int {
  val value: TypedValue? = MaterialAttributes.resolve(context, resId)
  // Returns TypedValue.data unchanged, which is the usable value for integer, colour and boolean
  // attributes.
  return value?.data ?: defaultValue
}

/**
 * [Toolbar]からタイトル部分に該当する[TextView]を取得します。
 *
 * @param [toolbar] Toolbar
 * @param [title] Toolbarのタイトル
 * @return [TextView]
 */
fun findTitleView(toolbar: Toolbar, title: CharSequence?): TextView? {
  val childViewCount: Int = toolbar.childCount
  // Only direct children are scanned, and the first TextView whose text equals title wins. Null is
  // returned when none matches.
  for (i in 0 until childViewCount) {
    val child: View = toolbar.getChildAt(i)
    if (child is TextView) {
      if (TextUtils.equals(child.text, title)) {
        return child
      }
    }
  }
  return null
}

/**
 * 全アニメーションが終わるまでの長さを持つダミーのアニメーションを先頭に加えて、同時に再生します。
 */
fun playTogether(animatorSet: AnimatorSet, animators: MutableList<Animator>) {
  var totalDuration = 0L
  // The span is the latest end time, that is duration plus startDelay: 300 ms with a 100 ms delay
  // and 500 ms with none gives 500.
  for (i in 0 until animators.size) {
    val animator = animators[i]
    val startDelay = animator.startDelay
    totalDuration = Math.max(totalDuration, animator.duration + startDelay)
  }
  // A 0-to-0 ValueAnimator changes nothing and only fixes the set's length.
  val fakeAnimator: Animator = ValueAnimator.ofInt(0, 0)
  fakeAnimator.duration = totalDuration
  // Inserting at index 0 mutates the caller's list.
  animators.add(0, fakeAnimator)
  animatorSet.playTogether(animators)
}

/**
 * 指定されたダイアログを指定のActivityのメインスレッドで表示する。
 */
fun AlertDialog.Builder.postToUiThread(activity: Activity) {
  // runOnUiThread runs the runnable at once when already on the UI thread and otherwise posts it.
  activity.runOnUiThread(DismissOrShowRunnable(this@postToUiThread))
}

/**
 * Wraps the exception in the standard library's internal Result.Failure, returned as Any.
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
fun createFailure(exception: Throwable): Any = Result.Failure(exception)

/**
 * Rethrows the exception stored by createFailure. Any other value, including null, returns
 * normally.
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
fun throwOnFailure(result: Any?) {
  if (result is Result.Failure) throw result.exception
}

/**
 * 親Viewの[View.getElevation]の合計を[MaterialShapeDrawable]に反映します。
 *
 * @param [view] 影を反映したいView
 */
fun updateElevation(view: View, drawable: MaterialShapeDrawable) {
  drawable.run {
    // Nothing happens unless the drawable's elevation overlay is enabled.
    if (isElevationOverlayEnabled) {
      var elevation = 0f
      var currentParent = view.parent
      // Adds the elevation of every View ancestor up to the first non-View parent: parents at 4
      // and 2 give 6.
      while (currentParent is View) {
        elevation += currentParent.elevation
        currentParent = (currentParent as View).parent
      }
      // The value is written only when it differs from the stored one.
      if (drawable.parentAbsoluteElevation != elevation) {
        drawable.parentAbsoluteElevation = elevation
      }
    }
  }
}

/**
 * Viewの背景が[MaterialShapeDrawable]の場合に、影の不透明度をセットします。また、既存の不透明度から更新されていない場合は反映しません。
 */
fun setShadowAlpha(view: View, alpha: Float) {
  val background = view.background
  // Backgrounds that are not a MaterialShapeDrawable, including null, are left untouched, and the
  // given value is written to the drawable's elevation.
  if (background is MaterialShapeDrawable) {
    background.apply {
      if (elevation != alpha) {
        elevation = alpha
      }
    }
  }
}

/**
 * The base EdgeTreatment draws a plain straight edge.
 */
fun createEdgeTreatment(): EdgeTreatment = EdgeTreatment()
