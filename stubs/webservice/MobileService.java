/*
 * STAND-IN for the app's web service (Mobile.asmx), written from the app's own requests: one small
 * HTTP server on 127.0.0.1 that tests and the start run in place of the real service. It keeps its
 * own users, issues session tokens at Login and checks them where the app sends one, keeps calendar
 * events in memory (added, changed and deleted by EditCalendarEvent and DeleteCalendarEvent), and
 * answers the list options, a month's events, event details, a state's upcoming open meetings, the
 * video list, the public video and the help text. It serves the thumbnail, video and slide files
 * that its video list names, generated here, and records EmailContact requests.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileService implements HttpHandler {
	/** Username to password and member id. */
	private static final Object[][] USERS = { { "1001", "owner1", 1001, "pat@example.com" }, { "2002", "owner2", 2002, "lee@example.com" } };
	private static final String[] COUNTRIES = { "United States", "Canada" };
	/** States of country 1, then of country 2; a state's id is its place here plus one. */
	private static final String[][] STATES = { { "AL", "CA", "FL", "GA", "IL", "NY", "TX" }, { "AB", "BC", "ON", "QC" } };
	/** Title, language, group, and the number of slides (0 for a video). */
	private static final Object[][] VIDEOS = { { "Getting Started", "English", "Business Basics", 0 },
			{ "Primeros Pasos", "Spanish", "Business Basics", 0 }, { "Product Overview", "English", "Products", 11 },
			{ "Success Stories", "English", "Business Basics", 0 }, { "Productos", "Spanish", "Products", 0 } };

	private static MobileService running;

	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Map<Integer, JSONObject> events = new TreeMap<Integer, JSONObject>();
	/** EmailContact requests, in arrival order. */
	public final List<JSONObject> contacts = new ArrayList<JSONObject>();
	private int nextEventId = 1;

	/** Starts the service once per JVM on the port in the "stub.port" system property. */
	public static synchronized MobileService start() throws IOException, JSONException {
		if (running == null) {
			running = new MobileService();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port")), 0);
			server.createContext("/", running);
			server.start();
		}
		return running;
	}

	private MobileService() throws JSONException {
		// Open meetings (no member) over the coming days in a few states, one already past, and a
		// seminar; times are whole hours from now, in Eastern time.
		long hour = System.currentTimeMillis() / 3600000L * 3600000L;
		Object[][] seeds = { { "Open Meeting", "Atlanta", 4, 26 }, { "Open Meeting", "Savannah", 4, 50 },
				{ "Open Meeting", "Macon", 4, 3 }, { "Open Meeting", "Dallas", 7, 28 }, { "Open Meeting", "Austin", 7, -30 },
				{ "Seminar", "Orlando", 3, 72 } };
		for (Object[] seed : seeds) {
			JSONObject event = new JSONObject().put("MemberID", 0).put("Type", seed[0]).put("Title", seed[0] + " in " + seed[1])
					.put("Description", "").put("IsAllDay", false).put("TimeZoneID", 8).put("Location", "Community Center")
					.put("LocationAddress", "1 Main St").put("LocationCity", seed[1]).put("LocationCountryID", 1)
					.put("LocationStateID", seed[2]).put("LocationZip", "").put("LocationNonUSPostalCode", "");
			long start = hour + (Integer) seed[3] * 3600000L;
			save(event.put("Start", start / 1000).put("End", start / 1000 + 7200));
		}
	}

	private void save(JSONObject event) throws JSONException {
		if (event.optInt("ID") == 0)
			event.put("ID", nextEventId++);
		events.put(event.getInt("ID"), event);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		try {
			if (path.startsWith("/files/")) {
				send(exchange, "application/octet-stream", file(path.substring(7)));
				return;
			}
			JSONObject request = new JSONObject(read(exchange.getRequestBody()));
			JSONObject reply = answer(path.substring(path.lastIndexOf('/') + 1), request, base);
			send(exchange, "application/json; charset=utf-8", reply.toString().getBytes("UTF-8"));
		}
		catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	private synchronized JSONObject answer(String method, JSONObject request, String base) throws Exception {
		JSONObject data = request.optJSONObject("Data");
		if (method.equals("Login")) {
			JSONObject credentials = request.getJSONObject("Credentials");
			for (Object[] user : USERS) {
				if (user[0].equals(credentials.optString("Username")) && user[1].equals(credentials.optString("Password"))) {
					String token = UUID.randomUUID().toString();
					sessions.put(token, (Integer) user[2]);
					return new JSONObject().put("Error", "").put("SessionToken", token).put("UserEmail", user[3]);
				}
			}
			return error("Invalid IBO number or password.");
		}
		if (method.equals("GetPublicVideo"))
			return new JSONObject().put("VideoUrl", base + "/files/video/public.mp4");
		if (method.equals("GetHelpText"))
			return new JSONObject().put("HelpText", "Log in with your IBO number and owner password. The BWW Video tab"
					+ " plays an introduction; after logging in, the Calendar, Library, Favorites and Prospects tabs open.");
		if (method.equals("EmailContact")) {
			contacts.add(request);
			return new JSONObject().put("d", "Contact information for " + request.optString("FirstName") + " was sent.");
		}

		Integer member = data == null ? null : sessions.get(data.optString("Token"));
		if (member == null)
			return error("Your session has expired. Please log in again.");

		if (method.equals("GetCalendarListOptions")) {
			JSONArray countries = new JSONArray(), states = new JSONArray(), timezones = new JSONArray();
			for (int c = 0, id = 1; c < COUNTRIES.length; c++) {
				countries.put(new JSONObject().put("ID", c + 1).put("Name", COUNTRIES[c]));
				for (String code : STATES[c])
					states.put(new JSONObject().put("ID", id++).put("CountryID", c + 1).put("Code", code));
			}
			for (int offset = -12; offset <= 14; offset++)
				timezones.put(new JSONObject().put("TimezoneID", offset + 13).put("DisplayName", String.format("(UTC%+03d:00)", offset)).put("TimezoneOffset", offset));
			return new JSONObject().put("Countries", countries).put("States", states).put("Timezones", timezones);
		}
		if (method.equals("GetCalendarEvents")) {
			JSONArray list = new JSONArray();
			for (JSONObject event : events.values()) {
				Calendar wall = wallTime(event, event.getLong("Start"));
				int memberId = event.getInt("MemberID");
				if ((memberId == 0 || memberId == member) && wall.get(Calendar.MONTH) + 1 == data.getInt("Month") && wall.get(Calendar.YEAR) == data.getInt("Year"))
					list.put(listed(event).put("ID", event.get("ID")).put("MemberID", memberId).put("Title", event.get("Title"))
							.put("IsAllDay", event.get("IsAllDay")).put("Type", event.get("Type")));
			}
			return new JSONObject().put("Error", "").put("CalendarEvents", list);
		}
		if (method.equals("GetUpcomingOpenMeetings")) {
			JSONArray list = new JSONArray();
			for (JSONObject event : events.values())
				if (event.getString("Type").equals("Open Meeting") && event.getInt("LocationStateID") == data.getInt("StateId")
						&& event.getLong("Start") * 1000 >= System.currentTimeMillis())
					list.put(listed(event).put("EventId", event.get("ID")).put("City", event.get("LocationCity")));
			return new JSONObject().put("Error", "").put("OpenMeetings", list);
		}

		JSONObject event = events.get(data.optInt("ID"));
		if (method.equals("GetCalendarEventDetails"))
			return event == null ? error("Event not found.") : new JSONObject(event.toString()).put("Error", "");
		if (event != null && event.getInt("MemberID") != member)
			return error("You can only change your own events.");
		if (method.equals("DeleteCalendarEvent")) {
			if (event == null)
				return error("Event not found.");
			events.remove(event.getInt("ID"));
			return new JSONObject().put("Error", "").put("WasDeleted", true);
		}
		if (method.equals("EditCalendarEvent")) {
			if (event == null && data.getInt("ID") != 0)
				return error("Event not found.");
			if (event == null)
				event = new JSONObject().put("MemberID", member).put("Type", "Personal");
			// Start and end arrive as UTC wall times.
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			event.put("Start", format.parse(data.getString("StartDate")).getTime() / 1000)
					.put("End", format.parse(data.getString("EndDate")).getTime() / 1000)
					.put("IsAllDay", Boolean.parseBoolean(data.getString("IsAllDay")));
			for (String key : new String[] { "Title", "Description", "Location", "LocationAddress", "LocationCity", "LocationZip", "LocationNonUSPostalCode" })
				event.put(key, data.optString(key));
			for (String key : new String[] { "LocationCountryID", "LocationStateID" })
				event.put(key, data.optInt(key));
			event.put("TimeZoneID", data.getInt("TimeZoneID"));
			save(event);
			return new JSONObject().put("Error", "").put("ID", event.get("ID"));
		}
		if (method.equals("GetVideoList")) {
			JSONArray list = new JSONArray();
			for (int v = 0; v < VIDEOS.length; v++) {
				JSONObject video = new JSONObject().put("Title", URLEncoder.encode((String) VIDEOS[v][0], "UTF-8"))
						.put("Language", VIDEOS[v][1]).put("Group", VIDEOS[v][2]).put("ThumbnailUrl", base + "/files/thumb/" + v + ".png");
				int slides = (Integer) VIDEOS[v][3];
				if (slides == 0)
					video.put("LowResUrl", base + "/files/video/" + v + "-low.mp4").put("HighResUrl", base + "/files/video/" + v + "-high.mp4");
				else {
					JSONArray urls = new JSONArray();
					for (int s = 0; s < slides; s++)
						urls.put(base + "/files/slides/" + v + "/" + s + ".png");
					video.put("SlideshowUrls", urls);
				}
				list.put(video);
			}
			return new JSONObject().put("Error", "").put("Videos", list);
		}
		throw new IllegalArgumentException("No such method: " + method);
	}

	/** The timing fields that both event listings carry. */
	private JSONObject listed(JSONObject event) throws JSONException {
		int offset = event.getInt("TimeZoneID") - 13;
		SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
		format.setTimeZone(wallTime(event, 0).getTimeZone());
		return new JSONObject().put("UtcOffset", offset).put("Start", event.getLong("Start")).put("End", event.getLong("End"))
				.put("DbStart", format.format(event.getLong("Start") * 1000)).put("DbEnd", format.format(event.getLong("End") * 1000));
	}

	/** The given time (seconds) as a calendar in the event's own time zone. */
	private static Calendar wallTime(JSONObject event, long seconds) throws JSONException {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(String.format("GMT%+03d:00", event.getInt("TimeZoneID") - 13)), Locale.US);
		calendar.setTimeInMillis(seconds * 1000);
		return calendar;
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("Error", message);
	}

	/** Thumbnails and slides are solid images, a colour each; a video is 64 KB of text. */
	private static byte[] file(String name) throws IOException {
		if (name.endsWith(".png")) {
			BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			Graphics graphics = image.getGraphics();
			graphics.setColor(new Color(name.hashCode() & 0xFFFFFF));
			graphics.fillRect(0, 0, 160, 120);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		}
		StringBuilder video = new StringBuilder();
		while (video.length() < 65536)
			video.append("stand-in video ").append(name).append('\n');
		return video.toString().getBytes("UTF-8");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
