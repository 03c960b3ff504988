/*
 * Opens a throwaway recorder from the configuration and decides availability by one real read. Any
 * runtime failure, a failed initialisation or a read of zero or fewer bytes answers false.
 */
package com.garbeto.media.audio;

import android.media.AudioRecord;

import com.garbeto.media.configuration.AudioConfiguration;

/**
 * Tells whether the microphone can record with the configuration: it must initialise, start and
 * deliver bytes.
 */
public class AudioChecker {
    public static boolean isAvailable(AudioConfiguration configuration) {
        AudioRecord record = null;
        try {
            record = AudioUtils.getAudioRecord(configuration);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
            record.startRecording();
            // The read is sized like the recorder's own buffer in AudioUtils.getAudioRecord: the
            // platform minimum, but never under 2048 bytes.
            byte[] buffer = new byte[Math.max(AudioUtils.getMinBufferSize(configuration), 2048)];
            return record.read(buffer, 0, buffer.length) > 0;
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (record != null) {
                // stop throws when recording never began, for example after the state check
                // returned false; it is swallowed so that release still runs.
                try {
                    record.stop();
                } catch (RuntimeException ignored) {
                }
                record.release();
            }
        }
    }
}
