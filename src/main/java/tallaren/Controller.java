/*
 * Handles the main window's FXML events and turns the user's choice into calls on LogicTweetCore,
 * LogicTallaRen and LogicTwitterAuth. The execute handler reads the radio buttons, text fields and
 * check boxes and starts one action per click. The three repeating modes first go through
 * initMode, which turns the time combo box and repeatTime into an interval on the shared
 * LogicTallaRen. initialize must run first, because it loads the token, wires consoleArea to
 * CTextArea, initializes LogicTweetCore and creates tallaRen.
 */
package tallaren;

import java.awt.Desktop;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class Controller implements Initializable {

    /**
     * Output pane; initialize hands it to CTextArea, out() appends lines to it and clear() empties
     * it.
     */
    @FXML  private  TextArea consoleArea;

    @FXML  private  Button	execute;
    @FXML  private  Button	clear;
    @FXML  private  Button	startMode;
    @FXML  private  Button	stopMode;


    /**
     * execute tests these in a fixed if/else order, so only the first selected button in that
     * order takes effect per click.
     */
    @FXML  private  RadioButton RBrefollow;
    @FXML  private  RadioButton RBsoleRefollow;
    @FXML  private  RadioButton RBtimeline;
    @FXML  private  RadioButton RBtweet;
    @FXML  private  RadioButton RBshowWOEID;
    @FXML  private  RadioButton RBshowTrend;
    @FXML  private  RadioButton RBshowSpecifiedTrend;
    @FXML  private  RadioButton RBsearchTweet;
    @FXML  private  RadioButton RBunfollowAll;

    @FXML  private  RadioButton RBrandomMode;
    @FXML  private  RadioButton RBrefollowMode;
    @FXML  private  RadioButton RBuniqueMode;

    @FXML  private  CheckBox CBshowReplies;
    @FXML  private  CheckBox CBshowRetweets;


    @FXML  private  TextField screenNameTimeline;
    @FXML  private  TextField searchWord;
    @FXML  private  TextField tweetWord;

    /**
     * Passed to setInterval as the field itself, not parsed here, together with the unit
     * multiplier chosen by timeMultiplier.
     */
    @FXML  private  TextField repeatTime;

    /**
     * Raw ComboBox read only by index: 0 gives multiplier 1, 1 gives 60, 2 gives 3600.
     */
    @FXML  private  ComboBox timeMultiplier;

    /**
     * Created in initialize; the mode buttons and stopMode all act on this one instance.
     */
    LogicTallaRen tallaRen;
    Stage stage;

    @FXML
    private void execute(){
        if(RBrefollow.isSelected()){
            LogicTweetCore.refollow();
        } else if(RBsoleRefollow.isSelected()) {
            LogicTweetCore.unfollow_and_refollow();
        } else if(RBtimeline.isSelected()) {
            LogicTweetCore.viewTimeline(screenNameTimeline.getText(),CBshowRetweets.isSelected() , CBshowReplies.isSelected());
        } else if(RBshowWOEID.isSelected()) {
            LogicTweetCore.printWOEID();
        } else if(RBshowTrend.isSelected()) {
            LogicTweetCore.printTrend(true);
        } else if(RBshowSpecifiedTrend.isSelected()) {
            LogicTweetCore.askPrintTrend(true);
        }  else if(RBsearchTweet.isSelected()) {
            // Empty input is caught here because an empty text passed on to updateStatus would end
            // the program.
            if(searchWord.getText().isEmpty()) {
                Alerts.pleaseEnterValue();
            } else {
                LogicTweetCore.search(searchWord.getText());
            }
        }  else if(RBunfollowAll.isSelected()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("注意");
            alert.setHeaderText(null);
            alert.setContentText("全ユーザーをアンフォローします。続行しますか？");

            // alert.showAndWait()は結果を返す。OKだったらunfollowAll()のメソッドを実行
            Optional<ButtonType> result = alert.showAndWait();
            // Writes the Optional's own string form, so the chosen button shows in the console
            // before acting.
            CTextArea.println(result.toString());
            // Only OK starts unfollowAll; CANCEL just logs, and any other button type does
            // nothing.
            if (result.get().equals(ButtonType.OK)){
                CTextArea.println("OK");
                LogicTweetCore.unfollowAll();
            } else if (result.get().equals(ButtonType.CANCEL)) {
                CTextArea.println("UNFOLLOW CANCELED");
        	}
        }   else if(RBrandomMode.isSelected()) {
            // initMode runs first so the mode starts with the interval currently shown in the
            // form.
            initMode();
            tallaRen.TweetRepeatMode();
        } else if(RBrefollowMode.isSelected()) {
            initMode();
            tallaRen.RefollowMode();
        } else if(RBuniqueMode.isSelected()) {
            initMode();
            tallaRen.TweetOnceMode();
        }  else if(RBtweet.isSelected()) {
            if(tweetWord.getText().isEmpty()) {
                Alerts.pleaseEnterValue();
            } else {
                LogicTweetCore.tweet(tweetWord.getText());
            }
        }
    }

    /**
     * For example, index 1 (preselected in initialize) calls setInterval(repeatTime, 60). With no
     * selection, getSelectedIndex returns -1, no branch runs, and any earlier interval is left
     * unchanged.
     */
    private void initMode() {
        int index = timeMultiplier.getSelectionModel().getSelectedIndex();
        if(index == 0) {
            System.out.println("秒");
            tallaRen.setInterval(repeatTime,1);
        } else if(index == 1) {
            System.out.println("分");
            tallaRen.setInterval(repeatTime,60);
        } else if(index == 2) {
            System.out.println("時間");
            tallaRen.setInterval(repeatTime,3600);
        }
    }

    @FXML
    private void stopMode() {
        // Acts on the same tallaRen the mode buttons started.
        tallaRen.StopMode();
    }

    @FXML
    public void exit() {
        // Ends the JVM at once; no mode is stopped first.
        System.exit(0);
    }

    @FXML
    public void clear() {
        consoleArea.clear();
    }

    @FXML
    public void showHowTo() {
    	DescriptionScreen ds = new DescriptionScreen();
        ds.show();
    }

    @FXML
    private void showVerInfo() {
        // テキスト情報
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("バージョン情報");
        alert.setHeaderText(null);
        alert.setContentText("TallaRen 1.0β\nCopyright 2016 Sample Studio\nhttp://www.sample-studio.example/");
        alert.showAndWait();
    }

    @FXML private void showSettingsWindow() {

    }


    @FXML
    private void tokenReset() {
        LogicTwitterAuth.resetToken();
    }

    @FXML
    private void showSite() {
        openWebpage("http://www.sample-studio.example/");
    }

    /**
     * Any failure, including a malformed URL or a platform without Desktop browsing, is only
     * printed to stderr and nothing appears in the window.
     */
    public static void openWebpage(String urlString) {
        try {
            Desktop.getDesktop().browse(new URL(urlString).toURI());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void out(String s) {
    	consoleArea.appendText(s + "\n");
    }


	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Order matters: LogicTweetCore.init prints through CTextArea, so it runs after CTextArea
		// is built around consoleArea, and it reads the token object after
		// LogicTwitterAuth.initialize.
		LogicTwitterAuth.initialize();
		new CTextArea(consoleArea);
		LogicTweetCore.init();
		tallaRen = new LogicTallaRen();
		// Preselects index 1 so initMode uses multiplier 60 unless the user changes it.
		timeMultiplier.getSelectionModel().select(1);
	}

}
