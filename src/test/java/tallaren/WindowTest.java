package tallaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class WindowTest extends TestApp {

    @Test
    void mainWindowShowsEveryOption() throws Exception {
        for (String id : List.of("consoleArea", "RBrefollow", "RBsoleRefollow", "RBtimeline", "RBtweet", "RBshowWOEID",
                "RBshowTrend", "RBshowSpecifiedTrend", "RBsearchTweet", "RBunfollowAll", "RBrandomMode", "RBrefollowMode",
                "RBuniqueMode", "CBshowReplies", "CBshowRetweets", "screenNameTimeline", "searchWord", "tweetWord",
                "repeatTime", "execute", "clear", "startMode", "stopMode")) {
            assertNotNull(onFx(() -> node(id)), id);
        }
        ComboBox<?> unit = onFx(() -> node("timeMultiplier"));
        assertEquals(List.of("秒", "分", "時間"), unit.getItems());
        assertEquals(1, unit.getSelectionModel().getSelectedIndex());
        assertTrue(stage.isShowing());
    }

    @Test
    void clearEmptiesConsoleFromButtonAndMenu() throws Exception {
        onFx(() -> {
            CTextArea.println("line");
            ((Button) node("clear")).fire();
            return null;
        });
        assertEquals("", console());
        onFx(() -> {
            CTextArea.println("line");
            return null;
        });
        menu("コンソールをクリア");
        waitFor(() -> console().isEmpty() ? true : null);
    }

    @Test
    void emptyTweetOrSearchShowsAlertAndCallsNothing() throws Exception {
        int before = api().getUserTimeline("me").size();
        set("tweetWord", "");
        set("searchWord", "");
        run("RBtweet", "execute", true);
        press(dialog("入力"), ButtonData.OK_DONE);
        run("RBsearchTweet", "execute", true);
        press(dialog("入力"), ButtonData.OK_DONE);
        onFx(() -> null);
        assertEquals(before, api().getUserTimeline("me").size());
        assertFalse(console().contains("ヒット数"));
    }

    @Test
    void versionInfoShowsAlert() throws Exception {
        menu("バージョン情報");
        DialogPane info = dialog("バージョン情報");
        assertTrue(onFx(info::getContentText).contains("TallaRen 1.0β"));
        press(info, ButtonData.OK_DONE);
    }

    @Test
    void howToOpensWindow() throws Exception {
        menu("使い方");
        Stage howTo = window("使い方");
        onFx(() -> {
            howTo.close();
            return null;
        });
    }

    @Test
    void modeStartsOnlyWithValidIntervalAndTweets() throws Exception {
        tweets("one\n");
        set("repeatTime", "abc");
        run("RBrandomMode", "startMode", true);
        press(dialog("エラー"), ButtonData.OK_DONE);

        Files.deleteIfExists(Path.of("tweet.txt"));
        set("repeatTime", "1");
        run("RBuniqueMode", "startMode", false);
        assertTrue(console().contains("tweet.txt が見つからないか"));
        Thread.sleep(1500);
        assertFalse(console().contains("開始"));
    }
}
