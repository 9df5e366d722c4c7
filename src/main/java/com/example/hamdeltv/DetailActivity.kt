/*
 * Shows the detail screen for one post. It takes the id, poster, modified date and title from the
 * launching Intent, then fetches the post and fills in the text, badges, similar items, actors,
 * genres and comments. Depending on the data, it shows a play button, a season list or a music
 * track list. All playback goes through one inline ExoPlayer that setupExoPlayerInstance creates
 * on first use; single videos and music playlists reuse it, and the fullscreen, lock, zoom, speed
 * and track dialogs all act on it. Progress is saved before playback is switched, closed, paused
 * or destroyed. Back presses unwind in layers: the locked player, fullscreen, the inline player,
 * the overlay, and finally the activity.
 */
package com.example.hamdeltv

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TrackSelectionDialogBuilder
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.facebook.shimmer.ShimmerFrameLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailActivity : AppCompatActivity() {

    private lateinit var shimmerDetail: ShimmerFrameLayout
    private lateinit var scrollDetail: NestedScrollView
    private lateinit var appBar: View
    private lateinit var collapsingHeader: View
    private lateinit var btnBackTop: ImageButton

    private lateinit var btnPlay: View
    private lateinit var txtPlayText : TextView
    private lateinit var imgPosterDetail: ImageView
    private lateinit var txtYear: TextView
    private lateinit var txtTime: TextView
    private lateinit var txtDirector: TextView
    private lateinit var containerInfo: LinearLayout

    private lateinit var txtBadgeDub: TextView
    private lateinit var txtBadgeSub: TextView
    private lateinit var layoutImdb: LinearLayout
    private lateinit var txtImdb: TextView

    private lateinit var rvSeasons: RecyclerView


    /**
     * Read from EXTRA_ID, where 0 means no id was passed and no fetch happens. It also serves as
     * the favorite key, the film history key (as a string), the fallback server history id and the
     * comment post id.
     */
    internal var movieId: Int = 0
    /**
     * Set by setupPlayLogic when serialData is non-empty. While true, starting or closing the
     * player refreshes the season adapter so episode rows can redraw.
     */
    private var isSerial: Boolean = false
    private var videoUrl: String? = ""
    /**
     * The post title with its HTML decoded by Html.fromHtml, used as the player title for films.
     */
    private var cleanMovieTitle: String = ""

    private lateinit var overlayContainer: FrameLayout
    private lateinit var txtOverlayTitle: TextView
    private lateinit var rvOverlayGrid: RecyclerView
    private lateinit var progressOverlay: ProgressBar
    private lateinit var imgOverlayActor: ImageView

    private lateinit var rvComments: RecyclerView
    private lateinit var btnAddCommentContainer: View
    private lateinit var progressComments: ProgressBar
    private lateinit var txtNoComments: TextView

    private lateinit var btnFavContainer: View
    private lateinit var imgFavIcon: ImageView
    private lateinit var txtFavLabel: TextView

    private lateinit var viewMovieProgress: View

    /**
     * The poster URL and modified date come from the Intent. The date joins movieId in the Glide
     * signature key, so id 42 with date "d" gives "42_d", and a new date makes Glide treat the
     * image as a new cache entry.
     */
    private var passedPosterUrl: String? = null
    private var passedModifiedDate: String? = null

    private lateinit var favManager: FavoritesManager

    private lateinit var inlinePlayerContainer: FrameLayout
    private lateinit var inlinePlayerView: PlayerView
    private var exoPlayer: ExoPlayer? = null

    private lateinit var imgBackground: ImageView

    /**
     * True while a music playlist is loaded. It stops track-button updates, stops progress saving,
     * and lets onMediaItemTransition rewrite the player title.
     */
    private var isPlayingMusic = false
    /**
     * The playlist URL and title lists are parallel. The title list is indexed by the player's
     * current media item index.
     */
    private var playlistUrls: ArrayList<String>? = null
    private var playlistTitles: ArrayList<String>? = null

    /**
     * Controls found inside the PlayerView's controller layout are nullable, so every use goes
     * through ?.
     */
    private var btnPlayerSub: View? = null
    private var btnPlayerAudio: View? = null
    private var btnPlayerQuality: View? = null
    private var btnPlayerZoom: View? = null
    private var btnPlayerSpeed: View? = null
    private var btnPlayerFullscreen: View? = null
    private var btnPlayerPlay: View? = null
    private var btnPlayerPause: View? = null
    private var btnPlayerNext: View? = null
    private var btnPlayerPrev: View? = null

    private var btnPlayerLock: View? = null
    private var layoutTopPlayer: View? = null
    private var layoutBottomPlayer: View? = null
    /**
     * The only control left visible while the player is locked.
     */
    private lateinit var btnUnlockPlayer: ImageButton

    private lateinit var imgFullscreenIcon: ImageView
    private var playerVideoSpace: View? = null
    private var isFullscreen = false

    /**
     * While true, back presses are swallowed by the dispatcher callback.
     */
    private var isPlayerLocked = false
    private var currentZoomMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    /**
     * The key progress is saved under. For films it is the movie id string; for episodes it is the
     * id passed by SeasonAdapter. When it is empty, saveProgress stores nothing.
     */
    private var currentHistoryKey = ""
    /**
     * Set once the player has actually reported playing. saveProgress requires it, and
     * toggleFullscreen uses it to keep the header hidden after leaving fullscreen.
     */
    private var hasStartedPlaying = false
    /**
     * Progress returned with the post details. It is the fallback when no local position exists,
     * and it is kept so onResume can redraw the bar.
     */
    private var serverProgress: UserProgress? = null

    internal lateinit var rvSimilar: RecyclerView
    internal lateinit var rvActors: RecyclerView
    internal lateinit var rvDetailGenres: RecyclerView
    internal lateinit var layoutSimilar: View
    internal lateinit var layoutActors: View
    internal lateinit var session: SessionManager

    /**
     * Shrinks a pressed view to 95% over 100 ms and restores it on release or cancel. It returns
     * false so the touch is not consumed and click listeners still fire.
     */
    private val touchAnimListener = View.OnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces right-to-left layout for the whole window, whatever the device locale.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        setContentView(R.layout.activity_detail)
        session = SessionManager(this)
        favManager = FavoritesManager(this)
        movieId = intent.getIntExtra("EXTRA_ID", 0)
        passedPosterUrl = intent.getStringExtra("EXTRA_POSTER_URL")
        passedModifiedDate = intent.getStringExtra("EXTRA_MODIFIED")

        // The order of checks sets the back behavior. A locked player ignores back, fullscreen is
        // exited first, then the inline player closes, then the actor overlay hides. Only when
        // none of these apply does the activity finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isPlayerLocked) return
                if (isFullscreen) { toggleFullscreen(); return }
                if (inlinePlayerContainer.visibility == View.VISIBLE) { closeInlinePlayer(); return }
                if (overlayContainer.visibility == View.VISIBLE) { overlayContainer.visibility = View.GONE } else { finish() }
            }
        })

        // initViews must run before loadImagesFast below, because that call draws into
        // imgPosterDetail and imgBackground, which initViews assigns.
        initViews()
        initPlayerViews()

        // Shows the passed poster at once, before the network fetch. It uses the same signature
        // key as fetchMovieDetails, so the later load hits the same cache entry.
        passedPosterUrl?.takeIf { it.isNotEmpty() }?.let { url ->
            val key = "${movieId}_${passedModifiedDate ?: ""}"
            loadImagesFast(url, null, key)
        }
        val passedTitle = intent.getStringExtra("EXTRA_TITLE")
        if(!passedTitle.isNullOrEmpty()) { findViewById<TextView>(R.id.txtTitleDetail).text = passedTitle }

        // With no id, only the data passed in the Intent is shown.
        if (movieId != 0) { fetchMovieDetails() }
    }

    /**
     * Looks up the player controls inside inlinePlayerView's layout and wires each one to the
     * shared exoPlayer. Clicks made before a player exists do nothing, because of the ?. calls.
     */
    private fun initPlayerViews() {
        inlinePlayerContainer = findViewById(R.id.inlinePlayerContainer)
        inlinePlayerView = findViewById(R.id.inlinePlayerView)
        btnUnlockPlayer = findViewById(R.id.btnUnlockPlayer)
        playerVideoSpace = inlinePlayerView.findViewById(R.id.playerVideoSpace)
        btnPlayerPlay = inlinePlayerView.findViewById(R.id.btnCustomPlay)
        btnPlayerPause = inlinePlayerView.findViewById(R.id.btnCustomPause)
        btnPlayerNext = inlinePlayerView.findViewById(R.id.layoutPlaylistControls)
        btnPlayerPrev = inlinePlayerView.findViewById(R.id.layoutPlaylistControlsPrev)

        layoutTopPlayer = inlinePlayerView.findViewById(R.id.layoutTopPlayer)
        layoutBottomPlayer = inlinePlayerView.findViewById(R.id.layoutBottomPlayer)
        btnPlayerLock = inlinePlayerView.findViewById(R.id.btnPlayerLock)
        btnPlayerSub = inlinePlayerView.findViewById(R.id.btnPlayerSub)
        btnPlayerAudio = inlinePlayerView.findViewById(R.id.btnPlayerAudio)
        btnPlayerQuality = inlinePlayerView.findViewById(R.id.btnPlayerQuality)
        btnPlayerZoom = inlinePlayerView.findViewById(R.id.btnPlayerZoom)
        btnPlayerSpeed = inlinePlayerView.findViewById(R.id.btnPlayerSpeed)
        btnPlayerFullscreen = inlinePlayerView.findViewById(R.id.btnPlayerFullscreen)
        imgFullscreenIcon = inlinePlayerView.findViewById(R.id.imgFullscreenIcon)

        // In fullscreen this button only leaves fullscreen; otherwise it closes the inline player.
        inlinePlayerView.findViewById<View>(R.id.btnBackInlinePlayer)?.setOnClickListener {
            if (isFullscreen) toggleFullscreen() else closeInlinePlayer()
        }

        btnPlayerPlay?.setOnClickListener { exoPlayer?.play() }
        btnPlayerPause?.setOnClickListener { exoPlayer?.pause() }

        btnPlayerFullscreen?.setOnClickListener { toggleFullscreen() }

        // The three track dialogs disable adaptive selection, so the user picks one specific
        // video, audio or text track.
        btnPlayerQuality?.setOnClickListener { exoPlayer?.let { p -> TrackSelectionDialogBuilder(this, "انتخاب کیفیت", p, C.TRACK_TYPE_VIDEO).setAllowAdaptiveSelections(false).build().show() } }
        btnPlayerAudio?.setOnClickListener { exoPlayer?.let { p -> TrackSelectionDialogBuilder(this, "انتخاب صدا", p, C.TRACK_TYPE_AUDIO).setAllowAdaptiveSelections(false).build().show() } }
        btnPlayerSub?.setOnClickListener { exoPlayer?.let { p -> TrackSelectionDialogBuilder(this, "انتخاب زیرنویس", p, C.TRACK_TYPE_TEXT).setAllowAdaptiveSelections(false).build().show() } }
        btnPlayerSpeed?.setOnClickListener { showSpeedDialog() }
        btnPlayerZoom?.setOnClickListener { changeZoomMode() }

        btnPlayerLock?.setOnClickListener { lockPlayer(true) }
        btnUnlockPlayer.setOnClickListener { lockPlayer(false) }

        // Progress for the current item is saved before seeking, while currentHistoryKey still
        // names it. In playlist mode saveProgress stores nothing.
        btnPlayerNext?.setOnClickListener {
            saveProgress()
            if (exoPlayer?.hasNextMediaItem() == true) exoPlayer?.seekToNextMediaItem()
        }
        btnPlayerPrev?.setOnClickListener {
            saveProgress()
            if (exoPlayer?.hasPreviousMediaItem() == true) exoPlayer?.seekToPreviousMediaItem()
        }
    }

    /**
     * Creates the player only when none exists, so later calls reuse the same instance and its
     * listener. onDestroy releases it and sets it back to null.
     */
    private fun setupExoPlayerInstance() {
        if (exoPlayer == null) {
            val trackSelector = DefaultTrackSelector(this)
            // Lets the selector pick tracks beyond the video constraints or the renderer's
            // reported capabilities, rather than selecting no track.
            trackSelector.setParameters(trackSelector.buildUponParameters()
                .setExceedVideoConstraintsIfNecessary(true)
                .setExceedRendererCapabilitiesIfNecessary(true))

            // --- انتخاب‌گر کدک سفارشی ---
            val customCodecSelector = object : MediaCodecSelector {
                // Passes every query unchanged to the default selector. Together with decoder
                // fallback, the renderer can move on to the next decoder when one fails to
                // initialize.
                override fun getDecoderInfos(mimeType: String, requiresSecureDecoder: Boolean, requiresTunnelingDecoder: Boolean): List<MediaCodecInfo> =
                    MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
            }
            val renderersFactory = DefaultRenderersFactory(this)
                .setMediaCodecSelector(customCodecSelector)
                .setEnableDecoderFallback(true)

            exoPlayer = ExoPlayer.Builder(this, renderersFactory)
                .setTrackSelector(trackSelector)
                .build().also { player ->
                    inlinePlayerView.setPlayer(player)
                    // Keeps the screen awake while the player view is shown.
                    inlinePlayerView.keepScreenOn = true

                    player.addListener(object : Player.Listener {
                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            btnPlayerPlay?.visibility = if (isPlaying) View.GONE else View.VISIBLE
                            btnPlayerPause?.visibility = if (isPlaying) View.VISIBLE else View.GONE
                            if (isPlaying) hasStartedPlaying = true
                        }
                        // Counts tracks per type across all groups. Quality shows when there is
                        // any video track, audio only when there is more than one to choose from,
                        // and subtitles when any text track exists. For example, a video group of
                        // 3 tracks and an audio group of 1 shows quality only.
                        override fun onTracksChanged(tracks: Tracks) {
                            if (isPlayingMusic) return
                            var v=0; var a=0; var s=0
                            for (g in tracks.groups) { when(g.type) { C.TRACK_TYPE_VIDEO->v+=g.length; C.TRACK_TYPE_AUDIO->a+=g.length; C.TRACK_TYPE_TEXT->s+=g.length } }
                            btnPlayerQuality?.visibility = if(v>0) View.VISIBLE else View.GONE
                            btnPlayerAudio?.visibility = if(a>1) View.VISIBLE else View.GONE
                            btnPlayerSub?.visibility = if(s>0) View.VISIBLE else View.GONE
                        }
                        // Only used in music mode. The index is bounds-checked against
                        // playlistTitles, because the title list may be shorter than the item
                        // list.
                        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                            val index = exoPlayer?.currentMediaItemIndex ?: 0
                            if (isPlayingMusic && playlistTitles != null && index < playlistTitles!!.size) {
                                inlinePlayerView.findViewById<TextView>(R.id.txtInlinePlayerTitle)?.text = playlistTitles!![index]
                            }
                        }
                        // Reports the error as a toast; playback is not retried.
                        override fun onPlayerError(error: PlaybackException) {
                            Toast.makeText(this@DetailActivity, "خطا در پخش: ${error.message}", Toast.LENGTH_LONG).show()
                        }
                    })
                }
        }
    }

    /**
     * Starts a single video. saveProgress runs before currentHistoryKey is replaced, so the
     * previous item is recorded under its own key. The header is hidden and the player shown, the
     * saved position is applied before prepare, and the season list is refreshed for series.
     */
    private fun startInlinePlayer(url: String, title: String, historyKey: String) {
        saveProgress()
        isPlayingMusic = false
        currentHistoryKey = historyKey
        collapsingHeader.visibility = View.GONE
        scrollDetail.visibility = View.VISIBLE
        btnBackTop.visibility = View.GONE
        inlinePlayerContainer.visibility = View.VISIBLE
        playerVideoSpace?.visibility = View.VISIBLE
        inlinePlayerView.findViewById<TextView>(R.id.txtInlinePlayerTitle)?.text = title
        setupExoPlayerInstance()
        val mediaItem = MediaItem.Builder().setUri(Uri.parse(url)).build()
        exoPlayer?.setMediaItem(mediaItem)
        // A position greater than 0 resumes from it; 0 starts from the beginning.
        val savedPos = HistoryManager(this).getSavedPosition(currentHistoryKey)
        if (savedPos > 0) exoPlayer?.seekTo(savedPos)
        exoPlayer?.prepare()
        exoPlayer?.playWhenReady = true
        if (isSerial) rvSeasons.adapter?.notifyDataSetChanged()
    }

    /**
     * Loads every track as one playlist, starting at startIndex from its default position
     * (C.TIME_UNSET). A missing title becomes an empty string. The title label is then set by
     * onMediaItemTransition, not here.
     */
    private fun startInlinePlaylist(urls: ArrayList<String>, titles: ArrayList<String>, startIndex: Int) {
        saveProgress()
        isPlayingMusic = true
        playlistUrls = urls
        playlistTitles = titles
        collapsingHeader.visibility = View.GONE
        scrollDetail.visibility = View.VISIBLE
        btnBackTop.visibility = View.GONE

        inlinePlayerContainer.visibility = View.VISIBLE
        playerVideoSpace?.visibility = View.VISIBLE
        setupExoPlayerInstance()

        val mediaItems = ArrayList<MediaItem>()
        for (i in urls.indices) {
            mediaItems.add(MediaItem.Builder().setUri(Uri.parse(urls[i])).setMediaMetadata(MediaMetadata.Builder().setTitle(if(i < titles.size) titles[i] else "").build()).build())
        }
        exoPlayer?.setMediaItems(mediaItems, startIndex, C.TIME_UNSET)
        exoPlayer?.prepare()
        exoPlayer?.playWhenReady = true
    }

    /**
     * Saves progress before stop and clearMediaItems, so the current position is still readable.
     * The player object is kept for reuse, and fullscreen is exited if it is on.
     */
    private fun closeInlinePlayer() {
        saveProgress()
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        inlinePlayerContainer.visibility = View.GONE
        collapsingHeader.visibility = View.VISIBLE
        scrollDetail.visibility = View.VISIBLE
        btnBackTop.visibility = View.VISIBLE
        if (isFullscreen) toggleFullscreen()
        if (isSerial) rvSeasons.adapter?.notifyDataSetChanged()
    }

    /**
     * The flag is flipped first, so if onConfigurationChanged runs for the new orientation it
     * finds the state already matching and does not toggle again. Entering fullscreen locks to
     * sensor landscape, hides the main coordinator, fills the screen and hides the system bars.
     * Leaving it locks to portrait and restores the layout.
     */
    private fun toggleFullscreen() {
        isFullscreen = !isFullscreen
        val params = inlinePlayerContainer.layoutParams
        if (isFullscreen) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            playerVideoSpace?.visibility = View.GONE
            findViewById<View>(R.id.mainCoordinator).visibility = View.GONE
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            hideSystemUi()
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            playerVideoSpace?.visibility = View.VISIBLE
            findViewById<View>(R.id.mainCoordinator).visibility = View.VISIBLE
            scrollDetail.visibility = View.VISIBLE
            val isRealPlaying = exoPlayer?.isPlaying == true
            // If playback has run, the header and top back button stay hidden as they were while
            // the player was open. Otherwise they come back.
            if (isRealPlaying || hasStartedPlaying) { collapsingHeader.visibility = View.GONE; btnBackTop.visibility = View.GONE } else { collapsingHeader.visibility = View.VISIBLE; btnBackTop.visibility = View.VISIBLE }
            // Restores a 360 dp height in pixels. At density 2.0 this gives 720 px, and toInt
            // truncates any fraction.
            params.height = (360 * resources.displayMetrics.density).toInt()
            showSystemUi()
        }
        inlinePlayerContainer.layoutParams = params
    }

    /**
     * Lets content draw behind the system bars, hides them, and lets a swipe show them briefly.
     */
    private fun hideSystemUi() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun showSystemUi() {
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Locking hides the top and bottom control bars and keeps the controller shown with no timeout
     * and no hide-on-touch, so the unlock button stays reachable. Unlocking restores the bars and
     * a 5000 ms auto-hide.
     */
    private fun lockPlayer(lock: Boolean) {
        isPlayerLocked = lock
        if (lock) {
            layoutTopPlayer?.visibility = View.GONE
            layoutBottomPlayer?.visibility = View.GONE
            btnUnlockPlayer.visibility = View.VISIBLE
            inlinePlayerView.useController = true
            inlinePlayerView.controllerHideOnTouch = false
            inlinePlayerView.controllerShowTimeoutMs = 0
        } else {
            layoutTopPlayer?.visibility = View.VISIBLE
            layoutBottomPlayer?.visibility = View.VISIBLE
            btnUnlockPlayer.visibility = View.GONE
            inlinePlayerView.controllerHideOnTouch = true
            inlinePlayerView.controllerShowTimeoutMs = 5000
        }
    }

    private fun changeZoomMode() {
        // Cycles the PlayerView resize mode FIT → FILL → ZOOM → FIT. Any other value falls back
        // to FIT.
        currentZoomMode = when(currentZoomMode) { AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL; AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM; else -> AspectRatioFrameLayout.RESIZE_MODE_FIT }
        inlinePlayerView.resizeMode = currentZoomMode
        Toast.makeText(this, "حالت زوم تغییر کرد", Toast.LENGTH_SHORT).show()
    }

    /**
     * The label and factor arrays must stay the same length and order, because the tapped index
     * picks the factor. Index 4, "1.5x", sets 1.5f.
     */
    private fun showSpeedDialog() {
        val speeds = arrayOf("0.5x", "0.75x", "1.0x (عادی)", "1.25x", "1.5x", "2.0x")
        AlertDialog.Builder(this).setTitle("سرعت پخش").setItems(speeds) { _, which -> exoPlayer?.playbackParameters = PlaybackParameters(floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)[which]) }.show()
    }

    /**
     * Keeps fullscreen in step with the device orientation: landscape enters it and portrait
     * leaves it. Each branch checks isFullscreen first, so nothing toggles when the state already
     * matches.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { if (!isFullscreen) toggleFullscreen() } else if (isFullscreen) { toggleFullscreen() }
    }

    /**
     * Records progress only when a player exists, playback has run, no playlist is loaded and the
     * key is non-empty. The position must also exceed 5000 ms and the duration be known (greater
     * than 0). At 4000 ms nothing is stored. The entry is written locally first, then posted to
     * the server when a token exists.
     */
    private fun saveProgress() {
        if (exoPlayer != null && hasStartedPlaying && !isPlayingMusic) {
            if (currentHistoryKey.isNotEmpty()) {
                val pos = exoPlayer!!.currentPosition; val dur = exoPlayer!!.duration
                if (pos > 5000 && dur > 0) {
                    val hist = HistoryManager(this)
                    hist.addToHistory(currentHistoryKey, pos, dur, movieId)
                    val token = ApiClient.userToken
                    // Read now, since the next item's key may replace currentHistoryKey before the
                    // task below runs.
                    val historyId = currentHistoryKey.toIntOrNull() ?: movieId
                    // The server gets the key itself when it parses as an Int (for example "1234")
                    // and movieId otherwise. Network errors are swallowed, so the local entry may
                    // be the only record.
                    if (!token.isNullOrEmpty()) lifecycleScope.launch(Dispatchers.IO) {
                        try { ApiClient.getService(this@DetailActivity).addToHistory("Bearer $token", historyId, pos, dur, null) } catch (e: Exception) {}
                    }
                }
            }
        }
    }

    /**
     * The isInitialized guard covers a resume before the views exist. The progress bar is redrawn
     * from history, which playback may have changed, but only while the player is hidden.
     */
    override fun onResume() { super.onResume(); if (::btnPlay.isInitialized) { if (inlinePlayerContainer.visibility != View.VISIBLE) updateMovieProgress(serverProgress) } }
    /**
     * Pausing first means the saved position is the one the player stopped at.
     */
    override fun onPause() {
        super.onPause()
        exoPlayer?.pause()
        saveProgress()
    }
    /**
     * Saves before release, because the position cannot be read afterward. Clearing the reference
     * lets setupExoPlayerInstance build a new player if called again.
     */
    override fun onDestroy() {
        super.onDestroy()
        saveProgress()
        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * The shimmer is hidden and the content shown immediately. btnPlay stays hidden until
     * setupPlayLogic decides what it does. containerInfo is taken as txtYear's parent, so that
     * parent must be a LinearLayout or the cast throws.
     */
    private fun initViews() {
        shimmerDetail = findViewById(R.id.shimmerDetail); scrollDetail = findViewById(R.id.layoutDetailContent); appBar = findViewById(R.id.appBar); collapsingHeader = findViewById(R.id.collapsingHeader)
        shimmerDetail.visibility = View.GONE; scrollDetail.visibility = View.VISIBLE
        btnBackTop = findViewById(R.id.btnBack); btnBackTop.setOnClickListener { finish() }
        btnFavContainer = findViewById(R.id.btnFavContainer); imgFavIcon = findViewById(R.id.imgFavIcon); txtFavLabel = findViewById(R.id.txtFavLabel)
        btnPlay = findViewById(R.id.btnPlay); txtPlayText = findViewById(R.id.txtPlayText); viewMovieProgress = findViewById(R.id.viewMovieProgress); btnPlay.visibility = View.GONE
        rvSeasons = findViewById(R.id.rvSeasons); rvSeasons.layoutManager = LinearLayoutManager(this)
        txtYear = findViewById(R.id.txtYear); txtTime = findViewById(R.id.txtTime); txtDirector = findViewById(R.id.txtDirector)
        containerInfo = txtYear.parent as LinearLayout
        txtBadgeDub = findViewById(R.id.txtBadgeDub); txtBadgeSub = findViewById(R.id.txtBadgeSub); layoutImdb = findViewById(R.id.layoutImdb); txtImdb = findViewById(R.id.txtImdb)
        rvDetailGenres = findViewById(R.id.rvDetailGenres); rvDetailGenres.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvSimilar = findViewById(R.id.rvSimilar); layoutSimilar = findViewById(R.id.layoutSimilar); rvActors = findViewById(R.id.rvActors); layoutActors = findViewById(R.id.layoutActors)
        imgBackground = findViewById(R.id.imgBackground); imgPosterDetail = findViewById(R.id.imgPosterDetail)
        overlayContainer = findViewById(R.id.overlayContainer); txtOverlayTitle = findViewById(R.id.txtOverlayTitle); rvOverlayGrid = findViewById(R.id.rvOverlayGrid); progressOverlay = findViewById(R.id.progressOverlay); imgOverlayActor = findViewById(R.id.imgOverlayActor)
        rvOverlayGrid.layoutManager = GridLayoutManager(this, 2)
        rvComments = findViewById(R.id.rvComments); btnAddCommentContainer = findViewById(R.id.btnAddCommentContainer); progressComments = findViewById(R.id.progressComments); txtNoComments = findViewById(R.id.txtNoComments)
        // The comment button reads movieId when clicked, so it targets whatever id this screen
        // holds.
        rvComments.layoutManager = LinearLayoutManager(this); rvComments.isNestedScrollingEnabled = false; btnAddCommentContainer.setOnClickListener { showAddCommentDialog(movieId) }
        btnPlay.setOnTouchListener(touchAnimListener); btnFavContainer.setOnTouchListener(touchAnimListener); btnAddCommentContainer.setOnTouchListener(touchAnimListener)
        rvSimilar.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false); rvActors.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        updateFavIcon(); setupFavListener()
    }

    /**
     * Toggles the local favorite first, so the icon changes at once. The server call is made only
     * when logged in with a non-null token. The value from before the toggle picks remove or add,
     * and failures are ignored, so local and server state can differ.
     */
    private fun setupFavListener() {
        btnFavContainer.setOnClickListener {
            val isCurrentlyFav = favManager.isFavorite(movieId)
            favManager.setFavorite(movieId, !isCurrentlyFav)
            updateFavIcon()
            if (session.isLoggedIn()) {
                val token = ApiClient.userToken ?: return@setOnClickListener
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        val api = ApiClient.getService(this@DetailActivity)
                        if (isCurrentlyFav) api.removeFavorite("Bearer $token", movieId) else api.addFavorite("Bearer $token", movieId)
                    } catch (e: Exception) {}
                }
            }
        }
    }

    /**
     * Draws the favorite button from FavoritesManager: an amber star and remove label when
     * favorited, a white outline and add label otherwise.
     */
    private fun updateFavIcon() {
        if (favManager.isFavorite(movieId)) { imgFavIcon.setImageResource(android.R.drawable.btn_star_big_on); imgFavIcon.setColorFilter(Color.parseColor("#FFC107")); txtFavLabel.text = "حذف از علاقه‌مندی"; txtFavLabel.setTextColor(Color.parseColor("#FFC107")) }
        else { imgFavIcon.setImageResource(android.R.drawable.btn_star_big_off); imgFavIcon.setColorFilter(Color.WHITE); txtFavLabel.text = "افزودن به علاقه‌مندی"; txtFavLabel.setTextColor(Color.WHITE) }
    }

    /**
     * Reads local history under the movie id string first, and uses the server's position and
     * duration only when the local position is 0. The width is set in a post because btnPlay has
     * no width before layout. For example, 30 of 120 minutes gives 25%, and a 400 px button gives
     * a 100 px bar. Integer math truncates.
     */
    private fun updateMovieProgress(serverProgress: UserProgress? = null) {
        try {
            val historyManager = HistoryManager(this)
            var savedPos = historyManager.getSavedPosition(movieId.toString())
            var duration = historyManager.getDuration(movieId.toString())

            if (savedPos == 0L && serverProgress != null) { savedPos = serverProgress.position; duration = serverProgress.duration }

            if (savedPos > 0 && duration > 0) {
                val percentage = ((savedPos.toFloat() / duration.toFloat()) * 100).toInt()

                viewMovieProgress.visibility = View.VISIBLE

                btnPlay.post {
                    if (btnPlay.width > 0) {
                        val params = viewMovieProgress.layoutParams
                        params.width = (btnPlay.width * percentage) / 100
                        viewMovieProgress.layoutParams = params
                        viewMovieProgress.requestLayout()
                    }
                }
            } else { viewMovieProgress.visibility = View.GONE }
        } catch (e: Exception) {}
    }

    /**
     * Opens the subscription screen; a failure to start it is ignored.
     */
    private fun showPurchaseDialog() { try { startActivity(Intent(this, VipWebViewActivity::class.java)) } catch (e: Exception) {} }

    /**
     * Loads the poster and the background with the same signature key, so both refresh together
     * when the key changes. The background falls back to the poster URL when no background is
     * given. Errors are swallowed and leave the views as they were.
     */
    private fun loadImagesFast(posterUrl: String, backgroundUrl: String?, signatureKey: String) {
        try {
            // دقت شود: استفاده از signatureKey تضمین می‌کند که عکس جدید لود می‌شود
            Glide.with(this).load(posterUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .signature(ObjectKey(signatureKey))
                .placeholder(R.drawable.placeholder_movie)
                .into(imgPosterDetail)

            val bgToLoad = if(!backgroundUrl.isNullOrEmpty()) backgroundUrl else posterUrl

            Glide.with(this).load(bgToLoad)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .signature(ObjectKey(signatureKey))
                .into(imgBackground)

        } catch(e: Exception) {}
    }

    private fun String.isNumeric(): Boolean {
        return all { it.isDigit() }
    }

    /**
     * Loads the post in the activity's lifecycle scope, with network calls on Dispatchers.IO and
     * view updates back on the main thread. Similar items, actors, genres and comments are then
     * loaded in separate child coroutines. Each has its own try, so one failure only hides or
     * skips its own section. The outer catch replaces the play label, depending on VIP status.
     */
    private fun fetchMovieDetails() {
    val txtTitle = findViewById<TextView>(R.id.txtTitleDetail)
    val txtDesc = findViewById<TextView>(R.id.txtDescription)
        lifecycleScope.launch {
            try {
val api = ApiClient.getService(this@DetailActivity)
val movie = withContext(Dispatchers.IO) { api.getMovieDetails(movieId) }
var finalPosterUrl = passedPosterUrl ?: ""
var backgroundUrl: String? = null
// Image lookup has its own try, so a failed media request still lets the title, description and
// play setup run.
withContext(Dispatchers.IO) {
    // پوستر و تصویر پس‌زمینه از اطلاعات فیلم خوانده می‌شوند
    try {
        val mediaId = movie.featuredMediaId
        // A poster passed in the Intent wins. The media endpoint is asked only when none was
        // passed and featuredMediaId is positive.
        if (finalPosterUrl.isEmpty() && mediaId != null && mediaId > 0) finalPosterUrl = api.getMedia(mediaId).sourceUrl ?: ""
        backgroundUrl = movie.acf?.backgroundImage
    } catch (e: Exception) {}
}
loadImagesFast(finalPosterUrl, backgroundUrl, "${movieId}_${passedModifiedDate ?: ""}")
// API 24 and above use the flags overload; older versions use the one-argument form.
cleanMovieTitle = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(movie.title?.rendered ?: "", Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(movie.title?.rendered ?: "")).toString()
txtTitle.text = cleanMovieTitle
// The custom story field takes priority over the rendered content; an empty string is used when
// both are missing.
val rawDesc = movie.acf?.story ?: movie.content?.rendered ?: ""
txtDesc.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(rawDesc, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(rawDesc)
setupPlayLogic(movie, cleanMovieTitle, finalPosterUrl)
                // Badges and the rating are only ever made visible here, never hidden.
                if (movie.acf?.isDuble == true) txtBadgeDub.visibility = View.VISIBLE
                if (movie.acf?.isSubtitle == true) txtBadgeSub.visibility = View.VISIBLE
                val rating = movie.acf?.imdbRating
                if (!rating.isNullOrEmpty()) { layoutImdb.visibility = View.VISIBLE; txtImdb.text = rating }
val year = movie.acf?.year
val time = movie.acf?.time
// The info row hides when both year and time are empty; otherwise each field shows only when it is
// non-empty.
if (year.isNullOrEmpty() && time.isNullOrEmpty()) { containerInfo.visibility = View.GONE } else { containerInfo.visibility = View.VISIBLE; txtYear.text = year; txtTime.text = time; txtYear.visibility = if (year.isNullOrEmpty()) View.GONE else View.VISIBLE; txtTime.visibility = if (time.isNullOrEmpty()) View.GONE else View.VISIBLE }
launch {
    // فیلم‌های مشابه
    try {
        val genreIds = movie.genre.orEmpty()
        if (genreIds.isEmpty()) { layoutSimilar.visibility = View.GONE; return@launch }
        // Genre ids are joined with commas, so [3, 7] becomes "3,7". The current post is removed
        // from the results so it does not list itself.
        val similar = withContext(Dispatchers.IO) { api.getMoviesByGenre(genreIds.joinToString(",")) }.filter { it.id != movieId }
        if (similar.isEmpty()) layoutSimilar.visibility = View.GONE
        else { layoutSimilar.visibility = View.VISIBLE; rvSimilar.adapter = MovieAdapter(similar.toMutableList(), false, false) }
    } catch (e: Exception) { layoutSimilar.visibility = View.GONE }
}
launch {
    // بازیگران
    try {
        val actorIds = movie.actors.orEmpty()
        if (actorIds.isEmpty()) { layoutActors.visibility = View.GONE; return@launch }
        // The adapter is set even when the list is empty, but the section is hidden then. Tapping
        // an actor opens the overlay.
        val actors = withContext(Dispatchers.IO) { api.getActors(actorIds.joinToString(",")) }
        layoutActors.visibility = if (actors.isEmpty()) View.GONE else View.VISIBLE
        rvActors.adapter = ActorsAdapter(actors) { actor, _ -> openActorArchiveInOverlay(actor) }
    } catch (e: Exception) { layoutActors.visibility = View.GONE }
}
launch {
    // ژانرها
    try {
        val genreIds = movie.genre.orEmpty()
        if (genreIds.isEmpty()) return@launch
        val genres = withContext(Dispatchers.IO) { api.getGenres(genreIds.joinToString(",")) }
        rvDetailGenres.adapter = DetailGenreAdapter(genres)
    } catch (e: Exception) {}
}
launch { loadComments(movieId) }
            } catch (e: Exception) { txtPlayText.text = if (session.isVip()) "خطا در دریافت اطلاعات" else "ورود به حساب" }
        }
    }

    /**
     * Chooses one of three play modes. Music takes priority and shows a horizontal track list.
     * Otherwise serial data shows seasons. Otherwise a single play button is shown, whose action
     * depends on VIP and login state. The server progress is stored and drawn at the end in every
     * case.
     */
    private fun setupPlayLogic(movie: MovieModel, cleanTitle: String, finalPosterUrl: String) {
        isSerial = !movie.acf?.serialData.isNullOrEmpty()
        val isMusic = movie.acf?.isMusic == true
        videoUrl = movie.acf?.getSafeOnlineLink()

        if (isMusic) {
            btnPlay.visibility = View.GONE; val musicList = movie.acf?.musicData
            if (!musicList.isNullOrEmpty()) {
                rvSeasons.visibility = View.VISIBLE; rvSeasons.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                rvSeasons.adapter = MusicTrackAdapter(musicList, finalPosterUrl,
                    onTrackClick = { _, index ->
                        if (session.isVip()) {
                            val urls = ArrayList<String>(); val titles = ArrayList<String>()
                            for (t in musicList) { urls.add(t.getOnlineLink() ?: ""); titles.add(t.name ?: "") }
                            startInlinePlaylist(urls, titles, index)
                        } else { showPurchaseDialog() }
                    },
                    onTrackFocus = { focusedView -> rvSeasons.smoothScrollToPosition(rvSeasons.getChildAdapterPosition(focusedView)) }
                )
            }
        } else {
            rvSeasons.layoutManager = LinearLayoutManager(this)
            if (isSerial) {
                btnPlay.visibility = View.GONE; rvSeasons.visibility = View.VISIBLE
                // isSerial being true means serialData is non-null and non-empty, which the !!
                // relies on. Each episode starts the player with its own id as the history key.
                rvSeasons.adapter = SeasonAdapter(movie.acf!!.serialData!!, movieId, finalPosterUrl, movie.watchHistoryList,
                    onEpisodeClick = { url, title, id -> startInlinePlayer(url, title, id) }
                )
            } else {
                rvSeasons.visibility = View.GONE; btnPlay.visibility = View.VISIBLE
                if (session.isVip()) {
                    // The film's history key is the movie id string, the same key
                    // updateMovieProgress reads.
                    if (!videoUrl.isNullOrEmpty()) { txtPlayText.text = "پخش فیلم"; btnPlay.setOnClickListener { startInlinePlayer(videoUrl!!, cleanTitle, movieId.toString()) } }
                    else txtPlayText.text = "لینک موجود نیست"
                } else {
                    // Logged-out users are sent to login; logged-in users without VIP are sent to
                    // purchase.
                    txtPlayText.text = if (!session.isLoggedIn()) "ورود به حساب" else "خرید اشتراک"
                    btnPlay.setOnClickListener { if (!session.isLoggedIn()) startActivity(Intent(this, LoginActivity::class.java)) else showPurchaseDialog() }
                }
            }
        }
        serverProgress = movie.userProgress
        updateMovieProgress(serverProgress)
    }

    /**
     * Shows the overlay and the actor's name at once, loads the round photo only when an image URL
     * exists, and fills a two-column grid with the actor's works. A failure only hides the
     * spinner. Back hides the overlay again.
     */
    internal fun openActorArchiveInOverlay(actor: ActorModel) {
        overlayContainer.visibility = View.VISIBLE; txtOverlayTitle.text = "آثار ${actor.name}"
        if (actor.getSafeImage().length > 0) Glide.with(this).load(actor.getSafeImage()).apply(RequestOptions.circleCropTransform()).into(imgOverlayActor)
        progressOverlay.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val movies = withContext(Dispatchers.IO) { ApiClient.getService(this@DetailActivity).getMoviesByActor(actor.id) }
                progressOverlay.visibility = View.GONE; rvOverlayGrid.adapter = MovieAdapter(movies.toMutableList(), false, true)
            } catch (e: Exception) { progressOverlay.visibility = View.GONE }
        }
    }

    /**
     * Returns early if the views are not yet assigned. On success with no comments, the empty
     * label is shown and the previous adapter is left in place. On error, only the spinner is
     * hidden.
     */
    internal fun loadComments(postId: Int) {
        if (!::progressComments.isInitialized) return
        progressComments.visibility = View.VISIBLE
        lifecycleScope.launch {
            try { val comments = withContext(Dispatchers.IO) { ApiClient.getService(this@DetailActivity).getComments(postId) }; progressComments.visibility = View.GONE; if (comments.isNotEmpty()) { rvComments.adapter = CommentsAdapter(comments); txtNoComments.visibility = View.GONE } else txtNoComments.visibility = View.VISIBLE }
            catch (e: Exception) { progressComments.visibility = View.GONE }
        }
    }

    /**
     * Requires login and otherwise shows a toast. The request is sent with "Bearer " plus the
     * stored token, or an empty string when there is none. After a successful post, the comment
     * list is reloaded.
     */
    private fun showAddCommentDialog(postId: Int) {
        if (!session.isLoggedIn()) { Toast.makeText(this, "وارد شوید", Toast.LENGTH_SHORT).show(); return }
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(R.layout.dialog_add_comment); dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val etContent = dialog.findViewById<EditText>(R.id.etCommentContent); val btnSubmit = dialog.findViewById<Button>(R.id.btnSubmitComment)
        btnSubmit.setOnClickListener {
            val content = etContent.text.toString().trim()
            // Empty or whitespace-only text is ignored. The dialog closes only after the post
            // succeeds, and it stays open with an error toast on failure.
            if (content.isNotEmpty()) lifecycleScope.launch {
                try {
                    val token = ApiClient.userToken ?: ""
                    withContext(Dispatchers.IO) { ApiClient.getService(this@DetailActivity).postComment("Bearer $token", postId, content) }
                    dialog.dismiss()
                    loadComments(postId)
                } catch (e: Exception) { Toast.makeText(this@DetailActivity, "خطا در ثبت نظر", Toast.LENGTH_SHORT).show() }
            }
        }
        dialog.show()
    }
}
