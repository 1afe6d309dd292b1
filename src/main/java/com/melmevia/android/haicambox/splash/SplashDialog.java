package com.melmevia.android.haicambox.splash;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melmevia.android.haicambox.R;

/**
 * A dialog which cannot be cancelled.
 */
public class SplashDialog extends Dialog {
  public SplashDialog(Context context) {
    // Uses an AppCompat theme without an action bar.
    super(context, R.style.Theme_AppCompat_Light_NoActionBar);

      setup();
  }

  private void setup() {
      setContentView(R.layout.layout_dialog_splash);
    // Back and outside touches cannot close it. Only dismiss() does.
    setCancelable(false);
  }

  /**
   * Returns the content view(layout file).
   *
   * @return {@link View}
   */
  public View getContentView() {
    // The first child of the decor view is the layout root that animations run on.
    return ((ViewGroup) getWindow().getDecorView()).getChildAt(0);
  }
}
