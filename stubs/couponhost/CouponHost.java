// Stand-in for the retailer's coupon web service (SOAP 1.1) and the host of its coupon pictures,
// which can't be had here. It serves the catalog and the cards listed in coupons.txt beside it,
// and keeps the coupons clipped to each card while it runs.
// Start it alone from the project's root: java stubs/couponhost/CouponHost.java [port]
package couponhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class CouponHost {
	static final String[] FIELDS = {"couponId", "shortDescription", "requirementDescription", "expirationDate",
			"displayStartDate", "displayEndDate", "totalDownloads", "totalDownloadsAllowed", "enabled", "featured",
			"value", "brandName", "category", "colour"};

	public final Map<Integer, Map<String, String>> coupons = new LinkedHashMap<>();
	public final Set<String> cards = new HashSet<>();
	public final Map<String, Set<Integer>> clipped = new HashMap<>();
	String privateKey;
	HttpServer server;

	/** Reads the data file and serves it on the port, 0 for any free one. */
	public static CouponHost start(int port) throws IOException {
		CouponHost host = new CouponHost();
		for (String line : Files.readAllLines(Paths.get("stubs/couponhost/coupons.txt"), StandardCharsets.UTF_8)) {
			String[] cells = line.split("\\|", -1);
			if (cells[0].equals("key"))
				host.privateKey = cells[1];
			else if (cells[0].equals("card"))
				host.cards.add(cells[1]);
			else if (cells[0].equals("coupon")) {
				Map<String, String> coupon = new LinkedHashMap<>();
				for (int i = 0; i < FIELDS.length; i++)
					coupon.put(FIELDS[i], cells[i + 1]);
				host.coupons.put(Integer.valueOf(cells[1]), coupon);
			}
		}
		host.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		host.server.createContext("/", host::handle);
		host.server.start();
		return host;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		String type = "text/xml; charset=utf-8";
		try {
			if (exchange.getRequestMethod().equals("GET")) {
				body = picture(Integer.parseInt(path.replaceAll("\\D", "")));
				type = "image/png";
			} else
				body = soap(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			status = exchange.getRequestMethod().equals("GET") ? 404 : 500;
			body = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** A PNG in the coupon's own colour; an unknown coupon throws. */
	byte[] picture(int couponId) throws IOException {
		BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		int rgb = Integer.parseInt(coupons.get(couponId).get("colour"), 16);
		for (int x = 0; x < 120; x++)
			for (int y = 0; y < 80; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	synchronized byte[] soap(String request) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element body = (Element) factory.newDocumentBuilder().parse(new InputSource(new StringReader(request)))
				.getElementsByTagNameNS("*", "Body").item(0);
		Element call = firstElement(body.getFirstChild());
		Map<String, String> parameters = new TreeMap<>();
		for (Element e = firstElement(call.getFirstChild()); e != null; e = firstElement(e.getNextSibling()))
			parameters.put(e.getLocalName(), e.getTextContent());

		String signature = parameters.remove("pSignature");
		StringBuilder signed = new StringBuilder();
		for (String value : parameters.values())
			signed.append(value);
		signed.append(privateKey);
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(signed.toString().getBytes(StandardCharsets.UTF_8));
		if (!Base64.getEncoder().encodeToString(digest).equals(signature))
			throw new IllegalArgumentException("Invalid signature");

		String method = call.getLocalName(), card = parameters.get("pCardNumber"), answer;
		if (method.equals("getECoupons"))
			answer = "<coupons>" + couponElements(null, false) + "</coupons>";
		else if (method.equals("getECouponsForCard"))
			answer = "<coupons>" + couponElements(card, false) + "<takenCoupons>" + couponElements(card, true)
					+ "</takenCoupons></coupons>";
		else if (method.equals("validateRetailerCard"))
			answer = code(cards.contains(card));
		else if (method.equals("addECouponsToCard")) {
			Set<Integer> ids = new HashSet<>();
			for (String id : parameters.get("pCouponIdList").split(","))
				ids.add(Integer.valueOf(id.trim()));
			boolean known = cards.contains(card) && coupons.keySet().containsAll(ids);
			if (known)
				clipped.computeIfAbsent(card, c -> new HashSet<>()).addAll(ids);
			answer = code(known);
		} else
			throw new IllegalArgumentException("Unknown method " + method);
		return envelope("<" + method + "Response xmlns=\"" + escape(call.getNamespaceURI()) + "\"><" + method + "Result>"
				+ escape(answer) + "</" + method + "Result></" + method + "Response>").getBytes(StandardCharsets.UTF_8);
	}

	/** The coupons that the card has (taken) or has not clipped; with no card, the whole catalog. */
	String couponElements(String card, boolean taken) {
		Set<Integer> cardCoupons = card == null ? Set.of() : clipped.getOrDefault(card, Set.of());
		StringBuilder xml = new StringBuilder();
		for (Map<String, String> coupon : coupons.values()) {
			if (cardCoupons.contains(Integer.valueOf(coupon.get("couponId"))) != taken)
				continue;
			xml.append("<coupon>");
			for (Map.Entry<String, String> field : coupon.entrySet()) {
				if (field.getKey().equals("colour"))
					continue;
				String value = field.getValue();
				if (field.getKey().endsWith("Date") && !value.isEmpty()) {
					Calendar day = Calendar.getInstance();
					day.add(Calendar.DATE, Integer.parseInt(value));
					value = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(day.getTime());
				}
				xml.append('<').append(field.getKey()).append('>').append(escape(value)).append("</").append(field.getKey()).append('>');
			}
			xml.append("<imageUrl>/images/").append(coupon.get("couponId")).append(".png</imageUrl></coupon>");
		}
		return xml.toString();
	}

	static String code(boolean success) {
		return "<response><code>" + (success ? 100 : 200) + "</code></response>";
	}

	static Element firstElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		return (Element) node;
	}

	static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException {
		CouponHost host = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Coupon host on 127.0.0.1:" + host.port() + "; point the app's HTTP proxy there");
	}
}
