/* Stand-in for the easy-okhttp library's HttpClient (its parent POM is not on Maven Central): only the calls this
   service makes, done on OkHttp. */
package com.mzlion.easyokhttp;

import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static TextBodyRequest textBody(String url) {
        return new TextBodyRequest(url);
    }

    public static class TextBodyRequest {
        private final String url;
        private String body = "";

        TextBodyRequest(String url) {
            this.url = url;
        }

        public TextBodyRequest json(String json) {
            this.body = json;
            return this;
        }

        /** Posts the body as JSON and returns the response text. */
        public String asString() {
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8"))).build();
            try (Response response = CLIENT.newCall(request).execute()) {
                return response.body().string();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
