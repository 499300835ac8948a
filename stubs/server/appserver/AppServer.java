/*
 * Replacement of the app's server, which can't be had: an in-process HTTP server for the DES-wrapped
 * command protocol (/mqtt/execute.jsp), the file server (/fe/FileServlet and the files under /fe/),
 * and an MQTT broker (Moquette) for pushes. It keeps its data in memory, loaded from seed.json.
 */
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.Gson;
import com.meltano.hnu.dataengine.DES;
import com.meltano.msc.pwdjni.StoreJNI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

public class AppServer {
	public static final String HOST = "app-server.example";
	public static final int HTTP_PORT = 80;
	public static final int MQTT_PORT = 9999;

	private static AppServer running;

	private final Gson gson = new Gson();
	private final File files;
	private HttpServer http;
	private Server broker;
	private final Set<String> subscribed = Collections.synchronizedSet(new HashSet<String>());
	public Store store;
	public Commands commands;

	private AppServer(File files) {
		this.files = files;
	}

	/** Starts the server once per JVM; every call gives it fresh seed data. */
	public static synchronized AppServer start() throws IOException {
		if (running == null) {
			running = new AppServer(Files.createTempDirectory("appserver-files").toFile());
			running.open();
		}
		running.store = Store.seed(new File("stubs/server/appserver/seed.json"));
		running.commands = new Commands(running.store, running);
		return running;
	}

	private void open() throws IOException {
		Properties mqtt = new Properties();
		// The address the hosts file gives the server's name.
		String address = InetAddress.getByName(HOST).getHostAddress();
		mqtt.setProperty("host", address);
		mqtt.setProperty("port", String.valueOf(MQTT_PORT));
		mqtt.setProperty("allow_anonymous", "true");
		mqtt.setProperty("persistence_enabled", "false");
		broker = new Server();
		broker.startServer(new MemoryConfig(mqtt), Collections.singletonList(new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "appserver";
			}

			@Override
			public void onSessionLoopError(Throwable error) {
				error.printStackTrace();
			}

			@Override
			public void onSubscribe(InterceptSubscribeMessage message) {
				subscribed.add(message.getClientID());
			}

			@Override
			public void onDisconnect(InterceptDisconnectMessage message) {
				subscribed.remove(message.getClientID());
			}

			@Override
			public void onConnectionLost(InterceptConnectionLostMessage message) {
				subscribed.remove(message.getClientID());
			}
		}));

		http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
		http.createContext("/mqtt/execute.jsp", this::execute);
		http.createContext("/fe/FileServlet", this::upload);
		http.createContext("/fe/", this::download);
		// http://updates.example/... names the same server (both names resolve to its address).
		http.createContext("/app/", this::update);
		http.start();
	}

	/** Whether the user's app has subscribed to its topic, so that pushes reach it. */
	public boolean subscribed(String userId) {
		return subscribed.contains(Commands.topic(userId));
	}

	public String mqttUrl() {
		return "tcp://" + HOST + "@" + MQTT_PORT;
	}

	/** Publishes a push ({data:{RECORDS:[...]}}) to a user's topic. */
	public void push(String topic, Object records) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("RECORDS", records);
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("head", new HashMap<String, Object>());
		body.put("data", data);
		byte[] payload = encrypt(gson.toJson(body)).getBytes();
		broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
				.qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(payload)).build(), "appserver");
	}

	private void execute(HttpExchange exchange) throws IOException {
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		String string = "";
		for (String field : body.split("&")) {
			if (field.startsWith("string=")) {
				string = URLDecoder.decode(field.substring(7), "UTF-8");
			}
		}
		Map<String, Object> reply;
		Map<?, ?> request = gson.fromJson(DES.decryptDES(string, StoreJNI.stringFromJNI2()), Map.class);
		if (request == null) {
			reply = Commands.fail("109", "传入参数不正确！");
		} else {
			reply = commands.run(request);
		}
		respond(exchange, 200, encrypt(gson.toJson(reply)).getBytes("UTF-8"));
	}

	private static String encrypt(String json) {
		return DES.encryptDES(json, StoreJNI.stringFromJNI2());
	}

	/** multipart/form-data with the fields ClientName, SavePath and a file; stored under /upload/. */
	private void upload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());
		Map<String, byte[]> parts = Multipart.parse(body, type.substring(type.indexOf("boundary=") + 9));
		Map<String, String> reply = new HashMap<String, String>();
		String path = "/upload/" + new String(parts.get("ClientName"), "UTF-8") + "/" + new String(parts.get("SavePath"), "UTF-8");
		if (parts.containsKey("file")) {
			File target = new File(files, path);
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), parts.get("file"));
			reply.put("CODE", "200");
			reply.put("DESC", "正常返回数据");
			reply.put("URL", path);
			reply.put("STATUS", "true");
		} else {
			reply.put("CODE", "102");
			reply.put("DESC", "创建失败!");
			reply.put("STATUS", "false");
		}
		respond(exchange, 200, gson.toJson(reply).getBytes("UTF-8"));
	}

	private void download(HttpExchange exchange) throws IOException {
		File file = new File(files, exchange.getRequestURI().getPath().substring("/fe".length()));
		if (file.isFile()) {
			respond(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			respond(exchange, 404, new byte[0]);
		}
	}

	/** The update package at the address versionCheck names (version.FILENAME); other names are not found. */
	private void update(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().equals(URI.create(String.valueOf(store.version.get("FILENAME"))).getPath())) {
			store.updateDownloads++;
			respond(exchange, 200, updatePackage());
		} else {
			respond(exchange, 404, new byte[0]);
		}
	}

	/** A small package that nobody signed: a zip holding a manifest and a classes file. */
	private static byte[] updatePackage() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String entry : new String[] { "AndroidManifest.xml", "classes.dex" }) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(("version " + entry).getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** Puts a file where /fe/ serves it, as an upload would. */
	public void putFile(String path, byte[] content) throws IOException {
		File target = new File(files, path);
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), content);
	}

	private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
