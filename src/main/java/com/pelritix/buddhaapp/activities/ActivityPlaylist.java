/*
 * Downloads the lesson list for a language code as CSV over HTTP, shows it in a RecyclerView, and
 * opens ActivityPlayer for the chosen row. The LoaderList AsyncTask fetches and parses off the
 * main thread into its own list. Then onPostExecute copies that list into items on the main thread
 * and notifies the adapter. A selection copies items into BuddhaApp.nowList before ActivityPlayer
 * starts, and the player reads its queue from there. Cancelling the progress dialog or destroying
 * the activity cancels the running task through unload().
 */
package com.pelritix.buddhaapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelritix.buddhaapp.BuddhaApp;
import com.pelritix.buddhaapp.R;
import com.pelritix.buddhaapp.adapters.AdapterPlaylists;
import com.pelritix.buddhaapp.objects.PlaylistItem;
import com.pelritix.buddhaapp.utils.CsvReader;
import com.pelritix.buddhaapp.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ActivityPlaylist extends AppCompatActivity implements View.OnClickListener,
                                                                  AdapterPlaylists.AdapterPlaylistsListener
{
    private static final String TAG = ActivityPlaylist.class.getSimpleName();
    /**
     * This holds the loader that is running, or null. unload() cancels it and clears the
     * reference.
     */
    private LoaderList task = null;
    private AdapterPlaylists adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private String code = "";

    private LinearLayout layoutView;
    private LinearLayout layoutBack;
    private TextView textWebsite;
    private ImageButton buttonNow;

    /**
     * The adapter is built on this same list object. For that reason it is only ever cleared and
     * refilled, never reassigned.
     */
    private List<PlaylistItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        code = getIntent().getStringExtra("code");
        if (code == null) {
            Utils.toast(this, "Invalid language selection!");
            finish();
            return;
        }

        setContentView(R.layout.activity_playlist);

        layoutView = findViewById(R.id.layoutView);
        // The list stays hidden until update() finds at least one row.
        layoutView.setVisibility(View.INVISIBLE);

        buttonNow = findViewById(R.id.buttonNow);
        buttonNow.setOnClickListener(this);

        layoutBack = findViewById(R.id.layoutBack);
        layoutBack.setOnClickListener(this);

        textWebsite = findViewById(R.id.textWebsite);
        textWebsite.setOnClickListener(this);

        adapter = new AdapterPlaylists(this, items, this);
        layoutManager = new LinearLayoutManager(this);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unload();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This is refreshed on every resume because playback may have changed while the player
        // screen was on top. The now-playing button is shown only once BuddhaApp.player exists.
        buttonNow.setImageResource(BuddhaApp.isPlaying() ? R.drawable.ic_pause_circle_filled_black_48dp :
                R.drawable.ic_play_circle_filled_black_48dp);
        buttonNow.setVisibility(BuddhaApp.player == null ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == layoutBack) {
            finish();
        } else if (v == buttonNow) {
            BuddhaApp.nowPlaying(this);
        } else if (v == textWebsite) {
            BuddhaApp.openUrl(this, "http://www.temple-site.example");
        }
    }

    @Override
    public void onSelectItem(int pos, PlaylistItem item) {
        // The whole list shown here is handed over, not just the tapped item. The player then uses
        // pos to pick its track from this list.
        BuddhaApp.nowList.clear();
        BuddhaApp.nowList.addAll(items);

        Intent intent = new Intent(this, ActivityPlayer.class);
        intent.putExtra("index", pos);
        // The player compares the code and index with the current playback to decide whether to
        // restart the track.
        intent.putExtra("code", code);
        startActivity(intent);
    }

    private void update() {
        adapter.notifyDataSetChanged();

        // An empty result, such as an empty CSV, leaves the list view hidden.
        layoutView.setVisibility(items.size() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void unload() {
        if (task != null) {
            // cancel(true) may interrupt the background thread. A cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so items stays untouched and the dialog is
            // still closed.
            task.cancel(true);
            task = null;
        }
    }

    private void load() {
        // A new task is created on each load because an AsyncTask instance can execute only once.
        task = new LoaderList(this);
        task.execute();
    }

    /**
     * Only doInBackground runs off the main thread. It fills its private list, which reaches the
     * adapter's items only in onPostExecute, on the UI thread.
     */
    public class LoaderList extends AsyncTask<Void, String, Boolean>
    {
        private Context mContext;
        private ProgressDialog progress;
        private List<PlaylistItem> list = new ArrayList<>();
        /**
         * This is the error text shown on failure. When it is null, the generic message is used
         * instead.
         */
        private String mMsg;

        public LoaderList(Context c) {
            mContext = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress = new ProgressDialog(mContext);
            // Back or a tap outside the dialog cancels it. The listener then calls unload(), which
            // cancels this task.
            progress.setCancelable(true);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage("Loading playlist...");
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    unload();
                }
            });
            progress.show();

            layoutView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            closeProgress();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            closeProgress();

            // Only a true result counts as success. An exception or an HTTP failure returns false
            // and shows an alert instead.
            if (result != null && result) {
                items.clear();
                items.addAll(list);
                update();
            } else {
                // A failure that set no message, such as a caught exception, falls back to this
                // generic text.
                if (mMsg == null)
                    mMsg = "An error occurred!";
                Utils.alert(mContext, BuddhaApp.appName, mMsg);
            }
        }

        @Override
        protected Boolean doInBackground(Void... bparams)  {
            boolean ret = false;
            InputStream is = null;
            HttpURLConnection conn = null;
            String link;

            // The message is cleared first so that a message from an earlier run cannot leak into
            // this one.
            mMsg = null;

            // timestamp parameter keeps the list from being served from a cache
            link = String.format("http://media.temple-site.example/BuddhaApp/listOfLesson_%s.csv?stamp=%d",
                    code, System.currentTimeMillis());

            try {
                URL url = new URL(link);
                conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 15000 ms. A timeout throws and is caught below, and the task
                // then returns false.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");

                // Only an HTTP 200 reply is parsed. Any other status leaves ret false.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    // The body is decoded as UTF-8, which keeps non-Latin titles intact.
                    BufferedReader sr = new BufferedReader(new InputStreamReader(conn.getInputStream(),
                            "utf-8"));
                    ret = loadCSV(sr);
                } else {
                    byte[] bytes;

                    is = new BufferedInputStream(conn.getErrorStream());
                    bytes = Utils.streamBytes(is);
                    if (bytes != null) mMsg = new String(bytes);

                    mMsg = "Unable to load playlist!";
                }
            } catch (Exception ex) {
                // The failure is only logged. ret stays false and mMsg stays null, so the generic
                // alert appears.
                Log.e(TAG, "get Exception: " + ex.toString());
            } finally {
                // The stream is closed and the connection released whatever happened above. Errors
                // during cleanup are ignored.
                try {
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                    if (conn != null)
                        conn.disconnect();
                } catch (Exception e) {
                }
            }

            return ret;
        }

        /**
         * Columns 0 to 3 are read as index, title, duration and description, with nulls replaced
         * by empty strings. Each kept row gets an MP3 URL built from the language code and its
         * untrimmed index. The method returns true only if at least one row was kept.
         */
        public boolean loadCSV(BufferedReader sr) {
            int count = 0;
            CsvReader rdr;

            try {
                rdr = new CsvReader(sr);
                while (rdr.readRecord()) {
                    String index = rdr.get(0);
                    String title = rdr.get(1);
                    String duration = rdr.get(2);
                    String desc = rdr.get(3);

                    index = index == null ? "" : index;
                    title = title == null ? "" : title;
                    desc = desc == null ? "" : desc;
                    duration = duration == null ? "" : duration;

                    // Rows with neither a title nor a duration are skipped, for example blank
                    // lines.
                    if (title.isEmpty() && duration.isEmpty()) continue;

                    String url = String.format("http://media.temple-site.example/BuddhaApp/lesson_%s/%s.mp3",
                            code, index);
                    PlaylistItem item = new PlaylistItem(index.trim(), title.trim(), desc.trim(), duration.trim(), url);
                    list.add(item);
                    count++;
                }
                rdr.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                // A list cut short by a read or parse error counts as a failed load.
                count = 0;
            }

            // For example, a file holding only two blank rows gives count 0, which returns false
            // and makes onPostExecute show an alert.
            return count > 0;
        }

        /**
         * This is called from both onCancelled and onPostExecute. The field is cleared after
         * dismissing, and exceptions are swallowed, for example when the dialog's window is
         * already gone.
         */
        private void closeProgress() {
            try {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                progress = null;
            } catch (Exception e1) {
            }
        }
    }
}
