package tallaren;

import java.io.File;
import java.net.Socket;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import twitter4j.Twitter;

/**
 * The tests' base: starts, once a run, the stand-in for the Twitter API with the tests' own data, then the program
 * as Main starts it, and goes through its first-run setup with one wrong PIN first.
 */
class TestApp {

    @BeforeAll
    static void startApp() throws Exception {
        start();
    }

    @BeforeEach
    void clean() throws Exception {
        clearConsole();
    }

    static final String DATA = String.join("\n",
            "user 1 me", "user 2 alice", "user 3 bob", "user 4 carol", "user 5 dave",
            "follow 2 1", "follow 3 1", "follow 4 1", "follow 1 3", "follow 1 5", "request 1 4",
            "status 2 hello #a #b", "status 2 RT @bob: shared #a", "status 2 @me reply",
            "place 1 Worldwide", "place 23424856 Japan", "place 23424977 United States", "place 23424975 United Kingdom");

    static Stage stage;
    static String firstUrl;
    static String secondUrl;

    static synchronized void start() throws Exception {
        if (stage != null) {
            return;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path data = Files.writeString(Path.of("stub-data.txt"), DATA);
        Files.deleteIfExists(Path.of("twitter.dat"));
        String java = System.getProperty("java.home") + "/bin/java";
        Process stub = new ProcessBuilder(java, System.getProperty("basedir") + "/stubs/TwitterStub.java",
                data.toString(), String.valueOf(port)).redirectErrorStream(true).redirectOutput(new File("stub.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return null;
            }
        });
        String base = "http://127.0.0.1:" + port + "/";
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");

        Platform.startup(() -> { });
        Platform.runLater(() -> {
            try {
                new Main().start(new Stage());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        press(dialog("初期設定"), ButtonData.YES);
        firstUrl = enterPin("0");
        press(dialog("エラー"), ButtonData.OK_DONE);
        secondUrl = signIn();
        stage = window("TallaRen");
    }

    /**
     * Answers the URL and PIN dialog with the PIN that the stand-in shows for its URL.
     */
    static String signIn() throws Exception {
        DialogPane pane = dialog(URL_DIALOG);
        String url = onFx(() -> fields(pane)[0].getText());
        String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        Matcher pin = Pattern.compile("\\d{7}").matcher(page);
        pin.find();
        return enterPin(pin.group());
    }

    static final String URL_DIALOG = "次のURLからトークン番号を取得してください";

    static String enterPin(String pin) throws Exception {
        DialogPane pane = dialog(URL_DIALOG);
        String url = onFx(() -> {
            fields(pane)[1].setText(pin);
            return fields(pane)[0].getText();
        });
        press(pane, ButtonData.OK_DONE);
        return url;
    }

    static TextField[] fields(DialogPane pane) {
        return pane.getContent().lookupAll(".text-field").toArray(new TextField[0]);
    }

    static Twitter api() {
        return LogicTwitterAuth.getObject().twitter;
    }

    static void set(String field, String text) throws Exception {
        onFx(() -> {
            ((TextField) node(field)).setText(text);
            return null;
        });
    }

    static void tweets(String text) throws Exception {
        Files.writeString(Path.of("tweet.txt"), text);
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        return (T) stage.getScene().lookup("#" + id);
    }

    /**
     * Selects the option and presses 実行 (or, for a mode, モード開始). It waits for the option to
     * finish unless it opens a dialog.
     */
    static void run(String option, String button, boolean opensDialog) throws Exception {
        Runnable action = () -> {
            ((RadioButton) node(option)).setSelected(true);
            ((Button) node(button)).fire();
        };
        if (opensDialog) {
            Platform.runLater(action);
        } else {
            onFx(() -> {
                action.run();
                return null;
            });
        }
    }

    static void menu(String text) {
        Platform.runLater(() -> {
            for (Menu menu : ((MenuBar) stage.getScene().lookup(".menu-bar")).getMenus()) {
                for (MenuItem item : menu.getItems()) {
                    if (text.equals(item.getText())) {
                        item.fire();
                    }
                }
            }
        });
    }

    static String console() throws Exception {
        return onFx(() -> ((TextArea) node("consoleArea")).getText());
    }

    static void clearConsole() throws Exception {
        onFx(() -> {
            ((TextArea) node("consoleArea")).clear();
            return null;
        });
    }

    static String waitConsole(String text) throws Exception {
        return waitFor(() -> console().contains(text) ? console() : null);
    }

    /**
     * Waits for a showing window with this title.
     */
    static Stage window(String title) throws Exception {
        return waitFor(() -> onFx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && s.isShowing() && title.equals(s.getTitle()))
                .map(Stage.class::cast).findFirst().orElse(null)));
    }

    static DialogPane dialog(String title) throws Exception {
        return (DialogPane) window(title).getScene().getRoot();
    }

    /**
     * Presses the dialog's button later, since the dialog's owner may go on to open another one.
     */
    static void press(DialogPane pane, ButtonData data) {
        Platform.runLater(() -> {
            for (ButtonType type : pane.getButtonTypes()) {
                if (type.getButtonData() == data) {
                    ((Button) pane.lookupButton(type)).fire();
                }
            }
        });
    }

    static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    static <T> T waitFor(Callable<T> found) throws Exception {
        for (int i = 0; i < 200; i++) {
            T value = found.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
