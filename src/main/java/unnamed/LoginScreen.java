/*
 * Full-screen login form. The constructor sizes it to the canvas, builds and places the child
 * widgets through layout, then fills in the ID and, if remember-password is on, the password.
 * layout stacks the rows with equal gaps, adds a captcha row only when GameState.captchaImage is
 * loaded, and gives focus to the login button. paint draws the background, the children and the
 * captcha image to the right of its field.
 */
package unnamed;

import game.main.MainCanvas;
import javax.microedition.lcdui.Graphics;

public final class LoginScreen extends Container {

	/** Account name input field. */
	public InputField idField = null;

	/** Password input field. */
	public InputField passwordField = null;

	/** Captcha (verification code) input field. */
	public InputField captchaField = null;

	/** "Remember password" checkbox. */
	public CheckBox rememberCheck = null;

	/** Login button. */
	public Button loginButton = null;

	/** Change-server button. */
	public Button serverButton = null;

	/** Exit button. */
	public Button exitButton = null;

	/**
	 * Creates a login form and pre-fills account ID and, if remembered, password.
	 */
	public LoginScreen(String defaultId, String defaultPwd) {
		super(30);
		defaultType = 30;
		// Title "登录游戏" (Login Game)
		hoverText = new BitmapText( ("登录游戏"), GameState.font);
		fillColor = 0x204A48;
		posX = 0;
		posY = 0;
		// Size must be set before layout, which derives every position from getWidth and
		// getHeight.
		setWidth(MainCanvas.screenWidth);
		setHeight(MainCanvas.screenHeight);
		layout();

		// The fields exist only after layout has run, so pre-filling has to follow it.
		idField.text = defaultId;

		// Pre-fill password only if remember-password is set.
		if (GameState.rememberPassword) {
			passwordField.text = defaultPwd;
		}
	}

	public final void paint(Graphics g, int dx , int dy) {
		MainCanvas.fillBackground(g, 0x204A48);
		paint(g);

		DrawUtil.drawImage(g, null, 0, 0, MainCanvas.screenHeight, 0x24);
		DrawUtil.drawImage(g, null, 2, MainCanvas.screenWidth, MainCanvas.screenHeight, 0x28);

		paintItems(g, dx , dy);

		// captchaField stays null if layout ran without a captcha image, so both checks are
		// needed.
		if (GameState.captchaImage != null && captchaField != null) {
			g.drawImage(GameState.captchaImage,
					captchaField.posX + captchaField.getWidth() + 4,
					captchaField.posY, (Graphics.TOP  | Graphics.LEFT));
		}

		renderCaptions(g);
	}



	/**
	 * Constructs all child UI elements according to the current configuration.
	 */
	public final void layout() {
		final int bH = DrawUtil.fontHeight + 4;

		// Six rows: ID, password, the checkbox and three buttons; a seventh is added for the
		// captcha.
		int nItem = 6;
		if (GameState.captchaImage != null) {
			nItem++;
		}

		// Divides the height left after EXTRA_HEIGHT and all rows into nItem+1 equal gaps, one
		// above each row and one below the last. Example: height 320, EXTRA_HEIGHT 20, rows of 16,
		// 6 rows gives (320-20-96)/7 = 29.
		final int vIntv = (getHeight() - EXTRA_HEIGHT - bH * nItem)
				/ (nItem + 1);

		// Account name
		int curY = 0 + EXTRA_HEIGHT + vIntv;
		idField = new InputField( ("星河ID "),
				0);
		idField.outlined = true;
		idField.color = 0xE4D2AE;
		idField.setHeight(bH);
		idField.setWidth(getWidth() * 4 / 5);
		idField.posY = curY;
		idField.posX = (getWidth() - idField.getWidth()) / 2;
		addItem(idField);
		curY += vIntv + idField.getHeight();

		// Password
		passwordField = new InputField( ("密码 "),
				1);
		passwordField.outlined = true;
		passwordField.color = 0xE4D2AE;
		passwordField.setHeight(bH);
		// The password field is narrower by the width of "ID" and shifted right by it, so its
		// right edge lines up with the ID field.
		passwordField.setWidth(getWidth() * 4 / 5 - DrawUtil.stringWidth("ID"));
		passwordField.posY = curY;
		passwordField.posX = idField.posX + DrawUtil.stringWidth("ID");
		addItem(passwordField);
		curY += vIntv + passwordField.getHeight();

		// Captcha (only if an image has been loaded)
		if (GameState.captchaImage != null) {
			captchaField = new InputField( ("验证码"),
					2);
			captchaField.outlined = true;
			captchaField.color = 0xE4D2AE;
			captchaField.setHeight(bH);
			captchaField.setWidth(getWidth() * 2 / 5);
			captchaField.posX = passwordField.posX;
			captchaField.posY = curY;
			addItem(captchaField);
			curY += vIntv + captchaField.getHeight();
		}

		// "Remember password" checkbox
		rememberCheck = new CheckBox( ("记住密码"), GameState.rememberPassword);
		rememberCheck.setWidth(getWidth() * 3 / 5);
		rememberCheck.setHeight(bH);
		rememberCheck.posX = (getWidth() - rememberCheck.getWidth()) / 2;
		rememberCheck.posY = curY;
		addItem(rememberCheck);
		curY += vIntv + rememberCheck.getHeight();

		// All buttons share one width: half the screen, or five characters plus 4 pixels if that
		// is wider.
		final int bw = ((DrawUtil.charWidth * 5 + 4) > (getWidth() / 2) ? (DrawUtil.charWidth * 5 + 4)
				: (getWidth() / 2));

		// Login button
		loginButton = new Button( ("登录"));
		loginButton.setWidth(bw);
		loginButton.setHeight(bH);
		loginButton.posX = (getWidth() - loginButton.getWidth()) / 2;
		loginButton.posY = curY;
		addItem(loginButton);
		curY += vIntv + loginButton.getHeight();

		// Change-server button
		serverButton = new Button( ("更换服务器"));
		serverButton.setWidth(bw);
		serverButton.setHeight(bH);
		serverButton.posX = (getWidth() - serverButton.getWidth()) / 2;
		serverButton.posY = curY;
		addItem(serverButton);
		curY += vIntv + serverButton.getHeight();

		// Exit button
		exitButton = new Button( ("退出"));
		exitButton.setWidth(bw);
		exitButton.setHeight(bH);
		exitButton.posX = (getWidth() - exitButton.getWidth()) / 2;
		exitButton.posY = curY;
		addItem(exitButton);

		// Default focus on the login button
		setSelectedItem( loginButton);
	}
}
