/*
 * Shows a live MJPEG stream: a background FeedThread fetches the URI with OkHttp, splits the
 * multipart body at the boundary taken from the Content-Type header, decodes each JPEG into a
 * Bitmap and hands it to the UI thread, where onDraw scales and centers it. Frames pass between
 * the two threads through currentFrame and displayedFrame under the view's monitor, so a bitmap is
 * recycled only once neither side holds it. The Handler created in onAttachedToWindow carries
 * restart and end messages back to the UI thread. When a stream ends without cancellation, a new
 * decoder is launched. The controlling view is told about the first frame, state changes and the
 * end of the feed.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.UrlUtils;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of a simple MJPEG decoder, that will decode the HTTP request
 * chunked as a MJPEG stream in the form of different JPEG images, displaying
 * them in real time
 */
public class MjpegView extends View {

    // player state constants
    private static final int PLAYER_STATE_ENDED = -1;
    /**
     * Player states; the gap at 2 is never used, and requestedState is applied to state only when
     * a frame is drawn.
     */
    private static final int PLAYER_STATE_NOT_READY = 0;
    private static final int PLAYER_STATE_STARTING = 1;
    private static final int PLAYER_STATE_STOPPED = 3;
    private static final int PLAYER_STATE_PLAYING = 4;


    /**
     * Message codes sent by the decoder thread to the handler.
     */
    private static final int HANDLE_START_FEED = 2;
    private static final int HANDLE_END_FEED = 3;
    private static final int HANDLE_STATE_CHANGED = 4;

    /**
     * BUFFERING_LENGTH is the most bytes read per loop; buffer sizes are rounded to multiples of
     * BUFFER_BLOCK_SIZE; MAX_BUFFER_SIZE caps the bytes held while searching for a boundary;
     * TIMEOUT is in milliseconds for both connect and read.
     */
    private static final int BUFFERING_LENGTH = 4096;
    private static final int BUFFER_BLOCK_SIZE = 32768;
    private static final int MAX_BUFFER_SIZE = 512 * 1024;
    private static final int TIMEOUT = 30000;

    /**
     * Volatile because setState can write it from the decoder thread, while the UI thread reads
     * it.
     */
    private volatile int state = PLAYER_STATE_NOT_READY;
    private int requestedState = PLAYER_STATE_NOT_READY;

    /**
     * currentFrame is the newest decoded frame and displayedFrame the one onDraw is drawing; a
     * bitmap is recycled only when it is neither.
     */
    private volatile Bitmap currentFrame;
    private volatile Bitmap displayedFrame;

    private Uri uri;
    private Map<String, String> headers;
    private Map<String, String> authHeaders;
    /**
     * Options captured by each new FeedThread at launch; a later load only affects the next
     * decoder.
     */
    private BitmapFactory.Options decodeOptions;

    /**
     * Created on the UI thread when attached; while null, the decoder posts nothing and
     * decodeFrame skips decoding.
     */
    private Handler handler;

    private FeedThread decoderThread;
    private Paint paint;
    private Rect destRect;
    private Rect sourceRect;

    /**
     * Weak, so this view does not keep its controller alive; notifications are dropped once it is
     * collected or cleared.
     */
    private WeakReference<VideoElementView> controllingView;

    /**
     * Create a new MjpegView instance, bound to a controlling view
     *
     * @param context         the view context
     * @param controllingView will be notified of the decoding state
     */
    public MjpegView(Context context, VideoElementView controllingView) {
        super(context);
        setControllingView(controllingView);
    }

    /**
     * Replace the image currently displayed in the view, if any
     */
    private synchronized void setImage(Bitmap bitmap) {

        // Runs on the decoder thread. If onDraw is drawing the old frame, it is not recycled here;
        // recycleFrame will recycle it, because it is no longer current. Example: A is drawn while
        // B arrives, so A survives until the draw ends.
        final Bitmap oldBitmap = currentFrame;
        currentFrame = bitmap;

        if (oldBitmap != null && oldBitmap != bitmap) {
            if (oldBitmap != displayedFrame) {
                oldBitmap.recycle();
            }
        }

        postInvalidate();
    }

    /**
     * Called only from onDraw; the assertion checks that the previous draw released its frame. The
     * result may be null when nothing has been decoded yet.
     */
    private synchronized Bitmap takeFrame() {
        if (DebugUtils.DEBUG) {
            DebugUtils.checkAssertion(displayedFrame == null);
        }

        displayedFrame = currentFrame;
        return displayedFrame;
    }

    /**
     * Keeps the bitmap when it is still current, so a later redraw can show it again; otherwise a
     * newer frame replaced it during the draw, and it is recycled.
     */
    private synchronized void recycleFrame() {
        if (DebugUtils.DEBUG) {
            DebugUtils.checkAssertion(displayedFrame != null);
        }

        Bitmap bmp = displayedFrame;
        displayedFrame = null;

        if (bmp != currentFrame) {
            bmp.recycle();
        }
    }

    /**
     * Optimized boyer moore matching algorithm
     */
    private final class BoundaryMatcher {

        /**
         * Each boundary character is cut to its low 8 bits, so it matches the raw ASCII bytes of
         * the stream.
         */
        private final byte[] pattern;
        private final short[] goodSuffixShift;
        private final short[] badCharShift;

        BoundaryMatcher(String str) {
            final int len = str.length();
            pattern = new byte[len];

            for(int i = 0; i < len; ++i)
                pattern[i] = (byte)str.charAt(i);

            goodSuffixShift = new short[len];
            badCharShift = new short[256];

            buildGoodSuffixTable(str);
            buildBadCharTable(str);
        }

        /**
         * Each byte value gets the distance from its last occurrence (the final pattern position
         * excluded) to the pattern end; absent bytes shift the full length. Example: "--ab" gives
         * '-' 2, 'a' 1, and all other bytes 4.
         */
        private void buildBadCharTable(String str) {
            final int len = str.length();
            int i = 0;

            for(; i < 256; ++i) {
                badCharShift[i] = (short)len;
            }

            for(i = 0; i < len - 1; ++i)  {
                badCharShift[0xff & (int)str.charAt(i)] = (short)(len - i - 1);
            }
        }

        /**
         * computeSuffixes must run first. The table is then filled in three passes: full-length
         * default, shifts for pattern prefixes that are also suffixes, then shifts to earlier
         * inner copies of the matched suffix.
         */
        private void buildGoodSuffixTable(String str) {
            final int len = str.length();
            final short[] suffix = new short[len];

            computeSuffixes(str, suffix);

            int i = 0;
            for(; i < len; ++i)
                goodSuffixShift[i] = (short)len;

            int j = 0;
            for(i = len - 1; i >= 0; --i)  {
                if(suffix[i] == i + 1) {
                    // j only moves forward across outer iterations, so each slot is set by the
                    // longest prefix-suffix that covers it, and already-set slots are kept.
                    for(; j < len - 1 - i; ++j) {
                        if(goodSuffixShift[j] == len) {
                            goodSuffixShift[j] = (short)(len - 1 - i);
                        }
                    }
                }
            }

            for(i = 0; i <= len - 2; ++i) {
                goodSuffixShift[len - 1 - suffix[i]] = (short)(len - 1 - i);
            }
        }

        /**
         * suffixes[j] becomes the length of the longest substring ending at j that is also a
         * suffix of the whole pattern; lastMatch and i remember the last compared window so known
         * results are reused instead of compared again.
         */
        private void computeSuffixes(String str, short[] suffixes) {
            final short n = (short)str.length();

            int i = n - 1;
            suffixes[i] = n;

            int lastMatch = 0;
            for(int j = n - 2; j >= 0; --j) {
                if(j > i && suffixes[j + n - 1 - lastMatch] < j - i) {
                    suffixes[j] = suffixes[j + n - 1 - lastMatch];
                } else {
                    if (j < i) {
                        i = j;
                    }

                    while(i >= 0 && str.charAt(i) == str.charAt(i + n - 1 - j)) {
                        --i;
                    }

                    suffixes[j] = (short)(j - i);
                    lastMatch = j;
                }
            }
        }

        /**
         * Returns the index in text of the first match, or -1. end bounds the offset pos, not the
         * absolute index; the two agree in the only call, where start is 0. shiftCorrection
         * remembers how much of the previous alignment matched, so it can be skipped.
         */
        int search(byte[] text, int start, int end) {
            final int patternLen = pattern.length;

            int shift = patternLen;
            int shiftCorrection = 0;
            for(int pos = 0; pos <= end - patternLen; pos += shift) {
                int j = patternLen - 1;

                while(j >= 0 && pattern[j] == text[start + j + pos]) {
                    --j;
                    // Jumps over the part already known to match from the previous window,
                    // avoiding a second comparison of those bytes.
                    if(shiftCorrection != 0 && j == patternLen - 1 - shift) {
                        j -= shiftCorrection;
                    }
                }

                if(j < 0) return start + pos;

                int matchedLen = (patternLen - 1) - j;
                int shift1 = shiftCorrection - matchedLen;
                // Bad-character shift for the byte at the mismatch, reduced by the pattern
                // positions already matched to its right.
                int shift2 = (int)badCharShift[0xff & (int)text[start + j + pos]] - patternLen + 1 + j;

                shift = Math.max(Math.max(shift1, shift2), goodSuffixShift[j]);

                // After a good-suffix shift, the overlap that must still match is remembered;
                // otherwise the memory is reset, and the shift is made at least one past it when
                // the bad-character shift won.
                if(shift == goodSuffixShift[j]) {
                    shiftCorrection = Math.min(patternLen - shift, matchedLen);
                } else {
                    if(shift1 < shift2) {
                        shiftCorrection++;
                        shift = Math.max(shift, shiftCorrection);
                    }
                    shiftCorrection = 0;
                }
            }

            return -1;
        }
    }

    /**
     * Each notify method does nothing when no controller is set or it has been collected.
     */
    private void notifyFrameDisplayed() {
        if (controllingView == null) {
            return;
        }
        VideoElementView view = controllingView.get();
        if (view == null) {
            return;
        }
        view.onMovieInfoReceived(this);
    }

    private void notifyStateChanged() {
        if (controllingView == null) {
            return;
        }
        VideoElementView view = controllingView.get();
        if (view == null) {
            return;
        }
        view.onMovieLoadStateChanged(this);
    }

    private void notifyStopped() {
        if (controllingView == null) {
            return;
        }
        VideoElementView view = controllingView.get();
        if (view == null) {
            return;
        }
        view.onMoviePlaybackStateChanged(this);
    }

    /**
     * Class to allow Handler messages to be sent from the decoding
     * thread to this view
     */
    private final class MessageHandler extends Handler {

        /**
         * The Handler is created with no looper argument inside onAttachedToWindow, so these calls
         * run on the UI thread, not the decoder thread.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_START_FEED:
                    startFeed();
                    break;
                case HANDLE_END_FEED:
                    onFeedEnded();
                    break;
            }
        }
    }

    /**
     * Class that will run the MJPEG decoder in a separate thread
     */
    private class FeedThread extends Thread {


        private final BitmapFactory.Options options;
        /**
         * Volatile because cancel() sets it from the UI thread while run and readStream poll it.
         */
        private volatile boolean cancelled;
        private Call call;

        /**
         * Grows on demand up to about MAX_BUFFER_SIZE; only the first bufferLength bytes hold
         * data.
         */
        private byte[] buffer;
        private BoundaryMatcher matcher;
        private String boundary;

        private int bufferLength;

        /**
         * Prepare the instance of the decoder, which uses the passed bitmap options during decoding
         */
        FeedThread(BitmapFactory.Options opts) {
            super();
            setName("MJPEG decoder");

            options = opts;
        }

        /**
         * segmentLength is the byte count before the boundary. Part headers are skipped by
         * scanning for the JPEG start marker 0xFF 0xD8, and everything from it to the segment end
         * is decoded. Example: marker at 40 in a 1000-byte segment gives offset 40, length 960.
         */
        private void decodeFrame(int segmentLength) {

            if (handler == null) {
                return;
            }

            int start = 0;
            // Stopping two bytes short keeps both reads of the marker inside the segment.
            int end = segmentLength - 2;

            // look for the JPEG start of image marker
            while (start < end) {

                if (buffer[start++] == (byte) 0xFF) {
                    if (buffer[start++] == (byte) 0xD8) {

                        try {
                            final Bitmap bmp = BitmapFactory.decodeByteArray(buffer, start - 2, segmentLength - start + 2, options);

                            if (bmp != null) {
                                // A frame finished after cancel() is not published, so a replaced
                                // decoder cannot overwrite the new stream's image.
                                if (!cancelled) {
                                    setImage(bmp);
                                }
                            }

                        } catch (OutOfMemoryError ome) {
                            NotificationCenter.postNotification("memoryWarningNotification", this, null);
                            if (DebugUtils.DEBUG) {
                                DebugUtils.logger.logException(ome);
                            }

                        } catch (Exception e) {
                            if (DebugUtils.DEBUG) {
                                DebugUtils.logger.logException(e);
                            }
                        }

                        // Only the first start marker is tried, whether or not decoding succeeded.
                        break;
                    }
                }
            }
        }

        /**
         * Ensure the input buffer will have enough space to accommodate freeSpace within the given size limit
         */
        private boolean ensureBuffer(int freeSpace) {
            if (DebugUtils.DEBUG) {
                DebugUtils.checkAssertion(freeSpace >= 0);
                DebugUtils.checkAssertion(freeSpace < 65536);
            }

            // Returns false when the total would pass MAX_BUFFER_SIZE or allocation fails; the
            // caller then trims or stops.
            if (freeSpace <= 0) {
                return true;
            }

            if (buffer == null) {
                if (freeSpace > MAX_BUFFER_SIZE) {
                    return false;
                }
                // Rounds up past the next 32 KiB step: 8192 requested gives (8192 + 32768) &
                // ~0x7fff = 32768 bytes.
                final int newLength = (freeSpace + BUFFER_BLOCK_SIZE) & ~0x7fff;
                try {
                    buffer = new byte[newLength];
                    return true;
                } catch (OutOfMemoryError ome) {
                    return false;
                }
            }

            final int totalLength = bufferLength + freeSpace;
            if (totalLength > MAX_BUFFER_SIZE) {
                return false;
            }

            if (buffer.length >= totalLength) {
                return true;
            }

            // Same rounding on the total: 32768 held plus 4096 needed gives 65536. Only the valid
            // bytes are copied.
            final int newLength = (totalLength + BUFFER_BLOCK_SIZE) & ~0x7fff;
            try {
                final byte[] newBuffer = new byte[newLength];
                System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
                buffer = newBuffer;
                return true;
            } catch (OutOfMemoryError ome) {
                return false;
            }
        }


        /**
         * Takes everything after the first '=' in the header, skipping spaces and tabs; a leading
         * quote is dropped along with a closing quote at the end. Example: boundary="frame" yields
         * frame, then --frame.
         */
        private boolean parseBoundary(String contentType) {
            if (DebugUtils.DEBUG) {
                DebugUtils.checkAssertion(contentType != null);
            }

            if (contentType == null || contentType.isEmpty()) {
                return false;
            }

            final int typeLen = contentType.length();
            int index = contentType.indexOf('=');
            if (index == -1) {
                return false;
            }

            for(int s; index < typeLen - 1; ++index) {
                s = contentType.charAt(index + 1);
                if(s == '"') {
                    ++index;
                    break;
                }
                if(s != ' ' && s != '\t') break;
            }

            // Subtracts one more character only when the value opened with a quote and the header
            // ends with one; an empty value fails.
            final int len = typeLen - index - 1
                    - ((contentType.charAt(index) == '"' && contentType.endsWith("\"")) ? 1 : 0);
            if (len <= 0) {
                return false;
            }

            boundary = contentType.substring(index + 1, index + 1 + len);

            // In a multipart body each delimiter line is "--" plus the boundary, so that prefix is
            // what the matcher must find.
            if(!boundary.startsWith("--")) {
                boundary = "--" + boundary;
            }

            matcher = new BoundaryMatcher(boundary);
            return true;
        }

        private void readStream(BufferedSource feed) {

            try {
                final int boundaryLen = boundary.length();

                // Each run uses a new FeedThread, so this is the first allocation, 32 KiB.
                if (!ensureBuffer(BUFFERING_LENGTH * 2)) {
                    return;
                }

                while (!cancelled && !feed.exhausted()) {

                    if (!ensureBuffer(BUFFERING_LENGTH)) {
                        if (buffer == null) {
                            break;
                        }
                        if (bufferLength == 0) {
                            break;
                        }
                        //if buffer limit is reached, discard the biggest amount of data to get space
                        final int space = Math.min(bufferLength, boundaryLen);

                        if (space != bufferLength) {
                            System.arraycopy(buffer, bufferLength - space, buffer, 0, space);
                            bufferLength = space;
                        }

                        if (!ensureBuffer(BUFFERING_LENGTH)) {
                            break;
                        }
                    }

                    // Appends up to 4096 bytes after the held data; -1 from okio means end of
                    // stream.
                    final int available = feed.read(buffer, bufferLength, BUFFERING_LENGTH);
                    //end of stream
                    if (available == -1) {
                        break;
                    }

                    if (cancelled) {
                        break;
                    }

                    if (available != 0) {
                        bufferLength += available;
                        //searching for boundary that signals end of current frame
                        final int boundaryIndex = matcher.search(buffer, 0, bufferLength);

                        if (boundaryIndex != -1) {
                            //decode the frame
                            decodeFrame(boundaryIndex);
                            //get the amount of data excedent leftover from decoding the frame in the buffer
                            final int matchIndex = bufferLength - boundaryIndex - boundaryLen;
                            //if there are still excedent data from frame decoding, move it to the start of the buffer
                            if (matchIndex > 0) {
                                System.arraycopy(buffer, bufferLength - matchIndex, buffer, 0, matchIndex);
                                bufferLength = matchIndex;
                            } else {
                                bufferLength = 0;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.logException(e);
                }
            } finally {
                // restart the feed unless the decoder was cancelled
                final Handler messageHandler = handler;
                // Reached on every exit, including end of stream, read errors and buffer failures,
                // so an uncancelled stream is reconnected by a new decoder on the UI thread.
                if (!cancelled && messageHandler != null) {
                    messageHandler.sendEmptyMessage(HANDLE_START_FEED);
                }
            }
        }

        /**
         * Cancels the decoder, stopping any I/O operations and the requests
         * performed to the server
         */
        public void cancel() {
            // The flag is set before cancelling the call, so any I/O that then fails with an
            // exception is seen as cancelled by the checks that follow.
            cancelled = true;
            final Call call = this.call;
            if (call != null) {
                call.cancel();
            }
        }

        @Override
        public void run() {
            final Uri videoUri = uri;
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(0, "Start MJPEG player feed %s", videoUri.toString());
            }

            try {
                // Send handler message to load started
                setState(PLAYER_STATE_STARTING);

                // A collected controller ends the feed at once, since the HTTP client comes from
                // its model's project.
                final VideoElementView view = controllingView.get();
                if (view == null) {
                    final Handler messageHandler = handler;
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessage(HANDLE_END_FEED);
                    }
                    return;
                }

                final Pair<OkHttpClient, Request.Builder> requestInfo =
                        UrlUtils.createAuthenticatedRequest(view.model.getProject().getHttpClient(), uri.toString(), authHeaders);

                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(1, "Executing HTTP request for feed %s", videoUri.toString());
                }

                // Copies the shared client with 30-second connect and read timeouts; FORCE_NETWORK
                // skips the HTTP cache so every connection gets live data.
                final OkHttpClient.Builder clientBuilder = requestInfo.first.newBuilder();
                clientBuilder.connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS);
                clientBuilder.readTimeout(TIMEOUT, TimeUnit.MILLISECONDS);
                final OkHttpClient client = clientBuilder.build();

                final Request.Builder builder = requestInfo.second;
                builder.cacheControl(CacheControl.FORCE_NETWORK);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        builder.addHeader(header.getKey(), header.getValue());
                    }
                }

                // Stored before execute so cancel() on the UI thread can abort the blocking
                // request.
                call = client.newCall(builder.build());
                final Response response = call.execute();
                // A cancelled decoder returns without sending HANDLE_END_FEED, so the state set by
                // its replacement is not touched.
                if (cancelled) {
                    return;
                }

                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(1, "MJPEG feed request got status=%d for feed %s", response.code(), videoUri.toString());
                }

                // HTTP errors and a missing Content-Type end the feed without a restart.
                if (!response.isSuccessful()) {
                    final Handler messageHandler = handler;
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessage(HANDLE_END_FEED);
                    }
                } else {
                    final String contentType = response.header("Content-Type");
                    if (contentType == null) {
                        final Handler messageHandler = handler;
                        if (messageHandler != null) {
                            messageHandler.sendEmptyMessage(HANDLE_END_FEED);
                        }
                    } else if (parseBoundary(contentType)) {
                        if (DebugUtils.DEBUG) {
                            DebugUtils.logger.log(1, "Chunk separator found for feed %s", videoUri.toString());
                        }
                        try {
                            readStream(response.body().source());
                        } catch (Exception e) {
                            if (DebugUtils.DEBUG) {
                                DebugUtils.logger.logException(e);
                            }
                        }
                        if (DebugUtils.DEBUG) {
                            DebugUtils.logger.log(1, "End of decoding for feed %s", videoUri.toString());
                        }
                    } else {
                        if (DebugUtils.DEBUG) {
                            DebugUtils.logger.log(1, "Chunk separator not found for feed %s", videoUri.toString());
                        }
                    }
                }

                // Releases the connection once reading stops.
                call.cancel();
                call = null;
            } catch (Exception ex) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.logException(ex);
                }
                final Handler messageHandler = handler;
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(HANDLE_END_FEED);
                }
            }
        }
    }

    /**
     * Start the decoder for the current HTTP request
     */
    private void startFeed() {
        launchDecoder();
    }

    /**
     * Notifies the end of the feed
     */
    private void onFeedEnded() {
        // The playback listener is told only if the feed had reached a shown state; the load-state
        // listener is always told.
        if (state == PLAYER_STATE_STOPPED || state == PLAYER_STATE_PLAYING) {
            state = PLAYER_STATE_ENDED;
            notifyStopped();
        }
        state = PLAYER_STATE_ENDED;
        notifyStateChanged();
    }

    /**
     * Sets the player state
     */
    private void setState(int newState) {
        // With no handler the state is written directly; otherwise a HANDLE_STATE_CHANGED message
        // is posted, unless the state is already newState.
        final Handler messageHandler = handler;
        if (messageHandler == null) {
            state = newState;
            return;
        }

        if (newState == state) {
            return;
        }

        messageHandler.sendMessage(messageHandler.obtainMessage(HANDLE_STATE_CHANGED, newState, 0));
    }

    /**
     * Does nothing until load has set a URI. Any running decoder is cancelled first, so at most
     * one thread publishes frames.
     */
    private void launchDecoder() {
        if (uri == null) {
            return;
        }

        stopThread(false);
        decoderThread = new FeedThread(decodeOptions);
        state = PLAYER_STATE_STARTING;
        // A pending stop request survives restarts; any other request becomes PLAYING, applied
        // when the next frame is drawn.
        if (requestedState != PLAYER_STATE_STOPPED) {
            requestedState = PLAYER_STATE_PLAYING;
        }
        decoderThread.start();
    }

    private void stopThread(boolean requestStopped) {
        if (decoderThread != null) {
            decoderThread.cancel();
            decoderThread = null;
        }
        state = PLAYER_STATE_NOT_READY;
        // Passing true also clears a pending stop request.
        if (requestStopped) {
            requestedState = PLAYER_STATE_NOT_READY;
        }
    }

    /**
     * Detaches the message handler so that no more messages are processed
     */
    public void releaseHandler() {
        // Pending restart and end messages are dropped, and with a null handler the decoder no
        // longer decodes frames or schedules restarts.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Returns whether a source URI has been set on the view
     */
    public boolean hasSource() {
        return uri != null;
    }

    /**
     * Returns whether the feed has started and is being displayed on screen
     */
    public boolean isLoaded() {
        return state == PLAYER_STATE_PLAYING;
    }

    /**
     * Returns whether the feed on the view is stopped
     */
    public boolean isStopped() {
        return state == PLAYER_STATE_STOPPED;
    }

    @Override
    protected void onAttachedToWindow() {
        // Must be called before frames can be decoded, since decodeFrame and the restart path need
        // this handler.
        if (handler == null) {
            handler = new MessageHandler();
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //if there's a frame to be displayed on the screen
        final Bitmap frame = takeFrame();

        if (frame != null) {
            boolean stateChanged = false;
            boolean frameDisplayed = false;

            try {
                //lazy initialize paint object
                if (paint == null) {
                    paint = new Paint();
                }

                //if surface rects are not initialized
                if (sourceRect == null) {
                    sourceRect = new Rect(0, 0, frame.getWidth(), frame.getHeight());
                    frameDisplayed = true;
                }

                // Requested states take effect only here, once a frame is on screen: after launch,
                // STARTING becomes PLAYING on the first drawn frame.
                if (state != requestedState) {
                    state = requestedState;
                    stateChanged = true;
                }

                if (destRect == null) {
                    final int bmpWidth = frame.getWidth();
                    final int bmpHeight = frame.getHeight();

                    if (bmpWidth != 0 && bmpHeight != 0) {
                        //determine the resize ratio
                        final double bmpSize = Math.sqrt(bmpWidth * bmpWidth + bmpHeight * bmpHeight);
                        final int viewWidth = getWidth();
                        final int viewHeight = getHeight();
                        final double viewSize = Math.sqrt(viewWidth * viewWidth + viewHeight * viewHeight);
                        final double scale = viewSize / bmpSize;

                        //apply resizing ratio to height and width
                        final int displayWidth = (int) Math.floor(bmpWidth * scale);
                        final int displayHeight = (int) Math.floor(bmpHeight * scale);
                        final int xStart = (viewWidth - displayWidth) / 2;
                        final int yStart = (viewHeight - displayHeight) / 2;
                        //center the rect on screen (there might be black space all around)
                        destRect = new Rect(xStart, yStart, xStart + displayWidth, yStart + displayHeight);
                    } else {
                        // Returning here still runs the finally block, so the frame is released.
                        return;
                    }
                }

                canvas.drawBitmap(frame, sourceRect, destRect, paint);
            } catch (Exception e) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.logException(e);
                }
            } finally {
                // Notifications run after the frame is released, so a redraw they cause can take
                // the next frame without failing the assertion.
                recycleFrame();

                // We still might have to notify that the frame was displayed the
                // first time and that the state did change, so that we get a refresh request.
                if (frameDisplayed) {
                    notifyFrameDisplayed();
                }
                if (stateChanged) {
                    notifyStopped();
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Forces the next draw to recompute the destination for the new size.
        destRect = null;
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Sets the controlling VideoElementView which will monitor
     * for player state changes
     */
    public void setControllingView(VideoElementView view) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "MJPEG %s set controlling view %s", toString(), Strings.describe(view));
        }

        // Clearing the controller also stops decoding and drops any pending request.
        if (view == null) {
            stopThread(true);
            controllingView = null;
            return;
        }

        controllingView = new WeakReference<VideoElementView>(view);
    }

    /**
     * Request the PLAYING state for the player
     */
    public void requestPlay() {
        // Only records the wish; the state changes when the next frame is drawn.
        requestedState = PLAYER_STATE_PLAYING;
    }

    /**
     * Loads the chunked video with the passed request details
     *
     * @param uri        the request target URL
     * @param headers    the additional headers needed for the request
     * @param auth       the authentication data for the request
     * @param bmpOptions the options to be passed to the BitmapFactory
     */
    public void load(Uri uri, Map<String, String> headers, Map<String, String> auth, BitmapFactory.Options bmpOptions) {
        // Replaces the previous source; launchDecoder cancels any decoder still reading the old
        // one.
        this.uri = uri;
        this.headers = headers;
        this.decodeOptions = bmpOptions;
        this.authHeaders = auth;

        launchDecoder();

        // Ensure a re-layout when a stream is loaded while modifying layout/size properties
        // Also a re-draw so we get a new frame grabbed & publish event.
        requestLayout();
        invalidate();
    }

    /**
     * Request the STOPPED state for the player
     */
    public void requestStop() {
        // The stopped state is applied on the next drawn frame, so a decoder must be running to
        // produce one.
        requestedState = PLAYER_STATE_STOPPED;
        // Restart the decoder only if it is not running
        if (state == PLAYER_STATE_NOT_READY || state == PLAYER_STATE_ENDED) {
            launchDecoder();
        }
    }

    /**
     * Stops the current decoding
     */
    public void stopDecoding() {
        // The last frame is kept, and a later load or requestStop starts a new decoder.
        stopThread(true);
    }
}
