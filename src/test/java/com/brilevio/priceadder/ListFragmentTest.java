/*
 * Drives the whole app through Start.start() under Robolectric and checks the list fragment by its
 * views. Rows come from list.txt in the app's files as "cents#count#name" lines, and the total
 * view shows the sum of price times count. Buttons are clicked with the main looper idled
 * afterwards, so posted work finishes first. read calls the private displayTextFromImage by
 * reflection with hand-built blocks, which tests the choice of name and price without tesseract.
 * pick goes through onActivityResult and the recognizer.
 */
package com.brilevio.priceadder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListFragmentTest {

    private ActivityController<MainActivity> controller;
    private ListFragment list;

    /**
     * The file the fragment reads at start and writes on stop; start writes it before the activity
     * is built, so the fragment's first read sees it.
     */
    private File saved() {
        return RuntimeEnvironment.getApplication().getFileStreamPath("list.txt");
    }

    /** Starts the app as Start does, with the given list.txt in its files, or none. */
    private void start(String file) throws Exception {
        // With null no file is written and the list starts empty, which is why the scan test sees
        // a total of 0.00.
        if (file != null) {
            Files.write(saved().toPath(), file.getBytes());
        }
        controller = Start.start();
        list = (ListFragment)controller.get().getSupportFragmentManager().findFragmentById(R.id.list_container);
    }

    private String total() {
        return ((TextView)controller.get().findViewById(R.id.total)).getText().toString();
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        // Idling runs what the click posted to the main thread, such as dialogs and recognizer
        // results, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean selected(int row) {
        // A row's selection shows only as its ribbon colour, so the check compares that colour
        // with item_selected.
        int colour = ((ColorDrawable)list.items.get(row).ribbon.getBackground()).getColor();
        return colour == controller.get().getColor(R.color.item_selected);
    }

    private void answer(int button) {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each block is "text@height"; gives the new row as "name price", or the toast when none is added. */
    private String read(String... blocks) throws Exception {
        List<FirebaseVisionText.TextBlock> text = new ArrayList<>();
        for (String block : blocks) {
            String[] parts = block.split("@");
            // Each block gets a box 100 wide from the top whose height is the number after '@', so
            // height is the only geometry that varies.
            text.add(new FirebaseVisionText.TextBlock(parts[0], new Rect(0, 0, 100, Integer.parseInt(parts[1]))));
        }
        int before = list.items.size();
        // Reflection reaches the private method and passes it the built text directly, with no
        // image or tesseract involved.
        Method display = ListFragment.class.getDeclaredMethod("displayTextFromImage", FirebaseVisionText.class);
        display.setAccessible(true);
        display.invoke(list, new FirebaseVisionText(text));
        // An unchanged row count means nothing was added, so the latest toast gives the reason.
        if (list.items.size() == before) {
            return ShadowToast.getTextOfLatestToast();
        }
        ItemView row = list.items.get(before);
        // Gives e.g. "? 1.99"; in the price-only cases the row's name holds '?'.
        return row.itemName + " " + ListFragment.formatPrice(row.price);
    }

    /** Picks a PNG of white paper with each line drawn larger than the one before. */
    private void pick(String... lines) throws Exception {
        // For two lines, the text sizes are 60 and 120 at baselines 120 and 320, so the second
        // line is the taller block.
        Bitmap tag = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tag);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        for (int i = 0; i < lines.length; i++) {
            paint.setTextSize(60 + 60 * i);
            canvas.drawText(lines[i], 40, 120 + 200 * i, paint);
        }
        File png = new File(controller.get().getCacheDir(), "tag.png");
        try (OutputStream out = new FileOutputStream(png)) {
            tag.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Calls onActivityResult as the gallery picker would, with a file Uri for the PNG, then
        // idles so the recognizer's result reaches the fragment.
        list.onActivityResult(ListFragment.PICK_IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startReadsTheSavedRows() throws Exception {
        // The 'x' row has no numeric price and is skipped, and '#' survives in the last name, so
        // only the first two '#' split fields. 199*2 + 50 = 448 cents gives 4.48, and the last row
        // loaded is selected.
        start("199#2#Milk\nx#1#Bad\n50#1#No#5 Soap\n");
        assertEquals(2, list.items.size());
        assertEquals("2x", list.items.get(0).tNum.getText().toString());
        assertEquals("No#5 Soap", list.items.get(1).tName.getText().toString());
        assertEquals("4.48", total());
        assertTrue(selected(1));
        assertFalse(selected(0));
    }

    @Test
    public void scanHandsThePreviewToTextRecognition() throws Exception {
        start(null);
        assertEquals("0.00", total());
        // The preview is shifted up by a negative offset when measured for the 1080:1440 ratio
        // that Start's camera gives it.
        assertTrue(((AutoFitTextureView)controller.get().findViewById(R.id.texture)).offset < 0);
        // Scanning snaps the preview's frame, which holds no text here, so the toast reports none.
        click(R.id.capture_image);
        assertEquals("NO TEXT DETECTED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutThePermissionThePreviewAsksForIt() throws Exception {
        start(null);
        // Denying after start and then pausing and resuming makes onResume call openCamera again,
        // which now requests the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aPickedImageAddsItsNameAndPrice() throws Exception {
        start(null);
        // "1.99" is drawn larger than "Milk", so it is the taller block; the new row is selected
        // and the total becomes 1.99.
        pick("Milk", "1.99");
        assertEquals("Milk", list.items.get(0).tName.getText().toString());
        assertEquals("1.99", list.items.get(0).tPrice.getText().toString());
        assertTrue(selected(0));
        assertEquals("1.99", total());
        // A name alone adds no row, and the fragment shows a toast instead.
        pick("Milk");
        assertEquals("PRICE NOT DETECTED", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.items.size());
    }

    @Test
    public void aTappedRowBecomesTheSelectedOne() throws Exception {
        start("199#1#Milk\n50#1#Soap\n");
        // The click moves the selection away from the last row loaded, which start had selected.
        list.items.get(0).performClick();
        assertTrue(selected(0));
        assertFalse(selected(1));
    }

    @Test
    public void addCountsTheSelectedRowUp() throws Exception {
        start("199#1#Milk\n");
        // Add raises the selected row's count: 199*2 = 398 cents gives 3.98.
        click(R.id.add);
        assertEquals("2x", list.items.get(0).tNum.getText().toString());
        assertEquals("3.98", total());
    }

    @Test
    public void removeCountsDownThenDropsTheRow() throws Exception {
        start("199#2#Milk\n100#1#Bread\n50#1#Soap\n");
        list.items.get(0).performClick();
        // Milk drops from 2 to 1 and its count label empties, so a count of 1 shows no label; the
        // total is 199+100+50 = 349 cents.
        click(R.id.remove);
        assertEquals("", list.items.get(0).tNum.getText().toString());
        assertEquals("3.49", total());
        // At a count of 1, remove deletes the row; Soap, now the last row, is selected, and 100+50
        // = 150 cents remains.
        click(R.id.remove);
        assertEquals(2, list.items.size());
        assertTrue(selected(1));
        assertFalse(selected(0));
        assertEquals("1.50", total());
    }

    @Test
    public void clearEmptiesTheListOnlyOnYes() throws Exception {
        start("199#1#Milk\n");
        // The button with id gallery opens the clear dialog, and answer presses one of that
        // dialog's buttons.
        click(R.id.gallery);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list.items.size());
        click(R.id.gallery);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.items.size());
        assertEquals("0.00", total());
    }

    @Test
    public void stopSavesTheRowsThatTheNextStartReads() throws Exception {
        start("199#1#Milk\n");
        click(R.id.add);
        // Stopping writes the rows back as "cents#count#name", and a new activity on the same
        // files reads them again, totalling 3.98.
        controller.pause().stop();
        assertEquals("199#2#Milk\n", new String(Files.readAllBytes(saved().toPath())));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("3.98", total());
    }

    @Test
    public void formatPriceWritesHundredths() {
        // Prices are whole cents, padded to two digits after the point, e.g. 7 gives 0.07.
        assertEquals("0.07", ListFragment.formatPrice(7));
        assertEquals("0.42", ListFragment.formatPrice(42));
        assertEquals("12.05", ListFragment.formatPrice(1205));
    }

    @Test
    public void countLinesCountsNewlinesPlusOne() {
        // Null and empty text count as no lines, and a trailing newline still adds one.
        assertEquals(0, ListFragment.countLines(null));
        assertEquals(0, ListFragment.countLines(""));
        assertEquals(1, ListFragment.countLines("a"));
        assertEquals(2, ListFragment.countLines("a\n"));
    }

    @Test
    public void onlyTheFirstLineOfABlockIsReadAsAPrice() throws Exception {
        start(null);
        assertEquals("? 1.99", read("1,99@40"));
        assertEquals("? 1.09", read("I,O9@40"));
        assertEquals("? 2.00", read("2@40"));
        assertEquals("? 1.00", read("50%@90", "1,00@40"));
        assertEquals("? 1.00", read("Coca 199@90", "1,00@40"));
        assertEquals("? 1.00", read("Milk\n3,99@90", "1,00@40"));
        assertEquals("PRICE NOT DETECTED", read("0,05@40", "999,99@40"));
    }

    @Test
    public void theTallestPlainNameAndPriceWin() throws Exception {
        start(null);
        // The test expects Fresh Milk rather than the taller Super Saver, and 3,99 from the
        // tallest block, whose second line "Now" is not read.
        assertEquals("Fresh Milk 3.99", read("Fresh Milk@60", "Soap@30", "Super Saver@90", "2,49@50", "3,99\nNow@120"));
        // The expected name ends after "From", so long names come back shortened.
        assertEquals("Organic Whole Milk From 1.99", read("Organic Whole Milk From Happy Cows@40", "1,99@40"));
    }
}
