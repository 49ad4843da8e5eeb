package tallaren;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class DescriptionScreen extends Stage {

    public DescriptionScreen() {
        Label text = new Label(String.join("\n",
                "フォローバック：フォロワーのうち、まだフォローしていない人をフォローします。",
                "片思い解除＋フォローバック：フォローを返さない人のフォローを解除してから、フォローバックします。",
                "タイムライン表示：入力したユーザー名のタイムラインを表示します。リツイートとリプライはチェックで表示します。",
                "ツイート：入力した内容をツイートします。",
                "地域ID表示：トレンドを取得できる地域とその地域ID(WOEID)を表示します。",
                "トレンド表示：世界・日本・アメリカ・イギリスのトレンドを表示します。",
                "指定地域のトレンド表示：標準入力に入力した地域IDのトレンドを表示します。",
                "ツイート検索：入力した語を含むツイートを表示します。",
                "全アンフォロー：確認の後、すべてのフォローを解除します。",
                "",
                "ランダムモード：間隔ごとに tweet.txt からランダムに1行をツイートし、フォローバックします。",
                "フォローバックモード：間隔ごとにフォローバックします。",
                "ユニークモード：間隔ごとに tweet.txt の行を上から1回ずつツイートし、最後の行で終了します。",
                "間隔：数値と単位（秒・分・時間）を指定します。「モード開始」で開始、「モード停止」で停止します。",
                "tweet.txt は twitter.dat と同じフォルダに、1行に1ツイートずつ UTF-8 で書きます。",
                "",
                "トークンリセット：メニューから、アカウントのトークンを設定し直します。"));
        text.setPadding(new Insets(15));
        setTitle("使い方");
        setScene(new Scene(text));
    }
}
