/*
 * Builds dynamic proxies that turn calls on an interface into request and reply exchanges over a
 * UdpClient. For an interface annotated with TypeMarker, annotated arguments supply a session id,
 * a channel and a typed body. The body is encoded as JSON, a UTF-8 string or raw bytes and sent,
 * and the call then waits up to 800 ms for a reply on that session, which is decoded into the
 * method's return type. Methods returning Observable run the exchange on the io scheduler and
 * deliver on the Android main thread; other methods block the caller. Methods declared by Object
 * are invoked on the handler itself.
 */
package com.example.videoframesparse;

import android.util.Log;

import com.example.videoframesparse.annotations.ParamBytes;
import com.example.videoframesparse.annotations.ParamString;
import com.example.videoframesparse.annotations.ParamTyped;
import com.example.videoframesparse.annotations.TypeMarker;
import com.example.videoframesparse.client.DataType;
import com.example.videoframesparse.client.PacketListener;
import com.example.videoframesparse.client.UdpClient;
import com.example.videoframesparse.network.BlockingResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public class UdpServiceFactory {

    /**
     * clazz must be an interface; the proxy class is defined in this class's class loader.
     */
    public static <T> T createProxy(UdpClient client, Class<T> clazz) {
        return (T) Proxy.newProxyInstance(UdpServiceFactory.class.getClassLoader(), new Class[]{clazz}, new ProxyHandler(client, clazz));
    }

    private static class ProxyHandler implements InvocationHandler {

        /**
         * Upper bound, in milliseconds, that each call waits for a reply.
         */
        private static final int RESPONSE_TIMEOUT_MS = 800;
        /**
         * Shared by all handlers; Gson instances are thread-safe, and calls may run concurrently
         * on io threads.
         */
        private static final Gson gson = new Gson();
        private Class<?> serviceType;
        private UdpClient transport;

        public ProxyHandler(UdpClient transport, Class<?> serviceType) {
            this.serviceType = serviceType;
            this.transport = transport;
        }

        /**
         * Subscribing runs the exchange on an io thread, so the blocking wait never holds the main
         * thread; results arrive on the main thread.
         */
        private <T> Observable<T> toObservable(ObservableOnSubscribe<T> create) {
            return Observable.create(create)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * JSON serializes any object with Gson. STRING accepts only a String. BYTE casts the body
         * to byte[], throwing ClassCastException for anything else.
         */
        private byte[] encodeBody(DataType dataType, Object body) {
            byte[] payload;
            switch (dataType) {
                case JSON:
                    String json = gson.toJson(body);
                    payload = json.getBytes(StandardCharsets.UTF_8);
                    break;
                case STRING:
                    if (body instanceof String) {
                        payload = ((String) body).getBytes(StandardCharsets.UTF_8);
                    } else {
                        throw new RuntimeException(" Request type error ");
                    }
                    break;
                case BYTE:
                    payload = (byte[]) body;
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + dataType);
            }
            return payload;
        }

        /**
         * Chooses the decoding from the data type the reply carries, which may differ from the
         * request's; only JSON uses genericReturnType.
         */
        private Object decodeBody(DataType dataType, byte[] response, Type genericReturnType) {
            Object result;
            switch (dataType) {
                case JSON:
                    String s = new String(response, StandardCharsets.UTF_8);
                    result = gson.fromJson(s, genericReturnType);
                    break;
                case STRING:
                    result = new String(response, StandardCharsets.UTF_8);
                    break;
                case BYTE:
                    result = response;
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + dataType);
            }
            return result;
        }

        /**
         * Takes the first type argument of an Observable, e.g. Observable<Foo> gives Foo, and the
         * return type itself for a blocking method. Called for each reply, so a non-parameterized
         * Observable throws when a reply is decoded.
         */
        private Type getResponseType(Method method) {
            Type returnType = method.getGenericReturnType();
            if (!Observable.class.equals(method.getReturnType())) {
                return returnType;
            }
            if (returnType instanceof ParameterizedType) {
                ParameterizedType parameterized = (ParameterizedType) returnType;
                Type[] actualTypeArguments = parameterized.getActualTypeArguments();
                if (actualTypeArguments.length == 0) {
                    TypeToken<Object> typeToken = new TypeToken<Object>() {
                    };
                    returnType = typeToken.getType();
                } else {
                    returnType = actualTypeArguments[0];
                }
            } else {
                throw new RuntimeException("Unknown return type");
            }
            return returnType;
        }

        /**
         * Encodes before anything is registered, so an encoding error throws with no listener left
         * behind. The listener decodes on whatever thread the transport calls it on and stores the
         * value that await returns.
         */
        private Object invokeSync(Method method, Object[] args) throws Throwable {
            RequestParams params = RequestParams.fromArguments(args, method.getParameterAnnotations());
            byte[] body = encodeBody(params.dataType, params.body);
            PacketListener listener = null;
            try {
                BlockingResult blockingResult = new BlockingResult();
                listener = (sessionDown, startChannelDown, dataTypeDown, responseDown) -> {
                    Object result = decodeBody(dataTypeDown, responseDown, getResponseType(method));
                    blockingResult.setValue(result);
                };
                // Added before the send so that a reply arriving immediately is not missed.
                transport.addListener(params.sessionId, listener);
                transport.send(params.sessionId, params.dataType, (byte) params.channel, body);
                return blockingResult.await(RESPONSE_TIMEOUT_MS);
            } finally {
                // Runs whether await returned or threw, so later replies on this session no longer
                // reach this call's listener.
                transport.removeListener(params.sessionId, listener);
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // only interfaces marked with TypeMarker are sent over UDP
            if (serviceType.isAnnotationPresent(TypeMarker.class) && method.getDeclaringClass() != Object.class) {
                // Observable methods defer the exchange until subscription, and a new request is
                // sent for each subscriber.
                if (Observable.class.equals(method.getReturnType())) {
                    return toObservable(emitter -> {
                        try {
                            Log.e("UDPInject", " " + method.getName());
                            emitter.onNext(invokeSync(method, args));
                        } catch (Throwable e) {
                            Log.e("UDPInject", e.getMessage() + " " + method.getName());
                            emitter.onError(e);
                        } finally {
                            // The finally always runs; after onError the emitter is already
                            // terminated, and this onComplete is ignored.
                            emitter.onComplete();
                        }
                    });
                } else {
                    // Blocks the caller's thread for up to RESPONSE_TIMEOUT_MS.
                    return invokeSync(method, args);
                }
            } else {
                // Invoke Object methods
                return method.invoke(this, args);
            }
        }

        /**
         * Defaults apply to whatever no parameter sets: session 0, channel 1, JSON and a null
         * body.
         */
        public static class RequestParams {
            private int sessionId;
            private int channel = 1;
            private DataType dataType = DataType.JSON;
            private Object body;

            public static RequestParams fromArguments(Object[] args, Annotation[][] annotations) {
                // a method without parameters is called with null args
                if (annotations.length != (args == null ? 0 : args.length)) {
                    throw new RuntimeException("Unknown parameter.");
                }
                RequestParams params = new RequestParams();
                for (int i = 0; i < annotations.length; ++i) {
                    Annotation[] group = annotations[i];
                    if (group.length > 1) {
                        throw new RuntimeException("Unknown annotation.");
                    }
                    if (group.length == 1) {
                        // take first
                        Annotation annotation = group[0];
                        Object arg = args[i];
                        if (annotation instanceof ParamBytes) {
                            params.sessionId = (int) arg;
                        } else if (annotation instanceof ParamString) {
                            params.channel = (int) arg;
                        } else if (annotation instanceof ParamTyped) {
                            ParamTyped typed = (ParamTyped) annotation;
                            // With several ParamTyped parameters, the last one sets both the type
                            // and the body.
                            params.dataType = typed.dataType();
                            params.body = arg;
                        }
                    }
                }
                return params;
            }
        }

    }
}
