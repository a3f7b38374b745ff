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
 * config.element makes the later calls skip it.
 */
public final class LicenseWebViewClient extends WebViewClient {

    public final Ref.BooleanRef config;

    public final androidx.appcompat.app.AlertDialog.Builder activityCallback;

    public final Activity activity;

    public final Ref.ObjectRef<Job> responseHolder;

    public LicenseWebViewClient(final String tag, final Ref.BooleanRef config, final androidx.appcompat.app.AlertDialog.Builder activityCallback, final Activity activity, final Ref.ObjectRef<Job> responseHolder) {
        super();
        this.config = config;
        this.activityCallback = activityCallback;
        this.activity = activity;
        this.responseHolder = responseHolder;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
        // The progress state is finished on every call, even after the one-time block has run.
        ProgressDialogHelper.progressState.onLoadFinished();
        if(!config.element) {
            // Set before the rest of the block so a callback re-entering here cannot run it twice.
            config.element = true;
            MiscUtilsKt.postToUiThread(activityCallback, this.activity);

            {
                final String message_ = ("オープンソースライセンスダイアログ表示 2 : " + (new Timestamp(System.currentTimeMillis())) + " / " + (responseHolder.element == null ? null : responseHolder.element.isActive()));
                if (message_ == null) {
                    try {
                        throw new IllegalArgumentException("Message" + "がNULL".toString());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }

            {
                // The held job may be absent. Once the dialog is shown, it is cancelled only if
                // present.
                if (responseHolder.element != null) {
                    responseHolder.element.cancel(null);
                }
            }
            {
                final String message_ = (("タイムアウト処理のキャンセル 2 : " + (responseHolder.element == null ? null : responseHolder.element.isActive())));
                if (message_ == null) {
                    try {
                        throw new IllegalArgumentException("Message" + "がNULL".toString());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
        }
        // The default result is returned, so link handling itself is left unchanged.
        return super.shouldOverrideUrlLoading(webView, webResourceRequest);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String s) {
        ProgressDialogHelper.progressState.onLoadFinished();
        if(!config.element) {
            config.element = true;
            MiscUtilsKt.postToUiThread(activityCallback, this.activity);

            {
                final String message_ = ("オープンソースライセンスダイアログ表示 3 : " + (new Timestamp(System.currentTimeMillis())) + " / " + (responseHolder.element == null ? null : responseHolder.element.isActive()));
                if (message_ == null) {
                    try {
                        throw new IllegalArgumentException("Message" + "がNULL".toString());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }

            {
                if (responseHolder.element != null) {
                    responseHolder.element.cancel(null);
                }
            }
            {
                final String message_ = (("タイムアウト処理のキャンセル 3 : " + (responseHolder.element == null ? null : responseHolder.element.isActive())));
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
        // super runs before the shared logic, as in the other callbacks, which call it last.
        super.onPageFinished(webView, url);
        ProgressDialogHelper.progressState.onLoadFinished();
        if(!config.element) {
            config.element = true;
            MiscUtilsKt.postToUiThread(activityCallback, this.activity);

            {
                final String message_ = ("オープンソースライセンスダイアログ表示 1 : " + (new Timestamp(System.currentTimeMillis())) + " / " + (responseHolder.element == null ? null : responseHolder.element.isActive()));
                if (message_ == null) {
                    try {
                        throw new IllegalArgumentException("Message" + "がNULL".toString());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }

            {
                if (responseHolder.element != null) {
                    responseHolder.element.cancel(null);
                }
            }
            {
                final String message_ = (("タイムアウト処理のキャンセル 1 : " + (responseHolder.element == null ? null : responseHolder.element.isActive())));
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
        // Only the log message is built here. Progress and the one-time block wait for a finish or
        // override callback.
        super.onPageStarted(webView, url, bitmap);
    }
}
