/*
 * Stand-in for the race-data servers that the app reaches through Config.HTTP_DATA_SERVER, HTTPS_DATA_SERVER,
 * FANTASY_SERVER and COUPON_SERVER: the data host (tours/<id>/xml/..., tours_images/..., images/..., apps/...),
 * the fantasy registration API (/welnetra/fantasy/...), the partner coupon check (/welnetra/coupons/redeem) and a
 * geo lookup (/geo, read by util/GeoChecker). It listens on 127.0.0.1 only and serves the sample data under
 * stubs/data as it is on disk, except that in a text file the token ${SERVER} becomes its own address
 * (http://127.0.0.1:<port>, the port chosen at start); fantasy teams live in memory. The coupon check never
 * grants a subscription: the stand-in issues no coupons, so every code is refused.
 *
 * Fantasy calls (GET, parameters as FantasyInfo sends them; every call needs tour_id, email and key):
 *   registerteam?tour_id&email&name&riderbibs&nationality&key&freeTrial[&riderDataRides]
 *       -> <result id="N">success</result>, or <result>reason</result> with reason one of FantasyInfo's:
 *          invalid_key, unknown (no such tour, no email or name), team_not_complete (no bibs),
 *          team_not_legal (a bib not in the tour's teams or listed twice), team_already_exists
 *   suspendteam / unsuspendteam / unregisterteam -> <result>success</result> or <result>team_does_not_exist</result>
 *   restoreteam -> <team id="N"><name/><email/><nationality/><riderBibs/></team> or <result>team_does_not_exist</result>
 * The suspended flag only changes server state (the app keeps its own flag and sends no listener).
 * Coupon check: redeem?coupon&key -> <result>0</result> (no expiration time granted), <result>invalid_key</result>
 *   or <result>error</result> (no coupon).
 * Geo: /geo -> plain text "US", or "US,CA" with a region, from setGeo (default "US", no region).
 *
 * Manual use: java stubs.server.RaceDataServer [port] [dataRoot]   (port 0 = any; root defaults to stubs/data)
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public class RaceDataServer
{
	/** In a served text file, stands for the stand-in's own address. */
	private static final String SERVER_TOKEN = "${SERVER}";

	private final File root;
	private HttpServer server;
	private ExecutorService executor;

	private volatile String geoCountry = "US";
	private volatile String geoRegion = "";

	/** Registered fantasy teams by tour id and lower-case e-mail. */
	private final Map<String, FantasyTeam> fantasyTeams = new HashMap<>();
	private long nextFantasyTeamID = 1;

	private static class FantasyTeam
	{
		long id;
		String name, email, nationality, riderBibs;
		boolean suspended;
	}

	public RaceDataServer()
	{
		this(new File(System.getProperty("racedata.root", "stubs/data")));
	}

	public RaceDataServer(File root)
	{
		this.root = root.getAbsoluteFile();
	}

	/** Starts listening on 127.0.0.1 (port 0 = any free port) and returns the bound port. */
	public int start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serveFile);
		server.createContext("/welnetra/fantasy/", this::fantasy);
		server.createContext("/welnetra/coupons/", this::coupons);
		server.createContext("/geo", this::geo);
		executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "RaceDataServer"); t.setDaemon(true); return t; });
		server.setExecutor(executor);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop()
	{
		if (server != null) server.stop(0);
		if (executor != null) executor.shutdownNow();
		server = null;
		executor = null;
	}

	/** The country and region that /geo reports. */
	public void setGeo(String country, String region)
	{
		geoCountry = country != null ? country : "";
		geoRegion = region != null ? region : "";
	}

	// ---------------------------------------------------------------------------------------------
	// files

	private void serveFile(HttpExchange ex) throws IOException
	{
		String method = ex.getRequestMethod();
		if (!method.equals("GET") && !method.equals("HEAD")) { reply(ex, 405, "text/plain", "method not allowed"); return; }
		File file = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
		// Only files inside the data root are served.
		if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile())
		{
			reply(ex, 404, "text/plain", "not found");
			return;
		}
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		ex.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
		byte[] body = Files.readAllBytes(file.toPath());
		String type = contentType(file.getName());
		if (type.startsWith("text/"))
			body = new String(body, StandardCharsets.UTF_8).replace(SERVER_TOKEN, "http://127.0.0.1:" + server.getAddress().getPort()).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		if (method.equals("HEAD"))
		{
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	private static String contentType(String name)
	{
		String n = name.toLowerCase(Locale.US);
		if (n.endsWith(".xml")) return "text/xml; charset=utf-8";
		if (n.endsWith(".json")) return "application/json; charset=utf-8";
		if (n.endsWith(".html")) return "text/html; charset=utf-8";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".mp4")) return "video/mp4";
		return "application/octet-stream";
	}

	// ---------------------------------------------------------------------------------------------
	// fantasy

	private void fantasy(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String call = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> q = query(ex);
		String answer;
		synchronized (fantasyTeams)
		{
			switch (call)
			{
				case "registerteam": answer = registerTeam(q); break;
				case "suspendteam": answer = setSuspended(q, true); break;
				case "unsuspendteam": answer = setSuspended(q, false); break;
				case "unregisterteam": answer = unregisterTeam(q); break;
				case "restoreteam": answer = restoreTeam(q); break;
				default: reply(ex, 404, "text/plain", "not found"); return;
			}
		}
		reply(ex, 200, "text/xml; charset=utf-8", answer);
	}

	/** The reason the call is refused before the team is looked at, or null when it may go on. */
	private String checkCommon(Map<String, String> q)
	{
		if (q.getOrDefault("key", "").isEmpty()) return "invalid_key";
		File tourDir = tourDirectory(q.get("tour_id"));
		if (tourDir == null || !tourDir.isDirectory()) return "unknown";
		if (q.getOrDefault("email", "").trim().isEmpty()) return "unknown";
		return null;
	}

	private String registerTeam(Map<String, String> q)
	{
		String refused = checkCommon(q);
		if (refused != null) return result(refused);
		String name = q.getOrDefault("name", "").trim();
		if (name.isEmpty()) return result("unknown");

		Set<String> bibs = new LinkedHashSet<>();
		List<String> listed = new ArrayList<>();
		for (String bib : q.getOrDefault("riderbibs", "").split(","))
			if (!bib.trim().isEmpty()) listed.add(stripZeros(bib.trim()));
		if (listed.isEmpty()) return result("team_not_complete");
		Set<String> tourBibs = tourBibs(tourDirectory(q.get("tour_id")));
		for (String bib : listed)
			if (!tourBibs.contains(bib) || !bibs.add(bib)) return result("team_not_legal");

		String key = teamKey(q);
		if (fantasyTeams.containsKey(key)) return result("team_already_exists");
		FantasyTeam team = new FantasyTeam();
		team.id = nextFantasyTeamID++;
		team.name = name;
		team.email = q.get("email").trim();
		team.nationality = q.getOrDefault("nationality", "");
		team.riderBibs = String.join(",", bibs);
		fantasyTeams.put(key, team);
		return "<result id=\"" + team.id + "\">success</result>";
	}

	private String setSuspended(Map<String, String> q, boolean suspended)
	{
		String refused = checkCommon(q);
		if (refused != null) return result(refused);
		FantasyTeam team = fantasyTeams.get(teamKey(q));
		if (team == null) return result("team_does_not_exist");
		team.suspended = suspended;
		return result("success");
	}

	private String unregisterTeam(Map<String, String> q)
	{
		String refused = checkCommon(q);
		if (refused != null) return result(refused);
		return result(fantasyTeams.remove(teamKey(q)) != null ? "success" : "team_does_not_exist");
	}

	private String restoreTeam(Map<String, String> q)
	{
		String refused = checkCommon(q);
		if (refused != null) return result(refused);
		FantasyTeam team = fantasyTeams.get(teamKey(q));
		if (team == null) return result("team_does_not_exist");
		return "<team id=\"" + team.id + "\"><name>" + esc(team.name) + "</name><email>" + esc(team.email)
				+ "</email><nationality>" + esc(team.nationality) + "</nationality><riderBibs>" + team.riderBibs
				+ "</riderBibs></team>";
	}

	private static String teamKey(Map<String, String> q)
	{
		return q.get("tour_id").trim() + "|" + q.get("email").trim().toLowerCase(Locale.US);
	}

	private File tourDirectory(String tourID)
	{
		if (tourID == null || !tourID.trim().matches("[0-9]+")) return null;
		return new File(root, "tours/" + tourID.trim() + "/xml");
	}

	/** The bibs of the riders in the tour's teams file (and in a tour file that carries its teams). */
	private static Set<String> tourBibs(File tourDir)
	{
		Set<String> bibs = new LinkedHashSet<>();
		for (String name : new String[] { "teams.xml", "tour_noteams_noroutes.xml" })
		{
			File file = new File(tourDir, name);
			if (!file.isFile()) continue;
			try
			{
				NodeList riders = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("rider");
				for (int i = 0; i < riders.getLength(); i++)
				{
					String bib = ((Element) riders.item(i)).getAttribute("bib");
					if (!bib.isEmpty()) bibs.add(stripZeros(bib));
				}
			}
			catch (Exception e)
			{
				// An unreadable file adds no riders.
			}
		}
		return bibs;
	}

	private static String stripZeros(String bib)
	{
		return bib.replaceFirst("^0+(?=.)", "");
	}

	// ---------------------------------------------------------------------------------------------
	// coupons and geo

	private void coupons(HttpExchange ex) throws IOException
	{
		if (!ex.getRequestURI().getPath().equals("/welnetra/coupons/redeem")) { reply(ex, 404, "text/plain", "not found"); return; }
		Map<String, String> q = query(ex);
		String answer;
		if (q.getOrDefault("key", "").isEmpty()) answer = "invalid_key";
		else if (q.getOrDefault("coupon", "").trim().isEmpty()) answer = "error";
		else answer = "0";	// no coupon was ever issued here, so none grants an expiration time
		reply(ex, 200, "text/xml; charset=utf-8", result(answer));
	}

	private void geo(HttpExchange ex) throws IOException
	{
		if (!ex.getRequestURI().getPath().equals("/geo")) { reply(ex, 404, "text/plain", "not found"); return; }
		reply(ex, 200, "text/plain; charset=utf-8", geoRegion.isEmpty() ? geoCountry : geoCountry + "," + geoRegion);
	}

	// ---------------------------------------------------------------------------------------------
	// helpers

	/** Query parameters; "+" stays a plus sign, since the app only percent-encodes. */
	private static Map<String, String> query(HttpExchange ex)
	{
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null) return q;
		for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			String k = eq >= 0 ? pair.substring(0, eq) : pair;
			String v = eq >= 0 ? pair.substring(eq + 1) : "";
			q.put(decode(k), decode(v));
		}
		return q;
	}

	private static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return s;
		}
	}

	private static String result(String text)
	{
		return "<result>" + esc(text) + "</result>";
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange ex, int status, String type, String text) throws IOException
	{
		byte[] body = (type.startsWith("text/xml") ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text : text).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		RaceDataServer s = args.length > 1 ? new RaceDataServer(new File(args[1])) : new RaceDataServer();
		s.setGeo(System.getProperty("racedata.geo.country", "US"), System.getProperty("racedata.geo.region", ""));
		int bound = s.start(port);
		System.out.println("RaceDataServer: http://127.0.0.1:" + bound + " serving " + s.root);
		Thread.currentThread().join();
	}
}
