package game.main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.MarqueeLabel;
import unnamed.GameState;
import unnamed.ChoiceDialog;
import unnamed.TitleScreen;
import unnamed.PayForm;
import unnamed.Emotion;
import unnamed.Navigator;
import unnamed.GuildSeatScreen;
import unnamed.Container;
import unnamed.BitmapFont;
import unnamed.RichText;
import unnamed.UiComponent;
import unnamed.ServerSelectScreen;
import unnamed.Player;
import unnamed.LoginScreen;
import unnamed.ResourcePack;
import unnamed.ActionHandler;
import unnamed.BitmapText;
import unnamed.MovableActor;
import unnamed.TileMap;
import unnamed.SpriteSet;
import unnamed.DrawUtil;
import unnamed.InputForm;
import unnamed.ProgressBar;
import unnamed.Selector;
import unnamed.Registry;

public final class MainCanvas extends Canvas implements ActionHandler, Runnable, ActionListener {

	/**
	 * Central per-frame dispatcher: state selects the screen, phase selects the step (1 enter, 2
	 * update, 3 leave, 4 paint). A nonzero return is the state to switch to; 99 passes straight
	 * through, and 0 means stay.
	 */
	private int dispatchScreenEvent(int state, int phase, int keyCode, Graphics g)
	{
		// The queued key is read and its slot cleared before any early return, so a key is
		// consumed exactly once even when the frame ends early. With a queue length of 1 the index
		// always stays 0.
		int queuedKey = keyQueue[keyQueueIndex];
		keyQueue[keyQueueIndex] = 0;
		keyQueueIndex = (keyQueueIndex + 1) % keyQueue.length;
		
		// Only the update phase advances timers and routes keys to dialogs. Enter, leave and paint
		// phases skip this block.
		if(phase == 2)
		{
			advance();
			getLoopCount();
			int next;
			// A pending state change from GameState wins over any screen logic this frame,
			// including dialog input.
			if(isValidIndex(next = GameState.nextState()))
			{
				return next;
			}
			// This is checked again after dialogs run, because a dialog's key handler can
			// deactivate the game state mid-frame.
			if(!GameState.isActive())
			{
				return 0;
			}
			if(!dialogStack.isEmpty())
			{
				// Every stacked dialog is ticked each frame, but dialogs below the top receive key
				// 0, so they animate without reacting to input.
				for (int index = 0; index < dialogStack.size(); index++)
				{
					Container container = (Container)dialogStack.elementAt(index);
					if (index == dialogStack.size() - 1)
					{
						// only the top dialog receives the key
						if (container != null)
						{
							container.onKeyEvent(keyCode);
						}
						// Clearing keyCode, queuedKey and frame2 after the top dialog takes the
						// key stops the same press from also moving the player or firing map
						// shortcuts below.
						keyCode = 0;
						queuedKey = 0;
						frame2 = 0;
					}
					else
					{
						// Entries below the top are not null-checked, so the stack must hold no
						// null except possibly at the top.
						container.onKeyEvent(0);
					}
				}
			}
			if (!GameState.isActive())
			{
				return 0;
			}
		}
		switch(state)
		{
			case 1:  
				switch(phase)
				{
					case 1: 
						// Enter phase of the title state: the session, the dialog stack and the
						// action counter are reset before a fresh GameState is built, so nothing
						// from a previous login survives back to the title.
						resetSession();
						dialogStack.removeAllElements();
						actionCount = 0;
						backdrop = DrawUtil.loadImage("/title.png");
						GameState.current = new GameState();
						GameState.init();
						loadAppInfo();
						activeView = new TitleScreen();
						activeView.closeAndUnstack();
						break;
					case 2: 
						break;
					case 3: 
						activeView = null;
						backdrop = null;
						clearScreens();
						break;
				}
				break;
			case 2: 
				switch(phase)
				{
					case 1: 
						frameIndex = 0;
						break;
					case 2: 
						// Logo sequence: once every id in logoIds has been shown, or a skip key
						// (1004 or 53) is pressed, state 44 is requested to load resources.
						if (frameIndex >= logoIds.length)
						{
							sendCommand((byte)44);
							break;
						}
						if ((keyCode == 1004) || (keyCode == 53))
						{
							sendCommand((byte)44);
							break;
						}
						long now;
						// Each logo stays up at least 1500 ms. The first frame loads immediately
						// because lastFrameTime starts at 0.
						if (lastFrameTime + 1500L < (now = System.currentTimeMillis()))
						{
							backBuffer = DrawUtil.loadImage("/logo" + logoIds[frameIndex] + ".png");
							frameIndex += 1;
							lastFrameTime = now;
						}
						break;
					case 3: 
						backBuffer = null;
						break;
					case 4: 
						fillBackground(g, 16777215);
						if (backBuffer != null) {
							// Anchor 3 centres the image on (centerX, centerY).
							g.drawImage(backBuffer, centerX, centerY, 3);
						}
						break;
				}
				break;
			case 4: 
				switch(phase)
				{
					case 1: 
						Container loginScreen;
						(loginScreen = new LoginScreen(GameState.userName, GameState.password)).setListener(this);
						loginScreen.closeAndUnstack();
						break;
					case 2: 
						break;
					case 3: 
						clearScreens();
						break;
				}
				break;
			case 5: 
				switch(phase)
				{
					case 1: 
						// The bar starts at a quarter of the screen width and is half the screen
						// wide, because centerX is half the width. For example, with centerX 120
						// it spans x 60 to 180.
						activeRoot = createProgressBar(centerX / 2, bottomY, centerX, 8);
						startLoading();
						Navigator.connect(GameState.toRequest(Packet.ofLogin(GameState.userName, GameState.password, "")), activeRoot);
						break;
					case 2: 
						break;
					case 3: 
						// activeRoot is created in the enter phase, so the leave phase assumes it
						// is non-null.
						activeRoot.dispose();
						stopLoading();
						break;
					case 4: 
						fillBackground(g, 0);
						paintLoading(g, "登陆服务器中", loadingTexts);
						break;
				}
				break;
			case 6: 
				switch(phase)
				{
					case 1: 
						new ServerSelectScreen().closeAndUnstack();
						// A message left by a failed login is shown once on the server list and
						// then cleared, so it does not reappear on re-entry.
						if (GameState.pendingMessage != null)
						{
							showMessage2(GameState.pendingMessage, (byte)0);
							GameState.pendingMessage = null;
						}
						break;
					case 2: 
						break;
					case 3: 
						clearScreens();
						break;
				}
				break;
			case 7: 
				switch(phase)
				{
					case 1:
						GameState.submit(GameState.createLogin(GameState.userName, GameState.password));
						activeRoot = createWaitingBar();
						break;
					case 2: 
						break;
					case 3: 
						clearScreens();
						break;
					case 4: 
						fillBackground(g, 0);
						break;
				}
				break;
			case 11: 
				switch(phase)
				{
					case 1: 
						// The entry packet is pushed only once per pending enter; the flag is
						// cleared right after queuing.
						if(GameState.enterPending)
						{
							pushScreen(false, Packet.newEmptyPacket11());
							GameState.enterPending = false;
						}
						actionCount = 0;
						GameState.current.player.setWalking(false);
						if(GameState.current.player.hasPendingAction())
						{
							finishPendingAction();
						}
						//更新图标
						TileMap.updateChatIcon();
						TileMap.updateStatusIcons();
						copy();
						getIndex();
						if(GameState.map != null)
						{
							GameState.map.update();
						}
						break;
					case 2:
						// The silent payment start runs only while payState is 0 and then sets
						// payState to 1, so it is issued at most once until something resets
						// payState.
						if((GameState.payState == 0) && (!GameState.session.isBlocked()))
						{
							PayForm.configure(GameState.userName, GameState.password, GameState.accountId, GameState.channelId);
							PayForm.startSilently(MainMIDlet.instance, GameState.payCode, "");
							GameState.payState = 1;
						}
						if(GameState.payPending)
						{
							// The payment result text doubles as a one-shot flag; resetting it to
							// "" keeps the message from being shown every frame.
							if(!PayForm.resultMsg.equals(""))
							{
								showMessage2(PayForm.getResultMessage(), (byte)0);
								PayForm.resultMsg = "";
								GameState.payPending = false;
							}
							String url;
							if((url = PayForm.getTargetUrl()) != null)
							{
								DrawUtil.openUrl(MainMIDlet.instance, url);
								GameState.payPending = false;
								// Opening the target URL ends this frame's update early, so no
								// movement or ticking happens on that frame.
								break;
							}
						}
						GameState.current.player.update();
						// Map shortcuts apply only with no dialog open, input not blocked and no
						// auto-pathing. While locked, only keys 42 and 48 still work.
						if((dialogStack.isEmpty()) && (!GameState.current.player.isInputBlocked()) && ((!GameState.current.player.isLocked()) || (((keyCode == 42) || (keyCode == 48)))) && (!GameState.current.player.isAutoPathing()))
						{
							switch(keyCode)
							{
								case 49:
									showSearchNpcMap();
									break;
								case 42: 
									// View range cycles -1, 100, 5, 2 and back to -1. Any other
									// stored value matches no case and never changes here.
									switch(GameState.viewRange)
									{
										case -1:
											GameState.viewRange = 100;
											GameState.showTip("视野范围改为：#ff0000全部#");
											break;
										case 100:
											GameState.viewRange = 5;
											GameState.showTip("视野范围改为：#ff0000远#");
											break;
										case 5: 
											GameState.viewRange = 2;
											GameState.showTip("视野范围改为：#ff0000近#");
											break;
										case 2: 
											GameState.viewRange = -1;
											GameState.showTip("视野范围改为：#ff0000不显示#");
											break;
									}
									break;
								case 57: 
									if(!Player.isAllowed())
									{
										showRecallForm();
									}
									break;
								case 48: 
									openHome();
									break;
								case 55: 
									handleKeySeven();
									break;
								case 35: 
									if(!Player.isAllowed())
									{
										getLoopFrames();
									}
									break;
								case 51: 
									showEquipStudy();
									break;
							}
						}
						// The soft keys take priority over movement. When the player is locked
						// they only unlock, and either way the rest of the update is skipped for
						// that frame.
						if((keyCode == -6) && (!GameState.current.player.isAutoPathing()))
						{
							if(GameState.current.player.isLocked())
							{
								unlockPlayer();
								break;
							}
							showCategoryMenu();
							break;
						}
						if(keyCode == -7)
						{
							if(GameState.current.player.isLocked())
							{
								unlockPlayer();
								break;
							}
							handleRightSoftKey();
							break;
						}
						if(!GameState.session.isBlocked())
						{
							long now = System.currentTimeMillis();
							// Once nextAutoMoveTime has passed, the timeout is refreshed and the
							// player is paused before GameState.onTimeout runs. The pause is
							// lifted again further down this same update, with setPaused(false).
							if(now >= nextAutoMoveTime)
							{
								updateTimeout();
								setPaused(true);
								GameState.onTimeout();
							}
						}
						GameState.map.update();
						// The confirm key resolves the first matching state in priority order:
						// pending action, lock, auto-path (asks to stop), sparring (asks to
						// cancel). Only when none apply does it interact with the faced tile or,
						// failing that, open the team list.
						if((keyCode == 53) || (keyCode == 1004))
						{
							if(GameState.current.player.hasPendingAction())
							{
								finishPendingAction();
							}
							else if(GameState.current.player.isLocked())
							{
								unlockPlayer();
							}
							else if(GameState.current.player.isAutoPathing())
							{
								String question = "是否取消自动寻路?";
								String[] options = {"停止", "返回"};
								Container dialog;
								(dialog = new ChoiceDialog(155, question, options, null, true)).setListener(this);
								dialog.closeAndUnstack();
							}
							else if(GameState.current.player.isSparring())
							{
								String question = "是否取消切磋?";
								String[] options = {"确定", "返回"};
								Container dialog;
								(dialog = new ChoiceDialog(187, question, options, null, true)).setListener(this);
								dialog.closeAndUnstack();
							}
							else
							{
								// The faced tile is found from the player's direction, not from a
								// pressed arrow, so confirm works while standing still.
								int[] facing = MovableActor.directionToOffset(GameState.current.player.getDirection(), keyMode);
								if((GameState.current.player.canAct()) && (tryHandleTile(facing[0], facing[1])))
								{
									GameState.current.player.setWalking(false);
								}
								else
								{
									showTeamList();
								}
							}
						}
						int[] keyOffset;
						if(((keyOffset = MovableActor.keyToOffset(frame2, keyMode))[0] != 0) || (keyOffset[1] != 0))
						{
							boolean handled = false;
							// Tile interaction is tried only when the player is aligned to the
							// grid on the moving axis. Mid-tile presses go straight to free
							// movement.
							if(((GameState.current.player.x % TileMap.tileW == 0) && (keyOffset[0] != 0)) || ((GameState.current.player.y % TileMap.tileH == 0) && (keyOffset[1] != 0)))
							{
								handled = tryHandleTile(keyOffset[0], keyOffset[1]);
							}
							if(!handled)
							{
								int x = GameState.current.player.x;
								int y = GameState.current.player.y;
								int dx = keyOffset[0];
								int dy = keyOffset[1];
								int blockX = 0;
								int blockY = 0;
								if (dx != 0)
								{
									// distanceToBlock uses direction codes 0 right, 1 left, 2 down
									// and 3 up, matching the dx and dy signs used here.
									blockX = GameState.map.distanceToBlock(x, y, TileMap.tileW, TileMap.tileH, dx > 0 ? 0 : 1);
								}
								if(dy != 0)
								{
									blockY = GameState.map.distanceToBlock(x, y, TileMap.tileW, TileMap.tileH, dy > 0 ? 2 : 3);
								}
								int stepX = 0;
								int stepY = 0;
								int[] step;
								if((blockX != 0) || (blockY != 0))
								{
									if (dx != 0)
									{
										// The step is clamped to the free distance in each axis,
										// so the player stops flush against an obstacle. For
										// example, dx 4 with blockX 2 moves 2.
										stepX = (dx < 0 ? -1 : 1) * Math.min(Math.abs(dx), Math.abs(blockX));
									}
									if(dy != 0)
									{
										stepY = (dy < 0 ? -1 : 1) * Math.min(Math.abs(dy), Math.abs(blockY));
									}
									step = new int[]{stepX, stepY};
								}
								else
								{
									// blocked straight ahead: try to slide around the corner
									if (Math.abs(dx) > Math.abs(dy))//左右
									{
										if (dx == 0)
										{
											step = new int[]{0, 0};
										}
										else
										{
											int nextX = x + (dx < 0 ? -TileMap.tileW : TileMap.tileW);
											int up;
											int upBlock;
											// An opening is rejected when the player's own side is
											// blocked sooner than the opening is reached, or
											// blocked immediately. In that case the nudge would
											// run into a wall.
											if(((up = GameState.map.distanceToFree(nextX, y, 3)) != -1) && (((upBlock = GameState.map.distanceToBlock(x, y, TileMap.tileW, TileMap.tileH, 3)) == 0) || (upBlock < up)))
											{
												up = -1;
											}
											int down;
											int downBlock;
											if(((down = GameState.map.distanceToFree(nextX, y, 2)) != -1) && (((downBlock = GameState.map.distanceToBlock(x, y, TileMap.tileW, TileMap.tileH, 2)) == 0) || (downBlock < down)))
											{
												down = -1;
											}
											if ((up == -1) && (down == -1))
											{
												step = new int[]{0, 0};
											}
											else if(((up != -1) && (up < down)) || (down == -1))
											{
												step = new int[]{0, -Math.min(TileMap.tileH / 4, up)};
											}
											else
											{
												step = new int[]{0, Math.min(TileMap.tileH / 4, down)};
											}
										}
									}
									else if (dy == 0)
									{
										step = new int[]{0, 0};
									}
									else
									{
										int nextY = y + (dy < 0 ? -TileMap.tileH : TileMap.tileH);
										int left;
										int leftBlock;
										if(((left = GameState.map.distanceToFree(x, nextY, 1)) != -1) && (((leftBlock = GameState.map.distanceToBlock(x, y, TileMap.tileW, TileMap.tileH, 1)) == 0) || (leftBlock < left)))
										{
											left = -1;
										}
										int right;
										int rightBlock;
										if(((right = GameState.map.distanceToFree(x, nextY, 0)) != -1) && (((rightBlock = GameState.map.distanceToBlock(x, y, TileMap.tileW, TileMap.tileH, 0)) == 0) || (rightBlock < right)))
										{
											right = -1;
										}
										if ((left == -1) && (right == -1))
										{
											step = new int[]{0, 0};
										}
										else if(((left != -1) && (left < right)) || (right == -1))
										{
											step = new int[]{-Math.min(TileMap.tileW / 4, left), 0};
										}
										else
										{
											step = new int[]{Math.min(TileMap.tileW / 4, right), 0};
										}
									}
								}
								int moveX = step[0];
								int moveY = step[1];
								if((moveX == 0) && (moveY == 0))
								{
									GameState.current.player.setWalking(false);
								}
								else
								{
									Player player;
									if(((player = GameState.current.player).isAlive()) && (player.canMove()))
									{
										player.setDirection(MovableActor.directionBetween(moveX, moveY));
										// A move packet is sent only when the step did not trigger
										// a tile interaction; actionCount counts the moves
										// actually sent.
										if(!tryHandleTile(moveX, moveY))
										{
											player.sendPacket(Packet.ofSnapshotTile(player.code, moveX, moveY, player.type));
											actionCount++;
										}
									}
								}
							}
						}
						// Unpauses after the auto-move timeout step above, before entities tick.
						setPaused(false);
						tickEntities(GameState.backLayer);
						tickEntities(GameState.frontLayer);
						if(GameState.current.player != null)
						{
							GameState.current.player.tick();
							GameState.current.player.animate();
							if((!GameState.current.player.isCompanionHidden()) && (GameState.current.player.companion != null))
							{
								GameState.current.player.companion.tick();
								GameState.current.player.companion.animate();
							}
						}
						// Idle handling is skipped while the player is busy, locked, has a pending
						// action or cannot act.
						if((GameState.current.player.hasPendingAction()) || (GameState.current.player.isBusy()) || (GameState.current.player.isLocked()) || (!GameState.current.player.canAct()))
						{
							break;
						}
						// The idle hook runs only when this canvas is the visible displayable and
						// no dialog is stacked, so background or overlaid screens never trigger
						// it.
						if((dialogStack.isEmpty()) && (MainMIDlet.display.getCurrent() == this) && (GameState.current.player.isAlive()))
						{
							onPlayerIdle();
						}
						break;
					case 4: 
						fillBackground(g, 0);
						if (GameState.map != null)
						{
							GameState.map.paint(g);
							TileMap map = GameState.map;
							// Entities, effects and labels are drawn in map coordinates; the
							// translate must be undone before the HUD is drawn in screen
							// coordinates.
							g.translate(GameState.map.offsetX, GameState.map.offsetY);
							if (GameState.displayMode() != 2)
							{
								map.paintEntities(g, GameState.backLayer);
							}
							map.paintEntities(g, GameState.frontLayer);
							map.paintEffects(g);
							if (GameState.labelsVisible())
							{
								map.paintLabels(g, GameState.frontLayer);
							}
							g.translate(-GameState.map.offsetX, -GameState.map.offsetY);
							if(GameState.statusVisible())
							{
								TileMap.paintStatus(g);
							}
							if(GameState.targetVisible())
							{
								TileMap.paintTarget(g);
							}
							if (GameState.overlayVisible())
							{
								map.paintOverlay(g);
							}
							if(GameState.barMode != 1)
							{
								TileMap.paintBars(g);
							}
							if(GameState.hudMode != 2)
							{
								map.paintHud(g);
							}
							if(GameState.current.player.isAutoPathing())
							{
								g.setColor(16711680);
								DrawUtil.drawString(g, 0, 16711680, "自动寻路中(按确定停止)...", screenWidth / 2, screenHeight / 2 - DrawUtil.fontHeight / 2, 17);
							}
							if(GameState.map.leftSoftIcon != null)
							{
								DrawUtil.drawFrame(g, GameState.softkeyImage, 0, 0, screenHeight, 36);
								// Anchor 20 is top-left. The icon is centred inside the softkey
								// frame at the bottom-left corner.
								g.drawImage(GameState.map.leftSoftIcon, GameState.softkeyImage.getWidth() / 2 - GameState.map.leftSoftIcon.getWidth() / 2, screenHeight - GameState.softkeyImage.getHeight() / 2 - GameState.map.leftSoftIcon.getHeight() / 2, 20);
							}
							if(GameState.map.rightSoftIcon != null)
							{
								DrawUtil.drawFrame(g, GameState.softkeyImage, 2, screenWidth, screenHeight, 40);
								g.drawImage(GameState.map.rightSoftIcon, screenWidth - GameState.softkeyImage.getWidth() / 2 - GameState.map.rightSoftIcon.getWidth() / 2, screenHeight - GameState.softkeyImage.getHeight() / 2 - GameState.map.rightSoftIcon.getHeight() / 2, 20);
							}
							TileMap.paintButtons(g);
							paintSkillIcons(g);
						}
						break;
				}
				break;
			case 12:  
				runStep(phase, g);
				
				break;
			case 13: 
				switch(phase)
				{
					case 1: 
						Packet packet = new Packet((short)7);
						instance.pushScreen(true, packet);
						activeRoot = createWaitingBar();
						break;
					case 2: 
						break;
					case 3: 
						clearScreens();
						resetSession();
						break;
				}
				break;
			case 15: 
				switch(phase)
				{
					case 1: 
						GameState.selection = null;
						actionCount = 0;
						GameState.reset();
						GameState.current.player = null;
						GuildSeatScreen guildSeatScreen;
						(guildSeatScreen = new GuildSeatScreen()).closeAndUnstack();
						break;
					case 2: 
						break;
					case 3: 
						clearScreens();
						break;
					case 4: 
						fillBackground(g, 0);
						break;
				}
				break;
			case 19: 
				switch(phase)
				{
					case 1: 
						backdrop = null;
						GameState.current.objects.removeAllElements();
						GameState.submit(GameState.createEnter());
						activeRoot = createProgressBar(centerX / 2, bottomY, centerX, 8);
						GameState.current.player.resetState();
						GameState.loginTime = System.currentTimeMillis();
						startLoading();
						break;
					case 2: 
						break;
					case 3: 
						clearScreens();
						stopLoading();
						break;
					case 4: 
						paintLoading(g, "登录游戏中", loadingTexts);
						break;
				}
				break;
			case 20: 
				switch(phase)
				{
					case 1: 
						clearScreens();
						// activePursuit must be set before entering state 20. It is dereferenced
						// without a null check here and in the update phase.
						activePursuit.closeAndUnstack();
						break;
					case 3: 
						// Battle settings and a snapshot are sent only for a local battle;
						// networked battles skip the upload.
						if ((activePursuit != null) && (!activePursuit.networked))
						{
							activePursuit.syncPlayerStats();
							Packet firstSetting = Packet.buildIntByteValuePacket(1, (byte)(GameState.fastBattle ? 1 : 0));
							Packet secondSetting = Packet.buildIntByteValuePacket(0, (byte)(GameState.autoBattle ? 1 : 0));
							Packet snapshot = Packet.ofSnapshot(activePursuit);
							pushScreens(false, new Packet[] { firstSetting, secondSetting, snapshot });
						}
						popScreensUntil(activePursuit);
						GameState.map.firstFrame = true;
						// The pending action is taken before activePursuit is cleared and run
						// after, so code in the action sees no active battle.
						Packet pending = activePursuit.pendingAction;
						activePursuit = null;
						if (pending != null)
						{
							pending.execute();
						}
						GameState.current.player.setWalking(false);
						break;
					case 2: 
						tickAll();
						break;
				}
				break;
			case 21: 
				switch(phase)
				{
					case 1: 
						clearScreens();
						activeRoot = createProgressBar(centerX / 2, bottomY, centerX, 8);
						startLoading();
						break;
					case 3: 
						stopLoading();
						break;
					case 4: 
						paintLoading(g, "加载战斗中", loadingTexts);
						break;
					case 2: 
						GameState.map.freeze();
						activePursuit.begin();
						// Loading enters the battle on its first update: the map is frozen and
						// state 20 is requested at once.
						sendCommand((byte)20);
						break;
				}
				break;
			case 44: 
				switch(phase)
				{
					case 1: 
						break;
					case 2: 
						// The MIDlet-Version property falls back to "1.0.0" when the descriptor
						// lacks it.
						if ((GameState.version = ((MIDlet)MainMIDlet.instance).getAppProperty("MIDlet-Version")) == null)
						{
							GameState.version = "1.0.0";
						}
						GameState.font = BitmapFont.load("/fi.dat", 12, 12);
						GameState.backText = new BitmapText("返回", GameState.font);
						new BitmapText("菜单", GameState.font);
						GameState.sendHintText = new BitmapText("按ok键发送信息", GameState.font);
						new BitmapText("确定", GameState.font);
						ResourcePack pack;
						GameState.tbgImage = (pack = ResourcePack.openPack("/c.pak")).getImage("/tbg.png");
						GameState.drugImage = pack.getImage("/drug.png");
						GameState.menuImage = pack.getImage("/menu.png");
						GameState.edgeBigImage = pack.getImage("/edge_big.png");
						GameState.edgeSmallImage = pack.getImage("/edge_small.png");
						GameState.lineImage = pack.getImage("/line_1.png");
						GameState.barImage = pack.getImage("/bar_2.png");
						GameState.arrowImage = pack.getImage("/arrow.png");
						GameState.numImage = pack.getImage("/num.png");
						// The digit strips are assumed to be 15 equal glyphs wide. For example, a
						// 150-pixel strip gives a width of 10 per glyph.
						GameState.numWidth = GameState.numImage.getWidth() / 15;
						GameState.bigNumImage = pack.getImage("/num_big2.png");
						GameState.bigNumWidth = GameState.bigNumImage.getWidth() / 15;
						GameState.deckIcon = pack.getImage("/ico_deck.png");
						GameState.deckIcon2 = pack.getImage("/ico_deck2.png");
						GameState.signImage1 = pack.getImage("/sign_1.png");
						GameState.signImage2 = pack.getImage("/sign_2.png");
						GameState.avatarImage = pack.getImage("/avatar.png");
						GameState.pointerImage = pack.getImage("/pointer.png");
						GameState.petsIcon = pack.getImage("/ico_pets.png");
						GameState.elementPointImage = pack.getImage("/element_point.png");
						GameState.basePointerImage = pack.getImage("/base_pointer.png");
						GameState.bigNumImage3 = pack.getImage("/num_big3.png");
						GameState.iconBackgrounds = new Image[8];
						for (int i = 0; i < GameState.iconBackgrounds.length; i++)
						{
							GameState.iconBackgrounds[i] = pack.getImage(new StringBuffer().append("/icon_bg").append(i + 1).append(".png").toString());
						}
						GameState.icon2 = pack.getImage("/ico_2.png");
						GameState.emotions = new Emotion[18];
						for (int i = 0; i < GameState.emotions.length; i++)
						{
							GameState.emotions[i] = new Emotion(pack.getImage(new StringBuffer().append("/emo_").append(i).append(".png").toString()));
						}
						(GameState.levelUpSprite = new SpriteSet("a_lvup")).refresh();
						GameState.skillTab0 = pack.getImage("/skill_t0.png");
						GameState.skillTab1 = pack.getImage("/skill_t1.png");
						GameState.levelImage = pack.getImage("/lv.png");
						GameState.quickNumImage = pack.getImage("/num_quick.png");
						GameState.hpImage = pack.getImage("/hp.png");
						GameState.mpImage = pack.getImage("/mp.png");
						GameState.expImage = pack.getImage("/exp.png");
						for (int i = 0; i < GameState.talkIcons.length; i++)
						{
							GameState.talkIcons[i] = pack.getImage(new StringBuffer().append("/ico_talk").append(i).append(".png").toString());
						}
						GameState.menuIcons[0] = pack.getImage("/ico_quest.png");
						GameState.menuIcons[1] = pack.getImage("/ico_gear.png");
						GameState.menuIcons[2] = pack.getImage("/ico_invent.png");
						// Three menu slots reuse talk icons, so talkIcons must be loaded, and have
						// at least 7 entries, before this point.
						GameState.menuIcons[3] = GameState.talkIcons[6];
						GameState.menuIcons[4] = pack.getImage("/ico_skill.png");
						GameState.menuIcons[5] = GameState.talkIcons[1];
						GameState.menuIcons[6] = GameState.talkIcons[5];
						GameState.fightingImage = pack.getImage("/fighting.png");
						GameState.talkImage = pack.getImage("/talk.png");
						GameState.shopImage = pack.getImage("/shop.png");
						GameState.practiceImage = pack.getImage("/practice.png");
						GameState.softkeyImage = pack.getImage("/softkey_off.png");
						pack.getImage("/head_deck.png");
						GameState.money3Image = pack.getImage("/money_3.png");
						GameState.money2Image = pack.getImage("/money_2.png");
						GameState.money1Image = pack.getImage("/money_1.png");
						GameState.honorImage = pack.getImage("/honor.png");
						GameState.statusImage = pack.getImage("/status.png");
						GameState.statusHpImage = pack.getImage("/status_hp.png");
						GameState.statusMpImage = pack.getImage("/status_mp.png");
						GameState.statusExpImage = pack.getImage("/status_exp.png");
						GameState.member2Image = pack.getImage("/member2.png");
						GameState.member3Image = pack.getImage("/member3.png");
						GameState.loadingInImage = pack.getImage("/loading_in.png");
						GameState.loadingBackImage = pack.getImage("/loading_back.png");
						// Default component sizes come from the softkey image, so it must be
						// loaded before any UiComponent is laid out.
						UiComponent.defaultWidth = GameState.softkeyImage.getWidth();
						UiComponent.defaultHeight = GameState.softkeyImage.getHeight();
						for (int i = 0; i < GameState.mailImages.length; i++)
						{
							GameState.mailImages[i] = pack.getImage(new StringBuffer().append("mail_").append(i).append(".png").toString());
							GameState.chestImages[i] = pack.getImage(new StringBuffer().append("chest_").append(i).append(".png").toString());
						}
						GameState.icon4 = pack.getImage("ico_4.png");
						ResourcePack.register(ResourcePack.openPack("/images.pak"), "/images.pak");
						ResourcePack.register(ResourcePack.openPack("/items.pak"), "/items.pak");
						Vector animations = new Vector();
						Selector deadSelector = new Selector("a_dead");
						animations.addElement(deadSelector);
						Selector highlightSelector = new Selector("a_hlight");
						animations.addElement(highlightSelector);
						GameState.loadAnimations(animations);
						GameState.deadModel = deadSelector.getModel();
						GameState.highlightModel = highlightSelector.getModel();
						TileMap.initSlots();
						TileMap.initButtons();
						// cache must already hold at least 36×36 ARGB values before this call.
						GameState.maskImage = Image.createRGBImage(cache, 36, 36, true);
						(GameState.iconSprite = new SpriteSet("a_ico_1")).refresh();
						(GameState.faceSprite = new SpriteSet("a_face_1")).refresh();
						GameState.finishLoading();
						// Resource loading ends by requesting the title state.
						sendCommand((byte)1);
						break;
				}
				break;
			case 99:  
				return 99;
			case 127: 
				switch(phase)
				{
					case 1: 
						clearScreens();
						showMessage2(GameState.pendingMessage, (byte)1);
						break;
					case 3: 
						// The message is consumed on leave, so it is not shown again the next time
						// this state is entered.
						GameState.pendingMessage = "";
						clearScreens();
						break;
				}
				break;
		}
		return 0;
	
	}
	
	/*
	 * 母屏
	 * */
	public static MainCanvas instance = null;
	private Vector dialogStack = new Vector();
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int centerX = 0;
	public static int centerY = 0;
	private static int hintX = 0;
	private static int frame2 = 0;
	private static int[] hintPath = new int[1];
	private static int hintCount = 0;
	private static int hintY = 0;
	private static int[] keyQueue = new int[1];
	private static int keyQueueIndex = 0;
	private static Command leftCommand = null;
	private static Command rightCommand = null;
	private static byte imageBuf = -1;
	private static byte digitCount = -1;
	private long elapsedTime = 0L;
	private RichText[] infoRows = null;
	private int animationPhase = 0;
	private static int[] cache;
	private int headerOffset = 0;
	private int bottomY = 0;
	public static Registry registry;
	private static int[] logoIds;
	private Image backBuffer = null;
	private int frameIndex = 0;
	private long lastFrameTime = 0L;
	public TitleScreen activeView = null;
	private Image backdrop = null;
	private RichText[] loadingTexts = null;
	private static int barHeight;
	private int[] bandColors = {4544859, 5594714, 6185558, 6841941, 7105110};
	private int[] accentColors = {11390284, 11116393, 3619904, 4544859, 16183514};
	public static int frameCounter;
	private static long nextAutoMoveTime;
	public static int fallbackDelay;
	private static int waypointIndex;
	public static int actionCount;
	private static long lastInputTime;
	private static int lastTouchX;
	private static int lastTouchY;
	private static byte keyMode;
	public static BattleScreen activePursuit;
	private ProgressBar activeRoot = null;
	private int cursor = 0;
	private long fpsWindowStart = 0L;
	private static int errorCount;
	public InputForm inputPanel = null;
	private MarqueeLabel overlay = null;
	private boolean chatVisible = false;

}
