/*
 * Answers Flutter's media-list requests: once attached to an engine it registers itself as the
 * host handler on the getMediaList channel and creates a FlutterApi for calls back to Dart, and on
 * engine detach it removes the handler. Activity lifecycle callbacks keep the current
 * ActivityPluginBinding, whose activity getMediaList needs to look up stored frames. Results go
 * back as a MediaListResponse with code 0 and the frame list as a JSON string.
 */
package com.example.earpick.flutter.channel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.example.earpick.flutter.channel.messages.MediaListSetup;
import com.example.earpick.flutter.channel.messages.Messages;
import com.example.earpick.utils.FrameStorage;
import com.google.gson.Gson;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;

public class MediaListPlugin implements FlutterPlugin, Messages.HostApi, ActivityAware {

  /**
   * Set by onAttachedToActivity and cleared on either detach; getMediaList reads the activity from
   * it.
   */
  private ActivityPluginBinding pluginBinding;

  private ChannelBinding binding;
  private Messages.FlutterApi flutterApi;

  /**
   * Builds a failure response carrying the given code and message, with no content.
   */
  private Messages.MediaListResponse errorResponse(int errCode, String errMsg) {
    final Messages.MediaListResponse response = new Messages.MediaListResponse();
    response.setCode((long) errCode);
    response.setMessage(errMsg);
    return response;
  }

  private Messages.MediaListResponse emptyResponse() {
    return contentResponse("");
  }

  /**
   * Code 0 marks success; the message field stays null.
   */
  private Messages.MediaListResponse contentResponse(String str) {
    final Messages.MediaListResponse response = new Messages.MediaListResponse();
    response.setCode(0L);
    response.setContent(str);
    return response;
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    pluginBinding = binding;
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    pluginBinding = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
  }

  @Override
  public void onDetachedFromActivity() {
    pluginBinding = null;
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
    this.binding = new ChannelBinding(binding.getApplicationContext(), binding.getBinaryMessenger());
    this.binding.setUp(this, binding.getBinaryMessenger());
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    this.binding.tearDown(binding.getBinaryMessenger());
    this.binding = null;
  }

  /**
   * Inner class so that setUp and tearDown can write the outer flutterApi field.
   */
  class ChannelBinding {
    private Context context;
    private BinaryMessenger messenger;

    public ChannelBinding(Context context, BinaryMessenger messenger) {
      this.context = context;
      this.messenger = messenger;
    }

    private void setUp(MediaListPlugin mediaListPlugin, BinaryMessenger binaryMessenger) {
      MediaListSetup.setUp(binaryMessenger, mediaListPlugin);
      flutterApi = new Messages.FlutterApi(binaryMessenger);
    }

    private void tearDown(BinaryMessenger binaryMessenger) {
      // Passing a null api removes the channel's message handler.
      MediaListSetup.setUp(binaryMessenger, null);
      flutterApi = null;
    }
  }

  @Override
  public void getMediaList(Messages.MediaListRequest arg, Messages.ResultCallback<Messages.MediaListResponse> callback) {
    // Relies on pluginBinding being set; the frame names matching the requested format are
    // serialised by Gson as a JSON array string, and the callback is answered before this method
    // returns.
    List<String> list = FrameStorage.listFramesBySuffix(pluginBinding.getActivity(), arg.getFormat());
    Gson gson = new Gson();
    String content = gson.toJson(list);
    callback.success(contentResponse(content));
  }
}
