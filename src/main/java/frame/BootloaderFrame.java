package frame;

/** The frame of a request the app builds (mode 1). */
public class BootloaderFrame extends CommandFrame {
}
