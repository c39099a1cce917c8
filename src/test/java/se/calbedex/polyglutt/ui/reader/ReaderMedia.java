package se.calbedex.polyglutt.ui.reader;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import se.calbedex.polyglutt.R;

/**
 * Test helper for the reader's audio and video: waits that keep the simulated clock in step with
 * real time (ExoPlayer loads and plays on its own threads, as on a device), the audio output, and
 * the language segments.
 */
final class ReaderMedia {

    private ReaderMedia() {
    }

    /** Runs the main looper in step with real time until the condition holds; false after the timeout. */
    static boolean waitInRealTime(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long start = System.nanoTime();
        long counted = 0;
        while (!condition.getAsBoolean()) {
            if (counted > timeoutMillis) {
                return false;
            }
            Thread.sleep(10);
            long step = (System.nanoTime() - start) / 1000000 - counted;
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            counted += step;
        }
        return true;
    }

    /** Collects the PCM data that reaches the audio output from now on. */
    static ByteArrayOutputStream audioOutput() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> output.write(data, 0, data.length));
        return output;
    }

    /** The first bytes of the PCM data of a book's WAV file on the stand-in server. */
    static byte[] recording(String book, String file, int length) throws Exception {
        byte[] wav = Files.readAllBytes(Path.of("stubs/server/data/books", book, "OEBPS", file));
        return Arrays.copyOfRange(wav, 44, 44 + length);
    }

    /** True when the output holds these bytes. */
    static boolean played(ByteArrayOutputStream output, byte[] recording) {
        byte[] out = output.toByteArray();
        for (int i = 0; i + recording.length <= out.length; i++) {
            if (Arrays.equals(out, i, i + recording.length, recording, 0, recording.length)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the sentence highlighted in the reader's spread to the list when it is a new one. */
    static void noteHighlight(Activity reader, List<String> highlights) {
        for (String line : ReaderScreens.describe(reader)) {
            String sentence = line.startsWith("highlighted: ") ? line.substring("highlighted: ".length()) : null;
            if (sentence != null && (highlights.isEmpty() || !highlights.get(highlights.size() - 1).equals(sentence))) {
                highlights.add(sentence);
            }
        }
    }

    /** The language segment of the reader's menu that shows this short name. */
    static View languageSegment(Activity reader, String shortName) {
        return find(reader.findViewById(R.id.language_segmented_control), shortName);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
