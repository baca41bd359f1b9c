/*
 * Builds and handles an MIDP form for entering account credentials. It has a registration mode (2)
 * with a password confirmation field, and an activation mode (1) with prefilled values and an
 * optional captcha. open creates a fresh form, stores it in the static instance and makes the form
 * its own command listener. On confirm, commandAction switches the display back to the main
 * canvas, validates the fields and sends a login packet; on cancel it reports event 5 to the
 * calling container.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import game.main.MainCanvas;
import game.main.MainMIDlet;
import game.main.Packet;

public final class AccountForm extends Form implements CommandListener {
    /**
     * Container notified with event 5 when the user cancels; set by open.
     */
    public Container callback;
    private TextField accountField;
    private TextField passwordField;
    private TextField confirmField;
    /**
     * open never appends this field to the form. commandAction still reads it and passes its text,
     * or an empty string, as the third login argument.
     */
    private TextField extraField;
    /**
     * Created only in activation mode when a captcha image exists; stays null otherwise, which
     * commandAction checks before reading it.
     */
    private TextField captchaField;
    /**
     * Shared by all instances and replaced by every open in modes 1 and 2; commandAction
     * recognises the confirm action by comparing against it by identity.
     */
    private static Command confirmCommand;
    private static Command cancelCommand;
    public static AccountForm instance;
    /**
     * 2 selects registration, 1 activation; any other value adds neither mode's extra field, title
     * nor confirm command.
     */
    private int mode;

    private AccountForm(final String s) {
        super(s);
        this.callback = null;
        // Maximum sizes are 18 characters for the account, 20 for both password fields and 12 for
        // the extra field.
        this.accountField = new TextField("", "", 18, TextField.ANY);
        this.passwordField = new TextField("", "", 20, TextField.ANY);
        this.confirmField = new TextField("", "", 20, TextField.ANY);
        this.extraField = new TextField("", "", 12, TextField.ANY);
        this.captchaField = null;
        this.mode = 0;
    }

    public static AccountForm open(final Container callback, final String value, final String value2, final int mode) {
        (AccountForm.instance = new AccountForm("")).mode = mode;
        AccountForm.instance.callback = callback;
        AccountForm.instance.accountField.setLabel("输入账号6~18位字母或数字");
        AccountForm.instance.accountField.setString("");
        AccountForm.instance.accountField.setMaxSize(18);
        AccountForm.instance.accountField.setConstraints(TextField.ANY);
        AccountForm.instance.append(AccountForm.instance.accountField);
        AccountForm.instance.passwordField.setLabel("输入密码，6~20位");
        AccountForm.instance.passwordField.setString("");
        AccountForm.instance.passwordField.setMaxSize(20);
        AccountForm.instance.passwordField.setConstraints(TextField.ANY);
        AccountForm.instance.append(AccountForm.instance.passwordField);
        if (mode == 2) {
            AccountForm.instance.setTitle("注册账号");
            AccountForm.confirmCommand = new Command("注册", Command.OK, 1);
            AccountForm.instance.confirmField.setLabel("确认密码");
            AccountForm.instance.confirmField.setString("");
            AccountForm.instance.confirmField.setMaxSize(20);
            AccountForm.instance.confirmField.setConstraints(TextField.ANY);
            AccountForm.instance.append(AccountForm.instance.confirmField);
        }
        else if (mode == 1) {
            AccountForm.instance.setTitle("激活已有账号");
            AccountForm.instance.accountField.setLabel("输入要激活的帐号6~18位字母或数字");
            AccountForm.confirmCommand = new Command("激活", Command.OK, 1);
            // Activation prefills the account and password from the caller's two values.
            AccountForm.instance.accountField.setString(value);
            AccountForm.instance.passwordField.setString(value2);
            // The captcha field and its image are added only when a captcha image is already
            // loaded.
            if (GameState.captchaImage != null) {
                AccountForm.instance.captchaField = new TextField("", "", 20, TextField.ANY);
                AccountForm.instance.captchaField.setLabel("输入验证码");
                AccountForm.instance.append(AccountForm.instance.captchaField);
                // Layout 1 is ImageItem.LAYOUT_LEFT, with no label and no alternate text.
                final ImageItem imageItem = new ImageItem((String)null, GameState.captchaImage, 1, (String)null);
                AccountForm.instance.append(imageItem);
            }
        }
        AccountForm.instance.addCommand(AccountForm.confirmCommand);
        AccountForm.instance.addCommand(AccountForm.cancelCommand);
        // The form handles its own commands, so commandAction runs on this same instance.
        AccountForm.instance.setCommandListener(AccountForm.instance);
        return AccountForm.instance;
    }

    static {
        AccountForm.confirmCommand = null;
        AccountForm.cancelCommand = new Command("取消", Command.BACK, 1);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == AccountForm.confirmCommand) {
            // The canvas is made current before validating so that showMessage appears on it; a
            // failed check returns there without reopening the form.
            MainMIDlet.display.setCurrent(MainCanvas.instance);
            String string;
            // The account is rejected when it is null or only whitespace; the untrimmed text is
            // what gets sent.
            if ((string = this.accountField.getString()) == null || string.trim().length() <= 0) {
                MainCanvas.instance.showMessage("输入的星河ID不能为空！ ");
                return;
            }
            final String string2;
            // The password length must be 6 to 20 characters inclusive, so 5 or 21 characters
            // fail.
            if ((string2 = this.passwordField.getString()) == null || string2.length() < 6 || string2.length() > 20) {
                MainCanvas.instance.showMessage("输入的密码为6~12位！");
                return;
            }
            String string3;
            if ((string3 = this.extraField.getString()) == null) {
                string3 = "";
            }
            if (this.mode == 2) {
                // Registration requires both password entries to match exactly.
                if (!string2.equals(this.confirmField.getString())) {
                    MainCanvas.instance.showMessage("输入密码不一致！");
                    return;
                }
                // Registration builds the login packet with a false flag and pushes it through the
                // canvas.
                final Packet packet = Packet.buildLoginPacket(string, string2, string3, false);
                MainCanvas.instance.pushScreen(true, packet);
            }
            else if (this.mode == 1) {
                if (this.captchaField != null) {
                    // The typed captcha is stored in shared state for the request to use.
                    GameState.captchaCode = this.captchaField.getString();
                }
                // When role ids are known, the first role and its name become the current
                // selection.
                if (GameState.roleIds != null && GameState.roleIds.length > 0) {
                    GameState.selectedIndex = 0;
                    GameState.selectedRole = GameState.roleIds[GameState.selectedIndex];
                    GameState.selectedName = GameState.roleNames[GameState.selectedIndex];
                }
                // Activation wraps the login packet in a request and waits on it through
                // Navigator.
                Packet ofLogin = Packet.ofLogin(string, string2, string3);
                Navigator.loadAndWait(GameState.buildPacketRequest(ofLogin));
            }
        }
        else if (command == AccountForm.cancelCommand) {
            // Cancel passes the callback itself as the container, with event code 5.
            this.callback.notifyItemEvent(this.callback, 5);
        }
    }
}
