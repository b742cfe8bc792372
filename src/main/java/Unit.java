/*
 * A map part whose size, health, price, sprite and action list come from its type code. Production
 * goes through pending: spawnChild creates the part for an action code, handleEvent places it and
 * charges game.gold, and update counts build ticks until the part is finished and joins the game's
 * lists. Parts of type 7 find, track and fire at targets on a 2.5 s cycle. update also times
 * selection blinking and the damage bar, and draw paints them. The Game's gold, unit lists and
 * action strip and the BattleMap scroll offsets are shared with the rest of the game.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit extends Entity {
   private Image icon;
   /**
    * The part this one is producing or waiting to place; null when idle.
    */
   public Entity pending;
   /**
    * True while a build is counting; setMode sets it together with active.
    */
   public boolean placing = false;
   public boolean active = false;
   /**
    * Ticks a build lasts, copied from the pending part's hitPoints.
    */
   private int buildTicks;
   private int ticks;
   /**
    * Milliseconds between build ticks.
    */
   private int interval;
   private long lastTickTime;
   /**
    * Sprite column used by draw; type 7 also uses it as its current heading, 0 to 7.
    */
   public int direction;
   public boolean hostile = false;
   /**
    * False while this part is still being built, which limits its actions to cancel.
    */
   public boolean placed;
   public int price;
   /**
    * Action codes offered when idle: 0 to 3 and 6 to 9 map to parts in spawnChild, and 4 and 5 are
    * events handled in handleEvent.
    */
   private int[] actions;
   /**
    * Set by takeDamage so that the health bar shows for 2 s.
    */
   private boolean damaged;
   private long damageTime;
   public Entity target;
   private boolean inRange = false;
   /**
    * Heading that type 7 turns towards, one step per firing cycle.
    */
   private int facing;
   public long lastFire;

   public Unit(Game game, int type, int x, int y) {
      super(x, y, 0, 0);
      this.game = game;
      this.type = type;
      this.configure();
   }

   /**
    * Builds the part against Front.instance.canvas.board at (0, 0), with its real values left for
    * read to fill in.
    */
   public Unit(int type) {
      super(0, 0, 0, 0);
      this.game = Front.instance.canvas.board;
      this.type = type;
      this.configure();
   }

   private void configure() {
      // Selection is cleared first through setActive(false). Type 3 and unknown codes keep width
      // and height 0 and get no icon, price or actions.
      this.setActive(false);
      this.placed = true;
      this.facing = 4;
      this.interval = 100;
      switch(this.type) {
      case 0:
         this.icon = this.game.canvas.buildingsImage;
         // Building types use their own code as the sprite column.
         this.direction = this.type;
         this.width = 30;
         this.height = 30;
         this.hitPoints = 150;
         this.price = 1000;
         this.actions = new int[5];
         this.actions[0] = 0;
         this.actions[1] = 1;
         this.actions[2] = 3;
         this.actions[3] = 2;
         this.actions[4] = 4;
         break;
      case 1:
         this.icon = this.game.canvas.buildingsImage;
         this.direction = this.type;
         this.width = 30;
         this.height = 30;
         this.hitPoints = 100;
         this.price = 400;
         this.actions = new int[1];
         this.actions[0] = 4;
         break;
      case 2:
         this.icon = this.game.canvas.buildingsImage;
         this.direction = this.type;
         this.width = 30;
         this.height = 30;
         this.hitPoints = 100;
         this.price = 700;
         this.actions = new int[5];
         this.actions[0] = 6;
         this.actions[1] = 7;
         this.actions[2] = 8;
         this.actions[3] = 9;
         this.actions[4] = 4;
         break;
      case 4:
         this.icon = this.game.canvas.buildingsImage;
         this.direction = this.type;
         this.width = 30;
         this.height = 30;
         this.hitPoints = 150;
      // Type 4 sets its size and hit points and then runs into the empty default, so it gets no
      // price or actions; type 5 below gets none either.
      case 3:
      default:
         break;
      case 5:
         this.icon = this.game.canvas.buildingsImage;
         this.direction = this.type;
         this.width = 30;
         this.height = 30;
         this.hitPoints = 150;
         break;
      case 6:
         this.icon = this.game.canvas.wallsImage;
         this.width = 15;
         this.height = 15;
         this.hitPoints = 50;
         this.price = 50;
         this.actions = new int[1];
         this.actions[0] = 4;
         break;
      case 7:
         this.icon = this.game.canvas.unitsImage;
         this.width = 15;
         this.height = 15;
         this.hitPoints = 80;
         this.price = 250;
         this.actions = new int[2];
         this.actions[0] = 5;
         this.actions[1] = 4;
      }

      // The halves round down, so 15 px gives 7.
      this.halfWidth = this.width / 2;
      this.halfHeight = this.height / 2;
      // hitPoints is the full health. takeDamage subtracts from health, and drawBar shows health
      // against hitPoints.
      this.health = this.hitPoints;
      this.damaged = false;
      this.damageTime = 0L;
   }

   public boolean takeDamage(int damage) {
      // Damage equal to the remaining health also destroys the part. health never goes below 0,
      // and false means it was destroyed.
      if(this.health - damage <= 0) {
         this.health = 0;
         this.alive = false;
         // Every type but 5 calls setOccupied with true; placement in handleEvent passes false.
         if(this.type != 5) {
            this.game.map.setOccupied(this, true);
         }

         return false;
      } else {
         this.health -= damage;
         this.damaged = true;
         this.damageTime = System.currentTimeMillis();
         return true;
      }
   }

   public void setMode(boolean placing, boolean active) {
      // Activation resets ticks and so restarts the build count.
      this.placing = placing;
      this.active = active;
      if(active) {
         this.ticks = 0;
      }

      switch(this.type) {
      case 1:
         BattleMap.markVisible(this.posX, this.posY, this.width, this.height);
         break;
      // For type 2, each call with placing true moves the sprite column up one and each call with
      // placing false moves it down one, so a build start followed by its end leaves the column
      // unchanged.
      case 2:
         if(this.placing) {
            ++this.direction;
         } else {
            --this.direction;
         }
      }

   }

   public void spawnChild(int action, int x, int y) {
      // Does nothing while a build is counting. Otherwise it marks any earlier pending part for
      // redraw, drops it and creates a fresh one. Codes 0 to 3 give types 1, 2, 6 and 7 at the
      // snapped position, codes 6 to 9 give AttackerUnit types 104, 101, 102 and 103 at (0, 0),
      // and any other code leaves pending null.
      if(!this.placing) {
         // Snaps to the 15 px grid, so 37 becomes 30; negative values truncate towards zero, so -7
         // becomes 0.
         x = x / 15 * 15;
         y = y / 15 * 15;
         if(this.pending != null) {
            BattleMap.markVisible(this.pending.posX, this.pending.posY, this.pending.width, this.pending.height);
            this.pending = null;
         }

         switch(action) {
         case 0:
            this.pending = new Unit(this.game, 1, x, y);
            break;
         case 1:
            this.pending = new Unit(this.game, 2, x, y);
            break;
         case 2:
            this.pending = new Unit(this.game, 6, x, y);
            break;
         case 3:
            this.pending = new Unit(this.game, 7, x, y);
            break;
         case 6:
            this.pending = new AttackerUnit(this.game, 104, 0, 0, 0);
            break;
         case 7:
            this.pending = new AttackerUnit(this.game, 101, 0, 0, 0);
            break;
         case 8:
            this.pending = new AttackerUnit(this.game, 102, 0, 0, 0);
            break;
         case 9:
            this.pending = new AttackerUnit(this.game, 103, 0, 0, 0);
         }
      }

   }

   public void handleEvent(int event, int x, int y) {
      int[] cell;
      // Event 10 cancels, event 4 removes this part, and any other event is treated as an action
      // code; for type 7, event 5 also picks a target at (x, y).
      if(event == 10) {
         if(this.placed) {
            switch(this.type) {
            case 0:
            case 2:
               // The refund matches the charge: price for types below 100, cost for the rest.
               if(this.pending != null) {
                  this.pending.alive = false;
                  this.game.removeEntity(this.pending);
                  if(this.pending.type < 100) {
                     this.game.gold += ((Unit)this.pending).price;
                  } else {
                     this.game.gold += ((MapUnit)this.pending).cost;
                  }

                  this.pending = null;
                  // After the refund the strip points back at this part, and a new pending part of
                  // the current strip action is made at (x, y), ready to place again.
                  this.setMode(false, false);
                  this.game.strip.setTarget(this);
                  this.spawnChild(this.game.strip.current(), x, y);
               }
               break;
            case 1:
               // For type 1, cancelling releases the held target: its visibleOnTop is set and its
               // orderState reset to 0.
               if(this.target != null) {
                  ((MapUnit)this.target).visibleOnTop = true;
                  ((MapUnit)this.target).orderState = 0;
                  this.target = null;
                  this.setMode(false, false);
                  this.game.strip.setTarget(this);
               }
               break;
            default:
               break;
            }
         } else {
            // Cancelling an unfinished unit refunds it and frees the base building.
            this.alive = false;
            this.game.removeEntity(this);
            this.game.gold += this.price;
            Unit base = null;

            // The first type 0 part in playerUnits has its pending cleared and its build stopped;
            // if there is none, nothing else is reset.
            for(int i = 0; i < this.game.playerUnits.size(); ++i) {
               if(((Unit)this.game.playerUnits.elementAt(i)).type == 0) {
                  base = (Unit)this.game.playerUnits.elementAt(i);
                  break;
               }
            }

            if(base != null) {
               base.pending = null;
               base.setMode(false, false);
            }
         }
      } else if(event == 4) {
         // Removal gives no refund.
         this.alive = false;
         this.game.removeEntity(this);
      } else {
         if(this.type == 7 && event == 5) {
            // findTarget searches enemy MapUnits and enemy units at the tapped point; a part found
            // there is selected and becomes this part's target.
            Entity found = this.game.findTarget(this.game.enemyMapUnits, this.game.enemyUnits, x, y);
            if(found != null) {
               found.setActive(true);
               this.target = found;
            }
         }

         // A part is only placed when one is pending and no build is counting.
         if(this.pending != null && !this.placing) {
            if(this.pending.type < 100) {
               // Parts below type 100 go where the player taps, snapped to the grid; if canSpawnAt
               // rejects the spot, nothing happens and the part stays pending.
               x = x / 15 * 15;
               y = y / 15 * 15;
               this.pending.posX = x;
               this.pending.posY = y;
               if(this.game.map.canSpawnAt(this.pending)) {
                  // Gold is checked before anything changes, so a refused purchase leaves gold and
                  // pending as they were.
                  if(((Unit)this.pending).price > this.game.gold) {
                     this.game.showMessage(this.game.messages[15], false);
                     return;
                  }

                  this.game.gold -= ((Unit)this.pending).price;
                  if(this.pending.type != 6) {
                     // hitPoints sets the build length in ticks and also the pending part's full
                     // health. Walls (type 6) are placed at once, so they never start a build.
                     this.buildTicks = ((Unit)this.pending).hitPoints;
                  }

                  ((Unit)this.pending).placed = false;
                  // The part joins playerUnits at once, with placed false, so it is on the map
                  // during its build.
                  this.game.playerUnits.addElement(this.pending);
                  this.game.map.setOccupied(this.pending, false);
                  // The reveal size is width / 15 × 2: 4 for a 30 px part and 2 for a 15 px one.
                  this.game.map.revealArea(this.pending.posX, this.pending.posY, this.pending.width / 15 * 2);
                  // Type 6 is finished at once. joinWalls runs over playerUnits, and spawnChild
                  // with the same event code prepares the next pending part at this part's snapped
                  // position.
                  if(this.pending.type == 6) {
                     this.game.joinWalls(this.game.playerUnits);
                     ((Unit)this.pending).placed = true;
                     this.pending = null;
                     this.spawnChild(event, this.posX, this.posY);
                  } else {
                     this.setMode(true, true);
                     this.game.strip.setTarget(this);
                  }

                  BattleMap.markVisible(this.pending.posX, this.pending.posY, this.pending.width, this.pending.height);
                  return;
               }
            } else {
               // Parts of type 100 and up are made afresh from the event code on each call; an
               // unknown code leaves pending null and the call returns.
               this.spawnChild(event, 0, 0);
               if(this.pending == null) {
                  return;
               }

               // MapUnit parts are charged their cost. The refund in the cancel branch
               // returns the same field.
               if(((MapUnit)this.pending).cost > this.game.gold) {
                  this.game.showMessage(this.game.messages[15], false);
                  return;
               }

               this.game.gold -= ((MapUnit)this.pending).cost;
               // The build starts at the nearest free cell from findFreeCell, not at a tapped
               // spot, and the part joins a list only when update finishes the build.
               this.buildTicks = ((MapUnit)this.pending).hitPoints;
               cell = this.findFreeCell();
               this.pending.posX = cell[0];
               this.pending.posY = cell[1];
               this.setMode(true, true);
               this.game.strip.setTarget(this);
            }
         }
      }

   }

   // Searches growing rings of cells around the unit for a clear cell not covered by a building.
   private int[] findFreeCell() {
      int[] result = new int[2];
      // Cells are 15 px, so a 30 px part at (30, 30) has centre cell (3, 3).
      int centerX = (this.posX + this.halfWidth) / 15;
      int centerY = (this.posY + this.halfHeight) / 15;
      int cellX = -1;
      int cellY = -1;

      for(int radius = 1; radius < 10; ++radius) {
         // Offsets run from 1 - radius to radius - 1, so the corners of a ring are never tried;
         // radius 1 checks only (3, 2), (3, 4), (2, 3) and (4, 3), in that order. Each cell is
         // tested 7 px in from its corner, at its centre.
         for(int offset = -radius + 1; offset < radius; ++offset) {
            if(this.game.map.isCellClear((centerX + offset) * 15 + 7, (centerY - radius) * 15 + 7, true)) {
               cellX = centerX + offset;
               cellY = centerY - radius;
            } else if(this.game.map.isCellClear((centerX + offset) * 15 + 7, (centerY + radius) * 15 + 7, true)) {
               cellX = centerX + offset;
               cellY = centerY + radius;
            } else if(this.game.map.isCellClear((centerX - radius) * 15 + 7, (centerY + offset) * 15 + 7, true)) {
               cellX = centerX - radius;
               cellY = centerY + offset;
            } else if(this.game.map.isCellClear((centerX + radius) * 15 + 7, (centerY + offset) * 15 + 7, true)) {
               cellX = centerX + radius;
               cellY = centerY + offset;
            }

            // A found cell is thrown away if any player MapUnit contains its top-left corner, and
            // the search goes on.
            for(int i = this.game.playerMapUnits.size() - 1; i >= 0; --i) {
               if(((MapUnit)this.game.playerMapUnits.elementAt(i)).containsPoint(cellX * 15, cellY * 15)) {
                  cellX = -1;
                  cellY = -1;
                  break;
               }
            }

            if(cellX != -1 && cellY != -1) {
               break;
            }
         }

         if(cellX != -1 && cellY != -1) {
            break;
         }
      }

      // If nine rings find nothing, both results are -15.
      result[0] = cellX * 15;
      result[1] = cellY * 15;
      return result;
   }

   public int[] getActions() {
      // While building, or while not yet built, only the cancel code 10 is offered.
      return !this.placing && this.placed?this.actions:new int[]{10};
   }

   public void update(long now) {
      // Each blink step takes over 50 ms, so the 11 steps set by setActive last just over 0.55 s;
      // a hostile part is deselected when the count reaches 0.
      if(this.blinkCount > 0 && now - this.timestamp > 50L) {
         --this.blinkCount;
         if(this.blinkCount == 0 && this.hostile) {
            this.selected = false;
         }

         this.timestamp = now;
         this.dirty = true;
      }

      if(this.placing && this.active && now - this.lastTickTime > this.interval) {
         this.lastTickTime = now;
         // ticks is compared before it is incremented, so a build ends on tick buildTicks + 2. With
         // buildTicks 100 and interval 100, that is just over 10 s.
         if(this.ticks++ > this.buildTicks) {
            this.setMode(false, false);
            if(this.pending != null) {
               // A finished part below type 100 becomes placed and is redrawn along with the 5 px
               // above it for the bar. If it is selected, the strip switches to it and it prepares
               // its own pending part.
               if(this.pending.type < 100) {
                  ((Unit)this.pending).placed = true;
                  BattleMap.markVisible(this.pending.posX, this.pending.posY - 5, this.pending.width, this.pending.height + 5);
                  if(this.pending.selected) {
                     this.game.strip.setTarget(this.pending);
                     ((Unit)this.pending).spawnChild(this.game.strip.current(), 0, 0);
                  }
               } else if(this.hostile) {
                  // A finished MapUnit joins the enemy or the player list according to this part's
                  // side, and only player parts reveal the map around it.
                  this.game.enemyMapUnits.addElement(this.pending);
               } else {
                  this.game.playerMapUnits.addElement(this.pending);
                  this.game.map.revealArea(this.pending.posX, this.pending.posY, this.pending.width / 15 * 2);
               }

               // A selected player part moves straight on to a new pending part from the current
               // strip action.
               if(!this.hostile && this.selected) {
                  this.game.strip.setTarget(this);
                  this.spawnChild(this.game.strip.current(), 0, 0);
               }

               this.pending = null;
            }
         }

         if(this.pending != null) {
            // While building, the pending part's health equals ticks, so its bar fills against its
            // hitPoints; with 100 hitPoints it is half full after 50 ticks.
            this.pending.health = this.ticks;
         }
      }

      // Hostile type 2 starts a ChasingUnit build on its own while there are fewer than 10 enemy
      // MapUnits. lastTickTime is renewed on every build tick, so the 45 s count starts from the
      // last tick of the previous build and never triggers during one.
      if(this.hostile && this.type == 2 && this.game.enemyMapUnits.size() < 10 && now - this.lastTickTime > 45000L) {
         this.pending = new ChasingUnit(this.game, 0, 0, 0);
         int[] cell = this.findFreeCell();
         this.pending.posX = cell[0];
         this.pending.posY = cell[1];
         this.buildTicks = ((MapUnit)this.pending).hitPoints;
         this.setMode(true, true);
      }

      if(this.placed && this.type == 7) {
         // A player part of type 7 seeks enemy MapUnits and a hostile one seeks player MapUnits,
         // within 5 × width. A newly found target is marked in range only on the next update.
         if(this.target == null) {
            if(!this.hostile) {
               this.target = this.game.map.findNearestUnit(this, this.game.enemyMapUnits, 5 * this.width);
            } else {
               this.target = this.game.map.findNearestUnit(this, this.game.playerMapUnits, 5 * this.width);
            }
         } else {
            if(!this.target.alive) {
               // A dead target is cleared, and the rest of update, the damage timer included, is
               // skipped for this call.
               this.target = null;
               this.inRange = false;
               return;
            }

            // dx and dy are the gaps between the two parts' edges. A 15 px part at x 0 (centre 7)
            // and a 30 px target at x 100 (centre 115) give 108 - 7 - 15 = 86.
            int dx = Math.abs(this.posX + this.halfWidth - (this.target.posX + this.target.width / 2)) - this.halfWidth - this.target.width / 2;
            int dy = Math.abs(this.posY + this.halfHeight - (this.target.posY + this.target.height / 2)) - this.halfHeight - this.target.height / 2;
            // The target is dropped when either gap exceeds 5 * width (75 px for a 15 px turret).
            if(dx > 5 * this.width || dy > 5 * this.width) {
               this.inRange = false;
               this.target.setActive(false);
               this.target = null;
               return;
            }

            this.inRange = true;
         }

         // Turning and firing happen at most once every 2.5 s. aimAndFire also runs with no
         // target and only turns.
         if(now - this.lastFire > 2500L) {
            this.lastFire = now;
            this.aimAndFire(0);
         }
      }

      // The bar ends 2 s after the last hit, and the redraw includes the 5 px above the part where
      // the bar sits.
      if(this.damaged && now - this.damageTime > 2000L) {
         this.damaged = false;
         BattleMap.markVisible(this.posX, this.posY - 5, this.width, this.height);
         this.dirty = true;
      }

   }

   public void draw(Graphics graphics) {
      // Nothing is painted unless the part is dirty and visible; the flag is cleared first, so
      // each change paints once.
      if(this.dirty && this.visible) {
         this.dirty = false;
         this.game.drawBackground(graphics, this.posX - BattleMap.offsetX, this.posY - BattleMap.offsetY, this.width, this.height);
         int frame = 0;
         int offsetY = 0;
         Image image = this.icon;
         switch(this.type) {
         case 7:
            // Once placed, type 7 is drawn 75 px higher, which selects a lower row of its sheet,
            // and then shares the type 6 case. Unbuilt types 6 and 7 show column 11 of
            // actIconsImage; other unbuilt types show column 6 of their own sheet.
            offsetY = this.placed?75:0;
         case 6:
            if(this.placed) {
               frame = this.direction;
            } else {
               frame = 11;
               image = this.game.canvas.actIconsImage;
            }
            break;
         default:
            frame = this.placed?this.direction:6;
         }

         // The sheet is shifted left by frame * width so the wanted column lands at the position.
         graphics.drawImage(image, this.posX - BattleMap.offsetX - frame * this.width, this.posY - BattleMap.offsetY - offsetY, Graphics.TOP | Graphics.LEFT);
         if(this.placed) {
            this.drawTypeIcon(graphics);
         }

         if(this.placing) {
            switch(this.type) {
            case 1:
               // While a type 1 part is building, a 15 px square at its lower right is cleared and
               // unitsImage is drawn 45 px higher over the part.
               this.game.drawBackground(graphics, this.posX - BattleMap.offsetX + 15, this.posY - BattleMap.offsetY + 15, 15, 15);
               graphics.drawImage(this.game.canvas.unitsImage, this.posX - BattleMap.offsetX, this.posY - BattleMap.offsetY - 45, Graphics.TOP | Graphics.LEFT);
            }
         }

         // The rectangle shows for any selected player part, but for a hostile part only while it
         // blinks. Type 4 uses red shades and other types green.
         if(this.selected && (!this.hostile || this.blinkCount > 0)) {
            // The colour alternates with the parity of blinkCount. A value of 0 or an odd count gives
            // the bright shade.
            if(this.blinkCount != 0 && this.blinkCount % 2 != 1) {
               graphics.setColor(this.type != 4?0x006000:0x800000);
            } else {
               graphics.setColor(this.type != 4?0x00ff00:0xff8080);
            }

            graphics.drawRect(this.posX - BattleMap.offsetX, this.posY - BattleMap.offsetY, this.width - 1, this.height - 1);
         }

         if(this.damaged || this.selected) {
            this.game.drawBackground(graphics, this.posX - BattleMap.offsetX, this.posY - BattleMap.offsetY - 4, this.width, 3);
            // The bar is drawn 4 px above the part, with hitPoints as full and health as current.
            this.drawBar(graphics, this.posX - BattleMap.offsetX, this.posY - BattleMap.offsetY - 4, this.width - 1, 0xa0ffa0, this.hitPoints, this.health);
         }
      }
   }

   private void drawTypeIcon(Graphics graphics) {
      // Draws small marks, green for player and red for hostile parts, and none for type 5. Type 6
      // picks its line pattern from direction 0 to 9, types 0, 1, 2 and 7 each have a fixed mark,
      // and other types draw nothing.
      if(this.type != 5) {
         if(this.hostile) {
            graphics.setColor(0xff0000);
         } else {
            graphics.setColor(0x00ff00);
         }

         if(this.type == 6) {
            switch(this.direction) {
            case 0:
               graphics.drawLine(this.posX - BattleMap.offsetX, this.posY - BattleMap.offsetY + 4, this.posX - BattleMap.offsetX + this.width - 1, this.posY - BattleMap.offsetY + 4);
               break;
            case 1:
               graphics.drawLine(this.posX - BattleMap.offsetX + 7, this.posY - BattleMap.offsetY, this.posX - BattleMap.offsetX + 7, this.posY - BattleMap.offsetY + this.height - 1);
               break;
            case 2:
               graphics.drawLine(this.posX - BattleMap.offsetX + 7, this.posY - BattleMap.offsetY + 10, this.posX - BattleMap.offsetX + 7, this.posY - BattleMap.offsetY + this.height - 1);
               graphics.drawLine(this.posX - BattleMap.offsetX + 7, this.posY - BattleMap.offsetY + 10, this.posX - BattleMap.offsetX + 13, this.posY - BattleMap.offsetY + 4);
               graphics.drawLine(this.posX - BattleMap.offsetX + 8, this.posY - BattleMap.offsetY + 10, this.posX - BattleMap.offsetX + 14, this.posY - BattleMap.offsetY + 4);
               break;
            case 3:
               graphics.drawLine(this.posX - BattleMap.offsetX + 7, this.posY - BattleMap.offsetY + 10, this.posX - BattleMap.offsetX + 7, this.posY - BattleMap.offsetY + this.height - 1);
               graphics.drawLine(this.posX - BattleMap.offsetX, this.posY - BattleMap.offsetY + 4, this.posX - BattleMap.offsetX + 6, this.posY - BattleMap.offsetY + 10);
               graphics.drawLine(this.posX - BattleMap.offsetX + 1, this.posY - BattleMap.offsetY + 4, this.posX - BattleMap.offsetX + 6, this.posY - BattleMap.offsetY + 9);
               break;
            case 4:
               graphics.drawLine(this.posX - BattleMap.offsetX + 11, this.posY - BattleMap.offsetY + 4, this.posX - BattleMap.offsetX + this.width - 1, this.posY - BattleMap.offsetY + 4);
               graphics.drawLine(this.posX - BattleMap.offsetX + 7, this.posY - BattleMap.offsetY, this.posX - BattleMap.offsetX + 10, this.posY - BattleMap.offsetY + 3);
               graphics.drawLine(this.posX - BattleMap.offsetX + 8, this.posY - BattleMap.offsetY, this.posX - BattleMap.offsetX + 11, this.posY - BattleMap.offsetY + 3);
               break;
            case 5:
               graphics.drawLine(this.posX - BattleMap.offsetX, this.posY - BattleMap.offsetY + 4, this.posX - BattleMap.offsetX + 4, this.posY - BattleMap.offsetY + 4);
               graphics.drawLine(this.posX - BattleMap.offsetX + 3, this.posY - BattleMap.offsetY + 3, this.posX - BattleMap.offsetX + 6, this.posY - BattleMap.offsetY);
               graphics.drawLine(this.posX - BattleMap.offsetX + 4, this.posY - BattleMap.offsetY + 3, this.posX - BattleMap.offsetX + 7, this.posY - BattleMap.offsetY);
               break;
            case 6:
               graphics.drawLine(this.posX - BattleMap.offsetX + 4, this.posY - BattleMap.offsetY + 4, this.posX - BattleMap.offsetX + this.width - 1, this.posY - BattleMap.offsetY + 4);
               break;
            case 7:
               graphics.drawLine(this.posX - BattleMap.offsetX, this.posY - BattleMap.offsetY + 4, this.posX - BattleMap.offsetX + this.width - 5, this.posY - BattleMap.offsetY + 4);
               break;
            case 8:
               graphics.drawLine(this.posX - BattleMap.offsetX + 7, this.posY - BattleMap.offsetY + 2, this.posX - BattleMap.offsetX + 7, this.posY - BattleMap.offsetY + this.height - 1);
               break;
            case 9:
               graphics.drawLine(this.posX - BattleMap.offsetX + 7, this.posY - BattleMap.offsetY, this.posX - BattleMap.offsetX + 7, this.posY - BattleMap.offsetY + this.height - 3);
            }
         } else if(this.type == 1) {
            graphics.drawLine(this.posX - BattleMap.offsetX + 12, this.posY - BattleMap.offsetY + 1, this.posX - BattleMap.offsetX + 17, this.posY - BattleMap.offsetY + 1);
            graphics.drawLine(this.posX - BattleMap.offsetX + 14, this.posY - BattleMap.offsetY + 2, this.posX - BattleMap.offsetX + 15, this.posY - BattleMap.offsetY + 2);
            graphics.drawLine(this.posX - BattleMap.offsetX + 6, this.posY - BattleMap.offsetY + 8, this.posX - BattleMap.offsetX + 11, this.posY - BattleMap.offsetY + 8);
            graphics.drawLine(this.posX - BattleMap.offsetX + 8, this.posY - BattleMap.offsetY + 9, this.posX - BattleMap.offsetX + 9, this.posY - BattleMap.offsetY + 9);
         } else if(this.type == 2) {
            graphics.drawLine(this.posX - BattleMap.offsetX + 13, this.posY - BattleMap.offsetY + 16, this.posX - BattleMap.offsetX + 16, this.posY - BattleMap.offsetY + 16);
            graphics.drawLine(this.posX - BattleMap.offsetX + 12, this.posY - BattleMap.offsetY + 17, this.posX - BattleMap.offsetX + 17, this.posY - BattleMap.offsetY + 17);
            graphics.drawLine(this.posX - BattleMap.offsetX + 13, this.posY - BattleMap.offsetY + 18, this.posX - BattleMap.offsetX + 16, this.posY - BattleMap.offsetY + 18);
         } else if(this.type == 0) {
            graphics.drawLine(this.posX - BattleMap.offsetX + 5, this.posY - BattleMap.offsetY + 5, this.posX - BattleMap.offsetX + 8, this.posY - BattleMap.offsetY + 5);
            graphics.drawLine(this.posX - BattleMap.offsetX + 5, this.posY - BattleMap.offsetY + 7, this.posX - BattleMap.offsetX + 8, this.posY - BattleMap.offsetY + 7);
            graphics.drawLine(this.posX - BattleMap.offsetX + 8, this.posY - BattleMap.offsetY + 5, this.posX - BattleMap.offsetX + 8, this.posY - BattleMap.offsetY + 7);
         } else if(this.type == 7) {
            graphics.drawLine(this.posX - BattleMap.offsetX + 6, this.posY - BattleMap.offsetY + 8, this.posX - BattleMap.offsetX + 6, this.posY - BattleMap.offsetY + 10);
            graphics.drawLine(this.posX - BattleMap.offsetX + 5, this.posY - BattleMap.offsetY + 11, this.posX - BattleMap.offsetX + 5, this.posY - BattleMap.offsetY + 12);
         }
      }

   }

   public void setActive(boolean selected) {
      this.selected = selected;
      if(selected) {
         // blinkCount 11 starts the blink countdown run by update.
         this.blinkCount = 11;
         this.timestamp = System.currentTimeMillis();
      }

   }

   // Turns one step towards the facing direction and fires at the target when it is in range.
   private void aimAndFire(int kind) {
      AnimatedSprite sprite = null;
      // The aim point is centred across the part and a third of its height down.
      int centerX = this.posX + this.halfWidth;
      int centerY = this.posY + this.height / 3;
      int previousDirection = this.direction;
      if(this.direction != this.facing) {
         int forward = 0;
         int backward = 0;
         if(this.direction != this.facing) {
            // forward counts the steps that raise direction until it reaches facing, and backward
            // counts the steps that lower it. Direction 1 with facing 6 gives 5 forward and -3
            // backward, so direction drops to 0; a tie also turns down.
            while((this.direction + forward) % 8 != this.facing && forward < 7) {
               ++forward;
            }

            while((this.direction + 8 + backward) % 8 != this.facing && Math.abs(backward) < 7) {
               --backward;
            }

            if(forward >= Math.abs(backward)) {
               --this.direction;
            } else {
               ++this.direction;
            }
         }

         // Wraps the heading back into 0 to 7.
         if(this.direction > 7) {
            this.direction = 0;
         } else if(this.direction < 0) {
            this.direction = 7;
         }
      }

      if(previousDirection != this.direction) {
         BattleMap.markVisible(this.posX, this.posY, this.width, this.height);
      }

      if(this.target != null && this.inRange) {
         // The new facing comes from the cells of the aim point and the target's centre. The shot
         // leaves along the current direction, which may not match that facing yet.
         this.facing = this.game.map.getDirection(this.facing, centerX / 15, centerY / 15, (this.target.posX + this.target.width / 2) / 15, (this.target.posY + this.target.height / 2) / 15);
         int stepX = this.game.map.getDirectionX(this.direction);
         int stepY = this.game.map.getDirectionY(this.direction);
         // The sprite starts just outside the part: for a 15 px part, 9 px out across and 7 px out
         // down the direction's step.
         int spawnX = centerX + (this.width / 2 + 2) * stepX;
         int spawnY = centerY + (this.height / 3 + 2) * stepY;
         sprite = new AnimatedSprite(this.game, this, kind, spawnX, spawnY, this.direction);
         // Player shots go to game.sprites and hostile ones to hostileSprites.
         if(!this.hostile) {
            this.game.sprites.addElement(sprite);
         } else {
            this.game.hostileSprites.addElement(sprite);
         }

      }
   }

   // Reads the unit's saved state from the buffer and returns the offset after it.
   public int read(byte[] data, int offset) {
      // The record holds 4 skipped bytes, type, then posX and posY as two-byte values with the
      // high byte first. Then come 5 skipped bytes, hitPoints in two bytes, 5 more skipped bytes
      // and a hostile flag that is set when the byte equals 1. That is 22 bytes, so offset 0
      // returns 22.
      offset += 4;
      this.type = data[offset++];
      this.posX = Front.toUnsigned(data[offset++]) * 256 + Front.toUnsigned(data[offset++]);
      this.posY = Front.toUnsigned(data[offset++]) * 256 + Front.toUnsigned(data[offset++]);
      offset += 4;
      ++offset;
      this.hitPoints = Front.toUnsigned(data[offset++]) * 256 + Front.toUnsigned(data[offset++]);
      // Health restarts full. configure is not run again, so size, icon, price and actions stay
      // from the type given to the constructor.
      this.health = this.hitPoints;
      offset += 4;
      ++offset;
      this.hostile = data[offset++] == 1;
      return offset;
   }
}
