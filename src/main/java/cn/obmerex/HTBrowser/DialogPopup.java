/*
 * A popup menu of eight image buttons that plays a shake-and-fade animation when shown. Seven
 * buttons only post a named MessageEvent on greenrobot's EventBus and leave the action to
 * subscribers. The bookmark button instead asks for confirmation in an AlertDialog. It then stores
 * the WebView's current title and URL as a Bookmark with a timestamp. The caller supplies the
 * Activity and the WebView whose page is being bookmarked.
 */
package cn.obmerex.HTBrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import razerdp.basepopup.BasePopupWindow;

public class DialogPopup extends BasePopupWindow implements View.OnClickListener {

    private ImageView touch11;
    private ImageView touch12;
    private ImageView touch13;
    private ImageView touch14;
    private ImageView touch21;
    private ImageView touch22;
    private ImageView touch23;
    private ImageView touch24;
    private Context context;
    private WebView webView;

    public DialogPopup(Activity context, WebView webView) {
        // super(context) must run before the lookups below, because the base class inflates the
        // layout from onCreatePopupView and findViewById searches that view.
        super(context);
        this.context=context;
        touch11= (ImageView) findViewById(R.id.touch11);
        touch12= (ImageView) findViewById(R.id.touch12);
        touch13= (ImageView) findViewById(R.id.touch13);
        touch14= (ImageView) findViewById(R.id.touch14);
        touch21= (ImageView) findViewById(R.id.touch21);
        touch22= (ImageView) findViewById(R.id.touch22);
        touch23= (ImageView) findViewById(R.id.touch23);
        touch24= (ImageView) findViewById(R.id.touch24);
        this.webView=webView;
        // All eight buttons route to onClick, which tells them apart by view id.
        setViewClickListener(this, touch11, touch12, touch13, touch14,touch21,touch22,touch23,touch24);
    }


    /**
     * 返回一个需要设置动画的View ,用于出入场动画的执行
     */
    @Override
    public View initAnimaView() {
        return findViewById(R.id.popup_anima);
    }

    @Override
    protected Animation initShowAnimation(){
        // Passing false lets each child keep its own interpolator, so the cycle interpolator
        // affects only the rotation and not the alpha fade.
        AnimationSet set = new AnimationSet(false);
        // The popup rotates up to 15 degrees about its own centre. CycleInterpolator(5f) repeats
        // this five times within 400 ms, giving about 80 ms per swing, which reads as a shake.
        Animation shakeAnima = new RotateAnimation(0F, 15F,
                Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        shakeAnima.setInterpolator(new CycleInterpolator(5f));
        shakeAnima.setDuration(400);
        set.addAnimation(shakeAnima);
        set.addAnimation(getDefaultAlphaAnimation());
        return set;
    }

    /**
     * 返回一个按了会dismiss的View
     */
    @Override
    public View getClickToDismissView(){
        // Because the whole popup view is returned, a touch anywhere on it dismisses the popup.
        return getPopupWindowView();
    }

    /**
     * popup 的布局文件
     */
    @Override
    public View onCreatePopupView() {
        return createPopupById(R.layout.longclick_hyperurl_pop);
    }


    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.touch11:
                EventBus.getDefault().post(new MessageEvent("menuBookmark"));
                break;
            case R.id.touch12:
                EventBus.getDefault().post(new MessageEvent("menuHistory"));
                break;
            case R.id.touch13:

                EventBus.getDefault().post(new MessageEvent("menuFullScreen"));
                break;
            case R.id.touch14:
                Toast.makeText(context,"已添加至书签",Toast.LENGTH_SHORT).show();
                // The built-in asset homepage is never offered for bookmarking.
                if(!webView.getUrl().contains("file:///android_asset/Homepage/homepage.html")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("添加书签");
                    builder.setMessage(webView.getTitle()+"--"+webView.getUrl());
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Bookmark bookmark = new Bookmark();
                            // The pattern yields the year, month and day, then a hyphen and the
                            // 24-hour time to the minute, with no seconds.
                            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
                            String date = sDateFormat.format(new Date());
                            bookmark.setDate(date);
                            // The title and URL are read when the user confirms, not when the menu
                            // was opened.
                            bookmark.setTitle(webView.getTitle());
                            bookmark.setUrl(webView.getUrl());
                            bookmark.save();
                            Toast.makeText(context, "已添加至书签", Toast.LENGTH_SHORT).show();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;

            case R.id.touch21:
                EventBus.getDefault().post(new MessageEvent("menuNightMod"));
                break;

            case R.id.touch22:
                EventBus.getDefault().post(new MessageEvent("menuShare"));
                break;

            case R.id.touch23:
                EventBus.getDefault().post(new MessageEvent("menuSettings"));
                break;

            case R.id.touch24:
                EventBus.getDefault().post(new MessageEvent("menuExit"));
                break;
            default:
                break;
        }
    }

}
