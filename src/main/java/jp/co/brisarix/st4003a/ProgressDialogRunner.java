/*
 * A Runnable that shows the activity's progress dialog fragment under the tag "ProgressDialog", so
 * the call can be queued wherever a Runnable is accepted.
 */
package jp.co.brisarix.st4003a;

public final class ProgressDialogRunner implements Runnable
{
    public final MainActivity activity;
    public ProgressDialogRunner(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        this.activity.progressDialog.show(this.activity.getSupportFragmentManager(), "ProgressDialog");
    }
}
