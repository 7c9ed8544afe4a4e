/*
 * Base for the SDK's Robolectric tests. Before each test it resets the scripted answers of the
 * login, anti-addiction and ad classes. It then starts GameActivity fully, sends commands through
 * NorroViaManager.onJsonAPI, and reads back the messages the activity recorded and the alert
 * dialogs it shows. Waiting is done by polling: await drains the main looper and sleeps between
 * tries, so answers from other threads, such as the local server's replies, get a chance to post
 * back.
 */
package cn.norrovia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULConfig;
import cn.norrovia.example.GameActivity;

import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd;
import com.eclipsesource.json.JsonObject;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.taptap.sdk.TapLoginHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Plays the game as its users do: GameActivity starts the SDK, JSON calls go in, messages and dialogs come out. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected ActivityController<GameActivity> game;

    @Before
    public void resetStandIns() {
        TapLoginHelper.setNextLogin("local");
        AntiAddictionUIKit.told.clear();
        AntiAddictionUIKit.nextStartupCode = 500;
        GMRewardAd.nextLoadError = null;
        GMRewardAd.nextShow = null;
    }

    protected static JsonObject config() {
        return ULConfig.getConfigJsonObject();
    }

    protected GameActivity start() {
        // setup drives create, start, post-create, resume and visible, so the SDK has already been
        // started when this returns.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        return game.get();
    }

    protected GameActivity restart() {
        // The old activity goes through its whole end before a new one is made. Static state and
        // stored preferences carry over to the new activity.
        game.pause().stop().destroy();
        return start();
    }

    protected static void call(String cmd, String data) {
        // data is spliced in as raw text, so it must already be JSON, such as "{}" or an object
        // with quoted strings.
        NorroViaManager.onJsonAPI("{\"cmd\":\"" + cmd + "\",\"data\":" + data + "}");
    }

    /** The data of each message cmd the game got since it started. */
    protected List<JsonObject> messages(String cmd) {
        // Each recorded message is JSON text with cmd and data. Only the data objects whose cmd
        // matches are kept, in the order they arrived.
        return game.get().messages.stream().map(JsonObject::readFrom)
                .filter(message -> message.get("cmd").asString().equals(cmd))
                .map(message -> message.get("data").asObject()).collect(Collectors.toList());
    }

    protected JsonObject awaitMessage(String cmd, int count) {
        await(() -> messages(cmd).size() >= count);
        // count is 1-based: awaitMessage(cmd, 2) waits until a second such message exists and
        // returns that one.
        return messages(cmd).get(count - 1);
    }

    /** Runs the main thread, with what the network answers meanwhile, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // The deadline is ten seconds of wall-clock time. Background threads keep running in real
        // time while the loop sleeps 20 ms between idles.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    protected static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog counts only while it is showing, so a dismissed dialog reads as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static String awaitDialog(String text) {
        await(() -> dialog() != null && shadowOf(dialog()).getMessage().toString().contains(text));
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Presses the button of the dialog shown that says text. */
    protected static void press(String text) {
        AlertDialog dialog = dialog();
        // Only the negative and positive buttons are searched, the negative one first.
        for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            Button button = dialog == null ? null : dialog.getButton(which);
            if (button != null && text.contentEquals(button.getText())) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // Idling after the click lets the dismissal run. The dialog shown afterward must
                // differ from the pressed one, whether it is now none or a newer dialog.
                assertTrue("dialog still shown", dialog() != dialog);
                return;
            }
        }
        fail("no button " + text);
    }
}
