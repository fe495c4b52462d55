package com.bravevex.tasker;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the platform's server, which can't be had here: takes the FCM token form POST on
 * 127.0.0.1, keeps and prints each token and answers 204.
 */
public final class PlatformStub {
  public final BlockingQueue<String> tokens = new LinkedBlockingQueue<>();
  private final HttpServer http;

  public PlatformStub() throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext(Fcm.REGISTER, x -> {
      for (String f : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
        if (!f.startsWith("token=")) continue;
        String t = URLDecoder.decode(f.substring(6), StandardCharsets.UTF_8);
        System.out.println("platform: token " + t); tokens.add(t);
      }
      x.sendResponseHeaders(204, -1); x.close();
    });
    http.start();
  }

  public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
}
