/*
 * Builds a running price list from photographed price tags. The capture button takes a snapshot
 * from a Camera2BasicFragment in the same activity, or a gallery image arrives through
 * onActivityResult, and either image goes to the on-device text recognizer. When recognition
 * succeeds, displayTextFromImage guesses a name and a price from the text blocks and appends a new
 * selected ItemView. The add and remove buttons change the selected row's count, and the total is
 * recomputed from every row. The list is written to a private file on stop and read back on start
 * when it is empty.
 */
package com.brilevio.priceadder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ListFragment extends Fragment {

    /**
     * These request codes tell the camera-app result apart from the gallery pick in
     * onActivityResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int PICK_IMAGE = 2;
    Bitmap imageBitmap;
    /**
     * Holds the last picked gallery image; detectTextFromImage reads it.
     */
    Uri imageUri;
    public static boolean got = false;
    private Button captureImageBtn;
    private Button clearButton;
    public TextView textView;
    public TextView totalView;
    private Button add;
    private Button remove;
    private ViewGroup list;
    private ScrollView scroll;
    public ImageView imageView;
    /**
     * The highlighted row that add and remove act on; it is null before any row exists and after
     * the last row is removed.
     */
    private ItemView selected;

    public TextView nameView;
    public TextView priceView;

    /**
     * Rows in display order, kept in step with the children of list; updateTotal and saveToFile
     * iterate it.
     */
    ArrayList<ItemView> items = new ArrayList<>();

    public ListFragment() {
        // Required empty public constructor
    }

    public static ListFragment newInstance() {
        return new ListFragment();
    }

    /**
     * Views are found through the activity rather than through this fragment's view, so these ids
     * must be in the activity's view hierarchy by the time the view is created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        captureImageBtn = getActivity().findViewById(R.id.capture_image);
        remove = getActivity().findViewById(R.id.remove);
        add = getActivity().findViewById(R.id.add);
        clearButton = getActivity().findViewById(R.id.gallery);
        imageView = getActivity().findViewById(R.id.image_view);
        textView = getActivity().findViewById(R.id.text_display);
        totalView = getActivity().findViewById(R.id.total);
        list = getActivity().findViewById(R.id.list);
        scroll = getActivity().findViewById(R.id.scroll);
        nameView = getActivity().findViewById(R.id.name);
        priceView = getActivity().findViewById(R.id.price);


        captureImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detectTextFromCam();

            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                add();
            }
        });

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remove();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();

            }
        });
    }

    /**
     * The list is cleared only after confirmation. YES empties both the item list and the
     * displayed rows, and updateTotal then shows 0.00.
     */
    public void clear() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Confirm");
        builder.setMessage("Are you sure you want to remove everything from the list?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                items.clear();
                list.removeAllViews();
                updateTotal();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Loading only when items is empty stops a start that follows onStop from appending the saved
     * rows to the rows still held in memory.
     */
    @Override
    public void onStart() {
        super.onStart();
        System.out.println("-----------------Start");
        if(items.isEmpty()) {
            readFromFile();
        }
    }

    /**
     * The current rows are written each time the fragment stops, so the next start can restore
     * them.
     */
    @Override
    public void onStop() {
        super.onStop();
        saveToFile();
    }

    /**
     * Lowers the selected row's count while it is above 1; at 1 the row itself is removed and the
     * selection moves to the last remaining row. For example, a count of 3 goes to 2, then 1, and
     * the next press drops the row.
     */
    private void remove() {
        if(selected != null) {
            if(selected.num > 1) {
                selected.decrement();
            }
            else {
                list.removeView(selected);
                items.remove(selected);
                if(!items.isEmpty()) {
                    selected = items.get(items.size() - 1);
                    selected.select();
                }
                else {
                    selected = null;
                }
            }
            updateTotal();
        }
    }

    /**
     * Only the selected row's count goes up; with nothing selected the press has no effect.
     */
    private void add() {
        if(selected != null) {
            selected.increment();
            updateTotal();
        }
    }

    private void dispatchGalleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
    }

    /**
     * The camera intent is started only if some app resolves it; otherwise nothing happens.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A camera result carries a small bitmap in the "data" extra and is only displayed. A
        // gallery result gives a content URI that is shown and then run through text detection.
        if (resultCode == getActivity().RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                Bundle extras = data.getExtras();
                imageBitmap = (Bitmap) extras.get("data");
                imageView.setImageBitmap(imageBitmap);
            }
            else if (requestCode == PICK_IMAGE) {
                System.out.println("GOT PICTURE");
                imageUri = data.getData();

                imageView.setImageURI(imageUri);



                // Detection reads the image again from imageUri, not from what the ImageView
                // shows.
                detectTextFromImage();
            }
        }
    }




    /**
     * Recognition runs asynchronously, so displayTextFromImage runs later, on success only. A
     * failed recognition or an exception while converting the bitmap leaves the list unchanged and
     * shows no message.
     */
    private void detectTextFromCam() {

        List<Fragment> frags =  getActivity().getSupportFragmentManager().getFragments();
        Bitmap bm = null;
        if(frags != null) {
            for (Fragment f : frags) {
                System.out.println("------CLASS" + f.getClass());

                // If more than one camera fragment is present, the snapshot from the last one in
                // the list is used.
                if (f instanceof Camera2BasicFragment) {
                    bm = ((Camera2BasicFragment) f).snap();
                }
            }
        }
        // With no snapshot the method does nothing, not even a message.
        if(bm != null) {
            imageView.setImageBitmap(bm);
            System.out.println("-----------bitmap: " + bm.getWidth() + " " + bm.getHeight());
            try {
                System.out.println("---------------CONVERTING");
                FirebaseVisionImage im = FirebaseVisionImage.fromBitmap(bm);
                FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance()
                        .getOnDeviceTextRecognizer();

                detector.processImage(im)
                                .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                                    @Override
                                    public void onSuccess(FirebaseVisionText firebaseVisionText) {
                                        displayTextFromImage(firebaseVisionText);
                                    }
                                })
                                .addOnFailureListener(
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                            }
                                        });
                // MainActivity.nextBitmap is reset as soon as the request is queued, before any
                // result arrives.
                MainActivity.nextBitmap = null;
            } catch (Exception e) {
            }
        }
    }



    private void detectTextFromImage() {
        try{
            // fromFilePath loads the image behind imageUri, which onActivityResult sets just
            // before calling this.
            FirebaseVisionImage firebaseVisionImage = FirebaseVisionImage.fromFilePath(getActivity(), imageUri);
            FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance()
                    .getOnDeviceTextRecognizer();

            detector.processImage(firebaseVisionImage)
                            .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                                @Override
                                public void onSuccess(FirebaseVisionText firebaseVisionText) {
                                    displayTextFromImage(firebaseVisionText);
                                }
                            })
                            .addOnFailureListener(
                                    new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                        }
                                    });
        }
        catch (Exception e){
        }

    }

    /**
     * Counts lines as one plus the number of newline characters. For "a\nb\n" the search finds
     * newlines at 1 and 3, so lines reaches 3, and the trailing newline still counts. When indexOf
     * returns -1, pos becomes 0 and the loop ends. A null or empty string gives 0.
     */
    public static int countLines(String str) {
        if(str == null || str.isEmpty())
        {
            return 0;
        }
        int lines = 1;
        int pos = 0;
        while ((pos = str.indexOf("\n", pos) + 1) != 0) {
            lines++;
        }
        return lines;
    }

    /**
     * Returns true when letters are strictly more than half of the characters. For example, "ab1"
     * passes (2 > 1.5) but "ab12" fails (2 > 2 is false); an empty string gives false.
     */
    public static boolean isText(final String text) {
        int len = text.length();
        int letterCount = 0;

        for(int i=0; i<text.length(); i++) {
            if(Character.isLetter(text.charAt(i))) {
                letterCount++;
            }
        }

        if(letterCount > len / 2.0) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Each text block is judged as a price or a name candidate by its first line. Among candidates
     * of each kind, the block with the greatest height per line wins, so the largest print is
     * preferred. A row is added only if at least one price was found.
     */
    private void displayTextFromImage(FirebaseVisionText firebaseVisionText) {

        List<FirebaseVisionText.TextBlock> blockList = firebaseVisionText.getTextBlocks();

        textView.setText("");
        if (blockList.size() == 0) {
            Toast.makeText(getActivity(), "NO TEXT DETECTED", Toast.LENGTH_SHORT).show();
        } else {
            String bestName = "?";
            int bestPrice = 0;
            float currentMaxFontName = 0;
            float currentMaxFontPrice = 0;
            boolean foundPrice = false;


            for (FirebaseVisionText.TextBlock block : firebaseVisionText.getTextBlocks()) {
                String text = block.getText();

                //------------- get best guess for name

                Rect bb = block.getBoundingBox();
                int boxHeight = bb.height();
                int nLines = countLines(text);
                // Height per line stands in for print size; for example, a 120-pixel box holding 3
                // lines gives 40.
                float fontSize = (float)boxHeight / nLines;

                int nameEndPos = text.indexOf("\n");
                String name; // string that contains just the name (first line)
                if(nameEndPos > -1) {
                    name = text.substring(0, nameEndPos);
                }
                else {
                    name = text;
                }



                System.out.println("---TEXT: " + fontSize + " : " + text);
                char[] firstLineChars = name.toCharArray();
                String construct = "";
                for (char c : firstLineChars) {
                    if (c == '%') {
                        construct = "";
                        break;
                    }
                    if( Character.isDigit(c)) {
                        construct += c;
                    }
                    else if(c == 'I' || c == 'i') {
                        construct += "1";
                    }
                    else if(c == 'O' || c == 'o' || c == 'Q') {
                        construct += "0";
                    }

                }
                // see if there are too much letters to make a price
                if(name.length() - construct.length() > 2) {
                    // For example, "Milk 2L" keeps "12" (the i becomes 1) but drops five
                    // characters, so it is not taken as a price.
                    construct = "";
                }
                System.out.println("CONSTRUCT: " + construct);

                // add missing zeros
                if(construct != "" && construct.length() < 3) {
                    // One or two digits are read as whole units: "3" becomes "300", which is 3.00,
                    // and "12" becomes "1200", which is 12.00.
                    construct += "00";
                }


                // check if it is text or number

                int priceValue = 0;
                // An empty digit string, or one too long for an int, fails to parse and leaves
                // priceValue at 0, which the range check below treats as text.
                try {
                    priceValue = Integer.parseInt(construct);
                }
                catch (Exception e) {
                }
                // Only values from 6 to 89999 hundredths (0.06 to 899.99) count as prices.
                // Anything else, including 0 from a failed parse, becomes a name candidate.
                if (priceValue <= 5 || priceValue >= 90000) { // item is text


                    // A name candidate uses the whole block with its line breaks turned into
                    // spaces, not just the first line.
                    name = text.replace("\n", " ");
                    name = name.replace("\r", " ");
                    char[] nameChars = name.toCharArray();
                    int letterCount = 0;
                    for (char c : nameChars) {
                        if (Character.isLetter(c) || Character.isSpaceChar(c)) {
                            letterCount++;
                        }
                    }
                    String check = name.toLowerCase();
                    System.out.println("len " + name.length() + " count " + letterCount);
                    // Blocks with promotional wording are never used as names. The length limits
                    // make "save", "cheap" and "new" reject only blocks that are little more than
                    // that word.
                    if ((check.contains("mix") && check.contains("match")) ||
                    (check.contains("super") && check.contains("saver")) || (check.contains("any") && check.contains("for")) ||
                            (check.contains("price")) || (check.contains("while") && check.contains("stock")) ||
                            (check.contains("limited") && check.contains("stock")) ||  (check.contains("save") && check.length() < 7) ||
                            (check.contains("cheap") && check.length() < 8) || (check.contains("discount")) ||
                            (check.contains("new") && check.length() < 5)) {
                        // seems like not text
                    } else if (name.length() - letterCount > name.length() / 3.0) {
                        // Reached when more than a third of the characters are neither letters nor
                        // spaces, for example 4 digits in 10 characters (4 > 3.33). Such blocks
                        // are dropped.
                        System.out.println("not letters");

                    } else {
                        // Long names are cut to 25 characters, then trimmed back to the last space
                        // beyond index 1, so no word is split partway.
                        if (name.length() > 25) {
                            name = name.substring(0, 25);
                            int lastSpace = name.lastIndexOf(' ');
                            if(lastSpace > 1) {
                                name = name.substring(0, lastSpace);
                            }
                        }
                        // Strict greater-than keeps the earlier block when two have the same print
                        // size; prices follow the same rule.
                        if(fontSize > currentMaxFontName) {
                            bestName = name;
                            currentMaxFontName = fontSize;
                        }
                    }
                } else { // item is number
                    System.out.println("IS NUM");
                    if(fontSize > currentMaxFontPrice) {
                        bestPrice = priceValue;
                        currentMaxFontPrice = fontSize;
                    }
                    // One price from any block is enough to add a row; if no block passed as a
                    // name, the name stays "?".
                    foundPrice = true;
                }
            }

            if(!foundPrice) {
                Toast.makeText(getActivity(), "PRICE NOT DETECTED", Toast.LENGTH_SHORT).show();
            } else {
                // The new row is appended, filled in and highlighted, then becomes the selection.
                // Its click listener moves the highlight and the selection to whichever row is
                // tapped.
                ItemView item = new ItemView(getActivity());
                items.add(item);
                list.addView(item);
                item.setValues(this, bestName, bestPrice);
                item.select();
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemView clicked = (ItemView) v;
                        if(selected != null) {
                            selected.deselect();
                        }
                        clicked.select();
                        selected = clicked;
                    }
                });
                // call deselect before overwriting variable
                if(selected != null) {
                    selected.deselect();
                }
                selected = item;

                updateTotal();

                // The scroll is posted so it runs after the new row has been laid out and is part
                // of the scrollable height.
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }
    }

    /**
     * Turns an amount in hundredths into a decimal string: 7 gives "0.07", 45 gives "0.45", and
     * 1205 gives 12 and "5", which is padded to "12.05".
     */
    public static String formatPrice(int price) {
        if(price < 10) {
            return "0.0" + String.valueOf(price);
        }
        else if(price < 100) {
            return "0." + String.valueOf(price);
        }
        else {
            int firstPart = price / 100;
            String secondNumber = "" + (price % 100);
            if(secondNumber.length() == 1) {
                secondNumber = "0" + secondNumber;
            }
            return String.valueOf(firstPart) + "." + secondNumber;
        }
    }

    /**
     * Sums price times count over every row, in hundredths. For example, 250 x 2 plus 99 x 1 gives
     * 599, shown as "5.99".
     */
    public void updateTotal() {int sum = 0; for(ItemView v : items) { sum += v.price * v.num; }
        totalView.setText(formatPrice(sum));
    }

    /**
     * Each row becomes a line price#count#name in the app-private list.txt, which is replaced on
     * each save; any write error is only logged.
     */
    private void saveToFile() {
        System.out.println("Writing!");
        try
        {
            PrintWriter pw = new PrintWriter(getContext().openFileOutput("list.txt", Context.MODE_PRIVATE));
            for(ItemView i : items) {
                pw.print(i.price); pw.print('#');
                pw.print(i.num); pw.println("#" + i.itemName);
            }
            pw.close();
        }
        catch (Exception e)
        {
            System.out.println("ERROR WRITING");
        }
    }

    /**
     * Restores rows from list.txt in file order, appending and selecting each in turn, so the row
     * from the last line ends up selected. A missing file just leaves the list empty, and the
     * total is refreshed in either case.
     */
    private void readFromFile() {
        try (InputStream inputStream = getContext().openFileInput("list.txt")) {
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    // Lines whose first two fields do not parse as integers are skipped. The name
                    // is all after the second '#', so it may hold '#' itself.
                    String[] args = receiveString.split("#", 3);
                    int pr;
                    int n;
                    try {
                        pr = Integer.parseInt(args[0]);
                        n = Integer.parseInt(args[1]);
                    } catch(Exception e) {
                        continue;
                    }


                    // Rows are rebuilt with the same steps displayTextFromImage uses to add a row,
                    // plus the saved count.
                    ItemView item = new ItemView(getActivity());
                    items.add(item);
                    list.addView(item);
                    item.select();
                    item.setValues(this, args[2], pr);
                    // setValues leaves num at 1 with an empty label; setNum then applies the saved
                    // quantity and updates the label.
                    item.setNum(n);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ItemView clicked = (ItemView) v;
                            if (selected != null) {
                                selected.deselect();
                            }
                            clicked.select();
                            selected = clicked;
                        }
                    });
                    // call deselect before overwriting variable
                    if (selected != null) {
                        selected.deselect();
                    }
                    selected = item;
                }
            }
        }
        catch (FileNotFoundException e) {
            System.out.println("FILE NOT FOUND");
        } catch (IOException e) {
            System.out.println("CANNOT READ FILE");
        }

        updateTotal();
    }
}
