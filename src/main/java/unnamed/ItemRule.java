/*
 * Loads a scripted battle rule from a stream and uses it to pick a skill and a target slot for a
 * pet. Each rule holds parallel arrays with one entry per condition, filled by read, with skills
 * resolved from a given skill vector. selectItem tests the conditions in stored order against the
 * shared battle state in MainCanvas.activePursuit, and the first one that matches decides the
 * outcome. It records that condition's label in lastLabel and, when it returns a skill, the slot
 * from chooseSlot in lastAction. Slots 0-9 and 10-19 of unitCopies are the two sides, so petIndex
 * / 10 * 10 is a pet's own side base and (1 - petIndex / 10) * 10 is the other side's base.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import game.main.BattleScreen;
import game.main.MainCanvas;

public final class ItemRule
{
  public short ruleId;
  /**
   * Parallel arrays indexed by condition; read sizes them all to the same count, so index i in one
   * always pairs with index i in the others.
   */
  private byte[] conditionTypes = null;
  private int[] conditionValues = null;
  private String[] conditionLabels = null;
  private Skill[] firstItems = null;
  private Skill[] secondItems = null;
  private byte[] actionTypes = null;
  /**
   * Target slot for the last skill selectItem returned; left unchanged when it returns null.
   */
  public byte lastAction = 0;
  /**
   * Label of the last matched condition, set even when no skill is returned because none is given
   * or it is unaffordable.
   */
  public String lastLabel = null;
  
  /**
   * Reads fields in stream order: a short id and a byte count, then for each condition a byte
   * type, an int value, a UTF label, two short skill ids looked up in skills, and a byte action
   * type. A zero count gives a rule whose selectItem always returns null.
   */
  public static ItemRule read(DataInputStream in, Vector skills)
    throws IOException
  {
    ItemRule rule = new ItemRule();
    rule.ruleId = in.readShort();
    byte count = in.readByte();
    rule.conditionTypes = new byte[count];
    rule.conditionValues = new int[count];
    rule.conditionLabels = new String[count];
    rule.firstItems = new Skill[count];
    rule.secondItems = new Skill[count];
    rule.actionTypes = new byte[count];
    for (int i = 0; i < count; i++)
    {
      rule.conditionTypes[i] = in.readByte();
      rule.conditionValues[i] = in.readInt();
      rule.conditionLabels[i] = in.readUTF();
      // selectItem handles either of the two skill entries being null, so a condition may carry
      // one, both or neither.
      rule.firstItems[i] = GameState.findSkillInfo(skills, in.readShort());
      rule.secondItems[i] = GameState.findSkillInfo(skills, in.readShort());
      rule.actionTypes[i] = in.readByte();
    }
    return rule;
  }
  
  // the rule with this id in a vector of rules, or null
  public static ItemRule find(Vector rules, short id)
  {
    if (rules == null) {
      return null;
    }
    for (int i = 0; i < rules.size(); i++)
    {
      ItemRule rule;
      // If ids repeat, the earliest rule in the vector wins; each element must be an ItemRule or
      // the cast throws.
      if ((rule = (ItemRule)rules.elementAt(i)).ruleId == id) {
        return rule;
      }
    }
    return null;
  }
  
  /**
   * Returns the skill for the first condition that holds, or null. Once a condition matches, the
   * search stops there: its skill is returned only if its mpCost fits within pet.energy, otherwise
   * null, even when a later condition would have given an affordable skill.
   */
  public final Skill selectItem(Pet pet, Random random)
  {
    if ((this.conditionTypes == null) || (this.conditionTypes.length <= 0)) {
      return null;
    }
    int length = this.conditionTypes.length;
    for (int i = 0; i < length; i++)
    {
      Random rand = random;
      int n = i;
      Pet self = pet;
      int matched;
      // Each case sets matched to 1 or 0 from the condition type; unknown types never match.
      switch (this.conditionTypes[n])
      {
      case 1: 
        matched = self.partnerCount == this.conditionValues[n] ? 1 : 0;
        break;
      case 2: 
        // Health as a whole percentage of maxHealth, rounded down: health 30 of 120 gives 25,
        // which meets a value of 25 but not 26.
        matched = self.health * 100 / self.maxHealth >= this.conditionValues[n] ? 1 : 0;
        break;
      case 3: 
      {
        // any dead member on our own side
        int j = self.petIndex / 10 * 10;
        boolean anyDead = false;
        for (int slot = j; slot < j + 10; slot++)
        {
          Pet ally;
          if (((ally = MainCanvas.activePursuit.unitCopies[slot]) != null) && (ally.isDead()))
          {
            anyDead = true;
            break;
          }
        }
        if (anyDead)
        {
          int roll;
          // The value acts as a chance compared against a roll drawn with bound 100, tried only
          // when a dead ally was found.
          matched = (roll = DrawUtil.randomInt(rand, 100)) < this.conditionValues[n] ? 1 : 0;
        }
        else
        {
          matched = 0;
        }
        break;
      }
      case 4: 
        // Elapsed milliseconds since battleStartTime; a value of 30000 matches from 30 seconds
        // into the battle onward.
        matched = System.currentTimeMillis() - MainCanvas.activePursuit.battleStartTime >= this.conditionValues[n] ? 1 : 0;
        break;
      case 5: 
      {
        // Opposing side's base: petIndex 13 gives (1 - 1) * 10 = 0, petIndex 4 gives 10.
        int j = (1 - self.petIndex / 10) * 10;
        int aliveCount;
        matched = (aliveCount = BattleScreen.countAlive(MainCanvas.activePursuit.unitCopies, j)) >= this.conditionValues[n] ? 1 : 0;
        break;
      }
      case 6: 
      {
        // Own side's base: petIndex 13 gives 10, petIndex 4 gives 0.
        int j = self.petIndex / 10 * 10;
        int aliveCount;
        matched = (aliveCount = BattleScreen.countAlive(MainCanvas.activePursuit.unitCopies, j)) >= this.conditionValues[n] ? 1 : 0;
        break;
      }
      case 7: 
        // Always matches, so it works as a fallback when placed after other conditions.
        matched = 1;
        break;
      default: 
        matched = 0;
      }
      if (matched != 0)
      {
        // The four branches cover every null combination of the two skills, so a matched condition
        // always returns from one of them.
        if ((this.firstItems[i] == null) && (this.secondItems[i] != null))
        {
          this.lastLabel = this.conditionLabels[i];
          Skill item;
          if ((item = this.secondItems[i]).mpCost <= pet.energy)
          {
            this.lastAction = chooseSlot(pet, i, random);
            return item;
          }
          return null;
        }
        if ((this.firstItems[i] != null) && (this.secondItems[i] == null))
        {
          this.lastLabel = this.conditionLabels[i];
          Skill item;
          if ((item = this.firstItems[i]).mpCost <= pet.energy)
          {
            this.lastAction = chooseSlot(pet, i, random);
            return item;
          }
          return null;
        }
        int n1;
        if ((this.firstItems[i] != null) && (this.secondItems[i] != null))
        {
          this.lastLabel = this.conditionLabels[i];
          // The lowest bit of a random int picks between the skills: 0 for the first, 1 for the
          // second.
          n1 = random.nextInt() & 0x1;
          Skill item;
          if (n1 == 0) {
            item = this.firstItems[i];
          } else {
            item = this.secondItems[i];
          }
          if (item.mpCost <= pet.energy)
          {
            this.lastAction = chooseSlot(pet, i, random);
            return item;
          }
          return null;
        }
        // Matched with no skills: the label is recorded but lastAction keeps its previous value.
        if ((this.firstItems[i] == null) && (this.secondItems[i] == null))
        {
          this.lastLabel = this.conditionLabels[i];
          return null;
        }
      }
    }
    return null;
  }
  
  /**
   * Picks the eligible opposing unit (present, not dead, not lockedFlag, not hasStatusD) with the
   * highest statBonus at its side-relative position m % 10. Because of >=, later slots win ties.
   * It returns -1 when no unit is eligible, while chooseSlot's searches fall back to a side base.
   */
  public static byte findBestSlot(Pet pet)
  {
    int i = (1 - pet.petIndex / 10) * 10;
    int j = -1;
    int k = 0;
    for (int m = i; m < i + 10; m++) {
      if ((MainCanvas.activePursuit.unitCopies[m] != null) && (!MainCanvas.activePursuit.unitCopies[m].isDead()) && (!MainCanvas.activePursuit.unitCopies[m].lockedFlag) && (!MainCanvas.activePursuit.unitCopies[m].hasStatusD()))
      {
        // The first eligible bonus seeds k; a running value of zero is reseeded by the next
        // eligible unit.
        if (k == 0) {
          k = pet.statBonus[(m % 10)];
        }
        if (pet.statBonus[(m % 10)] >= k) {
          j = m;
          k = pet.statBonus[(m % 10)];
        }
      }
    }
    return (byte)j;
  }
  
  /**
   * Maps the action type of condition index to a slot in unitCopies. Every search uses
   * findBestSlot's eligibility test; min searches compare with <= and max searches with >=, so
   * ties go to the later slot. When no unit qualifies, most cases return the searched side's base
   * slot. Types 1, 3, 4, 5, 6 and 11 search the opposing side, 7, 8, 9, 10, 12 and 14 the own
   * side, and unknown types give 0.
   */
  private byte chooseSlot(Pet pet, int index, Random random)
  {
    // read gives actionTypes the same length as the other arrays, so any index selectItem passes
    // is in range.
    if (index >= this.actionTypes.length) {
      return 0;
    }
    switch (this.actionTypes[index])
    {
    // Opposing unit with the lowest statBonus at its position; n starts at Integer.MAX_VALUE, so
    // the first eligible unit always replaces it.
    case 1: 
    {
      Pet self = pet;
      int i;
      int j = i = (1 - pet.petIndex / 10) * 10;
      int n = Integer.MAX_VALUE;
      for (int i1 = i; i1 < i + 10; i1++) {
        if ((MainCanvas.activePursuit.unitCopies[i1] != null) && (!MainCanvas.activePursuit.unitCopies[i1].isDead()) && (!MainCanvas.activePursuit.unitCopies[i1].lockedFlag) && (!MainCanvas.activePursuit.unitCopies[i1].hasStatusD()))
        {
          if (n >= self.statBonus[(i1 % 10)]) {
            j = i1;
            n = self.statBonus[(i1 % 10)];
          }
        }
      }
      return (byte)j;
    }
    // Own unit with the highest tickInterval.
    case 9: 
    {
      Pet self = pet;
      int i;
      int j = i = pet.petIndex / 10 * 10;
      int k = 0;
      for (int m = i; m < i + 10; m++) {
        if ((MainCanvas.activePursuit.unitCopies[m] != null) && (!MainCanvas.activePursuit.unitCopies[m].isDead()) && (!MainCanvas.activePursuit.unitCopies[m].lockedFlag) && (!MainCanvas.activePursuit.unitCopies[m].hasStatusD()))
        {
          if (k == 0) {
            k = MainCanvas.activePursuit.unitCopies[m].tickInterval;
          }
          if (MainCanvas.activePursuit.unitCopies[m].tickInterval >= k) {
            j = m;
            k = MainCanvas.activePursuit.unitCopies[m].tickInterval;
          }
        }
      }
      return (byte)j;
    }
    // Opposing unit with the highest tickInterval.
    case 5: 
    {
      int i;
      int j = i = (1 - pet.petIndex / 10) * 10;
      int n = 0;
      for (int i1 = i; i1 < i + 10; i1++) {
        if ((MainCanvas.activePursuit.unitCopies[i1] != null) && (!MainCanvas.activePursuit.unitCopies[i1].isDead()) && (!MainCanvas.activePursuit.unitCopies[i1].lockedFlag) && (!MainCanvas.activePursuit.unitCopies[i1].hasStatusD()))
        {
          if (n == 0) {
            n = MainCanvas.activePursuit.unitCopies[i1].tickInterval;
          }
          if (MainCanvas.activePursuit.unitCopies[i1].tickInterval >= n) {
            j = i1;
            n = MainCanvas.activePursuit.unitCopies[i1].tickInterval;
          }
        }
      }
      return (byte)j;
    }
    // Highest statBonus on the opposing side, or -1 if none is eligible.
    case 2: 
      return findBestSlot(pet);
    // Opposing unit with the lowest health, with the first eligible unit seeding n: healths 50, 20
    // and 20 in slots 0, 3 and 7 give slot 7.
    case 3: 
    {
      int i;
      int j = i = (1 - pet.petIndex / 10) * 10;
      int n = 0;
      for (int i1 = i; i1 < i + 10; i1++) {
        if ((MainCanvas.activePursuit.unitCopies[i1] != null) && (!MainCanvas.activePursuit.unitCopies[i1].isDead()) && (!MainCanvas.activePursuit.unitCopies[i1].lockedFlag) && (!MainCanvas.activePursuit.unitCopies[i1].hasStatusD()))
        {
          if (n == 0) {
            n = MainCanvas.activePursuit.unitCopies[i1].health;
          }
          if (MainCanvas.activePursuit.unitCopies[i1].health <= n) {
            j = i1;
            n = MainCanvas.activePursuit.unitCopies[i1].health;
          }
        }
      }
      return (byte)j;
    }
    // Opposing unit with the highest health.
    case 4: 
    {
      int i;
      int j = i = (1 - pet.petIndex / 10) * 10;
      int n = 0;
      for (int i1 = i; i1 < i + 10; i1++) {
        if ((MainCanvas.activePursuit.unitCopies[i1] != null) && (!MainCanvas.activePursuit.unitCopies[i1].isDead()) && (!MainCanvas.activePursuit.unitCopies[i1].lockedFlag) && (!MainCanvas.activePursuit.unitCopies[i1].hasStatusD()))
        {
          if (n == 0) {
            n = MainCanvas.activePursuit.unitCopies[i1].health;
          }
          if (MainCanvas.activePursuit.unitCopies[i1].health >= n) {
            j = i1;
            n = MainCanvas.activePursuit.unitCopies[i1].health;
          }
        }
      }
      return (byte)j;
    }
    // Targets the pet's own slot.
    case 13: 
      return pet.petIndex;
    // Own unit with the lowest health; the result is tracked in i, which starts at the own side
    // base.
    case 7: 
    {
      Pet self = pet;
      int i;
      int j = i = pet.petIndex / 10 * 10;
      int i2 = 0;
      for (int i3 = j; i3 < j + 10; i3++) {
        if ((MainCanvas.activePursuit.unitCopies[i3] != null) && (!MainCanvas.activePursuit.unitCopies[i3].isDead()) && (!MainCanvas.activePursuit.unitCopies[i3].lockedFlag) && (!MainCanvas.activePursuit.unitCopies[i3].hasStatusD()))
        {
          if (i2 == 0) {
            i2 = MainCanvas.activePursuit.unitCopies[i3].health;
          }
          if (MainCanvas.activePursuit.unitCopies[i3].health <= i2) {
            i = i3;
            i2 = MainCanvas.activePursuit.unitCopies[i3].health;
          }
        }
      }
      return (byte)i;
    }
    // Opposing unit with the lowest tickInterval.
    case 6: 
    {
      int i;
      int j = i = (1 - pet.petIndex / 10) * 10;
      int k = 0;
      for (int i1 = j; i1 < j + 10; i1++) {
        if ((MainCanvas.activePursuit.unitCopies[i1] != null) && (!MainCanvas.activePursuit.unitCopies[i1].isDead()) && (!MainCanvas.activePursuit.unitCopies[i1].lockedFlag) && (!MainCanvas.activePursuit.unitCopies[i1].hasStatusD()))
        {
          if (k == 0) {
            k = MainCanvas.activePursuit.unitCopies[i1].tickInterval;
          }
          if (MainCanvas.activePursuit.unitCopies[i1].tickInterval <= k) {
            i = i1;
            k = MainCanvas.activePursuit.unitCopies[i1].tickInterval;
          }
        }
      }
      return (byte)i;
    }
    // Own unit with the highest health.
    case 8: 
    {
      Pet self = pet;
      int i;
      int j = i = pet.petIndex / 10 * 10;
      int k = 0;
      for (int i1 = j; i1 < j + 10; i1++) {
        if ((MainCanvas.activePursuit.unitCopies[i1] != null) && (!MainCanvas.activePursuit.unitCopies[i1].isDead()) && (!MainCanvas.activePursuit.unitCopies[i1].lockedFlag) && (!MainCanvas.activePursuit.unitCopies[i1].hasStatusD()))
        {
          if (k == 0) {
            k = MainCanvas.activePursuit.unitCopies[i1].health;
          }
          if (MainCanvas.activePursuit.unitCopies[i1].health >= k) {
            i = i1;
            k = MainCanvas.activePursuit.unitCopies[i1].health;
          }
        }
      }
      return (byte)i;
    }
    // Own unit with the lowest tickInterval.
    case 10: 
    {
      Pet self = pet;
      int i;
      int j = i = pet.petIndex / 10 * 10;
      int k = 0;
      for (int i1 = j; i1 < j + 10; i1++) {
        if ((MainCanvas.activePursuit.unitCopies[i1] != null) && (!MainCanvas.activePursuit.unitCopies[i1].isDead()) && (!MainCanvas.activePursuit.unitCopies[i1].lockedFlag) && (!MainCanvas.activePursuit.unitCopies[i1].hasStatusD()))
        {
          if (k == 0) {
            k = MainCanvas.activePursuit.unitCopies[i1].tickInterval;
          }
          if (MainCanvas.activePursuit.unitCopies[i1].tickInterval <= k) {
            i = i1;
            k = MainCanvas.activePursuit.unitCopies[i1].tickInterval;
          }
        }
      }
      return (byte)i;
    }
    case 11: 
    {
      // random living slot on the opposing side
      int i;
      int j = i = (1 - pet.petIndex / 10) * 10;
      int i2 = 0;
      for (int i3 = i; i3 < i + 10; i3++) {
        if ((MainCanvas.activePursuit.unitCopies[i3] != null) && (!MainCanvas.activePursuit.unitCopies[i3].isDead()) && (!MainCanvas.activePursuit.unitCopies[i3].lockedFlag) && (!MainCanvas.activePursuit.unitCopies[i3].hasStatusD())) {
          i2++;
        }
      }
      // No eligible unit: fall back to the opposing side's base slot.
      if (i2 == 0) {
        return (byte)j;
      }
      // Two passes: count the eligible units, take DrawUtil.randomInt(random, count) as a position
      // among them, then walk to that unit; with eligible slots 1, 4 and 7, a position of 2 gives
      // slot 7.
      int i1 = DrawUtil.randomInt(random, i2);
      i2 = 0;
      for (int i3 = i; i3 < i + 10; i3++) {
        if ((MainCanvas.activePursuit.unitCopies[i3] != null) && (!MainCanvas.activePursuit.unitCopies[i3].isDead()) && (!MainCanvas.activePursuit.unitCopies[i3].lockedFlag) && (!MainCanvas.activePursuit.unitCopies[i3].hasStatusD()))
        {
          if (i2 == i1)
          {
            j = i3;
            break;
          }
          i2++;
        }
      }
      return (byte)j;
    }
    case 12: 
    {
      // random living slot on our own side
      int i;
      int j = i = pet.petIndex / 10 * 10;
      int i2 = 0;
      for (int i3 = i; i3 < i + 10; i3++) {
        if ((MainCanvas.activePursuit.unitCopies[i3] != null) && (!MainCanvas.activePursuit.unitCopies[i3].isDead()) && (!MainCanvas.activePursuit.unitCopies[i3].lockedFlag) && (!MainCanvas.activePursuit.unitCopies[i3].hasStatusD())) {
          i2++;
        }
      }
      // No eligible unit: fall back to the own side's base slot.
      if (i2 == 0) {
        return (byte)j;
      }
      // Same two-pass pick as type 11, over the own side.
      int i1 = DrawUtil.randomInt(random, i2);
      i2 = 0;
      for (int i3 = i; i3 < i + 10; i3++) {
        if ((MainCanvas.activePursuit.unitCopies[i3] != null) && (!MainCanvas.activePursuit.unitCopies[i3].isDead()) && (!MainCanvas.activePursuit.unitCopies[i3].lockedFlag) && (!MainCanvas.activePursuit.unitCopies[i3].hasStatusD()))
        {
          if (i2 == i1)
          {
            j = i3;
            break;
          }
          i2++;
        }
      }
      return (byte)j;
    }
    case 14: 
    {
      // random dead slot
      int j = -1;
      byte b = (byte)(pet.petIndex < 10 ? 0 : 10);
      byte[] deadSlots = new byte[10];
      // Side-relative slots 0..9 of the pet's own side are scanned for dead members; the chosen
      // slot is then shifted by the pet's side offset, e.g. relative slot 4 for pet 12 gives 14.
      for (byte b1 = 0; b1 < 10; b1 = (byte)(b1 + 1)) {
        if ((MainCanvas.activePursuit.unitCopies[b1 + b] != null) && (MainCanvas.activePursuit.unitCopies[b1 + b].isDead())) {
          deadSlots[(++j)] = b1;
        }
      }
      // No dead ally: the side base b is returned.
      if (j < 0) {
        return b;
      }
      byte b1;
      // j is the last filled index, so j + 1 is the number of dead slots to draw from.
      return (byte)((b1 = deadSlots[DrawUtil.randomInt(random, j + 1)]) + b);
    }
    case 15: 
    {
      // Passes the full range 0 to 20 of unitCopies, both sides, to BattleScreen.findRandomTarget.
      int i3 = BattleScreen.findRandomTarget(MainCanvas.activePursuit.unitCopies, 0, 20, random, pet);
      return (byte)i3;
    }
    }
    // Unknown action types target slot 0.
    return 0;
  }
}
