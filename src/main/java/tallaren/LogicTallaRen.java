package tallaren;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import javafx.scene.control.TextField;

/**
 * The timed modes. One daemon timer runs the mode that was started last, at once and then once
 * each interval.
 */
public class LogicTallaRen {

    // 秒。0 は未設定
    private long interval;
    private Timer timer;
    private String modeName;

    /**
     * Text that is not a positive whole number clears the interval, so no mode starts with it.
     */
    public void setInterval(TextField repeatTime, int multiplier) {
        try {
            interval = Long.parseLong(repeatTime.getText()) * multiplier;
        } catch (NumberFormatException e) {
            interval = 0;
        }
        if (interval <= 0) {
            interval = 0;
            Alerts.errorEnterValidValue();
        }
    }

    public void TweetRepeatMode() {
        List<String> tweets = readTweets();
        if (tweets != null) {
            Random random = new Random();
            start("ランダムモード", () -> {
                LogicTweetCore.tweet_and_refollow(tweets.get(random.nextInt(tweets.size())));
                return true;
            });
        }
    }

    public void RefollowMode() {
        start("フォローバックモード", () -> {
            LogicTweetCore.refollow();
            return true;
        });
    }

    /**
     * Posts the lines of tweet.txt in order, one each interval, and ends after the last.
     */
    public void TweetOnceMode() {
        List<String> tweets = readTweets();
        if (tweets != null) {
            Iterator<String> next = tweets.iterator();
            start("ユニークモード", () -> {
                LogicTweetCore.tweet(next.next());
                return next.hasNext();
            });
        }
    }

    public synchronized void StopMode() {
        end(timer);
    }

    /**
     * The job returns false when the mode is done.
     */
    private synchronized void start(String name, BooleanSupplier job) {
        if (interval <= 0) {
            return;
        }
        StopMode();
        Timer t = new Timer(true);
        timer = t;
        modeName = name;
        CTextArea.println(name + "を開始します（間隔：" + interval + "秒）");
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!job.getAsBoolean()) {
                    end(t);
                }
            }
        }, 0, interval * 1000);
    }

    private synchronized void end(Timer t) {
        if (t != null && t == timer) {
            t.cancel();
            timer = null;
            CTextArea.println(modeName + "を終了しました");
        }
    }

    /**
     * tweet.txt beside twitter.dat, one tweet a line; blank lines are skipped.
     */
    private static List<String> readTweets() {
        try {
            List<String> lines = Files.readAllLines(Paths.get("tweet.txt"));
            lines.removeIf(String::isBlank);
            if (!lines.isEmpty()) {
                return lines;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        CTextArea.println("tweet.txt が見つからないか、ツイートが書かれていません");
        return null;
    }
}
