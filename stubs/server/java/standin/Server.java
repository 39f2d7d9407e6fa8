// Stand-in for the back office's IAndroidImport SOAP service (namespace http://tempuri.org/), the
// server the app reaches at the address its settings hold. It answers every operation the app calls
// from a small back-office store of its own (SQLite, seeded from stubs/server/seed.sql), keeps a file
// area for the export/upload protocol (CheckFile_New, GetFileChunk_New, SendFileChunk, KillFile) and
// keeps process and user locks in memory. Licence calls always refuse.
// Start: mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.Server
//        -Dstandin.port=8090 [-Dstandin.dir=target/standin] [-Dstandin.seed=stubs/server/seed.sql]
//        [-Dstandin.packages=stubs/server/packages]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Server implements Closeable {

	final HttpServer http;
	final ExecutorService pool;
	final Store store;
	final Map<String, Method> ops = new HashMap<>();
	final Object[] handlers;

	Server(int port, File dir) throws Exception {
		dir.mkdirs();
		store = new Store(dir, new File(System.getProperty("standin.seed", "stubs/server/seed.sql")));
		handlers = new Object[] { new OpsFiles(store), new OpsQuery(store), new OpsWrite(store), new OpsObras(store) };
		for (Object h : handlers)
			for (Method m : h.getClass().getDeclaredMethods())
				if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == Req.class && m.getReturnType() == String.class)
					ops.put(m.getName().toLowerCase(), m);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newFixedThreadPool(4);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts the stand-in on 127.0.0.1:port with its store and file area in dir; close() stops it. */
	public static Server start(int port, File dir) throws Exception {
		return new Server(port, dir);
	}

	/** What the back office holds: the first column of the first row of a query ("" if none). */
	public String query(String sql, Object... args) throws Exception {
		return store.str(sql, args);
	}

	/** A change made in the back office (an update or insert with its arguments): rows changed. */
	public int update(String sql, Object... args) throws Exception {
		return store.exec(sql, args);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void close() {
		http.stop(0);
		pool.shutdownNow();
		store.close();
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("standin.port", 8090);
		Server s = start(port, new File(System.getProperty("standin.dir", "target/standin")));
		System.out.println("AndroidImport stand-in on http://127.0.0.1:" + s.port() + "/AndroidImportService");
	}

	void handle(HttpExchange ex) {
		String op = "";
		int status = 200;
		String body;
		try {
			byte[] in;
			try (InputStream is = ex.getRequestBody()) {
				in = is.readAllBytes();
			}
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(in));
			Element call = null;
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && "Body".equals(n.getLocalName()))
					for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
						if (c instanceof Element) {
							call = (Element) c;
							break;
						}
			String action = ex.getRequestHeaders().getFirst("SOAPAction");
			if (call != null)
				op = call.getLocalName();
			else if (action != null)
				op = action.replace("\"", "").substring(action.replace("\"", "").lastIndexOf('/') + 1);
			Req r = new Req(op);
			if (call != null)
				for (Node c = call.getFirstChild(); c != null; c = c.getNextSibling())
					if (c instanceof Element)
						r.add(c.getLocalName(), c.getTextContent());
			Method m = ops.get(op.toLowerCase());
			if (m == null)
				throw new IllegalArgumentException("Operação desconhecida: " + op);
			Object h = null;
			for (Object o : handlers)
				if (o.getClass() == m.getDeclaringClass())
					h = o;
			String res;
			try {
				res = (String) m.invoke(h, r);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
			// An empty result element reaches the client as "anyType{}": send a blank instead.
			if (res == null || res.isEmpty())
				res = " ";
			body = "<" + op + "Response xmlns=\"http://tempuri.org/\"><" + op + "Result>" + esc(res) + "</" + op
					+ "Result></" + op + "Response>";
		} catch (Throwable e) {
			status = 500;
			String msg = e.getMessage() == null ? e.toString() : e.getMessage();
			body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(msg) + "</faultstring></soap:Fault>";
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
		try {
			byte[] out = xml.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// One call per connection, as the app asks: a client must not reuse a socket the server closes.
			ex.getResponseHeaders().set("Connection", "close");
			ex.sendResponseHeaders(status, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			ex.close();
		}
	}

	static String esc(String s) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			if (c == '&') b.append("&amp;");
			else if (c == '<') b.append("&lt;");
			else if (c == '>') b.append("&gt;");
			else if (c == '\r') b.append("&#13;");
			else b.append(c);
		}
		return b.toString();
	}
}
