package frame;

/** The frame of a reply the app parses (mode 2). */
public class ApplicationFrame extends CommandFrame {
}
