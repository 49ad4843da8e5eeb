/*
 * Wraps twitter4j calls made through the shared auth.twitter client and writes their results to
 * the window through CTextArea. Follower, friend and pending-request IDs are gathered by cursor
 * paging into lists, then compared to decide who to unfollow or follow back. Timeline and trend
 * output is filtered and formatted here. Most methods catch their own exceptions and only print
 * them, so a failed call never reaches the caller. updateStatus is shared by every posting path
 * and exits the program on an empty message.
 */
package tallaren;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import twitter4j.IDs;
import twitter4j.Location;
import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Trend;
import twitter4j.Trends;
import twitter4j.TwitterException;

/**
 * Static helpers sharing one token object. Every API call goes through auth, so init() must have
 * run and found a token first.
 */
public class LogicTweetCore {

    /**
     * Assigned only in init(); read by every method that talks to the API.
     */
    private static LogicTwitterAuth auth;

    /**
     * On a null token object a warning is shown and auth stays null.
     */
    public static void init() {
        auth = LogicTwitterAuth.getObject();
        if(auth!=null) {
        	CTextArea.println("トークンの読み込みに成功");
        } else {
            Alerts.resetTokenWarning();
        }
    }


    /**
     * refollow runs only if updateStatus returned normally; an empty message exits before it, and
     * a posting error skips it.
     */
    public static void tweet_and_refollow(String message){
        try {
            updateStatus(message);
            refollow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * unfollow catches its own exceptions, so refollow still runs after a failed unfollow pass.
     * refollow fetches fresh lists, so it sees the state after unfollow.
     */
    public static void unfollow_and_refollow(){
        try {
            unfollow();
            refollow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors go only to stderr; the window shows nothing on failure.
     */
    public static void tweet(String message){
        try {
            updateStatus(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unfollows each followed user who is not a follower. Paging starts at cursor -1 and stops at
     * the first page with no IDs. Any exception ends the pass and prints its message; unfollows
     * already sent stay in effect.
     */
    private static void unfollow() {
        CTextArea.println("フォローを解除中");
        //フォロワー
        List<Long> followersList = new ArrayList<>();
        //フォロー
        List<Long> friendsList = new ArrayList<>();
        try{
            //カーソル
            long cursor = -1;

            //フォロワー取得
            while (true){
                //フォロワー一覧取得
                IDs followersIDs = auth.twitter.getFollowersIDs(cursor);

                //取得フォロワーid
                long[] fids = followersIDs.getIDs();

                //フォロワー一覧リストに追加(followersList)
                if(0 == fids.length) break;
                // Paging ends only when a page returns zero IDs; the next-cursor value is not
                // checked for the end marker.
                for(int i = 0; i < fids.length; i++){
                    followersList.add(fids[i]);
                }
                //次のリストがある
                cursor = followersIDs.getNextCursor();
            }

            //フォローユーザー取得
            cursor = -1;
            // Cursor is reset to -1 so friend paging starts from the first page.
            while (true){
                //フォロー一覧取得
                IDs friendsIDs = auth.twitter.getFriendsIDs(cursor);

                //取得フォローid
                long[] fids = friendsIDs.getIDs();

                //フォロー一覧リストに追加(friendsList)
                if(0 == fids.length) break;
                for(int i = 0; i < fids.length; i++ ){
                    friendsList.add(fids[i]);
                }
                //次のリストがある
                cursor = friendsIDs.getNextCursor();
            }

            //フォローユーザーの中でフォロワーに入っていない人を選択
            //フォロー解除

            int count = 1;

            // Example: friends [1,2,3] and followers [2] unfollow 1 and 3, logged as No.1 and
            // No.2. contains scans the whole follower list for each friend.
            for(Long friendsUser : friendsList){
                if(!followersList.contains(friendsUser)){
                    auth.twitter.destroyFriendship(friendsUser);
                    CTextArea.println("No."+ count +": Unfollowed:" + friendsUser);
                    count++;
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
			CTextArea.println(e.getMessage());
		}
    }

    /**
     * Unfollows every followed user without checking followers. If one destroyFriendship call
     * fails, the loop stops there, later users stay followed and earlier unfollows remain.
     */
    public static void unfollowAll(){
        CTextArea.println("すべてのフォローを解除しています");
        //リムーブリスト
        List<Long> friendsList = new ArrayList<>();
        try{
            //カーソル
            long cursor = -1;

            //フォローユーザー取得
            while (true){
                //フォロー一覧取得
                IDs friendsIDs = auth.twitter.getFriendsIDs(cursor);

                //取得フォローid
                long[] fids = friendsIDs.getIDs();

                //フォロー一覧リストに追加(friendsList)
                if(0 == fids.length) break;
                for(int i = 0; i < fids.length; i++ ){
                    friendsList.add(fids[i]);
                }
                //次のリストがある
                cursor = friendsIDs.getNextCursor();
            }

            //全フォローユーザーを解除

            int count = 1;

            // Same order as the fetched pages; count numbers only successful unfollows.
            for(Long friendsUser : friendsList){
                auth.twitter.destroyFriendship(friendsUser);
                CTextArea.println("No."+ count +": Unfollowed:" + friendsUser);
                count++;
            }
		} catch (Exception e) {
			e.printStackTrace();
			CTextArea.println(e.getMessage());
		}
    }

    /**
     * Follows back each follower who is neither already followed nor the target of a pending
     * outgoing follow request, so requests still waiting are not sent again.
     */
    public static void refollow() {
        CTextArea.println("フォローバックしています・・・");
        //フォロワー
        List<Long> followersList = new ArrayList<>();
        //フォロー
        List<Long> friendsList = new ArrayList<>();
        //リクエスト中
        List<Long> outgoingList = new ArrayList<>();
        try{
            //カーソル
            long cursor = -1;

            //フォロワー取得
            while (true){
                //フォロワー一覧取得
                IDs followersIDs = auth.twitter.getFollowersIDs(cursor);

                //取得フォロワーid
                long[] fids = followersIDs.getIDs();

                //フォロワー一覧リストに追加(followersList)
                if(0 == fids.length) break;
                for(int i = 0; i < fids.length; i++){
                    followersList.add(fids[i]);
                }
                //次のリストがある
                cursor = followersIDs.getNextCursor();
            }

            //フォローユーザー取得
            cursor = -1;
            while (true){
                //フォロー一覧取得
                IDs friendsIDs = auth.twitter.getFriendsIDs(cursor);

                //取得フォローid
                long[] fids = friendsIDs.getIDs();

                //フォロー一覧リストに追加(friendsList)
                if(0 == fids.length) break;
                for(int i = 0; i < fids.length; i++ ){
                    friendsList.add(fids[i]);
                }
                //次のリストがある
                cursor = friendsIDs.getNextCursor();
            }

            //リクエスト確認中
            cursor = -1;
            // Pending outgoing requests are paged the same way, ending on the first empty page.
            while (true){
                //リクエスト中一覧取得
                IDs outgoingIDs = auth.twitter.getOutgoingFriendships(cursor);
                
                //取得リクエスト中のid
                long[] oids = outgoingIDs.getIDs();

                //リクエスト中リストに追加(outgoingList)
                if(0 == oids.length) break;
                for(int i = 0; i < oids.length; i++ ){
                	outgoingList.add(oids[i]);
                }
                //次のリストがある
                cursor = outgoingIDs.getNextCursor();
            }



            //フォロワーデータフォロー
            int count = 1;
            // Example: followers [1,2,3], friends [2], pending [3] lead only to
            // createFriendship(1), logged as No.1.
            for(Long followerUser : followersList){
                if(!friendsList.contains(followerUser) && !outgoingList.contains(followerUser)){
                    auth.twitter.createFriendship(followerUser);
                    CTextArea.println("No."+ count +": Followed:" + followerUser);
                    count++;
                }
            }
            // Printed only when every fetch and follow succeeded.
            CTextArea.println("フォローバック完了");
        } catch (TwitterException ex) {
        	// Only this method reports through printlnLater and then CTextArea.trigger(); for
        	// error code 88 it adds the seconds until reset taken from the exception's rate-limit
        	// status.
        	CTextArea.printlnLater(ex.getMessage());
        	if(ex.getErrorCode()== 88){
        		CTextArea.printlnLater("レートを超えてしまいました");
            	CTextArea.printlnLater(ex.getRateLimitStatus().getSecondsUntilReset()+"秒後にリセットされます");
        	}
			CTextArea.trigger();
			ex.printStackTrace();
        } catch (Exception e) {
			// Any non-Twitter exception reaches stderr only.
			e.printStackTrace();
        }
    }

    //Showing Friends
    private static void viewFriends() throws TwitterException{
        long[] fids = auth.twitter.getFriendsIDs(-1).getIDs();
        CTextArea.println("Showing friends(following users) IDs");
        int i = 1;
        for (long a : fids){
            CTextArea.println(i + " : "+ a);
            i++;
        }
    }

    /**
     * Requests the user's timeline in pages of 150, starting at page 1, and keeps going until a
     * page prints nothing. finalcount rises with each printed status but is not reported.
     */
    public static void viewTimeline(String screenName,boolean showRetweets,boolean showReplies) {
        ResponseList<Status> list = null;
        Paging page = new Paging(1,150);
        CTextArea.println("Showing Timeline.");
        int finalcount = 1;
        while (true) {
            try {
                list = auth.twitter.getUserTimeline(screenName,page);
            } catch (TwitterException ex) {
                ex.printStackTrace();
                CTextArea.println(ex.getMessage());
                return;
            }
            int current = 1;

            // current は表示した件数を数え、1件も表示しなければ終了
            for (Status a : list) {
                // Retweets are dropped unless showRetweets is set, and texts starting with "@" are
                // dropped unless showReplies is set.
                if(!showRetweets){
                    if(!a.isRetweet()){
                        String text = a.getText();
                        if (showReplies){
                                CTextArea.println(text);
                                current++;
                                finalcount++;
                        } else {
                            if(!text.startsWith("@")){
                                CTextArea.println(text);
                                current++;
                                finalcount++;
                            }
                        }
                    }
                } else {
                    String text = a.getText();
                    if (showReplies){
                        CTextArea.println(text);
                        current++;
                        finalcount++;
                    } else {
                        if(!text.startsWith("@")){
                            CTextArea.println(text);
                            current++;
                            finalcount++;
                        }
                    }
                }

            }
            // current starts at 1, so 1 means nothing was printed. A page whose statuses were all
            // filtered out also ends the loop. For example, 150 retweets with showRetweets off
            // stop the listing even if later pages have tweets.
            if(current <= 1){
                System.out.println("Done Showing Timeline");
                return;
            }
            page.setPage(page.getPage()+1);
        }
    }





    /**
     * Makes one search call and prints only the statuses in that result; no further result pages
     * are requested. The hit count is the size of that list.
     */
    public static void search(String input) {
        try{
            Query query = new Query();
            query.setQuery(input);
            QueryResult result = auth.twitter.search(query);
            CTextArea.println("ヒット数 : " + result.getTweets().size());
            for(Status status : result.getTweets()){
            	CTextArea.println("@" + status.getUser().getScreenName() +":" + status.getText());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads from standard input and prompts again until a non-empty line arrives; a read error
     * leaves the previous value and loops again. At the end of input nothing is posted.
     */
    public static void tweetonce(){
        String input = "";
        do {
            CTextArea.println("ツイート内容を入力してください。");
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            try{
                input = br.readLine();
            } catch(IOException io){
                io.printStackTrace();
            }
            if (input == null) {
                return;
            }
        } while (input.isEmpty());
        try {
            updateStatus(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists every location offering trends as its name and WOEID.
     */
    public static void printWOEID(){
        try {
            ResponseList<Location> locations;
            locations = auth.twitter.getAvailableTrends();
            for (Location location : locations) {
            	CTextArea.println(location.getName() + " - " + location.getWoeid());
            }
        } catch (TwitterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Four fixed place IDs are queried in turn, each as its own request. placeTrend catches its
     * own errors, so one failed place does not stop the rest.
     */
    public static void printTrend(boolean printURL) {
        placeTrend(1,printURL);
        placeTrend(23424856,printURL);
        placeTrend(23424977,printURL);
        placeTrend(23424975,printURL);
    }

    /**
     * Reads one line from standard input and parses it as an int. At end of input readLine returns
     * null, which parseInt rejects with NumberFormatException, so that also prints the input
     * message.
     */
    public static void askPrintTrend(boolean printURL){
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        try {
            placeTrend(Integer.parseInt(br.readLine()),printURL);
        } catch (IOException | NumberFormatException io) {
        	CTextArea.println("適切な値を入力してください");
        }
    }

    /**
     * Prints a separator and the as-of time, then one line per trend prefixed with the location
     * name in brackets, with "-" and the trend URL appended when printURL is true.
     */
    private static void placeTrend(int id,boolean printURL) {
        try {
        	CTextArea.println("-------------------------------------------------------------");
            Trends localTrends = auth.twitter.getPlaceTrends(id);
            CTextArea.println("As of : " + localTrends.getAsOf());
            if (!printURL) {
                for (Trend trend : localTrends.getTrends()) {
                	CTextArea.println("【" + localTrends.getLocation().getName() + "】" + trend.getName());
                }
            } else {
                for (Trend trend : localTrends.getTrends()) {
                	CTextArea.println("【" + localTrends.getLocation().getName() + "】" + trend.getName() + "-" + trend.getURL());
                }
            }
        } catch (TwitterException e) {
            e.printStackTrace();
            // Any TwitterException prints this same generic message, whatever the real cause.
            CTextArea.println("エラー：リミットに達した可能性が高いです。以下、英語のエラー文にて詳細が記載されているはずです。");
        }
    }

    /**
     * Non-empty input is posted and the text returned by the service is echoed. Empty input calls
     * System.exit(0), ending the whole application. Controller checks for empty text before tweet,
     * and tweetonce loops until the line is non-empty.
     */
    private static void updateStatus(String input) throws TwitterException, IOException {
        if (input.length() > 0) {
            Status status = auth.twitter.updateStatus(input);
            CTextArea.println("「" + status.getText() + "」をツイートしました");
        } else {
            CTextArea.println("Detected Empty String...Exiting Application");
            System.exit(0);
        }
    }
}
