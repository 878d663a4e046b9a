/*
 * Actor models one game object: the player when kind is 0, or another kind with its own AI
 * routine. Each object has a fixed-point position with 8 fraction bits, a velocity, a sprite
 * animation and a hitbox read from the sprite's per-frame box data. update is the per-tick entry:
 * it skips actors whose flags[3] is clear or that lie too far from the view, runs tile collision
 * through moveStep for the kinds that move, adds acceleration, then dispatches to the AI routine
 * chosen by kind. Every AI routine is a switch on state and moves on through setState, which
 * restarts the animation, refreshes the hitbox and reloads motion from sprite.motion. The routines
 * share the player actor at SpriteWorld.sprites[Controller.playerIndex] and the input, health,
 * power and lock fields in Controller; hits flow through tryHitActor, pushPlayer, collidesWith and
 * applyDamage.
 */
package unnamed;

import engine.GameFlags;
import engine.Draw;

public class Actor {
    /**
     * Taken from SpriteWorld.kindSprites in loadFromData, so all actors of one kind hold the same
     * object; frames, durations, motion and hitboxData come from it, and setting sprite.active
     * affects every actor of that kind.
     */
    Sprite sprite;
    /**
     * flags[0] mirrors horizontally: setFacingLeft negates velocity, acceleration and leadX, and
     * the body and attack boxes are mirrored. flags[1] negates the vertical motion that setState
     * loads. update does nothing while flags[3] is clear. flags[2] is set by spawnMinion and
     * cleared together with flags[3] when several kinds finish.
     */
    boolean[] flags;
    /**
     * Body box as left, top, right and bottom offsets in pixels from (posX >> 8, posY >> 8),
     * rebuilt by updateHitBox for each new frame and facing.
     */
    int[] hitbox;
    /**
     * Fixed point with 8 fraction bits: the pixel is posX >> 8, so 256 units are one pixel and
     * posX 3840 is pixel 15. A positive velY moves toward hitbox[3], the side that checkWallY(1)
     * probes.
     */
    int posX, posY;
    /**
     * Horizontal limits in the same fixed point as posX. moveStep enforces them only for kinds 1
     * and up, and only when both are above zero; isPastBoundary and aiBoss also read them.
     */
    int minX,maxX;
    /**
     * Fixed-point distance per update, which moveStep spreads over sub-steps. update caps velY at
     * 4096, which is 16 pixels per update.
     */
    int velX,velY;
    /**
     * frame is the sprite frame shown, and becomes -1 once state is -1. frameIdx counts the
     * updates spent on that frame; a negative frameIdx freezes advanceFrame.
     */
    int frame; byte frameIdx;
    /**
     * state -1 marks the actor as switched off. animIndex is the position inside the state's frame
     * list in the sprite.
     */
    int state,animIndex;
    int kind;
    /**
     * Added to velX and velY in update after moveStep, so a new value first shows in position one
     * update later. setState loads them from motion entries 2 and 3.
     */
    int accelX, accelVel;
    /**
     * Grows by 27 for each isPosInRange call that finds animIndex inside the range, and drops to 0
     * on the first call outside it.
     */
    int xa;
    /**
     * Frames counted before a move starts: a held direction before the player walks, or frames out
     * of reach before an enemy walks. The first boss keeps its phase here.
     */
    int waitCount;
    int stateCounter;
    /**
     * When true, the last frame of the state repeats instead of the frame list wrapping to index
     * 0. holdAnimation(false) sets it and every setState clears it.
     */
    boolean loop;
    /**
     * Set by advanceFrame once animIndex runs past the last frame, and cleared only by setState.
     * It therefore stays true for every later update of the same state, and several AI branches
     * rely on that to act again on the next update.
     */
    boolean animDone;
    boolean busy;
    /**
     * Hit points for enemies: tryHitActor subtracts damage and treats a value of 0 or
     * below as defeat. For kind 1 it is the sound id passed to playSound.
     */
    int hitPoints;
    /**
     * Per-kind value from the data record. In kind 1 state 1 it is added to Controller.reserve. A
     * kind 3 actor can vanish off view only while it is 0. The player's state 24 uses it to cycle
     * the tint.
     */
    int counter;
    /**
     * links[0] is an actor index: the drop that spawnMinion activates, or the actor that receives
     * control in aiTrigger and aiHandover. A links[1] above 0 makes a defeated patrol enemy count
     * down Controller.reserve; for kind 1, a value of 1 ends the level after the handover.
     */
    int[] links;
    /**
     * Actor indices that kind 1 state 1 places around the view.
     */
    int[] idx;
    /**
     * Updates left during which tryHitActor and applyDamage ignore hits; update lowers it by one
     * each time it runs.
     */
    int invulnTime;
    /**
     * Set to 5 on the player by each connecting hit and counted down in update. While it is above
     * 0, an attack press queues the next punch or combo state.
     */
    int comboWindow;
    /** How far the camera looks ahead of this actor while it follows it, in pixels. */
    int leadX = 44;
    /**
     * Magnitude used for leadX; loadFromData and applyFlip give it the sign of the facing.
     */
    int leadDistance = 24;
    int leadY = -60;
    int[] attackBox;
    /**
     * With 0, draw skips the actor outside nearScreen. Any value other than 1 stops update there
     * as well, so an actor in mode 1 keeps updating off view.
     */
    int mode;
    boolean flags13 = false;
    /**
     * Update counter for the AI's waits. reset and stateDelay(0) set it to -1, and most AI
     * branches set it back to 0 after acting.
     */
    int moveTime;
    public Actor lookTarget;

    /**
     * For the player, an attack pressed inside the combo window, used when the current attack
     * ends. For kind 21, a mark that the approach sound already played during this stay of the
     * player in reach.
     */
    boolean animQueued=false;
    /**
     * Up to 30 shots, each stored as {active, x, y, direction} with x and y in pixels. addShot
     * fills free slots, moveShots advances them, and hitTestActor on another actor consumes them.
     */
    private int[][] shots = new int[30][4];
    /**
     * Wall probe results, each holding the tile value found or -1 when not probed this step.
     * checkWallY(-1) fills wallUp and checkWallY(1) fills wallBelow, the tile under the feet.
     * checkWallX(-1) fills wallLeft and checkWallX(1) fills wallRight. A value of 3 is solid; the
     * AI reads wallBelow >= 3 as standing on ground.
     */
    public int wallUp;
    public int wallBelow;
    public int wallLeft;
    public int wallRight;

    /**
     * The arrays are made once here; reset and loadFromData only overwrite their contents.
     */
    public Actor(){
        flags = new boolean[4];
        hitbox= new int[4];
        attackBox= new int[4];
        links= new int[2];
        idx =new int[4];
    }

    /**
     * reset runs first because it sets kind back to 0.
     */
    public void setKind(int num){
        reset();
        kind=num;
    }
    /**
     * Puts the actor back to its inactive defaults: state -1 and all flags clear. minX, maxX,
     * links, idx, hitPoints and counter are left alone; loadFromData overwrites them.
     */
    public void reset(){
        sprite =null;
        posX =0;posY =0;velX =0;velY =0;accelX =0;accelVel =0;waitCount=0;
        for(int i=0;i<4;i++){
            flags[i]=false;hitbox[i]=0;attackBox[i]=0;
        }
        frame =0; frameIdx =0;state=-1;animIndex=0;
        kind =0;
        busy =false;
        moveTime=-1;stateCounter=0;loop=false;animDone=false;invulnTime=0;
    }

    /**
     * Reads one 19 byte record: kind, state, flag bits, hit points, counter, link 0, link 1, then
     * x, y, minX and maxX as shorts in pixels, then four idx bytes. Each short is shifted into fixed
     * point, so a stored x of 100 becomes posX 25600.
     */
    public void loadFromData(byte[] data, int addr){
        // kind indexes SpriteWorld.kindSprites directly, so it has to be a valid kind.
        kind = data[addr++];
        sprite =SpriteWorld.kindSprites[kind];
        // The sprite object is shared by every actor of this kind, so this clears active for all
        // of them.
        sprite.active =false;
        state = data[addr++];
        byte ftag = data[addr++];
        flags[0]=(ftag&1)!=0;
        flags[1]=(ftag&2)!=0;
        flags[2]=(ftag&4)!=0;
        flags[3]=(ftag&8)!=0;
        if(kind == 3 && flags[3]){
            // Draws one of the states 2, 5, 8, 11 or 14, which are the values with state % 3 == 2.
            // aiPickup turns them into collectPickup(state / 3, 2).
            state = (Draw.random(5)*3)+2;
        }
        // Facing left gives a negative lead: with leadDistance 24, leadX becomes -24.
        leadX = flags[0] ? -leadDistance:leadDistance;
        hitPoints = data[addr++];
        // The byte is signed, so stored values from 128 to 255 read back negative; adding 256
        // restores them, turning a byte of -56 into 200.
        if(hitPoints<0)hitPoints+=256;

        // These kinds replace the stored hit points with a value from Controller.slot; for example
        // slot 6 gives 6 / 4 = 1 and so 15 points. The later kinds get fixed values, and kinds not
        // listed keep the stored byte.
        if(kind== 2 || kind==10 || kind==17 || kind==18){
            hitPoints = attackRangeHigh();
        } else if(kind==9)hitPoints=100;
        else if(kind== 12)hitPoints=250;
        else if(kind== 23)hitPoints=300;
        else if(kind== 24)hitPoints=450;
        else if(kind== 25)hitPoints=500;

        // counter, links and idx are read as signed bytes, so each ranges from -128 to 127.
        counter= data[addr++];
        links[0] = data[addr++];
        links[1] = data[addr++];
        posX = Controller.readShort(data,addr)<<8; addr+=2;
        posY = Controller.readShort(data,addr)<<8; addr+=2;
        minX = Controller.readShort(data,addr)<<8; addr+=2;
        maxX = Controller.readShort(data,addr)<<8; addr+=2;
        // A zero or negative idx entry means no linked actor; aiTrigger skips those entries.
        for(int i=0;i<4;i++)idx [i]= data[addr+i];
        // Restarts the animation and loads the motion for the state just read, using the facing
        // and flip bits set above.
        setState(state,1);
    }

    /**
     * Writes only the flag byte at addr + 2, rebuilt from the same four bits that loadFromData
     * reads. The kind and state bytes and the rest of the record keep their stored values.
     */
    public void saveToData(byte[] data, int addr){
        addr+=2; //kind, state
        byte propsByte = 0;
        if(flags[0])propsByte++;
        if(flags[1])propsByte+=2;
        if(flags[2])propsByte+=4;
        if(flags[3])propsByte+=8;
        data[addr++]=propsByte;
    }

    /**
     * xOff and yOff are the view origin in pixels. The frame is drawn at the actor's pixel
     * position minus that origin, one pixel lower.
     */
    public void draw(int xOff,int yOff){
        if(Controller.inMenu()) return;
        // The player is skipped on odd hitStop values, so it blinks while updateAI counts hitStop
        // down.
        if(kind<1)
            if((Controller.hitStop%2)==1) return;
        if(kind>=1){
            // In mode 0, other kinds are not drawn beyond the nearScreen margin.
            if(mode==0 && !nearScreen(this))return;
        }
        // Kind 1 is never drawn, though update still runs its AI.
        if(kind == 1) return;

        int drawX = (posX >>8)-xOff;
        int drawY = (posY >>8)-yOff;
        sprite.drawFrame(drawX,drawY+1, flags[0] , flags[1], frame);
        // Shots are drawn through this actor's sprite right after its frame, and the clip is then
        // reset for the next actor.
        sprite.drawShots(shots);
        sprite.resetClip();

        // Only in scene 7 does draw advance the animation, once per draw and at normal speed.
        if(Controller.scene ==7 && !Controller.exiting && !Controller.frozen)advanceFrame(false);
    }


    /**
     * Steps the animation and returns the frame to show, or -1 when the actor is off or the
     * animation is held. With noAnimSpeed false, each frame lasts getDuration updates. For a
     * duration of 3, frameIdx becomes 1 and then 2 on the first two calls, and the third call
     * moves to the next index.
     */
    int advanceFrame(boolean noAnimSpeed){
        if(frame ==-1)return-1;
        if(frameIdx <0)return -1;
        if(!noAnimSpeed){
            frameIdx++;
            if(frameIdx <sprite.getDuration(state, animIndex))return frame;
        }
        animIndex++;
        // Past the last index the list wraps to 0, or stays on the last frame when loop is set.
        // animDone is raised in both cases.
        if(animIndex>=sprite.frameCounts[state]){
            if(loop)animIndex--;
            else animIndex =0;
            animDone=true;
        }
        // The value from getFrame is masked to 0..255 so that it can index hitboxData.
        frame = sprite.getFrame(state, animIndex) & 0xFF;
        frameIdx =0;
        return frame;
    }
    /**
     * Maps 0 to 0, 1 to 5, and any other value to 12.
     */
    public int getStep(int type){
        if(type==0)return 0;
        if(type==1)return 5;
        return 12;
    }

    public boolean isAnimDone(){
        return animDone;
    }

    /**
     * True for the last amount frames of the state: with 8 frames and amount 2, animIndex 6 and 7
     * qualify.
     */
    public boolean nearEnd(int amount){
        return animIndex>= sprite.frameCounts[state] -amount;
    }

    /**
     * Type 0 also resets moveTime to -1 and returns 1; type 1 returns 14, and any other type
     * returns 4.
     */
    public int stateDelay(int delayType){
        if(delayType==0){
            moveTime=-1;
            return 1;
        }else if(delayType==1){
            return 14;
        }else return 4;
    }

    /**
     * Both ends of the range are inclusive.
     */
    public boolean isPosInRange(int min,int max){
        if(animIndex>=min && animIndex<=max){
            xa +=27;
            return true;
        }
        xa =0;
        return false;
    }

    /**
     * The masks match isLeftPressed (0x1010) and isRightPressed (0x2040). When neither is held,
     * the facing and leadX stay as they were. flags[0] is set directly here without negating
     * the velocity, because the setState below reloads the motion with the new facing anyway.
     */
    public void applyFlip(int state,int distance){
        int keys = Controller.heldKeys;
        if((keys & 0x1010)!=0){
            this.flags[0]=true;
            this.leadX =-distance;
        } else if((keys & 0x2040)!=0){
            this.leadX =distance;
            this.flags[0]=false;
        }
        waitCount=0;

        setState(state,1);
    }

    /**
     * Runs the player's state machine once per update. Each case reads input and Controller state
     * and picks the next state through setState or applyFlip, both of which reload the motion for
     * that state.
     */
    private void updateAI(){
        // hitStop is counted down here, once per player update; draw and applyDamage read it.
        if(Controller.hitStop>0)
            Controller.hitStop--;
        switch(state){
            case 0:
                // A pending pickup takes priority over every input and always leads to state 31.
                // State 31 clears pickupId again when its animation ends.
                if(Controller.pickupId!=-1){
                    setState(31,1);
                    sprite.addEffect(posX >>8,posY >>8,-Controller.pickupId);
                    break;
                }
                // checkWallY with check true probes one pixel under the feet. With no ground
                // there, the player starts falling in state 11.
                if(!checkWallY(1,true)){
                    setState(11,1);
                    break;
                }
                // Counts consecutive updates in which a direction is held. The third one starts
                // walking. applyFlip and a release reset the count.
                if(!isSidePressed(true))waitCount=0;
                if(isSidePressed(true) && ++waitCount>2){
                    applyFlip(1, leadDistance);
                    moveTime=0;
                    break;
                }
                // A fresh press that has not yet reached the walking count only turns the player
                // and restarts the standing state with the new facing.
                if(isSidePressed(false)){
                    setFacingLeft(isLeftPressed(true));
                    setState(state,1);
                    moveTime=0;
                    break;
                }
                // Input priority in this state is up, attack, down, action, then special.
                if(isUpPressed(true)){
                    setState(9,1);
                    break;
                }
                if(isAttackPressed(true)){
                    setState(2,1);
                    break;
                }
                if(isDownPressed(true)){
                    setState(8,1);
                    break;
                }
                // Action and special also need Controller.hasPower.
                if(isActionPressed(true) && Controller.hasPower()){
                    setState(5,1);
                    break;
                }
                if(isSpecialPressed(true) && Controller.hasPower()){
                    setState(6,1);
                }
                break;
            case 1:    //walk
                // wallBelow below 3 means no ground under the feet.
                if(!isSidePressed(true)){
                    setState(0,1);
                }else if(wallBelow <3){
                    setState(11,1);
                }
                break;
            // Punch chain: a connecting hit sets comboWindow, and a press inside that window
            // queues state + 1, so 2 leads to 3 and 3 leads to 4. Without a queued press, the
            // player returns to 0 when the animation ends. Losing ground at any point sends the
            // player to state 11.
            case 2:    //punch
            case 3:
                if(wallBelow <3){
                    setState(11,1);
                    break;
                }
                if(comboWindow >0 && isAttackPressed(true)){
                    animQueued=true;
                }
                if(isAnimDone()){
                    if(animQueued){
                        setState(state +1,1);
                        animQueued =false;
                    }else{
                        setState(0,1);
                    }
                }
                break;
            // The end of the last punch goes through state 30 and then the airborne state 10.
            case 4:
                if(isAnimDone())setState(30,1);
                break;
            // States 5, 6 and 7 each play one animation and then move to 24, 26 and 29.
            case 5:
                if(isAnimDone()) setState(24,1);
                break;
            case 6:
                if(isAnimDone()) setState(26,1);
                break;
            case 7:
                if(isAnimDone()) setState(29,1);
                break;
            // Power grows by 1 for each update the down key stays held; releasing it returns the
            // player to 0.
            case 8:    //charge
                Controller.addPower(1);
                if(!isDownPressed(false)){
                    setState(0,1);
                }
                break;
            // A second up press with power available starts flight state 12 and sets
            // Controller.special. Otherwise state 10 follows the end of the animation.
            case 9:
                if(isUpPressed(true) && Controller.hasPower()){
                    Controller.special=true;
                    setState(12,1);
                }else if(isAnimDone()){
                    setState(10,1);
                }
                break;
            // States 10 and 11 wait for ground (wallBelow of 3 or more) and then land through 19,
            // unless up with power starts flight first.
            case 10:
            case 11:
                if(isUpPressed(true)&&Controller.hasPower()){
                    Controller.special=true;
                    setState(12,1);
                }
                else if(wallBelow >=3){
                    Controller.special=false;
                    setState(19,1);
                }
                break;
            case 12:
                if(Controller.pickupId!=-1){
                    setState(31,1);
                    sprite.addEffect(posX >>8,posY >>8,-Controller.pickupId);
                    break;
                }
                // States 12 to 15 last only while Controller.flightStage or usePower(2) holds.
                // Losing both sends the player to state 11.
                if(!Controller.flightStage && !Controller.usePower(2)){
                    setState(11,1);
                }else if(isUpPressed(true)){
                    setState(14,1);
                }else if(isDownPressed(true)) {
                    setState(15,1);
                }else if(isSidePressed(true)){
                    applyFlip(13,leadDistance);
                }else if(!Controller.flightStage && isSpecialPressed(true)){
                    setState(7,1);
                }else if(isAttackPressed(true)){
                    setState(20,1);
                }
                break;
            // States 13, 14 and 15 move sideways, up and down in flight until their key is
            // released. They drop to 11 once neither the flight stage nor usePower(2) allows
            // flight.
            case 13:
                if(Controller.flightStage || Controller.usePower(2)){
                    if(!isSidePressed(true)){
                        setState(12,1);
                    }
                }else{
                    setState(11,1);
                }
                break;
            case 14:
                if(Controller.flightStage || Controller.usePower(2)){
                    if(!isUpPressed(false)){
                        setState(12,1);
                    }
                }else{
                    setState(11,1);
                }
                break;
            case 15:
                if(!Controller.flightStage){
                    if(!Controller.usePower(2)){
                        setState(11,1);
                        break;
                    }
                    // Outside a flight stage, reaching ground during downward flight lands the
                    // player and resets the combo count.
                    if(wallBelow >=3){
                        Controller.comboCount=0;
                        Controller.special=false;
                        setState(19,1);
                        break;
                    }
                }
                if(!isDownPressed(false)){
                    setState(12,1);
                }
                break;
            case 16:
                if(isAnimDone()){
                    if(Controller.health >0){
                        // On landing, a flight stage leads to 34, a non special landing to 0, and
                        // special to 12. Otherwise the player keeps falling in state 11. With
                        // health at 0 or below, the death states are 17 or 27.
                        if(Controller.special ||Controller.flightStage || wallBelow >=3){
                            if(Controller.flightStage){
                                setState(34,1);
                            }else if(!Controller.special){
                                setState(0,1);
                            }else{
                                setState(12,1);
                            }
                        }else{
                            setState(11,1);
                        }
                    }else{
                        if(!Controller.special && !Controller.flightStage){
                            setState(17,1);
                        }else{
                            setState(27,1);
                        }
                    }
                }
                break;
            case 17:
            case 28:
            // Health is forced to 0 on every update of these states. State 18 follows the
            // animation and ends with Controller.playerDied.
            Controller.health =0;
                if(isAnimDone()){
                    setState(18,1);
                    moveTime=0;
                }
                break;
            case 18:
                if(isAnimDone()){
                    Controller.playerDied();
                }
                break;
            // Landing states that return to standing when their animation ends.
            case 19:
            case 23:
                if(isAnimDone())setState(0,1);
                break;
            // Flight attack. A queued press moves 20 to 21. When the animation ends, the player
            // returns to hovering in 34 during a flight stage or to 12 otherwise, and losing
            // flight drops it to 11.
            case 20: //player combo1
                if(Controller.flightStage || Controller.usePower(2)){
                    if(comboWindow >0 && isAttackPressed(true))animQueued =true;
                    if(isAnimDone()){
                        if(animQueued){
                            setState(state+1,1);
                            animQueued =false;
                        }else{
                            if(Controller.flightStage){
                                setState(34,1);
                            }else{
                                setState(12,1);
                            }
                        }
                    }
                } else{
                    setState(11,1);
                }
                break;
            case 21: //player combo2
            case 22: //player combo3
                if(Controller.flightStage || Controller.usePower(2)){
                    if(isAnimDone()){
                        if(Controller.flightStage){
                            setState(34,1);
                        }else{
                            setState(12,1);
                        }
                    }
                } else{
                    setState(11,1);
                }
                break;
            // Power drain. counter cycles the screen tint every two updates, with counter 1
            // clearing it and counter 3 setting red, until usePower(6) fails. The player then goes
            // through 25 with a vibration, then 23, and finally 0.
            case 24:
                counter++;
                if(counter%4==1){
                    Controller.setTint(0x00000000);
                }else if(counter%4==3){
                    Controller.setTint(0xff0000);
                }
                if(!Controller.usePower(6)){
                    setState(25,1);
                    SpriteWorld.addVibration(5);
                }
                break;
            case 25:
                if(isAnimDone())setState(23,1);
                break;
            case 26:
                // Every update spent in this state fires a shot 44 px ahead at the player's facing
                // side, as long as shots has a free slot.
                addShot((posX >>8)+ (flags[0]?-1:1)*44,(posY >>8)-45,flags[0]? -1:1);
                if(!Controller.usePower(10)){
                    setState(0,1);
                }
                break;
            case 27:
                if(wallBelow >=3){
                    Controller.special=false;
                    setState(28,1);
                }
                break;
            case 29:
                // Works like state 26, but the shot starts 38 px ahead and 54 px up, each update
                // costs usePower(5), and the state ends in flight state 12.
                addShot((posX >>8)+ (flags[0]?-1:1)*38,(posY >>8)-54,flags[0]? -1:1);
                if(!Controller.usePower(5)){
                    setState(12,1);
                }
                break;
            case 30:
                if(isAnimDone())setState(10,1);
                break;
            // Pickup animation. When it ends, the player goes to 34, 0 or 12 depending on the
            // flight stage and Controller.special.
            case 31:
                if(isAnimDone()){
                    if(Controller.flightStage){
                        setState(34,1);
                        break;
                    }
                    if(!Controller.special){
                        setState(0,1);
                    }else{
                        setState(12,1);
                    }
                    Controller.pickupId=-1;
                }
                break;
            // Flight-stage hover: up, down and side enter 36, 37 and 35, and each of those returns
            // here when its key is released.
            case 34:
                if(Controller.pickupId!=-1){
                    setState(31,1);
                    sprite.addEffect(posX >>8,posY >>8,-Controller.pickupId);
                    break;
                }
                if(isUpPressed(true)){
                    setState(36,1);
                }else if(isDownPressed(true)){
                    setState(37,1);
                }else if(isSidePressed(true)){
                    if(Controller.flightStage){
                        // In a flight stage, the left bound is released and the right bound is set
                        // to one screen width, 240 px, before the level's end.
                        SpriteWorld.setBounds(-1, GameFlags.levelSize[0]*GameFlags.tileWidth-240);
                    }
                    applyFlip(35,leadDistance);
                } else if(!Controller.flightStage && isSpecialPressed(true)){
                    setState(7,1);
                }
                break;
            case 35:
                if(!isSidePressed(true)){
                    // Releasing the side key also clears the left facing before the player hovers
                    // again.
                    setFacingLeft(false);
                    setState(34,1);
                }
                break;
            case 36:
                if(!isUpPressed(false)){
                    setState(34,1);
                }
                break;
            case 37:
                if(!isDownPressed(false)){
                    setState(34,1);
                }
                break;
        }
    }
    // stores a shot in the first free slot of shots
    private void addShot(int x,int y,int dir){
        // When all 30 slots are in use, the shot is dropped.
        for(int i=0;i<shots.length;i++){
            if(shots[i][0]!=0)continue;
            shots[i][0]=1;
            shots[i][1]=x;
            shots[i][2]=y;
            shots[i][3]=dir;
            break;
        }
    }

    /**
     * Active shots move 7 px per update in their direction while their x lies in the 240 px span
     * starting at xOffset; a shot found outside that span is freed instead of moved. A shot at x
     * 238 moving right with xOffset 0 reaches 245, and the next call frees it.
     */
    private void moveShots(int xOffset){
        for(int i=0;i<shots.length;i++){
            if(shots[i][0]!=1)continue;
            if(shots[i][1]>=xOffset && shots[i][1]<=(xOffset+240)){
                shots[i][1]+=shots[i][3]*7;
            }else shots[i][0]=0;
        }
    }

    /**
     * Tests the other actor's shots against this actor's body box. A shot covers 7 px to the right
     * of and 38 px below its x and y. The first shot that touches is freed and counts as one hit.
     */
    private boolean hitTestActor(Actor other){
        for(int i=0;i<shots.length;i++){
            if(other.shots[i][0]!=1)continue;
            if((other.shots[i][1]+7)>=((posX >>8)+hitbox[0]) && other.shots[i][1]<=((posX >>8)+hitbox[2])
                    && (other.shots[i][2]+38)>=((posY >>8)+hitbox[1]) && other.shots[i][2]<=((posY >>8)+hitbox[3])){
                other.shots[i][0]=0;
                return true;
            }
        }
        return false;
    }

    /**
     * Probes one pixel past each side and reports a wall on the side the actor faces. checkWallX
     * may also snap posX and record wallLeft and wallRight.
     */
    private boolean punchTestWalls(){
        if((checkWallX(-1,true) && flags[0]) || (checkWallX(1,true) && !flags[0])){
            return true;
        }
        return false;
    }

    private boolean snapToWall(){
        // Only acts when the last probe found solid on the side the actor faces: wallLeft when
        // facing left, wallRight when facing right.
        if(!(wallLeft ==3 && flags[0]) && !(wallRight ==3 && !flags[0]))return false;
        // blockX is the tile column 15 px beyond the facing edge, and frontX is the column next to
        // it on the actor's side.
        int blockX;
        if(flags[0])blockX = ((posX >>8)+hitbox[0]-15); else blockX = ((posX >>8)+hitbox[2]+15);
        blockX=blockX/ GameFlags.tileWidth;
        int frontX=blockX+(flags[0]?1:-1);
        int blockBottom = ((posY >>8)+hitbox[3])/ GameFlags.tileHeight;
        int blockTop = ((posY >>8)+hitbox[1])/ GameFlags.tileHeight;
        // Scans from one hitbox height above the top row down to the bottom row; with top row 4
        // and bottom row 6, that is rows 2 to 6. A solid tile in frontX ends the scan with false.
        // Only when the first solid tile in blockX lies on the top row itself is the actor moved,
        // beside the tile's near edge and one pixel above its top.
        for(int i=blockTop-(blockBottom-blockTop);i<=blockBottom;i++){
            if(GameFlags.tileAt(frontX,i)==3)return false;
            if(GameFlags.tileAt(blockX,i)==3){
                if(i==blockTop){
                    if(flags[0]){
                        posX = (((blockX+1)* GameFlags.tileWidth)<<8);
                    }else posX = ((blockX* GameFlags.tileWidth)-1)<<8;
                    posY = (((i* GameFlags.tileHeight)-1)<<8);
                    return true;
                } else return false;
            }
        }
        return false;
    }

    /**
     * Moves control to the actor at index, carrying over facing, position and leadX.
     * Controller.playerIndex must be updated before the lookup, because p is read through it. This
     * actor is then switched off by setting state to -1 directly.
     */
    public void switchTo(int index,int state){
        if(Controller.playerIndex ==index){
            setState(state,1);
            return;
        }
        Controller.playerIndex =index;
        Controller.controlled = Controller.playerIndex;
        Actor p=SpriteWorld.sprites[Controller.playerIndex];
        p.flags[0]=flags[0];
        p.flags[1]=flags[1];
        p.flags[2]=flags[2];
        p.flags[3]=flags[3];
        p.posX = posX;
        p.posY = posY;
        p.leadX = leadX;
        p.setState(state,1);
        // The old actor keeps its facing but loses flags[2] and flags[3], so update ignores it
        // from now on.
        flags[2]=false;
        flags[3]=false;
        this.state =-1;
    }
    /**
     * Behaviour of kind 3. States 0 to 14 wait to be touched, and touching one collects pickup
     * (state / 3, state % 3) and moves it to state + 15. With state 7, that is collectPickup(2, 1)
     * and state 22. States above 14 switch the actor off once their animation ends.
     */
    public void aiPickup(){
        switch((this.state <=14?0:1)){
            case 0:
                if(canReachActor()){
                    Controller.collectPickup(this.state /3,this.state %3);
                    setState(this.state +15,1);
                    // Plays a one-time tip, only for pickups whose counter is not 0.
                    if(counter!=0 && !Controller.seenTips[5]){
                        Controller.playSound(25);
                        Controller.seenTips[5]=true;
                    }
                }
                // Pickups with counter 0 vanish once their box lies wholly more than 50 px past
                // either side of the view, or wholly above or below its vertical span.
                if(counter==0 && ((posX >>8)+hitbox[0] >=(SpriteWorld.cameraX +240+50) || (posX >>8)+hitbox[2] <=SpriteWorld.cameraX -50
                    || (posY >>8)+hitbox[1]>=(SpriteWorld.cameraY +320) || (posY >>8)+hitbox[3] <=SpriteWorld.cameraY)){
                    flags[3]=false;
                }
                break;
            case 1:
                if(isAnimDone()){
                    flags[3]=false;
                }
                break;
        }
    }
    /**
     * The view is 240 px wide and 320 px tall, starting at cameraX and cameraY. Edges are
     * inclusive, so a box touching the border counts as on screen.
     */
    public boolean onScreen(Actor other){
        if(((other.posX >>8)+other.hitbox[0])<=(SpriteWorld.cameraX +240) && ((other.posX >>8)+other.hitbox[2])>=SpriteWorld.cameraX
                && ((other.posY >>8)+other.hitbox[1])<=(SpriteWorld.cameraY +320) && ((other.posY >>8)+other.hitbox[3])>=SpriteWorld.cameraY)
            return true;
        return false;
    }
    /**
     * The same test with the view grown by 120 px on each side and 160 px above and below, which
     * is half the view's size each way.
     */
    public boolean nearScreen(Actor other){
        if(((other.posX >>8)+other.hitbox[0])<=(SpriteWorld.cameraX +240+120) && ((other.posX >>8)+other.hitbox[2])>=(SpriteWorld.cameraX-120)
                && ((other.posY >>8)+other.hitbox[1])<=(SpriteWorld.cameraY +320+160) && ((other.posY >>8)+other.hitbox[3])>=(SpriteWorld.cameraY-160))
            return true;
        return false;
    }

    /**
     * Returns false without doing anything when the actor is off, when frame is -1, when a
     * non-player outside mode 1 lies beyond nearScreen, or when the level is exiting. Otherwise it
     * runs one tick and returns true.
     */
    public boolean update(int xOff,int yOff){
        if(!flags[3])return false;
        if(frame ==-1)return false;
        if(kind>=1){
            if(mode !=1 && !nearScreen(this))return false;
        }
        if(Controller.exiting)return false;
        if(invulnTime >0)invulnTime--;
        if(comboWindow >0)comboWindow--;
        switch(kind){
            case 0:
                // The player moves its shots and then falls through to moveStep like the kinds
                // listed after it. Kinds absent from this list never move by velocity.
                moveShots(SpriteWorld.cameraX);
            case 2:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 23:
            case 24:
            case 25:
                moveStep(false);
                break;
        }

        // Acceleration is added after the move, so it changes the next update's step.
        velX +=accelX;
        velY +=accelVel;
        if(velY >4096)velY =4096;

        // The AI runs after movement, so it sees the wall fields set by this update's moveStep.
        switch(kind){
            case 0: //player
                updateAI();
                break;
            case 1:
                aiTrigger();
                break;
            case 2:
            case 18:
                aiPatrol();
                break;
            case 3:
                aiPickup();
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                aiLunge();
                break;
            case 8:
            case 11:
            case 16:
                aiCharge();
                break;
            case 9:
                aiBoss();
                break;
            case 10:
            case 17:
                aiPatrolWide();
                break;
            case 12:
                aiJumper();
                break;
            case 13:
            case 14:
            case 15:
                aiHurt();
                break;
            case 19:
                aiContact();
                break;
            case 21:
                aiHandover();
                break;
            case 23:
                aiFighter();
                break;
            case 24:
                aiSpecial();
                break;
            case 25:
                aiWait();
                break;
            case 99:
                handleButtonMash();
                break;
        }
        return true;
    }
    /**
     * Probes the tile column at the left edge of the body box when vel is -1, or at the right edge
     * for any other vel, one pixel further out when check is true. Rows are scanned from bottom to
     * top, and the first solid tile (value 3) snaps posX so that the edge sits just outside that
     * tile. If tiles were 16 px wide, a left edge at pixel 33 would read column 2, and a hit would
     * move that edge to 48.
     */
    public boolean checkWallX(int vel,boolean check){
        int x0 = (posX >>8);
        int edgeX;
        if(vel==-1){
            edgeX = x0+hitbox[0];
            if(check)edgeX--;
        }else{
            edgeX = x0+hitbox[2];
            if(check)edgeX++;
        }
        int blockX;
        // A negative edge maps to column -1, because integer division would round it toward zero
        // into column 0.
        if(edgeX<0)blockX=-1; else blockX=edgeX/GameFlags.tileWidth;
        // The +1 means a top edge on the last pixel row of a tile leaves that tile row out of the
        // scan.
        int blockTop=(((posY >>8)+hitbox[1])+1)/ GameFlags.tileHeight;
        int blockBottom=((posY >>8)+hitbox[3])/ GameFlags.tileHeight;
        int xCol=0;
        for(int i=blockBottom;i>=blockTop;i--){
            xCol = GameFlags.tileAt(blockX, i);
            if(xCol ==3){
                // With vel 0, the snap goes to whichever side flags[0] faces, although the probe
                // itself used the right edge.
                if(vel==-1||(vel==0 && flags[0]))posX = (((blockX+1)* GameFlags.tileWidth) - hitbox[0]) <<8;
                else posX = (((blockX* GameFlags.tileWidth)-1) - hitbox[2]) <<8;
                // A hit forces the wall field to be recorded below, even when the caller passed
                // check false.
                check=true;
                break;
            }
        }
        if(check){
            if(vel==-1)wallLeft =xCol;
            else if(vel==1)wallRight =xCol;
        }
        // xCol holds the last tile read, so the result is true only when a solid tile stopped the
        // scan.
        return xCol ==3;
    }
    /**
     * Probes the tile row at the top edge when vel is below 0, or at the bottom edge when vel is
     * above 0, one pixel further out when check is true, across every column the box spans. Going
     * up, only value 3 blocks. Going down, any value of 3 or more counts as ground, except that
     * kind 12 lands only on 3. A hit snaps posY so the edge lies just outside the tile and records
     * wallUp or wallBelow; vel 0 neither snaps nor records.
     */
    public boolean checkWallY(int vel,boolean check){
        int blockLeft=((posX >>8)+hitbox[0])/ GameFlags.tileWidth;
        int blockRight=((posX >>8)+hitbox[2])/ GameFlags.tileWidth;
        int ya= (posY >>8);
        if(vel<0){
            ya += hitbox[1];
            if(check)ya--;
        }else if(vel>0){
            ya += hitbox[3];
            if(check)ya++;
        }
        int blockY = ya/ GameFlags.tileHeight;
        int yCol=0;
        for(int i=blockLeft;i<=blockRight;i++){
            yCol = GameFlags.tileAt(i, blockY);
            if(vel==-1 &&yCol !=3)continue;
            if(vel==1 && yCol <3)continue;
            if(kind==12 && vel==1 && yCol !=3)continue;
            if(vel==-1)posY = (((blockY+1)* GameFlags.tileHeight)-hitbox[1]) <<8;
            else if(vel==1)posY = (((blockY* GameFlags.tileHeight)-1) -hitbox[3]) <<8;
            check=true;
            break;
        }
        if(check){
            if(vel<0)wallUp=yCol;
            else if(vel>0)wallBelow=yCol;
        }
        // yCol is the last tile read: from the column that stopped the scan, or from the rightmost
        // column when nothing did.
        if(vel==-1)return yCol ==3;
        return yCol >=3;
    }
    /**
     * Moves by velX and velY in equal sub-steps so that no sub-step crosses a whole tile, testing
     * walls after each axis. The step count is the larger speed in tiles plus 1. With 16 px tiles
     * and velX 8192 (32 px), 8192 / 16 >> 8 = 2, giving 3 steps of 2730 each with the remainder
     * dropped. Returns false and leaves the wall fields untouched when ignoreVel is false and both
     * velocities are 0.
     */
    public boolean moveStep(boolean ignoreVel){
        if(!ignoreVel && velX ==0 && velY ==0)return false;
        int maxVel = Math.max(Math.abs(velX / GameFlags.tileWidth) >>8, Math.abs(velY / GameFlags.tileHeight) >>8)+1;
        int vx=velX/maxVel;
        int vy=velY/maxVel;
        // Cleared so that each field reflects only this move; any field still -1 at the end is
        // probed then.
        wallLeft =-1;wallRight =-1;wallUp=-1;wallBelow =-1;
        boolean co;
        // Non-player kinds first stop any velocity component that points into a wall they already
        // touch, and stop at minX and maxX when both are set. These probes can snap posX.
        if(kind>=1){
            if(flags[0]){
                co = checkWallX(-1,false);
                if(co && vx<0)vx=0;
                co = checkWallX(1,false);
                if(co && vx>0)vx=0;
                if(minX>0 && maxX>0){
                    if(posX>maxX && vx>0)vx=0;
                    if(posX<minX && vx<0)vx=0;
                }
            }else{
                co = checkWallX(1,false);
                if(co && vx>0)vx=0;
                co = checkWallX(-1,false);
                if(co && vx<0)vx=0;
                if(minX>0 && maxX>0){
                    if(posX<minX && vx<0)vx=0;
                    if(posX>maxX && vx>0)vx=0;
                }
            }
        }
        // In each sub-step X moves first and Y second; a blocked axis stays at 0 for the remaining
        // sub-steps.
        for(int i=0;i<maxVel;i++){
            posX +=vx;
            if(velX!=0){
                if(velX>0){
                    co = checkWallX(1,false);
                }else{
                    co = checkWallX(-1,false);
                }
                if(co)vx=0;
            }
            posY +=vy;
            if(velY !=0){
                if(velY >0){
                    co = checkWallY(1,false);
                } else{
                    co = checkWallY(-1,false);
                }
                if(co)vy=0;
            }
        }
        // vy is 0 after a vertical hit, or when velY is smaller than the step count. velY is
        // cleared in either case, and a downward move also clears accelVel, so vertical
        // acceleration stops on landing.
        if(vy==0){
            if(velY >0){
                accelVel=0;
            }
            velY =0;
        }

        // Ensures all four contact fields are current after each move, because the AI reads
        // wallBelow >= 3 as standing on ground.
        if (wallLeft == -1) {
            checkWallX(-1, true);
        }
        if (wallRight == -1) {
            checkWallX(1, true);
        }
        if (wallUp == -1) {
            checkWallY(-1, true);
        }
        if (wallBelow == -1) {
            checkWallY(1, true);
        }
        return true;
    }

    // pressed selects the newly pressed keys, otherwise the held keys are tested
    private boolean isAttackPressed(boolean pressed){
        // Attack, up, down, left and right still respond under controlLock for kind 99, the
        // button prompt that sets the lock. Every input helper is blocked once health is below 0
        // or the level is exiting.
        if(Controller.health >=0 && !Controller.exiting && (!Controller.controlLock || kind==99))return ((pressed?Controller.pressedKeys:Controller.heldKeys) & 0x4020)!=0;
        return false;
    }
    private boolean isDownPressed(boolean pressed){
        if(Controller.health >=0 && !Controller.exiting && (!Controller.controlLock  || kind==99))return ((pressed?Controller.pressedKeys:Controller.heldKeys) & 0x900)!=0;
        return false;
    }
    private boolean isUpPressed(boolean pressed){
        if(Controller.health >=0 && !Controller.exiting && (!Controller.controlLock  || kind==99))return ((pressed?Controller.pressedKeys:Controller.heldKeys) & 0x404)!=0;
        return false;
    }
    private boolean isLeftPressed(boolean pressed){
        if(Controller.health >=0 && !Controller.exiting && (!Controller.controlLock || kind==99))return ((pressed?Controller.pressedKeys:Controller.heldKeys) & 0x1010)!=0;
        return false;
    }
    private boolean isRightPressed(boolean pressed){
        if(Controller.health >=0 && !Controller.exiting && (!Controller.controlLock || kind==99))return ((pressed?Controller.pressedKeys:Controller.heldKeys) & 0x2040)!=0;
        return false;
    }
    // held selects the held keys, otherwise the newly pressed keys are tested
    private boolean isSidePressed(boolean held){
        // Unlike the helpers above, side, action and special stay blocked under controlLock even
        // for kind 99, and side also reads false in menus.
        if(Controller.inMenu())return false;
        if(Controller.health >=0 && !Controller.exiting && !Controller.controlLock)return ((held?Controller.heldKeys:Controller.pressedKeys) & 0x3050)!=0;
        return false;
    }
    private boolean isActionPressed(boolean held){
        if(Controller.health >=0 && !Controller.exiting && !Controller.controlLock)return ((held?Controller.heldKeys:Controller.pressedKeys) & 0x80)!=0;
        return false;
    }
    private boolean isSpecialPressed(boolean held){
        if(Controller.health >=0 && !Controller.exiting && !Controller.controlLock)return ((held?Controller.heldKeys:Controller.pressedKeys) & 0x200)!=0;
        return false;
    }


    /**
     * Turning also mirrors the velocity, the X acceleration, leadX and the hitbox, so the
     * motion carries on relative to the new facing. Setting the facing it already has changes
     * nothing.
     */
    public void setFacingLeft(boolean left){
        if(flags[0]== left)return;
        flags[0]= left;
        velX =-velX;
        accelX =-accelX;
        leadX =-leadX;
        updateHitBox();
    }

    /**
     * Keeps the speed and sets only its sign. Unlike setFacingLeft, it leaves facing, acceleration
     * and hitbox unchanged.
     */
    public void setVelocityDirection(boolean left){
        if(left)velX =-Math.abs(velX);
        else velX =Math.abs(velX);
    }

    /**
     * Velocity is left as it was.
     */
    void clearPosition(){
        posX =0; posY =0; accelX =0;accelVel =0;
    }

    /**
     * Enters a state. It clears animDone and stateCounter, restarts the frame list and refreshes
     * the hitbox; when bit 0 of applyMotion is set, it also loads four motion values. Entering the
     * current state again restarts it, which updateAI uses after turning. State -1 sets frame and
     * animIndex to -1, which update and advanceFrame treat as off.
     */
    void setState(int state,int applyMotion){
        stateCounter=0;
        animDone=false;
        this.state = state;
        if(this.state ==-1){
            frame =-1; animIndex =-1;
            updateHitBox();
        } else{
            animIndex =0; frameIdx =0;
            frame = sprite.getFrame(this.state, animIndex);
            loop = false;
            updateHitBox();
            if((applyMotion&1)>0){
                // motion holds four ints per state (velX, velY, accelX and accelVel), so state 5
                // reads entries 20 to 23. The X values flip with flags[0] and the Y values with
                // flags[1].
                velX = sprite.motion[this.state *4+0];
                if(flags[0]) velX =-velX;
                velY = sprite.motion[this.state *4+1];
                if(flags[1]) velY =-velY;
                accelX = sprite.motion[this.state *4+2];
                if(flags[0]) accelX =-accelX;
                accelVel = sprite.motion[this.state *4+3];
                if(flags[1]) accelVel =-accelVel;
            }
        }
    }

    /**
     * Each frame has 8 bytes in hitboxData: the body box as left, top, right and bottom, then the
     * attack box in the same order. Facing left mirrors the body, so the new left is the negated
     * right, and a body from -10 to 6 becomes -6 to 10. Without a frame or box data, the box stays
     * all zero.
     */
    int[] updateHitBox(){
        for(int i=0;i<4;i++)hitbox[i]=0;
        byte[] hitboxData = sprite.hitboxData;
        if(frame ==-1 || hitboxData==null)return hitbox;
        frame &=0xff;
        hitbox[1]=(hitboxData[frame *8+1]); hitbox[3]=(hitboxData[frame *8+3]);
        if(flags[0]){
            hitbox[0]=(byte)-(hitboxData[frame *8+2]); hitbox[2]=(byte)-(hitboxData[frame *8+0]);
        }else{
            hitbox[0]=(hitboxData[frame *8+0]); hitbox[2]=(hitboxData[frame *8+2]);
        }
        return hitbox;
    }

    /**
     * True when the horizontal distance to the player is under 360 px.
     */
    boolean isNearPlayerX(){
        return ((Math.abs(posX - SpriteWorld.sprites[Controller.playerIndex].posX)>>8)<360);
    }
    /**
     * dist is in fixed point: 7680 is 30 px and 22 * 1024 is 88 px.
     */
    boolean isWithinX(int dist){
        return (Math.abs(posX - SpriteWorld.sprites[Controller.playerIndex].posX)<=dist);
    }
    boolean isWithinY(int dist){
        return (Math.abs(posY - SpriteWorld.sprites[Controller.playerIndex].posY)<=dist);
    }
    /**
     * True when the tile one pixel below the feet, extra px beyond the chosen side, is solid (3)
     * and that side of the body is not against a wall. The right-side probe is refused at or
     * beyond the level's right end, levelSize[0] tiles from the start. The wall check can snap
     * posX.
     */
    public boolean canLedgeGrab(boolean touchingRight,int extra){
        int ya = ((posY >>8)+hitbox[3]); ya++;
        ya=ya/GameFlags.tileHeight;
        int x;
        if(!touchingRight) {
            x = ((posX >>8)+hitbox[0]-extra);
        }else{
            x = ((posX >>8)+hitbox[2]+extra);
            if(((posX >>8)+hitbox[2]+extra)>=(GameFlags.levelSize[0]*GameFlags.tileWidth))return false;
        }
        x=x/GameFlags.tileWidth;
        int co = GameFlags.tileAt(x, ya);
        if(co !=3)return false;
        if(touchingRight){
            if(checkWallX(1,false))return false;
        }else if(checkWallX(-1,false))return false;
        return true;
    }

    /**
     * Behaviour of kind 1, which update never moves and draw never shows. Nothing runs during a
     * transition. The touch cases clear flags[3] after firing once.
     */
    public void aiTrigger(){
        if(Controller.inTransition())return;
        Actor player = SpriteWorld.sprites[Controller.playerIndex];
        switch(state){
            case 0:
                if(player.state <=1){
                    if(canReachActor()){
                        // hitPoints holds the sound id here. It plays only while the player is in
                        // state 0 or 1.
                        Controller.playSound(hitPoints);
                        flags[3]=false;
                    }
                }
                break;
            case 1:
                if(canReachActor()){
                    // Adds counter to reserve, which defeated patrol enemies with links[1] above 0
                    // count down again.
                    Controller.reserve+=counter;
                    for(int i=0;i<idx.length;i++){
                        if(idx[i]>0){
                            SpriteWorld.sprites[idx[i]].flags[3]=true;
                            // Each listed actor starts just outside the view, at the left edge
                            // when side is 1 and at the right edge otherwise, spaced 8 px per
                            // slot; slot 2 on the right starts at cameraX + 256. Its minX and maxX
                            // become the current view.
                            int side= Draw.random(2);
                            SpriteWorld.sprites[idx[i]].flags[0]=side==1;
                            SpriteWorld.sprites[idx[i]].posX = ((side==1?(SpriteWorld.cameraX -(i*8)):(240+SpriteWorld.cameraX +(i*8)))<<8);
                            SpriteWorld.sprites[idx[i]].minX= SpriteWorld.cameraX <<8;
                            SpriteWorld.sprites[idx[i]].maxX = ((SpriteWorld.cameraX +240)<<8);
                        }
                    }
                    if(hitPoints >0)Controller.playSound(hitPoints);
                    SpriteWorld.setBounds(-1, -1);
                    flags[3]=false;
                }
                break;
            case 2:
                if(canReachActor()){
                    flags[3]=false;
                    Controller.levelComplete =true;
                }
                break;
            case 3:
                // Hands control back in two steps. The first update points Controller.controlled
                // at the player; later updates wait for Controller.switching to clear, then unlock
                // input and switch this actor off.
                if(Controller.controlled != Controller.playerIndex){
                    Controller.controlled = Controller.playerIndex;
                } else if(!Controller.switching){
                    Controller.controlLock =false;
                    if(links[1] ==1)Controller.exiting = true;
                    flags[3]=false;
                }
                break;
            case 20:
                // Locks input and gives control to links[0], then waits for switching to finish
                // before moving to 3.
                Controller.controlLock =true;
                if(Controller.controlled != links[0]){
                    Controller.controlled = links[0];
                } else if(!Controller.switching) setState(3,1);
                break;
        }
    }

    /**
     * Kind 19 only deals damage. collidesWith tests this actor's attack box against the player's
     * body, so a frame with a zero-width attack box never hurts.
     */
    public void aiContact(){
        Actor player = SpriteWorld.sprites[Controller.playerIndex];
        if(player.collidesWith(this) && canInteract(player)){
            player.applyDamage(10,player.posX <posX);
            player.sprite.addEffect((player.posX >>8),(player.posY>>8)+player.hitbox[1],10);
        }
    }

    /**
     * Behaviour of kind 21, a sequence of control handovers. States 4 and 6 give control to
     * links[0] and go on to 1 and 3. When their animations end, 1 and 3 hand control back through
     * 5 and 7, which lead to 2 and 0. State 9 waits for an attack while the player is in reach.
     */
    public void aiHandover(){
        switch(state){
            case 1:
                pushPlayer();
                if(isAnimDone()){
                    setState(5,1);
                    // In phase 2, the end of state 1 also exits the level.
                    if(Controller.phase == 2)Controller.exiting = true;
                }
                break;
            case 2:
                // Plays a sound on each update in which the player pushes against this actor while
                // holding a side key.
                if(pushPlayer() && isSidePressed(true)){
                    Controller.playSound(18);
                }
                break;
            case 3:
                pushPlayer();
                if(isAnimDone())setState(7,1);
                break;
            case 4:
                Controller.controlLock =true;
                if(Controller.controlled != links[0]){
                    Controller.controlled = links[0];
                } else if(!Controller.switching){
                    setState(1,1);
                }
                break;
            case 5:
                if(Controller.controlled != Controller.playerIndex){
                    Controller.controlled = Controller.playerIndex;
                } else if(!Controller.switching){
                    Controller.controlLock =false;
                    setState(2,1);
                }
                break;
            case 6:
                Controller.controlLock =true;
                if(Controller.controlled != links[0]){
                    Controller.controlled = links[0];
                } else if(!Controller.switching) setState(3,1);
                break;
            case 7:
                if(Controller.controlled != Controller.playerIndex){
                    Controller.controlled = Controller.playerIndex;
                } else if(!Controller.switching){
                    Controller.controlLock =false;
                    setState(0,1);
                }
                break;
            case 9:
                if(canReachActor()){
                    // The sound plays once per approach: animQueued stays set while the player is
                    // in reach and clears when they leave. The first time uses sound 19 and later
                    // times use 26.
                    if(!animQueued){
                        if(!Controller.seenTips[6]){
                            Controller.playSound(19);
                            Controller.seenTips[6]=true;
                        }else Controller.playSound(26);
                        animQueued =true;
                    }
                    if(isAttackPressed(false)){
                        if(links[0] >=0)SpriteWorld.sprites[links[0]].setState(6,1);
                        Controller.controlLock =true;
                        setState(8,1);
                    }
                }else animQueued=false;
                break;
        }
    }

    /**
     * Behaviour of kinds 13 to 15: contact damage 10 and, in state 0, hit tests and pushing.
     * tryHitActor leaves these kinds in their state, so only pushPlayer moving the player leads to
     * state 1. The actor then switches off at the end of that animation.
     */
    private void aiHurt(){
        Actor player = SpriteWorld.sprites[Controller.playerIndex];
        if(player.collidesWith(this) && canInteract(player)){
            player.applyDamage(10,player.posX <posX);
            player.sprite.addEffect((player.posX >>8),(player.posY>>8)+player.hitbox[1],10);
        }
        switch(state){
            case 0:
                tryHitActor(player);
                if(pushPlayer()){
                    setState(1,1);
                }
                break;
            case 1:
                if(animDone)flags[3]=false;
                break;
        }
    }

    /**
     * Behaviour of kinds 8, 11 and 16. State 0 waits for the player to be within 30 px across, at
     * a greater posY, and within 200 px vertically. State 1 then counts updates after its
     * animation until moveTime passes 12, and starts 2. State 2 hurts on contact until landing on
     * ground, and 3 switches the actor off.
     */
    public void aiCharge(){
        Actor player=SpriteWorld.sprites[Controller.playerIndex];
        switch(state){
            case 0:
                if(isWithinX(7680) && player.posY>posY && isWithinY(50*1024)){
                    SpriteWorld.addVibration(6);
                    setState(1,1);
                }
                break;
            case 1:
                if(isAnimDone()){
                    moveTime++;
                    if(moveTime>12){
                        SpriteWorld.addVibration(0);
                        setState(2,1);
                        if(!Controller.seenTips[2]){
                            Controller.playSound(7);
                            Controller.seenTips[2]=true;
                        }
                        moveTime=0;
                    }
                }
                break;
            case 2:
                if(player.collidesWith(this) && canInteract(player)){
                    player.applyDamage(10,player.posX <posX);
                    player.sprite.addEffect((player.posX >>8),(player.posY>>8)+player.hitbox[1],5);
                }
                if(wallBelow >=3){
                    setState(3,1);
                    SpriteWorld.addVibration(6);
                }
                break;
            case 3:
                if(isAnimDone()){
                    flags[2]=false;
                    flags[3]=false;
                }break;
        }
    }

    /**
     * Behaviour of kind 24, with contact damage 30. State 0 turns toward the player and attacks
     * with 2 or 3 after more than 10 updates in range, or walks in 1 after more than 6 updates out
     * of range. tryHitActor enters defeat state 6 and brings sprites[2] in. State 6 waits until
     * that actor is within 32 px, and 7 waits 33 updates before leading the player through state
     * 33 to the level's end.
     */
    private void aiSpecial(){
        Actor player = SpriteWorld.sprites[Controller.playerIndex];
        if(player.collidesWith(this) && canInteract(player)){
            player.applyDamage(30,player.posX <posX);
            player.sprite.addEffect((player.posX >>8),(player.posY>>8)+player.hitbox[1],30);
        }
        switch(state){
            case 0:
                if(!tryHitActor(player) && isAnimDone()){
                    if(isNearPlayerX()){
                        if(!isFacingActor(player))setFacingLeft(!flags[0]);
                        if(isInRangeOf(50,50)){
                            moveTime++;
                            if(moveTime>10){
                                if(!Controller.controlLock)setState(Draw.random(2) +2, 1);
                                moveTime=0;
                            }
                        }else{
                            waitCount++;
                            if(waitCount>6){
                                setState(1,1);
                                waitCount=0;
                            }
                        }
                    }
                }
                break;
            case 1:
                if(!tryHitActor(player) && isNearPlayerX()){
                    if(isInRangeOf(50,50)){
                        setState(0,1);
                    }else if(!isFacingActor(player)){
                        setFacingLeft(!flags[0]);
                        setState(0,1);
                    }else if(isPastBoundary()){
                        setFacingLeft(!flags[0]);
                        setState(0,1);
                    }
                }
                break;
            case 2:
            case 4:
                if(isAnimDone()){
                    setState(0,1);
                }
                break;
            case 3:
                tryHitActor(player);
                if(isAnimDone()){
                    // State 3 leads to 4, which returns to 0 after its animation.
                    setState(state +1,1);
                }
                break;
            case 5:
                tryHitActor(player);
                if(isAnimDone()){
                    setState(0,1);
                }
                break;
            case 6:
                if(isAnimDone()){
                    if(Math.abs(posX -SpriteWorld.sprites[2].posX)<=8192){
                        setState(7,1);
                        SpriteWorld.sprites[2].setState(8,1);
                        Controller.playSound(24);
                        moveTime=0;
                    }
                }
                break;
            case 7:
                moveTime++;
                if(moveTime>32){
                    if(player.state==0){
                        player.setFacingLeft(false);
                        player.setState(33,1);
                    }
                    else if(player.state==33){
                        Controller.levelComplete =true;
                        flags[3]=false; sprite.active =false;
                        SpriteWorld.sprites[2].flags[3] =false;
                        Controller.controlLock=false;
                    }
                }
                break;
        }
    }
    /**
     * Ranges are in pixels; isFacingActor must also hold.
     */
    private boolean isInRangeOf(int xRange,int yRange){
        Actor player=SpriteWorld.sprites[Controller.playerIndex];
        if(isWithinX(xRange << 8) && isWithinY(yRange<<8) && isFacingActor(player))
            return true;
        return false;
    }
    /**
     * True when this actor is left of the other and flags[0] is set, or when it is not left of it
     * (equal positions included) and flags[0] is clear.
     */
    private boolean isFacingActor(Actor otherActor){
        boolean left = (posX -otherActor.posX) <0;
        if((left?flags[0]:!flags[0]))
            return true;
        return false;
    }
    /**
     * Player states in which contact damage is skipped: 4 to 7, 9 to 11, 16 to 18, 24, and 26 to
     * 33. For example, a player in state 16, which applyDamage sets, can't be hit again until it
     * leaves that state.
     */
    private boolean canInteract(Actor other){
        if((other.state>=4&&other.state<=7) || (other.state>=9&&other.state<=11) || (other.state>=16&&other.state<=18) || (other.state>=26&&other.state<=33) || other.state==24)return false;
        return true;
    }

    /**
     * Inclusive: a posX equal to minX already counts when flags[0] is clear.
     */
    private boolean isPastBoundary(){
        if((posX <=minX && !flags[0]) || (posX >=maxX && flags[0]))
            return true;
        return false;
    }

    /**
     * Chosen by Controller.slot / 4: slots 0 to 3 give 5, 4 to 7 give 10, 8 to 11 give 20, 12 to
     * 15 give 30, and any other slot gives 0. Used as contact damage by the patrol kinds.
     */
    private int attackRange(){
        switch(Controller.slot/4){
            case 0:
                return 5;
            case 1:
                return 10;
            case 2:
                return 20;
            case 3:
                return 30;
        }
        return 0;
    }
    /**
     * Same slot groups, giving 8, 15, 30 and 50; loadFromData uses this as starting hit points.
     */
    private int attackRangeHigh(){
        switch(Controller.slot/4){
            case 0:
                return 8;
            case 1:
                return 15;
            case 2:
                return 30;
            case 3:
                return 50;
        }
        return 0;
    }

    /**
     * Behaviour of kinds 2 and 18, with attackRange() contact damage. After more than 6 updates
     * near the player, state 0 attacks with 2 when within 36 by 50 px, or walks in 1 otherwise.
     * State 1 walks until in range or past a boundary. tryHitActor sends the actor to 3, or to
     * defeat state 4.
     */
    private void aiPatrol(){
        Actor player = SpriteWorld.sprites[Controller.playerIndex];
        if(!Controller.seenTips[0] && onScreen(this)){
            Controller.playSound(2);
            Controller.seenTips[0]=true;
        }
        if(player.collidesWith(this) && canInteract(player)){
            player.applyDamage(attackRange(),player.posX <posX);
            player.sprite.addEffect((player.posX >>8),(player.posY>>8)+player.hitbox[1],attackRange());
        }
        switch(state){
            case 0:
                pushPlayer();
                if(!tryHitActor(player) && isAnimDone()){
                    if(isNearPlayerX()){
                        moveTime++;
                        if(isInRangeOf(36,50)){
                            if(moveTime>6){
                                if(!Controller.controlLock)setState(2,1);
                                moveTime=0;
                            }
                        }else{
                            if(moveTime>6){
                                setState(1,1);
                                moveTime=0;
                            }
                        }
                    }
                }
                break;
            case 1:
                pushPlayer();
                if(!tryHitActor(player) && isNearPlayerX()){
                    if(isInRangeOf(36,50)){
                        setState(0,1);
                    }else if(isPastBoundary()){
                        setFacingLeft(!flags[0]);
                        setState(0,1);
                    }
                }
                break;
            case 2:
            case 3:
                pushPlayer();
                tryHitActor(player);
                if(isAnimDone()){
                    setState(0,1);
                }
                break;
            case 4:
                if(animDone){
                    flags[3]=false;    //die
                    flags[2]=false;
                    sprite.active=false;
                    // Defeats of actors with links[1] above 0 count down reserve. Reaching 0 plays
                    // a tip once and resets the camera bounds.
                    if(links[1]>0){
                        Controller.reserve--;
                        if(Controller.reserve ==0){
                            if(!Controller.seenTips[3]){
                                Controller.playSound(5);
                                Controller.seenTips[3]=true;
                            }
                            SpriteWorld.resetBounds();
                        }
                    }
                    // While tip 1 is unseen, the drop always spawns and the tip is marked; after
                    // that, spawnMinion's 70 percent roll applies.
                    if(!Controller.seenTips[1]){
                        Controller.playSound(3);
                        Controller.seenTips[1]=true;
                        spawnMinion(links[0],false,1);
                    }else spawnMinion(links[0],true,1);
                    if(!Controller.seenTips[4]){
                        Controller.playSound(17);
                        Controller.seenTips[4]=true;
                    }
                }
                break;
            case 5:
                // State 5 ends only when pushPlayer moves the player, and then plays defeat state
                // 4.
                tryHitActor(player);
                if(pushPlayer()){
                    setState(4,1);
                }
                break;
        }
    }

    /**
     * Same as aiPatrol, but with a reach of 80 px, waits of more than 10 updates and drops of
     * spawnType 2. It has no state 5 and no reserve tip.
     */
    private void aiPatrolWide(){
        Actor player = SpriteWorld.sprites[Controller.playerIndex];
        if(!Controller.seenTips[0] && onScreen(this)){
            Controller.playSound(2);
            Controller.seenTips[0]=true;
        }
        if(player.collidesWith(this) && canInteract(player)){
            player.applyDamage(attackRange(),player.posX <posX);
            player.sprite.addEffect((player.posX >>8),(player.posY>>8)+player.hitbox[1],attackRange());
        }
        switch(state){
            case 0:
                pushPlayer();
                if(!tryHitActor(player) && isAnimDone()){
                    if(isNearPlayerX()){
                        moveTime++;
                        if(isInRangeOf(80,50)){
                            if(moveTime>10){
                                if(!Controller.controlLock)setState(2,1);
                                moveTime=0;
                            }
                        }else{
                            if(moveTime>10){
                                setState(1,1);
                                moveTime=0;
                            }
                        }
                    }
                }
                break;
            case 1:
                pushPlayer();
                if(!tryHitActor(player) && isNearPlayerX()){
                    if(isInRangeOf(80,50)){
                        setState(0,1);
                    }else if(isPastBoundary()){
                        setFacingLeft(!flags[0]);
                        setState(0,1);
                    }
                }
                break;
            case 2:
            case 3:
                pushPlayer();
                tryHitActor(player);
                if(isAnimDone()){
                    setState(0,1);
                }
                break;
            case 4:
                if(animDone){
                    flags[3]=false;    //die
                    flags[2]=false;
                    sprite.active=false;
                    if(links[1]>0){
                        Controller.reserve--;
                        if(Controller.reserve ==0)SpriteWorld.resetBounds();
                    }
                    if(!Controller.seenTips[1]){
                        Controller.playSound(3);
                        Controller.seenTips[1]=true;
                        spawnMinion(links[0],false,2);
                    }else spawnMinion(links[0],true,2);
                    if(!Controller.seenTips[4]){
                        Controller.playSound(17);
                        Controller.seenTips[4]=true;
                    }
                }
                break;
        }
    }

    /**
     * Behaviour of kinds 4 to 7, with contact damage 5; these kinds keep their stored hit points.
     * State 0 waits until the player is within 88 px on both axes, turns, and plays 1 into 2.
     * State 2 attacks with 3 after more than 6 updates within 88 by 50 px. Hits lead to 4, and
     * defeat leads to 5, which spawns a drop subject to the 70 percent roll.
     */
    private void aiLunge(){
        Actor player = SpriteWorld.sprites[Controller.playerIndex];
        if(player.collidesWith(this) && canInteract(player)){
            player.applyDamage(5,player.posX <posX);
            player.sprite.addEffect((player.posX >>8),(player.posY>>8)+player.hitbox[1],5);
        }
        switch(state){
            case 0:
                if(isWithinX(22*1024) && isWithinY(22*1024)){
                    if(!isFacingActor(player))setFacingLeft(!flags[0]);
                    setState(1,1);
                }
                break;
            case 1:
                pushPlayer();
                if(isAnimDone())setState(2,1);
                break;
            case 2:
                pushPlayer();
                if(!tryHitActor(player) && isAnimDone() && isNearPlayerX()){
                    moveTime++;
                    if(isInRangeOf(88,50)){
                        if(moveTime>6){
                            if(!Controller.controlLock)setState(3,1);
                            moveTime=0;
                        }
                    }
                }
                break;
            case 3:
                pushPlayer();
                if(isAnimDone()){
                    setState(2,1);
                }
                break;
            case 4:
                pushPlayer();
                tryHitActor(player);
                if(isAnimDone()){
                    setState(2,1);
                }
                break;
            case 5:
                if(animDone){
                    flags[3]=false;    //die
                    flags[2]=false;
                    sprite.active=false;
                    spawnMinion(links[0],true,2);
                }
                break;
        }
    }
    /**
     * Activates sprites[spID] at this actor's position. A spID of 0 or below does nothing. With
     * randomChance, a roll of 70 or more cancels the spawn. A size roll below 10 gives column 2,
     * below 30 gives column 1, and anything else column 0. The state is movementType*3 + column:
     * spawnType 1 uses rows 0 and 2, the others rows 1, 3 and 4. The result is never above 14,
     * which for a kind 3 actor is the waiting range of aiPickup.
     */
    private void spawnMinion(int spID,boolean randomChance,int spawnType){
        if(spID <=0)return;
        if(randomChance){
            if(Draw.random(100)>=70)return;
        }
        Actor ac=SpriteWorld.sprites[spID];
        ac.flags[0]=false;
        ac.flags[1]=false;
        ac.flags[2]=true;
        ac.flags[3]=true;
        ac.posX =posX;
        ac.posY =posY;
        int stateID;
        int size = Draw.random(100);
        if(size < 10){
            stateID =2;
        }else if(size < 30){
            stateID =1;
        }else stateID =0;
        int movementType;
        if(spawnType==1){
            movementType = (Draw.random(2)==0?0:2);
        }else{
            movementType = (Draw.random(2)==0?1:(Draw.random(2)==0?3:4));
        }
        ac.setState((movementType*3)+stateID,1);
    }

    /**
     * Behaviour of kind 25, with contact damage 30. After more than 6 updates near the player,
     * state 0 turns and picks 6 within 38 px, 2 within 52 px, or walks in 1. State 6 runs into 7
     * and 2 into 3, and both return to 0. tryHitActor sends the actor to 4, sometimes 6, or defeat
     * state 5.
     */
    private void aiWait(){
        Actor player = SpriteWorld.sprites[Controller.playerIndex];
        if(player.collidesWith(this) && canInteract(player)){
            player.applyDamage(30,player.posX <posX);
            player.sprite.addEffect((player.posX >>8),(player.posY>>8)+player.hitbox[1],30);
        }

        switch(state){
            case 0:
                pushPlayer();
                if(!tryHitActor(player) && isAnimDone()){
                    if(isNearPlayerX()){
                        if(!isFacingActor(player))setFacingLeft(!flags[0]);
                        moveTime++;
                        if(isInRangeOf(38,50)){
                            if(moveTime>6){
                                if(!Controller.controlLock)setState(6,1);
                                moveTime=0;
                            }
                        }else if(isInRangeOf(52,50)){
                            if(moveTime>6){
                                if(!Controller.controlLock)setState(2,1);
                                moveTime=0;
                            }
                        }else{
                            if(moveTime>6){
                                setState(1,1);
                                moveTime=0;
                            }
                        }
                    }
                }
                break;
            case 1:
                pushPlayer();
                if(!tryHitActor(player) && isNearPlayerX()){
                        if(isWithinX(52*256) && isWithinY(50*256)){
                            setState(0, 1);
                        }else if(!isFacingActor(player)){
                            setFacingLeft(!flags[0]);
                            setState(0, 1);
                        }else if(isPastBoundary()){
                            setFacingLeft(!flags[0]);
                            setState(0,1);
                        }
                    }
                break;
            case 2:
                pushPlayer();
                if(isAnimDone())setState(3,1);
                break;
            case 3:
                if(isAnimDone())setState(0,1);
                break;
            case 4:
                tryHitActor(player);
                pushPlayer();
                if(isAnimDone()){
                    setState(0,1);
                }
                break;
            case 5:
                // Because animDone stays set, when tip 7 is unseen the first update plays the
                // sound and marks the tip, and the next update completes the level.
                if(!animDone)break;
                if(!Controller.seenTips[7]){
                    Controller.playSound(27);
                    Controller.seenTips[7] = true;
                } else{
                    flags[3] = false;
                    sprite.active = false;
                    Controller.levelComplete = true;
                }
                break;
            case 6:
                pushPlayer();
                if(isAnimDone())setState(7,1);
                break;
            case 7:
                pushPlayer();
                if(isAnimDone())setState(0,1);
                break;
        }
    }

    /**
     * Behaviour of kind 99, the button prompt. The state names the expected input: 0 up, 1
     * left, 2 down, 3 right, 4 attack. Each correct press rerolls the prompt. Once the count
     * exceeds roster entry 5, the placeholder gets roster entry 1 or 3. Any other press ends the
     * prompt with entry 2 or 4. The choice between the two entries depends on whether the player
     * and the placeholder face the same way. A roster record holds 6 ints per slot, and entry 0 is
     * the prompt actor's index.
     */
    public void handleButtonMash(){
        Actor player = SpriteWorld.sprites[Controller.playerIndex];
        // Drawn on every update, but used only to pick the next prompt after a correct press; the
        // next prompt can repeat the same direction.
        int rand = Draw.random(5);
        switch(state){
            case 0:
                if(isUpPressed(true)){
                    moveTime++;
                    // Success needs more correct presses than roster entry 5: with 4 there, the
                    // fifth correct press ends the prompt.
                    if(moveTime>Controller.roster[(Controller.slot *6)+5]){
                        moveTime=0;
                        if(player.flags[0]==SpriteWorld.placeholderSprite.flags[0]){
                            SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+1],1);
                        }else{
                            SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+3],1);
                        }
                        player.flags[3]=false;
                        flags[3]=false;
                        Controller.controlLock=false;
                    }else setState(rand,1);
                }else if(Controller.pressedKeys !=0){
                    if(player.flags[0]==SpriteWorld.placeholderSprite.flags[0]){
                        SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+2],1);
                    }else{
                        SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+4],1);
                    }
                    player.flags[3]=false; flags[3]=false; Controller.controlLock =false;
                }
                break;
            case 1:
                if(isLeftPressed(true)){
                    moveTime++;
                    if(moveTime>Controller.roster[(Controller.slot *6)+5]){
                        moveTime=0;
                        if(player.flags[0]==SpriteWorld.placeholderSprite.flags[0]){
                            SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+1],1);
                        }else{
                            SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+3],1);
                        }
                        player.flags[3]=false;
                        flags[3]=false; Controller.controlLock =false;
                    }else setState(rand,1);
                }else if(Controller.pressedKeys !=0){
                    if(player.flags[0]==SpriteWorld.placeholderSprite.flags[0]){
                        SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+2],1);
                    }else{
                        SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+4],1);
                    } player.flags[3]=false; flags[3]=false; Controller.controlLock=false;
                }
                break;
            case 2:
                if(isDownPressed(true)){
                    moveTime++;
                    if(moveTime>Controller.roster[(Controller.slot *6)+5]){
                        moveTime=0;
                        if(player.flags[0]==SpriteWorld.placeholderSprite.flags[0]){
                            SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+1],1);
                        }else{
                            SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+3],1);
                        } player.flags[3]=false; flags[3]=false; Controller.controlLock=false;
                    }else setState(rand,1);
                }else if(Controller.pressedKeys !=0){
                    if(player.flags[0]==SpriteWorld.placeholderSprite.flags[0]){
                        SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+2],1);
                    }else{
                        SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+4],1);
                    } player.flags[3]=false; flags[3]=false; Controller.controlLock=false;
                }
                break;
            case 3:
                if(isRightPressed(true)){
                    moveTime++;
                    if(moveTime>Controller.roster[(Controller.slot *6)+5]){
                        moveTime=0;
                        if(player.flags[0]==SpriteWorld.placeholderSprite.flags[0]){
                            SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+1],1);
                        }else{
                            SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+3],1);
                        } player.flags[3]=false; flags[3]=false; Controller.controlLock=false;
                    }else setState(rand,1);
                }else if(Controller.pressedKeys !=0){
                    if(player.flags[0]==SpriteWorld.placeholderSprite.flags[0]){
                        SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+2],1);
                    }else{
                        SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+4],1);
                    } player.flags[3]=false; flags[3]=false; Controller.controlLock=false;
                }
                break;
            case 4:
                if(isAttackPressed(true)){
                    moveTime++;
                    if(moveTime>Controller.roster[(Controller.slot *6)+5]){
                        moveTime=0;
                        if(player.flags[0]==SpriteWorld.placeholderSprite.flags[0]){
                            SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+1],1);
                        }else{
                            SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+3],1);
                        }
                        player.flags[3]=false; flags[3]=false; Controller.controlLock=false;
                    }else setState(rand,1);
                }else if(Controller.pressedKeys !=0){
                    if(player.flags[0]==SpriteWorld.placeholderSprite.flags[0]){
                        SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+2],1);
                    }else{
                        SpriteWorld.placeholderSprite.setState(Controller.roster[(Controller.slot *6)+4],1);
                    } player.flags[3]=false; flags[3]=false; Controller.controlLock=false;
                }
                break;
        }
    }
    /**
     * Starts a button prompt with this actor as the placeholder, unless the prompt actor (roster
     * entry 0 for the current slot) is already active. That actor appears 60 px above this one
     * with a random first direction and its count reset. Input is locked, the player is put in
     * state 0, and pressedKeys is cleared so the current press does not count.
     */
    public boolean startPrompt(){
        Actor player;
        if(Controller.inMenu())return false;
        int slot = Controller.slot;
        if(SpriteWorld.sprites[Controller.roster[(slot *6)]].flags[3])return false;
        player = SpriteWorld.sprites[Controller.playerIndex];
        SpriteWorld.placeholderSprite = this;
        SpriteWorld.sprites[Controller.roster[(slot *6)]].flags[3]=true;
        SpriteWorld.sprites[Controller.roster[(slot *6)]].setState(Draw.random(5),1);
        SpriteWorld.sprites[Controller.roster[(slot *6)]].posX = posX;
        SpriteWorld.sprites[Controller.roster[(slot *6)]].posY = posY-(60*256);
        SpriteWorld.sprites[Controller.roster[(slot *6)]].moveTime=0; Controller.controlLock=true;
        player.setState(0,1);
        Controller.pressedKeys = 0;
        return true;
    }
    /**
     * Only the actor that started the prompt can end it; ending hides the prompt actor and unlocks
     * input.
     */
    public void endPrompt(){
        if(!this.equals(SpriteWorld.placeholderSprite))return;
        int slot = Controller.slot;
        SpriteWorld.sprites[Controller.roster[(slot *6)]].flags[3]=false;
        Controller.controlLock=false;
    }
    /**
     * waitCount is the boss phase here: 0 waiting, 1 fighting, 2 after the first time state 5
     * ends.
     */
    private void aiBoss() {
        Actor player = SpriteWorld.sprites[Controller.playerIndex];
        // the boss waits until the player comes close, then locks the camera
        if(waitCount==0){
            // Close means within 88 px across at exactly the same posY, with the player in state 0
            // or 1. The bounds passed are minX and maxX in pixels.
            if(isWithinX(22528) && isWithinY(0) && player.state<=1){
                Controller.playSound(8);
                SpriteWorld.setBounds(minX>>8, maxX>>8);
                waitCount++;
            }
            return;
        }
        // Contact damage only starts after the camera lock.
        if(player.collidesWith(this) && canInteract(player)){
            player.applyDamage(10,player.posX <posX);
            player.sprite.addEffect((player.posX >>8),(player.posY >>8)+player.hitbox[1],10);
        }
        switch(state){
            case 0:
                pushPlayer();
                if(!tryHitActor(player) && isAnimDone() && isNearPlayerX()){
                    if(!isFacingActor(player))setFacingLeft(!flags[0]);
                    moveTime++;
                    if(isInRangeOf(52,50)){
                        if(moveTime>6){
                            // The else belongs to the inner if, so no attack starts while control
                            // is locked; otherwise 2 or 8 is chosen with equal chance.
                            if(!Controller.controlLock)if(Draw.random(2)==0)setState(2,1);
                            else setState(8,1);
                            moveTime=0;
                        }
                    }else{
                        if(moveTime>6){
                            setState(1,1);
                            moveTime=0;
                        }
                    }
                }
                break;
            case 1:
                pushPlayer();
                if(!tryHitActor(player) && isNearPlayerX()){
                    if(isWithinX(52*256) && isWithinY(50*256)){
                        setState(0,1);
                    }else if(!isFacingActor(player)){
                        setFacingLeft(!flags[0]);
                        setState(0,1);
                    }else if(isPastBoundary()){
                        setFacingLeft(!flags[0]);
                        setState(0,1);
                    }
                }
                break;
            case 2:
                pushPlayer();
                if(isAnimDone()){
                    // State 2 ends in 3 or 10 at random, and 8 leads to 9; all three then return
                    // to 0.
                    if(Draw.random(2)==0)
                        setState(3,1);
                    else setState(10,1);
                }
                break;
            case 3:
            case 9:
            case 10:
                if(isAnimDone()) setState(0,1);
                break;
            case 4:
                tryHitActor(player);
                pushPlayer();
                if(isAnimDone()){
                    setState(0,1);
                }
                break;
            case 5:
                if(animDone){
                    // State 5 is the defeat that tryHitActor sets. The first end of its animation
                    // plays a sound and moves to phase 2. Because animDone stays set, the next
                    // update clears flags[0] when the player is to the right, sets it otherwise,
                    // and starts 6.
                    if(waitCount==1){
                        Controller.playSound(9);
                        waitCount++;
                    }
                    else{
                        if((posX -player.posX)<0)setFacingLeft(false);
                        else setFacingLeft(true);
                        setState(6,1);
                    }
                    Controller.controlLock=true;
                }
                break;
            case 6:
                // State 6 runs until isPastBoundary. State 7 then puts a standing player into
                // state 32, facing set by relative position, and ends the level once that player
                // is within 16 px of minX or maxX.
                if(isPastBoundary()) setState(7,1);
                break;
            case 7:
                if(player.state==0){
                    if((posX -player.posX)<0)player.setFacingLeft(true);
                    else player.setFacingLeft(false);
                    player.setState(32,1);
                }else if(player.state==32){
                    if(player.posX <=minX+(16*256) ||
                            player.posX >=maxX-(16*256)){
                        Controller.levelComplete =true;
                        flags[3]=false; sprite.active =false;
                        waitCount=0; SpriteWorld.resetBounds();
                        Controller.controlLock=false;
                    }
                }
                break;
            case 8:
                pushPlayer();
                if(isAnimDone()){
                    setState(state+1,1);
                }
                break;
        }
    }

    /**
     * Behaviour of kind 12. Any hit puts it in state 7, and state 7 checks hitPoints to decide
     * between recovering and being defeated.
     */
    private void aiJumper(){
        Actor player = SpriteWorld.sprites[Controller.playerIndex];
        if(player.collidesWith(this) && canInteract(player)){
            player.applyDamage(20,player.posX <posX);
            player.sprite.addEffect((player.posX >>8),(player.posY>>8)+player.hitbox[1],20);
        }
        System.out.println(state);
        switch(state){
            case 0:
                if(!tryHitActor(player) && isAnimDone()){
                    if(!isFacingActor(player))setFacingLeft(!flags[0]);
                    // Within 80 by 50 px, the actor jumps after more than 3 updates: 3 and 4 run
                    // into airborne state 5, which waits for a tile of exactly 3 below, then 6
                    // shakes the view and returns to 0. Out of range, it walks through 1 and 2.
                    if(isInRangeOf(80,50)){
                        moveTime++;
                        if(moveTime>3){
                            if(!Controller.controlLock)setState(3,1);
                            moveTime=0;
                        }
                    }else{
                        moveTime++;
                        if(moveTime>6){
                            setState(1,1);
                            moveTime=0;
                        }
                    }
                }
                break;
            case 1:
                if(isAnimDone())setState(2,1);
                break;
            case 2:
                if(!tryHitActor(player)){
                    if(isInRangeOf(80,50)){
                        setState(0,1);
                    }else if(!isFacingActor(player)){
                        setFacingLeft(!flags[0]);
                        setState(0,1);
                    }else if(isPastBoundary()){
                        setFacingLeft(!flags[0]);
                        setState(0,1);
                    }
                }
                break;
            case 3:
                if(isAnimDone())setState(4,1);
                break;
            case 4:
                if(isAnimDone())setState(5,1);
                break;
            case 5:
                if(wallBelow==3){
                    setState(6,1);
                    SpriteWorld.addVibration(3);
                }
                break;
            case 6:
                tryHitActor(player);
                if(isAnimDone())setState(0,1);
                break;
            case 7:
                tryHitActor(player);
                if(isAnimDone()){
                    if(hitPoints<=0){
                        Controller.playSound(14);
                        SpriteWorld.setBounds(-1, -1);
                        setState(8,1);
                    }else setState(0,1);
                }
                break;
            // Defeat ends the level, sets Controller.special, clears the player's flags[0] and
            // puts the player in state 33.
            case 8:
                if(isAnimDone()){
                    flags[3]=false;
                    sprite.active=false;
                    Controller.levelComplete =true;
                    Controller.special=true;
                    player.setFacingLeft(false);
                    player.setState(33,1);
                }
                break;
        }
    }

    /**
     * Behaviour of kind 23, with contact damage 20. Within 114 by 50 px but farther than 48 px, it
     * picks 8 or 2 after more than 16 updates; closer than that, it picks 2. Out of range, it
     * walks in 1 after more than 6 updates. States 2 and 3 run into 4, which waits to land on a
     * tile of 3; 5 and 8 test hits and return to 0. Defeat state 6 unlocks input, and 7 leads the
     * player through state 32 to the level's end.
     */
    private void aiFighter(){
        Actor player = SpriteWorld.sprites[Controller.playerIndex];
        if(player.collidesWith(this) && canInteract(player)){
            player.applyDamage(20,player.posX <posX);
            player.sprite.addEffect((player.posX >>8),(player.posY>>8)+player.hitbox[1],20);
        }
        switch(state){
            case 0:
                if(!tryHitActor(player) && isAnimDone() && isNearPlayerX()){
                    if(!isFacingActor(player))setFacingLeft(!flags[0]);
                    if(isInRangeOf(114,50) && !isWithinX(12*1024)){
                        moveTime++;
                        if(moveTime>16){
                            if(!Controller.controlLock)if(Draw.random(2)==0)setState(8,1);
                            else setState(2,1);
                            moveTime=0;
                        }
                    }else if(isInRangeOf(114,50)){
                        moveTime++;
                        if(moveTime>16){
                            if(!Controller.controlLock)setState(2,1);
                            moveTime=0;
                        }
                    }else{
                        waitCount++;
                        if(waitCount>6){
                            setState(1,1);
                            waitCount=0;
                        }
                    }
                }
                break;
            case 1:
                if(!tryHitActor(player) && isNearPlayerX()){
                    if(isInRangeOf(114,50)){
                        setState(0,1);
                    }else if(!isFacingActor(player)){
                        setFacingLeft(!flags[0]);
                        setState(0,1);
                    }else if(isPastBoundary()){
                        setFacingLeft(!flags[0]);
                        setState(0,1);
                    }
                }
                break;
            case 2:
            case 3:
                if(isAnimDone())setState(state+1,1);
                break;
            case 4:
                if(wallBelow==3)setState(0,1);
                break;
            case 5:
            case 8:
                tryHitActor(player);
                if(isAnimDone())setState(0,1);
                break;
            case 6:
                if(isAnimDone()){
                    setState(7,1);
                    Controller.controlLock=false;
                    Controller.playSound(23);
                }
                break;
            case 7:
                if(player.state==0){
                    player.setFacingLeft(false);
                    player.setState(32,1);
                }else if(player.state==32){
                    Controller.levelComplete =true;
                    flags[3]=false; sprite.active =false;
                    Controller.controlLock=false;
                }
                break;
        }
    }

    // checks the player's attacks against this actor and applies the damage
    boolean tryHitActor(Actor other){
        // Three ways to be hit. The player's melee states need SpriteWorld.findOverlappingSprite to return
        // the player. State 24 hits any actor whose body is inside the view. All other states need
        // one of the player's shots to connect, and states 26 and 29 also accept findOverlappingSprite.
        // When state 24 finds this actor outside the view, it falls back to the shot test.
        if((other.state>=2 && other.state<=3) || (other.state>=20 && other.state<=22) || other.state==30){
            Actor attacker = SpriteWorld.findOverlappingSprite(this);
            if(attacker==null)return false;
            if(attacker.kind>=1)return false;
        }else if(other.state!=24 || (posX>>8)+hitbox[2]<SpriteWorld.cameraX || (posX>>8)+hitbox[0]>SpriteWorld.cameraX+240
                || (posY>>8)+hitbox[3]<SpriteWorld.cameraY || (posY>>8)+hitbox[1]>SpriteWorld.cameraY+320){
            if(other.state!=26 && other.state!=29){
                if(!hitTestActor(other))return false;
            }else if(SpriteWorld.findOverlappingSprite(this)==null && !hitTestActor(other))return false;
        }
        // comboWindow is set as soon as an attack connects, even if this actor's invulnerability
        // then blocks the damage.
        other.comboWindow=5;
        if(invulnTime!=0)return false;
        switch(other.kind){
            case 0:
                switch(other.state){
                    case 2:
                    case 3:
                    case 20:
                    case 21:
                    case 22:
                    case 30:
                        // Damage depends on the attack: getDamage(2) for punches and combos, which
                        // also add 8 power and give 3 invulnerable updates; getDamage(4) for state
                        // 24, with 10 updates; and getDamage(3) for shots, with 3. The effect
                        // value is the damage times 10 plus a small random number.
                        hitPoints -= Controller.getDamage(2);
                        sprite.addEffect(posX>>8,(posY>>8)+hitbox[1],Controller.getDamage(2)*10+Draw.random(3));
                        sprite.addSpark((posX>>8)+(other.flags[0]?8:-8),(other.posY>>8)-32);
                        Controller.addPower(8);
                        invulnTime=3;
                        break;
                    case 24:
                        hitPoints -= Controller.getDamage(4);
                        sprite.addEffect(posX>>8,(posY>>8)+hitbox[1],Controller.getDamage(4)*10+Draw.random(5));
                        sprite.addSpark(posX>>8,(posY>>8)-32);
                        invulnTime=10;
                        break;
                    case 26:
                    case 29:
                        hitPoints -= Controller.getDamage(3);
                        sprite.addEffect(posX>>8,(posY>>8)+hitbox[1],Controller.getDamage(3)*10+Draw.random(4));
                        sprite.addSpark((posX>>8)+(other.flags[0]?8:-8),(other.posY>>8)-32);
                        invulnTime=3;
                        break;
                }
                break;
            default:
                // Any attacker that is not the player zeroes hitPoints.
                hitPoints=0;
                break;
        }
        // The reaction state is chosen by this actor's kind, and kinds not listed keep their
        // state. Kind 12 always enters 7, which checks hitPoints itself.
        switch(kind){
            case 2:
            case 10:
            case 17:
            case 18:
                if(hitPoints<=0)setState(4,1);
                else setState(3,1);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                if(hitPoints<=0)setState(5,1);
                else setState(4,1);
                break;
            case 9:
                if(hitPoints<=0)setState(5,1);
                else setState(4,1);
                break;
            case 12:
                setState(7,1);
                break;
            case 23:
                if(hitPoints<=0)setState(6,1);
                else setState(5,1);
                break;
            case 24:
                if(hitPoints<=0){
                    Controller.controlLock=true;
                    setState(6,1);
                    // Defeating kind 24 locks input and brings sprites[2] on at the right edge of
                    // the view with flags[0] clear.
                    SpriteWorld.sprites[2].flags[3]=true;
                    SpriteWorld.sprites[2].posX=(SpriteWorld.cameraX+240)<<8;
                    SpriteWorld.sprites[2].setFacingLeft(false);
                }else setState(5,1);
                break;
            case 25:
                if(hitPoints<=0)setState(5,1);
                else if(Draw.random(100)<10)setState(6,1);
                else setState(4,1);
                break;
        }
        return true;
    }

    /**
     * Returns this actor's own array, so the values change on the next updateHitBox.
     */
    int[] getHitbox(){
        if(hitbox==null)updateHitBox();
        return hitbox;
    }

    // pushes the player out of this actor's body when they overlap
    boolean pushPlayer(){
        if(!flags[3])return false;
        Actor player = SpriteWorld.sprites[Controller.playerIndex];
        // The boxes must overlap vertically; the comparison is done in fixed point.
        if(posY+(hitbox[1]<<8) > player.posY+(player.hitbox[3]<<8))return false;
        if(posY+(hitbox[3]<<8) < player.posY+(player.hitbox[1]<<8))return false;
        if(posX > player.posX){
            // edge is the player posX at which the player's right side meets this actor's left
            // side.
            int edge = posX+((hitbox[0]-player.getHitbox()[2])<<8);
            if(player.posX > edge){
                // More than 8 px inside, the player moves back 8 px plus its own velocity; less
                // than that, it snaps to the edge. A player 12 px inside with velX 512 moves back
                // 2048 + 512 units, which is 10 px.
                if(player.posX-edge > 2048)player.posX -= 2048+player.velX;
                else player.posX = edge;
                // The wall probe then keeps the pushed player out of tiles on that side.
                player.checkWallX(-1,false);
                return true;
            }
        }else{
            int edge = posX+((hitbox[2]-player.getHitbox()[0])<<8);
            if(player.posX < edge){
                if(edge-player.posX > 2048)player.posX += 2048-player.velX;
                else player.posX = edge;
                player.checkWallX(1,false);
                return true;
            }
        }
        return false;
    }

    /**
     * Same overlap test as pushPlayer, but nobody is moved. The horizontal tests are strict, so
     * boxes that only touch do not count as in reach.
     */
    boolean canReachActor(){
        if(!flags[3])return false;
        Actor player = SpriteWorld.sprites[Controller.playerIndex];
        if(posY+(hitbox[1]<<8) > player.posY+(player.hitbox[3]<<8))return false;
        if(posY+(hitbox[3]<<8) < player.posY+(player.hitbox[1]<<8))return false;
        if(posX > player.posX){
            int edge = posX+((hitbox[0]-player.getHitbox()[2])<<8);
            if(player.posX > edge)return true;
        }else{
            int edge = posX+((hitbox[2]-player.getHitbox()[0])<<8);
            if(player.posX < edge)return true;
        }
        return false;
    }

    boolean collidesWith(Actor other){
        int[] box = other.getAttackBox();
        return overlaps(other.posX, other.posY, box, 0);
    }

    /**
     * Same test as the int[] overload, but against a fixed box 28 px wide and 45 px tall above the
     * origin instead of this actor's hitbox.
     */
    boolean overlaps(int x,int y,byte[] box,int margin){
        byte[] ownBox = {-14, -45, 14, 0};
        int dx = (x-posX)>>8;
        int dy = (y-posY)>>8;
        if(dx+box[0] <= ownBox[2]+margin && dy+box[1] <= ownBox[3]+margin){
            return dx+box[2] >= ownBox[0]-margin && dy+box[3] >= ownBox[1]-margin;
        }
        return false;
    }

    /**
     * box is given relative to (x, y), and dx and dy shift it into this actor's frame in pixels.
     * Edges are inclusive, and margin widens this actor's box on every side. A box with equal left
     * and right counts as absent.
     */
    boolean overlaps(int x,int y,int[] box,int margin){
        if(box[0]==box[2])return false;
        int[] ownBox = getHitbox();
        int dx = (x-posX)>>8;
        int dy = (y-posY)>>8;
        if(dx+box[0] <= ownBox[2]+margin && dy+box[1] <= ownBox[3]+margin){
            return dx+box[2] >= ownBox[0]-margin && dy+box[3] >= ownBox[1]-margin;
        }
        return false;
    }

    /**
     * Compares body box against body box, and is always false in a menu.
     */
    boolean hitboxOverlaps(Actor other){
        if(Controller.inMenu())return false;
        return overlaps(other.posX, other.posY, other.getHitbox(), 0);
    }

    // attack box of the current frame, stored after the body box in hitboxData
    int[] getAttackBox(){
        byte[] hitboxData = sprite.hitboxData;
        // Reset to zero first, so an actor without a frame yields an empty box, which overlaps
        // rejects.
        for(int i=0;i<4;i++)attackBox[i]=0;
        if(frame!=-1 && hitboxData!=null){
            hitboxData[frame*8+4+1] &= 0xff;
            hitboxData[frame*8+4+3] &= 0xff;
            if(hitboxData[frame*8+4+2] > 0){
                hitboxData[frame*8+4+2] &= 0xff;
            }
            if(hitboxData[frame*8+4+0] > 0){
                hitboxData[frame*8+4+0] &= 0xff;
            }
            attackBox[1] = hitboxData[frame*8+4+1];
            attackBox[3] = hitboxData[frame*8+4+3];
            // Mirrored for flags[0] in the same way as the body box in updateHitBox.
            if(flags[0]){
                attackBox[0] = -hitboxData[frame*8+4+2];
                attackBox[2] = -hitboxData[frame*8+4+0];
            }else{
                attackBox[0] = hitboxData[frame*8+4+0];
                attackBox[2] = hitboxData[frame*8+4+2];
            }
        }
        return attackBox;
    }

    /**
     * stop true sets frameIdx to -1, which makes advanceFrame return -1 and stand still until the
     * next setState; false sets loop so the last frame repeats.
     */
    void holdAnimation(boolean stop){
        if(stop){
            frameIdx=-1;
        }else{
            loop=true;
        }
    }

    /**
     * Ignored while invulnerable or during hitStop. Otherwise health drops by amount, the actor
     * enters state 16 and is shielded for 12 updates; for the player, updateAI state 16 then picks
     * the follow-up.
     */
    void applyDamage(int amount,boolean attackerRight){
        if(invulnTime==0 && Controller.hitStop<=0){
            Controller.health -= amount;
            setState(16,1);
            invulnTime=12;
            return;
        }
    }
}
