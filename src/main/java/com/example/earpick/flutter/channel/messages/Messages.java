/*
 * Defines the request and response types and the interfaces used on the media-list channels. The
 * request and response classes convert to and from the maps the standard codec carries, and
 * MediaListSetup uses fromMap, toMap and wrapError to decode requests and encode replies. HostApi
 * is implemented on the native side for calls from Dart, while FlutterApi sends notifications to
 * Dart.
 */
package com.example.earpick.flutter.channel.messages;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public class Messages {

  /**
   * Wraps an exception from a Pigeon-defined api call.
   */
  static Map<String, Object> wrapError(Exception exception) {
    // The error map uses the exception's toString as message and its simple class name as code,
    // for example "IllegalStateException"; details is always null.
    Map<String, Object> errorMap = new HashMap<>();
    errorMap.put("message", exception.toString());
    errorMap.put("code", exception.getClass().getSimpleName());
    errorMap.put("details", null);
    return errorMap;
  }

  /**
   * Response with a numeric code, an optional message and string content, sent to Dart as a
   * three-key map.
   */
  public static class MediaListResponse {

    private Long code;

    public Long getCode() {
      return code;
    }

    public void setCode(Long setterArg) {
      this.code = setterArg;
    }

    private String message;

    public String getMessage() {
      return message;
    }

    public void setMessage(String setterArg) {
      this.message = setterArg;
    }

    private String content;

    public String getContent() {
      return content;
    }

    public void setContent(String setterArg) {
      this.content = setterArg;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("code", code);
      toMapResult.put("message", message);
      toMapResult.put("content", content);
      return toMapResult;
    }

    static MediaListResponse fromMap(Map<String, Object> map) {
      MediaListResponse fromMapResult = new MediaListResponse();
      Object code = map.get("code");
      // The codec can decode small numbers as Integer; the conditional promotes both branches to
      // long, so an Integer 5 is stored as 5L and a missing code stays null.
      fromMapResult.code = code == null ? null : ((code instanceof Integer) ? (Integer) code : (Long) code);
      Object message = map.get("message");
      fromMapResult.message = (String) message;
      Object content = map.get("content");
      fromMapResult.content = (String) content;
      return fromMapResult;
    }
  }

  /**
   * Request carrying only the file format that getMediaList filters by, mapped under the single
   * key "format".
   */
  public static class MediaListRequest {

    private String format;

    public String getFormat() {
      return format;
    }

    public void setFormat(String setterArg) {
      this.format = setterArg;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("format", format);
      return toMapResult;
    }

    static MediaListRequest fromMap(Map<String, Object> map) {
      MediaListRequest fromMapResult = new MediaListRequest();
      Object format = map.get("format");
      fromMapResult.format = (String) format;
      return fromMapResult;
    }
  }

  public static class FlutterApi {
    private final BinaryMessenger binaryMessenger;

    public FlutterApi(BinaryMessenger argBinaryMessenger) {
      this.binaryMessenger = argBinaryMessenger;
    }

    public interface Reply<T> {
      void reply(T reply);
    }
    /**
     * <p>通知Flutter,原生有消息</p>
     */
    public void notifyNativeMessage(Reply<Void> callback) {
      // Sends a null message and calls back with null as soon as Dart replies, whatever the reply
      // contains.
      final String channelName = "dev.flutter.pigeon.EarPickFlutterApi.onNotifyNativeMessage";
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(binaryMessenger, channelName, new StandardMessageCodec());
      channel.send(null, channelReply -> callback.reply(null));
    }
  }
  /**
   * Implemented by MediaListPlugin; the channel sends its reply only when success is called.
   */
  public interface HostApi {
    void getMediaList(MediaListRequest request, ResultCallback<MediaListResponse> callback);
  }
  public interface ResultCallback<T> {
    void success(T result);
  }
}
