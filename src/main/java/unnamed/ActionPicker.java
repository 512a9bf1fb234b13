package unnamed;

/**
 * Chooses one action for a combatant; a null result is never returned, and ItemFactory.createCharm(0)
 * is the fallback whenever nothing usable is found.
 */
public final class ActionPicker
{
  public static GameItem selectAction(Combatant creature, int aiType)
  {
    // Random action set: 0 charms, 1 relics, 2 skills
    int section = AppContext.random.nextInt(3);
    // Without skills the roll is redone over 0..1 only. It can still land on 1 with null relics;
    // pickCandidateRelic then returns the fallback item.
    if((section == 2)&&(creature.skills == null))
    {
      section = AppContext.random.nextInt(2);
    }
    else if((section == 1)&&(creature.relics == null))
      section = 0;

    GameItem action;
    switch(aiType)
    {
      // AI type 0 never uses skills: a skill roll is turned into a charm pick.
      case 0:
      {
        if(section == 2)
          section = 0;
        if(section == 0)
          return pickCandidateCharm(creature, 0);
        else
          return pickCandidateRelic(creature, 0);
      }
      case 1:
      {
        switch(section)
        {
          case 0:
            return pickCandidateCharm(creature, 0);
          case 1:
            return pickCandidateRelic(creature, 0);
          case 2:
            return pickCandidateSkill(creature, 0);
        }
        return ItemFactory.createCharm(0);
      }
      case 2:
      {
        // AI type 2 prefers the first skill with a positive hpRestore before any random pick.
        action = findHealingSkill(creature);
        if(action != null)
          return action;

        switch(section)
        {
          case 0:
            return pickCandidateCharm(creature, 0);
          case 1:
            return pickCandidateRelic(creature, 0);
          case 2:
            return pickCandidateSkill(creature, 0);
        }
        break;
      }
      // AI type 3 breaks out to the shared best/urgent/random sequence after the switch.
      case 3:
        break;
      case 4:
      {
        action = findBestSkill(creature);
        if(action != null)
          return action;

        action = findUrgentSkill(creature);
        if(action != null)
          return action;
        
        switch(section)
        {
          case 0:
          {
            // Candidate pick while getHp() is above a third of getMaxHp(); otherwise the
            // strongest item in the rolled set. For example, power 90 gives a threshold of 30.
            if(creature.getHp() > creature.getMaxHp()/3)
              return pickCandidateCharm(creature, 0);
            else
              return pickBestCharm(creature, 0);
          }
          case 1:
          {
            if(creature.getHp() > creature.getMaxHp()/3)
              return pickCandidateRelic(creature, 0);
            else
              return pickBestRelic(creature, 0);
          }
          case 2:
          {
            if(creature.getHp() > creature.getMaxHp()/3)
              return pickCandidateSkill(creature, 0);
            else
              return pickBestSkill(creature, 0);
          }
        }
        return ItemFactory.createCharm(0);
      }
      case 5:
      {
        action = findBestSkill(creature);
        if(action != null)
          return action;

        action = findUrgentSkill(creature);
        if(action != null)
          return action;
        
        // A defence or magic bonus already in place overrides the roll and takes the strongest item
        // across all sets.
        if((creature.stats.defenseBuff > 0)||((creature.stats.magicBuff > 0)))
          return pickBestAny(creature, 0);

        switch(section)
        {
          case 0:
          {
            if(creature.getHp() > creature.getMaxHp()/3)
              return pickCandidateCharm(creature, 0);
            else
              return pickBestAny(creature, 0);
          }
          case 1:
          {
            if(creature.getHp() > creature.getMaxHp()/3)
              return pickCandidateRelic(creature, 0);
            else
              return pickBestAny(creature, 0);
          }
          case 2:
          {
            if(creature.getHp() > creature.getMaxHp()/3)
              return pickCandidateSkill(creature, 0);
            else
              return pickBestAny(creature, 0);
          }
        }
        return ItemFactory.createCharm(0);
      }
      default:
        return ItemFactory.createCharm(0);
    }
    action = findBestSkill(creature);
    if(action != null)
      return action;
    
    action = findUrgentSkill(creature);
    if(action != null)
      return action;
    
    switch(section)
    {
      case 0:
        return pickCandidateCharm(creature, 0);
      case 1:
        return pickCandidateRelic(creature, 0);
      case 2:
        return pickCandidateSkill(creature, 0);
    }
    return ItemFactory.createCharm(0);
  }

  private static GameItem pickCandidateCharm(Combatant source, int fallbackCharmId)
  {
    if(source.charms == null)
      return ItemFactory.createCharm(fallbackCharmId);

    // A non-null charms array must be non-empty, because nextInt(0) throws. Every entry is a
    // TimedEffect, and a bonus it would add again is turned into the fallback item.
    int chosen = AppContext.random.nextInt(source.charms.length);
    TimedEffect charm = source.charms[chosen];
    if((charm.magicBoost > 0)&&(source.stats.magicBuff > 0))
      return ItemFactory.createCharm(fallbackCharmId);

    if((charm.attackBoost > 0)&&(source.stats.attackBuff > 0))
      return ItemFactory.createCharm(fallbackCharmId);

    // A charm costing more than getLuck() is swapped for the fallback item.
    if((charm.useCost > source.getLuck())||
            ((charm.magicBoost > 0)&&(source.stats.magicBuff > 0)))
      charm = ItemFactory.createCharm(fallbackCharmId);
    return charm;
  }

  private static GameItem pickCandidateRelic(Combatant source, int fallbackCharmId)
  {
    if(source.relics == null)
      return ItemFactory.createCharm(fallbackCharmId);

    // A non-null relics array must be non-empty. Entries are Modifiers, and cost is checked
    // against getSpirit().
    int chosen = AppContext.random.nextInt(source.relics.length);
    Modifier relic = source.relics[chosen];
    if((relic.defenseBoost > 0)&&(source.stats.defenseBuff > 0))
      return ItemFactory.createCharm(fallbackCharmId);

    if((relic.magicBoost > 0)&&(source.stats.magicBuff > 0))
      return ItemFactory.createCharm(fallbackCharmId);

    if((relic.attackBoost > 0)&&(source.stats.attackBuff > 0))
      return ItemFactory.createCharm(fallbackCharmId);

    if(relic.useCost > source.getSpirit())
      return ItemFactory.createCharm(fallbackCharmId);

    return relic;
  }

  private static GameItem pickCandidateSkill(Combatant source, int fallbackCharmId)
  {
    if(source.skills == null)
      return ItemFactory.createCharm(fallbackCharmId);

    int chosen = AppContext.random.nextInt(source.skills.length);
    StatusEffect skill = source.skills[chosen];
    // A skill is rejected when a positive value meets a stat already within 15 of its counterpart,
    // or when any gain or shield is negative. For example, hpRestore > 0 with power 100 rejects once
    // HP exceeds 85.
    if((((skill.hpRestore > 0)&&(source.getHp() > source.getMaxHp() - 15))||
            ((skill.spiritRestore > 0)&&(source.getSpirit() > source.getMaxSpirit() - 15))||
            ((skill.luckRestore > 0)&&(source.getLuck() > source.getMaxLuck() - 15)))||
            ((skill.hpGain < 0)||(skill.speedGain < 0)||(skill.spGain < 0)||(skill.manaGain < 0)||(skill.shield < 0)))
      return ItemFactory.createCharm(fallbackCharmId);

    return skill;
  }

  private static GameItem findHealingSkill(Combatant creature)
  {
    if(creature.skills == null)
      return null;

    for(int i = 0; i < creature.skills.length; i++)
    {
      if(creature.skills[i].hpRestore > 0)
        return creature.skills[i];
    }
    return null;
  }

  private static GameItem findBestSkill(Combatant creature)
  {
    // Only acts once getHp() is below a third of getMaxHp().
    int cap = 0;
    int current = -1;

    if((creature.skills == null)||(creature.getHp() >= creature.getMaxHp()/3))
      return null;

    for(int i = 0; i < creature.skills.length; i++)
    {
      // Strict > keeps the earliest skill when hpRestore values tie.
      if((creature.skills[i].hpRestore > 0)&&((current == -1)||(creature.skills[i].hpRestore > creature.skills[current].hpRestore)))
        current = i;

      // The first skill with both a positive hpDamage and a nonzero hpRestore wins at once, even over
      // a later skill with a larger hpRestore.
      if((creature.skills[i].hpDamage > 0)&&((creature.skills[i].hpRestore != 0)))
        return creature.skills[i];
    }
    if(current == -1)
      return null;

    return creature.skills[current];
  }

  private static GameItem findUrgentSkill(Combatant creature)
  {
    // Only searches when focus is positive, and returns the first skill with a negative shield.
    if((creature.skills == null)||(creature.focus <= 0))
      return null;

    for(int i = 0; i < creature.skills.length; i++)
    {
      if(creature.skills[i].shield < 0)
        return creature.skills[i];
    }
    return null;
  }


  private static GameItem pickBestRelic(Combatant creature, int fallbackCharmId)
  {
    int best = -1;
    int lastBest = 0;

    if(creature.relics == null)
      return ItemFactory.createCharm(fallbackCharmId);

    for(int i = 0; i < creature.relics.length; i++)
    {
      // >= lets later relics win ties. lastBest starts at 0, so a negative power is never
      // chosen.
      if((creature.relics[i].power >= lastBest)&&(creature.relics[i].useCost <= creature.getSpirit()))
      {
        lastBest = creature.relics[i].power;
        best = i;
      }
    }

    return (best == -1 ? ItemFactory.createCharm(fallbackCharmId) : creature.relics[best]);
  }

  private static GameItem pickBestCharm(Combatant source, int fallbackCharmId)
  {
    int best = -1;
    int lastBest = 0;

    if(source.charms == null)
      return ItemFactory.createCharm(fallbackCharmId);

    for(int i = 0; i < source.charms.length; i++)
    {
      // Only affordable charms (useCost <= getLuck()) count. Ties go to the later charm.
      if((source.charms[i].power >= lastBest)&&(source.charms[i].useCost <= source.getLuck()))
      {
        lastBest = source.charms[i].power;
        best = i;
      }
    }

    return (best == -1 ? ItemFactory.createCharm(fallbackCharmId) : source.charms[best]);
  }

  private static GameItem pickBestSkill(Combatant source, int fallbackCharmId)
  {
    int best = -1;
    int lastBest = 0;

    if(source.skills == null)
      return ItemFactory.createCharm(fallbackCharmId);

    for(int i = 0; i < source.skills.length; i++)
    {
      // Unlike charms and relics, skills are ranked by hpDamage with no affordability check.
      if((source.skills[i].hpDamage >= lastBest))
      {
        lastBest = source.skills[i].hpDamage;
        best = i;
      }
    }

    return (best == -1 ? ItemFactory.createCharm(fallbackCharmId) : source.skills[best]);
  }

  private static GameItem pickBestAny(Combatant source, int fallbackCharmId)
  {
    int best = -1;
    // A single running maximum compares charm power, skill hpDamage and relic power on one scale.
    // Because of >=, a later set wins ties, so relics beat skills and skills beat charms.
    int lastBest = 0;
    int bestset = -1;

    // Charms are skipped while stunTurns is positive, and relics while blockAmount is positive.
    if((source.charms != null)&&(source.stunTurns <= 0))
    {
      for(int i = 0; i < source.charms.length; i++)
      {
        if((source.charms[i].power >= lastBest)&&(source.charms[i].useCost <= source.getLuck()))
        {
          lastBest = source.charms[i].power;
          best = i;
          bestset = 3;
        }
      }
    }

    if(source.skills != null)
    {
      for(int i = 0; i < source.skills.length; i++)
      {
        if((source.skills[i].hpDamage >= lastBest))
        {
          lastBest = source.skills[i].hpDamage;
          best = i;
          bestset = 2;
        }
      }
    }

    if((source.relics != null)&&(source.blockAmount <= 0))
    {
      for(int i = 0; i < source.relics.length; i++)
      {
        if((source.relics[i].power >= lastBest)&&(source.relics[i].useCost <= source.getSpirit()))
        {
          lastBest = source.relics[i].power;
          best = i;
          bestset = 4;
        }
      }
    }

    // The bestset codes match the GameItem type codes (2 StatusEffect, 3 TimedEffect, 4 Modifier).
    switch(bestset)
    {
      case 2:
        return source.skills[best];
      case 3:
        return source.charms[best];
      case 4:
        return source.relics[best];
    }
    return ItemFactory.createCharm(fallbackCharmId);
  }
}
