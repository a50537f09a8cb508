/*
 * Exposes socket connect, emit and disconnect to React Native JavaScript as a bridge module. Each
 * call is delegated to static SocketManager methods, so this module keeps no socket state of its
 * own.
 */
package com.dormeto;

import com.facebook.react.module.annotations.ReactModule;

import sockets.SocketManager;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = SocketModule.NAME)
public class SocketModule extends ReactContextBaseJavaModule {

    public static final String NAME = "Socket";
    private static final String TAG = "SocketModule";

    public SocketModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Conecta o socket.
     */
    @ReactMethod
    public void connect(String serverUrl) {
        Log.d(TAG, "Conectando socket: " + serverUrl);
        SocketManager.connect(serverUrl);
    }

    /**
     * Emite um evento para o servidor.
     * @param eventName  nome do evento
     * @param jsonPayload JSON string com os dados
     */
    @ReactMethod
    public void emit(String eventName, String jsonPayload) {
        try {
            // Emit calls made before any socket exists are dropped with a warning, and the JSON is
            // never parsed.
            if (SocketManager.getSocket() == null) {
                Log.w(TAG, "Emit bloqueado: socket não conectado");
                return;
            }
            // A payload that is not a JSON object, e.g. "[1]" or "abc", throws JSONException here;
            // it is only logged and nothing is emitted.
            JSONObject payload = new JSONObject(jsonPayload);
            SocketManager.getSocket().emit(eventName, payload);
            Log.d(TAG, "Evento nativo emitido com sucesso: " + eventName);
        } catch (JSONException e) {
            Log.e(TAG, "Erro ao emitir: " + e.getMessage());
        }
    }

    /**
     * Desconecta o socket.
     */
    @ReactMethod
    public void disconnect() {
        Log.d(TAG, "Desconectando socket");
        SocketManager.disconnect();
    }
}
