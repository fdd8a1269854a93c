package backend;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the app's backend (api.example, movie-server.example, static.example, media.example,
 * movies.example, app-host.example), which can't be had. An HTTP server on 127.0.0.1:80 (and https
 * on 443, its certificate in stubs/server/backend.p12, trusted through surefire's argLine) inside the
 * test JVM (stubs/hosts points the host names here). It keeps accounts, devices, points and bought
 * movies in memory and computes each answer from them and the request; the static files come from
 * stubs/server/data, a single movie's XML and the movie files are made from the request.
 * A plain socket server; like an answer over a real network, each body arrives a moment after
 * its headers, so a task that closes its connection before it reads the body gets nothing.
 */
public class BackendServer
{
    private static final Path DATA = Paths.get("stubs", "server", "data");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy_MM_dd");
    /** Robolectric loads this class once per sandbox: the running server's reset is kept here. */
    private static final String RUNNING = "backend.BackendServer.reset";

    private static class Account
    {
        int uid;
        String id;
        String pass;
        int points;
        /** movie id to its last day (exclusive), null for no limit */
        Map<Integer, LocalDate> movies = new LinkedHashMap<Integer, LocalDate>();
    }

    private static final List<Account> sAccounts = new ArrayList<Account>();
    private static final Map<String, Account> sDevices = new HashMap<String, Account>();
    /** device and log serial to the answer given: the app resends each log until one answer marks it sent */
    private static final Map<String, String> sLogs = new HashMap<String, String>();

    /** Starts the server once per JVM. */
    public static synchronized void start()
    {
        if (System.getProperties().get(RUNNING) != null) {
            return;
        }
        for (int port : new int[] {80, 443}) {
            final ServerSocket server;
            try {
                server = port == 80 ? new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
                        : SSLServerSocketFactory.getDefault().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                throw new IllegalStateException("backend stand-in cannot listen on 127.0.0.1:" + port, e);
            }
            daemon(() -> {
                while (true) {
                    try {
                        Socket s = server.accept();
                        daemon(() -> serve(s));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        System.getProperties().put(RUNNING, (Runnable) BackendServer::clear);
    }

    /** Forgets all accounts, devices, points and bought movies. */
    public static synchronized void reset()
    {
        Runnable running = (Runnable) System.getProperties().get(RUNNING);
        (running != null ? running : (Runnable) BackendServer::clear).run();
    }

    private static synchronized void clear()
    {
        sAccounts.clear();
        sDevices.clear();
        sLogs.clear();
    }

    private static void daemon(Runnable r)
    {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        t.start();
    }

    /** One request, one answer, then the connection closes. */
    private static void serve(Socket s)
    {
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String path = URI.create(line(in).split(" ")[1]).getPath();
            int length = 0;
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                if (h.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(h.substring(15).trim());
                }
            }
            byte[] request = in.readNBytes(length);
            int code = 200;
            byte[] body;
            String type = "text/xml; charset=utf-8";
            try {
                String name = path.substring(path.lastIndexOf('/') + 1);
                Path file = DATA.resolve(name);
                if (path.endsWith(".aspx")) {
                    Map<String, String> f = form(request);
                    // a password is taken over https only
                    body = f.containsKey("pass") && !(socket instanceof SSLSocket) ? null : xml(call(name, f));
                } else if (Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                    type = name.endsWith(".png") ? "image/png"
                            : name.endsWith(".html") ? "text/html; charset=utf-8" : type;
                } else if (path.startsWith("/nailmovie/xml/")) {
                    body = movieXml(name);
                } else if (path.startsWith("/nailmovie/movie/")) {
                    body = movieFile(name);
                    type = "video/mp4";
                } else {
                    body = null;
                }
                if (body == null) {
                    code = 404;
                    body = new byte[0];
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = 500;
                body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Server Error")
                    + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread.sleep(50);
            out.write(body);
            out.flush();
            socket.shutdownOutput();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String line(InputStream in) throws IOException
    {
        StringBuilder s = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                s.append((char) c);
            }
        }
        return s.toString();
    }

    private static Map<String, String> form(byte[] body)
    {
        Map<String, String> f = new HashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                f.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private static byte[] xml(String articles)
    {
        if (articles == null) {
            return null;
        }
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><articles>" + articles + "</articles>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Answers one API call; null for an unknown one. */
    private static synchronized String call(String name, Map<String, String> f)
    {
        String id = f.get("uid");
        String pass = f.get("pass");
        String device = f.get("sudid");
        Account a = device == null ? null : sDevices.get(device);
        switch (name) {
        case "checkIDExist.aspx":
            return "<stt>" + (owner(id) != null ? -1 : 1) + "</stt>";
        case "SetPassWord.aspx": {
            Account other = owner(id);
            if (empty(id) || empty(pass) || empty(device) || (a != null && a.id != null && !a.id.equals(id))
                    || (other != null && other != a)) {
                return "<stt>-1</stt>";
            }
            a = account(device);
            a.id = id;
            a.pass = pass;
            return "<stt>" + a.uid + "</stt>";
        }
        case "getIDFromPassWord.aspx": {
            Account owner = owner(id);
            if (owner == null || empty(device) || !owner.pass.equals(pass)) {
                return "<stt>0</stt>";
            }
            sDevices.values().removeIf(held -> held == owner);
            sDevices.put(device, owner);
            return "<stt>" + owner.uid + "</stt>";
        }
        case "checkPoint.aspx":
            return a == null ? "<uid>0</uid><pnt>-1</pnt>" : "<uid>" + a.uid + "</uid><pnt>" + a.points + "</pnt>";
        case "getMovieList.aspx": {
            StringBuilder s = new StringBuilder();
            if (a != null) {
                for (Map.Entry<Integer, LocalDate> m : a.movies.entrySet()) {
                    s.append(article(m.getKey(), m.getValue(), null));
                }
            }
            return s.toString();
        }
        case "checkUserMovie.aspx": {
            Integer movie = Integer.valueOf(f.get("mov"));
            if (a == null || !a.movies.containsKey(movie)
                    || (a.movies.get(movie) != null && !LocalDate.now().isBefore(a.movies.get(movie)))) {
                return "<stt>0</stt>";
            }
            return "<stt>1</stt><lmt>" + day(a.movies.get(movie)) + "</lmt>";
        }
        case "getNailMovieLog.aspx":
            return log(URLDecoder.decode(f.get("strContents"), StandardCharsets.UTF_8),
                    URLDecoder.decode(device, StandardCharsets.UTF_8));
        default:
            return null;
        }
    }

    /** Applies each purchase log (<mid> 0: points bought, else a movie bought with points). */
    private static String log(String arts, String device)
    {
        StringBuilder s = new StringBuilder();
        Matcher art = Pattern.compile("<art>(.*?)</art>", Pattern.DOTALL).matcher(arts);
        while (art.find()) {
            int serial = Integer.parseInt(tag(art.group(1), "sel"));
            int points = Integer.parseInt(tag(art.group(1), "pt"));
            int days = Integer.parseInt(tag(art.group(1), "pd"));
            int movie = Integer.parseInt(tag(art.group(1), "mid"));
            String answered = sLogs.get(device + "#" + serial);
            if (answered != null) {
                s.append(answered);
                continue;
            }
            LocalDate limit = null;
            if (movie == 0) {
                account(device).points += points;
            } else {
                Account a = sDevices.get(device);
                if (a == null || a.points < points) {
                    continue;
                }
                a.points -= points;
                limit = days > 0 ? LocalDate.now().plusDays(days) : null;
                a.movies.put(movie, limit);
            }
            answered = article(movie, limit, serial);
            sLogs.put(device + "#" + serial, answered);
            s.append(answered);
        }
        return s.toString();
    }

    private static String article(int movie, LocalDate limit, Integer serial)
    {
        return "<article>" + (serial != null ? "<successLogNo>" + serial + "</successLogNo>" : "")
                + "<mov>" + movie + "</mov><lmtDate>" + day(limit) + "</lmtDate></article>";
    }

    /** The device's account, made (with the next uid) if it has none. */
    private static Account account(String device)
    {
        Account a = sDevices.get(device);
        if (a == null) {
            a = new Account();
            a.uid = sAccounts.size() + 1;
            sAccounts.add(a);
            sDevices.put(device, a);
        }
        return a;
    }

    private static Account owner(String id)
    {
        for (Account a : sAccounts) {
            if (a.id != null && a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    private static boolean empty(String s)
    {
        return s == null || s.isEmpty();
    }

    private static String day(LocalDate d)
    {
        return d == null ? "" : d.format(DAY);
    }

    private static String tag(String xml, String tag)
    {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /** movie<id>.xml: that movie's article of allmovies.xml. */
    private static byte[] movieXml(String name) throws IOException
    {
        String all = new String(Files.readAllBytes(DATA.resolve("allmovies.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<article>(.*?)</article>", Pattern.DOTALL).matcher(all);
        while (m.find()) {
            if (name.equals("movie" + tag(m.group(1), "id") + ".xml")) {
                return xml(m.group());
            }
        }
        return null;
    }

    /** A movie file: 32 KB made from its name. */
    private static byte[] movieFile(String name)
    {
        byte[] seed = (name + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[32 * 1024];
        for (int i = 0; i < body.length; i++) {
            body[i] = seed[i % seed.length];
        }
        return body;
    }
}
