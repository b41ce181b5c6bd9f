/*
 * Fluent one-shot HTTP caller built on Apache HttpClient. A caller chains target/path, header,
 * method and an optional form, then send() builds a request from the stored URL and method,
 * applies the headers and the form as a URL-encoded body, executes it, and returns the status code
 * and body text. HttpFormBuilder collects the form fields and, when it is created through form(),
 * hands control back to the client through endForm(). Transport and protocol failures during
 * send() surface as ProvisioningAPIUnavailableException.
 */
package com.lorrirel.core.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpClient {
    /**
     * Fixed at construction; path() derives a new instance rather than changing this one.
     */
    private final String url;

    private Map<String, String> headers = null;
    private HttpFormBuilder form = null;
    private String method = null;

    public HttpClient(String url) {
        this.url = url;
    }

    public static HttpClient target(String url) {
        return new HttpClient(url);
    }

    /**
     * Plain string concatenation with no slash handling. The new instance starts with no headers,
     * form or method, so call path() before the other setters.
     */
    public HttpClient path(String path) {
        return new HttpClient(url + path);
    }

    public HttpClient header(String key, String value) {
        // The header map is created lazily; a repeated key replaces the earlier value.
        if (headers==null) {
            headers = Maps.newHashMap();
        }
        headers.put(key, value);
        return this;
    }

    /**
     * Each call replaces any form built earlier; the returned builder's endForm() leads back to
     * this client.
     */
    public HttpFormBuilder form() {
        this.form = HttpFormBuilder.form(this);
        return form;
    }

    public HttpClient method(String method) {
        this.method = method;
        return this;
    }

    public HttpResponse send() {
        // Created before the try so that the finally block can shut down its connection manager
        // whether the call succeeds or throws.
        DefaultHttpClient httpClient = getHttpClient();
        try {
            HttpEntityEnclosingRequestBase request = getRequest();

            if (headers!=null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    request.setHeader(header.getKey(), header.getValue());
                }
            }

            // Without a form, the request is sent with no body.
            if (form!=null) {
                request.setEntity(form.toHttpEntity());
            }

            // A new client is built on every call, with a 30 s connect timeout and a 30 s read
            // timeout, and shut down once the call is over.
            org.apache.http.HttpResponse response = httpClient.execute(request);

            ResponseHandler<String> handler = new ResponseHandler<String>() {
                @Override
                public String handleResponse( final org.apache.http.HttpResponse response) throws IOException {
                    HttpEntity entity = response.getEntity();
                    return entity == null ? null : EntityUtils.toString(entity);
                }
            };

            // The handler is invoked directly on the executed response and reads the whole body
            // into a string, or null when there is no entity. The status code is not checked, so
            // any status, including errors, is returned to the caller.
            String responseBody = handler.handleResponse(response);
            int code = response.getStatusLine().getStatusCode();
            return new HttpResponse(url, code, responseBody);
        } catch (NullPointerException e) {
            throw new ProvisioningAPIUnavailableException(e, url);
        } catch (ClientProtocolException e) {
            throw new ProvisioningAPIUnavailableException(e, url);
        } catch (IOException e) {
            throw new ProvisioningAPIUnavailableException(e, url);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

    }

    private HttpEntityEnclosingRequestBase getRequest() {
        HttpEntityEnclosingRequestBase request;
        // Anonymous subclass so that any method name can carry an entity; getMethod() reads the
        // method field when the request is executed.
        request = new HttpEntityEnclosingRequestBase() {
            {
                setURI(URI.create(url));
            }

            @Override
            public String getMethod() {
                return method;
            }
        };

        // Redirects are not followed
        HttpParams httpParams = new BasicHttpParams();
        HttpClientParams.setRedirecting(httpParams, false);
        request.setParams(httpParams);

        return request;
    }

    private static DefaultHttpClient getHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000); // In ms
        HttpConnectionParams.setSoTimeout(httpParams, 30000); // In ms
        return new DefaultHttpClient(httpParams);
    }

    public static class HttpResponse {
        public final String url;
        public final int code;
        public final String result;

        public HttpResponse(String url, int code, String result) {
            this.url = url;
            this.code = code;
            this.result = result;
        }

        @Override
        public String toString() {
            // Example: status 404 with body "none" prints as "404-none".
            return code + "-" + result;
        }

    }

    /**
     * Keeps each field twice, as an escaped query string for toString() and as a pair list for the
     * Apache form entity; param() updates both.
     */
    public static class HttpFormBuilder {
        private StringBuilder sb = new StringBuilder();
        List<NameValuePair> forApache = Lists.newArrayList();
        private HttpClient target = null;

        /**
         * Package-private entry used by HttpClient.form(), which links the builder back to its
         * client.
         */
        static HttpFormBuilder form(HttpClient target) {
            HttpFormBuilder httpFormBuilder = new HttpFormBuilder();
            httpFormBuilder.target = target;
            return httpFormBuilder;
        }

        /**
         * A standalone builder has no client, so its endForm() returns null.
         */
        public static HttpFormBuilder form() {
            return new HttpFormBuilder();
        }

        public HttpFormBuilder param(String key, String value) {
            forApache.add( new BasicNameValuePair(key, value) );
            try {
                if (sb.length()!=0) {
                    sb.append("&");
                }
                // Example: key "a b" with value "x&y" is appended as "a+b=x%26y".
                sb.append(URLEncoder.encode(key, "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(value, "UTF-8"));
                return this;
            } catch (UnsupportedEncodingException e) {
                // The JVM does not support the standard UTF-8 encoding
                throw new IllegalStateException("Not a JVM");
            }
        }

        @Override
        public String toString() {
            return sb.toString();
        }

        public UrlEncodedFormEntity toHttpEntity() throws UnsupportedEncodingException {
            // Built from the pair list, not from the string, and encoded as UTF-8.
            return new UrlEncodedFormEntity(forApache, "UTF-8");
        }

        public HttpClient endForm() {
            return target;
        }

    }
}
