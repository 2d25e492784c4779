package za.co.immedia.alchemy.models.websocket.base;

/**
 * A message pushed over the web socket: {"type": ..., "data": ...}.
 */
public class BaseWebSocketResponse<T> {

    public String type;

    public T data;
}
