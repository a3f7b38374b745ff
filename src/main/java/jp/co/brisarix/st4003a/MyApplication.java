/*
 * Publishes the running application object in a static field on creation and clears the
 * isInitialized flag.
 */
package jp.co.brisarix.st4003a;

import android.app.Application;

public class MyApplication extends Application {

    public static MyApplication instance;
    public static boolean isInitialized;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isInitialized = false;
    }

}
