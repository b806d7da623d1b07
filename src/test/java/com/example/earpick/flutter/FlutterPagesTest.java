/*
 * Opens ZGFlutterActivity on the photos route under Robolectric and puts three empty media files
 * in its external pictures and movies folders. It then plays the Dart side on the engine's
 * messenger. It asks getMediaList for each suffix and checks the JSON list of paths in the reply.
 * It also hears a native notification sent through Messages.FlutterApi, along with its reply.
 * After the page is destroyed, the same request gets a null reply, which is what the stub
 * messenger gives a channel without a handler.
 */
package com.example.earpick.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.example.earpick.flutter.channel.messages.Messages;
import com.example.earpick.flutter.navigation.RouteNavigator;
import com.google.gson.Gson;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The test plays the Flutter side of the Pigeon channels on the engine's messenger. */
@RunWith(RobolectricTestRunner.class)
public class FlutterPagesTest {

    @Test
    public void photosPageAnswersTheMediaListAndHearsNativeMessages() throws Exception {
        Intent intent = RouteNavigator.createIntent(RuntimeEnvironment.getApplication(), RouteNavigator.ROUTE_PHOTOS);
        ActivityController<ZGFlutterActivity> controller = Robolectric.buildActivity(ZGFlutterActivity.class, intent).setup();
        ZGFlutterActivity page = controller.get();
        // RouteNavigator's intent carries the route, and getInitialRoute reads it back from the
        // intent's extras.
        assertEquals(RouteNavigator.ROUTE_PHOTOS, page.getInitialRoute());

        File pictures = page.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File movies = page.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File photo = new File(pictures, "1.jpeg");
        File video = new File(movies, "2.mp4");
        // The PNG matches neither suffix asked for below, so each list holding only one path shows
        // that the suffix filter works.
        assertTrue(photo.createNewFile() && video.createNewFile() && new File(pictures, "3.png").createNewFile());

        BinaryMessenger messenger = page.getFlutterEngine().getDartExecutor();
        // mediaList reads the first reply straight after send, so the plugin must answer during
        // the send call.
        assertEquals(List.of(photo.getPath()), mediaList(messenger, ".jpeg"));
        assertEquals(List.of(video.getPath()), mediaList(messenger, ".mp4"));

        List<String> heard = new ArrayList<>();
        new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.EarPickFlutterApi.onNotifyNativeMessage",
                new StandardMessageCodec()).setMessageHandler((message, reply) -> {
                    heard.add("notified");
                    // Replying lets the FlutterApi call's callback run, and that callback is what
                    // adds "replied".
                    reply.reply(null);
                });
        List<String> replied = new ArrayList<>();
        new Messages.FlutterApi(messenger).notifyNativeMessage(reply -> replied.add("replied"));
        assertEquals(List.of("notified"), heard);
        assertEquals(List.of("replied"), replied);

        // the plugin is detached with the page, and the channel goes unanswered
        controller.destroy();
        List<Object> afterDestroy = new ArrayList<>();
        channel(messenger).send(new HashMap<>(Map.of("format", ".jpeg")), afterDestroy::add);
        // The cast makes Arrays.asList build a one-element list holding null instead of taking
        // null as the whole array.
        assertEquals(Arrays.asList((Object) null), afterDestroy);
    }

    private static BasicMessageChannel<Object> channel(BinaryMessenger messenger) {
        return new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.EarPickAppApi.getMediaList",
                new StandardMessageCodec());
    }

    @SuppressWarnings("unchecked")
    private static List<String> mediaList(BinaryMessenger messenger, String format) {
        Map<String, Object> request = new HashMap<>();
        request.put("format", format);
        List<Object> replies = new ArrayList<>();
        channel(messenger).send(request, replies::add);
        // The reply map holds a "result" map with a numeric code and a content string.
        Map<String, Object> result = (Map<String, Object>) ((Map<String, Object>) replies.get(0)).get("result");
        assertEquals(0L, result.get("code"));
        // content is a JSON array of file paths, parsed here into a list of strings.
        return new Gson().fromJson((String) result.get("content"), List.class);
    }
}
