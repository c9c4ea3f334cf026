/*
 * Robolectric tests drive MainActivity as a user would: they click its buttons and menu, send USB
 * data as broadcasts and answer its dialogs, then read views, the default shared preferences,
 * started intents and a local HTTP server. Each test gets a fresh, fully set-up activity from
 * start(). The helpers chain into measure(), which goes back to the start page and opens the USB
 * detection page. It then sends data, picks a toxin in the dialog and runs the main looper past
 * the progress phase, so every check after it sees the finished result.
 */
package com.tortania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can move the activity through pause and resume; activity is the instance it
     * controls.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        // setup() runs create, start, resume and visible, so the views exist and the data receiver
        // is registered before any test step.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startPageShowsItsButtonsAndListensForData() {
        for (int id : new int[] {R.id.teamButton, R.id.wikiButton, R.id.toxinInfoButton, R.id.detectButton}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // A non-empty list of receivers for the data intent shows the activity listens for USB
        // data as soon as it starts.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(USBConnectionManager.DATA_RECEIVED_INTENT)).isEmpty());
    }

    @Test
    public void webButtonsOpenTheirAddresses() {
        int[] buttons = {R.id.teamButton, R.id.wikiButton, R.id.toxinInfoButton};
        String[] keys = {"MainActivity.WEB_TEAM", "MainActivity.WEB_WIKI", "MainActivity.WEB_TOXIN"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // Started intents queue up in order, so reading the next one right after each click
            // ties each intent to its button.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Messages.getString(keys[i]), intent.getDataString());
            assertTrue(intent.getDataString().startsWith("http"));
        }
    }

    @Test
    public void missingMessageIsMarked() {
        // A key with no message comes back wrapped in exclamation marks instead of failing.
        assertEquals("!MainActivity.NONE!", Messages.getString("MainActivity.NONE"));
    }

    @Test
    public void chooseTheLink() {
        activity.findViewById(R.id.detectButton).performClick();
        // Pressing OK with no link chosen keeps the choice page, with its txtChoose text, on
        // screen.
        activity.findViewById(R.id.btnOK).performClick();
        assertNotNull(activity.findViewById(R.id.txtChoose));

        ((RadioGroup) activity.findViewById(R.id.radioGroup2)).check(R.id.radioBT);
        activity.findViewById(R.id.btnOK).performClick();
        // The radioBT choice leads to a page whose next button starts disabled; the back menu item
        // then returns to the start page.
        assertFalse(activity.findViewById(R.id.buttonNxt).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.action_back);

        openDetection();
        assertEquals(Messages.getString("MainActivity.INSTR.INPUT_CAPSULE"), text(R.id.tVInstruction));
        assertTrue(activity.findViewById(R.id.bDetect).isShown());
    }

    @Test
    public void receiverStopsOnPauseAndWorksOnResume() {
        USBConnectionManager usb = activity.usb;
        send("12");
        assertEquals("12", new String(usb.getResult()));
        // After pause() the 34 is not delivered, so the result stays 12; after resume() the 56
        // replaces it.
        controller.pause();
        send("34");
        assertEquals("12", new String(usb.getResult()));
        controller.resume();
        send("56");
        assertEquals("56", new String(usb.getResult()));
    }

    @Test
    public void measurementIsPrintedStoredAndShownByRange() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // radio1 is the Ochratoxin choice; the text is RESULT1, the number, RESULT2 and the toxin
        // name, and the first measurement is stored under key 0.
        measure("1000", R.id.radio1);
        assertEquals(Messages.getString("MainActivity.RESULT1") + 1000 + Messages.getString("MainActivity.RESULT2")
                + "Ochratoxin", text(R.id.tVInstruction));
        assertEquals("1000 of Ochratoxin", prefs.getString("0", null));
        assertEquals(R.drawable.gruener_haken, shownImage());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pBDone).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bDetect).getVisibility());
        assertTrue(activity.findViewById(R.id.bInfo).isShown());

        // 1000 gives gruener_haken, 1001 gives b01 and 2001 gives a01, so the image changes
        // between 1000 and 1001 and again between 1001 and 2001.
        measure("1001", R.id.radio5);
        assertEquals(R.drawable.b01, shownImage());
        measure("2001", R.id.radio0);
        assertEquals(R.drawable.a01, shownImage());
        // The third result text ends with the previous measurement after RESULT3, and the third
        // measurement is stored under key 2.
        assertTrue(text(R.id.tVInstruction).endsWith(Messages.getString("MainActivity.RESULT3") + "1001 of Fusarium"));
        assertEquals("2001 of Aflatoxin", prefs.getString("2", null));
    }

    @Test
    public void noDataGivesZeroAndCancelDoesNothing() {
        openDetection();
        activity.findViewById(R.id.bDetect).performClick();
        // The negative button cancels; idling 4 seconds, longer than measure() waits, shows that
        // no measurement was started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(activity.findViewById(R.id.bDetect).isShown());
        assertEquals(Messages.getString("MainActivity.INSTR.INPUT_CAPSULE"), text(R.id.tVInstruction));

        // With no data sent the result reads 0, which shows the same image as 1000.
        measure(null, R.id.radio2);
        assertTrue(text(R.id.tVInstruction).startsWith(Messages.getString("MainActivity.RESULT1") + 0));
        assertEquals(R.drawable.gruener_haken, shownImage());
    }

    @Test
    public void infoOpensTheMeaning() {
        measure("5", R.id.radio3);
        activity.findViewById(R.id.bInfo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.meaning), shadowOf(dialog).getTitle());
    }

    @Test
    public void resultImageDrawsAGraphOfTheStoredResults() {
        // Two earlier results under keys 0 and 1; the new 1000 is stored after them and becomes
        // the third bar.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("0", "500 of Patulin").putString("1", "1500 of Ergot").commit();
        measure("1000", R.id.radio4);
        activity.findViewById(R.id.result).performClick();
        LinearLayout graph = activity.findViewById(R.id.LInfo);
        // One bar per stored result; 1500 is the tallest, so 500 and 1000 give a third and two
        // thirds of its height, e.g. 300, 100 and 200 pixels, within 1 for integer rounding.
        assertEquals(3, graph.getChildCount());
        int top = graph.getChildAt(1).getLayoutParams().height;
        assertEquals(top / 3, graph.getChildAt(0).getLayoutParams().height, 1);
        assertEquals(top * 2 / 3, graph.getChildAt(2).getLayoutParams().height, 1);
    }

    @Test
    public void measurementIsReportedToTheServer() throws Exception {
        BlockingQueue<String> reports = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free port, which is read back below to build the
        // activity's path.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/report", exchange -> {
            String report = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            // The report is queued only after the response is sent, so a report seen by the test
            // has been answered with 200.
            reports.add(report);
        });
        server.start();
        try {
            // The measurement report is expected under /report of this base address.
            activity.path = "http://localhost:" + server.getAddress().getPort() + "/";
            measure("1234", R.id.radio0);
            // Waits up to 20 seconds, since the handler runs on the server's own thread; the
            // assertion message shows what arrived.
            String report = reports.poll(20, TimeUnit.SECONDS);
            assertTrue(report, report.startsWith("POST "));
            // Skips the method and its space to parse the JSON body.
            JSONObject json = new JSONObject(report.substring(5));
            assertEquals("1234", json.getString("result"));
            assertTrue(json.has("reporter") && json.has("date"));
        } finally {
            // stop(0) frees the port at once, even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void backShowsTheStartPageAgain() {
        openDetection();
        shadowOf(activity).clickMenuItem(R.id.action_back);
        assertTrue(activity.findViewById(R.id.detectButton).isShown());
        // The detection views are gone from the view tree, not just hidden, and the receiver still
        // takes data afterwards.
        assertNull(activity.findViewById(R.id.bDetect));
        send("77");
        assertEquals("77", new String(activity.usb.getResult()));
    }

    /**
     * Goes from the start page through the link choice to the USB detection page; the start page
     * must be showing.
     */
    private void openDetection() {
        activity.findViewById(R.id.detectButton).performClick();
        ((RadioGroup) activity.findViewById(R.id.radioGroup2)).check(R.id.radioUSB);
        activity.findViewById(R.id.btnOK).performClick();
    }

    /** A measurement as a user makes it: from the start page through USB to the result. */
    private void measure(String data, int toxin) {
        // Going back first lets measure() start from any page and be called several times in one
        // test.
        shadowOf(activity).clickMenuItem(R.id.action_back);
        openDetection();
        if (data != null) {
            send(data);
        }
        activity.findViewById(R.id.bDetect).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) dialog.findViewById(R.id.radioGroup1)).check(toxin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive click; the progress bar is then shown, and idling 3
        // seconds more lets the result replace it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.pBDone).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Delivers data as the USB manager's broadcast would, then idles the looper so the receiver
     * has run before the caller checks the result.
     */
    private void send(String data) {
        activity.sendBroadcast(new Intent(USBConnectionManager.DATA_RECEIVED_INTENT)
                .putExtra("primavera.arduino.intent.extra.DATA", data.getBytes()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shownImage() {
        // Robolectric records which resource a drawable was created from, so shown images are
        // compared by resource id.
        return shadowOf(((ImageView) activity.findViewById(R.id.result)).getDrawable()).getCreatedFromResId();
    }
}
