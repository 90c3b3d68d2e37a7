package jp.ralrerio.util;

/**
 * Per-device audio buffer size and decoder configuration. No device here needs its own: 0 means
 * the device's own setting is used.
 */
public class DeviceInfo {

    public static int getAudiobufferSize() {
        return 0;
    }

    public static int getDecoderConfiguration() {
        return 0;
    }
}
