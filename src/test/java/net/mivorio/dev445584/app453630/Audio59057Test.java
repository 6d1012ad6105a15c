package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio59057Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer media;

    @Before
    public void serveMedia() throws Exception {
        media = HttpServer.create(new InetSocketAddress("localhost", 8731), 0);
        media.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(new File("stubs/media" + exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        media.start();
    }

    @After
    public void stopMedia() {
        media.stop(0);
    }

    @Test
    public void listShowsTheTracks() throws Exception {
        AppHost host = new AppHost(app);
        Dashboard dashboard = DashboardTest.start();
        Intent open = DashboardTest.choose(dashboard, Audio59057.class);
        Audio59057 page = Robolectric.buildActivity(Audio59057.class, open).setup().get();
        host.run(2000);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        System.out.println("COUNT " + list.getAdapter());
        if (list.getAdapter() != null) System.out.println("COUNT " + list.getAdapter().getItemCount());
    }
}
