/*
 * Routes a Volley failure to a TransportError listener; setParams must supply the listener and
 * originating request before deliverError is called.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

public interface IErrorHandler {
  void setParams(Context context, Response.Listener<TransportError> userListener, Gson gson, Request<?> originalRequest);

  void deliverError(VolleyError volleyError);
}
