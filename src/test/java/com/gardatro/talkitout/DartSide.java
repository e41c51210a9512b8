/*
 * start builds the activity, hooks the messenger's Dart listener and settles the looper. Every
 * record passes through emit into out, the only state the tests read besides nonZeroSamples.
 * settle runs the tasks that are due and records started activities. idle, step and await also
 * sleep for real and move the looper clock, so worker threads and delayed posts make progress.
 */
package com.gardatro.talkitout;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

/**
 * The start's example: plays the Dart side. It starts MainActivity under Robolectric and sends the
 * calls of the file named by -Dcalls through the channel, one a line: "METHOD", "METHOD {JSON}",
 * "idle MS", "view PATH MIMETYPE", "# comment". Run only when named:
 * mvn -q test -Dtest=DartSide -Dcalls=FILE. The tests drive it the same way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DartSide.FloatAudioTrack.class)
public class DartSide {
    static final String CHANNEL = "flutter_native_channel";
    /**
     * The counter is static because the shadow has no reference to a DartSide; it sums the writes
     * of every float track.
     */
    static final AtomicLong nonZeroSamples = new AtomicLong();

    /** Robolectric's AudioTrack takes bytes only: floats go on as native-order bytes, paced. */
    @Implements(AudioTrack.class)
    public static class FloatAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
            // Each float takes four bytes in native order; for example, 160 floats become 640
            // bytes for the byte write.
            ByteBuffer bytes = ByteBuffer.allocate(size * 4).order(ByteOrder.nativeOrder());
            bytes.asFloatBuffer().put(data, offset, size);
            // Only the slice being written, from offset to offset + size, is counted.
            for (int i = offset; i < offset + size; i++) {
                if (data[i] != 0f) nonZeroSamples.incrementAndGet();
            }
            int written = native_write_byte(bytes.array(), 0, size * 4, AudioFormat.ENCODING_PCM_FLOAT, blocking);
            if (blocking) {
                try {
                    // At 16000 samples a second, a blocking write sleeps as long as its audio
                    // lasts; for example, 160 floats take 10 ms.
                    Thread.sleep(size * 1000L / 16000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, so a thread being stopped still sees it after
                    // the write.
                    Thread.currentThread().interrupt();
                }
            }
            // The byte write reports bytes; dividing by 4 turns that into the count of floats
            // written.
            return written / 4;
        }
    }

    /**
     * Replies and calls into Dart can be recorded from other threads, so emit and saw lock on this
     * list.
     */
    final List<String> out = new ArrayList<>();
    ActivityController<MainActivity> controller;
    BinaryMessenger messenger;
    boolean print;

    /** Starts MainActivity (with the given intent, if any) and listens for calls to Dart. */
    DartSide start(Intent intent) {
        // The counter is static and still holds the previous test's samples.
        nonZeroSamples.set(0);
        // setup() takes the activity through create, start and resume, so any launch intent is
        // handled before the messenger is taken.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartListener((channel, call, result) -> emit("to dart: " + call.method + " " + call.arguments));
        settle();
        return this;
    }

    void emit(String line) {
        synchronized (out) {
            out.add(line);
        }
        if (print) System.out.println(line);
    }

    /** Sends one Dart call; the reply is recorded whenever it comes. */
    void call(String method, String argsJson) throws Exception {
        // A null argsJson sends no arguments. Otherwise the top-level keys become the map; for
        // example, {"msg":"x"} gives msg=x.
        Map<String, Object> args = argsJson == null ? null : toMap(new JSONObject(argsJson));
        messenger.send(CHANNEL, new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object value) {
                emit("reply " + method + ": " + value);
            }

            public void error(String code, String message, Object details) {
                emit("error " + method + ": " + code + " " + message);
            }

            public void notImplemented() {
                emit("error " + method + ": notImplemented");
            }
        });
        // Replies posted to the main thread are recorded here; replies from worker threads may
        // come later, which await covers.
        settle();
    }

    /** One line of a calls file. */
    void line(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        // The first word picks the step. For example, "idle 1500" waits 1500 ms, "view /tmp/a.pdf
        // application/pdf" opens a file, and any other word is a method name followed by optional
        // JSON.
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : null;
        if (parts[0].equals("idle")) {
            idle(Long.parseLong(rest.trim()));
        } else if (parts[0].equals("view")) {
            String[] view = rest.split("\\s+");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // getAbsoluteFile turns a relative path into an absolute file Uri.
            intent.setDataAndType(Uri.fromFile(new File(view[0]).getAbsoluteFile()), view[1]);
            // With the class set, newIntent delivers the intent through the activity's
            // onNewIntent.
            intent.setClass(controller.get(), MainActivity.class);
            controller.newIntent(intent);
            settle();
        } else {
            call(parts[0], rest);
        }
    }

    /** MS of app time pass: the clock moves and background threads get that long for real. */
    void idle(long ms) throws InterruptedException {
        // Time passes in steps of at most 50 ms; for example, 120 ms runs as 50, 50 and 20, so
        // work posted from worker threads in one step runs in the next.
        for (long done = 0; done < ms; done += 50) {
            step(Math.min(50, ms - done));
        }
        emit("audio samples (non-zero): " + nonZeroSamples.get());
    }

    void step(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // The real sleep gives worker threads time. idleFor then moves the looper clock by the
        // same amount, so delayed posts fall due and run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** Lets time pass until a line starting with the text has come, for at most maxMs. */
    boolean await(String text, long maxMs) throws InterruptedException {
        // The check comes before each step, so a line already recorded returns at once; the wait
        // is counted in whole 50 ms steps.
        for (long done = 0; !saw(text) && done < maxMs; done += 50) {
            step(50);
        }
        return saw(text);
    }

    boolean saw(String text) {
        synchronized (out) {
            return out.stream().anyMatch(line -> line.startsWith(text));
        }
    }

    /** Runs what is posted to the main thread and reports the screens the app opened. */
    void settle() {
        // idle() runs only the tasks due now; delayed tasks wait for step.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened;
        while ((opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            emit("opened: " + describe(opened));
        }
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() + " " + intent.getData() + " " + intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // A nested Intent extra, such as a chooser's target, is described recursively
                // inside brackets.
                text.append(" ").append(key).append("=")
                        .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return text.toString();
    }

    static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) list.add(array.get(i));
                value = list;
            }
            map.put(key, value);
        }
        return map;
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) throw new IllegalArgumentException("name the calls file: -Dcalls=FILE");
        // Robolectric's log goes to stdout, so the app's log lines appear among the printed
        // records.
        ShadowLog.stream = System.out;
        print = true;
        start(null);
        for (String line : Files.readAllLines(new File(calls).toPath())) {
            line(line);
        }
        controller.get().finish();
    }
}
