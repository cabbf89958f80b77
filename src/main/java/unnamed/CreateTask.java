package unnamed;

import com.dalbeto.kvat.App;
import com.dalbeto.kvat.KvatModule;
import com.dalbeto.kvat.MainActivity;
import com.facebook.react.runtime.ReactHostImpl;

import java.util.Collections;

/**
 * The delegate's create: App's React host (made on first use, with KvatModule), the HostDelegate,
 * and the started surface of "KVAT" as the content view. The bridge path has a legacy root view.
 */
public final class CreateTask implements Runnable {
   public final ActivityDelegate delegate;
   public final int kind;

   public CreateTask(ActivityDelegate delegate, int kind) {
      this.delegate = delegate;
      this.kind = kind;
   }

   @Override
   public final void run() {
      MainActivity activity = delegate.activity;
      HostDelegate hostDelegate = new HostDelegate();
      hostDelegate.activity = activity;
      hostDelegate.reloadDetector = new DoubleTapDetector();
      delegate.delegate = hostDelegate;
      if (!ReactFeatureUtil.flags.enableBridgelessArchitecture()) {
         LegacyRootView rootView = new LegacyRootView(activity);
         rootView.attached = true;
         hostDelegate.rootView = rootView;
         activity.setContentView(rootView);
         return;
      }
      App app = (App) activity.getApplication();
      if (app.reactHost == null) {
         app.reactHost = new ReactHostImpl(app, context -> Collections.singletonList(new KvatModule(context)));
      }
      ReactHostImpl host = app.reactHost;
      hostDelegate.host = host;
      SurfaceEntry surface = new SurfaceEntry(host, activity, "KVAT");
      surface.start();
      hostDelegate.surface = surface;
      activity.setContentView(surface.viewRef.get());
   }
}
