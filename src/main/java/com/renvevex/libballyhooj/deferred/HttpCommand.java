/*
 * Performs one blocking HTTP call for each build, on the command's executor, and returns a
 * Deferred resolved with the response bytes wrapped in HttpResponse or rejected with the failure.
 * GET requests carry the parameters in the query string built by buildUrl, while POST requests
 * send them as a JSON object body. Any status other than 200 becomes an exception whose message is
 * the error body.
 */
package com.renvevex.libballyhooj.deferred;

import com.renvevex.libballyhooj.fermata.HttpRequest;
import com.renvevex.libballyhooj.fermata.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class HttpCommand extends Command<HttpResponse> {
    public HttpCommand(ExecutorService service) {
        super(service);
    }

    private HttpResponse doRequest(HttpRequest request, Integer timeout) throws Exception {
        HttpURLConnection con = ((HttpURLConnection) ((request.getMethod().equals("GET") ? new URL(buildUrl(request.getUrl(), request.getParams())) : new URL(request.getUrl())).openConnection()));
        con.setRequestMethod(request.getMethod());
        con.setUseCaches(false);
        // The timeout is in milliseconds and bounds only connecting; reading the response is not
        // limited here.
        con.setConnectTimeout(timeout);
        // The fixed headers are set first, so entries of the same name from getHeaders replace
        // them, Content-Type included.
        con.setRequestProperty("x-torvator-api-key", request.getApiKey());
        con.setRequestProperty("Content-Type", "application/json");

        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
          con.setRequestProperty(header.getKey(), header.getValue());
        }

        if (request.getMethod().equals("POST")) {
            OutputStream out = con.getOutputStream();
            JSONObject params = new JSONObject();
            for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
            out.write(params.toString().getBytes("UTF-8"));
            out.flush();
            out.close();
        }

        // getResponseCode sends the request if it has not been sent yet; the error body is decoded
        // with the platform default charset.
        if (200 != con.getResponseCode()) {
            InputStream in = con.getErrorStream();
            byte[] response = readAll(in);
            String error_message = new String(response);
            throw new Exception(error_message);
        }

        InputStream in = con.getInputStream();
        byte[] response = readAll(in);
        in.close();

        return new HttpResponse(response);
    }

    private String buildUrl(String baseUrl, HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> item : params.entrySet()) {
            if (!first) {
                result.append('&');
            }
            // Keys and values are form-encoded in UTF-8 and follow HashMap iteration order; for
            // example, base /p with {q: "a b"} gives /p?q=a+b.
            result.append(URLEncoder.encode(item.getKey(), "UTF-8"));
            result.append('=');
            result.append(URLEncoder.encode(String.valueOf(item.getValue()), "UTF-8"));
            first = false;
        }

        return baseUrl + "?" + result.toString();
    }

    public byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int b;

        // Copies byte by byte until read returns -1, so the whole body is held in memory.
        while ((b = stream.read()) != -1) {
          outputStream.write(b);
        }

        return outputStream.toByteArray();
    }

    public Deferred build(HttpRequest request, Integer timeout) {
      // The lambda is the block the command runs in the background; any exception it throws
      // becomes the Deferred's rejection.
      return submit(() -> doRequest(request, timeout));
    }
}
