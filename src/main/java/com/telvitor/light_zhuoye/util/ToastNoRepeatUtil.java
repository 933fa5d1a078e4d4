package com.telvitor.light_zhuoye.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 防止Toast重复
 *
 */
public class ToastNoRepeatUtil {

  /**
   * One shared Toast is reused so repeated calls replace its text instead of queuing new toasts.
   * It holds the application context, not the first caller's Activity.
   */
  private static Toast mToast;

  public static void show(Context context, String text, int duration) {
    if (mToast == null) {
      mToast = Toast.makeText(context.getApplicationContext(), text, duration);
    } else {
      mToast.setText(text);
      mToast.setDuration(duration);
    }
    mToast.show();
  }

  public static void show(Context context, int value, int duration) {
    if (mToast == null) {
      mToast = Toast.makeText(context.getApplicationContext(), "" + value, duration);
    } else {
      mToast.setText("" + value);
      mToast.setDuration(duration);
    }
    mToast.show();
  }
  
  public static void show(Context context, int resId) {
    if (mToast == null) {
      mToast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
    } else {
      mToast.setText(resId);
      mToast.setDuration(Toast.LENGTH_SHORT);
    }
    mToast.show();
  }

}
