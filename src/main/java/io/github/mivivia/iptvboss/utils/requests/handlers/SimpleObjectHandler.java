/*
 * Turns an HTTP response into a value of the type held by a Jackson TypeReference, for use as an
 * Apache HttpClient response handler. The body is read only for status 200 or 201. It is decoded
 * as UTF-8 and loses one enclosing pair of parentheses. It is then returned as is when the target
 * type is String, or parsed as JSON. A null response or any other status becomes an IOException.
 */
package io.github.mivivia.iptvboss.utils.requests.handlers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

@SuppressWarnings("ALL")
public class SimpleObjectHandler<T> implements HttpClientResponseHandler<T> {
  private final TypeReference<T> typeReference;

  public SimpleObjectHandler(TypeReference<T> typeReference) {
    this.typeReference = typeReference;
  }

  public T handleResponse(ClassicHttpResponse response) throws IOException {
    if (response != null && (response.getCode() == 200 || response.getCode() == 201)) {
      try (
        BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
        ByteArrayOutputStream buf = new ByteArrayOutputStream()
      ) {
        String responseString = getResponseString(bis, buf);
        // Checking for String.class skips JSON parsing, so a plain-text body comes back verbatim
        // instead of failing as invalid JSON.
        if (typeReference.getType().equals(String.class)) return (T) responseString;
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(responseString, typeReference);
      }
    } else if (response == null) {
      throw new java.io.IOException("No response");
    } else {
      // The message is the status code followed by the reason phrase, such as "404 Not Found".
      throw new java.io.IOException(response.getCode() + " " + response.getReasonPhrase());
    }
  }
  
  private String getResponseString(BufferedInputStream bis, ByteArrayOutputStream buf) throws IOException {
    for (int result = bis.read(); result != -1; result = bis.read())
      buf.write((byte) result); 
    String responseString = buf.toString(StandardCharsets.UTF_8);
    // A body like "({"a":1})" becomes "{"a":1}". Only one outer pair is removed, and only when the
    // text both starts with "(" and ends with ")".
    if (responseString.startsWith("(") && responseString.endsWith(")")) {
      responseString = responseString.substring(1, responseString.length() - 1);
    } 
    return responseString;
  }
}
