/*
 * Sets up Twitter OAuth credentials for the program and keeps them between runs as a
 * Java-serialized copy of this class in twitter.dat in the working directory. Both initialize and
 * resetToken hand a fresh instance to generateTokenFile, which picks a consumer key pair and
 * passes it to getTwitterAccess. That method runs the PIN-based OAuth flow in a loop until an
 * access token is issued, records the account ID, and has writeObject save the whole object.
 * getObject and readObject load it back and return null when the file is absent or cannot be read.
 * Every dialog uses showAndWait, so these methods must run on the JavaFX application thread.
 */
package tallaren;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

import twitter4j.HttpResponseCode;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The whole instance is the stored record: the client, the access token and the account ID are
 * written and read together, so adding or removing fields can make an existing twitter.dat fail to
 * load, which readObject reports through the reset-token warning.
 */
public class LogicTwitterAuth implements Serializable {
    public Twitter twitter;
    private AccessToken aT;
    /**
     * Stays 0 until verifyCredentials succeeds after the token exchange.
     */
    private long aTID;

    /**
     * Setup runs whenever getObject yields null, which covers both a missing file and a failed
     * read; otherwise it only logs that loading worked.
     */
    public static void initialize(){
        LogicTwitterAuth auth = getObject();
        //プログラムを初期化する
        if(auth == null){     //設定データが見つからなかったら初期設定
            System.out.println("設定ファイルが見つかりません。初期設定を行います。");
            auth = new LogicTwitterAuth();
            generateTokenFile(auth);
        } else {         //すでに登録済みのとき、初期設定をスキップ
            System.out.println("トークンの読み込みに成功");
        }
    }

    /**
     * On OK this runs the same setup as a first launch, which replaces twitter.dat, and then calls
     * LogicTweetCore.init; on Cancel it only logs.
     */
    public static void resetToken(){
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("トークンをリセットしますか？");
        alert.setHeaderText(null);
        alert.setContentText("設定完了後、以前のトークンは上書きされます。続行しますか？");

        Optional<ButtonType> result = alert.showAndWait();

        if(result.get().equals( ButtonType.OK)){
            CTextArea.println("トークンをリセットします");
            LogicTwitterAuth auth = getObject();
            // A new instance is built so no token or ID from the previous file carries into the
            // new setup.
            auth = new LogicTwitterAuth();
            generateTokenFile(auth);
            LogicTweetCore.init();
        }else  if(result.get().equals( ButtonType.CANCEL)){
            CTextArea.println("トークンリセットをキャンセルしました");
        }
    }



    /**
     * The answer decides only which consumer key pair is used; getTwitterAccess then fills in the
     * passed instance and writes it.
     */
    private static void generateTokenFile(LogicTwitterAuth auth){
        ButtonType yesButtonType = new ButtonType("はい", ButtonBar.ButtonData.YES);
        ButtonType noButtonType = new ButtonType("いいえ", ButtonBar.ButtonData.NO);


        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().getButtonTypes().addAll(yesButtonType, noButtonType);
        dialog.setTitle("初期設定");
        dialog.setContentText("初期設定には、ご自身のツイッターアプリもしくは「Trance Cat Bot」を使用することができます。「Trance Cat Bot」は予告なく削除される可能性があります。\n\n「Trance Cat Bot」を使用しますか?");

        dialog.getDialogPane().lookupButton(yesButtonType).setDisable(false);

        dialog.getDialogPane().lookupButton(noButtonType).setDisable(false);

        Optional<ButtonType> result = dialog.showAndWait();

        System.out.println("RESULT"+result.get().toString());

        // Matched by equals against the two ButtonType objects created above, not by their
        // ButtonData.
        if(result.get().equals(yesButtonType)){
            //「Trance Cat Bot」のツイッターAPIキーを使用する場合
            getTwitterAccess(auth, "YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
        } else if (result.get().equals(noButtonType)) {
            Dialog<String> authDialog = new Dialog<>();
            authDialog.setTitle("入力");
            authDialog.setHeaderText("「https://apps.twitter.com/」で作成したツイッターアプリの情報を入力してください。");

            Label label1 = new Label( "Consumer Key(API Key): ");
            Label label2 = new Label( "Consumer Secret(API Secret)：");
            TextField text1 = new TextField();
            TextField text2 = new TextField();
            text1.setMinWidth(500);
            text2.setMinWidth(500);
            String consumer_key;
            String consumer_secret;

            GridPane grid = new GridPane();
            grid.add(label1, 1, 1);
            grid.add(text1, 2, 1);
            grid.add(label2, 1, 2);
            grid.add(text2, 2, 2);
            authDialog.getDialogPane().setContent(grid);

            ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
            authDialog.getDialogPane().getButtonTypes().add(buttonTypeOk);

            authDialog.setResultConverter(new Callback<ButtonType, String>() {
                @Override
                public String call(ButtonType b) {

                    if (b == buttonTypeOk) {
                        return text2.getText();
                    }

                    return null;
                }
            });
            // 両方の値が入力されるまで繰り返す
            do {
                // After the dialog closes, both fields are read directly; they keep their text
                // between rounds, so with key "abc" and an empty secret the alert shows and the
                // dialog reopens with "abc" still filled in.
                authDialog.showAndWait();
                consumer_key = text1.getText();
                consumer_secret = text2.getText();
                // Only a zero-length field counts as missing, so text made only of spaces is
                // accepted.
                if(consumer_key.isEmpty() || consumer_secret.isEmpty()){
                    Alerts.errorEnterValidValue();
                }
                else {
                    break;
                }
            } while(true);


            getTwitterAccess(auth, consumer_key, consumer_secret);
        }
    }


    public static LogicTwitterAuth getObject(){
        LogicTwitterAuth auth = new LogicTwitterAuth();

        // Relative path, so it resolves against the process working directory.
        File file = new File("twitter.dat");

        if(file.exists()){
            return readObject(auth);
        } else {
            // Null means no readable file exists, and initialize runs first-time setup only in that
            // case.
            return null;
        }
    }

    /**
     * The passed instance is replaced by the deserialized one on success.
     */
    private static LogicTwitterAuth readObject(LogicTwitterAuth auth) {

        try (FileInputStream fileIn = new FileInputStream("twitter.dat");
             ObjectInputStream in = new ObjectInputStream(fileIn))        //シリアライズオブジェクトの読み込み
        {
            auth = (LogicTwitterAuth) in.readObject();

            return auth;
        } catch(InvalidClassException e) {
            // InvalidClassException is a subclass of IOException, so it has to be caught ahead of
            // that clause; all three branches show the same warning.
            Alerts.resetTokenWarning();
            e.printStackTrace();
        }catch(IOException i)
        {
            Alerts.resetTokenWarning();
            i.printStackTrace();
        }catch(ClassNotFoundException c)
        {
            Alerts.resetTokenWarning();
            c.printStackTrace();
        }

        // On any read failure this returns null, as for a missing file, so initialize runs
        // first-time setup again.
        return null;
    }

    /**
     * Builds a new client with the given consumer pair and stores it on auth before any network
     * call.
     */
    private static void getTwitterAccess(LogicTwitterAuth auth, String consumer_key, String consumer_secret) {
        auth.twitter = new TwitterFactory().getInstance();

        auth.twitter.setOAuthConsumer(consumer_key, consumer_secret);

        try {
            auth.aT = null;

            // アクセストークンが取得できるまで繰り返す
            do {
                // Each attempt requests a new request token, because a PIN only matches the
                // request token whose authorization URL produced it.
                RequestToken requestToken = auth.twitter.getOAuthRequestToken();

                String pin;

                Dialog<String> urlDialog = new Dialog<>();
                urlDialog.setTitle("次のURLからトークン番号を取得してください");
                urlDialog.setHeaderText("次のURLからトークン番号を取得してください");

                Label label1 = new Label( "URL: ");
                Label label2 = new Label( "トークン番号: ");
                TextField text1 = new TextField();
                TextField text2 = new TextField();

                text1.setEditable(false);
                text1.setText(requestToken.getAuthorizationURL());
                text1.setMinWidth(500);
                text2.setMinWidth(500);

                GridPane grid = new GridPane();
                grid.add(label1, 1, 1);
                grid.add(text1, 2, 1);
                grid.add(label2, 1, 2);
                grid.add(text2, 2, 2);
                urlDialog.getDialogPane().setContent(grid);

                ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
                urlDialog.getDialogPane().getButtonTypes().add(buttonTypeOk);

                urlDialog.setResultConverter(new Callback<ButtonType, String>() {
                    @Override
                    public String call(ButtonType b) {

                        if (b == buttonTypeOk) {
                            return text2.getText();
                        }

                        return null;
                    }
                });
                Optional<String> result = urlDialog.showAndWait();

                // The converter turns OK into the PIN field's text.
                pin = result.get();

                try {
                    // In this do-while(true), continue skips the break and starts over, fetching a
                    // new request token and showing a new dialog.
                    if (pin.length() > 0) {
                        auth.aT = auth.twitter.getOAuthAccessToken(requestToken, pin);
                    } else {
                        Alerts.errorEnterValidValue();
                        continue;
                    }
                } catch (TwitterException te) {
                    // A 401 means the PIN was rejected; any other Twitter error is only printed.
                    // Both retry, so the loop ends only through the break after a successful
                    // exchange.
                    if (HttpResponseCode.UNAUTHORIZED == te.getStatusCode()) {
                        Alerts.errorCouldNotSetToken();
                        System.out.println("トークン番号取得失敗");
                        continue;
                    } else {
                        te.printStackTrace();
                        continue;
                    }
                }
                break;
            } while(true);

            // アクセストークンとユーザーIDを保存
            auth.aTID = auth.twitter.verifyCredentials().getId();

            // A TwitterException from verifyCredentials means the write never starts; either
            // exception ends in the set-token warning with no retry.
            writeObject(auth);
        } catch (TwitterException e) {
            Alerts.setTokenWarning();
            e.printStackTrace();
        }catch (IOException ex){
            Alerts.setTokenWarning();
            ex.printStackTrace();
        }
    }
    /**
     * Writes the whole instance, replacing any existing file; try-with-resources closes both
     * streams, and an IOException goes to the caller.
     */
    private static void  writeObject(LogicTwitterAuth auth) throws IOException {
        try (FileOutputStream fileOut = new FileOutputStream("twitter.dat");
             ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            CTextArea.println("トークンの書き込み中");
            CTextArea.println("Access Token ID: "+auth.aTID);
            out.writeObject(auth);
        }
        // Printed only once the write and the closing of both streams have finished without an
        // exception.
        CTextArea.println("トークンの書き込みに成功");
    }

}
