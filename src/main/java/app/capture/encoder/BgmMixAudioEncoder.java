/*
 * Encodes PCM read from an AudioSource into AAC with MediaCodec, optionally averaging in
 * background music decoded from a randomly chosen packaged asset. startCapture configures and
 * starts the codec. startRecording flushes the source and starts one AudioEncodeThread, which
 * first runs prepareBgm and then loops: it blocks on lock while paused, and otherwise calls
 * feedAudio to read, mix and queue buffers until a state flag changes. The recording, stopping and
 * paused flags come from EncoderBase and are shared with the thread that calls stopRecording. The
 * BGM fields are filled by prepareBgm and consumed by feedAudio, both on the audio thread.
 */
package app.capture.encoder;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Process;
import android.text.TextUtils;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import app.recorder.AudioSource;
import app.media.MMPcmAudioSource;
import com.rallaria.pandora.srp.util.StringUtils;
import app.util.TaskRunner;

import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Random;

public class BgmMixAudioEncoder extends EncoderBase {

	private static final String TAG = "PSR MediaAudioEncoder";
	private static final String MIME_TYPE_AUDIO = "audio/mp4a-latm";
	/**
	 * Its getAudioSource() value is used as the channel count throughout this class, both for the
	 * MediaFormat and for choosing the mixing path.
	 */
	public final AudioSource audioSource;
	/**
	 * Stays non-null after recording stops; release() clears it, which lets startRecording create
	 * a new thread.
	 */
	public AudioEncodeThread audioThread = null;


	// BGM 混入相关
	public static int channelCount = 2; /** bgm的音频通道数 **/
	/**
	 * Raw PCM bytes loaded from the decoded .pcm file, indexed through bgmOffset, which wraps back
	 * to 0.
	 */
	public byte[] bgmData = null;
	public int bgmLength = 0; /** bgm数据长度 **/
	public int bgmOffset = 0; /** 当前混合的bgm数据偏移量 **/

	/**
	 * Set to true by prepareBgm after bgmData is read; feedAudio mixes nothing while it is false.
	 */
	public boolean bgmReady = false;



	public BgmMixAudioEncoder(final MediaMuxerWrapper muxer, final EncoderListener listener, AudioSource audioSource) {
		super(muxer, listener);
		this.audioSource = audioSource;
	}

	/** The signed 16-bit PCM sample of a little-endian byte pair. */
	private static int sample(byte low, byte high) {
		return (short) ((low & 0xff) | (high << 8));
	}

	/**
	 * for audio capturing thread
	 * @throws InterruptedException
	 */
	public static void feedAudio(BgmMixAudioEncoder encoder) throws InterruptedException {
		/* 计算音频buffer大小，每次最多读取4096字节 */
		final int bufferSize = Math.min(encoder.audioSource.getBufferSize(), 4096);
		// Allocated once per call and reused for every read; limit and position are reset on each
		// pass.
		final ByteBuffer buf = ByteBuffer.allocateDirect(bufferSize);
		// Returns as soon as any of these flags changes, which hands control back to
		// AudioEncodeThread to wait or exit.
		while (encoder.recording && !encoder.stopping && !encoder.paused && !encoder.endOfStream) {
			buf.clear();
			int readBytes = encoder.audioSource.read(buf, bufferSize);
			if (readBytes > 0) {
				buf.limit(readBytes);
				buf.position(0);
				// Mixing needs loaded BGM and a nonzero source channel count. When the source has
				// more channels than the BGM, or bitsPerSample is not 2, the buffer passes through
				// unchanged.
				if (encoder.bgmReady && (encoder.audioSource.getAudioSource() != 0)) {
					// Equals 2 only when getChannelConfig() is between 16 and 23, since integer
					// division truncates.
					int bitsPerSample = encoder.audioSource.getChannelConfig() / 8;
					if ((encoder.audioSource.getAudioSource() == channelCount) && (bitsPerSample == 2)) {
						// 通道数相同，逐个16位样本与bgm样本取平均
						for (int i = 0; i + 1 < readBytes; i += 2) {
							// Each little-endian 16-bit sample becomes the truncated mean of itself
							// and the next BGM sample, e.g. 1000 and -200 give 400; the offset
							// wraps to 0 when no whole BGM sample remains.
							if (encoder.bgmOffset + 1 >= encoder.bgmLength) {
								encoder.bgmOffset = 0;
							}
							int mixed = (sample(buf.get(i), buf.get(i + 1))
									+ sample(encoder.bgmData[encoder.bgmOffset], encoder.bgmData[encoder.bgmOffset + 1])) / 2;
							buf.put(i, (byte) mixed);
							buf.put(i + 1, (byte) (mixed >> 8));
							encoder.bgmOffset += 2;
						}
					} else if ((encoder.audioSource.getAudioSource() < channelCount) && (bitsPerSample == 2)) {
						// When the source has fewer channels than the BGM, each 16-bit source
						// sample is weighted twice against a BGM left and right sample (4 bytes),
						// e.g. (100*2 + 20 + 40) / 4 = 65. The offset is reset to 0 when fewer
						// than 4 BGM bytes remain.
						for (int i = 0; i + 1 < readBytes; i += 2) {
							if (encoder.bgmOffset + 3 >= encoder.bgmLength) {
								encoder.bgmOffset = 0;
							}
							int mixed = (sample(buf.get(i), buf.get(i + 1)) * 2
									+ sample(encoder.bgmData[encoder.bgmOffset], encoder.bgmData[encoder.bgmOffset + 1])
									+ sample(encoder.bgmData[encoder.bgmOffset + 2], encoder.bgmData[encoder.bgmOffset + 3])) / 4;
							buf.put(i, (byte) mixed);
							buf.put(i + 1, (byte) (mixed >> 8));
							encoder.bgmOffset += 4;
						}
					}
				}

				// The timestamp is taken when the chunk is queued, after mixing.
				encoder.queueInput(buf, readBytes, encoder.currentTimeUs());
				encoder.requestFrame();
			} else {
				// No data yet; the 1 ms sleep keeps the loop from spinning.
				Thread.sleep(1);
			}
		}

	}

	@Override
	public void setTextureId(long mainCtx, int texId, int orientation) {

	}

	@Override
	public void offerFrame() {

	}

	@Override
	public void startCapture() throws IOException {
		// Reset so that a fresh codec starts with no output track and no end-of-stream state left
		// from an earlier capture.
		trackIndex = -1;
		endOfStream = false;
		trackAdded = false;
		// prepare MediaCodec for AAC
		MediaCodecInfo audioCodecInfo = null;
		int numCodecs = MediaCodecList.getCodecCount();
		// Takes the first encoder that lists the AAC MIME type. The inner break only leaves the
		// type loop, so the outer check is needed to stop scanning. The codec itself is later
		// created by type, so this search only confirms that one exists.
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder()) {
				String[] types = codecInfo.getSupportedTypes();
				for (int j = 0; j < types.length; j++) {
					if (types[j].equalsIgnoreCase(MIME_TYPE_AUDIO)) {
						audioCodecInfo = codecInfo;
						break;
					}
				}
			}
			if (audioCodecInfo != null)
				break;
		}
		// Without an AAC encoder the method returns quietly and codec is left unchanged.
		if (audioCodecInfo == null) {
			LogUtil.e(TAG, "Unable to find an appropriate codec for " + MIME_TYPE_AUDIO);
			return;
		}

		// The channel count comes from getAudioSource() (set again below as KEY_CHANNEL_COUNT),
		// and the channel mask comes from getEncoding().
		final MediaFormat audioFormat = MediaFormat.createAudioFormat(MIME_TYPE_AUDIO,
				audioSource.getSampleRate(),
				audioSource.getAudioSource());
		audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
				MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK,
				audioSource.getEncoding());
		audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioSource.getBitRate());
		audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioSource.getAudioSource());
		// Only for MMPcmAudioSource is the maximum input size set to the source's buffer size, so
		// a full read of that size fits one codec input buffer.
		if (audioSource instanceof MMPcmAudioSource) {
			audioFormat.setLong(MediaFormat.KEY_MAX_INPUT_SIZE, audioSource.getBufferSize());
		}
		codec = MediaCodec.createEncoderByType(MIME_TYPE_AUDIO);
		// configure must precede start; surface and crypto are null because input is fed as byte
		// buffers.
		codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
	}

	@Override
	public void prepare() {

	}

	@Override
	public void release() {
		// Drops the reference without stopping or joining the thread.
		audioThread = null;
		super.release();
	}

	@Override
	public void startRecording() {
		super.startRecording();
		// create and start the audio capturing thread
		if (audioSource != null) {
			// Discards anything buffered in the source before the new thread starts reading.
			audioSource.flush();
		}
		// Prevents a second thread from starting while one is still referenced.
		if (audioThread == null) {
			audioThread = new AudioEncodeThread();
			audioThread.start();
		}
	}

	@Override
	public void stopRecording() {
		super.stopRecording();
		if (audioSource != null) {
			// The source is stopped after the superclass call; the audio thread's loop ends on the
			// flags and releases the source itself.
			audioSource.stop();
		}
	}

	/**
	 * Opens the asset and closes it at once, returning true only if the open succeeds. A null
	 * context or an empty name returns false, and errors on close are ignored.
	 */
	public static boolean assetExists(Context context, String fileName) {
		boolean isExist = false;
		if ((context == null) || TextUtils .isEmpty(fileName)) {
			return false;
		}
		InputStream inputStream = null;
		try {
			AssetManager am = context.getAssets();
			inputStream = am.open(fileName);
			isExist = true;
		} catch (IOException e) {
			isExist = false;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
			}
		}
		return isExist;
	}

	public static void prepareBgm(BgmMixAudioEncoder encoder) {
		// A count of 0 (the default) or less skips BGM entirely, without logging.
		final int bgmAudioCount = DefaultSettings.getInstance().getBGMAudioCount(0);
		if (bgmAudioCount > 0) {
			String errMsg = null;
			/** 检查开关 **/
			if (!UserSettings.getBoolean(UserSettings.KEY_BGM_MIX_ENABLE, false)) {
				errMsg = "bgm mix settings disabled";
			} else {
				/** 检查上下文是否存在 **/
				if (TaskRunner.getContext() == null) {
					errMsg = "bgm mix failed, context is null";
				} else {
					/** 检查bgm文件 **/
					final int bgmId = new Random().nextInt(bgmAudioCount) + 1;
					final String bgmAudioFile = "BGM" + bgmId + ".aac";
					if (assetExists(TaskRunner.getContext(), bgmAudioFile)) {
						/** 读取bgm文件的音频源信息 **/
						MediaFormat aacFMT = null;
						final Context context = TaskRunner.getContext();
						if ((context != null) && !TextUtils.isEmpty(bgmAudioFile)) {
							AssetManager am = context.getAssets();
							AssetFileDescriptor afd = null;
							MediaExtractor extractor = null;
							try {
								afd = am.openFd(bgmAudioFile);
								extractor = new MediaExtractor();
								extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
										afd.getLength());
								int audioTrack = -1;
								// Uses the first track whose MIME type starts with "audio/"; any
								// exception leaves aacFMT null, which is reported below as a
								// missing format.
								for (int i = 0; i < extractor.getTrackCount(); i++) {
									MediaFormat trackFormat = extractor.getTrackFormat(i);
									if ((trackFormat != null) && trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
										audioTrack = i;
										break;
									}
								}
								if (audioTrack >= 0) {
									aacFMT = extractor.getTrackFormat(audioTrack);
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (extractor != null) {
									extractor.release();
								}
								if (afd != null) {
									try {
										afd.close();
									} catch (IOException e) {
									}
								}
							}
						}
						if (aacFMT != null) {
							int bgmChannelCount = aacFMT.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
							int bgmSampleRate = aacFMT.getInteger(MediaFormat.KEY_SAMPLE_RATE);
							if ((bgmChannelCount != 0) && (bgmSampleRate != 0)) {
								// Static, so the BGM's channel count becomes the reference for
								// every instance's mixing branch.
								channelCount = bgmChannelCount;
								int sampleRate = 0;
								if ((encoder.audioSource != null) && (encoder.audioSource.getSampleRate() > 0)) {
									sampleRate = encoder.audioSource.getSampleRate();
								}
								if (sampleRate > 0) {
									// %5d pads to five characters with spaces, e.g. BGM number 2
									// at 44100 Hz gives "BGM2-44100.pcm" and at 8000 Hz gives
									// "BGM2- 8000.pcm"; there is one cached file per BGM and
									// sample rate.
									final String outPCMFileName = String.format("BGM%d-%5d.pcm", bgmId, sampleRate);
									File pcmFile = new File(TaskRunner.getContext().getDir("VRecorder", Context.MODE_PRIVATE), outPCMFileName);
									FileInputStream pcmFInStream = null;
									// Decoding runs only when the cached file is absent. Existence
									// is checked again afterwards, so data loads only if the file
									// is there by then.
									if (!pcmFile.exists()) {
										final MMCodecSdk sdk = MMCodecSdk.getInstance();
										sdk.AudioDecode(TaskRunner.getContext().getAssets(), bgmAudioFile, sampleRate);
									}

									try {
										if (pcmFile.exists()) {
											long fileSize = pcmFile.length();
											// The whole number of KiB must be 1001 to 9999, i.e.
											// 1,025,024 to 10,239,999 bytes; files outside that
											// range are skipped with no log message.
											if ((fileSize / 1024L > 1000L) && (fileSize / 1024L < 10000L)) {
												pcmFInStream = new FileInputStream(pcmFile);
												encoder.bgmLength = pcmFInStream.available();
												encoder.bgmData = new byte[encoder.bgmLength];
												pcmFInStream.read(encoder.bgmData);
												encoder.bgmReady = true;
											}
										}
									} catch (Exception e) {
										LogUtil.e(TAG, "audio mixer error", e);
									} finally {
										if (pcmFInStream != null) {
											try {
												pcmFInStream.close();
											} catch (Exception e) {
												LogUtil.e(TAG, "audio mixer close bgm file error.", e);
											}
										}
									}
								} else {
									errMsg = "failed to get recorder sample rate " + sampleRate;
								}
							} else {
								errMsg = "failed to get bgm audio channel count or sample rate.";
							}
						} else {
							errMsg = "failed to get bgm audio format.";
						}
					} else {
						errMsg = "src bgm file not exists, cancel mix bgm audio.";
					}
				}
			}
			// Only failures that set errMsg are logged, and at info level.
			if (errMsg != null) {
				LogUtil.i(TAG, errMsg);
			}
		}
	}

	/**
	 * Thread to read audio data from the audio source, mix in the bgm
	 * and write them to the MediaCodec encoder
	 */
	public class AudioEncodeThread extends Thread {

		public AudioEncodeThread() {
			super("GR-AudioThread");
		}
		@Override
		public void run() {
			// Raises the priority of the thread that reads and encodes audio.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			try {
				// Runs on this thread before the first read, so any decoding delays the start of
				// capture.
				prepareBgm(BgmMixAudioEncoder.this);
				if (audioSource != null) {
					try {
						while (recording) {
							// pause the recording if it happended when the recording is running.
							synchronized (lock) {
								if (recording && !stopping && paused) {
									try {
										lock.wait();
									} catch (final InterruptedException e) {
										break;
									}
									continue;
								}
							}
							if (recording && !stopping && !paused) {
								try {
									// Returns when a flag changes; if stopping is set by then, the
									// source is stopped even when feedAudio threw.
									feedAudio(BgmMixAudioEncoder.this);
									requestFrame();
								} finally {
									if (stopping) {
										audioSource.stop();
									}
								}
							}
						}
					} finally {
						// Runs whenever the loop ends, releasing the source on normal exit, on
						// interrupt or on exception.
						audioSource.release();
					}
				}
			} catch (final Exception e) {
				// Any exception, including one from prepareBgm, ends the thread after logging.
				LogUtil.e(TAG, "AudioThread#run", e);
				e.printStackTrace();
			}
		}
	}
}
