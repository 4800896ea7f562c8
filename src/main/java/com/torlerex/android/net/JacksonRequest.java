/*
 * Volley request that carries JSON both ways through one shared Jackson ObjectMapper. The caller
 * gives the target type as a TypeReference, so generic types such as lists keep their element
 * type, and the listener receives the parsed value on delivery.
 */
package com.torlerex.android.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import java.io.IOException;
import java.util.Map;

/**
 * Request that sends its params as a JSON body and parses the JSON reply into the type of its
 * TypeReference. Java property names map to snake case JSON names (releasedOn is released_on),
 * and reply properties the models lack are ignored. An empty reply body is delivered as null.
 */
public class JacksonRequest<T> extends Request<T> {
  private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

  /**
   * Shared by every instance for both writing and reading; a configured ObjectMapper is
   * thread-safe, so requests on different network threads can use it at once.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper()
      .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final Map<String, Object> params;
  private final TypeReference<T> typeReference;
  private final Response.Listener<T> listener;

  public JacksonRequest(int method, String url,
                        TypeReference<T> typeReference,
                        Response.Listener<T> listener,
                        Response.ErrorListener errorListener) {
    this(method, url, null, typeReference, listener, errorListener);
  }

  /**
   * With null params no body is sent.
   */
  public JacksonRequest(int method, String url, Map<String, Object> params,
                        TypeReference<T> typeReference,
                        Response.Listener<T> listener,
                        Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    this.params = params;
    this.typeReference = typeReference;
    this.listener = listener;
  }

  @Override
  public String getBodyContentType() {
    return PROTOCOL_CONTENT_TYPE;
  }

  @Override
  public byte[] getBody() throws AuthFailureError {
    // With null params, for example from the shorter constructor, Volley sends no request body.
    if (params == null) {
      return null;
    }
    try {
      return objectMapper.writeValueAsBytes(params);
    } catch (JsonProcessingException e) {
      VolleyLog.e(e, "Error writing JSON request body");
      return null;
    }
  }

  @Override
  protected Response<T> parseNetworkResponse(NetworkResponse response) {
    try {
      T result = null;
      // The length check keeps Jackson from failing on an empty reply, such as one with no
      // content, which then succeeds with a null result.
      if (response.data != null && response.data.length > 0) {
        result = objectMapper.readValue(response.data, typeReference);
      }
      // The cache headers are parsed so that Volley can cache the reply by the server's headers.
      return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    } catch (IOException e) {
      return Response.error(new ParseError(e));
    }
  }

  @Override
  protected void deliverResponse(T response) {
    // With a null listener the reply is parsed and then dropped.
    if (listener != null) {
      listener.onResponse(response);
    }
  }
}
