/*
 * Fetches the podcast's RSS feed on a background thread and parses each item that has an audio
 * enclosure into an AudioItem. The titles are shown in a one-column list. The parsed Playlist
 * comes back to the main thread, where it goes into the shared playlist manager before the adapter
 * shows any rows. A tapped row therefore always finds the list it indexes. createPlayIntent builds
 * the PendingIntent that asks AudioService to play one track.
 */
package com.ixlerel.dev5820.app63058;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The launcher screen: the podcast's episodes, read from its RSS feed. A tap opens the episode
 * screen.
 */
public class Podcast_1577998788_e97b5fef2b_6420e48fda extends AndromoActivity {
    /**
     * Points the screen at another feed than the podcast_feed_url resource, such as a local one.
     */
    public static final String EXTRA_FEED_URL = "com.ixlerel.dev5820.app63058.extra.FEED_URL";

    /**
     * Brings the parsed feed back from the loader thread, since views and the adapter may only be
     * touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EpisodeAdapter adapter = new EpisodeAdapter();
    private DetachingRecyclerView recyclerView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_list);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast_1577998788_e97b5fef2b_6420e48fda_activity_title);
        recyclerView = findViewById(R.id.episode_list);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        // The extra takes precedence over the podcast_feed_url string resource whenever the intent
        // carries it.
        final String feedUrl = getIntent().hasExtra(EXTRA_FEED_URL) ? getIntent().getStringExtra(EXTRA_FEED_URL) : getString(R.string.podcast_feed_url);
        // Network work may not run on the main thread, so the fetch and parse run on a named
        // worker thread. If loadFeed returns null, nothing is posted and the list stays empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Playlist playlist = loadFeed(feedUrl);
                if (playlist != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Order matters: the manager holds the playlist before the adapter
                            // shows rows, so any tap on a row finds the list there.
                            Podcast_1577998788_e97b5fef2b_6420e48fda_PlaylistManager.setPlaylist(playlist);
                            adapter.playlist = playlist;
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }, "FeedLoader").start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // DetachingRecyclerView drops its adapter when it leaves the window.
        if (recyclerView.getAdapter() != adapter) {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Null when the feed cannot be fetched or read; the list then stays empty.
     */
    private Playlist loadFeed(final String feedUrl) {
        try {
            // Asks for RSS or XML and sends no User-Agent. It allows 30 s to connect and 60 s
            // between reads.
            final HttpURLConnection connection = HttpUtils.openConnection(feedUrl, "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                final Playlist playlist = parseFeed(in);
                // The owner fields tag the list with this screen's class and a fixed id, so
                // isSamePlaylist can tell lists from different screens apart.
                playlist.ownerClassName = getClass().getName();
                playlist.ownerId = "Podcast_1577998788_e97b5fef2b_6420e48fda";
                return playlist;
            } finally {
                connection.disconnect();
            }
        } catch (final IOException | XmlPullParserException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each RSS item becomes an AudioItem: enclosure url, title, description, pubDate and
     * itunes:duration, with the channel's title as feed.
     */
    static Playlist parseFeed(final InputStream in) throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, prefixed tags keep their full names, so itunes:duration
        // can be matched as one literal string.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        final Playlist playlist = new Playlist();
        String channelTitle = null;
        AudioItem item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                if ("item".equals(name)) {
                    item = new AudioItem();
                } else if (item == null) {
                    // Outside any item, only the first title counts, which in RSS is the
                    // channel's. Later titles outside items, such as an image's, are ignored.
                    if ("title".equals(name) && channelTitle == null) {
                        channelTitle = parser.nextText();
                    }
                } else if ("enclosure".equals(name)) {
                    item.uri = parser.getAttributeValue(null, "url");
                } else if ("title".equals(name)) {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the loop's next() moves past it.
                    item.title = parser.nextText();
                } else if ("description".equals(name)) {
                    item.description = parser.nextText();
                } else if ("pubDate".equals(name)) {
                    item.publicationDate = parser.nextText();
                } else if ("itunes:duration".equals(name)) {
                    item.duration = parseDuration(parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                // Items without audio are not episodes.
                if (item.uri != null) {
                    // Takes the channel title found so far, which is null if no title came before
                    // this item.
                    item.feed = channelTitle;
                    playlist.items.add(item);
                }
                item = null;
            }
        }
        return playlist;
    }

    /**
     * Seconds from "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable.
     */
    static int parseDuration(final String text) {
        int seconds = 0;
        try {
            for (final String part : text.trim().split(":")) {
                // Each part shifts the total by 60. "1:02:03" gives ((1*60)+2)*60+3 = 3723,
                // "45:30" gives 2730 and "90" gives 90. An empty or non-numeric part, as in "" or
                // "1.5", makes parseInt throw, so the result is 0.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (final NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /**
     * A PendingIntent that makes AudioService play the playlist's track at index; requestCode
     * keeps it apart from earlier ones. The title names the track for whoever holds the intent.
     */
    public static PendingIntent createPlayIntent(final Context context, final Playlist playlist, final int index, final String title, final int requestCode) {
        final Intent intent = new Intent("com.ixlerel.dev5820.app63058.audio.action.PLAY", null, context.getApplicationContext(), AudioService.class);
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.TRACK_INDEX", index);
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.PLAYER_TYPE", 2);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        // FLAG_UPDATE_CURRENT replaces the extras of a live PendingIntent with the same
        // requestCode and a matching intent. FLAG_IMMUTABLE stops the holder from adding or
        // changing extras when it sends the intent.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private final class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Playlist playlist;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_list_item, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            // onBindViewHolder uses the row layout's root directly as a TextView.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ((TextView) holder.itemView).setText(playlist.getItem(position).title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent intent = new Intent(Podcast_1577998788_e97b5fef2b_6420e48fda.this, Podcast_1577998788_e97b5fef2b_6420e48fda_Episode.class);
                    // The position is read at click time rather than bind time, so it stays right
                    // if rows shift after binding.
                    intent.putExtra("TRACK_INDEX", holder.getAdapterPosition());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero rows until the feed has been posted, which also keeps onBindViewHolder from
            // running with a null playlist.
            return playlist == null ? 0 : playlist.size();
        }
    }
}
