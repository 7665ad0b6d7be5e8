package adb;

/**
 * What the USB-debugging receiver reports to when ADB is found connected.
 */
public interface AdbStateListener {
}
