/*
 * Builds a PIN entry dialog entirely in code: a rounded white card with a badge, a title, a
 * subtitle, a row of dots, an error line, an empty content slot and a three-by-four keypad. Each
 * key's clicks go to a KeyClickListener given the key string. refreshDots redraws the dots from
 * the length of pin, and in check mode it also labels the confirm key. Callers construct the
 * dialog, may add footer links below the keypad, then call show. showError writes a message and
 * starts a shake, and dismiss closes the window only when it is showing.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PinPromptDialog {
   public PinDialogListener dialogListener;
   public KeypadListener keypadListener;
   /**
    * The entered PIN text; refreshDots reads only its length.
    */
   public final StringBuilder pin = new StringBuilder();
   /**
    * Outside check mode, a value above zero fixes the number of dots; zero lets the count follow
    * the input.
    */
   public int maxDigits = 0;
   public final Activity activity;
   /**
    * Check mode makes the dialog cancelable, grows the dots with the input, hides the confirm mark
    * until four digits are entered and changes the footer link color.
    */
   public final boolean checkMode;
   public final Dialog dialog;
   public final LinearLayout root;
   public final TextView titleView;
   public final TextView subtitleView;
   public final LinearLayout dotsRow;
   public final TextView errorView;
   public final LinearLayout content;

   public PinPromptDialog(Activity activity, String title, String subtitle, boolean checkMode, boolean biometric) {
      this.activity = activity;
      this.checkMode = checkMode;
      this.dialog = new Dialog(activity);
      // It has to be requested before content is set, which show() does later.
      this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // Only a check-mode dialog can be cancelled by the back key or an outside touch; otherwise
      // it stays until it is dismissed.
      this.dialog.setCancelable(checkMode);
      this.root = new LinearLayout(activity);
      this.root.setOrientation(LinearLayout.VERTICAL);
      this.root.setGravity(Gravity.CENTER_HORIZONTAL);
      this.root.setPadding(AppLockManager.dpToPx(activity, 22.0F), AppLockManager.dpToPx(activity, 24.0F), AppLockManager.dpToPx(activity, 22.0F), AppLockManager.dpToPx(activity, 16.0F));
      this.root.setBackground(AppLockManager.createRoundedBackground(Color.WHITE, AppLockManager.dpToPx(activity, 28.0F)));
      FrameLayout badge = new FrameLayout(activity);
      // An oval badge with a diagonal two-color gradient, with a white GlyphView, built with
      // argument 0, centered at 28 by 28.
      GradientDrawable badgeBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-1563062, -6944481});
      badgeBackground.setShape(GradientDrawable.OVAL);
      badge.setBackground(badgeBackground);
      badge.addView(new GlyphView(activity, 0, Color.WHITE), new FrameLayout.LayoutParams(AppLockManager.dpToPx(activity, 28.0F), AppLockManager.dpToPx(activity, 28.0F), Gravity.CENTER));
      this.root.addView(badge, new LinearLayout.LayoutParams(AppLockManager.dpToPx(activity, 60.0F), AppLockManager.dpToPx(activity, 60.0F)));
      this.titleView = new TextView(activity);
      this.titleView.setText(title);
      this.titleView.setTextSize(19.0F);
      this.titleView.setTextColor(-15656921);
      this.titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      this.titleView.setGravity(Gravity.CENTER);
      this.titleView.setPadding(0, AppLockManager.dpToPx(activity, 12.0F), 0, 0);
      this.root.addView(this.titleView);
      this.subtitleView = new TextView(activity);
      this.subtitleView.setText(subtitle);
      this.subtitleView.setTextSize(13.0F);
      this.subtitleView.setTextColor(-9735552);
      this.subtitleView.setGravity(Gravity.CENTER);
      this.subtitleView.setPadding(0, AppLockManager.dpToPx(activity, 3.0F), 0, 0);
      this.root.addView(this.subtitleView);
      this.dotsRow = new LinearLayout(activity);
      this.dotsRow.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams dotsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppLockManager.dpToPx(activity, 22.0F));
      dotsParams.topMargin = AppLockManager.dpToPx(activity, 18.0F);
      this.root.addView(this.dotsRow, dotsParams);
      this.errorView = new TextView(activity);
      this.errorView.setTextSize(12.5F);
      this.errorView.setTextColor(-3665874);
      this.errorView.setGravity(Gravity.CENTER);
      this.errorView.setMinHeight(AppLockManager.dpToPx(activity, 22.0F));
      this.errorView.setPadding(0, AppLockManager.dpToPx(activity, 6.0F), 0, 0);
      this.root.addView(this.errorView);
      // The content slot starts empty, for a caller's own views above the keys. The keys go into
      // keyRows, added right after it, and refreshDots finds keyRows by that position.
      this.content = new LinearLayout(activity);
      this.content.setOrientation(LinearLayout.VERTICAL);
      this.root.addView(this.content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      // Index 9 is the bottom-left key: the biometric key when biometric is true, else the confirm
      // key; 0 and delete complete the bottom row.
      String[] keys = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", biometric ? "bio" : "ok", "0", "del"};
      LinearLayout keyRows = new LinearLayout(activity);
      keyRows.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams keyRowsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      keyRowsParams.topMargin = AppLockManager.dpToPx(activity, 8.0F);
      this.root.addView(keyRows, keyRowsParams);
      ViewGroup row = null;
      // Three keys per row, four rows.
      for (int i = 0; i < 12; i++) {
         // Starts a new row, 62 high, at indices 0, 3, 6 and 9.
         if (i % 3 == 0) {
            row = new LinearLayout(activity);
            keyRows.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppLockManager.dpToPx(activity, 62.0F)));
         }

         String key = keys[i];
         TextView keyView = new TextView(activity);
         keyView.setGravity(Gravity.CENTER);
         // Delete shows a backspace symbol. The biometric key has no text, only a content
         // description and the glyph added to its cell below.
         if ("del".equals(key)) {
            keyView.setText("\u232b");
            keyView.setTextSize(22.0F);
            keyView.setTextColor(-9735552);
         } else if ("bio".equals(key)) {
            keyView.setContentDescription("\u0ea5\u0eb2\u0e8d\u0e99\u0eb4\u0ec9\u0ea7\u0ea1\u0eb7");
         } else if ("ok".equals(key)) {
            // In check mode the confirm key starts blank, and refreshDots shows the check mark
            // once four digits are entered; otherwise the mark is always shown.
            keyView.setText(checkMode ? "" : "\u2713");
            keyView.setTextSize(22.0F);
            keyView.setTextColor(-3665874);
            keyView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
         } else {
            keyView.setText(key);
            keyView.setTextSize(24.0F);
            keyView.setTextColor(-15656921);
            keyView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            // Only digit keys get the filled rounded background; every key gets the ripple
            // foreground below, masked by a rounded shape.
            keyView.setBackground(AppLockManager.createRoundedBackground(-723464, AppLockManager.dpToPx(activity, 31.0F)));
         }

         keyView.setForeground(new RippleDrawable(ColorStateList.valueOf(583536686), null, AppLockManager.createRoundedBackground(Color.WHITE, AppLockManager.dpToPx(activity, 31.0F))));
         ViewGroup cell = new FrameLayout(activity);
         // The key view is the first child of its cell, and refreshDots depends on that when it
         // looks up the confirm key.
         cell.addView(keyView, new FrameLayout.LayoutParams(AppLockManager.dpToPx(activity, 62.0F), AppLockManager.dpToPx(activity, 54.0F), Gravity.CENTER));
         if ("bio".equals(key)) {
            // Drawn over the key but not clickable, so taps reach the key view underneath.
            View glyph = new GlyphView(activity, 1, -3665874);
            glyph.setClickable(false);
            cell.addView(glyph, new FrameLayout.LayoutParams(AppLockManager.dpToPx(activity, 30.0F), AppLockManager.dpToPx(activity, 30.0F), Gravity.CENTER));
         }

         // Zero width with weight 1 splits each row into three equal columns.
         row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F));
         keyView.setOnClickListener(new KeyClickListener(this, key));
      }

      // Draws the initial empty dots and, in check mode, clears the confirm key label.
      this.refreshDots();
   }

   public final void dismiss() {
      if (dialog.isShowing()) {
         dialog.dismiss();
      }

   }

   public final void refreshDots() {
      LinearLayout dots = this.dotsRow;
      dots.removeAllViews();
      StringBuilder entered = this.pin;
      int length = entered.length();
      // In check mode one more empty dot is shown while fewer than eight digits are entered.
      int extra = entered.length() < 8 && this.checkMode ? 1 : 0;

      // Clamps the count to 4..8. Outside check mode, 2 digits give max(4, 2) = 4 dots. In check
      // mode, 5 digits give 6 dots with 5 filled, and 10 digits give 8 dots, all filled.
      int count = Math.max(4, Math.min(8, length + extra));
      if (!this.checkMode) {
         // With maxDigits 6 there are always six dots, all of them filled once six or more digits
         // are entered.
         int fixed = this.maxDigits;
         if (fixed > 0) {
            count = fixed;
         }
      }

      for(int slot = 0; slot < count; ++slot) {
         Activity context = this.activity;
         View dot = new View(context);
         // Filled slots use one color for both fill and stroke; empty slots are transparent with a
         // different stroke color.
         boolean filled = slot < entered.length();

         GradientDrawable shape = new GradientDrawable();
         shape.setShape(GradientDrawable.OVAL);
         shape.setColor(filled ? -3665874 : Color.TRANSPARENT);
         int strokeWidth = AppLockManager.dpToPx(context, 2.0F);
         shape.setStroke(strokeWidth, filled ? -3665874 : -3025445);
         dot.setBackground(shape);
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppLockManager.dpToPx(context, 14.0F), AppLockManager.dpToPx(context, 14.0F));
         params.leftMargin = AppLockManager.dpToPx(context, 7.0F);
         params.rightMargin = AppLockManager.dpToPx(context, 7.0F);
         dots.addView(dot, params);
      }

      if (this.checkMode) {
         // Relies on keyRows being the next child after content. getChildAt returns null past the
         // end, and then nothing is updated.
         ViewGroup keyRows = (LinearLayout)root.getChildAt(root.indexOfChild(content) + 1);
         TextView confirmKey;
         if (keyRows != null && keyRows.getChildCount() >= 4) {
            // Fourth row, first cell, first child: the key view at index 9, which gets the check
            // mark once at least four digits are entered.
            confirmKey = (TextView)((FrameLayout)((LinearLayout)keyRows.getChildAt(3)).getChildAt(0)).getChildAt(0);
         } else {
            confirmKey = null;
         }

         if (confirmKey != null) {
            confirmKey.setText(entered.length() >= 4 ? "\u2713" : "");
         }
      }

   }

   public final void showError(String message) {
      this.errorView.setText(message);
      // Moves the card 10 to the right over 50 ms, then runs ShakeStep with 0 when that movement
      // ends.
      this.root.animate().translationX(AppLockManager.dpToPx(this.activity, 10.0F)).setDuration(50L).withEndAction(new ShakeStep(this, 0));
   }

   /**
    * Appends the link to root after everything added so far, so links appear below the keypad
    * whether they are added before or after show. Each link runs its action through a ClickAction.
    */
   public final void addFooterLink(String text, Runnable action) {
      TextView link = new TextView(this.activity);
      link.setText(text);
      link.setTextSize(13.5F);
      link.setTextColor(this.checkMode ? -3665874 : -9735552);
      link.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      link.setGravity(Gravity.CENTER);
      link.setPadding(0, AppLockManager.dpToPx(this.activity, 12.0F), 0, AppLockManager.dpToPx(this.activity, 4.0F));
      link.setOnClickListener(new ClickAction(0, action));
      this.root.addView(link);
   }

   public final void show() {
      FrameLayout container = new FrameLayout(this.activity);
      container.setPadding(AppLockManager.dpToPx(this.activity, 22.0F), 0, AppLockManager.dpToPx(this.activity, 22.0F), 0);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
      container.addView(root, params);
      dialog.setContentView(container);
      Window window = dialog.getWindow();
      // When a window exists, its background is made transparent so the card's rounded corners
      // show; it spans the width with the content's height, and the screen behind is dimmed to
      // 0.55.
      if (window != null) {
         window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
         window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         window.setDimAmount(0.55F);
      }

      dialog.show();
   }
}
