/*
 * Steps through frames cut from the bang image and draws the current one. The constructor splits
 * the image width into frameCount × columns equal frames. advance is called with the current time
 * and moves frame on by the mode, a frame delay and an optional start pause; render then draws
 * that frame.
 */
import javax.microedition.lcdui.Graphics;

public class Animation extends Entity {
   private int frame;
   private int frameDelay;
   private int frameCount;
   private int animMode;
   private long lastFrameTime;
   private int columns;
   public boolean playing;
   private int step;
   private int pause;

   public Animation(Game game, int x, int y, int frameCount, int columns, int frameDelay, int animMode) {
      // Each frame's width is the image width divided by frameCount × columns, so a 120 px image
      // with 1 × 4 frames gives 30 px frames.
      super(x, y, game.canvas.bangImage.getWidth() / (frameCount * columns), game.canvas.bangImage.getHeight());
      this.game = game;
      this.columns = columns;
      this.frameCount = frameCount;
      this.frameDelay = frameDelay;
      this.animMode = animMode;
      this.frame = 0;
      this.step = 1;
      this.playing = false;
      this.pause = 0;
      this.lastFrameTime = System.currentTimeMillis();
   }

   public void setPause(int pause) {
      this.pause = pause;
   }

   public void setActive(boolean playing) {
      this.playing = playing;
   }

   // Mode 0 loops, mode 1 ping-pongs, mode 2 is static, mode 3 plays once.
   public boolean advance(long now) {
      // Returns true while a start pause runs or the animation plays, and false once stopped or
      // static; the pause is timed from the constructor or from the last frame change.
      if(this.pause > 0 && now - this.lastFrameTime < this.pause) {
         return true;
      } else {
         this.pause = 0;
         if(!this.playing || this.animMode == 2) {
            return false;
         } else {
            if(now - this.lastFrameTime > this.frameDelay) {
               this.lastFrameTime = now;
               // Play-once stops on the tick after frame has run one past the last column, and
               // frame still moves on that tick.
               if(this.animMode == 3 && this.frame == this.columns) {
                  this.playing = false;
               }

               this.frame += this.step;
               // Ping-pong with 4 columns runs 0,1,2,3,3,2,1,0,0,1, because an overshoot steps
               // back onto the end frame.
               if(this.frame > this.columns - 1) {
                  switch(this.animMode) {
                  case 0:
                     this.frame = 0;
                     break;
                  case 1:
                     this.step = -1;
                     --this.frame;
                  }
               } else if(this.frame < 0) {
                  if(this.animMode == 1) {
                     this.step = 1;
                     ++this.frame;
                  } else {
                     this.frame = this.frameCount * this.columns - 1;
                  }
               }
            }

            return true;
         }
      }
   }

   public void render(Graphics graphics) {
      if(this.game.map.isAreaClear(this)) {
         BattleMap.markVisible(this.posX, this.posY, this.width, this.height);
         if(this.frame < this.frameCount * this.columns) {
            this.game.drawBackground(graphics, this.posX - BattleMap.offsetX, this.posY - BattleMap.offsetY, this.width, this.height);
            // The strip is shifted left by width × frame so the current frame lands at the
            // position.
            graphics.drawImage(this.game.canvas.bangImage, this.posX - this.width * this.frame - BattleMap.offsetX, this.posY - BattleMap.offsetY, Graphics.TOP | Graphics.LEFT);
         }

      }
   }

   /**
    * Nothing is read; the offset comes back unchanged.
    */
   public int read(byte[] data, int offset) {
      return offset;
   }
}
