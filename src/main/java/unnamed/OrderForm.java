/*
 * A single shared form, built once in the static initializer, collects a quantity and gold and
 * copper amounts for a sell order (mode 1) or a buy order (mode 2). show relabels and resets the
 * fields for the mode and returns the form to the caller. The OK command parses the fields into a
 * new InventoryItem in order and sends event 4 to the calling Container; Cancel sends 5.
 * isOrderValid, isQuantityValid, canAfford and buildSummary read the order and listing left by the
 * last show and OK.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form for submitting buy or sell orders at the trading house.
 * Singleton pattern with mode determined at runtime.
 */
public final class OrderForm extends Form implements CommandListener {

	/**
	 * Container that receives event 4 or 5 from commandAction.
	 */
	private Container parent = null;
	/**
	 * Filled on OK: grade holds the mode, count the quantity, offsetX the gold amount, slot the
	 * copper amount and template the listed item.
	 */
	public InventoryItem order = null;
	/**
	 * Its level is shown in the sell label and checked as the available quantity.
	 */
	private ItemSlot listing = null;

	/** 1 = listing for sale, 2 = buying */
	private byte mode = 0;

	public static OrderForm instance = null;
	private static final TextField fldCount = new TextField( ("") , ("") , 10, TextField.NUMERIC);
	private static final TextField fldGold = new TextField( ("") , ("") , 10, TextField.NUMERIC);
	private static final TextField fldCopper =new TextField( ("") , ("") , 10, TextField.NUMERIC);
	private static final StringItem noteItem = new StringItem( ("") , ("")) ;

	private static final Command cmdOK = new Command( ("确定"), Command.OK, 1);
	private static final Command cmdCancel = new Command( ("取消"), Command.BACK , 1);

	static {
		// Fields and commands are appended only once; each show reuses them and overwrites what
		// the previous order left.
		instance = new OrderForm( ("") );
		instance.append(fldCount);
		instance.append(fldGold);
		instance.append(fldCopper);
		instance.append(noteItem);
		instance.addCommand(cmdOK);
		instance.addCommand(cmdCancel);
		instance.setCommandListener( instance );
	}

	private OrderForm(String title) {
		super(title);
	}

	/**
	 * Shows the order form for the given listing.
	 */
	public static OrderForm show(Container caller, ItemSlot list,
			String title, byte mode) {
		// A null listing returns null and leaves the form's state unchanged.
		if (list == null) {
			return null;
		}
		instance.parent = caller;
		instance.listing = list;
		instance.setTitle(title);
		instance.mode = mode;

		// Mode 1 labels the amounts as total prices and mode 2 as unit prices; any other mode
		// keeps the previous labels.
		switch (mode) {
		case 1://出售数量
			fldCount.setLabel("出售数量（当前数量" + list.level+"）");
			fldGold.setLabel("金（总价）");
			fldCopper.setLabel("铜（总价）");
			noteItem.setLabel("注：寄卖最低定价为5000铜币，交易需支付3%的税费，由买方负担。"
				+ "另需收取1%的保管费，下单成功后向卖主收取（交易成功后退还，取消订单不退还）。");
			break;
		case 2://收购数量
			fldCount.setLabel("收购数量");
			fldGold.setLabel("金（单价）");
			fldCopper.setLabel("铜（单价）");
			noteItem.setLabel( "注：最低收购价为5000铜币，交易需支付1%的保管费（交易"
				+ "成功后退还，取消订单不退还），由收购者承担。输入的价格是您"
				+ "收购商品的单价。");
			break;
		}
		// Resets to 1, 0 and 0 with at most 9 digits each, so any value entered fits an int.
		fldCount.setString("1");
		fldCount.setConstraints(TextField.NUMERIC);
		fldCount.setMaxSize(9);
		fldGold.setString("0");
		fldGold.setConstraints(TextField.NUMERIC);
		fldGold.setMaxSize(9);
		fldCopper.setString("0");
		fldCopper.setConstraints(TextField.NUMERIC);
		fldCopper.setMaxSize(9);
		return instance;
	}

	public final void commandAction(Command c, Displayable s) {
		if (cmdOK == c) {
			// Each OK builds a fresh object, replacing any earlier order.
			order = new InventoryItem();
			order.grade = mode;
			// Counts outside 0..32767 become 0, which isOrderValid rejects.
			int countValue = parseField(fldCount);
			order.count = (countValue < 0 || countValue > Short.MAX_VALUE) ? 0 : (short) countValue;
			order.offsetX = parseField(fldGold);
			order.slot = parseField(fldCopper);
			order.template = listing.item;
			parent.notifyItemEvent(parent, 4);
		} else if (cmdCancel == c) {
			parent.notifyItemEvent(parent, 5);
		}
	}

	/**
	 * Empty or whitespace-only text yields 0; other text goes to Integer.parseInt.
	 */
	private static int parseField(TextField f) {
		String v = f.getString();
		if ((v == null) || (v.trim().length() <= 0)) {
			return 0;
		}
		return Integer.parseInt(v);
	}

	/**
	 * The products are computed as long, so count times amount cannot overflow before the
	 * comparison. Example: 100 x 50 copper needs 5000 copper.
	 */
	public final boolean canAfford() {
		if (GameState.session.player.getCoinGold()
				< ((long) order.count * order.offsetX)) {
			return false;
		}
		if (GameState.session.player.getCoinCopper()
				< ((long) order.count * order.slot)) {
			return false;
		}
		return true;
	}

	/**
	 * Rejects a count greater than listing.level.
	 */
	public final boolean isQuantityValid() {
		if (order.count > listing.level) {
			return false;
		}
		return true;
	}

	/**
	 * Needs a positive count and at least one positive amount among offsetX, offsetY and slot.
	 */
	public final boolean isOrderValid() {
		if (order == null) {
			return false;
		}
		if (order.count <= 0) {
			return false;
		}
		if ((order.offsetX <= 0) && (order.offsetY <= 0)
				&& (order.slot <= 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Builds a markup summary of the pending order.
	 */
	public final RichText buildSummary() {
		// Placeholder text when OK has not produced an order yet.
		if (order == null) {
			return new RichText( ("订单还未生成！"));
		}
		RichText sh = null;
		switch (mode) {
		case 1:
			sh = new RichText();
			sh.appendMarkup( ("寄卖物品："));
			sh.appendImage(listing.item.buildIcon());
			sh.appendText(listing.item.name,
					(listing.item.getColorHex()));
			// instance is this same object, so this reads order.count.
			short count = instance.order.count;
			sh.appendMarkup( ("\n数量：") + count );
			sh.appendMarkup( ("\n总收入：") );
			if (order.offsetX > 0) {
				sh.appendImage(GameState.goldIcon);
				sh.appendMarkup( order.offsetX + "");
			}
			if (order.slot > 0) {
				sh.appendImage(GameState.copperIcon);
				sh.appendMarkup( order.slot + "");
			}
			sh.appendMarkup( ("\n保管费：") );
			// total in copper, 1% of it
			long tax = (((long) order.offsetX * 1000) + order.slot) / 100;
			sh.appendImage(GameState.copperIcon);
			sh.appendMarkup( tax + "");
			sh.appendMarkup( ("\n"));
			sh.appendMarkup( (" \n"));
			sh.appendMarkup( ("注：下单后交易行将收取保管费。订单的有效期为1天，在有效期内完成交易，交易行退还保管费。超出有效期，商品退回玩家邮箱（保管费不退还）。")
				); 
			sh.appendMarkup( ("玩家可以在任何时候取消寄卖，商品将退回到玩家邮箱。"));
			return sh;
		case 2:
			sh = new RichText();
			sh.appendMarkup( ("收购物品："));
			sh.appendImage(listing.item.buildIcon());
			sh.appendText(listing.item.name,
					(listing.item.getColorHex()));
			count = order.count;
			sh.appendMarkup( ("\n数量：")
				+ count );
			sh.appendMarkup( ("\n单价：") );
			if (order.offsetX > 0) {
				sh.appendImage(GameState.goldIcon);
				sh.appendMarkup( order.offsetX + "");
			}
			if (order.slot > 0) {
				sh.appendImage(GameState.copperIcon);
				sh.appendMarkup( order.slot + "");
			}
			sh.appendMarkup( ("\n"));
			sh.appendMarkup( (" \n注：下单后，交易行收取定金。当交易完成后，收购物品将发送到收购者的邮箱。收购者可以在任何时候取消收购，交易行退回定金。"));
			return sh;
		// Modes other than 1 and 2 yield no summary.
		default:
			return null;
		}
	}
}
