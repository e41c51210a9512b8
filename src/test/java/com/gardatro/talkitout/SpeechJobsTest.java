/*
 * preload_model loads the encoder and decoder after a delay, and reset_spkid and reset_speed set
 * the voice and speed. play_audio_track sends one sentence of phoneme ids, which is answered with
 * an inference_result call into Dart, played through AudioTrack and appended to that sentence's
 * WAV file. The expected sizes follow from 8 × 0.5 / speed frames a phoneme and 160 samples a
 * frame.
 */
package com.gardatro.talkitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardatro.talkitout.utils.TtsEngine;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The speech jobs through MainActivity's channel, on the models in models/. The engine's state is
 * static and outlives a test, as it outlives an activity: the first test runs before any model is
 * loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DartSide.FloatAudioTrack.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpeechJobsTest {
    /**
     * The msg string decodes to encpath models/enc.onnx and decpath models/dec.onnx, read relative
     * to the working directory.
     */
    static final String PRELOAD = "{\"msg\":\"{\\\"encpath\\\":\\\"models/enc.onnx\\\",\\\"decpath\\\":\\\"models/dec.onnx\\\"}\"}";

    @After
    public void stop() {
        // Stopping after each test keeps one test's playback and sentences from adding samples to
        // the next.
        TtsEngine.stop();
    }

    static String play(String line, boolean end, File wav, int... phns) throws Exception {
        // isempty is true only when there are no phoneme ids; the ids travel beside msg as the
        // phns array.
        JSONObject msg = new JSONObject().put("lineinfo", line).put("isempty", phns.length == 0)
                .put("isend", end).put("txtcontent", "text " + line).put("filepath", wav.getPath());
        return new JSONObject().put("msg", msg.toString()).put("phns", new JSONArray(phns)).toString();
    }

    static String file(File wav) {
        return "{\"msg\":\"{\\\"filepath\\\":\\\"" + wav + "\\\"}\"}";
    }

    DartSide speaking(double speed) throws Exception {
        DartSide dart = new DartSide().start(null);
        dart.call("preload_model", PRELOAD);
        JSONArray spk = new JSONArray();
        // These are 512 nonzero values, running 0.0005, 0.0015 … 0.0495 and starting again every
        // 50 entries.
        for (int i = 0; i < 512; i++) spk.put(0.001 * (i % 50) + 0.0005);
        dart.call("reset_spkid", new JSONObject().put("msg", "{\"spkid\":\"v1\",\"speed\":0.5}")
                .put("embs_spk", spk).put("embs_lang", new JSONArray("[0.1,0.2,0.3,0.45]")).toString());
        // Speed 0.5 keeps 8 frames a phoneme (8 × 0.5 / 0.5); speed 2 gives 2.
        dart.call("reset_speed", "{\"msg\":\"{\\\"speed\\\":" + speed + "}\"}");
        return dart;
    }

    @Test
    public void a_stopAndResetDropAWaitingPreload() throws Exception {
        DartSide dart = new DartSide().start(null);
        dart.call("preload_model", PRELOAD);
        dart.call("stop_audio_track", null);
        dart.call("preload_model", PRELOAD);
        dart.call("reset_audio_track", null);
        // 5.5 s is past the preload delay. Because stop and reset dropped the waiting load, no
        // model was copied and nothing played.
        dart.idle(5500);
        assertEquals("[reply preload_model: true, reply stop_audio_track: true, reply preload_model: true, "
                + "reply reset_audio_track: true, audio samples (non-zero): 0]", dart.out.toString());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "en_enc_f16.onnx").exists());
    }

    @Test
    public void ab_aModelThatFailsToLoadAnswersEachSentenceWithoutAudio() throws Exception {
        DartSide dart = new DartSide().start(null);
        // pom.xml is not a model, so loading fails. Each sentence must still be answered, with no
        // audio; new File("") gives an empty file path.
        dart.call("preload_model", PRELOAD.replace("models/enc.onnx", "pom.xml"));
        dart.call("play_audio_track", play("1", false, new File(""), 3, 5));
        assertTrue(dart.await("to dart: inference_result 1", 20000));
        dart.call("play_audio_track", play("2", true, new File(""), 8));
        assertTrue(dart.await("to dart: inference_result 2", 20000));
        assertEquals(0, DartSide.nonZeroSamples.get());
    }

    @Test
    public void b_preloadCopiesAndLoadsTheModelsAfterFiveSeconds() throws Exception {
        DartSide dart = new DartSide().start(null);
        dart.call("preload_model", PRELOAD);
        assertTrue(dart.saw("reply preload_model: true"));
        // At 4.5 s nothing has been copied yet; by 7.5 s the decoder copy has its source's size.
        dart.idle(4500);
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "en_enc_f16.onnx").exists());
        dart.idle(3000);
        assertEquals(Files.size(new File("models/dec.onnx").toPath()), new File(RuntimeEnvironment.getApplication().getFilesDir(), "en_dec_f16.onnx").length());
    }

    @Test
    public void c_speechIsPlayedAndItsChunksWrittenAsOneFloatWav() throws Exception {
        DartSide dart = speaking(0.5);
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "speech.wav");
        // The save is sent before either sentence is done; its reply must wait until sentence 2,
        // the end sentence, has been written.
        dart.call("play_audio_track", play("1", false, wav, 3, 5, 8, 13, 21));
        dart.call("play_audio_track", play("2", true, wav, 34, 55, 89));
        dart.call("save_audio_file", file(wav));
        assertTrue(dart.await("reply save_audio_file: " + wav, 20000));
        assertTrue(dart.await("to dart: inference_result 2", 5000));
        assertTrue(dart.saw("to dart: inference_result 1"));
        // Lets the paced playback of all 10240 samples (0.64 s) finish before they are counted.
        dart.idle(3000);
        // 8 phonemes, 8 frames each at scale 0.5 (voice) * 1 / 0.5 (speed) = 1, 160 samples a frame.
        int samples = 8 * 8 * 160;
        assertEquals(samples, DartSide.nonZeroSamples.get());

        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 8 × 8 × 160 = 10240 floats at 4 bytes each make 40960 bytes of data; with the 44-byte
        // header that is 41004 bytes.
        assertEquals(44 + samples * 4, bytes.limit());
        assertEquals("RIFF", new String(bytes.array(), 0, 4));
        assertEquals(36 + samples * 4, bytes.getInt(4));
        // Format 3 is IEEE float, here at 16000 Hz and 32 bits a sample.
        assertEquals(3, bytes.getShort(20));
        assertEquals(16000, bytes.getInt(24));
        assertEquals(32, bytes.getShort(34));
        assertEquals(samples * 4, bytes.getInt(40));
        // Sample 100 must exceed 0.01 in size, so the file holds audio rather than zeros.
        assertTrue(Math.abs(bytes.getFloat(44 + 4 * 100)) > 0.01f);
    }

    @Test
    public void d_fasterSpeedGivesShorterAudioAndAnEmptyEndStillEndsTheFile() throws Exception {
        DartSide dart = speaking(2.0);
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fast.wav");
        dart.call("play_audio_track", play("1", false, wav, 3, 5, 8, 13, 21));
        // The end sentence has no phonemes but still closes the file: 5 × 2 × 160 × 4 + 44 = 6444
        // bytes.
        dart.call("play_audio_track", play("2", true, wav));
        assertTrue(dart.await("to dart: inference_result 2", 20000));
        // Speed 2 is stored as 0.5, and 0.5 * 0.5 gives 2 frames a phoneme.
        assertEquals(44 + 5 * 2 * 160 * 4, wav.length());
        dart.call("save_audio_file", file(wav));
        dart.call("save_audio_file", file(new File(RuntimeEnvironment.getApplication().getFilesDir(), "other.wav")));
        assertTrue(dart.saw("reply save_audio_file: " + wav));
        // other.wav was never written, so it is answered with an empty path; contains compares
        // whole lines.
        assertTrue(dart.out.contains("reply save_audio_file: "));

        File next = new File(wav.getParent(), "next.wav");
        // The next file is answered once it is written, not at once for the one before. Its long
        // first sentence is still being made when the save comes.
        dart.call("play_audio_track", play("3", false, next, new int[400]));
        dart.call("save_audio_file", file(next));
        dart.call("play_audio_track", play("4", true, next));
        assertTrue(dart.await("reply save_audio_file: " + next, 20000));
        assertEquals(44 + 400 * 2 * 160 * 4, next.length());
    }

    @Test
    public void e_pauseHoldsThePlaybackAndMistakesAnswerFalse() throws Exception {
        DartSide dart = speaking(0.5);
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.wav");
        dart.call("play_audio_track", play("1", false, wav, 3, 5, 8));
        assertTrue(dart.await("to dart: inference_result 1", 20000));
        dart.idle(1500);
        // 3 phonemes × 8 frames × 160 = 3840 samples once sentence 1 has played.
        assertEquals(3 * 8 * 160, DartSide.nonZeroSamples.get());
        dart.call("pause_audio_track", null);
        dart.call("play_audio_track", play("2", true, wav, 13, 21));
        assertTrue(dart.await("to dart: inference_result 2", 20000));
        // Sentence 2 is made while paused but adds no samples. After resume, its 2 phonemes bring
        // the total to 5 × 8 × 160 = 6400.
        dart.idle(500);
        assertEquals(3 * 8 * 160, DartSide.nonZeroSamples.get());
        dart.call("resume_audio_track", null);
        dart.idle(1500);
        assertEquals(5 * 8 * 160, DartSide.nonZeroSamples.get());

        // From here only the answers to bad input are recorded: a msg that is not JSON, a missing
        // speed and a missing decpath each answer false.
        dart.out.clear();
        dart.call("play_audio_track", "{\"msg\":\"not json\",\"phns\":[1]}");
        dart.call("reset_speed", "{\"msg\":\"{}\"}");
        dart.call("preload_model", "{\"msg\":\"{\\\"encpath\\\":\\\"x\\\"}\"}");
        assertEquals("[reply play_audio_track: false, reply reset_speed: false, reply preload_model: false]",
                dart.out.toString());
    }
}
