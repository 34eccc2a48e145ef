package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class A45ScratchTest {
    volatile String page = "<html><body>12,1,30,100,9,128,Song of the hour</body></html>";
    @Test
    @Config(qualifiers = "mcc999")
    public void show() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 38845), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println("REQ " + path);
            byte[] body = (path.equals("/feed.xml") ? "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title><item><title>Episode 1</title><enclosure url=\"http://127.0.0.1:38845/ep1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>" : page).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AudioScreenHost host = new AudioScreenHost();
        Audio298845 screen = Robolectric.buildActivity(Audio298845.class).setup().get();
        AudioScreenHost.idle();
        host.host();
        System.out.println("TITLES " + AudioScreenHost.titles(screen));
        AudioScreenHost.pick(screen, 1, 6);
        System.out.println("LATEST " + ShadowDialog.getLatestDialog());
        AudioScreenHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        System.out.println("SC1 " + screen.trackInfoShoutcast + " bad=" + screen.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();
        page = "<html><body>No status here</body></html>";
        AudioScreenHost.pick(screen, 1, 6);
        System.out.println("LATEST2 " + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(2000);
        AudioScreenHost.idle();
        System.out.println("SC2 " + screen.trackInfoShoutcast + " bad=" + screen.lastBadHtml + " " + ShadowDialog.getLatestDialog());
        server.stop(0);
    }
}
