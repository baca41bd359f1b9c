/*
 * Form for changing a password. The user enters either the old password or a change code, plus a
 * new password. On OK the input is checked, the three strings are sent in one packet through
 * MainCanvas.pushScreen, and the main canvas is shown again. Cancel simply returns to the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

/**
 * <p>Title: 修改密码锁</p>
 */
public final class Display2
        extends Form implements CommandListener {

    private Command okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
    private Command cancelCommand = new Command("\u53d6\u6d88", Command.BACK, 1);
    /**
     * Each field accepts up to 10 characters of any kind. The extra limits on the new password are
     * checked in commandAction.
     */
    private TextField oldPasswordField = new TextField("\u65E7\u5BC6\u7801", "",
            10, TextField.ANY);
    private TextField changeCodeField = new TextField("\u4FEE\u6539\u7801", "",
            10, TextField.ANY);
    private TextField newPasswordField = new TextField("\u65B0\u5BC6\u7801", "",
            10, TextField.ANY);
    private Alert alert = new Alert("");

    public Display2() {
        super("\u4FEE\u6539\u4FDD\u62A4\u9501\u5BC6\u7801");

        append(oldPasswordField);
        append(changeCodeField);
        append(newPasswordField);

        append("\u6ce8\uff1a\u65e7\u5bc6\u7801\u548c\u4fee\u6539\u7801\u53ea\u8f93\u5165\u4e00\u4e2a\u5373\u53ef\uff01");
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == this.okCommand) {
            try {
                // Any exception in this block is swallowed, and the form stays on screen.
                String oldCode = this.oldPasswordField.getString();
                String changeCode = this.changeCodeField.getString();
                String newCode = this.newPasswordField.getString();
                // Only one of the old password and the change code is required. Both blank is
                // rejected; both filled is allowed.
                if (oldCode.equals("") && changeCode.equals("")) {
                    this.showMessage("\u8bf7\u8f93\u5165\u65e7\u5bc6\u7801\u6216\u4fee\u6539\u7801\uff01");
                    return;
                }
                if (newCode.equals("")) {
                    this.showMessage("\u8bf7\u8f93\u5165\u65b0\u7684\u5bc6\u7801\uff01");
                    return;
                }
                // The new password must be 6 to 10 characters, so "abc12" fails.
                // DrawUtil.isAlphanumeric must also accept it.
                if (newCode.length() < 6 || newCode.length() > 10) {
                    this.showMessage("\u65b0\u5bc6\u7801\u957f\u5ea6\u987b\u662f6\u523010\u4f4d\uff01");
                    return;
                }
                if (!DrawUtil.isAlphanumeric(newCode)) {
                    this.showMessage("\u4fdd\u62a4\u9501\u5bc6\u7801\u53ea\u80fd\u662f\u6570\u5b57\u6216\u5b57\u6bcd\uff01\uff01");
                    return;
                }

                // A blank old password or change code is still passed as an empty string, so the
                // packet always carries all three values.
                Packet loginPacket = Packet.buildThreeStringPacket(oldCode, changeCode, newCode);
                MainCanvas.instance.pushScreen(false, loginPacket);
                MainMIDlet.display.setCurrent(MainCanvas.instance);
            } catch (Exception e) {
            }
        } else if (c == this.cancelCommand) {
            MainMIDlet.display.setCurrent(MainCanvas.instance);
        }
    }

    private void showMessage(String msg) {
        this.alert.setString(msg);
        this.alert.setTimeout(1500);
        // The alert shows for 1500 ms and then returns to this form with the entries kept.
        MainMIDlet.display.setCurrent(this.alert, this);
    }
}
