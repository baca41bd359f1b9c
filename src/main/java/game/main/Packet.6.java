/*
 * Decodes server messages into client game state: battle results, battle start and playback,
 * combatant lists, quest acceptance and completion, NPC updates and companion lists. Each handler
 * wraps the payload in a fresh DataInputStream, reads fields in a fixed order and writes into
 * GameState.session.player, MainCanvas.activePursuit or quest and NPC objects. The read order must
 * match what the sender wrote, because one misread shifts every later field. Most handlers set
 * stage to 1 at entry and set code to 127 after a caught exception. startBattle is the exception:
 * it needs repeated calls, building children on the first call and polling isFinished on later
 * ones.
 */
package game.main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import unnamed.GameState;
import unnamed.Handler;
import unnamed.ItemSlot;
import unnamed.Npc;
import unnamed.Item2;
import unnamed.Pet;
import unnamed.Player;
import unnamed.PlayerUnit;
import unnamed.QuestInfo;
import unnamed.RichText;
import unnamed.SkillEffect;
import unnamed.SpriteSet;
import unnamed.DrawUtil;
import unnamed.Pet2;

public final class Packet {

  /**
   * Id of the unit or companion this packet is about; refreshQuestEntry matches it against
   * companion codes, and startBattle uses it as the key for setMarked.
   */
  public int targetId = -1;
  public int subId = -1;
  /**
   * Every handler wraps this array in a new ByteArrayInputStream, so each parse starts at offset 0
   * and the array itself is never consumed.
   */
  public byte[] payload = null;
  /**
   * startBattle stores a two-element SpriteSet array here on the skill child, cast sprite first
   * and hit sprite second.
   */
  public Object attachment = null;

  private int counter = 0;

  /**
   * Filled by startBattle in play order from its action Vector; stays null until then, and also
   * stays null when the acting unit is missing or dead.
   */
  private Packet[] children = null;

  private byte stage = 0; // 该包处理到什么阶段了
  /**
   * startBattle parses only while this is 0 and increments it before reading, so later calls never
   * re-read the payload or rebuild children.
   */
  private int stepCount = 0;
  private int attempts = 0;
  private int waitTicks = 0;
  /**
   * Set to 127 by most handlers after a caught exception and to 21 by loadMapState after it
   * installs a battle; otherwise it keeps its previous value.
   */
  public int code = 0;

  private Handler handler = null;

  /**
   * Shift then divide: for a screen width of 240, (240 << 1) / 3 = 480 / 3 = 160.
   */
  public static final int twoThirdsScreenWidth = (MainCanvas.screenWidth << 1) / 3;
  /**
   * Scale times four through a shift, so a scale of 2 gives 8.
   */
  public static final int fourTimesScale = DrawUtil.scale << 2;

  /**
   * Clears the player's loading and busy flags. If no networked battle is on screen, it reads the
   * result, updates the player, minion, items and quests, and shows one summary.
   */
  private void updateBattleStats() {
    this.stage = 1;
    GameState.session.player.setLoading(false);
    GameState.session.player.setBusy(false);

    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      // While a networked BattleScreen exists, nothing is read: an event packet is queued and this
      // packet is stored as pendingAction. Stage is already 1 and the finally block still closes
      // both streams.
      if(MainCanvas.activePursuit != null && MainCanvas.activePursuit.networked) {
        Packet event = newEmptyPacketNeg114();
        MainCanvas.activePursuit.addEvent(event);
        MainCanvas.activePursuit.pendingAction = this;
        return;
      }

      Player player = GameState.session.player;
      byte petState = in.readByte();
      BattleScreen.resetPetState(petState);
      // This short is read and discarded only to keep the following fields aligned.
      in.readShort();
      byte result = in.readByte();
      // Health, energy and coins arrive as absolute values that replace the current ones, while
      // experience arrives as a gain that is added.
      player.health = in.readInt();
      player.energy = in.readInt();
      int expGain = in.readInt();
      player.exp += expGain;
      player.setCoinGold(in.readInt());
      player.setCoinSilver(in.readInt());
      int copper = in.readInt();
      // The delta is taken before the setter overwrites the value. For example, holding 100 copper
      // with 150 sent gives a summary line of 50; a zero or negative delta adds no line.
      int coinCopperDelta = copper - player.getCoinCopper();
      player.setCoinCopper(copper);
      int contribution = in.readInt();
      int contributionDelta = contribution - player.getContribution();
      player.setContribution(contribution);
      int ageGain;
      // The gain is always consumed from the stream but is applied only when positive.
      if((ageGain = in.readInt()) > 0) {
        player.ageDays += ageGain;
      }

      // Stats are recomputed after all values change, before the summary text is built.
      ItemSlot.refreshStats(player);
      RichText text;
      (text = new RichText()).appendMarkup(new StringBuffer().append("战斗").append(BattleScreen.resultText(result)).append("！").toString());
      if(coinCopperDelta > 0) {
        text.appendMarkup(new StringBuffer().append("\n得到铜板:").append(coinCopperDelta).toString());
      }

      text.appendMarkup(new StringBuffer().append("\n得到经验:").append(expGain).toString());
      if(ageGain > 0) {
        text.appendMarkup(new StringBuffer().append("\n得到修为:").append(ageGain).toString());
      }

      if(contributionDelta > 0) {
        text.appendMarkup(new StringBuffer().append("\n得到帮派贡献:").append(contributionDelta).toString());
      }

      // All three minion fields are read even when no minion has this id, which keeps the stream
      // aligned; in that case the gains are dropped.
      int minionId = in.readInt();
      int minionExp = in.readInt();
      int minionAge = in.readInt();
      Pet2 minion;
      if((minion = player.getMinion(minionId)) != null) {
        minion.exp += minionExp;
        text.appendMarkup(new StringBuffer().append("\n宠物得到经验:").append(minionExp).toString());
        if(minionAge > 0) {
          text.appendMarkup(new StringBuffer().append("\n宠物得到修为:").append(minionAge).toString());
          minion.ageDays += minionAge;
        }
      }

      // Bag slots start at 84
      for(short slot = 84; slot < 84 + GameState.bagSize; ++slot) {
        Pet unit;
        // Bag units with a positive petIndex get their stats refreshed, and the index is reset to
        // -1 so a later pass skips them.
        if((unit = GameState.session.player.findItem(slot)) != null && unit.petIndex > 0) {
          ItemSlot.refreshStats(unit);
          unit.petIndex = -1;
        }
      }

      StringBuffer questText = new StringBuffer();
      // Each entry is a slot short followed by an ItemSlot record. A record with a null result or
      // null item is still consumed but never stored or shown.
      byte itemCount = in.readByte();

      for(int i = 0; i < itemCount; ++i) {
        short itemSlot = in.readShort();
        ItemSlot slotData;
        if((slotData = ItemSlot.read(in)) != null && slotData.item != null) {
          text.appendMarkup("\n得到物品:");
          text.appendMarkup(slotData.item.getName());
          // The slot's level value is shown as the quantity received.
          text.appendMarkup(new StringBuffer().append(slotData.level).append("个").toString());
          player.setItem(itemSlot, slotData);
          // For equipment, the Item2's pet rebuilds its team after the item is placed.
          if(slotData.item.isEquipment()) {
            Pet2 pet;
            (pet = ((Item2)slotData.item).pet).rebuildTeam();
          }

          String progress;
          // Only bag slots add quest progress text; other slots are stored silently.
          if(Player.isBagSlot(itemSlot) && (progress = GameState.session.player.describeQuestProgress(slotData)) != null && progress.length() > 0) {
            questText.append(progress);
          }
        }
      }

      byte goalCount;
      // Goals arrive as id and amount pairs; a zero or negative count skips the section entirely.
      if((goalCount = in.readByte()) > 0) {
        short[] goalIds = new short[goalCount];
        byte[] amounts = new byte[goalCount];

        for(int i = 0; i < goalCount; ++i) {
          goalIds[i] = in.readShort();
          amounts[i] = in.readByte();
        }

        String progress;
        if((progress = buildProgressText(goalIds, amounts)) != null && progress.length() > 0) {
          questText.append(progress);
        }
      }

      // The quest heading is added only when at least one progress line was produced.
      if(questText.toString().length() > 0) {
        text.appendMarkup(new StringBuffer().append("\n任务:").append(questText.toString()).toString());
      }

      MainCanvas.instance.showItemInfo(text);
    } catch(Exception e) {
      e.printStackTrace();
      this.code = 127;
      return;
    } finally {
      DrawUtil.close(byteStream);
      DrawUtil.close((InputStream)in);
    }

  }

  /**
   * Adds each amount to every unfinished quest that has the goal id, so one id can advance several
   * quests. Returns null when either array is null or their lengths differ, and an empty string
   * when no line was produced.
   */
  private static String buildProgressText(short[] questIds, byte[] amounts) {
    if(questIds != null && amounts != null && questIds.length == amounts.length) {
      StringBuffer text = new StringBuffer();
      int count = amounts.length;

      for(int i = 0; i < count; ++i) {
        short goalId = questIds[i];

        for(int j = 0; j < GameState.session.player.quests.length; ++j) {
          QuestInfo quest;
          // A non-negative findGoalValueById result is treated as "this quest has the goal";
          // quests with goalsDone set are skipped.
          if((quest = GameState.session.player.quests[j]) != null && !quest.goalsDone && quest.findGoalValueById(goalId) >= 0) {
            quest.addDaysToGoal(goalId, amounts[i]);
            if(quest.isComplete()) {
              // When the whole quest is complete, maxProgress becomes 4 and a single completion
              // line is appended with the quest name.
              quest.maxProgress = 4;
              text.append(new StringBuffer().append("\n#ff0000").append(quest.name).append("#已完成").toString());
            } else {
              byte target = quest.findGoalByteById(goalId);
              int current;
              // Otherwise a goal line appears only once its current value has reached the target.
              // With target 5, a current value of 5 gives "已完成5/5"; a current value of 3 gives
              // nothing.
              if((current = quest.findGoalValueById(goalId)) >= target) {
                text.append(new StringBuffer().append("\n#ff0000").append(quest.findGoalStringById(goalId)).append("#已完成").append(target).append("/").append(current).toString());
              }
            }
          }
        }
      }

      return text.toString();
    } else {
      return null;
    }
  }

  /**
   * Plays one unit action and must be called repeatedly. With no active battle screen it finishes
   * at once without reading the payload.
   */
  private void startBattle() {
    if(MainCanvas.activePursuit == null) {
      this.stage = 1;
      return;
    }

    if(this.stepCount == 0) {
      ++this.stepCount;
      ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
      DataInputStream in = new DataInputStream(byteStream);

      try {
        // The timestamp is only forwarded to the final child built by ofByteAndLong.
        long time = in.readLong();
        byte unitId = in.readByte();
        byte target = in.readByte();
        byte targetMode = in.readByte();
        byte moveDirection = in.readByte();
        byte actionType = in.readByte();
        byte actionLevel = in.readByte();
        short castEffectId = in.readShort();
        short hitEffectId = in.readShort();
        String skillName = in.readUTF();
        byte nestedCount = in.readByte();
        Packet[] nested = null;
        // Nested packets are read recursively with read(in) and handed to the compound skill
        // packet.
        if(nestedCount > 0) {
          nested = new Packet[nestedCount];

          for(int i = 0; i < nestedCount; ++i) {
            nested[i] = read(in);
          }
        }

        Pet unit;
        // A missing or dead acting unit ends the packet at stage 1 without building any children.
        if((unit = MainCanvas.activePursuit.findUnitById(unitId)) != null && !unit.isDead()) {
          short startX = (short)unit.x;
          short startY = (short)unit.y;
          byte[] targets = BattleScreen.getTargetSlots(targetMode, target);
          Vector actions = new Vector();
          // A move-in step is added only when moveDirection is nonzero and pet support is on:
          // ofBytes(unitId, 2, -1), then a move to the target's position shifted along x.
          if(moveDirection != 0 && GameState.hasPetSupport()) {
            short[] targetPos = MainCanvas.activePursuit.encodeRecord(target);
            actions.addElement(ofBytes(unitId, (byte)2, (byte)-1));
            // The shift is two cells, with its sign flipped by moveDirection 1 and flipped again
            // by facing. With cellWidth 20, moveDirection 1 and direction 1, the shift is (-40) ×
            // (-1) = +40.
            int offset = (MainCanvas.activePursuit.cellWidth << 1) * (moveDirection == 1?-1:1);
            int facing = unit.getDirection() == 1?-1:1;
            actions.addElement(ofShorts(unitId, (short)(targetPos[0] + offset * facing), targetPos[1]));
          }

          Packet skill = ofCompound(unitId, targets, skillName, actionType, actionLevel, castEffectId, hitEffectId, nested);
          SpriteSet hitSprite;
          (hitSprite = new SpriteSet(new StringBuffer().append("a_mag_").append(hitEffectId).toString())).load();
          SpriteSet castSprite;
          (castSprite = new SpriteSet(new StringBuffer().append("a_mag_").append(castEffectId).toString())).load();
          skill.attachment = new SpriteSet[]{castSprite, hitSprite};
          actions.addElement(skill);
          // This mirrors the move-in step: ofBytes with 4, then a move back to the saved startX
          // and startY.
          if(moveDirection != 0 && GameState.hasPetSupport()) {
            actions.addElement(ofBytes(unitId, (byte)4, (byte)-1));
            actions.addElement(ofShorts(unitId, startX, startY));
          }

          // Every action ends with ofBytes(unitId, 0, -1) followed by the timestamp packet,
          // whether or not the unit moved.
          actions.addElement(ofBytes(unitId, (byte)0, (byte)-1));
          actions.addElement(ofByteAndLong(unitId, time));
          this.children = new Packet[actions.size()];

          for(int i = 0; i < actions.size(); ++i) {
            this.children[i] = (Packet)actions.elementAt(i);
          }

          // targetId stays marked while the children play; the branch below clears the mark once
          // isFinished reports completion.
          MainCanvas.activePursuit.setMarked(this.targetId, true);
          return;
        }

        this.stage = 1;
        return;
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    }

    // On later calls, the packet finishes only when isFinished is true; until then, stage stays 0.
    if(this.isFinished()) {
      MainCanvas.activePursuit.setMarked(this.targetId, false);
      this.stage = 1;
    }
  }

  /**
   * Builds and installs a new networked BattleScreen from the combatant list in the payload.
   */
  private void loadMapState() {
    this.stage = 1;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      // An existing battle screen is prepared and screenState is set to 0 before the new screen
      // replaces it.
      if(MainCanvas.activePursuit != null) {
        MainCanvas.instance.getMaxHeight();
        MainCanvas.activePursuit.prepare();
        MainCanvas.screenState = 0;
      }

      byte mode = in.readByte();
      byte posX = in.readByte();
      byte posY = in.readByte();
      long startTime = in.readLong();
      int battleId = in.readInt();
      byte unitCount = in.readByte();
      // This is a fixed 20-entry table indexed by the slot byte from the stream, so each index
      // must lie in 0..19.
      Pet[] units = new Pet[20];
      long now = System.currentTimeMillis();
      Pet unit = null;

      for(int i = 0; i < unitCount; ++i) {
        byte index = in.readByte();
        byte type = in.readByte();
        switch(type) {
          case 2:
            unit = new Player();
            break;
          case 3:
            unit = new Pet(type);
            break;
          case 4:
            unit = new Pet2();
            break;
          default:
            break;
        }

        units[index] = unit;
        unit.petIndex = index;
        unit.label = in.readUTF();
        // The server sends elapsed time in tens of milliseconds; a value of 25 sets lastTick to
        // 250 ms before now.
        unit.lastTick = now - in.readShort() * 10;
        unit.tickInterval = in.readShort();
        unit.health = in.readInt();
        unit.energy = in.readInt();
        unit.maxHealth = in.readInt();
        unit.maxEnergy = in.readInt();
        byte buffCount;
        // Each buff is an id byte, two shorts that are skipped, and a value short.
        if((buffCount = in.readByte()) > 0) {
          for(int j = 0; j < buffCount; ++j) {
            SkillEffect effect = new SkillEffect(in.readByte(), (short)0);
            in.readShort();
            in.readShort();
            effect.value = in.readShort();
            unit.setBuff(effect);
          }
        }

        // The remaining fields depend on the unit's unitType.
        switch(unit.unitType) {
          case 2:
            unit.code = in.readInt();
            unit.dnaData = new byte[in.readByte()];
            in.readFully(unit.dnaData);
            ((Player)unit).loadStats();
            // When this combatant is the local player, it is given the session player's items,
            // animation, items3, exp and team slots by reference. Loading is also set to true,
            // which updateBattleStats clears.
            if(unit.code == GameState.session.player.code) {
              unit.items = GameState.session.player.items;
              ((Player)unit).animation = GameState.session.player.animation;
              ((Player)unit).items3 = GameState.session.player.items3;
              ((Player)unit).exp = GameState.session.player.exp;
              ((Player)unit).expMax2 = GameState.session.player.expMax2;
              unit.teamSlots = GameState.session.player.teamSlots;
              GameState.session.player.setLoading(true);
            }
            break;
          case 3:
            unit.code = in.readShort();
            // The sprite name is "a_f_npc_" plus the short read from the stream.
            unit.spriteName = new StringBuffer().append("a_f_npc_").append(in.readShort()).toString();
            unit.colorIndex = in.readByte();
            break;
          case 4: {
            unit.code = in.readInt();
            byte dnaLength;
            // The DNA bytes for this type are present only when the length byte is positive.
            if((dnaLength = in.readByte()) > 0) {
              unit.dnaData = new byte[dnaLength];
              in.readFully(unit.dnaData);
            }

            // When the code matches the session's mainPlayer, the unit shares that unit's main
            // item, items and team slots.
            if(GameState.session.player.mainPlayer != null && unit.code == GameState.session.player.mainPlayer.code) {
              unit.mainItem = GameState.session.player.mainPlayer.mainItem;
              unit.items = GameState.session.player.mainPlayer.items;
              unit.teamSlots = GameState.session.player.mainPlayer.teamSlots;
            }
            break;
          }
          default:
            break;
        }
      }

      (MainCanvas.activePursuit = new BattleScreen(battleId, units)).mode = mode;
      // The elapsed time is rounded down to a multiple of 10 ms; a difference of 12347 becomes
      // 12340.
      MainCanvas.activePursuit.battleStartTime = (now - startTime) / 10L * 10L;
      MainCanvas.activePursuit.lastTurnTime = MainCanvas.activePursuit.battleStartTime;
      MainCanvas.activePursuit.setPosition((int)posX, (int)posY);
      // With networked set, updateBattleStats defers result packets for as long as this screen
      // stays active.
      MainCanvas.activePursuit.networked = true;
      this.code = 21;
      return;
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }
  }

  /**
   * Updates only the first companion whose code equals targetId; nothing is read when the list is
   * null or no companion matches.
   */
  private void refreshQuestEntry() {
    this.stage = 1;
    if(GameState.session.player.companions2 == null) {
      return;
    }

    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      for(int i = 0; i < GameState.session.player.companions2.size(); ++i) {
        PlayerUnit companion;
        if((companion = (PlayerUnit)GameState.session.player.companions2.elementAt(i)).code == this.targetId) {
          readQuestData(companion, in);
          return;
        }
      }

      return;
    } catch(Exception e) {
      e.printStackTrace();
      this.code = 127;
      return;
    } finally {
      DrawUtil.close(byteStream);
      DrawUtil.close((InputStream)in);
    }
  }

  /**
   * Replaces the companion list: a zone int and a count, then for each companion a code int and a
   * readQuestData record.
   */
  private void loadQuestList() {
    this.stage = 1;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      if(GameState.session.player.companions2 != null) {
        GameState.session.player.companions2.removeAllElements();
      }

      int zone = in.readInt();
      byte count = in.readByte();

      for(int i = 0; i < count; ++i) {
        PlayerUnit unit;
        (unit = new PlayerUnit()).code = in.readInt();
        PlayerUnit companion;
        (companion = readQuestData(unit, in)).loadScript();
        companion.zone = zone;
        GameState.session.player.addCompanion(companion);
        PlayerUnit known;
        // Any already-known player unit with the same code also gets the new zone.
        if((known = GameState.findPlayerUnit(companion.code)) != null) {
          known.zone = zone;
        }
      }

      // The player's zone changes only after every entry parses; after an exception the list may
      // be partly rebuilt while the zone is unchanged.
      GameState.session.player.zone = zone;
    } catch(Exception e) {
      e.printStackTrace();
      this.code = 127;
      return;
    } finally {
      DrawUtil.close(byteStream);
      DrawUtil.close((InputStream)in);
    }
  }

  /**
   * Reads a length-prefixed DNA block, then label, health, energy, max health and max energy.
   * loadStats runs right after the DNA, before the later values are set. Returns the same unit for
   * chaining.
   */
  private static PlayerUnit readQuestData(PlayerUnit unit, DataInputStream in) throws IOException {
    unit.dnaData = new byte[in.readByte()];
    in.readFully(unit.dnaData);
    unit.loadStats();
    unit.label = in.readUTF();
    unit.health = in.readInt();
    unit.energy = in.readInt();
    unit.maxHealth = in.readInt();
    unit.maxEnergy = in.readInt();
    return unit;
  }

  /**
   * Applies facing values to NPCs by id; unknown ids are still consumed and skipped. Resources are
   * reloaded unless serverType is 2.
   */
  private void applyAttributeSettings() {
    this.stage = 1;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      byte count = in.readByte();

      for(int i = 0; i < count; ++i) {
        byte npcId = in.readByte();
        byte facing = in.readByte();
        Npc npc;
        if((npc = GameState.findNpc(npcId)) != null) {
          npc.setFacing(facing);
        }
      }

      if(GameState.serverType != 2) {
        GameState.resources.reload();
      }
    } catch(Exception e) {
      e.printStackTrace();
      this.code = 127;
      return;
    } finally {
      DrawUtil.close(byteStream);
      DrawUtil.close((InputStream)in);
    }
  }

  private void applyTaskCompletion() {
    this.stage = 1;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      short questId = in.readShort();
      // The quest is looked up before it is removed, so its name is still available for the final
      // message.
      QuestInfo quest = GameState.findQuestInfo(questId);
      GameState.removeQuest(questId);
      // The quest is recorded as done only when bit 8 of its category is clear.
      if(quest != null && (quest.category & 8) == 0) {
        GameState.markQuestDone(questId);
      }

      // These values replace the current ones rather than adding to them.
      GameState.session.player.exp = in.readInt();
      GameState.session.player.setCoinGold(in.readInt());
      GameState.session.player.setCoinSilver(in.readInt());
      GameState.session.player.setCoinCopper(in.readInt());
      GameState.session.player.setContribution(in.readInt());
      byte flagCount = in.readByte();
      for(int i = 0; i < flagCount; ++i) {
        short flagId = in.readShort();
        byte flagValue = in.readByte();
        GameState.session.player.setFlag(flagId, flagValue);
      }

      byte itemCount = in.readByte();
      for(int i = 0; i < itemCount; ++i) {
        short itemSlot = in.readShort();
        ItemSlot slotData;
        if((slotData = ItemSlot.read(in)) != null && slotData.item != null) {
          GameState.session.player.setItem(itemSlot, slotData);
        }
      }

      byte rewardCount;
      if((rewardCount = in.readByte()) > 0) {
        Packet[] rewards = new Packet[rewardCount];

        for(int i = 0; i < rewardCount; ++i) {
          rewards[i] = read(in);
        }
      }

      MainCanvas.instance.showMessage(new StringBuffer().append("完成《").append(quest.name).append("》！").toString());
    } catch(Exception e) {
      e.printStackTrace();
      this.code = 127;
      return;
    } finally {
      DrawUtil.close(byteStream);
      DrawUtil.close((InputStream)in);
    }
  }

  /**
   * Accepts a quest that is either sent inline or looked up by id, then applies items and target
   * packets, sets progress and hands the quest to the session.
   */
  private void applyNpcChange() {
    this.stage = 1;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      QuestInfo quest = null;
      // A positive leading short means a full QuestInfo record follows; the quest id short is read
      // in either case.
      if(in.readShort() > 0) {
        quest = QuestInfo.read(in);
      }

      short questId = in.readShort();
      if(quest == null) {
        quest = GameState.lookupQuest(questId);
      }

      byte itemCount = in.readByte();

      for(int i = 0; i < itemCount; ++i) {
        short itemSlot = in.readShort();
        // Unlike updateBattleStats, this passes every record to setItem, including null ones.
        ItemSlot slotData = ItemSlot.read(in);
        GameState.session.player.setItem(itemSlot, slotData);
      }

      byte targetCount;
      if((targetCount = in.readByte()) > 0) {
        quest.targets = new Packet[targetCount];

        for(int i = 0; i < targetCount; ++i) {
          quest.targets[i] = read(in);
        }
      }

      // maxProgress is 4 for a quest that is already complete and 2 otherwise, and it is set
      // before acceptQuest.
      if(quest.isComplete()) {
        quest.maxProgress = 4;
      } else {
        quest.maxProgress = 2;
      }

      GameState.session.acceptQuest(quest);
      // The acceptance message is shown only when the goals are not already done.
      if(!quest.goalsDone) {
        MainCanvas.instance.showMessage(new StringBuffer().append("接受了任务《").append(quest.name).append("》！").toString());
      }

      boolean showHint = quest.id == 3 || quest.id == 8 || quest.id == 14 || quest.id == 2002 || quest.id == 2008;
      if(showHint) {
        GameState.session.player.showEquipHint();
      }
    } catch(Exception e) {
      e.printStackTrace();
      this.code = 127;
      return;
    } finally {
      DrawUtil.close(byteStream);
      DrawUtil.close((InputStream)in);
    }
  }

  /**
   * Returns without reading further when the NPC id is unknown. Skipped entries are a short and
   * two strings each. Action 0 reads NPC info and action 5 calls Npc.loadDetails, and both then
   * remove the NPC. Unlike most handlers, failures here leave code unchanged.
   */
  private void acceptTask2() {
    this.stage = 1;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      byte npcId = in.readByte();
      byte action = in.readByte();
      Npc npc;
      if((npc = GameState.findNpc(npcId)) == null) {
        return;
      }

      byte skipCount = in.readByte();

      for(int i = 0; i < skipCount; ++i) {
        in.readShort();
        in.readUTF();
        in.readUTF();
      }

      switch(action) {
        case 0:
          readNpcInfo(in, npc);
          GameState.removeNpc(npc);
          break;
        case 5:
          Npc.loadDetails(in, npc);
          GameState.removeNpc(npc);
          break;
        default:
          break;
      }
    } catch(Exception e) {
      e.printStackTrace();
      return;
    } finally {
      DrawUtil.close(byteStream);
      DrawUtil.close((InputStream)in);
    }
  }

  /**
   * Reads a title and subtitle, then replaces the NPC's action Vector with the count QuestInfo
   * records that follow.
   */
  private static void readNpcInfo(DataInputStream in, Npc npc) throws IOException {
    npc.title = in.readUTF();
    npc.subtitle = in.readUTF();
    byte count = in.readByte();
    npc.actions = new Vector();

    for(int i = 0; i < count; ++i) {
      npc.addAction(QuestInfo.read(in));
    }

  }

  /**
   * Removes the local player from the session's player list and from GameState, shows the message
   * with byte 15, and then sets session.player to null for every later reader.
   */
  private void leaveBattle() {
    this.stage = 1;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(this.payload);
    DataInputStream in = new DataInputStream(byteStream);

    try {
      for(int i = 0; i < GameState.session.players.size(); ++i) {
        Player other = (Player)GameState.session.players.elementAt(i);
        if(GameState.session.player != null && other.code == GameState.session.player.code) {
          GameState.session.players.removeElement(other);
          GameState.removePlayer(other);
          break;
        }
      }

      String message = in.readUTF();
      MainCanvas.instance.showMessage(message, (byte)15);
      GameState.session.player = null;
      return;
    } catch(Exception e) {
      e.printStackTrace();
      this.code = 127;
      return;
    } finally {
      DrawUtil.close(byteStream);
      DrawUtil.close((InputStream)in);
    }
  }

  /**
   * Rebuilds the team of the player and of every unit found in the bag slots starting at 84, then
   * refreshes the bag.
   */
  private static void resetBattleSprites() {
    GameState.session.player.rebuildTeam();

    for(int slot = 84; slot < 84 + GameState.bagSize; ++slot) {
      Pet unit;
      if((unit = GameState.session.player.findItem((short)slot)) != null) {
        unit.rebuildTeam();
      }
    }

    GameState.refreshBag();
  }
}
