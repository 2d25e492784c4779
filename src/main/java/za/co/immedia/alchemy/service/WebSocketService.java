/*
 * Keeps one WebSocket connection to the tenant's socket URL for the app and turns the server's
 * text messages into broadcasts limited to this app's package. onCreate injects dependencies,
 * registers a connectivity receiver and opens the first socket. establishWebSocketConnection
 * builds each socket and attaches the listener that reads each message's type field and hands the
 * typed payload to the matching broadcast method. The connectivity receiver, reConnectSocket,
 * cleanupResources and onDestroy share the mWebSocket and mWebSocketFactory fields and disconnect,
 * recreate or rebuild them as the network and bound clients require. On each connect the listener
 * sends the user's access token when one exists.
 */
package za.co.immedia.alchemy.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import za.co.immedia.alchemy.R;
import za.co.immedia.alchemy.di.AlchemyModule;
import za.co.immedia.alchemy.di.interfaces.DaggerAlchemyComponent;
import za.co.immedia.alchemy.interactors.interfaces.UserAccountInteractor;
import za.co.immedia.alchemy.models.chat.ChatItemResponse;
import za.co.immedia.alchemy.models.websocket.AccessTokenRequest;
import za.co.immedia.alchemy.models.websocket.base.BaseWebSocketResponse;
import za.co.immedia.alchemy.remote.model.mix.MixContentModel;
import za.co.immedia.alchemy.remote.model.notices.NoticeModel;
import za.co.immedia.alchemy.rewind.model.LiveResponse;
import za.co.immedia.alchemy.utils.Utils;
import za.co.immedia.alchemy.utils.configuration.TenantConfigurationHelper;
import za.co.immedia.alchemy.utils.settings.SettingsHelper;
import za.co.immedia.alchemy.utils.url.UrlHelper;

public class WebSocketService extends Service {

    /**
     * Each action pairs with an extra. Payloads travel as Gson JSON strings that receivers must
     * parse back into their models, and the connection status travels as a boolean. Deleted and
     * updated chat messages reuse EXTRA_CHAT_MESSAGE_RESPONSE.
     */
    public static final String ACTION_WEB_SOCKET_CONNECTION_STATUS
            = "za.co.immedia.fabrik.izwi.service.WebSocketService.action.CONNECTION_STATUS";
    public static final String EXTRA_WEB_SOCKET_CONNECTION_STATUS
            = "za.co.immedia.fabrik.izwi.service.WebSocketService.extra.CONNECTION_STATUS";

    public static final String ACTION_CHAT_MESSAGE_RECEIVED
            = "za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_RECEIVED";
    public static final String ACTION_CHAT_MESSAGE_DELETED
            = "za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_DELETED";

    public static final String ACTION_CHAT_MESSAGE_UPDATED
            = "za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_UPDATED";

    public static final String EXTRA_CHAT_MESSAGE_RESPONSE
            = "za.co.immedia.fabrik.izwi.service.WebSocketService.extra.CHAT_MESSAGE_RESPONSE";

    public static final String ACTION_EVENT_NOTICE_RECEIVED
            = "za.co.immedia.fabrik.izwi.service.WebSocketService.action.EVENT_NOTICE_RECEIVED";
    public static final String EXTRA_EVENT_NOTICE_RESPONSE
            = "za.co.immedia.fabrik.izwi.service.WebSocketService.extra.EVENT_NOTICE_RESPONSE";

    public static final String ACTION_LIVE_FEED_RECEIVED
            = "za.co.immedia.fabrik.izwi.service.WebSocketService.action.LIVE_FEED_RECEIVED";
    public static final String EXTRA_LIVE_FEED_RESPONSE
            = "za.co.immedia.fabrik.izwi.service.WebSocketService.extra.LIVE_FEED_RESPONSE";

    public static final String ACTION_LIVE_STREAM_RECEIVED
            = "za.co.immedia.fabrik.izwi.service.WebSocketService.action.LIVE_STREAM_RECEIVED";
    public static final String EXTRA_LIVE_STREAM_RESPONSE
            = "za.co.immedia.fabrik.izwi.service.WebSocketService.extra.LIVE_STREAM_RESPONSE";

    /**
     * Dagger fills these fields in onCreate, so nothing that reads them may run before the inject
     * call there.
     */
    @Inject
    Gson mGson;
    @Inject
    UserAccountInteractor mUserAccountInteractor;
    @Inject
    UrlHelper mUrlHelper;
    @Inject
    SettingsHelper mSettingsHelper;

    @Inject
    TenantConfigurationHelper mTenantConfigurationHelper;

    /**
     * Holds the current socket. The connectivity receiver replaces it via recreate(), and
     * reConnectSocket and cleanupResources set it to null so the next rebuild starts from a new
     * factory.
     */
    private WebSocket mWebSocket;
    /**
     * Set to null by reConnectSocket and cleanupResources, and created again lazily by the
     * receiver or by initializeWebSocketConnection.
     */
    private WebSocketFactory mWebSocketFactory;
    private WebSocketServiceBinder mWebSocketServiceBinder;
    /**
     * Wall-clock time of the last chat message actually broadcast. Together with previousMessageId
     * it drives the duplicate check; skipped duplicates do not move it.
     */
    private long lastMessageTimestamp = 0;
    private long lastNoticeTimestamp = 0;
    /**
     * Window in milliseconds within which a repeat of the same chat or notice id is dropped.
     */
    private static final long DEBOUNCE_INTERVAL_MS = 500;

    /**
     * Mirrors the status from the most recent listener callback; only
     * broadcastWebSocketConnectionStatus writes it.
     */
    private boolean socketConnected = false;

    /**
     * Bound to the main looper, so the delayed rebuild posted by reConnectSocket runs on the main
     * thread. Clearing its queue cancels that rebuild.
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper());

    private String previousMessageId = "";
    private String previousNoticeId = "";

    /**
     * Returns the stored flag, not a live query of the socket, so it can lag until the next
     * connect, error or disconnect callback.
     */
    public boolean isSocketConnected() {
        return socketConnected;
    }

    public void setSocketConnected(boolean socketConnected) {
        this.socketConnected = socketConnected;
    }

    /**
     * Follows connectivity broadcasts: it builds or revives the socket when the network returns
     * and disconnects it when the network is gone.
     */
    public class NetworkStateChangeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.isNetworkAvailable(context)) {
                // A null socket means none exists yet, or it was dropped by reConnectSocket or
                // after an OutOfMemoryError, so a new one is built. The factory may also have been
                // set to null, hence the lazy creation.
                if (mWebSocket == null) {
                    if (mWebSocketFactory == null) {
                        mWebSocketFactory = initializeWebSocketFactory();
                    }

                    try {
                        // This only creates the socket and attaches its listener; connecting it
                        // takes a separate connectAsynchronously call. It replaces a rebuild that
                        // reConnectSocket scheduled.
                        reconnectHandler.removeCallbacksAndMessages(null);
                        mWebSocket = establishWebSocketConnection(mWebSocketFactory);
                        mWebSocket.connectAsynchronously();
                    } catch (IOException e) {
                        Log.e("WebSocketService", "Cannot establish web socket connection");
                    }
                } else if (mWebSocket.getState() == WebSocketState.CLOSING || mWebSocket.getState() == WebSocketState.CLOSED) {
                    try {
                        // Only a closing or closed socket is replaced; one still connecting is
                        // left to finish. A used WebSocket cannot be reopened, so recreate()
                        // returns a new instance with the same settings and listeners, which then
                        // replaces the field.
                        mWebSocket = mWebSocket.recreate();
                        mWebSocket.connectAsynchronously();
                    } catch (IOException e) {
                        Log.e("WebSocketService", "Cannot establish web socket connection");
                    }
                }
            } else {
                // The reference is kept after disconnecting, so the next network-available event
                // finds it CLOSING or CLOSED and recreates it with the same listener.
                if (mWebSocket != null) {
                    mWebSocket.disconnect();
                }
            }
        }
    }

    private NetworkStateChangeBroadcastReceiver mNetworkStateChangeBroadcastReceiver;

    /**
     * Bound clients call getService() to reach this instance directly, for example to call
     * reConnectSocket or isSocketConnected.
     */
    public class WebSocketServiceBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWebSocketServiceBinder = new WebSocketServiceBinder();

        mNetworkStateChangeBroadcastReceiver = new NetworkStateChangeBroadcastReceiver();

        // Injection must come before registering the receiver and opening the socket, since both
        // paths read mTenantConfigurationHelper, mGson and the other injected fields.
        DaggerAlchemyComponent.builder()
                .alchemyModule(new AlchemyModule(this))
                .build()
                .inject(this);

        // From API 33 the overload with an export flag is used; older versions use the
        // two-argument form. Registration is on the application context, and onDestroy unregisters
        // from that same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(mNetworkStateChangeBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(mNetworkStateChangeBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        initializeWebSocketConnection();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder created in onCreate.
        return mWebSocketServiceBinder;
    }

    /**
     * Always builds a new factory, then creates and starts a socket without waiting for the
     * connection. The outcome arrives later through the listener's onConnected or onConnectError.
     */
    private void initializeWebSocketConnection() {
        mWebSocketFactory = initializeWebSocketFactory();

        try {
            mWebSocket = establishWebSocketConnection(mWebSocketFactory);

            mWebSocket.connectAsynchronously();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // After running out of memory, both the socket and the factory are dropped so the
            // connectivity receiver rebuilds them from scratch on its next network-available
            // event.
            cleanupResources();
        }
    }

    /**
     * Disconnects and releases the socket and the factory. Any exception is only printed, so
     * callers never see a failure here.
     */
    private void cleanupResources() {
        try {
            if (mWebSocket != null) {
                mWebSocket.disconnect();
                mWebSocket = null;
            }

            if (mWebSocketFactory != null) {
                mWebSocketFactory = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private WebSocketFactory initializeWebSocketFactory() {
        WebSocketFactory webSocketFactory = new WebSocketFactory();
        // Connection attempts give up after 5000 ms, which then reaches the listener as a connect
        // error.
        webSocketFactory.setConnectionTimeout(5000);
        return webSocketFactory;
    }

    /**
     * Writes the new socket into mWebSocket as well as returning it, so the field already points
     * at it before callers assign the result. The socket is only created and configured here;
     * starting it is left to the caller.
     */
    private WebSocket establishWebSocketConnection(WebSocketFactory webSocketFactory) throws IOException {
        mWebSocket = webSocketFactory
                .createSocket(mTenantConfigurationHelper.getWebSocketUrl(this));

        mWebSocket.addListener(new WebSocketAdapter() {
            @Override
            public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                super.onConnected(websocket, headers);
                Log.d("WS - onConnected", String.valueOf(websocket.isOpen()));
                setWebSocketConnectionStatus(websocket.isOpen());
                // Sending the token on every connect, including after recreate(), lets the server
                // identify the user on each new connection. sendMessage writes to the mWebSocket
                // field, not to this callback's websocket.
                sendMessageAccessToken();
            }

            @Override
            public void onTextMessage(WebSocket websocket, String text) throws Exception {
                super.onTextMessage(websocket, text);

                // Empty frames and frames without a type are dropped, and types not matched below
                // are ignored. The type match is case-insensitive.
                if (TextUtils.isEmpty(text)) return;

                // This first parse reads only the type field; the payload is not yet bound to a
                // model.
                BaseWebSocketResponse responseResource = mGson.fromJson(text, BaseWebSocketResponse.class);

                if (TextUtils.isEmpty(responseResource.type)) return;
                // the message is parsed a second time with the type-specific payload model
                if (responseResource.type.equalsIgnoreCase("livestream1_9")) {
                    // The anonymous TypeToken subclass keeps the full generic type at runtime, so
                    // Gson builds data as a List of LiveResponse rather than generic maps.
                    Type responseType = new TypeToken<BaseWebSocketResponse<List<LiveResponse>>>() {
                    }.getType();
                    BaseWebSocketResponse<List<LiveResponse>> liveStreamResponse = mGson.fromJson(text, responseType);

                    broadcastLiveStreamResponseReceived(liveStreamResponse.data);

                } else if (responseResource.type.equalsIgnoreCase("live")) {
                    Type responseType = new TypeToken<BaseWebSocketResponse<MixContentModel>>() {
                    }.getType();
                    BaseWebSocketResponse<MixContentModel> liveFeedResponse = mGson.fromJson(text, responseType);

                    broadcastLiveFeedResponseReceived(liveFeedResponse.data);
                } else if (responseResource.type.equalsIgnoreCase("chatmessage")) {
                    Type responseType = new TypeToken<BaseWebSocketResponse<ChatItemResponse>>() {
                    }.getType();
                    BaseWebSocketResponse<ChatItemResponse> chatMessageResponse = mGson.fromJson(text, responseType);

                    broadcastChatMessageResponseReceived(chatMessageResponse.data);
                } else if (responseResource.type.equalsIgnoreCase("notice")) {
                    Type responseType = new TypeToken<BaseWebSocketResponse<NoticeModel>>() {
                    }.getType();
                    BaseWebSocketResponse<NoticeModel> eventNoticeResponse = mGson.fromJson(text, responseType);

                    broadcastEventNoticeResponseReceived(eventNoticeResponse.data);
                } else if (responseResource.type.equalsIgnoreCase("chatdelete")) {
                    Type responseType = new TypeToken<BaseWebSocketResponse<ChatItemResponse>>() {
                    }.getType();
                    BaseWebSocketResponse<ChatItemResponse> chatMessageResponse = mGson.fromJson(text, responseType);

                    broadcastChatMessageDeleted(chatMessageResponse.data);
                } else if (responseResource.type.equalsIgnoreCase("chatupdate")) {
                    Type responseType = new TypeToken<BaseWebSocketResponse<ChatItemResponse>>() {
                    }.getType();
                    BaseWebSocketResponse<ChatItemResponse> chatMessageResponse = mGson.fromJson(text, responseType);

                    broadcastChatMessageUpdated(chatMessageResponse.data);
                }
            }

            @Override
            public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                super.onPingFrame(websocket, frame);
                Log.d("WS - onPingFrame", String.valueOf(websocket.isOpen()));
            }

            @Override
            public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                super.onPongFrame(websocket, frame);
                Log.d("WS - onPongFrame", String.valueOf(websocket.isOpen()));
            }

            @Override
            public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                super.onConnectError(websocket, exception);
                Log.d("WS - onConnectError", exception.getMessage());
                // A failed connect reports isOpen(), normally false, so status listeners learn
                // that the attempt did not succeed.
                setWebSocketConnectionStatus(websocket.isOpen());
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                Log.d("WS - onDisconnected", String.valueOf(websocket.isOpen()));

                if (!websocket.isOpen()) {
                    websocket.addListener(null);
                }

                // Reports the closed state to bound clients and status receivers after every
                // disconnect, whether the server or the client closed the socket.
                setWebSocketConnectionStatus(websocket.isOpen());
            }

            @Override
            public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
                super.onUnexpectedError(websocket, cause);
                Log.d("WS - onUnexpectedError", cause.getMessage());
                setWebSocketConnectionStatus(websocket.isOpen());
            }
        });

        /*
         * Setting the ping timer; the "ws" implementation sends the ping and
         * checks the pong internally */
        mWebSocket.setPingInterval(getResources()
                .getInteger(R.integer.ping_pong_interval_in_milliseconds));

        return mWebSocket;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not restarted by the system after being killed for a start request; it
        // lives through binding and onCreate.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A rebuild that reConnectSocket scheduled does not run after the service is gone.
        reconnectHandler.removeCallbacksAndMessages(null);
        if (mWebSocket != null) {
            mWebSocket.disconnect();
        }

        // Unregistering from the same application context used in onCreate.
        getApplicationContext().unregisterReceiver(mNetworkStateChangeBroadcastReceiver);
        super.onDestroy();
    }

    private void setWebSocketConnectionStatus(boolean connectionStatus) {
        broadcastWebSocketConnectionStatus(connectionStatus);
    }

    private void broadcastLiveStreamResponseReceived(List<LiveResponse> multiStreamResponse) {
        Intent intent = new Intent(ACTION_LIVE_STREAM_RECEIVED);
        intent.setPackage(getPackageName());
        // The list is turned back into a JSON string, because the receiver gets only the intent
        // extra.
        intent.putExtra(EXTRA_LIVE_STREAM_RESPONSE, mGson.toJson(multiStreamResponse));
        sendBroadcast(intent);
    }

    /**
     * Drops a repeated notice id inside the debounce window. The method is synchronized so the
     * check and the update of previousNoticeId and lastNoticeTimestamp happen as one step.
     */
    private synchronized void broadcastEventNoticeResponseReceived(NoticeModel noticeModel) {

        long currentTimestamp = System.currentTimeMillis();
        // Example: id "n1" broadcast at t=1000. A repeat at t=1300 gives 300 < 500 and is dropped
        // without updating the time, and one at t=1600 gives 600 and passes. A different id always
        // passes.
        if (noticeModel.getId().equals(previousNoticeId) && (currentTimestamp - lastNoticeTimestamp) < DEBOUNCE_INTERVAL_MS) {
            // Duplicate event detected within the debounce interval; ignore it
            return;
        }

        lastNoticeTimestamp = currentTimestamp;
        previousNoticeId = noticeModel.getId();

        Intent intent = new Intent(ACTION_EVENT_NOTICE_RECEIVED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_EVENT_NOTICE_RESPONSE, mGson.toJson(noticeModel));
        sendBroadcast(intent);
    }

    private void broadcastLiveFeedResponseReceived(MixContentModel liveFeedResponse) {
        Intent intent = new Intent(ACTION_LIVE_FEED_RECEIVED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_LIVE_FEED_RESPONSE, mGson.toJson(liveFeedResponse));
        sendBroadcast(intent);
    }

    /**
     * Same debounce as notices, keyed on the chat message id. Only messages that pass change the
     * unread state.
     */
    private synchronized void broadcastChatMessageResponseReceived(ChatItemResponse chatMessageResponse) {

        long currentTimestamp = System.currentTimeMillis();
        if (chatMessageResponse.id.equals(previousMessageId) && (currentTimestamp - lastMessageTimestamp) < DEBOUNCE_INTERVAL_MS) {
            // Duplicate message detected within the debounce interval; ignore it
            return;
        }

        lastMessageTimestamp = currentTimestamp;
        previousMessageId = chatMessageResponse.id;

        // Unread counters and the indicator are updated here, in the service, before the
        // broadcast, so they change even when no screen is listening.
        mSettingsHelper.updateUnreadCount(chatMessageResponse.groupId, false);
        mSettingsHelper.addUnreadIndicator(true);

        Intent intent = new Intent(ACTION_CHAT_MESSAGE_RECEIVED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CHAT_MESSAGE_RESPONSE, mGson.toJson(chatMessageResponse));
        sendBroadcast(intent);
    }

    /**
     * Deletes and updates are not debounced, so every such frame is broadcast.
     */
    private synchronized void broadcastChatMessageDeleted(ChatItemResponse chatMessageResponse) {
        Intent intent = new Intent(ACTION_CHAT_MESSAGE_DELETED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CHAT_MESSAGE_RESPONSE, mGson.toJson(chatMessageResponse));
        sendBroadcast(intent);
    }

    private synchronized void broadcastChatMessageUpdated(ChatItemResponse chatMessageResponse) {
        Intent intent = new Intent(ACTION_CHAT_MESSAGE_UPDATED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CHAT_MESSAGE_RESPONSE, mGson.toJson(chatMessageResponse));
        sendBroadcast(intent);
    }

    private void broadcastWebSocketConnectionStatus(boolean connectionStatus) {
        // The flag is stored before the broadcast, so a receiver that calls isSocketConnected sees
        // the new value.
        setSocketConnected(connectionStatus);
        Intent intent = new Intent(ACTION_WEB_SOCKET_CONNECTION_STATUS);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_WEB_SOCKET_CONNECTION_STATUS, connectionStatus);
        sendBroadcast(intent);
    }

    /**
     * Does nothing when there is no access token. Otherwise it sends the token request as JSON
     * over the current socket.
     */
    public void sendMessageAccessToken() {

        String mAccessToken = mUserAccountInteractor.getAccessToken();
        if (TextUtils.isEmpty(mAccessToken)) {
            return;
        }

        AccessTokenRequest tokenRequest = new AccessTokenRequest(mAccessToken);
        sendMessage(mGson.toJson(tokenRequest));
    }

    private void sendMessage(String stringMessage) {

        if (TextUtils.isEmpty(stringMessage)) {
            return;
        }

        // With no socket, for example after reConnectSocket or cleanupResources, the message is
        // dropped rather than queued.
        if (mWebSocket == null) return;

        mWebSocket.sendText(stringMessage);
    }

    /**
     * Closes an open socket, drops it and its factory, then schedules a full rebuild after 2000
     * ms. If the network returns first, the receiver builds the socket itself and cancels this
     * pending rebuild.
     */
    public void reConnectSocket() {
        if (mWebSocket != null) {
            if (mWebSocket.isOpen())
                mWebSocket.disconnect();

            mWebSocket = null;
            mWebSocketFactory.setSocketFactory(null);
            mWebSocketFactory = null;
        }

        // The rebuild is posted even when no socket existed. It runs
        // initializeWebSocketConnection, which makes a new factory.
        reconnectHandler.postDelayed(this::initializeWebSocketConnection, 2000);
    }
}
