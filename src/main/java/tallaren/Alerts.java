package tallaren;

import javafx.scene.control.Alert;

public class Alerts {

    public static void pleaseEnterValue() {
        show(Alert.AlertType.WARNING, "入力", "値を入力してください。");
    }

    public static void errorEnterValidValue() {
        show(Alert.AlertType.ERROR, "エラー", "有効な値を入力してください。");
    }

    public static void errorCouldNotSetToken() {
        show(Alert.AlertType.ERROR, "エラー", "トークンを設定できませんでした。新しいURLからトークン番号を取得してください。");
    }

    public static void resetTokenWarning() {
        show(Alert.AlertType.WARNING, "注意", "トークンを読み込めませんでした。メニューからトークンをリセットしてください。");
    }

    public static void setTokenWarning() {
        show(Alert.AlertType.WARNING, "注意", "トークンを設定できませんでした。メニューからトークンをリセットしてください。");
    }

    private static void show(Alert.AlertType type, String title, String text) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(text);
        alert.showAndWait();
    }
}
