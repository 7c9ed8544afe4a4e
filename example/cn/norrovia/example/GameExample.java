/*
 * Drives GameActivity under Robolectric from standard input, one command a line, and prints what
 * passes between game and SDK. play reads a line and sends it to NorroViaManager.onJsonAPI,
 * restarts the activity, calls set, or calls press. After every line it calls settle, which runs
 * the main looper and prints any dialog not printed before. printedDialog is the only state kept
 * between lines; it stops settle from printing one dialog twice.
 */
package cn.norrovia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import cn.norrovia.base.NorroViaManager;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.taptap.sdk.TapLoginHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Plays the game under Robolectric; run by example/run. Each line of standard input is one of:
 * a JSON API call of the game ({"cmd": ..., "data": {...}}); the text of a button of the dialog shown, to
 * press it; "restart", to end the game's activity and start the game again; or "set WHAT VALUE", what the next
 * answer of a stand-in is: login (cancel, error or an account), realname (9002, 1030, 1050 or 1000), adload
 * (an error message), adshow (closeEarly, showFail, videoError or click), ecpm (a number).
 * Each line plays about 20 seconds of game time. Every message of the SDK and every dialog is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * The dialog settle printed last; a showing dialog counts as new only when it is a different
     * object from this one.
     */
    private AlertDialog printedDialog;

    @Test
    public void play() throws Exception {
        // setup runs create, start and resume, so GameActivity.onCreate has called
        // NorroViaManager.init by the next line.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // Lets work posted during startup run, and prints any dialog it shows, before the first
        // input line is read.
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // At most three parts, so the value keeps its inner spaces: "set login a b" gives
            // [set, login, a b].
            String[] words = line.split(" ", 3);
            // JSON is recognized by its first character only; the answer onJsonAPI returns is
            // dropped, and the game sees SDK messages only through its listener.
            if (line.startsWith("{")) {
                System.out.println("game -> sdk: " + line);
                NorroViaManager.onJsonAPI(line);
            } else if (line.equals("restart")) {
                // Destroying the old activity fires its destroy callbacks; the rebuilt activity
                // calls init again, which clears and rebuilds the modules and event listeners.
                game.pause().stop().destroy();
                System.out.println("game restarts");
                game = Robolectric.buildActivity(GameActivity.class).setup();
            } else if (words[0].equals("set") && words.length == 3) {
                set(words[1], words[2]);
            } else if (!line.isEmpty()) {
                // Any other nonempty line is taken as a button label; a blank line only advances
                // time through settle.
                press(line);
            }
            // Runs after every kind of line, so each line advances the game by the same amount.
            settle();
            // finish only marks the activity as finishing; the loop keeps reading, so a later
            // restart can start a new game.
            if (game.get().isFinishing()) {
                System.out.println("game ended");
            }
        }
    }

    /**
     * Unknown targets are reported and ignored; a realname value that is not a number makes
     * parseInt throw, which ends play.
     */
    private static void set(String what, String value) {
        switch (what) {
            case "login":
                TapLoginHelper.setNextLogin(value);
                break;
            case "realname":
                AntiAddictionUIKit.nextStartupCode = Integer.parseInt(value);
                break;
            case "adload":
                // Every load error gets code 3001; only its message comes from the input.
                GMRewardAd.nextLoadError = new AdError(3001, value);
                break;
            case "adshow":
                GMRewardAd.nextShow = value;
                break;
            case "ecpm":
                GMRewardAd.ecpm = value;
                break;
            default:
                System.out.println("nothing to set: " + what);
        }
    }

    /**
     * Only the latest alert dialog is searched, and only while it is showing; a label that matches
     * neither of its buttons prints no button.
     */
    private static void press(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            Button button = dialog == null || !dialog.isShowing() ? null : dialog.getButton(which);
            // contentEquals compares the label with the button's text exactly, case included.
            if (button != null && text.contentEquals(button.getText())) {
                System.out.println("press: " + text);
                button.performClick();
                return;
            }
        }
        System.out.println("no button: " + text);
    }

    /** Runs the game's main thread for a while, network answers included, then prints a new dialog. */
    private void settle() throws InterruptedException {
        // Twenty steps of one simulated second make the twenty seconds a line plays; the real 50
        // ms sleep between steps gives other threads, such as HTTP callbacks, time to post their
        // results to the main looper before the next step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Once printed, a dialog is kept in printedDialog, so later calls skip it until a
        // different dialog is shown.
        if (dialog != null && dialog != printedDialog && dialog.isShowing()) {
            printedDialog = dialog;
            StringBuilder text = new StringBuilder("dialog: " + shadowOf(dialog).getMessage());
            for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                Button button = dialog.getButton(which);
                // getButton can return a button that was never set, with empty text; the length
                // check leaves it out, so a one-button dialog lists only its positive button.
                if (button != null && button.getText().length() > 0) {
                    text.append(" [").append(button.getText()).append("]");
                }
            }
            System.out.println(text);
        }
    }
}
