/*
 * Before each test, the controller stub is added as the selected eLAN and the app's install runs
 * against it, so the stub's rooms, devices and its floor plan named ground are stored. open
 * reaches ActivityConfiguration through the advanced settings list. The tests switch configuration
 * tabs, add a floor plan from the gallery and from the camera and check the uploaded JPEG, open
 * and delete a plan, place a device on a room's plan and check the posted room, and add and remove
 * a favourite. The stubs stop after each test.
 */
package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.widget.ViewAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.FloorPlans;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Configuration tabs, floor plans and favourites. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationJobsTest {

    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        s.addElan();
        // install handles the intent through buildIntentService on this thread, so the data is
        // stored before any test opens a screen.
        s.install();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private ActivityConfiguration open() {
        ActivityAdvancedSettings adv = Robolectric.buildActivity(ActivityAdvancedSettings.class).setup().get();
        ListView list = (ListView) adv.findViewById(R.id.settingsList);
        // Row 6 of the settings list leads to configuration. The click only starts the activity,
        // so its intent is taken and built here.
        list.performItemClick(list.getAdapter().getView(6, null, list), 6, 0);
        Intent next = shadowOf(adv).getNextStartedActivity();
        assertEquals(ActivityConfiguration.class.getName(), next.getComponent().getClassName());
        ActivityConfiguration a = Robolectric.buildActivity(ActivityConfiguration.class, next).setup().get();
        // Runs what the activity's setup left posted on the main looper before the caller reads
        // its views.
        Stands.idle();
        return a;
    }

    @Test
    public void tabsShowFloorPlansRoomsDevicesAndPairing() throws Exception {
        ActivityConfiguration a = open();
        TextView title = (TextView) a.findViewById(R.id.configurationText);
        ListView plans = (ListView) a.findViewById(R.id.floorplanList);
        // The list fills in the background; the install leaves exactly one plan, named ground.
        assertTrue(Stands.waitFor(() -> plans.getAdapter().getCount() == 1, 10000));
        assertEquals("ground", ((TextView) plans.getAdapter().getView(0, null, plans).findViewById(R.id.floorplanItemName)).getText().toString());
        Class<?>[] tabs = {RoomListFragment.class, DeviceListFragment.class, PairDevicesFragment.class};
        int[] titles = {R.string.rooms, R.string.devices, R.string.pairDevice};
        // Tabs 1 to 3 are each checked for the title they set and for the fragment class stored
        // under the tag String.valueOf(tab). Tab 0, the floor plan list, was checked above.
        for (int tab = 1; tab < 4; tab++) {
            a.tabHost.setCurrentTab(tab);
            Stands.idle();
            assertEquals(a.getString(titles[tab - 1]), title.getText().toString());
            assertTrue(tabs[tab - 1].isInstance(a.getSupportFragmentManager().a(String.valueOf(tab))));
        }
        // the pairing tab's rooms and devices are in before the test ends (a late delivery would land in the next test)
        PairDevicesFragment pair = (PairDevicesFragment) a.getSupportFragmentManager().a("3");
        ListView devices = (ListView) a.findViewById(R.id.pairList);
        assertTrue(Stands.waitFor(() -> pair.s().b(1) == null && devices.getAdapter().getCount() > 0, 10000));
    }

    @Test
    public void uploadsCameraPictureAsFloorPlan() throws Exception {
        Device3 elan = ElanTable.getByIpAndPort("127.0.0.1", s.elan.port());
        elan.version = "3.0.150";
        ElanTable.save(elan);
        // Robolectric's package manager resolves no intent unless told, so the capture intent is
        // given a match here.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResolveInfo());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1L << 30 is 1 GiB, set as the available memory the ActivityManager reports.
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ActivityConfiguration a = open();
        // The right button starts a new plan; pressed again once a name is set, it opens the
        // source dialog, whose item 0 starts the gallery pick.
        a.findViewById(R.id.controlBoxRight).performClick();
        Stands.idle();
        ((EditText) a.findViewById(R.id.floorplanName)).setText("first floor");
        a.findViewById(R.id.controlBoxRight).performClick();
        Stands.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://gallery/plan.jpg");
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // a picture the gallery lists but can't open shows nothing
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/gone.jpg")));
        Stands.idle();
        a.findViewById(R.id.controlBoxRight).performClick();
        Stands.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The 64 x 48 PNG is served as a fresh stream on each open of plan.jpg only; its width 64
        // is what the shown plan is checked against.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Stands.idle();
        ImageView plan = (ImageView) a.findViewById(R.id.floorplanImage);
        assertEquals(64, ((BitmapDrawable) plan.getDrawable()).getBitmap().getWidth());
        // After the long click on the plan, the right button opens the source dialog once more;
        // its item 1 starts the camera intent.
        plan.performLongClick();
        a.findViewById(R.id.controlBoxRight).performClick();
        Stands.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        // The camera intent names its output file in EXTRA_OUTPUT. The test writes the 40 x 30
        // JPEG there itself, and the result carries no data.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "jpg", new File(out.getPath()));
        // taken with the phone turned: the upload is turned as the shown plan is
        ExifInterface exif = new ExifInterface(out.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        Stands.idle();
        a.findViewById(R.id.controlBoxRight).performClick();
        // The name with a space is refused with floorplanUrlError; the same name with an
        // underscore is accepted and uploaded.
        assertEquals(a.getString(R.string.floorplanUrlError), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.floorplanName)).setText("first_floor");
        a.findViewById(R.id.controlBoxRight).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.floorplan("first_floor") != null, 10000));
        byte[] jpeg = s.elan.floorplan("first_floor");
        // 0xff 0xd8 is the marker that opens every JPEG stream, so what the controller stored is a
        // JPEG.
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        BufferedImage uploaded = ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
        // The 40 x 30 picture arrives as 30 x 40, so the 90-degree orientation tag was applied to
        // the pixels.
        assertEquals(30, uploaded.getWidth());
        assertEquals(40, uploaded.getHeight());
    }

    /** A gallery's provider: the picked picture's type and size. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * image/png for every URI, whatever its file name.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Every query gets the same single row, plan.png of 1000 bytes, whatever the URI,
         * projection or selection, so gone.jpg is listed too.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {"plan.png", 1000});
            return c;
        }
        /**
         * Nothing is stored: insert returns null, and delete and update report 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void opensAndDeletesFloorPlan() throws Exception {
        ActivityConfiguration a = open();
        ListView plans = (ListView) a.findViewById(R.id.floorplanList);
        assertTrue(Stands.waitFor(() -> plans.getAdapter().getCount() == 1, 10000));
        View row = plans.getAdapter().getView(0, null, plans);
        // The row's button starts ActivityFloorplan, which is built from that intent. The wait is
        // for its switcher to show child 1.
        row.findViewById(R.id.floorplanItemBtn).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityFloorplan.class.getName(), view.getComponent().getClassName());
        ActivityFloorplan f = Robolectric.buildActivity(ActivityFloorplan.class, view).setup().get();
        ViewAnimator flipper = (ViewAnimator) f.findViewById(R.id.floorplanSwitcher);
        assertTrue(Stands.waitFor(() -> flipper.getDisplayedChild() == 1, 10000));
        // The long-click listener is called directly with position 0, and the dialog's positive
        // button confirms the delete.
        plans.getOnItemLongClickListener().onItemLongClick(plans, row, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The plan has to go from the controller first, and then from the local table and from the
        // list.
        assertTrue(Stands.waitFor(() -> s.elan.floorplan("ground") == null, 10000));
        assertTrue(Stands.waitFor(() -> FloorPlans.getAllFloorPlans().length == 0 && plans.getAdapter().getCount() == 0, 10000));
    }

    @Test
    public void placesDeviceOnRoomFloorPlan() throws Exception {
        ActivityConfiguration a = open();
        // Tab 3 is the pairing tab; the wait below lets its background loading finish first.
        a.tabHost.setCurrentTab(3);
        Stands.idle();
        PairDevicesFragment pair = (PairDevicesFragment) a.getSupportFragmentManager().a("3");
        // the rooms' loader is dropped once the rooms are in
        assertTrue(Stands.waitFor(() -> pair.s().b(1) == null, 10000));
        a.findViewById(R.id.controlBoxRight).performClick();
        // Pressing on before a room is chosen only shows the roomPairError toast.
        assertEquals(a.getString(R.string.roomPairError), ShadowToast.getTextOfLatestToast());
        // The room field opens a dialog listing rooms, and the item whose text is Living room is
        // clicked.
        a.findViewById(R.id.addPairNameEdit).performClick();
        Stands.idle();
        android.widget.ListAdapter rooms = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        for (int i = 0; i < rooms.getCount(); i++) {
            if (rooms.getItem(i).toString().equals("Living room")) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        }
        Stands.idle();
        a.findViewById(R.id.controlBoxRight).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityPair.class.getName(), next.getComponent().getClassName());
        ActivityPair p = Robolectric.buildActivity(ActivityPair.class, next).setup().get();
        View text = p.findViewById(R.id.pairTxt);
        // The gallery is read only after pairTxt turns invisible.
        assertTrue(Stands.waitFor(() -> text.getVisibility() == View.INVISIBLE, 10000));
        android.widget.Gallery gallery = (android.widget.Gallery) p.findViewById(R.id.pairGallery);
        int dev = -1;
        // The device with id 2 is found by id, not by position. If it were missing, dev would stay
        // -1.
        for (int i = 0; i < gallery.getAdapter().getCount(); i++) if (((Device2) gallery.getAdapter().getItem(i)).deviceId.equals("2")) dev = i;
        gallery.performItemClick(gallery.getAdapter().getView(dev, null, gallery), dev, 0);
        View image = p.findViewById(R.id.pairImage);
        // A single ACTION_DOWN at the image's centre places the chosen device. The room posted
        // afterwards must give 0.5, within 0.05, as that device's first coordinate.
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, image.getWidth() / 2f, image.getHeight() / 2f, 0));
        p.findViewById(R.id.controlBoxRight).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/api/rooms") != null, 10000));
        JSONObject room = new JSONObject(s.elan.lastBody("POST", "/api/rooms"));
        // The posted room's floor plan is the installed plan named ground.
        assertEquals("ground", room.getJSONObject("floorplan").getString("image"));
        assertEquals(0.5, room.getJSONObject("devices").getJSONObject("2").getJSONArray("coordinates").getDouble(0), 0.05);
    }

    /**
     * Builds each row's view until the text view textId shows name; fails the test when no row
     * does.
     */
    private static View row(ListView list, String name, int textId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View r = list.getAdapter().getView(i, null, list);
            if (((TextView) r.findViewById(textId)).getText().toString().equals(name)) return r;
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void choosesAndRemovesFavouriteDevice() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.favouriteBtn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityFavouriteSettings.class.getName(), next.getComponent().getClassName());
        ActivityFavouriteSettings a = Robolectric.buildActivity(ActivityFavouriteSettings.class, next).setup().get();
        ListView list = (ListView) a.findViewById(R.id.favouriteList);
        // The first press lists the devices to choose from, more than one. After Socket is
        // clicked, the second press saves the choice and leaves one favourite in the list.
        a.findViewById(R.id.controlBoxRight).performClick();
        assertTrue(Stands.waitFor(() -> list.getAdapter().getCount() > 1, 10000));
        View socket = row(list, "Socket", R.id.favouriteItemText);
        list.performItemClick(socket, 0, 0);
        a.findViewById(R.id.controlBoxRight).performClick();
        assertTrue(Stands.waitFor(() -> list.getAdapter().getCount() == 1, 10000));
        // Rows of the favourites list show their name in roomItemText, unlike the choice list's
        // favouriteItemText.
        View fav = row(list, "Socket", R.id.roomItemText);
        list.getOnItemLongClickListener().onItemLongClick(list, fav, 0, 0);
        // Confirming the long-click dialog removes the favourite, leaving the list empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stands.waitFor(() -> list.getAdapter().getCount() == 0, 10000));
    }
}
