/*
 * Builds one search-result row in the background from one child element of a parsed results page,
 * then appends it to the downloaded container of the first tab's pager. The constructor stores the
 * source element, the child position, the page number, the page's result count and a mode that
 * selects how the child is parsed. doInBackground inflates a SongInfoSearchedLayout, binds a
 * title, link and details through the branch for its mode, and attaches a click handler that
 * starts playback. onPostExecute adds the row and, for the last position of a page, a "Load
 * more..." entry that asks the activity for the next page.
 */
package com.cytebex.music;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytebex.music.common.SongInfoSearchedLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchResultTask extends AsyncTask<Void, Void, SongInfoSearchedLayout> {
    /**
     * The child of row at position is this task's result; row itself holds the whole page's
     * results.
     */
    Element row;
    int position;
    String url;
    int page;
    Context context;
    /**
     * mode picks the parsing branch (0, 1 or 2) and the next-page path format; pageCount is the
     * number of results on the current page, so position pageCount-1 marks the last one.
     */
    int mode,pageCount;
    SongInfoSearchedLayout searchedLayout;
    MainActivity activity;
    public SearchResultTask (MainActivity activity, Context context,int position,int pageCount,Element row,String url,int page,int mode){

        this.position=position;
        this.row=row;
        this.url=url;
        this.page=page;
        this.pageCount=pageCount;
        this.mode=mode;
        this.context=context;
        this.activity = activity;
    }
    /**
     * Views are added only when the result is non-null and bound and the downloaded container is
     * found in the pager of fragment 0.
     */
    @Override
    protected void onPostExecute(SongInfoSearchedLayout searchedLayout){
        super.onPostExecute(searchedLayout);
        if(searchedLayout!=null){
            // Fragment 0 must be a MusicTabFragment whose pager currently holds the downloaded
            // container; if that view is not found, nothing is added and the loading state is left
            // as it is.
            if(((MusicTabFragment)MainActivity.fragmentPager.fragments.get(0)).pager.findViewById(R.id.downloaded_container)!=null){
                Log.d("Async","Song"+((MusicTabFragment)MainActivity.fragmentPager.fragments.get(0)).pager.findViewById(R.id.downloaded_container));
                // Only rows whose play button exists are added; the last-position step below runs
                // either way, so a last row that failed to parse still ends the page.
                if(this.searchedLayout.playButton!=null)
                    ((LinearLayout)((MusicTabFragment)MainActivity.fragmentPager.fragments.get(0)).pager.findViewById(R.id.downloaded_container)).addView(this.searchedLayout);
                // the last result of the page adds a "Load more..." entry
                if (position==pageCount-1){
                    ((MusicTabFragment)MainActivity.fragmentPager.getItem(0)).root.removeView(((MusicTabFragment)MainActivity.fragmentPager.getItem(0)).progressBar);
                    ((MusicTabFragment)MainActivity.fragmentPager.getItem(0)).root.removeView(((MusicTabFragment)MainActivity.fragmentPager.getItem(0)).overlay);
                    // The progress bar and overlay are removed and the activity's loading flag is
                    // cleared, ending the loading state for this page.
                    MainActivity.instance.loading=false;
                    final TextView loadMore=new TextView(activity.getApplicationContext());
                    loadMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    loadMore.setBackgroundResource(R.drawable.search_result_bg);
                    loadMore.setText("Load more...");
                    loadMore.setTextColor(MainActivity.colorTextAccent);
                    loadMore.setGravity(Gravity.CENTER);
                    ((LinearLayout)((MusicTabFragment)MainActivity.fragmentPager.fragments.get(0)).pager.findViewById(R.id.downloaded_container)).addView(loadMore);
                    loadMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            ((LinearLayout)((MusicTabFragment)MainActivity.fragmentPager.fragments.get(0)).pager.findViewById(R.id.downloaded_container)).removeView(loadMore);
                            // page is this task's own field, so the click moves it one ahead
                            // before the next request; for example, from page 2, mode 0 requests
                            // url with "/page/3", mode 1 with "/3", and mode 2 with an empty
                            // suffix and page 3 passed as an argument. The entry is removed first,
                            // so it can be clicked only once.
                            page++;
                            switch (mode) {
                                case 0:
                                    activity.search(url,"/page/"+page, false, page, mode);
                                    break;
                                case 1:
                                    activity.search(url,"/"+page,false,page,mode);
                                    break;
                                case 2:
                                    activity.search(url, "", false, page, mode);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
                ((TextView)activity.findViewById(R.id.fragment_title)).setText(url);
            }
        }
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected SongInfoSearchedLayout doInBackground(Void...voids){
        this.searchedLayout=(SongInfoSearchedLayout)activity.getLayoutInflater().inflate(R.layout.searched_layout, null); //init new searched layout
        // Each branch reads the child at position; on any parse failure it breaks out, and the
        // layout is still returned unbound and still gets the click handler.
        switch(mode){
            case 0:
            {
                Elements row;
                try{
                    // Mode 0 takes the title from the element with a title attribute in the names
                    // column, the link from the anchor in the download icon, and the details from
                    // the last span's own text.
                    row=this.row.child(position).getElementsByClass("media-names-col").get(0).getElementsByAttribute("title");
                    String title=row.first().text();
                    row=this.row.child(position).getElementsByClass("media-controls-col").get(0).getElementsByClass("download-icon");
                    row=row.first().select("a[href]");
                    String url=row.attr("href");
                    row=this.row.child(position).getElementsByClass("media-names-col").get(0).getElementsByTag("span");
                    String details=row.last().ownText();
                    // Details are expected as duration and size joined by "~", so "3:20 ~ 4.5 Mb"
                    // becomes "Duration - 3:20 Size - 4.5 Mb"; without a "~" the index 1 access
                    // throws and the row stays unbound.
                    String[] durSize=details.split("~");
                    details="Duration - ".concat(durSize[0].trim()).concat(" Size - ".concat(durSize[1].trim()));
                    this.searchedLayout.bind(title,url,details);
                }catch(Exception e){
                    break;
                }
                break;
            }
            case 1:
                // Mode 1 splits the param attribute on "#" and uses fields 5, 7 and 11; a row with
                // fewer fields (split drops trailing empty ones) stays unbound.
                String[] attrValues=this.row.child(position).attr("param").split("#");
                if(attrValues.length<12)
                    break;
                String url=attrValues[5];
                // The title is field 11, then " - ", then field 7; this source gives no duration
                // or size.
                String title=attrValues[11].concat(" - ").concat(attrValues[7]);
                String details="Duration - N/A Size - N/A";
                this.searchedLayout.bind(title,url,details);
                break;
            case 2:
                try {
                    // Mode 2 reads the singer, song, duration, size and link attributes from the
                    // first descendant that carries each one.
                    String singer=this.row.child(position).getElementsByAttribute("singer").first().attr("singer");
                    String song=this.row.child(position).getElementsByAttribute("song").first().attr("song");
                    // title and details are the variables declared in the mode 1 branch, since all
                    // cases share one switch scope.
                    title = singer + " - " + song;
                    long longDuration = Long.parseLong(this.row.child(position).getElementsByAttribute("duration").first().attr("duration"));
                    // The duration is in seconds: 245 gives 4 minutes and 245 - 240 = 5 seconds,
                    // formatted as "04:05 ".
                    String duration = String.format("%02d:%02d ",
                            TimeUnit.SECONDS.toMinutes(longDuration),
                            longDuration-TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(longDuration)));
                    String size = this.row.child(position).getElementsByAttribute("size").first().attr("size");
                    details = "Duration - " + duration + " Size - " + size;
                    String trackUrl = "http://pleer.com/site_api/files/get_url?action=download&id=";
                    // The link attribute is appended as the id of a download-url request, and
                    // fetchTrackLink swaps that request URL for the track link in its JSON reply,
                    // all on this background thread.
                    String link = trackUrl.concat(this.row.child(position).getElementsByAttribute("link").first().attr("link"));
                    link=fetchTrackLink(link);
                    this.searchedLayout.bind(title, link, details);

                }catch (Exception e){
                    break;
                }
                break;
            default:
                break;
        }
        this.searchedLayout.setOnClickListener(new View.OnClickListener() { // clicking a search result starts playing it
            @Override
            public void onClick(View view) {
                // The toast only warns; playback is still attempted when the network is down.
                if (!MainActivity.instance.isNetworkAvailable()) {
                    Toast.makeText(activity, "Network unavailable", Toast.LENGTH_LONG).show();
                }
                if (searchedLayout.playButton != null && !searchedLayout.playButton.isChecked()) {
                    searchedLayout.playButton.setChecked(true);
                    MainActivity.instance.currentSource = 0;
                    // Any song selected in the adapters of fragments 1 and 3 is deselected and
                    // redrawn, so only this row shows as playing; currentSource is set to 0 before
                    // that.
                    if (((MusicTabFragment)MainActivity.fragmentPager.fragments.get(1)).libraryAdapter.selectedSong != null) {
                        ((MusicTabFragment)MainActivity.fragmentPager.fragments.get(1)).libraryAdapter.selectedSong.selected = false;
                        ((MusicTabFragment)MainActivity.fragmentPager.fragments.get(1)).libraryAdapter.notifyDataSetChanged();
                    }
                    if (((MusicTabFragment)MainActivity.fragmentPager.fragments.get(3)).musicAdapter.selectedSong != null) {
                        ((MusicTabFragment)MainActivity.fragmentPager.fragments.get(3)).musicAdapter.selectedSong.selected = false;
                        ((MusicTabFragment)MainActivity.fragmentPager.fragments.get(3)).musicAdapter.notifyDataSetChanged();
                    }
                    // A playing player is stopped before playSearchedSong takes over.
                    if (MainActivity.instance.mediaPlayer.isPlaying()) {
                        MainActivity.instance.mediaPlayer.stop();
                    }
                    MainActivity.instance.playSearchedSong(searchedLayout);
                }                   //an already checked layout is left as it is
            }
        });
        return this.searchedLayout;
    }
    /**
     * Opens the URL, reads the whole body into one string, parses it as a JSON object and returns
     * its track_link value; a malformed URL returns null at once, and a reply without track_link
     * also gives null.
     */
    private String fetchTrackLink(String s){
        String LINE_FEED = "\n";
        BufferedReader reader = null;
        StringBuilder stringBuilder;
        String result = null;
        URL url;
        try{
            url = new URL(s);
        }catch(Exception ex){
            return result;
        }
        try {
            reader = new BufferedReader(new InputStreamReader(url.openStream())); // Input stream
        } catch (IOException e) {
            e.printStackTrace();
        }

        stringBuilder = new StringBuilder();

        // reader is null only when opening the stream failed; the body then stays empty.
        if (reader != null){
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets its newline back, since readLine strips it.
                    stringBuilder.append(line + LINE_FEED);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    reader.close();              // Close the stream
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject parentObject=null;

        try {
            parentObject=new JSONObject(stringBuilder.toString());
        }catch(JSONException e){
            e.printStackTrace();
        }
        try {
            result = parentObject.getString("track_link");
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        return result;
    }
}
