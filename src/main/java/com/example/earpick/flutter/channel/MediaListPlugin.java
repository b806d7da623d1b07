package com.example.earpick.flutter.channel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.example.earpick.flutter.channel.messages.MediaListSetup;
import com.example.earpick.flutter.channel.messages.Messages;
import com.example.earpick.utils.FrameStorage;
import com.google.gson.Gson;

import io.flutter.embedding.engine.i.c.c_2;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;

public class MediaListPlugin implements io.flutter.embedding.engine.i.a_2, Messages.HostApi, io.flutter.embedding.engine.i.c.a_2 {

  private c_2 pluginBinding;

  private ChannelBinding binding;
  private Messages.FlutterApi flutterApi;

  private Messages.MediaListResponse errorResponse(int errCode, String errMsg) {
    final Messages.MediaListResponse response = new Messages.MediaListResponse();
    response.setCode((long) errCode);
    response.setMessage(errMsg);
    return response;
  }

  private Messages.MediaListResponse emptyResponse() {
    return contentResponse("");
  }

  private Messages.MediaListResponse contentResponse(String str) {
    final Messages.MediaListResponse response = new Messages.MediaListResponse();
    response.setCode(0L);
    response.setContent(str);
    return response;
  }

  @Override
  public void e(@NonNull c_2 binding) {
    pluginBinding = binding;
  }

  @Override
  public void g() {
    pluginBinding = null;
  }

  @Override
  public void i(@NonNull c_2 binding) {
  }

  @Override
  public void u() {
    pluginBinding = null;
  }

  @Override
  public void f(@NonNull io.flutter.embedding.engine.i.a_2.b_2 binding) {
    this.binding = new ChannelBinding(binding.a(), binding.b());
    this.binding.setUp(this, binding.b());
  }

  @Override
  public void k(@NonNull io.flutter.embedding.engine.i.a_2.b_2 binding) {
    this.binding.tearDown(binding.b());
    this.binding = null;
  }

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
      MediaListSetup.setUp(binaryMessenger, null);
      flutterApi = null;
    }
  }

  @Override
  public void getMediaList(Messages.MediaListRequest arg, Messages.ResultCallback<Messages.MediaListResponse> callback) {
    List<String> list = FrameStorage.listFramesBySuffix(pluginBinding.g(), arg.getFormat());
    Gson gson = new Gson();
    String content = gson.z(list);
    callback.success(contentResponse(content));
  }
}
