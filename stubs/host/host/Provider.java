package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the VPN provider, which can't be had here. Its account service answers on
 * 127.0.0.1: POST /login (user, pass) and POST /servers (user), 200 with the answer or 403 with
 * the reason. Each online server's address gets a VPN gateway: it reads the user and password,
 * answers "OK <tunnel address>" or the reason it refuses, then sends each packet back.
 * Accounts (user:password) and servers (country,name,address,online) are read from stubs/data
 * at each request.
 */
public class Provider {
	static final Path DATA = Paths.get("stubs", "data");
	private static int sLastClient = 1;

	/** Starts the service and the gateways, unless this process serves them already. */
	public static synchronized void start(int accountPort, int gatewayPort) throws IOException {
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", accountPort), 0);
		} catch (BindException e) {
			return;
		}
		http.createContext("/", Provider::account);
		http.start();
		for (String line : lines("servers.txt")) {
			String[] fields = line.split(",");
			if (fields.length >= 4 && fields[3].equals("1"))
				gateway(new ServerSocket(gatewayPort, 50, InetAddress.getByName(fields[2])));
		}
	}

	private static List<String> lines(String file) throws IOException {
		return Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8);
	}

	private static String password(String user) throws IOException {
		for (String line : lines("accounts.txt")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).equals(user))
				return line.substring(colon + 1);
		}
		return null;
	}

	private static void account(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String user = form.getOrDefault("user", "");
		String password = password(user);
		String path = exchange.getRequestURI().getPath();
		int code = 403;
		String body;
		if (!path.equals("/login") && !path.equals("/servers")) {
			code = 404;
			body = "Not found";
		} else if (password == null) {
			body = "Unknown account: " + user;
		} else if (path.equals("/servers")) {
			code = 200;
			body = String.join("\n", lines("servers.txt"));
		} else if (password.equals(form.get("pass"))) {
			code = 200;
			body = "OK";
		} else {
			body = "Wrong password";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static void gateway(ServerSocket server) {
		daemon(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					daemon(() -> serve(client));
				}
			} catch (IOException e) {
				// the gateway has stopped
			}
		});
	}

	private static void serve(Socket client) {
		try (client) {
			DataInputStream in = new DataInputStream(client.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
			String user = in.readUTF();
			String pass = in.readUTF();
			if (!pass.equals(password(user))) {
				out.writeUTF("Login refused for " + user);
				out.flush();
				return;
			}
			synchronized (Provider.class) {
				sLastClient = sLastClient % 254 + 1;
				out.writeUTF("OK 10.8.0." + sLastClient + "/24");
			}
			out.flush();
			byte[] packet = new byte[65535];
			while (true) {
				int length = in.readUnsignedShort();
				in.readFully(packet, 0, length);
				out.writeShort(length);
				out.write(packet, 0, length);
				out.flush();
			}
		} catch (IOException e) {
			// the client has gone
		}
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}
}
