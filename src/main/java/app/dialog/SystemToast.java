/*
 * Wraps a Toast and uses reflection to take its internal TN object, the TN's window params and its
 * show and hide methods, so the toast view can be shown and hidden on demand. The params are
 * widened to full screen with FLAG_LAYOUT_IN_SCREEN. showing guards hide, and hideTask lets
 * FloatPanel schedule an automatic hide after duration seconds.
 */
package app.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SystemToast {

    public Context context;

    public Toast toast;

    public Object toastTn;

    public Method showMethod;

    public Method hideMethod;

    public WindowManager.LayoutParams params;

    // 显示的秒数，不大于0时不会自动隐藏
    public int duration = 2;

    // if is showed in screen then true or false
    public boolean showing = false;

    /**
     * Created without a looper argument, so it uses the looper of the thread that constructs this
     * object.
     */
    public Handler handler = new Handler();

    public Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public SystemToast(Context context) {
        this.context = context;
        if (toast == null) {
            toast = new Toast(this.context);
        }
        LayoutInflater inflate = (LayoutInflater)
                this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        hookToast();
    }

    public final void hookToast() {
        try {
            // Any reflection failure is printed and leaves the later members null; setGravity
            // below still runs.
            Field field = toast.getClass().getDeclaredField("mTN");
            field.setAccessible(true);
            toastTn = field.get(toast);
            field = toastTn.getClass().getDeclaredField("mParams");
            field.setAccessible(true);
            params = (WindowManager.LayoutParams) field.get(toastTn);
            // This assignment replaces every flag the toast had set.
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            showMethod = toastTn.getClass().getMethod("show");
            hideMethod = toastTn.getClass().getMethod("hide");
        } catch (Exception e) {
            e.printStackTrace();
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    //隐藏正在显示的自定义Toast
    public void hide() {
        if (!showing) {
            return;
        }
        try {
            // A failure, including a null hideMethod after a failed hook, is printed, and showing
            // is still cleared.
            hideMethod.invoke(toastTn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        showing = false;
    }
}
