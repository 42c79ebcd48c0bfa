// Stand-in for the scheduling database that commands the job agent: the HTTP side that registers
// agents and receives job and file watch results, and the side that sends signed requests to an agent.
package scheduling;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves the paths under /remote_scheduler_agent/ that the agent calls, computing each answer from
 * what the agent sends, and prints what it receives. The registered agent's secret key and
 * certificate, and the file watch requests sent, are kept in a state folder, so that a second run
 * can send requests, and so that the file watch requests can be sent again when the agent asks.
 *
 * <pre>
 * SchedulingDatabase serve &lt;state folder&gt; &lt;port|0&gt; &lt;registration password&gt; [version [global name]]
 * SchedulingDatabase send &lt;state folder&gt; &lt;agent host&gt; &lt;agent port&gt; [plain] [unsigned] Header=value ...
 * </pre>
 * send reads the request body from standard input for PUT_FILE and prints the agent's answer.
 */
public final class SchedulingDatabase {

  private final File state;
  private final String password;
  private final String version;
  private final String name;
  private HttpServer server;
  private final List<String> received = new ArrayList<String>();
  private static final Base64.Encoder B64 = Base64.getEncoder();
  private static final Base64.Decoder B64D = Base64.getDecoder();

  public SchedulingDatabase(File state, String password, String version, String name) {
    this.state = state;
    this.password = password;
    this.version = version;
    this.name = name;
    state.mkdirs();
  }

  public static void main(String[] args) throws Exception {
    File state = new File(args[1]);
    if (args[0].equals("serve")) {
      SchedulingDatabase db = new SchedulingDatabase(state, args[3], args.length > 4 ? args[4] : "21.0.0.0.0",
                                                     args.length > 5 ? args[5] : "SCHEDDB");
      System.out.println("Scheduling database listening on port " + db.start(Integer.parseInt(args[2])));
      return;
    }
    Map<String, String> headers = new LinkedHashMap<String, String>();
    List<String> rest = Arrays.asList(args).subList(4, args.length);
    for (String arg : rest) {
      if (arg.contains("=")) {
        headers.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
      }
    }
    byte[] body = "PUT_FILE".equals(headers.get("Action")) ? System.in.readAllBytes() : null;
    SchedulingDatabase db = new SchedulingDatabase(state, null, null, null);
    System.out.print(db.send(args[2], Integer.parseInt(args[3]), rest.contains("plain"), !rest.contains("unsigned"), headers, body));
  }

  /** Starts the HTTP server on the loopback address; returns its port. */
  public synchronized int start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    server.createContext("/remote_scheduler_agent/", this::handle);
    server.start();
    int bound = server.getAddress().getPort();
    write("port", Integer.toString(bound));
    write("name", name);
    return bound;
  }

  public synchronized void stop() {
    server.stop(0);
  }

  /** Waits for a received post that contains the text; returns it, or null after the timeout. */
  public String await(String text, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    synchronized (received) {
      int seen = 0;
      while (true) {
        for (; seen < received.size(); seen++) {
          if (received.get(seen).contains(text)) {
            return received.get(seen);
          }
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          return null;
        }
        received.wait(left);
      }
    }
  }

  /** How many received posts contain the text */
  public int count(String text) {
    synchronized (received) {
      return (int) received.stream().filter(r -> r.contains(text)).count();
    }
  }

  private void record(String path, List<String[]> fields) {
    StringBuilder block = new StringBuilder(path).append('\n');
    for (String[] f : fields) {
      block.append("  ").append(f[0]).append('=').append(f[1].replace("\n", "\\n")).append('\n');
    }
    System.out.print(block);
    System.out.flush();
    synchronized (received) {
      received.add(block.toString());
      received.notifyAll();
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring("/remote_scheduler_agent/".length());
    List<String[]> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String answer;
    try {
      answer = answer(path, form, exchange);
    } catch (Exception e) {
      answer = "Error: " + e;
    }
    if (answer == null) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private String answer(String path, List<String[]> form, HttpExchange exchange) throws Exception {
    switch (path) {
      case "pingserver":
        // databases before 12.2 do not tell their version
        return version.matches("11\\..*|12\\.1\\..*") ? "" : "DB_VERSION: " + version + "\nPWD_ITERATIONS: 4096\nPWD_KEY_LENGTH: 64\n";
      case "register_agent":
        record(path, form);
        return "Agent Registration Failed: this database registers agents securely only\n";
      case "register_agent2":
      case "register_agent3":
        return register(path, form);
      case "unregister_agent":
        return unregister(form);
      case "submit_job_results":
        record(path, form);
        return "Job Run Completion Successful\n";
      case "!submit_filewatch_results":
        record(path, form);
        return "Request successful\n";
      case "filewatch_request_resend":
        record(path, form);
        return resend(get(form, "hostname"));
      case "submit_job_results2":
        byte[] key = B64D.decode(read("key"));
        byte[] plain = cipher(Cipher.DECRYPT_MODE, sha256(B64.encodeToString(key) + get(form, "nonce") + get(form, "current_date")
                              + get(form, "agent_host")), B64D.decode(get(form, "nonce")), B64D.decode(get(form, "job_results")));
        record(path, parse(new String(plain, StandardCharsets.UTF_8)));
        return "Job Run Completion Successful\n";
      default:
        return null;
    }
  }

  /** The password hashed as this database's version wants it */
  private String hashedPassword() throws Exception {
    String hex = hex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
    if (version.startsWith("11.")) {
      return password;
    } else if (version.startsWith("12.")) {
      return hex;
    }
    long year = 31536000;
    String salt = Long.toString(System.currentTimeMillis() / 1000 / year * year);
    byte[] saltBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(salt.getBytes(StandardCharsets.UTF_8)), 16);
    byte[] pwd = password.getBytes(StandardCharsets.UTF_8);
    char[] pwdChars = new char[pwd.length];
    for (int i = 0; i < pwd.length; i++) {
      pwdChars[i] = (char) (pwd[i] & 0xFF);
    }
    byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
                     .generateSecret(new PBEKeySpec(pwdChars, saltBytes, 4096, 64 * 8)).getEncoded();
    return B64.encodeToString(derived);
  }

  private String register(String path, List<String[]> form) throws Exception {
    record(path, form);
    String nonce = get(form, "nonce");
    String digest = get(form, "certificate") + "%s" + get(form, "current_date") + get(form, "hostname") + get(form, "port");
    String pwd = hashedPassword();
    if (path.equals(version.matches("11\\..*|12\\.1\\..*") ? "register_agent2" : "register_agent3")
        && hmac((pwd + nonce).getBytes(StandardCharsets.UTF_8), String.format(digest, pwd)).equals(get(form, "password_hash"))) {
      byte[] aesKey = sha256(pwd + nonce + get(form, "current_date") + get(form, "hostname") + get(form, "port"));
      byte[] secret = cipher(Cipher.DECRYPT_MODE, aesKey, B64D.decode(nonce), B64D.decode(get(form, "enc_key")));
      if (!hmac((pwd + nonce).getBytes(StandardCharsets.UTF_8), secret).equals(get(form, "key_hash"))) {
        return "Agent Registration Failed: the key hash does not match\n";
      }
      byte[] dbNonce = new byte[16];
      new SecureRandom().nextBytes(dbNonce);
      String dbNonceText = B64.encodeToString(dbNonce);
      write("key", B64.encodeToString(secret));
      write("cert", get(form, "certificate"));
      return "GLOBAL_DB_NAME: " + name + "\nNONCE: " + dbNonceText + "\nKEY_HASH: "
             + hmac((dbNonceText + pwd + nonce).getBytes(StandardCharsets.UTF_8), secret) + "\nAgent Registration Successful\n";
    }
    return "Agent Registration Failed: wrong registration password\n";
  }

  private String unregister(List<String[]> form) throws Exception {
    record("unregister_agent", form);
    if (!new File(state, "key").exists()
        || !hmac(B64D.decode(read("key")), get(form, "nonce") + get(form, "current_date") + get(form, "agent_host"))
            .equals(get(form, "hash"))) {
      return "Agent Unregistration Failed: wrong signature\n";
    }
    new File(state, "key").delete();
    return "Agent Unregistration Successful\n";
  }

  /**
   * Answers an agent's request to resend the file watch requests kept for it, and sends them again
   * once the answer is out, as the agent waits for the answer before it takes requests.
   */
  private String resend(String agent) throws IOException {
    List<String> watches = watches();
    if (watches.isEmpty()) {
      return "Request successful, file watch does not exist\n";
    }
    new Thread(() -> {
      for (String watch : watches) {
        try {
          Map<String, String> headers = new LinkedHashMap<String, String>();
          for (String[] f : parse(watch)) {
            headers.put(f[0], f[1]);
          }
          boolean plain = headers.remove("plain") != null;
          int port = Integer.parseInt(agent.substring(agent.lastIndexOf(':') + 1));
          for (int tries = 0; tries < 50; tries++) {
            try {
              String answer = send(agent.substring(0, agent.lastIndexOf(':')), port, plain, true, headers, null);
              record("resent", Arrays.asList(new String[] { "watch", headers.get("File-Watch-Name") },
                                             new String[] { "answer", answer.split("\n")[0] }));
              break;
            } catch (IOException e) {
              Thread.sleep(200); // the agent opens its port after asking
            }
          }
        } catch (Exception e) {
          System.out.println("resend failed: " + e);
        }
      }
    }).start();
    return "Request successful\n";
  }

  /** The file watch requests sent and not removed, one a line */
  private synchronized List<String> watches() throws IOException {
    File file = new File(state, "filewatch");
    return file.exists() ? new ArrayList<String>(Files.readAllLines(file.toPath())) : new ArrayList<String>();
  }

  /** Keeps a file watch request, replacing the one of the same watcher; one without a file name removes it. */
  private synchronized void keepWatch(Map<String, String> headers, boolean plain) throws IOException {
    String watcher = "File-Watch-Owner=" + URLEncoder.encode(headers.get("File-Watch-Owner"), "UTF-8")
                     + "&File-Watch-Name=" + URLEncoder.encode(headers.get("File-Watch-Name"), "UTF-8") + "&";
    List<String> watches = watches();
    watches.removeIf(w -> w.startsWith(watcher));
    if (!headers.getOrDefault("File-Name", "").isEmpty()) {
      StringBuilder line = new StringBuilder(watcher + (plain ? "plain=" : ""));
      for (Map.Entry<String, String> h : headers.entrySet()) {
        if (!h.getKey().startsWith("File-Watch-")) {
          line.append('&').append(h.getKey()).append('=').append(URLEncoder.encode(h.getValue(), "UTF-8"));
        }
      }
      watches.add(line.toString());
    }
    Files.write(new File(state, "filewatch").toPath(), watches);
  }

  /**
   * Sends a request to the agent, as the agent's Worker reads it: a GET line, the headers with
   * URL-encoded values, signed with the registered key unless unsigned, and the body.
   */
  public String send(String host, int port, boolean plain, boolean sign, Map<String, String> headers, byte[] body)
      throws Exception {
    Map<String, String> all = new LinkedHashMap<String, String>();
    all.put("Source", InetAddress.getLoopbackAddress().getHostAddress());
    all.put("Source-Port", read("port"));
    all.put("Source-DB", read("name"));
    all.putAll(headers);
    if ("FILE_WATCH".equals(headers.get("Action"))) {
      keepWatch(headers, plain);
    }
    all.put("Content-Length", Integer.toString(body == null ? 0 : body.length));
    if (sign && !all.containsKey("Mac")) {
      byte[] nonce = new byte[16];
      new SecureRandom().nextBytes(nonce);
      all.put("Nonce", B64.encodeToString(nonce));
      all.put("Date", new Date().toString());
      all.put("Mac", hmac(B64D.decode(read("key")), all.get("Source-DB") + all.get("Nonce") + all.get("Date")));
    }
    try (Socket socket = plain ? new Socket(host, port) : tlsSocket(host, port)) {
      StringBuilder request = new StringBuilder("GET / HTTP/1.0\r\n");
      for (Map.Entry<String, String> h : all.entrySet()) {
        request.append(h.getKey()).append(": ").append(URLEncoder.encode(h.getValue(), "UTF-8")).append("\r\n");
      }
      OutputStream out = socket.getOutputStream();
      out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
      if (body != null) {
        out.write(body);
      }
      out.flush();
      return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** A TLS connection that trusts the certificate the agent registered with */
  private Socket tlsSocket(String host, int port) throws Exception {
    KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
    trusted.load(null, null);
    trusted.setCertificateEntry("agent", CertificateFactory.getInstance("X.509")
                                .generateCertificate(new ByteArrayInputStream(B64D.decode(read("cert")))));
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trusted);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, tmf.getTrustManagers(), null);
    SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(host, port);
    socket.startHandshake();
    return socket;
  }

  private static List<String[]> parse(String form) throws IOException {
    List<String[]> fields = new ArrayList<String[]>();
    for (String pair : form.split("&")) {
      if (!pair.isEmpty()) {
        int eq = pair.indexOf('=');
        fields.add(new String[] { URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                                  eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8") });
      }
    }
    return fields;
  }

  private static String get(List<String[]> form, String key) {
    for (String[] f : form) {
      if (f[0].equals(key)) {
        return f[1];
      }
    }
    return "";
  }

  private void write(String file, String value) throws IOException {
    Files.write(new File(state, file).toPath(), value.getBytes(StandardCharsets.UTF_8));
  }

  private String read(String file) throws IOException {
    return new String(Files.readAllBytes(new File(state, file).toPath()), StandardCharsets.UTF_8).trim();
  }

  private static String hmac(byte[] key, String text) throws Exception {
    return hmac(key, text.getBytes(StandardCharsets.UTF_8));
  }

  private static String hmac(byte[] key, byte[] data) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key, "HmacSHA1"));
    return B64.encodeToString(mac.doFinal(data));
  }

  private static byte[] sha256(String text) throws Exception {
    return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)), 16);
  }

  private static byte[] cipher(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
    aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return aes.doFinal(data);
  }

  private static String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      hex.append(String.format("%02X", b));
    }
    return hex.toString();
  }
}
