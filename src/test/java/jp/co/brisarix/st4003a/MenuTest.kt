/*
 * Exercises two toolbar menu items. The policy item must start an ACTION_VIEW intent for the
 * policy address string. The licence item shows a progress dialog while a WebView loads the
 * bundled licenses.html, then shows an AlertDialog holding that WebView. RecordingShadowWebView
 * stands in for Robolectric's WebView shadow and records the WebView, so the test can fire
 * onPageFinished itself, because Robolectric loads no page.
 */
package jp.co.brisarix.st4003a

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.dialogs.ProgressDialogHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class MenuTest {
    private val app = AppDriver()

    @After
    fun close() = app.close()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun policyOpensItsAddress() {
        shadowOf(app.activity).clickMenuItem(R.id.action_policy)
        // Robolectric records started activities instead of launching them, and this takes the
        // recorded intent.
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(app.activity.getString(R.string.url_security_policy), intent.dataString)
    }

    @Test
    fun licenceDialogShowsThePageOnceItHasLoaded() {
        shadowOf(app.activity).clickMenuItem(R.id.action_license)
        idle()
        assertTrue(ProgressDialogHelper.progressDialog.isAdded)
        val web = RecordingShadowWebView.last
        assertEquals("file:///android_asset/licenses.html", web.lastLoadedUrl)
        assertTrue(app.activity.assets.open("licenses.html").reader().readText().contains("Apache License"))

        // Simulates the load finishing, through the client the activity set on its WebView.
        web.webViewClient.onPageFinished(web.view, web.lastLoadedUrl)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // A shared root view shows that the WebView sits inside the shown dialog's window.
        assertSame(dialog.window!!.decorView, web.view.rootView)
        assertFalse(ProgressDialogHelper.progressDialog.isAdded)

        // A second finish shows no second dialog.
        val shown = ShadowDialog.getShownDialogs().size
        web.webViewClient.onPageFinished(web.view, web.lastLoadedUrl)
        idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }
}
