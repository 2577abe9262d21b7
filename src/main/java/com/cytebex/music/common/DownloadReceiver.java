/*
 * Receives progress messages for one download and mirrors them on a SongInfoDownloadingLayout row.
 * The first message, whatever its code, creates and adds the row from its title, details, action
 * name and paused flag; later messages carry only a progress value. Values from 1 to 100 draw
 * progress, 101 marks completion, -10 failure, -50 a network pause and -100 removal of the row.
 */
package com.cytebex.music.common;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.cytebex.music.MainActivity;

public class DownloadReceiver extends ResultReceiver{
    SongInfoDownloadingLayout layout;
    /**
     * started flips once, on the first message; running is false only between a -50 pause and the
     * next code other than -50 or -10.
     */
    boolean started,running;
    public DownloadReceiver(Handler handler) {
        super(handler);
        started = false;
        running=true;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        int progress = resultData.getInt("progress");//get progress
        if(!started){//first message of this download
            String songTitle = resultData.getString("title");
            String task = resultData.getString("actiontoservice");
            String sizeDetails = resultData.getString("details");
            boolean paused = resultData.getBoolean("paused");
            layout=SongInfoDownloadingLayout.createAndAdd(songTitle, sizeDetails, task, paused); //create songLayout
            if(paused)
                layout.sizeView.setText("Paused");
            layout.progressBar.setProgress(progress);
            started=true;
        }
        // Ordinary progress is drawn only while the Downloads tab is active, but completion at 101 is
        // always applied.
        if(MainActivity.instance.downloadsTabActive||progress==101){
            if(progress>0){//display progress
                layout.progressBar.setProgress(progress);
                if(progress==101){
                    layout.title=resultData.getString("finaltitle");
                    layout.onDownloadComplete();
                }
            }
        }
        // A failure leaves the row in place but disables its play button and marks it removable.
        if(progress==-10){
            layout.sizeView.setTextColor(Color.RED);
            layout.sizeView.setText("Download failed");
            layout.playButton.setEnabled(false);
            layout.removable=true;
        }
        if(progress==-50){
            layout.playButton.setChecked(true);
            layout.sizeView.setText("Paused");
            running=false;
            SongInfoDownloadingLayout.checkNetwork();
        }else if(progress!=-10){
            // Any code other than -50 or -10 after a network pause resumes the row and resets the
            // shared network warning flags.
            if(!running){
                running=true;
                layout.playButton.setChecked(false);
                layout.sizeView.setText(layout.sizeDetails);
                SongInfoDownloadingLayout.networkAvailable=true;
                SongInfoDownloadingLayout.networkWarningShown=false;
            }
        }
        // -100 first passes through the resume branch above, since it is neither -50 nor -10, and
        // then the row is removed from the list.
        if(progress==-100){
            layout.removeFromList();
        }
    }
}
