/*
 * Activity callbacks a module may implement. NorroViaManager forwards only onStart, onResume,
 * onPause, onStop and onDestroy, from the activity's lifecycle callbacks; it never calls the
 * others.
 */
package cn.norrovia.base.myinterface;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * A module that follows the game activity's lifecycle.
 */
public interface ULILifeCycle {
    void onAttachedToWindow();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onCreate();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onPause();

    void onRestart();

    void onResume();

    void onStart();

    void onStop();

    void onBackPressed();

    void onWindowFocusChanged(boolean hasFocus);
}
