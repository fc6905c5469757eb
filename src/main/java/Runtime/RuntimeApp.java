package Runtime;

/** The app that the runtime runs, with its window size, frame rate and options from settings.xml. */
public class RuntimeApp {
    public int gaCxWin, gaCyWin;
    public int gaFrameRate;
    public int hdr2Options;
    /** Null unless the settings ask for a joystick. */
    public Joystick joystick;
    public RunLoop run = new RunLoop();

    public RuntimeApp(MMFRuntime runtime) {
        gaCxWin = runtime.intSetting("app_width");
        gaCyWin = runtime.intSetting("app_height");
        gaFrameRate = runtime.intSetting("frame_rate");
        hdr2Options = runtime.intSetting("hdr2_options");
        if (runtime.boolSetting("joystick")) joystick = new Joystick();
    }
}
