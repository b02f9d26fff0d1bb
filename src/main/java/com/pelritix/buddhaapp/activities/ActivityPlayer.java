/*
 * Plays one lesson from a playlist and mirrors the playback state held in static BuddhaApp fields.
 * onCreate either reattaches to the track that is already playing or copies BuddhaApp.nowList into
 * playList and calls BuddhaApp.play. After that, the screen learns about progress, track changes,
 * pauses and errors only through BuddhaEvent messages, which arrive on the main thread while the
 * activity is registered with EventBus between onStart and onStop. The buttons and the seek bar
 * never touch a player directly; each sends an action or a seek to BuddhaApp.
 */
package com.pelritix.buddhaapp.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelritix.buddhaapp.BuddhaApp;
import com.pelritix.buddhaapp.BuddhaEvent;
import com.pelritix.buddhaapp.R;
import com.pelritix.buddhaapp.objects.PlaylistItem;
import com.pelritix.buddhaapp.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityPlayer extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    private static final String TAG = ActivityPlayer.class.getSimpleName();
    /**
     * This is the language code from the intent. It is compared with BuddhaApp.playCode to decide
     * whether playback must restart.
     */
    private String code = "";

    /**
     * This is the position of the chosen item in the list copied from BuddhaApp.nowList.
     */
    private int index;
    private ArrayList<PlaylistItem> items = new ArrayList<>();
    private ImageButton buttonPrev, buttonPlay, buttonNext;
    private ProgressBar progressBar;
    private TextView textTitle, textDesc, textPosition, textDuration, textWebsite;
    private SeekBar seekBar;

    private LinearLayout layoutView;
    private LinearLayout layoutBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 stands for a missing "index" extra. The return is needed because finish() does not
        // stop onCreate, and without it the code below would run.
        index = getIntent().getIntExtra("index", -1);
        code = getIntent().getStringExtra("code");
        if (index == -1 || code == null) {
            Utils.toast(this, "Invalid selection!");
            finish();
            return;
        }

        setContentView(R.layout.activity_player);

        layoutView = findViewById(R.id.layoutView);

        layoutBack = findViewById(R.id.layoutBack);
        layoutBack.setOnClickListener(this);

        progressBar = findViewById(R.id.progressBar);
        // The spinner stays hidden until an EVENT_ITEM event shows it. Most other events hide it
        // again.
        progressBar.setVisibility(View.GONE);

        textTitle = findViewById(R.id.textTitle);
        textDesc = findViewById(R.id.textDesc);

        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        textPosition = findViewById(R.id.textPosition);
        textDuration = findViewById(R.id.textDuration);

        buttonPrev = findViewById(R.id.buttonPrev);
        buttonPlay = findViewById(R.id.buttonPlay);
        buttonNext = findViewById(R.id.buttonNext);

        buttonPrev.setOnClickListener(this);
        buttonPlay.setOnClickListener(this);
        buttonNext.setOnClickListener(this);

        textWebsite = findViewById(R.id.textWebsite);
        textWebsite.setOnClickListener(this);

        // The same code and index as the current playback means the track is already loaded, so
        // only the views are refreshed. For example, with playCode "en" and playIndex 3, an intent
        // of "en"/3 refreshes, while "en"/4 restarts playback.
        if (code.equals(BuddhaApp.playCode) && index == BuddhaApp.playIndex) {
            update();
        } else {
            // The list is copied rather than shared. ActivityPlaylist.onSelectItem clears and
            // refills nowList, so this copy keeps the running queue from changing under the
            // player.
            BuddhaApp.playList.clear();
            BuddhaApp.playList.addAll(BuddhaApp.nowList);

            // The index and code are stored before play is called. The reattach check above
            // compares later intents against these two fields.
            BuddhaApp.playIndex = index;
            BuddhaApp.playCode = code;

            BuddhaApp.play(this);

            // The bounds check stops an out-of-range index from throwing, for example index 5 on a
            // three-item list. In that case the title is simply left unset.
            if (BuddhaApp.playIndex >= 0 &&
                BuddhaApp.playIndex < BuddhaApp.playList.size()) {
                updateItem(BuddhaApp.playList.get(BuddhaApp.playIndex));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard stops a second registration, which EventBus rejects with an exception.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While the screen is stopped it receives no events. Updates made during that time are not
        // replayed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == layoutBack) {
            finish();
        } else if (v == buttonPrev) {
            BuddhaApp.action(this, BuddhaApp.ACTION_PREV);
        } else if (v == buttonPlay) {
            // The button toggles according to the live state in BuddhaApp rather than its current
            // icon.
            if (BuddhaApp.isPlaying()) {
                BuddhaApp.action(this, BuddhaApp.ACTION_PAUSE);
            } else {
                BuddhaApp.action(this, BuddhaApp.ACTION_RESUME);
            }
        } else if (v == buttonNext) {
            BuddhaApp.action(this, BuddhaApp.ACTION_NEXT);
        } else if (v == textWebsite) {
            BuddhaApp.openUrl(this, "http://www.temple-site.example");
        }
    }

    /**
     * ThreadMode.MAIN delivers events on the UI thread, so views can be changed here directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuddhaEvent e)
    {
        if (e == null) return;

        if (e.type == BuddhaEvent.EVENT_TIME) {
            // The max is set before the progress because SeekBar clamps progress to its current
            // max. A stale max would cut the position short.
            seekBar.setMax(BuddhaApp.playDuration);
            seekBar.setProgress(BuddhaApp.playPosition);
            updatePosition();
        } else if (e.type == BuddhaEvent.EVENT_SEEK) {
            progressBar.setVisibility(View.GONE);
            seekBar.setProgress(BuddhaApp.playPosition);
        } else if (e.type == BuddhaEvent.EVENT_ITEM) {
            // A new track is loading, so the spinner shows until EVENT_PLAY, EVENT_SEEK or another
            // state event hides it.
            progressBar.setVisibility(View.VISIBLE);
            update();
            buttonPlay.setBackgroundResource(R.drawable.ic_pause_circle_filled_black_48dp);
        } else if (e.type == BuddhaEvent.EVENT_PLAY) {
            progressBar.setVisibility(View.GONE);
            update();
            buttonPlay.setBackgroundResource(R.drawable.ic_pause_circle_filled_black_48dp);
        } else if (e.type == BuddhaEvent.EVENT_RESUME) {
            progressBar.setVisibility(View.GONE);
            buttonPlay.setBackgroundResource(R.drawable.ic_pause_circle_filled_black_48dp);
        } else if (e.type == BuddhaEvent.EVENT_STOP) {
            progressBar.setVisibility(View.GONE);
            buttonPlay.setBackgroundResource(R.drawable.ic_play_circle_filled_black_48dp);
        } else if (e.type == BuddhaEvent.EVENT_PAUSE) {
            progressBar.setVisibility(View.GONE);
            buttonPlay.setBackgroundResource(R.drawable.ic_play_circle_filled_black_48dp);
        } else if (e.type == BuddhaEvent.EVENT_ERROR) {
            progressBar.setVisibility(View.GONE);
            update();
            buttonPlay.setBackgroundResource(R.drawable.ic_play_circle_filled_black_48dp);

            // The alert text comes from BuddhaApp.playError.
            Utils.alert(this, BuddhaApp.appName, BuddhaApp.playError);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * A seek is sent only when the finger lifts, so dragging does not trigger a stream of seeks.
     * The progress is in the same units as playDuration, because that value is the bar's max.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        BuddhaApp.seek(this, seekBar.getProgress());
    }

    private void startPlayer(String code) {

    }

    /**
     * The title, description, play icon and times are all rebuilt from the shared BuddhaApp
     * fields. An out-of-range playIndex blanks the text.
     */
    private void update() {
        if (BuddhaApp.playIndex >= 0 &&
            BuddhaApp.playIndex < BuddhaApp.playList.size()) {
            updateItem(BuddhaApp.playList.get(BuddhaApp.playIndex));
        } else {
            textTitle.setText("");
            textDesc.setText("");
        }
        updateButton();
        updatePosition();
    }

    private void updateButton() {
        buttonPlay.setBackgroundResource(BuddhaApp.isPlaying() ? R.drawable.ic_pause_circle_filled_black_48dp :
                R.drawable.ic_play_circle_filled_black_48dp);
    }

    /**
     * Both values go through Utils.formatDuration, so they share its units and format.
     */
    private void updatePosition() {
        textPosition.setText(Utils.formatDuration(BuddhaApp.playPosition));
        textDuration.setText(Utils.formatDuration(BuddhaApp.playDuration));
    }

    /**
     * The index is prefixed with a period, then the whole title is trimmed. For example, index "7"
     * with title "Refuge" gives "7.Refuge", and an empty index gives just "Refuge". The
     * description must not be null; loadCSV replaces null fields with empty strings.
     */
    private void updateItem(PlaylistItem it) {
        textTitle.setText(String.format("%s%s",
                TextUtils.isEmpty(it.index) ? "" : String.format("%s.", it.index), it.title).trim());
        textDesc.setText(it.desc.trim());
    }
}
