/*
 * Robolectric tests of the main activity and its About and settings screens with no call server
 * answering: which missing setting the info line names, the options menu, About's contents,
 * settings kept in the PUSS_ACallClient preferences file, the screen saver and doubled button
 * text. Much app state lives in static fields of PUSS_ACallClient, which the tests set directly;
 * text and deadPort are also used by ServerTest.
 */
package se.tellenia.PUSS_ACallClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the app does without a call server: start, options menu, About, kept settings, screen saver. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * findViewById gives null for an id not in the layout, and that fails here with a
	 * NullPointerException.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PUSS_ACallClient", 0);
	}

	/** A port of this machine with nothing listening. */
	static int deadPort() throws Exception {
		// Port 0 lets the system choose a free port; the socket closes when the try ends, so a
		// connect to the returned port is normally refused.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static ActivityController<PUSS_ACallClient> launch() {
		return Robolectric.buildActivity(PUSS_ACallClient.class).setup();
	}

	@Test
	public void startShowsWhatIsMissing() {
		// The server address is asked for before the client name: with none saved the info names
		// server and port, and with only an address saved the next launch names the client name.
		assertEquals("Tryck Meny - Inställningar och välj Server och Port.", text(launch().get(), R.id.txtInfo));
		prefs().edit().putString("ServerIPAdress", "127.0.0.1").commit();
		assertEquals("Tryck Meny - Inställningar och ställ in Klientnamn.", text(launch().get(), R.id.txtInfo));
	}

	@Test
	public void optionsMenuOpensEachScreen() throws Exception {
		prefs().edit().putString("ServerIPAdress", "127.0.0.1").putInt("ServerPort", deadPort()).commit();
		PUSS_ACallClient a = launch().get();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals(4, menu.size());

		Activity settings = ServerTest.openSettings(a);
		assertEquals("127.0.0.1", ((EditText) settings.findViewById(R.id.edIPAdress)).getText().toString());
		settings.findViewById(R.id.btnCancel).performClick();
		shadowOf(a).clickMenuItem(R.id.about);
		assertEquals(PUSS_About.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.updatelicense);
		assertEquals("Ny licens", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		shadowOf(a).clickMenuItem(R.id.reconnect);
		// Ansluter... is set synchronously by the menu click; the failed attempt shows only after
		// waitFor has let the main looper run, as Ej ansluten! together with an error dialog.
		assertEquals("Ansluter...", text(a, R.id.txtStatus));
		TestServer.waitFor("försöket att ansluta", () -> text(a, R.id.txtStatus).equals("Ej ansluten!"));
		assertEquals("Det gick inte att ansluta med de angivna uppgifterna!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aboutShowsStateAndLicence() {
		prefs().edit().putString("ServerIPAdress", "127.0.0.1").putInt("ServerPort", 4711).commit();
		PUSS_ACallClient a = launch().get();
		PUSS_ACallClient.IMEInumber = "123456789012345";
		ActivityController<PUSS_About> about = Robolectric.buildActivity(PUSS_About.class).setup();
		Activity b = about.get();
		assertEquals("Version: 1.00.5", text(b, R.id.txtVersion));
		assertEquals("Server IP: 127.0.0.1", text(b, R.id.txtServerIP));
		assertEquals("Server Port: 4711", text(b, R.id.txtServerPort));
		assertEquals("IMEInummer: 123456789012345", text(b, R.id.txtIMEUnumber));
		// LicensIsValid is still false here, giving red invalid text; once it is set with a date
		// below, a newly built About shows green.
		assertEquals("Licens: Ogiltig!", text(b, R.id.txtLicensDatum));
		assertEquals(Color.RED, ((TextView) b.findViewById(R.id.txtLicensDatum)).getCurrentTextColor());
		b.findViewById(R.id.btnCancel).performClick();
		assertTrue(b.isFinishing());

		a.LicensIsValid = true;
		a.LicensDatum = "2031-12-31";
		b = Robolectric.buildActivity(PUSS_About.class).setup().get();
		assertEquals("Licens: Giltig till 2031-12-31", text(b, R.id.txtLicensDatum));
		assertEquals(Color.GREEN, ((TextView) b.findViewById(R.id.txtLicensDatum)).getCurrentTextColor());
	}

	@Test
	public void settingsAreKeptOverStopAndConfigurationChange() {
		ActivityController<PUSS_ACallClient> c = launch();
		// Setting the statics directly skips the settings screen; pause and stop must write them
		// to preferences, with ScreenTimer stored unchanged in milliseconds.
		PUSS_ACallClient.SrvIPAdress = "127.0.0.1";
		PUSS_ACallClient.ScreenTimer = 7000;
		PUSS_ACallClient.FPUSSClientData.FriendlyName = "Rum 4";
		c.pause().stop();
		assertEquals("127.0.0.1", prefs().getString("ServerIPAdress", null));
		assertEquals(7000, prefs().getInt("ScreenTimer", 0));
		assertEquals("Rum 4", prefs().getString("FriendlyName", null));
		c.destroy();

		// Clearing the static shows that the next launch reads the address back from preferences
		// rather than keeping the old value.
		PUSS_ACallClient.SrvIPAdress = null;
		c = launch();
		assertEquals("127.0.0.1", PUSS_ACallClient.SrvIPAdress);
		assertEquals("Rum 4", PUSS_ACallClient.FPUSSClientData.FriendlyName);

		// recreate keeps licence state, licence number and the callables list; the table is built
		// from callableresurser, so the item added here becomes its first button.
		c.get().LicensIsValid = true;
		PUSS_ACallClient.LicenseNumber = "licens";
		// PUSSCallListItem is an inner class and needs an enclosing activity; setting CallNamn
		// after add works because the list holds that same object.
		PUSS_ACallClient.callableresurser.add(c.get().new PUSSCallListItem());
		PUSS_ACallClient.callableresurser.get(0).CallNamn = "Läkare";
		c.recreate();
		PUSS_ACallClient b = c.get();
		assertTrue(b.LicensIsValid);
		assertEquals("licens", PUSS_ACallClient.LicenseNumber);
		assertEquals("Läkare", ((Button) ((TableLayout) b.findViewById(R.id.tableLayout1)).getChildAt(0)).getText().toString());
	}

	@Test
	public void screenSaverDimsAfterScreenTimerAndTapRestores() {
		// ScreenSaverValue 7 ends as window brightness 0.07 below, so it is read as a percentage.
		prefs().edit().putInt("ScreenTimer", 5000).putInt("ScreenSaverValue", 7).commit();
		PUSS_ACallClient a = launch().get();
		float bright = a.getWindow().getAttributes().screenBrightness;
		TableLayout table = a.findViewById(R.id.tableLayout1);
		// At 4900 ms, under the 5000 ms timer, the table is still empty; 200 ms later, at 5100 ms,
		// the window is dimmed and one turn-off button has been added.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertEquals(0, table.getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0.07f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		Button off = (Button) table.getChildAt(0);
		assertEquals("Stäng av skärmsläckare", off.getText().toString());
		off.performClick();
		assertEquals(bright, a.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(0, table.getChildCount());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void buttonTextIsExactlyDoubled() {
		launch();
		Activity settings = Robolectric.buildActivity(PUSS_Settings.class).setup().get();
		// A freshly inflated copy gives the layout's own text size, so the check proves the screen
		// doubles whatever the layout sets rather than applying a fixed size; xhdpi makes pixel
		// sizes differ from sp.
		Button fromLayout = LayoutInflater.from(settings).inflate(R.layout.settings, null).findViewById(R.id.btnSave);
		assertEquals(fromLayout.getTextSize() * 2, ((Button) settings.findViewById(R.id.btnSave)).getTextSize(), 0.01f);
		settings.findViewById(R.id.btnCancel).performClick();
		Activity about = Robolectric.buildActivity(PUSS_About.class).setup().get();
		fromLayout = LayoutInflater.from(about).inflate(R.layout.about, null).findViewById(R.id.btnCancel);
		assertEquals(fromLayout.getTextSize() * 2, ((Button) about.findViewById(R.id.btnCancel)).getTextSize(), 0.01f);
	}
}
