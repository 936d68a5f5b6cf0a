// Stand-in for the host's HTTP client: one GET through HttpURLConnection.
package com.zoho.clustering.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpMethod {

    private final String url;
    private final Map<String, String> headers = new HashMap<>();
    private int connectionTimeout;
    private int readTimeout;
    private String hostnameVerifierClassName;
    private String sslSocketFactoryClassName;

    public HttpMethod(String url) {
        this.url = url;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setHostnameVerifierClassName(String hostnameVerifierClassName) {
        this.hostnameVerifierClassName = hostnameVerifierClassName;
    }

    public void setSSLSocketFactory(String sslSocketFactoryClassName) {
        this.sslSocketFactoryClassName = sslSocketFactoryClassName;
    }

    public void setRequestHeader(Map<String, String> headers) {
        this.headers.putAll(headers);
    }

    public String getURL() {
        return url;
    }

    /** Returns the status code; throws IOException when nothing answers. */
    public int execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(readTimeout);
        headers.forEach(connection::setRequestProperty);
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            if (hostnameVerifierClassName != null) {
                httpsConnection.setHostnameVerifier((HostnameVerifier) newInstance(hostnameVerifierClassName));
            }
            if (sslSocketFactoryClassName != null) {
                httpsConnection.setSSLSocketFactory((SSLSocketFactory) newInstance(sslSocketFactoryClassName));
            }
        }
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static Object newInstance(String className) throws IOException {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IOException("Cannot create " + className, exception); //NO I18N
        }
    }
}
