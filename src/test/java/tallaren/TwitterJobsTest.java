package tallaren;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each option of the main window against the stand-in for the Twitter API (see TestApp).
 */
class TwitterJobsTest extends TestApp {

    @AfterEach
    void stopMode() throws Exception {
        onFx(() -> {
            ((Button) node("stopMode")).fire();
            return null;
        });
    }

    static boolean follows(long id) throws Exception {
        return Arrays.stream(api().getFriendsIDs(-1).getIDs()).anyMatch(i -> i == id);
    }

    /**
     * Starts a mode with a 1-second interval.
     */
    static void startMode(String mode) throws Exception {
        set("repeatTime", "1");
        onFx(() -> {
            ((ComboBox<?>) node("timeMultiplier")).getSelectionModel().select(0);
            return null;
        });
        run(mode, "startMode", false);
    }

    static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    void firstRunSetupWritesTokenAfterWrongPin() throws Exception {
        assertTrue(Files.exists(Path.of("twitter.dat")));
        assertNotEquals(firstUrl, secondUrl);
        assertEquals("me", api().verifyCredentials().getScreenName());
    }

    @Test
    void tokenResetRunsSetupAndUsesNewToken() throws Exception {
        String before = api().getOAuthAccessToken().getToken();
        menu("トークンをリセット");
        press(dialog("トークンをリセットしますか？"), ButtonData.OK_DONE);
        press(dialog("初期設定"), ButtonData.NO);
        DialogPane keys = dialog("入力");
        press(keys, ButtonData.OK_DONE);
        press(dialog("エラー"), ButtonData.OK_DONE);
        waitFor(() -> dialog("入力") == keys ? true : null);
        onFx(() -> {
            fields(keys)[0].setText("key");
            fields(keys)[1].setText("secret");
            return null;
        });
        press(keys, ButtonData.OK_DONE);
        signIn();
        waitConsole("トークンの読み込みに成功");
        assertNotEquals(before, api().getOAuthAccessToken().getToken());
        set("tweetWord", "after reset");
        run("RBtweet", "execute", false);
        assertTrue(console().contains("「after reset」をツイートしました"));
    }

    @Test
    void followBackSkipsFollowedAndRequested() throws Exception {
        api().destroyFriendship(2);
        run("RBrefollow", "execute", false);
        String out = console();
        assertTrue(out.contains("No.1: Followed:2\nフォローバック完了"), out);
        assertTrue(follows(2));
        assertFalse(follows(4));
    }

    @Test
    void unfollowNonFollowersThenFollowBack() throws Exception {
        api().createFriendship(5);
        api().destroyFriendship(2);
        run("RBsoleRefollow", "execute", false);
        String out = console();
        assertTrue(out.contains("No.1: Unfollowed:5") && out.contains("No.1: Followed:2"), out);
        assertFalse(follows(5));
        assertTrue(follows(3));
    }

    @Test
    void timelineHidesRetweetsAndRepliesUnlessChecked() throws Exception {
        set("screenNameTimeline", "alice");
        assertEquals("Showing Timeline.\nhello #a #b\n", timeline(false));
        assertEquals("Showing Timeline.\n@me reply\nRT @bob: shared #a\nhello #a #b\n", timeline(true));
    }

    static String timeline(boolean showAll) throws Exception {
        clearConsole();
        onFx(() -> {
            ((CheckBox) node("CBshowRetweets")).setSelected(showAll);
            ((CheckBox) node("CBshowReplies")).setSelected(showAll);
            return null;
        });
        run("RBtimeline", "execute", false);
        return console();
    }

    @Test
    void tweetPostsStatus() throws Exception {
        set("tweetWord", "こんにちは");
        run("RBtweet", "execute", false);
        assertTrue(console().contains("「こんにちは」をツイートしました"));
        assertEquals("こんにちは", api().getUserTimeline("me").get(0).getText());
    }

    @Test
    void placeIdsAndTrends() throws Exception {
        run("RBshowWOEID", "execute", false);
        assertTrue(console().startsWith("Worldwide - 1\nJapan - 23424856\nUnited States - 23424977\nUnited Kingdom - 23424975\n"));
        clearConsole();
        run("RBshowTrend", "execute", false);
        String out = console();
        for (String place : new String[]{"Worldwide", "Japan", "United States", "United Kingdom"}) {
            assertTrue(out.indexOf("【" + place + "】#a-") < out.indexOf("【" + place + "】#b-"), out);
        }
        clearConsole();
        String[] typed = {"23424856\n", "999\n", "abc\n"};
        String[] expected = {"【Japan】#a-", "エラー：リミットに達した", "適切な値を入力してください"};
        for (int i = 0; i < typed.length; i++) {
            System.setIn(new ByteArrayInputStream(typed[i].getBytes()));
            run("RBshowSpecifiedTrend", "execute", false);
            assertTrue(console().contains(expected[i]), typed[i]);
        }
        assertFalse(console().contains("Worldwide"));
    }

    @Test
    void searchShowsMatchingTweets() throws Exception {
        set("searchWord", "hello");
        run("RBsearchTweet", "execute", false);
        assertEquals("ヒット数 : 1\n@alice:hello #a #b\n", console());
    }

    @Test
    void unfollowAllOnlyAfterOk() throws Exception {
        long[] before = api().getFriendsIDs(-1).getIDs();
        run("RBunfollowAll", "execute", true);
        press(dialog("注意"), ButtonData.CANCEL_CLOSE);
        waitConsole("UNFOLLOW CANCELED");
        assertArrayEquals(before, api().getFriendsIDs(-1).getIDs());
        run("RBunfollowAll", "execute", true);
        press(dialog("注意"), ButtonData.OK_DONE);
        waitConsole("No." + before.length + ": Unfollowed:");
        assertEquals(0, api().getFriendsIDs(-1).getIDs().length);
    }

    @Test
    void randomModeTweetsLinesAndFollowsBack() throws Exception {
        tweets("ランダム\n");
        api().destroyFriendship(2);
        startMode("RBrandomMode");
        String out = waitFor(() -> count(console(), "「ランダム」をツイートしました\nフォローバックしています") >= 2 ? console() : null);
        assertTrue(out.contains("Followed:2"));
        assertTrue(follows(2));
    }

    @Test
    void refollowModeFollowsBackEachInterval() throws Exception {
        api().destroyFriendship(2);
        startMode("RBrefollowMode");
        waitConsole("Followed:2");
        api().destroyFriendship(2);
        waitFor(() -> count(console(), "Followed:2") == 2 ? true : null);
    }

    @Test
    void uniqueModeTweetsEachLineOnceThenEnds() throws Exception {
        tweets("first\n\nsecond\n");
        startMode("RBuniqueMode");
        String out = waitConsole("ユニークモードを終了しました");
        assertTrue(out.matches("(?s).*「first」をツイートしました\n「second」をツイートしました\nユニークモードを終了しました\n"), out);
        Thread.sleep(1500);
        assertEquals(out, console());
    }

    @Test
    void stopButtonEndsRunningMode() throws Exception {
        tweets("止める前\n");
        startMode("RBrandomMode");
        waitConsole("フォローバック完了");
        stopMode();
        String out = waitConsole("ランダムモードを終了しました");
        Thread.sleep(2000);
        assertEquals(out, console());
    }
}
