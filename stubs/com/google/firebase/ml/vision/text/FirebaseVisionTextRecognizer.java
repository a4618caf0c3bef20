// Stand-in for Firebase ML Vision text recognition, which no registry serves: it hands the work
// on to Debian's tesseract and reads its TSV output back as blocks.
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionTextRecognizer {

    /**
     * The library's recognizer runs in the background and completes its Task later, while this
     * stub does all the work on the calling thread: it writes a PNG, waits for the tesseract
     * process to finish, and returns a Task that is already complete or already failed.
     */
    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        File png = null;
        try {
            png = File.createTempFile("vision", ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            List<FirebaseVisionText.TextBlock> blocks = readBlocks(new BufferedReader(
                    new InputStreamReader(tesseract.getInputStream(), StandardCharsets.UTF_8)));
            if (tesseract.waitFor() != 0) {
                throw new IOException("tesseract failed");
            }
            return Tasks.forResult(new FirebaseVisionText(blocks));
        } catch (Exception e) {
            return Tasks.forException(e);
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }

    /**
     * Columns: level page block paragraph line word left top width height confidence text. Words
     * (level 5) of one block form a block: words of a line joined by a space, lines by "\n".
     */
    private static List<FirebaseVisionText.TextBlock> readBlocks(BufferedReader tsv) throws IOException {
        List<FirebaseVisionText.TextBlock> blocks = new ArrayList<>();
        StringBuilder text = null;
        Rect box = null;
        String block = null;
        String line = null;
        for (String row; (row = tsv.readLine()) != null; ) {
            String[] f = row.split("\t");
            if (f.length < 12 || !f[0].equals("5") || f[11].trim().isEmpty()) {
                continue;
            }
            String lineOfWord = f[3] + "." + f[4];
            int left = Integer.parseInt(f[6]);
            int top = Integer.parseInt(f[7]);
            Rect word = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
            if (!f[2].equals(block)) {
                if (text != null) {
                    blocks.add(new FirebaseVisionText.TextBlock(text.toString(), box));
                }
                text = new StringBuilder(f[11]);
                box = word;
                block = f[2];
            } else {
                text.append(lineOfWord.equals(line) ? " " : "\n").append(f[11]);
                box.union(word);
            }
            line = lineOfWord;
        }
        if (text != null) {
            blocks.add(new FirebaseVisionText.TextBlock(text.toString(), box));
        }
        return blocks;
    }
}
