package com.evnomex.saludconectadaplugin.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evnomex.saludconectadaplugin.EvnomexApplication;
import com.evnomex.saludconectadaplugin.constants.Broadcast;
import com.evnomex.saludconectadaplugin.constants.HttpResources;
import com.evnomex.saludconectadaplugin.constants.MeasureType;
import com.evnomex.saludconectadaplugin.constants.RequestState;
import com.evnomex.saludconectadaplugin.constants.Sesion;
import com.evnomex.saludconectadaplugin.persistence.PersistentService;
import com.evnomex.saludconectadaplugin.persistence.StorageUnit;
import com.evnomex.saludconectadaplugin.persistence.dao.SesionDAO;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Clase que gestiona la conexión con la API.
 *
 */
public class RTHConnectionService {

	private static final String TAG = "RTHConnectionService";

	private static final String BACKEND_DEVICE_ALREADY_POSTED = "Dispositivo ya vinculado";
	private static final String BACKEND_MEASURE_ALREADY_POSTED = "La medida ya existe";
	private static final String RTH_MOBILE_API = "/Usuarios/";
	private static final String OAUTH_TOKEN_API = "/oauth/token";

	private final RequestQueue queue;

	final DefaultRetryPolicy retryPolicy;

	private final PersistentService persistentService;

	private final RTHConnectionUtils rthConnectionUtils;

	/* Booleano que indica si hubo problema de red */
	private boolean connectionProblem = true;

	private final Context context;

	private SesionDAO sesionDAO;

	/**
	 * Counts token refreshes that replayed a request. It is shared by every unit sent through this
	 * instance and is reset only by a successful send or fetch.
	 */
	private int numeroIntentos = 0;

	/**
	 * Constructor
	 * @param context Contexto de la aplicación
	 */
	public RTHConnectionService(final Context context) {
		persistentService = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
		rthConnectionUtils = new RTHConnectionUtils(context);
		queue = Volley.newRequestQueue(context);
		this.context=context;
		// 30 s timeout, zero Volley retries and backoff multiplier 1. Failed sends are retried
		// through the StorageUnit retry count instead of by Volley.
		retryPolicy = new DefaultRetryPolicy(30000, 0, 1);
	}

	/**
	 * Metodo para enviar los datos al backend.
	 * @param storageUnit Unidad que contiene la información a enviar.
	 * @param context Context
	 * @param isDirect True si se está trabajando directamente con el servidor
	 */
	public void sendData(final StorageUnit storageUnit, final Context context, boolean isDirect) {
		if (isInternetAvailable(context)) {
			// The field is replaced on every call, and the URL builders, headers and token refresh
			// all read it. It must therefore be set before sendDataToServer runs.
			sesionDAO = new SesionDAO(context);
			// Without a user id and endpoint nothing is sent or stored, and no error is reported.
			if ((sesionDAO.getUsuarioId() != null) && (sesionDAO.getEndPoint() != null)) {
				sendDataToServer(storageUnit, context, isDirect);
			}
		} else {
			connectionProblem = true;
		}
	}

	public boolean isInternetAvailable(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null
				&& networkInfo.isConnectedOrConnecting();
	}

	/**
	 * Metodo para enviar los datos guardados al servidor.
	 * @param storageUnit Unidad que contiene la información a enviar.
	 * @param context Context
     */
	private void sendDataToServer(final StorageUnit storageUnit, final Context context, final boolean isDirect) {
		// URL is endpoint + "/Usuarios/" + userId + unit resource. For example, endpoint E, user
		// 42 and resource R give E/Usuarios/42/R.
		String url = sesionDAO.getEndPoint()+RTH_MOBILE_API + sesionDAO.getUsuarioId() + storageUnit.getHttpResource();
		String requestJsonBody = storageUnit.getJson();

		Log.d(TAG, "requestJsonBody:" + requestJsonBody);

		storageUnit.setState(RequestState.PENDING);
		storageUnit.setCreatedAtMilis(Calendar.getInstance().getTimeInMillis());

		// Only non-direct units already have a stored row to update. Direct units are added only
		// after a failure.
		if (!isDirect) {
			persistentService.updateElement(storageUnit);
		}

		JsonRequest<JSONObject> postJsonObjectRequest = new JsonRequest<JSONObject>(storageUnit.getHttpMethod(), url, requestJsonBody, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject requestResponse) {
				Log.i(TAG, "Data sent. ID: " + storageUnit.get_id());
				// A success re-enables up to three token-refresh replays.
				numeroIntentos=0;
				//Si se le da la respuesta borramos la referencia
				if(storageUnit!=null && storageUnit.get_id()!=0)
					persistentService.deleteElement(storageUnit);
				// Only a DELETE on the measures resource triggers a follow-up fetch. For any other
				// unit the call does nothing.
				getMedidaFromServer(storageUnit);

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "Error sending data ID:" + storageUnit.get_id() + " data to server.", error);

				// A 400 drops the stored unit instead of retrying it. A 400 on a unit with id 0
				// takes the retry branch below.
				if ((error.networkResponse != null) && (error.networkResponse.statusCode == 400) && (storageUnit != null) && storageUnit.get_id() != 0) {
					persistentService.deleteElement(storageUnit);
				}
				else{
					//Si el proceso fue directo con el servidor guardamos la entrada en el repositorio.
					if (isDirect) {
						// The direct unit is added before updateRequestForRetry so that its update
						// applies to a stored row.
						persistentService.addElement(storageUnit);
					}
					updateRequestForRetry(storageUnit, error);
					// The last flag is true, so a refreshed token replays this send rather than
					// the follow-up fetch.
					handleErrorResponse(error,storageUnit,context,isDirect,true);
				}
			}
		}) {
			@Override
			public HashMap<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<>();
				headers.put("Authorization", "Bearer " + sesionDAO.getAccesToken());
				headers.put("Content-Type", "application/json;charset=UTF-8");
				return headers;
			}

			@Override
			protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
				try {
					// The charset comes from Content-Type and defaults to utf-8. An empty or
					// non-JSON 2xx body becomes a ParseError and reaches the error listener, which
					// retries the unit.
					String jsonString = new String(response.data,HttpHeaderParser.parseCharset(response.headers, "utf-8"));
					return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				} catch (JSONException je) {
					return Response.error(new ParseError(je));
				}
			}
		};

		// Responses are never served from Volley's cache, so every send reaches the server.
		postJsonObjectRequest.setRetryPolicy(retryPolicy);
		postJsonObjectRequest.setShouldCache(false);
		postJsonObjectRequest.setTag(isDirect);
		queue.add(postJsonObjectRequest);
	}

	/**
	 *
	 * Recuperamos la última medida del tipo borrado
	 * @param storageUnit Unidad de la petición enviada
     */
	public void getMedidaFromServer(final StorageUnit storageUnit) {

		String resource = null;
		// Runs after a measure is deleted, to fetch the newest remaining measure of the same type.
		if (storageUnit.getHttpResource().indexOf(HttpResources.MEDIDAS.getValue()) > -1 && storageUnit.getHttpMethod() == Request.Method.DELETE) {
			try {
				JSONObject jsonObject = new JSONObject(storageUnit.getJson());
				String tipo = jsonObject.getString("tipo");
				// For example, tipo "T" gives MEDIDAS + "/Tipos/T/Ultima".
				resource = HttpResources.MEDIDAS.getValue() + "/Tipos/" + tipo + "/Ultima";

					String url = sesionDAO.getEndPoint() + RTH_MOBILE_API + sesionDAO.getUsuarioId() + resource;
					JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject requestResponse) {
								try {
									// getString also returns a nested object's text, so "tipo" may
									// arrive as an object or as a JSON string.
									JSONObject jsonObject = new JSONObject( requestResponse.getString("tipo"));
									String tipo = jsonObject.getString("nombre");
									MeasureType measureType = MeasureType.newMeasureTypeByString(tipo);
									rthConnectionUtils.sendBroadcast(context, Broadcast.newBroadcastNuevaMedidaByMeasureType(measureType).getValue(), requestResponse.toString());
									rthConnectionUtils.guardaUltimaMedida(tipo, requestResponse.toString());
									numeroIntentos=0;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								// A 404 means no measure of that type is left. The broadcast goes
								// out with null data instead of a measure.
								if(error.networkResponse != null && error.networkResponse.statusCode==404) {
									try {
										JSONObject jsonObject = new JSONObject(storageUnit.getJson());
										String tipo = jsonObject.getString("tipo");
										MeasureType measureType = MeasureType.newMeasureTypeByString(tipo);
										rthConnectionUtils.sendBroadcast(context, Broadcast.newBroadcastNuevaMedidaByMeasureType(measureType).getValue(), null);
									} catch (JSONException e) {
										Log.e(TAG, "Error sending without measure data.", e);
									}
								}
								else{
									// Both flags are false, so a 401 refresh replays this fetch
									// and never the original send.
									handleErrorResponse(error,storageUnit,context,false,false);
								}
							}
						}) {
							@Override
							public HashMap<String, String> getHeaders() {
								HashMap<String, String> headers = new HashMap<>();
								headers.put("Authorization", "Bearer " + sesionDAO.getAccesToken());
								headers.put("Content-Type", "application/json;charset=UTF-8");
								return headers;
							}
						};

						jsonObjectRequest.setRetryPolicy(retryPolicy);
						jsonObjectRequest.setShouldCache(false);
						queue.add(jsonObjectRequest);

			} catch (JSONException e) {
				Log.e(TAG, "Error sending measure data to server.", e);
			}
		}
	}

	/**
	 * Metodo para actualizar la entrada para ser reintentada.
	 * @param storageUnit Unidad a actualizar
	 * @param error Error que ha provocado el fallo.
     */
	private void updateRequestForRetry(final StorageUnit storageUnit, final VolleyError error) {
		if (requestShouldBeCancelled(error)) {
			// Integer.MAX_VALUE marks a duplicate the backend already holds, so any retry limit
			// compared with this count is already exceeded.
			storageUnit.setRetries(Integer.MAX_VALUE);
		} else {
			storageUnit.setRetries(storageUnit.getRetries() + 1);
		}
		// READY makes the unit eligible to be picked up again.
		storageUnit.setState(RequestState.READY);
		persistentService.updateElement(storageUnit);
	}

	/**
	 * Método para verificar si es necesario cancelar la sincronizacion con el servidor
	 * para una entrada determinada
	 * @param error Error que ha provocado el fallo.
	 * @return Booleano indicando si se debe cancelar el item del listado de sincronizables.
	 */
	private boolean requestShouldBeCancelled(final VolleyError error) {
		// Detection depends on these exact backend texts appearing in the error body.
		return (responseContainsError(error, BACKEND_MEASURE_ALREADY_POSTED) || responseContainsError(error, BACKEND_DEVICE_ALREADY_POSTED));
	}

	/**
	 * Metodo que lee el error que ha producido la respuesta.
	 * @param error Error que ha provocado el fallo.
	 * @param msg Mensaje a tratar.
     * @return True si la respuesta contiene el mensaje.
     */
	private boolean responseContainsError(final VolleyError error, final String msg) {
		boolean aux = false;
		try {
			//when there is network error such as no Internet connection networkResponse is null.
			final String response = new String(error.networkResponse.data, "UTF-8");
			// Matches the text anywhere in the raw body, not only inside a particular field.
			aux = response.lastIndexOf(msg) != -1; //means contained
		} catch (Exception e) {
			//being thrown when networkResponse is null;
		}
		return aux;
	}

	public void setConnectionProblem(boolean connectionProblem) {
		this.connectionProblem = connectionProblem;
	}

	public boolean isConnectionProblem() {
		return connectionProblem;
	}

	/**
	 * Metodo que trata el error común por todas las peticiones.
	 * @param error Error a tratar
	 * @param storageUnit Unidad que contiene error.
     */
	private void handleErrorResponse(final VolleyError error, final StorageUnit storageUnit, final Context context, final boolean isDirect, final boolean isSendDataServer) {
		try {
			// Timeouts and lost connections have no networkResponse. They throw here and are only
			// logged, so no token refresh happens.
			int statusCode = error.networkResponse.statusCode;
			String errorMessage = new String(error.networkResponse.data, "UTF-8");
			Log.e(TAG, "Error en la petici\u00f3n, status: " + error.networkResponse.statusCode + " Mensaje: " + errorMessage, error );
			// Volley raises AuthFailureError for 401 and 403. Only 401 refreshes the token; 403
			// only sets connectionProblem.
			if (error instanceof AuthFailureError) {
				if(statusCode!=401){
					connectionProblem=true;
				}
				else{
					getNewToken(storageUnit,context,isDirect, isSendDataServer);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error en la petici\u00f3n: " , error );
		}
	}

	/**
	 * Metodo para obtener un nuevo token de autenticación contra la api.
	 * @param storageUnit Unidad que contiene error.
     * @param context Contexto
     */
	private void getNewToken(final StorageUnit storageUnit, final Context context, final boolean isDirect, final boolean isSendDataServer){
		Log.d(TAG, "Obteniendo nuevo token...");
		// OAuth password grant, form-encoded, authenticated with the stored Basic client
		// credentials.
		StringRequest tokenRequest = new StringRequest(Request.Method.POST, sesionDAO.getEndPoint()+OAUTH_TOKEN_API,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String token = jsonObject.getString(Sesion.AccesToken.getValue());
							sesionDAO.updateAccesTokenSesion(token);
							// Cancels every request in this queue but direct sends, including
							// unrelated stored sends, and those get no callback. Direct sends have no
							// stored copy, so they run on and store themselves if they fail. This
							// runs before the replay is queued so the replay itself is not cancelled.
							cancellAllPendingRequests();
							// At most three consecutive replays. After that a 401 refreshes the
							// token but re-sends nothing until some request succeeds.
							if(numeroIntentos<3){
								if(isSendDataServer)
									sendDataToServer(storageUnit,context,isDirect);
								else
									getMedidaFromServer(storageUnit);
								numeroIntentos++;
							}
						} catch (JSONException e) {
							// A response without the token field replays nothing and leaves the
							// counter unchanged.
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "Error getting new token.", error);
				connectionProblem=true;
			}
		}) {
			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}

			@Override
			public HashMap<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<>();
				headers.put("Authorization", "Basic " + sesionDAO.getClientBasic());
				return headers;
			}

				/**
				 * Parámetros del formulario de autenticación
				 */
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String>  params = new HashMap<String, String >();
				params.put("grant_type", "password");
				// Stored credentials are trimmed before sending.
				params.put("username", sesionDAO.getUsuarioLogin().trim());
				params.put("password", sesionDAO.getPassword().trim());
				return params;
			}

		};

		tokenRequest.setRetryPolicy(retryPolicy);
		tokenRequest.setShouldCache(false);
		queue.add(tokenRequest);
	}

	/**
	 * Metodo utilizado para cancelar todas las peticiones.
	 *
     */
	private void cancellAllPendingRequests() {
		// Matches every pending request but the direct sends, which sendDataToServer tags true.
		queue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return !Boolean.TRUE.equals(request.getTag());
			}
		});
	}

}
