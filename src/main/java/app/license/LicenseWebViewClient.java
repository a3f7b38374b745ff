/*
 * Reacts to a license page loading in a WebView by doing one-time work on the first of three
 * callbacks: page finished, or either overload of URL override. Every such callback tells the
 * shared ProgressDialogHelper dialog that loading finished. Only the first one also passes
 * dialogBuilder and activity to postToUiThread and cancels the pending timeout job. The flag and
 * the job live in Kotlin Ref boxes held by reference, so the code that built this client and this
 * client read and write the same values.
 */
package app.license;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.savedstate.MiscUtilsKt;

import app.dialogs.ProgressDialogHelper;

import java.sql.Timestamp;

import kotlin.jvm.internal.Ref;

import kotlinx.coroutines.Job;

/**
 * The first of onPageFinished or either shouldOverrideUrlLoading overload runs the one-time block.
 * dialogShown.element makes the later calls skip it.
 */
public final class LicenseWebViewClient extends WebViewClient {

    /**
     * The box is shared, not copied, so setting it here is seen by every holder of the same box. A
     * box that is already true when the client is built suppresses the one-time block in all three
     * callbacks.
     */
    public final Ref.BooleanRef dialogShown;

    /**
     * This class never creates or shows a dialog from the builder itself; it only hands the
     * builder, with activity, to postToUiThread, at most once.
     */
    public final androidx.appcompat.app.AlertDialog.Builder dialogBuilder;

    public final Activity activity;

    /**
     * The element may still be null when a callback fires, so each use checks it first; the job
     * cancelled is whichever one is stored at the moment of the first callback.
     */
    public final Ref.ObjectRef<Job> timeoutJob;

    public LicenseWebViewClient(final String tag, final Ref.BooleanRef dialogShown, final androidx.appcompat.app.AlertDialog.Builder dialogBuilder, final Activity activity, final Ref.ObjectRef<Job> timeoutJob) {
        super();
        this.dialogShown = dialogShown;
        this.dialogBuilder = dialogBuilder;
        this.activity = activity;
        this.timeoutJob = timeoutJob;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
        // This runs before the flag test, so the progress dialog is told loading finished on every
        // override, even after the one-time block has run.
        ProgressDialogHelper.progressDialog.onLoadFinished();
        if(!dialogShown.element) {
            // The flag is set before the post and the cancel, so any later callback that reads it
            // skips both.
            dialogShown.element = true;
            MiscUtilsKt.postToUiThread(dialogBuilder, this.activity);

            {
                final String message_ = ("オープンソースライセンスダイアログ表示 2 : " + (new Timestamp(System.currentTimeMillis())) + " / " + (timeoutJob.element == null ? null : timeoutJob.element.isActive()));
                if (message_ == null) {
                    try {
                        throw new IllegalArgumentException("Message" + "がNULL".toString());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }

            {
                if (timeoutJob.element != null) {
                    // A null cause cancels with the default cancellation exception; the null check
                    // covers a timeout that was never started or not yet stored.
                    timeoutJob.element.cancel(null);
                }
            }
            {
                final String message_ = (("タイムアウト処理のキャンセル 2 : " + (timeoutJob.element == null ? null : timeoutJob.element.isActive())));
                if (message_ == null) {
                    try {
                        throw new IllegalArgumentException("Message" + "がNULL".toString());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
        }
        // Returning the base result keeps WebViewClient's default navigation decision; this
        // override only adds side effects.
        return super.shouldOverrideUrlLoading(webView, webResourceRequest);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String s) {
        // The String overload repeats the same steps, so whichever overload the WebView calls
        // first runs the block.
        ProgressDialogHelper.progressDialog.onLoadFinished();
        if(!dialogShown.element) {
            dialogShown.element = true;
            MiscUtilsKt.postToUiThread(dialogBuilder, this.activity);

            {
                final String message_ = ("オープンソースライセンスダイアログ表示 3 : " + (new Timestamp(System.currentTimeMillis())) + " / " + (timeoutJob.element == null ? null : timeoutJob.element.isActive()));
                if (message_ == null) {
                    try {
                        throw new IllegalArgumentException("Message" + "がNULL".toString());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }

            {
                if (timeoutJob.element != null) {
                    timeoutJob.element.cancel(null);
                }
            }
            {
                final String message_ = (("タイムアウト処理のキャンセル 3 : " + (timeoutJob.element == null ? null : timeoutJob.element.isActive())));
                if (message_ == null) {
                    try {
                        throw new IllegalArgumentException("Message" + "がNULL".toString());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
        }

        return super.shouldOverrideUrlLoading(webView, s);
    }

    @Override
    public void onPageFinished(final WebView webView, final String url) {
        // Here the base method runs first, then the same notify-then-once sequence as the two
        // overrides.
        super.onPageFinished(webView, url);
        ProgressDialogHelper.progressDialog.onLoadFinished();
        if(!dialogShown.element) {
            dialogShown.element = true;
            MiscUtilsKt.postToUiThread(dialogBuilder, this.activity);

            {
                final String message_ = ("オープンソースライセンスダイアログ表示 1 : " + (new Timestamp(System.currentTimeMillis())) + " / " + (timeoutJob.element == null ? null : timeoutJob.element.isActive()));
                if (message_ == null) {
                    try {
                        throw new IllegalArgumentException("Message" + "がNULL".toString());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }

            {
                if (timeoutJob.element != null) {
                    // Same cancellation as in the overrides; after it, isActive on the job reports
                    // false.
                    timeoutJob.element.cancel(null);
                }
            }
            {
                final String message_ = (("タイムアウト処理のキャンセル 1 : " + (timeoutJob.element == null ? null : timeoutJob.element.isActive())));
                if (message_ == null) {
                    try {
                        throw new IllegalArgumentException("Message" + "がNULL".toString());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
        }
    }

    @Override
    public void onPageStarted(final WebView webView, final String url, final Bitmap bitmap) {
        {
            final String message_ = ("onPageStarted - ライセンスファイルの読み込みを開始 : " + (new Timestamp(System.currentTimeMillis())));
            if (message_ == null) {
                try {
                    throw new IllegalArgumentException("Message" + "がNULL".toString());
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
        // Page start touches neither the flag, the progress dialog nor the job; only the finish
        // and override callbacks do.
        super.onPageStarted(webView, url, bitmap);
    }
}
