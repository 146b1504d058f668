// Stand-in for the song-sharing (PDS) server the app's PDS screens talk to at
// http://pds.example/midi, which can't be had. A small working replacement on the JDK's HTTP server:
// it serves the category and page lists, detail files and songs from a data folder, and takes
// uploads (upload.php) and deletions (delete.php, given the uploader's password) into that folder.
// Run: java stubs/server/pds/PdsServer.java <port> <data folder>
package pds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdsServer {
    private static final String PREFIX = "/midi/";

    private final Path m_Root;

    private PdsServer(Path p_Root) {
        m_Root = p_Root.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("PDS stand-in on 127.0.0.1:" + server.getAddress().getPort() + " serving " + args[1]);
    }

    /** Serves p_Root on 127.0.0.1:p_nPort (0: any free port). */
    public static HttpServer start(int p_nPort, Path p_Root) throws IOException {
        PdsServer pds = new PdsServer(p_Root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", p_nPort), 0);
        server.createContext("/", exchange -> {
            try {
                pds.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "No".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    // Requests through a proxy arrive in absolute form; getPath() is the decoded path either way.
    private void handle(HttpExchange p_Exchange) throws IOException {
        String StrPath = p_Exchange.getRequestURI().getPath();
        if (!StrPath.startsWith(PREFIX)) {
            send(p_Exchange, 404, new byte[0]);
            return;
        }
        String StrName = StrPath.substring(PREFIX.length());
        if (p_Exchange.getRequestMethod().equals("POST") && (StrName.equals("upload.php") || StrName.equals("delete.php"))) {
            Map<String, String> parts = readParts(p_Exchange);
            boolean bDone = StrName.equals("upload.php") ? upload(parts) : delete(parts);
            send(p_Exchange, 200, (bDone ? "Yes" : "No").getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Any other request reads a file.
        Path file = resolve(StrName);
        if (file == null || !Files.isRegularFile(file)) {
            send(p_Exchange, 404, new byte[0]);
            return;
        }
        send(p_Exchange, 200, Files.readAllBytes(file));
    }

    /** A path inside the data folder, or null for one that leads out of it. */
    private Path resolve(String p_StrRelative) {
        Path path = m_Root.resolve(p_StrRelative).normalize();
        return path.startsWith(m_Root) && !path.equals(m_Root) ? path : null;
    }

    private synchronized boolean upload(Map<String, String> p_Parts) throws IOException {
        Path folder = resolve(p_Parts.getOrDefault("folder", ""));
        String StrFilename = p_Parts.getOrDefault("filename", "");
        if (folder == null || !Files.isDirectory(folder) || !p_Parts.containsKey("file")
                || !p_Parts.containsKey("title") || !p_Parts.containsKey("id") || !p_Parts.containsKey("pass")
                || StrFilename.isEmpty() || StrFilename.contains(",")) {
            return false;
        }
        byte[] song = Base64.getMimeDecoder().decode(p_Parts.get("file"));
        int nNumber = 1;
        while (Files.exists(folder.resolve(nNumber + ".mid"))) nNumber++;
        String StrServerFile = nNumber + ".mid";
        String StrDetailFile = nNumber + ".txt";
        Files.write(folder.resolve(StrServerFile), song);
        Files.writeString(folder.resolve(StrDetailFile), p_Parts.get("pass") + "\n" + p_Parts.getOrDefault("detail", "") + "\n");

        // The newest page is the first one after the zero page; a category without one gets it.
        Path listFile = folder.resolve("list.dat");
        List<String> pages = nonEmptyLines(listFile);
        if (pages.size() < 2) {
            if (pages.isEmpty()) pages.add("zero.dat");
            pages.add("page1.dat");
            Files.write(listFile, pages);
        }
        Path page = folder.resolve(pages.get(1));
        List<String> entries = nonEmptyLines(page);
        entries.add(0, String.join(",", StrServerFile, StrFilename, StrDetailFile,
                p_Parts.get("id").replace(",", " "), p_Parts.get("title").replace("\n", " ")));
        Files.write(page, entries);
        return true;
    }

    private synchronized boolean delete(Map<String, String> p_Parts) throws IOException {
        String StrFolder = p_Parts.getOrDefault("folder", "") + "/";
        Path page = resolve(StrFolder + p_Parts.getOrDefault("listfile", ""));
        Path song = resolve(StrFolder + p_Parts.getOrDefault("svrmidi", ""));
        Path detail = resolve(StrFolder + p_Parts.getOrDefault("detail", ""));
        if (page == null || song == null || detail == null || !Files.isRegularFile(page)) {
            return false;
        }
        List<String> entries = nonEmptyLines(page);
        int nLine;
        try {
            nLine = Integer.parseInt(p_Parts.getOrDefault("line", "").trim());
        } catch (NumberFormatException e) {
            return false;
        }
        // The line must hold the entry of that song, so a stale list deletes nothing else.
        if (nLine < 0 || nLine >= entries.size() || !entries.get(nLine).startsWith(p_Parts.get("svrmidi") + ",")) {
            return false;
        }
        // Only the uploader's password deletes: hashed with the entry's id as the app hashes it at
        // upload, it must match the detail file's first line.
        List<String> detailLines = nonEmptyLines(detail);
        String StrHash = md5(entries.get(nLine).split(",")[3].trim() + "_" + p_Parts.getOrDefault("password", "").trim());
        if (detailLines.isEmpty() || !detailLines.get(0).trim().equalsIgnoreCase(StrHash)) {
            return false;
        }
        entries.remove(nLine);
        Files.write(page, entries);
        Files.deleteIfExists(song);
        Files.deleteIfExists(detail);
        return true;
    }

    /** MD5 of the UTF-8 bytes in hexadecimal without leading zeros, as the app writes it. */
    private static String md5(String p_Str) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(p_Str.getBytes(StandardCharsets.UTF_8))).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> nonEmptyLines(Path p_File) throws IOException {
        List<String> lines = new ArrayList<>();
        if (Files.isRegularFile(p_File)) {
            for (String line : Files.readAllLines(p_File)) {
                if (!line.trim().isEmpty()) lines.add(line);
            }
        }
        return lines;
    }

    /** The text parts of a multipart/form-data body, by name. */
    private static Map<String, String> readParts(HttpExchange p_Exchange) throws IOException {
        Map<String, String> parts = new HashMap<>();
        String StrType = p_Exchange.getRequestHeaders().getFirst("Content-Type");
        int nBoundary = StrType == null ? -1 : StrType.indexOf("boundary=");
        if (nBoundary < 0) return parts;
        String StrBody = new String(p_Exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String StrPart : StrBody.split("--" + StrType.substring(nBoundary + 9).replace("\"", ""))) {
            int nHeaderEnd = StrPart.indexOf("\r\n\r\n");
            int nName = StrPart.indexOf("name=\"");
            if (nHeaderEnd < 0 || nName < 0 || nName > nHeaderEnd) continue;
            String StrName = StrPart.substring(nName + 6, StrPart.indexOf('"', nName + 6));
            String StrValue = StrPart.substring(nHeaderEnd + 4);
            if (StrValue.endsWith("\r\n")) StrValue = StrValue.substring(0, StrValue.length() - 2);
            parts.put(StrName, StrValue);
        }
        return parts;
    }

    private static void send(HttpExchange p_Exchange, int p_nCode, byte[] p_Body) throws IOException {
        p_Exchange.sendResponseHeaders(p_nCode, p_Body.length == 0 ? -1 : p_Body.length);
        try (OutputStream out = p_Exchange.getResponseBody()) {
            out.write(p_Body);
        }
    }
}
