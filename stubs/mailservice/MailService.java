package mailservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the mail web service that the server's REGISTRATION_URL and PASSWORDCODE_URL point
 * at. It listens on localhost, shows each mail it is asked to send (to, user name, code) on
 * standard output instead of sending it, and answers OK.
 *
 * Start: java -cp cookie-craft.jar mailservice.MailService [port] (default 8025), then
 * REGISTRATION_URL=http://localhost:8025/register? PASSWORDCODE_URL=http://localhost:8025/passwordcode?
 */
public class MailService {
	private final HttpServer server;
	private final List<Map<String, String>> mails = new ArrayList<Map<String, String>>();

	public MailService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> mail = parse(exchange.getRequestURI().getRawQuery());
			mail.put("kind", exchange.getRequestURI().getPath().substring(1));
			synchronized (mails) {
				mails.add(mail);
			}
			System.out.println("Mail to " + mail.get("to") + " for user " + mail.get("username") + ": "
					+ (mail.containsKey("passwordcode") ? "password code " + mail.get("passwordcode") : "activation code " + mail.get("activation")));
			byte[] answer = "OK\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	/** The mails asked for so far, each with its kind (the path), to, username and code. */
	public List<Map<String, String>> getMails() {
		synchronized (mails) {
			return new ArrayList<Map<String, String>>(mails);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		MailService service = new MailService(args.length > 0 ? Integer.parseInt(args[0]) : 8025);
		System.out.println("Mail service stand-in on http://localhost:" + service.getPort() + "/");
	}
}
