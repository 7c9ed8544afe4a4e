/*
 * Starts the SDK from onCreate with a listener that prints each SDK message and appends it to
 * messages, a copy-on-write list, so messages added from any calling thread can be read without a
 * lock.
 */
package cn.norrovia.example;

import android.app.Activity;
import android.os.Bundle;

import cn.norrovia.base.NorroViaManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's part: starts the SDK and prints each message that the SDK sends it.
 */
public class GameActivity extends Activity {
    public final List<String> messages = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NorroViaManager.init(this, json -> {
            System.out.println("sdk -> game: " + json);
            messages.add(json);
        });
    }
}
