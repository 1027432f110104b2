/*
 * A stand-in for the location server, which can't be had here. It takes the library's POST
 * <starter ver='2.0' key='KEY' ><locate hex='HEX'/></starter> on a loopback port, decrypts HEX with
 * the key that Encryptor shares, looks the request's known serving cells (section 1) and access
 * points (section 3) up in stubs/locations.txt and answers their mean position as
 * <h1>你的位置，LON,LAT,ACCURACY,N</h1>, N being the number of matches; with no match it answers a
 * page without it.
 */
package com.quarivio.lbs.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class LocationServerStub {
	private static final byte[] KEY = { 0x51, 0x75, 0x61, 0x72, 0x69, 0x76, 0x69, 0x6f,
			0x2d, 0x4c, 0x42, 0x53, 0x2d, 0x32, 0x2e, 0x30 };

	private static final Pattern HEX = Pattern.compile("<locate hex='([0-9a-f]*)'");

	private static String url;

	private LocationServerStub() {
	}

	/**
	 * Starts the server once, on a free loopback port, and points the library at it through the
	 * system property lbs.url.
	 */
	public static synchronized void start() throws IOException {
		if (url == null) {
			Map<String, double[]> table = new HashMap<>();
			for (String line : Files.readAllLines(Paths.get("stubs", "locations.txt"))) {
				String[] f = line.trim().split("\\s+");
				if (line.startsWith("#") || f.length < 4)
					continue;
				double[] place = new double[3];
				for (int i = 0; i < 3; i++)
					place[i] = Double.parseDouble(f[f.length - 3 + i]);
				table.put(String.join(" ", List.of(f).subList(0, f.length - 3)), place);
			}
			InetAddress loopback = InetAddress.getLoopbackAddress();
			HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
			server.createContext("/", exchange -> {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Matcher m = HEX.matcher(body);
				byte[] page = answer(table, m.find() ? keys(decrypt(m.group(1))) : List.of())
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			});
			server.start();
			url = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort()
					+ "/location_thirdparty_service.php";
		}
		System.setProperty("lbs.url", url);
	}

	// The request behind a hex string that the library sent; the tests read requests with it too.
	public static byte[] decrypt(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static int u(byte[] r, int p) {
		return r[p] & 0xff;
	}

	private static int int32(byte[] r, int p) {
		return (u(r, p) << 24) | (u(r, p + 1) << 16) | (u(r, p + 2) << 8) | u(r, p + 3);
	}

	/**
	 * The table keys of the request's known serving cells and access points. After the six header
	 * bytes each section is its number, its count less one, and its items: section 1 has 11 bytes
	 * a cell (MCC and MNC packed in three, then LAC and CID), section 2 has 16 bytes a neighbouring
	 * cell, section 3 has 7 bytes an access point (its MAC, then the SSID sum).
	 */
	private static List<String> keys(byte[] r) {
		List<String> keys = new ArrayList<>();
		int p = 6;
		while (p + 1 < r.length && r[p] >= 1 && r[p] <= 3) {
			int section = r[p];
			int count = u(r, p + 1) + 1;
			p += 2;
			for (int i = 0; i < count; i++) {
				if (section == 1) {
					int mcc = (u(r, p) << 2) | (u(r, p + 1) >> 6);
					int mnc = ((u(r, p + 1) & 0x3f) << 4) | (u(r, p + 2) >> 4);
					keys.add("cell " + mcc + " " + mnc + " " + int32(r, p + 3) + " " + int32(r, p + 7));
					p += 11;
				} else if (section == 2) {
					p += 16;
				} else {
					StringBuilder mac = new StringBuilder("ap ");
					for (int j = 0; j < 6; j++)
						mac.append(String.format(Locale.ROOT, j == 0 ? "%02x" : ":%02x", u(r, p + j)));
					keys.add(mac.toString());
					p += 7;
				}
			}
		}
		return keys;
	}

	private static String answer(Map<String, double[]> table, List<String> keys) {
		double[] sum = new double[3];
		int n = 0;
		for (String key : keys) {
			double[] place = table.get(key);
			if (place != null) {
				for (int i = 0; i < 3; i++)
					sum[i] += place[i];
				n++;
			}
		}
		if (n == 0)
			return "<html><body><p>No location for this request.</p></body></html>";
		return String.format(Locale.ROOT, "<html><body><h1>你的位置，%.6f,%.6f,%.1f,%d</h1></body></html>",
				sum[1] / n, sum[0] / n, sum[2] / n, n);
	}
}
