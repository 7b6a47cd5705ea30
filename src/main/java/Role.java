/*
 * A fighter in a side-scrolling battle: the constructor loads sprite data and per-type stats,
 * setState chooses a frame list for a numbered action, and update advances that action once per
 * tick. Actions move the role, strike monsters held by the parent GameScene, and then fall back to
 * the idle or recover action. Movement goes through step, which also scrolls the scene when this
 * role leads and passes bullets to Bullet.hit. takeDamage reduces hp by defense and queues
 * Effects, which update and draw runs each tick along with message bubbles and timed attack or
 * defense boosts. Positions are world coordinates; getScreenX subtracts the scene's scroll.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Action codes as update handles them: 0 idle, 1 short recover, 2 advance, 3 attack, 4 one-shot, 5
 * dying (held on last frame), 6 guard (halves damage taken), 7 and 8 move left or right to
 * targetX, 9 and 12 special attacks, 10 walk back to homeX, 11 approach then attack.
 */
public final class Role extends Sprite
{

  /**
   * _type selects one of three roles (0, 1 or 2); any other value leaves the stats at their field
   * defaults. lane is compared with parent.leadIndex in step to decide which role scrolls the
   * scene.
   */
  public Role(int _type, int startX, int startY, int lane, GameScene parent)
  {
    super();

    System.out.println("0");

    this.lane = lane;
    this.parent = parent;
    effects = new Vector<>();
    super.loaded = true;
    speed = 1;

    System.out.println("1");

    // type must be set before setState(0) below, because setState picks its frame list by type.
    type = (byte) _type;

    System.out.println("2");

    // The sprite data path is built from the type, so type 2 loads "/Image/role2.c".
    super.load("/Image/role" + _type + ".c");

    System.out.println("3");


    // Packed image entries for the roles start at index 53, so type 2 uses entry 55.
    roleImage = this.parent.loadPackedImage("image", _type + 53);
    setState(0);

    System.out.println("4");


    // startX is a world x; the vertical position and the pivot are fixed for every role.
    offsetX = startX;
    super.offsetY = 225;
    super.pivotX = 25;
    super.pivotY = 25;
 // homeX is where action 10 stops; damage is otherwise set only by rollDamage.
 switch (type) {
      case 0:

        hp = 200;
        maxHp = hp;
        minAttack = 10;
        maxAttack = 15;
        defense = 3;
        homeX = 40;


        break;
      case 1:
        hp = 150;
        maxHp = hp;
        minAttack = 1;
        maxAttack = 2;
        damage = 0;
        defense = 2;
        homeX = 10;
        break;
        
      case 2:
        hp = 350;
        maxHp = hp;
        minAttack = 5;
        maxAttack = 15;
        defense = 4;
        homeX = 80;
        
        break;
    }
    System.out.println("5");
  }

  /**
   * i is the number of ticks each message stays up. messageIndex is not reset here; update returns
   * it to 0 after the last message of a list.
   */
  final void showMessages(String msg[], int i)
  {
    messages = msg;
    messageTimer = 0;
    messageDuration = i;
    showingMessages = true;
  }

  /**
   * Pushes the timer past the duration so the next update's increment moves on: with a duration of
   * 40 the timer becomes 41, update makes it 42 > 40 and the index advances.
   */
  final void skipMessage()
  {
    messageTimer = messageDuration + 1;
  }

  /**
   * Clamped at maxHp, so healing a type 0 role at 180 hp by 500 gives 200.
   */
  final void heal(int i)
  {
    hp += i;
    if (hp > maxHp)
      hp = maxHp;
  }

  /**
   * With offsetX 300 and the scene scrolled to 120, the role is drawn at x 180.
   */
  final int getScreenX()
  {
    return offsetX - parent.offsetX;
  }

  /**
   * Resets actionTimer, picks the frame list for action i and this type, then starts it at its
   * first entry. Repeated entries hold a frame for several ticks: idle for type 0 shows frame 9
   * for four ticks, then 24 for four. Actions 2, 10 and 11 share the walk frames and clear
   * counter; 7 and 8 use the same frames without clearing it. An action not listed keeps the
   * previous frameMap.
   */
  final void setState(int i)
  {
    actionTimer = 0;

    switch (i) {
      case 0:
        switch (type) {
          case 0:
            frameMap = (new int[] {
              9, 9, 9, 9, 24, 24, 24, 24
            });
            break;

          case 1:
            frameMap = (new int[] {
              0, 0, 0, 0, 1, 1, 1, 1
            });
            break;

          case 2:
            frameMap = (new int[] {
              3, 3, 3, 3, 4, 4, 4, 4
            });
            break;
        }
        break;

      case 1:
        switch (type) {
          case 0:
            frameMap = (new int[] {
              9, 9, 9, 10, 10, 10, 11, 11, 11, 11,
              11, 12, 12, 12, 13, 13
            });
            break;

          case 1:
            frameMap = (new int[] {
              0, 0, 0, 1, 1, 1, 2, 2, 2
            });
            break;

          case 2:
            frameMap = (new int[] {
              10, 10, 10, 11, 11, 11, 10, 10, 10, 11,
              11, 11, 11
            });
            break;
        }
        break;

      case 2:
      case 10:
      case 11:
        counter = 0;

        switch (type) {
          case 0:
            frameMap = (new int[] {
              14, 14, 14, 15, 15, 15, 16, 16, 16, 15,
              15, 15
            });
            break;

          case 1:
            frameMap = (new int[] {
              4, 4, 4, 3, 3, 3, 5, 5, 5, 3,
              3, 3
            });
            break;

          case 2:
            frameMap = (new int[] {
              6, 6, 6, 7, 7, 7, 8, 8, 8, 7,
              7, 7
            });
            break;
        }
        break;

      case 3:
        switch (type) {
          case 0:
            frameMap = (new int[] {
              0, 0, 1, 1, 2, 2, 3, 3, 4, 4,
              4, 5, 6, 7, 8, 9
            });
            break;

          case 1:
            frameMap = (new int[] {
              15, 16, 15, 16, 15, 16, 17, 17
            });
            break;

          case 2:
            frameMap = (new int[] {
              0, 0, 1, 1, 12, 12, 13, 13
            });
            break;
        }
        break;

      case 4:
        switch (type) {
          case 0:
            frameMap = (new int[] {
              25, 26, 26, 25, 25, 26, 26, 26, 25, 26,
              26, 26, 26, 26
            });
            break;

          case 1:
            frameMap = (new int[] {
              12, 12, 13, 13
            });
            break;

          case 2:
            frameMap = (new int[] {
              10, 11, 11, 10, 10, 11, 11, 11, 10, 11,
              11, 11, 11, 11
            });
            break;
        }
        break;

      case 5:
        switch (type) {
          case 0:
            frameMap = (new int[] {
              18, 18, 19, 20, 20, 21, 22, 23
            });
            break;

          case 1:
            frameMap = (new int[] {
              9, 9, 10, 10, 11, 11, 11, 11
            });
            break;

          case 2:
            frameMap = (new int[] {
              14, 14, 14, 2, 2, 2, 2
            });
            break;
        }
        break;

      case 6:
        switch (type) {
          case 0:
            frameMap = (new int[] {
              17
            });
            break;

          case 1:
            frameMap = (new int[] {
              14
            });
            break;

          case 2:
            frameMap = (new int[] {
              9
            });
            break;
        }
        break;

      case 7:
      case 8:
        switch (type) {
          case 0:
            frameMap = (new int[] {
              14, 14, 14, 15, 15, 15, 16, 16, 16, 15,
              15, 15
            });
            break;

          case 1:
            frameMap = (new int[] {
              4, 4, 4, 3, 3, 3, 5, 5, 5, 3,
              3, 3
            });
            break;

          case 2:
            frameMap = (new int[] {
              6, 6, 6, 7, 7, 7, 8, 8, 8, 7,
              7, 7
            });
            break;
        }
        break;

      case 9:
        switch (type) {
          case 0:
            frameMap = (new int[] {
              0, 0, 1, 1, 2, 2, 27, 27, 27, 28,
              28, 28, 29, 29, 29, 27, 27, 28, 28, 29,
              29, 27, 28, 29, 27, 28, 29, 30, 30, 31,
              31, 32, 32, 33, 34, 8
            });
            break;

          case 1:
            frameMap = (new int[] {
              15, 15, 16, 16, 15, 15, 16, 16, 15, 16,
              15, 16, 17, 17, 18, 18, 19, 19, 20, 20
            });
            break;

          case 2:
            frameMap = (new int[] {
              15, 15, 16, 16, 15, 15, 16, 16, 15, 16,
              15, 16, 17, 18, 18, 17, 18, 18, 17, 18,
              19, 17, 20
            });
            break;
        }
        break;

      case 12:
        switch (type) {
          case 0:
            frameMap = (new int[] {
              0, 0, 1, 1, 2, 2, 27, 27, 27, 28,
              28, 28, 29, 29, 29, 27, 27, 28, 28, 29,
              29, 27, 28, 29, 27, 28, 29, 30, 30, 31,
              31, 32, 32, 33, 34, 8, 30, 30, 31, 31,
              32, 32, 33, 34, 8, 30, 30, 31, 31, 32,
              32, 33, 34, 8
            });
            break;

          case 1:
            frameMap = (new int[] {
              21, 21, 22, 22, 23, 23, 24, 24, 25, 25,
              26, 26, 27, 27, 28, 28, 29, 29
            });
            break;

          case 2:
            frameMap = (new int[] {
              21, 21, 22, 22, 21, 21, 22, 22, 21, 22,
              21, 22, 23, 23, 24, 24, 25
            });
            break;
        }
        break;

      default:
        break;
    }

    super.sequence = i;
    super.frameIndex = 0;
    super.frame = frameMap[frameIndex];
  }

  final void attack()
  {
    setState(3);
  }

  /**
   * Runs one tick. The action step runs only once the sprite is loaded; messages, boosts and
   * effects advance on every call.
   */
  public final void update()
  {
      if(super.loaded) {
        switch(super.sequence) {
            // At the end of each idle loop actionTimer gains a random 1 to 10. Once past 15, this
            // role keeps a fixed gap behind the fighter in the scene's current lane: 70 for one
            // partner type, 40 for the other. With that fighter at 200 and a type 1 role at 100
            // the gap is 100, so moveTo(130) starts action 8. The fighter whose own slot is that
            // lane does nothing here.
            case 0:
                 super.frameIndex++;
                if (super.frameIndex >= super.frameMap.length) {
                    super.frameIndex = 0;
                    actionTimer += BaseCanvas.randomInt(1, 10);
                    if (actionTimer > 15)
                    {
                        switch (parent.lane)
                        {
                            case 0:
                                if (type == 1)
                                {
                                    if (parent.fighters[0].offsetX - offsetX != 70)
                                    {
                                        moveTo(parent.fighters[0].offsetX - 70);
                                    } else
                                    {
                                        setState(1);
                                    }
                                } else
                                if (type == 2)
                                {
                                    if (parent.fighters[0].offsetX - offsetX != 40)
                                    {
                                        moveTo(parent.fighters[0].offsetX - 40);
                                    } else
                                    {
                                        setState(1);
                                    }
                                }
                                break;

                            case 1:
                                if (type == 0)
                                {
                                    if (parent.fighters[1].offsetX - offsetX != 70)
                                    {
                                        moveTo(parent.fighters[1].offsetX - 70);
                                    } else
                                    {
                                        setState(1);
                                    }
                                } else
                                if (type == 2)
                                {
                                    if (parent.fighters[1].offsetX - offsetX != 40)
                                    {
                                        moveTo(parent.fighters[1].offsetX - 40);
                                    } else
                                    {
                                        setState(1);
                                    }
                                }
                                break;

                            case 2:
                                if (type == 0)
                                {
                                    if (parent.fighters[2].offsetX - offsetX != 40)
                                    {
                                        moveTo(parent.fighters[2].offsetX - 40);
                                    } else
                                    {
                                        setState(1);
                                    }
                                } else
                                if (type == 1)
                                {
                                    if (parent.fighters[2].offsetX - offsetX != 70)
                                    {
                                        moveTo(parent.fighters[2].offsetX - 70);
                                    } else
                                    {
                                        setState(1);
                                    }
                                }
                                break;
                        }
                    } else
                    if (actionTimer > 50)
                    {
                        actionTimer = 0;
                        setState(1);
                    }
                }
                // Set after a possible wrap so the index is always inside frameMap.
                super.frame = super.frameMap[super.frameIndex];
                break;

            // Plays once, then returns to idle.
            case 1:
                
                super.frameIndex++;
                if (super.frameIndex >= super.frameMap.length)
                {
                    super.frameIndex = 0;
                    setState(0);
                }
                super.frame = super.frameMap[super.frameIndex];
                break;

            // Each full loop of the 12 walk frames adds one to counter; after the fifth loop
            // (counter 5 > 4) it switches to recover, so advancing lasts 60 ticks while step runs
            // every tick.
            case 2:
                
                super.frameIndex++;
                if (super.frameIndex >= super.frameMap.length)
                {
                    super.frameIndex = 0;
                    counter++;
                    if (counter > 4)
                    {
                        counter = 0;
                        setState(1);
                    }
                }
                super.frame = super.frameMap[super.frameIndex];
                step();
                break;

            // frameIndex is incremented before the check, but frame still holds the frame shown
            // this tick. Type 0 strikes while frame 6, 7 or 8 is shown, type 1 from frame 17, and
            // type 2 when the index reaches 5. Only the first colliding monster is hit; treasures
            // and monsters in action 3 are skipped. A hit returns the role to idle at once;
            // otherwise the swing ends in action 1.
            case 3:
                
                super.frameIndex++;
                switch (type)
                {
                    case 0:
                        if (super.frame == 8 || super.frame == 6 || super.frame == 7)
                        {
                            for (int i = 0; i < parent.monsters.size(); i++)
                                if (parent.getMonster(i).type != Monster.TREASURE && parent.getMonster(i).sequence != 3 && collidesAt(parent.getMonster(i), 0, 1, 1))
                                {
                                    rollDamage();
                                    parent.getMonster(i).takeDamage(damage);
                                    setState(0);
                                    break;
                                }

                        }
                        break;

                    case 1:
                        if(super.frame > 16) {
                            for(int i=0; i<parent.monsters.size(); i++)
                            {
                                if(parent.getMonster(i).type != Monster.TREASURE && parent.getMonster(i).sequence != 3 && collidesAt(parent.getMonster(i), 0, 1, 1))
                                {
                                       rollDamage();
                                       parent.getMonster(i).takeDamage(damage);
                                       setState(0);
                                       break;
                                      
                                }
                            }
                        }
                        break;

                    case 2:
                        if(super.frameIndex == 5)
                        {
                            for(int i=0; i<parent.monsters.size(); i++)
                            {
                                if(parent.getMonster(i).type != Monster.TREASURE && parent.getMonster(i).sequence != 3 && collides(parent.getMonster(i)))
                                {
                                    rollDamage();
                                    parent.getMonster(i).takeDamage(damage);
                                    setState(0);
                                    break;
                                }
                            }
                        }
                        break;
                }
                // After a hit, setState(0) has already reset frameIndex to 0 and loaded the idle
                // frames, so this check then tests the idle list.
                if (super.frameIndex >= super.frameMap.length)
                {
                    super.frameIndex = 0;
                    setState(1);
                }
                super.frame = super.frameMap[super.frameIndex];
                break;

            case 4:
                
                super.frameIndex++;
                if (super.frameIndex >= super.frameMap.length)
                {
                    super.frameIndex = 0;
                    setState(1);
                }
                super.frame = super.frameMap[super.frameIndex];
                break;

            // Stays on the last frame rather than looping, so the role remains in its fallen pose.
            case 5:
                
                super.frameIndex++;
                if (super.frameIndex >= super.frameMap.length)
                    super.frameIndex = super.frameMap.length - 1;
                super.frame = super.frameMap[super.frameIndex];
                break;

            // Holds the single guard frame until tickEvery(150) reports true, then recovers.
            case 6:
                
                if (tickEvery(150))
                    setState(1);
                break;

            // Moves left by speed but undoes the move if the role would leave the left edge of the
            // screen. It ends only when offsetX equals targetX exactly; speed is set to 1 in the
            // constructor.
            case 7:
                
                advanceFrame();
                offsetX -= speed;
                if (getScreenX() < 0)
                    offsetX += speed;
                if (offsetX == targetX)
                    setState(1);
                break;

            // Moves right through step, which can also scroll the scene and stops when the role
            // reaches a monster.
            case 8:
                
                advanceFrame();
                step();
                if (offsetX == targetX)
                    setState(1);
                break;

            // Type 1 hits every colliding monster for damage + 30 on each tick from frame 17 on,
            // without leaving the action. Type 2 strikes all colliders while frame 17 shows, then
            // lunges six steps. Type 0 deals no direct damage here; at the end it adds a fire
            // trail 110 px ahead.
            case 9:
                switch (type)
                {
                    default:
                        break;

                    case 1:
                        if (super.frame > 16)
                        {
                            for (int i = 0; i < parent.monsters.size(); i++)
                                if (parent.getMonster(i).type != Monster.TREASURE && parent.getMonster(i).sequence != 3 && collidesAt(parent.getMonster(i), 0, 1, 1))
                                {
                                    rollDamage();
                                    parent.getMonster(i).takeDamage(damage + 30);
                                }

                        }
                        break;

                    case 2:
                        if (super.frame == 17)
                        {
                            for (int i = 0; i < parent.monsters.size(); i++)
                            {
                                Monster m = null;
                                if ((m = parent.getMonster(i)) != null && parent.getMonster(i).type != Monster.TREASURE && m.sequence != 3 && collidesAt(m, 0, 1, 1))
                                {
                                    rollDamage();
                                    m.takeDamage(damage);
                                }
                            }

                            step();
                            step();
                            step();
                            step();
                            step();
                            step();
                        }
                        break;
                }
                super.frameIndex++;
                if (super.frameIndex >= super.frameMap.length)
                {
                    super.frameIndex = 0;
                    if (type == 0)
                    {
                        parent.trails.addElement(new Effect(parent.fireImage, (offsetX + 110), offsetY - 33, 4, 3, parent.trails, 0, parent));
                    }
                    setState(1);
                }
                super.frame = super.frameMap[super.frameIndex];
                break;

            // Walks with looping frames until offsetX equals homeX. step only adds speed, so this
            // ends only when the role starts at or left of homeX.
            case 10:
                
                super.frameIndex++;
                if (super.frameIndex >= super.frameMap.length)
                    super.frameIndex = 0;
                super.frame = super.frameMap[super.frameIndex];
                step();
                if (offsetX == homeX)
                    setState(0);
                break;

            // With no monsters the role attacks at once.
            case 11:
                
                if(parent.monsters.size() != 0) {
                    // index of the nearest monster ahead
                    int nearest = 0;
                    for(int j=0; j<parent.monsters.size(); j++)
                    {
                        if(parent.getMonster(j).type != Monster.TREASURE)
                        {
                            if(parent.getMonster(j).offsetX < parent.getMonster(nearest).offsetX)
                                nearest = j;
                        } else
                        if(j+1 < parent.monsters.size() && parent.getMonster(j).offsetX < parent.getMonster(nearest).offsetX)
                            nearest = j+1;
                    }

                    // Types 0 and 1 attack from where they stand. Type 2 walks until the chosen
                    // monster is within pivotX: a monster at 300 and the role at 280 gives 20 <=
                    // 25, so it attacks.
                    switch(type)
                    {
                        default:
                            break;

                        case 0:
                            setState(3);
                            break;

                        case 1:
                            setState(3);
                            break;

                        case 2:
                            if(parent.monsters.size() == 0 || parent.getMonster(nearest).offsetX - offsetX <= pivotX)
                            {
                                setState(3);
                                break;
                            }
                            advanceFrame();
                            step();
                            break;
                    }
                } else
                {
                    setState(3);
                }
                break;

            // Type 0 hits every colliding monster whenever frame 8, 33 or 34 is shown. Type 1
            // heals every fighter by 500 on each tick of the action, clamped at each maxHp. Type 2
            // hits at indices 12, 14 and 15 for double the roll, so a roll of 12 deals 24.
            case 12:
                switch (type)
                {
                    case 0:
                        if (super.frame == 8 || super.frame == 33 || super.frame == 34)
                        {
                            for (int i = 0; i < parent.monsters.size(); i++)
                                if (parent.getMonster(i).type != Monster.TREASURE && parent.getMonster(i).sequence != 3 && collidesAt(parent.getMonster(i), 0, 1, 1))
                                {
                                    rollDamage();
                                    parent.getMonster(i).takeDamage(damage);
                                }

                        }
                        break;

                    case 1:
                        for (int i = 0; i < parent.fighters.length; i++)
                            parent.fighters[i].heal(500);

                        break;

                    case 2:
                        if (super.frameIndex == 12 || super.frameIndex == 14 || super.frameIndex == 15)
                        {
                            for (int i = 0; i < parent.monsters.size(); i++)
                            {
                                Monster m = null;
                                if ((m = parent.getMonster(i)) != null && parent.getMonster(i).type != Monster.TREASURE && m.sequence != 3 && collidesAt(m, 0, 1, 1))
                                {
                                    rollDamage();
                                    m.takeDamage(damage << 1);
                                }
                            }

                        }
                        break;
                }
                super.frameIndex++;
                if (super.frameIndex >= super.frameMap.length)
                {
                    super.frameIndex = 0;
                    setState(1);
                }
                super.frame = super.frameMap[super.frameIndex];
                break;

            default:
                break;
        }
      }

      // Each message stays for messageDuration + 1 ticks; after the last one the bubble hides and
      // the index returns to 0.
      if(showingMessages)
      {
            messageTimer++;
            if(messageTimer > messageDuration) {
                messageTimer = 0;
                messageIndex++;
                if(messageIndex >= messages.length) {
                    messageIndex = 0;
                    showingMessages = false;
                }
            }
     }

      // Removes the +20 added by boostAttack after 300 ticks.
      if(attackBoostActive) {
        boostTimer++;
        if(boostTimer >= 300)  {
            boostTimer = 0;
            minAttack -= 20;
            maxAttack -= 20;
            attackBoostActive = false;
        }
      }

      // Removes the +10 added by boostDefense after 300 ticks.
      if(defenseBoostActive) {
        boostTimer++;
        if(boostTimer >= 300) {
          boostTimer = 0;
          defense -= 10;
          defenseBoostActive = false;
        }
      }

      for(int i=0; i<effects.size(); i++)
          ((Effect)effects.elementAt(i)).update();
  }

  final int getState()
  {
    return super.sequence;
  }

  /**
   * The upper bound grows with the chapter: in chapter 6, (6 + 3) / 3 = 3, so type 0 calls
   * randomInt(10, 18).
   */
  private void rollDamage()
  {
    damage = BaseCanvas.randomInt(minAttack, maxAttack + (parent.chapter + 3) / 3);
  }

  /**
   * A target to the right uses action 8, which moves through step; any other target uses action 7.
   */
  final void moveTo(int i)
  {
    targetX = i;
    if (offsetX < targetX)
    {
      setState(8);
    } else
    {
      setState(7);
    }
  }

  final boolean isShowingMessages()
  {
    return showingMessages;
  }

  /**
   * Restarts the shared boost timer, so the bonus lasts 300 ticks from this call.
   */
  final void boostAttack()
  {
    minAttack += 20;
    maxAttack += 20;
    boostTimer = 0;
    attackBoostActive = true;
  }

  final void boostDefense()
  {
    defense += 10;
    boostTimer = 0;
    defenseBoostActive = true;
  }

  /**
   * Advances one frame, wrapping to the start, for the actions that loop while moving.
   */
  private void advanceFrame()
  {
    frameIndex++;
    if (frameIndex >= frameMap.length)
    {
      frameIndex = 0;
    }
    frame = frameMap[frameIndex];
  }

  /**
   * The lead role scrolls the scene only while its screen x is at least a third of the screen
   * width. Raising parent.offsetX while the role also moves keeps it at the same screen x. The map
   * offset advances only while safe holds; a monster of type 9, 12, 15 or 18 clears it.
   */
  private void step()
  {
    // the lead role scrolls the scene once it passes a third of the screen
    if (getScreenX() >= BaseCanvas.screenWidth / 3 && lane == parent.leadIndex)
    {
      if (parent.active)
      {
        parent.offsetX++;
        if (parent.ready)
        {
          for (int i = 0; i < parent.monsters.size(); i++)
          {
            if (parent.getMonster(i).type == 9 || parent.getMonster(i).type == 18 || parent.getMonster(i).type == 12 || parent.getMonster(i).type == 15)
              safe = false;
          }

          if (safe)
            parent.mapOffset++;
        }
      }
      // Background scroll wraps to 0 once it passes roadWidth.
      parent.scrollX++;
      if (parent.scrollX > parent.roadWidth)
        parent.scrollX = 0;
    }
    // The role is blocked when its pivot point has reached any non-treasure monster: offsetX 275
    // plus pivot 25 reaches a monster at 300, so it does not move.
    boolean flag = false;
    for (int i = 0; i < parent.monsters.size(); i++)
      if (parent.getMonster(i).type != Monster.TREASURE && offsetX + pivotX >= parent.getMonster(i).offsetX)
      {
        flag = true;
        break;
      }

    if (!flag)
      offsetX += speed;
    // At most one bullet is hit per step, passing this role's type.
    for (int i = 0; i < parent.bullets.size(); i++)
      if (collides((Bullet)parent.bullets.elementAt(i)))
      {
        ((Bullet)parent.bullets.elementAt(i)).hit(type);
        break;
      }

  }

  /**
   * Defense removes tenths of the hit, rounded to nearest. For 15 damage and defense 3: 45 / 10 =
   * 4 gives 11, and 45 % 10 = 5 takes one more, giving 10. At least 1 is dealt, then halved in
   * guard (action 6), so a guarded hit of 1 deals 0. Hit and number effects are queued, and hp at
   * or below 0 starts the dying action.
   */
  final void takeDamage(int i)
  {
    damageTaken = i - (i * defense) / 10;
    if ((i * defense) % 10 >= 5)
      damageTaken--;
    if (damageTaken <= 0)
      damageTaken = 1;
    if (sequence == 6)
      damageTaken /= 2;
    hp -= damageTaken;
    effects.addElement(new Effect(parent.hitImage, offsetX - 15, offsetY - 45, 2, 4, effects, damageTaken, parent));
    effects.addElement(new Effect(parent.num5Image, offsetX, offsetY - 45, 3, 10, effects, damageTaken, parent));
    if (hp <= 0)
    {
      setState(5);
    }
  }

  /**
   * Scales hp to a 43-pixel bar: 100 of 200 hp gives 21. The catch returns 0 when the division
   * fails, as with maxHp 0.
   */
  final int getHpBarWidth()
  {
    try
    {
      return (hp * 43) / maxHp;
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /**
   * Draws the sprite, then the message bubble 85 px above the feet with text 2 px in and 8 px
   * lower, then effects, then boost icons. Type 2 draws its boost icons 7 px further left.
   */
  public final void draw(Graphics g)
  {
    if (super.loaded)
    {
      paint(g, getScreenX(), offsetY, roleImage);
      if (showingMessages)
      {
        g.drawImage(parent.dialogBorder, getScreenX(), offsetY - 85, 0);
        BaseCanvas.drawText(g, messages[messageIndex], getScreenX() + 2, offsetY - 77, 6);
      }
      for (int i = 0; i < effects.size(); i++)
        ((Effect)effects.elementAt(i)).draw(g);

      if (attackBoostActive)
      {
        if (type == 2)
        {
          g.drawImage(parent.actImage, getScreenX() - 7, offsetY - 55, 0);
        } else
        {
          g.drawImage(parent.actImage, getScreenX(), offsetY - 55, 0);
        }
      }
      if (defenseBoostActive)
      {
        if (type == 2)
        {
          g.drawImage(parent.defImage, getScreenX() - 7, offsetY - 55, 0);
        } else
        {
          g.drawImage(parent.defImage, getScreenX(), offsetY - 55, 0);
        }
      }
    }
  }


  /**
   * Cleared by step when certain monster types are present; while false the scene's map offset
   * stops advancing.
   */
  protected boolean safe = true;
  private int speed;
  /**
   * Loops completed in the advance action; cleared by setState for actions 2, 10 and 11.
   */
  private int counter;
  private int lane;
  /**
   * Result of the last rollDamage, passed to Monster.takeDamage.
   */
  public int damage;
  private int minAttack;
  private int maxAttack;
  private int defense;
  public int hp;
  private int maxHp;
  private int damageTaken;
  /**
   * Idle counter driving repositioning; every setState resets it.
   */
  private int actionTimer;
  /**
   * Destination for actions 7 and 8, set by moveTo.
   */
  private int targetX;
  private int homeX;
  private boolean showingMessages;
  private String[] messages;
  private int messageIndex;
  private int messageTimer;
  /**
   * Ticks per message, from showMessages.
   */
  private int messageDuration;
  private Vector effects;
  private GameScene parent;
  private boolean attackBoostActive;
  private boolean defenseBoostActive;
  /**
   * Shared by both boosts; each boost call resets it.
   */
  private int boostTimer;
  private Image roleImage;
}
