package com.dalbeto.kvat;

import api.ApiStandIn;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The running app, its Kvat module as the host holds it, and the API stand-in. */
public abstract class ModuleTestBase {
  static ApiStandIn api;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  ReactApplicationContext context;
  KvatModule module;
  final List<String> events = new ArrayList<>();

  @BeforeClass public static void startApi() throws Exception { api = ApiStandIn.start(); }

  @AfterClass public static void stopApi() { api.stop(); }

  @Before public void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    context = (ReactApplicationContext) ((App) activity.getApplication()).reactHost.c();
    context.jsEvents = (name, data) -> events.add(name + " " + data);
    module = context.getNativeModule(KvatModule.class);
  }

  /** Calls the module's method as the bridge does: "resolve <value>", "reject <code> <message>" or "done". */
  String call(String name, String... args) throws Exception {
    return KvatExample.call(module, name, new JSONArray(args));
  }

  String login(String who) throws Exception {
    return call("login", who + "@sabaidee.example", who + "123");
  }
}
