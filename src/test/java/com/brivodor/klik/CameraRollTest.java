package com.brivodor.klik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivodor.klik.mediaprovider.MediaList;
import com.brivodor.klik.mediaprovider.MediaProviderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraRollTest {
    private static final File FOLDER = new File(MediaProviderManager.CAMERA_DIR);
    /** Capture times of the test's media: a fixed past day, a minute apart. */
    private static final long TAKEN = 1_500_000_000_000L;

    private final List<File> mFiles = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Phone.useMakersBrandWithPermissions();
        Phone.mediaStore();
    }

    @After
    public void tearDown() {
        File trash = new File(FOLDER, "._gallery_trash");
        for (File file : mFiles) {
            file.delete();
            new File(trash, file.getName()).delete();
        }
        new File(trash, ".nomedia").delete();
        trash.delete();
    }

    /** A 640x480 JPEG in the camera folder, taken at the given minute. */
    private File photo(String name, int minute) throws IOException {
        File file = new File(FOLDER, name);
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(TAKEN + minute * 60_000L);
        mFiles.add(file);
        return file;
    }

    /** A two-second 640x480 clip in the camera folder. */
    private File video(String name) throws IOException {
        File video = clip(new File(FOLDER, name), 640, 480, 2000);
        video.setLastModified(TAKEN);
        mFiles.add(video);
        return video;
    }

    /**
     * A clip with a video and a sound track, in samples of 100 ms, written by the phone's muxer.
     */
    static File clip(File file, int width, int height, int durationMs) throws IOException {
        return clip(file, width, height, durationMs, true);
    }

    /** The same clip, or without its sound track. */
    static File clip(File file, int width, int height, int durationMs, boolean withSound)
            throws IOException {
        MediaMuxer muxer = new MediaMuxer(file.getPath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int video = muxer.addTrack(MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, width, height));
        int sound = withSound ? muxer.addTrack(MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)) : -1;
        muxer.start();
        MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
        for (long timeUs = 0; timeUs < durationMs * 1000L; timeUs += 100_000) {
            sample.set(0, 1024, timeUs, 0);
            muxer.writeSampleData(video, ByteBuffer.allocate(1024), sample);
            if (withSound) {
                muxer.writeSampleData(sound, ByteBuffer.allocate(1024), sample);
            }
        }
        muxer.stop();
        muxer.release();
        return file;
    }

    /** Has the phone's media scanner index the files. */
    static void scan(File... files) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getPath();
        }
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), paths, null, null);
        Phone.run(33);
    }

    /** The camera roll's media list. */
    static MediaList roll(MainActivity activity) {
        return activity.getUi().getMediaProviderManager().getCameraRollProvider();
    }

    private static String current(MainActivity activity) {
        MediaList roll = roll(activity);
        return roll.get(roll.getCurrentPosition()).getFilePath();
    }

    /**
     * Starts the camera and, once its preview runs, taps the gallery thumbnail showing the newest
     * item.
     */
    private static MainActivity openRoll(int items) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Phone.run(1000);
        return openRoll(activity, items);
    }

    /** Taps the running camera's gallery thumbnail once it shows. */
    private static MainActivity openRoll(MainActivity activity, int items)
            throws InterruptedException {
        ImageView thumbnail = activity.findViewById(R.id.toolbar_thumbnail);
        Phone.runUntil(() -> thumbnail.getVisibility() == View.VISIBLE);
        thumbnail.performClick();
        Phone.runUntil(() -> roll(activity).getCount() == items && currentPage(activity) != null);
        return activity;
    }

    /** One finger's event, dispatched to the view as the window does. */
    private static void touch(View view, long down, long time, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
    }

    /** A finger drag across the view, from (fromX, y) to (toX, y) in 100 ms. */
    private static void drag(View view, float fromX, float toX, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, fromX, y);
        for (int i = 1; i <= 10; i++) {
            touch(view, down, down + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, y);
        }
        touch(view, down, down + 100, MotionEvent.ACTION_UP, toX, y);
    }

    /** Two taps on the view's centre, 150 ms apart. */
    private static void doubleTap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (long tap = down; tap <= down + 150; tap += 150) {
            touch(view, tap, tap, MotionEvent.ACTION_DOWN, x, y);
            touch(view, tap, tap + 50, MotionEvent.ACTION_UP, x, y);
        }
    }

    /** Two fingers about the view's centre, moving along its diagonal from one span to another. */
    private static void pinch(View view, float fromSpan, float toSpan) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        float half = 2 * (float) Math.sqrt(2);
        long down = SystemClock.uptimeMillis();
        float start = fromSpan / half;
        float end = toSpan / half;
        touch(view, down, down, MotionEvent.ACTION_DOWN, cx - start, cy - start);
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(fingers(down, down + 10,
                MotionEvent.ACTION_POINTER_DOWN | second, cx, cy, start));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(fingers(down, down + 10 + 10 * i, MotionEvent.ACTION_MOVE,
                    cx, cy, (fromSpan + (toSpan - fromSpan) * i / 10) / half));
        }
        view.dispatchTouchEvent(fingers(down, down + 120,
                MotionEvent.ACTION_POINTER_UP | second, cx, cy, end));
        touch(view, down, down + 130, MotionEvent.ACTION_UP, cx - end, cy - end);
    }

    /** Two fingers at (cx - offset, cy - offset) and (cx + offset, cy + offset). */
    private static MotionEvent fingers(long down, long time, int action, float cx, float cy,
            float offset) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -offset : offset);
            coords[i].y = cy + (i == 0 ? -offset : offset);
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0,
                0);
    }

    /** The pager's page showing the roll's current item. */
    private static PanZoomImageView currentPage(MainActivity activity) {
        ImagePager pager = activity.findViewById(R.id.imagePager);
        String path = current(activity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            PanZoomImageView page = (PanZoomImageView) pager.getChildAt(i);
            if (page.getMediaItem().getFilePath().equals(path)) {
                return page;
            }
        }
        return null;
    }

    /** The page's drawing matrix values (zoom at 0, x translation at 2); observed only. */
    private static float[] matrix(PanZoomImageView page) throws ReflectiveOperationException {
        Field values = PanZoomImageView.class.getDeclaredField("mValues");
        values.setAccessible(true);
        return ((float[]) values.get(page)).clone();
    }

    /** The on-screen width of the page's image, whichever bitmap it draws; observed only. */
    private static float shownWidth(PanZoomImageView page) throws ReflectiveOperationException {
        Field current = PanZoomImageView.class.getDeclaredField("mBitmapCurrent");
        current.setAccessible(true);
        return matrix(page)[0] * ((Bitmap) current.get(page)).getWidth();
    }

    /**
     * The camera's thumbnail opens the roll on the newest item; a swipe on the pager and a tap
     * on the strip of thumbnails move through the items.
     */
    @Test
    public void thumbnailOpensTheRollAndItIsBrowsed() throws Exception {
        File older = photo("IMG_ROLL_OLD.jpg", 0);
        File newer = photo("IMG_ROLL_NEW.jpg", 1);
        scan(older, newer);

        MainActivity activity = openRoll(2);
        assertEquals(newer.getPath(), current(activity));

        View pager = activity.findViewById(R.id.imagePager);
        drag(pager, pager.getWidth() * 0.8f, pager.getWidth() * 0.1f, pager.getHeight() / 2f);
        Phone.runUntil(() -> roll(activity).getCurrentPosition() == 1);
        assertEquals(older.getPath(), current(activity));

        RecyclerView strip = activity.findViewById(R.id.recyclerView);
        assertEquals(2, strip.getAdapter().getItemCount());
        ImageView first = strip.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.imageView);
        Phone.runUntil(() -> first.getDrawable() != null);
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        Phone.run(300);
        assertEquals(newer.getPath(), current(activity));
        assertEquals(0, ((ImagePager) pager).getCurrentItem());
        assertTrue(strip.findViewHolderForAdapterPosition(0).itemView.isSelected());
        assertFalse(strip.findViewHolderForAdapterPosition(1).itemView.isSelected());
    }

    /**
     * Once the full-resolution bitmap has loaded, a double tap zooms in to twice the fitted
     * size and the pager stops taking swipes: a flick pans the zoomed image, which keeps moving
     * over the next frames; pinching in returns to the fitted view; Back undoes a zoom before it
     * would leave the roll.
     */
    @Test
    public void imageZoomsAndPans() throws Exception {
        scan(photo("IMG_ROLL_OLD.jpg", 0), photo("IMG_ROLL_NEW.jpg", 1));
        MainActivity activity = openRoll(2);
        View pager = activity.findViewById(R.id.imagePager);
        PanZoomImageView page = currentPage(activity);
        Phone.runUntil(() -> page.getBitmap() != null && page.getBitmap().getWidth() == 640);
        float fitted = shownWidth(page);

        doubleTap(pager);
        Phone.run(100);
        assertTrue(page.isPanZoomActive());
        assertEquals(2 * fitted, shownWidth(page), 1);

        float x = matrix(page)[2];
        drag(pager, pager.getWidth() * 0.6f, pager.getWidth() * 0.2f, pager.getHeight() / 2f);
        float lifted = matrix(page)[2];
        // The phone draws the page at each display refresh, which moves the fling along.
        Canvas screen = new Canvas(
                Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 10; frame++) {
            Phone.run(33);
            page.draw(screen);
        }
        assertEquals(0, roll(activity).getCurrentPosition());
        assertTrue(lifted < x);
        assertTrue(matrix(page)[2] < lifted);

        pinch(pager, 450, 180);
        Phone.run(500);
        assertFalse(page.isPanZoomActive());
        assertEquals(fitted, shownWidth(page), 1);

        doubleTap(pager);
        Phone.run(100);
        assertTrue(page.isPanZoomActive());
        activity.onBackPressed();
        assertFalse(page.isPanZoomActive());
        assertTrue(activity.getUi().getCurrentUiMode() instanceof CameraRollUiMode);
    }

    /**
     * Deleting the only photo moves its file to the trash folder
     * and its row out of the media store, the roll shows the no-media screen and the undo bar;
     * undo moves the file back, the scanner indexes it again and the roll shows it.
     */
    @Test
    public void deleteGoesToTrashAndUndoRestores() throws Exception {
        File photo = photo("IMG_ROLL_DEL.jpg", 0);
        scan(photo);
        MainActivity activity = openRoll(1);

        activity.findViewById(R.id.buttonDelete).performClick();
        Phone.runUntil(() -> activity.findViewById(R.id.actionUndo) != null);
        Phone.runUntil(() -> activity.findViewById(R.id.nomedia) != null);
        assertFalse(photo.exists());
        assertTrue(new File(FOLDER, "._gallery_trash/" + photo.getName()).exists());
        assertFalse(indexed(photo));

        activity.findViewById(R.id.actionUndo).performClick();
        Phone.runUntil(() -> roll(activity).getCount() == 1);
        assertTrue(photo.exists());
        assertTrue(indexed(photo));
        assertEquals(photo.getPath(), current(activity));
        assertNull(activity.findViewById(R.id.actionUndo));
        assertNull(activity.findViewById(R.id.nomedia));
    }

    /**
     * Share opens the chooser for the item's URI with read access, and a second tap leaves
     * share mode; edit and the gallery grid open the gallery app's store page while it is not
     * installed, and the gallery app itself once it is.
     */
    @Test
    public void shareEditAndGridHandOverToOtherApps() throws Exception {
        scan(photo("IMG_ROLL_SHARE.jpg", 0));
        MainActivity activity = openRoll(1);
        ShadowActivity screen = shadowOf(activity);
        screen.clearNextStartedActivities();
        Uri uri = roll(activity).get(0).getUri();

        View share = activity.findViewById(R.id.buttonShare);
        share.performClick();
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(share.isSelected());
        share.performClick();
        assertFalse(share.isSelected());
        assertNull(screen.getNextStartedActivity());

        String gallery = activity.getString(R.string.gallery_package);
        activity.findViewById(R.id.buttonEdit).performClick();
        activity.findViewById(R.id.buttonLaunchGrid).performClick();
        for (int i = 0; i < 2; i++) {
            assertEquals("market://details?id=" + gallery,
                    screen.getNextStartedActivity().getDataString());
        }

        Intent edit = new Intent(Intent.ACTION_EDIT).setData(uri).setPackage(gallery);
        Intent grid = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_GALLERY)
                .setPackage(gallery);
        ResolveInfo galleryApp = new ResolveInfo();
        galleryApp.activityInfo = new ActivityInfo();
        galleryApp.activityInfo.packageName = gallery;
        galleryApp.activityInfo.name = gallery + ".Gallery";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(edit, galleryApp);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(grid, galleryApp);
        activity.findViewById(R.id.buttonEdit).performClick();
        ShadowActivity.IntentForResult editing = screen.getNextStartedActivityForResult();
        assertTrue(edit.filterEquals(editing.intent));
        assertEquals(CameraRollUiMode.EDIT_REQUEST, editing.requestCode);
        activity.findViewById(R.id.buttonLaunchGrid).performClick();
        assertTrue(grid.filterEquals(screen.getNextStartedActivity()));
    }

    /**
     * The info card lists the date, the name with dimensions and size, the camera settings
     * from EXIF and the location; tapping the location opens a map at the coordinates, and close
     * returns to the roll.
     */
    @Test
    public void infoCardShowsDetailsAndOpensTheMap() throws Exception {
        File photo = photo("IMG_ROLL_INFO.jpg", 0);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "1.7");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004");
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "394/100");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "100");
        exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "0");
        exif.setAttribute(ExifInterface.TAG_FLASH, "16");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "37/1,45/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "122/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        photo.setLastModified(TAKEN);
        scan(photo);
        MainActivity activity = openRoll(1);

        activity.findViewById(R.id.buttonInfo).performClick();
        ViewGroup rows = activity.findViewById(R.id.info_rows_container);
        Phone.runUntil(() -> rows.getChildCount() == 5);
        assertTrue(text(rows).contains("2017"));
        assertTrue(text(rows).contains("IMG_ROLL_INFO 640x480"));
        assertTrue(text(rows).contains(
                "Camera f/1.7 • 1/250 • 3.94mm • ISO100 • WB auto • Flash no"));
        assertTrue(text(rows).contains("Location 37.75000, -122.50000"));

        shadowOf(activity).clearNextStartedActivities();
        rows.getChildAt(4).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:37.750000,-122.500000", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());

        activity.findViewById(R.id.buttonClose).performClick();
        assertNull(activity.findViewById(R.id.info_rows_container));
        assertTrue(activity.getUi().getCurrentUiMode() instanceof CameraRollUiMode);
    }

    /**
     * A video recorded with a known location shows in the roll with its duration; its
     * info card shows its size, duration and place; tapping it plays it in the video screen, and
     * the end of playback returns to the roll.
     */
    @Test
    public void recordedVideoShowsInTheRollAndPlaysToItsEnd() throws Exception {
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(48.8584);
        place.setLongitude(2.2945);
        place.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(place);
        Phone.run(1000);
        activity.findViewById(R.id.switch_video).performClick();
        Phone.run(1000);
        List<String> before = Arrays.asList(FOLDER.list());
        activity.findViewById(R.id.shutter_button).performClick();
        Phone.run(2500);
        activity.findViewById(R.id.shutter_button).performClick();
        Phone.run(500);
        File[] recorded = FOLDER.listFiles((folder, name) -> name.startsWith("VID_")
                && !before.contains(name));
        mFiles.addAll(Arrays.asList(recorded));
        assertEquals(1, recorded.length);
        String name = recorded[0].getName().replace(".mp4", "");
        MediaExtractor tracks = new MediaExtractor();
        tracks.setDataSource(recorded[0].getPath());
        MediaFormat sound = tracks.getTrackFormat(1);
        assertEquals(48000, sound.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, sound.getInteger(MediaFormat.KEY_CHANNEL_COUNT));

        openRoll(activity, 1);
        RecyclerView strip = activity.findViewById(R.id.recyclerView);
        Phone.runUntil(() -> strip.findViewHolderForAdapterPosition(0) != null);
        View item = strip.findViewHolderForAdapterPosition(0).itemView;
        ImageView frame = item.findViewById(R.id.imageView);
        Phone.runUntil(() -> frame.getDrawable() instanceof BitmapDrawable);
        assertEquals("0:02", ((TextView) item.findViewById(R.id.textView)).getText().toString());
        activity.findViewById(R.id.buttonInfo).performClick();
        ViewGroup rows = activity.findViewById(R.id.info_rows_container);
        Phone.runUntil(() -> text(rows).contains("Duration 0:02"));
        assertTrue(text(rows), text(rows).contains(name + " 1920x1080"));
        assertTrue(text(rows), text(rows).contains("Location 48.85840, 2.29450"));
        activity.onBackPressed();

        currentPage(activity).performClick();
        Phone.runUntil(() -> player[0] != null && player[0].isPlaying());
        assertTrue(activity.getUi().getCurrentUiMode() instanceof VideoUiMode);
        Phone.run(2600);
        assertTrue(activity.getUi().getCurrentUiMode() instanceof CameraRollUiMode);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    /**
     * A playback error shows the bad-media message and returns to the roll; so does a refused
     * audio focus, with its own message, before playback starts, and a file that cannot be opened.
     */
    @Test
    public void videoThatCannotPlayReturnsToTheRoll() throws Exception {
        File video = video("VID_ROLL_BAD.mp4");
        ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(2000, 0);
        breaks.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), breaks);
        scan(video);
        MainActivity activity = openRoll(1);

        currentPage(activity).performClick();
        Phone.run(1000);
        assertTrue(activity.getUi().getCurrentUiMode() instanceof CameraRollUiMode);
        assertEquals(activity.getString(R.string.bad_media), ShadowToast.getTextOfLatestToast());

        AudioManager audio = activity.getSystemService(AudioManager.class);
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        currentPage(activity).performClick();
        Phone.run(200);
        assertTrue(activity.getUi().getCurrentUiMode() instanceof CameraRollUiMode);
        assertEquals(activity.getString(R.string.cannot_play_audio_focus),
                ShadowToast.getTextOfLatestToast());

        // A file the player cannot open gives the bad-media message too, each time it is tapped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(video.getPath()),
                new IOException("unreadable"));
        for (int tap = 0; tap < 2; tap++) {
            ShadowToast.reset();
            currentPage(activity).performClick();
            Phone.run(200);
            assertTrue(activity.getUi().getCurrentUiMode() instanceof CameraRollUiMode);
            assertEquals(activity.getString(R.string.bad_media),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * The open roll follows the media store: a new capture comes first and is shown, a file that
     * leaves the store leaves the roll; Back returns to the camera.
     */
    @Test
    public void openRollFollowsTheMediaStore() throws Exception {
        File first = photo("IMG_ROLL_OLD.jpg", 0);
        scan(first);
        MainActivity activity = openRoll(1);

        File second = photo("IMG_ROLL_NEW.jpg", 1);
        scan(second);
        Phone.runUntil(() -> roll(activity).getCount() == 2);
        assertEquals(second.getPath(), roll(activity).get(0).getFilePath());
        assertEquals(second.getPath(), current(activity));

        first.delete();
        scan(first);
        Phone.runUntil(() -> roll(activity).getCount() == 1);
        assertEquals(second.getPath(), current(activity));

        activity.onBackPressed();
        assertTrue(activity.getUi().getCurrentUiMode() instanceof CameraUiMode);
    }

    /** Files that leave the store, the newest and one between, leave the rest in order. */
    @Test
    public void filesLeavingTheStoreKeepTheOthersInOrder() throws Exception {
        File a = photo("IMG_ROLL_A.jpg", 0);
        File b = photo("IMG_ROLL_B.jpg", 1);
        File c = photo("IMG_ROLL_C.jpg", 2);
        File d = photo("IMG_ROLL_D.jpg", 3);
        scan(a, b, c, d);
        MainActivity activity = openRoll(4);

        d.delete();
        b.delete();
        scan(d, b);
        Phone.runUntil(() -> roll(activity).getCount() == 2);
        assertEquals(c.getPath(), roll(activity).get(0).getFilePath());
        assertEquals(a.getPath(), roll(activity).get(1).getFilePath());
    }

    /**
     * Only the last delete can be undone: the next delete empties the trash of the file before
     * it, and undo brings back only the last one.
     */
    @Test
    public void onlyTheLastDeleteCanBeUndone() throws Exception {
        File older = photo("IMG_ROLL_OLD.jpg", 0);
        File newer = photo("IMG_ROLL_NEW.jpg", 1);
        scan(older, newer);
        MainActivity activity = openRoll(2);
        File trash = new File(FOLDER, "._gallery_trash");

        activity.findViewById(R.id.buttonDelete).performClick();
        Phone.runUntil(() -> roll(activity).getCount() == 1);
        assertEquals(older.getPath(), current(activity));
        activity.findViewById(R.id.buttonDelete).performClick();
        Phone.runUntil(() -> roll(activity).getCount() == 0);
        assertFalse(new File(trash, newer.getName()).exists());
        assertTrue(new File(trash, older.getName()).exists());

        activity.findViewById(R.id.actionUndo).performClick();
        Phone.runUntil(() -> roll(activity).getCount() == 1);
        assertEquals(older.getPath(), current(activity));
        assertFalse(newer.exists());
    }

    /** The texts of the card's rows, one line per row. */
    private static String text(ViewGroup rows) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView first = rows.getChildAt(i).findViewById(R.id.info_text1);
            TextView second = rows.getChildAt(i).findViewById(R.id.info_text2);
            if (first != null) {
                text.append(first.getText()).append(' ').append(second.getText()).append('\n');
            }
        }
        return text.toString();
    }

    private static boolean indexed(File file) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), null,
                MediaStore.MediaColumns.DATA + " = ?", new String[] {file.getPath()}, null)) {
            return cursor.getCount() == 1;
        }
    }
}
