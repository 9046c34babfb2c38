/*
 * Stand-in for the call server that PUSS_ACallClient talks to over TCP; the real one can't be had.
 * Start: java stubs/CallServer.java <port> <callables file> [server version, 1.0.0.7 if left out]
 * Port 0 takes a free port; the port is printed once it listens, and so is every line in and out.
 * Lines are ISO-8859-1 text framed by ¤ markers, as the client writes and reads them. It keeps its
 * own state: the callables from the file, the clients that REGISTERUPATEMACHINE registers or
 * updates, each client's chosen callables (POSTCALLABLESLIST) and each callable's called state
 * (CALLING), and answers from it.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CallServer {
	static class Callable {
		String name;
		int lopnr;
		String fullName;
		int color;
		int cancelled;
		int called;
		String callTime = "";
	}

	static class Client {
		String place = "";
		String color = "0";
		String imei = "";
		String licence = "";
		List<Integer> chosen = new ArrayList<>();
	}

	private final String version;
	private final Map<Integer, Callable> callables = new LinkedHashMap<>();
	private final Map<String, Client> clients = new HashMap<>();
	/** Each open connection's writer, with the client name it last gave. */
	private final Map<PrintWriter, String> connections = new HashMap<>();

	CallServer(String callablesFile, String version) throws IOException {
		this.version = version;
		for (String line : Files.readAllLines(Paths.get(callablesFile), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split(";");
			Callable c = new Callable();
			c.lopnr = Integer.parseInt(f[0].trim());
			c.name = f[1].trim();
			c.fullName = f[2].trim();
			c.color = Integer.parseInt(f[3].trim());
			c.cancelled = Integer.parseInt(f[4].trim());
			callables.put(c.lopnr, c);
		}
	}

	public static void main(String[] args) throws IOException {
		CallServer server = new CallServer(args[1], args.length > 2 ? args[2] : "1.0.0.7");
		try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]))) {
			System.out.println("CallServer lyssnar på port " + listener.getLocalPort());
			while (true) {
				Socket socket = listener.accept();
				new Thread(() -> server.serve(socket)).start();
			}
		}
	}

	private void serve(Socket socket) {
		PrintWriter out = null;
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1));
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println("<- " + line);
				synchronized (this) {
					answer(out, line);
				}
			}
			System.out.println("anslutning stängd");
		} catch (IOException e) {
			System.out.println("anslutning bruten: " + e.getMessage());
		} finally {
			synchronized (this) {
				connections.remove(out);
			}
		}
	}

	private void answer(PrintWriter out, String line) {
		String[] f = line.replace("¤", "").split(":", -1);
		String command = f[0];
		String name = f.length > 1 ? f[1] : "";
		if (command.equals("CALLING")) name = f[2];
		connections.put(out, name);
		Client client = clients.get(name);
		switch (command) {
		case "GETSERVERVERSION":
			send(out, "¤RETSERVERVERSION:" + version + ":RETSERVERVERSION¤");
			break;
		case "KEEPALIVE":
			send(out, line);
			break;
		case "REGISTERUPATEMACHINE":
			if (client == null) clients.put(name, client = new Client());
			client.place = f[3];
			client.color = f[4];
			client.imei = f[5];
			client.licence = f[6];
			break;
		case "GETALLCALLABLES":
			StringBuilder all = new StringBuilder("¤RETALLCALLABLES:");
			for (Callable c : callables.values()) {
				all.append(c.name).append(':').append(c.lopnr).append(':').append(c.fullName).append(':').append(c.color)
						.append(':').append(c.cancelled).append(':').append(c.called).append(":0:");
			}
			send(out, all + "RETALLCALLABLES¤");
			break;
		case "GETCALLLIST":
		case "RECONNECT":
		case "POSTCALLABLESLIST":
			if (client == null) {
				error(out, "001", "Klienten " + name + " finns inte");
				break;
			}
			if (command.equals("GETCALLLIST")) {
				send(out, "¤PUSSCLIENTDATA:" + name + ":" + client.place + ":" + client.color + ":" + client.imei + ":" + client.licence + ":PUSSCLIENTDATA¤");
			}
			if (command.equals("POSTCALLABLESLIST")) {
				client.chosen.clear();
				for (int i = 3; i + 1 < f.length - 1; i += 2) client.chosen.add(Integer.parseInt(f[i]));
			}
			send(out, callList(client));
			break;
		case "CALLING":
			Callable c = callables.get(Integer.parseInt(f[1]));
			if (c == null) {
				error(out, "002", "Resursen " + f[1] + " finns inte");
				break;
			}
			c.called = 1 - c.called;
			c.callTime = c.called == 1 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) : "";
			for (Map.Entry<PrintWriter, String> e : connections.entrySet()) {
				Client other = clients.get(e.getValue());
				if (other != null && other.chosen.contains(c.lopnr)) send(e.getKey(), callList(other));
			}
			break;
		default:
			error(out, "003", "Okänt kommando " + command);
		}
	}

	private String callList(Client client) {
		StringBuilder list = new StringBuilder("¤RETCALLLIST~");
		for (int lopnr : client.chosen) {
			Callable c = callables.get(lopnr);
			list.append(c.name).append('~').append(c.lopnr).append('~').append(c.fullName).append('~').append(c.color)
					.append('~').append(c.cancelled).append('~').append(c.called).append('~').append(c.callTime).append("~~~0~");
		}
		return list + "RETCALLLIST¤";
	}

	/** The client shows what stands between the 10 characters before and the 11 after it. */
	private void error(PrintWriter out, String code, String text) {
		send(out, "¤RETERROR:ERROR: " + code + " " + text + " :RETERROR¤");
	}

	private static void send(PrintWriter out, String line) {
		System.out.println("-> " + line);
		out.println(line);
		out.flush();
	}
}
