// Stand-in for the base popup library: a full-screen android.widget.PopupWindow over an activity.
// The subclass supplies the content (onCreatePopupView, called from this constructor), the view to
// animate and its show animation, and the view whose tap closes the popup.
package razerdp.basepopup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.PopupWindow;

public abstract class BasePopupWindow {
    private final Context context;
    private final View popupView;
    private final PopupWindow popupWindow;

    public BasePopupWindow(Context context) {
        this.context = context;
        // Called before the subclass constructor body runs, so onCreatePopupView must use only
        // what this class provides (createPopupById).
        popupView = onCreatePopupView();
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A background lets the back key and outside touches close the window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** The popup's content view, usually createPopupById(layout). */
    public abstract View onCreatePopupView();

    /** The view the show animation runs on (null for none). */
    public abstract View initAnimaView();

    protected Animation initShowAnimation() {
        return getDefaultAlphaAnimation();
    }

    /** The view whose tap dismisses the popup (null for none). */
    public View getClickToDismissView() {
        return popupView;
    }

    public View createPopupById(int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    public View findViewById(int id) {
        return popupView.findViewById(id);
    }

    public View getPopupWindowView() {
        return popupView;
    }

    protected Animation getDefaultAlphaAnimation() {
        Animation alpha = new AlphaAnimation(0f, 1f);
        alpha.setDuration(300);
        return alpha;
    }

    public void setViewClickListener(View.OnClickListener listener, View... views) {
        for (View v : views) {
            if (v != null) {
                v.setOnClickListener(listener);
            }
        }
    }

    /** Shows the popup centred over the activity's window and starts the show animation. */
    public void showPopupWindow() {
        if (!(context instanceof Activity)) {
            throw new IllegalStateException("a popup needs an Activity context");
        }
        View dismissView = getClickToDismissView();
        if (dismissView != null) {
            dismissView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        View anchor = ((Activity) context).getWindow().getDecorView();
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        View animaView = initAnimaView();
        Animation animation = initShowAnimation();
        if (animaView != null && animation != null) {
            animaView.startAnimation(animation);
        }
    }

    public void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }
}
