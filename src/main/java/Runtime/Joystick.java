package Runtime;

/** The on-screen joystick: a stick at the bottom left of the viewport, a fire button at its right. */
public class Joystick {
    /** Size of each control, and the centres of the stick and the fire button. */
    public int size, stickX, stickY, fireX, fireY;

    public void setPositions() {
        MMFRuntime mmf = MMFRuntime.inst;
        size = Math.min(mmf.viewportWidth, mmf.viewportHeight) / 4;
        stickX = mmf.viewportX + size;
        stickY = mmf.viewportY + mmf.viewportHeight - size;
        fireX = mmf.viewportX + mmf.viewportWidth - size;
        fireY = stickY;
    }
}
