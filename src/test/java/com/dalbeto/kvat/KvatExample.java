package com.dalbeto.kvat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import api.ApiStandIn;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the React Native host's JS part: launches App and MainActivity, takes the Kvat module from
 * the running host, and calls its methods as the bridge does, one line of the calls file each
 * (`name ["arg", ...]`); `tap ["label", ...]` taps a shown dialog's keys, and `api stop` /
 * `api start` take the API stand-in down and up. Run:
 * mvn -q test -Dtest=KvatExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class KvatExample {
  @Test
  public void run() throws Exception {
    ApiStandIn api = ApiStandIn.start();
    try {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      ReactApplicationContext context = (ReactApplicationContext) ((App) activity.getApplication()).reactHost.c();
      context.jsEvents = (name, data) -> System.out.println("event " + name + " " + data);
      KvatModule module = context.getNativeModule(KvatModule.class);
      Map<String, CompletableFuture<String>> waiting = new LinkedHashMap<>();
      for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        // "api stop" and "api start" take the stand-in down and up again, keeping its state.
        if (line.equals("api stop")) api.stop();
        if (line.equals("api start")) api.listen();
        if (line.startsWith("api ")) {
          System.out.println(line + " -> invoices made " + api.invoicesCreated());
          continue;
        }
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
        if (name.equals("tap")) {
          // The user taps the shown dialog's keys and links by their labels.
          for (int i = 0; i < args.length(); i++) tap(args.getString(i));
          System.out.println("tap -> done");
        } else {
          CompletableFuture<String> result = invoke(module, name, args);
          await(result);
          waiting.put(name, result);
          if (!result.isDone()) System.out.println(name + " -> waiting for the user");
        }
        waiting.entrySet().removeIf(call -> {
          if (call.getValue().isDone()) System.out.println(call.getKey() + " -> " + call.getValue().getNow(null));
          return call.getValue().isDone();
        });
      }
    } finally {
      api.stop();
    }
  }

  /** Invokes the @ReactMethod as the bridge does and waits for its promise. */
  static String call(KvatModule module, String name, JSONArray args) throws Exception {
    CompletableFuture<String> settled = invoke(module, name, args);
    await(settled);
    return settled.getNow("pending");
  }

  /** Waits until the promise settles or a dialog waits for the user. */
  static void await(CompletableFuture<String> settled) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 60_000; !settled.isDone() && dialog() == null && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Dialog dialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** Clicks the shown dialog's view with this text or description; a run of digits is one tap each. */
  static void tap(String label) {
    for (String key : label.matches("\\d+") ? label.split("") : new String[] {label}) {
      find(dialog().getWindow().getDecorView(), key).performClick();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static View find(View view, String label) {
    if (view instanceof TextView && (label.equals(String.valueOf(((TextView) view).getText())) || label.equals(String.valueOf(view.getContentDescription())))) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), label);
      if (found != null) return found;
    }
    return null;
  }

  /** Invokes the @ReactMethod as the bridge does; the result settles with its promise ("done" without one). */
  static CompletableFuture<String> invoke(KvatModule module, String name, JSONArray args) throws Exception {
    CompletableFuture<String> settled = new CompletableFuture<>();
    for (Method method : KvatModule.class.getMethods()) {
      if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) continue;
      Class<?>[] types = method.getParameterTypes();
      boolean hasPromise = types.length > 0 && types[types.length - 1] == Promise.class;
      List<Object> values = new ArrayList<>();
      for (int i = 0; i < args.length(); i++) values.add(args.isNull(i) ? null : args.get(i).toString());
      if (hasPromise) {
        values.add(new Promise() {
          @Override public void resolve(Object value) { settled.complete("resolve " + value); }
          @Override public void reject(String code, String message) { settled.complete("reject " + code + " " + message); }
        });
      }
      method.invoke(module, values.toArray());
      if (!hasPromise) settled.complete("done");
      return settled;
    }
    settled.complete("reject bridge no method " + name);
    return settled;
  }
}
