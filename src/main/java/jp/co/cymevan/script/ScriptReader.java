/*
 * Adds script commands to MessageLayer, read in shouldContinue. The letter "p" followed by "s"
 * plays a sound by index, "p" followed by "b" plays background music named up to a colon, and "f"
 * followed by "c" sets a frame on one of runner's effects. While instant is set, the arguments are
 * still read, so scriptPos stays aligned, but nothing is played or changed. Returning false means
 * the token was handled; returning true means it was not.
 */
package jp.co.cymevan.script;

import jp.co.cymevan.engine.GlCanvas;
import jp.co.cymevan.engine.MessageLayer;
import jp.co.cymevan.engine.SoundPlayer;

public class ScriptReader extends MessageLayer {
    public ScriptRunner runner;
    public SoundPlayer soundOutput;
    private int nestLevel = 0;

    public ScriptReader(GlCanvas gl, SoundPlayer soundPlayer) {
        super(gl);
        soundOutput = soundPlayer;
    }

    @Override
    public boolean shouldContinue(boolean finished) {
        boolean stop = true;

        if (token.equals("p")) {
            token = this.readScript(0, 1, true);
            if (token.equals("s")) {
                this.scriptPos++;
                int soundIdx = this.readByteArg();
                if (!instant) {
                    soundOutput.playSound(soundIdx);
                }
                stop = false;
            } else if (token.equals("b")) {
                this.scriptPos++;
                String bgmName = this.readUntilColon();
                if (!instant) {
                    soundOutput.play(bgmName);
                }
                stop = false;
            } else {
                // An unrecognised letter after "p" moves scriptPos back two places and returns
                // true.
                this.scriptPos -= 2;
            }
        } else if (token.equals("f")) {
            token = this.readScript(0, 1, true);
            if (token.equals("c")) {
                this.scriptPos++;
                int effectIdx = this.readByteArg();
                int frameSlot = this.readByteArg();
                int frameNum = this.readByteArg();
                if (!instant) {
                    runner.effects[effectIdx].setFrame(frameSlot, frameNum);
                }
            }
            // Any letter after "f" returns false, but only "c" consumes arguments; other letters
            // are not rewound.
            stop = false;
        }
        return stop;
    }
}
