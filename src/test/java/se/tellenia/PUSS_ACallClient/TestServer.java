/*
 * Starts CallServer in a child JVM from the same Java home, reads its port from the first printed
 * line and has a daemon thread collect every later line in a synchronized log. Tests check that
 * log for lines the server received, push lines through a short extra connection, and launch the
 * app set up for that port and a client name.
 */
package se.tellenia.PUSS_ACallClient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TableLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Runs stubs/CallServer.java in its own process, as its README start command does, and keeps its log. */
class TestServer {
	final Process process;
	final int port;
	final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	TestServer(String... version) throws Exception {
		// Port 0 makes the server choose a free port, and a given version is appended as its
		// optional last argument; the relative paths need the tests to run in the folder holding
		// stubs.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"stubs/CallServer.java", "0", "stubs/callables.txt"));
		command.addAll(List.of(version));
		// Merging stderr into stdout leaves one stream to drain, so the child cannot stall on a
		// full error pipe; the hook kills it when the JVM exits.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = out.readLine();
		// The port is whatever follows the last space of the first line; if the process ends
		// before printing, readLine gives null and this throws.
		port = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) log.add(line);
			} catch (Exception e) {
				log.add(e.toString());
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** True once the server has received a line holding part. */
	boolean received(String part) {
		synchronized (log) {
			// Incoming lines are logged with the "<- " prefix; streaming a synchronizedList needs
			// its lock, or the reader thread's add could break the iteration.
			return log.stream().anyMatch(l -> l.startsWith("<- ") && l.contains(part));
		}
	}

	/** Sends these lines as another connection would, and returns once the server has answered them. */
	void send(String... lines) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			for (String line : lines) out.println(line);
			// The server answers a connection's lines in order, so once the reply to this version
			// query arrives the earlier lines have been handled.
			out.println("¤GETSERVERVERSION:test:0:GETSERVERVERSION¤");
			while (!in.readLine().contains("RETSERVERVERSION")) ;
		}
	}

	/**
	 * Begins behind the licence: the client is registered with the chosen callables (lopnr:row: pairs),
	 * starts and gets the licence dialog; then, holding a valid licence, it goes through a
	 * configuration change and reconnects (RECONNECT) until its call list shows.
	 */
	ActivityController<PUSS_ACallClient> licensedSession(String clientName, String chosen) throws Exception {
		send("¤REGISTERUPATEMACHINE:" + clientName + ":0:Rum:255:id::REGISTERUPATEMACHINE¤",
				"¤POSTCALLABLESLIST:" + clientName + ":0:" + chosen + "POSTCALLABLESLIST¤");
		ActivityController<PUSS_ACallClient> c = launch(clientName);
		waitFor("licensdialogen", () -> shown("Ange licensinformationen"));
		// The licence is not accepted in these tests, so LicensIsValid is set directly and the
		// activity recreated, which then reconnects and shows its call list.
		c.get().LicensIsValid = true;
		c.recreate();
		TableLayout table = c.get().findViewById(R.id.tableLayout1);
		waitFor("samtalslistan", () -> table.getChildCount() > 0);
		return c;
	}

	/** True once an AlertDialog whose message begins with this text has been shown. */
	static boolean shown(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(message)) return true;
		}
		return false;
	}

	/** Launches the app as its launcher does, with the server at 127.0.0.1 and this client name saved. */
	ActivityController<PUSS_ACallClient> launch(String clientName) {
		Context context = RuntimeEnvironment.getApplication();
		// This ANDROID_ID is what the licence dialog shows as the IMEI number, e.g.
		// android-id-kl-lic.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-" + clientName);
		context.getSharedPreferences("PUSS_ACallClient", 0).edit().putString("ServerIPAdress", "127.0.0.1")
				.putInt("ServerPort", port).putString("ClientName", clientName).commit();
		return Robolectric.buildActivity(PUSS_ACallClient.class).setup();
	}

	/** Lets the main looper run the app's messages until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) {
		// A 15 s wall-clock limit; each round first runs all due main-looper messages, since the
		// app's posted work reaches its views only when the paused looper runs.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("väntade förgäves på: " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
