// Replacement for the video cache library, which no registry reachable here serves: a small local
// caching proxy on 127.0.0.1 (any free port). getProxyUrl(url) leads back to url: the first request
// for it downloads the original into a file under the context's cache folder while serving it,
// later ones are served from that file, and the listeners registered for url are told the cached
// file and how many percent of it is there.
package com.danikula.videocache;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpProxyCacheServer
{
    private final File cacheDir;
    private final ServerSocket serverSocket;
    private final Map<String, List<CacheListener>> listeners = new ConcurrentHashMap<>();
    private final Map<String, Object> downloadLocks = new ConcurrentHashMap<>();

    public HttpProxyCacheServer(Context context)
    {
        cacheDir = new File(context.getCacheDir(), "video-cache");
        try {
            serverSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        } catch (IOException ex) {
            throw new IllegalStateException("the caching proxy could not start", ex);
        }
        Thread acceptor = new Thread(this::acceptClients, "HttpProxyCacheServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Always returns the proxy address, unlike the library, whose getProxyUrl gives a file URI
     * once the url is fully cached.
     */
    public String getProxyUrl(String url)
    {
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void registerCacheListener(CacheListener listener, String url)
    {
        listeners.computeIfAbsent(url, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unregisterCacheListener(CacheListener listener)
    {
        for (List<CacheListener> registered : listeners.values())
            registered.remove(listener);
    }

    private void acceptClients()
    {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException ex) {
            // The server socket is closed.
        }
    }

    private void serve(Socket client)
    {
        try (Socket socket = client) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            // "GET /<encoded url> HTTP/1.1", then headers up to an empty line.
            String path = reader.readLine().split(" ")[1];
            // Headers, Range included, are read and ignored, so every answer is the whole file
            // with 200; the library answers a Range request from its offset with 206.
            for (String header = reader.readLine(); header != null && !header.isEmpty(); header = reader.readLine()) {
            }
            String url = URLDecoder.decode(path.substring(1), "UTF-8");
            File file = new File(cacheDir, UUID.nameUUIDFromBytes(url.getBytes("UTF-8")).toString());
            OutputStream out = socket.getOutputStream();
            // One download a url: a request that comes during it waits, then reads the file.
            synchronized (downloadLocks.computeIfAbsent(url, key -> new Object())) {
                if (!file.exists()) {
                    download(url, file, out);
                    return;
                }
            }
            writeHead(out, 200, file.length());
            try (InputStream in = new FileInputStream(file)) {
                copy(in, out, null, 0, url, file);
            }
        } catch (IOException | RuntimeException ex) {
            // A bad request, or the client went away: nothing is left to answer.
        }
    }

    private void download(String url, File file, OutputStream out) throws IOException
    {
        HttpURLConnection origin = (HttpURLConnection) new URL(url).openConnection();
        int status;
        try {
            status = origin.getResponseCode();
        } catch (IOException ex) {
            status = 502;
        }
        if (status / 100 != 2) {
            writeHead(out, status, 0);
            return;
        }
        long length = origin.getContentLengthLong();
        writeHead(out, 200, length);
        cacheDir.mkdirs();
        File partial = new File(file.getPath() + ".download");
        try (InputStream in = origin.getInputStream(); OutputStream cache = new FileOutputStream(partial)) {
            copy(in, out, cache, length, url, partial);
        }
        if (!partial.renameTo(file))
            throw new IOException("could not complete " + file);
        notifyListeners(file, url, 100);
    }

    /** Copies in to out and, while downloading, to cache, which goes on when the client goes away. */
    private void copy(InputStream in, OutputStream out, OutputStream cache, long length, String url, File file) throws IOException
    {
        byte[] buffer = new byte[8192];
        long copied = 0;
        int percents = 0;
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            try {
                if (out != null) out.write(buffer, 0, count);
            } catch (IOException ex) {
                if (cache == null) throw ex;
                out = null;
            }
            if (cache == null) continue;
            cache.write(buffer, 0, count);
            copied += count;
            if (length > 0 && copied < length && 100 * copied / length > percents) {
                percents = (int) (100 * copied / length);
                notifyListeners(file, url, percents);
            }
        }
        if (out != null) out.flush();
    }

    private void notifyListeners(File file, String url, int percentsAvailable)
    {
        for (CacheListener listener : listeners.getOrDefault(url, new CopyOnWriteArrayList<>()))
            listener.onCacheAvailable(file, url, percentsAvailable);
    }

    private static void writeHead(OutputStream out, int status, long length) throws IOException
    {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
                + (length >= 0 ? "Content-Length: " + length + "\r\n" : "")
                + "Content-Type: application/octet-stream\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.flush();
    }
}
