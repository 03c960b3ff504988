/*
 * Mixes a source's audio track with optional background music and re-encodes the result. prepare()
 * selects the audio track and configures a decoder, and start() decodes its first durationMs
 * through an AudioCutDecoder. The first decoded buffer or format change lazily sets up an
 * AudioResampler that turns the background clip into a lite audio file, and the encoder starts
 * once resampling ends, fails or is skipped. Each decoded buffer is converted to the encoder's
 * channel count, mixed with as many bytes read back from that file, and queued to the
 * AudioEncoder. The encoder's output, progress and end state go to the ComposeListener.
 */
package com.garbeto.media.shortvideo.compose;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.shortvideo.record.ClipInfo;
import com.garbeto.media.shortvideo.audio.AudioDecodeListener;
import com.garbeto.media.shortvideo.audio.AudioEncodeListener;
import com.garbeto.media.shortvideo.audio.AudioEncoder;
import com.garbeto.media.shortvideo.transcode.audio.AudioCutDecoder;
import com.garbeto.media.utils.FileUtil;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(18)
public class AudioComposer {
	private final Context context;
	private MediaExtractor extractor;
	private ClipInfo bgMusic;
	private MediaFormat sourceFormat;
	private MediaFormat targetFormat;
	private MediaCodec decoder;
	private MediaCodec encoder;
	/**
	 * Taken from the source track in prepareAudioDecoder and overwritten by onAudioFormatChanged;
	 * both the resampler and the encoder format are built from these values.
	 */
	private int sampleRate;
	private int channelCount;
	/**
	 * Length to compose in milliseconds; it bounds the decoded range and scales the encode
	 * progress.
	 */
	private long durationMs;

	/**
	 * Gains applied by PcmConverter.mixPcm to the source and background samples; 1.0 keeps a track
	 * at its level.
	 */
	private float origVolume = 1.0f;
	private float bgVolume = 1.0f;
	private AudioCutDecoder audioDecoder;
	/**
	 * Written by the resampler and read back in startEncoder; it stays null when there is no
	 * background music or no file could be created.
	 */
	private String liteAudioPath;
	private AudioResampler resampler;
	private ComposeDefs.ComposeListener listener;
	private AudioEncoder audioEncoder;
	/**
	 * These flags let prepareResampler, startResampler, prepareEncoder and startEncoder be called
	 * on every decoded buffer while doing their work only once.
	 */
	private boolean resamplerPrepared = false;
	private boolean resamplerStarted = false;
	private boolean encoderPrepared = false;
	private boolean encoderStarted = false;
	private ComposeDefs.ComposeState state;
	/**
	 * Opened in startEncoder, read in onAudioDecode and closed in onEncodeFinished; while null,
	 * decoded audio is encoded unmixed.
	 */
	private FileInputStream pcmInput;

	public AudioComposer(Context context, MediaExtractor extractor, ClipInfo bgMusic, long duration) {
		this.context = context;
		this.extractor = extractor;
		this.bgMusic = bgMusic;
		this.durationMs = duration;
		this.state = ComposeDefs.ComposeState.INIT;
	}

	public void setListener(ComposeDefs.ComposeListener listener) {
		this.listener = listener;
	}

	public void setVolumes(float origVolume, float bgVolume) {
		this.origVolume = origVolume;
		this.bgVolume = bgVolume;
	}

	/**
	 * Must run before start(), which returns early unless the state is PREPARED. The resampler and
	 * encoder are set up later, from the decode callback.
	 */
	public void prepare() {
		Logger.debug("AudioComposerFile", "Prepare.");

		prepareAudioDecoder();
	}

	private void prepareAudioDecoder() {
		int trackIndex = -1;
		try {
			// Selecting the track makes the extractor return samples from it alone to the decoder.
			trackIndex = MediaUtil.getAndSelectAudioTrackIndex(this.extractor);
		}catch(Exception e) {
			Logger.error("AudioComposerFile", Log.getStackTraceString(e));
		}
		// -1 covers both a source without an audio track and a lookup that threw.
		if(trackIndex == -1) {
			Logger.debug("AudioComposerFile", "prepareAudioDecoder fail, no track");

			this.state = ComposeDefs.ComposeState.ERROR;
			return;
		}

		this.sourceFormat = this.extractor.getTrackFormat(trackIndex);
		this.sampleRate = this.sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		this.channelCount = this.sourceFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

		String decodeType = MediaUtil.getMimeTypeFor(this.sourceFormat);
		try {
			this.decoder = MediaCodec.createDecoderByType(decodeType);
			this.decoder.configure(this.sourceFormat, null, null, 0);
			// Only this success path sets PREPARED.
			this.state = ComposeDefs.ComposeState.PREPARED;

		} catch(Exception e) {
			Logger.error("AudioComposerFile", Log.getStackTraceString(e));

			if(this.decoder != null)
				this.decoder.release();
			Logger.debug("AudioComposerFile", "prepareAudioDecoder fail, can not init audio decode MediaCodec");
			this.state = ComposeDefs.ComposeState.ERROR;
		}
	}

	/**
	 * Does nothing once the resampler is prepared or the encoder started; without bgMusic or a
	 * lite audio file, or if the resampler fails to prepare, the encoder is started without
	 * background music.
	 */
	private void prepareResampler() {
		if(this.resamplerPrepared || this.encoderStarted) {
			return;
		}

		if(this.bgMusic == null) {
			prepareEncoder();
			startEncoder();
			return;
		}
		if(this.state == ComposeDefs.ComposeState.ERROR) {
			return;
		}

		// If no file can be created, the encoder starts at once and the decoded audio passes
		// through unmixed.
		File liteAudioFile = FileUtil.createLiteAudioFile(context);
		if(liteAudioFile != null) {
			this.liteAudioPath = liteAudioFile.getAbsolutePath();
			this.resampler = new AudioResampler(this.bgMusic.path, this.liteAudioPath, this.channelCount, this.sampleRate, this.bgMusic.startTime, this.bgMusic.endTime);
			this.resampler.setListener(this.resampleCallback);
			this.resampler.prepare();
			// A resampler that fails to prepare is dropped, so startResampler and finishResampler
			// skip it.
			if(!this.resampler.isPrepared()) {
				this.resampler = null;
				prepareEncoder();
				startEncoder();
				return;
			}

			// The encoder is not started on this path; resampleCallback starts it from onFinished
			// or onError.
			this.resamplerPrepared = true;
		}else {
			prepareEncoder();
			startEncoder();
		}
	}


	private void prepareEncoder() {
		if(this.encoderPrepared) {
			return;
		}

		if(this.state == ComposeDefs.ComposeState.ERROR) {
			return;
		}

		// The target uses the current source rate and channel count, and onAudioDecode converts
		// decoded PCM to the target's channel count.
		this.targetFormat = MediaUtil.getAudioEncodeFormat(MediaUtil.createAudioEncodeConfiguration(this.sampleRate, this.channelCount));
		String encodeType = MediaUtil.getMimeTypeFor(this.targetFormat);
		try {
			this.encoder = MediaCodec.createEncoderByType(encodeType);
			this.encoder.configure(this.targetFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			this.encoderPrepared = true;
		} catch(Exception e) {
			Logger.error("AudioComposerFile", Log.getStackTraceString(e));

			if(this.encoder != null)
				this.encoder.release();
			Logger.debug("AudioComposerFile", "prepareEncoder fail, can not init encode MediaCodec");
			this.state = ComposeDefs.ComposeState.ERROR;
		}
	}

	public void start() {
		// bgMusic is optional, so its times are logged only when it is set.
		Logger.debug("AudioComposerFile", "Start. mDuration=" + this.durationMs + (this.bgMusic != null ? ", mBgMusic.startTime=" + this.bgMusic.startTime + ", mBgMusic.endTime=" + this.bgMusic.endTime : ""));

		if(this.state != ComposeDefs.ComposeState.PREPARED) {
			Logger.debug("AudioComposerFile", "Composer haven't prepared before.");
			return;
		}

		startDecoding();
		this.state = ComposeDefs.ComposeState.RUNNING;
	}

	/**
	 * Acts only while RUNNING; it cancels the resampler and decoder and stops the encoder, each
	 * when it exists.
	 */
	public void stop() {
		if(this.state == ComposeDefs.ComposeState.RUNNING) {
			Logger.debug("AudioComposerFile", "Audio compose stop.");
			if(this.resampler != null)
				this.resampler.cancel();

			if(this.audioDecoder != null)
				this.audioDecoder.cancel();
			if(this.audioEncoder != null)
				this.audioEncoder.stop(true);
		}
	}
	private void startDecoding() {
		this.audioDecoder = new AudioCutDecoder(this.decoder, this.extractor);
		this.audioDecoder.setListener(this.decodeCallback);
		// The range is in microseconds: for example durationMs = 15000 decodes from 0 to
		// 15,000,000 µs.
		this.audioDecoder.decodeRange(0L, this.durationMs * 1000L);
		this.audioDecoder.setLoop(false);
		this.audioDecoder.start();
	}

	private void startResampler() {
		if(this.resamplerStarted) {
			return;
		}

		if(this.resampler != null) {
			this.resampler.start();
			this.resamplerStarted = true;
		}
	}

	private void startEncoder() {
		if(this.encoderStarted) {
			return;
		}

		this.audioEncoder = new AudioEncoder(this.encoder, this.targetFormat);
		this.audioEncoder.setEncodeListener(this.encodeCallback);

		try {
			// pcmInput is opened only for a non-empty lite file, so with a missing or empty file
			// decoding goes on without mixing.
			File file = this.liteAudioPath != null ? new File(this.liteAudioPath) : null;
			if (file != null && file.length() > 0) {
				this.pcmInput = new FileInputStream(file);
			}
		} catch (FileNotFoundException e) {
			Logger.error("AudioComposerFile", Log.getStackTraceString(e));
			if(this.pcmInput != null) {
				try {
					this.pcmInput.close();
				} catch (IOException ioException) {

				}
			}
		}
		this.audioEncoder.start();
		this.encoderStarted = true;
	}

	/**
	 * Called after startResampler from the decode callback, so the lite file is read only after
	 * awaitFinish returns.
	 */
	private void finishResampler() {
		if(this.resampler != null) {
			this.resampler.awaitFinish();
		}
	}

	private AudioDecodeListener decodeCallback = new AudioDecodeListener() {
		private long latestPts;

		@Override
		public void onAudioDecode(ByteBuffer raw, MediaCodec.BufferInfo bufferInfo) {

			// These run on every buffer, but the guard flags make only the first call set up the
			// resampler and encoder.
			prepareResampler();
			startResampler();
			finishResampler();

			// Copies exactly the valid region the decoder reported.
			raw.position(bufferInfo.offset);
			raw.limit(bufferInfo.offset + bufferInfo.size);
			byte[] rawBytes = new byte[bufferInfo.size];
			raw.get(rawBytes);

			//convert pcm according target
			byte[] origAudioPcm = PcmConverter.convertPcm(rawBytes, channelCount, 16, targetFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT), 16);

			//read bgm pcm, the same duration to raw pcm, if insufficient, will hold
			byte[] bgAudioPcm = new byte[origAudioPcm.length];
			// Count of background bytes read for this buffer. It stays 0 when pcmInput is null,
			// the file is used up, or a read throws.
			int bgbytes = 0;
			try {
				if(pcmInput != null) {
					while (true) {
						// A read can return fewer bytes than asked for, so the loop keeps going
						// until the buffer is full or read returns -1.
						int l = pcmInput.read(bgAudioPcm, bgbytes, bgAudioPcm.length - bgbytes);
						if (l != -1) {
							bgbytes += l;
							if (bgbytes >= bgAudioPcm.length) {
								break;
							}
						} else {
							break;
						}
					}
				}
			} catch (IOException ioException) {
				Logger.error("AudioComposerFile", Log.getStackTraceString(ioException));
			}

			byte[] audioPcm;
			// With a short read mixPcm mixes only the first bgbytes bytes. For example, with 4096
			// source bytes and 1000 background bytes, it mixes 500 samples and copies source bytes
			// 1000 to 4095 as they are, without origVolume.
			if(bgbytes > 0) {
				audioPcm = PcmConverter.mixPcm(origAudioPcm, bgAudioPcm, origAudioPcm.length, bgbytes, origVolume, bgVolume);
			}else {
				audioPcm = origAudioPcm;
			}

			ByteBuffer pcmBuffer = ByteBuffer.allocate(audioPcm.length);
			pcmBuffer.position(0);
			pcmBuffer.limit(audioPcm.length);
			pcmBuffer.put(audioPcm);
			pcmBuffer.flip();

			MediaCodec.BufferInfo pcmBufferInfo = new MediaCodec.BufferInfo();
			// The mixed buffer keeps the decoder's timestamp and flags.
			pcmBufferInfo.set(0, audioPcm.length, bufferInfo.presentationTimeUs, bufferInfo.flags);

			// Kept so the end-of-stream buffer in onDecodeFinished can carry the last timestamp.
			this.latestPts = bufferInfo.presentationTimeUs;

			audioEncoder.queueBuffer(pcmBuffer, pcmBufferInfo);
		}

		@Override
		public void onDecodeFinished(boolean isInterruptedBySystem) {
			Logger.debug("AudioComposerFile", "audio decode finished.");

			// A one-byte buffer carrying BUFFER_FLAG_END_OF_STREAM at the last decoded timestamp
			// ends the encoder's input.
			ByteBuffer encodeBuffer = ByteBuffer.allocate(1);
			encodeBuffer.position(0);
			encodeBuffer.put((byte)0);
			encodeBuffer.flip();

			MediaCodec.BufferInfo encodeBufferInfo = new MediaCodec.BufferInfo();
			encodeBufferInfo.set(0, 1,  this.latestPts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

			audioEncoder.queueBuffer(encodeBuffer, encodeBufferInfo);

		}

		@Override
		public void onAudioFormatChanged(MediaFormat newFormat) {
			// These are updated before prepareResampler, so the resampler and encoder are built
			// for the decoder's actual output format.
			sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			Logger.debug("AudioComposerFile", "audio format changed:mAudioSampleRate=" + sampleRate + ", mAudioChannelCount=" + channelCount);

			MetaDataBuilder.getInstance().putNested(MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"), "compose-af-chg", newFormat.toString());

			prepareResampler();
			startResampler();
			finishResampler();
		}
	};

	private AudioResampler.ResampleListener resampleCallback = new AudioResampler.ResampleListener() {
		@Override
		public void onProgress(float progress) {
			Logger.debug("AudioComposerFile", "resample progress:" + progress);
			if(listener != null) {
				// Resampling reports half of its progress value, and encoding adds 0.5 to its own
				// share.
				listener.onProgress(progress / 2);
			}
		}

		@Override
		public void onFinished() {
			Logger.debug("AudioComposerFile", "resample finished.");
			// The encoder and pcmInput are set up only after resampling finishes, so the lite file
			// is complete when opened.
			prepareEncoder();
			startEncoder();
		}

		@Override
		public void onError() {
			Logger.error("AudioComposerFile", "resample error.");
			// On error the encoder still starts. Mixing then uses whatever the lite file holds, or
			// nothing if it is empty.
			prepareEncoder();
			startEncoder();
		}
	};

	private AudioEncodeListener encodeCallback = new AudioEncodeListener() {
		private long latestPts;

		@Override
		public void onAudioEncode(ByteBuffer encoded, MediaCodec.BufferInfo bufferInfo) {
			if(listener != null) {
				// Keeps timestamps increasing. For example, if the latest is 1000 µs and 900 µs
				// arrives, it is sent as 1010 µs. This tracking runs only while a listener is set.
				if(bufferInfo.presentationTimeUs < this.latestPts) {
					bufferInfo.presentationTimeUs = this.latestPts + 10L;
				}
				this.latestPts = bufferInfo.presentationTimeUs;

				listener.onEncoded(encoded, bufferInfo);
				// Maps encoding onto 0.5 and up. For example, durationMs = 10000 and pts =
				// 5,000,000 µs give 5e6 / 2e7 + 0.5 = 0.75.
				float progress = (float)bufferInfo.presentationTimeUs / (durationMs * 1000L * 2) + 0.5f;
				Logger.debug("AudioComposerFile", "onAudioEncode progress:" + progress);
				listener.onProgress(progress);
			}
		}

		@Override
		public void onEncodeFinished(boolean isInterruptedBySystem) {
			// INTERRUPT and FINISHED are the two end states, and the listener's onFinished
			// receives the same flag.
			if(isInterruptedBySystem) {
				state = ComposeDefs.ComposeState.INTERRUPT;
			}else {
				state = ComposeDefs.ComposeState.FINISHED;
			}
			if(pcmInput != null) {
				try {
					pcmInput.close();
				} catch (IOException ioException) {
					Logger.error("AudioComposerFile", Log.getStackTraceString(ioException));
				}
			}
			if(listener != null) {
				listener.onFinished(isInterruptedBySystem);
			}
			Logger.debug("AudioComposerFile", "compose encode finished.");
		}

		@Override
		public void onAudioFormatChange(MediaFormat newFormat) {
			Logger.debug("AudioComposerFile", "compose encode onAudioFormatChange format:" + newFormat);
			if(listener != null)
				listener.onFormatChanged(newFormat);
		}
	};
}
