/*
 * Converts raw PCM between 8 and 16 bit samples and between mono and stereo, mixes two PCM streams
 * with per-stream gain, and scales volume. Sample formats are given in bits and divided by 8 into
 * byte sizes. Every 16-bit sample is read and written in the platform's native byte order.
 * Unsupported combinations return the input array itself rather than a copy.
 */
package com.garbeto.media.shortvideo.compose;

import java.nio.ByteOrder;

/**
 * audio pcm format convertor(not support yet), which includes sample rate{not support yet}, channel count, sample format.
 */

/**
 * 音频格式转换器（还不支持采样率的调整）
 */
public class PcmConverter {
	public static byte[] convertPcm(byte[] src, int srcChannelCount, int srcSampleFormat, int dstChannelCount, int dstSampleFormat) {
		// Converts the sample width first and the channel count second, so channel conversion
		// already works on destination-sized samples. With 16 in and 16 out, the width step
		// returns src itself.
		byte[] dst = convertSampleFormat(srcSampleFormat / 8, dstSampleFormat / 8, src, src.length);
		dst = convertChannels(srcChannelCount, dstChannelCount, dstSampleFormat / 8, dst, dst.length);
		return dst;
	}

	/**
	 * @param sampleSize 1表示8位，2表示16位
	 */
	private static byte[] convertChannels(int srcChannelCount, int dstChannelCount, int sampleSize, byte[] src, int len) {
		// Only 1 to 2 and 2 to 1 channels are converted; any other pair returns src.
		if(srcChannelCount == dstChannelCount) {
			return src;
		}

		byte[] dst = null;
		switch (srcChannelCount) {
			case 1:
				switch (dstChannelCount) {
					case 2:
						dst = new byte[len * 2];
						switch (sampleSize) {
							case 1:
								for (int i = 0; i < len; i++) {
									dst[i * 2] = src[i];
									dst[i * 2 + 1] = src[i];
								}
								break;
							case 2:
								// Each 2-byte mono sample is written twice, as left and right. For
								// example, 4 mono bytes give 8 stereo bytes.
								for (int i = 0; i < len; i += 2) {
									dst[i * 2] = src[i];
									dst[i * 2 + 1] = src[i + 1];
									dst[i * 2 + 2] = src[i];
									dst[i * 2 + 3] = src[i + 1];
								}
								break;
							default:
								dst = src;
								break;
						}
						break;
					default:
						dst = src;
				}
				break;
			case 2:
				switch (dstChannelCount) {
					case 1:
						dst = new byte[len / 2];

						switch (sampleSize) {
							case 1:
								for (int i = 0; i < dst.length; i++) {
									// Averages the left and right 8-bit values of each frame into
									// one byte.
									dst[i] = (byte) (((short) src[i * 2] + (short) src[i * 2 + 1]) >> 1);
								}
								break;
							case 2:
								byte[] a;
								// i steps over 2-byte output samples, and each reads one 4-byte
								// stereo frame at i * 2. For example, 8 stereo bytes give 4 mono
								// bytes.
								for (int i = 0; i < dst.length; i += 2) {
									a = averageSamples(src[i * 2], src[i * 2 + 1], src[i * 2 + 2], src[i * 2 + 3], isBigEndian());
									dst[i] = a[0];
									dst[i + 1] = a[1];
								}
								break;
							default:
								dst = src;
						}
						break;
					default:
						dst = src;
				}
				break;
			default:
				dst = src;
		}

		return dst;
	}

	/**
	 * @param srcSampleSize 1表示8位，2表示16位，下同
	 */
	private static byte[] convertSampleFormat(int srcSampleSize, int dstSampleSize, byte[] src, int len) {
		if(srcSampleSize == dstSampleSize) {
			return src;
		}

		byte[] dst = null;
		switch(srcSampleSize) {
			case 1:
				switch(dstSampleSize) {
					case 2:
						dst = new byte[len * 2];
						byte[] sampleBytes;
						for(int i = 0; i < len; i++) {
							// Multiplying by 256 puts the signed 8-bit value in the high byte: for
							// example, -1 becomes -256.
							sampleBytes = shortToBytes((short)(((int)src[i]) * 256), isBigEndian());
							dst[i * 2] = sampleBytes[0];
							dst[i * 2 + 1] = sampleBytes[1];
						}
						break;
					default:
						dst = src;
						break;

				}
				break;
			case 2:
				switch (dstSampleSize) {
					case 1:
						dst = new byte[len / 2];
						for(int i = 0; i < dst.length; i++) {
							// Dividing by 256 keeps the high byte as the 8-bit sample.
							dst[i] = (byte)(bytesToShort(src[i * 2], src[i * 2 + 1], isBigEndian()) / 256);
						}
						break;
					default:
						dst = src;
						break;
				}

				break;
			default:
				dst = src;
				break;
		}
		return dst;
	}

	public static byte[] shortToBytes(short value, boolean isBigEndian) {
		byte[] ret = new byte[2];
		if (isBigEndian) {
			// Big-endian puts the high byte first; little-endian puts the low byte first.
			ret[1] = (byte) (value & 0xff);
			ret[0] = (byte) ((value >> 8) & 0xff);
		} else {
			ret[0] = (byte) (value & 0xff);
			ret[1] = (byte) ((value >> 8) & 0xff);
		}
		return ret;
	}

	private static short bytesToShort(byte b1, byte b2, boolean isBigEndian) {
		short res;
		if(isBigEndian) {
			res = 0;
			// Each byte is masked with 0xff so sign extension does not spill into the other byte.
			res |= (b1 & 0xff);
			res <<= 8;
			res |= (b2 & 0xff);
		}else {
			res = 0;
			res |= (b2 & 0xff);
			res <<= 8;
			res |= (b1 & 0xff);
		}
		return res;
	}



	private static byte[] averageSamples(byte b1A, byte b1B, byte b2A, byte b2B, boolean isBigEndian) {
		short a = bytesToShort(b1A, b1B, isBigEndian);
		short b = bytesToShort(b2A, b2B, isBigEndian);
		// Each sample is halved before adding, so the result stays in short range. For example, 3
		// and 5 give 1 + 2 = 3.
		return shortToBytes((short)(a / 2 + b / 2), isBigEndian);
	}


	private static boolean isBigEndian() {
		if(ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
			return true;
		}else {
			return false;
		}
	}

	private static short mixSample(byte b1A, byte b1B, byte b2A, byte b2B, float volume1, float volume2, boolean isBigEndian) {
		// The sum of the scaled samples is clamped to the 16-bit range. For example, 20000 at gain
		// 1.0 plus 20000 at gain 1.0 gives 40000, which is stored as 32767.
		int a = (int)(bytesToShort(b1A, b1B, isBigEndian) * volume1 + bytesToShort(b2A, b2B, isBigEndian) * volume2);
		short s;
		if(a > 32767) {
			s = 32767;
		}else {
			if(a < -32768) {
				s = -32768;
			}else {
				s = (short)a;
			}
		}

		return s;
	}

	public static byte[] mixPcm(byte[] pcm1, byte[] pcm2, int pcm1Size, int pcm2Size, float v1, float v2) {
		int minLen = Math.min(pcm1Size, pcm2Size);
		int maxLen = Math.max(pcm1Size, pcm2Size);
		// Number of whole 16-bit samples in the shorter input. An odd trailing byte is taken from
		// the longer input by the copy below.
		int dstLen = minLen / 2;	//2 is: short = byte1 + byte2
		byte[] dst = new byte[maxLen];
		int i;
		byte[] ret;
		for(i = 0; i < dstLen; i++) {
			ret = shortToBytes(mixSample(pcm1[i * 2], pcm1[i * 2 + 1], pcm2[i * 2], pcm2[i * 2 + 1], v1, v2, isBigEndian()), isBigEndian());
			dst[i * 2] = ret[0];
			dst[i * 2 + 1] = ret[1];
		}
		// Past the shorter input, bytes from the longer one are copied as they are, without their
		// gain.
		if(pcm1Size != pcm2Size) {
			int startLen = i * 2;
			if(pcm1Size > pcm2Size) {	//use pcm1
				for(i = startLen; i < maxLen; i++) {
					dst[i] = pcm1[i];
				}
			}else {	//use pcm2
				for(i = startLen; i < maxLen; i++) {
					dst[i] = pcm2[i];
				}
			}
		}

		return dst;
	}

	public static byte[] adjustVolume(byte[] pcm, int pcmSize, float volume) {
		byte[] dst = new byte[pcmSize];
		int dstLen = pcmSize / 2;
		byte[] ret;
		for(int i = 0; i < dstLen; i++) {
			// Pairing the sample with a zero sample at gain 0 makes mixSample act as a clamped
			// scale by volume.
			ret = shortToBytes(mixSample(pcm[i * 2], pcm[i * 2 + 1], (byte)0, (byte)0, volume, 0, isBigEndian()), isBigEndian());
			dst[i * 2] = ret[0];
			dst[i * 2 + 1] = ret[1];
		}

		return dst;
	}
}
