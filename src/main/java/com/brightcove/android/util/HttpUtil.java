/*
 * Sends GET and form POST requests through one shared, pooled HttpClient and reports status codes,
 * bodies and redirect targets. Plain http uses the library's socket factory, and https goes
 * through TlsSocketFactory, which layers a platform TLS socket over the plain connection. execute
 * buffers each body and then closes the response, so callers get answers that need no closing.
 * findRedirectedUrl builds on makeGetRequest with redirects turned off and walks the Location
 * headers itself.
 */
package com.brightcove.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP requests over Apache HttpClient. Each answer's body is read into memory before the
 * connection goes back to the pool, so a caller may read or drop it.
 */
public class HttpUtil {

    private static final int MAX_REDIRECTS = 5;

    private static final Logger sLogger = new Logger(HttpUtil.class);

    /**
     * Static, so every HttpUtil instance shares one connection pool; the registry maps each url
     * scheme to the factory that opens its sockets.
     */
    private static final CloseableHttpClient sClient = HttpClients.custom().setConnectionManager(
            new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", new TlsSocketFactory()).build())).build();

    /**
     * Follows 3xx answers with a Location header, a few hops at most.
     *
     * @return the last url reached, or the given one when it can't be reached
     */
    public String findRedirectedUrl(String pUrl) {
        String url = pUrl;
        try {
            // At most MAX_REDIRECTS requests are made, so a chain of five or more redirects stops
            // at the fifth Location reached.
            for (int i = 0; i < MAX_REDIRECTS; i++) {
                // Redirects are off for this request so the 3xx answer itself comes back and its
                // Location can be read.
                HttpResponse response = makeGetRequest(url, new BasicHttpContext(), false);
                int status = getHttpStatusCode(response);
                Header location = response.getFirstHeader("Location");
                // Any status outside 300 to 399, or a 3xx without Location, ends the walk at the
                // current url.
                if (status < 300 || status >= 400 || location == null) {
                    break;
                }
                url = URI.create(url).resolve(location.getValue()).toString();
            }
        } catch (Exception e) {
            // A failed request leaves url at the last one reached, and that url is returned.
            sLogger.w("Can not follow %s: %s", url, e);
        }
        return url;
    }

    public HttpResponse makeGetRequest(String pUrl, HttpContext pContext, boolean pFollowRedirects)
                                                                                              throws IOException {
        HttpGet get = new HttpGet(pUrl);
        // Redirect handling is set per request, so the one shared client serves callers that
        // follow redirects and callers that don't.
        get.setConfig(RequestConfig.custom().setRedirectsEnabled(pFollowRedirects).build());
        return execute(get, pContext);
    }

    /**
     * Posts the parameters as a form.
     */
    public HttpResponse makePostRequest(String pUrl, List<NameValuePair> pParams) throws IOException {
        HttpPost post = new HttpPost(pUrl);
        // Parameters are form-encoded as UTF-8, so a=1 and b=x y become a=1&b=x+y.
        post.setEntity(new UrlEncodedFormEntity(pParams, "UTF-8"));
        return execute(post, new BasicHttpContext());
    }

    public int getHttpStatusCode(HttpResponse pResponse) {
        return pResponse.getStatusLine().getStatusCode();
    }

    public InputStream getEntityContent(HttpResponse pResponse) throws IOException {
        return pResponse.getEntity().getContent();
    }

    private HttpResponse execute(HttpUriRequest pRequest, HttpContext pContext) throws IOException {
        CloseableHttpResponse response = sClient.execute(pRequest, pContext);
        try {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The whole body is read into memory now, before close in the finally block
                // releases the connection and would cut off the stream.
                response.setEntity(new BufferedHttpEntity(entity));
            }
            return response;
        } finally {
            // Closing returns the connection to the pool; the returned object still carries
            // status, headers and the buffered body.
            response.close();
        }
    }

    /**
     * TLS sockets from the platform. HttpClient's own SSL factory needs org.apache.http.conn.ssl
     * classes that Android holds in older forms, and fails to load there.
     */
    static class TlsSocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket connectSocket(int pTimeout, Socket pSocket, HttpHost pHost, InetSocketAddress pRemote,
                                    InetSocketAddress pLocal, HttpContext pContext) throws IOException {
            // The TCP connection is made by the plain factory first, and TLS is then layered on it
            // to the named host.
            Socket plain = super.connectSocket(pTimeout, pSocket, pHost, pRemote, pLocal, pContext);
            return createLayeredSocket(plain, pHost.getHostName(), pRemote.getPort(), pContext);
        }

        @Override
        public Socket createLayeredSocket(Socket pSocket, String pHost, int pPort, HttpContext pContext)
                                                                                                  throws IOException {
            // The last argument makes closing the TLS socket also close the plain socket beneath
            // it.
            SSLSocket socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(pSocket, pHost, pPort, true);
            SSLParameters parameters = socket.getSSLParameters();
            // With the HTTPS endpoint algorithm, the handshake also checks the certificate's names
            // against pHost, so a certificate for another host fails it.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
            // Handshaking here makes TLS errors come out of connect as IOExceptions, rather than
            // on the first read or write.
            socket.startHandshake();
            return socket;
        }
    }
}
