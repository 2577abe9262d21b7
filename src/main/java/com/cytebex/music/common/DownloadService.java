/*
 * Runs downloads as a foreground service: each start intent carries a title, URL, details and a
 * ResultReceiver, and becomes a DownloadTask that streams the URL into a .part file under the
 * chosen music folder, renaming it to .mp3 when done. Tasks are tracked in the static activeTasks
 * list and the activeCount field, which drive one shared notification and stop the service when
 * the last task ends. Each task reports integer progress codes to its receiver, listens on a
 * broadcast named after its result code to pause, resume or cancel, and answers a "reinit"
 * broadcast by replaying its state to a fresh DownloadReceiver. Reading runs on a worker thread,
 * while bookkeeping and broadcasts run on the main thread.
 */
package com.cytebex.music.common;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cytebex.music.MainActivity;
import com.cytebex.music.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executors;

public class DownloadService extends Service {

    /**
     * Shared by all tasks; its first entry supplies the notification when exactly one download is
     * left.
     */
    public static ArrayList<DownloadTask> activeTasks = new ArrayList<DownloadTask>();
    /**
     * Incremented in onPreExecute and decremented once per task, in onPostExecute or in finish.
     */
    public int activeCount;
    /**
     * Each task takes nextResultCode + 123 as its result code and then raises this by 2, so tasks
     * get 125, 127, 129 and so on; each code, as a string, also names that task's pause and cancel
     * broadcast.
     */
    public int nextResultCode=2;
    public DownloadService(){
        activeCount=0;
        final Handler handler = new Handler();
        Runnable handlerTask =  new Runnable()
        {
            @Override
            public void run() {
                handler.postDelayed(this, 400);
            }
        };
        handlerTask.run();
    }
    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification(0, null, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Id 1234 is the same id that showNotification and cancelNotification use, so the task
        // notifications replace this blank one.
        startForeground(1234, notification);

        try{
            // A new pool is created for each start command, so downloads run in parallel rather
            // than on the serial default executor; its thread ends a minute after the download.
            // Any exception, such as a null intent after a sticky restart, is swallowed, and with
            // no download running the service stops.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new DownloadTask(intent.getStringExtra("title"),intent.getStringExtra("url"),intent.getStringExtra("details"),(ResultReceiver) intent.getParcelableExtra("receiver")).executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);//init one more downloadTask,started as AsyncTask
            else
                new DownloadTask(intent.getStringExtra("title"),intent.getStringExtra("url"),intent.getStringExtra("details"),(ResultReceiver) intent.getParcelableExtra("receiver")).execute(new Void[0]);
        }catch(Exception e){
            if(activeCount==0)
                stopSelf();
        }
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("service", "ondestroy");
    }
    /**
     * Tasks use this to choose between retrying a failed read and waiting for the network.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    //------------------------------------------------------class download task
    public class DownloadTask extends AsyncTask<Void, Integer, String> {
        /**
         * fileName is the chosen name without extension, sent as the final title on completion;
         * partFile and mp3File are fixed when downloadFile first runs without resume.
         */
        String fileName;
        /**
         * progress holds the last computed percentage; retryCount counts resumes after read errors
         * and is shared across the recursive downloadFile calls.
         */
        int progress, retryCount;
        public int resultCode=8344;
        String url,title,details;
        /**
         * paused is written on the main thread and read by the download thread, hence volatile;
         * the wait and the notify both go through pauseLock, which is the task's title string.
         */
        volatile boolean paused = false;
        /**
         * reconnecting is true from a network loss until connectionChecker sees the network again;
         * the reinit receiver uses it to report a network pause.
         */
        boolean reconnecting=false;
        /**
         * Once finished is set, later reinit broadcasts ignore this task.
         */
        boolean finished = false;
        private String pauseLock;
        String actionName;
        ResultReceiver receiver;
        File partFile,mp3File;
        public DownloadTask(String title, String url, String details, ResultReceiver deliver) {
            retryCount=0;
            this.title=title;
            this.url = url;
            this.details = details;
            this.pauseLock=title;
            this.receiver = deliver;
        }
        /**
         * Used when a cancel broadcast arrives: it removes the partial file and cancels the task,
         * so onPostExecute never runs and the count is decremented only once.
         */
        protected void finish(){
            activeCount--;
            finished = true;
            reconnecting = false;
            activeTasks.remove(this);
            unregisterReceiver(cancelReceiver);
            unregisterReceiver(reinitReceiver);
            receiver=null;
            // The part file is deleted, so a cancelled download leaves no file behind.
            partFile.delete();
            // With more than one download left the notification shows the count, with one it shows
            // that task's title, and with none the service stops, as this task waits no longer.
            if (activeCount > 1)
                showNotification();
            else if (activeCount == 1)
                activeTasks.get(0).showNotification();
            else if(!reconnecting){
                cancelNotification();
                stopSelf();
            }
            cancel(true);
        }
        @SuppressLint("NewApi")
        @Override
        protected String doInBackground(Void... voids) {
            // Starts with attempt 0 and no resume; the result is always "complete" or "failed".
            return downloadFile(title,url,0,false,0);
        }
        @Override
        protected void onProgressUpdate(Integer... progresses) {
            super.onProgressUpdate(progresses);
            // After finish or onPostExecute the receiver is null, so late updates are dropped.
            if(receiver != null){
                Bundle msgData = new Bundle();
                msgData.putInt("progress", progresses[0]);
                receiver.send(resultCode, msgData); }
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The part file is renamed to mp3File, the name reserved when the download began, only
            // after the 101 message is sent.
            if (result.equals("complete")) {//download complete - so send msgData & then rename records
                Bundle msgData = new Bundle();
                msgData.putInt("progress", 101);
                msgData.putString("finaltitle", fileName);//send off file title
                if(receiver != null){
                    receiver.send(resultCode, msgData);
                }
                partFile.renameTo(mp3File);
            }
            else if (result.equals("failed")) {
                Bundle msgData = new Bundle();
                msgData.putInt("progress", -10);
                if(receiver != null){
                    receiver.send(resultCode, msgData);
                }
            }
            activeCount--;
            finished = true;
            reconnecting = false;
            activeTasks.remove(this);
            // unregisterReceiver throws for a receiver that is not registered, so both calls sit
            // in a try.
            try{
                if(cancelReceiver!=null)
                    unregisterReceiver(cancelReceiver);
                if(reinitReceiver!=null)
                    unregisterReceiver(reinitReceiver);
                receiver=null;
            }catch(Exception e){}
            if (activeCount > 1)//если активных больше одного
                showNotification();//показать глобальное
            else if (activeCount == 1)//иначе если остался один
                activeTasks.get(0).showNotification();//показать уведомление оставшегося таска
            else if(!reconnecting){//если активных нет и нет переподключения
                cancelNotification();//отменить и стопсвс
                stopSelf();
            }
        }

        @Override
        protected void onCancelled(){

        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the download: it counts and lists the task, assigns
            // its result code and action name, refreshes the notification, sends the first message
            // that makes the receiver create its row, then registers both broadcast receivers.
            super.onPreExecute();
            activeCount++;//общий счетчик+таск
            activeTasks.add(this);
            resultCode = nextResultCode+123;
            actionName = Integer.toString(resultCode);
            nextResultCode+=2;//инкремент nextResult
            showNotification();//show notif
            Bundle msgData = new Bundle();
            msgData.putString("title", title);//put msg data
            msgData.putString("details", details);
            msgData.putInt("progress", 0);
            msgData.putString("actiontoservice", actionName);//intent on service
            try{
                if(receiver != null)
                    receiver.send(resultCode, msgData);
            }catch(Exception e){}
            // The pause and cancel filter uses this task's own action string, so such a broadcast
            // reaches only this task, while the reinit filter is the same for all tasks.
            IntentFilter cancelFilter = new IntentFilter(actionName);
            registerReceiver(cancelReceiver, cancelFilter);//register cancel and pause broadcast receiver
            IntentFilter reInitFilter = new IntentFilter("reinit");
            registerReceiver(reinitReceiver, reInitFilter);//последним регистр реинит режим
        }
        /**
         * With several downloads the text is the count, such as "3 active downloads", otherwise
         * this task's title; posting under id 1234 replaces any earlier notification.
         */
        private void showNotification(){
            String contentText = title;
            if (activeCount > 1)
                contentText = Integer.toString(activeCount).concat(" active downloads");

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(android.R.drawable.ic_media_play)
                            .setContentTitle("MP3Downloader")
                            .setContentText(contentText);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            // Tapping the notification brings MainActivity forward, reusing an instance already on
            // top, with a boolean extra set.
            Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultIntent.putExtra("com.acousticapps.musicplayer", true);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,123);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(1234, mBuilder.build());
        }
        private void cancelNotification(){
            NotificationManager notificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1234);
        }
        //<---------------------------------download option called--------------------------------->
        public void pause(){
            // The current progress is sent before pausing; as it is neither -50 nor -10, a
            // receiver stopped by a network pause treats it as a resume.
            Bundle msgData = new Bundle();
            msgData.putInt("progress", progress);
            if(receiver != null)
                receiver.send(resultCode, msgData);
            paused = true;
        }
        public void resume(){
            // paused is cleared before notify so the waiting loop in downloadFile exits; notify
            // must be called while holding the same lock.
            paused = false;
            synchronized (pauseLock) {
                pauseLock.notify();
            }
        }
        /**
         * handler is created together with the task on the main thread, so connectionChecker runs
         * there.
         */
        public Handler handler=new Handler();
        public Runnable connectionChecker = new Runnable(){
            @Override
            public void run(){
                // When the network is back it clears reconnecting and republishes the current
                // progress, which the receiver reads as the end of a network pause; otherwise it
                // checks again later.
                if(isNetworkAvailable()){
                    reconnecting=false;
                    publishProgress(new Integer[]{progress});
                    handler.removeCallbacks(connectionChecker);
                }else{
                    handler.postDelayed(connectionChecker, 30000);
                }
            }
        };
        /**
         * Streams stringUrl into partFile, resuming from the file's current length when resume is
         * true, and returns "complete" at the end of the stream or on cancellation, and "failed"
         * on an error or when the read retries run out.
         */
        public String downloadFile(String songTitle, String stringUrl, int attempt, boolean resume, int retryAttempt){
            long downloaded = 0;
            String suffix;
            // Attempt 0 gives no suffix and attempt 2 gives "(2)".
            if(attempt == 0)
                suffix = "";
            else
                suffix = "(".concat(Integer.toString(attempt)).concat(")");
            String songDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString()+"/mp3downloader";
            // The downdir preference overrides the default mp3downloader folder inside the public
            // Music directory.
            String preferencePath = MainActivity.prefs.getString("downdir", songDirectoryPath);
            File dir = new File(preferencePath);
            dir.mkdirs();
            try{
                // If "Song.part" or "Song.mp3" exists, the names "Song(1)", "Song(2)" and so on
                // are tried until neither file exists.
                if(!resume){//initial check on existing hard copy of files(part & mp3)
                    songTitle = toFileName(songTitle);
                    fileName = songTitle.concat(suffix);
                    partFile = new File(dir, fileName.concat(".part"));
                    mp3File = new File(dir, fileName.concat(".mp3"));
                    while(partFile.exists() || mp3File.exists()){
                        attempt++;
                        fileName= songTitle.concat("(").concat(Integer.toString(attempt)).concat(")");
                        partFile = new File(dir, fileName.concat(".part"));
                        mp3File = new File(dir, fileName.concat(".mp3"));
                    }
                }else if(partFile.exists())
                    downloaded = partFile.length();//how much downl.
                URL url = new URL(stringUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(100000);
                connection.setConnectTimeout(100000);
                // On resume, a 300000-byte part file makes the request ask for "bytes=300000-".
                if(downloaded>0)//if something downloaded - resume
                    connection.setRequestProperty("Range", "bytes=" + (downloaded) + "-");
                connection.connect();
                // A server that ignores the Range request sends the whole file, which then
                // replaces the part on disk.
                if(downloaded>0 && connection.getResponseCode()!=HttpURLConnection.HTTP_PARTIAL)
                    downloaded=0;
                // With a Range request the server returns only the remainder, so the bytes already
                // on disk are added; with an unknown length (-1) no progress is published.
                long fileLength = connection.getContentLength() + downloaded;//total size including the part already on disk
                boolean lengthKnown = connection.getContentLength() >= 0;
                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                // The part file is opened read-write and the write position is moved to
                // downloaded, so a resumed download appends and a restarted one overwrites from
                // the start.
                RandomAccessFile outputStream = new RandomAccessFile(partFile,"rw");//our new (with .part)
                outputStream.seek(downloaded);
                //progress is published at the start and at every 10 percent
                byte data[] = new byte[1024];
                int count;
                // Cancellation is checked once per 1 KB chunk, and leaving the loop this way still
                // returns "complete".
                while(!isCancelled()){
                    // wait is looped on paused, so a resume that comes before the wait is not lost.
                    if(paused)
                        synchronized(pauseLock) { try {/*if were paused - then pause now*/while(paused) pauseLock.wait();} catch (InterruptedException e) {     e.printStackTrace(); } }//waiting for nofity from main thread
                    try{
                        count = inputStream.read(data);
                        // read returns -1 at the end of the stream, which ends the download as
                        // complete.
                        if (count <= 0)
                            break;
                    }catch(Exception readError){//if erorr while reading stream - disconnecting all the activities, starting retrys
                        // On a read error everything is closed and, after a one-second pause, the
                        // download is either restarted by recursion with resume true or suspended
                        // for lack of network.
                        Log.d("bugs", "exeption read" + readError.toString());
                        connection.disconnect();
                        outputStream.close();
                        inputStream.close();
                        Thread.sleep(1000);
                        // With a network, up to three recursive resumes are made: retryCount goes
                        // 1, 2, 3, and the next error returns "failed".
                        if(isNetworkAvailable()){
                            if (retryCount < 3)//если сетьдоступна..
                                return downloadFile(songTitle, stringUrl, attempt, true, ++retryCount);
                            else
                                return "failed";
                        }else{
                            // Without a network the task marks itself paused and reconnecting,
                            // sends -50 and starts the checker; retryCount restarts at 1, which
                            // leaves two network retries afterwards.
                            retryCount=1;
                            paused=true;
                            reconnecting=true;
                            Bundle msgData = new Bundle();
                            msgData.putInt("progress", -50);
                            if(receiver != null)//если нет сети и не на паузе то на паузу!
                                receiver.send(resultCode, msgData); //paused state on rcvd
                            handler.post(connectionChecker);//check the network every 30 seconds
                            // continue returns to the top of the loop, where the paused wait
                            // blocks this thread until resume() is called.
                            continue;
                        }
                    }
                    downloaded += count;
                    // With fileLength 5000000, downloaded 500000 gives 10, which is published;
                    // 510000 also gives 10, so one step can be published many times, as can 0, 1
                    // and 2.
                    progress = lengthKnown ? (int) (downloaded * 100 / fileLength) : progress;
                    if(lengthKnown && (progress<=2 || progress%10==0))//publish progress to the UI receiver
                        publishProgress(new Integer[]{progress});
                    outputStream.write(data, 0, count);//writing now
                }
                outputStream.close();
                inputStream.close();
                return "complete";
            }
            catch(Exception e){
                Log.d("exception", "exception" + e.toString());
                return "failed";      }
        }
        /**
         * Path separators are replaced so the title stays a single file name: "A/B" becomes "A_B".
         */
        private String toFileName(String songTitle){
            return songTitle.replace(File.separatorChar, '_').replace('/', '_').replace('\\', '_');
        }
        //--------------------------------------------------broadcast receivers
        private BroadcastReceiver cancelReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context ,Intent intent) {
                // A broadcast with extras is acted on only when its cancel extra is true; one
                // without extras toggles between pause and resume.
                if (intent.getExtras()!=null) {//if intent is pause or cancel
                    if (intent.getBooleanExtra("cancel",false)) {
                        Bundle msgData = new Bundle();
                        msgData.putInt("progress", -100);
                        // -100 goes out before finish() clears the receiver, so the row is removed
                        // from the list.
                        receiver.send(resultCode,msgData);
                        finish();
                    }
                } else {
                    if (paused)
                        resume();
                    else
                        pause();
                }
            }
        };

        private BroadcastReceiver reinitReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context ,Intent intent) {
                // Every unfinished task answers the shared "reinit" broadcast, and finished tasks
                // ignore it.
                if (!finished) {
                    Bundle msgData = new Bundle();
                    msgData.putString("title", title);
                    msgData.putString("details", details);
                    msgData.putInt("progress", progress);
                    // A network-paused task reports paused as false here and then sends -50, so
                    // the new row shows the network pause and its running flag becomes false.
                    if(reconnecting)
                        msgData.putBoolean("paused", false);
                    else
                        msgData.putBoolean("paused", paused);
                    msgData.putString("actiontoservice", actionName);
                    // The new receiver starts with started false, so this message creates a fresh
                    // row, and later progress from this task goes to that row instead of the
                    // receiver from the start intent.
                    receiver = new DownloadReceiver(new Handler());
                    receiver.send(resultCode,msgData);
                    if(reconnecting){
                        Bundle msgData2 = new Bundle();
                        msgData2.putInt("progress", -50);
                        receiver.send(resultCode,msgData2);
                    }
                }
            }
        };
        //--------------------------------------------------end broad rcvrs
    }
}
