/*
 * Stand-in for the gateway server (not the real one), for trying the Card Reader App on one machine.
 * An HTTP server on 127.0.0.1: POST .../Extensions/epod/gw.php (raw JSON body), GET .../Extensions/epod/dwja.php/type/upd.
 *
 * Start: java -cp <classes>:json-20260814.jar stub.gateway.GatewayStub PORT STATEDIR SETTINGSFILE RECORDFILE
 *   STATEDIR keeps the stand-in's RSA pair (gw_priv_key.pem, gw_pub_key.pem, made on first start) and the last
 *   CRA public key received (cra_pub_key.pem). RECORDFILE gets one JSON line per request: the request as received,
 *   plus "STREAM" and "ABSTRACTSTREAM" with the decrypted streams (and "DECRYPTERROR" when they could not be);
 *   a GET is recorded as {"GET": path}.
 *
 * SETTINGSFILE (JSON, read again on every request; every part optional):
 * {
 *   "HELO": {"CMD":"ACK"},              start-up HELO answer (default {"CMD":"ACK"}); or an array of answers given in
 *                                       turn, the last one repeating (the position restarts when the array changes)
 *   "ACTIVATION": {"123456": {"PODSN":"POD-0001","DEVICENAME":"Front desk","IDS2P":"S2P-0001"}},
 *                                       HELO with PODSN "SNFORACT"+code: {"CMD":"ACTIV", ...entry}, unknown code {"CMD":"NOP"}
 *   "UPDATER": "updater-served.jar",    file served for the updater GET (relative to the settings file's folder); else 404
 *   "CARDS": {"<SILICONID>": {"CMD":"READ", "IDS2P":"...", "SOLICITATION":"NO", "PURPOSE":"INIT", "ERRCODE":n,
 *             "STREAM":"...", "ABSTRACTSTREAM":"..." (a string, or an object sent as its JSON text),
 *             "CARDSCONFIG": {"CARDCONFIG_DESFIRE_EV3": {"WORKKEY":"32 hex","DEFAULTKEY":"32 hex","APPLICATIONID":"A1B2C3"},
 *                             "CARDCONFIG_MIFARE_CLASSIC_4K": {"WORKKEY":"A0A1A2A3A4A5;B0B1B2B3B4B5"}, ...}}}
 *                                       card HELO answer for that SILICONID (case-insensitive), {"CMD":"NOP"} when none.
 *                                       STREAM, ABSTRACTSTREAM, WORKKEY, DEFAULTKEY go AES-encrypted as ENC<name>;
 *                                       READ and WRITE get ENCKEY (under the CRA key) and CARDSCONFIG ({} when none).
 * }
 * Other answers: REQKEY {"CMD":"ACK","GWPUBKEY":...} (ERR 15 when CRAPUBKEY is not a key); ACTIV, READ, WRITE, ERR
 * {"CMD":"ACK"} (ERR 16 when ENCKEY does not decrypt with the stand-in's key). Absolute-form (proxy) requests for
 * other paths: 200, empty, not recorded (the JDK server itself answers 404 to one with an empty path, "GET http://host").
 */
package stub.gateway;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GatewayStub {

	static final String GATEWAY_PATH = "/Extensions/epod/gw.php";
	static final String UPDATER_PATH = "/Extensions/epod/dwja.php/type/upd";
	static final String ACTIVATION_PREFIX = "SNFORACT";
	static final String[] STREAMS = {"STREAM", "ABSTRACTSTREAM"};
	static final String[] CONFIG_KEYS = {"WORKKEY", "DEFAULTKEY"};

	private final Path stateDir, settingsFile, recordFile;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final PrivateKey privateKey;
	private final String publicKeyPem;
	private String heloSeen = "";
	private int heloPosition;

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: GatewayStub PORT STATEDIR SETTINGSFILE RECORDFILE");
			System.exit(2);
		}
		GatewayStub stub = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]), Paths.get(args[3]));
		System.out.println("gateway stand-in listening on http://127.0.0.1:" + stub.port());
	}

	public static GatewayStub start(int port, Path stateDir, Path settingsFile, Path recordFile) throws IOException, GeneralSecurityException {
		return new GatewayStub(port, stateDir, settingsFile, recordFile);
	}

	private GatewayStub(int port, Path stateDir, Path settingsFile, Path recordFile) throws IOException, GeneralSecurityException {
		this.stateDir = stateDir;
		this.settingsFile = settingsFile;
		this.recordFile = recordFile;
		Files.createDirectories(stateDir);
		Path privFile = stateDir.resolve("gw_priv_key.pem");
		Path pubFile = stateDir.resolve("gw_pub_key.pem");
		if (!Files.exists(privFile) || !Files.exists(pubFile)) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			Files.writeString(privFile, toPem("PRIVATE KEY", pair.getPrivate().getEncoded()));
			Files.writeString(pubFile, toPem("PUBLIC KEY", pair.getPublic().getEncoded()));
		}
		privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(fromPem(Files.readString(privFile))));
		publicKeyPem = Files.readString(pubFile);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String method = exchange.getRequestMethod();
			String path = uri.getPath() == null ? "" : uri.getPath();
			if (uri.getHost() != null && !path.endsWith(GATEWAY_PATH) && !path.endsWith(UPDATER_PATH)) {
				System.out.println("gateway: proxy " + method + " " + uri + " -> 200");
				reply(exchange, 200, new byte[0], "text/plain");
			} else if (method.equals("POST") && path.endsWith(GATEWAY_PATH)) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JSONObject request;
				try {
					request = new JSONObject(body);
				} catch (RuntimeException e) {
					record(new JSONObject().put("POST", path).put("BODY", body));
					throw e;
				}
				JSONObject record = new JSONObject(body);
				JSONObject answer = answer(request, record);
				record(record);
				System.out.println("gateway: " + request.optString("STATE") + " " + request.optString("CMD") + " "
						+ request.optString("PODSN") + " " + request.optString("SILICONID") + " -> " + answer.optString("CMD"));
				reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
			} else {
				record(new JSONObject().put(method, path));
				Path file = method.equals("GET") && path.endsWith(UPDATER_PATH) ? updaterFile() : null;
				int status = file != null ? 200 : 404;
				System.out.println("gateway: " + method + " " + path + " -> " + status);
				reply(exchange, status, file != null ? Files.readAllBytes(file) : new byte[0], "application/java-archive");
			}
		} catch (Exception e) {
			System.out.println("gateway: failed: " + e);
			reply(exchange, 500, new JSONObject().put("CMD", "ERR").put("ERRMSG", e.toString()).toString().getBytes(StandardCharsets.UTF_8), "application/json");
		}
	}

	private JSONObject answer(JSONObject request, JSONObject record) throws Exception {
		JSONObject settings = readSettings();
		String cmd = request.optString("CMD");
		if (!request.optString("ENCKEY").isEmpty() && !openStreams(request, record))
			return new JSONObject().put("CMD", "ERR").put("ERRCODE", 16);
		if (cmd.equals("HELO") && request.optString("STATE").equals("CARD"))
			return cardAnswer(settings.optJSONObject("CARDS"), request.optString("SILICONID"));
		if (cmd.equals("HELO") && request.optString("PODSN").startsWith(ACTIVATION_PREFIX)) {
			JSONObject codes = settings.optJSONObject("ACTIVATION");
			String code = request.getString("PODSN").substring(ACTIVATION_PREFIX.length());
			if (codes == null || codes.optJSONObject(code) == null)
				return new JSONObject().put("CMD", "NOP");
			return new JSONObject(codes.getJSONObject(code).toString()).put("CMD", "ACTIV");
		}
		if (cmd.equals("HELO"))
			return nextHelo(settings.opt("HELO"));
		if (cmd.equals("REQKEY")) {
			String pem = new String(Base64.getDecoder().decode(request.optString("CRAPUBKEY")), StandardCharsets.UTF_8);
			try {
				KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(fromPem(pem)));
			} catch (Exception e) {
				System.out.println("gateway: CRAPUBKEY is not an RSA public key: " + e);
				return new JSONObject().put("CMD", "ERR").put("ERRCODE", 15);
			}
			Files.writeString(stateDir.resolve("cra_pub_key.pem"), pem);
			String gwKey = Base64.getEncoder().encodeToString(publicKeyPem.getBytes(StandardCharsets.UTF_8));
			return new JSONObject().put("CMD", "ACK").put("GWPUBKEY", gwKey);
		}
		return new JSONObject().put("CMD", "ACK");
	}

	private JSONObject nextHelo(Object helo) {
		if (helo instanceof JSONObject)
			return (JSONObject) helo;
		if (!(helo instanceof JSONArray) || ((JSONArray) helo).isEmpty())
			return new JSONObject().put("CMD", "ACK");
		JSONArray answers = (JSONArray) helo;
		if (!answers.toString().equals(heloSeen)) {
			heloSeen = answers.toString();
			heloPosition = 0;
		}
		JSONObject answer = answers.getJSONObject(Math.min(heloPosition, answers.length() - 1));
		heloPosition++;
		return answer;
	}

	private JSONObject cardAnswer(JSONObject cards, String siliconId) throws Exception {
		JSONObject entry = null;
		if (cards != null)
			for (String uid : cards.keySet())
				if (uid.equalsIgnoreCase(siliconId))
					entry = cards.getJSONObject(uid);
		if (entry == null)
			return new JSONObject().put("CMD", "NOP");
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		SecretKey aesKey = generator.generateKey();
		JSONObject answer = encryptFields(aesKey, entry, STREAMS);
		JSONObject configs = entry.optJSONObject("CARDSCONFIG");
		JSONObject encConfigs = new JSONObject();
		if (configs != null)
			for (String name : configs.keySet())
				encConfigs.put(name, encryptFields(aesKey, configs.getJSONObject(name), CONFIG_KEYS));
		answer.remove("CARDSCONFIG");
		String cmd = answer.optString("CMD");
		if (cmd.equals("READ") || cmd.equals("WRITE")) {
			Path craFile = stateDir.resolve("cra_pub_key.pem");
			if (!Files.exists(craFile)) {
				System.out.println("gateway: no CRA public key received yet (no REQKEY): cannot answer " + cmd);
				return new JSONObject().put("CMD", "ERR").put("ERRCODE", 15);
			}
			PublicKey craKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(fromPem(Files.readString(craFile))));
			answer.put("ENCKEY", Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, craKey, aesKey.getEncoded())));
			answer.put("CARDSCONFIG", encConfigs);
		} else if (configs != null) {
			answer.put("CARDSCONFIG", encConfigs);
		}
		return answer;
	}

	/** a copy of fields, the named ones AES-encrypted and renamed ENC<name> */
	private static JSONObject encryptFields(Key aesKey, JSONObject fields, String[] names) throws GeneralSecurityException {
		JSONObject copy = new JSONObject(fields.toString());
		for (String name : names) {
			if (!copy.has(name))
				continue;
			String plain = copy.get(name).toString();
			copy.remove(name);
			copy.put("ENC" + name, Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, aesKey, plain.getBytes(StandardCharsets.UTF_8))));
		}
		return copy;
	}

	/** decrypts ENCKEY and the streams into the record; false when they do not decrypt */
	private boolean openStreams(JSONObject request, JSONObject record) {
		try {
			byte[] keyBytes = rsa(Cipher.DECRYPT_MODE, privateKey, Base64.getDecoder().decode(request.getString("ENCKEY")));
			Key aesKey = new SecretKeySpec(keyBytes, "AES");
			for (String name : STREAMS) {
				String enc = request.optString("ENC" + name);
				if (!enc.isEmpty())
					record.put(name, new String(aes(Cipher.DECRYPT_MODE, aesKey, Base64.getDecoder().decode(enc)), StandardCharsets.UTF_8));
			}
			return true;
		} catch (Exception e) {
			System.out.println("gateway: streams do not decrypt: " + e);
			record.put("DECRYPTERROR", e.toString());
			return false;
		}
	}

	private static byte[] rsa(int mode, Key key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
		cipher.init(mode, key, new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
		return cipher.doFinal(data);
	}

	private static byte[] aes(int mode, Key key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, key, new IvParameterSpec(new byte[16]));
		return cipher.doFinal(data);
	}

	private JSONObject readSettings() throws IOException {
		if (!Files.exists(settingsFile))
			return new JSONObject();
		return new JSONObject(Files.readString(settingsFile));
	}

	private Path updaterFile() throws IOException {
		String name = readSettings().optString("UPDATER");
		if (name.isEmpty())
			return null;
		Path folder = settingsFile.toAbsolutePath().getParent();
		Path file = folder.resolve(name);
		return Files.isRegularFile(file) ? file : null;
	}

	private void record(JSONObject line) throws IOException {
		Files.writeString(recordFile, line.toString() + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static String toPem(String label, byte[] der) {
		String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
		return "-----BEGIN " + label + "-----\n" + body + "\n-----END " + label + "-----\n";
	}

	static byte[] fromPem(String pem) {
		StringBuilder body = new StringBuilder();
		for (String line : pem.split("\\r?\\n"))
			if (!line.startsWith("-----"))
				body.append(line.trim());
		return Base64.getDecoder().decode(body.toString());
	}
}
