/*
 * Sends JSON requests to the mobile API host, and also serves as a text filter that flags spans
 * equal to its bearer token. request opens a connection through openApiConnection, which vets the
 * URL before setting timeouts and headers. It then writes the optional body and reads at most 8
 * MiB of the reply with readLimited. Non-JSON or non-2xx replies become ApiException, and every
 * failure is rethrown unchecked.
 */
package unnamed;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class KvatApiClient implements TextFilter {
   public final String bearerToken;

   public KvatApiClient(String bearerToken) {
      this.bearerToken = bearerToken;
   }

   /**
    * Reads the stream to its end, checking the size before each write so the result never exceeds
    * limit bytes. For example, with limit 8388608 and 8388000 bytes held, a read of 8192 makes
    * 8396192 and throws. The input is closed on both paths, and a close error is attached as
    * suppressed.
    */
   public static byte[] readLimited(InputStream input, int limit) throws IOException {
      byte[] bytes;
      try {
         try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];

            while(true) {
               int read = input.read(buffer);
               if (read == -1) {
                  bytes = stream.toByteArray();
                  break;
               }

               if (stream.size() + read > limit) {
                  throw new IOException("Response too large");
               }

               stream.write(buffer, 0, read);
            }
         }
      } catch (Throwable e) {
         if (input != null) {
            try {
               input.close();
            } catch (Throwable closeError) {
               e.addSuppressed(closeError);
            }
         }

         throw e;
      }

      input.close();
      return bytes;
   }

   @Override
   public Object getSelf() {
      return this;
   }

   public HttpURLConnection openApiConnection(String path, String method) throws IOException, ApiException {
      String url = ApiErrorKeys.concat("https://mobile-api.example", path);
      // only HTTPS requests to the mobile API path on the API host are allowed
      boolean allowed;
      try {
         URI uri = URI.create(url);
         // Example: a URL with path /api/mobile/items passes. /api/mobile/../x fails the ".." and
         // normalization tests. An explicit port other than 443, any user info or any fragment
         // also fails, and a malformed URI counts as rejected.
         allowed = "https".equals(uri.getScheme()) && "mobile-api.example".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getRawUserInfo() == null && uri.getFragment() == null && uri.getPath().startsWith("/api/mobile/") && !uri.getPath().contains("..") && uri.getPath().equals(uri.normalize().getPath());
      } catch (RuntimeException e) {
         allowed = false;
      }

      if (!allowed) {
         throw new ApiException(400, "\u0e97\u0eb5\u0ec8\u0ea2\u0eb9\u0ec8 API \u0e9a\u0ecd\u0ec8\u0e96\u0eb7\u0e81\u0e95\u0ec9\u0ead\u0e87");
      }

      HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
      // Redirects are not followed, so a 3xx reply comes back as it is instead of leading
      // elsewhere; request then rejects it as non-2xx.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod(method);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(45000);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("X-App-Version-Code", String.valueOf(40));
      if (bearerToken != null) {
         connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
      }

      return connection;
   }

   public JSONObject request(String method, String path, JSONObject body) {
      try {
         HttpURLConnection connection = this.openApiConnection(path, method);
         JSONObject jsonObject;
         try {
            if (body != null) {
               connection.setDoOutput(true);
               connection.setRequestProperty(
                  "Content-Type", "application/json; charset=UTF-8"
               );
               try (OutputStream out = connection.getOutputStream()) {
                  out.write(body.toString().getBytes(StandardCharsets.UTF_8));
               }
            }

            int responseCode = connection.getResponseCode();
            InputStream input;
            // Codes below 400 read the normal stream, others the error stream; a null stream gives
            // an empty body, which fails JSON parsing.
            if (responseCode < 400) {
               input = connection.getInputStream();
            } else {
               input = connection.getErrorStream();
            }

            String responseText = input == null ? "" : new String(readLimited(input, 8388608), StandardCharsets.UTF_8);

            try {
               // A non-JSON body becomes an ApiException with the status code, even on a
               // successful status.
               jsonObject = new JSONObject(responseText);
            } catch (Exception e) {
               throw new ApiException(
                  responseCode, "\u0ea5\u0eb0\u0e9a\u0ebb\u0e9a\u0e9a\u0ecd\u0ec8\u0e9e\u0ec9\u0ead\u0ea1\u0ec3\u0e8a\u0ec9\u0e87\u0eb2\u0e99; \u0e81\u0eb0\u0ea5\u0eb8\u0e99\u0eb2\u0ea5\u0ead\u0e87\u0ec3\u0edd\u0ec8"
               );
            }

            // Parsed JSON with a status outside 200–299 raises ApiException from its error and
            // code fields, using fixed text when error is absent and an empty code when code is
            // absent.
            if (responseCode < 200 || responseCode >= 300) {
               throw new ApiException(
                  jsonObject.optString("error", "\u0e84\u0eb3\u0e82\u0ecd\u0e9a\u0ecd\u0ec8\u0eaa\u0eb3\u0ec0\u0ea5\u0eb1\u0e94"),
                  jsonObject.optString("code", ""),
                  responseCode
               );
            }
         } finally {
            connection.disconnect();
         }

         return jsonObject;
      } catch (Throwable thrown) {
         // Checked IOException and ApiException leave unwrapped, even though request declares no
         // throws.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public boolean filter(CharSequence text, int start, int end, SpanFlags flags) {
      // A span equal to the bearer token keeps only the low two flag bits, sets 4 and returns
      // false (flags 9 become 5); any other span returns true and leaves flags untouched.
      if (TextUtils.equals(text.subSequence(start, end), this.bearerToken)) {
         flags.flags = flags.flags & 3 | 4;
         return false;
      } else {
         return true;
      }
   }

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
