package tallaren;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * The console of the main window. Every line also goes to standard output; before an area is set,
 * as during the first-run token setup, only there.
 */
public class CTextArea {

    private static TextArea area;
    private static final StringBuilder later = new StringBuilder();

    public CTextArea(TextArea consoleArea) {
        area = consoleArea;
    }

    public static void println(String s) {
        System.out.println(s);
        append(s + "\n");
    }

    /**
     * Collects a line; trigger() prints what was collected in one go.
     */
    public static void printlnLater(String s) {
        synchronized (later) {
            later.append(s).append("\n");
        }
    }

    public static void trigger() {
        String text;
        synchronized (later) {
            text = later.toString();
            later.setLength(0);
        }
        System.out.print(text);
        append(text);
    }

    /**
     * The timed modes print from a timer thread, so the area is changed on the JavaFX thread.
     */
    private static void append(String text) {
        TextArea a = area;
        if (a == null) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            a.appendText(text);
        } else {
            Platform.runLater(() -> a.appendText(text));
        }
    }
}
