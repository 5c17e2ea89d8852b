/*
 * Runs one file download for each start request and mirrors its progress in a notification. The
 * caller passes "url", "path" and an "id" extra, and the id is used as the notification id.
 * DLManager reports start, progress, finish and error to an anonymous listener. The listener
 * publishes string MessageEvents on two event buses, greenrobot's and org.simple's. On finish it
 * swaps the progress notification for a tappable "done" notification that opens the file.
 */
package cn.obmerex.HTBrowser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.webkit.URLUtil;

import cn.aigestudio.downloader.bizs.DLManager;
import cn.aigestudio.downloader.interfaces.SimpleDListener;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class DLService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed brings no intent and so no download.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String url = intent.getStringExtra("url");
        String path = intent.getStringExtra("path");
        // If the extra is absent, -1 becomes the notification id, so such downloads share one
        // notification slot.
        final int id = intent.getIntExtra("id", -1);

        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setContentTitle("正在下载").setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true);
        Intent managerIntent = new Intent(this, DownloadManagerActivity.class);
        // Tapping the ongoing notification opens DownloadManagerActivity. Request code 0 with
        // FLAG_CANCEL_CURRENT means each new download replaces the previous PendingIntent.
        PendingIntent pi = PendingIntent.getActivities(this,0,new Intent[]{managerIntent},PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pi);

        // This is a one-element array because the anonymous listener cannot assign a captured
        // local. onStart writes the file length here, and onProgress reads it as the progress
        // maximum.
        final int[] length= new int[1];
        DLManager dlMgr = DLManager.getInstance(this);
        // The file name comes from the URL alone, since the content disposition and MIME type are
        // passed as null.
        dlMgr.dlStart(url, path, URLUtil.guessFileName(url, null, null), null, new SimpleDListener() {
            // Kept per download, since several downloads can run at once in this one service.
            String startedFileName="";

            @Override
            public void onStart(String fileName, String realUrl, int fileLength)
            {//开始下载
                EventBus.getDefault().post(new MessageEvent("DLStart"));
                builder.setContentText(fileName);
                startedFileName=fileName;
                length[0] = fileLength;
            }

            @Override
            public void onProgress(int progress)
            {//下载中
                // Progress goes out on the org.simple bus as three tagged strings. For example,
                // "DLNfile.apk", "DLL2048" and "DLP512" mean 512 of 2048 for file.apk. Subscribers
                // must strip the three-letter prefix.
                org.simple.eventbus.EventBus.getDefault().post(new MessageEvent("DLN"+startedFileName));
                org.simple.eventbus.EventBus.getDefault().post(new MessageEvent("DLL"+length[0]));
                org.simple.eventbus.EventBus.getDefault().post(new MessageEvent("DLP"+progress));
                // The progress bar is determinate, with a maximum equal to the length reported in
                // onStart.
                builder.setProgress(length[0], progress, false);
                nm.notify(id, builder.build());

            }

            @Override
            public void onFinish(File file){
                //下载完成
                EventBus.getDefault().post(new MessageEvent("DLFinish"));
                // "DLFinish" is posted on both buses, so subscribers of either one learn of
                // completion.
                org.simple.eventbus.EventBus.getDefault().post(new MessageEvent("DLFinish"));
                // The ongoing notification is removed, and a fresh auto-cancelling one is posted
                // under the fixed id 1, so each newly finished download replaces the last "done"
                // notice.
                nm.cancel(id);
                NotificationCompat.Builder finishedBuilder = new NotificationCompat.Builder(DLService.this);
                finishedBuilder.setContentTitle("下载完成").setContentText(startedFileName).setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true);

                Intent intent;
                if (Build.VERSION.SDK_INT >= 24) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri contentUri = FileProvider.getUriForFile(DLService.this, "cn.obmerex.HTBrowser.fileProvider", file);
                    intent.setData(contentUri);
                } else {
                    intent = OpenFileUtil.openFile(file.getPath());
                }
                PendingIntent pi = PendingIntent.getActivities(DLService.this, 0, new Intent[]{intent}, PendingIntent.FLAG_CANCEL_CURRENT);

                finishedBuilder.setContentIntent(pi);
                Notification notification = finishedBuilder.build();
                nm.notify(1, notification);

            }

            @Override
            public void onError(int status, String error){//下载发生错误
                EventBus.getDefault().post(new MessageEvent("DLError"));
                nm.cancel(id);
            }
        });
        // For a plain Service the default return value is START_STICKY, which is why a restart can
        // arrive with a null intent.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }//这里不需要绑定操作所以返回null
}
