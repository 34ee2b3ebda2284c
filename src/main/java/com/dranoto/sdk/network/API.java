/*
 * Sends HTTP requests described by Request objects and maps JSON to and from their fields by
 * reflection. RequestAsync.performRequest runs on a background thread: it builds the URL,
 * serializes the @Param fields with toJsonString as a POST body, applies headers with
 * applyRequestHeaders, reads the reply with readStream and, when enableMapping is set, fills the
 * request's other fields with mapJsonToObject. The same Request object carries the outcome
 * (isResponsed, responseCode, resultString, isHTTPSuccess) to onPostExecute on the main thread,
 * which calls the listener's onSuccess or onError.
 */
package com.dranoto.sdk.network;

import android.os.AsyncTask;

import com.dranoto.sdk.network.annotations.Cast;
import com.dranoto.sdk.network.annotations.DuplicateMapKey;
import com.dranoto.sdk.network.annotations.IgnoreMapping;
import com.dranoto.sdk.network.annotations.Key;
import com.dranoto.sdk.network.annotations.KeyInJSON;
import com.dranoto.sdk.network.annotations.MapKey;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.network.annotations.StringToBoolean;
import com.dranoto.sdk.util.DranoToSdkCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class API extends DranoToSdkCommon {
	@SuppressWarnings("unused")
	private static final String TAG = "API";

	/**
	 * Reads the whole stream as UTF-8 text in 1024-char chunks and closes both the reader and the
	 * stream once the end is reached.
	 */
	public static final String readStream(InputStream stream) throws IOException {
		if (stream == null) {
			throw new NullPointerException("input stream 이 null 입니다.");
		}
		StringWriter sw = new StringWriter();
		Reader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		char[] buf = new char[1024];
		int readCnt;
		while ((readCnt = in.read(buf)) != -1) {
			sw.write(buf, 0, readCnt);
		}
		in.close();
		stream.close();
		return sw.toString();
	}

	public static String toJsonString(Object bean) throws IllegalAccessException, JSONException {
		Field[] fields = bean.getClass().getDeclaredFields();
		JSONStringer js = new JSONStringer();
		js.object();
		boolean isModified = false;
		for (Field field : fields) {
			Param param = field.getAnnotation(Param.class);
			if (param == null) {
				continue;
			}
			field.setAccessible(true);

			// skip non-primitive fields that are null
			if (!field.getType().isPrimitive() && field.get(bean) == null) {
				continue;
			}

			String key = param.value();
			if (key.equals("")) {
				key = field.getName();
			}

			Type type;
			// @Cast picks the type that decides how the value is written, so a String field
			// holding "[1,2]" with @Cast(JSONArray.class) is sent as an array, not as a quoted
			// string.
			Cast cast = field.getAnnotation(Cast.class);
			if (cast == null) {
				type = field.getType();
			} else {
				type = cast.value();
			}

			js.key(key);
			if (type == int.class) {
				js.value(field.getInt(bean));
			} else if (type == long.class) {
				js.value(field.getLong(bean));
			} else if (type == boolean.class) {
				js.value(field.getBoolean(bean));
			} else if (type == float.class) {
				js.value(field.getFloat(bean));
			} else if (type == double.class) {
				js.value(field.getDouble(bean));
			} else if (type instanceof Class && type == JSONArray.class) {
				js.value(new JSONArray(String.valueOf(field.get(bean))));
			} else if (type == JSONObject.class) {
				js.value(new JSONObject(String.valueOf(field.get(bean))));
			} else if (type instanceof Class && type == String.class) {
				js.value(field.get(bean));
			} else {
				if (field.get(bean) == null) {
					js.value(null);
				} else {
					js.value(new JSONObject(toJsonString(field.get(bean))));
				}
			}
			isModified = true;
		}
		js.endObject();

		if (!isModified) {
			return null;
		}
		return js.toString();
	}

	public static void mapJsonToObject(Object self, JSONObject json) throws IllegalAccessException, InstantiationException {
		mapJsonFields(self, json, null, null);
	}
	
	@SuppressWarnings("rawtypes")
	public static void mapJsonFields(Object self, JSONObject json, Class<?> clazz, String dyKey) throws IllegalAccessException, InstantiationException {
		if (clazz == null) {
			clazz = self.getClass();
		}
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			if (Modifier.isFinal(field.getModifiers())) {
				continue;
			}
			if (field.getAnnotation(IgnoreMapping.class) != null) {
				continue;
			}
			if (field.getAnnotation(Param.class) != null) {
				continue;
			}
			// dyKey is given only while filling an element of a LinkedHashMap value;
			// @DuplicateMapKey fields then receive that entry's map key instead of JSON data.
			if (dyKey != null && field.getAnnotation(DuplicateMapKey.class) != null) {
				field.setAccessible(true);
				field.set(self, dyKey);
				continue;
			}
			String key;
			String[] keys = null;
			// A @Key with several names is a path: @Key({"user", "name"}) reads json.user.name.
			// The path is followed even when its first key is absent, and the last value is always
			// read as a string.
			Key keyAnnot = field.getAnnotation(Key.class);
			if (keyAnnot == null) {
				key = field.getName();
			} else {
				keys = keyAnnot.value();
				key = keys[0];
				if (keys.length <= 1) {
					keys = null;
				}
			}

			if (keys != null || json.has(key) && !json.isNull(key)) {
				Class<?> type = field.getType();
				field.setAccessible(true);
				if (keys != null) {
					JSONObject object = json;
					for (int i = 0; i < keys.length - 1; i++) {
						object = object.optJSONObject(keys[i]);
						if (object == null) {
							break;
						}
					}
					// nested path not present: leave the field untouched
					if (object == null) {
						continue;
					}
					field.set(self, object.optString(keys[keys.length - 1], null));
				} else {
					if (String.class == type) {
						field.set(self, json.isNull(key) ? null : json.optString(key, null));
					} else if (int.class == type) {
						// optInt, optLong and optDouble also convert numeric strings, and give 0
						// (or NaN for the float and double cases) when the value is not a number.
						field.setInt(self, json.optInt(key));
					} else if (float.class == type) {
						field.setFloat(self, (float) json.optDouble(key));
					} else if (long.class == type) {
						field.setLong(self, json.optLong(key));
					} else if (double.class == type) {
						field.setDouble(self, json.optDouble(key));
					} else if (boolean.class == type) {
						StringToBoolean annot = field.getAnnotation(StringToBoolean.class);
						// With @StringToBoolean("Y"), a JSON "Y" sets true and any other string
						// sets false.
						field.setBoolean(self, annot == null ? json.optBoolean(key) : annot.value().equals(json.optString(key)));
					} else if (ArrayList.class == type) {
						JSONArray array = json.optJSONArray(key);
						if (array != null) {
							KeyInJSON annot = field.getAnnotation(KeyInJSON.class);
							// The element class comes from the field's generic type argument, so
							// the field must be declared as ArrayList<X> with X a plain class.
							Class<?> genericType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
							if (String.class == genericType) {
								ArrayList<String> list = new ArrayList<String>();
								if (annot == null) {
									for (int i = 0; i < array.length(); i++) {
										list.add(array.optString(i));
									}
								} else {
									String k = annot.value();
									JSONObject obj;
									for (int i = 0; i < array.length(); i++) {
										obj = array.optJSONObject(i);
										if (obj == null) {
											continue;
										}
										String e = obj.optString(k);
										if (e != null) {
											list.add(e);
										}
									}
								}
								field.set(self, list);
							} else {
								// Each object element becomes a new X built through its
								// no-argument constructor and mapped recursively; non-object
								// elements are left out, so the list can be shorter than the
								// array.
								ArrayList list = new ArrayList();
								for (int i = 0; i < array.length(); i++) {
									Object e = genericType.newInstance();
									JSONObject obj = array.optJSONObject(i);
									if (obj == null) {
										continue;
									}
									mapJsonToObject(e, obj);
									list.add(e);
								}
								field.set(self, list);
							}
						}
					} else if (JSONObject.class == type) {
						field.set(self, json.optJSONObject(key));
					} else if (JSONArray.class == type) {
						field.set(self, json.optJSONArray(key));
					} else if (LinkedHashMap.class == type) {
						JSONArray array = json.optJSONArray(key);
						if (array != null) {
							// @MapKey names the key whose value becomes the map key and the array
							// holding that entry's items. For example @MapKey({"group", "items"})
							// on [{"group":"a","items":[{},{}]}] yields "a" mapped to two
							// elements, each with its @DuplicateMapKey field set to "a"; a
							// repeated group replaces the earlier list.
							String[] keyInfo = field.getAnnotation(MapKey.class).value();
							ParameterizedType mapType = (ParameterizedType) field.getGenericType();
							Type[] parType = mapType.getActualTypeArguments();
							ParameterizedType listType = (ParameterizedType) parType[1];
							Class<?> listClazz = (Class<?>) listType.getRawType();
							// only ArrayList values of non-String elements are supported
							if (ArrayList.class == listClazz) {
								LinkedHashMap map = new LinkedHashMap();
								Type listTypeParType[] = listType.getActualTypeArguments();
								Class<?> typeClazz = (Class<?>) listTypeParType[0];
								if (String.class != typeClazz) {
									for (int i = 0; i < array.length(); i++) {
										ArrayList list = new ArrayList();
										final JSONObject mapJson = array.optJSONObject(i);
										String mapField = mapJson.optString(keyInfo[0]);
										JSONArray arr = mapJson.optJSONArray(keyInfo[1]);
										for (int j = 0; j < arr.length(); j++) {
											Object obj = typeClazz.newInstance();
											JSONObject subJson = arr.optJSONObject(j);
											mapJsonFields(obj, subJson, typeClazz, mapField);
											list.add(obj);
										}
										map.put(mapField, list);
									}
									field.set(self, map);
								}
							}
						}
					} else {
						if (!type.isPrimitive() && json.optJSONObject(key) != null) {
							Object obj = field.getType().newInstance();
							mapJsonToObject(obj, json.optJSONObject(key));
							field.set(self, obj);
						}
					}
				}
			}
		}
		// For Request subclasses the walk continues up the class hierarchy, mapping each
		// superclass's declared fields and stopping before Request's own; other beans get only
		// their own class's fields.
		if (self instanceof Request) {
			Class<?> superClass = clazz.getSuperclass();
			if (superClass == Request.class) {
				return;
			} else {
				mapJsonFields(self, json, superClass, null);
			}
		}
	}

	/**
	 * Copies each header with setRequestProperty, which replaces an earlier value under the same
	 * name; it must run before the connection is opened, as performRequest does.
	 */
	public static void applyRequestHeaders(HttpURLConnection conn, Request request) {
		/* 
		 * 요청 헤더 담기
		 */
		Map<String, String> head = request.getRequestPropertyMap();
		if (head != null && head.size() != 0) {
			Iterator<String> keys = head.keySet().iterator();
			String key;
			while (keys.hasNext()) {
				key = keys.next();
				conn.setRequestProperty(key, head.get(key));
			}
		}
	}

	public static class RequestAsync<T extends Request> extends AsyncTask<Void, Void, Request> {

		private T request;
		private Request.OnRequestListener<T> listener;

		public RequestAsync(T req, Request.OnRequestListener<T> listener) {
			request = req;
			this.listener = listener;
		}

		@Override
		public Request doInBackground(Void... params) {
			return performRequest();
		}

		@SuppressWarnings({"rawtypes", "unchecked"})
		@Override
		public void onPostExecute(Request result) {
			// A request marked canceled reaches no listener; otherwise markPostExecuted runs
			// before either callback. The result is always the request given to the constructor,
			// so the raw cast hands the listener its own T.
			if (result.isCanceled || this.isCancelled()) {
				return;
			}
			result.markPostExecuted();
			if (result.isHTTPSuccess) {
				if (listener != null) {
					((Request.OnRequestListener) listener).onSuccess(result);
				}
			} else {
				if (listener != null) {
					((Request.OnRequestListener) listener).onError(result);
				}
			}
		}

		public Request performRequest() {
			URL url = null;
			try {
				url = new URL(request.buildUrl());
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return request;
			}
			// Only POST sets a method; any other value leaves the connection's default GET.
			boolean isPost = request.getMethod().equals(Request.POST);
			HttpURLConnection conn = null;
			OutputStreamWriter wr;
			String sendJson = null;
			if (isPost) {
				// If serialization throws, sendJson stays null and the POST goes out without a
				// body.
				try {
					sendJson = API.toJsonString(request);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String result = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(Constants.READ_TIME_OUT);
				conn.setConnectTimeout(Constants.TIME_OUT);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setDefaultUseCaches(false);

				API.applyRequestHeaders(conn, request);
				if (isPost) {
					conn.setRequestMethod(Request.POST);
					conn.setDoOutput(true);
					if (sendJson != null) {
						request.decodeResponse("param=" + sendJson);
						OutputStream os = conn.getOutputStream();
						wr = new OutputStreamWriter(os, "UTF-8");
						wr.write(sendJson);
						wr.flush();
						wr.close();
						os.close();
					}
				}

				conn.connect();
				request.isResponsed = true;
				request.responseCode = conn.getResponseCode();
				// Only exactly 200 counts: a 201 or 204 reply leaves result null, so isHTTPSuccess
				// stays false and the listener gets onError.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					result = readStream(conn.getInputStream());
				} else {
					// A reply without a body has no error stream.
					InputStream es = conn.getErrorStream();
					request.decodeResponse(request.buildUrl() + "\nerror = " + conn.getResponseCode() + "\n" + (es == null ? "" : readStream(es)));
				}
			} catch (IOException e) {
				request.buildUrl();
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			// resultString is stored before parsing, so the raw body is kept even on failure.
			// isHTTPSuccess is set only after mapping succeeds, so bad JSON leaves it false, while
			// an exception from handleResponse comes after it is set and that request still goes
			// to onSuccess.
			if (result != null) {
				request.resultString = result;
				try {
					if (request.enableMapping) {
						JSONObject json = new JSONObject(result);
						API.mapJsonToObject(request, json);
					}
					request.isHTTPSuccess = true;
					request.handleResponse();
				} catch (Exception e) {
					e.printStackTrace();
					request.decodeResponse(String.format("result = %s", result));
				}
			}
			return request;
		}

	}

}
