/*
 * Robolectric tests of the app against one CallServer process shared by the class, covering
 * connect and save, colour, licence, server version, errors, resource choice and the call list
 * over a real TCP socket. The server keeps its state between tests, so each test uses its own
 * client name. waitFor runs the main looper until socket results reach the views.
 */
package se.tellenia.PUSS_ACallClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.tellenia.PUSS_ACallClient.MainScreenTest.deadPort;
import static se.tellenia.PUSS_ACallClient.MainScreenTest.text;
import static se.tellenia.PUSS_ACallClient.TestServer.shown;
import static se.tellenia.PUSS_ACallClient.TestServer.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import java.net.Socket;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the app does against the call server stand-in, started as its own process. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	static TestServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TestServer();
	}

	/** Opens the settings screen from the main screen's menu. */
	static PUSS_Settings openSettings(PUSS_ACallClient a) {
		// Robolectric only records the intent the menu starts, so the settings activity is built
		// from that intent and keeps the extras the app put in it.
		shadowOf(a).clickMenuItem(R.id.settings);
		return Robolectric.buildActivity(PUSS_Settings.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	static void type(android.app.Activity a, int id, Object value) {
		((EditText) a.findViewById(id)).setText(String.valueOf(value));
	}

	static void connect(PUSS_Settings s) {
		// The connect result arrives later, so this waits for the button to read Ansluten instead
		// of asserting at once.
		s.btnConnect.performClick();
		waitFor("Ansluten", () -> s.btnConnect.getText().toString().equals("Ansluten"));
	}

	@Test
	public void settingsConnectCheckAndSave() throws Exception {
		PUSS_ACallClient a = server.launch("").get();
		PUSS_Settings s = openSettings(a);
		s.findViewById(R.id.btnCancel).performClick();
		assertTrue(s.isFinishing());
		assertFalse(PUSS_ACallClient.SettingsVisible);

		s = openSettings(a);
		// Save stays disabled until a connect succeeds; an empty port is refused before any
		// attempt, while a dead port fails only after trying and resets the button to Anslut.
		assertFalse(s.btnSave.isEnabled());
		type(s, R.id.edPort, "");
		s.btnConnect.performClick();
		assertTrue(shown("En port måste väljas!"));
		type(s, R.id.edPort, deadPort());
		s.btnConnect.performClick();
		waitFor("att anslutningen misslyckas", () -> shown("Det gick inte att ansluta med de angivna uppgifterna!"));
		assertEquals("Anslut", s.btnConnect.getText().toString());

		type(s, R.id.edPort, server.port);
		connect(s);
		assertTrue(s.btnSave.isEnabled() && s.btnResurser.isEnabled());
		type(s, R.id.edKlientName, "kl-inst");
		// Missing fields are reported one at a time, place before screen saver time; the time is
		// typed in seconds and stored as 20000 ms.
		s.btnSave.performClick();
		assertEquals("Plats måste väljas!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(s, R.id.edPlace, "Rum 2");
		type(s, R.id.edScreenTimer, "");
		s.btnSave.performClick();
		assertEquals("Skärmsläckartid måste fyllas i!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(s, R.id.edScreenTimer, 20);
		s.btnSave.performClick();
		assertTrue(s.isFinishing());
		assertEquals(20000, PUSS_ACallClient.ScreenTimer);
		waitFor("registreringen", () -> server.received("REGISTERUPATEMACHINE:kl-inst:0:Rum 2:"));
		assertTrue(text(a, R.id.txtStatus).startsWith("Återansluter om"));
	}

	@Test
	public void pickedColourTintsAndIsSentPacked() throws Exception {
		PUSS_ACallClient a = server.launch("").get();
		PUSS_Settings s = openSettings(a);
		connect(s);
		s.findViewById(R.id.btnColour).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// The content frame's first child is the swatch column: child 0 is the client's colour
		// made opaque, child 1 the first fixed colour, red.
		ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(PUSS_ACallClient.FPUSSClientData.Color | 0xFF000000, ((ColorDrawable) swatches.getChildAt(0).getBackground()).getColor());
		swatches.getChildAt(1).performClick();
		assertFalse(picker.isShowing());
		// PorterDuffColorFilter compares colour and mode in equals, so this checks that layer 0 of
		// the button background is multiplied by red.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), ((LayerDrawable) s.findViewById(R.id.btnColour).getBackground()).getDrawable(0).getColorFilter());

		type(s, R.id.edKlientName, "kl-farg");
		type(s, R.id.edPlace, "Rum 3");
		s.btnSave.performClick();
		// Red 0xFFFF0000 packed as 0x00BBGGRR is 0x000000FF, sent as decimal 255 after the place.
		waitFor("färgen packad 0x00BBGGRR", () -> server.received("REGISTERUPATEMACHINE:kl-farg:0:Rum 3:255:"));
	}

	@Test
	public void licenceFromServerIsCheckedAndAskedAgain() throws Exception {
		// This registers kl-lic with that licence text before launch; the app then asks for a
		// licence, and the refusal from the stubbed UnlockComponent is shown as well.
		server.send("¤REGISTERUPATEMACHINE:kl-lic:0:Rum:255:id:ogiltig:REGISTERUPATEMACHINE¤");
		PUSS_ACallClient a = server.launch("kl-lic").get();
		waitFor("licensdialogen", () -> shown("Ange licensinformationen (IMEInummer: android-id-kl-lic)"));
		assertTrue(shown("UnlockComponent"));
		ShadowDialog.reset();

		a.licinput.setText("ABCDEF");
		// OK runs the check again, which still fails, so Ny licens is asked for once more, with
		// the typed code kept and the licence still invalid.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown("UnlockComponent"));
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ny licens", shadowOf(again).getTitle().toString());
		assertEquals("ABCDEF", a.licinput.getText().toString());
		assertFalse(a.LicensIsValid);
	}

	@Test
	public void olderServerVersionIsRefused() throws Exception {
		new TestServer("1.0.0.6").launch("kl-gammal");
		waitFor("versionsdialogen", () -> shown("Fel serverversion: 1.0.0.6! Minst 1007 behövs."));
	}

	@Test
	public void unknownClientIsToldAndKeepAliveIsAnswered() throws Exception {
		// A 1000 ms ReconnectTimer brings the KEEPALIVE exchange soon; kl-okand is unknown to the
		// server, whose error 001 fills the info line until KEEPALIVE has gone through.
		RuntimeEnvironment.getApplication().getSharedPreferences("PUSS_ACallClient", 0).edit().putInt("ReconnectTimer", 1000).commit();
		PUSS_ACallClient a = server.launch("kl-okand").get();
		waitFor("felet 001", () -> text(a, R.id.txtInfo).equals(
				"Klienten finns inte i databasen! Tryck Meny - Inställningar och ställ in ett giltigt Klientnamn."));
		waitFor("ekot på KEEPALIVE", () -> server.received("KEEPALIVE:kl-okand:0:KEEPALIVE") && text(a, R.id.txtInfo).isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("", text(a, R.id.txtInfo));
	}

	@Test
	public void resourcesListEveryCallableAndSaveTheChecked() throws Exception {
		// Chosen 1:0: gives callable 1 at position 0 of the server's four; checking position 2 and
		// saving posts 1:0:3:2:, so each pair is lopnr then position, and the main table grows to
		// two buttons.
		PUSS_ACallClient a = server.licensedSession("kl-res", "1:0:").get();
		PUSS_Settings s = openSettings(a);
		s.btnResurser.performClick();
		PUSS_Resurser r = Robolectric.buildActivity(PUSS_Resurser.class, shadowOf(s).getNextStartedActivity()).setup().get();
		ListView list = r.getListView();
		waitFor("alla resurser", () -> list.getCount() == 4);
		assertTrue(list.isItemChecked(0));
		assertFalse(list.isItemChecked(1) || list.isItemChecked(2) || list.isItemChecked(3));
		list.setItemChecked(2, true);
		r.findViewById(R.id.btnSave).performClick();
		assertTrue(r.isFinishing());
		waitFor("den nya listan", () -> ((TableLayout) a.findViewById(R.id.tableLayout1)).getChildCount() == 2);
		assertTrue(server.received("POSTCALLABLESLIST:kl-res:0:1:0:3:2:POSTCALLABLESLIST"));
		s.findViewById(R.id.btnCancel).performClick();
	}

	@Test
	public void callListShowsCalledAndATapCalls() throws Exception {
		// Sent before the session, this CALLING makes callable 2 called on the server, so its
		// button shows a time in red while callable 1 stays white.
		server.send("¤CALLING:2:test:CALLING¤");
		ActivityController<PUSS_ACallClient> c = server.licensedSession("kl-lista", "1:0:2:1:4:3:");
		PUSS_ACallClient a = c.get();
		TableLayout table = a.findViewById(R.id.tableLayout1);
		assertEquals(2, table.getChildCount());
		Button first = (Button) table.getChildAt(0);
		Button second = (Button) table.getChildAt(1);
		assertEquals("Sköterska", first.getText().toString());
		assertEquals(Color.WHITE, first.getCurrentTextColor());
		assertTrue(second.getText().toString().matches("Läkare kallad \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(Color.RED, second.getCurrentTextColor());

		// Tapping an uncalled button sends CALLING for it; the server toggles the state and sends
		// a new call list that replaces the buttons, and tapping the called one toggles it back as
		// a confirmation.
		first.performClick();
		assertEquals("Kallar på Sköterska", text(a, R.id.txtInfo));
		waitFor("listan från servern", () -> table.getChildAt(0) != first);
		assertTrue(server.received("CALLING:1:kl-lista:CALLING"));
		Button called = (Button) table.getChildAt(0);
		assertTrue(called.getText().toString().startsWith("Sköterska kallad "));
		called.performClick();
		assertEquals("Bekräftar Sköterska", text(a, R.id.txtInfo));
		waitFor("listan från servern", () -> table.getChildAt(0) != called);
		assertEquals("Sköterska", ((Button) table.getChildAt(0)).getText().toString());

		// Spara closes the socket and counts down to a reconnect: a tap now is not sent, and
		// the countdown ends with the screen.
		openSettings(a).btnSave.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(a, R.id.txtStatus).startsWith("Återansluter om"));
		((Button) table.getChildAt(0)).performClick();
		assertTrue(shown("Ej ansluten till servern!"));
		assertFalse(openSettings(a).btnSave.isEnabled());
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	@Test
	public void lostConnectionCountsDownOrStops() throws Exception {
		TestServer own = new TestServer();
		PUSS_ACallClient a = own.licensedSession("kl-borta", "1:0:").get();
		// The loop waits up to 5 s, 500 rounds of 10 ms, for the reconnect to replace a.skt; with
		// the server process gone, the tap then finds no connection.
		Socket before = a.skt;
		own.process.destroy();
		own.process.waitFor();
		shadowOf(a).clickMenuItem(R.id.reconnect);
		for (int i = 0; i < 500 && a.skt == before; i++) Thread.sleep(10);
		((TableLayout) a.findViewById(R.id.tableLayout1)).getChildAt(0).performClick();
		assertEquals("Ej ansluten till servern! Kontrollera inställningarna och tryck på Anslut.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		waitFor("nedräkningen", () -> text(a, R.id.txtStatus).startsWith("Ej ansluten, nästa försök om"));
		// A valid licence keeps the countdown to the next attempt going; once it is cleared, 20 s
		// of looper time ends the retrying and the status becomes Ej ansluten!
		a.LicensIsValid = false;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		waitFor("Ej ansluten!", () -> text(a, R.id.txtStatus).equals("Ej ansluten!"));
	}
}
