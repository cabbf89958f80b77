/*
 * One class with several roles, chosen by the constructor and recorded in kind: 0 an alert dialog
 * builder, 1 a five-slot ring of recorded paths, 2 a chain of link error handlers, 4 a status
 * code, 5 an ArrayList cursor, 7 piece arrays and 8 a held item. The meanings of value and index
 * change with the role, and each method that reads value casts it to the type its role expects, so
 * using it on a holder of another role fails with ClassCastException. Only toString checks kind.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public final class TaggedHolder implements LinkErrorHandler {
   public final int kind;
   public final Object value;
   public int index;

   public TaggedHolder(HeldItem value, int i) {
      this.kind = 8;
      NullChecks.checkNotNull(value);
      this.value = value;
      this.index = i;
   }

   public TaggedHolder(int i, StatusOwner owner) {
      this.kind = 4;
      owner.getClass();
      this.index = i;
      this.value = owner;
   }

   public TaggedHolder(int i, Piece piece) {
      this.kind = 7;
      this.index = i;
      this.value = new Piece[]{piece};
   }

   public TaggedHolder(Piece first, Piece second) {
      this.kind = 7;
      this.index = 62;
      this.value = new Piece[]{first, second};
   }

   public TaggedHolder(LinkErrorHandler[] handlers) {
      this.kind = 2;
      this.value = handlers;
      this.index = 0;
   }

   public TaggedHolder() {
      this.kind = 1;
      // The five slots bound the ring: only the five newest paths are kept and compared against.
      this.value = new String[5];
      this.index = 0;
   }

   public TaggedHolder(ArrayList list) {
      this.kind = 5;
      // index is left at 0, so hasMore starts at the first element.
      this.value = list;
   }

   public TaggedHolder(int i, int kind, Object[] values) {
      this.kind = kind;
      this.index = i;
      this.value = values;
   }

   public TaggedHolder(Context context) {
      this.kind = 0;
      // index keeps the first resolved theme, which buildDialog passes to AlertDialogCompat; the
      // wrapped context uses a theme resolved again from that one.
      int theme = AlertDialogCompat.resolveTheme(context, 0);
      this.value = new AlertParams(new ContextThemeWrapper(context, AlertDialogCompat.resolveTheme(context, theme)));
      this.index = theme;
   }

   public AlertDialogCompat buildDialog() {
      AlertParams params = (AlertParams)this.value;
      AlertDialogCompat dialog = new AlertDialogCompat(params.context, this.index);
      View customView = params.customView;
      DialogController controller = dialog.controller;
      // A custom view takes the place of the title and icon: when it is set, params.title and
      // params.icon are ignored. The message, buttons and list are applied either way.
      if (customView != null) {
         controller.customView = customView;
      } else {
         CharSequence title = params.title;
         if (title != null) {
            controller.title = title;
            TextView titleView = controller.titleView;
            // The views are updated only if the controller already has them; otherwise only the
            // controller field holds the value.
            if (titleView != null) {
               titleView.setText(title);
            }
         }

         Drawable icon = params.icon;
         if (icon != null) {
            controller.icon = icon;
            ImageView iconView = controller.iconView;
            if (iconView != null) {
               iconView.setVisibility(View.VISIBLE);
               controller.iconView.setImageDrawable(icon);
            }
         }
      }

      String message = params.message;
      if (message != null) {
         controller.message = message;
         TextView messageView = controller.messageView;
         if (messageView != null) {
            messageView.setText(message);
         }
      }

      String positiveText = params.positiveText;
      // A button is added only when its text is non-null.
      if (positiveText != null) {
         controller.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, params.positiveListener);
      }

      String neutralText = params.neutralText;
      if (neutralText != null) {
         controller.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, params.neutralListener);
      }

      String negativeText = params.negativeText;
      if (negativeText != null) {
         controller.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, params.negativeListener);
      }

      // A list is built when either items or an adapter is given, and a supplied adapter wins over
      // the items.
      if (params.items != null || params.adapter != null) {
         AlertController$RecycleListView listView = (AlertController$RecycleListView)params.inflater.inflate(controller.listLayout, null);
         int itemLayout = params.isSingleChoice ? controller.itemLayoutChecked : controller.itemLayoutSingle;

         ListAdapter adapter = params.adapter;
         if (adapter == null) {
            adapter = new ChoiceArrayAdapter(params.context, itemLayout, android.R.id.text1, params.items);
         }

         controller.listAdapter = adapter;
         controller.checkedItem = params.checkedItem;
         if (params.onItemClickListener != null) {
            listView.setOnItemClickListener(new ListItemClickListener(params, controller));
         }

         if (params.isSingleChoice) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
         }

         controller.listView = listView;
      }

      // Every built dialog is cancelable, cancels on an outside touch and has its cancel and
      // dismiss listeners cleared; only the key listener comes from params.
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(true);
      dialog.setOnCancelListener(null);
      dialog.setOnDismissListener(null);
      KeyEventListener keyListener = params.keyListener;
      if (keyListener != null) {
         dialog.setOnKeyListener(keyListener);
      }

      return dialog;
   }

   public boolean hasMore() {
      // An empty list gives false at once.
      return this.index < ((ArrayList)this.value).size();
   }

   // The recorded paths form a ring buffer; index counts every path ever recorded.
   public synchronized boolean recordBasePath(String path) {
      // Duplicates are checked only against the five kept paths, so a path pushed out of the ring
      // can be recorded again.
      String[] paths = (String[])this.value;
      for (String recorded : paths) {
         if (path.equals(recorded)) {
            return false;
         }
      }

      StringBuilder builder = new StringBuilder("Recording new base apk path: ");
      builder.append(path);
      builder.append("\n");
      // The dump runs before the new path is stored, so it lists only earlier paths; the nested
      // synchronized call re-enters the monitor this method already holds.
      dumpRecordedPaths(builder);
      Log.w("SoLoader", builder.toString());
      int count = this.index;
      // With 5 slots, the seventh path (index 6) goes to slot 6 % 5 = 1 and overwrites the second
      // path.
      paths[count % paths.length] = path;
      this.index = count + 1;
      return true;
   }

   public synchronized void dumpRecordedPaths(StringBuilder builder) {
      builder.append("Previously recorded ");
      builder.append(this.index);
      builder.append(" base apk paths.");
      if (this.index > 0) {
         builder.append(" Most recent ones:");
      }

      for (int i = 0; i < ((String[])this.value).length; i++) {
         String[] paths = (String[])this.value;
         // Walks newest first: with index 7 it reads slots 1, 0, 4, 3, 2; with index 2 only slots
         // 1 and 0, because negative slots are skipped.
         int slot = this.index - i - 1;
         if (slot >= 0) {
            String path = paths[slot % paths.length];
            builder.append("\n");
            builder.append(path);
            builder.append(" (");
            builder.append(new File(path).exists() ? "exists" : "does not exist");
            builder.append(")");
         }
      }
   }

   // Asks the handlers in turn, at most eight, until one of them recovers.
   @Override
   public boolean tryLoad(UnsatisfiedLinkError error, NativeLibrarySource[] sources) {
      int current;
      LinkErrorHandler[] handlers;
      do {
         current = this.index;
         handlers = (LinkErrorHandler[])this.value;
         if (current >= 8) {
            return false;
         }

         // The cursor advances before the handler runs, so a handler that returns false is not
         // asked again, and after a success the next call starts with the following handler.
         this.index = current + 1;
      } while (!handlers[current].tryLoad(error, sources));

      return true;
   }

   @Override
   public String toString() {
      switch(this.kind) {
      case 4:
         // A null Locale means no localization; index 8 gives "Status: 8".
         return String.format((Locale)null, "Status: %d", this.index);
      default:
         return super.toString();
      }
   }
}
