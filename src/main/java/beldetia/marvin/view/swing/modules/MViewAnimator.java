/*
 * Spins molecules shown in a ViewPanel on a background thread, driven by the string and array
 * commands passed to modfunc. Commands build the list of animated molecule indices, set
 * per-molecule or default spins, and start or drop the runner thread. run calls step in a loop:
 * each step applies the angle increments computed in the previous step, waits out the frame
 * interval, computes new increments from elapsed time and advances multi-frame animation indices.
 * The index list also serves as the lock guarding most of this state between callers and the
 * runner.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

public class MViewAnimator extends MarvinModule implements Runnable {
    private ViewPanel mpan;
    /**
     * animcanV holds the indices of animated molecules as Integers in the order they were started,
     * and is the monitor every state change synchronizes on.
     */
    private java.util.Vector canV = null, animcanV = new java.util.Vector();
    /**
     * Spin layout: [0] angular speed in radians per second, [1..3] rotation axis x, y, z.
     */
    private double[]  spinDefault;
    /**
     * Per-molecule spins; a null entry means the default spin is used.
     */
    private double[][]  spins = null;
    /**
     * 1 while a molecule is animated, 0 after it is stopped; allocated at the molecule count on
     * the first start.
     */
    private short[] animMode = null;
    /**
     * Angle each molecule is rotated by in the next step, computed from the time elapsed in the
     * previous step.
     */
    private double[] dphi = null;
    /**
     * The run loop continues only while this field refers to the looping thread, so setting it to
     * null or to a new thread ends the old loop after its current step.
     */
    private transient Thread     runner = null;
    /**
     * -1 for live animation; 0 or more marks a saving copy that handles only that molecule index
     * and advances time by fixed intervals.
     */
    private int imageSaving = -1;
    private long prevTime, currentTime;

    public MViewAnimator() {
        super();
        // Sets the default spin and clears the list; the ViewPanel still has to be supplied
        // through modfunc before any other command.
        modfunc("init");
    }

    public MViewAnimator(MViewAnimator anim) {
        super();
        this.mpan = anim.mpan;
        this.canV = anim.canV;
        // The list is cloned so starting or stopping molecules in either object does not change
        // the other, while the spin and mode arrays stay shared; dphi starts at zero so a copy's
        // first step rotates nothing.
        this.animcanV  = (java.util.Vector)anim.animcanV.clone();
        this.spinDefault  = anim.spinDefault;
        this.spins = anim.spins;
        this.dphi = anim.dphi != null ? new double[anim.dphi.length] : null;
        this.animMode  = anim.animMode;
        this.imageSaving = anim.imageSaving;
        this.prevTime = anim.prevTime;
        this.currentTime = anim.currentTime;
    }

    @Override
    public Object getSomething(Object arg) {
        if (arg instanceof String) {
            String str = (String)arg;
            if (str.equals("getAnimated")) {
                StringBuffer strbuf = new StringBuffer();
                synchronized (animcanV) {
                    int molcount = animcanV.size();
                    // Yields a comma-separated list such as "0,2" in start order, or an empty
                    // string when nothing is animated.
                    if (molcount > 0) {
                        for (int i=0; i<molcount; i++) {
                            Integer molInteg = (Integer)animcanV.elementAt(i);
                            if (i > 0) strbuf.append(",");
                            strbuf.append(molInteg);
                        }
                    }
                }
                return strbuf.toString();
            } else if (str.startsWith("spinAnimLength")) {
                int molind = -1;
                try {
                    // Index follows the 14-character prefix, e.g. "spinAnimLength3" gives molecule
                    // 3; an unparsable index returns 0.
                    molind = Integer.parseInt(str.substring(14));
                } catch (NumberFormatException e) {
                    return new Integer(0);
                }
                double[] spin = null;
                if (spins != null) spin = spins[molind];
                if (spin == null) spin = spinDefault;
                int animLength = 0;
                double animFPS = mpan.getAnimFPS();
                // Frames needed for one full turn: with the default speed 2π·0.1 rad/s at 25 fps,
                // round(2π·25/(0.2π)) = 250.
                if (animFPS > 0) animLength = (int)Math.round(2*Math.PI*animFPS/spin[0]);
                return new Integer(animLength);
            }
        } else if (arg instanceof Integer) {
            int molIndex = ((Integer)arg).intValue();
            if (animMode != null && molIndex < animMode.length) {
                return new Boolean(animMode[molIndex] != 0);
            } else {
                return new Boolean(false);
            }
        }
        return null;
    }

    @Override
    public Object modfunc(Object arg) {
        // Supplying the ViewPanel only stores it and returns without touching the runner.
        if (arg instanceof ViewPanel) {
            this.mpan = (ViewPanel)arg;
        } else {
            if (arg instanceof String) {
                String str = (String)arg;
                // Resets to the default spin about the y axis and empties the list, so the
                // initRunner call below leaves no thread running.
                if (str.equals("init")) {
                    synchronized(animcanV) {
                        canV = null;
                        animcanV.removeAllElements();
                        animMode = null;
                        runner = null;
                        spinDefault = new double[4];
                        // Speed is in radians per second: 2π·0.1 is one turn per 10 seconds.
                        spinDefault[0] = 2*Math.PI*0.1; // 10 sec per turn
                        spinDefault[1] = 0;
                        spinDefault[2] = 1;  // y axis
                        spinDefault[3] = 0;
                    }
                } else if (str.equals("destroy")) {
                    synchronized(animcanV) {
                        canV = null;
                        animcanV.removeAllElements();
                        animMode = null;
                        runner = null;
                    }
                    return null;
                } else if (str.startsWith("animate ")) {
                    str = str.substring(8);
                    synchronized(animcanV) {
                        if (str.equals("off")) {
                            // "off" becomes "-1,-2,...,-n", stopping every molecule; "all" below
                            // becomes "0,1,...,n-1".
                            StringBuffer strbuf = new StringBuffer();
                            for (int mi=0; mi < mpan.getMolCount(); mi++) {
                                if (mi > 0) strbuf.append(",");
                                strbuf.append(String.valueOf(-mi-1));
                            }
                            str = strbuf.toString();
                        } else if (str.equals("all")) {
                            StringBuffer strbuf = new StringBuffer();
                            for (int mi=0; mi < mpan.getMolCount(); mi++) {
                                if (mi > 0) strbuf.append(",");
                                strbuf.append(String.valueOf(mi));
                            }
                            str = strbuf.toString();
                        }
                        // non-negative index starts, -(index+1) stops the animation
                        StringTokenizer t = new StringTokenizer(str, ", \t\r\n");
                        while(t.hasMoreTokens()) {
                            try {
                                int tmpInt = Integer.parseInt(t.nextToken());
                                boolean move = tmpInt >= 0;
                                // A negative token -(i+1) maps back to index i, e.g. -3 stops
                                // molecule 2.
                                tmpInt = move ? tmpInt : -tmpInt-1;
                                Integer molInteg = new Integer(tmpInt);
                                int index = animcanV.indexOf(molInteg);
                                // The view handler is told the new state for every token, even
                                // when the molecule is already in that state.
                                mpan.getViewHandler().setAnimated(tmpInt, move);
                                ViewCanvas can = mpan.getCanvas(tmpInt);
                                // Only an actual change of state touches the list, animMode and
                                // the canvas; starting a running molecule or stopping a stopped
                                // one does nothing more.
                                if (index < 0) {
                                    if (move) {
                                        animcanV.addElement(molInteg);
                                        if (animMode == null) {
                                            animMode = new short[mpan.getMolCount()];
                                        }
                                        animMode[tmpInt] = 1;
                                        can.callback("startrot", null);
                                    }
                                } else {
                                    if (!move) {
                                        animcanV.removeElementAt(index);
                                        animMode[tmpInt] = 0;
                                        can.callback("stoprot", null);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (str.startsWith("cloneForSaving")) {
                    MViewAnimator copy = new MViewAnimator(this);
                    try {
                        // The number follows the 14-character prefix and selects the single
                        // molecule the copy handles; without a valid number the copy animates all
                        // listed molecules like the live one.
                        copy.imageSaving = Integer.parseInt(str.substring(14));
                    } catch (NumberFormatException e) {
                        copy.imageSaving = -1;
                    }
                    // Sized to the molecule count so the copy can step through "next" without a
                    // running thread.
                    copy.dphi = new double[mpan.getMolCount()];
                    return copy;
                } else if (str.equals("next")) {
                    // Runs one step on the caller's thread; dphi must already be allocated, as it
                    // is in a saving copy.
                    step(new CTransform3D(), new DPoint3(0,0,0), null);
                    return null;
                }
                synchronized(animcanV) {
                    // Reached after "init" and "animate"; starts a thread when molecules are
                    // listed and none is running, or clears runner when the list is empty.
                    initRunner(false);
                }
            } else if (arg instanceof Object[]) {
                Object[] params = (Object[])arg;
                if (params[0] instanceof Integer) {
                    int molIndex = ((Integer)params[0]).intValue();
                    synchronized(animcanV) {
                        // params is {molecule index, command or spin array}; none of these
                        // branches starts or stops the thread.
                        if (params[1].equals("stopSpin")) {
                            quantSpin(molIndex, true);
                        } else if (params[1].equals("quantSpin")) {
                            quantSpin(molIndex, false);
                        } else {
                            if (molIndex < 0) {
                                // A negative index replaces the default spin when a non-null array
                                // is given.
                                if (params[1] != null) spinDefault = (double[])params[1];
                                molIndex = 0;
                            }
                            if (spins == null) spins = new double[mpan.getMolCount()][];
                            spins[molIndex] = params.length > 1 ? (double[])params[1] : null;
                        }
                    }
                }
            }
        }
        return null;
    }

    private void quantSpin(int molIndex, boolean stop) {
        String errorStr = null;
        ViewCanvas can = mpan.getCanvas(molIndex);
        double[] spin = null;
        if (spins != null) spin = spins[molIndex];
        // Gives the molecule its own copy of the default spin, so quantizing or stopping it does
        // not change the default.
        if (spin == null) {
            spin = new double[spinDefault.length];
            System.arraycopy(spinDefault, 0, spin, 0, spinDefault.length);
            if (spins == null) spins = new double[mpan.getMolCount()][];
            spins[molIndex] = spin;
        }
        if (can != null) {
            int animLength = can.getAnimLength();
            if (stop) {
                // Zero speed stops the rotation while keeping the axis; no dialog is shown for a
                // stop.
                spin[0] = 0;
            } else if (animLength > 0) {
                double animFPS = mpan.getAnimFPS();
                if (animFPS > 0) {
                    if (animLength == 1 && spin[0] > 0) {
                        // A single-frame canvas has no fixed loop, so its length is taken as the
                        // frames for one turn, which makes the turn count below come out as 1.
                        animLength = (int)Math.round(2*Math.PI*animFPS/spin[0]);
                    }
                    int nmrot = (int)Math.round(spin[0]*animLength/(2*Math.PI*animFPS));
                    // Rounds the speed so a whole number of turns fits in the animation loop: at
                    // 25 fps, 100 frames and 1.0 rad/s, nmrot = round(0.64) = 1 and the new speed
                    // is 2π·25/100 ≈ 1.571 rad/s.
                    double newSpin = 2*Math.PI*animFPS*nmrot/animLength;
                    if (spin[0] != newSpin) {
                        errorStr = "Number of rotations changed to the closest integer." +
                                "\nOld value: " + (spin[0]/animFPS/(2*Math.PI)*animLength)  + "/" + animLength + " frames" +
                                "\nNew value: " + nmrot + "/" + animLength + " frames";
                        spin[0] = newSpin;
                    } else {
                        errorStr = "Number of rotations not changed." +
                                "\nValue: " + nmrot + "/" + animLength + " frames";
                    }
                }
            }
        }
        if (!stop) {
            // The message reports "Not spinning." when there is no canvas, no positive animation
            // length or no positive frame rate.
            if (errorStr == null) errorStr = "Not spinning.";
            JOptionPane.showMessageDialog(null, errorStr);
        }
    }

    private void step(CTransform3D t, DPoint3 rcent, Thread containerRunner) {
        double dt, animFPS = mpan.getAnimFPS();
        // Frame interval in milliseconds rounded to nearest, e.g. 40 at 25 fps; the delay is
        // turned into a frame count by multiplying with the frame rate.
        int interval = (int)(1000.0/animFPS + 0.5);
        int delay = (int)(mpan.getAnimDelay()*animFPS + 0.5);
        boolean synchronous = mpan.isAnimSync();
        int maxAnimLength = 0; 
        int firstInd = 0;
        synchronized(animcanV) {
            for (int i=0; i < animcanV.size(); i++) {
                int molIndex = ((Integer)animcanV.elementAt(i)).intValue();
                // A saving copy transforms only its chosen molecule; the live animator transforms
                // every listed one.
                if (imageSaving < 0 || imageSaving == molIndex) {
                    ViewCanvas can = mpan.getCanvas(molIndex);
                    if (can != null) {
                        MDocument doc = molIndex < mpan.getMolCount() ? mpan.getDocument(molIndex) : null;
                        double[] spin = spins != null ? spins[molIndex] : null;
                        double spinDPhi = molIndex < dphi.length ? dphi[molIndex] : 0;
                        // Without its own spin, only a single-frame canvas falls back to the
                        // default spin; other canvases are not rotated here.
                        if (spin == null && can.getAnimLength() == 1) spin = spinDefault;
                        if (doc != null && spin != null) {
                        	can.calcTransformedCenter(rcent);
                            // Rotates by the increment from the previous step about the spin axis
                            // through the molecule's current transformed center.
                            t.setRotation(spin[1], spin[2], spin[3], spinDPhi);
                            t.setRotationCenter(rcent);
                            can.transform(t);
                        }
                    }
                }
            }
            // In synchronous mode all multi-frame canvases share the longest animation length and
            // the first listed molecule's frame index.
            if (synchronous && imageSaving < 0) {
                for (int i=0; i < animcanV.size(); i++) {
                    int molIndex = ((Integer)animcanV.elementAt(i)).intValue();
                    int animLength = mpan.getCanvas(molIndex).getAnimLength();
                    if (animLength > maxAnimLength) {
                        maxAnimLength = animLength;
                    }
                }
                if (animcanV.size() > 0) {
                    int molIndex = ((Integer)animcanV.elementAt(0)).intValue();
                    firstInd = mpan.getCanvas(molIndex).getAnimIndex();
                }
            }
        }
        if (imageSaving >= 0) {
            // Saving uses virtual time, so each step covers exactly one interval however long
            // rendering takes.
            currentTime += interval;
        } else {
            currentTime = System.currentTimeMillis();
            // Sleeps only for what is left of the interval since the previous step; if the step
            // already took longer, it continues at once.
            int sleep_ms = interval - (int)(currentTime - prevTime);
            if (sleep_ms > 0) {
                try {
                    Thread.sleep(sleep_ms);
                } catch (InterruptedException e) {
                }
                currentTime += sleep_ms;
            }
        }

        synchronized(animcanV) {
            dt = 0.001*(currentTime-prevTime);
            for (int i=0; i < animcanV.size(); i++) {
                int molIndex = ((Integer)animcanV.elementAt(i)).intValue();
                double[] spin = spins != null ? spins[molIndex] : null;
                if (spin == null) spin = spinDefault;
                // A molecule started after run allocated dphi can exceed its length, so the array
                // is grown to fit its index.
                if (molIndex >= dphi.length) {
                    double[] tmp = new double[molIndex+1];
                    System.arraycopy(dphi, 0, tmp, 0, dphi.length);
                    dphi = tmp;
                }
                // Angle for the next step is elapsed seconds times speed, e.g. 0.04 s at 0.628
                // rad/s gives about 0.025 rad.
                dphi[molIndex] = dt*spin[0];
            }
            prevTime = currentTime;

            // Frame indices and repaints are left untouched in a saving copy.
            if (imageSaving < 0) {
                for (int i=0; i < animcanV.size(); i++) {
                    int molIndex = ((Integer)animcanV.elementAt(i)).intValue();
                    ViewCanvas can = mpan.getCanvas(molIndex);

                    int animLength = can != null ? can.getAnimLength() : 0;
                    if (animLength > 1) {
                        if (synchronous) {
                            animLength = maxAnimLength;
                        } else {
                            firstInd = can.getAnimIndex();
                        }
                        // molecules can rotate one by one with different speed
                        can.setAnimIndex((firstInd+1) % (animLength + delay));
                    }
                    if (molIndex < mpan.getMolCount()) {
                        mpan.repaintMolComponent(molIndex);
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        Thread containerRunner = Thread.currentThread();
        if (containerRunner == null) return;
        // Increments start at zero, so the first step rotates nothing and only measures time.
        dphi = new double[mpan.getMolCount()];
        CTransform3D t = new CTransform3D();
        DPoint3 rcent = new DPoint3(0,0,0);
        prevTime = System.currentTimeMillis();
        currentTime = prevTime;
        // Ends when runner is cleared or replaced, for example by "destroy" or when the list
        // becomes empty.
        while (containerRunner == runner) {
            step(t, rcent, containerRunner);
        }
    }

    private void initRunner(boolean forceNewThread) {
        if (animcanV.size() == 0) {
            runner = null;
        } else {
            // forceNewThread starts a thread even when runner is already set.
            if (runner == null || forceNewThread) {
                runner = new Thread(this, "MRV-3d-rotator");
                runner.start();
            }
        }
    }

    /**This gets called at the end of deserialization to restore the thread. */
    private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
        stream.defaultReadObject();  //first of all restore the object's Java state
        // runner is transient, so a new thread is started here only when the restored list of
        // animated molecules is non-empty.
        initRunner(true);            //then restore thread:
    }
}
