/*
 * Keeps one shared text-entry form, built once in the static initializer with a single text field
 * and OK and Cancel commands. Each show call sets it up again and returns it for display. The
 * Container from the latest show call is the one told of a command, so show must run before any
 * command arrives. The optional image and message items are removed on every show and after every
 * command, so only those added by the latest call stay.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form implements CommandListener
{
	public Container listener;
	private static InputForm instance;
	public static TextField input;
	private static StringItem messageItem;
	private static ImageItem imageItem;
	private static Command okCmd;
	private static Command cancelCmd;
	static
	{
		instance = null;
		input = new TextField("","",100,TextField.ANY);
		messageItem = new StringItem("","");
		imageItem = new ImageItem("", null, ImageItem.LAYOUT_LEFT, "");
		okCmd = new Command("确定",Command.OK,1);
		cancelCmd = new Command("取消",Command.CANCEL,1);
		instance = new InputForm("");
		instance.append(input);
		instance.addCommand(okCmd);
		instance.addCommand(cancelCmd);
		instance.setCommandListener(instance);
	}
	
	private InputForm(String title){super(title);}
	public static InputForm show(Container listener, String title, String hint, String initString, int maxSize, int constraints)
	{
		instance.listener = listener;
		instance.setTitle(title);
		input.setLabel(hint);
		input.setMaxSize(maxSize);
		input.setConstraints(constraints);
		// MicroEmulator's TextField takes no null text (MIDP reads null as empty).
		input.setString(initString == null ? "" : initString);
		// Clearing both extra items keeps an earlier showWithImage or showWithText call from
		// leaving its image or message behind.
		instance.removeItem(imageItem);
		instance.removeItem(messageItem);
		return instance;
	}
	public static InputForm showWithImage(Container listener, String title, String hint, String initString, Image img, int maxSize, int constraints)
	{
		show(listener, title, hint, initString, 8, TextField.ANY);
		if(img != null)
		{
			imageItem.setImage(img);
			instance.append(imageItem);
		}
		return instance;
	}
	public static InputForm showWithText(Container listener, String title, String hint, String initString, String text, int maxSize, int constraints)
	{
		show(listener, title, hint, initString, maxSize, constraints);
		// Null or empty text adds nothing, and show has just removed messageItem, so it is never
		// appended twice.
		if(text != null && text.length()>0)
		{
			instance.append(messageItem);
			messageItem.setText(text);
		}
		return instance;
	}
	public static String getInput(){return input.getString();}
	public final void commandAction(Command c, Displayable d)
	{
		if(c == okCmd) 
		{
			// OK sends event code 4 and Cancel sends code 5; the text field keeps its string
			// afterwards for getInput.
			listener.notifyItemEvent(this.listener, 4);
			instance.removeItem(imageItem);
			instance.removeItem(messageItem);
		}
		else if(c == cancelCmd) 
		{
			listener.notifyItemEvent(this.listener, 5);
			instance.removeItem(imageItem);
			instance.removeItem(messageItem);
		}
	}
	/**
	 * Matches by identity and deletes the first occurrence only; null or an item not on the form
	 * changes nothing.
	 */
	private void removeItem(Item item)
	{
		if(item == null) return;
		for(int i=0;i<this.size();i++)
		{
			if(this.get(i)==item)
			{
				this.delete(i);
				return;
			}
		}
	}
}
