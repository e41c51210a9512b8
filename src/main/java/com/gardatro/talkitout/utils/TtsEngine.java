/*
 * Turns phoneme ids from Flutter method calls into speech, plays it, and saves each file's audio
 * as a float WAV. playSentence parses a request and calls doInference, which posts work to one
 * HandlerThread; there runInference feeds the ONNX encoder's outputs into the decoder, and doPlay
 * queues the samples for PlayThread and buffers them through writeChunk. All state is static.
 * inferenceId and sequenceId are generation counters that stop and resetContent bump to drop stale
 * work, and the playQueue monitor guards the queue together with the file state that awaitFile
 * reads. preloadModel must set the model sources before loadSessions can succeed.
 */
package com.gardatro.talkitout.utils;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.gardatro.talkitout.FlutterNativeBridge;
import com.gardatro.talkitout.MyApplication;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明:推理引擎
 */
public class TtsEngine {

    private static final String TAG = "TorchUtils";
    /**
     * Created once in loadSessions and then reused by every inference; a session stays null until
     * its model has been copied and loaded.
     */
    private static OrtEnvironment ortEnv;
    private static OrtSession encoderSession;
    private static OrtSession decoderSession;

    //模型文件路径
    private static String encoderPath = "";
    /**
     * An empty path means that model is not ready yet; the model sources are the paths that
     * preloadModel received, copied on first load.
     */
    private static String decoderPath = "";
    private static String encoderModelSource = "";
    private static String decoderModelSource = "";

    //模型参数
    public static int sampleRate = 16000;
    public static float maxGain = 2f;

    //播放参数
    private static boolean isPlaying = false;//是否正在播放

    /**
     * Created once by ensureThread; the handler runs inference runnables one at a time, in the
     * order they were posted.
     */
    private static HandlerThread inferenceThread = null;//推理线程
    private static Handler inferenceHandler = null;//推理消息
    /**
     * Created lazily by doPlay and set to null by stop, so the next doPlay after a stop starts a
     * fresh thread.
     */
    private static PlayThread playThread;//播放线程
    private static String spkId = "";//音色ID
    /**
     * A request remembers the value it had when issued; stop and resetContent increment it, so
     * older requests no longer match and are skipped.
     */
    private static int inferenceId = 0;//推理ID
    /**
     * Bumped together with inferenceId and stamped into each PlayItem when its inference runs.
     */
    private static int sequenceId = 0;
    /**
     * Holds the reciprocal of the requested speed; PlayThread compares items against it and drops
     * audio made at an older value.
     */
    private static float playSpeed = 1.0f; //播放速度
    private static float spkSpeed = 1.0f; //音色速度
    /**
     * Passed to both models as input g with shape [1, 512, 1]; resetSpkId swaps in a new array
     * rather than editing this one, so a reader holding the old reference keeps a complete set.
     */
    private static float[] spkEmbs = new float[512];//外部传入音色特征
    /**
     * Sent to the encoder as lang_emb with shape [1, 4, 1]; it is replaced wholesale, like
     * spkEmbs.
     */
    private static float[] langEmbs = new float[4];//语言特征
    /**
     * Its monitor also covers writeChunk's calls from doPlay and awaitFile's checks, so queue and
     * file state change together.
     */
    static ArrayList<PlayItem> playQueue = new ArrayList<>();
    /**
     * Non-null only while writeChunk is flushing buffered chunks, between openFile and closeFile.
     */
    private static FileOutputStream outputStream = null;
    private static String outputPath = "";
    private static boolean fileFinished = false;
    /**
     * A Flutter result kept by awaitFile until writeChunk finishes the file at outputPath.
     */
    private static MethodChannel.Result pendingFileCallback = null;
    /**
     * Sample arrays for the current file, kept in memory until its end chunk arrives.
     */
    private static List<float[]> pendingChunks = new ArrayList<>();

    //设置速度
    public static void resetSpeed(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        //速度
        boolean ret = false;
        // msg is a JSON string; if parsing fails, playSpeed keeps its value and Flutter gets
        // false.
        String msg = call.argument("msg");
        try {
            JSONObject obj = new JSONObject(msg);
            double speed = obj.getDouble("speed");
            // Stores the inverse, so a requested speed of 2.0 gives 0.5 here, later multiplied
            // into the model's scale input.
            playSpeed = (float) (1.0 / speed);

            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppLog.logDebug(TAG, "resetSpeed sPlaySpeed：" + playSpeed);
        result.success(ret);
    }

    //设置音色ID
    public static void resetSpkId(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // ret ends true only if the JSON parses and both embedding lists convert; spkId may
        // already be updated when a later step fails.
        boolean ret = false;
        String msg = call.argument("msg");
        String spk = "";
        try {
            JSONObject obj = new JSONObject(msg);
            spk = obj.getString("spkid");
            spkId = spk;
            spkSpeed = (float) obj.getDouble("speed");
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int spkLength = 0;
        try {
            // A missing argument makes the size call throw, which is caught, so the old array
            // stays in place and ret becomes false.
            List<Double> embsSpk = call.argument("embs_spk");
            float[] tmp = new float[embsSpk.size()];
            for (int i = 0; i < embsSpk.size(); i++) {
                tmp[i] = embsSpk.get(i).floatValue();
            }
            spkLength = embsSpk.size();
            // Swaps the whole reference, so doInference sees either the old array or the new one,
            // never a half-filled one.
            synchronized (spkEmbs) {
                spkEmbs = tmp;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        int langLength = 0;
        try {
            List<Double> embsLang = call.argument("embs_lang");
            float[] tmp = new float[embsLang.size()];
            for (int i = 0; i < embsLang.size(); i++) {
                tmp[i] = embsLang.get(i).floatValue();
            }
            langLength = embsLang.size();
            synchronized (langEmbs) {
                langEmbs = tmp;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        AppLog.logDebug(TAG, "resetSpkId spkId:" + spk + ", spkEmbsLen:" + spkLength + ", langEmbsLen:" + langLength);
        result.success(ret);
    }

    //恢复播放
    public static void resumePlay() {
        // Reads the field once, so stop nulling it between the check and the call cannot cause a
        // NullPointerException.
        PlayThread thread = playThread;
        if (thread != null) {
            thread.resumePlayback();
        }
    }

    //待加入列表的全部内容写入文件后，返回文件路径
    public static void awaitFile(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // If parsing fails, the path stays empty, which matches when no file is in progress.
        String filePath = "";
        String msg = call.argument("msg");

        try {
            JSONObject obj = new JSONObject(msg);
            filePath = obj.getString("filepath");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The path match ignores case. A different path gets "" at once.
        // doPlay holds playQueue while writeChunk ends the file, so the file cannot finish
        // between the check and the store.
        synchronized (playQueue) {
            if (filePath.equalsIgnoreCase(outputPath)) {
                if (fileFinished) {
                    pendingFileCallback = null;
                    result.success(outputPath);
                    // As in writeChunk, the answered path is cleared for the next request.
                    outputPath = "";
                } else {
                    // Replaces any earlier pending result; writeChunk answers the stored one when
                    // the end chunk is written.
                    pendingFileCallback = result;
                }
            } else {
                pendingFileCallback = null;
                result.success("");
            }
        }
    }

    //停止播放
    public static void stop() {
        AppLog.logDebug(TAG, "stop");
        // Closes any output stream still open and patches its WAV header before the counters
        // change.
        closeFile();
        // The handler must exist before its queued messages can be removed.
        ensureThread();
        isPlaying = false;
        // Removes inference runnables that have not started; one that is already running is
        // stopped by the isPlaying and id checks inside it.
        inferenceHandler.removeCallbacksAndMessages(null);
        inferenceId += 1;
        sequenceId += 1;

        PlayThread thread = playThread;
        if (thread != null) {
            // Only raises the flag; the thread leaves its loop and releases its AudioTrack on its
            // own.
            thread.requestStop();
            playThread = null;
        }
        synchronized (playQueue) {
            // Discards audio that was synthesized but not yet played.
            playQueue.clear();
        }

        AppLog.logDebug(TAG, "stop");
    }

    /**
     * Called only from doPlay while it holds playQueue; a path that differs, ignoring case, from
     * outputPath starts a new file and drops chunks buffered for the old one.
     */
    private static void writeChunk(String txtContent, String filePath, float[] pcm, boolean isEnd) {
        if (!outputPath.equalsIgnoreCase(filePath)) {
            outputPath = filePath;
            fileFinished = false;
            pendingChunks.clear();
        }

        // 缓存 chunk
        if (pcm != null && pcm.length > 0) {
            // Null or empty samples, from empty lines or failed inference, add nothing but still
            // let an end flag finish the file.
            pendingChunks.add(pcm);
        }

        // 若为终止分片，则写入文件
        if (isEnd) {
            // An end chunk with nothing buffered writes no file and leaves fileFinished unchanged,
            // yet a waiting callback below is still answered.
            if (!outputPath.isEmpty() && pendingChunks.size() > 0) {
                openFile(outputPath);
                if (outputStream != null) {
                    for (int i = 0; i < pendingChunks.size(); i++) {
                        float[] chunk = pendingChunks.get(i);
                        // 将 float[] 转换为 32 位浮点字节
                        try {
                            byte[] buffer = new byte[chunk.length * 4];
                            // WAV stores samples little-endian, so the big-endian bytes built
                            // below are reversed unless EndianUtils reports big-endian.
                            boolean bigEndian = EndianUtils.isBigEndian();
                            for (int j = 0; j < chunk.length; j++) {
                                int intVal = Float.floatToIntBits(chunk[j]);
                                for (int k = 0; k < 4; k++) {
                                    // Shifts of 24, 16, 8 and 0 put the most significant byte
                                    // first; 1.0f (bits 0x3F800000) gives 3F 80 00 00, which the
                                    // swap turns into 00 00 80 3F.
                                    buffer[j * 4 + k] = (byte) (intVal >> (24 - k * 8));
                                }
                                if (!bigEndian) {
                                    // 将大端字节交换为小端
                                    byte temp = buffer[j * 4];
                                    buffer[j * 4] = buffer[j * 4 + 3];
                                    buffer[j * 4 + 3] = temp;
                                    temp = buffer[j * 4 + 1];
                                    buffer[j * 4 + 1] = buffer[j * 4 + 2];
                                    buffer[j * 4 + 2] = temp;
                                }
                            }
                            outputStream.write(buffer);
                        } catch (Exception e){
                            e.printStackTrace();
                            // The stream is closed and nulled, which stops the loop, and closeFile
                            // below then finds no stream to finalize.
                            try {
                                outputStream.close();
                            } catch (IOException ignored) {
                            }
                            outputStream = null;
                            break;
                        }
                    }
                    // Cleared so that chunks of the next file do not follow this file's audio.
                    pendingChunks.clear();
                }
                // 结束写入，更新标志
                closeFile();
                // Marked finished even when a write failed part way, so awaitFile does not wait
                // forever.
                fileFinished = true;
            }

            // 若有等待的 Flutter 回调，返回文件路径
            if (pendingFileCallback != null) {
                // Answers the waiting Flutter call, then clears the path so the next doInference
                // takes the path of its own request.
                pendingFileCallback.success(outputPath);
                outputPath = "";
                pendingFileCallback = null;
            }
        }
    }

    /**
     * Copies a model from a filesystem path (read with FileInputStream, not from the APK assets)
     * into app storage under fileName; an existing non-empty copy is reused without checking the
     * source, so changing the source later has no effect.
     */
    public static String prepareModelFile(Context context, String fileName, String assetPath) {
        // 仅使用 internal storage
        File outFile = new File(context.getFilesDir(), fileName);

        // 若已存在且大小不为 0，视为已准备好
        if (outFile.exists() && outFile.length() > 0) {
            return outFile.getAbsolutePath();
        }

        // No usable copy and no source means the model cannot be prepared; loadSessions treats ""
        // as failure.
        if (assetPath.isEmpty()) {
            return ""; // 源文件路径为空
        }

        // 首次从源路径拷贝
        try (InputStream is = new FileInputStream(assetPath);
             OutputStream os = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
        } catch (IOException e) {
            // A partial copy is deleted so that the size check above cannot later accept a
            // truncated model.
            outFile.delete();
            return "";
        }

        return outFile.getAbsolutePath();
    }


    //关闭文件
    private static void closeFile() {
        AppLog.logDebug(TAG, "closeFile");
        if (outputStream != null) {
            try {
                outputStream.close();
                // The finished file's byte count is read back to size the header.
                FileInputStream fis = new FileInputStream(outputPath);
                int len = fis.available();
                fis.close();
                // Mono, 32 bits per sample, format code 3 (IEEE float in WAV), matching the float
                // PCM written in writeChunk. The header counts the audio data, not itself.
                byte[] header = WavHeader.build(len - 44, sampleRate, 1, 32, 3);

                RandomAccessFile raf = new RandomAccessFile(outputPath, "rw");
                raf.seek(0);
                raf.write(header);
                raf.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared even if patching the header failed, so a later call does not try again.
            outputStream = null;
        }
    }

    // 三维数组展平为一维
    public static float[] flatten(float[][][] in) {
        // Sizes the output from the first row at each level, so every row must have the same
        // length; copying is in row-major order, so [1][192][T] becomes 192 runs of T values, the
        // layout the decoder reshapes as [1, 192, T].
        float[] out = new float[in.length * in[0].length * in[0][0].length];
        int index = 0;
        for (int s = 0; s < in.length; s++) {
            for (int y = 0; y < in[s].length; y++) {
                for (int x = 0; x < in[s][y].length; x++) {
                    out[index] = in[s][y][x];
                    index++;
                }
            }
        }
        return out;
    }

    //模型推理
    private static void doInference(TtsRequest req, String lineInfo, int requestInferenceId) {
        // Runs on the caller's thread; a request whose id no longer matches is dropped before
        // anything is posted.
        AppLog.logDebug(TAG, "doInference requestInferenceId -> " + requestInferenceId + ", sInterenceId:" + inferenceId + ", sIsPlaying:" + isPlaying);
        if (requestInferenceId != inferenceId) {
            return;
        }

        // An empty outputPath means no file is in progress, so this request's path becomes the
        // current file.
        if (outputPath.isEmpty()) {
            // A new file is not finished until its own last chunk is written.
            outputPath = req.filePath;
            fileFinished = false;
        }

        inferenceHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable starts, not when the request was made.
                int playSequence = sequenceId;

                // Checked again on the inference thread, because stop may have run while this
                // runnable waited.
                if (isPlaying) {
                    if (req.phns == null || req.phns.length == 0) {
                        //空内容跳过模型推理
                        doPlay("", null, lineInfo, spkId, playSpeed, playSequence, req.filePath, req.isEnd);
                    } else {
                        // Speaker and speed are read once so the check after inference can tell
                        // whether either changed meanwhile.
                        String curSpkId = spkId;
                        float curPlaySpeed = playSpeed;
                        // Combines voice and user speed: spkSpeed 1.2 with playSpeed 0.5 gives a
                        // scale of 0.6.
                        float curSpeed = spkSpeed * curPlaySpeed;
                        long usetime = SystemClock.elapsedRealtime();
                        float[] spkEmbsCp, langEmbsCp;
                        synchronized (spkEmbs) {
                            spkEmbsCp = spkEmbs;
                        }
                        synchronized (langEmbs) {
                            langEmbsCp = langEmbs;
                        }
                        float[] pcmData = runInference(spkEmbsCp, langEmbsCp, curSpeed, req.phns, req.phns.length);
                        usetime = SystemClock.elapsedRealtime() - usetime;
                        AppLog.logDebug(TAG, "doInference use Time -> " + usetime + ", spkId:" + curSpkId + ", txtContent:" + req.txtContent.length() + ", pcmData:" + (pcmData == null ? 0 : pcmData.length));
                        // spkId is compared by reference, so any resetSpkId call that stores a new
                        // String object counts as a change and the audio is discarded.
                        if (isPlaying && curSpkId == spkId && curPlaySpeed == playSpeed) {
                            doPlay(req.txtContent, pcmData, lineInfo, spkId, playSpeed, playSequence, req.filePath, req.isEnd);
                        }
                    }

                    // stop or resetContent may have run during inference; if so, Flutter is not
                    // told about this line.
                    if (requestInferenceId != inferenceId) {
                        return;
                    }

                    // Sent whenever playback is on and the id still matches, including when the
                    // audio was discarded or inference returned null.
                    FlutterNativeBridge.Companion.getInstance().sendInferenceResult(lineInfo);
                }
            }
        });
    }

    //播放
    private static void doPlay(String txtContent, float[] pcmData, String lineInfo, String spkId, float speed, int sequenceId, String filePath, boolean isEnd) {
        // pcmData may be null; PlayThread then plays silence, while the item still carries the end
        // flag into writeChunk.
        PlayItem playItem = new PlayItem(txtContent, pcmData, lineInfo, spkId, speed, sequenceId, filePath);

        int queueSize = 0;
        // Queueing and file buffering share one lock, so awaitFile never sees the file finished
        // before its last chunk is handled.
        synchronized (playQueue) {
            playQueue.add(playItem);
            // 缓存分片，结束时写入 WAV 文件
            writeChunk(txtContent, playItem.filePath, playItem.pcmData, isEnd);
            queueSize = playQueue.size();
        }
        AppLog.logDebug(TAG, "doPlay txtContent:" + txtContent + ", size:" + queueSize);

        // doPlay is called only from runnables on the single inference thread, so this
        // check-and-create is not racing itself.
        if (playThread == null) {
            playThread = new PlayThread();
            playThread.start();
        }
    }

    // 模型加载
    private static boolean loadSessions() {
        // encoder
        if (ortEnv == null) {
            // Uses the environment shared across the process; it is kept for creating tensors and
            // sessions.
            ortEnv = OrtEnvironment.getEnvironment();
        }

        // A non-empty path marks that model as prepared. Preparation and session creation are
        // attempted only while the path is empty, and a failed session creation clears it again.
        if (encoderPath.isEmpty()) {
            // The copy is saved under a fixed name, so later calls reuse it even if
            // encoderModelSource changes.
            encoderPath = prepareModelFile(MyApplication.getAppContext(), "en_enc_f16.onnx", encoderModelSource);
            if (encoderPath.isEmpty()) {
                //模型文件异常
                return false;
            }
            AppLog.logDebug(TAG, "doPreload sEncoderPath -> " + encoderPath);
            try {
                OrtSession.SessionOptions options = new OrtSession.SessionOptions();
                try {
                    // Asks for the NNAPI execution provider; if adding it throws, fresh default
                    // options are used and the model runs on the CPU provider.
                    options.addNnapi();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.logDebug(TAG, "inference addNnapi failed");
                    options = new OrtSession.SessionOptions();
                }
                encoderSession = ortEnv.createSession(encoderPath, options);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logError(TAG, "doPreload sEncoderPath failed");
                encoderPath = "";
                return false;
            }
        }
        // Loaded after the encoder; if it fails, the encoder stays loaded and only the decoder is
        // retried next time.
        if (decoderPath.isEmpty()) {
            decoderPath = prepareModelFile(MyApplication.getAppContext(), "en_dec_f16.onnx", decoderModelSource);
            if (decoderPath.isEmpty()) {
                //模型文件异常
                return false;
            }
            AppLog.logDebug(TAG, "doPreload sDecoderPath -> " + decoderPath);
            try {
                // 创建 SessionOptions 对象
                OrtSession.SessionOptions options = new OrtSession.SessionOptions();
                try {
                    // 启用 NNAPI
                    options.addNnapi();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.logDebug(TAG, "inference addNnapi failed");
                    options = new OrtSession.SessionOptions();
                }
                decoderSession = ortEnv.createSession(decoderPath, options);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logError(TAG, "doPreload sDecoderPath failed");
                decoderPath = "";
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the inference thread; returns null when a model cannot be loaded or either model run
     * fails, otherwise the decoder's samples as one flat array.
     */
    private static float[] runInference(float[] g, float[] langEmb, float speed, long[] phns, int phnsLen) {

        if (!loadSessions()) {
            return null;
        }

        //encoder-----
        LongBuffer xBuffer = LongBuffer.wrap(phns);
        // Wrapped buffers share the caller's arrays; rewinding sets position 0 so each tensor
        // reads from the start.
        xBuffer.rewind();

        // Widens the int count to a long without sign extension; for a normal count of, say, 37 it
        // is just 37.
        LongBuffer xLengthsBuffer = LongBuffer.wrap(new long[]{phnsLen & 0xFFFFFFFFL});
        xLengthsBuffer.rewind();

        FloatBuffer gBuffer = FloatBuffer.wrap(g);
        gBuffer.rewind();

        FloatBuffer langEmbBuffer = FloatBuffer.wrap(langEmb);
        langEmbBuffer.rewind();

        // Boxing makes createTensor build a scalar tensor rather than one from an array.
        Float scale = speed;

        Map<String, OnnxTensor> inputs = new HashMap<>();

        // Tensors are built only for the names the encoder reports and this code knows; any other
        // name is left out of the map.
        String[] inputNames = encoderSession.getInputNames().toArray(new String[0]);
        OnnxTensor tensor;
        for (String name : inputNames) {
            tensor = null;
            if (name.equals("x")) {
                try {
                    // Shape [1, N], where N is the number of phoneme ids; limit equals the array
                    // length because the buffer wraps it.
                    tensor = OnnxTensor.createTensor(ortEnv, xBuffer, new long[]{1, xBuffer.limit()});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("x_lengths")) {
                try {
                    tensor = OnnxTensor.createTensor(ortEnv, xLengthsBuffer, new long[]{1});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("g")) {
                try {
                    tensor = OnnxTensor.createTensor(ortEnv, gBuffer, new long[]{1, 512, 1});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("lang_emb")) {
                try {
                    tensor = OnnxTensor.createTensor(ortEnv, langEmbBuffer, new long[]{1, 4, 1});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("scale")) {
                try {
                    tensor = OnnxTensor.createTensor(ortEnv, scale);
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            if (tensor != null) {
                inputs.put(name, tensor);
            }
        }

        OrtSession.Result encodeResult = null;

        FloatBuffer m_p_buffer = null;
        FloatBuffer logs_p_buffer = null;
        FloatBuffer x_mask_buffer = null;
        FloatBuffer w_ceil_buffer = null;
        LongBuffer y_mask_buffer = null;
        try {
            encodeResult = encoderSession.run(inputs);

            // Encoder outputs are read by position: 0 m_p, 1 logs_p, 2 x_mask, 3 w_ceil, 4 a
            // length.
            float[][][] m_p = (float[][][]) encodeResult.get(0).getValue();
            float[][][] logs_p = (float[][][]) encodeResult.get(1).getValue();
            float[][][] x_mask = (float[][][]) encodeResult.get(2).getValue();
            float[][][] w_ceil = (float[][][]) encodeResult.get(3).getValue();
            long[] y_mask_lengths = (long[]) encodeResult.get(4).getValue();
            // Replaces the length with an array of ones that long; a value of 300 becomes 300
            // ones, fed to the decoder as y_mask.
            y_mask_lengths = new long[(int) y_mask_lengths[0]];
            Arrays.fill(y_mask_lengths, 1);

            m_p_buffer = FloatBuffer.wrap(flatten(m_p));
            logs_p_buffer = FloatBuffer.wrap(flatten(logs_p));
            x_mask_buffer = FloatBuffer.wrap(flatten(x_mask));
            w_ceil_buffer = FloatBuffer.wrap(flatten(w_ceil));
            y_mask_buffer = LongBuffer.wrap(y_mask_lengths);

            m_p_buffer.rewind();
            logs_p_buffer.rewind();
            x_mask_buffer.rewind();
            w_ceil_buffer.rewind();
            y_mask_buffer.rewind();
            // The same g buffer is read again by the decoder, so its position is reset.
            gBuffer.rewind();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The tensors and results hold native memory until they are closed.
            OnnxValue.close(inputs);
            if (encodeResult != null) {
                encodeResult.close();
            }
        }

        // Any encoder failure leaves at least one buffer null, which ends inference here.
        if (m_p_buffer == null
                || logs_p_buffer == null
                || x_mask_buffer == null
                || w_ceil_buffer == null
                || y_mask_buffer == null) {
            return null;
        }

        //decoder-----
        Map<String, OnnxTensor> inputs2 = new HashMap<>();
        String[] inputNames2 = decoderSession.getInputNames().toArray(new String[0]);
        for (String name : inputNames2) {
            tensor = null;
            if (name.equals("m_p")) {
                try {
                    // The channel count is fixed at 192, and the frame count comes from the
                    // flattened size: 57600 floats give [1, 192, 300].
                    tensor = OnnxTensor.createTensor(ortEnv, m_p_buffer, new long[]{1, 192, m_p_buffer.limit() / 192});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("logs_p")) {
                try {
                    tensor = OnnxTensor.createTensor(ortEnv, logs_p_buffer, new long[]{1, 192, logs_p_buffer.limit() / 192});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("x_mask")) {
                try {
                    // Masks go in as [1, 1, N], taking N from the flattened length.
                    tensor = OnnxTensor.createTensor(ortEnv, x_mask_buffer, new long[]{1, 1, x_mask_buffer.limit()});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("w_ceil")) {
                try {
                    tensor = OnnxTensor.createTensor(ortEnv, w_ceil_buffer, new long[]{1, 1, w_ceil_buffer.limit()});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("y_mask")) {
                try {
                    // A one-dimensional tensor with as many ones as the encoder's length output.
                    tensor = OnnxTensor.createTensor(ortEnv, y_mask_buffer, new long[]{y_mask_buffer.limit()});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("g")) {
                try {
                    tensor = OnnxTensor.createTensor(ortEnv, gBuffer, new long[]{1, 512, 1});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            if (tensor != null) {
                inputs2.put(name, tensor);
            }
        }

        OrtSession.Result decodeResult = null;
        FloatBuffer pcmBuffer;
        try {
            decodeResult = decoderSession.run(inputs2);
            // Only the decoder's first output is used; every value is copied in order, so [1, 1,
            // S] yields S samples.
            float[][][] pcm = (float[][][]) decodeResult.get(0).getValue();

            pcmBuffer = FloatBuffer.allocate(pcm.length * pcm[0].length * pcm[0][0].length);
            for (int i = 0; i < pcm.length; i++) {
                for (int j = 0; j < pcm[i].length; j++) {
                    for (int k = 0; k < pcm[i][j].length; k++) {
                        pcmBuffer.put(pcm[i][j][k]);
                    }
                }
            }
            pcmBuffer.rewind();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            OnnxValue.close(inputs2);
            if (decodeResult != null) {
                decodeResult.close();
            }
        }

        // The buffer was allocated on the heap, so array() returns exactly the samples copied
        // above.
        return pcmBuffer.array();
    }

    /**
     * Called before every use of inferenceHandler; after the first call it returns at once.
     */
    public static void ensureThread() {
        if (inferenceThread != null) return;
        inferenceThread = new HandlerThread("InferenceThread");
        inferenceThread.start();
        inferenceHandler = new Handler(inferenceThread.getLooper());
    }

    /**
     * Creates or truncates the file and writes a 44-byte header with a data size of 0, which
     * closeFile rewrites once the length is known.
     */
    private static void openFile(String filePath) {
        AppLog.logDebug(TAG, "openFile filePath:" + filePath);
        try {
            outputPath = filePath;
            outputStream = new FileOutputStream(filePath);

            byte[] header = WavHeader.build(0L, sampleRate, 1, 32, 3);
            outputStream.write(header, 0, 44);
        } catch (Exception e) {
            e.printStackTrace();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            outputStream = null;
        }
    }

    //暂停播放
    public static void pausePlay() {
        // Same single read of the field as resumePlay.
        PlayThread thread = playThread;
        if (thread != null) {
            thread.pause();
        }
    }

    /**
     * Each call switches playback on and ties the request to the current inferenceId, so a stop or
     * resetContent after this point makes it stale.
     */
    public static boolean playSentence(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        ensureThread();

        isPlaying = true;
        int requestInferenceId = inferenceId;

        boolean isempty = false;
        boolean isend = false;
        boolean ret = false;
        String filepath = "";
        String lineinfo = "";
        String txtcontent = "";

        String msg = call.argument("msg");
        try {
            JSONObject obj = new JSONObject(msg);
            lineinfo = obj.getString("lineinfo");
            isempty = obj.getBoolean("isempty");
            isend = obj.getBoolean("isend");
            txtcontent = obj.getString("txtcontent");
            filepath = obj.getString("filepath");
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TtsRequest request = new TtsRequest();
        request.lineInfo = lineinfo;
        request.txtContent = txtcontent;
        request.filePath = filepath;
        request.isEnd = isend;

        AppLog.logDebug(TAG, "play result:" + ret + ", sIsPlaying:" + isPlaying);

        // Empty lines skip the ret check and keep phns null, yet still pass through doPlay so an
        // end flag finishes the file.
        if (isempty) {
            //空内容跳过模型推理
            if (isPlaying) {
                doInference(request, lineinfo, requestInferenceId);
            }
        } else {
            // Phoneme ids arrive as Integers and are widened to long for the encoder's x input.
            List<Integer> phnsArg = call.argument("phns");
            request.phns = new long[phnsArg.size()];
            for (int i = 0; i < phnsArg.size(); i++) {
                request.phns[i] = phnsArg.get(i);
            }
            if (ret && isPlaying) {
                doInference(request, lineinfo, requestInferenceId);
            }
        }

        result.success(ret);
        // Always true; success or failure reaches Flutter only through result.
        return true;
    }

    /**
     * 延时5秒，在推理线程中预加载模型
     */
    public static void scheduleLoad() {
        // Runs on the inference thread, so loading is never concurrent with inference; a sentence
        // that arrives within the 5000 ms delay loads the models itself through runInference.
        ensureThread();
        inferenceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSessions();
            }
        }, 5000);
    }

    public static boolean preloadModel(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        boolean ret = false;
        String msg = call.argument("msg");
        try {
            JSONObject obj = new JSONObject(msg);
            String encodepath = obj.getString("encpath");
            String decodepath = obj.getString("decpath");
            // The sources matter only while a model path is still empty, that is, before that
            // model was copied and loaded.
            encoderModelSource = encodepath;
            decoderModelSource = decodepath;
            AppLog.logDebug(TAG, "preloadModel -> " + encoderModelSource + ", " + decoderModelSource);

            //延时预加载模型
            scheduleLoad();

            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        result.success(ret);
        return ret;
    }

    //重置推理内容，丢弃未执行的推理任务
    public static void resetContent() {
        // Unlike stop, keeps isPlaying, the play thread and queued audio; only inference not yet
        // started is dropped.
        AppLog.logDebug(TAG, "resetContent");
        ensureThread();
        inferenceHandler.removeCallbacksAndMessages(null);
        inferenceId += 1;
        sequenceId += 1;
    }

    /**
     * One line of text to speak; phns stays null for empty lines, and isEnd marks the last chunk
     * of the file at filePath.
     */
    public static class TtsRequest {
        public long[] phns;
        public String lineInfo;
        public String txtContent;
        public String filePath = "";
        public boolean isEnd = false;

        @Override
        public String toString() {
            return "\n" +
                    "#phns.length:" + (phns == null ? 0 : phns.length) + "\n" +
                    "#txtContent:" + txtContent + "\n";
        }
    }

    /**
     * Audio ready to play, stamped with the speaker and speed it was made with so PlayThread can
     * drop it if they change.
     */
    static class PlayItem {
        String txtContent;
        String lineInfo;
        float[] pcmData;
        String spkId;
        float speed;
        int sequenceId;
        String filePath;

        PlayItem(String content, float[] pcm, String info, String speakerId, float speed, int sequence, String filePath) {
            txtContent = content;
            lineInfo = info;
            pcmData = pcm;
            spkId = speakerId;
            this.speed = speed;
            sequenceId = sequence;
            this.filePath = filePath;
        }
    }

    /**
     * Takes items from playQueue in order and writes them to a streaming float AudioTrack, feeding
     * silence when there is nothing to play.
     */
    static class PlayThread extends Thread {

        /**
         * sampleRate / 10 samples, or 1600 at 16 kHz, which is 100 ms of silence.
         */
        static float[] emptydata = new float[sampleRate / 10];
        AudioTrack audioTrack;
        boolean stopped = false;
        boolean paused = false;

        /**
         * Called by the thread itself when its loop ends, so the track is released on the thread
         * that used it.
         */
        void stopPlay() {
            AppLog.logDebug(TAG, "PlayThread -> stopPlay");
            stopped = true;

            try {
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // 初始化 AudioTrack
            int minBufferSize = AudioTrack.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_FLOAT
            );
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_FLOAT,
                    minBufferSize * 4,
                    AudioTrack.MODE_STREAM
            );

            // When the queue is empty, writing 100 ms of blocking silence keeps this loop from
            // spinning.
            while (!stopped) {
                PlayItem item = null;
                int size = 0;
                synchronized (playQueue) {
                    if (playQueue.size() > 0) {
                        // Removes the head, so items play in the order doPlay added them.
                        item = playQueue.remove(0);
                    }
                    size = playQueue.size();
                }
                if (item != null) {
                    AppLog.logDebug(TAG, "play txtContent:" + item.txtContent + ", size:" + size + ", isStoped:" + stopped);
                }

                if (stopped) {
                    break;
                }

                try {
                    audioTrack.play();
                    // No item, no samples, or a speaker or speed that no longer matches: the item
                    // is dropped and silence is played instead.
                    if (item == null || item.pcmData == null || item.spkId != spkId || item.speed != playSpeed) {
                        if (!stopped) {
                            audioTrack.write(emptydata, 0, emptydata.length, AudioTrack.WRITE_BLOCKING);
                        }
                    } else {
                        // 256 samples are 16 ms at 16 kHz, so stop, pause and speaker or speed
                        // changes take effect within one block.
                        final int BLOCK_SIZE = 256;
                        int offset = 0;
                        int length = item.pcmData.length;
                        float[] tmpBlock;
                        //播放音频
                        while (offset < length) {
                            // 计算当前块的大小
                            int blockSize = Math.min(BLOCK_SIZE, length - offset);

                            // 提取当前块
                            tmpBlock = Arrays.copyOfRange(item.pcmData, offset, offset + blockSize);

                            //终止推理播放或更换音色/速度
                            if (stopped || (item.spkId != spkId || item.speed != playSpeed)) {
                                break;
                            }

                            //暂停播放则播放空白数据并休眠10毫秒
                            while (paused && !stopped) {
                                audioTrack.write(emptydata, 0, emptydata.length, AudioTrack.WRITE_BLOCKING);
                                Thread.sleep(10); // 短暂休眠，避免占用过多CPU资源
                            }

                            if (stopped) {
                                break;
                            }

                            audioTrack.write(tmpBlock, 0, tmpBlock.length, AudioTrack.WRITE_BLOCKING);
                            offset += blockSize;
                        }

                        // 写入两块空白数据
                        for (int i = 0; i < 2; i++) {
                            audioTrack.write(emptydata, 0, emptydata.length, AudioTrack.WRITE_BLOCKING);
                        }
                    }
                } catch (Exception e) {
                    // Errors, including an interrupt during sleep, are logged and the loop goes on
                    // with the next item.
                    e.printStackTrace();
                }
            }
            stopPlay();
        }

        void pause() {
            paused = true;
        }

        void resumePlayback() {
            paused = false;
        }

        /**
         * Only sets the flag; the loop checks it between blocks and before each item.
         */
        void requestStop() {
            stopped = true;
        }
    }
}
