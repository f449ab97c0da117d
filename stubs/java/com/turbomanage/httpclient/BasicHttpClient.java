// Stand-in for com.turbomanage.httpclient.BasicHttpClient of http-client-java 0.89, in the same package and
// name so it takes the jar's class's place. On top of the served AbstractHttpClient it adds what the app
// calls and 0.89 lacks: cancel() and executeMultipart(HttpPostMultipart), and a cookie manager that
// always exists.
package com.turbomanage.httpclient;

import com.TalraNo.NetClient.HttpPostMultipart;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BasicHttpClient extends AbstractHttpClient {

    static {
        ensureCookieManager();
    }

    // The super class keeps its headers private; a copy is kept for multipart requests.
    private final Map<String, String> headers = new LinkedHashMap<>();
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    public BasicHttpClient() {
        this("");
    }

    public BasicHttpClient(String baseUrl) {
        this(baseUrl, new BasicRequestHandler() {
        });
    }

    public BasicHttpClient(String baseUrl, RequestHandler requestHandler) {
        super(baseUrl, requestHandler);
    }

    /** Shared by all clients; HttpURLConnection sends and stores cookies through it. */
    public static CookieManager getCookieManager() {
        ensureCookieManager();
        return AbstractHttpClient.getCookieManager();
    }

    @Override
    public AbstractHttpClient addHeader(String name, String value) {
        headers.put(name, value);
        return super.addHeader(name, value);
    }

    /**
     * Aborts the request in flight, from any thread: once cancelled, execute gives no response, even
     * when the disconnect came too early to stop the request; a request started afterwards fails at once.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    @Override
    public HttpResponse execute(HttpRequest httpRequest) {
        HttpResponse response = super.execute(httpRequest);
        return cancelled ? null : response;
    }

    @Override
    protected HttpURLConnection openConnection(String path) throws IOException {
        if (cancelled) {
            throw new IOException("Request cancelled");
        }
        connection = super.openConnection(path);
        return connection;
    }

    /**
     * Streams the request's parts: each part's text, followed by the bytes of its file when it names one
     * of getFiles(), and finally getEnding(). The parts go out in the order HttpPostMultipart built them
     * (files, then params), as only the first one built lacks the newline that ends the part before it.
     */
    public HttpResponse executeMultipart(HttpPostMultipart request) throws IOException {
        HttpURLConnection uc = openConnection(request.getPath());
        try {
            prepareConnection(uc, request.getHttpMethod(), request.getContentType());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                uc.setRequestProperty(header.getKey(), header.getValue());
            }
            uc.setChunkedStreamingMode(0);
            OutputStream out = uc.getOutputStream();
            try {
                byte[] buffer = new byte[8192];
                Set<String> names = new LinkedHashSet<>(request.getFiles().keySet());
                names.addAll(request.getParams().keySet());
                for (String name : names) {
                    out.write(request.getContentParts().get(name).getBytes("UTF-8"));
                    String file = request.getFiles().get(name);
                    if (file != null) {
                        InputStream in = new FileInputStream(file);
                        try {
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                            }
                        } finally {
                            in.close();
                        }
                    }
                }
                out.write(request.getEnding().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return readResponse(uc);
        } finally {
            uc.disconnect();
        }
    }

    // An error status makes getInputStream throw; its response is then read from the error stream.
    private HttpResponse readResponse(HttpURLConnection uc) throws IOException {
        try {
            return readInputStream(uc);
        } catch (IOException e) {
            HttpResponse response;
            try {
                response = readErrorStream(uc);
            } catch (Exception errorStreamFailure) {
                throw e;
            }
            if (response.getStatus() > 0) {
                return response;
            }
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
