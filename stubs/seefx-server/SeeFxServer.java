// A plain stand-in for the SEE FX file-exchange server, which can't be had here: JDK only, written
// from what the app calls. It serves the SOAP operations, the transfers and an OAuth 1.0a provider
// (signatures are not checked) on a data folder:
//   java stubs/seefx-server/SeeFxServer.java <port> <data folder>
// Data folder: "My Files/", "Recycle Bin/", "Owners/<owner>/<folder>/" (other owners' folders),
// state.properties (shares, subscriptions, descriptions, permits). An empty data folder is filled
// from seed.properties; GetPolicies answers policies.properties. Both files are read from this
// file's folder (or stubs/seefx-server under the working directory when compiled into tests).
package seefxserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SeeFxServer {
	static final String VERSION = "SEE FX stand-in 1.0";
	static final String[] SERVICES = { "/ws/FileTransferService2", "/ShareManagementService", "/ws/PolicyManagementService" };
	static final List<String> ALL = List.of("Read", "Write", "Delete", "Permit");
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
	static final Pattern TOKEN = Pattern.compile("oauth_token=\"?([^\"&,]*)");

	private final ServerSocket socket;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "seefx-server");
		t.setDaemon(true);
		return t;
	});
	private final File data, conf, bin;
	private final Properties state = new Properties();
	private final Map<String, Boolean> requestTokens = new ConcurrentHashMap<>();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private final Map<String, File> transfers = new ConcurrentHashMap<>();
	private final Set<File> pending = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		SeeFxServer server = start("127.0.0.1", Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("SEE FX stand-in at " + server.url() + " on " + args[1]);
		Thread.currentThread().join();
	}

	public static SeeFxServer start(String host, int port, File dataDir) throws IOException {
		return new SeeFxServer(host, port, dataDir);
	}

	private SeeFxServer(String host, int port, File dataDir) throws IOException {
		String source = System.getProperty("jdk.launcher.sourcefile");
		conf = source != null ? new File(source).getAbsoluteFile().getParentFile() : new File("stubs/seefx-server");
		data = dataDir;
		bin = new File(data, "Recycle Bin");
		File stateFile = new File(data, "state.properties");
		if (stateFile.exists()) {
			load(state, stateFile);
		} else {
			load(state, new File(conf, "seed.properties"));
			for (String id : ids("file")) {
				String[] f = fields("file." + id);
				File file = new File(data, f[0]);
				file.getParentFile().mkdirs();
				if (f[0].endsWith("/"))
					file.mkdirs();
				else
					Files.writeString(file.toPath(), f.length > 1 ? f[1] : "");
				state.remove("file." + id);
			}
		}
		new File(data, "My Files").mkdirs();
		bin.mkdirs();
		for (String id : ids("sub"))
			subFolder(fields("sub." + id)).mkdirs();
		save();
		socket = new ServerSocket(port, 50, InetAddress.getByName(host));
		pool.execute(() -> {
			while (!socket.isClosed())
				try {
					Socket s = socket.accept();
					try {
						pool.execute(() -> handle(s));
					} catch (RejectedExecutionException e) {
						s.close(); // stopped
					}
				} catch (IOException e) {
					// closed by stop()
				}
		});
	}

	public int port() {
		return socket.getLocalPort();
	}

	public String url() {
		return "http://" + socket.getInetAddress().getHostAddress() + ":" + port() + "/";
	}

	public void stop() throws IOException {
		socket.close();
		pool.shutdownNow();
	}

	// ---- HTTP: one request per connection. (The JDK's HttpServer refuses a doubled slash such as
	// "//ShareManagementService" before any handler runs: its URI reads "ShareManagementService" as a host.)

	/** One request, read from its socket, and its answer. */
	static class Exchange {
		final InputStream in;
		final OutputStream out;
		final String method, target;
		final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		boolean bodyRead;

		Exchange(Socket socket) throws IOException {
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			String[] line = readLine(in).split(" ");
			method = line[0];
			target = line[1];
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
				headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
			if ("100-continue".equalsIgnoreCase(header("Expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
		}

		String header(String name) {
			return headers.get(name);
		}

		/** Copies the request body (Content-Length or chunked) to the stream. */
		void copyBody(OutputStream to) throws IOException {
			bodyRead = true;
			if ("chunked".equalsIgnoreCase(header("Transfer-Encoding"))) {
				for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
					copy(in, to, n);
				while (!readLine(in).isEmpty())
					; // trailers
			} else {
				copy(in, to, Long.parseLong(headers.getOrDefault("Content-Length", "0")));
			}
		}

		byte[] body() throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			copyBody(bytes);
			return bytes.toByteArray();
		}

		void send(int code, String type, String text, String... headerLines) throws IOException {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			head(code, type, bytes.length, headerLines);
			out.write(bytes);
		}

		void head(int code, String type, long length, String... headerLines) throws IOException {
			// HTTP/1.1 clients read the numeric status code and need not read the reason phrase,
			// so codes other than 200, 302 and 401 (404 and 500 here) go out with the phrase
			// "Error" rather than the standard "Not Found" or "Internal Server Error".
			// HttpURLConnection.getResponseCode still returns the number.
			StringBuilder sb = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 302 ? " Found" : code == 401 ? " Unauthorized" : " Error"));
			sb.append("\r\nContent-Type: ").append(type).append("\r\nContent-Length: ").append(length).append("\r\nConnection: close\r\n");
			for (String h : headerLines)
				sb.append(h).append("\r\n");
			out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		}

		static String readLine(InputStream in) throws IOException {
			StringBuilder sb = new StringBuilder();
			for (int c = in.read(); c != '\n'; c = in.read()) {
				if (c < 0)
					throw new EOFException();
				if (c != '\r')
					sb.append((char) c);
			}
			return sb.toString();
		}

		static void copy(InputStream in, OutputStream to, long n) throws IOException {
			byte[] buffer = new byte[8192];
			for (int r; n > 0; n -= r) {
				r = in.read(buffer, 0, (int) Math.min(buffer.length, n));
				if (r < 0)
					throw new EOFException();
				to.write(buffer, 0, r);
			}
		}
	}

	private void handle(Socket s) {
		try (s) {
			Exchange ex = new Exchange(s);
			try {
				String p = ex.target.split("\\?")[0].replaceAll("/+", "/"), host = "http://" + ex.header("Host");
				String service = Arrays.stream(SERVICES).filter(p::endsWith).findFirst().orElse(null);
				if (service != null)
					soap(ex, host + p.substring(0, p.length() - service.length()));
				else if (p.contains("/oauth/"))
					oauth(ex, p.substring(p.lastIndexOf('/') + 1), host + p.substring(0, p.indexOf("/oauth/")));
				else if (p.contains("/transfer/"))
					transfer(ex, p.substring(p.lastIndexOf('/') + 1));
				else
					ex.send(404, "text/plain", "Not found");
			} catch (Exception e) {
				e.printStackTrace();
				ex.send(500, "text/plain", String.valueOf(e));
			}
			ex.out.flush();
			if (!ex.bodyRead)
				ex.copyBody(OutputStream.nullOutputStream());
		} catch (IOException e) {
			// the client went away
		}
	}

	private boolean signedIn(Exchange ex) {
		String auth = ex.header("Authorization");
		return auth != null && accessTokens.contains(token(auth));
	}

	private static String token(String s) {
		Matcher m = TOKEN.matcher(s == null ? "" : s);
		return m.find() ? m.group(1) : "";
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// ---- OAuth 1.0a provider as signpost's CommonsHttpOAuthProvider expects it

	private void oauth(Exchange ex, String step, String base) throws IOException {
		String t = token(ex.target);
		switch (step) {
		case "request_token":
			String requestToken = newToken();
			requestTokens.put(requestToken, false);
			ex.send(200, "application/x-www-form-urlencoded", "oauth_token=" + requestToken + "&oauth_token_secret=" + newToken() + "&oauth_callback_confirmed=true");
			break;
		case "confirm_access":
			ex.send(200, "text/html; charset=utf-8", "<html><body><p>Let the SEE FX app use your files?</p><p><a id=\"confirm\" href=\"" + base
					+ "/oauth/authorize?oauth_token=" + t + "\">Confirm</a></p></body></html>");
			break;
		case "authorize":
			requestTokens.replace(t, true);
			ex.send(302, "text/plain", "", "Location: " + base + "/oauth/successful");
			break;
		case "successful":
			ex.send(200, "text/html; charset=utf-8", "<html><body><p>Access granted.</p></body></html>");
			break;
		case "access_token":
			if (requestTokens.remove(token(ex.header("Authorization")), true)) {
				String accessToken = newToken();
				accessTokens.add(accessToken);
				ex.send(200, "application/x-www-form-urlencoded", "oauth_token=" + accessToken + "&oauth_token_secret=" + newToken());
			} else {
				ex.send(401, "text/plain", "");
			}
			break;
		default:
			ex.send(404, "text/plain", "Not found");
		}
	}

	// ---- transfers: upload URLs end in "?upload", download URLs in "?download"

	private void transfer(Exchange ex, String id) throws IOException {
		File file = transfers.get(id);
		if (!signedIn(ex)) {
			ex.send(401, "text/plain", "");
		} else if (file == null) {
			ex.send(404, "text/plain", "Not found");
		} else if (ex.method.equals("PUT")) {
			// the first PUT announces the streams (SeeFx-StreamCount, SeeFx-Length), the next one brings a chunk
			if (ex.header("SeeFx-StreamCount") == null) {
				try (OutputStream out = new FileOutputStream(file, !"1".equals(ex.header("SeeFx-ChunkNo")))) {
					ex.copyBody(out);
				}
				pending.remove(file);
				transfers.remove(id);
			}
			ex.send(200, "text/plain", "");
		} else {
			ex.head(200, "application/octet-stream", file.length());
			try (InputStream in = new FileInputStream(file)) {
				in.transferTo(ex.out);
			}
		}
	}

	// ---- SOAP

	private void soap(Exchange ex, String base) throws IOException {
		Element req;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node body = factory.newDocumentBuilder().parse(new ByteArrayInputStream(ex.body())).getElementsByTagNameNS("*", "Body").item(0);
			req = firstElement(body);
		} catch (Exception e) {
			throw new IOException(e);
		}
		String op = req.getLocalName();
		if (!op.equals("GetApplicationVersion") && !signedIn(ex)) {
			ex.send(401, "text/plain", "");
			return;
		}
		String out;
		int code = 200;
		try {
			synchronized (this) {
				out = "<" + op + "Response xmlns=\"" + req.getNamespaceURI() + "\">" + operation(op, req, base) + "</" + op + "Response>";
				save();
			}
		} catch (Exception e) {
			// an unknown operation, a bad path, a failed move: a SOAP fault
			code = 500;
			out = "<v:Fault><faultcode>v:Server</faultcode><faultstring>" + esc(e.getMessage()) + "</faultstring></v:Fault>";
		}
		ex.send(code, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body>" + out + "</v:Body></v:Envelope>");
	}

	private String operation(String op, Element req, String base) throws IOException {
		String path = arg(req, "FullPath");
		switch (op) {
		case "GetApplicationVersion":
			return el("GetApplicationVersionResult", VERSION);
		case "ListContent":
			return list(path.endsWith("/") ? path : path + "/");
		case "DeleteItem":
			delete(path, Boolean.parseBoolean(arg(req, "DeleteImmediately")));
			return "";
		case "EmptyRecycleBin2":
			for (File f : bin.listFiles())
				remove(f, "/Recycle Bin/" + f.getName() + (f.isDirectory() ? "/" : ""));
			return "";
		case "MoveFile":
			return move(arg(req, "FullPathSourceFile"), arg(req, "FullPathDestinationFolder"));
		case "CreateUploadURL": {
			String folder = path.substring(0, path.lastIndexOf('/') + 1);
			File dir = file(folder);
			String name = freeName(dir, path.substring(folder.length()));
			File target = new File(dir, name);
			target.createNewFile();
			pending.add(target);
			setDescription(folder + name, arg(req, "Description"));
			return transferUrl(op, base, target, "?upload");
		}
		case "GetDownloadURL":
			return transferUrl(op, base, file(path), "?download");
		case "CreateUploadPermit2":
		case "CreateDownloadPermit2": {
			file(path);
			String key = "permit." + next("permit") + ".";
			state.setProperty(key + "operation", op);
			for (Element e : elements(req))
				if (firstElement(e) == null)
					state.setProperty(key + e.getLocalName(), state.containsKey(key + e.getLocalName()) ? state.getProperty(key + e.getLocalName()) + "," + e.getTextContent() : e.getTextContent());
			state.setProperty(key + "url", base + "/permit/" + key.split("\\.")[1]);
			return "<" + op + "Result>" + el("URL", state.getProperty(key + "url")) + "</" + op + "Result>";
		}
		case "GetShareInfosForFolder": {
			File dir = file(path);
			StringBuilder sb = new StringBuilder();
			for (String id : ids("share")) {
				String[] s = fields("share." + id);
				if (s[0].equals(path))
					sb.append("<ShareInfo>").append(el("FolderPath", s[0])).append(el("Recipient", s[1])).append(el("CreatedAt", date(attributes(dir).creationTime())))
							.append(el("Rights", rightsList(parse(s[2]), "Right"))).append(el("IsSubscribed", s[3])).append("</ShareInfo>");
			}
			return sb.toString();
		}
		case "GetSubscriptionList": {
			StringBuilder sb = new StringBuilder();
			for (String id : ids("sub")) {
				String[] s = fields("sub." + id);
				sb.append("<Subscription>").append(el("Id", id)).append(el("InternalName", s[1])).append(el("IsNotifyMe", s[5])).append(el("Owner", s[0]))
						.append(el("Path", subPath(s))).append(el("PublicName", s[2])).append(rightsList(parse(s[3]), "Rights")).append(el("IsSubscribed", s[4])).append("</Subscription>");
			}
			return sb.toString();
		}
		case "SetSubscription": {
			String[] s = fields("sub." + arg(req, "Id"));
			if (s.length < 6)
				throw new IllegalArgumentException("No such subscription: " + arg(req, "Id"));
			s[4] = arg(req, "IsSubscribed");
			s[5] = arg(req, "IsNotifyMe");
			state.setProperty("sub." + arg(req, "Id"), String.join(" | ", s));
			subFolder(s).mkdirs();
			return "";
		}
		case "GetPolicies": {
			Properties policies = new Properties();
			load(policies, new File(conf, "policies.properties"));
			Map<String, StringBuilder> grouped = new TreeMap<>();
			for (String key : new TreeSet<>(policies.stringPropertyNames())) {
				String[] k = key.split("\\.");
				grouped.computeIfAbsent(k[0], x -> new StringBuilder()).append(el(k[1], policies.getProperty(key)));
			}
			StringBuilder sb = new StringBuilder("<GetPoliciesResult>");
			grouped.forEach((name, fields) -> sb.append(el(name, fields)));
			return sb.append("</GetPoliciesResult>").toString();
		}
		default:
			throw new IllegalArgumentException("Unknown operation " + op);
		}
	}

	// ---- folders: "/" lists My Files, My Shares, My Subscriptions and Recycle Bin

	private String list(String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (path.equals("/")) {
			sb.append(info("/My Files/", "My Files", new File(data, "My Files"), List.of("Read", "Write", "Permit"), false));
			sb.append(info("/My Shares/", "My Shares", data, List.of("Read"), false));
			sb.append(info("/My Subscriptions/", "My Subscriptions", data, List.of("Read"), false));
			sb.append(info("/Recycle Bin/", "Recycle Bin", bin, List.of("Read"), false));
		} else if (path.equals("/My Shares/")) {
			List<String> done = new ArrayList<>();
			for (String id : ids("share")) {
				String folder = fields("share." + id)[0];
				File dir = folder.startsWith("/My Files/") ? new File(data, folder) : null;
				if (dir != null && dir.isDirectory() && !done.contains(folder)) {
					done.add(folder);
					sb.append(info(folder, dir.getName(), dir, ALL, true));
				}
			}
		} else if (path.equals("/My Subscriptions/")) {
			for (String id : ids("sub")) {
				String[] s = fields("sub." + id);
				if (Boolean.parseBoolean(s[4]))
					sb.append(info(subPath(s), s[2], subFolder(s), parse(s[3]), false));
			}
		} else {
			File dir = file(path);
			if (!dir.isDirectory())
				throw new IllegalArgumentException("Not a folder: " + path);
			for (File f : dir.listFiles()) {
				String child = path + f.getName() + (f.isDirectory() ? "/" : "");
				sb.append(info(child, f.getName(), f, rights(child), rights(child).contains("Delete")));
			}
		}
		return sb.toString();
	}

	private String info(String path, String name, File f, List<String> rights, boolean canDelete) throws IOException {
		BasicFileAttributes a = attributes(f);
		String owner = path.startsWith("/My Subscriptions/") && path.length() > 18 ? sub(path)[0] : state.getProperty("user", "user");
		long size = f.isDirectory() ? 0 : pending.contains(f) ? -1 : f.length();
		return "<FileInfo>" + el("Name", name) + el("Path", path) + el("Description", description(path)) + el("CreatedBy", owner) + el("Size", size)
				+ el("LastAccess", date(a.lastAccessTime())) + el("Created", date(a.creationTime())) + el("LastModified", date(a.lastModifiedTime()))
				+ el("IsDirectory", f.isDirectory()) + el("CanDelete", canDelete) + el("RightsList", rightsList(rights, "Right")) + "</FileInfo>";
	}

	/** The file or folder of an app path: My Files, Recycle Bin or a subscribed folder. */
	private File file(String path) {
		String[] parts = (path == null ? "" : path).split("/", 3);
		if (parts.length < 2)
			throw new IllegalArgumentException("Bad path: " + path);
		String rest = parts.length > 2 ? parts[2] : "";
		File root;
		if (parts[1].equals("My Files") || parts[1].equals("Recycle Bin")) {
			root = new File(data, parts[1]);
		} else if (parts[1].equals("My Subscriptions") && rest.length() > 0) {
			root = subFolder(sub(path));
			rest = rest.contains("/") ? rest.substring(rest.indexOf('/') + 1) : "";
		} else {
			throw new IllegalArgumentException("Bad path: " + path);
		}
		File f = rest.isEmpty() ? root : new File(root, rest);
		if (!f.exists())
			throw new IllegalArgumentException("No such item: " + path);
		return f;
	}

	private List<String> rights(String path) {
		if (path.startsWith("/My Files/"))
			return ALL;
		if (path.startsWith("/Recycle Bin/"))
			return List.of("Read", "Delete");
		return parse(sub(path)[3]);
	}

	private void delete(String path, boolean immediately) throws IOException {
		File f = file(path);
		boolean dir = f.isDirectory();
		if (immediately || path.startsWith("/Recycle Bin/")) {
			remove(f, path);
		} else {
			String name = freeName(bin, f.getName());
			Files.move(f.toPath(), new File(bin, name).toPath());
			rename(path, "/Recycle Bin/" + name + (dir ? "/" : ""));
		}
	}

	private void remove(File f, String path) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				remove(c, path + c.getName() + (c.isDirectory() ? "/" : ""));
		f.delete();
		pending.remove(f);
		rename(path, null);
	}

	private String move(String source, String destination) throws IOException {
		File from = file(source), dir = file(destination);
		String folder = destination.endsWith("/") ? destination : destination + "/";
		String name = freeName(dir, from.getName());
		String path = folder + name + (from.isDirectory() ? "/" : "");
		Files.move(from.toPath(), new File(dir, name).toPath());
		rename(source, path);
		return info(path, name, new File(dir, name), rights(path), rights(path).contains("Delete"));
	}

	/** AutoRename: "a.txt", "a (1).txt", "a (2).txt", ... */
	private static String freeName(File dir, String name) {
		int dot = name.lastIndexOf('.');
		String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
		String free = name;
		for (int n = 1; new File(dir, free).exists(); n++)
			free = stem + " (" + n + ")" + ext;
		return free;
	}

	private String transferUrl(String op, String base, File file, String kind) {
		String id = newToken();
		transfers.put(id, file);
		return "<" + op + "Result><URL>" + el("URL", base + "/transfer/" + id + kind) + "</URL></" + op + "Result>";
	}

	// ---- state: share.N, sub.ID, desc.N values are " | "-separated fields; permit.N.<option>

	private String[] fields(String key) {
		return state.getProperty(key, "").trim().split("\\s*\\|\\s*", -1);
	}

	private List<String> ids(String kind) {
		List<Integer> ids = new ArrayList<>();
		for (Object key : state.keySet())
			if (key.toString().matches(kind + "\\.\\d+"))
				ids.add(Integer.valueOf(key.toString().substring(kind.length() + 1)));
		ids.sort(null);
		return ids.stream().map(String::valueOf).toList();
	}

	private int next(String kind) {
		int n = 0;
		for (Object key : state.keySet())
			if (key.toString().startsWith(kind + "."))
				n = Math.max(n, Integer.parseInt(key.toString().split("\\.")[1]));
		return n + 1;
	}

	private String description(String path) {
		for (String id : ids("desc"))
			if (fields("desc." + id)[0].equals(path))
				return fields("desc." + id)[1];
		return "";
	}

	private void setDescription(String path, String text) {
		if (text != null && !text.isEmpty())
			state.setProperty("desc." + next("desc"), path + " | " + text);
	}

	/** Carries descriptions and shares along with a moved item; null drops them. */
	private void rename(String from, String to) {
		for (Object key : state.keySet().toArray()) {
			String k = key.toString(), value = state.getProperty(k);
			String p = fields(k)[0];
			if ((k.startsWith("desc.") || k.startsWith("share.")) && (p.equals(from) || from.endsWith("/") && p.startsWith(from))) {
				if (to == null)
					state.remove(k);
				else
					state.setProperty(k, to + value.substring(from.length()));
			}
		}
	}

	/** The subscribed subscription of a "/My Subscriptions/PublicName#Owner/..." path. */
	private String[] sub(String path) {
		String folder = path.substring("/My Subscriptions/".length()).split("/")[0];
		for (String id : ids("sub")) {
			String[] s = fields("sub." + id);
			if (Boolean.parseBoolean(s[4]) && folder.equals(s[2] + "#" + s[0]))
				return s;
		}
		throw new IllegalArgumentException("No such subscription: " + path);
	}

	private static String subPath(String[] s) {
		return "/My Subscriptions/" + s[2] + "#" + s[0] + "/";
	}

	private File subFolder(String[] s) {
		return new File(data, "Owners/" + s[0] + "/" + s[1]);
	}

	private static List<String> parse(String list) {
		return Arrays.asList(list.trim().isEmpty() ? new String[0] : list.trim().split("\\s*,\\s*"));
	}

	private void save() throws IOException {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(data, "state.properties")), StandardCharsets.UTF_8)) {
			state.store(w, "SEE FX stand-in state");
		}
	}

	private static void load(Properties p, File f) throws IOException {
		if (f.exists())
			try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(r);
			}
	}

	// ---- XML

	private static String arg(Element req, String name) {
		NodeList nodes = req.getElementsByTagNameNS("*", name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static Element firstElement(Node node) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	private static List<Element> elements(Element req) {
		List<Element> list = new ArrayList<>();
		NodeList all = req.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++)
			list.add((Element) all.item(i));
		return list;
	}

	private static StringBuilder rightsList(List<String> rights, String name) {
		StringBuilder sb = new StringBuilder();
		for (String r : rights)
			sb.append(el(name, r));
		return sb;
	}

	/** An element; text values are escaped, a StringBuilder holds child elements, "" gives an empty element. */
	private static String el(String name, Object value) {
		String text = value instanceof StringBuilder ? value.toString() : esc(value == null ? "" : value.toString());
		return text.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + text + "</" + name + ">";
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String date(FileTime t) {
		return DATE.format(t.toInstant().atZone(ZoneId.systemDefault()));
	}

	private static BasicFileAttributes attributes(File f) throws IOException {
		return Files.readAttributes(f.toPath(), BasicFileAttributes.class);
	}
}
